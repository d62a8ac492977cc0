/*
 * Shows the users of one ICDetailObservation in a list through ICObsUsersAdapter, one row_obs_user
 * row each. The caller sets the public detailObservation field before the fragment reaches
 * onActivityCreated. The header back button returns through the host ICMainActivity.
 */
package fr.caldarix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICObsUsersAdapter;
import fr.caldarix.models.ICDetailObservation;

public class ICDetailObservationsUsersFragment extends Fragment {
	/**
	 * Plain public field with no saved-state handling, so the list is filled only when a caller
	 * assigns it before onActivityCreated.
	 */
	public ICDetailObservation detailObservation;
	
	private ICMainActivity activity;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be an ICMainActivity; the back button calls its back method.
		this.activity = (ICMainActivity) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_detail_obs_users, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initViews();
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
				// The qualified this reaches the outer fragment's activity from inside the
				// anonymous listener.
				ICDetailObservationsUsersFragment.this.activity.back(true);
			}
		});
	}
	
	public void initViews() {
		// detailObservation is read here during onActivityCreated; when it is missing (the fragment
		// was recreated by the system) the list is left empty.
		if (detailObservation == null) {
			return;
		}
		// The list from getUsers is handed to the adapter as is, so the rows follow its order.
		ICObsUsersAdapter adapter = new ICObsUsersAdapter(getActivity(), R.layout.row_obs_user, detailObservation.getUsers());
		((ListView) getView().findViewById(R.id.usersListView)).setAdapter(adapter);
	}
}
