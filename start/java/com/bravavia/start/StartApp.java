package com.bravavia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.bravavia.Home;
import com.bravavia.Privacy_Policy;
import com.bravavia.R;
import com.bravavia.Splash;
import com.bravavia.constant.Constant;
import com.bravavia.stubs.AlertServers;
import com.bravavia.stubs.PushService;
import com.bravavia.tab.TabHandler;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, on Robolectric, with the replacement servers and the push
 * service's stand-in running: opens Splash, lets the splash time pass and prints each screen it
 * reaches with the texts it shows. With -Daccept=true it ticks the privacy box and presses
 * Continue, then shows the tabs and Home. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = AppHost.device();
		Activity screen = Robolectric.buildActivity(Splash.class).setup().get();
		print(screen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		screen = AppHost.next(screen);
		print(screen);
		if (screen instanceof Privacy_Policy && Boolean.getBoolean("accept")) {
			screen.findViewById(R.id.accept_checkBox).performClick();
			System.out.println("(ticked the box, Continue enabled: " + screen.findViewById(R.id.continueBtn).isEnabled() + ")");
			screen.findViewById(R.id.continueBtn).performClick();
			screen = AppHost.next(screen);
			print(screen);
		}
		if (screen instanceof TabHandler) {
			TabHandler tabs = (TabHandler) screen;
			Home home = (Home) tabs.getLocalActivityManager().getCurrentActivity();
			AppHost.waitForHome(home);
			System.out.println("Tabs: " + tabs.getTabHost().getTabWidget().getTabCount() + ", current: Home");
			print(home);
			PushService.answerRegistrations(app);
			AppHost.waitForRegistrationSent();
			System.out.println("Push registration id: " + Constant.getRegistrationIdFromPref(app));
			System.out.println("The servers hold for this device: " + AlertServers.device(AppHost.DEVICE_ID));
		}
	}

	private static void print(Activity screen) {
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		for (String text : AppHost.texts(screen.getWindow().getDecorView()))
			System.out.println("  " + text);
	}
}
