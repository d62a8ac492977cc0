/*
 * Groups request settings: two optional forced ids, five unit strings, a latitude and longitude
 * pair, and width and height pairs for two graphs. It has no constructor and no validation, so
 * unset strings read as null and unset numbers as 0. Each value is read back exactly as it was
 * set.
 */
package fr.caldarix.models;

public class ICAccueilParam {
	/**
	 * Both forced ids are strings and stay null until set, so callers can test for null to see
	 * whether one was given.
	 */
	private String forceStationId;
	private String forcePreviId;
	private String unitTemperature;
	private String unitVis;
	private String unitWind;
	private String unitPrec;
	private String unitSnow;
	/**
	 * No range check applies. An unset pair reads as 0.0, 0.0, which cannot be told apart from a
	 * real position at that point.
	 */
	private double latitude;
	private double longitude;
	/**
	 * The obs and prev graphs each have their own width and height, so each can be sized on its
	 * own. An unset size reads as 0.
	 */
	private int obsGraphWidth;
	private int obsGraphHeight;
	private int prevGraphWidth;
	private int prevGraphHeight;

	public String getForceStationId() {
		return forceStationId;
	}

	public void setForceStationId(String forceStationId) {
		this.forceStationId = forceStationId;
	}

	public String getForcePreviId() {
		return forcePreviId;
	}

	public void setForcePreviId(String forcePreviId) {
		this.forcePreviId = forcePreviId;
	}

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

	public int getObsGraphWidth() {
		return obsGraphWidth;
	}

	public void setObsGraphWidth(int obsGraphWidth) {
		this.obsGraphWidth = obsGraphWidth;
	}

	public int getObsGraphHeight() {
		return obsGraphHeight;
	}

	public void setObsGraphHeight(int obsGraphHeight) {
		this.obsGraphHeight = obsGraphHeight;
	}

	public int getPrevGraphWidth() {
		return prevGraphWidth;
	}

	public void setPrevGraphWidth(int prevGraphWidth) {
		this.prevGraphWidth = prevGraphWidth;
	}

	public int getPrevGraphHeight() {
		return prevGraphHeight;
	}

	public void setPrevGraphHeight(int prevGraphHeight) {
		this.prevGraphHeight = prevGraphHeight;
	}
}
