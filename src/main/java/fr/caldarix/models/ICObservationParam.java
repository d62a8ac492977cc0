/*
 * Holds the parameters of one weather observation: location, time, measured readings with their
 * units, free text, an image URL and the second-level picks. It is a plain mutable bean with one
 * getter and setter per field and no logic, so any checks belong to whoever fills or reads it.
 * Several numeric fields start at -9999 to mark a reading not given, while others start at zero or
 * null. Readers must know which default applies to a field before treating its value as real.
 */
package fr.caldarix.models;

import java.util.ArrayList;

public class ICObservationParam {
    
    private double latitude, longitude;
    /**
     * routeNiv starts at -9999, but geonameid and the two niveau2 int fields start at 0. For those
     * three, an unset value cannot be told from an explicit zero.
     */
    private int geonameid, niveau2PRECIPABOND, niveau2INONDATION, routeNiv = -9999;
    /**
     * -9999 marks a reading not given. Any setter call replaces it, and nothing restores it, so
     * clearing a reading means passing -9999 again.
     */
    private float temperature = -9999, precipitations = -9999, rafales = -9999, ventmoy = -9999;
    /**
     * All start null until their setters run.
     */
    private String commentaire, urlImage, countryCode, ville, heure, departement, direction, couleurDrapeau;
    /**
     * One String per niveau2 group. By name they pair with the ICObsNiveau2 lists whose entries
     * are not flagged as checkboxes.
     */
    private String niveau2PEUNUAGEUX, niveau2PLUIE, niveau2ORAGE, niveau2NEIGE, niveau2BROUILLARD;
    /**
     * Units are kept apart from the numbers, so a reading such as temperature means something only
     * together with its unit field.
     */
    private String unitTemperature, unitVis, unitPrec, unitSnow, unitWind;
    /**
     * temperatureEau has no sentinel and starts at 0.0, so an unset water temperature reads as
     * zero, unlike the two snow values beside it.
     */
    private float temperatureEau, mValueNeiges = -9999, mValueNeige = -9999;
    /**
     * Integer sentinel, the same -9999 as routeNiv.
     */
    private int mValueVisi = -9999;
    /**
     * All three lists start null rather than empty, so their getters may return null until a
     * setter runs.
     */
    private ArrayList<String> arrayOfPhenomenesNiveau1;
    private ArrayList<String> arrayOfNiveau2GLACE;
    private ArrayList<String> arrayOfNiveau2Others;
    
    public String getUnitTemperature() {
        
        return unitTemperature;
    }
    
    public void setUnitTemperature(String unitTemperature) {
        
        this.unitTemperature = unitTemperature;
    }
    
    public String getUnitVis() {
        
        return unitVis;
    }
    
    public void setUnitVis(String unitVis) {
        
        this.unitVis = unitVis;
    }
    
    public String getUnitWind() {
        
        return unitWind;
    }
    
    public void setUnitWind(String unitWind) {
        
        this.unitWind = unitWind;
    }
    
    public String getUnitPrec() {
        
        return unitPrec;
    }
    
    public void setUnitPrec(String unitPrec) {
        
        this.unitPrec = unitPrec;
    }
    
    public String getUnitSnow() {
        
        return unitSnow;
    }
    
    public void setUnitSnow(String unitSnow) {
        
        this.unitSnow = unitSnow;
    }
    
    public double getLatitude() {
        
        return latitude;
    }
    
    public void setLatitude(double latitude) {
        
        this.latitude = latitude;
    }
    
    public double getLongitude() {
        
        return longitude;
    }
    
    public void setLongitude(double longitude) {
        
        this.longitude = longitude;
    }
    
    public int getGeonameid() {
        
        return geonameid;
    }
    
    public void setGeonameid(int geonameid) {
        
        this.geonameid = geonameid;
    }
    
    public String getVille() {
        
        return ville;
    }
    
    public void setVille(String ville) {
        
        this.ville = ville;
    }
    
    public String getCountryCode() {
        
        return countryCode;
    }
    
    public void setCountryCode(String countryCode) {
        
        this.countryCode = countryCode;
    }
    
    public String getDepartement() {
        
        return departement;
    }
    
    public void setDepartement(String departement) {
        
        this.departement = departement;
    }
    
    public String getHeure() {
        
        return heure;
    }
    
    public void setHeure(String heure) {
        
        this.heure = heure;
    }
    
    public ArrayList<String> getArrayOfPhenomenesNiveau1() {
        
        // Returns the stored list itself, so a caller's changes to it show through here.
        return arrayOfPhenomenesNiveau1;
    }
    
    public void setArrayOfPhenomenesNiveau1(ArrayList<String> arrayOfPhenomenesNiveau1) {
        
        // Keeps the caller's list by reference rather than copying it.
        this.arrayOfPhenomenesNiveau1 = arrayOfPhenomenesNiveau1;
    }
    
    public String getNiveau2PEUNUAGEUX() {
        
        return niveau2PEUNUAGEUX;
    }
    
    public void setNiveau2PEUNUAGEUX(String niveau2PEUNUAGEUX) {
        
        this.niveau2PEUNUAGEUX = niveau2PEUNUAGEUX;
    }
    
    public String getNiveau2PLUIE() {
        
        return niveau2PLUIE;
    }
    
    public void setNiveau2PLUIE(String niveau2PLUIE) {
        
        this.niveau2PLUIE = niveau2PLUIE;
    }
    
    /**
     * Returns 0 when never set, the same as an explicit 0.
     */
    public int getNiveau2PRECIPABOND() {
        
        return niveau2PRECIPABOND;
    }
    
    public void setNiveau2PRECIPABOND(int niveau2PRECIPABOND) {
        
        this.niveau2PRECIPABOND = niveau2PRECIPABOND;
    }
    
    public int getNiveau2INONDATION() {
        
        return niveau2INONDATION;
    }
    
    public void setNiveau2INONDATION(int niveau2INONDATION) {
        
        this.niveau2INONDATION = niveau2INONDATION;
    }
    
    public String getNiveau2ORAGE() {
        
        return niveau2ORAGE;
    }
    
    public void setNiveau2ORAGE(String niveau2ORAGE) {
        
        this.niveau2ORAGE = niveau2ORAGE;
    }
    
    /**
     * Like GLACE, this group is a list where the other niveau2 groups are single strings. Both
     * pair by name with ICObsNiveau2 lists whose entries are all checkboxes.
     */
    public ArrayList<String> getArrayOfNiveau2Others() {
        
        return arrayOfNiveau2Others;
    }
    
    public void setArrayOfNiveau2Others(ArrayList<String> arrayOfNiveau2Others) {
        
        this.arrayOfNiveau2Others = arrayOfNiveau2Others;
    }
    
    public String getNiveau2NEIGE() {
        
        return niveau2NEIGE;
    }
    
    public void setNiveau2NEIGE(String niveau2NEIGE) {
        
        this.niveau2NEIGE = niveau2NEIGE;
    }
    
    public String getNiveau2BROUILLARD() {
        
        return niveau2BROUILLARD;
    }
    
    public void setNiveau2BROUILLARD(String niveau2BROUILLARD) {
        
        this.niveau2BROUILLARD = niveau2BROUILLARD;
    }
    
    public ArrayList<String> getArrayOfNiveau2GLACE() {
        
        return arrayOfNiveau2GLACE;
    }
    
    public void setArrayOfNiveau2GLACE(ArrayList<String> arrayOfNiveau2GLACE) {
        
        this.arrayOfNiveau2GLACE = arrayOfNiveau2GLACE;
    }
    
    public int getRouteNiv() {
        
        // Returns -9999 until a value is set.
        return routeNiv;
    }
    
    public void setRouteNiv(int routeNiv) {
        
        this.routeNiv = routeNiv;
    }
    
    public float getTemperature() {
        
        // Returns -9999 until set. That is a valid-looking float, so callers must compare against
        // it before using the reading.
        return temperature;
    }
    
    public void setTemperature(float temperature) {
        
        this.temperature = temperature;
    }
    
    public float getPrecipitations() {
        
        return precipitations;
    }
    
    public void setPrecipitations(float precipitations) {
        
        this.precipitations = precipitations;
    }
    
    public float getRafales() {
        
        return rafales;
    }
    
    public void setRafales(float rafales) {
        
        this.rafales = rafales;
    }
    
    public float getVentmoy() {
        
        return ventmoy;
    }
    
    public void setVentmoy(float ventmoy) {
        
        this.ventmoy = ventmoy;
    }
    
    public int getmValueVisi() {
        
        // Visibility is held as an int, unlike the float readings, with the same -9999 default.
        return mValueVisi;
    }
    
    public void setmValueVisi(int mValueVisi) {
        
        this.mValueVisi = mValueVisi;
    }
    
    public float getmValueNeiges() {
        
        // Both snow readings share the -9999 default but are separate fields, so setting one
        // leaves the other unset.
        return mValueNeiges;
    }
    
    public void setmValueNeiges(float mValueNeiges) {
        
        this.mValueNeiges = mValueNeiges;
    }
    
    public float getmValueNeige() {
        
        return mValueNeige;
    }
    
    public void setmValueNeige(float mValueNeige) {
        
        this.mValueNeige = mValueNeige;
    }
    
    public float getTemperatureEau() {
        
        // Returns 0.0 when never set, with no sentinel to tell it from a real zero.
        return temperatureEau;
    }
    
    public void setTemperatureEau(float temperatureEau) {
        
        this.temperatureEau = temperatureEau;
    }
    
    public String getCouleurDrapeau() {
        
        return couleurDrapeau;
    }
    
    public void setCouleurDrapeau(String couleurDrapeau) {
        
        // Stored as given, with no check on the string.
        this.couleurDrapeau = couleurDrapeau;
    }
    
    public String getDirection() {
        
        return direction;
    }
    
    public void setDirection(String direction) {
        
        this.direction = direction;
    }
    
    public String getCommentaire() {
        
        return commentaire;
    }
    
    public void setCommentaire(String commentaire) {
        
        // Null until set. An empty string and null stay distinct here.
        this.commentaire = commentaire;
    }
    
    public String getUrlImage() {
        
        return urlImage;
    }
    
    public void setUrlImage(String urlImage) {
        
        // Stored as given, with no format check on the URL.
        this.urlImage = urlImage;
    }
}
