/*
 * Talks to the news endpoints: getActusforPage fetches one page of items, getActusId fetches by
 * id, and envoyerCommentaire posts a comment. The two getters fill a URL template with an API key,
 * the device uid, their own values and two fixed values, one depending on ICUtils.isTablet, then
 * send a GET; the post sends account-signed form fields. All three read the body only on HTTP 200
 * and parse the API block into an ICResultFlux, keeping DATA as an array for the getters and as an
 * object for the comment post.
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ICActuWebServices {
	
	public static ICResultFlux getActusforPage(int page,int totalPage, boolean nocache, Context parent) {

		ICUtils.isTablet(parent);
		// {3} and {4} receive page and totalPage as text; {5} is always "340" and {6} is "1000" on
		// a tablet and "600" otherwise, so page 2 of 5 on a phone fills 2, 5, 340, 600.
		String urlSt = ICWebServicesConstantes.kFluxActu.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxActuMethod, parent)).replace("{2}", ICUtils.deviceuid(parent)).replace("{3}", page+"").replace("{4}", totalPage+"").replace("{5}", "340").replace("{6}", ICUtils.isTablet(parent) ? "1000" : "600");
		// When nocache is false the flag is left out entirely rather than sent as 0.
		if(nocache)
			urlSt += "&nocache=1";
		urlSt += "&lang=" + new ICAppPreferences(parent).language();
		
		// Create a new HttpClient and Get request
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet( ICUtils.stringByAddingPercentEscapesUsingEncoding(urlSt) );

		InputStream inputStream = null;
		StringBuilder sb = new StringBuilder();
		try {

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpget);

			// Any status other than 200 leaves sb empty, which makes the parse below throw and the
			// method return null.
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
			httpclient.getConnectionManager().shutdown();
		}

		if (sb.toString() != null) {
			String jsonStr = sb.toString();

			try {
				// An IOException mid-read keeps whatever was read before the failure; if that is
				// not complete JSON, parsing throws and the method returns null.
				JSONObject jsonObj = new JSONObject(jsonStr);
				ICResultFlux resultObj = new ICResultFlux();
				if(jsonObj.getJSONObject("API")!=null) {
					resultObj.setErrorCode(jsonObj.getJSONObject("API").getString("errorcode"));
					resultObj.setErrorMsg(jsonObj.getJSONObject("API").getString("errormsg"));
					resultObj.setStatus(jsonObj.getJSONObject("API").getString("status"));


					if (resultObj.getStatus() != null && resultObj.getStatus().equals("OK")) {
						// DATA must be an array here; getJSONArray throws on an object or a
						// missing key, which ends in a null return.
						if(jsonObj.getJSONArray("DATA")!=null)
							resultObj.setDataArray(jsonObj.getJSONArray("DATA"));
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

	/**
	 * Placeholders shift down by one compared with the page fetch: {3} is the id, {4} is "340" and
	 * {5} the tablet-dependent value; the API key is generated for kFluxActuMethod, the same
	 * method name as the page fetch.
	 */
	public static ICResultFlux getActusId(int id, Context parent) {

		ICUtils.isTablet(parent);
		String urlSt = ICWebServicesConstantes.kFluxActuId.replace("{1}",ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxActuMethod, parent)).replace("{2}", ICUtils.deviceuid(parent)).replace("{3}", id+"").replace("{4}", "340").replace("{5}", ICUtils.isTablet(parent) ? "1000" : "600");

		// Only the language is appended; there is no nocache option for a fetch by id.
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
			}

		} catch (IOException e) {

		} finally {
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
						if(jsonObj.getJSONArray("DATA")!=null)
							resultObj.setDataArray(jsonObj.getJSONArray("DATA"));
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
	
	
	
	/**
	 * Posts a comment on item idActu signed with the stored account; unlike getAccueil it signs
	 * without checking the account id, so an id of 0 is sent as is.
	 */
	public static ICResultFlux envoyerCommentaire(int idActu,
			String message, Context parent) {

		String urlSt = ICWebServicesConstantes.kFluxActuCommenter.replace(
				"{1}",
				ICUtils.generateApiKeyForMethod(
						ICWebServicesConstantes.kFluxActuCommenterMethod,
						parent)).replace("{2}",
						ICUtils.deviceuid(parent));

		// Whole seconds; the same ts feeds the hash and the timestamp field, so the two always
		// agree.
		Long ts = System.currentTimeMillis() / 1000;

		ICAppPreferences appPref = new ICAppPreferences(
				parent);

		// Same hash input order as getAccueil: unique user value, fixed literal, timestamp, second
		// salt, then the account id appended when hashing.
		String passwordHash = ""
				+ appPref
				.compteUserUnique()
				+ "Q1KkBXtwPKTjGOXUM7zRO1DOVHE"
				+ ts + appPref.compteSalt2();

		String userHash = ICUtils.sha1(passwordHash + appPref.compteIdCompte());

		// Create a new HttpClient and Post Header
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ICUtils.stringByAddingPercentEscapesUsingEncoding(urlSt));
		// Comment data goes in the form body; the URL carries only the API key and device uid.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("id", ""+idActu));

		nameValuePairs.add(new BasicNameValuePair("text", message));
		nameValuePairs.add(new BasicNameValuePair("id_compte",
				"" + appPref.compteIdCompte()));
		nameValuePairs.add(new BasicNameValuePair("user_hash", userHash));
		nameValuePairs.add(new BasicNameValuePair("timestamp", "" + ts));
		nameValuePairs.add(new BasicNameValuePair("lang", ""
				+ appPref.language()));

		InputStream inputStream = null;
		StringBuilder sb = new StringBuilder();

		try {

			// Execute HTTP Post Request
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			HttpResponse response = httpclient.execute(httppost);

			if (response.getStatusLine().getStatusCode() == 200) {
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
			httpclient.getConnectionManager().shutdown();
		}


		if (sb.toString() != null) {
			String jsonStr = sb.toString();

			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				ICResultFlux resultObj = new ICResultFlux();
				if (jsonObj.getJSONObject("API") != null) {
					resultObj.setErrorCode(jsonObj.getJSONObject("API")
							.getString("errorcode"));
					resultObj.setErrorMsg(jsonObj.getJSONObject("API")
							.getString("errormsg"));
					resultObj.setStatus(jsonObj.getJSONObject("API").getString(
							"status"));

					if (resultObj.getStatus() != null
							&& resultObj.getStatus().equals("OK")) {
						// The reply's DATA is read as an object, unlike the array read by the two
						// getters.
						if (jsonObj.getJSONObject("DATA") != null)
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
