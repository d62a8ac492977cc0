/*
 * Shows an animated weather map on a Google map, with rain (live or cumulative), lightning, day
 * clouds and night clouds drawn as dated tile overlays, a seek bar to pick a time and a play
 * button that cycles through the times. Once the map is ready, each layer's descriptor is read
 * from ICLayersDAO and one hidden overlay is added for each archived time slot. addImagerieLayer
 * files those overlays under a yyyyMMddHHmm key, and reloadSeekBar turns the sorted index into
 * frames that hold only the times every selected layer has. The seek bar listener, loadCarteTimer
 * and the selection buttons all work on the shared cptTile and frame lists, hiding every overlay
 * and then showing one frame. A refresh downloads new layer descriptors in DownloadLayers, stores
 * them, and then refreshFinished removes every overlay and rebuilds the whole chain.
 */
package fr.caldarix.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.models.ICImagerieLayer;
import fr.caldarix.models.ICLayer;
import fr.caldarix.models.ICLayerStaticImage;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.sqlite.ICLayersDAO;
import fr.caldarix.utils.CanvasTileProvider;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICCartesWebServices;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls that touch the map or the views found in the map callback only work once the getMapAsync
 * callback in initViews has run. googleMap, seekBar, dateTextView, btnPlayImageView, legendLayout
 * and legendImageView are assigned there and stay null before then, and the layer loaders,
 * reloadSeekBar, refreshLegend and refreshMapFond all use them.
 */
public class ICImagerieFragment extends Fragment {

    /**
     * Created anew by each refresh() call and dismissed in DownloadLayers.onPostExecute; the field
     * holds only the most recent dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Set in onAttach. It serves as the Context for ICAppPreferences, ICUtils.getDensity and the
     * map style, and gives access to the host's menuLayout, reloadMenu and pushFragment.
     */
    private ICMainActivity activity;
    /**
     * Selection flags for the five buttons. reloadSeekBar reads them to decide which overlays make
     * up a frame, and refreshLegend reads all of them except pluieCumulSelect. Live and cumulative
     * rain share one overlay list, so the click handlers clear one flag when the other is chosen.
     * The flags are public, so the settings fragment that gets a reference to this fragment can
     * read or set them.
     */
    public boolean nuageSelect;
    public boolean nuageSelectNuit;
    public boolean orageSelect;
    public boolean pluieSelect;
    public boolean pluieCumulSelect;
    /**
     * Read only in the map-ready callback of initViews. When it is true there, the screen opens
     * with lightning as the only selected layer.
     */
    public boolean showFoudre;
    /**
     * Set by stopCarteAction and cleared by playCarteAction. loadCarteTimer checks it at the start
     * and again before posting, so a tick that is already queued on diapoHandler ends without
     * scheduling another one.
     */
    private boolean stopDiapo;
    /**
     * Carries the delayed posts of diapoTick. Each tick posts the next one from inside
     * loadCarteTimer, so the animation is a chain of single posts rather than a repeating timer.
     */
    private final Handler diapoHandler = new Handler();
    private final Runnable diapoTick = new Runnable() {
        @Override
        public void run() {
            loadCarteTimer();
        }
    };
    /**
     * Image loader set up in onActivityCreated. In this class it only fetches the legend image
     * into legendImageView.
     */
    private ImageLoader imageLoader;

    private int minSeek;

    /**
     * Boundary overlay at z-index 4 built from tileProviderDeparement on the normal map type. It
     * is null before the map is ready, and refreshMapFond sets it back to null when the hybrid map
     * is chosen.
     */
    private TileOverlay calqueDepartements;

    /**
     * Layer descriptors read from ICLayersDAO by the four loaders. Each loadTile*ForYear method
     * reads its URL template, keys and param from the matching field, so the field must be set
     * before that method is called. A field is null when the store has no such layer.
     */
    private ICLayer layerNuage;
    private ICLayer layerNuageNuit;
    private ICLayer layerOrage;
    private ICLayer layerPluie;

    /**
     * Stored type_radar value used for cumulative rain. initViews sets it, and stores
     * colorac60radaric when nothing has been stored yet; the cumulative button reads it again from
     * the preferences.
     */
    public String pluieCumulType;

    public TileOverlayOptions pluieOverlay;
    public TileOverlayOptions nuageOverlay;
    public TileOverlayOptions nuageNuitOverlay;
    public TileOverlayOptions orageOverlay;
    /**
     * Decides whether the play button starts or stops the animation. stopCarteAction clears it;
     * the click handler sets it before calling playCarteAction.
     */
    private boolean diapoStarted;

    /**
     * One overlay per archive slot for each layer, kept in the order the loaders walk the slots,
     * from the oldest computed time to the newest. All of them are on the map but hidden.
     * refreshFinished removes them from the map, and the loaders then replace the lists with new
     * ones.
     */
    private ArrayList<TileOverlay> arrayOfOverlaysPluie = new ArrayList<>();
    private ArrayList<TileOverlay> arrayOfOverlaysNuage = new ArrayList<>();
    private ArrayList<TileOverlay> arrayOfOverlaysOrage = new ArrayList<>();
    private ArrayList<TileOverlay> arrayOfOverlaysNuageNuit = new ArrayList<>();

    /**
     * Frames for the seek bar: entry n holds the overlays shown together when the progress is n,
     * and entry n of arrayOfOverlaysSeekBarsString holds the yyyyMMddHHmm key for the same frame.
     * Only reloadSeekBar rebuilds them, and it builds both together, so they always have the same
     * length.
     */
    private ArrayList<ArrayList<TileOverlay>> arrayOfOverlaysSeekBars;
    private ArrayList<String> arrayOfOverlaysSeekBarsString = new ArrayList<>();
    /**
     * Index of every loaded time slot: one ICImagerieLayer per distinct key, holding at most one
     * overlay per layer type. It is emptied before each full load and sorted by key once all four
     * loaders have run.
     */
    private ArrayList<ICImagerieLayer> arrayOfImageriesLayers = new ArrayList<>();

    private ImageView btnPlayImageView;
    private SeekBar seekBar;
    private TextView dateTextView;

    private RelativeLayout legendLayout;
    private ImageView legendImageView;

    private GoogleMap googleMap;
    /**
     * Switched off around setMax and setProgress calls made by the code itself, so the change
     * listener does not treat them as user moves, which would stop the animation and redraw the
     * frame.
     */
    private boolean seekBarListenerEnabled = false;

    /**
     * The host must be an ICMainActivity; for any other Context the cast throws ClassCastException
     * when the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (ICMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_imagerie, container, false);
        return mainView;
    }

    /**
     * Sets up the image loader before initViews so refreshLegend can display legend images. The
     * disk cache limit 100 * 1024 * 1024 comes to 104,857,600 bytes, legend bitmaps are decoded as
     * RGB_565 and scaled exactly to the view, and the memory cache holds only weak references.
     * Rain is selected by default before the map loads, and the pluie button is highlighted to
     * match in initViews.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        pluieSelect = true;

        initViews();
    }

    /**
     * Wires the toolbar buttons on every resume. Each setOnClickListener call replaces the
     * listener already set, so repeated resumes do not stack handlers.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadActionBar();
    }

    /**
     * The settings button passes this fragment to ICParametresImagerieFragment through its
     * imagerieFragment field before pushing it, so that screen can reach the public flags and
     * methods here. The refresh button starts the same download as the menu_actualiser item. Each
     * getView() lookup needs the view to exist, which holds from onResume on.
     */
    private void loadActionBar() {
        (getView().findViewById(R.id.menuImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.menuLayout.setVisibility(View.VISIBLE);
                activity.reloadMenu();
            }
        });
        (getView().findViewById(R.id.paramImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ICParametresImagerieFragment fragment = new ICParametresImagerieFragment();
                fragment.imagerieFragment = ICImagerieFragment.this;
                activity.pushFragment(fragment, true);
            }
        });
        (getView().findViewById(R.id.refreshImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
    }

    /**
     * The legend appears only when it is turned on in the settings (imagerie_legend "ok"), exactly
     * one of rain, lightning, day clouds and night clouds is selected and that layer has a
     * non-empty legend URL. Two or more selections hide it. Cumulative rain is not checked here.
     */
    public void refreshLegend() {

        ICLayer selectedLayer = null;
        boolean forcedGone = false;

        // Example: with rain and night clouds both on, selectedLayer stays layerPluie and the
        // night-cloud check sets forcedGone, so the legend is hidden. With only lightning on,
        // layerOrage is picked and its legend URL is loaded if the preference is "ok".
        if (pluieSelect) {
            selectedLayer = layerPluie;
        }
        if (orageSelect) {
            if (selectedLayer == null) {
                selectedLayer = layerOrage;
            } else {
                forcedGone = true;
            }
        }
        if (nuageSelect) {
            if (selectedLayer == null) {
                selectedLayer = layerNuage;
            } else {
                forcedGone = true;
            }
        }
        if (nuageSelectNuit) {
            if (selectedLayer == null) {
                selectedLayer = layerNuageNuit;
            } else {
                forcedGone = true;
            }
        }

        ICAppPreferences preferences = new ICAppPreferences(activity);

        if (selectedLayer != null && selectedLayer.getLegend() != null && selectedLayer.getLegend().length() > 0 && !forcedGone && "ok".equals(preferences.getVariable("imagerie_legend"))) {
            legendLayout.setVisibility(View.VISIBLE);
            imageLoader.displayImage(selectedLayer.getLegend(), legendImageView);
        } else {
            legendLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the aerial-image preference to a map that is already shown. With
     * imagerie_image_aerienne set to "ok" the hybrid map is used and the boundary overlay is
     * dropped; otherwise the normal map gets a fresh boundary overlay. The old overlay is removed
     * before a new one is added, so repeated calls leave at most one. googleMap must already be
     * set.
     */
    public void refreshMapFond() {
        ICAppPreferences preferences = new ICAppPreferences(activity);
        if (preferences.getVariable("imagerie_image_aerienne") != null && "ok".equals(preferences.getVariable("imagerie_image_aerienne"))) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            if (calqueDepartements != null) {
                calqueDepartements.remove();
                calqueDepartements = null;
            }
        } else {

            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            if (calqueDepartements != null) {
                calqueDepartements.remove();
            }
            float departement_zindex = 4;
            // The same HD test as in initViews and the four loaders: tuiles_hd "ok" wraps the
            // provider in CanvasTileProvider, any other stored value leaves it plain, and when
            // nothing is stored the density decides, wrapping at DENSITY_HIGH (240 dpi) or above.
            if ((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && preferences.getVariable("tuiles_hd") == null) || "ok".equals(preferences.getVariable("tuiles_hd"))) {
                CanvasTileProvider tileProvider = new CanvasTileProvider(tileProviderDeparement);
                calqueDepartements = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).zIndex(departement_zindex));
            } else {
                calqueDepartements = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProviderDeparement).zIndex(departement_zindex));
            }
        }
    }

    /**
     * All setup runs in the getMapAsync callback, so the views, overlays and listeners are wired
     * only once the map exists. Until then every field assigned in the callback stays null, and
     * nothing here runs again if the callback has already fired.
     */
    public void initViews() {

        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().
                findFragmentById(R.id.mapRadarView);

        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {

                googleMap = mMap;

                // Applies the style from the raw resource and turns off rotation gestures, so the
                // map stays north-up.
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.config_googlemaps));

                googleMap.getUiSettings().setRotateGesturesEnabled(false);

                // Opens at a fixed center with zoom 5, no tilt and no bearing.
                LatLng centerMaps = new LatLng(46.9253563, 2.4946308);
                CameraPosition cameraPosition = new CameraPosition(centerMaps, 5, 0, 0);
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                ICAppPreferences preferences = new ICAppPreferences(activity);
                // Stores the default frame delay of 1500 ms on first use. loadCarteTimer parses
                // this value with Integer.parseInt on every tick, so it must stay an integer
                // string.
                if (preferences.getVariable("imagerie_animation_time") == null) {
                    preferences.saveVariable("imagerie_animation_time", "1500");
                }
                // Same base-map choice as refreshMapFond. Nothing has been drawn yet, so there is
                // no old boundary overlay to remove.
                if (preferences.getVariable("imagerie_image_aerienne") != null && "ok".equals(preferences.getVariable("imagerie_image_aerienne"))) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else {

                    if ((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && preferences.getVariable("tuiles_hd") == null) || "ok".equals(preferences.getVariable("tuiles_hd"))) {
                        CanvasTileProvider tileProvider = new CanvasTileProvider(tileProviderDeparement);
                        calqueDepartements = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).zIndex(4));
                    } else {
                        calqueDepartements = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProviderDeparement).zIndex(4));
                    }
                }
                // Turns on the my-location layer. Without a location permission the map throws
                // SecurityException, which is only logged, and the rest of the setup continues.
                try {
                    googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                // These views are assigned before the loaders run, because loadRadarLayer shows
                // btnPlayImageView and every loadTile*ForYear call writes to dateTextView.
                Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/exo-regular.ttf");
                seekBar = (SeekBar) getView().findViewById(R.id.seekBar);
                dateTextView = (TextView) getView().findViewById(R.id.dateTextView);
                dateTextView.setTypeface(typeFace);
                btnPlayImageView = (ImageView) getView().findViewById(R.id.btnPlayImageView);

                // A fresh index for addImagerieLayer to fill while the four loaders add their
                // overlays below. The loaders run in the same order as in refreshFinished.
                arrayOfImageriesLayers = new ArrayList<>();

                loadRadarLayer("radaric");
                loadSatellite();
                loadFoudreSatelliteNuit();
                loadFoudreLayer();

                // On les trie
                Collections.sort(arrayOfImageriesLayers, new ImagerieComparator());

                for (ICImagerieLayer imagerieLayer : arrayOfImageriesLayers) {

                }

                // Captured as final so the click handlers below can change the highlight. Their
                // background marks a layer as selected: border_button_v3 when on, transparent when
                // off.
                final RelativeLayout pluieLayout = (RelativeLayout) getView().findViewById(R.id.pluieLayout);
                final RelativeLayout pluieCumulLayout = (RelativeLayout) getView().findViewById(R.id.pluieCumulLayout);
                final RelativeLayout orageLayout = (RelativeLayout) getView().findViewById(R.id.orageLayout);
                final RelativeLayout nuageLayout = (RelativeLayout) getView().findViewById(R.id.nuageLayout);
                final RelativeLayout nuageNuitLayout = (RelativeLayout) getView().findViewById(R.id.nuageNuitLayout);

                ((ImageView) getView().findViewById(R.id.pluieImageView)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rain and cumulative rain share layerPluie and arrayOfOverlaysPluie, so
                        // choosing one clears the other's flag. Turning rain off hides its
                        // overlays, and refreshFinished rebuilds everything without rain in the
                        // frames. Turning it on loads the live radar layer, and refreshFinished
                        // then removes and reloads every layer, picking the live or cumulative
                        // radar type from pluieCumulSelect.
                        if (pluieCumulSelect) {
                            pluieCumulSelect = false;
                            pluieCumulLayout.setBackgroundColor(Color.TRANSPARENT);
                        }
                        if (pluieSelect) {
                            pluieSelect = false;
                            pluieLayout.setBackgroundColor(Color.TRANSPARENT);
                            for (TileOverlay overlay : arrayOfOverlaysPluie) {
                                overlay.setVisible(false);
                            }
                            refreshFinished();
                        } else {
                            pluieSelect = true;
                            pluieLayout.setBackgroundResource(R.drawable.border_button_v3);
                            for (TileOverlay overlay : arrayOfOverlaysPluie) {
                                overlay.remove();
                            }
                            loadRadarLayer("radaric");
                            refreshFinished();
                        }
                    }
                });
                // onActivityCreated already set pluieSelect, so the rain button is highlighted at
                // once to match.
                pluieLayout.setBackgroundResource(R.drawable.border_button_v3);
                ((ImageView) getView().findViewById(R.id.pluieCumulImageView)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Turning cumulative rain on reads type_radar again, because the settings
                        // screen may have changed it, and loads the radar layer for that
                        // accumulation type before the full reload in refreshFinished.
                        if (pluieSelect) {
                            pluieSelect = false;
                            pluieLayout.setBackgroundColor(Color.TRANSPARENT);
                        }
                        if (pluieCumulSelect) {
                            pluieCumulSelect = false;
                            pluieCumulLayout.setBackgroundColor(Color.TRANSPARENT);
                            for (TileOverlay overlay : arrayOfOverlaysPluie) {
                                overlay.setVisible(false);
                            }
                            refreshFinished();
                        } else {
                            pluieCumulSelect = true;
                            pluieCumulLayout.setBackgroundResource(R.drawable.border_button_v3);

                            ICAppPreferences preferences = new ICAppPreferences(activity);
                            pluieCumulType = preferences.getVariable("type_radar");

                            for (TileOverlay overlay : arrayOfOverlaysPluie) {
                                overlay.remove();
                            }
                            loadRadarLayer(pluieCumulType);
                            refreshFinished();
                        }
                    }
                });
                ((ImageView) getView().findViewById(R.id.orageImageView)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The lightning overlays are already on the map from loadFoudreLayer, so
                        // toggling only changes which dates and overlays reloadSeekBar puts into
                        // the frames, and which legend applies. No overlay is reloaded.
                        if (orageSelect) {
                            orageSelect = false;
                            orageLayout.setBackgroundColor(Color.TRANSPARENT);
                            for (TileOverlay overlay : arrayOfOverlaysOrage) {
                                overlay.setVisible(false);
                            }
                            reloadSeekBar();
                            refreshLegend();
                        } else {
                            orageSelect = true;
                            orageLayout.setBackgroundResource(R.drawable.border_button_v3);
                            reloadSeekBar();
                            refreshLegend();
                        }
                    }
                });
                ((ImageView) getView().findViewById(R.id.nuageImageView)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same toggle as lightning, for day clouds: the flag changes, then the
                        // frames and legend are rebuilt.
                        if (nuageSelect) {
                            nuageSelect = false;
                            nuageLayout.setBackgroundColor(Color.TRANSPARENT);
                            for (TileOverlay overlay : arrayOfOverlaysNuage) {
                                overlay.setVisible(false);
                            }
                            reloadSeekBar();
                            refreshLegend();
                        } else {
                            nuageSelect = true;
                            nuageLayout.setBackgroundResource(R.drawable.border_button_v3);
                            reloadSeekBar();
                            refreshLegend();
                        }
                    }
                });

                ((ImageView) getView().findViewById(R.id.nuageNuitImageView)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same toggle for night clouds, whose overlays come from
                        // loadFoudreSatelliteNuit.
                        if (nuageSelectNuit) {
                            nuageSelectNuit = false;
                            nuageNuitLayout.setBackgroundColor(Color.TRANSPARENT);
                            for (TileOverlay overlay : arrayOfOverlaysNuageNuit) {
                                overlay.setVisible(false);
                            }
                            reloadSeekBar();
                            refreshLegend();
                        } else {
                            nuageSelectNuit = true;
                            nuageNuitLayout.setBackgroundResource(R.drawable.border_button_v3);
                            reloadSeekBar();
                            refreshLegend();
                        }
                    }
                });

                // Assigned before refreshLegend is first called below, which shows or hides
                // legendLayout.
                legendLayout = (RelativeLayout) getView().findViewById(R.id.legendLayout);
                legendImageView = (ImageView) getView().findViewById(R.id.legendImageView);

                // Needs seekBar and btnPlayImageView, which were assigned above.
                initActions();

                // Builds the first frames with rain selected and shows the newest one with its
                // date.
                reloadSeekBar();
                refreshLegend();

                // Switches the opening view to lightning only: rain and both cloud layers are
                // cleared and hidden, lightning is highlighted, and the frames are rebuilt.
                if (showFoudre) {
                    pluieSelect = false;
                    pluieLayout.setBackgroundColor(Color.TRANSPARENT);
                    for (TileOverlay overlay : arrayOfOverlaysPluie) {
                        overlay.setVisible(false);
                    }
                    nuageSelect = false;
                    nuageLayout.setBackgroundColor(Color.TRANSPARENT);
                    for (TileOverlay overlay : arrayOfOverlaysNuage) {
                        overlay.setVisible(false);
                    }
                    nuageSelectNuit = false;
                    nuageNuitLayout.setBackgroundColor(Color.TRANSPARENT);
                    for (TileOverlay overlay : arrayOfOverlaysNuageNuit) {
                        overlay.setVisible(false);
                    }
                    orageSelect = true;
                    orageLayout.setBackgroundResource(R.drawable.border_button_v3);
                    reloadSeekBar();
                }

                // Makes sure type_radar is stored, defaulting to colorac60radaric. refreshFinished
                // reads it later and calls equals on it without a null check.
                preferences = new ICAppPreferences(activity);
                if (preferences.getVariable("type_radar") == null) {
                    preferences.saveVariable("type_radar", "colorac60radaric");
                    pluieCumulType = "colorac60radaric";
                } else {
                    pluieCumulType = preferences.getVariable("type_radar");
                }

                // Label for the accumulation period: colorac60radaric shows 1h, ac3hradaric shows
                // 3h and ac24hradaric shows 24h. Any other value leaves the label text as it was.
                String type = preferences.getVariable("type_radar");
                if (type.equals("colorac60radaric")) {
                    ((TextView) getView().findViewById(R.id.pluieCumulInterval)).setText("1h");
                } else if (type.equals("ac3hradaric")) {
                    ((TextView) getView().findViewById(R.id.pluieCumulInterval)).setText("3h");
                } else if (type.equals("ac24hradaric")) {
                    ((TextView) getView().findViewById(R.id.pluieCumulInterval)).setText("24h");
                }

                // The seen flag is saved right after the first step is shown, so the tutorial is
                // offered only once, even if it is left before the end.
                if (preferences.getVariable("has_seen_imagerie_tuto") == null) {
                    tutoPart1();
                    preferences.saveVariable("has_seen_imagerie_tuto", "ok");
                }
            }
        });
    }

    /**
     * First of three tutorial steps. Each step makes its bubbles visible and puts one listener on
     * both the backdrop and the next button, and that listener hides the bubbles and calls the
     * next step, so a tap on either moves forward one step. This step only shows the tutorial
     * layer and leaves bubbles 1 to 5 as the layout has them.
     */
    protected void tutoPart1() {
        getView().findViewById(R.id.tutoLayout).setVisibility(View.VISIBLE);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getView().findViewById(R.id.bulleTuto1).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.bulleTuto2).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.bulleTuto3).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.bulleTuto4).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.bulleTuto5).setVisibility(View.INVISIBLE);
                tutoPart2();
            }
        };

        getView().findViewById(R.id.tutoLayout).setOnClickListener(listener);
        getView().findViewById(R.id.suivantTutoButton).setOnClickListener(listener);
    }

    /**
     * Second step: bubbles 6 to 8 are shown, and the listener that replaces the one from step one
     * hides them and moves to step three.
     */
    protected void tutoPart2() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getView().findViewById(R.id.bulleTuto6).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.bulleTuto7).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.bulleTuto8).setVisibility(View.INVISIBLE);
                tutoPart3();
            }
        };

        getView().findViewById(R.id.bulleTuto6).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.bulleTuto7).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.bulleTuto8).setVisibility(View.VISIBLE);

        getView().findViewById(R.id.tutoLayout).setOnClickListener(listener);
        getView().findViewById(R.id.suivantTutoButton).setOnClickListener(listener);
    }

    /**
     * Last step: bubble 9 is shown, and the next tap hides it and removes the whole tutorial layer
     * with GONE.
     */
    protected void tutoPart3() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getView().findViewById(R.id.bulleTuto9).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.tutoLayout).setVisibility(View.GONE);
            }
        };
        getView().findViewById(R.id.bulleTuto9).setVisibility(View.VISIBLE);

        getView().findViewById(R.id.tutoLayout).setOnClickListener(listener);
        getView().findViewById(R.id.suivantTutoButton).setOnClickListener(listener);
    }

    /**
     * Connects the play button and the seek bar. Both depend on the frame lists that reloadSeekBar
     * builds, so reloadSeekBar runs right after this in the map callback.
     */
    public void initActions() {
        btnPlayImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // diapoStarted decides between stop and play. playCarteAction does not set the
                // flag itself, so it is set here first.
                if (diapoStarted) {
                    stopCarteAction();
                } else {
                    diapoStarted = true;
                    playCarteAction();
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Skipped while reloadSeekBar or loadCarteTimer set the progress themselves. A
                // user move stops the animation, hides every frame's overlays and shows frame i. i
                // lies between 0 and the max that reloadSeekBar set from the frame count, so it
                // indexes both frame lists.
                if (seekBarListenerEnabled) {
                    stopCarteAction();
                    cptTile = i;
                    for (ArrayList<TileOverlay> listOfTiles : arrayOfOverlaysSeekBars) {
                        for (TileOverlay overlay : listOfTiles) {
                            overlay.setVisible(false);
                        }
                    }
                    for (TileOverlay overlay : arrayOfOverlaysSeekBars.get(cptTile)) {
                        overlay.setVisible(true);
                    }
                    refreshDateString(arrayOfOverlaysSeekBarsString.get(cptTile));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Files an overlay under its yyyyMMddHHmm key: an entry with the same key gets the matching
     * slot set, otherwise a new entry is added. layertype 1 is rain, 2 lightning, 3 day clouds and
     * 4 night clouds, as passed by the loadTile*ForYear methods; any other value adds the key with
     * no overlay. A second overlay of the same type for a key replaces the first in the entry,
     * while both stay in the per-layer list. Lookup is a linear scan.
     */
    public void addImagerieLayer(String dateCreation, TileOverlay tileOverlay, int layertype) {
        ICImagerieLayer imagerieLayer = null;
        for (ICImagerieLayer tmp : arrayOfImageriesLayers) {
            if (tmp.getDate().equals(dateCreation)) {
                imagerieLayer = tmp;
                break;
            }
        }
        if (imagerieLayer == null) {
            imagerieLayer = new ICImagerieLayer();
            imagerieLayer.setDate(dateCreation);
            if (layertype == 1) {
                imagerieLayer.setLayerPluie(tileOverlay);
            } else if (layertype == 2) {
                imagerieLayer.setLayerOrage(tileOverlay);
            } else if (layertype == 3) {
                imagerieLayer.setLayerNuage(tileOverlay);
            } else if (layertype == 4) {
                imagerieLayer.setLayerNuageNuit(tileOverlay);
            }
            arrayOfImageriesLayers.add(imagerieLayer);
        } else {
            if (layertype == 1) {
                imagerieLayer.setLayerPluie(tileOverlay);
            } else if (layertype == 2) {
                imagerieLayer.setLayerOrage(tileOverlay);
            } else if (layertype == 3) {
                imagerieLayer.setLayerNuage(tileOverlay);
            } else if (layertype == 4) {
                imagerieLayer.setLayerNuageNuit(tileOverlay);
            }
        }
    }

    /**
     * Turns a yyyyMMddHHmm key into the shown text. The key is cut into yyyy/MM/dd HH:mm, parsed
     * in the device time zone, shifted by that zone's UTC offset and formatted with the
     * R.string.le and R.string.a texts. A key ending in 0930 on a device at UTC+1 gets an offset
     * of 3,600,000 ms, which is 3,600 s, so 10:30 is shown. A null key, or one shorter than 12
     * characters, leaves the text unchanged.
     */
    private void refreshDateString(String dateString) {
        if (dateString != null) {
            if (dateString.length() >= 12) {
                String dateInString =
                        dateString.substring(0, 4) + "/" +
                                dateString.substring(4, 6) + "/" +
                                dateString.substring(6, 8) + " " +
                                dateString.substring(8, 10) + ":" +
                                dateString.substring(10, 12);

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                Date d = null;
                try {
                    d = formatter.parse(dateInString);
                } catch (ParseException ignored) {
                }

                // The offset is the one in effect at the current instant, converted from
                // milliseconds to seconds for Calendar.add.
                TimeZone tz = TimeZone.getDefault();
                int offsetFromUtc = tz.getOffset(new Date().getTime()) / 1000;

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(d);
                calendar.add(Calendar.SECOND, offsetFromUtc);
                Date dNew = calendar.getTime();

                DateFormat df = new SimpleDateFormat("'" + getString(R.string.le) + "' dd/MM/yyyy '" + getString(R.string.a) + "' HH:mm");
                dateInString = df.format(dNew);
                dateTextView.setText(dateInString);
            }
        }
    }

    /**
     * Recomputes the time for seek position cptTile from the layer's last time, stepping back
     * archive_step minutes once per slot the same way the loaders do, and displays it through
     * loadDateForYear. It uses the same fallback to the last time when the hour would drop below
     * 0.
     */
    private void refreshDate(ICLayer layer) {
        boolean archiveNeedsReset = false;

        int cptArchive = layer.getArchiveAvailable() - 1;

        int dateMinute = layer.getLastMinute();
        int dateHour = layer.getLastHour();
        while (cptArchive != cptTile) {
            dateMinute -= layer.getArchiveStepMinutes();
            if (dateMinute < 0) {
                dateMinute = 60 - layer.getArchiveStepMinutes();
                dateHour -= 1;
            }
            if (dateHour < 0) {
                archiveNeedsReset = true;
                break;
            }
            cptArchive--;
        }
        if (archiveNeedsReset) {
            dateMinute = layer.getLastMinute();
            dateHour = layer.getLastHour();
        }

        loadDateForYear(layer.getLastYear(), layer.getLastMonth(), layer.getLastDay(), dateHour, dateMinute);
    }

    /**
     * Index of the shown frame in arrayOfOverlaysSeekBars. reloadSeekBar sets it to the newest
     * frame, loadCarteTimer advances it and the seek bar listener sets it to the user's choice. It
     * is -1 after reloadSeekBar finds no frames.
     */
    private int cptTile;

    /**
     * Rebuilds the frames from the sorted date index for the current selection, after stopping the
     * animation and hiding every overlay. A date becomes a frame only if each selected layer has
     * an overlay for it. With rain at 10:00, 10:05 and 10:10 and lightning at 10:05, 10:10 and
     * 10:15 both selected, the frames are 10:05 and 10:10, max is 1 and frame 1, the newest, is
     * shown.
     */
    public void reloadSeekBar() {
        stopCarteAction();
        for (TileOverlay overlay : arrayOfOverlaysPluie) {
            overlay.setVisible(false);
        }
        for (TileOverlay overlay : arrayOfOverlaysOrage) {
            overlay.setVisible(false);
        }
        for (TileOverlay overlay : arrayOfOverlaysNuage) {
            overlay.setVisible(false);
        }
        for (TileOverlay overlay : arrayOfOverlaysNuageNuit) {
            overlay.setVisible(false);
        }
        cptTile = 0;

        // New lists replace the old ones, so any frame list already handed out keeps the old
        // content.
        arrayOfOverlaysSeekBars = new ArrayList<>();
        arrayOfOverlaysSeekBarsString = new ArrayList<>();
        for (ICImagerieLayer imagerieLayer : arrayOfImageriesLayers) {
            // Drops a date that lacks any selected layer. Live and cumulative rain both check the
            // single rain slot.
            if (((pluieSelect || pluieCumulSelect) && imagerieLayer.getLayerPluie() == null)) {
                continue;
            }
            if (orageSelect && imagerieLayer.getLayerOrage() == null) {
                continue;
            }
            if (nuageSelect && imagerieLayer.getLayerNuage() == null) {
                continue;
            }
            if (nuageSelectNuit && imagerieLayer.getLayerNuageNuit() == null) {
                continue;
            }

            // With nothing selected, every date passes the checks above, and this test keeps such
            // dates from becoming empty frames.
            if (pluieSelect || pluieCumulSelect || orageSelect || nuageSelect || nuageSelectNuit) {
                ArrayList<TileOverlay> layers = new ArrayList<>();

                if (pluieSelect || pluieCumulSelect) {
                    layers.add(imagerieLayer.getLayerPluie());
                }
                if (orageSelect) {
                    layers.add(imagerieLayer.getLayerOrage());
                }
                if (nuageSelect) {
                    layers.add(imagerieLayer.getLayerNuage());
                }
                if (nuageSelectNuit) {
                    layers.add(imagerieLayer.getLayerNuageNuit());
                }

                arrayOfOverlaysSeekBarsString.add(imagerieLayer.getDate());
                arrayOfOverlaysSeekBars.add(layers);
            }
        }

        // Starts at the newest frame, which is last after the sort. With zero frames this is -1,
        // setMax and setProgress get -1, and nothing is made visible.
        cptTile = arrayOfOverlaysSeekBars.size() - 1;

        seekBar.setVisibility(View.VISIBLE);

        // Listener off so that setting max and progress here does not count as a user move.
        seekBarListenerEnabled = false;
        seekBar.setMax(arrayOfOverlaysSeekBars.size() - 1);
        seekBar.setProgress(cptTile);
        seekBarListenerEnabled = true;
        if (arrayOfOverlaysSeekBars.size() > 0) {
            for (TileOverlay overlay : arrayOfOverlaysSeekBars.get(arrayOfOverlaysSeekBars.size() - 1)) {
                overlay.setVisible(true);
            }
            refreshDateString(arrayOfOverlaysSeekBarsString.get(arrayOfOverlaysSeekBarsString.size() - 1));
        }
    }

    /**
     * Restarts the tick chain. A pending diapoTick is removed so that two chains never run at
     * once, and stopDiapo is cleared before loadCarteTimer, which would otherwise return at once.
     * The first tick runs right away and moves one frame forward from the current one. If the
     * animation had been stopped, the calling thread first sleeps 100 ms.
     */
    public void playCarteAction() {
        if (stopDiapo) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
            }
        }
        diapoHandler.removeCallbacks(diapoTick);
        stopDiapo = false;
        loadCarteTimer();
        Toast.makeText(getActivity(), "L'animation peut saccader en début d'animation, elle sera fluide dans quelques instants...", Toast.LENGTH_SHORT).show();
        btnPlayImageView.setImageResource(R.drawable.btn_stop);
    }

    /**
     * Only raises the stop flag: a tick already posted still runs once and returns at its
     * stopDiapo check, so no callbacks are removed here. reloadSeekBar and the seek bar listener
     * call this too, which also resets the play button icon.
     */
    public void stopCarteAction() {
        stopDiapo = true;
        diapoStarted = false;
        btnPlayImageView.setImageResource(R.drawable.btn_play);
    }

    /**
     * One animation step. It advances cptTile with wrap-around, hides every frame, shows the
     * current one, updates the seek bar without firing its listener, refreshes the date and
     * schedules the next step. With 3 frames and cptTile at 2, the step moves to 0. The step also
     * ends when the fragment no longer has a view, so a late tick changes nothing.
     */
    public void loadCarteTimer() {
        if (stopDiapo) {
            return;
        }
        if (getView() == null) {
            return;
        }

        cptTile++;
        if (cptTile == arrayOfOverlaysSeekBars.size()) {
            cptTile = 0;
        }

        for (ArrayList<TileOverlay> listOfTiles : arrayOfOverlaysSeekBars) {
            for (TileOverlay overlay : listOfTiles) {
                overlay.setVisible(false);
            }
        }

        // With no frames, the wrap above leaves cptTile at 0 and the step ends without posting, so
        // the animation stays still until play is pressed again.
        if (arrayOfOverlaysSeekBars.size() == 0) {
            return;
        }

        for (TileOverlay overlay : arrayOfOverlaysSeekBars.get(cptTile)) {
            overlay.setVisible(true);
        }

        seekBarListenerEnabled = false;
        seekBar.setProgress(cptTile);
        seekBarListenerEnabled = true;
        refreshDateString(arrayOfOverlaysSeekBarsString.get(cptTile));

        // Checked again just before posting, so no new tick is queued once the stop flag is set.
        if (stopDiapo) {
            return;
        }
        final ICAppPreferences preferences = new ICAppPreferences(activity);
        // The delay is parsed on every step, so a new value from the settings applies from the
        // next frame. A stored value that is not an integer throws NumberFormatException here.
        diapoHandler.postDelayed(diapoTick, Integer.parseInt(preferences.getVariable("imagerie_animation_time")));
    }

    /**
     * Reads the radar descriptor for the given type and adds one hidden overlay per archived slot.
     * Slot i gets the last time stepped back available-1-i times by step minutes, so slot 0 is the
     * oldest. With last 10:05, step 15 and 4 slots, slot 3 is 10:05, slot 2 is 9:45, slot 1 is
     * 9:30 and slot 0 is 9:15. A minute below 0 becomes 60 minus step and the hour drops by one,
     * and the day never changes.
     */
    public void loadRadarLayer(String radar) {
        layerPluie = ICLayersDAO.getRadarLayerWithParam(getActivity(), radar);
        if (layerPluie != null) {
            arrayOfOverlaysPluie = new ArrayList<>();
            for (int i = 0; i < layerPluie.getArchiveAvailable(); i++) {
                boolean archiveNeedsReset = false;

                int cptArchive = layerPluie.getArchiveAvailable() - 1;

                int dateMinute = layerPluie.getLastMinute();
                int dateHour = layerPluie.getLastHour();
                while (cptArchive != i) {
                    dateMinute -= layerPluie.getArchiveStepMinutes();
                    if (dateMinute < 0) {
                        dateMinute = 60 - layerPluie.getArchiveStepMinutes();
                        dateHour -= 1;
                    }
                    if (dateHour < 0) {
                        archiveNeedsReset = true;
                        break;
                    }
                    cptArchive--;
                }
                // When the hour would fall below 0, the slot takes the last time. With last 00:05,
                // step 5 and 3 slots, slot 1 is 00:00 and slot 0 falls back to 00:05, the same key
                // as slot 2, so both land in one index entry and slot 2's overlay fills it.
                if (archiveNeedsReset) {
                    dateMinute = layerPluie.getLastMinute();
                    dateHour = layerPluie.getLastHour();
                }
                loadTilePluieForYear(layerPluie.getLastYear(), layerPluie.getLastMonth(), layerPluie.getLastDay(), dateHour, dateMinute);
            }
            // All of them stay hidden until reloadSeekBar shows a frame.
            for (TileOverlay to : arrayOfOverlaysPluie) {
                to.setVisible(false);
            }
            // The play button is shown only once a radar descriptor was found; without one the
            // rain list is simply emptied.
            btnPlayImageView.setVisibility(View.VISIBLE);
        } else {
            arrayOfOverlaysPluie = new ArrayList<TileOverlay>();
        }
    }

    /**
     * Same slot walk as loadRadarLayer, for the lightning descriptor. loadTileOrageForYear adds
     * the overlays at z-index 4 and files them as type 2.
     */
    public void loadFoudreLayer() {
        layerOrage = ICLayersDAO.getFoudreLayer(getActivity());
        if (layerOrage != null) {
            arrayOfOverlaysOrage = new ArrayList<>();
            for (int i = 0; i < layerOrage.getArchiveAvailable(); i++) {
                boolean archiveNeedsReset = false;

                int cptArchive = layerOrage.getArchiveAvailable() - 1;

                int dateMinute = layerOrage.getLastMinute();
                int dateHour = layerOrage.getLastHour();
                while (cptArchive != i) {
                    dateMinute -= layerOrage.getArchiveStepMinutes();
                    if (dateMinute < 0) {
                        dateMinute = 60 - layerOrage.getArchiveStepMinutes();
                        dateHour -= 1;
                    }
                    if (dateHour < 0) {
                        archiveNeedsReset = true;
                        break;
                    }
                    cptArchive--;
                }
                if (archiveNeedsReset) {
                    dateMinute = layerOrage.getLastMinute();
                    dateHour = layerOrage.getLastHour();
                }
                loadTileOrageForYear(layerOrage.getLastYear(), layerOrage.getLastMonth(), layerOrage.getLastDay(), dateHour, dateMinute);
            }
            for (TileOverlay to : arrayOfOverlaysOrage) {
                to.setVisible(false);
            }
        } else {
            arrayOfOverlaysOrage = new ArrayList<TileOverlay>();
        }
    }

    /**
     * Same slot walk for the night cloud descriptor from getSatLayerNuit. loadTileNuageNuitForYear
     * adds the overlays at z-index 1 and files them as type 4.
     */
    public void loadFoudreSatelliteNuit() {
        layerNuageNuit = ICLayersDAO.getSatLayerNuit(getActivity());
        if (layerNuageNuit != null) {
            arrayOfOverlaysNuageNuit = new ArrayList<>();
            for (int i = 0; i < layerNuageNuit.getArchiveAvailable(); i++) {
                boolean archiveNeedsReset = false;

                int cptArchive = layerNuageNuit.getArchiveAvailable() - 1;

                int dateMinute = layerNuageNuit.getLastMinute();
                int dateHour = layerNuageNuit.getLastHour();
                while (cptArchive != i) {
                    dateMinute -= layerNuageNuit.getArchiveStepMinutes();
                    if (dateMinute < 0) {
                        dateMinute = 60 - layerNuageNuit.getArchiveStepMinutes();
                        dateHour -= 1;
                    }
                    if (dateHour < 0) {
                        archiveNeedsReset = true;
                        break;
                    }
                    cptArchive--;
                }
                if (archiveNeedsReset) {
                    dateMinute = layerNuageNuit.getLastMinute();
                    dateHour = layerNuageNuit.getLastHour();
                }
                loadTileNuageNuitForYear(layerNuageNuit.getLastYear(), layerNuageNuit.getLastMonth(), layerNuageNuit.getLastDay(), dateHour, dateMinute);
            }
            for (TileOverlay to : arrayOfOverlaysNuageNuit) {
                to.setVisible(false);
            }
        } else {
            arrayOfOverlaysNuageNuit = new ArrayList<TileOverlay>();
        }
    }

    /**
     * Same slot walk for the day cloud descriptor, with overlays at z-index 2 filed as type 3.
     * When no descriptor is found, arrayOfOverlaysNuage is left as it was.
     */
    public void loadSatellite() {
        layerNuage = ICLayersDAO.getSatLayer(getActivity());
        if (layerNuage != null) {
            arrayOfOverlaysNuage = new ArrayList<>();
            for (int i = 0; i < layerNuage.getArchiveAvailable(); i++) {
                boolean archiveNeedsReset = false;

                int cptArchive = layerNuage.getArchiveAvailable() - 1;

                int dateMinute = layerNuage.getLastMinute();
                int dateHour = layerNuage.getLastHour();
                while (cptArchive != i) {
                    dateMinute -= layerNuage.getArchiveStepMinutes();
                    if (dateMinute < 0) {
                        dateMinute = 60 - layerNuage.getArchiveStepMinutes();
                        dateHour -= 1;
                    }
                    if (dateHour < 0) {
                        archiveNeedsReset = true;
                        break;
                    }
                    cptArchive--;
                }
                if (archiveNeedsReset) {
                    dateMinute = layerNuage.getLastMinute();
                    dateHour = layerNuage.getLastHour();
                }
                loadTileNuageForYear(layerNuage.getLastYear(), layerNuage.getLastMonth(), layerNuage.getLastDay(), dateHour, dateMinute);
            }

            for (TileOverlay to : arrayOfOverlaysNuage) {
                to.setVisible(false);
            }
        }
    }

    /**
     * Called because onActivityCreated turned on setHasOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.radar_sat_foudre, menu);
    }

    /**
     * menu_actualiser starts the same refresh as the refresh icon; other items go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_actualiser:
                refresh();
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Shows a progress dialog and starts DownloadLayers. The dialog is dismissed in onPostExecute
     * whatever the result, and refreshFinished then rebuilds the map from the stored layers.
     */
    public void refresh() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.chargement_en_cours));
        progressDialog.show();

        DownloadLayers layers = new DownloadLayers();
        layers.context = getActivity();
        layers.startTask();
    }

    /**
     * The network call runs in doInBackground and all parsing and view work in onPostExecute.
     * context must be set before startTask, as refresh does, because both steps use it.
     */
    public class DownloadLayers extends ICAsyncTask {
        public ICResultFlux resultFlux;
        public boolean noCache;

        public Context context;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = ICCartesWebServices.getLayers(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The stored layers are replaced only when the response status is "OK", a data array
            // is present and at least one layer was parsed. Otherwise the layers stored earlier
            // stay and are reloaded below.
            if (resultFlux != null) {
                if (resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK")) {
                    if (resultFlux.getDataArray() != null) {
                        ArrayList<ICLayer> arrayOfLayers = new ArrayList<>();
                        for (int k = 0; k < resultFlux.getDataArray().length(); k++) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = (JSONObject) resultFlux.getDataArray().get(k);
                            } catch (JSONException ignored) {
                            }
                            // Each field has its own try/catch, so a missing or mistyped field
                            // gets a default ("" for strings, false for booleans) without dropping
                            // the rest of the layer.
                            ICLayer layer = new ICLayer();
                            try {
                                layer.setType(jsonObject.getString("type"));
                            } catch (JSONException e) {
                                layer.setType("");
                            }
                            try {
                                layer.setParam(jsonObject.getString("param"));
                            } catch (JSONException e) {
                                layer.setParam("");
                            }
                            try {
                                layer.setLegend(jsonObject.getString("legend"));
                            } catch (JSONException e) {
                                layer.setLegend("");
                            }
                            try {
                                layer.setName(jsonObject.getString("name"));
                            } catch (JSONException e) {
                                layer.setName("");
                            }
                            try {
                                layer.setKey1(jsonObject.getString("key1"));
                            } catch (JSONException e) {
                                layer.setKey1("");
                            }
                            try {
                                layer.setKey2(jsonObject.getString("key2"));
                            } catch (JSONException e) {
                                layer.setKey2("");
                            }
                            try {
                                layer.setKey3(jsonObject.getString("key3"));
                            } catch (JSONException e) {
                                layer.setKey3("");
                            }

                            try {
                                layer.setMarkers(jsonObject.getBoolean("markers"));
                            } catch (JSONException e) {
                                layer.setMarkers(false);
                            }
                            try {
                                layer.setOverlay(jsonObject.getBoolean("overlay"));
                            } catch (JSONException e) {
                                layer.setOverlay(false);
                            }
                            try {
                                layer.setUseOverlay(jsonObject.getString("use_overlay"));
                            } catch (JSONException e) {
                                layer.setUseOverlay("");
                            }

                            // static_images is optional, and has_visible defaults to false.
                            // Infrared entries go to the infrared list; visible, radar and foudre
                            // entries are all appended to the visible list. Each entry's date and
                            // url default to "".
                            JSONObject jsonObjectStaticImages = null;
                            try {
                                jsonObjectStaticImages = jsonObject.getJSONObject("static_images");
                            } catch (JSONException ignored) {
                            }
                            if (jsonObjectStaticImages != null) {
                                try {
                                    layer.setHasVisible(jsonObjectStaticImages.getBoolean("has_visible"));
                                } catch (JSONException e) {
                                    layer.setHasVisible(false);
                                }

                                JSONArray infrared = null;
                                try {
                                    infrared = jsonObjectStaticImages.getJSONArray("infrared");
                                } catch (JSONException jsonException) {
                                }

                                if (infrared != null) {
                                    for (int l = 0; l < infrared.length(); l++) {
                                        JSONObject infra = null;
                                        try {
                                            infra = (JSONObject) infrared.get(l);
                                        } catch (JSONException ignored) {
                                        }

                                        ICLayerStaticImage staticImage = new ICLayerStaticImage();
                                        try {
                                            staticImage.setDate(infra.getString("date"));
                                        } catch (JSONException e) {
                                            staticImage.setDate("");
                                        }
                                        try {
                                            staticImage.setUrl(infra.getString("url"));
                                        } catch (JSONException e) {
                                            staticImage.setUrl("");
                                        }
                                        layer.getArrayOfInfrared().add(staticImage);
                                    }
                                }

                                JSONArray visibles = null;
                                try {
                                    visibles = jsonObjectStaticImages.getJSONArray("visible");
                                } catch (JSONException jsonException) {
                                }
                                if (visibles != null) {
                                    for (int l = 0; l < visibles.length(); l++) {
                                        JSONObject infra = null;
                                        try {
                                            infra = (JSONObject) visibles.get(l);
                                        } catch (JSONException ignored) {
                                        }

                                        ICLayerStaticImage staticImage = new ICLayerStaticImage();
                                        try {
                                            staticImage.setDate(infra.getString("date"));
                                        } catch (JSONException e) {
                                            staticImage.setDate("");
                                        }
                                        try {
                                            staticImage.setUrl(infra.getString("url"));
                                        } catch (JSONException e) {
                                            staticImage.setUrl("");
                                        }
                                        layer.getArrayOfVisible().add(staticImage);
                                    }
                                }

                                JSONArray radar = null;
                                try {
                                    radar = jsonObjectStaticImages.getJSONArray("radar");
                                } catch (JSONException jsonException) {
                                }
                                if (radar != null) {
                                    for (int l = 0; l < radar.length(); l++) {
                                        JSONObject infra = null;
                                        try {
                                            infra = (JSONObject) radar.get(l);
                                        } catch (JSONException ignored) {
                                        }
                                        ICLayerStaticImage staticImage = new ICLayerStaticImage();
                                        try {
                                            staticImage.setDate(infra.getString("date"));
                                        } catch (JSONException e) {
                                            staticImage.setDate("");
                                        }
                                        try {
                                            staticImage.setUrl(infra.getString("url"));
                                        } catch (JSONException e) {
                                            staticImage.setUrl("");
                                        }
                                        layer.getArrayOfVisible().add(staticImage);
                                    }
                                }

                                JSONArray foudre = null;
                                try {
                                    foudre = jsonObjectStaticImages.getJSONArray("foudre");
                                } catch (JSONException jsonException) {
                                }
                                if (foudre != null) {
                                    for (int l = 0; l < foudre.length(); l++) {
                                        JSONObject infra = null;
                                        try {
                                            infra = (JSONObject) foudre.get(l);
                                        } catch (JSONException ignored) {
                                        }

                                        ICLayerStaticImage staticImage = new ICLayerStaticImage();
                                        try {
                                            staticImage.setDate(infra.getString("date"));
                                        } catch (JSONException e) {
                                            staticImage.setDate("");
                                        }
                                        try {
                                            staticImage.setUrl(infra.getString("url"));
                                        } catch (JSONException e) {
                                            staticImage.setUrl("");
                                        }
                                        layer.getArrayOfVisible().add(staticImage);
                                    }
                                }
                            }

                            // A missing last object, or a missing field in it, leaves the value at
                            // 0. These values are where every loader starts its slot walk.
                            JSONObject last = null;
                            try {
                                last = jsonObject.getJSONObject("last");
                            } catch (JSONException ignored) {
                            }
                            if (last != null) {
                                try {
                                    layer.setLastDay(last.getInt("day"));
                                } catch (JSONException e) {
                                    layer.setLastDay(0);
                                }
                                try {
                                    layer.setLastHour(last.getInt("hour"));
                                } catch (JSONException e) {
                                    layer.setLastHour(0);
                                }
                                try {
                                    layer.setLastMinute(last.getInt("minute"));
                                } catch (JSONException e) {
                                    layer.setLastMinute(0);
                                }
                                try {
                                    layer.setLastMonth(last.getInt("month"));
                                } catch (JSONException e) {
                                    layer.setLastMonth(0);
                                }
                                try {
                                    layer.setLastYear(last.getInt("year"));
                                } catch (JSONException e) {
                                    layer.setLastYear(0);
                                }
                            } else {
                                layer.setLastDay(0);
                                layer.setLastHour(0);
                                layer.setLastMinute(0);
                                layer.setLastMonth(0);
                                layer.setLastYear(0);
                            }

                            // available is the number of slots each loader walks and step_minutes
                            // the minutes between two slots. With available at 0 the loaders add
                            // no overlay for the layer.
                            JSONObject archive = null;
                            try {
                                archive = jsonObject.getJSONObject("archive");
                            } catch (JSONException ignored) {
                            }
                            if (archive != null) {
                                try {
                                    layer.setArchiveAvailable(archive.getInt("available"));
                                } catch (JSONException e) {
                                    layer.setArchiveAvailable(0);
                                }
                                try {
                                    layer.setArchiveStepMinutes(archive.getInt("step_minutes"));
                                } catch (JSONException e) {
                                    layer.setArchiveStepMinutes(0);
                                }
                            } else {
                                layer.setArchiveAvailable(0);
                                layer.setArchiveStepMinutes(0);
                            }

                            JSONObject future = null;
                            try {
                                future = jsonObject.getJSONObject("future");
                            } catch (JSONException ignored) {
                            }
                            if (future != null) {
                                try {
                                    layer.setFutureAvalaible(future.getInt("available"));
                                } catch (JSONException e) {
                                    layer.setFutureAvalaible(0);
                                }
                                try {
                                    layer.setFutureStepMinutes(future.getInt("step_minutes"));
                                } catch (JSONException e) {
                                    layer.setFutureStepMinutes(0);
                                }
                            } else {
                                layer.setFutureAvalaible(0);
                                layer.setFutureStepMinutes(0);
                            }

                            JSONObject zoom = null;
                            try {
                                zoom = jsonObject.getJSONObject("zoom");
                            } catch (JSONException ignored) {
                            }
                            if (zoom != null) {
                                try {
                                    layer.setZoomMax(zoom.getInt("max"));
                                } catch (JSONException e) {
                                    layer.setZoomMax(0);
                                }
                                try {
                                    layer.setZoomMin(zoom.getInt("min"));
                                } catch (JSONException e) {
                                    layer.setZoomMin(0);
                                }
                            } else {
                                layer.setZoomMax(0);
                                layer.setZoomMin(0);
                            }

                            // tiles_date is the dated URL template that the loadTile*ForYear
                            // methods fill in; tiles is stored as received.
                            try {
                                layer.setTiles(jsonObject.getString("tiles"));
                            } catch (JSONException e) {
                                layer.setTiles("");
                            }
                            try {
                                layer.setTilesDate(jsonObject.getString("tiles_date"));
                            } catch (JSONException e) {
                                layer.setTilesDate("");
                            }

                            arrayOfLayers.add(layer);
                        }
                        // The old layers are deleted before the new list is saved, so the next
                        // loads read this response's layers.
                        if (arrayOfLayers.size() > 0) {
                            ICLayersDAO.deleteLayers(context);
                            ICLayersDAO.saveLayers(arrayOfLayers, context);
                        }
                    }
                }
            }
            // Runs whether or not the download worked, so the map is rebuilt from what is stored
            // either way.
            refreshFinished();
        }
    }

    /**
     * Full rebuild: removes every overlay from the map, empties the date index, reloads the four
     * layers in the same order as initViews, then sorts and rebuilds the frames and the legend.
     * Cumulative rain uses the stored type_radar; otherwise the live radaric type is loaded.
     * Called after downloads and by both rain buttons.
     */
    public void refreshFinished() {
        arrayOfImageriesLayers = new ArrayList<>();

        for (TileOverlay overlay : arrayOfOverlaysNuage) {
            overlay.remove();
        }
        for (TileOverlay overlay : arrayOfOverlaysNuageNuit) {
            overlay.remove();
        }
        for (TileOverlay overlay : arrayOfOverlaysOrage) {
            overlay.remove();
        }
        for (TileOverlay overlay : arrayOfOverlaysPluie) {
            overlay.remove();
        }

        ICAppPreferences preferences = new ICAppPreferences(activity);
        // Assumes type_radar has been stored, which initViews does on the first map load.
        String type = preferences.getVariable("type_radar");
        if (type.equals("colorac60radaric")) {
            ((TextView) getView().findViewById(R.id.pluieCumulInterval)).setText("1h");
        } else if (type.equals("ac3hradaric")) {
            ((TextView) getView().findViewById(R.id.pluieCumulInterval)).setText("3h");
        } else if (type.equals("ac24hradaric")) {
            ((TextView) getView().findViewById(R.id.pluieCumulInterval)).setText("24h");
        }
        if (pluieCumulSelect) {
            loadRadarLayer(type);
        } else {
            loadRadarLayer("radaric");
        }
        loadSatellite();
        loadFoudreSatelliteNuit();
        loadFoudreLayer();

        // On les trie
        Collections.sort(arrayOfImageriesLayers, new ImagerieComparator());

        reloadSeekBar();
        refreshLegend();
    }

    /**
     * Adds one hidden rain overlay for the given time. The tiles_date template gets a zero-padded
     * year, month, day, hour and minute plus a check key, and the tile coordinates are filled in
     * for each request. The time is also written to dateTextView, and the overlay is filed in the
     * date index as type 1.
     */
    public void loadTilePluieForYear(int year, int month, int day, int hour, int minute) {

        String urlTemplate = layerPluie.getTilesDate();

        // The check text is key1, a space, param, year, two-digit month, a space, key2, a space,
        // two-digit day and hour, a space and key3. Minutes are not part of it, so all slots in
        // the same hour share one key. Month 3, day 7 and hour 9 put 03 before the key2 part and
        // 0709 after it.
        String checkKey = layerPluie.getKey1() + " ";
        checkKey += layerPluie.getParam();
        checkKey += year;
        checkKey += "";
        if (month < 10) {
            checkKey += "0" + month;
        } else {
            checkKey += month;
        }
        checkKey += " ";
        checkKey += layerPluie.getKey2();
        checkKey += " ";

        if (day < 10) {
            checkKey += "0" + day;
        } else {
            checkKey += day;
        }

        if (hour < 10) {
            checkKey += "0" + hour;
        } else {
            checkKey += hour;
        }
        checkKey += " ";
        checkKey += layerPluie.getKey3();

        // The md5 result is read as a hex string, turned into bytes and Base64-encoded on one
        // line, then made URL-safe: + becomes -, / becomes _ and the = padding is dropped.
        checkKey = ICUtils.md5(checkKey);

        checkKey = Base64.encodeToString(ICUtils.hexStringToByteArray(checkKey), Base64.NO_WRAP)
                .replace("+", "-")
                .replace("/", "_")
                .replace("=", "");

        // Each placeholder is replaced wherever it appears. The same padded values build
        // dateString for display.
        urlTemplate = urlTemplate.replace("{year}", year + "");
        String dateString = year + "/";
        if (month < 10) {
            urlTemplate = urlTemplate.replace("{month}", "0" + month);
            dateString += "0" + month + "/";
        } else {
            urlTemplate = urlTemplate.replace("{month}", month + "");
            dateString += month + "/";
        }
        if (day < 10) {
            urlTemplate = urlTemplate.replace("{day}", "0" + day);
            dateString += "0" + day;
        } else {
            urlTemplate = urlTemplate.replace("{day}", day + "");
            dateString += day;
        }
        dateString += " ";
        if (hour < 10) {
            urlTemplate = urlTemplate.replace("{hour}", "0" + hour);
            dateString += "0" + hour + ":";
        } else {
            urlTemplate = urlTemplate.replace("{hour}", hour + "");
            dateString += hour + ":";
        }
        if (minute < 10) {
            urlTemplate = urlTemplate.replace("{minute}", "0" + minute);
            dateString += "0" + minute;
        } else {
            urlTemplate = urlTemplate.replace("{minute}", minute + "");
            dateString += minute;
        }
        urlTemplate = urlTemplate.replace("{md5}", checkKey);

        final String templateFinal = urlTemplate;

        // Parsed in the device zone and shifted by the current UTC offset, as in
        // refreshDateString. Each loaded slot overwrites dateTextView in turn, and reloadSeekBar
        // later sets it to the shown frame.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date d = null;
        try {
            d = formatter.parse(dateString);
        } catch (ParseException e) {
        }

        TimeZone tz = TimeZone.getDefault();
        int offsetFromUtc = tz.getOffset(new Date().getTime()) / 1000;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.add(Calendar.SECOND, offsetFromUtc);
        Date dNew = calendar.getTime();

        DateFormat df = new SimpleDateFormat("'" + getString(R.string.le) + "' dd/MM/yyyy '" + getString(R.string.a) + "' HH:mm");
        dateString = df.format(dNew);
        dateTextView.setText(dateString);

        // Tile provider pointing to the dated tile URL.
        TileProvider tileProvider = new UrlTileProvider(512, 512) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {

                // {z}, {x} and {y} all become %d and are filled by position with zoom, x and y, so
                // the template must list them in that order. Any other % in the template is read
                // as a format code. A URL that fails to parse raises AssertionError. Tiles are
                // requested at 512 by 512 pixels.
                String s = String.format(templateFinal.replace("{z}", "%d").replace("{x}", "%d").replace("{y}", "%d"), zoom, x, y);

                URL url = null;
                try {
                    url = new URL(s);
                } catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
                return url;
            }
        };
        TileOverlay tileOverlay = null;

        ICAppPreferences preferences = new ICAppPreferences(activity);

        // Rain sits at z-index 3: above day clouds (2) and night clouds (1), and below lightning
        // and the boundary overlay (4).
        float zIndex = 3;

        // visible(false) keeps each slot hidden until a frame shows it. HD wrapping follows the
        // same tuiles_hd and density test as the boundary overlay.
        if ((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && preferences.getVariable("tuiles_hd") == null) || "ok".equals(preferences.getVariable("tuiles_hd"))) {
            CanvasTileProvider tileProviderActivity = new CanvasTileProvider(tileProvider);
            tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProviderActivity).zIndex(zIndex).visible(false));
        } else {
            tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).zIndex(zIndex).visible(false));
        }

        // The overlay is added to the rain list so refreshFinished can remove it from the map
        // later.
        arrayOfOverlaysPluie.add(tileOverlay);

        // Builds the yyyyMMddHHmm key, 12 digits for a four-digit year, so keys sort by time as
        // plain strings and refreshDateString can cut them; hour 9 and minute 5 end the key in
        // 0905. A year of 0 from a missing last object gives a 9-character key, which
        // refreshDateString skips.
        String tmp = year + "";
        if (month < 10) {
            tmp += "0" + month;
        } else {
            tmp += month;
        }
        if (day < 10) {
            tmp += "0" + day;
        } else {
            tmp += day;
        }
        if (hour < 10) {
            tmp += "0" + hour;
        } else {
            tmp += hour;
        }
        if (minute < 10) {
            tmp += "0" + minute;
        } else {
            tmp += minute;
        }
        addImagerieLayer(tmp, tileOverlay, 1);
    }

    /**
     * Lightning counterpart of loadTilePluieForYear: the same check key, template and display
     * steps, read from layerOrage, with the overlay at z-index 4 filed as type 2.
     */
    public void loadTileOrageForYear(int year, int month, int day, int hour, int minute) {

        String urlTemplate = layerOrage.getTilesDate();

        String checkKey = layerOrage.getKey1() + " ";
        checkKey += layerOrage.getParam();
        checkKey += year;
        checkKey += "";
        if (month < 10) {
            checkKey += "0" + month;
        } else {
            checkKey += month;
        }
        checkKey += " ";
        checkKey += layerOrage.getKey2();
        checkKey += " ";

        if (day < 10) {
            checkKey += "0" + day;
        } else {
            checkKey += day;
        }
        if (hour < 10) {
            checkKey += "0" + hour;
        } else {
            checkKey += hour;
        }
        checkKey += " ";
        checkKey += layerOrage.getKey3();

        // Same digest and URL-safe Base64 steps as for rain; only minutes are left out of the key.
        checkKey = ICUtils.md5(checkKey);

        checkKey = Base64.encodeToString(ICUtils.hexStringToByteArray(checkKey), Base64.NO_WRAP)
                .replace("+", "-")
                .replace("/", "_")
                .replace("=", "");

        urlTemplate = urlTemplate.replace("{year}", year + "");
        String dateString = year + "/";

        if (month < 10) {
            urlTemplate = urlTemplate.replace("{month}", "0" + month);
            dateString += "0" + month + "/";
        } else {
            urlTemplate = urlTemplate.replace("{month}", month + "");
            dateString += month + "/";
        }
        if (day < 10) {
            urlTemplate = urlTemplate.replace("{day}", "0" + day);
            dateString += "0" + day;
        } else {
            urlTemplate = urlTemplate.replace("{day}", day + "");
            dateString += day;
        }

        dateString += " ";
        if (hour < 10) {
            urlTemplate = urlTemplate.replace("{hour}", "0" + hour);
            dateString += "0" + hour + ":";
        } else {
            urlTemplate = urlTemplate.replace("{hour}", hour + "");
            dateString += hour + ":";
        }
        if (minute < 10) {
            urlTemplate = urlTemplate.replace("{minute}", "0" + minute);
            dateString += "0" + minute;
        } else {
            urlTemplate = urlTemplate.replace("{minute}", minute + "");
            dateString += minute;
        }
        urlTemplate = urlTemplate.replace("{md5}", checkKey);

        final String templateFinal = urlTemplate;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date d = null;
        try {
            d = formatter.parse(dateString);
        } catch (ParseException e) {
        }

        TimeZone tz = TimeZone.getDefault();
        int offsetFromUtc = tz.getOffset(new Date().getTime()) / 1000;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.add(Calendar.SECOND, offsetFromUtc);
        Date dNew = calendar.getTime();

        DateFormat df = new SimpleDateFormat("'" + getString(R.string.le) + "' dd/MM/yyyy '" + getString(R.string.a) + "' HH:mm");
        dateString = df.format(dNew);
        dateTextView.setText(dateString);

        // Tile provider pointing to the dated tile URL.
        TileProvider tileProvider = new UrlTileProvider(512, 512) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {

                // Same positional {z}, {x}, {y} fill as for rain, so the same order rule holds for
                // this template.
                String s = String.format(templateFinal.replace("{z}", "%d").replace("{x}", "%d").replace("{y}", "%d"), zoom, x, y);

                URL url = null;
                try {
                    url = new URL(s);
                } catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
                return url;
            }
        };
        TileOverlay tileOverlay = null;

        ICAppPreferences preferences = new ICAppPreferences(activity);

        // At 4, lightning shares the top level with the boundary overlay, above rain and both
        // cloud layers.
        float zIndex = 4;

        if ((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && preferences.getVariable("tuiles_hd") == null) || "ok".equals(preferences.getVariable("tuiles_hd"))) {
            CanvasTileProvider tileProviderActivity = new CanvasTileProvider(tileProvider);
            tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProviderActivity).zIndex(zIndex).visible(false));
        } else {
            tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).zIndex(zIndex).visible(false));
        }

        arrayOfOverlaysOrage.add(tileOverlay);

        // Same 12-digit key as for rain, so lightning slots merge with rain slots that have the
        // same time.
        String tmp = year + "";
        if (month < 10) {
            tmp += "0" + month;
        } else {
            tmp += month;
        }
        if (day < 10) {
            tmp += "0" + day;
        } else {
            tmp += day;
        }
        if (hour < 10) {
            tmp += "0" + hour;
        } else {
            tmp += hour;
        }
        if (minute < 10) {
            tmp += "0" + minute;
        } else {
            tmp += minute;
        }

        addImagerieLayer(tmp, tileOverlay, 2);
    }

    /**
     * Night cloud counterpart of loadTilePluieForYear, read from layerNuageNuit, with the overlay
     * at z-index 1 filed as type 4.
     */
    public void loadTileNuageNuitForYear(int year, int month, int day, int hour, int minute) {

        String urlTemplate = layerNuageNuit.getTilesDate();

        String checkKey = layerNuageNuit.getKey1() + " ";
        checkKey += layerNuageNuit.getParam();
        checkKey += year;
        checkKey += "";
        if (month < 10) {
            checkKey += "0" + month;
        } else {
            checkKey += month;
        }
        checkKey += " ";
        checkKey += layerNuageNuit.getKey2();
        checkKey += " ";

        if (day < 10) {
            checkKey += "0" + day;
        } else {
            checkKey += day;
        }
        if (hour < 10) {
            checkKey += "0" + hour;
        } else {
            checkKey += hour;
        }
        checkKey += " ";
        checkKey += layerNuageNuit.getKey3();

        // Same digest and URL-safe Base64 steps as for rain.
        checkKey = ICUtils.md5(checkKey);

        checkKey = Base64.encodeToString(ICUtils.hexStringToByteArray(checkKey), Base64.NO_WRAP)
                .replace("+", "-")
                .replace("/", "_")
                .replace("=", "");

        urlTemplate = urlTemplate.replace("{year}", year + "");
        String dateString = year + "/";

        if (month < 10) {
            urlTemplate = urlTemplate.replace("{month}", "0" + month);
            dateString += "0" + month + "/";
        } else {
            urlTemplate = urlTemplate.replace("{month}", month + "");
            dateString += month + "/";
        }
        if (day < 10) {
            urlTemplate = urlTemplate.replace("{day}", "0" + day);
            dateString += "0" + day;
        } else {
            urlTemplate = urlTemplate.replace("{day}", day + "");
            dateString += day;
        }

        dateString += " ";
        if (hour < 10) {
            urlTemplate = urlTemplate.replace("{hour}", "0" + hour);
            dateString += "0" + hour + ":";
        } else {
            urlTemplate = urlTemplate.replace("{hour}", hour + "");
            dateString += hour + ":";
        }
        if (minute < 10) {
            urlTemplate = urlTemplate.replace("{minute}", "0" + minute);
            dateString += "0" + minute;
        } else {
            urlTemplate = urlTemplate.replace("{minute}", minute + "");
            dateString += minute;
        }
        urlTemplate = urlTemplate.replace("{md5}", checkKey);

        final String templateFinal = urlTemplate;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date d = null;
        try {
            d = formatter.parse(dateString);
        } catch (ParseException e) {
        }

        TimeZone tz = TimeZone.getDefault();
        int offsetFromUtc = tz.getOffset(new Date().getTime()) / 1000;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.add(Calendar.SECOND, offsetFromUtc);
        Date dNew = calendar.getTime();

        DateFormat df = new SimpleDateFormat("'" + getString(R.string.le) + "' dd/MM/yyyy '" + getString(R.string.a) + "' HH:mm");
        dateString = df.format(dNew);
        dateTextView.setText(dateString);

        // Tile provider pointing to the dated tile URL.
        TileProvider tileProvider = new UrlTileProvider(512, 512) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {

                // Same positional tile coordinate fill as the other loaders.
                String s = String.format(templateFinal.replace("{z}", "%d").replace("{x}", "%d").replace("{y}", "%d"), zoom, x, y);

                URL url = null;
                try {
                    url = new URL(s);
                } catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
                return url;
            }
        };
        TileOverlay tileOverlay = null;

        ICAppPreferences preferences = new ICAppPreferences(activity);

        // Lowest layer, drawn under day clouds, rain and lightning.
        float zIndex = 1;

        if ((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && preferences.getVariable("tuiles_hd") == null) || "ok".equals(preferences.getVariable("tuiles_hd"))) {
            CanvasTileProvider tileProviderActivity = new CanvasTileProvider(tileProvider);
            tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProviderActivity).zIndex(zIndex).visible(false));
        } else {
            tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).zIndex(zIndex).visible(false));
        }

        arrayOfOverlaysNuageNuit.add(tileOverlay);

        // Same 12-digit key as the other loaders, so night cloud slots line up with the other
        // layers' slots that share a time.
        String tmp = year + "";
        if (month < 10) {
            tmp += "0" + month;
        } else {
            tmp += month;
        }
        if (day < 10) {
            tmp += "0" + day;
        } else {
            tmp += day;
        }
        if (hour < 10) {
            tmp += "0" + hour;
        } else {
            tmp += hour;
        }
        if (minute < 10) {
            tmp += "0" + minute;
        } else {
            tmp += minute;
        }

        addImagerieLayer(tmp, tileOverlay, 4);
    }

    /**
     * Day cloud counterpart of loadTilePluieForYear, read from layerNuage, with the overlay at
     * z-index 2 filed as type 3.
     */
    public void loadTileNuageForYear(int year, int month, int day, int hour, int minute) {

        String urlTemplate = layerNuage.getTilesDate();

        String checkKey = layerNuage.getKey1() + " ";
        checkKey += layerNuage.getParam();
        checkKey += year;
        checkKey += "";
        if (month < 10) {
            checkKey += "0" + month;
        } else {
            checkKey += month;
        }
        checkKey += " ";
        checkKey += layerNuage.getKey2();
        checkKey += " ";

        if (day < 10) {
            checkKey += "0" + day;
        } else {
            checkKey += day;
        }
        if (hour < 10) {
            checkKey += "0" + hour;
        } else {
            checkKey += hour;
        }
        checkKey += " ";
        checkKey += layerNuage.getKey3();

        // Same digest and URL-safe Base64 steps as for rain.
        checkKey = ICUtils.md5(checkKey);

        checkKey = Base64.encodeToString(ICUtils.hexStringToByteArray(checkKey), Base64.NO_WRAP)
                .replace("+", "-")
                .replace("/", "_")
                .replace("=", "");

        urlTemplate = urlTemplate.replace("{year}", year + "");
        String dateString = year + "/";

        if (month < 10) {
            urlTemplate = urlTemplate.replace("{month}", "0" + month);
            dateString += "0" + month + "/";
        } else {
            urlTemplate = urlTemplate.replace("{month}", month + "");
            dateString += month + "/";
        }
        if (day < 10) {
            urlTemplate = urlTemplate.replace("{day}", "0" + day);
            dateString += "0" + day;
        } else {
            urlTemplate = urlTemplate.replace("{day}", day + "");
            dateString += day;
        }

        dateString += " ";
        if (hour < 10) {
            urlTemplate = urlTemplate.replace("{hour}", "0" + hour);
            dateString += "0" + hour + ":";
        } else {
            urlTemplate = urlTemplate.replace("{hour}", hour + "");
            dateString += hour + ":";
        }
        if (minute < 10) {
            urlTemplate = urlTemplate.replace("{minute}", "0" + minute);
            dateString += "0" + minute;
        } else {
            urlTemplate = urlTemplate.replace("{minute}", minute + "");
            dateString += minute;
        }
        urlTemplate = urlTemplate.replace("{md5}", checkKey);

        final String templateFinal = urlTemplate;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date d = null;
        try {
            d = formatter.parse(dateString);
        } catch (ParseException e) {
        }

        TimeZone tz = TimeZone.getDefault();
        int offsetFromUtc = tz.getOffset(new Date().getTime()) / 1000;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.add(Calendar.SECOND, offsetFromUtc);
        Date dNew = calendar.getTime();

        DateFormat df = new SimpleDateFormat("'" + getString(R.string.le) + "' dd/MM/yyyy '" + getString(R.string.a) + "' HH:mm");
        dateString = df.format(dNew);
        dateTextView.setText(dateString);

        // Tile provider pointing to the dated tile URL.
        TileProvider tileProvider = new UrlTileProvider(512, 512) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {

                // Same positional tile coordinate fill as the other loaders.
                String s = String.format(templateFinal.replace("{z}", "%d").replace("{x}", "%d").replace("{y}", "%d"), zoom, x, y);

                URL url = null;
                try {
                    url = new URL(s);
                } catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
                return url;
            }
        };
        TileOverlay tileOverlay = null;

        ICAppPreferences preferences = new ICAppPreferences(activity);

        // Drawn above night clouds and below rain.
        float zIndex = 2;

        if ((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && preferences.getVariable("tuiles_hd") == null) || "ok".equals(preferences.getVariable("tuiles_hd"))) {
            CanvasTileProvider tileProviderActivity = new CanvasTileProvider(tileProvider);
            tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProviderActivity).zIndex(zIndex).visible(false));
        } else {
            tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).zIndex(zIndex).visible(false));
        }

        arrayOfOverlaysNuage.add(tileOverlay);

        // Same 12-digit key as the other loaders.
        String tmp = year + "";
        if (month < 10) {
            tmp += "0" + month;
        } else {
            tmp += month;
        }
        if (day < 10) {
            tmp += "0" + day;
        } else {
            tmp += day;
        }
        if (hour < 10) {
            tmp += "0" + hour;
        } else {
            tmp += hour;
        }
        if (minute < 10) {
            tmp += "0" + minute;
        } else {
            tmp += minute;
        }

        addImagerieLayer(tmp, tileOverlay, 3);
    }

    /**
     * Formats the given time for dateTextView the same way the loaders do, without adding an
     * overlay. refreshDate uses it.
     */
    public void loadDateForYear(int year, int month, int day, int hour, int minute) {

        String dateString = year + "/";
        if (month < 10) {
            dateString += "0" + month + "/";
        } else {
            dateString += month + "/";
        }
        if (day < 10) {
            dateString += "0" + day;
        } else {
            dateString += day;
        }
        dateString += " ";
        if (hour < 10) {
            dateString += "0" + hour + ":";
        } else {
            dateString += hour + ":";
        }
        if (minute < 10) {
            dateString += "0" + minute;
        } else {
            dateString += minute;
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date d = null;
        try {
            d = formatter.parse(dateString);
        } catch (ParseException ignored) {
        }

        TimeZone tz = TimeZone.getDefault();
        int offsetFromUtc = tz.getOffset(new Date().getTime()) / 1000;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.add(Calendar.SECOND, offsetFromUtc);
        Date dNew = calendar.getTime();

        DateFormat df = new SimpleDateFormat("'" + getString(R.string.le) + "' dd/MM/yyyy '" + getString(R.string.a) + "' HH:mm");
        dateString = df.format(dNew);
        dateTextView.setText(dateString);
    }

    /**
     * String order equals time order here because every key is a digit string of the same length;
     * a key ending in 0955 sorts before one ending in 1000 for the same day.
     */
    public class ImagerieComparator implements Comparator<ICImagerieLayer> {
        @Override
        public int compare(ICImagerieLayer arg0, ICImagerieLayer arg1) {
            String date1 = arg0.getDate();
            String date2 = arg1.getDate();

            return date1.compareTo(date2);
        }
    }

    /**
     * Fixed-URL tile provider with 512-pixel tiles, filled with zoom, x and y in that order. A URL
     * that fails to parse raises AssertionError.
     */
    TileProvider tileProvider = new UrlTileProvider(512, 512) {
        @Override
        public URL getTileUrl(int x, int y, int zoom) {

            String s = String.format("https://tiles.example/secureHD/m:sat/%d/%d/%d", zoom, x, y);

            URL url = null;
            try {
                url = new URL(s);
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
            return url;
        }
    };
    /**
     * Boundary tiles for the z-index 4 overlay that initViews and refreshMapFond add, plain or
     * wrapped in CanvasTileProvider. It is an instance field so both methods use the same
     * provider.
     */
    TileProvider tileProviderDeparement = new UrlTileProvider(512, 512) {
        @Override
        public URL getTileUrl(int x, int y, int zoom) {

            String s = String.format("https://tiles.example/secureHD/m:coastlines/%d/%d/%d.png", zoom, x, y);

            URL url = null;
            try {
                url = new URL(s);
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
            return url;
        }
    };

    /**
     * Removes the child map fragment. commitAllowingStateLoss lets this run even after the host
     * has saved its state, though the removal is then not part of that saved state. Does nothing
     * when the fragment is already gone.
     */
    public void destroyMap() {
        SupportMapFragment fragment = ((SupportMapFragment) getChildFragmentManager().
                findFragmentById(R.id.mapRadarView));
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }
}
