/*
 * Refreshes home-screen weather widgets in the background: for each widget id passed in the work
 * intent, it looks up the station stored for that widget, fetches its latest readings and fills a
 * fresh RemoteViews. onHandleWork drives the loop, doRequest builds the station URL and hands it
 * to fetchHttpData, which parses the JSON reply into the shared resultFlux field.
 * updateViewAfterRequest then reads that field, along with the currentStationId field, to fill
 * text, the pictogram and the temperature graph. Those two fields carry state between the calls,
 * so the per-widget steps must run in order and one widget at a time.
 */
package fr.caldarix.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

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
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a JobIntentService, so onHandleWork executes on a background thread and may block on
 * network calls; only the Toast is sent back to the main thread.
 */
public class ICWidgetService extends JobIntentService {
    /**
     * Set for each widget before doRequest; updateViewAfterRequest uses it to build the graph URL.
     */
    private String currentStationId;

    /**
     * JobIntentService needs the same job id on every enqueue for this class.
     */
    public static final int JOB_ID = 1256;

    private AppWidgetManager appWidgetManager;
    private Context context;
    /**
     * Written by fetchHttpData and read back in onHandleWork; stays null whenever the fetch or
     * JSON parsing fails.
     */
    private ICResultFlux resultFlux;

    /**
     * Created in onCreate, which runs on the main thread, so posted Runnables run there and can
     * show a Toast.
     */
    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
    }

    public static void enqueueWork(Context context, Intent work) {
        Log.i("ICWIDGETservice", "enqueue work called");
        enqueueWork(context, ICWidgetService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.i("ICWIDGETservice", "started");

        // Assigned here rather than in onCreate; doRequest and the Toast both read this field
        // later.
        context = this.getApplicationContext();
        appWidgetManager = AppWidgetManager.getInstance(this.getApplicationContext());

        // Get all ids
        int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        // Work with no widget id array does nothing, and no widget is updated.
        if(appWidgetIds == null)
            return;

        SharedPreferences settings = context.getSharedPreferences("fr.caldarix.widgetprefs", 0);
        boolean displayToast = intent.getBooleanExtra("widgetDisplayToast", false);

        for (int widgetId : appWidgetIds) {
            // A widget with no saved station yields "", which makes doRequest return early; the
            // widget still gets its click handlers and reload button.
            String stationId = settings.getString("Widget" + widgetId, "");
            boolean graphVisible = settings.getBoolean("Widget" + widgetId + "__graphVisible", false);

            currentStationId = stationId;

            Intent intentOnClickTag = new Intent(context, ICWidget.class);
            intentOnClickTag.setAction("myOnclickTag");
            intentOnClickTag.putExtra("widgetid", widgetId);
            // Both PendingIntents use widgetId as request code, but their actions differ, so
            // Android keeps them as separate intents. FLAG_CANCEL_CURRENT replaces any earlier one
            // with the same action and code so the extras stay current.
            PendingIntent pendingClick = PendingIntent.getBroadcast(context, widgetId, intentOnClickTag, PendingIntent.FLAG_CANCEL_CURRENT);

            Intent intentOnClickTag2 = new Intent(context, ICWidget.class);
            intentOnClickTag2.setAction("clickOtherTag");
            intentOnClickTag2.putExtra("stationId", stationId);
            PendingIntent pendingClick2 = PendingIntent.getBroadcast(context, widgetId, intentOnClickTag2, PendingIntent.FLAG_CANCEL_CURRENT);

            // A new RemoteViews for each widget, so values from one widget never carry over to the
            // next.
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);

            // Cleared first so that a failed fetch for this widget cannot reuse the previous
            // widget's result.
            resultFlux = null;
            doRequest(stationId, rv, widgetId);
            updateViewAfterRequest(resultFlux, rv, widgetId, displayToast, graphVisible);

            rv.setOnClickPendingIntent(R.id.btnReloadWidget, pendingClick);
            rv.setOnClickPendingIntent(R.id.container_widget, pendingClick2);
            // Runs after the request whatever its outcome: the progress bar is hidden and the
            // reload button shown, even when no data arrived.
            rv.setViewVisibility(R.id.widget_progressbar, View.INVISIBLE);
            rv.setViewVisibility(R.id.btnReloadWidget, View.VISIBLE);

            appWidgetManager.updateAppWidget(widgetId, rv);
        }
    }


    /**
     * The parameter shadows the field of the same name; an empty id skips the network call, so
     * resultFlux stays null.
     */
    protected void doRequest(String currentStationId, RemoteViews views, int widgetId) {
        if("".equals(currentStationId))  return;

        // User unit preferences
        ICAppPreferences appPrefs = new ICAppPreferences(context);

        // Fills the service URL template: {1} becomes an API key generated for this method, {2}
        // the device id. A "?" is appended so the query parameters below can follow.
        String url = ICWebServicesConstantes.kFluxStationMeteo
                .replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxStationMeteoMethod,context))
                .replace("{2}", ICUtils.deviceuid(context)) + "?";

        url = url + "id=" + currentStationId;
        url = url + "&getLast=true";
        // The user's unit choices are sent to the server, which is expected to return values in
        // those units; the text below adds only "°C" and "%" suffixes.
        url = url + "&unit_temperature=" + appPrefs.unitTemperature();
        url = url + "&unit_vis=" + appPrefs.unitVis();
        url = url + "&unit_wind=" + appPrefs.unitWind();
        url = url + "&unit_prec=" + appPrefs.unitPrec();
        url = url + "&unit_snow=" + appPrefs.unitSnow();
        Log.i("ICWIDGET", url);

        // Execute network query task
        fetchHttpData(url);
    }

    /**
     * Only the last element of the data array fills the text views; earlier elements only add
     * their temperature to allTemp and the min/max.
     */
    protected void updateViewAfterRequest(ICResultFlux resultFlux, RemoteViews rv, int widgetId, boolean displayToast, boolean graphVisible) {
        // Check first that resultFlux isn't null

        if (resultFlux == null) {
            Log.e("ICWIDGET", "bad result");
            return;
        }

        Log.i("ICWIDGET", "updateView requested");
        JSONObject metadata;
        JSONArray data;
        String libelleCanal = "--";

        try {
            // Either key missing ends the update with no text set, though the caller still sets
            // the click handlers and buttons.
            data = resultFlux.getData().getJSONArray("data");
            metadata = resultFlux.getData().getJSONObject("metadata");
        } catch (JSONException e1) {
            Log.e("ICWIDGET", "metadata error");
            return;
        }

        try {
            // A missing label keeps "--" as the title.
            libelleCanal = metadata.getString("libelle");
        } catch (JSONException e1) {
            Log.e("ICWIDGET", "libelle error");
        }

        // Start values 99 and -99 mean the first real reading replaces both.
        Double tempmin = 99., tempmax = -99.;
        Double temp;
        List<Double> allTemp = new ArrayList<>();
        String dh_loc;
        Bitmap bmImg = null;

        if (data != null) {
            for(int i=0; i<data.length(); i++) {
                JSONObject item = null;
                try {
                    item = (JSONObject) data.get(i);
                }catch (JSONException e1) {
                    Log.e("ICWIDGET","data failed on updateView(2)");
                    continue;
                }

                try {
                    // temp is reassigned on every element, so the value shown is the last
                    // element's; if it lacks a temperature it becomes null and "--°C" is shown.
                    temp = item.getDouble("temperature");
                    allTemp.add(temp);
                    tempmin = Math.min(temp, tempmin);
                    tempmax = Math.max(temp, tempmax);
                } catch (JSONException e) {
                    temp = null;
                }

                // Get only latest data on specified station
                if(i == data.length() - 1)  {
                    // Builds the input pattern that dh_loc is parsed with below; only the HH:mm
                    // part is shown on the widget.
                    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-DD HH:mm:ss");
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    String heure;
                    Double humidite, vent_moyen, vent_rafales, pluie_une_heure, humidex, pluie_intensite, srad;

                    try {
                        dh_loc = item.getString("dh_loc");
                    } catch (JSONException e) {continue;}

                    // Each optional reading starts as null, and a missing key keeps it null, so
                    // the matching view shows "--".
                    humidite = srad = vent_moyen = vent_rafales = pluie_une_heure = humidex = pluie_intensite = null;

                    try {
                        humidite = item.getDouble("humidite");
                    } catch (JSONException e) {}

                    try {
                        vent_moyen = item.getDouble("vent_moyen");
                    } catch (JSONException e) {}

                    try {
                        vent_rafales = item.getDouble("vent_rafales");
                    } catch (JSONException e) {}

                    try {
                        pluie_une_heure = item.getDouble("pluie_1h");
                    } catch (JSONException e) {}

                    try {
                        humidex = item.getDouble("ressenti");
                    } catch (JSONException e) {}

                    try {
                        pluie_intensite = item.getDouble("pluie_intensite");
                    } catch (JSONException e) {}

                    try {
                        srad = item.getDouble("srad");
                    } catch (JSONException e) {}

                    //IMAGE:
                    try {
                        String url = item.getString("picto");
                        // org.json turns a JSON null into the text "null", so that case is skipped
                        // and no download is tried.
                        if (!"null".equals(url)){
                            bmImg = getBitmapFromURL(url);
                        }
                    } catch (Exception e) {}

                    if(temp != null) rv.setTextViewText(R.id.widget_temperature, String.format("%.1f",temp) + "°C");
                    else rv.setTextViewText(R.id.widget_temperature, "--°C");

                    if(humidite != null) rv.setTextViewText(R.id.widget_humidite, String.format("%.0f",humidite) + "%");
                    else rv.setTextViewText(R.id.widget_humidite, "--%");

                    if(vent_moyen != null) rv.setTextViewText(R.id.widget_vmoy, String.format("%.0f",vent_moyen));
                    else rv.setTextViewText(R.id.widget_vmoy, "--");

                    if(vent_rafales != null) rv.setTextViewText(R.id.widget_vraf, "raf " + String.format("%.1f",vent_rafales));
                    else rv.setTextViewText(R.id.widget_vraf, "raf --");

                    if(pluie_une_heure != null) rv.setTextViewText(R.id.widget_rr, String.format("%.1f",pluie_une_heure));
                    else rv.setTextViewText(R.id.widget_rr, "--");

                    if(pluie_intensite != null) rv.setTextViewText(R.id.widget_rrintens, String.format("%.0f",pluie_intensite));
                    else rv.setTextViewText(R.id.widget_rrintens, "--");

                    // The logo is hidden first and shown only if a bitmap was decoded, so a failed
                    // download leaves no stale image.
                    rv.setViewVisibility(R.id.widget_logo, View.INVISIBLE);
                    if(bmImg != null)
                    {
                        rv.setImageViewBitmap(R.id.widget_logo, bmImg);
                        rv.setViewVisibility(R.id.widget_logo, View.VISIBLE);
                    }

                    // The second line shows apparent temperature and solar radiation instead of
                    // rain when there is no one-hour rain value, or when apparent temperature is
                    // at least 35. For example, rain 0.2 with humidex 36 shows that line; rain 0.2
                    // with humidex 30 does not.
                    if(pluie_une_heure == null || (humidex != null && humidex >= 35)) {
                        rv.setViewVisibility(R.id.widget_ligne3bis, View.VISIBLE);
                        rv.setViewVisibility(R.id.widget_ligne3, View.INVISIBLE);

                        if(humidex != null) rv.setTextViewText(R.id.widget_humidex, String.format("%.0f",humidex));
                        else rv.setTextViewText(R.id.widget_humidex, "--");

                        if(srad != null) rv.setTextViewText(R.id.widget_srad, String.format("%.0f",srad));
                        else rv.setTextViewText(R.id.widget_srad, "--");
                    }

                    try {
                        // Converts the timestamp to hour:minute; if it can't be parsed, the hour
                        // view is left unchanged.
                        heure = sdf.format(dt.parse(dh_loc));
                        rv.setTextViewText(R.id.widget_heure, heure);
                    } catch (ParseException ignored) {}
                }
                // /if recent data
            }

            if(data.length() == 0)  Log.i("ICWIDGET", "nodata to display");
        } else {
            Log.e("ICWIDGET", "data failed on updateView");
        }

        final String mLibelle = libelleCanal;

        rv.setTextViewText(R.id.text225, libelleCanal);

        // Load graphics
        String imgUrl = "https://www.caldarix.fr/stations-meteo/full.php?id="+currentStationId+"&param=temperature&mobile=1";
        // Reuses bmImg for the graph; a failed download passes null to the image view.
        bmImg = getBitmapFromURL(imgUrl);
        rv.setImageViewBitmap(R.id.widget_graph, bmImg);

        // Shown only when the work intent asked for it; posted through mHandler because a Toast
        // needs a thread with a Looper.
        if(displayToast)    {
            mHandler.post(new Runnable() {
                @Override
                public void run()   {
                    Toast.makeText(context, "Widget " + mLibelle + " mis à jour.", Toast.LENGTH_SHORT).show();
                }
            });
        }


        Log.i("ICWIDGET", "============ OK ==============");
    }


    /**
     * Returns nothing useful: its result is stored in the resultFlux field. Timeouts of 5000 ms
     * apply to connecting, to reading the socket and to waiting for a pooled connection.
     */
    protected Void fetchHttpData(String url) {

        Log.i("ICWIDGET", "doInBackground");

        // Create a new Defaut HttpClient
        HttpClient httpclient = new DefaultHttpClient();

        // for connection timeout
        Integer TIMEOUT_MILLISEC = 5000;

        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT_MILLISEC);
        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT_MILLISEC);
        // for connection Manager timeout
        httpclient.getParams().setParameter("http.connection-manager.timeout", TIMEOUT_MILLISEC);

        HttpResponse response;
        // Percent-escapes the whole URL before it is sent.
        HttpGet httpGetUser = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(url));
        InputStream content;
        StringBuilder builder = new StringBuilder();
        BufferedReader reader;

        try {

            response = httpclient.execute(httpGetUser);

            // Check the status code
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                //HTTP OK
                content = response.getEntity().getContent();

                reader = new BufferedReader(new InputStreamReader(content));
                String line;
                // Lines are joined with no separator, which is harmless for JSON.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                // JSON in builder.toString()

            } else {
                // A non-200 reply leaves the builder empty.
                Log.e("ICWIDGET", "statusCode Error");
                // ERROR
            }
        } catch (final ClientProtocolException e) {
            Log.e("ICWIDGET", "clientProtocolException");
            e.printStackTrace();
       } catch (final IOException e) {
            Log.e("ICWIDGET", "IOException");
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so the client's connections are released each time.
            httpclient.getConnectionManager().shutdown();
        }

        if(builder.toString() != null) {
            String response_string = builder.toString();
            try {
                // An empty body, as after an HTTP error or an IOException, throws JSONException
                // here, and resultFlux stays null.
                JSONObject json_results = new JSONObject(response_string);
                // Created only after the body parsed as JSON, so a bad reply leaves the field
                // null.
                resultFlux = new ICResultFlux();

                // Other values
                if (json_results.getJSONObject("API") != null)
                {
                    // getJSONObject throws when "API" is missing, and the catch below handles that
                    // case.
                    resultFlux.setErrorCode(json_results.getJSONObject("API").getString("errorcode"));
                    resultFlux.setErrorMsg(json_results.getJSONObject("API").getString("errormsg"));
                    resultFlux.setStatus(json_results.getJSONObject("API").getString("status"));

                    // The DATA object is kept only when the status is exactly "OK"; otherwise
                    // resultFlux holds only the error fields.
                    if(resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK"))
                    {
                        // Storing the Flux Data
                        if (json_results.getJSONObject("DATA") != null)
                        {
                            // Storing all data
                            resultFlux.setData(json_results.getJSONObject("DATA"));
                            Log.i("ICWIDGET", "set data OK");
                        }
                        else
                            Log.e("ICWIDGET", "data not ok");
                    }
                    else
                    {
                        Log.w("ICWIDGET", "status not ok");
                    }
                }
                else
                {
                    Log.w("ICWIDGET", "API is null");
                }

            }
            catch (JSONException e)
            {
                Log.e("ICWIDGET", "JSONexception in resultFlux");
            }
        }
        else
            Log.e("ICWIDGET", "builder string is null");

        return null;
    }


    /**
     * Downloads and decodes an image, returning null on any exception or when BitmapFactory cannot
     * decode the bytes.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            try {
                // Only the connect timeout is set here.
                connection.setConnectTimeout(5000);

                connection.setRequestMethod("GET");
                connection.connect();

                InputStream input = connection.getInputStream();
                try {
                    Bitmap bmp = BitmapFactory.decodeStream(input);
                    return bmp;
                } finally {
                    // The nested finally blocks close the stream and then disconnect, even when
                    // decoding throws.
                    input.close();
                }
            } finally {
                connection.disconnect();
            }
        }catch (Exception e) {
            Log.e("Error", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }

        return null;
    }

}
