/*
 * Checks the heartbeat's throttle and its success path: lastHeartBeatEpoch gets a new time only
 * when a heartbeat is sent and the server answers success.
 */
package velverix.context.counthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import velverix.context.utility.SettingsStore;

public class HeartBeatTaskTest extends SdkHost {

	private static void runHeartBeat(Context context) throws Exception {
		// Blocks for up to 15 seconds until the task finishes, so the assertions see what it
		// stored.
		new HeartBeatTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(15, TimeUnit.SECONDS);
	}

	@Test
	public void heartBeatStoresItsTimeWhenTheServerAnswersSuccess() throws Exception {
		Context context = startApp("test-app-key");
		long before = System.currentTimeMillis();

		runHeartBeat(context);

		assertTrue(SettingsStore.getLong("lastHeartBeatEpoch", context) >= before);
	}

	@Test
	public void heartBeatIsSentAtMostOnceEveryFourHours() throws Exception {
		Context context = startApp("test-app-key");
		long oneHourAgo = System.currentTimeMillis() - 60 * 60 * 1000L;
		// One hour ago is inside the four-hour window, so the stored time must stay unchanged.
		SettingsStore.putLong("lastHeartBeatEpoch", oneHourAgo, context);

		runHeartBeat(context);
		assertEquals(oneHourAgo, SettingsStore.getLong("lastHeartBeatEpoch", context));

		long fiveHoursAgo = System.currentTimeMillis() - 5 * 60 * 60 * 1000L;
		// Five hours ago is outside the window, so a new heartbeat must replace the time.
		SettingsStore.putLong("lastHeartBeatEpoch", fiveHoursAgo, context);

		runHeartBeat(context);
		assertTrue(SettingsStore.getLong("lastHeartBeatEpoch", context) > oneHourAgo);
	}

	@Test
	public void heartBeatWithoutAnAppKeyIsRefusedAndNotStored() throws Exception {
		// With no app key, the server's check refuses the heartbeat, so the setting keeps its
		// default of 0.
		Context context = startApp(null);

		runHeartBeat(context);

		assertEquals(0L, SettingsStore.getLong("lastHeartBeatEpoch", context));
	}
}
