package velverix.activitysdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import velverix.context.utility.SettingsStore;

public class Api {

	private static Api instance = null;
	/** The application context, given by ContextSdk.init. */
	Context context = null;

	public static Api getInstance() {
		if (instance == null) {
			instance = new Api();
		}
		return instance;
	}

	public static String getDeviceId(Context context) {
		return SettingsStore.getString("deviceId", context);
	}

	public static String getUserId(Context context) {
		return SettingsStore.getString("appUserId", context);
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isDeviceRegistered(Context context) {
		// An unset deviceId reads as "", so this stays false until ContextSdk.init has stored one.
		return getDeviceId(context).length() > 0;
	}

	/**
	 * Hands the event on as a broadcast inside the app: the action is the event name and the
	 * value is the extra named by key.
	 */
	public void triggerEvent(String event, String key, String value) {
		// Needs ContextSdk.init to have run first, since that sets context. setPackage keeps the
		// broadcast inside this app.
		Intent intent = new Intent(event);
		intent.putExtra(key, value);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
