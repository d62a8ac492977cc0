/*
 * Holds four strings for one pictogram entry: the picto, its valuePicto, its unit and a text. The
 * value stays a string, so any number parsing is left to the reader.
 */
package fr.caldarix.models;

public class ICAccueilLivePicto {

	private String picto;
	private String valuePicto;
	private String unit;
	private String text;

	public String getPicto() {
		return picto;
	}

	public void setPicto(String picto) {
		this.picto = picto;
	}

	public String getValuePicto() {
		return valuePicto;
	}

	public void setValuePicto(String valuePicto) {
		this.valuePicto = valuePicto;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
