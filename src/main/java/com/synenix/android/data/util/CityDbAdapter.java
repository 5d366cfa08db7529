/*
 * Caches cities in the "cities" table. saveCity appends a row of city_id, initial, name and
 * selected, and getAllCity returns every row, sorted by initial descending. Reading is positional,
 * so the mapping back to City fields follows the table's column order, not the order in which the
 * values are put.
 */
package com.synenix.android.data.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.synenix.android.data.City;
import com.synenix.android.data.TripType;

import java.util.ArrayList;

public class CityDbAdapter {
	private volatile SQLiteDatabase db;
	private SQLiteDBHelper dbHelper;

	public CityDbAdapter(Context context) {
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

	public void clearAll() {
		// Deletes every row; any exception here is not caught.
		db.delete("cities", null, null);
	}

	public void saveCity(City acity) {
		ContentValues values = new ContentValues();
		values.put("city_id", acity.getCityId());
		values.put("initial", acity.getInitial());
		values.put("name", acity.getName());
		values.put("selected", acity.getSelected());


		try {
			// Rows are only appended, so saving one city twice duplicates it.
			db.insert("cities", TripType.ID, values);
		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}

	}

	public ArrayList<City> getAllCity() {
		Cursor cursor = db.query("cities",
				null,
				null, null, null, null, "initial desc ");
		cursor.moveToFirst();
		ArrayList<City> cities = new ArrayList<City>();
		while (!cursor.isAfterLast()) {
			City city = new City(); 
			// The reads take positions 1 to 4 as city_id, name, selected and initial. This differs
			// from the order of the puts above, which does not matter for ContentValues, so only
			// the table's column order must match.
			city.setCityId(cursor.getString(1));
			city.setName(cursor.getString(2));
			city.setSelected(cursor.getString(3));
			city.setInitial(cursor.getString(4));
			cities.add(city);
			cursor.moveToNext();
		}
		cursor.close();
		return cities;
	}
}
