package fr.caldarix.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reglages de l'application, un par cle dans le fichier de preferences "caldarix".
 * Missing texts come back as null (language() null means "never chosen", see ICSplashActivity),
 * except about(), which is "" so it can be put in a page as is.
 */
public class ICAppPreferences {

	// Nom du fichier de preferences, partage avec ICUtils.deviceuid
	public static final String PREFS_NAME = "caldarix";

	private static final String KEY_LANGUAGE = "language";
	private static final String KEY_UNIT_TEMPERATURE = "unitTemperature";
	private static final String KEY_UNIT_VIS = "unitVis";
	private static final String KEY_UNIT_WIND = "unitWind";
	private static final String KEY_UNIT_PREC = "unitPrec";
	private static final String KEY_UNIT_SNOW = "unitSnow";
	private static final String KEY_COMPTE_ID_COMPTE = "compteIdCompte";
	private static final String KEY_COMPTE_USERNAME = "compteUsername";
	private static final String KEY_COMPTE_USER_UNIQUE = "compteUserUnique";
	private static final String KEY_COMPTE_SALT2 = "compteSalt2";
	private static final String KEY_AUTORISATION_MEDIA = "autorisationMedia";
	private static final String KEY_ELECTRIC_POSITION = "electricPosition";
	private static final String KEY_IS_RADAR = "isRadar";
	private static final String KEY_IS_FOUDRE = "isFoudre";
	private static final String KEY_IS_GEOLOC = "isGeoloc";
	private static final String KEY_ABOUT = "about";
	private static final String KEY_NOTIF = "notif";
	private static final String KEY_TOKEN_PUSH = "tokenPush";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";

	private final SharedPreferences preferences;

	public ICAppPreferences(Context context) {
		this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// Variables libres //

	/**
	 * Returns the stored text, or null when the key was never saved.
	 */
	public String getVariable(String key) {
		return preferences.getString(key, null);
	}

	public void saveVariable(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	/**
	 * Same as saveVariable, but the file is written in the background.
	 */
	public void saveVariableAsync(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	// Langue : "fr_FR" ou "en_US", null tant qu'aucune n'a ete choisie //

	public String language() {
		return preferences.getString(KEY_LANGUAGE, null);
	}

	public void saveLanguage(String language) {
		preferences.edit().putString(KEY_LANGUAGE, language).commit();
	}

	// Unites : degC|degF|K, km|mi|nq, kmh|ms|nds, mm|in, cm|in //

	public String unitTemperature() {
		return preferences.getString(KEY_UNIT_TEMPERATURE, "degC");
	}

	public void saveUnitTemperature(String unit) {
		preferences.edit().putString(KEY_UNIT_TEMPERATURE, unit).commit();
	}

	public String unitVis() {
		return preferences.getString(KEY_UNIT_VIS, "km");
	}

	public void saveUnitVis(String unit) {
		preferences.edit().putString(KEY_UNIT_VIS, unit).commit();
	}

	public String unitWind() {
		return preferences.getString(KEY_UNIT_WIND, "kmh");
	}

	public void saveUnitWind(String unit) {
		preferences.edit().putString(KEY_UNIT_WIND, unit).commit();
	}

	public String unitPrec() {
		return preferences.getString(KEY_UNIT_PREC, "mm");
	}

	public void saveUnitPrec(String unit) {
		preferences.edit().putString(KEY_UNIT_PREC, unit).commit();
	}

	public String unitSnow() {
		return preferences.getString(KEY_UNIT_SNOW, "cm");
	}

	public void saveUnitSnow(String unit) {
		preferences.edit().putString(KEY_UNIT_SNOW, unit).commit();
	}

	// Compte : id 0 = pas connecte. Saving null removes the text //

	public int compteIdCompte() {
		return preferences.getInt(KEY_COMPTE_ID_COMPTE, 0);
	}

	public void saveCompteIdCompte(int idCompte) {
		preferences.edit().putInt(KEY_COMPTE_ID_COMPTE, idCompte).commit();
	}

	public String compteUsername() {
		return preferences.getString(KEY_COMPTE_USERNAME, null);
	}

	public void saveCompteUsername(String username) {
		preferences.edit().putString(KEY_COMPTE_USERNAME, username).commit();
	}

	public String compteUserUnique() {
		return preferences.getString(KEY_COMPTE_USER_UNIQUE, null);
	}

	public void saveCompteUserUnique(String userUnique) {
		preferences.edit().putString(KEY_COMPTE_USER_UNIQUE, userUnique).commit();
	}

	public String compteSalt2() {
		return preferences.getString(KEY_COMPTE_SALT2, null);
	}

	public void saveCompteSalt2(String salt2) {
		preferences.edit().putString(KEY_COMPTE_SALT2, salt2).commit();
	}

	public boolean autorisationMedia() {
		return preferences.getBoolean(KEY_AUTORISATION_MEDIA, false);
	}

	public void saveAutorisationMedia(boolean autorisation) {
		preferences.edit().putBoolean(KEY_AUTORISATION_MEDIA, autorisation).commit();
	}

	// ElectriC : partage de position //

	public boolean electricPosition() {
		return preferences.getBoolean(KEY_ELECTRIC_POSITION, false);
	}

	public void saveElectricPosition(boolean position) {
		preferences.edit().putBoolean(KEY_ELECTRIC_POSITION, position).commit();
	}

	// Notifications //

	public void saveIsRadar(boolean isRadar) {
		preferences.edit().putBoolean(KEY_IS_RADAR, isRadar).commit();
	}

	public void saveIsFoudre(boolean isFoudre) {
		preferences.edit().putBoolean(KEY_IS_FOUDRE, isFoudre).commit();
	}

	/**
	 * Alertes geolocalisees : off until saved.
	 */
	public boolean isGeoloc() {
		return preferences.getBoolean(KEY_IS_GEOLOC, false);
	}

	public void saveIsGeoloc(boolean isGeoloc) {
		preferences.edit().putBoolean(KEY_IS_GEOLOC, isGeoloc).commit();
	}

	/**
	 * 1 = push enabled, 0 = disabled. Enabled until something else is stored.
	 */
	public int notif() {
		return preferences.getInt(KEY_NOTIF, 1);
	}

	public String tokenPush() {
		return preferences.getString(KEY_TOKEN_PUSH, "");
	}

	public void saveTokenPush(String tokenPush) {
		preferences.edit().putString(KEY_TOKEN_PUSH, tokenPush).commit();
	}

	// A propos (HTML) //

	public String about() {
		return preferences.getString(KEY_ABOUT, "");
	}

	public void saveAbout(String about) {
		preferences.edit().putString(KEY_ABOUT, about).commit();
	}

	// Derniere position connue : 0 / 0 tant qu'aucune n'a ete enregistree //

	public double latitude() {
		return Double.longBitsToDouble(preferences.getLong(KEY_LATITUDE, Double.doubleToLongBits(0)));
	}

	public void saveLatitude(double latitude) {
		preferences.edit().putLong(KEY_LATITUDE, Double.doubleToLongBits(latitude)).commit();
	}

	public double longitude() {
		return Double.longBitsToDouble(preferences.getLong(KEY_LONGITUDE, Double.doubleToLongBits(0)));
	}

	public void saveLongitude(double longitude) {
		preferences.edit().putLong(KEY_LONGITUDE, Double.doubleToLongBits(longitude)).commit();
	}

}
