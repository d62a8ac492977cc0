package fr.caldarix.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper for the main base, which is shipped prebuilt in the assets and copied to files/Caldarix
 * on first use.
 */
public class QueriesLibrary extends SQLiteOpenHelper {
	
	//Nom du fichier sqlite fourni dans les assets
    private static String DB_ASSET_NAME = "caldarix.sqlite";
    private static String DB_NAME = "infoclimatv3.sqlite";
    private static String DB_NAME_OLD = "allergobox.sqlite";
    //Chemin local du dossier de la base
    public static String DB_PATH = "";
	
	/**
	 * constructeur de la classe
	 * @param context : the context
	 */
	public QueriesLibrary(Context context) {
        super(context, context.getFilesDir() + File.separator + "Caldarix"+ File.separator + DB_NAME, null, 1);   
    }
    
	/**
	 * Empty because the schema comes from the copied asset. open() has to run before the first
	 * database access. Otherwise the helper creates an empty file here, and open() then skips the
	 * copy because the file exists.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Copies the asset when the base file is missing, then removes the file with the old name.
	 */
	public static void open(Context context) {
		DB_PATH = context.getFilesDir() + File.separator + "Caldarix" + File.separator;
		File fichierDb = new File(DB_PATH + DB_NAME);
		if( !fichierDb.exists() ) 
			creerBase(context);
		File fichierDbOld = new File(DB_PATH + DB_NAME_OLD);
		if( fichierDbOld.exists() )
			fichierDbOld.delete();
	}
	
	private static void creerBase(Context context) {
        DB_PATH = context.getFilesDir() + File.separator + "Caldarix"+ File.separator;
        InputStream myInput = null;
        OutputStream myOutput = null;
        File f = new File(DB_PATH + DB_NAME);
		try {
			myInput = context.getAssets().open(DB_ASSET_NAME);
			// Create a empty database
			new File(DB_PATH).mkdir();
			f.createNewFile();
			myOutput = new FileOutputStream(f);
			// transfert bytes from the inputfile to the outputfile 
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0){
				myOutput.write(buffer, 0, length);
			}
			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
		} catch (IOException e1) {
			closeQuietly(myOutput);
			f.delete();
		} finally {
			closeQuietly(myOutput);
			closeQuietly(myInput);
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}
	
}
