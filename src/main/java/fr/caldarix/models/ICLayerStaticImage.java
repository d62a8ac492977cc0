/*
 * Holds a date and a url as two strings, both null until set through the plain accessors.
 */
package fr.caldarix.models;

public class ICLayerStaticImage {

	private String date;
	private String url;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
