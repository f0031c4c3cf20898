/*
 * Keeps an SQLite database with two tables. One holds agencies keyed by agency code, with name,
 * enable, badge and ringtone columns. The other holds a read status for each notification id.
 * SQLiteOpenHelper creates both tables the first time the database is opened. Callers must call
 * open() before any other method, since every query uses the db field that open() sets, and call
 * close() when done.
 */
package com.bravavia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravavia.constant.Constant;

import java.sql.SQLException;

public class DBAdapter extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "ealert";
	public static final int DATABASE_VERSION = 1;
	
	private Context context; 
	private SQLiteDatabase db;
	
	//create tables
	String create_tbl_agency = "CREATE TABLE tbl_agency (agency_code TEXT PRIMARY KEY  NOT NULL, agency_name TEXT, enable TEXT, badges TEXT, ringtone TEXT, ringtone_uri TEXT)";
	String create_tbl_notification_status = "CREATE TABLE notification_status (notification_id TEXT PRIMARY KEY  NOT NULL, status TEXT)";
	
	
	/**
	 * Only stores the context; the database file is not created until open() first requests it.
	 */
	public DBAdapter(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		
	}
	
	 @Override
	 public void onCreate(SQLiteDatabase db) {
		 Constant.print("DBAdapter onCreate");
		 try {
			 
			 db.execSQL(create_tbl_agency);
			 Constant.print("tbl_agency created");	
			 
			 db.execSQL(create_tbl_notification_status);
			 Constant.print("tbl_notification_status created");	
			 
		 } catch(Exception e) {
			 e.printStackTrace();
		 }
	 }
	 @Override
	 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	 }
	
	/**
	 * getWritableDatabase may create the file and run onCreate; returning this lets calls chain,
	 * e.g. new DBAdapter(ctx).open().
	 */
	public DBAdapter open() throws SQLException{
		Constant.print("inside open function");
		db = getWritableDatabase();		
		return this;
	}
	
	/**
	 * Closes the database opened by open(), which must have run first because db is null until
	 * then.
	 */
	public void close() {		
		db.close();
	}

	/**
	 * Because agency_code is the primary key, the count here is only ever 0 or 1.
	 */
	public boolean isAgencyInDB(String agency_code) {
		String where = "agency_code=?";
		Cursor c = db.query("tbl_agency",null, where, new String[]{String.valueOf(agency_code)}, null, null, null);
		boolean found = c.getCount()>0;
		c.close();
		return found;
	}
	
	/**
	 * insert returns the new row id, or -1 if the insert fails, such as on a duplicate
	 * agency_code.
	 */
	public long insertAgency(ContentValues value) {
		return db.insert("tbl_agency", null, value);
	}
	
	public int deleteAgency(String agency_code) {
		String where = "agency_code=?";
		int affectedRow = db.delete("tbl_agency", where, new String[]{String.valueOf(agency_code)});
		return affectedRow;
	}
	
	public int deleteAllAgency() {
		int affectedRow = db.delete("tbl_agency", null, null);
		return affectedRow;
	}
	
	/**
	 * The returned cursor stays open and must be closed by the caller.
	 */
	public Cursor getAgencyList() {
		String[] colName = {"agency_code", "agency_name","enable","badges", "ringtone", "ringtone_uri"};
		return db.query("tbl_agency", colName, null, null, null, null, null);
	}
	
	public Cursor getSoundFile(String agencyCode) {
		String[] colName = {"ringtone", "ringtone_uri"};
		String where = "agency_code=?";		
		return db.query("tbl_agency", colName, where, new String[]{String.valueOf(agencyCode)}, null, null, null);
	}
		
	public int updateAgency(String agency_code, ContentValues values) {
		String where = "agency_code=?";
		int affectedRow = db.update("tbl_agency", values, where, new String[]{String.valueOf(agency_code)});
		return affectedRow;
	}
	
	
	public boolean isNotificationStatusInDB(String id) {
		String where = "notification_id=?";
		Cursor c = db.query("notification_status",null, where, new String[]{String.valueOf(id)}, null, null, null);
		boolean found = c.getCount()>0;
		c.close();
		return found;
	}
	
	/**
	 * Returns STATUS_UNREAD when no row matches or the query throws; the loop keeps the last row
	 * read, and with notification_id as primary key there is at most one.
	 */
	public String getNotificationStatus(String id) {
		String status = Constant.STATUS_UNREAD;
		try {
			String where = "notification_id=?";
			Cursor c = db.query("notification_status",null, where, new String[]{String.valueOf(id)}, null, null, null);
			if(c!=null) {		
				c.moveToFirst();
				while(c.isAfterLast() == false){
					status = c.getString(c.getColumnIndex("status"));
					c.moveToNext();
				}
				c.close();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		
		Constant.print("getNotificationStatus id=" + id + " status=" + status);
		return status;
	}
	
	/**
	 * Returns the number of rows changed, which is 0 for an id with no row yet, so a new id needs
	 * insertNotificationStatus instead.
	 */
	public int updateNotificationStatus(String noti_id, String status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		
		String where = "notification_id=?";
		int affectedRow = db.update("notification_status", values, where, new String[]{String.valueOf(noti_id)});
		return affectedRow;
	}
	
	public long insertNotificationStatus(String noti_id, String status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("notification_id", noti_id);
		return db.insert("notification_status", null, values);
	}
	

}
