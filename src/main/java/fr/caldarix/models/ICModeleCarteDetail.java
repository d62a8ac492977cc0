/*
 * Carries the fields of one map detail entry as a plain bean: date, init and update strings, an
 * integer echeance, a previousRun flag and a url. Each field is read and written through its
 * getter and setter, with no parsing or checks.
 */
package fr.caldarix.models;

/**
 * Represent a ModeleCarteDetail in the app. It characterize by :
 * - dateUtc
 * - echeance
 * - initD
 * - maj
 * - previousRun
 * - url.
 *
 */
public class ICModeleCarteDetail {


    private String dateUtc;
    /**
     * Defaults to 0, and previousRun to false, when not set, so unset values cannot be told apart
     * from a stored 0 or false.
     */
    private int echeance;
    private String initD;
    private String maj;
    private boolean previousRun;
    private String url;

    public ICModeleCarteDetail() {

    }

    public String getDateUtc() {
        return dateUtc;
    }

    public void setDateUtc(String dateUtc) {
        this.dateUtc = dateUtc;
    }

    public int getEcheance() {
        return echeance;
    }

    public void setEcheance(int echeance) {
        this.echeance = echeance;
    }

    public String getInitD() {
        return initD;
    }

    public void setInitD(String initD) {
        this.initD = initD;
    }

    public String getMaj() {
        return maj;
    }

    public void setMaj(String maj) {
        this.maj = maj;
    }

    public boolean isPreviousRun() {
        return previousRun;
    }

    public void setPreviousRun(boolean previousRun) {
        this.previousRun = previousRun;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
