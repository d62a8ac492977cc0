/*
 * Builds a scrolling list of observation notifications from the JSON held in resultFlux. When the
 * activity is created, initViews reads data.notification and handles each entry object in turn.
 * For each one it appends to mainScrollViewLayout a station-name line, an optional alerts block,
 * an optional exceeded-thresholds block and a tappable "see readings" label, indented 10, 15 and
 * 30 units to show nesting. Tapping the label pushes ICDetailStationFragment for that entry's
 * station, with this fragment passed along as fragmentBackPush. The host must be an
 * ICMainActivity, because onAttach casts to it and the back arrow, title changes and navigation
 * all go through it.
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
import fr.caldarix.models.ICCarteStation;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.utils.ICUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICPushObservationFragment extends Fragment {
    /**
     * Notification payload, read once by initViews. It must be assigned before onActivityCreated;
     * if it is still null then, no rows are built and only the title changes.
     */
    public ICResultFlux resultFlux;

    /**
     * Host cached in onAttach so the back-arrow listener can call back(true) on it directly.
     */
    private ICMainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any activity that is
        // not an ICMainActivity.
        this.activity = (ICMainActivity) context;
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view itself; the
     * rows are added later by initViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_push_obs, container, false);
    }

    /**
     * Runs after onCreateView, so getView() already returns the inflated layout that initViews
     * searches by id.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // resultFlux is read at this point, so a later change to that field does not show until
        // initViews runs again.
        this.initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the back listener again on every resume; setting it a second time replaces the
        // earlier listener rather than adding another.
        this.loadActionBar();
    }

    /**
     * Needs the inflated view, so it must not run before onCreateView. It finds the header's back
     * arrow and sends its taps to the cached host.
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
     * Turns resultFlux.getData().notification, an array of objects, into views appended in array
     * order. Every JSON lookup is guarded, so a missing key only drops its own part: no array
     * means no rows, and a missing alerts or seuils key hides that block. Views are only appended
     * and never cleared, so calling this twice on the same view would show every row twice.
     */
    public void initViews() {
        // titre
        ((ICMainActivity)getActivity()).setTitle(getString(R.string.notifications));

        TextView titreTextView = this.getView().findViewById(R.id.titreTextView);

        LinearLayout mainScrollViewLayout = this.getView().findViewById(R.id.mainScrollViewLayout);

        JSONArray notifications = null;

        try {
            // A null resultFlux leaves notifications null. So does a payload with no
            // "notification" array, through the empty catch below.
            if (resultFlux != null)
                notifications = resultFlux.getData().getJSONArray("notification");
        }
        catch (JSONException ignored) {}

        if (notifications != null) {
            for (int i=0; i < notifications.length(); i++) {
                // Declared outside the try so that a failed lookup leaves it null; the check below
                // then skips that entry without affecting the others.
                JSONObject notifDict = null;
                try {
                    notifDict = (JSONObject)notifications.get(i);
                }
                catch (JSONException e) {}

                if (notifDict != null) {
                    // Station name
                    TextView stanameTextView = new TextView(getActivity());
                    LinearLayout.LayoutParams staParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The station name sits 10 units in, the alert and threshold headings 15, and
                    // their items 30, which gives the list its visual nesting.
                    staParams.leftMargin = ICUtils.getValueInDP(getActivity(), 10);
                    staParams.rightMargin = ICUtils.getValueInDP(getActivity(), 10);
                    staParams.topMargin = ICUtils.getValueInDP(getActivity(), 5);
                    stanameTextView.setLayoutParams(staParams);
                    stanameTextView.setGravity(Gravity.LEFT);
                    stanameTextView.setTextColor(getResources().getColor(R.color.general_color_gris_fonce));
                    try {
                        // If the entry has no "staname", the exception is swallowed and the line
                        // is still added, with empty text.
                        stanameTextView.setText(notifDict.getString("staname"));
                    } catch (JSONException ignored) {}
                    stanameTextView.setTextSize((float)14);
                    // Each view goes straight into the container, so the screen order is the loop
                    // order: name, alerts, thresholds, button, then the next entry.
                    mainScrollViewLayout.addView(stanameTextView);

                    // Alertes
                    JSONArray alertesArray = null;
                    try {
                        alertesArray = notifDict.getJSONArray("alerts");
                    }
                    catch (JSONException ignored) { }

                    // A present but empty alerts array still shows the alerts heading, with
                    // nothing under it.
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

                        // One line per alert in array order; there is no de-duplication, so a
                        // repeated code appears twice.
                        for (int ii=0; ii < alertesArray.length(); ii++) {
                            // Defaults to the empty string so that equals() below never runs on
                            // null when a lookup fails; an empty value reaches the last branch and
                            // shows as a bare bullet.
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

                            // Known alert codes are replaced by their localized label, and any
                            // other code is shown raw, so a code "vent" would render as "• vent".
                            // A new alert type needs both a branch here and a string resource.
                            if (alerteStr.equals("neige"))
                                alerteTextView.setText("• " + getString(R.string.neige));
                            else if (alerteStr.equals("orage"))
                                alerteTextView.setText("• " + getString(R.string.orage));
                            else if (alerteStr.equals("grele"))
                                alerteTextView.setText("• " + getString(R.string.grele));
                            else if (alerteStr.equals("gresil"))
                                alerteTextView.setText("• " + getString(R.string.gresil));
                            else if (alerteStr.equals("brouillard"))
                                alerteTextView.setText("• " + getString(R.string.brouillard));
                            else if (alerteStr.equals("brouillardgivrant"))
                                alerteTextView.setText("• " + getString(R.string.brouillard_givrant));
                            else if (alerteStr.equals("pluieforte"))
                                alerteTextView.setText("• " + getString(R.string.pluie_forte));
                            else if (alerteStr.equals("tornade"))
                                alerteTextView.setText("• " + getString(R.string.tornade));
                            else if (alerteStr.equals("tuba"))
                                alerteTextView.setText("• " + getString(R.string.tuba));
                            else if (alerteStr.equals("pluieneige"))
                                alerteTextView.setText("• " + getString(R.string.pluie_neige));
                            else if (alerteStr.equals("pluieverglacante"))
                                alerteTextView.setText("• " + getString(R.string.pluie_verglacante));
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

                    // Same rule as for alerts: the heading appears whenever the key holds an
                    // array, even an empty one.
                    if (seuilsArray != null) {
                        TextView seuilTitleTextView = new TextView(getActivity());
                        LinearLayout.LayoutParams seuilTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        seuilTitleParams.leftMargin = ICUtils.getValueInDP(getActivity(), 15);
                        seuilTitleParams.rightMargin = ICUtils.getValueInDP(getActivity(), 10);
                        seuilTitleParams.topMargin = ICUtils.getValueInDP(getActivity(), 5);
                        seuilTitleTextView.setLayoutParams(seuilTitleParams);
                        seuilTitleTextView.setGravity(Gravity.LEFT);
                        seuilTitleTextView.setTextColor(getResources().getColor(R.color.general_color_gris_fonce));
                        // Unlike the alerts heading, this one gets " : " appended after the
                        // localized text.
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

                            // Maps observation threshold codes to quantity labels; for example,
                            // "pluie_1h" becomes the one-hour precipitation label. Unknown codes
                            // fall back to the raw code after the bullet.
                            if (seuilStr.equals("temperature"))
                                seuilTextView.setText("• " + getString(R.string.temperature));
                            else if (seuilStr.equals("humidite"))
                                seuilTextView.setText("• " + getString(R.string.humidite));
                            else if (seuilStr.equals("pluie_1h"))
                                seuilTextView.setText("• " + getString(R.string.precipitations_sur_1h));
                            else if (seuilStr.equals("pluie_24h"))
                                seuilTextView.setText("• " + getString(R.string.precipitations_sur_24h));
                            else if (seuilStr.equals("rafales"))
                                seuilTextView.setText("• " + getString(R.string.rafales));
                            else if (seuilStr.equals("vent_moyen"))
                                seuilTextView.setText("• " + getString(R.string.vent_moyen));
                            else if (seuilStr.equals("pression"))
                                seuilTextView.setText("• " + getString(R.string.pression));
                            else
                                seuilTextView.setText("• " + seuilStr);
                            seuilTextView.setTextSize((float)12);

                            mainScrollViewLayout.addView(seuilTextView);
                        }
                    }

                    // Bouton
                    TextView boutonTextView = new TextView(getActivity());
                    // A fixed 115 by 20 box that acts as a button, sized with the same
                    // ICUtils.getValueInDP helper as the margins. It has no right margin because
                    // it does not span the full width.
                    LinearLayout.LayoutParams boutonParams = new LinearLayout.LayoutParams(ICUtils.getValueInDP(getActivity(), 115), ICUtils.getValueInDP(getActivity(), 20));
                    boutonParams.leftMargin = ICUtils.getValueInDP(getActivity(), 15);
                    boutonParams.topMargin = ICUtils.getValueInDP(getActivity(), 5);
                    boutonTextView.setLayoutParams(boutonParams);
                    boutonTextView.setBackgroundColor(getResources().getColor(R.color.general_color));
                    boutonTextView.setGravity(Gravity.CENTER);
                    boutonTextView.setTextColor(Color.WHITE);
                    boutonTextView.setText(getString(R.string.voir_les_releves));
                    boutonTextView.setTextSize((float)12);
                    mainScrollViewLayout.addView(boutonTextView);

                    // An anonymous listener can capture only effectively final locals, and
                    // notifDict is reassigned after it is declared. This copy therefore fixes, for
                    // each row's label, the entry it opens.
                    final JSONObject notifDictFinal = notifDict;
                    boutonTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Created at click time rather than when the row is built, so each tap
                            // gets a fresh ICCarteStation that carries only the station id.
                            ICCarteStation carteStation = new ICCarteStation();
                            try {
                                // If the "station" key is missing, the id is left unset and the
                                // detail screen is still pushed.
                                carteStation.setIdGetStation(notifDictFinal.getString("station"));
                            } catch (JSONException ignored) {}

                            ICDetailStationFragment tmpFragment = new ICDetailStationFragment();
                            tmpFragment.carteStation = carteStation;
                            // Gives the detail screen this instance in fragmentBackPush and the
                            // time of the tap in lastDate, then asks the host to push it.
                            tmpFragment.fragmentBackPush = ICPushObservationFragment.this;
                            tmpFragment.lastDate = new Date();
                            ((ICMainActivity) getActivity()).pushFragment(tmpFragment, true);
                        }
                    });
                }
            }
        }


    }

    /**
     * When the fragment is destroyed, the host title goes back to the home label, undoing the
     * notifications title set in initViews.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Titre
        ((ICMainActivity)getActivity()).setTitle(getString(R.string.accueil));
    }

}
