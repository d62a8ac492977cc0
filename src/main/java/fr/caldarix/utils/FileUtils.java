package fr.caldarix.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uri of a picked file into a path that File, ExifInterface and BitmapFactory can open.
 */
public class FileUtils {

	private final Context context;

	public FileUtils(Context context) {
		this.context = context;
	}

	/**
	 * file:// gives its path. content:// gives the MediaStore DATA path when that file can be
	 * read, otherwise a copy of the content in the cache folder (the same Uri always gives the same
	 * copy, written again on each call). Returns null when nothing can be read.
	 */
	public String getPath(Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
			String path = getDataColumn(uri);
			if (path != null && new File(path).canRead()) {
				return path;
			}
			return copyToCache(uri);
		}
		return null;
	}

	/**
	 * Chemin du fichier d'apres la colonne DATA du fournisseur, or null when the provider has no
	 * such column or refuses the query.
	 */
	private String getDataColumn(Uri uri) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			// Provider without DATA column or without read access
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Copie le contenu dans cache/images/picked_<md5 de l'uri>.<extension>.
	 */
	private String copyToCache(Uri uri) {
		String extension = null;
		String mimeType = context.getContentResolver().getType(uri);
		if (mimeType != null) {
			extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		}
		if (extension == null) {
			extension = "jpg";
		}
		File dir = new File(context.getCacheDir(), "images");
		dir.mkdirs();
		File file = new File(dir, "picked_" + ICUtils.md5(uri.toString()) + "." + extension);

		InputStream input = null;
		OutputStream output = null;
		try {
			input = context.getContentResolver().openInputStream(uri);
			if (input == null) {
				return null;
			}
			output = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int length;
			while ((length = input.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
			output.flush();
			return file.getAbsolutePath();
		} catch (IOException | SecurityException e) {
			return null;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

}
