/*
 * Carries one observation row as plain fields: text labels, numeric readings held as doubles, an
 * int period, string references and two boolean flags. Every field starts at the Java default
 * (null, 0, 0.0 or false) and changes only through its setter. No method checks ranges, units or
 * how the fields relate to each other. Every field is a String or a primitive, so a serialized
 * instance carries all of its state.
 */
package fr.caldarix.models;

import java.io.Serializable;

public class ICAccueilObs implements Serializable {
	private String idStation;
	private String libelle;
	/**
	 * Starts false, and only setPartial changes it.
	 */
	private boolean partial;
	private double temperature;
	private double humidite;
	private double pression;
	private double pluie;
	/**
	 * Unlike the other readings this one is an int, so it cannot hold a fractional value.
	 */
	private int pluiePeriode;
	private double ventMoyen;
	private double ventRafales;
	private String picto;
	private String heureLocale;
	private String temps;
	private String graph;
	private String graphLine;
	/**
	 * The getters isFirst() and isLast() reuse the field names and the setters drop the "is", so
	 * under the JavaBeans naming rule the properties appear as first and last. Both start false
	 * and are set independently, so both can be true at once.
	 */
	private boolean isFirst;
	private boolean isLast;
	/**
	 * Stored apart from temps and set separately, so nothing keeps the two in step.
	 */
	private String tempsUrl;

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

	public boolean isPartial() {
		return partial;
	}

	public void setPartial(boolean partial) {
		this.partial = partial;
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

	public double getPression() {
		return pression;
	}

	public void setPression(double pression) {
		this.pression = pression;
	}

	public double getPluie() {
		return pluie;
	}

	public void setPluie(double pluie) {
		this.pluie = pluie;
	}

	public int getPluiePeriode() {
		return pluiePeriode;
	}

	public void setPluiePeriode(int pluiePeriode) {
		this.pluiePeriode = pluiePeriode;
	}

	public double getVentMoyen() {
		return ventMoyen;
	}

	public void setVentMoyen(double ventMoyen) {
		this.ventMoyen = ventMoyen;
	}

	public double getVentRafales() {
		return ventRafales;
	}

	public void setVentRafales(double ventRafales) {
		this.ventRafales = ventRafales;
	}

	public String getPicto() {
		return picto;
	}

	public void setPicto(String picto) {
		this.picto = picto;
	}

	public String getHeureLocale() {
		return heureLocale;
	}

	public void setHeureLocale(String heureLocale) {
		this.heureLocale = heureLocale;
	}

	public String getTemps() {
		return temps;
	}

	public void setTemps(String temps) {
		this.temps = temps;
	}

	public String getGraph() {
		return graph;
	}

	public void setGraph(String graph) {
		this.graph = graph;
	}

	public String getGraphLine() {
		return graphLine;
	}

	public void setGraphLine(String graphLine) {
		this.graphLine = graphLine;
	}

	public boolean isFirst() {
		return isFirst;
	}

	public void setFirst(boolean isFirst) {
		this.isFirst = isFirst;
	}

	public boolean isLast() {
		return isLast;
	}

	public void setLast(boolean isLast) {
		this.isLast = isLast;
	}

	public String getTempsUrl() {
		return tempsUrl;
	}

	public void setTempsUrl(String tempsUrl) {
		this.tempsUrl = tempsUrl;
	}
}
