/*
 * Holds one user as an int id with name and photo strings; the id defaults to 0 and the strings to
 * null until set.
 */
package fr.caldarix.models;

public class ICDetailObservationUser {

	private int id;
	private String name;
	private String photo;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

}
