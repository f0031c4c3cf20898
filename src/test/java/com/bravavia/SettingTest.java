/*
 * Exercises the Setting tab: the notifications switch and, for each stored agency, an expandable
 * child row with an enable box, a sound name that opens a ringtone picker, and an unsubscribe
 * button. Each action makes a background call to AlertServers and ends in an alert. The tests then
 * check the server record, the agency row in the local database and the row's shown state.
 * Agencies are stored locally with storeAgency. Only those passed through subscribed are also
 * registered at AlertServers, and changes to the others are refused. Setting is reached as tab 1
 * of the tab host and loads its list on a worker thread.
 */
package com.bravavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.constant.Constant;
import com.bravavia.database.DBAdapter;
import com.bravavia.start.AppHost;
import com.bravavia.stubs.AlertServers;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Notifications on/off, an agency's enable flag, its ringtone and unsubscribing. */
public class SettingTest extends AppTest {

	/**
	 * The tone URI used as a stored or picked ringtone. Its file name, Chime.ogg, is what the row
	 * shows and the server records.
	 */
	private static final String CHIME = "file:///system/media/audio/notifications/Chime.ogg";

	/**
	 * Returns only once the worker has finished, either with an adapter on the list or with the
	 * empty text shown, so no test acts on a half-loaded screen.
	 */
	private Setting setting() throws Exception {
		Setting setting = tab(tabs(), 1);
		AppHost.waitFor(() -> list(setting).getExpandableListAdapter() != null
				|| setting.findViewById(R.id.setting_textView2).getVisibility() == View.VISIBLE);
		return setting;
	}

	private static ExpandableListView list(Setting setting) {
		return setting.findViewById(R.id.settings_expandableListView);
	}

	/** The first agency's child row, as the list shows it once the group is expanded. */
	private static View child(Setting setting) {
		// Expanding group 0 puts its child at flat position 1, right after the group's header.
		list(setting).expandGroup(0);
		return row(list(setting), 1);
	}

	/**
	 * Scans every local agency row and returns status (column 2), ringtone name (4) and ringtone
	 * URI (5) for the code. It returns null when the code is not stored, and the last match if the
	 * code is stored twice.
	 */
	private String[] stored(String code) throws Exception {
		DBAdapter db = new DBAdapter(app).open();
		Cursor c = db.getAgencyList();
		String[] row = null;
		while (c.moveToNext()) {
			if (c.getString(0).equals(code))
				row = new String[] { c.getString(2), c.getString(4), c.getString(5) };
		}
		db.close();
		return row;
	}

	/**
	 * Registers the device with the auth code at AlertServers and stores the agency locally,
	 * enabled with the default ringtone, so server calls for it succeed.
	 */
	private void subscribed(String code, String name, String authCode) throws Exception {
		AlertServers.registerDevice(AppHost.DEVICE_ID, "", "", authCode);
		storeAgency(code, name, "1", "Default ringtone", "content://settings/system/notification_sound");
	}

	@Test
	public void notificationSwitchSendsTheOppositeState() throws Exception {
		Setting setting = setting();
		ImageView onOff = setting.findViewById(R.id.on_off_imageView);
		// The switch starts on. One click sends OFF, stores OFF in preferences and on the server,
		// and swaps the image to btn_off. A second click sends ON.
		assertEquals(R.drawable.btn_on, shadowOf(onOff.getDrawable()).getCreatedFromResId());
		onOff.performClick();
		AppHost.waitForAlert(setting.getString(R.string.notification_off_success));
		assertEquals("OFF", Constant.getOnOffNotificationFromPref(app));
		assertEquals("OFF", AlertServers.device(AppHost.DEVICE_ID).get("notification_enable"));
		assertEquals(R.drawable.btn_off, shadowOf(onOff.getDrawable()).getCreatedFromResId());
		pressOk();

		onOff.performClick();
		AppHost.waitForAlert(setting.getString(R.string.notification_on_success));
		assertEquals("ON", Constant.getOnOffNotificationFromPref(app));
	}

	@Test
	public void refusedOrUnansweredSwitchKeepsTheState() throws Exception {
		// With no device id the API refuses the change.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		Setting setting = setting();
		setting.findViewById(R.id.on_off_imageView).performClick();
		AppHost.waitForAlert(setting.getString(R.string.unexpected_error_msg));
		pressOk();
		// With AlertServers then stopped, the call goes unanswered and ends in time_out. Neither
		// failure changes the stored state or the image.
		AlertServers.stop();
		setting.findViewById(R.id.on_off_imageView).performClick();
		AppHost.waitForAlert(setting.getString(R.string.time_out));
		assertEquals("ON", Constant.getOnOffNotificationFromPref(app));
		assertEquals(R.drawable.btn_on, shadowOf(((ImageView) setting.findViewById(R.id.on_off_imageView)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void agencyBoxSetsItsStatus() throws Exception {
		subscribed("FIRE", "City Fire Department", "FIRE-2026");
		Setting setting = setting();
		// The box starts checked from status "1". Clicking it sends "0", which ends up stored on
		// both sides, and the rebound row shows it unchecked.
		CheckBox box = child(setting).findViewById(R.id.setting_evcheckBox);
		assertTrue(box.isChecked());
		box.performClick();
		AppHost.waitForAlert(setting.getString(R.string.settings_update_success));
		assertEquals("0", AlertServers.subscription(AppHost.DEVICE_ID, "FIRE")[0]);
		assertEquals("0", stored("FIRE")[0]);
		assertFalse(((CheckBox) child(setting).findViewById(R.id.setting_evcheckBox)).isChecked());
	}

	@Test
	public void eachRowsBoxAndUnsubscribeActOnItsOwnAgency() throws Exception {
		subscribed("FIRE", "City Fire Department", "FIRE-2026");
		subscribed("FLOOD", "River Flood Watch", "FLOOD-77");
		Setting setting = setting();
		list(setting).expandGroup(0);
		list(setting).expandGroup(1);
		// The second agency's row is bound after the first one's.
		((View) row(list(setting), 1).findViewById(R.id.setting_evcheckBox)).performClick();
		AppHost.waitForAlert(setting.getString(R.string.settings_update_success));
		// Only FIRE changes: the clicked box belongs to FIRE's row, and FLOOD keeps "1" both at
		// AlertServers and locally.
		assertEquals("0", AlertServers.subscription(AppHost.DEVICE_ID, "FIRE")[0]);
		assertEquals("1", AlertServers.subscription(AppHost.DEVICE_ID, "FLOOD")[0]);
		assertEquals("0", stored("FIRE")[0]);
		assertEquals("1", stored("FLOOD")[0]);
		pressOk();

		// Unsubscribe first asks for confirmation, and pressOk answers it. The loop below then
		// runs the main looper one message at a time until an alert shows, so the list is checked
		// at the exact moment the success alert appears.
		row(list(setting), 1).findViewById(R.id.setting_unsub_btn).performClick();
		pressOk();
		// One main-thread message at a time: the one that says so starts the reload, and the list
		// view still agrees with its adapter until the reloaded list arrives.
		long end = System.currentTimeMillis() + 20000;
		// When the looper is idle it sleeps 10 ms to let worker threads post. After 20 s it stops
		// without failing, and the assert on the alert text below catches a timeout.
		while (AppHost.alert() == null && System.currentTimeMillis() < end) {
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(10);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(setting.getString(R.string.agency_usubscribe_success), AppHost.alert());
		// At that moment the list view's count must still match its adapter's count.
		assertEquals(list(setting).getCount(), list(setting).getAdapter().getCount());
		assertNull(AlertServers.subscription(AppHost.DEVICE_ID, "FIRE"));
		assertNull(stored("FIRE"));
		assertEquals("1", stored("FLOOD")[0]);
	}

	@Test
	public void refusedStatusRevertsTheBox() throws Exception {
		// FLOOD is stored locally but not registered at AlertServers, so the server refuses its
		// changes.
		storeAgency("FLOOD", "River Flood Watch", "1", "Default ringtone", "");
		Setting setting = setting();
		CheckBox box = child(setting).findViewById(R.id.setting_evcheckBox);
		box.performClick();
		AppHost.waitForAlert(setting.getString(R.string.settings_update_failed));
		// After a refusal the row shows the box checked again and the stored status stays "1".
		// With the network off, the same click ends in net_off.
		assertTrue(((CheckBox) child(setting).findViewById(R.id.setting_evcheckBox)).isChecked());
		assertEquals("1", stored("FLOOD")[0]);

		offline();
		box.performClick();
		AppHost.waitForAlert(setting.getString(R.string.net_off));
	}

	/** Opens the picker from the sound name, picks the tone there and comes back, as the user does. */
	private void pickTone(Setting setting, String tone) {
		// Gives Robolectric's MediaPlayer a 500 ms duration and no preparation delay for this URI,
		// so the tone can be prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(tone)), new ShadowMediaPlayer.MediaInfo(500, 0));
		((View) child(setting).findViewById(R.id.setting_child_row_sound_textview)).performClick();
		// The sound name starts RingtonePrefence with an intent, and the picker is built from that
		// same intent.
		Intent open = shadowOf(setting).getNextStartedActivity();
		RingtonePrefence picker = Robolectric.buildActivity(RingtonePrefence.class, open).setup().get();
		PreferenceScreen screen = picker.getPreferenceScreen();
		// Preference.performClick(PreferenceScreen) is not accessible from here, so reflection
		// calls it to open the "ringtone" preference as a tap would.
		ReflectionHelpers.callInstanceMethod(Preference.class, screen.findPreference("ringtone"), "performClick",
				ClassParameter.from(PreferenceScreen.class, screen));
		// The system's ringtone picker is the device's part: it hands back the picked tone.
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(tone)));
		// Setting then gets RESULT_CANCELED for the picker's intent. The update is still expected,
		// as the tests using this helper check.
		picker.finish();
		shadowOf(setting).receiveResult(open, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void pickedRingtoneIsSentStoredAndShown() throws Exception {
		subscribed("FIRE", "City Fire Department", "FIRE-2026");
		Setting setting = setting();
		TextView sound = child(setting).findViewById(R.id.setting_child_row_sound_textview);
		// Before picking, the row shows the stored name "Default ringtone". After picking,
		// Chime.ogg is sent to the server, stored locally with status "1" and the full URI, and
		// shown in the same TextView.
		assertEquals("Default ringtone", sound.getText().toString());
		pickTone(setting, CHIME);
		AppHost.waitForAlert(setting.getString(R.string.settings_update_success));
		assertEquals("Chime.ogg", AlertServers.subscription(AppHost.DEVICE_ID, "FIRE")[1]);
		assertArrayEquals(new String[] { "1", "Chime.ogg", CHIME }, stored("FIRE"));
		assertEquals("Chime.ogg", sound.getText().toString());
	}

	@Test
	public void refusedRingtoneKeepsTheOldNameAndNoOrTheSameToneSendsNothing() throws Exception {
		storeAgency("FLOOD", "River Flood Watch", "1", "Chime.ogg", CHIME);
		Setting setting = setting();
		((View) child(setting).findViewById(R.id.setting_child_row_sound_textview)).performClick();
		// Cancelling straight from the picker sends nothing and shows no alert.
		shadowOf(setting).receiveResult(shadowOf(setting).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull(AppHost.alert());

		// Picking the tone that is already stored also sends nothing.
		pickTone(setting, CHIME);
		assertNull(AppHost.alert());

		// A different tone for FLOOD is refused by the server. The stored name and URI stay as
		// they were, and so does the shown name.
		pickTone(setting, "file:///system/media/audio/notifications/Bell.ogg");
		AppHost.waitForAlert(setting.getString(R.string.settings_update_failed));
		assertArrayEquals(new String[] { "1", "Chime.ogg", CHIME }, stored("FLOOD"));
		assertEquals("Chime.ogg", ((TextView) child(setting).findViewById(R.id.setting_child_row_sound_textview)).getText().toString());
	}

	@Test
	public void unsubscribeAfterConfirmDeletesAndReloads() throws Exception {
		subscribed("FIRE", "City Fire Department", "FIRE-2026");
		Setting setting = setting();
		// Unsubscribe first shows a confirmation. After OK the agency is removed on both sides,
		// and since it was the only one, the reloaded screen shows its empty text.
		child(setting).findViewById(R.id.setting_unsub_btn).performClick();
		assertEquals(setting.getString(R.string.agency_delete_alert_msg), AppHost.alert());
		pressOk();
		AppHost.waitForAlert(setting.getString(R.string.agency_usubscribe_success));
		assertNull(AlertServers.subscription(AppHost.DEVICE_ID, "FIRE"));
		assertNull(stored("FIRE"));
		AppHost.waitFor(() -> setting.findViewById(R.id.setting_textView2).getVisibility() == View.VISIBLE);
	}

	@Test
	public void refusedUnsubscribeKeepsTheAgency() throws Exception {
		// FLOOD is not registered at AlertServers, so its unsubscribe fails and the local row
		// stays with status "1".
		storeAgency("FLOOD", "River Flood Watch", "1", "Default ringtone", "");
		Setting setting = setting();
		child(setting).findViewById(R.id.setting_unsub_btn).performClick();
		pressOk();
		AppHost.waitForAlert(setting.getString(R.string.agency_usubscribe_failed));
		assertEquals("1", stored("FLOOD")[0]);
	}
}
