/*
 * Pairs a forecast frequency code with a localized label and builds the fixed list of choices from
 * string resources.
 */
package fr.caldarix.models;

import android.content.Context;

import fr.caldarix.R;

import java.util.ArrayList;

public class ICParametrePrevisionFrequence {

	private String value;	//1 4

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
	 * Returns a new two-entry list, "1" then "4", each value matching the count in its label's
	 * resource name; a null Context fails at the first getString.
	 */
	public static ArrayList<ICParametrePrevisionFrequence> getFrequences(Context context){
		ArrayList<ICParametrePrevisionFrequence> arrayFrequences = new ArrayList<ICParametrePrevisionFrequence>();
		ICParametrePrevisionFrequence freq = new ICParametrePrevisionFrequence();
		freq.setLibelle(context.getString(R.string.maximum_1_fois_par_jour));
		freq.setValue("1");
		arrayFrequences.add(freq);
		
		freq = new ICParametrePrevisionFrequence();
		freq.setLibelle(context.getString(R.string.maximum_4_fois_par_jour));
		freq.setValue("4");
		arrayFrequences.add(freq);
		
		return arrayFrequences;
	}

}
