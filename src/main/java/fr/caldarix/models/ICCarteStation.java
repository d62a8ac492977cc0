/*
 * Holds one station's data for a map. It carries a position, an icon with its pixel size and
 * anchor, many readings as doubles, several text fields, a boolean flag, an hour and a UTC date
 * string. It has no constructor, parsing or validation. Every field starts at its default (0, 0.0,
 * false or null) and changes only through its setter.
 */
package fr.caldarix.models;

public class ICCarteStation {
	/**
	 * idStation is an int and idGetStation is a string. They are set separately, and nothing here
	 * ties one to the other.
	 */
	private int idStation;
	private String idGetStation;
	/**
	 * lat and lon are doubles with no range check, and unset they read as 0.0.
	 */
	private double lat;
	private double lon;
	/**
	 * t and temperature are separate doubles with separate setters, so nothing keeps them equal.
	 */
	private double t;
	private String icon;
	/**
	 * Icon width and height are plain ints with no check. Unset, they read as 0 by 0.
	 */
	private int widthIcon;
	private int heightIcon;
	/**
	 * Stored as an int, while the other readings are doubles, so a fractional humidity cannot be
	 * kept.
	 */
	private int humidite;
	private String libelle;
	private double pluie1h;
	private double pointDeRosee;
	private double pression;
	private double temperature;
	/**
	 * The maximum and minimum are set independently, and nothing checks that the minimum is no
	 * greater than the maximum.
	 */
	private double temperatureMax;
	private double temperatureMin;
	/**
	 * Held as a double even though a code-like value fits an int, so any conversion is left to the
	 * caller.
	 */
	private double tempsOmm;
	private double ventDirection;
	private double ventMoyen;
	private double ventRafales;
	private double ventRafales10min;
	private double visibilite;
	/**
	 * The two pictogram strings are independent, so either can be set without the other.
	 */
	private String pictogrammeHd;
	private String pictogrammeHdBackground;
	private String temps;
	private double pluieIntensite;
	private double altitude;
	/**
	 * Read through isDetailIsOk(), since bean-style getters for a boolean property begin with is.
	 * It starts false.
	 */
	private boolean detailIsOk;
	/**
	 * A plain int with no range check, kept apart from dateUTC, so the two can disagree.
	 */
	private int hour;
	/**
	 * Stored as a string and never parsed here, so its format is whatever the setter was given.
	 */
	private String dateUTC;
	/**
	 * The anchor coordinates are ints that start at 0, so an unset anchor sits at 0, 0. They are
	 * set separately from the icon size and are not checked against it.
	 */
	private int anchorX;
	private int anchorY;

	public int getIdStation() {
		return idStation;
	}

	public void setIdStation(int idStation) {
		this.idStation = idStation;
	}

	public String getIdGetStation() {
		return idGetStation;
	}

	public void setIdGetStation(String idGetStation) {
		this.idGetStation = idGetStation;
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

	public double getT() {
		return t;
	}

	public void setT(double t) {
		this.t = t;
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

	public int getHumidite() {
		return humidite;
	}

	public void setHumidite(int humidite) {
		this.humidite = humidite;
	}

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	public double getPluie1h() {
		return pluie1h;
	}

	public void setPluie1h(double pluie1h) {
		this.pluie1h = pluie1h;
	}

	public double getPointDeRosee() {
		return pointDeRosee;
	}

	public void setPointDeRosee(double pointDeRosee) {
		this.pointDeRosee = pointDeRosee;
	}

	public double getPression() {
		return pression;
	}

	public void setPression(double pression) {
		this.pression = pression;
	}

	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	public double getTemperatureMax() {
		return temperatureMax;
	}

	public void setTemperatureMax(double temperatureMax) {
		this.temperatureMax = temperatureMax;
	}

	public double getTemperatureMin() {
		return temperatureMin;
	}

	public void setTemperatureMin(double temperatureMin) {
		this.temperatureMin = temperatureMin;
	}

	public double getTempsOmm() {
		return tempsOmm;
	}

	public void setTempsOmm(double tempsOmm) {
		this.tempsOmm = tempsOmm;
	}

	public double getVentDirection() {
		return ventDirection;
	}

	public void setVentDirection(double ventDirection) {
		this.ventDirection = ventDirection;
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

	public double getVentRafales10min() {
		return ventRafales10min;
	}

	public void setVentRafales10min(double ventRafales10min) {
		this.ventRafales10min = ventRafales10min;
	}

	public double getVisibilite() {
		return visibilite;
	}

	public void setVisibilite(double visibilite) {
		this.visibilite = visibilite;
	}

	public String getPictogrammeHd() {
		return pictogrammeHd;
	}

	public void setPictogrammeHd(String pictogrammeHd) {
		this.pictogrammeHd = pictogrammeHd;
	}

	public String getPictogrammeHdBackground() {
		return pictogrammeHdBackground;
	}

	public void setPictogrammeHdBackground(String pictogrammeHdBackground) {
		this.pictogrammeHdBackground = pictogrammeHdBackground;
	}

	public String getTemps() {
		return temps;
	}

	public void setTemps(String temps) {
		this.temps = temps;
	}

	public double getPluieIntensite() {
		return pluieIntensite;
	}

	public void setPluieIntensite(double pluieIntensite) {
		this.pluieIntensite = pluieIntensite;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public boolean isDetailIsOk() {
		return detailIsOk;
	}

	public void setDetailIsOk(boolean detailIsOk) {
		this.detailIsOk = detailIsOk;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public String getDateUTC() {
		return dateUTC;
	}

	public void setDateUTC(String dateUTC) {
		this.dateUTC = dateUTC;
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
