/*
 * Supplies the two comparison directions for an observation alert, each a localized label paired
 * with a fixed value key.
 */
package fr.caldarix.models;

import android.content.Context;

import fr.caldarix.R;

import java.util.ArrayList;

public class ICParametreObsOtherType {

	private String libelle;
	private String value;
	
	
	
	/**
	 * Builds a new two-entry list on each call: "sup" first with the atteint_ou_depasse label,
	 * then "inf" with atteint_ou_passe_sous. The keys stay the same in every locale, while the
	 * labels change.
	 */
	public static ArrayList<ICParametreObsOtherType> getTypes(Context context){
		
		ArrayList<ICParametreObsOtherType> listTypes = new ArrayList<ICParametreObsOtherType>();
		
		ICParametreObsOtherType type01 = new ICParametreObsOtherType();
		type01.setLibelle(""+context.getString(R.string.atteint_ou_depasse)+"");
		type01.setValue("sup");
		listTypes.add(type01);
		
		ICParametreObsOtherType type02 = new ICParametreObsOtherType();
		type02.setLibelle(""+context.getString(R.string.atteint_ou_passe_sous)+"");
		type02.setValue("inf");
		listTypes.add(type02);
		
		return listTypes;
		
	}
	
	
	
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
	
	
}
