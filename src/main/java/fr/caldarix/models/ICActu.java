/*
 * Holds one record with int ids, titre, extrait and contenu texts, an image, a permalink, two
 * dates kept as strings, category, author and profile picture strings, and a list of
 * ICActuCommentaire. It implements Serializable, and so does ICActuCommentaire, so a record can be
 * written out together with its comments. No serialVersionUID is declared, so the runtime derives
 * one from the class's fields, and changing them makes earlier serialized forms fail to read back.
 */
package fr.caldarix.models;

import java.io.Serializable;
import java.util.ArrayList;

public class ICActu implements Serializable {

	private int idActu;
	private String titre;
	private String extrait;
	private String contenu;
	private String image;
	private String permalink;
	/**
	 * Both dates are plain strings with no parsing here, so their format is whatever the setter
	 * was given and they compare only as text.
	 */
	private String datePub;
	private String dateModification;
	private String categorie;
	private String categorieLibelle;
	private String auteur;
	private int idCompte;
	private String profilePicture;
	/**
	 * Starts empty; setArrayOfCommentaires stores the given list itself, so later changes by the
	 * caller show through here.
	 */
	private ArrayList<ICActuCommentaire> arrayOfCommentaires = new ArrayList<ICActuCommentaire>();

	public int getIdActu() {
		return idActu;
	}

	public void setIdActu(int idActu) {
		this.idActu = idActu;
	}

	public String getTitre() {
		return titre;
	}

	public void setTitre(String titre) {
		this.titre = titre;
	}

	public String getExtrait() {
		return extrait;
	}

	public void setExtrait(String extrait) {
		this.extrait = extrait;
	}

	public String getContenu() {
		return contenu;
	}

	public void setContenu(String contenu) {
		this.contenu = contenu;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getPermalink() {
		return permalink;
	}

	public void setPermalink(String permalink) {
		this.permalink = permalink;
	}

	public String getDatePub() {
		return datePub;
	}

	public void setDatePub(String datePub) {
		this.datePub = datePub;
	}

	public String getDateModification() {
		return dateModification;
	}

	public void setDateModification(String dateModification) {
		this.dateModification = dateModification;
	}

	public String getCategorie() {
		return categorie;
	}

	public void setCategorie(String categorie) {
		this.categorie = categorie;
	}

	public String getCategorieLibelle() {
		return categorieLibelle;
	}

	public void setCategorieLibelle(String categorieLibelle) {
		this.categorieLibelle = categorieLibelle;
	}

	public String getAuteur() {
		return auteur;
	}

	public void setAuteur(String auteur) {
		this.auteur = auteur;
	}

	public int getIdCompte() {
		return idCompte;
	}

	public void setIdCompte(int idCompte) {
		this.idCompte = idCompte;
	}

	public String getProfilePicture() {
		return profilePicture;
	}

	public void setProfilePicture(String profilePicture) {
		this.profilePicture = profilePicture;
	}

	public ArrayList<ICActuCommentaire> getArrayOfCommentaires() {
		return arrayOfCommentaires;
	}

	public void setArrayOfCommentaires(ArrayList<ICActuCommentaire> arrayOfCommentaires) {
		this.arrayOfCommentaires = arrayOfCommentaires;
	}

}
