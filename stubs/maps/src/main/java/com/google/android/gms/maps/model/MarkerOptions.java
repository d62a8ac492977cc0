/*
 * Stand-in for Google Maps' MarkerOptions (play-services-maps is not a dependency here): the values a
 * marker is added with, set through chained calls.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng position;
	private String title;
	private float anchorU = 0.5f;
	private float anchorV = 1.0f;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng latLng) {
		if (latLng == null) {
			throw new IllegalArgumentException("latlng cannot be null - a position is required.");
		}
		this.position = latLng;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
