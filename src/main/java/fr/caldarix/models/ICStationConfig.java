/*
 * Holds seven text fields for one station, an id, a label, a UTC date-time and wind, rain and
 * temperature values, with getters and setters only.
 */
package fr.caldarix.models;

public class ICStationConfig {

	private String idStation;

	private String libelle;

	/**
	 * Raw text; no date format is enforced or parsed here.
	 */
	private String dhUtc;

	/**
	 * Measurements are strings too, so numeric use needs parsing, with null or empty values
	 * handled first.
	 */
	private String ventRafales;

	private String ventMoyen;

	private String pluie;

	private String temp;

	/*
	 * Getters / Setters
	 */

	public String getIdStation() {
		return idStation;
	}

	public void setIdStation(String idStation) {
		this.idStation = idStation;
	}

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	public String getDhUtc() {
		return dhUtc;
	}

	public void setDhUtc(String dhUtc) {
		this.dhUtc = dhUtc;
	}

	public String getVentRafales() {
		return ventRafales;
	}

	public void setVentRafales(String ventRafales) {
		this.ventRafales = ventRafales;
	}

	public String getVentMoyen() {
		return ventMoyen;
	}

	public void setVentMoyen(String ventMoyen) {
		this.ventMoyen = ventMoyen;
	}

	public String getPluie() {
		return pluie;
	}

	public void setPluie(String pluie) {
		this.pluie = pluie;
	}

	public String getTemp() {
		return temp;
	}

	public void setTemp(String temp) {
		this.temp = temp;
	}

}
