package velverix.core.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP for the SDK's calls. The app's meta-data com.velverix.analytics.server, when set
 * (for example http://127.0.0.1:8080), replaces the scheme, host and port of every url.
 */
public class HttpFetcher {

	private Context context = null;
	private int responseCode = 0;

	public HttpFetcher(Context context) {
		this.context = context;
	}

	/**
	 * Sends a GET of url + args when get is true, else POSTs args as a form body to url. Returns
	 * the response body, or "" when the request fails.
	 */
	public String request(String url, String args, boolean get) {
		
		// Stays 0 when no response arrives, for example when the connection fails.
		responseCode = 0;
		HttpURLConnection conn = null;
		
		try {
			
			// For a GET, args is appended as is, so it must bring its own "?" and encoding.
			conn = (HttpURLConnection) new URL(serverUrl(get ? url + args : url)).openConnection();
			
			if (!get) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(args.getBytes("UTF-8"));
				out.close();
			}
			
			// Read before the body. For a status of 400 or more, getInputStream throws and "" is
			// returned, but the code (for example 401) is still kept here.
			responseCode = conn.getResponseCode();
			
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
			
		} catch (Exception ignored) {
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	private String serverUrl(String url) {
		
		try {
			// An app with no meta-data gives a null metaData. The NullPointerException is caught
			// and the url is used unchanged.
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			String server = metaData.getString("com.velverix.analytics.server");
			
			if (server != null && server.length() > 0) {
				return server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
			}
		} catch (PackageManager.NameNotFoundException ignored) {
		} catch (NullPointerException ignored) {}
		
		return url;
	}
}
