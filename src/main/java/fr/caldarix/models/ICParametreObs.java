/*
 * Holds one observation alert setting: a list of ICAlerteObs, a geolocated city, a notification
 * count and an interval both kept as strings, and a list of ICParametreObsOther entries.
 */
package fr.caldarix.models;

import java.util.ArrayList;

public class ICParametreObs {

	private ArrayList<ICAlerteObs> arrayOfAlerts = new ArrayList<ICAlerteObs>();
	private ICVilleGeoloc villeGeoloc;
	private String nbNotifs;
	/**
	 * Kept as text: ICParametreObsIntervalle yields its values "1" to "48" in this same string
	 * form.
	 */
	private String intervalle;
	private ArrayList<ICParametreObsOther> arrayOfOthers = new ArrayList<ICParametreObsOther>();
	
	
	public ICVilleGeoloc getVilleGeoloc() {
		return villeGeoloc;
	}
	public void setVilleGeoloc(ICVilleGeoloc villeGeoloc) {
		this.villeGeoloc = villeGeoloc;
	}
	public String getNbNotifs() {
		return nbNotifs;
	}
	public void setNbNotifs(String nbNotifs) {
		this.nbNotifs = nbNotifs;
	}
	public String getIntervalle() {
		return intervalle;
	}
	public void setIntervalle(String intervalle) {
		this.intervalle = intervalle;
	}
	public
	ArrayList<ICAlerteObs> getArrayOfAlerts() {
		return arrayOfAlerts;
	}
	public void setArrayOfAlerts(ArrayList<ICAlerteObs> arrayOfAlerts) {
		this.arrayOfAlerts = arrayOfAlerts;
	}
	public
	ArrayList<ICParametreObsOther> getArrayOfOthers() {
		return arrayOfOthers;
	}
	public void setArrayOfOthers(ArrayList<ICParametreObsOther> arrayOfOthers) {
		this.arrayOfOthers = arrayOfOthers;
	}
	
	
}
