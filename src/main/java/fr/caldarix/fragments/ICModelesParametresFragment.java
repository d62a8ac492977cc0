/*
 * Lists the maps of one zone of a model, grouped by parameter: each parameter gives a header row
 * followed by one row per map. The caller must set modele and zone before the view is created,
 * because initViews reads them directly. While building the list it writes each map's section and
 * row index onto the map itself. A click passes those indexes to ICModelesCarteFragment, which can
 * use them to find the map again.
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
import fr.caldarix.adapters.ICModelesParametresAdapter;
import fr.caldarix.models.ICModele;
import fr.caldarix.models.ICModeleCarte;
import fr.caldarix.models.ICModeleParametre;

public class ICModelesParametresFragment extends Fragment {

    public ICModele modele;
    /**
     * Index into modele.getArrayOfZones(); ICModelesFragment sets it to 0 for models with a single
     * zone.
     */
    public int zone;

    private ListView modelesListView;

    private ICModelesParametresAdapter adapter;

    private ICMainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_modeles_parametres, container, false);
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

        // The title falls back to a generic string when no model was set.
        if (modele != null) fragmentTitleTextView.setText(modele.getNom());
        else fragmentTitleTextView.setText(getString(R.string.modeles_meteo_menu));
    }

    /*
     *	Méthode appelée lors de l'initialisation des éléments graphiques.
     */
    public void initViews() {
        modelesListView = (ListView) getView().findViewById(R.id.modelesListView);

        adapter = new ICModelesParametresAdapter(getActivity());
        int section = -1;
        // get(0) supplies the header, so every parameter is expected to have at least one map.
        for (ICModeleParametre parametre:modele.getArrayOfZones().get(zone).getArrayOfParametres()) {
            adapter.addSectionHeaderItem(parametre.getArrayfOfCartes().get(0));
            section++;
            int row = 0;
            for (ICModeleCarte carte:parametre.getArrayfOfCartes()) {
                adapter.addItem(carte);

                // Parameters P0 with maps [a, b] and P1 with [c] give a=(0,0), b=(0,1) and
                // c=(1,0); these indexes are written onto the shared map objects and replace any
                // earlier values.
                carte.setSection(section);
                carte.setRow(row);
                row++;
            }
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
                ICModeleCarte carte = adapter.getItem(position);

                ICModelesCarteFragment modelesCarteFragment = new ICModelesCarteFragment();
                modelesCarteFragment.modele = modele;
                modelesCarteFragment.zone = zone;
                // section is the parameter's index in the zone and row is the map's index in that
                // parameter, which match the list indexes in the model.
                modelesCarteFragment.parametre = carte.getSection();
                modelesCarteFragment.carte = carte.getRow();
                ((ICMainActivity)getActivity()).pushFragment(modelesCarteFragment, true);
            }
        });
    }

    public void openParametre(String parametre) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ((ICMainActivity)getActivity()).setTitle(getString(R.string.modeles));
    }
}
