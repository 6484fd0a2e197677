/*
 * Tests the repeating sync alarm: how init sets it, how it is cancelled, how it waits for a device
 * id, and what a fired alarm starts.
 */
package velverix.context.counthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import velverix.activitysdk.Api;
import velverix.context.db.DataStore;
import velverix.context.utility.SettingsStore;

public class SyncAlarmSchedulerTest extends SdkHost {

	private static List<ScheduledAlarm> alarms(Context context) {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void initSetsOneFifteenMinuteAlarmForDataSyncReceiverAndCancelRemovesIt() {
		Context context = startApp("test-app-key");

		assertEquals(1, alarms(context).size());
		ScheduledAlarm alarm = alarms(context).get(0);
		// 15 * 60 * 1000 = 900,000 ms, and the alarm's intent must name DataSyncReceiver as its
		// component.
		assertEquals(15 * 60 * 1000L, alarm.interval);
		assertEquals(DataSyncReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		new SyncAlarmScheduler(context).cancelAlarm();

		assertEquals(0, alarms(context).size());
	}

	@Test
	public void startAlarmWaitsForTheDeviceId() throws Exception {
		// Without startApp no device id has been stored, so startAlarm must not set an alarm yet.
		Context context = RuntimeEnvironment.getApplication();

		new SyncAlarmScheduler(context).startAlarm();
		assertEquals(0, alarms(context).size());

		SettingsStore.putString("deviceId", "device-registered-later", context);
		// Storing the id later, with no further call, must make the alarm appear before the wait's
		// deadline.
		await(() -> alarms(context).size() == 1);
	}

	@Test
	public void firedAlarmRunsTheHeartBeatAndTheProfileSync() throws Exception {
		Context context = startApp("test-app-key");
		setProfiles(profile(Api.getDeviceId(context)));
		long before = System.currentTimeMillis();

		fireSyncAlarm(context);

		// onReceive writes appLastTickedTime before starting the tasks, so it can be checked at
		// once. The heartbeat and the sync run on other threads and need the wait.
		assertTrue(SettingsStore.getLong("appLastTickedTime", context) >= before);
		await(() -> SettingsStore.getLong("lastHeartBeatEpoch", context) >= before && !syncRunning());
		assertEquals(1, rows(context, DataStore.Table.EUserProfileTbl).size());
	}
}
