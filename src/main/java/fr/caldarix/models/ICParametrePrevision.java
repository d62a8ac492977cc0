/*
 * Groups one forecast alert setting: a located city, a frequency text, alerts as a raw JSON array
 * and a list of extra conditions; it stores values only.
 */
package fr.caldarix.models;

import java.util.ArrayList;

import org.json.JSONArray;

public class ICParametrePrevision {

	private ICVilleGeoloc villeGeoloc;

	private String frequence;

	private JSONArray alerts;

	/**
	 * Starts empty, so the getter is non-null unless setArrayOfOthers passes null; the getter
	 * returns the live list, so changes through it affect this object.
	 */
	private ArrayList<ICParametrePrevisionOther> arrayOfOthers = new ArrayList<ICParametrePrevisionOther>();

	/*
	 * Getters / Setters
	 */

	public ICVilleGeoloc getVilleGeoloc() {
		return villeGeoloc;
	}

	public void setVilleGeoloc(ICVilleGeoloc villeGeoloc) {
		this.villeGeoloc = villeGeoloc;
	}
	
	public String getFrequence() {
		return frequence;
	}

	public void setFrequence(String frequence) {
		this.frequence = frequence;
	}

	public JSONArray getAlerts() {
		return alerts;
	}

	public void setAlerts(JSONArray alerts) {
		this.alerts = alerts;
	}
	
	public ArrayList<ICParametrePrevisionOther> getArrayOfOthers() {
		return arrayOfOthers;
	}

	public void setArrayOfOthers(ArrayList<ICParametrePrevisionOther> arrayOfOthers) {
		this.arrayOfOthers = arrayOfOthers;
	}
	
}
