/*
 * Lets the user tick one or more departments in a multi-choice list and hands the ticked list
 * positions back to the notifications fragment. Callers call setDepartements, then
 * setDefaultchecked, then setFragmentInstance before showing it, because setDefaultchecked sizes
 * its array from the labels built by setDepartements. selectedItems holds positions in dptList,
 * not department objects. Each tick or untick updates it at once, so OK passes the current set to
 * updateDepts.
 */
package fr.caldarix.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import fr.caldarix.fragments.ICNotificationsV3Fragment;
import fr.caldarix.models.ICDepartement;

import java.util.ArrayList;

public class DepartementsDialog extends DialogFragment {

    /**
     * Receives the result when OK is pressed, so it must be set before the user can confirm.
     */
    ICNotificationsV3Fragment frag;
    private ArrayList<ICDepartement> dptList;
    private CharSequence[] dptListText;
    private boolean[] defCheck;
    public ArrayList<Integer> selectedItems = new ArrayList<Integer>();

    /**
     * Copies each name in list order, so label k in the dialog is dptList.get(k) and the positions
     * in selectedItems map straight back to dptList.
     */
    public void setDepartements(ArrayList<ICDepartement> dptList){
        this.dptList = dptList;
        dptListText = new CharSequence[this.dptList.size()];
        int k = 0;
        for(ICDepartement dpt : this.dptList){
            dptListText[k] = dpt.getNom();
            k++;
        }
    }

    /**
     * A position i is pre-ticked and added to selectedItems only when dptPref contains i. For
     * example, with three labels and dptPref [0, 2], defCheck becomes {true, false, true} and
     * selectedItems gets 0 and 2.
     */
    public void setDefaultchecked(ArrayList<Integer> dptPref){
        //Attention dptPref contient des index/emplacement !!!
        defCheck = new boolean[dptListText.length];
        for(int i=0; i<dptListText.length; i++){
            if(dptPref.contains(i)){
                defCheck[i] = true;
                selectedItems.add(i);
            }else{
                defCheck[i] = false;
            }
        }
    }

    public void setFragmentInstance(ICNotificationsV3Fragment fragment){
        this.frag = fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choisissez un ou plusieurs départements")
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Sends positions, not department identifiers; the fragment has to map them back
                // through its own list.
                frag.updateDepts(selectedItems);
            }
        })
        .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        }).setMultiChoiceItems(dptListText, defCheck, new DialogInterface.OnMultiChoiceClickListener() {
            // Keeps selectedItems in step with the ticks. Integer.valueOf makes remove drop the
            // matching value instead of the element at index which.
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    // If the user checked the item, add it to the selected items
                    selectedItems.add(which);
                } else{
                    // Else, if the item is already in the array, remove it
                    selectedItems.remove(Integer.valueOf(which));
                }
            }
        });
        return builder.create();
    }
}
