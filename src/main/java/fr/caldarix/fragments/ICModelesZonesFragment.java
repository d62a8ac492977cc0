/*
 * Lists the zones of one model and opens the parameter list for the zone the user picks, passing
 * that zone's index in the model. modele must be set before the view is created. All zones go into
 * a single section whose header is built from the first zone. openCleParam searches the same
 * sections by zone key and navigates the way a click does.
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
import fr.caldarix.adapters.ICModelesZonesAdapter;
import fr.caldarix.models.ICModele;
import fr.caldarix.models.ICModeleZone;

import java.util.ArrayList;

public class ICModelesZonesFragment extends Fragment {

    public ICModele modele;

    public ListView modelesListView;

    private ICModelesZonesAdapter adapter;
    /**
     * Holds one inner list, which contains every zone of the model in feed order.
     */
    private ArrayList<ArrayList<ICModeleZone>> arrayOfSections;

    private ICMainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_modeles_zones, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (ICMainActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        initActions();
    }

    @Override
    public void onResume() {
        super.onResume();

        loadActionBar();
    }

    private void loadActionBar() {
        // On va chercher la barre d'action
        TextView fragmentTitleTextView = (TextView) getView().findViewById(R.id.fragmentTitleTextView);
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);

        // Action retour à la page principale
        backImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });

        if (modele != null) fragmentTitleTextView.setText(modele.getNom());
        else fragmentTitleTextView.setText(getString(R.string.modeles_meteo_menu));
    }

    /*
     *	Méthode appelée lors de l'initialisation des éléments graphiques.
     */
    public void initViews() {
        modelesListView = (ListView) getView().findViewById(R.id.modelesListView);

        arrayOfSections = new ArrayList<ArrayList<ICModeleZone>>();

        int section = -1;
        // Exactly one section is created; ICModelesFragment opens this screen only for models with
        // more than one zone.
        arrayOfSections.add(new ArrayList<ICModeleZone>());
        section++;
        for (ICModeleZone zone:modele.getArrayOfZones()) {
            arrayOfSections.get(section).add(zone);
        }

        adapter = new ICModelesZonesAdapter(getActivity());

        for (ArrayList<ICModeleZone> zonesArray:arrayOfSections) {
            // A model with n zones yields n+1 rows: the header built from the first zone, followed
            // by every zone.
            adapter.addSectionHeaderItem(zonesArray.get(0));
            for (ICModeleZone zone:zonesArray)
                adapter.addItem(zone);
        }

        modelesListView.setAdapter(adapter);
    }

    /*
     *	Méthode appelée lors de l'initialisation des actions.
     */
    public void initActions() {
        modelesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> lisView, View itemView, int position, long id) {
                ICModeleZone zone = adapter.getItem(position);

                ICModelesParametresFragment modelesParametresFragment = new ICModelesParametresFragment();
                modelesParametresFragment.modele = modele;
                // indexOf turns the clicked zone back into its position in the model's zone list,
                // which is the index the parameter screen expects.
                modelesParametresFragment.zone = modele.getArrayOfZones().indexOf(zone);
                ((ICMainActivity)getActivity()).pushFragment(modelesParametresFragment, true);
            }
        });
    }

    /**
     * Needs initViews to have run, since it reads arrayOfSections; a key that matches no zone
     * leaves the screen unchanged.
     */
    public void openCleParam(String cle) {
        ICModeleZone zone = null;
        for (ArrayList<ICModeleZone> zonesArray:arrayOfSections)
            for (ICModeleZone z:zonesArray)
                if (z.getCle().equals(cle)) {
                    zone = z;
                    break;
                }
        if (zone != null) {
            ICModelesParametresFragment modelesParametresFragment = new ICModelesParametresFragment();
            modelesParametresFragment.modele = modele;
            modelesParametresFragment.zone = modele.getArrayOfZones().indexOf(zone);
            ((ICMainActivity)getActivity()).pushFragment(modelesParametresFragment, true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ((ICMainActivity)getActivity()).setTitle(getString(R.string.modeles));
    }
}
