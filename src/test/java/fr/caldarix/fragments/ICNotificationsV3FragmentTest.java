/*
 * Robolectric tests drive the alert settings screen through the main activity and check that what
 * the user chooses is saved and read back. Each test calls start(), which waits until the
 * "pushRegisterCall" preference reads "OK", and then openSettings(), which opens the screen from
 * the side menu and waits for its loading bar to hide; editor helpers work only after these two.
 * Changes go through tagged dialog fragments, through station and forecast-city editor fragments,
 * and through chips that reopen those editors. Each save is awaited, and the screen is then
 * reopened so that values come from storage rather than from the old views. Failure cases swap a
 * static URL in ICWebServicesConstantes for a failing path or for a local socket that never
 * replies, and restore it in finally so that later tests see the normal address.
 */
package fr.caldarix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import fr.caldarix.R;
import fr.caldarix.TestSupport;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.webservices.ICWebServicesConstantes;

@RunWith(RobolectricTestRunner.class)
public class ICNotificationsV3FragmentTest {

	/**
	 * JUnit runs this once before the first test of the class, so every test shares whatever
	 * TestSupport.api() prepares.
	 */
	@BeforeClass
	public static void api() {
		TestSupport.api();
	}

	/** Opens the alert settings from the side menu and waits for push/view. */
	private static ICNotificationsV3Fragment openSettings(ICMainActivity main) {
		// The menu is rebuilt and made visible so that its item views exist and take the click.
		// Child 11 of menuItemsLayout must be the entry that opens ICNotificationsV3Fragment, or
		// the cast below throws ClassCastException.
		main.reloadMenu();
		main.menuLayout.setVisibility(View.VISIBLE);
		((ViewGroup) main.findViewById(R.id.menuItemsLayout)).getChildAt(11).performClick();
		// Idling the main looper runs the queued fragment transaction, so getCurrentFragment
		// returns the new screen and not the previous one.
		shadowOf(Looper.getMainLooper()).idle();
		ICNotificationsV3Fragment f = (ICNotificationsV3Fragment) main.getCurrentFragment();
		// The loading bar turning INVISIBLE marks the end of the settings download. Checks made
		// earlier would read the layout's default switch states.
		TestSupport.waitFor(() -> f.getView().findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
		return f;
	}

	private static ICMainActivity start() {
		ICMainActivity main = TestSupport.startMain();
		// A fresh preferences object is built on each poll, so the value written by the app's
		// registration call is seen as soon as it is stored.
		TestSupport.waitFor(() -> "OK".equals(new ICAppPreferences(main).getVariable("pushRegisterCall")));
		return main;
	}

	private static AlertDialog dialog(ICMainActivity main, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		// The click that opened the dialog only commits its DialogFragment, and the idle above
		// attaches it. If no fragment has this tag, the cast succeeds on null and getDialog throws
		// NullPointerException.
		return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** Waits for the save, and for any second save the step started (the first to end hides the bar). */
	private static void waitSaved(ICNotificationsV3Fragment f) {
		TestSupport.waitFor(() -> f.getView().findViewById(R.id.enregistrerProgressBar).getVisibility() == View.INVISIBLE);
		TestSupport.waitForTasks();
	}

	@Test
	public void departementsChosenInTheDialogAreSavedAndReadBack() {
		ICMainActivity main = start();
		ICNotificationsV3Fragment f = openSettings(main);
		// The switch starts off, so the checked state asserted after reopening can only come from
		// the save.
		assertFalse(((Switch) f.getView().findViewById(R.id.vigilanceDeptSwitch)).isChecked());

		f.getView().findViewById(R.id.vigiDptsChange).performClick();
		AlertDialog d = dialog(main, "departements.dialog");
		ListView list = d.getListView();
		// The dialog's list holds 10 entries with "Gard" at position 3. Clicking position 3
		// selects it, and the positive button commits the choice and starts the save.
		assertEquals(10, list.getCount());
		assertEquals("Gard", list.getItemAtPosition(3));
		list.performItemClick(null, 3, 3);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitSaved(f);

		// A new fragment is built from the saved settings, so the assertions below do not read the
		// edited views.
		ICNotificationsV3Fragment again = openSettings(main);
		assertTrue(((Switch) again.getView().findViewById(R.id.vigilanceDeptSwitch)).isChecked());
		assertFalse(((Switch) again.getView().findViewById(R.id.vigilanceFranceSwitch)).isChecked());
		// Each chosen entry is shown as its name, its number in parentheses and a trailing "⋅ "
		// separator. With one choice the text ends with that separator.
		assertEquals("Gard (30) ⋅ ", ((TextView) again.getView().findViewById(R.id.vigiDptsList)).getText().toString());
	}

	@Test
	public void cityAddedThroughTheLightningAndRainDialogsBecomesAChip() {
		ICMainActivity main = start();
		ICNotificationsV3Fragment f = openSettings(main);
		f.getView().findViewById(R.id.foudreVillesChange).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The search fragment replaces the settings screen, so f stays detached until the dialogs
		// finish.
		ICVilleAutoCompletionFragment search = (ICVilleAutoCompletionFragment) main.getCurrentFragment();
		((TextView) search.getView().findViewById(R.id.searchEditText)).setText("Lyon");
		ListView cities = search.getView().findViewById(R.id.searchListView);
		// The search runs in the background, so the test polls until the adapter exists and holds
		// exactly one row for "Lyon".
		TestSupport.waitFor(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 1);
		cities.performItemClick(null, 0, 0);

		// Picking the city opens the lightning dialog, and its OK opens the rain dialog. The save
		// is awaited only after the rain dialog's OK.
		AlertDialog foudre = dialog(main, "foudre.dialog");
		((SeekBar) foudre.findViewById(R.id.foudreSeekBar)).setProgress(40);
		((SeekBar) foudre.findViewById(R.id.foudreImpactSeekBar)).setProgress(90);
		foudre.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog precip = dialog(main, "precip.dialog");
		((SeekBar) precip.findViewById(R.id.precipSeekBar)).setProgress(25);
		((RadioButton) precip.findViewById(R.id.precip2)).setChecked(true);
		precip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitSaved(f);

		ViewGroup chips = openSettings(main).getView().findViewById(R.id.listeVillesRadarFoudre);
		// The group is expected to hold two children after one city is added, and the Lyon chip
		// must be the first.
		assertEquals(2, chips.getChildCount());
		assertEquals("Lyon", ((Chip) chips.getChildAt(0)).getText().toString());
		// Tapping the chip reopens the lightning dialog filled from storage. Each dialog() call
		// idles and looks the fragment up again by its tag.
		chips.getChildAt(0).performClick();
		assertEquals(40, ((SeekBar) dialog(main, "foudre.dialog").findViewById(R.id.foudreSeekBar)).getProgress());
		// The impact seek bar's value, 90, is shown with the " mn" suffix.
		assertEquals("90 mn", ((TextView) dialog(main, "foudre.dialog").findViewById(R.id.impactFoudreTextView)).getText().toString());
	}

	/** Types the text in the editor's search field and picks the first match. */
	private static void pick(Fragment editor, String text) {
		((TextView) editor.getView().findViewById(R.id.villeEditText)).setText(text);
		// This helper types into villeEditText, the editors' field, unlike the city search
		// fragment, which uses searchEditText.
		ListView found = editor.getView().findViewById(R.id.searchListView);
		// The test only needs at least one result, and the first row is picked whatever the count.
		TestSupport.waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0);
		found.performItemClick(null, 0, 0);
		// The pick writes the name in the field, which starts one more search.
		TestSupport.waitForTasks();
	}

	private static void click(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
		// Idling after the click lets any fragment change or dialog it caused happen before the
		// caller's next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The editor's own delete button (its threshold rows have one with the same id). */
	private static void delete(Fragment editor) {
		ArrayList<View> found = new ArrayList<>();
		editor.getView().findViewsWithText(found, editor.getString(R.string.supprimer), View.FIND_VIEWS_WITH_TEXT);
		// The last match is taken, which relies on the editor's own button coming after the
		// threshold rows' buttons in the view search order. With no match, get(-1) throws
		// IndexOutOfBoundsException.
		found.get(found.size() - 1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void stationAlertWithItsTypesIsSavedReadBackAndDeleted() {
		ICMainActivity main = start();
		ICNotificationsV3Fragment f = openSettings(main);
		click(f, R.id.alertesObsAdd);
		// alertesObsAdd opens the station editor as the current fragment.
		ICAjoutStationObservationFragment editor = (ICAjoutStationObservationFragment) main.getCurrentFragment();
		pick(editor, "Marignane");
		click(editor, R.id.modifierTextView);
		ICListeAlertesObservationFragment types = (ICListeAlertesObservationFragment) main.getCurrentFragment();
		ListView list = types.getView().findViewById(R.id.alertesListView);
		// Position 2 of the type list is the one the assertion below expects to read back as
		// R.string.orage.
		list.performItemClick(null, 2, 0);
		// Validating leaves the type list and returns to the same editor instance, whose
		// alertesTextView now shows the chosen type.
		click(types, R.id.validerTextView);
		assertEquals(main.getString(R.string.orage), ((TextView) editor.getView().findViewById(R.id.alertesTextView)).getText().toString());
		((TextView) editor.getView().findViewById(R.id.otherLayout).findViewById(R.id.valueEditText)).setText("-40");
		click(editor, R.id.enregistrerTextView);
		// Returning to the same settings instance f shows that the save succeeded and the editor
		// closed.
		TestSupport.waitFor(() -> main.getCurrentFragment() == f);

		ICNotificationsV3Fragment again = openSettings(main);
		ViewGroup chips = again.getView().findViewById(R.id.observationsLayoutChipGroup);
		// The chip shows the picked station's full name, "Marseille-Marignane", not the typed text
		// "Marignane".
		assertEquals("Marseille-Marignane", ((Chip) chips.getChildAt(0)).getText().toString());
		chips.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ICAjoutStationObservationFragment edit = (ICAjoutStationObservationFragment) main.getCurrentFragment();
		assertEquals(main.getString(R.string.orage), ((TextView) edit.getView().findViewById(R.id.alertesTextView)).getText().toString());
		// The threshold typed as "-40" is read back as "-40.0", a number shown with one decimal.
		assertEquals("-40.0", ((TextView) edit.getView().findViewById(R.id.valueEditText)).getText().toString());
		delete(edit);
		confirm();
		TestSupport.waitFor(() -> main.getCurrentFragment() == again);
		// The chip group of the reopened screen is emptied in place. The fresh screen below then
		// proves that the deletion was saved.
		assertEquals(0, chips.getChildCount());
		assertEquals(0, ((ViewGroup) openSettings(main).getView().findViewById(R.id.observationsLayoutChipGroup)).getChildCount());
	}

	@Test
	public void forecastCityAlertIsSavedReadBackAndDeleted() {
		ICMainActivity main = start();
		ICNotificationsV3Fragment f = openSettings(main);
		click(f, R.id.alertesPreviAdd);
		ICAjoutVillePrevisionFragment editor = (ICAjoutVillePrevisionFragment) main.getCurrentFragment();
		pick(editor, "Brest");
		((View) editor.getView().findViewById(R.id.pluieCheckBox).getParent()).performClick();
		// A threshold row is added before its value can be typed into otherLayout's valueEditText.
		click(editor, R.id.ajouterParametreTextView);
		((TextView) editor.getView().findViewById(R.id.otherLayout).findViewById(R.id.valueEditText)).setText("30");
		click(editor, R.id.enregistrerTextView);
		TestSupport.waitFor(() -> main.getCurrentFragment() == f);

		ICNotificationsV3Fragment again = openSettings(main);
		ViewGroup chips = again.getView().findViewById(R.id.previsionsLayoutChipGroup);
		assertEquals("Brest", ((Chip) chips.getChildAt(0)).getText().toString());
		chips.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ICAjoutVillePrevisionFragment edit = (ICAjoutVillePrevisionFragment) main.getCurrentFragment();
		assertTrue(((Switch) edit.getView().findViewById(R.id.pluieCheckBox)).isChecked());
		assertFalse(((Switch) edit.getView().findViewById(R.id.neigeCheckBox)).isChecked());
		// The threshold typed as "30" is read back as "30.0".
		assertEquals("30.0", ((TextView) edit.getView().findViewById(R.id.valueEditText)).getText().toString());
		delete(edit);
		confirm();
		TestSupport.waitFor(() -> main.getCurrentFragment() == again);
		assertEquals(0, ((ViewGroup) openSettings(main).getView().findViewById(R.id.previsionsLayoutChipGroup)).getChildCount());
	}

	/** Adds Brest with a threshold of 30 and returns the settings' forecast chips once it is saved. */
	private static ViewGroup addBrest(ICMainActivity main, ICNotificationsV3Fragment f) {
		click(f, R.id.alertesPreviAdd);
		ICAjoutVillePrevisionFragment editor = (ICAjoutVillePrevisionFragment) main.getCurrentFragment();
		pick(editor, "Brest");
		click(editor, R.id.ajouterParametreTextView);
		((TextView) editor.getView().findViewById(R.id.otherLayout).findViewById(R.id.valueEditText)).setText("30");
		click(editor, R.id.enregistrerTextView);
		TestSupport.waitFor(() -> main.getCurrentFragment() == f);
		// The chip group of f itself is returned, not of a reopened screen, so callers tap chips
		// of the screen the editor returned to.
		return f.getView().findViewById(R.id.previsionsLayoutChipGroup);
	}

	/** Deletes the editor's entry while the server refuses it, leaves, then saves the settings again. */
	private static void deleteRefusedThenSave(ICMainActivity main, ICNotificationsV3Fragment f, Fragment editor) {
		String url = ICWebServicesConstantes.kFluxPushSubscribe;
		// Swapping "push/subscribe" for "push/unknown" makes the delete request fail, as the
		// expected error message shows. The finally block restores the URL even when the assertion
		// fails, so later steps and tests reach the normal path.
		ICWebServicesConstantes.kFluxPushSubscribe = url.replace("push/subscribe", "push/unknown");
		try {
			delete(editor);
			confirm();
			TestSupport.waitForTasks();
			assertEquals(main.getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement), TestSupport.latestMessage());
		} finally {
			ICWebServicesConstantes.kFluxPushSubscribe = url;
		}
		// Back leaves the editor without saving, and the test waits until f is current again.
		click(editor, R.id.backImageView);
		TestSupport.waitFor(() -> main.getCurrentFragment() == f);
		// Tapping the France vigilance row triggers a settings save. Callers then reopen the
		// screen to check that the refused deletion did not remove the entry from the saved
		// settings.
		click(f, R.id.vigilanceFranceContainer);
		waitSaved(f);
	}

	/** Opens the forecast editor of the first chip and waits for its first search. */
	private static ICAjoutVillePrevisionFragment edit(ICMainActivity main, ViewGroup chips) {
		chips.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The editor starts a search as it opens, and waiting here keeps that search from
		// overlapping the caller's steps.
		TestSupport.waitForTasks();
		return (ICAjoutVillePrevisionFragment) main.getCurrentFragment();
	}

	@Test
	public void forecastThresholdChangedThenLeftWithBackIsNotKept() {
		ICMainActivity main = start();
		ICNotificationsV3Fragment f = openSettings(main);
		ViewGroup chips = addBrest(main, f);
		ICAjoutVillePrevisionFragment editor = edit(main, chips);
		((TextView) editor.getView().findViewById(R.id.valueEditText)).setText("40");
		click(editor, R.id.backImageView);
		TestSupport.waitFor(() -> main.getCurrentFragment() == f);
		// The same chip group of f opens a new editor, which shows the stored "30.0", so the
		// unsaved 40 was dropped.
		assertEquals("30.0", ((TextView) edit(main, chips).getView().findViewById(R.id.valueEditText)).getText().toString());
	}

	@Test
	public void forecastCityWhosePushFailedIsSavedOnTheNextTap() {
		ICMainActivity main = start();
		ICNotificationsV3Fragment f = openSettings(main);
		click(f, R.id.alertesPreviAdd);
		ICAjoutVillePrevisionFragment editor = (ICAjoutVillePrevisionFragment) main.getCurrentFragment();
		pick(editor, "Brest");
		String url = ICWebServicesConstantes.kFluxPushSubscribe;
		ICWebServicesConstantes.kFluxPushSubscribe = url.replace("push/subscribe", "push/unknown");
		try {
			click(editor, R.id.enregistrerTextView);
			TestSupport.waitForTasks();
			// The failed save shows the error and leaves the editor open, with the name picked by
			// the search still set.
			assertEquals(main.getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement), TestSupport.latestMessage());
		} finally {
			ICWebServicesConstantes.kFluxPushSubscribe = url;
		}
		// With the normal URL restored, the same editor saves on a second tap without another
		// search and returns to f.
		click(editor, R.id.enregistrerTextView);
		TestSupport.waitFor(() -> main.getCurrentFragment() == f);
		assertEquals("Brest", ((Chip) ((ViewGroup) f.getView().findViewById(R.id.previsionsLayoutChipGroup)).getChildAt(0)).getText().toString());
	}

	@Test
	public void forecastCityWhoseDeleteFailedStaysSaved() {
		ICMainActivity main = start();
		ICNotificationsV3Fragment f = openSettings(main);
		ICAjoutVillePrevisionFragment editor = edit(main, addBrest(main, f));
		deleteRefusedThenSave(main, f, editor);
		ViewGroup chips = openSettings(main).getView().findViewById(R.id.previsionsLayoutChipGroup);
		// After the refused delete and the later save, the saved settings still hold exactly one
		// forecast chip, Brest.
		assertEquals(1, chips.getChildCount());
		assertEquals("Brest", ((Chip) chips.getChildAt(0)).getText().toString());
	}

	@Test
	public void forecastEditorLeftBeforeItsSearchEndsClosesQuietly() throws IOException {
		ICMainActivity main = start();
		ICNotificationsV3Fragment f = openSettings(main);
		ViewGroup chips = addBrest(main, f);
		// A socket that takes the connection and never answers holds the search until it closes.
		String url = ICWebServicesConstantes.kFluxGeolocalisationSearch;
		// Port 0 binds a free local port. The socket accepts connections but the test never
		// answers, so the editor's search stays pending until try-with-resources closes the
		// socket.
		try (ServerSocket silent = new ServerSocket(0)) {
			// The "{3}" placeholder is kept as it appears in the app's URL pattern, so the request
			// is still built the same way.
			ICWebServicesConstantes.kFluxGeolocalisationSearch = "http://127.0.0.1:" + silent.getLocalPort() + "/geolocalisation?search={3}";
			chips.getChildAt(0).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			click(main.getCurrentFragment(), R.id.backImageView);
			// Idling for a second runs the delayed main-thread work caused by leaving the screen
			// while the search is still open.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		} finally {
			ICWebServicesConstantes.kFluxGeolocalisationSearch = url;
		}
		TestSupport.waitForTasks();
		// After the socket closes and the pending task ends, the app must still be on the settings
		// screen f.
		assertTrue(main.getCurrentFragment() == f);
	}

	@Test
	public void forecastCityLeftWhileItsSaveRunsClosesQuietly() throws IOException {
		ICMainActivity main = start();
		ICNotificationsV3Fragment f = openSettings(main);
		click(f, R.id.alertesPreviAdd);
		ICAjoutVillePrevisionFragment editor = (ICAjoutVillePrevisionFragment) main.getCurrentFragment();
		pick(editor, "Brest");
		String url = ICWebServicesConstantes.kFluxPushSubscribe;
		try (ServerSocket silent = new ServerSocket(0)) {
			ICWebServicesConstantes.kFluxPushSubscribe = "http://127.0.0.1:" + silent.getLocalPort() + "/push/subscribe";
			// The save request now waits on the silent socket, so the progress dialog stays up.
			click(editor, R.id.enregistrerTextView);
			// Back closes the progress dialog, then a second back leaves the screen.
			editor.progressDialog.cancel();
			// The second back leaves the editor while its subscribe request is still pending.
			main.onBackPressed();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		} finally {
			ICWebServicesConstantes.kFluxPushSubscribe = url;
		}
		TestSupport.waitForTasks();
		// The save that ends after the editor is gone must not move the app away from f.
		assertTrue(main.getCurrentFragment() == f);
	}

	@Test
	public void stationWhoseDeleteFailedStaysSaved() {
		ICMainActivity main = start();
		ICNotificationsV3Fragment f = openSettings(main);
		click(f, R.id.alertesObsAdd);
		// The editor is used as a plain Fragment, so pick() works whatever editor class is shown.
		pick(main.getCurrentFragment(), "Marignane");
		((TextView) main.getCurrentFragment().getView().findViewById(R.id.valueEditText)).setText("-40");
		click(main.getCurrentFragment(), R.id.enregistrerTextView);
		TestSupport.waitFor(() -> main.getCurrentFragment() == f);
		ViewGroup chips = f.getView().findViewById(R.id.observationsLayoutChipGroup);
		chips.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The station editor opened from the chip starts its own background work, which ends
		// before the delete is attempted.
		TestSupport.waitForTasks();
		Fragment editor = main.getCurrentFragment();
		deleteRefusedThenSave(main, f, editor);
		chips = openSettings(main).getView().findViewById(R.id.observationsLayoutChipGroup);
		assertEquals(1, chips.getChildCount());
		assertEquals("Marseille-Marignane", ((Chip) chips.getChildAt(0)).getText().toString());
	}

	@Test
	public void stationLeftWhileItsSaveRunsClosesQuietly() throws IOException {
		ICMainActivity main = start();
		ICNotificationsV3Fragment f = openSettings(main);
		click(f, R.id.alertesObsAdd);
		ICAjoutStationObservationFragment editor = (ICAjoutStationObservationFragment) main.getCurrentFragment();
		pick(editor, "Marignane");
		((TextView) editor.getView().findViewById(R.id.valueEditText)).setText("-40");
		String url = ICWebServicesConstantes.kFluxPushSubscribe;
		try (ServerSocket silent = new ServerSocket(0)) {
			ICWebServicesConstantes.kFluxPushSubscribe = "http://127.0.0.1:" + silent.getLocalPort() + "/push/subscribe";
			click(editor, R.id.enregistrerTextView);
			// Back closes the progress dialog, then a second back leaves the screen.
			editor.progressDialog.cancel();
			main.onBackPressed();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		} finally {
			ICWebServicesConstantes.kFluxPushSubscribe = url;
		}
		TestSupport.waitForTasks();
		assertTrue(main.getCurrentFragment() == f);
	}

	private static String alertMessage() {
		// Reads the message of the most recent AlertDialog that Robolectric recorded, whoever
		// showed it.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void stationEditorRefusesToSaveWithoutStationOrThresholdValue() {
		ICMainActivity main = start();
		ICNotificationsV3Fragment f = openSettings(main);
		click(f, R.id.alertesObsAdd);
		ICAjoutStationObservationFragment editor = (ICAjoutStationObservationFragment) main.getCurrentFragment();
		// Saving with no station picked shows the station message and stays on the editor.
		click(editor, R.id.enregistrerTextView);
		assertEquals(main.getString(R.string.merci_de_renseigner_une_station), alertMessage());
		pick(editor, "Marignane");
		click(editor, R.id.enregistrerTextView);
		// With a station but no threshold value, saving shows the all-parameters message instead.
		assertEquals(main.getString(R.string.merci_de_renseigner_tous_les_parametres), alertMessage());
		assertTrue(main.getCurrentFragment() == editor);
		// No station was added to the settings model held by f.
		assertEquals(0, f.paramNotif.getArrayOfObs().size());
	}

	@Test
	public void unregisteredDeviceIsAskedToAllowNotifications() {
		// Presetting "pushRegisterCall" to "OK" lets start() return at once, so the settings open
		// without waiting for the app's own registration call.
		new ICAppPreferences(RuntimeEnvironment.getApplication()).saveVariable("pushRegisterCall", "OK");
		ICMainActivity main = start();
		ICNotificationsV3Fragment f = openSettings(main);
		assertEquals(main.getString(R.string.pour_acceder_a_cette_rubrique_vous_devez_autoriser_les_notifications), alertMessage());
		// With the permission alert shown, the vigilance row has no click listener, so taps on it
		// do nothing.
		assertFalse(f.getView().findViewById(R.id.vigilanceFranceContainer).hasOnClickListeners());
	}

	@Test
	public void vigilanceRowsFollowEveryTap() {
		ICMainActivity main = start();
		ICNotificationsV3Fragment f = openSettings(main);
		click(f, R.id.vigilanceDeptContainer);
		click(f, R.id.vigilanceFranceContainer);
		click(f, R.id.vigilanceDeptContainer);
		// One wait follows all three taps, so saves from earlier taps may still be running. The
		// switches must still end matching the last tap, departement, with France off.
		waitSaved(f);
		assertTrue(((Switch) f.getView().findViewById(R.id.vigilanceDeptSwitch)).isChecked());
		assertFalse(((Switch) f.getView().findViewById(R.id.vigilanceFranceSwitch)).isChecked());
	}

	@Test
	public void saveTappedWhenTheSettingsDidNotLoadShowsTheError() {
		// As above, the preset preference lets start() return at once, before the app's own
		// registration call has finished.
		new ICAppPreferences(RuntimeEnvironment.getApplication()).saveVariable("pushRegisterCall", "OK");
		ICMainActivity main = start();
		ICNotificationsV3Fragment f = openSettings(main);
		click(f, R.id.enregistrerTextView);
		TestSupport.waitForTasks();
		// Tapping save on a screen whose settings did not load shows the generic error message.
		assertEquals(main.getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement), TestSupport.latestMessage());
	}
}
