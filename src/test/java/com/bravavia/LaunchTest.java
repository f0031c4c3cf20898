/*
 * Drives the app's launch path under Robolectric: a Splash activity is built, the main looper's
 * clock is moved forward, and AppHost.next opens the activity it started, so each test checks
 * which screen follows from the stored privacy-policy flag. Later tests build the privacy gate,
 * the tab host and two single screens directly. Alert texts are read with AppHost.alert, which
 * returns the message of the last alert still showing. Preferences are read and written through
 * Constant.
 */
package com.bravavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravavia.constant.Constant;
import com.bravavia.start.AppHost;
import com.bravavia.tab.TabHandler;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** The splash, the privacy gate, the tabs, About and AllNotification. */
public class LaunchTest extends AppTest {

	/**
	 * Checks the Splash's timing as well as its result. At 2900 ms of looper time it has not
	 * finished, and 100 ms later, at 3000 ms, it has. The activity it started is returned already
	 * set up.
	 */
	private Activity afterSplash() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Moves the main looper's clock forward so that only messages due within 2900 ms run; the
		// finish must not be among them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(splash.isFinishing());
		// By this point the Splash has stored GCM_SENDER_ID as the sender id preference.
		assertEquals(Constant.GCM_SENDER_ID, Constant.getSenderIdFromPref(app));
		return AppHost.next(splash);
	}

	@Test
	public void firstStartShowsThePrivacyGate() {
		// With no accepted policy stored, the Splash leads to the privacy gate and leaves the
		// splash-launch flag unset.
		assertTrue(afterSplash() instanceof Privacy_Policy);
		assertFalse(Constant.isSplashLaunchPref(app));
	}

	@Test
	public void acceptedPolicyOpensTheTabsAndMarksTheSplashLaunch() {
		// The flag is stored before the Splash is built, so it is already in place when the Splash
		// picks the next screen.
		Constant.setPrivacyPolicyAccepted(app, true);
		assertTrue(afterSplash() instanceof TabHandler);
		assertTrue(Constant.isSplashLaunchPref(app));
	}

	@Test
	public void leavingDuringTheSplashOpensNothingUntilTheUserComesBack() {
		// The splash is paused and stopped before its 3000 ms delay is up. A further 5 s of looper
		// time then starts nothing while it stays stopped.
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		splash.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());

		// After restart and resume, a fresh 3000 ms of looper time is enough for it to start the
		// privacy gate.
		splash.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertTrue(AppHost.next(splash.get()) instanceof Privacy_Policy);
	}

	@Test
	public void privacyGateNeedsTheBoxTickedToContinue() throws Exception {
		Privacy_Policy gate = Robolectric.buildActivity(Privacy_Policy.class).setup().get();
		// The gate loads its page from the app's assets; the next line checks that this asset
		// exists and is not empty.
		assertEquals("file:///android_asset/ealertprivacy.html",
				shadowOf((android.webkit.WebView) gate.findViewById(R.id.policy_webView)).getLastLoadedUrl());
		assertTrue(app.getAssets().open("ealertprivacy.html").available() > 0);
		CheckBox box = gate.findViewById(R.id.accept_checkBox);
		Button proceed = gate.findViewById(R.id.continueBtn);
		// Continue starts disabled and follows the box's state.
		assertFalse(proceed.isEnabled());

		box.performClick();
		assertTrue(proceed.isEnabled());
		// The flag is set true directly before unticking, so the asserts below show that unticking
		// clears the stored acceptance and does not just disable the button.
		Constant.setPrivacyPolicyAccepted(app, true);
		box.performClick();
		assertFalse(proceed.isEnabled());
		assertFalse(Constant.isPrivacyPolicyAccepted(app));

		// Ticking again and pressing Continue stores acceptance, finishes the gate and starts the
		// tab host.
		box.performClick();
		proceed.performClick();
		assertTrue(Constant.isPrivacyPolicyAccepted(app));
		assertTrue(gate.isFinishing());
		assertTrue(AppHost.next(gate) instanceof TabHandler);
	}

	@Test
	public void tabsShowTheirScreensAndBackAsksToExit() {
		TabHandler tabs = tabs();
		// There are four tabs: Home, Setting, Help and ShareMedia, in that order. The last one
		// runs with the tab host as its parent.
		assertEquals(4, tabs.getTabHost().getTabWidget().getTabCount());
		assertTrue(tab(tabs, 0) instanceof Home);
		assertTrue(tab(tabs, 1) instanceof Setting);
		assertTrue(tab(tabs, 2) instanceof Help);
		Activity share = tab(tabs, 3);
		assertTrue(share instanceof ShareMedia);
		assertEquals(tabs, share.getParent());

		// Back on the tab host asks to exit, and the negative button keeps it open.
		tabs.onBackPressed();
		assertEquals("Do you want to exit?", AppHost.alert());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(tabs.isFinishing());

		// Back in each tab also asks to exit. The loop runs from tab 3 down to 0 and answers no
		// for 3, 2 and 1, and yes only for 0. As a result tab 0 finishes and tab 1 does not.
		for (int i = 3; i >= 0; i--) {
			tab(tabs, i).onBackPressed();
			assertEquals("Do you want to exit?", AppHost.alert());
			press(i == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
		}
		assertTrue(tab(tabs, 0).isFinishing());
		assertFalse(tab(tabs, 1).isFinishing());
	}

	@Test
	public void aboutAndAllNotificationOpen() {
		About about = Robolectric.buildActivity(About.class).setup().get();
		assertEquals("Programming & Development by:", ((TextView) about.findViewById(R.id.mobile_text)).getText().toString());
		assertEquals("www.developer.example", ((TextView) about.findViewById(R.id.mobile_pundit_link)).getText().toString());
		assertEquals("www.publisher.example", ((TextView) about.findViewById(R.id.mis_link)).getText().toString());

		AllNotification all = Robolectric.buildActivity(AllNotification.class).setup().get();
		// RoboMenu is Robolectric's in-memory Menu, so the options menu can be filled and its
		// first item read without an action bar.
		Menu menu = new RoboMenu(all);
		assertTrue(all.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.getItem(0).getTitle().toString());
	}
}
