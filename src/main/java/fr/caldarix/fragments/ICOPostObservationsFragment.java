/*
 * Drives the first step of posting a weather observation: the user picks a city through a live
 * search and ticks one or more weather types on a six-tile mosaic, then moves on to the next step.
 * Typing in the city field starts a GetData task that fetches matching cities into the list, and
 * picking a row stores the city in villeGeoloc and swaps the list back for the mosaic. Tile taps
 * go through typeClicked, which flips a "checked" string in each ICObsNiveau1 dictionary and
 * clears types that cannot be combined. The continue button turns villeGeoloc and those "checked"
 * flags into an ICObservationParam for ICPostObsEtape2Fragment. initViews must run before
 * initActions, and the whole form stays hidden while no account id is stored.
 */
package fr.caldarix.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICVilleGeolocAdapter;
import fr.caldarix.components.ICMosaiqueView;
import fr.caldarix.models.ICObsNiveau1;
import fr.caldarix.models.ICObservationParam;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICDataCache;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICGeolocWebServices;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/*
    ICOPostObservationsFragment est un fragment correspondant à l'activité 'Posté une observation'.
    Cette classe est utilisée pour saisir une ville, choisir un temps à poster puis passer à l'étape suivante.
*/


public class ICOPostObservationsFragment extends Fragment {

    private ICMainActivity activity;
    private TextView nextTextView;
    private EditText villeEditText;
    private ListView searchListView;
    private LinearLayout mosaiqueLayout;
    private LinearLayout mosaique1Layout;
    private LinearLayout mosaique2Layout;
    private ICMosaiqueView mosaique1View;
    private ICMosaiqueView mosaique2View;
    private ICMosaiqueView mosaique3View;
    private ICMosaiqueView mosaique4View;
    private ICMosaiqueView mosaique5View;
    private ICMosaiqueView mosaique6View;


    /**
     * The newest city search; each keystroke cancels the previous task before replacing it, and a
     * cancelled task's onPostExecute returns early, so only the latest results reach the list.
     */
    private GetData searchThread;
    /**
     * True only while onTextChanged is launching a search, and reset at the end of that same call.
     */
    private boolean editing;
    /**
     * Set by the Back key handler just before it rewrites the city text, so the text change it
     * causes is skipped instead of starting a new search.
     */
    private boolean afterCancel;
    /**
     * Backing list of the search adapter; item clicks index into it by position, so it must be the
     * same list the adapter was built from.
     */
    private ArrayList<ICVilleGeoloc> arrayOfVilles;
    /**
     * Selection state of the mosaic: each entry's dictionary holds "checked" as the string "true"
     * or "false" (or nothing yet), written by typeClicked and read by the continue button.
     */
    private ArrayList<ICObsNiveau1> arrayOfObsNiveau1;
    /**
     * City chosen for the observation; null until a row is picked or a cached city is restored,
     * and the continue button refuses to go on while it is null.
     */
    private ICVilleGeoloc villeGeoloc;
    private LinearLayout mainLinearLayout;
    private ProgressBar progressBar;

    /**
     * Read only in initViews, so it has to be set before the fragment reaches onActivityCreated to
     * have any effect.
     */
    public boolean fromPhotolive = false;

    //============================================================================================================================
    // PHASE DE CYCLE DE VIE
    //============================================================================================================================

    @Override
    public void onAttach(Context activity){
        super.onAttach(activity);
        // The host must be an ICMainActivity; any other activity makes this cast throw, and the
        // menu and navigation code relies on this reference.
        this.activity = (ICMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the views inside are looked up later
        // through getView(), once onActivityCreated runs.
        View layout = inflater.inflate(R.layout.fragment_post_observations, container, false);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initActions attaches listeners to fields that initViews assigns, so swapping these calls
        // would hit null views; it also means the cached city text set in initViews fires no
        // search, because the TextWatcher is not yet added.
        this.initViews(); //Initialisation des vues.
        this.initActions(); //Initialisation des actions.
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the menu click listener is bound again each time the fragment
        // comes back to the front.
        this.loadActionBar(); //Mise en place de l'action bar.
    }


    //============================================================================================================================
    // METHODES INTERNES
    //============================================================================================================================

    private void loadActionBar() {
        TextView fragmentTitleTextView = (TextView)this.getView().findViewById(R.id.fragmentTitleTextView); //TODO : localisation.
        ImageView menuImageView = (ImageView)this.getView().findViewById(R.id.menuImageView);
        // Opening the menu shows the activity's menu layout and asks the activity to rebuild its
        // content before the user sees it.
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.menuLayout.setVisibility(View.VISIBLE);
                activity.reloadMenu();
            }
        });
    }

    /**
     * Binds every view field, sizes the two mosaic rows, restores any cached city and shows either
     * the form or a login prompt depending on the stored account id.
     */
    public void initViews(){
        //Masquage des éléments montrés en cas de déconnexion.
        mainLinearLayout = (LinearLayout)this.getView().findViewById(R.id.mainLinearLayout);

        TextView ouTextView = (TextView)this.getView().findViewById(R.id.ouTextView); //TODO : localisation.
        villeEditText = (EditText)this.getView().findViewById(R.id.villeEditText);
        TextView tempsTextView = (TextView)this.getView().findViewById(R.id.tempsTextView); //TODO : localisation.

        //Mise en place de la mosaïque.
        mosaique1View = (ICMosaiqueView)this.getView().findViewById(R.id.mosaique1View);
        mosaique2View = (ICMosaiqueView)this.getView().findViewById(R.id.mosaique2View);
        mosaique3View = (ICMosaiqueView)this.getView().findViewById(R.id.mosaique3View);
        mosaique1Layout = (LinearLayout)this.getView().findViewById(R.id.mosaique1Layout);

        mosaique4View = (ICMosaiqueView)this.getView().findViewById(R.id.mosaique4View);
        mosaique5View = (ICMosaiqueView)this.getView().findViewById(R.id.mosaique5View);
        mosaique6View = (ICMosaiqueView)this.getView().findViewById(R.id.mosaique6View);
        mosaique2Layout = (LinearLayout)this.getView().findViewById(R.id.mosaique2Layout);
        mosaiqueLayout = (LinearLayout)this.getView().findViewById(R.id.mosaiqueLayout);

        nextTextView = (TextView)this.getView().findViewById(R.id.nextTextView); //TODO : localisation.
        progressBar = (ProgressBar)this.getView().findViewById(R.id.progressBar);

        // With fromPhotolive, the search list is pushed down by 180 scaled by the screen density,
        // e.g. 180 × 2.0 = 360 pixels, so it sits below the extra block shown here.
        if(fromPhotolive){
            this.getView().findViewById(R.id.fromPhotolive).setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rp.setMargins(0,(int) (180 * getResources().getDisplayMetrics().density), 0, 0);
            this.getView().findViewById(R.id.searchListView).setLayoutParams(rp);
        }

        // Starts empty, so an item click before any search result arrives has nothing to select;
        // the adapter is only set once a GetData task finishes.
        arrayOfVilles = new ArrayList<ICVilleGeoloc>();

        //Utilisation des données déjà saisies.
        if (ICDataCache.villeGeoloc != null) {
            // Reuses the city kept in ICDataCache, showing it as "name (dept)"; the same label
            // format is rebuilt by the Back key and item click handlers.
            villeGeoloc = ICDataCache.villeGeoloc;
            villeEditText.setText(villeGeoloc.getName() + " (" + villeGeoloc.getDept() + ")");
        }

        //Mise en place de la mosaïque (carrée).
        LinearLayout.LayoutParams layoutParamsfirst = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (ICUtils.getScreenWidth(this.getActivity()) - ICUtils.getValueInDP(this.getActivity(), 20)) / 3 + ICUtils.getValueInDP(this.getActivity(), 20));
        // Row height is one third of the screen width minus the 20 value, plus the 20 value back,
        // to keep tiles square; e.g. with a 1080 width and 60 for the 20 value, (1080 - 60) / 3 +
        // 60 = 400, using integer division.
        layoutParamsfirst.setMargins(0,ICUtils.getValueInDP(this.getActivity(), 10),0,0);
        this.mosaique1Layout.setLayoutParams(layoutParamsfirst);

        // The second row gets the same height, plus a bottom margin the first row lacks.
        LinearLayout.LayoutParams layoutParamsSecond = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (ICUtils.getScreenWidth(this.getActivity()) - ICUtils.getValueInDP(this.getActivity(), 20)) / 3 + ICUtils.getValueInDP(this.getActivity(), 20));
        layoutParamsSecond.setMargins(0,ICUtils.getValueInDP(this.getActivity(), 10),0,ICUtils.getValueInDP(this.getActivity(), 10));
        this.mosaique2Layout.setLayoutParams(layoutParamsSecond);

        // These type strings must equal ICObsNiveau1 values, because typeClicked finds the
        // matching entry by comparing its value to the type it receives.
        mosaique1View.loadWithType("PEUNUAGEUX");
        mosaique2View.loadWithType("PLUIE");
        mosaique3View.loadWithType("ORAGE");

        mosaique4View.loadWithType("NEIGE");
        mosaique5View.loadWithType("BROUILLARD");
        mosaique6View.loadWithType("GLACE");

        // Each tile holds a reference to this fragment, giving it access to public members such as
        // typeClicked.
        mosaique1View.fragment = this;
        mosaique2View.fragment = this;
        mosaique3View.fragment = this;

        mosaique4View.fragment = this;
        mosaique5View.fragment = this;
        mosaique6View.fragment = this;

        searchListView = (ListView)this.getView().findViewById(R.id.searchListView);

        // The list is loaded fresh each time views are built, so ticked types do not carry over
        // into a new view of this fragment.
        arrayOfObsNiveau1 = ICObsNiveau1.getArrayOfNiveau1(this.getActivity());

        //Activation des composants si on est connecté.
        ICAppPreferences appPreferences = new ICAppPreferences(this.getActivity());
        // A non-zero account id counts as logged in; with zero the form is hidden and a dialog
        // offers to open the account screen.
        if(appPreferences.compteIdCompte() != 0){
            mainLinearLayout.setVisibility(View.VISIBLE);
            nextTextView.setVisibility(View.VISIBLE);
        }
        else{
            mainLinearLayout.setVisibility(View.GONE);
            nextTextView.setVisibility(View.INVISIBLE);
            // Shown from initViews only, so a logged-out user sees it once per view creation;
            // refreshView updates visibility without it.
            final AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity()).create();
            alertDialog.setTitle(getString(R.string.observation));
            alertDialog.setMessage(getString(R.string.souhaitez_vous_vous_connecter_pour_poster_une_observation));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.NON),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OUI),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ICCompteFragment fragment = new ICCompteFragment();
                            // The account fragment receives this fragment as backFragment, giving
                            // it a way to come back here after login.
                            fragment.backFragment = ICOPostObservationsFragment.this;
                            ((ICMainActivity) ICOPostObservationsFragment.this.getActivity()).pushFragment(fragment, true); //Va vers l'activité 'Mon compte'.
                        }
                    });
            alertDialog.show();
        }
    }

    //Initialisation des actions.
    public void initActions() {
        //Saisie dans l'EditText de la ville.
        villeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Consumes the flag set by the Back key so the restored label neither hides the
                // mosaic nor starts a search; the flag is cleared so the next real keystroke
                // behaves normally.
                if(afterCancel){ //Ne fait rien si ce changement de texte fait suite à la touche 'retour'.
                    afterCancel = false;
                    return;
                }
                mosaiqueLayout.setVisibility(View.INVISIBLE); //Cache la mosaïque pendant la recherche.
                nextTextView.setVisibility(View.INVISIBLE); //Cache le bouton 'continuer' pendant la recherche.
                searchListView.setVisibility(View.VISIBLE); //Montre la liste de recherche de la ville.

                //Lance le thread de recherche fonction du texte entré dans la ville.
                if(!editing) {
                    // The guard covers only the launch below; any text change fired while it is
                    // true would skip launching a second search.
                    editing = true;

                    String stringToSearch = villeEditText.getText().toString();

                    // Cancels the previous search before starting another, so slower older
                    // requests cannot overwrite the list with stale cities.
                    if(searchThread != null) {
                        searchThread.cancel(true);
                        searchThread = null;
                    }

                    searchThread = new GetData();
                    searchThread.stringData = stringToSearch;
                    // The text is copied into stringData before startTask because doInBackground
                    // reads it and calls length() on it.
                    searchThread.startTask();

                    // Made visible here and hidden again in GetData.onPostExecute, including when
                    // the search text was empty.
                    progressBar.setVisibility(View.VISIBLE);
                }

                editing = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Est appelé quand on prend ou quitte le focus sur l'EditText de la ville.
        villeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){ //Efface le texte existant.
                    // Clearing the text fires onTextChanged with an empty string; GetData then
                    // skips the web call, villes stays null and onPostExecute keeps the previous
                    // city list in place.
                    villeEditText.setText("");
                    mosaiqueLayout.setVisibility(View.INVISIBLE);
                    nextTextView.setVisibility(View.INVISIBLE);
                    searchListView.setVisibility(View.VISIBLE);
                }
            }
        });

        //Gestion de la touche Back pendant la saisie de la ville.
        villeEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key press (ACTION_DOWN) is handled; the matching release falls through
                // and returns false.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    //Cache la liste de villes et montre la mosaïque.
                    mosaiqueLayout.setVisibility(View.VISIBLE);
                    nextTextView.setVisibility(View.VISIBLE);
                    searchListView.setVisibility(View.INVISIBLE);
                    // Set before setText below so that onTextChanged returns early; otherwise
                    // restoring the label would hide the mosaic that was just shown and start a
                    // search.
                    afterCancel = true;

                    //Efface ou réinitialise le texte.
                    if(villeGeoloc != null)
                        villeEditText.setText(villeGeoloc.getName() + " (" + villeGeoloc.getDept() + ")");
                    else
                        villeEditText.setText("");
                    // Returning true consumes the Back press, so it only closes the search instead
                    // of leaving the fragment.
                    return true;
                }
                return false;
            }
        });

        //Regarde si la liste des villes reçoit un clic.
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is valid because the adapter was built on arrayOfVilles, and that list
                // is only replaced together with a new adapter in onPostExecute.
                villeGeoloc = arrayOfVilles.get(position); //Sélection de la ville avec sa géolocalisation.

                //Cache le clavier.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard opened for the city field, using that field's window token.
                imm.hideSoftInputFromWindow(villeEditText.getWindowToken(), 0);

                //Sélection de la ville.
                villeEditText.setText(villeGeoloc.getName() + " (" + villeGeoloc.getDept() + ")");

                //Montre la mosaïque et cache la liste.
                mosaiqueLayout.setVisibility(View.VISIBLE);
                // These visibility changes come after setText on purpose: setText fires
                // onTextChanged, which hides the mosaic and shows the list, and this block then
                // reverses that; that text change also starts a search whose result quietly
                // refreshes the hidden list.
                nextTextView.setVisibility(View.VISIBLE);
                searchListView.setVisibility(View.INVISIBLE);
            }
        });

        //Clic sur le bouton 'continuer'.
        nextTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Une ville doit être choisie.
                if (villeGeoloc == null) {
                    // Checked first, since the parameter object below reads coordinates and names
                    // from villeGeoloc.
                    AlertDialog alertDialog = new AlertDialog.Builder(ICOPostObservationsFragment.this.getActivity()).create();
                    alertDialog.setTitle(getString(R.string.observations));
                    alertDialog.setMessage(getString(R.string.merci_de_renseigner_une_ville));
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                    return;
                }

                //Récupère les phénomènes de niveau 1 sélectionnés.
                ArrayList<String> arrayOfPhenomenesSelected = new ArrayList<>();
                // Only entries whose "checked" value is exactly "true" count; a missing key or any
                // other string counts as unticked.
                for (ICObsNiveau1 obsNiveau1 : arrayOfObsNiveau1) {
                    boolean value = false;
                    if (obsNiveau1.getDictionnary().get("checked") != null)
                        value = obsNiveau1.getDictionnary().get("checked").equals("true");

                    if (value) {
                        arrayOfPhenomenesSelected.add(obsNiveau1.getValue());
                    }
                }

                // At least one weather type is required; the user stays on this screen after the
                // dialog.
                if (arrayOfPhenomenesSelected.size() == 0) { //Aucun phénomène de niveau 1 choisi.
                    AlertDialog alertDialog = new AlertDialog.Builder(ICOPostObservationsFragment.this.getActivity()).create();
                    alertDialog.setTitle(getString(R.string.observations));
                    alertDialog.setMessage(getString(R.string.merci_de_choisir_un_phenomene));
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                    return;
                }

                ICAppPreferences appPreferences = new ICAppPreferences(ICOPostObservationsFragment.this.getActivity());

                //Construit l'objet ICObservationParam avec les données courantes.
                ICObservationParam observationParam = new ICObservationParam();
                // Measurement units come from the stored preferences and travel with the
                // observation to the next step.
                observationParam.setUnitTemperature(appPreferences.unitTemperature());
                observationParam.setUnitVis(appPreferences.unitVis());
                observationParam.setUnitWind(appPreferences.unitWind());
                observationParam.setUnitPrec(appPreferences.unitPrec());
                observationParam.setUnitSnow(appPreferences.unitSnow());
                observationParam.setLatitude(villeGeoloc.getLatitude());
                observationParam.setLongitude(villeGeoloc.getLongitude());
                observationParam.setGeonameid(villeGeoloc.getGeoid());
                observationParam.setVille(villeGeoloc.getName()); //TODO : et pays.
                observationParam.setCountryCode(villeGeoloc.getCountryCode());
                observationParam.setDepartement(villeGeoloc.getDept());
                observationParam.setArrayOfPhenomenesNiveau1(arrayOfPhenomenesSelected);

                //Passe à l'étape suivante du post d'observation.
                ICPostObsEtape2Fragment postObsEtape2Fragment = new ICPostObsEtape2Fragment();
                // The next step gets the parameters through a public field set before the fragment
                // is pushed.
                postObsEtape2Fragment.observationParam = observationParam; //Passe l'objet des paramètres de l'observation à l'étape suivante.
                ((ICMainActivity) ICOPostObservationsFragment.this.getActivity()).pushFragment(postObsEtape2Fragment, true); //Va vers l'activité 'étape 2'.
            }
        });
    }

    //Rafraîchit l'affichage selon l'état de connexion.
    public void refreshView() {
        //Activation des composants si on est connecté.
        ICAppPreferences appPreferences = new ICAppPreferences(this.getActivity());
        // Same visibility rule as initViews, without the login dialog, so the form can be shown or
        // hidden again after the account state changes.
        if(appPreferences.compteIdCompte() != 0){
            mainLinearLayout.setVisibility(View.VISIBLE);
            nextTextView.setVisibility(View.VISIBLE);
        }
        else{
            mainLinearLayout.setVisibility(View.GONE);
            nextTextView.setVisibility(View.INVISIBLE);
        }
    }

    //Appelé quand un type de mosaïque est sélectionné.
    public void typeClicked(String type){

        //Coche ou décoche le type sélectionné.
        ICObsNiveau1 touchNiveau1 = null;
        // Finds the entry for the tapped tile; the last match wins, and the type must match some
        // entry or the code below has nothing to toggle.
        for (ICObsNiveau1 obsNiveau1 : arrayOfObsNiveau1) {
            if (obsNiveau1.getValue().equals(type)) {
                touchNiveau1 = obsNiveau1;
            }
        }
        // value is the state before this tap; the stored flag is then flipped, so a missing
        // "checked" counts as unticked and becomes "true".
        boolean value = false;
        if (touchNiveau1.getDictionnary().get("checked") != null)
            value = touchNiveau1.getDictionnary().get("checked").equals("true");
        if (value)
            touchNiveau1.getDictionnary().put("checked", "false");
        else
            touchNiveau1.getDictionnary().put("checked", "true");


        // Exclusions apply only when a type becomes ticked; unticking a type leaves every other
        // type as it was.
        if (!value) {
            //Met à jour la mosaïque.
            if (touchNiveau1.getValue().equals("PEUNUAGEUX")) {
                // Ticking PEUNUAGEUX clears PLUIE, ORAGE, NEIGE and BROUILLARD; GLACE is not in
                // this list and stays as it is. Since value is false here, each branch writes
                // "false".
                for (ICObsNiveau1 obsNiveau1 : arrayOfObsNiveau1) {
                    if (!obsNiveau1.getValue().equals("PEUNUAGEUX")) {
                        if (obsNiveau1.getValue().equals("PLUIE")) {
                            if (value)
                                obsNiveau1.getDictionnary().put("checked", "true");
                            else
                                obsNiveau1.getDictionnary().put("checked", "false");
                            // With value false, isSelected is set to true before toggleSelection
                            // is called on the tile.
                            mosaique2View.isSelected = !value;
                            mosaique2View.toggleSelection();
                        } else if (obsNiveau1.getValue().equals("ORAGE")) {
                            if (value)
                                obsNiveau1.getDictionnary().put("checked", "true");
                            else
                                obsNiveau1.getDictionnary().put("checked", "false");
                            mosaique3View.isSelected = !value;
                            mosaique3View.toggleSelection();
                        } else if (obsNiveau1.getValue().equals("NEIGE")) {
                            if (value)
                                obsNiveau1.getDictionnary().put("checked", "true");
                            else
                                obsNiveau1.getDictionnary().put("checked", "false");
                            mosaique4View.isSelected = !value;
                            mosaique4View.toggleSelection();
                        } else if (obsNiveau1.getValue().equals("BROUILLARD")) {
                            if (value)
                                obsNiveau1.getDictionnary().put("checked", "true");
                            else
                                obsNiveau1.getDictionnary().put("checked", "false");
                            mosaique5View.isSelected = !value;
                            mosaique5View.toggleSelection();
                        }
                    }
                }
            }
            // Ticking any of PLUIE, ORAGE, NEIGE or BROUILLARD clears PEUNUAGEUX; e.g. ticking
            // NEIGE while PEUNUAGEUX and PLUIE are ticked leaves only NEIGE ticked, after this
            // block and the NEIGE block below both run.
            if (touchNiveau1.getValue().equals("PLUIE") ||
                    touchNiveau1.getValue().equals("ORAGE") ||
                    touchNiveau1.getValue().equals("NEIGE") ||
                    touchNiveau1.getValue().equals("BROUILLARD")) {
                for (ICObsNiveau1 obsNiveau1 : arrayOfObsNiveau1) {
                    if (obsNiveau1.getValue().equals("PEUNUAGEUX")) {
                        if (value)
                            obsNiveau1.getDictionnary().put("checked", "true");
                        else
                            obsNiveau1.getDictionnary().put("checked", "false");
                        mosaique1View.isSelected = !value;
                        mosaique1View.toggleSelection();
                    }
                }
            }
            // PLUIE and NEIGE exclude each other: ticking PLUIE clears NEIGE.
            if (touchNiveau1.getValue().equals("PLUIE")) {
                for (ICObsNiveau1 obsNiveau1 : arrayOfObsNiveau1) {
                    if (obsNiveau1.getValue().equals("NEIGE")) {
                        if (value)
                            obsNiveau1.getDictionnary().put("checked", "true");
                        else
                            obsNiveau1.getDictionnary().put("checked", "false");
                        mosaique4View.isSelected = !value;
                        mosaique4View.toggleSelection();
                    }
                }
            }
            // The reverse case: ticking NEIGE clears PLUIE.
            if (touchNiveau1.getValue().equals("NEIGE")) {
                for (ICObsNiveau1 obsNiveau1 : arrayOfObsNiveau1) {
                    if (obsNiveau1.getValue().equals("PLUIE")) {
                        if (value)
                            obsNiveau1.getDictionnary().put("checked", "true");
                        else
                            obsNiveau1.getDictionnary().put("checked", "false");
                        mosaique2View.isSelected = !value;
                        mosaique2View.toggleSelection();
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On an orientation change the square row height is computed again from the current screen
        // width; any other orientation value leaves the rows as they are.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            //Mise en place de la mosaïque (carrée).
            LinearLayout.LayoutParams layoutParamsfirst = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (ICUtils.getScreenWidth(this.getActivity()) - ICUtils.getValueInDP(this.getActivity(), 20)) / 3 + ICUtils.getValueInDP(this.getActivity(), 20));
            layoutParamsfirst.setMargins(0,ICUtils.getValueInDP(this.getActivity(), 10),0,0);
            this.mosaique1Layout.setLayoutParams(layoutParamsfirst);

            LinearLayout.LayoutParams layoutParamsSecond = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (ICUtils.getScreenWidth(this.getActivity()) - ICUtils.getValueInDP(this.getActivity(), 20)) / 3 + ICUtils.getValueInDP(this.getActivity(), 20));
            layoutParamsSecond.setMargins(0,ICUtils.getValueInDP(this.getActivity(), 10),0,ICUtils.getValueInDP(this.getActivity(), 10));
            this.mosaique2Layout.setLayoutParams(layoutParamsSecond);
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            //Mise en place de la mosaïque (carrée).
            LinearLayout.LayoutParams layoutParamsfirst = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (ICUtils.getScreenWidth(this.getActivity()) - ICUtils.getValueInDP(this.getActivity(), 20)) / 3 + ICUtils.getValueInDP(this.getActivity(), 20));
            layoutParamsfirst.setMargins(0,ICUtils.getValueInDP(this.getActivity(), 10),0,0);
            this.mosaique1Layout.setLayoutParams(layoutParamsfirst);

            LinearLayout.LayoutParams layoutParamsSecond = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (ICUtils.getScreenWidth(this.getActivity()) - ICUtils.getValueInDP(this.getActivity(), 20)) / 3 + ICUtils.getValueInDP(this.getActivity(), 20));
            layoutParamsSecond.setMargins(0,ICUtils.getValueInDP(this.getActivity(), 10),0,ICUtils.getValueInDP(this.getActivity(), 10));
            this.mosaique2Layout.setLayoutParams(layoutParamsSecond);
        }
    }

    //============================================================================================================================
    // CYCLE DE VIE, SUITE
    //============================================================================================================================

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here makes a pending search's onPostExecute return early, so it does not
        // touch the list or progress bar of a destroyed fragment.
        if(searchThread != null) {
            searchThread.cancel(true);
            searchThread = null;
        }
        //Cache le clavier.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard in case it was open for the city field when the fragment went away.
        imm.hideSoftInputFromWindow(villeEditText.getWindowToken(), 0);
    }

    //============================================================================================================================
    // CLASSES AUXILIAIRES
    //============================================================================================================================

    //ICAsyncTask spécialisée dans la recherche de ville.
    public class GetData extends ICAsyncTask {
        public boolean resultFlux;
        /**
         * Must be set before startTask and must not be null, since doInBackground calls length()
         * on it.
         */
        public String stringData;
        /**
         * Stays null when the task is cancelled, the text is empty or no response comes back;
         * onPostExecute then keeps the previous list.
         */
        private ArrayList<ICVilleGeoloc> villes;

        @Override
        protected Void doInBackground(Void... params) {
            // Checked before the web call so a task cancelled early does no network work.
            if(isCancelled()) //Cette recherche est-elle encore d'actualité ?
                return null;

            // An empty search text skips the request entirely, which is what happens when focus
            // clears the field.
            if (stringData.length() > 0) {
                ICAppPreferences appPreferences = new ICAppPreferences(ICOPostObservationsFragment.this.getActivity());
                //Va chercher le flux de villes correspondant à la saisie, autour des coordonnées enregistrées.
                ICResultFlux resultFlux = ICGeolocWebServices.getVillesWithSearchLatitudeLongitude(this.stringData, appPreferences.latitude(), appPreferences.longitude(), ICOPostObservationsFragment.this.getActivity());

                // Checked again after the call, because a newer keystroke may have cancelled this
                // task while it waited; a null response ends the task with villes still null.
                if(isCancelled() || resultFlux == null) //Cette recherche est-elle encore d'actualité ?
                    return null;

                //Mise à jour des données.
                villes = new ArrayList<>();
                // The new list starts out empty at this point. A status other
                // than "OK", or a missing data array, therefore leaves the search list empty.
                if (resultFlux.getStatus().equals("OK") && resultFlux.getDataArray() != null) {
                    // Each element of the data array becomes one ICVilleGeoloc, added in the same
                    // order the service returned them.
                    for (int i = 0; i < resultFlux.getDataArray().length(); i++) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = (JSONObject) resultFlux.getDataArray().get(i);
                        } catch (JSONException e) {

                        }
                        // Each key is read in its own try block, so a key that is missing or has
                        // the wrong type leaves only that field unset and the city is still added.
                        ICVilleGeoloc villeGeoloc = new ICVilleGeoloc();
                        try {
                            villeGeoloc.setAltitude(jsonObject.getInt("altitude"));
                        } catch (JSONException e) {

                        }
                        try {
                            villeGeoloc.setCountryCode(jsonObject.getString("countrycode"));
                        } catch (JSONException e) {

                        }
                        try {
                            villeGeoloc.setDept(jsonObject.getString("dept"));
                        } catch (JSONException e) {

                        }
                        try {
                            villeGeoloc.setDistance(jsonObject.getInt("distance"));
                        } catch (JSONException e) {

                        }
                        try {
                            villeGeoloc.setGeoid(jsonObject.getInt("geoid"));
                        } catch (JSONException e) {

                        }
                        try {
                            villeGeoloc.setLatitude(jsonObject.getDouble("latitude"));
                        } catch (JSONException e) {

                        }
                        try {
                            villeGeoloc.setLongitude(jsonObject.getDouble("longitude"));
                        } catch (JSONException e) {

                        }
                        try {
                            villeGeoloc.setName(jsonObject.getString("name"));
                        } catch (JSONException e) {

                        }
                        try {
                            villeGeoloc.setBearing(jsonObject.getInt("bearing"));
                        } catch (JSONException e) {

                        }
                        // Added even when some fields failed to parse, so rows may show a city
                        // with a missing name or department.
                        villes.add(villeGeoloc);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // A cancelled task leaves the list and the progress bar to the newer task that
            // replaced it.
            if (isCancelled())
                return;
            // Replaces the list only when a new one was built; an empty new list still replaces it
            // and clears the display.
            if (villes != null)
                arrayOfVilles = villes;
            //Mise en place de la liste.
            ICVilleGeolocAdapter adapter = new ICVilleGeolocAdapter(ICOPostObservationsFragment.this.getActivity(), R.layout.row_ville_geoloc, arrayOfVilles);
            // A new adapter is built on every completed search, over whichever list is current, so
            // item positions always match arrayOfVilles.
            searchListView.setAdapter(adapter);

            // Hidden on every completed search, including one that skipped the web call for empty
            // text.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
