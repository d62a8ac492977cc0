/*
 * Shows the detail of one observation picked on a map, either a regular observation or a webcam.
 * Attaching and creating the activity configure the shared image loader and open a progress
 * dialog; for types TC, MA and WC, initViews then starts GetObservation, which parses the
 * web-service JSON into detailObservation and calls loadUI to fill the layout. Like and unlike
 * each run their own task, show a result dialog and then start GetObservation again, so the whole
 * layout is rebuilt from fresh data. For webcams, the frames of the "animation" array are
 * prefetched into the disk cache and played one per second while isPlaying is true.
 * carteObservation must be set before the view is created, because initViews reads it at once.
 */
package fr.caldarix.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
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
import fr.caldarix.imageslider.IRTouchImageView;
import fr.caldarix.models.ICAccueilLivePicto;
import fr.caldarix.models.ICCarteObservation;
import fr.caldarix.models.ICDetailObservation;
import fr.caldarix.models.ICDetailObservationUser;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICObservationsWebServices;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose state is shared between the UI thread, the web-service tasks and the webcam
 * playback loop; the fields below are written by those tasks and read by click listeners.
 */
public class ICDetailObsFragment extends Fragment{

	/* -------------------- PRIVATE -------------------- */
	private ICMainActivity activity;
	/**
	 * Parsed observation, null until the first successful GetObservation; each later successful
	 * fetch replaces it with a new object, and loadUI and every listener read this field, never a
	 * copy.
	 */
	private ICDetailObservation detailObservation;

	/**
	 * Webcam playback flag, toggled by the play button; displayWebCam checks it on each tick, so
	 * setting it to false ends the loop at the next scheduled call.
	 */
	private boolean isPlaying;
	private ImageView btnPlayImageView;
	/**
	 * Index of the webcam frame in the "animation" array now shown; DownloadAllImages resets it to
	 * 0 and displayWebCam advances it and wraps it back to 0 after the last frame.
	 */
	private int cptWebcam;
	/**
	 * Counts the webcam frames that were not in the disk cache when loadUI ran, so were sent to
	 * the image loader; cptImageDownloaded rises once per finished, failed or cancelled load of
	 * those frames.
	 */
	private int cptImageToDownload;
	private int cptImageDownloaded;
	private ImageView photoImageView;

	/**
	 * Shared ImageLoader singleton, initialised in onActivityCreated; it must be set before loadUI
	 * or any task uses it.
	 */
	private ImageLoader imageLoader;

	/**
	 * Observation chosen on the map, assigned from outside before the fragment is shown; its type
	 * selects the layout and its station id is the key sent to every web-service call.
	 */
	public ICCarteObservation carteObservation;
	/**
	 * Title to restore on the activity when this view is destroyed, because loadUI replaces the
	 * activity title with the city name.
	 */
	private String lastTitle;
	/**
	 * Map handle, set by whichever getMapAsync callback runs; loadUI sets the camera and marker
	 * inside its own callback, so it does not depend on the earlier assignment.
	 */
	private GoogleMap googleMap;
	private RelativeLayout generalLayout;
	/**
	 * Progress dialog shared by all tasks; likeAction and unlikeAction replace it with a new
	 * dialog, and each task's onPostExecute dismisses whichever dialog the field holds at that
	 * moment.
	 */
	private ProgressDialog progressDialog;



	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the fragment is attached to any other activity
		// type; back, pushFragment and setTitle are reached through this reference.
		activity = (ICMainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_detail_obs, container, false);

	}

	/**
	 * Runs after the view exists, so initViews can look up child views and the child map fragment
	 * here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)  {
		super.onActivityCreated(savedInstanceState) ;

		// ----------------------------- //

		// Create global configuration and initialize ImageLoader with this configuration
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// RGB_565 stores two bytes per pixel instead of four, WeakMemoryCache lets the garbage
		// collector reclaim cached bitmaps, and the disk cache is capped at 100 * 1024 * 1024 =
		// 104,857,600 bytes; with EXACTLY, images are decoded to the target view size.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
				.defaultDisplayImageOptions(defaultOptions)
				.memoryCache(new WeakMemoryCache())
				.discCacheSize(100 * 1024 * 1024)
				.build();

		// getInstance returns a process-wide singleton, so this configuration is the one every
		// later displayImage and loadImage call in this fragment relies on.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);

		// ----------------------------- //

		initViews();

	}

	/**
	 * Rafraichit la vue
	 */
	@Override
	public void onResume(){
		super.onResume();

		// The back listener is registered on every resume, which replaces the previous listener,
		// so one click always triggers exactly one activity.back call.
		loadActionBar();

	}

	/**
	 * Permet de charger la barre d'action principale
	 */
	private void loadActionBar(){

		/*
		 * On met à jour la barre d'action
		 */

		//Titre

		TextView fragmentTitleTextView = (TextView)this.getView().findViewById(R.id.fragmentTitleTextView);

		//Bouton de retour

		ImageView backImageView = (ImageView)this.getView().findViewById(R.id.backImageView);
		// activity.back(true) hands navigation to the main activity; onDestroyView then restores
		// the title and stops webcam playback.
		backImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Back
				activity.back(true);

			}
		});

	}

	/* 
	 * RENDU DE LA VUE
	 */
	/**
	 * Initialisation de la vue
	 */
	public void initViews(){

		// The map view belongs to the child fragment manager, which is why it is looked up there
		// and not through the activity's manager.
		SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.mapDetailObsView);
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				googleMap = map;
			}
		});


		// The layout stays hidden until loadUI has data to show, so empty placeholders never flash
		// on screen.
		generalLayout = (RelativeLayout)this.getView().findViewById(R.id.generalLayout);
		generalLayout.setVisibility(View.INVISIBLE);

		// Init loading fragment
		progressDialog = new ProgressDialog(this.getActivity());
		// This dialog is dismissed in GetObservation.onPostExecute; for any type other than TC, MA
		// or WC no task starts, so the dialog stays open and the layout stays invisible.
		progressDialog.setMessage(this.getString(R.string.chargement_en_cours));
		progressDialog.show();

		// Saved before loadUI changes the activity title to the city, so onDestroyView can put
		// this title back.
		lastTitle = this.getString(R.string.observations);

        // On charge la description de l'observation
		if(carteObservation.getType().equals("TC") || carteObservation.getType().equals("MA")  || carteObservation.getType().equals("WC") ){
			// stationParam must be set before startTask, because doInBackground passes it to the
			// web service as the observation id.
			GetObservation getObservation = new GetObservation();
			getObservation.stationParam = carteObservation.getIdStation();
			getObservation.startTask();
		}

	}

	/**
	 * load UI for the observation (normal or webcam)
	 */
	public void loadUI() {
		// Shown first, then filled; the branch below chooses the full observation layout for every
		// type except WC and a reduced webcam layout for WC.
		generalLayout.setVisibility(View.VISIBLE);

		// Both typefaces are loaded from the app assets on every call, including each rebuild
		// after a like or unlike.
		Typeface face_reg = Typeface.createFromAsset(getActivity().getAssets(),"fonts/exo-regular.ttf");
		Typeface face_bold = Typeface.createFromAsset(getActivity().getAssets(),"fonts/exo-bold.ttf");

		// Actualisation du titre
		if(detailObservation != null && detailObservation.getCity() != null){
			// The activity title shows the city only when one was parsed; otherwise the previous
			// title stays.
			ICMainActivity mainactivity = (ICMainActivity)getActivity();
			mainactivity.setTitle(detailObservation.getCity());
		}

		// For types other than WC this branch shows pictos, user, likes, text, extra values, photo
		// and map, with the play button hidden.
		if(!carteObservation.getType().equals("WC")){

			// Image fond
			ImageView fondImageView = (ImageView)this.getView().findViewById(R.id.fondImageView);
			if(detailObservation.getImageFond() != null && detailObservation.getImageFond().length() > 0){
				// "PeuNuageux" is renamed to "PeuNuageuxTemps" before lookup, and the name is
				// lowercased, so this case resolves to the drawable named "peunuageuxtemps"; the
				// rename is stored back into detailObservation.
				if(detailObservation.getImageFond().equals("PeuNuageux"))
					detailObservation.setImageFond("PeuNuageuxTemps");
				// The drawable is found by name at run time, so every possible image_fond value
				// needs a drawable whose name is its lowercase form.
				fondImageView.setImageResource(getResources().getIdentifier(detailObservation.getImageFond().toLowerCase(), "drawable", getActivity().getPackageName()));

			}

			// Picto
			ImageView pictoImageView = (ImageView)this.getView().findViewById(R.id.pictoImageView);
			TextView pictoValueTextView = (TextView)this.getView().findViewById(R.id.pictoValueTextView);
			// Picto 0 is the main one shown at the top next to the background; pictos 1 and above
			// go into the value grid further down.
			if(detailObservation.getPictos() != null && detailObservation.getPictos().size() > 0){
				imageLoader.displayImage(detailObservation.getPictos().get(0).getPicto(), pictoImageView);
				pictoValueTextView.setTypeface(face_reg);
				ICAccueilLivePicto pictoLive = detailObservation.getPictos().get(0);
				// Value and unit are joined only when both are non-empty and neither is the
				// literal text "null", for example "12" and "°C" give "12°C"; a value with no unit
				// is shown alone, and with no value the text is hidden.
				if(pictoLive.getUnit() != null && pictoLive.getUnit().length() > 0 && pictoLive.getValuePicto() != null && pictoLive.getValuePicto().length() > 0 && !pictoLive.getValuePicto().equals("null") && !pictoLive.getUnit().equals("null"))
					pictoValueTextView.setText(pictoLive.getValuePicto() + pictoLive.getUnit());
				else if(pictoLive.getValuePicto() != null && pictoLive.getValuePicto().length() > 0 && !pictoLive.getValuePicto().equals("null"))
					pictoValueTextView.setText(pictoLive.getValuePicto());
				else{
					pictoValueTextView.setText("");
					pictoValueTextView.setVisibility(View.INVISIBLE);
				}

			}
			else {
				pictoImageView.setVisibility(View.INVISIBLE);
				pictoValueTextView.setVisibility(View.INVISIBLE);
			}



			// Ville
			TextView villeTextView = (TextView)this.getView().findViewById(R.id.villeTextView);
			// City with its département in parentheses when that field is present and not the text
			// "null", for example "Lyon (69)"; otherwise just the city.
			villeTextView.setTypeface(face_bold);
			if(detailObservation.getDepartement() != null && detailObservation.getDepartement().length() > 0 && !detailObservation.getDepartement().equals("null"))
				villeTextView.setText(detailObservation.getCity() + " " + "(" + detailObservation.getDepartement() + ")");
			else
				villeTextView.setText(detailObservation.getCity());

			// Pays
			TextView paysTextView = (TextView)this.getView().findViewById(R.id.paysTextView);
			paysTextView.setTypeface(face_bold);
			// Produces text such as "France - Alt. 150 m"; elevation keeps the default of
			// ICDetailObservation when the JSON had no "elevation" key.
			if(!carteObservation.getType().equals("WC")) paysTextView.setText(detailObservation.getCountry() + " - Alt. " + detailObservation.getElevation() + " m");
			else paysTextView.setVisibility(View.INVISIBLE);

			// Temps
			TextView tempsTextView = (TextView)this.getView().findViewById(R.id.tempsTextView);
			tempsTextView.setTypeface(face_bold);
			if(detailObservation.getPictos() != null && detailObservation.getPictos().size() > 0){

				ICAccueilLivePicto pictoLive = detailObservation.getPictos().get(0);
				// Only the first letter is uppercased, for example "ciel clair" becomes "Ciel
				// clair"; when the text is empty or "null" the view keeps its layout text.
				if(pictoLive.getText() != null && pictoLive.getText().length() > 0 && !pictoLive.getText().equals("null"))
					tempsTextView.setText(Character.toUpperCase(pictoLive.getText().charAt(0)) + pictoLive.getText().substring(1));

			}
			else tempsTextView.setVisibility(View.INVISIBLE);

			// il y a x minutes
			TextView minutesTextView = (TextView)this.getView().findViewById(R.id.minutesTextView);
			minutesTextView.setTypeface(face_bold);

			// Dates arrive as "yyyy-MM-dd HH:mm:ss" and are parsed in the device's default time
			// zone; a parse failure leaves date_ob null.
			SimpleDateFormat date_pattern = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date_ob = null;
			try{
				if(detailObservation.getDate() != null)
					date_ob = date_pattern.parse(detailObservation.getDate());
			}catch (ParseException e) {

			}

			// With no date, millis is 0, so the text below is still built as zero minutes but the
			// view is already invisible.
			long millis = date_ob != null ? new Date().getTime() - date_ob.getTime() : 0;
			if(date_ob == null) minutesTextView.setVisibility(View.INVISIBLE);


			// Splits the elapsed time: hours are the remainder after whole days, minutes the
			// remainder after whole hours; for 2 h 35 min, millis is 9,300,000, days 0, hours 2 -
			// 0 = 2, minutes 155 - 120 = 35.
			int days = (int)TimeUnit.MILLISECONDS.toDays(millis);
			int hours = (int) (TimeUnit.MILLISECONDS.toHours(millis) - TimeUnit.DAYS.toHours(days));
			int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)));

			ICAppPreferences appPref = new ICAppPreferences(getActivity());
			// The preference language picks the word order: en_US puts "ago" at the end, any other
			// value puts the il_y_a string first.
			if(appPref.language().equals("en_US")){

				// One whole day shows the hier string; more days show the day count, for example 3
				// days gives "3 " + jours + " ago".
				if(days == 1)
					minutesTextView.setText(getString(R.string.hier));
				else if(days >= 1){

					minutesTextView.setText(days + " " + getString(R.string.jours) + " " + "ago");

				}
				else if(days < 1){

					// Under a day, the text is hours, the h string, then minutes; for 2 h 35 min
					// this gives "2" + h + "35 " + minutes + " ago", and a minute count of 0 or 1
					// uses the singular minute string.
					if(hours == 1){

						if(minutes > 1)
							minutesTextView.setText("1" + getString(R.string.h) + minutes + " " + getString(R.string.minutes) + " " + "ago");
						else
							minutesTextView.setText("1" + getString(R.string.h) + minutes + " " + getString(R.string.minute) + " " + "ago");

					}
					else if(hours >= 1){

						if(minutes > 1)
							minutesTextView.setText(hours + getString(R.string.h) + minutes + " " + getString(R.string.minutes) + " " + "ago");
						else
							minutesTextView.setText(hours + getString(R.string.h) + minutes + " " + getString(R.string.minute) + " " + "ago");

					}
					else if(hours < 1){

						if(minutes > 1)
							minutesTextView.setText(minutes + " " + getString(R.string.minutes) + " " + "ago");
						else
							minutesTextView.setText(minutes + " " + getString(R.string.minute) + " " + "ago");

					}

				}

			}
			else{

				// Same thresholds as the en_US branch, with il_y_a placed before the number, for
				// example il_y_a + " 3 " + jours.
				if(days == 1)
					minutesTextView.setText(getString(R.string.hier));
				else if(days >= 1){

					minutesTextView.setText(getString(R.string.il_y_a) + " " + days + " " + getString(R.string.jours));

				}
				else if(days < 1){

					if(hours == 1){

						if(minutes > 1)
							minutesTextView.setText(getString(R.string.il_y_a) + " " + "1" + getString(R.string.h) + minutes + " " + getString(R.string.minutes));
						else
							minutesTextView.setText(getString(R.string.il_y_a) + " " + "1" + getString(R.string.h) + minutes + " " + getString(R.string.minute));

					}
					else if(hours >= 1){

						if(minutes > 1)
							minutesTextView.setText(getString(R.string.il_y_a) + " " + hours + getString(R.string.h) + minutes + " " + getString(R.string.minutes));
						else
							minutesTextView.setText(getString(R.string.il_y_a) + " " + hours + getString(R.string.h) + minutes + " " + getString(R.string.minute));

					}
					else if(hours < 1){

						if(minutes > 1)
							minutesTextView.setText(getString(R.string.il_y_a) + " " + minutes + " " + getString(R.string.minutes));
						else
							minutesTextView.setText(getString(R.string.il_y_a) + " " + minutes + " " + getString(R.string.minute));

					}

				}

			}


			// J'aime
			TextView jaimeTextView = (TextView)this.getView().findViewById(R.id.jaimeTextView);
			jaimeTextView.setTypeface(face_reg);
			// The has_liked flag in the likes object decides the label; a missing or non-boolean
			// flag throws JSONException and falls back to the like label.
			if(detailObservation.getLikes() != null){
				try
				{
					boolean already_liked = detailObservation.getLikes().getBoolean("has_liked");
					if (already_liked){
						jaimeTextView.setText(getString(R.string.je_n_aime_pas));
					}
					else{
						jaimeTextView.setText(getString(R.string.j_aime));
					}
				}
				catch (JSONException e)
				{
					jaimeTextView.setText(getString(R.string.j_aime));
				}
			}
			else{
				jaimeTextView.setText(getString(R.string.j_aime));
			}

			// The listener reads the likes object at click time, so after a refetch it uses the
			// new state; with no likes object the click does nothing, and a missing has_liked flag
			// sends a like.
			jaimeTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(detailObservation.getLikes() != null){
						try {
							boolean already_liked = detailObservation.getLikes().getBoolean("has_liked");
							if (already_liked){
								unlikeAction();
							}
							else{
								likeAction();
							}
						} catch (JSONException e) {
							likeAction();
						}
					}
				}
			});

			// Nb j'aime
			TextView nbAimeTextView = (TextView)this.getView().findViewById(R.id.nbAimeTextView);
			nbAimeTextView.setTypeface(face_reg);
			// count > 1 picks the plural aiment string, so 0 and 1 both use aime, for example "1 "
			// + aime; a missing count hides the view.
			if(detailObservation.getLikes() != null){
				try {
					int count = detailObservation.getLikes().getInt("count");
					if(count > 1){
						nbAimeTextView.setText(count + " " + getString(R.string.aiment));
					}
					else{
						nbAimeTextView.setText(count + " " + getString(R.string.aime));
					}
				} catch (JSONException e) {
					nbAimeTextView.setVisibility(View.INVISIBLE);
				}
			}
			else nbAimeTextView.setVisibility(View.INVISIBLE);

			// Opens the list of users who liked the observation only when at least one was parsed
			// from likes.users; the new fragment receives the same detailObservation object.
			nbAimeTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(detailObservation.getUsers().size() > 0){
						ICDetailObservationsUsersFragment detailObsFragment = new ICDetailObservationsUsersFragment();
						detailObsFragment.detailObservation = detailObservation;
						ICMainActivity activity = (ICMainActivity)getActivity();
						activity.pushFragment(detailObsFragment,true);
					}
				}
			});

			// User
			TextView userTextView = (TextView)this.getView().findViewById(R.id.userTextView);
			userTextView.setTypeface(face_bold);
			userTextView.setText(detailObservation.getUser());

			// User Image
			ImageView userImageView = (ImageView)this.getView().findViewById(R.id.userImageView);
			if(detailObservation.getProfilepic() != null){
				// The {imageheight} and {imagewidth} placeholders in the profile URL are both
				// replaced with 120, asking the server for a 120x120 image.
				String profilePicUrl = detailObservation.getProfilepic().replace("{imageheight}", "120").replace("{imagewidth}", "120");
				imageLoader.displayImage(profilePicUrl, userImageView);
			}

			// Détails de l'obs
			TextView detailsObsTextView = (TextView)this.getView().findViewById(R.id.detailsObsTextView);
			detailsObsTextView.setTypeface(face_bold);

			TextView detailsValueObsTextView = (TextView)this.getView().findViewById(R.id.detailsValueObsTextView);
			detailsValueObsTextView.setTypeface(face_reg);
			// With no text, the heading and the value are both GONE, so they take no space in the
			// layout.
			if(detailObservation.getText() != null && detailObservation.getText().length() > 0)
				detailsValueObsTextView.setText(detailObservation.getText());
			else{
				detailsObsTextView.setVisibility(View.GONE);
				detailsValueObsTextView.setVisibility(View.GONE);
			}

			// Les valeurs de l'obs
			TextView valeursObsTextView = (TextView)this.getView().findViewById(R.id.valeursObsTextView);
			valeursObsTextView.setTypeface(face_bold);

			LinearLayout valeursLayout = (LinearLayout)this.getView().findViewById(R.id.valeursLayout);
			// Cleared first because loadUI runs again after each like or unlike refetch, and
			// without this the value tiles would pile up.
			valeursLayout.removeAllViews();

			// Si on a pas que la température
			if(detailObservation.getPictos() != null && detailObservation.getPictos().size() > 1){

				// Position dans la ligne courante (deux valeurs par ligne)
				int count = 0;
				LinearLayout mainLineLayout = null;
				// Starts at index 1 because picto 0 is already shown at the top; count is the slot
				// in the current row, 0 or 1, so two tiles share each row.
				for(int i=1;i<detailObservation.getPictos().size();i++){

					ICAccueilLivePicto pictoLive = detailObservation.getPictos().get(i);

					// A new horizontal row with a 5 dp top margin starts whenever count is 0; with
					// 5 pictos the extra ones form rows (1, 2) and (3, 4), with 4 pictos rows (1,
					// 2) and (3).
					if(count == 0){

						mainLineLayout = new LinearLayout(getActivity());
						LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lineParams.topMargin = ICUtils.getValueInDP(getActivity(), 5);
						mainLineLayout.setOrientation(LinearLayout.HORIZONTAL);
						mainLineLayout.setLayoutParams(lineParams);
						valeursLayout.addView(mainLineLayout);

					}

					RelativeLayout pictoLayout = new RelativeLayout(getActivity());
					LinearLayout.LayoutParams pictoParams = new LinearLayout.LayoutParams(ICUtils.getValueInDP(getActivity(), 100), ICUtils.getValueInDP(getActivity(), 30));
					// Each tile is 100 by 30 dp; the first tile of a row has no left margin and
					// the second sits 30 dp to its right.
					if(count == 0)
						pictoParams.leftMargin = 0;
					else
						pictoParams.leftMargin = ICUtils.getValueInDP(getActivity(), 30);
					pictoLayout.setLayoutParams(pictoParams);
					pictoLayout.setBackgroundResource(R.drawable.border_valeur_obs);
					mainLineLayout.addView(pictoLayout);

					ImageView imgImageView = new ImageView(getActivity());
					// A 26 dp icon sits 5 dp from the tile's left edge; the text box starts at 36
					// dp, just past the icon.
					RelativeLayout.LayoutParams rlpImg = new RelativeLayout.LayoutParams(ICUtils.getValueInDP(getActivity(), 26), ICUtils.getValueInDP(getActivity(), 26));
					rlpImg.leftMargin = ICUtils.getValueInDP(getActivity(), 5);
					rlpImg.topMargin = ICUtils.getValueInDP(getActivity(), 2);
					imgImageView.setLayoutParams(rlpImg);
					pictoLayout.addView(imgImageView);
					imageLoader.displayImage(pictoLive.getPicto(), imgImageView);

					TextView pictoTextView = new TextView(getActivity());
					RelativeLayout.LayoutParams rlpText = new RelativeLayout.LayoutParams(ICUtils.getValueInDP(getActivity(), 59), ICUtils.getValueInDP(getActivity(), 26));
					rlpText.leftMargin = ICUtils.getValueInDP(getActivity(), 36);
					rlpText.topMargin = ICUtils.getValueInDP(getActivity(), 2);
					pictoTextView.setLayoutParams(rlpText);
					pictoTextView.setGravity(Gravity.CENTER);
					pictoTextView.setTextColor(Color.WHITE);
					pictoTextView.setBackgroundResource(R.drawable.picto_rounded);
					// The no-data string is a placeholder; the value check below replaces it, or
					// hides the text box when there is no usable value.
					pictoTextView.setText(getString(R.string.aucune_donnee_disponible));
					pictoTextView.setTextSize(14);
					pictoTextView.setTypeface(face_reg);
					pictoLayout.addView(pictoTextView);

					if(pictoLive.getUnit() != null && pictoLive.getUnit().length() > 0 && pictoLive.getValuePicto() != null && pictoLive.getValuePicto().length() > 0 && !pictoLive.getValuePicto().equals("null") && !pictoLive.getUnit().equals("null"))
						pictoTextView.setText(pictoLive.getValuePicto() + pictoLive.getUnit());
					else if(pictoLive.getValuePicto() != null && pictoLive.getValuePicto().length() > 0 && !pictoLive.getValuePicto().equals("null"))
						pictoTextView.setText(pictoLive.getValuePicto());
					else
						pictoTextView.setVisibility(View.INVISIBLE);

					// count cycles 0, 1, 0, 1, so every second tile closes its row.
					count++;
					if(count == 2)
						count = 0;

				}

			}
			else{

				valeursObsTextView.setVisibility(View.GONE);
				valeursLayout.setVisibility(View.GONE);

			}

			// Photo
			TextView photoTextView = (TextView)this.getView().findViewById(R.id.photoTextView);
			// Kept in a field because DownloadAllImages and displayWebCam draw webcam frames into
			// this view after loadUI has returned.
			photoImageView = (ImageView)this.getView().findViewById(R.id.photoImageView);
			photoTextView.setTypeface(face_bold);
			final ProgressBar photoProgressBar = (ProgressBar)this.getView().findViewById(R.id.photoProgressBar);

			if(carteObservation.getType().equals("WC")){

				/*
				 * Les Webcams !!!!! 
				 */

				photoTextView.setText(getString(R.string.webcam));

				if(detailObservation.getAnimations() != null && detailObservation.getAnimations().length() > 0){

					JSONObject jsonObject = null;
					try {
						jsonObject = (JSONObject)detailObservation.getAnimations().get(0);
					} catch (JSONException e1) {
					}
					if(jsonObject != null){

						String imgUrlStr = null;
						try {
							imgUrlStr = jsonObject.getString("image");
						} catch (JSONException e) {

						}
						if(imgUrlStr != null){

							DownloadAllImages downloadAllImages = new DownloadAllImages();
							downloadAllImages.startTask();

						}

					}

				}

			}
			else{

				if(detailObservation.getPhoto() != null && detailObservation.getPhoto().length() > 0 && !detailObservation.getPhoto().equals("null")){

					photoTextView.setText(getString(R.string.en_photo));

					// The thumbnail and the full-size photo are both requested now, so the full
					// image is usually ready when the thumbnail is clicked.
					imageLoader.displayImage(detailObservation.getPhoto(), photoImageView);

					//Display image full
					final IRTouchImageView imgDisplay = (IRTouchImageView)getView().findViewById(R.id.imgDisplay);
					imageLoader.displayImage(detailObservation.getPhotoFull(), imgDisplay);

					// On ouvre le layout complet
					photoImageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							// The full-size view is shown over the page, and a click on it hides
							// it again; the inner listener is set on each open and replaces the
							// previous one.
							imgDisplay.setVisibility(View.VISIBLE);

							imgDisplay.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									imgDisplay.setVisibility(View.GONE);

								}
							});

						}
					});

				}
				else{

					photoTextView.setVisibility(View.GONE);
					photoImageView.setVisibility(View.GONE);
					photoProgressBar.setVisibility(View.GONE);

				}

			}

			// Bouton Play
			ImageView playImageView = (ImageView)this.getView().findViewById(R.id.btnPlayImageView);
			// The play button is only for webcam frames, so it is hidden on regular observations.
			playImageView.setVisibility(View.GONE);

			// Map
			TextView mapTextView = (TextView)this.getView().findViewById(R.id.mapTextView);
			mapTextView.setTypeface(face_bold);

			SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.mapDetailObsView);
			// A map is shown only when both coordinates are nonzero; a latitude or longitude of
			// exactly 0.0, the default when parsing failed, hides the map and its heading.
			if(detailObservation.getLatitude() != 0.0 && detailObservation.getLongitude() != 0.0){


				// The map may still be loading, so the camera and marker are set once it is ready.
				mapFragment.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap map) {
						googleMap = map;

						googleMap.getUiSettings().setRotateGesturesEnabled(false);

						// Zoom level 7 with tilt 0 and bearing 0 centres the camera on the
						// observation point; rotate gestures are turned off just before, so the
						// map stays north-up.
						CameraPosition camera = new CameraPosition(new LatLng(detailObservation.getLatitude(), detailObservation.getLongitude()), 7, 0, 0);
						googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));

						// Anchor (0.5, 1) places the bottom centre of the marker icon on the
						// coordinates, with the city as the marker title.
						googleMap.addMarker(new MarkerOptions().position(new LatLng(detailObservation.getLatitude(), detailObservation.getLongitude())).title(detailObservation.getCity()).anchor(0.5f, 1));
					}
				});

			}
			else{

				// Hides the map fragment's own view, because the fragment itself stays attached to
				// the child fragment manager.
				mapFragment.getView().setVisibility(View.GONE);
				mapTextView.setVisibility(View.GONE);

			}

		}

		else{

			// Image fond
			ImageView fondImageView = (ImageView)this.getView().findViewById(R.id.fondImageView);
			// Webcam branch: background, top picto, city and elapsed time work as in the regular
			// branch; the user, likes, text and values sections are hidden and the play button is
			// wired.
			if(detailObservation.getImageFond() != null && detailObservation.getImageFond().length() > 0){
				if(detailObservation.getImageFond().equals("PeuNuageux"))
					detailObservation.setImageFond("PeuNuageuxTemps");
				fondImageView.setImageResource(getResources().getIdentifier(detailObservation.getImageFond().toLowerCase(), "drawable", getActivity().getPackageName()));

			}

			// Picto
			ImageView pictoImageView = (ImageView)this.getView().findViewById(R.id.pictoImageView);
			TextView pictoValueTextView = (TextView)this.getView().findViewById(R.id.pictoValueTextView);
			if(detailObservation.getPictos() != null && detailObservation.getPictos().size() > 0){
				imageLoader.displayImage(detailObservation.getPictos().get(0).getPicto(), pictoImageView);
				pictoValueTextView.setTypeface(face_reg);
				ICAccueilLivePicto pictoLive = detailObservation.getPictos().get(0);
				if(pictoLive.getUnit() != null && pictoLive.getUnit().length() > 0 && pictoLive.getValuePicto() != null && pictoLive.getValuePicto().length() > 0  && !pictoLive.getValuePicto().equals("null") && !pictoLive.getUnit().equals("null"))
					pictoValueTextView.setText(pictoLive.getValuePicto() + pictoLive.getUnit());
				else if(pictoLive.getValuePicto() != null && pictoLive.getValuePicto().length() > 0  && !pictoLive.getValuePicto().equals("null"))
					pictoValueTextView.setText(pictoLive.getValuePicto());
				else{
					pictoValueTextView.setText("");
					pictoValueTextView.setVisibility(View.INVISIBLE);
				}

			}
			else {
				pictoImageView.setVisibility(View.INVISIBLE);
				pictoValueTextView.setVisibility(View.INVISIBLE);
			}



			// Ville
			TextView villeTextView = (TextView)this.getView().findViewById(R.id.villeTextView);
			villeTextView.setTypeface(face_bold);
			// The layout params are edited in place to move the city 10 dp to the right; the
			// change takes effect on the next layout pass.
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)villeTextView.getLayoutParams();
			rlp.leftMargin = ICUtils.getValueInDP(getActivity(), 10);
			if(detailObservation.getDepartement() != null && detailObservation.getDepartement().length() > 0 && !detailObservation.getDepartement().equals("null"))
				villeTextView.setText(detailObservation.getCity() + " " + "(" + detailObservation.getDepartement() + ")");
			else
				villeTextView.setText(detailObservation.getCity());

			// Pays
			TextView paysTextView = (TextView)this.getView().findViewById(R.id.paysTextView);
			paysTextView.setTypeface(face_bold);
			if(!carteObservation.getType().equals("WC")) paysTextView.setText(detailObservation.getCountry() + " - Alt. " + detailObservation.getElevation() + " m");
			else paysTextView.setVisibility(View.INVISIBLE);

			// Temps
			TextView tempsTextView = (TextView)this.getView().findViewById(R.id.tempsTextView);
			tempsTextView.setTypeface(face_bold);
			if(detailObservation.getPictos() != null && detailObservation.getPictos().size() > 0){

				ICAccueilLivePicto pictoLive = detailObservation.getPictos().get(0);
				if(pictoLive.getText() != null && pictoLive.getText().length() > 0 && !pictoLive.getText().equals("null"))
					tempsTextView.setText(Character.toUpperCase(pictoLive.getText().charAt(0)) + pictoLive.getText().substring(1));

			}
			else tempsTextView.setVisibility(View.INVISIBLE);

			// il y a x minutes
			TextView minutesTextView = (TextView)this.getView().findViewById(R.id.minutesTextView);
			minutesTextView.setTypeface(face_bold);
			// Same 10 dp left shift for the elapsed-time text, so it lines up with the city.
			RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams)minutesTextView.getLayoutParams();
			rlp2.leftMargin = ICUtils.getValueInDP(getActivity(), 10);

			SimpleDateFormat date_pattern = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date_ob = null;
			try{
				if(detailObservation.getDate() != null)
					date_ob = date_pattern.parse(detailObservation.getDate());
			}catch (ParseException ignored) {
			}

			long millis = date_ob != null ? new Date().getTime() - date_ob.getTime() : 0;
			if(date_ob == null) minutesTextView.setVisibility(View.INVISIBLE);

			int days = (int)TimeUnit.MILLISECONDS.toDays(millis);
			int hours = (int) (TimeUnit.MILLISECONDS.toHours(millis) - TimeUnit.DAYS.toHours(days));
			int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)));

			ICAppPreferences appPref = new ICAppPreferences(getActivity());
			// Same elapsed-time wording as in the regular branch; only the layout margins differ
			// here.
			if(appPref.language().equals("en_US")){

				if(days == 1)
					minutesTextView.setText(getString(R.string.hier));
				else if(days >= 1){

					minutesTextView.setText(days + " " + getString(R.string.jours) + " " + "ago");

				}
				else if(days < 1){

					if(hours == 1){

						if(minutes > 1)
							minutesTextView.setText("1" + getString(R.string.h) + minutes + " " + getString(R.string.minutes) + " " + "ago");
						else
							minutesTextView.setText("1" + getString(R.string.h) + minutes + " " + getString(R.string.minute) + " " + "ago");

					}
					else if(hours >= 1){

						if(minutes > 1)
							minutesTextView.setText(hours + getString(R.string.h) + minutes + " " + getString(R.string.minutes) + " " + "ago");
						else
							minutesTextView.setText(hours + getString(R.string.h) + minutes + " " + getString(R.string.minute) + " " + "ago");

					}
					else if(hours < 1){

						if(minutes > 1)
							minutesTextView.setText(minutes + " " + getString(R.string.minutes) + " " + "ago");
						else
							minutesTextView.setText(minutes + " " + getString(R.string.minute) + " " + "ago");

					}

				}

			}
			else{

				if(days == 1)
					minutesTextView.setText(getString(R.string.hier));
				else if(days >= 1){

					minutesTextView.setText(getString(R.string.il_y_a) + " " + days + " " + getString(R.string.jours));

				}
				else if(days < 1){

					if(hours == 1){

						if(minutes > 1)
							minutesTextView.setText(getString(R.string.il_y_a) + " " + "1" + getString(R.string.h) + minutes + " " + getString(R.string.minutes));
						else
							minutesTextView.setText(getString(R.string.il_y_a) + " " + "1" + getString(R.string.h) + minutes + " " + getString(R.string.minute));

					}
					else if(hours >= 1){

						if(minutes > 1)
							minutesTextView.setText(getString(R.string.il_y_a) + " " + hours + getString(R.string.h) + minutes + " " + getString(R.string.minutes));
						else
							minutesTextView.setText(getString(R.string.il_y_a) + " " + hours + getString(R.string.h) + minutes + " " + getString(R.string.minute));

					}
					else if(hours < 1){

						if(minutes > 1)
							minutesTextView.setText(getString(R.string.il_y_a) + " " + minutes + " " + getString(R.string.minutes));
						else
							minutesTextView.setText(getString(R.string.il_y_a) + " " + minutes + " " + getString(R.string.minute));

					}

				}

			}

			// J'aime : masqué pour les webcams
			LinearLayout userLayout = (LinearLayout)this.getView().findViewById(R.id.userLayout);
			// With the user block gone, the details section is moved to a fixed 160 dp top margin
			// to close the gap.
			userLayout.setVisibility(View.GONE);
			LinearLayout detailsObsLayout = (LinearLayout)this.getView().findViewById(R.id.detailsObsLayout);
			RelativeLayout.LayoutParams rlp3 = (RelativeLayout.LayoutParams)detailsObsLayout.getLayoutParams();
			rlp3.topMargin = ICUtils.getValueInDP(getActivity(), 160);

			TextView jaimeTextView = (TextView)this.getView().findViewById(R.id.jaimeTextView);
			jaimeTextView.setVisibility(View.INVISIBLE);

			// Nb j'aime : masqué pour les webcams
			TextView nbAimeTextView = (TextView)this.getView().findViewById(R.id.nbAimeTextView);
			nbAimeTextView.setVisibility(View.INVISIBLE);

			// User
			TextView userTextView = (TextView)getView().findViewById(R.id.userTextView);
			userTextView.setVisibility(View.GONE);

			// User Image
			ImageView userImageView = (ImageView)this.getView().findViewById(R.id.userImageView);
			userImageView.setVisibility(View.GONE);

			// Détails de l'obs
			TextView detailsObsTextView = (TextView)getView().findViewById(R.id.detailsObsTextView);
			detailsObsTextView.setVisibility(View.GONE);

			TextView detailsValueObsTextView = (TextView)this.getView().findViewById(R.id.detailsValueObsTextView);
			detailsValueObsTextView.setVisibility(View.GONE);

			// Les valeurs de l'obs
			TextView valeursObsTextView = (TextView)this.getView().findViewById(R.id.valeursObsTextView);
			valeursObsTextView.setVisibility(View.GONE);

			LinearLayout valeursLayout = (LinearLayout)this.getView().findViewById(R.id.valeursLayout);
			valeursLayout.setVisibility(View.GONE);

			// Photo
			TextView photoTextView = (TextView)this.getView().findViewById(R.id.photoTextView);
			photoImageView = (ImageView)this.getView().findViewById(R.id.photoImageView);
			photoTextView.setTypeface(face_bold);

			// Bouton Play
			btnPlayImageView = (ImageView)this.getView().findViewById(R.id.btnPlayImageView);
			// The same button toggles playback: the first click calls playAction, the next
			// stopAction, based on isPlaying.
			btnPlayImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isPlaying)
						stopAction();
					else
						playAction();
				}
			});

			if(carteObservation.getType().equals("WC")){

				/*
				 * Les Webcams !!!!! 
				 */

				photoTextView.setText(getString(R.string.image_webcam));

				// Playback setup runs only when the animation array has at least one entry and
				// entry 0 holds an "image" URL.
				if(detailObservation.getAnimations() != null && detailObservation.getAnimations().length() > 0){

					JSONObject jsonObject = null;
					try {
						jsonObject = (JSONObject)detailObservation.getAnimations().get(0);
					} catch (JSONException e1) {
					}
					if(jsonObject != null){

						String imgUrlStr = null;
						try {
							imgUrlStr = jsonObject.getString("image");
						} catch (JSONException e) {

						}
						if(imgUrlStr != null){

							// Counters restart on each loadUI so they describe only this prefetch
							// pass.
							cptImageToDownload = 0;
							cptImageDownloaded = 0;

							// Chargement de toutes les images 
							for(int i=0;i<detailObservation.getAnimations().length();i++){

								// Each frame's URL comes from its "image" key; every URL is
								// checked against the disk cache before any load is requested.
								JSONObject wc_obj = null;
								try {
									wc_obj = (JSONObject)detailObservation.getAnimations().get(i);
								} catch (JSONException e1) {
								}
								String img_url = null;
								try {
									img_url = wc_obj.getString("image");
								} catch (JSONException e) {
								}

								// Frames already on disk are skipped, so only missing frames are
								// downloaded; the loads write into the disk cache because the
								// default options enable cacheOnDisc.
								File cacheFile = DiskCacheUtils.findInCache(img_url, ImageLoader.getInstance().getDiscCache());
								if(cacheFile == null || !cacheFile.exists()){

									// Counted before loadImage returns, so cptImageToDownload is
									// final once this loop ends while cptImageDownloaded may still
									// be rising.
									cptImageToDownload++;
									imageLoader.loadImage(img_url, new ImageLoadingListener() {

										@Override
										public void onLoadingStarted(String arg0, View arg1) {

										}

										@Override
										public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
											// Failures and cancellations count as finished too, so
											// once every requested frame has ended
											// cptImageDownloaded equals cptImageToDownload.
											cptImageDownloaded++;
										}

										@Override
										public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
											cptImageDownloaded++;
										}

										@Override
										public void onLoadingCancelled(String arg0, View arg1) {
											cptImageDownloaded++;
										}
									});

								}

							}

							// affichage de la première webcam
							DownloadAllImages downloadAllImages = new DownloadAllImages();
							// Shows frame 0 after a short delay, without waiting for the prefetch
							// above to finish.
							downloadAllImages.startTask();

						}

					}

				}

			}
			else{

				photoTextView.setVisibility(View.GONE);
				photoImageView.setVisibility(View.GONE);

			}

			// Map
			TextView mapTextView = (TextView)getView().findViewById(R.id.mapTextView);
			mapTextView.setTypeface(face_bold);

			SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.mapDetailObsView);
			// Same map rule as the regular branch: both coordinates must be nonzero.
			if(detailObservation.getLatitude() != 0.0 && detailObservation.getLongitude() != 0.0){


				mapFragment.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap map) {
						googleMap = map;

						googleMap.getUiSettings().setRotateGesturesEnabled(false);

						CameraPosition camera = new CameraPosition(new LatLng(detailObservation.getLatitude(), detailObservation.getLongitude()), 7, 0, 0);
						googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));

						googleMap.addMarker(new MarkerOptions().position(new LatLng(detailObservation.getLatitude(), detailObservation.getLongitude())).title(detailObservation.getCity()).anchor(0.5f, 1));
					}
				});

			}
			else{

				mapFragment.getView().setVisibility(View.GONE);
				mapTextView.setVisibility(View.GONE);

			}

		}

	}

	/*
	 * WEB SERVICE
	 */

	/**
	 * Récupère le détail de l'observation
	 */
	public class GetObservation extends ICAsyncTask {

		//WS

		public ICResultFlux resultFlux;
		public String stationParam;


		/**
		 * Runs only the web-service call; nothing here touches views, and all parsing and UI work
		 * happens in onPostExecute.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {

			//WS

			resultFlux = ICObservationsWebServices.getObservationWithId(stationParam, getActivity());

			return null;
		}


		@Override
		protected void onPostExecute(Void result) {

			// Dismissing the progress dialog
			progressDialog.dismiss();

			// Parsing starts only for a result with status "OK" and a data object; any other reply
			// keeps the previous detailObservation.
			if(resultFlux != null && resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK") && resultFlux.getData() != null){

				JSONObject jsonObject = resultFlux.getData();
				// A fresh object is filled field by field; each key is read in its own try block,
				// so one missing key leaves only that field at its default.
				ICDetailObservation detailObs = new ICDetailObservation();

				// City
				try {
					detailObs.setCity(jsonObject.getString("city"));
				} catch (JSONException e) {

				}

				// Date
				try {
					detailObs.setDate(jsonObject.getString("date"));
				} catch (JSONException e) {

				}

				// Elevation
				try {
					// elevation, latitude and longitude throw if absent or not numeric, leaving
					// their defaults; the map check in loadUI relies on that default being 0.0.
					detailObs.setElevation(jsonObject.getInt("elevation"));
				} catch (JSONException e) {

				}

				// latitude
				try {
					detailObs.setLatitude(jsonObject.getDouble("latitude"));
				} catch (JSONException e) {

				}

				// longitude
				try {
					detailObs.setLongitude(jsonObject.getDouble("longitude"));
				} catch (JSONException e) {

				}

				// Likes
				try {
					// The raw likes object is kept because loadUI reads has_liked and count from
					// it directly.
					detailObs.setLikes(jsonObject.getJSONObject("likes"));
				} catch (JSONException e) {

				}

				// Photo
				try {
					detailObs.setPhoto(jsonObject.getString("photo"));
				} catch (JSONException e) {

				}

				// PhotoFull
				try {
					detailObs.setPhotoFull(jsonObject.getString("photo_full"));
				} catch (JSONException e) {

				}

				// Text
				try {
					detailObs.setText(jsonObject.getString("text"));
				} catch (JSONException e) {

				}

				// Contry
				try {
					detailObs.setCountry(jsonObject.getString("country"));
				} catch (JSONException e) {
				}

				// User
				try {
					detailObs.setUser(jsonObject.getString("user"));
				} catch (JSONException e) {
				}

				// Animations

				try {
					// The "animation" array holds the webcam frames, each an object with an
					// "image" URL, read in order by loadUI and displayWebCam.
					detailObs.setAnimations(jsonObject.getJSONArray("animation"));
				} catch (JSONException e) {
				}

				// Departement
				try
				{
					detailObs.setDepartement(jsonObject.getString("departement"));
				}
				catch (JSONException e) {
				}

				// Image fond
				try
				{
					detailObs.setImageFond(jsonObject.getString("image_fond"));
				}
				catch (JSONException e) {
				}

				// Pictos
				JSONArray tmpJSONArray = null;
				try {
					// "pictos" may be an array or a single object; the array form is tried first,
					// and the else branch below handles the single-object form.
					tmpJSONArray = jsonObject.getJSONArray("pictos");
				} catch (JSONException e) {
				}

				if(tmpJSONArray != null){

					// Array order is kept: entry 0 becomes the main picto and the rest fill the
					// value grid.
					for(int i=0;i<tmpJSONArray.length();i++){

						JSONObject jsonObj = null;
						try {
							jsonObj = (JSONObject)tmpJSONArray.get(i);
						} catch (JSONException e) {
						}

						ICAccueilLivePicto pictoLive = new ICAccueilLivePicto();
						try {
							pictoLive.setPicto(jsonObj.getString("picto"));
						} catch (JSONException e) {
						}
						try {
							// When reading the value as a string throws, it is read as a number
							// and formatted with one decimal, for example 3.14 gives "3.1"; if
							// that fails too the value becomes empty.
							pictoLive.setValuePicto(jsonObj.getString("value"));
						} catch (JSONException e) {
							try
							{
								pictoLive.setValuePicto(new DecimalFormat("0.0").format(jsonObj.getDouble("value")) + "");
							}
							catch (JSONException e2) {
								pictoLive.setValuePicto("");
							}

						}
						try {
							// A missing unit becomes an empty string, so loadUI shows the value
							// alone.
							pictoLive.setUnit(jsonObj.getString("unit"));
						} catch (JSONException e) {
							pictoLive.setUnit("");
						}
						try {
							pictoLive.setText(jsonObj.getString("text"));
						} catch (JSONException e) {
						}

						detailObs.getPictos().add(pictoLive);

					}

				}
				else{

					// Single-object form: its one picto becomes entry 0, and with only one picto
					// loadUI hides the value grid.
					JSONObject tmpJSONObject = null;
					try {
						tmpJSONObject = jsonObject.getJSONObject("pictos");
					} catch (JSONException e) {
					}
					if(tmpJSONObject != null){

						ICAccueilLivePicto pictoLive = new ICAccueilLivePicto();
						try {
							pictoLive.setPicto(tmpJSONObject.getString("picto"));
						} catch (JSONException e) {
						}
						try {
							pictoLive.setValuePicto(tmpJSONObject.getString("value"));
						} catch (JSONException e) {
							try
							{
								pictoLive.setValuePicto(new DecimalFormat("0.0").format(tmpJSONObject.getDouble("value")) + "");
							}
							catch (JSONException e2) {
								pictoLive.setValuePicto("");
							}
						}
						try {
							pictoLive.setUnit(tmpJSONObject.getString("unit"));
						} catch (JSONException e) {
							pictoLive.setUnit("");
						}
						try {
							pictoLive.setText(tmpJSONObject.getString("text"));
						} catch (JSONException e) {
						}

						detailObs.getPictos().add(pictoLive);

					}



				}

				// Utilisateurs ayant aimé
				JSONObject usersJSONObject = null;
				// The likes object is read again here to build the list of users who liked the
				// observation, shown by ICDetailObservationsUsersFragment.
				try {
					usersJSONObject = jsonObject.getJSONObject("likes");
				} catch (JSONException e) {
				}

				if(usersJSONObject != null){

					JSONArray jsonArray = null;
					try {
						jsonArray = usersJSONObject.getJSONArray("users");
					} catch (JSONException e) {
					}

					if(jsonArray != null){

						// Entries that are not JSON objects are skipped; within one entry, missing
						// pseudo, id or photo keys leave just that field unset.
						for(int i=0;i<jsonArray.length();i++){

							JSONObject userJSONObject = null;
							try {
								userJSONObject = (JSONObject)jsonArray.get(i);
							} catch (JSONException e) {
							}

							if(userJSONObject != null){

								ICDetailObservationUser detailsObsUser = new ICDetailObservationUser();

								// Pseudo
								try {
									detailsObsUser.setName(userJSONObject.getString("pseudo"));
								} catch (JSONException e) {
								}

								// Id
								try {
									detailsObsUser.setId(userJSONObject.getInt("id"));
								} catch (JSONException e) {
								}

								// Photo
								try {
									detailsObsUser.setPhoto(userJSONObject.getString("photo"));
								} catch (JSONException e) {
								}

								detailObs.getUsers().add(detailsObsUser);

							}

						}

					}

				}

				// Replaced only after the whole response is parsed, so listeners never see a
				// half-filled observation.
				detailObservation = detailObs;
				

			}

			// loadUI runs only once an observation is available. When the status is not "OK" or there is
			// no data, detailObservation keeps its previous value, which is null on the first
			// load.
			if(detailObservation != null)
				loadUI();

		}

	}

	/**
	 * Webcams
	 */
	public class DownloadAllImages extends ICAsyncTask{

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// A 100 ms pause before the first webcam frame is shown; the task does no other
				// work off the UI thread.
				Thread.sleep(100);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Resets playback to frame 0; since displayWebCam advances before drawing, the first
			// tick after play shows frame 1, for example frames 1, 2, 0, 1 for a three-frame
			// array.
			cptWebcam = 0;
			JSONObject jsonObject = null;
			try {
				jsonObject = (JSONObject)detailObservation.getAnimations().get(cptWebcam);
			} catch (JSONException e1) {
			}
			if(jsonObject != null){

				String imgUrlStr = null;
				try {
					imgUrlStr = jsonObject.getString("image");
				} catch (JSONException e) {

				}
				if(imgUrlStr != null){

					// photoImageView must already be set by loadUI, which happens before this task
					// is started.
					imageLoader.displayImage(imgUrlStr, photoImageView);

				}

			}

		}

	}

	/**
	 * Lancer le diaporama
	 */
	public void playAction(){

		// The flag is set before the first call, because displayWebCam does nothing while
		// isPlaying is false.
		isPlaying = true;

		// Start web cam
		displayWebCam();

		// Actualiser le bouton stop
		btnPlayImageView.setBackgroundResource(R.drawable.btn_stop);

	}

	/**
	 * Stopper le diaporama
	 */
	public void stopAction(){

		// Only the flag is cleared; the already scheduled tick sees it and stops rescheduling, and
		// cptWebcam is kept so the next play resumes from the following frame.
		isPlaying = false;

		btnPlayImageView.setBackgroundResource(R.drawable.btn_play);

	}

	/**
	 * Runs the like request again, which sends the like when an account id is now stored, or asks
	 * again to log in.
	 */
	public void refreshView(){
		likeAction();
	}

	/**
	 * Like action
	 */
	public void likeAction(){

		ICAppPreferences appPref = new ICAppPreferences(getActivity());
		// A nonzero account id from preferences means the like request can be sent; 0 leads to the
		// login prompt below.
		if(appPref.compteIdCompte() != 0){

			// Replaces the shared dialog field; DownloadLike.onPostExecute dismisses this same
			// instance.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.connexion_en_cours));
			progressDialog.show();

			DownloadLike downloadLike = new DownloadLike();
			downloadLike.startTask();

		}
		else{

			// The negative button only closes the prompt; the positive one opens the account
			// screen.
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle(getString(R.string.like));
			alertDialog.setMessage(getString(R.string.souhaitez_vous_vous_connecter_pour_liker_cette_observation));
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.NON), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

				}
			});
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OUI), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

					// backFragment is set to this fragment before the account screen is pushed, so
					// that screen has a reference back to it.
					ICCompteFragment compteFragment = new ICCompteFragment();
					compteFragment.backFragment = ICDetailObsFragment.this;
					ICMainActivity activity = (ICMainActivity)getActivity();
					activity.pushFragment(compteFragment,true);

				}
			});
			alertDialog.show();

		}

	}

	/**
	 * Like Flux
	 */
	public class DownloadLike extends ICAsyncTask{

		//WS

		public ICResultFlux resultFlux;

		/**
		 * Sends the like for the station id of carteObservation; the result is checked only in
		 * onPostExecute.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {

			//WS

			resultFlux = ICObservationsWebServices.likeObs(carteObservation.getIdStation(), getActivity());

			return null;
		}


		@Override
		protected void onPostExecute(Void result) {

			// Dismissing the progress dialog
			progressDialog.dismiss();

			// Any status other than "OK", or no result at all, shows the generic error message.
			String message;
			if(resultFlux != null){

				if(resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK"))
					message = getString(R.string.merci_pour_votre_participation);
				else
					message = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);

			}
			else message = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);

			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle(getString(R.string.like));
			alertDialog.setMessage(message);
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

				}
			});
			alertDialog.show();

			// On recharge l'observation
			GetObservation getObservation = new GetObservation();
			// The observation is fetched again after every like attempt, successful or not, so the
			// like label and count come from the server, and the whole layout is rebuilt.
			getObservation.stationParam = carteObservation.getIdStation();
			getObservation.startTask();

		}

	}

	/**
	 * Supression du like
	 */
	public void unlikeAction(){

		// Unlike has no account check here, because it is reached only when has_liked was true in
		// the current data.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.connexion_en_cours));
		progressDialog.show();

		DownloadUnlike downloadUnlike = new DownloadUnlike();
		downloadUnlike.startTask();

	}

	/**
	 * Unlike Flux
	 */
	public class DownloadUnlike extends ICAsyncTask{

		//WS

		public ICResultFlux resultFlux;

		/**
		 * Same flow as DownloadLike, calling unlikeObs for the same station id; onPostExecute
		 * shows the same messages and then refetches.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {

			//WS

			resultFlux = ICObservationsWebServices.unlikeObs(carteObservation.getIdStation(), getActivity());

			return null;
		}


		@Override
		protected void onPostExecute(Void result) {

			// Dismissing the progress dialog
			progressDialog.dismiss();

			String message;
			if(resultFlux != null){

				if(resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK"))
					message = getString(R.string.merci_pour_votre_participation);
				else
					message = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);

			}
			else message = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);

			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle(getString(R.string.like));
			alertDialog.setMessage(message);
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

				}
			});
			alertDialog.show();

			// On recharge l'observation
			GetObservation getObservation = new GetObservation();
			getObservation.stationParam = carteObservation.getIdStation();
			getObservation.startTask();

		}

	}

	/**
	 * Playback pour les webcams
	 */
	public void displayWebCam(){

		// Each call draws one frame and schedules the next; when isPlaying is false the call
		// returns without scheduling, which ends the loop.
		if(isPlaying){

			if(detailObservation.getAnimations() != null && detailObservation.getAnimations().length() > 0){

				// Advances before drawing and wraps at the array length, so with 3 frames
				// cptWebcam runs 1, 2, 0, 1 and so on.
				cptWebcam++;

				if(cptWebcam >= detailObservation.getAnimations().length()) cptWebcam = 0;

				JSONObject jsonObject = null;
				try {
					jsonObject = (JSONObject)detailObservation.getAnimations().get(cptWebcam);
				} catch (JSONException e) {

				}
				if(jsonObject != null){

					String imgUrlStr = null;
					try {
						imgUrlStr= jsonObject.getString("image");
					} catch (JSONException e) {
					}
					if(imgUrlStr != null){

						imageLoader.displayImage(imgUrlStr, photoImageView);

					}

				}

				// The new Handler is bound to the calling thread's looper, the UI thread here
				// since playback starts from a click, so each next frame is drawn 1000 ms later on
				// that thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						displayWebCam();

					}
				}, 1000);

			}

		}

	}

	/*
	 * Destroy / Recreate
	 */
	@Override
	public void onDestroyView(){
		super.onDestroyView();

		// Puts back the title saved in initViews, because loadUI had replaced it with the city
		// name.
		ICMainActivity activity = (ICMainActivity)getActivity();
		activity.setTitle(lastTitle);

		// Webcam playback ends with the view.
		isPlaying = false;

		// The child map fragment is removed with the view; commitAllowingStateLoss lets the
		// removal go through even after the activity state has been saved, where plain commit
		// would throw.
		SupportMapFragment fragment = (SupportMapFragment)(getChildFragmentManager().findFragmentById(R.id.mapDetailObsView));
		if (fragment != null)
			getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
	}


	public void initActions(){
	}

}
