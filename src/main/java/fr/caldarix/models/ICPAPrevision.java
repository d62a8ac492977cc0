/*
 * Holds one day of a forecast as a Serializable value object. It stores the day labels, sunrise
 * and sunset text, min and max temperature, rain total and peak wind. Morning and afternoon are
 * each split into a code, a text, an image name and an image URL, and the day ends with a list of
 * ICPAPrevisionDetail rows. Each numeric reading has a matching String colour field that is stored
 * rather than computed. Nothing is validated or derived here.
 */
package fr.caldarix.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable lets a whole day be written as one object graph, detail list included, because
 * ArrayList and ICPAPrevisionDetail are both Serializable. A new field of a non-serializable type
 * would make writing fail with NotSerializableException.
 */
public class ICPAPrevision implements Serializable {

	private String dayFR;
	private String day;
	private String saint;
	private String leverSoleil;
	private String coucherSoleil;
	/**
	 * Primitive doubles default to 0.0, so a value that was never set looks the same as a real 0
	 * reading. The same holds for cumulPluie and for the int wind and code fields.
	 */
	private double temperatureMini;
	private double temperatureMaxi;
	private double cumulPluie;
	private int ventMax;
	/**
	 * The morning slot is four parallel fields, and the afternoon slot mirrors them, so adding a
	 * field to one slot usually means adding its twin to the other.
	 */
	private int codeMatin;
	private String texteMatin;
	private String imageMatin;
	private String imageUrlMatin;
	private int codeApresMidi;
	private String texteApresMidi;
	private String imageApresMidi;
	private String imageUrlApresMidi;
	/**
	 * Starts as an empty list, so the getter returns a usable list before any setter call. The
	 * getter hands out this same instance, so callers that add to it change this day directly.
	 */
	private ArrayList<ICPAPrevisionDetail> arrayOfDetails = new ArrayList<ICPAPrevisionDetail>();
	private String cumulPluieCouleur;
	private String temperatureMiniCouleur;
	private String temperatureMaxiCouleur;
	private String ventMaxCouleur;
	private boolean isFirstDay;
	private boolean isLastDay;
	private String city;
	
	
	public String getDayFR() {
		return dayFR;
	}
	public void setDayFR(String dayFR) {
		this.dayFR = dayFR;
	}
	public String getDay() {
		return day;
	}
	public void setDay(String day) {
		this.day = day;
	}
	public String getSaint() {
		return saint;
	}
	public void setSaint(String saint) {
		this.saint = saint;
	}
	public String getLeverSoleil() {
		return leverSoleil;
	}
	public void setLeverSoleil(String leverSoleil) {
		this.leverSoleil = leverSoleil;
	}
	public String getCoucherSoleil() {
		return coucherSoleil;
	}
	public void setCoucherSoleil(String coucherSoleil) {
		this.coucherSoleil = coucherSoleil;
	}
	public double getTemperatureMini() {
		return temperatureMini;
	}
	public void setTemperatureMini(double temperatureMini) {
		this.temperatureMini = temperatureMini;
	}
	public double getTemperatureMaxi() {
		return temperatureMaxi;
	}
	public void setTemperatureMaxi(double temperatureMaxi) {
		this.temperatureMaxi = temperatureMaxi;
	}
	public double getCumulPluie() {
		return cumulPluie;
	}
	public void setCumulPluie(double cumulPluie) {
		this.cumulPluie = cumulPluie;
	}
	public int getVentMax() {
		return ventMax;
	}
	public void setVentMax(int ventMax) {
		this.ventMax = ventMax;
	}
	public int getCodeMatin() {
		return codeMatin;
	}
	public void setCodeMatin(int codeMatin) {
		this.codeMatin = codeMatin;
	}
	public String getTexteMatin() {
		return texteMatin;
	}
	public void setTexteMatin(String texteMatin) {
		this.texteMatin = texteMatin;
	}
	public String getImageMatin() {
		return imageMatin;
	}
	public void setImageMatin(String imageMatin) {
		this.imageMatin = imageMatin;
	}
	public String getImageUrlMatin() {
		return imageUrlMatin;
	}
	public void setImageUrlMatin(String imageUrlMatin) {
		this.imageUrlMatin = imageUrlMatin;
	}
	public int getCodeApresMidi() {
		return codeApresMidi;
	}
	public void setCodeApresMidi(int codeApresMidi) {
		this.codeApresMidi = codeApresMidi;
	}
	public String getTexteApresMidi() {
		return texteApresMidi;
	}
	public void setTexteApresMidi(String texteApresMidi) {
		this.texteApresMidi = texteApresMidi;
	}
	public String getImageApresMidi() {
		return imageApresMidi;
	}
	public void setImageApresMidi(String imageApresMidi) {
		this.imageApresMidi = imageApresMidi;
	}
	public String getImageUrlApresMidi() {
		return imageUrlApresMidi;
	}
	public void setImageUrlApresMidi(String imageUrlApresMidi) {
		this.imageUrlApresMidi = imageUrlApresMidi;
	}
	public ArrayList<ICPAPrevisionDetail> getArrayOfDetails() {
		return arrayOfDetails;
	}
	/**
	 * Swaps in the caller's list reference without copying, so both sides share later edits;
	 * passing null makes getArrayOfDetails return null.
	 */
	public void setArrayOfDetails(ArrayList<ICPAPrevisionDetail> arrayOfDetails) {
		this.arrayOfDetails = arrayOfDetails;
	}
	public String getCumulPluieCouleur() {
		return cumulPluieCouleur;
	}
	public void setCumulPluieCouleur(String cumulPluieCouleur) {
		this.cumulPluieCouleur = cumulPluieCouleur;
	}
	public String getTemperatureMiniCouleur() {
		return temperatureMiniCouleur;
	}
	public void setTemperatureMiniCouleur(String temperatureMiniCouleur) {
		this.temperatureMiniCouleur = temperatureMiniCouleur;
	}
	public String getTemperatureMaxiCouleur() {
		return temperatureMaxiCouleur;
	}
	public void setTemperatureMaxiCouleur(String temperatureMaxiCouleur) {
		this.temperatureMaxiCouleur = temperatureMaxiCouleur;
	}
	public String getVentMaxCouleur() {
		return ventMaxCouleur;
	}
	public void setVentMaxCouleur(String ventMaxCouleur) {
		this.ventMaxCouleur = ventMaxCouleur;
	}
	/**
	 * Because the field is named isFirstDay, JavaBeans naming exposes the property as firstDay,
	 * and lastDay likewise.
	 */
	public boolean isFirstDay() {
		return isFirstDay;
	}
	public void setFirstDay(boolean isFirstDay) {
		this.isFirstDay = isFirstDay;
	}
	public boolean isLastDay() {
		return isLastDay;
	}
	public void setLastDay(boolean isLastDay) {
		this.isLastDay = isLastDay;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	
	
	
}
