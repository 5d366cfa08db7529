/*
 * Each test seeds the server with users and trips, signs in, and opens one trip's detail screen
 * through the main screen's trip list. It then acts on that screen and compares the views with
 * what the server's endpoints return. openFromList keeps the main screen's controller in a field,
 * so the first call starts it and runs the sync service. Later calls in the same test restart it,
 * like a user coming back. A contacts provider with no rows is registered before each test, so
 * screens that query contacts get an empty result.
 */
package com.synenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.HotelTripType;
import com.synenix.android.data.Message;
import com.synenix.android.data.util.TripDbAdapter;
import com.synenix.android.fragment.MainViewPagerFragmentActivity;
import com.synenix.android.service.TripSynService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Trip detail screens and what is done from them (jobs 25-36), each opened from the main screen's
 * trip list as the user does.
 */
public class TripDetailTest extends AppTest {

	/**
	 * Epoch seconds one day from class load, as a string. Hotel stays add another 86400 for their
	 * end time, for example "1700086400" and "1700172800".
	 */
	private static final String TOMORROW = String.valueOf(System.currentTimeMillis() / 1000 + 86400);

	/** members=[{"mobile":..},..] as the app sends it. */
	private static String members(String... mobiles) {
		// members("a", "b") gives [{"mobile":"a"},{"mobile":"b"}], the members format the server's
		// add and invite calls take.
		JSONArray a = new JSONArray();
		for (String m : mobiles)
			a.put(new JSONObject(params("mobile", m)));
		return a.toString();
	}

	/** The phone's contacts app, with no contacts in it. */
	public static class NoContacts extends Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// With no projection the cursor has a single "_id" column. Either way it has zero
			// rows, so queries get an empty list.
			return new MatrixCursor(projection == null ? new String[] { "_id" } : projection);
		}
	}

	@Before
	public void phoneHasAContactsApp() {
		// Registered under ContactsContract.AUTHORITY, so resolver queries for contacts reach
		// NoContacts.
		Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Null until a test's first openFromList. JUnit creates a new instance per test, so each test
	 * starts a fresh main screen.
	 */
	private ActivityController<MainViewPagerFragmentActivity> main;

	/**
	 * Opens the trip named name from the main screen's trip list as the user does: the first time
	 * the main screen starts and its sync fills the list, later the user comes back to it; the
	 * row is tapped and the detail screen it starts is brought up.
	 */
	private <T extends Activity> ActivityController<T> openFromList(Class<T> type, final String name)
			throws Exception {
		if (main == null) {
			// Robolectric only records started services, so the one the main screen starts is
			// taken and run once here to fill the list.
			main = Robolectric.buildActivity(MainViewPagerFragmentActivity.class).setup();
			Robolectric.buildService(TripSynService.class,
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 0);
		} else {
			main.restart().start().resume();
		}
		final ListView list = (ListView) main.get().findViewById(R.id.slv_trip);
		final AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE);
		// One-element arrays let the anonymous Callable update these values. nextPoll stops a new
		// sync from running more often than every 3 seconds.
		final long[] nextPoll = { System.currentTimeMillis() + 3000 };
		// Stays -1 until a row's name matches. If several rows match, the last one wins.
		final int[] at = { -1 };
		waitUntil(name + " in the trip list", new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					Object item = list.getAdapter().getItem(i);
					if (item instanceof BaseTrip && ((BaseTrip) item).getName().equals(name))
						at[0] = i;
				}
				// a pass that failed is tried again when the app's polling alarm goes off
				if (at[0] < 0 && System.currentTimeMillis() > nextPoll[0]
						&& shadowOf(alarms).peekNextScheduledAlarm() != null) {
					nextPoll[0] = System.currentTimeMillis() + 3000;
					Robolectric.buildService(TripSynService.class,
							shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent()).create()
							.startCommand(0, 0);
				}
				return at[0] >= 0;
			}
		});
		// The list only has child views for visible rows, so it is scrolled to the row and laid
		// out before the row's view is looked for.
		list.setSelection(at[0]);
		shadowOf(Looper.getMainLooper()).idle();
		// Earlier starts are cleared so the next activity read is the one this tap starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getPositionForView(list.getChildAt(i)) == at[0])
				list.getChildAt(i).findViewById(R.id.swipe_front).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		// The main screen is paused and stopped as the detail screen covers it, so a later
		// restart() is valid.
		main.pause().stop();
		return Robolectric.buildActivity(type, parceled(started)).setup();
	}

	private static void waitText(Activity a, int id, String expected) throws Exception {
		waitText((TextView) a.findViewById(id), expected);
	}

	/** A finger's tap on a view: a real touch, so a view that is not clickable ignores it. */
	private static void tap(View v) {
		// Down and up land at (2,2), 50 ms apart. Unlike performClick, these go through touch
		// handling.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger drawn down (or up) across a pull-to-refresh view and let go. */
	private static void pull(View v, boolean down) {
		// A pull down starts 5 px from the top and moves 60 px per step. A pull up starts 5 px
		// above the bottom and moves -60 px per step. Eight steps cover 480 px; for a pull down
		// that is from y=5 to y=485.
		float x = v.getWidth() / 2f, from = down ? 5 : v.getHeight() - 5, by = down ? 60 : -60;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 8; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, from + i * by, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, from + 8 * by, 0));
		// One second lets the refresh's release handling and any load it starts run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static Address nanjingRoad() {
		Address place = new Address(Locale.CHINA);
		place.setAddressLine(0, "上海市黄浦区南京东路20号");
		// The coordinates 31.24 and 121.49 are what the map marker and the navigation intent are
		// later checked against.
		place.setLatitude(31.2400);
		place.setLongitude(121.4900);
		return place;
	}

	// ---- jobs ----

	@Test
	public void openEachKindOfTrip() throws Exception {
		String zhao = server.createUser("86", newMobile(), "Zhao");
		String mine = newMobile(), other = newMobile();
		String with = members(mine, other);
		// Trip types "1" to "4" must open the flight, train, hotel and normal detail screens, in
		// the order checked below.
		server.addEvent(zhao, params("type", "1", "start_time", TOMORROW, "flight_id", "1", "flight_number", "CA1501",
				"members", with));
		server.addEvent(zhao, params("type", "2", "start_time", TOMORROW, "train_number", "G1", "address_from", "G1_1",
				"address_to", "G1_3", "members", with));
		server.addEvent(zhao, params("type", "3", "start_time", TOMORROW, "end_time",
				String.valueOf(Long.parseLong(TOMORROW) + 86400), "hotel_name", "和平饭店", "address_to", "南京东路20号",
				"members", with));
		String kickoff = server.addEvent(zhao, params("type", "4", "name", "Kickoff", "start_time", TOMORROW,
				"address_to", "浦东大道1号", "memo", "slides", "members", with));
		signIn(mine, "Me");

		AirTripDetailActivity air = openFromList(AirTripDetailActivity.class, "CA1501").get();
		waitText(air, R.id.tv_load, "全程1088公里");
		assertEquals("北京首都国际机场", text(air, R.id.tv_air_start_place));
		assertEquals("C12", text(air, R.id.boarding_gate));
		assertEquals("Zhao", text(air, R.id.tv_person_name));
		assertEquals("共邀请2人", text(air, R.id.tv_nums));
		// Both invited mobiles are shown in the member grid.
		assertEquals(2, ((AdapterView<?>) air.findViewById(R.id.gv_data)).getAdapter().getCount());

		FireTripDetailActivity fire = openFromList(FireTripDetailActivity.class, "G1").get();
		waitText(fire, R.id.tv_fire_place_info, "G1 北京南 - 上海虹桥，途经 1 站");
		assertEquals("北京南", text(fire, R.id.tv_station_from));
		assertEquals("Zhao", text(fire, R.id.tv_person_name));

		HotelTripDetailActivity hotel = openFromList(HotelTripDetailActivity.class, "和平饭店").get();
		waitText(hotel, R.id.tv_nums, "共邀请2人");
		assertEquals("Zhao", text(hotel, R.id.tv_person_name));
		assertEquals("和平饭店", text(hotel, R.id.tv_hotel_name));
		assertEquals("南京东路20号", text(hotel, R.id.tv_address));

		NormalTripDetailActivity normal = openFromList(NormalTripDetailActivity.class, "Kickoff").get();
		BaseTrip meeting = normal.getIntent().getParcelableExtra("events");
		waitText(normal, R.id.tv_nums, "已邀请2人");
		assertEquals("浦东大道1号", text(normal, R.id.tv_address));
		assertEquals("slides", text(normal, R.id.remark));
		// The local database holds both members of the meeting under its event id.
		assertEquals(2, new TripDbAdapter(normal).getTripByEventId(meeting.getEvent_id()).getMembers().size());

		// the inviter's card
		normal.findViewById(R.id.ll_person_info).performClick();
		assertEquals("Zhao", text(latestDialog().getWindow().getDecorView(), R.id.tv_name));
		latestDialog().dismiss();

		// the owner renames it; a pull brings the change
		server.call("Event/update", params("ssid", zhao, "event_id", kickoff, "name", "Kickoff v2"));
		pull(normal.findViewById(R.id.pull_refresh_scrollview), true);
		waitText(normal, R.id.tv_name, "Kickoff v2");
	}

	@Test
	public void editRemarkAndOwnTripButNotAReceivedOne() throws Exception {
		String mine = newMobile(), friend = newMobile();
		String friendSsid = server.createUser("86", friend, "Qian");
		String ssid = signIn(mine, "Me");
		String hotelId = server.addEvent(ssid, params("type", "3", "start_time", TOMORROW, "end_time",
				String.valueOf(Long.parseLong(TOMORROW) + 86400), "hotel_name", "锦江饭店", "address_to", "茂名南路59号",
				"memo", "late check-in"));
		String picnicId = server.addEvent(ssid, params("type", "6", "name", "Picnic", "start_time", TOMORROW,
				"address_to", "世纪公园", "members", members(friend)));
		server.addEvent(friendSsid, params("type", "1", "start_time", TOMORROW, "flight_id", "2", "flight_number",
				"CA1502", "members", members(mine)));
		server.addEvent(friendSsid, params("type", "2", "start_time", TOMORROW, "train_number", "D12", "address_from",
				"D12_1", "address_to", "D12_2", "members", members(mine)));

		// the remark of my hotel stay
		ActivityController<HotelTripDetailActivity> hotelScreen = openFromList(HotelTripDetailActivity.class, "锦江饭店");
		HotelTripDetailActivity hotel = hotelScreen.get();
		waitText(hotel, R.id.remark, "late check-in");
		// tap is used rather than performClick so that a remark row the screen leaves unclickable
		// would not open.
		tap(hotel.findViewById(R.id.ll_remark));
		Intent edit = shadowOf(hotel).getNextStartedActivityForResult().intent;
		RemarkActivity remark = Robolectric.buildActivity(RemarkActivity.class, parceled(edit)).setup().get();
		((EditText) remark.findViewById(R.id.remark)).setText("arrive 23:00");
		click(remark, R.id.sure);
		// The toast alone is not enough: the server's memo must also hold the new text.
		waitForAnyToast("备注修改成功");
		assertEquals("arrive 23:00", new JSONObject(call("Event/detail", "ssid", ssid, "event_id", hotelId)).getString("memo"));
		hotelScreen.pause().stop();
		// The remark result arrives while the hotel screen is stopped, like a result delivered
		// before the screen comes back.
		shadowOf(hotel).receiveResult(edit, Activity.RESULT_OK, shadowOf(remark).getResultIntent());
		server.call("Event/invite", params("ssid", ssid, "event_id", hotelId, "members", members(friend)));
		// On restart, the screen must show both the invite made on the server meanwhile and the
		// remark it got back.
		hotelScreen.restart().start().resume();
		waitText(hotel, R.id.tv_nums, "共邀请1人");
		assertEquals("arrive 23:00", text(hotel, R.id.remark));
		click(hotel, R.id.btn_edit);
		// The hotel editor receives the trip as a HotelTripType parcel that keeps its address.
		assertEquals("茂名南路59号", ((HotelTripType) shadowOf(hotel).getNextStartedActivityForResult().intent
				.getParcelableExtra("event")).getAddress_to_name());

		// my picnic in its editor, its member not told
		ActivityController<NormalTripDetailActivity> picnicScreen = openFromList(NormalTripDetailActivity.class, "Picnic");
		NormalTripDetailActivity picnic = picnicScreen.get();
		waitText(picnic, R.id.tv_nums, "已邀请1人");
		click(picnic, R.id.btn_edit);
		final AddNormalActivity editor = Robolectric.buildActivity(AddNormalActivity.class,
				parceled(shadowOf(picnic).getNextStartedActivityForResult().intent)).setup().get();
		EditText name = (EditText) editor.findViewById(R.id.et_name);
		shadowOf(editor).setCurrentFocus(name);
		name.setText("Picnic at noon");
		click(editor, R.id.btn_right);
		// The dialog's left button is the choice that saves without telling members. That is
		// checked by the absence of the "更新了行程" comment.
		latestDialog().findViewById(R.id.dialogLeftBtn).performClick();
		waitUntil("the editor to close", new Callable<Boolean>() {
			public Boolean call() {
				return editor.isFinishing();
			}
		});
		assertEquals("Picnic at noon", new JSONObject(call("Event/detail", "ssid", ssid, "event_id", picnicId)).getString("name"));
		assertFalse(call("Comments/lists", "ssid", ssid, "event_id", picnicId).contains("更新了行程"));
		// The screen gets the new name only after it is stopped and restarted.
		picnicScreen.pause().stop().restart().start().resume();
		waitText(picnic, R.id.tv_name, "Picnic at noon");

		// a received flight's or train's remark does not open
		AirTripDetailActivity air = openFromList(AirTripDetailActivity.class, "CA1502").get();
		waitText(air, R.id.tv_nums, "共邀请1人");
		// These trips were received from the friend, so tapping their remark must start no
		// activity.
		tap(air.findViewById(R.id.ll_remark));
		assertNull(shadowOf(air).getNextStartedActivity());
		FireTripDetailActivity fire = openFromList(FireTripDetailActivity.class, "D12").get();
		waitText(fire, R.id.tv_nums, "共邀请1人");
		tap(fire.findViewById(R.id.ll_remark));
		assertNull(shadowOf(fire).getNextStartedActivity());
	}

	@Test
	public void acceptThenDeclineAnInvitation() throws Exception {
		String mine = newMobile();
		String zhao = server.createUser("86", newMobile(), "Zhao");
		String id = server.addEvent(zhao, params("type", "5", "name", "Hotpot", "start_time", TOMORROW, "address_to",
				"人民广场", "members", members(mine)));
		signIn(mine, "Me");
		final NormalTripDetailActivity hotpot = openFromList(NormalTripDetailActivity.class, "Hotpot").get();
		waitText(hotpot, R.id.tv_nums, "已邀请1人");
		waitForRequests();
		final BaseTrip trip = hotpot.getIntent().getParcelableExtra("events");

		click(hotpot, R.id.btn_edit);
		// The first press of btn_edit accepts. The server then shows member status "2" and the
		// local trip has has_accepted "1".
		waitForAnyToast("操作成功");
		waitForRequests();
		assertEquals("2", new JSONObject(call("Event/detail", "ssid", zhao, "event_id", id)).getJSONArray("members")
				.getJSONObject(0).getString("status"));
		assertEquals("1", new TripDbAdapter(hotpot).getTripByEventId(trip.getEvent_id()).getHas_accepted());

		// The second press declines. The local value becomes "0" only after the request returns,
		// so it is waited for. The server then shows status "3".
		click(hotpot, R.id.btn_edit);
		waitUntil("declined", new Callable<Boolean>() {
			public Boolean call() {
				return new TripDbAdapter(hotpot).getTripByEventId(trip.getEvent_id()).getHas_accepted().equals("0");
			}
		});
		assertEquals("3", new JSONObject(call("Event/detail", "ssid", zhao, "event_id", id)).getJSONArray("members")
				.getJSONObject(0).getString("status"));
	}

	@Test
	public void invitePeopleToATrip() throws Exception {
		String ssid = signIn(newMobile(), "Me");
		String id = server.addEvent(ssid, params("type", "6", "name", "Run", "start_time", TOMORROW, "address_to",
				"滨江大道"));
		ActivityController<NormalTripDetailActivity> screen = openFromList(NormalTripDetailActivity.class, "Run");
		NormalTripDetailActivity run = screen.get();
		waitText(run, R.id.tv_name, "Run");
		click(run, R.id.btn_add);
		Intent pick = shadowOf(run).getNextStartedActivity();
		// Adding people opens the contact picker in "invite" mode.
		assertEquals("invite", pick.getStringExtra("mode"));
		final PersonContactActivity contacts = Robolectric.buildActivity(PersonContactActivity.class, parceled(pick))
				.setup().get();
		String friend = newMobile();
		((EditText) contacts.findViewById(R.id.search)).setText(friend);
		// ib_add_phone adds the typed number. ib_ok sends the invitation and closes the picker.
		click(contacts, R.id.ib_add_phone);
		click(contacts, R.id.ib_ok);
		waitForAnyToast("邀请成功");
		assertTrue(contacts.isFinishing());
		JSONArray now = new JSONObject(call("Event/detail", "ssid", ssid, "event_id", id)).getJSONArray("members");
		assertEquals(1, now.length());
		// The trip had no members before, so the only member must be the typed phone.
		assertEquals(friend, now.getJSONObject(0).getString("phone"));
		screen.pause().stop().restart().start().resume();
		waitText(run, R.id.tv_nums, "已邀请1人");
	}

	@Test
	public void allMembersPageByPageAMembersCardAndRemovingOne() throws Exception {
		String ssid = signIn(newMobile(), "Me");
		String[] phones = new String[12];
		for (int i = 0; i < phones.length; i++)
			phones[i] = newMobile();
		server.createUser("86", phones[0], "Sun");
		String id = server.addEvent(ssid, params("type", "4", "name", "Board meeting", "start_time", TOMORROW,
				"address_to", "陆家嘴", "members", members(phones)));
		NormalTripDetailActivity meeting = openFromList(NormalTripDetailActivity.class, "Board meeting").get();
		waitText(meeting, R.id.tv_nums, "已邀请12人");
		AdapterView<?> grid = (AdapterView<?>) meeting.findViewById(R.id.gv_data);
		// With 12 members the detail grid shows 8 cells.
		assertEquals(8, grid.getAdapter().getCount());

		click(meeting, R.id.tv_more);
		final TripMemberListActivity all = next(TripMemberListActivity.class);
		final PullToRefreshListView list = (PullToRefreshListView) all.findViewById(R.id.pull_refresh_list);
		final ListView rows = list.getRefreshableView();
		waitUntil("the first page", new Callable<Boolean>() {
			public Boolean call() {
				// Header and footer rows are subtracted, so only member rows are counted: 10 on
				// the first page.
				return rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 10;
			}
		});
		assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode());
		// The first pull up only scrolls to the end, and the second one triggers loading the next
		// page.
		pull(list, false); // scrolls to the end
		pull(list, false); // and pulls up there
		waitUntil("the second page", new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 12;
			}
		});
		// After the last page (2 more rows, 12 in all) the list allows only pulling from the
		// start, so no further page is asked for.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());

		// a member's card: from the full list without Delete, from my trip's grid with it
		rows.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		rows.performItemClick(rows.getChildAt(rows.getHeaderViewsCount()), rows.getHeaderViewsCount(), 0);
		View card = latestDialog().getWindow().getDecorView();
		assertEquals("Sun", text(card, R.id.tv_name));
		// The card opened from the full list hides delete_layout, while the card opened from the
		// grid offers delete.
		assertEquals(View.GONE, card.findViewById(R.id.delete_layout).getVisibility());
		latestDialog().dismiss();

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		card = latestDialog().getWindow().getDecorView();
		assertEquals("Sun", text(card, R.id.tv_name));
		card.findViewById(R.id.tv_delete_item).performClick();
		// Deleting drops the count to 11, and the server no longer lists that phone.
		waitText(meeting, R.id.tv_nums, "已邀请11人");
		assertFalse(call("Event/detail", "ssid", ssid, "event_id", id).contains(phones[0]));
	}

	/** The member list pulled down loads its first page again; a refused page is asked for again. */
	@Test
	public void memberListPulledDownAndRefusedPageAskedAgain() throws Exception {
		String ssid = signIn(newMobile(), "Me");
		String[] phones = new String[12];
		for (int i = 0; i < phones.length; i++)
			phones[i] = newMobile();
		server.addEvent(ssid, params("type", "4", "name", "Offsite", "start_time", TOMORROW, "address_to", "陆家嘴",
				"members", members(phones)));
		NormalTripDetailActivity meeting = openFromList(NormalTripDetailActivity.class, "Offsite").get();
		waitText(meeting, R.id.tv_nums, "已邀请12人");
		click(meeting, R.id.tv_more);
		TripMemberListActivity all = next(TripMemberListActivity.class);
		PullToRefreshListView list = (PullToRefreshListView) all.findViewById(R.id.pull_refresh_list);
		final ListView rows = list.getRefreshableView();
		Callable<Boolean> firstPage = memberRows(rows, 10);
		waitUntil("the first page", firstPage);
		waitForRequests();

		// a reload the server refuses leaves the list empty, and the next one fills it again
		WithTripApplication.SSID = "expired";
		pull(list, true);
		waitForToast("登录已失效，请重新登录");
		waitUntil("the rows dropped", memberRows(rows, 0));
		WithTripApplication.SSID = ssid;
		pull(list, true);
		waitUntil("the first page again", firstPage);

		// The toast count is recorded first, so a toast from the refused page can be told apart
		// from earlier ones.
		final int toasts = ShadowToast.shownToastCount();
		WithTripApplication.SSID = "expired";
		pull(list, false); // scrolls to the end
		pull(list, false); // and pulls up there
		waitUntil("the page refused", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > toasts;
			}
		});
		WithTripApplication.SSID = ssid;
		// The list is already at its end, so a single pull up asks for the refused page again and
		// reaches 12 rows.
		pull(list, false);
		waitUntil("the second page", memberRows(rows, 12));
	}

	/** Whether the list shows this many members (as the list itself counts its rows). */
	private static Callable<Boolean> memberRows(final ListView rows, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// ListView.getCount includes header and footer rows, so both are subtracted before
				// comparing.
				return rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == count;
			}
		};
	}

	/** A message sent while no view holds the focus, as after a tap in touch mode, goes out. */
	@Test
	public void messageSentWithNoViewFocused() throws Exception {
		String ssid = signIn(newMobile(), "Me");
		String id = server.addEvent(ssid, params("type", "6", "name", "Quiet talk", "start_time", TOMORROW,
				"address_to", "外滩"));
		click(openFromList(NormalTripDetailActivity.class, "Quiet talk").get(), R.id.btn_message);
		MessageActivity messages = next(MessageActivity.class);
		waitForRequests();
		EditText input = (EditText) messages.findViewById(R.id.message);
		input.setText("hello");
		// Unlike readAndSendMessages, no focus is set before sending. The text must still be sent
		// and the input cleared.
		click(messages, R.id.send_btn);
		waitForRequests();
		assertEquals("", input.getText().toString());
		assertTrue(call("Comments/lists", "ssid", ssid, "event_id", id).contains("\"content\":\"hello\""));
	}

	@Test
	public void readAndSendMessages() throws Exception {
		String mine = newMobile(), friend = newMobile();
		String qian = server.createUser("86", friend, "Qian");
		String ssid = signIn(mine, "Me");
		String id = server.addEvent(ssid, params("type", "6", "name", "Trip talk", "start_time", TOMORROW,
				"address_to", "外滩", "members", members(friend)));
		// The friend's copy of the trip has its own event id, taken from the friend's event list.
		// Comments are added under that id.
		String copy = new JSONObject(call("Event/lists", "ssid", qian)).getJSONArray("events").getJSONObject(0).getString("event_id");
		for (int i = 1; i <= 25; i++)
			server.call("Comments/add", params("ssid", qian, "event_id", copy, "content", "note " + i));
		ActivityController<NormalTripDetailActivity> screen = openFromList(NormalTripDetailActivity.class,
				"Trip talk");
		NormalTripDetailActivity talk = screen.get();
		// All 25 comments from the friend count as unread.
		waitText(talk, R.id.not_read_num, "25");

		click(talk, R.id.btn_message);
		final MessageActivity messages = next(MessageActivity.class);
		final ListView list = (ListView) messages.findViewById(R.id.pull_refresh_listview);
		waitUntil("the newest messages", new Callable<Boolean>() {
			public Boolean call() {
				// The first page shows the 20 newest messages, newest first, so "note 25" is the
				// first member row.
				return list.getAdapter().getCount() - list.getHeaderViewsCount() == 20;
			}
		});
		assertEquals("note 25", ((Message) list.getAdapter().getItem(list.getHeaderViewsCount())).getContent());
		// scrolling to the end loads the older ones
		list.smoothScrollToPosition(list.getAdapter().getCount() - 1);
		waitUntil("the older messages", new Callable<Boolean>() {
			public Boolean call() {
				// The looper is advanced on each check so the smooth scroll can reach the end and
				// start loading the older 5.
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				return list.getAdapter().getCount() - list.getHeaderViewsCount() == 25;
			}
		});
		assertEquals("note 1", ((Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getContent());

		EditText input = (EditText) messages.findViewById(R.id.message);
		// The input is given focus, as a user typing into it would.
		shadowOf(messages).setCurrentFocus(input);
		input.setText("see you there");
		click(messages, R.id.send_btn);
		waitUntil("my message on top", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > list.getHeaderViewsCount() && ((Message) list.getAdapter()
						.getItem(list.getHeaderViewsCount())).getContent().equals("see you there");
			}
		});
		assertEquals("", input.getText().toString());
		// The friend's copy lists the sent message first.
		assertEquals("see you there", new JSONObject(call("Comments/lists", "ssid", qian, "event_id", copy)).getJSONArray("messages")
				.getJSONObject(0).getString("content"));

		// back on the trip, the messages read no longer count; a new one does
		screen.pause().stop().restart().start().resume();
		waitUntil("no unread badge", new Callable<Boolean>() {
			public Boolean call() {
				// After the messages screen has been visited, the badge is hidden rather than
				// showing zero.
				return talk.findViewById(R.id.not_read_num).getVisibility() == View.INVISIBLE;
			}
		});
		server.call("Comments/add", params("ssid", qian, "event_id", copy, "content", "ok"));
		screen.pause().stop().restart().start().resume();
		waitUntil("one unread", new Callable<Boolean>() {
			public Boolean call() {
				return talk.findViewById(R.id.not_read_num).getVisibility() == View.VISIBLE
						&& text(talk, R.id.not_read_num).equals("1");
			}
		});
	}

	@Test
	public void shareATrip() throws Exception {
		String ssid = signIn(newMobile(), "Me");
		String id = server.addEvent(ssid, params("type", "5", "name", "Karaoke night", "start_time", TOMORROW,
				"address_to", "淮海中路"));
		NormalTripDetailActivity karaoke = openFromList(NormalTripDetailActivity.class, "Karaoke night").get();
		waitText(karaoke, R.id.tv_name, "Karaoke night");
		// The previous alert dialog is kept so that the wait below detects a new sheet, not an
		// older one.
		final Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(karaoke, R.id.btn_share);
		waitUntil("the share sheet", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != before;
			}
		});
		// The share URL comes from the server's "share" call. The sheet's message must end with it
		// and contain the address.
		JSONObject share = new JSONObject(call("share", "ssid", ssid, "event_id", id));
		ShadowAlertDialog sheet = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Karaoke night", sheet.getTitle().toString());
		assertTrue(sheet.getMessage().toString().endsWith(share.getString("url")));
		assertTrue(sheet.getMessage().toString().contains("淮海中路"));
	}

	@Test
	public void mapOfATripsPlaceAndTheNavigationApps() throws Exception {
		answerGeocoder(nanjingRoad());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled so the map screen can receive the position set by fix.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		String ssid = signIn(newMobile(), "Me");
		server.addEvent(ssid, params("type", "6", "name", "Lunch", "start_time", TOMORROW, "address_to", "南京东路20号"));
		NormalTripDetailActivity lunch = openFromList(NormalTripDetailActivity.class, "Lunch").get();
		waitUntil("the map preview", new Callable<Boolean>() {
			public Boolean call() {
				return lunch.findViewById(R.id.map).getVisibility() == View.VISIBLE;
			}
		});
		// Once the address is geocoded, the preview map is shown and the tv_map placeholder is
		// gone.
		assertEquals(View.GONE, lunch.findViewById(R.id.tv_map).getVisibility());

		lunch.findViewById(R.id.tv_address).performClick();
		Intent toMap = shadowOf(lunch).getNextStartedActivity();
		assertEquals("南京东路20号", toMap.getStringExtra("address"));
		final MapNavigationActivity map = Robolectric.buildActivity(MapNavigationActivity.class, parceled(toMap))
				.setup().get();
		fix(31.2390, 121.4890);
		waitText(map, R.id.tv_curent_pos, "上海市黄浦区南京东路20号");
		final AMap shown = ((MapView) map.findViewById(R.id.map)).getMap();
		// My location on the map must be the reported position (31.2390), not the destination.
		assertEquals(31.2390, shown.getMyLocation().getLatitude(), 1e-6);
		waitUntil("the destination marked", new Callable<Boolean>() {
			public Boolean call() {
				for (Marker m : shown.getMapScreenMarkers())
					if ("南京东路20号".equals(m.getTitle()) && Math.abs(m.getPosition().latitude - 31.24) < 1e-6)
						return true;
				return false;
			}
		});
		click(map, R.id.navigation_btn);
		// With no navigation app installed, pressing navigate only shows this toast.
		waitForAnyToast("您的手机未安装任何主流地图导航软件，无法为您导航，请安装导航软件后再试！");

		PackageInfo amap = new PackageInfo();
		amap.packageName = "com.autonavi.minimap";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(amap);
		lunch.findViewById(R.id.tv_address).performClick();
		final MapNavigationActivity map2 = Robolectric.buildActivity(MapNavigationActivity.class,
				parceled(shadowOf(lunch).getNextStartedActivity())).setup().get();
		waitText(map2, R.id.tv_curent_pos, "上海市黄浦区南京东路20号");
		click(map2, R.id.navigation_btn);
		ListView apps = (ListView) latestDialog().findViewById(R.id.lv_context);
		// After that package is installed, the chooser lists exactly one app.
		assertEquals(1, apps.getAdapter().getCount());
		assertEquals("高德地图", ((MapNavigationActivity.RouteMapInfo) apps.getAdapter().getItem(0)).name);
		apps.performItemClick(apps.getChildAt(0), 0, 0);
		Intent navigate = shadowOf(map2).getNextStartedActivity();
		assertEquals("com.autonavi.minimap", navigate.getPackage());
		// The chosen app gets the destination from nanjingRoad, written as lat=31.24&lon=121.49.
		assertTrue(navigate.getDataString().contains("lat=31.24&lon=121.49"));
	}

	@Test
	public void navigationWaitsForTheDestinationToBeFound() throws Exception {
		signIn(newMobile(), "Me");
		PackageInfo amap = new PackageInfo();
		amap.packageName = "com.autonavi.minimap";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(amap);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// With no addresses from the geocoder, the destination cannot be found and the not-found
		// toast appears.
		answerGeocoder();
		MapNavigationActivity map = Robolectric.buildActivity(MapNavigationActivity.class,
				new Intent().putExtra("address", "南京东路20号")).setup().get();
		// the destination is not found; a later fix finds where I am
		fix(31.2390, 121.4890);
		waitForAnyToast("没有找到结果");
		answerGeocoder(nanjingRoad());
		// Three seconds pass before the next position, so the screen can run whatever it posts
		// after a failed lookup.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		fix(31.2420, 121.4920);
		waitText(map, R.id.tv_curent_pos, "上海市黄浦区南京东路20号");
		click(map, R.id.navigation_btn);
		// The current position is found, but navigating only shows the still-resolving toast and
		// starts nothing.
		waitForAnyToast("正在解析目的地位置");
		assertNull(shadowOf(map).getNextStartedActivity());
	}

	@Test
	public void mapOfAPlaceSetAfterTheTripOpened() throws Exception {
		String ssid = signIn(newMobile(), "Me");
		String id = server.addEvent(ssid, params("type", "6", "name", "Walk", "start_time", TOMORROW));
		NormalTripDetailActivity walk = openFromList(NormalTripDetailActivity.class, "Walk").get();
		waitText(walk, R.id.tv_name, "Walk");
		waitForRequests();
		// A trip with no address shows the tv_map placeholder.
		assertEquals(View.VISIBLE, walk.findViewById(R.id.tv_map).getVisibility());
		answerGeocoder(nanjingRoad());
		server.call("Event/update", params("ssid", ssid, "event_id", id, "address_to", "南京东路20号"));
		// The address is set on the server only, so the pull down is what brings it in.
		pull(walk.findViewById(R.id.pull_refresh_scrollview), true);
		final MapView preview = (MapView) walk.findViewById(R.id.map);
		waitUntil("the map preview", new Callable<Boolean>() {
			public Boolean call() {
				return preview.getVisibility() == View.VISIBLE;
			}
		});
		// the map itself is in the preview, not an empty frame
		assertTrue(preview.getChildCount() > 0);
	}

	@Test
	public void tripsSavedUnchangedWithNoFieldFocused() throws Exception {
		String ssid = signIn(newMobile(), "Me");
		String id = server.addEvent(ssid, params("type", "3", "start_time", TOMORROW, "end_time",
				String.valueOf(Long.parseLong(TOMORROW) + 86400), "hotel_name", "锦江饭店", "address_to", "茂名南路59号"));
		HotelTripDetailActivity hotel = openFromList(HotelTripDetailActivity.class, "锦江饭店").get();
		waitForRequests();
		click(hotel, R.id.btn_edit);
		final AddHotelTripActivity editor = Robolectric.buildActivity(AddHotelTripActivity.class,
				parceled(shadowOf(hotel).getNextStartedActivityForResult().intent)).setup().get();
		// Saving with no field focused and nothing changed must still close the editor and keep
		// the address on the server.
		click(editor, R.id.btn_right);
		waitUntil("the editor to close", new Callable<Boolean>() {
			public Boolean call() {
				return editor.isFinishing();
			}
		});
		assertEquals("茂名南路59号", new JSONObject(call("Event/detail", "ssid", ssid, "event_id", id))
				.getJSONObject("address_to").getString("name"));

		server.addEvent(ssid, params("type", "6", "name", "Picnic", "start_time", TOMORROW, "address_to", "世纪公园"));
		NormalTripDetailActivity picnic = openFromList(NormalTripDetailActivity.class, "Picnic").get();
		click(picnic, R.id.btn_edit);
		final AddNormalActivity other = Robolectric.buildActivity(AddNormalActivity.class,
				parceled(shadowOf(picnic).getNextStartedActivityForResult().intent)).setup().get();
		click(other, R.id.btn_right);
		waitUntil("the editor to close", new Callable<Boolean>() {
			public Boolean call() {
				return other.isFinishing();
			}
		});
	}

	@Test
	public void trainStopListIsReadOnly() throws Exception {
		String ssid = signIn(newMobile(), "Me");
		server.addEvent(ssid, params("type", "2", "start_time", TOMORROW, "train_number", "G123", "address_from",
				"G123_1", "address_to", "G123_4"));
		FireTripDetailActivity train = openFromList(FireTripDetailActivity.class, "G123").get();
		waitText(train, R.id.tv_fire_name, "G123");
		click(train, R.id.tv_icon);
		AddFireTripListActivity stops = next(AddFireTripListActivity.class);
		ListView list = (ListView) stops.findViewById(R.id.lv_air_list);
		// A train from G123_1 to G123_4 lists 4 stops. Row 1's arrival station is asserted below.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("济南西", ((Map<?, ?>) list.getAdapter().getItem(1)).get("to_station_name"));
		assertEquals(View.INVISIBLE, stops.findViewById(R.id.ib_submit).getVisibility());
		list.getChildAt(1).findViewById(R.id.cbState).performClick();
		// Clicking row 1's checkbox sets that row's "state" to STATE_NOT_CROSS, while ib_submit
		// stays invisible.
		assertEquals(AddFireTripListActivity.STATE_NOT_CROSS, ((Map<?, ?>) list.getAdapter().getItem(1)).get("state"));
	}

	// ---- rules the jobs rest on ----

	@Test
	public void removingAMemberTheServerNoLongerHasShowsItsError() throws Exception {
		String ssid = signIn(newMobile(), "Me");
		String gone = newMobile();
		String id = server.addEvent(ssid, params("type", "6", "name", "Tea", "start_time", TOMORROW, "address_to",
				"豫园", "members", members(gone, newMobile())));
		NormalTripDetailActivity tea = openFromList(NormalTripDetailActivity.class, "Tea").get();
		waitText(tea, R.id.tv_nums, "已邀请2人");
		// meanwhile the member is removed elsewhere
		String goneId = new JSONObject(call("Event/detail", "ssid", ssid, "event_id", id)).getJSONArray("members").getJSONObject(0)
				.getString("member_id");
		server.call("Event/deleteUserByEvent", params("ssid", ssid, "event_id", id, "delete_user_id", goneId));
		AdapterView<?> grid = (AdapterView<?>) tea.findViewById(R.id.gv_data);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		latestDialog().findViewById(R.id.tv_delete_item).performClick();
		// The delete from the card reaches the server for a member it no longer has, and its error
		// is shown as this toast.
		waitForAnyToast("该成员不存在");
	}

	/** A member with no name and a short number no contact has: the cell shows no other member's name. */
	@Test
	public void memberWithoutNameOrLongNumberShowsNoOtherName() throws Exception {
		String ssid = signIn(newMobile(), "Me");
		String sun = newMobile();
		server.createUser("86", sun, "Sun");
		server.addEvent(ssid, params("type", "6", "name", "Tea", "start_time", TOMORROW, "members", members(sun, "10086")));
		NormalTripDetailActivity tea = openFromList(NormalTripDetailActivity.class, "Tea").get();
		waitText(tea, R.id.tv_nums, "已邀请2人");
		AdapterView<?> grid = (AdapterView<?>) tea.findViewById(R.id.gv_data);
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("Sun", text(cell, R.id.tv_person_name));
		// The first cell is passed back as the convert view, so a name left over from "Sun" would
		// show. The second member, "10086", must show an empty name.
		assertEquals("", text(grid.getAdapter().getView(1, cell, grid), R.id.tv_person_name));
	}
}
