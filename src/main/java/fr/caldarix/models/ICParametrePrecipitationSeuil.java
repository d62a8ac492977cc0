/*
 * Holds one precipitation threshold choice as a text code paired with a localized label, and
 * builds the fixed list of choices from string resources through a Context.
 */
package fr.caldarix.models;

import android.content.Context;

import fr.caldarix.R;

import java.util.ArrayList;

public class ICParametrePrecipitationSeuil {

	/**
	 * Kept as text; getSeuils only ever assigns "0", "1" or "2".
	 */
	private String value;	//0 1 2

	private String libelle;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}
	
	/**
	 * Returns a new list in ascending order, so each entry's index equals its code, e.g. index 2
	 * holds "2"; labels are resolved again on each call.
	 */
	public static ArrayList<ICParametrePrecipitationSeuil> getSeuils(Context context){
		ArrayList<ICParametrePrecipitationSeuil> arraySeuils = new ArrayList<ICParametrePrecipitationSeuil>();
		ICParametrePrecipitationSeuil seuil = new ICParametrePrecipitationSeuil();
		seuil.setLibelle(context.getString(R.string.Precipitations_faibles));
		seuil.setValue("0");
		arraySeuils.add(seuil);
		
		seuil = new ICParametrePrecipitationSeuil();
		seuil.setLibelle(context.getString(R.string.Precipitations_moderees));
		seuil.setValue("1");
		arraySeuils.add(seuil);
		
		seuil = new ICParametrePrecipitationSeuil();
		seuil.setLibelle(context.getString(R.string.Precipitations_fortes));
		seuil.setValue("2");
		arraySeuils.add(seuil);
		
		return arraySeuils;
	}

}
