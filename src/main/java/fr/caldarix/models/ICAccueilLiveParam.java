/*
 * Holds a set of values as a plain mutable bag: a position as two doubles, an int limit, four int
 * width and height values for thumbnails and user pictures, and five unit strings. Nothing is
 * checked or derived, so a caller must set each value it needs before the object is read.
 */
package fr.caldarix.models;

public class ICAccueilLiveParam {

	/**
	 * Latitude and longitude default to 0.0, which is a real position, so an unset pair cannot be
	 * told apart from one set to zero.
	 */
	private double latitude;
	private double longitude;
	/**
	 * No range check: zero or a negative limit is stored as is.
	 */
	private int limit;
	private int thumbWidth;
	private int thumbHeight;
	private int userpicWidth;
	private int userpicHeight;
	/**
	 * Each unit field is a free string that nothing here restricts, and an unset one reads as
	 * null.
	 */
	private String unitTemperature;
	private String unitPrec;
	private String unitWind;
	private String unitSnow;
	private String unitVis;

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

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getThumbWidth() {
		return thumbWidth;
	}

	public void setThumbWidth(int thumbWidth) {
		this.thumbWidth = thumbWidth;
	}

	public int getThumbHeight() {
		return thumbHeight;
	}

	public void setThumbHeight(int thumbHeight) {
		this.thumbHeight = thumbHeight;
	}

	public int getUserpicWidth() {
		return userpicWidth;
	}

	public void setUserpicWidth(int userpicWidth) {
		this.userpicWidth = userpicWidth;
	}

	public int getUserpicHeight() {
		return userpicHeight;
	}

	public void setUserpicHeight(int userpicHeight) {
		this.userpicHeight = userpicHeight;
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

	public String getUnitSnow() {
		return unitSnow;
	}

	public void setUnitSnow(String unitSnow) {
		this.unitSnow = unitSnow;
	}

	public String getUnitVis() {
		return unitVis;
	}

	public void setUnitVis(String unitVis) {
		this.unitVis = unitVis;
	}

}
