/*
 * Runs the app once under Robolectric and prints what it shows, with no assertions. It resolves
 * the launcher activity through the package manager, starts it, advances the main looper past the
 * splash, and opens the main activity with the intent the splash started. It then prints the
 * visible texts of the first screen, of the side menu, and of the screen reached by tapping the
 * menu's ninth entry. Between steps, settle() lets background downloads post their results before
 * anything is printed.
 */
package fr.caldarix.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.caldarix.R;
import fr.caldarix.TestSupport;
import fr.caldarix.activities.ICMainActivity;

/**
 * The start: Robolectric plays the device. It starts the API stand-in, launches the activity that the
 * manifest declares as launcher, lets it pass the splash, opens the side menu and one of its entries,
 * and prints what each screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		System.out.println("API stand-in: " + TestSupport.api());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

		// setPackage limits the query to this app's activities; the first match is taken as the
		// launcher.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("fr.caldarix");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		String launcherClass = found.get(0).activityInfo.name;
		System.out.println("launcher: " + launcherClass);
		Activity splash;
		try {
			splash = Robolectric.buildActivity(Class.forName(launcherClass).asSubclass(Activity.class)).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Two seconds of looper time let the splash's delayed start of the next activity fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();

		ICMainActivity main = Robolectric.buildActivity(ICMainActivity.class, next).setup().visible().get();
		settle();
		print(main);

		main.getCurrentFragment().getView().findViewById(R.id.menuImageView).performClick();
		settle();
		System.out.println("== side menu");
		printTexts(main.findViewById(R.id.menuItemsLayout), "  ");

		ViewGroup items = main.findViewById(R.id.menuItemsLayout);
		// Child index 8 is the ninth view in the menu layout, so adding or removing entries before
		// it changes which screen is opened.
		System.out.println("== tap: " + ((TextView) items.getChildAt(8)).getText());
		items.getChildAt(8).performClick();
		settle();
		print(main);
	}

	/** Lets the app's background downloads finish and their results show. */
	private static void settle() {
		// Forty rounds of 100 ms looper time with 50 ms real sleeps give 4 s of simulated time and
		// about 2 s of wall time for worker threads; an interrupt ends the wait early.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void print(ICMainActivity main) {
		Fragment top = main.getCurrentFragment();
		System.out.println("== screen: " + top.getClass().getSimpleName());
		printTexts(top.getView(), "  ");
	}

	private static void printTexts(View view, String indent) {
		// Null or hidden views are skipped with their whole subtree, since isShown also accounts
		// for hidden ancestors.
		if (view == null || !view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Newlines are replaced so each text prints on one line.
			System.out.println(indent + ((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
