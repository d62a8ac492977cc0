/*
 * Shows the national weather vigilance screen. It reads the shared ICDataCache.vn and keeps only
 * departments with color code 2 or 3 that have at least one vigilance type. It groups them by
 * vigilance id and writes one line per group into the detail text views, next to the map image and
 * a comment. When no cached data exists, and on every pull-to-refresh, the inner DownloadDatasBSVN
 * task fetches the feed through ICVNWebServices, stores it in ICDataCache.vn and redraws the same
 * views. initViews must run before initActions, because initActions only wires the views initViews
 * has already looked up; when data arrives later, onPostExecute looks those views up and calls
 * initActions again.
 */
package fr.caldarix.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.caldarix.R;
import fr.caldarix.activities.ICBrowserActivity;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICVN;
import fr.caldarix.models.ICVNElement;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICDataCache;
import fr.caldarix.webservices.ICVNWebServices;

import java.util.ArrayList;

/**
 * Must be hosted by ICMainActivity: onAttach, onActivityCreated and onDestroy all cast the host to
 * that class, so any other host throws ClassCastException.
 */
public class ICVNFragment extends Fragment {
    /**
     * Looked up only once vigilance data is available, either from the cache in initViews or after
     * a download in onPostExecute; while it is null, initActions gives it no click handler.
     */
    private TextView carteTextView;
    /**
     * Follows the same lookup rule as carteTextView; its click handler loads the map image before
     * it opens the share chooser.
     */
    private TextView partagerTextView;
    /**
     * Process-wide loader configured in onActivityCreated; it displays the map and fetches it
     * again before sharing.
     */
    private ImageLoader imageLoader;
    /**
     * Assigned at the very start of initViews, before any download can start, because
     * onPostExecute calls setRefreshing(false) on it without a null check.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Host captured in onAttach and used by the back button. The local variables of the same name
     * in onActivityCreated and onDestroy fetch the host again through getActivity().
     */
    private ICMainActivity activity;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (ICMainActivity) context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vn, container, false);
    }

    /**
     * Runs after onCreateView has returned, so getView() is non-null for the lookups in initViews.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ICMainActivity activity = ((ICMainActivity)getActivity());
        // The title stays set while this fragment is shown; onDestroy puts back the home title.
        activity.setTitle(getString(R.string.vigilance_nationale));
        // Default options for every display or load call that passes none. Images are also cached
        // on disk and downsampled to the target view's size. They are decoded as RGB_565, which
        // takes 2 bytes per pixel instead of 4 for ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // The memory cache holds weak references, so the garbage collector may drop cached bitmaps
        // at any time. The disk cache limit is 100 * 1024 * 1024 = 104,857,600 bytes, or 100 MiB.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getActivity()).defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        // getInstance returns one loader shared by the whole process, so this configuration
        // applies to every user of that same instance.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        // Order matters. initViews assigns swipeRefreshLayout and, when cached data exists,
        // carteTextView and partagerTextView, which initActions then wires; calling initActions
        // first would leave every listener unset.
        initViews();
        initActions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the back button gets its listener again each time; the view
        // exists by then because onCreateView has already returned it.
        loadActionBar();
    }

    private void loadActionBar() {
        TextView fragmentTitle = (TextView)getView().findViewById(R.id.fragmentTitleTextView);
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates navigation to the host captured in onAttach instead of calling
                // getActivity() at click time.
                activity.back(true);
            }
        });
    }

    /**
     * Renders ICDataCache.vn if it has an element list; otherwise it starts a DownloadDatasBSVN
     * task whose onPostExecute repeats the same rendering. Needs getView() to be non-null, so it
     * can only be called after onCreateView has returned.
     */
    public void initViews(){
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        // These are color resource ids, not color values; the refresh spinner cycles through them
        // in this order.
        swipeRefreshLayout.setColorScheme(R.color.general_color, R.color.general_color_gris,
                R.color.general_color, R.color.general_color_gris);
        // Each inner list holds the departments that share one vigilance id. The outer list keeps
        // the groups in the order their first department appears.
        ArrayList<ArrayList<ICVNElement>> arrayOfListOfGroupsRouge = new ArrayList<ArrayList<ICVNElement>>();
        ArrayList<ArrayList<ICVNElement>> arrayOfListOfGroupsOrange = new ArrayList<ArrayList<ICVNElement>>();
        if(ICDataCache.vn!=null){
            if(ICDataCache.vn.getArrayOfElements()!=null){

                ArrayList<ICVNElement> arrayOfElementsOrange = new ArrayList<ICVNElement>();
                ArrayList<ICVNElement> arrayOfElementsRouge = new ArrayList<ICVNElement>();
                // Elements with a null or empty types list, or with a color code other than 2 or
                // 3, are dropped here and never shown.
                for(ICVNElement element : ICDataCache.vn.getArrayOfElements()){
                    if(element.getArrayOfTypesVigiDept()!=null){
                        if(element.getArrayOfTypesVigiDept().length()!=0){
                            if(element.getCouleurDept()==2){ /* Orange */
                                arrayOfElementsOrange.add(element);
                            }else if(element.getCouleurDept()==3){ /* Rouge */
                                arrayOfElementsRouge.add(element);
                            }
                        }
                    }
                }

                // Group the elements by their vigilance ids, in order of first appearance
                int positionOrange = -1;
                String numeroVigi = "";
                ArrayList<String> arrayOfNumeroVigiOrange = new ArrayList<String>();
                // Trace for ids A, A, B, A, C. The first A opens group 0 and the second A matches
                // numeroVigi and joins it. B opens group 1. The next A differs from numeroVigi B
                // but is found at index 0 of arrayOfNumeroVigiOrange, so it joins group 0. C opens
                // group 2, giving [A,A,A], [B], [C].
                for(ICVNElement element : arrayOfElementsOrange){
                    // numeroVigi is empty only before the first element, or after an element whose
                    // own id is empty; in that second case the next element also takes this branch
                    // and opens a new group.
                    if(numeroVigi.length()==0){
                        arrayOfListOfGroupsOrange.add(new ArrayList<ICVNElement>());
                        positionOrange++;
                        arrayOfListOfGroupsOrange.get(positionOrange).add(element);
                        // The id list and the group list grow together, so an index into
                        // arrayOfNumeroVigiOrange is also the index of that id's group.
                        arrayOfNumeroVigiOrange.add(element.getIdsVigi());
                        numeroVigi = element.getIdsVigi();
                    }else{
                        // Fast path for consecutive elements with the same id; it skips the linear
                        // contains and indexOf search below.
                        if(numeroVigi.equals(element.getIdsVigi())){
                            arrayOfListOfGroupsOrange.get(positionOrange).add(element);
                        }else{
                            if(arrayOfNumeroVigiOrange.contains(element.getIdsVigi())){
                                int positionX = arrayOfNumeroVigiOrange.indexOf(element.getIdsVigi());
                                arrayOfListOfGroupsOrange.get(positionX).add(element);
                            }else{
                                arrayOfListOfGroupsOrange.add(new ArrayList<ICVNElement>());
                                positionOrange++;
                                arrayOfListOfGroupsOrange.get(positionOrange).add(element);
                                arrayOfNumeroVigiOrange.add(element.getIdsVigi());
                                numeroVigi = element.getIdsVigi();
                            }
                        }
                    }
                }

                int positionRouge = -1;
                // Reset so the red grouping does not carry on from the last orange id.
                numeroVigi = "";
                ArrayList<String> arrayOfNumeroVigiRouge = new ArrayList<String>();
                // Same grouping as the orange loop, applied to the color code 3 elements with
                // their own position counter and id list.
                for(ICVNElement element : arrayOfElementsRouge){
                    if(numeroVigi.length()==0){
                        arrayOfListOfGroupsRouge.add(new ArrayList<ICVNElement>());
                        positionRouge++;
                        arrayOfListOfGroupsRouge.get(positionRouge).add(element);
                        arrayOfNumeroVigiRouge.add(element.getIdsVigi());
                        numeroVigi = element.getIdsVigi();
                    }else{
                        if(numeroVigi.equals(element.getIdsVigi())){
                            arrayOfListOfGroupsRouge.get(positionRouge).add(element);
                        }else{
                            if(arrayOfNumeroVigiRouge.contains(element.getIdsVigi())){
                                int positionX = arrayOfNumeroVigiRouge.indexOf(element.getIdsVigi());
                                arrayOfListOfGroupsRouge.get(positionX).add(element);
                            }else{
                                arrayOfListOfGroupsRouge.add(new ArrayList<ICVNElement>());
                                positionRouge++;
                                arrayOfListOfGroupsRouge.get(positionRouge).add(element);
                                arrayOfNumeroVigiRouge.add(element.getIdsVigi());
                                numeroVigi = element.getIdsVigi();
                            }
                        }
                    }
                }
                // Built from the orange groups and later placed in detailOrangeTextView. Each
                // group gives one line such as "<title> : Nom1 12, Nom2 34\n". The title comes
                // from getStringVigi of the group's first element, since every element of a group
                // shares its vigilance id.
                String stringDetailRouge = "";
                for(ArrayList<ICVNElement> arrayOfElements : arrayOfListOfGroupsOrange){
                    // get(0) cannot fail, because a group is only ever created together with its
                    // first element.
                    String titreVigilance = arrayOfElements.get(0).getStringVigi(getActivity());
                    stringDetailRouge += titreVigilance + " : ";
                    boolean first = true;
                    for(ICVNElement element : arrayOfElements){
                        if(first){
                            stringDetailRouge += element.getNomDept() + " " + element.getNumeroDept();
                            first = false;
                        }else{
                            stringDetailRouge += ", " + element.getNomDept() + " " + element.getNumeroDept();
                        }
                    }
                    stringDetailRouge += "\n";
                }

                // Built from the red groups and later placed in detailRougeTextView, in the same
                // line format as the orange string.
                String stringDetailOrange = "";
                for(ArrayList<ICVNElement> arrayOfElements : arrayOfListOfGroupsRouge){
                    String titreVigilance = arrayOfElements.get(0).getStringVigi(getActivity());
                    stringDetailOrange += titreVigilance + " : ";
                    boolean first = true;
                    for(ICVNElement element : arrayOfElements){
                        if(first){
                            stringDetailOrange += element.getNomDept() + " " + element.getNumeroDept();
                            first = false;
                        }else{
                            stringDetailOrange += ", " + element.getNomDept() + " " + element.getNumeroDept();
                        }
                    }
                    stringDetailOrange += "\n";
                }

                TextView titreVigilanceTextView = (TextView) getView().findViewById(R.id.titreDetailTextView);
                // This title's visibility follows the orange groups only.
                if(arrayOfListOfGroupsOrange.size()>0){
                    titreVigilanceTextView.setVisibility(View.VISIBLE);
                }else{
                    titreVigilanceTextView.setVisibility(View.GONE);
                }

                TextView vigilanceRougeTextView = (TextView) getView().findViewById(R.id.vigilanceRougeTextView);
                if(arrayOfListOfGroupsRouge.size()>0){
                    vigilanceRougeTextView.setVisibility(View.VISIBLE);
                }else{
                    vigilanceRougeTextView.setVisibility(View.GONE);
                }

                TextView detailRougeTextView = (TextView) getView().findViewById(R.id.detailRougeTextView);
                // An empty string here means there are no red groups, since each group adds at
                // least its title, " : " and a newline.
                if(stringDetailOrange.length()>0){
                    detailRougeTextView.setText(stringDetailOrange);
                    detailRougeTextView.setVisibility(View.VISIBLE);
                }else{
                    detailRougeTextView.setVisibility(View.GONE);
                }

                TextView vigilanceOrangeTextView = (TextView) getView().findViewById(R.id.vigilanceOrangeTextView);
                if(arrayOfListOfGroupsOrange.size()>0){
                    vigilanceOrangeTextView.setVisibility(View.VISIBLE);
                }else{
                    vigilanceOrangeTextView.setVisibility(View.GONE);
                }

                TextView detailOrangeTextView = (TextView) getView().findViewById(R.id.detailOrangeTextView);
                if(stringDetailRouge.length()>0){
                    detailOrangeTextView.setText(stringDetailRouge);
                    detailOrangeTextView.setVisibility(View.VISIBLE);
                }else{
                    detailOrangeTextView.setVisibility(View.GONE);
                }

                ImageView vnImageView = (ImageView) getView().findViewById(R.id.vnImageView);
                // Whole seconds since the epoch; for example, 5999 ms gives 5. Adding it as a
                // query parameter makes the URI change from one second to the next, so the
                // loader's URI-keyed caches do not serve an older copy of the map.
                Long tsLong = System.currentTimeMillis()/1000;
                imageLoader.displayImage(ICDataCache.vn.getImage() + "?v=" + tsLong.toString(), vnImageView);

                TextView commentaireTextView = (TextView) getView().findViewById(R.id.commentaireTextView);
                // getCommentaire() is dereferenced directly, so the parsed ICVN must supply a
                // non-null comment.
                if(ICDataCache.vn.getCommentaire().length()>0){
                    commentaireTextView.setText(ICDataCache.vn.getCommentaire());
                    commentaireTextView.setVisibility(View.VISIBLE);
                }else{
                    commentaireTextView.setVisibility(View.GONE);
                }

                TextView attentionTextView = (TextView) getView().findViewById(R.id.attentionTextView);


                // These two views are looked up here when cached data was present; otherwise
                // onPostExecute looks them up and calls initActions again.
                carteTextView = (TextView) getView().findViewById(R.id.carteTextView);
                partagerTextView = (TextView) getView().findViewById(R.id.partagerTextView);

            }else{
                // The element list is missing, so fresh data is fetched. The two action views are
                // not looked up on this path, so initActions wires only the refresh listener for
                // now.
                new DownloadDatasBSVN().startTask();
            }
        }else{
            // No cached data at all, as on a first visit; this takes the same download path.
            new DownloadDatasBSVN().startTask();
        }
    }

    /**
     * Attaches listeners to whichever views have been assigned so far. It is called from
     * onActivityCreated and again from onPostExecute; setOnClickListener and setOnRefreshListener
     * replace any earlier listener, so repeated calls do not stack handlers.
     */
    public void initActions(){
        if(swipeRefreshLayout!=null){
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Each pull starts a new task; its onPostExecute hides the spinner whatever
                    // the result.
                    new DownloadDatasBSVN().startTask();
                }

            });
        }

        if(carteTextView!=null){
            carteTextView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    // Opens the map URL in ICBrowserActivity without the "?v=" suffix that the
                    // displayed image uses.
                    Intent intent = new Intent(getActivity(), ICBrowserActivity.class);
                    intent.putExtra("url", ICDataCache.vn.getImage());
                    intent.putExtra("is_splashscreen", false);
                    getActivity().startActivity(intent);

                }
            });
        }

        if(partagerTextView!=null){
            partagerTextView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The image is fetched, from cache or network, before the share chooser opens.
                    // The failure and cancel callbacks are empty, so if loading fails no chooser
                    // appears.
                    imageLoader.loadImage(ICDataCache.vn.getImage(),
                            new ImageLoadingListener(){

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                                              Bitmap loadedImage) {
                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.application_android_caldarix));
                                    // Combines localized strings with the vigilance comment in
                                    // bold and an anchor pointing to the map URL. It is built as
                                    // HTML and passed through Html.fromHtml, so the receiving app
                                    // gets styled text rather than raw tags.
                                    String htmlString = getString(R.string.j_ai_consulte_la_vigilance_meteo_sur_l_application_android_caldarix_et_je_pense_que_cela_t_interessera) + " : <b>" + ICDataCache.vn.getCommentaire() + "</b>" +
                                            "<br/>" + getString(R.string.tu_peux_le_consulter_en) + " <a href='" + ICDataCache.vn.getImage() + "'>" + getString(R.string.cliquant_ici) + "</a>" +
                                            "<br/>";
                                    // Appends a fixed French sentence that invites the recipient
                                    // to download the application.
                                    htmlString += "Pour découvrir l'application, <a href='https://play.google.com/store/apps/details?id=fr.caldarix'>télécharge-là sur Google Play</a>.";
                                    sharingIntent.setType("text/html");
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlString));
                                    try {
                                        // If no activity can handle the chooser, the exception is
                                        // caught and the click has no visible effect.
                                        getActivity().startActivity(Intent.createChooser(sharingIntent, getString(R.string.partager_)));
                                    } catch (ActivityNotFoundException ex) {
                                    }

                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                }
                            }

                    );
                }
            });
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ICMainActivity activity = ((ICMainActivity)getActivity());
        // Puts back the home title once this fragment is destroyed, undoing the title set in
        // onActivityCreated.
        activity.setTitle(getString(R.string.accueil));
    }

    /**
     * Fetches the vigilance feed in doInBackground, then in onPostExecute stores it in
     * ICDataCache.vn and redraws the screen. It is an inner class so it can reach the fragment's
     * views, fields and imageLoader.
     */
    public class DownloadDatasBSVN extends ICAsyncTask {
        /**
         * Written by doInBackground and read by onPostExecute; it stays null if getVN returned
         * null.
         */
        public ICResultFlux resultFluxVN;

        @Override
        protected Void doInBackground(Void... params) {

            // Runs in the background step, so it touches no views; all rendering waits for
            // onPostExecute.
            resultFluxVN = ICVNWebServices.getVN(getActivity());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Done first so the spinner stops even when the result is missing, the status is not
            // OK, or the view is gone.
            swipeRefreshLayout.setRefreshing(false);

            if(resultFluxVN!=null){
                if(resultFluxVN.getStatus()!=null){
                    // Only the status "OK" with non-null data replaces the cache. Any other
                    // outcome keeps the previous ICDataCache.vn and leaves the screen as it was.
                    if(resultFluxVN.getStatus().equals("OK")){
                        if(resultFluxVN.getData()!=null){
                            // Stored before the getView() check, so data fetched after the user
                            // left the screen is still kept; on the next visit initViews finds it
                            // and skips the download.
                            ICDataCache.vn = new ICVN(resultFluxVN.getData());
                            if(getView()==null){
                                // getView() is null once the fragment's view has been destroyed,
                                // and then there is nothing to draw into.
                                return;
                            }
                            ArrayList<ArrayList<ICVNElement>> arrayOfListOfGroupsRouge = new ArrayList<ArrayList<ICVNElement>>();
                            ArrayList<ArrayList<ICVNElement>> arrayOfListOfGroupsOrange = new ArrayList<ArrayList<ICVNElement>>();
                            // Always true here, since vn was just given a new object; only the
                            // element-list check below can fail.
                            if(ICDataCache.vn!=null){
                                if(ICDataCache.vn.getArrayOfElements()!=null){

                                    // From here to the view lookups, the steps repeat initViews:
                                    // filter by color code, group by vigilance id, build one line
                                    // per group, then set text and visibility.
                                    ArrayList<ICVNElement> arrayOfElementsOrange = new ArrayList<ICVNElement>();
                                    ArrayList<ICVNElement> arrayOfElementsRouge = new ArrayList<ICVNElement>();
                                    for(ICVNElement element : ICDataCache.vn.getArrayOfElements()){
                                        if(element.getArrayOfTypesVigiDept()!=null){
                                            if(element.getArrayOfTypesVigiDept().length()!=0){
                                                if(element.getCouleurDept()==2){ /* Orange */
                                                    arrayOfElementsOrange.add(element);
                                                }else if(element.getCouleurDept()==3){ /* Rouge */
                                                    arrayOfElementsRouge.add(element);
                                                }
                                            }
                                        }
                                    }

                                    // Group the elements by their vigilance ids, in order of first appearance
                                    int positionOrange = -1;
                                    String numeroVigi = "";
                                    ArrayList<String> arrayOfNumeroVigiOrange = new ArrayList<String>();
                                    for(ICVNElement element : arrayOfElementsOrange){
                                        if(numeroVigi.length()==0){
                                            arrayOfListOfGroupsOrange.add(new ArrayList<ICVNElement>());
                                            positionOrange++;
                                            arrayOfListOfGroupsOrange.get(positionOrange).add(element);
                                            arrayOfNumeroVigiOrange.add(element.getIdsVigi());
                                            numeroVigi = element.getIdsVigi();
                                        }else{
                                            if(numeroVigi.equals(element.getIdsVigi())){
                                                arrayOfListOfGroupsOrange.get(positionOrange).add(element);
                                            }else{
                                                if(arrayOfNumeroVigiOrange.contains(element.getIdsVigi())){
                                                    int positionX = arrayOfNumeroVigiOrange.indexOf(element.getIdsVigi());
                                                    arrayOfListOfGroupsOrange.get(positionX).add(element);
                                                }else{
                                                    arrayOfListOfGroupsOrange.add(new ArrayList<ICVNElement>());
                                                    positionOrange++;
                                                    arrayOfListOfGroupsOrange.get(positionOrange).add(element);
                                                    arrayOfNumeroVigiOrange.add(element.getIdsVigi());
                                                    numeroVigi = element.getIdsVigi();
                                                }
                                            }
                                        }
                                    }

                                    int positionRouge = -1;
                                    numeroVigi = "";
                                    ArrayList<String> arrayOfNumeroVigiRouge = new ArrayList<String>();
                                    for(ICVNElement element : arrayOfElementsRouge){
                                        if(numeroVigi.length()==0){
                                            arrayOfListOfGroupsRouge.add(new ArrayList<ICVNElement>());
                                            positionRouge++;
                                            arrayOfListOfGroupsRouge.get(positionRouge).add(element);
                                            arrayOfNumeroVigiRouge.add(element.getIdsVigi());
                                            numeroVigi = element.getIdsVigi();
                                        }else{
                                            if(numeroVigi.equals(element.getIdsVigi())){
                                                arrayOfListOfGroupsRouge.get(positionRouge).add(element);
                                            }else{
                                                if(arrayOfNumeroVigiRouge.contains(element.getIdsVigi())){
                                                    int positionX = arrayOfNumeroVigiRouge.indexOf(element.getIdsVigi());
                                                    arrayOfListOfGroupsRouge.get(positionX).add(element);
                                                }else{
                                                    arrayOfListOfGroupsRouge.add(new ArrayList<ICVNElement>());
                                                    positionRouge++;
                                                    arrayOfListOfGroupsRouge.get(positionRouge).add(element);
                                                    arrayOfNumeroVigiRouge.add(element.getIdsVigi());
                                                    numeroVigi = element.getIdsVigi();
                                                }
                                            }
                                        }
                                    }
                                    String stringDetailRouge = "";
                                    for(ArrayList<ICVNElement> arrayOfElements : arrayOfListOfGroupsOrange){
                                        String titreVigilance = arrayOfElements.get(0).getStringVigi(getActivity());
                                        stringDetailRouge += titreVigilance + " : ";
                                        boolean first = true;
                                        for(ICVNElement element : arrayOfElements){
                                            if(first){
                                                stringDetailRouge += element.getNomDept() + " " + element.getNumeroDept();
                                                first = false;
                                            }else{
                                                stringDetailRouge += ", " + element.getNomDept() + " " + element.getNumeroDept();
                                            }
                                        }
                                        stringDetailRouge += "\n";
                                    }

                                    String stringDetailOrange = "";
                                    for(ArrayList<ICVNElement> arrayOfElements : arrayOfListOfGroupsRouge){
                                        String titreVigilance = arrayOfElements.get(0).getStringVigi(getActivity());
                                        stringDetailOrange += titreVigilance + " : ";
                                        boolean first = true;
                                        for(ICVNElement element : arrayOfElements){
                                            if(first){
                                                stringDetailOrange += element.getNomDept() + " " + element.getNumeroDept();
                                                first = false;
                                            }else{
                                                stringDetailOrange += ", " + element.getNomDept() + " " + element.getNumeroDept();
                                            }
                                        }
                                        stringDetailOrange += "\n";
                                    }

                                    TextView titreVigilanceTextView = (TextView) getView().findViewById(R.id.titreDetailTextView);
                                    if(arrayOfListOfGroupsOrange.size()>0){
                                        titreVigilanceTextView.setVisibility(View.VISIBLE);
                                    }else{
                                        titreVigilanceTextView.setVisibility(View.GONE);
                                    }

                                    TextView vigilanceRougeTextView = (TextView) getView().findViewById(R.id.vigilanceRougeTextView);
                                    if(arrayOfListOfGroupsRouge.size()>0){
                                        vigilanceRougeTextView.setVisibility(View.VISIBLE);
                                    }else{
                                        vigilanceRougeTextView.setVisibility(View.GONE);
                                    }

                                    TextView detailRougeTextView = (TextView) getView().findViewById(R.id.detailRougeTextView);
                                    if(stringDetailOrange.length()>0){
                                        detailRougeTextView.setText(stringDetailOrange);
                                        detailRougeTextView.setVisibility(View.VISIBLE);
                                    }else{
                                        detailRougeTextView.setVisibility(View.GONE);
                                    }

                                    TextView vigilanceOrangeTextView = (TextView) getView().findViewById(R.id.vigilanceOrangeTextView);
                                    if(arrayOfListOfGroupsOrange.size()>0){
                                        vigilanceOrangeTextView.setVisibility(View.VISIBLE);
                                    }else{
                                        vigilanceOrangeTextView.setVisibility(View.GONE);
                                    }

                                    TextView detailOrangeTextView = (TextView) getView().findViewById(R.id.detailOrangeTextView);
                                    if(stringDetailRouge.length()>0){
                                        detailOrangeTextView.setText(stringDetailRouge);
                                        detailOrangeTextView.setVisibility(View.VISIBLE);
                                    }else{
                                        detailOrangeTextView.setVisibility(View.GONE);
                                    }

                                    ImageView vnImageView = (ImageView) getView().findViewById(R.id.vnImageView);
                                    Long tsLong = System.currentTimeMillis()/1000;
                                    // A fresh timestamp is taken on each refresh, so the redrawn
                                    // map bypasses the copy cached by the previous load.
                                    imageLoader.displayImage(ICDataCache.vn.getImage() + "?v=" + tsLong.toString(), vnImageView);

                                    TextView commentaireTextView = (TextView) getView().findViewById(R.id.commentaireTextView);
                                    if(ICDataCache.vn.getCommentaire().length()>0){
                                        commentaireTextView.setText(ICDataCache.vn.getCommentaire());
                                        commentaireTextView.setVisibility(View.VISIBLE);
                                    }else{
                                        commentaireTextView.setVisibility(View.GONE);
                                    }

                                    // Looked up here because initViews skipped them when it had to
                                    // start a download; initActions can now attach the map and
                                    // share handlers.
                                    carteTextView = (TextView) getView().findViewById(R.id.carteTextView);
                                    partagerTextView = (TextView) getView().findViewById(R.id.partagerTextView);
                                    initActions();

                                }
                            }
                        }
                    }
                }
            }

        }
    }



    public void mailAction(){
    }

    public void facebookAction(){
    }

    public void twitterAction(){
    }

}
