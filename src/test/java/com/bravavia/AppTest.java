/*
 * Sets up each test's device through AppHost before it runs and gives the subclasses the steps
 * they share. These are starting the tab host and switching tabs, reading laid-out list rows,
 * inserting an agency row straight into the database, cutting the network and pressing dialog
 * buttons.
 */
package com.bravavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.bravavia.database.DBAdapter;
import com.bravavia.start.AppHost;
import com.bravavia.tab.TabHandler;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The device, the replacement servers and the steps that the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;

	@Before
	public void device() throws Exception {
		app = AppHost.device();
	}

	protected TabHandler tabs() {
		return Robolectric.buildActivity(TabHandler.class).setup().get();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T tab(TabHandler tabs, int index) {
		tabs.getTabHost().setCurrentTab(index);
		return (T) tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** The row at this position, once the window has laid the list out. */
	protected static View row(ListView list, int position) {
		// Rows exist only after layout, which the 100 ms of idle time allows; before that,
		// getChildAt can give null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list.getChildAt(position);
	}

	protected void storeAgency(String code, String name, String enable, String ringtone, String ringtoneUri) throws Exception {
		DBAdapter db = new DBAdapter(app).open();
		ContentValues cv = new ContentValues();
		cv.put("agency_code", code);
		cv.put("agency_name", name);
		cv.put("enable", enable);
		// Badges is always stored as 0; callers set only the other fields.
		cv.put("badges", "0");
		cv.put("ringtone", ringtone);
		cv.put("ringtone_uri", ringtoneUri);
		db.insertAgency(cv);
		db.close();
	}

	protected void offline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing both the Wi-Fi and the mobile info leaves no network for the app's availability
		// check.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
	}

	/** Presses a button of the alert shown last. */
	protected static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// The dialog hands the click on through the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void pressOk() {
		press(AlertDialog.BUTTON_POSITIVE);
	}
}
