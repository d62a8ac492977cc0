/*
 * Shows a fixed remote map page in a WebView with JavaScript on and zoom off. The header menu
 * button is bound to open the host activity's menu.
 */
package fr.caldarix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;

public class ICFoudreDirectFragment extends Fragment {
	
	private ICMainActivity activity;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (ICMainActivity) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_foudre_direct, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initViews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The menu button is bound on each resume; a new listener replaces the old one.
		loadActionBar();
	}
	
	private void loadActionBar(){
		ImageView menuImageView = (ImageView) getView().findViewById(R.id.menuImageView);
		menuImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.menuLayout.setVisibility(View.VISIBLE);
				// The menu is shown first, then reloadMenu rebuilds its contents.
				activity.reloadMenu();
			}
		});
	}
	
	public void initViews() {
		// No WebViewClient is set, so only this first URL loads in place; a link followed inside
		// the page is handed to the system, normally an external browser.
		WebView contactWebView = (WebView) getView().findViewById(R.id.contactWebView);
		contactWebView.loadUrl("https://www.caldarix.fr/cartes/foudre-live.php");
		contactWebView.setFocusable(true);
		contactWebView.setHorizontalScrollBarEnabled(false);
		contactWebView.getSettings().setSupportZoom(false);
		contactWebView.getSettings().setBuiltInZoomControls(false);
		contactWebView.getSettings().setJavaScriptEnabled(true);
	}
}
