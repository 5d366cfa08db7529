/*
 * Shared constants for trip and event data: key and column names, plus the coded values stored
 * under them. Each trip type appears twice, once as a String code and once as an int with the same
 * number, so both forms can be compared. The database adapters in this package use ID, TYPE,
 * EVENT_ID, NAME and PHONE as column names when they build ContentValues and selections.
 */
package com.synenix.android.data;

public class TripType {
	/**
	 * Separator joined between parts of a composite key; it is a space followed by an empty pair
	 * of parentheses.
	 */
	public static final String SPLITE_BY_KEY = " ()";
	/**
	 * Regex-escaped form of the parenthesis pair, so that String.split matches a literal "()"
	 * instead of an empty group; the leading space of SPLITE_BY_KEY is not part of this pattern.
	 */
	public static final String SPLITE_BY_KEY_DECODE = "\\(\\)";

	/**
	 * The adapters pass this name as the nullColumnHack argument of SQLiteDatabase.insert.
	 */
	public static final String ID = "_id";
	public static final String TYPE = "type";
	/**
	 * String trip-type codes; each one must stay equal to the int constant of the same type below,
	 * e.g. TYPE_AIR "1" and TYPE_AIR_INT 1.
	 */
	public static final String TYPE_AIR = "1";
	public static final String TYPE_FIRE = "2";
	public static final String TYPE_HOTEL = "3";
	public static final String TYPE_MEETING = "4";
	public static final String TYPE_PARTY = "5";

	public static final String DELETED_NO = "0";
	public static final String DELETED_YES = "1";
	public static final int TYPE_AIR_INT = 1;
	public static final int TYPE_FIRE_INT = 2;
	public static final int TYPE_HOTEL_INT = 3;
	public static final int TYPE_MEETING_INT = 4;
	public static final int TYPE_PARTY_INT = 5;

	/**
	 * Sixth type code, placed after the five specific kinds above; its String and int forms must
	 * also stay in step.
	 */
	public static final int TYPE_NORMAL_INT = 6;
	public static final String TYPE_NORMAL = "6";

	public static final String HAS_READ = "has_read";
	/**
	 * Values stored under HAS_READ: "1" for read, "2" for has a message, and NOT_READED "0" for
	 * unread.
	 */
	public static final String HAS_READED = "1";
	public static final String HAS_MESSAGE = "2";

	public static final String NOT_READED = "0";

	public static final String HAS_ACCEPTED = "has_accepted";

	public static final String COMPANY = "company";
	public static final String COMPANY_NAME = "company_name";
	public static final String MEETING = "Meeting";
	public static final String PHONE = "phone";
	public static final String DESC = "desc";
	public static final String APPEND = "append";

	public static final String CITY = "city";

	public static final String TITLE = "title";
	/**
	 * START_TIME ("start_time") and TIME_START ("time_start") are different keys, and so are
	 * END_TIME and TIME_END, so they are not interchangeable.
	 */
	public static final String START_TIME = "start_time";
	public static final String END_TIME = "end_time";
	public static final String LATITUDE = "latitude";// 纬度
	public static final String LONGITUDE = "longitude";// 经度
	public static final String ADDRESS = "address";
	public static final String IS_CANCEL = "has_cancel";

	/**
	 * delete 是否删除，0表示未删除，1表示删除
	 */
	public static final String IS_DELETE = "is_delete";

	/**
	 * FLIGHT and AIRPORT_FLIGHT both hold "flight", so either one addresses the same key.
	 */
	public static final String FLIGHT = "flight";

	public static final String TRIP = "trip";

	public static final String TRAIN = "train";

	public static final String HOTEL = "hotel";

	public static final String MEMBERS = "members";

	public static final String EVENTS = "events";

	public static final String OLD_EVENT = "oldevent";

	public static final String NEW_EVENT = "newevent";

	public static final String EVENT_ID = "event_id";

	public static final String UPDATE_TIME = "update_time";

	public static final String INVITER_ID = "inviter_id";

	public static final String INVITER_NAME = "inviter_name";

	public static final String INVITER_TITLE = "inviter_title";

	public static final String AVATAR = "avatar";

	public static final String INVITER_AVATAR = "inviter_avatar";

	public static final String INVITER_COMPANY = "inviter_company";

	public static final String INVITER_PHONE = "inviter_phone";

	public static final String TIME_START = "time_start";

	public static final String TIME_END = "time_end";

	public static final String AIRPORT_FROM_LITE = "airport_from_lite";

	public static final String AIRPORT_TO_LITE = "airport_to_lite";

	public static final String AIRPORT_FROM = "airport_from";

	public static final String AIRPORT_TO = "airport_to";

	public static final String PARENT_ID = "parent_id";

	/**
	 * The stored key is "last_msg_date", which differs from the constant's name.
	 */
	public static final String LAST_MESSAGE_UPDATE_TIME = "last_msg_date";

	public static final String STATION_FROM = "station_from";

	public static final String STATION_TO = "station_to";

	public static final String NOTE = "note";

	/**
	 * Key "mode"; TRIP_MODE_INVITE ("invite") is one value it can hold.
	 */
	public static final String TRIP_MODE = "mode";

	public static final String EVENT = "event";

	public static final String DISTANCE = "distance";

	public static final String ALL_TRIPS = "allTrips";

	/**
	 * The stored key is singular, "member_id", while MEMBERS is "members".
	 */
	public static final String MEMBERS_ID = "member_id";
	public static final String TRIP_MODE_INVITE = "invite";
	public static final String NAME = "name";
	public static final String AIRPORT_FLIGHT = "flight";
	public static final String ADDRESS_FROM = "address_from";
	public static final String ADDRESS_TO = "address_to";
	public static final String MEMO = "memo";



}
