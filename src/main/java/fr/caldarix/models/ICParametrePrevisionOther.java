/*
 * Plain holder for one extra alert condition: a create flag, a key, a count, a type and a
 * threshold, with no checks and Java's default false, null and zero until set.
 */
package fr.caldarix.models;

public class ICParametrePrevisionOther {

	private boolean create;

	private String cle;

	private int successive;

	private String type;

	private double seuil;

	public String getCle() {
		return cle;
	}

	public void setCle(String cle) {
		this.cle = cle;
	}

	public int getSuccessive() {
		return successive;
	}

	public void setSuccessive(int successive) {
		this.successive = successive;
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
