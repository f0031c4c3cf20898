/*
 * Drives the Registration screen: an auth code is typed, submit is clicked, and the test waits for
 * the alert that the background call ends in. It then checks the agency row in the local database
 * and the subscription at AlertServers. Cases covered are a known code, a code already registered
 * for this device, an unknown code, input refused before any call, a server that does not answer,
 * and no network. Alert texts are compared with the app's own string resources.
 */
package com.bravavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.bravavia.constant.Constant;
import com.bravavia.database.DBAdapter;
import com.bravavia.start.AppHost;
import com.bravavia.stubs.AlertServers;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Subscribing to an agency with its auth code. */
public class RegistrationTest extends AppTest {

	/**
	 * Builds a new Registration each time. A test that enters several codes therefore reuses the
	 * returned activity and clicks submit again itself.
	 */
	private Registration submit(String code) {
		Registration registration = Robolectric.buildActivity(Registration.class).setup().get();
		((EditText) registration.findViewById(R.id.authcode)).setText(code);
		registration.findViewById(R.id.submit).performClick();
		return registration;
	}

	@Test
	public void knownCodeSubscribesStoresTheAgencyAndCloses() throws Exception {
		// FIRE-2026 is expected to subscribe this device to the FIRE agency.
		Registration registration = submit("FIRE-2026");
		AppHost.waitForAlert(registration.getString(R.string.registration_success));

		DBAdapter db = new DBAdapter(app).open();
		// Column 0 is the agency code, 1 its name, 2 its enable status and 4 its ringtone name. A
		// new subscription starts with status "1" and "Default ringtone".
		Cursor c = db.getAgencyList();
		c.moveToFirst();
		assertEquals("FIRE", c.getString(0));
		assertEquals("City Fire Department", c.getString(1));
		assertEquals("1", c.getString(2));
		assertEquals("Default ringtone", c.getString(4));
		db.close();
		// AlertServers keeps status, ringtone name and a third field of "0" for the subscription.
		// The device record's CellNumber is the device id.
		assertArrayEquals(new String[] { "1", "Default ringtone", "0" }, AlertServers.subscription(AppHost.DEVICE_ID, "FIRE"));
		assertEquals(AppHost.DEVICE_ID, AlertServers.device(AppHost.DEVICE_ID).get("CellNumber"));

		// The screen finishes only once the success alert is dismissed.
		pressOk();
		assertTrue(registration.isFinishing());
	}

	@Test
	public void alreadyRegisteredCodeSaysSoAndCloses() throws Exception {
		// The device is registered for FLOOD-77 beforehand, so submitting that code ends in the
		// already-registered message.
		AlertServers.registerDevice(AppHost.DEVICE_ID, "", "", "FLOOD-77");
		Registration registration = submit("FLOOD-77");
		AppHost.waitForAlert(registration.getString(R.string.alrady_registered));
		pressOk();
		assertTrue(registration.isFinishing());
	}

	@Test
	public void unknownCodeFailsAndStays() throws Exception {
		Registration registration = submit("NOPE");
		AppHost.waitForAlert(registration.getString(R.string.registration_fail));
		pressOk();
		// After a failure the screen stays open for another try, and no FIRE subscription exists.
		assertFalse(registration.isFinishing());
		assertNull(AlertServers.subscription(AppHost.DEVICE_ID, "FIRE"));
	}

	@Test
	public void emptyOrTooLongCodeIsRefusedBeforeAnyCall() throws Exception {
		// AlertServers is stopped, so any call would go unanswered. The first two inputs alert at
		// once without a wait, which shows they are refused before a call is made.
		AlertServers.stop();
		// A code of only whitespace counts as empty.
		Registration registration = submit("  ");
		assertEquals(registration.getString(R.string.enter_auth_code), AppHost.alert());
		pressOk();

		((EditText) registration.findViewById(R.id.authcode)).setText(new String(new char[101]).replace('\0', 'x'));
		// 101 characters, a string of 101 NUL characters turned into x, is refused as invalid.
		registration.findViewById(R.id.submit).performClick();
		assertEquals(registration.getString(R.string.enter_valid_auth_code), AppHost.alert());
		pressOk();

		((EditText) registration.findViewById(R.id.authcode)).setText(new String(new char[100]).replace('\0', 'x'));
		// 100 characters passes the check, so the limit is 100 inclusive. The call then goes
		// unanswered, ends in time_out and leaves the screen open.
		registration.findViewById(R.id.submit).performClick();
		AppHost.waitForAlert(registration.getString(R.string.time_out));
		assertFalse(registration.isFinishing());
	}

	@Test
	public void noNetworkSaysSo() throws Exception {
		// With the network off, submitting ends in net_off and nothing is subscribed.
		offline();
		Registration registration = submit("FIRE-2026");
		AppHost.waitForAlert(registration.getString(R.string.net_off));
		assertNull(AlertServers.subscription(AppHost.DEVICE_ID, "FIRE"));
	}

	@Test
	public void asksThePushServiceAndLinksToHelp() {
		Constant.setSenderIdPref(app);
		Registration registration = Robolectric.buildActivity(Registration.class).setup().get();
		// Building the screen starts the C2DM REGISTER service intent, carrying the stored sender
		// id under "sender".
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(Constant.GCM_SENDER_ID, register.getStringExtra("sender"));

		// Clicking the note text opens the help page with ACTION_VIEW.
		registration.findViewById(R.id.note_text).performClick();
		Intent help = shadowOf(registration).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://help.notifyservice.example/help", help.getDataString());
	}
}
