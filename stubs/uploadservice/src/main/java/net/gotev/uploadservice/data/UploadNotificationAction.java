/*
 * Stand-in for net.gotev uploadservice's UploadNotificationAction (uploadservice 4.x is not served
 * here): a button of an upload notification.
 */
package net.gotev.uploadservice.data;

import android.app.PendingIntent;

public final class UploadNotificationAction {

	private final int icon;
	private final CharSequence title;
	private final PendingIntent intent;

	public UploadNotificationAction(int icon, CharSequence title, PendingIntent intent) {
		this.icon = icon;
		this.title = title;
		this.intent = intent;
	}

	public int getIcon() {
		return icon;
	}

	public CharSequence getTitle() {
		return title;
	}

	public PendingIntent getIntent() {
		return intent;
	}
}
