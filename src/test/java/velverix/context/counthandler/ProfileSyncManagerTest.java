/*
 * Tests how a profile from the server becomes stored state: which entry is applied, how each field
 * turns into table rows or settings, and when startSync fetches again. Each test starts the app
 * against the local server through SdkHost.
 */
package velverix.context.counthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.context.db.DataStore.Table.*;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import velverix.activitysdk.Api;
import velverix.context.utility.SettingsStore;

public class ProfileSyncManagerTest extends SdkHost {

	private Context context;
	private String deviceId;

	@Before
	public void start() {
		context = startApp("test-app-key");
		deviceId = Api.getDeviceId(context);
	}

	@Test
	public void applyProfileStoresOnlyThisDevicesEntry() throws Exception {
		// Each value here differs from this device's entry, so anything taken from the wrong entry
		// would show in the assertions below.
		JSONObject other = profile("another-device").put("gender", "M").put("pushInterval", -9).put("refname", "other");
		JSONObject mine = profile(deviceId).put("pushInterval", 43200);

		// applyProfile gets the whole array as text, and only the entry whose did equals this
		// device id is expected to be applied.
		new ProfileSyncManager(context).applyProfile(new JSONArray().put(other).put(mine).toString(), 1.0F);

		assertEquals(Collections.singletonList(mine.toString()), rows(context, EUserProfileTbl));
		assertEquals(Collections.singletonList("F"), rows(context, EGenderFrequentTbl));
		// wifihulls and locationhull give one row per element in array order, while Interests is
		// stored as a single row holding the whole array.
		assertEquals(Arrays.asList("{\"ssid\":\"home\"}", "{\"ssid\":\"office\"}"), rows(context, EWifiFrequentTbl));
		assertEquals(Collections.singletonList("[\"sports\",\"music\"]"), rows(context, EInterestFrequentTbl));
		assertEquals(Arrays.asList("{\"lat\":48.8}", "{\"lat\":51.5}"), rows(context, ELocationFrequentTbl));
		assertEquals(Collections.singletonList("{\"country\":\"FR\"}"), rows(context, EGeoFrequentTbl));
		// pushInterval is minutes stored as milliseconds. 43200 * 60 = 2,592,000 still fits in an
		// int, and the trailing 1000L makes the product 2,592,000,000 a long.
		assertEquals(43200 * 60 * 1000L, SettingsStore.getLong("pushGlobalDiffTime", context));
		assertEquals(30 * 1000L, SettingsStore.getLong("delaySessionInterval", context));
		assertEquals("spring-campaign", SettingsStore.getString("profileAttributionInfo", context));

		List<Intent> broadcasts = shadowOf((Application) context).getBroadcastIntents();
		// The last broadcast must be the interest voting start, kept inside the app by its package
		// as Api.triggerEvent does.
		Intent vote = broadcasts.get(broadcasts.size() - 1);
		assertEquals("votingmgr_start_voting", vote.getAction());
		assertEquals("INTEREST", vote.getStringExtra("votingmgr_voting_type"));
		assertEquals(context.getPackageName(), vote.getPackage());
	}

	@Test
	public void missingGenderEmptiesItsTableAndEmptyInterestsKeepTheStoredOnes() throws Exception {
		ProfileSyncManager manager = new ProfileSyncManager(context);
		manager.applyProfile(new JSONArray().put(profile(deviceId)).toString(), 1.0F);

		JSONObject changed = profile(deviceId).put("Interests", new JSONArray()).put("wifihulls", new JSONArray());
		changed.remove("gender");
		manager.applyProfile(new JSONArray().put(changed).toString(), 1.0F);

		assertEquals(Collections.singletonList(changed.toString()), rows(context, EUserProfileTbl));
		// A missing gender clears its table, an empty Interests array leaves the stored row in
		// place, and an empty wifihulls clears the wifi rows.
		assertEquals(Collections.emptyList(), rows(context, EGenderFrequentTbl));
		assertEquals(Collections.singletonList("[\"sports\",\"music\"]"), rows(context, EInterestFrequentTbl));
		assertEquals(Collections.emptyList(), rows(context, EWifiFrequentTbl));
	}

	@Test
	public void startSyncAppliesTheFetchedProfileThenWaitsThreeHours() throws Exception {
		// The server answers only the entries that match the requesting device, so the other
		// device's gender M must not be stored.
		setProfiles(profile("another-device").put("gender", "M"), profile(deviceId));

		new ProfileSyncManager(context).startSync();
		await(() -> !syncRunning());

		assertEquals(Collections.singletonList("F"), rows(context, EGenderFrequentTbl));
		assertEquals(1, rows(context, EUserProfileTbl).size());
		long downloaded = SettingsStore.getLong("appLastDataDownloadTime", context);
		assertTrue(downloaded > 0);

		// The server now offers gender M. An immediate second startSync must not apply it, so
		// gender stays F and the download time is unchanged.
		setProfiles(profile(deviceId).put("gender", "M"));
		new ProfileSyncManager(context).startSync();
		await(() -> !syncRunning());

		assertEquals(Collections.singletonList("F"), rows(context, EGenderFrequentTbl));
		assertEquals(downloaded, SettingsStore.getLong("appLastDataDownloadTime", context));
	}

	@Test
	public void startSyncBeforeTheDeviceIsRegisteredSyncsOnceItIs() throws Exception {
		setProfiles(profile(deviceId));
		// Clearing deviceId makes the device count as unregistered for the first startSync. The
		// second call, made after registering, must still complete a sync.
		SettingsStore.putString("deviceId", "", context);
		new ProfileSyncManager(context).startSync();

		SettingsStore.putString("deviceId", deviceId, context);
		new ProfileSyncManager(context).startSync();
		await(() -> !syncRunning());

		assertEquals(1, rows(context, EUserProfileTbl).size());
	}

	@Test
	public void startSyncForAnUnknownDeviceStoresNothing() throws Exception {
		setProfiles(profile("another-device"));

		new ProfileSyncManager(context).startSync();
		await(() -> !syncRunning());

		assertEquals(Collections.emptyList(), rows(context, EUserProfileTbl));
		// With no matching entry, the server returns an empty array, and the download time keeps
		// its default of 0.
		assertEquals(0L, SettingsStore.getLong("appLastDataDownloadTime", context));
	}
}
