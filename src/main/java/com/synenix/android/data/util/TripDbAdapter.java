/*
 * Caches trip records in the local SQLite table "trips", one row per event_id, and turns them back
 * into BaseTrip objects. The constructor opens one writable handle in db, and every query and
 * write below shares it until close releases it. Writes copy BaseTrip getters into ContentValues,
 * storing the member list as Java-serialized bytes from convert. Reads map each row by column
 * position, choosing the BaseTrip subclass from the type code and rebuilding members with
 * convertFromBlob. Write methods catch database exceptions and log them under the tag "error",
 * while read methods let exceptions propagate.
 */
package com.synenix.android.data.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.synenix.android.data.AirTripType;
import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.FireTripType;
import com.synenix.android.data.HotelTripType;
import com.synenix.android.data.NormalTripType;
import com.synenix.android.data.PlayTripType;
import com.synenix.android.data.TourTripType;
import com.synenix.android.view.calendar.CalendarHelper;

import hirondelle.date4j.DateTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * 用户缓存指定行程详细信息
 */
public class TripDbAdapter
{

	private Context context;

	private SQLiteDBHelper dbHelper;

	/**
	 * The handle shared by every method; openWrite and close change it under the instance lock,
	 * and volatile makes the latest handle visible to other threads, while the remaining methods
	 * read it without locking.
	 */
	private volatile SQLiteDatabase db;

	/**
	 * Opens the writable database at once, so the adapter is usable as soon as it is built; the
	 * context argument is passed only to the helper.
	 */
	public TripDbAdapter(Context context)
	{
		dbHelper = new SQLiteDBHelper(context, null);
		openWrite();
	}

	/**
	 * Asks the helper for a writable handle and stores it in db; synchronized with close so the
	 * two never interleave on the same adapter.
	 */
	public  synchronized void openWrite()
	{
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * Closes the database handle first and then the helper; the null check on db covers the case
	 * where opening the database threw.
	 */
	public synchronized void close()
	{
		if (db != null)
		{

			db.close();
		}

		if (dbHelper != null)
		{
			dbHelper.close();
		}

	}

	/**
	 * A null where clause deletes every row, including rows whose is_delete is not "0".
	 */
	public void clearAll()
	{
		db.delete("trips", null, null);

	}

	/**
	 * Saves each trip in list order through the single-trip upsert; each save succeeds or fails on
	 * its own, with no transaction around them.
	 */
	public void saveTrip(ArrayList<BaseTrip> allBaseTrip)
	{
		for (int i = 0; i < allBaseTrip.size(); i++)
		{
			saveTrip(allBaseTrip.get(i));
		}

	}

	/**
	 * Upsert keyed on event_id: if a row with the trip's event_id exists it is updated, otherwise
	 * a new row is inserted. Exceptions are logged and swallowed, so the caller cannot tell
	 * whether the write happened.
	 */
	public void saveTrip(BaseTrip baseTrip)
	{

		ContentValues values = new ContentValues();
		values.put("name", baseTrip.getName());
		values.put("type", baseTrip.getType());
		values.put("event_id", baseTrip.getEvent_id());
		values.put("time_start", baseTrip.getTime_start());
		values.put("time_end", baseTrip.getTime_end());
		values.put("update_time", baseTrip.getUpdate_time());
		values.put("is_delete", baseTrip.getIs_delete());
		values.put("parent_id", baseTrip.getParent_id());
		values.put("has_accepted", baseTrip.getHas_accepted());
		values.put("has_read", baseTrip.getHas_read());
		// Column names do not always match getter names: the remark goes to memo, the inviter
		// image to inviter_avatar and getIs_cancel to has_cancel.
		values.put("memo", baseTrip.getRemark());
		values.put("inviter_avatar", baseTrip.getInviter_image());
		values.put("inviter_name", baseTrip.getInviter_name());
		values.put("has_cancel", baseTrip.getIs_cancel());
		values.put("inviter_id", baseTrip.getInviter_id());
		values.put("inviter_title", baseTrip.getInviter_title());
		values.put("inviter_phone", baseTrip.getInviter_phone());
		values.put("inviter_company", baseTrip.getInviter_company());
		values.put("append", baseTrip.getAppendData());
		// Members are stored as the serialized bytes from convert; the read methods turn column 11
		// back into a list with convertFromBlob.
		values.put("members", convert(baseTrip.getMembers()));

		try
		{

			// Only event_id is fetched, because the cursor is used just to test whether a matching
			// row exists.
			Cursor cursor = db.query("trips", new String[] { "event_id" }, "event_id =?", new String[] { baseTrip.getEvent_id() }, null, null, null);

			if (!cursor.moveToFirst())
			{

				// "_id" is the null-column hack, used by SQLite only when values is empty; here
				// values always holds 20 entries.
				db.insert("trips", "_id", values);

			} else
			{

				// Updates every row with this event_id, so duplicate rows all receive the same
				// values.
				db.update("trips", values, "event_id =?", new String[] { baseTrip.getEvent_id() });
			}

			cursor.close();

		} catch (Exception e)
		{

			Log.d("error", e.getMessage());
		}

	}

	/**
	 * Same effect as deleteTripByEventId, with the id taken from the trip object.
	 */
	public void deleteTrip(BaseTrip baseTrip)
	{

		try
		{

			db.delete("trips", "event_id =?", new String[] { baseTrip.getEvent_id() });

		} catch (Exception e)
		{

			Log.d("error", e.getMessage());
		}

	}

	/**
	 * Removes every row that shares the given parent_id.
	 */
	public void deleteTripByParentId(String parentId)
	{
		try
		{

			db.delete("trips", "parent_id =?", new String[] { parentId });

		} catch (Exception e)
		{

			Log.d("error", e.getMessage());
		}
	}

	/**
	 * Removes every row whose inviter_id matches.
	 */
	public void deleteTripByInvaterId(String inviterId)
	{
		try
		{

			db.delete("trips", "inviter_id =?", new String[] { inviterId });

		} catch (Exception e)
		{

			Log.d("error", e.getMessage());
		}

	}

	public void deleteTripByEventId(String event_Id)
	{
		try
		{

			db.delete("trips", "event_id =?", new String[] { event_Id });

		} catch (Exception e)
		{

			Log.d("error", e.getMessage());
		}
	}

	/**
	 * Writes the same 20 columns as saveTrip, but only as an update: if no row has this event_id,
	 * nothing is inserted and nothing is reported.
	 */
	public void updateTrip(BaseTrip baseTrip)
	{

		ContentValues values = new ContentValues();
		values.put("name", baseTrip.getName());
		values.put("type", baseTrip.getType());
		values.put("event_id", baseTrip.getEvent_id());
		values.put("time_start", baseTrip.getTime_start());
		values.put("time_end", baseTrip.getTime_end());
		values.put("update_time", baseTrip.getUpdate_time());
		values.put("is_delete", baseTrip.getIs_delete());
		values.put("parent_id", baseTrip.getParent_id());
		values.put("has_accepted", baseTrip.getHas_accepted());
		values.put("has_read", baseTrip.getHas_read());
		values.put("memo", baseTrip.getRemark());
		values.put("inviter_avatar", baseTrip.getInviter_image());
		values.put("inviter_name", baseTrip.getInviter_name());
		values.put("has_cancel", baseTrip.getIs_cancel());
		values.put("inviter_id", baseTrip.getInviter_id());
		values.put("inviter_title", baseTrip.getInviter_title());
		values.put("inviter_phone", baseTrip.getInviter_phone());
		values.put("inviter_company", baseTrip.getInviter_company());
		values.put("append", baseTrip.getAppendData());
		values.put("members", convert(baseTrip.getMembers()));

		try
		{

			db.update("trips", values, "event_id =? ", new String[] { baseTrip.getEvent_id() });

		} catch (Exception e)
		{

			Log.d("error", e.getMessage());
		}

	}

	/**
	 * Replaces only the members blob for the given event; all other columns keep their stored
	 * values.
	 */
	public void updateTripMembers(ArrayList<HashMap<String, String>> members, String event_id)
	{

		ContentValues values = new ContentValues();

		values.put("members", convert(members));
		try
		{

			db.update("trips", values, "event_id =? ", new String[] { event_id });

		} catch (Exception e)
		{

			Log.d("error", e.getMessage());
		}
	}

	/**
	 * Stores the value in last_msg_date, the column that getMessageUpdateTime later reads by
	 * position 21.
	 */
	public void updateTripLastMessageTime(String last_message_time, String event_id)
	{

		ContentValues values = new ContentValues();

		values.put("last_msg_date", last_message_time);
		try
		{

			db.update("trips", values, "event_id =? ", new String[] { event_id });

		} catch (Exception e)
		{

			Log.d("error", e.getMessage());
		}
	}

	/**
	 * Updates only the inviter title, phone and company; avatar, name and inviter_id stay as
	 * stored.
	 */
	public void updateTripInviter(BaseTrip baseTrip)
	{

		ContentValues values = new ContentValues();
		values.put("inviter_title", baseTrip.getInviter_title());
		values.put("inviter_phone", baseTrip.getInviter_phone());
		values.put("inviter_company", baseTrip.getInviter_company());

		try
		{

			db.update("trips", values, "event_id =? ", new String[] { baseTrip.getEvent_id() });

		} catch (Exception e)
		{

			Log.d("error", e.getMessage());
		}
	}

	/**
	 * Sets has_accepted to state; event_id is written back with the same value it is matched on,
	 * so the key does not change.
	 */
	public void setTripAcceptOrRefuse(String eventid, String state)
	{

		ContentValues values = new ContentValues();
		values.put("event_id", eventid);
		values.put("has_accepted", state);

		try
		{

			db.update("trips", values, "event_id =? ", new String[] { eventid });

		} catch (Exception e)
		{

			Log.d("error", e.getMessage());
		}
	}

	/**
	 * An event_id with no row updates nothing and raises no error.
	 */
	public void setTripRead(String eventid)
	{

		ContentValues values = new ContentValues();
		values.put("event_id", eventid);
		// 1:已读,其它表示未读
		values.put("has_read", "1");

		try
		{

			db.update("trips", values, "event_id =? ", new String[] { eventid });

		} catch (Exception e)
		{

			Log.d("error", e.getMessage());
		}

	}

	/**
	 * Issues one update per id in list order, with no transaction around them.
	 */
	public void setTripReads(ArrayList<String> eventIds)
	{
		for (String eventId : eventIds)
		{
			setTripRead(eventId);
		}

	}

	/**
	 * Returns rows whose is_delete is "0", in whatever order SQLite yields since no ORDER BY is
	 * given. Fields are read by column position, so the indices must follow the table's column
	 * order: 1 name, 2 type, 3 event_id and so on up to 21.
	 */
	public ArrayList<BaseTrip> getAllTrip()
	{
		Cursor c = db.query("trips", null, "is_delete =? ", new String[] { "0" }, null, null, null);
		c.moveToFirst();

		ArrayList<BaseTrip> trips = new ArrayList<BaseTrip>();
		while (!c.isAfterLast())
		{
			BaseTrip bt = null;
			// The type code is compared as a string to pick the BaseTrip subclass before any field
			// is set.
			String tripType = c.getString(2);
			if (tripType.equals("1"))
			{
				bt = new AirTripType();
			} else if (tripType.equals("2"))
			{
				bt = new FireTripType();
			} else if (tripType.equals("3"))
			{

				bt = new HotelTripType();
			} else if (tripType.equals("6"))
			{
				bt = new NormalTripType();
			} else if (tripType.equals("5"))
			{
				bt = new PlayTripType();
			} else if (tripType.equals("4"))
			{
				bt = new TourTripType();
			}

			bt.setName(c.getString(1));
			bt.setType(c.getString(2));
			bt.setEvent_id(c.getString(3));
			bt.setTime_start(c.getString(4));
			bt.setTime_end(c.getString(5));
			bt.setUpdate_time(c.getString(6));
			bt.setIs_delete(c.getString(7));
			bt.setParent_id(c.getString(8));
			bt.setHas_accepted(c.getString(9));
			// Column 10 holds the text saved from getAppendData, and createAppendData takes it
			// back in.
			bt.createAppendData(c.getString(10));
			// convertFromBlob returns null when the bytes cannot be deserialized, and that null
			// becomes the member list.
			bt.setMembers(convertFromBlob(c.getBlob(11)));
			bt.setHas_read(c.getString(12));
			bt.setRemark(c.getString(13));
			bt.setInviter_image(c.getString(14));
			bt.setInviter_name(c.getString(15));
			bt.setIs_cancel(c.getString(16));
			bt.setInviter_id(c.getString(17));

			bt.setInviter_title(c.getString(18));
			bt.setInviter_phone(c.getString(19));
			bt.setInviter_company(c.getString(20));
			// Only updateTripLastMessageTime writes last_msg_date; saveTrip and updateTrip leave
			// it untouched.
			bt.setLast_msg_date(c.getString(21));

			trips.add(bt);
			c.moveToNext();
		}
		c.close();
		return trips;
	}

	/**
	 * Returns at most 10 rows with time_start before start, newest first. is_delete is not checked
	 * here, so rows flagged as deleted are included.
	 */
	public ArrayList<BaseTrip> getThepartTrip(String[] types, String start)
	{
		Cursor c = db.query("trips", null, "time_start <?", new String[] { start }, null, null, "time_start desc", "10");
		c.moveToFirst();

		ArrayList<BaseTrip> trips = new ArrayList<BaseTrip>();
		while (!c.isAfterLast())
		{
			BaseTrip bt = null;

			String tripType = c.getString(2);
			if (tripType.equals("1"))
			{
				bt = new AirTripType();
			} else if (tripType.equals("2"))
			{
				bt = new FireTripType();
			} else if (tripType.equals("3"))
			{

				bt = new HotelTripType();
			} else if (tripType.equals("6"))
			{
				bt = new NormalTripType();
			} else if (tripType.equals("5"))
			{
				bt = new PlayTripType();
			} else if (tripType.equals("4"))
			{
				bt = new TourTripType();
			}
			bt.setName(c.getString(1));
			bt.setType(c.getString(2));
			bt.setEvent_id(c.getString(3));
			bt.setTime_start(c.getString(4));
			bt.setTime_end(c.getString(5));
			bt.setUpdate_time(c.getString(6));
			bt.setIs_delete(c.getString(7));
			bt.setParent_id(c.getString(8));
			bt.setHas_accepted(c.getString(9));
			bt.createAppendData(c.getString(10));
			bt.setMembers(convertFromBlob(c.getBlob(11)));
			bt.setHas_read(c.getString(12));
			bt.setRemark(c.getString(13));
			bt.setInviter_image(c.getString(14));
			bt.setInviter_name(c.getString(15));
			bt.setIs_cancel(c.getString(16));
			bt.setInviter_id(c.getString(17));

			bt.setInviter_title(c.getString(18));
			bt.setInviter_phone(c.getString(19));
			bt.setInviter_company(c.getString(20));
			bt.setLast_msg_date(c.getString(21));

			trips.add(bt);
			c.moveToNext();
		}

		c.close();
		return trips;
	}

	/**
	 * The strings in eventIds are matched against event_id and joined with OR. For three values the
	 * query ends "event_id = ? or event_id = ? or event_id = ?". eventIds must not be empty, or the
	 * statement ends in a bare WHERE and the query fails.
	 */
	public ArrayList<BaseTrip> getAllTripByType(String[] eventIds)
	{

		StringBuffer current_sql_sel = new StringBuffer();
		current_sql_sel.append("SELECT  * FROM trips where ");
		for (int i = 0; i < eventIds.length; i++)
		{
			current_sql_sel.append("event_id = ?");
			if (i + 1 < eventIds.length)
			{
				current_sql_sel.append(" or ");
			}

		}

		// eventIds supplies the bind arguments in order, one per placeholder.
		Cursor c = db.rawQuery(current_sql_sel.toString(), eventIds);
		c.moveToFirst();

		ArrayList<BaseTrip> trips = new ArrayList<BaseTrip>();
		while (!c.isAfterLast())
		{
			BaseTrip bt = null;
			String tripType = c.getString(2);
			if (tripType.equals("1"))
			{
				bt = new AirTripType();
			} else if (tripType.equals("2"))
			{
				bt = new FireTripType();
			} else if (tripType.equals("3"))
			{

				bt = new HotelTripType();
			} else if (tripType.equals("6"))
			{
				bt = new NormalTripType();
			} else if (tripType.equals("5"))
			{
				bt = new PlayTripType();
			} else if (tripType.equals("4"))
			{
				bt = new TourTripType();
			}
			bt.setName(c.getString(1));
			bt.setType(c.getString(2));
			bt.setEvent_id(c.getString(3));
			bt.setTime_start(c.getString(4));
			bt.setTime_end(c.getString(5));
			bt.setUpdate_time(c.getString(6));
			bt.setIs_delete(c.getString(7));
			bt.setParent_id(c.getString(8));
			bt.setHas_accepted(c.getString(9));
			bt.createAppendData(c.getString(10));
			bt.setMembers(convertFromBlob(c.getBlob(11)));
			bt.setHas_read(c.getString(12));
			bt.setRemark(c.getString(13));
			bt.setInviter_image(c.getString(14));
			bt.setInviter_name(c.getString(15));
			bt.setIs_cancel(c.getString(16));
			bt.setInviter_id(c.getString(17));
			bt.setInviter_title(c.getString(18));
			bt.setInviter_phone(c.getString(19));
			bt.setInviter_company(c.getString(20));
			bt.setLast_msg_date(c.getString(21));
			trips.add(bt);
			c.moveToNext();
		}
		c.close();
		return trips;

	}

	/**
	 * Builds the same OR query as getAllTripByType from a list. An empty list likewise leaves a
	 * bare WHERE, and is_delete is not checked.
	 */
	public ArrayList<BaseTrip> getAllTripByEventId(ArrayList<String> eventIds)
	{

		StringBuffer current_sql_sel = new StringBuffer();
		current_sql_sel.append("SELECT  * FROM trips where ");
		for (int i = 0; i < eventIds.size(); i++)
		{
			current_sql_sel.append("event_id = ?");
			if (i + 1 < eventIds.size())
			{
				current_sql_sel.append(" or ");
			}

		}
		// toArray fills the presized array, so args holds the ids in list order to match the
		// placeholders.
		String[] args = new String[eventIds.size()];
		eventIds.toArray(args);
		Cursor c = db.rawQuery(current_sql_sel.toString(), args);
		c.moveToFirst();

		ArrayList<BaseTrip> trips = new ArrayList<BaseTrip>();
		while (!c.isAfterLast())
		{
			BaseTrip bt = null;
			String tripType = c.getString(2);
			if (tripType.equals("1"))
			{
				bt = new AirTripType();
			} else if (tripType.equals("2"))
			{
				bt = new FireTripType();
			} else if (tripType.equals("3"))
			{

				bt = new HotelTripType();
			} else if (tripType.equals("6"))
			{
				bt = new NormalTripType();
			} else if (tripType.equals("5"))
			{
				bt = new PlayTripType();
			} else if (tripType.equals("4"))
			{
				bt = new TourTripType();
			}
			bt.setName(c.getString(1));
			bt.setType(c.getString(2));
			bt.setEvent_id(c.getString(3));
			bt.setTime_start(c.getString(4));
			bt.setTime_end(c.getString(5));
			bt.setUpdate_time(c.getString(6));
			bt.setIs_delete(c.getString(7));
			bt.setParent_id(c.getString(8));
			bt.setHas_accepted(c.getString(9));
			bt.createAppendData(c.getString(10));
			bt.setMembers(convertFromBlob(c.getBlob(11)));
			bt.setHas_read(c.getString(12));
			bt.setRemark(c.getString(13));
			bt.setInviter_image(c.getString(14));
			bt.setInviter_name(c.getString(15));
			bt.setIs_cancel(c.getString(16));
			bt.setInviter_id(c.getString(17));
			bt.setInviter_title(c.getString(18));
			bt.setInviter_phone(c.getString(19));
			bt.setInviter_company(c.getString(20));
			bt.setLast_msg_date(c.getString(21));
			trips.add(bt);
			c.moveToNext();
		}
		c.close();
		return trips;
	}

	/**
	 * Returns null when no row matches; if several rows share the event_id, each is mapped in turn
	 * and the last one read is returned.
	 */
	public BaseTrip getTripByEventId(String eventId)
	{
		Cursor c = db.query("trips", null, "event_id =?", new String[] { eventId }, null, null, null, null);
		c.moveToFirst();

		BaseTrip bt = null;
		while (!c.isAfterLast())
		{
			String tripType = c.getString(2);
			if (tripType.equals("1"))
			{
				bt = new AirTripType();
			} else if (tripType.equals("2"))
			{
				bt = new FireTripType();
			} else if (tripType.equals("3"))
			{

				bt = new HotelTripType();
			} else if (tripType.equals("6"))
			{
				bt = new NormalTripType();
			} else if (tripType.equals("5"))
			{
				bt = new PlayTripType();
			} else if (tripType.equals("4"))
			{
				bt = new TourTripType();
			}
			bt.setName(c.getString(1));
			bt.setType(c.getString(2));
			bt.setEvent_id(c.getString(3));
			bt.setTime_start(c.getString(4));
			bt.setTime_end(c.getString(5));
			bt.setUpdate_time(c.getString(6));
			bt.setIs_delete(c.getString(7));
			bt.setParent_id(c.getString(8));
			bt.setHas_accepted(c.getString(9));
			bt.createAppendData(c.getString(10));
			bt.setMembers(convertFromBlob(c.getBlob(11)));
			bt.setHas_read(c.getString(12));
			bt.setRemark(c.getString(13));
			bt.setInviter_image(c.getString(14));
			bt.setInviter_name(c.getString(15));
			bt.setIs_cancel(c.getString(16));
			bt.setInviter_id(c.getString(17));
			bt.setInviter_title(c.getString(18));
			bt.setInviter_phone(c.getString(19));
			bt.setInviter_company(c.getString(20));
			bt.setLast_msg_date(c.getString(21));
			c.moveToNext();
		}
		c.close();
		return bt;

	}

	/**
	 * Returns up to 10 non-deleted rows with time_start below time, largest time_start first.
	 * Passing the smallest time_start from one result fetches the next 10 earlier rows.
	 */
	public ArrayList<BaseTrip> getAllTripByStartTime(String time)
	{

		Cursor c = db.query("trips", null, "time_start <? AND is_delete =?", new String[] { time, "0" }, null, null, "time_start desc", "10");

		c.moveToFirst();

		ArrayList<BaseTrip> trips = new ArrayList<BaseTrip>();
		while (!c.isAfterLast())
		{
			BaseTrip bt = null;
			String tripType = c.getString(2);
			if (tripType.equals("1"))
			{
				bt = new AirTripType();
			} else if (tripType.equals("2"))
			{
				bt = new FireTripType();
			} else if (tripType.equals("3"))
			{

				bt = new HotelTripType();
			} else if (tripType.equals("6"))
			{
				bt = new NormalTripType();
			} else if (tripType.equals("5"))
			{
				bt = new PlayTripType();
			} else if (tripType.equals("4"))
			{
				bt = new TourTripType();
			}
			bt.setName(c.getString(1));
			bt.setType(c.getString(2));
			bt.setEvent_id(c.getString(3));
			bt.setTime_start(c.getString(4));
			bt.setTime_end(c.getString(5));
			bt.setUpdate_time(c.getString(6));
			bt.setIs_delete(c.getString(7));
			bt.setParent_id(c.getString(8));
			bt.setHas_accepted(c.getString(9));
			bt.createAppendData(c.getString(10));
			bt.setMembers(convertFromBlob(c.getBlob(11)));
			bt.setHas_read(c.getString(12));
			bt.setRemark(c.getString(13));
			bt.setInviter_image(c.getString(14));
			bt.setInviter_name(c.getString(15));
			bt.setIs_cancel(c.getString(16));
			bt.setInviter_id(c.getString(17));
			bt.setInviter_title(c.getString(18));
			bt.setInviter_phone(c.getString(19));
			bt.setInviter_company(c.getString(20));
			bt.setLast_msg_date(c.getString(21));
			trips.add(bt);
			c.moveToNext();
		}
		c.close();
		return trips;
	}

	/**
	 * Reads column 21, the position the read methods map to last_msg_date. Returns "" when no row
	 * matches, and the value from the last row read when several do.
	 */
	public String getMessageUpdateTime(String event_id)
	{
		Cursor c = db.query("trips", null, "event_id =? ", new String[] { event_id }, null, null, null);
		c.moveToFirst();
		String update_time = "";
		while (!c.isAfterLast())
		{
			update_time = c.getString(21);
			c.moveToNext();
		}
		c.close();
		return update_time;

	}

	/**
	 * Returns non-deleted rows with time_start strictly above time, with no limit and no ORDER BY,
	 * so row order is not fixed.
	 */
	public ArrayList<BaseTrip> getAllTripByTime(String time)
	{
		Cursor c = db.query("trips", null, "time_start >? AND is_delete =?", new String[] { time + "", "0" }, null, null, null);
		c.moveToFirst();

		ArrayList<BaseTrip> trips = new ArrayList<BaseTrip>();
		while (!c.isAfterLast())
		{
			BaseTrip bt = null;
			String tripType = c.getString(2);
			if (tripType.equals("1"))
			{
				bt = new AirTripType();
			} else if (tripType.equals("2"))
			{
				bt = new FireTripType();
			} else if (tripType.equals("3"))
			{

				bt = new HotelTripType();
			} else if (tripType.equals("6"))
			{
				bt = new NormalTripType();
			} else if (tripType.equals("5"))
			{
				bt = new PlayTripType();
			} else if (tripType.equals("4"))
			{
				bt = new TourTripType();
			}
			bt.setName(c.getString(1));
			bt.setType(c.getString(2));
			bt.setEvent_id(c.getString(3));
			bt.setTime_start(c.getString(4));
			bt.setTime_end(c.getString(5));
			bt.setUpdate_time(c.getString(6));
			bt.setIs_delete(c.getString(7));
			bt.setParent_id(c.getString(8));
			bt.setHas_accepted(c.getString(9));
			bt.createAppendData(c.getString(10));
			bt.setMembers(convertFromBlob(c.getBlob(11)));
			bt.setHas_read(c.getString(12));
			bt.setRemark(c.getString(13));
			bt.setInviter_image(c.getString(14));
			bt.setInviter_name(c.getString(15));
			bt.setIs_cancel(c.getString(16));
			bt.setInviter_id(c.getString(17));

			bt.setInviter_title(c.getString(18));
			bt.setInviter_phone(c.getString(19));
			bt.setInviter_company(c.getString(20));
			bt.setLast_msg_date(c.getString(21));

			trips.add(bt);
			c.moveToNext();
		}
		c.close();
		return trips;
	}

	public ArrayList<BaseTrip> getAllTripByDateTime(DateTime date)
	{

		// The window is the 24 hours after date in the default time zone. Both bounds are
		// exclusive, so a trip starting exactly at date is not returned. The bounds are passed in
		// seconds, the unit time_start is stored in.
		Date nextDay = new Date(date.getMilliseconds(TimeZone.getDefault()) + 24 * 60 * 60 * 1000);
		// The next-day Date is converted back to a DateTime, and its seconds value becomes the
		// upper bound.
		DateTime nextDayTime = CalendarHelper.convertDateToDateTime(nextDay);
		// Integer division drops the milliseconds: a date at 1,000,000,000,999 ms gives the lower
		// bound "1000000000", the same as 1,000,000,000,000 ms.
		Cursor c = db.query("trips", null, "time_start >? AND time_start <? AND is_delete =?", new String[] { date.getMilliseconds(TimeZone.getDefault()) / 1000 + "",
				nextDayTime.getMilliseconds(TimeZone.getDefault()) / 1000 + "", "0" }, null, null, null);
		c.moveToFirst();

		ArrayList<BaseTrip> trips = new ArrayList<BaseTrip>();
		while (!c.isAfterLast())
		{
			BaseTrip bt = null;
			String tripType = c.getString(2);
			if (tripType.equals("1"))
			{
				bt = new AirTripType();
			} else if (tripType.equals("2"))
			{
				bt = new FireTripType();
			} else if (tripType.equals("3"))
			{

				bt = new HotelTripType();
			} else if (tripType.equals("6"))
			{
				bt = new NormalTripType();
			} else if (tripType.equals("5"))
			{
				bt = new PlayTripType();
			} else if (tripType.equals("4"))
			{
				bt = new TourTripType();
			}
			bt.setName(c.getString(1));
			bt.setType(c.getString(2));
			bt.setEvent_id(c.getString(3));
			bt.setTime_start(c.getString(4));
			bt.setTime_end(c.getString(5));
			bt.setUpdate_time(c.getString(6));
			bt.setIs_delete(c.getString(7));
			bt.setParent_id(c.getString(8));
			bt.setHas_accepted(c.getString(9));
			bt.createAppendData(c.getString(10));
			bt.setMembers(convertFromBlob(c.getBlob(11)));
			bt.setHas_read(c.getString(12));
			bt.setRemark(c.getString(13));
			bt.setInviter_image(c.getString(14));
			bt.setInviter_name(c.getString(15));
			bt.setIs_cancel(c.getString(16));
			bt.setInviter_id(c.getString(17));

			bt.setInviter_title(c.getString(18));
			bt.setInviter_phone(c.getString(19));
			bt.setInviter_company(c.getString(20));
			bt.setLast_msg_date(c.getString(21));

			trips.add(bt);
			c.moveToNext();
		}
		c.close();
		return trips;
	}

	/**
	 * Joins the update_time of every row, deleted ones included, with no separator: rows holding
	 * 100 and 200 give "100200". With no rows the result is "", and the query fixes no row order.
	 */
	public String getAllTripUpateTimes()
	{

		StringBuffer allTripUpdateTimes = new StringBuffer();
		Cursor c = db.query("trips", new String[] { "update_time" }, null, null, null, null, null);

		c.moveToFirst();

		while (!c.isAfterLast())
		{

			allTripUpdateTimes.append(c.getString(0));

			c.moveToNext();
		}
		c.close();
		return allTripUpdateTimes.toString();
	}

	/**
	 * Builds one map per row, with keys "update_time" and "event_id", over all rows including
	 * those flagged as deleted.
	 */
	public ArrayList<HashMap<String, String>> getAllTripUdateTimeAndEvents()
	{

		ArrayList<HashMap<String, String>> allTripEventIds = new ArrayList<HashMap<String, String>>();
		Cursor c = db.query("trips", new String[] { "update_time", "event_id" }, null, null, null, null, null);

		c.moveToFirst();

		while (!c.isAfterLast())
		{
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("update_time", c.getString(0));
			data.put("event_id", c.getString(1));
			allTripEventIds.add(data);

			c.moveToNext();
		}

		c.close();

		return allTripEventIds;
	}

	/**
	 * Serializes the whole list with Java object serialization, so every element must be
	 * Serializable. Otherwise writeObject throws NotSerializableException, an IOException: the
	 * trace is printed and whatever bytes were written so far are returned.
	 */
	public static byte[] convert(ArrayList<?> data)  
    {  
		
        ByteArrayOutputStream toByte = new ByteArrayOutputStream();  
        ObjectOutputStream oos;  
        try  
        {  
            oos = new ObjectOutputStream(toByte);  
            oos.writeObject(data);  
        } catch (IOException e)  
        {  
            e.printStackTrace();  
        }  
          
        return toByte.toByteArray();  
    }  
      
    /**
     * Reverses convert and returns null after printing the trace on any stream or class-loading
     * error. The cast only checks that the object is an ArrayList; element types are not verified,
     * and a non-list object throws an uncaught ClassCastException.
     */
    @SuppressWarnings("unchecked")  
	public static ArrayList<HashMap<String, String>> convertFromBlob(byte[] data)  
    {  
        ByteArrayInputStream bais = new ByteArrayInputStream(data);  
        ObjectInputStream ois;  
        try  
        {  
            ois = new ObjectInputStream(bais);  
            return (ArrayList<HashMap<String, String>>)ois.readObject();  
        } catch (StreamCorruptedException e)  
        {  
            e.printStackTrace();  
        } catch (IOException e)  
        {  
            e.printStackTrace();  
        } catch (ClassNotFoundException e)  
        {  
            e.printStackTrace();  
        }  
        return null;  
    }  
}
