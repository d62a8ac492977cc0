package fr.caldarix.models;

/**
 * Represent an Electric Photo in the app.
 * It characterized by a url and a miniature.
 *
 */
public class ICElectricPhoto {

    private String miniature;
    private String url;

    /**
     * Both fields stay null until their setters are called, and nothing checks the strings.
     */
    public ICElectricPhoto() {

    }

    public String getMiniature() {
        return miniature;
    }

    public void setMiniature(String miniature) {
        this.miniature = miniature;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
