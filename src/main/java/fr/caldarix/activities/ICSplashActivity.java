/*
 * Shows the splash screen, settles storage and location permissions, then runs load(), which opens
 * the two query libraries, fixes the app language and starts ICMainActivity. onCreate calls load()
 * at once when both ICUtils location checks pass; otherwise the call arrives later from
 * onRequestPermissionsResult, once the user has answered a request. load() sets the locale before
 * ICMainActivity starts, so the new screen is built with the chosen language.
 */
package fr.caldarix.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.caldarix.R;
import fr.caldarix.sqlite.QueriesLibrary;
import fr.caldarix.sqlite.StationsQueriesLibrary;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICUtils;

import java.util.Locale;

public class ICSplashActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	
        // Only API levels above 23 get the animated logo; older devices get the fixed layout.
        if (Build.VERSION.SDK_INT > 23) {
		    setContentView(R.layout.activity_splash);
		    //ajout de l'animation
		    ImageView logo = findViewById(R.id.logoIC_anim);
			final Drawable logoAnim  = logo.getDrawable();
			// The drawable is only started when it implements Animatable, so a plain image in the
			// layout just stays still.
			if (logoAnim instanceof Animatable) {
	            ((Animatable) logoAnim).start();
	        }
		}else{
			setContentView(R.layout.activity_splash_fixe);
		}
	
        // permitAll lifts every StrictMode thread check on this thread, so disk or network work
        // started from here is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        //on vérifie les permissions de localisation
        if(ICUtils.checkPermissionAccessFine(this) && ICUtils.checkPermissionAccessCoarse(this)){
        	load();
        }
    }
	



    // Storage Permissions variables
	// Persmission code
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
	//persmission method
	private static String[] PERMISSIONS_STORAGE = {
	        Manifest.permission.READ_EXTERNAL_STORAGE,
	        Manifest.permission.WRITE_EXTERNAL_STORAGE};


    // Calls this in the Activity where you use the storage. For fragments, getActivity first.
    public static boolean verifyStoragePermissions(Activity activity) {

        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When write access is missing, read and write are both requested under
        // REQUEST_EXTERNAL_STORAGE, and false tells the caller to wait for the answer.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission. So prompt the user
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
            // The answer reaches the given activity's onRequestPermissionsResult; for this
            // activity, that is the switch below.
            return false;
        }
        return true;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each case matches the request code that was passed when the permission was asked for, so
        // one callback serves storage and both location requests.
        switch (requestCode) {
        //WRITE
            case REQUEST_EXTERNAL_STORAGE:
                // An empty grantResults array counts as a refusal and goes to the closing dialog.
                if (grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int permissionCheck = ContextCompat.checkSelfPermission(ICSplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // The grant is checked again against the system; if it is still missing, the
                    // user is asked to allow it and the splash closes.
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    	 
               		    // Setting Dialog Title
               		    alertDialog.setTitle(getString(R.string.app_name));
               		 
               		    // Setting Dialog Message
               		    alertDialog.setMessage(getString(R.string.autoriser));
               		 
               		    // Setting OK Button
               		    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.OK), new DialogInterface.OnClickListener() {
               		            // The negative button is labelled OK and ends the activity, so a
               		            // refused storage permission never reaches load().
               		            public void onClick(DialogInterface dialog, int which) {
               		            dialog.dismiss();
               		            ICSplashActivity.this.finish();
               		            }
               		    });

               		    alertDialog.show();
                    }else{
                    	//On check ACCESS LOCATION
                    	if(ICUtils.checkPermissionAccessFine(ICSplashActivity.this) && ICUtils.checkPermissionAccessCoarse(ICSplashActivity.this)){
                    		//load
                    		load();
                    	}
                    }
                }else{
                	// A refused storage request shows the same message and also closes the splash.
                	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                	 
           		    // Setting Dialog Title
           		    alertDialog.setTitle(getString(R.string.app_name));
           		 
           		    // Setting Dialog Message
           		    alertDialog.setMessage(getString(R.string.autoriser));
           		 
           		    // Setting OK Button
           		    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.OK),new DialogInterface.OnClickListener() {
           		            public void onClick(DialogInterface dialog, int which) {
           		            dialog.dismiss();
           		            ICSplashActivity.this.finish();
           		            }
           		    });

           		    alertDialog.show();
                }
            	break;
            	//FINE LOCATION
            case ICUtils.REQUEST_ACCESS_FINE_LOCATION:
            	// For fine location, a refusal still calls load(), so the app starts without a
            	// location grant.
            	if (grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            int permissionCheck = ContextCompat.checkSelfPermission(ICSplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                    load();
                            }else{
                                    // When fine location is confirmed, load() waits until coarse
                                    // location also passes.
                                    if(ICUtils.checkPermissionAccessCoarse(ICSplashActivity.this)){
                                            //load
                                            load();
                                    }
                            }
                    }else{
                            //load
                            load();
                    }
                    break;
            	//COARSE LOCATION
            case ICUtils.REQUEST_ACCESS_COARSE_LOCATION:
                    // Every path in the coarse location case calls load().
                    if (grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            int permissionCheck = ContextCompat.checkSelfPermission(ICSplashActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                    load();
                            }else{
                                    //load
                                    load();
                            }
                    }else{

                            //load
                            load();
                    }
                    break;
        }
    }

    /**
     * Must run before ICMainActivity starts, because it opens both query libraries with this
     * activity as context and sets the app locale.
     */
    public void load(){
    	//Recuperation de la BDD
    	QueriesLibrary.open(ICSplashActivity.this);
        StationsQueriesLibrary.open(ICSplashActivity.this);
    	
		//preferences
		ICAppPreferences prefs =new ICAppPreferences(this);
		//si pas de langue enregistrée dans les préférences => on va rechercher la langue du téléphone
		String lang  = this.getResources().getConfiguration().locale.getLanguage();
		// A saved language is only written when language() returns null; after that the saved
		// value wins over the device setting.
		if(prefs.language() ==null){
			if(lang.equals("fr")){
				prefs.saveLanguage("fr_FR");
			}
			else if(lang.equals("en")){
				prefs.saveLanguage("en_US");
			}
			else{
				// Any other device language falls back to French; for example a device set to "de"
				// saves "fr_FR".
				prefs.saveLanguage("fr_FR");
			}
		}
		// Only "fr_FR" and "en_US" change the locale; any other saved value leaves the current
		// configuration as it is.
		if(prefs.language().equals("fr_FR")){
			 System.out.println("LANG = FR");
			 Locale local = new Locale("fr");
             Locale.setDefault(local);
             Configuration conf = new Configuration();
             conf.locale = local;
             // Updating the base context's resources makes strings loaded afterwards, including
             // those in ICMainActivity, use the chosen language.
             getBaseContext().getResources().updateConfiguration(conf,getBaseContext().getResources().getDisplayMetrics());
		}
		else if(prefs.language().equals("en_US")){
			 System.out.println("LANG = EN");
			 Locale local = new Locale("en");
             Locale.setDefault(local);
             Configuration conf = new Configuration();
             conf.locale = local;
             getBaseContext().getResources().updateConfiguration(conf,getBaseContext().getResources().getDisplayMetrics());
		}
		
		//on lance l'intent d'activité principale
		Handler handler = new Handler();
        // The one-second delay keeps the splash visible; finish() then removes it, so pressing
        // back in ICMainActivity does not return here.
        handler.postDelayed(new Runnable() {
          public void run() {
            // Actions to do after 1 second
        	  Intent intent = new Intent(ICSplashActivity.this, ICMainActivity.class);
      		startActivity(intent);
        	  //fermeture de la splash acitivity
      		ICSplashActivity.this.finish();
          }
        }, 1000);
		
		
		
    }

}
