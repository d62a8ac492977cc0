/*
 * Stores and reads the station list in the stations SQLite base, which is opened through
 * StationsQueriesLibrary on each call and closed before returning. Each method first waits, inside
 * a block synchronized on the class, until the shared ICUtils.stationsBaseIsLocked flag is false.
 * It then sets the flag, runs its statements and clears the flag, so no two of these methods run
 * their statements at the same time. Writes run between explicit BEGIN and COMMIT statements, and
 * reads turn NULL columns into empty strings. An SQLException is logged and swallowed, so callers
 * get no exception back.
 */
package fr.caldarix.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fr.caldarix.models.ICStationConfig;
import fr.caldarix.utils.ICUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICStationsDAO {
	
	/**
	 * Replaces the whole table with the given JSON array. Each element's fields are read as
	 * strings: for example {"id":12,"libelle":"X"} is stored as id "12", libelle "X" and empty
	 * strings for the five missing readings.
	 */
	public static void saveStations(JSONArray stations, Context context) {
		synchronized (ICStationsDAO.class) {
			// A caller that finds the flag set sleeps in 100 ms steps while holding the class
			// monitor, so further callers queue on the monitor rather than on the flag.
			while( ICUtils.stationsBaseIsLocked ) {
				try { Thread.sleep(100); } catch (InterruptedException e) {}
			}
			ICUtils.stationsBaseIsLocked = true;
		}
		StationsQueriesLibrary db = null;
		try {
			db = new StationsQueriesLibrary(context);
			SQLiteDatabase database = db.getWritableDatabase();
			// One transaction for the delete and the whole list, so the rows are committed together
			// rather than one by one, and a failed insert keeps the old rows.
			database.execSQL("BEGIN;");
			database.execSQL("DELETE FROM stations");
			// One statement with seven placeholders is built once and reused for every element,
			// and the values array follows the same column order.
			String query = "";
			query += "INSERT OR REPLACE INTO stations (";
			query += "id_station, ";
			query += "libelle, ";
			query += "dh_utc, ";
			query += "vent_rafales, ";
			query += "vent_moyen, ";
			query += "pluie, ";
			query += "temp ";
			query += ") VALUES (?, ?, ?, ?, ?, ?, ?)";
			for( int i = 0; i < stations.length(); i++ ) {
				JSONObject o = null;
				try{ o = (JSONObject) stations.get(i); } catch (JSONException e ) {}
				// un champ absent est enregistré comme chaîne vide
				String[] values = new String[7];
				try{ values[0] = String.valueOf(o.getString("id")); } catch (JSONException e ) { values[0] = ""; }
				try{ values[1] = o.getString("libelle"); } catch (JSONException e ) { values[1] = ""; }
				try{ values[2] = o.getString("last_dh_utc"); } catch (JSONException e ) { values[2] = ""; }
				try{ values[3] = o.getString("last_vent_rafales"); } catch (JSONException e ) { values[3] = ""; }
				try{ values[4] = o.getString("last_vent_moyen"); } catch (JSONException e ) { values[4] = ""; }
				try{ values[5] = o.getString("last_pluie_1h"); } catch (JSONException e ) { values[5] = ""; }
				try{ values[6] = o.getString("last_temperature"); } catch (JSONException e ) { values[6] = ""; }
				database.execSQL(
					query, 
					values
				);
			}
			// If an insert throws, this COMMIT is skipped and closing the base rolls the delete back.
			database.execSQL("COMMIT;");
		} catch( SQLException e ) {
			Log.v("ICStationsDAO", "error while updating database : " + e);
		} finally {
			if( db != null ) try{ db.close(); } catch(Exception e2){};
			// Cleared whatever left the try, so a failed write does not leave the flag set.
			ICUtils.stationsBaseIsLocked = false;
		}
	}
	
	/**
	 * Adds or replaces a single station with only its id and label. If the new row conflicts on a
	 * unique key, SQLite's REPLACE deletes the old row first, so its stored readings are not
	 * carried over. Any unlisted columns left NULL come back as empty strings from getStations.
	 */
	public static void saveStation(ICStationConfig station, Context context) {
		synchronized (ICStationsDAO.class) {
			while( ICUtils.stationsBaseIsLocked ) {
				try { Thread.sleep(100); } catch (InterruptedException e) {}
			}
			ICUtils.stationsBaseIsLocked = true;
		}
		StationsQueriesLibrary db = null;
		try {
			db = new StationsQueriesLibrary(context);
			SQLiteDatabase database = db.getWritableDatabase();
			database.execSQL("BEGIN;");
			String query = "";
			query += "INSERT OR REPLACE INTO stations (";
			query += "id_station, ";
			query += "libelle ";
			query += ") VALUES (?, ?)";
			database.execSQL(
				query, 
				new String[]{station.getIdStation(), station.getLibelle()}
			);
			database.execSQL("COMMIT;");
		} catch( SQLException e ) {
			Log.v("ICStationsDAO", "error while updating database : " + e);
		} finally {
			if( db != null ) try{ db.close(); } catch(Exception e2){};
		}
		ICUtils.stationsBaseIsLocked = false;
	}
	
	/**
	 * Empties the table in its own transaction; unlike saveStations, nothing is inserted
	 * afterwards.
	 */
	public static void deleteStations(Context context) {
		synchronized (ICStationsDAO.class) {
			while( ICUtils.stationsBaseIsLocked ) {
				try { Thread.sleep(100); } catch (InterruptedException e) {}
			}
			ICUtils.stationsBaseIsLocked = true;
		}
		StationsQueriesLibrary db = null;
		try {
			db = new StationsQueriesLibrary(context);
			SQLiteDatabase database = db.getWritableDatabase();
			database.execSQL("BEGIN;");
			String query = "";
			query += "DELETE FROM stations";
			database.execSQL(
				query 
			);
			database.execSQL("COMMIT;");
		} catch( SQLException e ) {
			Log.v("ICStationsDAO", "error while updating database : " + e);
		} finally {
			if( db != null ) try{ db.close(); } catch(Exception e2){};
		}
		ICUtils.stationsBaseIsLocked = false;
	}
	
	/**
	 * Deletes the rows whose id_station equals the given id. String.valueOf binds a null id as the
	 * text "null" instead of failing.
	 */
	public static void deleteStation(Context context, String idStation) {
		synchronized (ICStationsDAO.class) {
			while( ICUtils.stationsBaseIsLocked ) {
				try { Thread.sleep(100); } catch (InterruptedException e) {}
			}
			ICUtils.stationsBaseIsLocked = true;
		}
		StationsQueriesLibrary db = null;
		try {
			db = new StationsQueriesLibrary(context);
			SQLiteDatabase database = db.getWritableDatabase();
			database.execSQL("BEGIN;");
			String query = "";
			query += "DELETE FROM stations WHERE id_station = ?";
			database.execSQL(
				query, 
				new String[]{
					String.valueOf(idStation)
				}
			);
			database.execSQL("COMMIT;");
		} catch( SQLException e ) {
			Log.v("ICStationsDAO", "error while updating database : " + e);
		} finally {
			if( db != null ) try{ db.close(); } catch(Exception e2){};
		}
		ICUtils.stationsBaseIsLocked = false;
	}
	
	
	/**
	 * @param context : context de l'activité
	 * @return ArrayList<ICStationConfig>
	 */
	public static ArrayList<ICStationConfig> getStations(Context context) {
		// Created before any query, so every path returns a non-null list: it is empty when the
		// table has no rows, and it holds the rows read so far if an SQLException stops the loop.
		ArrayList<ICStationConfig> liste = new ArrayList<ICStationConfig>();
		synchronized (ICStationsDAO.class) {
			while( ICUtils.stationsBaseIsLocked ) {
				try { Thread.sleep(100); } catch (InterruptedException e) {}
			}
			ICUtils.stationsBaseIsLocked = true;
		}
		StationsQueriesLibrary db = null;
		SQLiteDatabase database;
		Cursor zeCursor = null;
		try {
			db = new StationsQueriesLibrary(context);
			database = db.getReadableDatabase();
			// COALESCE maps NULL columns to '', so the setters never receive null. Rows come back
			// sorted by libelle ascending, for example "Brest" before "Nantes".
			String query = "SELECT ";
			query += "COALESCE(id_station, ''), ";
			query += "COALESCE(libelle, ''), ";
			query += "COALESCE(dh_utc, ''), ";
			query += "COALESCE(vent_rafales, ''), ";
			query += "COALESCE(vent_moyen, ''),  ";
			query += "COALESCE(pluie, ''), ";
			query += "COALESCE(temp,'') ";
			query += "FROM stations ";
			query += "ORDER BY libelle ASC";
			zeCursor = database.rawQuery(query , null);
			while (zeCursor.moveToNext()) {
				ICStationConfig station = new ICStationConfig();
				station.setIdStation(zeCursor.getString(0));
				station.setLibelle(zeCursor.getString(1));
				station.setDhUtc(zeCursor.getString(2));
				station.setVentRafales(zeCursor.getString(3));
				station.setVentMoyen(zeCursor.getString(4));
				station.setPluie(zeCursor.getString(5));
				station.setTemp(zeCursor.getString(6));
				liste.add(station);
			}
		} catch( SQLException e ) {
			Log.v("ICStationsDAO", "error while getting favoris : " + e);
		} finally {
			// The cursor is closed before the helper that owns its database.
			if( zeCursor != null ) zeCursor.close();
			if( db != null ) {
				try{ db.close(); } catch(Exception e2){};
			}
		}
		ICUtils.stationsBaseIsLocked = false;
		return liste;
	}
	
	/**
	 * @param id_station : identifiant de la station
	 * @param context : context de l'activité
	 * @return boolean
	 */
	public static boolean isFavoris(Context context, String id_station) {
		// The id is bound as a LIKE pattern, so '%' or '_' in it match any text or any single
		// character, and in SQLite ASCII letters match regardless of case. A single matching row
		// is enough to return true.
		boolean estFavoris = false;
		synchronized (ICStationsDAO.class) {
			while( ICUtils.stationsBaseIsLocked ) {
				try { Thread.sleep(100); } catch (InterruptedException e) {}
			}
			ICUtils.stationsBaseIsLocked = true;
		}
		StationsQueriesLibrary db = null;
		SQLiteDatabase database;
		Cursor zeCursor = null;
		try {
			db = new StationsQueriesLibrary(context);
			database = db.getReadableDatabase();
			String query = "SELECT ";
			query += "COALESCE(id_station, ''), ";
			query += "COALESCE(libelle, '') ";
			query += "FROM stations WHERE id_station like ? ";
			zeCursor = database.rawQuery(query , new String[]{ String.valueOf(id_station) });
			while (zeCursor.moveToNext()) {
				estFavoris = true;
			}
		} catch( SQLException e ) {
			Log.v("ICStationsDAO", "error while getting favoris : " + e);
		} finally {
			if( zeCursor != null ) zeCursor.close();
			if( db != null ) {
				try{ db.close(); } catch(Exception e2){};
			}
		}
		ICUtils.stationsBaseIsLocked = false;
		return estFavoris;
	}
	
}
