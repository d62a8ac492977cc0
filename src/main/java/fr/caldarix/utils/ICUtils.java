package fr.caldarix.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Outils communs : identifiant de l'appareil, cles d'API, empreintes, unites, permissions, mesures
 * d'ecran.
 */
public class ICUtils {

	// Identifiant GCM (sert aussi de nom au thread de GCMIntentService)
	public static final String SENDER_ID = "caldarix";

	// Request codes of the location permission requests, handled by ICSplashActivity
	public static final int REQUEST_ACCESS_FINE_LOCATION = 1234;
	public static final int REQUEST_ACCESS_COARSE_LOCATION = 1235;
	// Request code of the camera permission request made by checkPermissionCamera
	public static final int REQUEST_CAMERA = 1236;

	// Verrous des bases : each DAO waits until the flag is false, then sets it while it works
	public static volatile boolean baseIsLocked = false;
	public static volatile boolean stationsBaseIsLocked = false;

	private static final String KEY_DEVICE_UID = "deviceuid";

	// Characters kept as they are by stringByAddingPercentEscapesUsingEncoding, besides letters
	// and digits
	private static final String URL_KEPT_CHARS = "-._~:/?@!$&'()*+,;=";

	// Identifiant et cles //

	/**
	 * Returns the identifier of this installation. It is made once with UUID and kept in the
	 * preferences, so it stays the same until the app data is cleared.
	 */
	public static synchronized String deviceuid(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(ICAppPreferences.PREFS_NAME, Context.MODE_PRIVATE);
		String uid = preferences.getString(KEY_DEVICE_UID, null);
		if (uid == null || uid.length() == 0) {
			uid = UUID.randomUUID().toString();
			preferences.edit().putString(KEY_DEVICE_UID, uid).commit();
		}
		return uid;
	}

	/**
	 * Cle d'API d'une methode : sha1 of the method name, the device identifier and the UTC day, so
	 * it differs per method and changes every day.
	 */
	public static String generateApiKeyForMethod(String method, Context context) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sha1(method + "|" + deviceuid(context) + "|" + format.format(new Date()));
	}

	// Empreintes //

	/**
	 * Empreinte SHA-1 du texte (UTF-8), en hexadecimal minuscule sur 40 caracteres.
	 */
	public static String sha1(String text) {
		return digest("SHA-1", text);
	}

	/**
	 * Empreinte MD5 du texte (UTF-8), en hexadecimal minuscule sur 32 caracteres.
	 */
	public static String md5(String text) {
		return digest("MD5", text);
	}

	private static String digest(String algorithm, String text) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
			byte[] hash = messageDigest.digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	/**
	 * Turns hexadecimal text such as "0aff" into its bytes {0x0a, 0xff}.
	 */
	public static byte[] hexStringToByteArray(String hex) {
		int length = hex.length();
		byte[] data = new byte[length / 2];
		for (int i = 0; i + 1 < length; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
		}
		return data;
	}

	// URL //

	/**
	 * Percent-escapes (UTF-8) every character that may not appear as such in a URL: spaces,
	 * control characters, non-ASCII characters and " # % < > [ \ ] ^ ` { | }. Letters, digits and
	 * -._~:/?@!$&'()*+,;= are kept, so the URL keeps its structure.
	 */
	public static String stringByAddingPercentEscapesUsingEncoding(String url) {
		if (url == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c < 0x80 && URL_KEPT_CHARS.indexOf(c) >= 0)) {
				result.append((char) c);
			} else {
				result.append('%').append(String.format(Locale.US, "%02X", c));
			}
		}
		return result.toString();
	}

	// Ecran //

	/**
	 * Tablet = a large or extra-large screen layout.
	 */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Densite de l'ecran en dpi (DisplayMetrics.DENSITY_HIGH = 240).
	 */
	public static int getDensity(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * Converts dp to pixels: 20 dp on a density-3 screen gives 60.
	 */
	public static int getValueInDP(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Converts pixels back to dp: 60 px on a density-3 screen gives 20.
	 */
	public static int getReverseValueInDP(Context context, int pixels) {
		return (int) (pixels / context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Largeur de l'ecran en pixels, in the current orientation.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	// Reseau //

	public static boolean checkInternet(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	// Permissions //

	/**
	 * True when fine location is granted. Otherwise asks for it (with coarse location, as Android
	 * 12 wants them together) under request code 1234 and returns false; the answer goes to the
	 * activity's onRequestPermissionsResult.
	 */
	public static boolean checkPermissionAccessFine(Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
		return false;
	}

	/**
	 * True when coarse location is granted. Otherwise asks for it under request code 1235 and
	 * returns false.
	 */
	public static boolean checkPermissionAccessCoarse(Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
		return false;
	}

	/**
	 * True when the camera may be used. Otherwise asks for the CAMERA permission under request
	 * code 1236 and returns false; the user then taps the photo again.
	 */
	public static boolean checkPermissionCamera(Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
		return false;
	}

	// Images //

	/**
	 * Applies an EXIF orientation (ExifInterface.ORIENTATION_*) to the bitmap. Returns the bitmap
	 * itself when there is nothing to do (0 or ORIENTATION_NORMAL), a new bitmap otherwise, and
	 * null when the bitmap is null or memory runs out. The source is not recycled.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.setRotate(180);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(-90);
				break;
			default:
				return bitmap;
		}
		try {
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	// Dates //

	/**
	 * True when both dates fall on the same calendar day (default time zone). False when either is
	 * null.
	 */
	public static boolean isSameDay(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			return false;
		}
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(date1);
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(date2);
		return calendar1.get(Calendar.ERA) == calendar2.get(Calendar.ERA)
				&& calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
				&& calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
	}

	// Meteo //

	/**
	 * Name of the drawable of a wind direction in degrees (where the wind comes from, 0 = north),
	 * one of 8 sectors of 45 degrees: dir_vent_n, dir_vent_ne, dir_vent_e, dir_vent_se, dir_vent_s,
	 * dir_vent_so, dir_vent_o, dir_vent_no. A value outside 0..360 (such as -99999, no data) gives
	 * "vide".
	 */
	public static String getDirVentForDegres(double degres) {
		if (degres < 0 || degres > 360) {
			return "vide";
		}
		String[] directions = {"dir_vent_n", "dir_vent_ne", "dir_vent_e", "dir_vent_se", "dir_vent_s", "dir_vent_so", "dir_vent_o", "dir_vent_no"};
		int sector = (int) Math.floor((degres + 22.5) / 45.0) % 8;
		return directions[sector];
	}

	/**
	 * Label of a stored unit code: degC gives "°C", kmh gives "km/h", and so on. An unknown code
	 * is returned as is.
	 */
	public static String libelleForUnite(String unite) {
		if (unite == null) {
			return "";
		}
		switch (unite) {
			case "degC":
				return "°C";
			case "degF":
				return "°F";
			case "K":
				return "K";
			case "km":
				return "km";
			case "mi":
				return "mi";
			case "nq":
				return "NM";
			case "kmh":
				return "km/h";
			case "ms":
				return "m/s";
			case "nds":
				return "kt";
			case "mm":
				return "mm";
			case "in":
				return "in";
			case "cm":
				return "cm";
			default:
				return unite;
		}
	}

}
