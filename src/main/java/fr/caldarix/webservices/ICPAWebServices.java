/*
 * Fetches forecasts for a numeric location code and a country code over HTTP GET and wraps the
 * JSON reply in an ICResultFlux. Both methods fill the kFluxPA template with a per-method API key,
 * the device id, the country and the code, then append the language from ICAppPreferences and
 * percent-escape the URL. The body is read only on status 200 and is expected to hold an "API"
 * object with errorcode, errormsg and status, plus a "DATA" object that is kept only when status
 * is "OK". getPrevisionsGeo drops the whole result on any missing key, while
 * getPrevisionsGeoForAccueil adds "&graph=1" and tolerates each missing key on its own.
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

/**
 * Implémente les appels webservices des prévisions.
 */

public class ICPAWebServices {

    /**
     * A null country becomes "FR", but an empty string is passed through as is. A network failure
     * or a non-200 reply leaves the body empty, and parsing that empty text throws, so the method
     * returns null.
     */
    public static ICResultFlux getPrevisionsGeo(int icao, String countryCode, Context ctx) {

        // On vérifie le code pays
        if (countryCode == null)
            countryCode = "FR";

        // URL du flux
        String str = ICWebServicesConstantes.kFluxPA
                .replace(
                        "{1}",
                        ICUtils.generateApiKeyForMethod(
                                ICWebServicesConstantes.kFluxPAMethod, ctx))
                .replace("{2}", ICUtils.deviceuid(ctx)).replace("{3}", countryCode)
                .replace("{4}", icao + "");

        // Langue des prévisions
        str = str + "&lang=" + new ICAppPreferences(ctx).language();

        // Demarrage de la requete
        HttpClient httpclient = new DefaultHttpClient();
        // The whole URL is escaped after the language is appended, so the language value is
        // escaped as well.
        HttpGet httpget = new HttpGet(
                ICUtils.stringByAddingPercentEscapesUsingEncoding(str));

        // Creation d'un objet string
        StringBuilder builder = new StringBuilder();

        // Lecture de la réponse et ajout au StringBuilder

        try {
            // An IOException is swallowed, so the builder keeps whatever was read so far, often
            // nothing.
            HttpResponse response = httpclient.execute(httpget);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Any other status leaves the body empty, which later fails JSON parsing and gives
            // null.
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so lines are joined with no separator; the
                    // JSON parser does not need them.
                    builder.append(line);
                }
            }
        } catch (IOException e) {
        } finally {
            // A new client is created per call and its connection manager is shut down here on
            // every path, success or failure.
            httpclient.getConnectionManager().shutdown();
        }

        // Récupération de la valeur avec la Data

        if (builder.toString() != null) {

            String str2;
            org.json.JSONObject obj;
            // chaine de caractere qui récupère l objet

            str2 = builder.toString();

            // Definition de l'object principal

            try {
                // An empty or non-JSON body throws here and ends in the catch below, so the method
                // returns null.
                obj = new org.json.JSONObject(str2);

                // Creation de la class ICResultFlux adaptée
                ICResultFlux rResultFlux = new ICResultFlux();
                // With org.json, getJSONObject throws instead of returning null, so a reply
                // without "API" falls to the catch and yields null.
                if (obj.getJSONObject("API") != null) {

                    // Valeurs de API
                    rResultFlux
                            .setErrorCode(obj.getJSONObject("API").getString(
                                    "errorcode"));
                    // errorcode, errormsg and status are all required here; if any one is missing,
                    // the JSONException drops the whole result.
                    rResultFlux
                            .setErrorMsg(obj.getJSONObject("API").getString(
                                    "errormsg"));
                    rResultFlux.setStatus(obj.getJSONObject("API").getString(
                            "status"));
                    // The comparison is case-sensitive. For example, status "KO" returns a result
                    // with the error code and message but no data.
                    if (rResultFlux.getStatus() != null
                            && rResultFlux.getStatus().equals("OK")) {

                        // Nos objets
                        if (obj.getJSONObject("DATA") != null) {
                            // DATA must be a JSON object; an array under that key throws and the
                            // method returns null.
                            rResultFlux.setData(obj.getJSONObject("DATA"));
                        }
                    }
                }
                // Returned even when status is not "OK", so callers must check getStatus
                // themselves.
                return rResultFlux;

            } catch (org.json.JSONException e) {
            }
        }

        // Erreur sur le flux
        return null;
    }

    /**
     * Unlike getPrevisionsGeo, an empty country also falls back to "FR", and "&graph=1" is
     * appended before the language. This method returns null only when the body is not a JSON
     * object; otherwise each API field is read separately, so a partial reply still gives a
     * result.
     */
    public static ICResultFlux getPrevisionsGeoForAccueil(int icao, String countryCode, Context ctx) {

        // On vérifie le code pays
        if (countryCode == null || countryCode.length() == 0)
            countryCode = "FR";

        // URL du flux
        String str = ICWebServicesConstantes.kFluxPA
                .replace(
                        "{1}",
                        ICUtils.generateApiKeyForMethod(
                                ICWebServicesConstantes.kFluxPAMethod, ctx))
                .replace("{2}", ICUtils.deviceuid(ctx))
                .replace("{3}", countryCode + "").replace("{4}", icao + "")
                + "&graph=1";

        // Langue des prévisions
        str = str + "&lang=" + new ICAppPreferences(ctx).language();

        // Demarrage de la requete
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(
                ICUtils.stringByAddingPercentEscapesUsingEncoding(str));

        // Creation d'un objet string
        StringBuilder builder = new StringBuilder();

        // Lecture de la réponse et ajout au StringBuilder

        try {
            HttpResponse response = httpclient.execute(httpget);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }
        } catch (IOException e) {
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        // Récupération de la valeur avec la Data

        if (builder.toString() != null) {

            // chaine de caractere qui récupère l objet
            String str2 = builder.toString();
            org.json.JSONObject obj = null;

            // Definition de l'object principal

            try {
                // A parse failure leaves obj null, which the check just below turns into a null
                // return.
                obj = new org.json.JSONObject(str2);

            } catch (org.json.JSONException e) {

            }

            // Creation de la class ICResultFlux adaptée
            ICResultFlux rResultFlux = new ICResultFlux();
            if (obj == null) return null;
            org.json.JSONObject objAPI = null;
            try {
                // A missing "API" section does not abort the method; it returns an ICResultFlux
                // with none of its fields set.
                objAPI = obj.getJSONObject("API");
            } catch (org.json.JSONException e) {
            }
            if (objAPI != null) {

                // Valeurs de API
                try {
                    // Each field has its own try, so a missing errorcode does not prevent errormsg
                    // or status from being read.
                    rResultFlux
                            .setErrorCode(obj.getJSONObject("API").getString(
                                    "errorcode"));
                } catch (org.json.JSONException e) {

                }

                try {
                    rResultFlux
                            .setErrorMsg(obj.getJSONObject("API").getString(
                                    "errormsg"));
                } catch (org.json.JSONException e) {

                }

                // If status is missing, it is never set, and the "OK" test below cannot pass, so
                // no data is attached.
                try {
                    org.json.JSONObject objJSONObject = obj.getJSONObject("API");
                    String status = objJSONObject.getString("status");
                    rResultFlux.setStatus(status);
                } catch (org.json.JSONException e) {
                }

                if (rResultFlux.getStatus() != null && rResultFlux.getStatus().equals("OK")) {

                    // Nos objets
                    org.json.JSONObject objJSONObject = null;

                    try {
                        // A missing or non-object DATA leaves objJSONObject null, and the result
                        // keeps its API fields without data.
                        objJSONObject = obj.getJSONObject("DATA");
                    } catch (org.json.JSONException e) {
                    }

                    if (objJSONObject != null) {
                        rResultFlux.setData(objJSONObject);
                    }
                }


            }
            // Also returned when status is not "OK" or when "API" is absent, so callers must check
            // getStatus.
            return rResultFlux;
        }
        return null;
    }
}
