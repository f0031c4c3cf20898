/*
 * Exercises Home, tab 0 of TabHandler, against the database and the servers. Agencies stored
 * directly with storeAgency show in the list. A refresh replaces the stored set with what the
 * server lists for this device, and failures come back as alerts. It also checks the location Home
 * stores and the receiver for Wi-Fi state changes.
 */
package com.bravavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravavia.constant.Constant;
import com.bravavia.database.DBAdapter;
import com.bravavia.start.AppHost;
import com.bravavia.stubs.AlertServers;
import com.bravavia.tab.TabHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Home's list, its refresh, the stored location and the Wi-Fi receiver. */
public class HomeTest extends AppTest {

	private Home home() throws Exception {
		// Tab 0 is Home, and AppHost.waitForHome must finish before any check on its list.
		Home home = tab(tabs(), 0);
		AppHost.waitForHome(home);
		return home;
	}

	private static ListView list(Home home) {
		return home.findViewById(R.id.home_agency_list);
	}

	private static boolean empty(Home home) {
		// textView2 is the empty message, so its visibility stands for an empty list.
		return home.findViewById(R.id.textView2).getVisibility() == View.VISIBLE;
	}

	private static String rowName(Home home, int position) {
		return ((TextView) row(list(home), position).findViewById(R.id.agency_name)).getText().toString();
	}

	@Test
	public void noStoredAgencyShowsTheEmptyText() throws Exception {
		assertTrue(empty(home()));
	}

	@Test
	public void storedAgenciesAreListedAndOpenTheirHistory() throws Exception {
		storeAgency("FLOOD", "River Flood Watch", "1", "Default ringtone", "");
		Home home = home();
		assertEquals("River Flood Watch", rowName(home, 0));

		// A tap passes the agency's code and name to AlertHistory, which shows that agency's
		// history.
		list(home).performItemClick(row(list(home), 0), 0, 0);
		Intent history = shadowOf(home).getNextStartedActivity();
		assertEquals(AlertHistory.class.getName(), history.getComponent().getClassName());
		assertEquals("FLOOD", history.getStringExtra("AGENCY_CODE"));
		assertEquals("River Flood Watch", history.getStringExtra("AGENCY_NAME"));
	}

	@Test
	public void returningToHomeChangesTheListOnlyWithTheReloadedOne() throws Exception {
		storeAgency("FIRE", "City Fire Department", "1", "Default ringtone", "");
		storeAgency("FLOOD", "River Flood Watch", "1", "Default ringtone", "");
		ActivityController<TabHandler> tabs = Robolectric.buildActivity(TabHandler.class).setup();
		Home home = tab(tabs.get(), 0);
		AppHost.waitForHome(home);
		DBAdapter db = new DBAdapter(app).open();
		// Deleting straight from the database bypasses Home, so only a reload on resume can show
		// the change.
		db.deleteAgency("FIRE");
		db.close();

		// Pausing and resuming make Home reload from the database.
		tabs.pause().resume();
		// Until the reload's list arrives on the main thread, the list view and its adapter agree.
		assertEquals(list(home).getCount(), list(home).getAdapter().getCount());
		AppHost.waitFor(() -> list(home).getCount() == 1);
		assertEquals("River Flood Watch", rowName(home, 0));
	}

	@Test
	public void refreshListsAndStoresTheDevicesAgencies() throws Exception {
		storeAgency("OLD", "Left agency", "1", "Default ringtone", "");
		// The device is registered on the server, whose agency list the refresh fetches.
		AlertServers.registerDevice(AppHost.DEVICE_ID, "", "", "FIRE-2026");
		Home home = home();
		home.findViewById(R.id.btn_refresh).performClick();
		// The wait ends only when the list holds exactly City Fire Department, which means OLD has
		// been dropped from it.
		AppHost.waitFor(() -> list(home).getAdapter() != null && list(home).getAdapter().getCount() == 1
				&& "City Fire Department".equals(rowName(home, 0)));

		DBAdapter db = new DBAdapter(app).open();
		Cursor c = db.getAgencyList();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Columns 0, 2 and 4 of the cursor are code, enable and ringtone, and OLD is gone from the
		// table as well.
		assertEquals("FIRE", c.getString(0));
		assertEquals("1", c.getString(2));
		assertEquals("Default ringtone", c.getString(4));
		db.close();
	}

	@Test
	public void refreshReportsNoNetworkAndNoAnswer() throws Exception {
		Home home = home();
		AlertServers.stop();
		home.findViewById(R.id.btn_refresh).performClick();
		// With the servers down but a network present, the message is the time-out, not net_off.
		AppHost.waitForAlert(home.getString(R.string.time_out));

		offline();
		home.findViewById(R.id.btn_refresh).performClick();
		AppHost.waitForAlert(home.getString(R.string.net_off));
		home.findViewById(R.id.btn_sendAll).performClick();
		// While offline, sending to all starts no activity.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void connectingStoresTheLastKnownLocation() throws Exception {
		home();
		// The coordinates are read back from preferences as strings.
		assertEquals("40.7128", Constant.getLatituteFromPref(app));
		assertEquals("-74.006", Constant.getLongituteFromPref(app));
	}

	@Test
	public void wifiTurningOffSetsTheSleepPolicyToNever() throws Exception {
		home();
		app.sendBroadcast(new Intent("android.net.wifi.WIFI_STATE_CHANGED")
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		shadowOf(Looper.getMainLooper()).idle();
		// -1 is the default passed to getInt, so the enabled state leaves the setting unwritten.
		assertEquals(-1, Settings.System.getInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, -1));

		app.sendBroadcast(new Intent("android.net.wifi.WIFI_STATE_CHANGED")
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING));
		shadowOf(Looper.getMainLooper()).idle();
		// The disabling state writes the never policy.
		assertEquals(Settings.System.WIFI_SLEEP_POLICY_NEVER,
				Settings.System.getInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, -1));
	}
}
