/*
 * Stand-in for net.gotev uploadservice's UploadNotificationStatusConfig (uploadservice 4.x is not
 * served here): how the notification of one upload state (progress, success, error, cancelled) looks.
 */
package net.gotev.uploadservice.data;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import java.util.ArrayList;

public final class UploadNotificationStatusConfig {

	private final String title;
	private final String message;
	private final int iconResourceID;
	private final int iconColorInt;
	private final Bitmap largeIcon;
	private final PendingIntent clickIntent;
	private final ArrayList<UploadNotificationAction> actions;
	private final boolean clearOnAction;
	private final boolean autoClear;

	/**
	 * clearOnAction: the notification goes away when tapped. autoClear: the notification of a
	 * finished upload is removed instead of shown.
	 */
	public UploadNotificationStatusConfig(String title, String message, int iconResourceID, int iconColorInt,
			Bitmap largeIcon, PendingIntent clickIntent, ArrayList<UploadNotificationAction> actions,
			boolean clearOnAction, boolean autoClear) {
		this.title = title;
		this.message = message;
		this.iconResourceID = iconResourceID;
		this.iconColorInt = iconColorInt;
		this.largeIcon = largeIcon;
		this.clickIntent = clickIntent;
		this.actions = actions;
		this.clearOnAction = clearOnAction;
		this.autoClear = autoClear;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public int getIconResourceID() {
		return iconResourceID;
	}

	public int getIconColorInt() {
		return iconColorInt;
	}

	public Bitmap getLargeIcon() {
		return largeIcon;
	}

	public PendingIntent getClickIntent() {
		return clickIntent;
	}

	public ArrayList<UploadNotificationAction> getActions() {
		return actions;
	}

	public boolean getClearOnAction() {
		return clearOnAction;
	}

	public boolean getAutoClear() {
		return autoClear;
	}
}
