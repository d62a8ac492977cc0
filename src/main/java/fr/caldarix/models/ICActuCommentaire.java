/*
 * Holds one comment: an int account id, a pseudo, a profile picture string, a date kept as a
 * string and the contenu text, each read and written through plain accessors with no checks.
 */
package fr.caldarix.models;

import java.io.Serializable;

/**
 * Serializable because an ICActu, put in a Bundle, holds its comments.
 */
public class ICActuCommentaire implements Serializable {

	private int idCompte;
	private String pseudo;
	private String profilePicture;
	/**
	 * The date stays a string; nothing here parses or checks its format.
	 */
	private String date;
	private String contenu;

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

	public String getProfilePicture() {
		return profilePicture;
	}

	public void setProfilePicture(String profilePicture) {
		this.profilePicture = profilePicture;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getContenu() {
		return contenu;
	}

	public void setContenu(String contenu) {
		this.contenu = contenu;
	}

}
