/*
 * Holds one per-day detail entry: a day string, minimum and maximum temperature, a rain total, an
 * integer maximum wind, two image URL strings and a text field. Nothing makes temperatureMini no
 * greater than temperatureMaxi, and both start at 0.0. Every field is a String or a primitive, so
 * serialization keeps all of them.
 */
package fr.caldarix.models;

import java.io.Serializable;

public class ICAccueilPrevDetail implements Serializable {
	private String day;
	private double temperatureMini;
	private double temperatureMaxi;
	private double cumulPluie;
	/**
	 * Unlike the doubles around it, ventMax is an int, so a fractional value cannot be stored.
	 */
	private int ventMax;
	private String matinImageUrl;
	private String apresMidiImageUrl;
	private String temps;

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public double getTemperatureMini() {
		return temperatureMini;
	}

	public void setTemperatureMini(double temperatureMini) {
		this.temperatureMini = temperatureMini;
	}

	public double getTemperatureMaxi() {
		return temperatureMaxi;
	}

	public void setTemperatureMaxi(double temperatureMaxi) {
		this.temperatureMaxi = temperatureMaxi;
	}

	public double getCumulPluie() {
		return cumulPluie;
	}

	public void setCumulPluie(double cumulPluie) {
		this.cumulPluie = cumulPluie;
	}

	public int getVentMax() {
		return ventMax;
	}

	public void setVentMax(int ventMax) {
		this.ventMax = ventMax;
	}

	public String getMatinImageUrl() {
		return matinImageUrl;
	}

	public void setMatinImageUrl(String matinImageUrl) {
		this.matinImageUrl = matinImageUrl;
	}

	public String getApresMidiImageUrl() {
		return apresMidiImageUrl;
	}

	public void setApresMidiImageUrl(String apresMidiImageUrl) {
		this.apresMidiImageUrl = apresMidiImageUrl;
	}

	public String getTemps() {
		return temps;
	}

	public void setTemps(String temps) {
		this.temps = temps;
	}
}
