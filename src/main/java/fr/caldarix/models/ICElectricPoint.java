/*
 * Holds the data of one electric point as a plain bean filled through its setters. It stores a
 * name, an id, a latitude/longitude position and two icon references, each with a width, height
 * and anchor. It also keeps optional pseudo and infos text, lists of comments, photos, pseudos and
 * image strings, a set of integer attributes and eight angle values. No method computes or checks
 * anything, and each getter returns exactly what its setter stored. Unset fields keep Java
 * defaults: null for strings and lists, 0 for numbers.
 */
package fr.caldarix.models;

import java.util.ArrayList;

/**
 * Represent an Electric Point in the app.
 * It characterized by an icon, a small icon, a position (latitude and longitude),
 * a width and height.
 * It has optionnaly a pseudo and informations.
 * It can have images too.
 *
 */
@SuppressWarnings("unused")
public class ICElectricPoint {

    private String name;
    private String pseudo;
    private String icon;
    private String iconSmall;
    private String infos;
    /**
     * None of the four list fields is created here, so each getter returns null until its setter
     * is called; callers must check for null before iterating.
     */
    private ArrayList<ICElectricCommentaire> arrayOfCommentaires;
    private ArrayList<ICElectricPhoto> arrayOfPhotos;
    private ArrayList<String> arrayOfPseudos;
    private ArrayList<String> images;
    /**
     * Primitive fields start at 0, so an unset id, coordinate or size reads as 0 and cannot be
     * told apart from a stored 0.
     */
    private int idPoint;
    private double latitude;
    private double longitude;
    /**
     * The Small-suffixed size and anchor fields pair by name with iconSmall and the others with
     * icon. Nothing in this class enforces that pairing, so changing one icon means updating its
     * own values by hand.
     */
    private int widthIcon;
    private int heightIcon;
    private int widthSmallIcon;
    private int heightSmallIcon;
    private int anchorX;
    private int anchorY;
    private int anchorSmallX;
    private int anchorSmallY;
    /**
     * These integer attributes are stored exactly as given; the class neither range-checks nor
     * interprets them.
     */
    private int reseau;
    private int abrite;
    private int acces;
    private int lumiere;
    private int sv;
    /**
     * There are eight angle values, one per suffix N, S, E, W, NW, NE, SE and SW. Each has its own
     * getter and setter, and none is derived from another.
     */
    private int angleN;
    private int angleS;
    private int angleE;
    private int angleW;
    private int angleNW;
    private int angleNE;
    private int angleSE;
    private int angleSW;

    public String getIconSmall() {
        return iconSmall;
    }

    public void setIconSmall(String iconSmall) {
        this.iconSmall = iconSmall;
    }

    public int getIdPoint() {
        return idPoint;
    }

    public void setIdPoint(int idPoint) {
        this.idPoint = idPoint;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Latitude and longitude are kept as given with no range check.
     */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getWidthIcon() {
        return widthIcon;
    }

    public void setWidthIcon(int widthIcon) {
        this.widthIcon = widthIcon;
    }

    public int getHeightIcon() {
        return heightIcon;
    }

    public void setHeightIcon(int heightIcon) {
        this.heightIcon = heightIcon;
    }

    public int getAnchorX() {
        return anchorX;
    }

    public void setAnchorX(int anchorX) {
        this.anchorX = anchorX;
    }

    public int getAnchorY() {
        return anchorY;
    }

    public void setAnchorY(int anchorY) {
        this.anchorY = anchorY;
    }

    /**
     * Optional; stays null when no pseudo was set.
     */
    public String getPseudo() {
        return pseudo;
    }

    public void setPseudo(String pseudo) {
        this.pseudo = pseudo;
    }

    public String getInfos() {
        return infos;
    }

    public void setInfos(String infos) {
        this.infos = infos;
    }

    public int getReseau() {
        return reseau;
    }

    public void setReseau(int reseau) {
        this.reseau = reseau;
    }

    public int getAbrite() {
        return abrite;
    }

    public void setAbrite(int abrite) {
        this.abrite = abrite;
    }

    public int getAcces() {
        return acces;
    }

    public void setAcces(int acces) {
        this.acces = acces;
    }

    public int getLumiere() {
        return lumiere;
    }

    public void setLumiere(int lumiere) {
        this.lumiere = lumiere;
    }

    public int getSv() {
        return sv;
    }

    public void setSv(int sv) {
        this.sv = sv;
    }

    /**
     * Returns the stored list itself, not a copy, so changes the caller makes to it show up in
     * this point.
     */
    public ArrayList<String> getImages() {
        return images;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list are seen through getImages.
     */
    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public int getAngleN() {
        return angleN;
    }

    public void setAngleN(int angleN) {
        this.angleN = angleN;
    }

    public int getAngleS() {
        return angleS;
    }

    public void setAngleS(int angleS) {
        this.angleS = angleS;
    }

    public int getAngleE() {
        return angleE;
    }

    public void setAngleE(int angleE) {
        this.angleE = angleE;
    }

    public int getAngleW() {
        return angleW;
    }

    public void setAngleW(int angleW) {
        this.angleW = angleW;
    }

    public int getAngleNW() {
        return angleNW;
    }

    public void setAngleNW(int angleNW) {
        this.angleNW = angleNW;
    }

    public int getAngleNE() {
        return angleNE;
    }

    public void setAngleNE(int angleNE) {
        this.angleNE = angleNE;
    }

    public int getAngleSE() {
        return angleSE;
    }

    public void setAngleSE(int angleSE) {
        this.angleSE = angleSE;
    }

    public int getAngleSW() {
        return angleSW;
    }

    public void setAngleSW(int angleSW) {
        this.angleSW = angleSW;
    }

    /**
     * Shares the stored list the same way as getImages, and returns null if the setter was never
     * called.
     */
    public ArrayList<ICElectricCommentaire> getArrayOfCommentaires() {
        return arrayOfCommentaires;
    }

    public void setArrayOfCommentaires(ArrayList<ICElectricCommentaire> arrayOfCommentaires) {
        this.arrayOfCommentaires = arrayOfCommentaires;
    }

    public ArrayList<ICElectricPhoto> getArrayOfPhotos() {
        return arrayOfPhotos;
    }

    public void setArrayOfPhotos(ArrayList<ICElectricPhoto> arrayOfPhotos) {
        this.arrayOfPhotos = arrayOfPhotos;
    }

    public ArrayList<String> getArrayOfPseudos() {
        return arrayOfPseudos;
    }

    public void setArrayOfPseudos(ArrayList<String> arrayOfPseudos) {
        this.arrayOfPseudos = arrayOfPseudos;
    }

    public int getWidthSmallIcon() {
        return widthSmallIcon;
    }

    public void setWidthSmallIcon(int widthSmallIcon) {
        this.widthSmallIcon = widthSmallIcon;
    }

    public int getHeightSmallIcon() {
        return heightSmallIcon;
    }

    public void setHeightSmallIcon(int heightSmallIcon) {
        this.heightSmallIcon = heightSmallIcon;
    }

    public int getAnchorSmallX() {
        return anchorSmallX;
    }

    public void setAnchorSmallX(int anchorSmallX) {
        this.anchorSmallX = anchorSmallX;
    }

    public int getAnchorSmallY() {
        return anchorSmallY;
    }

    public void setAnchorSmallY(int anchorSmallY) {
        this.anchorSmallY = anchorSmallY;
    }
}
