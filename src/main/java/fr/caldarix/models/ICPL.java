/*
 * Describes one photo entry as a plain bean with no logic. It carries ids and type, title, place,
 * capture date, department, image URL, position and altitude, and the author pseudo. It also holds
 * rating and like counts, a description and camera settings, plus a list of ICPLLike entries and a
 * hasLiked flag.
 */
package fr.caldarix.models;

import java.util.ArrayList;

/**
 * Unlike the forecast classes, this class is not Serializable, so Java serialization cannot write
 * it as it stands.
 */
public class ICPL {

	private int idPL;
	private String type;
	private int idObs;
	private String titre;
	private String lieu;
	/**
	 * datePrise is text, so nothing is parsed here, and sorting on it would compare strings rather
	 * than dates.
	 */
	private String datePrise;
	private String departement;
	private String photoUrl;
	private double latitude;
	private double longitude;
	private int altitude;
	private String pseudo;
	/**
	 * evaluation, nbEvaluations and nbLikes are stored values. nbLikes is not kept in step with
	 * the size of arrayOfLikes, and hasLiked is not derived from that list either.
	 */
	private int evaluation;
	private int nbEvaluations;
	private int nbLikes;
	private String description;
	private String appareil;
	/**
	 * iso, focale, exposition and ouverture are free-form strings, so any units travel inside the
	 * text.
	 */
	private String iso;
	private String focale;
	private String exposition;
	private String ouverture;
	/**
	 * This field is package-private, unlike its neighbours, so classes in fr.caldarix.models can
	 * reach it without the getter. It starts empty, and the setter swaps the reference without
	 * copying.
	 */
	ArrayList<ICPLLike> arrayOfLikes = new ArrayList<ICPLLike>();
	private boolean hasLiked;
	
	
	
	public int getIdPL() {
		return idPL;
	}
	public void setIdPL(int idPL) {
		this.idPL = idPL;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getIdObs() {
		return idObs;
	}
	public void setIdObs(int idObs) {
		this.idObs = idObs;
	}
	public String getTitre() {
		return titre;
	}
	public void setTitre(String titre) {
		this.titre = titre;
	}
	public String getLieu() {
		return lieu;
	}
	public void setLieu(String lieu) {
		this.lieu = lieu;
	}
	public String getDatePrise() {
		return datePrise;
	}
	public void setDatePrise(String datePrise) {
		this.datePrise = datePrise;
	}
	public String getDepartement() {
		return departement;
	}
	public void setDepartement(String departement) {
		this.departement = departement;
	}
	public String getPhotoUrl() {
		return photoUrl;
	}
	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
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
	public String getPseudo() {
		return pseudo;
	}
	public void setPseudo(String pseudo) {
		this.pseudo = pseudo;
	}
	public int getEvaluation() {
		return evaluation;
	}
	public void setEvaluation(int evaluation) {
		this.evaluation = evaluation;
	}
	public int getNbEvaluations() {
		return nbEvaluations;
	}
	public void setNbEvaluations(int nbEvaluations) {
		this.nbEvaluations = nbEvaluations;
	}
	public int getNbLikes() {
		return nbLikes;
	}
	public void setNbLikes(int nbLikes) {
		this.nbLikes = nbLikes;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getAppareil() {
		return appareil;
	}
	public void setAppareil(String appareil) {
		this.appareil = appareil;
	}
	public String getIso() {
		return iso;
	}
	public void setIso(String iso) {
		this.iso = iso;
	}
	public String getFocale() {
		return focale;
	}
	public void setFocale(String focale) {
		this.focale = focale;
	}
	public String getExposition() {
		return exposition;
	}
	public void setExposition(String exposition) {
		this.exposition = exposition;
	}
	public String getOuverture() {
		return ouverture;
	}
	public void setOuverture(String ouverture) {
		this.ouverture = ouverture;
	}
	public ArrayList<ICPLLike> getArrayOfLikes() {
		return arrayOfLikes;
	}
	public void setArrayOfLikes(ArrayList<ICPLLike> arrayOfLikes) {
		this.arrayOfLikes = arrayOfLikes;
	}
	/**
	 * The getter is named isHasLiked, so the JavaBeans property is hasLiked.
	 */
	public boolean isHasLiked() {
		return hasLiked;
	}
	public void setHasLiked(boolean hasLiked) {
		this.hasLiked = hasLiked;
	}
	
	
	
}
