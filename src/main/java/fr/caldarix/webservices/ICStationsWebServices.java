/*
 * Queries the weather-station endpoints of the mobile API and turns each reply into an
 * ICResultFlux. Each method follows the same path: it fills the {n} placeholders of a template
 * from ICWebServicesConstantes, with {1} an API key generated for a method name and {2} the device
 * uid. It then adds the language from ICAppPreferences, sends a blocking GET through a fresh
 * DefaultHttpClient and collects the body. Finally it parses the body's API header and, when the
 * status is OK, its DATA part. The class keeps no fields, so calls share no state, and a failed
 * request, a non-200 reply or a body that cannot be parsed ends in null.
 */
package fr.caldarix.webservices;

import android.content.Context;

import fr.caldarix.models.ICParametreStation;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static request methods, and each call creates and shuts down its own HTTP client, so
 * no connection is reused between requests.
 */
public class ICStationsWebServices {

	/**
	 * Searches for stations near a point. Coordinates are written in Java's default double-to-text
	 * form, so 48.85 becomes "48.85" but 0.0001 becomes "1.0E-4". DATA is read as a JSON array, so
	 * if DATA holds an object, JSONException is raised and the method returns null.
	 */
	public static ICResultFlux getStationsWithLatitude(double latitude, double longitude,Context context) {

		String url = ICWebServicesConstantes.kFluxStationMeteoLatLon;

		// The key is generated for the station-meteo/search method name, the same path this
		// template calls, so all three search variants are signed the same way.
		url = url.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxStationSearchMethod,context));
		url = url.replace("{2}", ICUtils.deviceuid(context));

		url = url.replace("{3}", ""+latitude);
		url = url.replace("{4}", ""+longitude);

		ICAppPreferences pref = new ICAppPreferences(context);

		// The template already holds a query string, so the language joins it with &.
		url = url+"&lang="+pref.language();

		// A new client is made per request, and the finally block below shuts its connection
		// manager down whatever the outcome.
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(url));

		StringBuilder builder = new StringBuilder();
		try {
			HttpResponse response = httpClient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Only a 200 reply fills the builder. Any other status, like an IOException caught
			// below, leaves it empty, and new JSONObject("") throws JSONException, so the caller
			// gets null.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				// readLine strips line breaks and the lines are joined without a separator. JSON
				// treats breaks between tokens as whitespace, so the parsed result is unchanged.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
			}
		} catch (IOException e) {
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		if(builder.toString() != null){
			ICResultFlux result_obj = null;
			String json = builder.toString();
			try {
				// Parsing runs before the result object is created, so malformed text yields null
				// rather than an empty result.
				JSONObject obj = new JSONObject(json);
				result_obj = new ICResultFlux();

				// In org.json, getJSONObject, getString and getJSONArray throw JSONException on a
				// missing key, so a reply lacking API, errorcode, errormsg or status also ends in
				// null.
				if(obj.getJSONObject("API") != null){
					result_obj.setErrorCode(obj.getJSONObject("API").getString("errorcode"));
					result_obj.setErrorMsg(obj.getJSONObject("API").getString("errormsg"));
					result_obj.setStatus(obj.getJSONObject("API").getString("status"));
					// DATA is copied only when status equals "OK" exactly, case included.
					// Otherwise the result carries just the error code, message and status.
					if(result_obj.getStatus() != null && result_obj.getStatus().equals("OK")){
						if(obj.getJSONArray("DATA") != null){
							result_obj.setDataArray(obj.getJSONArray("DATA"));
						}
					}
				}

			} catch (JSONException e) {
				return null;
			}
			return result_obj;
		}
		return null;
	}

	/**
	 * Searches for stations by free text. The text replaces {3} unchanged, before the whole URL
	 * goes through ICUtils.stringByAddingPercentEscapesUsingEncoding. A null search makes
	 * String.replace throw NullPointerException. DATA is read as an array, as in the coordinate
	 * search.
	 */
	public static ICResultFlux getStationsWithSearch(String search,Context context) {

		String url = ICWebServicesConstantes.kFluxStationSearch;

		url = url.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxStationSearchMethod,context));
		url = url.replace("{2}", ICUtils.deviceuid(context));

		url = url.replace("{3}", search);

		ICAppPreferences pref = new ICAppPreferences(context);

		url = url+"&lang="+pref.language();
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(url));

		StringBuilder builder = new StringBuilder();
		try {
			HttpResponse response = httpClient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
			}
		} catch (IOException e) {
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		if(builder.toString() != null){

			ICResultFlux result_obj = null;
			String json = builder.toString();
			try {
				JSONObject obj = new JSONObject(json);
				result_obj = new ICResultFlux();

				if(obj.getJSONObject("API") != null){
					result_obj.setErrorCode(obj.getJSONObject("API").getString("errorcode"));
					result_obj.setErrorMsg(obj.getJSONObject("API").getString("errormsg"));
					result_obj.setStatus(obj.getJSONObject("API").getString("status"));
					if(result_obj.getStatus() != null && result_obj.getStatus().equals("OK")){
						if(obj.getJSONArray("DATA") != null){
							result_obj.setDataArray(obj.getJSONArray("DATA"));
						}
					}
				}
			} catch (JSONException e) {
				return null;
			}
			return result_obj;
		}
		return null;
	}
	/**
	 * Combines a position and a text search in one request, signed with the same method name as
	 * the other two searches. Unlike them, it reads DATA as a JSON object, so a reply with an
	 * array there returns null.
	 */
	public static ICResultFlux getStationsWithLatitudelongitudeSearch(double latitude, double longitude,String search,Context context) {

		String url = ICWebServicesConstantes.kFluxStationLatLonSearch;

		url = url.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxStationSearchMethod,context));
		url = url.replace("{2}", ICUtils.deviceuid(context));

		url = url.replace("{3}", ""+latitude);
		url = url.replace("{4}", ""+longitude);

		// Placeholders are filled in number order, and the search text goes last, after the
		// coordinates.
		url = url.replace("{5}", search);
		ICAppPreferences pref = new ICAppPreferences(context);

		url = url+"&lang="+pref.language();

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(url));

		StringBuilder builder = new StringBuilder();
		try {
			HttpResponse response = httpClient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
			}
		} catch (IOException e) {
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		if(builder.toString() != null){

			ICResultFlux result_obj = null;
			String json = builder.toString();

			// Prints the raw reply to standard output before parsing, including an empty string
			// when the request failed.
			System.out.println("LOGDEV SEARCH "+json);
			try {
				JSONObject obj = new JSONObject(json);
				result_obj = new ICResultFlux();

				if(obj.getJSONObject("API") != null){
					result_obj.setErrorCode(obj.getJSONObject("API").getString("errorcode"));
					result_obj.setErrorMsg(obj.getJSONObject("API").getString("errormsg"));
					result_obj.setStatus(obj.getJSONObject("API").getString("status"));
					if(result_obj.getStatus() != null && result_obj.getStatus().equals("OK")){
						if(obj.getJSONObject("DATA") != null){
							result_obj.setData(obj.getJSONObject("DATA"));
						}
					}
				}

			} catch (JSONException e) {
				return null;
			}
			return result_obj;
		}
		return null;
	}

	/**
	 * Fetches one station's readings for a given date and hour. The template has no query string,
	 * so "?" is added and the parameters start with id. They carry year, month, day and hour from
	 * params, then five unit settings, an optional graph flag and a graph size chosen by device
	 * type. DATA is read as a JSON object.
	 */
	public static ICResultFlux getStationMeteoWithId(String id, ICParametreStation params, Context context) {

		String url = ICWebServicesConstantes.kFluxStationMeteo;

		// Unlike the search calls, this key is generated for the station-meteo method name.
		url = url.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxStationMeteoMethod,context));
		url = url.replace("{2}", ICUtils.deviceuid(context));

		url += "?";
		String params_str = "";

		params_str = params_str+"id="+id;

		params_str = params_str+"&year="+params.getYear();

		// Month, day and hour are padded to two digits: month 3 gives "&month=03" and month 11
		// gives "&month=11". The year is sent unpadded.
		if(params.getMonth() < 10){
			params_str = params_str+"&month=0"+params.getMonth();
		}else{
			params_str = params_str+"&month="+params.getMonth();
		}
		if(params.getDay() < 10){
			params_str = params_str+"&day=0"+params.getDay();
		}else{
			params_str = params_str+"&day="+params.getDay();
		}
		if(params.getHour() < 10){
			params_str = params_str+"&hour=0"+params.getHour();
		}else{
			params_str = params_str+"&hour="+params.getHour();
		}

		params_str = params_str+"&unit_temperature="+params.getUnitTemperature();

		params_str = params_str+"&unit_vis="+params.getUnitVis();

		params_str = params_str+"&unit_wind="+params.getUnitWind();

		params_str = params_str+"&unit_prec="+params.getUnitPrec();

		params_str = params_str+"&unit_snow="+params.getUnitShow();

		// graph=1 is sent only when isGraph is true. When it is false, the parameter is left out
		// rather than set to 0.
		if(params.isGraph()){
			params_str = params_str+"&graph="+1;
		}

		// A graph size is sent even without graph=1: 300 by 150 on phones and 748 by 374 on
		// tablets, both with a 2:1 width-to-height ratio.
		if(!ICUtils.isTablet(context)){
			params_str = params_str+"&graph_width="+300;
			params_str = params_str+"&graph_height="+150;
		}else{
			params_str = params_str+"&graph_width="+748;
			params_str = params_str+"&graph_height="+374;
		}

		url = url+params_str;

		ICAppPreferences pref = new ICAppPreferences(context);

		// The query string already began at id, so lang joins it with &.
		url = url+"&lang="+pref.language();

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(url));

		StringBuilder builder = new StringBuilder();
		try {
			HttpResponse response = httpClient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
			}
		} catch (IOException e) {
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		if(builder.toString() != null){
			ICResultFlux result_obj = null;
			String json = builder.toString();
			try {
				JSONObject obj = new JSONObject(json);
				result_obj = new ICResultFlux();

				if(obj.getJSONObject("API") != null){
					result_obj.setErrorCode(obj.getJSONObject("API").getString("errorcode"));
					result_obj.setErrorMsg(obj.getJSONObject("API").getString("errormsg"));
					result_obj.setStatus(obj.getJSONObject("API").getString("status"));
					if(result_obj.getStatus() != null && result_obj.getStatus().equals("OK")){
						if(obj.getJSONObject("DATA") != null){
							result_obj.setData(obj.getJSONObject("DATA"));
						}
					}
				}

			} catch (JSONException e) {
				return null;
			}
			return result_obj;
		}
		return null;
	}
}
