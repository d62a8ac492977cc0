/*
 * Pairs an image string with two int counters, nbOrange and nbRouge, which start at 0 and are set
 * without checks.
 */
package fr.caldarix.models;

public class ICAccueilVigiPicto {
	private String image;
	private int nbOrange;
	private int nbRouge;

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getNbOrange() {
		return nbOrange;
	}

	public void setNbOrange(int nbOrange) {
		this.nbOrange = nbOrange;
	}

	public int getNbRouge() {
		return nbRouge;
	}

	public void setNbRouge(int nbRouge) {
		this.nbRouge = nbRouge;
	}
}
