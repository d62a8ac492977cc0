/*
 * Holds one record as a plain mutable bag: an id, a type, a date, a city, a text, a photo, a user
 * and a userpic, all kept as strings, plus a list of ICAccueilLivePicto. Nothing is parsed or
 * checked; each setter stores what it is given.
 */
package fr.caldarix.models;

import java.util.ArrayList;

public class ICAccueilLive {

	private String idLive;
	private String type;
	private String date;
	private String city;
	private String text;
	private String photo;
	private String user;
	private String userpic;
	/**
	 * Starts as an empty list, so a fresh object can be looped over with no null check.
	 * getArrayOfPictos returns this same list, not a copy, and setArrayOfPictos replaces it,
	 * keeping a null if one is passed.
	 */
	private ArrayList<ICAccueilLivePicto> arrayOfPictos = new ArrayList<ICAccueilLivePicto>();

	public String getIdLive() {
		return idLive;
	}

	public void setIdLive(String idLive) {
		this.idLive = idLive;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUserpic() {
		return userpic;
	}

	public void setUserpic(String userpic) {
		this.userpic = userpic;
	}

	public ArrayList<ICAccueilLivePicto> getArrayOfPictos() {
		return arrayOfPictos;
	}

	public void setArrayOfPictos(ArrayList<ICAccueilLivePicto> arrayOfPictos) {
		this.arrayOfPictos = arrayOfPictos;
	}

}
