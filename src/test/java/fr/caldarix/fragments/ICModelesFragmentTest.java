/*
 * Drives the models screens under Robolectric, from the side menu to the map viewer. Each test
 * starts the main activity, opens menu entry 7 and waits for the models list to get its adapter.
 * It then walks rows by position: models, then zones if there are several, then parameters, then
 * the viewer. In the viewer it checks that the ViewPager, SeekBar and chevrons stay in step, and
 * how long the slideshow waits between steps. Helpers push the viewer on a zone key the server
 * lacks, to check the error alert, the disabled controls and a quiet close when the screen is left
 * early.
 */
package fr.caldarix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.caldarix.R;
import fr.caldarix.TestSupport;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.models.ICModele;
import fr.caldarix.sqlite.ICModelesDAO;

/** The models list, the zone and parameter pickers and the map viewer, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ICModelesFragmentTest {

	/**
	 * Set afresh by each test through openModels.
	 */
	private ICMainActivity main;

	/**
	 * Runs once, before any test in the class.
	 */
	@BeforeClass
	public static void api() {
		TestSupport.api();
	}

	/** Starts the app from the splash and opens the models from the side menu; waits for the list. */
	private ListView openModels() {
		main = TestSupport.startMain();
		main.reloadMenu();
		((android.view.ViewGroup) main.findViewById(R.id.menuItemsLayout)).getChildAt(7).performClick();
		ListView list = currentList();
		// The list is filled after its download, so a non-null adapter marks the end of loading.
		TestSupport.waitFor(() -> list.getAdapter() != null);
		return list;
	}

	private ListView currentList() {
		// Idles first so pending fragment transactions finish and the list belongs to the screen
		// just opened.
		shadowOf(Looper.getMainLooper()).idle();
		return main.getCurrentFragment().getView().findViewById(R.id.modelesListView);
	}

	/** Opens AROME France's minimum temperature maps and waits for them; returns the viewer's view. */
	private View openViewer() {
		ListView list = openModels();
		// Row 0 is a section header, so row 1 is the first model; the next two clicks pick zone
		// row 1 and parameter row 2.
		click(list, 1);
		click(currentList(), 1);
		click(currentList(), 2);
		View v = main.getCurrentFragment().getView();
		// The viewer's pages arrive by download, so the test waits until the pager has an adapter.
		TestSupport.waitFor(() -> ((ViewPager) v.findViewById(R.id.viewPager)).getAdapter() != null);
		return v;
	}

	/** Opens the map viewer on a zone the server does not know; its download is under way. */
	private ICModelesCarteFragment pushViewerOnUnknownMap() {
		openModels();
		ICModele modele = ICModelesDAO.getModeles(main).get(0);
		// Changes only the in-memory model, giving its first zone a key the server does not have.
		modele.getArrayOfZones().get(0).setCle("arome-ocean-indien");
		ICModelesCarteFragment viewer = new ICModelesCarteFragment();
		// The model is handed straight to the viewer's field, bypassing the pickers.
		viewer.modele = modele;
		main.pushFragment(viewer, true);
		// starts the viewer and its download without running the reply
		main.getSupportFragmentManager().executePendingTransactions();
		return viewer;
	}

	/** Opens the map viewer on a zone the server does not know, once its error alert shows. */
	private ICModelesCarteFragment openViewerOnUnknownMap() {
		ICModelesCarteFragment viewer = pushViewerOnUnknownMap();
		// the "Loading…" progress dialog comes first; the alert follows the reply
		TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		return viewer;
	}

	private static void click(ListView list, int position) {
		// The row view comes from the adapter itself, and its position doubles as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String row(ListView list, int position, int id) {
		// Builds a fresh row view from the adapter and reads the text in the given view.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void sideMenuListsServedModelsBySectionAndStoresThem() {
		ListView list = openModels();
		// determinist: AROME, ARPEGE; ensemblist: GEFS; others: Indices orageux (stubs/api-server/data/models.json)
		assertEquals(7, list.getAdapter().getCount());
		assertEquals(main.getString(R.string.modeles_deterministes), row(list, 0, R.id.titreTextView));
		assertEquals("ARPEGE", row(list, 2, R.id.nomTextView));
		assertEquals(main.getString(R.string.modeles_ensemblistes), row(list, 3, R.id.titreTextView));
		assertEquals(main.getString(R.string.autres), row(list, 5, R.id.titreTextView));
		// A run is shown as one of the hours 00, 06, 12 or 18 followed by Z.
		assertTrue(row(list, 1, R.id.runTextView).matches("(00|06|12|18)Z"));

		ArrayList<ICModele> stored = ICModelesDAO.getModeles(main);
		// Only the four models are stored; the headers are not.
		assertEquals(4, stored.size());
		assertEquals(2, stored.get(0).getArrayOfZones().size());
		assertEquals("rr3h", stored.get(0).getArrayOfZones().get(0).getArrayOfParametres().get(1).getArrayfOfCartes().get(0).getCleParam());
	}

	@Test
	public void zonePickerOnlyForSeveralZonesThenParameterPicker() {
		ListView list = openModels();
		// ARPEGE at row 2 goes straight to the parameter picker.
		click(list, 2);
		assertTrue(main.getCurrentFragment() instanceof ICModelesParametresFragment);
		main.back(false);

		click(currentList(), 1);
		assertTrue(main.getCurrentFragment() instanceof ICModelesZonesFragment);
		ListView zones = currentList();
		// The first model has two stored zones, and its zones list shows three rows.
		assertEquals(3, zones.getAdapter().getCount());
		assertEquals("Antilles", row(zones, 2, R.id.nomTextView));
		click(zones, 2);
		ICModelesParametresFragment parametres = (ICModelesParametresFragment) main.getCurrentFragment();
		// Clicking row 2 of the zones list opens zone index 1.
		assertEquals(1, parametres.zone);
		ListView maps = currentList();
		assertEquals(2, maps.getAdapter().getCount());
		assertEquals("Rafales", row(maps, 1, R.id.nomTextView));
	}

	@Test
	public void mapViewerStepsWithChevronsSeekBarAndSlideshow() {
		ListView list = openModels();
		click(list, 1);
		click(currentList(), 1);
		click(currentList(), 2);
		ICModelesCarteFragment viewer = (ICModelesCarteFragment) main.getCurrentFragment();
		View v = viewer.getView();
		ViewPager pager = v.findViewById(R.id.viewPager);
		SeekBar seekBar = v.findViewById(R.id.seekBar);
		View prev = v.findViewById(R.id.chevronPrevImageView), next = v.findViewById(R.id.chevronNextImageView);
		TestSupport.waitFor(() -> pager.getAdapter() != null);
		// arome-france tmin: ranges 0 to 42 h by 3 h
		assertEquals(15, pager.getAdapter().getCount());
		assertEquals(14, seekBar.getMax());
		// There is no previous chevron on the first page.
		assertEquals(View.INVISIBLE, prev.getVisibility());

		next.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, seekBar.getProgress());
		assertEquals(View.VISIBLE, prev.getVisibility());
		prev.performClick();
		assertEquals(0, pager.getCurrentItem());

		// The seek bar drives the pager; at the last page the next chevron hides.
		seekBar.setProgress(14);
		assertEquals(14, pager.getCurrentItem());
		assertEquals(View.INVISIBLE, next.getVisibility());

		// the slideshow starts after 1 s, wraps from the last map to the first, then steps every 2 s
		View play = v.findViewById(R.id.btnPlayImageView);
		play.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, pager.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, seekBar.getProgress());
		play.performClick();
		// After stop, four seconds pass without a step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void stopThenPlayAgainStillStepsEveryTwoSeconds() {
		View v = openViewer();
		ViewPager pager = v.findViewById(R.id.viewPager);
		View play = v.findViewById(R.id.btnPlayImageView);
		play.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, pager.getCurrentItem());
		// stop, then play again at once
		play.performClick();
		play.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After an immediate restart, the next step comes after 1 s, then one more after 2 s.
		// Pages 2 then 3 show that only one step happens per interval.
		assertEquals(2, pager.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(3, pager.getCurrentItem());
	}

	@Test
	public void leavingTheViewerEndsItsSlideshow() {
		View v = openViewer();
		ViewPager pager = v.findViewById(R.id.viewPager);
		v.findViewById(R.id.btnPlayImageView).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, pager.getCurrentItem());
		// Back removes the viewer.
		main.back(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof ICModelesParametresFragment);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// The removed pager stays on page 1 for four more seconds, so no step happens once the
		// viewer is gone.
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void mapUnknownToServerShowsAlertAndNoPages() {
		ICModelesCarteFragment viewer = openViewerOnUnknownMap();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.impossible_de_recuperer_les_cartes_aupres_du_serveur_veuillez_reessayer_ulterieurement),
				shadowOf(alert).getMessage().toString());
		// On failure, the pager never gets an adapter.
		assertNull(((ViewPager) viewer.getView().findViewById(R.id.viewPager)).getAdapter());
	}

	@Test
	public void failedDownloadOffersNoNextMapAndNoSlideshow() {
		ICModelesCarteFragment viewer = openViewerOnUnknownMap();
		assertEquals(View.INVISIBLE, viewer.getView().findViewById(R.id.chevronNextImageView).getVisibility());
		viewer.getView().findViewById(R.id.btnPlayImageView).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After play is pressed and three seconds pass, the viewer is still the resumed screen.
		assertTrue(viewer.isResumed());
	}

	@Test
	public void viewerLeftBeforeItsDownloadFailsClosesQuietly() {
		ICModelesCarteFragment viewer = pushViewerOnUnknownMap();
		// The viewer is left by going back, inside the callback given to
		// TestSupport.leaveOnceRequestsEnd.
		TestSupport.leaveOnceRequestsEnd(() -> {
			main.back(false);
			main.getSupportFragmentManager().executePendingTransactions();
		});
		shadowOf(Looper.getMainLooper()).idle();
		// A null activity shows the viewer was detached; a null latest message shows that nothing
		// was displayed.
		assertNull(viewer.getActivity());
		assertNull(TestSupport.latestMessage());
	}
}
