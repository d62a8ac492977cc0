/*
 * Builds request URLs for three map endpoints by filling the endpoint template's {1} with an API
 * key generated for that endpoint's method and {2} with the device identifier, then appending
 * query parameters and the user's language. Each method sends a blocking HTTP GET, keeps the body
 * only on a 200 status, parses it as a JSON object and copies the API block's errorcode, errormsg
 * and status into an ICResultFlux. The DATA payload is attached only when status is exactly "OK":
 * as a JSON array for layers and stations, and as a JSON object for one station's detail. A body
 * that is not a JSON object gives null, while a missing API block gives a result with no field
 * set.
 */
package fr.caldarix.webservices;

import android.content.Context;

import fr.caldarix.models.ICParametreStation;
import fr.caldarix.models.ICParametreStationGet;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods with no fields, so calls share no state and can be made independently.
 */
public class ICCartesWebServices {

	/**
	 * Récupère la liste des calques
	 * @param _context
	 */
	public static ICResultFlux getLayers(Context _context) {
		
		
		// String.replace substitutes every occurrence of "{1}", and the key is generated for the
		// method constant that belongs to this endpoint.
		String metodoCompleto = ICWebServicesConstantes.kFluxCarteLayers.replace("{1}", ICUtils.generateApiKeyForMethod( ICWebServicesConstantes.kFluxCarteLayersMethod, _context));
		metodoCompleto = metodoCompleto.replace("{2}", ICUtils.deviceuid(_context));
		// Language de l'utilisateur
		ICAppPreferences pref = new ICAppPreferences(_context);
		// The language opens the query string with "?", so it must come after the {1} and {2}
		// substitutions and before any other parameter.
		metodoCompleto += "?lang="+pref.language();

		// A fresh client is created per call, and its connection manager is shut down in the
		// finally block, so it cannot be reused after this method.
		HttpClient httpClient = new DefaultHttpClient();
		// The full URL, query values included, goes through the escaping helper before the GET is
		// built.
		HttpGet request = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(metodoCompleto));
		StringBuilder retour = new StringBuilder();
		try {
			HttpResponse response = httpClient.execute(request);
			// On any status other than 200 the buffer stays empty, so parsing below fails and the
			// method returns null.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream content = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				// readLine drops line terminators, so a multi-line body is joined into one string;
				// JSON parsing tolerates this between tokens.
				while((line = reader.readLine()) != null) {
					retour.append(line);
				}
				reader.close();
			}
		}catch (IOException e) { } finally { httpClient.getConnectionManager().shutdown(); }
		String jsonString = retour.toString();
		if(jsonString == null){
			return null;	
		}else{

			retour = new StringBuilder();
			retour.append(jsonString);
			JSONObject json = null;
			JSONArray tableauJson = null;
			try {
				// An empty or malformed body makes the constructor throw, which leaves json null
				// for the check below.
				json = new JSONObject(retour.toString());
			} catch (JSONException e1) { }
			if(json == null){ return null; }
			ICResultFlux result = new ICResultFlux();
			
			// partie "API"
			JSONObject API = null;
			// A missing or non-object "API" key leaves API null, and the result is returned with
			// none of its fields set.
			try { API = json.getJSONObject("API"); } catch (JSONException e) { }
			// Each field is read in its own try, so a missing errorcode does not stop errormsg or
			// status from being read.
			if(API!=null){

				// errorcode
				try { result.setErrorCode(API.getString("errorcode")); } catch (JSONException e) { }

				// errormsg
				try { result.setErrorMsg(API.getString("errormsg")); } catch (JSONException e) { }

				// status
				try { result.setStatus(API.getString("status")); } catch (JSONException e) { }

				// DATA
				if(result.getStatus()!=null && result.getStatus().equals("OK")){
					// DATA is read from the top-level object, not from API, and only when status
					// is exactly "OK" (the comparison is case-sensitive).
					try { tableauJson = json.getJSONArray("DATA"); } catch (JSONException e) { }
					// If DATA is absent or not an array, the data array stays unset even though
					// status is OK.
					if(tableauJson!=null){
						result.setDataArray(tableauJson);
					}
				}
			}
			return result;
		}
	}
	
	
	
	/**
	 * Recuperer la liste des stations
	 */
	public static ICResultFlux getCarteStation(ICParametreStation _param, Context _context) {
		
		
		// Same template filling as getLayers, using the station-list endpoint and its own method
		// name for the key.
		String metodoCompleto = ICWebServicesConstantes.kFluxCarteStation.replace("{1}", ICUtils.generateApiKeyForMethod( ICWebServicesConstantes.kFluxCarteStationMethod, _context));
		metodoCompleto = metodoCompleto.replace("{2}", ICUtils.deviceuid(_context));
		// The four box edges are sent as whatever the parameter's min/max latitude and longitude
		// getters return, in the pairing shown here.
		metodoCompleto += "?north="+_param.getMinLat();
		metodoCompleto += "&south="+_param.getMaxLat();
		metodoCompleto += "&east="+_param.getMaxLon();
		metodoCompleto += "&west="+_param.getMinLon();
		
		// Zoom and year are appended as plain numbers with no padding.
		metodoCompleto += "&z="+_param.getZ();
		metodoCompleto += "&year="+_param.getYear();
		// Month, day and hour are zero-padded to two digits: month 3 gives "&month=03", while
		// month 11 gives "&month=11".
		if(_param.getMonth()<10){ metodoCompleto += "&month=0"+_param.getMonth(); }else{ metodoCompleto += "&month="+_param.getMonth(); }
		if(_param.getDay()<10){ metodoCompleto += "&day=0"+_param.getDay(); }else{ metodoCompleto += "&day="+_param.getDay(); }
		if(_param.getHour()<10){ metodoCompleto += "&hour=0"+_param.getHour(); }else{ metodoCompleto += "&hour="+_param.getHour(); }
		metodoCompleto += "&param="+_param.getParam();
		metodoCompleto += "&retina="+_param.getRetina();
		metodoCompleto += "&unit_temperature="+_param.getUnitTemperature();
		metodoCompleto += "&unit_vis="+_param.getUnitVis();
		metodoCompleto += "&unit_wind="+_param.getUnitWind();
		metodoCompleto += "&unit_prec="+_param.getUnitPrec();
		metodoCompleto += "&unit_snow="+_param.getUnitShow();
		
		metodoCompleto += "&density=";
		// The density sent depends only on whether ICUtils.isTablet reports a tablet: 0.5 on a
		// tablet and 1.0 otherwise.
		if(ICUtils.isTablet(_context)){
			metodoCompleto += "0.5";
		}else{
			metodoCompleto += "1.0";
		}
		
		
		// Language de l'utilisateur
		ICAppPreferences pref = new ICAppPreferences(_context);
		// Here the language goes last with "&", because the query string was already opened by the
		// north parameter.
		metodoCompleto += "&lang="+pref.language();
		

		// The request, read and parse steps are the same as in getLayers: non-200 or unparseable
		// bodies give null.
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(metodoCompleto));
		StringBuilder retour = new StringBuilder();
		try {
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
		}catch (IOException e) { } finally { httpClient.getConnectionManager().shutdown(); }
		String jsonString = retour.toString();
		if(jsonString == null){
			return null;	
		}else{

			retour = new StringBuilder();
			retour.append(jsonString);
			JSONObject json = null;
			JSONArray tableauJson = null;
			try {
				json = new JSONObject(retour.toString());
			} catch (JSONException e1) { }
			if(json == null){ return null; }
			ICResultFlux result = new ICResultFlux();
			
			// partie "API"
			JSONObject API = null;
			try { API = json.getJSONObject("API"); } catch (JSONException e) { }
			if(API!=null){

				// errorcode
				try { result.setErrorCode(API.getString("errorcode")); } catch (JSONException e) { }

				// errormsg
				try { result.setErrorMsg(API.getString("errormsg")); } catch (JSONException e) { }

				// status
				try { result.setStatus(API.getString("status")); } catch (JSONException e) { }

				// DATA
				if(result.getStatus()!=null && result.getStatus().equals("OK")){
					// DATA must be a JSON array here; if it is an object, the lookup throws and
					// the data array stays unset.
					try { tableauJson = json.getJSONArray("DATA"); } catch (JSONException e) { }
					if(tableauJson!=null){
						result.setDataArray(tableauJson);
					}
				}
			}
			return result;
		}
	}

	
	
	
	/**
	 * Recuperer le detail d'une stations
	 */
	public static ICResultFlux getCarteStationDetail(ICParametreStationGet _param, Context _context) {
		
		
		// Fills the station-detail template the same way, with the key generated for the detail
		// endpoint's method.
		String metodoCompleto = ICWebServicesConstantes.kFluxCarteStationGet.replace("{1}", ICUtils.generateApiKeyForMethod( ICWebServicesConstantes.kFluxCarteStationGetMethod, _context));
		metodoCompleto = metodoCompleto.replace("{2}", ICUtils.deviceuid(_context));
		
		// The query opens with year; instead of a bounding box, the station is selected by the id
		// appended below.
		metodoCompleto += "?year="+_param.getYear();
		// Same two-digit padding as the station list: day 7 gives "&day=07", and hour 14 gives
		// "&hour=14".
		if(_param.getMonth()<10){ metodoCompleto += "&month=0"+_param.getMonth(); }else{ metodoCompleto += "&month="+_param.getMonth(); }
		if(_param.getDay()<10){ metodoCompleto += "&day=0"+_param.getDay(); }else{ metodoCompleto += "&day="+_param.getDay(); }
		if(_param.getHour()<10){ metodoCompleto += "&hour=0"+_param.getHour(); }else{ metodoCompleto += "&hour="+_param.getHour(); }
		metodoCompleto += "&id="+_param.getIdStation();
		metodoCompleto += "&unit_temperature="+_param.getUnitTemperature();
		metodoCompleto += "&unit_vis="+_param.getUnitVis();
		metodoCompleto += "&unit_wind="+_param.getUnitWind();
		metodoCompleto += "&unit_prec="+_param.getUnitPrec();
		metodoCompleto += "&unit_snow="+_param.getUnitShow();
		
		// Language de l'utilisateur
		ICAppPreferences pref = new ICAppPreferences(_context);
		metodoCompleto += "&lang="+pref.language();
		

		// Same request and read sequence as the other map calls, with the same null on an empty or
		// unparseable body.
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(metodoCompleto));
		StringBuilder retour = new StringBuilder();
		try {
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
		}catch (IOException e) { } finally { httpClient.getConnectionManager().shutdown(); }
		String jsonString = retour.toString();
		if(jsonString == null){
			return null;	
		}else{

			retour = new StringBuilder();
			retour.append(jsonString);
			JSONObject json = null;
			JSONObject API = null;
			try {
				json = new JSONObject(retour.toString());
			} catch (JSONException e1) { }
			if(json == null){ return null; }
			ICResultFlux result = new ICResultFlux();
			// partie "API"
			try { API = json.getJSONObject("API"); } catch (JSONException e) { }
			if(API!=null){
				// errorcode
				try { result.setErrorCode(API.getString("errorcode")); } catch (JSONException e) { }
				// errormsg
				try { result.setErrorMsg(API.getString("errormsg")); } catch (JSONException e) { }
				// status
				try { result.setStatus(API.getString("status")); } catch (JSONException e) { }
				// DATA
				if(result.getStatus()!=null && result.getStatus().equals("OK")){
					JSONObject tempo = null;
					// Here DATA is expected as a single JSON object; an array under DATA makes
					// getJSONObject throw and leaves the data unset.
					try { tempo = json.getJSONObject("DATA"); } catch (JSONException e) { }
					if(tempo!=null){
						// Stored with setData, not setDataArray, so callers read the detail from
						// the object field of the result.
						result.setData(tempo);
					}
				}
			}
			return result;
		}
	}

}
