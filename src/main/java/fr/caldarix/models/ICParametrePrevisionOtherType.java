/*
 * Pairs a comparison direction code with a localized label and builds the two choices, "sup" and
 * "inf", used for a threshold condition.
 */
package fr.caldarix.models;

import android.content.Context;

import fr.caldarix.R;

import java.util.ArrayList;

public class ICParametrePrevisionOtherType {

	private String value; //sup et inf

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
	 * Returns a new list with "sup" first; values are lowercase literals, so checks with equals
	 * against them are case-sensitive and "SUP" would match neither.
	 */
	public static ArrayList<ICParametrePrevisionOtherType> getTypes(Context context){
		ArrayList<ICParametrePrevisionOtherType> arrayTypes = new ArrayList<ICParametrePrevisionOtherType>();
		ICParametrePrevisionOtherType type = new ICParametrePrevisionOtherType();
		type.setLibelle(context.getString(R.string.atteint_ou_depasse));
		type.setValue("sup");
		arrayTypes.add(type);
		
		type = new ICParametrePrevisionOtherType();
		type.setLibelle(context.getString(R.string.atteint_ou_passe_sous));
		type.setValue("inf");
		arrayTypes.add(type);
		
		return arrayTypes;
	}
}
