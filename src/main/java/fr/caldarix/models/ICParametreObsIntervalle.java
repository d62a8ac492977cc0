/*
 * Builds the list of hour-interval choices, pairing each localized label with its hour count as a
 * string value.
 */
package fr.caldarix.models;

import android.content.Context;

import fr.caldarix.R;

import java.util.ArrayList;

public class ICParametreObsIntervalle {
	
	private String libelle;
	private String value;
	
	
	/**
	 * Loops 1 to 48 inclusive, so the list always holds 48 entries. Only i == 1 uses the singular
	 * resource: 1 gives "1 " plus heure, while 2 gives "2 " plus heures, with value "2".
	 */
	public static ArrayList<ICParametreObsIntervalle> getIntervalles(Context context){
		
		ArrayList<ICParametreObsIntervalle> listInter = new ArrayList<ICParametreObsIntervalle>();
		
		for(int i=1;i<=48;i++){
			
			ICParametreObsIntervalle intervalle = new ICParametreObsIntervalle();
			if(i == 1){
				intervalle.setLibelle(i+" "+context.getString(R.string.heure));
			}else{
				intervalle.setLibelle(i+" "+context.getString(R.string.heures));
			}
			intervalle.setValue(""+i);
			listInter.add(intervalle);
		}
		
		return listInter;
	}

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
	
	
}
