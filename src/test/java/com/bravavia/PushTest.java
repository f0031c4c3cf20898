/*
 * Sends push messages into the app through PushService.send and reads what reaches the
 * NotificationManager. It checks the text, the sound chosen for each message and the detail screen
 * a tap opens. Two message shapes are used: one keyed by server, notification_id and data, the
 * other by payload, id, agency_id and soundfile. Another test checks that the registration id is
 * stored in preferences and recorded by AlertServers together with the device's location.
 * Notifications build up within a test, so the list grows by one for each message.
 */
package com.bravavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.bravavia.constant.Constant;
import com.bravavia.start.AppHost;
import com.bravavia.stubs.AlertServers;
import com.bravavia.stubs.PushService;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The push registration id and push messages, through MyBroadcastReceiver. */
public class PushTest extends AppTest {

	/**
	 * The URI stored as an agency's ringtone. It is expected back as a notification's sound when
	 * the message names Chime.ogg.
	 */
	private static final String CHIME = "file:///system/media/audio/notifications/Chime.ogg";

	/**
	 * Takes the extras as key and value pairs, so ("data", "Shelter open") puts "Shelter open"
	 * under "data"; the arguments must come in pairs.
	 */
	private List<Notification> push(String... extras) {
		Bundle message = new Bundle();
		for (int i = 0; i < extras.length; i += 2)
			message.putString(extras[i], extras[i + 1]);
		PushService.send(app, message);
		// Running the main looper lets anything posted there run before notifications are read.
		// The returned list holds every notification posted so far, not just this message's.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Opens the notification's detail as its tap does. */
	private String tap(Notification notification) throws Exception {
		// The saved intent of the notification's PendingIntent is what a tap would send, so
		// building NotificationDetail with it opens the same detail.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		NotificationDetail detail = Robolectric.buildActivity(NotificationDetail.class, open).setup().get();
		TextView text = detail.findViewById(R.id.detail_textView);
		// The detail text is filled in later, so this runs the main looper, for up to 20 s, until
		// the text is non-empty.
		AppHost.waitFor(() -> text.length() > 0);
		return text.getText().toString();
	}

	@Test
	public void registrationIdIsStoredAndSentToBothServers() throws Exception {
		// The sender id is stored before the tab host starts. After the looper runs,
		// answerRegistrations must report exactly one request.
		Constant.setSenderIdPref(app);
		tabs();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, PushService.answerRegistrations(app));
		AppHost.waitForRegistrationSent();
		String id = Constant.getRegistrationIdFromPref(app);
		// Both sides hold the same id: Token on the SOAP side, DeviceTokenForAndroid on the JSON
		// side. DeviceType is "2", and latitude and longitude match the last known location that
		// AppHost.device sets.
		assertTrue(id.startsWith("APA91"));
		Map<String, String> device = AlertServers.device(AppHost.DEVICE_ID);
		assertEquals(id, device.get("Token"));
		assertEquals(id, device.get("DeviceTokenForAndroid"));
		assertEquals("2", device.get("DeviceType"));
		assertEquals("40.7128", device.get("Latitude"));
		assertEquals("-74.006", device.get("Longitude"));
		// calls lists the JSON device calls by name; waitForRegistrationSent returned only once it
		// held exactly two.
		assertTrue(device.get("calls").contains("insertDeviceInfo"));
		assertTrue(device.get("calls").contains("updateDeviceTokenAndroid"));
	}

	@Test
	public void jsonMessageIsPostedWithTheDefaultSoundAndOpensItsDetail() throws Exception {
		List<Notification> posted = push("server", "php", "notification_id", "3", "data", "Shelter open");
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("Shelter open", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// This shape carries no sound name, so the DEFAULT_SOUND bit is set.
		assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
		assertTrue(tap(notification).contains("The school gym is open as a shelter."));
	}

	@Test
	public void soapMessageUsesTheAgencysSoundAndOpensItsDetail() throws Exception {
		// FIRE is stored with the name Chime.ogg and its URI. A soundfile of "Chime.ogg" therefore
		// resolves to CHIME as the notification's sound, with the default-sound bit cleared.
		storeAgency("FIRE", "City Fire Department", "1", "Chime.ogg", CHIME);
		Notification notification = push("payload", "Road closed", "id", "101", "agency_id", "FIRE", "soundfile", "Chime.ogg").get(0);
		assertEquals(CHIME, String.valueOf(notification.sound));
		assertEquals(0, notification.defaults & Notification.DEFAULT_SOUND);
		assertTrue(tap(notification).contains("Main Street is closed for a fire drill."));
	}

	@Test
	public void silentMessageHasNoSoundAndDefaultOrMissingRingtoneHasTheDefault() {
		// "Silent" gives no sound and no default bit. "Default ringtone" and a message with no
		// soundfile both set the default bit. Each push adds to the list, so its size goes to 2
		// and then 3, and the newest notification is last.
		List<Notification> posted = push("payload", "Road closed", "id", "101", "agency_id", "FIRE", "soundfile", "Silent");
		assertNull(posted.get(0).sound);
		assertEquals(0, posted.get(0).defaults & Notification.DEFAULT_SOUND);

		posted = push("payload", "Burn ban", "id", "102", "agency_id", "FIRE", "soundfile", "Default ringtone");
		assertEquals(2, posted.size());
		assertTrue((posted.get(1).defaults & Notification.DEFAULT_SOUND) != 0);

		posted = push("payload", "Boil water", "id", "103", "agency_id", "FIRE");
		assertEquals(3, posted.size());
		assertTrue((posted.get(2).defaults & Notification.DEFAULT_SOUND) != 0);
	}

	@Test
	public void notificationsOffPostNothing() {
		// With the stored switch at NOTIFICATION_OFF, a message still arrives but nothing is
		// posted.
		Constant.setOnOffNotificationPref(Constant.NOTIFICATION_OFF, app);
		assertTrue(push("server", "php", "notification_id", "3", "data", "Shelter open").isEmpty());
	}
}
