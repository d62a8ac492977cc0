/*
 * Displays a map of points and chasers fetched from a web service for the visible area, with a
 * lightning tile overlay, plus a list of the closest points that can replace the map.
 * onActivityCreated configures the image loader and calls initViews, whose map callback styles the
 * map, adds the department and lightning overlays, moves the camera and installs the listeners.
 * After 500 ms a second map callback shows a progress dialog and starts GetCarteElectric. Its
 * result is parsed into arrayOfPoints and arrayOfChasers, icons not yet on disk are prefetched,
 * and DownloadAllImages then calls showMarkers to rebuild the markers. The isInRefreshMap flag
 * stops camera moves from starting a new fetch until showMarkers or an error path clears it.
 */
package fr.caldarix.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.maps.model.VisibleRegion;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICElectricClosestAdapter;
import fr.caldarix.models.ICElectricChaser;
import fr.caldarix.models.ICElectricClosest;
import fr.caldarix.models.ICElectricPoint;
import fr.caldarix.models.ICLayer;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.sqlite.ICLayersDAO;
import fr.caldarix.utils.CanvasTileProvider;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICElectriCWebServices;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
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

public class ICElectricCarteFragment extends Fragment {
	/**
	 * Set in onAttach and used by the web service calls, the preferences and the tile density
	 * checks; the host must be an ICMainActivity.
	 */
	private ICMainActivity activity;
	
	private GoogleMap googleMap;
	private ImageLoader imageLoader;
	private ListView electricListView;
	/**
	 * Each successful map fetch replaces both point and chaser lists with new ones; they stay null
	 * until the first fetch succeeds.
	 */
	private ArrayList<ICElectricPoint> arrayOfPoints;
	private ArrayList<ICElectricChaser> arrayOfChasers;
	/**
	 * Filled only by GetClosestElectric; while it is null or empty, switching to the list starts a
	 * new fetch.
	 */
	private ArrayList<ICElectricClosest> arrayOfClosest;
	
	/**
	 * True while the map is shown and false while the closest-points list is shown; loadActionBar
	 * uses it to choose the toggle icon.
	 */
	private boolean onMap;
	/**
	 * Starts true so the camera move made in initViews cannot start a fetch before the first one;
	 * refreshMap sets it, and showMarkers or a failed fetch clears it.
	 */
	private boolean isInRefreshMap;
	/**
	 * Holds both point and chaser markers so showMarkers can remove them; only point markers are
	 * also keys in markerInfos.
	 */
	private ArrayList<Marker> arrayOfMarkers;
	private HashMap<Marker, ICElectricPoint> markerInfos;
	/**
	 * The lightning overlay now on the map, kept so the next loadTileFoudreForYear call can remove
	 * it after adding its replacement.
	 */
	private TileOverlay currentTileOverlayFoudre;
	
	/**
	 * Shared by the initial load and the closest-list load; each task's onPostExecute dismisses
	 * whichever dialog was created last.
	 */
	private ProgressDialog progressDialog;
	
	//Compteur pour voir quand TOUTES les images ont été téléchargées
	private int cptImageDownloaded;
	/**
	 * Both counters are reset for each map fetch, and each prefetch finishing counts once whether
	 * it completes, fails or is cancelled.
	 */
	private int cptImageToDownload;
	
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity is of any other type.
        activity = (ICMainActivity)context;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout must contain the map fragment mapElctricView, the electricListView list and
		// the title bar views that loadActionBar looks up.
		View rootView = inflater.inflate(R.layout.fragment_electric_carte, container, false);
		return rootView;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        //On initialise l'imageLoader
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
        
		// BaseImageDownloader gets 1000 ms connect and read timeouts, and the disk cache is capped
		// at 100 * 1024 * 1024 = 104857600 bytes; RGB_565 uses 2 bytes per pixel instead of 4.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
			.defaultDisplayImageOptions(defaultOptions)
			.imageDownloader(new BaseImageDownloader(activity, 1000, 1000))
			.memoryCache(new WeakMemoryCache())
			.discCacheSize(100 * 1024 * 1024).build();
		// ImageLoader is a process-wide singleton, so showMarkers and the prefetch in
		// GetCarteElectric use this same configuration.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		
		onMap = true;
		// Blocks refreshMap during startup until showMarkers has finished the first load.
		isInRefreshMap = true;
		
		initViews();
		
		//On appelle la carte après 500 ms, une fois la carte prête
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	// The delayed runnable may fire after the fragment is detached; leaving then
            	// avoids using the child fragment manager without a host.
            	if(getActivity() == null) return;
            	// Comes after the callback of initViews, which sets googleMap.
            	((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.mapElctricView)).getMapAsync(new OnMapReadyCallback() {
            		@Override
            		public void onMapReady(GoogleMap map) {
            			progressDialog = new ProgressDialog(getActivity());
            			progressDialog.setMessage(getString(R.string.chargement_en_cours));
            			progressDialog.show();
            			
            			GetCarteElectric gce = new GetCarteElectric();
            			// Uses the googleMap field, not the callback argument, so the visible
            			// region is the one set by the camera move in initViews.
            			gce.vr = googleMap.getProjection().getVisibleRegion();
            			gce.zoom = (int)googleMap.getCameraPosition().zoom;
            			gce.startTask();
            		}
            	});
            }
        }, 500);
	}
	
	public void initViews()
	{
		// getMapAsync runs its callback on the main thread once the map is ready; everything that
		// needs googleMap is done inside it.
		SupportMapFragment mapFragment = ((SupportMapFragment)this.getChildFragmentManager().findFragmentById(R.id.mapElctricView));
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			
			TileProvider tileProvider = new UrlTileProvider(512, 512) {
	            @Override
	            public URL getTileUrl(int x, int y, int z) {
	                String url = String.format("https://tiles.example/secureHD/m:sat/%d/%d/%d", z, x, y);
	                try {
	                    return new URL(url);
	                } catch (MalformedURLException e) {
	                    throw new AssertionError(e);
	                }
	            }
	        };
			
			@Override
			public void onMapReady(GoogleMap map) {
				// Stored for every later call: showMarkers, loadTileFoudreForYear, refreshMap and
				// the listeners all use this field.
				googleMap = map;
				
				googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.config_googlemaps));
				
				//On charge la carte des départements
				ICAppPreferences appPreferences = new ICAppPreferences(activity);
				// HD tiles go through CanvasTileProvider when density is at least DENSITY_HIGH and
				// tuiles_hd is unset, or whenever tuiles_hd is "ok". A 320 dpi screen with no
				// setting gets the canvas path, a 160 dpi screen with no setting gets the plain
				// provider, and a high density screen with any other stored value also gets the
				// plain provider.
				if((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && appPreferences.getVariable("tuiles_hd") == null) || "ok".equals(appPreferences.getVariable("tuiles_hd")))
				{
					CanvasTileProvider tileProviders = new CanvasTileProvider(tileProviderDeparement);
					// zIndex 6 draws the department tiles above the lightning overlay, which uses
					// zIndex 3.
					googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProviders).zIndex(6));
				}
				else
				{
					googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProviderDeparement).zIndex(6));
				}
				
				//Sur Electric, on permet pas de faire tourner la carte
				googleMap.getUiSettings().setRotateGesturesEnabled(false);

				//Centrage de la map sur la dernière position connue
				CameraPosition cameraPosition;
				// If either saved coordinate is exactly 0, the camera goes to a fixed default
				// center at zoom 5; otherwise it goes to the saved position at zoom 10.
				if(appPreferences.latitude() == 0f || appPreferences.longitude() == 0f)
					cameraPosition = new CameraPosition(new LatLng(46.9253563, 2.4946308), 5, 0, 0);
				else
					cameraPosition = new CameraPosition(new LatLng(appPreferences.latitude(), appPreferences.longitude()), 10, 0, 0);
				googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				
				// Looked up here because initActions, called at the end of this callback, installs
				// the item click listener on it.
				electricListView = (ListView)getView().findViewById(R.id.electricListView);
				
				//On charge les tuiles foudre si besoin
				layerFoudre = ICLayersDAO.getFoudreLayer(getActivity());
				if(layerFoudre != null)
				{	
					loadTileFoudreForYear(layerFoudre.getLastYear(), layerFoudre.getLastMonth(), layerFoudre.getLastDay(), layerFoudre.getLastHour(), layerFoudre.getLastMinute());
				}
				// Runs last because the listeners need both googleMap and electricListView to be
				// set.
				initActions();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Rebuilds the title bar on each resume, so the toggle icon and the position checkbox
		// match the current state.
		loadActionBar();
	}
	
	private void loadActionBar()
	{
		TextView fragmentTitleTextView = (TextView) getView().findViewById(R.id.fragmentTitleTextView);
        final ImageView menuImageView = (ImageView) getView().findViewById(R.id.menuImageView);
        menuImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.menuLayout.setVisibility(View.VISIBLE);
				activity.reloadMenu();
			}
		});
        final ImageView closestImageView = (ImageView) getView().findViewById(R.id.geolocImageView);
        closestImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Switches between map and list; the map's view is made INVISIBLE, not GONE, so it
            	// keeps its layout while hidden.
            	if(onMap)
            	{
            		onMap = false;
            		closestImageView.setImageResource(R.drawable.map_white);
            		
            		//On affiche la liste
            		electricListView.setVisibility(View.VISIBLE);
            		
            		//On cache la carte
            		SupportMapFragment mapFragment = ((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.mapElctricView));
            		mapFragment.getView().setVisibility(View.INVISIBLE);
            		
            		// The list is fetched once, and later toggles reuse it; a null or empty result
            		// starts another fetch on the next switch.
            		if(arrayOfClosest == null || arrayOfClosest.size() == 0)
            		{
            			progressDialog = new ProgressDialog(getActivity());
            			progressDialog.setMessage(getString(R.string.chargement_en_cours));
            			progressDialog.show();
            			GetClosestElectric gce = new GetClosestElectric();
            			gce.startTask();
            		}
            	}
            	else
            	{
            		onMap = true;
            		
            		//On cache la liste
            		electricListView.setVisibility(View.INVISIBLE);
            		
            		closestImageView.setImageResource(R.drawable.list);
            		
            		//On affiche la carte
            		SupportMapFragment mapFragment = ((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.mapElctricView));
            		mapFragment.getView().setVisibility(View.VISIBLE);
            	}
            }
        });
        // Restores the toggle icon after a resume: the list icon while the map is shown, the map
        // icon while the list is shown.
        if(onMap)
        	closestImageView.setImageResource(R.drawable.list);
        else
        	closestImageView.setImageResource(R.drawable.map_white);
    	
    	final LinearLayout positionLayout = (LinearLayout) getView().findViewById(R.id.positionLayout);
        final ICAppPreferences pref = new ICAppPreferences(getActivity());
        //Si l'utilisateur n'est pas connecté, on n'affiche pas le partage de position
        if(pref.compteIdCompte() == 0)
        {
        	positionLayout.setVisibility(View.GONE);
        }
        
        final TextView positionTextView = (TextView) getView().findViewById(R.id.positionTextView);
        
        final CheckBox positionSwitch = (CheckBox) getView().findViewById(R.id.positionSwitch);
        positionSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Is the toggle on?
                if (positionSwitch.isChecked()) {
                	pref.saveElectricPosition(true);
                	
                	Tracking tr = new Tracking();
					tr.track = 1;
				 	tr.startTask();
                } else {
                	pref.saveElectricPosition(false);
                	
                	Tracking tr = new Tracking();
					tr.track = 0;
				 	tr.startTask();
                }
            }
        });

        //On récupère l'état du bouton toggle position
        //Si l'utilisateur est connecté, on coche la case selon la préférence enregistrée
		if(pref.compteIdCompte() > 0)
		{
			if(pref.electricPosition())
			{
				positionSwitch.setChecked(true);
			}
		}
	}
	
	public void initActions()
	{
		// Each camera move starts a fetch unless one is running; moves made during a refresh are
		// dropped, not queued.
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(CameraPosition position) {
				//On ne relance pas l'appel au WS si un rafraîchissement est en cours
				if(!isInRefreshMap)
					refreshMap();
			}
		});
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				
				// Only point markers are keys in markerInfos, so a click on a chaser marker does
				// nothing. Returning true in every case stops the map's default action of
				// centering the marker and opening its info window.
				if(markerInfos.get(marker) != null)
				{
					//On affiche le détail du point
					ICElectricPointFragment epf = new ICElectricPointFragment();
					epf.point = markerInfos.get(marker);
					((ICMainActivity)getActivity()).pushFragment(epf, true);
				}
				
				return true;
			}
		});
		electricListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				//On affiche le détail du point le plus proche
		 		ICElectricPointFragment epf = new ICElectricPointFragment();
				// The list row position indexes arrayOfClosest directly, because the adapter was
				// built on that same list.
				epf.closest = arrayOfClosest.get(position);
				((ICMainActivity)getActivity()).pushFragment(epf, true);
			}
		});
	}
	
	/**
	 * Removes the old markers at once, then rebuilds them from arrayOfPoints and arrayOfChasers
	 * after 500 ms on the main thread, and finally clears isInRefreshMap.
	 */
	public void showMarkers()
	{
		//On supprime tous les anciens marqueurs sauf s'il y a une description ouverte
		if(arrayOfMarkers != null)
		{
			for(Marker marker : arrayOfMarkers)
			{
				// A marker whose info window is open is not removed, but it is dropped from
				// tracking when arrayOfMarkers is replaced below.
				if(!marker.isInfoWindowShown())
				{
					marker.remove();
				}
			}
		}
		
		//On effectue un délai de 500 ms
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	// New collections are created inside the runnable, so the removal loop above never
            	// sees markers added by this pass.
            	arrayOfMarkers = new ArrayList<Marker>();
        		
        		
        		markerInfos = new HashMap<Marker, ICElectricPoint>();
        		
        		if(arrayOfPoints != null)
        		{
        			for(final ICElectricPoint point : arrayOfPoints)
            		{
        				if(point.getIcon() != null && point.getIcon().length() > 0)
        				{
        					// An icon already in the disk cache is decoded from the file
        					// synchronously and its marker added at once; otherwise the marker is
        					// added only when the image loader's load finishes.
        					File photoFile = DiskCacheUtils.findInCache(point.getIcon(), ImageLoader.getInstance().getDiscCache());
    						if(photoFile == null || !photoFile.exists())
    						{
    							// Nothing is added when loading fails or is cancelled, so a point
    							// whose icon cannot load gets no marker.
    							imageLoader.loadImage(point.getIcon(), new ImageLoadingListener() {
        					        @Override
        					        public void onLoadingStarted(String imageUri, View view) { }
        					        @Override
        					        public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
        					        @Override
        					        public void onLoadingCancelled(String imageUri, View view) { }
        					        
        					        @Override
        					        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
        					        	Marker marker = googleMap.addMarker(new MarkerOptions()
        					            .position(new LatLng(point.getLatitude(), point.getLongitude()))
        					            .title("")
        					            .anchor(0.5f, 1.0f)
        					            .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
        					        	// Runs later on the loader's callback and appends to the
        					        	// lists that exist at that moment.
        					        	arrayOfMarkers.add(marker);
        					        	markerInfos.put(marker, point);
        					        }
        					    });
    	    				}
    						else
    						{
    		    				// Anchor (0.5, 1.0) puts the bottom center of the icon on the
    		    				// coordinate, as on the asynchronous path.
    		    				Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
    							Marker marker = googleMap.addMarker(new MarkerOptions()
    				            .position(new LatLng(point.getLatitude(), point.getLongitude()))
    				            .title("")
    				            .anchor(0.5f, 1.0f)
    				            .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
    				        	arrayOfMarkers.add(marker);
    				        	markerInfos.put(marker, point);
    						}
        				}
    				}
        		}
        		
        		if(arrayOfChasers != null)
        		{
        			for(final ICElectricChaser chaser : arrayOfChasers)
            		{
        				if(chaser.getIcon() != null && chaser.getIcon().length() > 0)
        				{
        					// Chaser icons skip the disk-cache check and always go through the
        					// loader; their markers are not put in markerInfos.
        					imageLoader.loadImage(chaser.getIcon(), new ImageLoadingListener() {
		    					        @Override
		    					        public void onLoadingStarted(String imageUri, View view) { }
		    					        @Override
		    					        public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
		    					        @Override
		    					        public void onLoadingCancelled(String imageUri, View view) { }
		    					        
		    					        @Override
		    					        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
		    					        	Marker marker = googleMap.addMarker(new MarkerOptions()
		    					            .position(new LatLng(chaser.getLatitude(), chaser.getLongitude()))
		    					            .title("")
		    					            .anchor(0.5f, 1.0f)
		    					            .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
		    					        	arrayOfMarkers.add(marker);
		    					        }
		    					    });
        				}
    				}
        		}
            	
            	// Cleared once the loop has queued every marker, so icon loads still running may
            	// add markers after new camera moves are allowed again.
            	isInRefreshMap = false;
            }
        }, 500);
		
		
	}
	
	/**
	 * Department outline tiles, 512 px square, with the URL filled in the order z, x, y.
	 */
	TileProvider tileProviderDeparement = new UrlTileProvider(512, 512) {
        @Override
        public URL getTileUrl(int x, int y, int z) {
            String url = String.format("https://tiles.example/secureHD/m:coastlines/%d/%d/%d.png", z, x, y);
            try {
                return new URL(url);
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
        }
    };
    
    /**
     * Builds the lightning tile URL from the layer's template. {year} becomes the year, {month},
     * {day}, {hour} and {minute} become two-digit values (month 3 gives "03"), and {md5} becomes a
     * hash of strSecret. strSecret is key1 + " " + param + year + MM + " " + key2 + " " + DD + HH
     * + " " + key3; the minute is in the URL but not in the hash.
     */
    public void loadTileFoudreForYear(int year, int month, int day, int hour, int minute)
    {
    	String strURLTmp = layerFoudre.getTilesDate();
    	String strSecret = layerFoudre.getKey1() + " ";
    	strSecret += layerFoudre.getParam();
    	
    	strSecret += year;
    	strURLTmp = strURLTmp.replace("{year}", year+"");
    	
        if(month < 10)
        {
        	strSecret += "0"+month;
        	strURLTmp = strURLTmp.replace("{month}", "0"+month+"");
        }
        else
        {
        	strSecret += month;
        	strURLTmp = strURLTmp.replace("{month}", month+"");
        }
		strSecret += " ";
		strSecret += layerFoudre.getKey2();
		strSecret += " ";
		if(day < 10)
		{
			strSecret += "0"+day;
			strURLTmp = strURLTmp.replace("{day}", "0"+day+"");
		}
		else
		{
			strSecret += day;
			strURLTmp = strURLTmp.replace("{day}", day+"");
		}
		if(hour < 10)
		{
			strSecret += "0"+hour+" ";
			strURLTmp = strURLTmp.replace("{hour}", "0"+hour+"");
			
		}
		else
		{
			strSecret += hour+" ";
			strURLTmp = strURLTmp.replace("{hour}", hour+"");
		}
		if(minute < 10)
		{
			strURLTmp = strURLTmp.replace("{minute}", "0"+minute+"");
		}
		else
		{
			strURLTmp = strURLTmp.replace("{minute}", minute+"");
		}
		
		strSecret += layerFoudre.getKey3();
		
		// The hex MD5 digest is turned back into 16 raw bytes before encoding, so the Base64 is
		// taken over the bytes, not the hex text.
		byte[] md5 = ICUtils.hexStringToByteArray(ICUtils.md5(strSecret));
		
		// Gives the URL-safe Base64 form: + becomes -, / becomes _ and padding is dropped, so the
		// 24 characters for 16 bytes end as 22.
		String encoded = Base64.encodeToString(md5, Base64.NO_WRAP);
		encoded = encoded.replace("+", "-");
		encoded = encoded.replace("/", "_");
		encoded = encoded.replace("=", "");
		
		strURLTmp = strURLTmp.replace("{md5}", encoded);
		
		// Copied into a final local so the anonymous tile provider below can capture it.
		final String strDate = strURLTmp;
		
		//On transforme la date en heure locale pour le filigrane
		String theDate = year+"/"+(month<10 ? ("0"+month) : (""+month))+
				"/"+(day<10 ? ("0"+day) : (""+day))+" "+(hour<10 ? ("0"+hour) : (""+hour))+
				":"+(minute<10 ? ("0"+minute) : (""+minute));
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		Date strToDate = null;
		try { strToDate = df.parse(theDate); } catch (ParseException e) { }
		
		// getOffset returns milliseconds at the current instant, so it is divided by 1000 for
		// Calendar.SECOND; an offset of 7200000 ms adds 7200 s.
		int hourOffsetLocale = TimeZone.getDefault().getOffset(new Date().getTime())/1000;
		
		Calendar ca = Calendar.getInstance();
		ca.setTime(strToDate);
		ca.add(Calendar.SECOND, hourOffsetLocale);
		Date dateAfter = ca.getTime();
		
		new SimpleDateFormat("'"+getString(R.string.le)+"' dd/MM/yyyy '"+getString(R.string.a)+"' HH:mm").format(dateAfter);

		UrlTileProvider tileProviderLayer = new UrlTileProvider(512, 512) {
	        @Override
	        public URL getTileUrl(int x, int y, int z) {
	            // Each placeholder becomes %d, and String.format fills them by position with z, x
	            // then y. With a template ending in {z}/{x}/{y}, the tile z=5, x=16, y=11 ends in
	            // /5/16/11.
	            String url = String.format(strDate.replace("{z}", "%d").replace("{x}", "%d").replace("{y}", "%d"), z, x, y);
	            
	            try {
	                return new URL(url);
	            } catch (MalformedURLException e) {
	                throw new AssertionError(e);
	            }
	        }
	    };
	    
	    //On charge l'overlay foudre
		//Sur un écran haute densité (ou si les tuiles HD sont demandées), on passe par le CanvasTileProvider
	    TileOverlay taFoudre = null;
	    ICAppPreferences appPreferences = new ICAppPreferences(activity);
		// Same density and tuiles_hd rule as the department overlay; zIndex 3 keeps lightning
		// below the department tiles at 6.
		if((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && appPreferences.getVariable("tuiles_hd") == null) || "ok".equals(appPreferences.getVariable("tuiles_hd")))
		{
			CanvasTileProvider tileProvider = new CanvasTileProvider(tileProviderLayer);
			taFoudre = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).zIndex(3));
		}
		else
		{
			taFoudre = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProviderLayer).zIndex(3));
		}
		
		// The new overlay is added before the old one is removed, and the field then keeps only
		// the new one.
		if(currentTileOverlayFoudre != null) currentTileOverlayFoudre.remove();
		currentTileOverlayFoudre = taFoudre;
    }
    
    /**
     * Sets the flag before starting the task, so camera moves during the fetch cannot start a
     * second one.
     */
    public void refreshMap()
	{
		isInRefreshMap = true;
		
		GetCarteElectric gce = new GetCarteElectric();
		gce.vr = googleMap.getProjection().getVisibleRegion();
		gce.zoom = (int)googleMap.getCameraPosition().zoom;
		gce.startTask();
	}
	
	public void destroyMap()
	{
		SupportMapFragment mapFragment = (SupportMapFragment)this.getChildFragmentManager().findFragmentById(R.id.mapElctricView);
		if(mapFragment != null)
		{
			// commitAllowingStateLoss lets the removal go through even after the host's state has
			// been saved.
			this.getChildFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
		}
	}
	
	/**
	 * Background fetch of the items in a visible region; vr and zoom must be set before startTask.
	 */
	public class GetCarteElectric extends ICAsyncTask
	{
		public ICResultFlux resultFlux;
		public VisibleRegion vr;
		public int zoom;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Sends the south latitude from nearLeft, the north latitude from farRight, then
			// nearRight's longitude and farLeft's longitude. With rotation disabled in initViews,
			// these corners bound the whole visible area.
			resultFlux = ICElectriCWebServices.getCarte(vr.nearLeft.latitude, vr.farRight.latitude,
					vr.nearRight.longitude, vr.farLeft.longitude, zoom, activity);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// Dismissed before the detach check so the dialog does not stay on screen if the
			// fragment has gone.
			if(progressDialog != null)
				progressDialog.dismiss();
			if(getActivity() == null) return;
			String error = "";
			if(resultFlux != null)
			{
				// Anything but status "OK" with a data array counts as an error and clears
				// isInRefreshMap so later camera moves can retry.
				if(resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK") && resultFlux.getDataArray() != null)
				{
					arrayOfChasers = new ArrayList<ICElectricChaser>();
					arrayOfPoints = new ArrayList<ICElectricPoint>();
					
					for(int i=0;i<resultFlux.getDataArray().length();i++)
					{
						JSONObject gmlObj = null;
						try { gmlObj = (JSONObject) resultFlux.getDataArray().get(i); } catch (JSONException e) { }
						
						String type = "";
						try { type = gmlObj.getString("type"); } catch (JSONException e) { }
						// Only types "point" and "chaser" are kept; an element with any other
						// type, or with no type, is skipped.
						if(type.equals("point"))
						{
							ICElectricPoint elec = new ICElectricPoint();
							
							// Each key is read on its own, so a missing or mistyped key leaves
							// only that field at the model's default.
							try { elec.setIdPoint(gmlObj.getInt("id")); } catch (JSONException e) { }
							try { elec.setName(gmlObj.getString("name")); } catch (JSONException e) { }
							try { elec.setLatitude(gmlObj.getDouble("latitude")); } catch (JSONException e) { }
							try { elec.setLongitude(gmlObj.getDouble("longitude")); } catch (JSONException e) { }
							try { elec.setIcon(gmlObj.getString("icon")); } catch (JSONException e) { }
							try {
								JSONArray sizeArray = gmlObj.getJSONArray("size");
								// Size and anchor are set only when the array has exactly two
								// entries, read as width then height and x then y.
								if(sizeArray != null && sizeArray.length() == 2)
								{
									elec.setWidthIcon(sizeArray.getInt(0));
									elec.setHeightIcon(sizeArray.getInt(1));
								}
							} catch (JSONException e) { }
							try {
								JSONArray anchorArray = gmlObj.getJSONArray("anchor");
								if(anchorArray != null && anchorArray.length() == 2)
								{
									elec.setAnchorX(anchorArray.getInt(0));
									elec.setAnchorY(anchorArray.getInt(1));
								}
							} catch (JSONException e) { }
							
							try { elec.setPseudo(gmlObj.getString("pseudo")); } catch (JSONException e) { }
							try { elec.setInfos(gmlObj.getString("infos")); } catch (JSONException e) { }
							try { elec.setReseau(gmlObj.getInt("reseau")); } catch (JSONException e) { }
							try { elec.setAbrite(gmlObj.getInt("abrite")); } catch (JSONException e) { }
							try { elec.setAcces(gmlObj.getInt("acces")); } catch (JSONException e) { }
							try { elec.setLumiere(gmlObj.getInt("lumiere")); } catch (JSONException e) { }
							try { elec.setSv(gmlObj.getInt("sv")); } catch (JSONException e) { }
							
							arrayOfPoints.add(elec);
						}
						else if(type.equals("chaser"))
						{
							ICElectricChaser chaser = new ICElectricChaser();
							
							try { chaser.setIdChaser(gmlObj.getInt("id")); } catch (JSONException e) { }
							try { chaser.setLatitude(gmlObj.getDouble("latitude")); } catch (JSONException e) { }
							try { chaser.setLongitude(gmlObj.getDouble("longitude")); } catch (JSONException e) { }
							try { chaser.setIcon(gmlObj.getString("icon")); } catch (JSONException e) { }
							try {
								JSONArray sizeArray = gmlObj.getJSONArray("size");
								if(sizeArray != null && sizeArray.length() == 2)
								{
									chaser.setWidthIcon(sizeArray.getInt(0));
									chaser.setHeightIcon(sizeArray.getInt(1));
								}
							} catch (JSONException e) { }
							try {
								JSONArray anchorArray = gmlObj.getJSONArray("anchor");
								if(anchorArray != null && anchorArray.length() == 2)
								{
									chaser.setAnchorX(anchorArray.getInt(0));
									chaser.setAnchorY(anchorArray.getInt(1));
								}
							} catch (JSONException e) { }
							
							arrayOfChasers.add(chaser);
						}
						
						
					}
					
					// Reset before the prefetch so the counts cover only this fetch's downloads.
					cptImageToDownload = 0;
					cptImageDownloaded = 0;
					
					//On va télécharger puis initialiser le cache de toutes les images
	        		if(arrayOfPoints != null)
	        		{
	        			for(final ICElectricPoint point : arrayOfPoints)
	            		{
	        				if(point.getIcon() != null && point.getIcon().length() > 0)
	        				{
	        					// Only icons missing from the disk cache are requested here;
	        					// cached ones are decoded directly in showMarkers.
	        					File photoFile = DiskCacheUtils.findInCache(point.getIcon(), ImageLoader.getInstance().getDiscCache());
	    						if(photoFile == null || !photoFile.exists())
	    						{
	    							cptImageToDownload++;
	    							
	    							imageLoader.loadImage(point.getIcon(), new ImageLoadingListener() {
	        					        @Override
	        					        public void onLoadingStarted(String imageUri, View view) { }
	        					        
	        					        @Override
	        					        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	        					        	cptImageDownloaded++;
	        					        }
	        					        @Override
	        					        public void onLoadingCancelled(String imageUri, View view) {
	        					        	cptImageDownloaded++;
	        					        }
	        					        
	        					        @Override
	        					        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
	        					        	cptImageDownloaded++;
	        					        }
	        					    });
	    	    				}
	        				}
	    				}
	        		}
	        		
	        		if(arrayOfChasers != null)
	        		{
	        			for(final ICElectricChaser chaser : arrayOfChasers)
	            		{
	        				if(chaser.getIcon() != null && chaser.getIcon().length() > 0)
	        				{
	        					File photoFile = DiskCacheUtils.findInCache(chaser.getIcon(), ImageLoader.getInstance().getDiscCache());
	    						if(photoFile == null || !photoFile.exists())
	    						{
	    							cptImageToDownload++;
	    							
	    							imageLoader.loadImage(chaser.getIcon(), new ImageLoadingListener() {
	        					        @Override
	        					        public void onLoadingStarted(String imageUri, View view) { }
	        					        
	        					        @Override
	        					        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	        					        	cptImageDownloaded++;
	        					        }
	        					        @Override
	        					        public void onLoadingCancelled(String imageUri, View view) {
	        					        	cptImageDownloaded++;
	        					        }
	        					        
	        					        @Override
	        					        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
	        					        	cptImageDownloaded++;
	        					        }
	        					    });
	    	    				}
	        				}
	    				}
	        		}
	        		
					
					// Started right after the prefetch requests are queued; it calls showMarkers
					// after a short pause.
					DownloadAllImages dai = new DownloadAllImages();
					dai.startTask();
				}
				else
				{
					error = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
					isInRefreshMap = false;
				}
			}
			else
			{
				error = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
				isInRefreshMap = false;
			}
			
			// Error dialogs are shown only when the activity is still attached, thanks to the
			// earlier return.
			if(error.length() > 0)
			{
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setTitle(getString(R.string.ElectriC));
				alertDialog.setMessage(error);
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
			}
		}
	}
	
	/**
	 * Fetches the closest points to the last saved latitude and longitude, not to the map's
	 * camera.
	 */
	public class GetClosestElectric extends ICAsyncTask
	{
		public ICResultFlux resultFlux;
		
		@Override
		protected Void doInBackground(Void... params) {
			ICAppPreferences pref = new ICAppPreferences(activity);
			resultFlux = ICElectriCWebServices.getClosest(pref.latitude(), pref.longitude(), activity);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			if(progressDialog != null)
				progressDialog.dismiss();
			if(getActivity() == null) return;
			String error = "";
			if(resultFlux != null)
			{
				if(resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK") && resultFlux.getDataArray() != null)
				{
					// Every element becomes one list row, with no type filter; missing keys leave
					// the model's defaults.
					arrayOfClosest = new ArrayList<ICElectricClosest>();
					for(int i=0;i<resultFlux.getDataArray().length();i++)
					{
						JSONObject gmlObj = null;
						try { gmlObj = (JSONObject) resultFlux.getDataArray().get(i); } catch (JSONException e) { }
						
						ICElectricClosest closest = new ICElectricClosest();
						try { closest.setIdClosest(gmlObj.getInt("id")); } catch (JSONException e) { }
						try { closest.setDist(gmlObj.getInt("dist")); } catch (JSONException e) { }
						try { closest.setLieu(gmlObj.getString("lieu")); } catch (JSONException e) { }
						try { closest.setDescription(gmlObj.getString("description")); } catch (JSONException e) { }
						try { closest.setImage(gmlObj.getString("image")); } catch (JSONException e) { }
						
						arrayOfClosest.add(closest);
					}
					
					// Setting a new adapter replaces any earlier list, so the item click
					// listener's positions match this arrayOfClosest.
					ICElectricClosestAdapter adapter = new ICElectricClosestAdapter(getActivity(), R.layout.row_electric_closest, arrayOfClosest);
					electricListView.setAdapter(adapter);
				}
				else
				{
					error = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
				}
			}
			else
			{
				error = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
			}
			
			if(error.length() > 0)
			{
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setTitle(getString(R.string.ElectriC));
				alertDialog.setMessage(error);
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
			}
		}
	}
	
	/**
	 * Sends the position-sharing choice, 1 or 0, to the server; afterwards refreshLocation runs
	 * only if the activity is not destroyed.
	 */
	public class Tracking extends ICAsyncTask
	{
		public int track;
		
		@Override
		protected Void doInBackground(Void... params) {
			ICElectriCWebServices.tracking(track, activity);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (!activity.isDestroyed()) {
				activity.refreshLocation();
			}
		}
	}
	
	/**
	 * Waits 100 ms in the background, then calls showMarkers on the main thread, whose own 500 ms
	 * delay follows.
	 */
	public class DownloadAllImages extends ICAsyncTask
	{
		@Override
		protected Void doInBackground(Void... params) {
			
			try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			showMarkers();
		}
	}
	
	/**
	 * Set in initViews from the DAO; loadTileFoudreForYear reads its template and keys, so it must
	 * not be null when that method runs.
	 */
	private ICLayer layerFoudre;
}
