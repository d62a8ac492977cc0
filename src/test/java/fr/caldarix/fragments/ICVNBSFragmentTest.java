/*
 * Robolectric tests open the national vigilance and the special bulletin from home's two tickers,
 * then follow their links, sharing, refresh and push entry points. Static ICDataCache fields are
 * cleared before each test, and startApp waits until both tickers are visible. Activities started
 * by the app are captured through the activity's shadow, one at a time, by nextStarted(). Error
 * paths swap a static URL in ICWebServicesConstantes for a failing path and restore it in finally.
 */
package fr.caldarix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import fr.caldarix.R;
import fr.caldarix.TestSupport;
import fr.caldarix.activities.ICBrowserActivity;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICBSAdapter;
import fr.caldarix.models.ICVN;
import fr.caldarix.utils.ICDataCache;
import fr.caldarix.webservices.ICWebServicesConstantes;

/**
 * The national vigilance and the special bulletin, opened from home's tickers, and
 * the bulletin's introduction and element pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ICVNBSFragmentTest {

	private ICMainActivity main;

	@BeforeClass
	public static void api() {
		TestSupport.api();
	}

	@Before
	public void emptyCache() {
		// static: it would outlive the previous test's app
		ICDataCache.vn = null;
		ICDataCache.bs = null;
		ICDataCache.arrayOfVigis = null;
		ICDataCache.accueilBs = null;
	}

	/** The app from its launcher, once home shows both tickers and the start-up downloads are over. */
	private void startApp() {
		main = TestSupport.startMain();
		// Both tickers being visible shows that home has the vigilance and bulletin data the tests
		// tap into.
		TestSupport.waitFor(() -> main.findViewById(R.id.vigiView).getVisibility() == View.VISIBLE
				&& main.findViewById(R.id.bsView).getVisibility() == View.VISIBLE);
	}

	private <T extends View> T view(int id) {
		// Views are looked up in whatever fragment is current when the helper is called, so a test
		// must let each navigation finish first.
		return main.getCurrentFragment().getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private ICVNFragment openVigilance() {
		startApp();
		main.findViewById(R.id.vigiView).performClick();
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICVNFragment);
		return (ICVNFragment) main.getCurrentFragment();
	}

	/** The next activity the app starts, once it has started one. */
	private Intent nextStarted() {
		// The shadow records started activities in a queue. peek waits without consuming, and get
		// then removes the intent, so the next call sees the following start.
		TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	/** The swipe-down gesture's end: the layout's listener. */
	private static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
		// getDeclaredField throws NoSuchFieldException if SwipeRefreshLayout has no field by this
		// name.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// Setting refreshing first matches the real gesture, so the fragment has a spinner to
		// clear and the test can wait for isRefreshing() to become false.
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
	}

	@Test
	public void vigilanceTickerShowsDepartmentsByColourAndType() {
		openVigilance();
		assertTrue(text(R.id.commentaireTextView).startsWith("Vigilance orange orages dans le Var"));
		assertEquals(View.VISIBLE, view(R.id.vigilanceRougeTextView).getVisibility());
		// Red departments are listed as their types, a colon, then name and number, each group
		// ending with a newline.
		assertEquals("Rain-flood, thunderstorms : Gard 30\n", text(R.id.detailRougeTextView));
		// grouped by their types in order of first appearance; Paris (green) is left out
		assertEquals("Thunderstorms : Bouches-du-Rhône 13, Vaucluse 84\nThunderstorms, rain : Var 83\n"
				+ "Strong wind, waves-submersion : Finistère 29\n", text(R.id.detailOrangeTextView));

		view(R.id.carteTextView).performClick();
		// The map link opens ICBrowserActivity with the vigilance image URL in its "url" extra.
		Intent browser = nextStarted();
		assertEquals(ICBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(ICDataCache.vn.getImage(), browser.getStringExtra("url"));
		assertTrue(browser.getStringExtra("url").endsWith("/img/vigilance/carte-600x600.png"));
		// The browser activity is built from the captured intent, to check that its WebView loads
		// that same URL.
		ICBrowserActivity page = Robolectric.buildActivity(ICBrowserActivity.class, browser).setup().get();
		assertEquals(ICDataCache.vn.getImage(), shadowOf((WebView) page.findViewById(R.id.browserWebView)).getLastLoadedUrl());

		view(R.id.partagerTextView).performClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual share intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String message = share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(message.contains(ICDataCache.vn.getCommentaire()));
	}

	@Test
	public void vigilanceRefreshReplacesTheCacheButAnErrorReplyKeepsIt() throws Exception {
		openVigilance();
		ICVN before = ICDataCache.vn;
		SwipeRefreshLayout swipe = view(R.id.swipe_container);
		pullToRefresh(swipe);
		TestSupport.waitFor(() -> !swipe.isRefreshing());
		// A successful refresh stores a new ICVN object, while the text stays the same because the
		// data is unchanged.
		assertNotSame(before, ICDataCache.vn);
		assertEquals("Rain-flood, thunderstorms : Gard 30\n", text(R.id.detailRougeTextView));

		ICVN current = ICDataCache.vn;
		String flux = ICWebServicesConstantes.kFluxVN;
		// The failing path makes the next refresh receive an error reply.
		ICWebServicesConstantes.kFluxVN = flux.replace("vigilance-nationale", "vigilance-unknown");
		try {
			pullToRefresh(swipe);
			TestSupport.waitFor(() -> !swipe.isRefreshing());
		} finally {
			ICWebServicesConstantes.kFluxVN = flux;
		}
		// After the error reply, the cached object is the same instance and the view still shows
		// the previous details.
		assertSame(current, ICDataCache.vn);
		assertEquals("Rain-flood, thunderstorms : Gard 30\n", text(R.id.detailRougeTextView));
	}

	private ICBSFragment openBulletin() {
		startApp();
		main.findViewById(R.id.bsView).performClick();
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICBSFragment);
		return (ICBSFragment) main.getCurrentFragment();
	}

	private ICBSDetailPagerFragment page(ViewPager pager, int index) {
		return (ICBSDetailPagerFragment) pager.getAdapter().instantiateItem(pager, index);
	}

	@Test
	public void bulletinTickerShowsElementsByDayIntroductionAndSwipeablePages() {
		openBulletin();
		ListView list = view(R.id.bsListView);
		// The list wraps its adapter in a HeaderViewListAdapter because it has a header view, and
		// unwrapping gives the ICBSAdapter.
		ICBSAdapter adapter = (ICBSAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// one header for 6 November and its three elements, one for 7 November and its element
		assertEquals(6, adapter.getCount());
		assertEquals(1, adapter.getItemViewType(0));
		assertEquals(1, adapter.getItemViewType(4));
		assertEquals(874, adapter.getItem(5).getIdBSElement());
		assertEquals("Wednesday 6 November 2024", ((TextView) adapter.getView(0, null, list).findViewById(R.id.titreTextView)).getText().toString());
		assertEquals("Thursday 7 November 2024", ((TextView) adapter.getView(4, null, list).findViewById(R.id.titreTextView)).getText().toString());
		assertEquals("12h45", ((TextView) adapter.getView(3, null, list).findViewById(R.id.heureTextView)).getText().toString());

		// the header: the introduction page
		list.getAdapter().getView(0, null, list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof ICBSIntroductionFragment);
		assertEquals("Dégradation orageuse sur le quart sud-est", text(R.id.titreBSTextView));
		String html = shadowOf((WebView) view(R.id.contentWebView)).getLastLoadDataWithBaseURL().data;
		// The introduction page loads HTML containing the bulletin's text and its department map.
		assertTrue(html.contains("<b>parfois forts</b>") && html.contains(ICDataCache.bs.getCarteDpts()) && html.contains("goutte froide"));
		view(R.id.backImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// the third element of the first day, then a swipe to the next day's
		list.performItemClick(null, 4, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof ICBSDetailFragment);
		ViewPager pager = view(R.id.viewPager);
		assertEquals(2, pager.getCurrentItem());
		TextView date = page(pager, 2).getView().findViewById(R.id.dateTextView);
		// The element's date is shown with four leading spaces, the date and " at " with the time.
		assertEquals("    Wednesday 6 November 2024 at 12h45", date.getText().toString());
		// Page 3 is the next day's only element.
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		WebView content = page(pager, 3).getView().findViewById(R.id.contentWebView);
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Les orages quittent le Var"));
	}

	@Test
	public void bulletinSiteLinkAndSharing() {
		ICBSFragment bulletin = openBulletin();
		view(R.id.siteTextView).performClick();
		Intent browser = nextStarted();
		assertEquals(ICBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(bulletin.bs.getUrl(), browser.getStringExtra("url"));
		assertTrue(browser.getStringExtra("url").endsWith("/page/bs/87.html"));

		view(R.id.partagerTextView).performClick();
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", share.getType());
		assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Dégradation orageuse sur le quart sud-est"));
	}

	@Test
	public void bulletinPushOpensItsElementPage() {
		startApp();
		// A push of type "bs" with idelm 874 opens the detail pager at page 3, the page that
		// element has in the list.
		main.pushMessageReceive("{\"type\":\"bs\",\"idelm\":874}");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof ICBSDetailFragment);
		assertEquals(3, ((ViewPager) view(R.id.viewPager)).getCurrentItem());
	}

	@Test
	public void bulletinErrorReplyWithNothingCachedGoesBackHome() {
		startApp();
		// startApp may have filled the bulletin cache, so it is emptied again to force a download
		// that then fails.
		ICDataCache.bs = null;
		String flux = ICWebServicesConstantes.kFluxBS;
		ICWebServicesConstantes.kFluxBS = flux.replace("/get/bs", "/get/bs-unknown");
		List<Fragment> detached = new ArrayList<>();
		// The callback records every fragment detached from the activity's manager, and false
		// leaves out child fragment managers.
		main.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentDetached(FragmentManager fm, Fragment f) {
				detached.add(f);
			}
		}, false);
		try {
			main.findViewById(R.id.bsView).performClick();
			// The test waits until the bulletin screen has been removed after the error reply.
			TestSupport.waitFor(() -> !detached.isEmpty());
		} finally {
			ICWebServicesConstantes.kFluxBS = flux;
		}
		assertTrue(detached.get(0) instanceof ICBSFragment);
		// Only one entry is left in the history, home, so the bulletin screen was not kept.
		assertEquals(1, main.historyFragments.size());
		assertTrue(main.getCurrentFragment() instanceof ICAccueilV3Fragment);
	}
}
