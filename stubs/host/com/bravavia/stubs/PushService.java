/*
 * Stand-in of the push (C2DM) service, which is not on these machines. It does the service's part
 * and no more: it answers the REGISTER requests that the app has started with a REGISTRATION
 * broadcast carrying a registration id, and delivers a message to the app as a RECEIVE broadcast.
 * It reads the started requests from the host (Robolectric).
 */
package com.bravavia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushService {

	public static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** One registration id for each app and sender, as the service keeps it. */
	private static final Map<String, String> ids = new HashMap<String, String>();

	/** Answers each REGISTER request started since the last call; returns how many it answered. */
	public static int answerRegistrations(Application application) {
		int answered = 0;
		Intent request;
		while ((request = shadowOf(application).getNextStartedService()) != null) {
			if (!REGISTER.equals(request.getAction()))
				continue;
			PendingIntent app = request.getParcelableExtra("app");
			String sender = request.getStringExtra("sender");
			String packageName = app.getCreatorPackage();
			Intent registration = new Intent(REGISTRATION).setPackage(packageName).addCategory(packageName);
			if (sender == null || sender.isEmpty())
				registration.putExtra("error", "INVALID_SENDER");
			else
				registration.putExtra("registration_id", ids.computeIfAbsent(packageName + "/" + sender, k -> "APA91" + UUID.randomUUID()));
			application.sendBroadcast(registration);
			answered++;
		}
		return answered;
	}

	/** Delivers a message with these extras to the app. */
	public static void send(Application application, Bundle message) {
		String packageName = application.getPackageName();
		application.sendBroadcast(new Intent(RECEIVE).setPackage(packageName).addCategory(packageName).putExtras(message));
	}
}
