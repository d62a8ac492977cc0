/*
 * Tests the ElectriC screens under Robolectric: the spots map reached from the side menu, the
 * closest-spots list, position sharing, a spot's page, its photo slideshow and its users list.
 * start() opens the main activity and then writes the account and the stored position into
 * ICAppPreferences. openMap() reloads the menu so it reads those values, opens entry 10, and grabs
 * the GoogleMap through getMapAsync into the map field. Since the map screens schedule work for
 * later, every wait goes through until(), which moves the looper clock on before each check.
 * Markers are found by coordinate through markerAt and compared with the three spots LYON,
 * MARSEILLE and SACLAY.
 */
package fr.caldarix.electric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.caldarix.R;
import fr.caldarix.TestSupport;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.fragments.ICElectricCarteFragment;
import fr.caldarix.fragments.ICElectricPhotoDiaporamaFragment;
import fr.caldarix.fragments.ICElectricPointFragment;
import fr.caldarix.fragments.ICElectricPointUsers;
import fr.caldarix.models.ICLayer;
import fr.caldarix.sqlite.ICLayersDAO;
import fr.caldarix.utils.ICAppPreferences;

/** ElectriC: the spots map from the side menu, the closest spots, position sharing, a spot's page, its photos and users. */
@RunWith(RobolectricTestRunner.class)
public class ICElectricTest {

	/**
	 * These must match the spots' positions on the server to within 1e-6 degrees, the tolerance
	 * markerAt uses.
	 */
	private static final LatLng LYON = new LatLng(45.7622, 4.8220);
	private static final LatLng MARSEILLE = new LatLng(43.2840, 5.3710);
	private static final LatLng SACLAY = new LatLng(48.7120, 2.1670);

	/**
	 * Reassigned by each start(), so helpers always look at the latest activity.
	 */
	private ICMainActivity main;
	/**
	 * Set from the getMapAsync callback in openMap; it stays null until the map is ready, and it
	 * is the only map the marker helpers search.
	 */
	private GoogleMap map;

	@BeforeClass
	public static void api() {
		TestSupport.api();
	}

	/** As TestSupport.waitFor, with the looper's clock moving on 100 ms a turn (these screens post delayed work). */
	private static void until(BooleanSupplier condition) {
		// The clock moves inside the condition, so each poll runs messages posted with a delay; a
		// plain waitFor would never let them run.
		TestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/**
	 * Searches the current fragment's view, so after any navigation it reads the new screen, and
	 * it returns null for ids that screen lacks.
	 */
	private View view(int id) {
		return main.getCurrentFragment().getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The app started with this account (0: none) and stored position (null: none). */
	private void start(int idCompte, LatLng position) {
		// The activity is started first and the preferences are written afterwards, so screens
		// opened later read these values but the home screen already shown may not.
		main = TestSupport.startMain();
		ICAppPreferences prefs = new ICAppPreferences(main);
		prefs.saveCompteIdCompte(idCompte);
		// The user value and salt are derived from the id, e.g. account 2 gets "u2" and "s2".
		prefs.saveCompteUserUnique("u" + idCompte);
		prefs.saveCompteSalt2("s" + idCompte);
		// With no position, 0 is saved for both latitude and longitude.
		prefs.saveLatitude(position == null ? 0 : position.latitude);
		prefs.saveLongitude(position == null ? 0 : position.longitude);
	}

	/** Side menu entry 10, then waits for its first markers. */
	private ICElectricCarteFragment openMap() {
		// Rebuilds the side menu from the freshly saved preferences, so entry 10 and the
		// account-dependent parts match what start() wrote.
		main.reloadMenu();
		((ViewGroup) main.findViewById(R.id.menuItemsLayout)).getChildAt(10).performClick();
		until(() -> main.getCurrentFragment() instanceof ICElectricCarteFragment);
		ICElectricCarteFragment carte = (ICElectricCarteFragment) main.getCurrentFragment();
		// Cleared so the wait below only passes once this screen's map has called back, not on a
		// map left over from an earlier call.
		map = null;
		((SupportMapFragment) carte.getChildFragmentManager().findFragmentById(R.id.mapElctricView)).getMapAsync(m -> map = m);
		// Waits for at least one marker, so the map has done its first load before any test looks
		// at it.
		until(() -> map != null && !map.getMarkers().isEmpty());
		return carte;
	}

	/**
	 * Starts the app with this account and position and opens the map in one step.
	 */
	private ICElectricCarteFragment openMap(int idCompte, LatLng position) {
		start(idCompte, position);
		return openMap();
	}

	/**
	 * Linear scan comparing latitude and longitude within 1e-6; returns null when no marker is
	 * there, e.g. a spot outside the loaded area.
	 */
	private Marker markerAt(LatLng at) {
		for (Marker m : map.getMarkers()) {
			if (Math.abs(m.getPosition().latitude - at.latitude) < 1e-6 && Math.abs(m.getPosition().longitude - at.longitude) < 1e-6) {
				return m;
			}
		}
		return null;
	}

	/** Moves the map and waits until its markers are those of the new area. */
	private void moveTo(LatLng target, float zoom, BooleanSupplier done) {
		// Tilt and bearing stay 0, so only the centre and the zoom change; the caller's condition
		// says when the new area's markers are loaded.
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(target, zoom, 0, 0)));
		until(done);
	}

	/** Taps the marker of a spot and waits for its page. */
	private void openSpot(LatLng at) {
		// The marker must already be loaded, since markerAt gives null otherwise.
		map.clickMarker(markerAt(at));
		until(() -> main.getCurrentFragment() instanceof ICElectricPointFragment
				&& view(R.id.generalLayout).getVisibility() == View.VISIBLE);
	}

	/**
	 * With no position and no account the map shows the three spots and no sharing row, and
	 * carries a signed lightning tile layer dated with the lightning layer's latest time; tapping
	 * Marseille opens its page.
	 */
	@Test
	public void mapFromMenuShowsSpotsAndLightningAndOpensASpot() {
		openMap(0, null);
		// no stored position: all of France at zoom 5, so the three spots
		until(() -> map.getMarkers().size() == 3);
		// Each spot is checked by its coordinates, so the count of 3 cannot come from duplicated
		// or foreign markers.
		assertNotNull(markerAt(LYON));
		assertNotNull(markerAt(MARSEILLE));
		assertNotNull(markerAt(SACLAY));
		// no account: no position sharing
		assertEquals(View.GONE, view(R.id.positionLayout).getVisibility());

		ICLayer foudre = ICLayersDAO.getFoudreLayer(main);
		// Month, day, hour and minute are zero-padded to two digits, so with a four-digit year the
		// stamp is always 12 digits, matching what the tile URL's date parameter must carry.
		String date = String.format("%d%02d%02d%02d%02d", foudre.getLastYear(), foudre.getLastMonth(), foudre.getLastDay(),
				foudre.getLastHour(), foudre.getLastMinute());
		List<String> tiles = new ArrayList<>();
		for (TileOverlay o : map.getTileOverlays()) {
			// Asks every overlay for tile x 16, y 11 at zoom 5, which the pattern below expects as
			// the path /5/16/11.png.
			tiles.add(String.valueOf(((UrlTileProvider) o.getTileProvider()).getTileUrl(16, 11, 5)));
		}
		// Passing the URL list as the message shows every overlay's URL if none matches; the sign
		// must be 22 word or dash characters.
		assertTrue(tiles.toString(), tiles.stream().anyMatch(u -> u.matches(".*/tiles/foudre/.*/5/16/11\\.png\\?date=" + date + "&sign=[\\w-]{22}")));

		openSpot(MARSEILLE);
		assertEquals("Notre-Dame de la Garde", text(R.id.fragmentTitleTextView));
	}

	/**
	 * A map that only becomes ready a second after the screen still gets the three spots.
	 */
	@Test
	public void mapReadyAfterHalfASecondStillShowsTheSpots() {
		start(0, null);
		main.reloadMenu();
		((ViewGroup) main.findViewById(R.id.menuItemsLayout)).getChildAt(10).performClick();
		// Commits the menu transaction without idling the looper, so none of the screen's delayed
		// work has run yet.
		main.getSupportFragmentManager().executePendingTransactions();
		ICElectricCarteFragment carte = (ICElectricCarteFragment) main.getCurrentFragment();
		// a slow device: the map view, so the map, only comes 1 s after the screen
		SupportMapFragment mapFragment = (SupportMapFragment) carte.getChildFragmentManager().findFragmentById(R.id.mapElctricView);
		// Tears down the map view and recreates it by hand after a second; the layout gives the
		// new view a nonzero size of 320 by 364.
		mapFragment.onDestroyView();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View late = mapFragment.onCreateView(LayoutInflater.from(main), null, null);
		late.layout(0, 0, 320, 364);
		mapFragment.onViewCreated(late, null);
		map = null;
		mapFragment.getMapAsync(m -> map = m);
		// Passes only if the screen puts its markers on a map that arrives after its first load.
		until(() -> map != null && map.getMarkers().size() == 3);
	}

	/**
	 * Going back before the map's first load must not crash, and must leave the map screen.
	 */
	@Test
	public void leavingTheMapAtOnceDoesNotCrash() {
		start(0, null);
		main.reloadMenu();
		((ViewGroup) main.findViewById(R.id.menuItemsLayout)).getChildAt(10).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		// back before the first load, which starts after half a second
		main.back(false);
		// Moves the clock past the point where the first load would start, then lets background
		// tasks end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestSupport.waitForTasks();
		assertFalse(main.getCurrentFragment() instanceof ICElectricCarteFragment);
	}

	/**
	 * With a stored position the map opens at zoom 10 on it and shows only the nearby spot; moving
	 * the camera reloads the spots of the new area.
	 */
	@Test
	public void mapFollowsTheStoredPositionAndTheCamera() {
		openMap(0, LYON);
		// zoom 10 around Lyon: only its spot
		assertEquals(10, (int) map.getCameraPosition().zoom);
		// At zoom 10 around Lyon, only the Lyon spot may be loaded.
		until(() -> map.getMarkers().size() == 1 && markerAt(LYON) != null);
		// Zoom 9 over Saclay must leave only the Saclay marker, so the Lyon one has been removed.
		moveTo(SACLAY, 9, () -> map.getMarkers().size() == 1 && markerAt(SACLAY) != null);
	}

	/**
	 * The closest-spots list from Marseille holds three rows with place and distance, is fetched
	 * only once across toggles, and its rows open a spot's page.
	 */
	@Test
	public void closestSpotsListOpensASpot() {
		openMap(0, MARSEILLE);
		// The geoloc button toggles between the map and the list.
		view(R.id.geolocImageView).performClick();
		ListView list = (ListView) view(R.id.electricListView);
		until(() -> list.getAdapter() != null);
		assertEquals(View.VISIBLE, list.getVisibility());
		// From Marseille: Marseille at 0 km first, then Lyon at 279 km.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Marseille (13)", ((TextView) row.findViewById(R.id.lieuElectricTextView)).getText().toString());
		assertEquals("0 km", ((TextView) row.findViewById(R.id.distanceElectricTextView)).getText().toString());
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("Lyon (69)", ((TextView) second.findViewById(R.id.lieuElectricTextView)).getText().toString());
		assertEquals("279 km", ((TextView) second.findViewById(R.id.distanceElectricTextView)).getText().toString());
		// back to the map and to the list again: the list fetched first is kept
		Object adapter = list.getAdapter();
		view(R.id.geolocImageView).performClick();
		assertEquals(View.INVISIBLE, list.getVisibility());
		view(R.id.geolocImageView).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		TestSupport.waitForTasks();
		// Identity, not equality: the adapter object itself must be unchanged after background
		// work has finished.
		assertTrue(adapter == list.getAdapter());

		// Position 1 with id 1 is the Lyon row fetched above, so the Lyon page must open.
		list.performItemClick(second, 1, 1);
		until(() -> main.getCurrentFragment() instanceof ICElectricPointFragment
				&& view(R.id.generalLayout).getVisibility() == View.VISIBLE);
		assertEquals("Vue dégagée à l'ouest sur les monts du Lyonnais.", text(R.id.descTextView));
	}

	/**
	 * Going back while the closest-spots request is pending must not crash.
	 */
	@Test
	public void leavingTheClosestSpotsBeforeTheyComeDoesNotCrash() {
		openMap(0, MARSEILLE);
		view(R.id.geolocImageView).performClick();
		// back before the list's reply
		main.back(false);
		// The reply arrives after the screen is gone; the test passes if handling it does not fail
		// and the map is no longer current.
		TestSupport.waitForTasks();
		assertFalse(main.getCurrentFragment() instanceof ICElectricCarteFragment);
	}

	/**
	 * With an account, the sharing switch shows, is off at first and stores its state; while on,
	 * the user's latest fix appears as a marker that opens nothing, and turning it off removes
	 * that marker.
	 */
	@Test
	public void sharingMyPositionShowsMeAsAChaser() {
		// Account 2 and no stored position, so the sharing row can show but there is no fix yet.
		start(2, null);
		// no position yet: home's banner starts the location, which has its fix before the sharing
		view(R.id.alertGeolocView).performClick();
		// The fix at Lyon arrives after the banner tap, before the map is opened.
		TestSupport.locate(LYON.latitude, LYON.longitude);
		TestSupport.waitForTasks();
		openMap();
		CheckBox share = (CheckBox) view(R.id.positionSwitch);
		assertEquals(View.VISIBLE, view(R.id.positionLayout).getVisibility());
		assertFalse(share.isChecked());
		// The preference changes at once on click, before any request has finished.
		share.performClick();
		assertTrue(new ICAppPreferences(main).electricPosition());
		TestSupport.waitForTasks();

		// every later fix reaches the server while sharing is on
		TestSupport.locate(44.5, 3.0);
		// Two fixes are sent; only the last one, 45.0, 3.0, is expected as the user's marker.
		TestSupport.waitForTasks();
		TestSupport.locate(45.0, 3.0);
		TestSupport.waitForTasks();
		LatLng me = new LatLng(45.0, 3.0);
		moveTo(me, 6, () -> markerAt(me) != null);
		// a chaser opens nothing
		map.clickMarker(markerAt(me));
		// Only one idle is run, so a page opened from the tap would already be current here.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof ICElectricCarteFragment);

		share.performClick();
		// Unsharing clears the preference at once as well.
		assertFalse(new ICAppPreferences(main).electricPosition());
		TestSupport.waitForTasks();
		// A small camera move forces a reload; the wait needs both the user's marker gone and Lyon
		// present, so the reload really happened.
		moveTo(new LatLng(45.1, 3.0), 6, () -> markerAt(me) == null && markerAt(LYON) != null);
	}

	/**
	 * Lyon's page shows its text, access, network, shelter, light, viewing angles, users, comment
	 * and photos, a small map with the spot and toggleable layers, and a directions intent to its
	 * coordinates.
	 */
	@Test
	public void spotPageShowsItsDetailsMapAndDirections() {
		openMap(0, LYON);
		openSpot(LYON);
		assertEquals("Colline de Fourvière", text(R.id.fragmentTitleTextView));
		assertEquals("Vue dégagée à l'ouest sur les monts du Lyonnais.", text(R.id.descTextView));
		assertEquals(View.VISIBLE, view(R.id.imagesLayout).getVisibility());
		assertEquals(main.getString(R.string.Chemin_de_campagne_accidente), text(R.id.accesValueTextView));
		assertEquals(main.getString(R.string.connectivite_3), text(R.id.reseauValueTextView));
		assertEquals(main.getString(R.string.oui), text(R.id.abriValueTextView));
		assertEquals(main.getString(R.string.oui), text(R.id.lumiereValueTextView));
		// viewing angles: none to the east, 3 bars to the west
		assertEquals(View.VISIBLE, view(R.id.e0Layout).getVisibility());
		assertEquals(View.GONE, view(R.id.e1Layout).getVisibility());
		assertEquals(View.GONE, view(R.id.w0Layout).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.w3Layout).getVisibility());
		assertEquals("2", text(R.id.usersValueTextView));
		ViewGroup comments = (ViewGroup) view(R.id.comentairesLayout);
		assertEquals(1, comments.getChildCount());
		assertEquals("demo", ((TextView) comments.getChildAt(0).findViewById(R.id.pseudoTextView)).getText().toString());
		assertEquals(2, ((RecyclerView) view(R.id.photosLayout)).getAdapter().getItemCount());

		ICElectricPointFragment page = (ICElectricPointFragment) main.getCurrentFragment();
		// A one-element array so the callback lambda can store the map.
		GoogleMap[] pointMap = new GoogleMap[1];
		((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.pointMapView)).getMapAsync(m -> pointMap[0] = m);
		until(() -> pointMap[0] != null && pointMap[0].getMarkers().size() == 1);
		assertEquals(LYON.latitude, pointMap[0].getMarkers().get(0).getPosition().latitude, 1e-6);
		// With lightning and radar both on the page map holds two overlays; tapping lightning
		// again leaves one.
		view(R.id.foudreLayout).performClick();
		view(R.id.radarCheck).performClick();
		assertEquals(2, pointMap[0].getTileOverlays().size());
		view(R.id.foudreLayout).performClick();
		assertEquals(1, pointMap[0].getTileOverlays().size());

		view(R.id.itineraireActionButton).performClick();
		Intent directions = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// Strips everything up to the last ampersand, e.g. "a=b&daddr=45.7622,4.822" becomes
		// "daddr=45.7622,4.822"; 4.8220 prints as 4.822 because a double's text form drops
		// trailing zeros.
		assertEquals("daddr=45.7622,4.822", directions.getData().getQuery().replaceAll(".*&", ""));

		// Lets pending background work end before leaving the page.
		TestSupport.waitForTasks();
		view(R.id.backImageView).performClick();
		// Waits for the map screen to have a view again, which a fragment popped back from the
		// stack only has after it is recreated.
		until(() -> main.getCurrentFragment() instanceof ICElectricCarteFragment && main.getCurrentFragment().getView() != null);
	}

	/**
	 * Tapping the second photo opens the slideshow on that photo.
	 */
	@Test
	public void photoOpensTheSlideshow() {
		openMap(0, LYON);
		openSpot(LYON);
		RecyclerView photos = (RecyclerView) view(R.id.photosLayout);
		// The list is measured and laid out by hand so the RecyclerView creates view holders;
		// without this there would be none to click.
		photos.measure(0, 0);
		photos.layout(0, 0, 1000, 300);
		photos.findViewHolderForAdapterPosition(1).itemView.performClick();
		until(() -> main.getCurrentFragment() instanceof ICElectricPhotoDiaporamaFragment);
		ViewPager pager = (ViewPager) view(R.id.viewPager);
		assertEquals(2, pager.getAdapter().getCount());
		// The slideshow holds both photos and starts on index 1, the photo tapped.
		assertEquals(1, pager.getCurrentItem());
	}

	/**
	 * The users row opens a list of the spot's two users, in the order the server gives them.
	 */
	@Test
	public void usersRowListsTheUsers() {
		openMap(0, LYON);
		openSpot(LYON);
		view(R.id.usersLayout).performClick();
		until(() -> main.getCurrentFragment() instanceof ICElectricPointUsers);
		ListView users = (ListView) view(R.id.usersListView);
		assertEquals(2, users.getAdapter().getCount());
		assertEquals("orageux", users.getAdapter().getItem(0));
		assertEquals("demo", users.getAdapter().getItem(1));
	}

	/**
	 * Marseille has no viewing angles, photos, comments, users or access, so each of those
	 * sections is hidden, the shelter reads no, and the detail image still shows.
	 */
	@Test
	public void spotWithoutViewsPhotosCommentsUsersOrAccessHidesThem() {
		openMap(0, MARSEILLE);
		openSpot(MARSEILLE);
		assertEquals(View.GONE, view(R.id.imagesLayout).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.detailImageView).getVisibility());
		assertEquals(View.GONE, view(R.id.photosHeaderTextView).getVisibility());
		assertEquals(View.GONE, view(R.id.commentairesHeaderTextView).getVisibility());
		assertEquals(0, ((ViewGroup) view(R.id.comentairesLayout)).getChildCount());
		assertEquals(View.GONE, view(R.id.usersLayout).getVisibility());
		assertEquals(View.GONE, view(R.id.accesLayout).getVisibility());
		assertEquals(main.getString(R.string.non), text(R.id.abriValueTextView));
	}
}
