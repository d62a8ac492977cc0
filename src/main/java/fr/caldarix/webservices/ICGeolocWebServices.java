/*
 * Resolves places through a remote geolocation JSON API. One call looks up results for a latitude
 * and longitude; the other searches by text near a position. Both fill a URL template with an API
 * key, the device uid and their inputs, append the language, send a GET with a per-call Apache
 * HttpClient and read the body only on HTTP 200. The coordinate lookup tolerates missing fields
 * and can return a partly filled ICResultFlux, while the search returns null as soon as anything
 * expected is missing. In both, DATA must be a top-level array.
 */
package fr.caldarix.webservices;

import android.content.Context;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICGeolocWebServices {
	
	public static ICResultFlux getGeolocWithLatitudeLongitude(double latitude,double longitude,Context context) {
		// {3} and {4} receive the coordinates through default double-to-string conversion, so a
		// value such as 0.0005 is sent as "5.0E-4".
		String url = ICWebServicesConstantes.kFluxGeolocalisation.replace("{1}",ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxGeolocalisationMethod,context)).replace("{2}", ICUtils.deviceuid(context)).replace("{3}", latitude+"").replace("{4}", longitude+"");

		ICAppPreferences preferences = new ICAppPreferences(context);
        url = url + "&lang=" + preferences.language();
		
		HttpClient httpclient = null; 
		HttpGet httpget = null; 

		// Create a new HttpClient and Get Header
		httpclient = new DefaultHttpClient();
		httpget = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(url));
		
		StringBuilder builder = new StringBuilder();
        HttpResponse response;
		try {
			response = httpclient.execute(httpget);
			StatusLine statusLine = response.getStatusLine();
	        int statusCode = statusLine.getStatusCode();
	        // Any status other than 200 leaves the builder empty, and parsing then fails.
	        if(statusCode == 200){
	            HttpEntity entity = response.getEntity();
	            InputStream content = entity.getContent();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	            String line;
	           
	            while((line = reader.readLine()) != null) {
	                builder.append(line);
	            }
	            reader.close();
	        }
		} catch (IOException e) {
			
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		if(builder.toString() != null){
			
        	String retour = builder.toString();
        	JSONObject root = null;
        	try{
        		// Parse failures, including the empty body left by a failed request, are swallowed
        		// here; root stays null, and the method returns null.
        		root = new JSONObject(retour);
        	}catch(JSONException e){
        		
        	}
        	
        	if(root != null){

        		// Past this point every missing key is ignored. No API block gives an empty
        		// result, and an absent errorcode, errormsg or status just leaves that field
        		// unset.
        		ICResultFlux result = new ICResultFlux();
        		JSONObject jo_result = null;
        		JSONArray array = null;
        		
        		try{
        			jo_result = root.getJSONObject("API");
        		}catch(JSONException e){
        			
        		}
        		if(jo_result != null){
        			
        			try{
    					result.setErrorCode(root.getJSONObject("API").getString("errorcode"));
    				}catch(JSONException e){
    					
    				}
    				try{
    					result.setErrorMsg(root.getJSONObject("API").getString("errormsg"));
    				}catch(JSONException e){
    					
    				}
    				try{
    					result.setStatus(root.getJSONObject("API").getString("status"));
    				}catch(JSONException e){
    					
    				}
    				
    				// DATA is read only for an exact "OK". If DATA is not an array, array stays
    				// null and the result is returned without data.
    				if(result.getStatus() != null && result.getStatus().equals("OK")){
    					try{
        					array = root.getJSONArray("DATA");
        				}catch(JSONException e){
        					
        				}
    					if(array != null){
    						result.setDataArray(array);
    					}	
    				}
        		}
        		return result;
        	}
        }
		return null;
	}
	
	public static ICResultFlux getVillesWithSearchLatitudeLongitude(String search,double latitude,double longitude,Context context) {
		// The search text is put into {3} verbatim and is not encoded on its own before the whole
		// URL goes to stringByAddingPercentEscapesUsingEncoding. The API key is generated for
		// kFluxGeolocalisationMethod, the same method name the coordinate lookup uses.
		String url = ICWebServicesConstantes.kFluxGeolocalisationSearch.replace("{1}",ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxGeolocalisationMethod,context)).replace("{2}", ICUtils.deviceuid(context)).replace("{3}", search+"").replace("{4}", latitude+"").replace("{5}", longitude+"");

		ICAppPreferences preferences = new ICAppPreferences(context);
        url = url + "&lang=" + preferences.language();

		HttpClient httpclient = null; 
		HttpGet httpget = null; 

		// Create a new HttpClient and Get Header
		httpclient = new DefaultHttpClient();
		httpget = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(url));
		
		StringBuilder builder = new StringBuilder();
        HttpResponse response;
		try {
			response = httpclient.execute(httpget);
			StatusLine statusLine = response.getStatusLine();
	        int statusCode = statusLine.getStatusCode();
	        if(statusCode == 200){
	            HttpEntity entity = response.getEntity();
	            InputStream content = entity.getContent();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	            String line;
	           
	            while((line = reader.readLine()) != null) {
	                builder.append(line);
	            }
	            reader.close();
	        }
		} catch (IOException e) {
			
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		if(builder.toString() != null){
        	
			String retour = builder.toString();
        	
        	JSONObject root = null;
			try {
				// Unlike the coordinate lookup, an unparsable or empty body returns null at once.
				root = new JSONObject(retour);
			} catch (JSONException e1) {
				return null;
			}
    		ICResultFlux result = new ICResultFlux();
    		JSONObject jo_result = null;
    		JSONArray array = null;
    		
    		if(root != null){
    			try{
    				jo_result = root.getJSONObject("API");
    			}catch(JSONException e){
    				return null;
    			}
    			if(jo_result != null){
    				
    				try{
    					// A missing errorcode, errormsg or status makes the search return null.
    					result.setErrorCode(root.getJSONObject("API").getString("errorcode"));
    				}catch(JSONException e){
    					return null;
    				}
    				try{
    					result.setErrorMsg(root.getJSONObject("API").getString("errormsg"));
    				}catch(JSONException e){
    					return null;
    				}
    				try{
    					result.setStatus(root.getJSONObject("API").getString("status"));
    				}catch(JSONException e){
    					return null;
    				}
    				
    				if(result.getStatus() != null && result.getStatus().equals("OK")){
    					try{
        					// A DATA that is not a top-level array makes the search return null
        					// even when status is "OK".
        					array = root.getJSONArray("DATA");
        				}catch(JSONException e){
        					return null;
        				}
    					if(array != null){
    						result.setDataArray(array);
    					}
					}
				}
			}
        	return result;
        }
		return null;
	}
	
}
