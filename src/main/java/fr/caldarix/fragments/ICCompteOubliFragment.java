/*
 * Handles a forgotten-password request for one email address. The send button checks the field in
 * order, empty first and then format, and shows an alert for either failure. A valid address hides
 * the keyboard, shows a progress dialog and starts ConnexionData. That task sends the address to
 * the account web service, keeps the boolean result, then closes the progress dialog and shows a
 * success or failure alert. The host ICMainActivity, cast in onAttach, handles back navigation
 * from the header button and from the success alert.
 */
package fr.caldarix.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.webservices.ICCompteWebServices;

public class ICCompteOubliFragment extends Fragment {
	private EditText mailEditText;
	private TextView envoyerTextView;
	/**
	 * Created for each valid send and dismissed by ConnexionData, so the click listener and the
	 * task share it; it always refers to the latest dialog shown.
	 */
	private ProgressDialog progressDialog;
	public Fragment fragmentBack;
	
	private ICMainActivity activity;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be an ICMainActivity; any other context makes this cast throw
		// ClassCastException.
		activity = (ICMainActivity) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_compte_oubli, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Order matters: initActions attaches the listener to envoyerTextView, which stays null
		// until initViews has looked it up.
		initViews();
		initActions();
	}
	
	public void initViews() {
		TextView titleTextView = (TextView) getView().findViewById(R.id.titleTextView);
		
		mailEditText = (EditText) getView().findViewById(R.id.mailEditText);
		envoyerTextView = (TextView) getView().findViewById(R.id.envoyerTextView);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Rebinding on each resume replaces the previous back listener, so clicks are never
		// handled twice.
		loadActionBar();
	}
	
	private void loadActionBar(){
		TextView fragmentTitleTextView = (TextView) getView().findViewById(R.id.fragmentTitleTextView);
		ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});
	}
	
	public void initActions() {
		envoyerTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tested before the format check so an empty field gets its own message instead of
				// the format error.
				if(mailEditText.getText().length() == 0){
					AlertDialog alertDialog2 = new AlertDialog.Builder(getActivity()).create();
					alertDialog2.setTitle(getString(R.string.mot_de_passe_oublie));
					alertDialog2.setMessage(getString(R.string.merci_de_saisir_votre_adresse_email));
					alertDialog2.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					alertDialog2.show();
				}else if(!Patterns.EMAIL_ADDRESS.matcher(mailEditText.getText()).matches()){
					AlertDialog alertDialog2 = new AlertDialog.Builder(getActivity()).create();
					alertDialog2.setTitle(getString(R.string.mot_de_passe_oublie));
					alertDialog2.setMessage(getString(R.string.l_adresse_e_mail_n_a_pas_un_format_correct));
					alertDialog2.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					alertDialog2.show();
				}else{
					InputMethodManager inputManager = (InputMethodManager)
							getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is closed before the progress dialog appears; flag 0 hides it
					// with no extra condition.
					inputManager.hideSoftInputFromWindow(mailEditText.getWindowToken(), 0);
					
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage(getString(R.string.envoi_en_cours));
					progressDialog.show();
					
					new ConnexionData().startTask();
				}
			}
		});
	}
	
	public class ConnexionData extends ICAsyncTask {
		public boolean resultFlux;
		
		@Override
		protected Void doInBackground(Void... params) {
			// The address is read from the field when the task runs, and the attached activity is
			// passed to the service as its context.
			resultFlux = ICCompteWebServices.oubli(mailEditText.getText().toString(), activity);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Dismissed before the activity check, so the spinner closes even when no result alert
			// follows.
			progressDialog.dismiss();
			// The user has left this screen while the request ran: no result dialog.
			if (getActivity() == null) {
				return;
			}
			// On true the alert's OK also leaves this screen; on false only the alert closes, so
			// the user can correct the address and send again.
			if(resultFlux){
				AlertDialog alertDialog2 = new AlertDialog.Builder(getActivity()).create();
				alertDialog2.setTitle(getString(R.string.mot_de_passe_oublie));
				alertDialog2.setMessage(getString(R.string.votre_mot_de_passe_vient_de_vous_etre_envoye_par_mail));
				alertDialog2.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						((ICMainActivity)getActivity()).back(true);
					}
				});
				alertDialog2.show();
			}else{
				AlertDialog alertDialog2 = new AlertDialog.Builder(getActivity()).create();
				alertDialog2.setTitle(getString(R.string.mot_de_passe_oublie));
				alertDialog2.setMessage(getString(R.string.nous_n_avons_pas_pu_recuperer_votre_mot_de_passe));
				alertDialog2.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				alertDialog2.show();
			}
		}
	}
}
