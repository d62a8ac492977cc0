/*
 * Shows the weather models grouped by type. When the view is created, a background task fetches
 * the model catalogue from the web service and parses its JSON into models, zones, parameters and
 * maps. It saves them through ICModelesDAO, then rebuilds the list from the database, so the list
 * is also filled when the download fails. A new section starts each time the type changes between
 * consecutive stored models. Tapping a row, or calling openCle with a key, opens the zone list
 * when the model has more than one zone, and otherwise the parameter list of zone 0. adapter and
 * arrayOfSections are only set when the download task finishes, so clicks and key lookups depend
 * on that task having completed.
 */
package fr.caldarix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICModelesAdapter;
import fr.caldarix.models.ICModele;
import fr.caldarix.models.ICModeleCarte;
import fr.caldarix.models.ICModeleParametre;
import fr.caldarix.models.ICModeleZone;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.sqlite.ICModelesDAO;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.webservices.ICModelesWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICModelesFragment extends Fragment {

    /**
     * Set in onAttach by casting the host context, so a host that is not an ICMainActivity makes
     * onAttach throw ClassCastException.
     */
    private ICMainActivity activity;
    private ListView modelesListView;
    private ProgressBar waitProgressBar;

    private ICModelesAdapter adapter;
    /**
     * Models grouped into runs of equal type, in the order the DAO returns them; openCle and
     * openCleParam search it by key.
     */
    private ArrayList<ArrayList<ICModele>> arrayOfSections;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (ICMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_modeles, container, false);
    }

    /**
     * This runs after onCreateView, so getView() is non-null when initViews and loadActionBar look
     * up their views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews starts the download, while initActions only installs the listener; the
        // listener reads adapter, which is assigned later in onPostExecute.
        initViews();
        initActions();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The menu listener is set on every resume, not only when the fragment is first created.
        loadActionBar();
    }

    /*
     *	Méthode appelée lors de l'initialisation de la barre d'action.
     */
    private void loadActionBar() {
        TextView fragmentTitleTextView = (TextView) getView().findViewById(R.id.fragmentTitleTextView);
        ImageView menuImageView = (ImageView) getView().findViewById(R.id.menuImageView);

        // Action du menu
        menuImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Shows the activity's menu layout and asks the activity to refresh its contents.
                activity.menuLayout.setVisibility(View.VISIBLE);
                activity.reloadMenu();
            }
        });
    }

    /*
     *	Méthode appelée lors de l'initialisation des éléments graphiques.
     */
    public void initViews() {
        modelesListView = (ListView) getView().findViewById(R.id.modelesListView);
        waitProgressBar = (ProgressBar) getView().findViewById(R.id.waitProgressBar);

        // The task is started once per view creation; its onPostExecute hides waitProgressBar and
        // fills modelesListView.
        new DownloadModeles().startTask();
    }

    /*
     *	Méthode appelée lors de l'initialisation des actions.
     */
    public void initActions() {
        modelesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> lisView, View itemView, int position, long id) {
                ICModele modele = adapter.getItem(position);
                ((ICMainActivity)getActivity()).setTitle(modele.getNom());

                // A model with 3 zones opens the zone list, while a model with 1 zone, or none,
                // goes straight to the parameters of zone index 0.
                if (modele.getArrayOfZones().size() > 1) {
                    ICModelesZonesFragment modelesZonesFragment = new ICModelesZonesFragment();
                    modelesZonesFragment.modele = modele;
                    ((ICMainActivity)getActivity()).pushFragment(modelesZonesFragment, true);
                }
                else {
                    ICModelesParametresFragment modelesParametresFragment = new ICModelesParametresFragment();
                    modelesParametresFragment.modele = modele;
                    modelesParametresFragment.zone = 0;
                    ((ICMainActivity)getActivity()).pushFragment(modelesParametresFragment, true);
                }
            }
        });
    }

    /*
     *	Méthode pour ouvrir un modèle à partir d'une clé.
     */
    public void openCle(String cle) {
        // Finds the model whose key equals cle by calling equals on each model's key, so a null
        // cle matches nothing; an unknown key leaves the screen unchanged.
        ICModele modele = null;
        for (ArrayList<ICModele> modelesArray:arrayOfSections)
            for (ICModele m:modelesArray)
                if (m.getCle().equals(cle)) {
                    modele = m;
                    break;
                }
        // Uses the same routing as a row click: more than one zone opens the zone list, otherwise
        // the parameters of zone 0 open.
        if (modele != null) {
            ((ICMainActivity)getActivity()).setTitle(modele.getNom());

            if (modele.getArrayOfZones().size() > 1) {
                ICModelesZonesFragment modelesZonesFragment = new ICModelesZonesFragment();
                modelesZonesFragment.modele = modele;
                ((ICMainActivity)getActivity()).pushFragment(modelesZonesFragment, true);
            }
            else {
                ICModelesParametresFragment modelesParametresFragment = new ICModelesParametresFragment();
                modelesParametresFragment.modele = modele;
                modelesParametresFragment.zone = 0;
                ((ICMainActivity)getActivity()).pushFragment(modelesParametresFragment, true);
            }
        }
    }

    /*
     *	Méthode pour ouvrir un modèle à zones multiples à partir d'une clé.
     */
    public void openCleParam(String cle, String couche) {
        // Uses the same key search as openCle, but only navigates when the model has more than one
        // zone; a single-zone model leaves the screen unchanged.
        ICModele modele = null;
        for (ArrayList<ICModele> modelesArray:arrayOfSections)
            for (ICModele m:modelesArray)
                if (m.getCle().equals(cle)) {
                    modele = m;
                    break;
                }
        if (modele != null) {
            ((ICMainActivity)getActivity()).setTitle(modele.getNom());

            if (modele.getArrayOfZones().size() > 1) {
                ICModelesZonesFragment modelesZonesFragment = new ICModelesZonesFragment();
                modelesZonesFragment.modele = modele;
                ((ICMainActivity)getActivity()).pushFragment(modelesZonesFragment, true);

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                    }
                }, 2000L);
            }
        }
    }

    /*
     *	Classe pour le téléchargement des modèles en ligne.
     */
    public class DownloadModeles extends ICAsyncTask {

        // Flux
        public ICResultFlux resultFlux;

        public DownloadModeles() {
            super();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Only the network call runs here; the result is kept in resultFlux so that
            // onPostExecute can parse it and store it.
            resultFlux = ICModelesWebServices.getModeles(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The list is made visible whatever the outcome, so a failed download still shows the
            // models stored on an earlier run.
            waitProgressBar.setVisibility(View.GONE);
            modelesListView.setVisibility(View.VISIBLE);

            // Parsing happens only when the status is exactly "OK" and a data array is present;
            // otherwise the rest of this method shows the stored copy unchanged.
            if ((resultFlux != null) && (resultFlux.getStatus() != null) && (resultFlux.getStatus().equals("OK")) && (resultFlux.getDataArray() != null)) {
                ArrayList<ICModele> arrayOfModeles = new ArrayList<ICModele>();
                for (int i = 0; i < resultFlux.getDataArray().length(); i++) {
                    JSONObject modeleDictionary = null;
                    try { modeleDictionary = (JSONObject) resultFlux.getDataArray().get(i); }
                    catch (JSONException e) {}
                    ICModele modele = new ICModele();
                    // Each missing field falls back to "" (0 for pourcent), so an absent key does
                    // not drop the model.
                    try { modele.setCle(modeleDictionary.getString("cle")); }
                    catch (JSONException e) { modele.setCle(""); }
                    try { modele.setNom(modeleDictionary.getString("nom")); }
                    catch (JSONException e) { modele.setNom(""); }
                    try { modele.setType(modeleDictionary.getString("type")); }
                    catch (JSONException e) { modele.setType(""); }
                    // The model is added before its zones are parsed, which works because the
                    // zones are appended to this same object through getArrayOfZones.
                    arrayOfModeles.add(modele);

                    JSONArray zonesArray = null;
                    try { zonesArray = modeleDictionary.getJSONArray("zones"); }
                    catch (JSONException e) {}
                    // A model without a "zones" array keeps an empty zone list, and a click then
                    // routes it to zone 0 of the parameter list.
                    if (zonesArray != null) {
                        for (int j = 0; j < zonesArray.length(); j++) {
                            JSONObject zoneDictionary = null;
                            try { zoneDictionary = (JSONObject) zonesArray.get(j); }
                            catch (JSONException e) {}
                            ICModeleZone zone = new ICModeleZone();
                            try { zone.setCle(zoneDictionary.getString("cle")); }
                            catch (JSONException e) { zone.setCle(""); }
                            try { zone.setCouleur(zoneDictionary.getString("couleur")); }
                            catch (JSONException e) { zone.setCouleur(""); }
                            try { zone.setDerniere(zoneDictionary.getString("derniere")); }
                            catch (JSONException e) { zone.setDerniere(""); }
                            try { zone.setNom(zoneDictionary.getString("nom")); }
                            catch (JSONException e) { zone.setNom(""); }
                            try { zone.setPourcent(zoneDictionary.getInt("pourcent")); }
                            catch (JSONException e) { zone.setPourcent(0); }
                            try { zone.setRunCourant(zoneDictionary.getString("run_courant")); }
                            catch (JSONException e) { zone.setRunCourant(""); }
                            try { zone.setStatut(zoneDictionary.getString("statut")); }
                            catch (JSONException e) { zone.setStatut(""); }
                            // Zones keep their feed order, and the zone and parameter screens
                            // identify a zone by its index in this list.
                            modele.getArrayOfZones().add(zone);

                            JSONArray parametresArray = null;
                            try { parametresArray = zoneDictionary.getJSONArray("parametres"); }
                            catch (JSONException e) {}
                            if (parametresArray != null) {
                                for (int k = 0; k < parametresArray.length(); k++) {
                                    JSONObject parametreDictionary = null;
                                    // The nesting is model, then zone, then "parametres", then
                                    // "cartes"; each level is read only when its parent array is
                                    // present.
                                    try { parametreDictionary = (JSONObject) zoneDictionary.getJSONArray("parametres").get(k); }
                                    catch (JSONException e) {}
                                    ICModeleParametre parametre = new ICModeleParametre();
                                    try { parametre.setCategorie(parametreDictionary.getString("categorie")); }
                                    catch (JSONException e) { parametre.setCategorie(""); }
                                    try { parametre.setDescription(parametreDictionary.getString("description")); }
                                    catch (JSONException e) { parametre.setDescription(""); }
                                    zone.getArrayOfParametres().add(parametre);

                                    JSONArray carteArray = null;
                                    try { carteArray = parametreDictionary.getJSONArray("cartes"); }
                                    catch (JSONException e) {}
                                    if (carteArray != null) {
                                        for (int l = 0; l < carteArray.length(); l++) {
                                            JSONObject carteDictionary = null;
                                            try { carteDictionary = (JSONObject) parametreDictionary.getJSONArray("cartes").get(l); }
                                            catch (JSONException e) {}
                                            ICModeleCarte carte = new ICModeleCarte();
                                            try { carte.setCleParam(carteDictionary.getString("cle_param")); }
                                            catch (JSONException e) { carte.setCleParam(""); }
                                            try { carte.setDescription(carteDictionary.getString("description")); }
                                            catch (JSONException e) { carte.setDescription(""); }
                                            // The order of the maps sets the row indexes that
                                            // ICModelesParametresFragment later passes to
                                            // ICModelesCarteFragment.
                                            parametre.getArrayfOfCartes().add(carte);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The stored models are replaced only when at least one model was parsed, so an
                // empty data array keeps the earlier copy. saveModeles deletes the old entries in
                // its own transaction, so old and new entries do not mix.
                if (arrayOfModeles.size() > 0) {
                    ICModelesDAO.saveModeles(arrayOfModeles, activity);
                }
            }

            // Création de l'adapter
            adapter = new ICModelesAdapter(getActivity());
            // The sections are built from the database rather than from arrayOfModeles, so online
            // and offline runs share the same display path.
            arrayOfSections = new ArrayList<ArrayList<ICModele>>();

            // Only adjacent models of equal type share a section: types A, A, B, A give [A, A],
            // [B], [A]. A model whose type is "" leaves type empty, so the next model always opens
            // a new section.
            String type = "";
            int section = -1;
            for (ICModele modele:ICModelesDAO.getModeles(getActivity())) {
                if (type.length() == 0) {
                    arrayOfSections.add(new ArrayList<ICModele>());
                    section++;
                    arrayOfSections.get(section).add(modele);
                    type = modele.getType();
                }
                else {
                    if (type.equals(modele.getType())) {
                        arrayOfSections.get(section).add(modele);
                        type = modele.getType();
                    }
                    else {
                        arrayOfSections.add(new ArrayList<ICModele>());
                        section++;
                        arrayOfSections.get(section).add(modele);
                        type = modele.getType();
                    }
                }
            }

            // Each section adds a header built from its first model, followed by every model in
            // it, so a section of n models adds n+1 rows and click positions count the headers.
            for (ArrayList<ICModele> modelesArray:arrayOfSections) {
                adapter.addSectionHeaderItem(modelesArray.get(0));
                for (ICModele modele:modelesArray)
                    adapter.addItem(modele);
            }

            // The adapter is attached only here, after the download, so the item click listener
            // can only fire once adapter has been assigned.
            modelesListView.setAdapter(adapter);
        }
    }
}
