/*
 * Holds one map point with an int id, a latitude and longitude pair, an icon string, and int icon
 * width, height and anchor values, the same icon fields that ICCarteObservation carries.
 */
package fr.caldarix.models;

public class ICElectricChaser {

	private int idChaser;
	/**
	 * The position defaults to 0.0, 0.0 and is stored with no range check, so values outside
	 * latitude and longitude ranges are kept as given.
	 */
	private double latitude;
	private double longitude;
	private String icon;
	private int widthIcon;
	private int heightIcon;
	private int anchorX;
	private int anchorY;

	public int getIdChaser() {
		return idChaser;
	}

	public void setIdChaser(int idChaser) {
		this.idChaser = idChaser;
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
