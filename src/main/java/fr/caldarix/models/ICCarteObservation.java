/*
 * Holds one map point as plain fields: two station ids, a type and a time string, a lat and lon
 * pair, an icon string with its int width and height, and an int anchor pair. It keeps no logic; a
 * reader combines these values itself.
 */
package fr.caldarix.models;

public class ICCarteObservation {

	private String idStation;
	private String stid;
	private String type;
	private String time;
	private double lat;
	private double lon;
	private String icon;
	/**
	 * Icon size and anchor are ints with no range check. All four default to 0, so an unset icon
	 * size reads as zero by zero.
	 */
	private int widthIcon;
	private int heightIcon;
	private int anchorX;
	private int anchorY;

	public String getIdStation() {
		return idStation;
	}

	public void setIdStation(String idStation) {
		this.idStation = idStation;
	}

	public String getStid() {
		return stid;
	}

	public void setStid(String stid) {
		this.stid = stid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getWidthIcon() {
		return widthIcon;
	}

	public void setWidthIcon(int widthIcon) {
		this.widthIcon = widthIcon;
	}

	public int getHeightIcon() {
		return heightIcon;
	}

	public void setHeightIcon(int heightIcon) {
		this.heightIcon = heightIcon;
	}

	public int getAnchorX() {
		return anchorX;
	}

	public void setAnchorX(int anchorX) {
		this.anchorX = anchorX;
	}

	public int getAnchorY() {
		return anchorY;
	}

	public void setAnchorY(int anchorY) {
		this.anchorY = anchorY;
	}

}
