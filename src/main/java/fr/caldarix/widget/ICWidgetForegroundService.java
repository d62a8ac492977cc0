/*
 * Foreground IntentService that refreshes widgets for ICWidget. onHandleIntent first posts an
 * ongoing low-priority notification. Then, for each widget id, it reads the station id and graph
 * flag from the widget preferences, fetches the station's latest readings, fills a RemoteViews and
 * pushes it. doRequest and fetchHttpData leave their result in the resultFlux field and
 * updateViewAfterRequest reads it, so for one widget these run in that order before the next
 * widget starts; p_stationId is shared the same way for the graph image. Network calls run on the
 * service's worker thread, while the optional toast goes through a Handler.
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
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import fr.caldarix.R;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICWebServicesConstantes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICWidgetForegroundService extends IntentService {
    /**
     * Extra and action names that the providers put into the start intent; onHandleIntent reads
     * EXTRA_WIDGETIDS and EXTRA_DISPLAYTOAST.
     */
    public static final String EXTRA_WIDGETIDS = "fr.caldarix.widget.extra.WIDGETIDS";
    public static final String EXTRA_WIDGETID = "fr.caldarix.widget.extra.WIDGETID";
    public static final String EXTRA_DISPLAYTOAST = "fr.caldarix.widget.extra.DISPLAYTOAST";
    public static final String ACTION_UPDATE_WIDGET = "fr.caldarix.widget.action.UPDATE_WIDGET";

    /**
     * Result of the last fetch, reset to null at the start of each doRequest. It is non-null only
     * when fetchHttpData parsed a JSON reply with an API object, and it holds data only when that
     * status was OK.
     */
    private ICResultFlux resultFlux;
    private Handler mHandler;
    private Context context;
    private AppWidgetManager appWidgetManager;
    /**
     * Station of the widget being processed, set in the loop before doRequest and used by
     * updateViewAfterRequest to build the graph image URL.
     */
    private String p_stationId;

    public ICWidgetForegroundService() {
        super("ICWidgetForegroundService");
        Log.i("ICWidgetForeground","constructor called");
        // Created on the thread that constructs the service, so toasts posted to it run there
        // rather than on the worker thread.
        mHandler = new Handler();
    }

    /**
     * Must run soon after start, because the service is launched with startForegroundService.
     * Notification channels exist only from Android O, so the channel is created just there, and
     * the id passed to startForeground must be nonzero.
     */
    public void invokeUpdate() {
        Intent i = new Intent(context,ICWidgetForegroundService.class);
        PendingIntent pe = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        String channelId = "WIDGET_CHANNEL" ;
        // notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "WIDGET_CHANNEL";
            createNotificationChannel(channelId,channelName) ;
        }
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setContentTitle("Mise à jour des widget en cours...")
                .setTicker("Mise à jour des widget en cours.")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setContentIntent(pe)
                .setOngoing(true).build();
        startForeground(123, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("ICWIDGETForeground", "onHandleIntent");
        // context must be set before invokeUpdate, which builds the notification with it.
        context = getApplicationContext();
        invokeUpdate();
        appWidgetManager = AppWidgetManager.getInstance(context);
        int[] updateIds = intent.getIntArrayExtra(EXTRA_WIDGETIDS);
        // Ids come from ICWidget.onUpdate; a null or empty array only logs an error.
        if (updateIds != null && updateIds.length != 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("fr.caldarix.widgetprefs", Context.MODE_PRIVATE);
            boolean display_toast = intent.getBooleanExtra(EXTRA_DISPLAYTOAST,false);
            boolean graphVisible = false;
            for (int widgetId : updateIds) {
                // station id for this widget
                String stationId = sharedPreferences.getString("Widget" + widgetId, "");
                graphVisible = sharedPreferences.getBoolean("Widget" + widgetId+"_graphVisible",false);
                // use it in updateViewAfterRequest !
                p_stationId = stationId;
                // intent for update
                Intent intentMyself = new Intent(context, ICWidget.class);
                // Same action as ICWidget's reload tag. The widget id as request code keeps one
                // pending intent per widget.
                intentMyself.setAction("myOnclickTag");
                intentMyself.putExtra("widgetid", widgetId);
                PendingIntent pendingIntentMyself = PendingIntent.getBroadcast(context, widgetId, intentMyself, PendingIntent.FLAG_IMMUTABLE);
                // intent to open app
                Intent intentAppOpen = new Intent(context, ICWidget.class);
                intentAppOpen.setAction("clickOtherTag");
                intentAppOpen.putExtra("stationId", stationId);
                // Also keyed by widget id, but its action differs from the reload intent so the
                // two do not collide. FLAG_UPDATE_CURRENT refreshes the stationId extra.
                PendingIntent pendingIntentAppOpen = PendingIntent.getBroadcast(context, widgetId, intentAppOpen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Building the parent view
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
                // Step 1: fetch the data
                doRequest(stationId, views, widgetId); // this will set data into data object
                // Step 2 : update view with recent data
                updateViewAfterRequest(resultFlux, views, widgetId, display_toast,graphVisible);
                // set up listeners on the current views
                views.setOnClickPendingIntent(R.id.btnReloadWidget, pendingIntentMyself);
                views.setOnClickPendingIntent(R.id.container_widget, pendingIntentAppOpen);
                // Swaps the progress bar back to the reload button, undoing what ICWidget.onUpdate
                // showed, whether or not the fetch succeeded.
                views.setViewVisibility(R.id.widget_progressbar, View.INVISIBLE);
                views.setViewVisibility(R.id.btnReloadWidget, View.VISIBLE);
                // ok, apply modifs for real
                appWidgetManager.updateAppWidget(widgetId, views);
            }
        } else {
            Log.e("ICWIDGETForeground", "no widget ID selected");
        }
    }

    protected void doRequest(String stationId,RemoteViews views,int widgetId) {
        // resultFlux is cleared first, so no station means no request and no result.
        resultFlux = null;
        if ("".equals(stationId)) {
            return;
        }
        // The user's unit choices from app preferences are appended below as query parameters.
        ICAppPreferences icAppPreferences = new ICAppPreferences(context);
        // {1} and {2} in the template are replaced with a per-method API key and the device id,
        // then the query starts, e.g. ...?id=S&getLast=true&unit_temperature=...
        String requestedUrl = ICWebServicesConstantes.kFluxStationMeteo
                .replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxStationMeteoMethod, context))
                .replace("{2}", ICUtils.deviceuid(context))
                + "?";

        // Parameters are not escaped one by one; fetchHttpData percent-escapes the whole URL.
        requestedUrl += "id=" + stationId;
        requestedUrl += "&getLast=true";
        requestedUrl += "&unit_temperature=" + icAppPreferences.unitTemperature();
        requestedUrl += "&unit_vis=" + icAppPreferences.unitVis();
        requestedUrl += "&unit_wind=" + icAppPreferences.unitWind();
        requestedUrl += "&unit_prec=" + icAppPreferences.unitPrec();
        requestedUrl += "&unit_snow=" + icAppPreferences.unitSnow();
        // the url carries the api key and device id, so it is not logged
        Log.i("ICWIDGET", "request for station " + stationId);
        // execution :
        fetchHttpData(requestedUrl);
    }

    // updateView call to put data into the given view
    protected void updateViewAfterRequest(ICResultFlux resultFluxtoCheck,RemoteViews views,int widgetId,boolean displayToast,boolean graphVisible) {
        JSONObject metadata;
        JSONArray tab;
        // A null result, or an error reply (no DATA), leaves the views with their layout defaults.
        // They still get their click handlers in onHandleIntent.
        if (resultFluxtoCheck == null || resultFluxtoCheck.getData() == null) {
            // bad request
            Log.e("ICWIDGET","bad result");
            return;
        }
        Log.i("ICWIDGET","updateView requested");
        String libelle;
        // data
        try {
            // Both 'data' and 'metadata' are required; if either is missing, the views are left as
            // they are.
            tab = resultFluxtoCheck.getData().getJSONArray("data");
            metadata = resultFluxtoCheck.getData().getJSONObject("metadata");
        } catch (JSONException e) {
            Log.e("ICWIDGET", "metadata error");
            return;
        }

        try {
            // A missing label falls back to '--', which then also appears in the toast.
            libelle = metadata.getString("libelle");
        } catch (JSONException e) {
            Log.e("ICWIDGET", "libelle error");
            libelle = "--";
        }

        // data lists for graph
        ArrayList<Double> temperatureList = new ArrayList<Double>();
        // Min starts at 99 and max at -99 so the first reading replaces both; readings 12.5, 9.0
        // and 14.2 give min 9.0 and max 14.2.
        Double temperatureMin = 99.0;
        Double temperatureMax = -99.0;
        if (tab != null) {
            for (int i = 0; i < tab.length(); i++) {
                JSONObject leJSONObject;
                try {
                    // An element that is not an object is skipped. If it is the last element, the
                    // current-readings block is skipped with it.
                    leJSONObject = (JSONObject) tab.get(i);
                } catch (JSONException e) {
                    Log.e("ICWIDGET","data failed on updateView(2)");
                    continue;
                }
                // data
                Double temperature = null;
                // temperature stays null when the key is absent or JSON null (getDouble throws),
                // and it then shows as '--°C'.
                try {
                    temperature = leJSONObject.getDouble("temperature");
                    temperatureList.add(temperature);
                    if (temperature < temperatureMin) {
                        temperatureMin = temperature;
                    }
                    if (temperature > temperatureMax) {
                        temperatureMax = temperature;
                    }
                } catch (JSONException e) {
                    // ignore, value is null
                }

                //--- last data ---//
                if (i == tab.length() - 1) {
                    // Only the last array element fills the text fields; earlier elements only
                    // feed the temperature list.
                    Double humidite = null;
                    Double vent_moyen = null;
                    Double rafales = null;
                    Double precipitations = null;
                    Double humidex = null;
                    Double precipIntens = null;
                    Bitmap logo = null;
                    Double solarRadiation=null;

                    // format for date
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-DD HH:mm:ss");
                    // Only the hour and minute of the reading's local time are displayed.
                    SimpleDateFormat out = new SimpleDateFormat("HH:mm");

                    String date_txt;
                    try {
                        date_txt = leJSONObject.getString("dh_loc");
                    } catch (JSONException e) {
                        // no date: skip the display of the last data
                        continue;
                    }

                    try {
                        // Each optional field is read in its own try, so one missing value does
                        // not hide the others; absent fields stay null and show as dashes.
                        humidite = leJSONObject.getDouble("humidite");
                    } catch (JSONException e) {
                        // ignore, value is null
                    }

                    try {
                        vent_moyen = leJSONObject.getDouble("vent_moyen");
                    } catch (JSONException e) {
                        // ignore, value is null
                    }

                    try {
                        rafales = leJSONObject.getDouble("vent_rafales");
                    } catch (JSONException e) {
                        // ignore, value is null
                    }

                    try {
                        precipitations = leJSONObject.getDouble("pluie_1h");
                    } catch (JSONException e) {
                        // ignore, value is null
                    }

                    try {
                        humidex = leJSONObject.getDouble("ressenti");
                    } catch (JSONException e) {
                        // ignore, value is null
                    }
                    try {
                        precipIntens = leJSONObject.getDouble("pluie_intensite");
                    } catch (JSONException e) {
                        // ignore, value is null
                    }

                    try {
                        solarRadiation = leJSONObject.getDouble("srad");
                    } catch (JSONException e) {
                        // ignore, value is null
                    }

                    try {
                        // Any failure while reading or downloading the icon leaves logo null,
                        // which keeps the icon hidden.
                        String pictoPath = leJSONObject.getString("picto");
                        if (pictoPath != "null") {
                            logo = getBitmapFromURL(pictoPath);
                        }
                    } catch (Exception e) {
                        logo = null; // value is null
                    }
                    // UI
                    if (temperature != null) {
                        // One decimal, e.g. 21.37 becomes 21.4°C. Humidity, mean wind, rain
                        // intensity, felt temperature and radiation are rounded to whole numbers,
                        // and the format follows the default locale.
                        views.setTextViewText(R.id.widget_temperature, String.format("%.1f", temperature) + "°C");
                    } else {
                        views.setTextViewText(R.id.widget_temperature, "--°C");
                    }
                    if (humidite != null) {
                        views.setTextViewText(R.id.widget_humidite, String.format("%.0f", humidite) + "%");
                    } else {
                        views.setTextViewText(R.id.widget_humidite, "--%");
                    }
                    if (vent_moyen != null) {
                        views.setTextViewText(R.id.widget_vmoy, String.format("%.0f", vent_moyen));
                    } else {
                        views.setTextViewText(R.id.widget_vmoy, "--");
                    }
                    if (rafales != null) {
                        views.setTextViewText(R.id.widget_vraf, "raf " + String.format("%.1f", rafales));
                    } else {
                        views.setTextViewText(R.id.widget_vraf, "raf --");
                    }
                    if (precipitations != null) {
                        views.setTextViewText(R.id.widget_rr, String.format("%.1f", precipitations));
                    } else {
                        views.setTextViewText(R.id.widget_rr, "--");
                    }
                    if (precipIntens != null) {
                        views.setTextViewText(R.id.widget_rrintens, String.format("%.0f", precipIntens));
                    } else {
                        views.setTextViewText(R.id.widget_rrintens, "--");
                    }
                    // logo
                    views.setViewVisibility(R.id.widget_logo, View.INVISIBLE);
                    if (logo != null) {
                        views.setImageViewBitmap(R.id.widget_logo, logo);
                        // set visible
                        views.setViewVisibility(R.id.widget_logo, View.VISIBLE);
                    }
                    // show the alternative line if
                    // no rain total is available
                    // or if the felt temperature is 35 or more
                    if ((precipitations == null) || ((humidex != null) && (humidex >= 35))) {
                        // For example, a missing pluie_1h, or ressenti 36 with rain present, both
                        // switch to the line with felt temperature and solar radiation. Otherwise
                        // neither line's visibility is set here and the layout decides.
                        views.setViewVisibility(R.id.widget_ligne3bis, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_ligne3, View.INVISIBLE);
                        // set humidex
                        if (humidex != null) {
                            views.setTextViewText(R.id.widget_humidex, String.format("%.0f", humidex));
                        } else {
                            views.setTextViewText(R.id.widget_humidex, "--");
                        }
                        // set solar radiation
                        if (solarRadiation != null) {
                            views.setTextViewText(R.id.widget_srad, String.format("%.0f", solarRadiation));
                        } else {
                            views.setTextViewText(R.id.widget_srad, "--");
                        }
                    }
                    try {
                        // A date that fails to parse leaves the hour text at its layout default.
                        views.setTextViewText(R.id.widget_heure, out.format(sdf.parse(date_txt)));
                    } catch (ParseException e) {
                        // ignore, date not parsed
                    }
                }
            }
            // An empty array sets no reading fields, but the label and graph below are still
            // applied.
            if (tab.length()==0) {
                Log.i("ICWIDGET","nodata to display");
            }
        } else {
            Log.e("ICWIDGET","data failed on updateView");
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final String mLibelle = libelle;

        views.setTextViewText(R.id.text225, mLibelle);
        // temperature graph, shown if enabled
        views.setImageViewBitmap(R.id.widget_graph,getBitmapFromURL("https://www.caldarix.fr/stations-meteo/full.php?id="+p_stationId+"&param=temperature&mobile=1"));
        if (graphVisible) {
            views.setViewVisibility(R.id.widget_graph, View.VISIBLE);
        }
        // toast if requested
        if (displayToast) {
            // Toast needs a looper thread, so it is posted to the handler instead of shown from
            // the worker thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Widget " + mLibelle + " mis à jour.", Toast.LENGTH_SHORT).show();
                }
            });
        }
        Log.i("ICWIDGET","============ OK ==============");
    }

    /**
     * The return value is always null; the parsed reply is delivered through resultFlux. Uses the
     * legacy Apache HttpClient with a 5-second socket, connect and connection-manager timeout.
     */
    protected Void fetchHttpData(String urlStr) {
        Log.i("ICWIDGET","doInBackground");
        BufferedReader reader = null;
        HttpClient mClient = new DefaultHttpClient();
        HttpParams params = mClient.getParams();
        Integer timeout = 5 * 1000;
        params.setParameter("http.socket.timeout", timeout);
        mClient.getParams().setParameter("http.connection.timeout", timeout);
        // the connection manager timeout is read as a long
        mClient.getParams().setParameter("http.connection-manager.timeout", Long.valueOf(timeout));

        // The whole URL, query included, is percent-escaped here.
        HttpGet mHttpRequest = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(urlStr));
        StringBuilder output = new StringBuilder();
        try {
            HttpResponse response = mClient.execute(mHttpRequest);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only a 200 reply is read. Any other status or an I/O failure leaves the body empty,
            // and parsing an empty string throws JSONException, so resultFlux stays null.
            if (statusCode == HttpStatus.SC_OK) {
                final InputStream responseInput = response.getEntity().getContent();
                reader = new BufferedReader(new InputStreamReader(responseInput));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators before JSON parsing.
                    output.append(line);
                }
            } else {
                Log.e("ICWIDGET","statusCode Error");
            }
        } catch (ClientProtocolException e) {
            Log.e("ICWIDGET","clientProtocolException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ICWIDGET","IOException");
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                    // ignore, already done with the stream
                }
            }
            // A new client is built per request, so its connection manager is shut down each time
            // to release its connections.
            mClient.getConnectionManager().shutdown();
        }

        if (output.toString() == null) {
            Log.e("ICWIDGET","builder string is null");
            return null;
        }

        String response = output.toString();

        try {
            JSONObject obj = new JSONObject(response);
            resultFlux = new ICResultFlux();
            // getJSONObject throws when a key is missing, so a reply without API ends in the
            // catch. The expected shape is {API:{errorcode, errormsg, status}, DATA:{...}}, and
            // DATA is kept only when status equals OK.
            if (obj.getJSONObject("API") != null)
            {
                // set values
                resultFlux.setErrorCode(obj.getJSONObject("API").getString("errorcode"));
                resultFlux.setErrorMsg(obj.getJSONObject("API").getString("errormsg"));
                resultFlux.setStatus(obj.getJSONObject("API").getString("status"));

                // if ok, set data
                if ((resultFlux.getStatus() != null) && (resultFlux.getStatus().equals("OK")))
                {
                    if (obj.getJSONObject("DATA") != null) {
                        // set data
                        resultFlux.setData(obj.getJSONObject("DATA"));
                        Log.i("ICWIDGET","set data OK");
                    } else {
                        Log.e("ICWIDGET","data not ok");
                    }
                } else {
                    Log.w("ICWIDGET","status not ok");
                }
            } else {
                Log.w("ICWIDGET","API is null");
            }
        } catch (JSONException e) {
            Log.e("ICWIDGET","JSONexception in resultFlux");
        }
        return null;
    }

    /**
     * Downloads and decodes an image, returning null on any exception; decodeStream also returns
     * null for content it cannot decode. Only the connect timeout is set, at 5 s.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = new URL(strURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("GET");
            connection.connect();

            input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            return myBitmap;
        } catch (Exception e) {
            Log.e("Error", String.valueOf(e.getMessage()));
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                    // ignore, already done with the stream
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Called only on Android O and later, where NotificationChannel exists. Creating a channel
     * whose id already exists does not add a duplicate.
     */
    private void createNotificationChannel(String channelId , String channelName  ){
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setDescription("Widgets");
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(chan);
    }
}
