/*
 * Holds one station reading as a plain mutable bean: a UTC and a local timestamp as text, numeric
 * measurements, and for most measurements a companion colour string, all set and read through
 * matching getter and setter pairs. It has no constructor logic, validation or conversion, so
 * whatever a caller stores is returned unchanged. Fields never set keep Java defaults, which is
 * null for the strings and 0 for the numbers.
 */
package fr.caldarix.models;

/**
 * Created empty through the implicit no-argument constructor and then filled field by field by
 * whoever builds it, so a partly filled instance is possible and readers must tolerate one.
 */
public class ICStationData {
    /**
     * Both timestamps are kept as raw strings and no format is parsed or checked, so comparing or
     * sorting them depends on whatever text the producer supplied.
     */
    private String dateHeureUtc;
    private String dateHeureLocale;
    /**
     * An unset measurement reads as 0.0, which a reader cannot tell apart from a genuine reading
     * of zero.
     */
    private double temperature;
    /**
     * Each ...Couleur field sits beside the measurement it belongs to, but the class does not link
     * them, so updating a value leaves its colour as it was until the colour setter is also
     * called.
     */
    private String temperatureCouleur;
    private double pression;
    private String pressionCouleur;
    private double humidite;
    private String humiditeCouleur;
    private double temperatureEau;
    private String temperatureEauCouleur;
    private double vagues;
    private String vaguesCouleur;
    private double vaguesMax;
    private String vaguesMaxCouleur;
    /**
     * Unlike its neighbours, periodeVagues has no colour field; the same holds for visibilite,
     * neigeAuSol, ventDirection and rayonnement.
     */
    private double periodeVagues;
    private double pointDeRosee;
    private String pointDeRoseeCouleur;
    private double pluie1h;
    private String pluie1hCouleur;
    private double visibilite;
    private double neigeAuSol;
    private double ventMoyen;
    private String ventMoyenCouleur;
    private double ventRafales;
    private String ventRafalesCouleur;
    /**
     * Stored as an int, unlike the double measurements, so the caller must round or truncate any
     * fractional direction before setting it.
     */
    private int ventDirection;
    private double ressenti;
    private String ressentiCouleur;
    /**
     * picto is free text with no paired value, and nothing here checks it against any set of known
     * names.
     */
    private String picto;
    private double rayonnement;

    public String getDateHeureUtc()
    {
        return dateHeureUtc;
    }

    public void setDateHeureUtc(String dateHeureUtc)
    {
        this.dateHeureUtc = dateHeureUtc;
    }

    public String getDateHeureLocale()
    {
        return dateHeureLocale;
    }

    public void setDateHeureLocale(String dateHeureLocale)
    {
        this.dateHeureLocale = dateHeureLocale;
    }

    public double getTemperature()
    {
        return temperature;
    }

    /**
     * Returned as stored, which is null if the setter was never called.
     */
    public void setTemperature(double temperature)
    {
        this.temperature = temperature;
    }

    public String getTemperatureCouleur()
    {
        return temperatureCouleur;
    }

    public void setTemperatureCouleur(String temperatureCouleur)
    {
        this.temperatureCouleur = temperatureCouleur;
    }

    public double getPression()
    {
        return pression;
    }

    public void setPression(double pression)
    {
        this.pression = pression;
    }

    public String getPressionCouleur()
    {
        return pressionCouleur;
    }

    public void setPressionCouleur(String pressionCouleur)
    {
        this.pressionCouleur = pressionCouleur;
    }

    public double getHumidite()
    {
        return humidite;
    }

    public void setHumidite(double humidite)
    {
        this.humidite = humidite;
    }

    public String getHumiditeCouleur()
    {
        return humiditeCouleur;
    }

    public void setHumiditeCouleur(String humiditeCouleur)
    {
        this.humiditeCouleur = humiditeCouleur;
    }

    public double getTemperatureEau()
    {
        return temperatureEau;
    }

    public void setTemperatureEau(double temperatureEau)
    {
        this.temperatureEau = temperatureEau;
    }

    public String getTemperatureEauCouleur()
    {
        return temperatureEauCouleur;
    }

    public void setTemperatureEauCouleur(String temperatureEauCouleur)
    {
        this.temperatureEauCouleur = temperatureEauCouleur;
    }

    public double getVagues()
    {
        return vagues;
    }

    public void setVagues(double vagues)
    {
        this.vagues = vagues;
    }

    public String getVaguesCouleur()
    {
        return vaguesCouleur;
    }

    public void setVaguesCouleur(String vaguesCouleur)
    {
        this.vaguesCouleur = vaguesCouleur;
    }

    public double getVaguesMax()
    {
        return vaguesMax;
    }

    public void setVaguesMax(double vaguesMax)
    {
        this.vaguesMax = vaguesMax;
    }

    public String getVaguesMaxCouleur()
    {
        return vaguesMaxCouleur;
    }

    public void setVaguesMaxCouleur(String vaguesMaxCouleur)
    {
        this.vaguesMaxCouleur = vaguesMaxCouleur;
    }

    public double getPeriodeVagues()
    {
        return periodeVagues;
    }

    public void setPeriodeVagues(double periodeVagues)
    {
        this.periodeVagues = periodeVagues;
    }

    public double getPointDeRosee()
    {
        return pointDeRosee;
    }

    public void setPointDeRosee(double pointDeRosee)
    {
        this.pointDeRosee = pointDeRosee;
    }

    public String getPointDeRoseeCouleur()
    {
        return pointDeRoseeCouleur;
    }

    public void setPointDeRoseeCouleur(String pointDeRoseeCouleur)
    {
        this.pointDeRoseeCouleur = pointDeRoseeCouleur;
    }

    public double getPluie1h()
    {
        return pluie1h;
    }

    public void setPluie1h(double pluie1h)
    {
        this.pluie1h = pluie1h;
    }

    public String getPluie1hCouleur()
    {
        return pluie1hCouleur;
    }

    public void setPluie1hCouleur(String pluie1hCouleur)
    {
        this.pluie1hCouleur = pluie1hCouleur;
    }

    public double getVisibilite()
    {
        return visibilite;
    }

    public void setVisibilite(double visibilite)
    {
        this.visibilite = visibilite;
    }

    public double getNeigeAuSol()
    {
        return neigeAuSol;
    }

    public void setNeigeAuSol(double neigeAuSol)
    {
        this.neigeAuSol = neigeAuSol;
    }

    public double getVentMoyen()
    {
        return ventMoyen;
    }

    public void setVentMoyen(double ventMoyen)
    {
        this.ventMoyen = ventMoyen;
    }

    public String getVentMoyenCouleur()
    {
        return ventMoyenCouleur;
    }

    public void setVentMoyenCouleur(String ventMoyenCouleur)
    {
        this.ventMoyenCouleur = ventMoyenCouleur;
    }

    public double getVentRafales()
    {
        return ventRafales;
    }

    public void setVentRafales(double ventRafales)
    {
        this.ventRafales = ventRafales;
    }

    public String getVentRafalesCouleur()
    {
        return ventRafalesCouleur;
    }

    public void setVentRafalesCouleur(String ventRafalesCouleur)
    {
        this.ventRafalesCouleur = ventRafalesCouleur;
    }

    public int getVentDirection()
    {
        return ventDirection;
    }

    /**
     * Accepts any int, including negatives; no range is enforced here.
     */
    public void setVentDirection(int ventDirection)
    {
        this.ventDirection = ventDirection;
    }

    public double getRessenti()
    {
        return ressenti;
    }

    public void setRessenti(double ressenti)
    {
        this.ressenti = ressenti;
    }

    public String getRessentiCouleur()
    {
        return ressentiCouleur;
    }

    public void setRessentiCouleur(String ressentiCouleur)
    {
        this.ressentiCouleur = ressentiCouleur;
    }

    public String getPicto()
    {
        return picto;
    }

    /**
     * A null picto is stored as is and handed back unchanged by getPicto.
     */
    public void setPicto(String picto)
    {
        this.picto = picto;
    }

    public double getRayonnement()
    {
        return rayonnement;
    }

    /**
     * This is the last field of the bean. Adding a measurement means adding its field and accessor
     * pair here, plus a Couleur pair if it is coloured.
     */
    public void setRayonnement(double rayonnement)
    {
        this.rayonnement = rayonnement;
    }
}
