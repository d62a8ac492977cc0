/*
 * Holds a code and a nom string plus a String-to-String HashMap that starts empty. The getter
 * returns the live map, so puts through it change this object, and the setter stores the given map
 * itself, null included.
 */
package fr.caldarix.models;

import java.util.HashMap;

public class ICDepartement {

	private String code;
	private String nom;
	private HashMap<String, String> dictionnary = new HashMap<String, String>();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public HashMap<String, String> getDictionnary() {
		return dictionnary;
	}

	public void setDictionnary(HashMap<String, String> dictionnary) {
		this.dictionnary = dictionnary;
	}

}
