/*
 * Settings screen with one checkbox for the electric position option. Each tap saves the new state
 * in ICAppPreferences and starts a Tracking task that sends 1 or 0 to the electric web service;
 * afterwards the host activity refreshes its location. On creation the box is checked only when an
 * account id above zero is stored and the saved option is true.
 */
package fr.caldarix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.webservices.ICElectriCWebServices;

public class ICElectricParametragesFragment extends Fragment {
	
	private ICMainActivity activity;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (ICMainActivity) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_electric_parametrages, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		loadActionBar();
	}
	
	private void loadActionBar(){
		TextView fragmentTitleTextView = (TextView) getView().findViewById(R.id.fragmentTitleTextView);
		ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initViews();
	}
	
	public void initViews() {
		// Final so the click listener can use the same preferences object.
		final ICAppPreferences pref = new ICAppPreferences(getActivity());
		TextView titreFirstViewTextView = (TextView) getView().findViewById(R.id.titreFirstViewTextView);
		
		final CheckBox firstSwitch = (CheckBox) getView().findViewById(R.id.firstSwitch);
		firstSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Inside an OnClickListener the box has already toggled, so isChecked gives the
				// new state.
				if(firstSwitch.isChecked()){
					pref.saveElectricPosition(true);
					Tracking tracking = new Tracking();
						 tracking.track = 1;
						 tracking.startTask();
				}else{
					pref.saveElectricPosition(false);
					Tracking tracking = new Tracking();
						 tracking.track = 0;
						 tracking.startTask();
				}
			}
		});
		
		// Example: a stored account id of 0 leaves the box unchecked even with the option saved as
		// true. setChecked does not fire the click listener, so restoring the state sends no
		// tracking request.
		if(pref.compteIdCompte() > 0 && pref.electricPosition()){
			firstSwitch.setChecked(true);
		}
	}
	
	/**
	 * Sends the track flag in the background. onPostExecute calls refreshLocation while the activity
	 * is alive, whatever the web service returned.
	 */
	public class Tracking extends ICAsyncTask {
		/**
		 * 1 when the box was checked, 0 when it was cleared; set before startTask.
		 */
		public int track;
		
		@Override
		protected Void doInBackground(Void... params) {
			ICElectriCWebServices.tracking(track, getActivity());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The activity kept from onAttach, so the new setting still applies after the user
			// has left this screen; only a destroyed activity is skipped.
			if (!activity.isDestroyed()) {
				activity.refreshLocation();
			}
		}
	}
}
