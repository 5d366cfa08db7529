/*
 * Rebuilds reminder alarms for trips. For each trip, the offsets stored under "remind" plus the
 * trip type are read through LocalHelper.getArrayData, and each offset is subtracted from the
 * trip's start time to make one Alarm saved through AlarmDbadapter. Every public method closes the
 * adapter and then broadcasts "withtrip.alarm" so listeners can reload reminders.
 */
package com.synenix.android.util;

import android.content.Context;
import android.content.Intent;

import com.synenix.android.data.Alarm;
import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.util.AlarmDbadapter;
import com.synenix.android.data.util.TripDbAdapter;

import java.util.ArrayList;

public class RemindUtil {
	/**
	 * 根据所有行程重新设置提醒
	 * 
	 * @param cont
	 */
	public static void reSetRemingFromSetting(Context cont) {
		// Hands every trip to reStartRemingFromTrip, which wipes all alarms first, so the whole
		// alarm table is rebuilt.
		TripDbAdapter tripDbadapter = new TripDbAdapter(cont);
		ArrayList<BaseTrip> allTrip = tripDbadapter.getAllTrip();
		reStartRemingFromTrip(cont, allTrip);
	}

	/**
	 * 设置提醒，已过期的行程删除提醒
	 * 
	 * @param cont
	 */
	public static void reSetRemingFromTrip(Context cont, ArrayList<BaseTrip> trips) {
		AlarmDbadapter adap = new AlarmDbadapter(cont);
		for (BaseTrip b : trips) {
			// The trip's old alarms are deleted before the skip checks, so past or deleted trips
			// end up with no alarms.
			adap.delAlarmByEventId(b.getEvent_id());
			// time_start is in seconds, hence the * 1000 before comparing it with milliseconds;
			// only trips still ahead with is_delete equal to "0" get new alarms.
			if (Long.parseLong(b.getTime_start())*1000 < System.currentTimeMillis() || !"0".equals(b.getIs_delete())) {
				continue;
			}else{
			String[] typeSpliteTimes = LocalHelper.getArrayData(cont, "remind" + b.getType());
			if (typeSpliteTimes == null) {
				continue;
			}
			for (String timeSplite : typeSpliteTimes) {
				if (!timeSplite.trim().equals("")) {
					Alarm alarm = new Alarm(b.getEvent_id(), b.getType(),
							Integer.parseInt(b.getTime_start()) - Integer.parseInt(timeSplite));
					adap.saveAlarm(alarm);
				}
			}}
		}
		adap.close();
		// 发广播通知提醒已改变
		Intent intent = new Intent();
		intent.setAction("withtrip.alarm");
		cont.sendBroadcast(intent);
	}

	/**
	 * 清空后重新设置提醒
	 * 
	 * @param cont
	 */
	public static void reStartRemingFromTrip(Context cont, ArrayList<BaseTrip> trips) {
		AlarmDbadapter adap = new AlarmDbadapter(cont);
		// Unlike the list overload above, this starts from an empty table and checks neither start
		// time nor is_delete.
		adap.clearAll();
		// 获取该类型的提醒，根据提醒类型来存储
		for (BaseTrip b : trips) {
			String[] typeSpliteTimes = LocalHelper.getArrayData(cont, "remind" + b.getType());
			if (typeSpliteTimes == null) {
				continue;
			}
			for (String timeSplite : typeSpliteTimes) {
				if (!timeSplite.trim().equals("")) {
					Alarm alarm = new Alarm(b.getEvent_id(), b.getType(),
							Integer.parseInt(b.getTime_start()) - Integer.parseInt(timeSplite));
					adap.saveAlarm(alarm);
				}
			}
		}
		adap.close();
		// 发广播通知提醒已改变
		Intent intent = new Intent();
		intent.setAction("withtrip.alarm");
		cont.sendBroadcast(intent);
	}

	/**
	 * 修改提醒提醒
	 * 
	 * @param cont
	 * @param oldtrip
	 * @param newtirp
	 */
	public static void reSetRemingFromTrip(Context cont, BaseTrip oldtrip, BaseTrip newtirp) {
		AlarmDbadapter adap = new AlarmDbadapter(cont);
		// 删除原有的提醒
		adap.delAlarmByEventId(oldtrip.getEvent_id());
		String[] typeSpliteTimes = LocalHelper.getArrayData(cont, "remind" + newtirp.getType());
		if (typeSpliteTimes == null) {
			typeSpliteTimes = new String[0];
		}
		for (String timeSplite : typeSpliteTimes) {
			if (!timeSplite.trim().equals("")) {
				Alarm alarm = new Alarm(newtirp.getEvent_id(), newtirp.getType(),
						Integer.parseInt(newtirp.getTime_start()) - Integer.parseInt(timeSplite));
				adap.saveAlarm(alarm);
			}
		}
		adap.close();
		// 发广播通知提醒已改变
		Intent intent = new Intent();
		intent.setAction("withtrip.alarm");
		cont.sendBroadcast(intent);
	}

	public static void delRemingFromTrip(Context cont, BaseTrip basetrip) {
		AlarmDbadapter adap = new AlarmDbadapter(cont);
		adap.delAlarmByEventId(basetrip.getEvent_id());
		adap.close();
		// 发广播通知提醒已改变
		Intent intent = new Intent();
		intent.setAction("withtrip.alarm");
		cont.sendBroadcast(intent);
	}
}
