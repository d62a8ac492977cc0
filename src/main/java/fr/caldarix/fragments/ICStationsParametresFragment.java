/*
 * Lists the ICLayer options given by the caller in arrayOfParametres and lets the user pick one. A
 * tap marks that option as the only selected one and passes it to the stations fragment, or, when
 * none is set, to the observations fragment. After that the fragment goes back. The caller must
 * set arrayOfParametres and one target before the views are created, since initViews builds the
 * adapter on that list.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICParametresStationsAdapter;
import fr.caldarix.models.ICLayer;

import java.util.ArrayList;

public class ICStationsParametresFragment extends Fragment {

    private ListView parametresListView;
    /**
     * This list must be set before onActivityCreated runs, and the selected flags are changed on
     * it directly.
     */
    public ArrayList<ICLayer> arrayOfParametres;
    private ICMainActivity activity;
    public ICStationsFragment fragment;
    public ICObservationsV3Fragment observationsV3Fragment;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.activity = (ICMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

       return inflater.inflate(R.layout.fragment_stations_parametres, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadActionBar();
    }

    private void loadActionBar() {
        TextView fragmentTitleTextView = (TextView) getView().findViewById(R.id.fragmentTitleTextView);

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        initActions();
    }

    public void initViews() {

        parametresListView = (ListView) getView().findViewById(R.id.parametresListView);
        ICParametresStationsAdapter parametresStationsAdapter = new ICParametresStationsAdapter(getActivity(), R.layout.row_parametres_stations, arrayOfParametres);
        parametresListView.setAdapter(parametresStationsAdapter);
    }

    public void initActions() {

        parametresListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // All options are cleared first so that only one stays selected; tapping position
                // 2 leaves only index 2 marked.
                for (ICLayer layer: arrayOfParametres) {
                   layer.setSelected(false);
                }
                ICLayer layer = arrayOfParametres.get(position);
                layer.setSelected(true);

                // The adapter is built again around the same list so that every row is redrawn
                // with the new selection.
                ICParametresStationsAdapter parametresStationsAdapter = new ICParametresStationsAdapter(getActivity(), R.layout.row_parametres_stations, arrayOfParametres);
                parametresListView.setAdapter(parametresStationsAdapter);

                // The stations fragment takes priority; with neither target set, the choice is
                // only kept in the list before going back.
                if (fragment != null) {
                    fragment.refreshParametres(arrayOfParametres.get(position));
                } else if (observationsV3Fragment != null) {
                    observationsV3Fragment.refreshParametres(arrayOfParametres.get(position));
                }
                ((ICMainActivity) getActivity()).back(true);
            }
        });


    }
}
