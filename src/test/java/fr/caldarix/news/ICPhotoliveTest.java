/*
 * Robolectric tests for the photo feed, its slideshow, likes and the list of likers. openFeed
 * writes account fields for an id into ICAppPreferences, opens a side-menu entry and waits for the
 * photos; openPhoto finds a photo by title in that feed and opens the slideshow. tapLike waits for
 * the reply's message and closes its dialog, so each like finishes before the next action. The
 * comments on the tests explain how the account ids behave: 0 means no account and 3 is refused by
 * the server, while 1 and 2 have their likes accepted.
 */
package fr.caldarix.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.caldarix.R;
import fr.caldarix.TestSupport;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.fragments.ICCompteFragment;
import fr.caldarix.fragments.ICOPostObservationsFragment;
import fr.caldarix.fragments.ICPLDiaporamaFragment;
import fr.caldarix.fragments.ICPLUsersFragment;
import fr.caldarix.fragments.ICPhotoliveFragment;
import fr.caldarix.models.ICPL;
import fr.caldarix.sqlite.ICPLDAO;
import fr.caldarix.utils.ICAppPreferences;

/** Photo-live: the feed from the side menu, the slideshow with likes, the likers. */
@RunWith(RobolectricTestRunner.class)
public class ICPhotoliveTest {

	/**
	 * Set by openFeed, which every test reaches first.
	 */
	private ICMainActivity main;

	@BeforeClass
	public static void api() {
		TestSupport.api();
	}

	private View view(int id) {
		return main.getCurrentFragment().getView().findViewById(id);
	}

	private String text(int id) {
		// Casts, so it only works on ids that belong to TextViews.
		return ((TextView) view(id)).getText().toString();
	}

	/** Side menu entry 9, logged in as idCompte (0: no account), then waits for the photos. */
	private AbsListView openFeed(int idCompte, int listId) {
		main = TestSupport.startMain();
		ICAppPreferences prefs = new ICAppPreferences(main);
		// Id 0 is stored as well, as "u0" and "s0"; the tests use it as the logged-out case. No
		// username is written here.
		prefs.saveCompteIdCompte(idCompte);
		prefs.saveCompteUserUnique("u" + idCompte);
		prefs.saveCompteSalt2("s" + idCompte);
		main.reloadMenu();
		((android.view.ViewGroup) main.findViewById(R.id.menuItemsLayout)).getChildAt(9).performClick();
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICPhotoliveFragment);
		// AbsListView covers both the portrait ListView and the landscape GridView; listId selects
		// which one to wait on.
		AbsListView list = (AbsListView) view(listId);
		// The wait needs at least three items, not an exact count; the tests compare the size with
		// the DAO instead.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
		return list;
	}

	/** Taps the feed's photo with this title and returns the slideshow it opens. */
	private ICPLDiaporamaFragment openPhoto(int idCompte, String titre) {
		AbsListView list = openFeed(idCompte, R.id.plListView);
		// Items are matched on getTitre, so the first item with that title is opened.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (titre.equals(((ICPL) list.getAdapter().getItem(i)).getTitre())) {
				// No row view is passed, only the position and id.
				list.performItemClick(null, i, i);
				TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICPLDiaporamaFragment);
				// The slideshow must open on the tapped photo, not just on the feed's first page.
				assertEquals(titre, text(R.id.titrePLTextView));
				return (ICPLDiaporamaFragment) main.getCurrentFragment();
			}
		}
		// Reached only when no item in the adapter has the title.
		throw new AssertionError("no photo " + titre);
	}

	/** Taps the heart and waits for the reply's dialog, which it closes. */
	private void tapLike(String expected) {
		view(R.id.likeImageView).performClick();
		TestSupport.waitFor(() -> expected.equals(TestSupport.latestMessage()));
		// The dialog is closed with its negative button, the one the other like tests also use to
		// dismiss a reply.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void feedFromMenuIsAListWithPullToRefreshAndPostButton() {
		AbsListView list = openFeed(0, R.id.plListView);
		assertEquals(View.VISIBLE, view(R.id.swipe_container).getVisibility());
		assertEquals(View.GONE, view(R.id.swipe_container_grid).getVisibility());
		// The feed shows as many items as the DAO returns for the range 0 to 100.
		assertEquals(ICPLDAO.getPL(0, 100, main).size(), list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The subtitle must end in a number in brackets, for example "Lyon (3)".
		assertTrue(((TextView) row.findViewById(R.id.sousTitreTextView)).getText().toString().matches(".+ \\(\\d+\\)"));

		SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.swipe_container);
		Object before = list.getAdapter();
		// Refreshing is set before the pull, so the wait can detect its end; a new adapter
		// instance shows the data was reloaded.
		swipe.setRefreshing(true);
		ICActuTest.pull(swipe);
		TestSupport.waitFor(() -> !swipe.isRefreshing() && list.getAdapter() != before);

		view(R.id.publierActionButton).performClick();
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICOPostObservationsFragment);
		// The post button opens the observation form with fromPhotolive set.
		assertTrue(((ICOPostObservationsFragment) main.getCurrentFragment()).fromPhotolive);
	}

	@Test
	@Config(qualifiers = "land")
	public void feedInLandscapeIsAGrid() {
		AbsListView grid = openFeed(0, R.id.plGridView);
		assertEquals(View.GONE, view(R.id.swipe_container).getVisibility());
		// In landscape the portrait ListView gets no adapter; only the grid is filled.
		assertEquals(null, ((ListView) view(R.id.plListView)).getAdapter());
		assertEquals(ICPLDAO.getPL(0, 100, main).size(), grid.getAdapter().getCount());
	}

	@Test
	public void slideshowLikeThenUnlike() {
		// With account 2 this photo starts with no likes.
		openPhoto(2, "Brume sur la Seine");
		String first = main.getString(R.string.soyez_le_premier_a_aimer_cette_photo);
		assertEquals(first, text(R.id.nbLikesTextView));
		String thanks = main.getString(R.string.merci_pour_votre_participation);
		tapLike(thanks);
		assertEquals("1 " + main.getString(R.string.personne_aime_ca), text(R.id.nbLikesTextView));
		// A second tap removes the like, and the text goes back to the no-likes message.
		tapLike(thanks);
		assertEquals(first, text(R.id.nbLikesTextView));

		ViewPager pager = (ViewPager) view(R.id.viewPager);
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		// Idling applies the page change; the title then belongs to the next photo.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!"Brume sur la Seine".equals(text(R.id.titrePLTextView)));
	}

	@Test
	public void likeNeedsAnAccount() {
		ICPLDiaporamaFragment slideshow = openPhoto(0, "Mont-Blanc enneigé");
		view(R.id.likeImageView).performClick();
		assertEquals(main.getString(R.string.souhaitez_vous_vous_connecter_pour_liker_cette_photo), TestSupport.latestMessage());
		// Only the positive answer is tested; it opens the account screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICCompteFragment);
		// backFragment holds the slideshow instance, the screen the account screen refers back to.
		assertEquals(slideshow, ((ICCompteFragment) main.getCurrentFragment()).backFragment);
	}

	@Test
	public void refusedLikeKeepsTheCount() {
		openPhoto(3, "Mont-Blanc enneigé"); // account still waiting for its e-mail check: the server answers KO
		// The count text is kept so the refused like can be shown to change nothing.
		String before = text(R.id.nbLikesTextView);
		tapLike(main.getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement));
		assertEquals(before, text(R.id.nbLikesTextView));
	}

	/** Back without the animation, so the fragment is removed at once. */
	private void back() {
		main.back(false);
		// Executing the pending transactions removes the fragment now instead of on a later looper
		// pass.
		main.getSupportFragmentManager().executePendingTransactions();
	}

	@Test
	public void slideshowLeftWhileTheLikeIsSentDoesNotCrash() {
		openPhoto(3, "Brume sur la Seine"); // the server refuses this account's likes, so no count changes
		view(R.id.likeImageView).performClick();
		// The back is handed to TestSupport.leaveOnceRequestsEnd; after all tasks end, the feed
		// must be current, with no exception thrown.
		TestSupport.leaveOnceRequestsEnd(this::back);
		TestSupport.waitForTasks();
		assertTrue(main.getCurrentFragment() instanceof ICPhotoliveFragment);
	}

	@Test
	public void likersLeftWhileAMembersPhotosLoadDoesNotCrash() {
		// Account 2 likes this photo, so the liker list below has a row to tap.
		openPhoto(2, "Mont-Blanc enneigé");
		tapLike(main.getString(R.string.merci_pour_votre_participation));
		view(R.id.nbLikesTextView).performClick();
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICPLUsersFragment);
		ListView users = (ListView) view(R.id.usersListView);
		// Tapping the first liker starts loading their photos; the back below happens during that
		// load.
		users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
		TestSupport.leaveOnceRequestsEnd(this::back);
		TestSupport.waitForTasks();
		assertTrue(main.getCurrentFragment() instanceof ICPLDiaporamaFragment);
	}

	@Test
	public void likersLeadToTheirPhotos() {
		openPhoto(1, "Arcus sur Lyon");
		tapLike(main.getString(R.string.merci_pour_votre_participation));
		view(R.id.nbLikesTextView).performClick();
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICPLUsersFragment);
		ListView users = (ListView) view(R.id.usersListView);
		// Exactly one liker, the account that just liked.
		assertEquals(1, users.getAdapter().getCount());
		View row = users.getAdapter().getView(0, null, users);
		assertEquals("demo", ((TextView) row.findViewById(R.id.userTextView)).getText().toString());

		users.performItemClick(row, 0, 0);
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICPLDiaporamaFragment);
		boolean brume = false;
		// Every photo in the opened slideshow must belong to "demo"; brume collects, across the
		// loop, whether one of them is a photo other than the liked one.
		for (ICPL pl : ((ICPLDiaporamaFragment) main.getCurrentFragment()).arrayOfPL) {
			assertEquals("demo", pl.getPseudo());
			brume |= "Brume sur la Seine".equals(pl.getTitre());
		}
		assertTrue(brume);
	}
}
