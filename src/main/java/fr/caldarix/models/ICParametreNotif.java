/*
 * Gathers notification settings in one bean with no logic. It holds chosen departments, both as
 * ICDepartement objects and as plain strings, plus forecast and observation settings. It also has
 * int settings for vigilance, geoloc, bs and messages, radar and lightning options with radius,
 * rate and minutes, and a list of cities for radar and lightning. Each list starts empty, and its
 * setter replaces the reference wholesale.
 */
package fr.caldarix.models;

import java.util.ArrayList;

public class ICParametreNotif {

	/**
	 * These lists and arrayOfObs are package-private, while arrayOfVillesRadarFoudre is public, so
	 * code outside this package reaches the package-private ones only through their getters.
	 */
	ArrayList<ICDepartement> arrayOfDeps = new ArrayList<ICDepartement>();
	ArrayList<ICParametrePrevision> arrayOfPrevisions = new ArrayList<ICParametrePrevision>();
	/**
	 * arrayOfDepsParam holds strings while arrayOfDeps holds objects, and nothing here keeps the
	 * two lists in step.
	 */
	ArrayList<String> arrayOfDepsParam = new ArrayList<String>();
	private int vigilance;	
	private int geoloc;
	private int bs;
	private int messages;
	ArrayList<ICParametreObs> arrayOfObs = new ArrayList<ICParametreObs>();
	private int radar;
	private int radarRadius;
	/**
	 * radarRate is a String while the radius and foudre values are ints, so it is kept as text and
	 * never parsed here.
	 */
	private String radarRate;
	private int foudre;
	private int foudreRadius;
	private int foudreMinutes;
    /**
     * The public field and its getter and setter expose the same list, so it can be read or
     * replaced either way.
     */
    public ArrayList<ICVillesRadarFoudre> arrayOfVillesRadarFoudre = new ArrayList<ICVillesRadarFoudre>();

	
	
	
	public ArrayList<ICVillesRadarFoudre> getArrayOfVillesRadarFoudre() {
		return arrayOfVillesRadarFoudre;
	}

	public void setArrayOfVillesRadarFoudre(ArrayList<ICVillesRadarFoudre> arrayOfVillesRadarFoudre) {
		this.arrayOfVillesRadarFoudre = arrayOfVillesRadarFoudre;
	}

	public ArrayList<ICDepartement> getArrayOfDeps() {
		return arrayOfDeps;
	}
	
	public void setArrayOfDeps(ArrayList<ICDepartement> arrayOfDeps) {
		this.arrayOfDeps = arrayOfDeps;
	}
	
	public ArrayList<String> getArrayOfDepsParam() {
		return arrayOfDepsParam;
	}

	public void setArrayOfDepsParam(ArrayList<String> arrayOfDepsParam) {
		this.arrayOfDepsParam = arrayOfDepsParam;
	}

	public int getVigilance() {
		return vigilance;
	}
	public void setVigilance(int vigilance) {
		this.vigilance = vigilance;
	}
	public int getGeoloc() {
		return geoloc;
	}
	public void setGeoloc(int geoloc) {
		this.geoloc = geoloc;
	}
	public int getBs() {
		return bs;
	}
	public void setBs(int bs) {
		this.bs = bs;
	}
	public int getMessages() {
		return messages;
	}
	public void setMessages(int messages) {
		this.messages = messages;
	}

	public
	ArrayList<ICParametrePrevision> getArrayOfPrevisions() {
		return arrayOfPrevisions;
	}

	public void setArrayOfPrevisions(
			ArrayList<ICParametrePrevision> arrayOfPrevisions) {
		this.arrayOfPrevisions = arrayOfPrevisions;
	}

	public
	ArrayList<ICParametreObs> getArrayOfObs() {
		return arrayOfObs;
	}

	public void setArrayOfObs(ArrayList<ICParametreObs> arrayOfObs) {
		this.arrayOfObs = arrayOfObs;
	}

	public int getRadar() {
		return radar;
	}

	public void setRadar(int radar) {
		this.radar = radar;
	}

	public int getRadarRadius() {
		return radarRadius;
	}

	public void setRadarRadius(int radarRadius) {
		this.radarRadius = radarRadius;
	}

	public String getRadarRate() {
		return radarRate;
	}

	public void setRadarRate(String radarRate) {
		this.radarRate = radarRate;
	}

	public int getFoudre() {
		return foudre;
	}

	public void setFoudre(int foudre) {
		this.foudre = foudre;
	}

	public int getFoudreRadius() {
		return foudreRadius;
	}

	public void setFoudreRadius(int foudreRadius) {
		this.foudreRadius = foudreRadius;
	}

	public int getFoudreMinutes() {
		return foudreMinutes;
	}

	public void setFoudreMinutes(int foudreMinutes) {
		this.foudreMinutes = foudreMinutes;
	}
	
	
	
	
}
