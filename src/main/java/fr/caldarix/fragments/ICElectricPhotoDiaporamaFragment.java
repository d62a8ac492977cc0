/*
 * Full-screen photo slideshow. The caller sets arrayOfPhotos and currentIndex before display.
 * initViews turns each photo into its URL, gives the list to IRFullScreenImageAdapter in a
 * ViewPager and opens at currentIndex. initActions then keeps currentIndex equal to the page the
 * user swipes to.
 */
package fr.caldarix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.imageslider.IRFullScreenImageAdapter;
import fr.caldarix.models.ICElectricPhoto;

import java.util.ArrayList;

public class ICElectricPhotoDiaporamaFragment extends Fragment {
	/**
	 * Must be non-null before onActivityCreated, as initViews iterates it directly.
	 */
	public ArrayList<ICElectricPhoto> arrayOfPhotos;
	public int currentIndex ;
	private ViewPager viewPager;
	
	private ICMainActivity activity;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (ICMainActivity) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_electric_photo_diapo, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initViews();
		// Runs after initViews because the listener is attached to viewPager, which initViews
		// assigns.
		initActions();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		loadActionBar();
	}
	
	private void loadActionBar(){
		ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});
	}
	
	public void initViews() {
		viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
		
		// URLs keep the order of arrayOfPhotos, so page n shows photo n.
		ArrayList<String> urlArray = new ArrayList<String>();
		for(ICElectricPhoto p : arrayOfPhotos){
			urlArray.add(p.getUrl());
		}
		
		IRFullScreenImageAdapter adapter = new IRFullScreenImageAdapter(getActivity(), urlArray);
		
		viewPager.setAdapter(adapter);
		
		// Called after setAdapter so the page exists: with five photos and currentIndex 2 the
		// slideshow opens on the third.
		viewPager.setCurrentItem(currentIndex);
	}
	
	public void initActions() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
			                           int positionOffsetPixels)
			{}
			
			@Override
			public void onPageSelected(int position) {
				// Only page selection is tracked; both scroll callbacks are left empty.
				currentIndex = position;
			}
			
			@Override
			public void onPageScrollStateChanged(int state)
			{}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
