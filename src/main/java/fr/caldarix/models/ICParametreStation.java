/*
 * Holds the inputs of one station query: a param string, a latitude/longitude box, z and retina
 * ints, a year/month/day/hour moment, a graph flag and five unit strings. The fields match
 * ICParametreObservation, with param added and graph in place of webcams. All values go through
 * plain accessors with no validation.
 */
package fr.caldarix.models;

public class ICParametreStation {

	/**
	 * Null until set, and any text is kept as given.
	 */
	private String param;
	/**
	 * The bounds are floats. Their order is not checked, and all four start at 0.0.
	 */
	private float minLat;
	private float maxLat;
	private float minLon;
	private float maxLon;
	/**
	 * z and retina are plain ints that start at 0.
	 */
	private int z;
	private int retina;
	/**
	 * The date parts are stored separately and never checked against each other, so day 31 of
	 * month 2 is accepted.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	/**
	 * Starts false. The setter is the only way it changes.
	 */
	private boolean graph;
	/**
	 * The unit strings start as null, and no value is checked.
	 */
	private String unitTemperature;
	private String unitPrec;
	private String unitWind;
	private String unitShow;
	private String unitVis;

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public float getMinLat() {
		return minLat;
	}

	public void setMinLat(float minLat) {
		this.minLat = minLat;
	}

	public float getMaxLat() {
		return maxLat;
	}

	public void setMaxLat(float maxLat) {
		this.maxLat = maxLat;
	}

	public float getMinLon() {
		return minLon;
	}

	public void setMinLon(float minLon) {
		this.minLon = minLon;
	}

	public float getMaxLon() {
		return maxLon;
	}

	public void setMaxLon(float maxLon) {
		this.maxLon = maxLon;
	}

	public int getZ() {
		return z;
	}

	public void setZ(int z) {
		this.z = z;
	}

	public int getRetina() {
		return retina;
	}

	public void setRetina(int retina) {
		this.retina = retina;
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

	public boolean isGraph() {
		return graph;
	}

	public void setGraph(boolean graph) {
		this.graph = graph;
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
