/*
 * Holds one nearby item: an int id, lieu, description and image strings, and a double dist.
 */
package fr.caldarix.models;

public class ICElectricClosest {

	private int idClosest;
	private String lieu;
	private String description;
	private String image;
	/**
	 * dist is stored as given; nothing here computes it, fixes its unit or keeps a list sorted by
	 * it.
	 */
	private double dist;

	public int getIdClosest() {
		return idClosest;
	}

	public void setIdClosest(int idClosest) {
		this.idClosest = idClosest;
	}

	public String getLieu() {
		return lieu;
	}

	public void setLieu(String lieu) {
		this.lieu = lieu;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public double getDist() {
		return dist;
	}

	public void setDist(double dist) {
		this.dist = dist;
	}

}
