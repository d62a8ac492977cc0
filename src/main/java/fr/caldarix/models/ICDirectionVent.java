/*
 * Supplies the fixed list of eight wind directions as label/value pairs. Each entry carries a
 * display label read from the app's string resources, so it follows the device language, and a
 * constant value string that is the same in every language. The static factory builds fresh
 * objects on each call; the getters and setters only hold the two strings.
 */
package fr.caldarix.models;

import android.content.Context;

import fr.caldarix.R;

import java.util.ArrayList;

/**
 * Represent a DirectionVent in the app.
 *
 */
public class ICDirectionVent {

    /**
     * Localized text read from a string resource by the factory; null until setLibelle is called.
     */
    private String libelle;
    private String value;

    /**
     * Returns an arrayList of ICDirectionVent
     *
     * @param context The app context.
     * @return An arraylist of DirectionVent
     */
    public static ArrayList<ICDirectionVent> getDIrectionVent(Context context) {
        ArrayList<ICDirectionVent> array = new ArrayList<>();
        // Entries are added in the order Nord, Nord-Est, Est, Sud-Est, Sud, Sud-Ouest, Ouest,
        // Nord-Ouest, so index 0 holds value "Nord" and index 7 holds "Nord-Ouest".
        ICDirectionVent directionVent = new ICDirectionVent();
        directionVent.setLibelle(context.getString(R.string.nord));
        directionVent.setValue("Nord");
        array.add(directionVent);

        // A new instance is needed before each add because the list keeps references. Reusing and
        // resetting one object would leave all eight entries showing the last label and value.
        directionVent = new ICDirectionVent();
        directionVent.setLibelle(context.getString(R.string.nord_est));
        directionVent.setValue("Nord-Est");
        array.add(directionVent);

        directionVent = new ICDirectionVent();
        directionVent.setLibelle(context.getString(R.string.est));
        directionVent.setValue("Est");
        array.add(directionVent);

        directionVent = new ICDirectionVent();
        directionVent.setLibelle(context.getString(R.string.sud_est));
        directionVent.setValue("Sud-Est");
        array.add(directionVent);

        directionVent = new ICDirectionVent();
        directionVent.setLibelle(context.getString(R.string.sud));
        directionVent.setValue("Sud");
        array.add(directionVent);

        directionVent = new ICDirectionVent();
        directionVent.setLibelle(context.getString(R.string.sud_ouest));
        directionVent.setValue("Sud-Ouest");
        array.add(directionVent);

        directionVent = new ICDirectionVent();
        directionVent.setLibelle(context.getString(R.string.ouest));
        directionVent.setValue("Ouest");
        array.add(directionVent);

        directionVent = new ICDirectionVent();
        directionVent.setLibelle(context.getString(R.string.nord_ouest));
        directionVent.setValue("Nord-Ouest");
        array.add(directionVent);

        return  array;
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
}
