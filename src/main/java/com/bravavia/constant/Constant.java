/*
 * Gathers app-wide constants, web-service endpoint strings and small SharedPreferences helpers
 * that persist ids, flags and settings, plus a date formatter that follows the device's settings
 * and a one-button alert dialog. Each preference helper opens its own named private preference
 * file and writes through commit(), so a setter's value is on disk before it returns and the
 * matching getter reads it back with a fixed default. The public static fields and lists are
 * mutable state shared by every caller in the process.
 */
package com.bravavia.constant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.bravavia.beans.AgencyBean;
import com.bravavia.beans.NotificationBean;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Constant {
	public static final int MULTIMEDIA_TYPE_IMAGE = 0;
	public static final int MULTIMEDIA_TYPE_AUDIO = 1;
	public static final int MULTIMEDIA_TYPE_VIDEO = 2;
	/**
	 * Not final, so any code can replace it at runtime; the copy that survives restarts is kept
	 * separately by setRegistrationIdPref.
	 */
	public static String GCM_REGISTRATION_ID = "";
	public static String BADGES_ENABLE = "1";
	public static String BADGES_DISABLE = "0";
	public static String SOUND_FILE = "Default ringtone";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String STATUS_UNREAD = "unread";
	public static final String STATUS_READ = "read";
	public static final String NOTIFICATION_ON = "ON";
	public static final String NOTIFICATION_OFF = "OFF";
	/**
	 * Each SOAP endpoint below is this base with an operation name appended, for example
	 * GetNotification.
	 */
	public static final String BASE_URL = "https://msg1.notify-service.example/Messaging.asmx?op=";
	public static final String SOAPAction = "http://messaging.example/";
	public static final String GET_DETAIL_INFO_URL = BASE_URL + "GetNotification";
	public static final String GET_PRIOR_ALERT_URL = BASE_URL + "GetPriorAlerts";
	public static final String REGISTRATION_UPDATE_URL = BASE_URL + "UpdateToken";
	public static final String AUTHCODE_URL = BASE_URL + "RegisterDevice";
	public static final String AGENCY_URL = BASE_URL + "GetAgencies";
	public static final String REGISTERED_AGENCIES_URL = BASE_URL + "GetRegisteredAgencies";
	public static final String SET_AGENCY_STATUS_URL = BASE_URL + "SetAgencyStatus";
	public static final String SET_ALERT_SETTINGS_URL = BASE_URL + "SetAlertSettings";
	public static final String DELETE_AGENCY_URL = BASE_URL + "DeleteAgency";
	public static final String AGENCY_ENABLE = "1";
	public static final String AGENCY_DISABLE = "0";
	/**
	 * The JSON endpoints likewise append a request name to this base.
	 */
	public static final String BASE_URL_JSON = "https://api.feed-service.example/webapis/api/api.php?rquest=";
	public static final String INSERT_DEVICE_INFO_JSON_URL = BASE_URL_JSON + "insertDeviceInfo";
	public static final String UPDATE_DEVICE_TOKEN_JSON = BASE_URL_JSON + "updateDeviceTokenAndroid";
	public static final String GET_ALL_NOTIFICATION_JSON_URL = BASE_URL_JSON + "listOfNotification";
	public static final String GET_NOTIFICATION_DETAIL_JSON_URL = BASE_URL_JSON + "detailOfNotification";
	public static final String ENABLE_DISABLE_NOTIFICATION_JSON = BASE_URL_JSON + "enableDisbleNotification";
	/**
	 * Static lists shared by the whole process; whatever one caller adds or clears is seen by
	 * every other reader.
	 */
	public static ArrayList<AgencyBean> LIST_AGENCY = new ArrayList<AgencyBean>();
	public static ArrayList<NotificationBean> LIST_ALERT_HISTORY = new ArrayList<NotificationBean>();

	/**
	 * Empty body, so every diagnostic message passed here throughout the class is discarded and
	 * has no effect on any result.
	 */
	public static void print(String msg) {
	}

	/**
	 * Copies the GCM_SENDER_ID constant into the "senderIdPref" file; commit() returns false when
	 * the write fails, and that outcome only reaches print.
	 */
	public static void setSenderIdPref(Context ctx) {
		SharedPreferences myPrefs = ctx
				.getSharedPreferences("senderIdPref", ctx.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString("GCM_SENDER_ID", GCM_SENDER_ID);
		if (prefsEditor.commit())
			Constant.print("GCM_SENDER_ID set");
		else
			Constant.print("GCM_SENDER_ID not set");
	}

	/**
	 * Returns "" when setSenderIdPref has never stored a value.
	 */
	public static String getSenderIdFromPref(Context ctx) {
		SharedPreferences myPrefs = ctx
				.getSharedPreferences("senderIdPref", ctx.MODE_PRIVATE);
		String sender_id = myPrefs.getString("GCM_SENDER_ID", "");
		return sender_id;
	}

	/**
	 * Unlike the static GCM_REGISTRATION_ID field, this value survives restarts; the commit result
	 * is ignored.
	 */
	public static void setRegistrationIdPref(String id, Context ctx) {
		SharedPreferences myPrefs = ctx.getSharedPreferences(
				"registrationIdPref", ctx.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString("GCM_REGISTRATION_ID", id);
		prefsEditor.commit();
	}

	public static String getRegistrationIdFromPref(Context ctx) {
		SharedPreferences myPrefs = ctx.getSharedPreferences(
				"registrationIdPref", ctx.MODE_PRIVATE);
		String registration_id = myPrefs.getString("GCM_REGISTRATION_ID", "");
		return registration_id;
	}

	/**
	 * Latitude and longitude are strings under separate keys of one "locationPref" file, so a pair
	 * takes two setter calls; an unset value reads as "".
	 */
	public static String getLatituteFromPref(Context ctx) {
		SharedPreferences myPrefs = ctx.getSharedPreferences("locationPref",
				ctx.MODE_PRIVATE);
		String latitute = myPrefs.getString("LATITUTE", "");
		return latitute;
	}

	public static void setLatitutePref(String lat, Context ctx) {
		SharedPreferences myPrefs = ctx.getSharedPreferences("locationPref",
				ctx.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString("LATITUTE", lat);
		prefsEditor.commit();
	}

	public static String getLongituteFromPref(Context ctx) {
		SharedPreferences myPrefs = ctx.getSharedPreferences("locationPref",
				ctx.MODE_PRIVATE);
		String longitute = myPrefs.getString("LONGITUTE", "");
		return longitute;
	}

	public static void setLongitutePref(String lon, Context ctx) {
		SharedPreferences myPrefs = ctx.getSharedPreferences("locationPref",
				ctx.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString("LONGITUTE", lon);
		prefsEditor.commit();
	}

	/**
	 * Reads the cached id first; only when none is stored does it fetch Settings.Secure.ANDROID_ID
	 * and save it, so later calls skip the system lookup. Any exception during that lookup is
	 * printed and the method returns the empty string it started with.
	 */
	@SuppressLint("CommitPrefEdits")
	public static String getDeviceIdFromPref(Context ctx) {
		SharedPreferences myPrefs = ctx.getSharedPreferences("deviceIdPref",
				ctx.MODE_PRIVATE);
		String device_id = myPrefs.getString("DEVICE_ID", "");
		if (device_id.equals("")) {
			try {
				device_id = Settings.Secure.getString(ctx.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				print(" ****************mDeviceID: " + device_id);
				SharedPreferences.Editor prefsEditor = myPrefs.edit();
				prefsEditor.putString("DEVICE_ID", device_id);
				print("DEVICE_ID write to pref: " + prefsEditor.commit());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		print("return device id: " + device_id);
		return device_id;
	}

	/**
	 * Stores an int; getNotificationIdFromPref returns 0 when nothing has been written.
	 */
	public static void setNotificationIdPref(int id, Context ctx) {
		SharedPreferences myPrefs = ctx.getSharedPreferences(
				"notificationIdPref", ctx.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putInt("NOTIFICATION_ID", id);
		prefsEditor.commit();
	}

	public static int getNotificationIdFromPref(Context ctx) {
		SharedPreferences myPrefs = ctx.getSharedPreferences(
				"notificationIdPref", ctx.MODE_PRIVATE);
		int notification_id = myPrefs.getInt("NOTIFICATION_ID", 0);
		return notification_id;
	}

	/**
	 * Both flag getters default to false, so a fresh install reports no splash launch and no
	 * accepted privacy policy until the matching setter runs.
	 */
	public static boolean isSplashLaunchPref(Context ctx) {
		SharedPreferences myPrefs = ctx.getSharedPreferences("SplashPref",
				ctx.MODE_PRIVATE);
		boolean isSplash = myPrefs.getBoolean("SPLASH", false);
		return isSplash;
	}

	public static void setSplashLaunchPref(boolean isSplash, Context ctx) {
		SharedPreferences myPrefs = ctx.getSharedPreferences("SplashPref",
				ctx.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putBoolean("SPLASH", isSplash);
		prefsEditor.commit();
	}

	public static boolean isPrivacyPolicyAccepted(Context ctx) {
		SharedPreferences myPrefs = ctx.getSharedPreferences("PrivacyPolicy",
				ctx.MODE_PRIVATE);
		boolean isAccepted = myPrefs.getBoolean("ACCEPT", false);
		return isAccepted;
	}

	public static void setPrivacyPolicyAccepted(Context ctx, boolean isAccepted) {
		SharedPreferences myPrefs = ctx.getSharedPreferences("PrivacyPolicy",
				ctx.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putBoolean("ACCEPT", isAccepted);
		prefsEditor.commit();
	}

	/**
	 * Defaults to NOTIFICATION_ON, so notifications count as enabled until
	 * setOnOffNotificationPref stores something else.
	 */
	public static String getOnOffNotificationFromPref(Context ctx) {
		SharedPreferences myPrefs = ctx.getSharedPreferences("on_off_pref",
				ctx.MODE_PRIVATE);
		String on_off = myPrefs.getString("ON_OFF", Constant.NOTIFICATION_ON);
		return on_off;
	}

	public static void setOnOffNotificationPref(String on_off, Context ctx) {
		SharedPreferences myPrefs = ctx.getSharedPreferences("on_off_pref",
				ctx.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString("ON_OFF", on_off);
		prefsEditor.commit();
	}

	// Date/Time format should set according to device setting
	@SuppressLint("SimpleDateFormat")
	public static String getFormatedDate(Context ctx, String time) {
		print("getFormatedDate get: " + time);
		String resultDate = "";
		DateFormat outputFormatter = null;
		String device_date_format = "";
		// Starts at 24, and the catch below resets it to 24, so a missing TIME_12_24 setting means
		// the 24-hour clock.
		int device_time_format = 24;
		Date date = null;
		boolean isDateFormatWrong = false;

		try {
			// TIME_12_24 holds "12" or "24"; getInt parses it and throws SettingNotFoundException
			// when the entry is absent.
			device_time_format = Settings.System.getInt(
					ctx.getContentResolver(), Settings.System.TIME_12_24);
		} catch (Settings.SettingNotFoundException e) {
			device_time_format = 24;
			e.printStackTrace();
		}

		try {
			device_date_format = Settings.System.getString(
					ctx.getContentResolver(), Settings.System.DATE_FORMAT);
		} catch (Exception e) {
			e.printStackTrace();
		}

		print("device_date_format: " + device_date_format
				+ ", device_time_format: " + device_time_format);

		// Fallback date pattern when the device supplies none; from here on device_date_format is
		// not empty.
		if (device_date_format == null || device_date_format.equals("")) {
			device_date_format = "dd/MM/yyyy";
			print("Set default date format: " + device_date_format);
		}

		try {

			// The input must be local time with no zone, such as text ending "T14:05:09"; parse
			// throws ParseException on a mismatch, and the raw input is then returned unchanged.
			final DateFormat inputFormatter = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss");

			date = inputFormatter.parse(time);

			// With the fallback pattern on a 12-hour device the output pattern is "dd/MM/yyyy
			// hh:mm a", with two spaces before the time, so 14:05 prints as "02:05 PM" in an
			// English locale; a 24-hour device prints "14:05".
			if (device_time_format == 12) {
				if (!device_date_format.equals("")) {
					print("12 hours format device date format: "
							+ device_date_format);
					outputFormatter = new SimpleDateFormat(device_date_format + "  " + "hh:mm a");
				} else {
					print("12 hours format DEFAULT date format: "
							+ device_date_format);
					outputFormatter = new SimpleDateFormat(device_date_format + " hh:mm a");
				}
			} else if (device_time_format == 24) {
				if (!device_date_format.equals("")) {
					print("24 hours format device date format: "
							+ device_date_format);
					outputFormatter = new SimpleDateFormat(device_date_format + "  " + "HH:mm");
				} else {
					print("24 hours format DEFAULT date format: "
							+ device_date_format);
					outputFormatter = new SimpleDateFormat(device_date_format + " HH:mm");
				}
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// IllegalArgumentException comes from a device date pattern that SimpleDateFormat
			// rejects; either failure sets the flag so the caller gets the original text instead
			// of an exception.
			isDateFormatWrong = true;
		} catch (ParseException e) {
			e.printStackTrace();
			isDateFormatWrong = true;
		}
		if (isDateFormatWrong)
			resultDate = time;
		else
			resultDate = outputFormatter.format(date);
		print("getFormatedDate return: " + resultDate);
		return resultDate;
	}

	/**
	 * Builds a dialog titled "Alert" that back-press and outside taps cannot dismiss, so OK is its
	 * only way out.
	 */
	public static void showAlert(Context context, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg)
				.setTitle("Alert")
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

}
