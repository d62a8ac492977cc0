package fr.caldarix.models;

import java.util.ArrayList;

public class ICParametreObsNbNotifs {

	private String libelle;
	private String value;


	/**
	 * Builds 24 choices, from 1 to 24 notifications in 24 hours. The label and the value are the
	 * bare number as a string; index 11 (12 notifications) is the default of the alert screen.
	 */
	public static ArrayList<ICParametreObsNbNotifs> getNbNotifs(){

		ArrayList<ICParametreObsNbNotifs> listNbNotifs = new ArrayList<ICParametreObsNbNotifs>();

		for(int i=1;i<=24;i++){

			ICParametreObsNbNotifs nbNotifs = new ICParametreObsNbNotifs();
			nbNotifs.setLibelle(""+i);
			nbNotifs.setValue(""+i);
			listNbNotifs.add(nbNotifs);
		}

		return listNbNotifs;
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
