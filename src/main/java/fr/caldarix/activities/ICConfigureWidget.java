/*
 * Lets the user pick a station for a home-screen widget by typing a search and tapping a result.
 * Each text change cancels any running GetData task and starts a new one with the current text.
 * The task's background step queries ICStationsWebServices near the stored latitude and longitude
 * and turns the returned matches into ICVilleGeoloc items. Its completion step swaps them into
 * arrayOfVilles, the list the adapter shows. Tapping a row saves that station ID under a key built
 * from the widget ID, broadcasts an update naming that widget to ICWidget and returns RESULT_OK
 * with the same ID.
 */
package fr.caldarix.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.caldarix.R;
import fr.caldarix.adapters.ICVilleGeolocAdapter;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.webservices.ICStationsWebServices;
import fr.caldarix.widget.ICWidget;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICConfigureWidget extends Activity {
	private ListView searchListView;
	private ICVilleGeolocAdapter villeGeolocAdapter;
	private EditText searchEditText;
	private TextView emptyTextView;
	private ProgressBar progressBar;
	/**
	 * The search task currently running, if any; replaced on every text change.
	 */
	private GetData searchThread;
	/**
	 * Set while onTextChanged starts a search, so a nested text-change call in that span skips
	 * starting another.
	 */
	private boolean editing;
	/**
	 * Backing list shared with villeGeolocAdapter; GetData replaces its contents, never the list
	 * object, so the adapter keeps seeing it.
	 */
	private ArrayList<ICVilleGeoloc> arrayOfVilles;
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID.
	 */
	private int appWidgetId;
	
	
	public ICConfigureWidget() {
		super();
	    editing = false;
	    arrayOfVilles = new ArrayList<ICVilleGeoloc>();
	    appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_station_autocompletion);
		// Store widget ID
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
		    appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		Log.i("ICWIDGETCONF", "create");
		
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		searchEditText.addTextChangedListener(new TextWatcher() {
        	@Override
        	public void onTextChanged(CharSequence s, int start, int before, int count) {
        		if(editing == false) {
                    editing = true;
                    String str = searchEditText.getText().toString();
                    
                    // Arretez Si le thread est en cours
                    if(searchThread != null) {
                    	// cancel(true) marks the old task cancelled, so its isCancelled checks
                    	// skip its remaining work and keep its results off the list.
                    	searchThread.cancel(true);
                        searchThread = null;
                    }
                    
                    // New Thread
                    searchThread = new GetData();
            		// Fields are set before startTask so the background step sees the query and an
            		// application context rather than this activity.
            		searchThread.stringData = str;
            		searchThread.context = getApplicationContext();
            		searchThread.startTask();
				}
                editing = false;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
        });
		
		
		searchListView = (ListView) findViewById(R.id.searchListView);
		villeGeolocAdapter = new ICVilleGeolocAdapter(this, R.layout.row_ville_geoloc, arrayOfVilles);
		searchListView.setAdapter(villeGeolocAdapter);
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes arrayOfVilles directly, the same list the adapter displays.
				ICVilleGeoloc selection = arrayOfVilles.get(position);
				
				SharedPreferences sp = getApplicationContext().getSharedPreferences("fr.caldarix.widgetprefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				// The key is Widget followed by the widget ID, for example Widget42 for widget 42;
				// commit writes synchronously before the update broadcast is sent.
				edit.putString("Widget"+appWidgetId, selection.getIdStation());
				edit.commit();
				
				Log.i("ICWIDGET", "Storing ID:"+selection.getIdStation());
				
				// Explicit broadcast to ICWidget that names only this widget's ID in
				// EXTRA_APPWIDGET_IDS.
				Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, getApplicationContext(), ICWidget.class);
				int[] ids = new int[]{appWidgetId};
				
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
				sendBroadcast(intent);
				
				// Make sure we pass back the original appWidgetId
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// Returns the widget ID with RESULT_OK to the caller that started the
				// configuration.
				setResult(RESULT_OK, resultValue);
				
				finish();
			}
		});
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		emptyTextView = (TextView) findViewById(R.id.emptyTextView);
		emptyTextView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		
		
	}
	

	
	/**
	 * Runs one search: doInBackground fills villes, and onPostExecute copies it into arrayOfVilles
	 * and updates the views.
	 */
	public class GetData extends ICAsyncTask {
		public String stringData;
		public boolean resultFlux;
	    public Context context;
	    /**
	     * Stays null when the query is empty, when the task is cancelled before results arrive or
	     * when the service returns null; onPostExecute then keeps the old list.
	     */
	    private ArrayList<ICVilleGeoloc> villes = null;
	    
		@Override
		protected Void doInBackground(Void... unused) {
			// An empty query skips the request entirely.
			if(isCancelled() == false && stringData.length() > 0) {
				// Load data
				ICAppPreferences preferences = new ICAppPreferences(context);
				ICResultFlux result = ICStationsWebServices.getStationsWithLatitudelongitudeSearch(preferences.latitude(), preferences.longitude(), stringData, context);
				
				if(isCancelled() == false && result != null) {
					villes = new ArrayList<ICVilleGeoloc>();
					
					// Any other status, or missing data, leaves villes as an empty list, which
					// clears the displayed results.
					if(result.getStatus().equals("OK") && result.getData() != null) {	
						JSONObject geobase = null;
						try {
							geobase = result.getData().getJSONObject("geobase");
						} catch (JSONException e) {}
						boolean active = false;
						// Geobase is attached to each match only when its active value is the
						// string true; a missing geobase or active key leaves active false.
						if (geobase != null) {
							String sActive = null;
							try {
								sActive = geobase.getString("active");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (sActive != null && sActive.equals("true")) {
								active = true;
							}
						}
						
						JSONArray array = null;
						try {
							array = result.getData().getJSONArray("matches");
						} catch (JSONException e) {
							
						}
						JSONObject json = null;
						if(array!= null) {
							// Each field is read in its own try, so a missing or mistyped key
							// leaves just that field unset and the match is still added.
							for (int i=0;i<array.length();i++){ 
								// Initialize
								json = null;
								try {
									json = (JSONObject) array.get(i);
									
								} catch (JSONException e) {}
								ICVilleGeoloc pVille = new ICVilleGeoloc();
								try {
									pVille.setAltitude(json.getInt("altitude"));
								} catch (JSONException e) {}
								try {
									pVille.setCountryCode(json.getString("countrycode"));
								} catch (JSONException e) {}
								try {
									pVille.setDept(json.getString("dept"));
								} catch (JSONException e) {}
								try {
									pVille.setDistance(json.getInt("distance"));
								} catch (JSONException e) {}
								try {
									pVille.setIdStation(json.getString("id"));
								} catch (JSONException e) {}
								try {
									pVille.setLatitude(json.getDouble("latitude"));
								} catch (JSONException e) {}
								try {
									pVille.setLongitude(json.getDouble("longitude"));
								} catch (JSONException e) {}
								try {
									pVille.setName(json.getString("name"));
								} catch (JSONException e) {}
								try {
									pVille.setBearing(json.getInt("bearing"));
								} catch (JSONException e) {}
								if (active) {
									pVille.setGeobase(geobase);
								}
								villes.add(pVille);
							}
						}
					}
				}
			}
			return null;
			}
		
		@Override
	  	protected void onPostExecute(Void result) {
			progressBar.setVisibility(View.INVISIBLE);
			// Only a task that was not cancelled applies its results; typing ab quickly cancels
			// the search for a, so only the ab matches reach the list.
			if(villes != null && isCancelled() == false) {
				arrayOfVilles.clear();
				arrayOfVilles.addAll(villes);
			}
			// View TextView if Table Array are Empty
			if(arrayOfVilles.size() == 0) {
				emptyTextView.setVisibility(View.VISIBLE);
			} else {
				emptyTextView.setVisibility(View.INVISIBLE);
			}
			villeGeolocAdapter.notifyDataSetChanged();
		}
	}
}
