/*
 * Robolectric tests of the app's entry screens: the splash hands over to ICMainActivity on the
 * home fragment, ErrorActivity shows the report passed in its error extra, ICBrowserActivity loads
 * a URL or given HTML, and a side-menu entry swaps the screen until back returns home. Tests that
 * start the main activity end with TestSupport.waitForTasks, so downloads that home begins are
 * over before the next test builds its own activities.
 */
package fr.caldarix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fr.caldarix.R;
import fr.caldarix.TestSupport;
import fr.caldarix.fragments.ICAccueilV3Fragment;
import fr.caldarix.fragments.ICModelesFragment;

@RunWith(RobolectricTestRunner.class)
public class ICMainActivityTest {

	/**
	 * Runs once for the class, before any activity is built, so every request the app makes goes
	 * to the API server that TestSupport.api points it at through the caldarix.api.base property.
	 */
	@BeforeClass
	public static void api() {
		TestSupport.api();
	}

	@Test
	public void splashStartsMainActivityShowingHome() {
		Application app = RuntimeEnvironment.getApplication();
		// Location is granted up front so the splash does not stop on a permission request and
		// goes on to start the next activity.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ICSplashActivity splash = Robolectric.buildActivity(ICSplashActivity.class).setup().get();
		// Two seconds of main-looper time let the splash finish its work and post the intent that
		// starts ICMainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ICMainActivity.class.getName(), next.getComponent().getClassName());

		// The main activity is built from the very intent the splash sent, with whatever extras
		// the splash put in it.
		ICMainActivity main = Robolectric.buildActivity(ICMainActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof ICAccueilV3Fragment);
		// Starting the main activity leaves the app's ExceptionHandler in place as the handler of
		// uncaught exceptions on this thread.
		assertTrue(Thread.currentThread().getUncaughtExceptionHandler() instanceof ExceptionHandler);
		TestSupport.waitForTasks();
	}

	@Test
	public void errorActivityShowsTheReportItIsHanded() {
		ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, new Intent().putExtra("error", "CAUSE OF ERROR")).setup().get();
		assertEquals("CAUSE OF ERROR", ((TextView) error.findViewById(R.id.errorTextView)).getText().toString());
	}

	@Test
	public void browserLoadsItsUrlUnlessItIsGivenContent() {
		ICBrowserActivity browser = Robolectric.buildActivity(ICBrowserActivity.class, new Intent().putExtra("url", "https://example.org/page")).setup().get();
		assertEquals("https://example.org/page", shadowOf((WebView) browser.findViewById(R.id.browserWebView)).getLastLoadedUrl());

		// With a content extra as well as a url, the web view loads the given HTML as data, which
		// getLastLoadData shows.
		browser = Robolectric.buildActivity(ICBrowserActivity.class, new Intent().putExtra("url", "https://example.org/page").putExtra("content", "<p>bulletin</p>")).setup().get();
		WebView web = browser.findViewById(R.id.browserWebView);
		assertEquals("<p>bulletin</p>", shadowOf(web).getLastLoadData().data);
	}

	@Test
	public void sideMenuEntryShowsItsScreenAndBackReturnsHome() {
		ICMainActivity main = TestSupport.startMain();
		// The menu is rebuilt and made visible so its item views exist and can be clicked.
		main.reloadMenu();
		main.menuLayout.setVisibility(View.VISIBLE);
		android.view.ViewGroup items = main.findViewById(fr.caldarix.R.id.menuItemsLayout);
		// Child 7 of menuItemsLayout is the entry that opens ICModelesFragment; changing the menu
		// order moves it and breaks this test.
		items.getChildAt(7).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof ICModelesFragment);
		// Choosing an entry hides the menu again.
		assertEquals(View.GONE, main.menuLayout.getVisibility());
		TestSupport.waitForTasks();

		main.back(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof ICAccueilV3Fragment);
		TestSupport.waitForTasks(); // home loads anew
	}
}
