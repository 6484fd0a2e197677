package velverix.context.counthandler;

import android.content.Context;

import org.junit.Test;

import velverix.activitysdk.Api;
import velverix.context.db.DataStore;
import velverix.context.utility.SettingsStore;

/**
 * The example: a host app on a device under Robolectric. It starts the analytics server stand-in
 * with a profile for this device, starts the SDK, fires the 15-minute sync alarm as the device
 * would, and prints what the SDK stored. Run: mvn -q test -Dtest=ExampleApp
 */
public class ExampleApp extends SdkHost {

	@Test
	public void run() throws Exception {
		Context context = startApp("example-app-key");
		String deviceId = Api.getDeviceId(context);
		System.out.println("device id: " + deviceId);
		// Set after init, which creates the device id. The other device's profile shows that only
		// the matching one is applied.
		setProfiles(profile("another-device"), profile(deviceId));

		fireSyncAlarm(context);
		// The heartbeat and the sync run on separate threads, so the test waits for both.
		await(() -> SettingsStore.getLong("lastHeartBeatEpoch", context) > 0 && !syncRunning());

		System.out.println("last heartbeat: " + SettingsStore.getLong("lastHeartBeatEpoch", context));
		for (DataStore.Table table : DataStore.Table.values()) {
			System.out.println(table + ": " + rows(context, table));
		}
	}
}
