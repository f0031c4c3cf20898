/*
 * Lists the agencies stored on the device, refreshes them from a server, and opens an alert
 * history screen for a tapped agency. onResume reads the database on a worker thread, and the
 * refresh button fetches and parses an XML agency list on another; both hand their list to the
 * handler, which replaces the shared Constant.LIST_AGENCY and switches between the list and an
 * empty text. A server list goes through code 4, which writes it to the database and then posts
 * code 1 to show it. Alongside, the activity requests push registration, watches Wi-Fi state and
 * stores the last known location in preferences.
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
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravavia.beans.AgencyBean;
import com.bravavia.connection.RequestResponseHandler;
import com.bravavia.connection.check_network;
import com.bravavia.constant.Constant;
import com.bravavia.database.DBAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Suppresses the lint warning for the anonymous Handler, which as an inner class holds a reference
 * to this activity.
 */
@SuppressLint("HandlerLeak")
public class Home extends Activity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	private Button btn_refresh, btn_registration, btn_sendAll;
	private ListView home_agency_listview;
	private AgencyAdapter adapter;
	/**
	 * Connected in onStart and disconnected in onStop; onConnected runs after each connect and
	 * stores the location.
	 */
	private LocationClient mLocationClient;
	/**
	 * Built once in onCreate and shown by both loaders; codes 0 to 3 dismiss it if it is showing,
	 * and code 4 reaches code 1, which dismisses it.
	 */
	private ProgressDialog progress_dialog = null;
	private TextView textView2;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
	 * the activity, not only while it is visible.
	 */
	private WifiStateChangedReceiver wifiReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		try {
			wifiReceiver = new WifiStateChangedReceiver();
			registerReceiver(wifiReceiver, new IntentFilter(
					"android.net.wifi.WIFI_STATE_CHANGED"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both branches call gcmRegistration, so a registration request goes out on each create;
		// the stored id only decides the log line.
		String reg_id = Constant.getRegistrationIdFromPref(this);
		if (reg_id.equals("")) {
			Constant.print("regId is null");
			gcmRegistration();
		} else {
			Constant.print("Already registered: " + reg_id);
			gcmRegistration();
		}

		btn_refresh = (Button) findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getAgenciesFromServer();

			}
		});

		btn_registration = (Button) findViewById(R.id.btn_registration);
		btn_registration.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Home.this, Registration.class);
				startActivity(intent);
			}
		});

		btn_sendAll = (Button) findViewById(R.id.btn_sendAll);
		btn_sendAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a network, code 0 shows the net_off alert instead of opening the screen.
				// This path opens AlertHistory without the agency extras that a list tap adds.
				if (check_network.isNetworkAvailable(Home.this)) {
					Intent intent = new Intent(Home.this, AlertHistory.class);
					startActivity(intent);

				} else {
					handler.sendEmptyMessage(0);
				}
			}
		});

		Constant.getDeviceIdFromPref(this);
		Constant.print("TOKEN: " + Constant.getRegistrationIdFromPref(this));

		// Returning false from onSearchRequested keeps the search key from acting while the dialog
		// shows, and setCancelable(false) keeps Back from closing it; the parent activity supplies
		// its context.
		progress_dialog = new ProgressDialog(getParent()) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		progress_dialog.setMessage(getString(R.string.please_wait));
		progress_dialog.setCancelable(false);

		mLocationClient = new LocationClient(this, this, this);
	}

	@Override
	protected void onResume() {
		Constant.print("Home onResume");
		super.onResume();
		// Runs on every resume, including the first after onCreate, so returning from another
		// screen reloads the list from the database.
		getAgencyListFromDB();
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setMessage("Do you want to exit?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								finish();
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Message codes: 0 no network, 1 show list, 2 show empty text, 3 time out, 4 save the server
	 * list and then show it. Worker threads post these codes here rather than touching views
	 * themselves. A worker's list comes as the message's obj and replaces LIST_AGENCY here, so the
	 * list that the adapter shows only changes on this thread.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			// Any message with a list replaces LIST_AGENCY in place, even the empty one sent with
			// code 2, which leaves nothing to show. Code 1 from insertIntoDB carries no list, so
			// the saved list stays as it is.
			if (msg.obj != null) {
				Constant.LIST_AGENCY.clear();
				Constant.LIST_AGENCY.addAll((ArrayList<AgencyBean>) msg.obj);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			if (msg.what == 0) {
				if (progress_dialog != null && progress_dialog.isShowing()) {
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.net_off));
			}
			if (msg.what == 1) {

				/********** Hide the message ************/
				textView2 = (TextView) findViewById(R.id.textView2);
				textView2.setVisibility(View.GONE);

				home_agency_listview = (ListView) findViewById(R.id.home_agency_list);
				home_agency_listview.setVisibility(View.VISIBLE);

				home_agency_listview
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Network is checked on each tap; without it, code 0 shows an
								// alert and the screen does not open.
								if (check_network.isNetworkAvailable(Home.this)) {
									// The adapter wraps this same LIST_AGENCY instance, so the
									// clicked position indexes it directly.
									String code = Constant.LIST_AGENCY.get(
											position).getAgency_code();
									Constant.print("HomeonItemClick code: "
											+ code);
									Intent intent = new Intent(Home.this,
											AlertHistory.class);
									intent.putExtra("AGENCY_CODE", code);
									intent.putExtra("AGENCY_NAME",
											Constant.LIST_AGENCY
													.get(position)
													.getAgency_name());
									startActivity(intent);
								} else {
									handler.sendEmptyMessage(0);
								}
							}
						});

				btn_registration = (Button) findViewById(R.id.btn_registration);
				btn_registration.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Home.this,
								Registration.class);
						startActivity(intent);

					}
				});
				if (adapter != null) {
					adapter = null;
				}
				// The new adapter wraps LIST_AGENCY itself, not a copy, so later in-place changes
				// appear after notifyDataSetChanged.
				adapter = new AgencyAdapter(Home.this, Constant.LIST_AGENCY);
				home_agency_listview.setAdapter(adapter);
				if (progress_dialog != null && progress_dialog.isShowing()) {
					progress_dialog.dismiss();
				}
			}
			if (msg.what == 2) {
				if (progress_dialog != null && progress_dialog.isShowing()) {
					progress_dialog.dismiss();
				}
				textView2 = (TextView) findViewById(R.id.textView2);
				textView2.setVisibility(View.VISIBLE);
			}
			if (msg.what == 3) {
				if (progress_dialog != null && progress_dialog.isShowing()) {
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.time_out));
			}
			// insertIntoDB runs on this thread after the block above has put the server list into
			// LIST_AGENCY, so it saves that list and then posts code 1 to show it.
			if (msg.what == 4) {
				insertIntoDB();
			}
		};
	};

	@Override
	protected void onStop() {
		// Disconnecting the client invalidates it.
		if (mLocationClient.isConnected()) {
			// Only a connected client is disconnected; onStart connects it again, so each visible
			// period gets a new connection.
			mLocationClient.disconnect();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connect the client.
		mLocationClient.connect();
	}

	/**
	 * Returns true only when the Play services check reports SUCCESS; any other result code, such
	 * as a missing or outdated install, gives false.
	 */
	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		boolean isConnected = false;
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			Constant.print("Google Play services is available.");
			isConnected = true;
		} else {
			Constant.print("Google Play services is not available.");
		}
		return isConnected;
	}

	/**
	 * Method to get current geo location.
	 */
	public void getLocation() {
		// Stores the location the same way onConnected does, behind the Play services check;
		// getLastLocation can give null when no fix is known, and then the stored values stay as
		// they were.
		if (servicesConnected()) {
			Location mCurrentLocation = mLocationClient.getLastLocation();
			if (mCurrentLocation != null) {
				Constant.print("mCurrentLocation: "
						+ mCurrentLocation.getLatitude() + ", "
						+ mCurrentLocation.getLongitude());
				// Setting latitude & longitude
				Constant.setLatitutePref(
						mCurrentLocation.getLatitude() + "", Home.this);
				Constant.setLongitutePref(
						mCurrentLocation.getLongitude() + "", Home.this);
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Runs once the connect from onStart completes; the last known location can be null, for
		// example before any fix, and then nothing is stored.
		Location mCurrentLocation = mLocationClient.getLastLocation();
		if (mCurrentLocation != null) {
			Constant.print("mCurrentLocation: "
					+ mCurrentLocation.getLatitude() + ", "
					+ mCurrentLocation.getLongitude());
			// Setting latitude & longitude
			Constant.setLatitutePref(mCurrentLocation.getLatitude()
					+ "", Home.this);
			// Coordinates are stored as strings made by concatenation, so a latitude of 12.5 is
			// stored as "12.5".
			Constant.setLongitutePref(mCurrentLocation.getLongitude()
					+ "", Home.this);
		} else {
			Constant.print("mCurrentLocation null ");
		}
	}

	@Override
	public void onDisconnected() {

	}

	/**
	 * Uses the C2DM register intent: the app extra is a PendingIntent that identifies this package
	 * to the push service, and sender is the sender id read from preferences.
	 */
	private void gcmRegistration() {
		String senderId = Constant.getSenderIdFromPref(Home.this);
		Constant.print("gcmRegistration senderid: " + senderId);
		Intent registrationIntent = new Intent(
				"com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra("app",
				PendingIntent.getBroadcast(Home.this, 0, new Intent(), 0));
		registrationIntent.putExtra(
				"sender",
				Constant.getSenderIdFromPref(Home.this));
		// The push service is another app; Android only starts a service by an explicit intent.
		registrationIntent.setPackage("com.google.android.gsf");
		startService(registrationIntent);

	}

	private void getAgenciesFromServer() {
		if (check_network.isNetworkAvailable(Home.this)) {
			// The dialog is shown before the worker starts and is dismissed by whichever code the
			// worker posts.
			progress_dialog.show();
			// The fetch fills a list of its own, which replaces the shown one when its code arrives.
			// If the fetch fails, it stays empty and code 2 shows the empty text.
			final ArrayList<AgencyBean> list = new ArrayList<AgencyBean>();

			new Thread() {
				public void run() {
					AgencyBean bean = null;
					Document doc = null;
					try {
						RequestResponseHandler parser = new RequestResponseHandler();
						InputStream inp = parser.getAgencies(Home.this);
						if (inp != null) {
							// The response is read line by line and joined without separators, so
							// line breaks are dropped before parsing.
							InputStreamReader is = new InputStreamReader(inp);
							StringBuilder sb = new StringBuilder();
							BufferedReader br = new BufferedReader(is);
							String read = br.readLine();
							while (read != null) {
								sb.append(read);
								read = br.readLine();
							}
							br.close();
							String formateString = sb.toString();
							// Escaped angle brackets are turned back into real ones before
							// parsing, so &lt;Agency&gt; becomes <Agency> and the DOM parser sees
							// it as an element; neither pattern holds regex metacharacters, so
							// replaceAll acts as a plain replace.
							formateString = formateString.replaceAll("&gt;", ">");
							formateString = formateString.replaceAll("&lt;","<");
							Constant.print("Home getAgenciesFromServer result formateString: "
											+ formateString);
							doc = parser.getDomElement(formateString);

							// Each Agency element gives one bean from its AgencyName, RingTone,
							// AgencyCode and isEnabled children; the constructor takes the code
							// first, then the name, the enabled flag and the ringtone.
							NodeList nl = doc.getElementsByTagName("Agency");
							// parsing agencies
							if (nl != null) {
								for (int i = 0; i < nl.getLength(); i++) {
									Element e = (Element) nl.item(i);
									String agencyName = parser.getValue(e,"AgencyName");
									String ringTone = parser.getValue(e,"RingTone");
									String agencyCode = parser.getValue(e,"AgencyCode");
									String isEnabled = parser.getValue(e,"isEnabled");
									bean = new AgencyBean(agencyCode,agencyName, isEnabled, ringTone);
									list.add(bean);
									Constant.print("Home getAgenciesFromServer bean added: "+ bean);
								}
							}
						} else {
							// A null stream posts the time_out alert; the list stays empty, so
							// code 2 follows below as well.
							handler.sendEmptyMessage(3);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					Constant.print("Home registered agencies from server: "
							+ list.size());
					// A non-empty result goes to code 4 to be saved and shown. An empty one, from
					// a failed fetch or a reply with no Agency elements, posts code 2, which
					// empties LIST_AGENCY and shows the empty text.
					if (list.size() > 0) {
						handler.obtainMessage(4, list).sendToTarget();
					} else if (list.size() == 0) {
						handler.obtainMessage(2, list).sendToTarget();
					}
				};

			}.start();
		} else {
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Shows one row per agency name; it keeps a reference to the list it is given, so getCount
	 * follows changes made to LIST_AGENCY.
	 */
	class AgencyAdapter extends BaseAdapter {
		AgencyBean bean;
		ArrayList<AgencyBean> agencyBean_list;
		Context context;

		public AgencyAdapter(Context ctx, ArrayList<AgencyBean> objects) {
			this.context = ctx;
			this.agencyBean_list = objects;
		}

		@Override
		public int getCount() {
			return agencyBean_list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the bean. Callers read LIST_AGENCY directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on each call and convertView is not reused; the context passed
			// in must be an Activity for this cast.
			LayoutInflater inflate = ((Activity) context).getLayoutInflater();
			View view = null;
			try {
				view = inflate.inflate(R.layout.home_agency_row, null);

				bean = agencyBean_list.get(position);

				TextView agencyName = (TextView) view
						.findViewById(R.id.agency_name);
				agencyName.setText(bean.getAgency_name());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

	}

	/**
	 * Runs on the main thread from code 4. The table is cleared first, so the stored agencies
	 * match LIST_AGENCY instead of being merged with old rows.
	 */
	private void insertIntoDB() {

		try {
			DBAdapter db = new DBAdapter(this);
			db.open();
			int deletedRow = db.deleteAllAgency();
			Constant.print("Deleted Agencies: " + deletedRow);

			for (int i = 0; i < Constant.LIST_AGENCY.size(); i++) {
				ContentValues cv = new ContentValues();
				cv.put("agency_code", Constant.LIST_AGENCY.get(i)
						.getAgency_code());
				cv.put("agency_name", Constant.LIST_AGENCY.get(i)
						.getAgency_name());
				cv.put("enable", Constant.LIST_AGENCY.get(i).getEnable());
				// Each saved agency starts with badges disabled and the system default
				// notification sound as its ringtone URI, whatever the server sent.
				cv.put("badges", Constant.BADGES_DISABLE);
				cv.put("ringtone", Constant.LIST_AGENCY.get(i).getRingtone());
				cv.put("ringtone_uri", "content://settings/system/notification_sound");

				long success = db.insertAgency(cv);
				Constant.print("Home insertIntoDB row: " + success);
			}
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Posted even after an exception, so the list is shown from LIST_AGENCY whether or not the
		// save worked.
		handler.sendEmptyMessage(1);
	}

	private void showAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * The database is opened here on the main thread; the worker reads it, posts its result and
	 * closes both the cursor and the database.
	 */
	private void getAgencyListFromDB() {
		Constant.print("Home getAgencyListFromDB");
		// The worker fills a list of its own, which replaces the shown one when its code arrives.
		final ArrayList<AgencyBean> list = new ArrayList<AgencyBean>();
		try {
			progress_dialog.show();
			DBAdapter db = new DBAdapter(this);
			db.open();

			new Thread() {
				public void run() {

					// The column indexes assume the cursor's order of code, name, enable, badges
					// and ringtone; rows become beans in cursor order.
					Cursor cursor = db.getAgencyList();
					AgencyBean bean;
					if (cursor.getCount() > 0) {
						Constant.print("Home getAgencyList cursor size: "
								+ cursor.getCount());
						cursor.moveToFirst();
						do {
							bean = new AgencyBean();

							bean.setAgency_code(cursor.getString(0));
							bean.setAgency_name(cursor.getString(1));
							bean.setEnable(cursor.getString(2));
							bean.setBadges(cursor.getString(3));
							bean.setRingtone(cursor.getString(4));
							list.add(bean);

							Constant.print("Home Constant.LIST_AGENCY bean: "
									+ bean);

						} while (cursor.moveToNext());
						Constant.print("Home getAgencyList Constant.LIST_AGENCY size: "
								+ list.size());
						// A non-empty list posts code 1, which replaces LIST_AGENCY and shows it;
						// an empty table posts code 2 with an empty list.
						handler.obtainMessage(1, list).sendToTarget();
					} else {
						Constant.print("Home getAgencyList cursor size 0");
						handler.obtainMessage(2, list).sendToTarget();
					}

					if (cursor != null) {
						cursor.close();
					}
					if (db != null) {
						db.close();
					}

				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
			// If opening the database throws, code 2 with the still-empty list shows the empty
			// text.
			handler.obtainMessage(2, list).sendToTarget();
		}
	}
}
