/*
 * Stand-in for the OneSignal SDK's OSNotification (OneSignal 4.x is not served here): a received push
 * notification with its additional data.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {

	private final JSONObject additionalData;

	OSNotification(JSONObject additionalData) {
		this.additionalData = additionalData;
	}

	/**
	 * The custom key/value data sent with the notification, or null when there is none.
	 */
	public JSONObject getAdditionalData() {
		return additionalData;
	}
}
