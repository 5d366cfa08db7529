/*
 * Reads and writes two tables. The first, "common_contact", holds name and phone, is keyed by
 * name, and is insert-only. The second, "friends", holds a full profile keyed by person_ssid;
 * saveFriend inserts a row or updates the existing one. Every friends reader builds a Person from
 * columns 1 to 15 by position, and the readers differ only in their filter on the isFriend and
 * isCollect flags ("1" or "0") or on person_ssid. Two helpers convert between a list and a
 * "-"-joined string.
 */
package com.synenix.android.data.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.synenix.android.data.Person;
import com.synenix.android.data.TripType;

import java.util.ArrayList;

public class PersonDbAdapter {
	private volatile SQLiteDatabase db;
	private SQLiteDBHelper dbHelper;

	public PersonDbAdapter(Context context) {
		this.dbHelper = new SQLiteDBHelper(context, null);
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * Replaces the shared handle with a fresh writable database from the helper.
	 */
	public void openWrite() {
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
		db.delete("common_contact", null, null);
	}

	public void savePerson(Person person) {
		ContentValues values = new ContentValues();
		values.put(TripType.NAME, person.getName());
		values.put(TripType.PHONE, person.getPhone());

		try {
			// A person is inserted only when no row already has the same name. Example: saving
			// ("Ann","123") and then ("Ann","456") keeps phone 123, and the second save does
			// nothing.
			Cursor cursor = db.query(
					"common_contact",
					new String[] { TripType.NAME },
					TripType.NAME + " =?",
					new String[] { person.getName() }, null, null, null);
			boolean isExist = cursor.moveToFirst();
			if (!isExist) {
				db.insert("common_contact", TripType.ID, values);
			}
			cursor.close();
		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}

	}

	/**
	 * Each person gets its own lookup and insert, with no surrounding transaction, so an earlier
	 * person stays saved if a later one fails.
	 */
	public void saveAllPerson(ArrayList<Person> persons) {
		for (Person person : persons) {
			savePerson(person);
		}
	}

	public ArrayList<Person> getAllPerson() {
		Cursor cursor = db.query("common_contact", null, null, null,
				null, null, null);
		cursor.moveToFirst();
		ArrayList<Person> persons = new ArrayList<Person>();
		while (!cursor.isAfterLast()) {
			Person person = new Person();
			// Name is read from position 2 and phone from position 1, which relies on the
			// common_contact column order.
			person.setName(cursor.getString(2));
			person.setPhone(cursor.getString(1));
			persons.add(person);
			cursor.moveToNext();
		}
		cursor.close();
		return persons;

	}
	/**
	 * Returns every friends row whatever its flags; positions 1 to 15 map in turn to phone, name,
	 * company, job, remark, collect, friend, content, avatar URL, emails, tags, ssid, prefix,
	 * first letter and block.
	 */
	public ArrayList<Person> getAllFriend() {
		Cursor cursor = db.query("friends",
				null, 
				null, null, null, null, null);
		cursor.moveToFirst();
		ArrayList<Person> persons = new ArrayList<Person>();
		while (!cursor.isAfterLast()) {
			Person p = new Person();
			p.setPhone(cursor.getString(1));
			p.setName(cursor.getString(2));
			p.setCompany(cursor.getString(3));
			p.setJob(cursor.getString(4));
			p.setRemark(cursor.getString(5));
			p.setCollect(cursor.getString(6));
			p.setFriend(cursor.getString(7));
			p.setContent(cursor.getString(8));
			p.setAvatar_url(cursor.getString(9));
			p.setEmails(cursor.getString(10));
			p.setTags(cursor.getString(11));
			p.setPersonSsid(cursor.getString(12));
			p.setPrefix(cursor.getString(13));
			p.setFirstAlphabet(cursor.getString(14));
			p.setIsBlock(cursor.getString(15));
			persons.add(p);
			cursor.moveToNext();
		}
		cursor.close();
		return persons;
	}

	public ArrayList<Person> getAllFriends() {
		// The flag is compared as the string "1", matching how the rows are stored.
		Cursor cursor = db.query("friends",
				null, 
				"isFriend"
				+ " =?", new String[] { "1" }, null, null, null);
		cursor.moveToFirst();
		ArrayList<Person> friends = new ArrayList<Person>();
		while (!cursor.isAfterLast()) {
			Person p = new Person();
			p.setPhone(cursor.getString(1));
			p.setName(cursor.getString(2));
			p.setCompany(cursor.getString(3));
			p.setJob(cursor.getString(4));
			p.setRemark(cursor.getString(5));
			p.setCollect(cursor.getString(6));
			p.setFriend(cursor.getString(7));
			p.setContent(cursor.getString(8));
			p.setAvatar_url(cursor.getString(9));
			p.setEmails(cursor.getString(10));
			p.setTags(cursor.getString(11));
			p.setPersonSsid(cursor.getString(12));
			p.setPrefix(cursor.getString(13));
			p.setFirstAlphabet(cursor.getString(14));
			p.setIsBlock(cursor.getString(15));
			friends.add(p);
			cursor.moveToNext();
		}
		cursor.close();
		return friends;
	}

	public ArrayList<Person> getAllNotFriends() {
		// Same mapping as getAllFriends, but selects rows whose isFriend is "0".
		Cursor cursor = db.query("friends",
				null,
				"isFriend" + " =?",
				new String[] { "0"}, null, null, null);
		cursor.moveToFirst();
		ArrayList<Person> friends = new ArrayList<Person>();
		while (!cursor.isAfterLast()) {
			Person p = new Person();
			p.setPhone(cursor.getString(1));
			p.setName(cursor.getString(2));
			p.setCompany(cursor.getString(3));
			p.setJob(cursor.getString(4));
			p.setRemark(cursor.getString(5));
			p.setCollect(cursor.getString(6));
			p.setFriend(cursor.getString(7));
			p.setContent(cursor.getString(8));
			p.setAvatar_url(cursor.getString(9));
			p.setEmails(cursor.getString(10));
			p.setTags(cursor.getString(11));
			p.setPersonSsid(cursor.getString(12));
			p.setPrefix(cursor.getString(13));
			p.setFirstAlphabet(cursor.getString(14));
			p.setIsBlock(cursor.getString(15));
			friends.add(p);
			cursor.moveToNext();
		}
		cursor.close();
		return friends;
	}


	public ArrayList<Person> getAllCollections() {
		// Both flags must be "1", so collected people who are not friends are left out.
		Cursor cursor = db.query("friends",
						null,
						"isCollect" + " =? AND " + "isFriend" + " =?",
						new String[] { "1", "1" }, null, null, null);
		cursor.moveToFirst();
		ArrayList<Person> collections = new ArrayList<Person>();
		while (!cursor.isAfterLast()) {
			Person p = new Person();
			p.setPhone(cursor.getString(1));
			p.setName(cursor.getString(2));
			p.setCompany(cursor.getString(3));
			p.setJob(cursor.getString(4));
			p.setRemark(cursor.getString(5));
			p.setCollect(cursor.getString(6));
			p.setFriend(cursor.getString(7));
			p.setContent(cursor.getString(8));
			p.setAvatar_url(cursor.getString(9));
			p.setEmails(cursor.getString(10));
			p.setTags(cursor.getString(11));
			p.setPersonSsid(cursor.getString(12));
			p.setPrefix(cursor.getString(13));
			p.setFirstAlphabet(cursor.getString(14));
			p.setIsBlock(cursor.getString(15));
			collections.add(p);
			cursor.moveToNext();
		}
		cursor.close();
		return collections;
	}

	/**
	 * The result is never null: with no match the Person keeps its initial fields, and with
	 * several matches the last row read wins.
	 */
	public Person getFriend(String personSSID) {
		Cursor cursor = db.query("friends",
				null, 
				"person_ssid" + " =?", new String[] { personSSID }, null, null, null);
		cursor.moveToFirst();
	    Person p = new Person();
		while (!cursor.isAfterLast()) {
			p.setPhone(cursor.getString(1));
			p.setName(cursor.getString(2));
			p.setCompany(cursor.getString(3));
			p.setJob(cursor.getString(4));
			p.setRemark(cursor.getString(5));
			p.setCollect(cursor.getString(6));
			p.setFriend(cursor.getString(7));
			p.setContent(cursor.getString(8));
			p.setAvatar_url(cursor.getString(9));
			p.setEmails(cursor.getString(10));
			p.setTags(cursor.getString(11));
			p.setPersonSsid(cursor.getString(12));
			p.setPrefix(cursor.getString(13));
			p.setFirstAlphabet(cursor.getString(14));
			p.setIsBlock(cursor.getString(15));
			cursor.moveToNext();
		}
		cursor.close();
		return p;
	}


	public ArrayList<Person> searchFriend(String string) {
		// These eight columns are OR-ed together, so one substring hit in any of them selects the
		// row.
		String[] columns = new String[] { "phone",
				"name", "company", "job",
				"content", "remark", "tags", "firstAlphabet" }; 
		// One pattern per placeholder, eight in all, each wrapping the input in % for a substring
		// match. Example: "li" becomes "%li%". Any % or _ inside the input also acts as a
		// wildcard.
		String[] searchStrings = new String[] { "%" + string + "%",
				"%" + string + "%", "%" + string + "%", "%" + string + "%", "%" + string + "%" , "%" + string + "%" ,"%" + string + "%", "%" + string + "%"}; 
		ArrayList<Person> persons = new ArrayList<Person>();
		Cursor cursor = db.query("friends",
				null, 
				columns[0] + " LIKE?" + " OR " + columns[1] + " LIKE?" + " OR "
						+ columns[2] + " LIKE?" + " OR " + columns[3]
						+ " LIKE?" + " OR " + columns[4]
								+ " LIKE?" + " OR " + columns[5]
										+ " LIKE?" + " OR " + columns[6]
												+ " LIKE?" + " OR " + columns[7]
														+ " LIKE?", searchStrings, null,
														null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Person p = new Person();
			p.setPhone(cursor.getString(1));
			p.setName(cursor.getString(2));
			p.setCompany(cursor.getString(3));
			p.setJob(cursor.getString(4));
			p.setRemark(cursor.getString(5));
			p.setCollect(cursor.getString(6));
			p.setFriend(cursor.getString(7));
			p.setContent(cursor.getString(8));
			p.setAvatar_url(cursor.getString(9));
			p.setEmails(cursor.getString(10));
			p.setTags(cursor.getString(11));
			p.setPersonSsid(cursor.getString(12));
			p.setPrefix(cursor.getString(13));
			p.setFirstAlphabet(cursor.getString(14));
			p.setIsBlock(cursor.getString(15));
			cursor.moveToNext();
			persons.add(p);
		}
		cursor.close();
		return persons;
	}


	public void saveFriends(ArrayList<Person> persons) {
		for(int i = 0; i < persons.size(); i++)
		{
			saveFriend(persons.get(i));
		}
	}

	/**
	 * Writes every profile field. The lookup by person_ssid then decides between insert and
	 * update, so repeated saves of the same ssid keep one row.
	 */
	public void saveFriend(Person person) {
		ContentValues values = new ContentValues();
		values.put("phone", person.getPhone());
		values.put("name", person.getName());
		values.put("company", person.getCompany());
		values.put("job", person.getJob());
		values.put("remark", person.getRemark());
		values.put("isCollect", person.isCollect());
		values.put("isFriend", person.isFriend());
		values.put("content", person.getContent());
		values.put("avatar_url", person.getAvatar_url());
		values.put("emails", person.getEmails());
		values.put("tags", person.getTags());
		values.put("person_ssid", person.getPersonSsid());
		values.put("prefix", person.getPrefix());
		values.put("firstAlphabet", person.getFirstAlphabet());
		values.put("is_block", person.getIsBlock());
		try {
			Cursor cursor = db.query(
					"friends",
					new String[] { "person_ssid" },
					"person_ssid" + " =?",
					new String[] { person.getPersonSsid() }, null, null, null);
			boolean isExist = cursor.moveToFirst();
			if (!isExist) {
				// "person_ssid" is passed as the nullColumnHack argument.
				db.insert("friends", "person_ssid",
						values);
			}
			else {
				db.update("friends", values, "person_ssid" + " =?", new String[] { person.getPersonSsid() });
			}
			cursor.close();
		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}

	}

	/**
	 * type is used directly as a column name. An unknown column makes the update throw, and that
	 * exception is caught and logged.
	 */
	public void updateContacts(String type, String value, String personSsid) {
		ContentValues values = new ContentValues();
		values.put(type, value);		
		try {
			db.update("friends", values, "person_ssid"
					+ " =?", new String[] { personSsid });
		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}
	}

	/**
	 * Removes the row from friends only; common_contact is not touched.
	 */
	public void deletePerson(Person person) {
		try {
			db.delete("friends", "person_ssid"
					+ " =?", new String[] { person.getPersonSsid() });
		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}
	}
	/**
	 * Returns null, not an empty list, for null or "". Example: "a-b-c" gives [a, b, c] and "a--b"
	 * gives [a, "", b], while String.split drops trailing empty parts, so "a-" gives [a].
	 */
	public ArrayList<String> getListFromString(String s){
		ArrayList<String> results = null;
		if(s!=null&&!s.equals("")){
		results = new ArrayList<String>();
		String[] result = s.split("-");		
		for(String b : result){
			results.add(b);
		}		
		}
		return results;
	}

	/**
	 * The reverse of getListFromString: each item is followed by "-" and the final dash is then
	 * removed. Example: [a, b] gives "a-b", and an empty list gives "". An item that contains "-"
	 * would be split apart when read back.
	 */
	private String getStringFromList(ArrayList<String> list) {
		StringBuffer sb = new StringBuffer();		
		for (String s : list) {
			sb.append(s);
			sb.append("-");
		}
		if(list.size()>0)
		  sb.delete(sb.length()-1, sb.length());
		return sb.toString();
	}
}
