/*
 * Holds the URL templates and method names for the mobile API. Each template is kBaseUrl plus a
 * versioned path with numbered placeholders. The station and vigilance requests replace {1} with
 * an API key generated from a method string and {2} with the device uid, then fill the higher
 * numbers with request values. Each method string repeats the path after get/ or post/. Templates
 * that share a path, such as the three station searches, are signed with one method string.
 */
package fr.caldarix.webservices;

/**
 * All fields are public, static and not final, and each template is built once when the class is
 * initialized.
 */
public class ICWebServicesConstantes {

	//---------------------------------------------------------------------//
	//---------------------URL WEBSERVICES---------------------------------//
	//---------------------------------------------------------------------//

	/**
	 * Base address of the mobile API; the system property caldarix.api.base points it at another
	 * server (the local stand-in for the tests and the start command).
	 */
	public static String kBaseUrl = System.getProperty("caldarix.api.base", "https://mobile-api.weather-app.example");

	/**
	 * Templates copy kBaseUrl's value when the class is initialized, so they must stay declared
	 * after it. Setting the system property or reassigning kBaseUrl after that point does not
	 * change them.
	 */
	public static String kFluxAbout = kBaseUrl + "/v2.1/{1}/{2}/get/about";
	public static String kFluxAboutMethod = "about";
	
	public static String kFluxAccueil = kBaseUrl + "/v2.1/{1}/{2}/get/accueil";
	public static String kFluxAccueilMethod = "accueil";
	
	public static String kFluxAccueilLive = kBaseUrl + "/v2.1/{1}/{2}/get/accueil/live";
	public static String kFluxAccueilLiveMethod = "accueil/live";
	
	/**
	 * Where a template already holds a query string, a caller can append further parameters with
	 * &, as the station requests do with lang.
	 */
	public static String kFluxActu = kBaseUrl + "/v2.1/{1}/{2}/get/actualites?start={3}&number={4}&thumb_width={5}&width={6}";
	public static String kFluxActuMethod = "actualites";

	/**
	 * Shares the get/actualites path with kFluxActu and has no method string of its own. It sends
	 * only_id in place of the start and number slice.
	 */
	public static String kFluxActuId = kBaseUrl + "/v2.1/{1}/{2}/get/actualites?only_id={3}&thumb_width={4}&width={5}";
	
	public static String kFluxActuCommenter = kBaseUrl + "/v2.1/{1}/{2}/post/actualites/commenter";
	public static String kFluxActuCommenterMethod = "actualites/commenter";

	public static String kFluxBS = kBaseUrl + "/v2.1/{1}/{2}/get/bs?thumb_width={3}&width={4}";
	public static String kFluxBSMethod = "bs";

	/**
	 * accum=1 is fixed in the template, so callers fill only {1} and {2}.
	 */
	public static String kFluxCarteLayers = kBaseUrl + "/v2.1/{1}/{2}/get/carte/layers?accum=1";
	public static String kFluxCarteLayersMethod = "carte/layers";

	public static String kFluxCarteObservation = kBaseUrl + "/v2.1/{1}/{2}/get/carte/observations";
	public static String kFluxCarteObservationMethod = "carte/observations";

	public static String kFluxCarteStationGet = kBaseUrl + "/v2.1/{1}/{2}/get/carte/station/get";
	public static String kFluxCarteStationGetMethod = "carte/station/get";
	
	public static String kFluxCarteStation = kBaseUrl + "/v2.1/{1}/{2}/get/carte/station";
	public static String kFluxCarteStationMethod = "carte/station";

	/**
	 * The device uid appears twice here: once in the path through {2} and once as the deviceuid
	 * query value {3}.
	 */
	public static String kFluxConfigGet = kBaseUrl + "/v2.1/{1}/{2}/get/config/get?deviceuid={3}";
	public static String kFluxConfigGetMethod = "config/get";

	public static String kFluxConfigSet = kBaseUrl + "/v2.1/{1}/{2}/post/config/set?deviceuid={3}";
	public static String kFluxConfigSetMethod = "config/set";

	public static String kFluxConnexion = kBaseUrl + "/v2.1/{1}/{2}/post/connexion";
	public static String kFluxConnexionMethod = "connexion";

	public static String kFluxConnexionOubli = kBaseUrl + "/v2.1/{1}/{2}/post/connexion/oubli";
	public static String kFluxConnexionOubliMethod = "connexion/oubli";
	
	/**
	 * Takes the four edges of a box in the order south {3}, north {4}, east {5} and west {6}, then
	 * z as {7}. retina and clustering are fixed at 1.
	 */
	public static String kFluxElectricCarte = kBaseUrl + "/v2.1/{1}/{2}/get/electric/carte?south={3}&north={4}&east={5}&west={6}&z={7}&retina=1&clustering=1";

	public static String kFluxElectricCarteMethod = "electric/carte";
	
	/**
	 * A post endpoint whose coordinates still travel in the query string, in the same latitude
	 * {3}, longitude {4} order as kFluxGeolocalisation.
	 */
	public static String kFluxElectricClosest = kBaseUrl + "/v2.1/{1}/{2}/post/electric/closest?latitude={3}&longitude={4}";
	public static String kFluxElectricClosestMethod = "electric/closest";

	public static String kFluxElectricPoint = kBaseUrl + "/v2.1/{1}/{2}/post/electric/point?id={3}&thumb_width={4}";
	public static String kFluxElectricPointMethod = "electric/point";
	
	public static String kFluxElectricTracking = kBaseUrl + "/v2.1/{1}/{2}/post/electric/tracking";
	public static String kFluxElectricTrackingMethod= "electric/tracking";

	public static String kFluxGeolocalisation = kBaseUrl + "/v2.1/{1}/{2}/get/geolocalisation?latitude={3}&longitude={4}";
	public static String kFluxGeolocalisationMethod = "geolocalisation";

	/**
	 * Same geolocalisation path as above, with no method string of its own. Here search comes
	 * first as {3}, so latitude and longitude move to {4} and {5}.
	 */
	public static String kFluxGeolocalisationSearch = kBaseUrl + "/v2.1/{1}/{2}/get/geolocalisation?prev_bbox=1&search={3}&latitude={4}&longitude={5}";

	public static String kFluxInscription = kBaseUrl + "/v2.1/{1}/{2}/post/inscription";
	public static String kFluxInscriptionMethod = "inscription";

	public static String kFluxObservation = kBaseUrl + "/v2.1/{1}/{2}/get/observation?thumb_width={3}";
	public static String kFluxObservationMethod = "observation";

	public static String kFluxObservationLike = kBaseUrl + "/v2.1/{1}/{2}/post/observation/like";
	public static String kFluxObservationLikeMethod = "observation/like";

	public static String kFluxObservationUnlike = kBaseUrl + "/v2.1/{1}/{2}/post/observation/unlike";
	public static String kFluxObservationUnlikeMethod = "observation/unlike";

	public static String kFluxModeles = kBaseUrl + "/v2.1/{1}/{2}/get/modeles";
	public static String kFluxModelesMethod = "modeles";

	public static String kFluxModelesCarte = kBaseUrl + "/v2.1/{1}/{2}/get/modeles/cartes?modele={3}&carte={4}";
	public static String kFluxModelesCarteMethod = "modeles/cartes";

	public static String kFluxPA = kBaseUrl + "/v2.1/{1}/{2}/get/prevision-automatique?pays={3}&geoid={4}";
	public static String kFluxPAMethod = "prevision-automatique";

	public static String kFluxPL = kBaseUrl + "/v2.1/{1}/{2}/get/photolive?start={3}&number={4}&thumb_width={5}";
	public static String kFluxPLMethod = "photolive";

	/**
	 * Shares the photolive path with kFluxPL and replaces paging with a single only_photoid.
	 */
	public static String kFluxPLID = kBaseUrl + "/v2.1/{1}/{2}/get/photolive?only_photoid={3}&thumb_width={4}";

	public static String kFluxPLLike = kBaseUrl + "/v2.1/{1}/{2}/post/photolive/like";
	public static String kFluxPLLikeMethod = "photolive/like";

	public static String kFluxPLUnlike = kBaseUrl + "/v2.1/{1}/{2}/post/photolive/unlike";
	public static String kFluxPLUnlikeMethod = "photolive/unlike";

	public static String kFluxPLPost = kBaseUrl + "/v2.1/{1}/{2}/post/photolive";

	/**
	 * The kFluxPL paging query plus only_id as {6}.
	 */
	public static String kFluxPLUser = kBaseUrl + "/v2.1/{1}/{2}/get/photolive?start={3}&number={4}&thumb_width={5}&only_id={6}";

	public static String kFluxPublicationObs = kBaseUrl + "/v2.1/{1}/{2}/post/publication-obs";
	public static String kFluxPublicationObsMethod = "publication-obs";

	public static String kFluxPushGet = kBaseUrl + "/v2.1/{1}/{2}/get/push/get";
	public static String kFluxPushGetMethod = "push/get";

	public static String kFluxPushList = kBaseUrl + "/v2.1/{1}/{2}/get/push/list?deviceuid={3}";
	public static String kFluxPushListMethod = "push/list";

	public static String kFluxPushRegister = kBaseUrl + "/v2.1/{1}/{2}/post/push/register";
	public static String kFluxPushRegisterMethod = "push/register";

	public static String kFluxPushSubscribe = kBaseUrl + "/v2.1/{1}/{2}/post/push/subscribe";
	public static String kFluxPushSubscribeMethod = "push/subscribe";

	public static String kFluxPushTrack = kBaseUrl + "/v2.1/{1}/{2}/get/push/track";
	public static String kFluxPushTrackMethod = "push/track";

	public static String kFluxPushView = kBaseUrl + "/v2.1/{1}/{2}/get/push/view";
	public static String kFluxPushViewMethod = "push/view";

	/**
	 * The only station template without a query string. getStationMeteoWithId adds "?" and its own
	 * parameters, and signs the request with kFluxStationMeteoMethod.
	 */
	public static String kFluxStationMeteo = kBaseUrl + "/v2.1/{1}/{2}/get/station-meteo";
	public static String kFluxStationMeteoMethod = "station-meteo";

	/**
	 * Used by getStationsWithLatitude and signed with kFluxStationSearchMethod, because it calls
	 * the same search path.
	 */
	public static String kFluxStationMeteoLatLon = kBaseUrl + "/v2.1/{1}/{2}/get/station-meteo/search?latitude={3}&longitude={4}";
	
	public static String kFluxStationSearch = kBaseUrl + "/v2.1/{1}/{2}/get/station-meteo/search?search={3}";
	public static String kFluxStationSearchMethod = "station-meteo/search";
	
	/**
	 * The same search path with both a position and a text: latitude {3}, longitude {4}, search
	 * {5}. getStationsWithLatitudelongitudeSearch fills it.
	 */
	public static String kFluxStationLatLonSearch = kBaseUrl + "/v2.1/{1}/{2}/get/station-meteo/search?latitude={3}&longitude={4}&search={5}";

	/**
	 * Ends with "?", so ICVNWebServices.getVN appends lang= directly instead of with &.
	 */
	public static String kFluxVN = kBaseUrl + "/v2.1/{1}/{2}/get/vigilance-nationale?";
	public static String kFluxVNMethod = "vigilance-nationale";

	/**
	 * Has its own method string, so it is signed separately from the feed above even though its
	 * path extends it.
	 */
	public static String kFluxVNListDep = kBaseUrl + "/v2.1/{1}/{2}/get/vigilance-nationale/list";
	public static String kFluxVNListDepMethod = "vigilance-nationale/list";
}
