/*
 * Robolectric tests cover city search, the forecast screen with its portrait and landscape rows,
 * and the day tabs, all reached from the main activity. The activity runs under an
 * ActivityController so that a test can deliver a configuration change to the same instance.
 * Static ICDataCache fields are cleared before each test, and background tasks are awaited after
 * it, so that no located city or running download carries over. locate() gives the device a
 * position near Lyon and taps home's geolocation banner, and the expected temperatures and
 * distances come from the data the tests run against.
 */
package fr.caldarix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.caldarix.R;
import fr.caldarix.TestSupport;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICDataCache;

/** City search, the forecast screen and its day tabs, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ICPrevisionsFragmentTest {

	/**
	 * The controller is kept so that a test can call configurationChange on the running activity.
	 */
	private ActivityController<ICMainActivity> controller;
	private ICMainActivity main;

	@BeforeClass
	public static void api() {
		TestSupport.api();
	}

	@Before
	public void clearCache() {
		// These static fields outlive the activity, so a city located in one test would otherwise
		// be found by the next.
		ICDataCache.pa = null;
		ICDataCache.villeGeoloc = null;
	}

	@After
	public void tasksDone() {
		// Tasks left running when a test ends would otherwise finish during the next test.
		TestSupport.waitForTasks();
	}

	/** Starts the app from the splash and waits for home. */
	private void start() {
		controller = TestSupport.startMainController();
		main = controller.get();
		// The geolocation banner becoming visible marks home as ready to be tapped.
		TestSupport.waitFor(() -> main.findViewById(R.id.alertGeolocView).getVisibility() == View.VISIBLE);
	}

	/** The device is near Lyon; the user taps home's geolocation banner. */
	private void locate() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled on the shadow LocationManager before the fix is set.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TestSupport.locate(45.75, 4.85);
		main.findViewById(R.id.alertGeolocView).performClick();
		// The banner tap starts locating, and ICDataCache.pa being filled shows that the result
		// was stored.
		TestSupport.waitFor(() -> ICDataCache.pa != null);
		TestSupport.waitForTasks();
	}

	private ICPrevisionsFragment forecast() {
		return (ICPrevisionsFragment) main.getCurrentFragment();
	}

	/** Starts located, opens the forecast and its city search. */
	private ICVilleAutoCompletionFragment openCitySearch() {
		start();
		locate();
		// Menu index 3 shows the forecast screen, and forecast() casts to ICPrevisionsFragment on
		// that basis.
		main.displayView(3);
		shadowOf(Looper.getMainLooper()).idle();
		forecast().getView().findViewById(R.id.searchImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ICVilleAutoCompletionFragment) main.getCurrentFragment();
	}

	private ViewGroup rows(int id) {
		return forecast().getView().findViewById(id);
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void sideMenuShowsLocatedCityInPortraitAndLandscape() {
		start();
		locate();
		main.displayView(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Lyon", forecast().currentVilleGeoloc.getName());
		ViewGroup portrait = rows(R.id.portraitLayout);
		// Five portrait rows are expected, one per day, so child 1 is the second day.
		assertEquals(5, portrait.getChildCount());
		// Lyon, day 2: mini 11, maxi 18, 8 mm, wind 45 (stubs/api-server/data/forecasts.json)
		assertEquals("11°C", text(portrait.getChildAt(1), R.id.tempsMinTextView));
		assertEquals("18°C", text(portrait.getChildAt(1), R.id.tempsMaxTextView));
		assertEquals("8mm", text(portrait.getChildAt(1), R.id.pluieTextView));
		assertEquals(View.GONE, forecast().getView().findViewById(R.id.paysageScrollView).getVisibility());

		// the activity handles rotation itself (manifest configChanges): the fragment swaps its row sets
		Configuration land = new Configuration(main.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Width takes the old height first. Height is then read from the unchanged resources
		// configuration, because land's own width was just overwritten. For example, 320x640 dp
		// becomes 640x320.
		land.screenWidthDp = land.screenHeightDp;
		land.screenHeightDp = main.getResources().getConfiguration().screenWidthDp;
		// The controller delivers the change to the running activity instead of recreating it.
		controller.configurationChange(land);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, forecast().getView().findViewById(R.id.paysageScrollView).getVisibility());
		assertEquals(View.GONE, forecast().getView().findViewById(R.id.portraitScrollView).getVisibility());
		// The landscape set also holds five rows, and row 1 shows the second day's wind of 45
		// km/h.
		assertEquals(5, rows(R.id.paysageLayout).getChildCount());
		assertEquals("45km/h", text(rows(R.id.paysageLayout).getChildAt(1), R.id.ventTextView));
	}

	@Test
	public void homeForecastCardOpensThatCityForecast() {
		start();
		// Idling for 200 ms gives home's forecast card time to fill before it is tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		main.findViewById(R.id.prev1Layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The forecast fills in the background, so the test polls until all five rows exist.
		TestSupport.waitFor(() -> rows(R.id.portraitLayout).getChildCount() == 5);
		// Without a position, home's forecast is the first city of the stand-in: Paris, day 1 mini 8
		assertEquals("Paris", forecast().currentVilleGeoloc.getName());
		assertEquals("8°C", text(rows(R.id.portraitLayout).getChildAt(0), R.id.tempsMinTextView));
	}

	@Test
	public void citySearchHandsThePickedCityToTheForecast() {
		ICVilleAutoCompletionFragment search = openCitySearch();
		((EditText) search.getView().findViewById(R.id.searchEditText)).setText("bres");
		ListView list = search.getView().findViewById(R.id.searchListView);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// The first row is built directly from the adapter so that its name and distance texts can
		// be read.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Brest (29)", text(row, R.id.nomTextView));
		// Lyon to Brest is about 780 km
		assertTrue(text(row, R.id.distanceTextView).matches("7\\d\\d km"));

		list.performItemClick(row, 0, 0);
		// The test waits both for the screen change and for Brest's first-day minimum, because the
		// forecast screen can show before its new data.
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICPrevisionsFragment
				&& "9°C".equals(text(rows(R.id.portraitLayout).getChildAt(0), R.id.tempsMinTextView)));
		assertEquals("Brest", forecast().currentVilleGeoloc.getName());
		assertEquals("Brest", main.getTitle().toString());
	}

	@Test
	public void citySearchFromSettingsStoresHomeForecastCity() {
		start();
		main.displayView(12);
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.previAccueilChange).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ICVilleAutoCompletionFragment search = (ICVilleAutoCompletionFragment) main.getCurrentFragment();
		((EditText) search.getView().findViewById(R.id.searchEditText)).setText("stras");
		ListView list = search.getView().findViewById(R.id.searchListView);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Picking a city from the settings' search returns to ICParametresFragment instead of
		// opening a forecast.
		assertTrue(main.getCurrentFragment() instanceof ICParametresFragment);
		ICAppPreferences prefs = new ICAppPreferences(main);
		// The picked city's id and name are stored under the two home-forecast preference keys.
		assertEquals("2973783", prefs.getVariable("accueil_previ_defaut"));
		assertEquals("Strasbourg", prefs.getVariable("accueil_previ_name"));
	}

	@Test
	public void rowOpensDayTabsWithThreeHourlyTable() {
		start();
		locate();
		main.displayView(3);
		shadowOf(Looper.getMainLooper()).idle();
		rows(R.id.portraitLayout).getChildAt(1).performClick();
		// Idling for 400 ms lets the tab screen and its pager pages be created after the row tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		ICPrevisionsTabFragment tabs = (ICPrevisionsTabFragment) main.getCurrentFragment();
		ViewPager pager = tabs.getView().findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());
		// Tapping row 1 opens the pager on page 1, the same day.
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Lyon", text(tabs.getView(), R.id.fragmentTitleTextView));

		ICPrevisionsDetailTabFragment day = ((fr.caldarix.adapters.ICPrevisionsAdapter) pager.getAdapter()).arrayOfFragments.get(1);
		assertTrue(text(day.getView(), R.id.leverTextView).matches("\\d\\d:\\d\\d"));
		// label column + scroll view; the scroll view holds the labels and one column per 3 hours
		ViewGroup top = (ViewGroup) ((ViewGroup) ((ViewGroup) day.getView().findViewById(R.id.tableauLayout)).getChildAt(1)).getChildAt(0);
		ViewGroup columns = (ViewGroup) ((ViewGroup) top.getChildAt(1)).getChildAt(0);
		// Eight columns at three-hour steps cover a day: 24 / 3 = 8, from 0h to 21h.
		assertEquals(8, columns.getChildCount());
		assertEquals("21h", ((TextView) ((ViewGroup) columns.getChildAt(7)).getChildAt(0)).getText().toString());
		// 0h: 12.0 °C and 1007 hPa, one decimal each
		ViewGroup midnight = (ViewGroup) columns.getChildAt(0);
		// In each column, child 4 is the temperature and child 10 the pressure, both shown with
		// one decimal.
		assertEquals("12.0°C", ((TextView) midnight.getChildAt(4)).getText().toString());
		assertEquals("1007.0 hPa", ((TextView) midnight.getChildAt(10)).getText().toString());
	}

	@Test
	public void withoutLocatedCityTheAlertReturnsHome() {
		start();
		main.displayView(3);
		shadowOf(Looper.getMainLooper()).idle();
		// Without a located city, opening the forecast shows an alert titled with
		// R.string.pa_not_available.
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.pa_not_available), shadowOf(alert).getTitle().toString());
		// The negative button sends the user back to home.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof ICAccueilV3Fragment);
	}

	@Test
	public void emptySearchSendsNothingAndCancelLeavesForecastAsIs() {
		ICVilleAutoCompletionFragment search = openCitySearch();
		ListView list = search.getView().findViewById(R.id.searchListView);
		TestSupport.waitFor(() -> list.getAdapter() != null);
		// With no text typed, the adapter is set but holds no rows.
		assertEquals(0, list.getAdapter().getCount());
		search.getView().findViewById(R.id.annulerTextView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling returns to the same forecast, which still shows Lyon and five rows.
		assertEquals("Lyon", forecast().currentVilleGeoloc.getName());
		assertEquals(5, rows(R.id.portraitLayout).getChildCount());
	}
}
