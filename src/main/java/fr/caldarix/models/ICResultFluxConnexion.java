/*
 * Plain result holder with five values from a connection call, getters and setters only; nothing
 * is parsed, checked or combined here.
 */
package fr.caldarix.models;

//---
//--- Classe qui definit le schema d'un resultat d'appel au flux de connexion des membres
//---

public class ICResultFluxConnexion {
	
	private String authentication;

	private String error;

	/**
	 * An int, so an account id never set reads as 0, and callers cannot tell a missing id from
	 * zero.
	 */
	private int idCompte;

	private String userUnique;

	private String salt2;

	public String getAuthentication() {
		return authentication;
	}

	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public int getIdCompte() {
		return idCompte;
	}

	public void setIdCompte(int idCompte) {
		this.idCompte = idCompte;
	}

	public String getUserUnique() {
		return userUnique;
	}

	public void setUserUnique(String userUnique) {
		this.userUnique = userUnique;
	}

	public String getSalt2() {
		return salt2;
	}

	public void setSalt2(String salt2) {
		this.salt2 = salt2;
	}

}
