/*
 * Handles push-service broadcasts while holding a wake lock, sending registration intents to
 * handleRegistration and message intents to handleMessage. Registration stores the new ID and
 * starts three background threads that report it to remote servers. A message becomes a status-bar
 * notification that opens NotificationDetail, with the sound chosen from the payload. The helpers
 * and the threads all read the context field that onReceive sets first, and the notification
 * counter in preferences gives each notification its own ID.
 */
package com.bravavia;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.bravavia.connection.RequestResponseHandler;
import com.bravavia.connection.check_network;
import com.bravavia.constant.Constant;
import com.bravavia.database.DBAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MyBroadcastReceiver extends BroadcastReceiver {

	// Wake lock
	private static PowerManager.WakeLock sWakeLock;

	/**
	 * Assigned at the start of every onReceive; handleRegistration, handleMessage and the send
	 * threads read it, so it must be set before dispatching.
	 */
	Context context;

	@SuppressLint("Wakelock")
	@Override
	public void onReceive(Context context, Intent intent) {

		Constant.print("MyBroadcastReceiver ");

		this.context = context;
		try {

			/*
			 * Service class WakeLock helps in keeping the device on when
			 * processing the incoming message. It helps in immediate processing
			 * of the incoming message rather as later processing incase system
			 * goes to sleep mode.
			 */
			synchronized (this) {
				// Because the finally block nulls the field, each broadcast normally builds a
				// fresh lock here.
				if (sWakeLock == null) {
					PowerManager pm = (PowerManager) context
							.getSystemService(Context.POWER_SERVICE);
					sWakeLock = pm.newWakeLock(
							PowerManager.FULL_WAKE_LOCK
									| PowerManager.ACQUIRE_CAUSES_WAKEUP,
							"my_wakelock");
				}

			}

			// The lock is held through all synchronous handling and released in finally; the
			// network threads started later run after it is released.
			sWakeLock.acquire();
			// A broadcast with no action throws here; the catch below only prints it, and finally
			// still releases the lock.
			String action = intent.getAction();
			// Handle registration actions
			if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {

				handleRegistration(intent);

			} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {

				handleMessage(intent);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			// Release wakelock
			synchronized (this) {
				if (sWakeLock != null) {
					sWakeLock.release();
					sWakeLock = null;
				}
			}
		}
	}

	private void handleRegistration(Intent intent) {

		String registrationId = intent
				.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");
		// Read through getExtras(), so this line runs only when the intent carries an extras
		// bundle.
		String fromId = (String) intent.getExtras().get("from");
		Constant.print("MyBroadcastReceiver from: " + fromId);

		if (registrationId != null) {

			String oldRegId = Constant.getRegistrationIdFromPref(context);
			// Both branches send the ID to the servers, so it is reported whether or not it
			// changed; the comparison only chooses the log text.
			if (oldRegId.equalsIgnoreCase(registrationId)) {
				Constant.print("MyBroadcastReceiver handleRegistration same registration id ");
				send_Gcm_RegId_To_Server(registrationId);
			} else {
				Constant.print("MyBroadcastReceiver handleRegistration different registration id ");
				send_Gcm_RegId_To_Server(registrationId);
			}

			Constant.print("registrationId: " + registrationId);
			// Saved after the send threads start; they take registrationId as a parameter, so they
			// do not depend on this static or the preference.
			Constant.GCM_REGISTRATION_ID = registrationId;
			Constant.setRegistrationIdPref(registrationId,
					context);
		}

		if (unregistered != null) {
			Constant.print("MyBroadcastReceiver GCM unregistered");
		}

		// Errors are only logged; no retry or re-registration happens here.
		if (error != null) {
			if ("SERVICE_NOT_AVAILABLE".equals(error)) {

				Constant.print("MyBroadcastReceiver GCM SERVICE_NOT_AVAILABLE error");

			} else {
				Constant.print("MyBroadcastReceiver GCM Unrecoverable error"
						+ error);
			}
		}

	}

	private void handleMessage(Intent intent) {

		Constant.print("MyBroadcastReceiver handleMessage");

		String onoff_notification = Constant
				.getOnOffNotificationFromPref(context);

		// When notifications are switched off in preferences, the incoming message is dropped
		// without any notification.
		if (onoff_notification.equalsIgnoreCase(Constant.NOTIFICATION_ON)) {

			String msg = "";
			String agency_id = "";
			String notification_id = "";

			Intent notificationIntent = new Intent(context,
					NotificationDetail.class);

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.ic_launcher,
					"AlertPage", System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			if (intent != null) {

				Bundle extras = intent.getExtras();
				Set<String> keys = extras.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					Log.e("KEY  : " + key, intent.getStringExtra(key));
				}

				// The "server" key selects between two payload layouts. The server layout reads
				// notification_id and data, marks PHP true and always adds sound and vibration.
				// The other layout reads payload, id, agency_id and soundfile, and marks PHP
				// false.
				if (extras.containsKey("server")) {

					notification_id = intent.getExtras().getString(
							"notification_id");
					msg = intent.getExtras().getString("data");
					notificationIntent.putExtra("ID", notification_id);
					notificationIntent.putExtra("PHP", true);
					notification.defaults |= Notification.DEFAULT_SOUND;
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				} else {

					msg = intent.getExtras().getString(
							"payload");
					notification_id = intent.getExtras().getString(
							"id");
					agency_id = intent.getExtras().getString(
							"agency_id");
					String soundFileName = intent.getExtras().getString(
							"soundfile");

					Constant.print("MyBroadcastReceiver message value: "
							+ msg);
					Constant.print("MyBroadcastReceiver notification_id value: "
							+ notification_id);
					Constant.print("MyBroadcastReceiver agency_id value: "
							+ agency_id);
					Constant.print("MyBroadcastReceiver soundfile value: "
							+ soundFileName);

					notificationIntent.putExtra("ID", notification_id);
					notificationIntent.putExtra("AGENCY_ID", agency_id);
					notificationIntent.putExtra("PHP", false);

					// A message without a sound file name gets the default sound.
					if (soundFileName == null
							|| soundFileName.equalsIgnoreCase(Constant.SOUND_FILE)
							|| soundFileName.equals("")) {

						Constant.print("MyBroadcastReceiver handleMessage DEFAULT_SOUND");

						notification.defaults |= Notification.DEFAULT_SOUND;
					} else if (soundFileName.equalsIgnoreCase("Silent")) {
						// Silent sets neither DEFAULT_SOUND nor a sound URI, so the notification
						// shows only lights.
						Constant.print("MyBroadcastReceiver handleMessage Silent ringtone");
					} else {
						try {

							// A named sound file is resolved through the agency's stored sound
							// row, where column 0 is the sound name and column 1 a URI string, and
							// only the first row is used. With no row, or if the lookup throws,
							// the notification is still posted with no sound.
							DBAdapter db = new DBAdapter(context);
							db.open();
							Cursor cursor = db.getSoundFile(agency_id);

							if (cursor.getCount() > 0) {
								cursor.moveToFirst();
								String soundFileSystemName = cursor
										.getString(0);
								String uri = cursor.getString(1);
								Constant.print("MyBroadcastReceiver sound name: "
										+ soundFileSystemName
										+ ", uri: "
										+ uri);
								Uri sound = Uri.parse(uri);
								notification.sound = sound;

							}

							if (cursor != null)
								cursor.close();
							if (db != null)
								db.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			} else {
				Constant.print("MyBroadcastReceiver handleMessage intent null");
			}

			notificationIntent.putExtra("FROM","MyBroadcastReceiver");
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The stored counter is used both as the PendingIntent request code and as the notify
			// ID, then incremented and saved. For example, a stored 5 posts notification 5 and
			// saves 6, so the next message does not replace this one.
			int notificationId = Constant
					.getNotificationIdFromPref(context);
			Constant.print("MyBroadcastReceiver agency_id: " + agency_id);
			// Distinct request codes keep each notification's PendingIntent separate, so each one
			// opens NotificationDetail with its own ID extras.
			PendingIntent pi = PendingIntent
					.getActivity(context, notificationId, notificationIntent,
							0);
			notification.setLatestEventInfo(context, "AlertPage", msg, pi);
			// The Notification is new on every call, so number goes from 0 to 1 here.
			notification.number += 1;
			notificationManager.notify(notificationId, notification);
			notificationId++;
			Constant.setNotificationIdPref(notificationId, context);
		}

	}

	/**
	 * Starts three independent threads with no ordering between them. Each thread checks the
	 * network for itself and only prints its failures, so one failed request does not stop the
	 * others.
	 */
	private void send_Gcm_RegId_To_Server(final String registrationId) {

		Constant.print("MyBroadcastReceiver send_Gcm_RegId_To_Server registrationId: "
				+ registrationId);
		new Thread() {
			@Override
			public void run() {
				super.run();
				boolean isNetworkAvailable = check_network
						.isNetworkAvailable(context);
				InputStream is = null;
				try {
					if (isNetworkAvailable) {

						String deviceID = Constant
								.getDeviceIdFromPref(context);
						RequestResponseHandler parser = new RequestResponseHandler();
						// Making HTTP request
						is = parser.updateGcmRegistrationId(
								registrationId, deviceID);

						// The response lines are joined without separators and parsed as XML.
						// UpdateTokenResult is read from the first UpdateTokenResponse element and
						// is only logged.
						if (is != null) {
							InputStreamReader reader = new InputStreamReader(is);
							StringBuilder buf = new StringBuilder();
							BufferedReader in = new BufferedReader(reader);
							String line;
							line = in.readLine();
							while (line != null) {
								buf.append(line);
								line = in.readLine();
							}
							in.close();

							String xmlString = buf.toString();
							Constant.print("UpdateToken result: "
									+ xmlString);
							Document doc = parser
									.getDomElement(xmlString);

							NodeList nList = doc
									.getElementsByTagName("UpdateTokenResponse");
							Element e = (Element) nList.item(0);

							String updateTokenResult = parser.getValue(e,
									"UpdateTokenResult");
							Constant.print("UpdateTokenResult: "
									+ updateTokenResult);

						}
					}

				} catch (Exception e) {

					e.printStackTrace();
				}

			}
		}.start();

		new Thread() {
			@Override
			public void run() {
				super.run();

				boolean isNetworkAvailable = check_network
						.isNetworkAvailable(context);
				if (isNetworkAvailable) {

					try {

						Constant.print("send registraation id to php server");

						String deviceID = Constant
								.getDeviceIdFromPref(context);

						// Sends the device ID, the new token, the stored coordinates and a fixed
						// DeviceType of "2".
						Map<String, String> params = new HashMap<String, String>();
						params.put("uuid", deviceID);
						params.put("DeviceType", "2");

						params.put("DeviceTokenForAndroid", registrationId);

						params.put("Latitude", Constant
								.getLatituteFromPref(context));

						params.put("Longitude", Constant
								.getLongituteFromPref(context));

						RequestResponseHandler parser = new RequestResponseHandler();

						parser.callInsertDeviceInfo(context, params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();

		new Thread() {
			@Override
			public void run() {
				super.run();

				boolean isNetworkAvailable = check_network
						.isNetworkAvailable(context);
				if (isNetworkAvailable) {

					try {

						Constant.print("send registraation id to php server");

						String deviceID = Constant
								.getDeviceIdFromPref(context);

						// This request carries only the device ID and token, for updating the
						// token already held by the server.
						Map<String, String> params = new HashMap<String, String>();
						params.put("uuid", deviceID);
						params.put("DeviceTokenForAndroid", registrationId);

						RequestResponseHandler parser = new RequestResponseHandler();

						parser.updateDeviceTokenOnPhp(context, params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

}
