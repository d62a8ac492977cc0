/*
 * Stand-in for Google Maps' TileOverlay (play-services-maps is not a dependency here): a layer of
 * tiles on a GoogleMap. Made by GoogleMap.addTileOverlay. No tiles are drawn here;
 * getTileProvider() lets a caller (a test) fetch the tiles the map would ask for.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

	private final List<TileOverlay> mapOverlays;
	private final TileProvider tileProvider;
	private final float zIndex;
	private boolean visible;

	/**
	 * Made by GoogleMap.addTileOverlay; mapOverlays is the map's list of overlays, which this
	 * overlay is in until it is removed.
	 */
	public TileOverlay(TileOverlayOptions options, List<TileOverlay> mapOverlays) {
		if (options.getTileProvider() == null) {
			throw new IllegalArgumentException("tileProvider must not be null");
		}
		this.mapOverlays = mapOverlays;
		this.tileProvider = options.getTileProvider();
		this.zIndex = options.getZIndex();
		this.visible = options.isVisible();
	}

	/**
	 * Takes the overlay off its map. Calling it again does nothing.
	 */
	public void remove() {
		mapOverlays.remove(this);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public float getZIndex() {
		return zIndex;
	}

	/**
	 * Stand-in hook (not in the real API): the provider the overlay's tiles come from.
	 */
	public TileProvider getTileProvider() {
		return tileProvider;
	}
}
