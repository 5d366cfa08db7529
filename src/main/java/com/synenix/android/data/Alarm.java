/*
 * Read-only holder that pairs a trip's event id and type with an int timestamp; the constructor is
 * the only place its fields are set.
 */
package com.synenix.android.data;

/**
 * One reminder row: the trip it belongs to and the time, in seconds, at which it goes off.
 */
public class Alarm {
	String eventId;
	String type;
	int timestamp;

	public Alarm(String eventId, String type, int timestamp) {
		this.eventId = eventId;
		this.type = type;
		this.timestamp = timestamp;
	}

	public String getEventId() {
		return eventId;
	}

	public String getType() {
		return type;
	}

	public int getTimestamp() {
		return timestamp;
	}
}
