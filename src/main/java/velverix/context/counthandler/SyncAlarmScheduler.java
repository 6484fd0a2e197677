/*
 * Sets a repeating wake-up alarm that broadcasts to DataSyncReceiver every fifteen minutes.
 * startAlarm first rechecks every second until a device id exists. It then times the first firing
 * from "appLastTickedTime" so that ticks stay about fifteen minutes apart across restarts.
 * cancelAlarm builds a matching PendingIntent to remove that alarm. The context is held in a
 * static field, so the context given to the latest constructed instance is the one used
 * everywhere.
 */
package velverix.context.counthandler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import velverix.activitysdk.Api;
import velverix.context.utility.SdkUtils;
import velverix.context.utility.SettingsStore;

public class SyncAlarmScheduler {

	private static int retryLimit = 50;
	private static Context context = null;
	
	public SyncAlarmScheduler(Context context) {
		this.context = context;
	}

	public void startAlarm() {
		
		try {
			
			// check whether device registered or not.. if not then wait only and keep rechecking.. no alarm alarm off as of yet..
			
			String deviceId = Api.getDeviceId(context);
			
			// Each retry schedules a new Timer one second later and calls startAlarm again;
			// nothing is scheduled until the id is non-empty.
			if (deviceId == null || deviceId.length() <= 0) {
				
				new Timer().schedule(new TimerTask() {
					  
	       			  @Override
	       			  public void run() {
	       				  startAlarm();
	       			  }
	           		
	           	  }, 1000);
				
				return;
			}
			
	        long tickInterval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
	        long syncTime = -1;
			
			long lastSyncTime = SettingsStore.getLong("appLastTickedTime", context);
	    	long currentTime = System.currentTimeMillis();
	    	
	    	// If no tick has been stored, the first alarm fires ten seconds from now.
	    	if (lastSyncTime <= 0) {
	    		syncTime = 10*1000;
	    	} else {
	    		
	    		// Example: the last tick was 300,000 ms ago, against an interval of 900,000, so
	    		// the first alarm is set 600,000 ms from now.
	    		long diff = currentTime - lastSyncTime;
	    		if (!(diff < (tickInterval)) && (diff >= (tickInterval))) {
	    			syncTime = 10*1000;
	    		} else if (diff < (tickInterval)) {
	    			// The rest of the 15 minutes since the last tick.
	    			syncTime = tickInterval - diff;
	    		}
	    		
	    	}
	        
	    	SdkUtils.log("Lumen startUploadProcess data repeat time : " + syncTime + " , " + tickInterval + " , " + (currentTime - lastSyncTime) + " , " + new Date(lastSyncTime).toLocaleString() + " , " + new Date(currentTime).toLocaleString());
	    	
	        // The request code must match the 100 used in cancelAlarm.
	        int trigId = 100;
	        
	        
	        Intent intent = new Intent(context, DataSyncReceiver.class);
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, trigId, intent, 0);
	        
	        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        // Every fifteen minutes check to transmit data
	        mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + syncTime, tickInterval, pendingIntent);
	        
		} catch (Exception ignored) {}
		
	}
	
	public void cancelAlarm() {
		
		try {
			
			Intent intent = new Intent(context, DataSyncReceiver.class);
	        // Request code 100 and no flags, as in startAlarm, so that it matches that PendingIntent.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100, intent, 0);
	        
	        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        mgr.cancel(pendingIntent);
	        
		} catch (Exception ignored) 
		{
			
		}

	}
	
	
}
