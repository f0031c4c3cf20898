/*
 * Lists notifications in one of two modes. With an agency code in the intent extras, it fetches
 * that agency's prior alerts as XML into the shared static Constant.LIST_ALERT_HISTORY. Without
 * one, it fetches every notification as a container, reverses it and merges in read/unread status
 * kept in the local database. Each fetch runs on a background thread that only fills data and
 * posts a numbered message. The main-thread handler then dismisses the progress dialog and either
 * attaches an adapter or shows an alert. Tapping a row while online opens NotificationDetail with
 * that row's id.
 */
package com.bravavia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravavia.beans.NotificationBean;
import com.bravavia.beans.NotificationInfo;
import com.bravavia.beans.NotificationListContainer;
import com.bravavia.connection.RequestResponseHandler;
import com.bravavia.connection.check_network;
import com.bravavia.constant.Constant;
import com.bravavia.database.DBAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AlertHistory extends Activity {

	private TextView alerthistory_heading;
	private ListView alert_history_listview;
	private String agency_code = "";
	private String agencyName = "";
	private ProgressDialog progress_dialog = null;
	private Bundle bundle = null;
	private RequestResponseHandler parser;
	private HistoryAdapter adapter;
	private AllAlertsAdapter allAlertAdapter;
	private ArrayList<NotificationInfo> listAllAlerts;
	private ListView all_alert_listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alerthistory);

		// The static list outlives this activity, and getHistoryFromServer only appends to it.
		// Without this clear, reopening the screen would show the previous visit's alerts plus
		// duplicates.
		if (Constant.LIST_ALERT_HISTORY.size() > 0) {
			Constant.print("AlertHistory Constant.LIST_ALERT_HISTORY clearing");
			Constant.LIST_ALERT_HISTORY.clear();
			Constant.print("AlertHistory Constant.LIST_ALERT_HISTORY AFTER clearing: "+ Constant.LIST_ALERT_HISTORY.size());
		}

		parser = new RequestResponseHandler();
		alert_history_listview = (ListView) findViewById(R.id.alert_history_listview);
		all_alert_listview = (ListView) findViewById(R.id.alert_all_listview);
		alerthistory_heading = (TextView) findViewById(R.id.alerthistory_heading);
		
		
		try {
			bundle = getIntent().getExtras();
		} catch (Exception e) {
			e.printStackTrace();
			bundle = null;
		}
		// Whether a bundle exists decides which list is hidden here. The fetch below is chosen by
		// whether agency_code is empty instead. Messages 2 and 5 set both visibilities again, so a
		// bundle without AGENCY_CODE still ends with the all-notifications list shown.
		if (bundle != null) {
			agency_code = bundle.getString("AGENCY_CODE");
			agencyName = bundle.getString("AGENCY_NAME");
			Constant.print("AlertHistory agency_code: " + agency_code);
			String heading = agencyName.concat(" > ").concat(
					getString(R.string.heading_alert_history));
			alerthistory_heading.setText(heading);
			all_alert_listview.setVisibility(View.GONE);
		} else {
			alerthistory_heading.setText("All Notifications");
			alert_history_listview.setVisibility(View.GONE);
		}

		// Returning false from onSearchRequested keeps the search key from opening search over the
		// dialog. Being non-cancelable, the dialog is closed only by the handler.
		progress_dialog = new ProgressDialog(this) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		progress_dialog.setMessage(getString(R.string.please_wait));
		progress_dialog.setCancelable(false);

		if (!TextUtils.isEmpty(agency_code)) {
			getHistoryFromServer();
		} else {
			getAllNotificationsFromServer();
		}
		alert_history_listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long iid) {
				// The row position indexes Constant.LIST_ALERT_HISTORY directly, which is valid
				// because HistoryAdapter renders that same list in the same order.
				if (check_network.isNetworkAvailable(AlertHistory.this)) {
					String id = Constant.LIST_ALERT_HISTORY.get(position)
							.getNotificationId();
					Intent intent = new Intent(AlertHistory.this,
							NotificationDetail.class);
					// If a NotificationDetail is already in the task, the activities above it are
					// cleared and it receives this intent.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("ID", id);
					intent.putExtra("AGENCY_ID", agency_code);
					intent.putExtra("FROM", "AlertHistory");
					Constant.print("AlertHistory list click title :"
							+ Constant.LIST_ALERT_HISTORY.get(position)
									.getTitle() + ", INFO: "
							+ Constant.LIST_ALERT_HISTORY.get(position)
									.getDescription() + ", time: "
							+ Constant.LIST_ALERT_HISTORY.get(position)
									.getTime());
					AlertHistory.this.startActivity(intent);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		});

		all_alert_listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (check_network.isNetworkAvailable(AlertHistory.this)) {
					// Positions match listAllAlerts as rendered, which is the reversed server
					// order.
					NotificationInfo bean = listAllAlerts.get(position);
					String noti_id = bean.getNotificationId();
					TextView title = (TextView) view
							.findViewById(R.id.alert_history_row_msg);
					// The row is unbolded now, without waiting for a rebind. Setting the bean's
					// status to read below keeps getView from bolding it again when the row is
					// re-created.
					title.setTypeface(null, Typeface.NORMAL);
					// A database failure is only logged and the detail screen still opens. In that
					// case the bean keeps its old status, so the row is bold again after the next
					// rebind.
					try {
						DBAdapter db = new DBAdapter(AlertHistory.this);
						db.open();
						db.updateNotificationStatus(noti_id, Constant.STATUS_READ);
						bean.setStatus(Constant.STATUS_READ);
						db.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

					Log.e("all_alert_listview", "setOnItemClickListener "
							+ position);
					Intent intent = new Intent(AlertHistory.this,
							NotificationDetail.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("ID", noti_id);
					intent.putExtra("FROM", "AlertHistory");
					Constant.print("AlertHistory list click item :" + noti_id);
					AlertHistory.this.startActivity(intent);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		});

	}

	/**
	 * Message codes: 0 no network, 1 no response (time out), 2 agency history ready, 3 agency
	 * history empty, 4 unsuccessful reply or parse failure, 5 all-notifications list ready, 6
	 * all-notifications list empty. Every branch dismisses the progress dialog first, since the
	 * dialog cannot be cancelled by the user.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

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
				// UI Update after parsing
				if (progress_dialog != null && progress_dialog.isShowing()) {
					progress_dialog.dismiss();
				}
				all_alert_listview.setVisibility(View.GONE);
				alert_history_listview.setVisibility(View.VISIBLE);
				// A new adapter is created each time, but it holds no copy of the data; getCount
				// and getView read the static list when the list draws.
				adapter = null;
				adapter = new HistoryAdapter(AlertHistory.this);
				alert_history_listview.setAdapter(adapter);

			}
			if (msg.what == 3) {
				if (progress_dialog != null && progress_dialog.isShowing()) {
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.no_prior_alerts));
			}
			if (msg.what == 4) {
				if (progress_dialog != null && progress_dialog.isShowing()) {
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.unexpected_error_msg));
			}
			if (msg.what == 5) {
				if (progress_dialog != null && progress_dialog.isShowing()) {
					progress_dialog.dismiss();
				}
				// The all-notifications list is shown and the history list hidden whatever the
				// bundle decided in onCreate.
				alert_history_listview.setVisibility(View.GONE);
				allAlertAdapter = null;
				allAlertAdapter = new AllAlertsAdapter(AlertHistory.this);
				all_alert_listview.setAdapter(allAlertAdapter);
				all_alert_listview.setVisibility(View.VISIBLE);
			}
			if (msg.what == 6) {
				if (progress_dialog != null && progress_dialog.isShowing()) {
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.alert_not_available));
			}
		};
	};

	// to get all notifications list
	private void getAllNotificationsFromServer() {

		// The progress dialog is shown on the calling thread, and the worker only reaches the UI
		// through handler messages.
		if (check_network.isNetworkAvailable(AlertHistory.this)) {
			progress_dialog.show();
			new Thread() {
				public void run() {
					try {
						NotificationListContainer obj = parser
								.getAllNotifications(AlertHistory.this, "");
						if (obj != null) {
							if (obj.getSuccess().equalsIgnoreCase("1")) {

								if (obj.getAllNotificationlist().size() > 0) {
									// The list is created only for a non-empty result, so an empty
									// reply on a first load leaves it null and leads to message 6.
									listAllAlerts = new ArrayList<NotificationInfo>();
									listAllAlerts.clear();
									listAllAlerts.addAll(obj
											.getAllNotificationlist());
									// The server order is flipped for display; for example, [A, B,
									// C] is shown as C, B, A.
									Collections.reverse(listAllAlerts);
								}
							} else {
								handler.sendEmptyMessage(4);
							}
						} else {
							handler.sendEmptyMessage(1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// This check runs even after an exception above was swallowed, so the outcome
					// depends only on whether listAllAlerts holds items.
					if (listAllAlerts != null && listAllAlerts.size() > 0) {
						Constant.print("AlertHistory listAllAlerts list size: "+ listAllAlerts.size());
						DBAdapter db = null;
						try {
							db = new DBAdapter(AlertHistory.this);
							db.open();
							for (int i = 0; i < listAllAlerts.size(); i++) {
								NotificationInfo bean = listAllAlerts.get(i);

								// Known ids take their stored status. Unknown ids are recorded as
								// unread in the database, but the bean keeps the status it arrived
								// with, so bolding of a first-seen row depends on the server's
								// value.
								if (db.isNotificationStatusInDB(bean
										.getNotificationId())) {
									String id = bean.getNotificationId();
									String status = db.getNotificationStatus(id);
									bean.setStatus(status);
								} else {
									db.insertNotificationStatus(
											bean.getNotificationId(), Constant.STATUS_UNREAD);
								}
							}
						} catch (SQLException e) {
							e.printStackTrace();
						} finally {
							try {
								if (db != null) {
									db.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// This is posted even if the database step failed; in that case the rows
						// show the statuses that came from the server.
						handler.sendEmptyMessage(5);
					} else {
						Constant.print("AlertHistory listAllAlerts list size: 0 ");
						handler.sendEmptyMessage(6);
					}
				};
			}.start();
		} else {
			handler.sendEmptyMessage(0);
		}

	}

	private void getHistoryFromServer() {
		// The reply is read as one string, unescaped so that tags sent as escaped text become real
		// elements, parsed into a DOM, and each GetNotification element is added to the static
		// list as a NotificationBean.
		if (check_network.isNetworkAvailable(AlertHistory.this)) {
			progress_dialog.show();
			new Thread() {
				public void run() {
					try {
						InputStream inp = parser.getPriorAlerts(Constant
								.getDeviceIdFromPref(AlertHistory.this),
								agency_code, "2");
						if (inp != null) {
							Constant.print("AlertHistory is not null");
							InputStreamReader is = new InputStreamReader(inp);
							StringBuilder sb = new StringBuilder();

							BufferedReader br = new BufferedReader(is);
							// readLine strips line terminators and none are appended back, so the
							// lines of the reply are joined directly.
							String read = br.readLine();
							while (read != null) {
								sb.append(read);
								read = br.readLine();
							}
							br.close();
							String formateString = sb.toString();
							// Only these two entities are unescaped; for example, "&lt;Title&gt;"
							// becomes "<Title>", while any other entity stays as it is.
							formateString = formateString.replaceAll("&gt;",
									">");
							formateString = formateString.replaceAll("&lt;",
									"<");
							Constant.print("AlertHistory getHistoryFromServe result formateString: "
									+ formateString);

							Document doc = parser
									.getDomElement(formateString);
							NodeList nl = doc
									.getElementsByTagName("GetNotification");
							if (nl != null) {
								for (int i = 0; i < nl.getLength(); i++) {
									Element e = (Element) nl.item(i);
									String noti_id = parser.getValue(e,
											"AlertID");
									// An AlertID of "0" ends the loop, so any elements after it
									// are ignored.
									if (noti_id.equals("0")) {
										break;
									}
									String title = parser.getValue(e, "Title");
									String desc = parser.getValue(e,
											"Description");
									String time = parser.getValue(e, "Time");
									NotificationBean bean = new NotificationBean(
											noti_id, title, desc, time);
									// This appends to the shared static list, which is why
									// onCreate clears it before the fetch starts.
									Constant.LIST_ALERT_HISTORY.add(bean);
									Constant.print("AlertHistory getHistoryFromServe bean added: "
											+ bean);
								}

							}

						} else {
							handler.sendEmptyMessage(1);
							// The return keeps the size check below from also posting message 3.
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Stream, parse and lookup errors are reported as message 4, and the size
						// check is skipped.
						handler.sendEmptyMessage(4);
						return;
					}
					Constant.print("AlertHistory getHistoryFromServe list size: "
							+ Constant.LIST_ALERT_HISTORY.size());
					// Decided by list size once the reply was read; a missing or unreadable reply
					// has sent its own code above.
					if (Constant.LIST_ALERT_HISTORY.size() > 0) {
						handler.sendEmptyMessage(2);
					} else {
						handler.sendEmptyMessage(3);
					}
				};
			}.start();
		} else {
			handler.sendEmptyMessage(0);
		}

	}

	/**
	 * Only the no-prior-alerts message closes the activity when OK is pressed. Every other alert
	 * leaves the user on this screen.
	 */
	private void showAlert(final String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						dialog.cancel();
						if (msg.contains(getString(R.string.no_prior_alerts))) {
							finish();
						}
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Renders the static Constant.LIST_ALERT_HISTORY live. getItem and getItemId both return the
	 * position itself, not the bean.
	 */
	class HistoryAdapter extends BaseAdapter {
		Context con;
		NotificationBean bean;

		public HistoryAdapter(Context con) {
			Constant.print("AlertHistory HistoryAdapter");
			this.con = con;

		}

		@Override
		public int getCount() {
			return Constant.LIST_ALERT_HISTORY.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Constant.print("AlertHistory getView");
			LayoutInflater inflate = ((Activity) con).getLayoutInflater();
			View view = null;
			try {
				// A new row is inflated on every call and convertView is not reused, so no state
				// carries over from a previous row.
				view = inflate.inflate(R.layout.alert_history_row, null);
				bean = Constant.LIST_ALERT_HISTORY.get(position);

				TextView title = (TextView) view
						.findViewById(R.id.alert_history_row_msg);
				title.setText(bean.getTitle());
				String dateTime = bean.getTime();
				Constant.print("Date from server: " + dateTime);
				// The server time string is turned into display text by Constant.getFormatedDate.
				String displayDate = Constant.getFormatedDate(
						AlertHistory.this, dateTime);
				TextView time_textView = (TextView) view
						.findViewById(R.id.time_textView);
				time_textView.setText(displayDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	/**
	 * Used only after message 5, which is sent only when listAllAlerts is non-null and non-empty,
	 * so getCount can call size() directly.
	 */
	private class AllAlertsAdapter extends BaseAdapter {

		NotificationInfo info;
		Context ctx;

		public AllAlertsAdapter(Context ctx) {
			super();
			this.ctx = ctx;
		}

		@Override
		public int getCount() {
			return listAllAlerts.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Constant.print("AlertHistory getView");
			LayoutInflater inflate = ((Activity) ctx).getLayoutInflater();
			View view = null;
			try {
				view = inflate.inflate(R.layout.alert_history_row, null);
				info = listAllAlerts.get(position);

				TextView title = (TextView) view
						.findViewById(R.id.alert_history_row_msg);

				// An empty title leaves the row text as the layout defines it.
				if (!TextUtils.isEmpty(info.getNotificationTitle())) {
					title.setText(info.getNotificationTitle());
				}
				// Only a status equal to STATUS_UNREAD, ignoring case, makes the row bold. Any
				// other status keeps the freshly inflated typeface, so no explicit reset is needed
				// for read rows.
				if (!TextUtils.isEmpty(info.getStatus())) {
					if (info.getStatus().equalsIgnoreCase(Constant.STATUS_UNREAD)) {
						title.setTypeface(null, Typeface.BOLD);
					}
				} else {
					title.setTypeface(null, Typeface.NORMAL);
				}

				String dateTime = info.getDate();
				Constant.print("Date from server: " + dateTime);
				String displayDate = Constant.getFormatedDate(
						AlertHistory.this, dateTime);
				TextView time_textView = (TextView) view
						.findViewById(R.id.time_textView);
				time_textView.setText(displayDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}
}
