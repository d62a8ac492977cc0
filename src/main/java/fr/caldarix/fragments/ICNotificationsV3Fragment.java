/*
 * Loads and edits a user's push-notification settings against a web service. On creation,
 * LoadDataDepartements fetches the department list and then starts LoadData, which parses the
 * saved settings into a new ICParametreNotif; loadUI then builds chips and binds every switch and
 * button to that object. Almost every user change calls reloadInBackground, whose Suscribe task
 * copies switch and flag states into paramNotif and sends it with pushSuscribe. Dialogs and child
 * fragments receive this fragment and report back through public methods; a per-city lightning and
 * rain entry is built across ajoutVille, ajoutVilleEtape2 and ajoutVilleEtape3.
 */
package fr.caldarix.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.dialog.DepartementsDialog;
import fr.caldarix.dialog.FoudreNotifConfigDialog;
import fr.caldarix.dialog.PrecipNotifConfigDialog;
import fr.caldarix.models.ICAlerteObs;
import fr.caldarix.models.ICDepartement;
import fr.caldarix.models.ICParametreNotif;
import fr.caldarix.models.ICParametreObs;
import fr.caldarix.models.ICParametreObsOther;
import fr.caldarix.models.ICParametrePrevision;
import fr.caldarix.models.ICParametrePrevisionOther;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.models.ICVillesRadarFoudre;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.webservices.ICPushWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICNotificationsV3Fragment extends Fragment {

	/**
	 * Settings model shared by every part of this fragment. initViews sets a placeholder, LoadData
	 * replaces it with the parsed one, initActions reads it, and Suscribe overwrites its
	 * switch-driven fields just before sending it.
	 */
	public ICParametreNotif paramNotif;

	private ICMainActivity m_Activity;
	private ProgressBar m_ProgressBar;
	private ScrollView m_MainScrollView;
	private ProgressDialog progressDialog;
	private ICAppPreferences pref;
	/**
	 * These stay null until initActions runs; Suscribe checks sw_vigi_geoloc to skip sending
	 * before the screen is bound.
	 */
	Switch sw_vigi_geoloc;
	Switch sw_vigi_france;
	Switch sw_vigi_depts;
	/**
	 * Kept so updateDepts can force the department switch on or off and trigger a save.
	 */
	SwitchClickListener vigi_depts;
	/**
	 * Filled by LoadDataDepartements in server order; positions in this list are the keys stored
	 * in selectedDepts.
	 */
	public ArrayList<ICDepartement> arrayOfDepartements;
	/**
	 * Positions into arrayOfDepartements, not department codes; updateDepts turns them back into
	 * codes.
	 */
	private ArrayList<Integer> selectedDepts = new ArrayList<Integer>();
	/**
	 * Lightning and rain proximity flags are tracked here rather than read from their switches;
	 * Suscribe sends these values.
	 */
	private boolean foudre_prox = false;
	private boolean precip_prox = false;
	private boolean mpSwitchDefault = false;
	/**
	 * City entry under construction while the add-city dialogs run; ajoutVille creates it and
	 * ajoutVilleEtape3 completes it.
	 */
	protected ICVillesRadarFoudre notifRadarFoudre;
	/**
	 * Receives each entry completed in ajoutVilleEtape3; the entry is also added to paramNotif's
	 * own list by addChipRadarFoudre.
	 */
	protected ArrayList<ICVillesRadarFoudre> notifsRadarFoudre = new ArrayList<ICVillesRadarFoudre>();
	private Switch mpSwitch;

	/**
	 * Toggles a Switch from a tap on its container. It takes its value from the switch's checked
	 * state at each tap, and that decides the next state. An optional second switch is kept
	 * opposite, and every change starts a save.
	 */
	protected class SwitchClickListener implements View.OnClickListener
	{
		private Switch sw;
		private boolean value;
		/**
		 * When set, this switch is forced to the opposite of the new value after each change.
		 */
		private Switch exclusive_switch = null;
		
		/**
		 * Sets the starting state without calling reloadInBackground, so building the screen does
		 * not send anything.
		 */
		public SwitchClickListener(Switch sw, boolean value)
		{
			this.sw = sw;
			this.value = value;
			if (value)
				sw.setChecked(true);
			else
				sw.setChecked(false);
		}
		
		/**
		 * The paired switch is not touched here; it only changes on a later tap or forceState.
		 */
		public SwitchClickListener(Switch sw, boolean value, Switch exclusive_switch)
		{
			this.exclusive_switch = exclusive_switch;
			this.sw = sw;
			this.value = value;
			if (value)
				sw.setChecked(true);
			else
				sw.setChecked(false);
		}
		
		@Override
		public void onClick(View v)
		{
			// The switch's current checked state is taken as the truth and inverted: checked
			// becomes false, unchecked becomes true.
			value = sw.isChecked();
			if (value)
			{
				value = false;
				sw.setChecked(false);
			}
			else
			{
				value = true;
				sw.setChecked(true);
			}
			// Pairing works both ways: turning France on turns departments off, and turning France
			// off turns departments on.
			if (exclusive_switch != null)
				exclusive_switch.setChecked(!value);
			reloadInBackground();
		}

		/**
		 * Programmatic version of a tap, used by updateDepts; it updates the paired switch and
		 * saves just as a tap does.
		 */
		public void forceState(boolean b)
		{
			this.value = b;
			if (b)
				sw.setChecked(true);
			else
				sw.setChecked(false);
			if (exclusive_switch != null)
				exclusive_switch.setChecked(!value);
			reloadInBackground();
		}
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		m_Activity = (ICMainActivity) activity;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_notifications_v2, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initViews();

	}

	/**
	 * Starts the loading chain and hides the content until LoadData has filled it in. The
	 * departments load first, so their names exist when initActions matches saved codes.
	 */
	public void initViews() {
		pref = new ICAppPreferences(getActivity());
		arrayOfDepartements = new ArrayList<ICDepartement>();
		
		m_ProgressBar = (ProgressBar) getView().findViewById(
				R.id.progressBar);
		m_MainScrollView = (ScrollView) getView().findViewById(
				R.id.mainScrollView);
		
		// Placeholder until LoadData installs the parsed settings.
		paramNotif = new ICParametreNotif();
		
		m_MainScrollView.setVisibility(View.INVISIBLE);

		LoadDataDepartements task = new LoadDataDepartements();
		task.startTask();
		
	}

	@Override
	public void onResume() {
		super.onResume();

		loadActionBar();

	}

	private void loadActionBar() {

		ImageView menuImageView = (ImageView) getView().findViewById(
				R.id.menuImageView);
		menuImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_Activity.menuLayout.setVisibility(View.VISIBLE);
				m_Activity.reloadMenu();
			}
		});

		TextView enregistrerTextView = (TextView) getView().findViewById(
				R.id.enregistrerTextView);
		enregistrerTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A non-null progressDialog marks this save as user-started; only then does
				// Suscribe.onPostExecute show a success or error alert. Background saves from
				// reloadInBackground stay silent.
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.connexion_en_cours));
				progressDialog.show();
				Suscribe task = new Suscribe();
				task.startTask();
			}
		});

	}

	/**
	 * Runs only after LoadData has parsed a successful response into paramNotif.
	 */
	public void loadUI() {
		m_MainScrollView.setVisibility(View.VISIBLE);

		refreshPrevisions();
		refreshObservations();
		initActions();
	}

	/**
	 * Binds every control to the loaded paramNotif. Vigilance uses value 2 for all of France and 3
	 * for selected departments; geolocation is a separate flag where 1 means on.
	 */
	public void initActions()
	{
		View view = getView();
		
		View geoloc_container = view.findViewById(R.id.vigilanceGeolocContainer);
		View france_container = view.findViewById(R.id.vigilanceFranceContainer);
		View depts_container = view.findViewById(R.id.vigilanceDeptContainer);
		sw_vigi_geoloc = (Switch) view.findViewById(R.id.vigilanceGeolocSwitch);
		sw_vigi_france = (Switch) view.findViewById(R.id.vigilanceFranceSwitch);
		sw_vigi_depts = (Switch) view.findViewById(R.id.vigilanceDeptSwitch);
		
		boolean geoloc = (paramNotif.getGeoloc() == 1);
		boolean france = (paramNotif.getVigilance() == 2);
		boolean depts = (paramNotif.getVigilance() == 3);
		geoloc_container.setOnClickListener(new SwitchClickListener(sw_vigi_geoloc, geoloc));
		// France and departments are paired as exclusive switches, so at most one of them ends up
		// checked after a tap.
		france_container.setOnClickListener(new SwitchClickListener(sw_vigi_france, france, sw_vigi_depts));
		depts_container.setOnClickListener((vigi_depts = new SwitchClickListener(sw_vigi_depts, depts, sw_vigi_france)));

		Button button = (Button) view.findViewById(R.id.vigiDptsChange);
		TextView textview = (TextView) view.findViewById(R.id.vigiDptsList);
		ArrayList<String> arrayOfDepsParam = paramNotif.getArrayOfDepsParam();
		String dep_names = "";
		int i = 0;
		// Matches saved codes against the loaded list. With departments A (01), B (02), C (03) and
		// saved codes ["02"], selectedDepts gets index 1 and the text becomes "B (02) ⋅ ", with
		// each name followed by the separator.
		for (ICDepartement dep : arrayOfDepartements)
		{
			if (arrayOfDepsParam.contains(dep.getCode()))
			{
				selectedDepts.add(i);
				dep_names += dep.getNom() + " ("+dep.getCode()+") ⋅ ";
			}
			i++;
		}
		textview.setText(dep_names);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The dialog gets the full list, the current positions and this fragment so it can
				// report the new selection back.
				DepartementsDialog dialog = new DepartementsDialog();
				dialog.setDepartements(arrayOfDepartements);
				dialog.setFragmentInstance(ICNotificationsV3Fragment.this);
				dialog.setDefaultchecked(selectedDepts);
				dialog.show(getFragmentManager(), "departements.dialog");

			}
		});
		
		foudre_prox = (paramNotif.getFoudre() == 1);


		final Switch foudre_sw = (Switch) view.findViewById(R.id.foudreProxSwitch);
		if (foudre_prox)
			foudre_sw.setChecked(true);
		
		// -1 marks an unset value; the subtext is written only when both radius and minutes are
		// known.
		if (paramNotif.getFoudreMinutes() != -1 && paramNotif.getFoudreRadius() != -1)
		{
			String ch;
			// Splits minutes into hours and leftover minutes. 135 gives hour 2 and remainder 15,
			// so "2h15mn"; 120 gives "2h"; 45 gives "45mn".
			if (paramNotif.getFoudreMinutes() >= 60)
			{
				int minutes = paramNotif.getFoudreMinutes();
				int hour = (int)(minutes / 60);
				int remainder = paramNotif.getFoudreMinutes() - hour * 60;
				ch = hour + "h";
				if (remainder > 0)
					ch += remainder + "mn";
			}
			else
			{
				ch = paramNotif.getFoudreMinutes() + "mn";
			}
			
			String subtext = ("(rayon " + paramNotif.getFoudreRadius() + "km ⋅ toutes les " + ch +")");
			TextView foudre_subtext = (TextView) view.findViewById(R.id.foudreProxSubtext);
			foudre_subtext.setText(subtext);
		}
		
		// A Switch toggles its own checked state on click; this listener flips foudre_prox to
		// match and, when turning on, opens the settings dialog. A save starts in both cases.
		foudre_sw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (foudre_prox)
				{
					foudre_prox = false;
				}
				else
				{
					foudre_prox = true;
					FoudreNotifConfigDialog dialog = new FoudreNotifConfigDialog();
					dialog.fragment = ICNotificationsV3Fragment.this;
					dialog.radius = paramNotif.getFoudreRadius();
					dialog.duration = paramNotif.getFoudreMinutes();
					dialog.show(getFragmentManager(), "foudre.dialog");
				}
				reloadInBackground();
			}
		});

		// A tap on the row always opens the dialog and first turns the feature on if it was off.
		// The save starts now; values chosen later reach paramNotif through updateFoudreParams and
		// are only sent by the next save.
		view.findViewById(R.id.foudreProxContainer)
				.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!foudre_prox)
				{
					foudre_prox = true;
					foudre_sw.setChecked(true);
				}
				FoudreNotifConfigDialog dialog = new FoudreNotifConfigDialog();
				dialog.fragment = ICNotificationsV3Fragment.this;
				dialog.radius = paramNotif.getFoudreRadius();
				dialog.duration = paramNotif.getFoudreMinutes();
				dialog.show(getFragmentManager(), "foudre.dialog");
				reloadInBackground();
			}
		});
		
		

		precip_prox = (paramNotif.getRadar() == 1);
		final Switch pluie_sw = (Switch) view.findViewById(R.id.precipProxSwitch);
		if (precip_prox)
			pluie_sw.setChecked(true);
		
		// An empty rate string counts as unset. Rate "0" is shown as low and "1" as moderate; any
		// other value is shown as strong.
		if (paramNotif.getRadarRadius() != -1 && !"".equals(paramNotif.getRadarRate()))
		{
			String ch = "(rayon " + paramNotif.getRadarRadius() + "km ⋅ intensité ";
			if ("0".equals(paramNotif.getRadarRate()))
				ch += "faible)";
			else if ("1".equals(paramNotif.getRadarRate()))
				ch += "modérée)";
			else
				ch += "forte)";
			
			TextView precip_subtext = (TextView) view.findViewById(R.id.precipProxSubtext);
			precip_subtext.setText(ch);
		}
		// Same pattern as the lightning switch: the click has already toggled the Switch, so only
		// precip_prox and the dialog need handling here.
		pluie_sw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (precip_prox)
				{
					precip_prox = false;
				}
				else
				{
					precip_prox = true;
					PrecipNotifConfigDialog dialog = new PrecipNotifConfigDialog();
					dialog.fragment = ICNotificationsV3Fragment.this;
					dialog.radius = paramNotif.getRadarRadius();
					// parseInt needs the rate to hold a base-10 integer; updateRadarParams always
					// stores one in that form. An empty rate leaves the dialog's own default.
					if (!"".equals(paramNotif.getRadarRate()))
						dialog.duration = Integer.parseInt(paramNotif.getRadarRate(), 10);
					dialog.show(getFragmentManager(), "precip.dialog");
				}
				reloadInBackground();
			}
		});

		// Opens the rain dialog even when the feature is already on, so existing settings can be
		// edited.
		view.findViewById(R.id.precipProxContainer)
				.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!precip_prox)
				{
					precip_prox = true;
					pluie_sw.setChecked(true);
				}
				PrecipNotifConfigDialog dialog = new PrecipNotifConfigDialog();
				dialog.fragment = ICNotificationsV3Fragment.this;
				dialog.radius = paramNotif.getRadarRadius();
				if (!"".equals(paramNotif.getRadarRate()))
					dialog.duration = Integer.parseInt(paramNotif.getRadarRate(), 10);
				dialog.show(getFragmentManager(), "precip.dialog");
				reloadInBackground();
			}
		});
		
		ChipGroup cg_layout = (ChipGroup) view.findViewById(R.id.listeVillesRadarFoudre);
		ArrayList<ICVillesRadarFoudre> villes = paramNotif.getArrayOfVillesRadarFoudre();
		ChipGroup.LayoutParams params = new ChipGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Entries from the server are already in paramNotif's list, so push is false to avoid
		// adding them a second time.
		for (ICVillesRadarFoudre notif : villes)
		{
			addChipRadarFoudre(notif, false);
		}
		
		Chip button_ajout = (Chip) view.findViewById(R.id.foudreVillesChange);
		button_ajout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The autocompletion screen gets this fragment as fragmentBackNotifs so a chosen
				// city can be passed back.
				ICVilleAutoCompletionFragment autoCompletedFragment = new ICVilleAutoCompletionFragment();
				autoCompletedFragment.fragmentBackNotifs = ICNotificationsV3Fragment.this;
				m_Activity.pushFragment(autoCompletedFragment, true);
			}
		});
		
		View alertesPreviAddButton = view.findViewById(R.id.alertesPreviAdd);
		alertesPreviAddButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ICAjoutVillePrevisionFragment ajoutFragment = new ICAjoutVillePrevisionFragment();
				ajoutFragment.fragmentBack = ICNotificationsV3Fragment.this;
				((ICMainActivity)(getActivity())).pushFragment(ajoutFragment, true);
			}
		});
		
		View alertesObsAddButton = view.findViewById(R.id.alertesObsAdd);
		alertesObsAddButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ICAjoutStationObservationFragment ajoutFragment = new ICAjoutStationObservationFragment();
				ajoutFragment.fragmentBack = ICNotificationsV3Fragment.this;
				((ICMainActivity)(getActivity())).pushFragment(ajoutFragment, true);
			}
		});

		// The private-messages switch is unpaired and saves on each tap like the others.
		mpSwitchDefault = (paramNotif.getMessages() == 1);
		View mpContainer = view.findViewById(R.id.cartesInteractivesContainer);
		mpContainer.setOnClickListener(new SwitchClickListener((mpSwitch = (Switch) view.findViewById(R.id.messagePriveSwitch)), mpSwitchDefault));
	}
	
	/**
	 * Step one of adding a city: rejects a city whose geoid is already in the list, otherwise
	 * opens the lightning dialog in add mode and starts a new pending entry.
	 */
	public void ajoutVille(ICVilleGeoloc ville)
	{
		ArrayList<ICVillesRadarFoudre> villes = this.paramNotif.getArrayOfVillesRadarFoudre();
		boolean find = false;
		for (ICVillesRadarFoudre recherche : villes)
		{
			ICVilleGeoloc v = recherche.villeGeoloc;
			if (ville.getGeoid() == v.getGeoid())
			{
				find = true;
				break;
			}
		}
		if (find)
		{
			// On a duplicate, the method returns after the alert, so no pending entry is created
			// and no dialog opens.
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle("Error");
			alertDialog.setMessage(getString(R.string.cette_ville_se_trouve_deja_dans_vos_alertes));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
			return;
		}
		
		// show only schedules the dialog, so notifRadarFoudre below is set before the user can
		// answer and reach ajoutVilleEtape2.
		FoudreNotifConfigDialog dialog = new FoudreNotifConfigDialog();
		dialog.fragment = ICNotificationsV3Fragment.this;
		dialog.add_ville = true;
		dialog.afficher_non = true;
		dialog.show(getFragmentManager(), "foudre.dialog");

		this.notifRadarFoudre = new ICVillesRadarFoudre();
		this.notifRadarFoudre.villeGeoloc = ville;
	}
	
	/**
	 * Step two: opens the rain dialog in add mode and stores the lightning radius, duration and
	 * on/off flag on the pending entry.
	 */
	public void ajoutVilleEtape2(int radius, int duration, int foudre)
	{
		PrecipNotifConfigDialog dialog = new PrecipNotifConfigDialog();
		dialog.fragment = ICNotificationsV3Fragment.this;
		dialog.afficher_non = true;
		dialog.add_ville = true;
		dialog.show(getFragmentManager(), "precip.dialog");
		this.notifRadarFoudre.foudre_radius = radius;
		this.notifRadarFoudre.foudre_duration = duration;
		this.notifRadarFoudre.foudre = foudre;
	}
	
	/**
	 * Final step: stores the rain values, then adds the chip with push true so the entry also
	 * joins paramNotif's list before the save sends it.
	 */
	public void ajoutVilleEtape3(int radius, int intensite, int precip)
	{
		this.notifRadarFoudre.radar_radius = radius;
		this.notifRadarFoudre.radar_intensite = intensite;
		this.notifRadarFoudre.radar = precip;
		
		this.notifsRadarFoudre.add(this.notifRadarFoudre);
		
		this.addChipRadarFoudre(this.notifRadarFoudre, true);
		
		reloadInBackground();
	}
	
	/**
	 * Builds one removable chip for a city entry. Tapping the chip opens the lightning dialog in
	 * modify mode with the entry itself as params; the close icon asks for confirmation before
	 * removing.
	 */
	public void addChipRadarFoudre(final ICVillesRadarFoudre notif_f, boolean push)
	{
		View view = getView();
		final ChipGroup.LayoutParams params = new ChipGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final Chip newChip = new Chip(getContext());
		newChip.setCloseIconVisible(true);
		newChip.setText(notif_f.villeGeoloc.getName());
		newChip.setLayoutParams(params);
		newChip.setOnCloseIconClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View close) {
				final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setTitle(getString(R.string.notifications));
				alertDialog.setMessage(getString(R.string.souhaitez_vous_supprimer_cette_station));
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.NON), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OUI), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Removal happens only if the entry is still in the list, so a second
						// confirmation on an already removed chip changes nothing.
						if (ICNotificationsV3Fragment.this.paramNotif.arrayOfVillesRadarFoudre.contains(notif_f))
						{
							ICNotificationsV3Fragment.this.paramNotif.arrayOfVillesRadarFoudre.remove(notif_f);
							// The close listener receives the chip itself, so its parent is the
							// chip group and the chip can remove itself.
							ChipGroup group = (ChipGroup)close.getParent();
							group.removeView(close);
							ICNotificationsV3Fragment.this.paramNotif.arrayOfVillesRadarFoudre.remove(notif_f);
							reloadInBackground();
						}
						dialog.dismiss();
					}
				});
				alertDialog.show();
			}
		});
		newChip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				FoudreNotifConfigDialog dialog = new FoudreNotifConfigDialog();
				dialog.fragment = ICNotificationsV3Fragment.this;
				dialog.modif_ville = true;
				dialog.radius = notif_f.foudre_radius;
				dialog.duration = notif_f.foudre_duration;
				dialog.afficher_non = true;
				dialog.params = notif_f;
				dialog.show(getFragmentManager(), "foudre.dialog");
				
			}
		});
		
		
		
		((ChipGroup)view.findViewById(R.id.listeVillesRadarFoudre)).addView(newChip, 0, params);
		// push is true only for a new entry; entries loaded from the server are already in the
		// list.
		if (push)
			this.paramNotif.arrayOfVillesRadarFoudre.add(notif_f);
	}
	
	/**
	 * Edit path for an existing city: opens the rain dialog with the entry's current radar radius
	 * and intensity, passing the entry along as params.
	 */
	public void modifVilleEtape1(ICVillesRadarFoudre notif_f)
	{
		PrecipNotifConfigDialog dialog = new PrecipNotifConfigDialog();
		dialog.fragment = ICNotificationsV3Fragment.this;
		dialog.afficher_non = true;
		dialog.params = notif_f;
		dialog.radius = notif_f.radar_radius;
		dialog.duration = notif_f.radar_intensite;
		dialog.show(getFragmentManager(), "precip.dialog");
	}
	
	/**
	 * Ends the edit path by starting a save of paramNotif as it now stands.
	 */
	public void modifVilleEtape2(ICVillesRadarFoudre notif_f)
	{
		reloadInBackground();
	}

	/**
	 * Stores the values only; nothing is sent until the next reloadInBackground or Save.
	 */
	public void updateFoudreParams(int radius, int duration)
	{
		this.paramNotif.setFoudreRadius(radius);
		this.paramNotif.setFoudreMinutes(duration);
	}
	
	/**
	 * Stores the rate as decimal text, so 2 becomes "2", which the rain listeners read back with
	 * parseInt and the subtext shows as strong.
	 */
	public void updateRadarParams(int radius, int rate)
	{
		this.paramNotif.setRadarRadius(radius);
		this.paramNotif.setRadarRate(String.format("%d", rate));
	}
	
	/**
	 * Receives positions from the departments dialog and turns them into codes and a display
	 * string. With A (01), B (02), C (03) and positions [0, 2], the codes are ["01","03"] and the
	 * text is "A (01) ⋅ C (03)", because the separator is left out once count reaches the
	 * selection size.
	 */
	public void updateDepts(ArrayList<Integer> selectedDepartements)
	{
		ArrayList<String> newDepts = new ArrayList<String>();
		this.selectedDepts = selectedDepartements;
		int i = 0;
		int count = 0;
		int number = selectedDepartements.size();
		String dep_names = "";
		
		for (ICDepartement dep : arrayOfDepartements)
		{
			if (selectedDepartements.contains(i))
			{
				newDepts.add(dep.getCode());
				dep_names += dep.getNom() + " (" + dep.getCode() + ")";
				count++;
				if (count != number)
					dep_names += " ⋅ ";
			}
			i++;
		}
		
		// With nothing selected, the department switch is turned off, which through the pairing
		// turns France on; the stored codes are left as they were.
		if (count == 0)
		{
			vigi_depts.forceState(false);
			((TextView)(getView().findViewById(R.id.vigiDptsList))).setText("(aucun département sélectionné)");
		}
		else
		{
			// Set before forceState starts its save, which would otherwise send the old codes and
			// could reach the server after the save below.
			this.paramNotif.setArrayOfDepsParam(newDepts);
			vigi_depts.forceState(true);
			((TextView)(getView().findViewById(R.id.vigiDptsList))).setText(dep_names);
		}
		
		// A further save after the one forceState has already started.
		reloadInBackground();
	}
	
	/**
	 * Shows the small save indicator, which Suscribe.onPostExecute hides. progressDialog is not
	 * set here, so no result alert appears.
	 */
	public void reloadInBackground()
	{
		getView().findViewById(R.id.enregistrerProgressBar).setVisibility(View.VISIBLE);
		Suscribe task = new Suscribe();
		task.startTask();
	}
	
	/**
	 * Rebuilds the forecast city chips. After removeAllViews the first chip is added at index -1,
	 * which a ViewGroup treats as append; each later chip goes in just before the current last
	 * one, so the first entry stays at the end. Tapping a chip opens that entry for editing.
	 */
	public void refreshPrevisions()
	{
		ChipGroup.LayoutParams params = new ChipGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		final View view = getView();
		ChipGroup group = (ChipGroup) view.findViewById(R.id.previsionsLayoutChipGroup);
		group.removeAllViews();
		ArrayList<ICParametrePrevision> previsions = paramNotif.getArrayOfPrevisions();
		for (final ICParametrePrevision prev : previsions)
		{
			final Chip chip = new Chip(getContext());
			chip.setText(prev.getVilleGeoloc().getName());
			chip.setLayoutParams(params);
			chip.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View chip) {
					ICAjoutVillePrevisionFragment ajoutFragment = new ICAjoutVillePrevisionFragment();
					ajoutFragment.fragmentBack = ICNotificationsV3Fragment.this;
					ajoutFragment.parametrePrevision = prev;
					ajoutFragment.isModif = true;
					((ICMainActivity)(getActivity())).pushFragment(ajoutFragment, true);
				}
			});
			group.addView(chip, group.getChildCount() - 1);
		}
	}

	/**
	 * Same layout and ordering as refreshPrevisions, for observation stations; each chip opens its
	 * entry in the station editor in modify mode.
	 */
	public void refreshObservations()
	{
		ChipGroup.LayoutParams params = new ChipGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		final View view = getView();
		ChipGroup group = (ChipGroup) view.findViewById(R.id.observationsLayoutChipGroup);
		group.removeAllViews();
		ArrayList<ICParametreObs> previsions = paramNotif.getArrayOfObs();
		for (final ICParametreObs prev : previsions)
		{
			final Chip chip = new Chip(getContext());
			chip.setText(prev.getVilleGeoloc().getName());
			chip.setLayoutParams(params);
			chip.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View chip) {
					ICAjoutStationObservationFragment ajoutFragment = new ICAjoutStationObservationFragment();
					ajoutFragment.fragmentBack = ICNotificationsV3Fragment.this;
					ajoutFragment.parametreObs = prev;
					ajoutFragment.isModif = true;
					((ICMainActivity)(getActivity())).pushFragment(ajoutFragment, true);
				}
			});
			group.addView(chip, group.getChildCount() - 1);
		}
	}
	
	/**
	 * Fetches the saved settings in the background and rebuilds paramNotif from the JSON response
	 * on the main thread.
	 */
	public class LoadData extends ICAsyncTask {

		@Override
		protected Void doInBackground(Void... params) {
			// A null view means the fragment has left the screen; the request and the parsing are
			// both skipped then.
			if (null == ICNotificationsV3Fragment.this.getView())
				return null;

			resultFlux = ICPushWebServices.pushView(m_Activity);
			
			return null;
		}

		private ICResultFlux resultFlux;

		@Override
		protected void onPostExecute(Void aVoid) {

			if (null == ICNotificationsV3Fragment.this.getView())
				return;


			int i;
			
			// Parsing requires status "OK" and a data object; anything else, including a null
			// result from the call, shows the generic error alert.
			if (resultFlux != null && resultFlux.getStatus() != null
					&& resultFlux.getStatus().equals("OK") && resultFlux.getData() != null)
			{
				String state = null;
				try {
					// A missing "error" key throws and leaves state null, which sends control to
					// the parsing branch.
					state = resultFlux.getData().getString("error");
				} catch (JSONException e) {
					
				}
				// An unregistered device gets only an alert; loadUI does not run, so
				// sw_vigi_geoloc stays null and later Suscribe runs return without sending.
				if (state != null && state.equals("not_registered"))
				{


					if (state != null && state.equals("not_registered"))
					{
						final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
						alertDialog.setTitle(getString(R.string.notifications));
						alertDialog.setMessage(getString(R.string.pour_acceder_a_cette_rubrique_vous_devez_autoriser_les_notifications));
						alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alertDialog.show();
					}
				}
				else
				{
					JSONObject data = resultFlux.getData();
					
					// Starts from a fresh object; each section below is optional, and a missing
					// key leaves that field at the object's default.
					paramNotif = new ICParametreNotif();

					// a parse error stops reading the remaining cities
					try {
						JSONArray radarFoudresVilles = data.getJSONArray("radarFoudreVilles");
						for (i = 0; i < radarFoudresVilles.length(); i++)
						{
							ICVillesRadarFoudre notifs_f = new ICVillesRadarFoudre();
							ICVilleGeoloc ville = new ICVilleGeoloc();
							JSONObject objet = radarFoudresVilles.getJSONObject(i);

							// The geoid comes from "geoid" here, unlike forecasts, which read it
							// from "ville".
							ville.setGeoid(objet.getInt("geoid"));
							ville.setName(objet.getString("ville"));
							
							notifs_f.villeGeoloc = ville;
							
							notifs_f.foudre = objet.getInt("foudre");
							notifs_f.radar = objet.getInt("radar");
							notifs_f.foudre_radius = objet.getInt("foudre_radius");
							notifs_f.radar_radius = objet.getInt("radar_radius");
							notifs_f.foudre_duration = objet.getInt("foudre_duration");
							notifs_f.radar_intensite = objet.getInt("radar_intensite");
							paramNotif.arrayOfVillesRadarFoudre.add(notifs_f);
							
						}
					} catch (JSONException e) {
					}
					
					JSONObject radar = null;
					try {
						radar = data.getJSONObject("radar");
					} catch (JSONException e) {
					}

					if (radar != null) {
						// -9999 marks "not present or not an integer", so a real value is applied
						// only when the key could be read.
						int value = -9999;
						try {
							value = radar.getInt("value");
						} catch (JSONException e) {
						}
						if (value != -9999)
						{
							paramNotif.setRadar(value);

							// The preference mirrors the flag outside this screen; it is written
							// only when a value was read.
							if (paramNotif.getRadar() == 1) {
								pref.saveIsRadar(true);
							} else {
								pref.saveIsRadar(false);
							}
						}

						int radius = -9999;
						try{
							radius = radar.getInt("radius");
						} catch (JSONException e) {
						}
						if (radius != -9999)
							paramNotif.setRadarRadius(radius);
						
						// The rate stays as text; the subtext and the rain dialogs interpret it
						// later.
						String rate = null;
						try{
							rate = radar.getString("rate");
						} catch (JSONException e) {
						}
						if (rate != null)
							paramNotif.setRadarRate(rate);
					}

					JSONObject foudre = null;
					try {
						foudre = data.getJSONObject("foudre");
					} catch (JSONException e) {
					}

					if (foudre != null) {
						int value = -9999;
						try {
							value = foudre.getInt("value");
						} catch (JSONException e) {
						}
						if (value != -9999)
						{
							paramNotif.setFoudre(value);
							if (paramNotif.getFoudre() == 1) {
								pref.saveIsFoudre(true);
							} else {
								pref.saveIsFoudre(false);
							}
						}
						
						int radius = -9999;
						try{
							radius = foudre.getInt("radius");
						} catch (JSONException e) {
						}
						if (radius != -9999)
							paramNotif.setFoudreRadius(radius);
						
						int min = -9999;
						try{
							// The server key "min_minutes" fills the lightning interval shown in
							// the subtext.
							min = foudre.getInt("min_minutes");
						} catch (JSONException e) {
						}
						if (min != -9999)
							paramNotif.setFoudreMinutes(min);
						
					}

					JSONObject bs = null;
					try {
						bs = data.getJSONObject("bs");
					} catch (JSONException e) {
					}

					if (bs != null) {
						try {
							paramNotif.setBs(bs.getInt("value"));
						} catch (JSONException e) {
						}
					}

					JSONObject messages = null;
					try {
						messages = data.getJSONObject("messages");
					} catch (JSONException e) {
					}

					if (messages != null) {
						try {
							paramNotif.setMessages(messages.getInt("value"));
						} catch (JSONException e) {
						}
					}

					JSONObject vigilances = null;
					try {
						vigilances = data.getJSONObject("vigilance");
					} catch (JSONException e) {
					}

					if (vigilances != null) {
						try {
							// The server sends a boolean, stored as 1 or 0. The preference below
							// is written even if the key failed, using whatever getGeoloc then
							// holds.
							paramNotif.setGeoloc(vigilances.getBoolean("geoloc") ? 1 : 0);
						} catch (JSONException e) {
						}
						if (paramNotif.getGeoloc() == 1) {
							pref.saveIsGeoloc(true);
						} else {
							pref.saveIsGeoloc(false);
						}

						try {
							paramNotif.setVigilance(vigilances.getInt("value"));
						} catch (JSONException e) {
						}
						
						JSONArray dpts = null;
						try {
							dpts = vigilances.getJSONArray("dpts");
						} catch (JSONException e) {
						}

						if (dpts != null) {
							// Each code is appended to the list that initActions matches against
							// department codes.
							for (i = 0; i < dpts.length(); i++) {
								try {
									String dep = (String) dpts.get(i);
									paramNotif.getArrayOfDepsParam().add(dep);
								} catch (JSONException e) {
									try{
										paramNotif.getArrayOfDepsParam().add(dpts.get(i) + "");
									} catch (JSONException e1) {
									}
								}
							}
						}
						
					}

					JSONArray previsions = null;
					try {
						previsions = data.getJSONArray("prevision");
					} catch (JSONException e) {
					}

					if (previsions != null)
					{
						// Each forecast city is read field by field, so a missing field leaves
						// that part empty instead of dropping the city.
						for (i = 0; i < previsions.length(); i++)
						{
							JSONObject objet = null;
							try {
								objet = (JSONObject) previsions.get(i);
							} catch (JSONException e) {
							}
							
							if (objet != null)
							{
								ICParametrePrevision prevision = new ICParametrePrevision();
								ICVilleGeoloc ville = new ICVilleGeoloc();
								try{
									ville.setGeoid(objet.getInt("ville"));
								} catch (JSONException e) {
								}
								try{
									ville.setName(objet.getString("city"));
								} catch (JSONException e) {
								}
								
								prevision.setVilleGeoloc(ville);
								try{
									// Frequency is stored as text.
									prevision.setFrequence(objet.getInt("freq") + "");
								} catch (JSONException e) {
								}
								
								try{
									prevision.setAlerts(objet.getJSONArray("alerts"));
								} catch (JSONException e) {
								}
								
								JSONArray others = null;
								try {
									others = objet.getJSONArray("seuils");
								} catch (JSONException e) {
								}
								
								if (others != null)
								{
									// Each threshold entry becomes one ICParametrePrevisionOther
									// holding a key, threshold, repeat count and type.
									for (int j = 0; j < others.length(); j++)
									{
										JSONObject other = null;
										try {
											other = (JSONObject) others.get(j);
										} catch (JSONException e) {
											
										}
										
										if (other != null)
										{
											ICParametrePrevisionOther concret = new ICParametrePrevisionOther();
											try{
												concret.setCle(other.getString("cle"));
											} catch (JSONException e) {
											}
											try{
												concret.setSeuil(other.getDouble("seuil"));
											} catch (JSONException e) {
											}
											try{
												concret.setSuccessive(other.getInt("successive"));
											} catch (JSONException e) {
											}
											try{
												concret.setType(other.getString("type"));
											} catch (JSONException e) {
											}
											
											prevision.getArrayOfOthers().add(concret);
											
										}
										

										
									}
								}
								
								paramNotif.getArrayOfPrevisions().add(prevision);
							}
						}
					}
					
					JSONArray observations = null;
					try {
						observations = data.getJSONArray("observation");
					} catch (JSONException e) {
					}

					if (observations != null)
					{
						for (i = 0; i < observations.length(); i++)
						{
							JSONObject objet = null;
							try {
								objet = (JSONObject) observations.get(i);
							} catch (JSONException e) {
							}
							
							if (objet != null)
							{
								// Observation entries identify a station by "stationid" text
								// rather than a numeric geoid.
								ICParametreObs prevision = new ICParametreObs();
								ICVilleGeoloc ville = new ICVilleGeoloc();
								try{
									ville.setIdStation(objet.getString("stationid"));
								} catch (JSONException e) {
								}
								try{
									ville.setName(objet.getString("city"));
								} catch (JSONException e) {
								}
								
								prevision.setVilleGeoloc(ville);
								
								try{
									prevision.setNbNotifs(objet.getInt("max_notif") + "");
								} catch (JSONException e) {
								}
								
								try{
									prevision.setIntervalle(objet.getInt("min_hours") + "");
								} catch (JSONException e) {
								}
								
								// Fetched once per observation; each alert type whose code appears
								// in the entry's "alerts" array is marked with "checked" set to
								// "true".
								ArrayList<ICAlerteObs> obs = ICAlerteObs.getAlertesObs(getActivity());
								
								for (ICAlerteObs ob : obs)
								{
									JSONArray alerts = null;
									
									try {
										alerts = objet.getJSONArray("alerts");
									} catch (JSONException e) {

									}
									
									if (alerts != null)
									{
										for (int j = 0; j < alerts.length(); j++)
										{
											String isIn = null;
											
											try {
												isIn = (String) alerts.get(j);
											} catch (JSONException e) {
												
											}
											
											if (isIn != null)
											{
												if (ob.getCode().equals(isIn))
												{
													ob.getDictionnary().put("checked", "true");
												}

											}
										}
									}
								}
								
								prevision.setArrayOfAlerts(obs);
								
								JSONArray others = null;
								try {
									others = objet.getJSONArray("seuils");
								} catch (JSONException e) {
								}
								
								if (others != null)
								{
									// Observation thresholds have no repeat count, unlike forecast
									// thresholds.
									for (int j = 0; j < others.length(); j++)
									{
										JSONObject other = null;
										try {
											other = (JSONObject) others.get(j);
										} catch (JSONException e) {
											
										}
										
										if (other != null)
										{
										
											ICParametreObsOther aut = new ICParametreObsOther();
											
											try{
												aut.setCle(other.getString("cle"));
											} catch (JSONException e) {
											}
											
											try{
												aut.setSeuil(other.getDouble("seuil"));
											} catch (JSONException e) {
											}
											
											try{
												aut.setType(other.getString("type"));
											} catch (JSONException e) {
											}
											
											prevision.getArrayOfOthers().add(aut);
											
										}
									
									}
								}
								paramNotif.getArrayOfObs().add(prevision);
							}
						}
					}
					// Reached only after a successful parse.
					loadUI();
				}
			}
			else
			{
				final AlertDialog alertDialog = new AlertDialog.Builder(ICNotificationsV3Fragment.this.getActivity()).create();
				alertDialog.setTitle(getString(R.string.notifications));
				alertDialog.setMessage(getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement));
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
			}
			
			// Runs after success, the unregistered alert and the error alert alike, so the loading
			// spinner never stays up.
			m_ProgressBar.setVisibility(View.INVISIBLE);
			m_MainScrollView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends the current settings. The background step copies UI state into paramNotif, then posts
	 * it; the main-thread step reports the result and hides the save indicator.
	 */
	public class Suscribe extends ICAsyncTask {

		@Override
		protected Void doInBackground(Void... params) {
			// Before initActions has bound the switches there is nothing to read, so no request is
			// made.
			if (sw_vigi_geoloc == null)
				return null;
			if (sw_vigi_geoloc.isChecked()) //geoloc active ?
				paramNotif.setGeoloc(1);
			else
				paramNotif.setGeoloc(0);
			// Suivi de position (ICMainActivity.refreshLocation) pour la vigilance géolocalisée
			pref.saveIsGeoloc(paramNotif.getGeoloc() == 1);
			// Departments take priority: 3 if that switch is on, else 2 for France, else 0 for no
			// vigilance.
			if (sw_vigi_depts.isChecked()) //Dpts
				paramNotif.setVigilance(3);
			else if (sw_vigi_france.isChecked()) //France
				paramNotif.setVigilance(2);
			else
				paramNotif.setVigilance(0);
			
			if (mpSwitch.isChecked()) //MP actives ?
				paramNotif.setMessages(1);
			else
				paramNotif.setMessages(0);
			
			if (foudre_prox)
				paramNotif.setFoudre(1);
			else
				paramNotif.setFoudre(0);
			if (precip_prox)
				paramNotif.setRadar(1);
			else
				paramNotif.setRadar(0);
			
			// paramNotif is sent whole, including the city list and the values stored by the
			// update methods.
			resultFlux = ICPushWebServices.pushSuscribe(paramNotif, getActivity());
			
			return null;
		}

		ICResultFlux resultFlux;

		@Override
		protected void onPostExecute(Void aVoid) {
			// Clearing progressDialog here means a later background save cannot show the alert
			// again. On success, the activity is also asked to refresh its location.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
				if (resultFlux != null && resultFlux.getStatus() != null
						&& resultFlux.getStatus().equals("OK")) {
					((ICMainActivity)(getActivity())).refreshLocation();
					final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
					alertDialog.setTitle(getString(R.string.notifications));
					alertDialog.setMessage(getString(R.string.Vos_parametres_ont_bien_ete_pris_en_compte));
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				} else {
					final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
					alertDialog.setTitle(getString(R.string.notifications));
					alertDialog.setMessage(getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement));
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
			}
			// Hides the indicator shown by reloadInBackground, whichever way the save ended.
			getView().findViewById(R.id.enregistrerProgressBar).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Loads the department reference list. It expects a non-empty data array whose first object
	 * holds a "departements" array of code and name pairs.
	 */
	public class LoadDataDepartements extends ICAsyncTask {

		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = ICPushWebServices.getDepartements(getActivity());
			return null;
		}

		private ICResultFlux resultFlux;

		@Override
		protected void onPostExecute(Void aVoid) {
		
			if (resultFlux != null && resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK") && resultFlux.getDataArray() != null && resultFlux.getDataArray().length() > 0)
			{

				JSONObject firstData = null;
				try {
					firstData = (JSONObject)(resultFlux.getDataArray().get(0));
				} catch (JSONException e) {
				}
				
				if (null != firstData)
				{
					JSONArray array = null;
					try{
						array = firstData.getJSONArray("departements");
					}catch (JSONException e) {
					}
					
					if (null != array)
					{
						for (int i = 0; i < array.length(); i++)
						{
							JSONObject departementJson = null;
							try {
								departementJson = (JSONObject)(array.get(i));
							} catch (JSONException e) {
							}
							
							if (null != departementJson)
							{
								ICDepartement dep = new ICDepartement();
								
								try{
									// The code is read as text first; if that fails, it is read as
									// an integer and turned into text.
									dep.setCode(departementJson.getString("code"));
								}catch (JSONException e) {
									try{
										dep.setCode(departementJson.getInt("code") + "");
									}catch (JSONException sub) {
									}
								}
								
								try{
									dep.setNom(departementJson.getString("nom"));
								}catch (JSONException e) {
								}
								
								// The order added here fixes the positions stored in selectedDepts
								// and passed to the departments dialog.
								arrayOfDepartements.add(dep);
								
							}
							
						}
					}
					
				}
				
			}
			
			// LoadData starts whatever the outcome above; on failure the department list stays
			// empty, so no saved codes are matched.
			new LoadData().startTask();
		}
	}
	
}
