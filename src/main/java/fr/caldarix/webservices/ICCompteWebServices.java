/*
 * Runs three account operations (login, a lookup by user and registration), each posting
 * URL-encoded UTF-8 form fields to an endpoint whose template's {1} and {2} are filled with a
 * per-method API key and the device identifier. Each reads the response body only on HTTP 200 and
 * parses it as a JSON object. Login fills an ICResultFluxConnexion from the DATA object, the
 * lookup reduces the reply to a boolean, and registration returns an ICResultFlux whose error code
 * and message come from DATA while its status comes from API. An unparseable body gives null from
 * login and registration, and false from the lookup.
 */
package fr.caldarix.webservices;

import android.content.Context;

import fr.caldarix.models.ICParametresInscription;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICResultFluxConnexion;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static methods only and no fields, so no state is shared between calls.
 */
public class ICCompteWebServices {
	
	
	
	/**
	 * On récupère un objet ICResultFluxConnexion avec les données de connexion et l'erreur éventuelle
	 * @param _user
	 * @param _mdp
	 * @param _context
	 */
	public static ICResultFluxConnexion connexionWithPseudoPassword(String _user, String _mdp, Context _context) {
		// on commence par récupèrer le préambule du web services
		String metodoCompleto = ICWebServicesConstantes.kFluxConnexion.replace("{1}", ICUtils.generateApiKeyForMethod( ICWebServicesConstantes.kFluxConnexionMethod, _context));
		// {2} is replaced after {1}, and the resulting URL carries no query string; all values
		// travel in the POST body.
		metodoCompleto = metodoCompleto.replace("{2}", ICUtils.deviceuid(_context));
		
		
		// Seconds since the epoch by integer division: 12,345,678 ms gives 12,345, which is then
		// boxed as a Long.
		Long timestamp = System.currentTimeMillis()/1000;

		ICAppPreferences pref = new ICAppPreferences(_context);
		// The hash input is the timestamp digits, then the password as typed, then a fixed suffix,
		// joined as text: timestamp 12345 and password "abc" give "12345abc" followed by the
		// suffix.
		String test = timestamp+_mdp+"YOUR_PASSWORD_SALT";
		// The timestamp value posted in the timestamp field below is the same one hashed here, so
		// both fields must come from this single reading.
		String password = ICUtils.md5(test);

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost request = new HttpPost(ICUtils.stringByAddingPercentEscapesUsingEncoding(metodoCompleto));
		List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
		postParameters.add(new BasicNameValuePair("username", _user));
		postParameters.add(new BasicNameValuePair("password", password));
		postParameters.add(new BasicNameValuePair("password_raw", _mdp));
		postParameters.add(new BasicNameValuePair("password_new", "true"));
		postParameters.add(new BasicNameValuePair("timestamp", ""+timestamp));
		postParameters.add(new BasicNameValuePair("lang", ""+pref.language()));

		StringBuilder retour = new StringBuilder();
		try {
			// Building the form entity can throw UnsupportedEncodingException, a kind of
			// IOException, so it sits inside the try; if it fails, no request is sent and the
			// buffer stays empty.
			request.setEntity(new UrlEncodedFormEntity(postParameters, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(request);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream content = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while((line = reader.readLine()) != null) {
					retour.append(line);
				}
				reader.close();
			}
		}catch (IOException e) {
		} finally { httpClient.getConnectionManager().shutdown(); }
		String jsonString = retour.toString();
		if(jsonString == null){
			return null;	
		}else{
			retour = new StringBuilder();
			retour.append(jsonString);
			JSONObject json = null;
			JSONObject tableauJson = null;
			try {
				json = new JSONObject(retour.toString());
			} catch (JSONException e1) { }
			// Unlike the map calls, the null check is written as an if/else, but the outcome is
			// the same: null when the body is not a JSON object.
			if(json != null){
				// retour JSON
				ICResultFluxConnexion result = new ICResultFluxConnexion();
				// partie "API"
				JSONObject API = null;
				// API only has to be a present object; none of its values are read, and every
				// result field comes from DATA.
				try { API = json.getJSONObject("API"); } catch (JSONException e) { }
				if(API!=null){
					// DATA
					try { tableauJson = json.getJSONObject("DATA"); } catch (JSONException e) { }
					// Each DATA field is read in its own try, so a missing or non-integer
					// id_compte leaves only the id unset while the others are still filled.
					if(tableauJson!=null){
						// authentication
						try { result.setAuthentication(tableauJson.getString("authentication")); } catch (JSONException e) { }
						// error
						try { result.setError(tableauJson.getString("error")); } catch (JSONException e) { }
						// id_compte
						try { result.setIdCompte(tableauJson.getInt("id_compte")); } catch (JSONException e) { }
						// user_unique
						try { result.setUserUnique(tableauJson.getString("user_unique")); } catch (JSONException e) { }
						// SALT2
						try { result.setSalt2(tableauJson.getString("SALT2")); } catch (JSONException e) { }
					}
				}
				// A parsed body without API or DATA still returns a result object, but with
				// nothing set, so callers have to inspect its fields rather than rely on a null
				// check.
				return result;
			}else{
				return null;
			}
		}
	}
	
	
	
	/**
	 * return : true -> found == true
	 * @param _user
	 * @param _context
	 */
	public static boolean oubli(String _user, Context _context) {
		
		// on commence par récupèrer le préambule du web services
		String metodoCompleto = ICWebServicesConstantes.kFluxConnexionOubli.replace("{1}", ICUtils.generateApiKeyForMethod( ICWebServicesConstantes.kFluxConnexionOubliMethod, _context));
		// Same template filling, using the lookup endpoint and its method name for the key.
		metodoCompleto = metodoCompleto.replace("{2}", ICUtils.deviceuid(_context));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost request = new HttpPost(ICUtils.stringByAddingPercentEscapesUsingEncoding(metodoCompleto));
		List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
		// The user's input is sent as "search" together with the language; no other fields go in
		// this request.
		postParameters.add(new BasicNameValuePair("search", _user));
		// language
		ICAppPreferences pref = new ICAppPreferences(_context);
		postParameters.add(new BasicNameValuePair("lang", pref.language()));
		
		StringBuilder retour = new StringBuilder();
		try {
			// Same entity-building and 200-only reading as login: failures leave the buffer empty.
			request.setEntity(new UrlEncodedFormEntity(postParameters, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(request);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream content = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while((line = reader.readLine()) != null) {
					retour.append(line);
				}
				reader.close();
			}
		}catch (IOException e) {
		} finally { httpClient.getConnectionManager().shutdown(); }
		String jsonString = retour.toString();
		if(jsonString != null){
			retour = new StringBuilder();
			retour.append(jsonString);
			JSONObject json = null;
			try {
				// An empty or malformed body returns false at once, instead of null as in the
				// other methods.
				json = new JSONObject(retour.toString());
			} catch (JSONException e) { return false; }
			// commençons l'analyse du JSON
			String found = "";
			// getJSONObject throws when a key is missing, so a reply lacking API or DATA falls
			// into the catch and found stays empty.
			try { if(json.getJSONObject("API")!=null && json.getJSONObject("DATA")!=null){ found = json.getJSONObject("DATA").getString("found"); } } catch (JSONException e) { }
			// Only a found value that reads exactly "true" yields true; any other text, or an
			// empty value, yields false.
			if(found!=null && found.equals("true")){return true;}
		}
		return false;
	}
	
	
	
	/**
	 * Registers an account by posting the fields of the parameter object, and returns null for an
	 * unparseable body or an ICResultFlux otherwise.
	 */
	public static ICResultFlux inscription(ICParametresInscription _param, Context _context) {
		
		// on commence par récupèrer le préambule du web services
		String metodoCompleto = ICWebServicesConstantes.kFluxInscription.replace("{1}", ICUtils.generateApiKeyForMethod( ICWebServicesConstantes.kFluxInscriptionMethod, _context));
		// Same template filling, with the key generated for the registration method name.
		metodoCompleto = metodoCompleto.replace("{2}", ICUtils.deviceuid(_context));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost request = new HttpPost(ICUtils.stringByAddingPercentEscapesUsingEncoding(metodoCompleto));
		List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
		postParameters.add(new BasicNameValuePair("username", _param.getUsername()));
		postParameters.add(new BasicNameValuePair("password", _param.getPassword()));
		postParameters.add(new BasicNameValuePair("nom", _param.getNom()));
		postParameters.add(new BasicNameValuePair("prenom", _param.getPrenom()));
		postParameters.add(new BasicNameValuePair("mail", _param.getMail()));
		postParameters.add(new BasicNameValuePair("pays", _param.getPays()));
		// Numeric values are turned into text by concatenation with an empty string, so a value of
		// 75 is posted as "75".
		postParameters.add(new BasicNameValuePair("geoid", ""+_param.getGeoid()));
		// The dept field is left out when null or empty; every other field is always posted, even
		// when its value is null.
		if(_param.getDept()!=null && _param.getDept().length()>0){ postParameters.add(new BasicNameValuePair("dept", _param.getDept())); }
		postParameters.add(new BasicNameValuePair("latitude", ""+_param.getLatitude()));
		postParameters.add(new BasicNameValuePair("longitude", ""+_param.getLongitude()));
		postParameters.add(new BasicNameValuePair("ville", _param.getVille()));
		// language
		ICAppPreferences pref = new ICAppPreferences(_context);
		postParameters.add(new BasicNameValuePair("lang", pref.language()));
		
		StringBuilder retour = new StringBuilder();
		try {
			// The form is encoded as UTF-8, so accented characters in the name or city fields are
			// percent-encoded before sending.
			request.setEntity(new UrlEncodedFormEntity(postParameters, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(request);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream content = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while((line = reader.readLine()) != null) {
					retour.append(line);
				}
				reader.close();
			}
		}catch (IOException e) {
		} finally { httpClient.getConnectionManager().shutdown(); }
		String jsonString = retour.toString();
		if(jsonString == null){
			return null;	
		}else{
			retour = new StringBuilder();
			retour.append(jsonString);
			JSONObject json = null;
			JSONObject API = null;
			JSONObject DATA = null;
			try {
				json = new JSONObject(retour.toString());
			} catch (JSONException e1) { }
			// An empty body, which a non-200 status or an IOException produces, fails to parse and
			// returns null here.
			if(json == null){ return null; }
			
			ICResultFlux result = new ICResultFlux();
			
			// partie "API"
			try { API = json.getJSONObject("API"); } catch (JSONException e) { }
			// partie "DATA"
			try { DATA = json.getJSONObject("DATA"); } catch (JSONException e) { }
			// Both API and DATA must be objects for anything to be set; error code and message
			// come from DATA and status from API, unlike the map calls, which read all three from
			// API.
			if(API!=null && DATA!=null){
				
				// errorcode
				try { result.setErrorCode(json.getJSONObject("DATA").getString("errorcode")); } catch (JSONException e) { }
				
				// errormsg
				try { result.setErrorMsg(json.getJSONObject("DATA").getString("errormsg")); } catch (JSONException e) { }

				// status
				try { result.setStatus(json.getJSONObject("API").getString("status")); } catch (JSONException e) { }
				
				// DATA
				if(result.getStatus()!=null && result.getStatus().equals("OK") && DATA!=null){
					// DATA is attached as an object only when status is exactly "OK", so a failed
					// registration still carries its error code and message but no data.
					result.setData(DATA);
				}

			}
			return result;
		}
	}
	
}
