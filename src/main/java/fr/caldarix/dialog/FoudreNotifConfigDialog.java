/*
 * Asks when to alert for lightning, using two sliders: a distance snapped to 5 km steps and a
 * duration snapped to 10-minute steps. It forwards the chosen values to the notifications
 * fragment. Before showing it, the caller sets the public fields: non-negative radius and duration
 * preset the sliders, add_ville or modif_ville choose what Save calls, params is the city record
 * to edit, and afficher_non adds an opt-out button. The sliders write straight into radius and
 * duration, so the buttons send the last value moved to, or the preset if that slider was never
 * touched.
 */
package fr.caldarix.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import fr.caldarix.R;
import fr.caldarix.fragments.ICNotificationsV3Fragment;
import fr.caldarix.models.ICVillesRadarFoudre;

public class FoudreNotifConfigDialog extends DialogFragment {

    /**
     * Must be set before either button is pressed, since both call into it.
     */
    public ICNotificationsV3Fragment fragment;
    /**
     * -1 means no preset: the slider is left at its default position and the value stays -1 until
     * the slider moves.
     */
    public int radius = -1;
    public int duration = -1;
    public boolean add_ville = false;
    public boolean afficher_non = false;
    public ICVillesRadarFoudre params;
    public boolean modif_ville = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        builder.setTitle("Quand faut-il vous alerter pour la foudre ?");
        builder.setPositiveButton("Enregistrer", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // add_ville is tested before modif_ville, so it wins when both are set. With
                // neither flag, only the global lightning settings are updated. The third argument
                // 1 means alert on.
                if(add_ville == true){
                    fragment.ajoutVilleEtape2(radius, duration, 1);
                }else if(modif_ville == true){
                    // Writes into the caller's params object before passing it on, so params must
                    // be non-null whenever modif_ville is set.
                    params.foudre_radius = radius;
                    params.foudre_duration= duration;
                    params.foudre = 1;
                    fragment.modifVilleEtape1(params);
                }else{
                    fragment.updateFoudreParams(radius, duration);
                }
            }
        });

        // The opt-out button is only added when afficher_non is set before the dialog is created.
        if(afficher_non) {
            builder.setNegativeButton("Ne pas alerter pour la foudre", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // The third argument 0 means no lightning alert. With neither flag set, this
                    // button only closes the dialog.
                    if (add_ville == true) {
                        fragment.ajoutVilleEtape2(radius, duration, 0);
                    } else if (modif_ville == true) {
                        params.foudre_radius = radius;
                        params.foudre_duration = duration;
                        params.foudre = 0;
                        fragment.modifVilleEtape1(params);
                    }
                }
            });
        }
        //on doit setz une vue
        View view = inflater.inflate(R.layout.dialog_foudre, null);
        builder.setView(view);

        //gestion de la SeekBar
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.foudreSeekBar);
        final TextView txt = (TextView) view.findViewById(R.id.foudreSeekBarTextView);
        seekBar.setMax(150); //le pas est de 5 donc ce chiffre doit être un multiple de 5 pour avoir la meme taille de slider pour chaque pas de 5 (10,15,20 etc)

        // The preset is applied before the listener is attached, so the label shows the raw value,
        // not the snapped one.
        if(radius >= 0) {
            seekBar.setProgress(radius);
            txt.setText(radius + " km");
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Snaps to the nearest multiple of 5 with a floor of 1. For example, i=7 gives
                // 1.4, rounded to 1, so 5 km; i from 0 to 2 rounds to 0, and the floor makes it 1
                // km; i=150 gives 150 km.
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

        SeekBar seekBar2 = (SeekBar) view.findViewById(R.id.foudreImpactSeekBar);
        final TextView txt2 = (TextView) view.findViewById(R.id.impactFoudreTextView);
        // The duration is in minutes, so 1440 caps it at 24 hours.
        seekBar2.setMax(1440); //One day
        if(duration >= 0) {
            seekBar2.setProgress(duration);
            txt2.setText(duration+" mn");
        }

        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Snaps to the nearest 10 minutes with a floor of 5. For example, i=4 rounds to 0,
                // so 5 mn; i=87 gives 90, shown as 1h30mn; i=120 gives 120, shown as 2 h with no
                // minutes part.
                int rest = Math.round((float) i / 10);
                int progress = Math.max(5,rest *10);
                if(progress >= 60){ //une heure
                    int hours = progress / 60;
                    int minutes = progress - (60 * hours);
                    if(minutes > 0) {
                        txt2.setText(hours + "h" + minutes + "mn");
                    }else{
                        txt2.setText(hours + " h");
                    }
                }else{
                    txt2.setText(progress + " mn");
                }
                duration = progress;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
