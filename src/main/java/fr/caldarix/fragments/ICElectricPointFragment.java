/*
 * Shows the detail screen for one point that is fetched from a web service by id. A delayed
 * background task, GetPointElectric, loads the point, parses the JSON into a new ICElectricPoint
 * and hands it to loadPoint, which fills the views, the map and the layer toggles. The caller may
 * set the public point or closest field before the view exists, and point is then replaced by the
 * parsed result. Once the map is ready it becomes the shared googleMap that the four tile-layer
 * loaders draw on; each loader keeps its current overlay so it can swap or remove it.
 * onDestroyView restores the title saved in loadPoint and removes the child map fragment.
 */
package fr.caldarix.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICElectricPhotoAdapter;
import fr.caldarix.models.ICElectricClosest;
import fr.caldarix.models.ICElectricCommentaire;
import fr.caldarix.models.ICElectricPhoto;
import fr.caldarix.models.ICElectricPoint;
import fr.caldarix.models.ICLayer;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.sqlite.ICLayersDAO;
import fr.caldarix.utils.CanvasTileProvider;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.utils.WorkaroundMapFragment;
import fr.caldarix.webservices.ICElectriCWebServices;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by an ICMainActivity, since onAttach and several handlers cast the context or
 * activity to that type.
 */
public class ICElectricPointFragment extends Fragment {

    /**
     * Stays null until onMapReady fires inside loadPoint. Each tile-layer loader calls
     * addTileOverlay on it, so a layer can only be drawn after the map callback has run.
     */
    private GoogleMap googleMap;

    /**
     * Fallback source of the id to fetch. It is read only in initViews, and only when point is
     * null.
     */
    public ICElectricClosest closest;
    /**
     * Set by the caller to pick the point to fetch, and also read by loadActionBar for the title.
     * When the fetch succeeds it is overwritten with a freshly parsed object, so later code sees
     * the server's data rather than the caller's.
     */
    public ICElectricPoint point;
    /**
     * Captured in onAttach. It is used for the back action and as the context for preferences and
     * density in the tile loaders.
     */
    private ICMainActivity activity;
    /**
     * Container that loadPoint fills with one inflated row per comment. Rows are only added, never
     * cleared, so a second call of loadPoint on the same view would duplicate them.
     */
    private LinearLayout commentairesLayout;
    /**
     * Root content block. loadPoint makes it visible as its last step, so the screen shows nothing
     * until the point has been parsed and bound.
     */
    private LinearLayout generalLayout;
    /**
     * Strip that holds the four direction images. Its height is set to the same computed item
     * height as the images, both in loadPoint and on rotation.
     */
    private LinearLayout cardinauxLayout;
    /**
     * Shared image loader, configured in onActivityCreated and used for the icon, the four
     * direction images, the fullscreen view and the map marker bitmap.
     */
    private ImageLoader imageLoader;
    /**
     * Assigned only when the point has direction images. onConfigurationChanged uses it as the
     * sign that the four image views and cardinauxLayout exist and can be resized.
     */
    private ImageView nordImageView;
    private ImageView estImageView;
    private ImageView sudImageView;
    private ImageView ouestImageView;

    /**
     * Loading indicator, shown in initViews and dismissed at the start of onPostExecute whatever
     * the result.
     */
    private ProgressDialog progressDialog;

    /**
     * Title to put back when the view is destroyed. It is set in loadPoint, so it stays null if
     * the fetch never succeeded.
     */
    private String lastTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_electric_point, container, false);
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the host is any other activity, so a wrong host
		// fails at attach time rather than later on a click.
		this.activity = (ICMainActivity) context;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // Images are cached on disc, scaled to fit the target view exactly, and decoded as
        // RGB_565. That format uses 2 bytes per pixel instead of 4 and has no alpha channel.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

        // The memory cache holds weak references, so cached bitmaps can be reclaimed under memory
        // pressure. The disc cache is limited to 100 * 1024 * 1024 = 104,857,600 bytes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
        .defaultDisplayImageOptions(options)
        .memoryCache(new WeakMemoryCache())
        .discCacheSize(100 * 1024 * 1024).build();

        // The loader is a process-wide singleton, so the configuration passed to init applies to
        // every user of ImageLoader.getInstance(), not only to this screen.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
		
		// initViews looks up views through getView(), which already returns the layout inflated in
		// onCreateView by the time onActivityCreated runs.
		initViews();
		initActions();
	}

	public void initViews() {
		// Only the two layouts needed before the data arrives are looked up here; everything else
		// is looked up in loadPoint once the point exists.
		generalLayout = (LinearLayout) getView().findViewById(R.id.generalLayout);
		commentairesLayout = (LinearLayout) getView().findViewById(R.id.comentairesLayout);

		// The dialog is shown before the fetch is scheduled and dismissed in onPostExecute, so it
		// covers the whole delay and the network call.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.chargement_en_cours));
        progressDialog.show();
		
		// get point
		Handler handler = new Handler(); 
	    // The Handler is created on the calling thread, so the runnable runs there about 100 ms
	    // later and only then starts the background task.
	    handler.postDelayed(new Runnable() { 
	        @Override 
	        public void run() {
	        	GetPointElectric getPointElectric = new GetPointElectric();
	        	// point takes priority over closest. If neither is set, id keeps its default of 0
	        	// and that is what gets requested.
	        	if (point != null) {
	        		getPointElectric.id = point.getIdPoint();
	        	}
	        	else if (closest != null) {
	        		getPointElectric.id = closest.getIdClosest();
	        	}
	        	// startTask comes from ICAsyncTask. The fetch runs in doInBackground, and its
	        	// result is handled in onPostExecute.
	        	getPointElectric.startTask();
	        } 
	    }, 100); 
	}
	
	public void initActions() {
    }

	
	@Override
	public void onResume() {
		// The title and back button are bound again on every resume. Before the fetch finishes,
		// the title comes from whatever point the caller set.
		super.onResume();

		loadActionBar();
	}
	
	
	private void loadActionBar() {
		TextView fragmentTitleTextView = (TextView) getView().findViewById(R.id.fragmentTitleTextView);
		// With no point yet, the screen falls back to the generic title string.
		if (point != null) {
			fragmentTitleTextView.setText(point.getName());
		}
		else {
			fragmentTitleTextView.setText(getString(R.string.Chasse_a_l_orage));
		}
    	
    	ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
    	backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delegates navigation to the host activity. The true argument is passed through
				// unchanged.
				activity.back(true);
			}
		});
	}
	
	/**
	 * Background fetch for one point. The caller sets id, doInBackground stores the web-service
	 * reply in resultFlux, and onPostExecute turns it into the point field and calls loadPoint.
	 */
	public class GetPointElectric extends ICAsyncTask {

    	/**
    	 * Stays null if the web service returns nothing, and onPostExecute treats that as a
    	 * failure.
    	 */
    	public ICResultFlux resultFlux;
    	/**
    	 * Point identifier sent to the web service. It must be set before startTask is called.
    	 */
    	public int id;
    	
    	@Override
    	protected Void doInBackground(Void... params) {
			// The web service receives the activity as its context. The reply's status and data
			// are only inspected later, in onPostExecute.
			resultFlux = ICElectriCWebServices.getPoint(id, getActivity());
			
			return null;
		}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		
    		// The dialog is dismissed before the result is checked, so it closes on success and
    		// failure alike.
    		if (progressDialog != null) {
    			progressDialog.dismiss();
    		}
    		
    		// An empty string means success. Each of the three failure branches below sets the
    		// same message, which triggers the alert at the end.
    		String errorMessage = "";
    		if (resultFlux != null) {
    			// The status must equal "OK" exactly, with case and spelling significant. Any
    			// other value, including null, goes to the error branch.
    			if (resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK")) {
    				if (resultFlux.getData() != null) {
    					
    					// A new object replaces the one the caller passed in, so the caller's
    					// point is discarded once data arrives.
    					point = new ICElectricPoint();
    					
    					JSONObject data = resultFlux.getData();

    					// Each key has its own try block, so a missing or mistyped key leaves only
    					// that one field at its default and parsing continues with the next key.
    					try {
    						point.setIdPoint(data.getInt("id"));
    					}
    					catch (JSONException e){}
    					
    					try {
    						point.setName(data.getString("name"));
    					}
    					catch (JSONException e) {}

    					try {
    						point.setLatitude(data.getDouble("latitude"));
    					}
    					catch (JSONException e) {}

    					try {
    						point.setLongitude(data.getDouble("longitude"));
    					}
    					catch (JSONException e) {}
    					
    					try {
    						point.setIcon(data.getString("icon"));
    					}
    					catch (JSONException e) {}
    					
    					try {
    						point.setIconSmall(data.getString("icon_small"));
    					}
    					catch (JSONException e) {}

    					/* size icone */
						try {
							// The size is accepted only as a two-element array read as [width,
							// height]. An array of any other length leaves both values untouched.
							JSONArray array = data.getJSONArray("size");
							if (array != null && array.length() == 2) {
	    						point.setWidthIcon(array.getInt(0));
	    						point.setHeightIcon(array.getInt(1));
	    					}
						}
						catch (JSONException e) {}
						
						/* size icone small */
						try {
							// Same [width, height] rule as for size, applied to the small icon.
							JSONArray array = data.getJSONArray("size_small");
							if (array != null && array.length() == 2) {
	    						point.setWidthSmallIcon(array.getInt(0));
	    						point.setHeightSmallIcon(array.getInt(1));
	    					}
						}
						catch (JSONException e) {}
						
						/* anchor icone */
						try {
							// The anchor is read as [x, y] only when the array has exactly two
							// entries.
							JSONArray array = data.getJSONArray("anchor");
							if (array != null && array.length() == 2) {
								point.setAnchorX(array.getInt(0));
								point.setAnchorY(array.getInt(1));
	    					}
						}
						catch (JSONException e) {}
						
						/* anchor small icone */
						try {
							// Same two-entry rule, for the small icon's anchor.
							JSONArray array = data.getJSONArray("anchor_small");
							if (array != null && array.length() == 2) {
								point.setAnchorSmallX(array.getInt(0));
								point.setAnchorSmallY(array.getInt(1));
	    					}
						}
						catch (JSONException e) {}
						
						try {
							point.setPseudo(data.getString("pseudo"));
    					}
    					catch (JSONException e) {}
    					
    					try {
    						point.setInfos(data.getString("infos"));
    					}
    					catch (JSONException e) {}
    					
    					
    					// reseau, abrite, acces and lumiere are integer codes. loadPoint maps them
    					// to text, and a missing key leaves the default value.
    					try {
    						point.setReseau(data.getInt("reseau"));
    					}
    					catch (JSONException e) {}
    					
    					try {
    						point.setAbrite(data.getInt("abrite"));
    					}
    					catch (JSONException e) {}
    					
    					try {
    						point.setAcces(data.getInt("acces"));
    					}
    					catch (JSONException e) {}
    					
    					try {
    						point.setLumiere(data.getInt("lumiere"));
    					}
    					catch (JSONException e) {}
    					
    					try {
    						// The sv value is stored on the point. Whether direction images are
    						// shown depends on the sv_images list, not on this value.
    						point.setSv(data.getInt("sv"));
    					}
    					catch (JSONException e) {}
    					
    					
    					
    					try {
    						// The list is created before the loop, so a missing sv_images key
    						// leaves an empty list, which loadPoint treats as having no images.
    						// Entries added before a failing element are kept.
    						point.setImages(new ArrayList<String>());
    						for (int i = 0; i < data.getJSONArray("sv_images").length(); i++) {
    							point.getImages().add((String) (data.getJSONArray("sv_images")).get(i));
    						}
    					}
    					catch (JSONException e) {}
    					
    					
    					
    					try {
    						// All eight angles share one try block and are read in the order N, S,
    						// E, W, NE, SE, SW, NW. If one key is missing, that angle and every
    						// one after it keep their defaults. For example, a missing "E" leaves
    						// E, W, NE, SE, SW and NW unset while N and S are filled.
    						JSONObject angles = data.getJSONObject("angles_vue");
        					if (angles != null) {
        						point.setAngleN(angles.getInt("N"));
        						point.setAngleS(angles.getInt("S"));
        						point.setAngleE(angles.getInt("E"));
        						point.setAngleW(angles.getInt("W"));
        						point.setAngleNE(angles.getInt("NE"));
        						point.setAngleSE(angles.getInt("SE"));
        						point.setAngleSW(angles.getInt("SW"));
        						point.setAngleNW(angles.getInt("NW"));
        					}
    					}
    					catch (JSONException e) {}
    					

    					try {
    						// The list is created first, so a missing key yields an empty list. A
    						// comment lacking "pseudo" or "commentaire" throws, which stops the
    						// loop and drops that comment and every later one.
    						point.setArrayOfCommentaires(new ArrayList<ICElectricCommentaire>());
    						for (int i = 0; i < data.getJSONArray("commentaires").length(); i++) {
    							JSONObject commentaire = (JSONObject) (data.getJSONArray("commentaires")).get(i);
    							if (commentaire != null) {
    								ICElectricCommentaire myCommentaire = new ICElectricCommentaire();
    								myCommentaire.setPseudo(commentaire.getString("pseudo"));
                					myCommentaire.setCommentaire(commentaire.getString("commentaire"));
                					point.getArrayOfCommentaires().add(myCommentaire);
    							}
    						}
    					}
    					catch (JSONException e) {}
    					
    					
    					
    					try {
    						// Same pattern as the comments. Each photo needs both "miniature" and
    						// "url", and the first photo missing either one ends the loop.
    						point.setArrayOfPhotos(new ArrayList<ICElectricPhoto>());
    						for (int i = 0; i < data.getJSONArray("photos").length(); i++) {
    							JSONObject photo = (JSONObject) (data.getJSONArray("photos")).get(i);
    							if (photo != null) {
    								ICElectricPhoto myPhoto = new ICElectricPhoto();
    								myPhoto.setMiniature(photo.getString("miniature"));
    								myPhoto.setUrl(photo.getString("url"));
                					point.getArrayOfPhotos().add(myPhoto);
    							}
    						}
    					}
    					catch (JSONException e) {}
    					
    					
    					
    					try {
    						// Each element is cast to String. Only the size of this list is shown
    						// on screen, and the list itself is handed to the users screen.
    						point.setArrayOfPseudos(new ArrayList<String>());
    						for (int i = 0; i < data.getJSONArray("users").length(); i++) {
    							point.getArrayOfPseudos().add((String) (data.getJSONArray("users")).get(i));
    						}
    					}
    					catch (JSONException e) {}
    					
    					
    					// The views are bound only on a parsed success. Every failure path skips
    					// loadPoint, so generalLayout stays hidden.
    					loadPoint();
    					
    				}
    				else {
        				errorMessage = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
        			}
        		}
    			else {
    				errorMessage = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
    			}
    		}
    		else {
    			errorMessage = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
    		}
    		
    		
    		if (errorMessage.length() > 0) {
    			// The alert has a single negative button that only dismisses it. The screen stays
    			// in place with its content hidden.
    			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.ElectriC));
                alertDialog.setMessage(errorMessage);
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                	 @Override
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                     }
                 });
                alertDialog.show();
    		}
    	}
    }
	
	
	
	/**
	 * Binds the fetched point to the whole screen. It runs from onPostExecute, and its parts are:
	 * the images or icon, the direction bars, the map and marker, the layer toggles, the route
	 * button, the attribute rows, users, comments, photos, and the description. point must be
	 * non-null. Every view is looked up through getView(), so the call assumes the view still
	 * exists.
	 */
	public void loadPoint() {

		// The title is saved here so that onDestroyView can put back this generic string after the
		// activity title is switched to the point's name.
		lastTitle = getString(R.string.Chasse_a_l_orage);
		((ICMainActivity) getActivity()).setTitle(point.getName());

		RelativeLayout imagesLayout = (RelativeLayout) getView().findViewById(R.id.imagesLayout);
		ImageView detailImageView = (ImageView) getView().findViewById(R.id.detailImageView);
		// With no direction images, only the single icon is shown. The four-image branch below
		// then never runs, so nordImageView stays null.
		if (point.getImages() == null || point.getImages().size() == 0) {
			imagesLayout.setVisibility(View.GONE);
			detailImageView.setVisibility(View.VISIBLE);
			
			// charger l'image
			imageLoader.displayImage(point.getIcon(), detailImageView);
		}
		else {
			// This branch reads images at indexes 0 to 3, so it expects at least four entries, in
			// the order north, east, south, west.
			imagesLayout.setVisibility(View.VISIBLE);
			detailImageView.setVisibility(View.GONE);
			
			nordImageView = (ImageView) getView().findViewById(R.id.nordImageView);
			estImageView = (ImageView) getView().findViewById(R.id.estImageView);
			sudImageView = (ImageView) getView().findViewById(R.id.sudImageView);
			ouestImageView = (ImageView) getView().findViewById(R.id.ouestImageView);
			

			// Tapping a direction image opens the fullscreen overlay with that image and hides the
			// route button while the overlay is open.
			nordImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final RelativeLayout fullscreenLayout = (RelativeLayout) getView().findViewById(R.id.fullscreenLayout);
					fullscreenLayout.setVisibility(View.VISIBLE);
					final FloatingActionButton itineraireActionButton = (FloatingActionButton) getView().findViewById(R.id.itineraireActionButton);
					itineraireActionButton.setVisibility(View.GONE);
					ImageView fullscreenImageView = (ImageView) getView().findViewById(R.id.fullscreenImageView);
					imageLoader.displayImage(point.getImages().get(0), fullscreenImageView);
					ImageView fullscreenCloseImageView = (ImageView) getView().findViewById(R.id.fullscreenCloseImageView);
					// The close listener is set again on every open. Only the latest one stays,
					// and it restores both the overlay and the route button.
					fullscreenCloseImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							fullscreenLayout.setVisibility(View.GONE);
							itineraireActionButton.setVisibility(View.VISIBLE);
						}
					});
				}
			});
			
			// Same fullscreen behaviour as the north image, using image index 1.
			estImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final RelativeLayout fullscreenLayout = (RelativeLayout) getView().findViewById(R.id.fullscreenLayout);
					fullscreenLayout.setVisibility(View.VISIBLE);
					final FloatingActionButton itineraireActionButton = (FloatingActionButton) getView().findViewById(R.id.itineraireActionButton);
					itineraireActionButton.setVisibility(View.GONE);
					ImageView fullscreenImageView = (ImageView) getView().findViewById(R.id.fullscreenImageView);
					imageLoader.displayImage(point.getImages().get(1), fullscreenImageView);
					ImageView fullscreenCloseImageView = (ImageView) getView().findViewById(R.id.fullscreenCloseImageView);
					fullscreenCloseImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							fullscreenLayout.setVisibility(View.GONE);
							itineraireActionButton.setVisibility(View.VISIBLE);
						}
					});
				}
			});
			
			// Same fullscreen behaviour, using image index 2.
			sudImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final RelativeLayout fullscreenLayout = (RelativeLayout) getView().findViewById(R.id.fullscreenLayout);
					fullscreenLayout.setVisibility(View.VISIBLE);
					final FloatingActionButton itineraireActionButton = (FloatingActionButton) getView().findViewById(R.id.itineraireActionButton);
					itineraireActionButton.setVisibility(View.GONE);
					ImageView fullscreenImageView = (ImageView) getView().findViewById(R.id.fullscreenImageView);
					imageLoader.displayImage(point.getImages().get(2), fullscreenImageView);
					ImageView fullscreenCloseImageView = (ImageView) getView().findViewById(R.id.fullscreenCloseImageView);
					fullscreenCloseImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							fullscreenLayout.setVisibility(View.GONE);
							itineraireActionButton.setVisibility(View.VISIBLE);
						}
					});
				}
			});
			
			// Same fullscreen behaviour, using image index 3.
			ouestImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final RelativeLayout fullscreenLayout = (RelativeLayout) getView().findViewById(R.id.fullscreenLayout);
					fullscreenLayout.setVisibility(View.VISIBLE);
					final FloatingActionButton itineraireActionButton = (FloatingActionButton) getView().findViewById(R.id.itineraireActionButton);
					itineraireActionButton.setVisibility(View.GONE);
					ImageView fullscreenImageView = (ImageView) getView().findViewById(R.id.fullscreenImageView);
					imageLoader.displayImage(point.getImages().get(3), fullscreenImageView);
					ImageView fullscreenCloseImageView = (ImageView) getView().findViewById(R.id.fullscreenCloseImageView);
					fullscreenCloseImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							fullscreenLayout.setVisibility(View.GONE);
							itineraireActionButton.setVisibility(View.VISIBLE);
						}
					});
				}
			});
			
			// charger les images SV
			imageLoader.displayImage(point.getImages().get(0), nordImageView);
			imageLoader.displayImage(point.getImages().get(1), estImageView);
			imageLoader.displayImage(point.getImages().get(2), sudImageView);
			imageLoader.displayImage(point.getImages().get(3), ouestImageView);
			// Each image gets a quarter of the screen width, and its height follows a 640:480
			// ratio. With a width of 1080, 1080 / 4 = 270, 270 * 480 = 129600, and 129600 / 640 =
			// 202, with integer division dropping the .5.
			int itemWidth = (((ICUtils.getScreenWidth(getActivity())/4) * 480) / 640);
			LinearLayout.LayoutParams nordLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemWidth);
			// All four images get weight 1, so they share the row equally. The explicit height
			// comes from itemWidth.
			nordLayoutParams.weight = 1;
			nordImageView.setLayoutParams(nordLayoutParams);
			LinearLayout.LayoutParams estLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemWidth);
			estLayoutParams.weight = 1;
			estImageView.setLayoutParams(estLayoutParams);
			LinearLayout.LayoutParams sudLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemWidth);
			sudLayoutParams.weight = 1;
			sudImageView.setLayoutParams(sudLayoutParams);
			LinearLayout.LayoutParams ouestLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemWidth);
			ouestLayoutParams.weight = 1;
			ouestImageView.setLayoutParams(ouestLayoutParams);
			
			
			cardinauxLayout = (LinearLayout) getView().findViewById(R.id.cardinauxLayout);
			// The strip holding the images is given the same height as the images, so the row is
			// exactly one image tall.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemWidth);
			cardinauxLayout.setLayoutParams(layoutParams);
			
			
			LinearLayout barreNW1Layout = (LinearLayout) getView().findViewById(R.id.nw1Layout);
			LinearLayout barreNW2Layout = (LinearLayout) getView().findViewById(R.id.nw2Layout);
			// Each half of the north-west bar is an eighth of the screen width, halved. With a
			// width of 1080, (1080 / 8) / 2 = 135 / 2 = 67 after integer division. Both halves are
			// 8 dp tall, converted by ICUtils.getValueInDP.
			int widthDescription = ((int)(((ICUtils.getScreenWidth(getActivity()) / 8)))) / 2;
			LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(widthDescription, ICUtils.getValueInDP(getActivity(), 8));
			// Bottom gravity keeps the short bars aligned to the bottom edge of their row.
			layoutParams1.gravity = Gravity.BOTTOM;
			barreNW1Layout.setLayoutParams(layoutParams1);
			LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(widthDescription, ICUtils.getValueInDP(getActivity(), 8));
			layoutParams2.gravity = Gravity.BOTTOM;
			barreNW2Layout.setLayoutParams(layoutParams2);
				

			View nw10Layout = (View) getView().findViewById(R.id.nw10Layout);
			View nw11Layout = (View) getView().findViewById(R.id.nw11Layout);
			View nw12Layout = (View) getView().findViewById(R.id.nw12Layout);
			View nw13Layout = (View) getView().findViewById(R.id.nw13Layout);
			
			// Each direction's angle selects a bar level. 0 shows only segment 0, 1 shows segment
			// 1, 2 shows 1 and 2, and 3 shows 1, 2 and 3. A value outside 0 to 3 leaves the
			// segments as the layout defines them.
			if (point.getAngleNW() == 0) {
				nw10Layout.setVisibility(View.VISIBLE);
				nw11Layout.setVisibility(View.GONE);
				nw12Layout.setVisibility(View.GONE);
				nw13Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleNW() == 1) {
				nw10Layout.setVisibility(View.GONE);
				nw11Layout.setVisibility(View.VISIBLE);
				nw12Layout.setVisibility(View.GONE);
				nw13Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleNW() == 2) {
				nw10Layout.setVisibility(View.GONE);
				nw11Layout.setVisibility(View.VISIBLE);
				nw12Layout.setVisibility(View.VISIBLE);
				nw13Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleNW() == 3) {
				nw10Layout.setVisibility(View.GONE);
				nw11Layout.setVisibility(View.VISIBLE);
				nw12Layout.setVisibility(View.VISIBLE);
				nw13Layout.setVisibility(View.VISIBLE);
			}
			
			
			
			View n0Layout = (View) getView().findViewById(R.id.n0Layout);
			View n1Layout = (View) getView().findViewById(R.id.n1Layout);
			View n2Layout = (View) getView().findViewById(R.id.n2Layout);
			View n3Layout = (View) getView().findViewById(R.id.n3Layout);
			// Same 0-to-3 level rule for north.
			if (point.getAngleN() == 0) {
				n0Layout.setVisibility(View.VISIBLE);
				n1Layout.setVisibility(View.GONE);
				n2Layout.setVisibility(View.GONE);
				n3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleN() == 1) {
				n0Layout.setVisibility(View.GONE);
				n1Layout.setVisibility(View.VISIBLE);
				n2Layout.setVisibility(View.GONE);
				n3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleN() == 2) {
				n0Layout.setVisibility(View.GONE);
				n1Layout.setVisibility(View.VISIBLE);
				n2Layout.setVisibility(View.VISIBLE);
				n3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleN() == 3) {
				n0Layout.setVisibility(View.GONE);
				n1Layout.setVisibility(View.VISIBLE);
				n2Layout.setVisibility(View.VISIBLE);
				n3Layout.setVisibility(View.VISIBLE);
			}
			
			
			
			
			
			View ne0Layout = (View) getView().findViewById(R.id.ne0Layout);
			View ne1Layout = (View) getView().findViewById(R.id.ne1Layout);
			View ne2Layout = (View) getView().findViewById(R.id.ne2Layout);
			View ne3Layout = (View) getView().findViewById(R.id.ne3Layout);
			// Same rule for north-east.
			if (point.getAngleNE() == 0) {
				ne0Layout.setVisibility(View.VISIBLE);
				ne1Layout.setVisibility(View.GONE);
				ne2Layout.setVisibility(View.GONE);
				ne3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleNE() == 1) {
				ne0Layout.setVisibility(View.GONE);
				ne1Layout.setVisibility(View.VISIBLE);
				ne2Layout.setVisibility(View.GONE);
				ne3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleNE() == 2) {
				ne0Layout.setVisibility(View.GONE);
				ne1Layout.setVisibility(View.VISIBLE);
				ne2Layout.setVisibility(View.VISIBLE);
				ne3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleNE() == 3) {
				ne0Layout.setVisibility(View.GONE);
				ne1Layout.setVisibility(View.VISIBLE);
				ne2Layout.setVisibility(View.VISIBLE);
				ne3Layout.setVisibility(View.VISIBLE);
			}
			
			

			View e0Layout = (View) getView().findViewById(R.id.e0Layout);
			View e1Layout = (View) getView().findViewById(R.id.e1Layout);
			View e2Layout = (View) getView().findViewById(R.id.e2Layout);
			View e3Layout = (View) getView().findViewById(R.id.e3Layout);
			// Same rule for east.
			if (point.getAngleE() == 0) {
				e0Layout.setVisibility(View.VISIBLE);
				e1Layout.setVisibility(View.GONE);
				e2Layout.setVisibility(View.GONE);
				e3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleE() == 1) {
				e0Layout.setVisibility(View.GONE);
				e1Layout.setVisibility(View.VISIBLE);
				e2Layout.setVisibility(View.GONE);
				e3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleE() == 2) {
				e0Layout.setVisibility(View.GONE);
				e1Layout.setVisibility(View.VISIBLE);
				e2Layout.setVisibility(View.VISIBLE);
				e3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleE() == 3) {
				e0Layout.setVisibility(View.GONE);
				e1Layout.setVisibility(View.VISIBLE);
				e2Layout.setVisibility(View.VISIBLE);
				e3Layout.setVisibility(View.VISIBLE);
			}
			
			
			
			
			View se0Layout = (View) getView().findViewById(R.id.se0Layout);
			View se1Layout = (View) getView().findViewById(R.id.se1Layout);
			View se2Layout = (View) getView().findViewById(R.id.se2Layout);
			View se3Layout = (View) getView().findViewById(R.id.se3Layout);
			// Same rule for south-east.
			if (point.getAngleSE() == 0) {
				se0Layout.setVisibility(View.VISIBLE);
				se1Layout.setVisibility(View.GONE);
				se2Layout.setVisibility(View.GONE);
				se3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleSE() == 1) {
				se0Layout.setVisibility(View.GONE);
				se1Layout.setVisibility(View.VISIBLE);
				se2Layout.setVisibility(View.GONE);
				se3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleSE() == 2) {
				se0Layout.setVisibility(View.GONE);
				se1Layout.setVisibility(View.VISIBLE);
				se2Layout.setVisibility(View.VISIBLE);
				se3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleSE() == 3) {
				se0Layout.setVisibility(View.GONE);
				se1Layout.setVisibility(View.VISIBLE);
				se2Layout.setVisibility(View.VISIBLE);
				se3Layout.setVisibility(View.VISIBLE);
			}
			
			
			View s0Layout = (View) getView().findViewById(R.id.s0Layout);
			View s1Layout = (View) getView().findViewById(R.id.s1Layout);
			View s2Layout = (View) getView().findViewById(R.id.s2Layout);
			View s3Layout = (View) getView().findViewById(R.id.s3Layout);
			// Same rule for south.
			if (point.getAngleS() == 0) {
				s0Layout.setVisibility(View.VISIBLE);
				s1Layout.setVisibility(View.GONE);
				s2Layout.setVisibility(View.GONE);
				s3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleS() == 1) {
				s0Layout.setVisibility(View.GONE);
				s1Layout.setVisibility(View.VISIBLE);
				s2Layout.setVisibility(View.GONE);
				s3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleS() == 2) {
				s0Layout.setVisibility(View.GONE);
				s1Layout.setVisibility(View.VISIBLE);
				s2Layout.setVisibility(View.VISIBLE);
				s3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleS() == 3) {
				s0Layout.setVisibility(View.GONE);
				s1Layout.setVisibility(View.VISIBLE);
				s2Layout.setVisibility(View.VISIBLE);
				s3Layout.setVisibility(View.VISIBLE);
			}
			
			
			
			
			
			View sw0Layout = (View) getView().findViewById(R.id.sw0Layout);
			View sw1Layout = (View) getView().findViewById(R.id.sw1Layout);
			View sw2Layout = (View) getView().findViewById(R.id.sw2Layout);
			View sw3Layout = (View) getView().findViewById(R.id.sw3Layout);
			// Same rule for south-west.
			if (point.getAngleSW() == 0) {
				sw0Layout.setVisibility(View.VISIBLE);
				sw1Layout.setVisibility(View.GONE);
				sw2Layout.setVisibility(View.GONE);
				sw3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleSW() == 1) {
				sw0Layout.setVisibility(View.GONE);
				sw1Layout.setVisibility(View.VISIBLE);
				sw2Layout.setVisibility(View.GONE);
				sw3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleSW() == 2) {
				sw0Layout.setVisibility(View.GONE);
				sw1Layout.setVisibility(View.VISIBLE);
				sw2Layout.setVisibility(View.VISIBLE);
				sw3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleSW() == 3) {
				sw0Layout.setVisibility(View.GONE);
				sw1Layout.setVisibility(View.VISIBLE);
				sw2Layout.setVisibility(View.VISIBLE);
				sw3Layout.setVisibility(View.VISIBLE);
			}
			
			
			

			View w0Layout = (View) getView().findViewById(R.id.w0Layout);
			View w1Layout = (View) getView().findViewById(R.id.w1Layout);
			View w2Layout = (View) getView().findViewById(R.id.w2Layout);
			View w3Layout = (View) getView().findViewById(R.id.w3Layout);
			// Same rule for west.
			if (point.getAngleW() == 0) {
				w0Layout.setVisibility(View.VISIBLE);
				w1Layout.setVisibility(View.GONE);
				w2Layout.setVisibility(View.GONE);
				w3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleW() == 1) {
				w0Layout.setVisibility(View.GONE);
				w1Layout.setVisibility(View.VISIBLE);
				w2Layout.setVisibility(View.GONE);
				w3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleW() == 2) {
				w0Layout.setVisibility(View.GONE);
				w1Layout.setVisibility(View.VISIBLE);
				w2Layout.setVisibility(View.VISIBLE);
				w3Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleW() == 3) {
				w0Layout.setVisibility(View.GONE);
				w1Layout.setVisibility(View.VISIBLE);
				w2Layout.setVisibility(View.VISIBLE);
				w3Layout.setVisibility(View.VISIBLE);
			}
			
			
			
			
			View nw20Layout = (View) getView().findViewById(R.id.nw20Layout);
			View nw21Layout = (View) getView().findViewById(R.id.nw21Layout);
			View nw22Layout = (View) getView().findViewById(R.id.nw22Layout);
			View nw23Layout = (View) getView().findViewById(R.id.nw23Layout);
			// North-west is drawn twice, by the nw1 group above and the nw2 group here. Both are
			// driven by angleNW and sit in the two half-width containers sized earlier, so they
			// always show the same level.
			if (point.getAngleNW() == 0) {
				nw20Layout.setVisibility(View.VISIBLE);
				nw21Layout.setVisibility(View.GONE);
				nw22Layout.setVisibility(View.GONE);
				nw23Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleNW() == 1) {
				nw20Layout.setVisibility(View.GONE);
				nw21Layout.setVisibility(View.VISIBLE);
				nw22Layout.setVisibility(View.GONE);
				nw23Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleNW() == 2) {
				nw20Layout.setVisibility(View.GONE);
				nw21Layout.setVisibility(View.VISIBLE);
				nw22Layout.setVisibility(View.VISIBLE);
				nw23Layout.setVisibility(View.GONE);
			}
			else if (point.getAngleNW() == 3) {
				nw20Layout.setVisibility(View.GONE);
				nw21Layout.setVisibility(View.VISIBLE);
				nw22Layout.setVisibility(View.VISIBLE);
				nw23Layout.setVisibility(View.VISIBLE);
			}
			
			
		}
		
		
		
		
		
		
	    // The map view must be a child fragment with this id. The ready callback also casts it to
	    // WorkaroundMapFragment, so the layout has to declare that subclass.
	    SupportMapFragment map = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.pointMapView));
        map.getMapAsync(new OnMapReadyCallback() {
            
            @Override
            public void onMapReady(GoogleMap readyMap) {
            	// From here on googleMap is non-null, and the layer toggles can draw on it.
            	googleMap = readyMap;

            	((WorkaroundMapFragment) getChildFragmentManager().findFragmentById(R.id.pointMapView)).setListener(new WorkaroundMapFragment.OnTouchListener() {
                    @Override
                      public void onTouch() {
                    	// When the map is touched, the enclosing ScrollView is asked not to
                    	// intercept the touch sequence, so drags pan the map instead of scrolling
                    	// the page.
                    	ScrollView myScrollView = (ScrollView) getView().findViewById(R.id.mScrollView);
                    	myScrollView.requestDisallowInterceptTouchEvent(true);
                     }
                  });
                
            	// Rotation is turned off, so the map keeps north up.
            	googleMap.getUiSettings().setRotateGesturesEnabled(false);
            	googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            	
                double latitude;
                double longitude;
                
                
                latitude = point.getLatitude();
                longitude = point.getLongitude();
                
                
                // The camera centres on the point at zoom level 6 with tilt 0 and bearing 0, and
                // the move is animated rather than instant.
                CameraPosition cameraPosition = new CameraPosition(new LatLng(latitude, longitude), 6, 0, 0);
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                try {
                	// Enabling the location layer throws SecurityException without location
                	// permission. The exception is caught, so the rest of the setup still runs.
                	googleMap.setMyLocationEnabled(true);
                }
                catch (SecurityException e) {
                	e.printStackTrace();
                }
                
                // The marker is added only after the small icon has loaded. If loading fails or is
                // cancelled, the empty callbacks mean no marker appears at all.
                imageLoader.loadImage(point.getIconSmall(), new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// Anchor (0.5, 0.5) puts the centre of the bitmap on the point's
						// coordinates. The parsed anchor values are not used here.
						googleMap.addMarker(new MarkerOptions()
		                .position(new LatLng(point.getLatitude(), point.getLongitude()))
		                .title("")
		                .anchor(0.5f, 0.5f)
		                .icon(BitmapDescriptorFactory.fromBitmap(loadedImage)));
					}});
            }
        });
        
        
        
        
        // Each of the four layers has a checkbox and a surrounding row. Both react to clicks, and
        // they share the same load or remove logic.
        final CheckBox foudreCheck = (CheckBox) getView().findViewById(R.id.foudreCheck);
		final CheckBox radarCheck = (CheckBox) getView().findViewById(R.id.radarCheck);
		final CheckBox satelliteCheck = (CheckBox) getView().findViewById(R.id.satelliteCheck);
		final CheckBox roseeCheck = (CheckBox) getView().findViewById(R.id.roseeCheck);
        LinearLayout foudreLayout = (LinearLayout) getView().findViewById(R.id.foudreLayout);
    	LinearLayout radarLayout = (LinearLayout) getView().findViewById(R.id.radarLayout);
    	LinearLayout satelliteLayout = (LinearLayout) getView().findViewById(R.id.satelliteLayout);
    	LinearLayout roseeLayout = (LinearLayout) getView().findViewById(R.id.roseeLayout);
        
        // A click on the row flips the checkbox in code and then acts on the new state. setChecked
        // does not fire the checkbox's click listener, so the layer is handled once.
        foudreLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				foudreCheck.setChecked(!foudreCheck.isChecked());
				if (foudreCheck.isChecked()) {
					// The layer record is read again from the local database on every enable, so
					// the loader uses its latest stored time. If the record is null, nothing is
					// drawn and the box stays checked.
					layerFoudre = ICLayersDAO.getFoudreLayer(getActivity());
					if (layerFoudre != null) {
						loadTileFoudreForYear(layerFoudre.getLastYear(), layerFoudre.getLastMonth(), layerFoudre.getLastDay(), layerFoudre.getLastHour(), layerFoudre.getLastMinute());
					}
				}
				else {
					if (currentTileOverlayFoudre != null) {
						currentTileOverlayFoudre.remove();
					}
				}
			}
		});
        
        // A click on the box itself has already toggled it, so this handler only reads the new
        // state.
        foudreCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unchecking removes the overlay but leaves currentTileOverlayFoudre set. A later
				// load removes that old reference again before replacing it.
				if (foudreCheck.isChecked()) {
					layerFoudre = ICLayersDAO.getFoudreLayer(getActivity());
					if (layerFoudre != null) {
						loadTileFoudreForYear(layerFoudre.getLastYear(), layerFoudre.getLastMonth(), layerFoudre.getLastDay(), layerFoudre.getLastHour(), layerFoudre.getLastMinute());
					}
				}
				else {
					if (currentTileOverlayFoudre != null) {
						currentTileOverlayFoudre.remove();
					}
				}
			}
		});
        
        radarCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (radarCheck.isChecked()) {
					// The radar record is looked up with the parameter "radaric".
					layerRadar = ICLayersDAO.getRadarLayerWithParam(getActivity(), "radaric");
					if (layerRadar != null) {
						loadTileRadarForYear(layerRadar.getLastYear(), layerRadar.getLastMonth(), layerRadar.getLastDay(), layerRadar.getLastHour(), layerRadar.getLastMinute());
					}
				}
				else {
					if (currentTileOverlayRadar != null) {
						currentTileOverlayRadar.remove();
					}
				}
			}
		});
        
        // Same flip-then-act pattern as the lightning row.
        radarLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				radarCheck.setChecked(!radarCheck.isChecked());
				if (radarCheck.isChecked()) {
					layerRadar = ICLayersDAO.getRadarLayerWithParam(getActivity(), "radaric");
					if (layerRadar != null) {
						loadTileRadarForYear(layerRadar.getLastYear(), layerRadar.getLastMonth(), layerRadar.getLastDay(), layerRadar.getLastHour(), layerRadar.getLastMinute());
					}
				}
				else {
					if (currentTileOverlayRadar != null) {
						currentTileOverlayRadar.remove();
					}
				}
			}
		});
        
        satelliteCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (satelliteCheck.isChecked()) {
					// Satellite uses its own DAO lookup and draws with loadSatTileForYear.
					layerSatellite = ICLayersDAO.getSatLayer(getActivity());
					if (layerSatellite != null) {
						loadSatTileForYear(layerSatellite.getLastYear(), layerSatellite.getLastMonth(), layerSatellite.getLastDay(), layerSatellite.getLastHour(), layerSatellite.getLastMinute());
					}
				}
				else {
					if (currentTileOverlaySatellite != null) {
						currentTileOverlaySatellite.remove();
					}
				}
			}
		});
        
        // Same flip-then-act pattern for satellite.
        satelliteLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				satelliteCheck.setChecked(!satelliteCheck.isChecked());
				if (satelliteCheck.isChecked()) {
					layerSatellite = ICLayersDAO.getSatLayer(getActivity());
					if (layerSatellite != null) {
						loadSatTileForYear(layerSatellite.getLastYear(), layerSatellite.getLastMonth(), layerSatellite.getLastDay(), layerSatellite.getLastHour(), layerSatellite.getLastMinute());
					}
				}
				else {
					if (currentTileOverlaySatellite != null) {
						currentTileOverlaySatellite.remove();
					}
				}
			}
		});
        
        roseeCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (roseeCheck.isChecked()) {
					// The dew layer follows the same enable and disable rules as the others.
					layerRosee = ICLayersDAO.getRoseeLayer(getActivity());
					if (layerRosee != null) {
						loadRoseeTileForYear(layerRosee.getLastYear(), layerRosee.getLastMonth(), layerRosee.getLastDay(), layerRosee.getLastHour(), layerRosee.getLastMinute());
					}
				}
				else {
					if (currentTileOverlayRosee != null) {
						currentTileOverlayRosee.remove();
					}
				}
			}
		});
        
        // Same flip-then-act pattern for the dew row.
        roseeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				roseeCheck.setChecked(!roseeCheck.isChecked());
				if (roseeCheck.isChecked()) {
					layerRosee = ICLayersDAO.getRoseeLayer(getActivity());
					if (layerRosee != null) {
						loadRoseeTileForYear(layerRosee.getLastYear(), layerRosee.getLastMonth(), layerRosee.getLastDay(), layerRosee.getLastHour(), layerRosee.getLastMinute());
					}
				}
				else {
					if (currentTileOverlayRosee != null) {
						currentTileOverlayRosee.remove();
					}
				}
			}
		});
        
        
        
        FloatingActionButton itineraireActionButton = (FloatingActionButton) getView().findViewById(R.id.itineraireActionButton);
        itineraireActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The start of the route is the position stored in preferences, not a live
				// location fix. The end is the point's coordinates.
				ICAppPreferences  preferences = new ICAppPreferences(getActivity());
				Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?saddr="+preferences.latitude()+","+preferences.longitude()+"&daddr="+point.getLatitude()+","+point.getLongitude());
			    // An ACTION_VIEW intent lets the system pick an app that can open the directions
			    // URI.
			    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			    getActivity().startActivity(mapIntent);
			}
		});
        
        
        TextView accesValueTextView = (TextView) getView().findViewById(R.id.accesValueTextView);
        LinearLayout accesLayout = (LinearLayout) getView().findViewById(R.id.accesLayout);
        // Access code 0 hides the row. Codes 1 to 5 map to the five descriptions, and any other
        // code shows the row with the layout's default text.
        if (point.getAcces() == 0) {
        	accesLayout.setVisibility(View.GONE);
        }
        else {
        	accesLayout.setVisibility(View.VISIBLE);
        	if (point.getAcces() == 1) {
        		accesValueTextView.setText(getActivity().getString(R.string.A_pied_uniquement_long));
        	}
        	else if (point.getAcces() == 2) {
        		accesValueTextView.setText(getActivity().getString(R.string.A_pied_uniquement_court));
        	}
        	else if (point.getAcces() == 3) {
        		accesValueTextView.setText(getActivity().getString(R.string.Chemin_de_campagne_accidente));
        	}
        	else if (point.getAcces() == 4) {
        		accesValueTextView.setText(getActivity().getString(R.string.Chemin_de_campagne_carrossable));
        	}
        	else if (point.getAcces() == 5) {
        		accesValueTextView.setText(getActivity().getString(R.string.Par_la_route));
        	}
        }
        
        

        TextView reseauValueTextView = (TextView) getView().findViewById(R.id.reseauValueTextView);
        LinearLayout reseauLayout = (LinearLayout) getView().findViewById(R.id.reseauLayout);
        // Network code 0 hides the row. Codes 1 to 4 map to connectivite_0 to connectivite_3, so
        // each string index is one less than the code.
        if (point.getReseau() == 0) {
        	reseauLayout.setVisibility(View.GONE);
        }
        else {
        	reseauLayout.setVisibility(View.VISIBLE);
        	if (point.getReseau() == 1) {
        		reseauValueTextView.setText(getActivity().getString(R.string.connectivite_0));
        	}
        	else if (point.getReseau() == 2) {
        		reseauValueTextView.setText(getActivity().getString(R.string.connectivite_1));
        	}
        	else if (point.getReseau() == 3) {
        		reseauValueTextView.setText(getActivity().getString(R.string.connectivite_2));
        	}
        	else if (point.getReseau() == 4) {
        		reseauValueTextView.setText(getActivity().getString(R.string.connectivite_3));
        	}
        }
        
        
        
        
        TextView lumiereValueTextView = (TextView) getView().findViewById(R.id.lumiereValueTextView);
        // 0 means no and 1 means yes. Any other value leaves the layout's default text.
        if (point.getLumiere() == 0) {
        	lumiereValueTextView.setText(getActivity().getString(R.string.non));
        }
        else if (point.getLumiere() == 1) {
        	lumiereValueTextView.setText(getActivity().getString(R.string.oui));
        }
        
        
        TextView abriValueTextView = (TextView) getView().findViewById(R.id.abriValueTextView);
        // Same 0/1 mapping as lumiere, for shelter.
        if (point.getAbrite() == 0) {
        	abriValueTextView.setText(getActivity().getString(R.string.non));
        }
        else if (point.getAbrite() == 1) {
        	abriValueTextView.setText(getActivity().getString(R.string.oui));
        }
        
        
        
        TextView usersValueTextView = (TextView) getView().findViewById(R.id.usersValueTextView);
    	LinearLayout usersLayout = (LinearLayout) getView().findViewById(R.id.usersLayout);
        // Only the number of pseudos is shown. The row is hidden when the list is null or empty.
        if (point.getArrayOfPseudos() != null && point.getArrayOfPseudos().size() != 0) {
        	usersLayout.setVisibility(View.VISIBLE);
        	usersValueTextView.setText("" + point.getArrayOfPseudos().size());
        }
        else {
        	usersLayout.setVisibility(View.GONE);
        }
        
        // The listener is attached even when the row is hidden. It passes the same list object to
        // the users screen, which is pushed onto the host's stack.
        usersLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {            		
        		ICElectricPointUsers electricPointUsers = new ICElectricPointUsers();
        		electricPointUsers.users = point.getArrayOfPseudos();
        		((ICMainActivity) getActivity()).pushFragment(electricPointUsers, true);
			}
		});
        
        
        // The header stays hidden when there are no comments. Otherwise one row per comment is
        // appended, and the header is prefixed with two spaces.
        if (point.getArrayOfCommentaires() != null && point.getArrayOfCommentaires().size() > 0) {
        	LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        	
        	for (ICElectricCommentaire commentaire : point.getArrayOfCommentaires()) {
        		// Inflating with a null parent means the row's own root layout_* attributes are
        		// ignored, so addView applies the container's default layout params.
        		View view1 = layoutInflater.inflate(R.layout.row_electric_commentaire, null);
        		TextView pseudoTextView = (TextView) view1.findViewById(R.id.pseudoTextView);
        		TextView textTextView = (TextView) view1.findViewById(R.id.textTextView);
            	pseudoTextView.setText(commentaire.getPseudo());
            	textTextView.setText(commentaire.getCommentaire());
            	commentairesLayout.addView(view1);
            }
        	TextView commentairesHeaderTextView = (TextView) getView().findViewById(R.id.commentairesHeaderTextView);
        	commentairesHeaderTextView.setVisibility(View.VISIBLE);
        	commentairesHeaderTextView.setText("  " + getActivity().getString(R.string.commentaires));
        }
        
        
        // The photos go into a horizontal RecyclerView through ICElectricPhotoAdapter. The header
        // appears only when at least one photo was parsed.
        if (point.getArrayOfPhotos() != null && point.getArrayOfPhotos().size() > 0) {
        	
        	TextView photosHeaderTextView = (TextView) getView().findViewById(R.id.photosHeaderTextView);
        	photosHeaderTextView.setVisibility(View.VISIBLE);
        	photosHeaderTextView.setText("  " + getActivity().getString(R.string.Photos_prises_ici));
        	LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
			RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.photosLayout);
			recyclerView.setLayoutManager(llm);
			ICElectricPhotoAdapter myAdapter = new ICElectricPhotoAdapter(getActivity(), point.getArrayOfPhotos());
			recyclerView.setAdapter(myAdapter);

        }
        
        
        TextView descTextView = (TextView) getView().findViewById(R.id.descTextView);
        // The description is set last, just before the content is revealed.
        descTextView.setText(point.getInfos());
        
        // Revealing the content only now keeps it hidden while the views above are being filled.
        generalLayout.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * After a rotation, the direction images and their strip are resized to the new screen width
	 * using the same quarter-width, 640:480 height rule as loadPoint. The landscape and portrait
	 * branches do the same thing, and any other orientation changes nothing.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// nordImageView is non-null only after loadPoint took the four-image branch. That also
		// guarantees the other three views and cardinauxLayout were assigned.
		if (nordImageView != null) {
			
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				int imageSize = (((ICUtils.getScreenWidth(getActivity())/4) * 480) / 640);
				LinearLayout.LayoutParams nordLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageSize);
				nordLayoutParams.weight = 1;
				nordImageView.setLayoutParams(nordLayoutParams);
				LinearLayout.LayoutParams estLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageSize);
				estLayoutParams.weight = 1;
				estImageView.setLayoutParams(estLayoutParams);
				LinearLayout.LayoutParams sudLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageSize);
				sudLayoutParams.weight = 1;
				sudImageView.setLayoutParams(sudLayoutParams);
				LinearLayout.LayoutParams ouestLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageSize);
				ouestLayoutParams.weight = 1;
				ouestImageView.setLayoutParams(ouestLayoutParams);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, imageSize);
				cardinauxLayout.setLayoutParams(layoutParams);
			} 
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				//show portrait version
				int imageSize = (((ICUtils.getScreenWidth(getActivity())/4) * 480) / 640);
				LinearLayout.LayoutParams nordLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageSize);
				nordLayoutParams.weight = 1;
				nordImageView.setLayoutParams(nordLayoutParams);
				LinearLayout.LayoutParams estLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageSize);
				estLayoutParams.weight = 1;
				estImageView.setLayoutParams(estLayoutParams);
				LinearLayout.LayoutParams sudLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageSize);
				sudLayoutParams.weight = 1;
				sudImageView.setLayoutParams(sudLayoutParams);
				LinearLayout.LayoutParams ouestLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageSize);
				ouestLayoutParams.weight = 1;
				ouestImageView.setLayoutParams(ouestLayoutParams);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, imageSize);
				cardinauxLayout.setLayoutParams(layoutParams);
			}
			
		}
		
		
	}
	
	/**
	 * Removes the child map fragment if present. commitAllowingStateLoss lets this run even after
	 * the host's state has been saved, at the cost of the removal not being restored.
	 */
	public void destroyMap() {
		SupportMapFragment frag = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.pointMapView));	
		if (frag != null) {
			getChildFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
		}
	}
	
	/**
	 * Puts back the title saved by loadPoint, then removes the child map fragment in the same way
	 * as destroyMap.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		
		((ICMainActivity) getActivity()).setTitle(lastTitle);
		
		
		SupportMapFragment frag =((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.pointMapView));	
		if (frag != null) {
			getChildFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
		}
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	/********************************/
	/************ MAP ***************/
	/********************************/
	private ICLayer layerFoudre;
	private TileOverlay currentTileOverlayFoudre;
	/**
	 * Builds a signed tile URL for the lightning layer at the given time and shows it on the map
	 * at z-index 5, replacing any previous lightning overlay. layerFoudre and googleMap must both
	 * be set. A token is signed from the layer's keys and the time, then the layer's tilesDate
	 * template is filled with the time parts and the token.
	 */
	public void loadTileFoudreForYear(int year, int month, int day, int hour, int minute) {
    	
    	// etape 1 : calculee un token valide    	
    	String tilesDate = layerFoudre.getTilesDate();
		// The signed text is key1, a space, param, the year, the two-digit month, a space, key2, a
		// space, the two-digit day, the two-digit hour, a space, then key3. With month 3, day 5
		// and hour 9, the middle reads year + "03 " + key2 + " 0509 ". The minute never enters the
		// token.
		String chunkToSign = "";
		chunkToSign += layerFoudre.getKey1() + " ";
		chunkToSign += layerFoudre.getParam();
		chunkToSign += year;
		
		chunkToSign += "";
		// Months below 10 get a leading zero so the field is always two digits; month 3 becomes
		// "03" and month 11 stays "11".
		if (month < 10) {
			chunkToSign += "0" + month;
		}
		else {
			chunkToSign += month;
		}
		chunkToSign += " ";
		chunkToSign += layerFoudre.getKey2();
		chunkToSign += " ";
		if (day < 10) {
			chunkToSign += "0" + day;
		}
		else {
			chunkToSign += day;
		}
		chunkToSign += "";
		
		if (hour < 10) {
			chunkToSign += "0" + hour;
		}
		else {
			chunkToSign += hour;
		}
		chunkToSign += " ";
		
		
		chunkToSign += layerFoudre.getKey3();
		
		// If md5 returns the usual 32 hex digits, those become 16 bytes. Base64 with flag 2, which
		// is NO_WRAP, turns them into 24 characters ending in "==". The replacements then give the
		// URL-safe alphabet, and dropping the padding leaves 22 characters.
		final String md5chunk = ICUtils.md5(chunkToSign);
		final String token = (Base64.encodeToString(ICUtils.hexStringToByteArray(md5chunk), 2)).replace("+", "-").replace("/", "_").replace("=", "");

	
		// Template placeholders are filled with zero-padded values. presuff collects the same
		// values as "yyyy/MM/dd HH:mm"; with month 3, day 5, hour 9 and minute 7, it ends in
		// "/03/05 09:07".
		tilesDate = tilesDate.replace("{year}", "" + year);
		
		String presuff = "" + year + "/";
						
		if (month < 10) {
			tilesDate = tilesDate.replace("{month}", "0" + month);
			presuff += "0" + month + "/";
		}
		else {
			tilesDate = tilesDate.replace("{month}", "" + month);
			presuff += month + "/";
		}
		
		if (day < 10) {
			tilesDate = tilesDate.replace("{day}", "0" + day);
			presuff += "0" + day;
		}
		else {
			tilesDate = tilesDate.replace("{day}", "" + day);
			presuff += day;
		}
		presuff += " ";
		
		if (hour < 10) {
			tilesDate = tilesDate.replace("{hour}", "0" + hour);
			presuff += "0" + hour + ":";
		}
		else {
			tilesDate = tilesDate.replace("{hour}", "" + hour);
			presuff += hour + ":";
		}
		
		if (minute < 10) {
			tilesDate = tilesDate.replace("{minute}", "0" + minute);
			presuff += "0" + minute;
		}
		else {
			tilesDate = tilesDate.replace("{minute}", "" + minute);
			presuff += minute;
		}
		
		// etape 2 : inserer le token dans l'url
		tilesDate = tilesDate.replace("{md5}", token);
		
		// The filled template is copied to a final variable so the tile provider's anonymous class
		// can read it. Only {z}, {x} and {y} are left for getTileUrl.
		final String templateFinal = tilesDate;

		
		
		// The parse reads presuff in the device's default time zone.
		SimpleDateFormat dateFormatSource = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		Date date = null;
		try {
			date = dateFormatSource.parse(presuff);
		} 
		catch (ParseException e) {}
		
		// getOffset returns milliseconds, and dividing by 1000 gives seconds. An offset of 3600000
		// ms gives 3600, which turns 09:07 into 10:07. The offset is taken for the current
		// instant, not for the tile's own time.
		int timezoneOffset = TimeZone.getDefault().getOffset(new Date().getTime())/1000;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.SECOND, timezoneOffset);
		Date newDate = cal.getTime();
		
		// The words around the date come from string resources and are quoted so that
		// SimpleDateFormat prints them literally.
		SimpleDateFormat dateFormatDestination = new SimpleDateFormat("'" + getString(R.string.le) + "' dd/MM/yyyy '" + getString(R.string.a) + "' HH:mm");
		String convertedDate = dateFormatDestination.format(newDate);
		
		// Tiles are requested at 512 by 512 pixels, and the provider builds one URL per tile.
		UrlTileProvider tileProvider = new UrlTileProvider(512, 512) {
	        @Override
	        public URL getTileUrl(int x, int y, int z) {
	        	String mTileUrl = templateFinal;
	        	// {z}, {x} and {y} become %d, and format fills them in the order z, x, y. The
	        	// placeholders must therefore appear in that order in the template, and any other
	        	// percent sign in it would be read as a format specifier.
	        	String url = String.format(mTileUrl.replace("{z}", "%d").replace("{x}", "%d").replace("{y}", "%d"), z, x, y);

                try {
                    return new URL(url);
                } 
                catch (MalformedURLException e) {
                    // A malformed URL is turned into an AssertionError rather than a null, so a
                    // bad template fails loudly on the tile-loading call.
                    throw new AssertionError(e);
                }
	        }
		};
		
		TileOverlay newTileOverlay = null;
		
		ICAppPreferences  preferences = new ICAppPreferences(activity);
		// The canvas-wrapped provider is used when the pref "tuiles_hd" is "ok", or when that pref
		// is unset and the screen density is at least DENSITY_HIGH. Any other stored value selects
		// the plain provider.
		if ((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && preferences.getVariable("tuiles_hd") == null) || "ok".equals(preferences.getVariable("tuiles_hd"))) {
			// construire un canvas provider
			CanvasTileProvider canvasTileProvider = new CanvasTileProvider(tileProvider);
			// z-index 5 puts lightning above the radar (4), satellite (3) and dew (2) overlays.
			newTileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(canvasTileProvider).zIndex(5));
		}
		else {
			newTileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).zIndex(5));
		}
		
		
		// remove previous tile overlay
		if (currentTileOverlayFoudre != null) {
			currentTileOverlayFoudre.remove();
		}
		
		// save the tile overlay
		currentTileOverlayFoudre = newTileOverlay;
		
    }
	
	/**
	 * Fixed tile source that formats z, x and y straight into a constant host path, with no layer
	 * record and no token.
	 */
	TileProvider tileRadarProvider = new UrlTileProvider(512, 512) {
        @Override
        public URL getTileUrl(int x, int y, int z) {

        	String url = String.format("https://tempsreel.caldarix.net/secureHD/m:sat/%d/%d/%d", z, x, y);
 
            try {
                return new URL(url);
            } 
            catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
        }
    };
    
    private ICLayer layerRadar;
	private TileOverlay currentTileOverlayRadar;
	/**
	 * Same steps as loadTileFoudreForYear but for the radar record, with the overlay drawn at
	 * z-index 4 and kept in currentTileOverlayRadar. layerRadar and googleMap must be set before
	 * the call.
	 */
	public void loadTileRadarForYear(int year, int month, int day, int hour, int minute) {
    	// etape 1 : calculee un token valide    	
    	String tilesDate = layerRadar.getTilesDate();
		String chunkToSign = "";
		chunkToSign += layerRadar.getKey1() + " ";
		chunkToSign += layerRadar.getParam();
		chunkToSign += year;
		
		chunkToSign += "";
		if (month < 10) {
			chunkToSign += "0" + month;
		}
		else {
			chunkToSign += month;
		}
		chunkToSign += " ";
		chunkToSign += layerRadar.getKey2();
		chunkToSign += " ";
		if (day < 10) {
			chunkToSign += "0" + day;
		}
		else {
			chunkToSign += day;
		}
		chunkToSign += "";
		
		if (hour < 10) {
			chunkToSign += "0" + hour;
		}
		else {
			chunkToSign += hour;
		}
		chunkToSign += " ";
		
		
		chunkToSign += layerRadar.getKey3();
		
		// The same MD5, NO_WRAP Base64, URL-safe alphabet and stripped padding as the lightning
		// token; only the keys and param differ.
		final String md5chunk = ICUtils.md5(chunkToSign);
		final String token = (Base64.encodeToString(ICUtils.hexStringToByteArray(md5chunk), 2)).replace("+", "-").replace("/", "_").replace("=", "");

	
		tilesDate = tilesDate.replace("{year}", "" + year);
		
		String presuff = "" + year + "/";
						
		if (month < 10) {
			tilesDate = tilesDate.replace("{month}", "0" + month);
			presuff += "0" + month + "/";
		}
		else {
			tilesDate = tilesDate.replace("{month}", "" + month);
			presuff += month + "/";
		}
		
		if (day < 10) {
			tilesDate = tilesDate.replace("{day}", "0" + day);
			presuff += "0" + day;
		}
		else {
			tilesDate = tilesDate.replace("{day}", "" + day);
			presuff += day;
		}
		presuff += " ";
		
		if (hour < 10) {
			tilesDate = tilesDate.replace("{hour}", "0" + hour);
			presuff += "0" + hour + ":";
		}
		else {
			tilesDate = tilesDate.replace("{hour}", "" + hour);
			presuff += hour + ":";
		}
		
		if (minute < 10) {
			tilesDate = tilesDate.replace("{minute}", "0" + minute);
			presuff += "0" + minute;
		}
		else {
			tilesDate = tilesDate.replace("{minute}", "" + minute);
			presuff += minute;
		}
		
		// etape 2 : inserer le token dans l'url
		tilesDate = tilesDate.replace("{md5}", token);
		
		final String templateFinal = tilesDate;

		
		
		SimpleDateFormat dateFormatSource = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		Date date = null;
		try {
			date = dateFormatSource.parse(presuff);
		} 
		catch (ParseException e) {}
		
		// Same time-zone shift as the lightning layer: the current offset in seconds is added to
		// the parsed time.
		int timezoneOffset = TimeZone.getDefault().getOffset(new Date().getTime())/1000;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.SECOND, timezoneOffset);
		Date newDate = cal.getTime();
		
		SimpleDateFormat dateFormatDestination = new SimpleDateFormat("'" + getString(R.string.le) + "' dd/MM/yyyy '" + getString(R.string.a) + "' HH:mm");
		String convertedDate = dateFormatDestination.format(newDate);
		
		UrlTileProvider tileProvider = new UrlTileProvider(512, 512) {
	        @Override
	        public URL getTileUrl(int x, int y, int z) {
	        	String mTileUrl = templateFinal;
	        	// The same z, x, y order rule applies to the radar template.
	        	String url = String.format(mTileUrl.replace("{z}", "%d").replace("{x}", "%d").replace("{y}", "%d"), z, x, y);

                try {
                    return new URL(url);
                } 
                catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
	        }
		};
		
		TileOverlay newTileOverlay = null;
		ICAppPreferences  preferences = new ICAppPreferences(activity);
        if ((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && preferences.getVariable("tuiles_hd") == null) || "ok".equals(preferences.getVariable("tuiles_hd"))) {
        	// construire un canvas provider
    		CanvasTileProvider canvasTileProvider = new CanvasTileProvider(tileProvider);
    		// z-index 4 places radar under lightning and above satellite and dew.
    		newTileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(canvasTileProvider).zIndex(4));
        }
        else {
        	// The new overlay is added before the old one is removed, so between the two calls
        	// both are on the map.
        	newTileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).zIndex(4));
        }
        
        // remove previous tile overlay
 		if (currentTileOverlayRadar != null) {
 			currentTileOverlayRadar.remove();
 		}
 		
 		// save the tile overlay
 		currentTileOverlayRadar = newTileOverlay;
 		
    }
    
    private ICLayer layerSatellite;
 	private TileOverlay currentTileOverlaySatellite;
 	/**
 	 * Same steps for the satellite record, drawn at z-index 3 and kept in
 	 * currentTileOverlaySatellite. layerSatellite and googleMap must be set before the call.
 	 */
 	public void loadSatTileForYear(int year, int month, int day, int hour, int minute) {
     	// etape 1 : calculee un token valide    	
     	String tilesDate = layerSatellite.getTilesDate();
 		String chunkToSign = "";
 		chunkToSign += layerSatellite.getKey1() + " ";
 		chunkToSign += layerSatellite.getParam();
 		chunkToSign += year;
 		
 		chunkToSign += "";
 		if (month < 10) {
 			chunkToSign += "0" + month;
 		}
 		else {
 			chunkToSign += month;
 		}
 		chunkToSign += " ";
 		chunkToSign += layerSatellite.getKey2();
 		chunkToSign += " ";
 		if (day < 10) {
 			chunkToSign += "0" + day;
 		}
 		else {
 			chunkToSign += day;
 		}
 		chunkToSign += "";
 		
 		if (hour < 10) {
 			chunkToSign += "0" + hour;
 		}
 		else {
 			chunkToSign += hour;
 		}
 		chunkToSign += " ";
 		
 		
 		chunkToSign += layerSatellite.getKey3();
 		
 		final String md5chunk = ICUtils.md5(chunkToSign);
 		// Token built the same way as for the other layers, from the satellite record's keys and
 		// param.
 		final String token = (Base64.encodeToString(ICUtils.hexStringToByteArray(md5chunk), 2)).replace("+", "-").replace("/", "_").replace("=", "");
 
 	
 		tilesDate = tilesDate.replace("{year}", "" + year);
 		
 		String presuff = "" + year + "/";
 						
 		if (month < 10) {
 			tilesDate = tilesDate.replace("{month}", "0" + month);
 			presuff += "0" + month + "/";
 		}
 		else {
 			tilesDate = tilesDate.replace("{month}", "" + month);
 			presuff += month + "/";
 		}
 		
 		if (day < 10) {
 			tilesDate = tilesDate.replace("{day}", "0" + day);
 			presuff += "0" + day;
 		}
 		else {
 			tilesDate = tilesDate.replace("{day}", "" + day);
 			presuff += day;
 		}
 		presuff += " ";
 		
 		if (hour < 10) {
 			tilesDate = tilesDate.replace("{hour}", "0" + hour);
 			presuff += "0" + hour + ":";
 		}
 		else {
 			tilesDate = tilesDate.replace("{hour}", "" + hour);
 			presuff += hour + ":";
 		}
 		
 		if (minute < 10) {
 			tilesDate = tilesDate.replace("{minute}", "0" + minute);
 			presuff += "0" + minute;
 		}
 		else {
 			tilesDate = tilesDate.replace("{minute}", "" + minute);
 			presuff += minute;
 		}
 		
 		// etape 2 : inserer le token dans l'url
 		tilesDate = tilesDate.replace("{md5}", token);
 		
 		final String templateFinal = tilesDate;

 		
 		
 		SimpleDateFormat dateFormatSource = new SimpleDateFormat("yyyy/MM/dd HH:mm");
 		Date date = null;
 		try {
 			date = dateFormatSource.parse(presuff);
 		} 
 		catch (ParseException e) {}
 		
 		// Same current-offset shift applied to the satellite time.
 		int timezoneOffset = TimeZone.getDefault().getOffset(new Date().getTime())/1000;
 		Calendar cal = Calendar.getInstance();
 		cal.setTime(date);
 		cal.add(Calendar.SECOND, timezoneOffset);
 		Date newDate = cal.getTime();
 		
 		SimpleDateFormat dateFormatDestination = new SimpleDateFormat("'" + getString(R.string.le) + "' dd/MM/yyyy '" + getString(R.string.a) + "' HH:mm");
 		String convertedDate = dateFormatDestination.format(newDate);
 		
 		UrlTileProvider tileProvider = new UrlTileProvider(512, 512) {
 	        @Override
 	        public URL getTileUrl(int x, int y, int z) {
 	        	String mTileUrl = templateFinal;
 	        	// Satellite tiles follow the same z, x, y placeholder order.
 	        	String url = String.format(mTileUrl.replace("{z}", "%d").replace("{x}", "%d").replace("{y}", "%d"), z, x, y);

                try {
                    return new URL(url);
                } 
                catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
 	        }
 		};
 		
 		TileOverlay newTileOverlay = null;
		ICAppPreferences  preferences = new ICAppPreferences(activity);
 		if ((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && preferences.getVariable("tuiles_hd") == null) || "ok".equals(preferences.getVariable("tuiles_hd"))) {
 			// construire un canvas provider
 			CanvasTileProvider canvasTileProvider = new CanvasTileProvider(tileProvider);
 			// z-index 3 places satellite above dew and below radar and lightning.
 			newTileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(canvasTileProvider).zIndex(3));
 		}
 		else {
 			newTileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).zIndex(3));
 		}
 		
 		
 		// remove previous tile overlay
		if (currentTileOverlaySatellite != null) {
			currentTileOverlaySatellite.remove();
		}
		
		// save the tile overlay
		currentTileOverlaySatellite = newTileOverlay;
		
     }
    
    private ICLayer layerRosee;
 	private TileOverlay currentTileOverlayRosee;
 	/**
 	 * Same steps for the dew layer, drawn at z-index 2, the lowest of the four, and kept in
 	 * currentTileOverlayRosee. layerRosee and googleMap must be set before the call.
 	 */
 	public void loadRoseeTileForYear(int year, int month, int day, int hour, int minute) {
     	// etape 1 : calculee un token valide    	
     	String tilesDate = layerRosee.getTilesDate();
 		String chunkToSign = "";
 		chunkToSign += layerRosee.getKey1() + " ";
 		chunkToSign += layerRosee.getParam();
 		chunkToSign += year;
 		
 		chunkToSign += "";
 		if (month < 10) {
 			chunkToSign += "0" + month;
 		}
 		else {
 			chunkToSign += month;
 		}
 		chunkToSign += " ";
 		chunkToSign += layerRosee.getKey2();
 		chunkToSign += " ";
 		if (day < 10) {
 			chunkToSign += "0" + day;
 		}
 		else {
 			chunkToSign += day;
 		}
 		chunkToSign += "";
 		
 		if (hour < 10) {
 			chunkToSign += "0" + hour;
 		}
 		else {
 			chunkToSign += hour;
 		}
 		chunkToSign += " ";
 		
 		
 		chunkToSign += layerRosee.getKey3();
 		
 		final String md5chunk = ICUtils.md5(chunkToSign);
 		// Token built the same way from the dew record's keys and param.
 		final String token = (Base64.encodeToString(ICUtils.hexStringToByteArray(md5chunk), 2)).replace("+", "-").replace("/", "_").replace("=", "");

 	
 		tilesDate = tilesDate.replace("{year}", "" + year);
 		
 		String presuff = "" + year + "/";
 						
 		if (month < 10) {
 			tilesDate = tilesDate.replace("{month}", "0" + month);
 			presuff += "0" + month + "/";
 		}
 		else {
 			tilesDate = tilesDate.replace("{month}", "" + month);
 			presuff += month + "/";
 		}
 		
 		if (day < 10) {
 			tilesDate = tilesDate.replace("{day}", "0" + day);
 			presuff += "0" + day;
 		}
 		else {
 			tilesDate = tilesDate.replace("{day}", "" + day);
 			presuff += day;
 		}
 		presuff += " ";
 		
 		if (hour < 10) {
 			tilesDate = tilesDate.replace("{hour}", "0" + hour);
 			presuff += "0" + hour + ":";
 		}
 		else {
 			tilesDate = tilesDate.replace("{hour}", "" + hour);
 			presuff += hour + ":";
 		}
 		
 		if (minute < 10) {
 			tilesDate = tilesDate.replace("{minute}", "0" + minute);
 			presuff += "0" + minute;
 		}
 		else {
 			tilesDate = tilesDate.replace("{minute}", "" + minute);
 			presuff += minute;
 		}
 		
 		// etape 2 : inserer le token dans l'url
 		tilesDate = tilesDate.replace("{md5}", token);
 		
 		final String templateFinal = tilesDate;

 		
 		
 		SimpleDateFormat dateFormatSource = new SimpleDateFormat("yyyy/MM/dd HH:mm");
 		Date date = null;
 		try {
 			date = dateFormatSource.parse(presuff);
 		} 
 		catch (ParseException e) {}
 		
 		// Same current-offset shift for the dew time.
 		int timezoneOffset = TimeZone.getDefault().getOffset(new Date().getTime())/1000;
 		Calendar cal = Calendar.getInstance();
 		cal.setTime(date);
 		cal.add(Calendar.SECOND, timezoneOffset);
 		Date newDate = cal.getTime();
 		
 		SimpleDateFormat dateFormatDestination = new SimpleDateFormat("'" + getString(R.string.le) + "' dd/MM/yyyy '" + getString(R.string.a) + "' HH:mm");
 		String convertedDate = dateFormatDestination.format(newDate);
 		
 		UrlTileProvider tileProvider = new UrlTileProvider(512, 512) {
 	        @Override
 	        public URL getTileUrl(int x, int y, int z) {
 	        	String mTileUrl = templateFinal;

 	        	// Dew tiles follow the same z, x, y placeholder order.
 	        	String url = String.format(mTileUrl.replace("{z}", "%d").replace("{x}", "%d").replace("{y}", "%d"), z, x, y);
                
                try {
                    return new URL(url);
                } 
                catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
 	        }
 		};
 		
 		TileOverlay newTileOverlay = null;
 		ICAppPreferences  preferences = new ICAppPreferences(activity);
        if ((ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH && preferences.getVariable("tuiles_hd") == null) || "ok".equals(preferences.getVariable("tuiles_hd"))) {
 			// construire un canvas provider
 			CanvasTileProvider canvasTileProvider = new CanvasTileProvider(tileProvider);
 			// z-index 2 keeps dew under every other layer.
 			newTileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(canvasTileProvider).zIndex(2));
 		}
 		else {
 			newTileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).zIndex(2));
 		}
 		
 		
 		// remove previous tile overlay
		if (currentTileOverlayRosee != null) {
			// The previous dew overlay is removed only after the new one has been added, and then
			// the new overlay becomes the current one.
			currentTileOverlayRosee.remove();
		}
		
		// save the tile overlay
		currentTileOverlayRosee = newTileOverlay;
		
     }
    
    
	/********************************/
	/************ END MAP ***********/
	/********************************/
}
