/*
 * Robolectric tests that drive the news screens of ICMainActivity. openNews starts the activity,
 * clicks a side-menu entry and waits for three rows; openArticle builds on it by tapping a row and
 * waiting for ICActuDetailFragment. From the detail, the tests reach the comment list
 * (button1TextView) or the comment form (button2TextView). logIn writes account fields into
 * ICAppPreferences, and the tests call it after the article is open but before the comment button
 * is tapped. Every lookup through view() reads whatever fragment is current, so each one follows a
 * waitFor that confirms the expected screen.
 */
package fr.caldarix.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;


import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.caldarix.R;
import fr.caldarix.TestSupport;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.fragments.ICActuCommentairesFragment;
import fr.caldarix.fragments.ICActuCommenterFragment;
import fr.caldarix.fragments.ICActuDetailFragment;
import fr.caldarix.fragments.ICActuFragment;
import fr.caldarix.sqlite.ICActuDAO;
import fr.caldarix.sqlite.QueriesLibrary;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.webservices.ICWebServicesConstantes;

/** News: the list from the side menu, the reader, its comments and commenting. */
@RunWith(RobolectricTestRunner.class)
public class ICActuTest {

	/**
	 * Assigned only in openNews, so view() and logIn need openNews or openArticle to have run
	 * first, or they throw a NullPointerException.
	 */
	private ICMainActivity main;

	@BeforeClass
	public static void api() {
		// Runs once per class, before any test.
		TestSupport.api();
	}

	/** Side menu entry 8, then waits for the list of the news the stand-in serves. */
	private ListView openNews() {
		// startMain returns the activity that the waits and lookups below query.
		main = TestSupport.startMain();
		// The menu entry is picked by position (index 8, the ninth child), so any change to the
		// menu order changes which screen opens.
		main.reloadMenu();
		((android.view.ViewGroup) main.findViewById(R.id.menuItemsLayout)).getChildAt(8).performClick();
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICActuFragment);
		ListView list = main.getCurrentFragment().getView().findViewById(R.id.actusListView);
		// The count must be exactly 3; the row ids in openArticle's comment and the DAO check in
		// menuListsTheStoredNews rely on it.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		return list;
	}

	/** Taps a news row (0: id 303, no comment; 1: id 302, commented below; 2: id 301, one comment). */
	private ICActuDetailFragment openArticle(int row) {
		ListView list = openNews();
		// getView builds a real row view for the click listener; the same value is passed as both
		// position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICActuDetailFragment);
		return (ICActuDetailFragment) main.getCurrentFragment();
	}

	private View view(int id) {
		// The fragment is read again on each call, so a view fetched before a navigation can
		// belong to a screen that is gone.
		return main.getCurrentFragment().getView().findViewById(id);
	}

	private void logIn(int idCompte) {
		// logIn uses the activity as its context, which is why it cannot run before openNews.
		ICAppPreferences prefs = new ICAppPreferences(main);
		prefs.saveCompteIdCompte(idCompte);
		prefs.saveCompteUsername("demo");
		// Values derive from the id: 1 gives user unique "u1" and salt "s1"; the username is
		// "demo" for every id.
		prefs.saveCompteUserUnique("u" + idCompte);
		prefs.saveCompteSalt2("s" + idCompte);
	}

	/** A pull on the list: SwipeRefreshLayout hands it to its listener. */
	static void pull(SwipeRefreshLayout swipe) {
		try {
			// The listener is reached through the private mListener field, and onRefresh is called
			// directly, so no touch events are needed. A missing field becomes an AssertionError
			// through the catch below.
			java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
			f.setAccessible(true);
			((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
		} catch (ReflectiveOperationException e) {
			// Static and package-visible, so ICPhotoliveTest reuses it for its own pull.
			throw new AssertionError(e);
		}
	}

	@Test
	public void menuListsTheStoredNews() {
		ListView list = openNews();
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Premières neiges dans les Alpes", ((TextView) row.findViewById(R.id.titreTextView)).getText().toString());
		// The DAO returns the same three rows the list shows, so the loaded news were stored as
		// well as displayed.
		assertEquals(3, ICActuDAO.getActus(0, 50, main).size());
	}

	@Test
	public void readerSwipesAndShares() {
		// Row 0 (id 303) is opened, yet the pager holds all three news.
		ICActuDetailFragment detail = openArticle(0);
		ViewPager pager = (ViewPager) view(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		// Running the main looper lets the page change refresh the header. Page 2 is id 301, whose
		// single comment makes the count "1".
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", ((TextView) view(R.id.notifTextView)).getText().toString());

		view(R.id.button3TextView).performClick();
		// The share intent is polled with peek, then consumed with getNextStartedActivity.
		TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The text must name article 301, the page shown, not 303, the one opened. The text itself
		// is the assertion message.
		assertTrue(text, text.contains("Un automne doux sur la moitié sud") && text.contains("/page/actu/301.html"));
		// Sharing leaves the detail fragment attached.
		assertTrue(detail.isAdded());
	}

	@Test
	public void commentsOfAnArticle() {
		openArticle(2);
		view(R.id.button1TextView).performClick();
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICActuCommentairesFragment);
		ListView list = (ListView) view(R.id.commentairesListView);
		// The last row is read because article 301 has exactly one comment.
		View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals("demo", ((TextView) row.findViewById(R.id.pseudoTextView)).getText().toString());
		assertEquals("Il fait encore 20 °C à Lyon !", ((TextView) row.findViewById(R.id.textTextView)).getText().toString());
	}

	@Test
	public void commentIsPostedThenShown() {
		openArticle(1);
		logIn(1);
		// The header count before sending, parsed as an int so the +1 below can be checked.
		int before = Integer.parseInt(((TextView) view(R.id.notifTextView)).getText().toString());
		view(R.id.button2TextView).performClick();
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICActuCommenterFragment);
		((EditText) view(R.id.commentaireEditText)).setText("Mistral glacial ce matin");
		view(R.id.envoyerTextView).performClick();
		String ok = main.getString(R.string.votre_commentaire_a_ete_envoye_avec_succes);
		TestSupport.waitFor(() -> ok.equals(TestSupport.latestMessage()));
		// waitForTasks lets the send's background work finish before the dialog is closed.
		TestSupport.waitForTasks();
		// The negative button closes the dialog that carried the success message; only after that
		// does the detail screen come back.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICActuDetailFragment);
		assertEquals("" + (before + 1), ((TextView) view(R.id.notifTextView)).getText().toString());

		view(R.id.button1TextView).performClick();
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICActuCommentairesFragment);
		ListView list = (ListView) view(R.id.commentairesListView);
		// The new comment is row 0, so the list puts the newest comment first.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Mistral glacial ce matin", ((TextView) row.findViewById(R.id.textTextView)).getText().toString());
	}

	@Test
	public void commentSentAfterLeavingTheFormStillUpdatesTheArticle() {
		ICActuDetailFragment detail = openArticle(1);
		logIn(1);
		int before = Integer.parseInt(((TextView) view(R.id.notifTextView)).getText().toString());
		view(R.id.button2TextView).performClick();
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICActuCommenterFragment);
		((EditText) view(R.id.commentaireEditText)).setText("Grêle à Lyon");
		// The form is kept so the test can prove it was detached after going back.
		ICActuCommenterFragment form = (ICActuCommenterFragment) main.getCurrentFragment();
		view(R.id.envoyerTextView).performClick();
		main.back(false); // back while the comment is on its way
		// Idling runs the back transaction; a null getActivity means the form is no longer
		// attached.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(form.getActivity());
		TestSupport.waitForTasks();
		// The reply that arrives after leaving does not navigate away: the same detail instance
		// stays current and still gains one comment.
		assertEquals(detail, main.getCurrentFragment());
		assertEquals("" + (before + 1), ((TextView) view(R.id.notifTextView)).getText().toString());
	}

	@Test
	public void commentNeedsAnAccountAndAText() {
		ICActuDetailFragment detail = openArticle(1);
		// No logIn here, so the tap only asks to log in; the message is checked at once, without
		// waiting.
		view(R.id.button2TextView).performClick();
		assertEquals(main.getString(R.string.souhaitez_vous_vous_connecter_pour_poster_un_commentaire), TestSupport.latestMessage());
		assertEquals(detail, main.getCurrentFragment());

		// "yes": the login screen, then back on this article's comment form
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) view(R.id.loginEditText)).setText("demo");
		((EditText) view(R.id.passwordEditText)).setText("demo1234");
		view(R.id.connexionTextView).performClick();
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICActuCommenterFragment);
		TestSupport.waitForTasks();
		// The second-to-last history entry is the same detail instance, so the form is stacked on
		// this article.
		assertEquals(detail, main.getHistoryFragments().get(main.getHistoryFragments().size() - 2));
		view(R.id.envoyerTextView).performClick();
		// An empty text is refused with a message before any sending.
		assertEquals(main.getString(R.string.merci_de_saisir_un_message_), TestSupport.latestMessage());
	}

	@Test
	public void refusedCommentIsReported() {
		openArticle(1);
		logIn(3); // account still waiting for its e-mail check: the server answers KO
		view(R.id.button2TextView).performClick();
		TestSupport.waitFor(() -> main.getCurrentFragment() instanceof ICActuCommenterFragment);
		((EditText) view(R.id.commentaireEditText)).setText("Refusé");
		view(R.id.envoyerTextView).performClick();
		String error = main.getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
		TestSupport.waitFor(() -> error.equals(TestSupport.latestMessage()));
		// Waiting for tasks keeps the failed request from running on after the test ends.
		TestSupport.waitForTasks();
	}

	@Test
	public void articleWithoutCommentsSaysSo() {
		// Row 0 is id 303, which has no comments; the message is shown at once and the detail
		// stays current.
		ICActuDetailFragment detail = openArticle(0);
		view(R.id.button1TextView).performClick();
		assertEquals(main.getString(R.string.cet_article_n_a_pas_encore_ete_commente), TestSupport.latestMessage());
		assertEquals(detail, main.getCurrentFragment());
	}

	@Test
	public void newsCountingCommentsWithoutTheirListIsStored() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// No activity is started; the database is opened directly on the application context.
		QueriesLibrary.open(c);
		// nb_commentaires is 2, but the item carries no list of comments; saving must still store
		// the news.
		ICActuDAO.saveActus(new JSONArray("[{\"id\":401,\"titre\":\"Orages\",\"nb_commentaires\":2}]"), c);
		assertEquals("Orages", ICActuDAO.getActus(0, 50, c).get(0).getTitre());
	}

	@Test
	public void failedRefreshKeepsTheStoredNews() {
		ListView list = openNews();
		String url = ICWebServicesConstantes.kFluxActu;
		// kFluxActu is static. The feed URL is pointed at a path the server does not serve, and
		// the finally block restores it even when an assertion fails, so later tests use the real
		// feed.
		ICWebServicesConstantes.kFluxActu = url.replace("/get/actualites", "/get/inconnu");
		try {
			SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.swipe_container);
			// Refreshing is set first, so waiting for it to turn off detects the end of the pull.
			swipe.setRefreshing(true);
			Object before = list.getAdapter();
			pull(swipe);
			TestSupport.waitFor(() -> !swipe.isRefreshing());
			// A new adapter instance still holding three rows shows that the failed refresh
			// rebuilt the list from the stored news.
			assertTrue(before != list.getAdapter());
			assertEquals(3, list.getAdapter().getCount());
		} finally {
			ICWebServicesConstantes.kFluxActu = url;
		}
	}
}
