/*
 * Refreshes animated radar or "foudre" widgets in the background. For each widget it reads the
 * widget's saved config, fetches a JSON listing of image URLs and captions for the widget's
 * latitude and longitude, loads each image through a disk LRU cache (downloading on a miss), then
 * starts an AnimThread that cycles the images on the widget. fetchMetadata overwrites the four
 * shared list fields, so it must run immediately before those lists are read. The static
 * threadMap, locked on itself, allows one running AnimThread per widget id. The cache is opened in
 * onCreate and closed in onDestroy.
 */
package fr.caldarix.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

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

public class ICWidgetSatService extends JobIntentService {
    private static final String PREFS_NAME = "fr.caldarix.widget.ICWidgetSat";
    private static final String PREF_PREFIX_KEY = "appwidget_";
    private ICResultFlux resultFlux;

    private File cacheDir;
    private DiskLruCache diskCache;
    /**
     * JobIntentService expects the same job id on every enqueueWork call for this service class,
     * so this constant is always the one passed.
     */
    public static final int JOB_ID = 1278;
    /**
     * 20971520 bytes is 20 × 1024 × 1024, the maximum total size handed to DiskLruCache.open.
     */
    protected int cacheSize = 20971520; //20MB
    private Context context;
    private Handler mHandler;
    /**
     * fetchMetadata fills foudre_urls and foudre_dhs in parallel, as it does radar_urls and
     * radar_dhs, so the caption at index i belongs to the image at index i.
     */
    ArrayList<String> foudre_urls;
    ArrayList<String> radar_urls;

    ArrayList<String> foudre_dhs;
    ArrayList<String> radar_dhs;
    private AppWidgetManager appWidgetManager;


    /**
     * Static, so it is shared by every instance of the service in the process. Each AnimThread
     * removes its own entry when it ends or is interrupted, which lets the widget be animated
     * again later.
     */
    private static final HashMap<Integer, AnimThread> threadMap = new HashMap<>();

    /**
     * Interrupting makes the thread's pending or next Thread.sleep throw InterruptedException; the
     * thread then removes itself from threadMap and returns.
     */
    public void pauseAnimation(int widgetId)
    {
        synchronized (threadMap) {
            if(threadMap.containsKey(widgetId))
            {
                Log.i("ICWIDGETSat","thread found");
                Thread t = threadMap.get(widgetId);
                if(t.isAlive()) {
                    Log.i("ICWIDGETSat","thread alive");
                    t.interrupt();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();

        cacheDir = new File(getApplicationContext().getCacheDir() + "/widgetcache/");

        try {
            // The cache holds one value per entry (value count 1), so entries are always written
            // and read at index 0. If opening fails, diskCache stays null and the cache methods
            // report a miss or a failed write, so images are downloaded every time and never
            // stored.
            diskCache = DiskLruCache.open(cacheDir, 100, 1, cacheSize);
        } catch (IOException e1) {
            Log.e("ICWIDGETsat", "Failed to open LRUcache");
        }

        Log.i("ICWIDGETsat", "created LRUcache");
    }

    public static void enqueueWork(Context context, Intent i) {
        Log.i("ICWIDGETSATservice", "enqueue work called");
        enqueueWork(context, ICWidgetSatService.class, JOB_ID, i);
    }

    /**
     * Takes one of two paths: a "reloadWidget" action animates the single widget given in
     * EXTRA_APPWIDGET_ID, and any other intent refreshes every id in EXTRA_APPWIDGET_IDS.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        Log.i("ICWIDGETSATservice", "started");
        // Kept in a field because animateWidget and AnimThread both read it.
        context = this.getApplicationContext();
        if("reloadWidget".equals(intent.getAction()))
        {
            Log.i("ICWIDGETSat", "received reload request for widget " + intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0));
            // A missing widget id extra falls back to 0.
            animateWidget(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0));
            return;
        }
        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        int[] widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        if (widgetIds == null) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        for (final int appWidgetId : widgetIds) {

            final Bundle config = ICWidgetSatConfigureActivity.getWidgetConfig(context,appWidgetId);
            Log.i("ICWIDGETSat", "config="+config.toString() );

            // Bundle.getInt returns 0 for a missing key, so a widget without a stored geoid is
            // skipped, like one whose geoid is 0.
            if(config.getInt("geoid")==0) continue;

            ArrayList<Bitmap> bitmaps = new ArrayList<>();

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.icwidget_sat);
            // The loading indicator stays visible while the metadata and images download, and the
            // layout pushed after the downloads hides it.
            rv.setViewVisibility(R.id.widgetLoading, View.VISIBLE);
            appWidgetManager.updateAppWidget(appWidgetId, rv);


            // The shared list fields are rewritten here for this widget's position and read right
            // after, before the next widget's iteration overwrites them.
            fetchMetadata((float)config.getFloat("lat"),(float)config.getFloat("lon"));

            if(config.getBoolean("isFoudre")) {
                for (String url : foudre_urls)
                    bitmaps.add(getBitmapFromURL(url));
            }
            else {
                for (String url : radar_urls)
                    bitmaps.add(getBitmapFromURL(url));
            }

            rv = new RemoteViews(context.getPackageName(), R.layout.icwidget_sat);
            rv.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);
            appWidgetManager.updateAppWidget(appWidgetId, rv);

            // If a thread already runs for this widget, the images just downloaded are dropped and
            // the running animation continues.
            synchronized (threadMap) {
                if (!threadMap.containsKey(appWidgetId))
                {

                    AnimThread t=null;
                    if(config.getBoolean("isFoudre"))
                        t = new AnimThread(appWidgetId, config.getInt("anim"), bitmaps, foudre_dhs);
                    else
                        t = new AnimThread(appWidgetId, config.getInt("anim"), bitmaps, radar_dhs);
                    t.start();
                    threadMap.put(appWidgetId,t);
                }
            }
        }
    }

    /**
     * Does the same work as one iteration of onHandleWork's loop, without the loading indicator.
     * It checks threadMap before downloading, so repeated reload requests for an animating widget
     * do no network work.
     */
    protected void animateWidget(int appWidgetId)
    {
        Bundle config = ICWidgetSatConfigureActivity.getWidgetConfig(context,appWidgetId);
        Log.i("ICWIDGETSat", "config="+config.toString());
        if(config.getInt("geoid")==0) return;

        synchronized (threadMap) {
            Log.i("ICWIDGETSat","threadMap="+threadMap.toString());
            if(threadMap.containsKey(appWidgetId))
            {
                Log.i("ICWIDGETSat","thread already running");
                return;
            }
        }
        fetchMetadata((float)config.getFloat("lat"),(float)config.getFloat("lon"));
        ArrayList<Bitmap> bitmaps = new ArrayList<>();

        if(config.getBoolean("isFoudre")) {
            for (String url : foudre_urls)
                bitmaps.add(getBitmapFromURL(url));
        }
        else {
            for (String url : radar_urls)
                bitmaps.add(getBitmapFromURL(url));
        }
        AnimThread t=null;
        if(config.getBoolean("isFoudre"))
            t = new AnimThread(appWidgetId, config.getInt("anim"), bitmaps, foudre_dhs);
        else
            t = new AnimThread(appWidgetId, config.getInt("anim"), bitmaps, radar_dhs);

        synchronized (threadMap) {
            t.start();
            threadMap.put(appWidgetId,t);
        }
    }

    /**
     * A non-static inner class: it uses the service's context field, threadMap and
     * getPendingSelfIntent.
     */
    protected class AnimThread extends Thread {

        private int widgetId;
        private int speed;

        private ArrayList<Bitmap> bitmaps;
        private ArrayList<String> texts;
        /**
         * Six stacked image views, of which each frame shows exactly one.
         */
        private int[] imageViews = {R.id.widgetsat1,R.id.widgetsat2,R.id.widgetsat3,R.id.widgetsat4, R.id.widgetsat5, R.id.widgetsat6};

        /**
         * 6 × 10 − 1 = 59 frames, about ten passes over the six images.
         */
        private int nIter = imageViews.length * 10 -1;

        public AnimThread(int appWidgetId, int speed, ArrayList<Bitmap> bitmaps, ArrayList<String> texts) {
            this.widgetId = appWidgetId;
            this.speed = speed;
            this.bitmaps=bitmaps;
            this.texts=texts;
        }

        public void run(){

            RemoteViews rv;
            int non = 0;

            for (int i = 0; i < nIter; i++) {

                rv = new RemoteViews(context.getPackageName(), R.layout.icwidget_sat);
                rv.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);

                // Starts at 0 and is advanced before use, so the first frame shows index 1. The
                // sequence is 1,2,3,4,5,0,1,…, and frame 59 (i = 58) shows index 59 mod 6 = 5.
                non = (non == imageViews.length-1) ? 0 : non + 1; // index de l'image affichée, en boucle

                int j=0;
                for(int id : imageViews) {

                    // Every update sends a fresh RemoteViews built from the layout, so all six
                    // bitmaps, the caption and the click intent are set again on each frame. Image
                    // views or captions without a matching entry in the bitmaps or texts lists are
                    // left unset.
                    if (j < bitmaps.size()) rv.setImageViewBitmap (imageViews[j],bitmaps.get(j));

                    // Only the view at index non is made visible, and the caption shows the
                    // matching entry of texts.
                    if(non==j) {
                        rv.setViewVisibility(id, View.VISIBLE);
                        if (j < texts.size()) rv.setTextViewText(R.id.appwidget_text,texts.get(j));
                    }
                    else rv.setViewVisibility(id, View.INVISIBLE);
                    j++;
                }
                // The play button broadcasts "clickPlay" to ICWidgetSat with the widget id as the
                // "widgetid" extra.
                rv.setOnClickPendingIntent(R.id.playbtn, getPendingSelfIntent(context, "clickPlay", widgetId));

                AppWidgetManager AWM = AppWidgetManager.getInstance(getApplicationContext());
                AWM.updateAppWidget(widgetId, rv);

                try {
                    // The config's "anim" value is the delay between frames in milliseconds.
                    Thread.sleep(speed);
                }
                catch(InterruptedException e) {
                    // An interrupt from pauseAnimation ends the animation early, and the map entry
                    // is freed so a later reload can start a new thread.
                    synchronized (threadMap) {
                        threadMap.remove(widgetId);
                    }
                    return;
                }
            }
            // After all 59 frames the thread frees its map entry in the same way.
            synchronized (threadMap) {
                threadMap.remove(widgetId);
            }
        }
    }

    /**
     * Try put stream in cache
     * @param url url used as cache key
     * @param ios stream to store
     * @return true if the stream was written to the cache
     */
    protected boolean putStreamInCache(String url, InputStream ios)
    {

        // The cache key is the ICUtils.md5 hash of the URL, not the URL itself, so this method and
        // extractInputStreamFromCache must hash identically for entries to be found.
        String md5url = ICUtils.md5(url);

        if (diskCache == null) return false;
        DiskLruCache.Editor editor = null;
        try {
            editor = diskCache.edit(md5url);
        } catch (IOException e) {
            Log.e("FREDCACHE", "Failed to edit cache entry");
            return false;
        }

        OutputStream outstream = null;
        try {
            outstream = editor.newOutputStream(0);
        } catch (IOException e) {
            Log.e("FREDCACHE", "Failed to get output stream");
            abortEdit(editor, null);
            return false;
        }

        // Copies the input in chunks of up to 4096 bytes until read returns −1.
        byte[] buffer = new byte[4096];
        int read;
        try {
            read = ios.read(buffer);
        } catch (IOException e) {
            Log.e("FREDCACHE", "Failed to read from inputstream");
            abortEdit(editor, outstream);
            return false;
        }
        while ( read != -1) {
            try {
                outstream.write(buffer, 0, read);
                read = ios.read(buffer);
            } catch (IOException e) {
                Log.e("FREDCACHE", "Failed writing to outputstream");
                abortEdit(editor, outstream);
                return false;
            }
        }

        // The stream is closed before commit, and commit makes the entry visible to later get
        // calls.
        try {
            outstream.close();
            editor.commit();
        } catch (IOException e) {
            Log.e("FREDCACHE", "Failed to commit");
            return false;
        }

        return true;
    }

    /**
     * Discards a partly written entry: it closes the stream if there is one, then aborts the edit.
     * Failures are ignored because the caller already returns false.
     */
    private void abortEdit(DiskLruCache.Editor editor, OutputStream outstream) {
        if (outstream != null) {
            try {
                outstream.close();
            } catch (IOException e) {}
        }
        try {
            editor.abort();
        } catch (IOException e) {}
    }


    /**
     * Return snapshot from cache, giving the real url as input.
     * @param url url used as cache key
     * @return the cached stream, or null if not in cache
     */
    protected InputStream extractInputStreamFromCache(String url) {
        String md5url = ICUtils.md5(url);
        if (diskCache == null) return null;
        DiskLruCache.Snapshot snapshotP;
        try {
            snapshotP = diskCache.get(md5url);
        } catch (IOException e) {
            return null;
        }
        if (null != snapshotP) {
            Log.i("FREDCACHE", "(success opening)");
            // The caller owns this stream and must close it, as getBitmapFromURL does after
            // decoding.
            return snapshotP.getInputStream(0);
        }
        Log.i("FREDCACHE", "(not in cache)");
        return null;
    }


     /**
      * The widget id is the request code, so each widget gets its own PendingIntent.
      * FLAG_CANCEL_CURRENT replaces an earlier one with the same code and action.
      */
     protected PendingIntent getPendingSelfIntent(Context context, String action, int appwidgetId) {
         Intent intent = new Intent(context, ICWidgetSat.class);
         intent.setAction(action);
         intent.putExtra("widgetid", appwidgetId);
         return PendingIntent.getBroadcast(context, appwidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
     }

    /**
     * Fetch json data with lat/lon and last available frames from webservice
     * @param lat latitude
     * @param lon longitude
     */
    protected void fetchMetadata(float lat, float lon) {
        // The base address comes from the system property "caldarix.api.base" when it is set.
        // Latitude and longitude are appended as Java float text, and deviceuid is sent empty.
        String json_url = System.getProperty("caldarix.api.base", "https://mobile-api.caldarix.fr") + "/carto.php?getLast=1&lat="+lat+"&lon="+lon+"&deviceuid=";
        Log.i("ICWIDGET", json_url);
        JSONObject jObj = null;
        JSONArray radar_arr = null;
        JSONArray radar_dh_arr = null;
        JSONArray foudre_arr = null;
        JSONArray foudre_dh_arr = null;

        try {
            URL url = new URL(json_url);
            InputStream inputStream = url.openStream();
            try {
                jObj = new JSONObject(inputStreamToString(inputStream));
            } finally {
                inputStream.close();
            }
        } catch(Exception e) {
            Log.e("Error", String.valueOf(e.getMessage()));
            e.printStackTrace();
            radar_urls = new ArrayList<>();
            radar_dhs = new ArrayList<>();
            foudre_urls = new ArrayList<>();
            foudre_dhs = new ArrayList<>();
            return;
        }

        // The image array and its caption array are read together. If either key is absent or not
        // an array, the loop below is skipped and that type's lists stay empty.
        try {
            radar_arr = jObj.getJSONArray("radar");
            radar_dh_arr = jObj.getJSONArray("radar_dh");
        }
        catch (Exception e) {}

        try {
            foudre_arr = jObj.getJSONArray("foudre");
            foudre_dh_arr = jObj.getJSONArray("foudre_dh");
        }
        catch (Exception e) {}

        radar_urls = new ArrayList<>();
        radar_dhs = new ArrayList<>();
        // Runs over the length of the URL array and only when both arrays exist. An entry that
        // cannot be read as a string is skipped by the empty catch.
        for (int i = 0; radar_arr != null && radar_dh_arr != null && i < radar_arr.length(); i++) {

            try {
                radar_urls.add(radar_arr.getString(i));
                radar_dhs.add(radar_dh_arr.getString(i));
            } catch (JSONException e) {}
        }
        foudre_urls = new ArrayList<>();
        foudre_dhs = new ArrayList<>();
        for (int i = 0; foudre_arr != null && foudre_dh_arr != null && i < foudre_arr.length(); i++) {

            try {
                foudre_urls.add(foudre_arr.getString(i));
                foudre_dhs.add(foudre_dh_arr.getString(i));
            } catch (JSONException e) {}
        }
    }

    /**
     * Un peu de magie procédurale pour convertir un inputstream en chaîne de caractères...
     * @param in flux à lire
     */
    private String inputStreamToString(InputStream in)
    {
        // the InputStream is read stepwise into a temporary buffer consisting of 1024 char
        char[] stringBuffer = new char[1024];
        // The chunks read into the buffer are appended to a StringBuilder, so decoding
        // is done by a single reader over the whole stream.
        StringBuilder stringBuilder = new StringBuilder();

        // reader.read returns −1 at end of stream, which ends the loop. An IOException also ends
        // it, and the text read so far is returned.
        int readCount=0;
        try {
            Reader reader = new InputStreamReader(in, "UTF-8");
            try {
                while ((readCount = reader.read(stringBuffer,0, stringBuffer.length)) >= 0) stringBuilder.append(stringBuffer, 0, readCount);
            } catch (IOException e) {}
        } catch (UnsupportedEncodingException e1) {return "";}

        return stringBuilder.toString();

    }

    /**
     * A cache hit is decoded directly. On a miss the whole response is buffered in memory,
     * decoded, and the same bytes are then written to the cache. The result is null if the
     * download fails or the bytes are not a decodable image.
     */
    private Bitmap getBitmapFromURL(String src) {
        InputStream in = extractInputStreamFromCache(src);
        if(in!=null) {
            Bitmap cached = BitmapFactory.decodeStream(in);
            try {
                in.close();
            } catch (IOException e) {}
            return cached;
        }
        else {


            Bitmap myBitmap = null;
            byte[] buffer = new byte[4096];
            int byteRead = 0;
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            byte[] bitmapBytes = null;
            try {

                in = new URL(src).openStream();
                // Reading stops when read returns 0 or −1.
                while ((byteRead = in.read(buffer)) > 0) {
                    byteBuffer.write(buffer, 0, byteRead);
                }
                bitmapBytes = byteBuffer.toByteArray();
                // BitmapFactory.decodeByteArray returns null for data it cannot decode, while the
                // bytes are still cached below.
                myBitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, byteBuffer.size());
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) in.close();
                } catch (IOException e) {}
            }
            // only cache a completed download
            if (bitmapBytes != null) {
                in = new ByteArrayInputStream(bitmapBytes, 0, byteBuffer.size());
                putStreamInCache(src, in);
            }
            return myBitmap;
        }
    }

    /**
     * Closes the cache opened in onCreate. Running AnimThreads are not stopped here, and they
     * never use the cache.
     */
    public void onDestroy() {
        super.onDestroy();
        if (diskCache != null) {
            try {
                diskCache.close();
            } catch (IOException e) {}
        }
    }
}
