/*
 * Second step of posting an observation. For each level-1 phenomenon already in the shared
 * ICObservationParam, it builds sections of level-2 options, with a wind section placed first, and
 * shows them in one sectioned ListView. It then writes the user's picks back into that same
 * parameter object. observationParam must be set before the view is created, and initViews must
 * run before initActions, because the listeners use the adapter, the section lists and the
 * recorded section indices. Each item's selection is kept in its own dictionary under "checked",
 * as the string "true" or "false".
 */
package fr.caldarix.fragments;

import android.content.Context;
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
import fr.caldarix.adapters.ICNiveau2Adapter;
import fr.caldarix.models.ICObsNiveau2;
import fr.caldarix.models.ICObservationParam;

import java.util.ArrayList;

public class ICPostObsEtape2Fragment extends Fragment {
    /**
     * Kept from onAttach so the back arrow can call back(true) without looking the activity up
     * again.
     */
    private ICMainActivity activity;
    private ListView niveau2ListView;
    /**
     * Set by the caller before the fragment is shown. initViews reads its level-1 list to decide
     * which sections exist, and the next button writes the results into it and hands the same
     * object to step 3.
     */
    public ICObservationParam observationParam;
    /**
     * One inner list per displayed section, in display order. The sectionXxx fields below are
     * indices into this list, so their order must match how initViews appends.
     */
    private ArrayList<ArrayList<ICObsNiveau2>> arrayOfNiveau2;
    private ICNiveau2Adapter adapater;
    /**
     * Running index of the next section to append while initViews builds arrayOfNiveau2; after the
     * build it equals the number of sections.
     */
    private int section;
    /**
     * Each of these holds the index in arrayOfNiveau2 of its section. It is only assigned when the
     * matching phenomenon is present, so the next button reads an index only under the same
     * contains test that created it.
     */
    private int sectionPeuNuageux;
    private int sectionPluie;
    private int sectionVent;
    private int sectionPluieDetail;
    private int sectionOrage;
    private int sectionNeige;
    private int sectionBrouillard;
    private int sectionGlace;
    private int sectionOthers;
    private TextView nextTextView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host activity to be an ICMainActivity; any other host throws
        // ClassCastException here.
        activity = (ICMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.fragment_post_observations_etape2, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views and listeners are set up here rather than in onCreateView because initViews uses
        // getView(), which is only non-null after onCreateView has returned.
        super.onActivityCreated(savedInstanceState);

        // Calls when view is created

        // Initialize views
        initViews();

        // Initialize actions
        initActions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the back arrow's listener is set again each time the fragment
        // comes back into view.
        loadActionBar();
    }

    private void loadActionBar() {
        TextView title = getView().findViewById(R.id.fragmentTitleTextView);
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates back navigation to the host activity; the meaning of the true flag
                // lives in ICMainActivity.back.
                activity.back(true);
            }
        });
    }

    public void initViews(){
        // Sections are built in a fixed order: wind, then partly cloudy, rain, rain detail, storm,
        // snow, fog, ice, and finally the shared "others" section. For example, with PLUIE and
        // NEIGE chosen, the indices are Vent 0, Pluie 1, PluieDetail 2, Neige 3 and Others 4, and
        // section ends at 5.
        niveau2ListView = (ListView) getView().findViewById(R.id.niveau2ListView);

        //Section 1 -> if Peu Nuageux is set
        section = 0;
        // Partly cloudy is checked first, so when it is present the list is always created fresh
        // here, with wind at index 0 and partly cloudy at index 1.
        if(observationParam.getArrayOfPhenomenesNiveau1().contains("PEUNUAGEUX")) {
            arrayOfNiveau2 = new ArrayList<>();
            sectionVent = section;
            arrayOfNiveau2.add(ICObsNiveau2.getArrayOfNiveau2Vent(getActivity()));
            sectionPeuNuageux = ++section;
            arrayOfNiveau2.add(ICObsNiveau2.getArrayOfNiveau2PeuNuageux(getActivity()));
            section++;
        }

        //Section 2 -> if Pluie is set
        if(observationParam.getArrayOfPhenomenesNiveau1().contains("PLUIE")) {
            // Whichever phenomenon is found first creates the list and inserts the wind section at
            // the current index. Later phenomena see a non-null list and skip this, so wind
            // appears once, at index 0.
            if (arrayOfNiveau2 == null) {
                arrayOfNiveau2 = new ArrayList<>();
                sectionVent = section;
                arrayOfNiveau2.add(ICObsNiveau2.getArrayOfNiveau2Vent(getActivity()));
                section++;
            }
            // Rain takes two consecutive sections, the main choice and a detail list, which the
            // next button reads separately.
            sectionPluie = section;
            arrayOfNiveau2.add(ICObsNiveau2.getArrayOfNiveau2Pluie(getActivity()));
            sectionPluieDetail = ++section;
            arrayOfNiveau2.add(ICObsNiveau2.getArrayOfNiveau2PluieDetail(getActivity()));
            section++;
        }

        //Section 3 -> if Orage is set
        if(observationParam.getArrayOfPhenomenesNiveau1().contains("ORAGE")) {
            // Same lazy creation of the list and the wind section as in the rain block.
            if (arrayOfNiveau2 == null) {
                arrayOfNiveau2 = new ArrayList<>();
                sectionVent = section;
                arrayOfNiveau2.add(ICObsNiveau2.getArrayOfNiveau2Vent(getActivity()));
                section++;
            }
            // Takes the current index for the storm section, then advances the counter for the
            // next block.
            sectionOrage = section;
            arrayOfNiveau2.add(ICObsNiveau2.getArrayOfNiveau2Orage(getActivity()));
            section++;
        }

        //Section 4 -> if Neige is set
        if(observationParam.getArrayOfPhenomenesNiveau1().contains("NEIGE")) {
            if (arrayOfNiveau2 == null) {
                arrayOfNiveau2 = new ArrayList<>();
                sectionVent = section;
                arrayOfNiveau2.add(ICObsNiveau2.getArrayOfNiveau2Vent(getActivity()));
                section++;
            }
            // Takes the current index for the snow section, then advances the counter for the next
            // block.
            sectionNeige = section;
            arrayOfNiveau2.add(ICObsNiveau2.getArrayOfNiveau2Neige(getActivity()));
            section++;
        }

        //Section 5 -> if Brouillard is set
        if(observationParam.getArrayOfPhenomenesNiveau1().contains("BROUILLARD")) {
            if (arrayOfNiveau2 == null) {
                arrayOfNiveau2 = new ArrayList<>();
                sectionVent = section;
                arrayOfNiveau2.add(ICObsNiveau2.getArrayOfNiveau2Vent(getActivity()));
                section++;
            }
            // Takes the current index for the fog section, then advances the counter for the next
            // block.
            sectionBrouillard = section;
            arrayOfNiveau2.add(ICObsNiveau2.getArrayOfNiveau2Brouillard(getActivity()));
            section++;
        }

        //Section 6 -> if Glace is set
        if(observationParam.getArrayOfPhenomenesNiveau1().contains("GLACE")) {
            if (arrayOfNiveau2 == null) {
                arrayOfNiveau2 = new ArrayList<>();
                sectionVent = section;
                arrayOfNiveau2.add(ICObsNiveau2.getArrayOfNiveau2Vent(getActivity()));
                section++;
            }
            // Ice options are read as a multi-value list by the next button, unlike the
            // single-value phenomena above.
            sectionGlace = section;
            arrayOfNiveau2.add(ICObsNiveau2.getArrayOfNiveau2Glace(getActivity()));
            section++;
        }

        //Section 7 -> if Orage or Pluie is set
        if(observationParam.getArrayOfPhenomenesNiveau1().contains("PLUIE")
                || observationParam.getArrayOfPhenomenesNiveau1().contains("ORAGE")) {
            // The "others" section is shared by rain and storm, so it is added only once even when
            // both are selected, and it always comes last.
            if (arrayOfNiveau2 == null) {
                arrayOfNiveau2 = new ArrayList<>();
                sectionVent = section;
                arrayOfNiveau2.add(ICObsNiveau2.getArrayOfNiveau2Vent(getActivity()));
                section++;
            }
            sectionOthers = section;
            arrayOfNiveau2.add(ICObsNiveau2.getArrayOfNiveau2Others(getActivity()));
            section++;
        }

        nextTextView = (TextView) getView().findViewById(R.id.nextTextView);

        //Custom Adapter
        adapater = new ICNiveau2Adapter(getActivity());

        // The first element of each section is passed as the section header and is then also added
        // as an ordinary item. ListView positions therefore count header rows, and
        // getItem(position) resolves them through the adapter.
        for(ArrayList<ICObsNiveau2> niveau2 : arrayOfNiveau2) {
            adapater.addSectionHeaderItem(niveau2.get(0));
            for(ICObsNiveau2 obsNiveau2 : niveau2) {
                adapater.addItem(obsNiveau2);
            }
        }

        niveau2ListView.setAdapter(adapater);
    }

    public void initActions(){

        niveau2ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the tapped item. A missing "checked" key counts as unchecked, so the
                // first tap on a fresh item sets it to "true".
                ICObsNiveau2 niveau2SelectedItem = adapater.getItem(position);
                boolean checked = niveau2SelectedItem.getDictionnary().get("checked") != null ? niveau2SelectedItem.getDictionnary().get("checked").equals("true") : false;
                if(checked)
                    niveau2SelectedItem.getDictionnary().put("checked", "false");
                else
                    niveau2SelectedItem.getDictionnary().put("checked", "true");

                //Single choice: uncheck the other items of the same section
                if(!checked && !niveau2SelectedItem.isCheckbox()) {
                    int section = 0;
                    boolean isSectionFound = false;
                    // Finds the section that holds the tapped item by comparing labels, stopping
                    // at the first section that contains a matching libelle. If the same label
                    // appears in two sections, the earlier one is the one that gets updated.
                    for (ArrayList<ICObsNiveau2> niveau2 : arrayOfNiveau2) {
                        for (ICObsNiveau2 obsNiveau2 : niveau2) {
                            if (obsNiveau2.getLibelle().equals(niveau2SelectedItem.getLibelle())) {
                                isSectionFound = true;
                                break;
                            }
                        }
                        if (isSectionFound)
                            break;
                        section++;
                    }
                    // Inside this branch checked is false, so every other item in that section is
                    // written as "false". Items are compared by value, so any item sharing the
                    // selected value keeps its state.
                    for (ICObsNiveau2 obsNiveau2 : arrayOfNiveau2.get(section)) {
                        //Set all others element to checked as false
                        if (!obsNiveau2.getValue().equals(niveau2SelectedItem.getValue())) {
                            if(checked)
                                obsNiveau2.getDictionnary().put("checked","true");
                            else
                                obsNiveau2.getDictionnary().put("checked","false");
                        }
                    }
                }

                // Forces the list to redraw so the toggled item and the cleared items show their
                // new state.
                adapater.notifyDataSetChanged();
            }
        });

        nextTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked;
                // For each selected phenomenon, the checked option of its section is copied into
                // observationParam. Because the loop overwrites the variable, the last checked
                // item wins if several are checked. When nothing is checked the setter is not
                // called, so a value stored on an earlier pass through this screen stays in
                // observationParam.
                if(observationParam.getArrayOfPhenomenesNiveau1().contains("PEUNUAGEUX")) {
                    String niveau2PEUNUAGEUX = "";
                    for (ICObsNiveau2 obsNiveau2 : arrayOfNiveau2.get(sectionPeuNuageux)) {
                        checked = obsNiveau2.getDictionnary().get("checked") != null ? obsNiveau2.getDictionnary().get("checked").equals("true") : false;
                        if (checked) niveau2PEUNUAGEUX = obsNiveau2.getValue();
                    }
                    if (niveau2PEUNUAGEUX.length() > 0) {
                        observationParam.setNiveau2PEUNUAGEUX(niveau2PEUNUAGEUX);
                    }

                    //Niveau 2 VENT
                    for (ICObsNiveau2 obsNiveau2 : arrayOfNiveau2.get(sectionVent)) {
                        checked = obsNiveau2.getDictionnary().get("checked") != null ? obsNiveau2.getDictionnary().get("checked").equals("true") : false;
                        if (checked && !observationParam.getArrayOfPhenomenesNiveau1().contains(obsNiveau2.getValue())) {
                            observationParam.getArrayOfPhenomenesNiveau1().add(obsNiveau2.getValue());
                        }
                    }
                }

                if(observationParam.getArrayOfPhenomenesNiveau1().contains("PLUIE")) {
                    String niveau2PLUIE = "";
                    for (ICObsNiveau2 obsNiveau2 : arrayOfNiveau2.get(sectionPluie)) {
                        checked = obsNiveau2.getDictionnary().get("checked") != null ? obsNiveau2.getDictionnary().get("checked").equals("true") : false;
                        if (checked) niveau2PLUIE = obsNiveau2.getValue();
                    }
                    if (niveau2PLUIE.length() > 0) {
                        observationParam.setNiveau2PLUIE(niveau2PLUIE);
                    }
                    // Rain details are matched by label and not by value: one is compared with a
                    // literal string and the other with a string resource, and each sets a numeric
                    // flag to 1. A label that matches neither is ignored.
                    for (ICObsNiveau2 obsNiveau2 : arrayOfNiveau2.get(sectionPluieDetail)) {
                        checked = obsNiveau2.getDictionnary().get("checked") != null ? obsNiveau2.getDictionnary().get("checked").equals("true") : false;
                        if (checked) {
                            if (obsNiveau2.getLibelle().equals("Pluie abondante")) {
                                observationParam.setNiveau2PRECIPABOND(1);
                            }
                            if (obsNiveau2.getLibelle().equals(getString(R.string.inondations_en_cours))) {
                                observationParam.setNiveau2INONDATION(1);
                            }
                        }
                    }

                    //Niveau 2 VENT
                    for (ICObsNiveau2 obsNiveau2 : arrayOfNiveau2.get(sectionVent)) {
                        checked = obsNiveau2.getDictionnary().get("checked") != null ? obsNiveau2.getDictionnary().get("checked").equals("true") : false;
                        if (checked && !observationParam.getArrayOfPhenomenesNiveau1().contains(obsNiveau2.getValue())) {
                            observationParam.getArrayOfPhenomenesNiveau1().add(obsNiveau2.getValue());
                        }
                    }
                }

                if(observationParam.getArrayOfPhenomenesNiveau1().contains("ORAGE")) {
                    String niveau2ORAGE = "";
                    // Same single-value pick as for rain, stored as the storm level-2 value.
                    for (ICObsNiveau2 obsNiveau2 : arrayOfNiveau2.get(sectionOrage)) {
                        checked = obsNiveau2.getDictionnary().get("checked") != null ? obsNiveau2.getDictionnary().get("checked").equals("true") : false;
                        if (checked) niveau2ORAGE = obsNiveau2.getValue();
                    }
                    if (niveau2ORAGE.length() > 0) {
                        observationParam.setNiveau2ORAGE(niveau2ORAGE);
                    }

                    //Niveau 2 VENT
                    for (ICObsNiveau2 obsNiveau2 : arrayOfNiveau2.get(sectionVent)) {
                        checked = obsNiveau2.getDictionnary().get("checked") != null ? obsNiveau2.getDictionnary().get("checked").equals("true") : false;
                        if (checked && !observationParam.getArrayOfPhenomenesNiveau1().contains(obsNiveau2.getValue())) {
                            observationParam.getArrayOfPhenomenesNiveau1().add(obsNiveau2.getValue());
                        }
                    }
                }

                if(observationParam.getArrayOfPhenomenesNiveau1().contains("NEIGE")) {
                    String niveau2NEIGE = "";
                    // Same single-value pick, stored as the snow level-2 value.
                    for (ICObsNiveau2 obsNiveau2 : arrayOfNiveau2.get(sectionNeige)) {
                        checked = obsNiveau2.getDictionnary().get("checked") != null ? obsNiveau2.getDictionnary().get("checked").equals("true") : false;
                        if (checked) niveau2NEIGE = obsNiveau2.getValue();
                    }
                    if (niveau2NEIGE.length() > 0) {
                        observationParam.setNiveau2NEIGE(niveau2NEIGE);
                    }

                    //Niveau 2 VENT
                    for (ICObsNiveau2 obsNiveau2 : arrayOfNiveau2.get(sectionVent)) {
                        checked = obsNiveau2.getDictionnary().get("checked") != null ? obsNiveau2.getDictionnary().get("checked").equals("true") : false;
                        if (checked && !observationParam.getArrayOfPhenomenesNiveau1().contains(obsNiveau2.getValue())) {
                            observationParam.getArrayOfPhenomenesNiveau1().add(obsNiveau2.getValue());
                        }
                    }
                }

                // This block also adds the wind values.
                if(observationParam.getArrayOfPhenomenesNiveau1().contains("BROUILLARD")) {
                    String niveau2BROUILLARD = "";
                    // Same single-value pick, stored as the fog level-2 value.
                    for (ICObsNiveau2 obsNiveau2 : arrayOfNiveau2.get(sectionBrouillard)) {
                        checked = obsNiveau2.getDictionnary().get("checked") != null ? obsNiveau2.getDictionnary().get("checked").equals("true") : false;
                        if (checked) niveau2BROUILLARD = obsNiveau2.getValue();
                    }
                    if (niveau2BROUILLARD.length() > 0) {
                        observationParam.setNiveau2BROUILLARD(niveau2BROUILLARD);
                    }

                    //Niveau 2 VENT
                    for (ICObsNiveau2 obsNiveau2 : arrayOfNiveau2.get(sectionVent)) {
                        checked = obsNiveau2.getDictionnary().get("checked") != null ? obsNiveau2.getDictionnary().get("checked").equals("true") : false;
                        if (checked && !observationParam.getArrayOfPhenomenesNiveau1().contains(obsNiveau2.getValue())) {
                            observationParam.getArrayOfPhenomenesNiveau1().add(obsNiveau2.getValue());
                        }
                    }
                }

                if(observationParam.getArrayOfPhenomenesNiveau1().contains("GLACE")) {
                    // Ice allows several choices: every checked value is collected in list order,
                    // and the list is stored only if at least one was checked.
                    ArrayList<String> niveau2GLACEs = new ArrayList<>();
                    for (ICObsNiveau2 obsNiveau2 : arrayOfNiveau2.get(sectionGlace)) {
                        checked = obsNiveau2.getDictionnary().get("checked") != null ? obsNiveau2.getDictionnary().get("checked").equals("true") : false;
                        if (checked) niveau2GLACEs.add(obsNiveau2.getValue());
                    }
                    if (niveau2GLACEs.size() > 0) {
                        observationParam.setArrayOfNiveau2GLACE(niveau2GLACEs);
                    }

                    //Niveau 2 VENT
                    for (ICObsNiveau2 obsNiveau2 : arrayOfNiveau2.get(sectionVent)) {
                        checked = obsNiveau2.getDictionnary().get("checked") != null ? obsNiveau2.getDictionnary().get("checked").equals("true") : false;
                        if (checked && !observationParam.getArrayOfPhenomenesNiveau1().contains(obsNiveau2.getValue())) {
                            observationParam.getArrayOfPhenomenesNiveau1().add(obsNiveau2.getValue());
                        }
                    }
                }

                //Others
                if(observationParam.getArrayOfPhenomenesNiveau1().contains("PLUIE")
                        || observationParam.getArrayOfPhenomenesNiveau1().contains("ORAGE")) {
                    ArrayList<String> niveau2OTHERs = new ArrayList<>();
                    // Like ice, the shared "others" section is multi-value. It is read once when
                    // rain or storm, or both, are present, matching how initViews created it.
                    for (ICObsNiveau2 obsNiveau2 : arrayOfNiveau2.get(sectionOthers)) {
                        checked = obsNiveau2.getDictionnary().get("checked") != null ? obsNiveau2.getDictionnary().get("checked").equals("true") : false;
                        if (checked) niveau2OTHERs.add(obsNiveau2.getValue());
                    }
                    if (niveau2OTHERs.size() > 0) {
                        observationParam.setArrayOfNiveau2Others(niveau2OTHERs);
                    }

                    //Niveau 2 VENT
                    for (ICObsNiveau2 obsNiveau2 : arrayOfNiveau2.get(sectionVent)) {
                        checked = obsNiveau2.getDictionnary().get("checked") != null ? obsNiveau2.getDictionnary().get("checked").equals("true") : false;
                        if (checked && !observationParam.getArrayOfPhenomenesNiveau1().contains(obsNiveau2.getValue())) {
                            observationParam.getArrayOfPhenomenesNiveau1().add(obsNiveau2.getValue());
                        }
                    }
                }

                //Display the next screen
                ICPostObsEtape3Fragment fragment = new ICPostObsEtape3Fragment();
                // The step-3 fragment receives this fragment as its back target and the same
                // observationParam instance, so changes made in later steps are made to the object
                // filled in here.
                fragment.fragmentBack = ICPostObsEtape2Fragment.this;
                fragment.observationParam = observationParam;
                ((ICMainActivity)getActivity()).pushFragment(fragment, true);
            }
        });
    }

}
