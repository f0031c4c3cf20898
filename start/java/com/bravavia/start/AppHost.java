package com.bravavia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravavia.Home;
import com.bravavia.R;
import com.bravavia.stubs.AlertServers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Host setup, not app code: the device's part as a device has it, the replacement servers, and
 * running the main looper while the app's worker threads post to it.
 */
public class AppHost {

	public static final String DEVICE_ID = "9774d56d682e549c";

	/** Sets an ANDROID_ID and a last known location, and starts the replacement servers afresh. */
	public static Application device() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(40.7128);
		location.setLongitude(-74.006);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		AlertServers.start();
		return app;
	}

	/** Runs the main looper until done holds; fails after 20 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Waits until Home's worker thread is done: it lists the stored agencies or shows its empty text. */
	public static void waitForHome(Home home) throws InterruptedException {
		waitFor(() -> home.findViewById(R.id.textView2).getVisibility() == View.VISIBLE
				|| ((ListView) home.findViewById(R.id.home_agency_list)).getAdapter() != null);
	}

	/** Waits until a registration id has reached both servers: the SOAP token and the two JSON device calls. */
	public static void waitForRegistrationSent() throws InterruptedException {
		waitFor(() -> AlertServers.device(DEVICE_ID).containsKey("Token")
				&& AlertServers.device(DEVICE_ID).getOrDefault("calls", "").split(",").length == 2);
	}

	/** Opens, as Android would, the activity that from started last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
		return (T) Robolectric.buildActivity(classOf(intent), intent).setup().get();
	}

	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The message of the alert shown last that is still up, progress dialogs aside, or null. */
	public static String alert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog dialog = shown.get(i);
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing())
				return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
		}
		return null;
	}

	/** Waits for an alert with this message. */
	public static void waitForAlert(String message) throws InterruptedException {
		waitFor(() -> message.equals(alert()));
	}

	/** The shown texts of a view tree, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
