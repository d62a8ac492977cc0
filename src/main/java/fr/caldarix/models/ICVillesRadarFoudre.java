/*
 * Mutable holder of public radar and foudre int settings plus one ICVilleGeoloc.
 */
package fr.caldarix.models;

public class ICVillesRadarFoudre
{
    public int radar_radius;
    public int foudre_radius;
    public int foudre;
    public int foudre_duration;
    public int radar;
    public int radar_intensite;
    public ICVilleGeoloc villeGeoloc;
}
