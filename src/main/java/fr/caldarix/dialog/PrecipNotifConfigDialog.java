/*
 * Asks when to alert for precipitation: a slider picks a radius in 5 km steps and a three-button
 * radio group picks a level 0, 1 or 2, stored in duration. Presets and the opt-out button work as
 * in the lightning dialog, but edit mode is chosen by params being non-null rather than by a flag.
 * Save with add_ville calls ajoutVilleEtape3 with 1. With params, it writes the level into
 * radar_intensite and the radius into radar_radius. Otherwise it calls updateRadarParams.
 */
package fr.caldarix.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import fr.caldarix.R;
import fr.caldarix.fragments.ICNotificationsV3Fragment;
import fr.caldarix.models.ICVillesRadarFoudre;

public class PrecipNotifConfigDialog extends DialogFragment {

    public ICNotificationsV3Fragment fragment;
    public int radius = -1;
    /**
     * Despite its name, this holds the radio level 0, 1 or 2, not a time; -1 means no preset.
     */
    public int duration = -1;
    public boolean afficher_non = false;
    public boolean add_ville = false;
    public ICVillesRadarFoudre params; //en cas de modification de paramètres

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        builder.setTitle("Quand faut-il vous alerter en cas de précipitations ?");
        builder.setPositiveButton("Enregistrer", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // add_ville is tested first, so a params object set alongside it is ignored.
                if(add_ville == true){
                    fragment.ajoutVilleEtape3(radius, duration, 1);
                }else if(params != null){
                    // The radar flag is not written here; only the opt-out button writes it,
                    // setting it to 0.
                    params.radar_intensite = duration;
                    params.radar_radius = radius;
                    fragment.modifVilleEtape2(params);
                }else{
                    fragment.updateRadarParams(radius, duration);
                }
            }
        });

        if(afficher_non) {
            builder.setNegativeButton("Ne pas être notifié de précipitations", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    if (add_ville == true){
                        fragment.ajoutVilleEtape3(radius, duration, 0);
                    }else if(params != null){
                        // Only the radar flag is cleared; the radius and level fields in params
                        // keep their previous values.
                        params.radar = 0;
                        fragment.modifVilleEtape2(params);
                    }
                }
            });
        }

        //on doit setz une vue
        View view = inflater.inflate(R.layout.dialog_precip, null);
        builder.setView(view);

        SeekBar seekBar = (SeekBar) view.findViewById(R.id.precipSeekBar);
        final TextView txt = (TextView) view.findViewById(R.id.precipSeekBarTextView);
        seekBar.setMax(150); //le pas est de 5 donc ce chiffre doit être un multiple de 5 pour avoir la meme taille de slider pour chaque pas de 5 (10,15,20 etc)

        if(radius >= 0) {
            seekBar.setProgress(radius);
            txt.setText(radius + " km");
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Uses the same rounding as the lightning radius. For example, i=13 gives 2.6,
                // rounded to 3, so 15 km; any i below 3 ends at 1 km.
                int rest = Math.round((float) i / 5);
                int progress = Math.max(1,rest * 5);

                txt.setText(progress+" km");
                radius = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        RadioGroup group = (RadioGroup) view.findViewById(R.id.precipRadioGroup);
        // Ticks the button matching a preset level. Any other value, such as the default -1,
        // leaves no button checked. This runs before the listener is attached, so it triggers no
        // callback.
        if(duration == 0){
            ((RadioButton)view.findViewById(R.id.precip0)).setChecked(true);
        }else if(duration == 1){
            ((RadioButton)view.findViewById(R.id.precip1)).setChecked(true);
        }else if(duration == 2){
            ((RadioButton)view.findViewById(R.id.precip2)).setChecked(true);
        }

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps each button id to its level; an id outside the three leaves duration
                // unchanged.
                if(checkedId == R.id.precip0){
                    duration = 0;
                }else if(checkedId == R.id.precip1){
                    duration = 1;
                }else if(checkedId == R.id.precip2){
                    duration = 2;
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
