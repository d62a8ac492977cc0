/*
 * Stand-in for Google Maps' VisibleRegion (play-services-maps is not a dependency here): the four
 * corners of the part of the map the camera shows. "far" is the top edge of the view, "near" the
 * bottom one.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	public final LatLng nearLeft;
	public final LatLng nearRight;
	public final LatLng farLeft;
	public final LatLng farRight;

	public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight) {
		this.nearLeft = nearLeft;
		this.nearRight = nearRight;
		this.farLeft = farLeft;
		this.farRight = farRight;
	}
}
