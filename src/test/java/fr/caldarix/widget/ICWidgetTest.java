/*
 * Tests the station widget under Robolectric against the test API server. place() creates a widget
 * and runs its first ICWidgetForegroundService update, configure() picks a station on the
 * configure screen, and placeOn chains them with the update that configuration queues. Tests read
 * the widget's views through the shadow widget manager, compare them with readings fetched
 * directly from the API, and follow taps, reloads, the boot alarm, width changes and widgets with
 * no station or an unknown one. WidgetTestSupport installs the proxy rule for the class and runs
 * the splash before each test.
 */
package fr.caldarix.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import fr.caldarix.R;
import fr.caldarix.TestSupport;
import fr.caldarix.activities.ICConfigureWidget;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.fragments.ICDetailStationFragment;

@RunWith(RobolectricTestRunner.class)
public class ICWidgetTest {

	@BeforeClass
	public static void api() {
		WidgetTestSupport.start();
	}

	@Before
	public void openApp() {
		WidgetTestSupport.openAppOnce();
	}

	@AfterClass
	public static void restore() {
		WidgetTestSupport.stop();
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

	/** Places a station widget on the home screen: the host makes it, its first update runs. */
	private int place() {
		// Creating the widget queues an update start. Running it here gives every caller a widget
		// that has had its unconfigured first update.
		int id = shadowOf(manager).createWidget(ICWidget.class, R.layout.widget);
		WidgetTestSupport.run(ICWidgetForegroundService.class, WidgetTestSupport.nextService(ICWidgetForegroundService.class));
		return id;
	}

	/** The configure screen for the widget: search, pick the first match. */
	private Activity configure(int id, String search) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, ICConfigureWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity activity = Robolectric.buildActivity(ICConfigureWidget.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.searchEditText)).setText(search);
		final ListView list = activity.findViewById(R.id.searchListView);
		// Polls until the background search has filled the list, so clicking row 0 has a row to
		// hit.
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
		shadowOf(list).performItemClick(0);
		// Idling lets the pick save the station and finish the activity, so the result code and
		// the queued update exist when configure returns.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** A placed widget configured on the station found by the search, after its update. */
	private int placeOn(String search) {
		int id = place();
		configure(id, search);
		// Runs the update that the configuration queued, so the widget shows the station's data
		// when placeOn returns.
		WidgetTestSupport.run(ICWidgetForegroundService.class, WidgetTestSupport.nextService(ICWidgetForegroundService.class));
		return id;
	}

	private String text(int id, int viewId) {
		return ((TextView) shadowOf(manager).getViewFor(id).findViewById(viewId)).getText().toString();
	}

	/** The temperature and time of the station's last reading as the widget shows them. */
	private static String lastReading(String station) throws Exception {
		// Asks for the same fixed units the widget displays (degC, km, kmh, mm, cm), so the text
		// built below is comparable with the widget's.
		String url = TestSupport.api() + "/v2.1/k/test/get/station-meteo?id=" + station
				+ "&getLast=true&unit_temperature=degC&unit_vis=km&unit_wind=kmh&unit_prec=mm&unit_snow=cm";
		try (InputStream in = new URL(url).openStream()) {
			JSONArray data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("DATA").getJSONArray("data");
			JSONObject last = data.getJSONObject(data.length() - 1);
			// Keeps one decimal and characters 11 to 15 of dh_loc. For example, a temperature of
			// 12.34 gives "12.3°C " followed by those five characters, the same shape as the
			// temperature and time views joined with a space.
			return String.format("%.1f", last.getDouble("temperature")) + "°C " + last.getString("dh_loc").substring(11, 16);
		}
	}

	@Test
	public void configuredWidgetShowsTheStationsLastReadings() throws Exception {
		int id = place();
		Activity activity = configure(id, "Montsouris");
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Configuration stores the station id under "Widget" plus the widget id in the widgetprefs
		// file.
		assertEquals("07156", app.getSharedPreferences("fr.caldarix.widgetprefs", 0).getString("Widget" + id, null));

		// The reading is taken before the update and fetched again only if the shown text differs,
		// since a new reading can arrive in between.
		String before = lastReading("07156");
		WidgetTestSupport.run(ICWidgetForegroundService.class, WidgetTestSupport.nextService(ICWidgetForegroundService.class));
		String shown = text(id, R.id.widget_temperature) + " " + text(id, R.id.widget_heure);
		assertTrue(shown, shown.equals(before) || shown.equals(lastReading("07156"))); // the hour may turn meanwhile
		assertEquals("Paris-Montsouris", text(id, R.id.text225));
		// The logo is visible once a station has been configured and updated.
		assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.widget_logo).getVisibility());
	}

	@Test
	public void tapOnTheWidgetOpensItsStationInTheApp() {
		int id = placeOn("Montsouris");
		// The tap fires the container's pending intent, and idling the looper delivers it, so the
		// started activity is recorded.
		shadowOf(manager).getViewFor(id).findViewById(R.id.container_widget).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(app).getNextStartedActivity();
		// The deep link carries the station id and today's date formatted yyyy-MM-dd from the
		// test's own clock.
		assertEquals("caldarix://station-meteo/07156/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "/", open.getDataString());

		ICMainActivity main = Robolectric.buildActivity(ICMainActivity.class, open).setup().get();
		// The extra 200 ms of looper time lets the deep link's fragment transaction run before the
		// current fragment is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		final ICDetailStationFragment detail = (ICDetailStationFragment) main.getCurrentFragment();
		// The station details load in the background, so this polls until the title shows the
		// station name.
		TestSupport.waitFor(() -> "Paris-Montsouris".equals(((TextView) detail.getView().findViewById(R.id.fragmentTitleTextView)).getText().toString()));
		// the start's own downloads may still run
		TestSupport.waitForTasks();
	}

	@Test
	public void reloadTapUpdatesThisWidgetAgainAndSaysSo() {
		int id = placeOn("Montsouris");
		// A reload tap shows the progress bar at once and queues an update for this widget alone.
		shadowOf(manager).getViewFor(id).findViewById(R.id.btnReloadWidget).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.widget_progressbar).getVisibility());
		Intent update = WidgetTestSupport.nextService(ICWidgetForegroundService.class);
		assertArrayEquals(new int[] { id }, update.getIntArrayExtra(ICWidgetForegroundService.EXTRA_WIDGETIDS));

		WidgetTestSupport.run(ICWidgetForegroundService.class, update);
		// The confirmation toast is posted after the update completes, so this waits until one
		// exists before reading its text.
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Widget Paris-Montsouris mis à jour.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.widget_progressbar).getVisibility());
	}

	@Test
	public void afterBootAQuarterHourAlarmUpdatesEveryPlacedWidget() throws Exception {
		int first = placeOn("Montsouris");
		int second = placeOn("Bron");
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm set : shadowOf(alarms).getScheduledAlarms()) {
			// Cancelling every scheduled alarm ensures that any alarm found after the boot
			// broadcast can only come from the boot handling.
			alarms.cancel(set.operation); // a reboot clears the alarms
		}
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		// Boot handling schedules the repeating update alarm again.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		// 15 * 60 * 1000 is 900000 ms, a quarter of an hour.
		assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
		assertTrue(shadowOf(alarm.operation).isImmutable()); // Android 12+ refuses a PendingIntent that says neither

		// Firing the alarm leads to one service start listing every placed widget.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		int[] ids = WidgetTestSupport.nextService(ICWidgetForegroundService.class).getIntArrayExtra(ICWidgetForegroundService.EXTRA_WIDGETIDS);
		// The ids are sorted because the order in the start is not fixed; both widgets were
		// created in this test, so the sorted pair equals {first, second}.
		Arrays.sort(ids);
		assertArrayEquals(new int[] { first, second }, ids);
	}

	@Test
	public void graphShowsOnlyWhenTheWidgetIsWiderThan200dp() {
		int id = placeOn("Montsouris");
		View graph = shadowOf(manager).getViewFor(id).findViewById(R.id.widget_graph);
		// At the default width the graph stays hidden.
		assertEquals(View.INVISIBLE, graph.getVisibility());

		// Setting a width of 250 dp alone is not checked; the reload and its update are what make
		// the graph visible.
		manager.updateAppWidgetOptions(id, width(250));
		shadowOf(manager).getViewFor(id).findViewById(R.id.btnReloadWidget).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WidgetTestSupport.run(ICWidgetForegroundService.class, WidgetTestSupport.nextService(ICWidgetForegroundService.class));
		assertEquals(View.VISIBLE, graph.getVisibility());

		// 200 is not wider than 200, so the option change alone hides the graph and saves
		// _graphVisible as false, with no update run.
		manager.updateAppWidgetOptions(id, width(200));
		assertEquals(View.INVISIBLE, graph.getVisibility());
		assertFalse(app.getSharedPreferences("fr.caldarix.widgetprefs", 0).getBoolean("Widget" + id + "_graphVisible", true));
	}

	/**
	 * Options carrying only the minimum width, which is the value the widget compares with 200 dp.
	 */
	private static Bundle width(int dp) {
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, dp);
		return options;
	}

	@Test
	public void widgetWithoutStationOrWithAnUnknownOneKeepsItsPlaceholders() {
		int none = place();
		// A widget with no station keeps the "--°C" placeholder and shows the reload button.
		assertEquals("--°C", text(none, R.id.widget_temperature));
		assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(none).findViewById(R.id.btnReloadWidget).getVisibility());

		// a station the server no longer knows: it answers KO
		int gone = shadowOf(manager).createWidget(ICWidget.class, R.layout.widget);
		// createWidget queued an update, and the preference is written before that update runs, so
		// the update asks the server for station 99999.
		app.getSharedPreferences("fr.caldarix.widgetprefs", 0).edit().putString("Widget" + gone, "99999").commit();
		WidgetTestSupport.run(ICWidgetForegroundService.class, WidgetTestSupport.nextService(ICWidgetForegroundService.class));
		assertEquals("--°C", text(gone, R.id.widget_temperature));
		// Without a station answer the title falls back to the app's name.
		assertEquals(app.getString(R.string.app_name), text(gone, R.id.text225));
		assertEquals(View.INVISIBLE, shadowOf(manager).getViewFor(gone).findViewById(R.id.widget_progressbar).getVisibility());
	}

	@Test
	public void widgetWithoutStationUpdatedAfterAConfiguredOneKeepsItsPlaceholders() {
		int station = placeOn("Montsouris");
		int none = place();
		// the quarter-hour update hands every placed widget to one start, as ICWidget.onUpdate does
		Intent update = new Intent(app, ICWidgetForegroundService.class).putExtra(ICWidgetForegroundService.EXTRA_WIDGETIDS, new int[] { station, none });
		// The configured widget comes first in the array, so these checks catch values from the
		// first widget leaking into the second.
		WidgetTestSupport.run(ICWidgetForegroundService.class, update);
		assertEquals("Paris-Montsouris", text(station, R.id.text225));
		assertEquals("--°C", text(none, R.id.widget_temperature));
		assertEquals(app.getString(R.string.app_name), text(none, R.id.text225));
	}
}
