/*
 * Reads and writes the device's favourite-station configuration on a remote JSON API using Apache
 * HttpClient. getConfig sends a GET and turns the reply's API block and its
 * DATA.stations_favorites array into an ICResultFlux, returning null whenever an expected field is
 * missing. setConfig turns a list of ICStationConfig into a multipart POST and parses the reply
 * more leniently, filling whatever fields it finds. Each method builds its own client, reads the
 * whole body before shutting that client down and shares no state with the other, so they can be
 * called in any order.
 */
package fr.caldarix.webservices;

import android.content.Context;

import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICStationConfig;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICConfigWebServices {

	//GET
	public static ICResultFlux getConfig(Context context) {
		// Placeholders are filled in order: {1} with the API key generated for the GET method
		// name, and {2} and {3} both with the device uid. The timestamp is in whole seconds, e.g.
		// 1234567890123 ms / 1000 gives 1234567890.
		String url = ICWebServicesConstantes.kFluxConfigGet.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxConfigGetMethod,context)).replace("{2}", ICUtils.deviceuid(context)).replace("{3}", ICUtils.deviceuid(context)) + "&timestamp=" + System.currentTimeMillis() / 1000L;

		ICAppPreferences preferences = new ICAppPreferences(context);
        url = url + "&lang=" + preferences.language();
		
		HttpClient httpclient = null; 
		HttpGet httpGet = null; 
		
		// Create a new HttpClient and Get Header
		httpclient = new DefaultHttpClient();
		// The complete URL, language included, is escaped once here, so anything appended to url
		// after this line would not reach the request.
		httpGet = new HttpGet (ICUtils.stringByAddingPercentEscapesUsingEncoding(url));
		
		StringBuilder builder = new StringBuilder();
        HttpResponse response;
		try {
			response = httpclient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
	        int statusCode = statusLine.getStatusCode();
	        // Any status other than 200 leaves the builder empty, and the JSON parsing below then
	        // rejects it.
	        if(statusCode == 200){
	            HttpEntity entity = response.getEntity();
	            InputStream content = entity.getContent();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	            String line;
	           
	            // readLine drops line breaks, so the body is joined into one string; JSON parsing
	            // does not depend on them.
	            while((line = reader.readLine()) != null) {
	                builder.append(line);
	            }
	            reader.close();
	        }
		} catch (IOException e) {
			
		} finally {
			// This runs only after the body has been fully read, so shutting down the per-call
			// client does not cut off the response.
			httpclient.getConnectionManager().shutdown();
		}
		
		if(builder.toString() != null){
        	String retour = builder.toString();
        	
        	JSONObject root = null;
        	try{
        		// An empty body, left by an IOException or a non-200 status, makes the JSONObject
        		// constructor throw, so the method returns null rather than an empty result.
        		root = new JSONObject(retour);
        	}catch(JSONException e){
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
    					// errorcode, errormsg and status are each mandatory: a missing key returns
    					// null even though the API object itself was found.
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
    				
    				// DATA is read only when status is exactly "OK" (case-sensitive); for any
    				// other status the result carries the error fields and no data array.
    				if(result.getStatus() != null && result.getStatus().equals("OK")){
    					try{
        					// Here DATA must be an object holding the stations_favorites array,
        					// whereas the electric and geoloc calls expect DATA to be the array
        					// itself.
        					array = root.getJSONObject("DATA").getJSONArray("stations_favorites");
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

	//SET
	public static ICResultFlux setConfig(Context context,ArrayList<ICStationConfig> stations) {
		// No timestamp or language is added to the URL here; both travel as multipart fields
		// instead.
		String url = ICWebServicesConstantes.kFluxConfigSet.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxConfigSetMethod,context)).replace("{2}", ICUtils.deviceuid(context)).replace("{3}", ICUtils.deviceuid(context));
		
		HttpClient httpclient = null; 
		HttpPost httpPost = null; 
		
		// Create a new HttpClient and Post Header
		httpclient = new DefaultHttpClient();
		httpPost = new HttpPost(ICUtils.stringByAddingPercentEscapesUsingEncoding(url));
		
		// Each field below becomes its own UTF-8 text part, and BROWSER_COMPATIBLE mode writes the
		// parts the way an HTML form upload does.
		MultipartEntity mutiPartRequest = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,null,Charset.forName("UTF-8")); 
		
		//List to ArrayList<NameValuePair>
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("deviceuid",ICUtils.deviceuid(context)+""));
		params.add(new BasicNameValuePair("type","gcm"));
		Long timestamp = System.currentTimeMillis() / 1000L;
		params.add(new BasicNameValuePair("timestamp",timestamp+""));

		ICAppPreferences preferences = new ICAppPreferences(context);
		params.add(new BasicNameValuePair("lang",preferences.language()+""));
		
		JSONArray array = new JSONArray();
		// stations must not be null, or the enhanced for loop throws; an empty list yields an
		// empty stations_favorites array. A put that throws leaves that station's object partly
		// filled but still appended, so the array length always equals the list size.
		for(ICStationConfig station : stations){
			JSONObject stationObj = new JSONObject();
			try {
				stationObj.put("id", station.getIdStation());
				stationObj.put("libelle",station.getLibelle());
			} catch (JSONException e) {

			}
			array.put(stationObj);
		}
		
		//JsonObjectConfig
		JSONObject jsonobject = new JSONObject();
		
		try{
			jsonobject.put("stations_favorites", array);
		}catch(JSONException e){
			
		}
		
		// Example: two stations give config =
		// {"stations_favorites":[{"id":…,"libelle":…},{"id":…,"libelle":…}]}, sent as a single
		// text field.
		params.add(new BasicNameValuePair("config", jsonobject.toString()));
		
		//echo building string
		for(int i=0;i<params.size();i++){
			try {
				mutiPartRequest.addPart(params.get(i).getName(), new StringBody(params.get(i).getValue(),Charset.forName("UTF-8")));
				// Every field, including the serialised configuration, is printed to standard
				// output.
				System.out.println("configSt " + params.get(i).getName()+" "+params.get(i).getValue());
			} catch (UnsupportedEncodingException e) {

			}
		}
		
		StringBuilder builder = new StringBuilder();
        HttpResponse response;
		try {
			httpPost.setEntity(mutiPartRequest);
			response = httpclient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
	        int statusCode = statusLine.getStatusCode();
	        System.out.println("configSt set statuscode " + statusCode);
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
        	System.out.println("configSt set retour " + retour);
        	
        	JSONObject root = null;
        	try{
        		// Unlike in getConfig, a parse failure is swallowed here; root stays null, and the
        		// method falls through to return null.
        		root = new JSONObject(retour);
        	}catch(JSONException e){
        		
        	}
        	
        	if(root != null){

        		// From here on, missing keys are ignored. A reply without an API block still
        		// returns an empty ICResultFlux, and a missing errorcode, errormsg or status just
        		// leaves that field unset.
        		ICResultFlux result = new ICResultFlux();
        		JSONObject jo_result = null;
        		
        		try{
        			jo_result = root.getJSONObject("API");
        		}catch(JSONException e){
        			
        		}
        		if(jo_result != null){
        			
        			try{
    					result.setErrorCode(jo_result.getString("errorcode"));
    				}catch(JSONException e){
    					
    				}
    				try{
    					result.setErrorMsg(jo_result.getString("errormsg"));
    				}catch(JSONException e){
    					
    				}
    				try{
    					result.setStatus(jo_result.getString("status"));
    				}catch(JSONException e){
    					
    				}
    				
    				// On "OK" the whole DATA object is stored with setData, not an array as in
    				// getConfig.
    				if(result.getStatus() != null && result.getStatus().equals("OK")){
    					JSONObject jo_data = null;
	        			try{
	        				jo_data = root.getJSONObject("DATA");
	        			}catch(JSONException e){
	        				
	        			}
	        			if(jo_data != null){
	        				result.setData(jo_data);
	        			}
    				}	        			
        		}
        		
        		return result;
        	}
        }
		// Reached only when the body could not be parsed as a JSON object.
		return null;
	}
	
}
