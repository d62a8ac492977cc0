/*
 * Shows the strings in the public users field as a list through ICElectricPointUsersAdapter, one
 * row_electric_point_users row each. The header back button is bound to the host activity on each
 * resume.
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
import fr.caldarix.adapters.ICElectricPointUsersAdapter;

import java.util.ArrayList;

public class ICElectricPointUsers extends Fragment {
	/**
	 * Set by the caller before onActivityCreated, where initViews hands it to the adapter.
	 */
	public ArrayList<String> users;
	private ListView usersListView;
	private ICMainActivity activity;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be an ICMainActivity; its back method is used by the header button.
		activity = (ICMainActivity) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_electric_users, container, false);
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
		
		// Binding on each resume replaces the previous listener rather than adding another.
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
	
	public void initViews() {
		usersListView = (ListView) getView().findViewById(R.id.usersListView);
		
		//Adapter
		ICElectricPointUsersAdapter adapter = new ICElectricPointUsersAdapter(getActivity(),
				R.layout.row_electric_point_users,
				users);
		usersListView.setAdapter(adapter);
	}
	
	/**
	 * Called after initViews but adds no handlers, so list rows have no click behavior here.
	 */
	public void initActions() {
	}
}
