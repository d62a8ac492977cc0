/*
 * Shows a Google map of weather data in one of three modes chosen by layer name: observation
 * markers, webcam markers, or a station layer drawn as date-keyed tile overlays plus station
 * markers. Once the map is ready, initViews builds the layer list, and refreshParametres and
 * reloadMarkersAndOverlay pick the mode and start GetObservations or GetMarkers in the background.
 * Those tasks hand off to showMarkersObs or showMarkers, directly or through DownloadAllImages and
 * LoadImage, to place icon markers. The chosen date lives in the year, month, day and hour fields
 * in local time and is converted to UTC for tile keys and station requests. Marker taps open
 * bottom sheets through GetContentOfInfoWindow or GetObservation, or push a station detail
 * fragment. The isInRefreshMap flag drops camera-change refreshes while one is in flight, and
 * stopLoadImage lets a newer marker fetch stop an older icon load from adding markers.
 */
package fr.caldarix.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.google.android.gms.maps.model.TileOverlayOptions;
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

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.bottomsheets.ICCarteStationBottomSheetFragment;
import fr.caldarix.bottomsheets.ICObsBottomSheetFragment;
import fr.caldarix.dialog.CustomDateTimePicker;
import fr.caldarix.imageslider.IRTouchImageView;
import fr.caldarix.models.ICAccueilLivePicto;
import fr.caldarix.models.ICCarteObservation;
import fr.caldarix.models.ICCarteStation;
import fr.caldarix.models.ICDetailObservation;
import fr.caldarix.models.ICDetailObservationUser;
import fr.caldarix.models.ICLayer;
import fr.caldarix.models.ICParametreObservation;
import fr.caldarix.models.ICParametreStation;
import fr.caldarix.models.ICParametreStationGet;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.sqlite.ICLayersDAO;
import fr.caldarix.utils.CanvasTileProvider;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICCartesWebServices;
import fr.caldarix.webservices.ICObservationsWebServices;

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

public class ICObservationsV3Fragment extends Fragment {
	
	/**
	 * Host activity, cast in onAttach; its menuLayout, mainLoadingLayout, pushFragment and
	 * displayView are used throughout the fragment and its tasks.
	 */
	private ICMainActivity activity;
	private GoogleMap googleMap;
	/**
	 * Stations for the current station layer, rebuilt by GetMarkers only when the response status
	 * is OK; otherwise the previous list stays and is drawn again.
	 */
	private ArrayList<ICCarteStation> arrayOfStations;
	/**
	 * Observation or webcam points from GetObservations; stays null until the first OK response,
	 * and while null no observation markers are drawn.
	 */
	private ArrayList<ICCarteObservation> arrayOfStationsObs;
	/**
	 * Markers currently placed by either mode; each show method removes these before rebuilding,
	 * so both modes share this one list.
	 */
	private ArrayList<Marker> arrayOfMarkers;
	/**
	 * Finds the station behind a tapped marker in station-layer mode; filled by LoadImage as it
	 * places markers.
	 */
	private HashMap<Marker, ICCarteStation> markerInfos;
	/**
	 * Finds the observation behind a tapped marker in observation and webcam modes; filled by
	 * showMarkersObs, partly from image-load callbacks.
	 */
	private HashMap<Marker, ICCarteObservation> markerInfosObs;
	private LinearLayout menuLayout;
	/**
	 * Layer list built in initViews: the observed-weather entry at index 0, the stored layers
	 * after it and the webcams entry last, so index 1 is the first stored layer when the DAO
	 * returns any.
	 */
	private ArrayList<ICLayer> arrayOfLayers;
	/**
	 * Set by GetMarkers when a new fetch starts and cleared by showMarkers; LoadImage checks it
	 * between steps so an older load stops adding markers once a newer fetch begins.
	 */
	private boolean stopLoadImage;
	
	private TextView parametresTextView;
	private TextView dateTextView;
	private ImageView btnSlider1ImageView;
	private ImageView btnSlider2ImageView;
	private FloatingActionButton encreImageView;
	
	/**
	 * Per-load tallies: icons missing from the disk cache that were queued, and queued loads that
	 * finished, failed or were cancelled.
	 */
	private int cptImageToDownload;
	private int cptImageDownloaded;
	
	/**
	 * Chosen date in local time with month counted from 1, so month 3 is the third month; the
	 * station layer converts these fields to UTC before building tile keys and requests.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	/**
	 * Index into arrayOfLayers of the layer last selected by reloadMarkersAndOverlay; refreshMap
	 * and the hour picker reload that index.
	 */
	private int currentLayer;
	private IRTouchImageView imgFullDisplay;
	/**
	 * Instant handed to station detail fragments; set from the layer's latest time in initViews
	 * and from the chosen hour in the station-layer branch.
	 */
	private Date lastDate;
	/**
	 * True when the chosen day and hour equal the present local day and hour; only then may the
	 * station layer use the layer's static tile URL instead of the dated one.
	 */
	private boolean isCurrentDate;
	/**
	 * When true the next reloadMarkersAndOverlay clears the map and adds base tiles; set by
	 * refreshParametres and set back to false only at the end of a station-layer reload, so in
	 * that mode camera moves keep the base tiles and only refetch markers.
	 */
	private boolean resetLayers;
	private ImageLoader imageLoader;
	/**
	 * Observation whose full-size photo was last closed; showObsBottomSheet() with no argument
	 * reopens its sheet.
	 */
	private ICCarteObservation currentCarteObservation;
	/**
	 * While true, camera-change events are ignored; set before a reload starts and cleared once
	 * markers are shown or no observation list exists, which keeps marker updates from
	 * retriggering refreshes.
	 */
	private boolean isInRefreshMap;
	
	/**
	 * Returns the full-size photo view that GetObservation fills and tags with its observation.
	 */
	public IRTouchImageView getImgFullDisplay() {
		return imgFullDisplay;
	}
	
	/**
	 * The cast means attaching to any activity other than ICMainActivity throws ClassCastException
	 * before any view is built.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		 
		activity = (ICMainActivity)context;			
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_observations_v3, container, false);
	}
	
	/**
	 * The shared ImageLoader is configured before initViews because the marker code reads its disk
	 * cache; isInRefreshMap starts true so no camera event reloads the map before the first
	 * markers are shown.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		isInRefreshMap = true;
		// RGB_565 stores two bytes per pixel instead of four, EXACTLY scales images to the target
		// size, and disk caching lets later loads find icons through DiskCacheUtils.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheOnDisc()
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
		
		// The disk cache limit is 100 * 1024 * 1024 = 104,857,600 bytes; the weak memory cache
		// lets bitmaps be collected under memory pressure.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
		        .defaultDisplayImageOptions(options)
		        .memoryCache(new WeakMemoryCache())
		        .discCacheSize(100 * 1024 * 1024).build();
		
        imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		
		initViews();
	}
		
	/**
	 * Wires the toolbar on each resume: the menu button opens the activity's menu, and search
	 * pushes a station autocomplete fragment holding a back-reference to this fragment.
	 */
	private void loadActionBar() {
		
		TextView fragmentTitleTextView = (TextView) getView().findViewById(R.id.fragmentTitleTextView);
		
		ImageView menuImageView = (ImageView)getView().findViewById(R.id.menuImageView);
		menuImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.menuLayout.setVisibility(View.VISIBLE);
				activity.reloadMenu();
			}
		});
		
		ImageView searchImageView = (ImageView)getView().findViewById(R.id.searchImageView);
		searchImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ICStationAutoComptetionFragment stationAutoComptetionFragment = new ICStationAutoComptetionFragment();
				stationAutoComptetionFragment.fragmentBackObservations = ICObservationsV3Fragment.this;
				activity.pushFragment(stationAutoComptetionFragment, true);
				activity.setTitle(ICObservationsV3Fragment.this.getString(R.string.stations_meteo));
				
			}
		});
	}
	
	/**
	 * All setup runs inside the map-ready callback, and initActions is called at its end, so no
	 * listener exists before googleMap and the views are assigned.
	 */
	public void initViews() {
	
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView);
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap googleMap) {
				ICObservationsV3Fragment.this.googleMap = googleMap;
				
				// With rotation off the map stays north-up, so the corner points read in
				// reloadMarkersAndOverlay form an axis-aligned box.
				ICObservationsV3Fragment.this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
				
				// afficher la carte
				CameraPosition cameraPosition = new CameraPosition(new LatLng(46.9253563, 2.4946308), 5, 0, 0);
				// The camera starts on the fixed point built just above at zoom 5, flat and
				// unrotated.
				ICObservationsV3Fragment.this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				
				// Enabling the location layer throws SecurityException without location
				// permission; the exception is printed and the map works without the location
				// layer.
				try {
					ICObservationsV3Fragment.this.googleMap.setMyLocationEnabled(true);
					ICObservationsV3Fragment.this.googleMap.setMyLocationEnabled(true);
					ICObservationsV3Fragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
				} catch(SecurityException ex){
					ex.printStackTrace();
				} 
				
				// A fresh start shows the present hour and asks for a full redraw of tiles.
				isCurrentDate = true;
				resetLayers = true;
				
				// chargement layers
				arrayOfLayers = ICLayersDAO.getLayers(activity);
				// Stored layers come from the DAO; the observed-weather entry goes in front and
				// the webcams entry at the end, and both are told apart later only by their
				// localized names.
				ICLayer caldarixLayer = new ICLayer();
				caldarixLayer.setName(getString(R.string.Temps_observe));
				arrayOfLayers.add(0, caldarixLayer);
				
				ICLayer caldarixLayer1 = new ICLayer();
				caldarixLayer1.setName(getString(R.string.webcams));
				arrayOfLayers.add(caldarixLayer1);
				
				// The posted runnable runs after this callback returns, so the view fields
				// assigned below exist when the first stored layer is loaded one second later.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						refreshParametres(arrayOfLayers.get(1));
					}
				}, 1000);
				
				parametresTextView = (TextView) getView().findViewById(R.id.parametresTextView);
				dateTextView = (TextView) getView().findViewById(R.id.dateTextView);
				btnSlider1ImageView = (ImageView) getView().findViewById(R.id.btnSlider1ImageView);
				btnSlider2ImageView = (ImageView) getView().findViewById(R.id.btnSlider2ImageView);
				menuLayout = (LinearLayout) getView().findViewById(R.id.menuLayout);
				
				// On phones in landscape the parameter menu is hidden; the later orientation check
				// hides it on tablets in landscape as well.
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					if(ICUtils.isTablet(getContext()) == false){
						menuLayout.setVisibility(View.GONE);
					}
				}
				
				dateTextView.setVisibility(View.VISIBLE);
				btnSlider2ImageView.setVisibility(View.VISIBLE);
				
				getView().findViewById(R.id.lineParamView).setVisibility(View.VISIBLE);
				
				ICLayer parametre = arrayOfLayers.get(1);
				
				parametresTextView.setText(parametre.getName());
				
				ICLayer layer = arrayOfLayers.get(1);
				
				// Builds "yyyy/MM/dd HH:mm" from the layer's latest available time, zero-padding
				// each part, e.g. hour 7 and minute 5 give "07:05".
				String dateStr = layer.getLastYear() + "";
				dateStr = dateStr + "/";
				
				if(layer.getLastMonth() < 10){
					dateStr = dateStr + "0" + layer.getLastMonth();
				}else{
					dateStr = dateStr + layer.getLastMonth();
				}
				dateStr = dateStr + "/";
				
				if(layer.getLastDay() < 10){
					dateStr = dateStr + "0" + layer.getLastDay();
				}else{
					dateStr = dateStr + layer.getLastDay();
				}
				dateStr = dateStr + " ";
				if(layer.getLastHour() < 10){
					dateStr = dateStr + "0" + layer.getLastHour();
				}else{
					dateStr = dateStr + layer.getLastHour();
				}
				dateStr = dateStr + ":";
				
				if(layer.getLastMinute() < 10){
					dateStr = dateStr + "0" + layer.getLastMinute();
				}else{
					dateStr = dateStr + layer.getLastMinute();
				}
				
				// That time is read as UTC and the Calendar below reads it back in the device
				// zone, so the chosen-date fields hold local time; e.g. 23:00 UTC in a UTC+2 zone
				// gives hour 1 of the next day. A parse failure leaves lastDate as it was.
				SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				try {
					lastDate = format.parse(dateStr);
				} catch (ParseException e) {}
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(lastDate);
	   			
	   			year = cal.get(Calendar.YEAR);
	   			// Calendar months start at 0, so 1 is added to keep the month field 1-based.
	   			month = cal.get(Calendar.MONTH) + 1;
	   			day = cal.get(Calendar.DAY_OF_MONTH);
	   			hour = cal.get(Calendar.HOUR_OF_DAY);
				
				parametresTextView = (TextView) getView().findViewById(R.id.parametresTextView);	
				dateTextView = (TextView) getView().findViewById(R.id.dateTextView);	
				
				encreImageView = (FloatingActionButton) getView().findViewById(R.id.encreImageView);
				encreImageView.setVisibility(View.GONE);
				
				btnSlider1ImageView = (ImageView) getView().findViewById(R.id.btnSlider1ImageView);
				btnSlider2ImageView = (ImageView) getView().findViewById(R.id.btnSlider2ImageView);
				menuLayout = (LinearLayout) getView().findViewById(R.id.menuLayout);
				
				imgFullDisplay = (IRTouchImageView) getView().findViewById(R.id.imgFullDisplay);
				
				// Tapping the full-size photo hides it and, when its tag holds an observation set
				// by GetObservation, reopens that observation's bottom sheet.
				imgFullDisplay.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						imgFullDisplay.setVisibility(View.GONE);
						
						if(v.getTag() != null && v.getTag() instanceof ICCarteObservation){
						
							currentCarteObservation = (ICCarteObservation)v.getTag();
							showObsBottomSheet(currentCarteObservation);
						}
						
					}
				});
				
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					menuLayout.setVisibility(View.GONE);
				}
				
				// Listeners are attached last, since they use the map and the views looked up
				// above.
				initActions();
				
			}
		});
	}
	
/**
 * Opens the layer chooser, handing it this same layer list object and a reference back to this
 * fragment, so selections made there act on the entries currentLayer indexes.
 */
private void clicType() {
		
		ICStationsParametresFragment api = new ICStationsParametresFragment();
		api.arrayOfParametres = arrayOfLayers;
		api.observationsV3Fragment = this;
		activity.pushFragment(api, true);
		
	}
	
	/**
	 * Lets the user choose an hour for the station layer; onSet stores the choice in the
	 * local-time fields, works out isCurrentDate and reloads the current layer with a full reset.
	 */
	private void clicDate() {
		
		CustomDateTimePicker customDateTimePicker = new CustomDateTimePicker(activity,
				new CustomDateTimePicker.ICustomDateTimeListener() {

					@Override
					public void onSet(Dialog dialog, Calendar calendarSelected,
									  Date dateSelected, int year, String monthFullName,
									  String monthShortName, int monthNumber, int date,
									  String weekDayFullName, String weekDayShortName,
									  int hour24, int hour12, int min, int sec,
									  String AM_PM) {
						
						Calendar cal = Calendar.getInstance();
						
						// Reading the fields back from the Calendar yields normalized values, and
						// month is stored 1-based by adding 1.
						cal.set(year,monthNumber,date,hour24,min);
						
						int newYear = cal.get(Calendar.YEAR);
						ICObservationsV3Fragment.this.year = newYear;
						month = cal.get(Calendar.MONTH) + 1;
						day = cal.get(Calendar.DAY_OF_MONTH);
						hour = cal.get(Calendar.HOUR_OF_DAY);
						
						Calendar calCurrent = Calendar.getInstance();
						int yearCurrent = calCurrent.get(Calendar.YEAR);
						int monthCurrent = calCurrent.get(Calendar.MONTH) + 1;
						int dayCurrent = calCurrent.get(Calendar.DAY_OF_MONTH);
						int hourCurrent = calCurrent.get(Calendar.HOUR_OF_DAY);
						
						// Minutes are ignored: any minute within the present local hour counts as
						// the current date.
						if(dayCurrent == day && hour == hourCurrent && monthCurrent == month
						&& yearCurrent == newYear){
							isCurrentDate = true;
						}else{
							isCurrentDate = false;
						}
						
						// refreshParametres forces a map clear, so base and overlay tiles are
						// rebuilt for the new hour.
						refreshParametres(arrayOfLayers.get(currentLayer));
					}

					@Override
					public void onCancel() {

					}
				});

		// The picker offers hours only: the platform's minute spinner and divider are looked up by
		// their system ids and hidden when present; where a lookup yields null nothing is hidden.
		if(customDateTimePicker.timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android")) != null){
			customDateTimePicker.timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android")).setVisibility(View.GONE);
		}
		
		if(customDateTimePicker.timePicker.findViewById(Resources.getSystem().getIdentifier("divider", "id", "android")) != null){
			customDateTimePicker.timePicker.findViewById(Resources.getSystem().getIdentifier("divider", "id", "android")).setVisibility(View.GONE);
		}
		
		// A label is added to the time picker to mark the remaining spinner as hours.
		TextView myText = new TextView(activity);
        myText.setText("Heures :");
        RelativeLayout.LayoutParams vp =
                new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        vp.setMargins(20, 20, 0, 0);
        myText.setLayoutParams(vp);
        myText.setTextColor(Color.BLACK);
        customDateTimePicker.timePicker.addView(myText);
		
		// The picker opens on the current choice; month is reduced by 1 because Calendar months
		// start at 0.
		Calendar cal = Calendar.getInstance();
		cal.set(year, month-1, day, hour, 0);
		
		customDateTimePicker.set24HourFormat(true);
		
		customDateTimePicker.setDate(cal);
		customDateTimePicker.showDialog();
		
	}
	
	/**
	 * Attaches all click, camera and marker listeners; it reads encreImageView, the slider
	 * buttons, the two text views and googleMap, so it must run after initViews has assigned them.
	 */
	public void initActions() {
		
		encreImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.displayView(2);
			}
		});	
		
		// The slider buttons and text labels share two actions: the first pair opens the layer
		// chooser and the second pair opens the hour picker.
		btnSlider1ImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clicType();
			}
		});
		
		btnSlider2ImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clicDate();
			}
		});
		
		parametresTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clicType();
			}
		});	
		
		dateTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clicDate();
			}
		});	
		
		// Each camera move reloads the current layer for the new visible region unless a reload is
		// still in flight.
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				if(isInRefreshMap) return;
				refreshMap();
			}
		});
		
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				
				// The lookup compares names, so it returns the first layer whose name equals the
				// current one; with unique names that is the current layer itself.
				ICLayer choosenLayer = null;
				
				for(ICLayer layer : arrayOfLayers){
					if(layer.getName().equals(arrayOfLayers.get(currentLayer).getName())){
						choosenLayer = layer;
						break;
					}
				}
				
				// Observation and webcam layers resolve markers through markerInfosObs, other
				// layers through markerInfos.
				if(choosenLayer == null) return true;
				if(choosenLayer.getName().equals(getString(R.string.Temps_observe)) 
				|| choosenLayer.getName().equals(getString(R.string.webcams))){
					
					ICCarteObservation carteObservation = markerInfosObs.get(marker);
					
					// Points of type ST open the station detail at the present instant, and
					// returning false lets the map also run its default marker handling; other
					// types go to showObsBottomSheet, which ignores types it does not handle.
					if(carteObservation.getType().equals("ST")){
						ICCarteStation carteStation = new ICCarteStation();
						carteStation.setIdGetStation(carteObservation.getIdStation());
						
						ICDetailStationFragment pr = new ICDetailStationFragment();
						pr.carteStation = carteStation;
						pr.fragmentBackObsV3 = ICObservationsV3Fragment.this;
						pr.lastDate = new Date();
						
						((ICMainActivity) getActivity()).pushFragment(pr, true);
						return false;
					}else{
						showObsBottomSheet(carteObservation);
					}
					
				}else{
					
					// A station marker shows the loading layer, and GetContentOfInfoWindow fetches
					// that station's details for the chosen hour and hides the layer when done.
					activity.mainLoadingLayout.setVisibility(View.VISIBLE);
					
					GetContentOfInfoWindow getContentOfInfoWindow = new GetContentOfInfoWindow();
					getContentOfInfoWindow.carteStation = markerInfos.get(marker);
					getContentOfInfoWindow.startTask();
				}
				
				
				
				// Returning true consumes the tap, so the map neither moves to the marker nor
				// opens an info window.
				return true;
			}
		});
		
	}
	
	/**
	 * Only types TC, MA and WC fetch details; any other type returns without effect.
	 * GetObservation hides the loading layer once its request finishes.
	 */
	public void showObsBottomSheet(ICCarteObservation carteObservation){
		
		if(carteObservation.getType().equals("TC") || carteObservation.getType().equals("MA") || carteObservation.getType().equals("WC")){
			activity.mainLoadingLayout.setVisibility(View.VISIBLE);
			
			GetObservation getObservation = new GetObservation();
			getObservation.setCarteObservation(carteObservation);
			getObservation.startTask();
		}
			
	}
	
	/**
	 * Reopens the sheet for the last observation whose full photo was closed; does nothing before
	 * any has been.
	 */
	public void showObsBottomSheet(){
		if(currentCarteObservation != null){
			showObsBottomSheet(currentCarteObservation);
		}
	}
	
	/**
	 * Opens the station detail with lastDate, the instant last built from the chosen hour or from
	 * the layer's latest time.
	 */
	public void detailAction(ICCarteStation carteStation){
		ICDetailStationFragment pr = new ICDetailStationFragment();
		pr.carteStation = carteStation;
		pr.fragmentBackObsV3 = ICObservationsV3Fragment.this;
		pr.lastDate = lastDate;
		
		activity.pushFragment(pr, true);
	}
	
	public void populateSetDate(int y,int m, int d) {
		Calendar cal = Calendar.getInstance();
		cal.set(y, m , d);
	}
	
	/**
	 * Finds the first layer whose param equals the given string and reloads it with a full reset;
	 * an unknown param changes nothing.
	 */
	public void loadLayerParam(String param){
		
		ICLayer choseLayer = null;
		
		for(ICLayer layer : arrayOfLayers){
			
			if(layer.getParam().equals(param)){
				choseLayer = layer;
				break;
			}				
		}
		
		if(choseLayer != null){
			refreshParametres(choseLayer);
		}
		
	}
	
	/**
	 * Like loadLayerParam but first applies a date given as year, month, day and hour separated by
	 * dashes; a four-digit year, three two-digit parts and three dashes give 4 + 6 + 3 = 13
	 * characters, the only length accepted. Other lengths or part counts keep the current date,
	 * non-numeric parts throw NumberFormatException, and isCurrentDate is left unchanged.
	 */
	public void loadLayerParamWithDate(String param, String heure){
		
		ICLayer choseLayer = null;
		
		for(ICLayer layer : arrayOfLayers){
			
			if(layer.getParam().equals(param)){
				choseLayer = layer;
				break;
			}				
		}
		
		if(heure.length() == 13){
			String[] tabDate = heure.split("\\-");
			if(tabDate.length == 4){
				year = Integer.valueOf(tabDate[0]);
				month = Integer.valueOf(tabDate[1]);
				day = Integer.valueOf(tabDate[2]);
				hour = Integer.valueOf(tabDate[3]);
			}
		}
		
		if(choseLayer != null){
			refreshParametres(choseLayer);
		}
		
	}
	
	/**
	 * Marks the next reload as a full one, so the map is cleared and tile overlays rebuilt, then
	 * reloads for the given layer.
	 */
	public void refreshParametres(ICLayer parametre){
		
		resetLayers = true;
		reloadMarkersAndOverlay(parametre);
	}
	
	/**
	 * Switches the screen to the given layer, chosen by name: webcams and observed weather fetch
	 * point lists for the present hour, and any other layer draws dated tiles and fetches station
	 * markers for the chosen hour. Each branch updates currentLayer and every layer's selected
	 * flag by name. It needs googleMap, so it must only run after the map is ready.
	 */
	public void reloadMarkersAndOverlay(ICLayer parametre){
		
		// clear removes every marker and tile overlay; it runs before the view check, so a reset
		// clears the map even when the view is gone and nothing is redrawn.
		if(resetLayers){
			googleMap.clear();
		}
		
		if(getView() == null) return;
		parametresTextView.setText(parametre.getName());
		
		// Webcam mode hides the date controls because webcam points are always fetched for the
		// present hour.
		if(parametre.getName().equals(getString(R.string.webcams))){
			try {
				googleMap.setMyLocationEnabled(true);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			
			encreImageView.setVisibility(View.GONE);
			
			dateTextView.setVisibility(View.GONE);
			btnSlider2ImageView.setVisibility(View.GONE);
			getView().findViewById(R.id.lineParamView).setVisibility(View.GONE);
			
			// Index of the layer whose name matches; if names repeat, the last match becomes
			// current and every match is marked selected.
			int i = 0;
			for(ICLayer layer : arrayOfLayers){
				if(layer.getName().equals(parametre.getName())){
					currentLayer = i;
					layer.setSelected(true);
				}else{
					layer.setSelected(false);
				}
			i = i + 1;
			}
			
			if(getView() == null) return;
			
			ICParametreObservation parametres = new ICParametreObservation();
			
			Calendar cal = Calendar.getInstance();
			
			ICAppPreferences appPreferences = new ICAppPreferences(getActivity());
			
			// The request box takes latitudes from the far-right and near-left corners and
			// longitudes from the far-left and near-right corners; the zoom is truncated, e.g. 5.8
			// becomes 5.
			VisibleRegion region = googleMap.getProjection().getVisibleRegion();
			
			parametres.setMinLat((float)region.farRight.latitude);
			parametres.setMaxLat((float)region.nearLeft.latitude);
			parametres.setMinLon((float)region.farLeft.longitude);
			parametres.setMaxLon((float)region.nearRight.longitude);
			parametres.setZ((int)googleMap.getCameraPosition().zoom);
			
			// The present local time is sent, not the chosen-date fields, so the hour picker has
			// no effect in this mode.
			parametres.setYear(cal.get(Calendar.YEAR));
			parametres.setMonth(cal.get(Calendar.MONTH) + 1);
			parametres.setDay(cal.get(Calendar.DAY_OF_MONTH));
			parametres.setHour(cal.get(Calendar.HOUR_OF_DAY));
			
			parametres.setRetina(1);
			// The webcams flag is the only difference from the observed-weather request, true here
			// and false there.
			parametres.setWebcams(true);
			
			parametres.setUnitTemperature(appPreferences.unitTemperature());
			parametres.setUnitVis(appPreferences.unitVis());
			parametres.setUnitWind(appPreferences.unitWind());
			parametres.setUnitPrec(appPreferences.unitPrec());
			parametres.setUnitShow(appPreferences.unitSnow());
			
			GetObservations getObs = new GetObservations();
			getObs.parametreObs = parametres;
			getObs.startTask();	
			
		}else if(parametre.getName().equals(getString(R.string.Temps_observe))){
			
			// Observed-weather mode shows the anchor button and hides the date controls; the
			// request built below matches the webcam one apart from the flag.
			encreImageView.setVisibility(View.VISIBLE);
			
			dateTextView.setVisibility(View.GONE);
			btnSlider2ImageView.setVisibility(View.GONE);
			
			try {
				googleMap.setMyLocationEnabled(true);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			getView().findViewById(R.id.lineParamView).setVisibility(View.GONE);
			
			int i = 0;
			for(ICLayer layer : arrayOfLayers){
				if(layer.getName().equals(parametre.getName())){
					currentLayer = i;
					layer.setSelected(true);
				}else{
					layer.setSelected(false);
				}
			i = i + 1;
			}
			
			if(getView() == null) return;
			
			ICParametreObservation parametres = new ICParametreObservation();
			
			Calendar cal = Calendar.getInstance();
			
			ICAppPreferences appPreferences = new ICAppPreferences(getActivity());
			
			VisibleRegion region = googleMap.getProjection().getVisibleRegion();
			
			parametres.setMinLat((float)region.farRight.latitude);
			parametres.setMaxLat((float)region.nearLeft.latitude);
			parametres.setMinLon((float)region.farLeft.longitude);
			parametres.setMaxLon((float)region.nearRight.longitude);
			parametres.setZ((int)googleMap.getCameraPosition().zoom);
			
			parametres.setYear(cal.get(Calendar.YEAR));
			parametres.setMonth(cal.get(Calendar.MONTH) + 1);
			parametres.setDay(cal.get(Calendar.DAY_OF_MONTH));
			parametres.setHour(cal.get(Calendar.HOUR_OF_DAY));
			
			parametres.setRetina(1);
			parametres.setWebcams(false);
			
			parametres.setUnitTemperature(appPreferences.unitTemperature());
			parametres.setUnitVis(appPreferences.unitVis());
			parametres.setUnitWind(appPreferences.unitWind());
			parametres.setUnitPrec(appPreferences.unitPrec());
			parametres.setUnitShow(appPreferences.unitSnow());
			
			GetObservations getObs = new GetObservations();
			getObs.parametreObs = parametres;
			getObs.startTask();	
			
		}else{
			try {
				googleMap.setMyLocationEnabled(true);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			
			// Station layers show the date controls because their tiles and markers follow the
			// chosen hour.
			encreImageView.setVisibility(View.GONE);
			
			dateTextView.setVisibility(View.VISIBLE);
			btnSlider2ImageView.setVisibility(View.VISIBLE);
			
			getView().findViewById(R.id.lineParamView).setVisibility(View.VISIBLE);
			
			int i = 0;
			for(ICLayer layer : arrayOfLayers){
				if(layer.getName().equals(parametre.getName())){
					currentLayer = i;
					layer.setSelected(true);
				}else{
					layer.setSelected(false);
				}
			i = i + 1;
			}
			
			if(getView() == null) return;
			
			// Builds the label "DD <month name> YYYY HHh" from the local-time fields, e.g. day 5,
			// month 3 and hour 7 give "05 ", the third month's string, the year and "07h"; a month
			// outside 1 to 12 adds no name.
			String value = "";
			String valueDate = "";
			if (day < 10) {
				value += "0" + day;
			}else{
				value += day;
			}
			
			valueDate = value;
			
			String strMonth = "";
			
			if (month < 10) {
				strMonth += "0" + month;
			}else{
				strMonth += month;
			}
			
			String strYear = "";
			
			strYear = year + "";
			
			value += " ";
			
			if(getView() == null) return;
			if(month == 1) {
				value += getString(R.string.janvier);
			} else if (month == 2) {
				value += getString(R.string.fevrier);
			} else if (month == 3) {
				value += getString(R.string.mars);
			} else if (month == 4) {
				value += getString(R.string.avril);
			} else if (month == 5) {
				value += getString(R.string.mai);
			} else if (month == 6) {
				value += getString(R.string.juin);
			} else if (month == 7) {
				value += getString(R.string.juillet);
			} else if (month == 8) {
				value += getString(R.string.aout);
			} else if (month == 9) {
				value += getString(R.string.septembre);
			} else if (month == 10) {
				value += getString(R.string.octobre);
			} else if (month == 11) {
				value += getString(R.string.novembre);
			} else if (month == 12) {
				value += getString(R.string.decembre);
			}
			
			value = value + " ";
			
			value += year;
			
			value = value + " ";
			
			String strHour = "";
			if(hour < 10){
				value += "0"+ hour + "h";
				strHour = "0" + hour;
			}else{
				value += hour + "h";
				strHour = hour + "";
			}
			
			if(getView() == null) return;
			Date c = new Date();
			SimpleDateFormat df = new SimpleDateFormat("HH");
			String formattedDate = df.format(c);
			
			dateTextView.setText(value);
			
			// The fields are parsed in the device zone and read back in UTC, so yearInt to hourInt
			// hold the chosen hour in UTC; e.g. hour 01 in a UTC+2 zone becomes hour 23 of the
			// previous day, which the tile key and station request then use.
			SimpleDateFormat dates = new SimpleDateFormat("dd-MM-yyyy HH");
			Date date = null;
			try {
				date = dates.parse(valueDate + "-" + strMonth + "-" + strYear + " " + strHour);
			} catch (ParseException e) {}
			
			// lastDate keeps the chosen instant for the station detail fragments.
			lastDate = date;
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			cal.setTime(date);
		   		
		   	int yearInt = cal.get(Calendar.YEAR);
		   	int monthInt = cal.get(Calendar.MONTH) + 1;
		   	int dayInt = cal.get(Calendar.DAY_OF_MONTH);
		   	int hourInt = cal.get(Calendar.HOUR_OF_DAY);
			
			if(getView() == null) return;
			
			VisibleRegion region = googleMap.getProjection().getVisibleRegion();
			
			// tilesDate is the layer's dated URL template; its {year}, {month}, {day}, {hour} and
			// {md5} placeholders are filled below, while {z}, {x} and {y} are left for the tile
			// provider.
			String tilesDate = arrayOfLayers.get(currentLayer).getTilesDate();
			
			// The hashed key joins key1, a space, param, the UTC year and two-digit month, a
			// space, key2, a space, the two-digit day and hour, a space and key3; e.g. month 3,
			// day 5 and hour 7 contribute "03", "05" and "07".
			String key1 = parametre.getKey1();
			key1 = key1 + " ";
			key1 += parametre.getParam();
			key1 += yearInt;
			strYear = yearInt + "";
			key1 += monthInt < 10 ? "0" + monthInt : monthInt;
			key1 += " ";
			key1 += parametre.getKey2();
			key1 += " ";
			key1 += dayInt < 10 ? "0" + dayInt  : dayInt;
			key1 += hourInt < 10 ? "0" + hourInt : + hourInt;
			key1 += " ";
			key1 += parametre.getKey3();
			
			// The MD5 hex string is turned back into its 16 bytes and Base64-encoded to 24
			// characters; swapping + and / for - and _ and dropping the two = pads leaves a
			// 22-character URL-safe token.
			String md5 = ICUtils.md5(key1);
			
			String truehash = Base64.encodeToString(ICUtils.hexStringToByteArray(md5), Base64.NO_WRAP);
			truehash = truehash.replace("+", "-").replace("/", "_").replace("=", "");
			
			tilesDate = tilesDate.replace("{year}", strYear + "");
			if(monthInt < 10){
				tilesDate = tilesDate.replace("{month}", "0" + (monthInt));
			}else{
				tilesDate = tilesDate.replace("{month}", "" + (monthInt));
			}
			if(dayInt < 10){
				tilesDate = tilesDate.replace("{day}", "0" + dayInt);
			}else{
				tilesDate = tilesDate.replace("{day}", "" + dayInt);
			}
			
			if(hourInt < 10){
				tilesDate = tilesDate.replace("{hour}", "0" + ((hourInt)));
			}else{
				tilesDate = tilesDate.replace("{hour}", "" + ((hourInt)));
			}
			tilesDate = tilesDate.replace("{md5}", truehash);
			
			
			final String theUrl = tilesDate;
			
			// The first 83 characters of the filled dated URL and of the layer's static tile URL
			// are compared; both strings must be at least that long or substring throws.
			String substring1 = tilesDate.substring(0, 83);
			String substring2 = parametre.getTiles().substring(0, 83);
			
			
			// Base tiles are added only on a full reset. For the present hour, the dated URL is
			// used when its 83-character prefix matches the static URL and the static URL
			// otherwise; for any other hour the dated URL is always used.
			if(resetLayers){
				if(isCurrentDate){
					if(substring1.equals(substring2)){
						// The template's {z}, {x} and {y} become %d and are filled in the order
						// they appear, so they must appear as z, x, y and no other % may occur in
						// the URL; tiles are 512 pixels square and a malformed URL raises
						// AssertionError.
						UrlTileProvider tileProvider = new UrlTileProvider(512, 512) {
							@Override
							public URL getTileUrl(int x, int y, int z) {
								
								String s = String.format(theUrl.replace("{z}", "%d").replace("{x}", "%d").replace("{y}", "%d"), z, x, y);
								
								URL url;
								try {
									url = new URL(s);
								} catch (MalformedURLException e) {
									throw new AssertionError(e);
								}
								return url;
							}
						};
						
						// Tiles are wrapped in CanvasTileProvider when the tuiles_hd preference is
						// "ok", or when it is unset and the density is at least DENSITY_HIGH (240
						// dpi); any other stored value keeps the plain provider. E.g. density 320
						// with no preference gives the wrapped provider, density 160 does not.
						ICAppPreferences appPreferences = new ICAppPreferences(activity);
						
						if((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && appPreferences.getVariable("tuiles_hd") == null) || "ok".equals(appPreferences.getVariable("tuiles_hd"))){
							CanvasTileProvider canvasTileProvider = new CanvasTileProvider(tileProvider);
							googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(canvasTileProvider));
						}else{
							googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
						}
					}else{
						// This path ignores the chosen date and uses the layer's static template,
						// with only {z}, {x} and {y} filled.
						final String theUrl2 = parametre.getTiles();
						UrlTileProvider tileProvider = new UrlTileProvider(512, 512) {
							@Override
							public URL getTileUrl(int x, int y, int z) {
								
								String s = String.format(theUrl2.replace("{z}", "%d").replace("{x}", "%d").replace("{y}", "%d"), z, x, y);
								
								URL url;
								try {
									url = new URL(s);
								} catch (MalformedURLException e) {
									throw new AssertionError(e);
								}
								return url;
							}
						};
						
						ICAppPreferences appPreferences = new ICAppPreferences(activity);
						
						if((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && appPreferences.getVariable("tuiles_hd") == null) || "ok".equals(appPreferences.getVariable("tuiles_hd"))){
							CanvasTileProvider canvasTileProvider = new CanvasTileProvider(tileProvider);
							googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(canvasTileProvider));
						}else{
							googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
						}
					}
				}else{
					// For any hour other than the present one, the dated URL filled above is used.
					UrlTileProvider tileProvider = new UrlTileProvider(512, 512) {
						@Override
						public URL getTileUrl(int x, int y, int z) {
							
							String s = String.format(theUrl.replace("{z}", "%d").replace("{x}", "%d").replace("{y}", "%d"), z, x, y);
							
							URL url;
							try {
								url = new URL(s);
							} catch (MalformedURLException e) {
								throw new AssertionError(e);
							}
							return url;
						}
					};
					
					ICAppPreferences appPreferences = new ICAppPreferences(activity);
					
					if((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && appPreferences.getVariable("tuiles_hd") == null) || "ok".equals(appPreferences.getVariable("tuiles_hd"))){
						CanvasTileProvider canvasTileProvider = new CanvasTileProvider(tileProvider);
						googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(canvasTileProvider));
					}else{
						googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
					}
					
				}
			}
			
			// An overlay is only drawn for a non-empty useOverlay that is neither "0" nor "false",
			// and that names a stored layer. Its value is the key passed to ICLayersDAO.getOverlay.
			ICLayer layer = null;
			if(parametre.getUseOverlay() != null && parametre.getUseOverlay().length() > 0
			&& !parametre.getUseOverlay().equals("0") && !parametre.getUseOverlay().equals("false")){
				layer = ICLayersDAO.getOverlay(activity, parametre.getUseOverlay());
			}
			// The overlay layer gets its own key from its own key1, param, key2 and key3 with the
			// same UTC date parts, hashed the same way.
			if(layer != null){
				
				String tilesDateWind = layer.getTilesDate();
				
				String key1Wind = layer.getKey1();
				key1Wind = key1Wind + " ";
				key1Wind += layer.getParam();
				key1Wind += yearInt;
				strYear = yearInt + "";
				key1Wind += monthInt < 10 ? "0" + monthInt : monthInt;
				key1Wind += " ";
				key1Wind += layer.getKey2();
				key1Wind += " ";
				key1Wind += dayInt < 10 ? "0" + dayInt  : dayInt;
				key1Wind += hourInt < 10 ? "0" + hourInt : + hourInt;
				key1Wind += " ";
				key1Wind += layer.getKey3();
				
				String md5Wind = ICUtils.md5(key1Wind);
				
				String truehashWind = Base64.encodeToString(ICUtils.hexStringToByteArray(md5Wind), Base64.NO_WRAP);
				// The overlay's URL-safe token is built from its own hash and stored in truehash,
				// which then fills the overlay template's {md5}.
				truehash = truehashWind.replace("+", "-").replace("/", "_").replace("=", "");
				
				tilesDateWind = tilesDateWind.replace("{year}", strYear + "");
				if(monthInt < 10){
					tilesDateWind = tilesDateWind.replace("{month}", "0" + (monthInt));
				}else{
					tilesDateWind = tilesDateWind.replace("{month}", "" + (monthInt));
				}
				if(dayInt < 10){
					tilesDateWind = tilesDateWind.replace("{day}", "0" + dayInt);
				}else{
					tilesDateWind = tilesDateWind.replace("{day}", "" + dayInt);
				}
				
				if(hourInt < 10){
					tilesDateWind = tilesDateWind.replace("{hour}", "0" + ((hourInt)));
				}else{
					tilesDateWind = tilesDateWind.replace("{hour}", "" + ((hourInt)));
				}
				
				// Unlike the base template, the overlay template also has {minute}, filled from
				// the overlay layer's latest minute and zero-padded, e.g. 5 gives "05".
				String minute = "";
				
				if(layer.getLastMinute() < 10){
					minute = "0" + layer.getLastMinute();
					tilesDateWind = tilesDateWind.replace("{minute}", minute);
				}else{
					minute = layer.getLastMinute() + "";
					tilesDateWind = tilesDateWind.replace("{minute}", minute);
				}
				
				tilesDateWind = tilesDateWind.replace("{md5}", truehash);
				
				
				final String theUrlWind = tilesDateWind;
				// Overlay tiles use the same z, x, y filling, 512-pixel size and HD wrapping rule
				// as the base tiles.
				UrlTileProvider tileProviderWind = new UrlTileProvider(512, 512) {
					@Override
					public URL getTileUrl(int x, int y, int z) {
						
						String s = String.format(theUrlWind.replace("{z}", "%d").replace("{x}", "%d").replace("{y}", "%d"), z, x, y);
						
						URL url;
						try {
							url = new URL(s);
						} catch (MalformedURLException e) {
							throw new AssertionError(e);
						}
						return url;
					}
				};
				
				ICAppPreferences appPreferences = new ICAppPreferences(activity);
				
				if((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && appPreferences.getVariable("tuiles_hd") == null) || "ok".equals(appPreferences.getVariable("tuiles_hd"))){
					CanvasTileProvider canvasTileProvider = new CanvasTileProvider(tileProviderWind);
					googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(canvasTileProvider));
				}else{
					googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProviderWind));
				}
			}
			
			// From here on, reloads of this layer skip clearing and base tiles until
			// refreshParametres asks for a reset.
			resetLayers = false;
			
			ICAppPreferences appPreferences = new ICAppPreferences(activity);
			
			// Station markers are requested for the same box and truncated zoom as the point
			// requests, but for the chosen hour in UTC and this layer's param.
			ICParametreStation parametres = new ICParametreStation();
			parametres.setMinLat((float)region.farRight.latitude);
			parametres.setMaxLat((float)region.nearLeft.latitude);
			parametres.setMinLon((float)region.farLeft.longitude);
			parametres.setMaxLon((float)region.nearRight.longitude);
			parametres.setZ((int)googleMap.getCameraPosition().zoom);
			parametres.setYear(yearInt);
			parametres.setMonth(monthInt);
			parametres.setDay(dayInt);
			parametres.setHour(hourInt);
			parametres.setParam(parametre.getParam());
			parametres.setRetina(1);
			parametres.setUnitTemperature(appPreferences.unitTemperature());
			parametres.setUnitVis(appPreferences.unitVis());
			parametres.setUnitWind(appPreferences.unitWind());
			parametres.setUnitPrec(appPreferences.unitPrec());
			parametres.setUnitShow(appPreferences.unitSnow());
			
			GetMarkers getMarkers = new GetMarkers();
			getMarkers.parametreStation = parametres;
			getMarkers.startTask();
			
		}
		
		
	}
	
	/**
	 * Used on camera moves: sets the in-flight flag and reloads the current layer without forcing
	 * a reset.
	 */
	public void refreshMap(){
		isInRefreshMap = true;
		reloadMarkersAndOverlay(arrayOfLayers.get(currentLayer));
	}
	
	/**
	 * Rebuilds station markers: old ones are removed except any whose info window is open, then
	 * LoadImage loads every icon in the background and adds the markers, while the loop after it
	 * only queues icons missing from the disk cache.
	 */
	public void showMarkers(){
		
		if(arrayOfMarkers != null){
			
			for(Marker marker : arrayOfMarkers){
				
				// Markers kept because their info window is open are no longer tracked once the
				// list is replaced below.
				if(!marker.isInfoWindowShown()) {
					marker.remove();
				}
				
			}
			
		}
		
		arrayOfMarkers = new ArrayList<Marker>();
		markerInfos = new HashMap<Marker, ICCarteStation>();
		
		if(arrayOfStations != null){
			
			// Clearing stopLoadImage before starting LoadImage lets it add markers unless a newer
			// GetMarkers sets the flag again.
			stopLoadImage = false;
			LoadImage image = new LoadImage();
			image.startTask();
			
			for (ICCarteStation carteStation : arrayOfStations) {
				
				if(carteStation.getIcon() != null && carteStation.getIcon().length() > 0){
					File bitmapFile = DiskCacheUtils.findInCache(carteStation.getIcon(), ImageLoader.getInstance().getDiscCache());
					
					if(bitmapFile == null || !bitmapFile.exists()){
						// The listener does nothing; the call only fills the disk cache for later
						// loads.
						imageLoader.loadImage(carteStation.getIcon(), new ImageLoadingListener() {
							
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}
						});
						
					}
				}
			}
		}
		// The flag is cleared as soon as LoadImage has been started, before its markers appear.
		isInRefreshMap = false;
	}
	
	/**
	 * Rebuilds observation markers from arrayOfStationsObs, centred on their points: icons already
	 * on disk are decoded and placed at once, others are placed when their download completes, and
	 * points whose icon is empty or fails to load are not shown. Must only be called once
	 * arrayOfStationsObs is non-null.
	 */
	public void showMarkersObs(){
		
		if(arrayOfMarkers != null){
			
			for(Marker marker : arrayOfMarkers){
				marker.remove();
			}
			
		}
		
		arrayOfMarkers = new ArrayList<Marker>();
		markerInfosObs = new HashMap<Marker, ICCarteObservation>();
		
		for (final ICCarteObservation carteStation : arrayOfStationsObs) {
		
			if(carteStation.getIcon() != null && carteStation.getIcon().length() > 0){
				
				File bitmapFile = DiskCacheUtils.findInCache(carteStation.getIcon(), ImageLoader.getInstance().getDiscCache());
				
				if(bitmapFile == null || !bitmapFile.exists()){
					imageLoader.loadImage(carteStation.getIcon(), new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// Markers from this callback arrive after the loop has finished, so
							// they join arrayOfMarkers and markerInfosObs at that later time.
							Marker marker = googleMap.addMarker(new MarkerOptions()
						    .position(new LatLng(carteStation.getLat(), carteStation.getLon()))
						    .title("")
						    .anchor((float)0.5, (float)0.5)
						    .icon(BitmapDescriptorFactory.fromBitmap(loadedImage)));
							
							arrayOfMarkers.add(marker);
							markerInfosObs.put(marker, carteStation);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
					}); 
				}else{
					// Cached icons are decoded straight from the disk cache file.
					Bitmap bmp = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
					Marker marker = googleMap.addMarker(new MarkerOptions()
				    .position(new LatLng(carteStation.getLat(), carteStation.getLon()))
				    .title("")
				    .anchor((float)0.5, (float)0.5)
				    .icon(BitmapDescriptorFactory.fromBitmap(bmp)));
					
					arrayOfMarkers.add(marker);
					markerInfosObs.put(marker, carteStation);
				}
			
			}
		}
		
		isInRefreshMap = false;
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   	super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Removes the child map fragment; commitAllowingStateLoss lets this run even after the host
	 * has saved its state. Nothing happens when the map fragment is absent.
	 */
	public void destroyMap(){
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView);

        if(mapFragment != null){
        	getChildFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
        }
	}
	
	/**
	 * Opens the station detail for a place chosen in search, using its station id and name and the
	 * current lastDate.
	 */
	public void refreshStation(ICVilleGeoloc ville){
		
		ICCarteStation station = new ICCarteStation();
		station.setIdGetStation(ville.getIdStation());
		station.setLibelle(ville.getName());
		
		ICDetailStationFragment pr = new ICDetailStationFragment();
		pr.carteStation = station;
		pr.fragmentBackObsV3 = ICObservationsV3Fragment.this;
		pr.lastDate = lastDate;
		activity.pushFragment(pr, true);
		
	}
	
	/**
	 * Toolbar listeners are rebound on every resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadActionBar();
	}
	
	public void loadWebcams() {
	}
	
	// classes
	
	// get observations

	public class GetObservations extends ICAsyncTask{
		
		/**
		 * Query built by reloadMarkersAndOverlay; must be set before startTask.
		 */
		public ICParametreObservation parametreObs;
		public ICResultFlux resultFlux;
		
		/**
		 * The request runs in the background; onPostExecute parses it, queues missing icons and,
		 * after DownloadAllImages' short wait, draws markers through showMarkersObs.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			
			resultFlux = ICObservationsWebServices.getObservations(parametreObs, getActivity());
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// The list is replaced only when the status is OK and a data array is present;
			// otherwise the previous list, if any, is drawn again.
			if(resultFlux != null && resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK") && resultFlux.getDataArray() != null){
				
				arrayOfStationsObs = new ArrayList<ICCarteObservation>();
				
				for (int i = 0; i < resultFlux.getDataArray().length(); i++) {
					
					JSONObject jsonObject = null;
					try {
						jsonObject = (JSONObject) resultFlux.getDataArray().get(i);
					} catch (JSONException e1) {}
					
					// Each field is read on its own, so a missing or mistyped key leaves only that
					// field at its default.
					ICCarteObservation carteStation = new ICCarteObservation();
					try { carteStation.setIcon(jsonObject.getString("icon")); } catch (JSONException e) {}
					try { carteStation.setIdStation(jsonObject.getString("id")); } catch (JSONException e) {}
					try { carteStation.setLat(jsonObject.getDouble("lat")); } catch (JSONException e) {}
					try { carteStation.setType(jsonObject.getString("type"));; } catch (JSONException e) {}
					try { carteStation.setLon(jsonObject.getDouble("lon")); } catch (JSONException e) {}
					try { carteStation.setTime(jsonObject.getString("time")); } catch (JSONException e) {}
					
					
					// anchor and size are taken only when they hold exactly two values, read as x
					// then y and width then height.
					try {
						JSONArray jsonArray = jsonObject.getJSONArray("anchor");
						if(jsonArray != null && jsonArray.length() == 2){
							carteStation.setAnchorX(jsonArray.getInt(0));
							carteStation.setAnchorY(jsonArray.getInt(1));
						}
					} catch (JSONException e) {}
					
					try {
						JSONArray jsonArray = jsonObject.getJSONArray("size");
						if(jsonArray != null && jsonArray.length() == 2){
							carteStation.setWidthIcon(jsonArray.getInt(0));
							carteStation.setHeightIcon(jsonArray.getInt(1));
						}
					} catch (JSONException e) {}
					
					try { carteStation.setStid(jsonObject.getString("stid")); } catch (JSONException e) {}
					
					arrayOfStationsObs.add(carteStation);
				}
			}
			
			cptImageToDownload = 0;
			cptImageDownloaded = 0;
			
			// With no list ever loaded there is nothing to draw, so the in-flight flag is cleared
			// here instead of in showMarkersObs.
			if(arrayOfStationsObs == null) { isInRefreshMap = false; return; }
			
			// Missing icons are counted and queued; each finish, failure or cancel adds one to the
			// done count.
			for (ICCarteObservation carteStation : arrayOfStationsObs) {
				
				if(carteStation.getIcon() != null && carteStation.getIcon().length() > 0){
					File bitmapFile = DiskCacheUtils.findInCache(carteStation.getIcon(), ImageLoader.getInstance().getDiscCache());
					
					if(bitmapFile == null || !bitmapFile.exists()){
						cptImageToDownload++;
						imageLoader.loadImage(carteStation.getIcon(), new ImageLoadingListener() {
							
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								cptImageDownloaded++;
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								cptImageDownloaded++;
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								cptImageDownloaded++;
							}
						});
						
					}
				}
			}
			
			// DownloadAllImages waits about 100 ms and then runs showMarkersObs.
			DownloadAllImages downloadAllImages = new DownloadAllImages();
			downloadAllImages.isObs = true;
			downloadAllImages.startTask();
			
		}
	}
	
	// get markers
	
	public class GetMarkers extends ICAsyncTask{
		/**
		 * Query built by reloadMarkersAndOverlay for the chosen UTC hour.
		 */
		public ICParametreStation parametreStation;
		public ICResultFlux resultFlux;
		
		/**
		 * Runs in the background: fetches stations, parses them and synchronously downloads
		 * missing icons so LoadImage later finds them cached; onPostExecute then calls
		 * showMarkers.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			
			// Setting stopLoadImage first stops any older LoadImage from adding further markers.
			stopLoadImage = true;
			
			resultFlux = ICCartesWebServices.getCarteStation(parametreStation, activity);
			
			// When the chosen hour returns no result or no data array, the request is retried once
			// with the layer's latest available year, month, day and hour.
			if(resultFlux == null || resultFlux.getDataArray() == null){
				parametreStation.setYear(arrayOfLayers.get(currentLayer).getLastYear());
				parametreStation.setMonth(arrayOfLayers.get(currentLayer).getLastMonth());
				parametreStation.setDay(arrayOfLayers.get(currentLayer).getLastDay());
				parametreStation.setHour(arrayOfLayers.get(currentLayer).getLastHour());
				resultFlux = ICCartesWebServices.getCarteStation(parametreStation, activity);
			}
			
			// The same OK rule as for observations applies; ids are read as ints here and the "t"
			// value is stored with setT.
			if(resultFlux != null && resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK") && resultFlux.getDataArray() != null){
				
				arrayOfStations = new ArrayList<ICCarteStation>();
				
				for (int i = 0; i < resultFlux.getDataArray().length(); i++) {
					
					JSONObject jsonObject = null;
					try {
						jsonObject = (JSONObject) resultFlux.getDataArray().get(i);
					} catch (JSONException e1) {}
					
					ICCarteStation carteStation = new ICCarteStation();
					try { carteStation.setIcon(jsonObject.getString("icon")); } catch (JSONException e) {}
					try { carteStation.setIdStation(jsonObject.getInt("id")); } catch (JSONException e) {}
					try { carteStation.setLat(jsonObject.getDouble("lat")); } catch (JSONException e) {}
					try { carteStation.setT(jsonObject.getInt("t")); } catch (JSONException e) {}
					try { carteStation.setLon(jsonObject.getDouble("lon")); } catch (JSONException e) {}
					
					try {
						JSONArray jsonArray = jsonObject.getJSONArray("anchor");
						if(jsonArray != null && jsonArray.length() == 2){
							carteStation.setAnchorX(jsonArray.getInt(0));
							carteStation.setAnchorY(jsonArray.getInt(1));
						}
					} catch (JSONException e) {}
					
					try {
						JSONArray jsonArray = jsonObject.getJSONArray("size");
						if(jsonArray != null && jsonArray.length() == 2){
							carteStation.setWidthIcon(jsonArray.getInt(0));
							carteStation.setHeightIcon(jsonArray.getInt(1));
						}
					} catch (JSONException e) {}
				
					arrayOfStations.add(carteStation);
				}
				
				
			}
			
			cptImageToDownload = 0;
			cptImageDownloaded = 0;
			
			if(arrayOfStations != null){
				for (ICCarteStation carteStation : arrayOfStations) {
					
					if(carteStation.getIcon() != null && carteStation.getIcon().length() > 0){
						File bitmapFile = DiskCacheUtils.findInCache(carteStation.getIcon(), ImageLoader.getInstance().getDiscCache());
						
						// Icons not in the disk cache are downloaded synchronously, blocking this
						// background thread until each finishes.
						if(bitmapFile == null || !bitmapFile.exists()){
							cptImageToDownload++;
							
							DisplayImageOptions options = new DisplayImageOptions.Builder()
					        .cacheOnDisc()
					        .imageScaleType(ImageScaleType.EXACTLY)
					        .bitmapConfig(Bitmap.Config.RGB_565)
					        .build();
							
							ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
							        .defaultDisplayImageOptions(options)
							        .memoryCache(new WeakMemoryCache())
							        .discCacheSize(100 * 1024 * 1024).build();
							
					        ImageLoader iml = ImageLoader.getInstance();
					        iml.init(config);
					        iml.loadImageSync(carteStation.getIcon());
						}
					}else{
						carteStation.getIcon();
					}
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			showMarkers();
			
		}
	}
	
	// get cartestationdetail
	
	public class GetContentOfInfoWindow extends ICAsyncTask{
		
		public Marker marker;
		/**
		 * Station whose marker was tapped; its fields are filled with details on success.
		 */
		public ICCarteStation carteStation;
		public ICResultFlux resultFlux;
		
		/**
		 * Rebuilds the chosen hour from the local-time fields, converts it to UTC as
		 * reloadMarkersAndOverlay does and asks for this station's details at that hour.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			
			String day = "";
			if (ICObservationsV3Fragment.this.day < 10) {
				day += "0" + ICObservationsV3Fragment.this.day;
			}else{
				day += ICObservationsV3Fragment.this.day;
			}
			
			String month = "";
			if (ICObservationsV3Fragment.this.month < 10) {
				month += "0" + ICObservationsV3Fragment.this.month;
			}else{
				month += ICObservationsV3Fragment.this.month;
			}
			
			String year = "";
			
			year = ICObservationsV3Fragment.this.year + "";
			
			String hour = "";
			if (ICObservationsV3Fragment.this.hour < 10) {
				hour += "0" + ICObservationsV3Fragment.this.hour;
			}else{
				hour += ICObservationsV3Fragment.this.hour;
			}
			
			SimpleDateFormat dates = new SimpleDateFormat("dd-MM-yyyy HH");
			Date date = null;
			try {
				date = dates.parse(day + "-" + month + "-" + year + " " + hour);
			} catch (ParseException e) {}
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			cal.setTime(date);
		   		
		   	int yearInt = cal.get(Calendar.YEAR);
		   	// Month is left 0-based here and 1 is added when the request is filled.
		   	int monthInt = cal.get(Calendar.MONTH);
		   	int dayInt = cal.get(Calendar.DAY_OF_MONTH);
		   	int hourInt = cal.get(Calendar.HOUR_OF_DAY);
		   	
		   	ICAppPreferences appPreferences = new ICAppPreferences(ICObservationsV3Fragment.this.activity);
			ICParametreStationGet parametreStationGet = new ICParametreStationGet();
			parametreStationGet.setYear(yearInt);
			parametreStationGet.setMonth(monthInt+1);
			parametreStationGet.setDay(dayInt);
			parametreStationGet.setHour(hourInt);
			parametreStationGet.setIdStation(carteStation.getIdStation());
			parametreStationGet.setUnitTemperature(appPreferences.unitTemperature());
			parametreStationGet.setUnitVis(appPreferences.unitVis());
			parametreStationGet.setUnitWind(appPreferences.unitWind());
			parametreStationGet.setUnitPrec(appPreferences.unitPrec());
			parametreStationGet.setUnitShow(appPreferences.unitSnow());
			
			resultFlux = ICCartesWebServices.getCarteStationDetail(parametreStationGet, activity);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// The loading layer is hidden whether or not the request succeeded; on failure no
			// sheet opens.
			activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
			
			if(resultFlux != null && resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK") && resultFlux.getData() != null){
				try {carteStation.setDateUTC(resultFlux.getData().getString("dh_utc"));} catch (JSONException e) {}
				try {carteStation.setIdGetStation(resultFlux.getData().getString("id_station"));} catch (JSONException e) {}
				// Numeric fields that are missing or unreadable are set to -99999 rather than left
				// at their default; dh_utc, id_station, libelle, visibilite and temps keep their
				// previous value instead.
				try {carteStation.setHumidite(resultFlux.getData().getInt("humidite"));} catch (JSONException e) {carteStation.setHumidite(-99999);}
				try {carteStation.setLibelle(resultFlux.getData().getString("libelle"));} catch (JSONException e) {}
				try {carteStation.setPluie1h(resultFlux.getData().getDouble("pluie_1h"));} catch (JSONException e) {carteStation.setPluie1h(-99999);}
				try {carteStation.setPointDeRosee(resultFlux.getData().getDouble("point_de_rosee"));} catch (JSONException e) {carteStation.setPointDeRosee(-99999);}
				try {carteStation.setPression(resultFlux.getData().getDouble("pression"));} catch (JSONException e) {carteStation.setPression(-99999);}
				try {carteStation.setTemperature(resultFlux.getData().getDouble("temperature"));} catch (JSONException e) {carteStation.setTemperature(-99999);}
				try {carteStation.setTemperatureMax(resultFlux.getData().getDouble("temperature_max"));} catch (JSONException e) {carteStation.setTemperatureMax(-99999);}
				try {carteStation.setTemperatureMin(resultFlux.getData().getDouble("temperature_min"));} catch (JSONException e) {carteStation.setTemperatureMin(-99999);}
				try {carteStation.setTempsOmm(resultFlux.getData().getDouble("temps_omm"));} catch (JSONException e) {carteStation.setTempsOmm(-99999);}
				try {carteStation.setVentDirection(resultFlux.getData().getDouble("vent_direction"));} catch (JSONException e) {carteStation.setVentDirection(-99999);}
				try {carteStation.setVentMoyen(resultFlux.getData().getDouble("vent_moyen"));} catch (JSONException e) {carteStation.setVentMoyen(-99999);}
				try {carteStation.setVentRafales(resultFlux.getData().getDouble("vent_rafales"));} catch (JSONException e){carteStation.setVentRafales(-99999);}
				try {carteStation.setVentRafales10min(resultFlux.getData().getDouble("vent_rafales_10min"));} catch (JSONException e) {carteStation.setVentRafales10min(-99999);}
				try {carteStation.setVisibilite(resultFlux.getData().getDouble("visibilite"));} catch (JSONException e) {}
				// Pictogram strings equal to "null" in any letter case become empty strings, as
				// does a missing key.
				try {
					carteStation.setPictogrammeHd(resultFlux.getData().getString("pictogramme_hd"));
					
                    if(carteStation.getPictogrammeHd().toLowerCase().contentEquals("null")){
						carteStation.setPictogrammeHd("");
					}
				} catch (JSONException e) {carteStation.setPictogrammeHd("");}
				try {
					carteStation.setPictogrammeHdBackground(resultFlux.getData().getString("pictogramme_hd_bg"));
					
					if(carteStation.getPictogrammeHdBackground().toLowerCase().contentEquals("null")){
						carteStation.setPictogrammeHdBackground("");
					}
				} catch (JSONException e) {carteStation.setPictogrammeHdBackground("");}
				try {
					carteStation.setTemps(resultFlux.getData().getString("temps"));
					
					if(carteStation.getTemps().toLowerCase().contentEquals("null")){
						carteStation.setTemps("");
					}
				
				} catch (JSONException e) {}
				try {carteStation.setPluieIntensite(resultFlux.getData().getDouble("pluie_intensite"));} catch (JSONException e) {carteStation.setPluieIntensite(-99999);}
				try {carteStation.setAltitude(resultFlux.getData().getDouble("altitude"));} catch (JSONException e) {carteStation.setAltitude(-99999);}
				
				carteStation.setDetailIsOk(true);
				// The sheet receives the local hour field, not the UTC hour sent in the request.
				carteStation.setHour(ICObservationsV3Fragment.this.hour);
				
				ICCarteStationBottomSheetFragment bottomSheetFragment = new ICCarteStationBottomSheetFragment();
				bottomSheetFragment.setCarteStation(carteStation);
				// Asking for readings from the sheet opens the station detail through
				// detailAction.
				bottomSheetFragment.setOnCarteStationBottomSheetFragmentListener(new ICCarteStationBottomSheetFragment.OnCarteStationBottomSheetFragmentListener() {
					
					@Override
					public void relevesAction(ICCarteStationBottomSheetFragment fragment, ICCarteStation carteStation) {
						detailAction(carteStation);
					}

				});
				bottomSheetFragment.show(activity.getSupportFragmentManager(), bottomSheetFragment.getTag());
						
			}
		}
	}
	
	/**
	 * Loads station icons in the background and places one marker per loaded icon. arg2 and arg3
	 * are parallel lists: a station goes into arg3 only together with its bitmap in arg2, so index
	 * i pairs them. Each step checks stopLoadImage and returns early once a newer GetMarkers has
	 * set it.
	 */
	public class LoadImage extends ICAsyncTask{
		public ICCarteStation carteStation;
		
		private ArrayList<Bitmap> arg2;
		private ArrayList<ICCarteStation> arg3;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			arg2 = new ArrayList<Bitmap>();
			arg3 = new ArrayList<ICCarteStation>();
			
			DisplayImageOptions options = new DisplayImageOptions.Builder()
	        .cacheOnDisc()
	        .imageScaleType(ImageScaleType.EXACTLY)
	        .bitmapConfig(Bitmap.Config.RGB_565)
	        .build();
			
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
			        .defaultDisplayImageOptions(options)
			        .memoryCache(new WeakMemoryCache())
			        .discCacheSize(100 * 1024 * 1024).build();
			
	        // loadImageSync serves cached icons and downloads the rest, blocking this background
	        // thread until each is ready.
	        final ImageLoader iml = ImageLoader.getInstance();
	        iml.init(config);
	        
	        if(stopLoadImage) return null;
	        
	        for(ICCarteStation carteStation : arrayOfStations){
	        	
	        	if(stopLoadImage) return null;
	        	
	        	if(carteStation.getIcon() != null && carteStation.getIcon().length() > 0){
					Bitmap bmp = iml.loadImageSync(carteStation.getIcon());
					
					if(bmp != null){
						arg2.add(bmp);
						arg3.add(carteStation);
					}
				}
	        }
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			if(stopLoadImage) return;
			
			int i = 0;
			
			for (ICCarteStation carteStation : arg3) {
				
				if(stopLoadImage) return;
				
				Bitmap bmp = arg2.get(i);
				// The anchor 0.5, 1.0 puts each icon's bottom centre on the station point, unlike
				// observation markers, which are centred.
				Marker marker = googleMap.addMarker(new MarkerOptions()
			    .position(new LatLng(carteStation.getLat(), carteStation.getLon()))
			    .title("")
			    .anchor((float)0.5, (float)1.0)
			    .icon(BitmapDescriptorFactory.fromBitmap(bmp)));
				
				arrayOfMarkers.add(marker);
				markerInfos.put(marker, carteStation);
				
				i = i + 1;
			}		
			
		}
	}
	
	// courte attente avant d'afficher les marqueurs
	
	public class DownloadAllImages extends ICAsyncTask{
		
		/**
		 * Selects the observation rebuild when true and the station rebuild otherwise.
		 */
		public boolean isObs;
		
		/**
		 * Sleeps 100 ms off the main thread; the marker rebuild then runs in onPostExecute.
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
		protected void onPostExecute(Void result) {
			
			if(isObs){
				showMarkersObs();
			}else{
				showMarkers();
			}
				
		}
	}
	
	// get observation
	
	public class GetObservation extends ICAsyncTask{
		
		/**
		 * Observation whose detail is fetched; set through setCarteObservation before startTask.
		 */
		private ICCarteObservation carteObservation;
		private ICResultFlux resultFlux;
		private ICDetailObservation detailObservation;
		
		public void setCarteObservation(ICCarteObservation carteObservation) {
			this.carteObservation = carteObservation;
		}
		
		/**
		 * Details are fetched by the observation's id.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			
			resultFlux = ICObservationsWebServices.getObservationWithId(carteObservation.getIdStation(), getActivity());
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// The loading layer is hidden first, whatever the outcome; without an OK response
			// nothing more happens.
			activity.mainLoadingLayout.setVisibility(View.GONE);
			
			JSONObject jsonObj = null;
			JSONArray jsonArray = null; 
			
			if(resultFlux != null && resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK") && resultFlux.getData() != null){
				
				jsonObj = resultFlux.getData();
				
				detailObservation = new ICDetailObservation();
				try {detailObservation.setCity(jsonObj.getString("city"));}catch (JSONException e) {}
				try {detailObservation.setDate(jsonObj.getString("date"));}catch (JSONException e) {}
				try {detailObservation.setElevation(jsonObj.getInt("elevation"));}catch (JSONException e) {}
				try {detailObservation.setLatitude(jsonObj.getDouble("latitude"));}catch (JSONException e) {}
				try {detailObservation.setLongitude(jsonObj.getDouble("longitude"));}catch (JSONException e) {}
				try {detailObservation.setLikes(jsonObj.getJSONObject("likes"));}catch (JSONException e) {}
				
				// Photo URLs equal to "null" after trimming and lowercasing are stored as empty
				// strings, so the later length check treats them as absent.
				try {
					detailObservation.setPhoto(jsonObj.getString("photo"));
					
					if(detailObservation.getPhoto().toLowerCase().trim().contentEquals("null")){
						detailObservation.setPhoto("");
					}
					
				}catch (JSONException e) {}
				
				try {
					detailObservation.setPhotoFull(jsonObj.getString("photo_full"));
					
					if(detailObservation.getPhotoFull().toLowerCase().trim().contentEquals("null")){
						detailObservation.setPhotoFull("");
					}
					
				}catch (JSONException e) {}
				
				try {detailObservation.setText(jsonObj.getString("text"));}catch (JSONException e) {}
				try {detailObservation.setCountry(jsonObj.getString("country"));}catch (JSONException e) {}
				try {detailObservation.setUser(jsonObj.getString("user"));}catch (JSONException e) {}
				try {detailObservation.setAnimations(jsonObj.getJSONArray("animation"));}catch (JSONException e) {}
				try {detailObservation.setDepartement(jsonObj.getString("departement"));}catch (JSONException e) {}
				try {detailObservation.setImageFond(jsonObj.getString("image_fond"));}catch (JSONException e) {}
				try {detailObservation.setPictoBg(jsonObj.getString("picto_bg"));}catch (JSONException e) {}
				
				try {
					detailObservation.setImageFondUrl(jsonObj.getString("image_fond_url"));
					
					if(detailObservation.getImageFondUrl().toLowerCase().trim().contentEquals("null")){
						detailObservation.setImageFondUrl("");
					}
					
				}catch (JSONException e) {}
				
				// pictos may be an array of objects or a single object; the array adds one entry
				// per element, the object adds one entry, and anything else adds none.
				try {jsonArray = jsonObj.getJSONArray("pictos");}catch (JSONException e) {jsonArray = null;}
				
				if(jsonArray != null){
					
					for (int i = 0; i < jsonArray.length(); i++) {
						
						JSONObject pictoObj = null;
						try {pictoObj = (JSONObject) jsonArray.get(i);}catch (JSONException e1) {}
						
						ICAccueilLivePicto accueilLivePicto = new ICAccueilLivePicto();
						
						try {accueilLivePicto.setPicto(pictoObj.getString("picto"));}catch (JSONException e) {}
						
						// value is read as a string first; if that fails it is read as a number
						// and formatted with one decimal in the default locale, e.g. 3.14159 gives
						// 3.1, and if both fail it is empty.
						try {
							accueilLivePicto.setValuePicto(pictoObj.getString("value"));
						}catch (JSONException e){
							try {accueilLivePicto.setValuePicto(new DecimalFormat("0.0").format(pictoObj.getDouble("value")) + "");}catch (JSONException e1) {accueilLivePicto.setValuePicto("");}
						}
						
						try {accueilLivePicto.setUnit(pictoObj.getString("unit"));}catch (JSONException e) {accueilLivePicto.setUnit("");}
						try {accueilLivePicto.setText(pictoObj.getString("text"));}catch (JSONException e) {}
						
						detailObservation.getPictos().add(accueilLivePicto);
					}
					
				}else{
					
					JSONObject pictoObj = null;
		 			try {pictoObj = jsonObj.getJSONObject("pictos");} catch (JSONException e) {}
					
					if(pictoObj != null){
						ICAccueilLivePicto accueilLivePicto = new ICAccueilLivePicto();
						
						try {accueilLivePicto.setPicto(pictoObj.getString("picto"));} catch (JSONException e) {}
						
						try {
							accueilLivePicto.setValuePicto(pictoObj.getString("value"));
						}catch (JSONException e){
							try {accueilLivePicto.setValuePicto(new DecimalFormat("0.0").format(pictoObj.getDouble("value")) + "");}catch (JSONException e1) {accueilLivePicto.setValuePicto("");}
						}
						
						try {accueilLivePicto.setUnit(pictoObj.getString("unit"));}catch (JSONException e) {accueilLivePicto.setUnit("");}
						try {accueilLivePicto.setText(pictoObj.getString("text"));}catch (JSONException e) {}
						
						detailObservation.getPictos().add(accueilLivePicto);
					}
					
				}
				
				// Each user under likes is added with pseudo, id and photo; elements that cannot
				// be read are skipped.
				JSONObject likeObject = null;
				try {likeObject = jsonObj.getJSONObject("likes");}catch (JSONException e) {}
				
				
				if(likeObject != null){
					
					JSONArray arrayUsers = null;
					
					try {arrayUsers = likeObject.getJSONArray("users");}catch (JSONException e) {}
					
					if(arrayUsers != null){
						for (int i = 0; i < arrayUsers.length(); i++) {
							
							JSONObject userObject = null;
							
							try {userObject = (JSONObject)arrayUsers.get(i);} catch (JSONException e) {}
							if(userObject != null){
								ICDetailObservationUser user = new ICDetailObservationUser();
								try {user.setName(userObject.getString("pseudo"));} catch (JSONException e) {}
								try {user.setId(userObject.getInt("id"));} catch (JSONException e) {}
								try {user.setPhoto(userObject.getString("photo"));} catch (JSONException e) {}
								
								detailObservation.getUsers().add(user);
							}
						}
					}
				}
				
				// With a full-size photo, the photo view is reset, tagged with this observation
				// and loaded, but stays hidden until the sheet calls showImageFull.
				if(detailObservation.getPhotoFull() != null && detailObservation.getPhotoFull().length() > 0){
					imgFullDisplay.resetZoom();
					imgFullDisplay.setTag(carteObservation);
					imageLoader.displayImage(detailObservation.getPhotoFull(), imgFullDisplay);
				}
				
				// The sheet gets the map point, the parsed detail and this fragment, and its
				// callbacks open readings, the full photo or the publication view.
				ICObsBottomSheetFragment bottomSheetFragment = new ICObsBottomSheetFragment();
				bottomSheetFragment.setObservationsV3Fragment(ICObservationsV3Fragment.this);
				bottomSheetFragment.setCarteObservation(carteObservation);
				bottomSheetFragment.setDetailObservation(detailObservation);
				bottomSheetFragment.setOnObsBottomSheetFragmentListener(new ICObsBottomSheetFragment.OnObsBottomSheetFragmentListener() {
					
					@Override
					public void showReleves(ICObsBottomSheetFragment fragment) {
						
						// Readings open only when stid is non-empty and not "null" after trimming
						// and lowercasing.
						if(carteObservation.getStid() != null && carteObservation.getStid().length() > 0
						&& !carteObservation.getStid().toLowerCase().trim().contentEquals("null")){
							ICCarteStation carteStation = new ICCarteStation();
							carteStation.setIdGetStation(carteObservation.getStid());
							
							ICDetailStationFragment pr = new ICDetailStationFragment();
							pr.carteStation = carteStation;
							pr.fragmentBackObsV3 = ICObservationsV3Fragment.this;
							pr.lastDate = lastDate;
							
							activity.pushFragment(pr, true);
						}
					}

					@Override
					public void showImageFull(ICObsBottomSheetFragment fragment) {
						imgFullDisplay.setVisibility(View.VISIBLE);
					}

					@Override
					public void showPublication(ICObsBottomSheetFragment fragment) {
						activity.displayView(2);
					}
					
				});
				
				bottomSheetFragment.show(activity.getSupportFragmentManager(), bottomSheetFragment.getTag());
			}
		}
	}
}
