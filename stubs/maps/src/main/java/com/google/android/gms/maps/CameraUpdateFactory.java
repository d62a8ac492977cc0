/*
 * Stand-in for Google Maps' CameraUpdateFactory (play-services-maps is not a dependency here).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		if (cameraPosition == null) {
			throw new NullPointerException("cameraPosition must not be null");
		}
		return new CameraUpdate(cameraPosition);
	}
}
