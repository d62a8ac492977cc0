/*
 * Holds one comment as two strings, a pseudo and the commentaire text, with no checks or length
 * limits.
 */
package fr.caldarix.models;

public class ICElectricCommentaire {

	private String pseudo;
	private String commentaire;

	public String getPseudo() {
		return pseudo;
	}

	public void setPseudo(String pseudo) {
		this.pseudo = pseudo;
	}

	public String getCommentaire() {
		return commentaire;
	}

	public void setCommentaire(String commentaire) {
		this.commentaire = commentaire;
	}

}
