/*
 * Pairs a forecast measurement key with a localized label and builds the fixed list of six keys a
 * condition can watch.
 */
package fr.caldarix.models;

import android.content.Context;

import fr.caldarix.R;

import java.util.ArrayList;

public class ICParametrePrevisionOtherCle {

	/**
	 * Machine key used verbatim; getCles assigns the only values, each a lowercase literal with
	 * underscores, so comparisons with equals are case-sensitive.
	 */
	private String value;	//temperature_inst

	private String libelle;

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Returns a new list in a fixed order: temperature, 24-hour rain, 3-hour rain, gusts,
	 * humidity, pressure. Keys keep their suffixes as written, so "pluie_24h" and "pluie_3h" are
	 * distinct choices; matching by value is unaffected by reordering, while index-based lookups
	 * are not.
	 */
	public static ArrayList<ICParametrePrevisionOtherCle> getCles(Context context){
		ArrayList<ICParametrePrevisionOtherCle> arrayCles = new ArrayList<ICParametrePrevisionOtherCle>();
		ICParametrePrevisionOtherCle otherCle = new ICParametrePrevisionOtherCle();
		otherCle.setLibelle(context.getString(R.string.la_temperature));
		otherCle.setValue("temperature_inst");
		arrayCles.add(otherCle);
		
		otherCle = new ICParametrePrevisionOtherCle();
		otherCle.setLibelle(context.getString(R.string.les_precipitations_sur_24h));
		otherCle.setValue("pluie_24h");
		arrayCles.add(otherCle);
		
		otherCle = new ICParametrePrevisionOtherCle();
		otherCle.setLibelle(context.getString(R.string.les_precipitations_sur_3h));
		otherCle.setValue("pluie_3h");
		arrayCles.add(otherCle);
		
		otherCle = new ICParametrePrevisionOtherCle();
		otherCle.setLibelle(context.getString(R.string.les_rafales));
		otherCle.setValue("rafale_24h");
		arrayCles.add(otherCle);
		
		otherCle = new ICParametrePrevisionOtherCle();
		otherCle.setLibelle(context.getString(R.string.l_humidite));
		otherCle.setValue("humidite_inst");
		arrayCles.add(otherCle);
		
		otherCle = new ICParametrePrevisionOtherCle();
		otherCle.setLibelle(context.getString(R.string.la_pression));
		otherCle.setValue("pression_inst");
		arrayCles.add(otherCle);
		
		return arrayCles;
	}
}
