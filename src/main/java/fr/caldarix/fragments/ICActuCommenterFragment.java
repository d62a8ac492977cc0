/*
 * A form for writing a comment on one news item. The caller must set actu and detailFragment
 * before showing it. ICActuDetailFragment.commenterAction does so. On send, empty text brings up
 * an alert. Otherwise the keyboard is hidden, a progress dialog is shown and ConnexionData runs:
 * its background step posts the comment and downloads the news data again. Its UI step reloads the
 * item from the local database, updates the detail screen's comment count and shows a result
 * dialog whose OK button goes back.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.models.ICActu;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.sqlite.ICActuDAO;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.webservices.ICActuWebServices;
import fr.caldarix.webservices.ICInterfaceWebServices;

public class ICActuCommenterFragment extends Fragment {

	/**
	 * Set in onAttach by casting the context, so a host that is not an ICMainActivity throws
	 * ClassCastException there.
	 */
	private ICMainActivity activity;

	/**
	 * Read in both task steps: its id selects the item to comment on and then the item to reload.
	 */
	public ICActu actu;
	/**
	 * Receives refreshWithActu once the send finishes, so the previous screen's comment badge
	 * matches the reloaded data.
	 */
	public ICActuDetailFragment detailFragment;
	
	private EditText commentaireEditText;
	private TextView envoyerTextView;
	
	/**
	 * A new dialog is created for each send. It is a field so that ConnexionData.onPostExecute can
	 * dismiss it.
	 */
	private ProgressDialog progressDialog;
	
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (ICMainActivity) context;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_actu_commenter, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// initViews must run first, because initActions attaches the listener to envoyerTextView,
		// which is only assigned here.
		initViews();
		initActions();
	}
	
	public void initViews() {
		TextView textTextView = ((TextView) getView().findViewById(R.id.textTextView));
		commentaireEditText = (EditText) getView().findViewById(R.id.commentaireEditText);
		envoyerTextView = (TextView) getView().findViewById(R.id.envoyerTextView);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the back listener is attached again each time the fragment
		// returns to the foreground.
		loadActionBar();
	}
	
	private void loadActionBar(){
		// Action bar
		TextView fragmentTitleTextView = ((TextView) getView().findViewById(R.id.fragmentTitleTextView));
		
		// Back button
		ImageView backImageView = ((ImageView) getView().findViewById(R.id.backImageView));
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
				envoyerAction();
			}
		});
	}
	
	public void envoyerAction() {
		// Check fields
		if (commentaireEditText.getText().toString().length() == 0) {
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle(getString(R.string.commenter));
			String message = getString(R.string.merci_de_saisir_un_message_);
			alertDialog.setMessage(message);
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alertDialog.show();
		} else {
			// Close keyboard
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(commentaireEditText.getWindowToken(), 0);
			
			// Show progress dialog
			progressDialog = new ProgressDialog(getActivity());
			String message = getString(R.string.connexion_en_cours);
			progressDialog.setMessage(message);
			progressDialog.show(); 
			
			// Start connexion task
			ConnexionData connexionData = new ConnexionData();
			connexionData.startTask();
		}
	}
	
	public void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentaireEditText.getWindowToken(), 0);
	}

	// Sends the comment, then refreshes the local news data
	public class ConnexionData extends ICAsyncTask {
		
		/**
		 * Stays null when the web service returns nothing. onPostExecute then shows the generic
		 * error message.
		 */
		public ICResultFlux resultFlux;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Sends the item's id and the typed text. The result is kept for onPostExecute.
			resultFlux = ICActuWebServices.envoyerCommentaire(actu.getIdActu(), commentaireEditText.getText().toString(), activity); 
			
			// Download caldarix donnees
			ICInterfaceWebServices.downloadDatasActu(true, activity);

			// Adds a fixed 2000 ms wait after the download. An interrupt ends the wait early and
			// is ignored.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {}

			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			
			// The item is reloaded by id from the local database, which the download just updated.
			// The detail fragment is refreshed even when the form has already been left.
			ICActu actu = ICActuDAO.getActuForId(ICActuCommenterFragment.this.actu.getIdActu(), activity);
			detailFragment.refreshWithActu(actu);
			
			// The user has left this form while the comment was sent: no result dialog.
			if (getActivity() == null) {
				return;
			}
			
			// Success requires a status equal to "OK" exactly, with case counted. A status of
			// "ok", a null status or a null result all give the error message.
			String message = "";
			if (resultFlux != null) {
				if (resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK")) {
					message = getString(R.string.votre_commentaire_a_ete_envoye_avec_succes);
				} else {
					message = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
				}
			} else {
				message = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
			}
			
			// The result dialog's OK button both dismisses it and navigates back, closing the
			// form.
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle(getString(R.string.commenter));
			alertDialog.setMessage(message);
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					((ICMainActivity) getActivity()).back(true);
				}
			});

			alertDialog.show();
		}
	}
	
}
