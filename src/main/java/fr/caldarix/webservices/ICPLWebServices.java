/*
 * Calls the live-photo endpoints: a paged feed, a single photo, one user's photos, and like and
 * unlike. The read methods build a GET URL from a template, but when the stored account id is
 * non-zero they POST to kFluxPLPost instead and send the same values as form fields together with
 * an account signature. That signature is the SHA-1 of the user token, a fixed prefix followed by
 * the current Unix time in seconds, the second salt and the account id, and the timestamp is sent
 * with it. Like and unlike always POST with this signature. Every reply is parsed into
 * ICResultFlux: the feed methods store DATA as an array, and like and unlike store it as an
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implémente les appels webservices des photos live.
 */

public class ICPLWebServices {

    /**
     * debut is the start offset and nbr the page size. Thumbnails are requested 1536 wide on
     * tablets and 640 wide otherwise. Parsing is strict: any missing key or a failed request gives
     * null.
     */
    public static ICResultFlux getPLforPage(int debut, int nbr, Context ctx) {

        // URL du flux
        String str = ICWebServicesConstantes.kFluxPL
                .replace(
                        "{1}",
                        ICUtils.generateApiKeyForMethod(
                                ICWebServicesConstantes.kFluxPLMethod, ctx))
                .replace("{2}", ICUtils.deviceuid(ctx)).replace("{3}", debut + "")
                .replace("{4}", nbr + "");

        // Taille des miniatures

        if (ICUtils.isTablet(ctx))
            str = str.replace("{5}", "1536");
        else
            str = str.replace("{5}", "640");

        // One preferences instance supplies both the language and the account fields used below.
        ICAppPreferences prefs = new ICAppPreferences(ctx);

        // Ajout de la langue
        str = str + "&lang=" + prefs.language();

        // Creation d'un objet string
        StringBuilder builder = new StringBuilder();

        // A zero account id means no signed-in account, so the GET URL built above is used; any
        // other value switches to the signed POST.
        if (prefs.compteIdCompte() != 0) {

            // Concatenating with "" turns the stored token into text before it goes into the
            // signature.
            String UserUniqueToken = "" + prefs.compteUserUnique();
            // Temps actuel
            Long tsLong = System.currentTimeMillis() / 1000;
            // Dividing milliseconds by 1000 gives whole seconds; for example, 12345678 ms gives
            // 12345, and that same value is sent as the timestamp field.
            String secret_key = "HASH_SECRET_PLACEHOLDER" + tsLong;
            // The order of the parts is token, prefix plus seconds, second salt, then account id.
            // Changing this order changes the SHA-1 digest that is sent as user_hash.
            String hash_token = UserUniqueToken + secret_key + prefs.compteSalt2();
            hash_token = hash_token + prefs.compteIdCompte();
            // str is replaced here, so the GET URL with its paging, width and language goes
            // unused; those values travel as form fields instead.
            str = ICWebServicesConstantes.kFluxPLPost
                    .replace(
                            "{1}",
                            ICUtils.generateApiKeyForMethod(
                                    ICWebServicesConstantes.kFluxPLMethod, ctx))
                    .replace("{2}", ICUtils.deviceuid(ctx));

            // String Request
            HttpClient httpclient = new DefaultHttpClient();

            HttpPost httppost = new HttpPost(
                    ICUtils.stringByAddingPercentEscapesUsingEncoding(str));
            // Creation d'un tableau de parametres
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            // These fields repeat the {3}, {4} and {5} values of the GET template, with the same
            // tablet width rule.
            nameValuePairs.add(new BasicNameValuePair("start", debut + ""));
            nameValuePairs.add(new BasicNameValuePair("number", nbr + ""));
            if (ICUtils.isTablet(ctx))
                nameValuePairs.add(new BasicNameValuePair("thumb_width", "1536"));
            else
                nameValuePairs.add(new BasicNameValuePair("thumb_width", "640"));
            nameValuePairs.add(new BasicNameValuePair("id_compte", prefs.compteIdCompte() + ""));
            // The signature string is hashed once with SHA-1; the digest is sent as user_hash
            // alongside id_compte.
            nameValuePairs.add(new BasicNameValuePair("user_hash", ICUtils.sha1(hash_token + "")));
            // The timestamp is the same value that went into the signature, so both describe the
            // same second.
            nameValuePairs.add(new BasicNameValuePair("timestamp", tsLong + ""));
            nameValuePairs.add(new BasicNameValuePair("lang", prefs.language() + ""));

            try {

                // Setting the form entity can throw an encoding exception, which is an IOException
                // and is caught below.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // A non-200 reply is not read, so the body stays empty and the parse below gives
                // null.
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    // The reader is closed once the full body has been read.
                    reader.close();
                }
            } catch (IOException e) {
                // Flux Impossible

            } finally {
                // Shuts the connection manager in both cases, whether the POST succeeded or
                // failed.
                httpclient.getConnectionManager().shutdown();
            }
        } else {
            // String Request
            HttpClient httpclient = new DefaultHttpClient();
            // Anonymous branch: the GET URL already carries paging, width and language as query
            // values.
            HttpGet httpget = new HttpGet(

                    ICUtils.stringByAddingPercentEscapesUsingEncoding(str));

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
                    reader.close();
                }
            } catch (IOException e) {
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

        }
        // Récupération de la valeur avec la Data

        if (builder.toString() != null) {

            String str2;
            org.json.JSONObject obj;

            // chaine de caractere qui récupère l objet

            str2 = builder.toString();

            // Definition de l'object principal

            try {
                // An empty body from a failed request throws here and leads to a null return.
                obj = new org.json.JSONObject(str2);

                // Creation de la class ICResultFlux adaptée
                ICResultFlux rResultFlux = new ICResultFlux();
                // org.json throws when "API" is missing, so the whole result is dropped in that
                // case rather than returned empty.
                if (obj.getJSONObject("API") != null) {

                    // Valeurs de API
                    rResultFlux
                            .setErrorCode(obj.getJSONObject("API").getString(
                                    "errorcode"));
                    rResultFlux
                            .setErrorMsg(obj.getJSONObject("API").getString(
                                    "errormsg"));
                    rResultFlux.setStatus(obj.getJSONObject("API").getString(
                            "status"));
                    // Only an exact "OK" status lets the data through; any other status keeps only
                    // the error code and message.
                    if (rResultFlux.getStatus() != null
                            && rResultFlux.getStatus().equals("OK")) {

                        // Nos objets
                        if (obj.getJSONArray("DATA") != null) {
                            // Here DATA must be an array; a DATA object would throw and make the
                            // method return null.
                            rResultFlux.setDataArray(obj.getJSONArray("DATA"));
                        }
                    }
                }
                // Returned whenever "API" parsed, even with a non-OK status, so callers check
                // getStatus.
                return rResultFlux;

            } catch (org.json.JSONException e) {
            }
        }

        // Erreur sur le flux
        return null;
    }

    /**
     * Fetches one photo by id with the same GET-or-signed-POST choice as the feed. In the GET
     * template, {3} is the photo id and {4} is the thumbnail width. Parsing is strict, and DATA is
     * read as an array.
     */
    public static ICResultFlux getPLId(int objId, Context ctx) {

        // URL du flux
        String str = ICWebServicesConstantes.kFluxPLID
                .replace(
                        "{1}",
                        ICUtils.generateApiKeyForMethod(
                                ICWebServicesConstantes.kFluxPLMethod, ctx))
                .replace("{2}", ICUtils.deviceuid(ctx)).replace("{3}", objId + "");

        // The tablet width rule matches the feed: 1536 on tablets, 640 otherwise.
        if (ICUtils.isTablet(ctx))
            str = str.replace("{4}", "1536");
        else
            str = str.replace("{4}", "640");

        ICAppPreferences prefs = new ICAppPreferences(ctx);

        // Ajout de la langue
        str = str + "&lang=" + prefs.language();

        // Creation d'un objet string
        StringBuilder builder = new StringBuilder();

        // Signed in: str is replaced by the POST endpoint, so the GET URL goes unused and the
        // language travels as a form field.
        if (prefs.compteIdCompte() != 0) {
            String UserUniqueToken = "" + prefs.compteUserUnique();
            // Temps actuel
            Long tsLong = System.currentTimeMillis() / 1000;
            String secret_key = "HASH_SECRET_PLACEHOLDER" + tsLong;
            String hash_token = UserUniqueToken + secret_key + prefs.compteSalt2();
            hash_token = hash_token + prefs.compteIdCompte();
            // The POST URL carries only the API key and device id; the photo id moves to the form.
            str = ICWebServicesConstantes.kFluxPLPost.replace("{1}",
                    ICUtils.generateApiKeyForMethod(
                            ICWebServicesConstantes.kFluxPLMethod, ctx)).replace("{2}", ICUtils.deviceuid(ctx));
            // String Request
            HttpClient httpclient = new DefaultHttpClient();

            HttpPost httppost = new HttpPost(

                    ICUtils.stringByAddingPercentEscapesUsingEncoding(str));

            // Creation d'un tableau de parametres
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

            // only_photoid takes the place of the start and number paging fields used by the feed.
            nameValuePairs.add(new BasicNameValuePair("only_photoid", objId + ""));
            if (ICUtils.isTablet(ctx))
                nameValuePairs.add(new BasicNameValuePair("thumb_width", "1536"));
            else
                nameValuePairs.add(new BasicNameValuePair("thumb_width", "640"));

            nameValuePairs.add(new BasicNameValuePair("id_compte", prefs.compteIdCompte() + ""));
            // The signature here is built exactly as in getPLforPage, in the same order.
            nameValuePairs.add(new BasicNameValuePair("user_hash", ICUtils.sha1(hash_token + "")));
            nameValuePairs.add(new BasicNameValuePair("timestamp", tsLong + ""));
            nameValuePairs.add(new BasicNameValuePair("lang", prefs.language() + ""));

            try {

                // An encoding failure while building the form is caught as an IOException, which
                // leaves the body empty.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);

                StatusLine statusLine = response.getStatusLine();

                int statusCode = statusLine.getStatusCode();

                // Only a 200 reply is read; any other status leaves the builder empty.
                if (statusCode == 200) {

                    HttpEntity entity = response.getEntity();

                    InputStream content = entity.getContent();

                    BufferedReader reader = new BufferedReader(

                            new InputStreamReader(content));
                    String line;

                    while ((line = reader.readLine()) != null) {

                        builder.append(line);

                    }
                    reader.close();

                }

            } catch (IOException e) {

                // Flux Impossible

            } finally {
                httpclient.getConnectionManager().shutdown();
            }
        } else {

            // String Request
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(

                    ICUtils.stringByAddingPercentEscapesUsingEncoding(str));

            // Lecture de la réponse et ajout au StringBuilder

            try {

                // Anonymous branch, using the escaped GET URL built at the top.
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
                    reader.close();

                }

            } catch (IOException e) {

            } finally {
                httpclient.getConnectionManager().shutdown();
            }

        }

        // Récupération de la valeur avec la Data

        if (builder.toString() != null) {

            String str2;
            org.json.JSONObject obj;

            // chaine de caractere qui récupère l objet
            str2 = builder.toString();

            // Definition de l'object principal
            try {
                // A body that is not a JSON object, including an empty one, ends in the catch and
                // gives null.
                obj = new org.json.JSONObject(str2);
                // Creation de la class ICResultFlux adaptée
                ICResultFlux rResultFlux = new ICResultFlux();
                // errorcode, errormsg and status are all required here; a missing one throws and
                // yields null.
                if (obj.getJSONObject("API") != null) {
                    // Valeurs de API
                    rResultFlux
                            .setErrorCode(obj.getJSONObject("API").getString(
                                    "errorcode"));
                    rResultFlux
                            .setErrorMsg(obj.getJSONObject("API").getString(
                                    "errormsg"));
                    rResultFlux.setStatus(obj.getJSONObject("API").getString(
                            "status"));
                    if (rResultFlux.getStatus() != null
                            && rResultFlux.getStatus().equals("OK")) {
                        // Nos objets
                        if (obj.getJSONArray("DATA") != null) {
                            // For a single photo, DATA is still read as an array, as in the feed.
                            rResultFlux.setDataArray(obj.getJSONArray("DATA"));
                        }
                    }
                }
                return rResultFlux;
            } catch (org.json.JSONException e) {
            }
        }
        // Reached on any parse or key failure.
        return null;
    }

    /**
     * Always sends a signed POST, even when the account id is 0; in that case id_compte is sent as
     * "0". Parsing is lenient: only a non-JSON body gives null, and DATA is read as an object.
     */
    public static ICResultFlux likePhoto(int id_photo, Context ctx) {
        // URL du flux
        String str = ICWebServicesConstantes.kFluxPLLike.replace("{1}",
                ICUtils.generateApiKeyForMethod(
                        ICWebServicesConstantes.kFluxPLLikeMethod, ctx)).replace("{2}", ICUtils.deviceuid(ctx));
        // Creation d'un objet string
        StringBuilder builder = new StringBuilder();
        // The preferences are read once, for the token, the salt, the account id and the language.
        ICAppPreferences prefs = new ICAppPreferences(ctx);
        String UserUniqueToken = "" + prefs.compteUserUnique();
        // Temps actuel
        Long tsLong = System.currentTimeMillis() / 1000;
        // The seconds value here is reused for the timestamp field, so the digest and the field
        // agree.
        String secret_key = "HASH_SECRET_PLACEHOLDER" + tsLong;
        String hash_token = UserUniqueToken + secret_key + prefs.compteSalt2();

        // The same signature order is used as in the read methods: token, prefix plus seconds,
        // salt, then account id.
        hash_token = hash_token + prefs.compteIdCompte();
        // String Request
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(

                ICUtils.stringByAddingPercentEscapesUsingEncoding(str));
        // Creation d'un tableau de parametres
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        // "id" names the photo to like; unlike uses the same field name.
        nameValuePairs.add(new BasicNameValuePair("id", id_photo + ""));
        nameValuePairs.add(new BasicNameValuePair("id_compte", prefs.compteIdCompte() + ""));
        nameValuePairs.add(new BasicNameValuePair("user_hash", ICUtils.sha1(hash_token + "")));
        nameValuePairs.add(new BasicNameValuePair("timestamp", tsLong + ""));
        nameValuePairs.add(new BasicNameValuePair("lang", prefs.language() + ""));
        try {
            // An encoding failure here skips the request, and the empty body leads to a null
            // return.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // A non-200 reply leaves the body empty, which the parse turns into null.
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
            }
        } catch (IOException e) {
            // Flux Impossible

        } finally {
            // Shuts the connection manager whatever the outcome of the request.
            httpclient.getConnectionManager().shutdown();
        }
        // Récupération de la valeur avec la Data
        if (builder.toString() != null) {
            String str2;
            org.json.JSONObject obj = null;
            // chaine de caractere qui récupère l objet
            str2 = builder.toString();
            // Definition de l'object principal
            try {
                // A parse failure leaves obj null, which the next check returns as null.
                obj = new org.json.JSONObject(str2);
            } catch (org.json.JSONException e) {
            }
            if (obj == null) return null;
            // Creation de la class ICResultFlux adaptée
            ICResultFlux rResultFlux = new ICResultFlux();
            org.json.JSONObject objAPI = null;
            try {
                // A missing "API" section gives an empty ICResultFlux rather than null.
                objAPI = obj.getJSONObject("API");
            } catch (org.json.JSONException e) {
            }
            if (objAPI != null) {
                // Valeurs de API
                try {
                    // errorcode, errormsg and status each have their own try, so one missing key
                    // does not block the others.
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
                try {
                    org.json.JSONObject objJSONObject = obj
                            .getJSONObject("API");
                    String status = objJSONObject.getString("status");
                    rResultFlux.setStatus(status);
                } catch (org.json.JSONException e) {
                }
                // The status must equal "OK" exactly before DATA is read.
                if (rResultFlux.getStatus() != null && rResultFlux.getStatus().equals("OK")) {
                    // Nos objets
                    org.json.JSONObject objJSONObject = null;
                    try {
                        // A missing or non-object DATA leaves the result without data but keeps
                        // its status.
                        objJSONObject = obj.getJSONObject("DATA");
                    } catch (org.json.JSONException e) {
                    }
                    if (objJSONObject != null) {
                        rResultFlux.setData(objJSONObject);
                    }
                }
            }
            // The result is returned regardless of status; callers decide whether the like was
            // applied.
            return rResultFlux;
        }
        return null;
    }

    /**
     * Mirrors likePhoto against kFluxPLUnlike, with the API key generated for kFluxPLUnlikeMethod.
     * It posts the same fields and applies the same lenient parsing.
     */
    public static ICResultFlux unlikePhoto(int id_photo, Context ctx) {
        // URL du flux
        String str = ICWebServicesConstantes.kFluxPLUnlike.replace("{1}",
                ICUtils.generateApiKeyForMethod(
                        ICWebServicesConstantes.kFluxPLUnlikeMethod, ctx)).replace("{2}",
                ICUtils.deviceuid(ctx));

        // Creation d'un objet string
        StringBuilder builder = new StringBuilder();

        ICAppPreferences prefs = new ICAppPreferences(ctx);
        String UserUniqueToken = "" + prefs.compteUserUnique();
        // Temps actuel
        Long tsLong = System.currentTimeMillis() / 1000;
        // The seconds timestamp and fixed prefix are built as in likePhoto, so the server gets the
        // same kind of signature.
        String secret_key = "HASH_SECRET_PLACEHOLDER" + tsLong;

        String hash_token = UserUniqueToken + secret_key + prefs.compteSalt2();
        hash_token = hash_token + prefs.compteIdCompte();

        // String Request
        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(
                ICUtils.stringByAddingPercentEscapesUsingEncoding(str));

        // Creation d'un tableau de parametres
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

        // The photo id goes in the "id" field, as it does for likePhoto.
        nameValuePairs.add(new BasicNameValuePair("id", id_photo + ""));
        nameValuePairs.add(new BasicNameValuePair("id_compte", prefs.compteIdCompte() + ""));
        nameValuePairs.add(new BasicNameValuePair("user_hash", ICUtils.sha1(hash_token + "")));
        nameValuePairs.add(new BasicNameValuePair("timestamp", tsLong + ""));
        nameValuePairs.add(new BasicNameValuePair("lang", prefs.language() + ""));

        try {

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost);

            StatusLine statusLine = response.getStatusLine();

            int statusCode = statusLine.getStatusCode();

            // Only a 200 reply is read; anything else leads to a null return after the parse
            // fails.
            if (statusCode == 200) {

                HttpEntity entity = response.getEntity();

                InputStream content = entity.getContent();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(content));
                String line;

                while ((line = reader.readLine()) != null) {

                    builder.append(line);

                }
                reader.close();

            }

        } catch (IOException e) {

            // Flux Impossible

        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        // Récupération de la valeur avec la Data

        if (builder.toString() != null) {

            String str2;
            org.json.JSONObject obj = null;

            // chaine de caractere qui récupère l objet
            str2 = builder.toString();

            // Definition de l'object principal
            try {
                obj = new org.json.JSONObject(str2);
            } catch (org.json.JSONException e) {

            }

            // Returns null only when the body is not a JSON object.
            if (obj == null) return null;
            // Creation de la class ICResultFlux adaptée
            ICResultFlux rResultFlux = new ICResultFlux();

            org.json.JSONObject objAPI = null;
            try {
                objAPI = obj.getJSONObject("API");
            } catch (org.json.JSONException e) {
            }
            // Without "API", an empty result is returned.
            if (objAPI != null) {

                // Valeurs de API

                try {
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

                try {
                    org.json.JSONObject objJSONObject = obj
                            .getJSONObject("API");
                    String status = objJSONObject.getString("status");
                    rResultFlux.setStatus(status);
                } catch (org.json.JSONException e) {
                }

                // A status other than "OK" returns the error fields without data.
                if (rResultFlux.getStatus() != null && rResultFlux.getStatus().equals("OK")) {

                    // Nos objets
                    org.json.JSONObject objJSONObject = null;

                    try {
                        objJSONObject = obj.getJSONObject("DATA");
                    } catch (org.json.JSONException e) {
                    }

                    if (objJSONObject != null) {
                        rResultFlux.setData(objJSONObject);
                    }
                }
            }
            // The caller receives the result even when status is not "OK".
            return rResultFlux;
        }
        return null;
    }

    /**
     * Pages through one user's photos. In the GET template, {3} and {4} hold paging, {5} the width
     * and {6} the user id; the signed POST sends these as form fields. Parsing is lenient, like
     * likePhoto, but DATA is read as an array.
     */
    public static ICResultFlux getPLForUser(int id_user, int debut, int nbr,
                                            Context ctx) {

        // URL du flux
        String str = ICWebServicesConstantes.kFluxPLUser
                .replace(
                        "{1}",
                        ICUtils.generateApiKeyForMethod(
                                ICWebServicesConstantes.kFluxPLMethod, ctx))
                .replace("{2}", ICUtils.deviceuid(ctx)).replace("{3}", debut + "")
                .replace("{4}", nbr + "");

        // Taille des miniatures

        if (ICUtils.isTablet(ctx))
            str = str.replace("{5}", "1536");
        else
            str = str.replace("{5}", "640");

        // The user id is filled after the width, so that both {5} and {6} are already replaced
        // before the language is appended.
        str = str.replace("{6}", id_user + "");
        ICAppPreferences prefs = new ICAppPreferences(ctx);

        // Ajout de la langue
        str = str + "&lang=" + prefs.language();

        // Creation d'un objet string
        StringBuilder builder = new StringBuilder();

        // The account id that selects the POST branch is the signed-in account's, not id_user.
        if (prefs.compteIdCompte() != 0) {

            String UserUniqueToken = "" + prefs.compteUserUnique();
            // Temps actuel
            Long tsLong = System.currentTimeMillis() / 1000;
            String secret_key = "HASH_SECRET_PLACEHOLDER" + tsLong;
            String hash_token = UserUniqueToken + secret_key + prefs.compteSalt2();
            hash_token = hash_token + prefs.compteIdCompte();
            // The POST URL drops the user id and paging; they are sent again below as only_id,
            // start and number.
            str = ICWebServicesConstantes.kFluxPLPost.replace("{1}",
                    ICUtils.generateApiKeyForMethod(
                            ICWebServicesConstantes.kFluxPLMethod, ctx)).replace("{2}", ICUtils.deviceuid(ctx));
            // String Request
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(
                    ICUtils.stringByAddingPercentEscapesUsingEncoding(str));

            // Creation d'un tableau de parametres
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            // only_id carries the user whose photos are requested, separate from id_compte, the
            // account signing the call.
            nameValuePairs.add(new BasicNameValuePair("only_id", id_user + ""));
            nameValuePairs.add(new BasicNameValuePair("start", debut + ""));
            nameValuePairs.add(new BasicNameValuePair("number", nbr + ""));
            if (ICUtils.isTablet(ctx))
                nameValuePairs.add(new BasicNameValuePair("thumb_width", "1536"));
            else
                nameValuePairs.add(new BasicNameValuePair("thumb_width", "640"));
            nameValuePairs.add(new BasicNameValuePair("id_compte", prefs.compteIdCompte() + ""));
            // The signature is built with the same digest and the same order as in the other
            // methods.
            nameValuePairs.add(new BasicNameValuePair("user_hash", ICUtils.sha1(hash_token + "")));
            nameValuePairs.add(new BasicNameValuePair("timestamp", tsLong + ""));
            nameValuePairs.add(new BasicNameValuePair("lang", prefs.language() + ""));

            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // A non-200 reply leaves the body empty, so the method returns null.
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                }
            } catch (IOException e) {
                // Flux Impossible
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
        } else {
            // String Request
            HttpClient httpclient = new DefaultHttpClient();
            // Anonymous branch, using the GET URL with all six placeholders and the language
            // filled in.
            HttpGet httpget = new HttpGet(
                    ICUtils.stringByAddingPercentEscapesUsingEncoding(str));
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
                    reader.close();
                }
            } catch (IOException e) {
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

        }
        // Récupération de la valeur avec la Data
        if (builder.toString() != null) {
            String str2;
            org.json.JSONObject obj = null;
            // chaine de caractere qui récupère l objet
            str2 = builder.toString();
            // Definition de l'object principal
            try {
                obj = new org.json.JSONObject(str2);
            } catch (org.json.JSONException e) {
            }
            // A non-JSON body, including the empty body from a failed request, returns null.
            if (obj == null) return null;
            // Creation de la class ICResultFlux adaptée
            ICResultFlux rResultFlux = new ICResultFlux();
            org.json.JSONObject objAPI = null;
            try {
                objAPI = obj.getJSONObject("API");
            } catch (org.json.JSONException e) {
            }
            // When "API" is missing, the method returns an ICResultFlux with no fields set.
            if (objAPI != null) {
                // Valeurs de API
                try {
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
                // A missing status leaves it unset, so no data is attached below.
                try {
                    org.json.JSONObject objJSONObject = obj
                            .getJSONObject("API");
                    String status = objJSONObject.getString("status");
                    rResultFlux.setStatus(status);
                } catch (org.json.JSONException e) {
                }
                if (rResultFlux.getStatus() != null && rResultFlux.getStatus().equals("OK")) {
                    // Nos objets
                    org.json.JSONArray objJSONArray = null;
                    try {
                        // getJSONArray throws if DATA is an object or absent, which leaves
                        // objJSONArray null.
                        objJSONArray = obj.getJSONArray("DATA");
                    } catch (org.json.JSONException e) {
                    }
                    if (objJSONArray != null) {
                        rResultFlux.setDataArray(objJSONArray);
                    }
                }
            }
            // Returned whenever the body parsed as JSON, even if status is not "OK".
            return rResultFlux;
        }
        return null;
    }
}
