/*
 * Holds one located place: an int geoid, a string idStation, name, dept and countryCode, double
 * coordinates, int altitude, distance and bearing, and a JSONObject geobase. All are set and read
 * through plain accessors with no checks.
 */
package fr.caldarix.models;

import org.json.JSONObject;

public class ICVilleGeoloc {

	/**
	 * Starts at 0 on a new object.
	 */
	private int geoid;
	/**
	 * A String here, while ICParametreStationGet holds its station id as an int. Converting
	 * between them is up to the caller.
	 */
	private String idStation;
	private String name;
	private String dept;
	private String countryCode;
	/**
	 * Doubles that start at 0.0, so an unset position reads as 0, 0.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Altitude, distance and bearing are ints. Any fraction must be dropped by the caller before
	 * setting. All three start at 0.
	 */
	private int altitude;
	private int distance;
	private int bearing;
	/**
	 * The JSONObject is stored and returned by reference, so a change made through the getter
	 * changes this object's copy. It is null until set.
	 */
	private JSONObject geobase;

	public int getGeoid() {
		return geoid;
	}

	public void setGeoid(int geoid) {
		this.geoid = geoid;
	}

	public String getIdStation() {
		return idStation;
	}

	public void setIdStation(String idStation) {
		this.idStation = idStation;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDept() {
		return dept;
	}

	public void setDept(String dept) {
		this.dept = dept;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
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

	public int getAltitude() {
		return altitude;
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getBearing() {
		return bearing;
	}

	public void setBearing(int bearing) {
		this.bearing = bearing;
	}

	public JSONObject getGeobase() {
		return geobase;
	}

	public void setGeobase(JSONObject geobase) {
		this.geobase = geobase;
	}

}
