/*
 * Robolectric tests of the observations map plus static helpers the station detail tests reuse.
 * Tests open the map from the side menu, switch layers, check signed tile URLs and the hour
 * picker, and check that markers reload when the camera moves. They also cover likes on the
 * observation sheet, the station sheet and station search. The map, its markers and the sheets all
 * appear asynchronously, so helpers idle the main looper or poll with TestSupport.waitFor before
 * reading state. Most tests follow one order: startMain, openMap, optionally observedWeather,
 * click a marker, then find the shown sheet by class.
 */
package fr.caldarix.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.UrlTileProvider;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import fr.caldarix.R;
import fr.caldarix.TestSupport;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.bottomsheets.ICCarteStationBottomSheetFragment;
import fr.caldarix.bottomsheets.ICObsBottomSheetFragment;
import fr.caldarix.fragments.ICCompteFragment;
import fr.caldarix.fragments.ICDetailStationFragment;
import fr.caldarix.fragments.ICObservationsV3Fragment;
import fr.caldarix.fragments.ICStationAutoComptetionFragment;
import fr.caldarix.fragments.ICStationsParametresFragment;
import fr.caldarix.models.ICCarteObservation;
import fr.caldarix.models.ICDetailObservationUser;
import fr.caldarix.sqlite.ICLayersDAO;
import fr.caldarix.utils.ICAppPreferences;

/**
 * Observations map, observation sheet, station sheet, layer picker and station search, from the
 * side menu against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ICObservationsV3Test {

	/** Stations of stations.json that lie in the map's first view. */
	static final double PARIS = 48.8217, LYON_OBS = 45.7578;

	@BeforeClass
	public static void api() {
		TestSupport.api();
	}

	/** Lets this test's background tasks end before the next test starts. */
	@After
	public void tasksDone() {
		TestSupport.waitForTasks();
	}

	/** Starts the app, waits for the layers the start downloads, taps side menu entry 1. */
	static ICObservationsV3Fragment openMap(ICMainActivity main) {
		// The side menu is only reloaded after at least one layer has been stored locally.
		TestSupport.waitFor(() -> ICLayersDAO.getLayers(main).size() > 0);
		main.reloadMenu();
		((ViewGroup) main.findViewById(R.id.menuItemsLayout)).getChildAt(1).performClick();
		ICObservationsV3Fragment f = (ICObservationsV3Fragment) main.getCurrentFragment();
		// the first layer is shown a second after the map is ready
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Polls until the view, the map and at least one marker all exist; map(f) stays null until
		// the map callback has run.
		TestSupport.waitFor(() -> f.getView() != null && map(f) != null && map(f).getMarkers().size() > 0);
		// the first markers show before the icons of the others are loaded
		TestSupport.waitForTasks();
		return f;
	}

	static GoogleMap map(Fragment f) {
		// Default id of the map view inside a fragment.
		return map(f, R.id.mapView);
	}

	static GoogleMap map(Fragment f, int id) {
		// A one-element array lets the lambda hand the map out, since a lambda cannot assign a
		// local variable.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) f.getChildFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
		// Idling delivers the getMapAsync callback; if it has not run, null is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	/**
	 * Exact double equality works because the markers are placed at the same literal latitudes as
	 * the constants; returns null if none matches.
	 */
	static Marker markerAt(GoogleMap map, double latitude) {
		for (Marker m : map.getMarkers()) {
			if (m.getPosition().latitude == latitude) {
				return m;
			}
		}
		return null;
	}

	/** Picks the observed weather layer and waits for the Lyon observation and the Paris station. */
	static GoogleMap observedWeather(ICObservationsV3Fragment f, ICMainActivity main) {
		// Position 0 of the layer picker is observed weather.
		chooseLayer(f, main, 0);
		GoogleMap map = map(f);
		TestSupport.waitFor(() -> markerAt(map, LYON_OBS) != null && markerAt(map, PARIS) != null);
		return map;
	}

	/**
	 * Returns the first fragment of the given class in the activity's fragment manager, or null;
	 * child fragments are not searched.
	 */
	static <T> T shown(ICMainActivity main, Class<T> c) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (c.isInstance(f)) {
				return c.cast(f);
			}
		}
		return null;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a layer of the picker the "type" button opens. */
	static void chooseLayer(ICObservationsV3Fragment f, ICMainActivity main, int position) {
		// The type button opens the picker as the current fragment, whose list is read next.
		f.getView().findViewById(R.id.btnSlider1ImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = main.getCurrentFragment().getView().findViewById(R.id.parametresListView);
		// Rows are laid out before the click so performItemClick finds a view at that position.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String tileUrl(GoogleMap map) {
		// The tile is requested at x=1, y=2, zoom 3, which the test below expects as /3/1/2.png,
		// i.e. zoom/x/y.
		return ((UrlTileProvider) map.getTileOverlays().get(0).getTileProvider()).getTileUrl(1, 2, 3).toString();
	}

	/** {md5} of a tile URL: md5 of "key1 param yyyyMM key2 ddHH key3", URL-safe Base64 without padding. */
	static String sign(String param, LocalDateTime utc) throws Exception {
		// Each of the three prefixes is followed by the parameter, and the two date pieces are
		// split as year+month and day+hour.
		String key = "k1" + param + " " + param + utc.format(DateTimeFormatter.ofPattern("yyyyMM")) + " k2" + param + " "
				+ utc.format(DateTimeFormatter.ofPattern("ddHH")) + " k3" + param;
		byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		// MD5's 16 bytes give 22 URL-safe Base64 characters without padding; NO_WRAP keeps a
		// newline out of the URL.
		return Base64.encodeToString(md5, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
	}

	@Test
	public void mapShowsTheLayerStationsWithSignedTilesAndFollowsThePickedHour() throws Exception {
		ICMainActivity main = TestSupport.startMain();
		ICObservationsV3Fragment f = openMap(main);
		GoogleMap map = map(f);
		// The map opens on the temperature layer, with six stations in the first view.
		assertEquals("Température", text(f.getView(), R.id.parametresTextView));
		assertEquals(6, map.getMarkers().size());
		assertTrue(tileUrl(map).contains("/tiles/temperature/"));

		// hour picker: yesterday 06h
		f.getView().findViewById(R.id.dateTextView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picker = latestDialog();
		LocalDate yesterday = LocalDate.now().minusDays(1);
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
		((TimePicker) picker.findViewById(R.id.timePicker)).setHour(6);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(text(f.getView(), R.id.dateTextView).endsWith(yesterday.getYear() + " 06h"));
		// The picked local hour is converted to UTC for the tile date; at UTC+2, 06h local gives
		// 04 as the hour.
		LocalDateTime utc = yesterday.atTime(6, 0).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
		// The date is yyyyMMddHH in UTC and the signature is computed from that same UTC time.
		assertTrue(tileUrl(map).endsWith("/3/1/2.png?date=" + utc.format(DateTimeFormatter.ofPattern("yyyyMMddHH"))
				+ "&sign=" + sign("temperature", utc)));
		// the stand-in serves the hourly station layer's tile
		assertEquals(200, ((HttpURLConnection) new URL(tileUrl(map)).openConnection()).getResponseCode());
		// The picked hour also reloads the station markers, so the test waits for six again.
		TestSupport.waitFor(() -> map.getMarkers().size() == 6);

		f.getView().findViewById(R.id.searchImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof ICStationAutoComptetionFragment);
	}

	@Test
	public void movingTheMapReloadsTheStationsInViewAndKeepsTheTiles() {
		ICMainActivity main = TestSupport.startMain();
		GoogleMap map = map(openMap(main));
		// Centres the camera on Lyon-Bron at zoom 10, narrow enough to leave the other stations
		// out of view.
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(45.7264, 4.9389), 10, 0, 0)));
		// Lyon-Bron alone is in view
		TestSupport.waitFor(() -> map.getMarkers().size() == 1 && markerAt(map, 45.7264) != null);
		// Reloading the stations must not add a second tile overlay.
		assertEquals(1, map.getTileOverlays().size());
	}

	@Test
	public void layerPickerHandsTheChosenLayerBackToTheMap() {
		ICMainActivity main = TestSupport.startMain();
		ICObservationsV3Fragment f = openMap(main);
		GoogleMap map = map(f);

		// the picker marks the current layer (the first one after "observed weather"); the last
		// entry is the webcams
		f.getView().findViewById(R.id.btnSlider1ImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ICStationsParametresFragment picker = (ICStationsParametresFragment) main.getCurrentFragment();
		// Entry 1 is marked selected, since the map opened on the layer after observed weather.
		assertTrue(picker.arrayOfParametres.get(1).isSelected());
		// back(false) leaves the picker without choosing, so the list size can be read and the
		// last entry picked.
		main.back(false);
		shadowOf(Looper.getMainLooper()).idle();
		chooseLayer(f, main, picker.arrayOfParametres.size() - 1);
		assertEquals(main.getString(R.string.webcams), text(f.getView(), R.id.parametresTextView));
		// Paris and Chamonix have a webcam
		TestSupport.waitFor(() -> map.getMarkers().size() == 2);

		// Switching to observed weather hides the hour button, shows the ink icon and removes
		// every tile overlay.
		observedWeather(f, main);
		assertEquals(f, main.getCurrentFragment());
		assertEquals(main.getString(R.string.Temps_observe), text(f.getView(), R.id.parametresTextView));
		assertEquals(View.GONE, f.getView().findViewById(R.id.dateTextView).getVisibility());
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.encreImageView).getVisibility());
		assertEquals(0, map.getTileOverlays().size());
	}

	@Test
	public void observationSheetLikeNeedsAnAccountThenCountsTheLike() {
		ICMainActivity main = TestSupport.startMain();
		ICObservationsV3Fragment f = openMap(main);
		GoogleMap map = observedWeather(f, main);
		map.clickMarker(markerAt(map, LYON_OBS));
		TestSupport.waitFor(() -> shown(main, ICObsBottomSheetFragment.class) != null);
		// Keeping this dialog lets the test tell a recreated sheet from this one later.
		Dialog photo = shown(main, ICObsBottomSheetFragment.class).getDialog();
		// the photo opens full screen; back closes it and brings the sheet back
		photo.findViewById(R.id.obsPhotoImageView).performClick();
		assertEquals(View.VISIBLE, f.getImgFullDisplay().getVisibility());
		main.back(true);
		assertEquals(View.GONE, f.getImgFullDisplay().getVisibility());
		// Waiting for a different dialog instance confirms the sheet was shown again after the
		// photo closed.
		TestSupport.waitFor(() -> shown(main, ICObsBottomSheetFragment.class) != null
				&& shown(main, ICObsBottomSheetFragment.class).getDialog() != photo);
		Dialog sheet = shown(main, ICObsBottomSheetFragment.class).getDialog();
		assertEquals("Lyon (69)", text(sheet.getWindow().getDecorView(), R.id.obsVilleTextView));
		// Like count before any tap, used as the base for the expected counts.
		String likes = text(sheet.getWindow().getDecorView(), R.id.obsLikeUsersValueTextView);

		// no account: the sheet offers to log in and opens the account screen
		sheet.findViewById(R.id.obsLikeLayout).performClick();
		assertEquals(main.getString(R.string.souhaitez_vous_vous_connecter_pour_liker_cette_observation), shadowOf(latestDialog()).getMessage());
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof ICCompteFragment);
		main.back(false);
		shadowOf(Looper.getMainLooper()).idle();

		ICAppPreferences prefs = new ICAppPreferences(main);
		// Storing account id 1 acts as being logged in, so the next like is sent to the server.
		prefs.saveCompteIdCompte(1);
		map.clickMarker(markerAt(map, LYON_OBS));
		// The marker is clicked again, and the test waits for a fresh sheet so it reads the
		// logged-in state.
		TestSupport.waitFor(() -> shown(main, ICObsBottomSheetFragment.class) != null
				&& shown(main, ICObsBottomSheetFragment.class).getDialog() != sheet);
		View liked = shown(main, ICObsBottomSheetFragment.class).getDialog().getWindow().getDecorView();
		liked.findViewById(R.id.obsLikeLayout).performClick();
		// The expected count is one more than before, e.g. "3" becomes "4"; parseInt throws if the
		// text is not a plain number.
		String more = String.valueOf(Integer.parseInt(likes) + 1);
		TestSupport.waitFor(() -> more.equals(text(liked, R.id.obsLikeUsersValueTextView)));
		assertEquals(main.getString(R.string.ne_plus_aimer), text(liked, R.id.obsLikeTextView));
		assertEquals(main.getString(R.string.merci_pour_votre_participation), shadowOf(latestDialog()).getMessage());
		liked.findViewById(R.id.obsLikeUsersLayout).performClick();
		assertEquals(View.VISIBLE, liked.findViewById(R.id.obsUsersLayout).getVisibility());
		GridView likers = liked.findViewById(R.id.obsUsersGridView);
		// The logged-in user, named demo, appears as the last entry in the likers grid.
		assertEquals("demo", ((ICDetailObservationUser) likers.getAdapter().getItem(likers.getAdapter().getCount() - 1)).getName());
		// A second tap removes the like and brings the count back to its first value.
		liked.findViewById(R.id.obsLikeLayout).performClick();
		TestSupport.waitFor(() -> likes.equals(text(liked, R.id.obsLikeUsersValueTextView)));
		assertEquals(main.getString(R.string.aimer), text(liked, R.id.obsLikeTextView));
	}

	/** Logged in, the Lyon observation's sheet with its like tapped (a like, or an unlike once liked). */
	static ICObsBottomSheetFragment tapLikeOnLyon(ICMainActivity main) {
		// Logs in before opening the map so the tap sends a like instead of asking to log in.
		new ICAppPreferences(main).saveCompteIdCompte(2);
		GoogleMap map = observedWeather(openMap(main), main);
		map.clickMarker(markerAt(map, LYON_OBS));
		TestSupport.waitFor(() -> shown(main, ICObsBottomSheetFragment.class) != null);
		ICObsBottomSheetFragment sheet = shown(main, ICObsBottomSheetFragment.class);
		// Returns right after the tap, while the like's request is still running.
		sheet.getDialog().findViewById(R.id.obsLikeLayout).performClick();
		return sheet;
	}

	static void dismiss(ICMainActivity main, ICObsBottomSheetFragment sheet) {
		sheet.dismiss();
		// Running pending transactions removes the sheet synchronously, before anything checks for
		// it.
		main.getSupportFragmentManager().executePendingTransactions();
	}

	@Test
	public void sheetDismissedWhileTheLikeIsSentDoesNotCrash() {
		ICMainActivity main = TestSupport.startMain();
		ICObsBottomSheetFragment sheet = tapLikeOnLyon(main);
		// The dismiss is handed to TestSupport.leaveOnceRequestsEnd, so the like's reply reaches a
		// sheet that is already gone.
		TestSupport.leaveOnceRequestsEnd(() -> dismiss(main, sheet));
		TestSupport.waitForTasks();
		assertEquals(null, shown(main, ICObsBottomSheetFragment.class));
	}

	@Test
	public void sheetDismissedWhileItReloadsAfterALikeDoesNotCrash() {
		ICMainActivity main = TestSupport.startMain();
		ICObsBottomSheetFragment sheet = tapLikeOnLyon(main);
		// the like's reply starts the reload; the sheet goes as soon as that reply is handled
		TestSupport.leaveOnceRequestsEnd(() -> new Handler(Looper.getMainLooper()).post(() -> TestSupport.leaveOnceRequestsEnd(() -> dismiss(main, sheet))));
		TestSupport.waitForTasks();
		// The thank-you message still appears even though the sheet is removed during the reload.
		assertEquals(main.getString(R.string.merci_pour_votre_participation), TestSupport.latestMessage());
		assertEquals(null, shown(main, ICObsBottomSheetFragment.class));
	}

	@Test
	public void sheetShownWithoutDetailIgnoresTapsOnTheLikes() {
		ICMainActivity main = TestSupport.startMain();
		// An empty observation means the sheet has no loaded detail to act on.
		ICObsBottomSheetFragment sheet = new ICObsBottomSheetFragment();
		sheet.setCarteObservation(new ICCarteObservation());
		sheet.show(main.getSupportFragmentManager(), null);
		shadowOf(Looper.getMainLooper()).idle();
		View view = sheet.getDialog().getWindow().getDecorView();
		view.findViewById(R.id.obsLikeUsersLayout).performClick();
		view.findViewById(R.id.obsLikeLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The content layout stays visible because both taps are ignored.
		assertEquals(View.VISIBLE, view.findViewById(R.id.obsContentLayout).getVisibility());
	}

	@Test
	public void likeRefusedByTheServerShowsAnErrorAndKeepsTheCount() {
		ICMainActivity main = TestSupport.startMain();
		// a banned account: the server refuses its likes
		new ICAppPreferences(main).saveCompteIdCompte(5);
		ICObservationsV3Fragment f = openMap(main);
		GoogleMap map = observedWeather(f, main);
		map.clickMarker(markerAt(map, LYON_OBS));
		TestSupport.waitFor(() -> shown(main, ICObsBottomSheetFragment.class) != null);
		View sheet = shown(main, ICObsBottomSheetFragment.class).getDialog().getWindow().getDecorView();
		// Count before the refused like, compared after the error.
		String likes = text(sheet, R.id.obsLikeUsersValueTextView);
		sheet.findViewById(R.id.obsLikeLayout).performClick();
		TestSupport.waitFor(() -> main.getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement).equals(TestSupport.latestMessage()));
		TestSupport.waitForTasks();
		// The refused like leaves the count unchanged once all tasks have ended.
		assertEquals(likes, text(sheet, R.id.obsLikeUsersValueTextView));
	}

	@Test
	public void stationMarkerSheetShowsTheReadingsAndOpensTheStation() {
		ICMainActivity main = TestSupport.startMain();
		ICObservationsV3Fragment f = openMap(main);
		GoogleMap map = map(f);
		// On the default layer a station marker opens the station sheet, whereas on observed
		// weather it opens the detail screen directly.
		map.clickMarker(markerAt(map, PARIS));
		TestSupport.waitFor(() -> shown(main, ICCarteStationBottomSheetFragment.class) != null);
		View sheet = shown(main, ICCarteStationBottomSheetFragment.class).getDialog().getWindow().getDecorView();
		assertEquals("Paris-Montsouris", text(sheet, R.id.carteStationNomTextView));
		assertEquals("75 m", text(sheet, R.id.carteStationAltitudeTextView));
		// Matches an optional minus, digits, at most one decimal and °C, e.g. "-3.5°C" or "12°C".
		assertTrue(text(sheet, R.id.carteStationTemperatureTextView).matches("-?\\d+(\\.\\d)?°C"));

		sheet.findViewById(R.id.carteStationRelevesButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ICDetailStationFragment detail = (ICDetailStationFragment) main.getCurrentFragment();
		assertEquals("07156", detail.carteStation.getIdGetStation());
		// The detail screen keeps the map fragment it was opened from.
		assertEquals(f, detail.fragmentBackObsV3);
	}

	@Test
	public void stationSearchFindsStationsNearbyAndOpensTheChosenOne() {
		ICMainActivity main = TestSupport.startMain();
		ICObservationsV3Fragment f = openMap(main);
		f.getView().findViewById(R.id.searchImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View search = main.getCurrentFragment().getView();
		ListView results = search.findViewById(R.id.searchListView);

		// a text that matches nothing: the "no result" line
		((TextView) search.findViewById(R.id.searchEditText)).setText("Zzyzx");
		// The empty line appears after an asynchronous filter, so the test polls its visibility.
		TestSupport.waitFor(() -> search.findViewById(R.id.emptyTextView).getVisibility() == View.VISIBLE);
		assertEquals(0, results.getAdapter().getCount());

		((TextView) search.findViewById(R.id.searchEditText)).setText("Lyon");
		TestSupport.waitFor(() -> results.getAdapter().getCount() == 1);
		// With one result the empty line is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, search.findViewById(R.id.emptyTextView).getVisibility());
		shadowOf(results).populateItems();
		shadowOf(results).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		ICDetailStationFragment detail = (ICDetailStationFragment) main.getCurrentFragment();
		// The chosen result opens the detail screen for station 07480, named Lyon-Bron.
		assertEquals("07480", detail.carteStation.getIdGetStation());
		assertEquals("Lyon-Bron", detail.carteStation.getLibelle());
	}
}
