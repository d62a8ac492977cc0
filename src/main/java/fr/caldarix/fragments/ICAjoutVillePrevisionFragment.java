/*
 * Lets the user add or edit one city's forecast alert: they search for a city, pick a notification
 * frequency, toggle the snow, rain and frost alerts and add threshold rows, then save or delete.
 * onActivityCreated runs initViews, which loads the entry being edited or creates a new one and
 * works out the starting values, and then initActions, which attaches listeners that use those
 * values. Typing in the city box starts a GetData search whose results fill the suggestion list,
 * and picking a suggestion sets villeGeoloc. Saving or deleting first changes the parent
 * fragment's paramNotif list, then a Suscribe task pushes the whole list and undoes the list
 * change if the push fails. The threshold rows and the save step share arrayOfOthers, and save
 * refuses any row whose threshold has not been parsed as a number.
 */
package fr.caldarix.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICVilleGeolocAdapter;
import fr.caldarix.components.ICEditText;
import fr.caldarix.models.ICParametrePrevision;
import fr.caldarix.models.ICParametrePrevisionFrequence;
import fr.caldarix.models.ICParametrePrevisionOther;
import fr.caldarix.models.ICParametrePrevisionOtherCle;
import fr.caldarix.models.ICParametrePrevisionOtherSuccessive;
import fr.caldarix.models.ICParametrePrevisionOtherType;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICGeolocWebServices;
import fr.caldarix.webservices.ICPushWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICAjoutVillePrevisionFragment extends Fragment {

    /**
     * Guard around starting a search. It is true only while a search is being started and is
     * cleared right after, so a text change fired during that span starts no second search.
     */
    private boolean editing;
    public LinearLayout mainScrollViewLayout;
    private LinearLayout otherLayout;
    private TextView ajouterParametreTextView;
    private TextView enregistrerTextView;
    private TextView supprimerTextView;
    private ICEditText villeEditText;
    public ListView searchListView;
    private RelativeLayout searchLayout;
    private EditText frequenceEditText;
    /**
     * Frequency choices from getFrequences. The edit-mode mapping in initViews treats index 0 as
     * stored frequency 1 and index 1 as stored frequency 4.
     */
    public ArrayList<ICParametrePrevisionFrequence> arrayOfFrequences;
    /**
     * Threshold rows on screen, one element per row view. Row listeners write into these elements
     * and save assigns this list to parametrePrevision, so a row removed here is also gone from
     * the saved entry.
     */
    public ArrayList<ICParametrePrevisionOther> arrayOfOthers;
    private ICMainActivity activity;
    private LayoutInflater mInflater;
    private Switch neigeCheckBox;
    private Switch pluieCheckBox;
    private Switch geleeCheckBox;
    public ProgressDialog progressDialog;
    /**
     * Last city picked from the suggestions, or the stored city in edit mode. Save refuses to run
     * while it is null. Retyping the text after a pick does not change it, so save uses the last
     * pick.
     */
    public ICVilleGeoloc villeGeoloc;
    /**
     * Suggestions currently bound to searchListView. Item clicks index into it, so it is replaced
     * only when GetData.onPostExecute rebinds the adapter.
     */
    private ArrayList<ICVilleGeoloc> arrayOfVilles;
    /**
     * Entry being created or edited. In edit mode it must be set before the view is created,
     * because initViews reads its others, city, frequency and alerts.
     */
    public ICParametrePrevision parametrePrevision;
    /**
     * Parent screen whose paramNotif list is changed by save and delete and then pushed by
     * Suscribe. It must be set before either button is used.
     */
    public ICNotificationsV3Fragment fragmentBack;
    /**
     * Selects edit mode (delete button shown, fields loaded from parametrePrevision) over create
     * mode. It is read in initViews, initActions and Suscribe.
     */
    public boolean isModif;
    /**
     * Starting switch states, true when the stored alerts contain the matching word. initViews
     * computes them and initActions hands them to the SwitchClickListener instances.
     */
    private boolean neigeCheckBoxDefault = false;
    private boolean pluieCheckBoxDefault = false;
    private boolean geleeCheckBoxDefault = false;
    /**
     * Chosen frequency. In edit mode it stays null when the stored value is neither 1 nor 4, and
     * save then asks the user to choose one.
     */
    private ICParametrePrevisionFrequence frequence;
    /**
     * Latest city search. Each keystroke cancels it before starting a new one, so only the newest
     * text is searched.
     */
    private GetData searchThread;
    /**
     * Position the deleted entry had in the parent's list, kept so that a failed delete can
     * reinsert it there. -1 means there is nothing to restore.
     */
    private int indexSuppression = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This cast means the screen can only be hosted by ICMainActivity; any other host throws
        // ClassCastException here.
        activity = (ICMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ajout_ville_prevision, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The inflater is set here because createItemOther needs it to inflate rows, and initViews
        // calls createItemOther for the first time.
        mInflater = LayoutInflater.from(getActivity());

        // initViews must run first: initActions attaches listeners to the views it looks up and
        // builds the switch listeners from the defaults it computes.
        initViews();
        initActions();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The back arrow is rebound on each resume. It asks the activity to go back, which leaves
        // the screen without saving anything.
        loadActionBar();
    }

    private void loadActionBar() {
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });
    }


    /**
     * Loads the entry to edit or creates a new one, looks up every view, fills the fields and
     * builds one row per stored threshold. arrayOfOthers must exist before createItemOther runs,
     * and the alert defaults must be set before initActions reads them.
     */
    public void initViews() {

        // Edit mode requires a non-null parametrePrevision; a copy of its others list and its
        // city are taken from it, so the rows change the stored entry only when it is saved.
        // Create mode starts from a fresh ICParametrePrevision with no others.
        if (isModif) {
            arrayOfFrequences = ICParametrePrevisionFrequence.getFrequences(getActivity());
            arrayOfOthers = new ArrayList<ICParametrePrevisionOther>();
            for (ICParametrePrevisionOther other : parametrePrevision.getArrayOfOthers()) {
                ICParametrePrevisionOther copy = new ICParametrePrevisionOther();
                copy.setCle(other.getCle());
                copy.setSuccessive(other.getSuccessive());
                copy.setType(other.getType());
                copy.setCreate(other.isCreate());
                copy.setSeuil(other.getSeuil());
                arrayOfOthers.add(copy);
            }
            villeGeoloc = parametrePrevision.getVilleGeoloc();
        }
        else {
            parametrePrevision = new ICParametrePrevision();

            arrayOfFrequences = ICParametrePrevisionFrequence.getFrequences(getActivity());
            arrayOfOthers = new ArrayList<ICParametrePrevisionOther>();
        }

        mainScrollViewLayout = (LinearLayout) getView().findViewById(R.id.mainScrollViewLayout);

        villeEditText = (ICEditText) getView().findViewById(R.id.villeEditText);
        villeEditText.fragment = this;
        // In edit mode the box shows only the stored name, whereas a pick from the list shows the
        // name followed by the department.
        if (villeGeoloc != null)
            villeEditText.setText(parametrePrevision.getVilleGeoloc().getName());

        searchLayout = (RelativeLayout) getView().findViewById(R.id.searchLayout);

        searchListView = (ListView) getView().findViewById(R.id.searchListView);
        GradientDrawable searchListViewDrawable = new GradientDrawable();
        searchListViewDrawable.setColor(Color.WHITE);
        // Gives the suggestion list a white background with a 4dp corner radius converted to
        // pixels.
        searchListViewDrawable.setCornerRadius(ICUtils.getValueInDP(activity,4));
        searchListView.setBackgroundDrawable(searchListViewDrawable);
        // Starts empty so that an item click before any result has arrived still has a list to
        // read, and so that an empty search still binds an empty adapter.
        arrayOfVilles = new ArrayList<ICVilleGeoloc>();
        // Runs one search with the current text so the list is filled on entry. In create mode the
        // text is empty, so GetData makes no request and the empty list above gets bound.
        if (!editing) {
            editing = true;
            String str = villeEditText.getText().toString();
            if (searchThread != null) {
                searchThread.cancel(true);
                searchThread = null;
            }
            searchThread = new GetData();
            searchThread.stringData = str;
            searchThread.startTask();
        }
        editing = false;

        frequenceEditText = (EditText) getView().findViewById(R.id.frequenceEditText);
        frequenceEditText.setKeyListener(null);
        frequenceEditText.setFocusable(false);
        if (isModif) {
            // Stored frequencies map by position: 1 selects the first choice and 4 the second, so
            // a stored "4" shows the second libelle. Integer.parseInt throws NumberFormatException
            // if the stored text is not a number.
            if (Integer.parseInt(parametrePrevision.getFrequence()) == 1) {
                frequence = arrayOfFrequences.get(0);
                frequenceEditText.setText(frequence.getLibelle());
            }
            else if (Integer.parseInt(parametrePrevision.getFrequence()) == 4) {
                frequence = arrayOfFrequences.get(1);
                frequenceEditText.setText(frequence.getLibelle());
            }
        }

        neigeCheckBox = (Switch) getView().findViewById(R.id.neigeCheckBox);
        if (isModif) {
            // Scans the stored alerts JSON array for "neige". For example, ["neige","gel"] turns
            // on this default and the frost default below, but not rain.
            for (int i = 0; i < parametrePrevision.getAlerts().length(); i++) {
                String alertStr = null;
                try {
                    alertStr = (String) parametrePrevision.getAlerts().get(i);
                } catch (JSONException e) {}
                if (alertStr.equals("neige"))
                    neigeCheckBoxDefault = true;
            }
        }

            pluieCheckBox = (Switch) getView().findViewById(R.id.pluieCheckBox);
        if (isModif) {
            for (int i = 0; i < parametrePrevision.getAlerts().length(); i++) {
                String alertStr = null;
                try {
                    alertStr = (String) parametrePrevision.getAlerts().get(i);
                } catch (JSONException e) {}
                if (alertStr.equals("pluie"))
                    pluieCheckBoxDefault = true;
            }
        }

        geleeCheckBox = (Switch) getView().findViewById(R.id.geleeCheckBox);
        geleeCheckBoxDefault = false;
        if (isModif) {
            for (int i = 0; i < parametrePrevision.getAlerts().length(); i++) {
                String alertStr = null;
                try {
                    alertStr = (String) parametrePrevision.getAlerts().get(i);
                } catch (JSONException e) {}
                // The frost alert is stored as "gel", the same word that save writes for this
                // switch.
                if (alertStr.equals("gel"))
                    geleeCheckBoxDefault = true;
            }
        }

        otherLayout = (LinearLayout) getView().findViewById(R.id.otherLayout);

        ajouterParametreTextView = (TextView) getView().findViewById(R.id.ajouterParametreTextView);
        enregistrerTextView = (TextView) getView().findViewById(R.id.enregistrerTextView);
        supprimerTextView = (TextView) getView().findViewById(R.id.supprimerTextView);

        // Edit mode shows the delete button with its separator and draws one row per copied
        // threshold. Create mode instead preselects the first frequency, so a new entry always
        // starts with one.
        if (isModif) {
            supprimerTextView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.middleView).setVisibility(View.VISIBLE);

            for (final ICParametrePrevisionOther parametreOther : arrayOfOthers) {
                createItemOther(parametreOther);
            }
        }
        else {
            frequence = arrayOfFrequences.get(0);
            frequenceEditText.setText(arrayOfFrequences.get(0).getLibelle());
        }
    }

    /**
     * Attaches every listener, reading the views and switch defaults that initViews set up. It
     * must therefore run after initViews.
     */
    public void initActions() {

        if (isModif) {
            // Delete is offered only in edit mode. If parametrePrevision is not in the parent's
            // list, indexOf returns -1, remove changes nothing and a failed push restores nothing.
            supprimerTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notifications));
                    alertDialog.setMessage(getString(R.string.souhaitez_vous_supprimer_cette_ville));
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.NON), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OUI), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                            // The entry is removed from the parent's list before the push, because
                            // Suscribe sends the whole paramNotif and the server receives the list
                            // without this city. Its place is kept so that a failed push can put it
                            // back.
                            indexSuppression = fragmentBack.paramNotif.getArrayOfPrevisions().indexOf(parametrePrevision);
                            fragmentBack.paramNotif.getArrayOfPrevisions().remove(parametrePrevision);

                            // Kept in a field because Suscribe.onPostExecute dismisses it.
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setMessage(getString(R.string.suppression_en_cours));
                            progressDialog.show();

                            Suscribe suscribe = new Suscribe();
                            suscribe.startTask();
                        }
                    });
                    alertDialog.show();
                }
            });
        }

        villeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Any text change shows the suggestions, including the setText done by an item
                // click; the item-click handler hides them again afterwards.
                searchLayout.setVisibility(View.VISIBLE);

                if (!editing) {
                    editing = true;
                    String str = villeEditText.getText().toString();
                    // Cancelling the running search lets its isCancelled checks stop it from
                    // building a result list for outdated text.
                    if (searchThread != null) {
                        searchThread.cancel(true);
                        searchThread = null;
                    }
                    searchThread = new GetData();
                    searchThread.stringData = str;
                    searchThread.startTask();
                }
                editing = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes arrayOfVilles, the same list that is bound to the adapter, so
                // it points at the row that was tapped.
                villeGeoloc = arrayOfVilles.get(position);
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(villeEditText.getWindowToken(), 0);
                // For example, name Lyon and dept 69 gives "Lyon (69)". This setText fires the
                // text watcher, which shows the list and starts a search for that text, so the
                // list is hidden only after it.
                villeEditText.setText(villeGeoloc.getName() + " (" + villeGeoloc.getDept() + ")");
                searchLayout.setVisibility(View.INVISIBLE);
            }
        });

        frequenceEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyBoard();
                createDialogFrequence().show();
            }
        });

        // Taps land on the switch's parent row, whose listener flips the switch. Each listener
        // starts from the default read in initViews, so a stored "pluie" starts the rain switch
        // on.
        SwitchClickListener neigeSwithListenre = new SwitchClickListener(neigeCheckBox, neigeCheckBoxDefault);
        ((LinearLayout) neigeCheckBox.getParent()).setOnClickListener(neigeSwithListenre);

        SwitchClickListener pluieSwithListenre = new SwitchClickListener(pluieCheckBox,  pluieCheckBoxDefault);
        ((LinearLayout) pluieCheckBox.getParent()).setOnClickListener(pluieSwithListenre);

        SwitchClickListener geleeSwithListenre = new SwitchClickListener(geleeCheckBox, geleeCheckBoxDefault);
        ((LinearLayout) geleeCheckBox.getParent()).setOnClickListener(geleeSwithListenre);

        ajouterParametreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // create Paramètre other
                ICParametrePrevisionOther parametreOther = new ICParametrePrevisionOther();
                // A new row defaults to instantaneous temperature, type "sup", successive 0 and
                // threshold 0. create is set so that save refuses the row until a number is typed
                // in its value box.
                parametreOther.setCle("temperature_inst");
                parametreOther.setSuccessive(0);
                parametreOther.setType("sup");
                parametreOther.setCreate(true);
                parametreOther.setSeuil(0);
                // Added to the list before the row is built, so the row's listeners and save both
                // work on the same element.
                arrayOfOthers.add(parametreOther);
                createItemOther(parametreOther);
            }
        });

        enregistrerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in this order: city, frequency, thresholds, then duplicates. Each
                // failure shows one dialog and stops, and only a full pass reaches the push.
                if (villeGeoloc == null) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notifications));
                    alertDialog.setMessage(getString(R.string.merci_de_renseigner_une_ville));
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                else if (frequence == null) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notifications));
                    alertDialog.setMessage(getString(R.string.merci_de_choisir_une_frequence_de_notification));
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                else {
                    boolean isOk = true;
                    // A row still marked create has no parsed threshold, for example an empty box
                    // or a lone "-". One such row blocks the save, and the loop stops at it.
                    for (ICParametrePrevisionOther other : arrayOfOthers) {
                        if (other.isCreate()) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle(getString(R.string.notifications));
                            alertDialog.setMessage(getString(R.string.merci_de_renseigner_tous_les_parametres));
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                            isOk = false;
                            break;
                        }
                    }

                    if (isOk) {

                        /**
                         * erreur si ville déjà présente dans prévisions
                         */
                        if (!isModif) {
                            // Cities are compared by geoid. A match returns from the click handler
                            // before any field of parametrePrevision is changed.
                            for (ICParametrePrevision paramPrev : fragmentBack.paramNotif.getArrayOfPrevisions()) {
                                if (paramPrev.getVilleGeoloc().getGeoid() == villeGeoloc.getGeoid()) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setTitle(getString(R.string.notifications));
                                    alertDialog.setMessage(getString(R.string.cette_ville_se_trouve_deja_dans_vos_alertes));
                                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                    return;
                                }
                            }
                        }


                        // Fields are written onto parametrePrevision in place. Suscribe's failure
                        // path undoes only the list addition of a new entry or a delete, so after
                        // a failed edit these values remain on the object.
                        parametrePrevision.setVilleGeoloc(villeGeoloc);
                        parametrePrevision.setFrequence(frequence.getValue());
                        // Alerts are rebuilt from the switches in a fixed order: snow and frost on
                        // gives ["neige","gel"], and all switches off gives an empty array.
                        JSONArray alerts = new JSONArray();
                        if (neigeCheckBox.isChecked())
                            alerts.put("neige");
                        if (pluieCheckBox.isChecked())
                            alerts.put("pluie");
                        if (geleeCheckBox.isChecked())
                            alerts.put("gel");
                        parametrePrevision.setAlerts(alerts);

                        parametrePrevision.setArrayOfOthers(arrayOfOthers);

                        // A new entry is appended before the push because Suscribe sends the
                        // parent's whole list; if the push fails, Suscribe removes it again.
                        if (!isModif)
                            fragmentBack.paramNotif.getArrayOfPrevisions().add(parametrePrevision);

                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getString(R.string.enregistrement_en_cours));
                        progressDialog.show();

                        Suscribe suscribe = new Suscribe();
                        suscribe.startTask();
                    }
                }
            }
        });
    }

    public void closeKeyBoard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(villeEditText.getWindowToken(), 0);
    }

    /**
     * Builds, without showing, a single-choice dialog of frequency libelles. The current frequency
     * is checked, or nothing is checked when it is null (position -1). Picking an item sets
     * frequence and the field, then closes the dialog; OK and cancel only close it, since the pick
     * is already applied.
     */
    public Dialog createDialogFrequence() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        ArrayList<String> arrayOfLibelles = new ArrayList<String>();
        for (ICParametrePrevisionFrequence parametrePrevisionFrequence : arrayOfFrequences) {
            arrayOfLibelles.add(parametrePrevisionFrequence.getLibelle());
        }
        int position = -1;
        if (frequence != null)
            position = arrayOfFrequences.indexOf(frequence);
        CharSequence[] items = arrayOfLibelles.toArray(new CharSequence[arrayOfLibelles.size()]);
        alertDialogBuilder.setTitle(getString(R.string.frequence) + " :");
        alertDialogBuilder.setSingleChoiceItems(items, position, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                frequence = arrayOfFrequences.get(item);
                frequenceEditText.setText(frequence.getLibelle());
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        return alertDialog;
    }


    /**
     * Hides the suggestion list but keeps its contents; the next text change shows it again.
     */
    public void hideSuggestions() {
        searchLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds one threshold row for parametreOther and inserts it above the last child of
     * otherLayout. The row's libelles come from matching the stored key, type and successive
     * against their choice lists. Its listeners write every change straight back into
     * parametreOther, the element that save later reads from arrayOfOthers.
     */
    public void createItemOther(final ICParametrePrevisionOther parametreOther) {

        final ArrayList<ICParametrePrevisionOtherCle> arrayOfCles = ICParametrePrevisionOtherCle.getCles(getActivity());
        final ICParametrePrevisionOtherCle parametreOtherCle;
        ICParametrePrevisionOtherCle tmpCle = null;
        // Matching uses the result of a second getCles call rather than arrayOfCles. The match
        // becomes the row's current key, which the key dialog later updates.
        for (ICParametrePrevisionOtherCle cle : ICParametrePrevisionOtherCle.getCles(getActivity())) {
            if (parametreOther.getCle().equals(cle.getValue())) {
                tmpCle = cle;
                break;
            }
        }
        parametreOtherCle = tmpCle;

        final ArrayList<ICParametrePrevisionOtherType> arrayOfTypes = ICParametrePrevisionOtherType.getTypes(getActivity());
        final ICParametrePrevisionOtherType parametreOtherType;
        ICParametrePrevisionOtherType tmpType = null;
        for (ICParametrePrevisionOtherType type : ICParametrePrevisionOtherType.getTypes(getActivity())) {
            if (parametreOther.getType().equals(type.getValue())) {
                tmpType = type;
                break;
            }
        }
        parametreOtherType = tmpType;

        final ArrayList<ICParametrePrevisionOtherSuccessive> arrayOfSuccessives = ICParametrePrevisionOtherSuccessive.getSuccessives(getActivity());
        final ICParametrePrevisionOtherSuccessive parametreOtherSuccessive;
        ICParametrePrevisionOtherSuccessive tmpSuccessive = null;
        for (ICParametrePrevisionOtherSuccessive successive : ICParametrePrevisionOtherSuccessive.getSuccessives(getActivity())) {
            // Successive values are text in the choice list and an int on the row, so the text is
            // parsed before comparing; a value of "2" matches successive 2.
            if (parametreOther.getSuccessive() == Integer.parseInt(successive.getValue())) {
                tmpSuccessive = successive;
                break;
            }
        }
        parametreOtherSuccessive = tmpSuccessive;

        // row
        final LinearLayout rowOtherLayout = (LinearLayout) mInflater.inflate(R.layout.row_other_prev, null);
        final TextView lorsqueTextView = (TextView) rowOtherLayout.findViewById(R.id.lorsqueTextView);
        final TextView supprimerRowTextView = (TextView) rowOtherLayout.findViewById(R.id.supprimerTextView);
        final EditText cleEditText = (EditText) rowOtherLayout.findViewById(R.id.cleEditText);
        cleEditText.setKeyListener(null);
        cleEditText.setFocusable(false);
        cleEditText.setText(parametreOtherCle.getLibelle());
        final EditText typeEditText = (EditText) rowOtherLayout.findViewById(R.id.typeEditText);
        typeEditText.setKeyListener(null);
        typeEditText.setFocusable(false);
        typeEditText.setText(parametreOtherType.getLibelle());
        final EditText valueEditText = (EditText) rowOtherLayout.findViewById(R.id.valueEditText);
        // A threshold is shown only once it has been parsed, so a new row opens with an empty box
        // instead of its default 0.
        if (!parametreOther.isCreate())
            valueEditText.setText(parametreOther.getSeuil() + "");
        final ICAppPreferences pref = new ICAppPreferences(getActivity());
        final TextView uniteTextView = (TextView) rowOtherLayout.findViewById(R.id.uniteTextView);
        // The unit label follows the key. Temperature, rain and gust keys use the units chosen in
        // preferences, humidity shows % and pressure shows hPa. Any other key keeps the
        // temperature unit set first.
        uniteTextView.setText(ICUtils.libelleForUnite(pref.unitTemperature()));
        if (parametreOtherCle.getValue().equals("temperature_inst"))
            uniteTextView.setText(ICUtils.libelleForUnite(pref.unitTemperature()));
        else if (parametreOtherCle.getValue().equals("pluie_24h"))
            uniteTextView.setText(ICUtils.libelleForUnite(pref.unitPrec()));
        else if (parametreOtherCle.getValue().equals("pluie_3h"))
            uniteTextView.setText(ICUtils.libelleForUnite(pref.unitPrec()));
        else if (parametreOtherCle.getValue().equals("rafale_24h"))
            uniteTextView.setText(ICUtils.libelleForUnite(pref.unitWind()));
        else if (parametreOtherCle.getValue().equals("humidite_inst"))
            uniteTextView.setText("%");
        else if (parametreOtherCle.getValue().equals("pression_inst"))
            uniteTextView.setText("hPa");
        final EditText successiveEditText = (EditText) rowOtherLayout.findViewById(R.id.successiveEditText);
        successiveEditText.setKeyListener(null);
        successiveEditText.setText(parametreOtherSuccessive.getLibelle());
        successiveEditText.setFocusable(false);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.setMargins(0, 5, 0, 5);
        // Inserting at childCount - 1 keeps the layout's last child last; with 3 children, the row
        // goes in at index 2. The margins are 5 pixels above and below.
        otherLayout.addView(rowOtherLayout, otherLayout.getChildCount() - 1, param);


        // action

        supprimerRowTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // After confirmation, the row is dropped from arrayOfOthers and from the layout.
                // Nothing is pushed until save runs.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.supprimer));
                alertDialog.setMessage(getString(R.string.souhaitez_vous_supprimer_ce_parametre));
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.annuler), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        arrayOfOthers.remove(parametreOther);
                        otherLayout.removeView(rowOtherLayout);
                    }
                });
                alertDialog.show();
            }
        });

        valueEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The value box is parsed on each change. A parsable number clears create and
                // becomes the threshold; an empty box, a lone "-" or any other text sets create
                // again, which blocks save and leaves the previous threshold in place. Typing "-"
                // then "-3" first blocks the row, then stores -3.0.
                boolean goodSeuil = true;
                String valueString = valueEditText.getText().toString();
                double value = 0;
                // A lone minus sign is treated as incomplete without being parsed.
                if (!valueString.equals("-")) {
                    try {
                        value = Double.valueOf(valueEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        goodSeuil = false;
                        e.printStackTrace();
                    }
                }
                else {
                    goodSeuil = false;
                }

                if (goodSeuil) {
                    parametreOther.setCreate(false);
                    parametreOther.setSeuil(value);
                }
                else {
                    parametreOther.setCreate(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cleEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                ArrayList<String> arrayOfLibelles = new ArrayList<String>();
                for (ICParametrePrevisionOtherCle parametreOtherCle : arrayOfCles) {
                    arrayOfLibelles.add(parametreOtherCle.getLibelle());
                }
                // Finds the position of the current key in arrayOfCles by comparing values; a key
                // equal to the third entry checks index 2.
                int position = 0;
                if (parametreOtherCle != null) {
                    for (ICParametrePrevisionOtherCle cle : arrayOfCles) {
                        if (cle.getValue().equals(parametreOtherCle.getValue())) {
                            break;
                        }
                        position++;
                    }
                }
                CharSequence[] items = arrayOfLibelles.toArray(new CharSequence[arrayOfLibelles.size()]);
                alertDialogBuilder.setTitle("");
                alertDialogBuilder.setSingleChoiceItems(items, position, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The chosen libelle and value are copied into the row's captured key
                        // object rather than replacing it, because the final variable cannot be
                        // reassigned. This way the next opening of the dialog checks the new
                        // choice.
                        parametreOtherCle.setLibelle(arrayOfCles.get(item).getLibelle());
                        parametreOtherCle.setValue(arrayOfCles.get(item).getValue());
                        cleEditText.setText(parametreOtherCle.getLibelle());
                        if (parametreOtherCle.getValue().equals("temperature_inst"))
                            uniteTextView.setText(ICUtils.libelleForUnite(pref.unitTemperature()));
                        else if (parametreOtherCle.getValue().equals("pluie_24h"))
                            uniteTextView.setText(ICUtils.libelleForUnite(pref.unitPrec()));
                        else if (parametreOtherCle.getValue().equals("pluie_3h"))
                            uniteTextView.setText(ICUtils.libelleForUnite(pref.unitPrec()));
                        else if (parametreOtherCle.getValue().equals("rafale_24h"))
                            uniteTextView.setText(ICUtils.libelleForUnite(pref.unitWind()));
                        else if (parametreOtherCle.getValue().equals("humidite_inst"))
                            uniteTextView.setText("%");
                        else if (parametreOtherCle.getValue().equals("pression_inst"))
                            uniteTextView.setText("hPa");
                        // The chosen key is written back to the row's model so that save sends it.
                        // The unit label above switches with the same mapping used when the row
                        // was built.
                        parametreOther.setCle(parametreOtherCle.getValue());
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialogBuilder.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        typeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                ArrayList<String> arrayOfLibelles = new ArrayList<String>();
                for (ICParametrePrevisionOtherType parametreOtherType : arrayOfTypes) {
                    arrayOfLibelles.add(parametreOtherType.getLibelle());
                }
                int position = 0;
                if (parametreOtherType != null) {
                    for (ICParametrePrevisionOtherType type : arrayOfTypes) {
                        if (type.getValue().equals(parametreOtherType.getValue())) {
                            break;
                        }
                        position++;
                    }
                }
                CharSequence[] items = arrayOfLibelles.toArray(new CharSequence[arrayOfLibelles.size()]);
                alertDialogBuilder.setTitle("");
                alertDialogBuilder.setSingleChoiceItems(items, position, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Same approach as the key dialog: the captured type object takes the
                        // chosen libelle and value, and the model receives the value.
                        parametreOtherType.setLibelle(arrayOfTypes.get(item).getLibelle());
                        parametreOtherType.setValue(arrayOfTypes.get(item).getValue());
                        typeEditText.setText(parametreOtherType.getLibelle());
                        parametreOther.setType(parametreOtherType.getValue());
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialogBuilder.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        successiveEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                ArrayList<String> arrayOfLibelles = new ArrayList<String>();
                for (ICParametrePrevisionOtherSuccessive parametreOtherSuccessive : arrayOfSuccessives) {
                    arrayOfLibelles.add(parametreOtherSuccessive.getLibelle());
                }
                int position = 0;
                if (parametreOtherSuccessive != null) {
                    for (ICParametrePrevisionOtherSuccessive successive : arrayOfSuccessives) {
                        if (successive.getValue().equals(parametreOtherSuccessive.getValue())) {
                            break;
                        }
                        position++;
                    }
                }
                CharSequence[] items = arrayOfLibelles.toArray(new CharSequence[arrayOfLibelles.size()]);
                alertDialogBuilder.setTitle("");
                alertDialogBuilder.setSingleChoiceItems(items, position, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The successive value is text in the list and is parsed to an int for the
                        // model; a value that is not a number throws NumberFormatException here.
                        parametreOtherSuccessive.setLibelle(arrayOfSuccessives.get(item).getLibelle());
                        parametreOtherSuccessive.setValue(arrayOfSuccessives.get(item).getValue());
                        successiveEditText.setText(parametreOtherSuccessive.getLibelle());
                        parametreOther.setSuccessive(Integer.parseInt(parametreOtherSuccessive.getValue()));
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialogBuilder.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Hides the keyboard tied to the city box when the screen is destroyed.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(villeEditText.getWindowToken(), 0);
    }


    /**
     * Looks up cities matching stringData, ranked with the stored latitude and longitude. The
     * result list is built in the background and bound to the list on the UI thread, unless the
     * screen has been left meanwhile.
     */
    public class GetData extends ICAsyncTask {

        public boolean resultFlux;
        public String stringData;
        /**
         * Parsed suggestions. They stay null when the text is empty or the request returns null,
         * and onPostExecute then rebinds the previous list.
         */
        private ArrayList<ICVilleGeoloc> villes;

        public GetData() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            if (!isCancelled()) {
                // An empty search string makes no request, so after the box is cleared the
                // previous suggestions are shown again.
                if (stringData.length() > 0) {

                    ICAppPreferences pref = new ICAppPreferences(activity);
                    // The stored latitude and longitude are sent along with the text. Each result
                    // carries a distance and a bearing, which are read below.
                    ICResultFlux resultFlux = ICGeolocWebServices.getVillesWithSearchLatitudeLongitude(stringData, pref.latitude(), pref.longitude(), activity);

                    // Checked again after the request, so a search replaced while it was waiting
                    // builds no list.
                    if (!isCancelled()) {

                        if (resultFlux != null) {

                            // The list is created as soon as a reply exists, so a reply whose
                            // status is not "OK" or that has no data still produces an empty list,
                            // which clears the suggestions.
                            villes = new ArrayList<ICVilleGeoloc>();

                            if (resultFlux.getStatus().equals("OK")) {
                                if (resultFlux.getDataArray() != null) {

                                    for (int i = 0; i < resultFlux.getDataArray().length(); i++) {
                                        JSONObject jsonObject = null;
                                        try {
                                            jsonObject = (JSONObject) resultFlux.getDataArray().get(i);
                                        } catch (JSONException e) {
                                        }

                                        // Each field is read in its own try block, so a missing or
                                        // mistyped key leaves only that field at its default and
                                        // the city is still added.
                                        ICVilleGeoloc ville = new ICVilleGeoloc();
                                        try {
                                            ville.setAltitude(jsonObject.getInt("altitude"));
                                        } catch (JSONException e) {
                                        }
                                        try {
                                            ville.setCountryCode(jsonObject.getString("countrycode"));
                                        } catch (JSONException e) {
                                        }
                                        try {
                                            ville.setDept(jsonObject.getString("dept"));
                                        } catch (JSONException e) {
                                        }
                                        try {
                                            ville.setDistance(jsonObject.getInt("distance"));
                                        } catch (JSONException e) {
                                        }
                                        try {
                                            ville.setGeoid(jsonObject.getInt("geoid"));
                                        } catch (JSONException e) {
                                        }
                                        try {
                                            ville.setLatitude(jsonObject.getDouble("latitude"));
                                        } catch (JSONException e) {
                                        }
                                        try {
                                            ville.setLongitude(jsonObject.getDouble("longitude"));
                                        } catch (JSONException e) {
                                        }
                                        try {
                                            ville.setName(jsonObject.getString("name"));
                                        } catch (JSONException e) {
                                        }
                                        try {
                                            ville.setBearing(jsonObject.getInt("bearing"));
                                        } catch (JSONException e) {
                                        }

                                        villes.add(ville);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Returns without touching any view when the fragment is no longer attached.
            if (getActivity() == null) {
                return;
            }
            // Only a newly built list replaces the current one; otherwise the previous suggestions
            // are bound again.
            if (villes != null) {
                arrayOfVilles = villes;
            }
            ICVilleGeolocAdapter adapter = new ICVilleGeolocAdapter(getActivity(),R.layout.row_ville_geoloc, arrayOfVilles);
            searchListView.setAdapter(adapter);
        }
    }

    /**
     * Toggles a switch when its row is tapped, keeping its own copy of the state in value, which
     * starts from the default passed in. Save reads the switch's isChecked, not value.
     */
    protected class SwitchClickListener implements View.OnClickListener {

        private Switch sw;
        private boolean value;

        public SwitchClickListener(Switch sw, boolean def) {

            this.sw = sw;
            value = def;
            if (value)
                sw.setChecked(true);
            else
                sw.setChecked(false);
        }

        @Override
        public void onClick(View v) {

            // value, not isChecked, decides the next state; a row that started checked turns its
            // switch off on the first tap.
            if (value) {
                value = false;
                sw.setChecked(false);
            }
            else {
                value = true;
                sw.setChecked(true);
            }
        }

        /**
         * Sets value and the switch together so that later taps toggle from the forced state.
         */
        public void forceState(boolean state) {
            value = state;
            if (value)
                sw.setChecked(true);
            else
                sw.setChecked(false);
        }
    }

    /**
     * Pushes the whole paramNotif, with every city's alerts and not just this one. On "OK" the
     * parent refreshes and the screen closes; otherwise a new city is taken out of the parent's
     * list again, a deleted one is put back in its place, an error dialog is shown and the screen
     * stays open. A screen already left with back is neither closed again nor shown the dialog.
     */
    public class Suscribe extends ICAsyncTask {

        private ICResultFlux resultFlux;

        public Suscribe() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Sends the parent's whole paramNotif, which already includes the add or delete that
            // started this task.
            resultFlux = ICPushWebServices.pushSuscribe(fragmentBack.paramNotif, activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Dismissed before the status check, so it closes on both outcomes.
            progressDialog.dismiss();

            // Success needs a non-null reply whose status is exactly "OK"; a null reply or a null
            // status is treated as failure.
            if (resultFlux != null && resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK")) {
                // The parent is refreshed even when this screen is detached, because its list has
                // already changed; only the navigation needs the activity.
                fragmentBack.refreshPrevisions();
                if (getActivity() == null) {
                    return;
                }
                ((ICMainActivity) getActivity()).back(true);
            }
            else {
                // Undoes the list change made before the push: a new entry is removed, and a
                // deleted one is reinserted at its old index, so index 2 puts it back as the third
                // city. The index is then reset so that a later failure on this screen does not
                // insert it a second time.
                if (!isModif)
                    fragmentBack.paramNotif.getArrayOfPrevisions().remove(parametrePrevision);
                else if (indexSuppression != -1) {
                    fragmentBack.paramNotif.getArrayOfPrevisions().add(indexSuppression, parametrePrevision);
                    indexSuppression = -1;
                }
                if (getActivity() == null) {
                    return;
                }
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.notifications));
                alertDialog.setMessage(getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement));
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
