/*
 * Shows a settings screen where the user picks the measurement unit for temperature, visibility,
 * wind, rain and snow, each from a row of radio buttons. The host activity is captured on attach
 * and used by the header's back arrow, whose listener is set again on every resume. Once the view
 * exists, initViews reads each stored unit code from ICAppPreferences, checks the matching button,
 * and then gives every button a listener that writes its own code back when that button becomes
 * checked.
 */
package fr.caldarix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.components.SegmentedGroup;
import fr.caldarix.utils.ICAppPreferences;

public class ICUnitesFragment extends Fragment {

    /**
     * Host activity, cast from the context in onAttach and used only to handle the back arrow.
     */
    private ICMainActivity activity;

    /**
     * Containers for each unit's buttons; initViews looks them up from the inflated layout.
     */
    private SegmentedGroup temperatureSegmented;
    private SegmentedGroup visibiliteSegmented;
    private SegmentedGroup ventSegmented;
    private SegmentedGroup precipitationsSegmented;
    private SegmentedGroup precipitationsSolidesSegmented;

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any host other than
        // ICMainActivity.
        activity = (ICMainActivity) context;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_unites, container, false);
        return view;
    }

    @Override
    public void onResume () {
        super.onResume();
        // onResume runs after onCreateView has returned a view, so the getView() calls inside
        // loadActionBar find the header widgets.
        loadActionBar();
    }

    private void loadActionBar () {
        TextView fragmentTitleTextView = getView().findViewById(R.id.fragmentTitleTextView);
        ImageView backImageView = getView().findViewById(R.id.backImageView);

        // A fresh listener replaces the previous one on each resume, so repeated resumes never
        // stack several handlers on the same arrow.
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Navigation is left to the host activity rather than to the fragment manager.
                activity.back(true);
            }
        });
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This callback comes after onCreateView, so the view tree is in place when initViews
        // searches it.
        initViews();
    }

    public void initViews () {
        TextView temperatureTextView = getView().findViewById(R.id.temperatureTextView);
        TextView visibiliteTextView = getView().findViewById(R.id.visibiliteTextView);
        TextView ventTextView = getView().findViewById(R.id.ventTextView);
        TextView precipitationsTextView = getView().findViewById(R.id.precipitationsTextView);
        TextView precipitationsSolidesTextView = getView().findViewById(R.id.precipitationsSolidesTextView);

        // Each unit has its own row of buttons: three for temperature, visibility and wind, two
        // for rain and snow.
        temperatureSegmented = getView().findViewById(R.id.temperatureSegmented);
        RadioButton temperature1Button = getView().findViewById(R.id.temperature1Button);
        RadioButton temperature2Button = getView().findViewById(R.id.temperature2Button);
        RadioButton temperature3Button = getView().findViewById(R.id.temperature3Button);
        visibiliteSegmented = getView().findViewById(R.id.visibiliteSegmented);
        RadioButton visibilite1Button = getView().findViewById(R.id.visibilite1Button);
        RadioButton visibilite2Button = getView().findViewById(R.id.visibilite2Button);
        RadioButton visibilite3Button = getView().findViewById(R.id.visibilite3Button);
        ventSegmented = getView().findViewById(R.id.ventSegmented);
        RadioButton vent1Button = getView().findViewById(R.id.vent1Button);
        RadioButton vent2Button = getView().findViewById(R.id.vent2Button);
        RadioButton vent3Button = getView().findViewById(R.id.vent3Button);
        precipitationsSegmented = getView().findViewById(R.id.precipitationsSegmented);
        RadioButton precipitations1Button = getView().findViewById(R.id.precipitations1Button);
        RadioButton precipitations2Button = getView().findViewById(R.id.precipitations2Button);
        precipitationsSolidesSegmented = getView().findViewById(R.id.precipitationsSolidesSegmented);
        RadioButton precipitationsSolides1Button = getView().findViewById(R.id.precipitationsSolides1Button);
        RadioButton precipitationsSolides2Button = getView().findViewById(R.id.precipitationsSolides2Button);

        // Declared final so the anonymous listeners below can capture it; the same instance both
        // reads the initial state and saves later choices.
        final ICAppPreferences pref = new ICAppPreferences(getActivity());
        // If the stored code matches none of the tested strings, no button in that row is checked,
        // and the row stays empty until the user taps one. The preference getter is called again
        // for each branch it reaches.
        if (pref.unitTemperature().equals("degC"))      {   temperature1Button.setChecked(true);    }
        else if (pref.unitTemperature().equals("degF")) {   temperature2Button.setChecked(true);    }
        else if (pref.unitTemperature().equals("K"))    {   temperature3Button.setChecked(true);    }

        if (pref.unitVis().equals("km")) {   visibilite1Button.setChecked(true);    }
        else if (pref.unitVis().equals("mi")) {   visibilite2Button.setChecked(true);    }
        else if (pref.unitVis().equals("nq")) {   visibilite3Button.setChecked(true);    }

        if (pref.unitWind().equals("kmh")) {    vent1Button.setChecked(true);   }
        else if (pref.unitWind().equals("ms")) {    vent2Button.setChecked(true);   }
        else if (pref.unitWind().equals("nds")) {   vent3Button.setChecked(true);   }

        // Rain and snow both use the code "in" for inches, but the codes go through separate
        // getters and save methods, so the two settings stay independent.
        if (pref.unitPrec().equals("mm"))       {   precipitations1Button.setChecked(true);     }
        else if (pref.unitPrec().equals("in"))  {   precipitations2Button.setChecked(true);     }

        if (pref.unitSnow().equals("cm"))       {   precipitationsSolides1Button.setChecked(true);      }
        else if (pref.unitSnow().equals("in"))  {   precipitationsSolides2Button.setChecked(true);      }

        // Listeners are attached only after the stored state has been applied, so the setChecked
        // calls above do not trigger saves of values that are already stored. For example, if
        // Celsius is checked and the user taps Fahrenheit, the Fahrenheit callback gets isChecked
        // true and saves "degF". If the group unchecks Celsius, that callback gets isChecked false
        // and saves nothing.
        temperature1Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)      {   pref.saveUnitTemperature("degC");   }
            }
        });
        temperature2Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)      {   pref.saveUnitTemperature("degF");   }
            }
        });
        // Kelvin is stored as "K", the same string the restore step tests for.
        temperature3Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)      {   pref.saveUnitTemperature("K");   }
            }
        });

        // Visibility choices save the same three codes that the restore step compares against:
        // "km", "mi" and "nq".
        visibilite1Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)      {   pref.saveUnitVis("km");   }
            }
        });
        visibilite2Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)      {   pref.saveUnitVis("mi");   }
            }
        });
        visibilite3Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)      {   pref.saveUnitVis("nq");   }
            }
        });
        // Wind speed codes: "kmh", "ms" and "nds". The restore step tests for exactly these
        // strings, so a change on either side must be made on both.
        vent1Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)      {   pref.saveUnitWind("kmh");   }
            }
        });
        vent2Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)      {   pref.saveUnitWind("ms");   }
            }
        });
        vent3Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)      {   pref.saveUnitWind("nds");   }
            }
        });

        // Rain has only two choices, "mm" and "in", which match the two branches of the restore
        // step.
        precipitations1Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)      {   pref.saveUnitPrec("mm");   }
            }
        });
        precipitations2Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)      {   pref.saveUnitPrec("in");   }
            }
        });

        // Snow saves "cm" or "in". Only a change to checked is written, so an unchecking event
        // never overwrites the stored choice.
        precipitationsSolides1Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)      {   pref.saveUnitSnow("cm");   }
            }
        });
        precipitationsSolides2Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)      {   pref.saveUnitSnow("in");   }
            }
        });
    }
}
