/*
 * Small helpers for the SDK: form-encoding text, checking for a connected network, and debug
 * logging under one tag.
 */
package velverix.context.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.URLEncoder;

public class SdkUtils {

	public static String encodeArgs(String args) {
		try {
			return URLEncoder.encode(args, "UTF-8");
		} catch (Exception ignored) {
			// An encoding error, or null args, yields an empty string.
			return "";
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void log(String message) {
		Log.d("velverix", message);
	}
}
