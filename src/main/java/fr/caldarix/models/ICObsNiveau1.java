/*
 * Provides the fixed list of six observation categories, each with a numeric id, a display label
 * read from string resources and a constant uppercase value. Each entry also carries a selected
 * flag and a string-to-string map. The static factory builds new objects on every call, so
 * selection state set on one list does not carry into the next.
 */
package fr.caldarix.models;

import android.content.Context;

import fr.caldarix.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represent an ObsNiveau1 in the app. It characterized by an id, a libelle,
 * a value, a selected boolean and a dictionnary.
 *
 */
public class ICObsNiveau1 {

    private String libelle;
    private String value;
    /**
     * Starts false for every entry the factory creates.
     */
    private boolean selected;
    private int idObsNiveau1;
    /**
     * Created empty in the constructor, so each instance has its own map and getDictionnary
     * returns non-null unless setDictionnary was given null.
     */
    private HashMap<String, String> dictionnary;

    public ICObsNiveau1() {
        dictionnary = new HashMap<String, String>();
    }

    /**
     * Give an array of ObsNiveau1
     *
     * @param context the app context.
     * @return ArrayList<ICObsNiveau1> The array of ICObsNiveau1.
     */
    public static ArrayList<ICObsNiveau1> getArrayOfNiveau1(Context context) {

        ArrayList<ICObsNiveau1> arrayOfNiveau1 = new ArrayList<ICObsNiveau1>();

        // Ids run from 1 to 6 in list order, so an entry's id equals its index plus one; for
        // example, index 2 holds id 3 with value ORAGE.
        ICObsNiveau1 niveau1 = new ICObsNiveau1();
        niveau1.setIdObsNiveau1(1);
        niveau1.setLibelle(context.getString(R.string.clair_a_couvert));
        niveau1.setValue("PEUNUAGEUX");
        arrayOfNiveau1.add(niveau1);

        // A fresh instance is needed for each entry because the list stores references; reusing
        // one object would make all six entries identical.
        niveau1 = new ICObsNiveau1();
        niveau1.setIdObsNiveau1(2);
        niveau1.setLibelle(context.getString(R.string.pluie));
        niveau1.setValue("PLUIE");
        arrayOfNiveau1.add(niveau1);

        niveau1 = new ICObsNiveau1();
        niveau1.setIdObsNiveau1(3);
        niveau1.setLibelle(context.getString(R.string.orage));
        niveau1.setValue("ORAGE");
        arrayOfNiveau1.add(niveau1);

        niveau1 = new ICObsNiveau1();
        niveau1.setIdObsNiveau1(4);
        niveau1.setLibelle(context.getString(R.string.neige));
        niveau1.setValue("NEIGE");
        arrayOfNiveau1.add(niveau1);

        niveau1 = new ICObsNiveau1();
        niveau1.setIdObsNiveau1(5);
        niveau1.setLibelle(context.getString(R.string.brouillard));
        niveau1.setValue("BROUILLARD");
        arrayOfNiveau1.add(niveau1);

        niveau1 = new ICObsNiveau1();
        niveau1.setIdObsNiveau1(6);
        niveau1.setLibelle(context.getString(R.string.verglas_glace_au_sol));
        niveau1.setValue("GLACE");
        arrayOfNiveau1.add(niveau1);

        return arrayOfNiveau1;
    }

    public int getIdObsNiveau1() {
        return idObsNiveau1;
    }

    public void setIdObsNiveau1(int idObsNiveau1) {
        this.idObsNiveau1 = idObsNiveau1;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public HashMap<String, String> getDictionnary() {
        return dictionnary;
    }

    public void setDictionnary(HashMap<String, String> dictionnary) {
        this.dictionnary = dictionnary;
    }
}
