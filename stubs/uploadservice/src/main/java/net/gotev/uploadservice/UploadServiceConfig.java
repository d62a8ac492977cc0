/*
 * Stand-in for net.gotev uploadservice's UploadServiceConfig (uploadservice 4.x is not served here):
 * the app-wide settings of the upload service.
 */
package net.gotev.uploadservice;

import android.app.Application;

public final class UploadServiceConfig {

	private static String defaultNotificationChannel;
	private static boolean debug;

	private UploadServiceConfig() {
	}

	/**
	 * defaultNotificationChannel is the channel of the upload notifications when a request's
	 * notification config names none.
	 */
	public static void initialize(Application context, String defaultNotificationChannel, boolean debug) {
		UploadServiceConfig.defaultNotificationChannel = defaultNotificationChannel;
		UploadServiceConfig.debug = debug;
	}

	public static String getDefaultNotificationChannel() {
		return defaultNotificationChannel;
	}

	public static boolean isDebug() {
		return debug;
	}
}
