/*
 * Shows the locally stored agencies in an expandable list, one group per agency whose single child
 * row holds an enable checkbox, a ringtone name and an unsubscribe button, plus a global
 * notification on/off image. The list is read from the database on a worker thread and handed to
 * the Handler, which swaps it into SettingAgencyList on the UI thread. Each user action checks the
 * network, shows the progress dialog and starts a worker that calls a RequestResponseHandler
 * method; on a "1" result it updates the database, then posts a numbered message that the Handler
 * turns into an alert or a UI rollback. A click stores the row it came from in shared fields
 * (setting_bean, cb, isEnabled, the sound view, previous_toneName), and the later worker,
 * onActivityResult and Handler read those fields.
 */
package com.bravavia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.beans.AgencyBean;
import com.bravavia.connection.RequestResponseHandler;
import com.bravavia.connection.check_network;
import com.bravavia.constant.Constant;
import com.bravavia.database.DBAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint("HandlerLeak")
public class Setting extends Activity{

	private DisplayMetrics metrics;
	private ExpandableListView expList;
	private int width;
	/**
	 * One bean per group, indexed by groupPosition; the adapter reads it directly, so it must
	 * exist before any message arrives.
	 */
	private ArrayList<AgencyBean> SettingAgencyList;
	private SettingAdapter adapter;
	/**
	 * Agency of the row last clicked; updateStatusInDB and onActivityResult act on it, not on a
	 * parameter.
	 */
	private AgencyBean setting_bean;
	private RequestResponseHandler parser ;
	private ProgressDialog progress_dialog = null;
	/**
	 * Checkbox of the row last clicked; message 6 resets it when the server refuses the change.
	 */
	private CheckBox cb = null;
	/**
	 * isEnabled is the enable value last requested; final_ringtone is the title of the newly
	 * picked tone, sent to the server and stored in the "ringtone" column.
	 */
	private String isEnabled,final_ringtone = "";
	private String final_ringtone_uri = "";
	/**
	 * Sound name view of the row last tapped; updated after a stored ringtone change or reset by
	 * message 7.
	 */
	private TextView setting_child_row_sound_textview;
	/**
	 * Tone name shown before the picker opened; compared with the new title and restored on
	 * failure.
	 */
	private String previous_toneName = "";
	private TextView setting_textView2;
	private ImageView on_off_imageView =  null;
	/**
	 * Current notification state; flipped on the worker only after the server answers "1", then
	 * read by message 10.
	 */
	private boolean isNotificationOn = true;

	/**
	 * Message codes: 0 no network, 1 list loaded, 2 list empty, 3 update stored, 4 and 5
	 * unsubscribe success or failure, 6 status failure, 7 ringtone failure, 8 null response (time
	 * out), 9 and 11 unexpected error, 10 notification toggled. Nearly every branch dismisses the
	 * progress dialog first.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{

		@SuppressLint("HandlerLeak")
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg)
		{
			// A reload's list comes as obj and replaces SettingAgencyList here, so the list that
			// the adapter shows only changes on this thread.
			if(msg.obj != null)
			{
				SettingAgencyList.clear();
				SettingAgencyList.addAll((ArrayList<AgencyBean>) msg.obj);
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			if(msg.what == 0)
			{				
				if (progress_dialog != null && progress_dialog.isShowing())
				{
					progress_dialog.dismiss();
				}

				// Sent by every network action when check_network reports no connection, before
				// any thread starts.
				showAlert(getString(R.string.net_off));
			}
			if(msg.what == 1)
			{
				// A new adapter is built on every load, including the reload after an unsubscribe,
				// so the list is rebuilt from scratch.
				expList.setVisibility(ExpandableListView.VISIBLE);
				adapter  = new SettingAdapter(Setting.this);
				expList.setAdapter(adapter);
				if (progress_dialog != null && progress_dialog.isShowing())
				{
					progress_dialog.dismiss();
				}
			}
			if(msg.what == 2)
			{
				if (progress_dialog != null && progress_dialog.isShowing())
				{
					progress_dialog.dismiss();
				}
				// An empty result hides the list and shows the placeholder text instead; this also
				// happens when an unsubscribe removes the last agency.
				if(expList.getVisibility() == ExpandableListView.VISIBLE)
				{
					expList.setVisibility(ExpandableListView.GONE);
				}
				setting_textView2 = (TextView)findViewById(R.id.setting_textView2);
				setting_textView2.setVisibility(View.VISIBLE);

			}
			if(msg.what == 3)
			{
				if (progress_dialog != null && progress_dialog.isShowing())
				{
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.settings_update_success));
			}
			if(msg.what == 4)
			{
				if (progress_dialog != null && progress_dialog.isShowing())
				{
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.agency_usubscribe_success));
				// Reloads from the database, which shows the dialog again and ends in message 1 or
				// 2.
				getAgencyListFromDB();
			}
			if(msg.what == 5)
			{
				if (progress_dialog != null && progress_dialog.isShowing())
				{
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.agency_usubscribe_failed));
			}
			if(msg.what == 6)
			{
				if (progress_dialog != null && progress_dialog.isShowing())
				{
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.settings_update_failed));
				// Reverts both the checkbox and isEnabled to the state before the click. Example:
				// the user checks the box, isEnabled becomes AGENCY_ENABLE, the server refuses,
				// and the box is unchecked again with isEnabled set to AGENCY_DISABLE. The bean
				// was not changed because updateStatusInDB never ran.
				if(isEnabled.equalsIgnoreCase(Constant.AGENCY_ENABLE))
				{
					cb.setChecked(false);
					isEnabled = Constant.AGENCY_DISABLE;
				}
				else
				{
					cb.setChecked(true);
					isEnabled = Constant.AGENCY_ENABLE;
				}
			}
			if(msg.what == 7)
			{
				if (progress_dialog != null && progress_dialog.isShowing())
				{
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.settings_update_failed));
				// Puts back the name the row showed before the picker opened.
				setting_child_row_sound_textview.setText(previous_toneName);
			}

			if(msg.what == 8)
			{
				if (progress_dialog != null && progress_dialog.isShowing())
				{
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.time_out));
			}

			if(msg.what == 9)
			{
				if (progress_dialog != null && progress_dialog.isShowing())
				{
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.unexpected_error_msg));
			}
			
			if(msg.what == 10)
			{
				if (progress_dialog != null && progress_dialog.isShowing())
				{
					progress_dialog.dismiss();
				}
				// isNotificationOn already holds the new state here, so the image and the stored
				// preference follow it.
				if(isNotificationOn)
				{
					on_off_imageView.setImageResource(R.drawable.btn_on);		
					Constant.setOnOffNotificationPref(Constant.NOTIFICATION_ON, Setting.this);
					showAlert(getString(R.string.notification_on_success));
				}
				else
				{
					on_off_imageView.setImageResource(R.drawable.btn_off);
					Constant.setOnOffNotificationPref(Constant.NOTIFICATION_OFF, Setting.this);
					showAlert(getString(R.string.notification_off_success));
				}
			}
			
			if(msg.what == 11)
			{
				if (progress_dialog != null && progress_dialog.isShowing())
				{
					progress_dialog.dismiss();
				}
				showAlert(getString(R.string.unexpected_error_msg));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);

		on_off_imageView = (ImageView)findViewById(R.id.on_off_imageView);
		
		// Any stored value other than NOTIFICATION_ON counts as off.
		if(Constant.getOnOffNotificationFromPref(this).equalsIgnoreCase(Constant.NOTIFICATION_ON))
		{
			on_off_imageView.setImageResource(R.drawable.btn_on);
			isNotificationOn = true;
		}
		else
		{
			on_off_imageView.setImageResource(R.drawable.btn_off);
			isNotificationOn = false;
			
		}
		
		on_off_imageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enableDisableNotification();
			}
		});
		
		expList = (ExpandableListView)findViewById(R.id.settings_expandableListView);

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		// Places the group indicator between 100 dp and 10 dp from the right edge. Example: width
		// 1080 px at density 3 gives bounds 780 to 1050.
		expList.setIndicatorBounds(width-getPixelsFromDips(100), width-getPixelsFromDips(10));

		expList.setOnGroupExpandListener(new OnGroupExpandListener()
		{
			@Override
			public void onGroupExpand(int groupPosition) {
				Log.e("onGroupExpand", "onGroupExpand");
			}
		});
		expList.setOnGroupCollapseListener(new OnGroupCollapseListener()
		{
			@Override
			public void onGroupCollapse(int groupPosition) {				
			}
		});

		expList.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				return false;
			}
		});

		parser = new RequestResponseHandler();

		// Built on the parent activity's context, as the exit dialog is; returning false from
		// onSearchRequested keeps the search key from acting while the non-cancelable dialog
		// shows.
		progress_dialog = new ProgressDialog(getParent()){
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		progress_dialog.setCancelable(false);
		progress_dialog.setMessage(getString(R.string.please_wait));
		// Must be created before the load, since the Handler clears and refills this list.
		SettingAgencyList = new ArrayList<AgencyBean>();
		getAgencyListFromDB();
	}

	@Override
	public void onBackPressed() {

		// Asks for confirmation before finishing; only "Yes" finishes the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setMessage("Do you want to exit?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				Setting.this.finish();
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

	@Override
	protected void onResume() {

		super.onResume();
		Constant.print("Setting onResume");
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		Constant.print("Setting onDestroy");
		// Collapses every group when the activity is destroyed, one call per agency.
		if(adapter != null && adapter.getGroupCount()>0)
		{
			Constant.print("Setting onDestroy collapseGroup");
			int count = adapter.getGroupCount();
			for (int i = 0; i < count; i++)
			{
				expList.collapseGroup(i);
			}
		}
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating. Example: 100 dips at density
	 * 1.5 gives 150.5, returned as 150.
	 */
	public int getPixelsFromDips(float dips)
	{
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (dips * scale + 0.5f);
	}

	private void getAgencyListFromDB()
	{
		Constant.print("Setting getAgencyListFromDB");			
		// The worker fills a list of its own, which replaces SettingAgencyList when message 1 or 2
		// arrives. The adapter is created only when message 1 arrives.
		final ArrayList<AgencyBean> list = new ArrayList<AgencyBean>();

		try
		{
			progress_dialog.show();
			final DBAdapter db = new DBAdapter(this);
			db.open();
			new Thread() {
				public void run() {
					// Columns are read by position: 0 code, 1 name, 2 enable, 3 badges, 4
					// ringtone; the query's column order must match.
					Cursor cursor = db.getAgencyList();

					if(cursor.getCount() > 0)
					{
						Constant.print("Setting getAgencyList cursor size: "+cursor.getCount());
						cursor.moveToFirst();
						do
						{
							AgencyBean bean = new AgencyBean();
							bean.setAgency_code(cursor.getString(0));
							bean.setAgency_name(cursor.getString(1));
							bean.setEnable(cursor.getString(2));
							bean.setBadges(cursor.getString(3));
							bean.setRingtone(cursor.getString(4));

							list.add(bean);
							Constant.print("Setting SettingAgencyList bean: "+bean);
						}while(cursor.moveToNext());
						Constant.print("Setting getAgencyList SettingAgencyList size: "+list.size());
						// The progress dialog shown above is dismissed only by message 1 or 2.
						handler.obtainMessage(1, list).sendToTarget();
					}
					else
					{
						Constant.print("Setting getAgencyList cursor size 0");	
						handler.obtainMessage(2, list).sendToTarget();
					}

					if(cursor!= null)
					{
						cursor.close();
					}

					// The database opened on the UI thread is closed here on the worker after the
					// cursor is read.
					if(db != null)
					{
						db.close();
					}
				};
			}.start();

		}
		catch(Exception e)
		{
			e.printStackTrace();
			// A failure before the thread starts reports an empty list, so the placeholder text
			// shows.
			handler.obtainMessage(2, list).sendToTarget();
		}	
	}

	/**
	 * Exactly one child per group; getChild and getGroup return null, and both views read
	 * SettingAgencyList by groupPosition.
	 */
	class SettingAdapter extends BaseExpandableListAdapter 
	{
		Context context;

		public SettingAdapter(Context context)
		{
			this.context = context;		
			Constant.print("SettingAdapter");
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {

			Constant.print("Setting getChildView");

			if(convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);                 
				convertView = inflater.inflate(R.layout.setting_child_row, null);  
			}
			// The row's bean and views stay in locals. A click points the activity fields (bean,
			// checkbox, enable flag, ringtone view and name) at its own row, and the requests,
			// onActivityResult and messages 6 and 7 read those fields.
			final AgencyBean bean = SettingAgencyList.get(groupPosition);
			final CheckBox checkBox =(CheckBox)convertView.findViewById(R.id.setting_evcheckBox);
			// Compared case-insensitively with AGENCY_ENABLE; any other value, such as
			// AGENCY_DISABLE, leaves the box unchecked.
			if(bean.getEnable().equalsIgnoreCase(Constant.AGENCY_ENABLE))
			{
				checkBox.setChecked(true);
			}
			else
			{
				checkBox.setChecked(false);
			}

			// Listeners are reset on every bind, so a recycled view always refers to the bean it
			// currently shows.
			checkBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					setting_bean = bean;
					cb = checkBox;
					// The checkbox has already toggled when onClick runs, so isChecked is the
					// requested new state.
					if(((CheckBox) v).isChecked())	
					{
						Constant.print("setting enable selected");					
						isEnabled = Constant.AGENCY_ENABLE;
						setAgencyStatus(isEnabled,setting_bean.getAgency_code());					
					}
					else 
					{	
						Constant.print("setting disable selected");
						isEnabled = Constant.AGENCY_DISABLE;
						setAgencyStatus(isEnabled,setting_bean.getAgency_code());						
					}
				}
			});


			final TextView soundView = (TextView)convertView.findViewById(R.id.setting_child_row_sound_textview);
			// An empty stored title shows as empty, not as the name a recycled view still holds.
			soundView.setText(bean.getRingtone());
			Constant.print("setting_child_row_sound_textview :"+bean.getRingtone());
			soundView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Constant.print("Setting setting_child_row_sound_textview clicked");
					setting_bean = bean;
					// isEnabled is set to the bean's own value so that updateStatusInDB, which
					// writes it back to the bean, leaves the enable state unchanged.
					isEnabled = bean.getEnable();
					setting_child_row_sound_textview = soundView;
					previous_toneName = bean.getRingtone();
					Intent intent = new Intent(Setting.this,RingtonePrefence.class);
					// The choice is not read from the result intent; onActivityResult takes it
					// from shared preferences.
					startActivityForResult(intent, 100);					
				}
			});

			Button unsub_btn = (Button)convertView.findViewById(R.id.setting_unsub_btn);
			unsub_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Nothing is sent until the user confirms with "Yes".
					AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
					builder.setMessage(getString(R.string.agency_delete_alert_msg))
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							deleteAgencyFromServer(bean.getAgency_code());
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
			});

			return convertView;

		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			// Group count follows the list size, so the list may only change together with a
			// notify or a new adapter.
			return SettingAgencyList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are positions and hasStableIds is false, so ids change when an agency is
			// removed.
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {


			Constant.print("Setting getGroupView position: "+groupPosition);

			if(convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);                 
				convertView = inflater.inflate(R.layout.setting_group_row, null);  
			}

			ImageView setting_collapse_icon = (ImageView)convertView.findViewById(R.id.setting_collapse_icon);
			TextView agencyGroupName = (TextView)convertView.findViewById(R.id.setting_agency_name);
			AgencyBean bean = SettingAgencyList.get(groupPosition);
			agencyGroupName.setText(bean.getAgency_name());

			// Minus icon when expanded, plus when collapsed.
			if(isExpanded)
			{
				setting_collapse_icon.setImageResource(R.drawable.round_minus);				
			}
			else
			{
				setting_collapse_icon.setImageResource(R.drawable.round_plus);
			}

			return convertView;

		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Sends the device id, requested status and agency code. A "1" result stores the status
	 * locally (message 3), any other result or an exception gives 6, and a null stream gives 8.
	 */
	private void setAgencyStatus(final String agencyStatus , final String agency_code)
	{
		if(check_network.isNetworkAvailable(this))
		{
			progress_dialog.show();
			new Thread() {
				@Override
				public void run() {
					try {
						Constant.print("Setting setAgencyStatus--------");

						InputStream in = parser.getSetAgencyStatusResponse
								(Constant.getDeviceIdFromPref(Setting.this),agencyStatus ,agency_code);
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
							// The response carries its XML escaped. &gt; and &lt; are turned back
							// into angle brackets before parsing. Lines are joined without
							// separators.
							String formateString = sb.toString().replaceAll(
									"&gt;", ">").replaceAll("&lt;", "<");
							Constant.print("SetAgencyStatusResponse result: " + formateString);
							Document doc = null;
							Element e;
							String re;
							doc = parser.getDomElement(formateString);
							doc.getDocumentElement().normalize();
							NodeList nl = doc.getElementsByTagName("SetAgencyStatus");
							if (nl != null) {
								e = (Element) nl.item(0);
								re = parser.getValue(e, "Result");
								Constant.print("SetAgencyStatusResult: " + re);
								// On success the local update runs on this worker thread;
								// updateStatusInDB sends message 3 itself.
								if(re.equalsIgnoreCase("1"))
								{
									updateStatusInDB(false);
								}
								else
								{
									handler.sendEmptyMessage(6);
								}
							} 
							else
							{
								handler.sendEmptyMessage(6);
							}
						} else {
							Constant.print("Setting getSetAgencyStatusResponse in null");
							// A null stream is reported as a time out, leaving the checkbox in its
							// clicked state.
							handler.sendEmptyMessage(8);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Parse errors, a missing element or a null result all end here and roll
						// the checkbox back.
						handler.sendEmptyMessage(6);
					}
				};
			}.start();
		}
		else
		{
			handler.sendEmptyMessage(0);
		}		
	}

	/**
	 * Runs on a worker thread. With isRingtone it writes the ringtone title and URI, otherwise the
	 * enable column, always keyed by setting_bean's agency code. Message 3 follows in every case,
	 * including a zero-row update or a caught exception.
	 */
	private void updateStatusInDB(boolean isRingtone)
	{
		try
		{	
			DBAdapter db = new DBAdapter(Setting.this);
			db.open();
			// Keeps the in-memory bean in step with what is written, so a rebind shows the new
			// state.
			setting_bean.setEnable(isEnabled);
			ContentValues cv = new ContentValues();

			if(isRingtone)
			{
				cv.put("ringtone", final_ringtone);
				cv.put("ringtone_uri", final_ringtone_uri);
				Constant.print("Setting ringtone: "+final_ringtone);
				Constant.print("Setting ringtone_uri: "+final_ringtone_uri);
			}
			else
			{
				cv.put("enable", isEnabled);
			}

			int result = db.updateAgency(setting_bean.getAgency_code(), cv);
			if(result > 0)
			{
				Constant.print("Setting updateAgencyStauts success: "+ result);
				if(isRingtone)
				{
					// The view belongs to the UI thread, so the row's text is updated through
					// runOnUiThread only after at least one row changed.
					this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Constant.print("Setting runOnUiThread");
							setting_bean.setRingtone(final_ringtone);
							setting_child_row_sound_textview.setText("");
							setting_child_row_sound_textview.setText(setting_bean.getRingtone());
							Constant.print("Setting runOnUiThread end");							
						}

					});
				}
			}
			else
			{
				Constant.print("Setting updateAgencyStauts fail: "+ result);
			}
			db.close();				
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		handler.sendEmptyMessage(3);
	}

	/**
	 * Sends final_ringtone with badges disabled for the given agency. A "1" result stores title
	 * and URI via updateStatusInDB(true); other results and exceptions give 7, a null stream 8.
	 */
	private void setRingtoneOnServer(final String agency_code) 
	{
		if(check_network.isNetworkAvailable(this))
		{
			progress_dialog.show();
			new Thread() 
			{
				@Override
				public void run() 
				{
					try
					{
						InputStream in = parser.getSetAlertSettingResponse(Constant.getDeviceIdFromPref(Setting.this), 
								Constant.BADGES_DISABLE, final_ringtone, agency_code);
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
							Constant.print("getSetAlertSettingResponse result: " + formateString);
							Document doc = null;
							Element e;		
							doc = parser.getDomElement(formateString);
							doc.getDocumentElement().normalize();
							// Only the first SetAlertSettings element is read; if none is present
							// the lookup fails and the catch sends 7.
							e = (Element) doc.getElementsByTagName("SetAlertSettings").item(0);
							String re = parser.getValue(e,"Result");
							Constant.print("Setting ringtone setRingtoneOnServer: "+re);
							if(re.equalsIgnoreCase("1"))
							{
								updateStatusInDB(true);
							}
							else 
							{
								handler.sendEmptyMessage(7);
							}
						}
						else
						{
							Constant.print("Setting setRingtoneOnServer in null");
							handler.sendEmptyMessage(8);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						handler.sendEmptyMessage(7);
					}
				}
			}.start();
		}
		else
		{
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Asks the server to remove the agency's subscription for this device; the outcome is reported
	 * through message 4, 5 or 8.
	 */
	private void deleteAgencyFromServer(final String agency_code)
	{
		if(check_network.isNetworkAvailable(this))
		{
			progress_dialog.show();			
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						InputStream in = parser.getDeleteAgencyResponse(Constant.getDeviceIdFromPref(Setting.this), agency_code);
						if (in != null)
						{
							InputStreamReader is = new InputStreamReader(in);
							StringBuilder sb = new StringBuilder();
							BufferedReader br = new BufferedReader(is);
							String read = br.readLine();
							while (read != null) 
							{
								sb.append(read);
								read = br.readLine();
							}
							br.close();
							String formateString = sb.toString().replaceAll(
									"&gt;", ">").replaceAll("&lt;", "<");
							Constant.print("deleteAgencyFromServer result: " + formateString);
							Document doc = null;
							Element e;		
							doc = parser.getDomElement(formateString);
							doc.getDocumentElement().normalize();
							e = (Element) doc.getElementsByTagName("DeleteAgency").item(0);
							String re = parser.getValue(e,"Result");
							Constant.print("DeleteAgencyResult: "+re);
							if(re.equalsIgnoreCase("1"))
							{
								// The local row is removed only after the server confirms with
								// "1". Message 4 is sent only if that delete removed at least one
								// row, else 5.
								boolean result = deleteAgencyFromDB(agency_code);
								if(result)
								{
									Constant.print("Setting deleteAgencyFromDB success");
									handler.sendEmptyMessage(4);
								}
								else
								{
									Constant.print("Setting deleteAgencyFromDB fail");
									handler.sendEmptyMessage(5);
								}
							}
							else 
							{
								handler.sendEmptyMessage(5);
							}
						}
						else
						{
							// A null stream counts as a time out, and the row is kept.
							handler.sendEmptyMessage(8);
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						// Any parse or read error counts as a failed unsubscribe.
						handler.sendEmptyMessage(5);
					}
				}		
			}.start();
		}
		else
		{
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Called on the worker thread. Returns true only when at least one row was deleted; an
	 * exception leaves the result false.
	 */
	private boolean deleteAgencyFromDB(String agency_code)
	{
		boolean re = false;
		try
		{	
			DBAdapter db = new DBAdapter(this);
			db.open();
			int i = db.deleteAgency(agency_code);
			if(i > 0)
			{
				re = true;
			}
			else
			{
				re = false;
			}
			db.close();				
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return re;
	}

	private void showAlert(String msg)
	{
		// Built on this activity rather than the parent, unlike the progress and exit dialogs.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		String strRingtonePreference="";
		// The picker writes its choice under "ringtone" in the default shared preferences, so the
		// result code and intent play no part.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Constant.print("Ringtone_ get finish"+pref.getString("ringtone", "NA"));
		strRingtonePreference= pref.getString("ringtone","NA");      		

		Constant.print("Setting selected ringtone uri: "+Uri.parse(strRingtonePreference));
		Uri ringtoneUri = Uri.parse(strRingtonePreference);
		Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
		// Leaving the picker before any tone was ever picked leaves "NA", which names no ringtone:
		// nothing changes.
		if(ringtone == null)
		{
			return;
		}
		final_ringtone  = ringtone.getTitle(getApplicationContext());
		Constant.print("Setting ringtone from preference: "+final_ringtone);

		// Picking the same title as before sends nothing. The comparison comes before the "Silent"
		// substitution, so a previous "Silent" against a new "Unknown ringtone" counts as a
		// change.
		if(previous_toneName.equalsIgnoreCase(final_ringtone))
		{
			Constant.print("Setting new and old ringtone are same");
		}
		else
		{
			Constant.print("Setting new and old ringtone are different");
			// A tone reported as "Unknown ringtone" is sent and stored as "Silent".
			if(final_ringtone.equalsIgnoreCase("Unknown ringtone"))
			{
				final_ringtone = "Silent";
			}
			// The URI is kept for the "ringtone_uri" column written after the server accepts the
			// change.
			final_ringtone_uri = ringtoneUri.toString();
			Constant.print("Setting selected ringtone name: "+final_ringtone);
			
			// Uses the agency whose tone name was tapped.
			setRingtoneOnServer(setting_bean.getAgency_code());
		}
	}
	
	/**
	 * Requests the opposite of the current state. A "1" result flips isNotificationOn and sends
	 * 10; any other non-empty result gives 11, an empty or null result 8, and an exception 9.
	 */
	private void enableDisableNotification()
	{
		if(check_network.isNetworkAvailable(Setting.this))
		{
			progress_dialog.show();			
			new Thread()
			{
				public void run()
				{
					Constant.print("Setting enableDisableNotification--------");
					try
					{
						
						String on_off ="";
						
						if(isNotificationOn)
						{
							on_off = Constant.NOTIFICATION_OFF;
						}
						else
						{
							on_off = Constant.NOTIFICATION_ON;
						}
						
						String deviceID = Constant.getDeviceIdFromPref(Setting.this);
						Map<String, String> params = new HashMap<String, String>();						
						params.put("uuid", deviceID);
						params.put("notification_enable", on_off);
						
						String result = parser.enableDisableNotificationApi(Setting.this,params);
						
						if (!TextUtils.isEmpty(result))
						{							
							if(result.equalsIgnoreCase("1"))
							{
								// Flipped before the message is sent, so the Handler already sees
								// the new state when it updates the image and preference.
								isNotificationOn = !isNotificationOn;
								handler.sendEmptyMessage(10);
							}
							else
							{								
								handler.sendEmptyMessage(11);
							}
						}
						else
						{
							Constant.print("Setting enableDisableNotification time out");
							handler.sendEmptyMessage(8);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						handler.sendEmptyMessage(9);
					}
				}
			}.start();
		}
		else
		{
			handler.sendEmptyMessage(0);
		}
	}
}
