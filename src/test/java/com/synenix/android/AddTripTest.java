/*
 * Robolectric tests that walk each add-trip flow through the real screens, signed in as a fresh
 * user against the test server. Each test then checks what the server stored and that the timeline
 * shows the trip after the sync service runs. Screens are chained as a user would go: a tap opens
 * the next activity, the test fills it, and back() hands its result to the screen that opened it
 * before the next step. A local contacts provider plays the phone book, and the geocoder and
 * location are answered in advance. Waits poll until asynchronous loads finish.
 */
package com.synenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.Hotel;
import com.synenix.android.data.Person;
import com.synenix.android.fragment.MainViewPagerFragmentActivity;
import com.synenix.android.service.TripSynService;
import com.synenix.android.util.LocalHelper;
import com.synenix.android.util.TextUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Adding trips from the main screen's "+": each kind's screens, saved on the server, shown after the sync. */
public class AddTripTest extends AppTest {

	/** The phone's contacts, as the contacts provider answers Phone.CONTENT_URI queries. */
	public static class Contacts extends Provider {
		/**
		 * An in-memory database made in onCreate. Each addContacts call sets up a new provider, so
		 * it starts from an empty table.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// The column names are the values of the Phone constants (display_name, data1,
			// photo_id, contact_id), so projections and selections built from those constants run
			// unchanged.
			db.execSQL("create table phones (display_name text, data1 text, photo_id integer, contact_id integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The uri is not looked at. Every query reads the one table, passing projection,
			// selection, arguments and sort order straight through.
			return db.query("phones", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returns the request uri rather than the new row's uri.
			db.insert("phones", null, values);
			return uri;
		}
	}

	/**
	 * Arguments come in name, number pairs. Each row's contact_id is its name's argument index, so
	 * ("张伟", n1, "Li Lei", n2) gives ids 0 and 2, which stay distinct even when numbers repeat.
	 */
	static void addContacts(String... nameAndNumber) {
		Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		for (int i = 0; i < nameAndNumber.length; i += 2) {
			ContentValues row = new ContentValues();
			row.put(Phone.DISPLAY_NAME, nameAndNumber[i]);
			row.put(Phone.NUMBER, nameAndNumber[i + 1]);
			row.put(Phone.CONTACT_ID, i);
			contacts.insert(Phone.CONTENT_URI, row);
		}
	}

	/** Main screen with the sync service running, as the app starts it. */
	static MainViewPagerFragmentActivity mainScreen() {
		MainViewPagerFragmentActivity main = Robolectric.buildActivity(MainViewPagerFragmentActivity.class).setup().get();
		// Robolectric records startService calls without running them. The service the main screen
		// started is therefore taken from the queue, created and given one start command.
		Robolectric.buildService(TripSynService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 0);
		return main;
	}

	/** Hands the finished child's result back to the activity that started it. */
	static void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// Delivers the child's result code and data to the parent, as onActivityResult would
		// receive them for the child's intent.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Runs whatever onActivityResult posted before the caller checks the parent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps into the field and types. */
	static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.requestFocus();
		// Marks the field as the activity's focus too, since screens that read the focused view
		// would otherwise see none; the NoFieldFocused tests cover that case.
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
		// Lets text watchers, and anything they post, run before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the latest toast is one of ToastUtil's own view (its texts with 成功 or 失败) with this text. */
	static void waitForViewToast(final String text) throws Exception {
		waitUntil("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				Toast toast = ShadowToast.getLatestToast();
				// The text is read from R.id.info inside the toast's view, so a toast without a
				// custom view never matches.
				return toast != null && toast.getView() != null
						&& text.equals(text(toast.getView(), R.id.info));
			}
		});
	}

	/** Waits until the timeline shows a trip of this name. */
	static void waitForTrip(final MainViewPagerFragmentActivity main, final String name) throws Exception {
		waitUntil("trip " + name + " in the timeline", new Callable<Boolean>() {
			public Boolean call() {
				Adapter trips = ((ListView) main.findViewById(R.id.slv_trip)).getAdapter();
				for (int i = 0; i < trips.getCount(); i++) {
					Object trip = trips.getItem(i);
					// Items that are not a BaseTrip are skipped.
					if (trip instanceof BaseTrip && name.equals(((BaseTrip) trip).getName())) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** The user's events on the server, as a first sync returns them. */
	static JSONArray events(String ssid) throws Exception {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("ssid", ssid);
		p.put("last_update_time", "0");
		// Reads the events array of the Event/sync reply; a reply without it throws JSONException.
		return new JSONObject(server.call("Event/sync", p)).getJSONArray("events");
	}

	/**
	 * Returns the first event with this name, so names must be unique for the user within a test.
	 * With no match, the error lists everything the server holds.
	 */
	static JSONObject event(String ssid, String name) throws Exception {
		JSONArray events = events(ssid);
		for (int i = 0; i < events.length(); i++) {
			if (events.getJSONObject(i).getString("name").equals(name)) {
				return events.getJSONObject(i);
			}
		}
		throw new AssertionError("no event " + name + " in " + events);
	}

	/** Picks a day (the shown year or the next), an hour and a quarter on the date/hour/minute wheels and confirms. */
	static void pickTime(Calendar day, int hour, int quarter) {
		// The date wheel's item is the day of the year minus one, so January 1 is 0 and February 1
		// is 31. The minute wheel is in quarters, 0 to 3 for :00 to :45.
		Dialog wheels = ShadowDialog.getLatestDialog();
		// The dialog shows one year at a time. If it is not the day's year, btn_right moves on
		// once, so only this year or the next can be reached, as when picking tomorrow on December
		// 31.
		if (!((TextView) wheels.findViewById(R.id.tv_year)).getText().toString().equals(String.valueOf(day.get(Calendar.YEAR)))) {
			wheels.findViewById(R.id.btn_right).performClick();
		}
		((WheelView) wheels.findViewById(R.id.date)).setCurrentItem(day.get(Calendar.DAY_OF_YEAR) - 1);
		((WheelView) wheels.findViewById(R.id.hour)).setCurrentItem(hour);
		((WheelView) wheels.findViewById(R.id.minute)).setCurrentItem(quarter);
		wheels.findViewById(R.id.btn_sure).performClick();
	}

	/** Picks a day on the year/month/day wheels and confirms. */
	static void pickDay(Calendar day) {
		// The year item is the year minus the calendar's minimum year. The month item is
		// Calendar.MONTH as it is (January is 0), and the day item is the day of the month minus
		// one.
		Dialog wheels = ShadowDialog.getLatestDialog();
		((WheelView) wheels.findViewById(R.id.year)).setCurrentItem(day.get(Calendar.YEAR) - day.getActualMinimum(Calendar.YEAR));
		((WheelView) wheels.findViewById(R.id.month)).setCurrentItem(day.get(Calendar.MONTH));
		((WheelView) wheels.findViewById(R.id.day)).setCurrentItem(day.get(Calendar.DAY_OF_MONTH) - 1);
		wheels.findViewById(R.id.btn_sure).performClick();
	}

	/** Seconds of the given day at hh:mm. */
	static String at(Calendar day, int hour, int minute) {
		// Clones so the caller's calendar keeps its time. The result is whole seconds since the
		// epoch in the calendar's zone, the form time_start is compared in.
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return String.valueOf(c.getTimeInMillis() / 1000);
	}

	static String row(ListView list, int position, int id) {
		// A fresh row from getView with no convertView, so the text does not depend on which rows
		// the list has laid out.
		return text(list.getAdapter().getView(position, null, list), id);
	}

	/** The stop row as the stop list shows it. */
	static TextView stop(ListView stops, int position) {
		// Tapping the returned view works on the adapter's data, so later reads through getItem or
		// through new rows see the change.
		return (TextView) stops.getAdapter().getView(position, null, stops).findViewById(R.id.cbState);
	}

	@Test
	public void addOtherMeetingAndActivity() throws Exception {
		String ssid = signIn("王明");
		// The friend is a registered user whose number is in the contacts; Li Lei and 王芳 only fill
		// out the list.
		String friendMobile = newMobile();
		String friendSsid = server.createUser("86", friendMobile, "张伟");
		addContacts("张伟", friendMobile, "Li Lei", "13900139002", "王芳", "13600136003");
		MainViewPagerFragmentActivity main = mainScreen();

		addMeetingLike(main, R.id.ll_add_other, AddNormalActivity.class, R.id.btn_right, "看房", 15, 2);
		// The meeting is left unnamed and is found below under 会议.
		addMeetingLike(main, R.id.ll_add_meeting, AddMeetingActivity.class, R.id.btn_right, "", 9, 0);
		addMeetingLike(main, R.id.ll_add_party, AddActivityActivity.class, R.id.ib_right, "同学聚会", 19, 3);

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		// Each kind's name, type code and start time: quarters 2, 0 and 3 give 15:30, 9:00 and
		// 19:45 tomorrow.
		String[][] kinds = { { "看房", "6", at(tomorrow, 15, 30) }, { "会议", "4", at(tomorrow, 9, 0) },
				{ "同学聚会", "5", at(tomorrow, 19, 45) } };
		for (String[] kind : kinds) {
			waitForTrip(main, kind[0]);
			JSONObject saved = event(ssid, kind[0]);
			assertEquals(kind[1], saved.getString("type"));
			assertEquals(kind[2], saved.getString("time_start"));
			assertEquals("【地址：遵义路100号】带合同", saved.getString("memo"));
			assertEquals("上海市长宁区遵义路100号", saved.getJSONObject("address_to").getString("name"));
			assertEquals("31.207", saved.getJSONObject("address_to").getString("latitude"));
			HashMap<String, String> p = new HashMap<String, String>();
			p.put("ssid", ssid);
			p.put("event_id", saved.getString("event_id"));
			// Two members per event, matching the two people picked on the contact screen.
			assertEquals(2, new JSONObject(server.call("Event/fetchMember", p)).getJSONArray("members").length());
			// The friend, being a registered user, sees the same event with the same type under
			// their own ssid.
			assertEquals(kind[1], event(friendSsid, kind[0]).getString("type"));
		}
	}

	/**
	 * From the main screen's "+", one kind of the meeting-like trips: a name, tomorrow at the hour
	 * and quarter on the wheels, an address from the geocoder, a contact found by name and a typed
	 * number (after a refused one), a remark; saved.
	 */
	void addMeetingLike(MainViewPagerFragmentActivity main, int choice, Class<? extends Activity> kind, int save,
			String name, int hour, int quarter) throws Exception {
		click(main, R.id.btn_add_trip);
		AddTripActivity chooser = next(AddTripActivity.class);
		click(chooser, choice);
		Activity add = next(kind);
		type(add, R.id.et_name, name);

		click(add, R.id.tv_select_time);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		pickTime(tomorrow, hour, quarter);

		click(add, R.id.tv_select_address);
		AddressSearchActivity search = next(AddressSearchActivity.class);
		Address found = new Address(Locale.CHINA);
		found.setAddressLine(0, "上海市长宁区遵义路100号");
		found.setLatitude(31.207);
		found.setLongitude(121.4052);
		// A single geocoder answer, so the search lists exactly one address.
		answerGeocoder(found);
		type(search, R.id.et_address, "遵义路100号");
		click(search, R.id.btn_search);
		final ListView addresses = (ListView) search.findViewById(R.id.lv_address);
		waitUntil("addresses", new Callable<Boolean>() {
			public Boolean call() {
				return addresses.getAdapter().getCount() == 1;
			}
		});
		addresses.performItemClick(null, 0, 0);
		back(add, search);
		assertEquals("上海市长宁区遵义路100号", text(add, R.id.tv_select_address));
		// Choosing the address also prefills the remark with a 【地址：…】 tag.
		assertEquals("【地址：遵义路100号】", text(add, R.id.remark));

		click(add, R.id.tv_appint);
		PersonContactActivity people = next(PersonContactActivity.class);
		final ListView contacts = (ListView) people.findViewById(R.id.lvContact);
		// Contacts load asynchronously, so at least the three added must be listed before
		// searching.
		waitUntil("contacts", new Callable<Boolean>() {
			public Boolean call() {
				return contacts.getAdapter().getCount() >= 3;
			}
		});
		type(people, R.id.search, "张");
		// Only 张伟 matches 张, so row 0 is the friend.
		assertEquals(1, contacts.getAdapter().getCount());
		contacts.performItemClick(null, 0, 0);
		type(people, R.id.search, "12345");
		click(people, R.id.ib_add_phone);
		// 12345 is not a mobile number, so it is refused with a toast and nobody is added.
		waitForToast("请输入正确的手机号码");
		type(people, R.id.search, "13700137000");
		click(people, R.id.ib_add_phone);
		// The friend and the typed number make two.
		assertEquals("已选择2人", text(people, R.id.title));
		click(people, R.id.ib_ok);
		back(add, people);
		assertTrue(text(add, R.id.tv_personlist).contains("张伟"));
		assertTrue(text(add, R.id.tv_personlist).contains("13700137000"));

		click(add, R.id.remark);
		RemarkActivity remark = next(RemarkActivity.class);
		// The remark screen opens with the text already on the add screen.
		assertEquals("【地址：遵义路100号】", text(remark, R.id.remark));
		type(remark, R.id.remark, "【地址：遵义路100号】带合同");
		click(remark, R.id.sure);
		back(add, remark);

		// Clears toasts so the wait below cannot match the success toast of the previous kind's
		// save.
		ShadowToast.reset();
		click(add, save);
		waitForViewToast("行程保存成功");
		assertTrue(add.isFinishing());
	}

	@Test
	public void addFlight() throws Exception {
		String ssid = signIn("李娜");
		MainViewPagerFragmentActivity main = mainScreen();
		click(main, R.id.btn_add_trip);
		click(next(AddTripActivity.class), R.id.ll_add_air);
		AddAirTripActivity add = next(AddAirTripActivity.class);
		click(add, R.id.tv_date);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, 3);
		pickDay(day);
		// The number is typed in lower case, and the list then shows two flights for it.
		type(add, R.id.et_num, "ca150");
		click(add, R.id.ib_right);

		AddAirTripListActivity list = next(AddAirTripListActivity.class);
		final ListView flights = (ListView) list.findViewById(R.id.lv_air_list);
		assertEquals(2, flights.getAdapter().getCount());
		type(list, R.id.et_filter, "CA1502");
		// Runs work posted with up to a second's delay, so delayed filtering can run before the
		// list is checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitUntil("the filtered flight list", new Callable<Boolean>() {
			public Boolean call() {
				return flights.getAdapter().getCount() == 1;
			}
		});
		View row = flights.getAdapter().getView(0, null, flights);
		assertEquals("CA1502", text(row, R.id.tv_air_style));
		// Adding from the row goes to the remark screen first.
		row.findViewById(R.id.btn_add).performClick();
		RemarkActivity remark = next(RemarkActivity.class);
		type(remark, R.id.remark, "靠窗座位");
		click(remark, R.id.sure);
		// Results travel back one screen at a time: from remark to list, then from list to the add
		// screen, which then saves.
		back(list, remark);
		back(add, list);
		waitForViewToast("行程保存成功");
		assertTrue(add.isFinishing());
		waitForTrip(main, "CA1502");

		JSONObject saved = event(ssid, "CA1502");
		assertEquals("1", saved.getString("type"));
		// The start is the flight's 12:00 departure on the picked day, as the test server lists
		// it.
		assertEquals(at(day, 12, 0), saved.getString("time_start"));
		assertEquals("靠窗座位", saved.getString("memo"));

		// the number searched is offered next time
		click(main, R.id.btn_add_trip);
		click(next(AddTripActivity.class), R.id.ll_add_air);
		AutoCompleteTextView number = (AutoCompleteTextView) next(AddAirTripActivity.class).findViewById(R.id.et_num);
		// The suggestion keeps the lower-case text that was searched, not the CA1502 that was
		// picked.
		assertEquals("ca150", number.getAdapter().getItem(0));
	}

	@Test
	public void addTrain() throws Exception {
		String ssid = signIn("赵强");
		MainViewPagerFragmentActivity main = mainScreen();
		click(main, R.id.btn_add_trip);
		click(next(AddTripActivity.class), R.id.ll_add_fire);
		AddFireTripActivity add = next(AddFireTripActivity.class);
		click(add, R.id.tv_date);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, 1);
		pickDay(day);
		type(add, R.id.et_num, "g123");
		click(add, R.id.ib_right);

		AddFireTripListActivity list = next(AddFireTripListActivity.class);
		// The list screen echoes the number as typed.
		assertEquals("g123", text(list, R.id.textView1_et_num));
		ListView stops = (ListView) list.findViewById(R.id.lv_air_list);
		assertEquals(4, stops.getAdapter().getCount());
		// Submitting with no stop chosen asks for the boarding stop.
		click(list, R.id.ib_submit);
		waitForToast("请选择上车站");
		// alighting tapped first: the two are swapped, the stop between is crossed
		stop(stops, 3).performClick();
		// One chosen stop counts as boarding, so the alighting stop is asked for next.
		click(list, R.id.ib_submit);
		waitForToast("请选择下车站");
		stop(stops, 1).performClick();
		assertEquals("起", stop(stops, 1).getText().toString());
		assertEquals("止", stop(stops, 3).getText().toString());
		// Stop 2, between the two, is crossed; stop 0, before boarding, is not.
		assertEquals("cross", ((HashMap<?, ?>) stops.getAdapter().getItem(2)).get("state"));
		assertEquals("not_cross", ((HashMap<?, ?>) stops.getAdapter().getItem(0)).get("state"));
		click(list, R.id.ib_submit);
		RemarkActivity remark = next(RemarkActivity.class);
		type(remark, R.id.remark, "二等座");
		click(remark, R.id.sure);
		back(list, remark);
		back(add, list);
		waitForViewToast("行程保存成功");
		assertTrue(add.isFinishing());
		// The trip name is the number upper-cased.
		waitForTrip(main, "G123");

		JSONObject saved = event(ssid, "G123");
		assertEquals("2", saved.getString("type"));
		// Departure from stop 1 and arrival at stop 3 in the test server's timetable: 08:34 at 济南西
		// and 11:48 at 上海虹桥.
		assertEquals(at(day, 8, 34), saved.getString("time_start"));
		assertEquals(at(day, 11, 48), saved.getString("time_end"));
		assertEquals("济南西", saved.getJSONObject("address_from").getString("name"));
		assertEquals("上海虹桥", saved.getJSONObject("address_to").getString("name"));
		assertEquals("二等座", saved.getString("memo"));
	}

	@Test
	public void addHotelStay() throws Exception {
		String ssid = signIn("陈静");
		MainViewPagerFragmentActivity main = mainScreen();
		// The position that the hotel search stores as "31.21  121.41", with two spaces.
		fix(31.21, 121.41);
		click(main, R.id.btn_add_trip);
		click(next(AddTripActivity.class), R.id.ll_add_hotel);
		AddHotelTripActivity add = next(AddHotelTripActivity.class);

		// check-in the day after tomorrow at 14:00; check-out follows a day later
		click(add, R.id.tv_live_time);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, 2);
		pickTime(day, 14, 0);
		String checkIn = at(day, 14, 0);
		// Check-out is check-in plus 86400 seconds, so 14:00 two days ahead gives 14:00 three days
		// ahead.
		String checkOut = String.valueOf(Long.parseLong(checkIn) + 24 * 60 * 60);
		assertEquals(TextUtil.ConvertMonthDayHMItem(checkOut), text(add, R.id.tv_out_time));

		// Validation asks for the address before the name.
		click(add, R.id.btn_right);
		waitForToast("请填写酒店地址");
		type(add, R.id.et_hotel_address, "遵义路");
		click(add, R.id.btn_right);
		waitForToast("请填写酒店名称");

		click(add, R.id.et_hotel_name);
		HotelAddressSearchActivity search = next(HotelAddressSearchActivity.class);
		// Lets the search screen store the location before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("31.21  121.41", LocalHelper.getDataByKey(search, "loc_lat_lng"));
		ListView hotels = searchHotels(search, "Hotel", 2);
		// nearest first
		View row = hotels.getAdapter().getView(0, null, hotels);
		assertEquals("Riverside Hotel Shanghai", text(row, R.id.hotel_row_name));
		// The item click only selects the hotel; the row's add button is what returns it.
		hotels.performItemClick(row, 0, 0);
		row.findViewById(R.id.hotel_row_add).performClick();
		back(add, search);
		assertEquals("Riverside Hotel Shanghai", text(add, R.id.et_hotel_name));
		// The hotel's address replaces the typed 遵义路.
		assertEquals("上海市长宁区遵义路100号", text(add, R.id.et_hotel_address));

		click(add, R.id.remark);
		RemarkActivity remark = next(RemarkActivity.class);
		type(remark, R.id.remark, "含早餐");
		click(remark, R.id.sure);
		back(add, remark);
		click(add, R.id.btn_right);
		waitForViewToast("行程保存成功");
		assertTrue(add.isFinishing());
		waitForTrip(main, "Riverside Hotel Shanghai");

		JSONObject saved = event(ssid, "Riverside Hotel Shanghai");
		assertEquals("3", saved.getString("type"));
		assertEquals(checkIn, saved.getString("time_start"));
		assertEquals(checkOut, saved.getString("time_end"));
		assertEquals("上海市长宁区遵义路100号", saved.getJSONObject("address_to").getString("name"));
		// The hotel's latitude is stored as 31.2070, unlike the meeting's 31.207 from the
		// geocoder.
		assertEquals("31.2070", saved.getJSONObject("address_to").getString("latitude"));
		assertEquals("含早餐", saved.getString("memo"));
	}

	@Test
	public void contactPickerOrderIndexSearchAndChips() throws Exception {
		signIn("周宇");
		// the same number under a second name is one contact
		addContacts("张伟", "13800138001", "Li Lei", "+86 139 0013 9002", "王芳", "13600136003", "阿杰", "13500135004",
				"Wang Fang", "13600136003");
		PersonContactActivity people = Robolectric.buildActivity(PersonContactActivity.class).setup().get();
		final ListView list = (ListView) people.findViewById(R.id.lvContact);
		// Five contacts give four rows, because 王芳 and Wang Fang share a number.
		waitUntil("contacts", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 4;
			}
		});
		// With few contacts, a hint toast suggests typing a number instead.
		waitForToast("联系人较少时，可直接输入手机号码添加");
		// by the initial of the name's pinyin, each initial headed once
		String[] order = { "阿杰 13500135004", "Li Lei +86 139 0013 9002", "王芳 13600136003", "张伟 13800138001" };
		// Each row shows the name and the number as stored, with its own letter header.
		String[] heads = { "A", "L", "W", "Z" };
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], row(list, i, R.id.tv_cb_txt));
			assertEquals(heads[i], row(list, i, R.id.tv_alphabet));
		}
		SectionIndexer index = (SectionIndexer) list.getAdapter();
		// The adapter's sections put 常 first, then #, then A to Z. W is therefore section 3, and
		// its first row is 王芳 at position 2, while B has no rows.
		String sections = "常#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		assertEquals(2, index.getPositionForSection(sections.indexOf('W')));
		assertEquals(-1, index.getPositionForSection(sections.indexOf('B')));

		// a number is searched by number, anything else by name
		type(people, R.id.search, "+86");
		// +86 is taken as a number, and only Li Lei's stored number contains it.
		assertEquals(1, list.getAdapter().getCount());
		type(people, R.id.search, "138");
		assertEquals("张伟 13800138001", row(list, 0, R.id.tv_cb_txt));
		type(people, R.id.search, "13700137000");
		assertEquals(0, list.getAdapter().getCount());
		// An unknown number empties the list and offers the add-phone button.
		assertEquals(View.VISIBLE, people.findViewById(R.id.ib_add_phone).getVisibility());
		type(people, R.id.search, "");
		assertEquals(4, list.getAdapter().getCount());

		// a row's chip: once only, removed by a tap
		list.performItemClick(null, 2, 2);
		// Row 2 is 王芳; a tap adds her chip and the title counts her.
		assertEquals("已选择1人", text(people, R.id.title));
		list.performItemClick(null, 2, 2);
		waitForToast("此人已在列表中");
		ViewGroup chips = (ViewGroup) people.findViewById(R.id.person_add_layout);
		assertEquals(1, chips.getChildCount());
		chips.getChildAt(0).performClick();
		assertEquals(0, chips.getChildCount());
		assertEquals("已选择0人", text(people, R.id.title));
		// Picked again after removal, so the result holds 王芳 alone.
		list.performItemClick(null, 2, 2);
		click(people, R.id.ib_ok);
		ArrayList<Person> picked = shadowOf(people).getResultIntent().getParcelableArrayListExtra("persons");
		assertEquals("王芳", picked.get(0).getName());

		// the pick comes back on top, as a frequent contact
		people = Robolectric.buildActivity(PersonContactActivity.class).setup().get();
		// Reopened, the picker lists five rows: the four contacts plus 王芳 on top.
		final ListView again = (ListView) people.findViewById(R.id.lvContact);
		waitUntil("contacts", new Callable<Boolean>() {
			public Boolean call() {
				return again.getAdapter().getCount() == 5;
			}
		});
		assertEquals("王芳 13600136003", row(again, 0, R.id.tv_cb_txt));
		assertEquals("常用联系人", row(again, 0, R.id.tv_alphabet));
		assertEquals("A", row(again, 1, R.id.tv_alphabet));
	}

	@Test
	public void lookupErrorsAndStopChoice() throws Exception {
		signIn("孙丽");
		AddAirTripActivity air = Robolectric.buildActivity(AddAirTripActivity.class).setup().get();
		click(air, R.id.ib_right);
		// An empty number is refused before any lookup.
		waitForToast("请输入航班号");
		type(air, R.id.et_num, "XX999");
		click(air, R.id.ib_right);
		// A flight number the test server does not know.
		waitForToast("未找到该航班");
		type(air, R.id.et_num, "mu5138");
		click(air, R.id.ib_right);
		// Typed in lower case, listed in upper case.
		assertEquals("MU5138", row((ListView) next(AddAirTripListActivity.class).findViewById(R.id.lv_air_list), 0, R.id.tv_air_style));

		AddFireTripActivity train = Robolectric.buildActivity(AddFireTripActivity.class).setup().get();
		type(train, R.id.et_num, "Z99");
		click(train, R.id.ib_right);
		waitForToast("未找到该车次");
		type(train, R.id.et_num, "K1234");
		click(train, R.id.ib_right);
		AddFireTripListActivity list = next(AddFireTripListActivity.class);
		ListView stops = (ListView) list.findViewById(R.id.lv_air_list);
		// Row 1's time column, read from a fresh row.
		assertEquals("02:30", row(stops, 1, R.id.tv_right_fire_time));
		stop(stops, 0).performClick();
		// Stop 0 boards and stop 2 alights, so stop 1 is crossed.
		stop(stops, 2).performClick();
		// a stop in between is neither chosen nor clears one
		stop(stops, 1).performClick();
		assertEquals("cross", ((HashMap<?, ?>) stops.getAdapter().getItem(1)).get("state"));
		// a chosen stop tapped again is cleared
		stop(stops, 0).performClick();
		assertEquals(AddFireTripListActivity.STATE_START_CLEAR, ((HashMap<?, ?>) stops.getAdapter().getItem(0)).get("state"));
		// and the stop between is crossed no more
		assertEquals(AddFireTripListActivity.STATE_NOT_CROSS, ((HashMap<?, ?>) stops.getAdapter().getItem(1)).get("state"));
	}

	@Test
	public void trackScreenKeepsStartAndEndApart() throws Exception {
		signIn("钱进");
		TestShowfireTrack track = Robolectric.buildActivity(TestShowfireTrack.class).setup().get();
		ListView stations = (ListView) track.findViewById(R.id.listView1);
		// the start tapped again does not become the end too
		stop(stations, 2).performClick();
		stop(stations, 2).performClick();
		assertEquals(TestShowfireTrack.STATE_START, ((HashMap<?, ?>) stations.getAdapter().getItem(2)).get("state"));
		stop(stations, 5).performClick();
		// With start 2 and end 5, station 3 between them is crossed.
		assertEquals(TestShowfireTrack.STATE_CROSS, ((HashMap<?, ?>) stations.getAdapter().getItem(3)).get("state"));
		// the end cleared, the stations between are crossed no more
		stop(stations, 5).performClick();
		assertEquals(TestShowfireTrack.STATE_NOT_CROSS, ((HashMap<?, ?>) stations.getAdapter().getItem(3)).get("state"));
	}

	/** Types a hotel name into the hotel search and waits for this many hotels to be listed. */
	private static ListView searchHotels(HotelAddressSearchActivity search, String name, final int found) throws Exception {
		type(search, R.id.hotel_name, name);
		// Runs work posted with up to half a second's delay, so a delayed search can start.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		final ListView hotels = (ListView) search.findViewById(R.id.lv_hotel);
		waitUntil(found + " hotels", new Callable<Boolean>() {
			public Boolean call() {
				return hotels.getAdapter().getCount() == found;
			}
		});
		return hotels;
	}

	@Test
	public void hotelInfoWindowReturnsItsOwnHotel() throws Exception {
		signIn("郑洁");
		HotelAddressSearchActivity search = Robolectric.buildActivity(HotelAddressSearchActivity.class).setup().get();
		ListView hotels = searchHotels(search, "Hotel", 2);
		hotels.performItemClick(null, 0, 0);
		// The marker shown for the first hotel, taken before the second hotel is selected.
		Marker first = ((MapView) search.findViewById(R.id.map)).getMap().getMapScreenMarkers().get(0);
		hotels.performItemClick(null, 1, 1);
		// the map hands over a tap on the first marker's info window
		search.onInfoWindowClick(first);
		// The result must be the marker's hotel, not the one selected last.
		Hotel picked = shadowOf(search).getResultIntent().getParcelableExtra("hotel");
		assertEquals("Riverside Hotel Shanghai", picked.getName());
	}

	@Test
	public void hotelPickedAndSavedWithNoFieldFocused() throws Exception {
		String ssid = signIn("冯涛");
		AddHotelTripActivity add = Robolectric.buildActivity(AddHotelTripActivity.class).setup().get();
		click(add, R.id.et_hotel_name);
		HotelAddressSearchActivity search = next(HotelAddressSearchActivity.class);
		ListView hotels = searchHotels(search, "Bay View", 1);
		// Added straight from the row, with no item click first and no field ever focused.
		hotels.getAdapter().getView(0, null, hotels).findViewById(R.id.hotel_row_add).performClick();
		back(add, search);
		click(add, R.id.btn_right);
		waitForViewToast("行程保存成功");
		assertTrue(add.isFinishing());
		// Saved under the hotel's full name from the search, as a stay (type 3).
		assertEquals("3", event(ssid, "Bay View Hotel Shenzhen").getString("type"));
	}

	@Test
	public void activitySavedAsItStandsWithNoFieldFocused() throws Exception {
		String ssid = signIn("褚明");
		AddActivityActivity add = Robolectric.buildActivity(AddActivityActivity.class).setup().get();
		// Saved untouched, so the defaults give the name 聚餐 and the address 待定.
		click(add, R.id.ib_right);
		waitForViewToast("行程保存成功");
		assertTrue(add.isFinishing());
		assertEquals("待定", event(ssid, "聚餐").getJSONObject("address_to").getString("name"));
	}

	@Test
	public void wheelPickersKeepTheDayWithinMonthAndYear() throws Exception {
		signIn("吴昊");
		// a 31st moved to February ends on February's last day
		AddAirTripActivity air = Robolectric.buildActivity(AddAirTripActivity.class).setup().get();
		click(air, R.id.tv_date);
		Dialog wheels = ShadowDialog.getLatestDialog();
		WheelView days = (WheelView) wheels.findViewById(R.id.day);
		// The day wheel opens on today; its item is the day of the month minus one.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1, days.getCurrentItem());
		((WheelView) wheels.findViewById(R.id.month)).setCurrentItem(0);
		// January 31 is set first, so the move to February has to clamp the day.
		days.setCurrentItem(30);
		((WheelView) wheels.findViewById(R.id.month)).setCurrentItem(1);
		Calendar february = Calendar.getInstance();
		february.set(Calendar.DAY_OF_MONTH, 1);
		february.set(Calendar.MONTH, Calendar.FEBRUARY);
		// 28 or 29, depending on the current year.
		int last = february.getActualMaximum(Calendar.DAY_OF_MONTH);
		assertEquals(last - 1, days.getCurrentItem());
		wheels.findViewById(R.id.btn_sure).performClick();
		february.set(Calendar.DAY_OF_MONTH, last);
		assertEquals(TextUtil.ConvertYearMonthDayCH3(String.valueOf(february.getTimeInMillis() / 1000)), text(air, R.id.tv_date));

		// the next year keeps the day and time chosen
		AddNormalActivity other = Robolectric.buildActivity(AddNormalActivity.class).setup().get();
		click(other, R.id.tv_select_time);
		wheels = ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.set(Calendar.MONTH, Calendar.MARCH);
		day.set(Calendar.DAY_OF_MONTH, 10);
		((WheelView) wheels.findViewById(R.id.date)).setCurrentItem(day.get(Calendar.DAY_OF_YEAR) - 1);
		((WheelView) wheels.findViewById(R.id.hour)).setCurrentItem(8);
		((WheelView) wheels.findViewById(R.id.minute)).setCurrentItem(1);
		// btn_right moves the dialog to the next year, leaving the date, hour and quarter as
		// chosen.
		wheels.findViewById(R.id.btn_right).performClick();
		wheels.findViewById(R.id.btn_sure).performClick();
		day.add(Calendar.YEAR, 1);
		// The expected time is March 10 a year on at 8:15, quarter 1 being :15.
		assertEquals(TextUtil.ConvertMonthDayHMItem(at(day, 8, 15)), text(other, R.id.tv_select_time));
	}
}
