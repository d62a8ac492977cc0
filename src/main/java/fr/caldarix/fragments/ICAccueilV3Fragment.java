/*
 * Runs a home screen: a map with tile overlays and station markers, plus summary panels read from
 * ICDataCache. onActivityCreated sets up the image loader, restores the saved layer toggles once
 * the map is ready and calls initViews, which binds the buttons and starts DownloadAccueil; that
 * task fills the cache and stored layers, then refreshAccueil redraws everything. Camera moves
 * call refreshMap, whose GetObservations result reaches showMarkers through DownloadAllImages, and
 * marker or live-row taps go through showObsBottomSheet and GetObservation to a bottom sheet. The
 * vigi and BS panels rotate on three-second posted loops that isDestroy stops.
 */
package fr.caldarix.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.bottomsheets.ICObsBottomSheetFragment;
import fr.caldarix.imageslider.IRTouchImageView;
import fr.caldarix.models.ICAccueilBs;
import fr.caldarix.models.ICAccueilLive;
import fr.caldarix.models.ICAccueilLiveParam;
import fr.caldarix.models.ICAccueilLivePicto;
import fr.caldarix.models.ICAccueilObs;
import fr.caldarix.models.ICAccueilParam;
import fr.caldarix.models.ICAccueilPrev;
import fr.caldarix.models.ICAccueilPrevDetail;
import fr.caldarix.models.ICAccueilVigi;
import fr.caldarix.models.ICAccueilVigiPicto;
import fr.caldarix.models.ICBS;
import fr.caldarix.models.ICCarteObservation;
import fr.caldarix.models.ICCarteStation;
import fr.caldarix.models.ICDetailObservation;
import fr.caldarix.models.ICDetailObservationUser;
import fr.caldarix.models.ICLayer;
import fr.caldarix.models.ICLayerStaticImage;
import fr.caldarix.models.ICParametreObservation;
import fr.caldarix.models.ICParametreStation;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICVN;
import fr.caldarix.sqlite.ICLayersDAO;
import fr.caldarix.utils.CanvasTileProvider;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICDataCache;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICAccueilWebServices;
import fr.caldarix.webservices.ICBSWebservices;
import fr.caldarix.webservices.ICCartesWebServices;
import fr.caldarix.webservices.ICObservationsWebServices;
import fr.caldarix.webservices.ICStationsWebServices;
import fr.caldarix.webservices.ICVNWebServices;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment must be attached to an ICMainActivity, and its layout must hold the child map
 * fragment and every view id looked up below. Most methods call getView() directly, so they expect
 * the view hierarchy to exist when they run. State is spread over plain fields that the tasks, map
 * callbacks and posted runnables read and write in turn.
 */
public class ICAccueilV3Fragment extends Fragment {


    // Variable

    private IRTouchImageView imgFullDisplay;
    /**
     * Set only inside the two getMapAsync callbacks. refreshMap, showMarkers and the three
     * loadTile methods dereference it, so they may only run after the map has been delivered at
     * least once.
     */
    private GoogleMap googleMap;
    /**
     * Created in onActivityCreated. It holds the 'ok'/'ko' layer toggles under the home_layer_*
     * keys, the display units, the saved position, the tuiles_hd choice and the keys used for the
     * special message and the reload timestamp. Some tasks and methods build their own
     * ICAppPreferences instead of using this one.
     */
    private ICAppPreferences pref;
    /**
     * Guard against overlapping marker fetches: the camera listener drops moves while it is set.
     * refreshMap sets it before sending a request; it is cleared at the end of showMarkers when
     * there is a station list, or by GetObservations when no list exists at all.
     */
    private boolean isInRefreshMap;
    /**
     * Lookup from each map marker to the observation it was drawn for. showMarkers replaces it
     * together with arrayOfMarkers, and the marker click listener reads it to decide between the
     * station screen and the bottom sheet.
     */
    private HashMap<Marker, ICCarteObservation> markerInfos;
    /**
     * Handles of the overlays currently on the map for the nuage, pluie and orage toggles. Each
     * loadTile method adds a new overlay, removes the previous one through its handle and stores
     * the new handle; the toggles remove the overlay through the same handle when switched off.
     */
    private TileOverlay currentTileOverlaySat;
    private TileOverlay currentTileOverlayRadar;
    private TileOverlay currentTileOverlayFoudre;
    private ProgressBar waitProgressBar;
    /**
     * Dismissed by DownloadAccueil and DownloadVN when it is non-null.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by onDestroy. refreshAccueil, refreshVigi and refreshBS return at once when it is set,
     * which is how their posted three-second loops come to an end.
     */
    private boolean isDestroy;
    /**
     * Host activity cast in onAttach. It serves for navigation (pushFragment, displayView), the
     * menu overlay, the shared loading layout and as the Context for preferences, web services,
     * layer storage and created views.
     */
    private ICMainActivity activity;
    /**
     * notResume is set just before pushing another screen so the next onResume skips one reload;
     * isInit is true from onActivityCreated until DownloadAccueil finishes its background work;
     * insertDepartementOverlay makes refreshAccueil add the tileProviderDeparement overlay once
     * per instance; the four *Select flags mirror the home_layer_* preferences and decide which
     * overlays and markers are redrawn.
     */
    public boolean notResume, isInit, insertDepartementOverlay, temperatureSelect, nuageSelect, pluieSelect, orageSelect;
    /**
     * Inflates the live rows built in refreshAccueil.
     */
    private LayoutInflater mInflater;

    // Vigi
    private LinearLayout firstVigiView, secondVigiView;
    /**
     * verrouVG blocks a second refreshVigi cycle while one is running; it is released only by the
     * runnable that schedules the next cycle, three seconds after the fade-out ends.
     */
    private boolean verrouVG;
    /**
     * currentVigi indexes ICDataCache.arrayOfVigis and wraps to 0 after the last item;
     * etapeVigiAlpha alternates between 0 and 1 and picks which of firstVigiView (0) and
     * secondVigiView (1) is filled next while the other one fades out.
     */
    private int currentVigi, etapeVigiAlpha;

    // BS
    private TextView bsTextView;
    /**
     * Picture of the BS panel, swapped every three seconds by refreshBS.
     */
    private ImageView pictoBSImageView;
    /**
     * Index into ICDataCache.accueilBs.getArrayOfImages(); refreshAccueil sets it to 0 for the
     * first image and refreshBS advances it before each change.
     */
    private int currentBsPicto;
    /**
     * Lock that keeps a single refreshBS chain running even though refreshAccueil posts a new
     * start on every refresh.
     */
    private boolean verrouBS;
    /**
     * The Universal Image Loader singleton, initialised in onActivityCreated. Its disc cache is
     * also queried directly by GetObservations and showMarkers to decide whether an icon is
     * already on disk or must still be downloaded.
     */
    private ImageLoader imageLoader;

    // Maps markers

    private ArrayList<Marker> arrayOfMarkers;
    /**
     * Stations parsed from the last successful GetObservations. A failed fetch leaves the previous
     * list in place, and showMarkers redraws from whatever list is here, so turning the
     * temperature layer back on can show markers at once.
     */
    private ArrayList<ICCarteObservation> arrayOfStations;
    private ICCarteObservation currentCarteObservation;
    /**
     * Per-batch counters reset by GetObservations: the number of icons missing from the disc
     * cache, and the number of those loads that ended, whether by success, failure or
     * cancellation.
     */
    private int cptImageToDownload;
    private int cptImageDownloaded;


    /**
     * Base tile layer with 512-pixel tiles. Each URL is a fixed template with zoom, x and y
     * substituted in that order; getTileUrl cannot throw the checked MalformedURLException, so a
     * bad URL is rethrown as an AssertionError.
     */
    TileProvider tileProvider = new UrlTileProvider(512, 512) {
        @Override
        public URL getTileUrl(int x, int y, int z) {
            String s = String.format("https://tiles.example/secureHD/m:meteoalerteli/%d/%d/%d.jpeg", z, x, y, z, x, y);
            try {
                return new URL(s);
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
        }
    };
    /**
     * Same scheme for the tileProviderDeparement layer. refreshAccueil puts it at zIndex 9, above
     * the weather overlays at zIndex 2, 3 and 4, so it is drawn over them.
     */
    TileProvider tileProviderDeparement = new UrlTileProvider(512, 512) {
        @Override
        public URL getTileUrl(int x, int y, int z) {
            String s = String.format("https://tiles.example/secureHD/m:coastlines/%d/%d/%d.png", z, x, y);
            try {
                return new URL(s);
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
        }
    };

    /**
     * Exposes the zoomable full-screen photo view that initViews binds and GetObservation fills
     * and tags.
     */
    public IRTouchImageView getImgFullDisplay() {
        return imgFullDisplay;
    }

    // Lifecycle

    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException if the host is not an ICMainActivity; every later use
        // of activity relies on this reference.
        super.onAttach(context);
        activity = (ICMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_accueil_v3, container, false);
    }

    /**
     * Runs the one-time setup: configures the image loader, sets the default layer choice, asks
     * for the map with a callback that restores the saved toggles, and then calls initViews, which
     * starts the first home download. The map callback can fire before or after initViews.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Init view

        isInit = true;

        // Images are cached on disc, scaled to the exact target size and decoded as RGB_565, which
        // takes 2 bytes per pixel instead of the 4 of ARGB_8888 and has no transparency.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Weak references back the memory cache, so the system may reclaim bitmaps freely, and the
        // disc cache is capped at 100 * 1024 * 1024 = 104,857,600 bytes.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(activity)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        // ImageLoader is a process-wide singleton, so this configuration also applies to every
        // other user of ImageLoader.getInstance() in the app.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(configuration);
        pref = new ICAppPreferences(activity);
        mInflater = LayoutInflater.from(activity);

        // First-run default: with no saved choice the temperature markers start enabled. The other
        // three layers start off because their keys stay unset and only the exact value 'ok'
        // enables them.
        if (pref.getVariable("home_layer_temperature") == null) {
            pref.saveVariable("home_layer_temperature", "ok");
        }

        // Loading map

        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.accueilMapView);
        // The map loads asynchronously. This callback moves the camera and applies the saved state
        // of the four toggles once the map exists, which may be after initViews below has already
        // bound the buttons.
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap gMap) {
                googleMap = gMap;
                final CameraPosition position;
                // A saved position of exactly (0, 0) is read as no saved location, and the camera
                // then opens on a fixed default point. Both branches use zoom 6 with no tilt and
                // no bearing.
                if (pref.latitude() == 0 && pref.longitude() == 0) {
                    position = new CameraPosition(new LatLng(46.9253563, 2.4946308), 6, 0, 0);
                } else {
                    position = new CameraPosition(new LatLng(pref.latitude(), pref.longitude()), 6, 0, 0);
                }
                // Each toggle container gets the border drawable when its layer is on and a
                // transparent background when off; the click handlers in initViews apply the same
                // two looks.
                final RelativeLayout temperatureLayout = (RelativeLayout) getView().findViewById(R.id.temperatureLayout);
                final RelativeLayout nuageLayout = getView().findViewById(R.id.nuageLayout);
                final RelativeLayout pluieLayout = getView().findViewById(R.id.pluieLayout);
                final RelativeLayout orageLayout = getView().findViewById(R.id.orageLayout);
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                if (pref.getVariable("home_layer_temperature") != null && "ok".equals(pref.getVariable("home_layer_temperature"))) {
                    // Temperature
                    temperatureSelect = true;
                    temperatureLayout.setBackgroundResource(R.drawable.border_button_v3);
                    // When arrayOfStations is still null, showMarkers only clears the marker lists
                    // and returns, and markers appear once a later refreshMap brings data.
                    showMarkers();
                } else {
                    temperatureSelect = false;
                    temperatureLayout.setBackgroundColor(Color.TRANSPARENT);
                    // Switching markers off removes them from the map; arrayOfMarkers keeps the
                    // removed markers until showMarkers next rebuilds it.
                    if (arrayOfMarkers != null) {
                        for (Marker marker : arrayOfMarkers) {
                            marker.remove();
                        }
                    }
                }

                if (pref.getVariable("home_layer_nuage") != null && "ok".equals(pref.getVariable("home_layer_nuage"))) {
                    // Nuages
                    nuageSelect = true;
                    nuageLayout.setBackgroundResource(R.drawable.border_button_v3);
                    // The layer record comes from the local store that DownloadAccueil fills. With
                    // no stored layer the toggle stays highlighted but no overlay and no time
                    // label are shown.
                    ICLayer layer = ICLayersDAO.getSatLayer(activity);
                    if (layer != null) {
                        // The layer's last* fields choose the frame to draw, and getLocHHMM gives
                        // the text placed in the label next to the button.
                        loadTileSatelliteForYear(layer.getLastYear(), layer.getLastMonth(), layer.getLastDay(), layer.getLastHour(), layer.getLastMinute(), layer);
                        TextView nuageDateTextView = (TextView) getView().findViewById(R.id.nuageDH);
                        nuageDateTextView.setText(layer.getLocHHMM());
                        nuageDateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    nuageSelect = false;
                    nuageLayout.setBackgroundColor(Color.TRANSPARENT);
                    // INVISIBLE keeps the label's space in the layout, so the buttons don't shift
                    // when the label hides.
                    getView().findViewById(R.id.nuageDH).setVisibility(View.INVISIBLE);
                    if (currentTileOverlaySat != null) {
                        currentTileOverlaySat.remove();
                    }
                }

                if (pref.getVariable("home_layer_pluie") != null && "ok".equals(pref.getVariable("home_layer_pluie"))) {
                    // Pluie
                    pluieSelect = true;
                    pluieLayout.setBackgroundResource(R.drawable.border_button_v3);
                    // The pluie overlay uses the radar layer stored with param 'radaric' and is
                    // drawn by loadTileRadarForYear.
                    ICLayer layer = ICLayersDAO.getRadarLayerWithParam(activity, "radaric");
                    if (layer != null) {
                        loadTileRadarForYear(layer.getLastYear(), layer.getLastMonth(), layer.getLastDay(), layer.getLastHour(), layer.getLastMinute(), layer);
                        TextView nuageDateTextView = (TextView) getView().findViewById(R.id.pluieDH);
                        nuageDateTextView.setText(layer.getLocHHMM());
                        nuageDateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    pluieSelect = false;
                    pluieLayout.setBackgroundColor(Color.TRANSPARENT);
                    getView().findViewById(R.id.pluieDH).setVisibility(View.INVISIBLE);
                    if (currentTileOverlayRadar != null) {
                        currentTileOverlayRadar.remove();
                    }
                }


                if (pref.getVariable("home_layer_orage") != null && "ok".equals(pref.getVariable("home_layer_orage"))) {
                    // Orage
                    orageSelect = true;
                    orageLayout.setBackgroundResource(R.drawable.border_button_v3);
                    // The orage overlay uses the foudre layer and is drawn by
                    // loadTileFoudreForYear.
                    ICLayer layer = ICLayersDAO.getFoudreLayer(activity);
                    if (layer != null) {
                        loadTileFoudreForYear(layer.getLastYear(), layer.getLastMonth(), layer.getLastDay(), layer.getLastHour(), layer.getLastMinute(), layer);
                        TextView nuageDateTextView = (TextView) getView().findViewById(R.id.orageDH);
                        nuageDateTextView.setText(layer.getLocHHMM());
                        nuageDateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    orageSelect = false;
                    orageLayout.setBackgroundColor(Color.TRANSPARENT);
                    getView().findViewById(R.id.orageDH).setVisibility(View.INVISIBLE);
                    if (currentTileOverlayFoudre != null) {
                        currentTileOverlayFoudre.remove();
                    }
                }
            }
        });

        // Runs right after registering the map callback, without waiting for the map to load.
        initViews();
    }

    /**
     * Binds click handlers for the menu, the four layer toggles, the two floating buttons and the
     * full-screen photo, then starts DownloadAccueil. Each toggle stores 'ok' or 'ko' under its
     * home_layer_* key as soon as it is tapped, so the next onActivityCreated restores the same
     * state.
     */
    public void initViews() {

        // Buttons

        final ImageView menuImageView = (ImageView) getView().findViewById(R.id.menuImageView);
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity rebuilds its menu content before the menu and its backdrop are made
                // visible.
                activity.reloadMenu();
                activity.menuLayout.setVisibility(View.VISIBLE);
                activity.menuPrincipalFondLayout.setVisibility(View.VISIBLE);
            }
        });

        final RelativeLayout temperatureLayout = (RelativeLayout) getView().findViewById(R.id.temperatureLayout);
        ImageView temperatureImageView = (ImageView) getView().findViewById(R.id.temperatureImageView);
        temperatureImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching temperature off only removes the markers from the map; arrayOfStations
                // is kept, so switching it back on can redraw at once.
                if (temperatureSelect) {
                    pref.saveVariable("home_layer_temperature", "ko");
                    temperatureSelect = false;
                    temperatureLayout.setBackgroundColor(Color.TRANSPARENT);
                    if (arrayOfMarkers != null) {
                        for (Marker marker : arrayOfMarkers) {
                            marker.remove();
                        }
                    }
                } else {
                    pref.saveVariable("home_layer_temperature", "ok");
                    temperatureSelect = true;
                    temperatureLayout.setBackgroundResource(R.drawable.border_button_v3);
                    // refreshMap starts a fetch for the visible area, and showMarkers immediately
                    // redraws the stations already held so markers come back before the answer
                    // arrives; the fetch then redraws them again with fresh data.
                    refreshMap();
                    showMarkers();
                }
            }
        });


        final RelativeLayout nuageLayout = getView().findViewById(R.id.nuageLayout);
        ImageView nuageImageView = getView().findViewById(R.id.nuageImageView);
        final TextView nuageTV = getView().findViewById(R.id.nuageDH);
        nuageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Off hides the time label and removes the overlay. On reloads the latest frame
                // from the stored satellite layer, and shows nothing beyond the highlight if no
                // layer is stored.
                if (nuageSelect) {
                    pref.saveVariable("home_layer_nuage", "ko");
                    nuageSelect = false;
                    nuageLayout.setBackgroundColor(Color.TRANSPARENT);
                    nuageTV.setVisibility(View.INVISIBLE);

                    if (currentTileOverlaySat != null) {
                        currentTileOverlaySat.remove();
                    }
                } else {
                    pref.saveVariable("home_layer_nuage", "ok");
                    nuageSelect = true;
                    nuageLayout.setBackgroundResource(R.drawable.border_button_v3);
                    ICLayer layer = ICLayersDAO.getSatLayer(activity);
                    if (layer != null) {
                        loadTileSatelliteForYear(layer.getLastYear(), layer.getLastMonth(), layer.getLastDay(), layer.getLastHour(), layer.getLastMinute(), layer);
                        nuageTV.setText(layer.getLocHHMM());
                        nuageTV.setVisibility(View.VISIBLE);
                    }
                }
            }
        });


        final RelativeLayout pluieLayout = getView().findViewById(R.id.pluieLayout);
        ImageView pluieImageView = getView().findViewById(R.id.pluieImageView);
        final TextView pluieTV = getView().findViewById(R.id.pluieDH);
        pluieImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as nuage, using the radar layer stored under param 'radaric' and
                // the pluieDH label.
                if (pluieSelect) {
                    pref.saveVariable("home_layer_pluie", "ko");
                    pluieSelect = false;
                    pluieLayout.setBackgroundColor(Color.TRANSPARENT);
                    pluieTV.setVisibility(View.INVISIBLE);

                    if (currentTileOverlayRadar != null) {
                        currentTileOverlayRadar.remove();
                    }
                } else {
                    pref.saveVariable("home_layer_pluie", "ok");
                    pluieSelect = true;
                    pluieLayout.setBackgroundResource(R.drawable.border_button_v3);
                    ICLayer layer = ICLayersDAO.getRadarLayerWithParam(activity, "radaric");
                    if (layer != null) {
                        loadTileRadarForYear(layer.getLastYear(), layer.getLastMonth(), layer.getLastDay(), layer.getLastHour(), layer.getLastMinute(), layer);
                        pluieTV.setText(layer.getLocHHMM());
                        pluieTV.setVisibility(View.VISIBLE);
                    }
                }
            }
        });


        final RelativeLayout orageLayout = getView().findViewById(R.id.orageLayout);
        ImageView orageImageView = getView().findViewById(R.id.orageImageView);
        final TextView orageTV = getView().findViewById(R.id.orageDH);
        orageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern again, using the foudre layer and the orageDH label.
                if (orageSelect) {
                    pref.saveVariable("home_layer_orage", "ko");
                    orageSelect = false;
                    orageLayout.setBackgroundColor(Color.TRANSPARENT);
                    orageTV.setVisibility(View.INVISIBLE);

                    if (currentTileOverlayFoudre != null) {
                        currentTileOverlayFoudre.remove();
                    }
                } else {
                    pref.saveVariable("home_layer_orage", "ok");
                    orageSelect = true;
                    orageLayout.setBackgroundResource(R.drawable.border_button_v3);
                    ICLayer layer = ICLayersDAO.getFoudreLayer(activity);
                    if (layer != null) {
                        loadTileFoudreForYear(layer.getLastYear(), layer.getLastMonth(), layer.getLastDay(), layer.getLastHour(), layer.getLastMinute(), layer);
                        orageTV.setText(layer.getLocHHMM());
                        orageTV.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        FloatingActionButton encreImageView = getView().findViewById(R.id.encreImageView);
        encreImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // displayView(2) is also reached from the options menu item and from the bottom
                // sheet's publication action, so all three open the same screen of the activity.
                activity.displayView(2);
            }
        });

        FloatingActionButton notificationImageView = getView().findViewById(R.id.notificationImageView);
        notificationImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the notification view provided by the host activity.
                activity.openNotifView();
            }
        });

        // ImageView zoom photo

        imgFullDisplay = (IRTouchImageView) getView().findViewById(R.id.imgFullDisplay);
        // The photo view is shown by the bottom sheet's showImageFull action. Tapping it hides it
        // and, when GetObservation has tagged it with an observation, remembers that observation
        // and fetches it again to reopen its bottom sheet.
        imgFullDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgFullDisplay.setVisibility(View.GONE);
                if (view.getTag() != null && view.getTag() instanceof ICCarteObservation) {
                    currentCarteObservation = (ICCarteObservation) view.getTag();
                    showObsBottomSheet(currentCarteObservation);
                }
            }
        });

        // Download data

        (new DownloadAccueil()).startTask();


    }

    /**
     * Shows the special message held in ICDataCache by DownloadAccueil: its text in the custom
     * layout, a positive button whose label comes from the cache, and an 'Ignorer' button that
     * only dismisses. The dialog is already on screen when it is returned.
     */
    public Dialog affichageMessageSpecial() {
        // afficher le layout
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_custom, null);

        TextView message = (TextView) dialogView.findViewById(R.id.messageDialogCustom);
        message.setText(ICDataCache.message_special_text);
        builder.setView(dialogView)
                .setPositiveButton(ICDataCache.message_special_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The URL is read when the button is pressed, not when the dialog is
                        // built, and handed to whichever app handles ACTION_VIEW for it.
                        String url = ICDataCache.message_special_url;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                })
                .setNegativeButton("Ignorer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Called from DownloadAccueil.onPostExecute to redraw the whole screen from ICDataCache. It
     * returns at once after onDestroy, since the view and activity may be gone.
     */
    public void refreshAccueil() {
        if (isDestroy) {
            return;
        }
        // Each special message is shown once per key: after display, 'message_special_<key>' is
        // stored as '1' and the in-memory flag is cleared. Example: key 'k1' shown once stores
        // message_special_k1, so a later download announcing 'k1' again sets the flag but finds
        // the stored key and skips the dialog.
        if (ICDataCache.message_special != null && ICDataCache.message_special == true) {
            pref.getVariable("message_special_" + ICDataCache.message_special_key);
            if (pref.getVariable("message_special_" + ICDataCache.message_special_key) == null) {
                affichageMessageSpecial();
                pref.saveVariableAsync("message_special_" + ICDataCache.message_special_key, "1");
                ICDataCache.message_special = false;
            }
        }


        View fragmentContainerView = getChildFragmentManager().findFragmentById(R.id.accueilMapView).getView();
        // Map

        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.accueilMapView);
        // All map work waits for the ready callback, so a refresh that arrives before the map has
        // loaded is applied when it becomes ready.
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap gMap) {
                googleMap = gMap;

                // Tile

                if ((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && pref.getVariable("tuiles_hd") == null) || "ok".equals(pref.getVariable("tuiles_hd"))) {
                    CanvasTileProvider canvasTileProvider = new CanvasTileProvider(tileProvider);
                    TileOverlay mOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
                            .tileProvider(canvasTileProvider));
                } else {
                    TileOverlay mOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
                            .tileProvider(tileProvider));
                }

                // setMyLocationEnabled throws SecurityException when location permission is
                // missing; catching it lets the rest of the map setup continue without the
                // location dot.
                try {
                    googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                // Rotation gestures are off and the built-in my-location button is hidden, so the
                // map keeps north up.
                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                // Added once per fragment instance at zIndex 9, which places it above the weather
                // overlays at zIndex 2, 3 and 4.
                if (!insertDepartementOverlay) {

                    if ((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && pref.getVariable("tuiles_hd") == null) || "ok".equals(pref.getVariable("tuiles_hd"))) {
                        CanvasTileProvider canvasTileProvider = new CanvasTileProvider(tileProviderDeparement);
                        googleMap.addTileOverlay(new TileOverlayOptions()
                                .tileProvider(canvasTileProvider)
                                .zIndex(9));
                    } else {
                        googleMap.addTileOverlay(new TileOverlayOptions()
                                .tileProvider(tileProviderDeparement)
                                .zIndex(9));
                    }

                    insertDepartementOverlay = true;
                }

                // The camera is reset to the saved position, or the default point at (0, 0), on
                // every refresh, using zoom 6.
                final CameraPosition position;
                if (pref.latitude() == 0 && pref.longitude() == 0) {
                    position = new CameraPosition(new LatLng(46.9253563, 2.4946308), 6, 0, 0);
                } else {
                    position = new CameraPosition(new LatLng(pref.latitude(), pref.longitude()), 6, 0, 0);
                }

                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                final ICAppPreferences pref = new ICAppPreferences(activity);

                // Every camera change asks for markers of the new visible area. While a fetch is
                // in progress, moves are dropped rather than queued, and the flag is set here
                // first so a burst of change events leads to a single refreshMap.
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition position) {
                        if (isInRefreshMap) {
                            return;
                        }
                        isInRefreshMap = true;
                        refreshMap();
                    }
                });

                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Type 'ST' opens the station detail for that id and returns false, which
                        // lets the map also run its default marker handling; any other type goes
                        // to showObsBottomSheet and returns true to consume the click.
                        final ICCarteObservation carteStation = markerInfos.get(marker);
                        if (carteStation.getType().equals("ST")) {
                            ICCarteStation s = new ICCarteStation();
                            s.setIdGetStation(carteStation.getIdStation());
                            ICDetailStationFragment fragment = new ICDetailStationFragment();
                            fragment.carteStation = s;
                            fragment.lastDate = new Date();
                            activity.pushFragment(fragment, true);
                        } else {
                            showObsBottomSheet(carteStation);
                            return true;
                        }
                        return false;
                    }
                });

                // Selected overlays are reloaded from the stored layers on each refresh, picking
                // up the newest frame saved by the latest download.
                if (nuageSelect) {
                    ICLayer layer = ICLayersDAO.getSatLayer(activity);
                    if (layer != null) {
                        loadTileSatelliteForYear(layer.getLastYear(), layer.getLastMonth(), layer.getLastDay(), layer.getLastHour(), layer.getLastMinute(), layer);
                        TextView nuageDateTextView = (TextView) getView().findViewById(R.id.nuageDH);
                        nuageDateTextView.setText(layer.getLocHHMM());
                        nuageDateTextView.setVisibility(View.VISIBLE);
                    }
                }

                if (pluieSelect) {
                    ICLayer layer = ICLayersDAO.getRadarLayerWithParam(activity, "radaric");
                    if (layer != null) {
                        loadTileRadarForYear(layer.getLastYear(), layer.getLastMonth(), layer.getLastDay(), layer.getLastHour(), layer.getLastMinute(), layer);
                        TextView nuageDateTextView = (TextView) getView().findViewById(R.id.pluieDH);
                        nuageDateTextView.setText(layer.getLocHHMM());
                        nuageDateTextView.setVisibility(View.VISIBLE);
                    }
                }

                if (orageSelect) {
                    ICLayer layer = ICLayersDAO.getFoudreLayer(activity);
                    if (layer != null) {
                        loadTileFoudreForYear(layer.getLastYear(), layer.getLastMonth(), layer.getLastDay(), layer.getLastHour(), layer.getLastMinute(), layer);
                        TextView nuageDateTextView = (TextView) getView().findViewById(R.id.orageDH);
                        nuageDateTextView.setText(layer.getLocHHMM());
                        nuageDateTextView.setVisibility(View.VISIBLE);
                    }
                }


                // Previsions

                RelativeLayout previsionsLayout = (RelativeLayout) getView().findViewById(R.id.previsionsLayout);
                // showPrevi is posted 100 ms later, after the layout has been made visible, and
                // checks getView() itself since the view may be gone by then.
                if (ICDataCache.arrayOfPrevis != null && ICDataCache.arrayOfPrevis.size() > 0) {
                    previsionsLayout.setVisibility(View.VISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            showPrevi();
                        }
                    }, 100);

                } else {
                    previsionsLayout.setVisibility(View.GONE);
                }

                // Observation

                RelativeLayout obsRelativeLayout = (RelativeLayout) getView().findViewById(R.id.obsLayout);
                // Only the first entry of arrayOfObs is displayed; the whole panel is hidden when
                // the list is missing or empty.
                if (ICDataCache.arrayOfObs != null && ICDataCache.arrayOfObs.size() > 0) {
                    obsRelativeLayout.setVisibility(View.VISIBLE);
                    final ICAccueilObs accueilObs = ICDataCache.arrayOfObs.get(0);
                    TextView nomObsTextView = (TextView) getView().findViewById(R.id.nomObsTextView);
                    // The Exo typefaces are loaded from assets here each time the panel is filled.
                    Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/exo-bold.ttf");
                    Typeface font2 = Typeface.createFromAsset(activity.getAssets(), "fonts/exo-regular.ttf");
                    Typeface font3 = Typeface.createFromAsset(activity.getAssets(), "fonts/exo-regular.ttf");
                    nomObsTextView.setTypeface(font);
                    nomObsTextView.setText(accueilObs.getLibelle());

                    TextView tempObsTextView = (TextView) getView().findViewById(R.id.tempObsTextView);
                    tempObsTextView.setTypeface(font2);

                    TextView ventMoyObsTextView = (TextView) getView().findViewById(R.id.ventMoyObsTextView);
                    ventMoyObsTextView.setTypeface(font3);

                    // -99999 is the value DownloadAccueil stores for a missing reading, and each
                    // field shows a placeholder for it. Temperature keeps one decimal (12.34
                    // becomes '12.3'), while humidity, pressure and wind are rounded to whole
                    // numbers (67.6 becomes '68').
                    if (accueilObs.getTemperature() == -99999) {
                        tempObsTextView.setText("");
                    } else {
                        DecimalFormat df2 = new DecimalFormat("0.0");
                        tempObsTextView.setText(df2.format(accueilObs.getTemperature()) + ICUtils.libelleForUnite(pref.unitTemperature()));
                    }

                    TextView humiditeObsTextView = (TextView) getView().findViewById(R.id.humiditeObsValueTextView);
                    TextView pressionObsTextView = (TextView) getView().findViewById(R.id.pressionObsValueTextView);
                    humiditeObsTextView.setTypeface(font3);
                    pressionObsTextView.setTypeface(font3);


                    if (accueilObs.getHumidite() == -99999) {
                        humiditeObsTextView.setText("- %");
                    } else {
                        DecimalFormat df2 = new DecimalFormat("0");
                        humiditeObsTextView.setText(df2.format(accueilObs.getHumidite()) + " %");
                    }

                    if (accueilObs.getPression() == -99999) {
                        pressionObsTextView.setText("- hPa");
                    } else {
                        DecimalFormat df2 = new DecimalFormat("0");
                        pressionObsTextView.setText(df2.format(accueilObs.getPression()) + " hPa");
                    }

                    if (accueilObs.getVentMoyen() == -99999) {
                        ventMoyObsTextView.setText("-" + ICUtils.libelleForUnite(pref.unitWind()));
                    } else {
                        DecimalFormat df2 = new DecimalFormat("0");
                        ventMoyObsTextView.setText(df2.format(accueilObs.getVentMoyen()) + " " + ICUtils.libelleForUnite(pref.unitWind()));
                    }


                    ImageView pictoObsImageView = (ImageView) getView().findViewById(R.id.pictoObsImageView);
                    if (accueilObs.getPicto() != null) {
                        imageLoader.displayImage(accueilObs.getPicto(), pictoObsImageView);
                    }

                    // Opens the station detail for the displayed station id and name, stamped with
                    // the current time as lastDate.
                    obsRelativeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ICCarteStation s = new ICCarteStation();
                            s.setIdGetStation(accueilObs.getIdStation());
                            s.setLibelle(accueilObs.getLibelle());
                            ICDetailStationFragment fragment = new ICDetailStationFragment();
                            fragment.carteStation = s;
                            fragment.lastDate = new Date();
                            activity.pushFragment(fragment, true);
                        }
                    });
                } else {
                    obsRelativeLayout.setVisibility(View.GONE);
                }


                // Up to 20 live entries are requested, but at most two rows are added: the counter
                // stops the loop after the second one. The container is cleared first so repeated
                // refreshes don't stack rows.
                if (ICDataCache.arrayOfLivesAccueil != null && ICDataCache.arrayOfLivesAccueil.size() > 0) {
                    final LinearLayout liveAccueilLinearLayout = (LinearLayout) getView().findViewById(R.id.obsLiveLinearLayout);
                    liveAccueilLinearLayout.setVisibility(View.VISIBLE);
                    liveAccueilLinearLayout.removeAllViews();
                    int i = 0;
                    for (final ICAccueilLive liveAccueilFinal : ICDataCache.arrayOfLivesAccueil) {
                        i++;
                        RelativeLayout li = (RelativeLayout) mInflater.inflate(R.layout.row_accueil_live_v3, null);

                        ImageView pictoImageView = (ImageView) li.findViewById(R.id.pictoImageView);
                        if (liveAccueilFinal.getArrayOfPictos() != null && liveAccueilFinal.getArrayOfPictos().size() > 0) {
                            pictoImageView.setVisibility(View.VISIBLE);
                            imageLoader.displayImage(liveAccueilFinal.getArrayOfPictos().get(0).getPicto(), pictoImageView);
                        } else {
                            pictoImageView.setVisibility(View.GONE);
                        }

                        Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/exo-bold.ttf");
                        TextView rowTextView = (TextView) li.findViewById(R.id.rowTextView);
                        rowTextView.setTypeface(font);
                        // The literal text 'null' is treated like a missing text and shown as an
                        // empty line.
                        if (liveAccueilFinal.getText() != null && !liveAccueilFinal.getText().equals("null")) {
                            rowTextView.setText(liveAccueilFinal.getText());
                        } else {
                            rowTextView.setText("");
                        }

                        Typeface font2 = Typeface.createFromAsset(activity.getAssets(), "fonts/exo-regular.ttf");
                        TextView timeTextView = (TextView) li.findViewById(R.id.timeTextView);
                        timeTextView.setTypeface(font2);
                        // The date is parsed as yyyy-MM-dd HH:mm:ss in the default time zone and
                        // only its HH:mm part is shown; a date with time 14:05:00 displays
                        // '14:05'.
                        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date dateFinal = null;
                        try {
                            dateFinal = myFormat.parse(liveAccueilFinal.getDate());
                        } catch (ParseException e) {
                        }
                        long diff = new Date().getTime() - dateFinal.getTime();
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                        long hours = TimeUnit.MILLISECONDS.toHours(diff);
                        long days = TimeUnit.MILLISECONDS.toDays(diff);
                        minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                        hours = TimeUnit.MILLISECONDS.toHours(diff);
                        long restDays = TimeUnit.DAYS.toHours(days);
                        long restHours = minutes - TimeUnit.HOURS.toMinutes(hours);

                        timeTextView.setText(new SimpleDateFormat("HH:mm").format(dateFinal));

                        TextView cityTextView = (TextView) li.findViewById(R.id.cityTextView);
                        cityTextView.setText(liveAccueilFinal.getCity());

                        CircleImageView profilImageView = (CircleImageView) li.findViewById(R.id.profilImageView);
                        // An empty, missing or 'null' userpic falls back to the bundled home_user
                        // image.
                        if (liveAccueilFinal.getUserpic() != null && liveAccueilFinal.getUserpic().length() > 0 && !liveAccueilFinal.getUserpic().equals("null")) {
                            imageLoader.displayImage(liveAccueilFinal.getUserpic(), profilImageView);
                        } else {
                            profilImageView.setImageResource(R.drawable.home_user);
                        }
                        TextView userTextView = (TextView) li.findViewById(R.id.userTextView);
                        userTextView.setTypeface(font2);
                        userTextView.setText(liveAccueilFinal.getUser());

                        liveAccueilLinearLayout.addView(li);
                        // A row tap builds a minimal ICCarteObservation with the live id and type;
                        // showObsBottomSheet then fetches details only for types TC, MA and WC.
                        li.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ICCarteObservation o = new ICCarteObservation();
                                o.setIdStation(liveAccueilFinal.getIdLive());
                                o.setType(liveAccueilFinal.getType());
                                showObsBottomSheet(o);
                            }
                        });
                        if (i == 2) {
                            break;
                        }
                    }

                }


                // With no saved location a banner is shown whose tap asks the activity to start
                // locating; with a location it is hidden.
                if (pref.latitude() == 0 && pref.longitude() == 0) {
                    LinearLayout l = (LinearLayout) getView().findViewById(R.id.alertGeolocView);
                    l.setVisibility(View.VISIBLE);
                    l.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.startLocation();
                        }
                    });
                } else {
                    LinearLayout l = (LinearLayout) getView().findViewById(R.id.alertGeolocView);
                    l.setVisibility(View.GONE);
                }

                // Both vigi views get hide_anim with duration 0 and fillAfter, so its end state is
                // applied at once and kept. currentVigi and etapeVigiAlpha restart at 0, so the
                // first cycle fills firstVigiView.
                if (ICDataCache.arrayOfVigis != null && ICDataCache.arrayOfVigis.size() > 0) {
                    LinearLayout vigiLinearLayout = (LinearLayout) getView().findViewById(R.id.vigiView);
                    vigiLinearLayout.setVisibility(View.VISIBLE);

                    firstVigiView = (LinearLayout) getView().findViewById(R.id.firstVigiView);
                    secondVigiView = (LinearLayout) getView().findViewById(R.id.secondVigiView);
                    Animation alphaAnimation = AnimationUtils.loadAnimation(activity, R.anim.hide_anim);
                    alphaAnimation.setFillAfter(true);
                    alphaAnimation.setDuration(0);
                    secondVigiView.startAnimation(alphaAnimation);
                    firstVigiView.startAnimation(alphaAnimation);
                    etapeVigiAlpha = 0;

                    currentVigi = 0;

                    // Listener

                    vigiLinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            (new DownloadVN()).startTask();
                        }
                    });

                    // A tap on the panel fetches VN data and opens its screen. Each refreshAccueil
                    // posts a new start three seconds later; verrouVG makes that start return
                    // while an earlier cycle is still running.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            refreshVigi();
                        }
                    }, 3000);
                }

                // The BS panel appears only when a BS object has been cached by DownloadAccueil.
                if (ICDataCache.accueilBs != null) {
                    LinearLayout bsLinearLayout = (LinearLayout) getView().findViewById(R.id.bsView);
                    bsLinearLayout.setVisibility(View.VISIBLE);

                    pictoBSImageView = (ImageView) getView().findViewById(R.id.pictoBSImageView);
                    bsTextView = (TextView) getView().findViewById(R.id.bsTextView);
                    // With no images the picture is hidden; the text always shows the cached
                    // extract.
                    if (ICDataCache.accueilBs.getArrayOfImages().size() > 0) {
                        imageLoader.displayImage(ICDataCache.accueilBs.getArrayOfImages().get(0), pictoBSImageView);
                    } else {
                        pictoBSImageView.setVisibility(View.GONE);
                    }
                    bsTextView.setText(ICDataCache.accueilBs.getExtract());
                    currentBsPicto = 0;

                    // Listener

                    bsLinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            (new DownloadBS()).startTask();
                        }
                    });

                    // A tap fetches BS data and opens its screen. The picture rotation starts
                    // three seconds after the panel is filled.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            refreshBS();
                        }
                    }, 3000);
                }
            }
        });


    }

    /**
     * Only types TC, MA and WC lead to a fetch; any other type is ignored without feedback. The
     * shared loading layout is shown here and hidden by GetObservation when its answer arrives.
     */
    public void showObsBottomSheet(ICCarteObservation bs) {
        if (bs.getType().equals("TC") || bs.getType().equals("MA") || bs.getType().equals("WC")) {
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
            GetObservation downloadObs = new GetObservation();
            downloadObs.setCarteObservation(bs);
            downloadObs.startTask();
        }
    }

    /**
     * Reopens the observation remembered when the full-screen photo was last tapped; does nothing
     * before that has happened.
     */
    public void showObsBottomSheet() {
        if (currentCarteObservation != null) {
            showObsBottomSheet(currentCarteObservation);
        }
    }

    /**
     * One step of the rotating vigi panel: fills the hidden view with item currentVigi, fades out
     * the other view over 300 ms, fades the filled one in, then waits 3 s before the next item.
     * With three items, items 0, 1, 2, 0 are shown while the filled view alternates first, second,
     * first. With a single item the chain stops after showing it once.
     */
    public void refreshVigi() {
        if (isDestroy) {
            return;
        }

        if (verrouVG) {
            return;
        }

        verrouVG = true;

        // Precondition: arrayOfVigis is non-empty and currentVigi is in range; refreshAccueil only
        // starts the loop for a non-empty list and resets the index to 0.
        ICAccueilVigi v = ICDataCache.arrayOfVigis.get(currentVigi);
        if (etapeVigiAlpha == 0) {
            firstVigiView.removeAllViews();
        } else {
            secondVigiView.removeAllViews();
        }
        for (ICAccueilVigiPicto p : v.getArrayOfPictos()) {
            RelativeLayout finalRelativeLayout = new RelativeLayout(activity);
            // Each picto sits in a 40 dp square with a 5 dp left gap; the 30 dp image starts 5 dp
            // from the top, moved up to 0 when a red badge is present. Red badges sit at (25 dp,
            // 0) and orange ones at (25 dp, 25 dp), each 15 dp square and showing the count.
            LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(ICUtils.getValueInDP(activity, 40), ICUtils.getValueInDP(activity, 40));
            rparams.leftMargin = ICUtils.getValueInDP(activity, 5);
            finalRelativeLayout.setLayoutParams(rparams);
            ImageView pictoImageView = new ImageView(activity);
            RelativeLayout.LayoutParams pictoParams = new RelativeLayout.LayoutParams(ICUtils.getValueInDP(activity, 30), ICUtils.getValueInDP(activity, 30));
            pictoParams.leftMargin = ICUtils.getValueInDP(activity, 0);
            pictoParams.topMargin = ICUtils.getValueInDP(activity, 5);
            pictoImageView.setLayoutParams(pictoParams);
            finalRelativeLayout.addView(pictoImageView);
            imageLoader.displayImage(p.getImage(), pictoImageView);
            if (p.getNbRouge() > 0) {
                TextView rougeTextView = new TextView(activity);
                RelativeLayout.LayoutParams rougeParams = new RelativeLayout.LayoutParams(ICUtils.getValueInDP(activity, 15), ICUtils.getValueInDP(activity, 15));
                rougeParams.leftMargin = ICUtils.getValueInDP(activity, 25);
                rougeTextView.setLayoutParams(rougeParams);
                rougeTextView.setBackgroundResource(R.drawable.vigi_notif_red);
                rougeTextView.setShadowLayer(0, 1f, 1f, Color.parseColor("#7f000000"));
                rougeTextView.setTextColor(Color.WHITE);
                rougeTextView.setGravity(Gravity.CENTER);
                rougeTextView.setTextSize(11);
                rougeTextView.setText("" + p.getNbRouge());
                finalRelativeLayout.addView(rougeTextView);
                // The params object is already attached to the image, so changing its top margin
                // here still takes effect at the next layout pass.
                pictoParams.topMargin = ICUtils.getValueInDP(activity, 0);
            }

            if (p.getNbOrange() > 0) {
                TextView orangeTextView = new TextView(activity);
                RelativeLayout.LayoutParams orangeParams = new RelativeLayout.LayoutParams(ICUtils.getValueInDP(activity, 15), ICUtils.getValueInDP(activity, 15));
                orangeParams.leftMargin = ICUtils.getValueInDP(activity, 25);
                orangeParams.topMargin = ICUtils.getValueInDP(activity, 25);
                orangeTextView.setLayoutParams(orangeParams);
                orangeTextView.setBackgroundResource(R.drawable.vigi_notif_orange);
                orangeTextView.setShadowLayer(0, 1f, 1f, Color.parseColor("#7f000000"));
                orangeTextView.setTextColor(Color.WHITE);
                orangeTextView.setGravity(Gravity.CENTER);
                orangeTextView.setTextSize(11);
                orangeTextView.setText("" + p.getNbOrange());
                finalRelativeLayout.addView(orangeTextView);
            }

            if (etapeVigiAlpha == 0) {
                firstVigiView.addView(finalRelativeLayout);
            } else {
                secondVigiView.addView(finalRelativeLayout);
            }
        }

        // The vigi text fills the rest of the row, is 40 dp tall and wraps to at most three lines
        // after the pictos.
        TextView finalVigiTextView = new TextView(activity);
        LinearLayout.LayoutParams tparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ICUtils.getValueInDP(activity, 40));
        tparams.leftMargin = ICUtils.getValueInDP(activity, 5);
        tparams.rightMargin = ICUtils.getValueInDP(activity, 5);
        finalVigiTextView.setLayoutParams(tparams);
        finalVigiTextView.setMaxLines(3);
        finalVigiTextView.setShadowLayer(0, 1f, 1f, Color.parseColor("#7f000000"));
        finalVigiTextView.setTextColor(Color.WHITE);
        finalVigiTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        finalVigiTextView.setTextSize(10);
        finalVigiTextView.setText("" + v.getTexte());
        if (etapeVigiAlpha == 0) {
            firstVigiView.addView(finalVigiTextView);
        } else {
            secondVigiView.addView(finalVigiTextView);
        }

        // The fade-out targets the view not being filled: with etapeVigiAlpha 0 the first view was
        // just filled, so the second one fades.
        Animation alphaAnimation = AnimationUtils.loadAnimation(activity, R.anim.hide_anim);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(300);
        if (etapeVigiAlpha == 0) {
            secondVigiView.startAnimation(alphaAnimation);
        } else {
            firstVigiView.startAnimation(alphaAnimation);
        }
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs after the 300 ms fade-out: fades in the view just filled, flips
                // etapeVigiAlpha between 0 and 1 (reaching 2 wraps to 0) and schedules the next
                // step three seconds later.
                Animation alphaAnimation2 = AnimationUtils.loadAnimation(activity, R.anim.show_anim);
                alphaAnimation2.setFillAfter(true);
                alphaAnimation2.setDuration(300);
                if (etapeVigiAlpha == 0) {
                    firstVigiView.startAnimation(alphaAnimation2);
                } else {
                    secondVigiView.startAnimation(alphaAnimation2);
                }

                etapeVigiAlpha++;
                if (etapeVigiAlpha == 2) {
                    etapeVigiAlpha = 0;
                }
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // The index advances and wraps before the lock is released. With a single
                        // item the chain ends here instead of redrawing the same item every few
                        // seconds.
                        currentVigi++;
                        verrouVG = false;
                        if (currentVigi == ICDataCache.arrayOfVigis.size()) {
                            currentVigi = 0;
                        }
                        if (ICDataCache.arrayOfVigis.size() > 1) {
                            refreshVigi();
                        }
                    }
                }, 3000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Swaps the BS picture every three seconds with a 300 ms fade out and fade in. The index moves
     * before the first swap, so with three images the order after the initial image 0 is 1, 2, 0,
     * 1. With no images the index climbs without wrapping but is never read, since the fade-out
     * handler hides the view instead.
     */
    public void refreshBS() {
        if (isDestroy) {
            return;
        }

        if (verrouBS) {
            return;
        }

        // verrouBS stays set from here until the runnable three seconds later releases it and
        // immediately re-enters, so any other call in between, such as a second start posted by
        // refreshAccueil, returns at once.
        verrouBS = true;

        currentBsPicto++;

        if (currentBsPicto == ICDataCache.accueilBs.getArrayOfImages().size()) {
            currentBsPicto = 0;
        }

        Animation alphaAnimation = AnimationUtils.loadAnimation(activity, R.anim.hide_anim);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(300);
        pictoBSImageView.startAnimation(alphaAnimation);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (ICDataCache.accueilBs.getArrayOfImages().size() > 0) {
                    // The old image is cleared first so the previous picture doesn't linger while
                    // the next one loads.
                    pictoBSImageView.setImageDrawable(null);
                    imageLoader.displayImage(ICDataCache.accueilBs.getArrayOfImages().get(currentBsPicto), pictoBSImageView);
                    pictoBSImageView.setVisibility(View.VISIBLE);
                } else {
                    pictoBSImageView.setVisibility(View.GONE);
                }

                Animation alphaAnimation2 = AnimationUtils.loadAnimation(activity, R.anim.show_anim);
                alphaAnimation2.setFillAfter(true);
                alphaAnimation2.setDuration(300);
                pictoBSImageView.startAnimation(alphaAnimation2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The next step is posted regardless of image count; only isDestroy stops this loop.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                verrouBS = false;
                refreshBS();
            }
        }, 3000);
    }

    /**
     * Fills three forecast slots from the first ICAccueilPrev in ICDataCache. Slot n shows detail
     * n for n = 1, 2, 3, so detail 0 is not displayed, and a slot whose detail is missing keeps
     * what the layout had. Example: with three details, slots 1 and 2 are filled and slot 3 is
     * not. Every slot opens ICPrevisionsFragment for the same place.
     */
    public void showPrevi() {
        // The call is posted with a delay, so the view may be gone by the time it runs.
        if (getView() == null) {
            return;
        }

        Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/exo-bold.ttf");
        Typeface font2 = Typeface.createFromAsset(activity.getAssets(), "fonts/exo-regular.ttf");

        if (getView() == null) {
            return;
        }
        TextView nomPrev1Name = (TextView) getView().findViewById(R.id.nomPrev1Name);
        nomPrev1Name.setTypeface(font2);
        ImageView img1 = (ImageView) getView().findViewById(R.id.pictoPrev1ImageView);
        ImageView img2 = (ImageView) getView().findViewById(R.id.pictoPrev2ImageView);
        ImageView img3 = (ImageView) getView().findViewById(R.id.pictoPrev3ImageView);
        TextView minPrev1TextView = (TextView) getView().findViewById(R.id.tempPrev1MinTextView);
        TextView maxPrev1TextView = (TextView) getView().findViewById(R.id.tempPrev1MaxTextView);
        minPrev1TextView.setTypeface(font);
        maxPrev1TextView.setTypeface(font);
        TextView minPrev2TextView = (TextView) getView().findViewById(R.id.tempPrev2MinTextView);
        TextView maxPrev2TextView = (TextView) getView().findViewById(R.id.tempPrev2MaxTextView);
        minPrev2TextView.setTypeface(font);
        maxPrev2TextView.setTypeface(font);
        TextView minPrev3TextView = (TextView) getView().findViewById(R.id.tempPrev3MinTextView);
        TextView maxPrev3TextView = (TextView) getView().findViewById(R.id.tempPrev3MaxTextView);
        minPrev3TextView.setTypeface(font);
        maxPrev3TextView.setTypeface(font);

        TextView day1TextView = (TextView) getView().findViewById(R.id.nomPrev1TextView);
        day1TextView.setTypeface(font);
        TextView day2TextView = (TextView) getView().findViewById(R.id.nomPrev2TextView);
        day2TextView.setTypeface(font);
        TextView day3TextView = (TextView) getView().findViewById(R.id.nomPrev3TextView);
        day3TextView.setTypeface(font);

        TextView puie1TextView = (TextView) getView().findViewById(R.id.puiePrev1TextView);
        puie1TextView.setTypeface(font2);
        TextView vent1TextView = (TextView) getView().findViewById(R.id.ventPrev1TextView);
        vent1TextView.setTypeface(font2);

        TextView puie2TextView = (TextView) getView().findViewById(R.id.puiePrev2TextView);
        puie2TextView.setTypeface(font2);
        TextView vent2TextView = (TextView) getView().findViewById(R.id.ventPrev2TextView);
        vent2TextView.setTypeface(font2);

        TextView puie3TextView = (TextView) getView().findViewById(R.id.puiePrev3TextView);
        puie3TextView.setTypeface(font2);
        TextView vent3TextView = (TextView) getView().findViewById(R.id.ventPrev3TextView);
        vent3TextView.setTypeface(font2);


        final ICAccueilPrev accueilPrev = ICDataCache.arrayOfPrevis.get(0);

        nomPrev1Name.setText(accueilPrev.getName());

        if (accueilPrev.getArrayOfPrevisionsDetails().size() > 1) {
            imageLoader.displayImage(accueilPrev.getArrayOfPrevisionsDetails().get(1).getApresMidiImageUrl(), img1);
            // The day string is parsed as yyyy-MM-dd; if parsing fails the weekday label keeps its
            // previous text.
            SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date dateFinal = null;
            try {
                dateFinal = myFormat.parse(accueilPrev.getArrayOfPrevisionsDetails().get(1).getDay());
            } catch (ParseException e) {
            }
            // EEEE gives the full weekday name in the default locale, and its first letter is
            // upper-cased; for example 'mardi' becomes 'Mardi'.
            SimpleDateFormat ladateEtHeure = new SimpleDateFormat("EEEE");
            String dayS = dateFinal != null ? ladateEtHeure.format(dateFinal) : null;

            if (dayS != null) {
                day1TextView.setText(dayS.substring(0, 1).toUpperCase() + dayS.substring(1, dayS.length()));
            }

            // Temperatures, rain and wind are rounded to whole numbers and followed by the unit
            // label from preferences; 7.6 is shown as '8' plus that label.
            DecimalFormat df = new DecimalFormat("0");
            minPrev1TextView.setText(df.format(accueilPrev.getArrayOfPrevisionsDetails().get(1).getTemperatureMini()) + ICUtils.libelleForUnite(pref.unitTemperature()));
            maxPrev1TextView.setText(df.format(accueilPrev.getArrayOfPrevisionsDetails().get(1).getTemperatureMaxi()) + ICUtils.libelleForUnite(pref.unitTemperature()));

            puie1TextView.setText(df.format(accueilPrev.getArrayOfPrevisionsDetails().get(1).getCumulPluie()) + ICUtils.libelleForUnite(pref.unitPrec()));
            vent1TextView.setText(df.format(accueilPrev.getArrayOfPrevisionsDetails().get(1).getVentMax()) + ICUtils.libelleForUnite(pref.unitWind()));
        }

        if (accueilPrev.getArrayOfPrevisionsDetails().size() > 2) {
            imageLoader.displayImage(accueilPrev.getArrayOfPrevisionsDetails().get(2).getApresMidiImageUrl(), img2);
            SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date dateFinal = null;
            try {
                dateFinal = myFormat.parse(accueilPrev.getArrayOfPrevisionsDetails().get(2).getDay());
            } catch (ParseException e) {
            }
            SimpleDateFormat ladateEtHeure = new SimpleDateFormat("EEEE");
            String dayS = dateFinal != null ? ladateEtHeure.format(dateFinal) : null;
            if (dayS != null) {
                day2TextView.setText(dayS.substring(0, 1).toUpperCase() + dayS.substring(1, dayS.length()));
            }

            DecimalFormat df = new DecimalFormat("0");
            minPrev2TextView.setText(df.format(accueilPrev.getArrayOfPrevisionsDetails().get(2).getTemperatureMini()) + ICUtils.libelleForUnite(pref.unitTemperature()));
            maxPrev2TextView.setText(df.format(accueilPrev.getArrayOfPrevisionsDetails().get(2).getTemperatureMaxi()) + ICUtils.libelleForUnite(pref.unitTemperature()));


            puie2TextView.setText(df.format(accueilPrev.getArrayOfPrevisionsDetails().get(2).getCumulPluie()) + ICUtils.libelleForUnite(pref.unitPrec()));
            vent2TextView.setText(df.format(accueilPrev.getArrayOfPrevisionsDetails().get(2).getVentMax()) + ICUtils.libelleForUnite(pref.unitWind()));
        }

        if (accueilPrev.getArrayOfPrevisionsDetails().size() > 3) {
            imageLoader.displayImage(accueilPrev.getArrayOfPrevisionsDetails().get(3).getApresMidiImageUrl(), img3);
            SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date dateFinal = null;
            try {
                dateFinal = myFormat.parse(accueilPrev.getArrayOfPrevisionsDetails().get(3).getDay());
            } catch (ParseException e) {
            }
            SimpleDateFormat ladateEtHeure = new SimpleDateFormat("EEEE");
            String dayS = dateFinal != null ? ladateEtHeure.format(dateFinal) : null;

            if (dayS != null) {
                day3TextView.setText(dayS.substring(0, 1).toUpperCase() + dayS.substring(1, dayS.length()));
            }

            DecimalFormat df = new DecimalFormat("0");
            minPrev3TextView.setText(df.format(accueilPrev.getArrayOfPrevisionsDetails().get(3).getTemperatureMini()) + ICUtils.libelleForUnite(pref.unitTemperature()));
            maxPrev3TextView.setText(df.format(accueilPrev.getArrayOfPrevisionsDetails().get(3).getTemperatureMaxi()) + ICUtils.libelleForUnite(pref.unitTemperature()));

            puie3TextView.setText(df.format(accueilPrev.getArrayOfPrevisionsDetails().get(3).getCumulPluie()) + ICUtils.libelleForUnite(pref.unitPrec()));
            vent3TextView.setText(df.format(accueilPrev.getArrayOfPrevisionsDetails().get(3).getVentMax()) + ICUtils.libelleForUnite(pref.unitWind()));
        }

        RelativeLayout prev1Layout = (RelativeLayout) getView().findViewById(R.id.prev1Layout);
        RelativeLayout prev2Layout = (RelativeLayout) getView().findViewById(R.id.prev2Layout);
        RelativeLayout prev3Layout = (RelativeLayout) getView().findViewById(R.id.prev3Layout);

        // notResume keeps onResume from starting a new home download when the user comes back from
        // the forecast screen; activity.fragment records the pushed fragment for the host.
        prev1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = accueilPrev.getName();
                String pays = accueilPrev.getPays();
                ICPrevisionsFragment fragment = new ICPrevisionsFragment();
                fragment.name = name;
                fragment.pays = pays;
                notResume = true;
                fragment.geoid = accueilPrev.getGeoId();
                activity.fragment = fragment;
                activity.pushFragment(fragment, true);
            }
        });

        prev2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = accueilPrev.getName();
                String pays = accueilPrev.getPays();
                ICPrevisionsFragment fragment = new ICPrevisionsFragment();
                fragment.name = name;
                fragment.pays = pays;
                notResume = true;
                fragment.geoid = accueilPrev.getGeoId();
                activity.fragment = fragment;
                activity.pushFragment(fragment, true);
            }
        });

        prev3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = accueilPrev.getName();
                String pays = accueilPrev.getPays();
                ICPrevisionsFragment fragment = new ICPrevisionsFragment();
                fragment.name = name;
                fragment.pays = pays;
                notResume = true;
                fragment.geoid = accueilPrev.getGeoId();
                activity.fragment = fragment;
                activity.pushFragment(fragment, true);
            }
        });
    }

    public void clickOnViewPagerPrev() {

    }

    public void clickOnViewPagerObs() {

    }

    /**
     * Refresh map
     */

    public void refreshMap() {


        // Markers are fetched only while the temperature layer is on.
        if (!temperatureSelect) {
            return;
        }
        // Set before the request so camera moves during the fetch are dropped until showMarkers
        // clears it.
        isInRefreshMap = true;

        Calendar calendar = Calendar.getInstance();
        ICParametreObservation parametreObservation = new ICParametreObservation();
        ICAppPreferences pref = new ICAppPreferences(activity);

        // The request covers the visible region: latitudes come from the far-right and near-left
        // corners and longitudes from the far-left and near-right corners, each narrowed to float.
        VisibleRegion r = googleMap.getProjection().getVisibleRegion();
        parametreObservation.setMinLat((float) r.farRight.latitude);
        parametreObservation.setMaxLat((float) r.nearLeft.latitude);
        parametreObservation.setMinLon((float) r.farLeft.longitude);
        parametreObservation.setMaxLon((float) r.nearRight.longitude);

        // Zoom is truncated, so 6.8 is sent as 6. Date fields use the device's local calendar;
        // Calendar.MONTH starts at 0, so March is 2 and is sent as 3.
        parametreObservation.setZ((int) googleMap.getCameraPosition().zoom);
        parametreObservation.setYear(calendar.get(Calendar.YEAR));
        parametreObservation.setMonth(calendar.get(Calendar.MONTH) + 1);
        parametreObservation.setDay(calendar.get(Calendar.DAY_OF_MONTH));
        parametreObservation.setHour(calendar.get(Calendar.HOUR_OF_DAY));

        // The remaining parameters are fixed values and the user's display units.
        parametreObservation.setRetina(1);
        parametreObservation.setWebcams(false);
        parametreObservation.setUnitTemperature(pref.unitTemperature());
        parametreObservation.setUnitVis(pref.unitVis());
        parametreObservation.setUnitWind(pref.unitWind());
        parametreObservation.setUnitPrec(pref.unitPrec());
        parametreObservation.setUnitShow(pref.unitSnow());

        GetObservations o = new GetObservations();
        o.parametreObs = parametreObservation;
        o.startTask();

    }

    /**
     * Download observations
     */

    public class GetObservations extends ICAsyncTask {
        /**
         * Request built by refreshMap; it must be set before startTask, since doInBackground reads
         * it.
         */
        public ICParametreObservation parametreObs;
        public ICResultFlux resultFlux;

        /**
         * Only the request is made here; parsing and all map work wait for onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = ICObservationsWebServices.getObservations(parametreObs, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // A successful answer replaces arrayOfStations. Any other outcome keeps the previous
            // list, which is still redrawn below.
            if (resultFlux != null && resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK") && resultFlux.getDataArray() != null) {
                arrayOfStations = new ArrayList<ICCarteObservation>();
                // Each field is read in its own try, so a missing or mistyped field leaves only
                // that property at its default and the station is still added.
                for (int i = 0; i < resultFlux.getDataArray().length(); i++) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = (JSONObject) resultFlux.getDataArray().get(i);
                    } catch (JSONException e) {
                    }

                    ICCarteObservation bs = new ICCarteObservation();
                    try {
                        bs.setIcon(jsonObject.getString("icon"));
                    } catch (JSONException e) {
                    }
                    try {
                        bs.setIdStation(jsonObject.getString("id"));
                    } catch (JSONException e) {
                    }
                    try {
                        bs.setLat(jsonObject.getDouble("lat"));
                    } catch (JSONException e) {
                    }
                    try {
                        bs.setType(jsonObject.getString("type"));
                    } catch (JSONException e) {
                    }
                    try {
                        bs.setLon(jsonObject.getDouble("lon"));
                    } catch (JSONException e) {
                    }
                    try {
                        bs.setTime(jsonObject.getString("time"));
                    } catch (JSONException e) {
                    }
                    try {
                        // anchor and size are taken only when they hold exactly two entries, read
                        // as x then y and as width then height.
                        JSONArray anchors = jsonObject.getJSONArray("anchor");
                        if (anchors != null && anchors.length() == 2) {
                            bs.setAnchorX(anchors.getInt(0));
                            bs.setAnchorY(anchors.getInt(1));
                        }
                    } catch (JSONException e) {
                    }
                    try {
                        JSONArray anchors = jsonObject.getJSONArray("size");
                        if (anchors != null && anchors.length() == 2) {
                            bs.setWidthIcon(anchors.getInt(0));
                            bs.setHeightIcon(anchors.getInt(1));
                        }
                    } catch (JSONException e) {
                    }
                    try {
                        bs.setStid(jsonObject.getString("stid"));
                    } catch (JSONException e) {
                    }
                    arrayOfStations.add(bs);
                }
            }
            // Counters start from zero for every batch.
            cptImageToDownload = 0;
            cptImageDownloaded = 0;

            if (arrayOfStations == null) {
                isInRefreshMap = false;
                return;
            }
            // Icons not yet in the disc cache start downloading now, so by the time showMarkers
            // runs more of them are cached and can be decoded from disk directly.
            for (final ICCarteObservation s : arrayOfStations) {
                if (s.getIcon() != null && s.getIcon().length() > 0) {
                    File f = DiskCacheUtils.findInCache(s.getIcon(), ImageLoader.getInstance().getDiscCache());
                    if (f != null && f.exists()) {
                        // Already in the disc cache
                    } else {
                        cptImageToDownload++;
                        imageLoader.loadImage(s.getIcon(), new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                cptImageDownloaded++;

                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                cptImageDownloaded++;
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                                cptImageDownloaded++;
                            }
                        });
                    }
                }
            }

            // DownloadAllImages waits 100 ms and then calls showMarkers; icons still downloading
            // at that point go through the asynchronous path inside showMarkers.
            DownloadAllImages downloadAllImages = new DownloadAllImages();
            downloadAllImages.startTask();
        }

    }

    /**
     * Download all images
     */

    public class DownloadAllImages extends ICAsyncTask {
        /**
         * Only a 100 ms pause before onPostExecute calls showMarkers; an interrupted sleep just
         * ends the pause early.
         */
        @Override
        protected Void doInBackground(Void... params) {

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Draws whatever stations and cached icons are available after the pause.
            showMarkers();
        }
    }

    /**
     * Show markers obs
     */

    public void showMarkers() {
        // Every existing marker is removed and both lists are replaced before drawing, so markers
        // don't accumulate across refreshes.
        if (arrayOfMarkers != null) {
            for (Marker m : arrayOfMarkers) {
                m.remove();
            }
        }
        arrayOfMarkers = new ArrayList<>();
        markerInfos = new HashMap<>();
        // Returns before the isInRefreshMap reset at the end; GetObservations clears the flag
        // itself when there is no list.
        if (arrayOfStations == null) {
            return;
        }
        for (final ICCarteObservation carteStation : arrayOfStations) {
            // Stations without an icon get no marker.
            if (carteStation.getIcon() != null && carteStation.getIcon().length() > 0) {

                File f = DiskCacheUtils.findInCache(carteStation.getIcon(), ImageLoader.getInstance().getDiscCache());
                if (f != null && f.exists()) {
                    // An icon already in the disc cache is decoded from its file here, so that
                    // marker is added before this method returns.
                    Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    Marker m = null;
                    // Anchor (0.5, 0.5) centres the icon on the station's coordinates; the title
                    // is empty.
                    m = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(carteStation.getLat(), carteStation.getLon()))
                            .title("")
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromBitmap(myBitmap)));
                    arrayOfMarkers.add(m);
                    markerInfos.put(m, carteStation);
                } else {
                    // Otherwise the icon is loaded asynchronously and the marker is added when
                    // loading completes, which can be after isInRefreshMap is cleared; a failed or
                    // cancelled load leaves the station without a marker.
                    imageLoader.loadImage(carteStation.getIcon(), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            Marker m = null;
                            m = googleMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(carteStation.getLat(), carteStation.getLon()))
                                    .title("")
                                    .anchor(0.5f, 0.5f)
                                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                            arrayOfMarkers.add(m);
                            markerInfos.put(m, carteStation);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
                }
            }
        }
        // Cleared here, before pending icon loads finish, so the next camera move may start a new
        // fetch while markers are still arriving.
        isInRefreshMap = false;
    }

    /**
     * Fetches one observation by id, builds an ICDetailObservation from the answer and shows it in
     * an ICObsBottomSheetFragment. showObsBottomSheet sets the observation and shows the loading
     * layout before startTask; onPostExecute hides that layout first, and on a failed answer
     * nothing else happens.
     */
    public class GetObservation extends ICAsyncTask {
        private ICCarteObservation carteObservation;
        private ICResultFlux resultFlux;
        private ICDetailObservation detailObservation;


        /**
         * Must be called before startTask, since doInBackground reads the id from this
         * observation.
         */
        public void setCarteObservation(ICCarteObservation carteObservation) {
            this.carteObservation = carteObservation;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The id comes from getIdStation; for live rows that field holds the live entry's id.
            resultFlux = ICObservationsWebServices.getObservationWithId(carteObservation.getIdStation(), activity);
            return null;
        }


        @Override
        protected void onPostExecute(Void unused) {
            // Hidden before checking the result, so a failed request still clears the loading
            // layout.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (resultFlux != null && resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK") && resultFlux.getData() != null) {
                final JSONObject jsonObject = resultFlux.getData();
                detailObservation = new ICDetailObservation();
                try {
                    detailObservation.setCity(jsonObject.getString("city"));
                } catch (JSONException e1) {

                }
                try {
                    detailObservation.setDate(jsonObject.getString("date"));
                } catch (JSONException e1) {

                }
                try {
                    detailObservation.setElevation(jsonObject.getInt("elevation"));
                } catch (JSONException e1) {

                }
                try {
                    detailObservation.setLatitude(jsonObject.getDouble("latitude"));
                } catch (JSONException e1) {

                }
                try {
                    detailObservation.setLongitude(jsonObject.getDouble("longitude"));
                } catch (JSONException e1) {

                }
                try {
                    detailObservation.setLikes(jsonObject.getJSONObject("likes"));
                } catch (JSONException e1) {

                }
                // The literal 'null', in any case and with surrounding spaces, is stored as an
                // empty string so later length checks treat it as missing.
                try {
                    detailObservation.setPhoto(jsonObject.getString("photo"));
                    if (detailObservation.getPhoto().toLowerCase().trim().contentEquals("null")) {
                        detailObservation.setPhoto("");
                    }
                } catch (JSONException e1) {

                }
                try {
                    detailObservation.setPhotoFull(jsonObject.getString("photo_full"));
                    if (detailObservation.getPhotoFull().toLowerCase().trim().contentEquals("null")) {
                        detailObservation.setPhotoFull("");
                    }
                } catch (JSONException e1) {

                }
                try {
                    detailObservation.setText(jsonObject.getString("text"));
                } catch (JSONException e1) {

                }
                try {
                    detailObservation.setCountry(jsonObject.getString("country"));
                } catch (JSONException e1) {

                }
                try {
                    detailObservation.setUser(jsonObject.getString("user"));
                } catch (JSONException e1) {

                }
                try {
                    detailObservation.setAnimations(jsonObject.getJSONArray("animation"));
                } catch (JSONException e1) {

                }
                try {
                    detailObservation.setDepartement(jsonObject.getString("departement"));
                } catch (JSONException e1) {

                }
                try {
                    detailObservation.setImageFond(jsonObject.getString("image_fond"));
                } catch (JSONException e1) {

                }
                try {
                    detailObservation.setPictoBg(jsonObject.getString("picto_bg"));
                } catch (JSONException e1) {

                }

                try {
                    detailObservation.setImageFondUrl(jsonObject.getString("image_fond_url"));
                    if (detailObservation.getImageFondUrl().toLowerCase().trim().contentEquals("null")) {
                        detailObservation.setImageFondUrl("");
                    }
                } catch (JSONException e1) {

                }
                // 'pictos' may arrive as an array or as a single object; both forms end up as
                // entries in getPictos(), and an absent key leaves the list empty.
                JSONArray jsonArray = null;
                try {
                    jsonArray = jsonObject.getJSONArray("pictos");
                } catch (JSONException e1) {

                }

                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject url = null;
                        try {
                            url = (JSONObject) jsonArray.get(i);
                        } catch (JSONException e1) {

                        }
                        ICAccueilLivePicto picto = new ICAccueilLivePicto();
                        try {
                            picto.setPicto(url.getString("picto"));
                        } catch (JSONException e1) {
                        }
                        // value is tried as a string; if that fails it is read as a number and
                        // written with one decimal (3.14159 gives '3.1'), and failing that it
                        // becomes ''.
                        try {
                            picto.setValuePicto(url.getString("value"));
                        } catch (JSONException e1) {

                            try {
                                DecimalFormat dc2 = new DecimalFormat("0.0");
                                picto.setValuePicto(dc2.format(url.getDouble("value")) + "");
                            } catch (JSONException e2) {
                                picto.setValuePicto("");
                            }

                        }
                        // A missing unit becomes '' rather than staying unset.
                        try {
                            picto.setUnit(url.getString("unit"));
                        } catch (JSONException e1) {
                            picto.setUnit("");
                        }
                        try {
                            picto.setText(url.getString("text"));
                        } catch (JSONException e1) {

                        }
                        detailObservation.getPictos().add(picto);
                    }
                } else {
                    JSONObject object = null;
                    try {
                        object = jsonObject.getJSONObject("pictos");
                    } catch (JSONException e1) {

                    }
                    if (object != null) {
                        ICAccueilLivePicto picto = new ICAccueilLivePicto();
                        try {
                            picto.setPicto(object.getString("picto"));
                        } catch (JSONException e1) {
                        }
                        try {
                            picto.setValuePicto(object.getString("value"));
                        } catch (JSONException e1) {

                            try {
                                DecimalFormat dc2 = new DecimalFormat("0.0");
                                picto.setValuePicto(dc2.format(object.getDouble("value")) + "");
                            } catch (JSONException e2) {
                                picto.setValuePicto("");
                            }

                        }
                        try {
                            picto.setUnit(object.getString("unit"));
                        } catch (JSONException e1) {
                            picto.setUnit("");
                        }
                        try {
                            picto.setText(object.getString("text"));
                        } catch (JSONException e1) {

                        }
                        detailObservation.getPictos().add(picto);
                    }
                }

                // Each user who liked the observation becomes an ICDetailObservationUser with
                // pseudo, id and photo; entries that aren't objects are skipped.
                JSONObject likes = null;
                try {
                    likes = jsonObject.getJSONObject("likes");
                } catch (JSONException e1) {

                }
                if (likes != null) {
                    JSONArray users = null;
                    try {
                        users = likes.getJSONArray("users");
                    } catch (JSONException e1) {

                    }
                    if (users != null) {
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject object = null;

                            try {
                                object = (JSONObject) users.get(i);
                            } catch (JSONException e1) {

                            }
                            if (object != null) {
                                ICDetailObservationUser u = new ICDetailObservationUser();

                                try {
                                    u.setName(object.getString("pseudo"));
                                } catch (JSONException e1) {

                                }
                                try {
                                    u.setId(object.getInt("id"));
                                } catch (JSONException e1) {

                                }
                                try {
                                    u.setPhoto(object.getString("photo"));
                                } catch (JSONException e1) {

                                }
                                detailObservation.getUsers().add(u);
                            }
                        }
                    }
                }

                // Only with a full-size photo: the zoom is reset, the view is tagged with this
                // observation for its click handler in initViews, and the image starts loading
                // while the view stays hidden until showImageFull.
                if (detailObservation.getPhotoFull() != null && detailObservation.getPhotoFull().length() > 0) {
                    imgFullDisplay.resetZoom();
                    imgFullDisplay.setTag(carteObservation);
                    imageLoader.displayImage(detailObservation.getPhotoFull(), imgFullDisplay);
                }

                // The sheet receives this fragment, the tapped observation and the parsed detail;
                // its listener routes the three actions back here.
                ICObsBottomSheetFragment fragment = new ICObsBottomSheetFragment();
                fragment.setAccueilV3Fragment(ICAccueilV3Fragment.this);
                fragment.setCarteObservation(carteObservation);
                fragment.setDetailObservation(detailObservation);
                fragment.setOnObsBottomSheetFragmentListener(new ICObsBottomSheetFragment.OnObsBottomSheetFragmentListener() {
                    @Override
                    public void showImageFull(ICObsBottomSheetFragment obsBottomSheetFragment) {
                        imgFullDisplay.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void showReleves(ICObsBottomSheetFragment obsBottomSheetFragment) {
                        // stid links an observation to a station; an empty or 'null' value means
                        // there is none and the action does nothing.
                        if (carteObservation.getStid() != null && carteObservation.getStid().length() > 0 && !carteObservation.getStid().toLowerCase().trim().contentEquals("null")) {
                            ICCarteStation s = new ICCarteStation();
                            s.setIdGetStation(carteObservation.getStid());
                            ICDetailStationFragment fragment = new ICDetailStationFragment();
                            fragment.carteStation = s;
                            fragment.fragmentBackAccueil = ICAccueilV3Fragment.this;
                            fragment.lastDate = new Date();
                            activity.pushFragment(fragment, true);
                        }
                    }

                    @Override
                    public void showPublication(ICObsBottomSheetFragment obsBottomSheetFragment) {

                        activity.displayView(2);
                    }
                });
                // The sheet is shown through the activity's fragment manager, not this fragment's
                // child manager.
                fragment.show(activity.getSupportFragmentManager(), fragment.getTag());
            }
        }
    }

    /**
     * Other
     */

    public void loadTileSatelliteForYear(int year, int month, int day, int hour, int minute, ICLayer layer) {
        // Builds a signed tile template for one frame of a layer and swaps it in as the overlay at
        // zIndex 2. The foudre and radar methods below repeat the same steps with their own handle
        // field and zIndex.
        String tilesDate = layer.getTilesDate();
        String k1 = layer.getKey1();
        String k2 = layer.getKey2();
        String k3 = layer.getKey3();
        // The string to hash is key1, a space, the layer param, the year, the two-digit month, a
        // space, key2, a space, the two-digit day and hour, a space and key3. Example: param 'p',
        // month 3, day 7, hour 5 gives key1 + ' p' + year + '03 ' + key2 + ' 0705 ' + key3.
        String currentDate = k1 + " ";
        currentDate += layer.getParam();
        currentDate += year;
        if (month < 10) {
            currentDate += "0" + month;
        } else {
            currentDate += month;

        }
        currentDate += " ";
        currentDate += k2;
        currentDate += " ";
        if (day < 10) {
            currentDate += "0" + day;
        } else {
            currentDate += day;
        }
        if (hour < 10) {
            currentDate += "0" + hour;
        } else {
            currentDate += hour;
        }
        currentDate += " ";
        currentDate += k3;

        // The hex digest is turned back into bytes and Base64-encoded with URL-safe characters
        // ('+' to '-', '/' to '_') and no padding. An MD5 digest is 16 bytes, which encodes to 24
        // characters ending in '==', so 22 characters remain.
        String md5 = ICUtils.md5(currentDate);

        byte[] a = ICUtils.hexStringToByteArray(md5);
        String s = Base64.encodeToString(a, Base64.NO_WRAP);
        s = s.replace("+", "-");
        s = s.replace("/", "_");
        s = s.replace("=", "");

        // Date placeholders in tiles_date get zero-padded values, so minute 5 becomes '05', and
        // {md5} gets the token; {z}, {x} and {y} are left for each tile request.
        String tpl = tilesDate.replace("{year}", "" + year);
        String mysqlDate = year + "/";
        if (month < 10) {
            tpl = tpl.replace("{month}", "0" + month);
            mysqlDate += "0" + month + "/";
        } else {
            tpl = tpl.replace("{month}", "" + month);
            mysqlDate += month + "/";
        }

        if (day < 10) {
            tpl = tpl.replace("{day}", "0" + day);
            mysqlDate += "0" + day;
        } else {
            tpl = tpl.replace("{day}", "" + day);
            mysqlDate += day;
        }

        mysqlDate += " ";

        if (hour < 10) {
            tpl = tpl.replace("{hour}", "0" + hour);
            mysqlDate += "0" + hour + ":";
        } else {
            tpl = tpl.replace("{hour}", "" + hour);
            mysqlDate += hour + ":";
        }

        if (minute < 10) {
            tpl = tpl.replace("{minute}", "0" + minute);
            mysqlDate += "0" + minute;
        } else {
            tpl = tpl.replace("{minute}", "" + minute);
            mysqlDate += minute;
        }
        tpl = tpl.replace("{md5}", s);


        final String templateFinal = tpl;

        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date dateFinal = null;
        try {
            dateFinal = myFormat.parse(mysqlDate);
        } catch (ParseException e) {

        }

        TimeZone tz = TimeZone.getDefault();
        long now = new Date().getTime();
        int rawOffset = tz.getOffset(now) / 1000;
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateFinal);
        cal.add(Calendar.SECOND, rawOffset);

        // At request time {z}, {x} and {y} become %d and are filled by String.format in the
        // argument order z, x, y, so the template must list them in that order and hold no other
        // '%'. A template with '{x}/{y}/{z}' would receive the zoom in the x slot.
        TileProvider tileProviderD = new UrlTileProvider(512, 512) {
            @Override
            public URL getTileUrl(int x, int y, int z) {
                String s = templateFinal.replace("{z}", "%d");
                s = s.replace("{x}", "%d");
                s = s.replace("{y}", "%d");

                String s2 = String.format(s, z, x, y);
                try {
                    return new URL(s2);
                } catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
            }
        };

        TileOverlay newTileOverlay = null;

        // Same HD choice as in refreshAccueil: the canvas wrapper for 'ok' or for an unset setting
        // on a high-density screen.
        if ((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && pref.getVariable("tuiles_hd") == null) || "ok".equals(pref.getVariable("tuiles_hd"))) {
            final CanvasTileProvider provider = new CanvasTileProvider(tileProviderD);
            final TileOverlayOptions opts = new TileOverlayOptions()
                    .tileProvider(provider).zIndex(2);
            newTileOverlay = googleMap.addTileOverlay(opts);
        } else {
            final TileOverlayOptions opts = new TileOverlayOptions()
                    .tileProvider(tileProviderD).zIndex(2);
            newTileOverlay = googleMap.addTileOverlay(opts);

        }


        // The new overlay is added before the old one is removed, so the previous frame stays
        // visible until its replacement exists.
        if (currentTileOverlaySat != null) {
            currentTileOverlaySat.remove();
        }

        currentTileOverlaySat = newTileOverlay;
    }

    /**
     * Same construction as loadTileSatelliteForYear, installed at zIndex 4, above the radar
     * overlay, and tracked in currentTileOverlayFoudre.
     */
    public void loadTileFoudreForYear(int year, int month, int day, int hour, int minute, ICLayer layer) {
        String tilesDate = layer.getTilesDate();
        String k1 = layer.getKey1();
        String k2 = layer.getKey2();
        String k3 = layer.getKey3();
        String currentDate = k1 + " ";
        currentDate += layer.getParam();
        currentDate += year;
        if (month < 10) {
            currentDate += "0" + month;
        } else {
            currentDate += month;

        }
        currentDate += " ";
        currentDate += k2;
        currentDate += " ";
        if (day < 10) {
            currentDate += "0" + day;
        } else {
            currentDate += day;
        }
        if (hour < 10) {
            currentDate += "0" + hour;
        } else {
            currentDate += hour;
        }
        currentDate += " ";
        currentDate += k3;

        String md5 = ICUtils.md5(currentDate);

        byte[] a = ICUtils.hexStringToByteArray(md5);
        String s = Base64.encodeToString(a, Base64.NO_WRAP);
        s = s.replace("+", "-");
        s = s.replace("/", "_");
        s = s.replace("=", "");

        String tpl = tilesDate.replace("{year}", "" + year);
        String mysqlDate = year + "/";
        if (month < 10) {
            tpl = tpl.replace("{month}", "0" + month);
            mysqlDate += "0" + month + "/";
        } else {
            tpl = tpl.replace("{month}", "" + month);
            mysqlDate += month + "/";
        }

        if (day < 10) {
            tpl = tpl.replace("{day}", "0" + day);
            mysqlDate += "0" + day;
        } else {
            tpl = tpl.replace("{day}", "" + day);
            mysqlDate += day;
        }

        mysqlDate += " ";

        if (hour < 10) {
            tpl = tpl.replace("{hour}", "0" + hour);
            mysqlDate += "0" + hour + ":";
        } else {
            tpl = tpl.replace("{hour}", "" + hour);
            mysqlDate += hour + ":";
        }

        if (minute < 10) {
            tpl = tpl.replace("{minute}", "0" + minute);
            mysqlDate += "0" + minute;
        } else {
            tpl = tpl.replace("{minute}", "" + minute);
            mysqlDate += minute;
        }
        tpl = tpl.replace("{md5}", s);


        final String templateFinal = tpl;

        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date dateFinal = null;
        try {
            dateFinal = myFormat.parse(mysqlDate);
        } catch (ParseException e) {

        }

        TimeZone tz = TimeZone.getDefault();
        long now = new Date().getTime();
        int rawOffset = tz.getOffset(now) / 1000;
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateFinal);
        cal.add(Calendar.SECOND, rawOffset);

        TileProvider tileProviderD = new UrlTileProvider(512, 512) {
            @Override
            public URL getTileUrl(int x, int y, int z) {
                String s = templateFinal.replace("{z}", "%d");
                s = s.replace("{x}", "%d");
                s = s.replace("{y}", "%d");

                String s2 = String.format(s, z, x, y);
                try {
                    return new URL(s2 );
                } catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
            }
        };

        TileOverlay newTileOverlay = null;

        if ((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && pref.getVariable("tuiles_hd") == null) || "ok".equals(pref.getVariable("tuiles_hd"))) {
            final CanvasTileProvider provider = new CanvasTileProvider(tileProviderD);
            final TileOverlayOptions opts = new TileOverlayOptions()
                    .tileProvider(provider).zIndex(4);
            newTileOverlay = googleMap.addTileOverlay(opts);
        } else {
            final TileOverlayOptions opts = new TileOverlayOptions()
                    .tileProvider(tileProviderD).zIndex(4);
            newTileOverlay = googleMap.addTileOverlay(opts);

        }


        if (currentTileOverlayFoudre != null) {
            currentTileOverlayFoudre.remove();
        }

        currentTileOverlayFoudre = newTileOverlay;
    }

    /**
     * Same construction again at zIndex 3, between the satellite and foudre overlays, and tracked
     * in currentTileOverlayRadar.
     */
    public void loadTileRadarForYear(int year, int month, int day, int hour, int minute, ICLayer layer) {
        String tilesDate = layer.getTilesDate();
        String k1 = layer.getKey1();
        String k2 = layer.getKey2();
        String k3 = layer.getKey3();
        String currentDate = k1 + " ";
        currentDate += layer.getParam();
        currentDate += year;
        if (month < 10) {
            currentDate += "0" + month;
        } else {
            currentDate += month;

        }
        currentDate += " ";
        currentDate += k2;
        currentDate += " ";
        if (day < 10) {
            currentDate += "0" + day;
        } else {
            currentDate += day;
        }
        if (hour < 10) {
            currentDate += "0" + hour;
        } else {
            currentDate += hour;
        }
        currentDate += " ";
        currentDate += k3;

        String md5 = ICUtils.md5(currentDate);

        byte[] a = ICUtils.hexStringToByteArray(md5);
        String s = Base64.encodeToString(a, Base64.NO_WRAP);
        s = s.replace("+", "-");
        s = s.replace("/", "_");
        s = s.replace("=", "");

        String tpl = tilesDate.replace("{year}", "" + year);
        String mysqlDate = year + "/";
        if (month < 10) {
            tpl = tpl.replace("{month}", "0" + month);
            mysqlDate += "0" + month + "/";
        } else {
            tpl = tpl.replace("{month}", "" + month);
            mysqlDate += month + "/";
        }

        if (day < 10) {
            tpl = tpl.replace("{day}", "0" + day);
            mysqlDate += "0" + day;
        } else {
            tpl = tpl.replace("{day}", "" + day);
            mysqlDate += day;
        }

        mysqlDate += " ";

        if (hour < 10) {
            tpl = tpl.replace("{hour}", "0" + hour);
            mysqlDate += "0" + hour + ":";
        } else {
            tpl = tpl.replace("{hour}", "" + hour);
            mysqlDate += hour + ":";
        }

        if (minute < 10) {
            tpl = tpl.replace("{minute}", "0" + minute);
            mysqlDate += "0" + minute;
        } else {
            tpl = tpl.replace("{minute}", "" + minute);
            mysqlDate += minute;
        }
        tpl = tpl.replace("{md5}", s);


        final String templateFinal = tpl;

        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date dateFinal = null;
        try {
            dateFinal = myFormat.parse(mysqlDate);
        } catch (ParseException e) {

        }

        TimeZone tz = TimeZone.getDefault();
        long now = new Date().getTime();
        int rawOffset = tz.getOffset(now) / 1000;
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateFinal);
        cal.add(Calendar.SECOND, rawOffset);

        TileProvider tileProviderD = new UrlTileProvider(512, 512) {
            @Override
            public URL getTileUrl(int x, int y, int z) {
                String s = templateFinal.replace("{z}", "%d");
                s = s.replace("{x}", "%d");
                s = s.replace("{y}", "%d");

                String s2 = String.format(s, z, x, y);
                try {
                    return new URL(s2 );
                } catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
            }
        };

        TileOverlay newTileOverlay = null;

        if ((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && pref.getVariable("tuiles_hd") == null) || "ok".equals(pref.getVariable("tuiles_hd"))) {
            final CanvasTileProvider provider = new CanvasTileProvider(tileProviderD);
            final TileOverlayOptions opts = new TileOverlayOptions()
                    .tileProvider(provider).zIndex(3);
            newTileOverlay = googleMap.addTileOverlay(opts);
        } else {
            final TileOverlayOptions opts = new TileOverlayOptions()
                    .tileProvider(tileProviderD).zIndex(3);
            newTileOverlay = googleMap.addTileOverlay(opts);

        }


        if (currentTileOverlayRadar != null) {
            currentTileOverlayRadar.remove();
        }

        currentTileOverlayRadar = newTileOverlay;
    }

    /**
     * Load Accueil
     */

    public class DownloadAccueil extends ICAsyncTask {

        /**
         * Results of the requests made in doInBackground. They stay null when the reload is
         * skipped, and each parsing block below then does nothing, leaving ICDataCache and the
         * stored layers as they were.
         */
        public ICResultFlux resultFluxAccueil;
        public ICResultFlux resultFluxVN;
        public ICResultFlux resultFluxLive;
        public ICResultFlux resultFluxLayers;
        public ICResultFlux resultFluxBS;
        /**
         * Set before startTask to bypass the 180-second reload window.
         */
        public boolean forceDownload;


        /**
         * Both the network calls and all parsing into ICDataCache and the layer store happen here;
         * onPostExecute only dismisses the dialog and calls refreshAccueil.
         */
        @Override
        protected Void doInBackground(Void... params) {

            ICAppPreferences pref = new ICAppPreferences(activity);

            // Timestamps are in whole seconds. The feeds reload when more than 180 s have passed,
            // when no timestamp exists, when forceDownload is set or when both arrayOfObs and bs
            // are null. Example: saved 1,000 and now 1,150 gives diff 150, so nothing is fetched;
            // at 1,200 diff is 200 and a reload starts.
            int timeStampLoad = -1;
            if (pref.getVariable("accueil_flux_timestamp") != null) {
                timeStampLoad = Integer.parseInt(pref.getVariable("accueil_flux_timestamp"));
            }

            int time = (int) (new Date().getTime() / 1000);
            int diff = time - timeStampLoad;
            if (180 < diff || timeStampLoad == -1 || forceDownload || (ICDataCache.arrayOfObs == null && ICDataCache.bs == null)) {
                // The new timestamp is saved before the requests, so a failed download also starts
                // a fresh 180-second window.
                pref.saveVariable("accueil_flux_timestamp", "" + (int) (new Date().getTime() / 1000));
                ICAccueilParam accueilParam = new ICAccueilParam();
                accueilParam.setUnitTemperature(pref.unitTemperature());
                accueilParam.setUnitVis(pref.unitVis());
                accueilParam.setUnitWind(pref.unitWind());
                accueilParam.setUnitPrec(pref.unitPrec());
                accueilParam.setUnitSnow(pref.unitSnow());

                // Fixed graph sizes for the observation and forecast charts requested from the
                // server.
                accueilParam.setObsGraphHeight(100);
                accueilParam.setObsGraphWidth(200);
                accueilParam.setPrevGraphHeight(100);
                accueilParam.setPrevGraphWidth(100);

                accueilParam.setLatitude(pref.latitude());
                accueilParam.setLongitude(pref.longitude());

                // A non-empty accueil_station_defaut or accueil_previ_defaut preference is passed
                // as the forced station or forecast id; empty or unset values leave the choice to
                // the position sent.
                String stationParDefaut = pref.getVariable("accueil_station_defaut");
                if (stationParDefaut != null && !"".equals(stationParDefaut)) {
                    accueilParam.setForceStationId(stationParDefaut);
                }

                String previParDefaut = pref.getVariable("accueil_previ_defaut");
                if (previParDefaut != null && !"".equals(previParDefaut)) {
                    accueilParam.setForcePreviId(previParDefaut);
                }

                resultFluxAccueil = ICAccueilWebServices.getAccueil(accueilParam, activity);

                ICAccueilLiveParam liveParam = new ICAccueilLiveParam();
                liveParam.setUnitTemperature(pref.unitTemperature());
                liveParam.setUnitVis(pref.unitVis());
                liveParam.setUnitWind(pref.unitWind());
                liveParam.setUnitPrec(pref.unitPrec());
                liveParam.setUnitSnow(pref.unitSnow());
                liveParam.setLatitude(pref.latitude());
                liveParam.setLongitude(pref.longitude());
                // Up to 20 live entries with 100x80 thumbnails and 100x100 user pictures are
                // requested; the home screen displays only the first two.
                liveParam.setLimit(20);
                liveParam.setThumbWidth(100);
                liveParam.setThumbHeight(80);
                liveParam.setUserpicWidth(100);
                liveParam.setUserpicHeight(100);

                resultFluxLive = ICAccueilWebServices.getAccueilLive(liveParam, activity);

                // The layer list feeds the stored layers that the nuage, pluie and orage toggles
                // read.
                resultFluxLayers = ICCartesWebServices.getLayers(activity);
            }

            if (resultFluxAccueil != null && resultFluxAccueil.getStatus() != null && resultFluxAccueil.getStatus().equals("OK") && resultFluxAccueil.getData() != null) {
                JSONObject specialMessageObject = null;
                try {
                    System.out.println("special_message_reading...");
                    // A missing or JSON-null special_message clears the flag; otherwise its four
                    // fields are copied and refreshAccueil decides whether to show them.
                    if (resultFluxAccueil.getData().isNull("special_message") == true) {
                        ICDataCache.message_special = false;
                    } else {
                        System.out.println("special_message_notnull...");
                        specialMessageObject = resultFluxAccueil.getData().getJSONObject("special_message");
                        ICDataCache.message_special = true;
                        ICDataCache.message_special_button = specialMessageObject.getString("button_text");
                        ICDataCache.message_special_key = specialMessageObject.getString("key");
                        ICDataCache.message_special_url = specialMessageObject.getString("button_url");
                        ICDataCache.message_special_text = specialMessageObject.getString("text");
                    }
                } catch (JSONException e) {
                }


                JSONObject jsonObject = null;
                try {
                    jsonObject = resultFluxAccueil.getData().getJSONObject("bs");
                } catch (JSONException e) {

                }
                // The new ICAccueilBs is stored in the cache before its fields are filled; a
                // missing id becomes 0 and missing strings ''. If the feed has no 'bs' object the
                // previously cached one stays.
                if (jsonObject != null) {
                    ICAccueilBs bs = new ICAccueilBs();
                    ICDataCache.accueilBs = bs;
                    try {
                        bs.setIdBS(jsonObject.getInt("id"));
                    } catch (JSONException e) {
                        bs.setIdBS(0);
                    }
                    try {
                        bs.setDateMaj(jsonObject.getString("dh_mise_a_jour"));
                    } catch (JSONException e) {
                        bs.setDateMaj("");
                    }
                    try {
                        bs.setExtract(jsonObject.getString("extract"));
                    } catch (JSONException e) {
                        bs.setExtract("");
                    }

                    JSONArray bsArray = null;
                    try {
                        bsArray = jsonObject.getJSONArray("images_defilantes");
                    } catch (JSONException e) {

                    }
                    // Every string in images_defilantes is added in order; non-string entries are
                    // skipped by the cast failing inside the try or by the JSON exception.
                    if (bsArray != null) {
                        for (int i = 0; i < bsArray.length(); i++) {
                            try {
                                String image = (String) jsonObject.getJSONArray("images_defilantes").get(i);
                                bs.getArrayOfImages().add(image);
                            } catch (JSONException e) {

                            }
                        }
                    }
                }

                JSONArray obsArray = null;
                try {
                    obsArray = resultFluxAccueil.getData().getJSONArray("obs");
                } catch (JSONException e) {

                }
                // The list is replaced only when the feed contains 'obs'. Missing numbers are
                // stored as -99999, the value the obs panel tests for, and missing strings as ''.
                if (obsArray != null) {
                    ICDataCache.arrayOfObs = new ArrayList<>();
                    for (int i = 0; i < obsArray.length(); i++) {
                        JSONObject object = null;
                        try {
                            object = (JSONObject) obsArray.get(i);
                        } catch (JSONException e) {
                        }
                        ICAccueilObs obs = new ICAccueilObs();
                        try {
                            obs.setIdStation(object.getString("id"));
                        } catch (JSONException e) {
                            obs.setIdStation("");
                        }
                        try {
                            obs.setLibelle(object.getString("libelle"));
                        } catch (JSONException e) {
                            obs.setLibelle("");
                        }
                        try {
                            obs.setPartial(object.getBoolean("partial"));
                        } catch (JSONException e) {
                            obs.setPartial(false);
                        }
                        try {
                            obs.setTemperature(object.getDouble("temperature"));
                        } catch (JSONException e) {
                            obs.setTemperature(-99999);
                        }
                        try {
                            obs.setHumidite(object.getDouble("humidite"));
                        } catch (JSONException e) {
                            obs.setHumidite(-99999);
                        }
                        try {
                            obs.setPression(object.getDouble("pression"));
                        } catch (JSONException e) {
                            obs.setPression(-99999);
                        }
                        try {
                            obs.setPluie(object.getDouble("pluie"));
                        } catch (JSONException e) {
                            obs.setPluie(-99999);
                        }
                        try {
                            obs.setPluiePeriode(object.getInt("pluie_periode"));
                        } catch (JSONException e) {
                            obs.setPluiePeriode(-99999);
                        }
                        try {
                            obs.setVentMoyen(object.getDouble("vent_moyen"));
                        } catch (JSONException e) {
                            obs.setVentMoyen(-99999);
                        }
                        try {
                            obs.setVentRafales(object.getDouble("vent_rafales"));
                        } catch (JSONException e) {
                            obs.setVentRafales(-99999);
                        }
                        try {
                            obs.setPicto(object.getString("picto"));
                        } catch (JSONException e) {
                            obs.setPicto("");
                        }

                        try {
                            obs.setHeureLocale(object.getString("dh_loc"));
                        } catch (JSONException e) {
                            obs.setHeureLocale("");
                        }

                        try {
                            obs.setTemps(object.getString("temps"));
                        } catch (JSONException e) {
                            obs.setTemps("");
                        }

                        try {
                            obs.setGraph(object.getString("graph"));
                        } catch (JSONException e) {
                            obs.setGraph("");
                        }

                        try {
                            obs.setGraphLine(object.getString("graph_line"));
                        } catch (JSONException e) {
                            obs.setGraphLine("");
                        }

                        ICDataCache.arrayOfObs.add(obs);
                    }
                }

                JSONArray prevArray = null;
                try {
                    prevArray = resultFluxAccueil.getData().getJSONArray("previ");
                } catch (JSONException e) {

                }

                // Each forecast carries a 'prevision' array of day details; showPrevi later reads
                // entries 1 to 3 of the first forecast.
                if (prevArray != null) {
                    ICDataCache.arrayOfPrevis = new ArrayList<>();
                    for (int i = 0; i < prevArray.length(); i++) {
                        JSONObject object = null;
                        try {
                            object = (JSONObject) prevArray.get(i);
                        } catch (JSONException e) {
                        }
                        ICAccueilPrev prev = new ICAccueilPrev();
                        try {
                            prev.setOutOfBounds(object.getBoolean("out_of_bounds"));
                        } catch (JSONException e) {
                            prev.setOutOfBounds(false);
                        }
                        try {
                            prev.setGeoId(object.getInt("geoid"));
                        } catch (JSONException e) {
                            prev.setGeoId(0);
                        }
                        try {
                            prev.setName(object.getString("name"));
                        } catch (JSONException e) {
                            prev.setName("");
                        }
                        try {
                            prev.setPartial(object.getBoolean("partial"));
                        } catch (JSONException e) {
                            prev.setPartial(false);
                        }
                        try {
                            prev.setGraph(object.getString("graph"));
                        } catch (JSONException e) {
                            prev.setGraph("");
                        }
                        try {
                            prev.setPays(object.getString("pays"));
                        } catch (JSONException e) {
                            prev.setPays("");
                        }

                        // Details are appended in the server's order, so the index used by
                        // showPrevi follows that order.
                        JSONArray prevDetailsArray = null;
                        try {
                            prevDetailsArray = object.getJSONArray("prevision");
                        } catch (JSONException e) {

                        }
                        if (prevDetailsArray != null) {
                            for (int j = 0; j < prevDetailsArray.length(); j++) {
                                JSONObject prevDetailsObject = null;
                                try {
                                    prevDetailsObject = (JSONObject) prevDetailsArray.get(j);
                                } catch (JSONException e) {
                                }
                                ICAccueilPrevDetail prevDetail = new ICAccueilPrevDetail();
                                try {
                                    prevDetail.setDay(prevDetailsObject.getString("day"));
                                } catch (JSONException e) {
                                    prevDetail.setDay("");
                                }

                                try {
                                    prevDetail.setTemps(prevDetailsObject.getString("temps"));
                                } catch (JSONException e) {
                                    prevDetail.setTemps("");
                                }

                                JSONObject temperatureObject = null;
                                try {
                                    temperatureObject = prevDetailsObject.getJSONObject("temperature");
                                } catch (JSONException e) {

                                }
                                // A missing mini or maxi becomes 0; when the whole temperature
                                // object is absent both keep the model's defaults.
                                if (temperatureObject != null) {
                                    try {
                                        prevDetail.setTemperatureMini(temperatureObject.getDouble("mini"));
                                    } catch (JSONException e) {
                                        prevDetail.setTemperatureMini(0d);
                                    }
                                    try {
                                        prevDetail.setTemperatureMaxi(temperatureObject.getDouble("maxi"));
                                    } catch (JSONException e) {
                                        prevDetail.setTemperatureMaxi(0d);
                                    }
                                }

                                try {
                                    prevDetail.setCumulPluie(prevDetailsObject.getDouble("cumul_pluie"));
                                } catch (JSONException e) {
                                    prevDetail.setCumulPluie(0d);
                                }

                                try {
                                    prevDetail.setVentMax(prevDetailsObject.getInt("vent_max"));
                                } catch (JSONException e) {
                                    prevDetail.setVentMax(0);
                                }

                                // Morning and afternoon image URLs are stored; showPrevi displays
                                // only the afternoon one.
                                JSONObject matinObject = null;
                                try {
                                    matinObject = prevDetailsObject.getJSONObject("matin");
                                } catch (JSONException e) {

                                }
                                if (matinObject != null) {
                                    try {
                                        prevDetail.setMatinImageUrl(matinObject.getString("image_url"));
                                    } catch (JSONException e) {
                                        prevDetail.setMatinImageUrl("");
                                    }
                                }

                                JSONObject apresMidiObject = null;
                                try {
                                    apresMidiObject = prevDetailsObject.getJSONObject("apres_midi");
                                } catch (JSONException e) {

                                }
                                if (apresMidiObject != null) {
                                    try {
                                        prevDetail.setApresMidiImageUrl(apresMidiObject.getString("image_url"));
                                    } catch (JSONException e) {
                                        prevDetail.setApresMidiImageUrl("");
                                    }
                                }
                                prev.getArrayOfPrevisionsDetails().add(prevDetail);
                            }
                        }
                        ICDataCache.arrayOfPrevis.add(prev);
                    }
                }

                JSONArray vigiArray = null;
                try {
                    vigiArray = resultFluxAccueil.getData().getJSONArray("vigi");
                } catch (JSONException e) {

                }

                // Each vigi has a text and pictos with orange and red counts defaulting to 0;
                // refreshVigi draws a badge only for counts above 0.
                if (vigiArray != null) {
                    ICDataCache.arrayOfVigis = new ArrayList<>();
                    for (int i = 0; i < vigiArray.length(); i++) {
                        JSONObject vigiObject = null;
                        try {
                            vigiObject = (JSONObject) vigiArray.get(i);
                        } catch (JSONException e) {
                        }

                        ICAccueilVigi vigi = new ICAccueilVigi();
                        try {
                            vigi.setTexte(vigiObject.getString("texte"));
                        } catch (JSONException e) {
                            vigi.setTexte("");
                        }

                        JSONArray pictoArray = null;
                        try {
                            pictoArray = vigiObject.getJSONArray("pictos");
                        } catch (JSONException e) {

                        }

                        if (pictoArray != null) {
                            for (int j = 0; j < pictoArray.length(); j++) {
                                JSONObject pictoObject = null;
                                try {
                                    pictoObject = (JSONObject) pictoArray.get(j);
                                } catch (JSONException e) {
                                }

                                ICAccueilVigiPicto picto = new ICAccueilVigiPicto();
                                try {
                                    picto.setImage(pictoObject.getString("image"));
                                } catch (JSONException e) {
                                    picto.setImage("");
                                }
                                try {
                                    picto.setNbOrange(pictoObject.getInt("nb_orange"));
                                } catch (JSONException e) {
                                    picto.setNbOrange(0);
                                }
                                try {
                                    picto.setNbRouge(pictoObject.getInt("nb_rouge"));
                                } catch (JSONException e) {
                                    picto.setNbRouge(0);
                                }
                                vigi.getArrayOfPictos().add(picto);
                            }
                        }
                        ICDataCache.arrayOfVigis.add(vigi);
                    }
                }
            }

            // The live list is replaced whenever the live request succeeds; missing strings become
            // ''.
            if (resultFluxLive != null && resultFluxLive.getStatus() != null && resultFluxLive.getStatus().equals("OK") && resultFluxLive.getDataArray() != null) {
                JSONArray obsArray = resultFluxLive.getDataArray();
                ICDataCache.arrayOfLivesAccueil = new ArrayList<>();
                for (int i = 0; i < obsArray.length(); i++) {
                    JSONObject object = null;
                    try {
                        object = (JSONObject) obsArray.get(i);
                    } catch (JSONException e) {
                    }
                    ICAccueilLive obs = new ICAccueilLive();

                    try {
                        obs.setCity(object.getString("city"));
                    } catch (JSONException e) {
                        obs.setCity("");
                    }
                    try {
                        obs.setDate(object.getString("date"));
                    } catch (JSONException e) {
                        obs.setDate("");
                    }
                    try {
                        obs.setIdLive(object.getString("id"));
                    } catch (JSONException e) {
                        obs.setIdLive("");
                    }
                    try {
                        obs.setPhoto(object.getString("photos"));
                    } catch (JSONException e) {
                        obs.setPhoto("");
                    }
                    try {
                        obs.setText(object.getString("text"));
                    } catch (JSONException e) {
                        obs.setText("");
                    }
                    try {
                        obs.setType(object.getString("type"));
                    } catch (JSONException e) {
                        obs.setType("");
                    }
                    try {
                        obs.setUser(object.getString("user"));
                    } catch (JSONException e) {
                        obs.setUser("");
                    }
                    try {
                        obs.setUserpic(object.getString("userpic"));
                    } catch (JSONException e) {
                        obs.setUserpic("");
                    }

                    JSONArray pictoArray = null;
                    try {
                        pictoArray = object.getJSONArray("pictos");
                    } catch (JSONException e) {

                    }
                    if (pictoArray != null) {
                        for (int j = 0; j < pictoArray.length(); j++) {
                            JSONObject pictoObject = null;
                            try {
                                pictoObject = (JSONObject) pictoArray.get(j);
                            } catch (JSONException e) {
                            }

                            ICAccueilLivePicto picto = new ICAccueilLivePicto();
                            try {
                                picto.setPicto(pictoObject.getString("picto"));
                            } catch (JSONException e) {
                                picto.setPicto("");
                            }

                            // value is taken as a string, then as a number appended unformatted
                            // (3.5 gives '3.5'), then as ''.
                            try {
                                picto.setValuePicto(pictoObject.getString("value"));
                            } catch (JSONException e) {

                                try {
                                    picto.setValuePicto(pictoObject.getDouble("value") + "");
                                } catch (JSONException e2) {
                                    picto.setValuePicto("");
                                }
                            }

                            try {
                                picto.setUnit(pictoObject.getString("unit"));
                            } catch (JSONException e) {
                                picto.setUnit("");
                            }

                            obs.getArrayOfPictos().add(picto);
                        }
                    }
                    ICDataCache.arrayOfLivesAccueil.add(obs);
                }
            }

            // Each layer is parsed with defaults for missing values ('' for strings, false for
            // flags, 0 for numbers) and then saved through ICLayersDAO, from which getSatLayer,
            // getRadarLayerWithParam and getFoudreLayer read later.
            if (resultFluxLayers != null && resultFluxLayers.getStatus() != null && resultFluxLayers.getStatus().equals("OK") && resultFluxLayers.getDataArray() != null) {
                ArrayList<ICLayer> arrayOfLayers = new ArrayList<>();
                JSONArray dataArray = resultFluxLayers.getDataArray();
                for (int j = 0; j < dataArray.length(); j++) {
                    JSONObject dataObject = null;
                    try {
                        dataObject = (JSONObject) dataArray.get(j);
                    } catch (JSONException e) {
                    }

                    ICLayer layerObject = new ICLayer();

                    try {
                        layerObject.setType(dataObject.getString("type"));
                    } catch (JSONException e) {
                        layerObject.setType("");
                    }
                    try {
                        layerObject.setParam(dataObject.getString("param"));
                    } catch (JSONException e) {
                        layerObject.setParam("");
                    }
                    try {
                        layerObject.setLegend(dataObject.getString("legend"));
                    } catch (JSONException e) {
                        layerObject.setLegend("");
                    }
                    try {
                        layerObject.setName(dataObject.getString("name"));
                    } catch (JSONException e) {
                        layerObject.setName("");
                    }
                    try {
                        layerObject.setKey1(dataObject.getString("key1"));
                    } catch (JSONException e) {
                        layerObject.setKey1("");
                    }
                    try {
                        layerObject.setKey2(dataObject.getString("key2"));
                    } catch (JSONException e) {
                        layerObject.setKey2("");
                    }
                    try {
                        layerObject.setKey3(dataObject.getString("key3"));
                    } catch (JSONException e) {
                        layerObject.setKey3("");
                    }
                    try {
                        layerObject.setMarkers(dataObject.getBoolean("markers"));
                    } catch (JSONException e) {
                        layerObject.setMarkers(false);
                    }
                    try {
                        layerObject.setOverlay(dataObject.getBoolean("overlay"));
                    } catch (JSONException e) {
                        layerObject.setOverlay(false);
                    }
                    try {
                        layerObject.setUseOverlay(dataObject.getString("use_overlay"));
                    } catch (JSONException e) {
                        layerObject.setUseOverlay("");
                    }


                    // static_images holds dated image lists; each entry becomes an
                    // ICLayerStaticImage with date and url, '' when missing.
                    JSONObject staticImagesObject = null;
                    try {
                        staticImagesObject = dataObject.getJSONObject("static_images");
                    } catch (JSONException e) {

                    }
                    if (staticImagesObject != null) {
                        try {
                            layerObject.setHasVisible(staticImagesObject.getBoolean("has_visible"));
                        } catch (JSONException e) {
                            layerObject.setHasVisible(false);
                        }


                        JSONArray infraredArray = null;
                        try {
                            infraredArray = staticImagesObject.getJSONArray("infrared");
                        } catch (JSONException e) {

                        }

                        if (infraredArray != null) {
                            for (int k = 0; k < infraredArray.length(); k++) {
                                JSONObject staticImageObject = null;
                                try {
                                    staticImageObject = (JSONObject) infraredArray.get(k);
                                } catch (JSONException e) {

                                }
                                ICLayerStaticImage staticImage = new ICLayerStaticImage();
                                try {
                                    staticImage.setDate(staticImageObject.getString("date"));
                                } catch (JSONException e) {
                                    staticImage.setDate("");
                                }
                                try {
                                    staticImage.setUrl(staticImageObject.getString("url"));
                                } catch (JSONException e) {
                                    staticImage.setUrl("");
                                }
                                layerObject.getArrayOfInfrared().add(staticImage);
                            }
                        }

                        JSONArray visibleArray = null;
                        try {
                            visibleArray = staticImagesObject.getJSONArray("visible");
                        } catch (JSONException e) {

                        }

                        if (visibleArray != null) {
                            for (int k = 0; k < visibleArray.length(); k++) {
                                JSONObject staticImageObject = null;
                                try {
                                    staticImageObject = (JSONObject) visibleArray.get(k);
                                } catch (JSONException e) {

                                }
                                ICLayerStaticImage staticImage = new ICLayerStaticImage();
                                try {
                                    staticImage.setDate(staticImageObject.getString("date"));
                                } catch (JSONException e) {
                                    staticImage.setDate("");
                                }
                                try {
                                    staticImage.setUrl(staticImageObject.getString("url"));
                                } catch (JSONException e) {
                                    staticImage.setUrl("");
                                }
                                layerObject.getArrayOfVisible().add(staticImage);
                            }
                        }

                        JSONArray radarArray = null;
                        try {
                            radarArray = staticImagesObject.getJSONArray("radar");
                        } catch (JSONException e) {

                        }

                        if (radarArray != null) {
                            for (int k = 0; k < radarArray.length(); k++) {
                                JSONObject staticImageObject = null;
                                try {
                                    staticImageObject = (JSONObject) radarArray.get(k);
                                } catch (JSONException e) {

                                }
                                ICLayerStaticImage staticImage = new ICLayerStaticImage();
                                try {
                                    staticImage.setDate(staticImageObject.getString("date"));
                                } catch (JSONException e) {
                                    staticImage.setDate("");
                                }
                                try {
                                    staticImage.setUrl(staticImageObject.getString("url"));
                                } catch (JSONException e) {
                                    staticImage.setUrl("");
                                }
                                layerObject.getArrayOfVisible().add(staticImage);
                            }
                        }


                        JSONArray foudreArray = null;
                        try {
                            foudreArray = staticImagesObject.getJSONArray("foudre");
                        } catch (JSONException e) {

                        }

                        if (foudreArray != null) {
                            for (int k = 0; k < foudreArray.length(); k++) {
                                JSONObject staticImageObject = null;

                                try {
                                    staticImageObject = (JSONObject) foudreArray.get(k);
                                } catch (JSONException e) {

                                }

                                ICLayerStaticImage staticImage = new ICLayerStaticImage();
                                try {
                                    staticImage.setDate(staticImageObject.getString("date"));
                                } catch (JSONException e) {
                                    staticImage.setDate("");
                                }

                                try {
                                    staticImage.setUrl(staticImageObject.getString("url"));
                                } catch (JSONException e) {
                                    staticImage.setUrl("");
                                }
                                layerObject.getArrayOfVisible().add(staticImage);
                            }
                        }
                    }


                    // last holds the time of the newest frame; the loadTile methods receive these
                    // five values. A missing object sets all five to 0.
                    JSONObject lastObject = null;
                    try {
                        lastObject = dataObject.getJSONObject("last");
                    } catch (JSONException e) {

                    }

                    if (lastObject != null) {
                        try {
                            layerObject.setLastDay(lastObject.getInt("day"));
                        } catch (JSONException e) {
                            layerObject.setLastDay(0);
                        }

                        try {
                            layerObject.setLastHour(lastObject.getInt("hour"));
                        } catch (JSONException e) {
                            layerObject.setLastHour(0);
                        }

                        try {
                            layerObject.setLastMinute(lastObject.getInt("minute"));
                        } catch (JSONException e) {
                            layerObject.setLastMinute(0);
                        }

                        try {
                            layerObject.setLastMonth(lastObject.getInt("month"));
                        } catch (JSONException e) {
                            layerObject.setLastMonth(0);
                        }

                        try {
                            layerObject.setLastYear(lastObject.getInt("year"));
                        } catch (JSONException e) {
                            layerObject.setLastYear(0);
                        }
                    } else {
                        layerObject.setLastDay(0);
                        layerObject.setLastHour(0);
                        layerObject.setLastMinute(0);
                        layerObject.setLastMonth(0);
                        layerObject.setLastYear(0);
                    }

                    JSONObject archiveObject = null;
                    try {
                        archiveObject = dataObject.getJSONObject("archive");
                    } catch (JSONException e) {

                    }

                    // Archive, future and zoom settings default to 0 both for a missing object and
                    // for a missing field inside it.
                    if (archiveObject != null) {
                        try {
                            layerObject.setArchiveAvailable(archiveObject.getInt("available"));
                        } catch (JSONException e) {
                            layerObject.setArchiveAvailable(0);
                        }

                        try {
                            layerObject.setArchiveStepMinutes(archiveObject.getInt("step_minutes"));
                        } catch (JSONException e) {
                            layerObject.setArchiveStepMinutes(0);
                        }
                    } else {
                        layerObject.setArchiveAvailable(0);
                        layerObject.setArchiveStepMinutes(0);
                    }

                    JSONObject futureObject = null;
                    try {
                        futureObject = dataObject.getJSONObject("future");
                    } catch (JSONException e) {

                    }

                    if (futureObject != null) {
                        try {
                            layerObject.setFutureAvalaible(futureObject.getInt("available"));
                        } catch (JSONException e) {
                            layerObject.setFutureAvalaible(0);
                        }

                        try {
                            layerObject.setFutureStepMinutes(futureObject.getInt("step_minutes"));
                        } catch (JSONException e) {
                            layerObject.setFutureStepMinutes(0);
                        }
                    } else {
                        layerObject.setFutureAvalaible(0);
                        layerObject.setFutureStepMinutes(0);
                    }

                    JSONObject zoomObject = null;
                    try {
                        zoomObject = dataObject.getJSONObject("zoom");
                    } catch (JSONException e) {

                    }
                    if (zoomObject != null) {
                        try {
                            layerObject.setZoomMax(zoomObject.getInt("max"));
                        } catch (JSONException e) {
                            layerObject.setZoomMax(0);
                        }

                        try {
                            layerObject.setZoomMin(zoomObject.getInt("min"));
                        } catch (JSONException e) {
                            layerObject.setZoomMin(0);
                        }
                    } else {
                        layerObject.setZoomMax(0);
                        layerObject.setZoomMin(0);
                    }


                    // tiles_date is the template that the loadTile methods fill with date
                    // placeholders and the signed token.
                    try {
                        layerObject.setTiles(dataObject.getString("tiles"));
                    } catch (JSONException e) {
                        layerObject.setTiles("");
                    }
                    try {
                        layerObject.setTilesDate(dataObject.getString("tiles_date"));
                    } catch (JSONException e) {
                        layerObject.setTilesDate("");
                    }


                    arrayOfLayers.add(layerObject);
                }

                // Stored layers are deleted and rewritten only when at least one layer was parsed,
                // so an empty list keeps the previous ones.
                if (arrayOfLayers.size() > 0) {
                    ICLayersDAO.deleteLayers(activity);
                    ICLayersDAO.saveLayers(arrayOfLayers, activity);
                }
            }

            // BS and VN results are applied to the cache only when their answer is OK.
            if (resultFluxBS != null && resultFluxBS.getStatus() != null && resultFluxBS.getStatus().equals("OK") && resultFluxBS.getData() != null) {
                ICDataCache.bs = new ICBS(resultFluxBS.getData());
            }

            if (resultFluxVN != null && resultFluxVN.getStatus() != null && resultFluxVN.getStatus().equals("OK") && resultFluxVN.getData() != null) {
                ICDataCache.vn = new ICVN(resultFluxVN.getData());
            }

            // isInit goes false once the first download finishes, which lets onResume start
            // reloads from then on.
            isInit = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Runs after doInBackground; refreshAccueil redraws from the cache even when the
            // download was skipped.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            refreshAccueil();
        }
    }

    /**
     * Download station data
     */

    public class GetStation extends ICAsyncTask {
        /**
         * idStation must be set before startTask; the answer updates the matching entry of
         * ICDataCache.arrayOfObs in place.
         */
        public ICResultFlux resultFlux;
        public String idStation;


        @Override
        protected Void doInBackground(Void... params) {
            ICParametreStation parametreStation = new ICParametreStation();
            parametreStation.setUnitTemperature(pref.unitTemperature());
            parametreStation.setUnitVis(pref.unitVis());
            parametreStation.setUnitWind(pref.unitWind());
            parametreStation.setUnitPrec(pref.unitPrec());
            parametreStation.setUnitShow(pref.unitSnow());
            parametreStation.setGraph(true);
            if (activity == null) {
                return null;
            }
            resultFlux = ICStationsWebServices.getStationMeteoWithId(idStation, parametreStation, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (activity == null) {
                return;
            }

            // Finds the cached obs whose id equals metadata.id, refreshes its graph, name and
            // weather text from metadata, and its readings from the first element of 'data'.
            // Missing readings go back to -99999, while a missing graph, name, picto or dh_loc
            // keeps the old value.
            if (resultFlux != null && resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK") && resultFlux.getData() != null) {
                JSONObject metadataObject = null;
                try {
                    metadataObject = resultFlux.getData().getJSONObject("metadata");
                } catch (JSONException e) {

                }
                if (metadataObject != null) {
                    String id = null;
                    try {
                        id = metadataObject.getString("id");
                    } catch (JSONException e) {

                    }
                    if (id != null) {

                        // Every cached obs with that id is updated, not only the first one.
                        for (ICAccueilObs obs : ICDataCache.arrayOfObs) {
                            if (obs.getIdStation().equals(id)) {
                                try {
                                    obs.setGraph(metadataObject.getString("graph"));
                                } catch (JSONException e) {
                                }

                                try {
                                    obs.setGraphLine(metadataObject.getString("graph_line"));
                                } catch (JSONException e) {
                                }
                                try {
                                    obs.setLibelle(metadataObject.getString("libelle"));
                                } catch (JSONException e) {
                                }


                                try {
                                    obs.setTemps(metadataObject.getString("temps"));
                                } catch (JSONException e) {
                                }

                                JSONArray dataArray = null;
                                try {
                                    dataArray = resultFlux.getData().getJSONArray("data");
                                } catch (JSONException e) {
                                }

                                if (dataArray != null && dataArray.length() > 0) {

                                    JSONObject lastObject = null;
                                    try {
                                        lastObject = (JSONObject) dataArray.get(0);
                                    } catch (JSONException e) {
                                    }
                                    try {
                                        obs.setTemperature(lastObject.getDouble("temperature"));
                                    } catch (JSONException e) {
                                        obs.setTemperature(-99999);
                                    }
                                    try {
                                        obs.setHumidite(lastObject.getDouble("humidite"));
                                    } catch (JSONException e) {
                                        obs.setHumidite(-99999);
                                    }
                                    try {
                                        obs.setPression(lastObject.getDouble("pression"));
                                    } catch (JSONException e) {
                                        obs.setPression(-99999);
                                    }
                                    try {
                                        obs.setPluie(lastObject.getDouble("pluie"));
                                    } catch (JSONException e) {
                                        obs.setPluie(-99999);
                                    }

                                    try {
                                        obs.setPluiePeriode(lastObject.getInt("pluie_periode"));
                                    } catch (JSONException e) {
                                        obs.setPluiePeriode(-99999);
                                    }

                                    try {
                                        obs.setVentMoyen(lastObject.getDouble("vent_moyen"));
                                    } catch (JSONException e) {
                                        obs.setVentMoyen(-99999);
                                    }
                                    try {
                                        obs.setVentRafales(lastObject.getDouble("vent_rafales"));
                                    } catch (JSONException e) {
                                        obs.setVentRafales(-99999);
                                    }
                                    try {
                                        obs.setPicto(lastObject.getString("picto"));
                                    } catch (JSONException e) {
                                    }

                                    try {
                                        obs.setHeureLocale(lastObject.getString("dh_loc"));
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        }
                    }
                }
            }


        }
    }

    /**
     * Load VN
     */

    public class DownloadVN extends ICAsyncTask {
        /**
         * Fetches VN data when the vigi panel is tapped, stores it on an OK answer and opens
         * ICVNFragment either way. notResume keeps onResume from reloading home data on the way
         * back.
         */
        public ICResultFlux resultFluxVN;

        @Override
        protected Void doInBackground(Void... params) {
            ICAppPreferences pref = new ICAppPreferences(activity);
            resultFluxVN = ICVNWebServices.getVN(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (resultFluxVN != null && resultFluxVN.getStatus() != null && resultFluxVN.getStatus().equals("OK") && resultFluxVN.getData() != null) {
                ICDataCache.vn = new ICVN(resultFluxVN.getData());
            }
            notResume = true;
            ICVNFragment fragment = new ICVNFragment();
            activity.pushFragment(fragment, true);
        }
    }

    /**
     * Same flow for the BS panel: the new fragment gets ICDataCache.bs, which is the fresh value
     * on an OK answer, otherwise the earlier cached value, or null if nothing was ever stored.
     */
    public class DownloadBS extends ICAsyncTask {
        public ICResultFlux resultFluxBS;

        @Override
        protected Void doInBackground(Void... params) {
            resultFluxBS = ICBSWebservices.getBS(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

            if (resultFluxBS != null && resultFluxBS.getStatus() != null && resultFluxBS.getStatus().equals("OK") && resultFluxBS.getData() != null) {
                ICDataCache.bs = new ICBS(resultFluxBS.getData());
            }
            notResume = true;
            ICBSFragment fragment = new ICBSFragment();
            fragment.bs = ICDataCache.bs;
            activity.pushFragment(fragment, true);
        }
    }

    /**
     * Others
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the accueil menu entries to the host's options menu.
        inflater.inflate(R.menu.accueil, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The post-observation entry opens the same screen as the floating button in
            // initViews.
            case R.id.menu_post_obs:
                activity.displayView(2);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Restarts location and the home download whenever the fragment resumes, except during the
     * first load (isInit) and once after returning from a screen this fragment pushed (notResume,
     * consumed here). The download still applies its 180-second window.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isInit && !notResume) {
            activity.firstLaunch = true;
            activity.startLocation();
            (new DownloadAccueil()).startTask();
        }
        if (notResume) {
            notResume = false;
        }
    }

    @Override
    public void onDestroy() {
        // Only sets the flag; the posted vigi and BS runnables check it the next time they run.
        super.onDestroy();
        isDestroy = true;
    }

    /**
     * Delivered only when the host activity handles configuration changes itself; the live list is
     * hidden in landscape and shown in portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LinearLayout liveAccueilLinearLayout = (LinearLayout) getView().findViewById(R.id.obsLiveLinearLayout);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            liveAccueilLinearLayout.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            liveAccueilLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the child map fragment; commitAllowingStateLoss lets this run even after the
     * activity state has been saved, where commit would throw IllegalStateException.
     */
    public void destroyMap() {
        SupportMapFragment f = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.accueilMapView);
        if (f != null) {
            getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
        }
    }


}
