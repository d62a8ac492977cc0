/*
 * Shows a list of news items and opens a detail screen for the one tapped. Building the views
 * starts a download task. When it finishes, it stores any fetched items through the DAO, reads up
 * to 50 back from local storage and binds them to the list. Pull-to-refresh starts a new task once
 * the first one has finished. The activity reference from onAttach is shared by the task, the
 * click handlers and loadActuId, and arrayOfActus is replaced each time a download finishes.
 */
package fr.caldarix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICActuAdapter;
import fr.caldarix.models.ICActu;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.sqlite.ICActuDAO;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.webservices.ICActuWebServices;

import java.util.ArrayList;

public class ICActuFragment extends Fragment {

    /**
     * Set in onAttach by casting the host context, so the fragment can only attach to an
     * ICMainActivity; any other host throws ClassCastException there.
     */
    private ICMainActivity activity;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar waitProgressBar;
    private ListView actusListView;

    /**
     * Passed by reference to each detail fragment, so the detail screen pages through the same
     * list the rows were built from.
     */
    private ArrayList<ICActu> arrayOfActus;

    public ICActuFragment() {
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.activity = (ICMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_actu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run first because initActions attaches the click listener to
        // actusListView, which initViews looks up.
        initViews();
        initActions();
    }

    public void initViews() {
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorScheme(R.color.general_color, R.color.general_color_gris,
                R.color.general_color, R.color.general_color_gris);
        waitProgressBar = (ProgressBar) getView().findViewById(R.id.waitProgressBar);
        actusListView = (ListView) getView().findViewById(R.id.actusListView);

        // The first download starts only after the views it will update on completion have been
        // found.
        DownloadDatasActu downloadDatasActu = new DownloadDatasActu();
        downloadDatasActu.startTask();
    }

    /**
     * Opens the detail screen on the first item of the given list, whereas a row tap opens it at
     * the tapped position.
     */
    public void loadActuId(ArrayList<ICActu> arrayOfActus) {
        ICActuDetailFragment actuDetailFragment = new ICActuDetailFragment();
        actuDetailFragment.arrayOfActus = arrayOfActus;
        actuDetailFragment.currentIndex = 0;
        this.activity.pushFragment(actuDetailFragment, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadActionBar();
    }

    private void loadActionBar() {
        final TextView title = (TextView) getView().findViewById(R.id.fragmentTitleTextView);

        ImageView menuImageView = (ImageView) getView().findViewById(R.id.menuImageView);
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes the activity's menu layout visible, then asks the activity to rebuild its
                // contents.
                activity.menuLayout.setVisibility(View.VISIBLE);
                activity.reloadMenu();
            }
        });
    }

    public void initActions() {
        actusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                ICActuDetailFragment actuDetailFragment = new ICActuDetailFragment();
                actuDetailFragment.arrayOfActus = arrayOfActus;
                // The row position is also the list index, because the adapter is built on this
                // same arrayOfActus; tapping the third row passes 2.
                actuDetailFragment.currentIndex = position;
                activity.pushFragment(actuDetailFragment, true);
            }
        });
    }

    public class DownloadDatasActu extends ICAsyncTask {

        /**
         * Stays null if the download step skipped the call because the fragment had no activity or
         * view.
         */
        public ICResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            if(activity != null && getView() != null) {
                // Requests page 0 with 50 items; the false flag and the activity are passed
                // through unchanged.
                resultFlux = ICActuWebServices.getActusforPage(0, 50, false, activity);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Stops any pull-to-refresh spinner and swaps the first-load progress bar for the
            // list, whatever the download outcome.
            swipeRefreshLayout.setRefreshing(false);
            waitProgressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);

            // Items are saved only when the status is exactly "OK" (case-sensitive) and a data
            // array is present.
            if(resultFlux != null && resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK") &&
                    resultFlux.getDataArray() != null) {

                if(activity == null || getView() == null) {
                    // This early return also skips setting the refresh listener below.
                    return;
                }
                // The list shows rows read back from storage, the first 50 from offset 0, rather
                // than the raw response.
                ICActuDAO.saveActus(resultFlux.getDataArray(), activity);
                arrayOfActus = ICActuDAO.getActus(0, 50, activity);

                if (getView() != null) {
                    ICActuAdapter adapter = new ICActuAdapter(activity, R.layout.row_actu, arrayOfActus);
                    actusListView.setAdapter(adapter);
                }

            }

            // Runs on every completion, so a failed or skipped download still shows the items
            // already in local storage.
            arrayOfActus = ICActuDAO.getActus(0, 50, activity);
            ICActuAdapter adapter = new ICActuAdapter(activity, R.layout.row_actu, arrayOfActus);
            actusListView.setAdapter(adapter);

            // The listener is set only once a download has finished, and each pull builds a new
            // task instance.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    DownloadDatasActu downloadDatasActu = new DownloadDatasActu();
                    downloadDatasActu.startTask();
                }
            });
        }
    }

}
