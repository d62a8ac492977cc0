/*
 * Stand-in for the OneSignal SDK (OneSignal 4.x is not served here). A local push service: it keeps
 * the app id, the log levels and the handlers it is given, registers the device under an id kept in
 * the app's shared preferences, and hands notifications to the handlers. No server is contacted;
 * deliver(JSONObject, boolean) (stand-in hook, not in the real API) is how a push arrives.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.util.UUID;

public class OneSignal {

	public enum LOG_LEVEL {
		NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE
	}

	public interface OSNotificationOpenedHandler {
		void notificationOpened(OSNotificationOpenedResult result);
	}

	public interface OSNotificationWillShowInForegroundHandler {
		void notificationWillShowInForeground(OSNotificationReceivedEvent notificationReceivedEvent);
	}

	private static final String TAG = "OneSignal";
	private static final String PREFS_NAME = "OneSignal";
	private static final String PREF_USER_ID = "user_id";

	private static Context appContext;
	private static String appId;
	private static LOG_LEVEL logLevel = LOG_LEVEL.WARN;
	private static OSNotificationOpenedHandler openedHandler;
	private static OSNotificationWillShowInForegroundHandler foregroundHandler;

	private OneSignal() {
	}

	/**
	 * logCatLevel is how much goes to logcat; visualLevel (on-screen alerts) has no use here.
	 */
	public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
		logLevel = logCatLevel;
	}

	public static void initWithContext(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		log(LOG_LEVEL.VERBOSE, "initWithContext");
	}

	public static void setAppId(String newAppId) {
		appId = newAppId;
		log(LOG_LEVEL.VERBOSE, "setAppId " + newAppId);
	}

	/**
	 * There is no system permission prompt to show here: notifications reach the handlers directly.
	 */
	public static void promptForPushNotifications() {
		log(LOG_LEVEL.VERBOSE, "promptForPushNotifications");
	}

	public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
		openedHandler = handler;
	}

	public static void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler handler) {
		foregroundHandler = handler;
	}

	/**
	 * The device's registration, or null until initWithContext and setAppId have both been called.
	 * The device id is made on first use and kept in the shared preferences "OneSignal".
	 */
	public static OSDeviceState getDeviceState() {
		if (appContext == null || appId == null) {
			return null;
		}
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String userId = prefs.getString(PREF_USER_ID, null);
		if (userId == null) {
			userId = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_USER_ID, userId).apply();
		}
		return new OSDeviceState(userId);
	}

	/**
	 * Stand-in hook: a push arrives with the given additional data (may be null). opened = false is a
	 * notification received while the app runs (foreground handler); opened = true is a notification
	 * the user tapped (opened handler). Runs on the calling thread; does nothing when the matching
	 * handler is not set.
	 */
	public static void deliver(JSONObject additionalData, boolean opened) {
		OSNotification notification = new OSNotification(additionalData);
		log(LOG_LEVEL.VERBOSE, (opened ? "opened: " : "received: ") + additionalData);
		if (opened) {
			if (openedHandler != null) {
				openedHandler.notificationOpened(new OSNotificationOpenedResult(notification));
			}
		} else {
			if (foregroundHandler != null) {
				foregroundHandler.notificationWillShowInForeground(new OSNotificationReceivedEvent(notification));
			}
		}
	}

	private static void log(LOG_LEVEL level, String message) {
		if (level.ordinal() <= logLevel.ordinal() && logLevel != LOG_LEVEL.NONE) {
			Log.v(TAG, message);
		}
	}
}
