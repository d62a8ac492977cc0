/*
 * Shows a swipeable full-screen slideshow of ICPL photo entries. Each entry has a top overlay with
 * its like count and a like/unlike button, and a bottom overlay with its metadata. The caller sets
 * arrayOfPL and currentIndex before the view is built; initViews then builds the pager from each
 * entry's photo URL and fills both overlays, and the page-change listener keeps currentIndex and
 * the overlays in step with the shown page. Liking or unliking starts a background task that calls
 * the web service, re-downloads a page of entries into local storage, shows a result dialog, and
 * then calls refreshCurrentPL to redraw the top overlay from the stored copy.
 */
package fr.caldarix.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.imageslider.IRFullScreenImageAdapter;
import fr.caldarix.models.ICPL;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.sqlite.ICPLDAO;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.webservices.ICPLWebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment PLDiaporama
 */
public class ICPLDiaporamaFragment extends Fragment {

    /**
     * Host activity, cast in onAttach; the tasks pass it to the web services and the back button
     * calls it.
     */
    private ICMainActivity activity;

    /**
     * Entries shown by the slideshow, one page per entry in list order; must be set before
     * onActivityCreated, because initViews iterates it right away.
     */
    public ArrayList<ICPL> arrayOfPL;
    /**
     * Index of the displayed entry; it must be valid for arrayOfPL when the view is built and is
     * updated on every page selection. The like/unlike actions, the tasks and refreshCurrentPL all
     * read it to pick their entry.
     */
    public int currentIndex;

    private RelativeLayout bottomLayout;
    private RelativeLayout topLayout;
    private LinearLayout top2Layout;
    private ScrollView bottomScrollView;

    private TextView posteParTextView;
    private TextView titrePLTextView;
    private TextView dateLieuTextView;
    private TextView descriptionTextView;
    private TextView appareilTextView;
    private TextView expositionTextView;
    private TextView ouvertureTextView;
    private TextView focaleTextView;
    private TextView isoTextView;
    private TextView nbLikesTextView;
    private ImageView likeImageView;

    private ViewPager viewPager;

    /**
     * True while the overlays are hidden; clickOnViewPager flips it together with the visibility.
     */
    private boolean menuHidden;

    private LinearLayout navLayout;

    /**
     * Shared by likeAction and unlikeAction; the task's onPostExecute dismisses whichever dialog
     * was created last.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the fragment is attached to any other activity type.
        this.activity = (ICMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diaporama_pl, container, false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Runs after onCreateView, so getView() is available; initViews must come first because
        // initActions attaches listeners to viewPager and nbLikesTextView, which initViews looks
        // up.
        initViews();
        initActions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-binds the back button every time the fragment comes back to the foreground, for
        // example after returning from a pushed fragment.
        loadActionBar();
    }

    /**
     * Méthode permettant de charger la bar d'action.
     */
    private void loadActionBar() {

        TextView titreActionBarText = (TextView) getView().findViewById(R.id.fragmentTitleTextView);
        ImageView backImage = (ImageView) getView().findViewById(R.id.backImageView);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });
    }

    /**
     * Méthode permettant l'initialisation des vues.
     */
    public void initViews() {
        // Views
        navLayout = (LinearLayout) getView().findViewById(R.id.navLayout);

        // ViewPager
        viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
        // One URL per entry in the same order, so a pager position is also an index into
        // arrayOfPL.
        ArrayList<String> arrayOfImages = new ArrayList<String>();
        for (ICPL pl : this.arrayOfPL) {
            arrayOfImages.add(pl.getPhotoUrl());
        }
        IRFullScreenImageAdapter adapter = new IRFullScreenImageAdapter(getActivity(), arrayOfImages);
        // Gives the adapter a reference back to this fragment.
        adapter.fragment = this;
        viewPager.setAdapter(adapter);
        // No page listener exists yet (initActions adds it), so this jump fires no onPageSelected;
        // that is why the overlays are loaded explicitly below.
        viewPager.setCurrentItem(this.currentIndex);

        // TextViews
        this.posteParTextView = (TextView) getView().findViewById(R.id.posteParTextView);
        this.titrePLTextView = (TextView) getView().findViewById(R.id.titrePLTextView);
        this.dateLieuTextView = (TextView) getView().findViewById(R.id.dateLieuTextView);
        this.descriptionTextView = (TextView) getView().findViewById(R.id.descriptionTextView);
        this.appareilTextView = (TextView) getView().findViewById(R.id.appareilTextView);
        this.expositionTextView = (TextView) getView().findViewById(R.id.expositionTextView);
        this.ouvertureTextView = (TextView) getView().findViewById(R.id.ouvertureTextView);
        this.focaleTextView = (TextView) getView().findViewById(R.id.focaleTextView);
        this.isoTextView = (TextView) getView().findViewById(R.id.isoTextView);

        // ScrollViews
        this.bottomScrollView = (ScrollView) getView().findViewById(R.id.bottomScrollView);

        // TextViews - Top
        this.nbLikesTextView = (TextView) getView().findViewById(R.id.nbLikesTextView);

        // Images
        this.likeImageView = (ImageView) getView().findViewById(R.id.likeImageView);

        // RelativeLayouts
        this.bottomLayout = (RelativeLayout) getView().findViewById(R.id.bottomLayout);
        this.topLayout = (RelativeLayout) getView().findViewById(R.id.topLayout);

        // LinearLayouts
        this.top2Layout = (LinearLayout) getView().findViewById(R.id.top2Layout);

        // Fills both overlays for the starting entry, because the listener will only react to
        // later page changes.
        loadBottomViewWithPL(this.arrayOfPL.get(this.currentIndex));
        loadTopViewWithPL(this.arrayOfPL.get(this.currentIndex));

        showTopAndBottomLayout();
        // Matches the visible state just set, so the first tap in clickOnViewPager hides the
        // overlays.
        this.menuHidden = false;
    }

    /**
     * Méthode permettant d'afficher le menu.
     */
    public void showTopAndBottomLayout() {
        // All five views are switched together; hideTopAndBottomLayout is the exact mirror, and
        // navLayout is part of the set.
        this.bottomLayout.setVisibility(View.VISIBLE);
        this.topLayout.setVisibility(View.VISIBLE);
        this.top2Layout.setVisibility(View.VISIBLE);
        this.bottomScrollView.setVisibility(View.VISIBLE);
        this.navLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Méthode permettant de cacher le menu.
     */
    public void hideTopAndBottomLayout() {
        this.bottomLayout.setVisibility(View.GONE);
        this.topLayout.setVisibility(View.GONE);
        this.top2Layout.setVisibility(View.GONE);
        this.bottomScrollView.setVisibility(View.GONE);
        this.navLayout.setVisibility(View.GONE);
    }

    /**
     * Méthode permettant d'initialiser les actions.
     */
    public void initActions() {
        // Only onPageSelected does work here.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Stored before the reload so that like, unlike and the likes list act on the page
                // now shown.
                currentIndex = position;
                ICPL pl = arrayOfPL.get(position);
                loadTopViewWithPL(pl);
                loadBottomViewWithPL(pl);
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        nbLikesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Brings the nav bar back in case the overlays were hidden by a tap, since
                // hideTopAndBottomLayout also hides navLayout.
                navLayout.setVisibility(View.VISIBLE);

                ICPLUsersFragment fragment = new ICPLUsersFragment();
                // Hands over the entry currently displayed so the pushed screen lists who liked
                // it.
                fragment.pl = arrayOfPL.get(currentIndex);
                ((ICMainActivity) getActivity()).pushFragment(fragment, true);
            }
        });
    }

    /**
     * Méthode permettant de réagir lors d'un clic sur le ViewPager.
     */
    public void clickOnViewPager() {
        // Toggles between the two states; each tap inverts both the flag and the visibility of
        // every overlay view.
        if (this.menuHidden) {
            this.menuHidden = false;
            showTopAndBottomLayout();
        }
        else {
            this.menuHidden = true;
            hideTopAndBottomLayout();
        }
    }

    /**
     * Méthode permettant de relancer l'action Like.
     */
    public void refreshView() {
        // Re-runs the whole like path, which checks the stored account again and, if one is set
        // now, sends the like.
        likeAction();
    }

    /**
     * Méthode permettant l'action Unlike.
     */
    public void unlikeAction() {
        // The progress dialog is shown before the local read and the request, and stays up until
        // onPostExecute.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.connexion_en_cours));
        progressDialog.show();

        ICPL pl = arrayOfPL.get(currentIndex);

        // Copies the stored like list into the in-memory entry before sending. After the task
        // saves fresh data, refreshCurrentPL compares list sizes against this baseline, so a like
        // removed on the server shows up as a size difference. The code assumes the DAO returns an
        // entry for this id.
        ICPL plTmp = ICPLDAO.getPLForId(pl.getIdPL(), getActivity());
        pl.setArrayOfLikes(plTmp.getArrayOfLikes());
        DownloadUnlike task = new DownloadUnlike();
        task.startTask();
    }

    /**
     * Méthode permettant l'action Like.
     */
    public void likeAction() {
        ICAppPreferences prefs = new ICAppPreferences(getActivity());
        // An id of 0 is treated as no account; in that case a dialog offers to open the account
        // screen instead of sending the like.
        int compteId = prefs.compteIdCompte();
        if (compteId != 0) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.connexion_en_cours));
            progressDialog.show();
            DownloadLike task = new DownloadLike();
            task.startTask();
        }
        else {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.like));
            alertDialog.setMessage(getString(R.string.souhaitez_vous_vous_connecter_pour_liker_cette_photo));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.NON), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OUI), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ICCompteFragment fragment = new ICCompteFragment();
                    // The account screen gets a reference to this fragment before it is pushed.
                    fragment.backFragment = ICPLDiaporamaFragment.this;
                    ((ICMainActivity) getActivity()).pushFragment(fragment, true);
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Méthode permettant de charger le top avec l'objet PL.
     *
     * @param pl
     */
    public void loadTopViewWithPL(ICPL pl) {
        // The count picks the wording: 3 gives "3 " plus the plural text, 1 gives the singular
        // text, and 0 or any lower value shows the invitation to be first.
        if (pl.getNbLikes() > 1) {
            this.nbLikesTextView.setText(pl.getNbLikes() + " " + getString(R.string.personnes_aiment_ca));
        }
        else if (pl.getNbLikes() == 1) {
            this.nbLikesTextView.setText("1 " + getString(R.string.personne_aime_ca));
        }
        else {
            this.nbLikesTextView.setText(getString(R.string.soyez_le_premier_a_aimer_cette_photo));
        }

        // The listener and icon are replaced on every load, so the button always acts on the
        // hasLiked state of the entry on screen: unlike if already liked, like otherwise.
        if (pl.isHasLiked()) {
            this.likeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unlikeAction();
                }
            });
            this.likeImageView.setImageResource(R.drawable.unlike);
        }
        else {
            this.likeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    likeAction();
                }
            });
            this.likeImageView.setImageResource(R.drawable.like);
        }
    }

    /**
     * Méthode permettant de charger le bottom avec l'objet PL.
     *
     * @param pl
     */
    public void loadBottomViewWithPL(ICPL pl) {

        // Charge la date
        SimpleDateFormat sdfUrl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Stays null if the stored date does not match the pattern, which drops the time from the
        // date/place line.
        Date date = null;

        try {
            date = sdfUrl.parse(pl.getDatePrise());
        }
        catch (ParseException e) {
            date = null;
        }

        // Only the time of day is shown: a value of 14:05:00 formats as 14h05.
        SimpleDateFormat sdf = new SimpleDateFormat("HH'h'mm", Locale.getDefault());

        // Empty and null titles both collapse the view with GONE so it takes no space; the same
        // pattern repeats for every optional field below.
        if (pl.getTitre() != null && pl.getTitre().length() > 0) {
            this.titrePLTextView.setText(pl.getTitre());
            this.titrePLTextView.setVisibility(View.VISIBLE);
        }
        else {
            this.titrePLTextView.setText("");
            this.titrePLTextView.setVisibility(View.GONE);
        }

        // Lieu and departement are used without null checks. The department is appended only when
        // the place is non-empty; for example "Lyon" and "69" with 14:05 give "Lyon (69), 14h05",
        // while an empty place gives just "14h05".
        String dateLieu = pl.getLieu();

        if (dateLieu.length() > 0 && pl.getDepartement().length() > 0) {
            dateLieu += " (";
            dateLieu += pl.getDepartement();
            dateLieu += ")";
        }

        if (date != null) {
            if (dateLieu.length() > 0) {
                dateLieu += ", ";
            }
            dateLieu += sdf.format(date);
        }

        this.dateLieuTextView.setText(dateLieu);

        // The literal text "null" counts as a missing pseudo, just like null or an empty string.
        if (pl.getPseudo() != null && pl.getPseudo().length() > 0 && !pl.getPseudo().equals("null")) {
            this.posteParTextView.setText(getString(R.string.poste_par) + " " + pl.getPseudo());
            this.posteParTextView.setVisibility(View.VISIBLE);
        }
        else {
            this.posteParTextView.setText("");
            this.posteParTextView.setVisibility(View.GONE);
        }


        if (pl.getDescription() != null && pl.getDescription().length() > 0) {
            // The description is parsed as HTML, so markup in it is rendered rather than shown as
            // text.
            this.descriptionTextView.setText(Html.fromHtml(pl.getDescription()));
            this.descriptionTextView.setVisibility(View.VISIBLE);
        }
        else {
            this.descriptionTextView.setText("");
            this.descriptionTextView.setVisibility(View.GONE);
        }

        if (pl.getAppareil() != null && pl.getAppareil().length() > 0) {
            this.appareilTextView.setText(pl.getAppareil());
            this.appareilTextView.setVisibility(View.VISIBLE);
        }
        else {
            this.appareilTextView.setText("");
            this.appareilTextView.setVisibility(View.GONE);
        }

        if (pl.getExposition() != null && pl.getExposition().length() > 0) {
            // Each technical field is prefixed with its localized label, giving for example "label
            // : value".
            this.expositionTextView.setText(getString(R.string.exposition) + " : " + pl.getExposition());
            this.expositionTextView.setVisibility(View.VISIBLE);
        }
        else {
            this.expositionTextView.setText("");
            this.expositionTextView.setVisibility(View.GONE);
        }

        if (pl.getOuverture() != null && pl.getOuverture().length() > 0) {
            this.ouvertureTextView.setText(getString(R.string.ouverture) + " : " + pl.getOuverture());
            this.ouvertureTextView.setVisibility(View.VISIBLE);
        }
        else {
            this.ouvertureTextView.setText("");
            this.ouvertureTextView.setVisibility(View.GONE);
        }

        if (pl.getFocale() != null && pl.getFocale().length() > 0) {
            this.focaleTextView.setText(getString(R.string.focale) + " : " + pl.getFocale());
            this.focaleTextView.setVisibility(View.VISIBLE);
        }
        else {
            this.focaleTextView.setText("");
            this.focaleTextView.setVisibility(View.GONE);
        }

        if (pl.getIso() != null && pl.getIso().length() > 0) {
            this.isoTextView.setText(getString(R.string.sensibilite) + " : " + pl.getIso());
            this.isoTextView.setVisibility(View.VISIBLE);
        }
        else {
            this.isoTextView.setText("");
            this.isoTextView.setVisibility(View.GONE);
        }

        // Scrolls back to the top so a newly selected entry's metadata does not open mid-scroll.
        this.bottomScrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Méthode permettant de rafraîchir le PL courrant.
     */
    public void refreshCurrentPL() {
        // Reloads the displayed entry from local storage after a task has saved fresh data.
        ICPL pl = this.arrayOfPL.get(this.currentIndex);
        ICPL plTmp = ICPLDAO.getPLForId(pl.getIdPL(), getActivity());

        // Updates only when the like list sizes differ. For example, 2 likes in memory and 3
        // stored copies hasLiked, the count and the list, then redraws the top overlay; with equal
        // sizes, as after a failed request, nothing changes.
        if (pl.getArrayOfLikes().size() != plTmp.getArrayOfLikes().size()) {
            pl.setHasLiked(plTmp.isHasLiked());
            pl.setNbLikes(plTmp.getNbLikes());
            pl.setArrayOfLikes(plTmp.getArrayOfLikes());
            loadTopViewWithPL(pl);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores navLayout so the nav bar is not left hidden when the slideshow is closed while
        // its overlays are hidden.
        navLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Classe permettant de réaliser une tache asynchrone : DownloadUnlike
     */
    public class DownloadUnlike extends ICAsyncTask {

        /** ResultFlux */
        public ICResultFlux resultFlux;
        /**
         * resultFlux holds the unlike response and drives the message; resultFluxPL holds the
         * refreshed page of entries that is written to local storage.
         */
        public ICResultFlux resultFluxPL;


        @Override
        protected Void doInBackground(Void... arg0) {

            // Both requests run in sequence on the background thread; the second call, with
            // arguments 0 and 60, fetches the data that refreshCurrentPL later compares against.
            this.resultFlux = ICPLWebServices.unlikePhoto(arrayOfPL.get(currentIndex).getIdPL(), activity);
            this.resultFluxPL = ICPLWebServices.getPLforPage(0, 60, activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The user may have left the slideshow while the requests ran.
            if (getActivity() == null) {
                return;
            }

            // Local storage is written only for an "OK" status with a data array, and before
            // refreshCurrentPL runs, so the refresh reads the updated copy.
            if (this.resultFluxPL != null) {
                if (this.resultFluxPL.getStatus() != null && this.resultFluxPL.getStatus().equals("OK")) {
                    if (this.resultFluxPL.getDataArray() != null) {
                        ICPLDAO.savePL(this.resultFluxPL.getDataArray(), getActivity());
                    }
                }
            }

            // Dismissed only after the save, so the progress dialog also covers the local write.
            progressDialog.dismiss();

            String msg;
            // Thanks are shown only when the unlike call returned status "OK"; a null response or
            // any other status gives the generic error message.
            if (this.resultFlux != null) {
                if (this.resultFlux.getStatus() != null && this.resultFlux.getStatus().equals("OK")) {
                    msg = getString(R.string.merci_pour_votre_participation);
                }
                else {
                    msg = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
                }
            }
            else {
                msg = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
            }

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.like));
            alertDialog.setMessage(msg);
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

            // Runs after the dialog is shown, whatever the outcome; if nothing changed in storage,
            // the size check leaves the overlay as it was.
            refreshCurrentPL();
        }
    }

    /**
     * Classe permettant de réaliser une tache asynchrone : DownloadLike
     */
    public class DownloadLike extends ICAsyncTask {

        /** ResultFlux */
        public ICResultFlux resultFlux;
        /**
         * Same roles as in DownloadUnlike: resultFlux is the like response, and resultFluxPL is
         * the refreshed page saved locally.
         */
        public ICResultFlux resultFluxPL;


        @Override
        protected Void doInBackground(Void... arg0) {

            // Unlike unlikeAction, likeAction does not copy the stored like list first, so the
            // later size comparison uses whatever list the entry already holds in memory.
            this.resultFlux = ICPLWebServices.likePhoto(arrayOfPL.get(currentIndex).getIdPL(), activity);
            this.resultFluxPL = ICPLWebServices.getPLforPage(0, 60, activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The user may have left the slideshow while the requests ran.
            if (getActivity() == null) {
                return;
            }

            // Same save rule as the unlike task: only an "OK" status with data is written, and it
            // is written before the refresh reads it.
            if (this.resultFluxPL != null) {
                if (this.resultFluxPL.getStatus() != null && this.resultFluxPL.getStatus().equals("OK")) {
                    if (this.resultFluxPL.getDataArray() != null) {
                        ICPLDAO.savePL(this.resultFluxPL.getDataArray(), getActivity());
                    }
                }
            }

            progressDialog.dismiss();

            String msg;
            // The thanks message depends only on the like call's status; the page refresh result
            // does not affect it.
            if (this.resultFlux != null) {
                if (this.resultFlux.getStatus() != null && this.resultFlux.getStatus().equals("OK")) {
                    msg = getString(R.string.merci_pour_votre_participation);
                }
                else {
                    msg = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
                }
            }
            else {
                msg = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
            }

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.like));
            alertDialog.setMessage(msg);
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

            // Reloads the current entry from the freshly saved data so the count and the
            // like/unlike button reflect the server state.
            refreshCurrentPL();
        }
    }
}
