/*
 * Stand-in for Google Maps' UiSettings (play-services-maps is not a dependency here): the map's
 * gesture and button settings, held as values.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean rotateGesturesEnabled = true;
	private boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		this.rotateGesturesEnabled = enabled;
	}

	public boolean isRotateGesturesEnabled() {
		return rotateGesturesEnabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		this.myLocationButtonEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButtonEnabled;
	}
}
