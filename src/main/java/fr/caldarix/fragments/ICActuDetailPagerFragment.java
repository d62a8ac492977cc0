/*
 * Renders one pager page for a news item read from the "actu" argument. It shows the category with
 * the formatted publication date, the title and the HTML body in a WebView. It also configures the
 * shared ImageLoader with the same options as ICActuDetailFragment. When the argument is absent,
 * no view is filled.
 */
package fr.caldarix.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.caldarix.R;
import fr.caldarix.models.ICActu;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ICActuDetailPagerFragment extends Fragment {

	private ICActu actu;
	private ImageLoader imageLoader;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return (ViewGroup) inflater.inflate(R.layout.fragment_detail_actu_pager, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheOnDisc()
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
        .defaultDisplayImageOptions(options)
        .memoryCache(new WeakMemoryCache())
        .discCacheSize(100 * 1024 * 1024).build();

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		
		// getArguments() must be non-null. A missing "actu" key gives null, and then no view is
		// filled.
		actu = (ICActu) getArguments().getSerializable("actu");
		if (actu != null) {
			initViews();
			initActions();
		}
	}

	private void initViews() {
		
		TextView categorieLibelleTextView = ((TextView) getView().findViewById(R.id.categorieTextView));
		
		// The stored date is expected as year-month-day hours:minutes:seconds. If parsing fails,
		// date stays null and only the category is shown.
		SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
		    date = myFormat.parse(actu.getDatePub());
		} catch (ParseException e) {}
		// The quoted parts are localized resource strings set around the full weekday name, the
		// day, the full month name, the year, and the hour and minute, which are joined by the h
		// string.
		SimpleDateFormat formatter = new SimpleDateFormat("'" + getString(R.string.le) +"' EEEE d MMMM yyyy '" + getString(R.string.a) + "' HH'" + getString(R.string.h) + "'mm");
		
		// Two leading spaces, then the category. " - " and the date are added only when parsing
		// succeeded.
		categorieLibelleTextView.setText("  " + actu.getCategorieLibelle() + (date != null ? " - " + formatter.format(date) : ""));

		TextView TitreTextView = ((TextView) getView().findViewById(R.id.titreTextView));
		TitreTextView.setText(actu.getTitre());
		
		WebView contentWebView = (WebView) getView().findViewById(R.id.contentWebView);
		
     	// The body is wrapped in a full HTML page. Its CSS limits images to the page width while
     	// keeping their proportions, and its viewport tag makes the width follow the device.
     	String summary = "<html><head><style type=\"text/css\">body {color: #000000; padding:0px;font-family:Helvetica;font-size:13px;} img{max-width:100%;height:auto !important;width:auto !important;}h2 {font-size: 15px;font-weight: bold;margin: 0;padding: 15px 0 0;} </style><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/></head><body>" + actu.getContenu();
    	summary +="</body></html>";
    	
    	// The WebView cannot take focus and shows no horizontal scrollbar.
    	contentWebView.setFocusable(false);
    	contentWebView.setHorizontalScrollBarEnabled(false);
    	
		// Zoom and JavaScript are both turned off for the article content.
		contentWebView.getSettings().setSupportZoom(false);
		contentWebView.getSettings().setBuiltInZoomControls(false);
		contentWebView.getSettings().setJavaScriptEnabled(false);
		contentWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// UTF-8 is given both in the MIME type and as the encoding argument, so that accented
		// characters in the content are decoded correctly.
		contentWebView.loadDataWithBaseURL(null, summary, "text/html; charset=utf-8", "utf-8", null);
	}
	
	private void initActions() {
		
	}
}
