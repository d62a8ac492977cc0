/*
 * Robolectric tests of the push side of the app: registration, subscriptions sent to the API,
 * pushes delivered through OneSignal.deliver or as GCM broadcasts, the notification inbox and the
 * screens each push opens. Each test starts ICMainActivity through TestSupport, waits until the
 * registration call has been recorded as OK, then drives the activity with new intents and
 * main-looper runs. subscribe and notifId call the web services directly, so the inbox and push
 * ids come from what the server made of that subscription. After each test, waitForTasks lets
 * pending downloads end.
 */
package fr.caldarix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.onesignal.OneSignal;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fr.caldarix.GCMIntentService;
import fr.caldarix.R;
import fr.caldarix.TestSupport;
import fr.caldarix.fragments.ICBSDetailFragment;
import fr.caldarix.fragments.ICBSFragment;
import fr.caldarix.fragments.ICDetailStationFragment;
import fr.caldarix.fragments.ICImagerieFragment;
import fr.caldarix.fragments.ICNotificationsV3Fragment;
import fr.caldarix.fragments.ICPrevisionsFragment;
import fr.caldarix.fragments.ICPushObservationFragment;
import fr.caldarix.fragments.ICPushPrevFragment;
import fr.caldarix.fragments.ICVNFragment;
import fr.caldarix.models.ICAlerteObs;
import fr.caldarix.models.ICNotif;
import fr.caldarix.models.ICParametreNotif;
import fr.caldarix.models.ICParametreObs;
import fr.caldarix.models.ICParametreObsOther;
import fr.caldarix.models.ICParametrePrevision;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.webservices.ICPushWebServices;

@RunWith(RobolectricTestRunner.class)
public class ICPushTest {

	@BeforeClass
	public static void api() {
		TestSupport.api();
	}

	/**
	 * Runs after every test so the background tasks it began end before the next test builds its
	 * activities and reads shared state.
	 */
	@After
	public void tasksDone() {
		TestSupport.waitForTasks();
	}

	/**
	 * Kept so that deliver and the GCM test can hand the running activity new intents, as
	 * onNewIntent would receive them.
	 */
	private ActivityController<ICMainActivity> controller;

	private ICMainActivity start() {
		controller = TestSupport.startMainController();
		ICMainActivity main = controller.get();
		// Subscribing and reading pushes need a registered device; the app records the outcome of
		// that call under pushRegisterCall in its preferences, so the test waits for OK there.
		TestSupport.waitFor(() -> "OK".equals(new ICAppPreferences(main).getVariable("pushRegisterCall")));
		return main;
	}

	/** Subscribes the device to a station alert (Marignane above -40 °C), a forecast alert (rain at Brest) and the bulletin. */
	private static void subscribe(Context context) {
		ICParametreNotif notif = new ICParametreNotif();
		notif.setBs(1);
		ICParametreObs obs = new ICParametreObs();
		ICVilleGeoloc station = new ICVilleGeoloc();
		station.setIdStation("07650");
		station.setName("Marseille-Marignane");
		obs.setVilleGeoloc(station);
		obs.setNbNotifs("12");
		obs.setIntervalle("2");
		obs.setArrayOfAlerts(ICAlerteObs.getAlertesObs(context));
		ICParametreObsOther seuil = new ICParametreObsOther();
		seuil.setCle("temperature");
		seuil.setType("sup");
		// With type sup and a threshold of -40, the temperature condition holds for nearly any
		// reading, and the inbox test expects this temperature line on the station entry.
		seuil.setSeuil(-40);
		obs.getArrayOfOthers().add(seuil);
		notif.getArrayOfObs().add(obs);
		ICParametrePrevision prev = new ICParametrePrevision();
		ICVilleGeoloc city = new ICVilleGeoloc();
		city.setGeoid(3030300);
		city.setName("Brest");
		prev.setVilleGeoloc(city);
		prev.setFrequence("1");
		// Forecast alerts are named by key; the alert-push test expects pluie to show as the
		// localized rain label.
		prev.setAlerts(new JSONArray().put("pluie").put("gel"));
		notif.getArrayOfPrevisions().add(prev);
		// The whole setup is sent in one call, and the test stops here unless the API answers OK.
		assertEquals("OK", ICPushWebServices.pushSuscribe(notif, context).getStatus());
	}

	/** The id push/list gives the notification of that type. */
	private static String notifId(Context context, String type) {
		// push/list returns the device's notifications as a JSON array, each entry with its id and
		// its type_notif.
		JSONArray notifs = ICPushWebServices.pushList(context).getDataArray();
		for (int i = 0; i < notifs.length(); i++) {
			if (type.equals(notifs.optJSONObject(i).optString("type_notif"))) {
				return notifs.optJSONObject(i).optString("id");
			}
		}
		// Reached when no entry has that type, for example when subscribe was not called before.
		throw new AssertionError("no " + type + " notification");
	}

	/** Hands a push to the OneSignal stand-in and gives ICMainActivity the intent the app's handler started. */
	private void deliver(String data) throws Exception {
		// With true the app's handler starts an activity; with false none is started, as the vigi
		// test checks.
		OneSignal.deliver(new JSONObject(data), true);
		// The intent the handler started is taken from the application's queue and given to the
		// running activity, as a tapped push would reach an open app.
		controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ICNotificationsV3Fragment openSettings(ICMainActivity main) {
		// Screen 11 of displayView is the notification settings, as the cast below assumes.
		main.displayView(11);
		shadowOf(Looper.getMainLooper()).idle();
		ICNotificationsV3Fragment f = (ICNotificationsV3Fragment) main.getCurrentFragment();
		// The settings load in the background; the progress bar turns invisible once they are on
		// screen.
		TestSupport.waitFor(() -> f.getView().findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
		return f;
	}

	/** Opens the inbox and returns the titles push/list gave it. */
	private static String inbox(ICMainActivity main) {
		ListView list = main.findViewById(R.id.notifsListView);
		AtomicBoolean loaded = new AtomicBoolean();
		// The adapter notifies its observers once the inbox has been refilled from push/list,
		// which tells a fresh load apart from titles already shown.
		DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				loaded.set(true);
			}
		};
		list.getAdapter().registerDataSetObserver(observer);
		main.openNotifView();
		TestSupport.waitFor(loaded::get);
		// Unregistered so a later opening of the inbox does not act on this observer.
		list.getAdapter().unregisterDataSetObserver(observer);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Each title is followed by a newline, so an empty inbox gives "" and a single entry
			// gives its title and one newline.
			titles.append(((ICNotif) list.getItemAtPosition(i)).getTitre()).append('\n');
		}
		return titles.toString();
	}

	@Test
	public void registersAndSendsItsPositionOnlyOnceGeolocAlertsAreSaved() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled and a fix near Marseille set before the start, so the app has a position
		// when it registers and saves its settings.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TestSupport.locate(43.30, 5.38);
		ICMainActivity main = start();
		// The push token the app stored is the OneSignal user id.
		assertEquals(OneSignal.getDeviceState().getUserId(), new ICAppPreferences(main).tokenPush());

		ICNotificationsV3Fragment f = openSettings(main);
		// Switching on the geolocated vigilance alert sends nothing by itself: the inbox stays
		// empty until the settings are saved.
		f.getView().findViewById(R.id.vigilanceGeolocContainer).performClick();
		TestSupport.waitFor(() -> f.getView().findViewById(R.id.enregistrerProgressBar).getVisibility() == View.INVISIBLE);
		assertEquals("", inbox(main));
		main.closeNotifView();

		f.getView().findViewById(R.id.enregistrerTextView).performClick();
		// The inbox is read again and again until the saved geolocated vigilance gives the
		// Bouches-du-Rhône entry, the department of the fix set above.
		TestSupport.waitFor(() -> inbox(main).equals("Vigilance orange : Bouches-du-Rhône\n"));
	}

	@Test
	public void pushOpensTheScreenItNamesAndTheSameDataIsHandledOnce() throws Exception {
		ICMainActivity main = start();
		deliver("{\"type\":\"vigi\"}");
		assertTrue(main.getCurrentFragment() instanceof ICVNFragment);

		// With false no activity is started, so nothing is opened for this copy of the push.
		OneSignal.deliver(new JSONObject("{\"type\":\"vigi\"}"), false);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		deliver("{\"type\":\"vigi\"}");
		assertEquals(3, main.getHistoryFragments().size());

		// A foudre push opens the imagery screen with its lightning display on.
		deliver("{\"type\":\"foudre\"}");
		assertTrue(((ICImagerieFragment) main.getCurrentFragment()).showFoudre);
		TestSupport.waitForTasks();
	}

	@Test
	public void bulletinPushLoadsTheBulletinOnItsElement() throws Exception {
		ICMainActivity main = start();
		// idbs names the bulletin and idelm the element to open; the detail screen only appears
		// once the bulletin has loaded, hence the wait.
		deliver("{\"type\":\"bs\",\"idbs\":\"87\",\"idelm\":\"872\"}");
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICBSDetailFragment);
		ICBSDetailFragment element = (ICBSDetailFragment) main.getCurrentFragment();
		assertEquals(872, element.arrayOfElements.get(element.currentIndex).getIdBSElement());
		// The entry just under the top of history is the bulletin screen the detail was opened
		// from.
		ICBSFragment bs = (ICBSFragment) main.getHistoryFragments().get(main.getHistoryFragments().size() - 2);
		assertEquals("Dégradation orageuse sur le quart sud-est", bs.bs.getTitre());
	}

	@Test
	public void inboxEntryShowsItsStationLinesWhichOpenTheStation() {
		ICMainActivity main = start();
		subscribe(main);
		// Tapping the bell opens the inbox popup, which fills from push/list.
		main.findViewById(R.id.notificationImageView).performClick();
		ListView list = main.findViewById(R.id.notifsListView);
		// The subscription gives three entries, the station alert first.
		TestSupport.waitFor(() -> list.getCount() == 3);
		assertEquals("Alerte observations : Marseille-Marignane", ((ICNotif) list.getItemAtPosition(0)).getTitre());
		list.performItemClick(null, 0, 0);
		ListView lines = main.findViewById(R.id.notifsPrevListView);
		TestSupport.waitFor(() -> lines.getVisibility() == View.VISIBLE);
		// getView builds a row outside the list so its views can be read and clicked without
		// laying the list out.
		View row = lines.getAdapter().getView(0, null, lines);
		assertEquals("Marseille-Marignane", ((TextView) row.findViewById(R.id.titreNotifPrevTextView)).getText().toString());
		ViewGroup content = row.findViewById(R.id.contentNotifPrevLayout);
		// The station line ends with one bullet per threshold, here the temperature one added by
		// subscribe.
		assertEquals("• " + main.getString(R.string.temperature), ((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString());
		// The station button opens that station's detail and closes the inbox popup.
		row.findViewById(R.id.relevesTextView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("07650", ((ICDetailStationFragment) main.getCurrentFragment()).carteStation.getIdGetStation());
		assertEquals(View.GONE, main.findViewById(R.id.notificationsPopupLayout).getVisibility());
		main.openNotifView();
		// Opening an entry marks it read, and a read row hides its luView marker.
		TestSupport.waitFor(() -> ((ICNotif) list.getItemAtPosition(0)).isRead());
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.luView).getVisibility());

		// the forecast entry's button
		list.performItemClick(null, 1, 1);
		// The lines list still shows the station lines from the first entry until the forecast
		// entry's lines replace them, so the wait checks the first title changed.
		TestSupport.waitFor(() -> lines.getVisibility() == View.VISIBLE && lines.getAdapter().getCount() > 0
				&& !"Marseille-Marignane".equals(((TextView) lines.getAdapter().getView(0, null, lines).findViewById(R.id.titreNotifPrevTextView)).getText().toString()));
		TextView forecastButton = lines.getAdapter().getView(0, null, lines).findViewById(R.id.relevesTextView);
		assertEquals(main.getString(R.string.voir_les_previsions), forecastButton.getText().toString());
		forecastButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof ICPrevisionsFragment);
	}

	@Test
	public void alertPushesOpenTheTriggeredAlertsWhoseButtonsOpenStationAndForecast() throws Exception {
		ICMainActivity main = start();
		subscribe(main);
		// The id of the forecast notification from push/list tells the app which triggered alerts
		// to load.
		deliver("{\"type\":\"prev\",\"id\":" + notifId(main, "prev") + "}");
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICPushPrevFragment);
		ViewGroup rows = main.getCurrentFragment().getView().findViewById(R.id.mainScrollViewLayout);
		// Rows are the city name, then from index 2 one bullet per triggered alert, and last the
		// button that opens the forecast.
		assertEquals("Brest", ((TextView) rows.getChildAt(0)).getText().toString());
		assertEquals("• " + main.getString(R.string.pluie), ((TextView) rows.getChildAt(2)).getText().toString());
		rows.getChildAt(rows.getChildCount() - 1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The forecast screen opens on the geoid of the subscribed city, 3030300.
		assertEquals(3030300, ((ICPrevisionsFragment) main.getCurrentFragment()).geoid);

		// A station push works the same way; its last row opens the detail of the subscribed
		// station.
		deliver("{\"type\":\"station\",\"id\":" + notifId(main, "station") + "}");
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICPushObservationFragment);
		rows = main.getCurrentFragment().getView().findViewById(R.id.mainScrollViewLayout);
		rows.getChildAt(rows.getChildCount() - 1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("07650", ((ICDetailStationFragment) main.getCurrentFragment()).carteStation.getIdGetStation());
	}

	@Test
	public void gcmMessageBecomesANotificationThatOpensTheForecastAlerts() throws Exception {
		ICMainActivity main = start();
		subscribe(main);
		Application app = RuntimeEnvironment.getApplication();
		// A GCM message arrives as a RECEIVE broadcast for this package; its message extra carries
		// the push as JSON, with the text shown under aps.alert.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", "{\"type\":\"prev\",\"id\":" + notifId(main, "prev") + ",\"aps\":{\"alert\":\"Pluie à Brest\"}}");
		app.sendBroadcast(gcm);
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver hands the message on by starting GCMIntentService; Robolectric only records
		// that start, so the service is built and run by hand below.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(GCMIntentService.class, service).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Run through waitFor, which keeps the main looper going until the notification is posted
		// or 10 s have passed.
		TestSupport.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(main.getString(R.string.alerte_previsions), shadowOf(n).getContentTitle().toString());
		assertEquals("Pluie à Brest", shadowOf(n).getContentText().toString());
		assertEquals("caldarix_channel", n.getChannelId());

		// Tapping the notification is played by giving its saved intent to the running activity,
		// which then opens the forecast alerts.
		controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICPushPrevFragment);
	}

	@Test
	public void gcmMessageWithoutMessageExtraPostsNothing() {
		Application app = RuntimeEnvironment.getApplication();
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("from", "1234567890");
		// The service is run directly with an intent that carries only a from extra, and no
		// notification must follow.
		Robolectric.buildIntentService(GCMIntentService.class, gcm).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
