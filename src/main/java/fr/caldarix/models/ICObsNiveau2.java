/*
 * Builds the fixed option lists for a second level of weather observation. Each static factory
 * creates one new ArrayList of ICObsNiveau2 entries. Each entry carries a numeric id, a display
 * label resolved through the Context's string resources, a value code and an image name. Only the
 * first entry of each list gets a section label; the later ones leave it null, so the header
 * appears once per list. Some lists flag every entry as a checkbox, and the rest leave that flag
 * false; no factory touches the selected flag or the dictionary.
 */
package fr.caldarix.models;

import android.content.Context;

import fr.caldarix.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One option in a list: a plain mutable bean with no equals or hashCode, so two entries built with
 * the same fields are still distinct objects in collections.
 */
public class ICObsNiveau2 {
    
    /**
     * Position within its list, starting at 1 in every factory. Ids repeat across lists, so an id
     * identifies an entry only together with the list it came from.
     */
    private int idObsNiveau2;
    /**
     * value is the code a picked entry stands for. image holds a name string, not a resource id,
     * so whoever displays it must resolve it. Several entries share one name: "pluie_forte"
     * appears twice in the rain list and once in the detail list.
     */
    private String libelle, value, sectionLibelle, image;
    /**
     * Both start false. Only setCheckbox calls in the factories below turn isCheckbox on, and
     * nothing here sets selected.
     */
    private boolean selected, isCheckbox;
    /**
     * Each instance starts with its own empty map.
     */
    private HashMap<String, String> dictionnary = new HashMap<>();
    
    /**
     * Clear-to-overcast sky options, ids 1 to 6. Here value and image are the same word for every
     * entry, unlike the precipitation lists, where value is a signed level.
     */
    public static ArrayList<ICObsNiveau2> getArrayOfNiveau2PeuNuageux(Context context) {
        
        ArrayList<ICObsNiveau2> arr = new ArrayList<ICObsNiveau2>();
        
        ICObsNiveau2 ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x001);
        // This is the only section label set without the trailing " :" that the other headers get.
        ob.setSectionLibelle(context.getString(R.string.beau_a_peu_nuageux));
        ob.setLibelle(context.getString(R.string.ciel_clair));
        ob.setValue("soleil");
        ob.setImage("soleil");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x002);
        ob.setLibelle(context.getString(R.string.ciel_voile));
        ob.setValue("voile");
        ob.setImage("voile");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x003);
        ob.setLibelle(context.getString(R.string.peu_nuageux));
        ob.setValue("nuageux");
        ob.setImage("nuageux");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x004);
        ob.setLibelle(context.getString(R.string.nuageux));
        ob.setValue("eclaircies");
        ob.setImage("eclaircies");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x005);
        ob.setLibelle(context.getString(R.string.tres_nuageux));
        ob.setValue("nuage2");
        ob.setImage("nuage2");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x006);
        ob.setLibelle(context.getString(R.string.couvert));
        ob.setValue("nuage3");
        ob.setImage("nuage3");
        arr.add(ob);
        
        return arr;
    }
    
    /**
     * Rain options, ids 1 to 5. value is a signed level written as a string that skips zero: -3,
     * -2, -1, then 1, 2. Ordering by value needs parsing, because string order puts "-1" before
     * "-3".
     */
    public static ArrayList<ICObsNiveau2> getArrayOfNiveau2Pluie(Context context) {
        
        ArrayList<ICObsNiveau2> arr = new ArrayList<ICObsNiveau2>();
        
        ICObsNiveau2 ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x001);
        // The " :" is appended after the resource lookup, so the header ends with it in every
        // locale.
        ob.setSectionLibelle(context.getString(R.string.pluie) + " :");
        ob.setLibelle(context.getString(R.string.fortes_averses_de_pluie));
        ob.setValue("-3");
        ob.setImage("pluie_forte");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x002);
        ob.setLibelle(context.getString(R.string.bruine_forte));
        ob.setValue("-2");
        ob.setImage("bruine_forte");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x003);
        ob.setLibelle(context.getString(R.string.pluie_bruine_faible));
        ob.setValue("-1");
        ob.setImage("averse_faible");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x004);
        ob.setLibelle(context.getString(R.string.pluie_moderee));
        ob.setValue("1");
        ob.setImage("pluie_moderee");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x005);
        ob.setLibelle(context.getString(R.string.pluie_continue_forte));
        ob.setValue("2");
        ob.setImage("pluie_forte");
        arr.add(ob);
        
        return arr;
    }
    
    /**
     * Two extra flags, both shown as checkboxes. Both use value "1", so the value alone cannot
     * tell them apart, and callers need the id or the position.
     */
    public static ArrayList<ICObsNiveau2> getArrayOfNiveau2PluieDetail(Context context) {
        
        ArrayList<ICObsNiveau2> arr = new ArrayList<ICObsNiveau2>();
        
        ICObsNiveau2 ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x001);
        ob.setCheckbox(true);
        ob.setSectionLibelle(context.getString(R.string.informations_complementaires));
        // This label is a fixed literal rather than a resource lookup, so it does not follow the
        // device locale as the other labels do.
        ob.setLibelle("Pluie abondante");
        ob.setValue("1");
        ob.setImage("pluie_forte");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x002);
        ob.setCheckbox(true);
        ob.setLibelle(context.getString(R.string.inondations_en_cours));
        ob.setValue("1");
        ob.setImage("inondation");
        arr.add(ob);
        return arr;
    }
    
    /**
     * Thunderstorm options, ids 1 to 7. The first six carry signed levels -3 to 3 without zero.
     * The seventh carries the non-numeric code "GRESIL", so a caller that parses value as a number
     * must handle that entry apart.
     */
    public static ArrayList<ICObsNiveau2> getArrayOfNiveau2Orage(Context context) {
        
        ArrayList<ICObsNiveau2> arr = new ArrayList<ICObsNiveau2>();
        
        ICObsNiveau2 ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x001);
        ob.setSectionLibelle(context.getString(R.string.orage) + " :");
        ob.setLibelle(context.getString(R.string.foudre_sans_tonnerre));
        ob.setValue("-3");
        ob.setImage("orage_faible");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x002);
        ob.setLibelle(context.getString(R.string.foudre_tres_frequente));
        ob.setValue("-2");
        ob.setImage("orage_fort");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x003);
        ob.setLibelle(context.getString(R.string.cumulonimbus_visible_seulement));
        ob.setValue("-1");
        ob.setImage("cumulo");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x004);
        ob.setLibelle(context.getString(R.string.orage_faible_tonnerre));
        ob.setValue("1");
        ob.setImage("orage_faible");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x005);
        ob.setLibelle(context.getString(R.string.orage_modere));
        ob.setValue("2");
        ob.setImage("orage_modere");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x006);
        ob.setLibelle(context.getString(R.string.orage_fort_violent));
        ob.setValue("3");
        ob.setImage("orage_fort");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x007);
        ob.setLibelle(context.getString(R.string.gresil_seul));
        ob.setValue("GRESIL");
        ob.setImage("gresil");
        arr.add(ob);
        
        return arr;
    }
    
    /**
     * Snow options with levels -2, -1, 1, 2, 3. There is no -3 here, so the level range differs
     * from the rain and storm lists.
     */
    public static ArrayList<ICObsNiveau2> getArrayOfNiveau2Neige(Context context) {
        
        ArrayList<ICObsNiveau2> arr = new ArrayList<ICObsNiveau2>();
        
        ICObsNiveau2 ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x001);
        ob.setSectionLibelle(context.getString(R.string.neige) + " :");
        ob.setLibelle(context.getString(R.string.fortes_averses_de_neige));
        ob.setValue("-2");
        ob.setImage("bneige");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x002);
        ob.setLibelle(context.getString(R.string.pluie_et_neige_melees));
        ob.setValue("-1");
        ob.setImage("neige_fond");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x003);
        ob.setLibelle(context.getString(R.string.chute_de_neige_continue_faible));
        ob.setValue("1");
        ob.setImage("neige_faible");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x004);
        ob.setLibelle(context.getString(R.string.chute_de_neige_continue_moderee));
        ob.setValue("2");
        ob.setImage("neige_moderee");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x005);
        ob.setLibelle(context.getString(R.string.chute_de_neige_continue_forte));
        ob.setValue("3");
        ob.setImage("neige_forte");
        arr.add(ob);
        
        return arr;
    }
    
    /**
     * Fog options with only two levels, -1 and 1.
     */
    public static ArrayList<ICObsNiveau2> getArrayOfNiveau2Brouillard(Context context) {
        
        ArrayList<ICObsNiveau2> arr = new ArrayList<ICObsNiveau2>();
        
        ICObsNiveau2 ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x001);
        ob.setSectionLibelle(context.getString(R.string.brouillard) + " :");
        ob.setLibelle(context.getString(R.string.le_brouillard_est_givrant));
        ob.setValue("-1");
        ob.setImage("brouillardg");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x002);
        ob.setLibelle(context.getString(R.string.le_brouillard_n_est_pas_givrant));
        ob.setValue("1");
        ob.setImage("brouillardn2");
        arr.add(ob);
        
        return arr;
    }
    
    /**
     * Every entry here is a checkbox, and the values are uppercase codes. "GRESIL2" keeps this
     * entry apart from the "GRESIL" code in the storm list while reusing the same "gresil" image.
     */
    public static ArrayList<ICObsNiveau2> getArrayOfNiveau2Others(Context context) {
        
        ArrayList<ICObsNiveau2> arr = new ArrayList<ICObsNiveau2>();
        
        ICObsNiveau2 ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x001);
        ob.setSectionLibelle(context.getString(R.string.autre) + " :");
        ob.setCheckbox(true);
        ob.setLibelle(context.getString(R.string.du_gresil_s_associe_a_un_autre_phenomene));
        ob.setValue("GRESIL2");
        ob.setImage("gresil");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x002);
        ob.setCheckbox(true);
        ob.setLibelle(context.getString(R.string.de_la_grele_est_presente));
        ob.setValue("GRELE");
        ob.setImage("grele");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x003);
        ob.setCheckbox(true);
        ob.setLibelle(context.getString(R.string.ligne_de_grains));
        ob.setValue("GRAINS");
        ob.setImage("ligne_grains");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x004);
        ob.setCheckbox(true);
        ob.setLibelle(context.getString(R.string.tuba));
        ob.setValue("FUNNEL");
        ob.setImage("tuba");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x005);
        ob.setCheckbox(true);
        ob.setLibelle(context.getString(R.string.tornade_trombe));
        ob.setValue("TORNADE");
        ob.setImage("tornade");
        arr.add(ob);
        
        return arr;
    }
    
    /**
     * Ice options, both checkboxes. Their codes "VERGLASS" and "VERGLAS" differ by one letter, so
     * only an exact comparison keeps the two entries apart.
     */
    public static ArrayList<ICObsNiveau2> getArrayOfNiveau2Glace(Context context) {
        
        ArrayList<ICObsNiveau2> arr = new ArrayList<ICObsNiveau2>();
        
        ICObsNiveau2 ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x001);
        ob.setSectionLibelle(context.getString(R.string.glace) + " :");
        ob.setCheckbox(true);
        ob.setLibelle(context.getString(R.string.du_verglas_est_present_au_sol));
        ob.setValue("VERGLASS");
        ob.setImage("verglas_route");
        arr.add(ob);
        
        ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x002);
        ob.setCheckbox(true);
        ob.setLibelle(context.getString(R.string.les_precipitations_sont_verglacantes));
        ob.setValue("VERGLAS");
        ob.setImage("verglasn2");
        arr.add(ob);
        
        return arr;
    }
    
    /**
     * A single checkbox entry, so this list always has size one.
     */
    public static ArrayList<ICObsNiveau2> getArrayOfNiveau2Vent(Context context) {
        
        ArrayList<ICObsNiveau2> arr = new ArrayList<ICObsNiveau2>();
        
        ICObsNiveau2 ob = new ICObsNiveau2();
        ob.setIdObsNiveau2(0x001);
        ob.setSectionLibelle(context.getString(R.string.vent) + " :");
        ob.setCheckbox(true);
        ob.setLibelle(context.getString(R.string.vent_fort_));
        ob.setValue("VENT");
        ob.setImage("vent");
        arr.add(ob);
        return arr;
    }
    
    /*
     getter & setter
     */
    
    public int getIdObsNiveau2() {
        
        return idObsNiveau2;
    }
    
    /**
     * The factories assign ids in steps of one from 1, with no check for clashes. A caller
     * changing an id must keep it unique within its list.
     */
    public void setIdObsNiveau2(int idObsNiveau2) {
        
        this.idObsNiveau2 = idObsNiveau2;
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
    
    /**
     * Values mix signed numbers and codes depending on the list, so callers must know which list
     * an entry came from before reading it.
     */
    public void setValue(String value) {
        
        this.value = value;
    }
    
    public boolean isSelected() {
        
        return selected;
    }
    
    /**
     * No factory calls this, so every freshly built list starts with nothing selected.
     */
    public void setSelected(boolean selected) {
        
        this.selected = selected;
    }
    
    public HashMap<String, String> getDictionnary() {
        
        // Returns the live map, so changes made through it are seen by this entry.
        return dictionnary;
    }
    
    public void setDictionnary(HashMap<String, String> dictionnary) {
        
        // Stores the given reference itself. Passing null makes getDictionnary return null, since
        // no empty map is restored.
        this.dictionnary = dictionnary;
    }
    
    public String getSectionLibelle() {
        
        return sectionLibelle;
    }
    
    public void setSectionLibelle(String sectionLibelle) {
        
        // The factories call this on the first entry only, so it returns null for every later
        // entry.
        this.sectionLibelle = sectionLibelle;
    }
    
    public boolean isCheckbox() {
        
        return isCheckbox;
    }
    
    public void setCheckbox(boolean checkbox) {
        
        // The setter name drops the "is" of the field, so the property reads as checkbox through
        // isCheckbox and setCheckbox.
        isCheckbox = checkbox;
    }
    
    public String getImage() {
        
        return image;
    }
    
    public void setImage(String image) {
        
        // Names are stored as given. No check ties them to existing resources, so a misspelled
        // name shows up only where the image is resolved.
        this.image = image;
    }
}
