/*
 * Collects an authorization code and sends it to the server with the device ID, the push
 * registration ID and the phone number, then turns the XML reply into numbered handler messages.
 * Network calls run on plain worker threads, which set the agency fields and post a code. The
 * handler runs on the main thread, dismisses the progress dialog and shows an alert. A code 3
 * reply first stores the agency locally, then sends its default alert settings in a second request
 * whose outcome posts the final code. The OK button finishes the activity only after success or an
 * already-registered reply.
 */
package com.bravavia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravavia.connection.RequestResponseHandler;
import com.bravavia.connection.check_network;
import com.bravavia.constant.Constant;
import com.bravavia.database.DBAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Registration extends Activity {

	TextView note_text, agency;
	EditText authcode;
	Button submit;
	SharedPreferences gcmPref;
	private ProgressDialog progress_dialog = null;
	RequestResponseHandler parser;
	private String agency_name;
	SharedPreferences.Editor ed;
	/**
	 * Sent as the phone number; it falls back to the stored device ID when the line number is null
	 * or empty.
	 */
	private String cellNumber = "";
	private String deviceID = null;
	private InputMethodManager mgr = null;
	/**
	 * The agency code is set by the worker thread from the reply before message 3 is posted, read
	 * on the main thread by insertIntoDB and setSettingAlertOnServer, and cleared after message 6;
	 * auth holds the trimmed code from the last submit.
	 */
	private String selected_agency_code = "", auth = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registration);
		note_text = (TextView) findViewById(R.id.note_text);
		// The text is rendered as HTML so it looks like a link, but the click listener below opens
		// the help page itself, so a tap anywhere on the text works.
		String note = "Please visit<a href=\"info.pagingservice.example\"> info.pagingservice.example</a> for help and information";
		note_text.setText(Html.fromHtml(note));
		note_text.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String url = "http://help.notifyservice.example/help";

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);

			}
		});

		authcode = (EditText) findViewById(R.id.authcode);
		submit = (Button) findViewById(R.id.submit);
		
		// The sender ID must be in preferences before gcmRegistration reads it.
		Constant.setSenderIdPref(this);
		String regId = Constant.getRegistrationIdFromPref(Registration.this);
		// An empty stored registration ID means push registration has not happened yet, so a
		// request is started here; the submit thread reads the ID again at send time rather than
		// reusing this value.
		if(regId.equals("")){
			Constant.print("regId is null");
			gcmRegistration();
		}
		else{
			Constant.print("Already registered");
		}
		
		
		
		

		// All phone lookups sit in one try: if anything throws, cellNumber stays empty, deviceID
		// stays null and the screen still opens.
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			cellNumber = telephonyManager.getLine1Number();
			Constant.print("cellNumber: " + cellNumber);
			if (cellNumber == null || cellNumber.equals("")) {
				cellNumber = Constant.getDeviceIdFromPref(Registration.this);
			}
			deviceID = Constant.getDeviceIdFromPref(Registration.this);
			Constant.print("deviceID: " + deviceID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		parser = new RequestResponseHandler();
		// The dialog is not cancelable and returns false from its search and key hooks, so neither
		// back nor search closes it; only a handler message dismisses it.
		progress_dialog = new ProgressDialog(Registration.this) {
			public boolean onSearchRequested() {
				return false;
			}
		};
		progress_dialog.setCancelable(false);
		progress_dialog.setMessage(getString(R.string.please_wait));
		progress_dialog.setOnKeyListener(new ProgressDialog.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return false;
			}
		});

		submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(authcode.getWindowToken(), 0);
				// The checks run in order: empty after trimming, longer than 100 characters, then
				// no network (code 0). Only after all of them pass is the dialog shown and the
				// request sent; for example "  ab12  " becomes "ab12" and passes the first two
				// checks.
				auth = authcode.getText().toString().trim();
				if (auth.equals("")) {
					showAlert(getString(R.string.enter_auth_code));
				} else if (auth.length() > 100) {
					showAlert(getString(R.string.enter_valid_auth_code));
				} else if (check_network.isNetworkAvailable(Registration.this)) {
					progress_dialog.show();
					// The request runs off the main thread; this thread touches no views and
					// reports only through handler messages.
					new Thread() {
						@Override
						public void run() {
							try {
								String regId = Constant.getRegistrationIdFromPref(Registration.this);
								Constant.print("regId send to server: " + regId);
								
								InputStream in = parser.getAuthCodeResult(deviceID,regId, cellNumber, auth);

								// A null stream is reported as a time-out (code 1).
								if (in != null) {
									InputStreamReader is = new InputStreamReader(in);
									StringBuilder sb = new StringBuilder();
									BufferedReader br = new BufferedReader(is);
									// Lines are joined with no separator, so the reply becomes one
									// string.
									String read = br.readLine();

									while (read != null) {
										sb.append(read);
										read = br.readLine();
									}
									br.close();
									// The reply carries its XML as escaped text. Unescaping turns
									// "&lt;Result&gt;1&lt;/Result&gt;" into "<Result>1</Result>"
									// so the parser sees real elements.
									String formateString = sb.toString().replaceAll("&gt;", ">").replaceAll("&lt;", "<");
									Constant.print("getAuthCodeResult result: "	+ formateString);
									
									Document doc = parser.getDomElement(formateString);
									doc.getDocumentElement().normalize();

									// Only the first RegisterDevice element is read. A Result of
									// "1" carries AgencyName and AgencyCode and posts 3, "2" posts
									// 2, and any other value posts 4; any exception while reading
									// or parsing also posts 4.
									Element e = (Element) doc.getElementsByTagName("RegisterDevice").item(0);
									String re = parser.getValue(e, "Result");
									Constant.print("RegisterDevice Result: " + re);
									if (re.equalsIgnoreCase("1")) {
										agency_name = parser.getValue(e, "AgencyName");
										selected_agency_code = parser.getValue(e, "AgencyCode");
										Constant.print(agency_name + ", "+ selected_agency_code);
										// Both fields are set before the message is posted, so the
										// handler sees them when it stores the agency.
										handler.sendEmptyMessage(3);
									} 
									else if (re.equalsIgnoreCase("2")) {
										handler.sendEmptyMessage(2);
									} 
									else {
										handler.sendEmptyMessage(4);
									}

								} 
								else {
									handler.sendEmptyMessage(1);
								}
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(4);
							}

						}

					}.start();

				} else {
					handler.sendEmptyMessage(0);
				}
			}
		});

	}

	/**
	 * Handler message codes:
	 * 0 internet not available, 1 time out connecting, 2 already registered,
	 * 3 successfully registered, 4 registration fail, 5 server unreachable,
	 * 6 alert settings sent
	 */

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// The handler is created with the activity, so this runs on the main thread and may update
		// views. Each code is tested by its own if, and since the codes are distinct, one branch
		// runs per message.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				if (progress_dialog != null && progress_dialog.isShowing()) {
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.net_off));
			}
			if (msg.what == 1) {
				if (progress_dialog != null && progress_dialog.isShowing()) {
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.time_out));
			}
			if (msg.what == 2) {
				if (progress_dialog != null && progress_dialog.isShowing()) {
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.alrady_registered));
			}
			// The progress dialog stays up here. The agency is stored before the settings request,
			// so it is kept even if that request fails. The dialog is dismissed by the 6, 1, 4 or 0
			// that setSettingAlertOnServer posts.
			if (msg.what == 3) {
					insertIntoDB();
					setSettingAlertOnServer();
			}
			if (msg.what == 4) {
				if (progress_dialog != null && progress_dialog.isShowing()) {
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.registration_fail));
			}
			if (msg.what == 5) {
				if (progress_dialog != null && progress_dialog.isShowing()) {
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.server_unreachable));
			}
			if (msg.what == 6) {
				if (progress_dialog != null && progress_dialog.isShowing()) {
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.registration_success));				
				selected_agency_code = "";
				authcode.setText("");
				authcode.setCursorVisible(true);	
			}

		}// handleMessage

	}; // end hanndler

	/**
	 * Sends the default alert settings for the agency just registered. With the network off it
	 * sends nothing and posts 0.
	 */
	private void setSettingAlertOnServer() {
		if (check_network.isNetworkAvailable(Registration.this)) {
			new Thread() {
				@Override
				public void run() {
					try {
						// The stored device ID is sent as the user ID; it is the same value used
						// as deviceID in the registration request.
						String uid = Constant.getDeviceIdFromPref(Registration.this);
						// Sends the same badge and sound values that insertIntoDB stored, so the
						// server and the local row start out alike.
						InputStream in = parser.getSetAlertSettingResponse(uid,	Constant.BADGES_DISABLE, Constant.SOUND_FILE,selected_agency_code);
						if (in != null) {

							InputStreamReader is = new InputStreamReader(in);
							StringBuilder sb = new StringBuilder();
							BufferedReader br = new BufferedReader(is);
							String read = br.readLine();

							while (read != null) {

								sb.append(read);
								read = br.readLine();

							}
							br.close();
							String formateString = sb.toString().replaceAll("&gt;", ">").replaceAll("&lt;", "<");
							Constant.print("SetAlertSettingResponse result: "+ formateString);
							Document doc = parser.getDomElement(formateString);
							doc.getDocumentElement().normalize();
							Element e = (Element) doc.getElementsByTagName("SetAlertSettings").item(0);
							String re = parser.getValue(e, "Result");
							Constant.print("SetAlertSettingsResult: " + re);
							// the registration is already stored, so success is reported whatever the result
								handler.sendEmptyMessage(6);

						} else {
							// A null stream posts 1 and an exception posts 4; both dismiss the
							// dialog even though the agency row is already stored.
							handler.sendEmptyMessage(1);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(4);
					}

				}

			}.start();
		}
		else
			handler.sendEmptyMessage(0);
	}
	
	/**
	 * Stores the agency from the last successful reply with default settings: enabled, badges off,
	 * the default sound file and the system notification sound URI. Any failure is only logged, so
	 * the settings request that follows still runs; close is skipped if an earlier step throws.
	 */
	private void insertIntoDB() {
		try {
			DBAdapter db_adapter = new DBAdapter(this);
			db_adapter.open();
			ContentValues cv = new ContentValues();
			cv.put("agency_code", selected_agency_code);
			cv.put("agency_name", agency_name);
			cv.put("enable", Constant.AGENCY_ENABLE);
			cv.put("badges", Constant.BADGES_DISABLE);
			cv.put("ringtone", Constant.SOUND_FILE);
			cv.put("ringtone_uri","content://settings/system/notification_sound");
			Constant.print("Registration inserting: "+selected_agency_code+", "+selected_agency_code);
			long success = db_adapter.insertAgency(cv);
			Constant.print("insertIntoDB row: "+success);
			if (db_adapter != null) {
				db_adapter.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts push registration by intent. The "app" extra is a broadcast PendingIntent that
	 * identifies this app to the push service, and "sender" is the sender ID stored in onCreate.
	 */
	private void gcmRegistration(){
		Constant.print("gcmRegistration senderid: "+Constant.getSenderIdFromPref(this));
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// sets the app name in the intent
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(Registration.this, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", Constant.getSenderIdFromPref(this));
		// The push service is another app; Android only starts a service by an explicit intent.
		registrationIntent.setPackage("com.google.android.gsf");
		startService(registrationIntent);
	}
	
	/**
	 * show Message
	 */
	private void showAlert(final String msg) {
		// Shows a non-cancelable alert with one OK button. Whether to finish is decided by
		// matching the message text against the success and already-registered strings, so any
		// other message leaves the screen open for another try.
		AlertDialog.Builder builder = new AlertDialog.Builder(Registration.this);
		builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								dialog.cancel();
								if (msg.contains(getString(R.string.registration_success))	|| msg.contains(getString(R.string.alrady_registered))) {

									finish();
								}

							}

						});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}
}
