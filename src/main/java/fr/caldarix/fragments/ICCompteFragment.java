/*
 * Lets the user log in to an account, log out, or open the registration page, the lost-password
 * screen and the terms screen. onActivityCreated wires the views and leaves the screen at once
 * when preferences already hold a non-zero account id; otherwise it shows the login form. The
 * connect button checks both fields, shows a progress dialog and starts ConnexionData, whose
 * result either picks an error message for an alert or stores the account in ICAppPreferences,
 * leaves the screen and starts LaunchPushView. LaunchPushView reads the user's push settings from
 * the server into an ICParametreNotif, copying some flags into preferences, then hands that object
 * to LaunchPushSuscribe, which sends it with pushSuscribe. The three tasks share the activity
 * field and progressDialog with the fragment, so a login that succeeds after the user has left
 * still reaches preferences and the push calls.
 */
package fr.caldarix.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.models.ICAlerteObs;
import fr.caldarix.models.ICParametreNotif;
import fr.caldarix.models.ICParametreObs;
import fr.caldarix.models.ICParametreObsOther;
import fr.caldarix.models.ICParametrePrevision;
import fr.caldarix.models.ICParametrePrevisionOther;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICResultFluxConnexion;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.models.ICVillesRadarFoudre;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.webservices.ICCompteWebServices;
import fr.caldarix.webservices.ICInterfaceWebServices;
import fr.caldarix.webservices.ICPushWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account screen. Its layout holds a login form inside formulaireScrollView and a logout block in
 * deconnexionLayout, and only showFormulaire changes which of the two is visible.
 */
public class ICCompteFragment extends Fragment {
    private CheckBox firstSwitch;
    private LinearLayout deconnexionLayout;
    private EditText loginEditText, passwordEditText;
    private TextView connexionTextView, inscriptionTextView, loginOkTextView, deconnexionTextView;
    private View mdpPerdu;


    /**
     * Created by the connect button and dismissed in ConnexionData.onPostExecute, so each login
     * request gets its own dialog and the task closes the one that was opened for it.
     */
    private ProgressDialog progressDialog;

    public ICAccueilV3Fragment ICaccueilV3;
    public ICObservationsV3Fragment ICobsV3;

    private ScrollView formulaireScrollView;

    /**
     * Set in onAttach and never cleared, so the tasks can still read preferences and call web
     * services after getActivity() has started to return null.
     */
    private ICMainActivity activity;
    /**
     * The screen that asked for the login. A successful login pops back to it in showConnexionOk()
     * and calls its refreshView(), so that it goes on with what it was doing.
     */
    public Fragment backFragment;


    /**
     * The cast means this fragment can only be attached to an ICMainActivity; any other host
     * throws ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (ICMainActivity) context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compte, container, false); // 1. Inflate your view
        return view;
    }

    /**
     * Runs after onCreateView, so getView() is non-null for initViews and initActions.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ICAppPreferences icAppPreferences = new ICAppPreferences(getActivity());
        // Initialisation des views
        initViews();
        // initViews must run first, because initActions sets listeners on the fields that
        // initViews fills, and showFormulaire needs formulaireScrollView.
        initActions();

        // The account id is non-zero only after a successful login stored getIdCompte(); logout
        // writes 0. A user who is already logged in is therefore sent straight back through
        // showConnexionOk instead of seeing the form.
        if (icAppPreferences.compteIdCompte() != 0) {
            showConnexionOk();
        } else {
            showFormulaire();
        }
    }

    /**
     * The back listener is set again on every resume, when the view is known to exist.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadActionBar();
    }

    private void loadActionBar() {
        // The back arrow in the layout's own header calls activity.back(true) rather than relying
        // on the system back key.
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.back(true);
                    }
                });


    }

    /**
     * Looks up every view this screen uses and stores most of them in fields for initActions and
     * the tasks; the terms link gets its listener here because it needs no field.
     */
    public void initViews() {
        formulaireScrollView = (ScrollView) getView().findViewById(R.id.formulaireScrollView);
        deconnexionLayout = (LinearLayout) getView().findViewById(R.id.deconnexionLayout);
        loginEditText = (EditText) getView().findViewById(R.id.loginEditText);
        passwordEditText = (EditText) getView().findViewById(R.id.passwordEditText);
        connexionTextView = (TextView) getView().findViewById(R.id.connexionTextView);
        TextView inscriptionTitleTextView = (TextView) getView().findViewById(R.id.inscriptionTitleTextView);

        inscriptionTextView = (TextView) getView().findViewById(R.id.inscriptionTextView);
        loginOkTextView = (TextView) getView().findViewById(R.id.loginOkTextView);
        deconnexionTextView = (TextView) getView().findViewById(R.id.deconnexionTextView);
        mdpPerdu = getView().findViewById(R.id.lostPasswdTextView);

        TextView mentionsTextView2 = (TextView) getView().findViewById(R.id.conditions2TextView);
        // Pushes a new ICMentionsFragment each time the terms link is tapped.
        mentionsTextView2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ICMentionsFragment mentionsFragment = new ICMentionsFragment();
                        ((ICMainActivity) getActivity()).pushFragment(mentionsFragment, true);

                    }
                }
        );
    }

    /**
     * Sets the listeners for connect, register, logout and lost password; it expects initViews to
     * have filled the view fields.
     */
    public void initActions() {
        connexionTextView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The login is checked before the password, and each empty field shows its
                        // own one-button alert and stops there. Only when both have at least one
                        // character does a request start, so ConnexionData never sends an empty
                        // pseudo or password.
                        if (loginEditText.getText().length() == 0) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle(getString(R.string.connexion));
                            alertDialog.setMessage(getString(R.string.merci_de_saisir_votre_pseudo_pour_vous_connecter_));
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            alertDialog.show();
                        } else {
                            if (passwordEditText.getText().length() == 0) {
                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                alertDialog.setTitle(getString(R.string.connexion));
                                alertDialog.setMessage(getString(R.string.merci_de_saisir_votre_mot_de_passe_pour_vous_connecter));
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                alertDialog.show();
                            } else {
                                // The keyboard is hidden for both fields, since either one may
                                // have the focus, before the progress dialog covers the form.
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(loginEditText.getWindowToken(), 0);
                                imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

                                // The new dialog replaces the field's previous value, and
                                // ConnexionData.onPostExecute dismisses whichever dialog the field
                                // holds when it finishes.
                                progressDialog = new ProgressDialog(getActivity());
                                progressDialog.setMessage(getString(R.string.connexion_en_cours));
                                progressDialog.show();
                                ConnexionData connexionData = new ConnexionData();
                                connexionData.startTask();
                            }
                        }

                    }
                }
        );

        // Registration is not done in the app: an ACTION_VIEW intent opens the registration page
        // in whatever app handles web links.
        inscriptionTextView.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("https://www.meteo-site.example/include/inscription.php"));
                        ((ICMainActivity) getActivity()).startActivity(myIntent);
                    }
                }
        );

        // Logout shows the form first, then clears every account value the success path of
        // ConnexionData stored. Writing 0 as the account id is what makes onActivityCreated show
        // the form next time instead of leaving the screen.
        deconnexionTextView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFormulaire();
                        ICAppPreferences icAppPreferences = new ICAppPreferences(getActivity());
                        icAppPreferences.saveCompteUsername(null);
                        icAppPreferences.saveCompteIdCompte(0);
                        icAppPreferences.saveCompteUserUnique(null);
                        icAppPreferences.saveCompteSalt2(null);
                        // Media authorisation is tied to being logged in: login stores true,
                        // logout stores false.
                        icAppPreferences.saveAutorisationMedia(false);
                        // Called after preferences are cleared, so whatever downloadDatasPL reads
                        // from them sees the logged-out state.
                        ICInterfaceWebServices.downloadDatasPL(getActivity());
                    }
                }
        );

        // The lost-password link opens ICCompteOubliFragment, giving it this fragment as
        // fragmentBack so that screen can return here.
        mdpPerdu.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ICCompteOubliFragment compteOubliFragment = new ICCompteOubliFragment();
                        compteOubliFragment.fragmentBack = ICCompteFragment.this;
                        ((ICMainActivity) getActivity()).pushFragment(compteOubliFragment, true);
                    }
                }
        );
    }

    public void openInscription() {
        ICAppPreferences icAppPreferences = new ICAppPreferences(getActivity());
        icAppPreferences.compteIdCompte();
    }

    /**
     * Shows nothing on this screen: it asks the activity to go back, which is how a logged-in user
     * leaves the account screen.
     */
    public void showConnexionOk() {
        ((ICMainActivity) getActivity()).back(false);
    }

    /**
     * Shows the login form and hides the logout block.
     */
    public void showFormulaire() {
        formulaireScrollView.setVisibility(View.VISIBLE);
        deconnexionLayout.setVisibility(View.GONE);
    }

    /**
     * Login request task, started only by the connect button once both fields are filled and the
     * progress dialog is up.
     */
    public class ConnexionData extends ICAsyncTask {

        /**
         * Filled by doInBackground and read in onPostExecute; it stays null if the web service
         * returns null, which onPostExecute treats as a generic error.
         */
        public ICResultFluxConnexion resultFlux;

        /**
         * Sends the current text of both fields, with the activity as context, and keeps the whole
         * response for onPostExecute.
         */
        protected Void doInBackground(Void... unused) {
            resultFlux = ICCompteWebServices.connexionWithPseudoPassword(loginEditText.getText().toString(), passwordEditText.getText().toString(), activity);

            return null;
        }

        /**
         * Turns the response into one outcome: a stored login with a return to the previous
         * screen, a yes/no alert offering password recovery, or a one-button alert with a message.
         */
        protected void onPostExecute(Void unused) {

            // The dialog is dismissed before the early return below, so it is closed even when the
            // user has left and the result is dropped.
            progressDialog.dismiss();
            // Once the user has left this screen, only a successful login is still stored.
            if (getActivity() == null && (resultFlux == null || !"success".equals(resultFlux.getAuthentication()))) {
                return;
            }
            // Stays empty when authentication is "failed" with a null or unknown error code, or
            // has a value other than "failed" or "success"; the one-button alert then shows an
            // empty message.
            String texteFinal = "";
            // Set only for "wrong_password"; it chooses the yes/no dialog that leads to password
            // recovery.
            boolean afficherOublie = false;

            // Si data ok
            if (resultFlux != null && resultFlux.getAuthentication() != null) {
                // Each error code maps to one message. For example, authentication "failed" with
                // error "wrong_password" sets the recovery question and afficherOublie, which
                // leads to the yes/no dialog; "banned" sets the banned message and leads to the
                // one-button alert.
                if (resultFlux.getAuthentication().equals("failed")) {

                    if (resultFlux.getError() != null) {
                        if (resultFlux.getError().equals("wrong_username")) {
                            texteFinal = getString(R.string.votre_pseudo_n_existe_pas_vous_pouvez_vous_inscrire_en_allant_sur_la_page_d_inscription_);
                        } else if (resultFlux.getError().equals("wrong_password")) {
                            texteFinal = getString(R.string.votre_mot_de_passe_n_est_pas_valide_souhaitez_vous_le_recuperer);
                            afficherOublie = true;
                        } else if (resultFlux.getError().equals("email_validation")) {
                            texteFinal = getString(R.string.votre_compte_est_en_cours_de_validation_veuillez_cliquer_sur_le_lien_present_dans_le_mail_d_inscription_);
                        } else if (resultFlux.getError().equals("admin_validation")) {
                            texteFinal = getString(R.string.votre_compte_est_en_cours_de_validation);
                        } else if (resultFlux.getError().equals("banned")) {
                            texteFinal = getString(R.string.votre_compte_est_banni);
                        }
                    }
                } else if (resultFlux.getAuthentication().equals("success")) {
                    // activity is used instead of the fragment's own getString and context,
                    // because this branch also runs after the fragment has been left, when those
                    // calls would have no context to use.
                    texteFinal = activity.getString(R.string.connexion_effectuee_avec_succes_bienvenue);
                    ICAppPreferences icAppPreferences = new ICAppPreferences(activity);
                    // The username comes from the login field, not from the response; the id, user
                    // unique and salt2 come from the response. A non-zero id is what
                    // onActivityCreated later reads as logged in.
                    icAppPreferences.saveCompteUsername(loginEditText.getText().toString());
                    icAppPreferences.saveCompteIdCompte(resultFlux.getIdCompte());
                    icAppPreferences.saveCompteUserUnique(resultFlux.getUserUnique());
                    icAppPreferences.saveCompteSalt2(resultFlux.getSalt2());
                    icAppPreferences.saveAutorisationMedia(true);

                    // PUSH
                    LaunchPushView launchPushView = new LaunchPushView();
                    // Push settings are fetched and sent again right after every successful login,
                    // before the check below, so they are synced even if the user has left this
                    // screen.
                    launchPushView.startTask();

                    // The user has already left this screen: nothing to pop or to resume.
                    if (getActivity() == null) {
                        return;
                    }
                    showConnexionOk();
                    // Only these four screen types get refreshView(); any other backFragment, or
                    // null, is just returned to. The success branch returns after this, so no
                    // alert is shown for a successful login.
                    if (backFragment instanceof ICOPostObservationsFragment) {
                        ((ICOPostObservationsFragment) backFragment).refreshView();
                    } else if (backFragment instanceof ICPLDiaporamaFragment) {
                        ((ICPLDiaporamaFragment) backFragment).refreshView();
                    } else if (backFragment instanceof ICDetailObsFragment) {
                        ((ICDetailObsFragment) backFragment).refreshView();
                    } else if (backFragment instanceof ICActuDetailFragment) {
                        ((ICActuDetailFragment) backFragment).refreshView();
                    }
                    return;
                }
            } else {
                // Reached when the response is null or has no authentication value, for example
                // when the request failed.
                texteFinal = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
            }

            // The yes/no dialog is shown only for a wrong password; every other outcome that
            // reaches this point gets a single OK button.
            if (afficherOublie) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.connexion));
                alertDialog.setMessage(texteFinal);
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.NON), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // "Yes" opens the lost-password screen with this fragment as fragmentBack, the
                // same way the lost-password link does.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OUI), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        ICCompteOubliFragment compteOubliFragment = new ICCompteOubliFragment();
                        compteOubliFragment.fragmentBack = ICCompteFragment.this;
                        ((ICMainActivity) getActivity()).pushFragment(compteOubliFragment, true);
                    }
                });

                alertDialog.show();
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.connexion));
                alertDialog.setMessage(texteFinal);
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

    /**
     * Started only from a successful login. It reads the user's push settings from the server with
     * pushView, rebuilds them as an ICParametreNotif and passes that to LaunchPushSuscribe.
     */
    public class LaunchPushView extends ICAsyncTask {

        /**
         * Null when pushView returns null, in which case onPostExecute does nothing.
         */
        private ICResultFlux resultFlux;

        protected Void doInBackground(Void... param) {
            resultFlux = ICPushWebServices.pushView(activity);

            return null;
        }

        /**
         * Reads each settings section of data independently; a section or key that is missing or
         * has the wrong JSON type is skipped without stopping the rest.
         */
        protected void onPostExecute(Void unused) {
            // Requires status "OK" and a non-null data object; any other response ends here
            // without touching preferences or starting the subscribe task.
            if (resultFlux != null && resultFlux.getStatus() != null) {

                if (resultFlux.getStatus().equals("OK") && resultFlux.getData() != null) {

                    String erreur = null;
                    // getString throws when "error" is absent, which leaves erreur null and stops
                    // processing at the next check.
                    try {
                        erreur = resultFlux.getData().getString("error");
                    } catch (JSONException e) {
                    }

                    // Parsing and the subscribe call happen only when data carries an "error"
                    // string other than "not_registered"; a response without "error" or with
                    // "not_registered" does nothing more.
                    if (erreur != null && !erreur.equals("not_registered")) {
                        JSONObject data = resultFlux.getData();

                        // Collects every section read below and is the only thing handed to
                        // LaunchPushSuscribe.
                        ICParametreNotif parametreNotif = new ICParametreNotif();

                        // Used to copy the radar, lightning and geoloc on/off flags into local
                        // preferences as they are read.
                        ICAppPreferences icAppPreferences = new ICAppPreferences(activity);

                        /*******************************************/
                        /***************** RADAR FOUDRE VILLES ********************/
                        /********************************************/

                        JSONArray radarFoudreVilles = null;
                        try {
                            radarFoudreVilles = data.getJSONArray("radarFoudreVilles");
                        } catch (JSONException e) {
                        }

                        if (radarFoudreVilles != null) {
                            // Each element is one city with its radar and lightning settings. An
                            // entry with a missing or unreadable key is skipped, and the loop goes
                            // on with the rest.
                            for (int i = 0; i < radarFoudreVilles.length(); i++) {
                                try {
                                    ICVillesRadarFoudre villeRadarFoudre = new ICVillesRadarFoudre();
                                    ICVilleGeoloc ville = new ICVilleGeoloc();
                                    JSONObject objet = radarFoudreVilles.getJSONObject(i);

                                    ville.setGeoid(objet.getInt("geoid"));
                                    ville.setName(objet.getString("ville"));

                                    // Each list entry gets its own ICVilleGeoloc holding the geoid
                                    // and city name, and is added only after all six integer
                                    // settings below have been read.
                                    villeRadarFoudre.villeGeoloc = ville;

                                    villeRadarFoudre.foudre = objet.getInt("foudre");
                                    villeRadarFoudre.radar = objet.getInt("radar");
                                    villeRadarFoudre.foudre_radius = objet.getInt("foudre_radius");
                                    villeRadarFoudre.radar_radius = objet.getInt("radar_radius");
                                    villeRadarFoudre.foudre_duration = objet.getInt("foudre_duration");
                                    villeRadarFoudre.radar_intensite = objet.getInt("radar_intensite");
                                    parametreNotif.arrayOfVillesRadarFoudre.add(villeRadarFoudre);
                                } catch (JSONException e) {
                                }
                            }
                        }

                        /*******************************************/
                        /***************** RADAR ********************/
                        /********************************************/
                        JSONObject radar = null;
                        try {
                            radar = data.getJSONObject("radar");
                        } catch (JSONException e) {
                        }

                        if (radar != null) {
                            // -9999 marks a value that was not read. It stays when "value" is
                            // missing or not a number, so the setter is not called and the stored
                            // radar flag is left as it was.
                            int radarValue = -9999;
                            try {
                                radarValue = radar.getInt("value");
                            } catch (JSONException e) {
                            }
                            if (radarValue != -9999) {
                                parametreNotif.setRadar(radarValue);

                                // Only 1 enables radar in preferences; any other number, such as 0
                                // or 2, disables it. For example {"value":1,"radius":20} sets
                                // radar 1, saves true and sets radius 20, while "rate" is left
                                // unset.
                                if (parametreNotif.getRadar() == 1) {
                                    icAppPreferences.saveIsRadar(true);
                                } else {
                                    icAppPreferences.saveIsRadar(false);
                                }
                            }

                            int radarRadius = -9999;
                            try {
                                radarRadius = radar.getInt("radius");
                            } catch (JSONException e) {
                            }
                            if (radarRadius != -9999) {
                                parametreNotif.setRadarRadius(radarRadius);
                            }

                            // Read as a string, unlike the other radar keys; null means the key
                            // was not read and the rate is left unset.
                            String radarRate = null;
                            try {
                                radarRate = radar.getString("rate");
                            } catch (JSONException e) {
                            }
                            if (radarRate != null) {
                                parametreNotif.setRadarRate(radarRate);
                            }
                        }

                        /*******************************************/
                        /***************** FOUDRE ********************/
                        /********************************************/

                        JSONObject foudre = null;
                        try {
                            foudre = data.getJSONObject("foudre");
                        } catch (JSONException e) {
                        }

                        if (foudre != null) {
                            // Same -9999 rule as radar: a missing or non-numeric "value" leaves
                            // the lightning setting and its preference unchanged.
                            int foudreValue = -9999;
                            try {
                                foudreValue = foudre.getInt("value");
                            } catch (JSONException e) {
                            }
                            if (foudreValue != -9999) {
                                parametreNotif.setFoudre(foudreValue);

                                // Only 1 enables lightning in preferences; any other number
                                // disables it.
                                if (parametreNotif.getFoudre() == 1) {
                                    icAppPreferences.saveIsFoudre(true);
                                } else {
                                    icAppPreferences.saveIsFoudre(false);
                                }
                            }

                            int foudreRadius = -9999;
                            try {
                                foudreRadius = foudre.getInt("radius");
                            } catch (JSONException e) {
                            }
                            if (foudreRadius != -9999) {
                                parametreNotif.setFoudreRadius(foudreRadius);
                            }

                            // Read from "min_minutes" and stored as the lightning minutes setting;
                            // left unset when the key is missing.
                            int foudreMinutes = -9999;
                            try {
                                foudreMinutes = foudre.getInt("min_minutes");
                            } catch (JSONException e) {
                            }
                            if (foudreMinutes != -9999) {
                                parametreNotif.setFoudreMinutes(foudreMinutes);
                            }
                        }

                        /*******************************************/
                        /***************** BS ******************************/
                        /********************************************/

                        JSONObject bs = null;
                        try {
                            bs = data.getJSONObject("bs");
                        } catch (JSONException e) {
                        }

                        if (bs != null) {
                            // Only the number is copied into parametreNotif; unlike radar and
                            // lightning, no preference is written for this section.
                            int bsValue = -9999;
                            try {
                                bsValue = bs.getInt("value");
                            } catch (JSONException e) {
                            }
                            if (bsValue != -9999) {
                                parametreNotif.setBs(bsValue);
                            }
                        }

                        /*******************************************/
                        /***************** MESSAGES *********************/
                        /********************************************/

                        JSONObject messages = null;
                        try {
                            messages = data.getJSONObject("messages");
                        } catch (JSONException e) {
                        }

                        if (messages != null) {
                            // Same pattern as bs: only the number is stored, no preference is
                            // written.
                            int messagesValue = -9999;
                            try {
                                messagesValue = messages.getInt("value");
                            } catch (JSONException e) {
                            }
                            if (messagesValue != -9999) {
                                parametreNotif.setMessages(messagesValue);
                            }
                        }

                        /*******************************************/
                        /***************** GEOLOC ********************/
                        /********************************************/

                        JSONObject vigilance = null;
                        try {
                            vigilance = data.getJSONObject("vigilance");
                        } catch (JSONException e) {
                        }

                        if (vigilance != null) {
                            // The vigilance object carries both the geoloc flag and the vigilance
                            // settings, so both are read only when it is present.
                            int geoloc = -9999;
                            try {
                                // The boolean becomes 1 or 0, so -9999 is left only when "geoloc"
                                // is missing or not a boolean.
                                geoloc = vigilance.getBoolean("geoloc") ? 1 : 0;
                            } catch (JSONException e) {
                            }
                            if (geoloc != -9999) {
                                parametreNotif.setGeoloc(geoloc);

                                // The server sends a boolean: true enables geoloc in preferences,
                                // false disables it.
                                if (parametreNotif.getGeoloc() == 1) {
                                    icAppPreferences.saveIsGeoloc(true);
                                } else {
                                    icAppPreferences.saveIsGeoloc(false);
                                }
                            }
                            /*******************************************/
                            /***************** VIGILANCE ********************/
                            /********************************************/
                            int vigilanceValue = -9999;
                            try {
                                vigilanceValue = vigilance.getInt("value");
                            } catch (JSONException e) {
                            }
                            // Left unset when "value" is missing or not a number, as elsewhere in
                            // this method.
                            if (vigilanceValue != -9999) {
                                parametreNotif.setVigilance(vigilanceValue);
                            }

                            // The department list may mix strings and integers; both are stored as
                            // strings in the ICParametreNotif department list.
                            JSONArray dpts = null;
                            try {
                                dpts = vigilance.getJSONArray("dpts");
                            } catch (JSONException e) {
                            }
                            if (dpts != null) {
                                for (int i = 0; i < dpts.length(); i++) {
                                    try {
                                        // Strings are added as they are, integers as their decimal
                                        // text, so 75 becomes "75"; elements of any other type are
                                        // skipped.
                                        if (dpts.get(i) instanceof String) {
                                            parametreNotif.getArrayOfDepsParam().add((String) dpts.get(i));
                                        }
                                        if (dpts.get(i) instanceof Integer) {
                                            parametreNotif.getArrayOfDepsParam().add((Integer) dpts.get(i) + "");
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        }

                        /*******************************************/
                        /***************** PREVISION ********************/
                        /********************************************/

                        JSONArray prevision = null;
                        try {
                            prevision = data.getJSONArray("prevision");
                        } catch (JSONException e) {
                        }

                        // Each element adds exactly one ICParametrePrevision, even when some of
                        // its keys are missing; every key is read in its own try, so a missing one
                        // just leaves that field unset.
                        if (prevision != null) {
                            for (int i = 0; i < prevision.length(); i++) {
                                JSONObject previ = null;
                                try {
                                    previ = (JSONObject) prevision.get(i);
                                } catch (JSONException e) {
                                }
                                ICParametrePrevision p = new ICParametrePrevision();

                                // city name
                                ICVilleGeoloc villeGeoloc = new ICVilleGeoloc();
                                // The city id comes from "ville" and the name from "city"; either
                                // may be left unset independently.
                                try {
                                    villeGeoloc.setGeoid(previ.getInt("ville"));
                                } catch (JSONException e) {
                                }
                                try {
                                    villeGeoloc.setName(previ.getString("city"));
                                } catch (JSONException e) {
                                }

                                p.setVilleGeoloc(villeGeoloc);


                                // frequence
                                try {
                                    // The frequency is stored as text, so a "freq" of 3 becomes
                                    // "3".
                                    p.setFrequence(previ.getInt("freq") + "");
                                } catch (JSONException e) {
                                }

                                try {
                                    // The alerts array is stored as the raw JSONArray, without
                                    // reading its elements.
                                    p.setAlerts(previ.getJSONArray("alerts"));
                                } catch (JSONException e) {
                                }

                                // seuils
                                JSONArray seuils = null;
                                try {
                                    seuils = previ.getJSONArray("seuils");
                                } catch (JSONException e) {
                                }
                                // Each threshold becomes an ICParametrePrevisionOther with key,
                                // threshold value, successive count and type, each read
                                // separately.
                                if (seuils != null) {
                                    for (int k = 0; k < seuils.length(); k++) {
                                        JSONObject seuil = null;
                                        try {
                                            seuil = (JSONObject) seuils.get(k);
                                        } catch (JSONException e) {
                                        }

                                        ICParametrePrevisionOther otherParam = new ICParametrePrevisionOther();

                                        try {
                                            otherParam.setCle(seuil.getString("cle"));
                                        } catch (JSONException e) {
                                        }
                                        try {
                                            otherParam.setSeuil(seuil.getDouble("seuil"));
                                        } catch (JSONException e) {
                                        }
                                        try {
                                            otherParam.setSuccessive(seuil.getInt("successive"));
                                        } catch (JSONException e) {
                                        }
                                        try {
                                            otherParam.setType(seuil.getString("type"));
                                        } catch (JSONException e) {
                                        }

                                        // The threshold is added even when some of its fields
                                        // could not be read.
                                        p.getArrayOfOthers().add(otherParam);
                                    }
                                }

                                // Added after its thresholds, so the list receives each forecast
                                // complete.
                                parametreNotif.getArrayOfPrevisions().add(p);

                            }
                        }

                        /*******************************************/
                        /***************** OBSERVATIONS ********************/
                        /********************************************/

                        JSONArray observation = null;
                        try {
                            observation = data.getJSONArray("observation");
                        } catch (JSONException e) {
                        }

                        // Each element adds one ICParametreObs, keyed by station id rather than by
                        // geoid as the forecasts are.
                        if (observation != null) {
                            for (int i = 0; i < observation.length(); i++) {
                                JSONObject obsInArray = null;
                                try {
                                    obsInArray = (JSONObject) observation.get(i);
                                } catch (JSONException e) {
                                }
                                ICParametreObs o = new ICParametreObs();

                                // station ID
                                ICVilleGeoloc villeGeolocObs = new ICVilleGeoloc();
                                try {
                                    villeGeolocObs.setIdStation(obsInArray.getString("stationid"));
                                } catch (JSONException e) {
                                }

                                try {
                                    villeGeolocObs.setName(obsInArray.getString("city"));
                                } catch (JSONException e) {
                                }

                                o.setVilleGeoloc(villeGeolocObs);

                                //nb notifs
                                try {
                                    // The maximum notification count and the interval in hours are
                                    // both stored as text; for example max_notif 5 becomes "5".
                                    o.setNbNotifs(obsInArray.getInt("max_notif") + "");
                                } catch (JSONException e) {
                                }

                                //intervalle
                                try {
                                    o.setIntervalle(obsInArray.getInt("min_hours") + "");
                                } catch (JSONException e) {
                                }

                                // The full list of known alerts is loaded for each observation;
                                // entries whose code appears in the server's "alerts" array are
                                // flagged, and the whole list, flagged or not, is stored on the
                                // observation.
                                ArrayList<ICAlerteObs> alerteObsArrayList = ICAlerteObs.getAlertesObs(activity);
                                // The server's "alerts" array is read again for each known alert;
                                // when the key is missing, no alert is flagged for this
                                // observation.
                                for (ICAlerteObs alertObs : alerteObsArrayList) {
                                    JSONArray listeAlerts = null;
                                    try {
                                        listeAlerts = obsInArray.getJSONArray("alerts");
                                    } catch (JSONException e) {
                                    }

                                    if (listeAlerts != null) {
                                        for (int k = 0; k < listeAlerts.length(); k++) {

                                            try {
                                                String stringAlert = (String) listeAlerts.get(k);

                                                if (alertObs.getCode().equals(stringAlert)) {
                                                    alertObs.getDictionnary().put("checked", "true");
                                                    // Matching stops at the first equal code, since one
                                                    // match is enough to flag this alert.
                                                    break;
                                                }

                                            } catch (JSONException e) {
                                            }
                                        }
                                    }
                                }

                                // The list keeps every known alert in the order getAlertesObs gave
                                // it; only the matched entries have "checked" set to "true" here.
                                o.setArrayOfAlerts(alerteObsArrayList);

                                // seuils
                                JSONArray seuils2 = null;
                                try {
                                    seuils2 = obsInArray.getJSONArray("seuils");
                                } catch (JSONException e) {
                                }
                                // Observation thresholds have key, value and type but no
                                // successive count, unlike the forecast thresholds.
                                if (seuils2 != null) {
                                    for (int m = 0; m < seuils2.length(); m++) {
                                        JSONObject seuil2 = null;
                                        try {
                                            seuil2 = (JSONObject) seuils2.get(m);
                                        } catch (JSONException e) {
                                        }

                                        ICParametreObsOther otherParamObs = new ICParametreObsOther();

                                        try {
                                            otherParamObs.setCle(seuil2.getString("cle"));
                                        } catch (JSONException e) {
                                        }
                                        try {
                                            otherParamObs.setSeuil(seuil2.getDouble("seuil"));
                                        } catch (JSONException e) {
                                        }
                                        try {
                                            otherParamObs.setType(seuil2.getString("type"));
                                        } catch (JSONException e) {
                                        }

                                        o.getArrayOfOthers().add(otherParamObs);
                                    }
                                }

                                // Added after its alerts and thresholds are set.
                                parametreNotif.getArrayOfObs().add(o);

                            }
                        }

                        // Runs only when the "error" check above passed, after all sections are
                        // parsed, so the subscribe call gets the complete settings read from the
                        // server.
                        LaunchPushSuscribe launchPushSuscribe = new LaunchPushSuscribe();
                        launchPushSuscribe.parametreNotif = parametreNotif;
                        launchPushSuscribe.startTask();
                    }
                }
            }
        }
    }

    /**
     * Last step of the login push chain: it sends the ICParametreNotif built by LaunchPushView.
     */
    public class LaunchPushSuscribe extends ICAsyncTask {

        /**
         * Must be set before startTask(), since doInBackground sends it as it is.
         */
        public ICParametreNotif parametreNotif;

        /**
         * The return value of pushSuscribe is not kept.
         */
        protected Void doInBackground(Void... param) {
            ICPushWebServices.pushSuscribe(parametreNotif, activity);

            return null;
        }

        /**
         * Nothing follows the subscribe call: no preference is written and nothing is shown.
         */
        protected void onPostExecute(Void unused) {
        }
    }
}
