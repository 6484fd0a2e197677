package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import velverix.context.utility.SettingsStore;

/**
 * Receives the 15-minute sync alarm set by SyncAlarmScheduler and starts the heartbeat and the
 * profile sync; each keeps its own throttle.
 */
public class DataSyncReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stored before the tasks start, so it is set once onReceive returns.
		SettingsStore.putLong("appLastTickedTime", System.currentTimeMillis(), context);
		// The thread pool lets it run alongside other work instead of queueing on AsyncTask's
		// default serial executor.
		new HeartBeatTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new ProfileSyncManager(context).startSync();
	}
}
