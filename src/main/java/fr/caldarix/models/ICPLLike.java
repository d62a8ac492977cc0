/*
 * Holds an int idCompte with a pseudo and a photo string, read and set through plain accessors.
 */
package fr.caldarix.models;

public class ICPLLike {

	/**
	 * Starts at 0 on a new object, and the setter takes any int.
	 */
	private int idCompte;
	private String pseudo;
	private String photo;

	public int getIdCompte() {
		return idCompte;
	}

	public void setIdCompte(int idCompte) {
		this.idCompte = idCompte;
	}

	public String getPseudo() {
		return pseudo;
	}

	public void setPseudo(String pseudo) {
		this.pseudo = pseudo;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

}
