/*
 * Holds one timed row of a forecast, as kept in ICPAPrevision's detail list. A row covers
 * temperature, humidity, rain, wind, pressure, a snow flag, dew point, stormmotion, cape, four
 * cloud-cover levels, and a pictogram name and URL. Most measurements have a String colour field
 * beside them, which the builder of the row fills in separately. It is Serializable so that it can
 * travel inside a serialized ICPAPrevision.
 */
package fr.caldarix.models;

import java.io.Serializable;

public class ICPAPrevisionDetail implements Serializable {

	/**
	 * heure is a bare int hour with no date, so which day a row belongs to is known only from the
	 * ICPAPrevision list that holds it.
	 */
	private int heure;
	private double temperature;
	private double humidite;
	/**
	 * pluie3h and pluieConv3h are separate totals with separate colours; nothing here sums or
	 * compares them.
	 */
	private double pluie3h;
	private double pluieConv3h;
	private double ventMoy;
	private double rafales;
	private double pression;
	/**
	 * neige is a boolean beside the numeric rain fields, so a row can report snow with any pluie3h
	 * value, zero included.
	 */
	private boolean neige;
	private double pointRosee;	
	/**
	 * ventDir is stored as given, as an int, with no range check or wrap-around, while ventMoy and
	 * rafales are doubles.
	 */
	private int ventDir;
	private double stormmotion;
	private double cape;
	/**
	 * The four cloud levels are independent ints: nebulositeTotale is stored, not computed from
	 * haute, moyenne and basse.
	 */
	private int nebulositeTotale;
	private int nebulositeHaute;
	private int nebulositeMoyenne;
	private int nebulositeBasse;
	/**
	 * pictogramme and pictogrammeUrl are both set by callers, and neither is derived from the
	 * other.
	 */
	private String pictogramme;
	private String pictogrammeUrl;
	/**
	 * There are seven colour strings, one per coloured measurement. stormmotion, cape, ventDir,
	 * neige and the cloud levels have no colour field here.
	 */
	private String temperatureCouleur;
	private String humiditeCouleur;
	private String pluie3hCouleur;
	private String pressionCouleur; 
	private String ventMoyCouleur;
	private String rafalesCouleur;
	private String pluieConv3hCouleur;
	private String pointRoseeCouleur;
	
	
	
	public int getHeure() {
		return heure;
	}
	public void setHeure(int heure) {
		this.heure = heure;
	}
	public double getTemperature() {
		return temperature;
	}
	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}
	public double getHumidite() {
		return humidite;
	}
	public void setHumidite(double humidite) {
		this.humidite = humidite;
	}
	public double getPluie3h() {
		return pluie3h;
	}
	public void setPluie3h(double pluie3h) {
		this.pluie3h = pluie3h;
	}
	public double getPluieConv3h() {
		return pluieConv3h;
	}
	public void setPluieConv3h(double pluieConv3h) {
		this.pluieConv3h = pluieConv3h;
	}
	public double getVentMoy() {
		return ventMoy;
	}
	public void setVentMoy(double ventMoy) {
		this.ventMoy = ventMoy;
	}
	public double getRafales() {
		return rafales;
	}
	public void setRafales(double rafales) {
		this.rafales = rafales;
	}
	public double getPression() {
		return pression;
	}
	public void setPression(double pression) {
		this.pression = pression;
	}
	public boolean isNeige() {
		return neige;
	}
	public void setNeige(boolean neige) {
		this.neige = neige;
	}
	public double getPointRosee() {
		return pointRosee;
	}
	public void setPointRosee(double pointRosee) {
		this.pointRosee = pointRosee;
	}
	public int getVentDir() {
		return ventDir;
	}
	public void setVentDir(int ventDir) {
		this.ventDir = ventDir;
	}
	public double getStormmotion() {
		return stormmotion;
	}
	public void setStormmotion(double stormmotion) {
		this.stormmotion = stormmotion;
	}
	public double getCape() {
		return cape;
	}
	public void setCape(double cape) {
		this.cape = cape;
	}
	public int getNebulositeTotale() {
		return nebulositeTotale;
	}
	public void setNebulositeTotale(int nebulositeTotale) {
		this.nebulositeTotale = nebulositeTotale;
	}
	public int getNebulositeHaute() {
		return nebulositeHaute;
	}
	public void setNebulositeHaute(int nebulositeHaute) {
		this.nebulositeHaute = nebulositeHaute;
	}
	public int getNebulositeMoyenne() {
		return nebulositeMoyenne;
	}
	public void setNebulositeMoyenne(int nebulositeMoyenne) {
		this.nebulositeMoyenne = nebulositeMoyenne;
	}
	public int getNebulositeBasse() {
		return nebulositeBasse;
	}
	public void setNebulositeBasse(int nebulositeBasse) {
		this.nebulositeBasse = nebulositeBasse;
	}
	public String getPictogramme() {
		return pictogramme;
	}
	public void setPictogramme(String pictogramme) {
		this.pictogramme = pictogramme;
	}
	public String getPictogrammeUrl() {
		return pictogrammeUrl;
	}
	public void setPictogrammeUrl(String pictogrammeUrl) {
		this.pictogrammeUrl = pictogrammeUrl;
	}
	public String getTemperatureCouleur() {
		return temperatureCouleur;
	}
	public void setTemperatureCouleur(String temperatureCouleur) {
		this.temperatureCouleur = temperatureCouleur;
	}
	public String getHumiditeCouleur() {
		return humiditeCouleur;
	}
	public void setHumiditeCouleur(String humiditeCouleur) {
		this.humiditeCouleur = humiditeCouleur;
	}
	public String getPluie3hCouleur() {
		return pluie3hCouleur;
	}
	public void setPluie3hCouleur(String pluie3hCouleur) {
		this.pluie3hCouleur = pluie3hCouleur;
	}
	public String getPressionCouleur() {
		return pressionCouleur;
	}
	public void setPressionCouleur(String pressionCouleur) {
		this.pressionCouleur = pressionCouleur;
	}
	public String getVentMoyCouleur() {
		return ventMoyCouleur;
	}
	public void setVentMoyCouleur(String ventMoyCouleur) {
		this.ventMoyCouleur = ventMoyCouleur;
	}
	public String getRafalesCouleur() {
		return rafalesCouleur;
	}
	public void setRafalesCouleur(String rafalesCouleur) {
		this.rafalesCouleur = rafalesCouleur;
	}
	public String getPluieConv3hCouleur() {
		return pluieConv3hCouleur;
	}
	public void setPluieConv3hCouleur(String pluieConv3hCouleur) {
		this.pluieConv3hCouleur = pluieConv3hCouleur;
	}
	public String getPointRoseeCouleur() {
		return pointRoseeCouleur;
	}
	public void setPointRoseeCouleur(String pointRoseeCouleur) {
		this.pointRoseeCouleur = pointRoseeCouleur;
	}

	
	
}
