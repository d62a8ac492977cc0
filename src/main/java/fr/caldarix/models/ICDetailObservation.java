/*
 * Holds the full detail of one observation: user and profilepic strings, a date, place strings, a
 * latitude, a longitude and an int elevation, text and photo strings, background image strings,
 * raw org.json likes and animations, and two lists, of ICAccueilLivePicto and of
 * ICDetailObservationUser. It reuses the picto type of ICAccueilLive, so both hold pictos in the
 * same shape. No field is parsed or checked here.
 */
package fr.caldarix.models;

import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

public class ICDetailObservation {

	private String user;
	private String profilepic;
	private String date;
	private String city;
	private String departement;
	private String country;
	/**
	 * Latitude and longitude default to 0.0 and elevation to 0, so unset values look like real
	 * ones.
	 */
	private double latitude;
	private double longitude;
	private int elevation;
	private String text;
	private String photo;
	/**
	 * photo and photoFull are two separate strings; nothing here links one to the other.
	 */
	private String photoFull;
	private String imageFond;
	private String imageFondUrl;
	private String pictoBg;
	/**
	 * Likes and animations stay the org.json objects given to the setters, not copied into typed
	 * fields, so readers walk their keys themselves; both are null until set.
	 */
	private JSONObject likes;
	private JSONArray animations;
	/**
	 * Both lists start empty and are handed out and stored by reference with no copy, so an
	 * emptied or replaced list shows straight through.
	 */
	private ArrayList<ICAccueilLivePicto> pictos = new ArrayList<ICAccueilLivePicto>();
	private ArrayList<ICDetailObservationUser> users = new ArrayList<ICDetailObservationUser>();

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getProfilepic() {
		return profilepic;
	}

	public void setProfilepic(String profilepic) {
		this.profilepic = profilepic;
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

	public String getDepartement() {
		return departement;
	}

	public void setDepartement(String departement) {
		this.departement = departement;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getElevation() {
		return elevation;
	}

	public void setElevation(int elevation) {
		this.elevation = elevation;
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

	public String getPhotoFull() {
		return photoFull;
	}

	public void setPhotoFull(String photoFull) {
		this.photoFull = photoFull;
	}

	public String getImageFond() {
		return imageFond;
	}

	public void setImageFond(String imageFond) {
		this.imageFond = imageFond;
	}

	public String getImageFondUrl() {
		return imageFondUrl;
	}

	public void setImageFondUrl(String imageFondUrl) {
		this.imageFondUrl = imageFondUrl;
	}

	public String getPictoBg() {
		return pictoBg;
	}

	public void setPictoBg(String pictoBg) {
		this.pictoBg = pictoBg;
	}

	public JSONObject getLikes() {
		return likes;
	}

	public void setLikes(JSONObject likes) {
		this.likes = likes;
	}

	public JSONArray getAnimations() {
		return animations;
	}

	public void setAnimations(JSONArray animations) {
		this.animations = animations;
	}

	public ArrayList<ICAccueilLivePicto> getPictos() {
		return pictos;
	}

	public void setPictos(ArrayList<ICAccueilLivePicto> pictos) {
		this.pictos = pictos;
	}

	public ArrayList<ICDetailObservationUser> getUsers() {
		return users;
	}

	public void setUsers(ArrayList<ICDetailObservationUser> users) {
		this.users = users;
	}

}
