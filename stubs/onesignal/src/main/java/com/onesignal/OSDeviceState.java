/*
 * Stand-in for the OneSignal SDK's OSDeviceState (OneSignal 4.x is not served here): this device's
 * registration with the push service.
 */
package com.onesignal;

public class OSDeviceState {

	private final String userId;

	OSDeviceState(String userId) {
		this.userId = userId;
	}

	/**
	 * The id the push service knows this device by; pushes are addressed to it.
	 */
	public String getUserId() {
		return userId;
	}
}
