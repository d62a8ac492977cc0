/*
 * Describes one observation alert type by a fixed code, a display name and a string-to-string map.
 * The static getAlertesObs supplies the fixed catalogue of these types. It builds the catalogue
 * anew on each call and takes each name from the app's string resources through the given Context.
 * The names therefore follow the active locale, while the codes stay constant.
 */
package fr.caldarix.models;

import android.content.Context;

import fr.caldarix.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ICAlerteObs {
	private String code;
	private String nom;
	/**
	 * Package-private, unlike the other fields. It is created empty, and getAlertesObs never fills
	 * it, so catalogue entries carry an empty map.
	 */
	HashMap<String, String> dictionnary;

	public ICAlerteObs() {
		this.dictionnary = new HashMap<String, String>();
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public HashMap<String, String> getDictionnary() {
		return dictionnary;
	}

	public void setDictionnary(HashMap<String, String> dictionnary) {
		this.dictionnary = dictionnary;
	}

	/**
	 * Returns eleven entries in a fixed order, from neige through pluieverglacante. The Context
	 * must be non-null because getString is called on it. Each call allocates new objects, so
	 * changing one returned list or entry does not affect another.
	 */
	public static ArrayList<ICAlerteObs> getAlertesObs(Context context) {
		ArrayList<ICAlerteObs> arrayOfAlertesObs = new ArrayList<ICAlerteObs>();

		// The variable is reused, but each block assigns a fresh instance before setting it, so no
		// two list entries share an object.
		ICAlerteObs alerteObs = new ICAlerteObs();
		alerteObs.setCode("neige");
		alerteObs.setNom(context.getString(R.string.neige));
		arrayOfAlertesObs.add(alerteObs);

		alerteObs = new ICAlerteObs();
		alerteObs.setCode("orage");
		alerteObs.setNom(context.getString(R.string.orage));
		arrayOfAlertesObs.add(alerteObs);

		alerteObs = new ICAlerteObs();
		alerteObs.setCode("grele");
		alerteObs.setNom(context.getString(R.string.grele));
		arrayOfAlertesObs.add(alerteObs);

		alerteObs = new ICAlerteObs();
		alerteObs.setCode("gresil");
		alerteObs.setNom(context.getString(R.string.gresil));
		arrayOfAlertesObs.add(alerteObs);

		alerteObs = new ICAlerteObs();
		alerteObs.setCode("brouillard");
		alerteObs.setNom(context.getString(R.string.brouillard));
		arrayOfAlertesObs.add(alerteObs);

		alerteObs = new ICAlerteObs();
		alerteObs.setCode("brouillardgivrant");
		alerteObs.setNom(context.getString(R.string.brouillard_givrant));
		arrayOfAlertesObs.add(alerteObs);

		alerteObs = new ICAlerteObs();
		alerteObs.setCode("pluieforte");
		alerteObs.setNom(context.getString(R.string.pluie_forte));
		arrayOfAlertesObs.add(alerteObs);

		alerteObs = new ICAlerteObs();
		alerteObs.setCode("tornade");
		alerteObs.setNom(context.getString(R.string.tornade));
		arrayOfAlertesObs.add(alerteObs);

		alerteObs = new ICAlerteObs();
		alerteObs.setCode("tuba");
		alerteObs.setNom(context.getString(R.string.tuba));
		arrayOfAlertesObs.add(alerteObs);

		alerteObs = new ICAlerteObs();
		alerteObs.setCode("pluieneige");
		alerteObs.setNom(context.getString(R.string.pluie_neige));
		arrayOfAlertesObs.add(alerteObs);

		alerteObs = new ICAlerteObs();
		alerteObs.setCode("pluieverglacante");
		alerteObs.setNom(context.getString(R.string.pluie_verglacante));
		arrayOfAlertesObs.add(alerteObs);

		return arrayOfAlertesObs;
	}
}
