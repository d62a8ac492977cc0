/*
 * Drives the main activity under Robolectric through the settings screen, login and logout, the
 * forgotten-password screen, and the about and contact pages, checking what ends up in
 * ICAppPreferences and on screen. Each test gets a fresh main activity from start(). The helpers
 * open a menu entry or click a view of the current fragment, then run the main looper so the
 * resulting transaction or redraw has happened before the next assertion. Steps that wait on a
 * server reply go through TestSupport.waitFor with a condition, or through
 * TestSupport.waitForTasks, instead of a single idle.
 */
package fr.caldarix.compte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.caldarix.R;
import fr.caldarix.TestSupport;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.activities.ICSplashActivity;
import fr.caldarix.fragments.ICCompteFragment;
import fr.caldarix.fragments.ICCompteOubliFragment;
import fr.caldarix.models.ICParametreNotif;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.models.ICVillesRadarFoudre;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICPushWebServices;

/** Settings, account, forgotten password, about and contact. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {

	/**
	 * Replaced in every test by start(), so no test sees another's screens.
	 */
	private ICMainActivity main;
	/**
	 * Built on the current activity, so reads and writes hit the same preferences the app uses.
	 */
	private ICAppPreferences prefs;

	/**
	 * Runs once before any test of the class, so every test shares the TestSupport.api setup.
	 */
	@BeforeClass
	public static void api() {
		TestSupport.api();
	}

	@Before
	public void start() {
		// Opens a new main activity per test; prefs must be rebuilt right after because it depends
		// on that activity.
		main = TestSupport.startMain();
		prefs = new ICAppPreferences(main);
	}

	/**
	 * Switches the main activity to a menu entry, then runs pending main-looper work so
	 * getCurrentFragment already returns the new screen when the caller asserts.
	 */
	private void open(int menuIndex) {
		main.displayView(menuIndex);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Looks the id up only in the current fragment's view, so it must be called after the screen
	 * holding that view is current; idling afterwards lets the click's effects settle.
	 */
	private void click(int id) {
		main.getCurrentFragment().getView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens menu entry 12, taps its account row and expects the account screen, then fills both
	 * fields and taps connect. It returns without waiting for the reply, so callers must wait for
	 * the stored account themselves.
	 */
	private ICCompteFragment login(String user, String password) {
		open(12);
		click(R.id.menuUserLayout);
		assertTrue(main.getCurrentFragment() instanceof ICCompteFragment);
		// Kept as a local because the current fragment changes once the login succeeds.
		ICCompteFragment compte = (ICCompteFragment) main.getCurrentFragment();
		((EditText) compte.getView().findViewById(R.id.loginEditText)).setText(user);
		((EditText) compte.getView().findViewById(R.id.passwordEditText)).setText(password);
		click(R.id.connexionTextView);
		return compte;
	}

	/**
	 * Picking the second temperature option stores degF, and turning on English both stores en_US
	 * and restarts the app from the splash activity.
	 */
	@Test
	public void settingsSaveUnitsAndLanguageRestartsFromSplash() {
		open(12);
		click(R.id.temperature2TextView);
		assertEquals("degF", prefs.unitTemperature());

		click(R.id.anglaisSwitch);
		assertEquals("en_US", prefs.language());
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(ICSplashActivity.class.getName(), restart.getComponent().getClassName());
		// The old activity must be finishing, so the restart replaces it instead of stacking on
		// top of it.
		assertTrue(main.isFinishing());
	}

	/**
	 * A good login stores id 1, the username and a unique user value; tapping the account row
	 * again logs out at once.
	 */
	@Test
	public void loginStoresTheAccountAndLogoutClearsIt() {
		login("demo", "demo1234");
		// Id 1 is the account this test expects the server to give for demo.
		TestSupport.waitFor(() -> prefs.compteIdCompte() == 1);
		TestSupport.waitForTasks();
		assertEquals("demo", prefs.compteUsername());
		assertNotNull(prefs.compteUserUnique());

		open(12);
		click(R.id.menuUserLayout);
		// Checked right after the click with no wait, so the logout clears the id before any
		// background work.
		assertEquals(0, prefs.compteIdCompte());
		TestSupport.waitForTasks(); // the logout reloads photo-live
	}

	/**
	 * Push settings subscribed before the login must still be on the server after it.
	 */
	@Test
	public void loginKeepsTheGeolocAlertAndTheLightningAndRainCity() throws Exception {
		// Waits for the push registration made at start to have stored OK, so the subscription
		// below goes out only after it.
		TestSupport.waitFor(() -> "OK".equals(prefs.getVariable("pushRegisterCall")));
		// A setting with the geolocated vigilance on and one city, Lyon, with lightning alerts
		// within 40 for 90.
		ICParametreNotif notif = new ICParametreNotif();
		notif.setGeoloc(1);
		ICVillesRadarFoudre lyon = new ICVillesRadarFoudre();
		lyon.villeGeoloc = new ICVilleGeoloc();
		lyon.villeGeoloc.setGeoid(2996944);
		lyon.villeGeoloc.setName("Lyon");
		lyon.foudre = 1;
		lyon.foudre_radius = 40;
		lyon.foudre_duration = 90;
		notif.arrayOfVillesRadarFoudre.add(lyon);
		assertEquals("OK", ICPushWebServices.pushSuscribe(notif, main).getStatus());

		login("demo", "demo1234");
		TestSupport.waitFor(() -> prefs.compteIdCompte() == 1);
		TestSupport.waitForTasks(); // the login reads the push settings and subscribes them again

		// Reads the settings back from the server; the geoloc flag, the single city, its geoid and
		// its radius show the login kept them.
		JSONObject stored = ICPushWebServices.pushView(main).getData();
		assertTrue(stored.getJSONObject("vigilance").getBoolean("geoloc"));
		JSONArray villes = stored.getJSONArray("radarFoudreVilles");
		assertEquals(1, villes.length());
		assertEquals(2996944, villes.getJSONObject(0).getInt("geoid"));
		assertEquals(40, villes.getJSONObject(0).getInt("foudre_radius"));
	}

	/**
	 * A login still in flight when its screen is left must still store the account, and must not
	 * move the user away from the screen they went back to.
	 */
	@Test
	public void loginEndedAfterLeavingTheScreenIsStored() {
		open(12);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // settings replace home
		// Kept to check that, after the late reply, the current screen is still this settings
		// fragment.
		Object settings = main.getCurrentFragment();
		click(R.id.menuUserLayout);
		ICCompteFragment compte = (ICCompteFragment) main.getCurrentFragment();
		((EditText) compte.getView().findViewById(R.id.loginEditText)).setText("demo");
		((EditText) compte.getView().findViewById(R.id.passwordEditText)).setText("demo1234");
		// Clicked without idling, so the login is still pending when back is pressed.
		compte.getView().findViewById(R.id.connexionTextView).performClick();
		main.back(false); // back while the login is on its way
		shadowOf(Looper.getMainLooper()).idle();
		// The account fragment is detached by now, so any reply handling must cope with a fragment
		// that has no activity.
		assertNull(compte.getActivity());
		TestSupport.waitForTasks();
		assertEquals(1, prefs.compteIdCompte());
		assertEquals(settings, main.getCurrentFragment());
	}

	/**
	 * A forgotten-password request whose screen has been left shows no message when its reply
	 * comes.
	 */
	@Test
	public void forgottenPasswordSentAfterLeavingTheScreenShowsNothing() {
		ICCompteOubliFragment oubli = new ICCompteOubliFragment();
		// Pushed straight onto the main activity instead of going through the menu.
		main.pushFragment(oubli, false);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) oubli.getView().findViewById(R.id.mailEditText)).setText("demo@example.org");
		oubli.getView().findViewById(R.id.envoyerTextView).performClick();
		main.back(false); // back while the request is on its way
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(oubli.getActivity());
		TestSupport.waitForTasks();
		assertNull(TestSupport.latestMessage());
	}

	/**
	 * A wrong password keeps the user logged out, and the dialog's positive button leads to the
	 * forgotten-password screen, whose send shows the sent-by-mail message.
	 */
	@Test
	public void wrongPasswordOffersTheForgottenPasswordScreen() {
		login("demo", "mauvais");
		String wrong = main.getString(R.string.votre_mot_de_passe_n_est_pas_valide_souhaitez_vous_le_recuperer);
		TestSupport.waitFor(() -> wrong.equals(TestSupport.latestMessage()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The failed login leaves the id at 0, the logged-out value.
		assertEquals(0, prefs.compteIdCompte());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof ICCompteOubliFragment);

		((EditText) main.getCurrentFragment().getView().findViewById(R.id.mailEditText)).setText("demo@example.org");
		click(R.id.envoyerTextView);
		String sent = main.getString(R.string.votre_mot_de_passe_vient_de_vous_etre_envoye_par_mail);
		TestSupport.waitFor(() -> sent.equals(TestSupport.latestMessage()));
	}

	/**
	 * A malformed address is rejected with an alert, without any request.
	 */
	@Test
	public void forgottenPasswordChecksTheAddressFormat() {
		ICCompteOubliFragment oubli = new ICCompteOubliFragment();
		main.pushFragment(oubli, false);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) oubli.getView().findViewById(R.id.mailEditText)).setText("pas-une-adresse");
		click(R.id.envoyerTextView);
		// Only the looper idled before this check, so the format check and its alert happen
		// synchronously on click.
		assertEquals(main.getString(R.string.l_adresse_e_mail_n_a_pas_un_format_correct),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Menu entry 13 shows the about HTML stored in preferences; entry 14 loads a contact page
	 * whose URL ends with this device's uid.
	 */
	@Test
	public void aboutShowsTheServerHtmlAndContactTheDevicePage() {
		open(13);
		// The about text comes from the server, so the test waits for it to be stored before
		// looking at the WebView.
		TestSupport.waitFor(() -> prefs.about() != null && !prefs.about().isEmpty());
		WebView about = main.getCurrentFragment().getView().findViewById(R.id.contentWebView);
		TestSupport.waitFor(() -> shadowOf(about).getLastLoadDataWithBaseURL() != null);
		// The loaded HTML only has to contain the stored text, so the screen may wrap it in more
		// markup.
		assertTrue(shadowOf(about).getLastLoadDataWithBaseURL().data.contains(prefs.about()));

		open(14);
		WebView contact = main.getCurrentFragment().getView().findViewById(R.id.contactWebView);
		// The URL only has to end with uuid= and the id ICUtils.deviceuid returns for this
		// activity.
		assertTrue(shadowOf(contact).getLastLoadedUrl().endsWith("uuid=" + ICUtils.deviceuid(main)));
	}
}
