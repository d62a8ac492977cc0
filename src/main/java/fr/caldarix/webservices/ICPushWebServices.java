/*
 * Talks to a remote push-notification JSON service through Apache HttpClient. It registers the
 * device, saves and fetches its notification settings, fetches one notification or the
 * notification list, reports a position, and lists departments. Each method fills a URL template,
 * putting an API key made for that method's name into {1} and the device uid into {2}, then
 * percent-escapes it. It then sends a GET or a form-encoded POST, reads the body only on status
 * 200, and shuts the client down in a finally block. Responses become an ICResultFlux built from
 * the "API" object and, when status is "OK", from "DATA". Account, unit, language and token values
 * are all read from ICAppPreferences.
 */
package fr.caldarix.webservices;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import fr.caldarix.models.ICAlerteObs;
import fr.caldarix.models.ICParametreNotif;
import fr.caldarix.models.ICParametreObs;
import fr.caldarix.models.ICParametreObsOther;
import fr.caldarix.models.ICParametrePrevision;
import fr.caldarix.models.ICParametrePrevisionOther;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.models.ICVillesRadarFoudre;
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static request methods. Every call builds and disposes of its own DefaultHttpClient,
 * so calls share no connection or state here beyond ICAppPreferences. Each call blocks the calling
 * thread until the response is read or fails.
 */
public class ICPushWebServices {

	
	/**
	 * Sends the same registration form as pushRegister, but with the stored push token and the
	 * client's default timeouts. It returns a text log of the sent values plus the raw response
	 * body instead of a result object. The ICResultFlux parsed below is not handed back, so
	 * callers get only this string.
	 */
	public static String pushRegisterTest(Context context){
		
		// String.replace swaps every occurrence of the literal placeholder. The API key is
		// generated from kFluxPushRegisterMethod, so it is tied to this endpoint's method name.
		String urlString = ICWebServicesConstantes.kFluxPushRegister.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxPushRegisterMethod,context));
		urlString  = urlString.replace("{2}", ICUtils.deviceuid(context));
		
		
		
		HttpClient client = new DefaultHttpClient();
	    // Escaping runs after both substitutions, so the inserted key and uid are escaped along
	    // with the rest of the URL.
	    HttpPost post = new HttpPost(ICUtils.stringByAddingPercentEscapesUsingEncoding(urlString));
		
		
	    // Add your data
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		
		String versionName = "";
		PackageInfo packageInfo = null;
		// Looks up the running app's own package to read its versionName. On
		// NameNotFoundException, packageInfo stays null.
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
			        context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		    versionName = packageInfo.versionName;
		    
		
		
		
		
		String deviceName = Build.MANUFACTURER;
		String deviceModel = Build.MODEL;		
		// SDK_INT is turned into its decimal text, so API level 19 is sent as "19".
		String deviceVersion = Build.VERSION.SDK_INT+""; 
		
		ICAppPreferences appPreferences = new ICAppPreferences(context);
		
		// Starts at "enabled". notif() equal to 1 keeps it and 0 switches it to "disabled". Any
		// other value, for example 2, leaves "enabled".
		String badgeState = "enabled";
		if (appPreferences.notif() == 1){
			badgeState = "enabled";
		}else if (appPreferences.notif() == 0){
			badgeState = "disabled";
		}
		
		// Alert and sound follow the badge state, so the single notif() preference switches all
		// three push flags together.
		String alertState = badgeState;
		String sondState = badgeState;
		
		   
		// Empty or null manufacturer and model values are replaced with "not_found", so these
		// fields are never posted empty.
		if (deviceName == null || deviceName.length() == 0)
			deviceName = "not_found";
		if (deviceModel == null || deviceModel.length() == 0)
			deviceModel = "not_found";
		if (deviceVersion == null || deviceVersion.length() == 0)
			deviceVersion = "not_found";
		
		
		
		// Form fields in posting order. type is always "gcm", and devicetoken is the push token
		// saved in preferences.
		nameValuePairs.add(new BasicNameValuePair("appversion",versionName));
		nameValuePairs.add(new BasicNameValuePair("deviceuid",ICUtils.deviceuid(context)));
		nameValuePairs.add(new BasicNameValuePair("devicetoken",appPreferences.tokenPush()));
		nameValuePairs.add(new BasicNameValuePair("devicename",deviceName)); 
		nameValuePairs.add(new BasicNameValuePair("devicemodel",deviceModel)); 
		nameValuePairs.add(new BasicNameValuePair("deviceversion",deviceVersion));
		nameValuePairs.add(new BasicNameValuePair("pushbadge",badgeState)); 
		nameValuePairs.add(new BasicNameValuePair("pushalert",alertState)); 
		nameValuePairs.add(new BasicNameValuePair("pushsound",sondState)); 
		nameValuePairs.add(new BasicNameValuePair("type","gcm")); 
		nameValuePairs.add(new BasicNameValuePair("lang",appPreferences.language())); 
		
		// The log repeats the sent values except pushsound, type and the account fields added
		// below.
		String log = "url = \n";
		log += "appVersion=" + versionName + "\n";
		log += "deviceuid="+ICUtils.deviceuid(context) + "\n";
		log += "devicetoken="+appPreferences.tokenPush() + "\n";
		log += "devicename="+deviceName + "\n";
		log += "devicemodel="+deviceModel + "\n";
		log += "deviceversion="+deviceVersion + "\n";
		log += "pushbadge="+badgeState + "\n";
		log += "pushalert="+alertState + "\n";
		log += "lang="+appPreferences.language()+ "\n";
		
		// Account fields are added only when a nonzero account id is stored. Devices without an
		// account register with the device fields alone.
		if (appPreferences.compteIdCompte() != 0){
			// Unix time in whole seconds. Integer division drops the milliseconds, so 5432 ms
			// gives 5.
			Long timestamp = System.currentTimeMillis() / 1000;
			// The hash input joins, in this order: the account's unique user value, a fixed
			// literal, the seconds value, salt2 and the account id. Any change to the order or
			// parts changes the digest. The timestamp is hashed but not posted as a field in this
			// method.
			String hashSource = "" + appPreferences.compteUserUnique();
			hashSource += "Q1NpVHliVDJtWDZVV0pWZ3BXZXY";
			hashSource += timestamp;
			hashSource += appPreferences.compteSalt2();
			hashSource += appPreferences.compteIdCompte();
			String userHash = ICUtils.sha1(hashSource);
			nameValuePairs.add(new BasicNameValuePair("id_compte", ""+appPreferences.compteIdCompte()));
			nameValuePairs.add(new BasicNameValuePair("user_hash", userHash));
			nameValuePairs.add(new BasicNameValuePair("compte_user_unique", appPreferences.compteUserUnique()));
			
		}
		
		// Stays empty when the status is not 200 or the request throws. Parsing an empty string
		// then raises JSONException.
		StringBuilder builder = new StringBuilder();
		
		
		try {
			// Without a charset argument, UrlEncodedFormEntity encodes in ISO-8859-1, unlike
			// pushSuscribe, which passes UTF-8.
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = client.execute(post);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Build JSON string
			if(statusCode == 200){
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				// InputStreamReader uses the platform default charset, which is UTF-8 on Android.
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				// readLine strips line terminators, so a multi-line body is joined into one string
				// with no newlines. JSON parsing does not depend on those newlines.
				while((line = reader.readLine()) != null){
					builder.append(line);
				}							
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e){
		} finally {
			// Shutdown in finally releases the connection whether execute succeeded or threw. The
			// body must therefore be fully read inside the try before this runs.
			client.getConnectionManager().shutdown();
		}
		
		// Parse
		if(builder.toString() != null) {
			String jsonString =  builder.toString();
			// The raw body is appended to the log before parsing, so the returned log shows it
			// even when parsing fails.
			log += "jsonString="+jsonString + "\n";
			try {
				JSONObject json = new JSONObject(jsonString);
				
				ICResultFlux resultFlux = new ICResultFlux();		
				
				
				
				// getJSONObject throws JSONException when "API" is absent, and getString does the
				// same for a missing key. Either case lands in the catch.
				if (json.getJSONObject("API") != null){
					resultFlux.setErrorCode(json.getJSONObject("API").getString("errorcode"));
					resultFlux.setErrorMsg(json.getJSONObject("API").getString("errormsg"));
					resultFlux.setStatus(json.getJSONObject("API").getString("status"));
				}
				
			} catch (JSONException e) {
				// Malformed or empty JSON still yields the log, never null.
				return log;
			}
		}
		return log;
		
	}
	
	
	/**
	 * Registers the device with 3-second connect and read timeouts, posting the literal token
	 * "--ONESIGNAL--" instead of the stored token. It returns an ICResultFlux when the body parses
	 * as JSON and null otherwise.
	 */
	public static ICResultFlux pushRegister(Context context){
		
		String urlString = ICWebServicesConstantes.kFluxPushRegister.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxPushRegisterMethod,context));
		urlString  = urlString.replace("{2}", ICUtils.deviceuid(context));
		
		
		
		HttpClient client = new DefaultHttpClient();
	    HttpPost post = new HttpPost(ICUtils.stringByAddingPercentEscapesUsingEncoding(urlString));

		// Get currently set params
		HttpParams httpParams = client.getParams();

		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 3000;
		// If no connection is made within 3000 ms, execute throws an IOException, which is caught
		// below and leaves the body empty.
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 3000;
		// If the server sends nothing for 3000 ms while the response is awaited or read, an
		// IOException is thrown. This can happen mid-body, leaving builder partly filled.
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		
		
		
		
	    // Add your data
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		
		String versionName = "";
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
			        context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		versionName = packageInfo.versionName;
		
		
		
		
		
		String deviceName = Build.MANUFACTURER;
		String deviceModel = Build.MODEL;		
		String deviceVersion = Build.VERSION.SDK_INT+""; 
		
		ICAppPreferences appPreferences = new ICAppPreferences(context);
		
		String badgeState = "enabled";
		if (appPreferences.notif() == 1){
			badgeState = "enabled";
		}else if (appPreferences.notif() == 0){
			badgeState = "disabled";
		}
		
		String sondState = badgeState;
		
		   
		if (deviceName == null || deviceName.length() == 0)
			deviceName = "not_found";
		if (deviceModel == null || deviceModel.length() == 0)
			deviceModel = "not_found";
		if (deviceVersion == null || deviceVersion.length() == 0)
			deviceVersion = "not_found";
		
		
		
		nameValuePairs.add(new BasicNameValuePair("appversion",versionName));
		nameValuePairs.add(new BasicNameValuePair("deviceuid",ICUtils.deviceuid(context)));
		// A fixed marker value rather than appPreferences.tokenPush(). This is the one form field
		// that differs from pushRegisterTest.
		nameValuePairs.add(new BasicNameValuePair("devicetoken","--ONESIGNAL--"));
		nameValuePairs.add(new BasicNameValuePair("devicename",deviceName)); 
		nameValuePairs.add(new BasicNameValuePair("devicemodel",deviceModel)); 
		nameValuePairs.add(new BasicNameValuePair("deviceversion",deviceVersion));
		nameValuePairs.add(new BasicNameValuePair("pushbadge",badgeState)); 
		nameValuePairs.add(new BasicNameValuePair("pushalert",badgeState));
		nameValuePairs.add(new BasicNameValuePair("pushsound",sondState)); 
		nameValuePairs.add(new BasicNameValuePair("type","gcm")); 
		nameValuePairs.add(new BasicNameValuePair("lang",appPreferences.language())); 
		
		
		// Writes to standard output, which Android routes to logcat.
		System.out.println("LOGCLEM pushRegister");
		
		if (appPreferences.compteIdCompte() != 0){
			Long timestamp = System.currentTimeMillis() / 1000;
			String hashSource = "" + appPreferences.compteUserUnique();
			hashSource += "Q1NpVHliVDJtWDZVV0pWZ3BXZXY";
			hashSource += timestamp;
			hashSource += appPreferences.compteSalt2();
			hashSource += appPreferences.compteIdCompte();
			String userHash = ICUtils.sha1(hashSource);
			nameValuePairs.add(new BasicNameValuePair("id_compte", ""+appPreferences.compteIdCompte()));
			nameValuePairs.add(new BasicNameValuePair("user_hash", userHash));
			nameValuePairs.add(new BasicNameValuePair("compte_user_unique", appPreferences.compteUserUnique()));
			
		}
		
		StringBuilder builder = new StringBuilder();
		
		// Created before the request so the sent form and the status code are recorded on it. It
		// reaches the caller only if the body later parses as JSON.
		ICResultFlux resultFlux = new ICResultFlux();
		
		// ArrayList.toString with BasicNameValuePair gives text like "[appversion=x, deviceuid=y,
		// ...]", which keeps a readable copy of the posted form.
		resultFlux.setRetour2Text(nameValuePairs.toString());
		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = client.execute(post);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			
			System.out.println("LOGCLEM  pushRegister statusCode "+statusCode);
					
			
			// Recorded for every status, including non-200 statuses, whose body is not read.
			resultFlux.setStatutCode(statusCode);
			// Build JSON string
			if(statusCode == 200){
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while((line = reader.readLine()) != null){
					builder.append(line);
				}							
			}
		} catch (ClientProtocolException e) {
			System.out.println("LOGCLEM pushRegister ClientProtocolException "+e.getMessage());
		} catch (IOException e){
			System.out.println("LOGCLEM pushRegister IOException "+e.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		// Parse
		if(builder.toString() != null) {
			String jsonString =  builder.toString();
			System.out.println("LOGCLEM pushRegister "+jsonString);
			
			try {
				JSONObject json = new JSONObject(jsonString);
				
				// The log keeps the URL as it was before percent-escaping.
				resultFlux.setLogUrl(urlString);
				resultFlux.setRetourText(jsonString);
				
				
				// A missing "API" key or field throws JSONException, which skips the preference
				// write and returns null.
				if (json.getJSONObject("API") != null){
					resultFlux.setErrorCode(json.getJSONObject("API").getString("errorcode"));
					resultFlux.setErrorMsg(json.getJSONObject("API").getString("errormsg"));
					resultFlux.setStatus(json.getJSONObject("API").getString("status"));
					
					new ICAppPreferences(context);
					
					// The "pushRegisterCall" = "OK" marker is saved whenever the response carries
					// an API object, whatever its status value.
					appPreferences.saveVariable("pushRegisterCall", "OK");
					
					
				}
				
				// Returned for any API status, including errors. Callers must inspect getStatus
				// and getErrorCode.
				return resultFlux;
				
			} catch (JSONException e) {
				resultFlux.setRetourText(e.getMessage());
				System.out.println("LOGCLEM pushRegister JSONException"+e.getMessage());
			}
		}
		return null;
		
	}
	
	/**
	 * Fetches the device's current notification settings with a GET. It appends device uid, type,
	 * the five unit preferences and language as query parameters. On status "OK", the DATA object
	 * is attached to the result.
	 */
	public static ICResultFlux pushView(Context context){
		
		String urlString = ICWebServicesConstantes.kFluxPushView.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxPushViewMethod,context));
		urlString = urlString.replace("{2}", ICUtils.deviceuid(context));
		
		
		ICAppPreferences prefs = new ICAppPreferences(context);
		
		
		// The query string is built before escaping, so its values pass through
		// stringByAddingPercentEscapesUsingEncoding together with the path.
		urlString += "?deviceuid="+ICUtils.deviceuid(context);
		urlString += "&type=gcm";
		urlString += "&unit_temperature="+prefs.unitTemperature();
		urlString += "&unit_vis="+prefs.unitVis();
		urlString += "&unit_wind="+prefs.unitWind();
		urlString += "&unit_prec="+prefs.unitPrec();
		
		
		urlString += "&unit_snow="+prefs.unitSnow();
		
		urlString += "&lang="+prefs.language();
		
		
		HttpClient client = new DefaultHttpClient();
		
        HttpGet get = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(urlString));
		
		StringBuilder builder = new StringBuilder();
		
		
		try {
			HttpResponse response = client.execute(get);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Build JSON string
			if(statusCode == 200){
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while((line = reader.readLine()) != null){
					builder.append(line);
				}							
			}
		} catch (IOException e){
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		// Parse
		if(builder.toString() != null) {
			String jsonString =  builder.toString();
			System.out.println("LOGCLEM jsonString pushview "+jsonString);
			try {
				JSONObject json = new JSONObject(jsonString);
				
				ICResultFlux resultFlux = new ICResultFlux();		
				
				// Both the log URL and the URL text hold the unescaped URL.
				resultFlux.setLogUrl(urlString);
				resultFlux.setUrlText(urlString);
				resultFlux.setRetourText(jsonString);
				
				
				if (json.getJSONObject("API") != null){
					resultFlux.setErrorCode(json.getJSONObject("API").getString("errorcode"));
					resultFlux.setErrorMsg(json.getJSONObject("API").getString("errormsg"));
					resultFlux.setStatus(json.getJSONObject("API").getString("status"));
					
					// DATA is read only when status is exactly "OK", which is case-sensitive. On
					// other statuses, only the error code and message are set. If status is "OK"
					// but DATA is missing, getJSONObject throws and the method returns null.
					if (resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK")){
						if (json.getJSONObject("DATA") != null){
							resultFlux.setData(json.getJSONObject("DATA"));
						}
					}
					
					
				}
				
				return resultFlux;
				
			} catch (JSONException e) {
				return null;
			}
		}
		return null;
		
	}
	
	/**
	 * Saves the device's notification settings. It posts units and device identity as form fields,
	 * plus the whole settings tree serialized as one JSON string in the "params" field. A null
	 * notif returns null before any request is made.
	 */
	public static ICResultFlux pushSuscribe(ICParametreNotif notif,Context context){
		
		String urlString = ICWebServicesConstantes.kFluxPushSubscribe.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxPushSubscribeMethod,context));
		urlString  = urlString.replace("{2}", ICUtils.deviceuid(context));
		if (notif == null)
			return null;
		
		
		HttpClient client = new DefaultHttpClient();
	    HttpPost post = new HttpPost(ICUtils.stringByAddingPercentEscapesUsingEncoding(urlString));
		
		
		// Add your data
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		ICAppPreferences appPreferences = new ICAppPreferences(context);
		
		
		// Computed once, so the seconds value mixed into the hash and the one posted as
		// "timestamp" are the same.
		Long timestamp = System.currentTimeMillis() / 1000;
		
		
		// With an account, the form adds the id, hash, timestamp, unique user value and language
		// before the shared unit and device fields.
		if (appPreferences.compteIdCompte() != 0){
			
			String hashSource = "";
			hashSource += appPreferences.compteUserUnique();
			
			hashSource += "Q1NpVHliVDJtWDZVV0pWZ3BXZXY";
			hashSource += timestamp;
			hashSource += appPreferences.compteSalt2();
			hashSource += appPreferences.compteIdCompte();
			String userHash = ICUtils.sha1(hashSource);
			
			
			nameValuePairs.add(new BasicNameValuePair("id_compte", ""+appPreferences.compteIdCompte()));
			nameValuePairs.add(new BasicNameValuePair("user_hash", userHash));
			nameValuePairs.add(new BasicNameValuePair("timestamp", ""+timestamp));
			nameValuePairs.add(new BasicNameValuePair("compte_user_unique", appPreferences.compteUserUnique()));
			nameValuePairs.add(new BasicNameValuePair("unit_temperature",appPreferences.unitTemperature()));
			nameValuePairs.add(new BasicNameValuePair("unit_vis",appPreferences.unitVis()));
			nameValuePairs.add(new BasicNameValuePair("unit_wind",appPreferences.unitWind()));
			nameValuePairs.add(new BasicNameValuePair("unit_prec",appPreferences.unitPrec()));
			nameValuePairs.add(new BasicNameValuePair("unit_snow",appPreferences.unitSnow()));
			nameValuePairs.add(new BasicNameValuePair("deviceuid",ICUtils.deviceuid(context)));
			nameValuePairs.add(new BasicNameValuePair("type","gcm"));
			nameValuePairs.add(new BasicNameValuePair("lang",appPreferences.language()));
			
		}else{
			nameValuePairs.add(new BasicNameValuePair("unit_temperature",appPreferences.unitTemperature()));
			nameValuePairs.add(new BasicNameValuePair("unit_vis",appPreferences.unitVis()));
			nameValuePairs.add(new BasicNameValuePair("unit_wind",appPreferences.unitWind()));
			nameValuePairs.add(new BasicNameValuePair("unit_prec",appPreferences.unitPrec()));
			nameValuePairs.add(new BasicNameValuePair("unit_snow",appPreferences.unitSnow()));
			nameValuePairs.add(new BasicNameValuePair("deviceuid",ICUtils.deviceuid(context)));
			nameValuePairs.add(new BasicNameValuePair("type","gcm"));	
		}
		String jsonString = "";
		
		// The tree is built bottom-up: the inner objects and arrays are filled, then attached to
		// paramsJSON under bs, vigilance, messages, radarFoudreVilles, prevision, observation,
		// radar and foudre.
		JSONObject paramsJSON = new JSONObject();
		JSONObject bsJSON = new JSONObject();
		JSONObject vigilanceJSON = new JSONObject();
		JSONObject messagesJSON = new JSONObject();
		JSONArray observationsJSON = new JSONArray();
		JSONArray previsionsJSON = new JSONArray();
		JSONObject radarJSON = new JSONObject();
		JSONObject foudreJSON = new JSONObject();
		JSONArray radarsEtFoudresVillesJSON = new JSONArray();

		try {
			bsJSON.put("value", notif.getBs());
			
			vigilanceJSON.put("geoloc", notif.getGeoloc());
			vigilanceJSON.put("value", notif.getVigilance());
			// The selected departments are wrapped in a JSONArray under "dpts", beside the geoloc
			// flag and the vigilance value.
			vigilanceJSON.put("dpts",new JSONArray(notif.getArrayOfDepsParam()));
			
			
			messagesJSON.put("value", notif.getMessages());
			
			paramsJSON.put("bs", bsJSON);
			paramsJSON.put("vigilance", vigilanceJSON);
			paramsJSON.put("messages", messagesJSON);
			
			
			// One JSON object per city. It carries geoid and name from its ICVilleGeoloc plus the
			// lightning and radar radius, duration, intensity and on/off values read straight from
			// the fields.
			for (ICVillesRadarFoudre villeRadarFoudre : notif.arrayOfVillesRadarFoudre)
			{
				ICVilleGeoloc villeGeoloc = villeRadarFoudre.villeGeoloc;
				JSONObject villeRadarFoudreJSON = new JSONObject();
				
				villeRadarFoudreJSON.put("geoid", villeGeoloc.getGeoid());
				villeRadarFoudreJSON.put("ville", villeGeoloc.getName());
				
				villeRadarFoudreJSON.put("foudre_radius", villeRadarFoudre.foudre_radius);
				villeRadarFoudreJSON.put("foudre_duration", villeRadarFoudre.foudre_duration);
				villeRadarFoudreJSON.put("radar_radius", villeRadarFoudre.radar_radius);
				villeRadarFoudreJSON.put("radar_intensite", villeRadarFoudre.radar_intensite);
				
				
				villeRadarFoudreJSON.put("foudre", villeRadarFoudre.foudre);
				villeRadarFoudreJSON.put("radar", villeRadarFoudre.radar);
				
				
				radarsEtFoudresVillesJSON.put(villeRadarFoudreJSON);
			}
			
			
			paramsJSON.put("radarFoudreVilles",radarsEtFoudresVillesJSON);
			
			
			// previsions
			
			JSONObject prevJSON = null;
			
			for ( ICParametrePrevision prev : notif.getArrayOfPrevisions()) {
				prevJSON = new JSONObject();
				
				// The geoid is sent as text through string concatenation, while the city name goes
				// under "city".
				prevJSON.put("ville", ""+prev.getVilleGeoloc().getGeoid());
				
				prevJSON.put("city", prev.getVilleGeoloc().getName());
				
				prevJSON.put("freq", prev.getFrequence());
				
				prevJSON.put("alerts", prev.getAlerts());
				
				
				
				JSONArray othersJSON = new JSONArray();
				
				JSONObject otherJSON = null;
				
				// Each forecast threshold carries cle, successive, type and seuil with their own
				// JSON types. The observation thresholds below send seuil as text instead.
				for (ICParametrePrevisionOther param : prev.getArrayOfOthers()) {
					otherJSON = new JSONObject();
					
					otherJSON.put("cle", param.getCle());
					
					
					
					otherJSON.put("successive", param.getSuccessive());
					otherJSON.put("type", param.getType());
					otherJSON.put("seuil", param.getSeuil());
					
					othersJSON.put(otherJSON);

				}
				
				
				prevJSON.put("seuils", othersJSON);
				
				
				previsionsJSON.put(prevJSON);

			}
			
			//observations
			
			for ( ICParametreObs obs : notif.getArrayOfObs()) {
				JSONObject obsJSON = new JSONObject();
				
				// Observations are keyed by station id rather than geoid.
				obsJSON.put("stationid", obs.getVilleGeoloc().getIdStation());
				
				obsJSON.put("city", obs.getVilleGeoloc().getName());
				
				// Both counters are sent as text, so 3 becomes "3".
				obsJSON.put("max_notif", ""+obs.getNbNotifs());
				
				obsJSON.put("min_hours", ""+obs.getIntervalle());
				
				
				
				JSONArray arrayAlertTypesJSON = new JSONArray(); 
				
				// Only alerts whose dictionary "checked" entry equals exactly "true" contribute
				// their code. A missing entry becomes "" and "True" also fails the test, so those
				// alerts are left out.
				for (ICAlerteObs alertObs : obs.getArrayOfAlerts()) {
					boolean checked = false;
					
					String tmp = (alertObs.getDictionnary().get("checked") == null ? "":alertObs.getDictionnary().get("checked"));
					
					if (tmp != null && tmp.equals("true"))
						checked = true;
					
					if (checked){
						arrayAlertTypesJSON.put(alertObs.getCode());
					}
				}
				
				obsJSON.put("alerts",arrayAlertTypesJSON);
				
				
				JSONArray othersJSON = new JSONArray();
				
				JSONObject otherJSON = null;
				
				for (ICParametreObsOther param : obs.getArrayOfOthers()) {
					otherJSON = new JSONObject();
					otherJSON.put("cle", param.getCle());
					otherJSON.put("type", param.getType());
					// The threshold is stringified here, for example 12.5 is sent as "12.5".
					otherJSON.put("seuil", ""+param.getSeuil());

					
					
					othersJSON.put(otherJSON);

				}
				
				
				obsJSON.put("seuils", othersJSON);
				
				
				observationsJSON.put(obsJSON);
				
				

			}

			
			// Both arrays are attached only after their loops finish, so each holds one entry per
			// forecast or observation setting, in list order.
			paramsJSON.put("prevision",previsionsJSON);
			paramsJSON.put("observation",observationsJSON);
			
			
			//radar
			
			radarJSON.put("value",notif.getRadar());
			radarJSON.put("radius",notif.getRadarRadius());
			radarJSON.put("rate",notif.getRadarRate());
			
			
			paramsJSON.put("radar",radarJSON);
			
			//foudre
			
			foudreJSON.put("value",notif.getFoudre());
			foudreJSON.put("radius",notif.getFoudreRadius());
			foudreJSON.put("min_minutes",notif.getFoudreMinutes());
			
			
			paramsJSON.put("foudre",foudreJSON);
			
			
			// "params" is added only when the whole tree was built without a JSONException. On an
			// exception, the empty catch lets the form go out with units and identity but no
			// "params" field.
			nameValuePairs.add(new BasicNameValuePair("params", paramsJSON.toString()));
			
		} catch (JSONException e) {
			
		}
		
		
        StringBuilder builder = new StringBuilder();
		
		try {
			// UTF-8 form encoding keeps accented city names in the params JSON intact.
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
			HttpResponse response = client.execute(post);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			
			// Build JSON string
			if(statusCode == 200){
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while((line = reader.readLine()) != null){
					builder.append(line);
				}							
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e){
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		// Parse
		if(builder.toString() != null) {
			jsonString =  builder.toString();
			try {
				JSONObject json = new JSONObject(jsonString);
				
				ICResultFlux resultFlux = new ICResultFlux();		
				
				
				
				// Same "API" and "DATA" handling as pushView. Any missing key turns the whole
				// response into null.
				if (json.getJSONObject("API") != null){
					resultFlux.setErrorCode(json.getJSONObject("API").getString("errorcode"));
					resultFlux.setErrorMsg(json.getJSONObject("API").getString("errormsg"));
					resultFlux.setStatus(json.getJSONObject("API").getString("status"));
					if (resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK")){
						if (json.getJSONObject("DATA") != null){
							resultFlux.setData(json.getJSONObject("DATA"));
						}
					}
				}
				return resultFlux;
				
			} catch (JSONException e) {
				return null;
			}
		}
		return null;
		
	}
	
	
	/**
	 * Fetches one notification by its numeric id with a GET, passing units, device uid and
	 * language as query parameters. On status "OK", the DATA object is returned.
	 */
	public static ICResultFlux pushGet(int id, Context context){
		
		String urlString = ICWebServicesConstantes.kFluxPushGet.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxPushGetMethod,context));
		urlString = urlString.replace("{2}", ICUtils.deviceuid(context));
		
		
		ICAppPreferences prefs = new ICAppPreferences(context);
		
		
		// The id is written in decimal, so 42 gives "?id=42".
		urlString += "?id="+id;
		urlString += "&unit_temperature="+prefs.unitTemperature();
		urlString += "&unit_vis="+prefs.unitVis();
		urlString += "&unit_wind="+prefs.unitWind();
		urlString += "&unit_prec="+prefs.unitPrec();
		
		
		urlString += "&unit_snow="+prefs.unitSnow();
		
		
		urlString += "&deviceuid="+ICUtils.deviceuid(context);
		
		
		
		urlString += "&lang="+prefs.language();
		
		
		HttpClient client = new DefaultHttpClient();
		
        HttpGet get = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(urlString));
		
		StringBuilder builder = new StringBuilder();
		
		
		try {
			HttpResponse response = client.execute(get);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Build JSON string
			if(statusCode == 200){
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while((line = reader.readLine()) != null){
					builder.append(line);
				}							
			}
		} catch (IOException e){
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		// Parse
		String jsonString = "";
		if(builder.toString() != null) {
			jsonString =  builder.toString();
			// The raw body is printed before parsing, which also shows responses that later fail
			// to parse.
			System.out.println("LOGCLEM pushGet "+jsonString);
			try {
				JSONObject json = new JSONObject(jsonString);
				
				ICResultFlux resultFlux = new ICResultFlux();		
				
				
				
				if (json.getJSONObject("API") != null){
					resultFlux.setErrorCode(json.getJSONObject("API").getString("errorcode"));
					resultFlux.setErrorMsg(json.getJSONObject("API").getString("errormsg"));
					resultFlux.setStatus(json.getJSONObject("API").getString("status"));
					
					if (resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK")){
						if (json.getJSONObject("DATA") != null){
							resultFlux.setData(json.getJSONObject("DATA"));
						}
					}
					
					
				}
				
				return resultFlux;
				
			} catch (JSONException e) {
				return null;
			}
		}
		return null;
		
	}
	
	
	
	/**
	 * Reports a position with a GET that carries device uid, type, latitude, longitude and
	 * language. The response body is read but never parsed.
	 */
	public static ICResultFlux pushTrackWithLatitudeLongitude(double latitude, double longitude,Context context){
		
		String urlString = ICWebServicesConstantes.kFluxPushTrack.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxPushTrackMethod,context));
		urlString = urlString.replace("{2}", ICUtils.deviceuid(context));
		
		
		ICAppPreferences prefs = new ICAppPreferences(context);
		
		
		urlString += "?deviceuid="+ICUtils.deviceuid(context);
		urlString += "&type=gcm";
		// Double concatenation uses Double.toString. 48.85 is sent as "48.85", but 0.0001 is sent
		// as "1.0E-4".
		urlString += "&latitude="+latitude;
		urlString += "&longitude="+longitude;
		urlString += "&lang="+prefs.language();
		
		
		HttpClient client = new DefaultHttpClient();
		
        HttpGet get = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(urlString));
		
		StringBuilder builder = new StringBuilder();
		
		
		try {
			HttpResponse response = client.execute(get);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Build JSON string
			if(statusCode == 200){
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while((line = reader.readLine()) != null){
					builder.append(line);
				}							
			}
		} catch (IOException e){
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		// The response body is not parsed
		if(builder.toString() != null) {
				// An empty ICResultFlux comes back after the request, with no status or data set.
				// It carries no sign of whether the request succeeded.
				return new ICResultFlux();
		}
		return null;

	}
	
	
	
	
	/**
	 * Lists departments in the stored language with a GET. Here DATA is expected to be a JSON
	 * array and is stored with setDataArray.
	 */
	public static ICResultFlux getDepartements(Context context){
		
		String urlString = ICWebServicesConstantes.kFluxVNListDep.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxVNListDepMethod,context));
		urlString = urlString.replace("{2}", ICUtils.deviceuid(context));
		
		ICAppPreferences appPreferences = new ICAppPreferences(context);
		
		
		// Language is the only query parameter, so the list's wording follows the app language
		// preference.
		urlString += "?lang=" + appPreferences.language();
		
		
		
		HttpClient client = new DefaultHttpClient();
		
        HttpGet get = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(urlString));
		
		StringBuilder builder = new StringBuilder();
		
		try {
			HttpResponse response = client.execute(get);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			
			// Build JSON string
			if(statusCode == 200){
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while((line = reader.readLine()) != null){
					builder.append(line);
				}							
			}
		} catch (IOException e){
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		// Parse
		if(builder.toString() != null) {
			String jsonString =  builder.toString();
			try {
				JSONObject json = new JSONObject(jsonString);
				ICResultFlux resultFlux = new ICResultFlux();		
					
				if (json.getJSONObject("API") != null){
					resultFlux.setErrorCode(json.getJSONObject("API").getString("errorcode"));
					resultFlux.setErrorMsg(json.getJSONObject("API").getString("errormsg"));
					resultFlux.setStatus(json.getJSONObject("API").getString("status"));

					if (resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK")){
						// getJSONArray throws when DATA is missing or is an object rather than an
						// array, and the method then returns null.
						if (json.getJSONArray("DATA") != null){
							resultFlux.setDataArray(json.getJSONArray("DATA"));
						}
					}
					
				}
				return resultFlux;
			} catch (JSONException e) {
				return null;
			}
		}
		return null;
	}
	
	
	/**
	 * Lists the device's notifications with a GET and no query parameters. It returns the "notifs"
	 * array found inside the DATA object.
	 */
	public static ICResultFlux pushList(Context context){
		
		String urlString = ICWebServicesConstantes.kFluxPushList.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxPushListMethod,context));
		urlString = urlString.replace("{2}", ICUtils.deviceuid(context));
		// The device uid fills both {2} and {3} of the list template.
		urlString = urlString.replace("{3}", ICUtils.deviceuid(context));
		
		
		
		ICAppPreferences appPreferences = new ICAppPreferences(context);
		
		
		HttpClient client = new DefaultHttpClient();
		
        HttpGet get = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(urlString));
		
		StringBuilder builder = new StringBuilder();
		
		try {
			HttpResponse response = client.execute(get);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			
			// Build JSON string
			if(statusCode == 200){
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while((line = reader.readLine()) != null){
					builder.append(line);
				}							
			}
		} catch (IOException e){
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		// Parse
		if(builder.toString() != null) {
			String jsonString =  builder.toString();
			
			System.out.println("LOGCLEM LISTNOTIF "+jsonString);
			
			try {
				JSONObject json = new JSONObject(jsonString);
				ICResultFlux resultFlux = new ICResultFlux();		
					
				if (json.getJSONObject("API") != null){
					resultFlux.setErrorCode(json.getJSONObject("API").getString("errorcode"));
					resultFlux.setErrorMsg(json.getJSONObject("API").getString("errormsg"));
					resultFlux.setStatus(json.getJSONObject("API").getString("status"));

					if (resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK")){
						if (json.getJSONObject("DATA") != null){
							// DATA must be an object holding a "notifs" array. If either is
							// missing or of another type, a JSONException is thrown and the method
							// returns null.
							resultFlux.setDataArray(json.getJSONObject("DATA").getJSONArray("notifs"));
						}
					}
					
				}
				return resultFlux;
			} catch (JSONException e) {
				return null;
			}
		}
		return null;
	}
}
