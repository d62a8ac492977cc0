/*
 * Shows one weather station's readings for a chosen day in three tabs: an hourly table, a web page
 * of charts, and an information panel with a webcam and a map. Once the view exists, initViews
 * waits 100 ms and starts a GetStation task. That task asks ICStationsWebServices for the station
 * named by carteStation on the day held in lastDate, rebuilds the station field from the returned
 * JSON in onPostExecute, and then calls loadUI to fill all three tabs. The date picker, both
 * swipe-to-refresh containers and refreshStation start the same task, so every reload shares
 * carteStation, lastDate, station and the progress dialog. Callers must set carteStation and
 * lastDate before the fragment runs, and the isDestroy flag and getView checks stop view work once
 * the view has been torn down.
 */
package fr.caldarix.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daasuu.bl.BubbleLayout;
import com.evrencoskun.tableview.TableView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICDetailStationAdapter;
import fr.caldarix.imageslider.IRTouchImageView;
import fr.caldarix.models.ICCarteStation;
import fr.caldarix.models.ICParametreStation;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICStation;
import fr.caldarix.models.ICStationConfig;
import fr.caldarix.models.ICStationData;
import fr.caldarix.models.ICStationWebcam;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.sqlite.ICStationsDAO;
import fr.caldarix.tableview.Cell;
import fr.caldarix.tableview.ColumnHeader;
import fr.caldarix.tableview.RowHeader;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICStationsWebServices;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its public fields are filled by the screen that opens it: carteStation and lastDate drive every
 * fetch, and whichever back reference is non-null decides, in initViews, the title that is
 * restored when this screen goes away.
 */
public class ICDetailStationFragment extends Fragment {

    /**
     * Host activity, cast in onAttach, so the fragment only works inside an ICMainActivity; it
     * supplies favourites, navigation, the title and the webcam back state.
     */
    private ICMainActivity activity;

    /**
     * Identity of the station to fetch: getIdGetStation is the request parameter and the
     * favourites lookup key, and getLibelle is the provisional title until the fetched station
     * arrives. refreshStation replaces it.
     */
    public ICCarteStation carteStation;
    /**
     * Back references to the previous screen; only their being non-null is read, to choose
     * lastTitle in the order fragmentBack, fragmentBackAccueil, fragmentBackPush,
     * fragmentBackObsV3.
     */
    public ICPushObservationFragment fragmentBackPush;
    public ICAccueilV3Fragment fragmentBackAccueil;
    public ICStationsFragment fragmentBack;
    public ICObservationsV3Fragment fragmentBackObsV3;

    /**
     * TableView shown under tab 0; its adapter is rebuilt from scratch on every loadUI.
     */
    private TableView tableauLayout;
    /**
     * Container for the charts web page shown under tab 1, toggled together with
     * swipeRefreshLayoutGraphiques.
     */
    private RelativeLayout graphiquesLayout;
    /**
     * Information panel shown under tab 2: metadata, daily extremes, webcam and map.
     */
    private RelativeLayout infosLayout;

    /**
     * Day whose data is requested. GetStation reads its year, month, day and hour,
     * loadUIGraphiques reads its day for the chart URL, and the date picker both starts from it
     * and overwrites it.
     */
    public Date lastDate;

    private TabItem tableauTextView;
    private TabItem graphiquesTextView;
    private TabItem infosTextView;

    /**
     * Universal Image Loader singleton, configured in onActivityCreated and used for the webcam
     * thumbnail and the full-screen webcam view.
     */
    private ImageLoader imageLoader;

    /**
     * Tutorial overlay views, looked up in showTuto and read again by the later tutorial steps, so
     * showTuto must run before those steps.
     */
    private RelativeLayout tutoLayout;
    private BubbleLayout bulleTuto1;
    private BubbleLayout bulleTuto2;
    private BubbleLayout bulleTuto3;
    private ImageView calendrierTutoImageView;
    private ImageView favorisTutoWhiteImageView;
    private MaterialButton suivantTutoButton;
    private ImageView searchTutoImageView;

    /**
     * Loading dialog. Each date change, first load or station change creates and shows a new one,
     * and onPostExecute dismisses whichever instance the field holds at that moment; swipe
     * refreshes do not create one.
     */
    private ProgressDialog progressDialog;

    /**
     * Pull-to-refresh containers. The main and chart ones both restart GetStation, and
     * onPostExecute stops every spinner that is non-null.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout swipeRefreshLayoutTableau;
    private SwipeRefreshLayout swipeRefreshLayoutGraphiques;

    /**
     * Parsed result of the latest successful fetch, null until the first one succeeds. The
     * favourite handlers return early while it is null, and onPostExecute shows an error only when
     * it is still null.
     */
    private ICStation station;

    /**
     * Title of the previous screen, set in initViews and put back on the activity when this view
     * is destroyed or the search screen is opened; it stays null when no back reference was set.
     */
    private String lastTitle;

    /**
     * Date chosen in the picker, using Calendar conventions where month is zero-based (January is
     * 0).
     */
    private int year;
    private int month;
    private int day;

    /**
     * Set true in onDestroyView so that a fetch finishing later does not touch the views.
     */
    private boolean isDestroy;

    private LayoutInflater inflater;
    /**
     * Index of the selected tab (0 table, 1 charts, 2 information). loadActions updates it on tab
     * changes and loadUI reapplies it, so a reload keeps the user on the same tab.
     */
    private int menuSelected;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cast without a check: attaching to any other activity type throws ClassCastException
        // here.
        this.activity = (ICMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the view lookups happen in onActivityCreated, once getView()
        // is non-null.
        View myView = inflater.inflate(R.layout.fragment_detail_station, container, false);
        return myView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after the view exists, so initViews and everything it triggers can use getView().
        super.onActivityCreated(savedInstanceState);

        // Cleared on each creation so a view recreated after onDestroyView accepts fetch results
        // again.
        isDestroy = false;

        // Initialisation de l'image loader
        // UNIVERSALIMAGELOADER
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();
        // Disk cache limit of 100 * 1024 * 1024 = 104,857,600 bytes. The weak memory cache lets
        // bitmaps be reclaimed under memory pressure, and RGB_565 uses 2 bytes per pixel instead
        // of 4.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.activity).defaultDisplayImageOptions(options).memoryCache(new WeakMemoryCache()).discCacheSize(100 * 1024 * 1024).build();
        // The loader is a process-wide singleton, and init is called on it every time this
        // fragment is created.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        // System inflater stored in the inflater field, which then shadows the parameter name used
        // in onCreateView.
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Appel de la fonction de chargement de la page
        initViews();
    }

    // Fonction de gestion favoris station
    private void selectFavoris() {
        // Si erreur de telechargement non traitée
        if (station == null) {
            return;
        }

        // Builds a favourites entry from the fetched station (id and label), not from
        // carteStation, which is why a null station makes the click do nothing.
        ICStationConfig stationConfig = new ICStationConfig();
        stationConfig.setIdStation(station.getIdStation());
        stationConfig.setLibelle(station.getLibelle());
        activity.addFavoris(stationConfig);

        // Swaps the icon and the listener so that the next click removes the favourite; the button
        // keeps alternating between selectFavoris and deleteFavoris.
        favorisWhiteImageView.setImageResource(R.drawable.delete_favoris);
        favorisWhiteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteFavoris();
            }
        });
    }

    /**
     * Counterpart of selectFavoris: removes the fetched station's id from favourites and rebinds
     * the button to add it back.
     */
    private void deleteFavoris() {
        // Si erreur de telechargement non traitée
        if (station == null) {
            return;
        }

        // Removal key is station.getIdStation, while loadActionBar checks favourite state with
        // carteStation.getIdGetStation.
        activity.removeFavoris(station.getIdStation());

        favorisWhiteImageView.setImageResource(R.drawable.ajout_favoris);
        favorisWhiteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFavoris();
            }
        });
    }

    /**
     * Favourite toggle button, found in loadActionBar and rebound by selectFavoris and
     * deleteFavoris.
     */
    private ImageView favorisWhiteImageView;

    /**
     * Binds the top bar controls: title, back, favourite toggle, search and date picker. onResume
     * calls it on every resume, so each listener is set again there rather than once at creation.
     */
    private void loadActionBar() {
        TextView fragmentTitleTextView = getView().findViewById(R.id.fragmentTitleTextView);
        // Provisional title from carteStation; loadUI later replaces it with the fetched station's
        // label.
        fragmentTitleTextView.setText(carteStation.getLibelle());

        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation is delegated to the activity; the argument is passed through as
                // given.
                activity.back(true);
            }
        });

        // Stored in a field because the favourite handlers change its icon and listener after this
        // method returns.
        favorisWhiteImageView = getView().findViewById(R.id.favorisWhiteImageView);
        ImageView searchImageView = getView().findViewById(R.id.searchImageView);
        ImageView calendrierImageView = getView().findViewById(R.id.calendrierImageView);


        // Action sur les favoris
        // On detemine si la station est deja n favoris
        boolean isFavoris = ICStationsDAO.isFavoris(activity, carteStation.getIdGetStation());
        // The initial icon and listener follow the stored favourite state, so the toggle starts in
        // the right phase: already a favourite means the first click deletes.
        if (isFavoris) {
            favorisWhiteImageView.setImageResource(R.drawable.delete_favoris);
            favorisWhiteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteFavoris();
                }
            });
        } else {
            favorisWhiteImageView.setImageResource(R.drawable.ajout_favoris);
            favorisWhiteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFavoris();
                }
            });
        }

        searchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the station search screen with a back reference to this fragment;
                // refreshStation accepts an ICVilleGeoloc, the type a search result would supply.
                ICStationAutoComptetionFragment stationAutoComptetionFragment = new ICStationAutoComptetionFragment();
                stationAutoComptetionFragment.fragmentBack = ICDetailStationFragment.this;
                activity.pushFragment(stationAutoComptetionFragment, true);

                // On met à jour les titres des fragment
                activity.setTitle(lastTitle);
            }
        });

        calendrierImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs when the user confirms a date: it stores the date and starts a new fetch
                // with a loading dialog.
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                        // DatePicker supplies year, zero-based month and day of month in that
                        // order, matching the Calendar.set arguments below.
                        year = i;
                        month = i1;
                        day = i2;
                        // Date saisie -> Date()
                        Calendar changedDate = Calendar.getInstance();
                        // Calendar.getInstance starts at the current moment and set(y, m, d)
                        // changes only the date fields, so lastDate keeps the current time of day;
                        // GetStation sends that hour with the request.
                        changedDate.set(year, month, day);

                        // On stocke cette date
                        lastDate = changedDate.getTime(); // Mise à jour de la date

                        // On va chercher les données de la station
                        progressDialog = new ProgressDialog(activity);
                        // A new dialog per date change; onPostExecute dismisses it after the
                        // results are applied or before the error alert is shown.
                        progressDialog.setMessage(getString(R.string.chargement_en_cours));
                        progressDialog.show();
                        GetStation getStation = new GetStation();
                        // Uses carteStation's id, so a date change reloads the same station for
                        // the new day.
                        getStation.stationParam = carteStation.getIdGetStation();
                        getStation.startTask();
                    }
                };

                // On remplit la date de la dernière date sélectionné
                Calendar calendar = Calendar.getInstance();
                // Prefills the picker with the day last requested, not today.
                calendar.setTime(lastDate);
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);

                // Android's DatePickerDialog also takes a zero-based month, so the Calendar value
                // is passed unchanged; for example, December gives MONTH 11 in both.
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, listener, year, month, day);
                datePickerDialog.show();

            }
        });
    }

    /**
     * First step of a three-step tutorial overlay: it shows bubble 1 with the favourite icon
     * highlight and points both the overlay tap and the next button at step 2. It stores the views
     * that the later steps need.
     */
    private void showTuto() {
        tutoLayout = getView().findViewById(R.id.tutoLayout);
        tutoLayout.setVisibility(View.VISIBLE);

        bulleTuto1 = getView().findViewById(R.id.bulleTuto1);
        bulleTuto1.setVisibility(View.VISIBLE);

        bulleTuto2 = getView().findViewById(R.id.bulleTuto2);
        bulleTuto3 = getView().findViewById(R.id.bulleTuto3);
        favorisTutoWhiteImageView = getView().findViewById(R.id.favorisTutoWhiteImageView);
        favorisTutoWhiteImageView.setVisibility(View.VISIBLE);
        searchTutoImageView = getView().findViewById(R.id.searchTutoImageView);
        calendrierTutoImageView = getView().findViewById(R.id.calendrierTutoImageView);
        suivantTutoButton = getView().findViewById(R.id.suivantTutoButton);

        // Both a tap anywhere on the overlay and the button advance the tutorial, so each step
        // rebinds both listeners.
        tutoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEtape2Tuto();
            }
        });

        suivantTutoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEtape2Tuto();
            }
        });
    }

    /**
     * Step 2: hides the favourite hint, shows the search hint and bubble 2, and sends the next tap
     * to step 3.
     */
    public void showEtape2Tuto() {
        bulleTuto1.setVisibility(View.GONE);
        favorisTutoWhiteImageView.setVisibility(View.GONE);

        bulleTuto2.setVisibility(View.VISIBLE);
        searchTutoImageView.setVisibility(View.VISIBLE);

        tutoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEtape3Tuto();
            }
        });

        suivantTutoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEtape3Tuto();
            }
        });
    }

    /**
     * Step 3: hides the search hint, shows the calendar hint and bubble 3, relabels the button as
     * close, and sends the next tap to closeTuto.
     */
    public void showEtape3Tuto() {
        bulleTuto2.setVisibility(View.GONE);
        searchTutoImageView.setVisibility(View.GONE);

        bulleTuto3.setVisibility(View.VISIBLE);
        calendrierTutoImageView.setVisibility(View.VISIBLE);

        // Last step, so the button text changes from next to close.
        suivantTutoButton.setText(getString(R.string.Fermer));

        tutoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeTuto();
            }
        });

        suivantTutoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeTuto();
            }
        });
    }

    /**
     * Hides the whole overlay; the bubble visibilities are left as they are because the overlay is
     * their container.
     */
    public void closeTuto() {
        tutoLayout.setVisibility(View.GONE);
    }

    /**
     * Sets up the one-off parts of the screen (tutorial, refresh colours, tab index, return
     * title), then schedules the first fetch. It does not build the tabs; that waits for loadUI
     * after data arrives.
     */
    private void initViews() {
        // Initialisation du stockage des préférences
        ICAppPreferences preferences = new ICAppPreferences(activity);
        // A missing "tuto_show" preference means the tutorial has never been shown; after saving
        // "ok" it never appears again on this install.
        String content = preferences.getVariable("tuto_show");
        if (content == null) {
            showTuto();
            preferences.saveVariable("tuto_show", "ok");
        }

        // The table's swipe container is the one with id swipe_container;
        // swipeRefreshLayoutTableau is not assigned here.
        swipeRefreshLayout = getView().findViewById(R.id.swipe_container);
        // Four colours cycle in the refresh spinner, alternating the app colour and its grey
        // variant.
        swipeRefreshLayout.setColorScheme(R.color.general_color, R.color.general_color_gris, R.color.general_color, R.color.general_color_gris);
        swipeRefreshLayoutGraphiques = getView().findViewById(R.id.swipe_container_graphiques);
        swipeRefreshLayoutGraphiques.setColorScheme(R.color.general_color, R.color.general_color_gris, R.color.general_color, R.color.general_color_gris);

        // Each new view starts on the table tab; later reloads keep whatever tab the user picks.
        menuSelected = 0;

        // The first non-null back reference wins, so the order of these checks decides the title
        // when several are set.
        if (fragmentBack != null) {
            lastTitle = getString(R.string.stations_meteo);
        } else if (fragmentBackAccueil != null) {
            lastTitle = getString(R.string.accueil);
        } else if (fragmentBackPush != null) {
            lastTitle = getString(R.string.notifications);
        } else if (fragmentBackObsV3 != null) {
            lastTitle = getString(R.string.observations_en_direct);
        } else {
            lastTitle = null;
        }

        // Stops before scheduling the fetch if the view is already gone.
        if (getView() == null) {
            return;
        }

        // Handler created on the calling thread, here the UI thread, so the delayed run below can
        // create and show dialogs.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again when the delayed block runs, 100 ms later, because the fragment
                // may have been removed in the meantime.
                if (getView() == null) {
                    return;
                }

                // On va chercher les données de la station
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(getString(R.string.chargement_en_cours));
                progressDialog.show();

                if (getView() == null) {
                    return;
                }

                // First fetch for carteStation on lastDate; its onPostExecute eventually calls
                // loadUI.
                GetStation getStation = new GetStation();
                getStation.stationParam = carteStation.getIdGetStation();
                getStation.startTask();
            }
        }, 100);
    }

    /**
     * Fills all three tabs from the station field and restores the selected tab. It is only called
     * from onPostExecute after a successful parse, so station is non-null here. The repeated
     * isDestroy and getView checks abandon the work if the view goes away between steps.
     */
    private void loadUI() {
        if (isDestroy) {
            return;
        }

        // On n'appelle pas la fonction de chargement de UI si la vue est détruite
        if (getView() == null) {
            return;
        }

        // Tab item references are looked up again on each call because the view may have been
        // recreated since the previous load.
        infosTextView = getView().findViewById(R.id.infosTextView);
        graphiquesTextView = getView().findViewById(R.id.graphiquesTextView);
        tableauTextView = getView().findViewById(R.id.tableauTextView);

        tableauLayout = getView().findViewById(R.id.tableauLayout);
        graphiquesLayout = getView().findViewById(R.id.graphiquesLayout);
        infosLayout = getView().findViewById(R.id.infosLayout);

        // titre du top bar
        TextView fragmentTitleTextView = getView().findViewById(R.id.fragmentTitleTextView);
        // Replaces the provisional carteStation title with the label from the fetched metadata.
        if (station != null) {
            fragmentTitleTextView.setText(station.getLibelle());
        }

        if (isDestroy) {
            return;
        }

        if (getView() == null) {
            return;
        }

        if (isDestroy) {
            return;
        }

        if (getView() == null) {
            return;
        }

        // Interim state while the tabs load: the table is visible and the others are INVISIBLE, so
        // they keep their layout space. The block at the end of this method switches to the final
        // state using GONE.
        tableauLayout.setVisibility(View.VISIBLE);
        graphiquesLayout.setVisibility(View.INVISIBLE);
        swipeRefreshLayoutGraphiques.setVisibility(View.INVISIBLE);
        infosLayout.setVisibility(View.INVISIBLE);

        // The activity title follows the fetched station, and onDestroyView restores lastTitle.
        activity.setTitle(station.getLibelle());

        if (isDestroy) {
            return;
        }

        if (getView() == null) {
            return;
        }

        // Listeners are attached before the content loads, and each load below assumes getView()
        // is non-null.
        loadActions();
        loadUITableau();
        loadUIGraphiques();
        loadUIInformations();

        if (isDestroy) {
            return;
        }

        if (getView() == null) {
            return;
        }

        // Reapplies the tab chosen before this reload, with the same visibility rules as the tab
        // listener in loadActions.
        if (menuSelected == 0) {
            tableauLayout.setVisibility(View.VISIBLE);
            graphiquesLayout.setVisibility(View.GONE);
            swipeRefreshLayoutGraphiques.setVisibility(View.GONE);
            infosLayout.setVisibility(View.GONE);
        } else if (menuSelected == 1) {
            tableauLayout.setVisibility(View.GONE);
            graphiquesLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayoutGraphiques.setVisibility(View.VISIBLE);
            infosLayout.setVisibility(View.GONE);
        } else if (menuSelected == 2) {
            tableauLayout.setVisibility(View.GONE);
            graphiquesLayout.setVisibility(View.GONE);
            swipeRefreshLayoutGraphiques.setVisibility(View.GONE);
            infosLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires tab switching and both pull-to-refresh gestures; loadUI calls it on every reload.
     */
    private void loadActions() {
        TabLayout tabLayout = (TabLayout) getView().findViewById(R.id.tabs);
        // Removes earlier listeners first; otherwise each reload would add another identical
        // listener to the same TabLayout.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Stored so that the next loadUI reopens this tab instead of the table.
                menuSelected = position;

                if (position == 0) {
                    tableauLayout.setVisibility(View.VISIBLE);
                    graphiquesLayout.setVisibility(View.GONE);
                    swipeRefreshLayoutGraphiques.setVisibility(View.GONE);
                    infosLayout.setVisibility(View.GONE);
                } else if (position == 1) {
                    tableauLayout.setVisibility(View.GONE);
                    graphiquesLayout.setVisibility(View.VISIBLE);
                    swipeRefreshLayoutGraphiques.setVisibility(View.VISIBLE);
                    infosLayout.setVisibility(View.GONE);
                } else if (position == 2) {
                    tableauLayout.setVisibility(View.GONE);
                    graphiquesLayout.setVisibility(View.GONE);
                    swipeRefreshLayoutGraphiques.setVisibility(View.GONE);
                    infosLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // A pull refresh fetches carteStation again for the same lastDate without a new progress
        // dialog; onPostExecute stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // On va chercher les données de la station
                GetStation getStation = new GetStation();
                getStation.stationParam = carteStation.getIdGetStation();
                getStation.startTask();
            }
        });

        // Same refresh behaviour from the charts tab, so both containers end in the same
        // onPostExecute.
        swipeRefreshLayoutGraphiques.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // On va chercher les données de la station
                GetStation getStation = new GetStation();
                getStation.stationParam = carteStation.getIdGetStation();
                getStation.startTask();
            }
        });
    }

    /**
     * Builds the hourly table. Rows are the parameters listed in the station's params array (plus
     * a picto row first when present), columns are the data records in reverse order, and each
     * cell holds a formatted value and an optional background colour. Each parameter has its own
     * List<Cell>, added to cells in the same order as its RowHeader, so row i of the adapter is
     * rowHeaders.get(i) with cells.get(i), and every record appends one cell to each listed
     * parameter's list.
     */
    private void loadUITableau() {
        tableauLayout.setVisibility(View.VISIBLE);
        // Table settings applied on each rebuild; clicks on the table are disabled.
        tableauLayout.setHasFixedWidth(true);
        tableauLayout.setClickable(false);

        ICAppPreferences preferences = new ICAppPreferences(activity);


        // Création des listes de la tableview
        List<RowHeader> rowHeaders = new ArrayList<>();
        // cells holds references to the per-parameter lists below, so cells added to those lists
        // later in the record loop still show up in the adapter data.
        List<ColumnHeader> columnHeaders = new ArrayList<>();
        List<List<Cell>> cells = new ArrayList<>();

        // One list per supported parameter. A parameter absent from params never gets a header or
        // cells, and its list is simply not used.
        List<Cell> ppicto = new ArrayList<Cell>();
        List<Cell> ptemperature = new ArrayList<Cell>();
        List<Cell> ppression = new ArrayList<Cell>();
        List<Cell> phumidite = new ArrayList<Cell>();
        List<Cell> ptemperature_eau = new ArrayList<Cell>();
        List<Cell> pvagues = new ArrayList<Cell>();
        List<Cell> pvaguesMax = new ArrayList<Cell>();
        List<Cell> pperiodeVague = new ArrayList<Cell>();
        List<Cell> pointDeRosee = new ArrayList<Cell>();
        List<Cell> rayonnement = new ArrayList<Cell>();
        List<Cell> pluie1h = new ArrayList<Cell>();
        List<Cell> visibilite = new ArrayList<Cell>();
        List<Cell> neigeAuSol = new ArrayList<Cell>();
        List<Cell> ventMoyen = new ArrayList<Cell>();
        List<Cell> ventRafales = new ArrayList<Cell>();
        List<Cell> ventDirection = new ArrayList<Cell>();
        List<Cell> ressenti = new ArrayList<Cell>();
        List<Cell> biometeo = new ArrayList<Cell>();

        // On remplie les rowHeaders et cells
        // on parcourt la liste des paramètres de l'API JSON
        List<ICStationData> datas = new ArrayList<>(station.getArrayOfDatas());
        // Works on a copy, so reversing changes the column order without reordering
        // station.getArrayOfDatas().
        Collections.reverse(datas);

        // On ajoute les infos picto si présent
        if (station.havePicto()) {
            // The picto row always comes first when the station has pictograms, whatever the
            // position of "picto" in params.
            RowHeader pictoHeader = new RowHeader(getString(R.string.obs));
            rowHeaders.add(pictoHeader);
            cells.add(ppicto);
        }

        // Header pass over params: rows appear in the order the service lists them. A name listed
        // twice adds two headers pointing at the same list, and that list then gets two cells per
        // record in the loop below.
        for (int i = 0; i < station.getArrayOfParam().length(); i++) {
            // En fonction de la valeur on ajout le paramètre correspondant
            String param = "";
            // A failed read leaves param as "", which matches no branch and adds no row.
            try {
                param = (String) station.getArrayOfParam().get(i);
            } catch (JSONException e) {}

            // "picto" is skipped here because its row was already placed first above.
            if (!param.equals("picto")) {
                if (param.equals("temperature")) {
                    RowHeader paramTemperatureHeader = new RowHeader(getString(R.string.temperature_au_sol));
                    rowHeaders.add(paramTemperatureHeader);
                    cells.add(ptemperature);
                }

                if (param.equals("pression")) {
                    RowHeader paramPressionHeader = new RowHeader(getString(R.string.pression));
                    rowHeaders.add(paramPressionHeader);
                    cells.add(ppression);
                }

                if (param.equals("humidite")) {
                    RowHeader paramHumiditeHeader = new RowHeader(getString(R.string.humidite));
                    rowHeaders.add(paramHumiditeHeader);
                    cells.add(phumidite);
                }

                if (param.equals("temperature_eau")) {
                    RowHeader paramTemperatureEauHeader = new RowHeader(getString(R.string.temperature_de_l_eau));
                    rowHeaders.add(paramTemperatureEauHeader);
                    cells.add(ptemperature_eau);
                }

                if (param.equals("vagues")) {
                    RowHeader paramVaguesHeader = new RowHeader(getString(R.string.hauteur_moyenne_des_vagues));
                    rowHeaders.add(paramVaguesHeader);
                    cells.add(pvagues);
                }

                if (param.equals("vagues_max")) {
                    RowHeader paramVagueMaxHeader = new RowHeader(getString(R.string.hauteur_maximale_des_vagues));
                    rowHeaders.add(paramVagueMaxHeader);
                    cells.add(pvaguesMax);
                }

                if (param.equals("periode_vagues")) {
                    RowHeader paramPeriodeVagueHeader = new RowHeader(getString(R.string.periode_des_vagues));
                    rowHeaders.add(paramPeriodeVagueHeader);
                    cells.add(pperiodeVague);
                }

                if (param.equals("point_de_rosee")) {
                    RowHeader paramPointDeRoseeHeader = new RowHeader(getString(R.string.point_de_rosee));
                    rowHeaders.add(paramPointDeRoseeHeader);
                    cells.add(pointDeRosee);
                }

                if (param.equals("pluie_1h")) {
                    RowHeader paramPluie1hHeader = new RowHeader(getString(R.string.pluie_en_1h));
                    rowHeaders.add(paramPluie1hHeader);
                    cells.add(pluie1h);
                }

                if (param.equals("visibilite")) {
                    RowHeader paramVisibiliteHeader = new RowHeader(getString(R.string.visibilite_horizontale));
                    rowHeaders.add(paramVisibiliteHeader);
                    cells.add(visibilite);
                }

                if (param.equals("neige_au_sol")) {
                    RowHeader paramNeigeAuSolHeader = new RowHeader(getString(R.string.hauteur_de_neige_au_sol));
                    rowHeaders.add(paramNeigeAuSolHeader);
                    cells.add(neigeAuSol);
                }

                if (param.equals("vent_moyen")) {
                    RowHeader paramVentMoyenHeader = new RowHeader(getString(R.string.vent_moyen));
                    rowHeaders.add(paramVentMoyenHeader);
                    cells.add(ventMoyen);
                }

                if (param.equals("vent_rafales")) {
                    RowHeader paramVentRafalesHeader = new RowHeader(getString(R.string.vent_en_rafales));
                    rowHeaders.add(paramVentRafalesHeader);
                    cells.add(ventRafales);
                }

                if (param.equals("vent_direction")) {
                    RowHeader paramvent_directionHeader = new RowHeader(getString(R.string.direction_du_vent));
                    rowHeaders.add(paramvent_directionHeader);
                    cells.add(ventDirection);
                }

                if (param.equals("ressenti")) {
                    RowHeader paramressentiHeader = new RowHeader(getString(R.string.temperature_ressentie));
                    rowHeaders.add(paramressentiHeader);
                    cells.add(ressenti);
                }

                if (param.equals("rayonnement")) {
                    RowHeader paramrayonnementHeader = new RowHeader(getString(R.string.rayonnement));
                    rowHeaders.add(paramrayonnementHeader);
                    cells.add(rayonnement);
                }

                if (param.equals("biometeo")) {
                    RowHeader biometeoHeader = new RowHeader(getString(R.string.biometeo));
                    rowHeaders.add(biometeoHeader);
                    cells.add(biometeo);
                }
            }
        }


        // On affiche les informations liés aux infos
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Time and date formats for column headers: a local time of 14:30 becomes "14h30", and the
        // date part becomes dd/MM/yy.
        SimpleDateFormat sdfFormatHour = new SimpleDateFormat("HH'h'mm");
        SimpleDateFormat sdfFormatDate = new SimpleDateFormat("dd/MM/yy");
        // UTC columns put "(UTC)" on a second line under the hour, for example "14h30" above
        // "(UTC)".
        SimpleDateFormat sdfFormatUtcHour = new SimpleDateFormat("HH'h'mm '\n(UTC)'");


        // Column counter used to recognise the first and last columns.
        int k = 0;
        for (ICStationData stationData : datas) {
            // On converti les dates en date grace au dateFormat
            if (stationData.getDateHeureLocale() != null && stationData.getDateHeureLocale().length() > 0 && !stationData.getDateHeureLocale().equals("null")) {
                // Local time is preferred; the literal string "null" counts as absent, like null
                // or empty.
                Date date = null;
                try {
                    date = sdf.parse(stationData.getDateHeureLocale());
                } catch (ParseException e) {}
                // Both the hour and the date are taken from the same parsed local time.
                String dateString = sdfFormatHour.format(date);
                String dateStringDate = sdfFormatDate.format(date);

                // Si c'est le premier ou le dernier ou à 23h ou 00h, on ajout le jour
                if (k == 0 || k == datas.size() - 1 || dateString.startsWith("23h") || dateString.startsWith("00h")) {
                    // The date line is added on the first and last columns and around midnight
                    // (hours starting "23h" or "00h"). With 24 hourly records running from 10h00
                    // to 09h00, columns 0, 23, 23h00 and 00h00 show a date and the other 20 show
                    // only the hour.
                    ColumnHeader header = new ColumnHeader(dateString, dateStringDate);
                    columnHeaders.add(header);
                } else {
                    ColumnHeader header = new ColumnHeader(dateString, "");
                    columnHeaders.add(header);
                }
            } else if (stationData.getDateHeureUtc() != null && stationData.getDateHeureUtc().length() > 0 && !stationData.getDateHeureUtc().equals("null")) {
                // On n'as pas de dateHeureLocale, on converti la date utc
                Date date = null;
                // Falls back to UTC when there is no local time; these headers never carry a date
                // line.
                try {
                    date = sdf.parse(stationData.getDateHeureUtc());
                } catch (ParseException e) {}
                String dateString = sdfFormatUtcHour.format(date);

                ColumnHeader header = new ColumnHeader(dateString, "");
                columnHeaders.add(header);
            }

            // Cell pass: for each record, walks params in the same order as the header pass, so
            // each list gets exactly one cell per matching name per record and the columns line up
            // with the headers.
            for (int j = 0; j < station.getArrayOfParam().length(); j++) {
                // En fonction de la valeur on ajout le paramètre correspondant
                String param = null;
                try {
                    param = (String) station.getArrayOfParam().get(j);
                } catch (JSONException e) {}

                // Picto cells go into the picto row only when "picto" is also in params; the picto
                // header was added whenever the station has pictograms.
                if (param.equals("picto") && station.havePicto()) {
                    Cell cell = new Cell(0, stationData.getPicto(), "picto");
                    ppicto.add(cell);
                }

                // Declared inside the parameter loop, so it only holds a value during the
                // iteration whose param is "temperature". The rows below that read it (wave
                // period, radiation, visibility, snow, wind direction) therefore get colour 0.
                String[] temperatureCouleurTab = null;

                // Each value is formatted and then paired with a colour taken from the record's
                // "r,g,b" string when it splits into exactly three parts; otherwise the colour
                // stays 0.
                if (param.equals("temperature")) {
                    if (stationData.getTemperatureCouleur() != null) {
                        temperatureCouleurTab = stationData.getTemperatureCouleur().split(",");
                    }

                    String temperature = "-" ;
                    // -99999 is the marker GetStation stores when the JSON field is missing, and
                    // it is shown as "-".
                    if (stationData.getTemperature() != -99999) {
                        // "0.0" keeps one decimal: 12.34 becomes "12.3" and 5 becomes "5.0". The
                        // unit label comes from the user's temperature preference.
                        DecimalFormat decimalFormat = new DecimalFormat("0.0");
                        temperature = decimalFormat.format(stationData.getTemperature()) + ICUtils.libelleForUnite(preferences.unitTemperature());
                    }
                    int color = 0;
                    if (temperatureCouleurTab != null && temperatureCouleurTab.length == 3) {
                        // Example: a colour string "255,128,0" splits into three parts and gives
                        // Color.rgb(255, 128, 0). A two-part string such as "255,128" leaves the
                        // colour at 0.
                        color = Color.rgb(Integer.parseInt(temperatureCouleurTab[0]), Integer.parseInt(temperatureCouleurTab[1]), Integer.parseInt(temperatureCouleurTab[2]));
                    }

                    Cell cell = new Cell(color, temperature, param);
                    ptemperature.add(cell);
                }

                if (param.equals("pression")) {
                    String[] pressionCouleurTab = null;
                    if (stationData.getPressionCouleur() != null) {
                        pressionCouleurTab = stationData.getPressionCouleur().split(",");
                    }

                    String pression = "-" ;
                    // Pression always carries the fixed " hPa" suffix: 1013.25 becomes "1013.2
                    // hPa". DecimalFormat rounds half-even, so 1013.25 goes to the even digit 2.
                    if (stationData.getPression() != -99999) {
                        DecimalFormat decimalFormat = new DecimalFormat("0.0");
                        pression = decimalFormat.format(stationData.getPression()) + " hPa";
                    }

                    int color = 0;
                    if (pressionCouleurTab != null && pressionCouleurTab.length == 3) {
                        color = Color.rgb(Integer.parseInt(pressionCouleurTab[0]), Integer.parseInt(pressionCouleurTab[1]), Integer.parseInt(pressionCouleurTab[2]));
                    }

                    Cell cell = new Cell(color, pression, param);
                    ppression.add(cell);
                }

                if (param.equals("humidite")) {
                    String[] humiditeCouleurTab = null;
                    if (stationData.getHumiditeCouleur() != null) {
                        humiditeCouleurTab = stationData.getHumiditeCouleur().split(",");
                    }

                    String humidite = "-" ;
                    if (stationData.getHumidite() != -99999) {
                        // "##" shows no decimals: 67.6 becomes "68%".
                        DecimalFormat decimalFormat = new DecimalFormat("##");
                        humidite = decimalFormat.format(stationData.getHumidite()) + "%";
                    }
                    int color = 0;
                    if (humiditeCouleurTab != null && humiditeCouleurTab.length == 3) {
                        color = Color.rgb(Integer.parseInt(humiditeCouleurTab[0]), Integer.parseInt(humiditeCouleurTab[1]), Integer.parseInt(humiditeCouleurTab[2]));
                    }

                    Cell cell = new Cell(color, humidite, param);
                    phumidite.add(cell);
                }

                if (param.equals("temperature_eau")) {
                    String[] temperatureEauCouleurTab = null;
                    if (stationData.getTemperatureEauCouleur() != null) {
                        temperatureEauCouleurTab = stationData.getTemperatureEauCouleur().split(",");
                    }


                    String temperatureEau = "-" ;
                    if (stationData.getTemperatureEau() != -99999) {
                        // "0.#" drops a zero decimal: 12.0 becomes "12" and 12.34 becomes "12.3".
                        DecimalFormat decimalFormat = new DecimalFormat("0.#");
                        temperatureEau = decimalFormat.format(stationData.getTemperatureEau()) + ICUtils.libelleForUnite(preferences.unitTemperature());
                    }

                    int color = 0;
                    if (temperatureEauCouleurTab != null && temperatureEauCouleurTab.length == 3) {
                        color = Color.rgb(Integer.parseInt(temperatureEauCouleurTab[0]), Integer.parseInt(temperatureEauCouleurTab[1]), Integer.parseInt(temperatureEauCouleurTab[2]));
                    }

                    Cell cell = new Cell(color, temperatureEau, param);
                    ptemperature_eau.add(cell);
                }

                if (param.equals("vagues")) {
                    String[] vaguesCouleurTab = null;
                    if (stationData.getVaguesCouleur() != null) {
                        vaguesCouleurTab = stationData.getVaguesCouleur().split(",");
                    }

                    String vagues = "-" ;
                    if (stationData.getVagues() != -99999) {
                        DecimalFormat decimalFormat = new DecimalFormat("0.0");
                        // Wave heights use a fixed metre suffix with one decimal: 1.25 becomes
                        // "1.2 m" under half-even rounding.
                        vagues = decimalFormat.format(stationData.getVagues()) + " m";
                    }

                    int color = 0;
                    if (vaguesCouleurTab != null && vaguesCouleurTab.length == 3) {
                        color = Color.rgb(Integer.parseInt(vaguesCouleurTab[0]), Integer.parseInt(vaguesCouleurTab[1]), Integer.parseInt(vaguesCouleurTab[2]));
                    }

                    Cell cell = new Cell(color, vagues, param);
                    pvagues.add(cell);
                }

                if (param.equals("vagues_max")) {
                    String[] vaguesMaxCouleurTab = null;
                    if (stationData.getVaguesMaxCouleur() != null) {
                        vaguesMaxCouleurTab = stationData.getVaguesMaxCouleur().split(",");
                    }

                    String vagues = "-" ;
                    if (stationData.getVaguesMax() != -99999) {
                        DecimalFormat decimalFormat = new DecimalFormat("0.0");
                        vagues = decimalFormat.format(stationData.getVaguesMax()) + " m";
                    }

                    int color = 0;
                    if (vaguesMaxCouleurTab != null && vaguesMaxCouleurTab.length == 3) {
                        color = Color.rgb(Integer.parseInt(vaguesMaxCouleurTab[0]), Integer.parseInt(vaguesMaxCouleurTab[1]), Integer.parseInt(vaguesMaxCouleurTab[2]));
                    }

                    Cell cell = new Cell(color, vagues, param);
                    pvaguesMax.add(cell);
                }

                // Wave period in seconds with one decimal: 8 becomes "8.0 s".
                if (param.equals("periode_vagues")) {
                    String periodes = "-" ;
                    if (stationData.getPeriodeVagues() != -99999) {
                        DecimalFormat decimalFormat = new DecimalFormat("0.0");
                        periodes = decimalFormat.format(stationData.getPeriodeVagues()) + " s";
                    }

                    int color = 0;
                    if (temperatureCouleurTab != null && temperatureCouleurTab.length == 3) {
                        color = Color.rgb(Integer.parseInt(temperatureCouleurTab[0]), Integer.parseInt(temperatureCouleurTab[1]), Integer.parseInt(temperatureCouleurTab[2]));
                    }

                    Cell cell = new Cell(color, periodes, param);
                    pperiodeVague.add(cell);
                }

                if (param.equals("point_de_rosee")) {
                    String[] point_de_roseeCouleurTab = null;
                    if (stationData.getPointDeRoseeCouleur() != null) {
                        point_de_roseeCouleurTab = stationData.getPointDeRoseeCouleur().split(",");
                    }

                    String pointDeRoseeS = "-" ;
                    if (stationData.getPointDeRosee() != -99999) {
                        DecimalFormat decimalFormat = new DecimalFormat("0.0");
                        pointDeRoseeS = decimalFormat.format(stationData.getPointDeRosee()) + ICUtils.libelleForUnite(preferences.unitTemperature());
                    }

                    int color = 0;
                    if (point_de_roseeCouleurTab != null && point_de_roseeCouleurTab.length == 3) {
                        color = Color.rgb(Integer.parseInt(point_de_roseeCouleurTab[0]), Integer.parseInt(point_de_roseeCouleurTab[1]), Integer.parseInt(point_de_roseeCouleurTab[2]));
                    }

                    Cell cell = new Cell(color, pointDeRoseeS, param);
                    pointDeRosee.add(cell);
                }

                if (param.equals("rayonnement")) {
                    String rayonnementS = "-" ;
                    if (stationData.getRayonnement() != -99999) {
                        DecimalFormat decimalFormat = new DecimalFormat("##");
                        // Radiation with no decimals and the superscript-two character (code 178),
                        // so 512.4 becomes "512W/m²".
                        rayonnementS = decimalFormat.format(stationData.getRayonnement()) + "W/m" + (char) 178;
                    }

                    int color = 0;
                    if (temperatureCouleurTab != null && temperatureCouleurTab.length == 3) {
                        color = Color.rgb(Integer.parseInt(temperatureCouleurTab[0]), Integer.parseInt(temperatureCouleurTab[1]), Integer.parseInt(temperatureCouleurTab[2]));
                    }

                    Cell cell = new Cell(color, rayonnementS, param);
                    rayonnement.add(cell);
                }

                if (param.equals("pluie_1h")) {
                    String[] pluie1hCouleurTab = null;
                    if (stationData.getPluie1hCouleur() != null) {
                        pluie1hCouleurTab = stationData.getPluie1hCouleur().split(",");
                    }

                    String pluie1hS = "-" ;
                    if (stationData.getPluie1h() != -99999) {
                        DecimalFormat decimalFormat = new DecimalFormat("0.0");
                        // Rain uses the user's precipitation unit label; 0.25 becomes "0.2" under
                        // half-even rounding, followed by that label.
                        pluie1hS = decimalFormat.format(stationData.getPluie1h()) + ICUtils.libelleForUnite(preferences.unitPrec());
                    }

                    int color = 0;
                    if (pluie1hCouleurTab != null && pluie1hCouleurTab.length == 3) {
                        color = Color.rgb(Integer.parseInt(pluie1hCouleurTab[0]), Integer.parseInt(pluie1hCouleurTab[1]), Integer.parseInt(pluie1hCouleurTab[2]));
                    }

                    Cell cell = new Cell(color, pluie1hS, param);
                    pluie1h.add(cell);
                }

                if (param.equals("visibilite")) {
                    String visibiliteTailV = "-" ;
                    if (stationData.getVisibilite() != -99999) {
                        // Visibility keeps two decimals: 10 becomes "10.00", followed by the
                        // user's visibility unit label.
                        DecimalFormat decimalFormat = new DecimalFormat("0.00");
                        visibiliteTailV = decimalFormat.format(stationData.getVisibilite()) + ICUtils.libelleForUnite(preferences.unitVis());
                    }

                    int color = 0;
                    if (temperatureCouleurTab != null && temperatureCouleurTab.length == 3) {
                        color = Color.rgb(Integer.parseInt(temperatureCouleurTab[0]), Integer.parseInt(temperatureCouleurTab[1]), Integer.parseInt(temperatureCouleurTab[2]));
                    }

                    Cell cell = new Cell(color, visibiliteTailV, param);
                    visibilite.add(cell);
                }

                if (param.equals("neige_au_sol")) {
                    String neigeAuSolS = "-" ;
                    if (stationData.getNeigeAuSol() != -99999) {
                        DecimalFormat decimalFormat = new DecimalFormat("##");
                        // Snow depth is shown without decimals, followed by the user's snow unit
                        // label.
                        neigeAuSolS = decimalFormat.format(stationData.getNeigeAuSol()) + ICUtils.libelleForUnite(preferences.unitSnow());
                    }

                    int color = 0;
                    if (temperatureCouleurTab != null && temperatureCouleurTab.length == 3) {
                        color = Color.rgb(Integer.parseInt(temperatureCouleurTab[0]), Integer.parseInt(temperatureCouleurTab[1]), Integer.parseInt(temperatureCouleurTab[2]));
                    }

                    Cell cell = new Cell(color, neigeAuSolS, param);
                    neigeAuSol.add(cell);
                }

                if (param.equals("vent_moyen")) {
                    String[] vent_moyenCouleurTab = null;
                    if (stationData.getVentMoyenCouleur() != null) {
                        vent_moyenCouleurTab = stationData.getVentMoyenCouleur().split(",");
                    }

                    String venteMoyen = "-" ;
                    if (stationData.getVentMoyen() != -99999) {
                        DecimalFormat decimalFormat = new DecimalFormat("##");
                        // Wind values get a space before the unit label: 23.4 becomes "23 " plus
                        // the user's wind unit label.
                        venteMoyen = decimalFormat.format(stationData.getVentMoyen()) + " " + ICUtils.libelleForUnite(preferences.unitWind());
                    }

                    int color = 0;
                    if (vent_moyenCouleurTab != null && vent_moyenCouleurTab.length == 3) {
                        color = Color.rgb(Integer.parseInt(vent_moyenCouleurTab[0]), Integer.parseInt(vent_moyenCouleurTab[1]), Integer.parseInt(vent_moyenCouleurTab[2]));
                    }

                    Cell cell = new Cell(color, venteMoyen, param);
                    ventMoyen.add(cell);
                }

                if (param.equals("vent_rafales")) {
                    String[] vent_rafalesCouleurTab = null;
                    if (stationData.getVentRafalesCouleur() != null) {
                        vent_rafalesCouleurTab = stationData.getVentRafalesCouleur().split(",");
                    }

                    String ventRafalesS = "-" ;
                    if (stationData.getVentRafales() != -99999) {
                        DecimalFormat decimalFormat = new DecimalFormat("##");
                        ventRafalesS = decimalFormat.format(stationData.getVentRafales()) + " " + ICUtils.libelleForUnite(preferences.unitWind());
                    }

                    int color = 0;
                    if (vent_rafalesCouleurTab != null && vent_rafalesCouleurTab.length == 3) {
                        color = Color.rgb(Integer.parseInt(vent_rafalesCouleurTab[0]), Integer.parseInt(vent_rafalesCouleurTab[1]), Integer.parseInt(vent_rafalesCouleurTab[2]));
                    }

                    Cell cell = new Cell(color, ventRafalesS, param);
                    ventRafales.add(cell);
                }

                if (param.equals("vent_direction")) {
                    // Wind direction is shown as the raw integer with no "-" substitution, so a
                    // missing value stored by GetStation appears as "-99999".
                    String ventDirectionS = "" + stationData.getVentDirection();

                    int color = 0;
                    if (temperatureCouleurTab != null && temperatureCouleurTab.length == 3) {
                        color = Color.rgb(Integer.parseInt(temperatureCouleurTab[0]), Integer.parseInt(temperatureCouleurTab[1]), Integer.parseInt(temperatureCouleurTab[2]));
                    }

                    Cell cell = new Cell(color, ventDirectionS, param);
                    ventDirection.add(cell);
                }

                // Felt temperature is shown as a bare integer with no unit label.
                if (param.equals("ressenti")) {
                    String[] ressentiCouleurTab = null;
                    if (stationData.getRessentiCouleur() != null) {
                        ressentiCouleurTab = stationData.getRessentiCouleur().split(",");
                    }

                    String ressentiS = "-" ;
                    if (stationData.getRessenti() != -99999) {
                        DecimalFormat decimalFormat = new DecimalFormat("##");
                        ressentiS = "" + decimalFormat.format(stationData.getRessenti());
                    }

                    int color = 0;
                    if (ressentiCouleurTab != null && ressentiCouleurTab.length == 3) {
                        color = Color.rgb(Integer.parseInt(ressentiCouleurTab[0]), Integer.parseInt(ressentiCouleurTab[1]), Integer.parseInt(ressentiCouleurTab[2]));
                    }

                    Cell cell = new Cell(color, ressentiS, param);
                    ressenti.add(cell);
                }

                // The biometeo row is filled from the ressenti value and colour, so its cells
                // repeat the ressenti row's content.
                if (param.equals("biometeo")) {
                    String[] ressentiCouleurTab = null;
                    if (stationData.getRessentiCouleur() != null) {
                        ressentiCouleurTab = stationData.getRessentiCouleur().split(",");
                    }

                    String biometeoS = "-" ;
                    if (stationData.getRessenti() != -99999) {
                        DecimalFormat decimalFormat = new DecimalFormat("##");
                        biometeoS = "" + decimalFormat.format(stationData.getRessenti());
                    }

                    int color = 0;
                    if (ressentiCouleurTab != null && ressentiCouleurTab.length == 3) {
                        color = Color.rgb(Integer.parseInt(ressentiCouleurTab[0]), Integer.parseInt(ressentiCouleurTab[1]), Integer.parseInt(ressentiCouleurTab[2]));
                    }

                    Cell cell = new Cell(color, biometeoS, param);
                    biometeo.add(cell);
                }
            }
            // Counts every record, including those with neither date, so k matches the position in
            // datas.
            k++;
        }

        // A fresh adapter per rebuild; setAllItems receives the headers and per-row cell lists
        // built above.
        ICDetailStationAdapter adapter = new ICDetailStationAdapter(activity);
        tableauLayout.setAdapter(adapter);
        adapter.setAllItems(columnHeaders, rowHeaders, cells);
    }

    /**
     * Points the chart WebView at the station's mobile chart page for the selected day and the
     * user's language and unit preferences. Each loadUI reloads the page.
     */
    private void loadUIGraphiques() {
        WebView contentWebView = getView().findViewById(R.id.contentWebView);

        // On formate la date pour la requete
        Calendar calendar = Calendar.getInstance();
        // Uses a local year, month and day that shadow the fields of the same names, so the
        // picker's stored values stay untouched.
        calendar.setTime(lastDate);
        int year = calendar.get(Calendar.YEAR);
        // The page expects a 1-based month, while Calendar's is zero-based: March gives MONTH 2,
        // sent as 3.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Zoom controls, JavaScript and DOM storage are enabled, and the page is laid out with a
        // wide viewport.
        contentWebView.getSettings().setSupportZoom(true);
        contentWebView.getSettings().setBuiltInZoomControls(true);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        // The page opens at 50% scale.
        contentWebView.setInitialScale(50);
        contentWebView.getSettings().setDomStorageEnabled(true);
        contentWebView.getSettings().setUseWideViewPort(true);

        // A client is needed so that links open inside this WebView; returning false from
        // shouldOverrideUrlLoading lets the WebView load the URL itself.
        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {}
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        };
        contentWebView.setWebViewClient(client);

        ICAppPreferences preference = new ICAppPreferences(activity);
        // The query combines the fetched station id with the day derived above and each unit
        // preference, so the charts use the same units as the table.
        String url = "https://www.meteo-stations.example/stations-meteo/mobile.php?station=" + station.getIdStation() + "&year=" + year + "&month=" + month + "&day=" + day + "&lang=" + preference.language() + "&unit_temperature=" + preference.unitTemperature() + "&unit_prec=" + preference.unitPrec() + "&unit_wind=" + preference.unitWind() + "&unit_vis=" + preference.unitVis() + "&unit_snow=" + preference.unitSnow();
        contentWebView.loadUrl(url);
    }

    /**
     * Fills the information tab from the fetched station: title, department, altitude, type,
     * coordinates, daily extremes, sunshine, the first webcam if any, and a map marker.
     */
    public void loadUIInformations() {
        // Titre
        TextView infosTitreTextView = getView().findViewById(R.id.infosTitreTextView);
        // The label comes from the fetched metadata.
        infosTitreTextView.setText(getString(R.string.station_meteorologique_de) + " " + station.getLibelle());

        // Département
        LinearLayout stationDeptLayout = getView().findViewById(R.id.stationDeptLayout);
        // The department row is hidden when the field is null or empty.
        if (station.getDept() != null && station.getDept().length() > 0) {
            stationDeptLayout.setVisibility(View.VISIBLE);

            TextView infosDeptValueTextView = getView().findViewById(R.id.infosDeptValueTextView);
            infosDeptValueTextView.setText(station.getDept());
        } else {
            stationDeptLayout.setVisibility(View.GONE);
        }

        // Altitude
        TextView infosAltitudeValueTextView = getView().findViewById(R.id.infosAltitudeValueTextView);
        // Altitude is shown as an integer number of metres.
        infosAltitudeValueTextView.setText(station.getAltitude() + " m");

        // Type de station
        TextView infosTypeValueTextView = getView().findViewById(R.id.infosTypeValueTextView);
        infosTypeValueTextView.setText(station.getTypeStationString());

        // Coordonnées
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        TextView infosCoordValueTextView = getView().findViewById(R.id.infosCoordValueTextView);

        String latitude = "";
        String longitude = "";
        // Positive latitude is north. Zero or negative values take the south branch with the
        // absolute value, so -33.87 becomes "33.9°S | " and 0 becomes "0.0°S | ".
        if (station.getLatitude() > 0) {
            latitude = decimalFormat.format(station.getLatitude()) + (char) 0x00B0 + "N | ";
        } else {
            latitude = decimalFormat.format(Math.abs(station.getLatitude())) + (char) 0x00B0 + "S | ";
        }
        // Positive longitude is east. Zero or negative values become "O" with the absolute value,
        // so -1.55 becomes "1.6°O" under half-even rounding.
        if (station.getLongitude() > 0) {
            longitude = decimalFormat.format(station.getLongitude()) + (char) 0x00B0 + "E";
        } else {
            longitude = decimalFormat.format(Math.abs(station.getLongitude())) + (char) 0x00B0 + "O";
        }

        infosCoordValueTextView.setText(latitude + longitude);


        // Température minimale
        TextView infosTempsMinValueTextView = getView().findViewById(R.id.infosTempsMinValueTextView);
        // The daily min, max, rain and gust figures all use one decimal and the user's unit
        // labels.
        ICAppPreferences preferences = new ICAppPreferences(activity);
        infosTempsMinValueTextView.setText(decimalFormat.format(station.getTn()) + " " + ICUtils.libelleForUnite(preferences.unitTemperature()));

        // Température maximale
        TextView infosTempsMaxValueTextView = getView().findViewById(R.id.infosTempsMaxValueTextView);
        infosTempsMaxValueTextView.setText(decimalFormat.format(station.getTx()) + " " + ICUtils.libelleForUnite(preferences.unitTemperature()));

        // Précipitations
        TextView infosPrecValueTextView = getView().findViewById(R.id.infosPrecValueTextView);
        infosPrecValueTextView.setText(decimalFormat.format(station.getRr()) + " " + ICUtils.libelleForUnite(preferences.unitPrec()));

        // Vent en rafales maximum
        TextView infosRafMaxValueTextView = getView().findViewById(R.id.infosRafMaxValueTextView);
        infosRafMaxValueTextView.setText(decimalFormat.format(station.getRaf()) + " " + ICUtils.libelleForUnite(preferences.unitWind()));

        // Ensoleillement
        TextView infosEnsValueTextView = getView().findViewById(R.id.infosEnsValueTextView);

        // Sunshine arrives in decimal hours and is converted to whole seconds first: 2.5 gives
        // 9000 s, which is 2 hours and 9000/60 % 60 = 30 minutes.
        int secondes = (int) (station.getEns() * 3600);
        int heures = secondes / 3600;
        // Minutes are the whole minutes left after the full hours: 1.1 h gives 3960 s, so 66 % 60
        // = 6.
        int minutes = secondes / 60 % 60;

        String text = heures + "h";
        // Single-digit minutes are zero-padded, so 1.1 h reads "1h06" rather than "1h6".
        if (minutes < 10) {
            text += "0" + minutes;
        } else {
            text += minutes;
        }

        infosEnsValueTextView.setText(text);

        // bouton webcam
        RelativeLayout webcamsLayout = getView().findViewById(R.id.webcamsLayout);

        // The webcam block is shown only when the station has at least one webcam.
        if (station.getArrayOfWebcams() != null && station.getArrayOfWebcams().size() > 0) {
            webcamsLayout.setVisibility(View.VISIBLE);

            // Only the first webcam is displayed, whether it came from a JSON array or a single
            // object in the metadata.
            ICStationWebcam webcam = (ICStationWebcam) station.getArrayOfWebcams().get(0);

            // Image et infos
            ImageView webcamImageView = getView().findViewById(R.id.webcamImageView);
            // The same URL feeds both the thumbnail and the full-screen view, so both images come
            // from one source.
            imageLoader.displayImage(webcam.getUrl(), webcamImageView);

            TextView webcamTextView = getView().findViewById(R.id.webcamTextView);
            webcamTextView.setText(getString(R.string.webcam_de) + " " + webcam.getLibelle());

            // image_date uses the same yyyy-MM-dd HH:mm:ss layout as the data records. If parsing
            // fails, importDate stays null and the date and time strings below are empty.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date importDate = null;
            try {
                importDate = format.parse(webcam.getImageDate());
            } catch (Exception ignored) {}

            SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
            String strDate = importDate != null ? sdfDate.format(importDate) : "";
            SimpleDateFormat sdfHour = new SimpleDateFormat("HH'h'");
            String strHour = importDate != null ? sdfHour.format(importDate) : "";
            SimpleDateFormat sdfMinute = new SimpleDateFormat("mm");
            String strMinute = importDate != null ? sdfMinute.format(importDate) : "";

            // Whole hours drop the minutes: 14:00 shows "14h" and 14:05 shows "14h05".
            strMinute = strMinute.equals("00") ? ""  : strMinute;

            TextView kmTextView = getView().findViewById(R.id.kmTextView);
            // Distance is shown in km with two decimals, followed by the image date and time.
            kmTextView.setText(getString(R.string.a) + " " + new DecimalFormat("0.00").format(webcam.getDistance()) + " km - " + getString(R.string.le) + " " + strDate + " " + getString(R.string.a) + " " + strHour + strMinute);

            // Gestion de l'image en pleine écran
            IRTouchImageView imgDisplay = getView().findViewById(R.id.imgDisplay);
            // Full-screen image view, loaded now but shown only on tap.
            imageLoader.displayImage(webcam.getUrl(), imgDisplay);

            // A tap shows the full-screen image and records on the activity that this fragment has
            // a webcam open; hideWebcam undoes both.
            webcamsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gives the activity a reference to this fragment and the backWebcam flag for
                    // its webcam back handling.
                    activity.detailStationFragment = ICDetailStationFragment.this;
                    activity.backWebcam = true;
                    // On affiche l'image
                    imgDisplay.setVisibility(View.VISIBLE);
                    // Tapping the full-screen image hides it but leaves the activity's webcam
                    // state set; only hideWebcam clears that state.
                    imgDisplay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imgDisplay.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } else {
            webcamsLayout.setVisibility(View.GONE);
        }

        // Ajout de la map
        FragmentManager fmanager = getChildFragmentManager();
        // The map is a child fragment of this one, so it is looked up through
        // getChildFragmentManager; destroyMap and onDestroyView remove it the same way.
        SupportMapFragment supportmapfragment = (SupportMapFragment) fmanager.findFragmentById(R.id.map2View);

        // The map is delivered asynchronously, and the callback reads station when it runs.
        supportmapfragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                // Removes the marker from any earlier load so that each reload leaves one marker.
                googleMap.clear();
                // Centres on the station at zoom 7 with no tilt and no bearing; rotation gestures
                // are disabled above, so north stays up.
                CameraPosition newCamPos = new CameraPosition(new LatLng(station.getLatitude(),station.getLongitude()), 7, 0.0f, 0.0f);
                CameraUpdate camUpd3 = CameraUpdateFactory.newCameraPosition(newCamPos);
                googleMap.moveCamera(camUpd3);


                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(station.getLatitude(), station.getLongitude()));
                options.title(station.getLibelle());
                // Anchor (0.5, 1.0) puts the bottom centre of the marker icon on the coordinates.
                options.anchor(0.5f, 1.0f);

                googleMap.addMarker(options);
            }
        });
    }

    /**
     * Closes the full-screen webcam image and clears the activity's reference and flag set by the
     * webcam tap.
     */
    public void hideWebcam() {
        activity.detailStationFragment = null;
        activity.backWebcam = false;

        IRTouchImageView imgDisplay = getView().findViewById(R.id.imgDisplay);
        imgDisplay.setVisibility(View.GONE);
    }

    // Rechargement du fragment avec une autre station
    public void refreshStation(ICVilleGeoloc stationWithName) {
        // Replaces the station identity with the chosen id and name; the existing lastDate is
        // kept, so the new station is fetched for the same day.
        carteStation = new ICCarteStation();
        carteStation.setIdGetStation(stationWithName.getIdStation());
        carteStation.setLibelle(stationWithName.getName());

        // Shows a loading dialog and fetches, and loadUI then rebuilds every tab and the title
        // from the new data.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.chargement_en_cours));
        progressDialog.show();
        GetStation getStation = new GetStation();
        getStation.stationParam = carteStation.getIdGetStation();
        getStation.startTask();
    }

    /**
     * On every resume, sets the activity title and rebinds the top bar, so the favourite icon
     * reflects the stored state after returning from other screens.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Prefers the carteStation label; the literal string "null" is treated as missing, in
        // which case the fetched station's label is used if it is valid.
        if (carteStation.getLibelle() != null && carteStation.getLibelle().length() > 0 && !carteStation.getLibelle().equals("null")) {
            activity.setTitle(carteStation.getLibelle());
        } else if (station != null && station.getLibelle() != null && station.getLibelle().length() > 0 && !station.getLibelle().equals("null")) {
            activity.setTitle(station.getLibelle());
        }

        // Called on every resume, so the favourite state is read again from ICStationsDAO each
        // time.
        loadActionBar();
    }

    /**
     * Removes the child map fragment if it exists; commitAllowingStateLoss lets the removal go
     * through even after the state has been saved.
     */
    public void destroyMap() {
        FragmentManager fmgr = getChildFragmentManager();
        SupportMapFragment frag = (SupportMapFragment) fmgr.findFragmentById(R.id.map2View);
        if (frag != null) {
            fmgr.beginTransaction().remove(frag).commitAllowingStateLoss();
        }
    }

    /**
     * Marks the fragment destroyed, restores the previous title, and removes the map child
     * fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A GetStation that finishes after this point only dismisses its dialog and does not build
        // views.
        isDestroy = true;

        // With no back reference, lastTitle is null and the activity title is left unchanged.
        if (lastTitle != null) {
            activity.setTitle(lastTitle);
        }

        // Same removal as destroyMap, with a log when the map fragment is not found.
        FragmentManager fmgr = getChildFragmentManager();
        SupportMapFragment frag = (SupportMapFragment) fmgr.findFragmentById(R.id.map2View);
        if (frag != null) {
            fmgr.beginTransaction().remove(frag).commitAllowingStateLoss();
        } else {
            Log.e("LOGAPP", "Fragment not found in ICDetailStationFragment");
        }
    }

    /**
     * Fetch task for one station and day. doInBackground builds the request parameters from
     * lastDate and the user's unit preferences and stores the service result. onPostExecute stops
     * the refresh spinners, parses the result into a new ICStation, then either shows an error or
     * reloads the UI. Several instances can run at once (a date change during a refresh, for
     * example), and whichever finishes last sets station.
     */
    public class GetStation extends ICAsyncTask {
        /**
         * Station id to request, always copied from carteStation.getIdGetStation() before
         * startTask.
         */
        public String stationParam;
        /**
         * Raw service response; null or a non-"OK" status leaves station unchanged.
         */
        public ICResultFlux resultFlux;

        /**
         * Only prepares parameters and calls the service; all parsing and view work waits for
         * onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // On récupère les paramétres de la station
            ICParametreStation parametreStation = new ICParametreStation();

            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH");

            // On formate la date pour la requete
            Calendar calendar = Calendar.getInstance();
            // Reads the shared lastDate when the task runs, so a date changed before this point is
            // the one that gets sent.
            calendar.setTime(lastDate);
            int year = calendar.get(Calendar.YEAR);
            // The service takes a 1-based month: Calendar's MONTH 0 (January) is sent as 1.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // The hour of lastDate is sent too; after a date pick it is the current hour, because
            // the picker only changes the date fields.
            int hour = calendar.get(Calendar.HOUR_OF_DAY);

            // Unit preferences travel with the request, the same ones used later for the table and
            // chart labels.
            ICAppPreferences preference = new ICAppPreferences(activity);
            parametreStation.setYear(year);
            parametreStation.setMonth(month);
            parametreStation.setDay(day);
            parametreStation.setHour(hour);
            parametreStation.setUnitTemperature(preference.unitTemperature());
            parametreStation.setUnitVis(preference.unitVis());
            parametreStation.setUnitWind(preference.unitWind());
            parametreStation.setUnitPrec(preference.unitPrec());
            // The snow unit is passed through setUnitShow.
            parametreStation.setUnitShow(preference.unitSnow());

            // Blocking service call; its result is read only in onPostExecute.
            resultFlux = ICStationsWebServices.getStationMeteoWithId(stationParam, parametreStation, activity);
            return null;
        }

        /**
         * Parses into a fresh ICStation only when the response status is "OK" and data is present.
         * Every metadata and record field is read in its own try block, so a missing key skips
         * that field alone instead of the whole station.
         */
        @Override
        protected void onPostExecute(Void user) {
            // On stop l'animation de rechargement de page
            swipeRefreshLayout.setRefreshing(false);
            // Both spinners are stopped whatever the result; the table container is checked for
            // null because it may not be assigned.
            swipeRefreshLayoutGraphiques.setRefreshing(false);
            if (swipeRefreshLayoutTableau != null) {
                swipeRefreshLayoutTableau.setRefreshing(false);
            }

            // No response, a non-"OK" status or missing data all skip parsing and leave station as
            // it was.
            if (resultFlux != null) {
                // On gère les informations de retour de la requete
                if (resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK")) {
                    if (resultFlux.getData() != null) {

                        // On instancie la stations
                        station = new ICStation();

                        // On récupère les metadonnées
                        JSONObject metaData = null;
                        // A missing "metadata" object still leaves a new, empty ICStation, which
                        // later counts as success.
                        try {
                            metaData = resultFlux.getData().getJSONObject("metadata");
                        } catch (JSONException e) {}

                        // Each metadata field left missing keeps ICStation's default value.
                        if (metaData != null) {
                            // id
                            try {
                                station.setIdStation(metaData.getString("id"));
                            } catch (JSONException e) {}

                            // genre
                            try {
                                station.setGenre(metaData.getString("genre"));
                            } catch (JSONException e) {}

                            // libelle
                            try {
                                station.setLibelle(metaData.getString("libelle"));
                            } catch (JSONException e) {}

                            // Dept
                            try {
                                station.setDept(metaData.getString("departement"));
                            } catch (JSONException e) {}

                            // Pays
                            try {
                                station.setPays(metaData.getString("pays"));
                            } catch (JSONException e) {}

                            // Pays nom
                            try {
                                station.setPaysNom(metaData.getString("pays_nom"));
                            } catch (JSONException e) {}

                            // Latitude
                            try {
                                station.setLatitude(metaData.getDouble("latitude"));
                            } catch (JSONException e) {}

                            // Longitude
                            try {
                                station.setLongitude(metaData.getDouble("longitude"));
                            } catch (JSONException e) {}

                            // Altitude
                            try {
                                // Altitude is read as an integer.
                                station.setAltitude(metaData.getInt("altitude"));
                            } catch (JSONException e) {}

                            // Url graph tempetature
                            try {
                                station.setTemperatureGraph(metaData.getString("temperature_graph"));
                            } catch (JSONException e) {}

                            // Url graph pression
                            try {
                                station.setPressionGraph(metaData.getString("pression_graph"));
                            } catch (JSONException e) {}

                            // Url graph humidite
                            try {
                                station.setHumiditeGraph(metaData.getString("humidite_graph"));
                            } catch (JSONException e) {}

                            // Webcam
                            JSONArray metaDataWebcam = null;
                            // The webcam entry may be a JSON array or a single object. The array
                            // form is tried first, and if it fails the object form is tried.
                            try {
                                metaDataWebcam = metaData.getJSONArray("webcam");
                            } catch (JSONException e) {}

                            if (metaDataWebcam != null) {
                                // c'est un tableau
                                for (int j = 0; j < metaDataWebcam.length(); j++) {
                                    // One ICStationWebcam per array element, with each of its
                                    // fields read independently.
                                    JSONObject dataJson = null;
                                    try {
                                        dataJson = (JSONObject) metaDataWebcam.get(j);
                                    } catch (JSONException e) {}

                                    ICStationWebcam stationWebcam = new ICStationWebcam();
                                    // Libelle
                                    try {
                                        stationWebcam.setLibelle(dataJson.getString("libelle"));
                                    } catch (JSONException e) {}

                                    // Distance
                                    try {
                                        stationWebcam.setDistance(dataJson.getDouble("distance"));
                                    } catch (JSONException e) {}

                                    // Bearing
                                    try {
                                        stationWebcam.setBearing(dataJson.getString("bearing"));
                                    } catch (JSONException e) {}

                                    // Url
                                    try {
                                        stationWebcam.setUrl(dataJson.getString("url"));
                                    } catch (JSONException e) {}

                                    // image_date
                                    try {
                                        stationWebcam.setImageDate(dataJson.getString("image_date"));
                                    } catch (JSONException e) {}

                                    // Webcams are appended to the new station's list, and
                                    // loadUIInformations shows the first one.
                                    station.getArrayOfWebcams().add(stationWebcam);
                                }
                            } else {
                                // Single-object form: at most one webcam is added.
                                JSONObject metaDataWebcamBis = null;
                                try {
                                    metaDataWebcamBis = metaData.getJSONObject("webcam");
                                } catch (JSONException e) {}

                                if (metaDataWebcamBis != null) {
                                    ICStationWebcam stationWebcam = new ICStationWebcam();
                                    // Libelle
                                    try {
                                        stationWebcam.setLibelle(metaDataWebcamBis.getString("libelle"));
                                    } catch (JSONException e) {}

                                    // Distance
                                    try {
                                        stationWebcam.setDistance(metaDataWebcamBis.getDouble("distance"));
                                    } catch (JSONException e) {}

                                    // Bearing
                                    try {
                                        stationWebcam.setBearing(metaDataWebcamBis.getString("bearing"));
                                    } catch (JSONException e) {}

                                    // Url
                                    try {
                                        stationWebcam.setUrl(metaDataWebcamBis.getString("url"));
                                    } catch (JSONException e) {}

                                    // image_date
                                    try {
                                        stationWebcam.setImageDate(metaDataWebcamBis.getString("image_date"));
                                    } catch (JSONException e) {}

                                    station.getArrayOfWebcams().add(stationWebcam);
                                }
                            }

                            // Timezone
                            try {
                                station.setTimezone(metaData.getString("timezone"));
                            } catch (JSONException e) {}

                            // tn
                            try {
                                station.setTn(metaData.getDouble("tn"));
                            } catch (JSONException e) {}

                            // tx
                            try {
                                station.setTx(metaData.getDouble("tx"));
                            } catch (JSONException e) {}

                            // rr
                            try {
                                station.setRr(metaData.getDouble("rr"));
                            } catch (JSONException e) {}

                            // raf
                            try {
                                station.setRaf(metaData.getDouble("raf"));
                            } catch (JSONException e) {}

                            // Temps
                            try {
                                station.setTemps(metaData.getInt("temps"));
                            } catch (JSONException e) {}

                            // ens
                            try {
                                station.setEns(metaData.getDouble("ens"));
                            } catch (JSONException e) {}

                            // params
                            JSONArray metaDataParams = null;
                            try {
                                metaDataParams = metaData.getJSONArray("params");
                            } catch (JSONException e) {}

                            // Without a "params" array, the station keeps its default parameter
                            // list, and loadUITableau builds its rows from whatever that holds.
                            if (metaDataParams != null) {
                                station.setArrayOfParam(metaDataParams);
                            }
                        }

                        // On parcourt les données de la station
                        JSONArray dataStations = null;
                        try {
                            // Records are kept in the order the service sends them; loadUITableau
                            // reverses a copy for display.
                            dataStations = resultFlux.getData().getJSONArray("data");
                        } catch (JSONException e) {}

                        // Each record becomes one table column.
                        if (dataStations != null) {
                            for (int k = 0; k < dataStations.length(); k++) {
                                JSONObject dataJson = null;
                                try {
                                    dataJson = (JSONObject) dataStations.get(k);
                                } catch (JSONException e) {}

                                // Every numeric field falls back to -99999 when missing, which the
                                // table shows as "-". Colour, date and picto strings are just left
                                // unset.
                                ICStationData stationData = new ICStationData();
                                // dh_utc | dateHeureUtc
                                try {
                                    stationData.setDateHeureUtc(dataJson.getString("dh_utc"));
                                } catch (JSONException e) {}

                                // dh_loc | dateHeureLocale
                                try {
                                    stationData.setDateHeureLocale(dataJson.getString("dh_loc"));
                                } catch (JSONException e) {}

                                // temperature
                                try {
                                    // Example: a record without "temperature" throws JSONException
                                    // here, so the catch stores -99999 and the temperature cell
                                    // shows "-".
                                    stationData.setTemperature(dataJson.getDouble("temperature"));
                                } catch (JSONException e) {
                                    stationData.setTemperature(-99999);
                                }

                                // temperature_couleur | temperatureCouleur
                                try {
                                    stationData.setTemperatureCouleur(dataJson.getString("temperature_couleur"));
                                } catch (JSONException e) {}

                                // pression
                                try {
                                    stationData.setPression(dataJson.getDouble("pression"));
                                } catch (JSONException e) {
                                    stationData.setPression(-99999);
                                }

                                // pression_couleur | pressionCouleur
                                try {
                                    stationData.setPressionCouleur(dataJson.getString("pression_couleur"));
                                } catch (JSONException e) {}

                                // humidite
                                try {
                                    stationData.setHumidite(dataJson.getDouble("humidite"));
                                } catch (JSONException e) {
                                    stationData.setHumidite(-99999);
                                }

                                // humidite_couleur | humiditeCouleur
                                try {
                                    stationData.setHumiditeCouleur(dataJson.getString("humidite_couleur"));
                                } catch (JSONException e) {}

                                // temperature_eau | temperatureEau
                                try {
                                    stationData.setTemperatureEau(dataJson.getDouble("temperature_eau"));
                                } catch (JSONException e) {
                                    stationData.setTemperatureEau(-99999);
                                }

                                // temperature_eau_couleur | temperatureEauCouleur
                                try {
                                    stationData.setTemperatureEauCouleur(dataJson.getString("temperature_eau_couleur"));
                                } catch (JSONException e) {}

                                // vagues
                                try {
                                    stationData.setVagues(dataJson.getDouble("vagues"));
                                } catch (JSONException e) {
                                    stationData.setVagues(-99999);
                                }

                                // vagues_couleur | vaguesCouleur
                                try {
                                    stationData.setVaguesCouleur(dataJson.getString("vagues_couleur"));
                                } catch (JSONException e) {}

                                // vagues_max | vaguesMax
                                try {
                                    stationData.setVaguesMax(dataJson.getDouble("vagues_max"));
                                } catch (JSONException e) {
                                    stationData.setVaguesMax(-99999);
                                }

                                // vagues_max_couleur | vaguesMaxCouleur
                                try {
                                    stationData.setVaguesMaxCouleur(dataJson.getString("vagues_max_couleur"));
                                } catch (JSONException e) {}

                                // periode_vagues | periodeVagues
                                try {
                                    stationData.setPeriodeVagues(dataJson.getDouble("periode_vagues"));
                                } catch (JSONException e) {
                                    stationData.setPeriodeVagues(-99999);
                                }

                                // point_de_rosee | pointDeRosee
                                try {
                                    stationData.setPointDeRosee(dataJson.getDouble("point_de_rosee"));
                                } catch (JSONException e) {
                                    stationData.setPointDeRosee(-99999);
                                }

                                // point_de_rosee_couleur | pointDeRoseeCouleur
                                try {
                                    stationData.setPointDeRoseeCouleur(dataJson.getString("point_de_rosee_couleur"));
                                } catch (JSONException e) {}

                                // pluie_1h | pluie1h
                                try {
                                    stationData.setPluie1h(dataJson.getDouble("pluie_1h"));
                                } catch (JSONException e) {
                                    stationData.setPluie1h(-99999);
                                }

                                // pluie_1h_couleur | pluie1hCouleur
                                try {
                                    stationData.setPluie1hCouleur(dataJson.getString("pluie_1h_couleur"));
                                } catch (JSONException e) {}

                                // visibilite
                                try {
                                    stationData.setVisibilite(dataJson.getDouble("visibilite"));
                                } catch (JSONException e) {
                                    stationData.setVisibilite(-99999);
                                }

                                // neige_au_sol | neigeAuSol
                                try {
                                    stationData.setNeigeAuSol(dataJson.getDouble("neige_au_sol"));
                                } catch (JSONException e) {
                                    stationData.setNeigeAuSol(-99999);
                                }

                                // vent_moyen | ventMoyen
                                try {
                                    stationData.setVentMoyen(dataJson.getDouble("vent_moyen"));
                                } catch (JSONException e) {
                                    stationData.setVentMoyen(-99999);
                                }

                                // vent_moyen_couleur | ventMoyenCouleur
                                try {
                                    stationData.setVentMoyenCouleur(dataJson.getString("vent_moyen_couleur"));
                                } catch (JSONException e) {}

                                // vent_rafales | ventRafales
                                try {
                                    stationData.setVentRafales(dataJson.getDouble("vent_rafales"));
                                } catch (JSONException e) {
                                    stationData.setVentRafales(-99999);
                                }

                                // vent_rafales_couleur | ventRafalesCouleur
                                try {
                                    stationData.setVentRafalesCouleur(dataJson.getString("vent_rafales_couleur"));
                                } catch (JSONException e) {}

                                // vent_direction | ventDirection
                                try {
                                    // Wind direction is read as an integer and, when missing, gets
                                    // the same -99999 marker.
                                    stationData.setVentDirection(dataJson.getInt("vent_direction"));
                                } catch (JSONException e) {
                                    stationData.setVentDirection(-99999);
                                }

                                // ressenti
                                try {
                                    stationData.setRessenti(dataJson.getDouble("ressenti"));
                                } catch (JSONException e) {
                                    stationData.setRessenti(-99999);
                                }

                                // rayonnement
                                try {
                                    stationData.setRayonnement(dataJson.getDouble("rayonnement"));
                                } catch (JSONException e) {
                                    stationData.setRayonnement(-99999);
                                }

                                // ressenti_couleur | ressentiCouleur
                                try {
                                    stationData.setRessentiCouleur(dataJson.getString("ressenti_couleur"));
                                } catch (JSONException e) {}

                                // picto
                                try {
                                    stationData.setPicto(dataJson.getString("picto"));
                                } catch (JSONException e) {}


                                // On ajoute la donnée à la station
                                station.getArrayOfDatas().add(stationData);
                            }
                        }

                    }
                }
            }

            // station is never reset before parsing, so the error alert only appears when no fetch
            // has ever succeeded; a later failed refresh keeps showing the earlier data.
            if (station == null) {
                progressDialog.dismiss();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setTitle(getString(R.string.station));
                alertDialog.setMessage(getString(R.string.une_erreur_est_survenue_lors_de_la_recuperation_des_donnees_merci_de_reessayer));
                // Acknowledging the error closes the dialog and leaves the screen through the
                // activity.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                activity.back(true);
                            }
                        });
                alertDialog.show();
            } else {
                // If the view was destroyed while the task ran, only the dialog is closed and no
                // views are touched.
                if (isDestroy) {
                    progressDialog.dismiss();
                    return;
                }
                // Views are filled before the loading dialog is dismissed, so the dialog stays up
                // until the tabs are ready.
                loadUI();
                progressDialog.dismiss();
            }
        }
    }

}
