/*
 * Stand-in for Google Maps' GoogleMap (play-services-maps is not a dependency here: it needs Google
 * Play services, which Robolectric lacks, so no map callback would ever run). Holds the map's state
 * for real (camera, map type, style, markers, tile overlays, settings, listeners) and draws nothing.
 * Stand-in hooks, not in the real API: getMarkers(), getTileOverlays() and clickMarker(Marker), which
 * does what a tap on a marker does.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		/**
		 * Returns true when the click is handled; false lets the map do its default: centre on the
		 * marker and open its info window.
		 */
		boolean onMarkerClick(Marker marker);
	}

	private final Context context;
	private final View mapView;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private final List<TileOverlay> tileOverlays = new ArrayList<>();

	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private MapStyleOptions mapStyle;
	private boolean myLocationEnabled;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMarkerClickListener onMarkerClickListener;
	private boolean cameraChangePending;
	private boolean viewDestroyed;

	/**
	 * Made by SupportMapFragment for its map view.
	 */
	GoogleMap(Context context, View mapView) {
		this.context = context;
		this.mapView = mapView;
	}

	/**
	 * Called by SupportMapFragment when the map view goes away: the map reports nothing more.
	 */
	void onViewDestroyed() {
		viewDestroyed = true;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay overlay = new TileOverlay(options, tileOverlays);
		tileOverlays.add(overlay);
		return overlay;
	}

	/**
	 * Removes every marker and tile overlay.
	 */
	public void clear() {
		for (Marker marker : new ArrayList<>(markers)) {
			marker.remove();
		}
		tileOverlays.clear();
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.apply();
		reportCameraChange();
	}

	/**
	 * Nothing is drawn, so the move is done at once, as moveCamera does.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * A snapshot for the current camera and the current size of the map view.
	 */
	public Projection getProjection() {
		return new Projection(cameraPosition, mapView.getWidth(), mapView.getHeight(),
				context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Turning the location layer on needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION, otherwise a
	 * SecurityException is thrown.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled
				&& context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
		}
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	/**
	 * Returns false, keeping the previous style, when the style is not a JSON array; null removes
	 * the style.
	 */
	public boolean setMapStyle(MapStyleOptions style) {
		if (style != null) {
			try {
				new JSONArray(style.getJson());
			} catch (JSONException | NullPointerException e) {
				return false;
			}
		}
		mapStyle = style;
		return true;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	/**
	 * Stand-in hook: the markers now on the map, in the order they were added.
	 */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<>(markers));
	}

	/**
	 * Stand-in hook: the tile overlays now on the map, in the order they were added.
	 */
	public List<TileOverlay> getTileOverlays() {
		return Collections.unmodifiableList(new ArrayList<>(tileOverlays));
	}

	/**
	 * Stand-in hook: a tap on a marker of this map. The marker click listener runs first; when there
	 * is none or it returns false, the camera centres on the marker and its info window opens.
	 */
	public void clickMarker(Marker marker) {
		if (!markers.contains(marker)) {
			throw new IllegalArgumentException("the marker is not on this map");
		}
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
			return;
		}
		marker.showInfoWindow();
		moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(marker.getPosition(),
				cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing)));
	}

	/**
	 * As on a device, the camera change listener hears of a move after it, from the main thread's
	 * queue, once for moves made in a row, with the camera position of that time.
	 */
	private void reportCameraChange() {
		if (cameraChangePending) {
			return;
		}
		cameraChangePending = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				cameraChangePending = false;
				if (onCameraChangeListener != null && !viewDestroyed) {
					onCameraChangeListener.onCameraChange(cameraPosition);
				}
			}
		});
	}
}
