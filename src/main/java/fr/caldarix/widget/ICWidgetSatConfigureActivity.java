/*
 * Lets the user pick a city for one app widget and an animation speed for it. Each user edit of
 * the search field cancels the running GetData task and starts a new one, whose city list fills
 * the list view. Tapping a row selects a city. The add button then saves the city, the delay and
 * the radio choice under keys built from the widget id, returns RESULT_OK and starts the update
 * service. Meanwhile MyRunnable, reposting itself on the main looper, highlights the progress
 * lines one after another. getWidgetConfig reads the same keys back into a Bundle.
 */
package fr.caldarix.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import fr.caldarix.R;
import fr.caldarix.adapters.ICVilleGeolocAdapter;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.webservices.ICGeolocWebServices;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration screen for the {@link ICWidgetSat ICWidgetSat} AppWidget.
 */
public class ICWidgetSatConfigureActivity extends Activity {

    /**
     * One preferences file holds every widget instance; keys are PREF_PREFIX_KEY plus the widget
     * id plus an optional suffix, so entries of different widgets never collide.
     */
    private static final String PREFS_NAME = "fr.caldarix.widget.ICWidgetSat";
    private static final String PREF_PREFIX_KEY = "appwidget_";

    private ListView searchListView;
    private ArrayList<ICVilleGeoloc> arrayOfVilles;
    /**
     * Null means no city is selected, which makes the add button do nothing; every user edit of
     * the search text resets it to null.
     */
    public ICVilleGeoloc currentVilleGeoloc = null;
    private EditText searchEditText;
    /**
     * True only while onItemClick writes the chosen name into the field, so the text watcher skips
     * that programmatic change.
     */
    private boolean itemClicked = false;
    /**
     * Guards onTextChanged against running its search start again while it is already inside it.
     */
    private boolean editing;

    /**
     * At most one search task is kept; it is cancelled and replaced on each edit.
     */
    private GetData searchThread;
    private RadioButton foudreRadioButton;
    private Handler animHandler;

    /**
     * Delay saved with the configuration; 670 matches the initial seek bar position (progress 70)
     * and the default used by getWidgetConfig and MyRunnable.
     */
    private int animDelayMs = 670;
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id, in which case onCreate
     * finishes at once.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    // Write the prefix to the SharedPreferences object for this widget
    static void saveTitlePref(Context context, int appWidgetId, String text) {
        // Uses the bare key "appwidget_" + id, with no suffix, so it is distinct from the
        // configuration keys written by saveWidgetConfig.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        prefs.apply();
    }

    // Read the prefix from the SharedPreferences object for this widget.
    // If there is no preference saved, fall back to "Title"
    static String loadTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (titleValue != null) {
            return titleValue;
        }
        else {
            return "Title";
        }
    }

    /**
     * Removes only the unsuffixed title key for this id.
     */
    static void deleteTitlePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        prefs.apply();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.icwidget_sat_configure);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Falls back to INVALID_APPWIDGET_ID when the extras lack the id.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Finishing here, before any view lookup, means no animation is posted and the result
            // stays RESULT_CANCELED.
            finish();
            return;
        }

        // The number of children of this layout sets how many lines the animation cycles through.
        int nbLines = ((LinearLayout)findViewById(R.id.progressbarLines)).getChildCount();
        final View container = (LinearLayout) findViewById(R.id.progressbarLines);
        foudreRadioButton = (RadioButton)findViewById(R.id.second);
        // Then make a new Handler and a Runnable to animate the progress lines
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable runnable = new MyRunnable(nbLines, handler, container);
        // Kept in a field so onDestroy can remove the runnable's pending posts.
        animHandler = handler;

        SeekBar seekBar  = (SeekBar)findViewById(R.id.vitesseAnim);
        // Set before the listener is attached, so onProgressChanged does not fire; progress 70
        // gives 2000 - 1900*70/100 = 670 ms, the value both fields already hold.
        seekBar.setProgress(70);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int minValue = 100;
            private int maxValue = 2000;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((MyRunnable)runnable).delayMs = maxValue - (maxValue-minValue)*progress/100;
                animDelayMs = maxValue - (maxValue-minValue)*progress/100;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Reapplies the current position to the runnable only; animDelayMs changes just in
                // onProgressChanged.
                int progress = seekBar.getProgress();
                ((MyRunnable)runnable).delayMs = maxValue - (maxValue-minValue)*progress/100;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // First tick runs as soon as the main looper gets to it; later ticks are posted by
        // MyRunnable itself.
        handler.post(runnable);
        findViewById(R.id.add_button).setOnClickListener(new MyOnClickListener());
        searchListView = (ListView) findViewById(R.id.searchListView);
        searchEditText = (EditText) findViewById(R.id.searchEditText);
        searchEditText.addTextChangedListener(new MyTextWatcher());
        searchListView.setOnItemClickListener(new MyItemClickListener());

    }

    @Override
    protected void onDestroy() {
        if (animHandler != null) {
            // MyRunnable reposts itself forever, so without this the main looper would keep
            // running it after the activity is destroyed.
            animHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Any key never saved falls back to 0 for geoid, lat and lon, 670 for anim and false for
     * isFoudre. The Bundle keys are "geoid", "lat", "lon", "anim" and "isFoudre".
     */
    public static Bundle getWidgetConfig(Context c, int pWidgetId) {
        Bundle bundle = new Bundle();
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        int geoid = prefs.getInt(PREF_PREFIX_KEY + pWidgetId+"_geoid", 0);
        float lat = prefs.getFloat(PREF_PREFIX_KEY + pWidgetId+"_lat", 0);
        float lon = prefs.getFloat(PREF_PREFIX_KEY + pWidgetId+"_lon", 0);
        int anim = prefs.getInt(PREF_PREFIX_KEY + pWidgetId+"_speed", 670);
        boolean isFoudre = prefs.getBoolean(PREF_PREFIX_KEY + pWidgetId + "_isFoudre", false);
        bundle.putInt("geoid", geoid);
        bundle.putFloat("lat", lat);
        bundle.putFloat("lon", lon);
        bundle.putInt("anim", anim);
        bundle.putBoolean("isFoudre", isFoudre);
        return bundle;
    }

    private void saveWidgetConfig(ICVilleGeoloc val) {
        // Write this widget's configuration to the SharedPreferences object
        SharedPreferences.Editor prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE).edit();
        // Latitude and longitude are narrowed to float because SharedPreferences only stores
        // float, not double.
        prefs.putInt(PREF_PREFIX_KEY + mAppWidgetId+"_geoid", val.getGeoid());
        prefs.putFloat(PREF_PREFIX_KEY + mAppWidgetId+"_lat", (float)val.getLatitude());
        prefs.putFloat(PREF_PREFIX_KEY + mAppWidgetId+"_lon", (float)val.getLongitude());
        prefs.putInt(PREF_PREFIX_KEY + mAppWidgetId+"_speed", animDelayMs);
        prefs.putBoolean(PREF_PREFIX_KEY + mAppWidgetId+"_isFoudre", foudreRadioButton.isChecked());
        // apply writes asynchronously, so the service started right after may run before the file
        // is on disk, though the in-memory preferences already hold the values.
        prefs.apply();
    }


    /**
     * Callers must set stringData before startTask. doInBackground builds villes, and
     * onPostExecute swaps it into arrayOfVilles and rebuilds the adapter.
     */
    public class GetData extends ICAsyncTask {

        public boolean resultFlux;
        public String stringData;
        private ArrayList<ICVilleGeoloc> villes;

        @Override
        protected Void doInBackground(Void... param) {

            if (!isCancelled()) {

                // Empty text sends no request, so villes stays null and onPostExecute keeps the
                // previous list.
                if (stringData.length() > 0) {
                    ICAppPreferences icAppPreferences = new ICAppPreferences(ICWidgetSatConfigureActivity.this);
                    // The search is sent with the latitude and longitude stored in
                    // ICAppPreferences as well as the typed text.
                    ICResultFlux icResultFlux = ICGeolocWebServices.getVillesWithSearchLatitudeLongitude(stringData, icAppPreferences.latitude(), icAppPreferences.longitude(), ICWidgetSatConfigureActivity.this);

                    // On cancellation or a null result villes stays null; a response whose status
                    // is not "OK" gives an empty list instead, which clears the rows.
                    if (!isCancelled() && icResultFlux != null) {

                        villes = new ArrayList<ICVilleGeoloc>();
                        if (icResultFlux.getStatus().equals("OK") && icResultFlux.getDataArray() != null) {

                            for ( int i = 0; i < icResultFlux.getDataArray().length() ; i++){

                                JSONObject json_data = null;
                                try {
                                    json_data = (JSONObject)icResultFlux.getDataArray().get(i);
                                } catch (JSONException e) {}

                                ICVilleGeoloc icVilleGeoloc = new ICVilleGeoloc();

                                // Each field is read in its own try, so a missing key leaves only
                                // that field at the ICVilleGeoloc default and the city is still
                                // added.
                                try {
                                    icVilleGeoloc.setAltitude(json_data.getInt("altitude"));
                                } catch (JSONException e) {
                                }
                                try {
                                    icVilleGeoloc.setCountryCode(json_data.getString("countrycode"));
                                } catch (JSONException e) {
                                }
                                try {
                                    icVilleGeoloc.setDept(json_data.getString("dept"));
                                } catch (JSONException e) {
                                }
                                try {
                                    icVilleGeoloc.setDistance(json_data.getInt("distance"));
                                } catch (JSONException e) {
                                }
                                try {
                                    icVilleGeoloc.setGeoid(json_data.getInt("geoid"));
                                } catch (JSONException e) {
                                }
                                try {
                                    icVilleGeoloc.setLatitude(json_data.getDouble("latitude"));
                                } catch (JSONException e) {
                                }
                                try {
                                    icVilleGeoloc.setLongitude(json_data.getDouble("longitude"));
                                } catch (JSONException e) {
                                }
                                try {
                                    icVilleGeoloc.setName(json_data.getString("name"));
                                } catch (JSONException e) {
                                }
                                try {
                                    icVilleGeoloc.setBearing(json_data.getInt("bearing"));
                                } catch (JSONException e) {
                                }
                                villes.add(icVilleGeoloc);
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A cancelled task or one that produced nothing leaves arrayOfVilles as it was, and
            // the adapter is then built over that older list.
            if (!isCancelled() && villes != null) arrayOfVilles = villes;
            ICVilleGeolocAdapter adapter = new ICVilleGeolocAdapter(ICWidgetSatConfigureActivity.this, R.layout.row_ville_geoloc,
                    arrayOfVilles);
            // Shows the list again even if a previous item click hid it.
            searchListView.setVisibility(View.VISIBLE);
            searchListView.setAdapter(adapter);
        }
    }


    private class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Nothing is saved or returned until a row has been picked since the last user edit.
            if (currentVilleGeoloc == null) return;

            saveWidgetConfig(currentVilleGeoloc);
            final Intent intent = new Intent();
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // Replaces the RESULT_CANCELED set in onCreate so the host keeps the widget.
            setResult(RESULT_OK, intent);

            // Lancer le service de MAJ
            Intent foregroundIntent = new Intent(getApplicationContext(), ICWidgetSatForegroundService.class);
            // The service receives only this widget's id, in an array, together with the update
            // action string.
            foregroundIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{mAppWidgetId});
            foregroundIntent.setAction("fr.caldarix.widget.action.UPDATE_WIDGET");
            ContextCompat.startForegroundService(getApplicationContext(), foregroundIntent);

            finish();
        }
    }

    private class MyItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> listview, View view, int i, long l) {
            // Position i indexes arrayOfVilles, the same list the current adapter was built over,
            // so rows and cities match.
            currentVilleGeoloc = arrayOfVilles.get(i);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            searchListView.setVisibility(View.GONE);
            itemClicked = true;
            // setText fires onTextChanged synchronously; the itemClicked flag makes it return
            // early, keeping the selection and starting no search.
            searchEditText.setText(currentVilleGeoloc.getName());
            itemClicked = false;
        }
    }

    private class MyTextWatcher implements TextWatcher {

        public void afterTextChanged(Editable s) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (itemClicked) return;
            // Any user edit invalidates the previous choice, so the add button requires picking a
            // row again.
            currentVilleGeoloc = null;
            if (!editing) {
                editing = true;
                String searchText = searchEditText.getText().toString();

                if(searchThread != null) {
                    // cancel(true) makes the old task's isCancelled checks fail, so its results
                    // are never copied into arrayOfVilles.
                    searchThread.cancel(true);
                    searchThread = null;
                }
                searchThread = new GetData();
                searchThread.stringData = searchText;
                searchThread.startTask();
            }
            editing = false;
        }


    }


    private class MyRunnable implements Runnable {

        private Handler handler;
        private int maxpos;
        private View mContainer;
        private int curpos = 0;
        /**
         * Public so the seek bar listener can change the rate while the runnable is running; the
         * next repost uses the new value.
         */
        public int delayMs = 670;

        public MyRunnable(int maxpos, Handler handler, View container) {
            this.maxpos = maxpos;
            this.handler = handler;
            mContainer = container;
        }

        @Override
        public void run() {
            // Checking bounds
            if (curpos == maxpos -1 ) {
                curpos = 0;
            } else {
                curpos++;
            }
            // Highlight the current line
            for (int i = 0; i < maxpos; i++) {
                View c = ((LinearLayout)mContainer).getChildAt(i);
                if (i == curpos) {
                    c.setBackgroundResource(R.color.black_color);
                } else {
                    c.setBackgroundResource(R.color.colorPrimary);
                }
            }
            // Reposting itself keeps the cycle going until onDestroy removes all callbacks from
            // this handler.
            handler.postDelayed(this, delayMs);
        }
    }
}
