package fr.caldarix.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper for the stations base, copied from the stations asset into files/Caldarix. The version
 * stays 1 and onUpgrade does nothing.
 */
public class StationsQueriesLibrary extends SQLiteOpenHelper {
	
	// Nom du fichier sqlite fourni dans les assets
    private static String DB_ASSET_NAME = "stations.sqlite";
    private static String DB_NAME = "stations_v3.sqlite";
    private static String DB_NAME_OLD = "stations_v2.sqlite";
    // Chemin local du dossier de la base
    public static String DB_PATH = "";
	
	/**
	 * constructeur de la classe 
	 * @param context : context de l'activité
	 */
	public StationsQueriesLibrary(Context context) {
        super(context, context.getFilesDir() + File.separator + "Caldarix"+ File.separator + DB_NAME, null, 1);   
    }
    
	/**
	 * Empty because the tables come from the copied asset. open() must run before the first
	 * getWritableDatabase or getReadableDatabase. Otherwise an empty file is created and the copy
	 * is then skipped.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * ouvre la base de données de manière static
	 * @param context : context de l'activité
	 */
	public static void open(Context context) {
		DB_PATH = context.getFilesDir() + File.separator + "Caldarix" + File.separator;
		// The previous stations file is removed before the current one is checked, so a device
		// keeps only the current file.
		File fichierDbOld = new File(DB_PATH + DB_NAME_OLD);
		if( fichierDbOld.exists() ) 
			fichierDbOld.delete();
		File fichierDb = new File(DB_PATH + DB_NAME);
		if( !fichierDb.exists() ) 
			creerBase(context);
	}
	
	/**
	 * créé la base de données localement
	 * @param context : context de l'activité
	 */
	private static void creerBase(Context context) {
        DB_PATH = context.getFilesDir() + File.separator + "Caldarix"+ File.separator;
        InputStream myInput = null;
        OutputStream myOutput = null;
		try {
			myInput = context.getAssets().open(DB_ASSET_NAME);
			// Create a empty database
			new File(DB_PATH).mkdir();
			File f = new File(DB_PATH + DB_NAME);  
			f.createNewFile();
			myOutput = new FileOutputStream(f);
			// transfert bytes from the inputfile to the outputfile 
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at the end of the stream, which stops the loop. Only the bytes
			// actually read are written.
			while ((length = myInput.read(buffer)) > 0){
				myOutput.write(buffer, 0, length);
			}
			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
		} catch (IOException e1) {
			try { if (myOutput != null) myOutput.close(); } catch (IOException e2) { }
			try { if (myInput != null) myInput.close(); } catch (IOException e2) { }
			new File(DB_PATH + DB_NAME).delete();
		}
	}
	
}
