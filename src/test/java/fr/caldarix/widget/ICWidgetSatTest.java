/*
 * Exercises the radar and lightning widget under Robolectric against the test API server. place()
 * creates the widget and runs the update service it starts, and configure() fills in the configure
 * screen and presses add. Each test then runs the next queued ICWidgetSatForegroundService start
 * and checks the widget's views, its preferences or the frame files in the cache directory.
 * WidgetTestSupport installs its proxy rule for the whole class and restores it afterwards, and
 * before each test openAppOnce runs the splash so the app's language and databases exist before
 * any widget update.
 */
package fr.caldarix.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.caldarix.R;
import fr.caldarix.TestSupport;
import fr.caldarix.utils.ICUtils;

@RunWith(RobolectricTestRunner.class)
public class ICWidgetSatTest {

	@BeforeClass
	public static void api() {
		WidgetTestSupport.start();
	}

	@AfterClass
	public static void restore() {
		WidgetTestSupport.stop();
	}

	@Before
	public void openApp() {
		WidgetTestSupport.openAppOnce();
	}

	/**
	 * JUnit builds a new instance for every test method, so these fields always point at the
	 * Robolectric application of the test that is running.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

	/** Places a radar widget: the host makes it and its first update runs (nothing configured yet). */
	private int place() {
		// Creating the widget makes the host send an update, which queues a start of the
		// foreground service. nextService takes that start from the queue and run drives it until
		// it stops itself, so the widget has had its unconfigured first update when place returns.
		int id = shadowOf(manager).createWidget(ICWidgetSat.class, R.layout.icwidget_sat);
		WidgetTestSupport.run(ICWidgetSatForegroundService.class, WidgetTestSupport.nextService(ICWidgetSatForegroundService.class));
		return id;
	}

	private Activity openConfigure(int id) {
		// The configure action plus the widget id is the pair the configure screen receives from a
		// host; the tests below find the saved settings under keys built from this id.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, ICWidgetSatConfigureActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(ICWidgetSatConfigureActivity.class, intent).setup().get();
	}

	/** Searches the city and picks the first match. */
	private static void pick(Activity activity, String search) {
		((EditText) activity.findViewById(R.id.searchEditText)).setText(search);
		final ListView list = activity.findViewById(R.id.searchListView);
		// The search fills the list in the background, so this polls until the adapter exists and
		// holds at least one row; clicking row 0 earlier would hit a null or empty adapter.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		shadowOf(list).performItemClick(0);
	}

	/** Configures the widget on the city, lightning or radar, at the fastest speed, and adds it. */
	private Activity configure(int id, String search, boolean lightning) {
		Activity activity = openConfigure(id);
		pick(activity, search);
		((RadioButton) activity.findViewById(lightning ? R.id.second : R.id.first)).setChecked(true);
		((SeekBar) activity.findViewById(R.id.vitesseAnim)).setProgress(100);
		// With a city picked, add saves the settings and finishes the activity; without one the
		// activity stays open, as addWithoutAPickedCityDoesNothing checks.
		activity.findViewById(R.id.add_button).performClick();
		return activity;
	}

	private View view(int id, int viewId) {
		// Looks up a child of the view Robolectric keeps for the widget, so the result reflects
		// the latest update applied to it.
		return shadowOf(manager).getViewFor(id).findViewById(viewId);
	}

	/** What carto.php gives the app for the place (same screen size). */
	private JSONObject carto(float lat, float lon) throws Exception {
		// The display size goes into s_w and s_h so the request asks for the same frame lists the
		// widget receives on this screen.
		Point size = new Point();
		((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		String url = TestSupport.api() + "/carto.php?getLast=1&lat=" + lat + "&lon=" + lon + "&s_w=" + size.x + "&s_h=" + size.y + "&deviceuid=";
		try (InputStream in = new URL(url).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Returns true only if every frame URL has a file in widgetcache named by the URL's MD5 plus
	 * ".0". It stops at the first missing file, and an empty array gives true.
	 */
	private boolean cached(JSONArray frames) throws Exception {
		for (int i = 0; i < frames.length(); i++) {
			if (!new File(app.getCacheDir(), "widgetcache/" + ICUtils.md5(frames.getString(i)) + ".0").isFile()) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void configureSavesCityKindAndSpeedThenStartsTheUpdate() {
		int id = place();
		Activity activity = configure(id, "Lyon", true);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		SharedPreferences prefs = app.getSharedPreferences("fr.caldarix.widget.ICWidgetSat", 0);
		// The saved coordinates are those of the first "Lyon" match on the test server, and the
		// delta of 0 means the floats must match exactly.
		assertEquals(2996944, prefs.getInt("appwidget_" + id + "_geoid", 0));
		assertEquals(45.7485f, prefs.getFloat("appwidget_" + id + "_lat", 0), 0);
		assertEquals(4.8467f, prefs.getFloat("appwidget_" + id + "_lon", 0), 0);
		assertEquals(100, prefs.getInt("appwidget_" + id + "_speed", 0));
		assertTrue(prefs.getBoolean("appwidget_" + id + "_isFoudre", false));
		// Finishing the configuration queues a fresh update whose id array holds only this widget.
		Intent update = WidgetTestSupport.nextService(ICWidgetSatForegroundService.class);
		assertEquals(ICWidgetSatForegroundService.ACTION_UPDATE_WIDGET, update.getAction());
		assertArrayEquals(new int[] { id }, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
	}

	@Test
	public void updateShowsTheLatestLightningFrameAndCachesTheFrames() throws Exception {
		int id = place();
		configure(id, "Lyon", true);
		JSONObject before = carto(45.7485f, 4.8467f);
		ICWidgetSatForegroundService service = WidgetTestSupport.run(ICWidgetSatForegroundService.class,
				WidgetTestSupport.nextService(ICWidgetSatForegroundService.class));
		JSONObject after = carto(45.7485f, 4.8467f);

		// The latest frames can change between the two requests, so whichever response's lightning
		// list is fully cached is the one the update used. If the update ran before a new frame
		// appeared, before is cached and chosen; otherwise after is used.
		JSONObject served = cached(before.getJSONArray("foudre")) ? before : after;
		assertTrue(cached(served.getJSONArray("foudre")));
		// A lightning widget downloads only the lightning frames, so none of the radar list may
		// sit in the cache.
		assertFalse(cached(served.getJSONArray("radar")));
		JSONArray labels = served.getJSONArray("foudre_dh");
		// The widget's caption is the label of the last lightning frame.
		assertEquals(labels.getString(labels.length() - 1), ((TextView) view(id, R.id.appwidget_text)).getText().toString());
		assertEquals(View.VISIBLE, view(id, R.id.widgetsat1).getVisibility());
		assertEquals(View.INVISIBLE, view(id, R.id.widgetLoading).getVisibility());
		// the ongoing notification opens this service, not the station widget's
		Intent opens = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(ICWidgetSatForegroundService.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void playTapAnimatesTheFramesOnTheWidget() {
		int id = place();
		configure(id, "Lyon", false);
		// The configure step queued an update; running it downloads the frames that the play
		// action animates.
		WidgetTestSupport.run(ICWidgetSatForegroundService.class, WidgetTestSupport.nextService(ICWidgetSatForegroundService.class));

		view(id, R.id.playbtn).performClick();
		// Idling the main looper delivers the play button's pending intent, which queues a play
		// start carrying this widget's id.
		shadowOf(Looper.getMainLooper()).idle();
		Intent play = WidgetTestSupport.nextService(ICWidgetSatForegroundService.class);
		assertEquals(ICWidgetSatForegroundService.ACTION_PLAY_ANIM, play.getAction());
		assertEquals(id, play.getIntExtra(ICWidgetSatForegroundService.EXTRA_WIDGETID, 0));

		// 59 frames at 100 ms, cycling through the six image views: it ends on the sixth
		WidgetTestSupport.run(ICWidgetSatForegroundService.class, play);
		// The sixth view visible and the first hidden show that the animation moved through the
		// frames rather than staying on the first image.
		assertEquals(View.VISIBLE, view(id, R.id.widgetsat6).getVisibility());
		assertEquals(View.INVISIBLE, view(id, R.id.widgetsat1).getVisibility());
	}

	@Test
	public void addWithoutAPickedCityDoesNothing() {
		int id = place();
		Activity activity = openConfigure(id);
		// With no city picked, add is refused and the activity stays open.
		activity.findViewById(R.id.add_button).performClick();
		assertFalse(activity.isFinishing());

		// typing after a pick drops it
		pick(activity, "Lyon");
		((EditText) activity.findViewById(R.id.searchEditText)).append("x");
		activity.findViewById(R.id.add_button).performClick();
		assertFalse(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// place() already consumed its own start, so a null here means neither refused add queued
		// an update.
		assertNull(shadowOf(app).getNextStartedService());
		// A widget whose settings were never saved reads back geoid 0.
		assertEquals(0, ICWidgetSatConfigureActivity.getWidgetConfig(app, id).getInt("geoid"));
		TestSupport.waitForTasks(); // the search the "x" started
	}
}
