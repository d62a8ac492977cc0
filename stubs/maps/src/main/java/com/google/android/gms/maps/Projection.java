/*
 * Stand-in for Google Maps' Projection (play-services-maps is not a dependency here): a snapshot of
 * how the camera maps the world onto the map view, in the Web Mercator projection the map uses
 * (256 dp per world width at zoom 0). Bearing and tilt are not taken into account.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	private final CameraPosition camera;
	private final int widthPx;
	private final int heightPx;
	private final float density;

	Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
		this.camera = camera;
		this.widthPx = widthPx;
		this.heightPx = heightPx;
		this.density = density;
	}

	/**
	 * The corners of the view, as geographic points. A view not laid out yet has all four corners
	 * on the camera target.
	 */
	public VisibleRegion getVisibleRegion() {
		double worldPx = 256.0 * density * Math.pow(2.0, camera.zoom);
		double centerX = (camera.target.longitude + 180.0) / 360.0 * worldPx;
		double sinLat = Math.sin(Math.toRadians(camera.target.latitude));
		double centerY = (0.5 - Math.log((1.0 + sinLat) / (1.0 - sinLat)) / (4.0 * Math.PI)) * worldPx;
		double left = centerX - widthPx / 2.0;
		double right = centerX + widthPx / 2.0;
		double top = centerY - heightPx / 2.0;
		double bottom = centerY + heightPx / 2.0;
		return new VisibleRegion(
				point(left, bottom, worldPx),
				point(right, bottom, worldPx),
				point(left, top, worldPx),
				point(right, top, worldPx));
	}

	private static LatLng point(double x, double y, double worldPx) {
		double clampedY = Math.max(0.0, Math.min(worldPx, y));
		double n = Math.PI * (1.0 - 2.0 * clampedY / worldPx);
		double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
		double longitude = x / worldPx * 360.0 - 180.0;
		return new LatLng(latitude, longitude);
	}
}
