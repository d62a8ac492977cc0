/*
 * Holds three strings (cle, nom, type) and a list of ICModeleZone entries, all read and replaced
 * through plain accessors with no checks.
 */
package fr.caldarix.models;

import java.util.ArrayList;

public class ICModele {

	private String cle;
	private String nom;
	private String type;
	/**
	 * A new object starts with an empty list. The getter hands out this same list, so adding to it
	 * changes the object. The setter stores the caller's list as it is, and that may be null.
	 */
	private ArrayList<ICModeleZone> arrayOfZones = new ArrayList<ICModeleZone>();

	public String getCle() {
		return cle;
	}

	public void setCle(String cle) {
		this.cle = cle;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ArrayList<ICModeleZone> getArrayOfZones() {
		return arrayOfZones;
	}

	public void setArrayOfZones(ArrayList<ICModeleZone> arrayOfZones) {
		this.arrayOfZones = arrayOfZones;
	}

}
