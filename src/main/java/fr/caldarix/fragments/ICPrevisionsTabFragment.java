/*
 * Shows the forecasts of one location as swipeable pages: it hands the location's ICPAPrevision
 * list to an ICPrevisionsAdapter, opens the page at index, and 300 ms after a page is shown or
 * selected calls that page fragment's initViews to draw its table. The caller sets currentPa,
 * villeGeoloc and index before the view is created; if currentPa is still null, both location
 * fields are taken from ICDataCache. onActivityCreated runs initViews before initActions, which
 * relies on the pager that initViews assigns.
 */
package fr.caldarix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICPrevisionsAdapter;
import fr.caldarix.models.ICPA;
import fr.caldarix.models.ICPAPrevision;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.utils.ICDataCache;

public class ICPrevisionsTabFragment extends Fragment {
    
    private ICPrevisionsAdapter pagerAdapter;
    private ViewPager pager;
    public ICPA currentPa;
    public ICVilleGeoloc villeGeoloc;
    private ICMainActivity activity;
    /**
     * Page to open first; onPageSelected keeps it current, so a rebuilt pager reopens the last
     * selected page.
     */
    public int index;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an ICMainActivity, otherwise this cast throws; the back button calls
        // its back method.
        activity = (ICMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_previsions_tab, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        initActions();

    }

    @Override
    public void onResume() {
        super.onResume();
        loadActionBar();
    }

    // On charge la barre du haut
    private void loadActionBar() {

        TextView titleTextView = (TextView) getView().findViewById(R.id.fragmentTitleTextView);

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });

        if(villeGeoloc != null) {
            titleTextView.setText(villeGeoloc.getName());
        }

    }

    public void initViews() {

        // On remet les références
        if(currentPa == null){

            Log.e("LOGAPP", "ICPrevisionsTabFragment: currentPa is null");

            currentPa = ICDataCache.pa;
            villeGeoloc = ICDataCache.villeGeoloc;

        }

        if(getView() == null) return;

        pager = (ViewPager) getView().findViewById(R.id.pager);

        PagerTabStrip tab = (PagerTabStrip) getView().findViewById(R.id.pager_tab_strip);

        // Each forecast is tagged with the location name before the adapter receives the list, so
        // villeGeoloc must be non-null here, as must currentPa after the cache fallback.
        for(ICPAPrevision prev : currentPa.getArrayOfPrevisions()){
            prev.setCity(villeGeoloc.getName());
        }

        pagerAdapter = new ICPrevisionsAdapter(this.getChildFragmentManager(), currentPa.getArrayOfPrevisions());
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(index);

        // The delayed call runs on the main thread's looper; repeated calls for the same page are
        // harmless because the detail fragment builds its table only once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.arrayOfFragments.get(index).initViews();
            }
        }, 300);

    }

    public void initActions() {

        if(getView() == null) return;

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {

                index = position;

                // position is final so the delayed Runnable can read it; selecting a page again
                // later calls initViews again, which the page ignores once its table is built.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pagerAdapter.arrayOfFragments.get(position).initViews();
                    }
                }, 300);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
