/*
 * Shows one weather observation as a pager page. The fragment reads an ICAccueilObs and an
 * orientation flag from its arguments. It then fills either a vertical or a horizontal layout with
 * the name, temperature, wind, rain, humidity, pressure, a picto and an HTML graph in a WebView.
 * The graph and picto sizes come from the view's pixel width, so initViews registers a layout
 * listener that stores that width and starts GetWidth, which waits for a nonzero width before
 * onPostExecute builds the views. The volatile width and isDeleted fields are the state shared by
 * the layout callback, the polling loop and onDestroy.
 */
package fr.caldarix.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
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
import fr.caldarix.models.ICAccueilObs;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICUtils;

import java.text.DecimalFormat;

public class ICAccueilObsPagerFragment extends Fragment {
	
	/**
	 * Assigned from outside this class. The click listener calls clickOnViewPagerObs on it with no
	 * null check, so it must be set before the page can be tapped.
	 */
	public ICAccueilV3Fragment accueilFragment ;
	/**
	 * Taken from the library singleton in onActivityCreated and used to load picto URLs into image
	 * views.
	 */
	private ImageLoader imageLoader ;
	public ImageView fondImageView;
	private ICAccueilObs accueilObs ;
	/**
	 * Pixel width of the root view, 0 until a layout pass stores it. It is volatile so that the
	 * value written by the layout callback is seen by the polling loop in GetWidth, whichever
	 * thread runs it.
	 */
	public volatile int width ;
	/**
	 * Read from the "isPortrait" argument. Together with ICUtils.isTablet it picks the vertical
	 * layout for a portrait phone and the horizontal layout otherwise.
	 */
	public boolean isPortrait ;
	/**
	 * Set in onDestroy. It lets the polling loop stop and makes onPostExecute return before
	 * touching views.
	 */
	private volatile boolean isDeleted ;
	
	/**
	 * Only inflates the layout here; filling waits for onActivityCreated and the width poll.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_accueil_obs_pager, container, false);
        
        return view;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	
		super.onActivityCreated(savedInstanceState);
		
		// Default options for every image this loader shows: disc caching, scaling to the exact
		// target size, and RGB_565 bitmaps, which use 2 bytes per pixel instead of the 4 used by
		// ARGB_8888.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// The memory cache holds weak references, so cached bitmaps can be reclaimed. The disc
		// cache is capped at 100 * 1024 * 1024 = 104,857,600 bytes.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
		.defaultDisplayImageOptions(options)
		.memoryCache(new WeakMemoryCache())
		.discCacheSize(100 * 1024 * 1024)
		.build();

		// ImageLoader.getInstance returns a process-wide singleton, so this configuration applies
		// to every user of the loader, not only this page.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		
		// getArguments must be non-null here. The Bundle is expected to hold a Serializable under
		// "accueilObs" and a boolean under "isPortrait". A missing boolean reads as false, which
		// selects the horizontal layout.
		accueilObs = (ICAccueilObs)getArguments().getSerializable("accueilObs");
		isPortrait = getArguments().getBoolean("isPortrait");
		
		// With no observation, nothing is filled and no width poll is started.
		if(accueilObs != null) {
			initViews();
		}
		
	}
	
	/**
	 * getView() is dereferenced at once, so this must run after onCreateView has returned, as it
	 * does when called from onActivityCreated.
	 */
	public void initViews() {
		
		// The listener stays registered and stores the width on every layout pass, but only the
		// first nonzero value ends the poll in GetWidth.
		getView().getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				
		        @Override
		        public void onGlobalLayout() {
		            
		        	// A layout callback can arrive after the fragment's view is gone, so it
		        	// returns instead of dereferencing null.
		        	if (getView() == null) {
		                return;
		            }
		        	
		        	width = getView().getWidth();
		        }
		        
		    }
		);
		
		// The poll may start before or after the first layout pass; the loop in GetWidth handles
		// either order.
		new GetWidth().startTask();
		
	}
	
	/**
	 * doInBackground polls for a usable width, then onPostExecute builds the whole page from
	 * accueilObs using that width.
	 */
	public class GetWidth extends ICAsyncTask {

		// Waits until the layout pass has given the view a width
		@Override
		protected Void doInBackground(Void... arg0) {
			
			// This loop ends once onGlobalLayout has stored a nonzero width, or the fragment is
			// destroyed. Until then it keeps polling every 500 ms, because every size below is
			// derived from width.
			while(width == 0 && !isDeleted){
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					
				}
			}

			return null;
			
		};
		
		/**
		 * Branches on isPortrait and tablet to choose which layout is shown and which view ids are
		 * filled. Both branches derive the graph height from width.
		 */
		@Override
		protected void onPostExecute(Void result) {

			// Covers a poll that ended because the fragment was destroyed, and a view torn down in
			// the meantime.
			if (isDeleted || getView() == null) {
                return;
            }
			
			ImageView leftImageView = (ImageView)getView().findViewById(R.id.leftImageView);
			ImageView rightImageView = (ImageView)getView().findViewById(R.id.rightImageView);
		
			// The first observation hides the left image and the last hides the right one.
			// INVISIBLE, unlike GONE, keeps their space, so the layout does not shift.
			if(accueilObs.isFirst())
				leftImageView.setVisibility(View.INVISIBLE);
			else
				leftImageView.setVisibility(View.VISIBLE);
			
			if(accueilObs.isLast())
				rightImageView.setVisibility(View.INVISIBLE);
			else
				rightImageView.setVisibility(View.VISIBLE);
			
			// Both typefaces are created from assets on every build. createFromAsset throws if
			// "fonts/exo-regular.ttf" or "fonts/exo-light.ttf" is missing from the assets.
			Typeface exoRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/exo-regular.ttf");
			Typeface exoLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/exo-light.ttf");
			
			TextView nomTextView = (TextView)getView().findViewById(R.id.nomTextView);
			nomTextView.setTypeface(exoRegular);
			
			ImageView fondImageView = (ImageView)getView().findViewById(R.id.fondImageView);
			
			// The background drawable is looked up by name, so the lowercased temps string must
			// match a drawable resource name in the app package.
			if(accueilObs.getTemps() != null){
				fondImageView.setImageResource(getResources().getIdentifier(accueilObs.getTemps().toLowerCase(), "drawable", getActivity().getPackageName()));
			}
			
			WebView obsWebView = (WebView)getView().findViewById(R.id.obsWebView);
			obsWebView.setFocusable(false);
			obsWebView.setHorizontalScrollBarEnabled(false);
			obsWebView.getSettings().setSupportZoom(false);
			obsWebView.getSettings().setBuiltInZoomControls(false);
			// JavaScript and plugins are enabled for the graph HTML loaded below. Zoom and the
			// horizontal scroll bar are turned off so the graph stays a fixed strip.
			obsWebView.getSettings().setJavaScriptEnabled(true);
		    obsWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		    
		    // Supplies the user's units. Each value is followed by the label
		    // ICUtils.libelleForUnite gives for the matching unit.
		    ICAppPreferences preferences = new ICAppPreferences(getActivity());
		    
		    RelativeLayout verticalLayout = (RelativeLayout)getView().findViewById(R.id.verticalLayout);
		    RelativeLayout horizontalLayout = (RelativeLayout)getView().findViewById(R.id.horizontalLayout);

		    // The vertical layout is used only for a portrait phone; portrait tablets and every
		    // landscape case use the horizontal layout.
		    if(isPortrait && !ICUtils.isTablet(getActivity())){
		 		
		    	verticalLayout.setVisibility(View.VISIBLE);
		    	horizontalLayout.setVisibility(View.GONE);
		    	
		    	TextView tempTextView = (TextView)getView().findViewById(R.id.tempTextView);
			    tempTextView.setTypeface(exoLight);
			    
			    // A value equal to -99999 is shown as a placeholder instead of a number. Here the
			    // temperature text is left empty, while the horizontal layout shows a dash plus
			    // the unit.
			    if(accueilObs.getTemperature() == -99999){
					tempTextView.setText("");
				}else{
					
					// Pattern "0" rounds to a whole number with DecimalFormat's default half-even
					// rounding, so 21.5 and 22.5 both become "22".
					DecimalFormat df = new DecimalFormat("0");
					tempTextView.setText(df.format((double)accueilObs.getTemperature())+ICUtils.libelleForUnite(preferences.unitTemperature()));
				}
			    
			    ImageView pictoImageView = (ImageView)getView().findViewById(R.id.pictoImageView);
			  
			    // The picto is loaded only for a non-empty URL that is also not the literal text
			    // "null".
			    if(accueilObs.getPicto() != null && accueilObs.getPicto().length() > 0 && !accueilObs.getPicto().equals("null")){
			    	imageLoader.displayImage(accueilObs.getPicto(), pictoImageView);
			    }
		        
			    TextView periodeTextView = (TextView)getView().findViewById(R.id.periodeTextView);
				
				periodeTextView.setTypeface(exoLight);
				// The period is shown as "(" + value + R.string.h + ")"; the placeholder form is
				// "(-)".
				if(accueilObs.getPluiePeriode() == -99999){
					periodeTextView.setText("(-)");
				}else{
					periodeTextView.setText("("+accueilObs.getPluiePeriode()+getString(R.string.h)+")");
				}
			    
				TextView humiditeTextView = (TextView)getView().findViewById(R.id.humiditeTextView);
				humiditeTextView.setTypeface(exoLight);
				humiditeTextView.setText(getString(R.string.HR));
				
				TextView pressionTextView = (TextView)getView().findViewById(R.id.pressionTextView);
				pressionTextView.setTypeface(exoLight);
				pressionTextView.setText(getString(R.string.pression));
				
	        	TextView ventMoyTextView = (TextView)getView().findViewById(R.id.ventMoyTextView);
	        	ventMoyTextView.setTypeface(exoLight);
	        	// The placeholder is a dash attached to the wind unit with no space, matching the
	        	// layout of the formatted case.
	        	if(accueilObs.getVentMoyen()==-99999){
					ventMoyTextView.setText("-"+ICUtils.libelleForUnite(preferences.unitWind()));
				}else{
					DecimalFormat df = new DecimalFormat("0");
		        	ventMoyTextView.setText(df.format(accueilObs.getVentMoyen())+ICUtils.libelleForUnite(preferences.unitWind()));
				}
	        	
	        	TextView ventMaxTextView = (TextView)getView().findViewById(R.id.ventMaxTextView);
	        	ventMaxTextView.setTypeface(exoLight);
	        	
	        	if(accueilObs.getVentRafales()==-99999){
					ventMaxTextView.setText("("+getString(R.string.max)+" -"+ICUtils.libelleForUnite(preferences.unitWind())+")");
				}else{	
		        	DecimalFormat df = new DecimalFormat("0");
		        	// Gusts are wrapped with the max label. For example, 45.6 formats to "46",
		        	// giving "(" + max + " - 46" + unit + ")".
		        	ventMaxTextView.setText("("+getString(R.string.max)+" - "+df.format(accueilObs.getVentRafales())+ICUtils.libelleForUnite(preferences.unitWind())+")");
				}
	        	
	        	TextView pluieTextView = (TextView)getView().findViewById(R.id.pluieTextView);
	        	pluieTextView.setTypeface(exoLight);
	        	
	        	if(accueilObs.getPluie()==-99999){
					pluieTextView.setText("- "+ICUtils.libelleForUnite(preferences.unitPrec()));
				}else{
					// Rain keeps one decimal under half-even rounding: 1.25 gives "1.2" and 3.0
					// gives "3.0". A space separates the value from the unit.
					DecimalFormat df = new DecimalFormat("0.0");
		        	pluieTextView.setText(df.format(accueilObs.getPluie())+" "+ICUtils.libelleForUnite(preferences.unitPrec()));
				}
				
				TextView humiditeValueTextView = (TextView)getView().findViewById(R.id.humiditeValueTextView);
				humiditeValueTextView.setTypeface(exoLight);
				
				if(accueilObs.getHumidite() == -99999){
					humiditeValueTextView.setText("- %");
				}else{
					
					DecimalFormat df = new DecimalFormat("0");
					humiditeValueTextView.setText(df.format(accueilObs.getHumidite())+" %");
				}
				
				TextView pressionValueTextView = (TextView)getView().findViewById(R.id.pressionValueTextView);
				pressionValueTextView.setTypeface(exoLight);
				
				// Pressure is always labelled hPa; no unit preference is consulted for it.
				if(accueilObs.getPression() == -99999){
					pressionValueTextView.setText("- hPa");
				}else{
					
					DecimalFormat df = new DecimalFormat("0");
					pressionValueTextView.setText(df.format(accueilObs.getPression())+" hPa");
				}	
				
				// The graph strip height is width/9.32 truncated to int. For example, a 1080 px
				// width gives 115 px (115.88 truncated).
				int height = (int)(width/9.32f);
				// Side of the square picto in dp. The portrait-phone block below sets it to 45.
				int ratio =60 ; 
				if(isPortrait && !ICUtils.isTablet(getActivity())){
					
					nomTextView.setTextSize(22);
					tempTextView.setTextSize(22);
					
					// Names longer than 18 characters are cut to their first 18, so a 20-character
					// name loses its last 2. substring would throw on a shorter name, hence the
					// length check.
					if(accueilObs.getLibelle().length() > 18){
						
						nomTextView.setText(accueilObs.getLibelle().substring(0, 18));
						
					}else{
						
						nomTextView.setText(accueilObs.getLibelle());
					}
					
					periodeTextView.setTextSize(14);
					humiditeTextView.setTextSize(14);
					pressionTextView.setTextSize(14);
					ventMoyTextView.setTextSize(14);
					ventMaxTextView.setTextSize(8);
					pluieTextView.setTextSize(14);
					pressionValueTextView.setTextSize(14);
					humiditeValueTextView.setTextSize(14);
					
					height = (int)(width/9.32f);
					ratio =45 ;
					
				}

				// The graph WebView spans the full width, sits at the bottom of its RelativeLayout
				// and takes the computed height.
				RelativeLayout.LayoutParams graphLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
		        graphLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		        obsWebView.setLayoutParams(graphLP);
		        obsWebView.setBackgroundColor(Color.TRANSPARENT);
				
		        // The markup from getGraphLine has {width} and {height} placeholders. Both are
		        // replaced with the pixel sizes passed through ICUtils.getReverseValueInDP, and
		        // the result is wrapped in a zero-margin transparent body so only the graph shows
		        // over the background image.
		        String description = "<html><head></head><body style=\"margin:0;padding:0;background-color:transparent\">"+accueilObs.getGraphLine().replace("{width}", ""+ICUtils.getReverseValueInDP(getActivity(), width)).replace("{height}", ""+ICUtils.getReverseValueInDP(getActivity(), height))+"</body></html>";

	        	obsWebView.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
				
		        // The picto is a ratio-by-ratio dp square with 5 dp margins on the left, right and
		        // top, each converted by ICUtils.getValueInDP.
		        LinearLayout.LayoutParams pictoLP = new LinearLayout.LayoutParams(ICUtils.getValueInDP(getActivity(), ratio), ICUtils.getValueInDP(getActivity(), ratio));
	        	pictoLP.leftMargin = ICUtils.getValueInDP(getActivity(), 5);
	        	pictoLP.rightMargin = ICUtils.getValueInDP(getActivity(), 5);
	        	pictoLP.topMargin = ICUtils.getValueInDP(getActivity(), 5);
	        	pictoImageView.setLayoutParams(pictoLP);
	        	
	        	
		    }else{
		    
		      	verticalLayout.setVisibility(View.GONE);
		    	horizontalLayout.setVisibility(View.VISIBLE);
		    	
		    	TextView nomHTextView = (TextView)getView().findViewById(R.id.nomHTextView);
		    	
		    	nomHTextView.setTypeface(exoRegular);
		    	
		    	nomHTextView.setTextSize(14);
		    	
		    	// The name limit depends on the device: 16 characters on phones and 30 on tablets,
		    	// each checked by length before substring.
		    	if(!ICUtils.isTablet(getActivity())){
		    		
		    		if(accueilObs.getLibelle().length() > 16){
		    			
		    			nomHTextView.setText(accueilObs.getLibelle().substring(0, 16));
		    		}else{
		    			
		    			nomHTextView.setText(accueilObs.getLibelle());
		    		}
		    	}else{
		    		
		    		if(accueilObs.getLibelle().length() > 30){
		    			
		    			nomHTextView.setText(accueilObs.getLibelle().substring(0, 30));
		    		}else{
		    			
		    			nomHTextView.setText(accueilObs.getLibelle());
		    		}
		    	}
		    	
	            ImageView pictoHImageView = (ImageView)getView().findViewById(R.id.pictoHImageView);
	            
	            // Unlike the vertical branch, only null and empty URLs are excluded here.
	            if(accueilObs.getPicto() != null && accueilObs.getPicto().length() > 0){
	            	imageLoader.displayImage(accueilObs.getPicto(), pictoHImageView);
	            }

	        	// This layout uses a fixed 30 dp picto with the same 5 dp margins as the vertical
	        	// one.
	        	LinearLayout.LayoutParams pictoLP = new LinearLayout.LayoutParams(ICUtils.getValueInDP(getActivity(), 30), ICUtils.getValueInDP(getActivity(), 30));
	        	pictoLP.leftMargin = ICUtils.getValueInDP(getActivity(), 5);
	        	pictoLP.rightMargin = ICUtils.getValueInDP(getActivity(), 5);
	        	pictoLP.topMargin = ICUtils.getValueInDP(getActivity(), 5);
	        	pictoHImageView.setLayoutParams(pictoLP);
	        	
	        	// The horizontal graph is taller: width/3.04 truncated. For example, 1080 px gives
	        	// 355 px (355.26 truncated).
	        	int height = (int)(width/3.04f);
	        	
	        	RelativeLayout.LayoutParams graphLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
		        graphLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		        obsWebView.setLayoutParams(graphLP);
		        obsWebView.setBackgroundColor(Color.TRANSPARENT);
				
		        // Same wrapping and placeholder replacement as the vertical graph, but the markup
		        // comes from getGraph instead of getGraphLine.
		        String description = "<html><head></head><body style=\"margin:0;padding:0;background-color:transparent\">"+accueilObs.getGraph().replace("{width}", ""+ICUtils.getReverseValueInDP(getActivity(), width)).replace("{height}", ""+ICUtils.getReverseValueInDP(getActivity(), height))+"</body></html>";

	        	obsWebView.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
	        	
	        	TextView tempHTextView = (TextView)getView().findViewById(R.id.tempHTextView);
			    tempHTextView.setTypeface(exoLight);
			    
			    // The placeholder here is a dash followed by the temperature unit, not an empty
			    // text.
			    if(accueilObs.getTemperature() == -99999){
					tempHTextView.setText("-"+ICUtils.libelleForUnite(preferences.unitTemperature()));
				}else{
				    DecimalFormat df = new DecimalFormat("0");
		        	tempHTextView.setText(df.format(accueilObs.getTemperature())+ICUtils.libelleForUnite(preferences.unitTemperature()));
				}
			    
			    tempHTextView.setTextSize(20);
	        	
	        	TextView ventMoyHTextView = (TextView)getView().findViewById(R.id.ventMoyHTextView);
	        	ventMoyHTextView.setTypeface(exoLight);
	        	
	        	if(accueilObs.getVentMoyen()==-99999){
					ventMoyHTextView.setText("-"+ICUtils.libelleForUnite(preferences.unitWind()));
				}else{
					DecimalFormat df = new DecimalFormat("0");
		        	ventMoyHTextView.setText(df.format(accueilObs.getVentMoyen())+ICUtils.libelleForUnite(preferences.unitWind()));
				}

	        	TextView ventMaxHTextView = (TextView)getView().findViewById(R.id.ventMaxHTextView);
	        	ventMaxHTextView.setTypeface(exoLight);
	        	
	        	if(accueilObs.getVentRafales()==-99999){
					// The placeholder keeps the " - " separator and adds a dash for the value, so
					// it reads "(" + max + " - -" + unit + ")", while the vertical layout shows a
					// single dash.
					ventMaxHTextView.setText("("+getString(R.string.max)+" - -"+ICUtils.libelleForUnite(preferences.unitWind())+")");
				}else{
		        	DecimalFormat df = new DecimalFormat("0");
		        	ventMaxHTextView.setText("("+getString(R.string.max)+" - "+df.format(accueilObs.getVentRafales())+ICUtils.libelleForUnite(preferences.unitWind())+")");
				}
	        	
	        	ventMoyHTextView.setTextSize(12);
	        	ventMaxHTextView.setTextSize(8);
	        	
	        	TextView periodeHTextView = (TextView)getView().findViewById(R.id.periodeHTextView);
				periodeHTextView.setTypeface(exoLight);
				
				if(accueilObs.getPluiePeriode() == -99999){
					
					periodeHTextView.setText("(-)");
					
				}else{
					
					periodeHTextView.setText("("+accueilObs.getPluiePeriode()+getString(R.string.h)+")");
				}
				
				TextView humiditeHTextView = (TextView)getView().findViewById(R.id.humiditeHTextView);
				humiditeHTextView.setTypeface(exoLight);
				humiditeHTextView.setText(getString(R.string.HR));
				
				TextView pressionHTextView = (TextView)getView().findViewById(R.id.pressionHTextView);
				pressionHTextView.setTypeface(exoLight);
				pressionHTextView.setText(getString(R.string.pression));
				
	        	TextView pluieHTextView = (TextView)getView().findViewById(R.id.pluieHTextView);
	        	pluieHTextView.setTypeface(exoLight);
	        	
	        	if(accueilObs.getPluie()==-99999){
					pluieHTextView.setText("- "+ICUtils.libelleForUnite(preferences.unitPrec()));
				}else{
					DecimalFormat df = new DecimalFormat("0.0");
		        	pluieHTextView.setText(df.format(accueilObs.getPluie())+" "+ICUtils.libelleForUnite(preferences.unitPrec()));
				}
				
				TextView humiditeHValueTextView = (TextView)getView().findViewById(R.id.humiditeHValueTextView);
				humiditeHValueTextView.setTypeface(exoLight);
				
				if(accueilObs.getHumidite() == -99999){
					humiditeHValueTextView.setText("- %");
				}else{
					
					DecimalFormat df = new DecimalFormat("0");
					humiditeHValueTextView.setText(df.format(accueilObs.getHumidite())+" %");
				}
				
				TextView pressionHValueTextView = (TextView)getView().findViewById(R.id.pressionHValueTextView);
				pressionHValueTextView.setTypeface(exoLight);
				
				if(accueilObs.getPression() == -99999){
					pressionHValueTextView.setText("- hPa");
				}else{
					
					DecimalFormat df = new DecimalFormat("0");
					pressionHValueTextView.setText(df.format(accueilObs.getPression())+" hPa");
				}	
				
				periodeHTextView.setTextSize(12);
				humiditeHTextView.setTextSize(12);
				pressionHTextView.setTextSize(12);
				pluieHTextView.setTextSize(12);
				pressionHValueTextView.setTextSize(12);
				humiditeHValueTextView.setTextSize(12);
		        
		    }
		    
			// The whole page area acts as one button, and each tap is handed to the hosting
			// accueilFragment.
			RelativeLayout obsButton = (RelativeLayout)getView().findViewById(R.id.obsButton);
			
			obsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					accueilFragment.clickOnViewPagerObs();
				}
			});
			
		}
		
	};
	
	/**
	 * Marks the fragment as destroyed so the width loop can exit and onPostExecute returns early.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is set after super.onDestroy() and is only read by GetWidth.
        isDeleted = true;
    }
	
}
