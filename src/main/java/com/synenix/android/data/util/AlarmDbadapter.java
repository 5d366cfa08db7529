/*
 * Stores alarms in the "alarms" table as rows of timestamp, type and event_id, through a writable
 * database opened in the constructor. Inserts and deletes catch and log any exception; the delete
 * methods return -1 when an exception is caught. To fire alarms, getLastAlarmStamp finds the
 * earliest timestamp after now, and getEventsByTime then lists every event id stored at exactly
 * that timestamp. close releases both the database and the helper.
 */
package com.synenix.android.data.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.synenix.android.data.Alarm;
import com.synenix.android.data.TripType;

import java.util.ArrayList;

public class AlarmDbadapter {
	/**
	 * Volatile so that the unsynchronized query and write methods read the handle most recently
	 * set by openWrite.
	 */
	private volatile SQLiteDatabase db;
	private SQLiteDBHelper dbHelper;

	public AlarmDbadapter(Context context) {
		this.dbHelper = new SQLiteDBHelper(context, null);
		openWrite();
	}

	/**
	 * Replaces the shared handle with a writable database from the helper; the constructor calls
	 * it, so a new adapter is usable at once.
	 */
	public synchronized void openWrite() {
		// open db when required

		db = dbHelper.getWritableDatabase();
	}

	public synchronized void close() {
		// close database if update is finished.
		if (db != null) {
			db.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	public void clearAll() {
		db.delete("alarms", null, null);
	}

	public void saveAlarm(Alarm aalarm) {
		ContentValues values = new ContentValues();
		values.put("timestamp", aalarm.getTimestamp());
		values.put(TripType.TYPE, aalarm.getType());
		values.put(TripType.EVENT_ID, aalarm.getEventId());
		try {
			// No duplicate check, so saving the same alarm twice stores two rows, and
			// getEventsByTime then returns its event id twice.
			db.insert("alarms", TripType.ID, values);
		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}

	}

	public int delAlarmByType(String type) {
		// The initial -1 is returned only when delete throws; otherwise the number of rows removed
		// is returned, which can be 0.
		int deleted = -1;
		try {

			deleted = db.delete("alarms", TripType.TYPE + " =? ",
					new String[] { type });
		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}
		return deleted;
	}

	public int delAlarmByEventId(String eventId) {
		int deleted = -1;
		try {
			deleted = db.delete("alarms", TripType.EVENT_ID + " =? ",
					new String[] { eventId });
		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}
		return deleted;
	}
	public int getLastAlarmStamp(long currentTime){
		// The min() aggregate yields a single row, so the loop runs once. Example: stored
		// timestamps 100, 250 and 400 with currentTime 200 give 250. The value is read with
		// getInt.
		Cursor cursor = db.query("alarms", new String[] {"min(timestamp)" }, "timestamp > " + currentTime,
				null, null,null,null);
		cursor.moveToFirst();
		int result = -1;
		while (!cursor.isAfterLast()) {
			result = cursor.getInt(0);
		
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}
	public  ArrayList<String> getEventsByTime(int timestamp){
		// Exact equality, meant to take a value from getLastAlarmStamp; two rows stored at 250
		// give both of their event ids.
		Cursor cursor = db.query("alarms", new String[] {"event_id" }, "timestamp == " + timestamp,
				null, null,null,null);
		cursor.moveToFirst();
		ArrayList<String> result = new ArrayList<String>();
		while (!cursor.isAfterLast()) {		
			result.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

}
