/*
 * Checks the Help tab (index 2) and the ShareMedia tab (index 3) by clicking their views and
 * reading the intents Robolectric records as started. Help opens the privacy page, an email
 * chooser and a call. ShareMedia sends tips by SMS and media by email after a pick from the
 * gallery or the camera. Turning on checkActivities makes any intent that no app resolves fail,
 * which is how the tests reach the not-supported messages.
 */
package com.bravavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravavia.start.AppHost;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Help's links and contacts, and sending tips and media from ShareMedia. */
public class HelpShareTest extends AppTest {

	private static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the intent the user would pick an app for, and that intent is returned
		// from EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void helpOpensPrivacyEmailAndCall() {
		Help help = tab(tabs(), 2);
		assertTrue(((TextView) help.findViewById(R.id.help_text)).getText().toString().contains("http://www.sample-pager.example/mobile"));
		help.findViewById(R.id.privacy_text).performClick();
		Intent privacy = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals("http://mobile.sample-notify.example/privacy", privacy.getDataString());

		help.findViewById(R.id.tv_email_contact).performClick();
		Intent email = chosen(shadowOf(help).getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(help.getString(R.string.contact_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		help.findViewById(R.id.tv_contact_phone).performClick();
		Intent call = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + help.getString(R.string.contact_phone_num), call.getDataString());
		// None of the three actions may show an alert on a device that can handle them.
		assertNull(AppHost.alert());
	}

	@Test
	public void helpSaysWhenCallingIsNotSupported() {
		Help help = tab(tabs(), 2);
		// A device that nothing can call on.
		shadowOf(app).checkActivities(true);
		help.findViewById(R.id.tv_contact_phone).performClick();
		assertEquals(help.getString(R.string.call_not_support), AppHost.alert());
	}

	@Test
	public void tipsGoByTextMessage() {
		ShareMedia share = tab(tabs(), 3);
		// Both the text link and the icon must start the same SMS intent.
		for (int id : new int[] { R.id.tv_submit_tips_sms, R.id.send_sms_iv }) {
			share.findViewById(id).performClick();
			Intent sms = shadowOf(share).getNextStartedActivity();
			assertEquals("vnd.android-dir/mms-sms", sms.getType());
			// The SMS goes to the number in submit_tips_sms through the address extra.
			assertEquals(share.getString(R.string.submit_tips_sms), sms.getStringExtra("address"));
		}
		// From here on no intent resolves, so the icon shows the SMS error alert.
		shadowOf(app).checkActivities(true);
		share.findViewById(R.id.send_sms_iv).performClick();
		assertEquals(share.getString(R.string.sms_not_support), AppHost.alert());
	}

	@Test
	public void pickedMediaIsEmailedAndACancelledPickSendsNothing() {
		ShareMedia share = tab(tabs(), 3);
		share.findViewById(R.id.tv_submit_media).performClick();
		// The picker popup is read from the private field pickImageOptions, so this test depends
		// on the field's name.
		PopupWindow popup = ReflectionHelpers.getField(share, "pickImageOptions");
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.pick_image_popup_cancle).performClick();
		assertFalse(popup.isShowing());

		share.findViewById(R.id.send_picture_iv).performClick();
		popup = ReflectionHelpers.getField(share, "pickImageOptions");
		popup.getContentView().findViewById(R.id.pick_video_popup_camera).performClick();
		// Choosing an option closes the popup before the camera starts.
		assertFalse(popup.isShowing());
		Intent capture = shadowOf(share).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
		shadowOf(share).receiveResult(capture, Activity.RESULT_CANCELED, null);
		// A cancelled capture must start no email.
		assertNull(shadowOf(share).getNextStartedActivity());

		share.findViewById(R.id.tv_submit_media).performClick();
		ReflectionHelpers.<PopupWindow>getField(share, "pickImageOptions").getContentView()
				.findViewById(R.id.pick_image_popup_gallery).performClick();
		Intent pick = shadowOf(share).getNextStartedActivity();
		assertEquals("image/*", chosen(pick).getType());
		Uri picture = Uri.parse("content://media/external/images/media/12");
		shadowOf(share).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		Intent email = chosen(shadowOf(share).getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(share.getString(R.string.submit_media_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The picked Uri is attached unchanged as EXTRA_STREAM.
		assertEquals(picture, email.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void cameraPhotoIsEmailedFromWhereTheCameraWroteIt() {
		ShareMedia share = tab(tabs(), 3);
		share.findViewById(R.id.tv_submit_media).performClick();
		ReflectionHelpers.<PopupWindow>getField(share, "pickImageOptions").getContentView()
				.findViewById(R.id.pick_image_popup_camera).performClick();
		Intent capture = shadowOf(share).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The camera is given an output Uri up front, and the test keeps it to compare later.
		Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotNull(photo);
		// A camera given an output location hands back no data.
		shadowOf(share).receiveResult(capture, Activity.RESULT_OK, null);
		// With no data in the result, the email attaches the output Uri handed to the camera.
		assertEquals(photo, chosen(shadowOf(share).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
