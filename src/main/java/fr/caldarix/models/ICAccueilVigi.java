/*
 * Pairs one texte string with a list of ICAccueilVigiPicto; the list starts empty, and the getter
 * returns the stored list itself, not a copy.
 */
package fr.caldarix.models;

import java.util.ArrayList;

public class ICAccueilVigi {

	private String texte;
	private ArrayList<ICAccueilVigiPicto> arrayOfPictos = new ArrayList<ICAccueilVigiPicto>();

	public String getTexte() {
		return texte;
	}

	public void setTexte(String texte) {
		this.texte = texte;
	}

	public ArrayList<ICAccueilVigiPicto> getArrayOfPictos() {
		return arrayOfPictos;
	}

	public void setArrayOfPictos(ArrayList<ICAccueilVigiPicto> arrayOfPictos) {
		this.arrayOfPictos = arrayOfPictos;
	}

}
