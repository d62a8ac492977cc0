/*
 * Shows the bulletin held in ICDataCache.bs: its title in a text view, and a WebView page built
 * from its intro HTML, the image from getCarteDpts and its situation text, wrapped in inline CSS.
 * ICDataCache.bs must be set before the view is created; ICBSFragment's refresh replaces it. The
 * back button is rebound on each resume and returns through the host activity.
 */
package fr.caldarix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.utils.ICDataCache;

public class ICBSIntroductionFragment extends Fragment {

	private ICMainActivity activity;

	private WebView contentWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_bs_introduction, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initViews();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The host must be an ICMainActivity, or this cast throws ClassCastException.
		this.activity = (ICMainActivity)activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadActionBar();
	}

	/**
	 * laod action bar
	 */
	private void loadActionBar() {
		TextView fragmentTitleTextView= (TextView) getView().findViewById(R.id.fragmentTitleTextView);
		ImageView backImageView= (ImageView) getView().findViewById(R.id.backImageView);

		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});
	}

	/**
	 * Must run after onCreateView, since it finds its views through getView().
	 */
	public void initViews() {
		TextView titreBSTextView = (TextView) getView().findViewById(R.id.titreBSTextView);
		titreBSTextView.setText(ICDataCache.bs.getTitre());

		contentWebView = (WebView) getView().findViewById(R.id.contentWebView);

		// The CSS caps image width to the page, and the viewport meta sets the page to device
		// width, so wide content fits without horizontal scrolling.
		String html = "<html><head><style type=\"text/css\">body {color: #000000; padding:0px;font-family:Helvetica;font-size:13px;}"
				+ " img{max-width:100%;height:auto !important;width:auto !important;}" + "h2 {font-size: 15px;font-weight: bold;margin: 0;padding: 15px 0 0;}"
				+ "</style>" + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>" + "</head><body>"
				+ ICDataCache.bs.getIntroHtml();
        html += "<br/>";
		// The URL from getCarteDpts is inserted unchanged into the src attribute.
		html += "<img style=\"max-width:90%; margin:0 auto\" src=\"" + ICDataCache.bs.getCarteDpts() + "\"></img><br/>";
		html += ICDataCache.bs.getSituationEvolution();
		html += "</body></html>";

		contentWebView.setFocusable(false);
		contentWebView.setHorizontalScrollBarEnabled(false);
		contentWebView.getSettings().setSupportZoom(false);
		contentWebView.getSettings().setBuiltInZoomControls(false);
		// JavaScript stays off, so scripts in the bulletin HTML do not run; zoom is disabled
		// above.
		contentWebView.getSettings().setJavaScriptEnabled(false);
		contentWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// With a null base URL the page loads as about:blank, so relative links and image paths
		// have no site to resolve against.
		contentWebView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
