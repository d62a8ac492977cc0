/*
 * Main photo feed: downloads the latest photo entries, stores them in the local SQLite store,
 * reads them back and shows them either in a list or in a grid. The grid is chosen in onCreateView
 * for tablets or landscape. onConfigurationChanged switches views by hiding one swipe container
 * and showing the other. isGridView, swipeRefreshLayout and arrayOfPL are shared by the lifecycle
 * methods, the DownloadDatasPL task and the click listener, so initViews must run before
 * initActions. A pull to refresh starts a new download, a tap opens the slideshow on the tapped
 * entry, and the floating button opens the posting screen.
 */
package fr.caldarix.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICPhotoLiveAdapter;
import fr.caldarix.models.ICPL;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.sqlite.ICPLDAO;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICPLWebServices;

import java.util.ArrayList;

public class ICPhotoliveFragment extends Fragment
{
	private ICMainActivity activity;
	
	/**
	 * Filled only after a successful download. Both adapters and the click listener read this same
	 * list, so a position in either view indexes it directly.
	 */
	private ArrayList<ICPL> arrayOfPL;
	
	private GridView plGridView;
	private ListView plListView;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Selects which view and which swipe container are in use. It is set in onCreateView and
	 * changed on orientation change.
	 */
	private boolean isGridView = false;
	private ProgressBar waitProgressBar;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (ICMainActivity)context;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);

        Log.i("LOGFRED", "configuration changed");
        
        // Unlike onCreateView, this test ignores the tablet check: landscape switches to the grid
        // and portrait to the list.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	isGridView = true;
        	getView().findViewById(R.id.swipe_container).setVisibility(View.GONE);
        	getView().findViewById(R.id.swipe_container_grid).setVisibility(View.VISIBLE);
        	swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipe_container_grid);
        }
        else
        {
        	isGridView = false;
        	getView().findViewById(R.id.swipe_container).setVisibility(View.VISIBLE);
        	getView().findViewById(R.id.swipe_container_grid).setVisibility(View.GONE);
        	swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipe_container);
        }
        
        // Registers the item click listener on the view now in use and the refresh listener on the
        // container just chosen.
        initActions();
        
        // Rebinds the current list to whichever view is now visible, since only that view got an
        // adapter on the last download.
        ICPhotoLiveAdapter adapter = new ICPhotoLiveAdapter(getActivity(), R.layout.row_photolive, arrayOfPL);
    	if(isGridView)
    	{
    		plGridView.setAdapter(adapter);
    	}
    	else
    	{
    		plListView.setAdapter(adapter);
    	}
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_photolive, container, false);
		boolean isTablet = ICUtils.isTablet(getContext());
		
		int orientation = this.getResources().getConfiguration().orientation;
		// Phones in portrait hide the grid container. Tablets in either orientation, and phones in
		// landscape, hide the list container and use the grid.
		if(!isTablet && orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			view.findViewById(R.id.swipe_container_grid).setVisibility(View.GONE);
		}
		else
		{
			view.findViewById(R.id.swipe_container).setVisibility(View.GONE);
			isGridView = true;
		}

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		initViews();
		// initViews picks swipeRefreshLayout and the views that initActions then attaches
		// listeners to, so the order matters.
		initActions();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//
		// Chargement ActionBar
		loadActionBar();
	}
	
	/**
	 * Runs on every resume. The menu button shows the activity's menu layout and asks it to reload
	 * its entries.
	 */
	private void loadActionBar()
	{
		TextView fragmentTitleTextView = (TextView)getView().findViewById(R.id.fragmentTitleTextView);
		//
		// Menu
		ImageView menuImageView = (ImageView)getView().findViewById(R.id.menuImageView);
		menuImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.menuLayout.setVisibility(View.VISIBLE);
				activity.reloadMenu();
			}
		});
	}
	
	public void initViews()
	{
		//
		// Recuperation des composants
		plGridView = (GridView)getView().findViewById(R.id.plGridView);
		plListView = (ListView)getView().findViewById(R.id.plListView);
		if(isGridView)
		{
			swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipe_container_grid);
		}
		else
		{
			swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipe_container);
		}
		waitProgressBar = (ProgressBar)getView().findViewById(R.id.waitProgressBar);
		swipeRefreshLayout.setColorScheme(R.color.general_color, R.color.general_color_gris, R.color.general_color, R.color.general_color_gris);
		//
		// PL
		DownloadDatasPL downloadDatasPL = new DownloadDatasPL();
		// The first load starts here. waitProgressBar stays visible until the task's onPostExecute
		// hides it.
		downloadDatasPL.startTask();

		FloatingActionButton fab = (FloatingActionButton)getView().findViewById(R.id.publierActionButton);
		fab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ICOPostObservationsFragment oPostObs = new ICOPostObservationsFragment();
				oPostObs.fromPhotolive = true;
				activity.pushFragment(oPostObs, true);
			}
		});
	}
	
	public void initActions()
	{
		//
		// Action en cliquant sur un PL
		if(isGridView)
		{
			plGridView.setOnItemClickListener(new PLClickListener());
		}
		else
		{
			plListView.setOnItemClickListener(new PLClickListener());
		}
		//
		// Rafraichissement de la liste des PL
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Each pull starts a new task instance. Its onPostExecute clears the refreshing
				// indicator whatever the result.
				DownloadDatasPL downloadDatasPL = new DownloadDatasPL();
				downloadDatasPL.startTask();
			}
		});
	}
	
	// ===================================================================
	// Chargement de la liste des PL
	// ===================================================================
	public class DownloadDatasPL extends ICAsyncTask
	{
		public ICResultFlux resultFlux;
		
		@Override
		protected Void doInBackground(Void... params)
		{
			// Skips the request when the fragment has no activity or view. resultFlux then stays
			// null, and onPostExecute only resets the indicators.
			if(getActivity() != null && getView() != null)
				resultFlux = ICPLWebServices.getPLforPage(0, 60, getActivity());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			//
			// Arret du chargement
			swipeRefreshLayout.setRefreshing(false);
			swipeRefreshLayout.setVisibility(View.VISIBLE);
			waitProgressBar.setVisibility(View.GONE);
			
			// The activity and view are checked again because the fragment may have been detached
			// while the request ran. The list shown is read back from the database after the save,
			// not taken straight from the response.
			if(resultFlux != null && resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK") && resultFlux.getDataArray() != null && getActivity() != null && getView() != null)
			{
				//
				// Mise a jour de la BD
				ICPLDAO.savePL(resultFlux.getDataArray(), getActivity());
				//
				// Mise a jour de la liste des PL
				arrayOfPL = ICPLDAO.getPL(0, 100, getActivity());
				//
				// Mise à jour de l'affichage
		        ICPhotoLiveAdapter adapter = new ICPhotoLiveAdapter(getActivity(), R.layout.row_photolive, arrayOfPL);
		    	// Only the view in use gets the new adapter; the other one is bound again by
		    	// onConfigurationChanged.
		    	if(isGridView)
		    	{
		    		plGridView.setAdapter(adapter);
		    	}
		    	else
		    	{
		    		plListView.setAdapter(adapter);
		    	}
			}
		}
	}
	
	// ===================================================================
	// Click liste PL
	// ===================================================================
	public class PLClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
		{
			// The slideshow receives the whole feed list and opens on the tapped position.
			ICPLDiaporamaFragment fragment = new ICPLDiaporamaFragment();
			fragment.arrayOfPL = arrayOfPL;
			fragment.currentIndex = position;
			
			((ICMainActivity)getActivity()).pushFragment(fragment, true);
		}
	}
	
	/**
	 * Opens the slideshow on the first entry of a list supplied by the caller instead of the feed
	 * list. The hosting activity must be an ICMainActivity for the cast to succeed.
	 */
	public void loadPlId(ArrayList<ICPL> arrayPl)
	{
		ICPLDiaporamaFragment fragment = new ICPLDiaporamaFragment();
		fragment.arrayOfPL = arrayPl;
		fragment.currentIndex = 0;
		
		((ICMainActivity)getActivity()).pushFragment(fragment, true);
	}
}
