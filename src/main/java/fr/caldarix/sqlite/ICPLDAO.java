/*
 * Keeps a local SQLite copy of a list of photo entries and the users who liked them, in the tables
 * photos_live and like_photos_live, which are linked by like_photos_live.pl_id =
 * photos_live.id_pl. savePL replaces both tables from a JSON array, deletePL empties them, getPL
 * reads one page of photos ordered by date_prise descending, and getPLForId loads a single photo
 * together with its likes. All four methods share ICUtils.baseIsLocked as a hand-made lock. Each
 * one waits inside a block synchronized on ICUtils.class, polling every 100 ms until the flag is
 * false, then sets it, opens a new QueriesLibrary for that one call, closes it and clears the flag
 * again.
 */
package fr.caldarix.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fr.caldarix.models.ICPL;
import fr.caldarix.models.ICPLLike;
import fr.caldarix.utils.ICUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so callers of this class are coordinated through
 * ICUtils.baseIsLocked and nothing else.
 */
public class ICPLDAO {
	
	/**
	 * A utiliser après avoir récupéré un nouveau array de PL
	 * 
	 */
	public static void savePL(JSONArray arrayPL, final Context context) {
		
		// Starts as null so the finally block closes the helper only if its constructor actually
		// ran.
		QueriesLibrary queriesLibrary = null;
		
		// On attend que la base soit libérée
		synchronized (ICUtils.class) {
			// Because the monitor is held, checking the flag and setting it happen as one step, so
			// two callers cannot both see false and both take the flag. A waiter keeps the monitor
			// while it sleeps, so other callers block on the monitor instead of polling.
			while(ICUtils.baseIsLocked)
				try {
					final long sleepTime = 100;		
					// An interrupt is swallowed and the loop checks the flag again, so waiting
					// ends only when some holder clears the flag.
					Thread.sleep(sleepTime);
				} catch (final InterruptedException e) {}		
			ICUtils.baseIsLocked = true;
		}
		
		try {
			queriesLibrary = new QueriesLibrary(context);
			
			final SQLiteDatabase db = queriesLibrary.getWritableDatabase();
			
			// The delete and all photo and like rows go into a single transaction, so they become
			// visible together at COMMIT, and failed inserts keep the old rows.
			db.execSQL("BEGIN;");
			// Emptying both tables first means photos that are absent from the new array
			// disappear, and so do the likes attached to them.
			db.execSQL("DELETE FROM photos_live");
			db.execSQL("DELETE FROM like_photos_live");
			
			JSONObject jsonObject;
			String query;			
			
			// Pour chaque photo live
			for(int i = 0; i < arrayPL.length(); i++) {
				
				// Each element is expected to be a JSON object that describes one photo.
				try {jsonObject = (JSONObject) arrayPL.get(i);} catch (final JSONException e) {jsonObject = null;}
				
				/*
				 * 0: id
				 * 1: type
				 * 2: id_obs
				 * 3: titre
				 * 4: lieu
				 * 5: date_prise (dh_prise)
				 * 6: departement
				 * 7: photo_url
				 * 8: latitude
				 * 9: longitude
				 * 10: altitude
				 * 11: pseudo
				 * 12: evaluation
				 * 13: nb_evaluations
				 * 14: nb_likes (likes.count)
				 * 15: description
				 * 16: appareil (exif)
				 * 17: iso (exif)
				 * 18: focale (exif)
				 * 19: exposition (exif)
				 * 20: ouverture (exif)
				 * 21: has_liked (likes)				 
				 */
				String[] selectionArgs = new String[22];
				
				// With OR REPLACE, a row that clashes with an existing row on a unique constraint
				// overwrites it, so if two elements in the array collide, the later one wins.
				query = "INSERT OR REPLACE INTO photos_live (";
				query = query + "id_pl, ";
				query = query + "type, ";
				query = query + "id_obs, ";
				query = query + "titre, ";
				query = query + "lieu, ";
				query = query + "date_prise, ";
				query = query + "departement, ";
				query = query + "photo_url, ";
				query = query + "latitude, ";
				query = query + "longitude, ";
				query = query + "altitude, ";				
				query = query + "pseudo, ";
				query = query + "evaluation, ";
				query = query + "nb_evaluations, ";
				query = query + "nb_likes, ";
				query = query + "description, ";
				query = query + "appareil, ";
				query = query + "iso, ";
				query = query + "focale, ";
				query = query + "exposition, ";
				query = query + "ouverture, ";
				query = query + "has_liked ";
				// The 22 placeholders bind to selectionArgs positions 0 to 21 in the order of the
				// mapping above. Adding a column means changing the column list, the placeholder
				// count and the array size together.
				query = query + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				
				// A missing or mistyped field is stored as an empty string, so one bad field does
				// not stop the photo from being inserted.
				try {selectionArgs[0] = String.valueOf(jsonObject.getInt("id"));} catch (final JSONException e) {selectionArgs[0] = "";}
				try {selectionArgs[1] = jsonObject.getString("type");} catch (final JSONException e) {selectionArgs[1] = "";}
				try {selectionArgs[2] = String.valueOf(jsonObject.getInt("id_obs"));} catch (final JSONException e) {selectionArgs[2] = "";}
				try {selectionArgs[3] = jsonObject.getString("titre");} catch (final JSONException e) {selectionArgs[3] = "";}
				try {selectionArgs[4] = jsonObject.getString("lieu");} catch (final JSONException e) {selectionArgs[4] = "";}
				try {selectionArgs[5] = jsonObject.getString("dh_prise");} catch (final JSONException e) {selectionArgs[5] = "";}
				try {selectionArgs[6] = jsonObject.getString("departement");} catch (final JSONException e) {selectionArgs[6] = "";}
				try {selectionArgs[7] = jsonObject.getString("photo_url");} catch (final JSONException e) {selectionArgs[7] = "";}
				// Doubles are bound as text, for example 45.76 becomes "45.76".
				try {selectionArgs[8] = String.valueOf(jsonObject.getDouble("latitude"));} catch (final JSONException e) {selectionArgs[8] = "";}
				try {selectionArgs[9] = String.valueOf(jsonObject.getDouble("longitude"));} catch (final JSONException e) {selectionArgs[9] = "";}
				try {selectionArgs[10] = String.valueOf(jsonObject.getDouble("altitude"));} catch (final JSONException e) {selectionArgs[10] = "";}
				try {selectionArgs[11] = jsonObject.getString("pseudo");} catch (final JSONException e) {selectionArgs[11] = "";}
				try {selectionArgs[12] = String.valueOf(jsonObject.getInt("evaluation"));} catch (final JSONException e) {selectionArgs[12] = "";}
				try {selectionArgs[13] = String.valueOf(jsonObject.getInt("nb_evaluations"));} catch (final JSONException e) {selectionArgs[13] = "";}
				// The like count is read from the nested likes object, so if that object is
				// missing, nb_likes becomes "".
				try {selectionArgs[14] = String.valueOf(jsonObject.getJSONObject("likes").getInt("count"));} catch (final JSONException e) {selectionArgs[14] = "";}
				try {selectionArgs[15] = jsonObject.getString("description");} catch (final JSONException e) {selectionArgs[15] = "";}
				
				JSONObject jsonObjectIntern;
				// exif is optional. When it is absent, all five camera columns are filled with
				// empty strings by the else branch.
				try {jsonObjectIntern = jsonObject.getJSONObject("exif");} catch (final JSONException e) {jsonObjectIntern = null;}
				
				if(jsonObjectIntern != null) {
					
					try {selectionArgs[16] = jsonObjectIntern.getString("appareil");} catch (final JSONException e) {selectionArgs[16] = "";}	
					try {selectionArgs[17] = jsonObjectIntern.getString("iso");} catch (final JSONException e) {selectionArgs[17] = "";}
					try {selectionArgs[18] = jsonObjectIntern.getString("focale");} catch (final JSONException e) {selectionArgs[18] = "";}
					try {selectionArgs[19] = jsonObjectIntern.getString("exposition");} catch (final JSONException e) {selectionArgs[19] = "";}
					try {selectionArgs[20] = jsonObjectIntern.getString("ouverture");} catch (final JSONException e) {selectionArgs[20] = "";}
					
				} else {
					
					selectionArgs[16] = "";	
					selectionArgs[17] = "";
					selectionArgs[18] = "";
					selectionArgs[19] = "";
					selectionArgs[20] = "";
					
				}
				
				// The variable is reused for the likes object, and whether it is null here also
				// decides, further down, whether the list of liking users is read.
				try {jsonObjectIntern = jsonObject.getJSONObject("likes");} catch (final JSONException e) {jsonObjectIntern = null;}
				
				if(jsonObjectIntern != null) {
					
					// The boolean is stored as "1" or "0", and getPL and getPLForId turn it back
					// into a boolean with getInt(21) == 1. A missing value counts as not liked.
					try {selectionArgs[21] = String.valueOf(jsonObjectIntern.getBoolean("has_liked") ? "1" : "0");} catch (final JSONException e) {selectionArgs[21] = "0";}	
					
				} else selectionArgs[21] = "0";
				
				// The photo row is written before its like rows.
				db.execSQL(query, selectionArgs);		
				
				if(jsonObjectIntern != null) {
					
					JSONArray jsonArrayIntern;
					// Reads likes.users. A photo that has a likes object but no users array gets
					// no like rows.
					try {jsonArrayIntern = jsonObject.getJSONObject("likes").getJSONArray("users");} catch (final JSONException e) {jsonArrayIntern = null;}
					
					if(jsonArrayIntern != null)
						for(int j = 0; j < jsonArrayIntern.length(); j++) {
							
							// Overwrites the likes object variable, which is safe because the
							// check above has already used it.
							try {jsonObjectIntern = (JSONObject) jsonArrayIntern.get(j);} catch (final JSONException e) {jsonObjectIntern = null;}
							
							// A fresh 4-slot array replaces the 22-slot one, which has already
							// been bound and executed for this photo.
							selectionArgs = new String[4];
							// pl_id is copied from the parent photo's id, and this is what
							// getPLForId's WHERE pl_id = ? matches on.
							try {selectionArgs[0] = String.valueOf(jsonObject.getInt("id"));} catch (final JSONException e) {selectionArgs[0] = "";}
							try {selectionArgs[1] = String.valueOf(jsonObjectIntern.getInt("id"));} catch (final JSONException e) {selectionArgs[1] = "";}
							try {selectionArgs[2] = jsonObjectIntern.getString("photo");} catch (final JSONException e) {selectionArgs[2] = "";}
							try {selectionArgs[3] = jsonObjectIntern.getString("pseudo");} catch (final JSONException e) {selectionArgs[3] = "";}
							
							// The query is rebuilt for each user because the query variable was
							// left holding the photo insert.
							query = "INSERT OR REPLACE INTO like_photos_live (";
							query = query + "pl_id, ";
							query = query + "id_compte, ";
							query = query + "photo, ";
							query = query + "pseudo ";
							query = query + ") VALUES (?, ?, ?, ?) ";							
							
							db.execSQL(query, selectionArgs);
							
						}
					
				}
				
			}
			
			// COMMIT runs only after every insert has run without throwing.
			db.execSQL("COMMIT;");
			
		} catch(final SQLException e) {
			
			// Errors are only logged at verbose level, and the caller receives no sign that the
			// save failed.
			Log.v("ICPLDAO", "error while updating database : " + e);
            
        } finally {
        	
        	if(queriesLibrary != null)
        		try {
        			// Failures while closing are ignored so that the flag is still cleared
        			// afterwards.
        			queriesLibrary.close();
				} catch (final Exception e) {}
        	
        	// Cleared whatever left the try, so later callers do not keep looping.
        	ICUtils.baseIsLocked = false;
        	
        }
		
	}
	
	/**
	 * Empties both tables inside one transaction, waiting on the same flag as the other methods.
	 */
	public static void deletePL(final Context context) {
		
		QueriesLibrary queriesLibrary = null;
		
		// On attend que la base soit libérée
		synchronized (ICUtils.class) {
			// This is the same wait-then-take sequence as in savePL.
			while(ICUtils.baseIsLocked)
				try {
					final long sleepTime = 100;		
					Thread.sleep(sleepTime);
				} catch (final InterruptedException e) {}		
			ICUtils.baseIsLocked = true;
		}
		
		try {
			queriesLibrary = new QueriesLibrary(context);			
			final SQLiteDatabase db = queriesLibrary.getWritableDatabase();
			
			// Both deletes take effect together at COMMIT.
			db.execSQL("BEGIN;");
			db.execSQL("DELETE FROM photos_live");
			db.execSQL("DELETE FROM like_photos_live");
			db.execSQL("COMMIT;");
			
		} catch(final SQLException e) {
			
			Log.v("ICPLDAO", "error while updating database : " + e);
            
        } finally {
        	
        	if(queriesLibrary != null)
        		try {
        			queriesLibrary.close();
        		} catch (final Exception e) {}
        	
        }
		
		// The flag is cleared only after the finally block, so the lock is released after the
		// helper has been closed.
		ICUtils.baseIsLocked = false;
		
	}
	
	/**
	 * Returns up to count photos, skipping the first offset, without their likes. If there are no
	 * rows, or a logged SQLException occurs, the list is empty or partly filled.
	 */
	public static ArrayList<ICPL> getPL(final int offset, final int count, final Context context) {
		
		final ArrayList<ICPL> arrayPL = new ArrayList<ICPL>();
		
		QueriesLibrary queriesLibrary = null;
		Cursor cursor = null;
		
		// On attend que la base soit libérée
		synchronized (ICUtils.class) {
			// This is the same polling wait as in savePL. Reads take the flag too, so they never
			// overlap a save or a delete.
			while(ICUtils.baseIsLocked)
				try {
					final long sleepTime = 100;		
					Thread.sleep(sleepTime);
				} catch (final InterruptedException e) {}		
			ICUtils.baseIsLocked = true;
		}
		
		try {
			queriesLibrary = new QueriesLibrary(context);			
			// Only reading is done here, so a readable handle is enough.
			final SQLiteDatabase db = queriesLibrary.getReadableDatabase();
			
			String query = "SELECT ";
			// COALESCE turns NULL columns into 0 or '', so the setters below never receive a null
			// string.
			query = query + "COALESCE(id_pl, 0), ";
			query = query + "COALESCE(type, ''), ";
			query = query + "COALESCE(id_obs, 0), ";
			query = query + "COALESCE(titre, ''), ";
			query = query + "COALESCE(lieu, ''), ";
			query = query + "COALESCE(date_prise, ''), ";
			query = query + "COALESCE(departement, ''), ";
			query = query + "COALESCE(photo_url, ''), ";
			query = query + "COALESCE(latitude, 0), ";
			query = query + "COALESCE(longitude, 0), ";
			query = query + "COALESCE(altitude, 0), ";
			query = query + "COALESCE(pseudo, ''), ";
			query = query + "COALESCE(evaluation, 0), ";
			query = query + "COALESCE(nb_evaluations, 0), ";
			query = query + "COALESCE(nb_likes, 0), ";
			query = query + "COALESCE(description, ''), ";
			query = query + "COALESCE(appareil, ''), ";
			query = query + "COALESCE(iso, ''), ";
			query = query + "COALESCE(focale, ''), ";
			query = query + "COALESCE(exposition, ''), ";
			query = query + "COALESCE(ouverture, ''), ";
			query = query + "COALESCE(has_liked, 0) ";
			query = query + "FROM photos_live ";
			// LIMIT ?, ? takes the offset first and then the count. For example, offset 20 and
			// count 10 return the 21st to 30th rows in descending date_prise order.
			query = query + "ORDER BY date_prise DESC LIMIT ?, ?";
			
			// offset and count are bound as strings in the same order as the LIMIT placeholders.
			cursor = db.rawQuery(query, new String[]{String.valueOf(offset), String.valueOf(count)});
			
			ICPL onePL;
			
			/*
			 * 0: id
			 * 1: type
			 * 2: id_obs
			 * 3: titre
			 * 4: lieu
			 * 5: date_prise (dh_prise)
			 * 6: departement
			 * 7: photo_url
			 * 8: latitude
			 * 9: longitude
			 * 10: altitude
			 * 11: pseudo
			 * 12: evaluation
			 * 13: nb_evaluations
			 * 14: nb_likes
			 * 15: description
			 * 16: appareil (exif)
			 * 17: iso (exif)
			 * 18: focale (exif)
			 * 19: exposition (exif)
			 * 20: ouverture (exif)
			 * 21: has_liked				 
			 */
            
			while (cursor.moveToNext()) {
				
				// A new ICPL is built for each row, so the objects in the list are independent of
				// each other.
				onePL = new ICPL();				
				onePL.setIdPL(cursor.getInt(0));
				onePL.setType(cursor.getString(1));
				onePL.setIdObs(cursor.getInt(2));
				onePL.setTitre(cursor.getString(3));
				onePL.setLieu(cursor.getString(4));
				onePL.setDatePrise(cursor.getString(5));
				onePL.setDepartement(cursor.getString(6));
				onePL.setPhotoUrl(cursor.getString(7));
				onePL.setLatitude(cursor.getDouble(8));
				onePL.setLongitude(cursor.getDouble(9));
				// altitude is read with getInt, so a stored 312.7 comes back as 312.
				onePL.setAltitude(cursor.getInt(10));
				onePL.setPseudo(cursor.getString(11));
				onePL.setEvaluation(cursor.getInt(12));
				onePL.setNbEvaluations(cursor.getInt(13));
				onePL.setNbLikes(cursor.getInt(14));
				onePL.setDescription(cursor.getString(15));
				onePL.setAppareil(cursor.getString(16));
				onePL.setIso(cursor.getString(17));
				onePL.setFocale(cursor.getString(18));
				onePL.setExposition(cursor.getString(19));
				onePL.setOuverture(cursor.getString(20));
				// Only a stored 1 means liked, and any other value gives false.
				onePL.setHasLiked(cursor.getInt(21) == 1);
				
				arrayPL.add(onePL);
				
            }
			
		} catch(final SQLException e) {
			
			Log.v("ICPLDAO", "error while getting favoris : " + e);
            
        } finally {
        	
        	// The cursor is closed before the helper that owns the database.
        	if(cursor != null)
        		cursor.close();
        	
        	if(queriesLibrary != null)
        		try {
        			queriesLibrary.close();
				} catch (final Exception e) {}
        	
        }
		
		// The flag is cleared after cleanup and before the list is returned.
		ICUtils.baseIsLocked = false;
		
		return arrayPL;
		
	}
	
	/**
	 * Looks up one photo by id_pl and fills its likes list from like_photos_live.
	 */
	public static ICPL getPLForId(final int plId, final Context context) {
		
		// This object is returned as it is, with default values, when no photo row matches plId.
		ICPL onePL = new ICPL();
		
		QueriesLibrary queriesLibrary = null;
		Cursor cursorPL = null;
		Cursor cursorLikes = null;
		
		// On attend que la base soit libérée
		synchronized (ICUtils.class) {
			// This is the same polling wait as the other methods.
			while(ICUtils.baseIsLocked)
				try {
					final long sleepTime = 100;		
					Thread.sleep(sleepTime);
				} catch (final InterruptedException e) {}		
			ICUtils.baseIsLocked = true;
		}
		
		try {
			queriesLibrary = new QueriesLibrary(context);			
			final SQLiteDatabase db = queriesLibrary.getReadableDatabase();
			
			String query = "SELECT ";
			query = query + "COALESCE(id_pl, 0), ";
			query = query + "COALESCE(type, ''), ";
			query = query + "COALESCE(id_obs, 0), ";
			query = query + "COALESCE(titre, ''), ";
			query = query + "COALESCE(lieu, ''), ";
			query = query + "COALESCE(date_prise, ''), ";
			query = query + "COALESCE(departement, ''), ";
			query = query + "COALESCE(photo_url, ''), ";
			query = query + "COALESCE(latitude, 0), ";
			query = query + "COALESCE(longitude, 0), ";
			query = query + "COALESCE(altitude, 0), ";
			query = query + "COALESCE(pseudo, ''), ";
			query = query + "COALESCE(evaluation, 0), ";
			query = query + "COALESCE(nb_evaluations, 0), ";
			query = query + "COALESCE(nb_likes, 0), ";
			query = query + "COALESCE(description, ''), ";
			query = query + "COALESCE(appareil, ''), ";
			query = query + "COALESCE(iso, ''), ";
			query = query + "COALESCE(focale, ''), ";
			query = query + "COALESCE(exposition, ''), ";
			query = query + "COALESCE(ouverture, ''), ";
			query = query + "COALESCE(has_liked, 0) ";
			// Filtering on id_pl normally matches at most one row, so the ORDER BY matters only if
			// several rows share the id.
			query = query + "FROM photos_live WHERE id_pl = ? ";
			query = query + "ORDER BY date_prise DESC";
			
			cursorPL = db.rawQuery(query, new String[]{String.valueOf(plId)});
			
			/*
			 * 0: id
			 * 1: type
			 * 2: id_obs
			 * 3: titre
			 * 4: lieu
			 * 5: date_prise (dh_prise)
			 * 6: departement
			 * 7: photo_url
			 * 8: latitude
			 * 9: longitude
			 * 10: altitude
			 * 11: pseudo
			 * 12: evaluation
			 * 13: nb_evaluations
			 * 14: nb_likes
			 * 15: description
			 * 16: appareil (exif)
			 * 17: iso (exif)
			 * 18: focale (exif)
			 * 19: exposition (exif)
			 * 20: ouverture (exif)
			 * 21: has_liked				 
			 */
            
			while (cursorPL.moveToNext()) {			
				
				onePL = new ICPL();				
				onePL.setIdPL(cursorPL.getInt(0));
				onePL.setType(cursorPL.getString(1));
				onePL.setIdObs(cursorPL.getInt(2));
				onePL.setTitre(cursorPL.getString(3));
				onePL.setLieu(cursorPL.getString(4));
				onePL.setDatePrise(cursorPL.getString(5));
				onePL.setDepartement(cursorPL.getString(6));
				onePL.setPhotoUrl(cursorPL.getString(7));
				onePL.setLatitude(cursorPL.getDouble(8));
				onePL.setLongitude(cursorPL.getDouble(9));
				onePL.setAltitude(cursorPL.getInt(10));
				onePL.setPseudo(cursorPL.getString(11));
				onePL.setEvaluation(cursorPL.getInt(12));
				onePL.setNbEvaluations(cursorPL.getInt(13));
				onePL.setNbLikes(cursorPL.getInt(14));
				onePL.setDescription(cursorPL.getString(15));
				onePL.setAppareil(cursorPL.getString(16));
				onePL.setIso(cursorPL.getString(17));
				onePL.setFocale(cursorPL.getString(18));
				onePL.setExposition(cursorPL.getString(19));
				onePL.setOuverture(cursorPL.getString(20));
				onePL.setHasLiked(cursorPL.getInt(21) == 1);
				
            }
			
			ICPLLike oneLike;
			
			// This query runs even when no photo row was found, in which case any likes are
			// attached to the default object.
			query = "SELECT ";
			query = query + "COALESCE(pl_id, 0), ";
			query = query + "COALESCE(id_compte, 0), ";
			query = query + "COALESCE(photo, ''), ";
			query = query + "COALESCE(pseudo, '') ";
			query = query + "FROM like_photos_live WHERE pl_id = ? ";
			
			// Likes are matched through the pl_id value that savePL copied from the photo's id.
			cursorLikes = db.rawQuery(query, new String[]{String.valueOf(plId)});
			
			/*
			 * 0: pl id
			 * 1: id compte
			 * 2: photo
			 * 3: pseudo				 
			 */
            
			while (cursorLikes.moveToNext()) {			
				
				oneLike = new ICPLLike();				
				// Column 0 is not read because it always equals plId, given the WHERE clause.
				oneLike.setIdCompte(cursorLikes.getInt(1));
				oneLike.setPhoto(cursorLikes.getString(2));
				oneLike.setPseudo(cursorLikes.getString(3));
				
				// Each like is appended to the list held by the ICPL that is returned.
				onePL.getArrayOfLikes().add(oneLike);
			
			}
			
		} catch(final SQLException e) {
			
			Log.v("ICPLDAO", "error while getting favoris : " + e);
            
        } finally {
        	
        	// Both cursors are closed separately, and either one may still be null if an earlier
        	// step failed.
        	if(cursorPL != null)
        		cursorPL.close();
        	
        	if(cursorLikes != null)
        		cursorLikes.close();
        	
        	if(queriesLibrary != null)
        		try {
        			queriesLibrary.close();
				} catch (final Exception e) {}
        	
        }
		
		// Clearing the flag here lets waiting callers continue.
		ICUtils.baseIsLocked = false;
		
		// Returns the filled photo, or the default one when no row matched.
		return onePL;
		
	}

}
