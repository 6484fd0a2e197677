package velverix.activitysdk;

import android.content.Context;

import java.util.UUID;

import velverix.context.counthandler.SyncAlarmScheduler;
import velverix.context.utility.SettingsStore;

public class ContextSdk {

	/**
	 * Starts the SDK; the app calls it from Application.onCreate. The device gets its id once, and
	 * the sync alarm is set.
	 */
	public static void init(Context context) {
		Context appContext = context.getApplicationContext();
		// The application context is kept rather than the caller's, since Api lives as long as the
		// process.
		Api.getInstance().context = appContext;
		
		// Made only once and kept in settings, so the id survives restarts.
		if (!Api.isDeviceRegistered(appContext)) {
			SettingsStore.putString("deviceId", UUID.randomUUID().toString(), appContext);
		}
		
		// This runs after the id is stored, because the scheduler sets no alarm until an id
		// exists.
		new SyncAlarmScheduler(appContext).startAlarm();
	}

	public static String getChildId(Context context) {
		return SettingsStore.getString("childId", context);
	}

	public static String getAlias(Context context) {
		return SettingsStore.getString("alias", context);
	}
}
