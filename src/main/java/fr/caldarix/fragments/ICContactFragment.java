/*
 * Shows a remote contact page inside a WebView and binds the header menu button to open the host
 * activity's menu. The device is identified by a uuid query parameter built from
 * ICUtils.deviceuid. The page loads once from onActivityCreated; onResume only rebinds the menu
 * button.
 */
package fr.caldarix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.utils.ICUtils;

public class ICContactFragment extends Fragment {
	
	private ICMainActivity activity;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be an ICMainActivity, whose menuLayout and reloadMenu the menu button
		// uses.
		activity = (ICMainActivity) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contact, container, false);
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
		ImageView menuImageView = (ImageView) getView().findViewById(R.id.menuImageView);
		menuImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu is made visible first, then reloadMenu rebuilds its contents.
				activity.menuLayout.setVisibility(View.VISIBLE);
				activity.reloadMenu();
			}
		});
	}
	
	private void initViews() {
		WebView contactWebView = (WebView) getView().findViewById(R.id.contactWebView);
		// The identifier is appended to the query string exactly as returned, with no encoding
		// step.
		contactWebView.loadUrl("https://www.caldarix.fr/contact/app.php?uuid=" + ICUtils.deviceuid(getActivity()));
		contactWebView.setFocusable(true);
		// With a WebViewClient set, links tapped in the page load inside this WebView rather than
		// in an external browser.
		contactWebView.setWebViewClient(new WebViewClient());
		contactWebView.setHorizontalScrollBarEnabled(false);
		contactWebView.getSettings().setSupportZoom(false);
		contactWebView.getSettings().setBuiltInZoomControls(false);
		contactWebView.getSettings().setJavaScriptEnabled(true);
	}
}
