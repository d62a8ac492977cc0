/*
 * Robolectric tests that reach a station's detail screen from a map marker, the observation sheet,
 * the home-screen widget link and station search, then check its table, graph, info, webcam and
 * tutorial views, its date picker, error handling and favourites. Map helpers come from the
 * observations tests. The loaded helper holds every assertion back until the info title is filled
 * and background tasks have ended. Each test builds its own activity with TestSupport.startMain or
 * openFromWidgetLink, and tasksDone drains leftover tasks so one test's requests cannot land in
 * the next.
 */
package fr.caldarix.stations;

import static fr.caldarix.stations.ICObservationsV3Test.LYON_OBS;
import static fr.caldarix.stations.ICObservationsV3Test.PARIS;
import static fr.caldarix.stations.ICObservationsV3Test.latestDialog;
import static fr.caldarix.stations.ICObservationsV3Test.map;
import static fr.caldarix.stations.ICObservationsV3Test.markerAt;
import static fr.caldarix.stations.ICObservationsV3Test.observedWeather;
import static fr.caldarix.stations.ICObservationsV3Test.openMap;
import static fr.caldarix.stations.ICObservationsV3Test.shown;
import static fr.caldarix.stations.ICObservationsV3Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import fr.caldarix.R;
import fr.caldarix.TestSupport;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.bottomsheets.ICObsBottomSheetFragment;
import fr.caldarix.fragments.ICAccueilV3Fragment;
import fr.caldarix.fragments.ICDetailStationFragment;
import fr.caldarix.fragments.ICObservationsV3Fragment;
import fr.caldarix.sqlite.ICStationsDAO;
import fr.caldarix.webservices.ICConfigWebServices;
import fr.caldarix.webservices.ICWebServicesConstantes;

/** Station detail from the places that open it, and favourite stations. */
@RunWith(RobolectricTestRunner.class)
public class ICDetailStationTest {

	@BeforeClass
	public static void api() {
		TestSupport.api();
	}

	/** Lets this test's background tasks end before the next test starts. */
	@After
	public void tasksDone() {
		TestSupport.waitForTasks();
	}

	/** Waits until the station is loaded (the info tab is filled). */
	static ICDetailStationFragment loaded(ICMainActivity main) {
		// The cast assumes navigation to the detail screen has already happened; called earlier it
		// throws ClassCastException.
		ICDetailStationFragment d = (ICDetailStationFragment) main.getCurrentFragment();
		// Advancing the main looper by 200 ms runs delayed posts that start the station load,
		// before polling begins.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The info title is only set once the station's data has arrived, so its non-empty text
		// marks the end of loading.
		TestSupport.waitFor(() -> text(d.getView(), R.id.infosTitreTextView).length() > 0);
		// a marker's click also reloads the map under the station
		TestSupport.waitForTasks();
		return d;
	}

	/**
	 * Depth-first walk that returns the text of every TextView under v, parent before children; a
	 * plain View that is neither adds nothing. For a group holding "00h00" and then a group with
	 * "Température", the result is ["00h00", "Température"].
	 */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		// The instanceof check sits in the loop condition, so a non-group view skips the loop
		// without a separate branch.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	static List<String> menu(ICMainActivity main) {
		// Reloading first makes the returned texts reflect the current favourites rather than the
		// menu as last drawn.
		main.reloadMenu();
		return texts(main.findViewById(R.id.menuItemsLayout));
	}

	@Test
	public void stationMarkerOpensTableGraphsInfoMapWebcamAndTheTutorialOnce() {
		ICMainActivity main = TestSupport.startMain();
		ICObservationsV3Fragment f = openMap(main);
		GoogleMap map = observedWeather(f, main);
		// on the observed weather layer a station marker opens the station at once
		map.clickMarker(markerAt(map, PARIS));
		ICDetailStationFragment d = loaded(main);
		View v = d.getView();
		// The Paris marker must open the station whose id is 07156.
		assertEquals("07156", d.carteStation.getIdGetStation());
		// containsAll only checks that the label and the midnight row are present, not where they
		// sit in the table.
		assertTrue(texts(v.findViewById(R.id.tableauLayout)).containsAll(List.of(main.getString(R.string.temperature_au_sol), "00h00")));

		TabLayout tabs = v.findViewById(R.id.tabs);
		// Tab 1 is the graphs and tab 2 the info; each selection must make its layout visible.
		tabs.getTabAt(1).select();
		assertEquals(View.VISIBLE, v.findViewById(R.id.graphiquesLayout).getVisibility());
		LocalDate today = LocalDate.now();
		// The graph URL carries today's date with unpadded month and day, e.g. month=3&day=5. The
		// trailing "&" stops day=1 from also matching day=12.
		assertTrue(shadowOf((WebView) v.findViewById(R.id.contentWebView)).getLastLoadedUrl().contains("mobile.php?station=07156&year="
				+ today.getYear() + "&month=" + today.getMonthValue() + "&day=" + today.getDayOfMonth() + "&"));
		tabs.getTabAt(2).select();
		assertEquals(View.VISIBLE, v.findViewById(R.id.infosLayout).getVisibility());
		assertEquals(main.getString(R.string.station_meteorologique_de) + " Paris-Montsouris", text(v, R.id.infosTitreTextView));
		assertEquals("75 m", text(v, R.id.infosAltitudeValueTextView));
		// A delta of 0 demands the marker sit at exactly the PARIS latitude.
		assertEquals(PARIS, map(d, R.id.map2View).getMarkers().get(0).getPosition().latitude, 0);

		// webcam full screen: the first back closes it, the next one leaves the station
		v.findViewById(R.id.webcamsLayout).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.imgDisplay).getVisibility());
		main.back(true);
		assertEquals(View.GONE, v.findViewById(R.id.imgDisplay).getVisibility());
		// Still seeing the same fragment proves the first back only closed the full-screen image.
		assertEquals(d, main.getCurrentFragment());

		// tutorial: three steps, first visit only
		assertEquals(View.VISIBLE, v.findViewById(R.id.tutoLayout).getVisibility());
		// One tap per tutorial step; after the third the overlay must be gone.
		for (int i = 0; i < 3; i++) {
			v.findViewById(R.id.suivantTutoButton).performClick();
		}
		assertEquals(View.GONE, v.findViewById(R.id.tutoLayout).getVisibility());
		main.back(true);
		// Idling runs the fragment transaction the back started, returning to the map.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(f, main.getCurrentFragment());
		map.clickMarker(markerAt(map, PARIS));
		// Opening the same station a second time must not show the tutorial again.
		assertEquals(View.GONE, loaded(main).getView().findViewById(R.id.tutoLayout).getVisibility());
	}

	@Test
	public void observationSheetReadingsOpenTheNearestStation() {
		ICMainActivity main = TestSupport.startMain();
		ICObservationsV3Fragment f = openMap(main);
		GoogleMap map = observedWeather(f, main);
		// LYON_OBS is an observation, not a station, so on this layer its marker opens the
		// observation sheet instead of the detail screen.
		map.clickMarker(markerAt(map, LYON_OBS));
		// The sheet is shown asynchronously, so the test polls the fragment manager for it.
		TestSupport.waitFor(() -> shown(main, ICObsBottomSheetFragment.class) != null);
		shown(main, ICObsBottomSheetFragment.class).getDialog().findViewById(R.id.obsRelevesButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The readings button must open the station nearest the observation, here Lyon-Bron.
		assertEquals("Lyon-Bron", text(loaded(main).getView(), R.id.fragmentTitleTextView));
	}

	@Test
	public void datePickerReloadsTheChosenDay() {
		ICMainActivity main = openFromWidgetLink("07156");
		ICDetailStationFragment d = loaded(main);
		d.getView().findViewById(R.id.calendrierImageView).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		LocalDate yesterday = LocalDate.now().minusDays(1);
		// DatePicker months are zero-based, hence getMonthValue() - 1.
		picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// The table writes the day zero-padded as dd/MM/yy, while the graph URL below uses the
		// unpadded day number.
		String day = yesterday.format(DateTimeFormatter.ofPattern("dd/MM/yy"));
		// Picking a day reloads asynchronously, so the test waits for the new date to show in the
		// table.
		TestSupport.waitFor(() -> texts(d.getView().findViewById(R.id.tableauLayout)).contains(day));
		assertTrue(shadowOf((WebView) d.getView().findViewById(R.id.contentWebView)).getLastLoadedUrl()
				.contains("&day=" + yesterday.getDayOfMonth() + "&"));
	}

	@Test
	public void failedReloadKeepsTheTableInTimeOrder() {
		ICMainActivity main = openFromWidgetLink("07156");
		ICDetailStationFragment d = loaded(main);
		// Snapshot of the table's texts in order, compared after the failed reload.
		List<String> before = texts(d.getView().findViewById(R.id.tableauLayout));
		// the server cannot be reached when the same day is picked again
		String url = ICWebServicesConstantes.kFluxStationMeteo;
		// Loopback port 1 has no listener, so the reload request fails at once.
		ICWebServicesConstantes.kFluxStationMeteo = "http://127.0.0.1:1/station-meteo";
		// The finally restores the shared static endpoint even if a click throws, so later tests
		// still reach the server.
		try {
			d.getView().findViewById(R.id.calendrierImageView).performClick();
			((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
			TestSupport.waitForTasks();
		} finally {
			ICWebServicesConstantes.kFluxStationMeteo = url;
		}
		// Equal lists show the failed reload neither cleared nor reordered the rows.
		assertEquals(before, texts(d.getView().findViewById(R.id.tableauLayout)));
	}

	@Test
	public void unknownStationShowsAnErrorAndGoesBack() {
		// 00000 names no known station, so the load fails.
		ICMainActivity main = openFromWidgetLink("00000");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		String error = main.getString(R.string.une_erreur_est_survenue_lors_de_la_recuperation_des_donnees_merci_de_reessayer);
		// The error arrives after an async request, so the test polls the latest message instead
		// of reading it once.
		TestSupport.waitFor(() -> error.equals(TestSupport.latestMessage()));
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's negative button leaves the station and returns to the home fragment.
		assertTrue(main.getCurrentFragment() instanceof ICAccueilV3Fragment);
	}

	/** Types a name in the station search on screen and picks its one result. */
	private static void pickStation(ICMainActivity main, String name) {
		// Assumes the search screen is already the current fragment.
		View search = main.getCurrentFragment().getView();
		((TextView) search.findViewById(R.id.searchEditText)).setText(name);
		ListView results = search.findViewById(R.id.searchListView);
		// The pick relies on the name matching exactly one station; the filter runs
		// asynchronously.
		TestSupport.waitFor(() -> results.getAdapter().getCount() == 1);
		// populateItems lays out the list's rows so performItemClick has a view at position 0.
		shadowOf(results).populateItems();
		shadowOf(results).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchFromTheStationHandsTheResultBackToIt() {
		ICMainActivity main = openFromWidgetLink("07156");
		ICDetailStationFragment d = loaded(main);
		d.getView().findViewById(R.id.searchImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		pickStation(main, "Lyon");
		// The same fragment instance stays current: the search hands its result back instead of
		// pushing a new detail screen.
		assertEquals(d, main.getCurrentFragment());
		// The reload is asynchronous; the station id is checked only after the title shows
		// Lyon-Bron.
		TestSupport.waitFor(() -> text(d.getView(), R.id.infosTitreTextView).endsWith("Lyon-Bron"));
		assertEquals("07480", d.carteStation.getIdGetStation());
	}

	@Test
	public void favouritesAreKeptInTheMenuAndRestoredFromTheServer() {
		ICMainActivity main = TestSupport.startMain();
		// Start-up tasks finish first, so the menu is built from data already stored.
		TestSupport.waitForTasks();
		List<String> items = menu(main);
		assertFalse(items.contains("★ Lyon-Bron"));

		// side menu "add a favourite": search, pick
		ViewGroup menuItems = main.findViewById(R.id.menuItemsLayout);
		// The add-favourite entry is the menu's last child.
		menuItems.getChildAt(menuItems.getChildCount() - 1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		pickStation(main, "Lyon");
		// After the pick the app returns home instead of opening the station.
		assertTrue(main.getCurrentFragment() instanceof ICAccueilV3Fragment);
		assertTrue(menu(main).contains("★ Lyon-Bron"));
		// The favourite's upload must finish before the local rows are deleted below.
		TestSupport.waitForTasks();

		// config/get at the next start brings them back
		ICStationsDAO.deleteStations(main);
		// A second activity acts as the next start.
		ICMainActivity next = Robolectric.buildActivity(ICMainActivity.class).setup().get();
		// Favourites are restored asynchronously from the server, so the test polls the local
		// store until Lyon-Bron (07480) is back.
		TestSupport.waitFor(() -> ICStationsDAO.isFavoris(next, "07480"));
		TestSupport.waitForTasks();
		List<String> nextItems = menu(next);
		assertTrue(nextItems.contains("★ Lyon-Bron"));

		// the station's star takes it out of the favourites, here and on the server
		((ViewGroup) next.findViewById(R.id.menuItemsLayout)).getChildAt(nextItems.indexOf("★ Lyon-Bron")).performClick();
		ICDetailStationFragment d = loaded(next);
		// The star toggles: this tap removes the favourite locally and in the menu at once.
		d.getView().findViewById(R.id.favorisWhiteImageView).performClick();
		assertFalse(ICStationsDAO.isFavoris(next, "07480"));
		assertFalse(menu(next).contains("★ Lyon-Bron"));
		TestSupport.waitForTasks();
		// After the server call ends, the config's data array must hold no favourites.
		assertEquals(0, ICConfigWebServices.getConfig(next).getDataArray().length());
		// A second tap adds the favourite back.
		d.getView().findViewById(R.id.favorisWhiteImageView).performClick();
		assertTrue(ICStationsDAO.isFavoris(next, "07480"));
	}

	/** The home-screen widget's link caldarix://station-meteo/<id>/ opens the station. */
	static ICMainActivity openFromWidgetLink(String id) {
		TestSupport.startMain();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("caldarix://station-meteo/" + id + "/"));
		return Robolectric.buildActivity(ICMainActivity.class, link).setup().get();
	}
}
