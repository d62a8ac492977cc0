/*
 * Runs the app's main screen: it wires the side menu and the notifications popup, shows the home
 * section, starts the data downloads and the push registration, and follows the device location.
 * Sections are set through displayView or opened with pushFragment from favourites in the menu,
 * push payloads and widget links. Every incoming intent, from onCreate or onNewIntent, goes
 * through handleIntent. Push payloads then go through pushMessageReceive, which opens a screen
 * directly or through LoadNotif and LoadBS. The helper tasks call a web service in doInBackground
 * and update the views and the two notification lists in onPostExecute.
 */
package fr.caldarix.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import fr.caldarix.R;
import fr.caldarix.adapters.ICNotifPrevAdapter;
import fr.caldarix.adapters.ICNotifsAdapter;
import fr.caldarix.fragments.ICAccueilV3Fragment;
import fr.caldarix.fragments.ICActuFragment;
import fr.caldarix.fragments.ICBSFragment;
import fr.caldarix.fragments.ICContactFragment;
import fr.caldarix.fragments.ICDetailStationFragment;
import fr.caldarix.fragments.ICElectricCarteFragment;
import fr.caldarix.fragments.ICFoudreDirectFragment;
import fr.caldarix.fragments.ICImagerieFragment;
import fr.caldarix.fragments.ICImagerieWebViewFragment;
import fr.caldarix.fragments.ICMentionsFragment;
import fr.caldarix.fragments.ICModelesFragment;
import fr.caldarix.fragments.ICNotificationsV3Fragment;
import fr.caldarix.fragments.ICOPostObservationsFragment;
import fr.caldarix.fragments.ICObservationsV3Fragment;
import fr.caldarix.fragments.ICParametresFragment;
import fr.caldarix.fragments.ICPhotoliveFragment;
import fr.caldarix.fragments.ICPostObsEtape3Fragment;
import fr.caldarix.fragments.ICPrevisionsFragment;
import fr.caldarix.fragments.ICPushObservationFragment;
import fr.caldarix.fragments.ICPushPrevFragment;
import fr.caldarix.fragments.ICStationAutoComptetionFragment;
import fr.caldarix.fragments.ICVNFragment;
import fr.caldarix.models.ICBS;
import fr.caldarix.models.ICCarteStation;
import fr.caldarix.models.ICNotif;
import fr.caldarix.models.ICObservationParam;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICStationConfig;
import fr.caldarix.sqlite.ICStationsDAO;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICDataCache;
import fr.caldarix.webservices.ICBSWebservices;
import fr.caldarix.webservices.ICConfigWebServices;
import fr.caldarix.webservices.ICInterfaceWebServices;
import fr.caldarix.webservices.ICObservationsWebServices;
import fr.caldarix.webservices.ICPushWebServices;

/**
 * Activité principale : menu latéral, historique des fragments (ICDrawerActivity), popup des
 * notifications, localisation, favoris et réception des push.
 */
public class ICMainActivity extends ICDrawerActivity {

	/** Entrées du menu latéral, dans l'ordre des index de displayView. 0 = accueil, 2 = poster une observation. */
	private static final int[] MENU_TITLES = {
			R.string.accueil, R.string.observations, R.string.menu_poster_observation, R.string.previsions,
			R.string.menu_imagerie, R.string.menu_imagerie_web, R.string.menu_foudre_direct,
			R.string.modeles_meteo_menu, R.string.menu_actualites, R.string.photolive, R.string.ElectriC,
			R.string.notifications, R.string.menu_parametres, R.string.menu_mentions, R.string.menu_contact
	};

	/**
	 * Set true in onResume and false in onPause, so it reads true only while the activity is in
	 * the foreground.
	 */
	public boolean isForeground;
	public boolean firstLaunch;
	public View mainLoadingLayout;
	public ICPrevisionsFragment fragment;
	/**
	 * When set, it receives the activity results and permission results forwarded below; while it
	 * is null those results go no further.
	 */
	public ICPostObsEtape3Fragment fragmentPostObs;

	private LinearLayout menuItemsLayout;
	/**
	 * The same list object is given to the notifications adapter, so LoadNotifs clears and refills
	 * it in place and then calls notifyDataSetChanged.
	 */
	private ArrayList<ICNotif> arrayOfNotifs = new ArrayList<ICNotif>();
	/**
	 * Holds the lines of one notification, each one a JSON object from its "notification" array,
	 * and is the list shown by notifsPrevListView.
	 */
	private ArrayList<JSONObject> arrayOfNotifsPrev = new ArrayList<JSONObject>();
	/**
	 * Kept so onDestroy can unregister the listener. The listener is built once and reused by
	 * every later startLocation call.
	 */
	private LocationManager locationManager;
	private LocationListener locationListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installé sur le fil de l'activité (le fil principal)
		Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.activity_main);
		((ICApplication) getApplication()).mainActivity = this;

		menuLayout = (RelativeLayout) findViewById(R.id.menuLayout);
		menuPrincipalFondLayout = (RelativeLayout) findViewById(R.id.menuPrincipalFondLayout);
		notificationsPopupLayout = (RelativeLayout) findViewById(R.id.notificationsPopupLayout);
		notifsListView = (ListView) findViewById(R.id.notifsListView);
		notifsPrevListView = (ListView) findViewById(R.id.notifsPrevListView);
		backNotifImageView = (ImageView) findViewById(R.id.backNotifImageView);
		mainLoadingLayout = findViewById(R.id.mainLoadingLayout);
		menuItemsLayout = (LinearLayout) findViewById(R.id.menuItemsLayout);

		// Tapping this layout hides it together with the menu.
		menuPrincipalFondLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuLayout.setVisibility(View.GONE);
				menuPrincipalFondLayout.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.closeNotifImageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeNotifView();
			}
		});
		// The back arrow returns from one notification's lines to the list of notifications. It is
		// only visible in that detail mode, which LoadNotif turns on.
		backNotifImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backNotifImageView.setVisibility(View.GONE);
				notifsListView.setVisibility(View.VISIBLE);
				notifsPrevListView.setVisibility(View.GONE);
			}
		});
		notifsListView.setAdapter(new ICNotifsAdapter(this, R.layout.row_notif, arrayOfNotifs));
		// A tap loads the notification by its id without openScreen, so LoadNotif shows its lines
		// inside the popup instead of opening a screen. An id of "42", for example, is parsed to
		// 42.
		notifsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LoadNotif task = new LoadNotif();
				task.id = Integer.parseInt(arrayOfNotifs.get(position).getId());
				task.startTask();
			}
		});
		notifsPrevListView.setAdapter(new ICNotifPrevAdapter(this, R.layout.row_notif_prev, arrayOfNotifsPrev));

		displayView(0);

		// Préchargement des données des autres rubriques
		ICInterfaceWebServices.downloadLayers(this);
		ICInterfaceWebServices.downloadModeles(this);
		ICInterfaceWebServices.downloadAbout(this);
		ICInterfaceWebServices.downloadDatasBSVN(this);
		(new SyncFavoris()).startTask();
		registerPush();
		// Position -> ville -> prévisions, puis l'accueil de cette position
		startLocation();

		// The launching intent is handled last, after the home section has been set, so a push or
		// a widget link opens its screen from there.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newest intent rather than the one that
		// first started the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Push (extra "data" de OneSignal, "msg" de GCM) ou lien caldarix://station-meteo/<id>/<date>/ du widget.
	 */
	private void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// The extras are checked in this order, so an intent carrying both "data" and "msg" is
		// handled as a OneSignal push only.
		if (intent.getStringExtra("data") != null) {
			((ICApplication) getApplication()).lastData = intent.getStringExtra("data");
			pushMessageReceive(intent.getStringExtra("data"));
		} else if (intent.getStringExtra("msg") != null) {
			pushMessageReceive(intent.getStringExtra("msg"));
		} else if (intent.getData() != null && "station-meteo".equals(intent.getData().getHost())) {
			Uri uri = intent.getData();
			// A link with no path segment opens nothing.
			if (uri.getPathSegments().size() > 0) {
				ICCarteStation carteStation = new ICCarteStation();
				carteStation.setIdGetStation(uri.getPathSegments().get(0));
				// The link carries only the station id, so the label is left empty.
				carteStation.setLibelle("");
				ICDetailStationFragment detail = new ICDetailStationFragment();
				detail.carteStation = carteStation;
				detail.lastDate = new Date();
				if (uri.getPathSegments().size() > 1) {
					try {
						detail.lastDate = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).parse(uri.getPathSegments().get(1));
					} catch (java.text.ParseException e) {
						e.printStackTrace();
					}
				}
				pushFragment(detail, false);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
	}

	@Override
	protected void onDestroy() {
		// Both are non-null only after startLocation has passed its permission check. One
		// removeUpdates call with the shared listener stops every provider it was registered on.
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}

	/**
	 * Affiche la rubrique d'index position du menu (0 = accueil, 2 = poster une observation) à la
	 * place de tout l'historique.
	 */
	public void displayView(int position) {
		Fragment newFragment = null;
		switch (position) {
			case 0: newFragment = new ICAccueilV3Fragment(); break;
			case 1: newFragment = new ICObservationsV3Fragment(); break;
			case 2: newFragment = new ICOPostObservationsFragment(); break;
			case 3: newFragment = new ICPrevisionsFragment(); break;
			case 4: newFragment = new ICImagerieFragment(); break;
			case 5: newFragment = new ICImagerieWebViewFragment(); break;
			case 6: newFragment = new ICFoudreDirectFragment(); break;
			case 7: newFragment = new ICModelesFragment(); break;
			case 8: newFragment = new ICActuFragment(); break;
			case 9: newFragment = new ICPhotoliveFragment(); break;
			case 10: newFragment = new ICElectricCarteFragment(); break;
			case 11: newFragment = new ICNotificationsV3Fragment(); break;
			case 12: newFragment = new ICParametresFragment(); break;
			case 13: newFragment = new ICMentionsFragment(); break;
			case 14: newFragment = new ICContactFragment(); break;
			// Any position outside 0 to 14 returns here before the menu is hidden, so nothing
			// changes.
			default: return;
		}
		menuLayout.setVisibility(View.GONE);
		menuPrincipalFondLayout.setVisibility(View.GONE);
		setFragment(newFragment, false);
	}

	/**
	 * Reconstruit le menu latéral : les rubriques, puis les stations favorites et l'ajout d'un favori.
	 */
	public void reloadMenu() {
		// Each call starts from an empty layout, so rebuilding after every favourite change never
		// leaves duplicate entries.
		menuItemsLayout.removeAllViews();
		for (int i = 0; i < MENU_TITLES.length; i++) {
			// A final copy of i is made on each pass because the anonymous listener cannot capture
			// the changing loop variable.
			final int position = i;
			addMenuItem(getString(MENU_TITLES[i]), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					displayView(position);
				}
			});
		}
		// Favourites are read from the local store on every rebuild, so the menu follows the
		// latest saveStation, deleteStation or saveStations call. Each listener keeps its own
		// station.
		for (final ICStationConfig station : ICStationsDAO.getStations(this)) {
			addMenuItem("★ " + station.getLibelle(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The menu entry builds the same kind of station target as a widget link, with
					// the stored label and today's date.
					ICCarteStation carteStation = new ICCarteStation();
					carteStation.setIdGetStation(station.getIdStation());
					carteStation.setLibelle(station.getLibelle());
					ICDetailStationFragment detail = new ICDetailStationFragment();
					detail.carteStation = carteStation;
					detail.lastDate = new Date();
					menuLayout.setVisibility(View.GONE);
					menuPrincipalFondLayout.setVisibility(View.GONE);
					pushFragment(detail, true);
				}
			});
		}
		// The last entry opens station search with fromAjoutFavoris set.
		addMenuItem(getString(R.string.menu_ajout_favori), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ICStationAutoComptetionFragment search = new ICStationAutoComptetionFragment();
				search.fromAjoutFavoris = true;
				menuLayout.setVisibility(View.GONE);
				menuPrincipalFondLayout.setVisibility(View.GONE);
				pushFragment(search, true);
			}
		});
	}

	private void addMenuItem(String title, View.OnClickListener listener) {
		// Inflating with the parent but with attachToRoot false gives the row the parent's layout
		// params. addView then attaches it.
		TextView item = (TextView) getLayoutInflater().inflate(R.layout.row_menu, menuItemsLayout, false);
		item.setText(title);
		item.setOnClickListener(listener);
		menuItemsLayout.addView(item);
	}

	/** Appelé par ICInterfaceWebServices.DownloadAccueil une fois les données reçues. */
	public void refreshAccueil() {
		for (Fragment f : historyFragments) {
			// Only the fragments in the history that currently have a view are refreshed. Any
			// other fragment is skipped.
			if (f instanceof ICAccueilV3Fragment && f.getView() != null) {
				((ICAccueilV3Fragment) f).refreshAccueil();
			}
		}
	}

	//---------------------------------------------------------------------//
	//---------------------------LOCALISATION------------------------------//
	//---------------------------------------------------------------------//

	/**
	 * Demande la position de l'appareil (la dernière connue, puis une mise à jour), l'enregistre et
	 * lance la recherche de la ville correspondante puis de ses prévisions, et l'accueil de cette position.
	 */
	public void startLocation() {
		// Without fine or coarse permission the method returns quietly. It does not ask for either
		// permission, and no listener is registered.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// This picks the newest last-known fix among the enabled providers. If gps has a fix from
		// 10:00 and network has one from 10:05, the network fix wins.
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			Location l = locationManager.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		// With no cached fix, nothing is saved or downloaded until the first update arrives.
		if (best != null) {
			onNewLocation(best);
		}
		// The listener is created only once, so refreshLocation registers the same object again
		// instead of adding a second one.
		if (locationListener == null) {
			locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					onNewLocation(location);
					// position sharing and geolocated alerts follow every new fix
					ICAppPreferences prefs = new ICAppPreferences(ICMainActivity.this);
					// When neither the isGeoloc nor the electricPosition preference is on, updates
					// stop after this fix. They start again only through another startLocation
					// call.
					if (!prefs.isGeoloc() && !prefs.electricPosition()) {
						locationManager.removeUpdates(this);
					}
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
		}
		for (String provider : locationManager.getProviders(true)) {
			// A minimum time and distance of zero ask each enabled provider for every update.
			// Callbacks run on the main looper, so onNewLocation runs on the UI thread.
			locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
		}
	}

	/** Relance la localisation (changement des réglages de suivi ou d'alertes géolocalisées). */
	public void refreshLocation() {
		startLocation();
	}

	private void onNewLocation(Location location) {
		// The coordinates are saved before the downloads start. Each fix refreshes the geolocated
		// forecast and the home data, and it sends TrackPosition only when isGeoloc or
		// electricPosition is on.
		ICAppPreferences prefs = new ICAppPreferences(this);
		prefs.saveLatitude(location.getLatitude());
		prefs.saveLongitude(location.getLongitude());
		ICInterfaceWebServices.downloadDatasGeolocWithLatitude(this, location.getLatitude(), location.getLongitude());
		ICInterfaceWebServices.downloadAccueil(this);
		if (prefs.isGeoloc() || prefs.electricPosition()) {
			TrackPosition track = new TrackPosition();
			track.latitude = location.getLatitude();
			track.longitude = location.getLongitude();
			track.startTask();
		}
	}

	/**
	 * Sends one position to the server. latitude and longitude must be set before startTask, and
	 * the result is not used.
	 */
	public class TrackPosition extends ICAsyncTask {
		public double latitude;
		public double longitude;

		@Override
		protected Void doInBackground(Void... params) {
			ICPushWebServices.pushTrackWithLatitudeLongitude(latitude, longitude, ICMainActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	//---------------------------------------------------------------------//
	//-----------------------------FAVORIS---------------------------------//
	//---------------------------------------------------------------------//

	public void addFavoris(ICStationConfig station) {
		// The order matters. The local store is written first, so reloadMenu shows the change and
		// SendFavoris, which reads the store in onPreExecute, sends the updated list.
		ICStationsDAO.saveStation(station, this);
		reloadMenu();
		(new SendFavoris()).startTask();
	}

	public void removeFavoris(String idStation) {
		ICStationsDAO.deleteStation(this, idStation);
		reloadMenu();
		(new SendFavoris()).startTask();
	}

	/** Envoie les favoris au serveur (config/set). */
	public class SendFavoris extends ICAsyncTask {
		/**
		 * Snapshot of the local favourites, taken in onPreExecute and sent in doInBackground.
		 */
		private ArrayList<ICStationConfig> stations;

		@Override
		protected void onPreExecute() {
			stations = ICStationsDAO.getStations(ICMainActivity.this);
		}

		@Override
		protected Void doInBackground(Void... params) {
			ICConfigWebServices.setConfig(ICMainActivity.this, stations);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	/** Récupère les favoris du serveur (config/get) et les enregistre. */
	public class SyncFavoris extends ICAsyncTask {
		private ICResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = ICConfigWebServices.getConfig(ICMainActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The server's favourites are saved locally only on status "OK" with a data array.
			// Otherwise the local list stays as it was.
			if (resultFlux != null && "OK".equals(resultFlux.getStatus()) && resultFlux.getDataArray() != null) {
				ICStationsDAO.saveStations(resultFlux.getDataArray(), ICMainActivity.this);
			}
			// This runs in every case, so the menu is built even when the request fails.
			reloadMenu();
		}
	}

	//---------------------------------------------------------------------//
	//--------------------------OBSERVATIONS-------------------------------//
	//---------------------------------------------------------------------//

	/** Envoie l'observation saisie (ICPostObsEtape3Fragment). */
	public void postObs(final ICObservationParam param) {
		// The answer of posterObs is not read, and nothing is shown when the task ends.
		ICAsyncTask task = new ICAsyncTask() {
			@Override
			protected Void doInBackground(Void... params) {
				ICObservationsWebServices.posterObs(param, ICMainActivity.this);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		};
		task.startTask();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (fragmentPostObs != null) {
			fragmentPostObs.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (fragmentPostObs != null) {
			fragmentPostObs.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	//---------------------------------------------------------------------//
	//------------------------------PUSH-----------------------------------//
	//---------------------------------------------------------------------//

	/** Enregistre l'appareil pour les push tant que le serveur ne l'a pas accepté. */
	private void registerPush() {
		final ICAppPreferences prefs = new ICAppPreferences(this);
		// The OneSignal user id is saved as the push token whenever the SDK already has one.
		if (OneSignal.getDeviceState() != null && OneSignal.getDeviceState().getUserId() != null) {
			prefs.saveTokenPush(OneSignal.getDeviceState().getUserId());
		}
		// The register call runs on every onCreate until the pushRegisterCall preference reads
		// "OK". This method only reads that value.
		if (!"OK".equals(prefs.getVariable("pushRegisterCall"))) {
			ICAsyncTask task = new ICAsyncTask() {
				@Override
				protected Void doInBackground(Void... params) {
					ICPushWebServices.pushRegister(ICMainActivity.this);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
				}
			};
			task.startTask();
		}
	}

	/**
	 * Ouvre l'écran désigné par un push : {"type":"station"|"prev"|"vigi"|"bs"|"radar"|"foudre"|"mp"|"pl", "id":...}.
	 */
	public void pushMessageReceive(String data) {
		JSONObject push;
		try {
			// A payload that is not a JSON object is ignored.
			push = new JSONObject(data);
		} catch (JSONException e) {
			return;
		}
		// optString gives "" when type is missing. Such payloads, and types that no branch matches
		// such as "mp", open the notification list.
		String type = push.optString("type");
		if (type.equals("station") || type.equals("prev")) {
			LoadNotif task = new LoadNotif();
			// optInt gives 0 when id is missing or is not a number.
			task.id = push.optInt("id");
			task.openScreen = type;
			task.startTask();
		} else if (type.equals("vigi")) {
			pushFragment(new ICVNFragment(), true);
		} else if (type.equals("bs")) {
			// Le bulletin en cache s'il est celui du push, sinon chargé du serveur
			LoadBS task = new LoadBS();
			task.idBS = push.optInt("idbs");
			task.idElement = push.optInt("idelm");
			// An idbs of 0 (missing) accepts any cached bulletin. With idbs 57 and 57 in the
			// cache, the bulletin opens at once; with 56 cached or nothing cached, bulletin 57 is
			// fetched; with idbs 0 and no cache, the current bulletin is fetched.
			if (ICDataCache.bs != null && (task.idBS == 0 || task.idBS == ICDataCache.bs.getIdBS())) {
				task.open(ICDataCache.bs);
			} else {
				task.startTask();
			}
		} else if (type.equals("radar") || type.equals("foudre")) {
			ICImagerieFragment imagerie = new ICImagerieFragment();
			// One imagerie screen serves both types, and showFoudre is true only for "foudre".
			imagerie.showFoudre = type.equals("foudre");
			pushFragment(imagerie, true);
		} else if (type.equals("pl")) {
			pushFragment(new ICPhotoliveFragment(), true);
		} else {
			openNotifView();
		}
	}

	/** Charge le bulletin spécial d'un push (bs&id, ou le bulletin en cours sans id) puis l'ouvre sur son élément. */
	public class LoadBS extends ICAsyncTask {
		/**
		 * Both are set before startTask or open. idBS selects the bulletin, and idElement is
		 * handed to the bulletin screen.
		 */
		public int idBS;
		public int idElement;
		private ICResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) {
			// A positive idBS asks for that bulletin, while 0 or a negative value asks for the
			// current one.
			resultFlux = idBS > 0 ? ICBSWebservices.getBSWithId(idBS, ICMainActivity.this) : ICBSWebservices.getBS(ICMainActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// If the request fails or the status is not "OK", no screen opens.
			if (resultFlux != null && "OK".equals(resultFlux.getStatus()) && resultFlux.getData() != null) {
				open(new ICBS(resultFlux.getData()));
			}
		}

		/**
		 * This is also called directly with a cached bulletin, with no request, so idElement must
		 * already be set.
		 */
		public void open(ICBS bs) {
			ICBSFragment bsFragment = new ICBSFragment();
			bsFragment.bs = bs;
			bsFragment.idElement = idElement;
			pushFragment(bsFragment, true);
		}
	}

	/** Affiche la liste des notifications reçues (push/list). */
	public void openNotifView() {
		// The popup always reopens in list mode, with the back arrow hidden, before the list is
		// reloaded.
		notificationsPopupLayout.setVisibility(View.VISIBLE);
		notifsListView.setVisibility(View.VISIBLE);
		notifsPrevListView.setVisibility(View.GONE);
		backNotifImageView.setVisibility(View.GONE);
		(new LoadNotifs()).startTask();
	}

	public void closeNotifView() {
		notificationsPopupLayout.setVisibility(View.GONE);
		backNotifImageView.setVisibility(View.GONE);
		notifsListView.setVisibility(View.VISIBLE);
		notifsPrevListView.setVisibility(View.GONE);
	}

	public class LoadNotifs extends ICAsyncTask {
		private ICResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = ICPushWebServices.pushList(ICMainActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The list is emptied before the answer is checked, so a failed request shows an empty
			// list rather than old entries. Entries that are not JSON objects are skipped.
			arrayOfNotifs.clear();
			if (resultFlux != null && resultFlux.getDataArray() != null) {
				for (int i = 0; i < resultFlux.getDataArray().length(); i++) {
					JSONObject notif = resultFlux.getDataArray().optJSONObject(i);
					if (notif != null) {
						arrayOfNotifs.add(new ICNotif(notif));
					}
				}
			}
			((ICNotifsAdapter) notifsListView.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Charge une notification (push/get). Depuis la liste, ses lignes s'affichent dans la popup ;
	 * depuis un push, l'écran des alertes observations ou prévisions s'ouvre.
	 */
	public class LoadNotif extends ICAsyncTask {
		public int id;
		/**
		 * Null when started from the list, and "station" or "prev" when started from a push.
		 */
		public String openScreen;
		private ICResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = ICPushWebServices.pushGet(id, ICMainActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Without data nothing changes, and a push opens no screen.
			if (resultFlux == null || resultFlux.getData() == null) {
				return;
			}
			if ("station".equals(openScreen)) {
				ICPushObservationFragment pushFragment = new ICPushObservationFragment();
				pushFragment.resultFlux = resultFlux;
				pushFragment(pushFragment, true);
			} else if ("prev".equals(openScreen)) {
				ICPushPrevFragment pushFragment = new ICPushPrevFragment();
				pushFragment.resultFlux = resultFlux;
				pushFragment(pushFragment, true);
			} else {
				// Opened from the list, so the previous lines are replaced.
				arrayOfNotifsPrev.clear();
				JSONArray lines = resultFlux.getData().optJSONArray("notification");
				if (lines == null) {
					// Bulletin, vigilance… : pas de lignes, l'écran du push s'ouvre
					closeNotifView();
					// The notification's data is sent back through pushMessageReceive, so it needs
					// its own type field. Data without one reopens the notification list through
					// openNotifView.
					pushMessageReceive(resultFlux.getData().toString());
					return;
				}
				for (int i = 0; i < lines.length(); i++) {
					arrayOfNotifsPrev.add(lines.optJSONObject(i));
				}
				((ICNotifPrevAdapter) notifsPrevListView.getAdapter()).notifyDataSetChanged();
				// Switches the popup to detail mode. The back arrow undoes these three changes.
				notifsListView.setVisibility(View.GONE);
				notifsPrevListView.setVisibility(View.VISIBLE);
				backNotifImageView.setVisibility(View.VISIBLE);
			}
		}
	}
}
