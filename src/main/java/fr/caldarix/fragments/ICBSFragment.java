/*
 * Shows one special bulletin as a list of its elements grouped into day sections, under a header
 * with its title and introduction and above a blank spacer footer. The caller sets bs, and
 * optionally idElement, before the fragment is shown. onActivityCreated sets up the shared image
 * loader and leaves if bs has no title; otherwise initViews groups the elements and fills the
 * adapter, and initActions wires the taps. Opening an element flattens the sections into one list
 * and pushes a detail fragment at its index. A swipe refresh fetches the bulletin again and
 * rebuilds header, sections and adapter the same way.
 */
package fr.caldarix.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import fr.caldarix.adapters.ICBSAdapter;
import fr.caldarix.models.ICBS;
import fr.caldarix.models.ICBSElement;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICDataCache;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICBSWebservices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class ICBSFragment extends Fragment {

    public ICAccueilV3Fragment accueilFragment;
    private ICMainActivity activity;
    /**
     * Bulletin to display. It must be set, with a non-null title, before onActivityCreated, or the
     * fragment goes back and builds nothing. A successful refresh replaces it.
     */
    public ICBS bs;
    /**
     * Id of an element to open straight away once the list is built; only values above 0 trigger
     * it.
     */
    public int idElement;

    private ListView bsListView;
    private View footerView;

    private ICBSAdapter adapter;
    /**
     * Elements split by publication day, in input order. Each element's section and row fields
     * index into this list, and the item tap handler relies on that.
     */
    private ArrayList<ArrayList<ICBSElement>> arrayOfSections;

    private LayoutInflater mInflater;
    private LinearLayout headerView;

    private ImageLoader imageLoader;

    private TextView partagerTextView;
    private TextView siteTextView;


    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must be an ICMainActivity, or this cast throws ClassCastException.
        this.activity = (ICMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bs, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((ICMainActivity) getActivity()).setTitle(getString(R.string.bulletin_special));

        // Images are cached on disk, scaled to the exact target size and decoded as RGB_565, which
        // takes 2 bytes per pixel instead of 4.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // The memory cache holds weak references, so bitmaps can be reclaimed under memory
        // pressure. The disk cache is capped at 100 * 1024 * 1024 bytes, that is 100 MiB.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity()).defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache()).discCacheSize(100 * 1024 * 1024).build();

        // getInstance returns one process-wide loader, so this configuration is shared with every
        // other user of it.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        // A bulletin without a title is treated as unusable and back(true) is called. initViews
        // and initActions repeat this check and return, so no view is touched.
        if (bs == null || bs.getTitre() == null)
            ((ICMainActivity) this.getActivity()).back(true);

        initViews();
        initActions();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the back button listener is set again each time the fragment
        // returns to the front.
        loadActionBar();
    }

    /**
     * laod action bar
     */
    private void loadActionBar() {
        TextView fragmentTitleTextView = (TextView) getView().findViewById(R.id.fragmentTitleTextView);
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });
    }


    /**
     * Must run after the view exists, since every lookup goes through getView(). initActions
     * relies on the header, site and share views that it assigns.
     */
    public void initViews() {
        if (bs == null || bs.getTitre() == null)
            return;

        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        // The two colors alternate in the refresh spinner.
        swipeRefreshLayout.setColorScheme(R.color.general_color, R.color.general_color_gris, R.color.general_color,
                R.color.general_color_gris);

        mInflater = LayoutInflater.from(getActivity());
        bsListView = (ListView) getView().findViewById(R.id.bsListView);

        // An empty view 44 dp high, converted by ICUtils.getValueInDP, kept below the last row as
        // spacing.
        footerView = new View(getActivity());
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                ICUtils.getValueInDP(getActivity(), 44));
        footerView.setLayoutParams(layoutParams);
        bsListView.addFooterView(footerView);

        headerView = (LinearLayout) mInflater.inflate(R.layout.bs_header_view, null);
        TextView titreBS = (TextView) headerView.findViewById(R.id.titreBSTextView);
        titreBS.setText(bs.getTitre());

        TextView introuctionTextView = (TextView) headerView.findViewById(R.id.introuctionTextView);
        introuctionTextView.setText(bs.getIntroduction());

        // Header and footer are added before setAdapter below, because on older platform versions
        // a ListView rejects headers added after an adapter is set. The header also shifts adapter
        // positions by one in the item tap handler.
        bsListView.addHeaderView(headerView);

        adapter = new ICBSAdapter(getActivity());

        arrayOfSections = new ArrayList<ArrayList<ICBSElement>>();

        // An empty dateOld marks that no section is open yet, so the first element always opens
        // section 0.
        String dateOld = "";
        int section = -1;
        int row = 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Elements are grouped in the order the bulletin gives them. Only consecutive elements on
        // the same day share a section, so one day that appears in two separate runs yields two
        // sections.
        for (Iterator<ICBSElement> itr = bs.getArrayOfElements().iterator(); itr.hasNext(); ) {
            ICBSElement element = itr.next();

            if (dateOld.length() == 0) {
                arrayOfSections.add(new ArrayList<ICBSElement>());
                arrayOfSections.get(++section).add(element);
                element.setSection(section);
                // row is set to 0 for this element and then incremented, so the next same-day
                // element gets row 1. If an element's date is the empty string, dateOld becomes
                // empty again and the following element also opens a new section.
                element.setRow(row = 0);

                dateOld = element.getDatePublication();
                row++;
            } else {
                // A date that fails to parse against yyyy-MM-dd HH:mm:ss leaves d1 or d2 null, and
                // that null is passed to ICUtils.isSameDay unchanged.
                Date d1 = null;
                try {
                    d1 = format.parse(dateOld);
                } catch (ParseException e) {
                }
                Date d2 = null;
                try {
                    d2 = format.parse(element.getDatePublication());
                } catch (ParseException e) {
                }

                // Example: elements published at 09:00 and 17:00 on one day and at 08:00 the next
                // day get section 0 rows 0 and 1, then section 1 row 0.
                if (ICUtils.isSameDay(d1, d2)) {
                    arrayOfSections.get(section).add(element);
                    element.setSection(section);
                    element.setRow(row);
                    row++;
                } else {
                    arrayOfSections.add(new ArrayList<ICBSElement>());
                    arrayOfSections.get(++section).add(element);
                    element.setSection(section);
                    element.setRow(row = 0);

                    String datatext = element.getDatePublication();
                    row++;
                }
                // Each element is compared with the one just before it, not with the first element
                // of its section.
                dateOld = element.getDatePublication();
            }
        }

        // For each section the adapter gets a header item built from its first element, then every
        // element of the section, so a section of n elements takes n + 1 adapter positions. A
        // section is only created together with its first element, so get(0) has an item.
        for (ArrayList<ICBSElement> arrayOfElements : arrayOfSections) {
            adapter.addSectionHeaderItem(arrayOfElements.get(0));

            for (ICBSElement cbsElement : arrayOfElements) {
                adapter.addItem(cbsElement);
            }
        }

        bsListView.setAdapter(adapter);


        partagerTextView = (TextView) getView().findViewById(R.id.partagerTextView);

        siteTextView = (TextView) getView().findViewById(R.id.siteTextView);


        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The task reloads the bulletin in the background and rebuilds the list in
                // onPostExecute, which also stops the spinner.
                new DownloadDatasBSVN().startTask();
            }
        });


        // The elements are flattened across sections in order. currentIndex ends as the position
        // of the last element whose id equals idElement, and stays 0 when none matches.
        if (idElement > 0) {

            ArrayList<ICBSElement> arrayOfElements = new ArrayList<ICBSElement>();
            int count = 0;
            int currentIndex = 0;
            for (Iterator<ArrayList<ICBSElement>> itr2 = arrayOfSections.iterator(); itr2.hasNext(); ) {
                ArrayList<ICBSElement> arrayOfElements2 = itr2.next();
                for (Iterator<ICBSElement> itr = arrayOfElements2.iterator(); itr.hasNext(); ) {
                    ICBSElement element = itr.next();
                    arrayOfElements.add(element);
                    currentIndex = (element.getIdBSElement() == idElement) ? count : currentIndex;
                    count++;
                }
            }


            // The detail fragment receives the whole flattened list and starts at currentIndex, so
            // it can page through every element of the bulletin.
            ICBSDetailFragment d = new ICBSDetailFragment();
            d.arrayOfElements = arrayOfElements;
            d.currentIndex = currentIndex;

            ((ICMainActivity) getActivity()).pushFragment(d, true);

        }
    }


    /**
     * Must run after initViews, since it sets listeners on headerView, siteTextView,
     * partagerTextView and bsListView, which are assigned there. The title check matches the one
     * that makes initViews return early.
     */
    public void initActions() {
        if (bs == null || bs.getTitre() == null)
            return;

        // Tapping the header opens the full introduction, which ICBSIntroductionFragment reads
        // from ICDataCache.bs rather than from this fragment.
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ICBSIntroductionFragment f = new ICBSIntroductionFragment();
                ((ICMainActivity) getActivity()).pushFragment(f, true);
            }
        });

        siteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the bulletin's URL in ICBrowserActivity, passing is_splashscreen as false.
                Intent intent = new Intent(getActivity(), ICBrowserActivity.class);
                intent.putExtra("url", bs.getUrl());
                intent.putExtra("is_splashscreen", false);
                getActivity().startActivity(intent);
            }
        });

        partagerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share chooser opens only from onLoadingComplete, so if loading the image of
                // ICDataCache.vn fails or is cancelled, nothing is shared. The loaded bitmap
                // itself is not attached.
                imageLoader.loadImage(ICDataCache.vn.getImage(), new ImageLoadingListener() {

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                getString(R.string.application_android_caldarix));

                        String message = null;

                        // The message is HTML, with the title in bold, a link to the bulletin URL
                        // and a link to the store page. Html.fromHtml turns it into styled text
                        // for EXTRA_TEXT.
                        message = getString(R.string.j_ai_consulte_le_dernier_bulletin_special_sur_l_application_android_caldarix_et_je_pense_que_cela_t_interessera) + " : <b>" + bs.getTitre() + "</b>";
                        message += "<br/>" + getString(R.string.tu_peux_le_consulter_en) + " <a href='" + bs.getUrl() + "'>"
                                + getString(R.string.cliquant_ici) + "</a><br/>";
                        message += getString(R.string.pour_decouvrir_l_application) + ", <a href='https://play.google.com/store/apps/details?id=fr.caldarix'>"+getString(R.string.telecharge_la_sur_google_play)+"</a>.";

                        intent.setType("text/html");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(message));
                        try {
                            // If no app can handle the share, the ActivityNotFoundException is
                            // swallowed and nothing happens.
                            getActivity().startActivity(Intent.createChooser(intent, getString(R.string.partager_)));


                        } catch (ActivityNotFoundException ex) {
                        }

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }
                });

            }
        });

        bsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter positions start after the header view at list position 0, so 1 is
                // subtracted. A tap on the footer gives a position past the last adapter item and
                // is ignored.
                position -= 1;

                if (position >= adapter.getCount())
                    return;

                // The item may be a section header, which carries the section's first element, so
                // tapping a section header opens that element.
                ICBSElement element = adapter.getItem(position);

                ArrayList<ICBSElement> arrayOfElements = new ArrayList<ICBSElement>();
                int count = 0;
                int currentIndex = 0;
                for (Iterator<ArrayList<ICBSElement>> itr2 = arrayOfSections.iterator(); itr2.hasNext(); ) {
                    ArrayList<ICBSElement> arrayOfElements2 = itr2.next();
                    for (Iterator<ICBSElement> itr = arrayOfElements2.iterator(); itr.hasNext(); ) {
                        ICBSElement element2 = itr.next();
                        arrayOfElements.add(element2);
                        // The tapped element is looked up again through its section and row in
                        // arrayOfSections and matched by id. With duplicate ids the last match
                        // wins, and with no match currentIndex stays 0.
                        currentIndex = (element2.getIdBSElement() == arrayOfSections.get(element.getSection()).get(element.getRow()).getIdBSElement()) ? count : currentIndex;
                        count++;
                    }
                }

                ICBSDetailFragment d = new ICBSDetailFragment();
                d.arrayOfElements = arrayOfElements;
                d.currentIndex = currentIndex;

                ((ICMainActivity) getActivity()).pushFragment(d, true);
            }

        });
    }


    public void facebookAction() {

    }

    public void mailAction() {

    }

    public void twitterAction() {

    }

    /**
     * Item indexes follow list order: 0 facebook, 1 twitter, 2 mail. The switch must stay in step
     * with the order of arrayOfNames. OK and Cancel only close the dialog.
     */
    public Dialog createDialogPartager() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog dialog = null;

        ArrayList<String> arrayOfNames = new ArrayList<String>();
        arrayOfNames.add(getString(R.string.facebook));
        arrayOfNames.add(getString(R.string.twitter));
        arrayOfNames.add(getString(R.string.mail));

        CharSequence[] cs = arrayOfNames.toArray(new CharSequence[arrayOfNames.size()]);
        builder.setTitle(getString(R.string.partager) + " :")
                .setItems(cs, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                facebookAction();
                                break;
                            case 1:
                                twitterAction();
                                break;
                            case 2:
                                mailAction();
                                break;
                        }
                    }
                }).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        }).setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        dialog = builder.create();

        return dialog;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        ((ICMainActivity) getActivity()).setTitle(getString(R.string.accueil));
    }


    @SuppressWarnings("deprecation")
    public class DownloadDatasBSVN extends ICAsyncTask {
        public ICResultFlux resultFluxBS;
        public ICResultFlux resultFluxVN;

        @Override
        protected Void doInBackground(Void... params) {
            // Only the BS feed is fetched here; its result is read in onPostExecute.
            this.resultFluxBS = ICBSWebservices.getBS(getActivity());

            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            // The spinner is stopped whatever the result, so a failed or empty fetch leaves the
            // old list in place.
            swipeRefreshLayout.setRefreshing(false);
            if (resultFluxBS != null && resultFluxBS.getStatus() != null
                    && resultFluxBS.getStatus().equals("OK") && resultFluxBS.getData() != null) {
                // Updating ICDataCache.bs lets ICBSIntroductionFragment show the refreshed
                // bulletin. The field bs is updated too, so the site and share actions use it.
                bs = new ICBS(resultFluxBS.getData());
                ICDataCache.bs = bs;
                // The cache and bs are already updated at this point, so a detached fragment still
                // leaves fresh data for later screens; only the view rebuild is skipped.
                if (getActivity() == null)
                    return;


                // Footer and header are removed and recreated so the header shows the new title
                // and introduction. Both are added back before the new adapter is set.
                bsListView.removeFooterView(footerView);
                footerView = new View(getActivity());
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        ICUtils.getValueInDP(getActivity(), 44));
                footerView.setLayoutParams(layoutParams);
                bsListView.addFooterView(footerView);


                bsListView.removeHeaderView(headerView);
                headerView = (LinearLayout) mInflater.inflate(R.layout.bs_header_view, null);
                TextView titreBS = (TextView) headerView.findViewById(R.id.titreBSTextView);
                titreBS.setText(bs.getTitre());

                TextView introuctionTextView = (TextView) headerView.findViewById(R.id.introuctionTextView);
                introuctionTextView.setText(bs.getIntroduction());

                bsListView.addHeaderView(headerView);

                adapter = new ICBSAdapter(getActivity());

                // Uses the same day grouping as initViews, rebuilt from scratch so that section
                // and row fields match the new list for the item tap handler.
                arrayOfSections = new ArrayList<ArrayList<ICBSElement>>();

                String dateOld = "";
                int section = -1;
                int row = 0;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (Iterator<ICBSElement> itr = bs.getArrayOfElements().iterator(); itr.hasNext(); ) {
                    ICBSElement element = itr.next();

                    if (dateOld.length() == 0) {
                        arrayOfSections.add(new ArrayList<ICBSElement>());
                        arrayOfSections.get(++section).add(element);
                        element.setSection(section);
                        element.setRow(row = 0);

                        dateOld = element.getDatePublication();
                        row++;
                    } else {
                        Date d1 = null;
                        try {
                            d1 = format.parse(dateOld);
                        } catch (ParseException e) {
                        }
                        Date d2 = null;
                        try {
                            d2 = format.parse(element.getDatePublication());
                        } catch (ParseException e) {
                        }

                        if (ICUtils.isSameDay(d1, d2)) {
                            arrayOfSections.get(section).add(element);
                            element.setSection(section);
                            element.setRow(row);
                            row++;
                        } else {
                            arrayOfSections.add(new ArrayList<ICBSElement>());
                            arrayOfSections.get(++section).add(element);
                            element.setSection(section);
                            element.setRow(row = 0);

                            String datatext = element.getDatePublication();
                            row++;
                        }
                        dateOld = element.getDatePublication();
                    }
                }

                // Fills the adapter as in initViews: one header item per section, followed by that
                // section's elements.
                for (ArrayList<ICBSElement> arrayOfElements : arrayOfSections) {
                    adapter.addSectionHeaderItem(arrayOfElements.get(0));

                    for (ICBSElement cbsElement : arrayOfElements) {
                        adapter.addItem(cbsElement);
                    }
                }

                // Setting the new adapter refreshes the list. The item tap listener reads the
                // adapter and arrayOfSections fields when it runs, so it sees the new data.
                bsListView.setAdapter(adapter);
            }
        }
    }
}
