/*
 * Builds a bulletin object from one JSONObject. The constructor copies top-level keys into fields,
 * then turns each entry of the "elements" array into an ICBSElement, keeping the array order. Each
 * key is read in its own try block, so a missing or mistyped key leaves only that field at its
 * default and reading goes on with the next key. Arrays such as departements and types are kept as
 * JSONArray values, not converted. After construction the setters can replace fields, and nothing
 * reads the JSON again.
 */
package fr.caldarix.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICBS {
	private JSONArray arrayOfDepartements;
	private String dateMiseAJour;
	private String datePublication;
	private ArrayList<ICBSElement> arrayOfElements;
	private boolean hasBS;
	private int idBS;
	private String introduction;
	private String titre;
	private JSONArray arrayOfTypes;
	private JSONArray arrayOfTypesDescription;
	private String url;
	private String carteDpts;
	private String introHtml;
	private String situationEvolution;

	public ICBS(JSONObject json) {
		// Created before any parsing, so the element list is empty rather than null when
		// "elements" is absent.
		this.arrayOfElements = new ArrayList<ICBSElement>();

		// A failed read is swallowed and arrayOfDepartements stays null. Every top-level key below
		// works the same way, with strings and arrays left null, hasBS left false and idBS left 0.
		try {
			this.arrayOfDepartements = json.getJSONArray("departements");
		} catch (JSONException e) {
			;
		}
		try {
			this.dateMiseAJour = json.getString("dh_mise_a_jour");
		} catch (JSONException e) {
			;
		}
		try {
			this.datePublication = json.getString("dh_publication");
		} catch (JSONException e) {
			;
		}
		try {
			this.hasBS = json.getBoolean("hasBS");
		} catch (JSONException e) {
			;
		}
		try {
			this.idBS = json.getInt("id");
		} catch (JSONException e) {
			;
		}
		try {
			this.introduction = json.getString("introduction");
		} catch (JSONException e) {
			;
		}
		try {
			this.titre = json.getString("titre");
		} catch (JSONException e) {
			;
		}
		try {
			this.arrayOfTypes = json.getJSONArray("types");
		} catch (JSONException e) {
			;
		}
		try {
			this.arrayOfTypesDescription = json.getJSONArray("types_description");
		} catch (JSONException e) {
			;
		}
		try {
			this.url = json.getString("url");
		} catch (JSONException e) {
			;
		}
		try {
			this.carteDpts = json.getString("carte_dpts");
		} catch (JSONException e) {
			;
		}
		try {
			this.introHtml = json.getString("intro_html");
		} catch (JSONException e) {
			;
		}
		try {
			this.situationEvolution = json.getString("situation_evolution");
		} catch (JSONException e) {
			;
		}

		// Unlike the top-level keys, a missing "elements" key prints a stack trace. The null check
		// below then skips the loop.
		JSONArray arrayOfJSON = null;
		try {
			arrayOfJSON = json.getJSONArray("elements");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(arrayOfJSON != null) {
			// Each entry yields exactly one ICBSElement, so the list is as long as the JSON array:
			// 3 entries give 3 elements.
			for (int i=0; i<arrayOfJSON.length(); i++) {
				JSONObject jsonBSElement = null;
				try {
					jsonBSElement = (JSONObject) arrayOfJSON.get(i);
				} catch (JSONException e) {
					;
				}

				// For elements, a missing or mistyped key falls back to "" for strings and 0 for
				// the id, not null. For example, an entry without "image" gets an image of ""
				// while its other keys still load.
				ICBSElement BSElement = new ICBSElement();
				try {
					BSElement.setDateMiseAJour(jsonBSElement.getString("dh_mise_a_jour"));
				} catch (JSONException e) {
					BSElement.setDateMiseAJour("");
				}
				try {
					BSElement.setDatePublication(jsonBSElement.getString("dh_publication"));
				} catch (JSONException e) {
					BSElement.setDatePublication("");
				}
				try {
					BSElement.setExtrait(jsonBSElement.getString("extrait"));
				} catch (JSONException e) {
					BSElement.setExtrait("");
				}
				try {
					BSElement.setIdBSElement(jsonBSElement.getInt("id"));
				} catch (JSONException e) {
					BSElement.setIdBSElement(0);
				}
				try {
					BSElement.setImage(jsonBSElement.getString("image"));
				} catch (JSONException e) {
					BSElement.setImage("");
				}
				try {
					BSElement.setType(jsonBSElement.getString("type"));
				} catch (JSONException e) {
					BSElement.setType("");
				}
				try {
					BSElement.setTexte(jsonBSElement.getString("texte"));
				} catch (JSONException e) {
					BSElement.setTexte("");
				}

				// Added after all seven keys are tried, so a partly filled entry is still kept.
				this.arrayOfElements.add(BSElement);
			}
		}
	}

	/**
	 * Returns the JSONArray taken from the input, not a copy.
	 */
	public JSONArray getArrayOfDepartements() {
		return arrayOfDepartements;
	}

	public void setArrayOfDepartements(JSONArray arrayOfDepartements) {
		this.arrayOfDepartements = arrayOfDepartements;
	}

	public String getDateMiseAJour() {
		return dateMiseAJour;
	}

	public void setDateMiseAJour(String dateMiseAJour) {
		this.dateMiseAJour = dateMiseAJour;
	}

	public String getDatePublication() {
		return datePublication;
	}

	public void setDatePublication(String datePublication) {
		this.datePublication = datePublication;
	}

	/**
	 * Returns the stored list, so changes made through it alter this object.
	 */
	public ArrayList<ICBSElement> getArrayOfElements() {
		return arrayOfElements;
	}

	public void setArrayOfElements(ArrayList<ICBSElement> arrayOfElements) {
		this.arrayOfElements = arrayOfElements;
	}

	/**
	 * False both when the key said false and when it was missing or unreadable.
	 */
	public boolean isHasBS() {
		return hasBS;
	}

	public void setHasBS(boolean hasBS) {
		this.hasBS = hasBS;
	}

	public int getIdBS() {
		return idBS;
	}

	public void setIdBS(int idBS) {
		this.idBS = idBS;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getTitre() {
		return titre;
	}

	public void setTitre(String titre) {
		this.titre = titre;
	}

	public JSONArray getArrayOfTypes() {
		return arrayOfTypes;
	}

	public void setArrayOfTypes(JSONArray arrayOfTypes) {
		this.arrayOfTypes = arrayOfTypes;
	}

	public JSONArray getArrayOfTypesDescription() {
		return arrayOfTypesDescription;
	}

	public void setArrayOfTypesDescription(JSONArray arrayOfTypesDescription) {
		this.arrayOfTypesDescription = arrayOfTypesDescription;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCarteDpts() {
		return carteDpts;
	}

	public void setCarteDpts(String carteDpts) {
		this.carteDpts = carteDpts;
	}

	public String getIntroHtml() {
		return introHtml;
	}

	public void setIntroHtml(String introHtml) {
		this.introHtml = introHtml;
	}

	public String getSituationEvolution() {
		return situationEvolution;
	}

	public void setSituationEvolution(String situationEvolution) {
		this.situationEvolution = situationEvolution;
	}


}
