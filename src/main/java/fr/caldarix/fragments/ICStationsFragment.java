/*
 * Shows weather stations on a map for a chosen measurement layer and hour, and opens a station's
 * readings on tap. When the map is ready, `initViews` reads the layer list and the first layer's
 * latest time, and `reloadMarkersAndOverlay` then rebuilds the tile overlay and queries the
 * stations in view. `GetMarkers` fetches the stations and caches their icons, `showMarkers` clears
 * old markers, and `LoadImage` draws the new ones. The flags `isInRefreshMap`, `resetLayers` and
 * `stopLoadImage` order this pipeline: they block camera-driven reloads during a rebuild and
 * cancel icon loading that has gone stale.
 */
package fr.caldarix.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.maps.model.VisibleRegion;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.dialog.CustomDateTimePicker;
import fr.caldarix.models.ICCarteStation;
import fr.caldarix.models.ICLayer;
import fr.caldarix.models.ICParametreStation;
import fr.caldarix.models.ICParametreStationGet;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.sqlite.ICLayersDAO;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICCartesWebServices;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICStationsFragment extends Fragment {
	private ICMainActivity activity;
	private LinearLayout menuLayout;
	private ImageLoader imageLoader;
	
	// Map
	private GoogleMap googleMap;
	/**
	 * True from the start of a rebuild until `showMarkers` finishes. While set, the camera
	 * listener ignores map moves, so a reload never starts another one.
	 */
	private boolean isInRefreshMap;
	/**
	 * Index into `arrayOfLayers` of the layer on display. `reloadMarkersAndOverlay` sets it by
	 * matching names, and `refreshMap`, `clicDate` and `GetMarkers` read it.
	 */
	private int currentLayer;
	private ArrayList<ICLayer> arrayOfLayers;
	private ArrayList<ICCarteStation> arrayOfStations;
	/**
	 * Set when the chosen hour equals the device's current local hour. The overlay choice in
	 * `reloadMarkersAndOverlay` depends on it.
	 */
	private boolean isCurrentDate;
	/**
	 * When true, the next `reloadMarkersAndOverlay` clears the map and adds a new base tile
	 * overlay. It is reset to false at the end of that call, so camera-driven reloads keep the
	 * existing overlay.
	 */
	private boolean resetLayers;
	/**
	 * The selected hour as a `Date`, passed to the detail fragment. `reloadMarkersAndOverlay`
	 * overwrites it each time.
	 */
	private Date lastDate;
	/**
	 * Cancellation flag for `LoadImage`. `GetMarkers` sets it as soon as a new fetch begins, and
	 * `showMarkers` clears it just before starting a fresh `LoadImage`.
	 */
	private boolean stopLoadImage;
	/**
	 * Selected hour in the device's local time zone, with `month` running 1–12 rather than
	 * Calendar's 0–11. These fields are converted to UTC only when a request is built.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	
	/**
	 * Markers on the map and the station behind each one. Both are replaced together in
	 * `showMarkers` and must stay in step, because a marker click looks up its station in
	 * `markerInfos`.
	 */
	private ArrayList<Marker> arrayOfMarkers;
	private HashMap<Marker, ICCarteStation> markerInfos;
	/**
	 * Filled in by `GetMarkers`: the number of station icons that were missing from the disk cache
	 * and had to be fetched.
	 */
	private int cptImageToDownload, cptImageDownloaded;
	
	// Views
	private TextView parametresTextView;
	private TextView dateTextView;
	private ImageView btnSlider1ImageView;
	private ImageView btnSlider2ImageView;
	private RelativeLayout infoWindowLayout;
	/**
	 * True once the station panel has been opened by a marker click. `backAction` uses it to
	 * decide whether Back only closes the panel.
	 */
	private boolean infoWindowVisible;
	private TextView waitTextView;
	private LinearLayout contentInfoWindowLayout;

	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// The host must be an `ICMainActivity`; any other context makes this cast throw
		// `ClassCastException`.
		activity = (ICMainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_stations, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// Set before the map exists, so camera callbacks during startup are ignored until the
    	// first `showMarkers`.
    	isInRefreshMap = true;
    	
    	// Get UIL
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// Image loader setup: disk caching of up to 100 × 1024 × 1024 = 104,857,600 bytes and a
		// weak memory cache that the garbage collector may empty. RGB_565 uses 2 bytes per pixel
		// instead of 4, which halves the size of each decoded icon.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
		.defaultDisplayImageOptions(options)
		.memoryCache(new WeakMemoryCache())
		.discCacheSize(100 * 1024 * 1024).build();
    	
    	// `ImageLoader` is a process-wide singleton. The same configuration is passed to `init`
    	// again in `GetMarkers` and `LoadImage`.
    	imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
    	
    	// Views
        initViews();
    }
    
    

	/*
	 * Action Bar
	 */
    private void loadActionBar() {
    	// Titre
         TextView tvTitle = (TextView) getView().findViewById(R.id.fragmentTitleTextView);
         
         // Menu
      	ImageView iv = (ImageView) getView().findViewById(R.id.menuImageView);
      	// Reopens the activity's side menu. This runs from `onResume`, so the listeners are bound
      	// again every time the fragment comes back.
      	iv.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				activity.menuLayout.setVisibility(View.VISIBLE);
 				activity.reloadMenu();
 			}
 		});
      	
      	iv = (ImageView) getView().findViewById(R.id.searchImageView);
      	// Opens station search and passes it this fragment as `fragmentBackStations`, so the
      	// search screen keeps a reference back here.
      	iv.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				ICStationAutoComptetionFragment af = new ICStationAutoComptetionFragment();
 				af.fragmentBackStations = ICStationsFragment.this;
 				activity.pushFragment(af, true);
 				activity.setTitle(getString(R.string.stations_meteo));
 			}
 		});
    }


	public void initViews() {
    	// The map arrives asynchronously, so every view lookup and listener setup waits for
    	// `onMapReady`. Before that, `googleMap` and the view fields are null.
    	SupportMapFragment mapF = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView);
    	mapF.getMapAsync(new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap map) {
				googleMap = map;
				
				// Remove rotate gesture
		        UiSettings mapSettings;
		        mapSettings = googleMap.getUiSettings();
		        // Rotation is disabled, which keeps the map north-up. The bounds sent to the
		        // server in `reloadMarkersAndOverlay` are read from the corners of the visible
		        // region.
		        mapSettings.setRotateGesturesEnabled(false);
				
				// Localisation de départ
		      	LatLng latLng = new LatLng(46.9253563, 2.4946308);
		      	CameraUpdate cameraUpdate;
		        // Zoom 5 with no tilt and no bearing.
		        CameraPosition cp = new CameraPosition(latLng, 5, 0, 0);
				cameraUpdate = CameraUpdateFactory.newCameraPosition(cp);
				googleMap.moveCamera(cameraUpdate);
				
				// Refresh all
				Handler handler = new Handler();
				// The posted runnable runs on this thread's looper only after `onMapReady`
				// returns. By then `arrayOfLayers` has been assigned a few lines below, so
				// `get(0)` is safe to call in that order.
				handler.postDelayed(new Runnable() {
					public void run() {
						refreshParametres(arrayOfLayers.get(0));
				    }
				}, 1000);
				
				isCurrentDate = true;
				resetLayers = true;
				
				// `get(0)` assumes the database returned at least one layer; an empty list throws
				// here.
				arrayOfLayers = ICLayersDAO.getLayers(activity);
				ICLayer firstLayer = arrayOfLayers.get(0);
				// Builds "yyyy/MM/dd HH:mm" with two-digit fields. For example, month 3, day 7,
				// hour 9 and minute 5 give "…/03/07 09:05".
				String lastDateString = firstLayer.getLastYear() + "";
				lastDateString += "/";
				
				if (firstLayer.getLastMonth() < 10) {
					lastDateString += "0" + firstLayer.getLastMonth();
				}
				else {
					lastDateString += "" + firstLayer.getLastMonth();
				}
				
				lastDateString += "/";
				
				if (firstLayer.getLastDay() < 10) {
					lastDateString += "0" + firstLayer.getLastDay();
				}
				else {
					lastDateString += "" + firstLayer.getLastDay();
				}
				
				lastDateString += " ";
				
				if (firstLayer.getLastHour() < 10) {
					lastDateString += "0" + firstLayer.getLastHour();
				}
				else {
					lastDateString += "" + firstLayer.getLastHour();
				}
				
				lastDateString += ":";
				
				if (firstLayer.getLastMinute() < 10) {
					lastDateString += "0" + firstLayer.getLastMinute();
				}
				else {
					lastDateString += "" + firstLayer.getLastMinute();
				}
				
				// The layer's last time is read as UTC. The `Calendar` below uses the default
				// zone, so `year`, `month`, `day` and `hour` end up in local time. At UTC+1, 23:00
				// UTC becomes hour 0 of the next local day.
				final SimpleDateFormat Format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	    		Format.setTimeZone(TimeZone.getTimeZone("UTC"));
				
				try {
					lastDate = Format.parse(lastDateString);
				} catch (ParseException e) {
					
				}
				
				// If parsing failed, `lastDate` is still null at this point.
				Calendar cal = Calendar.getInstance();
				cal.setTime(lastDate);
				
				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH) + 1;
				day = cal.get(Calendar.DAY_OF_MONTH);
				hour = cal.get(Calendar.HOUR_OF_DAY);
				
				// Views
				parametresTextView = (TextView) getView().findViewById(R.id.parametresTextView);
				dateTextView = (TextView) getView().findViewById(R.id.dateTextView);
				btnSlider1ImageView = (ImageView) getView().findViewById(R.id.btnSlider1ImageView);
				btnSlider2ImageView = (ImageView) getView().findViewById(R.id.btnSlider2ImageView);
				menuLayout = (LinearLayout) getView().findViewById(R.id.menuLayout);
				
				// In landscape the bottom menu bar is hidden from the start.
				// `onConfigurationChanged` keeps it in step afterwards.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					menuLayout.setVisibility(View.GONE);
				  }
				
				if (arrayOfLayers.size() > 0) {
					parametresTextView.setText(arrayOfLayers.get(0).getName());
				}
				
				infoWindowLayout = (RelativeLayout) getView().findViewById(R.id.infoWindowLayout);
				infoWindowVisible = false;
				waitTextView = (TextView) getView().findViewById(R.id.waitTextView);
				contentInfoWindowLayout = (LinearLayout) getView().findViewById(R.id.contentInfoWindowLayout);
				
				// Must run after the view lookups above, because it attaches listeners to those
				// fields.
				initActions();
			}
		});
    }
    
    private void clicType() {
    	// Hands the layer picker the shared layer list and a reference back here.
    	ICStationsParametresFragment sf = new ICStationsParametresFragment();
		sf.arrayOfParametres = arrayOfLayers;
		sf.fragment = ICStationsFragment.this;
		activity.pushFragment(sf, true);
    }
    
    private void clicDate() {
    	// Date and hour picker. On "set", it stores the choice in the local-time fields and
    	// reloads the current layer.
    	CustomDateTimePicker custom = new CustomDateTimePicker(activity,
	            new CustomDateTimePicker.ICustomDateTimeListener() {

	        @Override
	        public void onSet(Dialog dialog, Calendar calendarSelected,
	                Date dateSelected, int year, String monthFullName,
	                String monthShortName, int monthNumber, int day,
	                String weekDayFullName, String weekDayShortName,
	                int hour24, int hour12, int min, int sec,
	                String AM_PM) {
	        	Calendar cal = Calendar.getInstance();
	    		// `monthNumber` is passed straight in as Calendar's zero-based month, and the `+
	    		// 1` below converts it back to the 1–12 range of `month`. Minutes are accepted
	    		// here but not stored, since the fields keep only the hour.
	    		cal.set(year, monthNumber, day, hour24, min);
	    		ICStationsFragment.this.year = cal.get(Calendar.YEAR);
	    		ICStationsFragment.this.month = cal.get(Calendar.MONTH) + 1;
	    		ICStationsFragment.this.day = cal.get(Calendar.DAY_OF_MONTH);
	    		ICStationsFragment.this.hour = cal.get(Calendar.HOUR_OF_DAY);

	    		cal = Calendar.getInstance();
	    		int yearNow = cal.get(Calendar.YEAR);
	    		int monthNow = cal.get(Calendar.MONTH) + 1;
	    		int dayNow = cal.get(Calendar.DAY_OF_MONTH);
	    		int hourNow = cal.get(Calendar.HOUR_OF_DAY);

	    		// Compares with the current moment to the hour: picking 14h while the clock shows
	    		// 14:40 counts as the current date.
	    		if (dayNow == ICStationsFragment.this.day && ICStationsFragment.this.hour == hourNow && monthNow == ICStationsFragment.this.month && yearNow == ICStationsFragment.this.year) {
	    			isCurrentDate = true;
	    		} else {
	    			isCurrentDate = false;
	    		}

	    		ICLayer layer = arrayOfLayers.get(currentLayer);
	    		refreshParametres(layer);
	        }

	        @Override
	        public void onCancel() {

	        }
	    });
		 Calendar cal = Calendar.getInstance();
		 // `month - 1` turns the stored 1–12 month into Calendar's 0–11 so that the dialog opens
		 // on the current selection.
		 cal.set(year, month-1, day, hour, 0);
		  
        custom.set24HourFormat(true);
        custom.setDate(cal);
        
        custom.showDialog();
    }

	public void initActions() {
		btnSlider1ImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clicType();
			}
		});
		
		btnSlider2ImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clicDate();
			}
		});
		
		parametresTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clicType();
			}
		});
		
		dateTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clicDate();
			}
		});
		
		// Every pan or zoom reloads markers for the new viewport unless a reload is already under
		// way. `showMarkers` clears `isInRefreshMap` again.
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			public void onCameraChange(CameraPosition camera) {
				if (isInRefreshMap) {
					return;
				}
				else {
					refreshMap();
				}
			}
		});
		
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				
				// A second tap on the same marker closes its window and clears `lastOpenned`,
				// leaving the panel as it is. A tap on any other marker closes the previous window
				// first.
				if (lastOpenned != null) {
					// Close the info window
					lastOpenned.hideInfoWindow();

					// Is the marker the same marker that was already open
					if (lastOpenned.equals(marker)) {
						// Nullify the lastOpenned object
						lastOpenned = null;
						// Return so that the info window isn't openned again
						return true;
					}
				} 

				// Show the info window
				marker.showInfoWindow();

				// Re-assign the last openned such that we can close it later
				lastOpenned = marker;
				// The panel opens at once with only the waiting text. `loadInfoWindow` swaps in
				// the content when the detail request returns.
				infoWindowLayout.setVisibility(View.VISIBLE);
				contentInfoWindowLayout.setVisibility(View.GONE);
				waitTextView.setVisibility(View.VISIBLE);
				infoWindowVisible = true;

				GetContentOfInfoWindow getContentTask = new GetContentOfInfoWindow();
				getContentTask.carteStation = markerInfos.get(marker);
				// Returning true below also stops the map's default reaction to a marker click.
				getContentTask.startTask();

				// Event was handled by our code do not launch default behaviour.
				return true;
			}

		});
		
		infoWindowLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (infoWindowVisible) {
					infoWindowLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Returns false when Back was used only to close the station panel. Returns true when the
	 * caller should handle Back itself.
	 */
	public boolean backAction() {
		if (infoWindowVisible) {
			infoWindowVisible = false;
			infoWindowLayout.setVisibility(View.GONE);
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Marker whose info window was opened last, used by the click listener to toggle it.
	 */
	Marker lastOpenned = null;
	public void loadInfoWindow(ICCarteStation carte) {
		contentInfoWindowLayout.setVisibility(View.VISIBLE);
		waitTextView.setVisibility(View.GONE);
		
		// Header
		TextView nomNomTextView = (TextView) getView().findViewById(R.id.nomTextView);
		if (carte.getLibelle() != null) {
			nomNomTextView.setText(carte.getLibelle());
		}
		else {
			nomNomTextView.setText("-");
		}
		
		// Heure
		TextView heureTextView = (TextView) getView().findViewById(R.id.heureTextView);
	    // Parses `dh_utc` with the default zone and formats the hour with the default zone too, so
	    // "HH" gives back the hour written in the string. The displayed local hour adds the
	    // device's current offset to it. For example, 12:00:00 at an offset of 7200 s reads "12h
	    // UTC - 14h loc.".
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateDate = null;
		try {
			if (carte.getDateUTC() != null) {
				dateDate = formatter.parse(carte.getDateUTC());
			}
		} catch (ParseException e) {
		} 
		if (dateDate == null) {
			heureTextView.setText("-");
		}
		else {
		SimpleDateFormat sfd = new SimpleDateFormat("HH");
		String hourUTC = sfd.format(dateDate);
		
		// The offset is taken for the present moment, not for the moment of the observation.
		int offset = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
		Calendar calendar = Calendar.getInstance(); 
		calendar.setTime(dateDate);
		calendar.add(Calendar.SECOND, offset);
		Date newDate = calendar.getTime();
		sfd = new SimpleDateFormat("HH");
		String hourLoc = sfd.format(newDate);
		
		heureTextView.setText(hourUTC + "h UTC - " + hourLoc + "h loc.");
		}
		
		// Temperature
		TextView temperatureTextView = (TextView) getView().findViewById(R.id.temperatureTextView);
		TextView temperatureValueTextView = (TextView) getView().findViewById(R.id.temperatureValueTextView);
		Typeface exoRegular = Typeface.createFromAsset((activity).getAssets(), "fonts/exo-regular.ttf");
		temperatureValueTextView.setTypeface(exoRegular);

		ICAppPreferences appPref = new ICAppPreferences(activity);
		// -99999 marks a value missing from the detail response, as set in
		// `GetContentOfInfoWindow`, and is shown as "-".
		if (carte.getTemperature() == -99999) {
			temperatureValueTextView.setText("-");
		} else {
			// "##.#" keeps at most one decimal and drops a trailing zero: 21.46 becomes "21.5" and
			// 5.0 becomes "5". The integer part is not limited to two digits, so 1013.27 becomes
			// "1013.3".
			DecimalFormat df = new DecimalFormat("##.#");
			temperatureValueTextView.setText(df.format(carte.getTemperature())+ICUtils.libelleForUnite(appPref.unitTemperature()));
		}
		
		// Pression
		TextView pressionTextView = (TextView) getView().findViewById(R.id.pressionTextView);
		TextView pressionValueTextView = (TextView) getView().findViewById(R.id.pressionValueTextView);
		pressionValueTextView.setTypeface(exoRegular);

		if (carte.getPression() == -99999) {
			pressionValueTextView.setText("-");
		} else {
			DecimalFormat df = new DecimalFormat("##.#");
			pressionValueTextView.setText(df.format(carte.getPression())+"hPa");
		}
		
		// Pluie 1h
		TextView pluie1hTextView = (TextView) getView().findViewById(R.id.pluie1hTextView);
		TextView pluie1hValueTextView = (TextView) getView().findViewById(R.id.pluie1hValueTextView);
		pluie1hValueTextView.setTypeface(exoRegular);

		if (carte.getPluie1h() == -99999) {
			pluie1hValueTextView.setText("-");
		} else {
			DecimalFormat df = new DecimalFormat("##.#");
			pluie1hValueTextView.setText(df.format(carte.getPluie1h())+ICUtils.libelleForUnite(appPref.unitPrec()));
		}
		
		// Humidité
		TextView humiditeTextView = (TextView) getView().findViewById(R.id.humiditeTextView);
		TextView humiditeValueTextView = (TextView) getView().findViewById(R.id.humiditeValueTextView);
		humiditeValueTextView.setTypeface(exoRegular);

		if (carte.getHumidite() == -99999) {
			humiditeValueTextView.setText("-");
		} else {
			humiditeValueTextView.setText(carte.getHumidite()+"%");
		}
		
		// Vent dir
		TextView dirVentTextView = (TextView) getView().findViewById(R.id.dirVentTextView);
		ImageView dirVentImageView = (ImageView) getView().findViewById(R.id.dirVentImageView);
		// The wind arrow is looked up by drawable name from the direction in degrees.
		// `getIdentifier` returns 0 when no drawable has that name.
		int id = getResources().getIdentifier(ICUtils.getDirVentForDegres(carte.getVentDirection()), "drawable", activity.getPackageName());
		dirVentImageView.setImageResource(id);
		
		// Vent moy
		TextView ventMoyTextView = (TextView) getView().findViewById(R.id.ventMoyTextView);
		TextView ventMoyValueTextView = (TextView) getView().findViewById(R.id.ventMoyValueTextView);
		ventMoyValueTextView.setTypeface(exoRegular);

		if (carte.getVentMoyen() == -99999) {
			ventMoyValueTextView.setText("-");
		} else {
			DecimalFormat df = new DecimalFormat("##.#");
			ventMoyValueTextView.setText(df.format(carte.getVentMoyen())+ICUtils.libelleForUnite(appPref.unitWind()));
		}
		
		// Vent raf
		TextView ventRafTextView = (TextView) getView().findViewById(R.id.ventRafTextView);
		TextView ventRafValueTextView = (TextView) getView().findViewById(R.id.ventRafValueTextView);
		ventRafValueTextView.setTypeface(exoRegular);

		if (carte.getVentRafales() == -99999) {
			ventRafValueTextView.setText("-");
		} else {
			DecimalFormat df = new DecimalFormat("##.#");
			ventRafValueTextView.setText(df.format(carte.getVentRafales())+ICUtils.libelleForUnite(appPref.unitWind()));
		}
		
		// Button detail
		TextView detailTextView = (TextView) getView().findViewById(R.id.detailTextView);
		// The listener is rebound on every load, so "detail" always opens the station shown last.
		detailTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				detailAction(carte);
			}
		});
	}
	
	public void detailAction(ICCarteStation carte) {
		ICDetailStationFragment df = new ICDetailStationFragment();
		df.carteStation = carte;
		df.fragmentBack = ICStationsFragment.this;
		df.lastDate = lastDate;
		activity.pushFragment(df, true);
	}

	public void populateSetDate(int annee, int mois, int jour) {
		Calendar cal = Calendar.getInstance();
		cal.set(annee, mois, jour);
	}
	
	public void loadLayerParam(String param) {
		ICLayer calque = null;
		for (ICLayer layer : arrayOfLayers) {
			if (layer.getParam().equals(param)) {
				calque = layer;
				break;
			}
		}
		
		if (calque != null) {
			refreshParametres(calque);
		}
	}
	
	public void loadLayerParamWithDate(String param, String date) {
		ICLayer calque = null;
		for (ICLayer layer : arrayOfLayers) {
			if (layer.getParam().equals(param)) {
				calque = layer;
				break;
			}
		}
		
		// Expects exactly 13 characters split by '-' into year, month, day and hour
		// (4+1+2+1+2+1+2), for example "yyyy-MM-dd-HH" with digits. A non-numeric part makes
		// `Integer.valueOf` throw. The date is stored even when no layer matches `param`, but then
		// nothing is reloaded.
		if (date.length() == 13) {
			String[] dateSplit = date.split("\\-");
			if (dateSplit.length == 4) {
				year = Integer.valueOf(dateSplit[0].toString());
				month = Integer.valueOf(dateSplit[1].toString());
				day = Integer.valueOf(dateSplit[2].toString());
				hour = Integer.valueOf(dateSplit[3].toString());
			}
		}
		
		if (calque != null) {
			refreshParametres(calque);
		}
	}
	
	/**
	 * A reload started here always clears the map and rebuilds the base overlay, unlike a
	 * camera-driven `refreshMap`.
	 */
	public void refreshParametres(ICLayer calque) {
		resetLayers = true;
		reloadMarkersAndOverlay(calque);
	}
	
	public void reloadMarkersAndOverlay(ICLayer layer) {
		// The map is cleared before the view check, so a reload aborted below still leaves an
		// empty map.
		if (resetLayers) {
			googleMap.clear();
		}
		if (getView() == null) {
			return;
		}
		parametresTextView.setText(layer.getName());
		int i = 0;
		// Layers are matched by name. If none matches, `currentLayer` keeps its old value and
		// every layer is marked unselected.
		for (ICLayer calque : arrayOfLayers) {
			if (calque.getName().equals(layer.getName())) {
				currentLayer = i;
				calque.setSelected(true);
			}
			else {
				calque.setSelected(false);
			}
			i++;
		}
		
		if (getView() == null) {
			return;
		}
		
		// Label of the form "DD <month name> YYYY HHh": day 5, month 3 and hour 7 give "05 " + the
		// `mars` string + " <year> 07h".
		String dateButtonLibelle = "";
		String dayString = "";
		String dayStringForDate = "";
		if (day < 10) {
			dayString = "0" + day;
			dayStringForDate = "0" + day;
		}
		else {
			dayString = day + "";
			dayStringForDate = day + "";
		}
		dateButtonLibelle = dayString + " ";
		
		String monthString = "";
		if (month < 10) {
			monthString = "0" + month;
		}
		else {
			monthString = month + "";
		}
		
		String yearString = year + "";
		
		if (getView() == null) {
			return;
		}
		
		if (month == 1) {
			dateButtonLibelle += getString(R.string.janvier);
		}
		else if (month == 2) {
			dateButtonLibelle += getString(R.string.fevrier);
		}
		else if (month == 3) {
			dateButtonLibelle += getString(R.string.mars);
		}
		else if (month == 4) {
			dateButtonLibelle += getString(R.string.avril);
		}
		else if (month == 5) {
			dateButtonLibelle += getString(R.string.mai);
		}
		else if (month == 6) {
			dateButtonLibelle += getString(R.string.juin);
		}
		else if (month == 7) {
			dateButtonLibelle += getString(R.string.juillet);
		}
		else if (month == 8) {
			dateButtonLibelle += getString(R.string.aout);
		}
		else if (month == 9) {
			dateButtonLibelle += getString(R.string.septembre);
		}
		else if (month == 10) {
			dateButtonLibelle += getString(R.string.octobre);
		}
		else if (month == 11) {
			dateButtonLibelle += getString(R.string.novembre);
		}
		else if (month == 12) {
			dateButtonLibelle += getString(R.string.decembre);
		}
		
		dateButtonLibelle += " ";
		dateButtonLibelle += year;
		dateButtonLibelle += " ";

		
		String hourString = "";
		if (hour < 10) {
			dateButtonLibelle += ("0" + hour + "h");
			hourString = "0" + hour;
		}
		else {
			dateButtonLibelle += (hour + "h");
			hourString = hour + "";
		}
		
		if (getView() == null) {
			return;
		}
		
		final Date d = new Date();
	    final String hh = new SimpleDateFormat("HH").format(d);
		dateTextView.setText(dateButtonLibelle);
		
		// This parse uses the default zone, because the fields hold local time.
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH");
        Date date = null;
		try {
			date = format.parse(dayStringForDate + "-" + monthString + "-" + yearString + " " + hourString);
		} catch (ParseException e) {
		} 
		
		// If the parse fails, `date` and `lastDate` are null.
		lastDate = date;
		
		// Converts the local selection to UTC for the server. At UTC+2, local hour 14 becomes 12,
		// and local hour 1 becomes 23 of the previous day.
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTime(date);
		
		// These locals shadow the fields. From here to the end of the method, `year`, `month`,
		// `day` and `hour` are the UTC values.
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		
		if (getView() == null) {
			return;
		}
		VisibleRegion vr = googleMap.getProjection().getVisibleRegion();
		
		// Tile URL template with `{year}`, `{month}`, `{day}`, `{hour}` and `{md5}` slots, taken
		// from the layer at `currentLayer`.
		String tilesDateUrl = arrayOfLayers.get(currentLayer).getTilesDate();
		
		String tilesWholeFinal = "";
		String md5Final = "";
		
		// Token input: key1 + " " + param + year + MM + " " + key2 + " " + DD + HH + " " + key3.
		// The order and the spaces must stay exactly as written, because the digest is computed
		// over this text.
		String tmpMd5 = "";
		tmpMd5 += layer.getKey1() + " ";
		tmpMd5 += layer.getParam();
		tmpMd5 += year;
		tmpMd5 = tmpMd5 + "";
		if (month < 10) {
			tmpMd5 += "0" + month;
		}
		else {
			tmpMd5 += month;
		}
		tmpMd5 += " ";
		tmpMd5 += layer.getKey2();
		tmpMd5 += " ";
		if (day < 10) {
			tmpMd5 += "0" + day;
		}
		else {
			tmpMd5 += day;
		}
		if (hour < 10) {
			tmpMd5 += "0" + hour;
		}
		else {
			tmpMd5 += hour;
		}
		tmpMd5 += " ";
		tmpMd5 += layer.getKey3();
		
		// Month, day and hour are zero-padded to two digits; the year is inserted as is.
		String tmpTiles = tilesDateUrl.replace("{year}", year+"");
		if (month < 10) {
			tmpTiles = tmpTiles.replace("{month}", "0" + month);
		}
		else {
			tmpTiles = tmpTiles.replace("{month}", month+"");
		}
		
		if (day < 10) {
			tmpTiles = tmpTiles.replace("{day}", "0" + day);
		}
		else {
			tmpTiles = tmpTiles.replace("{day}", day+"");
		}
		
		if (hour < 10) {
			tmpTiles = tmpTiles.replace("{hour}", "0" + hour);
		}
		else {
			tmpTiles = tmpTiles.replace("{hour}", hour+"");
		}
		
		// The hex MD5 becomes 16 bytes, then 24 Base64 characters ending in "==". Swapping + and /
		// for - and _ and dropping the padding leaves a 22-character URL-safe token.
		byte[] hashBytes = ICUtils.hexStringToByteArray(ICUtils.md5(tmpMd5));
		String md5 = Base64.encodeToString(hashBytes, Base64.NO_WRAP);
		md5 = md5.replace("+", "-");
		md5 = md5.replace("/", "_");
		md5Final = md5.replace("=", "");
		
		tilesWholeFinal = tmpTiles.replace("{md5}", md5Final);
		// Heads of both URLs decide whether the dated tiles can be used for the current date
		String tilesHeadFinal = tilesWholeFinal.substring(0, 83);
		String tilesHead = layer.getTiles().substring(0, 83);
		
		// Only a full reset adds a base overlay. For the current hour, the dated URL is used if
		// its first 83 characters match the layer's plain `tiles` URL, and the plain URL is used
		// otherwise. A past hour always uses the dated URL.
		if (resetLayers) {
			if (isCurrentDate) {
				if (tilesHeadFinal.equals(tilesHead)) {
					final String tilesWhole1 = tilesWholeFinal;
					UrlTileProvider mOverlayProvider = new UrlTileProvider(256, 256) {
						@Override
						public URL getTileUrl(int x, int y, int z) {

							// `{z}`, `{x}` and `{y}` become %d and are filled by position with z,
							// x, y. The template must therefore list them in that order; for
							// example, ".../{z}/{x}/{y}.png" at z=5, x=16, y=11 becomes
							// ".../5/16/11.png".
							String s = String.format(tilesWhole1.replace("{z}", "%d").replace("{x}", "%d").replace("{y}", "%d"), z, x, y);

							URL url = null;
							try {
								url = new URL(s);
							} catch (MalformedURLException e) {
								throw new AssertionError(e);
							}

							return url;
						}
					};
					
					googleMap.addTileOverlay(new TileOverlayOptions()
					        .tileProvider(mOverlayProvider));
				}
				else {
					final String tiles = layer.getTiles();
					
					UrlTileProvider mOverlayProvider = new UrlTileProvider(256, 256) {
						@Override
						public URL getTileUrl(int x, int y, int z) {

							String s = String.format(tiles.replace("{z}", "%d").replace("{x}", "%d").replace("{y}", "%d"), z, x, y);

							URL url = null;
							try {
								url = new URL(s);
							} catch (MalformedURLException e) {
								throw new AssertionError(e);
							}

							return url;
						}
					};
					
					googleMap.addTileOverlay(new TileOverlayOptions()
					        .tileProvider(mOverlayProvider));
				}
			}
			else {
				final String tilesWhole = tilesWholeFinal;
				UrlTileProvider mOverlayProvider = new UrlTileProvider(256, 256) {
					@Override
					public URL getTileUrl(int x, int y, int z) {

						String s = String.format(tilesWhole.replace("{z}", "%d").replace("{x}", "%d").replace("{y}", "%d"), z, x, y);

						URL url = null;
						try {
							url = new URL(s);
						} catch (MalformedURLException e) {
							throw new AssertionError(e);
						}

						return url;
					}
				};
				
				googleMap.addTileOverlay(new TileOverlayOptions()
				        .tileProvider(mOverlayProvider));
			}
		}
		
		// The secondary overlay is added whenever the layer names a non-empty value other than "0"
		// or "false", whether or not `resetLayers` is set. It uses the same UTC hour and token
		// scheme.
		if (layer.getUseOverlay() != null) {
			if (layer.getUseOverlay().length() > 0) {
				if (!layer.getUseOverlay().equals("0") && !layer.getUseOverlay().equals("false")) {
					ICLayer layerOverlay = ICLayersDAO.getOverlay(activity, layer.getUseOverlay());
					tilesDateUrl = layerOverlay.getTilesDate();
					
					tmpMd5 = "";
					tmpMd5 += layerOverlay.getKey1() + " ";
					tmpMd5 += layerOverlay.getParam();
					tmpMd5 += year;
					tmpMd5 = tmpMd5 + "";
					if (month < 10) {
						tmpMd5 += "0" + month;
					}
					else {
						tmpMd5 += month;
					}
					tmpMd5 += " ";
					tmpMd5 += layerOverlay.getKey2();
					tmpMd5 += " ";
					if (day < 10) {
						tmpMd5 += "0" + day;
					}
					else {
						tmpMd5 += day;
					}
					if (hour < 10) {
						tmpMd5 += "0" + hour;
					}
					else {
						tmpMd5 += hour;
					}
					tmpMd5 += " ";
					tmpMd5 += layerOverlay.getKey3();
					
					tmpTiles = tilesDateUrl.replace("{year}", year+"");
					if (month < 10) {
						tmpTiles = tmpTiles.replace("{month}", "0" + month);
					}
					else {
						tmpTiles = tmpTiles.replace("{month}", month+"");
					}
					
					if (day < 10) {
						tmpTiles = tmpTiles.replace("{day}", "0" + day);
					}
					else {
						tmpTiles = tmpTiles.replace("{day}", day+"");
					}
					
					if (hour < 10) {
						tmpTiles = tmpTiles.replace("{hour}", "0" + hour);
					}
					else {
						tmpTiles = tmpTiles.replace("{hour}", hour+"");
					}
					
					hashBytes = ICUtils.hexStringToByteArray(ICUtils.md5(tmpMd5));
					
					md5 = Base64.encodeToString(hashBytes, Base64.NO_WRAP);
					md5 = md5.replace("+", "-");
					md5 = md5.replace("/", "_");
					md5Final = md5.replace("=", "");
					
					tilesWholeFinal = tmpTiles.replace("{md5}", md5Final);
					
					// Only the overlay URL fills a `{minute}` slot, and it uses the overlay
					// layer's last stored minute, zero-padded.
					if (layerOverlay.getLastMinute() < 10) {
						tilesWholeFinal = tilesWholeFinal.replace("{minute}", "0" + layerOverlay.getLastMinute());
					}
					else {
						tilesWholeFinal = tilesWholeFinal.replace("{minute}", layerOverlay.getLastMinute() + "");
					}
					
					final String tilesWholeOverlay = tilesWholeFinal;
					UrlTileProvider mOverlayProviderOverlay = new UrlTileProvider(256, 256) {
						@Override
						public URL getTileUrl(int x, int y, int z) {

							String s = String.format(tilesWholeOverlay.replace("{z}", "%d").replace("{x}", "%d").replace("{y}", "%d"), z, x, y);

							URL url = null;
							try {
								url = new URL(s);
							} catch (MalformedURLException e) {
								throw new AssertionError(e);
							}

							return url;
						}
					};
					
					googleMap.addTileOverlay(new TileOverlayOptions()
					        .tileProvider(mOverlayProviderOverlay));
				}
			}
		}
		
		// Reset here, so later camera moves reuse the overlay built above.
		resetLayers = false;
		
		// Charger les données
		ICAppPreferences appPref = new ICAppPreferences(activity);
		ICParametreStation params = new ICParametreStation();
		// The query box comes from the corners of the visible region, read before the overlays
		// were added.
		params.setMinLat((float) vr.farRight.latitude);
		params.setMaxLat((float) vr.nearLeft.latitude);
		params.setMinLon((float) vr.farLeft.longitude);
		params.setMaxLon((float) vr.nearRight.longitude);
		// The zoom is truncated to an integer: 5.7 is sent as 5.
		params.setZ((int) googleMap.getCameraPosition().zoom);
		params.setYear(year);
		params.setMonth(month);
		params.setDay(day);
		params.setHour(hour);
		params.setParam(layer.getParam());
		params.setRetina(1);
		
		params.setUnitTemperature(appPref.unitTemperature());
		params.setUnitVis(appPref.unitVis());
		params.setUnitWind(appPref.unitWind());
		params.setUnitPrec(appPref.unitPrec());
		params.setUnitShow(appPref.unitSnow());
		
		GetMarkers getMarkers = new GetMarkers();
		getMarkers.parametreStation = params;
		getMarkers.startTask();
	} 

	// Get Markers
	public class GetMarkers extends ICAsyncTask {
		/**
		 * The request filled in by `reloadMarkersAndOverlay`. The background step may rewrite its
		 * time fields.
		 */
		public ICParametreStation parametreStation;
		public ICResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... args) {
			// Set first, so any `LoadImage` still running stops adding markers for the old
			// request.
			stopLoadImage = true;
			resultFlux = ICCartesWebServices.getCarteStation(parametreStation, activity);
			
			// If there is no response or no data array, the request is repeated once with the
			// layer's last available year, month, day and hour.
			if (resultFlux == null || resultFlux.getDataArray() == null) {
				parametreStation.setYear(arrayOfLayers.get(currentLayer).getLastYear());
				parametreStation.setMonth(arrayOfLayers.get(currentLayer).getLastMonth());
				parametreStation.setDay(arrayOfLayers.get(currentLayer).getLastDay());
				parametreStation.setHour(arrayOfLayers.get(currentLayer).getLastHour());
				resultFlux = ICCartesWebServices.getCarteStation(parametreStation, activity);
			}
			
			// The station list is replaced only on an "OK" status with data. Otherwise the
			// previous `arrayOfStations` stays and `showMarkers` redraws it.
			if (resultFlux != null) {
				if (resultFlux.getStatus() != null) {
					if (resultFlux.getStatus().equals("OK") && resultFlux.getDataArray() != null) {
						arrayOfStations = new ArrayList<ICCarteStation>();
						
						// Each field is read in its own try block, so a missing key leaves that
						// field at the model's default and the other fields are still read.
						for (int i = 0; i < resultFlux.getDataArray().length(); i++) {
							JSONObject obj = null;
							try {
								obj = (JSONObject) resultFlux.getDataArray().get(i);
							} catch (JSONException ignored) {
							}
							
							ICCarteStation carteStation = new ICCarteStation();
							
							try {
								carteStation.setIcon(obj.getString("icon"));
							} catch (JSONException e) {
							}
							
							try {
								carteStation.setIdStation(obj.getInt("id"));
							} catch (JSONException e) {
							}
							
							try {
								carteStation.setLat(obj.getDouble("lat"));
							} catch (JSONException e) {
							}
							
							try {
								carteStation.setT(obj.getInt("t"));
							} catch (JSONException e) {
							}
							
							try {
								carteStation.setLon(obj.getDouble("lon"));
							} catch (JSONException e) {
							}
							
							try {
								JSONArray anchor = obj.getJSONArray("anchor");
								if (anchor != null) {
									// Anchor and size are used only when the array has exactly two
									// numbers.
									if (anchor.length() == 2) {
										carteStation.setAnchorX(anchor.getInt(0));
										carteStation.setAnchorY(anchor.getInt(1));
									}
								}
							} catch (JSONException e) {
							}
							
							try {
								JSONArray size = obj.getJSONArray("size");
								if (size != null) {
									if (size.length() == 2) {
										carteStation.setWidthIcon(size.getInt(0));
										carteStation.setHeightIcon(size.getInt(1));
									}
								}
							} catch (JSONException e) {
							}
							
							arrayOfStations.add(carteStation);
						}
					}
				}
			}
			
			// Icons already in the disk cache are skipped. The rest are fetched here, in the
			// background, so that `LoadImage` later finds every icon in the cache.
			cptImageToDownload = 0;
			cptImageDownloaded = 0;
			
			if (arrayOfStations != null) {
				for (ICCarteStation carteStation : arrayOfStations) {
					if (carteStation.getIcon() != null) {
						if (carteStation.getIcon().length() > 0) {
							// `findInCache` looks up the icon's URL in the disk cache.
							File img = DiskCacheUtils.findInCache(carteStation.getIcon(), ImageLoader.getInstance().getDiscCache());
							if (img != null) {
								if (img.exists()) {
									continue;
								}
							}
							
							cptImageToDownload++;
							
							// Get UIL
							DisplayImageOptions options = new DisplayImageOptions.Builder()
							.cacheOnDisc()
							.imageScaleType(ImageScaleType.EXACTLY)
							.bitmapConfig(Bitmap.Config.RGB_565)
							.build();
							
							ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
							.defaultDisplayImageOptions(options)
							.memoryCache(new WeakMemoryCache())
							.discCacheSize(100 * 1024 * 1024).build();
							
							ImageLoader imageLoader = ImageLoader.getInstance();
							imageLoader.init(config);
							
							// The returned bitmap is not kept; the call is made so that the
							// download lands in the disk cache.
							imageLoader.loadImageSync(carteStation.getIcon());
						}
					}
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			showMarkers();
		}
	}
	
	// Download All Images
	public class DownloadAllImages extends ICAsyncTask {
		/**
		 * Waits 100 ms off the main thread and then calls `showMarkers` on the main thread.
		 */
		@Override
		protected Void doInBackground(Void... args) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			showMarkers();
		}
	}
	
	/**
	 * Camera-driven reload: it sets `isInRefreshMap` to hold off further camera events and leaves
	 * `resetLayers` as it is, so the overlay is not rebuilt.
	 */
	public void refreshMap() {
		isInRefreshMap = true;
		ICLayer layer = arrayOfLayers.get(currentLayer);
		reloadMarkersAndOverlay(layer);
	}
	
	// Load Images
	public class LoadImage extends ICAsyncTask {
		public ICCarteStation carteStation;
		/**
		 * Parallel lists: the bitmap at index i belongs to the station at index i, and
		 * `onPostExecute` walks them with one counter.
		 */
		private ArrayList<Bitmap> bitmaps;
		private ArrayList<ICCarteStation> stationsWithBitmap;

		@Override
		protected Void doInBackground(Void... params) {
			bitmaps = new ArrayList<Bitmap>();
			stationsWithBitmap = new ArrayList<ICCarteStation>();
			
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheOnDisc()
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
			
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
			.defaultDisplayImageOptions(options)
			.memoryCache(new WeakMemoryCache())
			.discCacheSize(100 * 1024 * 1024).build();
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.init(config);
			
			// `stopLoadImage` is checked before the loop and at each station, so a newer
			// `GetMarkers` can end this task early.
			if (stopLoadImage) {
				return null;
			}
			
			for (ICCarteStation carte : arrayOfStations) {
				if (stopLoadImage) {
					return null;
				}
				
				if (carte.getIcon() != null) {
					if (carte.getIcon().length() > 0) {
						Bitmap bitmap = imageLoader.loadImageSync(carte.getIcon());
						
						if (bitmap != null) {
							bitmaps.add(bitmap);
							stationsWithBitmap.add(carte);
						}
					}
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Checked again on the main thread, so a cancelled task adds no markers even if its
			// loading had finished.
			if (stopLoadImage) {
				return;
			}
			
			int cpt = 0;
			for (ICCarteStation carte : stationsWithBitmap) {
				if (stopLoadImage) {
					return;
				}
				
				// Anchor (0.5, 1) puts the bottom centre of the icon on the station's position.
				Bitmap bitmap = bitmaps.get(cpt);
				final Marker marker = googleMap.addMarker(new MarkerOptions()
	            .position(new LatLng(carte.getLat(), carte.getLon()))
	            .title("")
	            .anchor(0.5f, 1)
	            .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
				
				arrayOfMarkers.add(marker);
				markerInfos.put(marker, carte);
			
				cpt++;
			}
		}
	}
	
	/**
	 * Removes every marker except the one whose info window is open; that marker and its station
	 * carry over. It then starts `LoadImage` to draw the current `arrayOfStations`.
	 */
	public void showMarkers() {
		ArrayList<Marker> keptMarkers = new ArrayList<Marker>();
		HashMap<Marker, ICCarteStation> keptInfos = new HashMap<Marker, ICCarteStation>();
		if (arrayOfMarkers != null) {
			for (Marker marker : arrayOfMarkers) {
				if (!marker.isInfoWindowShown()) {
					marker.remove();
				}
				else {
					keptMarkers.add(marker);
					keptInfos.put(marker, markerInfos.get(marker));
				}
			}
		}
		
		// The lists are replaced before `LoadImage` starts, because its `onPostExecute` adds to
		// these fields and they must not be null.
		arrayOfMarkers = keptMarkers;
		markerInfos = keptInfos;
		
		if (arrayOfStations != null) {
			// Cleared only here, so the new `LoadImage` runs until the next `GetMarkers` sets the
			// flag again.
			stopLoadImage = false;
			LoadImage loadImage = new LoadImage();
			loadImage.startTask();
			
			for (ICCarteStation carte : arrayOfStations) {
				if (carte.getIcon() != null) {
					carte.getIcon().length();
				}
			}
		}
		
		// From now on, camera moves trigger `refreshMap` again.
		isInRefreshMap = false;
	}
	
	// Get Content Of InfoWindow
	public class GetContentOfInfoWindow extends ICAsyncTask {
		/**
		 * Station to fill in; set by the marker click listener from `markerInfos`.
		 */
		public ICCarteStation carteStation;
		public ICResultFlux resultFlux;
		public Marker marker;

		@Override
		protected Void doInBackground(Void... params) {
			// Rebuilds the selected local hour and converts it to UTC, in the same way as
			// `reloadMarkersAndOverlay`, for the detail request.
			String dayStringForDate = "";
			if (day < 10) {
				dayStringForDate = "0" + day;
			}
			else {
				dayStringForDate = day + "";
			}
			
			
			String monthString = "";
			if (month < 10) {
				monthString = "0" + month;
			}
			else {
				monthString = month + "";
			}
			
			String yearString = year + "";
			String hourString = "";
			
			if (hour < 10) {
				hourString = "0" + hour;
			}
			else {
				hourString = hour + "";
			}
			
			SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH");
	        Date date = null;
			try {
				date = format.parse(dayStringForDate + "-" + monthString + "-" + yearString + " " + hourString);
			} catch (ParseException e) {
			} 
			
			// A failed parse leaves `date` null before `setTime`.
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			cal.setTime(date);
			
			int year1 = cal.get(Calendar.YEAR);
			int month1 = cal.get(Calendar.MONTH) + 1;
			int day1 = cal.get(Calendar.DAY_OF_MONTH);
			int hour1 = cal.get(Calendar.HOUR_OF_DAY);
			
			ICAppPreferences appPref = new ICAppPreferences(activity);
			
			ICParametreStationGet parametres = new ICParametreStationGet();
			parametres.setYear(year1);
			parametres.setMonth(month1);
			parametres.setDay(day1);
			parametres.setHour(hour1);
			parametres.setIdStation(carteStation.getIdStation());
			parametres.setUnitTemperature(appPref.unitTemperature());
			parametres.setUnitVis(appPref.unitVis());
			parametres.setUnitWind(appPref.unitWind());
			parametres.setUnitPrec(appPref.unitPrec());
			parametres.setUnitShow(appPref.unitSnow());
			
			// Runs in the background; the results are copied onto the station in `onPostExecute`
			// on the main thread.
			resultFlux = ICCartesWebServices.getCarteStationDetail(parametres, activity);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (resultFlux != null) {
				if (resultFlux.getStatus() != null) {
					// Nothing is shown unless the status is "OK". In that case the panel keeps its
					// waiting text.
					if (resultFlux.getStatus().equals("OK") && resultFlux.getData() != null) {
						try {
							carteStation.setDateUTC(resultFlux.getData().getString("dh_utc"));
						} catch (JSONException e) {
						}
						
						try {
							carteStation.setIdGetStation(resultFlux.getData().getString("id_station"));
						} catch (JSONException e) {
						}
						
						try {
							carteStation.setHumidite(resultFlux.getData().getInt("humidite"));
						} catch (JSONException e) {
							// Missing numeric readings are stored as -99999, which
							// `loadInfoWindow` shows as "-". The label, station id, UTC time and
							// visibility keep their previous values when missing.
							carteStation.setHumidite(-99999);
						}
						
						try {
							carteStation.setLibelle(resultFlux.getData().getString("libelle"));
						} catch (JSONException e) {
						}
						
						try {
							carteStation.setPluie1h(resultFlux.getData().getDouble("pluie_1h"));
						} catch (JSONException e) {
							carteStation.setPluie1h(-99999);
						}
						
						try {
							carteStation.setPointDeRosee(resultFlux.getData().getDouble("point_de_rosee"));
						} catch (JSONException e) {
							carteStation.setPointDeRosee(-99999);
						}
						
						try {
							carteStation.setPression(resultFlux.getData().getDouble("pression"));
						} catch (JSONException e) {
							carteStation.setPression(-99999);
						}
						
						try {
							carteStation.setTemperature(resultFlux.getData().getDouble("temperature"));
						} catch (JSONException e) {
							carteStation.setTemperature(-99999);
						}
						
						try {
							carteStation.setTemperatureMax(resultFlux.getData().getDouble("temperature_max"));
						} catch (JSONException e) {
							carteStation.setTemperatureMax(-99999);
						}
						
						try {
							carteStation.setTemperatureMin(resultFlux.getData().getDouble("temperature_min"));
						} catch (JSONException e) {
							carteStation.setTemperatureMin(-99999);
						}
						
						try {
							carteStation.setTempsOmm(resultFlux.getData().getDouble("temps_omm"));
						} catch (JSONException e) {
							carteStation.setTempsOmm(-99999);
						}
						
						try {
							carteStation.setVentDirection(resultFlux.getData().getDouble("vent_direction"));
						} catch (JSONException e) {
							carteStation.setVentDirection(-99999);
						}
						
						try {
							carteStation.setVentMoyen(resultFlux.getData().getDouble("vent_moyen"));
						} catch (JSONException e) {
							carteStation.setVentMoyen(-99999);
						}
						
						try {
							carteStation.setVentRafales(resultFlux.getData().getDouble("vent_rafales"));
						} catch (JSONException e) {
							carteStation.setVentRafales(-99999);
						}
						
						try {
							carteStation.setVentRafales10min(resultFlux.getData().getDouble("vent_rafales_10min"));
						} catch (JSONException e) {
							carteStation.setVentRafales10min(-99999);
						}
						
						try {
							carteStation.setVisibilite(resultFlux.getData().getDouble("visibilite"));
						} catch (JSONException e) {
						}
						
						// The station's hour is the fragment's local `hour`, not the UTC hour sent
						// in the request.
						carteStation.setDetailIsOk(true);
						carteStation.setHour(hour);
						loadInfoWindow(carteStation);
					}
				}
			}
		}
	}
	
	// Refresh station
	public void refreshStation(ICVilleGeoloc villeGeoloc) {
		// Builds a minimal station with only the id and name from the search result, then opens
		// its detail screen with the current `lastDate`.
		ICCarteStation carte = new ICCarteStation();
		carte.setIdGetStation(villeGeoloc.getIdStation());
		carte.setLibelle(villeGeoloc.getName());
		
		ICDetailStationFragment df = new ICDetailStationFragment();
		df.carteStation = carte;
		df.fragmentBack = ICStationsFragment.this;
		df.lastDate = lastDate;
		activity.pushFragment(df, true);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Hides the bottom menu in landscape and shows it in portrait, as set up in `onMapReady`.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			menuLayout.setVisibility(View.GONE);
		  }
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			menuLayout.setVisibility(View.VISIBLE);
		}
	}
	
	// Destroy Map
	public void destroyMap() {
	    // `commitAllowingStateLoss` lets the removal go through even after the fragment state has
	    // been saved.
	    SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView);
	    if (f != null) {
	    	getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Binds the header buttons each time the fragment resumes; `getView()` exists by this
		// point.
		loadActionBar();
	}
}
