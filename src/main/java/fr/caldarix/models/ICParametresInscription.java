/*
 * Holds the sign-up fields: username, password, nom, prenom, mail, pays, an int geoid, dept,
 * ville, and a latitude/longitude pair. Every field has a plain getter and setter, none of which
 * checks or transforms the value.
 */
package fr.caldarix.models;

public class ICParametresInscription {

	private String username;
	/**
	 * The password is stored and returned exactly as the setter received it.
	 */
	private String password;
	private String nom;
	private String prenom;
	private String mail;
	private String pays;
	/**
	 * Starts at 0 when it is never set.
	 */
	private int geoid;
	private String dept;
	/**
	 * The coordinates are doubles that start at 0.0, so an unset position cannot be told apart
	 * from the point 0, 0.
	 */
	private double latitude;
	private double longitude;
	private String ville;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public String getPrenom() {
		return prenom;
	}

	public void setPrenom(String prenom) {
		this.prenom = prenom;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getPays() {
		return pays;
	}

	public void setPays(String pays) {
		this.pays = pays;
	}

	public int getGeoid() {
		return geoid;
	}

	public void setGeoid(int geoid) {
		this.geoid = geoid;
	}

	public String getDept() {
		return dept;
	}

	public void setDept(String dept) {
		this.dept = dept;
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

	public String getVille() {
		return ville;
	}

	public void setVille(String ville) {
		this.ville = ville;
	}

}
