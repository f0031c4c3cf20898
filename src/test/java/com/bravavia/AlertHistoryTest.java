/*
 * Drives AlertHistory and NotificationDetail under Robolectric against the servers from
 * AlertServers. An agency code in the intent selects that agency's history through the SOAP
 * service. No extras list all notifications from the JSON API, with read state kept in the
 * database. A detail with an AGENCY_ID is fetched over SOAP and one without it over JSON. Each
 * helper waits on AppHost until the screen has data or an alert.
 */
package com.bravavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravavia.constant.Constant;
import com.bravavia.database.DBAdapter;
import com.bravavia.start.AppHost;
import com.bravavia.stubs.AlertServers;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** An agency's alert history, all notifications, and the two kinds of detail. */
public class AlertHistoryTest extends AppTest {

	/**
	 * Which list gets an adapter depends on the intent, so the caller names the list to wait for.
	 */
	private AlertHistory history(Intent intent, int list) throws Exception {
		AlertHistory history = Robolectric.buildActivity(AlertHistory.class, intent).setup().get();
		AppHost.waitFor(() -> ((ListView) history.findViewById(list)).getAdapter() != null);
		return history;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * A row may be drawn bold either through its typeface style or through fake bold on its paint,
	 * so both are checked.
	 */
	private static boolean bold(View row) {
		TextView title = row.findViewById(R.id.alert_history_row_msg);
		return (title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0) || title.getPaint().isFakeBoldText();
	}

	private NotificationDetail detail(Intent intent) throws Exception {
		NotificationDetail detail = Robolectric.buildActivity(NotificationDetail.class, intent).setup().get();
		// Either outcome ends the wait: text in the detail view, or an alert such as an error.
		AppHost.waitFor(() -> ((TextView) detail.findViewById(R.id.detail_textView)).length() > 0 || AppHost.alert() != null);
		return detail;
	}

	private static String shown(NotificationDetail detail) {
		return ((TextView) detail.findViewById(R.id.detail_textView)).getText().toString();
	}

	@Test
	public void agencyAlertsAreListedAndOpenTheirDetail() throws Exception {
		AlertHistory history = history(new Intent(app, AlertHistory.class).putExtra("AGENCY_CODE", "FIRE")
				.putExtra("AGENCY_NAME", "City Fire Department"), R.id.alert_history_listview);
		assertEquals("City Fire Department > Alert History", text(history.getWindow().getDecorView(), R.id.alerthistory_heading));
		ListView list = history.findViewById(R.id.alert_history_listview);
		assertEquals(2, list.getCount());
		// Position 1 is the second alert, Burn ban, with notification id 102.
		View row = row(list, 1);
		assertEquals("Burn ban", text(row, R.id.alert_history_row_msg));
		assertEquals("03/12/2026  14:05", text(row, R.id.time_textView));
		// Dates become day/month/year with two spaces before the time; the detail text below uses
		// a single space.
		assertEquals("10/12/2026  12:30", Constant.getFormatedDate(app, "2026-12-10T12:30:00"));

		// The tapped alert's id and agency code travel as ID and AGENCY_ID, and AGENCY_ID sends
		// the detail to the SOAP call.
		list.performItemClick(row, 1, 1);
		Intent open = shadowOf(history).getNextStartedActivity();
		assertEquals("102", open.getStringExtra("ID"));
		assertEquals("FIRE", open.getStringExtra("AGENCY_ID"));
		NotificationDetail detail = detail(open);
		assertTrue(shown(detail).contains("Burn ban"));
		assertTrue(shown(detail).contains("03/12/2026 14:05"));
		assertTrue(shown(detail).contains("Outdoor burning is banned until Friday."));
	}

	@Test
	public void agencyWithNoAlertsSaysSoAndCloses() throws Exception {
		AlertHistory history = Robolectric.buildActivity(AlertHistory.class, new Intent(app, AlertHistory.class)
				.putExtra("AGENCY_CODE", "FLOOD").putExtra("AGENCY_NAME", "River Flood Watch")).setup().get();
		// FLOOD has no prior alerts on the server, so the screen reports this and closes once OK
		// is pressed.
		AppHost.waitForAlert(history.getString(R.string.no_prior_alerts));
		pressOk();
		assertTrue(history.isFinishing());
	}

	@Test
	public void allNotificationsAreNewestFirstAndATapMarksItRead() throws Exception {
		AlertHistory history = history(new Intent(app, AlertHistory.class), R.id.alert_all_listview);
		assertEquals("All Notifications", text(history.getWindow().getDecorView(), R.id.alerthistory_heading));
		ListView list = history.findViewById(R.id.alert_all_listview);
		assertEquals(3, list.getCount());
		// Row 0 is the newest notification and row 2 the oldest.
		assertEquals("Shelter open", text(row(list, 0), R.id.alert_history_row_msg));
		assertEquals("12/12/2026  07:15", text(row(list, 0), R.id.time_textView));
		assertEquals("Water outage", text(row(list, 2), R.id.alert_history_row_msg));
		assertTrue(bold(row(list, 1)));

		// The tap makes the row plain at once, without a reload, and stores read for notification
		// 2 only, while 3 stays unread.
		list.performItemClick(row(list, 1), 1, 1);
		assertFalse(bold(list.getChildAt(1)));
		DBAdapter db = new DBAdapter(app).open();
		assertEquals("read", db.getNotificationStatus("2"));
		assertEquals("unread", db.getNotificationStatus("3"));
		db.close();
		Intent open = shadowOf(history).getNextStartedActivity();
		assertEquals("2", open.getStringExtra("ID"));
		// A notification from the all-notifications list carries no agency code, so its detail
		// takes the JSON path.
		assertEquals(null, open.getStringExtra("AGENCY_ID"));

		// A fresh screen reads status from the database: row 1 stays plain and the untouched row 0
		// stays bold.
		ListView again = history(new Intent(app, AlertHistory.class), R.id.alert_all_listview).findViewById(R.id.alert_all_listview);
		assertFalse(bold(row(again, 1)));
		assertTrue(bold(row(again, 0)));
	}

	@Test
	public void jsonDetailShowsItsTextAndMediaStrip() throws Exception {
		NotificationDetail detail = detail(new Intent(app, NotificationDetail.class).putExtra("ID", "2").putExtra("FROM", "AlertHistory"));
		assertTrue(shown(detail).contains("Storm warning"));
		assertTrue(shown(detail).contains("11/12/2026 18:45"));
		assertTrue(shown(detail).contains("Heavy rain is expected tonight."));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.media_title).getVisibility());
		ViewGroup strip = detail.findViewById(R.id.container_ll);
		// Three media items give three strip children, with the image at index 0 and the video at
		// index 2.
		assertEquals(3, strip.getChildCount());
		View image = strip.getChildAt(0);
		View video = strip.getChildAt(2);
		// The thumbnail loads later, and the progress bar hides when it is done.
		AppHost.waitFor(() -> image.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		assertNotNull(((ImageView) image.findViewById(R.id.media_thumb_iv)).getDrawable());
		// An image shows no play icon, while the video's play icon opens an external viewer.
		assertEquals(View.GONE, image.findViewById(R.id.play_iv).getVisibility());

		video.findViewById(R.id.play_iv).performClick();
		Intent viewer = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("video/*", viewer.getType());
		assertTrue(viewer.getDataString().endsWith("/media/video.mp4"));

		image.findViewById(R.id.media_thumb_iv).performClick();
		// The full-size image popup is read from the private field fullImageWindow, so renaming
		// that field breaks this test.
		PopupWindow popup = ReflectionHelpers.getField(detail, "fullImageWindow");
		assertTrue(popup.isShowing());
		View full = popup.getContentView();
		AppHost.waitFor(() -> ((ImageView) full.findViewById(R.id.full_imageView)).getDrawable() != null);
		full.findViewById(R.id.cancel_imageView).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void jsonDetailWithoutMediaShowsItsText() throws Exception {
		NotificationDetail detail = detail(new Intent(app, NotificationDetail.class).putExtra("ID", "1").putExtra("FROM", "AlertHistory"));
		assertTrue(shown(detail).contains("Water is off on Elm Street until noon."));
		// With no media, the whole horizontal strip is hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.horizontalScrollView).getVisibility());
	}

	@Test
	public void unknownDetailSaysUnexpectedErrorAndLeaves() throws Exception {
		// With AGENCY_ID the unknown id goes to the SOAP service, and without it, below, to the
		// JSON API; both end in the same message.
		NotificationDetail soap = detail(new Intent(app, NotificationDetail.class).putExtra("ID", "999")
				.putExtra("AGENCY_ID", "FIRE").putExtra("FROM", "AlertHistory"));
		assertEquals(soap.getString(R.string.unexpected_error_msg), AppHost.alert());
		pressOk();
		assertTrue(soap.isFinishing());

		NotificationDetail json = detail(new Intent(app, NotificationDetail.class).putExtra("ID", "999").putExtra("FROM", "AlertHistory"));
		assertEquals(json.getString(R.string.unexpected_error_msg), AppHost.alert());
	}

	@Test
	public void noAnswerSaysTimeOut() throws Exception {
		AlertServers.stop();
		// No extras, so this is the all-notifications screen, asking the stopped JSON API.
		AlertHistory history = Robolectric.buildActivity(AlertHistory.class).setup().get();
		// With nothing listed, the empty message follows the time-out over it.
		AppHost.waitForAlert(history.getString(R.string.alert_not_available));
		pressOk();
		assertEquals(history.getString(R.string.time_out), AppHost.alert());
		pressOk();

		// A detail says so once.
		detail(new Intent(app, NotificationDetail.class).putExtra("ID", "1").putExtra("FROM", "AlertHistory"));
		// The pause and the idle let any second alert from the detail's failed call appear before
		// the check.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(history.getString(R.string.time_out), AppHost.alert());
	}

	@Test
	public void soapDetailReplyWithoutADetailSaysUnexpectedError() throws Exception {
		// A one-element array lets the handler lambda read a reply that the test changes later.
		String[] reply = { "<Other>1</Other>" };
		AlertServers.stop();
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(AlertServers.sslContext()));
		server.createContext("/", exchange -> {
			byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Intent open = new Intent(app, NotificationDetail.class).putExtra("ID", "101").putExtra("AGENCY_ID", "FIRE")
					.putExtra("FROM", "AlertHistory");
			NotificationDetail detail = detail(open);
			assertEquals(detail.getString(R.string.unexpected_error_msg), AppHost.alert());
			pressOk();

			// A body that is not XML at all must give the same message as XML without the expected
			// element.
			reply[0] = "Service unavailable";
			detail(open);
			assertEquals(detail.getString(R.string.unexpected_error_msg), AppHost.alert());
		} finally {
			// Stopping in finally frees port 443 even when an assertion fails.
			server.stop(0);
		}
	}
}
