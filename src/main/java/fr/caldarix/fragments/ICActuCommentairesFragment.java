/*
 * Lists the comments of one news item taken from the public actu field, and wires the header back
 * image to the host activity. The fragment must be attached to an ICMainActivity, because onAttach
 * casts the context. actu must be set before onActivityCreated, when initViews reads its comment
 * list.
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
import fr.caldarix.adapters.ICActuCommentaireAdapter;
import fr.caldarix.models.ICActu;

public class ICActuCommentairesFragment extends Fragment {

	private ICMainActivity activity;

	/**
	 * Assigned by the creator before the view is built; a null value fails in initViews.
	 */
	public ICActu actu;

	private ListView commentairesListView;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Any other host activity makes this cast throw ClassCastException.
		activity = (ICMainActivity) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_actu_commentaires,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.initViews();
	}

	public void initViews() {

		commentairesListView = (ListView) getView().findViewById(R.id.commentairesListView);

		ICActuCommentaireAdapter commentaireAdapter = new ICActuCommentaireAdapter(getActivity(), R.layout.row_actu_commentaire, actu.getArrayOfCommentaires());
		commentairesListView.setAdapter(commentaireAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();

		// ActionBar
		this.loadActionBar();
	}

	private void loadActionBar() {

		// Actionbar
		TextView fragmentTitleTextView = (TextView)getView().findViewById(R.id.fragmentTitleTextView);
		
		// Back Button
		ImageView balayageImageView = (ImageView)getView().findViewById(R.id.backImageView);
		// Runs again on every resume, replacing the previous listener; back(true) hands navigation
		// to the activity.
		balayageImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
	        	activity.back(true);
			}
		});
	}
}
