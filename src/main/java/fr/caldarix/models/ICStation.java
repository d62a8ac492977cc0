/*
 * Describes one weather station: identity, location, time zone, summary figures, lists of webcams
 * and data points, JSON parameters and three graph strings. Two methods derive display facts from
 * this state: getTypeStationString maps the genre code to a fixed label by comparing it with the
 * kGenre constants, and havePicto scans the data list for any entry with a non-empty picto.
 * Everything else is plain getters and setters.
 */
package fr.caldarix.models;

import java.util.ArrayList;

import org.json.JSONArray;

//---
//--- Classe qui définit le schéma d'une station
//---
public class ICStation{

	//--- Genres de stations ---

	public static String kGenreBouees= "bouees";
	/**
	 * Codes compared by getTypeStationString; they are static but not final, so reassigning one
	 * changes which genre matches.
	 */
	public static String kGenreMae= "mae";
	public static String kGenreMetar= "metar";
	public static String kGenreStatic= "static";
	public static String kGenreSynop= "synop";

	//--- Variables ---

	private String idStation;

	private String genre;

	private String libelle;

	private String dept;

	private String pays;

	private String paysNom;

	private double latitude;

	private double longitude;

	private int altitude;

	private String timezone;

	/**
	 * These figures are doubles defaulting to 0.0, so an unset value reads the same as a real
	 * reading of zero.
	 */
	private double tn;//temperature min

	private double tx; //temperature max

	private double rr; //cumul de précipitations

	private double raf;	//rafales

	private int temps;

	private double ens;

	/**
	 * Package-private like the two lists below, so classes in fr.caldarix.models can read or
	 * replace them without going through the setters.
	 */
	JSONArray arrayOfParam;

	/**
	 * Both lists start empty, so their getters return non-null unless a setter was given null; the
	 * getters hand out the live lists.
	 */
	ArrayList<ICStationWebcam> arrayOfWebcams = new ArrayList<ICStationWebcam>();

	ArrayList<ICStationData> arrayOfDatas = new ArrayList<ICStationData>();

	private String temperatureGraph;

	private String pressionGraph;

	private String humiditeGraph;

	/*
	 * Méthodes
	 */
	
	public String getTypeStationString(){
		// An empty string, not null, is returned when genre is null or matches no code, so the
		// result can be displayed directly.
		String typeSation = "";
		
		if(genre != null){
			// "synop" and "metar" both give "METAR/SYNOP"; equals is case-sensitive, so "SYNOP"
			// falls through to the empty result.
			if(genre.equals(ICStation.kGenreSynop)){
				typeSation = "METAR/SYNOP";
			}else if(genre.equals(ICStation.kGenreStatic)){
				typeSation = "StatIC";
			}else if(genre.equals(ICStation.kGenreBouees)){
				typeSation = "Bouée / bateau";
			}else if(genre.equals(ICStation.kGenreMetar)){
				typeSation = "METAR/SYNOP";
			}else if(genre.equals(ICStation.kGenreMae)){
				typeSation = "Météo à l'école";
			}
		}
		
		return typeSation;
	}
	
	/**
	 * Savoir si la station a une donnée qui possède un picto (pour afficher une colonne picto)
	 */
	public boolean havePicto(){
		boolean have = false;
		
		// Iterates arrayOfDatas directly, so a null list set through setArrayOfDatas throws
		// NullPointerException here.
		for (ICStationData data : arrayOfDatas) {
			// A picto counts only when non-null and at least one character long; the loop stops at
			// the first match, and an empty list gives false.
			if(data.getPicto() != null && data.getPicto().length() > 0){
				have = true;
				break;
			}
		}
		
		return have;
	}

	// ----------------
	// Getters / Setters
	// ----------------
	
	public String getIdStation() {
		return idStation;
	}

	public void setIdStation(String idStation) {
		this.idStation = idStation;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	public String getDept() {
		return dept;
	}

	public void setDept(String dept) {
		this.dept = dept;
	}

	public String getPays() {
		return pays;
	}

	public void setPays(String pays) {
		this.pays = pays;
	}

	public String getPaysNom() {
		return paysNom;
	}

	public void setPaysNom(String paysNom) {
		this.paysNom = paysNom;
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

	public ArrayList<ICStationWebcam> getArrayOfWebcams() {
		return arrayOfWebcams;
	}

	public void setArrayOfWebcams(ArrayList<ICStationWebcam> arrayOfWebcams) {
		this.arrayOfWebcams = arrayOfWebcams;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public double getTn() {
		return tn;
	}

	public void setTn(double tn) {
		this.tn = tn;
	}

	public double getTx() {
		return tx;
	}

	public void setTx(double tx) {
		this.tx = tx;
	}

	public double getRr() {
		return rr;
	}

	public void setRr(double rr) {
		this.rr = rr;
	}

	public double getRaf() {
		return raf;
	}

	public void setRaf(double raf) {
		this.raf = raf;
	}

	public int getTemps() {
		return temps;
	}

	public void setTemps(int temps) {
		this.temps = temps;
	}

	public double getEns() {
		return ens;
	}

	public void setEns(double ens) {
		this.ens = ens;
	}

	public JSONArray getArrayOfParam() {
		return arrayOfParam;
	}

	public void setArrayOfParam(JSONArray arrayOfParam) {
		this.arrayOfParam = arrayOfParam;
	}

	public ArrayList<ICStationData> getArrayOfDatas() {
		return arrayOfDatas;
	}

	public void setArrayOfDatas(ArrayList<ICStationData> arrayOfDatas) {
		this.arrayOfDatas = arrayOfDatas;
	}

	public String getTemperatureGraph() {
		return temperatureGraph;
	}

	public void setTemperatureGraph(String temperatureGraph) {
		this.temperatureGraph = temperatureGraph;
	}

	public String getPressionGraph() {
		return pressionGraph;
	}

	public void setPressionGraph(String pressionGraph) {
		this.pressionGraph = pressionGraph;
	}

	public String getHumiditeGraph() {
		return humiditeGraph;
	}

	public void setHumiditeGraph(String humiditeGraph) {
		this.humiditeGraph = humiditeGraph;
	}


}
