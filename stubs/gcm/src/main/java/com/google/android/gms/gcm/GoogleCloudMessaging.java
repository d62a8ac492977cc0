/*
 * Stand-in for Google Cloud Messaging's GoogleCloudMessaging (play-services-gcm is not served here):
 * tells which kind of GCM message an intent received by the app carries.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

	/** A regular message with a payload. */
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	/** The server deleted pending messages. */
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	/** An upstream message could not be sent. */
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * The received intent's "message_type" extra, or MESSAGE_TYPE_MESSAGE when it has none.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
