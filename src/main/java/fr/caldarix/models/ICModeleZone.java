/*
 * Stores one zone's descriptive strings, a percentage and a list of ICModeleParametre entries as a
 * plain bean. Getters return what the setters stored, and no string field is parsed or checked.
 */
package fr.caldarix.models;

import java.util.ArrayList;

/**
 * Represent a ModeleZone in the app. It characterized by :
 * - a cle
 * - a nom
 * - a runCourant
 * - a couleur
 * - a statut
 * - a pourcent
 * - a derniere date.
 *
 */
public class ICModeleZone {

    /**
     * Created empty here, so getArrayOfParametres never returns null unless setArrayOfParametres
     * was given null. The getter hands out this same list, so adding to it changes the zone.
     */
    private ArrayList<ICModeleParametre> arrayOfParametres = new ArrayList<>();
    private String cle;
    private String couleur;
    private String derniere;
    private String nom;
    private String nomModele;
    /**
     * A plain int with no range check; nothing limits it to 0..100.
     */
    private int pourcent;
    private String runCourant;
    private String statut;

    public ICModeleZone() {

    }

    public String getCle() {
        return cle;
    }

    public void setCle(String cle) {
        this.cle = cle;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getRunCourant() {
        return runCourant;
    }

    public void setRunCourant(String runCourant) {
        this.runCourant = runCourant;
    }

    public String getCouleur() {
        return couleur;
    }

    public void setCouleur(String couleur) {
        this.couleur = couleur;
    }

    public String getStatut() {
        return statut;
    }

    public void setStatut(String statut) {
        this.statut = statut;
    }

    public int getPourcent() {
        return pourcent;
    }

    public void setPourcent(int pourcent) {
        this.pourcent = pourcent;
    }

    public String getDerniere() {
        return derniere;
    }

    public void setDerniere(String derniere) {
        this.derniere = derniere;
    }

    public ArrayList<ICModeleParametre> getArrayOfParametres() {
        return arrayOfParametres;
    }

    /**
     * Replaces the list reference rather than copying it, so the caller's list and the zone then
     * share contents.
     */
    public void setArrayOfParametres(ArrayList<ICModeleParametre> arrayOfParametres) {
        this.arrayOfParametres = arrayOfParametres;
    }

    public String getNomModele() {
        return nomModele;
    }

    public void setNomModele(String nomModele) {
        this.nomModele = nomModele;
    }
}
