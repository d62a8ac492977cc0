/*
 * Stand-in for the OneSignal SDK's OSNotificationReceivedEvent (OneSignal 4.x is not served here):
 * what the foreground handler gets when a notification arrives while the app is running.
 */
package com.onesignal;

public class OSNotificationReceivedEvent {

	private final OSNotification notification;

	OSNotificationReceivedEvent(OSNotification notification) {
		this.notification = notification;
	}

	public OSNotification getNotification() {
		return notification;
	}
}
