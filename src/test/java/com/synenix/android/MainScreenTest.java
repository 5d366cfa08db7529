/*
 * Tests the main trip timeline against the test server. Each test signs in, puts trips on the
 * server, opens the main screen through the splash, and runs one pass of the sync service by hand,
 * because the service is only started, not run, on its own. It then waits until the list's titles
 * match. The fields `main`, `sync` and `mobile` are shared state: `signInInvitable` must run
 * before `invite`, and `openMain` before any helper that reads the list or later
 * `sync.startCommand` calls. Later passes, alarms, pushes and dialogs are all driven on the main
 * looper.
 */
package com.synenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.util.TripDbAdapter;
import com.synenix.android.fragment.CaldroidActivity;
import com.synenix.android.fragment.MainViewPagerFragmentActivity;
import com.synenix.android.service.TripSynService;
import com.synenix.android.util.LocalHelper;
import com.synenix.android.util.PollingUtils;
import com.synenix.android.util.ToastMemberDialog;
import com.synenix.android.view.SwipelisChildView;
import com.synenix.android.view.adapter.TripAdapter;
import com.synenix.android.view.calendar.CalendarHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The main screen: the trip timeline, what it does with trips, and the sync behind it. */
public class MainScreenTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MainViewPagerFragmentActivity main;
	private ServiceController<TripSynService> sync;
	/**
	 * Set by signInInvitable; invite puts it in the members list, so an invite made before that
	 * call names no member.
	 */
	private String mobile;

	/** Epoch seconds of a local day (0 today) at hour:minute. */
	static long at(int day, int hour, int minute) {
		// Calendar.add rolls over month and year ends, so day offsets near a month's end still
		// land on the right date.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// The server takes start_time in whole seconds. For example, at(1, 10, 0) is tomorrow at
		// 10:00:00 local time.
		return c.getTimeInMillis() / 1000;
	}

	/** Signs in as a new user whose mobile number others can invite; returns its ssid. */
	String signInInvitable(String name) {
		mobile = newMobile();
		return signIn(mobile, name);
	}

	/**
	 * Returns what addEvent gives back, which later tests pass as the event_id for Event/update
	 * and Event/delete.
	 */
	String own(String ssid, String type, String name, long start) {
		return server.addEvent(ssid, params("type", type, "name", name, "start_time", "" + start));
	}

	/** Another user invites the signed-in one to a new trip of type 6. */
	void invite(String inviterSsid, String name, long start) {
		// Listing the signed-in user's mobile as a member makes the trip show in that user's
		// timeline as an unread invitation.
		server.addEvent(inviterSsid, params("type", "6", "name", name, "start_time", "" + start, "members",
				"[{\"mobile\":\"" + mobile + "\"}]"));
	}

	static JSONArray serverEvents(String ssid) throws Exception {
		return new JSONObject(server.call("Event/lists", params("ssid", ssid))).getJSONArray("events");
	}

	/**
	 * Returns the first server event with this exact name, or null when none has it, which is how
	 * deletions are checked.
	 */
	static JSONObject serverEvent(String ssid, String name) throws Exception {
		JSONArray events = serverEvents(ssid);
		for (int i = 0; i < events.length(); i++)
			if (events.getJSONObject(i).getString("name").equals(name))
				return events.getJSONObject(i);
		return null;
	}

	/** Starts the app from InitActivity and runs one pass of the sync service it starts. */
	void openMain() throws Exception {
		Robolectric.buildActivity(InitActivity.class).setup();
		// Two seconds covers the splash delay, after which a signed-in user lands on the main
		// screen.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		main = next(MainViewPagerFragmentActivity.class);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TripSynService.class.getName(), started.getComponent().getClassName());
		// The service is built from the very intent the app started, and its controller is kept so
		// later tests can run another pass with startCommand(0, 1).
		sync = Robolectric.buildService(TripSynService.class, started).create().startCommand(0, 0);
	}

	SwipelisChildView list() {
		return (SwipelisChildView) main.findViewById(R.id.slv_trip);
	}

	TripAdapter adapter() {
		// The list carries header views, so its adapter is a HeaderViewListAdapter; the
		// TripAdapter inside it holds the trips themselves.
		return (TripAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	/** The row the list shows for position i. */
	View row(int i) {
		// Passing no recycled view builds a fresh row from the adapter's current data, whatever
		// the list has on screen.
		return adapter().getView(i, null, list());
	}

	/** Titles of the listed trips, in list order. */
	String titles() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter().getCount(); i++)
			sb.append(i == 0 ? "" : ",").append(text(row(i), R.id.tv_from_place));
		return sb.toString();
	}

	void waitForTitles(final String titles) throws Exception {
		waitUntil("trips " + titles, new Callable<Boolean>() {
			public Boolean call() {
				// The titles must match exactly, so both the count and the order of trips count.
				return titles.equals(titles());
			}
		});
	}

	Dialog latestDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails when the latest dialog has already been dismissed.
		assertTrue(d.isShowing());
		return d;
	}

	void idle() {
		// Runs the main-looper tasks that fall due within one second of test time.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	/** Fires the scheduled alarm whose intent has this action. */
	void fireAlarm(String action) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			// An alarm is matched by the action of the intent saved in its pending operation, and
			// only the first match is fired.
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				alarms.fireAlarm(a);
				// Idling lets the receiver's work from the alarm run before the caller checks the
				// screen.
				idle();
				return;
			}
		}
		throw new AssertionError("no alarm " + action);
	}

	/** Delivers an intent to the app as the push service does. */
	void pushToApp(Intent intent) {
		// The intent is changed in place to the action the app's receiver listens for, then the
		// looper is idled to deliver it.
		app.sendBroadcast(intent.setAction("com.igexin.sdk.action.withtrip"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The row times come from the server's flight and train data, not only from start_time: the
	 * flight sent for midnight shows 08:00 and the G1 train shows 09:00.
	 */
	@Test
	public void timelineFillsFromServer() throws Exception {
		String ssid = signInInvitable("甲");
		own(ssid, "6", "看牙", at(1, 10, 0));
		server.addEvent(ssid, params("type", "1", "flight_id", "1", "start_time", "" + at(1, 0, 0)));
		server.addEvent(ssid, params("type", "2", "train_number", "G1", "address_from", "G1_1", "address_to", "G1_3",
				"start_time", "" + at(2, 0, 0)));
		invite(server.createUser("86", newMobile(), "乙"), "聚会", at(2, 19, 0));
		openMain();
		waitForTitles("CA1501 首都,看牙,G1 北京南,聚会");
		int[] icons = { R.drawable.flight_icon_big_color, R.drawable.others_icon_big_color,
				R.drawable.train_icon_pig_color, R.drawable.others_icon_big_color };
		String[] times = { "08:00", "10:00", "09:00", "19:00" };
		for (int i = 0; i < 4; i++) {
			View row = row(i);
			assertEquals(icons[i], shadowOf(row.findViewById(R.id.icon_image).getBackground()).getCreatedFromResId());
			assertEquals(times[i], text(row, R.id.tv_hotel_time));
			// one day header per day, unread dot only on the invitation
			assertEquals(i % 2 == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.tv_start_time).getVisibility());
			assertEquals(i == 3 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.tv_not_read).getVisibility());
		}
		assertTrue(text(row(0), R.id.tv_start_time).endsWith("明天"));
		assertEquals(View.VISIBLE, row(3).findViewById(R.id.iv_phone_img).getVisibility());
		// One invitation means one unread trip in the badge.
		assertEquals("1", text(main, R.id.not_read_num));

		// the tabs: settings, a swipe to the friends page, home again
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager);
		View settingTab = main.findViewById(R.id.btn_setting_trip);
		settingTab.performClick();
		// The settings tab is page 2 of the pager.
		assertEquals(2, pager.getCurrentItem());
		assertEquals(R.drawable.tab_setting_selected, shadowOf(settingTab.getBackground()).getCreatedFromResId());
		pager.setCurrentItem(1);
		// Swiping to page 1 turns the settings tab back to its normal background.
		assertEquals(R.drawable.tab_setting_normal, shadowOf(settingTab.getBackground()).getCreatedFromResId());
		main.findViewById(R.id.btn_main_trip).performClick();
		assertEquals(0, pager.getCurrentItem());
	}

	/**
	 * The three past trips come before the upcoming ones, so "马上" sits at position 3. It starts
	 * five seconds from now and is the next trip, so the header counts down in "秒".
	 */
	@Test
	public void countdownHeaderFollowsNextTrip() throws Exception {
		String ssid = signInInvitable("甲");
		for (int day = -3; day < 0; day++)
			own(ssid, "6", "过去" + day, at(day, 9, 0));
		long soon = System.currentTimeMillis() / 1000 + 5;
		own(ssid, "6", "马上", soon);
		own(ssid, "4", "出差", at(2, 9, 0));
		openMain();
		waitForTitles("过去-3,过去-2,过去-1,马上,出差");
		assertEquals("马上", text(main, R.id.tv_trip_title));
		assertEquals("秒", text(main, R.id.tv_view_time));

		// tapping the header brings its trip to the top of the list
		list().setSelection(0);
		idle();
		main.findViewById(R.id.rl_trip_type).performClick();
		idle();
		// 3 is the position of the header's trip, after the three past trips.
		assertEquals(3, list().getFirstVisiblePosition());

		// the receiver's ticks: once the trip has started, the header moves on to the next one
		while (System.currentTimeMillis() / 1000 <= soon)
			Thread.sleep(100);
		fireAlarm("com.android.nexttime");
		fireAlarm("com.android.nexttime2");
		assertEquals("出差", text(main, R.id.tv_trip_title));
		assertEquals("天", text(main, R.id.tv_view_time));
		// Whole days by integer division: if 45 hours remain, 162000 / 86400 gives 1.
		long days = (at(2, 9, 0) - System.currentTimeMillis() / 1000) / 86400;
		assertEquals(days + "", text(main, R.id.tv_right_view));
	}

	@Test
	public void openingTripMarksItReadAndOpensItsDetail() throws Exception {
		final String ssid = signInInvitable("甲");
		server.addEvent(ssid, params("type", "1", "flight_id", "1", "start_time", "" + at(1, 0, 0)));
		invite(server.createUser("86", newMobile(), "乙"), "聚会", at(2, 19, 0));
		openMain();
		waitForTitles("CA1501 首都,聚会");
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.tv_not_read).getVisibility());

		// Tapping the front of the row, not the row itself, opens the detail with the trip passed
		// as the "events" extra.
		row(1).findViewById(R.id.swipe_front).performClick();
		NormalTripDetailActivity detail = next(NormalTripDetailActivity.class);
		final String eventId = ((BaseTrip) detail.getIntent().getParcelableExtra("events")).getEvent_id();
		assertEquals(serverEvent(ssid, "聚会").getString("event_id"), eventId);
		waitUntil("read on the server and here", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Opening the trip marks it read both on the server and in the trips kept on the
				// phone.
				return serverEvent(ssid, "聚会").getString("has_read").equals("1")
						&& new TripDbAdapter(app).getTripByEventId(eventId).getHas_read().equals("1");
			}
		});
		assertEquals(View.INVISIBLE, row(1).findViewById(R.id.tv_not_read).getVisibility());

		list().setClickable(true);
		row(0).findViewById(R.id.swipe_front).performClick();
		// A flight trip opens the flight detail rather than the general one.
		next(AirTripDetailActivity.class);
	}

	/**
	 * Own trips and invitations get different delete sheets; blocking and deleting all apply to an
	 * invitation's inviter.
	 */
	@Test
	public void deleteBlacklistAndDeleteAllFromTheDeleteSheet() throws Exception {
		final String ssid = signInInvitable("甲");
		String inviter = server.createUser("86", newMobile(), "乙");
		own(ssid, "6", "看牙", at(1, 10, 0));
		invite(inviter, "聚会", at(1, 19, 0));
		invite(inviter, "会议", at(2, 9, 0));
		invite(server.createUser("86", newMobile(), "丙"), "看展", at(3, 9, 0));
		openMain();
		waitForTitles("看牙,聚会,会议,看展");

		// an own trip: delete only
		row(0).findViewById(R.id.btn_delete).performClick();
		Dialog sheet = latestDialog();
		assertEquals(View.GONE, sheet.findViewById(R.id.btn_add_blacklist).getVisibility());
		assertEquals(View.GONE, sheet.findViewById(R.id.btn_delete_all).getVisibility());
		sheet.findViewById(R.id.btn_delete).performClick();
		waitForAnyToast("删除成功");
		waitForTitles("聚会,会议,看展");
		// The own trip is gone from the server as well as from the list.
		assertNull(serverEvent(ssid, "看牙"));

		// an invitation: block its inviter
		row(0).findViewById(R.id.btn_delete).performClick();
		latestDialog().findViewById(R.id.btn_add_blacklist).performClick();
		waitForAnyToast("加入黑名单成功");
		JSONArray blocked = new JSONObject(server.call("UserBlacklist/lists", params("ssid", ssid)))
				.getJSONArray("blackLists");
		// The block list's entry is the inviter of the tapped trip.
		assertEquals(server.userId(inviter), blocked.getJSONObject(0).getString("userID"));

		// and delete all of that inviter's trips, after confirming
		row(1).findViewById(R.id.btn_delete).performClick();
		latestDialog().findViewById(R.id.btn_delete_all).performClick();
		latestDialog().findViewById(R.id.dialogRightBtn).performClick();
		// Deleting all removes both of that inviter's trips and keeps "看展", which came from
		// another inviter.
		waitForTitles("看展");
		assertEquals(1, serverEvents(ssid).length());
	}

	/**
	 * The invitations "二" and "四" sit at positions 1 and 3 and are the only unread trips.
	 */
	@Test
	public void homeTabCyclesUnreadTripsAndLongPressMarksAllRead() throws Exception {
		final String ssid = signInInvitable("甲");
		String inviter = server.createUser("86", newMobile(), "乙");
		own(ssid, "6", "一", at(1, 8, 0));
		invite(inviter, "二", at(2, 9, 0));
		own(ssid, "6", "三", at(3, 8, 0));
		invite(inviter, "四", at(4, 9, 0));
		own(ssid, "6", "五", at(5, 8, 0));
		openMain();
		waitForTitles("一,二,三,四,五");
		assertEquals("2", text(main, R.id.not_read_num));

		View tab = main.findViewById(R.id.btn_main_trip);
		tab.performClick(); // selects the tab
		// Each further tap scrolls to the next unread trip and wraps after the last: 1, then 3,
		// then back to 1.
		int[] expected = { 1, 3, 1 };
		for (int position : expected) {
			tab.performClick();
			idle();
			assertEquals(position, list().getFirstVisiblePosition());
		}

		tab.performLongClick();
		latestDialog().findViewById(R.id.dialogRightBtn).performClick();
		waitForAnyToast("设置成功");
		// Marking all read hides the badge and every row's dot, and the server records both
		// invitations as read.
		assertEquals(View.GONE, main.findViewById(R.id.not_read_num).getVisibility());
		assertEquals(View.INVISIBLE, row(3).findViewById(R.id.tv_not_read).getVisibility());
		assertEquals("1", serverEvent(ssid, "二").getString("has_read"));
		assertEquals("1", serverEvent(ssid, "四").getString("has_read"));
	}

	@Test
	public void calendarJumpsListToPickedDay() throws Exception {
		String ssid = signInInvitable("甲");
		own(ssid, "6", "一", at(1, 8, 0));
		own(ssid, "6", "二", at(1, 18, 0));
		own(ssid, "6", "三", at(2, 9, 0));
		own(ssid, "6", "四", at(3, 9, 0));
		own(ssid, "6", "五", at(3, 23, 0));
		own(ssid, "6", "六", at(4, 0, 0));
		openMain();
		waitForTitles("一,二,三,四,五,六");
		// the day bars the calendar draws: each day's own trips, a midnight start on its own day
		HashMap<hirondelle.date4j.DateTime, ArrayList<BaseTrip>> dayTrips = ((WithTripApplication) app).getDateTrip();
		assertEquals(2, dayTrips.get(CalendarHelper.convertDateToDateTime(new Date(at(1, 0, 0) * 1000))).size());
		assertEquals(2, dayTrips.get(CalendarHelper.convertDateToDateTime(new Date(at(3, 0, 0) * 1000))).size());

		CaldroidActivity calendar = openCalendar();
		GridView grid = (GridView) calendar.findViewById(R.id.gv_days);
		int position = dayPosition(calendar, 3);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		// Picking a day ends the calendar with result code 1, and its result intent is then fed
		// back to the main screen.
		assertEquals(1, shadowOf(calendar).getResultCode());

		// the picked day's first row already on screen
		list().setSelection(2);
		idle();
		shadowOf(main).receiveResult(calendar.getIntent(), 1, shadowOf(calendar).getResultIntent());
		idle();
		// 3 is the position of "四", the first trip of the picked day.
		assertEquals(3, list().getFirstVisiblePosition());
	}

	CaldroidActivity openCalendar() throws Exception {
		main.findViewById(R.id.calendar_layout).performClick();
		return next(CaldroidActivity.class);
	}

	/** The calendar's grid position of the day so many days ahead, turning to its month. */
	int dayPosition(CaldroidActivity calendar, int daysAhead) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, daysAhead);
		// Turns the calendar to the next month when the day falls in it. This assumes the calendar
		// opens on the current month and the day is at most one month ahead.
		if (day.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH))
			calendar.findViewById(R.id.btn_next_month).performClick();
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// The grid's first column is Sunday, and cells before the 1st belong to the previous
		// month. If the 1st is a Wednesday (DAY_OF_WEEK 4), there are 3 leading cells, so the 10th
		// is at 3 + 9 = 12.
		return first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day.get(Calendar.DAY_OF_MONTH) - 1;
	}

	ClipboardManager clipboard() {
		return (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	/**
	 * Clipboard text with a readable date opens a prefilled add sheet when the main screen opens,
	 * and the app clears the clipboard once it has read it.
	 */
	@Test
	public void clipboardTextWithDateAddsTripOrOpensTrainStops() throws Exception {
		String ssid = signInInvitable("甲");
		own(ssid, "6", "看牙", at(1, 10, 0));
		String day = new java.text.SimpleDateFormat("M月d日").format(new Date(at(3, 0, 0) * 1000));
		clipboard().setText(day + " 14:30 国贸开会");
		openMain();
		waitForTitles("看牙");
		Dialog sheet = latestDialog();
		assertEquals(day + " 14:30 国贸开会", text(sheet.findViewById(android.R.id.content), R.id.et_trip_msg));
		assertEquals("", clipboard().getText().toString());
		sheet.findViewById(R.id.btn_enter).performClick();
		waitForAnyToast("行程添加成功");
		Intent started = null;
		// Drains the queue of started services and keeps the last one, which the new trip started.
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
			started = i;
		assertEquals(TripSynService.class.getName(), started.getComponent().getClassName());
		// A second pass of the same service fetches the new trip.
		sync.startCommand(0, 1);
		waitForTitles("看牙," + day + " 14:30 国贸开会");
		assertEquals("14:30", text(row(1), R.id.tv_hotel_time));
		// its day in the calendar draws it, with no end time
		CaldroidActivity calendar = openCalendar();
		GridView grid = (GridView) calendar.findViewById(R.id.gv_days);
		View cell = grid.getAdapter().getView(dayPosition(calendar, 3), null, grid);
		cell.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY));
		cell.layout(0, 0, 64, 64);
		// Drawing the day cell, which holds a trip with no end time, must complete without an
		// exception.
		cell.draw(new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));

		// a train: the server answers its stops, and the app opens the stop list
		clipboard().setText("G1次 " + day + " 09:00 北京南-上海虹桥");
		openMain();
		latestDialog().findViewById(R.id.btn_enter).performClick();
		// For a train, confirming opens the stop list with the stops the server returns and the
		// train number as the "checi" extra.
		AddFireTripListActivity stops = next(AddFireTripListActivity.class);
		ListView lv = (ListView) stops.findViewById(R.id.lv_air_list);
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("G1", stops.getIntent().getStringExtra("checi"));
	}

	@Test
	public void pushedNoticeShowsBannerThatOpensTheTrip() throws Exception {
		String ssid = signInInvitable("甲");
		invite(server.createUser("86", newMobile(), "乙"), "聚会", at(1, 19, 0));
		openMain();
		waitForTitles("聚会");
		assertEquals(View.GONE, main.findViewById(R.id.notice_layout).getVisibility());

		JSONObject payload = new JSONObject(server.call("Event/lists", params("ssid", ssid)));
		// The payload is the server's own event list with a notice added. A last_update_time of
		// "0" makes the app take the whole list.
		payload.put("notice", "乙邀请你参加聚会").put("last_update_time", "0");
		// Action 10001 carries the payload as UTF-8 bytes.
		app.sendBroadcast(new Intent("com.igexin.sdk.action.withtrip").putExtra("action", 10001).putExtra("payload",
				payload.toString().getBytes("UTF-8")));
		// the banner shows for a few seconds: look while it is up
		View banner = main.findViewById(R.id.notice_layout);
		for (int i = 0; i < 10 && banner.getVisibility() != View.VISIBLE; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("乙邀请你参加聚会", text(main, R.id.notice_text));

		// Tapping the banner's text opens the trip the notice is about.
		main.findViewById(R.id.notice_text).performClick();
		NormalTripDetailActivity detail = next(NormalTripDetailActivity.class);
		assertEquals(serverEvent(ssid, "聚会").getString("event_id"),
				((BaseTrip) detail.getIntent().getParcelableExtra("events")).getEvent_id());
	}

	/**
	 * The update offer is the ToastMemberDialog that is still showing, or null when there is none.
	 */
	static Dialog updateDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ToastMemberDialog && d.isShowing())
				return d;
		return null;
	}

	@Test
	public void updateCheckOffersOnlyNewerVersion() throws Exception {
		signIn("甲");
		openMain();
		final SharedPreferences infos = app.getSharedPreferences("infos", Context.MODE_PRIVATE);
		waitUntil("version checked", new Callable<Boolean>() {
			public Boolean call() {
				// "update" is set to "1" when the server offers no newer version.
				return "1".equals(infos.getString("update", null));
			}
		});
		assertNull(updateDialog());

		// The release is changed on the shared server, so the finally block puts back the current
		// one for later tests.
		server.setRelease("3.3", "3.3.0 新增日历视图");
		try {
			openMain();
			waitUntil("update dialog", new Callable<Boolean>() {
				public Boolean call() {
					return updateDialog() != null;
				}
			});
			View dialog = updateDialog().findViewById(android.R.id.content);
			assertEquals("CC 3.3.0", text(dialog, R.id.tv_versionName));
			// The notes are shown with the version number at their front removed.
			assertEquals("新增日历视图", text(dialog, R.id.tosure));
			assertEquals("0", infos.getString("update", null));
		} finally {
			server.setRelease("3.2", "3.2.0 当前版本");
		}
	}

	@Test
	public void syncPicksUpServerChangesAndSendsPushClientId() throws Exception {
		final String ssid = signInInvitable("甲");
		// A client id pushed before the main screen opens is held until a signed-in pass can send
		// it.
		pushToApp(new Intent().putExtra("action", 10002).putExtra("clientid", "cid-1"));
		String dentist = own(ssid, "6", "看牙", at(1, 10, 0));
		String meeting = own(ssid, "4", "开会", at(2, 9, 0));
		openMain();
		waitForTitles("看牙,开会");
		waitUntil("client id sent", new Callable<Boolean>() {
			public Boolean call() {
				return "cid-1".equals(server.token(ssid)) && pushPrefs().getBoolean("is_push", false);
			}
		});
		// the same id again is not sent again
		pushToApp(new Intent().putExtra("action", 10002).putExtra("clientid", "cid-1"));
		// Pushing the same id again leaves is_push set, so it is not sent again.
		assertTrue(pushPrefs().getBoolean("is_push", false));

		own(ssid, "6", "新行程", at(3, 9, 0));
		server.call("Event/update", params("ssid", ssid, "event_id", meeting, "name", "开大会"));
		server.call("Event/delete", params("ssid", ssid, "event_id", dentist));
		// The sync alarm only starts the service; the test runs the pass itself with startCommand.
		fireAlarm(TripSynService.ACTION);
		assertEquals(TripSynService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		sync.startCommand(0, 1);
		// One pass applies the update, the deletion and the new trip: "看牙" is gone and "开会" is
		// renamed.
		waitForTitles("开大会,新行程");
	}

	SharedPreferences pushPrefs() {
		return app.getSharedPreferences("push_client_id", Context.MODE_PRIVATE);
	}

	@Test
	public void clipboardWithoutReadableDateAddsNothing() throws Exception {
		String ssid = signInInvitable("甲");
		own(ssid, "6", "看牙", at(1, 10, 0));
		clipboard().setText("明天下午见");
		openMain();
		waitForTitles("看牙");
		Dialog latest = ShadowDialog.getLatestDialog();
		// Text with no readable date opens no sheet and leaves the clipboard as it was.
		assertTrue(latest == null || !latest.isShowing());
		assertEquals("明天下午见", clipboard().getText().toString());

		// the app takes "13月45日" for a date; the server finds none and says so
		clipboard().setText("13月45日 见面");
		openMain();
		latestDialog().findViewById(R.id.btn_enter).performClick();
		waitForAnyToast("没有识别到行程时间");
		// The server's refusal adds nothing, so the one trip stays.
		assertEquals(1, serverEvents(ssid).length());
	}

	@Test
	public void serverRefusalIsShownAndKeepsTheTrip() throws Exception {
		String ssid = signInInvitable("甲");
		own(ssid, "6", "看牙", at(1, 10, 0));
		openMain();
		waitForTitles("看牙");
		// a session the server no longer accepts
		LocalHelper.SaveLocal(app, "ssid", "0123456789abcdef");
		// Clearing the static SSID means the saved, refused session is the one used on the next
		// request.
		WithTripApplication.SSID = null;

		row(0).findViewById(R.id.btn_delete).performClick();
		latestDialog().findViewById(R.id.btn_delete).performClick();
		waitForAnyToast("登录已失效，请重新登录");
		waitForAnyToast("删除失败");
		// A refused delete keeps the trip both in the list and on the server.
		assertEquals("看牙", titles());
		assertEquals(1, serverEvents(ssid).length());

		// a sync pass the server refuses still polls again
		PollingUtils.stopPollingService(app, TripSynService.class, TripSynService.ACTION);
		sync.startCommand(0, 1);
		waitForRequests();
		fireAlarm(TripSynService.ACTION);
	}

	/** The older main screen (MainActivity) lists the trips kept on the phone when it opens. */
	@Test
	public void olderMainScreenListsKeptTrips() throws Exception {
		String ssid = signInInvitable("甲");
		own(ssid, "6", "看牙", at(1, 10, 0));
		openMain();
		waitForTitles("看牙");
		// The trips kept on the phone come from the sync pass that openMain ran.
		MainActivity older = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView trips = (ListView) older.findViewById(R.id.list);
		assertEquals(1, trips.getAdapter().getCount());
		assertEquals("看牙", text(trips.getAdapter().getView(0, null, trips), R.id.tv_from_place));
	}

	/** Turned sideways, the main screen still counts the unread trips a sync brings. */
	@Test
	public void unreadTripsCountedAfterTurningThePhone() throws Exception {
		signInInvitable("甲");
		ActivityController<MainViewPagerFragmentActivity> screen = Robolectric
				.buildActivity(MainViewPagerFragmentActivity.class).setup();
		// The activity is recreated before the sync pass, and `main` is set to the new instance
		// because the first one is destroyed.
		screen.recreate();
		main = screen.get();
		invite(server.createUser("86", newMobile(), "乙"), "聚会", at(2, 19, 0));
		// No splash runs here, so the sync intent is the one the main screen started itself.
		sync = Robolectric.buildService(TripSynService.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 0);
		waitForTitles("聚会");
		assertEquals("1", text(main, R.id.not_read_num));
	}

	/** The shake sensor is listened to only while the main screen is in front. */
	@Test
	public void shakeSensorReleasedWhileTheScreenIsAway() throws Exception {
		signInInvitable("甲");
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<MainViewPagerFragmentActivity> screen = Robolectric
				.buildActivity(MainViewPagerFragmentActivity.class).setup();
		// The listener is registered once while the screen is resumed and removed when it pauses
		// and stops.
		assertEquals(1, shadowOf(sensors).getListeners().size());
		screen.pause().stop();
		assertEquals(0, shadowOf(sensors).getListeners().size());
		screen.restart().start().resume();
		assertEquals(1, shadowOf(sensors).getListeners().size());
	}

	/** With no trips yet, a trip pasted while the first load runs leaves no wait dialog behind. */
	@Test
	public void tripPastedOnFirstStartLeavesNoWaitDialog() throws Exception {
		signInInvitable("甲");
		String day = new java.text.SimpleDateFormat("M月d日").format(new Date(at(3, 0, 0) * 1000));
		clipboard().setText(day + " 14:30 国贸开会");
		// The main screen is opened without the splash, so no sync pass has run and the list is
		// still empty when the paste sheet shows.
		main = Robolectric.buildActivity(MainViewPagerFragmentActivity.class).setup().get();
		latestDialog().findViewById(R.id.btn_enter).performClick();
		waitForAnyToast("行程添加成功");
		sync = Robolectric.buildService(TripSynService.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 0);
		waitForTitles(day + " 14:30 国贸开会");
		// All requests finish before the check, so a wait dialog left behind by the first load
		// would still be showing.
		waitForRequests();
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.isShowing());
	}
}
