/*
 * Holds one record with an int geoId, name and pays strings, a graph string, four flags and a list
 * of ICAccueilPrevDetail. It implements Serializable, so it can be written out whole, list
 * included; that works only if each object in the list is itself serializable at run time.
 */
package fr.caldarix.models;

import java.io.Serializable;
import java.util.ArrayList;

public class ICAccueilPrev implements Serializable {

	private int geoId;
	private String name;
	private String pays;
	private String graph;
	/**
	 * The four flags default to false, so a record built without them reads as neither partial,
	 * out of bounds, first nor last.
	 */
	private boolean partial;
	private boolean outOfBounds;
	private boolean first;
	private boolean last;
	/**
	 * Starts empty, and getArrayOfPrevisionsDetails hands out this same list, so adding to the
	 * returned list changes this record.
	 */
	private ArrayList<ICAccueilPrevDetail> arrayOfPrevisionsDetails = new ArrayList<ICAccueilPrevDetail>();

	public int getGeoId() {
		return geoId;
	}

	public void setGeoId(int geoId) {
		this.geoId = geoId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPays() {
		return pays;
	}

	public void setPays(String pays) {
		this.pays = pays;
	}

	public String getGraph() {
		return graph;
	}

	public void setGraph(String graph) {
		this.graph = graph;
	}

	public boolean isPartial() {
		return partial;
	}

	public void setPartial(boolean partial) {
		this.partial = partial;
	}

	public boolean isOutOfBounds() {
		return outOfBounds;
	}

	public void setOutOfBounds(boolean outOfBounds) {
		this.outOfBounds = outOfBounds;
	}

	public boolean isFirst() {
		return first;
	}

	public void setFirst(boolean first) {
		this.first = first;
	}

	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}

	public ArrayList<ICAccueilPrevDetail> getArrayOfPrevisionsDetails() {
		return arrayOfPrevisionsDetails;
	}

	public void setArrayOfPrevisionsDetails(ArrayList<ICAccueilPrevDetail> arrayOfPrevisionsDetails) {
		this.arrayOfPrevisionsDetails = arrayOfPrevisionsDetails;
	}

}
