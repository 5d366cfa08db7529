/*
 * Caches areas in the "areas" table. saveArea appends a row of area_id, name and initial, and
 * getAllAreas reads every row back, ordered by initial descending. Reads go by column position
 * rather than by name, so they depend on the table's column order.
 */
package com.synenix.android.data.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.synenix.android.data.Area;
import com.synenix.android.data.TripType;

import java.util.ArrayList;

public class AreaDbAdapter {
	private volatile SQLiteDatabase db;
	private SQLiteDBHelper dbHelper;

	public AreaDbAdapter(Context context) {
		this.dbHelper = new SQLiteDBHelper(context, null);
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

	/**
	 * Deletes every row; unlike saveArea, any exception here is not caught.
	 */
	public void clearAll() {
		db.delete("areas", null, null);
	}

	public void saveArea(Area aarea) {
		ContentValues values = new ContentValues();
		values.put("area_id", aarea.getArea_id());
		values.put("name", aarea.getName());
		values.put("initial", aarea.getInitial());

		try {
			// No existence check, so saving the same area twice leaves two rows.
			db.insert("areas", TripType.ID, values);
		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}

	}

	public ArrayList<Area> getAllAreas() {
		Cursor cursor = db.query("areas",
				null,
				null, null, null, null, "initial desc ");
		cursor.moveToFirst();
		ArrayList<Area> areas = new ArrayList<Area>();
		while (!cursor.isAfterLast()) {
			Area aArea = new Area(); 
			// Index 0 is skipped; positions 1 to 3 are taken as area_id, name and initial, because
			// the query selects every column in table order.
			aArea.setArea_id(cursor.getString(1));
			aArea.setName(cursor.getString(2));
			aArea.setInitial(cursor.getString(3));
			areas.add(aArea);
			cursor.moveToNext();
		}
		cursor.close();
		return areas;
	}
}
