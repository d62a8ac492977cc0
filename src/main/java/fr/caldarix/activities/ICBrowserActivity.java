/*
 * Shows a web page, or a supplied HTML string, in a WebView with back, forward, reload/stop and
 * share controls. onCreate reads the intent extras url, content and is_splashscreen, configures
 * the WebView, starts loading and wires every control to onClick. The WebViewClient set there
 * diverts two kinds of links. On each finished page it refreshes the enabled state and opacity of
 * the history buttons and swaps the stop button back for reload. onClick turns each control into a
 * WebView call or, for the action button, a dialog that opens, copies or mails url.
 */
package fr.caldarix.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.caldarix.R;

public class ICBrowserActivity  extends Activity implements View.OnClickListener {
	private TextView btnBack;
	private WebView browserWebView;
	private ImageButton btnPrevious;
	private ImageButton btnNext;
	private ImageButton btnReload;
	private ImageButton btnStop;
	private ProgressBar reloadProgressBar;
	private ImageButton btnAction;
	/**
	 * Address loaded when content is empty, and the address the action dialog opens, copies or
	 * mails; it is never reassigned after onCreate, so it stays the starting address as the user
	 * follows links.
	 */
	private String url;
	/**
	 * HTML loaded instead of url when non-empty; it is also reloaded when the close-popup plugin
	 * URL is reached.
	 */
	private String content;
	private boolean isSplashscreen;
	
    @SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        // Without extras, url and content stay null, so the else branch below passes a null url to
        // loadUrl.
        Bundle reponse = getIntent().getExtras();
        if (reponse!=null) {
			url = reponse.getString("url");
			isSplashscreen = reponse.getBoolean("is_splashscreen");
			content =  reponse.getString("content");
		}
        
    	btnBack = (TextView) findViewById(R.id.btnBack);
    	browserWebView = (WebView) findViewById(R.id.browserWebView);
    	btnPrevious = (ImageButton) findViewById(R.id.btnPrevious);
    	btnNext = (ImageButton) findViewById(R.id.btnNext);
    	btnReload =(ImageButton) findViewById(R.id.btnReload);
    	btnStop = (ImageButton) findViewById(R.id.btnStop);
    	btnAction = (ImageButton) findViewById(R.id.btnAction);
    	reloadProgressBar = (ProgressBar) findViewById(R.id.reloadProgressBar);
		TextView titreTextView = (TextView) findViewById(R.id.titreTextView);
    	
		
		// Idle state for the reload/stop pair; it is replaced at the end of onCreate once the
		// first load has been started.
		reloadProgressBar.setVisibility(View.INVISIBLE);
		btnReload.setVisibility(View.VISIBLE);
		btnStop.setVisibility(View.INVISIBLE);

         
        browserWebView.getSettings().setSupportZoom(true);
        browserWebView.getSettings().setBuiltInZoomControls(true);
        browserWebView.getSettings().setJavaScriptEnabled(true);
        // Starts at 50 percent scale; with a wide viewport and built-in zoom the user can pinch
        // from there.
        browserWebView.setInitialScale(50);
        browserWebView.getSettings().setDomStorageEnabled(true);
        browserWebView.getSettings().setUseWideViewPort(true);
      
        
        // An empty string counts as absent, so content of length 0 falls back to url; loadData is
        // given no encoding argument.
        if (content != null && content.length() > 0) {
        	browserWebView.loadData(this.content, "text/html", null);
        } else {
        	browserWebView.loadUrl(url);
        }

        
        browserWebView.setWebViewClient(new WebViewClient(){
        	
        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) 
        	{ 
        		// Following a link to the close-popup plugin page shows the original content again
        		// instead of navigating; returning true tells the WebView the load was handled
        		// here.
        		if(url.contains("https://www.facebook.com/plugins/close_popup.php")){
        			browserWebView.loadData(content, "text/html", null);
        			return true;
        		}
        		
        		// Store links are handed to whatever app handles ACTION_VIEW for them;
        		// startActivity throws ActivityNotFoundException if no app can take the intent.
        		if(url.contains("market://")){
            		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            		startActivity(i);
            		return true;
            	}
        		// Any other URL returns false, so the WebView loads it itself.
        		return false; 
        	}
        	
        	// Runs after each page load: hides the page progress bar, then mirrors canGoBack and
        	// canGoForward in the enabled state and opacity of the history buttons.
        	public void onPageFinished(WebView view, String url) {
        		((ProgressBar) findViewById(R.id.webProgressBar)).setVisibility(View.GONE);
        		btnPrevious.setEnabled(browserWebView.canGoBack());
        		btnNext.setEnabled(browserWebView.canGoForward());
        		
				if (browserWebView.canGoBack()) {
					// Fades from 0.5 to full opacity; setFillAfter keeps the end alpha, so the
					// button stays bright or dimmed until the next page finishes.
					AlphaAnimation alphaAnimation = new AlphaAnimation((float) 0.5, (float) 1);
					alphaAnimation.setFillAfter(true);
					btnPrevious.startAnimation(alphaAnimation);
				} else {
					AlphaAnimation alphaAnimation = new AlphaAnimation((float) 1, (float) 0.5);
					alphaAnimation.setFillAfter(true);
					btnPrevious.startAnimation(alphaAnimation);
				}
				
				if (browserWebView.canGoForward()) {
					AlphaAnimation alphaAnimation = new AlphaAnimation((float) 0.5, (float) 1);
					alphaAnimation.setFillAfter(true);
					btnNext.startAnimation(alphaAnimation);
				} else {
					AlphaAnimation alphaAnimation = new AlphaAnimation((float) 1, (float) 0.5);
					alphaAnimation.setFillAfter(true);
					btnNext.startAnimation(alphaAnimation);
				}
				
				// Loading is over, so the spinner and stop button give way to reload again.
				reloadProgressBar.setVisibility(View.INVISIBLE);
				btnReload.setVisibility(View.VISIBLE);
				btnStop.setVisibility(View.INVISIBLE);
        	}
        });
     
        btnBack.setOnClickListener(this);
        btnPrevious.setOnClickListener(this);
        // History buttons start disabled until onPageFinished reports what history exists.
        btnPrevious.setEnabled(false);
        btnNext.setEnabled(false);
        btnNext.setOnClickListener(this);
        btnReload.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        btnAction.setOnClickListener(this);
		
        
        // Sets the starting opacity of the history buttons by the same rule onPageFinished uses.
        if (browserWebView.canGoBack()) {
			AlphaAnimation alphaAnimation = new AlphaAnimation((float) 0.5, (float) 1);
			alphaAnimation.setFillAfter(true);
			btnPrevious.startAnimation(alphaAnimation);
		} else {
			AlphaAnimation alphaAnimation = new AlphaAnimation((float) 1, (float) 0.5);
			alphaAnimation.setFillAfter(true);
			btnPrevious.startAnimation(alphaAnimation);
		}
		
		if (browserWebView.canGoForward()) {
			AlphaAnimation alphaAnimation = new AlphaAnimation((float) 0.5, (float) 1);
			alphaAnimation.setFillAfter(true);
			btnNext.startAnimation(alphaAnimation);
		} else {
			AlphaAnimation alphaAnimation = new AlphaAnimation((float) 1, (float) 0.5);
			alphaAnimation.setFillAfter(true);
			btnNext.startAnimation(alphaAnimation);
		}
		
		// The first load is already under way, so the spinner and stop button show until
		// onPageFinished swaps them back.
		reloadProgressBar.setVisibility(View.VISIBLE);
		btnReload.setVisibility(View.INVISIBLE);
		btnStop.setVisibility(View.VISIBLE);
		
      
		
    }
    
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    
    /**
     * Each control is matched by equality against the stored views; the checks are separate ifs,
     * but a click comes from a single view.
     */
    public void onClick(View v) {
        if(v.equals(btnBack)) {
			finish();
		}
        if(v.equals(btnPrevious)) {
			if(browserWebView.canGoBack()) {
				browserWebView.goBack();
			}
        }
        if(v.equals(btnNext)) {
			if(browserWebView.canGoForward()) {
				browserWebView.goForward();
			}
        }
        // Shows the loading state before reloading; onPageFinished restores the reload button.
        if(v.equals(btnReload)) {
			reloadProgressBar.setVisibility(View.VISIBLE);
			btnReload.setVisibility(View.INVISIBLE);
			btnStop.setVisibility(View.VISIBLE);
			browserWebView.reload();
        }
        // Only stops the load; this branch leaves the buttons as they are.
        if(v.equals(btnStop)) {
			browserWebView.stopLoading();
        }
        if(v.equals(btnAction)) {
        	
        	CharSequence[] items = {
        			getString(R.string.ouvrir_dans_un_navigateur), 
        			getString(R.string.copier_l_adresse), 
        			getString(R.string.envoyer_par_mail)
        	        };

        	AlertDialog.Builder builder = new AlertDialog.Builder(ICBrowserActivity.this) ;
        	builder.setItems(items, new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface dialog, int which) {
        		   // which is the index into items, so 0, 1 and 2 follow the order of the three
        		   // strings above.
        		   if(which == 0) {
        			   Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        			   startActivity(browserIntent);
        		   } else if(which == 1) {
        			   ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
        			   // Copies the starting address held in url as plain text with the label url.
        			   clipboard.setPrimaryClip(ClipData.newPlainText("url", url));
        		   } else if(which == 2) {
        			   Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        			   // The body is the address, and the subject and chooser title are empty
        			   // strings.
        			   emailIntent.setType("message/rfc822");
        			   emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
        			   emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
        			   emailIntent.setType("message/rfc822");
        			   startActivity(Intent.createChooser(emailIntent, ""));
        		   }
        	   }
        	});
        	AlertDialog alertDialog = builder.create();
        	alertDialog.show();

        }

    }
}
