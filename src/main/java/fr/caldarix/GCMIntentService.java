/*
 * Receives Google Cloud Messaging push intents and turns each into at most one status-bar
 * notification, then hands the intent back to GcmBroadcastReceiver.completeWakefulIntent.
 * onHandleIntent sorts intents by GCM message type and passes a text to sendNotification.
 * sendNotification parses that text as JSON, takes aps.alert as the body and picks the title from
 * the top-level type. It posts under the fixed NOTIFICATION_ID, so each post replaces the previous
 * one, and a tap opens ICMainActivity with the raw text. getBitmapFromURL is a standalone helper
 * that downloads and decodes an image, returning null on I/O failure.
 */
package fr.caldarix;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, and stops itself
 * when its queue is empty, so the parsing and notification work here stays off the main thread.
 */
public class GCMIntentService extends IntentService {

    /**
     * Every post uses this single id, so a newer message replaces the notification still showing
     * instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Looked up again at the start of each sendNotification call, before any branch uses it.
     */
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GCMIntentService() {
        // IntentService uses this string as the name of its worker thread.
        super(ICUtils.SENDER_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Holds the GCM payload; regular messages carry their text under the "message" key.
        Bundle extras = intent.getExtras();
        // Used only to classify the intent; the payload itself is always read from extras.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // When the bundle is empty no notification is posted, but the completeWakefulIntent call
        // below still runs.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; message types that are
             * not recognized are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                // Deleted-message notices pass the bundle's text with a label prefix rather than a
                // JSON payload.
                sendNotification("Deleted messages on server: "
                        + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // Post notification of received message.
                sendNotification(extras.getString("message"));
            }
        }

        // Release the wake lock held for this intent.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
        // Fetched on every call; the same manager posts whichever type branch below matches.
        mNotificationManager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);

        ICAppPreferences pref = new ICAppPreferences(getApplicationContext());

        // Tapping the notification starts ICMainActivity with the unparsed message text in the
        // "msg" extra.
        Intent intent = new Intent(this, ICMainActivity.class);
        intent.putExtra("msg", msg);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
        // overwrite its extras, which matches the single notification id. FLAG_IMMUTABLE keeps the
        // receiving side from altering the intent, and from Android 12 a mutability flag is
        // required.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Stays null when msg is null or is not JSON object text, and every later step then posts
        // nothing.
        JSONObject object = null;
        // Default body: a missing aps object or aps.alert leaves the notification text and ticker
        // empty.
        String alert = "";
        try {
            if (msg != null) {
                // Example: {"aps":{"alert":"Orage"},"type":"vigi","badge":"3"} parses here, and
                // the later steps read alert "Orage", type "vigi" and badge "3".
                object = new JSONObject(msg);
            }
        } catch (JSONException e) {
        }

        // Each field's parse error is swallowed separately, so a missing aps does not stop type
        // from being read.
        JSONObject aps = null;
        if (object != null) {
            try {
                aps = object.getJSONObject("aps");
            } catch (JSONException e) {
            }

            if (aps != null) {
                try {
                    alert = aps.getString("alert");
                } catch (JSONException e) {
                }
            }

        }


        // A missing type, or one matching none of mp, vigi, station, bs, prev, radar and foudre,
        // ends the method with no notification.
        String type = null;
        if (object != null) {
            try {
                type = object.getString("type");
            } catch (JSONException e) {
            }

            if (type != null) {
                if (type.equals("mp")) {
                    // Every branch builds the same notification shape and differs only in title
                    // and in whether "badge" is shown as content info. Change all branches
                    // together.
                    // The channel is the one ICApplication creates; without one, Android 8+ posts nothing.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                            this, "caldarix_channel").setSmallIcon(R.drawable.ic_stat_onesignal_default)
                            .setLargeIcon(
                                    BitmapFactory.decodeResource(
                                            getResources(), R.drawable.icon))
                            .setContentTitle(getString(R.string.messagerie_privee))
                            .setTicker(alert)
                            .setLights(0xffffff00, 5000, 5000)
                            .setSound(
                                    RingtoneManager
                                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setContentText(alert);
                    // Without this content intent a tap on the notification would not open the
                    // app.
                    mBuilder.setContentIntent(contentIntent);
                    Notification note = mBuilder.build();
                    // The LED colour and the 5000 ms on and 5000 ms off timing are written again
                    // on the built Notification's fields, matching setLights above.
                    note.ledARGB = 0xffffff00;
                    note.ledOnMS = 5000;
                    note.ledOffMS = 5000;

                    // Zero clears all DEFAULT_* flags, so the system's default sound, vibration
                    // and lights are not applied over the explicit sound and LED values.
                    note.defaults = 0;
                    // The same id every time: this replaces any notification this service posted
                    // before.
                    mNotificationManager.notify(NOTIFICATION_ID, note);
                } else if (type.equals("vigi")) {
                    // A missing badge leaves the content info as the empty string; with the
                    // example above, the content info shows 3.
                    String badge = "";
                    try {
                        badge = object.getString("badge");

                    } catch (JSONException e) {
                    }

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                            this, "caldarix_channel").setSmallIcon(R.drawable.ic_stat_onesignal_default)
                            .setLargeIcon(
                                    BitmapFactory.decodeResource(
                                            getResources(), R.drawable.icon))
                            .setContentTitle(getString(R.string.vigilance_meteorologique))
                            .setContentInfo(badge).setTicker(alert)
                            .setLights(0xffffff00, 5000, 5000)
                            .setSound(
                                    RingtoneManager
                                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setContentText(alert);
                    mBuilder.setContentIntent(contentIntent);
                    Notification note = mBuilder.build();
                    note.ledARGB = 0xffffff00;
                    note.ledOnMS = 5000;
                    note.ledOffMS = 5000;

                    note.defaults = 0;
                    mNotificationManager.notify(NOTIFICATION_ID, note);
                } else if (type.equals("station")) {
                    // The same badge lookup as the vigi branch; only the title differs.
                    String badge = "";
                    try {
                        badge = object.getString("badge");

                    } catch (JSONException e) {
                    }

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                            this, "caldarix_channel")
                            .setSmallIcon(
                                    R.drawable.ic_stat_onesignal_default)
                            .setLargeIcon(
                                    BitmapFactory.decodeResource(
                                            getResources(),
                                            R.drawable.icon))

                            .setContentTitle(
                                    getString(R.string.alerte_observations))
                            .setTicker(alert).setContentInfo(badge)
                            .setLights(0xffffff00, 5000, 5000)
                            .setSound(
                                    RingtoneManager
                                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setContentText(alert);
                    mBuilder.setContentIntent(contentIntent);
                    Notification note = mBuilder.build();

                    note.ledARGB = 0xffffff00;
                    note.ledOnMS = 5000;
                    note.ledOffMS = 5000;

                    note.defaults = 0;
                    mNotificationManager.notify(NOTIFICATION_ID, note);
                } else if (type.equals("bs")) {

                    // bs, radar and foudre, like mp, show no badge; they differ from each other
                    // only in their title string.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                            this, "caldarix_channel")
                            .setSmallIcon(
                                    R.drawable.ic_stat_onesignal_default)
                            .setLargeIcon(
                                    BitmapFactory.decodeResource(
                                            getResources(),
                                            R.drawable.icon))

                            .setContentTitle(
                                    getString(R.string.bulletin_special_nouveau_suivi))
                            .setTicker(alert).setLights(0xffffff00, 5000, 5000)
                            .setSound(
                                    RingtoneManager
                                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setContentText(alert);
                    mBuilder.setContentIntent(contentIntent);
                    Notification note = mBuilder.build();

                    note.ledARGB = 0xffffff00;
                    note.ledOnMS = 5000;
                    note.ledOffMS = 5000;

                    note.defaults = 0;
                    mNotificationManager.notify(NOTIFICATION_ID, note);
                } else if (type.equals("prev")) {
                    // prev reads badge the same way as vigi and station.
                    String badge = "";
                    try {
                        badge = object.getString("badge");

                    } catch (JSONException e) {
                    }

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                            this, "caldarix_channel")
                            .setSmallIcon(
                                    R.drawable.ic_stat_onesignal_default)
                            .setLargeIcon(
                                    BitmapFactory.decodeResource(
                                            getResources(),
                                            R.drawable.icon))

                            .setContentTitle(
                                    getString(R.string.alerte_previsions))
                            .setTicker(alert).setContentInfo(badge)
                            .setLights(0xffffff00, 5000, 5000)
                            .setSound(
                                    RingtoneManager
                                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setContentText(alert);
                    mBuilder.setContentIntent(contentIntent);
                    Notification note = mBuilder.build();

                    note.ledARGB = 0xffffff00;
                    note.ledOnMS = 5000;
                    note.ledOffMS = 5000;

                    note.defaults = 0;
                    mNotificationManager.notify(NOTIFICATION_ID, note);
                } else if (type.equals("radar")) {

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                            this, "caldarix_channel")
                            .setSmallIcon(
                                    R.drawable.ic_stat_onesignal_default)
                            .setLargeIcon(
                                    BitmapFactory.decodeResource(
                                            getResources(),
                                            R.drawable.icon))

                            .setContentTitle(
                                    getString(R.string.Notifications_de_precipitations_a_proximite))
                            .setTicker(alert)
                            .setLights(0xffffff00, 5000, 5000)
                            .setSound(
                                    RingtoneManager
                                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setContentText(alert);
                    mBuilder.setContentIntent(contentIntent);
                    Notification note = mBuilder.build();

                    note.ledARGB = 0xffffff00;
                    note.ledOnMS = 5000;
                    note.ledOffMS = 5000;

                    note.defaults = 0;
                    mNotificationManager.notify(NOTIFICATION_ID, note);
                } else if (type.equals("foudre")) {

                    // foudre is the last type checked; each type is tested with equals, so
                    // matching is exact and case-sensitive.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                            this, "caldarix_channel")
                            .setSmallIcon(
                                    R.drawable.ic_stat_onesignal_default)
                            .setLargeIcon(
                                    BitmapFactory.decodeResource(
                                            getResources(),
                                            R.drawable.icon))

                            .setContentTitle(
                                    getString(R.string.Notifications_d_impacts_de_foudre))
                            .setTicker(alert)
                            .setLights(0xffffff00, 5000, 5000)
                            .setSound(
                                    RingtoneManager
                                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setContentText(alert);
                    mBuilder.setContentIntent(contentIntent);

                    Notification note = mBuilder.build();
                    note.ledARGB = 0xffffff00;
                    note.ledOnMS = 5000;
                    note.ledOffMS = 5000;

                    note.defaults = 0;
                    mNotificationManager.notify(NOTIFICATION_ID, note);
                }
            }
        }
    }

    /**
     * Downloads strURL over HttpURLConnection and decodes the body as a Bitmap. Any IOException,
     * including a malformed URL or a failed connect, returns null, and decodeStream also returns
     * null when the bytes are not a decodable image. It blocks while downloading, and Android
     * rejects network calls on the main thread.
     */
    public static Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // The nested finally blocks close the stream before disconnecting, even when
                // decoding throws.
                try {
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    return myBitmap;
                } finally {
                    input.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

}
