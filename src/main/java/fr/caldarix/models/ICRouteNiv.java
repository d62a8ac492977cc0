/*
 * Pairs a road surface condition code with a localized label and builds the fixed list of nine
 * choices.
 */
package fr.caldarix.models;

import android.content.Context;

import fr.caldarix.R;

import java.util.ArrayList;

public class ICRouteNiv {

	/**
	 * An int, unlike the text codes of the other choice lists; the codes used skip 4 and 7.
	 */
	private int value;

	private String libelle;

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
	
	/**
	 * Returns a new list ordered by code: 0, 1, 2, 3, 5, 6, 8, 9, 10. Index and code part ways
	 * after the fourth entry, e.g. code 5 sits at index 4 and code 10 at index 8, so a selected
	 * position must be mapped back through getValue rather than stored as the code.
	 */
	public static ArrayList<ICRouteNiv> getRouteNiv(Context context){
		ArrayList<ICRouteNiv> arrayRouteNiv = new ArrayList<ICRouteNiv>();
		
		ICRouteNiv routeNiv = new ICRouteNiv();
		routeNiv.setLibelle(context.getString(R.string.non_renseigne));
		// Code 0 also equals the default of an ICRouteNiv whose value was never set.
		routeNiv.setValue(0);
		arrayRouteNiv.add(routeNiv);
		
		routeNiv = new ICRouteNiv();
		routeNiv.setLibelle(context.getString(R.string.degagees));
		routeNiv.setValue(1);
		arrayRouteNiv.add(routeNiv);
		
		routeNiv = new ICRouteNiv();
		routeNiv.setLibelle(context.getString(R.string.partiellement_enneigees));
		routeNiv.setValue(2);
		arrayRouteNiv.add(routeNiv);
		
		routeNiv = new ICRouteNiv();
		routeNiv.setLibelle(context.getString(R.string.partiellement_glacees));
		routeNiv.setValue(3);
		arrayRouteNiv.add(routeNiv);
		
		routeNiv = new ICRouteNiv();
		routeNiv.setLibelle(context.getString(R.string.enneigees));
		routeNiv.setValue(5);
		arrayRouteNiv.add(routeNiv);
		
		routeNiv = new ICRouteNiv();
		routeNiv.setLibelle(context.getString(R.string.glacees));
		routeNiv.setValue(6);
		arrayRouteNiv.add(routeNiv);
		
		routeNiv = new ICRouteNiv();
		routeNiv.setLibelle(context.getString(R.string.mouillees));
		routeNiv.setValue(8);
		arrayRouteNiv.add(routeNiv);
		
		routeNiv = new ICRouteNiv();
		routeNiv.setLibelle(context.getString(R.string.accumulation_d_eau));
		routeNiv.setValue(9);
		arrayRouteNiv.add(routeNiv);
		
		routeNiv = new ICRouteNiv();
		routeNiv.setLibelle(context.getString(R.string.inondees));
		routeNiv.setValue(10);
		arrayRouteNiv.add(routeNiv);
		
		return arrayRouteNiv;
	}
}
