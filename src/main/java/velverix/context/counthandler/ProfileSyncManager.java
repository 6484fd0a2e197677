/*
 * Downloads this device's profile from the analytics server at most once every three hours and
 * spreads it across local tables. startSync checks "appLastDataDownloadTime" and the static
 * syncRunning flag, then calls scheduleFetch. For a registered device, scheduleFetch starts a
 * one-second Timer that cancels itself and runs FetchProfileTask on a background thread. That task
 * calls fetchProfile, which sends the request, records the download time for a usable 200 response
 * and passes the body to applyProfile. applyProfile picks the entry whose "did" matches this
 * device id and replaces the contents of the profile, gender, wifi, interest, location and geo
 * tables, and also stores a few interval settings.
 */
package velverix.context.counthandler;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.db.DataRecord;
import velverix.context.db.DataStore;
import velverix.context.utility.SdkUtils;
import velverix.context.utility.SettingsStore;
import velverix.core.engine.voting.VotingManager;
import velverix.core.network.HttpFetcher;

public class ProfileSyncManager {

	private Context context = null;
	/**
	 * The flag is static, so it is shared by every instance and keeps a second startSync from
	 * scheduling another fetch while one is pending or running.
	 */
	private static boolean syncRunning = false;
	/**
	 * Holds the one-shot timer from scheduleFetch; cancelTimer sets it back to null.
	 */
	private Timer syncTimer = null;
	int failCount = 0;
	boolean enabled = false;

	public ProfileSyncManager(Context context) {
		this.context = context;
	}
	
	
	/**
	 * Returns without doing anything when the last download was less than three hours ago or a
	 * sync is already running. syncTime only marks whether a sync is due; the delay actually used
	 * is the fixed 1000 ms in scheduleFetch.
	 */
	public void startSync() {
		
		try {
			long syncDelay = 1000L;
	        // Three hours in milliseconds: 60 × 60 × 1000 × 3 = 10,800,000.
	        long downloadInterval = 60 * 60 *1000 * 3L;
	        long syncTime = -1;
			
			long lastSyncTime = SettingsStore.getLong("appLastDataDownloadTime", context);
	    	long currentTime = System.currentTimeMillis();
	    	
	    	if (lastSyncTime <= 0) {
	    		syncTime = syncDelay;
	    	} else {
	    		
	    		// Example: the last download was 7,200,000 ms ago, which is under 10,800,000, so
	    		// syncTime becomes -1 and the method returns.
	    		long diff = currentTime - lastSyncTime;
	    		
	    		if ((diff >= (downloadInterval))) {
	    			syncTime = syncDelay;
	    		} else if (diff < (downloadInterval)) {
	    			syncTime = -1;
	    		}
	    	}
	        
	        if (syncTime == -1) {
	        	return;
	        }
			
			// The flag is cleared when fetchProfile ends, or by scheduleFetch when it schedules
			// nothing.
			if (!syncRunning) {
				syncRunning = true;
				failCount = 0;
				scheduleFetch();
			}
		} catch (Exception ignored){}
	}
	
	
	/**
	 * Reads the key from the app's manifest meta-data. It returns "" if the package is not found
	 * or there is no meta-data bundle, and whatever Bundle.getString gives for an absent key.
	 * getApiKey and getAppId below work the same way with their own keys.
	 */
	private String getAppKey() {
		
		Bundle metaData = null;
		String val = "";
		
		try {
			metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			val = metaData.getString("com.velverix.analytics.appkey");
		} catch (PackageManager.NameNotFoundException ignored) {
		} catch (NullPointerException ignored) {}
		
		return val;
	}
	
	private String getApiKey() {
		
		Bundle metaData = null;
		String val = "";
		
		try {
			metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			val = metaData.getString("com.velverix.analytics.apikey");
		} catch (PackageManager.NameNotFoundException ignored) {
		} catch (NullPointerException ignored) {}
		
		return val;
	}
	
	private String getAppId() {
		
		Bundle metaData = null;
		String val = "";
		
		try {
			metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			val = metaData.getString("com.velverix.analytics.appid");
		} catch (PackageManager.NameNotFoundException ignored) {
		} catch (NullPointerException ignored) {}
		
		return val;
	}

	/**
	 * A registration check is made on each call, and a fetch happens only for a registered device.
	 */
	public void scheduleFetch() {
		
		try {
			
			boolean isRegistered = Api.isDeviceRegistered(context);
			
			// No timer is created for an unregistered device, so syncRunning is cleared for a
			// later call.
			if (isRegistered) {
				
				syncTimer = new Timer();
				syncTimer.schedule(new TimerTask() {
					
       			  @Override
       			  public void run() {
       				  // The timer is released first, because the task that follows runs on its own
       				  // thread and the timer is not needed again.
       				  cancelTimer();
						FetchProfileTask ft = new FetchProfileTask();
       				  // From Honeycomb on, the task goes to the thread-pool executor so it runs
       				  // alongside other AsyncTasks instead of waiting in the default serial queue.
       				  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
       					ft.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
       				  } else {
                    	ft.execute();
       				  }
       			  }
           		
           	  }, 1000);
				
			} else {
				syncRunning = false;
			}
			
		} catch (Exception ignored) {}

	}
	
	/**
	 * A null syncTimer, as after an earlier cancel, throws inside the try and is ignored.
	 */
	public void cancelTimer() {
		try {
			syncTimer.cancel();
			syncTimer.purge();
			syncTimer = null;
		} catch (Exception ignored){}
	}
	
	/**
	 * Deletes every record getRecords returns for the interest table, then stores the whole data
	 * string as one record. The voting event is triggered even when data is null or empty and
	 * nothing is inserted.
	 */
	public void saveInterests(String data, float factor, long downloadTime) {
		
		try {
			
			DataStore store = DataStore.getInstance(context);
			
			try {
				List<DataRecord> cols = store.getRecords(DataStore.Table.EInterestFrequentTbl, 0L, "");
				for (int i = 0; i < cols.size(); i++) {
					DataRecord mData = cols.get(i);
					store.deleteRecord(mData);
				}
			} catch (Exception ignored) {}
			
			try {
				if (data != null && data.length() > 0) {
					try {
						DataRecord record = new DataRecord();
						record.setTableName(DataStore.Table.EInterestFrequentTbl.toString());
						record.setEntryTime(System.currentTimeMillis() / 1000);
						record.setData(data);
						record.setUpdatedTime(downloadTime);
						store.insertRecord(record);
					} catch (Exception ignored) {}
				}
			} catch (Exception ignored){}
			
			Api.getInstance().triggerEvent("votingmgr_start_voting", "votingmgr_voting_type", VotingManager.VotingType.INTEREST.toString());
			
		} catch (Exception ignored) {}
	}
	
	/**
	 * Clears the location table, then stores each object of the JSON array as its own record. An
	 * element that is not an object is skipped. Data that is not a JSON array leaves the table
	 * empty.
	 */
	public void saveLocations(String data, float factor, long downloadTime) {
		
		try {
			
			DataStore store = DataStore.getInstance(context);
			
			try {
				List<DataRecord> cols = store.getRecords(DataStore.Table.ELocationFrequentTbl, 0L, "");
				for (int i = 0; i < cols.size(); i++) {
					DataRecord mData = cols.get(i);
					store.deleteRecord(mData);
				}
			} catch (Exception ignored) {}
			
			try {
				
				JSONArray locations = new JSONArray(data);
				if (locations != null) {
					for (int i = 0; i < locations.length(); i++) {
						
						try {	
							JSONObject jo = locations.getJSONObject(i);
							
							if (jo != null) {
								DataRecord record = new DataRecord();
								record.setTableName(DataStore.Table.ELocationFrequentTbl.toString());
								record.setEntryTime(System.currentTimeMillis() / 1000);
								record.setData(jo.toString());
								record.setUpdatedTime(downloadTime);
								store.insertRecord(record);
							}
							
						} catch (Exception ignored) {}
						
					}
				}
				
			} catch (Exception ignored) {}
			
		} catch (Exception ignored) {}
	}
	
	/**
	 * Clears the geo table and stores the whole string as a single record.
	 */
	public void saveGeo(String data, float factor, long downloadTime) {
		
		try {
			
			DataStore store = DataStore.getInstance(context);
			
			try {
				List<DataRecord> cols = store.getRecords(DataStore.Table.EGeoFrequentTbl, 0L, "");
				for (int i = 0; i < cols.size(); i++) {
					DataRecord mData = cols.get(i);
					store.deleteRecord(mData);
				}
			} catch (Exception ignored) {}
			
			try {
				DataRecord record = new DataRecord();
				record.setTableName(DataStore.Table.EGeoFrequentTbl.toString());
				record.setEntryTime(System.currentTimeMillis() / 1000);
				record.setData(data);
				record.setUpdatedTime(downloadTime);
				store.insertRecord(record);
			} catch (Exception ignored) {}
			
		} catch (Exception ignored) {}
	}
	
	/**
	 * Works like saveLocations for the wifi table, trimming the string before parsing. A null data
	 * throws at trim and leaves the table cleared. An empty array also leaves it empty.
	 */
	public void saveWifi(String data, float factor, long downloadTime) {
		
		try {
			
			DataStore store = DataStore.getInstance(context);
			
			try {
				List<DataRecord> cols = store.getRecords(DataStore.Table.EWifiFrequentTbl, 0L, "");
				
				if (cols != null && cols.size() > 0) {
					for (int i = 0; i < cols.size(); i++) {
						DataRecord mData = cols.get(i);
						store.deleteRecord(mData);
					}
				}
				
			} catch (Exception ignored) {}
			
			try {
				
				data = data.trim();

				JSONArray wifiArray = new JSONArray(data);

				if (wifiArray != null && wifiArray.length() > 0) {

					for (int i = 0; i < wifiArray.length(); i++) {

						try {
							JSONObject jo = wifiArray.getJSONObject(i);
							if (jo != null) {

								DataRecord mData = new DataRecord();
								mData.setTableName(DataStore.Table.EWifiFrequentTbl.toString());

								mData.setEntryTime(System.currentTimeMillis() / 1000);
								mData.setUpdatedTime(downloadTime);
								mData.setData(jo.toString());
								store.insertRecord(mData);
							}
						} catch (Exception ignored) {}
					}
				}

			} catch (Exception ignored){}
			
		} catch (Exception ignored) {}
	}

	
	
	/**
	 * The profile is requested for the alias when one is set, and otherwise for the device id. The
	 * device id and app user id are always sent alongside it.
	 */
	public void fetchProfile() {
		
		try {
			
				String url = "https://a.analytics.example/o/profile?";
				String args = "";
				
				String appuserid = Api.getUserId(context);
				
				String deviceid = Api.getDeviceId(context);
				
				String tmpappuserid = ContextSdk.getAlias(context);
				
				String userid = "";
				if (tmpappuserid != null && tmpappuserid.length() > 0) {
					userid = tmpappuserid;
				} else {
					userid = Api.getDeviceId(context);
				}
				
				JSONObject jo = new JSONObject();
				try {
					jo.put("userid", userid);
					jo.put("device_id", deviceid);
					jo.put("appuserid", appuserid);
				} catch (Exception ignored) {}
				
				args += ("app_id=" + getAppId());
				args += ("&app_key=" + getAppKey());
				args += ("&api_key=" + getApiKey());
				args += "&args=";
				
				try {
					// The JSON is URL-encoded as UTF-8; if encoding throws, the args parameter is
					// left empty.
					args += URLEncoder.encode(jo.toString(), "UTF-8");
				} catch (Exception ignored) {}
				
				args += "&childAppId=" + SdkUtils.encodeArgs(ContextSdk.getChildId(context));
				args += "&sdk_version=SDK_v2.2.1";
				args += "&sdk_i_version=221";
				
				HttpFetcher fetcher = new HttpFetcher(context);
				
		    	// The third argument is true here, while the heartbeat passes false. If request
		    	// returns null, trim() throws; the finally still resets syncRunning.
		    	String data = (fetcher.request(url, args, true)).trim();
		    	
		    	int status_code = fetcher.getResponseCode();
		    	boolean status = false;
				
		    	if (status_code != 200) {
		    		status = true;
		    	} else {
		    		this.failCount = 0;
		    	}
		    
		    	// A body that is empty or reads "false", "null" or "[]" (in any case) counts as no
		    	// profile, and the download time is not stored.
		    	if (data != null && data.length() > 0 && !status && !data.equalsIgnoreCase("false") && !data.equalsIgnoreCase("null") && !data.equalsIgnoreCase("[]")) {
		    		
		    		float nonFixFactor = 1.0F;
		    		
		    		long epoch = System.currentTimeMillis();
		    		// The time is saved before applyProfile runs, so a failure while applying
		    		// still holds off the next sync for three hours.
		    		SettingsStore.putLong("appLastDataDownloadTime", epoch, context);
		    		
		    		
		    		if (data != null && data.length() > 0) {
			     		applyProfile(data, nonFixFactor);
		    		}
			     		
		    	}
		    	
		} catch(Exception ignored) {
			
		} finally {
			syncRunning = false;
		}
		
	}
	
	/**
	 * Expects a JSON array of objects that each carry a "did". An element that is not an object or
	 * lacks "did" throws and is skipped by the per-element catch. Processing stops at the first
	 * element whose "did" matches the device id, ignoring case.
	 */
	public void applyProfile(String data, float factor) {
		
		try {
			
			final JSONArray mainArray = new JSONArray(data);
			
			if (mainArray != null) {
				
				DataStore store = DataStore.getInstance(context);

				String id = Api.getDeviceId(context);
				
				if (mainArray != null && mainArray.length() > 0) {
					
					for (int i = 0; i < mainArray.length(); i++) {
						
						try {
							
							JSONObject jo = mainArray.getJSONObject(i);
							String did = jo.getString("did");
							
							if (did.equalsIgnoreCase(id)) {
								
								long lastModifiedTime = 0L;
								
								try {
									
									// The parsed time is in milliseconds since the epoch and
									// becomes the updated time of every record and of the save
									// calls below.
									JSONObject dateJo = jo.getJSONObject("lastupdated");
									String dstr = dateJo.getString("date");
									// The pattern takes 'Z' as a literal, so the time zone is set
									// to UTC. If parsing fails, the updated time stays 0.
									SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
									sd.setTimeZone(TimeZone.getTimeZone("UTC"));
			   				    	Date d = sd.parse(dstr);
			   				    	lastModifiedTime = d.getTime();
				
								} catch (Exception ignored) {}
								
								// The entry time is in seconds, while lastModifiedTime is in
								// milliseconds.
								long etime = System.currentTimeMillis() / 1000;
								
								try {
									
									// Save User Profile data
									
									DataStore st1 = DataStore.getInstance(context);
									
									// The whole matched object is kept as the only user profile
									// record.
									List<DataRecord> pcols = st1.getRecords(DataStore.Table.EUserProfileTbl, 0L, "");
									if (pcols != null && pcols.size() > 0) {
										for (int p = 0; p < pcols.size(); p++) {
											DataRecord mData = pcols.get(p);
											st1.deleteRecord(mData);
										}
									}
									
									DataRecord record = new DataRecord();
									record.setTableName(DataStore.Table.EUserProfileTbl.toString());
									record.setEntryTime(etime);
									record.setUpdatedTime(lastModifiedTime);
									record.setData(jo.toString());
									store.insertRecord(record);
									
								} catch (Exception ignored){}
								
								try {
									
									// Save Gender
									
									DataStore st1 = DataStore.getInstance(context);
									
									// The gender table is cleared before "gender" is read, so a
									// profile without that key leaves the table empty.
									List<DataRecord> gcols = st1.getRecords(DataStore.Table.EGenderFrequentTbl, 0L, "");
									
									if (gcols != null && gcols.size() > 0) {
										for (int gen = 0; gen < gcols.size(); gen++) {
											DataRecord mData = gcols.get(gen);
											st1.deleteRecord(mData);
										}
									}
									
									String gender = jo.getString("gender");
									
									if (gender != null) {
										DataRecord record = new DataRecord();
										record.setTableName(DataStore.Table.EGenderFrequentTbl.toString());
										record.setEntryTime(etime);
										record.setUpdatedTime(lastModifiedTime);
										record.setData(gender);
										store.insertRecord(record);
									}
									
								} catch (Exception ignored){}
								
								try {
									
									// A missing "wifihulls" key throws before saveWifi, so the old
									// wifi records stay. An empty array is still passed on and
									// clears the table.
									JSONArray wifiJsonArray = jo.getJSONArray("wifihulls");
									
									if (wifiJsonArray != null) {
										saveWifi(wifiJsonArray.toString(), 1.0F, lastModifiedTime);	
									}
								
								} catch (Exception ignored){}
								
								try {
									
									JSONArray interestJsonArray = jo.getJSONArray("Interests");
									
									// Unlike wifi, an empty interest array is not passed on, so
									// the old interests and the voting trigger are both skipped.
									if (interestJsonArray != null && interestJsonArray.length() > 0) {
										saveInterests(interestJsonArray.toString(), 1.0F, lastModifiedTime);
									}
								
								} catch (Exception ignored){}
								
								try {
								
									JSONArray locationJsonArray = jo.getJSONArray("locationhull");
									
									if (locationJsonArray != null) {
										saveLocations(locationJsonArray.toString(), 1.0F, lastModifiedTime);
									}
								
								
								} catch (Exception ignored){}
								
								try {
									
									JSONObject geoJsonObject = jo.getJSONObject("geo");
									
									if (geoJsonObject != null) {
										saveGeo(geoJsonObject.toString(), 1.0F, lastModifiedTime);
									}
								
								} catch (Exception ignored){}
								
								try {
									
									int pt = jo.getInt("pushInterval");
									
									// Only positive values are stored, as minutes times 60,000
									// in milliseconds. Zero or negative values are ignored.
									if (pt <= 0) {
										// Do Nothing
									} else {
										SettingsStore.putLong("pushGlobalDiffTime", (long) pt*60*1000, context);
									}
									
								} catch (Exception ignored){}
								
								try {
									
									// Seconds are converted to milliseconds; for example, 30 is
									// stored as 30,000.
									int pt = jo.getInt("delaySInterval");
									
									if (pt <= 0) {
										// Do Nothing
									} else {
										SettingsStore.putLong("delaySessionInterval", (long) pt*1000, context);
									}
									
								} catch (Exception ignored){}
								
								try {
									
									// A missing "refname" throws into the catch, which also
									// breaks, so the loop ends after the first matching entry
									// either way.
									String attributionRefInfo = jo.getString("refname");
									
									if (attributionRefInfo != null && attributionRefInfo.length() > 0) {
										SettingsStore.putString("profileAttributionInfo", attributionRefInfo, context);
									}
									
									// Profile sync come in the last,nothing to be executed after 
									break;
									
								} catch (Exception ignored){
									break;
								}
			                       
							}
							
						} catch (Exception ignored){}
						
					}
					
				}
				
			}
				
		} catch (Exception ignored) {}
			
		
		
	}
	
	
	/**
	 * An inner class, so fetchProfile runs against the enclosing manager and its context.
	 */
	class FetchProfileTask extends AsyncTask<Void, Void, Void> {
	    
	    protected Void fetch(Void... params) {
	    	
	    	try {
		    	fetchProfile();
	    	} catch (Exception ignored){}
	    	
	        return null;
	    }

	    @Override
	    protected Void doInBackground(Void... params) {
	    	return fetch(params);
	    }
	    
	}
	
	

}
