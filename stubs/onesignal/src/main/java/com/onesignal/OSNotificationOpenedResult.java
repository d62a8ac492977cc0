/*
 * Stand-in for the OneSignal SDK's OSNotificationOpenedResult (OneSignal 4.x is not served here): what
 * the opened handler gets when the user taps a notification.
 */
package com.onesignal;

public class OSNotificationOpenedResult {

	private final OSNotification notification;

	OSNotificationOpenedResult(OSNotification notification) {
		this.notification = notification;
	}

	public OSNotification getNotification() {
		return notification;
	}
}
