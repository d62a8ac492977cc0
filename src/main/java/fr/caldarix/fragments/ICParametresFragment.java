/*
 * Shows and edits the app's settings: account sign-in state, interface language, measurement
 * units, two on/off options and the home screen's default station and forecast city. Each choice
 * is read from ICAppPreferences and written back the moment the user taps it, with no separate
 * save step. initViews rebuilds every binding from the stored values and runs from both
 * onActivityCreated and onResume, so returning from a pushed picker fragment redraws the current
 * choices. The host must be an ICMainActivity, whose menu and fragment stack handle navigation.
 * Changing language stores the new locale and restarts the app through the splash activity.
 */
package fr.caldarix.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.activities.ICSplashActivity;
import fr.caldarix.models.ICStationConfig;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICInterfaceWebServices;

import java.util.Locale;

/**
 * Keeps no settings state of its own; everything shown is read again from preferences each time
 * initViews runs.
 */
public class ICParametresFragment extends Fragment {
	/**
	 * Host activity captured in onAttach, before any view exists, and used by click handlers for
	 * the menu, fragment pushes and the density lookup.
	 */
	private ICMainActivity activity;

	@Override
	public void onAttach(Context   context) { 
		super.onAttach(context);
		// The cast throws ClassCastException if the fragment is attached to any other activity
		// type, so this fragment can only live inside ICMainActivity.
		activity = (ICMainActivity)context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{ 
		// Inflated without attaching to the container, because the fragment manager adds the
		// returned view itself; every lookup below goes through getView() and needs this view to
		// exist.
		return inflater.inflate(R.layout.fragment_parapetres, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both steps run on every resume, not only the first, so listeners are rebound and choices
		// are re-read from preferences after the user comes back from a pushed picker.
		loadActionBar(); 
		initViews();
	}

	private void loadActionBar() 
	{ 
		TextView title=(TextView)getView().findViewById(R.id.fragmentTitleTextView);
		ImageView menuImageView=(ImageView)getView().findViewById(R.id.menuImageView);

		// Opening the menu makes the activity's menu layout visible and asks it to rebuild its
		// contents, so the menu reflects any account change made on this screen.
		menuImageView.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				activity.menuLayout.setVisibility(View.VISIBLE); 
				activity.reloadMenu();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// On first display initViews runs twice, here and again from onResume; its view steps set
		// state outright rather than toggling it, so the second run gives the same screen.
		initViews();
	}

	/**
	 * Binds each control to its preference: reads the stored value, paints the matching selection,
	 * then installs a listener that updates the display and saves the new value at once.
	 */
	public void initViews()
	{
		// Images are cached on disk, scaled to fill the target view exactly and decoded as
		// RGB_565, which uses two bytes per pixel instead of four and so halves bitmap memory.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		// The disk cache limit works out to 100 × 1024 × 1024 = 104,857,600 bytes. The
		// weak-reference memory cache lets the garbage collector drop decoded bitmaps when memory
		// runs low.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity).defaultDisplayImageOptions(options)
		.memoryCache(new WeakMemoryCache()).discCacheSize(100 * 1024 * 1024).build();

		// The loader is a process-wide singleton configured here; this screen uses it only for the
		// account avatar.
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);

		// One preferences object, captured by every listener created below.
		final ICAppPreferences pref=new ICAppPreferences(getActivity());

		final CircleImageView menuUserImageView=(CircleImageView)getView().findViewById(R.id.menuUserImageView);
		final TextView menuUserTextView=(TextView)getView().findViewById(R.id.menuUserTextView);
		final TextView menuDisconnectUserTextView=(TextView)getView().findViewById(R.id.menuDisconnectUserTextView);
		final LinearLayout menuUserLayout=(LinearLayout)getView().findViewById(R.id.menuUserLayout); 

		// An account id of 0 means no one is signed in. Logout below writes 0 back, which restores
		// exactly this state.
		if (pref.compteIdCompte()==0)
		{
			menuUserTextView.setText(getString(R.string.Votre_compte_Caldarix)); 
			menuDisconnectUserTextView.setText(getString(R.string.Touchez_ici_pour_vous_connecter)); 

			menuUserImageView.setImageResource(R.drawable.home_user_blue);

			// Tapping the account row while signed out pushes a new account fragment through the
			// host activity.
			menuUserLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) 
				{	
					Fragment fragment = new ICCompteFragment();
					((ICMainActivity) getActivity()).pushFragment(fragment, true);
				}
			});
		}
		else
		{
			menuUserTextView.setText(pref.compteUsername());

			menuDisconnectUserTextView.setText(getString(R.string.Touchez_ici_pour_vous_deconnecter)); 

			// The avatar is requested from the remote picture service by appending the numeric
			// account id to the query; for example, id 42 ends the request with id=42. The loader
			// fetches the image asynchronously and caches it according to the options above.
			imageLoader.displayImage("https://www.weather-portal.example/passionnes/getPic.php?round&id="+pref.compteIdCompte(),menuUserImageView); 

			// When signed in, the same row acts as a logout button. It clears the credentials,
			// resets media authorization and turns the row back into the signed-out entry without
			// reloading the screen.
			menuUserLayout.setOnClickListener(new OnClickListener() 
			{ 
				public void onClick(View v) 
				{		
					final ICAppPreferences pref=new ICAppPreferences(getActivity());
					// All four account fields are cleared together; id 0 is what the signed-out
					// check relies on the next time initViews runs.
					pref.saveCompteUsername(null);
					pref.saveCompteIdCompte(0);
					pref.saveCompteUserUnique(null);
					pref.saveCompteSalt2(null);

					// Logout also turns media authorization off, both in the stored preference and
					// on the visible switch.
					pref.saveAutorisationMedia(false);
					Switch mediaSwitch = (Switch)getView().findViewById(R.id.autorisationSwitch);
					mediaSwitch.setChecked(false);
					// A new listener is needed because AutorisationClickListener keeps its own
					// copy of the flag. The old listener might still hold true, and its next tap
					// would then switch the option off again instead of on. The container and the
					// switch share the new instance so they stay in step.
					AutorisationClickListener mediaListener = new AutorisationClickListener(false, mediaSwitch, pref);
					getView().findViewById(R.id.autorisationContainer).setOnClickListener(mediaListener);
					mediaSwitch.setOnClickListener(mediaListener);

					// Called after the account fields are cleared, so anything it reads from
					// preferences already sees the signed-out state.
					ICInterfaceWebServices.downloadDatasPL(getActivity());

					menuUserTextView.setText(getString(R.string.Votre_compte_Caldarix)); 
					menuDisconnectUserTextView.setText(getString(R.string.Touchez_ici_pour_vous_connecter)); 

					menuUserImageView.setImageResource(R.drawable.home_user_blue); 

					// The row's handler replaces itself with the signed-out behaviour, so a second
					// tap opens the account screen instead of logging out again.
					menuUserLayout.setOnClickListener(new OnClickListener() { 
						public void onClick(View v) 
						{		
							Fragment fragment = new ICCompteFragment();
							((ICMainActivity) getActivity()).pushFragment(fragment, true);
						}
					});
				} 
			}); 

		}



		final RadioButton anglaisSwitch = (RadioButton)getView().findViewById(R.id.anglaisSwitch);
		final RadioButton francaisSwitch = (RadioButton)getView().findViewById(R.id.francaisSwitch);

		// Only the exact codes fr_FR and en_US are recognised. Any other stored value leaves both
		// buttons as the layout defines them.
		if ("fr_FR".equals(pref.language()))
		{
			anglaisSwitch.setChecked(false);
			francaisSwitch.setChecked(true);
		}
		else if ("en_US".equals(pref.language()))
		{
			anglaisSwitch.setChecked(true);
			francaisSwitch.setChecked(false);
		}

		anglaisSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{ 
				// A RadioButton checks itself on click before its listener runs, so the else
				// branch is the usual path; the first branch only keeps the button from ending up
				// unchecked.
				if (anglaisSwitch.isChecked()==false)
				{
					anglaisSwitch.setChecked(true);
				} 
				else 
				{
					francaisSwitch.setChecked(false);

					// The process default locale and the base context's resource configuration are
					// both set to English so that strings resolve in the new language. The code is
					// then stored, and the splash activity is started while this one finishes, so
					// every screen is rebuilt with the new resources.
					Locale locale = new Locale("en"); 
					Locale.setDefault(locale);
					Configuration config = new Configuration();
					config.locale = locale;
					getActivity().getBaseContext().getResources().updateConfiguration(config,  getActivity().getBaseContext().getResources().getDisplayMetrics());


					// The stored code (en_US) is not the locale applied (en); the check near the
					// top of initViews compares against this stored form.
					pref.saveLanguage("en_US");


					Intent intent = new Intent(getActivity(), ICSplashActivity.class);
					startActivity(intent);
					getActivity().finish();
				}
			}
		});

		// French counterpart of the handler above: the same steps with locale fr and stored code
		// fr_FR.
		francaisSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{ 
				if (francaisSwitch.isChecked()==false)
				{
					francaisSwitch.setChecked(true);
				} 
				else 
				{
					anglaisSwitch.setChecked(false);

					Locale locale = new Locale("fr"); 
					Locale.setDefault(locale);
					Configuration config = new Configuration();
					config.locale = locale;
					getActivity().getBaseContext().getResources().updateConfiguration(config,  getActivity().getBaseContext().getResources().getDisplayMetrics());


					pref.saveLanguage("fr_FR");


					Intent intent = new Intent(getActivity(), ICSplashActivity.class);
					startActivity(intent);
					getActivity().finish();
				}
			}
		});


		final TextView temperature1TextView = (TextView)getView().findViewById(R.id.temperature1TextView);
		final TextView temperature2TextView = (TextView)getView().findViewById(R.id.temperature2TextView);
		final TextView temperature3TextView = (TextView)getView().findViewById(R.id.temperature3TextView);

		// Three-way selector: the chosen entry gets the highlight drawable and white text, and the
		// others lose their background (resource 0) and get black text. The stored codes are degC,
		// degF and K; any other value leaves no entry highlighted.
		if (pref.unitTemperature().equals("degC"))
		{
			temperature1TextView.setBackgroundResource(R.drawable.background_select_units);
			temperature2TextView.setBackgroundResource(0);
			temperature3TextView.setBackgroundResource(0);
			temperature1TextView.setTextColor(Color.WHITE);
			temperature2TextView.setTextColor(Color.BLACK);
			temperature3TextView.setTextColor(Color.BLACK);
		}
		else if (pref.unitTemperature().equals("degF"))
		{ 
			temperature2TextView.setBackgroundResource(R.drawable.background_select_units);
			temperature1TextView.setBackgroundResource(0);
			temperature3TextView.setBackgroundResource(0);
			temperature1TextView.setTextColor(Color.BLACK);
			temperature2TextView.setTextColor(Color.WHITE);
			temperature3TextView.setTextColor(Color.BLACK);
		}
		else if (pref.unitTemperature().equals("K"))
		{
			temperature3TextView.setBackgroundResource(R.drawable.background_select_units);
			temperature2TextView.setBackgroundResource(0);
			temperature1TextView.setBackgroundResource(0);
			temperature1TextView.setTextColor(Color.BLACK);
			temperature2TextView.setTextColor(Color.BLACK);
			temperature3TextView.setTextColor(Color.WHITE);
		}

		// Each unit handler repaints its whole group and saves the code immediately. There is no
		// confirm step, so other screens get the new unit as soon as they read preferences.
		temperature1TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				temperature1TextView.setBackgroundResource(R.drawable.background_select_units);
				temperature2TextView.setBackgroundResource(0);
				temperature3TextView.setBackgroundResource(0);

				temperature1TextView.setTextColor(Color.WHITE);
				temperature2TextView.setTextColor(Color.BLACK);
				temperature3TextView.setTextColor(Color.BLACK);

				pref.saveUnitTemperature("degC"); 
			}
		});

		temperature2TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{ 
				temperature2TextView.setBackgroundResource(R.drawable.background_select_units);
				temperature1TextView.setBackgroundResource(0);
				temperature3TextView.setBackgroundResource(0);

				temperature1TextView.setTextColor(Color.BLACK);
				temperature2TextView.setTextColor(Color.WHITE);
				temperature3TextView.setTextColor(Color.BLACK);

				pref.saveUnitTemperature("degF"); 
			}
		});

		temperature3TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{ 
				temperature3TextView.setBackgroundResource(R.drawable.background_select_units);
				temperature2TextView.setBackgroundResource(0);
				temperature1TextView.setBackgroundResource(0);

				temperature1TextView.setTextColor(Color.BLACK);
				temperature2TextView.setTextColor(Color.BLACK);
				temperature3TextView.setTextColor(Color.WHITE);

				pref.saveUnitTemperature("K"); 
			}
		});


		final TextView visibilite1TextView = (TextView)getView().findViewById(R.id.visibilite1TextView);
		final TextView visibilite2TextView = (TextView)getView().findViewById(R.id.visibilite2TextView);
		final TextView visibilite3TextView= (TextView)getView().findViewById(R.id.visibilite3TextView);

		// Same pattern for visibility, with the codes km, mi and nq.
		if (pref.unitVis().equals("km"))
		{ 
			visibilite1TextView.setBackgroundResource(R.drawable.background_select_units);
			visibilite2TextView.setBackgroundResource(0);
			visibilite3TextView.setBackgroundResource(0);

			visibilite1TextView.setTextColor(Color.WHITE);
			visibilite2TextView.setTextColor(Color.BLACK);
			visibilite3TextView.setTextColor(Color.BLACK);
		}
		else if (pref.unitVis().equals("mi"))
		{
			visibilite2TextView.setBackgroundResource(R.drawable.background_select_units);
			visibilite1TextView.setBackgroundResource(0);
			visibilite3TextView.setBackgroundResource(0);

			visibilite2TextView.setTextColor(Color.WHITE);
			visibilite1TextView.setTextColor(Color.BLACK);
			visibilite3TextView.setTextColor(Color.BLACK);
		}
		else if (pref.unitVis().equals("nq"))
		{
			visibilite3TextView.setBackgroundResource(R.drawable.background_select_units);
			visibilite2TextView.setBackgroundResource(0);
			visibilite1TextView.setBackgroundResource(0);

			visibilite3TextView.setTextColor(Color.WHITE);
			visibilite2TextView.setTextColor(Color.BLACK);
			visibilite1TextView.setTextColor(Color.BLACK);
		}

		visibilite1TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				visibilite1TextView.setBackgroundResource(R.drawable.background_select_units);
				visibilite2TextView.setBackgroundResource(0);
				visibilite3TextView.setBackgroundResource(0);

				visibilite1TextView.setTextColor(Color.WHITE);
				visibilite2TextView.setTextColor(Color.BLACK);
				visibilite3TextView.setTextColor(Color.BLACK);


				pref.saveUnitVis("km"); 
			}
		});

		visibilite2TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{ 
				visibilite2TextView.setBackgroundResource(R.drawable.background_select_units);
				visibilite1TextView.setBackgroundResource(0);
				visibilite3TextView.setBackgroundResource(0);

				visibilite1TextView.setTextColor(Color.BLACK);
				visibilite2TextView.setTextColor(Color.WHITE);
				visibilite3TextView.setTextColor(Color.BLACK);

				pref.saveUnitVis("mi"); 
			}
		});

		visibilite3TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{ 
				visibilite3TextView.setBackgroundResource(R.drawable.background_select_units);
				visibilite2TextView.setBackgroundResource(0);
				visibilite1TextView.setBackgroundResource(0);

				visibilite1TextView.setTextColor(Color.BLACK);
				visibilite2TextView.setTextColor(Color.BLACK);
				visibilite3TextView.setTextColor(Color.WHITE);

				pref.saveUnitVis("nq");
			}
		});


		final TextView vent1TextView = (TextView)getView().findViewById(R.id.vent1TextView);
		final TextView vent2TextView = (TextView)getView().findViewById(R.id.vent2TextView);
		final TextView vent3TextView = (TextView)getView().findViewById(R.id.vent3TextView);

		// Wind speed uses the codes kmh, ms and nds.
		if (pref.unitWind().equals("kmh"))
		{
			vent1TextView.setBackgroundResource(R.drawable.background_select_units);
			vent2TextView.setBackgroundResource(0);
			vent3TextView.setBackgroundResource(0);

			vent1TextView.setTextColor(Color.WHITE);
			vent2TextView.setTextColor(Color.BLACK);
			vent3TextView.setTextColor(Color.BLACK);
		}
		else if (pref.unitWind().equals("ms"))
		{
			vent2TextView.setBackgroundResource(R.drawable.background_select_units);
			vent1TextView.setBackgroundResource(0);
			vent3TextView.setBackgroundResource(0);

			vent2TextView.setTextColor(Color.WHITE);
			vent1TextView.setTextColor(Color.BLACK);
			vent3TextView.setTextColor(Color.BLACK);
		}
		else if (pref.unitWind().equals("nds"))
		{
			vent3TextView.setBackgroundResource(R.drawable.background_select_units);
			vent2TextView.setBackgroundResource(0);
			vent1TextView.setBackgroundResource(0);

			vent3TextView.setTextColor(Color.WHITE);
			vent2TextView.setTextColor(Color.BLACK);
			vent1TextView.setTextColor(Color.BLACK);
		}

		vent1TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{ 
				vent1TextView.setBackgroundResource(R.drawable.background_select_units);
				vent2TextView.setBackgroundResource(0);
				vent3TextView.setBackgroundResource(0);

				vent1TextView.setTextColor(Color.WHITE);
				vent2TextView.setTextColor(Color.BLACK);
				vent3TextView.setTextColor(Color.BLACK);


				pref.saveUnitWind("kmh");
			}
		});

		vent2TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{ 
				vent2TextView.setBackgroundResource(R.drawable.background_select_units);
				vent1TextView.setBackgroundResource(0);
				vent3TextView.setBackgroundResource(0);

				vent1TextView.setTextColor(Color.BLACK);
				vent2TextView.setTextColor(Color.WHITE);
				vent3TextView.setTextColor(Color.BLACK);

				pref.saveUnitWind("ms"); 
			}
		});

		vent3TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{ 
				vent3TextView.setBackgroundResource(R.drawable.background_select_units);
				vent2TextView.setBackgroundResource(0);
				vent1TextView.setBackgroundResource(0);

				vent1TextView.setTextColor(Color.BLACK);
				vent2TextView.setTextColor(Color.BLACK);
				vent3TextView.setTextColor(Color.WHITE);

				pref.saveUnitWind("nds"); 
			}
		});

		final TextView pluie1TextView = (TextView)getView().findViewById(R.id.pluie1TextView);
		final TextView pluie2TextView = (TextView)getView().findViewById(R.id.pluie2TextView);

		// Precipitation has only two options, mm and in.
		if (pref.unitPrec().equals("mm"))
		{ 
			pluie1TextView.setBackgroundResource(R.drawable.background_select_units);
			pluie2TextView.setBackgroundResource(0);

			pluie1TextView.setTextColor(Color.WHITE);
			pluie2TextView.setTextColor(Color.BLACK);
		}
		else if (pref.unitPrec().equals("in"))
		{ 
			pluie2TextView.setBackgroundResource(R.drawable.background_select_units);
			pluie1TextView.setBackgroundResource(0);

			pluie2TextView.setTextColor(Color.WHITE);
			pluie1TextView.setTextColor(Color.BLACK);
		}

		pluie1TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				pluie1TextView.setBackgroundResource(R.drawable.background_select_units);
				pluie2TextView.setBackgroundResource(0);

				pluie1TextView.setTextColor(Color.WHITE);
				pluie2TextView.setTextColor(Color.BLACK);

				pref.saveUnitPrec("mm"); 
			}
		});

		pluie2TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				pluie2TextView.setBackgroundResource(R.drawable.background_select_units);
				pluie1TextView.setBackgroundResource(0);

				pluie1TextView.setTextColor(Color.BLACK);
				pluie2TextView.setTextColor(Color.WHITE);

				pref.saveUnitPrec("in");
			}
		});


		final TextView neige1TextView = (TextView)getView().findViewById(R.id.neige1TextView);
		final TextView neige2TextView = (TextView)getView().findViewById(R.id.neige2TextView);

		// Snow also has two options, cm and in. The code in is the same as for rain but is stored
		// under its own preference.
		if (pref.unitSnow().equals("cm"))
		{
			neige1TextView.setBackgroundResource(R.drawable.background_select_units);
			neige2TextView.setBackgroundResource(0);

			neige1TextView.setTextColor(Color.WHITE);
			neige2TextView.setTextColor(Color.BLACK);
		}
		else if (pref.unitSnow().equals("in"))
		{
			neige2TextView.setBackgroundResource(R.drawable.background_select_units);
			neige1TextView.setBackgroundResource(0);

			neige2TextView.setTextColor(Color.WHITE);
			neige1TextView.setTextColor(Color.BLACK);
		}

		neige1TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{ 
				neige1TextView.setBackgroundResource(R.drawable.background_select_units);
				neige2TextView.setBackgroundResource(0);

				neige1TextView.setTextColor(Color.WHITE);
				neige2TextView.setTextColor(Color.BLACK);


				pref.saveUnitSnow("cm");
			}
		});


		neige2TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{ 
				neige2TextView.setBackgroundResource(R.drawable.background_select_units);
				neige1TextView.setBackgroundResource(0);

				neige1TextView.setTextColor(Color.BLACK);
				neige2TextView.setTextColor(Color.WHITE);


				pref.saveUnitSnow("in");
			}
		});

		
		
		// Autorisation media //
		final Switch autorisationSwitch = (Switch)getView().findViewById(R.id.autorisationSwitch);
		View autorisationContainer = getView().findViewById(R.id.autorisationContainer);
		// Read once here; from then on the listener keeps its own copy, which is why logout has to
		// install a fresh one.
		boolean autoMedia = pref.autorisationMedia();
		
		autorisationSwitch.setChecked(autoMedia);
		
		// One listener instance serves both the row and the switch, so they act on a single shared
		// flag.
		AutorisationClickListener autoClickListener = new AutorisationClickListener(autoMedia, autorisationSwitch, pref);
		autorisationContainer.setOnClickListener(autoClickListener);
		autorisationSwitch.setOnClickListener(autoClickListener);
		// / //
		
		
		// Tuiles hd //
		final Switch cartesInteractivesSwitch = (Switch)getView().findViewById(R.id.cartesInteractivesSwitch);
		View cartesInteractivesContainer = getView().findViewById(R.id.cartesInteractivesContainer);
		
		// A default is chosen only when nothing is stored yet, so a saved ok or ko is never
		// overwritten here. DENSITY_HIGH is 240 dpi, so a 320 dpi screen stores ok and a 160 dpi
		// screen stores ko.
		if (pref.getVariable("tuiles_hd") == null)
		{
			// On choisit par défaut d'enlever les tuiles HD chez les densités écran < 240
			if (ICUtils.getDensity(activity) >= DisplayMetrics.DENSITY_HIGH)
				pref.saveVariable("tuiles_hd", "ok");
			else
				pref.saveVariable("tuiles_hd", "ko");
		}
		
		// Any value other than the exact string ok, including ko, counts as off.
		boolean tuilesHd = "ok".equals(pref.getVariable("tuiles_hd"));
		cartesInteractivesSwitch.setChecked(tuilesHd);
		
		TuilesClickListener tuilesClickListener = new TuilesClickListener(tuilesHd, cartesInteractivesSwitch, pref);
		cartesInteractivesContainer.setOnClickListener(tuilesClickListener);
		cartesInteractivesSwitch.setOnClickListener(tuilesClickListener);
		// / //
		
		
		// Choix de la station par défaut de l'accueil //
		String stationId = pref.getVariable("accueil_station_defaut");
		// A null or empty id both mean the station is chosen automatically; the Auto handler below
		// writes an empty string rather than removing the key.
		if (stationId == null || "".equals(stationId))
			((RadioButton)getView().findViewById(R.id.stationAccueilAuto)).setChecked(true);
		else
		{
			((RadioButton)getView().findViewById(R.id.stationAccueilManuel)).setChecked(true);
			// The displayed name comes from a second key that updateStation writes together with
			// the id.
			String stationName = pref.getVariable("accueil_station_name");
			((TextView)getView().findViewById(R.id.stationAccueilName)).setText(stationName);
		}

		// Opens the station search and hands it this fragment, flagged as opened from settings.
		// updateStation stores the user's choice, and initViews shows it when this fragment next
		// resumes.
		getView().findViewById(R.id.stationAccueilChange).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ICStationAutoComptetionFragment stationAutoComp = new ICStationAutoComptetionFragment();
				stationAutoComp.fragmentParametresBack = ICParametresFragment.this;
				stationAutoComp.fromParametres = true;
				activity.pushFragment(stationAutoComp, true);
			}
		});
		
		getView().findViewById(R.id.stationAccueilAuto).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the id is cleared; the old name key stays stored but is ignored while the
				// id is empty. The label is set to (aucune) directly because initViews does not
				// run again here.
				pref.saveVariable("accueil_station_defaut", "");
				((TextView)getView().findViewById(R.id.stationAccueilName)).setText("(aucune)");
			}
		});
		// / //
		
		
		// Choix de la ville par défaut de l'accueil //
		String previId = pref.getVariable("accueil_previ_defaut");
		// The forecast city follows the same rules as the station block, using its own pair of
		// keys.
		if (previId == null || "".equals(previId))
			((RadioButton)getView().findViewById(R.id.previAccueilAuto)).setChecked(true);
		else
		{
			((RadioButton)getView().findViewById(R.id.previAccueilManuel)).setChecked(true);
			String previName = pref.getVariable("accueil_previ_name");
			((TextView)getView().findViewById(R.id.previAccueilName)).setText(previName);
		}

		// Same flow for the city picker; updateVille stores the result.
		getView().findViewById(R.id.previAccueilChange).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ICVilleAutoCompletionFragment villeCompletion = new ICVilleAutoCompletionFragment();
				villeCompletion.fragmentBackParametres = ICParametresFragment.this;
				activity.pushFragment(villeCompletion, true);
			}
		});
		
		getView().findViewById(R.id.previAccueilAuto).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pref.saveVariable("accueil_previ_defaut", "");
				((TextView)getView().findViewById(R.id.previAccueilName)).setText("(aucune)");
			}
		});
		// / //
	}
	
	/**
	 * Writes the id and label that the station block of initViews reads. It only stores them, so
	 * the screen changes on the next initViews call.
	 */
	protected void updateStation(ICStationConfig station) {
		ICAppPreferences pref = new ICAppPreferences(getActivity());
		pref.saveVariable("accueil_station_defaut", station.getIdStation());
		pref.saveVariable("accueil_station_name", station.getLibelle());
	}
	
	protected void updateVille(ICVilleGeoloc ville) {
		ICAppPreferences pref = new ICAppPreferences(getActivity());
		// Concatenating with an empty string turns the geoid into text (for example, 1234 becomes
		// "1234"), matching the string value that initViews reads back.
		pref.saveVariable("accueil_previ_defaut", "" + ville.getGeoid());
		pref.saveVariable("accueil_previ_name", ville.getName());
	}
	
	
	// /////////////////////////////////////////////////////////////////////
	// Classes de références des OnClickListener des boutons de réglage //
	// /////////////////////////////////////////////////////////////////
	
	protected class AutorisationClickListener implements OnClickListener
	{
		/**
		 * Mirror of the stored flag. onClick flips this value instead of reading the switch, so it
		 * must start equal to the stored preference.
		 */
		private boolean value;
		private Switch sw;
		private ICAppPreferences pref;
		
		public AutorisationClickListener(boolean value, Switch sw, ICAppPreferences pref) {
			this.value = value;
			this.sw = sw;
			this.pref = pref;
		}
		
		/**
		 * Called for taps on both the row and the switch itself. A Switch toggles itself on click
		 * before this runs, so the explicit setChecked here fixes the final state either way: off
		 * if the flag was on, otherwise on, and the new value is saved at once.
		 */
		@Override
		public void onClick(View v) {
			if (value)
			{
				// L'option est activée, on la désactive
				value = false;
				sw.setChecked(false);
				pref.saveAutorisationMedia(false);
			}
			else
			{
				value = true;
				sw.setChecked(true);
				pref.saveAutorisationMedia(true);
			}
		}
	}
	
	
	/**
	 * Same toggle logic as AutorisationClickListener, but the value is stored as ok or ko under
	 * tuiles_hd through the generic variable store.
	 */
	protected class TuilesClickListener implements OnClickListener {
		
		private boolean value;
		private Switch sw;
		private ICAppPreferences pref;
		
		public TuilesClickListener(boolean value, Switch sw, ICAppPreferences pref) {
			this.value = value;
			this.sw = sw;
			this.pref = pref;
		}
		
		@Override
		public void onClick(View v)
		{
			if (value)
			{
				// L'option est activée, on la désactive
				value = false;
				sw.setChecked(false);
				pref.saveVariable("tuiles_hd", "ko");
			}
			else
			{
				value = true;
				sw.setChecked(true);
				pref.saveVariable("tuiles_hd", "ok");
			}
		}
	}
}
