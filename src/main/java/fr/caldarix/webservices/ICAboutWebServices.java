/*
 * Fetches one JSON document from the about endpoint and wraps it in an ICResultFlux. getAbout
 * fills the URL template with an API key and the device uid, adds the stored language, sends a
 * GET, reads the body only on HTTP 200, then copies errorcode, errormsg and status from the API
 * block and, when status is OK, the DATA object.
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

public class ICAboutWebServices {
	
	public static ICResultFlux getAbout(Context parent) {

		// {1} gets a key generated for kFluxAboutMethod and {2} the device uid; the language is
		// appended after, and the finished string goes through
		// ICUtils.stringByAddingPercentEscapesUsingEncoding before the request is built.
		String urlSt = ICWebServicesConstantes.kFluxAbout.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxAboutMethod, parent)).replace("{2}", ICUtils.deviceuid(parent));
		urlSt += "?lang=" + new ICAppPreferences(parent).language();
		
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

				// readLine drops line breaks, so lines are joined with no separator; the JSON
				// parses the same either way.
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
			// Runs in finally so the client's connections are released whether the request
			// succeeds or throws.
			httpclient.getConnectionManager().shutdown();
		}

		if (sb.toString() != null) {
			String jsonStr = sb.toString();

			try {
				// After a non-200 reply, or an IOException before any read, sb is empty and this
				// constructor throws JSONException, so the method returns null.
				JSONObject jsonObj = new JSONObject(jsonStr);
				ICResultFlux resultObj = new ICResultFlux();
				if(jsonObj.getJSONObject("API")!=null) {
					resultObj.setErrorCode(jsonObj.getJSONObject("API").getString("errorcode"));
					resultObj.setErrorMsg(jsonObj.getJSONObject("API").getString("errormsg"));
					resultObj.setStatus(jsonObj.getJSONObject("API").getString("status"));


					// DATA is copied only when status is exactly "OK"; any other status returns
					// the object with just the API fields set.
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
