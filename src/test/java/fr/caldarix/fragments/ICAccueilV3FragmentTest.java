/*
 * Starts the app from its splash activity under Robolectric and checks the home screen and what
 * ICMainActivity fetches at start. Before each test every static ICDataCache field is emptied.
 * start() grants or withholds location, runs the splash, follows the intent it starts into
 * ICMainActivity, and waits for the observation card and live rows. After each test the @After
 * hook waits for background tasks. The tests cover the home cards and where they lead, the home
 * map's markers and signed tile overlays, the special message shown once per key, the caches
 * filled at start, and how a location fix, a missing permission or stored preferences change what
 * home shows.
 */
package fr.caldarix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import fr.caldarix.R;
import fr.caldarix.TestSupport;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.activities.ICSplashActivity;
import fr.caldarix.bottomsheets.ICObsBottomSheetFragment;
import fr.caldarix.models.ICAccueilLive;
import fr.caldarix.models.ICLayer;
import fr.caldarix.sqlite.ICLayersDAO;
import fr.caldarix.sqlite.ICModelesDAO;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICDataCache;

/**
 * Home, its server message, and what ICMainActivity fetches in the background, from the
 * app's start against the API stand-in, on a phone-sized screen (the map shares its height with the
 * cards).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class ICAccueilV3FragmentTest {

	/**
	 * Shared by start and the tests, so preferences written before start() are read by the
	 * activities it starts.
	 */
	private Application app;

	@BeforeClass
	public static void api() {
		TestSupport.api();
	}

	@Before
	public void emptyCache() {
		// The cache is static: it would outlive the previous test's app.
		ICDataCache.arrayOfObs = null;
		// Every field is reset, so a wait on a cache value can only pass once this test's app has
		// filled it.
		ICDataCache.arrayOfPrevis = null;
		ICDataCache.arrayOfVigis = null;
		ICDataCache.arrayOfLivesAccueil = null;
		ICDataCache.accueilBs = null;
		ICDataCache.message_special = null;
		ICDataCache.bs = null;
		ICDataCache.vn = null;
		ICDataCache.pa = null;
		ICDataCache.villeGeoloc = null;
		ICDataCache.about = null;
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tasksDone() {
		// Lets background work started by the test end before the next test empties the cache and
		// starts a new app.
		TestSupport.waitForTasks();
	}

	/** Splash, then the main activity it starts, until home shows its observation card and live rows. */
	private ICMainActivity start(boolean locationAllowed) {
		// Both permissions are granted before the splash starts; start(false) leaves them denied.
		if (locationAllowed) {
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		ICSplashActivity splash = Robolectric.buildActivity(ICSplashActivity.class).setup().get();
		// Runs two seconds of main-looper time so the splash reaches the point where it starts the
		// main activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Built from the splash's intent, so the main activity gets whatever extras the splash put
		// on it.
		final ICMainActivity main = Robolectric.buildActivity(ICMainActivity.class, next).setup().get();
		// accueil and accueil/live may come back in either order
		TestSupport.waitFor(() -> text(main, R.id.nomObsTextView).length() > 0
				&& ((ViewGroup) main.findViewById(R.id.obsLiveLinearLayout)).getChildCount() > 1);
		// the forecast card is drawn 100 ms after the others
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Background tasks started while loading are also allowed to end before the tests look at
		// the screen.
		TestSupport.waitForTasks();
		return main;
	}

	private static String text(ICMainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * A one-element array lets the map callback hand the map back; the wait makes sure it has been
	 * delivered.
	 */
	private static GoogleMap map(ICMainActivity main) {
		final GoogleMap[] map = new GoogleMap[1];
		ICAccueilV3Fragment home = (ICAccueilV3Fragment) main.getCurrentFragment();
		((SupportMapFragment) home.getChildFragmentManager().findFragmentById(R.id.accueilMapView)).getMapAsync(m -> map[0] = m);
		TestSupport.waitFor(() -> map[0] != null);
		return map[0];
	}

	/**
	 * Returns the first overlay at this z-index, or null; the tests use 2 after the cloud button
	 * and 3 with the rain layer stored on.
	 */
	private static TileOverlay overlayAt(GoogleMap map, float zIndex) {
		for (TileOverlay o : map.getTileOverlays()) {
			if (o.getZIndex() == zIndex) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Fails straight away if back does not return to home, so a later click cannot land on the
	 * wrong screen.
	 */
	private void backHome(ICMainActivity main) {
		main.back(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof ICAccueilV3Fragment);
	}

	// The cards come from accueil and accueil/live (no position yet: the server's first city), and each opens its screen.
	@Test
	public void homeCardsShowTheServedDataAndOpenTheirScreens() {
		// Location allowed but no fix given, so home uses the server's default city.
		final ICMainActivity main = start(true);
		assertEquals("Paris-Montsouris", text(main, R.id.nomObsTextView));
		// Edits the cached observation; the card showing 0.5°C after refreshAccueil proves the
		// redraw reads ICDataCache.
		ICDataCache.arrayOfObs.get(0).setTemperature(0.5);
		main.refreshAccueil();
		TestSupport.waitFor(() -> text(main, R.id.tempObsTextView).equals("0.5°C"));
		assertEquals("Paris", text(main, R.id.nomPrev1Name));
		assertTrue(text(main, R.id.tempPrev1MinTextView).length() > 0);
		// One header child plus one row per live entry would give 2 here; the test only needs the
		// count to be exactly 2.
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.obsLiveLinearLayout)).getChildCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.vigiView).getVisibility());
		assertEquals("Des orages parfois forts sont attendus du Gard aux Alpes-Maritimes.", text(main, R.id.bsTextView));
		// The geoloc banner stays visible while no fix has been given.
		assertEquals(View.VISIBLE, main.findViewById(R.id.alertGeolocView).getVisibility());
		// the vigilance ticker starts 3 s later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ViewGroup vigi = main.findViewById(R.id.firstVigiView);
		// The ticker's last child holds the vigilance text checked.
		assertEquals("Vigilance orange orages dans le Var et les Bouches-du-Rhône, rouge pluie-inondation dans le Gard.",
				((TextView) vigi.getChildAt(vigi.getChildCount() - 1)).getText().toString());

		// The second forecast card opens the forecast screen for Paris and its geoid.
		main.findViewById(R.id.prev2Layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ICPrevisionsFragment previsions = (ICPrevisionsFragment) main.getCurrentFragment();
		assertEquals(2988507, previsions.geoid);
		assertEquals("Paris", previsions.name);
		TestSupport.waitForTasks();
		backHome(main);

		main.findViewById(R.id.obsLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The observation card opens the detail screen for the station id it shows.
		assertEquals("07156", ((ICDetailStationFragment) main.getCurrentFragment()).carteStation.getIdGetStation());
		backHome(main);

		main.findViewById(R.id.vigiView).performClick();
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICVNFragment);
		backHome(main);

		main.findViewById(R.id.bsView).performClick();
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICBSFragment);
		// The bulletin card opens bulletin 87, the one also cached at start.
		assertEquals(87, ((ICBSFragment) main.getCurrentFragment()).bs.getIdBS());
		backHome(main);

		// The notification button shows its popup; after closeNotifView the pen button opens the
		// observation-posting screen.
		main.findViewById(R.id.notificationImageView).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.notificationsPopupLayout).getVisibility());
		main.closeNotifView();
		main.findViewById(R.id.encreImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof ICOPostObservationsFragment);
	}

	// Around the position a previous run saved, the temperature markers; the signed satellite tiles of the layer carte/layers gave.
	@Test
	public void mapShowsStationMarkersAndSignedLayerTiles() {
		// Saved before start so home finds a position already stored and loads the markers around
		// it.
		new ICAppPreferences(app).saveLatitude(48.85);
		new ICAppPreferences(app).saveLongitude(2.35);
		final ICMainActivity main = start(true);
		final GoogleMap map = map(main);
		TestSupport.waitFor(() -> map.getMarkers().size() > 0);
		Marker montsouris = null;
		// Matches on latitude only and keeps the last match; montsouris stays null if no marker is
		// at 48.8217.
		for (Marker m : map.getMarkers()) {
			if (Math.abs(m.getPosition().latitude - 48.8217) < 1e-6) {
				montsouris = m;
			}
		}
		map.clickMarker(montsouris);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("07156", ((ICDetailStationFragment) main.getCurrentFragment()).carteStation.getIdGetStation());
		backHome(main);

		// Turns the satellite layer on; its time label must read the layer's getLocHHMM.
		main.findViewById(R.id.nuageImageView).performClick();
		ICLayer sat = ICLayersDAO.getSatLayer(main);
		assertEquals(sat.getLocHHMM(), text(main, R.id.nuageDH));
		// The cloud layer is the overlay at z-index 2.
		TileOverlay tiles = overlayAt(map, 2);
		// the stand-in serves a dated tile only when its sign matches the layer's keys
		assertNotNull(tiles.getTileProvider().getTile(16, 11, 5));

		// A second tap removes the overlay, hides the label and stores ko, so the choice is kept
		// for later starts.
		main.findViewById(R.id.nuageImageView).performClick();
		assertNull(overlayAt(map, 2));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.nuageDH).getVisibility());
		assertEquals("ko", new ICAppPreferences(app).getVariable("home_layer_nuage"));
	}

	// An observation's photo from a live row, full screen, and back to its sheet.
	@Test
	public void liveObservationPhotoOpensFullScreen() {
		// Location allowed, so the live rows can be tapped once home is ready.
		final ICMainActivity main = start(true);
		ViewGroup rows = main.findViewById(R.id.obsLiveLinearLayout);
		int row = 0;
		// Counts down from 1 to 0, so the lowest index with a photo wins, e.g. both rows with
		// photos gives row 0; with no photo at all row stays 0.
		for (int i = 1; i >= 0; i--) {
			ICAccueilLive live = ICDataCache.arrayOfLivesAccueil.get(i);
			if (live.getPhoto().length() > 0) {
				row = i;
			}
		}
		rows.getChildAt(row).performClick();
		// The sheet is added asynchronously, so the test waits for the fragment manager to hold
		// it.
		TestSupport.waitFor(() -> sheet(main) != null);
		Dialog dialog = sheet(main).getDialog();
		dialog.findViewById(R.id.obsPhotoImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View full = main.findViewById(R.id.imgFullDisplay);
		assertEquals(View.VISIBLE, full.getVisibility());

		// Tapping the full-screen photo hides it and the observation sheet's dialog is showing
		// again.
		full.performClick();
		assertEquals(View.GONE, full.getVisibility());
		TestSupport.waitFor(() -> sheet(main) != null && sheet(main).getDialog().isShowing());
	}

	/**
	 * Returns the first added observation sheet, or null while none has been attached.
	 */
	private static ICObsBottomSheetFragment sheet(ICMainActivity main) {
		for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof ICObsBottomSheetFragment && f.isAdded()) {
				return (ICObsBottomSheetFragment) f;
			}
		}
		return null;
	}

	// The server's message is shown once, its button opens its page, and the key keeps it from coming back.
	@Test
	public void specialMessageIsShownOncePerKey() {
		// Location allowed, so home loads and the server's special message is shown.
		ICMainActivity main = start(true);
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The expected text depends on the language stored in preferences.
		boolean english = "en_US".equals(new ICAppPreferences(app).language());
		assertEquals(english ? "Special bulletin: severe thunderstorms are expected in the south-east."
				: "Bulletin spécial : des orages parfois forts sont attendus sur le quart sud-est.",
				((TextView) dialog.findViewById(R.id.messageDialogCustom)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().endsWith("/page/bs/87.html"));
		// Showing the message stores 1 under message_special_ followed by its key, which is what
		// keeps it from coming back.
		assertEquals("1", new ICAppPreferences(app).getVariable("message_special_bs-87-orages"));

		// a later start fetches the home again (stamp out of date): same key, no dialog
		new ICAppPreferences(app).saveVariable("accueil_flux_timestamp", "0");
		// Clearing these makes the wait below pass only on values from the new fetch.
		ICDataCache.message_special = null;
		ICDataCache.arrayOfObs = null;
		// Started directly, without going through the splash.
		final ICMainActivity again = Robolectric.buildActivity(ICMainActivity.class).setup().get();
		TestSupport.waitFor(() -> Boolean.TRUE.equals(ICDataCache.message_special) && text(again, R.id.nomObsTextView).length() > 0);
		// The latest dialog is still the one from the first start, so no second dialog was made
		// for the same key.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	// The downloads ICMainActivity starts fill the caches the other screens read.
	@Test
	public void startDownloadsFillTheCaches() {
		final ICMainActivity main = start(true);
		// Each value comes from its own download and they may end in any order, so all are awaited
		// together.
		TestSupport.waitFor(() -> ICDataCache.bs != null && ICDataCache.vn != null && ICDataCache.about != null
				&& ICModelesDAO.getModeles(main).size() > 0);
		assertEquals(87, ICDataCache.bs.getIdBS());
		assertTrue(ICDataCache.vn.getArrayOfElements().size() > 0);
		// The about text is both cached and saved in preferences, where the about screen reads it.
		assertEquals(ICDataCache.about, new ICAppPreferences(app).about());
		assertEquals(4, ICModelesDAO.getModeles(main).size());
		assertEquals("radaric", ICLayersDAO.getRadarLayerWithParam(main, "radaric").getParam());
	}

	// A position gives its city, that city's forecast, and home for that place.
	@Test
	public void positionGivesCityForecastAndHomeForThatPlace() {
		final ICMainActivity main = start(true);
		TestSupport.locate(45.76, 4.84);
		// The first four characters are compared so the wait passes on any name starting with
		// Lyon; the full name is checked after the forecast card's delay.
		TestSupport.waitFor(() -> ICDataCache.pa != null && "Lyon".equals(text(main, R.id.nomObsTextView).substring(0, 4)));
		assertEquals("Lyon", ICDataCache.villeGeoloc.getName());
		assertEquals(2996944, ICDataCache.villeGeoloc.getGeoid());
		assertEquals("Auvergne-Rhône-Alpes", ICDataCache.pa.getRegion());
		assertTrue(ICDataCache.pa.getArrayOfPrevisions().size() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("Lyon-Bron", text(main, R.id.nomObsTextView));
		assertEquals("Lyon", text(main, R.id.nomPrev1Name));
		// The banner hides once a fix is known.
		assertEquals(View.GONE, main.findViewById(R.id.alertGeolocView).getVisibility());
		assertEquals(45.76, new ICAppPreferences(app).latitude(), 1e-9);
	}

	// Without the location permission nothing is located; the banner asks, and once allowed its tap locates.
	@Test
	public void withoutLocationPermissionTheBannerStartsLocation() {
		final ICMainActivity main = start(false);
		// A fix is given while the permission is missing.
		TestSupport.locate(43.30, 5.38);
		shadowOf(Looper.getMainLooper()).idle();
		// No city is set, so the fix was not used.
		assertNull(ICDataCache.villeGeoloc);
		assertEquals(View.VISIBLE, main.findViewById(R.id.alertGeolocView).getVisibility());

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// No second locate call is made, so the tap works from the fix given before the grant.
		main.findViewById(R.id.alertGeolocView).performClick();
		TestSupport.waitFor(() -> ICDataCache.villeGeoloc != null && "Marseille-Marignane".equals(text(main, R.id.nomObsTextView)));
		assertEquals("Marseille", ICDataCache.villeGeoloc.getName());
	}

	// A stored default station is asked for, an empty stored forecast id is not; the layer choices survive a restart.
	@Test
	public void storedChoicesShapeTheHome() {
		ICAppPreferences prefs = new ICAppPreferences(app);
		prefs.saveVariable("accueil_station_defaut", "07650");
		// An empty string counts as no choice, so the default forecast city is used.
		prefs.saveVariable("accueil_previ_defaut", "");
		prefs.saveVariable("home_layer_temperature", "ko");
		prefs.saveVariable("home_layer_pluie", "ok");
		final ICMainActivity main = start(true);
		assertEquals("Marseille-Marignane", text(main, R.id.nomObsTextView));
		assertEquals("Paris", text(main, R.id.nomPrev1Name));

		GoogleMap map = map(main);
		// With the temperature layer stored as ko, no station markers are drawn.
		assertTrue(map.getMarkers().isEmpty());
		// With the rain layer stored as ok, its overlay is at z-index 3 and its time label is
		// visible and not empty.
		assertNotNull(overlayAt(map, 3));
		assertEquals(View.VISIBLE, main.findViewById(R.id.pluieDH).getVisibility());
		assertFalse(text(main, R.id.pluieDH).isEmpty());
	}
}
