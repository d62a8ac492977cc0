/*
 * Shows a multi-day forecast for one city: a WebView page keyed by the city's geoid, country code
 * and device id, plus one native row per forecast day, built twice as a vertical portrait list and
 * a horizontal landscape strip. The forecast comes from one of two places. When name is null it is
 * read from ICDataCache; otherwise DownloadDatasPA fetches JSON through ICPAWebServices. The task
 * parses that JSON into an ICPA of ICPAPrevision days, each holding ICPAPrevisionDetail entries,
 * stores it in currentPa and calls refreshDataPA to rebuild every view. onActivityCreated must run
 * initViews before initActions, because initActions uses the refresh layout that initViews looks
 * up. Tapping a row pushes ICPrevisionsTabFragment at that row's index, and rotation only toggles
 * which prebuilt container is visible.
 */
package fr.caldarix.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.models.ICPA;
import fr.caldarix.models.ICPAPrevision;
import fr.caldarix.models.ICPAPrevisionDetail;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICDataCache;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICPAWebServices;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * currentVilleGeoloc must name a city before any DownloadDatasPA is started, since the task reads
 * its geoid and country code. currentPa must be non-null before refreshDataPA runs.
 */
public class ICPrevisionsFragment extends Fragment {

    /**
     * Fetches and parses one forecast. The background step only calls the web service. Parsing,
     * dialogs and view rebuilding all happen in onPostExecute. Every caller in this class launches
     * it through startTask.
     */
    public class DownloadDatasPA extends ICAsyncTask {

        /**
         * Holds the web service result between the two steps. A null value is reported to the user
         * as forecasts not being available, which is a different message from a non-OK status.
         */
        ICResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            // The geoid and country code come from currentVilleGeoloc at the moment the task runs,
            // so refreshVille reloads whatever city that field holds at that time.
            resultFlux = ICPAWebServices.getPrevisionsGeo(currentVilleGeoloc.getGeoid(), currentVilleGeoloc.getCountryCode(), getActivity());

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {

            // Only the download branch of initViews creates progressDialog, so it is null when the
            // task was started by a pull-to-refresh on cached data.
            if (progressDialog != null) {

                progressDialog.dismiss();

            }

            // Stops the pull-to-refresh spinner on every outcome, including when the load did not
            // come from a pull gesture.
            swipeRefreshLayout.setRefreshing(false);

            if (resultFlux != null) {

                // Success needs all three conditions: a status, that status equal to "OK", and a
                // data object. Any other combination falls through to the generic error alert
                // below.
                if (resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK") && resultFlux.getData() != null) {

                    // A fresh model is filled here and currentPa is only replaced once parsing
                    // finishes, so a failed or partial load never disturbs the data already on
                    // screen.
                    ICPA pa = new ICPA();

                    try {
                        // A missing header key is skipped without calling the setter, so the field
                        // keeps whatever default ICPA gives it. Per-day fields below set explicit
                        // fallbacks instead.
                        pa.setDateMiseAJour(resultFlux.getData().getString("mise_a_jour"));
                    } catch (JSONException e) {
                    }

                    try {
                        pa.setRegion(resultFlux.getData().getString("region"));
                    } catch (JSONException e) {
                    }

                    try {
                        pa.setHasText(resultFlux.getData().getBoolean("has_text"));
                    } catch (JSONException e) {
                    }

                    try {
                        pa.setText(resultFlux.getData().getString("text"));
                    } catch (JSONException e) {
                    }

                    // Previsions

                    JSONArray arrayOfPrevisions = null;

                    try {
                        // If the "prevision" array is missing, pa keeps an empty day list. It is
                        // still stored and rendered, which leaves both row containers empty while
                        // the WebView still loads.
                        arrayOfPrevisions = resultFlux.getData().getJSONArray("prevision");
                    } catch (JSONException e) {
                    }

                    if (arrayOfPrevisions != null) {

                        // The first-day flag goes to the first array element whether or not that
                        // element survives the empty-details check further down.
                        boolean isFirst = true;

                        for (int i = 0; i < arrayOfPrevisions.length(); i++) {

                            JSONObject prevision = null;

                            try {
                                // Each element is cast directly to JSONObject, so the array is
                                // expected to hold objects only.
                                prevision = (JSONObject) arrayOfPrevisions.get(i);
                            } catch (JSONException e) {
                            }

                            ICPAPrevision previsionPA = new ICPAPrevision();

                            if (isFirst) {

                                previsionPA.setFirstDay(true);
                                isFirst = false;

                            }

                            try {
                                // Every string field in a day falls back to an empty string when
                                // its key is missing. The view code therefore gets "" for such
                                // fields instead of leaving the setter uncalled.
                                previsionPA.setDayFR(prevision.getString("day_FR"));
                            } catch (JSONException e) {
                                previsionPA.setDayFR("");
                            }

                            try {
                                previsionPA.setDay(prevision.getString("day"));
                            } catch (JSONException e) {
                                previsionPA.setDay("");
                            }

                            try {
                                previsionPA.setSaint(prevision.getString("saint"));
                            } catch (JSONException e) {
                                previsionPA.setSaint("");
                            }

                            try {
                                previsionPA.setLeverSoleil(prevision.getString("lever_soleil"));
                            } catch (JSONException e) {
                                previsionPA.setLeverSoleil("");
                            }

                            try {
                                previsionPA.setCoucherSoleil(prevision.getString("coucher_soleil"));
                            } catch (JSONException e) {
                                previsionPA.setCoucherSoleil("");
                            }

                            try {
                                previsionPA.setVentMaxCouleur(prevision.getString("vent_max_couleur"));
                            } catch (JSONException e) {
                                previsionPA.setVentMaxCouleur("");
                            }

                            // The temperature object is optional. When it is absent, none of its
                            // four setters run and the day keeps the model's defaults. When it is
                            // present but a key inside is missing, that key gets 0 or "".
                            JSONObject temperature = null;

                            try {
                                temperature = prevision.getJSONObject("temperature");
                            } catch (JSONException e) {
                            }

                            if (temperature != null) {

                                try {
                                    // Numeric temperatures fall back to 0. Because of that, a
                                    // missing value renders as "0" plus the unit, not as a blank.
                                    previsionPA.setTemperatureMini(temperature.getDouble("mini"));
                                } catch (JSONException e) {
                                    previsionPA.setTemperatureMini(0.);
                                }

                                try {
                                    previsionPA.setTemperatureMaxi(temperature.getDouble("maxi"));
                                } catch (JSONException e) {
                                    previsionPA.setTemperatureMaxi(0.);
                                }

                                try {
                                    previsionPA.setTemperatureMiniCouleur(temperature.getString("mini_couleur"));
                                } catch (JSONException e) {
                                    previsionPA.setTemperatureMiniCouleur("");
                                }

                                try {
                                    previsionPA.setTemperatureMaxiCouleur(temperature.getString("maxi_couleur"));
                                } catch (JSONException e) {
                                    previsionPA.setTemperatureMaxiCouleur("");
                                }

                            }

                            try {
                                // The daily rain total is later rounded to a whole number for
                                // display, so values below 0.5 show as 0.
                                previsionPA.setCumulPluie(prevision.getDouble("cumul_pluie"));
                            } catch (JSONException e) {
                                previsionPA.setCumulPluie(0.);
                            }

                            try {
                                previsionPA.setCumulPluieCouleur(prevision.getString("cumul_pluie_couleur"));
                            } catch (JSONException e) {
                                previsionPA.setCumulPluieCouleur("");
                            }

                            try {
                                // Read as an int and shown unformatted with the wind unit suffix
                                // in both row layouts.
                                previsionPA.setVentMax(prevision.getInt("vent_max"));
                            } catch (JSONException e) {
                                previsionPA.setVentMax(0);
                            }

                            // The morning block supplies the text label and the image URL that
                            // refreshDataPA hands to the image loader. A missing image_url becomes
                            // "" and is passed to the loader as is.
                            JSONObject matin = null;

                            try {
                                matin = prevision.getJSONObject("matin");
                            } catch (JSONException e) {
                            }

                            if (matin != null) {

                                try {
                                    previsionPA.setCodeMatin(matin.getInt("code"));
                                } catch (JSONException e) {
                                    previsionPA.setCodeMatin(0);
                                }

                                try {
                                    previsionPA.setTexteMatin(matin.getString("texte"));
                                } catch (JSONException e) {
                                    previsionPA.setTexteMatin("");
                                }

                                try {
                                    previsionPA.setImageMatin(matin.getString("image"));
                                } catch (JSONException e) {
                                    previsionPA.setImageMatin("");
                                }

                                try {
                                    previsionPA.setImageUrlMatin(matin.getString("image_url"));
                                } catch (JSONException e) {
                                    previsionPA.setImageUrlMatin("");
                                }

                            }

                            // The afternoon block mirrors the morning block key for key, with the
                            // same fallbacks.
                            JSONObject apresMidi = null;

                            try {
                                apresMidi = prevision.getJSONObject("apres_midi");
                            } catch (JSONException e) {
                            }

                            if (apresMidi != null) {

                                try {
                                    previsionPA.setCodeApresMidi(apresMidi.getInt("code"));
                                } catch (JSONException e) {
                                    previsionPA.setCodeApresMidi(0);
                                }

                                try {
                                    previsionPA.setTexteApresMidi(apresMidi.getString("texte"));
                                } catch (JSONException e) {
                                    previsionPA.setTexteApresMidi("");
                                }

                                try {
                                    previsionPA.setImageApresMidi(apresMidi.getString("image"));
                                } catch (JSONException e) {
                                    previsionPA.setImageApresMidi("");
                                }

                                try {
                                    previsionPA.setImageUrlApresMidi(apresMidi.getString("image_url"));
                                } catch (JSONException e) {
                                    previsionPA.setImageUrlApresMidi("");
                                }

                            }

                            // Details

                            JSONArray arrayOfDetails = null;

                            try {
                                // The hourly details list decides whether the day is kept at all:
                                // a day with no details, or no details key, is dropped after this
                                // loop.
                                arrayOfDetails = prevision.getJSONArray("details");
                            } catch (JSONException e) {
                            }

                            if (arrayOfDetails != null) {

                                // Entries are appended in JSON order, so the detail list keeps the
                                // order the service sends.
                                for (int j = 0; j < arrayOfDetails.length(); j++) {

                                    JSONObject details = null;

                                    try {
                                        // A non-object entry would make this cast fail. A missing
                                        // or null entry is caught here and leaves details null.
                                        details = (JSONObject) arrayOfDetails.get(j);
                                    } catch (JSONException e) {
                                    }

                                    ICPAPrevisionDetail previsionDetail = new ICPAPrevisionDetail();

                                    try {
                                        // Each hourly numeric field defaults to 0 and each colour
                                        // string to "" when absent, following the same pattern as
                                        // the daily fields.
                                        previsionDetail.setHeure(details.getInt("heure"));
                                    } catch (JSONException e) {
                                        previsionDetail.setHeure(0);
                                    }

                                    try {
                                        previsionDetail.setTemperature(details.getDouble("temperature"));
                                    } catch (JSONException e) {
                                        previsionDetail.setTemperature(0.);
                                    }

                                    try {
                                        previsionDetail.setTemperatureCouleur(details.getString("temperature_couleur"));
                                    } catch (JSONException e) {
                                        previsionDetail.setTemperatureCouleur("");
                                    }

                                    try {
                                        previsionDetail.setHumidite(details.getDouble("humidite"));
                                    } catch (JSONException e) {
                                        previsionDetail.setHumidite(0.);
                                    }

                                    try {
                                        previsionDetail.setHumiditeCouleur(details.getString("humidite_couleur"));
                                    } catch (JSONException e) {
                                        previsionDetail.setHumiditeCouleur("");
                                    }

                                    try {
                                        // Both three-hour rain values are stored as raw doubles.
                                        // No rounding happens at parse time.
                                        previsionDetail.setPluie3h(details.getDouble("pluie_3h"));
                                    } catch (JSONException e) {
                                        previsionDetail.setPluie3h(0.);
                                    }

                                    try {
                                        previsionDetail.setPluie3hCouleur(details.getString("pluie_3h_couleur"));
                                    } catch (JSONException e) {
                                        previsionDetail.setPluie3hCouleur("");
                                    }

                                    try {
                                        previsionDetail.setPluieConv3h(details.getDouble("pluie_conv_3h"));
                                    } catch (JSONException e) {
                                        previsionDetail.setPluieConv3h(0.);
                                    }

                                    try {
                                        previsionDetail.setVentMoy(details.getDouble("vent_moy"));
                                    } catch (JSONException e) {
                                        previsionDetail.setVentMoy(0.);
                                    }

                                    try {
                                        previsionDetail.setVentMoyCouleur(details.getString("vent_moy_couleur"));
                                    } catch (JSONException e) {
                                        previsionDetail.setVentMoyCouleur("");
                                    }

                                    try {
                                        previsionDetail.setRafales(details.getDouble("rafales"));
                                    } catch (JSONException e) {
                                        previsionDetail.setRafales(0.);
                                    }

                                    try {
                                        previsionDetail.setRafalesCouleur(details.getString("rafales_couleur"));
                                    } catch (JSONException e) {
                                        previsionDetail.setRafalesCouleur("");
                                    }

                                    try {
                                        previsionDetail.setPression(details.getDouble("pression"));
                                    } catch (JSONException e) {
                                        previsionDetail.setPression(0.);
                                    }

                                    try {
                                        previsionDetail.setPressionCouleur(details.getString("pression_couleur"));
                                    } catch (JSONException e) {
                                        previsionDetail.setPressionCouleur("");
                                    }

                                    try {
                                        // A missing snow flag is treated as false.
                                        previsionDetail.setNeige(details.getBoolean("neige"));
                                    } catch (JSONException e) {
                                        previsionDetail.setNeige(false);
                                    }

                                    try {
                                        previsionDetail.setPointRosee(details.getDouble("point_rosee"));
                                    } catch (JSONException e) {
                                        previsionDetail.setPointRosee(0.);
                                    }

                                    try {
                                        previsionDetail.setVentDir(details.getInt("vent_dir"));
                                    } catch (JSONException e) {
                                        previsionDetail.setVentDir(0);
                                    }

                                    try {
                                        previsionDetail.setStormmotion(details.getDouble("stormmotion"));
                                    } catch (JSONException e) {
                                        previsionDetail.setStormmotion(0.);
                                    }

                                    try {
                                        previsionDetail.setCape(details.getDouble("cape"));
                                    } catch (JSONException e) {
                                        previsionDetail.setCape(0.);
                                    }

                                    // Cloud cover is optional in the same way as temperature.
                                    // Absent means the four cover setters are not called, and
                                    // absent inner keys mean 0.
                                    JSONObject nebulosite = null;

                                    try {
                                        nebulosite = details.getJSONObject("nebulosite");
                                    } catch (JSONException e) {
                                    }

                                    if (nebulosite != null) {

                                        try {
                                            previsionDetail.setNebulositeTotale(nebulosite.getInt("totale"));
                                        } catch (JSONException e) {
                                            previsionDetail.setNebulositeTotale(0);
                                        }

                                        try {
                                            previsionDetail.setNebulositeHaute(nebulosite.getInt("haute"));
                                        } catch (JSONException e) {
                                            previsionDetail.setNebulositeHaute(0);
                                        }

                                        try {
                                            previsionDetail.setNebulositeMoyenne(nebulosite.getInt("moyenne"));
                                        } catch (JSONException e) {
                                            previsionDetail.setNebulositeMoyenne(0);
                                        }

                                        try {
                                            previsionDetail.setNebulositeBasse(nebulosite.getInt("basse"));
                                        } catch (JSONException e) {
                                            previsionDetail.setNebulositeBasse(0);
                                        }

                                    }

                                    try {
                                        // The pictogram name and URL are stored per hour. Nothing
                                        // in this fragment displays them directly; they travel
                                        // with currentPa into the tab fragment.
                                        previsionDetail.setPictogramme(details.getString("pictogramme"));
                                    } catch (JSONException e) {
                                        previsionDetail.setPictogramme("");
                                    }
                                    try {
                                        previsionDetail.setPictogrammeUrl(details.getString("pictogramme_url"));
                                    } catch (JSONException e) {
                                        previsionDetail.setPictogrammeUrl("");
                                    }

                                    previsionPA.getArrayOfDetails().add(previsionDetail);

                                }

                            }

                            // Only days with at least one detail entry are kept. For example, if
                            // seven days arrive and the second has an empty details array, six
                            // days are stored. The row indexes passed to previAction then refer to
                            // this filtered list, not to the JSON positions.
                            if (previsionPA.getArrayOfDetails().size() > 0) {

                                pa.getArrayOfPrevisions().add(previsionPA);

                            }

                        }

                    }

                    // Marks whichever kept day is last. If only one day survives and it was also
                    // the first parsed, it carries both flags.
                    if (pa.getArrayOfPrevisions().size() > 0) {

                        pa.getArrayOfPrevisions().get((pa.getArrayOfPrevisions().size() - 1)).setLastDay(true);

                    }

                    // Replaced only on success. The error branches leave the earlier forecast in
                    // place.
                    currentPa = pa;

                    // Rebuilds the WebView and both row containers from the new currentPa.
                    refreshDataPA();

                } else {

                    // A result that arrives after the fragment has left its activity is dropped
                    // without any dialog.
                    if (getActivity() == null) {

                        return;

                    }

                    // Shown when the service answered but the status was not "OK" or the data
                    // object was missing.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

                    alertDialog.setTitle("Meteo Mobile");
                    alertDialog.setMessage(getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement));

                    // The only button just closes the dialog. The screen stays on this fragment
                    // with whatever it already showed.
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                        }
                    });

                    // After the alert the activity title is reset to the generic forecasts label,
                    // replacing the city name set earlier.
                    alertDialog.show();

                    ((ICMainActivity) getActivity()).setTitle(getString(R.string.previsions));

                }

            } else {

                // This branch covers a null result object, and it uses the forecast-not-available
                // text instead of the generic error text.
                if (getActivity() == null) {

                    return;

                }

                // Built the same way as the error alert above, differing only in its message
                // string.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

                alertDialog.setTitle("Meteo Mobile");
                alertDialog.setMessage(getString(R.string.pa_not_available));

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                });

                alertDialog.show();

                ((ICMainActivity) getActivity()).setTitle(getString(R.string.previsions));

            }

        }

    }

    /**
     * The portrait container is a vertical ScrollView holding portraitLayout. Its landscape
     * counterpart below is a HorizontalScrollView. Both are filled on every refresh and only their
     * visibility changes with orientation.
     */
    private ScrollView portraitScrollView;
    private LinearLayout portraitLayout;
    private HorizontalScrollView paysageScrollView;
    private LinearLayout paysageLayout;
    /**
     * Only the download branch of initViews creates this dialog. The task dismisses it when it
     * finishes.
     */
    private ProgressDialog progressDialog;
    /**
     * Comes from the cache, or from the last successful download. It is the object passed
     * unchanged to ICPrevisionsTabFragment.
     */
    private ICPA currentPa;

    /**
     * Public so code holding this fragment can replace the city before calling refreshVille.
     * initViews also overwrites it in both branches.
     */
    public ICVilleGeoloc currentVilleGeoloc;

    /**
     * Set in initViews and used by refreshDataPA to inflate the per-day row layouts.
     */
    private LayoutInflater mInflater;
    /**
     * Captured in onAttach for the side menu, preferences and device id lookups.
     */
    private ICMainActivity activity;

    /**
     * Recomputed at each refresh from the current configuration. onConfigurationChanged does not
     * update it.
     */
    private boolean isPortrait;

    /**
     * The shared image loader instance, configured in onActivityCreated and used for the morning
     * and afternoon icons.
     */
    private ImageLoader imageLoader;

    //Pour refresh
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set only when the fragment was opened with fragmentBack. onDestroyView restores it as the
     * activity title.
     */
    private String lastTitle;

    //Pour actionbar lancé depuis le fragment notif
    public ICPushPrevFragment fragmentBack;

    //Pour actionbar lancé en dehors
    public int geoid;
    /**
     * A non-null name switches initViews into download mode. geoid and pays must be set together
     * with it, because they form the city to fetch.
     */
    public String name;
    /**
     * Used as the country code of the city built in download mode.
     */
    public String pays;

    /**
     * The cast throws ClassCastException if the host activity is not an ICMainActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (ICMainActivity) context;
    }

    /**
     * Inflates with attachToRoot false because the fragment framework adds the returned view to
     * the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_previsions, container,
                false);
    }

    /**
     * The image loader is set up before initViews, because initViews may render cached rows
     * straight away and those rows load images.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Caches images on disk and scales them exactly to the target view. RGB_565 stores 2 bytes
        // per pixel instead of 4, halving bitmap memory at the cost of alpha.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Weak references let cached bitmaps be collected under memory pressure. The disk cache
        // limit is 100 * 1024 * 1024 = 104,857,600 bytes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024)
                .build();

        // The loader is a process-wide singleton, so this configuration applies to every user of
        // ImageLoader.getInstance.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        // Only warns when there is no connection. Execution continues into initViews, so a
        // download is still attempted and reports its own error.
        if (!ICUtils.checkInternet(getActivity())) {


            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

            alertDialog.setTitle("Meteo Mobile");
            alertDialog.setMessage(getString(R.string.merci_de_verifier_votre_connexion_internet_));

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                }
            });

            alertDialog.show();


        }

        // Order matters here: initActions registers the refresh listener on swipeRefreshLayout,
        // which only initViews assigns.
        this.initViews();
        this.initActions();

    }

    /**
     * Rebinds the header views on every resume, so the title shows the current city after
     * returning from the search screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadActionBar();
    }

    /**
     * Needs the fragment view to exist, which is why it is only called from onResume. The title
     * view is set only when a city is known.
     */
    private void loadActionBar(){
        if(currentVilleGeoloc != null) {
            //mise a jour du titre de la ville
            ((TextView) getView().findViewById(R.id.fragmentTitleTextView)).setText(currentVilleGeoloc.getName());
        }

        //Ouverture menu lateral
        ImageView menuImageView = (ImageView) getView().findViewById(R.id.menuImageView);
        // Opens the activity's side menu and asks the activity to reload its entries.
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.menuLayout.setVisibility(View.VISIBLE);
                activity.reloadMenu();
            }
        });

        //Ouverture recherche ville
        ImageView searchImageView = (ImageView) getView().findViewById(R.id.searchImageView);
        // Pushes the city search screen with a reference back to this fragment, so that screen can
        // act on this instance.
        searchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ICVilleAutoCompletionFragment aFragment = new ICVilleAutoCompletionFragment();
                aFragment.fragmentBackPrevisions = ICPrevisionsFragment.this;
                ((ICMainActivity) getActivity()).pushFragment(aFragment, true);
            }
        });
    }

    /**
     * Runs in one of two modes. With name null, it shows the cached forecast or, if none exists,
     * an alert. With name set, it builds the city from geoid, name and pays and downloads the
     * forecast behind a progress dialog.
     */
    public void initViews() {

        // Opening from the notifications screen means the notifications title must come back when
        // this view is destroyed.
        if (fragmentBack != null) {
            lastTitle = getString(R.string.notifications);
        }

        //Refresh
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        // The four colours cycle in the refresh spinner, alternating the two app colours.
        swipeRefreshLayout.setColorScheme(R.color.general_color, R.color.general_color_gris, R.color.general_color, R.color.general_color_gris);

        // Cache mode. Both the forecast and the city come from ICDataCache, and both must be
        // present for anything to render.
        if (name == null){
            currentPa = ICDataCache.pa;
            currentVilleGeoloc = ICDataCache.villeGeoloc;
            mInflater = LayoutInflater.from(getActivity());
            portraitScrollView = (ScrollView) getView().findViewById(R.id.portraitScrollView);
            portraitLayout = (LinearLayout) getView().findViewById(R.id.portraitLayout);
            paysageScrollView = (HorizontalScrollView) getView().findViewById(R.id.paysageScrollView);
            paysageLayout = (LinearLayout) getView().findViewById(R.id.paysageLayout);

            // Missing cache data shows an alert whose OK button both closes it and switches the
            // activity to view 0.
            if (currentVilleGeoloc == null || currentPa == null) {

                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

                alertDialog.setTitle(getString(R.string.pa_not_available));
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        activity.displayView(0);

                    }
                });

                alertDialog.show();

                ((ICMainActivity) getActivity()).setTitle(getString(R.string.previsions));

            } else {

                ((ICMainActivity) getActivity()).setTitle(currentVilleGeoloc.getName());

                // The cached forecast is rendered immediately with no network call. A
                // pull-to-refresh later replaces it with a download.
                this.refreshDataPA();

            }
        }

        else {
            // Download mode. The city is built only from the three public fields, so any other
            // ICVilleGeoloc property stays at its default.
            currentVilleGeoloc = new ICVilleGeoloc();
            currentVilleGeoloc.setGeoid(geoid);
            currentVilleGeoloc.setName(name);
            currentVilleGeoloc.setCountryCode(pays);

            ((ICMainActivity) getActivity()).setTitle(currentVilleGeoloc.getName());

            mInflater = LayoutInflater.from(getActivity());
            portraitScrollView = (ScrollView) getView().findViewById(R.id.portraitScrollView);
            portraitLayout = (LinearLayout) getView().findViewById(R.id.portraitLayout);
            paysageScrollView = (HorizontalScrollView) getView().findViewById(R.id.paysageScrollView);
            paysageLayout = (LinearLayout) getView().findViewById(R.id.paysageLayout);

            // The dialog stays on screen until DownloadDatasPA dismisses it, whatever the outcome.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.chargement_en_cours));
            progressDialog.show();

            new DownloadDatasPA().startTask();
        }
    }

    /**
     * Reloads for the city currently in currentVilleGeoloc. No new progress dialog is shown; only
     * the title changes straight away.
     */
    public void refreshVille(){
        ((ICMainActivity) getActivity()).setTitle(currentVilleGeoloc.getName());
        new DownloadDatasPA().startTask();
    }

    /**
     * A pull gesture starts a fresh download for the current city and leaves the spinner running
     * until the task ends.
     */
    public void initActions() {

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                new DownloadDatasPA().startTask();

            }
        });

    }

    /**
     * The index is the row position in the filtered day list built by the task. The tab fragment
     * receives the same currentPa and city objects, not copies made here.
     */
    public void previAction(int index) {

        ICPrevisionsTabFragment anFragment = new ICPrevisionsTabFragment();
        anFragment.currentPa = currentPa;
        anFragment.villeGeoloc = currentVilleGeoloc;
        anFragment.index = index;
        ((ICMainActivity) getActivity()).pushFragment(anFragment, true);

    }

    /**
     * Rebuilds everything visible from currentPa and currentVilleGeoloc: the WebView page, then
     * the portrait rows, then the landscape rows. Both sets of rows are always built, so a later
     * rotation needs no rebuild.
     */
    public void refreshDataPA() {

        // The activity is checked again after each font load below, and the method stops early if
        // the fragment has been detached meanwhile.
        if (getActivity() == null) {

            return;

        }

        WebView webView = (WebView) getView().findViewById(R.id.contentWebView);

        // Zoom and wide viewport let the page be pinched and laid out at full width. JavaScript
        // and DOM storage are enabled for the loaded page.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Starts the page at 50 percent scale, so a wide layout fits the screen on first display.
        webView.setInitialScale(50);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);

        // Returning false from shouldOverrideUrlLoading keeps link navigation inside this WebView
        // instead of handing it to another app.
        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {

            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                return false;

            }
        });

        // The preferences object is also read inside both row loops, for the language and the
        // temperature, wind and rain units.
        ICAppPreferences preferences = new ICAppPreferences(activity);
        // The page is chosen by the city's geoid and country code plus the device id from ICUtils.
        String url = "https://www.meteo-mobile.example/modeles/mobile.php?geoid=" + currentVilleGeoloc.getGeoid() + "&pays=" + currentVilleGeoloc.getCountryCode() + "&devid=" + ICUtils.deviceuid(activity);

        webView.loadUrl(url);

        // All three fonts are read from the app assets on each refresh and applied to the date,
        // temperature and wind/rain labels.
        Typeface robotoBoldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/exo-bold.ttf");

        if (getActivity() == null) {

            return;

        }

        Typeface robotoRegularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/exo-regular.ttf");

        if (getActivity() == null) {

            return;

        }

        Typeface robotoLightFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/exo-light.ttf");

        if (getActivity() == null) {

            return;

        }

        // Reads the orientation at refresh time. Any value other than landscape, including
        // undefined, counts as portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            isPortrait = false;

        } else {

            isPortrait = true;

        }

        if (isPortrait) {

            portraitScrollView.setVisibility(View.VISIBLE);
            paysageScrollView.setVisibility(View.GONE);

        } else {

            portraitScrollView.setVisibility(View.GONE);
            paysageScrollView.setVisibility(View.VISIBLE);

        }

        // Both containers are emptied first; without this, each refresh would append a second copy
        // of every row.
        portraitLayout.removeAllViews();
        paysageLayout.removeAllViews();

        if (getActivity() == null) {

            return;

        }

        // The two colours alternate row by row: one fills the background while the other colours
        // the date text.
        int darkColor = Color.rgb(0x0F, 0x41, 0x6A);
        int ligthColor = Color.rgb(0x41, 0x68, 0x88);

        // The row counter drives the first-row layout choice, the alternating colours and the
        // index passed to previAction.
        int i = 0;

        for (ICPAPrevision prev : currentPa.getArrayOfPrevisions()) {

            RelativeLayout layout;

            // The first day uses its own layout, and tablets get separate variants of both first
            // and other layouts.
            if (i == 0) {

                if(ICUtils.isTablet(getActivity())){

                    layout = (RelativeLayout) mInflater
                            .inflate(R.layout.view_prevision_first_tablet, null);

                } else {

                    layout = (RelativeLayout) mInflater
                            .inflate(R.layout.view_prevision_first, null);

                }

            } else {

                if(ICUtils.isTablet(getActivity())) {

                    layout = (RelativeLayout) mInflater
                            .inflate(R.layout.view_prevision_other_tablet, null);

                } else {

                    layout = (RelativeLayout) mInflater
                            .inflate(R.layout.view_prevision_other, null);

                }

            }

            // A final copy of the counter is needed because the click listener captures it after
            // the loop has moved on.
            final int current = i;

            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    previAction(current);

                }
            });

            portraitLayout.addView(layout);

            View fondView = (View) layout.findViewById(R.id.fondView);

            // Even rows get the light background and odd rows the dark one. The date text below
            // uses the opposite colour, so row 0 has dark text on light and row 1 light text on
            // dark.
            if (i % 2 == 0) {

                fondView.setBackgroundColor(ligthColor);

            } else {

                fondView.setBackgroundColor(darkColor);

            }

            // The day string is parsed as yyyy-MM-dd. A parse failure leaves date null, and the
            // raw day string is shown unchanged.
            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");

            Date date = null;

            try {
                date = (Date) df1.parse(prev.getDay());
            } catch (ParseException e1) {

            }

            // EEEE gives the full weekday name in the default locale, uppercased below; a Tuesday
            // in an English locale shows as TUESDAY.
            SimpleDateFormat df2 = new SimpleDateFormat("EEEE");

            TextView dateTextView = (TextView) layout.findViewById(R.id.dateTextView);

            dateTextView.setTypeface(robotoBoldFont);

            if (i % 2 != 0) {

                dateTextView.setTextColor(ligthColor);

            } else {

                dateTextView.setTextColor(darkColor);

            }

            dateTextView.setText(date != null ? df2.format(date).toUpperCase() : prev.getDay());

            TextView matinTextView = (TextView) layout.findViewById(R.id.matinTextView);
            TextView apresmidiTextView = (TextView) layout.findViewById(R.id.apresmidiTextView);

            matinTextView.setTypeface(robotoBoldFont);
            apresmidiTextView.setTypeface(robotoBoldFont);

            // For the en_US language the part-of-day label follows the forecast text. Every other
            // language puts the label first.
            if ("en_US".equals(preferences.language())) {

                matinTextView.setText(prev.getTexteMatin() + " " + getString(R.string.matin));

            } else {

                matinTextView.setText(getString(R.string.matin) + " " + prev.getTexteMatin());

            }

            if ("en_US".equals(preferences.language())) {

                apresmidiTextView.setText(prev.getTexteApresMidi() + " " + getString(R.string.apres_midi));

            } else {

                apresmidiTextView.setText(getString(R.string.apres_midi) + " " + prev.getTexteApresMidi());

            }

            ImageView matinImageView = (ImageView) layout.findViewById(R.id.matinImageView);

            // The loader fetches and sets the icon asynchronously. Rows appear before their images
            // do.
            imageLoader.displayImage(prev.getImageUrlMatin(), matinImageView);

            TextView temperatureMinTextView = (TextView) layout.findViewById(R.id.tempsMinTextView);

            TextView temperatureMaxTextView = (TextView) layout.findViewById(R.id.tempsMaxTextView);

            temperatureMinTextView.setTypeface(robotoRegularFont);
            temperatureMaxTextView.setTypeface(robotoRegularFont);

            // Pattern "0" rounds to a whole number using DecimalFormat's default half-even
            // rounding, so 12.5 shows as 12 and 13.5 as 14.
            DecimalFormat zeroDecimal = new DecimalFormat("0");

            // The unit suffix comes from the user's temperature unit preference, mapped to a label
            // by ICUtils.
            temperatureMinTextView.setText(zeroDecimal.format(prev.getTemperatureMini()) + ICUtils.libelleForUnite(preferences.unitTemperature()));
            temperatureMaxTextView.setText(zeroDecimal.format(prev.getTemperatureMaxi()) + ICUtils.libelleForUnite(preferences.unitTemperature()));

            ImageView apresmidiImageView = (ImageView) layout.findViewById(R.id.apresMidiImageView);

            imageLoader.displayImage(prev.getImageUrlApresMidi(), apresmidiImageView);

            TextView windTextView = (TextView) layout.findViewById(R.id.ventTextView);

            windTextView.setTypeface(robotoLightFont);

            // The integer wind value is concatenated directly with the wind unit label.
            windTextView.setText(prev.getVentMax() + ICUtils.libelleForUnite(preferences.unitWind()));

            TextView rainTextView = (TextView) layout.findViewById(R.id.pluieTextView);

            rainTextView.setTypeface(robotoLightFont);

            // The rain total is rounded like temperature and suffixed with the precipitation unit
            // label.
            rainTextView.setText(zeroDecimal.format(prev.getCumulPluie()) + ICUtils.libelleForUnite(preferences.unitPrec()));

            i++;

        }

        // Resets the counter so landscape rows get the same indexes and colours as their portrait
        // twins.
        i = 0;

        // The landscape pass mirrors the portrait pass with the paysage layouts, so each day has a
        // view in both containers.
        for (ICPAPrevision prev : currentPa.getArrayOfPrevisions()) {

            RelativeLayout layout;

            if (i == 0) {

                if(ICUtils.isTablet(getActivity())) {

                    layout = (RelativeLayout) mInflater
                            .inflate(R.layout.view_prevision_paysage_first_tablet, null);

                } else {

                    layout = (RelativeLayout) mInflater
                            .inflate(R.layout.view_prevision_paysage_first, null);

                }
            } else {

                if(ICUtils.isTablet(getActivity())) {

                    layout = (RelativeLayout) mInflater
                            .inflate(R.layout.view_prevision_paysage_other_tablet, null);

                } else {

                    layout = (RelativeLayout) mInflater
                            .inflate(R.layout.view_prevision_paysage_other, null);

                }
            }

            // Unlike the portrait pass, the row is added before its listener is set; the order has
            // no effect on behaviour.
            paysageLayout.addView(layout);

            final int current = i;

            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    previAction(current);

                }
            });

            View fondView = (View) layout.findViewById(R.id.fondView);

            if (i % 2 == 0) {

                fondView.setBackgroundColor(ligthColor);

            } else {

                fondView.setBackgroundColor(darkColor);

            }

            // Same parse and raw-string fallback as in the portrait rows.
            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");

            Date date = null;
            try {
                date = (Date) df1.parse(prev.getDay());
            } catch (ParseException e1) {

            }

            SimpleDateFormat df2 = new SimpleDateFormat("EEEE");

            TextView dateTextView = (TextView) layout.findViewById(R.id.dateTextView);

            dateTextView.setTypeface(robotoBoldFont);

            // Odd rows get light date text and even rows dark, matching the portrait colours.
            if (i % 2 != 0) {

                dateTextView.setTextColor(ligthColor);

            } else {

                dateTextView.setTextColor(darkColor);

            }

            dateTextView.setText(date != null ? df2.format(date).toUpperCase() : prev.getDay());

            TextView matinTextView = (TextView) layout.findViewById(R.id.matinTextView);
            TextView apresmidiTextView = (TextView) layout.findViewById(R.id.apresmidiTextView);

            matinTextView.setTypeface(robotoBoldFont);
            apresmidiTextView.setTypeface(robotoBoldFont);

            // Landscape rows put the part-of-day label first for every language, unlike the
            // portrait rows.
            matinTextView.setText(getString(R.string.matin) + " " + prev.getTexteMatin());

            apresmidiTextView.setText(getString(R.string.apres_midi) + " " + prev.getTexteApresMidi());

            // Both icons load asynchronously through the shared loader, as in portrait.
            ImageView matinImageView = (ImageView) layout.findViewById(R.id.matinImageView);

            imageLoader.displayImage(prev.getImageUrlMatin(), matinImageView);

            ImageView apresmidiImageView = (ImageView) layout.findViewById(R.id.apresMidiImageView);

            imageLoader.displayImage(prev.getImageUrlApresMidi(), apresmidiImageView);

            TextView temperatureMinTextView = (TextView) layout.findViewById(R.id.tempsMinTextView);

            TextView temperatureMaxTextView = (TextView) layout.findViewById(R.id.tempsMaxTextView);

            temperatureMinTextView.setTypeface(robotoRegularFont);
            temperatureMaxTextView.setTypeface(robotoRegularFont);

            // Same half-even whole-number rounding as in portrait.
            DecimalFormat zeroDecimal = new DecimalFormat("0");

            temperatureMinTextView.setText(zeroDecimal.format(prev.getTemperatureMini()) + ICUtils.libelleForUnite(preferences.unitTemperature()));
            temperatureMaxTextView.setText(zeroDecimal.format(prev.getTemperatureMaxi()) + ICUtils.libelleForUnite(preferences.unitTemperature()));

            TextView windTextView = (TextView) layout.findViewById(R.id.ventTextView);

            windTextView.setTypeface(robotoLightFont);

            // Wind and rain use the same unit labels as the portrait rows.
            windTextView.setText(prev.getVentMax() + ICUtils.libelleForUnite(preferences.unitWind()));

            TextView rainTextView = (TextView) layout.findViewById(R.id.pluieTextView);

            rainTextView.setTypeface(robotoLightFont);

            rainTextView.setText(zeroDecimal.format(prev.getCumulPluie()) + ICUtils.libelleForUnite(preferences.unitPrec()));

            i++;

        }

    }

    /**
     * Restores the activity title when this view goes away. When both name and lastTitle are set,
     * lastTitle wins because it is applied second.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Fragments opened for a given city hand the title back to the home label.
        if(name != null){

            ((ICMainActivity) getActivity()).setTitle(getString(R.string.accueil));

        }

        if (lastTitle != null) {

            ((ICMainActivity) getActivity()).setTitle(lastTitle);

        }

    }

    /**
     * Both containers are already filled, so rotation only swaps their visibility. Orientations
     * other than landscape or portrait leave visibility unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // isPortrait keeps its old value here, and is only recomputed at the next refreshDataPA.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            portraitScrollView.setVisibility(View.GONE);
            paysageScrollView.setVisibility(View.VISIBLE);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            portraitScrollView.setVisibility(View.VISIBLE);
            paysageScrollView.setVisibility(View.GONE);

        }

    }

}
