/*
 * Holds one webcam entry: a libelle, a url, an image date string, a numeric distance and a
 * bearing, all through plain accessors.
 */
package fr.caldarix.models;

public class ICStationWebcam {

	private String libelle;
	private String url;
	private String imageDate;
	/**
	 * A double that starts at 0.0. Any value is accepted.
	 */
	private double distance;
	/**
	 * Kept as a String here, while ICVilleGeoloc stores its bearing as an int. It is null until
	 * set.
	 */
	private String bearing;

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImageDate() {
		return imageDate;
	}

	public void setImageDate(String imageDate) {
		this.imageDate = imageDate;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getBearing() {
		return bearing;
	}

	public void setBearing(String bearing) {
		this.bearing = bearing;
	}

}
