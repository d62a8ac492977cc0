/*
 * Queries a remote JSON API for map points, nearby points and single-point details, and posts
 * tracking events. Each call uses its own Apache HttpClient. getCarte, getClosest and getPoint
 * each build a URL from a template, the generated API key and the device uid, and read the body
 * only on HTTP 200. They then check the API block and, when status is "OK", store DATA in an
 * ICResultFlux as an array or object; a missing body or expected key returns null. tracking posts
 * a hashed account signature with a track value and does not parse the reply.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICElectriCWebServices {
	
	//MAP
	public static ICResultFlux getCarte(double latitude_hd,double longitude_hd,double latitude_bg,double longitude_bg,int zoom,Context context) {
		// {3} to {6} take latitude_hd, longitude_hd, latitude_bg and longitude_bg, and {7} the
		// zoom. Doubles use Java's default string conversion, so 48.85 becomes "48.85" but 0.0001
		// becomes "1.0E-4".
		String url = ICWebServicesConstantes.kFluxElectricCarte.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxElectricCarteMethod,context)).replace("{2}", ICUtils.deviceuid(context)).replace("{3}", latitude_hd+"").replace("{4}", longitude_hd+"").replace("{5}", latitude_bg+"").replace("{6}", longitude_bg+"")
		.replace("{7}", zoom+"");
		// The density sent is "0.5" when ICUtils.isTablet is true and "1.0" otherwise; no other
		// value is ever sent.
		String density = "1.0";
		if(ICUtils.isTablet(context)){
			density = "0.5";
		}
		url = url + "&density="+density;

		ICAppPreferences preferences = new ICAppPreferences(context);
        url = url + "&lang=" + preferences.language();
		
		HttpClient httpclient = null; 
		HttpGet httpGet = null; 
		
		// Create a new HttpClient and Get Header
		httpclient = new DefaultHttpClient();
		httpGet = new HttpGet (ICUtils.stringByAddingPercentEscapesUsingEncoding(url));
		
		StringBuilder builder = new StringBuilder();
        HttpResponse response;
		try {
			response = httpclient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
	        int statusCode = statusLine.getStatusCode();
	        // A non-200 reply leaves the builder empty, which makes the parse below return null.
	        if(statusCode == 200){
	            HttpEntity entity = response.getEntity();
	            InputStream content = entity.getContent();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	            String line;
	           
	            while((line = reader.readLine()) != null) {
	                builder.append(line);
	            }
	        }
		} catch (IOException e) {
			
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		if(builder.toString() != null){
			
        	String retour = builder.toString();
        	
        	JSONObject root = null;
			try {
				// An empty or non-JSON body throws here, and the method returns null.
				root = new JSONObject(retour);
			} catch (JSONException e1) {
				return null;
			}
    		ICResultFlux result = new ICResultFlux();
    		// The raw body is also stored on the result; of the methods in this class, only
    		// getCarte does this.
    		result.setRetour(retour);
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
    					// A missing errorcode, errormsg or status each makes the whole call return
    					// null.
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
    				
    				// DATA is read only for an exact "OK"; any other status returns the filled
    				// error fields with no data.
    				if(result.getStatus() != null && result.getStatus().equals("OK")){
    					try{
        					// DATA must be a JSON array at the top level of the reply; if it is an
        					// object or absent, the method returns null even though status was
        					// "OK".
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
	
	public static ICResultFlux getClosest(double latitude,double longitude,Context context) {
		// {3} and {4} take the position as default double strings. All inputs sit in the URL,
		// which is why the form posted below is empty.
		String url = ICWebServicesConstantes.kFluxElectricClosest.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxElectricClosestMethod,context)).replace("{2}", ICUtils.deviceuid(context)).replace("{3}", latitude+"").replace("{4}", longitude+"");
		
		ICAppPreferences preferences = new ICAppPreferences(context);
        url = url + "&lang=" + preferences.language();
		
		HttpClient httpclient = null; 
		HttpPost httppost = null; 
		
		// Create a new HttpClient and Post Header
		httpclient = new DefaultHttpClient();
		httppost = new HttpPost(ICUtils.stringByAddingPercentEscapesUsingEncoding(url));
		
		//List to ArrayList<NameValuePair>
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		StringBuilder builder = new StringBuilder();
        HttpResponse response;
		try {
			// An empty UrlEncodedFormEntity still makes this a POST, with a zero-length form body;
			// the inputs go only in the query string.
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			response = httpclient.execute(httppost);
			StatusLine lineRecue = response.getStatusLine();
			int statusCode = lineRecue.getStatusCode();
			// As in getCarte, only a 200 reply contributes a body; otherwise the empty builder
			// fails to parse and null is returned.
			if (statusCode == 200) {
				HttpEntity entityRecu = response.getEntity();
                InputStream content = entityRecu.getContent();
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(content));
                String ligne;
               
                while((ligne = bufReader.readLine()) != null) {
                    builder.append(ligne);
                }
            }
		} catch (IOException e) {
			
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		if(builder.toString() != null){
        	String retour = builder.toString();
        	
        	JSONObject root = null;
			try {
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
        					// DATA must be a top-level array here too; a non-array DATA returns
        					// null.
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
	
	public static ICResultFlux getPoint(int pointid,Context context) {
		// {4} is "1536" on a tablet and "640" otherwise, chosen by the same isTablet check that
		// sets the density in getCarte.
		String url = ICWebServicesConstantes.kFluxElectricPoint.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxElectricPointMethod,context)).replace("{2}", ICUtils.deviceuid(context)).replace("{3}", pointid+"").replace("{4}", ICUtils.isTablet(context) ? "1536" :"640");
		
		ICAppPreferences preferences = new ICAppPreferences(context);
        url = url + "&lang=" + preferences.language();
		
		HttpClient httpclient = null; 
		HttpPost httppost = null; 
		
		// Create a new HttpClient and Post Header
		httpclient = new DefaultHttpClient();
		httppost = new HttpPost(ICUtils.stringByAddingPercentEscapesUsingEncoding(url));
		
		//List to ArrayList<NameValuePair>
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		StringBuilder builder = new StringBuilder();
        HttpResponse response;
		try {
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			response = httpclient.execute(httppost);
			StatusLine lineRecue = response.getStatusLine();
			int statusCode = lineRecue.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entityRecu = response.getEntity();
                InputStream content = entityRecu.getContent();
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(content));
                String ligne;
               
                while((ligne = bufReader.readLine()) != null) {
                    builder.append(ligne);
                }
            }
		} catch (IOException e) {
			
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		if(builder.toString() != null){
        	String retour = builder.toString();
        	
        	JSONObject root = null;
			try {
				root = new JSONObject(retour);
			} catch (JSONException e1) {
				return null;
			}
    		ICResultFlux result = new ICResultFlux();
    		JSONObject jo_result = null;
    		JSONObject jo_data = null;
    		
    		if(root != null){
    			try{
    				jo_result = root.getJSONObject("API");
    			}catch(JSONException e){
    				return null;
    			}
    			if(jo_result != null){
    				
    				try{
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
        					// For a single point DATA is an object, so it is stored with setData
        					// rather than setDataArray.
        					jo_data = root.getJSONObject("DATA");
        				}catch(JSONException e){
        					return null;
        				}
    					if(jo_data != null){
    						result.setData(jo_data);
    					}
					}
				}
			}
        	return result;
        }
		return null;
	}
	
	//TRACKING
	public static ICResultFlux tracking(int track,Context context) {
		// Only {1} and {2} are filled here. The query string is then started by hand with
		// "?deviceuid=", so the URL is well formed only if the template carries no "?" of its own.
		String url = ICWebServicesConstantes.kFluxElectricTracking.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxElectricTrackingMethod,context)).replace("{2}", ICUtils.deviceuid(context));

		url = url + "?deviceuid="+ICUtils.deviceuid(context);
		url = url + "&nocache=0";
		// track and nocache are sent both in the URL and in the form body posted below.
		url = url + "&track="+track;

        ICAppPreferences preferences = new ICAppPreferences(context);
        url = url + "&lang=" + preferences.language();

		HttpClient httpclient = null; 
		HttpPost httppost = null; 
		
		// Create a new HttpClient and Post Header
		httpclient = new DefaultHttpClient();
		httppost = new HttpPost(ICUtils.stringByAddingPercentEscapesUsingEncoding(url));
		
		//List to ArrayList<NameValuePair>
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// Whole seconds since the epoch. This one value goes into the hash and is also posted, so
		// both must come from this variable.
		Long timestamp = System.currentTimeMillis() / 1000L;
		//user hash: sha1 of unique user, key, timestamp, salt and account id
		String user_hash = "" + preferences.compteUserUnique();
		user_hash += "Q1NpVHliVDJtWDZVV0pWZ3BXZXY";
		user_hash += timestamp;
		user_hash += preferences.compteSalt2();
		// The digest input is one string with no separators. Example: user unique "u1", timestamp
		// 1234567890, salt2 "s" and account id 7 give "u1" + literal + "1234567890" + "s" + "7".
		// Changing the order or adding a separator changes the sha1.
		user_hash = ICUtils.sha1(user_hash + ""+preferences.compteIdCompte());
		
		// These fields are read from the same preferences instance used for the hash, so the
		// posted values match the ones that were hashed.
		params.add(new BasicNameValuePair("id_compte", ""+preferences.compteIdCompte()));
		params.add(new BasicNameValuePair("user_hash", user_hash));
        params.add(new BasicNameValuePair("compte_user_unique", preferences.compteUserUnique()));
		params.add(new BasicNameValuePair("timestamp", ""+timestamp));
		params.add(new BasicNameValuePair("track", ""+track));
		params.add(new BasicNameValuePair("nocache", "0"));
		
		StringBuilder builder = new StringBuilder();
        HttpResponse response;
		try {
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			response = httpclient.execute(httppost);
			StatusLine lineRecue = response.getStatusLine();
			int statusCode = lineRecue.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entityRecu = response.getEntity();
                InputStream content = entityRecu.getContent();
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(content));
                String ligne;
               
                while((ligne = bufReader.readLine()) != null) {
                    builder.append(ligne);
                }
            }
		} catch (IOException e) {
			
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		if(builder.toString() != null){
			// The reply is read but never parsed: whatever the status or body, the caller receives
			// a new, empty ICResultFlux.
			return new ICResultFlux();
		}
		return null;
	}

}
