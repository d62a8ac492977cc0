/*
 * Holds two strings (categorie, description) and a list of ICModeleCarte entries, all read and
 * replaced through plain accessors with no checks.
 */
package fr.caldarix.models;

import java.util.ArrayList;

public class ICModeleParametre {

	private String categorie;
	private String description;
	/**
	 * Starts as an empty list. The getter returns this live list, and the setter stores the
	 * caller's list by reference, null included.
	 */
	private ArrayList<ICModeleCarte> arrayfOfCartes = new ArrayList<ICModeleCarte>();

	public String getCategorie() {
		return categorie;
	}

	public void setCategorie(String categorie) {
		this.categorie = categorie;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<ICModeleCarte> getArrayfOfCartes() {
		return arrayfOfCartes;
	}

	public void setArrayfOfCartes(ArrayList<ICModeleCarte> arrayfOfCartes) {
		this.arrayfOfCartes = arrayfOfCartes;
	}

}
