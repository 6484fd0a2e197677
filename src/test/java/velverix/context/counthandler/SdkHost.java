/*
 * Shared base for the Robolectric tests and the example. Before each test it writes an empty
 * profile file and starts the local analytics server on a free port, and after each test it stops
 * the server. startApp sets the app's meta-data so the SDK's requests go to that server, then
 * calls ContextSdk.init. Other helpers set profiles, read table rows, fire the sync alarm and wait
 * with a deadline.
 */
package velverix.context.counthandler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AnalyticsServer;
import velverix.activitysdk.ContextSdk;
import velverix.context.db.DataRecord;
import velverix.context.db.DataStore;

/**
 * Plays the host app and the device for the tests and the example: the analytics server stand-in
 * with its profile store, the app's meta-data and start, the alarm firing, and bounded waits.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHost {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected AnalyticsServer server;
	protected File profiles;

	@Before
	public void startServer() throws Exception {
		// The file is written before the server starts, so every profile request reads a valid
		// JSON array, [] until a test calls setProfiles.
		profiles = folder.newFile("profiles.json");
		setProfiles();
		// Port 0 lets the system pick a free port, which startApp reads back through getPort.
		server = new AnalyticsServer(0, profiles.getPath());
		// The flag is static, so it is reset here and each test starts with no sync marked as
		// running.
		setSyncRunning(false);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Gives the app its meta-data as its manifest would, then starts the SDK as its onCreate would. */
	protected Context startApp(String appKey) {
		Context context = RuntimeEnvironment.getApplication();
		Bundle metaData = new Bundle();
		metaData.putString("com.velverix.analytics.appkey", appKey);
		metaData.putString("com.velverix.analytics.apikey", "test-api-key");
		metaData.putString("com.velverix.analytics.appid", "test-app-id");
		metaData.putString("com.velverix.analytics.server", "http://127.0.0.1:" + server.getPort());
		// HttpFetcher reads com.velverix.analytics.server from this meta-data and sends every SDK
		// url to the local server instead.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
		// init runs only after the meta-data is set, so the requests it leads to see these values.
		ContextSdk.init(context);
		return context;
	}

	protected void setProfiles(JSONObject... entries) throws Exception {
		Files.write(profiles.toPath(), new JSONArray(Arrays.asList(entries)).toString().getBytes("UTF-8"));
	}

	protected static JSONObject profile(String did) throws Exception {
		return new JSONObject().put("did", did).put("gender", "F")
				.put("wifihulls", new JSONArray("[{\"ssid\":\"home\"},{\"ssid\":\"office\"}]"))
				.put("Interests", new JSONArray("[\"sports\",\"music\"]"))
				.put("locationhull", new JSONArray("[{\"lat\":48.8},{\"lat\":51.5}]"))
				.put("geo", new JSONObject("{\"country\":\"FR\"}"))
				.put("pushInterval", 5).put("delaySInterval", 30).put("refname", "spring-campaign");
	}

	protected static List<String> rows(Context context, DataStore.Table table) {
		List<String> rows = new ArrayList<String>();
		// Entry time 0 and empty data select every row, in id order.
		for (DataRecord record : DataStore.getInstance(context).getRecords(table, 0L, "")) {
			rows.add(record.getData());
		}
		return rows;
	}

	/** Fires the SDK's sync alarm as the device would and delivers its broadcast. */
	protected static void fireSyncAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Fires the first scheduled alarm, the one init set, then idles the main looper so the
		// broadcast reaches its receiver before this returns.
		shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).getScheduledAlarms().get(0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			// Fails the test after 15 seconds instead of hanging, checking every 50 ms.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	/** ProfileSyncManager's static flag: true while a fetch is scheduled or under way. */
	protected static boolean syncRunning() {
		try {
			return syncRunningField().getBoolean(null);
		} catch (ReflectiveOperationException e) {
			// Reflection failures become an AssertionError, so this helper fits in BooleanSupplier
			// lambdas, which cannot throw checked exceptions.
			throw new AssertionError(e);
		}
	}

	private static void setSyncRunning(boolean value) throws ReflectiveOperationException {
		syncRunningField().setBoolean(null, value);
	}

	private static Field syncRunningField() throws NoSuchFieldException {
		// The field is looked up by name, so renaming syncRunning breaks every test that waits on
		// it.
		Field field = ProfileSyncManager.class.getDeclaredField("syncRunning");
		field.setAccessible(true);
		return field;
	}
}
