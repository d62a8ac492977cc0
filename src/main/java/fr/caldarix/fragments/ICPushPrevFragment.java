/*
 * Builds a scrolling list of forecast notifications from the JSON held in resultFlux, one block
 * per location. When the activity is created, initViews reads data.notification and handles each
 * entry object. For each one it appends a name line, an optional alerts block with its own small
 * set of codes, an optional exceeded-thresholds block using forecast threshold codes, and a "see
 * forecasts" label. Tapping the label pushes ICPrevisionsFragment with the entry's geoid and name
 * through the host ICMainActivity, with this fragment as fragmentBack. The title switches to
 * notifications when the rows are built and back to home when the fragment is destroyed.
 */
package fr.caldarix.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.utils.ICUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICPushPrevFragment extends Fragment {
    /**
     * Payload read once in initViews. Set it before the fragment reaches onActivityCreated, or the
     * list shows no rows.
     */
    public ICResultFlux resultFlux;

    /**
     * Cached by onAttach so the back-arrow listener can reach the host.
     */
    private ICMainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when attached to any activity that is not an ICMainActivity.
        this.activity = (ICMainActivity) context;
    }

    /**
     * Returns the view unattached; the fragment manager adds it to container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_push_prev, container, false);
    }

    /**
     * Runs after onCreateView, so getView() is non-null for the lookups in initViews.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.initViews();
    }

    /**
     * Reattaching the listener on each resume replaces the previous one, so taps never fire twice.
     */
    @Override
    public void onResume() {
        super.onResume();

        this.loadActionBar();
    }

    /**
     * Needs the inflated view. It finds the back arrow and routes its taps to the cached host's
     * back(true).
     */
    private void loadActionBar() {
        // Title
        TextView fragmentTitleTextView = this.getView().findViewById(R.id.fragmentTitleTextView);

        // Back Imgview
        ImageView backImageView = this.getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

    }

    /**
     * Turns the notification array into views, guarding every JSON lookup. A missing array yields
     * no rows, a missing alerts or seuils key hides that block, and views are appended without
     * clearing the container first, so a second call would duplicate everything.
     */
    public void initViews() {
        // titre
        ((ICMainActivity)getActivity()).setTitle(getString(R.string.notifications));

        TextView titreTextView = this.getView().findViewById(R.id.titreTextView);

        LinearLayout mainScrollViewLayout = this.getView().findViewById(R.id.mainScrollViewLayout);

        JSONArray notifications = null;

        try {
            // A null resultFlux, or a payload with no "notification" array, leaves notifications
            // null, so the loop never runs.
            if (resultFlux != null)
                notifications = resultFlux.getData().getJSONArray("notification");
        }
        catch (JSONException ignored) {}

        if (notifications != null) {
            for (int i=0; i < notifications.length(); i++) {
                // Stays null if the lookup fails, and the check below then skips only this entry.
                JSONObject notifDict = null;
                try {
                    notifDict = (JSONObject)notifications.get(i);
                }
                catch (JSONException e) {}

                if (notifDict != null) {
                    // Location name
                    TextView stanameTextView = new TextView(getActivity());
                    LinearLayout.LayoutParams staParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    staParams.leftMargin = ICUtils.getValueInDP(getActivity(), 10);
                    staParams.rightMargin = ICUtils.getValueInDP(getActivity(), 10);
                    staParams.topMargin = ICUtils.getValueInDP(getActivity(), 5);
                    stanameTextView.setLayoutParams(staParams);
                    stanameTextView.setGravity(Gravity.LEFT);
                    stanameTextView.setTextColor(getResources().getColor(R.color.general_color_gris_fonce));
                    try {
                        // Forecast entries carry their display name under "name", which is also
                        // handed to the forecast screen on tap. If the key is missing, the line is
                        // added with empty text.
                        stanameTextView.setText(notifDict.getString("name"));
                    } catch (JSONException ignored) {}
                    stanameTextView.setTextSize((float)14);
                    // Appended straight away, so each location's block stays in loop order: name,
                    // alerts, thresholds, button.
                    mainScrollViewLayout.addView(stanameTextView);

                    // Alertes
                    JSONArray alertesArray = null;
                    try {
                        alertesArray = notifDict.getJSONArray("alerts");
                    }
                    catch (JSONException ignored) { }

                    // An empty alerts array still produces the heading, with nothing below it.
                    if (alertesArray != null) {
                        TextView alerteTitleTextView = new TextView(getActivity());
                        LinearLayout.LayoutParams alerteTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        alerteTitleParams.leftMargin = ICUtils.getValueInDP(getActivity(), 15);
                        alerteTitleParams.rightMargin = ICUtils.getValueInDP(getActivity(), 10);
                        alerteTitleParams.topMargin = ICUtils.getValueInDP(getActivity(), 5);
                        alerteTitleTextView.setLayoutParams(alerteTitleParams);
                        alerteTitleTextView.setGravity(Gravity.LEFT);
                        alerteTitleTextView.setTextColor(getResources().getColor(R.color.general_color_gris_fonce));
                        alerteTitleTextView.setText(getString(R.string.les_alertes));
                        alerteTitleTextView.setTextSize((float)12);
                        mainScrollViewLayout.addView(alerteTitleTextView);

                        // One line per alert in array order; repeated codes are shown as many
                        // times as they appear.
                        for (int ii=0; ii < alertesArray.length(); ii++) {
                            // The empty default keeps equals() below off null; a failed read shows
                            // as a lone bullet.
                            String alerteStr = "";
                            try {
                                alerteStr = (String)alertesArray.get(ii);
                            } catch (JSONException ignored) {}

                            TextView alerteTextView = new TextView(getActivity());
                            LinearLayout.LayoutParams alerteParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            alerteParams.leftMargin = ICUtils.getValueInDP(getActivity(), 30);
                            alerteParams.rightMargin = ICUtils.getValueInDP(getActivity(), 10);
                            alerteParams.topMargin = ICUtils.getValueInDP(getActivity(), 5);
                            alerteTextView.setLayoutParams(alerteParams);
                            alerteTextView.setGravity(Gravity.LEFT);
                            alerteTextView.setTextColor(getResources().getColor(R.color.general_color_gris_fonce));

                            // Only three alert codes have labels here, and anything else is
                            // printed raw: a code "orage" would render as "• orage".
                            if (alerteStr.equals("neige"))
                                alerteTextView.setText("• " + getString(R.string.neige));
                            else if (alerteStr.equals("pluie"))
                                alerteTextView.setText("• " + getString(R.string.pluie));
                            else if (alerteStr.equals("gel"))
                                alerteTextView.setText("• " + getString(R.string.gel));
                            else
                                alerteTextView.setText("• " + alerteStr);
                            alerteTextView.setTextSize((float)12);

                            mainScrollViewLayout.addView(alerteTextView);
                        }
                    }

                    // Seuils
                    JSONArray seuilsArray = null;
                    try {
                        seuilsArray = notifDict.getJSONArray("seuils");
                    }
                    catch (JSONException ignored) { }

                    // The heading appears whenever "seuils" holds an array, even an empty one.
                    if (seuilsArray != null) {
                        TextView seuilTitleTextView = new TextView(getActivity());
                        LinearLayout.LayoutParams seuilTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        seuilTitleParams.leftMargin = ICUtils.getValueInDP(getActivity(), 15);
                        seuilTitleParams.rightMargin = ICUtils.getValueInDP(getActivity(), 10);
                        seuilTitleParams.topMargin = ICUtils.getValueInDP(getActivity(), 5);
                        seuilTitleTextView.setLayoutParams(seuilTitleParams);
                        seuilTitleTextView.setGravity(Gravity.LEFT);
                        seuilTitleTextView.setTextColor(getResources().getColor(R.color.general_color_gris_fonce));
                        seuilTitleTextView.setText(getString(R.string.les_seuils_depasses) + " : ");
                        seuilTitleTextView.setTextSize((float)12);
                        mainScrollViewLayout.addView(seuilTitleTextView);

                        for (int ii=0; ii < seuilsArray.length(); ii++) {
                            String seuilStr = "";

                            try {
                                seuilStr = (String)seuilsArray.get(ii);
                            }
                            catch (JSONException ignored) {}

                            TextView seuilTextView = new TextView(getActivity());
                            LinearLayout.LayoutParams seuilParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            seuilParams.leftMargin = ICUtils.getValueInDP(getActivity(), 30);
                            seuilParams.rightMargin = ICUtils.getValueInDP(getActivity(), 10);
                            seuilParams.topMargin = ICUtils.getValueInDP(getActivity(), 5);
                            seuilTextView.setLayoutParams(seuilParams);
                            seuilTextView.setGravity(Gravity.LEFT);
                            seuilTextView.setTextColor(getResources().getColor(R.color.general_color_gris_fonce));

                            // Forecast threshold codes differ from the observation ones.
                            // "temperature_inst" and "humidite_inst" use the plain temperature and
                            // humidity labels, "rafale_24h" uses the generic gusts label, and
                            // "pression_inst" uses the mean-pressure label. Unknown codes are
                            // printed raw.
                            if (seuilStr.equals("temperature_inst"))
                                seuilTextView.setText("• " + getString(R.string.temperature));
                            else if (seuilStr.equals("pluie_24h"))
                                seuilTextView.setText("• " + getString(R.string.precipitations_sur_24h));
                            else if (seuilStr.equals("pluie_3h"))
                                seuilTextView.setText("• " + getString(R.string.precipitations_sur_3h));
                            else if (seuilStr.equals("rafale_24h"))
                                seuilTextView.setText("• " + getString(R.string.rafales));
                            else if (seuilStr.equals("humidite_inst"))
                                seuilTextView.setText("• " + getString(R.string.humidite));
                            else if (seuilStr.equals("pression_inst"))
                                seuilTextView.setText("• " + getString(R.string.pression_moyen));
                            else
                                seuilTextView.setText("• " + seuilStr);
                            seuilTextView.setTextSize((float)12);

                            mainScrollViewLayout.addView(seuilTextView);
                        }
                    }

                    // Bouton
                    TextView boutonTextView = new TextView(getActivity());
                    // A fixed 115 by 20 box, sized with the same ICUtils.getValueInDP helper as
                    // the margins and given the app colour and white centred text so it reads as a
                    // button.
                    LinearLayout.LayoutParams boutonParams = new LinearLayout.LayoutParams(ICUtils.getValueInDP(getActivity(), 115), ICUtils.getValueInDP(getActivity(), 20));
                    boutonParams.leftMargin = ICUtils.getValueInDP(getActivity(), 15);
                    boutonParams.topMargin = ICUtils.getValueInDP(getActivity(), 5);
                    boutonTextView.setLayoutParams(boutonParams);
                    boutonTextView.setBackgroundColor(getResources().getColor(R.color.general_color));
                    boutonTextView.setGravity(Gravity.CENTER);
                    boutonTextView.setTextColor(Color.WHITE);
                    boutonTextView.setText(getString(R.string.voir_les_previsions));
                    boutonTextView.setTextSize((float)12);
                    mainScrollViewLayout.addView(boutonTextView);

                    // Anonymous listeners capture only effectively final locals, and notifDict is
                    // reassigned, so this copy fixes the entry that each label opens.
                    final JSONObject notifDictFinal = notifDict;
                    boutonTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // A new ICPrevisionsFragment is built on every tap and given this
                            // instance as fragmentBack.
                            ICPrevisionsFragment tmpFragment = new ICPrevisionsFragment();
                            tmpFragment.fragmentBack = ICPushPrevFragment.this;
                            try {
                                // Each key is read in its own try, so a missing geoid still lets
                                // name be set, and the reverse. A missing key leaves that field at
                                // whatever value ICPrevisionsFragment already holds.
                                tmpFragment.geoid = notifDictFinal.getInt("geoid");
                            } catch (JSONException ignored) {}
                            try {
                                tmpFragment.name = notifDictFinal.getString("name");
                            } catch (JSONException ignored) {}
                            ((ICMainActivity) getActivity()).pushFragment(tmpFragment, true);
                        }
                    });
                }
            }
        }


    }

    /**
     * Resets the host title to the home label when this fragment is destroyed, undoing the
     * notifications title set in initViews.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Titre
        ((ICMainActivity)getActivity()).setTitle(getString(R.string.accueil));
    }
}
