package com.synenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.util.TripDbAdapter;
import com.synenix.android.service.TripSynService;
import com.synenix.android.util.LocalHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Trip detail screens and what is done from them (jobs 25-36): each screen gets the trip the trip
 * list was handed by the app's sync, with the intent the list builds for a tapped row.
 */
public class TripDetailTest extends AppTest {

	private static final String TOMORROW = String.valueOf(System.currentTimeMillis() / 1000 + 86400);

	private static Map<String, String> params(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** members=[{"mobile":..},..] as the app sends it. */
	private static String members(String... mobiles) {
		JSONArray a = new JSONArray();
		for (String m : mobiles)
			a.put(new JSONObject(params("mobile", m)));
		return a.toString();
	}

	/** Signs this mobile in as the app keeps a session after login. */
	private static String signInAs(String mobile, String name) {
		String ssid = server.createUser("86", mobile, name);
		LocalHelper.SaveLocal(RuntimeEnvironment.getApplication(), "ssid", ssid);
		LocalHelper.SaveLocal(RuntimeEnvironment.getApplication(), "has_profile", "1");
		return ssid;
	}

	private static JSONObject call(String path, String... kv) throws Exception {
		return new JSONObject(server.call(path, params(kv)));
	}

	/**
	 * Runs the app's trip sync as the main screen starts it and returns the trips handed to the
	 * trip list (its "com.synenix.myborder" broadcast), by name.
	 */
	private static Map<String, BaseTrip> syncTrips() throws Exception {
		final Map<String, BaseTrip> trips = new HashMap<String, BaseTrip>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ArrayList<BaseTrip> all = intent.getExtras().getParcelableArrayList("allTrips");
				for (BaseTrip t : all)
					trips.put(t.getName(), t);
			}
		}, new IntentFilter("com.synenix.myborder"));
		Intent sync = new Intent(RuntimeEnvironment.getApplication(), TripSynService.class);
		sync.setAction("com.synenix.android.service.TripSynService");
		Robolectric.buildService(TripSynService.class, sync).create().startCommand(0, 0);
		waitUntil("the trip list", new Callable<Boolean>() {
			public Boolean call() {
				return !trips.isEmpty();
			}
		});
		return trips;
	}

	/** The detail screen the trip list opens for a tapped row (MainFragmentTrip.onClickFrontView). */
	private static <T extends Activity> ActivityController<T> open(Class<T> type, BaseTrip trip) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		intent.putExtra("events", trip);
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The intent as another activity receives it: written to a parcel and read back, a copy. */
	private static Intent parceled(Intent intent) {
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		copy.setExtrasClassLoader(BaseTrip.class.getClassLoader());
		return copy;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void waitText(final Activity a, final int id, final String expected) throws Exception {
		waitUntil("\"" + expected + "\" on " + a.getClass().getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				return text(a, id).equals(expected);
			}
		});
	}

	/** A finger's tap on a view: a real touch, so a view that is not clickable ignores it. */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger drawn down (or up) across a pull-to-refresh view and let go. */
	private static void pull(View v, boolean down) {
		float x = v.getWidth() / 2f, from = down ? 5 : v.getHeight() - 5, by = down ? 60 : -60;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 8; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, from + i * by, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, from + 8 * by, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Waits for a toast with this text, plain or drawn by ToastUtil's success/failure layout. */
	private static void waitForToastText(final String text) throws Exception {
		waitUntil("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text) || ShadowToast.showedCustomToast(text, R.id.info);
			}
		});
	}

	private static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	// ---- jobs ----

	@Test
	public void openEachKindOfTrip() throws Exception {
		String zhao = server.createUser("86", newMobile(), "Zhao");
		String mine = newMobile(), other = newMobile();
		String[] with = { "members", members(mine, other) };
		server.addEvent(zhao, params("type", "1", "start_time", TOMORROW, "flight_id", "1", "flight_number", "CA1501",
				"members", with[1]));
		server.addEvent(zhao, params("type", "2", "start_time", TOMORROW, "train_number", "G1", "address_from", "G1_1",
				"address_to", "G1_3", "members", with[1]));
		server.addEvent(zhao, params("type", "3", "start_time", TOMORROW, "end_time",
				String.valueOf(Long.parseLong(TOMORROW) + 86400), "hotel_name", "和平饭店", "address_to", "南京东路20号",
				"members", with[1]));
		String kickoff = server.addEvent(zhao, params("type", "4", "name", "Kickoff", "start_time", TOMORROW,
				"address_to", "浦东大道1号", "memo", "slides", "members", with[1]));
		signInAs(mine, "Me");
		Map<String, BaseTrip> trips = syncTrips();

		AirTripDetailActivity air = open(AirTripDetailActivity.class, trips.get("CA1501")).get();
		waitText(air, R.id.tv_load, "全程1088公里");
		assertEquals("北京首都国际机场", text(air, R.id.tv_air_start_place));
		assertEquals("C12", text(air, R.id.boarding_gate));
		assertEquals("Zhao", text(air, R.id.tv_person_name));
		assertEquals("共邀请2人", text(air, R.id.tv_nums));
		assertEquals(2, ((AdapterView<?>) air.findViewById(R.id.gv_data)).getAdapter().getCount());

		FireTripDetailActivity fire = open(FireTripDetailActivity.class, trips.get("G1")).get();
		waitText(fire, R.id.tv_person_name, "Zhao");
		assertEquals("北京南", text(fire, R.id.tv_station_from));
		assertEquals("上海虹桥", text(fire, R.id.tv_station_to));
		assertTrue(text(fire, R.id.tv_fire_place_info).contains("途经 1 站"));

		HotelTripDetailActivity hotel = open(HotelTripDetailActivity.class, trips.get("和平饭店")).get();
		waitText(hotel, R.id.tv_person_name, "Zhao");
		assertEquals("和平饭店", text(hotel, R.id.tv_hotel_name));
		assertEquals("南京东路20号", text(hotel, R.id.tv_address));

		BaseTrip meeting = trips.get("Kickoff");
		NormalTripDetailActivity normal = open(NormalTripDetailActivity.class, meeting).get();
		waitText(normal, R.id.tv_nums, "已邀请2人");
		assertEquals("浦东大道1号", text(normal, R.id.tv_address));
		assertEquals("slides", text(normal, R.id.remark));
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
		String ssid = signInAs(mine, "Me");
		String hotelId = server.addEvent(ssid, params("type", "3", "start_time", TOMORROW, "end_time",
				String.valueOf(Long.parseLong(TOMORROW) + 86400), "hotel_name", "锦江饭店", "address_to", "茂名南路59号",
				"memo", "late check-in"));
		String picnicId = server.addEvent(ssid, params("type", "6", "name", "Picnic", "start_time", TOMORROW,
				"address_to", "世纪公园", "members", members(friend)));
		server.addEvent(friendSsid, params("type", "1", "start_time", TOMORROW, "flight_id", "2", "flight_number",
				"CA1502", "members", members(mine)));
		server.addEvent(friendSsid, params("type", "2", "start_time", TOMORROW, "train_number", "D12", "address_from",
				"D12_1", "address_to", "D12_2", "members", members(mine)));
		Map<String, BaseTrip> trips = syncTrips();

		// the remark of my hotel stay
		ActivityController<HotelTripDetailActivity> hotelScreen = open(HotelTripDetailActivity.class,
				trips.get("锦江饭店"));
		HotelTripDetailActivity hotel = hotelScreen.get();
		waitText(hotel, R.id.remark, "late check-in");
		tap(hotel.findViewById(R.id.ll_remark));
		Intent edit = shadowOf(hotel).getNextStartedActivityForResult().intent;
		RemarkActivity remark = Robolectric.buildActivity(RemarkActivity.class, parceled(edit)).setup().get();
		((EditText) remark.findViewById(R.id.remark)).setText("arrive 23:00");
		click(remark, R.id.sure);
		waitForToastText("备注修改成功");
		assertEquals("arrive 23:00", call("Event/detail", "ssid", ssid, "event_id", hotelId).getString("memo"));
		hotelScreen.pause().stop();
		shadowOf(hotel).receiveResult(edit, Activity.RESULT_OK, shadowOf(remark).getResultIntent());
		server.call("Event/invite", params("ssid", ssid, "event_id", hotelId, "members", members(friend)));
		hotelScreen.restart().start().resume();
		waitText(hotel, R.id.tv_nums, "共邀请1人");
		assertEquals("arrive 23:00", text(hotel, R.id.remark));

		// my picnic in its editor, its member not told
		ActivityController<NormalTripDetailActivity> picnicScreen = open(NormalTripDetailActivity.class,
				trips.get("Picnic"));
		NormalTripDetailActivity picnic = picnicScreen.get();
		waitText(picnic, R.id.tv_nums, "已邀请1人");
		click(picnic, R.id.btn_edit);
		AddNormalActivity editor = Robolectric.buildActivity(AddNormalActivity.class,
				shadowOf(picnic).getNextStartedActivityForResult().intent).setup().get();
		EditText name = (EditText) editor.findViewById(R.id.et_name);
		shadowOf(editor).setCurrentFocus(name);
		name.setText("Picnic at noon");
		click(editor, R.id.btn_right);
		latestDialog().findViewById(R.id.dialogLeftBtn).performClick();
		waitUntil("the editor to close", new Callable<Boolean>() {
			public Boolean call() {
				return editor.isFinishing();
			}
		});
		assertEquals("Picnic at noon", call("Event/detail", "ssid", ssid, "event_id", picnicId).getString("name"));
		assertFalse(call("Comments/lists", "ssid", ssid, "event_id", picnicId).toString().contains("更新了行程"));
		picnicScreen.pause().stop().restart().start().resume();
		waitText(picnic, R.id.tv_name, "Picnic at noon");

		// a received flight's or train's remark does not open
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		AirTripDetailActivity air = open(AirTripDetailActivity.class, trips.get("CA1502")).get();
		waitText(air, R.id.tv_person_name, "Qian");
		tap(air.findViewById(R.id.ll_remark));
		FireTripDetailActivity fire = open(FireTripDetailActivity.class, trips.get("D12")).get();
		waitText(fire, R.id.tv_person_name, "Qian");
		tap(fire.findViewById(R.id.ll_remark));
		assertNull(shadowOf(air).getNextStartedActivity());
		assertNull(shadowOf(fire).getNextStartedActivity());
	}
}
