package fr.caldarix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.io.UncheckedIOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.activities.ICSplashActivity;
import stubs.apiserver.ApiServer;

/**
 * Shared by the tests: one API stand-in per test JVM, and a wait that lets the app's background
 * tasks (real threads) finish while the main looper runs their onPostExecute.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the API stand-in once and points the app at it (caldarix.api.base). */
	public static synchronized String api() {
		String base = System.getProperty("caldarix.api.base");
		if (base == null) {
			try {
				base = ApiServer.start(0).baseUrl();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			System.setProperty("caldarix.api.base", base);
		}
		return base;
	}

	/**
	 * Starts the app as the launcher does (location granted): the splash copies the databases,
	 * then ICMainActivity is built from the intent the splash sends.
	 */
	public static ICMainActivity startMain() {
		return startMainController().get();
	}

	/**
	 * startMain, for tests that drive the activity's life cycle (rotation, new intents). It returns
	 * once the downloads the start began have ended, so that none ends after the test has left home.
	 */
	public static ActivityController<ICMainActivity> startMainController() {
		api();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ICSplashActivity splash = Robolectric.buildActivity(ICSplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		ActivityController<ICMainActivity> main = Robolectric.buildActivity(ICMainActivity.class, next).setup();
		waitForTasks();
		return main;
	}

	/** A GPS fix at this place: the last known location, handed to the listeners of the app. */
	public static void locate(double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** Runs the main looper until no background task of the app is running or queued. */
	public static void waitForTasks() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// A task handed to a worker thread that is just starting is not counted as active yet:
		// the pool must look idle for 200 ms in a row.
		long[] idleSince = {0};
		waitFor(() -> {
			if (pool.getActiveCount() != 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle()) {
				idleSince[0] = 0;
				return false;
			}
			if (idleSince[0] == 0) {
				idleSince[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - idleSince[0] >= 200;
		});
	}

	/**
	 * Lets the background tasks running now end without running the main looper, so that their
	 * results wait there, then runs leave (e.g. a back press) before any of them is handled.
	 */
	public static void leaveOnceRequestsEnd(Runnable leave) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long idleSince = 0;
		long end = System.currentTimeMillis() + 10000;
		// as in waitForTasks, the pool must look idle for 200 ms in a row
		while (System.currentTimeMillis() < end && (idleSince == 0 || System.currentTimeMillis() - idleSince < 200)) {
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
			idleSince = !idle ? 0 : idleSince == 0 ? System.currentTimeMillis() : idleSince;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		leave.run();
	}

	/** The message of the alert dialog on screen, or null when none shows. */
	public static String latestMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Runs the main looper until the condition holds, for 10 s at most. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("condition not met in 10 s");
	}
}
