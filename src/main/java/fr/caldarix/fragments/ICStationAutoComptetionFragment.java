/*
 * Runs a station search screen: text typed in the field starts a background lookup of stations
 * near the latitude and longitude saved in ICAppPreferences, and the JSON answer is turned into
 * ICVilleGeoloc objects shown in a list. Whoever opens the fragment sets one of the public target
 * fields or flags before its views are built, and a tapped result is handed to that target.
 * onAttach keeps the ICMainActivity, then onActivityCreated runs initViews before initActions,
 * because the listeners use the views found in initViews. arrayOfVilles, searchThread and the
 * editing flag are shared between the listeners and the GetData task.
 */
package fr.caldarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICVilleGeolocAdapter;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICStationConfig;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICStationsWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICStationAutoComptetionFragment extends Fragment {

    private ListView searchListView;
    private EditText searchEditText;
    private TextView emptyTextView;
    private ProgressBar progressBar;
    /**
     * The two flags are checked only after fragmentBack, fragmentBackStations and
     * fragmentBackObservations are all null, so a set fragment reference always takes priority
     * over them.
     */
    public boolean fromAjoutFavoris = false;
    public boolean fromParametres = false;
    public ICParametresFragment fragmentParametresBack;
    /**
     * This is the same list instance the adapter wraps, so GetData refills it in place instead of
     * replacing it.
     */
    private ArrayList<ICVilleGeoloc> arrayOfVilles = new ArrayList<ICVilleGeoloc>();
    private ICVilleGeolocAdapter villeGeolocAdapter;
    /**
     * This holds the latest request; it is cancelled and replaced whenever a new query starts, so
     * one search follows the current text at a time.
     */
    private GetData searchThread;
    /**
     * Guard set around starting a search, so a text change fired while a search is being launched
     * does not start a second one.
     */
    private boolean editing;
    public ICObservationsV3Fragment fragmentBackObservations;
    private ICMainActivity activity;
    /**
     * Set by the caller to fill the field and the title in advance; a tap in the list overwrites
     * it with the chosen item.
     */
    public ICVilleGeoloc currentVilleGeoloc;
    public ICStationsFragment fragmentBackStations;
    public ICDetailStationFragment fragmentBack;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must be an ICMainActivity, otherwise this cast throws ClassCastException.
        this.activity = (ICMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

       return inflater.inflate(R.layout.fragment_station_autocompletion, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        initActions();
    }

    public void initViews() {

        LinearLayout searchLayout = (LinearLayout) getView().findViewById(R.id.searchLayout);
        searchEditText = (EditText) getView().findViewById(R.id.searchEditText);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.WHITE);
        shape.setCornerRadius(ICUtils.getValueInDP(activity, 4));
        searchLayout.setBackgroundDrawable(shape);


        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
        emptyTextView = (TextView) getView().findViewById(R.id.emptyTextView);
        emptyTextView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        // The text is set before initActions adds the TextWatcher, so it starts no search by
        // itself; the first search for this text is started further down.
        if (currentVilleGeoloc != null) {
            searchEditText.setText(currentVilleGeoloc.getName());
        }

        // Simulated tap to focus the field and bring up the keyboard
        Handler h = new Handler( );
        // After 200 ms, a down then up touch event with the same timestamp at (0,0) acts as a tap
        // on the field.
        h.postDelayed(new Runnable() {
            public void run() {
                searchEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                searchEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);

        searchListView = (ListView) getView().findViewById(R.id.searchListView);
        GradientDrawable shapeList = new GradientDrawable();
        shapeList.setColor(Color.WHITE);
        shapeList.setCornerRadius(ICUtils.getValueInDP(activity, 4));
        searchListView.setBackgroundDrawable(shapeList);

        // Starts a first search for a text filled in advance; with an empty field no request
        // starts and the list stays empty. Unlike onTextChanged, the progress bar is not shown
        // here.
        if (!editing) {
            editing = true;

            String searchString = searchEditText.getText().toString();


            if (searchString.length() > 0) {

                if (searchThread != null) {
                    searchThread.cancel(true);
                    searchThread = null;
                }

                searchThread = new GetData();
                searchThread.stringData = searchString;
                searchThread.startTask();
            }
        }
        editing = false;

        // The adapter is created at the end of this method and must exist before any GetData
        // reaches onPostExecute, which calls notifyDataSetChanged on it.
        villeGeolocAdapter = new ICVilleGeolocAdapter(getActivity(), R.layout.row_ville_geoloc, arrayOfVilles);
        searchListView.setAdapter(villeGeolocAdapter);
    }

    public void initActions() {


        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Every change, including clearing the field, cancels the previous task and starts
                // a new one. For example, when the field is cleared, stringData is "",
                // doInBackground skips the request, villes stays null and the earlier results
                // remain listed.
                if (!editing) {
                    editing = true;

                    final String searchString = searchEditText.getText().toString();

                    if (searchThread != null) {
                        searchThread.cancel(true);
                        searchThread = null;
                    }

                    progressBar.setVisibility(View.VISIBLE);
                    searchThread = new GetData();
                    searchThread.stringData = searchString;
                    searchThread.startTask();

                }
                editing = false;
            }
        });

        // Only the first matching branch runs: the detail, favourites and parameters branches
        // navigate back, while the stations and observations branches only hide the keyboard. If
        // no target is set, a tap does nothing.
        searchListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                if (fragmentBack != null) {

                    currentVilleGeoloc = arrayOfVilles.get(position);

                    fragmentBack.refreshStation(currentVilleGeoloc);

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                    ((ICMainActivity) getActivity()).back(true);
                } else if (fragmentBackStations != null) {

                    currentVilleGeoloc = arrayOfVilles.get(position);
                    fragmentBackStations.refreshStation(currentVilleGeoloc);

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                } else if (fragmentBackObservations != null) {

                    currentVilleGeoloc = arrayOfVilles.get(position);
                    fragmentBackObservations.refreshStation(currentVilleGeoloc);

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                } else if (fromAjoutFavoris) {
                    currentVilleGeoloc = arrayOfVilles.get(position);

                    // The favourite is built from the station id and name only; no other field of
                    // the tapped item is carried over.
                    ICStationConfig config = new ICStationConfig();
                    config.setIdStation(currentVilleGeoloc.getIdStation());
                    config.setLibelle(currentVilleGeoloc.getName());
                    activity.addFavoris(config);

                    activity.back(true);

                } else if (fromParametres) {
                    currentVilleGeoloc = arrayOfVilles.get(position);

                    ICStationConfig config = new ICStationConfig();
                    config.setIdStation(currentVilleGeoloc.getIdStation());
                    config.setLibelle(currentVilleGeoloc.getName());
                    fragmentParametresBack.updateStation(config);

                    activity.back(true);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Hides any keyboard still open for the search field when the fragment is destroyed.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadActionBar();
    }

    /**
     * Runs on every resume and binds the listeners again; the title changes only when
     * currentVilleGeoloc is set, otherwise the layout's own text stays.
     */
    private void loadActionBar() {

        TextView fragmentTitleTextView = (TextView) getView().findViewById(R.id.fragmentTitleTextView);
        if (currentVilleGeoloc != null) {
            fragmentTitleTextView.setText(currentVilleGeoloc.getName());
        }

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                activity.back(true);
            }
        });

        TextView annulerTextView = (TextView) getView().findViewById(R.id.annulerTextView);
        annulerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                ((ICMainActivity) getActivity()).back(true);
            }
        });
    }

    /**
     * Builds the results in doInBackground and copies them into arrayOfVilles in onPostExecute.
     * Views and the adapter are touched only in onPostExecute.
     */
    public class GetData extends ICAsyncTask {

        public String stringData;
        public boolean resultFlux;
        private ArrayList<ICVilleGeoloc> villes;

        @Override
        protected Void doInBackground(Void... params) {

            // Cancellation is checked before the network call and again after it, so a task
            // cancelled in between builds no list.
            if (!isCancelled() && stringData.length() > 0) {

                ICAppPreferences prefs = new ICAppPreferences(getActivity());
                // The query combines the text typed with the position saved in preferences, which
                // is read fresh on each run.
                ICResultFlux result = ICStationsWebServices.getStationsWithLatitudelongitudeSearch(prefs.latitude(), prefs.longitude(), stringData, getActivity());

                if (!isCancelled() && result != null) {

                    // The list is created as soon as any result comes back, even when the status
                    // is not "OK". That empty list then replaces the shown results, and the empty
                    // message appears.
                    villes = new ArrayList<ICVilleGeoloc>();

                    if (result.getStatus().equals("OK") && result.getData() != null) {

                        JSONObject geobase = null;
                        try {
                            geobase = result.getData().getJSONObject("geobase");
                        } catch (JSONException e) {

                        }

                        // The geobase counts as active only when its "active" value is the string
                        // "true". In that case the same geobase object is attached to every
                        // station built below.
                        boolean geobaseActive = false;
                        if (geobase != null) {
                            String active = null;
                            try {
                                active = geobase.getString("active");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (active != null && active.equals("true")) {
                                geobaseActive = true;
                            }
                        }

                        JSONArray matches = null;
                        try {
                            matches = result.getData().getJSONArray("matches");
                        } catch (JSONException e) {

                        }

                        if (matches != null) {
                            for (int i = 0; i < matches.length(); i++) {

                                JSONObject station = null;
                                try {
                                    station = (JSONObject) matches.get(i);
                                } catch (JSONException e) {

                                }

                                ICVilleGeoloc ville = new ICVilleGeoloc();

                                // Each field is read in its own try block, so a missing key leaves
                                // only that field at its default while the others are still set.
                                try {
                                    ville.setAltitude(station.getInt("altitude"));
                                } catch (JSONException e) {
                                }
                                try {
                                    ville.setCountryCode(station.getString("countrycode"));
                                } catch (JSONException e) {
                                }
                                try {
                                    ville.setDept(station.getString("dept"));
                                } catch (JSONException e) {
                                }
                                try {
                                    ville.setDistance(station.getInt("distance"));
                                } catch (JSONException e) {
                                }
                                try {
                                    ville.setIdStation(station.getString("id"));
                                } catch (JSONException e) {
                                }
                                try {
                                    ville.setLatitude(station.getDouble("latitude"));
                                } catch (JSONException e) {
                                }
                                try {
                                    ville.setLongitude(station.getDouble("longitude"));
                                } catch (JSONException e) {
                                }
                                try {
                                    ville.setName(station.getString("name"));
                                } catch (JSONException e) {
                                }

                                try {
                                    ville.setBearing(station.getInt("bearing"));
                                } catch (JSONException e) {
                                }

                                if (geobaseActive) {
                                    ville.setGeobase(geobase);
                                }

                                // Stations are added in the order of the "matches" array, which is
                                // the order the list shows them.
                                villes.add(ville);
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // villes stays null when the task was cancelled in time, the query was empty or no
            // result came back. In those cases the previous results are kept, while the progress
            // bar is still hidden.
            if (villes != null) {
                arrayOfVilles.clear();
                arrayOfVilles.addAll(villes);
            }
            progressBar.setVisibility(View.INVISIBLE);
            // The empty message follows the list as it stands after the update, so with kept
            // earlier results it stays hidden.
            if (arrayOfVilles.size() == 0) {
                emptyTextView.setVisibility(View.VISIBLE);
            } else {
                emptyTextView.setVisibility(View.INVISIBLE);
            }
            villeGeolocAdapter.notifyDataSetChanged();
        }
    }
}
