/*
 * Stand-in for Google Maps' CameraUpdate (play-services-maps is not a dependency here): a camera
 * move, made by CameraUpdateFactory and run by GoogleMap.moveCamera or animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	private final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}

	/**
	 * The camera position after the move.
	 */
	CameraPosition apply() {
		return position;
	}
}
