/*
 * Requests two feeds and returns each reply as an ICResultFlux. getAccueil and getAccueilLive each
 * build a GET URL from a template filled with an API key and the device uid, append the unit,
 * position and size fields of their parameter object plus the stored language, then run the same
 * read-and-parse sequence. getAccueil also signs the request with account fields from
 * ICAppPreferences when an account id is stored. The two differ in what they keep: getAccueil
 * stores DATA as an object, getAccueilLive as an array.
 */
package fr.caldarix.webservices;

import android.content.Context;

import fr.caldarix.models.ICAccueilLiveParam;
import fr.caldarix.models.ICAccueilParam;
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

public class ICAccueilWebServices {

    public static ICResultFlux getAccueil(ICAccueilParam param, Context parent) {

        String urlSt = ICWebServicesConstantes.kFluxAccueil.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxAccueilMethod, parent)).replace("{2}", ICUtils.deviceuid(parent));
        urlSt += "?";

        // Values are appended as plain text; the finished URL passes through
        // ICUtils.stringByAddingPercentEscapesUsingEncoding before the HttpGet is built.
        urlSt += "unit_temperature=" + param.getUnitTemperature();

        urlSt += "&unit_vis=" + param.getUnitVis();


        urlSt += "&unit_wind=" + param.getUnitWind();


        urlSt += "&unit_prec=" + param.getUnitPrec();


        urlSt += "&unit_snow=" + param.getUnitSnow();

        // Position is sent only when both coordinates are nonzero: (48.85, 2.35) adds latitude and
        // longitude, while (48.85, 0) adds neither.
        if(param.getLatitude()!=0 && param.getLongitude()!=0) {
            urlSt += "&latitude="+param.getLatitude();
            urlSt += "&longitude="+param.getLongitude();
        }

        urlSt += "&obs_graph_width="+param.getObsGraphWidth();


        urlSt += "&obs_graph_height="+param.getObsGraphHeight();


        urlSt += "&prev_graph_width="+param.getPrevGraphWidth();


        urlSt += "&prev_graph_height="+param.getPrevGraphHeight();


        // force_station_id and force_previ_id are sent on every call, whatever their values.
        urlSt += "&force_station_id="+param.getForceStationId();


        urlSt += "&force_previ_id="+param.getForcePreviId();




        ICAppPreferences appPref = new ICAppPreferences(parent);
        urlSt += "&lang=" + appPref.language();

        // A stored account id of 0 sends the request unsigned; any other id adds timestamp,
        // id_compte and user_hash.
        if(appPref.compteIdCompte()!=0) {
            // Whole seconds: 12,345,678 ms gives ts 12345, and this one value goes into both the
            // hash and the timestamp parameter, so they always match.
            Long ts = System.currentTimeMillis()/1000;

            // Concatenates the account's unique user value, a fixed string literal, the timestamp
            // and the second salt; the leading empty string forces String concatenation.
            String passwordHash = "" + appPref.compteUserUnique() + "Q1LoCZrtINDxDZSIG8cXF9IXLFV" + ts + appPref.compteSalt2();

            // The account id is appended last before hashing, so user_hash depends on user value,
            // timestamp, salt and id together.
            String userHash = ICUtils.sha1(passwordHash+appPref.compteIdCompte());

            urlSt += "&timestamp=" + ts;
            urlSt += "&id_compte=" + appPref.compteIdCompte();
            urlSt += "&user_hash=" + userHash;
        }

        // Create a new HttpClient and Get request
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet( ICUtils.stringByAddingPercentEscapesUsingEncoding(urlSt) );

        InputStream inputStream = null;
        StringBuilder sb = new StringBuilder();
        try {

            // Execute HTTP Get Request
            HttpResponse response = httpclient.execute(httpget);

            // Any status other than 200 leaves sb empty; the JSON parse then fails and the method
            // returns null.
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

        // A missing API or DATA key makes getJSONObject throw JSONException, which is caught below
        // and also yields null.
        if (sb.toString() != null) {
            String jsonStr = sb.toString();

            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                ICResultFlux resultObj = new ICResultFlux();
                if(jsonObj.getJSONObject("API")!=null) {
                    resultObj.setErrorCode(jsonObj.getJSONObject("API").getString("errorcode"));
                    resultObj.setErrorMsg(jsonObj.getJSONObject("API").getString("errormsg"));
                    resultObj.setStatus(jsonObj.getJSONObject("API").getString("status"));


                    // Only an exact "OK" status copies DATA; other statuses keep just errorcode,
                    // errormsg and status.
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

    /**
     * Same flow as getAccueil, but with thumbnail and user picture sizes, a fixed limit, no
     * account signature, and DATA read as a JSON array.
     */
    public static ICResultFlux getAccueilLive(ICAccueilLiveParam param, Context parent) {

        String urlSt = ICWebServicesConstantes.kFluxAccueilLive.replace("{1}", ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxAccueilLiveMethod, parent)).replace("{2}", ICUtils.deviceuid(parent));
        urlSt += "?";

        urlSt += "unit_temperature=" + param.getUnitTemperature();

        urlSt += "&unit_vis=" + param.getUnitVis();


        urlSt += "&unit_wind=" + param.getUnitWind();


        urlSt += "&unit_prec=" + param.getUnitPrec();


        urlSt += "&unit_snow=" + param.getUnitSnow();


        // Same rule as getAccueil, compared with 0.0: both coordinates must be nonzero or no
        // position is sent.
        if(param.getLatitude()!=0.0 && param.getLongitude()!=0.0) {
            urlSt += "&latitude="+param.getLatitude();
            urlSt += "&longitude="+param.getLongitude();
        }

        urlSt += "&thumb_width="+param.getThumbWidth();

        urlSt += "&thumb_height="+param.getThumbHeight();

        urlSt += "&userpic_width="+param.getUserpicWidth();

        urlSt += "&userpic_height="+param.getUserpicHeight();

        // The limit does not come from param; every call asks for 4.
        urlSt += "&limit=4";



        ICAppPreferences appPref = new ICAppPreferences(parent);
        urlSt += "&lang=" + appPref.language();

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
                        // getJSONArray throws if DATA is an object or absent, so a reply shaped
                        // like the getAccueil one would end in a null return here.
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

    

}
