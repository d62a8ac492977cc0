/*
 * Pairs a duration code from "0" to "12" with a localized label and builds the thirteen choices
 * for how long a condition must hold; labels come from string resources through a Context, most of
 * them assembled from two resources around a literal hour count.
 */
package fr.caldarix.models;

import android.content.Context;

import fr.caldarix.R;

import java.util.ArrayList;

public class ICParametrePrevisionOtherSuccessive {

	/**
	 * Stored as text even though each value is a whole number of hours; ICParametrePrevisionOther
	 * keeps successive as an int, so putting one of these values into that field needs parsing.
	 */
	private String value;	//0 a 12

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
	 * Returns a new list in ascending order, so index equals code, e.g. index 5 holds "5". Codes
	 * "0" and "1" use their own resources; from "2" on, the label is durant_au_moins, then a
	 * literal such as " 3h ", then successives.
	 */
	public static ArrayList<ICParametrePrevisionOtherSuccessive> getSuccessives(Context context){
		ArrayList<ICParametrePrevisionOtherSuccessive> arraySuccessive = new ArrayList<ICParametrePrevisionOtherSuccessive>();
		ICParametrePrevisionOtherSuccessive successive = new ICParametrePrevisionOtherSuccessive();
		successive.setLibelle(context.getString(R.string.au_moins_une_fois));
		successive.setValue("0");
		arraySuccessive.add(successive);
		
		successive = new ICParametrePrevisionOtherSuccessive();
		successive.setLibelle(context.getString(R.string.durant_au_moins_1h));
		successive.setValue("1");
		arraySuccessive.add(successive);
		
		successive = new ICParametrePrevisionOtherSuccessive();
		// The literal brings its own spaces and an untranslated "h", so resource texts without
		// edge spaces give exactly one space on each side of the hour count.
		successive.setLibelle(context.getString(R.string.durant_au_moins)+" 2h "+context.getString(R.string.successives));
		successive.setValue("2");
		arraySuccessive.add(successive);
		
		successive = new ICParametrePrevisionOtherSuccessive();
		successive.setLibelle(context.getString(R.string.durant_au_moins)+" 3h "+context.getString(R.string.successives));
		successive.setValue("3");
		arraySuccessive.add(successive);
		
		successive = new ICParametrePrevisionOtherSuccessive();
		successive.setLibelle(context.getString(R.string.durant_au_moins)+" 4h "+context.getString(R.string.successives));
		successive.setValue("4");
		arraySuccessive.add(successive);
		
		successive = new ICParametrePrevisionOtherSuccessive();
		successive.setLibelle(context.getString(R.string.durant_au_moins)+" 5h "+context.getString(R.string.successives));
		successive.setValue("5");
		arraySuccessive.add(successive);
		
		successive = new ICParametrePrevisionOtherSuccessive();
		successive.setLibelle(context.getString(R.string.durant_au_moins)+" 6h "+context.getString(R.string.successives));
		successive.setValue("6");
		arraySuccessive.add(successive);
		
		successive = new ICParametrePrevisionOtherSuccessive();
		successive.setLibelle(context.getString(R.string.durant_au_moins)+" 7h "+context.getString(R.string.successives));
		successive.setValue("7");
		arraySuccessive.add(successive);
		
		successive = new ICParametrePrevisionOtherSuccessive();
		successive.setLibelle(context.getString(R.string.durant_au_moins)+" 8h "+context.getString(R.string.successives));
		successive.setValue("8");
		arraySuccessive.add(successive);
		
		successive = new ICParametrePrevisionOtherSuccessive();
		successive.setLibelle(context.getString(R.string.durant_au_moins)+" 9h "+context.getString(R.string.successives));
		successive.setValue("9");
		arraySuccessive.add(successive);
		
		successive = new ICParametrePrevisionOtherSuccessive();
		successive.setLibelle(context.getString(R.string.durant_au_moins)+" 10h "+context.getString(R.string.successives));
		successive.setValue("10");
		arraySuccessive.add(successive);
		
		successive = new ICParametrePrevisionOtherSuccessive();
		successive.setLibelle(context.getString(R.string.durant_au_moins)+" 11h "+context.getString(R.string.successives));
		successive.setValue("11");
		arraySuccessive.add(successive);
		
		successive = new ICParametrePrevisionOtherSuccessive();
		// Last entry; a longer duration needs a new block with the hour in the label and the value
		// changed together, since nothing ties the two.
		successive.setLibelle(context.getString(R.string.durant_au_moins)+" 12h "+context.getString(R.string.successives));
		successive.setValue("12");
		arraySuccessive.add(successive);
		
		return arraySuccessive;
	}
}
