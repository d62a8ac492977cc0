/*
 * Holds the inputs for reading one station at one moment: an int station id, year/month/day/hour
 * ints and five unit strings. These are set and read through plain accessors with no validation.
 */
package fr.caldarix.models;

public class ICParametreStationGet {

	/**
	 * Here the station id is an int, while ICVilleGeoloc keeps idStation as a String. Starts at 0.
	 */
	private int idStation;
	/**
	 * The four date parts are independent ints. No range or calendar check is done, and unset
	 * parts stay 0.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	/**
	 * The unit strings are null until set and are passed through as given.
	 */
	private String unitTemperature;
	private String unitPrec;
	private String unitWind;
	private String unitShow;
	private String unitVis;

	public int getIdStation() {
		return idStation;
	}

	public void setIdStation(int idStation) {
		this.idStation = idStation;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public String getUnitTemperature() {
		return unitTemperature;
	}

	public void setUnitTemperature(String unitTemperature) {
		this.unitTemperature = unitTemperature;
	}

	public String getUnitPrec() {
		return unitPrec;
	}

	public void setUnitPrec(String unitPrec) {
		this.unitPrec = unitPrec;
	}

	public String getUnitWind() {
		return unitWind;
	}

	public void setUnitWind(String unitWind) {
		this.unitWind = unitWind;
	}

	public String getUnitShow() {
		return unitShow;
	}

	public void setUnitShow(String unitShow) {
		this.unitShow = unitShow;
	}

	public String getUnitVis() {
		return unitVis;
	}

	public void setUnitVis(String unitVis) {
		this.unitVis = unitVis;
	}

}
