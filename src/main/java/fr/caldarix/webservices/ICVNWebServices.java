/*
 * Fetches the national vigilance feed and wraps the reply in an ICResultFlux. It follows the same
 * steps as the station requests: the key and device uid go into the template, the language is
 * added, a GET is sent, and the body is parsed for its API header and, on status OK, a DATA
 * object.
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
import org.json.JSONException;
import org.json.JSONObject;

public class ICVNWebServices {

	/**
	 * Takes only a context, which supplies the key, the device uid and the language. Returns null
	 * when the request fails, when the status is not 200, or when the body lacks API, its three
	 * string fields, or a DATA object under status OK.
	 */
	public static ICResultFlux getVN(Context context) {

		String url = ICWebServicesConstantes.kFluxVN;

		url = url.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxVNMethod,context));
		url = url.replace("{2}", ICUtils.deviceuid(context));

		// The template already ends with "?", so lang is appended with no leading &.
		url += "lang="+new ICAppPreferences(context).language();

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
				// The inner finally closes the stream even when readLine throws. The IOException
				// still reaches the outer catch, and whatever lines were read go on to parsing.
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
				} finally {
					reader.close();
				}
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
						// DATA must be an object here, because any other shape raises
						// JSONException and null is returned.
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
