/*
 * Stores and loads a four-level tree of modeles, their zones, each zone's parametres and each
 * parametre's cartes, kept in four SQLite tables opened through QueriesLibrary. saveModeles
 * empties all four tables and rewrites the whole tree, deleteModeles only empties them, and
 * getModeles rebuilds the tree level by level with one query per parent. Each method first waits
 * for and sets the static ICUtils.baseIsLocked flag, then clears it when done, so these calls
 * reach the database one at a time. Child rows name their parent by key columns and carry a
 * per-parent sequence id that fixes their read order.
 */
package fr.caldarix.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fr.caldarix.models.ICModele;
import fr.caldarix.models.ICModeleCarte;
import fr.caldarix.models.ICModeleParametre;
import fr.caldarix.models.ICModeleZone;
import fr.caldarix.utils.ICUtils;

import java.util.ArrayList;

public class ICModelesDAO
{
	/**
	 * Replaces everything stored with listeModeles; the list and every nested list are iterated,
	 * so none may be null. An SQLException is only logged and not rethrown, so the caller cannot
	 * tell a failed save from a good one.
	 */
	public static void saveModeles(ArrayList<ICModele> listeModeles, Context context)
	{
		// The check and the set happen under the ICUtils.class monitor, so two callers cannot both
		// see the flag clear; a waiter polls every 100 ms, and an interrupt is swallowed so it
		// keeps waiting.
		synchronized (ICUtils.class) {
			while(ICUtils.baseIsLocked)
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					// Nothing to do
				}
			ICUtils.baseIsLocked = true;
		}
		QueriesLibrary dbHelper = null;
		try
		{
			dbHelper = new QueriesLibrary(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The delete and all inserts run in one transaction, so they are committed together by
			// the COMMIT below, and failed inserts keep the old modeles.
			db.execSQL(BEGIN);
			db.execSQL("DELETE FROM " + _TABLE_NAME);
			db.execSQL("DELETE FROM " + _ZONE_TABLE_NAME);
			db.execSQL("DELETE FROM " + _PARAMETRE_TABLE_NAME);
			db.execSQL("DELETE FROM " + _CARTE_TABLE_NAME);

			// Sequence number of the modele within the list, starting at 1, written as id_modele.
			int i = 1;
			for (ICModele current : listeModeles)
			{
				String sql = "";
				sql += "INSERT OR REPLACE INTO " + _TABLE_NAME + " (";
				sql += COL_CLE + ", ";
				sql += COL_NOM + ", ";
				sql += COL_TYPE + ", ";
				sql += COL_ID;
				sql += ") VALUES (?, ?, ?, ?)";
				
				// All values bind as strings; getModeles sorts by id_modele, so modeles come back
				// in list order.
				String[] bindArgs = {current.getCle(), current.getNom(), current.getType(), String.valueOf(i)};
				i++;
				System.out.println("LOGCLEM MODELES SAVE " + current.getNom() + " " + current.getType());
				db.execSQL(sql,  bindArgs);
				
				// Restarts at 1 for each modele, e.g. modele A's zones get 1, 2 and modele B's
				// zones again 1, 2; this works because zones are read back filtered by modele cle
				// and then sorted by this id.
				int j = 1;
				for (ICModeleZone zone : current.getArrayOfZones())
				{
					sql = "";
					sql += "INSERT OR REPLACE INTO " + _ZONE_TABLE_NAME + " (";
					sql += COL_MODELE_CLE + ", ";
					sql += COL_CLE + ", ";
					sql += COL_NOM + ", ";
					sql += COL_RUN_COURANT + ", ";
					sql += COL_COLOR + ", ";
					sql += COL_STATUT + ", ";
					sql += COL_POURCENT + ", ";
					sql += COL_DERNIERE + ", ";
					sql += COL_ZONE_ID;
					sql += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
					
					// Pourcent is bound as the text of its int and read back with getInt.
					String[] bindArgsZone = {
							current.getCle(),
							zone.getCle(),
							zone.getNom(),
							zone.getRunCourant(),
							zone.getCouleur(),
							zone.getStatut(),
							String.valueOf(zone.getPourcent()),
							zone.getDerniere(),
							String.valueOf(j++)};

				db.execSQL(sql, bindArgsZone);
				
				
				int k = 1;
				for (ICModeleParametre param : zone.getArrayOfParametres())
				{
					sql = "";
					sql += "INSERT OR REPLACE INTO " + _PARAMETRE_TABLE_NAME + " (";
					sql += COL_MODELE_ZONE_CLE + ", ";
					sql += COL_CATEGORIE + ", ";
					sql += COL_DESCRIPTION + ", ";
					sql += COL_PARAMETRE_ID;
					sql += ") VALUES (?, ?, ?, ?) ";
					
					// A parametre row holds only its zone's cle, not the modele's, so on reading
					// it is attached to every zone whose cle matches.
					String[] bindArgsParam = {
							zone.getCle(),
							param.getCategorie(),
							param.getDescription(),
							String.valueOf(k++)};
					db.execSQL(sql, bindArgsParam);
					
					
					int l = 1;
					for (ICModeleCarte carte : param.getArrayfOfCartes())
					{
						sql = "";
						sql += "INSERT OR REPLACE INTO " + _CARTE_TABLE_NAME + " (";
						sql += COL_MODELE_PARAMETRE_CATEGORIE + ", ";
						sql += COL_MODELE_ZONE_CLE + ", ";
						sql += COL_CLE_PARAM + ", ";
						sql += COL_DESCRIPTION + ", ";
						sql += COL_CARTE_ID;
						sql += ") VALUES (?, ?, ?, ?, ?) ";
						
						// A carte row is linked by parametre categorie plus zone cle, so on
						// reading it goes to every parametre of that zone sharing the categorie.
						String[] bindArgsCarte = {
								param.getCategorie(),
								zone.getCle(),
								carte.getCleParam(),
								carte.getDescription(),
								String.valueOf(l++)};
						db.execSQL(sql, bindArgsCarte);							
					}
				}
			}
		}
			db.execSQL(COMMIT);
		}
		catch (SQLException e) 
		{
			// Errors are logged under LOG_TAG and swallowed; the finally block still closes the
			// helper and clears the flag.
			Log.v(LOG_TAG, "error while updating database : " + e);
		}
		finally
		{
			if (dbHelper != null) 
				try
				{
					dbHelper.close();
				}
				catch (Exception e)
				{
				// Nothing to do.
				}
			// Released only after the helper is closed, so the next caller never opens the database
			// while this one still holds it, and whatever left the try.
			ICUtils.baseIsLocked = false;
		}
	}
	
	/**
	 * Returns the stored tree in saved order, or an empty list when the tables are empty; after a
	 * caught SQLException it returns whatever was built before the failure.
	 */
	public static ArrayList<ICModele> getModeles(Context context)
	{
		ArrayList<ICModele> result = new ArrayList<ICModele>();
		
		synchronized (ICUtils.class) {
			while(ICUtils.baseIsLocked)
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					// Nothing to do
				}
			ICUtils.baseIsLocked = true;
		}
		QueriesLibrary dbHelper = null;
		Cursor modelesCursor = null;
		Cursor zonesCursor = null;
		Cursor parametresCursor = null;
		Cursor cartesCursor = null;
		try
		{
			dbHelper = new QueriesLibrary(context);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "";
			sql += "SELECT ";
			// COALESCE keeps getString from returning null: missing text comes back as '' and a
			// missing pourcent as 0.
			sql += "COALESCE(" + COL_CLE + ", ''), ";
			sql += "COALESCE(" + COL_NOM + ", ''), ";
			sql += "COALESCE(" + COL_TYPE + ", '') ";
			sql += "FROM " + _TABLE_NAME + " ";
			sql += "ORDER BY " + COL_ID + " ASC";
			modelesCursor = db.rawQuery(sql, null);
			
			while (modelesCursor.moveToNext())
			{
				ICModele current = new ICModele();
				current.setCle(modelesCursor.getString(0));
				current.setNom(modelesCursor.getString(1));
				current.setType(modelesCursor.getString(2));
				result.add(current);
			}
			
			// Children are queried only after all modele rows are read, one query per modele, then
			// per zone, then per parametre.
			for (ICModele modele : result)
			{
				sql = "";
				sql += "SELECT ";
				sql += "COALESCE(" + COL_MODELE_CLE + ", ''), ";
				sql += "COALESCE(" + COL_CLE + ", ''), ";
				sql += "COALESCE(" + COL_NOM + ", ''), ";
				sql += "COALESCE(" + COL_RUN_COURANT + ", ''), ";
				sql += "COALESCE(" + COL_COLOR + ", ''), ";
				sql += "COALESCE(" + COL_STATUT + ", ''), ";
				sql += "COALESCE(" + COL_POURCENT + ", 0), ";
				sql += "COALESCE(" + COL_DERNIERE + ", '') ";
				sql += "FROM " + _ZONE_TABLE_NAME + " ";
				sql += "WHERE " + COL_MODELE_CLE + " = ? ";
				sql += "ORDER BY " + COL_ZONE_ID + " ASC";
				// Column 0 (the modele cle) is selected but never read; fields are taken by
				// position, so changing the SELECT list means changing the indexes below too.
				zonesCursor = db.rawQuery(sql, new String[] {modele.getCle()});
				while (zonesCursor.moveToNext())
				{
					ICModeleZone currentZone = new ICModeleZone();
					currentZone.setCle(zonesCursor.getString(1));
					currentZone.setNom(zonesCursor.getString(2));
					currentZone.setRunCourant(zonesCursor.getString(3));
					
					currentZone.setCouleur(zonesCursor.getString(4));
					currentZone.setStatut(zonesCursor.getString(5));
					currentZone.setPourcent(zonesCursor.getInt(6));
					currentZone.setDerniere(zonesCursor.getString(7));
					// Each zone gets a copy of its parent modele's name.
					currentZone.setNomModele(modele.getNom());
					modele.getArrayOfZones().add(currentZone);			
				}
				
				// Closed on every pass because the variable is reassigned on the next one; the
				// finally block can only reach the last cursor.
				zonesCursor.close();
				
				for (ICModeleZone zone : modele.getArrayOfZones())
				{
					sql = "";
					sql += "SELECT ";
					sql += "COALESCE(" + COL_MODELE_ZONE_CLE + ", ''), ";
					sql += "COALESCE(" + COL_CATEGORIE + ", ''), ";
					sql += "COALESCE(" + COL_DESCRIPTION + ", '') ";
					sql += "FROM " + _PARAMETRE_TABLE_NAME + " ";
					sql += "WHERE " + COL_MODELE_ZONE_CLE + " = ? ";
					sql += "ORDER BY " + COL_PARAMETRE_ID + " ASC";
					parametresCursor = db.rawQuery(sql, new String[] {zone.getCle()});
					while (parametresCursor.moveToNext())
					{
						ICModeleParametre currentParam = new ICModeleParametre();
						currentParam.setCategorie(parametresCursor.getString(1));
						currentParam.setDescription(parametresCursor.getString(2));
						zone.getArrayOfParametres().add(currentParam);
					}
					
					parametresCursor.close();						
					
					for (ICModeleParametre parametre : zone.getArrayOfParametres())
					{
						sql = "";
						sql += "SELECT ";
						sql += "COALESCE(" + COL_MODELE_PARAMETRE_CATEGORIE + ", ''), ";
						sql += "COALESCE(" + COL_MODELE_ZONE_CLE + ", ''), ";
						sql += "COALESCE(" + COL_CLE_PARAM + ", ''), ";
						sql += "COALESCE(" + COL_DESCRIPTION + ", '') ";
						sql += "FROM " + _CARTE_TABLE_NAME + " ";
						sql += "WHERE " + COL_MODELE_PARAMETRE_CATEGORIE + " = ? AND " + COL_MODELE_ZONE_CLE + " = ? ";
						sql += "ORDER BY " + COL_CARTE_ID + " ASC";
						cartesCursor = db.rawQuery(sql, new String[] {parametre.getCategorie(), zone.getCle()});
						
						while (cartesCursor.moveToNext())
						{
							ICModeleCarte currentCarte = new ICModeleCarte();
							currentCarte.setCleParam(cartesCursor.getString(2));
							currentCarte.setDescription(cartesCursor.getString(3));
							// Each carte takes its parametre's description as its section label.
							currentCarte.setSectionLibelle(parametre.getDescription());
							parametre.getArrayfOfCartes().add(currentCarte);
						}
						
						cartesCursor.close();
						
					}
				}
			}
		}
		catch (SQLException e)
		{
			String message = "";
			message += "error while getting favoris : ";
			message += e;
			Log.v(LOG_TAG, message);
		}
		finally
		{
			// Closes whatever cursors were still open when the try ended, normally or by an
			// exception.
			if (modelesCursor != null )
				modelesCursor.close();
			if (zonesCursor != null)
				zonesCursor.close();
			if (parametresCursor != null)
				parametresCursor.close();
			if (cartesCursor != null)
				cartesCursor.close();
			if (dbHelper != null)
				try
				{
					dbHelper.close();
				}
				catch (Exception e)
				{
				//Nothing to do
				}
		}
		// Cleared after the finally block, so this runs on a normal return and after a caught
		// SQLException.
		ICUtils.baseIsLocked = false;
		
		return result;
	}

	/**
	 * Empties all four tables inside one BEGIN/COMMIT pair, waiting for the same flag as the other
	 * methods; failures are logged, not thrown.
	 */
	public static void deleteModeles(Context context)
	{
		synchronized (ICUtils.class) {
			while(ICUtils.baseIsLocked)
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					//Nothing to do
				}
			ICUtils.baseIsLocked = true;
		}
		QueriesLibrary dbHelper = null;
		try
		{
			dbHelper = new QueriesLibrary(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL(BEGIN);
			String sql = "DELETE FROM " + _TABLE_NAME;
			db.execSQL(sql);
			sql = "DELETE FROM " + _ZONE_TABLE_NAME;
			db.execSQL(sql);
			sql = "DELETE FROM " + _PARAMETRE_TABLE_NAME;
			db.execSQL(sql);
			sql = "DELETE FROM " + _CARTE_TABLE_NAME;
			db.execSQL(sql);
			db.execSQL(COMMIT);
		}
		catch (SQLException e)
		{
			String message = "";
			message += "error while updating database : ";
			message += e;
			Log.v("ICModelesDAO", message);
		}
		finally
		{
			if (dbHelper != null)
				try
				{
					dbHelper.close();
				}
				catch (Exception e)
				{
				//Nothing to do
				}
		}
		// Clearing the flag lets the next waiting save, load or delete proceed.
		ICUtils.baseIsLocked = false;
	}

	/**
	 * Table and column names used to build every statement; they must match the tables present in
	 * the database opened by QueriesLibrary.
	 */
	private static final String COL_CLE = "cle";
	private static final String COL_NOM = "nom";
	private static final String COL_TYPE = "type";
	private static final String COL_ID = "id_modele";
	private static final String _TABLE_NAME = "modeles";
	
	private static final String COL_MODELE_CLE = "modele_cle";
	private static final String COL_RUN_COURANT = "run_courant";
	private static final String COL_COLOR = "couleur";
	private static final String COL_STATUT = "statut";
	private static final String COL_POURCENT = "pourcent";
	private static final String COL_DERNIERE = "derniere";
	private static final String COL_ZONE_ID = "id_modele_zone";
	private static final String _ZONE_TABLE_NAME = "modeles_zones";
	
	/**
	 * Parametre rows and carte rows both use this column for the zone cle, which is how both are
	 * filtered on reading.
	 */
	private static final String COL_MODELE_ZONE_CLE = "modeles_zones_cle";
	private static final String COL_CATEGORIE = "categorie"; 
	private static final String COL_DESCRIPTION = "description"; 
	private static final String COL_PARAMETRE_ID = "id_modele_parametre";
	private static final String _PARAMETRE_TABLE_NAME = "modeles_parametres";
	
	private static final String COL_MODELE_PARAMETRE_CATEGORIE = "modeles_parametres_categorie";
	private static final String COL_CLE_PARAM = "cle_param";  
	private static final String COL_CARTE_ID = "id_modele_carte";
	private static final String _CARTE_TABLE_NAME = "modeles_cartes";
	private static final String LOG_TAG = "ICLayersDAO";
	/**
	 * Raw statements run with execSQL to open and commit the transaction in saveModeles and
	 * deleteModeles.
	 */
	private static final String BEGIN = "BEGIN;";
	private static final String COMMIT = "COMMIT;";
}
