/*
 * Builds a notification record from a JSON object: the constructor reads each of nine keys
 * separately and copies it into a field. The getters and setters then give plain access to those
 * values. A key that is missing or of the wrong type leaves only its own field at the default
 * (null, 0 or false), and the other keys still load.
 */
package fr.caldarix.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ICNotif {

    private boolean read;
    private long timestamp;
    private String idmp;
    private String id;
    private String idbs;
    private String idelm;
    private String typeNotif;
    private String titre;
    private String image;

    /**
     * jsonObject must not be null. Only JSONException is caught, so a null argument throws
     * NullPointerException from the first read.
     */
    public ICNotif(JSONObject jsonObject) {
        super();

        //timestamp
        try {
            // Each key sits in its own try block so one bad key does not stop the rest. With one
            // shared block, a missing timestamp would leave every later field unset.
            this.timestamp = jsonObject.getLong("timestamp");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //type notif
        try {
            // Unlike the other keys, a failure here is swallowed without printing, so a missing
            // type_notif leaves typeNotif null with nothing in the log.
            this.typeNotif = jsonObject.getString("type_notif");
        } catch (JSONException e) {

        }

        //titre
        try {
            this.titre = jsonObject.getString("titre");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //image
        try {
            this.image = jsonObject.getString("image");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //read
        try {
            // read stays false when the key is absent, which looks the same as an explicit false.
            this.read = jsonObject.getBoolean("read");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //idmp
        try {
            this.idmp = jsonObject.getString("idmp");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //id
        try {
            this.id = jsonObject.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //idbs
        try {
            this.idbs = jsonObject.getString("idbs");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //idelm
        try {
            this.idelm = jsonObject.getString("idelm");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTypeNotif() {
        return typeNotif;
    }

    public void setTypeNotif(String typeNotif) {
        this.typeNotif = typeNotif;
    }

    public String getTitre() {
        return titre;
    }

    public void setTitre(String titre) {
        this.titre = titre;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getIdmp() {
        return idmp;
    }

    public void setIdmp(String idmp) {
        this.idmp = idmp;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdbs() {
        return idbs;
    }

    public void setIdbs(String idbs) {
        this.idbs = idbs;
    }

    public String getIdelm() {
        return idelm;
    }

    public void setIdelm(String idelm) {
        this.idelm = idelm;
    }
}
