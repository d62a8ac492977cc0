/*
 * Fetches two JSON feeds over HTTP GET and turns each reply into an ICResultFlux. Each method
 * fills placeholders in a URL template with an API key, the device id and its own arguments, and
 * adds the user's language before reading the whole reply body. It then copies the "API" object's
 * errorcode, errormsg and status into the result, and copies the "DATA" array only when status is
 * "OK". Network and parse errors are swallowed and end as either null or a partly filled result,
 * so callers must check both. Both calls block until the reply arrives and create a fresh client
 * each time.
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

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICModelesWebServices {

    /**
     * Returns null when the body is not a JSON object. For example, a non-200 reply or an
     * IOException leaves the body as "", which fails to parse. If the "API" key is missing, it
     * returns a result with every field unset.
     */
    public static ICResultFlux getModeles(Context context){
        String urlFluxPrevisions = ICWebServicesConstantes.kFluxModeles;
        urlFluxPrevisions = urlFluxPrevisions.replace("{1}",ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxModelesMethod,context));
        urlFluxPrevisions = urlFluxPrevisions.replace("{2}",ICUtils.deviceuid(context));
        // The language starts the query with '?', whereas getCarteForModeAndCarte joins it with
        // '&'.
        urlFluxPrevisions += "?lang=" + new ICAppPreferences(context).language();
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(urlFluxPrevisions));
        StringBuilder builder = new StringBuilder();
        try {
            HttpResponse response = client.execute(request);
            // Any status other than 200 skips the read and leaves the builder empty, which later
            // yields null.
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream content = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                // readLine strips the line breaks, so the body is joined into a single line before
                // parsing.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
            }
        } catch (IOException e) {
        } finally {
            // Shutting down in finally releases the connection whether execute returned or threw.
            client.getConnectionManager().shutdown();
        }

        String contentComplet =  builder.toString();
        if(contentComplet != null){
            String contentFluxModeles = builder.toString();
            System.out.println("LOGCLEM MODELES " + contentFluxModeles);
            JSONObject jsonComplet = null;
            try { jsonComplet = new JSONObject(contentFluxModeles); } catch (JSONException e) { }
            if(jsonComplet != null){
                ICResultFlux resultat = new ICResultFlux();
                JSONObject jsonAPI = null;
                try { jsonAPI = jsonComplet.getJSONObject("API"); } catch (JSONException e) { }
                if(jsonAPI != null){
                    // Each field is read in its own try, so a missing key leaves only that field
                    // unset instead of stopping the others.
                    try { resultat.setErrorCode(jsonAPI.getString("errorcode")); } catch (JSONException e) { }
                    try { resultat.setErrorMsg(jsonAPI.getString("errormsg")); } catch (JSONException e) { }
                    try { resultat.setStatus(jsonAPI.getString("status")); } catch (JSONException e) { }

                    // The comparison is exact and case-sensitive. A status of "ok" or "ERROR"
                    // leaves the data array unset, while the error code and message are still
                    // filled.
                    if(resultat.getStatus() != null && resultat.getStatus().equals("OK")){
                        JSONArray array = null;
                        try { array = jsonComplet.getJSONArray("DATA"); } catch (JSONException e) { }
                        if(array != null){
                            resultat.setDataArray(array);
                        }
                    }
                }
                return resultat;
            }
            else{
                return null;
            }
        }
        else{
            return null;
        }
    }

    /**
     * Follows the same steps as getModeles, with two differences. The mode and carte arguments
     * fill placeholders {3} and {4}. A body without an "API" object yields null rather than an
     * empty result.
     */
    public static ICResultFlux getCarteForModeAndCarte(String mode, String carte, Context context){
        String url = ICWebServicesConstantes.kFluxModelesCarte;
        url = url.replace("{1}",ICUtils.generateApiKeyForMethod(ICWebServicesConstantes.kFluxModelesCarteMethod,context));
        url = url.replace("{2}",ICUtils.deviceuid(context));
        url = url.replace("{3}", mode);
        url = url.replace("{4}", carte);
        // The language is appended after '&', so it is added to the query already present in the
        // filled URL.
        url += "&lang=" + new ICAppPreferences(context).language();
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(url));
        StringBuilder builder = new StringBuilder();
        try {
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream content = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }
        } catch (IOException e) {
        } finally {
            client.getConnectionManager().shutdown();
        }

        String contentComplet =  builder.toString();
        if(contentComplet != null){
            String contentFlux = builder.toString();
            JSONObject jsonComplet = null;
            try { jsonComplet = new JSONObject(contentFlux); } catch (JSONException e) { }
            if(jsonComplet != null){
                ICResultFlux resultat = new ICResultFlux();
                JSONObject jsonAPI = null;
                try { jsonAPI = jsonComplet.getJSONObject("API"); } catch (JSONException e) { }
                if(jsonAPI != null){
                    try { resultat.setErrorCode(jsonAPI.getString("errorcode")); } catch (JSONException e) { }
                    try { resultat.setErrorMsg(jsonAPI.getString("errormsg")); } catch (JSONException e) { }
                    try { resultat.setStatus(jsonAPI.getString("status")); } catch (JSONException e) { }

                    if(resultat.getStatus() != null && resultat.getStatus().equals("OK")){
                        JSONArray array = null;
                        try { array = jsonComplet.getJSONArray("DATA"); } catch (JSONException e) { }
                        if(array != null){
                            resultat.setDataArray(array);
                        }
                    }
                    // This return is reached only when "API" was present. Otherwise control leaves
                    // these branches and ends at the final return null.
                    return resultat;
                }
            }
            else{
                return null;
            }
        }
        else{
            return null;
        }
        return null;
    }





}
