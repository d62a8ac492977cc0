/*
 * Groups one date string with four Google Maps TileOverlay handles, one per layer field. It only
 * stores and returns them, so adding, showing or removing each overlay on the map is done by
 * whoever holds the handles.
 */
package fr.caldarix.models;

import com.google.android.gms.maps.model.TileOverlay;

/**
 * Represents an caldarix layer in the app. It characterize by its date and 4 different layers :
 * - Orage
 * - Pluie
 * - Nuage
 * - NuageNuit
 *
 *
 */
public class ICImagerieLayer {

    private String date;
    /**
     * Each overlay field is null until its setter runs, so callers must check it before calling
     * methods on it.
     */
    private TileOverlay layerPluie;
    private TileOverlay layerOrage;
    private TileOverlay layerNuage;
    private TileOverlay layerNuageNuit;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public TileOverlay getLayerPluie() {
        return layerPluie;
    }

    public void setLayerPluie(TileOverlay layerPluie) {
        this.layerPluie = layerPluie;
    }

    public TileOverlay getLayerOrage() {
        return layerOrage;
    }

    public void setLayerOrage(TileOverlay layerOrage) {
        this.layerOrage = layerOrage;
    }

    public TileOverlay getLayerNuage() {
        return layerNuage;
    }

    public void setLayerNuage(TileOverlay layerNuage) {
        this.layerNuage = layerNuage;
    }

    public TileOverlay getLayerNuageNuit() {
        return layerNuageNuit;
    }

    public void setLayerNuageNuit(TileOverlay layerNuageNuit) {
        this.layerNuageNuit = layerNuageNuit;
    }
}
