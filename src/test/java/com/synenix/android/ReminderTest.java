/*
 * Drives the reminder settings screen, the trip sync service and the alarm screen against the test
 * server, then checks what each keeps: the server profile, LocalHelper's local values, the
 * AlarmDbadapter rows and the system alarm that Robolectric's shadow AlarmManager records. Trips
 * are added on the server with addTrip and brought onto the device with sync. Their reminders then
 * show up as the one scheduled alarm that scheduled() finds by its intent action. Syncs, saves and
 * alarm changes finish off the test thread, so every check polls a condition with waitUntil rather
 * than assuming the work is done.
 */
package com.synenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.synenix.android.data.Alarm;
import com.synenix.android.data.util.AlarmDbadapter;
import com.synenix.android.data.util.SQLiteDBHelper;
import com.synenix.android.data.util.TripDbAdapter;
import com.synenix.android.service.TripSynService;
import com.synenix.android.util.LocalHelper;
import com.synenix.android.util.TextUtil;
import com.synenix.android.view.AlarmView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Issue 9: reminder times per trip kind, and the alarm a synced trip raises. */
public class ReminderTest extends AppTest {

	@Test
	public void setReminderTimes() throws Exception {
		String ssid = signIn("张三");
		// Times are epoch seconds, the unit addTrip and AlarmDbadapter take; a ScheduledAlarm's
		// triggerAtTime is in milliseconds, hence the * 1000 in the alarm checks.
		long now = System.currentTimeMillis() / 1000;
		String meeting = addTrip(ssid, "4", "例会", now + 2 * 86400);
		String other = addTrip(ssid, "6", "看展", now + 3 * 86400);
		// Both trips must be in the local trip table before the save, so that reminder rows can be
		// worked out for them.
		sync(2);
		AlarmDbadapter alarms = new AlarmDbadapter(app());
		// A reminder row for an event id no trip has; the size check on now + 100 below expects
		// the save to have cleared it.
		alarms.saveAlarm(new Alarm("stale", "6", (int) now + 100));
		alarms.close();

		final RemindActivity remind = Robolectric.buildActivity(RemindActivity.class).setup().get();
		LinearLayout rows = (LinearLayout) remind.findViewById(R.id.add_view);
		assertEquals(6, rows.getChildCount());
		// rows: flight, train, hotel, party, meeting, other; each gets its own time and one day
		for (int i = 0; i < 6; i++) {
			AlarmView row = (AlarmView) rows.getChildAt(i);
			row.findViewById(R.id.alarm_remind).performClick();
			assertEquals(View.VISIBLE, row.getScrollViewVisible());
			ViewGroup choices = (ViewGroup) row.findViewById(R.id.scroll);
			// Row i picks choice i and choice 6, so each kind gets its own pair; the second
			// visibility check looks at a choice that was not picked (choice 1 for row 0, whose
			// own choice is 0).
			choices.getChildAt(i).findViewById(R.id.alarm).performClick();
			choices.getChildAt(6).findViewById(R.id.alarm).performClick();
			ViewGroup shown = (ViewGroup) row.findViewById(R.id.item_layout);
			assertEquals(View.VISIBLE, shown.getChildAt(i).getVisibility());
			assertEquals(View.GONE, shown.getChildAt(i == 0 ? 1 : 0).getVisibility());
		}
		click(remind, R.id.btn_save);
		// Saving goes through the server, so the test waits for the screen to finish rather than
		// checking at once.
		waitUntil("the screen to close", new Callable<Boolean>() {
			public Boolean call() {
				return remind.isFinishing();
			}
		});

		JSONObject kept = new JSONObject(server.call("UserProfile/setProfile", Collections.singletonMap("ssid", ssid)))
				.getJSONObject("profile");
		String[] keys = { "flight_remind", "train_remind", "hotel_remind", "party_remind", "meeting_remind", "other_remind" };
		for (int i = 0; i < 6; i++) {
			// Each mask is bit i for the row's own choice plus bit 6 for the one-day choice: for
			// the meeting row i = 4, so 16 + 64 = 80.
			String mask = String.valueOf((1 << i) + 64);
			assertEquals(keys[i], mask, kept.getString(keys[i]));
			assertEquals(keys[i], mask, LocalHelper.getDataByKey(app(), keys[i]));
		}
		// Kind 4 keeps its chosen offsets in seconds, each followed by '#': choice 4 gave 7200 and
		// choice 6 gave 86400; kind 6 picked choice 5, which gives 10800.
		assertEquals("7200#86400#", LocalHelper.getDataByKey(app(), "remind4"));
		assertEquals("10800#86400#", LocalHelper.getDataByKey(app(), "remind6"));

		alarms = new AlarmDbadapter(app());
		// The meeting starts at now + 2 days, so its two-hour reminder is at now + 2 days − 7200;
		// the other trip's one-day reminder, now + 3 days − 86400, also lands at now + 2 days.
		assertEquals(Arrays.asList(meeting), alarms.getEventsByTime((int) (now + 2 * 86400 - 7200)));
		assertEquals(Arrays.asList(other), alarms.getEventsByTime((int) (now + 2 * 86400)));
		assertEquals(0, alarms.getEventsByTime((int) now + 100).size());
		alarms.close();
		// The earliest reminder of all is the meeting's one-day one, now + 2 days − 86400 = now +
		// 1 day, so that is the system alarm that gets set.
		assertEquals((now + 86400) * 1000, nextAlarm().triggerAtTime);
	}

	@Test
	public void syncedTripRaisesAlarm() throws Exception {
		String ssid = signIn("张三");
		// what login keeps of the server's masks: "8" is one hour before
		LocalHelper.setArrayData(app(), "remind6", TextUtil.ConvertTimeRemind("8"));
		long start = System.currentTimeMillis() / 1000 + 3 * 3600;
		// a kind with no reminder times stored, listed first, leaves the next trip's alarm
		addTrip(ssid, "4", "例会", start - 3600);
		addTrip(ssid, "6", "看展", start);
		sync(2);
		ScheduledAlarm alarm = nextAlarm();
		// Kind 4 has nothing stored, so the alarm set is the other trip's one-hour reminder: start
		// − 3600.
		assertEquals((start - 3600) * 1000, alarm.triggerAtTime);

		// The alarm screen plays the default notification sound, and the shadow media player needs
		// media info for that source before it can play it; here that is 1000 ms long with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		AlarmActivity shown = next(AlarmActivity.class);
		assertEquals("看展", text(shown, R.id.content));
		assertEquals(new SimpleDateFormat("HH:mm").format(start * 1000), text(shown, R.id.time));
		// About three hours remain; the pattern also accepts 2 hours and 50-odd minutes, so
		// minutes passing or rounding down during the test does not fail it.
		assertTrue(text(shown, R.id.alarm_time).matches("距离开始还有(3小时|2小时5\\d分钟)"));
		assertTrue(shown.mp.isPlaying());
		click(shown, R.id.btn_ok);
		assertTrue(shown.isFinishing());
	}

	@Test
	public void resyncedTripKeepsOneAlarmAndDeletedTripNone() throws Exception {
		final String ssid = signIn("张三");
		LocalHelper.setArrayData(app(), "remind6", TextUtil.ConvertTimeRemind("8"));
		long now = System.currentTimeMillis() / 1000;
		final String event = addTrip(ssid, "6", "看展", now + 3 * 3600);
		sync(1);
		// A start at now + 3 h with a one-hour reminder gives an alarm at now + 2 h.
		assertEquals((now + 2 * 3600) * 1000, nextAlarm().triggerAtTime);

		// moved two hours later on the server: the next sync leaves one alarm, at the new time
		Map<String, String> p = new HashMap<String, String>();
		p.put("ssid", ssid);
		p.put("event_id", event);
		p.put("start_time", String.valueOf(now + 5 * 3600));
		server.call("Event/update", p);
		// Passing -1 skips the wait because the trip count stays at one, so waiting on the count
		// would prove nothing; the stored start time is waited on instead.
		sync(-1);
		waitUntil("the moved trip", stored(event, "time_start", String.valueOf(now + 5 * 3600)));
		// The moved start, now + 5 h, less the one-hour reminder.
		final long moved = (now + 4 * 3600) * 1000;
		waitUntil("the alarm to move", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return nextAlarm().triggerAtTime == moved;
			}
		});
		AlarmDbadapter alarms = new AlarmDbadapter(app());
		// No reminder row is left at the old time, so the move replaced the alarm row rather than
		// adding a second one.
		assertEquals(0, alarms.getEventsByTime((int) (now + 2 * 3600)).size());
		alarms.close();

		// deleted on the server: the next sync leaves no alarm for it
		server.call("Event/delete", p);
		sync(-1);
		// A deleted trip keeps its row with is_delete set to 1, so here too the count cannot be
		// waited on.
		waitUntil("the deleted trip", stored(event, "is_delete", "1"));
		waitUntil("the alarm to go", new Callable<Boolean>() {
			public Boolean call() {
				return scheduled() == null;
			}
		});
	}

	@Test
	public void storedMasksShowAndUncheckedTimeIsDropped() throws Exception {
		signIn("张三");
		// Mask 9 is bits 0 and 3, so the loop expects rows 0 and 3 shown and checked and the other
		// five hidden and unchecked.
		LocalHelper.SaveLocal(app(), "flight_remind", "9");
		RemindActivity remind = Robolectric.buildActivity(RemindActivity.class).setup().get();
		AlarmView flight = (AlarmView) ((ViewGroup) remind.findViewById(R.id.add_view)).getChildAt(0);
		ViewGroup shown = (ViewGroup) flight.findViewById(R.id.item_layout);
		ViewGroup choices = (ViewGroup) flight.findViewById(R.id.scroll);
		for (int i = 0; i < 7; i++) {
			boolean on = i == 0 || i == 3;
			assertEquals(on ? View.VISIBLE : View.GONE, shown.getChildAt(i).getVisibility());
			assertEquals(on, ((CheckBox) choices.getChildAt(i).findViewById(R.id.alarm)).isChecked());
		}
		flight.findViewById(R.id.alarm_remind).performClick();
		// Unchecking choice 3 hides its item at once, before any save.
		choices.getChildAt(3).findViewById(R.id.alarm).performClick();
		assertEquals(View.GONE, shown.getChildAt(3).getVisibility());

		// a refused save says so, takes the busy dialog away and keeps the screen and the stored mask
		LocalHelper.SaveLocal(app(), "ssid", "gone");
		// Both the stored session id and the in-memory one are replaced, so the save goes out with
		// a session the server does not accept.
		WithTripApplication.SSID = null;
		click(remind, R.id.btn_save);
		waitForToast("登录已失效，请重新登录");
		assertEquals("9", LocalHelper.getDataByKey(app(), "flight_remind"));
		assertTrue(!remind.isFinishing());
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	// ---- helpers ----

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Adds a trip of this kind starting then (epoch seconds); returns its event id. */
	private static String addTrip(String ssid, String type, String name, long start) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("type", type);
		p.put("name", name);
		p.put("start_time", String.valueOf(start));
		// The server stores the trip and returns its event id; the trip reaches the device only
		// when sync runs.
		return server.addEvent(ssid, p);
	}

	/** One pass of the trip sync service, as the app starts it, until this many trips show (-1: no wait). */
	private static void sync(final int trips) throws Exception {
		// The intent carries the service's own action, so the service takes the same path as when
		// the app starts it.
		Intent intent = new Intent(app(), TripSynService.class).setAction(TripSynService.ACTION);
		Robolectric.buildService(TripSynService.class, intent).create().startCommand(0, 0);
		if (trips < 0) {
			return;
		}
		waitUntil(trips + " trips stored", new Callable<Boolean>() {
			public Boolean call() {
				// A fresh adapter on each poll, closed right after, so each poll counts the table
				// as it is at that moment.
				TripDbAdapter db = new TripDbAdapter(app());
				int stored = db.getAllTrip().size();
				db.close();
				return stored == trips;
			}
		});
	}

	/** Whether the stored row of this trip has this value in this column. */
	private static Callable<Boolean> stored(final String event, final String column, final String value) {
		return new Callable<Boolean>() {
			public Boolean call() {
				SQLiteDatabase db = new SQLiteDBHelper(app(), null).getReadableDatabase();
				Cursor c = db.query("trips", new String[] { column }, "event_id = ?", new String[] { event }, null, null, null);
				// False both when the trip has no row yet and when the column holds another value.
				boolean is = c.moveToFirst() && value.equals(c.getString(0));
				c.close();
				db.close();
				return is;
			}
		};
	}

	/** The system alarm AlarmReceiver keeps for the next reminder, once it is set. */
	private static ScheduledAlarm nextAlarm() throws Exception {
		// Waiting first means this never returns null; code that expects no alarm calls
		// scheduled() instead.
		waitUntil("the reminder alarm", new Callable<Boolean>() {
			public Boolean call() {
				return scheduled() != null;
			}
		});
		return scheduled();
	}

	private static ScheduledAlarm scheduled() {
		AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(manager).getScheduledAlarms()) {
			// Only the alarm whose saved intent has the reminder action counts; any other alarm
			// the app sets is skipped, and the first match is returned.
			if ("withtrip.alarm.fire".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		return null;
	}
}
