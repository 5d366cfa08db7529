/*
 * Defines the on-device SQLite schema of six tables and manages its creation and version change
 * through SQLiteOpenHelper. The constructor fixes the file name and schema version. The framework
 * calls onCreate when the file has no schema yet, and calls onUpgrade when DB_VERSION is higher
 * than the stored version. onUpgrade drops every table with its rows and rebuilds the schema
 * through onCreate, so raising the version clears all local data. The table name constants are
 * public so other data classes can build their queries against them.
 */
package com.synenix.android.data.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteDBHelper extends SQLiteOpenHelper{

	/**
	 * Raising this number makes the framework call onUpgrade on the next open, which drops and
	 * recreates every table.
	 */
	public 	final static int DB_VERSION = 28;
	public final static String TB_CITY = "cities";
	public final static String TB_AREA = "areas";
	public final static String TB_TRIP = "trips"; 
	public final static String TB_ALARMS = "alarms";
	public final static String TB_COMMON_CONTACT = "common_contact";
	public final static String TB_FRIENDS = "friends";
	private final static String DB_NAME = "withtrip.dat";

	/**
	 * The factory is passed straight to the framework, and null selects its default cursor.
	 */
	public SQLiteDBHelper(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, DB_NAME, factory, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "";    
		// All six CREATE statements run in one transaction, so a failure in any of them commits
		// none of them.
		db.beginTransaction();
		try {
			// IF NOT EXISTS makes a repeat call on a table that already exists a no-op instead of
			// an error.
			sql = "CREATE TABLE IF NOT EXISTS "+TB_CITY+"(" +
						"_id integer primary key, " +
						"city_id varchar, " +
						"name varchar, " +
						"selected varchar, " +
						"initial varchar "+
					");";
			db.execSQL(sql);
			
			sql = "CREATE TABLE IF NOT EXISTS "+TB_AREA+"(" +
						"_id integer primary key, " +
						"area_id varchar, " +
						"name varchar, " +
						"initial varchar "+
					");";
			db.execSQL(sql);
			
			// event_id is declared UNIQUE, so SQLite rejects a second row with the same event id.
			// members is the only BLOB column, and every other field except _id is declared
			// varchar.
			sql = "CREATE TABLE IF NOT EXISTS "+TB_TRIP+"(" +
						"_id integer primary key, "+
						"name varchar, "+
						"type varchar, "+
						"event_id varchar UNIQUE, "+
						"time_start varchar,"+
						"time_end varchar,"+
						"update_time varchar,"+
						"is_delete varchar,"+ 
						"parent_id varchar,"+
						"has_accepted varchar,"+ 
						"append varchar,"+
						"members BLOB," +
						"has_read varchar,"+ 
						"memo varchar,"+ 
						"inviter_avatar varchar," + 
						"inviter_name varchar,"+
						"has_cancel varchar,"+ 
						"inviter_id varchar,"+ 
						"inviter_title varchar,"+ 
						"inviter_phone varchar,"+ 
						"inviter_company varchar,"+ 
						"last_msg_date varchar "+ 
					");";
			db.execSQL(sql);
			
			sql = "CREATE TABLE IF NOT EXISTS "+TB_ALARMS+"(" +
						"_id integer primary key, "+
						"event_id varchar, " +
						"type varchar, " +
						"timestamp integer " +
					");";
			db.execSQL(sql);
			
			sql = "CREATE TABLE IF NOT EXISTS "+TB_COMMON_CONTACT+"(" +
					"_id integer primary key, "+
					"phone integer, " +
					"name varchar " +
				");";
			db.execSQL(sql);
			
			// person_ssid is UNIQUE, so each friend can be stored only once, keyed by that id.
			sql = "CREATE TABLE IF NOT EXISTS "+TB_FRIENDS+"(" +
						"_id integer primary key, "+
						"phone integer, " +
						"name varchar, "+
						"company varchar, "+
						"job varchar, "+
						"remark varchar, "+
						"isCollect varchar, "+
						"isFriend varchar, "+
						"content varchar, "+
						"avatar_url varchar, "+
						"emails varchar, "+
						"tags varchar, "+
						"person_ssid varchar UNIQUE, "+
						"prefix varchar, "+
						"firstAlphabet varchar, "+
						"is_block varchar "+
					");";
			db.execSQL(sql);
			
			// Setting the success mark before endTransaction is what commits the work; without it
			// endTransaction rolls everything back.
			db.setTransactionSuccessful();
		}catch (Exception e) {
			// On any failure the transaction ends without the success mark, so the tables created
			// so far are rolled back and the method returns early.
			Log.e(DB_NAME, e.getMessage().toString());
			db.endTransaction();
			return;
		}
		db.endTransaction();
		
		Log.e("Database", "onCreate");
	}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = "";
		// These are literal names that match the TB_ constants, so a new table must be added both
		// here and in onCreate.
		sql = "DROP TABLE IF EXISTS cities;";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS areas;";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS trips;";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS alarms;";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS common_contact;";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS friends;";
		db.execSQL(sql);
		// Rebuilds an empty schema at the new version.
		onCreate(db);
	}
	
	/**
	 * Joins the table and column names into the ALTER TABLE text unquoted. Any failure is printed
	 * and swallowed, so the caller cannot tell whether the rename happened.
	 */
	public void updateColumn(SQLiteDatabase db, String tbName,String column, String newColumn , String type) {
	    try {
	        db.execSQL("ALTER TABLE " + tbName +
	                       " RENAME COLUMN " + column + " TO " + newColumn);
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	}

}
