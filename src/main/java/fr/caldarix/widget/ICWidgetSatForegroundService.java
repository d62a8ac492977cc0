/*
 * Runs in the foreground to refresh home-screen widgets that show radar or lightning images. For
 * each widget in an update intent, it reads the widget's saved configuration and fetches a JSON
 * list of image URLs and timestamps for its coordinates. It then loads those images through a disk
 * cache and shows the newest one. A play request instead loads the same images and hands them to
 * an AnimThread, which cycles through six stacked image views and pushes each frame to the widget.
 * The URL lists, the disk cache and the thread map are instance state shared by these steps, so
 * fetchMetadata must run before any images are read and the cache must be opened before any cache
 * call.
 */
package fr.caldarix.widget;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.jakewharton.disklrucache.DiskLruCache;

import fr.caldarix.R;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.utils.ICUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICWidgetSatForegroundService extends IntentService {
    /**
     * Only ACTION_PLAY_ANIM is tested in onHandleIntent; an intent with any other action takes the
     * widget update path.
     */
    public static final String ACTION_UPDATE_WIDGET = "fr.caldarix.widget.action.UPDATE_WIDGET";
    public static final String ACTION_PLAY_ANIM = "fr.caldarix.widget.action.PLAY_ANIM";
    public static final String EXTRA_WIDGETIDS = "fr.caldarix.widget.extra.WIDGETIDS";
    public static final String EXTRA_WIDGETID = "fr.caldarix.widget.extra.WIDGETID";
    public static final String EXTRA_DISPLAYTOAST = "fr.caldarix.widget.extra.DISPLAYTOAST";

    private static final String PREFS_NAME = "fr.caldarix.widget.ICWidgetSat";
    private AppWidgetManager appWidgetManager;
    private Context context;
    /**
     * These four lists are replaced on every fetchMetadata call and read right after it by
     * onHandleIntent and animateWidget; the fields are not touched by the animation threads.
     */
    ArrayList<String> radar_urls;
    ArrayList<String> radar_dhs;
    ArrayList<String> foudre_urls;
    ArrayList<String> foudre_dhs;
    /**
     * Keyed by widget id. animateWidget adds an entry when it starts a thread, and the thread
     * removes its own entry when it finishes or is interrupted, which lets a later play request
     * start again.
     */
    private HashMap<Integer, AnimThread> threadMap = new HashMap<Integer, AnimThread>();
    private Handler mHandler;
    /**
     * Maximum total size in bytes passed to DiskLruCache.open: 20 * 1024 * 1024 = 20,971,520.
     */
    protected int cacheSize = 20 * 1024 * 1024; // 20MB
    private DiskLruCache diskCache;
    private File cacheDir;

    private ICResultFlux resultFlux;

    public ICWidgetSatForegroundService() {
        // The name passed to IntentService names the worker thread on which onHandleIntent runs.
        super("ICWidgetSatForegroundService");
        Log.i("ICWidgetSatForeground","constructor called");
        mHandler = new Handler();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onStartCommand reads this field, and it runs only after onCreate, so the context is set
        // by then.
        context = getApplicationContext();

    }
    public void onDestroy(){
        super.onDestroy();
        // Blocks until every animation thread has finished, so pending frames are still pushed
        // before the service goes away.
        waitThreads();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The same notification id is used in invokeUpdate, so both calls post or replace one
        // notification instead of adding a second.
        int notifyID = 124;
        String CHANNEL_ID = "WIDGET_CHANNEL";

        Intent notificationIntent = new Intent(context, ICWidgetSatForegroundService.class);
        // From Android 12 on, a PendingIntent must declare its mutability, so FLAG_MUTABLE is
        // passed there; older versions get FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE)
                : PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O; creating a channel again with the
            // same id updates it rather than adding a duplicate.
            createNotificationChannel(CHANNEL_ID, CHANNEL_ID);
        }

        Notification notification =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle("Animation du widget en cours...")
                        .setTicker("Animation du widget en cours.")
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true).build();

        // The service is promoted to the foreground here, before the queued intent reaches the
        // worker thread.
        startForeground(notifyID, notification);

        // The IntentService implementation queues the intent for onHandleIntent and returns its
        // default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Repeats the foreground notification from the worker thread at the start of each handled
     * intent.
     */
    public void invokeUpdate() {
        int notifyID = 124;
        String CHANNEL_ID = "WIDGET_CHANNEL";

        Intent notificationIntent = new Intent(context, ICWidgetSatForegroundService.class);
        PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE)
                : PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(CHANNEL_ID, CHANNEL_ID);
        }
        Notification notification =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle("Animation du widget en cours...")
                        .setTicker("Animation du widget en cours.")
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true).build();
        startForeground(notifyID, notification);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName) {
        // IMPORTANCE_LOW keeps the ongoing notification silent.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Widgets");
        NotificationManager service = getSystemService(NotificationManager.class);
        service.createNotificationChannel(channel);
    }

    /**
     * Joins each animation thread in turn; an interrupt while waiting is ignored and the next
     * thread is joined.
     */
    private void waitThreads() {
        for (AnimThread at : threadMap.values()) {
            try {
                Log.i("ICWIDGETSat", "waiting thread");
                at.join();
            } catch (InterruptedException e) {
            }
        }
        Log.i("ICWIDGETSat", "no more threads to wait for");
    }

@Override
protected void onHandleIntent(Intent intent) {
    Log.i("ICWIDGETSATservice", "started");
    context = getApplicationContext();
    invokeUpdate();
    int[] appWidgetIds;
    cacheDir = new File(context.getCacheDir() + "/widgetcache/");
    try {
        // Uses app version 100 with one value per entry, which matches newOutputStream(0) and
        // getInputStream(0); DiskLruCache discards stored entries when the version number differs.
        diskCache = DiskLruCache.open(cacheDir, 100, 1, cacheSize);
    } catch (IOException e) {
        Log.e("BITMAPCACHE", "Failed to open cache");
        // With a null cache, putStreamInCache returns false and extractInputStreamFromCache
        // returns null, so every image is downloaded again.
        diskCache = null;
    }

    if (ACTION_PLAY_ANIM.equals(intent.getAction())) {
        Log.i("ICWIDGETSat", "received reload request for widget " + intent.getIntExtra(EXTRA_WIDGETID, 0));
        // A missing extra gives widget id 0, whose configuration is then checked like any other.
        animateWidget(intent.getIntExtra(EXTRA_WIDGETID, 0));
        // The intent is not finished until the animation ends; the cache is closed afterwards, and
        // the catch also absorbs the call on a null cache.
        waitThreads();
        try {
            diskCache.close();
        } catch (Exception e) {
        }

    } else {
        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // Reads the standard AppWidgetManager id list extra; the static field is reached through
        // the instance.
        appWidgetIds = intent.getIntArrayExtra(appWidgetManager.EXTRA_APPWIDGET_IDS);

        if (appWidgetIds == null) {
            Log.e("ICWIDGETSat", "no widget id given");
            return;
        }

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            Bundle config = ICWidgetSatConfigureActivity.getWidgetConfig(context, appWidgetId);
            Log.i("ICWIDGETSat", "config=" + config.toString());
            // A widget whose configuration has geoid 0 is skipped and keeps its current views.
            if (config.getInt("geoid") == 0) {
                continue;
            }

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.icwidget_sat);

            // The loading indicator is pushed at once, so it is visible during the network fetch
            // and downloads below.
            views.setViewVisibility(R.id.widgetLoading, View.VISIBLE);
            appWidgetManager.updateAppWidget(appWidgetId, views);

            // If the request fails, the lists stay empty, no bitmaps are loaded, and the widget
            // only loses its spinner.
            fetchMetadata(config.getFloat("lat"), config.getFloat("lon"));
            ArrayList<Bitmap> rbitmaps = new ArrayList<Bitmap>();

            // Each URL adds one entry, which is null when the download fails, so the bitmap list
            // is the same length as the URL list.
            if (config.getBoolean("isFoudre")) {
                for (String entry : foudre_urls) {
                    rbitmaps.add(getBitmapFromURL(entry));
                }
            } else {
                for (String entry : radar_urls) {
                    rbitmaps.add(getBitmapFromURL(entry));
                }
            }

            // A fresh RemoteViews holds only the actions set from here on, which hide the spinner
            // and show the result.
            views = new RemoteViews(context.getPackageName(), R.layout.icwidget_sat);
            views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);

            // The newest frame is last: with six URLs, index 5 is shown together with the matching
            // last timestamp.
            if (rbitmaps.size() > 0) {
                views.setImageViewBitmap(R.id.widgetsat1, rbitmaps.get(rbitmaps.size()-1));
                views.setViewVisibility(R.id.widgetsat1, View.VISIBLE);
                if (config.getBoolean("isFoudre")) {
                    views.setTextViewText(R.id.appwidget_text, foudre_dhs.get(foudre_dhs.size()-1));
                } else {
                    views.setTextViewText(R.id.appwidget_text, radar_dhs.get(radar_dhs.size()-1));
                }
            }

            // The request code is the widget id, so each widget keeps its own play intent instead
            // of replacing another widget's.
            views.setOnClickPendingIntent(R.id.playbtn, getPendingSelfIntent(context, "clickPlay", appWidgetId));

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);

            if (threadMap.containsKey(appWidgetId)) {
                Log.i("ICWIDGETSat", "threadMap already containing widgetID");
            }
        }
        try {
            diskCache.close();
        } catch (Exception e) {
        }
        // Waits for threads started by earlier play requests handled by this service instance.
        waitThreads();
    }
}

/**
 * Returns without work if the widget has geoid 0 or already has a running thread. Otherwise it
 * loads the images for the configured coordinates and starts an AnimThread, whose frame delay in
 * milliseconds is the config value "anim".
 */
protected void animateWidget(int widgetId) {
    Bundle config = ICWidgetSatConfigureActivity.getWidgetConfig(context, widgetId);
    Log.i("ICWIDGETSat", "config=" + config.toString());
    if (config.getInt("geoid") == 0)
        return;

    Log.i("ICWIDGETSat", "threadMap=" + threadMap.toString());
    if (threadMap.containsKey(widgetId)) {
        Log.i("ICWIDGETSat", "thread already running");
        return;
    }

    fetchMetadata(config.getFloat("lat"), config.getFloat("lon"));

    ArrayList<Bitmap> rbitmaps = new ArrayList<Bitmap>();
    if (config.getBoolean("isFoudre")) {
        for (String entry : foudre_urls) {
            rbitmaps.add(getBitmapFromURL(entry));
        }
    } else {
        for (String entry : radar_urls) {
            rbitmaps.add(getBitmapFromURL(entry));
        }
    }

    AnimThread at;
    if (config.getBoolean("isFoudre"))
        at = new AnimThread(widgetId, config.getInt("anim"), rbitmaps, foudre_dhs);
    else
        at = new AnimThread(widgetId, config.getInt("anim"), rbitmaps, radar_dhs);
    at.start();
    // Registering the thread makes repeated play requests for the same widget return early while
    // it runs.
    threadMap.put(widgetId, at);
}

/**
 * Copies the stream into the cache under the MD5 of the URL in 4096-byte chunks and returns true
 * once the entry is committed. Every failure aborts the edit and returns false, so the entry is
 * not left half written.
 */
protected boolean putStreamInCache(String entry, InputStream fis) {
    entry = ICUtils.md5(entry);
    DiskLruCache.Editor edit;
    if (diskCache == null)
        return false;
    try {
        edit = diskCache.edit(entry);
    } catch (IOException e) {
        Log.e("BITMAPCACHE", "Failed to edit cache entry");
        return false;
    }

    OutputStream os;
    try {
        os = edit.newOutputStream(0);
    } catch (IOException e) {
        Log.e("BITMAPCACHE", "Failed to get output stream");
        abortEdit(edit, null);
        return false;
    }

    byte[] buf = new byte[4096];
    int len;

    try {
        len = fis.read(buf);
    } catch (IOException e) {
        Log.e("BITMAPCACHE", "Failed to read from inputstream");
        abortEdit(edit, os);
        return false;
    }
    while (len != -1) {
        try {
            os.write(buf, 0, len);
            len = fis.read(buf);
        } catch (IOException e) {
            Log.e("BITMAPCACHE", "Failed writing to outputstream");
            abortEdit(edit, os);
            return false;
        }
    }
    try {
        // The stream is closed before commit so that all written bytes are in the entry file when
        // it is published.
        os.close();
        edit.commit();
    } catch (IOException e) {
        Log.e("BITMAPCACHE", "Failed to commit");
        abortEdit(edit, os);
        return false;
    }
    return true;
}

/**
 * Errors from closing or aborting are swallowed, so callers only see the false result.
 */
private void abortEdit(DiskLruCache.Editor edit, OutputStream os) {
    try {
        if (os != null)
            os.close();
    } catch (IOException e) {
    }
    try {
        edit.abort();
    } catch (Exception e) {
    }
}

/**
 * Looks up the same MD5 key used by putStreamInCache and returns null for a missing cache, a read
 * error or a cache miss; the caller closes the returned stream.
 */
protected InputStream extractInputStreamFromCache(String entry) {
    entry = ICUtils.md5(entry);
    DiskLruCache.Snapshot snapshot;
    if (diskCache == null)
        return null;
    try {
        snapshot = diskCache.get(entry);
    } catch (IOException e) {
        return null;
    }
    if (snapshot == null) {
        Log.i("BITMAPCACHE", "(not in cache)");
        return null;
    } else {
        Log.i("BITMAPCACHE", "(success opening)");
        return snapshot.getInputStream(0);
    }
}

protected PendingIntent getPendingSelfIntent(Context context, String action, int appWidgetId) {
    Intent intent = new Intent(context, ICWidgetSat.class);
    intent.setAction(action);
    intent.putExtra("widgetid", appWidgetId);
    // FLAG_CANCEL_CURRENT replaces any earlier intent with the same widget id, so the extra always
    // carries the current id.
    return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
}

protected class AnimThread extends Thread {
    /**
     * Each frame makes exactly one of these six views visible, so only the first six bitmaps can
     * ever be shown.
     */
    private int[] imageViews =
            {R.id.widgetsat1, R.id.widgetsat2, R.id.widgetsat3, R.id.widgetsat4, R.id.widgetsat5, R.id.widgetsat6};

    /**
     * 6 * 10 - 1 = 59 frames.
     */
    private int nIter = (imageViews.length * 10) - 1;

    private int widgetId;
    private int speed;
    private ArrayList<Bitmap> bitmaps;
    private ArrayList<String> texts;

    public AnimThread(int widgetId, int speed, ArrayList<Bitmap> bitmaps, ArrayList<String> texts) {
        this.widgetId = widgetId;
        this.speed = speed;
        this.bitmaps = bitmaps;
        this.texts = texts;
    }

    public void run() {
        Log.i("ICWIDGETSat-Thread", "running");
        int counter, n;
        counter = n = 0;

        while (counter < nIter) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.icwidget_sat);
            views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);

            // n starts at 0 and is advanced before drawing, so frame k shows index k mod 6: 1, 2,
            // 3, 4, 5, 0 and so on, and frame 59 ends on index 5.
            if (n == this.imageViews.length - 1)
                n = 0;
            else
                n += 1;

            int cnt = 0;

            for (int id : this.imageViews) {
                // With only three bitmaps, the frames where n is 3, 4 or 5 leave every view hidden
                // and keep the previous text.
                if (n == cnt && cnt < bitmaps.size() && cnt < texts.size()) {
                    // Only the first six bitmaps and texts are read; a frame without a bitmap and
                    // text is left hidden. A null bitmap, from a failed download, is drawn as the
                    // placeholder drawable.
                    if (bitmaps.get(cnt) == null) {
                        views.setImageViewResource(imageViews[cnt], R.drawable.vide);
                    } else
                        views.setImageViewBitmap(imageViews[cnt], bitmaps.get(cnt));
                    views.setViewVisibility(id, View.VISIBLE);
                    views.setTextViewText(R.id.appwidget_text, texts.get(cnt));
                } else {
                    views.setViewVisibility(id, View.INVISIBLE);
                }
                ++cnt;
            }

            // Each frame is a new RemoteViews, so the play button intent must be attached again or
            // the button would lose it.
            views.setOnClickPendingIntent(R.id.playbtn, getPendingSelfIntent(context, "clickPlay", widgetId));

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            appWidgetManager.updateAppWidget(widgetId, views);

            try {
                // The delay is applied once per frame: with speed 500, the 59 frames take about
                // 29.5 seconds.
                Thread.sleep(this.speed);
            } catch (InterruptedException e) {
                // An interrupt ends the animation early but still frees the slot in threadMap.
                threadMap.remove(this.widgetId);
                return;
            }
            ++counter;
        }
        threadMap.remove(this.widgetId);
    }
}

/**
 * Resets the four lists, then builds a request URL from the coordinates and the display size in
 * pixels and parses the JSON reply. The radar and lightning arrays are copied into the fields
 * independently, so one can be present without the other. Any network or parse error returns with
 * all four lists empty.
 */
protected void fetchMetadata(float lat, float lon) {
    Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    radar_urls = new ArrayList<String>();
    radar_dhs = new ArrayList<String>();
    foudre_urls = new ArrayList<String>();
    foudre_dhs = new ArrayList<String>();

    Point size = new Point();
    display.getSize(size);
    // The base address comes from a system property, with a default; the deviceuid parameter is
    // sent empty.
    String url = System.getProperty("caldarix.api.base", "https://mobile-api.meteo.example") + "/carto.php?getLast=1&lat=" + lat + "&lon=" + lon + "&s_w=" + size.x + "&s_h=" + size.y + "&deviceuid=";
    Log.i("ICWIDGET", url);
    JSONObject json;
    InputStream is;
    // The local foudre_urls and foudre_dhs shadow the fields, which is why the fields are reached
    // through this below.
    JSONArray urls = null, urls_dhs, foudre_urls = null, foudre_dhs = null;
    try {
        is = (new URL(url)).openStream();
        String body;
        try {
            body = inputStreamToString(is);
        } finally {
            is.close();
        }
        json = new JSONObject(body);
        // If either radar key is missing, urls becomes null and the radar loop below adds nothing.
        try {
            urls = json.getJSONArray("radar");
            urls_dhs = json.getJSONArray("radar_dh");
        } catch (Exception e) {
            urls = null;
            urls_dhs = null;
        }
        try {
            foudre_urls = json.getJSONArray("foudre");
            foudre_dhs = json.getJSONArray("foudre_dh");
        } catch (Exception e) {
            foudre_urls = null;
        }
    } catch (Exception e) {
        Log.e("Error", String.valueOf(e.getMessage()));
        e.printStackTrace();
        return;
    }

    // Radar or lightning data may be missing from the response
    for (int i = 0; urls != null && i < urls.length(); ++i) {
        try {
            String radarUrl = urls.getString(i);
            String radarDh = urls_dhs.getString(i);
            this.radar_urls.add(radarUrl);
            this.radar_dhs.add(radarDh);
        } catch (JSONException e) {}
    }

    // A missing lightning array gives a count of zero, so the second loop does nothing.
    int l = foudre_urls != null ? foudre_urls.length() : 0;

    for (int i = 0; i < l; ++i) {
        try {
            this.foudre_dhs.add(foudre_dhs.getString(i));
            this.foudre_urls.add(foudre_urls.getString(i));
        } catch (JSONException e) {}
    }

}

/**
 * Decodes the stream as UTF-8 in 1024-char reads. A read error ends the loop and returns whatever
 * text was read so far; an empty or partial body then fails JSON parsing in fetchMetadata.
 */
private String inputStreamToString (InputStream inputStream) {
    char[] buffer = new char[1024];
    Reader in;

    StringBuilder out = new StringBuilder();
    try {
        in = new InputStreamReader(inputStream, "UTF-8");
        try {
            for (;;) {
                int rsz = in.read(buffer, 0, buffer.length);
                if (rsz < 0)
                    break;
                out.append(buffer, 0, rsz);
            }
        } catch (IOException ex) {
        }

    } catch (UnsupportedEncodingException ex) {
        return "";
    }
    return out.toString();
}


/**
 * Tries the disk cache first. On a miss, it downloads the whole body into memory, decodes it, and
 * stores the raw bytes so the next call for the same URL hits the cache. It returns null when the
 * download fails.
 */
private Bitmap getBitmapFromURL(String src) {
    Bitmap img = null;
    InputStream is = extractInputStreamFromCache(src);
    if (is != null) {
        img = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
        }
    } else {
        byte[] buf = new byte[4096];
        int nread;
        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        byte[] cached;
        try {
            is = (new URL(src)).openStream();

            // read returns -1 at end of stream, which ends the loop; the full image is buffered
            // before decoding.
            while ((nread = is.read(buf)) > 0) {
                bais.write(buf, 0, nread);
            }

            cached = bais.toByteArray();
            img = BitmapFactory.decodeByteArray(cached, 0, bais.size());
        } catch (Exception e) {
            Log.e("Error", String.valueOf(e.getMessage()));
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // The bytes are cached even if they did not decode into a bitmap.
        if (cached != null)
            putStreamInCache(src, new ByteArrayInputStream(cached, 0, bais.size()));
    }
    return img;
}
}
