/*
 * Robolectric tests for the three-step observation form and its upload. start, run before each
 * test, grants the camera and storage permissions, points the static IMAGE_PATH into the app data
 * folder and clears the static located city. The helpers chain: openStep1 opens the form from the
 * side menu, openStep2 signs in and completes step 1 with Lyon and rain, and openStep3 picks two
 * detail rows. Each helper confirms its screen through current(). The upload test then reads the
 * new observation back from the home, map and photo-live web services, and from the posted
 * notification.
 */
package fr.caldarix.postobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;

import javax.imageio.ImageIO;

import fr.caldarix.R;
import fr.caldarix.TestSupport;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICNiveau2Adapter;
import fr.caldarix.components.ICMosaiqueView;
import fr.caldarix.fragments.ICAccueilV3Fragment;
import fr.caldarix.fragments.ICCompteFragment;
import fr.caldarix.fragments.ICOPostObservationsFragment;
import fr.caldarix.fragments.ICPostObsEtape2Fragment;
import fr.caldarix.fragments.ICPostObsEtape3Fragment;
import fr.caldarix.models.ICAccueilLiveParam;
import fr.caldarix.models.ICObservationParam;
import fr.caldarix.models.ICParametreObservation;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICDataCache;
import fr.caldarix.webservices.ICAccueilWebServices;
import fr.caldarix.webservices.ICObservationsWebServices;
import fr.caldarix.webservices.ICPLWebServices;

/** Posting an observation, from the side menu to the stand-in server's feeds. */
@RunWith(RobolectricTestRunner.class)
public class ICPostObservationTest {

	/**
	 * Application context for preferences, strings, files and system services; set in start before
	 * every test.
	 */
	private Application app;
	private ICMainActivity main;

	@BeforeClass
	public static void api() {
		TestSupport.api();
	}

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		// Granted up front, so the camera and gallery paths run without a permission prompt.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
		// The app data folder of the device (/data/data/fr.caldarix/) is this one here
		ICPostObsEtape3Fragment.IMAGE_PATH = app.getDataDir() + "/images/";
		// static: the city located in another test would stay
		ICDataCache.villeGeoloc = null;
	}

	private void signIn() {
		// Only the account id is written; with id 1 the server files the upload under "demo".
		new ICAppPreferences(app).saveCompteIdCompte(1);
	}

	private void startApp() {
		main = TestSupport.startMain();
		// Idling runs the work queued at start, so the home fragment is in place before the test
		// acts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app and opens "post an observation" from the side menu. */
	private View openStep1() {
		startApp();
		main.reloadMenu();
		// The menu is made visible before its third child (index 2) is clicked.
		main.menuLayout.setVisibility(View.VISIBLE);
		((ViewGroup) main.findViewById(R.id.menuItemsLayout)).getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return current(ICOPostObservationsFragment.class).getView();
	}

	private <T> T current(Class<T> type) {
		// The failure message is the current fragment's toString, so a wrong screen is named in
		// the report.
		assertTrue(String.valueOf(main.getCurrentFragment()), type.isInstance(main.getCurrentFragment()));
		return type.cast(main.getCurrentFragment());
	}

	/** Types a city, waits for the search and picks its first answer. */
	private void pickCity(View v, String text) {
		((EditText) v.findViewById(R.id.villeEditText)).setText(text);
		ListView list = v.findViewById(R.id.searchListView);
		// Waits until the city search has returned at least one answer.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		shadowOf(list).performItemClick(0);
		// the pick writes the city in the field, which starts one more search
		TestSupport.waitForTasks();
	}

	private ICMosaiqueView tap(View v, int tileId) {
		ICMosaiqueView tile = v.findViewById(tileId);
		// The click goes to the tile's first child, not to the tile itself.
		tile.getChildAt(0).performClick();
		return tile;
	}

	private void next(View v) {
		v.findViewById(R.id.nextTextView).performClick();
		// Idling completes the transaction to the next step before current() checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Step 1 with Lyon and rain, then step 2. */
	private View openStep2() {
		signIn();
		View v = openStep1();
		pickCity(v, "Lyo");
		// Tile 2 is rain; step1PicksCityAndPhenomenaThenOpensStep2 shows it yields PLUIE.
		tap(v, R.id.mosaique2View);
		next(v);
		return current(ICPostObsEtape2Fragment.class).getView();
	}

	private void clickRow(View v, int label) {
		clickRow(v, app.getString(label));
	}

	/** Clicks the row (not the section header) with this label. */
	private void clickRow(View v, String label) {
		ListView list = v.findViewById(R.id.niveau2ListView);
		ICNiveau2Adapter adapter = (ICNiveau2Adapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// View type 0 marks choosable rows; header rows are skipped even when their label
			// matches.
			if (adapter.getItemViewType(i) == 0 && adapter.getItem(i).getLibelle().equals(label)) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	/** Steps 1 and 2 with Lyon, moderate rain and strong wind, then step 3. */
	private View openStep3() {
		View v = openStep2();
		clickRow(v, R.string.pluie_moderee);
		clickRow(v, R.string.vent_fort_);
		next(v);
		return current(ICPostObsEtape3Fragment.class).getView();
	}

	private static void jpeg(OutputStream out) throws Exception {
		// A 64 by 48 RGB image with one coloured pixel, encoded as JPEG. The stream is closed
		// here, so each call needs a new stream.
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		img.setRGB(3, 4, 0xFF8800);
		ImageIO.write(img, "jpg", out);
		out.close();
	}

	private void chooseInDialog(View clicked, int item) {
		clicked.performClick();
		// clickOnItem picks by index in the latest dialog's list: item 2 on the road field gives
		// "partiellement enneigées", and item 1 on the wind field gives north-east.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void step1PicksCityAndPhenomenaThenOpensStep2() {
		signIn();
		View v = openStep1();
		assertEquals(View.VISIBLE, v.findViewById(R.id.mainLinearLayout).getVisibility());
		pickCity(v, "Lyo");
		assertEquals("Lyon (69)", ((EditText) v.findViewById(R.id.villeEditText)).getText().toString());
		tap(v, R.id.mosaique2View);
		tap(v, R.id.mosaique6View);
		next(v);

		// Step 1's choices travel to step 2 in observationParam: Lyon, geoname 2996944, department
		// 69, FR, latitude 45.7485.
		ICObservationParam p = current(ICPostObsEtape2Fragment.class).observationParam;
		assertEquals("Lyon", p.getVille());
		assertEquals(2996944, p.getGeonameid());
		assertEquals("69", p.getDepartement());
		assertEquals("FR", p.getCountryCode());
		assertEquals(45.7485, p.getLatitude(), 1e-6);
		assertEquals("[PLUIE, GLACE]", p.getArrayOfPhenomenesNiveau1().toString());
	}

	@Test
	public void locatedCityNeedsNoSearch() {
		signIn();
		Location lyon = new Location(LocationManager.GPS_PROVIDER);
		lyon.setLatitude(45.75);
		lyon.setLongitude(4.85);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, lyon);
		// ICMainActivity locates the device at start
		startApp();
		// Waits until the device's position is resolved into a city, then lets the pending tasks
		// end before opening the form.
		TestSupport.waitFor(() -> ICDataCache.villeGeoloc != null);
		TestSupport.waitForTasks();
		// Step 1 is opened directly, and the field is already filled from the located city, so no
		// search is needed.
		main.displayView(2);
		shadowOf(Looper.getMainLooper()).idle();
		View v = current(ICOPostObservationsFragment.class).getView();
		assertEquals("Lyon (69)", ((EditText) v.findViewById(R.id.villeEditText)).getText().toString());
		tap(v, R.id.mosaique5View);
		next(v);
		assertEquals(2996944, current(ICPostObsEtape2Fragment.class).observationParam.getGeonameid());
	}

	@Test
	public void homeMapAndPhotoliveButtonsOpenStep1() {
		signIn();
		startApp();
		current(ICAccueilV3Fragment.class).getView().findViewById(R.id.encreImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Opened from home, the form hides fromPhotolive.
		assertEquals(View.GONE, current(ICOPostObservationsFragment.class).getView().findViewById(R.id.fromPhotolive).getVisibility());

		main.displayView(1);
		shadowOf(Looper.getMainLooper()).idle();
		main.getCurrentFragment().getView().findViewById(R.id.encreImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		current(ICOPostObservationsFragment.class);

		main.displayView(9);
		shadowOf(Looper.getMainLooper()).idle();
		main.getCurrentFragment().getView().findViewById(R.id.publierActionButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Opened from photo-live (entry 9), the form shows fromPhotolive.
		assertEquals(View.VISIBLE, current(ICOPostObservationsFragment.class).getView().findViewById(R.id.fromPhotolive).getVisibility());
		// Lets the feed's requests finish before the test ends.
		TestSupport.waitForTasks();
	}

	@Test
	public void step2KeepsOneChoicePerSectionThenOpensStep3() {
		View v = openStep2();
		clickRow(v, R.string.pluie_moderee);
		// A second rain row replaces the first, so the level becomes "2", the value of the
		// continuous heavy rain row.
		clickRow(v, R.string.pluie_continue_forte);
		// This row is matched by its literal label, not a string resource.
		clickRow(v, "Pluie abondante");
		clickRow(v, R.string.inondations_en_cours);
		clickRow(v, R.string.de_la_grele_est_presente);
		clickRow(v, R.string.vent_fort_);
		next(v);

		ICPostObsEtape3Fragment step3 = current(ICPostObsEtape3Fragment.class);
		ICObservationParam p = step3.observationParam;
		assertEquals("2", p.getNiveau2PLUIE());
		assertEquals(1, p.getNiveau2PRECIPABOND());
		assertEquals(1, p.getNiveau2INONDATION());
		assertEquals("[GRELE]", p.getArrayOfNiveau2Others().toString());
		// The strong-wind row adds VENT to the level-1 list, although no wind tile was tapped in
		// step 1.
		assertTrue(p.getArrayOfPhenomenesNiveau1().contains("VENT"));
		assertEquals(View.VISIBLE, step3.getView().findViewById(R.id.rafalesLayout).getVisibility());
		assertEquals(View.VISIBLE, step3.getView().findViewById(R.id.precipitationsLayout).getVisibility());
		// Step 3 shows only the blocks for the chosen phenomena: gusts and precipitation appear
		// and the snow block stays hidden.
		assertEquals(View.GONE, step3.getView().findViewById(R.id.neige1Layout).getVisibility());
	}

	@Test
	public void fogOnlyKeepsTheChosenWind() {
		signIn();
		View v = openStep1();
		pickCity(v, "Lyo");
		// Tile 5 alone, then a wind row in step 2.
		tap(v, R.id.mosaique5View);
		next(v);
		View step2 = current(ICPostObsEtape2Fragment.class).getView();
		clickRow(step2, R.string.vent_fort_);
		next(step2);
		ICPostObsEtape3Fragment step3 = current(ICPostObsEtape3Fragment.class);
		assertTrue(step3.observationParam.getArrayOfPhenomenesNiveau1().contains("VENT"));
		assertEquals(View.VISIBLE, step3.getView().findViewById(R.id.rafalesLayout).getVisibility());
	}

	@Test
	public void step3TakesRoadWindAndCameraPhoto() throws Exception {
		View v = openStep3();
		chooseInDialog(v.findViewById(R.id.routeNivEditText), 2);
		assertEquals(app.getString(R.string.partiellement_enneigees), ((EditText) v.findViewById(R.id.routeNivEditText)).getText().toString());
		chooseInDialog(v.findViewById(R.id.dirVentEditText), 1);
		assertEquals(app.getString(R.string.nord_est), ((EditText) v.findViewById(R.id.dirVentEditText)).getText().toString());

		chooseInDialog(v.findViewById(R.id.photoImageView), 0);
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera gets a FileProvider Uri to write to.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("fr.caldarix.fileprovider", output.getAuthority());
		// the camera writes the file behind the FileProvider Uri
		jpeg(new FileOutputStream(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment())));
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());

		ICObservationParam p = current(ICPostObsEtape3Fragment.class).observationParam;
		// The result is handled in the background, so the test waits until the path is set.
		TestSupport.waitFor(() -> p.getUrlImage() != null);
		File saved = new File(ICPostObsEtape3Fragment.IMAGE_PATH + "currentImage.jpg");
		// The photo is copied to currentImage.jpg under IMAGE_PATH, and that path becomes the
		// observation's image.
		assertEquals(saved.getAbsolutePath(), p.getUrlImage());
		assertTrue(saved.length() > 0);
		assertNotNull(((ImageView) v.findViewById(R.id.photoImageView)).getDrawable());
		// The loading overlay is hidden again once the photo is in place.
		assertEquals(View.INVISIBLE, main.mainLoadingLayout.getVisibility());
	}

	@Test
	public void step3TakesATemperatureWithADecimalComma() {
		View v = openStep3();
		((EditText) v.findViewById(R.id.temperatureEditText)).setText("12,5");
		ICObservationParam p = current(ICPostObsEtape3Fragment.class).observationParam;
		next(v);
		// "12,5" is read as 12.5, so a decimal comma is accepted.
		assertEquals(12.5f, p.getTemperature(), 1e-6);
		// After step 3, next returns to the step-1 fragment.
		assertTrue(main.getCurrentFragment() instanceof ICOPostObservationsFragment);
		// Lets the send started by next finish before the test ends.
		TestSupport.waitForTasks();
	}

	@Test
	public void uploadWithGalleryPhotoShowsInTheFeeds() throws Exception {
		View v = openStep3();
		((EditText) v.findViewById(R.id.temperatureEditText)).setText("12.5");
		// nanoTime makes the comment unique, so find matches only this run's observation among
		// those already on the server.
		String comment = "Averse " + System.nanoTime();
		((EditText) v.findViewById(R.id.commentaireEditText)).setText(comment);

		File picked = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "galerie.jpg");
		jpeg(new FileOutputStream(picked));
		// Dialog item 1 is the gallery; its intent is a chooser whose EXTRA_INTENT is ACTION_PICK.
		chooseInDialog(v.findViewById(R.id.photoImageView), 1);
		Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// a bare path: Robolectric's legacy graphics cannot decode a content: or file: Uri into an ImageView
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked.getAbsolutePath())));
		ICObservationParam p = current(ICPostObsEtape3Fragment.class).observationParam;
		// As with the camera, the path appears once the picked image is handled.
		TestSupport.waitFor(() -> p.getUrlImage() != null);

		next(v);
		assertTrue(main.getCurrentFragment() instanceof ICOPostObservationsFragment);

		// home's live data, newest first
		ICAccueilLiveParam live = new ICAccueilLiveParam();
		live.setUnitTemperature("degC");
		JSONObject[] found = new JSONObject[1];
		// Polls the home feed until the comment appears; the array slot lets the lambda hand the
		// match back.
		TestSupport.waitFor(() -> (found[0] = find(ICAccueilWebServices.getAccueilLive(live, app), "text", comment)) != null);
		assertEquals("Lyon", found[0].optString("city"));
		assertEquals("demo", found[0].optString("user"));
		// The temperature travels as a picto with value 12.5; moderate rain adds no precipitation
		// picto.
		assertTrue(found[0].optJSONArray("pictos").toString().contains("\"value\":12.5"));
		assertFalse(found[0].optJSONArray("pictos").toString().contains("precipitations"));
		// The observation id links the three feeds checked here.
		String id = found[0].optString("id");

		// the observations map around Lyon for this hour
		ICParametreObservation map = new ICParametreObservation();
		map.setMinLat(46f);
		map.setMaxLat(45f);
		map.setMinLon(4f);
		map.setMaxLon(6f);
		Calendar now = Calendar.getInstance();
		map.setYear(now.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, hence the +1.
		map.setMonth(now.get(Calendar.MONTH) + 1);
		map.setDay(now.get(Calendar.DAY_OF_MONTH));
		map.setHour(now.get(Calendar.HOUR_OF_DAY));
		JSONObject marker = find(ICObservationsWebServices.getObservations(map, app), "id", id);
		// On the observation map the new entry is typed "TC".
		assertEquals("TC", marker.optString("type"));

		// photo-live, with the uploaded bytes
		JSONObject photo = find(ICPLWebServices.getPLforPage(0, 60, app), "id_obs", id);
		try (InputStream in = new URL(photo.optString("photo_url")).openStream()) {
			// The photo served by photo-live has exactly the bytes of the picked file.
			assertArrayEquals(Files.readAllBytes(picked.toPath()), in.readAllBytes());
		}

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is awaited because it is posted when the upload ends.
		TestSupport.waitFor(() -> shadowOf(nm).getAllNotifications().stream()
				.anyMatch(n -> "Envoi terminé de votre observation météo.".equals(shadowOf(n).getContentText())));
	}

	private static JSONObject find(ICResultFlux flux, String key, String value) {
		// A null feed or a null data array yields null, not an exception.
		JSONArray items = flux == null ? null : flux.getDataArray();
		for (int i = 0; items != null && i < items.length(); i++) {
			// Values are compared as strings through optString, so a numeric id such as 401
			// matches "401".
			if (value.equals(items.optJSONObject(i).optString(key))) {
				return items.optJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void withoutAccountAsksToLogIn() {
		// Account id 0 means logged out.
		new ICAppPreferences(app).saveCompteIdCompte(0);
		View v = openStep1();
		// The form stays hidden while the login question is shown.
		assertEquals(View.GONE, v.findViewById(R.id.mainLinearLayout).getVisibility());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.souhaitez_vous_vous_connecter_pour_poster_une_observation), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		View login = current(ICCompteFragment.class).getView();
		((EditText) login.findViewById(R.id.loginEditText)).setText("demo");
		((EditText) login.findViewById(R.id.passwordEditText)).setText("demo1234");
		login.findViewById(R.id.connexionTextView).performClick();
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICOPostObservationsFragment);
		TestSupport.waitForTasks();
		assertEquals(View.VISIBLE, current(ICOPostObservationsFragment.class).getView().findViewById(R.id.mainLinearLayout).getVisibility());
		// After login, the same step-1 view is current again and visible, not a new form.
		assertEquals(v, main.getCurrentFragment().getView());
	}

	@Test
	public void nextNeedsCityThenPhenomenon() {
		signIn();
		View v = openStep1();
		// Without a city, next shows the city message first.
		next(v);
		assertEquals(app.getString(R.string.merci_de_renseigner_une_ville), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		pickCity(v, "Brest");
		next(v);
		// With a city but no tile, the phenomenon message follows, and the form stays on step 1.
		assertEquals(app.getString(R.string.merci_de_choisir_un_phenomene), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		current(ICOPostObservationsFragment.class);
	}

	@Test
	public void tilesExcludeEachOther() {
		signIn();
		View v = openStep1();
		ICMosaiqueView rain = tap(v, R.id.mosaique2View);
		ICMosaiqueView ice = tap(v, R.id.mosaique6View);
		ICMosaiqueView snow = tap(v, R.id.mosaique4View);
		// Snow cleared rain, but ice stayed selected alongside it.
		assertFalse(rain.isSelected);
		assertTrue(snow.isSelected);
		ICMosaiqueView clear = tap(v, R.id.mosaique1View);
		// Clear sky in turn clears snow and keeps ice.
		assertFalse(snow.isSelected);
		assertTrue(clear.isSelected);
		assertTrue(ice.isSelected);
		pickCity(v, "Paris");
		next(v);
		// PEUNUAGEUX comes before GLACE although ice was tapped first, so the list does not follow
		// tap order.
		assertEquals("[PEUNUAGEUX, GLACE]", current(ICPostObsEtape2Fragment.class).observationParam.getArrayOfPhenomenesNiveau1().toString());
	}
}
