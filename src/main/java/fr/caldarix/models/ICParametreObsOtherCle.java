/*
 * Supplies the fixed list of measurements an observation alert can track, each pairing a localized
 * label from string resources with a stable key such as "temperature" or "pluie_24h".
 */
package fr.caldarix.models;

import android.content.Context;

import fr.caldarix.R;

import java.util.ArrayList;

public class ICParametreObsOtherCle {
	
	private String libelle;
	private String value;

	
	
	/**
	 * Each call returns seven new entries in a fixed order: temperature, humidite, pluie_1h,
	 * pluie_24h, rafales, vent_moyen, pression. The labels follow the Context's locale but the
	 * keys do not, so the value keys, not the labels, are what can be compared across languages.
	 */
	public static ArrayList<ICParametreObsOtherCle> getCles(Context context){
		
		ArrayList<ICParametreObsOtherCle> listCles = new ArrayList<ICParametreObsOtherCle>();

		ICParametreObsOtherCle cle01 = new ICParametreObsOtherCle();
		// The empty strings around getString add nothing, so the label is exactly the resource
		// text.
		cle01.setLibelle(""+context.getString(R.string.la_temperature)+"");
		cle01.setValue("temperature");
		listCles.add(cle01);

		ICParametreObsOtherCle cle02 = new ICParametreObsOtherCle();
		cle02.setLibelle(""+context.getString(R.string.l_humidite)+"");
		cle02.setValue("humidite");
		listCles.add(cle02);

		ICParametreObsOtherCle cle03 = new ICParametreObsOtherCle();
		cle03.setLibelle(""+context.getString(R.string.les_precipitations_sur_1h)+"");
		cle03.setValue("pluie_1h");
		listCles.add(cle03);

		ICParametreObsOtherCle cle04 = new ICParametreObsOtherCle();
		cle04.setLibelle(""+context.getString(R.string.les_precipitations_sur_24h)+"");
		cle04.setValue("pluie_24h");
		listCles.add(cle04);

		ICParametreObsOtherCle cle05 = new ICParametreObsOtherCle();
		cle05.setLibelle(""+context.getString(R.string.les_rafales)+"");
		cle05.setValue("rafales");
		listCles.add(cle05);

		ICParametreObsOtherCle cle06 = new ICParametreObsOtherCle();
		cle06.setLibelle(""+context.getString(R.string.le_vent_moyen)+"");
		cle06.setValue("vent_moyen");
		listCles.add(cle06);

		ICParametreObsOtherCle cle07 = new ICParametreObsOtherCle();
		cle07.setLibelle(""+context.getString(R.string.la_pression)+"");
		cle07.setValue("pression");
		listCles.add(cle07);
		
		return listCles;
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
