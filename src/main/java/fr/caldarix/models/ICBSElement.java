/*
 * Holds one Serializable element with an int id, a type, two dates kept as strings, an extrait and
 * a texte, an image string, and an int section and row. Section and row are stored numbers only;
 * nothing here checks them against any list.
 */
package fr.caldarix.models;

import java.io.Serializable;

public class ICBSElement implements Serializable {

	private int idBSElement;
	private String type;
	private String datePublication;
	private String dateMiseAJour;
	private String extrait;
	private String texte;
	private String image;
	/**
	 * Both section and row default to 0, so an unset element cannot be told apart from one set to
	 * 0.
	 */
	private int section;
	private int row;

	public int getIdBSElement() {
		return idBSElement;
	}

	public void setIdBSElement(int idBSElement) {
		this.idBSElement = idBSElement;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDatePublication() {
		return datePublication;
	}

	public void setDatePublication(String datePublication) {
		this.datePublication = datePublication;
	}

	public String getDateMiseAJour() {
		return dateMiseAJour;
	}

	public void setDateMiseAJour(String dateMiseAJour) {
		this.dateMiseAJour = dateMiseAJour;
	}

	public String getExtrait() {
		return extrait;
	}

	public void setExtrait(String extrait) {
		this.extrait = extrait;
	}

	public String getTexte() {
		return texte;
	}

	public void setTexte(String texte) {
		this.texte = texte;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getSection() {
		return section;
	}

	public void setSection(int section) {
		this.section = section;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

}
