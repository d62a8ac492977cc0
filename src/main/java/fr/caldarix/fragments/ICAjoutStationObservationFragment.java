/*
 * Shows a form that adds or edits one alert for an observation station, and sends the whole list
 * of such alerts to the server. The user types a station name that a background search turns into
 * suggestions, picks a maximum notification count and a minimum interval in single-choice dialogs,
 * opens a separate screen for the alert types, and edits rows that each hold a key, a comparison
 * type and a threshold value. The caller must set isModif, fragmentBack and, when editing,
 * parametreObs before the view is built, because initViews reads them. Saving checks the form,
 * writes it into parametreObs, adds that object to fragmentBack.paramNotif's list when it is new,
 * and runs Suscribe. Deleting removes the object from that list before Suscribe runs. Suscribe's
 * result either rolls the list back or refreshes the previous screen and leaves this one.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICVilleGeolocAdapter;
import fr.caldarix.components.ICEditText;
import fr.caldarix.models.ICAlerteObs;
import fr.caldarix.models.ICParametreObs;
import fr.caldarix.models.ICParametreObsIntervalle;
import fr.caldarix.models.ICParametreObsNbNotifs;
import fr.caldarix.models.ICParametreObsOther;
import fr.caldarix.models.ICParametreObsOtherCle;
import fr.caldarix.models.ICParametreObsOtherType;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICPushWebServices;
import fr.caldarix.webservices.ICStationsWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public fields form the setup contract: isModif, fragmentBack and, in edit mode, parametreObs are
 * read once by initViews from onActivityCreated, so setting them later has no effect on the form
 * already built.
 */
public class ICAjoutStationObservationFragment extends Fragment {
    /**
     * Host activity, kept from onAttach and used for navigation, preferences and web-service calls
     * even after getActivity() could be null.
     */
    private ICMainActivity activity;
    private ICEditText villeEditText;
    private EditText nbNotifsEditText;
    private EditText intervalleEditText;
    private TextView alertesTextView;
    private TextView modifierTextView;
    private TextView ajouterParametreTextView;
    private TextView enregistrerTextView;
    private TextView supprimerTextView;
    /**
     * Current choice from arrayOfNbNotifs; null means nothing chosen yet, and the save handler
     * refuses to go on while it is null.
     */
    private ICParametreObsNbNotifs nbNotifs;
    /**
     * Current choice from arrayOfIntervalles; null blocks saving in the same way as nbNotifs.
     */
    private ICParametreObsIntervalle intervalle;

    private RelativeLayout searchLayout;
    private ListView searchListView;

    /**
     * Suggestions from the last search that produced results. Taps on the suggestion list index
     * into this list, and the adapter is built on this same list, so positions line up.
     */
    private ArrayList<ICVilleGeoloc> arrayOfVilles;
    /**
     * The search in flight, if any. Each new search cancels and replaces this one, so at most one
     * is tracked at a time.
     */
    private GetData searchThread;

    private LinearLayout otherLayout;
    private LayoutInflater mInflater;
    /**
     * Working list of threshold rows edited by the form. In edit mode it holds new copies of the
     * stored rows, so typing in rows does not touch parametreObs until the save handler assigns
     * this list to it.
     */
    private ArrayList<ICParametreObsOther> arrayOfOthers;
    private ArrayList<ICParametreObsIntervalle> arrayOfIntervalles;
    private ArrayList<ICParametreObsNbNotifs> arrayOfNbNotifs;
    /**
     * Guard around starting a search. It is set true before the search starts and false right
     * after, within the same call, so it only stops a text change fired during that block from
     * starting a second search.
     */
    private boolean editing = false;

    /**
     * Created and shown right before each Suscribe starts, and dismissed by Suscribe when the
     * request ends.
     */
    public ProgressDialog progressDialog;
    /**
     * Selected station. It stays null in add mode until a suggestion is tapped; in edit mode it is
     * taken from parametreObs.
     */
    public ICVilleGeoloc villeGeoloc;
    public ICParametreObs parametreObs;
    /**
     * Screen to return to. Its paramNotif holds the shared list that Suscribe sends, and this
     * fragment adds to or removes from that list directly.
     */
    public ICNotificationsV3Fragment fragmentBack;
    /**
     * True when an existing parametreObs is edited, false when a new one is created; it selects
     * the setup branch, the delete button and how Suscribe rolls back.
     */
    public boolean isModif;
    /**
     * Former position of the station being deleted, so that a failed delete can reinsert it in the
     * same place; -1 means no delete is pending.
     */
    private int indexSuppression = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be an ICMainActivity; any other host makes attaching throw
        // ClassCastException.
        this.activity = (ICMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ajout_station_observation, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inflater is needed by createItemOther, which initViews calls. initViews must run
        // before initActions, because initActions attaches listeners to the views that initViews
        // looks up.
        this.mInflater = LayoutInflater.from(getActivity());
        this.initViews();
        this.initActions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The back listener is set again on each resume; setting it replaces the earlier one, so
        // it never stacks.
        this.loadActionBar();
    }

    private void loadActionBar() {
        // Back
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });
    }



    // Setup

    public void initViews() {
        // Edit mode copies each stored threshold row field by field, so the rows edited here are
        // separate objects. The alerts list is not copied: it stays the one held by parametreObs.
        if (this.isModif) {
            this.arrayOfNbNotifs = ICParametreObsNbNotifs.getNbNotifs();
            this.arrayOfOthers = new ArrayList<>();
            for (ICParametreObsOther other : this.parametreObs.getArrayOfOthers()) {
                ICParametreObsOther copy = new ICParametreObsOther();
                copy.setCle(other.getCle());
                copy.setType(other.getType());
                copy.setCreate(other.isCreate());
                copy.setSeuil(other.getSeuil());
                this.arrayOfOthers.add(copy);
            }
            this.villeGeoloc = this.parametreObs.getVilleGeoloc();
            this.arrayOfIntervalles = ICParametreObsIntervalle.getIntervalles(getActivity());
        }
        else {
            // Add mode starts from a fresh observation whose alerts list comes from
            // ICAlerteObs.getAlertesObs; the station, count and interval are filled in only when
            // the user saves.
            this.parametreObs = new ICParametreObs();
            this.parametreObs.setArrayOfAlerts(ICAlerteObs.getAlertesObs(getActivity()));
            this.arrayOfNbNotifs = ICParametreObsNbNotifs.getNbNotifs();
            this.arrayOfOthers = new ArrayList<>();
            this.arrayOfIntervalles = ICParametreObsIntervalle.getIntervalles(getActivity());
        }

        // Ville
        this.villeEditText = (ICEditText) getView().findViewById(R.id.villeEditText);
        // Gives the custom edit text a reference back to this fragment.
        this.villeEditText.fragmentStation = this;
        if (this.villeGeoloc != null) {
            // In edit mode the field shows only the station name, while a suggestion tap writes
            // "name (dept)". This text is set before initActions adds the TextWatcher, so it does
            // not start a search by itself.
            this.villeEditText.setText(this.parametreObs.getVilleGeoloc().getName());
        }
        this.searchLayout = (RelativeLayout) getView().findViewById(R.id.searchLayout);
        this.searchListView = (ListView) getView().findViewById(R.id.searchListView);
        // White background with 4 dp corners, converted to pixels for this device by
        // ICUtils.getValueInDP.
        GradientDrawable shape =  new GradientDrawable();
        shape.setColor(Color.WHITE);
        shape.setCornerRadius(ICUtils.getValueInDP(this.activity, 4));
        this.searchListView.setBackgroundDrawable(shape);
        // Runs one search with the field's current text. In add mode the text is empty, and
        // GetData skips the request for an empty string and leaves its results null, so no adapter
        // is set. In edit mode it searches the stored station name.
        if (!this.editing) {
            this.editing = true;
            String str = this.villeEditText.getText().toString();
            if (this.searchThread != null) {
                this.searchThread.cancel(true);
                this.searchThread = null;
            }
            this.searchThread = new GetData();
            this.searchThread.stringData = str;
            this.searchThread.startTask();
        }
        this.editing = false;

        // NbNotifs
        this.nbNotifsEditText = (EditText) getView().findViewById(R.id.nbNotifsEditText);
        // Removing the key listener and focus makes the field display-only; a tap opens the choice
        // dialog instead of the keyboard.
        this.nbNotifsEditText.setKeyListener(null);
        this.nbNotifsEditText.setFocusable(false);
        if (this.isModif) {
            // Finds the index of the entry whose value equals the stored count by counting entries
            // until a match. For example, if the third entry matches, position is 2. The stored
            // value is expected to be one of the list's values.
            int position = 0;
            for (ICParametreObsNbNotifs notifs: this.arrayOfNbNotifs) {
                if (notifs.getValue().equals(this.parametreObs.getNbNotifs())) {
                    break;
                }
                position += 1;
            }
            this.nbNotifs = this.arrayOfNbNotifs.get(position);
            this.nbNotifsEditText.setText(this.nbNotifs.getLibelle());
        }

        // Intervalle
        this.intervalleEditText = (EditText) getView().findViewById(R.id.intervalleEditText);
        // Read-only in the same way as the count field; its value is set through
        // createDialogIntervalle.
        this.intervalleEditText.setKeyListener(null);
        this.intervalleEditText.setFocusable(false);
        if (this.isModif) {
            // Same index search as for the count: it counts entries until one whose value equals
            // the stored interval.
            int position = 0;
            for (ICParametreObsIntervalle intervalle: this.arrayOfIntervalles) {
                if (intervalle.getValue().equals(this.parametreObs.getIntervalle())) {
                    break;
                }
                position += 1;
            }
            this.intervalle = this.arrayOfIntervalles.get(position);
            this.intervalleEditText.setText(this.intervalle.getLibelle());
        }

        // Alertes
        this.alertesTextView = (TextView) getView().findViewById(R.id.alertesTextView);
        // Only edit mode fills in the alerts summary here; in add mode the text view keeps its
        // layout text.
        if (this.isModif) {
            this.refreshAlertes();
        }
        this.modifierTextView = (TextView) getView().findViewById(R.id.modifierTextView);

        // Others
        this.otherLayout = (LinearLayout) getView().findViewById(R.id.otherLayout);
        this.ajouterParametreTextView = (TextView) getView().findViewById(R.id.ajouterParametreTextView);

        // Enregistrer
        this.enregistrerTextView = (TextView) getView().findViewById(R.id.enregistrerTextView);
        this.supprimerTextView = (TextView) getView().findViewById(R.id.supprimerTextView);

        if (this.isModif) {
            // Supprimer
            this.supprimerTextView.setVisibility(View.VISIBLE);
            // The delete button and middleView are shown together only when editing.
            getView().findViewById(R.id.middleView).setVisibility(View.VISIBLE);
            // Others
            for (ICParametreObsOther paramOther : this.arrayOfOthers) {
                createItemOther(paramOther);
            }
        }

        // The test uses parametreObs's own list, not arrayOfOthers. When that list is empty, a
        // default temperature row with type "sup", threshold 0 and create set to true is added, so
        // the form opens with at least one row.
        if (this.parametreObs.getArrayOfOthers().size() == 0) {
            ICParametreObsOther param = new ICParametreObsOther();
            param.setCle("temperature");
            param.setType("sup");
            param.setCreate(true);
            param.setSeuil(0);
            this.arrayOfOthers.add(param);
            createItemOther(param);
        }

        if (!this.isModif) {
            // Add mode preselects the entries at index 11 and index 1, so the count list needs at
            // least 12 entries and the interval list at least 2.
            this.nbNotifs = this.arrayOfNbNotifs.get(11);
            this.nbNotifsEditText.setText(this.arrayOfNbNotifs.get(11).getLibelle());
            this.intervalle = this.arrayOfIntervalles.get(1);
            this.intervalleEditText.setText(this.arrayOfIntervalles.get(1).getLibelle());
        }
    }

    /**
     * Builds the summary by joining the names of checked alerts with ", " in list order. For
     * example, if the first and third of three alerts are checked, the text is "A, C"; with none
     * checked, it falls back to the "no alert selected" string.
     */
    public void refreshAlertes() {
        String final_str = "";
        for (ICAlerteObs alerte: this.parametreObs.getArrayOfAlerts()) {
            boolean checked = false;
            // An alert counts as checked only if its dictionary holds the string "true" under
            // "checked"; a missing key or any other value counts as unchecked, and the null test
            // keeps a missing key from throwing.
            if (alerte.getDictionnary().get("checked") != null && alerte.getDictionnary().get("checked").equals("true")) {
                checked = true;
            }
            if (checked) {
                if (final_str.length() == 0) {
                    final_str += alerte.getNom();
                }
                else {
                    final_str += ", " + alerte.getNom();
                }
            }
        }
        if (final_str.length() == 0) {
            final_str = getString(R.string.aucune_alerte_selectionnee);
        }
        this.alertesTextView.setText(final_str);
    }

    public void initActions() {
        // The delete listener is attached only in edit mode, which is also the only mode where the
        // button is visible.
        if (this.isModif) {
            this.supprimerTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Alert
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notifications));
                    alertDialog.setMessage(getString(R.string.souhaitez_vous_supprimer_cette_station));
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.NON),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OUI),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The confirmation dialog is closed before the list is changed
                                    // and the request starts, so the only dialog left on screen is
                                    // the progress dialog.
                                    dialog.dismiss();
                                    // The entry is removed from the shared list before the
                                    // request, because Suscribe sends the whole list. Deleting a
                                    // station means sending the list without it. Its place is kept
                                    // so that a failed request can put it back.
                                    indexSuppression = fragmentBack.paramNotif.getArrayOfObs().indexOf(parametreObs);
                                    fragmentBack.paramNotif.getArrayOfObs().remove(parametreObs);

                                    progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setMessage(getString(R.string.suppression_en_cours));
                                    progressDialog.show();
                                    new Suscribe().startTask();
                                }
                            });
                    alertDialog.show();
                }
            });
        }

        // Each change to the station text shows the suggestion area and starts a new search with
        // the whole current text, replacing any search in flight.
        this.villeEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                searchLayout.setVisibility(View.VISIBLE);
                if (!editing) {
                    editing = true;
                    String str = villeEditText.getText().toString();
                    // GetData checks isCancelled before its request and again before it builds
                    // results, so a search cancelled before the response is handled leaves its
                    // results null and changes nothing on screen.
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
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        this.searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes arrayOfVilles, the same list the adapter was built
                // on.
                villeGeoloc = arrayOfVilles.get(position);
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(villeEditText.getWindowToken(), 0);
                // Setting the text fires the TextWatcher, which shows the suggestion area and
                // starts a search for "name (dept)". The area is hidden only after setText for
                // that reason; in the other order the watcher would show it again.
                villeEditText.setText(villeGeoloc.getName() + " (" + villeGeoloc.getDept() + ")");
                searchLayout.setVisibility(View.INVISIBLE);
            }
        });

        this.nbNotifsEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is closed first so that it does not stay open over the choice
                // dialog.
                closeKeyBoard();
                createDialogNbNotifs().show();
            }
        });

        this.intervalleEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyBoard();
                createDialogIntervalle().show();
            }
        });

        this.modifierTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The alerts screen receives parametreObs's alerts list as it is, not a copy made
                // here, along with a reference to this fragment.
                ICListeAlertesObservationFragment fragment = new ICListeAlertesObservationFragment();
                fragment.fragment = ICAjoutStationObservationFragment.this;
                fragment.arrayOfAlerts = ICAjoutStationObservationFragment.this.parametreObs.getArrayOfAlerts();
                ICMainActivity mainActivity = (ICMainActivity) getActivity();
                mainActivity.pushFragment(fragment, true);
            }
        });

        this.ajouterParametreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds a default row like the one initViews creates. Its create flag stays true
                // until a number is typed, so saving is blocked until then.
                ICParametreObsOther param = new ICParametreObsOther();
                param.setCle("temperature");
                param.setType("sup");
                param.setCreate(true);
                param.setSeuil(0);
                ICAjoutStationObservationFragment.this.arrayOfOthers.add(param);
                createItemOther(param);
            }
        });

        this.enregistrerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in this order: station, count, interval, a value on every row, then,
                // when adding, no duplicate station. The first one that fails shows a single OK
                // dialog and stops the save.
                if (villeGeoloc == null) {
                    // Alert
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notifications));
                    alertDialog.setMessage(getString(R.string.merci_de_renseigner_une_station));
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                    return;
                }
                if (nbNotifs == null) {
                    // Alert
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notifications));
                    alertDialog.setMessage(getString(R.string.merci_de_choisir_le_nombre_maximal_de_notifications_en_24h));
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                    return;
                }
                if (intervalle == null) {
                    // Alert
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notifications));
                    alertDialog.setMessage(getString(R.string.merci_de_choisir_l_intervalle_minimum_entre_deux_notifications));
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                    return;
                }
                // create is true while a row's value field is empty, "-" or not a number, so any
                // such row blocks saving. If every row was deleted, the list is empty and this
                // check passes.
                for (ICParametreObsOther param: arrayOfOthers) {
                    if (param.isCreate()) {
                        // Alert
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle(getString(R.string.notifications));
                        alertDialog.setMessage(getString(R.string.merci_de_renseigner_tous_les_parametres));
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                        return;
                    }
                }

                // The duplicate check applies only when adding. It compares station ids with
                // equals, so each stored observation needs a station with a non-null id.
                if (!ICAjoutStationObservationFragment.this.isModif) {
                    for (ICParametreObs obs: fragmentBack.paramNotif.getArrayOfObs()) {
                        if (obs.getVilleGeoloc().getIdStation().equals(villeGeoloc.getIdStation())) {
                            // Alert
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle(getString(R.string.notifications));
                            alertDialog.setMessage(getString(R.string.cette_station_se_trouve_deja_dans_vos_alertes));
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                            return;
                        }
                    }
                }

                // The form is written into parametreObs only after every check passes. In edit
                // mode the object is changed in place and no list insertion happens.
                parametreObs.setVilleGeoloc(villeGeoloc);
                parametreObs.setNbNotifs(nbNotifs.getValue());
                parametreObs.setIntervalle(intervalle.getValue());
                // parametreObs now holds the form's working list itself, so later edits to rows on
                // this screen change the stored rows too.
                parametreObs.setArrayOfOthers(arrayOfOthers);

                // A new station is added before the request because Suscribe sends the whole list;
                // if the request fails, Suscribe removes it again.
                if (!ICAjoutStationObservationFragment.this.isModif) {
                    ICAjoutStationObservationFragment.this.fragmentBack.paramNotif.getArrayOfObs().add(parametreObs);
                }

                // The progress dialog must exist before Suscribe starts, because Suscribe's
                // onPostExecute dismisses it without a null check.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.enregistrement_en_cours));
                progressDialog.show();
                new Suscribe().startTask();
            }
        });
    }

    /**
     * Builds the interval choice dialog from the labels of arrayOfIntervalles. Tapping an item
     * stores that entry, shows its label and closes the dialog; OK and Cancel only close it, with
     * no other effect.
     */
    public Dialog createDialogIntervalle() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayList<CharSequence> arrayList = new ArrayList<>();
        for (ICParametreObsIntervalle intervalle: arrayOfIntervalles) {
            arrayList.add(intervalle.getLibelle());
        }
        // -1 tells setSingleChoiceItems to check no item. Otherwise indexOf finds the current
        // entry by equals in the same list it was taken from.
        int position = -1;
        if (this.intervalle != null) {
            position = arrayOfIntervalles.indexOf(this.intervalle);
        }
        CharSequence[] items = arrayList.toArray(new CharSequence[arrayList.size()]);

        builder.setTitle(getString(R.string.intervalle_minimum_entre_deux_notifications_))
                .setSingleChoiceItems(items, position, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        intervalle = arrayOfIntervalles.get(i);
                        intervalleEditText.setText(intervalle.getLibelle());
                        dialogInterface.dismiss();
                    }
                })
                // Set the action buttons
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        return builder.create();
    }

    /**
     * Builds the count choice dialog the same way: labels from arrayOfNbNotifs, the current entry
     * checked if there is one, and a tap stores the choice and closes the dialog.
     */
    public Dialog createDialogNbNotifs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayList<CharSequence> arrayList = new ArrayList<>();
        for (ICParametreObsNbNotifs notifs: arrayOfNbNotifs) {
            arrayList.add(notifs.getLibelle());
        }
        // -1 leaves every item unchecked while no count has been chosen.
        int position = -1;
        if (this.nbNotifs != null) {
            position = arrayOfNbNotifs.indexOf(this.nbNotifs);
        }
        CharSequence[] items = arrayList.toArray(new CharSequence[arrayList.size()]);

        builder.setTitle(getString(R.string.nombre_maximal_de_notifications_en_24h))
                .setSingleChoiceItems(items, position, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        nbNotifs = arrayOfNbNotifs.get(i);
                        nbNotifsEditText.setText(nbNotifs.getLibelle());
                        dialogInterface.dismiss();
                    }
                })
                // Set the action buttons
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        return builder.create();
    }

    /**
     * Hides the soft keyboard using the station field's window token, whichever field currently
     * has focus.
     */
    public void closeKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.villeEditText.getWindowToken(), 0);
    }

    /**
     * INVISIBLE hides the suggestions but keeps their space in the layout.
     */
    public void hideSuggestions() {
        this.searchLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds one row view for paramOther and places it just before otherLayout's last child. It
     * wires four actions: row delete, threshold typing, key choice and type choice. Each action
     * writes straight into paramOther, which is an element of arrayOfOthers.
     */
    public void createItemOther(final ICParametreObsOther paramOther) {
        final ArrayList<ICParametreObsOtherCle> arrayOfCles = ICParametreObsOtherCle.getCles(getActivity());
        ICParametreObsOtherCle cle = null;
        for (ICParametreObsOtherCle cle_ : ICParametreObsOtherCle.getCles(getActivity())) {
            // cle is the first key whose value equals the row's stored key. The row's key is
            // expected to be one of the listed keys, since cle is used below without a null check.
            if (paramOther.getCle().equals(cle_.getValue())) {
                cle = cle_;
                break;
            }
        }

        final ArrayList<ICParametreObsOtherType> arrayOfTypes = ICParametreObsOtherType.getTypes(getActivity());
        ICParametreObsOtherType type = null;
        // type is matched the same way, by the first type whose value equals the row's stored
        // type.
        for (ICParametreObsOtherType type_ : ICParametreObsOtherType.getTypes(getActivity())) {
            if (paramOther.getType().equals(type_.getValue())) {
                type = type_;
                break;
            }
        }

        // Inflated without a parent, so the layout params for the row are supplied when it is
        // added.
        final LinearLayout rowOther = (LinearLayout) this.mInflater.inflate(R.layout.row_other_obs, null);
        TextView lorsqueTextView = (TextView) rowOther.findViewById(R.id.lorsqueTextView);
        TextView supprimerRowTextView = (TextView) rowOther.findViewById(R.id.supprimerTextView);

        // Cle
        final EditText cleEditText = (EditText) rowOther.findViewById(R.id.cleEditText);
        cleEditText.setKeyListener(null);
        cleEditText.setFocusable(false);
        cleEditText.setText(cle.getLibelle());

        // Type
        final EditText typeEditText = (EditText) rowOther.findViewById(R.id.typeEditText);
        typeEditText.setKeyListener(null);
        typeEditText.setFocusable(false);
        typeEditText.setText(type.getLibelle());

        final EditText valueEditText = (EditText) rowOther.findViewById(R.id.valueEditText);
        // A row still marked create has no threshold yet, so its value field stays empty.
        // Otherwise the stored threshold is shown, turned into text by string concatenation.
        if (!paramOther.isCreate()) {
            valueEditText.setText("" + paramOther.getSeuil());
        }

        final ICAppPreferences appPreferences = new ICAppPreferences(getActivity());
        final TextView uniteTextView = (TextView) rowOther.findViewById(R.id.uniteTextView);
        // The temperature unit is set first as the fallback, then replaced according to the key. A
        // key outside the seven listed keeps the temperature unit.
        uniteTextView.setText(ICUtils.libelleForUnite(appPreferences.unitTemperature()));
        if (cle.getValue().equals("temperature")) {
            uniteTextView.setText(ICUtils.libelleForUnite(appPreferences.unitTemperature()));
        }
        else if (cle.getValue().equals("pluie_24h")) {
            uniteTextView.setText(ICUtils.libelleForUnite(appPreferences.unitPrec()));
        }
        else if (cle.getValue().equals("pluie_1h")) {
            uniteTextView.setText(ICUtils.libelleForUnite(appPreferences.unitPrec()));
        }
        else if (cle.getValue().equals("rafales")) {
            uniteTextView.setText(ICUtils.libelleForUnite(appPreferences.unitWind()));
        }
        else if (cle.getValue().equals("vent_moyen")) {
            uniteTextView.setText(ICUtils.libelleForUnite(appPreferences.unitWind()));
        }
        else if (cle.getValue().equals("humidite")) {
            uniteTextView.setText("%");
        }
        else if (cle.getValue().equals("pression")) {
            uniteTextView.setText("hPa");
        }

        // Add Child
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so the 5-pixel gap above and below each row is not scaled for
        // screen density.
        lp.setMargins(0, 5, 0, 5);
        // Inserting at childCount - 1 keeps otherLayout's last child last. For example, with 3
        // children the new row goes in at index 2, just before that child.
        this.otherLayout.addView(rowOther, this.otherLayout.getChildCount() - 1, lp);

        supprimerRowTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Alert
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.supprimer));
                alertDialog.setMessage(getString(R.string.souhaitez_vous_supprimer_ce_parametre));
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.annuler),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Both the model and the view are removed, so the list sent on
                                // save matches the rows on screen.
                                arrayOfOthers.remove(paramOther);
                                otherLayout.removeView(rowOther);
                            }
                        });
                alertDialog.show();
            }
        });

        valueEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence chars, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence chars, int i, int i1, int i2) {
                // "-" alone is treated as not a number without parsing it, so the user can begin
                // typing a negative value. An empty or unparseable text throws
                // NumberFormatException, which is caught. For example, "12.5" sets seuil to 12.5
                // and create to false, while "abc" only sets create to true and keeps the previous
                // seuil.
                boolean valid = false;
                double value = 0.0;
                try {
                    if (!valueEditText.getText().toString().equals("-")) {
                        value = Double.valueOf(valueEditText.getText().toString());
                        valid = true;
                    }
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (valid) {
                    paramOther.setCreate(false);
                    paramOther.setSeuil(value);
                }
                else {
                    paramOther.setCreate(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Final copy of the matched key so the listeners can use it. The choice dialog updates its
        // label and value, so it tracks the row's current key and sets the checked item the next
        // time the dialog opens.
        final ICParametreObsOtherCle parametreOtherCle = cle;
        cleEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                ArrayList<CharSequence> arrayList = new ArrayList<>();
                for (ICParametreObsOtherCle cle: arrayOfCles) {
                    arrayList.add(cle.getLibelle());
                }
                // The checked item is found by counting keys until one's value equals the tracked
                // key; position stays 0 when there is none.
                int position = 0;
                if (parametreOtherCle != null) {
                    position = 0;
                    for (ICParametreObsOtherCle cle_: arrayOfCles) {
                        if (cle_.getValue().equals(parametreOtherCle.getValue())) {
                            break;
                        }
                        position += 1;
                    }
                }
                CharSequence[] items = arrayList.toArray(new CharSequence[arrayList.size()]);

                builder.setTitle("")
                        .setSingleChoiceItems(items, position, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A new key updates the tracked object, the field text, the unit
                                // and the row's stored key. The threshold and its create flag are
                                // left unchanged.
                                parametreOtherCle.setLibelle(arrayOfCles.get(i).getLibelle());
                                parametreOtherCle.setValue(arrayOfCles.get(i).getValue());
                                cleEditText.setText(parametreOtherCle.getLibelle());
                                if (parametreOtherCle.getValue().equals("temperature")) {
                                    uniteTextView.setText(ICUtils.libelleForUnite(appPreferences.unitTemperature()));
                                }
                                else if (parametreOtherCle.getValue().equals("pluie_24h")) {
                                    uniteTextView.setText(ICUtils.libelleForUnite(appPreferences.unitPrec()));
                                }
                                else if (parametreOtherCle.getValue().equals("pluie_1h")) {
                                    uniteTextView.setText(ICUtils.libelleForUnite(appPreferences.unitPrec()));
                                }
                                else if (parametreOtherCle.getValue().equals("rafales")) {
                                    uniteTextView.setText(ICUtils.libelleForUnite(appPreferences.unitWind()));
                                }
                                else if (parametreOtherCle.getValue().equals("vent_moyen")) {
                                    uniteTextView.setText(ICUtils.libelleForUnite(appPreferences.unitWind()));
                                }
                                else if (parametreOtherCle.getValue().equals("humidite")) {
                                    uniteTextView.setText("%");
                                }
                                else if (parametreOtherCle.getValue().equals("pression")) {
                                    uniteTextView.setText("hPa");
                                }
                                paramOther.setCle(parametreOtherCle.getValue());
                                dialogInterface.dismiss();
                            }
                        })
                        // Set the action buttons
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                builder.create().show();
            }
        });

        // Final copy of the matched type, updated on each choice in the same way as the key.
        final ICParametreObsOtherType parametreOtherType = type;
        typeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                ArrayList<CharSequence> arrayList = new ArrayList<>();
                for (ICParametreObsOtherType type: arrayOfTypes) {
                    arrayList.add(type.getLibelle());
                }
                // Same search as for the key: count types until one's value equals the tracked
                // type, with 0 as the default.
                int position = 0;
                if (parametreOtherType != null) {
                    position = 0;
                    for (ICParametreObsOtherType type: arrayOfTypes) {
                        if (type.getValue().equals(parametreOtherType.getValue())) {
                            break;
                        }
                        position += 1;
                    }
                }
                CharSequence[] items = arrayList.toArray(new CharSequence[arrayList.size()]);

                builder.setTitle("")
                        .setSingleChoiceItems(items, position, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                parametreOtherType.setLibelle(arrayOfTypes.get(i).getLibelle());
                                parametreOtherType.setValue(arrayOfTypes.get(i).getValue());
                                typeEditText.setText(parametreOtherType.getLibelle());
                                // Only the row's type changes; its key and threshold stay as they
                                // are.
                                paramOther.setType(parametreOtherType.getValue());
                                dialogInterface.dismiss();
                            }
                        })
                        // Set the action buttons
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                builder.create().show();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any search still running, so it no longer reports results for a view that is
        // going away.
        if (this.searchThread != null) {
            this.searchThread.cancel(true);
            this.searchThread = null;
        }
        // Hides the keyboard, which might still be open from the station field, when the screen is
        // destroyed.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.villeEditText.getWindowToken(), 0);
    }



    // Requests Webservices

    public class GetData extends ICAsyncTask {

        /**
         * Search text. It must be set before startTask, because doInBackground reads its length.
         */
        public String stringData;
        public boolean resultFlux;
        /**
         * Null means there is nothing to show. An empty list means the server replied with no
         * match or an error status, and that clears the suggestions.
         */
        private ArrayList<ICVilleGeoloc> villes;

        @Override
        protected Void doInBackground(Void... params) {
            // An empty query makes no request, so villes stays null and the list on screen is
            // kept. The search is centred on the latitude and longitude stored in
            // ICAppPreferences.
            if (!this.isCancelled() && this.stringData.length() > 0) {
                ICAppPreferences appPreferences = new ICAppPreferences(activity);
                ICResultFlux resultFlux = ICStationsWebServices.getStationsWithLatitudelongitudeSearch(
                        appPreferences.latitude(),
                        appPreferences.longitude(),
                        this.stringData,
                        activity);
                // If the task was cancelled during the request, its reply is dropped and villes
                // stays null.
                if (!this.isCancelled()) {
                    if (resultFlux != null) {
                        this.villes = new ArrayList<>();
                        // A reply is parsed only if its status is "OK" and it has data. Any other
                        // reply leaves the empty list that was just made, which clears the
                        // suggestions.
                        if (resultFlux.getStatus().equals("OK") && resultFlux.getData() != null) {
                            JSONArray matches = null;
                            try {
                                // Without a "matches" array, the JSON exception is caught and
                                // matches stays null, so the result is an empty list.
                                matches = resultFlux.getData().getJSONArray("matches");
                            } catch (JSONException exception) {
                            }
                            if (matches != null) {
                                for (int i = 0; i < matches.length(); i++) {
                                    JSONObject values = null;
                                    try {
                                        // Each field is read in its own try block, so a missing or
                                        // mistyped field leaves only that property unset. For
                                        // example, a match without "dept" is still added, with no
                                        // department.
                                        values = (JSONObject) matches.get(i);
                                    } catch (JSONException exception) {
                                    }
                                    ICVilleGeoloc villeGeoloc = new ICVilleGeoloc();
                                    try {
                                        villeGeoloc.setAltitude(values.getInt("altitude"));
                                    } catch (JSONException exception) {
                                    }
                                    try {
                                        villeGeoloc.setCountryCode(values.getString("countrycode"));
                                    } catch (JSONException exception) {
                                    }
                                    try {
                                        villeGeoloc.setDept(values.getString("dept"));
                                    } catch (JSONException exception) {
                                    }
                                    try {
                                        villeGeoloc.setDistance(values.getInt("distance"));
                                    } catch (JSONException exception) {
                                    }
                                    try {
                                        villeGeoloc.setIdStation(values.getString("id"));
                                    } catch (JSONException exception) {
                                    }
                                    try {
                                        villeGeoloc.setLatitude(values.getDouble("latitude"));
                                    } catch (JSONException exception) {
                                    }
                                    try {
                                        villeGeoloc.setLongitude(values.getDouble("longitude"));
                                    } catch (JSONException exception) {
                                    }
                                    try {
                                        villeGeoloc.setName(values.getString("name"));
                                    } catch (JSONException exception) {
                                    }
                                    try {
                                        villeGeoloc.setBearing(values.getInt("bearing"));
                                    } catch (JSONException exception) {
                                    }
                                    this.villes.add(villeGeoloc);
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * The fragment's list and the adapter are replaced together, so positions from suggestion
         * taps keep pointing into the list on screen.
         */
        @Override
        protected void onPostExecute(Void result) {
            // Refresh data
            if (this.villes != null) {
                ICAjoutStationObservationFragment.this.arrayOfVilles = this.villes;
                ICVilleGeolocAdapter villeGeolocAdapter = new ICVilleGeolocAdapter(getActivity(), R.layout.row_ville_geoloc, arrayOfVilles);
                ICAjoutStationObservationFragment.this.searchListView.setAdapter(villeGeolocAdapter);
            }
        }

    }

    /**
     * Sends fragmentBack.paramNotif, with its whole observation list, through pushSuscribe. The
     * same request serves both save and delete; the list has already been changed before it
     * starts.
     */
    public class Suscribe extends ICAsyncTask {

        private ICResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // The reply is only stored here; it is checked in onPostExecute.
            this.resultFlux =  ICPushWebServices.pushSuscribe(ICAjoutStationObservationFragment.this.fragmentBack.paramNotif, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The progress dialog is closed before the result is checked, whatever the outcome.
            ICAjoutStationObservationFragment.this.progressDialog.dismiss();
            // A null result, a null status or any status other than "OK" counts as failure. On
            // failure a new station is taken out of the shared list again, a deleted one is put
            // back in its place, and the form stays open with the progress dialog already closed.
            // A form the user already left shows no error dialog.
            if (this.resultFlux == null || this.resultFlux.getStatus() == null || !this.resultFlux.getStatus().equals("OK")) {
                // Only a new station or a pending delete is rolled back. A failed save of an edit
                // keeps the new values in parametreObs.
                if (!ICAjoutStationObservationFragment.this.isModif) {
                    ICAjoutStationObservationFragment.this.fragmentBack.paramNotif.getArrayOfObs().remove(parametreObs);
                }
                else if (ICAjoutStationObservationFragment.this.indexSuppression != -1) {
                    ICAjoutStationObservationFragment.this.fragmentBack.paramNotif.getArrayOfObs().add(ICAjoutStationObservationFragment.this.indexSuppression, parametreObs);
                    // Resetting to -1 keeps a later failure from inserting the station a second
                    // time.
                    ICAjoutStationObservationFragment.this.indexSuppression = -1;
                }
                if (getActivity() == null) {
                    return;
                }
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.notifications));
                alertDialog.setMessage(getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement));
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
            else {
                // On success the previous screen rebuilds from the list this fragment changed,
                // then this screen is popped, unless the user already left it.
                ICAjoutStationObservationFragment.this.fragmentBack.refreshObservations();
                if (getActivity() == null) {
                    return;
                }
                ((ICMainActivity)getActivity()).back(true);
            }
        }

    }

}
