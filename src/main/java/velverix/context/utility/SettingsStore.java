package velverix.context.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, kept in one SharedPreferences file. An unset long reads as 0 and an unset
 * String as "".
 */
public class SettingsStore {

	private static final String PREFS_NAME = "velverix_settings";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static long getLong(String key, Context context) {
		return getPrefs(context).getLong(key, 0L);
	}

	public static void putLong(String key, long value, Context context) {
		// Unlike apply, commit writes to disk before returning, so the value survives the process
		// ending right after.
		getPrefs(context).edit().putLong(key, value).commit();
	}

	public static String getString(String key, Context context) {
		// Api.isDeviceRegistered relies on this "" default to mean that no id has been stored yet.
		return getPrefs(context).getString(key, "");
	}

	public static void putString(String key, String value, Context context) {
		getPrefs(context).edit().putString(key, value).commit();
	}
}
