/*
 * Shows one page of a forecast pager: three day blocks filled from entries 1, 2 and 3 of the
 * forecast's details list, and an HTML graph in a WebView whose height comes from the page width.
 * onActivityCreated sets up the ImageLoader singleton and reads the serialized forecast and the
 * orientation flag from the arguments. initViews then registers a layout listener that stores the
 * root view width in the shared width field, and starts GetWidth, which waits for that field
 * before filling the views in onPostExecute. Filling is skipped once onDestroy has set isDeleted
 * or the view is gone. The bottom button forwards clicks to accueilFragment, which the creator
 * must assign before the user can tap it.
 */
package fr.caldarix.fragments;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.caldarix.R;
import fr.caldarix.models.ICAccueilPrev;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ICAccueilPrevPagerFragment extends Fragment {

	/**
	 * Parent fragment that receives the bottom button click; it is a public field rather than an
	 * argument, so it has to be assigned after construction, otherwise the click handler
	 * dereferences null.
	 */
	public ICAccueilV3Fragment accueilFragment;
	private ImageLoader imageLoader;
	
	private ICAccueilPrev accueilPrev;
	/**
	 * Root view width in pixels, written by the layout listener and polled by GetWidth's
	 * background loop; it stays 0 until the first layout pass reports a size.
	 */
	public int width;
	/**
	 * Copied from the "isPortrait" argument; it only chooses the height of the lower band on
	 * phones.
	 */
	public boolean isPortrait;
	/**
	 * Set in onDestroy so that a GetWidth finishing late does not touch views of a destroyed page.
	 */
	private boolean isDeleted;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_accueil_prev_pager, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// ImageLoader
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
        .cacheOnDisc()
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build(); 
		// Disc cache of 100 * 1024 * 1024 = 104,857,600 bytes, weak memory cache, and RGB_565
		// bitmaps (2 bytes per pixel) scaled exactly to the target view.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity()).defaultDisplayImageOptions(defaultOptions).memoryCache(new WeakMemoryCache()).discCacheSize(100 * 1024 * 1024).build();
		// The loader is a process-wide singleton, so this configuration is shared with every other
		// user of ImageLoader.
		imageLoader = ImageLoader.getInstance(); 
		imageLoader.init(config);
		
		// Data
		accueilPrev = (ICAccueilPrev) this.getArguments().getSerializable("accueilPrev");
		// getArguments() must be non-null here; a missing "isPortrait" key reads as false.
		this.isPortrait = getArguments().getBoolean("isPortrait");
		
		// With no forecast nothing is started, so the page keeps its inflated layout and GetWidth
		// never runs.
		if (accueilPrev != null) {
			this.initViews();
		}
	}
	
	public void initViews() {

		// Needs the view from onCreateView; the listener is never removed, so width is refreshed
		// on every later layout pass too.
		final ViewTreeObserver observer = this.getView().getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		    	// A layout callback can arrive after the view is torn down, and width then keeps
		    	// its last value.
		    	if (getView() == null) {
		    		return;
		    	}
		    	else {
			        width = getView().getWidth();
		    	}
		    }
		});
		
		GetWidth widthTask = new GetWidth();
		widthTask.startTask();
	}
	
	/**
	 * Waits for the measured width, then fills every view of the page in onPostExecute, because
	 * the graph height is derived from that width.
	 */
	public class GetWidth extends ICAsyncTask {

		@Override
		protected Void doInBackground(Void... params) {

			// Wait up to 10 seconds for the layout to provide the width
			for (int i = 0; width == 0 && i < 20; i++) {
				// Up to 20 tries of 500 ms (10 s in total), stopping as soon as width is non-zero;
				// an interrupt is ignored and the loop goes on. After a timeout the page is still
				// filled with width 0.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {

			// Covers a page destroyed or detached while the task was waiting.
			if (isDeleted || getView() == null) {
				return;
			}
			
			ImageView leftImageView = (ImageView)getView().findViewById(R.id.leftImageView);
			ImageView rightImageView = (ImageView)getView().findViewById(R.id.rightImageView);
			// INVISIBLE rather than GONE keeps the arrow's space, so the layout does not shift on
			// the first and last pages.
			if (accueilPrev.isFirst()) {
				leftImageView.setVisibility(View.INVISIBLE);
			}
			else {
				leftImageView.setVisibility(View.VISIBLE);
			}
			if (accueilPrev.isLast()) {
				rightImageView.setVisibility(View.INVISIBLE);
			}
			else {
				rightImageView.setVisibility(View.VISIBLE);
			}
			
			Typeface mRegTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/exo-regular.ttf");
			Typeface mLightTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/exo-light.ttf");
			
			// Supplies the temperature and precipitation units appended to each value below.
			ICAppPreferences prefs = new ICAppPreferences(getActivity());
			
			RelativeLayout fondDemainLayout = (RelativeLayout)getView().findViewById(R.id.fondDemainLayout);
			ImageView fondDemainImageView = (ImageView)getView().findViewById(R.id.fondDemainImageView);
			LinearLayout fondApresDemainApresApresDemainLayout = (LinearLayout)getView().findViewById(R.id.fondApresDemainApresApresDemainLayout);
			ImageView fondApresDemainImageView = (ImageView)getView().findViewById(R.id.fondApresDemainImageView);
			ImageView fondApresApresDemainImageView = (ImageView)getView().findViewById(R.id.fondApresApresDemainImageView);
			
			TextView nomDemainTextView = (TextView)getView().findViewById(R.id.nomDemainTextView);
			TextView tempMinDemainTextView = (TextView)getView().findViewById(R.id.tempMinDemainTextView);
			TextView tempMaxDemainTextView = (TextView)getView().findViewById(R.id.tempMaxDemainTextView);
			ImageView matinDemainImageView = (ImageView)getView().findViewById(R.id.matinDemainImageView);
			ImageView apresMidiDemainImageView = (ImageView)getView().findViewById(R.id.apresMidiDemainImageView);
			TextView pluieDemainTextView = (TextView)getView().findViewById(R.id.pluieDemainTextView);

			TextView nomApresDemainTextView = (TextView)getView().findViewById(R.id.nomApresDemainTextView);
			ImageView matinApresDemainImageView = (ImageView)getView().findViewById(R.id.matinApresDemainImageView);
			TextView tempMinApresDemainTextView = (TextView)getView().findViewById(R.id.tempMinApresDemainTextView);
			ImageView apresMidiApresDemainImageView = (ImageView)getView().findViewById(R.id.apresMidiApresDemainImageView);
			TextView tempMaxApresDemainTextView = (TextView)getView().findViewById(R.id.tempMaxApresDemainTextView);
			TextView pluieApresDemainTextView = (TextView)getView().findViewById(R.id.pluieApresDemainTextView);
			
			TextView nomApresDemainApresDemainTextView = (TextView)getView().findViewById(R.id.nomApresDemainApresDemainTextView);
			ImageView matinApresDemainApresDemainImageView = (ImageView)getView().findViewById(R.id.matinApresDemainApresDemainImageView);
			TextView tempMinApresDemainApresDemainTextView = (TextView)getView().findViewById(R.id.tempMinApresDemainApresDemainTextView);
			ImageView apresMidiApresDemainApresDemainImageView = (ImageView)getView().findViewById(R.id.apresMidiApresDemainApresDemainImageView);
			TextView tempMaxApresDemainApresDemainTextView = (TextView)getView().findViewById(R.id.tempMaxApresDemainApresDemainTextView);
			TextView pluieApresDemainApresDemainTextView = (TextView)getView().findViewById(R.id.pluieApresDemainApresDemainTextView);

			WebView prevWebView = (WebView)getView().findViewById(R.id.prevWebView);

			
			// Each block is filled only when the details list is long enough, otherwise the
			// inflated defaults stay. The background is a drawable looked up by the lowercased
			// getTemps value, so a value "Nuageux" looks for a drawable named "nuageux".
			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 2 && accueilPrev.getArrayOfPrevisionsDetails().get(1).getTemps() != null) {
				fondDemainImageView.setImageResource(getResources().getIdentifier(accueilPrev.getArrayOfPrevisionsDetails().get(1).getTemps().toLowerCase(), "drawable", getActivity().getPackageName()));
			}
			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 3 && accueilPrev.getArrayOfPrevisionsDetails().get(2).getTemps() != null) {
				fondApresDemainImageView.setImageResource(getResources().getIdentifier(accueilPrev.getArrayOfPrevisionsDetails().get(2).getTemps().toLowerCase(), "drawable", getActivity().getPackageName()));
			}
			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 4 && accueilPrev.getArrayOfPrevisionsDetails().get(3).getTemps() != null) {
				fondApresApresDemainImageView.setImageResource(getResources().getIdentifier(accueilPrev.getArrayOfPrevisionsDetails().get(3).getTemps().toLowerCase(), "drawable", getActivity().getPackageName()));
			}
			
			nomDemainTextView.setTypeface(mRegTypeface);
			// Place name is appended after the localized prefix and a space.
			nomDemainTextView.setText(getString(R.string.demain_a) + " " + accueilPrev.getName());
			
			tempMinDemainTextView.setTypeface(mLightTypeface);
			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 2) {
				// "0" rounds to a whole number with HALF_EVEN: 12.5 gives "12", 13.5 gives "14",
				// before the unit label is appended.
				tempMinDemainTextView.setText(new DecimalFormat("0").format(accueilPrev.getArrayOfPrevisionsDetails().get(1).getTemperatureMini()) + ICUtils.libelleForUnite(prefs.unitTemperature()));
			}

			tempMaxDemainTextView.setTypeface(mLightTypeface);
			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 2) {
				tempMaxDemainTextView.setText(new DecimalFormat("0").format(accueilPrev.getArrayOfPrevisionsDetails().get(1).getTemperatureMaxi()) + ICUtils.libelleForUnite(prefs.unitTemperature()));
			}
			
			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 2) {
				imageLoader.displayImage(accueilPrev.getArrayOfPrevisionsDetails().get(1).getMatinImageUrl(), matinDemainImageView);
			}
			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 2) {
				imageLoader.displayImage(accueilPrev.getArrayOfPrevisionsDetails().get(1).getApresMidiImageUrl(), apresMidiDemainImageView);
			}

			pluieDemainTextView.setTypeface(mLightTypeface);
			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 2) {
				// "0.0" keeps one decimal with HALF_EVEN: 2.25 gives "2.2", 2.35 gives "2.4" only
				// when the double is slightly above 2.35.
				pluieDemainTextView.setText(new DecimalFormat("0.0").format(accueilPrev.getArrayOfPrevisionsDetails().get(1).getCumulPluie()) + ICUtils.libelleForUnite(prefs.unitPrec()));
			}

			nomApresDemainTextView.setTypeface(mRegTypeface);
			// The second day uses a fixed string; only the third day gets a weekday name.
			nomApresDemainTextView.setText(getString(R.string.apres_demain));

			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 3) {
				imageLoader.displayImage(accueilPrev.getArrayOfPrevisionsDetails().get(2).getMatinImageUrl(), matinApresDemainImageView);
			}

			tempMinApresDemainTextView.setTypeface(mLightTypeface);
			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 3) {
				tempMinApresDemainTextView.setText(new DecimalFormat("0").format(accueilPrev.getArrayOfPrevisionsDetails().get(2).getTemperatureMini()) + ICUtils.libelleForUnite(prefs.unitTemperature()));
			}
			
			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 3) {
				imageLoader.displayImage(accueilPrev.getArrayOfPrevisionsDetails().get(2).getApresMidiImageUrl(), apresMidiApresDemainImageView);
			}

			tempMaxApresDemainTextView.setTypeface(mLightTypeface);
			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 3) {
				tempMaxApresDemainTextView.setText(new DecimalFormat("0").format(accueilPrev.getArrayOfPrevisionsDetails().get(2).getTemperatureMaxi()) + ICUtils.libelleForUnite(prefs.unitTemperature()));
			}

			pluieApresDemainTextView.setTypeface(mLightTypeface);
			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 3) {
				pluieApresDemainTextView.setText(new DecimalFormat("0.0").format(accueilPrev.getArrayOfPrevisionsDetails().get(2).getCumulPluie()) + ICUtils.libelleForUnite(prefs.unitPrec()));
			}

			String nomDemainApresDemainString = "";
			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 4) {
				// The third day is labelled with its weekday name, parsed from a "yyyy-MM-dd" day
				// and formatted with "EEEE" in the default locale. The label stays empty when the
				// list has fewer than 4 entries or the day cannot be parsed.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date date = null;
				try {
					if (accueilPrev.getArrayOfPrevisionsDetails().get(3).getDay() != null) {
						date = sdf.parse(accueilPrev.getArrayOfPrevisionsDetails().get(3).getDay());
					}
				}
				catch (ParseException e) {
				}
				if (date != null) {
					// "EEEE" gives the full weekday name, for a Monday "Monday" in an English
					// locale or "lundi" in a French one.
					sdf = new SimpleDateFormat("EEEE");   
					nomDemainApresDemainString = sdf.format(date);	
				}
			}

			nomApresDemainApresDemainTextView.setTypeface(mRegTypeface);
			nomApresDemainApresDemainTextView.setText(nomDemainApresDemainString);

			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 4) {
				imageLoader.displayImage(accueilPrev.getArrayOfPrevisionsDetails().get(3).getMatinImageUrl(), matinApresDemainApresDemainImageView);
			}

			tempMinApresDemainApresDemainTextView.setTypeface(mLightTypeface);
			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 4) {
				tempMinApresDemainApresDemainTextView.setText(new DecimalFormat("0").format(accueilPrev.getArrayOfPrevisionsDetails().get(3).getTemperatureMini()) + ICUtils.libelleForUnite(prefs.unitTemperature()));
			}
			
			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 4) {
				imageLoader.displayImage(accueilPrev.getArrayOfPrevisionsDetails().get(3).getApresMidiImageUrl(), apresMidiApresDemainApresDemainImageView);
			}

			tempMaxApresDemainApresDemainTextView.setTypeface(mLightTypeface);
			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 4) {
				tempMaxApresDemainApresDemainTextView.setText(new DecimalFormat("0").format(accueilPrev.getArrayOfPrevisionsDetails().get(3).getTemperatureMaxi()) + ICUtils.libelleForUnite(prefs.unitTemperature()));
			}

			pluieApresDemainApresDemainTextView.setTypeface(mLightTypeface);
			if (accueilPrev.getArrayOfPrevisionsDetails().size() >= 4) {
				pluieApresDemainApresDemainTextView.setText(new DecimalFormat("0.0").format(accueilPrev.getArrayOfPrevisionsDetails().get(3).getCumulPluie()) + ICUtils.libelleForUnite(prefs.unitPrec()));
			}

			prevWebView.setFocusable(false);
			prevWebView.setHorizontalScrollBarEnabled(false);
			prevWebView.getSettings().setSupportZoom(false);
			prevWebView.getSettings().setBuiltInZoomControls(false);
			prevWebView.getSettings().setJavaScriptEnabled(true);
			prevWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

			// Keeps a fixed aspect ratio: a width of 1080 px gives 1080 / 9.32 = 115.88, truncated
			// to 115 px; a width of 0 gives 0.
			int webHeight = (int)(width / 9.32F);
			// RelativeLayout params assume the WebView's parent is a RelativeLayout; the rule pins
			// the graph to its bottom edge.
			RelativeLayout.LayoutParams	params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, webHeight);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			prevWebView.setLayoutParams(params);
			
			// Fully transparent, matching the transparent body below, so the page background shows
			// through the graph.
			prevWebView.setBackgroundColor(0x00000000);
			// Every "{width}" and "{height}" in the graph markup is replaced with the pixel sizes
			// converted back through ICUtils.getReverseValueInDP, so the graph matches the WebView
			// box.
			String data = "<html><head></head><body style=\"margin:0;padding:0;background-color:transparent\">" + accueilPrev.getGraph().replace("{width}", "" + ICUtils.getReverseValueInDP(getActivity(), width)).replace("{height}", "" + ICUtils.getReverseValueInDP(getActivity(), webHeight)) + "</body></html>";
			// With a null base URL the document has no origin to resolve relative links against.
			prevWebView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);

			// Both branches give the top band 60 dp; the lower band is 75 dp on portrait phones
			// and 80 dp otherwise. These params assume both bands sit in a LinearLayout.
			if (isPortrait && ! ICUtils.isTablet(getActivity())) {
				fondDemainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ICUtils.getValueInDP(getActivity(), 60)));
				fondApresDemainApresApresDemainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ICUtils.getValueInDP(getActivity(), 75)));
			}
			else {
				fondDemainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ICUtils.getValueInDP(getActivity(), 60)));
				fondApresDemainApresApresDemainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ICUtils.getValueInDP(getActivity(), 80)));
			}
			
			RelativeLayout prevButton = (RelativeLayout) getView().findViewById(R.id.prevButton);
			prevButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
		        	// Paging is handled by the parent, which owns the pager.
		        	accueilFragment.clickOnViewPagerPrev();
				}
			});

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set after super so that onPostExecute's check sees it.
		this.isDeleted = true;
	}

}
