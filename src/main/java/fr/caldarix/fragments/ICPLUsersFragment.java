/*
 * Shows the accounts that liked one photo entry and, when one of them is tapped, fetches that
 * account's own photo entries and opens them as a slideshow. The caller sets pl before the
 * fragment is shown. initViews then reloads that entry from the local SQLite store by its id and
 * feeds its likes to the list adapter. A tap starts ConnexionData, which calls the web service off
 * the main thread and turns each JSON object of the returned array into an ICPL. It then pushes an
 * ICPLDiaporamaFragment, or shows an alert when the array is empty. The progress dialog field is
 * shared between the click handler, which creates it, and the task, which dismisses it.
 */
package fr.caldarix.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICPLUsersAdapter;
import fr.caldarix.models.ICPL;
import fr.caldarix.models.ICPLLike;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.sqlite.ICPLDAO;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.webservices.ICPLWebServices;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ICPLUsersFragment extends Fragment
{
	/**
	 * Must be set by whoever creates the fragment before onActivityCreated, since initViews reads
	 * its id and then replaces it with the copy read from the database.
	 */
	public ICPL pl;
	
	private ICMainActivity activity;
	
	private ListView usersListView;
	
	private ProgressDialog progressDialog;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast ties this fragment to ICMainActivity; attaching it to any other activity throws
		// ClassCastException here.
		activity = (ICMainActivity)context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_pl_users, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// initViews must run before initActions, because initActions registers its listener on the
		// list view that initViews looks up.
		initViews();
		initActions();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//
		// Chargement ActionBar
		loadActionBar();
	}
	
	/**
	 * Runs on every resume, so the back listener is attached again each time the fragment returns
	 * to the front.
	 */
	private void loadActionBar()
	{
		TextView fragmentTitleTextView = (TextView)getView().findViewById(R.id.fragmentTitleTextView);
		//
		// Back
		ImageView backImageView = (ImageView)getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});
	}
	
	public void initViews()
	{
		//
		// Recuperation des composants
		usersListView = (ListView)getView().findViewById(R.id.usersListView);
		//
		// Chargement de la liste des utilisateurs
		pl = ICPLDAO.getPLForId(pl.getIdPL(), getActivity());
		//
		// Adapter
		ICPLUsersAdapter adapter = new ICPLUsersAdapter(getActivity(), R.layout.row_pl_user, pl.getArrayOfLikes());
		// The adapter and the click handler both index pl's like list, so a row position maps
		// directly to the like at the same index.
		usersListView.setAdapter(adapter);
	}
	
	public void initActions()
	{
		usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// A new dialog is built on each tap and kept in the field, so the task's
				// onPostExecute can dismiss it when the request ends.
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.connexion_en_cours));
				progressDialog.show();
				
				ConnexionData connexionData = new ConnexionData();
				// For example, tapping row 2 requests the photo entries of the account behind the
				// third like in the list.
				connexionData.idCompte = ((ICPLLike)pl.getArrayOfLikes().get(position)).getIdCompte();
				connexionData.startTask();
			}
		});
	}
	
	/**
	 * Background fetch of one account's photo entries. idCompte must be set before startTask, and
	 * resultFlux carries the response from doInBackground to onPostExecute.
	 */
	public class ConnexionData extends ICAsyncTask
	{
		public int idCompte;
		public ICResultFlux resultFlux;
		
		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs on the worker thread, so no view is touched here; the result is only read back
			// in onPostExecute.
			resultFlux = ICPLWebServices.getPLForUser(idCompte, 0, 50, activity);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Dismissed before the activity check, so the dialog closes even when the fragment has
			// been detached during the request.
			progressDialog.dismiss();
			
			// The user may have left the screen while the request ran.
			if(getActivity() == null)
			{
				return;
			}
			
			// Only an OK status with a data array builds the list. On any other response the
			// dialog is already gone and nothing else is shown.
			if(resultFlux != null && resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK") && resultFlux.getDataArray() != null)
			{
				//
				// Construction de la liste des PL du membre
				ArrayList<ICPL> arrayOfPL = new ArrayList<ICPL>();
				
				// The loop index stays below length(), so get(i) is never asked for an index out
				// of range.
				for(int i = 0; i < resultFlux.getDataArray().length(); i++)
				{
					JSONObject jsonPL = null;
					JSONObject jsonExif = null;
					JSONObject jsonLikes = null;
					try {
						jsonPL = (JSONObject)resultFlux.getDataArray().get(i);
					}
					catch (JSONException e) {
						
					}
					
					// Each key is read in its own try block, so a missing or mistyped key leaves
					// only that property at its ICPL default and parsing goes on with the next
					// key.
					ICPL currentPL = new ICPL();
					try {
						currentPL.setIdPL(jsonPL.getInt("id"));
					}
					catch (JSONException e) {
						
					}
					try {
						currentPL.setType(jsonPL.getString("type"));
					}
					catch (JSONException e) {
						
					}
					try {
						currentPL.setIdObs(jsonPL.getInt("id_obs"));
					}
					catch (JSONException e) {
						
					}
					try {
						currentPL.setTitre(jsonPL.getString("titre"));
					}
					catch (JSONException e) {
						
					}
					try {
						currentPL.setLieu(jsonPL.getString("lieu"));
					}
					catch (JSONException e) {
						
					}
					try {
						currentPL.setDatePrise(jsonPL.getString("dh_prise"));
					}
					catch (JSONException e) {
						
					}
					try {
						currentPL.setDepartement(jsonPL.getString("departement"));
					}
					catch (JSONException e) {
						
					}
					try {
						currentPL.setPhotoUrl(jsonPL.getString("photo_url"));
					}
					catch (JSONException e) {
						
					}
					try {
						currentPL.setLatitude(jsonPL.getDouble("latitude"));
					}
					catch (JSONException e) {
						
					}
					try {
						currentPL.setLongitude(jsonPL.getDouble("longitude"));
					}
					catch (JSONException e) {
						
					}
					try {
						currentPL.setAltitude(jsonPL.getInt("altitude"));
					}
					catch (JSONException e) {
						
					}
					try {
						currentPL.setPseudo(jsonPL.getString("pseudo"));
					}
					catch (JSONException e) {
						
					}
					try {
						currentPL.setEvaluation(jsonPL.getInt("evaluation"));
					}
					catch (JSONException e) {
						
					}
					try {
						currentPL.setNbEvaluations(jsonPL.getInt("nb_evaluations"));
					}
					catch (JSONException e) {
						
					}
					
					try {
						// The likes object is read twice: here for its count, and again below for
						// has_liked.
						JSONObject jsonLike = jsonPL.getJSONObject("likes");
						currentPL.setNbLikes(jsonLike.getInt("count"));
					}
					catch (JSONException e) {
						
					}
					
					try {
						currentPL.setDescription(jsonPL.getString("description"));
					}
					catch (JSONException e) {
						
					}
					
					try {
						jsonExif = jsonPL.getJSONObject("exif");
					}
					catch (JSONException e) {
						
					}
					
					// Without an exif object every camera field is set to an empty string, so each
					// of them holds a string even when the server sends no exif block.
					if(jsonExif != null)
					{
						try {
							currentPL.setAppareil(jsonExif.getString("appareil"));
						}
						catch (JSONException e) {
							
						}
						
						try {
							currentPL.setIso(jsonExif.getString("iso"));
						}
						catch (JSONException e) {
							
						}
						
						try {
							currentPL.setFocale(jsonExif.getString("focale"));
						}
						catch (JSONException e) {
							
						}
						
						try {
							currentPL.setExposition(jsonExif.getString("exposition"));
						}
						catch (JSONException e) {
							
						}
						
						try {
							currentPL.setOuverture(jsonExif.getString("ouverture"));
						}
						catch (JSONException e) {
							
						}
					}
					else
					{
						currentPL.setAppareil("");
						currentPL.setIso("");
						currentPL.setFocale("");
						currentPL.setExposition("");
						currentPL.setOuverture("");
					}
					
					try {
						jsonLikes = jsonPL.getJSONObject("likes");
					}
					catch (JSONException e) {
						
					}
					// A missing likes object counts as not liked. When the object exists but lacks
					// has_liked, the flag keeps its ICPL default.
					if(jsonLikes != null)
					{
						try {
							currentPL.setHasLiked(jsonLikes.getBoolean("has_liked"));
						}
						catch (JSONException e) {
							
						}
					}
					else {
						currentPL.setHasLiked(false);
					}
					
					arrayOfPL.add(currentPL);
				}
				
				// With at least one entry, the slideshow opens. An empty array means the account
				// has posted nothing yet, which the alert reports.
				if(arrayOfPL.size() > 0)
				{
					ICPLDiaporamaFragment fragment = new ICPLDiaporamaFragment();
					// The list is handed over by reference, and the slideshow starts at index 0.
					fragment.arrayOfPL = arrayOfPL;
					fragment.currentIndex = 0;
					
					((ICMainActivity)getActivity()).pushFragment(fragment, true);
				}
				else
				{
					AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
					alertDialog.setTitle(getString(R.string.photolive));
					alertDialog.setMessage(getString(R.string.ce_membre_n_a_pas_encore_poste_de_photos));
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
			}
		}
	}
}
