/*
 * Holds one item with an integer id, a date string, an extract and a list of image strings, all
 * filled through setters.
 */
package fr.caldarix.models;

import java.util.ArrayList;

public class ICAccueilBs {
	private int idBS;
	private String dateMaj;
	private String extract;
	private ArrayList<String> arrayOfImages;

	/**
	 * Starts the image list empty, so getArrayOfImages returns null only after setArrayOfImages
	 * has been given null.
	 */
	public ICAccueilBs() {
		this.arrayOfImages = new ArrayList<String>();
	}
	
	public int getIdBS() {
		return idBS;
	}

	public void setIdBS(int idBS) {
		this.idBS = idBS;
	}

	public String getDateMaj() {
		return dateMaj;
	}

	public void setDateMaj(String dateMaj) {
		this.dateMaj = dateMaj;
	}

	public String getExtract() {
		return extract;
	}

	public void setExtract(String extract) {
		this.extract = extract;
	}

	/**
	 * Returns the stored list itself, not a copy, so adding to it changes this object.
	 */
	public ArrayList<String> getArrayOfImages() {
		return arrayOfImages;
	}

	public void setArrayOfImages(ArrayList<String> arrayOfImages) {
		this.arrayOfImages = arrayOfImages;
	}
}
