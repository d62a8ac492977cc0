/*
 * Shows a fixed remote imagery page in a zoomable WebView, with a progress bar until loading
 * finishes. Unlike the sibling screens, the menu button is bound once in initViews, so onResume
 * only calls super.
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
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.utils.ICAppPreferences;

public class ICImagerieWebViewFragment extends Fragment {
	
	private ICMainActivity activity;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (ICMainActivity) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_imagerie_webview, container, false);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initViews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void initViews() {
		ImageView menuImageView = (ImageView) getView().findViewById(R.id.menuImageView);
		
		final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
		
		menuImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				activity.menuLayout.setVisibility(View.VISIBLE);
				activity.reloadMenu();
			}
		});
		
		
		WebView contentWebView = (WebView) getView().findViewById(R.id.contentWebView);
		contentWebView.getSettings().setSupportZoom(true);
		contentWebView.getSettings().setBuiltInZoomControls(true);
		contentWebView.getSettings().setJavaScriptEnabled(true);
		// The value is a percentage, so the page starts at half scale; with a wide viewport and
		// built-in zoom the user can pinch back in.
		contentWebView.setInitialScale(50);
		contentWebView.getSettings().setDomStorageEnabled(true);
		contentWebView.getSettings().setUseWideViewPort(true);
		
		// The client is set before loadUrl so the first page's onPageFinished reaches it.
		contentWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Hidden on the first finished load and never shown again, so later navigations
				// run without it.
				progressBar.setVisibility(View.GONE);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every link itself instead of handing it to
				// another app.
				return false;
			}
		});
		new ICAppPreferences(activity);
		contentWebView.loadUrl("https://www.caldarix.fr/cartes/radar-foudre-satellite.php?iframe=app");
	}
}
