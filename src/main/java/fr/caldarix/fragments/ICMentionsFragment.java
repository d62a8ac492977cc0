/*
 * Shows the app's about text in a WebView, fetched from a web service each time the screen opens.
 * onActivityCreated looks up the progress bar and scroll view, then starts DownloadAbout. Its
 * background step calls ICAboutWebServices.getAbout, and its post-execute step swaps the spinner
 * for the content, stores a good response in ICDataCache.about and in ICAppPreferences, and
 * renders what the preferences return inside a styled HTML page. Links tapped in that page open in
 * ICBrowserActivity.
 */
package fr.caldarix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICBrowserActivity;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICDataCache;
import fr.caldarix.webservices.ICAboutWebServices;

import org.json.JSONException;

public class ICMentionsFragment extends Fragment {
	/**
	 * Host activity, cast in onAttach; the menu button and the download both use it.
	 */
	private ICMainActivity activity;
	
	private ScrollView mainScrollView;

	private ProgressBar progressBar;
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mentions, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);        
        initViews();
        new DownloadAbout().startTask();
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = (ICMainActivity) context;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadActionBar();
	}

	private void loadActionBar() {		
		TextView titleTextView = (TextView) getView().findViewById(R.id.fragmentTitleTextView);
		
		ImageView menuImageView = (ImageView) getView().findViewById(R.id.menuImageView);
		menuImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This screen's top button opens the activity's side menu, by showing menuLayout
				// and reloading it, instead of going back.
				activity.menuLayout.setVisibility(View.VISIBLE);
				activity.reloadMenu();
			}
		});
	}
	
	private void initViews() {
		this.mainScrollView = (ScrollView) getView().findViewById(R.id.mainScrollView);
		this.progressBar = (ProgressBar) getView().findViewById(R.id.waitProgressBar);
	}

	/**
	 * The network call runs in doInBackground and views are touched only in onPostExecute;
	 * resultFlux carries the response between the two.
	 */
	public class DownloadAbout extends ICAsyncTask {
		public ICResultFlux resultFlux;
		
		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = ICAboutWebServices.getAbout(activity);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {	
			// The spinner is hidden and the content shown whatever the outcome, so a failed
			// download still leaves the screen usable.
			progressBar.setVisibility(View.GONE);
			mainScrollView.setVisibility(View.VISIBLE);

			// Only a response with status "OK" and a data object updates the stored text; a
			// missing "text_html" key throws JSONException before either assignment, and that
			// exception is ignored.
			if (resultFlux != null && resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK") && resultFlux.getData() != null) {
				try {
					ICDataCache.about = resultFlux.getData().getString("text_html");
					ICAppPreferences appPreferences = new ICAppPreferences(activity);
					appPreferences.saveAbout(ICDataCache.about);
				} catch (JSONException e) {

				}
			}
			
			// The task can finish after the user has left the screen; with no host or view there
			// is no WebView to fill, so rendering stops here.
			if (getActivity() == null || getView() == null) {
				return;
			}

			// Inline CSS sets the body font and scales images to the page width; the stored text
			// goes between the body tags.
			String html = "<html><head><style type=\"text/css\">body {"
	        		+ "color: #000000;"
	        		+ " padding:0px;"
	        		+ "font-family:Helvetica;"
	        		+ "font-size:13px;"
	        		+ "} "
	        		+ "img{"
	        		+ "max-width:100%;"
	        		+ "height:auto !important;"
	        		+ "width:auto !important;"
	        		+ "}"
	        		+ "h2 {"
					+ "font-size: 15px;"
					+ "font-weight: bold;"
					+ "margin: 0;"
					+ "padding: 15px 0 0;"
					+ "} "
	        		+ "</style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body>";
			
			// The text is read back from preferences rather than from the response, so after a
			// failed download the page shows whatever about() returns.
			html += (new ICAppPreferences(getActivity()).about());
	        
			html += "</body></html>";
			
			WebView about = (WebView) getView().findViewById(R.id.contentWebView);
			about.setFocusable(false);
			about.setHorizontalScrollBarEnabled(false);
			about.getSettings().setSupportZoom(false);
			about.getSettings().setBuiltInZoomControls(false);
			about.getSettings().setJavaScriptEnabled(true);
		    about.getSettings().setPluginState(WebSettings.PluginState.ON);
			about.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			about.setWebViewClient(new WebViewClient() {		
				// Links are opened in the in-app browser
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Intent intent = new Intent(getActivity(), ICBrowserActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("is_splashscreen", false);
					getActivity().startActivity(intent);
					// Returning true tells the WebView the app handled the link, so the page
					// itself does not navigate.
					return true;
				}
	
				public void onPageFinished(WebView view, String url) {
					
				}
			});
		}
	}
}
