/*
 * Holds a key, a type, a double seuil and a create flag, read and set through plain accessors with
 * no checks.
 */
package fr.caldarix.models;

public class ICParametreObsOther {

	private String cle;
	private String type;
	/**
	 * Starts at 0.0, and any double is accepted, including negative values.
	 */
	private double seuil;
	/**
	 * Starts false until it is set.
	 */
	private boolean create;

	public String getCle() {
		return cle;
	}

	public void setCle(String cle) {
		this.cle = cle;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public double getSeuil() {
		return seuil;
	}

	public void setSeuil(double seuil) {
		this.seuil = seuil;
	}

	public boolean isCreate() {
		return create;
	}

	public void setCreate(boolean create) {
		this.create = create;
	}

}
