/*
 * Fetches the feed behind kFluxBS, either the default one or one chosen by id, and returns it as
 * an ICResultFlux. Both methods fill the same template with an API key for kFluxBSMethod, the
 * device uid, a fixed "60" and a value of 1000 on tablets or 600 otherwise, add the language and,
 * for getBSWithId, an id parameter, then send a GET and parse the API block and the DATA object.
 * getBS reads the body for any status, while getBSWithId reads it only on HTTP 200.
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ICBSWebservices {
	
	public static ICResultFlux getBS(Context parent) {

		ICUtils.isTablet(parent);
		// {3} is always "60" and {4} follows ICUtils.isTablet, so a phone fills 60 and 600.
		String urlSt = ICWebServicesConstantes.kFluxBS.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxBSMethod, parent)).replace("{2}", ICUtils.deviceuid(parent)).replace("{3}","60").replace("{4}",ICUtils.isTablet(parent) ? "1000" : "600");
		urlSt += "&lang=" + new ICAppPreferences(parent).language();
		
		// Create a new HttpClient and Get request
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet( ICUtils.stringByAddingPercentEscapesUsingEncoding(urlSt) );

		InputStream inputStream = null;
		StringBuilder sb = new StringBuilder();
		try {

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpget);

			if(response.getStatusLine().getStatusCode()==200) {
				HttpEntity entity = response.getEntity();
				inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream));
				String line = null;

				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			} else {
				HttpEntity entity = response.getEntity();
				inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream));
				String line = null;

				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			}

		} catch (IOException e) {

		} finally {
			// The stream is closed before the client shuts down; a failure to close is ignored.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			httpclient.getConnectionManager().shutdown();
		}

		if (sb.toString() != null) {
			String jsonStr = sb.toString();

			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				ICResultFlux resultObj = new ICResultFlux();
				if(jsonObj.getJSONObject("API")!=null) {
					resultObj.setErrorCode(jsonObj.getJSONObject("API").getString("errorcode"));
					resultObj.setErrorMsg(jsonObj.getJSONObject("API").getString("errormsg"));
					resultObj.setStatus(jsonObj.getJSONObject("API").getString("status"));


					if (resultObj.getStatus() != null && resultObj.getStatus().equals("OK")) {
						if(jsonObj.getJSONObject("DATA")!=null)
							resultObj.setData(jsonObj.getJSONObject("DATA"));
					}
				}
				return resultObj;

			} catch (final JSONException e) {

				return null;
			}

		} else {

			return null;
		}

	}
	
	public static ICResultFlux getBSWithId(int idBS, Context parent) {

		ICUtils.isTablet(parent);
		String urlSt = ICWebServicesConstantes.kFluxBS.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxBSMethod, parent)).replace("{2}", ICUtils.deviceuid(parent)).replace("{3}","60").replace("{4}",(ICUtils.isTablet(parent) ? "1000" : "600"));
		// The id parameter is the only difference from the getBS URL; template and placeholders
		// are the same.
		urlSt += "&id=" + idBS;
		urlSt += "&lang=" + new ICAppPreferences(parent).language();
		
		// Create a new HttpClient and Get request
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet( ICUtils.stringByAddingPercentEscapesUsingEncoding(urlSt) );

		InputStream inputStream = null;
		StringBuilder sb = new StringBuilder();
		try {

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpget);

			// Unlike getBS, a non-200 reply is not read, so sb stays empty and the method returns
			// null after the failed parse.
			if(response.getStatusLine().getStatusCode()==200) {
				HttpEntity entity = response.getEntity();
				inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream));
				String line = null;

				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			}

		} catch (IOException e) {

		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			httpclient.getConnectionManager().shutdown();
		}

		if (sb.toString() != null) {
			String jsonStr = sb.toString();

			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				ICResultFlux resultObj = new ICResultFlux();
				if(jsonObj.getJSONObject("API")!=null) {
					resultObj.setErrorCode(jsonObj.getJSONObject("API").getString("errorcode"));
					resultObj.setErrorMsg(jsonObj.getJSONObject("API").getString("errormsg"));
					resultObj.setStatus(jsonObj.getJSONObject("API").getString("status"));


					// DATA is kept only when status is exactly "OK".
					if (resultObj.getStatus() != null && resultObj.getStatus().equals("OK")) {
						if(jsonObj.getJSONObject("DATA")!=null)
							resultObj.setData(jsonObj.getJSONObject("DATA"));
					}
				}
				return resultObj;

			} catch (final JSONException e) {

				return null;
			}

		} else {

			return null;
		}

	}
	
	
	
	
}
