/*
 * Sends a heartbeat to the analytics server at most once every four hours. The constructor
 * compares the stored "lastHeartBeatEpoch" with the current time and sets shouldRun only when a
 * send is due. doInBackground then sends the request only if that flag is set, and onPostExecute
 * asks for garbage collection. The stored time moves forward only after a 200 response whose JSON
 * "result" equals "Success" in any case, so a failed send is tried again by the next task that is
 * constructed.
 */
package velverix.context.counthandler;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.SdkUtils;
import velverix.context.utility.SettingsStore;
import velverix.core.network.HttpFetcher;

public class HeartBeatTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Stored at construction and read on the background thread by sendHeartBeat for settings,
	 * metadata and ids.
	 */
	private Context context = null;
	/**
	 * Decided once in the constructor and only read in heartBeatInBackground; it stays false if
	 * the constructor throws.
	 */
	private boolean shouldRun = false;
	
	public HeartBeatTask(Context context) {
		this.context = context;
		
		try {
			
		    // Four hours in milliseconds: 4 × 60 × 60 × 1000 = 14,400,000.
		    long heartBeatInterval = 4 * 60 * 60 * 1000;
		    long start = -1;
			
			long lastCheckTime = SettingsStore.getLong("lastHeartBeatEpoch", this.context);
	    	long currentTime = System.currentTimeMillis();
	    	
	    	// A value of 0 or less means no heartbeat has been recorded yet, so a send is due at
	    	// once.
	    	if (lastCheckTime <= 0) {
	    		start = 0;
	    	} else {
	    		
	    		// Example: the last success was 3,600,000 ms ago, which is under 14,400,000, so
	    		// start stays -1 and the constructor returns with shouldRun false.
	    		long diff = currentTime - lastCheckTime;
	    		
	    		if (diff >= (heartBeatInterval)) 
	    		{
	    			start = 0;
	    		} else if (diff < (heartBeatInterval)) {
	    			start = -1;
	    		}
	    		
	    	}
	        
	        if (start == -1) {
	        	return;
	        }
			
			this.shouldRun = true;
			
		} catch (Exception ignored) {}
		
	}
	
	protected Void heartBeatInBackground(Void... params) {
		
		try {
			
			if(this.shouldRun) {
				sendHeartBeat();
			}
			
		} catch (Exception ignored) {}
		
        return null;
    }

    protected void onFinished(Void result) {
    	System.gc();
    }

    @Override
    protected Void doInBackground(Void... params) {
    	return heartBeatInBackground(params);
    }

    @Override
    protected void onPostExecute(Void result) {
    	onFinished(result);
    }

    
    private void sendHeartBeat() {
    	
    	JSONObject jo = new JSONObject();
    	
    	try {
    		// The heartbeat value is the current time in whole seconds since the epoch.
    		jo.put("hb", System.currentTimeMillis()/1000);
    	} catch (Exception ignored) {}
    	
    	String appKey = "";
		String apiKey = "";
		String appId = "";
		
		// Keys come from the manifest meta-data; without a meta-data bundle the
		// NullPointerException is caught and all three stay empty strings.
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			
			appKey = metaData.getString("com.velverix.analytics.appkey");
			apiKey = metaData.getString("com.velverix.analytics.apikey");
			appId = metaData.getString("com.velverix.analytics.appid");
		} catch (PackageManager.NameNotFoundException ignored) {
		} catch (NullPointerException ignored) {}
    	
		String url = "https://a.analytics.example/i/V1/updateDeviceMetaData?";
		String args = "";
		// Only args, appuserid and childAppId go through encodeArgs; the key, id and device values
		// are appended as they are.
		args += ("args=" + SdkUtils.encodeArgs(jo.toString()));
		
		args += "&app_key=" + appKey;
    	args += "&app_id=" + appId;
    	args += "&api_key=" + apiKey;
		args += "&device_id=" + Api.getDeviceId(context);
		args += "&appuserid=" + SdkUtils.encodeArgs(Api.getUserId(context));
		args += "&android_id=" + Api.getAndroidId(context);
		args += "&childAppId=" + SdkUtils.encodeArgs(ContextSdk.getChildId(context));
		args += "&sdk_version=SDK_v2.2.1";
		args += "&sdk_i_version=221";
		

		HttpFetcher fetcher = null;
		String data = "";
		int code = 0;
		
		try {
			// With no network nothing is sent and the stored time is unchanged, so a later task
			// tries again.
			if (SdkUtils.isNetworkAvailable(context)) {
				
				fetcher = new HttpFetcher(context);
		    	data = fetcher.request(url, args, false);
		    	code = fetcher.getResponseCode();
		    	
		    	boolean status = false;
		    
		    	
		    	if (code != 200) {
		    		status = true;
		    	}
		    	
		    	if (data != null && data.length() > 0 && !status) {	
		    		try {
	    				JSONObject jObj = new JSONObject(data);
	    				if (jObj != null) {
	    					// getString throws when "result" is absent; the catch leaves the
	    					// stored time unchanged.
	    					String res = jObj.getString("result");
	    			
	    					if (res != null && res.length() > 0 && res.equalsIgnoreCase("Success")) {
	    						long epoch = System.currentTimeMillis();
	    						SettingsStore.putLong("lastHeartBeatEpoch", epoch, context);
	    					}
	    				}
	    			} catch (Exception ignored) {}
		    	}
		    	
			}
			
		} catch (Exception ignored) {}
    	
    }


	
}
