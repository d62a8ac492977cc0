/*
 * Wraps the observation web API: it publishes a weather observation as a background multipart
 * upload, fetches observations for a map area and hour, fetches one observation by id, and likes
 * or unlikes one. Every method first fills a URL template's {1} with a per-method API key and {2}
 * with the device id. The account-bound calls also send a seconds timestamp, the account id and a
 * SHA-1 user hash built from preferences. Reads and likes run synchronously with Apache HttpClient
 * and map the JSON "API" block, plus "DATA" when status is "OK", into an ICResultFlux. Posting
 * hands off to the upload service and returns null.
 */
package fr.caldarix.webservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.models.ICObservationParam;
import fr.caldarix.models.ICParametreObservation;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.gotev.uploadservice.data.UploadNotificationAction;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls share nothing but the preferences read through
 * ICAppPreferences. The synchronous methods block on the network, and Android rejects network
 * calls made on the main thread, so callers must invoke them from a background thread.
 */
public class ICObservationsWebServices {

    /**
     * Queues a multipart upload of one observation and returns null on both paths: after a
     * successful start and after an exception. The caller cannot learn the outcome from the return
     * value; progress, success, error and cancellation reach the user only through the
     * notifications configured below.
     */
    public static ICResultFlux posterObs(ICObservationParam parameters, Context context) {

        // The endpoint comes from a template: {1} becomes the API key generated for the
        // publication method name, and {2} becomes the device id.
        String method =
                ICWebServicesConstantes.kFluxPublicationObs.replace(
                        "{1}",
                        ICUtils.generateApiKeyForMethod(
                                ICWebServicesConstantes.kFluxPublicationObsMethod,
                                context
                        )
                ).replace(
                        "{2}",
                        ICUtils.deviceuid(context)
                );

        // Read once, in seconds since the epoch, so the value hashed into user_hash and the value
        // sent as the timestamp field are identical.
        Long timestamp = System.currentTimeMillis() / 1000;
        ICAppPreferences prefs = new ICAppPreferences(context);
        // Request signature: sha1 of user, fixed salt, timestamp, account salt and account id
        String user_hash = (prefs.compteUserUnique() + "Q1NpVHliVDJtWDZVV0pWZ3BXZXY" + timestamp + prefs.compteSalt2() + prefs.compteIdCompte());
        // The concatenation is replaced by its SHA-1 digest, and only the digest is sent as
        // user_hash; changing any of the five parts or their order changes the value sent.
        user_hash = ICUtils.sha1(user_hash);

        try {
            // The lambda is called by the upload library with its own context and upload id to
            // build the notifications. setMaxRetries(2) lets the library retry a failed transfer
            // up to two more times.
            MultipartUploadRequest request =
                    new MultipartUploadRequest(context, method)
                            .setNotificationConfig((context1, uploadId1) -> {
                                Intent intent = new Intent(context1, ICMainActivity.class);
                                // Tapping any of the four notifications opens ICMainActivity.
                                // FLAG_IMMUTABLE is required for PendingIntents on recent Android
                                // versions, and request code 1 is the same for every upload.
                                PendingIntent clickIntent  = PendingIntent.getActivity(context1,
                                        1,
                                        intent,
                                        PendingIntent.FLAG_IMMUTABLE);

                                // One empty action list is shared by all four states, so none of
                                // the notifications carries buttons.
                                ArrayList<UploadNotificationAction> notificationActions = new ArrayList<>(0);
                                // The four status configs differ only in their message text; the
                                // icon, blue color, null large icon, click intent, actions and
                                // both trailing flags are identical.
                                UploadNotificationStatusConfig progress = new UploadNotificationStatusConfig(
                                        "Envoi observation météo",
                                        "Envoi en cours",
                                        R.drawable.ic_stat_onesignal_default,
                                        Color.BLUE,
                                        null,
                                        clickIntent,
                                        notificationActions,
                                        true,
                                        false);

                                UploadNotificationStatusConfig completed = new UploadNotificationStatusConfig(
                                        "Envoi observation météo",
                                        "Envoi terminé de votre observation météo.",
                                        R.drawable.ic_stat_onesignal_default,
                                        Color.BLUE,
                                        null,
                                        clickIntent,
                                        notificationActions,
                                        true,
                                        false);

                                UploadNotificationStatusConfig error = new UploadNotificationStatusConfig(
                                        "Envoi observation météo",
                                        "Erreur lors de l'envoi de votre observation météo.",
                                        R.drawable.ic_stat_onesignal_default,
                                        Color.BLUE,
                                        null,
                                        clickIntent,
                                        notificationActions,
                                        true,
                                        false);

                                UploadNotificationStatusConfig cancelled = new UploadNotificationStatusConfig(
                                        "Envoi observation météo",
                                        "Annulation de l'envoi de votre observation météo.",
                                        R.drawable.ic_stat_onesignal_default,
                                        Color.BLUE,
                                        null,
                                        clickIntent,
                                        notificationActions,
                                        true,
                                        false);

                                // Builds the notification config from a fixed channel id and a
                                // flag. The four states are passed in the order the constructor
                                // takes them: progress, completed, error, cancelled.
                                return new UploadNotificationConfig("caldarix_channel", true, progress, completed, error, cancelled);
                            }).setMaxRetries(2);

            // The photo is optional. When no image URL is set, the request carries only text
            // fields; otherwise the file goes under the field name "photo".
            if (parameters.getUrlImage() != null) {
                request.addFileToUpload(parameters.getUrlImage(), "photo");
            }

            // These fields are always sent. Numbers are turned into strings with + "", so an
            // account id of 0 goes out as "0".
            request.addParameter("timestamp", timestamp.toString())
                    .addParameter("id_compte", prefs.compteIdCompte() + "")
                    .addParameter("user_hash", user_hash)
                    .addParameter("user_unique", prefs.compteUserUnique())
                    .addParameter("unit_temperature", parameters.getUnitTemperature())
                    .addParameter("unit_vis", parameters.getUnitVis())
                    .addParameter("unit_wind", parameters.getUnitWind())
                    .addParameter("unit_prec", parameters.getUnitPrec())
                    .addParameter("unit_snow", parameters.getUnitSnow())
                    .addParameter("latitude", parameters.getLatitude() + "")
                    .addParameter("longitude", parameters.getLongitude() + "")
                    .addParameter("geonameid", parameters.getGeonameid() + "")
                    .addParameter("ville", parameters.getVille())
                    .addParameter("countrycode", parameters.getCountryCode())
                    .addParameter("departement", parameters.getDepartement())
                    .addParameter("heure", parameters.getHeure())
                    .addParameter("lang", prefs.language());

            // The media-permission preference is sent as "1" or "0", never omitted.
            if (prefs.autorisationMedia()) {
                request.addParameter("autorisation_media", "1");
            } else {
                request.addParameter("autorisation_media", "0");
            }

            // Each selected level-1 phenomenon code is sent under the one name
            // "phenomenes_niveau1[]". This list must not be null: contains() is called on it
            // below, and a throw here lands in the catch and returns null.
            request.addArrayParameter("phenomenes_niveau1[]", parameters.getArrayOfPhenomenesNiveau1());

            // Level-2 details are sent only for selected level-1 codes. For example, a list of
            // ["PLUIE"] adds niveau2_PLUIE, niveau2_PRECIPABOND and niveau2_INONDATION and nothing
            // for ORAGE, NEIGE and the others.
            if (parameters.getArrayOfPhenomenesNiveau1().contains("PEUNUAGEUX"))
                request.addParameter("niveau2_PEUNUAGEUX", parameters.getNiveau2PEUNUAGEUX());

            if (parameters.getArrayOfPhenomenesNiveau1().contains("PLUIE")) {
                request.addParameter("niveau2_PLUIE", parameters.getNiveau2PLUIE());
                request.addParameter("niveau2_PRECIPABOND", parameters.getNiveau2PRECIPABOND() + "");
                request.addParameter("niveau2_INONDATION", parameters.getNiveau2INONDATION() + "");
            }

            if (parameters.getArrayOfPhenomenesNiveau1().contains("ORAGE")) {
                request.addParameter("niveau2_ORAGE", parameters.getNiveau2ORAGE());
            }

            // niveau2_others is shared by ORAGE and PLUIE. It is added once even when both are
            // selected, and it is skipped when the list is null or empty.
            if (parameters.getArrayOfPhenomenesNiveau1().contains("ORAGE")
                    || parameters.getArrayOfPhenomenesNiveau1().contains("PLUIE")) {
                if (parameters.getArrayOfNiveau2Others() != null
                        && parameters.getArrayOfNiveau2Others().size() > 0) {
                    request.addArrayParameter("niveau2_others[]", parameters.getArrayOfNiveau2Others());
                }
            }
            if (parameters.getArrayOfPhenomenesNiveau1().contains("NEIGE")) {
                request.addParameter("niveau2_NEIGE", parameters.getNiveau2NEIGE());
            }
            if (parameters.getArrayOfPhenomenesNiveau1().contains("BROUILLARD")) {
                request.addParameter("niveau2_BROUILLARD", parameters.getNiveau2BROUILLARD());
            }
            if (parameters.getArrayOfPhenomenesNiveau1().contains("GLACE")) {
                // Unlike niveau2_others, the GLACE list is added whenever GLACE is selected, with
                // no null or size check.
                request.addArrayParameter("niveau2_GLACE[]", parameters.getArrayOfNiveau2GLACE());
            }

            // -9999 marks a value the user left empty
            if (parameters.getRouteNiv() != -9999) {
                // The field is sent only when its value differs from the sentinel. For example, a
                // road level of -9999 is left out, while any other value is sent as its string
                // form.
                request.addParameter("ROUTENIV", parameters.getRouteNiv() + "");
            }

            if (parameters.getTemperature() != -9999) {
                request.addParameter("temperature", parameters.getTemperature() + "");
            }
            if (parameters.getPrecipitations() != -9999) {
                request.addParameter("precipitations", parameters.getPrecipitations() + "");
            }

            if (parameters.getRafales() != -9999) {
                request.addParameter("rafales", parameters.getRafales() + "");
            }

            if (parameters.getVentmoy() != -9999) {
                request.addParameter("ventmoy", parameters.getVentmoy() + "");
            }

            // The three MVALUE fields and ROUTENIV use upper-case field names, unlike the other
            // measurements; the receiving side sees exactly these names.
            if (parameters.getmValueVisi() != -9999) {
                request.addParameter("MVALUEVISI", parameters.getmValueVisi() + "");
            }

            if (parameters.getmValueNeiges() != -9999) {
                request.addParameter("MVALUENEIGES", parameters.getmValueNeiges() + "");
            }

            if (parameters.getmValueNeige() != -9999) {
                request.addParameter("MVALUENEIGE", parameters.getmValueNeige() + "");
            }

            // Direction and comment are sent only when they are non-null and non-empty, so an
            // empty text box adds no field.
            if (parameters.getDirection() != null && parameters.getDirection().length() > 0) {
                request.addParameter("direction", parameters.getDirection() + "");
            }

            if (parameters.getCommentaire() != null && parameters.getCommentaire().length() > 0) {
                request.addParameter("commentaire", parameters.getCommentaire());
            }

            // Hands the request to the background upload service and returns without waiting for
            // the transfer.
            request.startUpload();
        } catch (Exception exc) {
            // Any failure while building or starting the request is logged under the upload
            // service's tag and reported to the caller only as the same null a successful start
            // returns.
            Log.e("AndroidUploadService", exc.getMessage(), exc);
            return null;
        }
        return null;
    }

    /**
     * Runs a synchronous GET for the observations inside a map box at a given date and hour. It
     * returns null when the body does not parse as a JSON object, which covers a non-200 status
     * and an I/O failure because both leave the body empty. Otherwise it returns an ICResultFlux
     * whose API fields are each read separately, so one missing key leaves only that field unset.
     */
    public static ICResultFlux getObservations(ICParametreObservation parameters, Context context) {
        String method = (ICWebServicesConstantes.kFluxCarteObservation.replace(
                "{1}",
                ICUtils.generateApiKeyForMethod(
                        ICWebServicesConstantes.kFluxCarteObservationMethod,
                        context
                )
        ).replace(
                "{2}",
                ICUtils.deviceuid(context)));

        // The query string is built by plain concatenation. The whole URL then goes through
        // ICUtils.stringByAddingPercentEscapesUsingEncoding before the request is made.
        method = method + "?";

        // north takes getMinLat and south takes getMaxLat, and east and west take the max and min
        // longitude; any change must keep the pairing the server expects.
        method = method + "north=" + parameters.getMinLat();
        method = method + "&south=" + parameters.getMaxLat();
        method = method + "&east=" + parameters.getMaxLon();
        method = method + "&west=" + parameters.getMinLon();
        method = method + "&z=" + parameters.getZ();

        method = method + "&year=" + parameters.getYear();
        // Month, day and hour are zero-padded to two digits: month 3 becomes "03" and 11 stays
        // "11", and hour 0 becomes "00". The year is sent as is.
        if (parameters.getMonth() < 10)
            method = method + "&month=0" + parameters.getMonth();
        else
            method = method + "&month=" + parameters.getMonth();

        if (parameters.getDay() < 10)
            method = method + "&day=0" + parameters.getDay();
        else
            method = method + "&day=" + parameters.getDay();

        if (parameters.getHour() < 10)
            method = method + "&hour=0" + parameters.getHour();
        else
            method = method + "&hour=" + parameters.getHour();

        // The webcam flag is sent as 1 or 0.
        method = method + "&webcams=" + (parameters.isWebcams() ? 1 : 0);

        method = method + "&retina=" + parameters.getRetina();

        method = method + "&unit_temperature=" + parameters.getUnitTemperature();
        method = method + "&unit_vis=" + parameters.getUnitVis();
        method = method + "&unit_wind=" + parameters.getUnitWind();
        method = method + "&unit_prec=" + parameters.getUnitPrec();
        // The snow unit is read through getUnitShow.
        method = method + "&unit_snow=" + parameters.getUnitShow();


        ICAppPreferences prefs = new ICAppPreferences(context);
        // The language comes from preferences, not from the parameter object.
        method = method + "&lang=" + prefs.language();

        // A new client is made for each call, and its connection manager is shut down in finally,
        // so connections are released after success, after a non-200 reply and after an I/O error.
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(method));
        HttpResponse response;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // For any status other than 200 the body is not read, which leaves the builder empty.
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // readLine drops line breaks, so the lines are joined without separators. That
                // leaves the JSON meaning intact, because raw newlines in JSON can only sit
                // between tokens.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            }
        } catch (IOException e) {
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        if (stringBuilder.toString() == null)
            return null;
        String result = stringBuilder.toString();

        // An empty or non-object body makes the constructor throw. The exception is swallowed and
        // jsonObject stays null, so the method returns null.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result);
        } catch (JSONException e) {
        }
        if (jsonObject == null)
            return null;

        ICResultFlux resultFlux = new ICResultFlux();
        JSONObject objectAPI = null;
        try {
            // If the "API" key is missing, objectAPI stays null and the method returns an empty
            // ICResultFlux rather than null.
            objectAPI = jsonObject.getJSONObject("API");
        } catch (JSONException e) {
        }

        if (objectAPI != null) {
            try {
                resultFlux.setErrorCode(objectAPI.getString("errorcode"));
            } catch (JSONException e) {
            }
            try {
                resultFlux.setErrorMsg(objectAPI.getString("errormsg"));
            } catch (JSONException e) {
            }
            try {
                resultFlux.setStatus(objectAPI.getString("status"));
            } catch (JSONException e) {
            }


            // DATA is read only when status equals "OK" exactly, case included. Here DATA is taken
            // as an array, while the single-observation and like calls read it as an object.
            if (resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK")) {
                JSONArray dataArray = null;
                try {
                    dataArray = jsonObject.getJSONArray("DATA");
                } catch (JSONException e) {
                }
                if (dataArray != null)
                    resultFlux.setDataArray(dataArray);
            }
        }
        return resultFlux;
    }


    /**
     * Fetches one observation synchronously. {3} becomes "1536" when ICUtils.isTablet reports a
     * tablet and "640" otherwise. Units come from preferences, and the request is signed only when
     * an account is stored.
     */
    public static ICResultFlux getObservationWithId(String _idObservation, Context context) {
        String method =
                ICWebServicesConstantes.kFluxObservation.replace(
                        "{1}",
                        ICUtils.generateApiKeyForMethod(
                                ICWebServicesConstantes.kFluxObservationMethod,
                                context
                        )
                ).replace(
                        "{2}",
                        ICUtils.deviceuid(context)
                ).replace(
                        "{3}",
                        ICUtils.isTablet(context) ? "1536" : "640"
                );

        ICAppPreferences prefs = new ICAppPreferences(context);
        // An account id of 0 means no account, so the request goes out without timestamp,
        // id_compte or user_hash. Both branches then add the same five units and the observation
        // id.
        if (prefs.compteIdCompte() != 0) {
            // The signature is built the same way as in posterObs, from a fresh timestamp, so the
            // timestamp sent and the timestamp hashed match.
            Long timestamp = System.currentTimeMillis() / 1000;
            String user_hash = (prefs.compteUserUnique() + "Q1NpVHliVDJtWDZVV0pWZ3BXZXY" + timestamp + prefs.compteSalt2() + prefs.compteIdCompte());
            user_hash = ICUtils.sha1(user_hash);
            method += "?";
            method += "&timestamp=" + timestamp;
            method += "&id_compte=" + prefs.compteIdCompte();
            method += "&user_hash=" + user_hash;
            method += "&unit_temperature=" + prefs.unitTemperature();
            method += "&unit_vis=" + prefs.unitVis();
            method += "&unit_wind=" + prefs.unitWind();
            method += "&unit_prec=" + prefs.unitPrec();
            method += "&unit_snow=" + prefs.unitSnow();
            method += "&id=" + _idObservation;
        } else {
            method += "?";
            method += "&unit_temperature=" + prefs.unitTemperature();
            method += "&unit_vis=" + prefs.unitVis();
            method += "&unit_wind=" + prefs.unitWind();
            method += "&unit_prec=" + prefs.unitPrec();
            method += "&unit_snow=" + prefs.unitSnow();

            method += "&id=" + _idObservation;
        }

        // The language is appended after either branch, so it is always the last field.
        method = method + "&lang=" + prefs.language();

        HttpClient httpClient = new DefaultHttpClient();
        // Same fetch pattern as getObservations: the URL is escaped, only a 200 body is read, and
        // the connections are shut down in finally.
        HttpGet httpGet = new HttpGet(ICUtils.stringByAddingPercentEscapesUsingEncoding(method));
        HttpResponse response;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            }
        } catch (IOException e) {
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        // Parsing here is strict. getJSONObject and getString throw on a missing or mistyped key
        // instead of returning null, so a missing API, errorcode, errormsg or status makes the
        // whole call return null. With status "OK", a missing or non-object DATA also returns
        // null.
        if (stringBuilder.toString() != null) {
            String result = stringBuilder.toString();
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result);
                ICResultFlux resultFlux = new ICResultFlux();
                if (jsonObject.getJSONObject("API") != null) {
                    resultFlux.setErrorCode(jsonObject.getJSONObject("API").getString("errorcode"));
                    resultFlux.setErrorMsg(jsonObject.getJSONObject("API").getString("errormsg"));
                    resultFlux.setStatus(jsonObject.getJSONObject("API").getString("status"));
                    if (resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK")) {
                        if (jsonObject.getJSONObject("DATA") != null)
                            resultFlux.setData(jsonObject.getJSONObject("DATA"));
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
     * Likes an observation through a signed POST. The body is form-encoded with timestamp,
     * id_compte, user_hash, id and lang, and the response is parsed with the same strict rules as
     * getObservationWithId.
     */
    public static ICResultFlux likeObs(String id, Context context) {
        String method = ICWebServicesConstantes.kFluxObservationLike.replace(
                "{1}",
                ICUtils.generateApiKeyForMethod(
                        ICWebServicesConstantes.kFluxObservationLikeMethod,
                        context
                )
        ).replace(
                "{2}",
                ICUtils.deviceuid(context)
        );
        // The timestamp is taken fresh for each call and hashed right away, so the signature
        // tracks the time the request is sent.
        Long timestamp = System.currentTimeMillis() / 1000;

        ICAppPreferences prefs = new ICAppPreferences(context);
        String user_hash = (prefs.compteUserUnique() + "Q1NpVHliVDJtWDZVV0pWZ3BXZXY" + timestamp + prefs.compteSalt2() + prefs.compteIdCompte());
        user_hash = ICUtils.sha1(user_hash);

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(ICUtils.stringByAddingPercentEscapesUsingEncoding(method));
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        List<BasicNameValuePair> params = new ArrayList<>();

        // Parameters go in a form-encoded body rather than in the URL; only the key and device id
        // travel in the path template.
        params.add(new BasicNameValuePair("timestamp", timestamp + ""));
        params.add(new BasicNameValuePair("id_compte", prefs.compteIdCompte() + ""));
        params.add(new BasicNameValuePair("user_hash", user_hash));
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("lang", prefs.language()));

        HttpResponse response;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // The UrlEncodedFormEntity constructor can throw UnsupportedEncodingException, an
            // IOException, so it sits inside the try. On that throw nothing is sent and the empty
            // body leads to a null result.
            httpPost.setEntity(new UrlEncodedFormEntity(params));
            response = httpClient.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                HttpEntity ent = response.getEntity();
                InputStream inputStream = ent.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            }
        } catch (IOException e) {
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        // As in getObservationWithId, an empty body fails to parse and returns null, and any
        // missing API key or status field also returns null.
        if (stringBuilder.toString() != null) {
            String result = stringBuilder.toString();
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result);
                ICResultFlux resultFlux = new ICResultFlux();
                if (jsonObject.getJSONObject("API") != null) {
                    resultFlux.setErrorCode(jsonObject.getJSONObject("API").getString("errorcode"));
                    resultFlux.setErrorMsg(jsonObject.getJSONObject("API").getString("errormsg"));
                    resultFlux.setStatus(jsonObject.getJSONObject("API").getString("status"));
                    if (resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK")) {
                        if (jsonObject.getJSONObject("DATA") != null) {
                            resultFlux.setData(jsonObject.getJSONObject("DATA"));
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
     * Unlikes an observation. It mirrors likeObs step for step, differing only in the unlike
     * template and method name used for the key, so changes to the signature or to the fields must
     * be made in both.
     */
    public static ICResultFlux unlikeObs(String id, Context context) {
        String method = ICWebServicesConstantes.kFluxObservationUnlike.replace(
                "{1}",
                ICUtils.generateApiKeyForMethod(
                        ICWebServicesConstantes.kFluxObservationUnlikeMethod,
                        context
                )
        ).replace(
                "{2}",
                ICUtils.deviceuid(context)
        );
        Long timestamp = System.currentTimeMillis() / 1000;
        ICAppPreferences prefs = new ICAppPreferences(context);
        // The hash uses the same five parts in the same order as every other signed call; a change
        // to one of them must be applied to all four places.
        String user_hash = (prefs.compteUserUnique() + "Q1NpVHliVDJtWDZVV0pWZ3BXZXY" + timestamp + prefs.compteSalt2() + prefs.compteIdCompte());
        user_hash = ICUtils.sha1(user_hash);

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(ICUtils.stringByAddingPercentEscapesUsingEncoding(method));
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        List<BasicNameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("timestamp", timestamp + ""));
        params.add(new BasicNameValuePair("id_compte", prefs.compteIdCompte() + ""));
        params.add(new BasicNameValuePair("user_hash", user_hash));
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("lang", prefs.language()));

        HttpResponse response;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // Same handling as likeObs: the encoding throw is caught with the I/O errors, and only
            // a 200 body is read.
            httpPost.setEntity(new UrlEncodedFormEntity(params));
            response = httpClient.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                HttpEntity ent = response.getEntity();
                InputStream inputStream = ent.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            }
        } catch (IOException e) {
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        // A non-200 reply leaves the body empty, which makes parsing fail and the method return
        // null; a parsed reply returns an ICResultFlux that carries DATA only when status is "OK".
        if (stringBuilder.toString() != null) {
            String result = stringBuilder.toString();
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result);
                ICResultFlux resultFlux = new ICResultFlux();
                if (jsonObject.getJSONObject("API") != null) {
                    resultFlux.setErrorCode(jsonObject.getJSONObject("API").getString("errorcode"));
                    resultFlux.setErrorMsg(jsonObject.getJSONObject("API").getString("errormsg"));
                    resultFlux.setStatus(jsonObject.getJSONObject("API").getString("status"));
                    if (resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK")) {
                        if (jsonObject.getJSONObject("DATA") != null) {
                            resultFlux.setData(jsonObject.getJSONObject("DATA"));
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
