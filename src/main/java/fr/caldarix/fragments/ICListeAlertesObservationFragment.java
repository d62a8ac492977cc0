/*
 * Shows a list of observation alerts that the user ticks or unticks, then hands the edited list
 * back to the screen that opened it. The caller fills arrayOfAlerts and fragment before the view
 * is built. initViews binds the list to an adapter and initActions wires the taps. Each alert
 * keeps its state as the string "true" or "false" under the "checked" key of its dictionary.
 */
package fr.caldarix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICListeAlertesAdapter;
import fr.caldarix.models.ICAlerteObs;
import fr.caldarix.utils.ICUtils;

import java.util.ArrayList;

public class ICListeAlertesObservationFragment extends Fragment {
    /**
     * Set in onAttach; the cast means a host that is not an ICMainActivity throws
     * ClassCastException on attach.
     */
    private ICMainActivity activity;

    /**
     * Must be assigned before onActivityCreated, because initViews hands this list to the adapter;
     * taps write into the dictionaries of its entries.
     */
    public ArrayList<ICAlerteObs> arrayOfAlerts;

    /**
     * Receives the edited list when the user confirms, so it must be set before the confirm button
     * is tapped.
     */
    public ICAjoutStationObservationFragment fragment;

    private ListView alertesListView;
    private ICListeAlertesAdapter adapter;

    private TextView validerTextView;

    public ICListeAlertesObservationFragment() {
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_liste_alertes_obs_fragment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initActions();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (ICMainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadActionBar();
    }

    private void loadActionBar() {
        TextView titleTextView = (TextView) getView().findViewById(R.id.fragmentTitleTextView);

        ImageView menuImageView = (ImageView) getView().findViewById(R.id.backImageView);
        menuImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.back(true);
            }

        });
    }

    public void initViews() {
        this.alertesListView = (ListView) getView().findViewById(R.id.alertesListView);
        this.validerTextView = (TextView) getView().findViewById(R.id.validerTextView);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because the ListView attaches it as a header below.
        LinearLayout headerListView = (LinearLayout) inflater.inflate(R.layout.header_dep, null);

        TextView headerTextView = (TextView) headerListView.findViewById(R.id.headerTextView);
        headerTextView.setText("  " + getString(R.string.m_alerter_en_cas_de) + " :");

        //Footer
        View footerView = new View(this.getActivity());
        // An empty, non-selectable 44 dp spacer after the last row.
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ICUtils.getValueInDP(this.getActivity(), 44)));
        this.alertesListView.addFooterView(footerView, null, false);

        // Header and footer are added before setAdapter, which older platform versions require;
        // the header takes position 0, so alert rows start at position 1.
        this.alertesListView.addHeaderView(headerListView, null, false);

        this.adapter = new ICListeAlertesAdapter(getActivity(), R.layout.row_departement, this.arrayOfAlerts);
        this.alertesListView.setAdapter(this.adapter);
    }

    public void initActions() {
        this.validerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same list object the taps edited, then refreshes the caller before
                // going back.
                fragment.parametreObs.setArrayOfAlerts(arrayOfAlerts);
                fragment.refreshAlertes();
                ((ICMainActivity)getActivity()).back(true);
            }
        });

        this.alertesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the header view
                ICAlerteObs alerte = arrayOfAlerts.get(position - 1);
                // A missing value or anything other than "true" counts as unchecked, so a null
                // entry becomes "true" on its first tap and "true" becomes "false".
                boolean checked = alerte.getDictionnary().get("checked") != null && alerte.getDictionnary().get("checked").equals("true") ? true : false;
                if (checked) {
                    alerte.getDictionnary().put("checked", "false");
                } else {
                    alerte.getDictionnary().put("checked", "true");
                }
                // Redraws the rows so the changed states show.
                adapter.notifyDataSetChanged();
            }
        });
    }
}
