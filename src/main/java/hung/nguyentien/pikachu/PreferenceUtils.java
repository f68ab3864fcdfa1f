/*
 * Static helpers that read and write booleans, ints and strings under a key in the app's default
 * shared preferences, fetching that store afresh from the given context on each call.
 */
package hung.nguyentien.pikachu;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default preferences, which outlive the process. A key never saved
 * reads as false, 0 or null.
 */
public class PreferenceUtils {

	private static SharedPreferences getPreferences(Context context) {
		// Every method goes through this, so all keys share one store.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBooleanPreference(Context context, String key) {
		return getPreferences(context).getBoolean(key, false);
	}

	public static void saveBooleanPreference(Context context, String key, boolean value) {
		// commit writes synchronously before returning; its success flag is dropped here, as in
		// the other savers.
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static int getIntPreference(Context context, String key) {
		return getPreferences(context).getInt(key, 0);
	}

	public static void saveIntPreference(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static String getStringPreference(Context context, String key) {
		return getPreferences(context).getString(key, null);
	}

	public static void saveStringPreference(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}
}
