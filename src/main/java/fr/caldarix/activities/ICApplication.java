/*
 * Sets up the whole process before any activity runs. It starts OneSignal push, installs handlers
 * for a tapped notification and for one arriving in the foreground, creates the "caldarix_channel"
 * channel and points the upload service at it. Both handlers read the notification's additional
 * data and start ICMainActivity with that JSON text in the "data" extra, unless it equals
 * lastData. A match clears lastData instead, so exactly one matching delivery is skipped. The
 * inner Notification task calls into mainActivity, which must be set before it runs.
 */
package fr.caldarix.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import fr.caldarix.utils.ICAsyncTask;

import net.gotev.uploadservice.UploadServiceConfig;

import org.json.JSONObject;

public class ICApplication extends MultiDexApplication {
    /**
     * Must be assigned before any Notification task finishes, because onPostExecute calls methods
     * on it directly.
     */
    public ICMainActivity mainActivity;
    /**
     * String form of a payload to ignore once: a handler whose data's toString equals it clears it
     * and opens nothing; null means nothing is skipped.
     */
    public String lastData;

    public ICApplication() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        OneSignal.initWithContext(this);
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");
        OneSignal.promptForPushNotifications();


        OneSignal.setNotificationOpenedHandler(new ICApplication.ExampleNotificationOpenedHandler());
        OneSignal.setNotificationWillShowInForegroundHandler(
                new OneSignal.OSNotificationWillShowInForegroundHandler() {
                    @Override
                    public void notificationWillShowInForeground(OSNotificationReceivedEvent notificationReceivedEvent) {

                        // Arrival in the foreground is treated like a tap: the app is brought up
                        // with the data, as in ExampleNotificationOpenedHandler.
                        JSONObject dataOnesignal = notificationReceivedEvent.getNotification().getAdditionalData();
                        if (dataOnesignal != null) {
                            if (lastData != null && lastData.equals(dataOnesignal.toString())) {
                                lastData = null;
                            } else {
                                System.out.println("LOGDEBUG push open = " + dataOnesignal);
                                Intent intent = new Intent(getApplicationContext(), ICMainActivity.class);
                                // NEW_TASK is required when starting an activity from the
                                // application context; REORDER_TO_FRONT brings an existing
                                // ICMainActivity forward instead of stacking another.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intent.putExtra("data", dataOnesignal.toString());
                                startActivity(intent);
                            }
                        }

                    }
                });


        // The channel id "caldarix_channel" must stay identical to the one given to
        // UploadServiceConfig on the next line.
        createNotificationChannel();
        UploadServiceConfig.initialize(this, "caldarix_channel", false);

    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Caldarix";
            String id = "caldarix_channel";
            // Default importance makes a sound but does not show a heads-up banner.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }

    /**
     * Runs when the user taps a OneSignal notification; it uses the same lastData check and the
     * same launch as the foreground handler.
     */
    class ExampleNotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {

        @Override
        public void notificationOpened(OSNotificationOpenedResult result) {
            JSONObject dataOnesignal = result.getNotification().getAdditionalData();


            if (dataOnesignal != null) {
                if (lastData != null && lastData.equals(dataOnesignal.toString())) {
                    lastData = null;
                } else {
                    System.out.println("LOGDEBUG push open = " + dataOnesignal);
                    Intent intent = new Intent(getApplicationContext(), ICMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("data", dataOnesignal.toString());
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * doInBackground does no work, so only onPostExecute has an effect. It always opens the
     * notification view, and only when mainActivity.isForeground is false does it also pass data
     * to pushMessageReceive.
     */
    public class Notification extends ICAsyncTask {
        public String data;
        public String message;

        @Override
        protected void onPostExecute(Void result) {
            if (mainActivity.isForeground) {
                mainActivity.openNotifView();
            } else {
                mainActivity.openNotifView();
                mainActivity.pushMessageReceive(data);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

    }
}
