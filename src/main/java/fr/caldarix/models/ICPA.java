/*
 * Holds a region, an update date, an optional text with its flag, and a list of ICPAPrevision
 * entries, all through plain accessors.
 */
package fr.caldarix.models;

import java.util.ArrayList;

public class ICPA {

	private String region;
	private String dateMiseAJour;
	/**
	 * Set on its own, apart from text, so nothing keeps the two in step. Text may be set while
	 * this stays false, or the reverse.
	 */
	private boolean hasText;
	private String text;
	/**
	 * Starts as an empty list and is never copied. The getter returns the list itself, and the
	 * setter keeps the caller's reference.
	 */
	private ArrayList<ICPAPrevision> arrayOfPrevisions = new ArrayList<ICPAPrevision>();

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getDateMiseAJour() {
		return dateMiseAJour;
	}

	public void setDateMiseAJour(String dateMiseAJour) {
		this.dateMiseAJour = dateMiseAJour;
	}

	public boolean isHasText() {
		return hasText;
	}

	public void setHasText(boolean hasText) {
		this.hasText = hasText;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public ArrayList<ICPAPrevision> getArrayOfPrevisions() {
		return arrayOfPrevisions;
	}

	public void setArrayOfPrevisions(ArrayList<ICPAPrevision> arrayOfPrevisions) {
		this.arrayOfPrevisions = arrayOfPrevisions;
	}

}
