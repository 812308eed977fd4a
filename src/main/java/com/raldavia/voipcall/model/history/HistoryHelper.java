/*
 * Creates and maintains the SQLite table that stores SIP call history, one row per call with
 * contact id, SIP number, cached name, call type, date and duration. The database name and version
 * come from the caller.
 */
package com.raldavia.voipcall.model.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HistoryHelper extends SQLiteOpenHelper {

	private static final String TAG = HistoryHelper.class.getName();

	static final String TABLE_NAME = "SipCallHistory";
	public static final String CALL_ID = "_id";
	public static final String CALL_CONTACTID = "call_contact_id";
	public static final String CALL_SIPNUMBER = "call_sip_number";
	public static final String CALL_CACHEDNAME = "call_cached_name";
	public static final String CALL_TYPE = "call_type";
	public static final String CALL_DATE = "call_date";
	public static final String CALL_DURATION = "call_duration";
	

	/**
	 * Values stored in the CALL_TYPE column.
	 */
	public static final int CALLTYPE_INCOMING = 1;
	public static final int CALLTYPE_OUTGOING = 2;
	public static final int CALLTYPE_MISSED = 3;

	public HistoryHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Date and duration are stored as text, and _id autoincrements, so ids of deleted rows are
		// not reused.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ (" " + CALL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,")
				+ (CALL_CONTACTID + " VARCHAR(255) ,")
				+ (CALL_SIPNUMBER + " VARCHAR(255) ,")
				+ (CALL_CACHEDNAME + " VARCHAR(255) ,")
				+ (CALL_TYPE + " INTEGER ,")
				+ (CALL_DATE + " VARCHAR(255) ,")
				+ (CALL_DURATION + " VARCHAR(255) ")
				+ (");"));

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table and recreates it empty, so all stored history is lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);		
	}
	
	/**
	 * Defers to SQLiteOpenHelper, whose default downgrade throws an SQLiteException.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
		super.onDowngrade(db, oldVersion, newVersion);
	}

}
