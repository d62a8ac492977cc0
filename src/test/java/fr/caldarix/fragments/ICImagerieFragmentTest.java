/*
 * Drives the app under Robolectric to check the radar imagery screen, its settings screen and the
 * two web pages opened from the side menu. Each imagery test starts the main activity, opens menu
 * entry 4 and captures the GoogleMap through the map fragment's async callback. Assertions read
 * the map's tile overlays, filtered by z-index. They take each overlay's frame time and signature
 * from the URL its provider builds for one fixed tile. After each click, the main looper is idled
 * or advanced so that fragment transactions and animation timers run before anything is checked.
 */
package fr.caldarix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import fr.caldarix.R;
import fr.caldarix.TestSupport;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.models.ICLayer;
import fr.caldarix.sqlite.ICLayersDAO;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.webservices.ICWebServicesConstantes;

/**
 * The animated imagery (ICImagerieFragment), its settings (ICParametresImagerieFragment)
 * and the two WebView pages, each opened from the side menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ICImagerieFragmentTest {

	/**
	 * Z-indexes of the overlays: rain frames sit at 3 and lightning frames at 4.
	 */
	private static final float RAIN = 3, LIGHTNING = 4;

	/**
	 * The activity under test, the imagery screen and its map; all three are set again by each
	 * test's own start-up.
	 */
	private ICMainActivity main;
	private ICImagerieFragment imagerie;
	/**
	 * Set only from the getMapAsync callback, so it stays null until the main looper has been
	 * idled in openImagerie.
	 */
	private GoogleMap map;

	/**
	 * Runs once, before any test in the class starts the app.
	 */
	@BeforeClass
	public static void api() {
		TestSupport.api();
	}

	/** The app from its launcher, once the start-up downloads (two of which rewrite the layers) are over. */
	private void startApp() {
		main = TestSupport.startMain();
	}

	/** The side menu, opened from the current screen's menu button. */
	private void openMenuEntry(int position) {
		// Clicks the current screen's own menu button, so it works from any screen that has one;
		// position indexes the children of menuItemsLayout in their layout order.
		main.getCurrentFragment().getView().findViewById(R.id.menuImageView).performClick();
		((ViewGroup) main.findViewById(R.id.menuItemsLayout)).getChildAt(position).performClick();
		// Runs the fragment transaction the click queued, so getCurrentFragment returns the new
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void openImagerie() {
		startApp();
		openMenuEntry(4);
		// The cast fails if menu entry 4 opens any other screen.
		imagerie = (ICImagerieFragment) main.getCurrentFragment();
		SupportMapFragment mapFragment = (SupportMapFragment) imagerie.getChildFragmentManager().findFragmentById(R.id.mapRadarView);
		mapFragment.getMapAsync(m -> map = m);
		// The map callback is posted to the main looper, so idling here is what sets map.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends View> T view(int id) {
		return main.getCurrentFragment().getView().findViewById(id);
	}

	/** The dated frames at a z-index (the departments outline, also at 4, has no date). */
	private List<TileOverlay> overlays(float zIndex, boolean visibleOnly) {
		List<TileOverlay> out = new ArrayList<>();
		for (TileOverlay o : map.getTileOverlays()) {
			// A tile URL with no query string is skipped. With visibleOnly false, the list
			// therefore holds every dated frame at that z-index, hidden ones included.
			if (o.getZIndex() == zIndex && (o.isVisible() || !visibleOnly) && tileUrl(o).getQuery() != null) {
				out.add(o);
			}
		}
		return out;
	}

	private static URL tileUrl(TileOverlay overlay) {
		// The same tile (x 16, y 11, zoom 5) is requested from every provider, so URLs differ only
		// by layer and frame.
		return ((UrlTileProvider) overlay.getTileProvider()).getTileUrl(16, 11, 5);
	}

	/** The yyyyMMddHHmm frame time in a tile URL. */
	private static String frameOf(TileOverlay overlay) {
		String q = tileUrl(overlay).getQuery();
		// If "date=" starts at index i, the frame is the 12 characters from i+5 to i+17, the
		// length of yyyyMMddHHmm.
		return q.substring(q.indexOf("date=") + 5, q.indexOf("date=") + 17);
	}

	/** The date label for a frame given in UTC, in the device's zone. */
	private String label(String frame) {
		LocalDateTime utc = LocalDateTime.parse(frame, DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
		// The frame is read as UTC and moved to the JVM's default zone, the zone the screen's
		// label is expected in.
		LocalDateTime local = utc.atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
		// The two resource strings are wrapped in single quotes, so the formatter copies them as
		// literal text.
		return local.format(DateTimeFormatter.ofPattern("'" + main.getString(R.string.le) + "' dd/MM/yyyy '" + main.getString(R.string.a) + "' HH:mm"));
	}

	@Test
	public void sideMenuShowsNewestSignedRainFrameWithTutorial() throws Exception {
		openImagerie();

		ICLayer radar = ICLayersDAO.getRadarLayerWithParam(main, "radaric");
		List<TileOverlay> shown = overlays(RAIN, true);
		assertEquals(1, shown.size());
		// Each field is zero-padded to its width, giving the same 12-digit form that frameOf
		// extracts.
		String frame = String.format("%04d%02d%02d%02d%02d", radar.getLastYear(), radar.getLastMonth(), radar.getLastDay(), radar.getLastHour(), radar.getLastMinute());
		assertEquals(frame, frameOf(shown.get(0)));
		// the signature: md5(key1 " " param yyyyMM " " key2 " " ddHH " " key3), URL-safe Base64
		String chunk = radar.getKey1() + " " + radar.getParam() + frame.substring(0, 6) + " " + radar.getKey2() + " " + frame.substring(6, 10) + " " + radar.getKey3();
		// An MD5 digest is 16 bytes; unpadded URL-safe Base64 turns it into 22 characters.
		String sign = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("MD5").digest(chunk.getBytes("UTF-8")));
		assertTrue(tileUrl(shown.get(0)).getQuery().endsWith("sign=" + sign));
		// A non-null tile means the signed URL was actually fetched through the provider.
		assertNotNull(shown.get(0).getTileProvider().getTile(16, 11, 5));

		SeekBar seekBar = view(R.id.seekBar);
		// The slider starts at its last position, the newest frame.
		assertEquals(seekBar.getMax(), seekBar.getProgress());
		assertEquals(label(frame), ((TextView) view(R.id.dateTextView)).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.btnPlayImageView).getVisibility());
		// The legend stays hidden while its setting is off, which is the default.
		assertEquals(View.GONE, view(R.id.legendLayout).getVisibility());

		// the tutorial, once: three steps
		assertEquals(View.VISIBLE, view(R.id.tutoLayout).getVisibility());
		view(R.id.suivantTutoButton).performClick();
		// The first button press replaces bubble 1 with bubble 6; a tap on the overlay then moves
		// on to bubble 9.
		assertEquals(View.INVISIBLE, view(R.id.bulleTuto1).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.bulleTuto6).getVisibility());
		view(R.id.tutoLayout).performClick();
		assertEquals(View.VISIBLE, view(R.id.bulleTuto9).getVisibility());
		view(R.id.suivantTutoButton).performClick();
		assertEquals(View.GONE, view(R.id.tutoLayout).getVisibility());
		// Reopening the screen must not show the tutorial again.
		openMenuEntry(4);
		assertEquals(View.GONE, view(R.id.tutoLayout).getVisibility());
	}

	@Test
	public void sliderShowsOneFrameAndPlayAnimatesUntilStopped() {
		openImagerie();
		SeekBar seekBar = view(R.id.seekBar);
		ImageView play = view(R.id.btnPlayImageView);
		// Progress runs from 0 to max, so there are max + 1 frames.
		int frames = seekBar.getMax() + 1;

		seekBar.setProgress(0);
		List<TileOverlay> shown = overlays(RAIN, true);
		assertEquals(1, shown.size());
		String oldest = frameOf(shown.get(0));
		for (TileOverlay o : overlays(RAIN, false)) {
			// The frames are fixed-width digit strings, so string order is time order and the
			// oldest frame compares lowest.
			assertTrue(oldest.compareTo(frameOf(o)) <= 0);
		}
		assertEquals(label(oldest), ((TextView) view(R.id.dateTextView)).getText().toString());

		play.performClick();
		// Play steps one frame at once. The modulo covers a one-frame timeline, where the step
		// wraps back to 0.
		assertEquals(1 % frames, seekBar.getProgress());
		assertEquals(R.drawable.btn_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
		// Starting playback shows a toast; its text is not checked.
		assertNotNull(ShadowToast.getLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// Another step arrives within 1500 ms, and still only one frame is visible.
		assertEquals(2 % frames, seekBar.getProgress());
		assertEquals(1, overlays(RAIN, true).size());

		play.performClick();
		assertEquals(R.drawable.btn_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Once stopped, five more seconds move nothing.
		assertEquals(2 % frames, seekBar.getProgress());
	}

	@Test
	public void layerButtonsKeepOnlyTheFramesEverySelectedLayerHas() {
		openImagerie();
		SeekBar seekBar = view(R.id.seekBar);
		int rainFrames = seekBar.getMax() + 1;

		view(R.id.orageImageView).performClick();
		// With lightning added, the timeline is rebuilt, and both layers show the same frame time.
		int both = seekBar.getMax() + 1;
		assertEquals(1, overlays(RAIN, true).size());
		assertEquals(frameOf(overlays(RAIN, true).get(0)), frameOf(overlays(LIGHTNING, true).get(0)));

		view(R.id.pluieImageView).performClick();
		assertEquals(0, overlays(RAIN, true).size());
		// After rain is deselected, the timeline keeps the two-layer count, which is never larger
		// than the rain-only count.
		assertEquals(both, seekBar.getMax() + 1);
		assertTrue(rainFrames >= both);

		// nothing selected: an empty timeline, and play shows nothing but the departments outline
		view(R.id.orageImageView).performClick();
		// With no layer selected, max is 0.
		assertEquals(0, seekBar.getMax());
		view(R.id.btnPlayImageView).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After three seconds of playing, exactly one overlay may be visible.
		int visible = 0;
		for (TileOverlay o : map.getTileOverlays()) {
			visible += o.isVisible() ? 1 : 0;
		}
		assertEquals(1, visible);
	}

	@Test
	public void refreshMenuItemReloadsTheLayers() {
		openImagerie();
		// The menu is rebuilt and the looper idled so the shadow records the options menu that
		// holds the refresh item.
		main.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem refresh = shadowOf(main).getOptionsMenu().findItem(R.id.menu_actualiser);
		assertNotNull(refresh);
		TileOverlay before = overlays(RAIN, true).get(0);

		// Selects the item through the options-panel feature, the path the framework uses for a
		// menu tap.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The progress dialog is dismissed when the reload ends, so its closing marks completion.
		TestSupport.waitFor(() -> !dialog.isShowing());
		// The old overlay object is gone, but its replacement shows the same frame, so the reload
		// rebuilt the overlays from unchanged data.
		assertFalse(map.getTileOverlays().contains(before));
		assertEquals(1, overlays(RAIN, true).size());
		assertEquals(frameOf(before), frameOf(overlays(RAIN, true).get(0)));
	}

	@Test
	public void refreshWithAnErrorReplyKeepsTheStoredLayers() {
		openImagerie();
		int count = map.getTileOverlays().size();
		String flux = ICWebServicesConstantes.kFluxCarteLayers;
		// The static endpoint is pointed at a path the server does not serve, so the layers
		// request fails.
		ICWebServicesConstantes.kFluxCarteLayers = flux.replace("carte/layers", "carte/unknown");
		try {
			// This time the refresh is started from the on-screen button rather than the options
			// menu.
			view(R.id.refreshImageView).performClick();
			ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
			TestSupport.waitFor(() -> !dialog.isShowing());
		} finally {
			// Restored in finally because the static field is shared by every later test in the
			// same JVM, even if the wait throws.
			ICWebServicesConstantes.kFluxCarteLayers = flux;
		}
		assertNotNull(ICLayersDAO.getRadarLayerWithParam(main, "radaric"));
		// After the failed reply, the stored radar layer, the overlay count and the single visible
		// frame are all unchanged.
		assertEquals(count, map.getTileOverlays().size());
		assertEquals(1, overlays(RAIN, true).size());
	}

	private ICParametresImagerieFragment openSettings() {
		view(R.id.paramImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The cast fails if paramImageView opens anything but the settings screen.
		return (ICParametresImagerieFragment) main.getCurrentFragment();
	}

	@Test
	public void settingsAreSavedAndUsedByTheImagery() {
		openImagerie();
		// Reads back the values the settings screen writes.
		ICAppPreferences prefs = new ICAppPreferences(main);

		// legend: shown for one selected layer only
		openSettings();
		view(R.id.legendeSwitch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ok", prefs.getVariable("imagerie_legend"));
		// Toggling the switch returns to the same imagery instance, not a new one.
		assertSame(imagerie, main.getCurrentFragment());
		assertEquals(View.VISIBLE, view(R.id.legendLayout).getVisibility());
		view(R.id.orageImageView).performClick();
		assertEquals(View.GONE, view(R.id.legendLayout).getVisibility());
		// Deselects lightning again, restoring the one-layer state for the later steps.
		view(R.id.orageImageView).performClick();

		// animation speed: 500 ms a frame
		openSettings();
		((SeekBar) view(R.id.seekBar)).setProgress(10);
		// Progress 10 on the settings slider is stored as "500".
		assertEquals("500", prefs.getVariable("imagerie_animation_time"));
		view(R.id.backImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SeekBar timeline = view(R.id.seekBar);
		int frames = timeline.getMax() + 1;
		timeline.setProgress(0);
		view(R.id.btnPlayImageView).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// From frame 0, play steps to 1 at once and to 2 after 500 ms, the stored speed.
		assertEquals(2 % frames, timeline.getProgress());
		// Stops playback so that ticking frames cannot change the overlays counted next.
		view(R.id.btnPlayImageView).performClick();

		// aerial base map: hybrid, without the departments outline
		int count = map.getTileOverlays().size();
		openSettings();
		view(R.id.imageAerienneSwitchContainer).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ok", prefs.getVariable("imagerie_image_aerienne"));
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		// Switching to aerial removes exactly one overlay, the departments outline.
		assertEquals(count - 1, map.getTileOverlays().size());

		// accumulation type: 3 h, used by the accumulation button
		openSettings();
		((RadioButton) view(R.id.type3Radio)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ac3hradaric", prefs.getVariable("type_radar"));
		// The chosen type also relabels the accumulation button's interval as "3h".
		assertEquals("3h", ((TextView) view(R.id.pluieCumulInterval)).getText().toString());
		view(R.id.pluieCumulImageView).performClick();
		// After the accumulation button is pressed, the visible rain tiles come from the path of
		// the stored type.
		assertTrue(tileUrl(overlays(RAIN, true).get(0)).getPath().startsWith("/tiles/ac3hradaric/"));
	}

	@Test
	public void sideMenuOpensTheImageryAndLightningPages() {
		startApp();
		openMenuEntry(5);
		assertTrue(main.getCurrentFragment() instanceof ICImagerieWebViewFragment);
		WebView web = view(R.id.contentWebView);
		assertEquals("https://www.caldarix.fr/cartes/radar-foudre-satellite.php?iframe=app", shadowOf(web).getLastLoadedUrl());
		// The progress bar stays visible until the page reports that it has finished.
		assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
		// The shadow never loads pages, so the WebViewClient's onPageFinished is invoked by hand.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, view(R.id.progressBar).getVisibility());

		openMenuEntry(6);
		assertTrue(main.getCurrentFragment() instanceof ICFoudreDirectFragment);
		web = view(R.id.contactWebView);
		assertEquals("https://www.caldarix.fr/cartes/foudre-live.php", shadowOf(web).getLastLoadedUrl());
		// The live lightning page needs JavaScript enabled in its WebView.
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}
}
