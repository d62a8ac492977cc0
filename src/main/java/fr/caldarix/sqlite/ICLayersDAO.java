/*
 * Stores map layer descriptions and their dated image lists in a local SQLite database and reads
 * them back as ICLayer objects. Every public method first takes the shared ICUtils.baseIsLocked
 * flag and opens a fresh QueriesLibrary helper. It then does its work and, in a finally block,
 * closes its cursors and the helper and clears the flag, so calls into this class run one at a
 * time across threads. saveLayers writes the layers table and four image tables inside one
 * BEGIN/COMMIT, and deleteLayers empties the same five tables in one transaction. The getters
 * select layers by type or param with LIKE and replace NULL columns through COALESCE. The image
 * tables hold only date and url, so each getter attaches a whole image table to the layer it
 * found.
 */
package fr.caldarix.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fr.caldarix.models.ICLayer;
import fr.caldarix.models.ICLayerStaticImage;
import fr.caldarix.utils.ICUtils;

import java.util.ArrayList;

/**
 * Holds only static methods and no fields. The state it shares with the rest of the program is
 * ICUtils.baseIsLocked, whose check-and-set is guarded by the ICUtils.class monitor.
 */
public class ICLayersDAO {

	 /**
	  * Writes every layer in arrayLayers as a row of layers inside one explicit transaction. It
	  * then writes the image lists of satellite, foudre and radar layers into their own tables.
	  * Layer rows use INSERT OR REPLACE, while image rows use plain INSERT and are added beside
	  * rows from earlier saves; deleteLayers is how this class empties those tables first. An
	  * empty list still opens and commits an empty transaction. A null list throws
	  * NullPointerException inside the try, which only catches SQLException, but the finally still
	  * releases the flag.
	  */
	 public static void saveLayers(ArrayList<ICLayer> arrayLayers,Context context){
		    // The check and the set happen under the ICUtils.class monitor, so two threads cannot
		    // both see false and both set true. The waiting thread sleeps while still holding the
		    // monitor, so later callers queue on the monitor rather than on the flag. Only the
		    // thread that set the flag clears it, in its finally, and that write is made outside
		    // the monitor.
		    synchronized (ICUtils.class) {
			    while(ICUtils.baseIsLocked)
			    {
			    	try {
						// Polls every 100 ms. An interrupt is caught and ignored, so the loop
						// keeps waiting until the flag is cleared.
						Thread.sleep(100);				
					} catch (InterruptedException e) {
					}
			    }	    		    	
			    // From here until the finally, this thread owns the database. Every exit from the
			    // try must reach the finally that clears the flag, or all later DAO calls wait
			    // forever.
			    ICUtils.baseIsLocked = true;
		    }
		    // Declared outside the try so the finally can close it. It stays null if the
		    // constructor throws, which the null check in the finally allows for.
		    QueriesLibrary queriesLibrary = null;
		    try {	    	
		    	queriesLibrary = new QueriesLibrary(context);
	    		SQLiteDatabase db = queriesLibrary.getWritableDatabase();
	    		
	    		// The explicit BEGIN groups every insert below so they become durable together at
	    		// COMMIT. If an SQLException interrupts them, control jumps to the catch and no
	    		// COMMIT is sent.
	    		db.execSQL("BEGIN;");
	    		
	    		// The statement text is the same for every call. The order of its column list
	    		// fixes the meaning of params[0] through params[23]: 24 columns and 24
	    		// placeholders.
	    		String SQL_INSERT_LAYER = "";
	    		SQL_INSERT_LAYER += "INSERT OR REPLACE INTO layers (";
	    		SQL_INSERT_LAYER += "type, ";
	    		SQL_INSERT_LAYER += "param, ";
	    		SQL_INSERT_LAYER += "name, ";
	    		SQL_INSERT_LAYER += "markers, ";
	    		SQL_INSERT_LAYER += "overlay, ";
	    		SQL_INSERT_LAYER += "last_day, ";
	    		SQL_INSERT_LAYER += "last_hour, ";
	    		SQL_INSERT_LAYER += "last_minute, ";
	    		SQL_INSERT_LAYER += "last_month, ";
	    		SQL_INSERT_LAYER += "last_year, ";
	    		SQL_INSERT_LAYER += "archive_available, ";
	    		SQL_INSERT_LAYER += "archive_step_minutes, ";
	    		SQL_INSERT_LAYER += "future_step_minutes, ";
	    		SQL_INSERT_LAYER += "future_available, ";
	    		SQL_INSERT_LAYER += "zoom_max, ";
	    		SQL_INSERT_LAYER += "zoom_min, ";
	    		SQL_INSERT_LAYER += "tiles, ";
	    		SQL_INSERT_LAYER += "key1, ";
	    		SQL_INSERT_LAYER += "key2, ";
	    		SQL_INSERT_LAYER += "key3, ";
	    		// Here tiles_date follows key3. The readers select tiles_date right after tiles,
	    		// before key1, so the index maps for writing and reading differ; change the column
	    		// list and both index maps together.
	    		SQL_INSERT_LAYER += "tiles_date, ";
	    		SQL_INSERT_LAYER += "has_visible, ";
	    		SQL_INSERT_LAYER += "use_overlay, ";
	    		SQL_INSERT_LAYER += "legend ";
	    		SQL_INSERT_LAYER += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	            
	            // One INSERT OR REPLACE runs per layer. The SQL text is reused and only the bound
	            // values change.
	            for(ICLayer appLayer : arrayLayers)
	            {
	            	// All values are bound as strings. Booleans become "1" or "0", which the
	            	// readers turn back with getInt(...)==1. Ints go through String.valueOf, so a
	            	// lastDay of 7 binds as "7".
	            	String[] params = new String[24];
	            	params[0] = appLayer.getType();
	            	params[1] = appLayer.getParam();
	            	params[2] = appLayer.getName();
	            	params[3] = appLayer.isMarkers() ? "1" : "0";
	            	params[4] = appLayer.isOverlay() ? "1" : "0";
	            	params[5] = String.valueOf(appLayer.getLastDay());
	            	params[6] = String.valueOf(appLayer.getLastHour());
	            	params[7] = String.valueOf(appLayer.getLastMinute());
	            	params[8] = String.valueOf(appLayer.getLastMonth());
	            	params[9] = String.valueOf(appLayer.getLastYear());
	            	params[10] = String.valueOf(appLayer.getArchiveAvailable());
	            	params[11] = String.valueOf(appLayer.getArchiveStepMinutes());
	            	params[12] = String.valueOf(appLayer.getFutureStepMinutes());
	            	params[13] = String.valueOf(appLayer.getFutureAvalaible());
	            	params[14] = String.valueOf(appLayer.getZoomMax());
	            	params[15] = String.valueOf(appLayer.getZoomMin());
	            	// Text getters are bound as returned. A null binds as SQL NULL through
	            	// execSQL's Object[] arguments and is read back as an empty string, because
	            	// every reader wraps text columns in COALESCE(..., '').
	            	params[16] = appLayer.getTiles();
	            	params[17] = appLayer.getKey1();
	            	params[18] = appLayer.getKey2();
	            	params[19] = appLayer.getKey3();
	            	params[20] = appLayer.getTilesDate();
	            	// Uses the same "1"/"0" encoding as markers and overlay. The outer
	            	// String.valueOf leaves the string unchanged.
	            	params[21] = String.valueOf(appLayer.isHasVisible()?"1":"0");
	            	params[22] = appLayer.getUseOverlay();
	            	params[23] = appLayer.getLegend();
	            	
	            	db.execSQL(SQL_INSERT_LAYER,params);
	            }
	            
	    		//images_satellite_infrared
		  		String SQL_INSERT_INFRARED = "";
		  		// The image tables carry only date and url, with no column that ties a row to the
		  		// layer it came from. That is why every reader attaches a whole table to the
		  		// single layer it returns.
		  		SQL_INSERT_INFRARED += "INSERT INTO images_satellite_infrared (";
		  		SQL_INSERT_INFRARED += "date, ";
		  		SQL_INSERT_INFRARED += "url ";
		  		SQL_INSERT_INFRARED += ") VALUES (?, ?)";
		  		
		  		for(ICLayer appLayer : arrayLayers)
		  		{
		  			// Only layers typed exactly "satellite" contribute, since equals is
		  			// case-sensitive, and getType() must not be null here. The rows reach readers
		  			// through the table itself: getSatLayer, getSatLayerNuit and getTempLayer all
		  			// read images_satellite_infrared whole.
		  			if(appLayer.getType().equals("satellite"))
		  			{
		  				for(ICLayerStaticImage appStaticImage : appLayer.getArrayOfInfrared())
		  				{
		  	            	String[] params = new String[2];
		  	            	params[0] = appStaticImage.getDate();
		  	            	params[1] = appStaticImage.getUrl();           	
		  	            	db.execSQL(SQL_INSERT_INFRARED,params);
			  	        }
		  			}
            	}
		  		
		  		//images_satellite_visible
		  		String SQL_INSERT_VISIBLE = "";
		  		// This pass has the same shape as the infrared one and is fed from
		  		// getArrayOfVisible of the same satellite layers. It fills the table that the
		  		// readers put back into the visible list.
		  		SQL_INSERT_VISIBLE += "INSERT INTO images_satellite_visible (";
		  		SQL_INSERT_VISIBLE += "date, ";
		  		SQL_INSERT_VISIBLE += "url ";
		  		SQL_INSERT_VISIBLE += ") VALUES (?, ?)";
		  		
		  		for(ICLayer appLayer : arrayLayers)
		  		{
		  			if(appLayer.getType().equals("satellite"))
		  			{
		  				for(ICLayerStaticImage appStaticImage : appLayer.getArrayOfVisible())
		  				{
		  	            	String[] params = new String[2];
		  	            	params[0] = appStaticImage.getDate();
		  	            	params[1] = appStaticImage.getUrl();           	
		  	            	db.execSQL(SQL_INSERT_VISIBLE,params);
			  	        }
		  			}
            	}	            
		  		
		  		//images_foudre
		  		String SQL_INSERT_FOUDRE = "";
		  		SQL_INSERT_FOUDRE += "INSERT INTO images_foudre (";
		  		SQL_INSERT_FOUDRE += "date, ";
		  		SQL_INSERT_FOUDRE += "url ";
		  		SQL_INSERT_FOUDRE += ") VALUES (?, ?)";
		  		
		  		for(ICLayer appLayer : arrayLayers)
		  		{
		  			// Foudre layers keep their images in the visible list. getFoudreLayer puts
		  			// images_foudre rows back into that same list.
		  			if(appLayer.getType().equals("foudre"))
		  			{
		  				for(ICLayerStaticImage appStaticImage : appLayer.getArrayOfVisible())
		  				{
		  	            	String[] params = new String[2];
		  	            	params[0] = appStaticImage.getDate();
		  	            	params[1] = appStaticImage.getUrl();           	
		  	            	db.execSQL(SQL_INSERT_FOUDRE,params);
			  	        }
		  			}
            	}
		  		
		  		//images_radar
		  		String SQL_INSERT_RADAR = "";
		  		SQL_INSERT_RADAR += "INSERT INTO images_radar (";
		  		SQL_INSERT_RADAR += "date, ";
		  		SQL_INSERT_RADAR += "url ";
		  		SQL_INSERT_RADAR += ") VALUES (?, ?)";
		  		
		  		for(ICLayer appLayer : arrayLayers)
		  		{
		  			// Radar images also come from the visible list. getRadarLayer,
		  			// getRadarLayerWithParam, getRoseeLayer and getOverlay all return images_radar
		  			// rows in the visible list.
		  			if(appLayer.getType().equals("radar"))
		  			{
		  				for(ICLayerStaticImage appStaticImage : appLayer.getArrayOfVisible())
		  				{
		  	            	String[] params = new String[2];
		  	            	params[0] = appStaticImage.getDate();
		  	            	params[1] = appStaticImage.getUrl();           	
		  	            	db.execSQL(SQL_INSERT_RADAR,params);
			  	        }
		  			}
            	}	
	            
	            // Reached only if every insert above succeeded. This is the single point where the
	            // whole batch of layer and image rows is committed.
	            db.execSQL("COMMIT;");
			}
		    catch (SQLException e) {
	        	// Only SQLException is caught, and it is logged at verbose level. The method then
	        	// returns normally, so the caller cannot tell a failed save from a good one.
	        	Log.v("ICLayersDAO", "error while updating database : "+e);			
			}
		    finally {
		    	// Errors while closing are swallowed so that the flag below is still cleared.
		    	try {
		    		if(queriesLibrary!=null)
		    			queriesLibrary.close();
	    		} catch (Exception e) {
				}
				// Cleared last in the finally block, so the next waiting DAO call can proceed.
				ICUtils.baseIsLocked = false;
			}
	 }
	 
	 /**
	  * Empties the layers table and all four image tables in one transaction, under the same flag
	  * protocol as saveLayers. Running it before saveLayers means the plain image INSERTs there
	  * start from empty tables.
	  */
	 public static void deleteLayers(Context context){
		    // Same wait-then-set of ICUtils.baseIsLocked as in saveLayers.
		    synchronized (ICUtils.class) {
			    while(ICUtils.baseIsLocked)
			    {
			    	try {
						Thread.sleep(100);				
					} catch (InterruptedException e) {
					}
			    }	    
			    ICUtils.baseIsLocked = true;	    
		    }
		    QueriesLibrary queriesLibrary = null;
	    	try {	    		
	    		queriesLibrary = new QueriesLibrary(context);
	    		SQLiteDatabase db = queriesLibrary.getWritableDatabase();	    		
	    		db.execSQL("BEGIN;");	    		
	    		// A DELETE without WHERE removes every row. The five deletes commit together at
	    		// the COMMIT below.
	    		db.execSQL("DELETE FROM layers");
	    		db.execSQL("DELETE FROM images_satellite_infrared");
	    		db.execSQL("DELETE FROM images_satellite_visible");
			    db.execSQL("DELETE FROM images_foudre");
			    db.execSQL("DELETE FROM images_radar");
	    		db.execSQL("COMMIT;");    		
			}
	    	catch (SQLException e) {	        	
	        	// Only SQLException is caught and logged; the method returns normally even when
	        	// the tables were not emptied.
	        	Log.v("ICLayersDAO", "error while updating database : "+e);		 
			}
	    	finally {
	    		try {
	    		if(queriesLibrary!=null)
	    			queriesLibrary.close();
	    		} catch (Exception e) {
				}
				// Cleared after the helper is closed, so no other DAO call opens the database
				// while this one still holds it.
				ICUtils.baseIsLocked = false;
			}
	 }
	 
	 /**
	  * Returns every layer row whose type matches 'station' as a new ICLayer, with no images
	  * attached. LIKE ignores ASCII case, so 'Station' matches too. The list is empty when nothing
	  * matches, and after an SQLException it keeps the rows read before the error.
	  */
	 public static ArrayList<ICLayer> getLayers(Context context){		  
 	 	    // Same wait-then-set of ICUtils.baseIsLocked as in saveLayers.
 	 	    synchronized (ICUtils.class) {
	 	 	    while(ICUtils.baseIsLocked)
	 	 	    {
	 	 	    	try {
	 					Thread.sleep(100);				
	 				} catch (InterruptedException e) {
	 				}
	 	 	    }
		  	 
				ICUtils.baseIsLocked = true;			
 	 	    }
			ArrayList<ICLayer> arrayLayers = new ArrayList<ICLayer>();
		    
		    QueriesLibrary queriesLibrary = null;
		  	Cursor c1 = null;
			try {
				queriesLibrary = new QueriesLibrary(context);
				SQLiteDatabase db = queriesLibrary.getReadableDatabase();		
				
			  	// COALESCE gives '' for NULL text and 0 for NULL numbers, so getString here never
			  	// yields null and NULL flags read as false. The select order runs type through
			  	// zoom_min, then tiles, tiles_date, key1, key2, key3, use_overlay and legend, and
			  	// the indexes 0 to 22 below follow it.
			  	String sql = "SELECT ";
			  	sql += "COALESCE(type, ''), ";
			  	sql += "COALESCE(param, ''), ";
			  	sql += "COALESCE(name, ''), ";
			  	sql += "COALESCE(markers, 0), ";
			  	sql += "COALESCE(overlay, 0), ";
			  	sql += "COALESCE(last_day, 0), ";
			  	sql += "COALESCE(last_hour, 0), ";
			  	sql += "COALESCE(last_minute, 0), ";
			  	sql += "COALESCE(last_month, 0), ";
			  	sql += "COALESCE(last_year, 0), ";
			  	sql += "COALESCE(archive_available, 0), ";
			  	sql += "COALESCE(archive_step_minutes, 0), ";
			  	sql += "COALESCE(future_step_minutes, 0), ";
			  	sql += "COALESCE(future_available, 0), ";
			  	sql += "COALESCE(zoom_max, 0), ";
			  	sql += "COALESCE(zoom_min, 0), ";
			  	sql += "COALESCE(tiles, ''), ";
			  	sql += "COALESCE(tiles_date, ''), ";
			  	sql += "COALESCE(key1, ''), ";
			  	sql += "COALESCE(key2, ''), ";
			  	sql += "COALESCE(key3, ''), ";
			  	sql += "COALESCE(use_overlay, ''), ";
			  	sql += "COALESCE(legend, '') ";
			  	// There is no ORDER BY, so the list order is whatever order SQLite returns.
			  	sql += "FROM layers WHERE type like 'station'";
			  	
			  	// Null selection args are fine here because the query has no placeholders.
			  	c1 = db.rawQuery(sql, null);
			    
			    while (c1.moveToNext()) {
			    	ICLayer appLayer = new ICLayer();
			    	
			    	appLayer.setType(c1.getString(0));
			    	appLayer.setParam(c1.getString(1));
			    	appLayer.setName(c1.getString(2));
			    	// Only the value 1 means true. A 0, a NULL turned into 0, or any other number
			    	// such as 2 gives false.
			    	appLayer.setMarkers(c1.getInt(3)==1?true:false);
			    	appLayer.setOverlay(c1.getInt(4)==1?true:false);
			    	appLayer.setLastDay(c1.getInt(5));
			    	appLayer.setLastHour(c1.getInt(6));
			    	appLayer.setLastMinute(c1.getInt(7));
			    	appLayer.setLastMonth(c1.getInt(8));
			    	appLayer.setLastYear(c1.getInt(9));
			    	appLayer.setArchiveAvailable(c1.getInt(10));
			    	appLayer.setArchiveStepMinutes(c1.getInt(11));
			    	appLayer.setFutureStepMinutes(c1.getInt(12));
			    	appLayer.setFutureAvalaible(c1.getInt(13));
			    	appLayer.setZoomMax(c1.getInt(14));
			    	appLayer.setZoomMin(c1.getInt(15));
			    	appLayer.setTiles(c1.getString(16));
			    	appLayer.setTilesDate(c1.getString(17));
			    	appLayer.setKey1(c1.getString(18));
			    	appLayer.setKey2(c1.getString(19));
			    	appLayer.setKey3(c1.getString(20));
	        		// Index 21 is use_overlay and index 22 is legend, matching the last two
	        		// entries of the select list.
	        		appLayer.setUseOverlay(c1.getString(21));
	        		appLayer.setLegend(c1.getString(22));
			    	
			    	arrayLayers.add(appLayer);
				} 
			} catch (SQLException e) {
				Log.v("ICLayersDAO", "error while getting favoris : "+e);
			}
			finally
			{
				 // The cursor is closed before the helper that opened the database.
				 if (c1 != null) {
			         c1.close();
			     }
				 if (queriesLibrary != null) {
					 try {
						 queriesLibrary.close();
			         } catch (Exception e) {
					 }
			     }
				 // The flag is released before the selection step below, which touches only the
				 // in-memory list.
				 ICUtils.baseIsLocked = false;
			}
			
			// Marks the first row as selected. With no ORDER BY, which row that is depends on
			// SQLite's return order. An empty list gets no selection.
			if(arrayLayers.size()>0)
				arrayLayers.get(0).setSelected(true);
			
			return arrayLayers;
	 }
	 
	 /**
	  * Loads the layer typed 'sat_vis' and fills it with every row of both satellite image tables.
	  * Infrared rows go into its infrared list and visible rows into its visible list. Returns
	  * null when no layer row matches.
	  */
	 public static ICLayer getSatLayer(Context context){
  	 	    // Same wait-then-set of ICUtils.baseIsLocked as in saveLayers.
  	 	    synchronized (ICUtils.class) {
	  	 	    while(ICUtils.baseIsLocked)
	  	 	    {
	  	 	    	try {
	  	 	    		Thread.sleep(100);
	  				} catch (InterruptedException e) {
	  				}
	  	 	    }
		    
				ICUtils.baseIsLocked = true;			
  	 	    }

			// Stays null unless the loop below finds a row; the image loops test this before
			// attaching.
			ICLayer appLayer = null;
		    QueriesLibrary queriesLibrary = null;
		  	Cursor c1 = null;
		  	Cursor c2 = null;
		  	Cursor c3 = null;
			try {
				queriesLibrary = new QueriesLibrary(context);
				SQLiteDatabase db = queriesLibrary.getReadableDatabase();		
				
			  	String sql = "SELECT ";
			  	sql += "COALESCE(type, ''), ";
			  	sql += "COALESCE(param, ''), ";
			  	sql += "COALESCE(name, ''), ";
			  	sql += "COALESCE(markers, 0), ";
			  	sql += "COALESCE(overlay, 0), ";
			  	sql += "COALESCE(last_day, 0), ";
			  	sql += "COALESCE(last_hour, 0), ";
			  	sql += "COALESCE(last_minute, 0), ";
			  	sql += "COALESCE(last_month, 0), ";
			  	sql += "COALESCE(last_year, 0), ";
			  	sql += "COALESCE(archive_available, 0), ";
			  	sql += "COALESCE(archive_step_minutes, 0), ";
			  	sql += "COALESCE(future_step_minutes, 0), ";
			  	sql += "COALESCE(future_available, 0), ";
			  	sql += "COALESCE(zoom_max, 0), ";
			  	sql += "COALESCE(zoom_min, 0), ";
			  	sql += "COALESCE(tiles, ''), ";
			  	sql += "COALESCE(tiles_date, ''), ";
			  	sql += "COALESCE(key1, ''), ";
			  	sql += "COALESCE(key2, ''), ";
			  	sql += "COALESCE(key3, ''), ";
			  	sql += "COALESCE(use_overlay, ''), ";
			  	sql += "COALESCE(legend, '') ";
			  	// In LIKE the underscore matches any single character, so 'sat_vis' also matches a
			  	// type such as 'sat-vis' or 'SATxVIS'.
			  	sql += "FROM layers WHERE type like 'sat_vis'";
			  	
			    c1 = db.rawQuery(sql, null);
			    
			    // Each matching row replaces appLayer. With two 'sat_vis' rows, only the last one
			    // returned survives; with none, appLayer stays null.
			    while (c1.moveToNext()) {
			    	appLayer = new ICLayer();
			    	
			    	appLayer.setType(c1.getString(0));
			    	appLayer.setParam(c1.getString(1));
			    	appLayer.setName(c1.getString(2));
			    	appLayer.setMarkers(c1.getInt(3)==1?true:false);
			    	appLayer.setOverlay(c1.getInt(4)==1?true:false);
			    	appLayer.setLastDay(c1.getInt(5));
			    	appLayer.setLastHour(c1.getInt(6));
			    	appLayer.setLastMinute(c1.getInt(7));
			    	appLayer.setLastMonth(c1.getInt(8));
			    	appLayer.setLastYear(c1.getInt(9));
			    	appLayer.setArchiveAvailable(c1.getInt(10));
			    	appLayer.setArchiveStepMinutes(c1.getInt(11));
			    	appLayer.setFutureStepMinutes(c1.getInt(12));
			    	appLayer.setFutureAvalaible(c1.getInt(13));
			    	appLayer.setZoomMax(c1.getInt(14));
			    	appLayer.setZoomMin(c1.getInt(15));
			    	appLayer.setTiles(c1.getString(16));
			    	appLayer.setTilesDate(c1.getString(17));
			    	appLayer.setKey1(c1.getString(18));
			    	appLayer.setKey2(c1.getString(19));
			    	appLayer.setKey3(c1.getString(20));
	        		appLayer.setUseOverlay(c1.getString(21));
	        		appLayer.setLegend(c1.getString(22));
				} 
			    
		    	// The image queries run even when no layer row matched. The attach step then
		    	// skips the rows, so they are read and dropped.
		    	sql = "SELECT ";
			  	sql += "COALESCE(date, ''), ";
			  	sql += "COALESCE(url, '') ";
		  		sql += "FROM images_satellite_infrared";
		  		
		  		c2 = db.rawQuery(sql, null);
            	
            	// Images are appended in cursor order. The query has no ORDER BY, so the list is
            	// not guaranteed to be sorted by date.
            	while (c2.moveToNext()) {
            		ICLayerStaticImage appStaticImage = new ICLayerStaticImage();		  	            
            		appStaticImage.setDate(c2.getString(0));
            		appStaticImage.setUrl(c2.getString(1));
            		if(appLayer!=null)
            			appLayer.getArrayOfInfrared().add(appStaticImage);
        		}
            	
            	sql = "SELECT ";
			  	sql += "COALESCE(date, ''), ";
			  	sql += "COALESCE(url, '') ";
		  		sql += "FROM images_satellite_visible";
		  		
		  		c3 = db.rawQuery(sql, null);
            	
            	while (c3.moveToNext()) {
            		ICLayerStaticImage appStaticImage = new ICLayerStaticImage();		  	            
            		appStaticImage.setDate(c3.getString(0));
            		appStaticImage.setUrl(c3.getString(1));
            		if(appLayer!=null)
            			appLayer.getArrayOfVisible().add(appStaticImage);
        		}
			} catch (SQLException e) {
				Log.v("ICLayersDAO", "error while getting favoris : "+e);
			}
			finally
			{
				// Each cursor is closed on its own null check, because an error can leave the
				// later cursors unopened.
				if (c1 != null) {
			         c1.close();
			     }
				if (c2 != null) {
			         c2.close();
			     }
				if (c3 != null) {
			         c3.close();
			     }
				if (queriesLibrary != null) {
					 try {
						 queriesLibrary.close();
			         } catch (Exception e) {}
			     }
				// Cleared only after all cursors and the helper are closed.
				ICUtils.baseIsLocked = false;
			}		
			// Returned after the finally. The result may be null or, after an error part way
			// through, a layer holding only some of its images.
			return appLayer;
	 }
	 
	 /**
	  * Does the same as getSatLayer but selects the layer typed 'sat_ir'. It still attaches both
	  * the infrared and the visible image tables.
	  */
	 public static ICLayer getSatLayerNuit(Context context){
  	 	    // Same wait-then-set of ICUtils.baseIsLocked as in saveLayers.
  	 	    synchronized (ICUtils.class) {
	  	 	    while(ICUtils.baseIsLocked)
	  	 	    {
	  	 	    	try {
						Thread.sleep(100);				
					} catch (InterruptedException e) {
					}
	  	 	    }
		    
				ICUtils.baseIsLocked = true;
  	 	    }
			
			ICLayer appLayer = null;
		    QueriesLibrary queriesLibrary = null;
		  	Cursor c1 = null;
		  	Cursor c2 = null;
		  	Cursor c3 = null;
			try {
				queriesLibrary = new QueriesLibrary(context);
				SQLiteDatabase db = queriesLibrary.getReadableDatabase();		
				
			  	String sql = "SELECT ";
			  	sql += "COALESCE(type, ''), ";
			  	sql += "COALESCE(param, ''), ";
			  	sql += "COALESCE(name, ''), ";
			  	sql += "COALESCE(markers, 0), ";
			  	sql += "COALESCE(overlay, 0), ";
			  	sql += "COALESCE(last_day, 0), ";
			  	sql += "COALESCE(last_hour, 0), ";
			  	sql += "COALESCE(last_minute, 0), ";
			  	sql += "COALESCE(last_month, 0), ";
			  	sql += "COALESCE(last_year, 0), ";
			  	sql += "COALESCE(archive_available, 0), ";
			  	sql += "COALESCE(archive_step_minutes, 0), ";
			  	sql += "COALESCE(future_step_minutes, 0), ";
			  	sql += "COALESCE(future_available, 0), ";
			  	sql += "COALESCE(zoom_max, 0), ";
			  	sql += "COALESCE(zoom_min, 0), ";
			  	sql += "COALESCE(tiles, ''), ";
			  	sql += "COALESCE(tiles_date, ''), ";
			  	sql += "COALESCE(key1, ''), ";
			  	sql += "COALESCE(key2, ''), ";
			  	sql += "COALESCE(key3, ''), ";
			  	sql += "COALESCE(use_overlay, ''), ";
			  	sql += "COALESCE(legend, '') ";
			  	// The underscore is a LIKE wildcard and matching ignores ASCII case, so 'SAT_IR'
			  	// and 'sat-ir' match as well.
			  	sql += "FROM layers WHERE type like 'sat_ir'";
			  	
			    c1 = db.rawQuery(sql, null);
			    
			    // The last matching row wins, and no row leaves the result null.
			    while (c1.moveToNext()) {
			    	appLayer = new ICLayer();
			    	
			    	appLayer.setType(c1.getString(0));
			    	appLayer.setParam(c1.getString(1));
			    	appLayer.setName(c1.getString(2));
			    	appLayer.setMarkers(c1.getInt(3)==1?true:false);
			    	appLayer.setOverlay(c1.getInt(4)==1?true:false);
			    	appLayer.setLastDay(c1.getInt(5));
			    	appLayer.setLastHour(c1.getInt(6));
			    	appLayer.setLastMinute(c1.getInt(7));
			    	appLayer.setLastMonth(c1.getInt(8));
			    	appLayer.setLastYear(c1.getInt(9));
			    	appLayer.setArchiveAvailable(c1.getInt(10));
			    	appLayer.setArchiveStepMinutes(c1.getInt(11));
			    	appLayer.setFutureStepMinutes(c1.getInt(12));
			    	appLayer.setFutureAvalaible(c1.getInt(13));
			    	appLayer.setZoomMax(c1.getInt(14));
			    	appLayer.setZoomMin(c1.getInt(15));
			    	appLayer.setTiles(c1.getString(16));
			    	appLayer.setTilesDate(c1.getString(17));
			    	appLayer.setKey1(c1.getString(18));
			    	appLayer.setKey2(c1.getString(19));
			    	appLayer.setKey3(c1.getString(20));
			    	appLayer.setUseOverlay(c1.getString(21));
			    	appLayer.setLegend(c1.getString(22));
				} 
			    
		    	sql = "SELECT ";
			  	sql += "COALESCE(date, ''), ";
			  	sql += "COALESCE(url, '') ";
		  		sql += "FROM images_satellite_infrared";
		  		
		  		c2 = db.rawQuery(sql, null);
            	
            	while (c2.moveToNext()) {
            		ICLayerStaticImage appStaticImage = new ICLayerStaticImage();		  	            
            		appStaticImage.setDate(c2.getString(0));
            		appStaticImage.setUrl(c2.getString(1));
            		// Without a matching layer the infrared rows are read and dropped.
            		if(appLayer!=null)
            			appLayer.getArrayOfInfrared().add(appStaticImage);
        		}
            	
            	sql = "SELECT ";
			  	sql += "COALESCE(date, ''), ";
			  	sql += "COALESCE(url, '') ";
		  		sql += "FROM images_satellite_visible";
		  		
		  		c3 = db.rawQuery(sql, null);
            	
            	while (c3.moveToNext()) {
            		ICLayerStaticImage appStaticImage = new ICLayerStaticImage();		  	            
            		appStaticImage.setDate(c3.getString(0));
            		appStaticImage.setUrl(c3.getString(1));
            		if(appLayer!=null)
            			appLayer.getArrayOfVisible().add(appStaticImage);
        		}
			} catch (SQLException e) {
				Log.v("ICLayersDAO", "error while getting favoris : "+e);
			}
			finally
			{
				// Each cursor is closed on its own null check, because an error can leave the
				// later cursors unopened.
				if (c1 != null) {
			         c1.close();
			     }
				if (c2 != null) {
			         c2.close();
			     }
				if (c3 != null) {
			         c3.close();
			     }
				if (queriesLibrary != null) {
					 try {
						 queriesLibrary.close();
			         } catch (Exception e) {}
			     }
				ICUtils.baseIsLocked = false;
			}
			// The result may be null or a partly filled layer, just as with getSatLayer.
			return appLayer;
	 }
	 
	 /**
	  * Selects the station layer whose param matches 'temperature' and attaches both satellite
	  * image tables to it, using the same image pass as getSatLayer. Returns null when no station
	  * row has that param.
	  */
	 public static ICLayer getTempLayer(Context context){
	 	    // Same wait-then-set of ICUtils.baseIsLocked as in saveLayers.
	 	    synchronized (ICUtils.class) {
		 	    while(ICUtils.baseIsLocked)
		 	    {
		 	    	try {
						Thread.sleep(100);				
					} catch (InterruptedException e) {
					}
		 	    }
		    
				ICUtils.baseIsLocked = true;
	 	    }
			
			ICLayer appLayer = null;
		    QueriesLibrary queriesLibrary = null;
		  	Cursor c1 = null;
		  	Cursor c2 = null;
		  	Cursor c3 = null;
			try {
				queriesLibrary = new QueriesLibrary(context);
				SQLiteDatabase db = queriesLibrary.getReadableDatabase();		
				
			  	String sql = "SELECT ";
			  	sql += "COALESCE(type, ''), ";
			  	sql += "COALESCE(param, ''), ";
			  	sql += "COALESCE(name, ''), ";
			  	sql += "COALESCE(markers, 0), ";
			  	sql += "COALESCE(overlay, 0), ";
			  	sql += "COALESCE(last_day, 0), ";
			  	sql += "COALESCE(last_hour, 0), ";
			  	sql += "COALESCE(last_minute, 0), ";
			  	sql += "COALESCE(last_month, 0), ";
			  	sql += "COALESCE(last_year, 0), ";
			  	sql += "COALESCE(archive_available, 0), ";
			  	sql += "COALESCE(archive_step_minutes, 0), ";
			  	sql += "COALESCE(future_step_minutes, 0), ";
			  	sql += "COALESCE(future_available, 0), ";
			  	sql += "COALESCE(zoom_max, 0), ";
			  	sql += "COALESCE(zoom_min, 0), ";
			  	sql += "COALESCE(tiles, ''), ";
			  	sql += "COALESCE(tiles_date, ''), ";
			  	sql += "COALESCE(key1, ''), ";
			  	sql += "COALESCE(key2, ''), ";
			  	sql += "COALESCE(key3, ''), ";
			  	sql += "COALESCE(use_overlay, ''), ";
			  	sql += "COALESCE(legend, '') ";
			  	// Both conditions must hold. A station with another param, or a non-station layer
			  	// with this param, is skipped.
			  	sql += "FROM layers WHERE type like 'station' AND param like 'temperature'";
			  	
			    c1 = db.rawQuery(sql, null);
			    
			    // With several temperature stations, only the last row returned is kept.
			    while (c1.moveToNext()) {
			    	appLayer = new ICLayer();
			    	
			    	appLayer.setType(c1.getString(0));
			    	appLayer.setParam(c1.getString(1));
			    	appLayer.setName(c1.getString(2));
			    	appLayer.setMarkers(c1.getInt(3)==1?true:false);
			    	appLayer.setOverlay(c1.getInt(4)==1?true:false);
			    	appLayer.setLastDay(c1.getInt(5));
			    	appLayer.setLastHour(c1.getInt(6));
			    	appLayer.setLastMinute(c1.getInt(7));
			    	appLayer.setLastMonth(c1.getInt(8));
			    	appLayer.setLastYear(c1.getInt(9));
			    	appLayer.setArchiveAvailable(c1.getInt(10));
			    	appLayer.setArchiveStepMinutes(c1.getInt(11));
			    	appLayer.setFutureStepMinutes(c1.getInt(12));
			    	appLayer.setFutureAvalaible(c1.getInt(13));
			    	appLayer.setZoomMax(c1.getInt(14));
			    	appLayer.setZoomMin(c1.getInt(15));
			    	appLayer.setTiles(c1.getString(16));
			    	appLayer.setTilesDate(c1.getString(17));
			    	appLayer.setKey1(c1.getString(18));
			    	appLayer.setKey2(c1.getString(19));
			    	appLayer.setKey3(c1.getString(20));
			    	appLayer.setUseOverlay(c1.getString(21));
			    	appLayer.setLegend(c1.getString(22));
				} 
			    
		    	sql = "SELECT ";
			  	sql += "COALESCE(date, ''), ";
			  	sql += "COALESCE(url, '') ";
		  		sql += "FROM images_satellite_infrared";
		  		
		  		c2 = db.rawQuery(sql, null);
            	
            	while (c2.moveToNext()) {
            		ICLayerStaticImage appStaticImage = new ICLayerStaticImage();		  	            
            		appStaticImage.setDate(c2.getString(0));
            		appStaticImage.setUrl(c2.getString(1));
            		// The satellite images are attached to the temperature layer whenever one was
            		// found.
            		if(appLayer!=null)
            			appLayer.getArrayOfInfrared().add(appStaticImage);
        		}
            	
            	sql = "SELECT ";
			  	sql += "COALESCE(date, ''), ";
			  	sql += "COALESCE(url, '') ";
		  		sql += "FROM images_satellite_visible";
		  		
		  		c3 = db.rawQuery(sql, null);
            	
            	while (c3.moveToNext()) {
            		ICLayerStaticImage appStaticImage = new ICLayerStaticImage();		  	            
            		appStaticImage.setDate(c3.getString(0));
            		appStaticImage.setUrl(c3.getString(1));
            		if(appLayer!=null)
            			appLayer.getArrayOfVisible().add(appStaticImage);
        		}
			} catch (SQLException e) {
				Log.v("ICLayersDAO", "error while getting favoris : "+e);
			}
			finally
			{
				// Each cursor is closed on its own null check, because an error can leave the
				// later cursors unopened.
				if (c1 != null) {
			         c1.close();
			     }
				if (c2 != null) {
			         c2.close();
			     }
				if (c3 != null) {
			         c3.close();
			     }
				if (queriesLibrary != null) {
					 try {
						 queriesLibrary.close();
			         } catch (Exception e) {}
			     }
				ICUtils.baseIsLocked = false;
			}
			// Returns null when no temperature station exists.
			return appLayer;
	 }
	 
	 /**
	  * Loads the layer typed 'foudre' and places every images_foudre row in its visible list, the
	  * list that saveLayers read those rows from.
	  */
	 public static ICLayer getFoudreLayer(Context context){
  	 	    // Same wait-then-set of ICUtils.baseIsLocked as in saveLayers.
  	 	    synchronized (ICUtils.class) {
	  	 	    while(ICUtils.baseIsLocked)
	  	 	    {
	  	 	    	try {
						Thread.sleep(100);				
					} catch (InterruptedException e) {
					}
	  	 	    }
  	 	    
				ICUtils.baseIsLocked = true;
  	 	    }
			
			ICLayer appLayer = null;
		    QueriesLibrary queriesLibrary = null;
		  	Cursor c1 = null;
		  	Cursor c2 = null;
			try {
				queriesLibrary = new QueriesLibrary(context);
				SQLiteDatabase db = queriesLibrary.getReadableDatabase();		
				
			  	String sql = "SELECT ";
			  	sql += "COALESCE(type, ''), ";
			  	sql += "COALESCE(param, ''), ";
			  	sql += "COALESCE(name, ''), ";
			  	sql += "COALESCE(markers, 0), ";
			  	sql += "COALESCE(overlay, 0), ";
			  	sql += "COALESCE(last_day, 0), ";
			  	sql += "COALESCE(last_hour, 0), ";
			  	sql += "COALESCE(last_minute, 0), ";
			  	sql += "COALESCE(last_month, 0), ";
			  	sql += "COALESCE(last_year, 0), ";
			  	sql += "COALESCE(archive_available, 0), ";
			  	sql += "COALESCE(archive_step_minutes, 0), ";
			  	sql += "COALESCE(future_step_minutes, 0), ";
			  	sql += "COALESCE(future_available, 0), ";
			  	sql += "COALESCE(zoom_max, 0), ";
			  	sql += "COALESCE(zoom_min, 0), ";
			  	sql += "COALESCE(tiles, ''), ";
			  	sql += "COALESCE(tiles_date, ''), ";
			  	sql += "COALESCE(key1, ''), ";
			  	sql += "COALESCE(key2, ''), ";
			  	sql += "COALESCE(key3, ''), ";
			  	sql += "COALESCE(use_overlay, ''), ";
			  	sql += "COALESCE(legend, '') ";
			  	sql += "FROM layers WHERE type like 'foudre'";
			  	
			    c1 = db.rawQuery(sql, null);
			    
			    // The last matching foudre row wins.
			    while (c1.moveToNext()) {
			    	appLayer = new ICLayer();
			    	
			    	appLayer.setType(c1.getString(0));
			    	appLayer.setParam(c1.getString(1));
			    	appLayer.setName(c1.getString(2));
			    	appLayer.setMarkers(c1.getInt(3)==1?true:false);
			    	appLayer.setOverlay(c1.getInt(4)==1?true:false);
			    	appLayer.setLastDay(c1.getInt(5));
			    	appLayer.setLastHour(c1.getInt(6));
			    	appLayer.setLastMinute(c1.getInt(7));
			    	appLayer.setLastMonth(c1.getInt(8));
			    	appLayer.setLastYear(c1.getInt(9));
			    	appLayer.setArchiveAvailable(c1.getInt(10));
			    	appLayer.setArchiveStepMinutes(c1.getInt(11));
			    	appLayer.setFutureStepMinutes(c1.getInt(12));
			    	appLayer.setFutureAvalaible(c1.getInt(13));
			    	appLayer.setZoomMax(c1.getInt(14));
			    	appLayer.setZoomMin(c1.getInt(15));
			    	appLayer.setTiles(c1.getString(16));
			    	appLayer.setTilesDate(c1.getString(17));
			    	appLayer.setKey1(c1.getString(18));
			    	appLayer.setKey2(c1.getString(19));
			    	appLayer.setKey3(c1.getString(20));
			    	appLayer.setUseOverlay(c1.getString(21));
			    	appLayer.setLegend(c1.getString(22));
				}
			    
		    	sql = "SELECT ";
			  	sql += "COALESCE(date, ''), ";
			  	sql += "COALESCE(url, '') ";
		  		sql += "FROM images_foudre";
		  		
		  		c2 = db.rawQuery(sql, null);
            	
            	// The rows are added in cursor order, which has no ORDER BY.
            	while (c2.moveToNext()) {
            		ICLayerStaticImage appStaticImage = new ICLayerStaticImage();		  	            
            		appStaticImage.setDate(c2.getString(0));
            		appStaticImage.setUrl(c2.getString(1));
            		appLayer.getArrayOfVisible().add(appStaticImage);
        		}
			} catch (SQLException e) {
				Log.v("ICLayersDAO", "error while getting favoris : "+e);
			}
			finally
			{
				// Each cursor is closed on its own null check, because an error can leave the
				// later cursors unopened.
				if (c1 != null) {
			         c1.close();
			     }
				if (c2 != null) {
			         c2.close();
			     }
				if (queriesLibrary != null) {
					 try {
						 queriesLibrary.close();
			         } catch (Exception e) {}
			     }
				ICUtils.baseIsLocked = false;
			}
			// Returned after the finally has released the flag.
			return appLayer;
	 }
	 
	 /**
	  * Loads the layer typed 'radar' and places every images_radar row in its visible list.
	  * 'radar' has no wildcard, so it matches only that word in any ASCII case.
	  */
	 public static ICLayer getRadarLayer(Context context){
  	 	    // Same wait-then-set of ICUtils.baseIsLocked as in saveLayers.
  	 	    synchronized (ICUtils.class) {
	  	 	    while(ICUtils.baseIsLocked)
	  	 	    {
	  	 	    	try {
						Thread.sleep(100);				
					} catch (InterruptedException e) {
					}
	  	 	    }
		    
				ICUtils.baseIsLocked = true;
  	 	    }
			
			ICLayer appLayer = null;
		    QueriesLibrary queriesLibrary = null;
		  	Cursor c1 = null;
		  	Cursor c2 = null;
			try {
				queriesLibrary = new QueriesLibrary(context);
				SQLiteDatabase db = queriesLibrary.getReadableDatabase();		
				
			  	String sql = "SELECT ";
			  	sql += "COALESCE(type, ''), ";
			  	sql += "COALESCE(param, ''), ";
			  	sql += "COALESCE(name, ''), ";
			  	sql += "COALESCE(markers, 0), ";
			  	sql += "COALESCE(overlay, 0), ";
			  	sql += "COALESCE(last_day, 0), ";
			  	sql += "COALESCE(last_hour, 0), ";
			  	sql += "COALESCE(last_minute, 0), ";
			  	sql += "COALESCE(last_month, 0), ";
			  	sql += "COALESCE(last_year, 0), ";
			  	sql += "COALESCE(archive_available, 0), ";
			  	sql += "COALESCE(archive_step_minutes, 0), ";
			  	sql += "COALESCE(future_step_minutes, 0), ";
			  	sql += "COALESCE(future_available, 0), ";
			  	sql += "COALESCE(zoom_max, 0), ";
			  	sql += "COALESCE(zoom_min, 0), ";
			  	sql += "COALESCE(tiles, ''), ";
			  	sql += "COALESCE(tiles_date, ''), ";
			  	sql += "COALESCE(key1, ''), ";
			  	sql += "COALESCE(key2, ''), ";
			  	sql += "COALESCE(key3, ''), ";
			  	sql += "COALESCE(use_overlay, ''), ";
			  	sql += "COALESCE(legend, '') ";
			  	sql += "FROM layers WHERE type like 'radar'";
			  	
			    c1 = db.rawQuery(sql, null);
			    
			    // When several radar layers exist, the one returned last wins, and all radar
			    // images go to it.
			    while (c1.moveToNext()) {
			    	appLayer = new ICLayer();
			    	
			    	appLayer.setType(c1.getString(0));
			    	appLayer.setParam(c1.getString(1));
			    	appLayer.setName(c1.getString(2));
			    	appLayer.setMarkers(c1.getInt(3)==1?true:false);
			    	appLayer.setOverlay(c1.getInt(4)==1?true:false);
			    	appLayer.setLastDay(c1.getInt(5));
			    	appLayer.setLastHour(c1.getInt(6));
			    	appLayer.setLastMinute(c1.getInt(7));
			    	appLayer.setLastMonth(c1.getInt(8));
			    	appLayer.setLastYear(c1.getInt(9));
			    	appLayer.setArchiveAvailable(c1.getInt(10));
			    	appLayer.setArchiveStepMinutes(c1.getInt(11));
			    	appLayer.setFutureStepMinutes(c1.getInt(12));
			    	appLayer.setFutureAvalaible(c1.getInt(13));
			    	appLayer.setZoomMax(c1.getInt(14));
			    	appLayer.setZoomMin(c1.getInt(15));
			    	appLayer.setTiles(c1.getString(16));
			    	appLayer.setTilesDate(c1.getString(17));
			    	appLayer.setKey1(c1.getString(18));
			    	appLayer.setKey2(c1.getString(19));
			    	appLayer.setKey3(c1.getString(20));
			    	appLayer.setUseOverlay(c1.getString(21));
			    	appLayer.setLegend(c1.getString(22));
				}
			    
		    	sql = "SELECT ";
			  	sql += "COALESCE(date, ''), ";
			  	sql += "COALESCE(url, '') ";
		  		sql += "FROM images_radar";
		  		
		  		c2 = db.rawQuery(sql, null);
            	
            	// The rows are added in cursor order, which has no ORDER BY.
            	while (c2.moveToNext()) {
            		ICLayerStaticImage appStaticImage = new ICLayerStaticImage();		  	            
            		appStaticImage.setDate(c2.getString(0));
            		appStaticImage.setUrl(c2.getString(1));
            		appLayer.getArrayOfVisible().add(appStaticImage);
        		}
			} catch (SQLException e) {
				Log.v("ICLayersDAO", "error while getting favoris : "+e);
			}
			finally
			{
				// Each cursor is closed on its own null check, because an error can leave the
				// later cursors unopened.
				if (c1 != null) {
			         c1.close();
			     }
				if (c2 != null) {
			         c2.close();
			     }
				if (queriesLibrary != null) {
					 try {
						 queriesLibrary.close();
			         } catch (Exception e) {}
			     }
				ICUtils.baseIsLocked = false;
			}
			return appLayer;
	 }
	 
	 /**
	  * Loads the radar layer whose param matches the given pattern, with the radar images on its
	  * visible list. Returns null when nothing matches, and the radar images are then read and
	  * dropped.
	  */
	 public static ICLayer getRadarLayerWithParam(Context context, String param){
  	 	    // Same wait-then-set of ICUtils.baseIsLocked as in saveLayers.
  	 	    synchronized (ICUtils.class) {
	  	 	    while(ICUtils.baseIsLocked)
	  	 	    {
	  	 	    	try {
						Thread.sleep(100);				
					} catch (InterruptedException e) {
					}
	  	 	    }
		    
				ICUtils.baseIsLocked = true;
  	 	    }
			
			ICLayer appLayer = null;
		    QueriesLibrary queriesLibrary = null;
		  	Cursor c1 = null;
		  	Cursor c2 = null;
			try {
				queriesLibrary = new QueriesLibrary(context);
				SQLiteDatabase db = queriesLibrary.getReadableDatabase();		
				
			  	String sql = "SELECT ";
			  	sql += "COALESCE(type, ''), ";
			  	sql += "COALESCE(param, ''), ";
			  	sql += "COALESCE(name, ''), ";
			  	sql += "COALESCE(markers, 0), ";
			  	sql += "COALESCE(overlay, 0), ";
			  	sql += "COALESCE(last_day, 0), ";
			  	sql += "COALESCE(last_hour, 0), ";
			  	sql += "COALESCE(last_minute, 0), ";
			  	sql += "COALESCE(last_month, 0), ";
			  	sql += "COALESCE(last_year, 0), ";
			  	sql += "COALESCE(archive_available, 0), ";
			  	sql += "COALESCE(archive_step_minutes, 0), ";
			  	sql += "COALESCE(future_step_minutes, 0), ";
			  	sql += "COALESCE(future_available, 0), ";
			  	sql += "COALESCE(zoom_max, 0), ";
			  	sql += "COALESCE(zoom_min, 0), ";
			  	sql += "COALESCE(tiles, ''), ";
			  	sql += "COALESCE(tiles_date, ''), ";
			  	sql += "COALESCE(key1, ''), ";
			  	sql += "COALESCE(key2, ''), ";
			  	sql += "COALESCE(key3, ''), ";
			  	sql += "COALESCE(use_overlay, ''), ";
			  	sql += "COALESCE(legend, '') ";
			  	sql += "FROM layers WHERE type like 'radar' ";
			  	// The placeholder binds param as a value, so quotes in it cannot change the SQL,
			  	// but it is still read as a LIKE pattern. For example, 'refl%' matches any param
			  	// that starts with refl, and '_' matches one character.
			  	sql += "AND param like ?";
			  	
			    // String.valueOf turns a null param into the four-letter text "null". A null
			    // argument therefore searches for param like 'null' instead of throwing.
			    c1 = db.rawQuery(sql, new String[]{String.valueOf(param)});
			    
			    // If the pattern matches several radar rows, only the last one returned is kept.
			    while (c1.moveToNext()) {
			    	appLayer = new ICLayer();
			    	
			    	appLayer.setType(c1.getString(0));
			    	appLayer.setParam(c1.getString(1));
			    	appLayer.setName(c1.getString(2));
			    	appLayer.setMarkers(c1.getInt(3)==1?true:false);
			    	appLayer.setOverlay(c1.getInt(4)==1?true:false);
			    	appLayer.setLastDay(c1.getInt(5));
			    	appLayer.setLastHour(c1.getInt(6));
			    	appLayer.setLastMinute(c1.getInt(7));
			    	appLayer.setLastMonth(c1.getInt(8));
			    	appLayer.setLastYear(c1.getInt(9));
			    	appLayer.setArchiveAvailable(c1.getInt(10));
			    	appLayer.setArchiveStepMinutes(c1.getInt(11));
			    	appLayer.setFutureStepMinutes(c1.getInt(12));
			    	appLayer.setFutureAvalaible(c1.getInt(13));
			    	appLayer.setZoomMax(c1.getInt(14));
			    	appLayer.setZoomMin(c1.getInt(15));
			    	appLayer.setTiles(c1.getString(16));
			    	appLayer.setTilesDate(c1.getString(17));
			    	appLayer.setKey1(c1.getString(18));
			    	appLayer.setKey2(c1.getString(19));
			    	appLayer.setKey3(c1.getString(20));
			    	appLayer.setUseOverlay(c1.getString(21));
			    	appLayer.setLegend(c1.getString(22));
			    }
			    
			    sql = "SELECT ";
			  	sql += "COALESCE(date, ''), ";
			  	sql += "COALESCE(url, '') ";
		  		sql += "FROM images_radar";
		  		
		  		c2 = db.rawQuery(sql, null);
            	
            	while (c2.moveToNext()) {
            		ICLayerStaticImage appStaticImage = new ICLayerStaticImage();		  	            
            		appStaticImage.setDate(c2.getString(0));
            		appStaticImage.setUrl(c2.getString(1));
            		// Every images_radar row goes to the chosen layer whatever its param is,
            		// because the table has no param column.
            		if(appLayer!=null)
            			appLayer.getArrayOfVisible().add(appStaticImage);
        		}
			} catch (SQLException e) {
				Log.v("ICLayersDAO", "error while getting favoris : "+e);
			}
			finally
			{
				// Each cursor is closed on its own null check, because an error can leave the
				// later cursors unopened.
				if (c1 != null) {
			         c1.close();
			     }
				if (c2 != null) {
			         c2.close();
			     }
				if (queriesLibrary != null) {
					 try {
						 queriesLibrary.close();
			         } catch (Exception e) {}
			     }
				ICUtils.baseIsLocked = false;
			}
			return appLayer;
	 }
	 
	 /**
	  * Loads the layer whose param matches 'point_de_rosee', of any type, and attaches every
	  * images_radar row to its visible list. Returns null when no row matches.
	  */
	 public static ICLayer getRoseeLayer(Context context){
  	 	    // Same wait-then-set of ICUtils.baseIsLocked as in saveLayers.
  	 	    synchronized (ICUtils.class) {
	  	 	    while(ICUtils.baseIsLocked)
	  	 	    {
	  	 	    	try {
	  	 	    		Thread.sleep(100);
	  				} catch (InterruptedException e) {
	  				}
	  	 	    }
		    
				ICUtils.baseIsLocked = true;
  	 	    }
			
			ICLayer appLayer = null;
		    QueriesLibrary queriesLibrary = null;
		  	Cursor c1 = null;
		  	Cursor c2 = null;
			try {
				queriesLibrary = new QueriesLibrary(context);
				SQLiteDatabase db = queriesLibrary.getReadableDatabase();		
				
			  	String sql = "SELECT ";
			  	sql += "COALESCE(type, ''), ";
			  	sql += "COALESCE(param, ''), ";
			  	sql += "COALESCE(name, ''), ";
			  	sql += "COALESCE(markers, 0), ";
			  	sql += "COALESCE(overlay, 0), ";
			  	sql += "COALESCE(last_day, 0), ";
			  	sql += "COALESCE(last_hour, 0), ";
			  	sql += "COALESCE(last_minute, 0), ";
			  	sql += "COALESCE(last_month, 0), ";
			  	sql += "COALESCE(last_year, 0), ";
			  	sql += "COALESCE(archive_available, 0), ";
			  	sql += "COALESCE(archive_step_minutes, 0), ";
			  	sql += "COALESCE(future_step_minutes, 0), ";
			  	sql += "COALESCE(future_available, 0), ";
			  	sql += "COALESCE(zoom_max, 0), ";
			  	sql += "COALESCE(zoom_min, 0), ";
			  	sql += "COALESCE(tiles, ''), ";
			  	sql += "COALESCE(tiles_date, ''), ";
			  	sql += "COALESCE(key1, ''), ";
			  	sql += "COALESCE(key2, ''), ";
			  	sql += "COALESCE(key3, ''), ";
			  	sql += "COALESCE(use_overlay, ''), ";
			  	sql += "COALESCE(legend, '') ";
			  	// This filter checks no type. Each underscore is a LIKE wildcard matching any one
			  	// character, and case is ignored for ASCII.
			  	sql += "FROM layers WHERE param like 'point_de_rosee'";
			  	
			    c1 = db.rawQuery(sql, null);
			    
			    // The last matching row wins, whatever its type.
			    while (c1.moveToNext()) {
			    	appLayer = new ICLayer();
			    	
			    	appLayer.setType(c1.getString(0));
			    	appLayer.setParam(c1.getString(1));
			    	appLayer.setName(c1.getString(2));
			    	appLayer.setMarkers(c1.getInt(3)==1?true:false);
			    	appLayer.setOverlay(c1.getInt(4)==1?true:false);
			    	appLayer.setLastDay(c1.getInt(5));
			    	appLayer.setLastHour(c1.getInt(6));
			    	appLayer.setLastMinute(c1.getInt(7));
			    	appLayer.setLastMonth(c1.getInt(8));
			    	appLayer.setLastYear(c1.getInt(9));
			    	appLayer.setArchiveAvailable(c1.getInt(10));
			    	appLayer.setArchiveStepMinutes(c1.getInt(11));
			    	appLayer.setFutureStepMinutes(c1.getInt(12));
			    	appLayer.setFutureAvalaible(c1.getInt(13));
			    	appLayer.setZoomMax(c1.getInt(14));
			    	appLayer.setZoomMin(c1.getInt(15));
			    	appLayer.setTiles(c1.getString(16));
			    	appLayer.setTilesDate(c1.getString(17));
			    	appLayer.setKey1(c1.getString(18));
			    	appLayer.setKey2(c1.getString(19));
			    	appLayer.setKey3(c1.getString(20));
			    	appLayer.setUseOverlay(c1.getString(21));
			    	appLayer.setLegend(c1.getString(22));
				}
			    
		    	sql = "SELECT ";
			  	sql += "COALESCE(date, ''), ";
			  	sql += "COALESCE(url, '') ";
		  		sql += "FROM images_radar";
		  		
		  		// Radar images are attached here even though the layer is selected by param rather
		  		// than by the radar type.
		  		c2 = db.rawQuery(sql, null);
            	
            	while (c2.moveToNext()) {
            		ICLayerStaticImage appStaticImage = new ICLayerStaticImage();		  	            
            		appStaticImage.setDate(c2.getString(0));
            		appStaticImage.setUrl(c2.getString(1));
            		if(appLayer!=null)
            			appLayer.getArrayOfVisible().add(appStaticImage);
        		}
			} catch (SQLException e) {
				Log.v("ICLayersDAO", "error while getting favoris : "+e);
			}
			finally
			{
				// Each cursor is closed on its own null check, because an error can leave the
				// later cursors unopened.
				if (c1 != null) {
			         c1.close();
			     }
				if (c2 != null) {
			         c2.close();
			     }
				if (queriesLibrary != null) {
					 try {
						 queriesLibrary.close();
			         } catch (Exception e) {}
			     }
				ICUtils.baseIsLocked = false;
			}
			return appLayer;
	 }
	 
	 /**
	  * Finds the layer of any type whose param matches layerParam as a LIKE pattern and attaches
	  * every images_radar row to its visible list, whatever that layer's type. Returns null when
	  * no row matches.
	  */
	 public static ICLayer getOverlay(Context context, String layerParam){
  	 	    // Same wait-then-set of ICUtils.baseIsLocked as in saveLayers.
  	 	    synchronized (ICUtils.class) {
	  	 	    while(ICUtils.baseIsLocked)
	  	 	    {
	  	 	    	try {
						Thread.sleep(100);				
					} catch (InterruptedException e) {
					}
	  	 	    }
		    
				ICUtils.baseIsLocked = true;
  	 	    }
			
			ICLayer appLayer = null;
		    QueriesLibrary queriesLibrary = null;
		  	Cursor c1 = null;
		  	Cursor c2 = null;
			try {
				queriesLibrary = new QueriesLibrary(context);
				SQLiteDatabase db = queriesLibrary.getReadableDatabase();		
				
			  	String sql = "SELECT ";
			  	sql += "COALESCE(type, ''), ";
			  	sql += "COALESCE(param, ''), ";
			  	sql += "COALESCE(name, ''), ";
			  	sql += "COALESCE(markers, 0), ";
			  	sql += "COALESCE(overlay, 0), ";
			  	sql += "COALESCE(last_day, 0), ";
			  	sql += "COALESCE(last_hour, 0), ";
			  	sql += "COALESCE(last_minute, 0), ";
			  	sql += "COALESCE(last_month, 0), ";
			  	sql += "COALESCE(last_year, 0), ";
			  	sql += "COALESCE(archive_available, 0), ";
			  	sql += "COALESCE(archive_step_minutes, 0), ";
			  	sql += "COALESCE(future_step_minutes, 0), ";
			  	sql += "COALESCE(future_available, 0), ";
			  	sql += "COALESCE(zoom_max, 0), ";
			  	sql += "COALESCE(zoom_min, 0), ";
			  	sql += "COALESCE(tiles, ''), ";
			  	sql += "COALESCE(tiles_date, ''), ";
			  	sql += "COALESCE(key1, ''), ";
			  	sql += "COALESCE(key2, ''), ";
			  	sql += "COALESCE(key3, ''), ";
			  	sql += "COALESCE(use_overlay, ''), ";
			  	sql += "COALESCE(legend, '') ";
			  	sql += "FROM layers WHERE param like ?";
			  	
				// layerParam goes into the bind array as it is. Unlike getRadarLayerWithParam
				// there is no String.valueOf, so a null value reaches rawQuery as null.
				String[] selectionArgs = new String[1];
				selectionArgs[0] = layerParam;
				
			    c1 = db.rawQuery(sql, selectionArgs);
			    
			    // With a wildcard pattern such as '%', every layer matches and only the last one
			    // returned is kept.
			    while (c1.moveToNext()) {
			    	appLayer = new ICLayer();
			    	
			    	appLayer.setType(c1.getString(0));
			    	appLayer.setParam(c1.getString(1));
			    	appLayer.setName(c1.getString(2));
			    	appLayer.setMarkers(c1.getInt(3)==1?true:false);
			    	appLayer.setOverlay(c1.getInt(4)==1?true:false);
			    	appLayer.setLastDay(c1.getInt(5));
			    	appLayer.setLastHour(c1.getInt(6));
			    	appLayer.setLastMinute(c1.getInt(7));
			    	appLayer.setLastMonth(c1.getInt(8));
			    	appLayer.setLastYear(c1.getInt(9));
			    	appLayer.setArchiveAvailable(c1.getInt(10));
			    	appLayer.setArchiveStepMinutes(c1.getInt(11));
			    	appLayer.setFutureStepMinutes(c1.getInt(12));
			    	appLayer.setFutureAvalaible(c1.getInt(13));
			    	appLayer.setZoomMax(c1.getInt(14));
			    	appLayer.setZoomMin(c1.getInt(15));
			    	appLayer.setTiles(c1.getString(16));
			    	appLayer.setTilesDate(c1.getString(17));
			    	appLayer.setKey1(c1.getString(18));
			    	appLayer.setKey2(c1.getString(19));
			    	appLayer.setKey3(c1.getString(20));
			    	appLayer.setUseOverlay(c1.getString(21));
			    	appLayer.setLegend(c1.getString(22));
				} 
			    
		    	sql = "SELECT ";
			  	sql += "COALESCE(date, ''), ";
			  	sql += "COALESCE(url, '') ";
		  		sql += "FROM images_radar";
		  		
		  		c2 = db.rawQuery(sql, null);
            	
            	// The rows are added in cursor order, which has no ORDER BY.
            	while (c2.moveToNext()) {
            		ICLayerStaticImage appStaticImage = new ICLayerStaticImage();		  	            
            		appStaticImage.setDate(c2.getString(0));
            		appStaticImage.setUrl(c2.getString(1));
            		if(appLayer!=null)
            			appLayer.getArrayOfVisible().add(appStaticImage);
        		}
			} catch (SQLException e) {
				Log.v("ICLayersDAO", "error while getting favoris : "+e);
			}
			finally
			{
				// Each cursor is closed on its own null check, because an error can leave the
				// later cursors unopened.
				if (c1 != null) {
			         c1.close();
			     }
				if (c2 != null) {
			         c2.close();
			     }
				if (queriesLibrary != null) {
					 try {
						 queriesLibrary.close();
			         } catch (Exception e) {}
			     }
				ICUtils.baseIsLocked = false;
			}
			// Returned after the flag is cleared; the result is null when nothing matched or the
			// first query failed.
			return appLayer;
	 }

}
