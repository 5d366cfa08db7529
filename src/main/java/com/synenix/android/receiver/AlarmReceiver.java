/*
 * Keeps at most one pending system alarm for the trip reminders and rebuilds it from the alarms
 * table whenever a broadcast arrives. Both actions end in setNextAlarm. It always builds the same
 * PendingIntent (request code 0, same action), so each new schedule replaces the old one. The fire
 * path first reads the due event ids and their trips, opening and closing each database adapter
 * within the call.
 */
package com.synenix.android.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.synenix.android.AlarmActivity;
import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.util.AlarmDbadapter;
import com.synenix.android.data.util.TripDbAdapter;

import java.util.ArrayList;

/**
 * Turns the alarms table into one system alarm at a time. "withtrip.alarm" (the table changed)
 * sets the system alarm for the earliest future reminder; when that goes off ("withtrip.alarm.fire"
 * with its timestamp in seconds), the trips due then are shown in AlarmActivity and the next
 * reminder is set.
 */
public class AlarmReceiver extends BroadcastReceiver {
	private static final String ACTION_CHANGED = "withtrip.alarm";
	private static final String ACTION_FIRE = "withtrip.alarm.fire";
	private static final String TIMESTAMP = "timestamp";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Times here are Unix seconds, the same unit as the stamps the alarms table returns.
		long now = System.currentTimeMillis() / 1000;
		if (ACTION_FIRE.equals(intent.getAction())) {
			// If the extra is missing, timestamp is -1 and the Math.max below falls back to now.
			int timestamp = intent.getIntExtra(TIMESTAMP, -1);
			showAlarms(context, timestamp);
			// Searching from the fired stamp, or from now when the alarm came late, skips the
			// reminder just shown. For example, an alarm fired for 1000 and delivered at 1003
			// looks for reminders after 1003.
			setNextAlarm(context, Math.max(now, timestamp));
		} else if (ACTION_CHANGED.equals(intent.getAction())) {
			setNextAlarm(context, now);
		}
	}

	private void showAlarms(Context context, int timestamp) {
		AlarmDbadapter alarmDbadapter = new AlarmDbadapter(context);
		// Each adapter is closed right after its one query, before any early return below.
		ArrayList<String> eventIds = alarmDbadapter.getEventsByTime(timestamp);
		alarmDbadapter.close();
		if (eventIds.size() == 0) {
			return;
		}
		TripDbAdapter tripDbAdapter = new TripDbAdapter(context);
		ArrayList<BaseTrip> trips = tripDbAdapter.getAllTripByEventId(eventIds);
		tripDbAdapter.close();
		if (trips.size() == 0) {
			return;
		}
		Intent alarmIntent = new Intent(context, AlarmActivity.class);
		// Required because a receiver's context is not an activity; without this flag
		// startActivity throws.
		alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Trips travel as parcelables, so BaseTrip has to stay Parcelable for this extra.
		alarmIntent.putParcelableArrayListExtra("alarms", trips);
		context.startActivity(alarmIntent);
	}

	/**
	 * Sets the system alarm to the first reminder after the given time (seconds), or cancels it
	 * when there is none.
	 */
	private void setNextAlarm(Context context, long after) {
		AlarmDbadapter alarmDbadapter = new AlarmDbadapter(context);
		int next = alarmDbadapter.getLastAlarmStamp(after);
		alarmDbadapter.close();

		Intent fireIntent = new Intent(context, AlarmReceiver.class);
		fireIntent.setAction(ACTION_FIRE);
		fireIntent.putExtra(TIMESTAMP, next);
		// Request code 0 and the fixed action make this the same PendingIntent every time, and
		// FLAG_UPDATE_CURRENT swaps in the new timestamp extra.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, fireIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// getLastAlarmStamp gives 0 (a NULL min) when no reminder is left
		if (next > after) {
			// RTC_WAKEUP expects wall-clock milliseconds; the long literal keeps next * 1000 from
			// overflowing int.
			manager.setExact(AlarmManager.RTC_WAKEUP, next * 1000L, pendingIntent);
		} else {
			manager.cancel(pendingIntent);
		}
	}
}
