package fr.caldarix.utils;

import fr.caldarix.models.ICAccueilBs;
import fr.caldarix.models.ICAccueilLive;
import fr.caldarix.models.ICAccueilObs;
import fr.caldarix.models.ICAccueilPrev;
import fr.caldarix.models.ICAccueilVigi;
import fr.caldarix.models.ICBS;
import fr.caldarix.models.ICPA;
import fr.caldarix.models.ICVN;
import fr.caldarix.models.ICVilleGeoloc;

import java.util.ArrayList;

//---
//--- Donnees gardees en memoire pendant la vie du processus (null tant qu'elles n'ont pas ete chargees)
//---

public class ICDataCache {

	// Accueil
	public static ArrayList<ICAccueilObs> arrayOfObs;
	public static ArrayList<ICAccueilPrev> arrayOfPrevis;
	public static ArrayList<ICAccueilVigi> arrayOfVigis;
	public static ArrayList<ICAccueilLive> arrayOfLivesAccueil;
	public static ICAccueilBs accueilBs;

	// Message special de l'accueil
	public static Boolean message_special;
	public static String message_special_key;
	public static String message_special_text;
	public static String message_special_button;
	public static String message_special_url;

	// Bulletin special, vigilance, previsions de la ville geolocalisee, a propos
	public static ICBS bs;
	public static ICVN vn;
	public static ICPA pa;
	public static ICVilleGeoloc villeGeoloc;
	public static String about;

}
