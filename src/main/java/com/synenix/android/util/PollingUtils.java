/*
 * Every alarm is built from an explicit Intent of cls with the given action and request code 0, so
 * a later call with the same pair updates the same PendingIntent. Delays are counted on the
 * elapsed-realtime clock, so changing the wall clock or the time zone does not move them. The
 * _WAKEUP type wakes the device when an alarm is due.
 */
package com.synenix.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * One-shot alarms that start a service or send a broadcast to a receiver after a delay. Each call
 * replaces the alarm of the same class and action, so whoever is woken arms the next one.
 */
public class PollingUtils {

	/**
	 * 开启轮询服务: starts cls with action after the given number of seconds.
	 */
	public static void startPollingService(Context context, int seconds, Class<?> cls, String action) {
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		// getService makes the alarm start the service directly; the same class and action must be
		// rebuilt in stopPollingService to cancel it.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// The long literal keeps the multiplication from overflowing int when the second count is
		// large.
		setAlarm(context, seconds * 1000L, pendingIntent);
	}

	/**
	 * 停止轮询服务: class and action must be the ones startPollingService was given.
	 */
	public static void stopPollingService(Context context, Class<?> cls, String action) {
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		// If no alarm was set, this creates a PendingIntent and cancel has nothing to remove.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(pendingIntent);
	}

	/**
	 * 秒级倒计时: broadcasts action to cls after the given number of seconds.
	 */
	public static void startPollingBroadcase(Context context, int seconds, Class<?> cls, String action) {
		setBroadcast(context, seconds * 1000L, cls, action);
	}

	/**
	 * 小时级倒计时: broadcasts action to cls after the given number of hours.
	 */
	public static void startPollingBroadcaseHEx(Context context, int hours, Class<?> cls, String action) {
		// Computed in long from the first factor on: 24 hours gives 86,400,000 ms, whereas in int
		// arithmetic 600 hours would already overflow.
		setBroadcast(context, hours * 60L * 60 * 1000, cls, action);
	}

	/**
	 * 分钟级倒计时: broadcasts action to cls after the given number of minutes.
	 */
	public static void startPollingBroadcaseMEx(Context context, int minutes, Class<?> cls, String action) {
		setBroadcast(context, minutes * 60L * 1000, cls, action);
	}

	private static void setBroadcast(Context context, long delay, Class<?> cls, String action) {
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		setAlarm(context, delay, pendingIntent);
	}

	private static void setAlarm(Context context, long delay, PendingIntent pendingIntent) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// set may be delivered late on newer systems, so a countdown can fire somewhat after its
		// delay.
		manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
	}
}
