/*
 * Keeps a local SQLite copy of news items and their comments. saveActus replaces both tables from
 * a JSON array, deleteActus empties them, and getActuForId and getActus read rows back into ICActu
 * objects, each with its list of ICActuCommentaire. Every method first waits for and takes the
 * shared ICUtils.baseIsLocked flag, then opens a QueriesLibrary, closes it and clears the flag, so
 * these calls do not overlap one another. A comment row belongs to a news row when its actu_id
 * equals that row's id_actu. Reads list comments by descending date value.
 */
package fr.caldarix.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fr.caldarix.models.ICActu;
import fr.caldarix.models.ICActuCommentaire;
import fr.caldarix.utils.ICUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 // DAO for the news (actualites) and their comments stored in the local database

public class ICActuDAO {

	/**
	 * Replaces the whole stored feed with the contents of iJsonArray: both tables are emptied,
	 * then each element is inserted along with its comments. A SQLException is only logged, so the
	 * caller gets no sign that the save failed.
	 */
	public static void saveActus(JSONArray iJsonArray, Context iContext) {
		QueriesLibrary database = null;
		try {
			// Checking and setting the flag inside one synchronized block means only one caller
			// can see it clear and take it. Others poll every 100 ms while holding the monitor
			// until the owner clears the flag outside any lock.
			synchronized (ICUtils.class) {
				// An interrupt is swallowed, so a waiting thread keeps polling until the flag is
				// cleared.
				while (ICUtils.baseIsLocked) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				ICUtils.baseIsLocked = true;
			}
			database = new QueriesLibrary(iContext);
			SQLiteDatabase lDatabase = database.getWritableDatabase();
			// The delete and all inserts of the loop go into a single transaction that ends with the
			// COMMIT after the loop, so failed inserts keep the old rows.
			lDatabase.execSQL("BEGIN;");
			lDatabase.execSQL("DELETE FROM actualites");
			lDatabase.execSQL("DELETE FROM actualites_commentaires");
		
			// Each element becomes one actualites row, followed by its comment rows when its
			// nb_commentaires is above zero.
			for (int i = 0 ; i < iJsonArray.length() ; i++) {
				JSONObject lJsonActu = null;
				try {
					lJsonActu = (JSONObject) iJsonArray.get(i);
				} catch (JSONException e1) { ; }
				
				// Requete d'insertion de l'actualite
				String sqlQuery = "";
				// With OR REPLACE, a row that breaks a uniqueness constraint of the table replaces
				// the stored row instead of aborting the statement.
				sqlQuery += "INSERT OR REPLACE INTO actualites (";
				sqlQuery += "id_actu, ";
				sqlQuery += "titre, ";
				sqlQuery += "categorie, ";
				sqlQuery += "categorie_libelle, ";
				sqlQuery += "date_pub, ";
				sqlQuery += "extrait, ";
				sqlQuery += "image, ";
				sqlQuery += "date_modification, ";
				sqlQuery += "contenu, ";
				sqlQuery += "id_compte, ";
				sqlQuery += "auteur, ";
				sqlQuery += "profile_picture, ";
				sqlQuery += "nb_commentaires, ";
				sqlQuery += "permalink ";
				sqlQuery += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				
				// Stays 0 when the key is missing or not numeric, which skips the comment block
				// below.
				int nb_commentaires	= 0;
				
				// Un champ absent est enregistre comme chaine vide
				String[] lActuValues = new String[14];
				try { lActuValues[0] = String.valueOf(lJsonActu.getInt("id")); } catch (JSONException e) { lActuValues[0] = ""; }
				try { lActuValues[1] = lJsonActu.getString("titre"); } catch (JSONException e) { lActuValues[1] = ""; }
				try { lActuValues[2] = lJsonActu.getString("categorie"); } catch (JSONException e) { lActuValues[2] = ""; }
				try { lActuValues[3] = lJsonActu.getString("categorie_libelle"); } catch (JSONException e) { lActuValues[3] = ""; }
				try { lActuValues[4] = lJsonActu.getString("dh_pub"); } catch (JSONException e) { lActuValues[4] = ""; }
				try { lActuValues[5] = lJsonActu.getString("extrait"); } catch (JSONException e) { lActuValues[5] = ""; }
				try { lActuValues[6] = lJsonActu.getString("image"); } catch (JSONException e) { lActuValues[6] = ""; }
				try { lActuValues[7] = lJsonActu.getString("dh_modification"); } catch (JSONException e) { lActuValues[7] = ""; }
				try { lActuValues[8] = lJsonActu.getString("content"); } catch (JSONException e) { lActuValues[8] = ""; }
				try { lActuValues[9] = String.valueOf(lJsonActu.getInt("id_compte")); } catch (JSONException e) { lActuValues[9] = ""; }
				try { lActuValues[10] = lJsonActu.getString("auteur"); } catch (JSONException e) { lActuValues[10] = ""; }
				try { lActuValues[11] = lJsonActu.getString("profile_picture"); } catch (JSONException e) { lActuValues[11] = ""; }
				try { lActuValues[12] = String.valueOf(lJsonActu.getInt("nb_commentaires")); } catch (JSONException e) { lActuValues[12] = ""; }
				try { lActuValues[13] = lJsonActu.getString("permalink"); } catch (JSONException e) { lActuValues[13] = ""; }
				
				// The 14 strings are bound in order to the ? placeholders, so the indexes of
				// lActuValues must follow the column list above.
				lDatabase.execSQL(sqlQuery, lActuValues);
			
			
				// Recuperation des données
				try {
					// Read again as an int, because only the JSON count decides whether comments
					// are inserted. An item with a comment array but a count of 0 stores no
					// comments.
					nb_commentaires	= lJsonActu.getInt("nb_commentaires");
				}
				catch (JSONException e) { ; }
				
				// Insertion des commentaires de l'actualite
				if (nb_commentaires > 0) {
					JSONArray lJsonComments = null;
					try {
						// A missing or non-array "commentaires" leaves lJsonComments null, and the
						// loop condition below then runs no iterations.
						lJsonComments = lJsonActu.getJSONArray("commentaires");
					} 
					catch (JSONException e){ ; }
					
					
					// Requete d'insertion d'un commentaire
					sqlQuery = "";
					// Built once per news item and reused for every comment of that item.
					sqlQuery += "INSERT OR REPLACE INTO actualites_commentaires (";
					sqlQuery += "actu_id, ";
					sqlQuery += "id_compte, ";
					sqlQuery += "pseudo, ";
					sqlQuery += "date, ";
					sqlQuery += "contenu, ";
					sqlQuery += "profile_picture ";
					sqlQuery += ") VALUES (?, ?, ?, ?, ?, ?) ";
					
					// The null check sits in the loop condition, so a missing array and an empty
					// one both insert nothing.
					for (int j = 0 ; lJsonComments != null && j < lJsonComments.length() ; j++) {
						JSONObject lJsonComment = null;
						try {
							lJsonComment = (JSONObject) lJsonComments.get(j);
						} 
						catch (JSONException e){ ; }
						
						
						// Recuperation des données
						String[] lCommentValues = new String[6];
						// Every comment gets the parent news id in actu_id, the link that the read
						// methods query on.
						try { lCommentValues[0] = String.valueOf(lJsonActu.getInt("id")); } catch (JSONException e) { lCommentValues[0] = ""; }
						try { lCommentValues[1] = String.valueOf(lJsonComment.getInt("id_compte")); } catch (JSONException e) { lCommentValues[1] = ""; }
						try { lCommentValues[2] = lJsonComment.getString("pseudo"); } catch (JSONException e) { lCommentValues[2] = ""; }
						try { lCommentValues[3] = lJsonComment.getString("dh"); } catch (JSONException e) { lCommentValues[3] = ""; }
						try { lCommentValues[4] = lJsonComment.getString("commentaire"); } catch (JSONException e) { lCommentValues[4] = ""; }
						try { lCommentValues[5] = lJsonComment.getString("profile_picture"); } catch (JSONException e) { lCommentValues[5] = ""; }
						// Bound in the same order as the six columns named in the query.
						lDatabase.execSQL(sqlQuery, lCommentValues);
					}
				}
		
		
			}
			// Only reached when no SQLException was thrown, so the deletes and inserts become
			// visible together.
			lDatabase.execSQL("COMMIT;");
		} 
		catch (SQLException e) { 
			// The failure is logged at verbose level and the method returns normally.
			Log.v("ICActuDAO", "error while updating database : "+e);
		}
		finally {
			if (database != null) {
				try {
					database.close();
				} catch (Exception e1) {}
			}
			// The flag is cleared in the finally block, whatever left the try.
			ICUtils.baseIsLocked = false;
		}
	}
	
	/**
	 * Empties both tables in one transaction, waiting for and taking the same flag as the other
	 * methods.
	 */
	public static void deleteActus (Context iContext) {
		QueriesLibrary database = null;
		try {
			synchronized (ICUtils.class) {
				while (ICUtils.baseIsLocked) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				ICUtils.baseIsLocked = true;
			}
			database = new QueriesLibrary(iContext);
			SQLiteDatabase lDatabase = database.getWritableDatabase();
			// Grouping both deletes means a failure on the second leaves the first uncommitted.
			lDatabase.execSQL("BEGIN;");
			String sqlQuery = "DELETE FROM actualites"; 
			lDatabase.execSQL(sqlQuery);
			sqlQuery = "DELETE FROM actualites_commentaires"; 
			lDatabase.execSQL(sqlQuery);
			lDatabase.execSQL("COMMIT;");
		}
		catch (SQLException e) {
			Log.v("ICLayersDAO", "error while updating database : "+e);
		}
		finally {
			if (database != null) {
				try {
					database.close();
				} catch (Exception e1) {}
			}
		}
		// Clears the flag taken above once the database has been closed, letting waiting calls
		// proceed.
		ICUtils.baseIsLocked = false;
	}
	
	/**
	 * Loads the news item with id_actu equal to iIdActu, plus its comments. When no row matches,
	 * the ICActu built at the start is returned, with only those comments whose actu_id equals
	 * that object's id.
	 */
	public static ICActu getActuForId(int iIdActu, Context iContext) {
		ICActu result = new ICActu();
		Cursor cursor	= null;
		QueriesLibrary database = null;
		Cursor cursorArray = null;
		

		try {
			synchronized (ICUtils.class) {
				while (ICUtils.baseIsLocked) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				ICUtils.baseIsLocked = true;
			}
			database = new QueriesLibrary(iContext);
			SQLiteDatabase lDatabase = database.getReadableDatabase();
			
			String sqlQuery = "";
			sqlQuery += "SELECT ";
			// COALESCE turns NULL columns into 0 or '', so the getters below receive values
			// instead of nulls.
			sqlQuery += "COALESCE(id_actu, 0), ";
			sqlQuery += "COALESCE(titre, ''), ";
			sqlQuery += "COALESCE(categorie, ''), ";
			sqlQuery += "COALESCE(categorie_libelle, ''), ";
			sqlQuery += "COALESCE(date_pub, ''), ";
			sqlQuery += "COALESCE(extrait, ''), ";
			sqlQuery += "COALESCE(image, ''), ";
			sqlQuery += "COALESCE(date_modification, ''), ";
			sqlQuery += "COALESCE(contenu, ''), ";
			sqlQuery += "COALESCE(id_compte, 0), ";
			sqlQuery += "COALESCE(auteur, ''), ";
			sqlQuery += "COALESCE(profile_picture, ''), ";
			sqlQuery += "COALESCE(permalink, '') ";
			sqlQuery += "FROM actualites "; 
			sqlQuery += " WHERE id_actu = ?";
			cursor = lDatabase.rawQuery(sqlQuery, new String[] {String.valueOf(iIdActu)});
			
			// When several rows match, each one replaces result and the last row read is kept.
			while (cursor.moveToNext()) {
				result = new ICActu();
				
				result.setIdActu(cursor.getInt(0));
				result.setTitre(cursor.getString(1));
				result.setCategorie(cursor.getString(2));
				result.setCategorieLibelle(cursor.getString(3));
				result.setDatePub(cursor.getString(4));
				result.setExtrait(cursor.getString(5));
				result.setImage(cursor.getString(6));
				result.setDateModification(cursor.getString(7));
				result.setContenu(cursor.getString(8));
				result.setIdCompte(cursor.getInt(9));
				result.setAuteur(cursor.getString(10));
				result.setProfilePicture(cursor.getString(11));
				result.setPermalink(cursor.getString(12));
				
			}
			
			sqlQuery = "";
			sqlQuery += "SELECT ";
			sqlQuery += "COALESCE(id_compte, 0), ";
			sqlQuery += "COALESCE(pseudo, ''), ";
			sqlQuery += "COALESCE(date,''), ";
			sqlQuery += "COALESCE(contenu,''), ";
			sqlQuery += "COALESCE(profile_picture,'') ";
			sqlQuery += "FROM actualites_commentaires "; 
			sqlQuery += "WHERE actu_id = ? ";
			sqlQuery += "ORDER BY date DESC";
			
			ICActuCommentaire lCommentaire = null;
			
				// The comment lookup uses the id read from the row (or the default object's id),
				// not iIdActu directly.
				cursorArray = lDatabase.rawQuery(sqlQuery, new String[] {String.valueOf(result.getIdActu())});
				while (cursorArray.moveToNext()) {
					lCommentaire = new ICActuCommentaire();
					
					lCommentaire.setIdCompte(cursorArray.getInt(0));
					lCommentaire.setPseudo(cursorArray.getString(1));
					lCommentaire.setDate(cursorArray.getString(2));
					lCommentaire.setContenu(cursorArray.getString(3));
					lCommentaire.setProfilePicture(cursorArray.getString(4));
					
					result.getArrayOfCommentaires().add(lCommentaire);
				}
			
				
		} 
		catch (SQLException e) {
			// Errors are logged and whatever was loaded so far is returned.
			Log.v("ICLayersDAO", "error while getting favoris : "+e);
		}
		finally {
			// Both cursors and the database are closed here even when a query threw.
			if (cursor != null) {
				cursor.close();
			}
			if (cursorArray != null) {
				cursorArray.close();
			}
			if (database != null) {
				try {
					database.close();
				} catch (Exception e) {
				}
			}
		}
		// The flag is cleared after the cleanup, and then result is returned.
		ICUtils.baseIsLocked = false;
		
		return result;
	}
	
	/**
	 * Returns one page of news items, newest date_pub first, each with its comments loaded.
	 */
	public static ArrayList<ICActu> getActus(int iDebut, int iFin, Context iContext) {
		ArrayList<ICActu> result = new ArrayList<ICActu>();
		Cursor cursor = null;
		QueriesLibrary database = null;
		Cursor cursorArray = null;
		

		try {
			synchronized (ICUtils.class) {
				while (ICUtils.baseIsLocked) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				ICUtils.baseIsLocked = true;
			}
			database = new QueriesLibrary(iContext);
			SQLiteDatabase lDatabase = database.getReadableDatabase();
			
			String sqlQuery = "";
			sqlQuery += "SELECT ";
			sqlQuery += "COALESCE(id_actu, 0), ";
			sqlQuery += "COALESCE(titre, ''), ";
			sqlQuery += "COALESCE(categorie, ''), ";
			sqlQuery += "COALESCE(categorie_libelle, ''), ";
			sqlQuery += "COALESCE(date_pub, ''), ";
			sqlQuery += "COALESCE(extrait, ''), ";
			sqlQuery += "COALESCE(image, ''), ";
			sqlQuery += "COALESCE(date_modification, ''), ";
			sqlQuery += "COALESCE(contenu, ''), ";
			sqlQuery += "COALESCE(id_compte, 0), ";
			sqlQuery += "COALESCE(auteur, ''), ";
			sqlQuery += "COALESCE(profile_picture, ''), ";
			sqlQuery += "COALESCE(permalink, '') ";
			sqlQuery += "FROM actualites "; 
			// date_pub is sorted by its stored value, so the order is only chronological if the
			// stored format sorts that way.
			sqlQuery += "ORDER BY date_pub DESC "; 
			// In SQLite, LIMIT a, b means skip a rows and return at most b rows. So iDebut is an
			// offset and iFin is a count: iDebut = 20, iFin = 10 returns the 21st to 30th newest
			// items.
			sqlQuery += "LIMIT ?, ?";
			cursorArray = lDatabase.rawQuery(sqlQuery, new String[] {String.valueOf(iDebut), String.valueOf(iFin)});
			
			while (cursorArray.moveToNext()) {
				ICActu lActu = new ICActu();
				
				lActu.setIdActu(cursorArray.getInt(0));
				lActu.setTitre(cursorArray.getString(1));
				lActu.setCategorie(cursorArray.getString(2));
				lActu.setCategorieLibelle(cursorArray.getString(3));
				lActu.setDatePub(cursorArray.getString(4));
				lActu.setExtrait(cursorArray.getString(5));
				lActu.setImage(cursorArray.getString(6));
				lActu.setDateModification(cursorArray.getString(7));
				lActu.setContenu(cursorArray.getString(8));
				lActu.setIdCompte(cursorArray.getInt(9));
				lActu.setAuteur(cursorArray.getString(10));
				lActu.setProfilePicture(cursorArray.getString(11));
				lActu.setPermalink(cursorArray.getString(12));
				
				result.add(lActu);
			}
			
			sqlQuery = "";
			sqlQuery += "SELECT ";
			sqlQuery += "COALESCE(id_compte, 0), ";
			sqlQuery += "COALESCE(pseudo, ''), ";
			sqlQuery += "COALESCE(date,''), ";
			sqlQuery += "COALESCE(contenu,''), ";
			sqlQuery += "COALESCE(profile_picture,'') ";
			sqlQuery += "FROM actualites_commentaires "; 
			sqlQuery += "WHERE actu_id = ? ";
			sqlQuery += "ORDER BY date DESC";
			
			ICActuCommentaire lCommentaire = null;
			
			// One comment query runs per loaded item, so a page of 10 items issues 10 extra
			// queries.
			for (ICActu lActu : result) {
				// The cursor variable is reused, and the cursor from the previous item was closed
				// at the end of its iteration.
				cursor = lDatabase.rawQuery(sqlQuery, new String[] {String.valueOf(lActu.getIdActu())});
				while (cursor.moveToNext()) {
					lCommentaire = new ICActuCommentaire();
					
					lCommentaire.setIdCompte(cursor.getInt(0));
					lCommentaire.setPseudo(cursor.getString(1));
					lCommentaire.setDate(cursor.getString(2));
					lCommentaire.setContenu(cursor.getString(3));
					lCommentaire.setProfilePicture(cursor.getString(4));
					
					lActu.getArrayOfCommentaires().add(lCommentaire);
				}
				// Closing here keeps only one comment cursor open at a time.
				cursor.close();
			}	
		} 
		catch (SQLException e) {
			Log.v("ICLayersDAO", "error while getting favoris : "+e);
		}
		finally {
			// Covers a comment cursor left open when an exception stops the loop partway through.
			if (cursor != null) {
				cursor.close();
			}
			if (cursorArray != null) {
				cursorArray.close();
			}
			if (database != null) {
				try { 
					database.close();
				} catch (Exception e) {
				}
			}
		}
		// Clears the shared flag once the cursors and the database are closed.
		ICUtils.baseIsLocked = false;
		
		return result;
	}
}
