/*
 * Exercises the main screen's settings tab and the screens it opens against the AppTest server:
 * profile fields, tags and avatar, bound mailboxes, third-party accounts, phone calendar import,
 * blacklist, feedback, update checks and the email rule. Each test signs in and reaches the tab
 * through settingsTab. It then drives views with clicks, input dialogs and synthetic touch events,
 * and checks both what the screen shows and what the server or local storage keeps. Requests
 * finish on HttpUtil's thread pool and their answers are handled on the main looper, so checks
 * poll conditions built by the helpers here. answeredNotHandled and a held thread pool let a test
 * act between a request's answer and its handling. The nested Calendar provider serves calendar
 * events from an in-memory database under the calendar authority.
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
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.util.TripDbAdapter;
import com.synenix.android.fragment.MainFragmentSetting;
import com.synenix.android.fragment.MainViewPagerFragmentActivity;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.service.TripSynService;
import com.synenix.android.util.LocalHelper;
import com.synenix.android.util.TextUtil;
import com.synenix.android.util.ToastMemberDialog;
import com.synenix.android.view.MyLinearLayout;
import com.synenix.android.view.SwipeListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The settings tab and the screens it opens (jobs 39-46), against the replacement server. */
public class SettingsTest extends AppTest {

	/**
	 * Reassigned on every settingsTab call, so it always refers to the latest main screen;
	 * startSync reads its alarms.
	 */
	private MainViewPagerFragmentActivity main;

	/** The main screen as a signed-in user sees it, with the settings tab selected. */
	private View settingsTab() {
		// Builds a new main screen on each call, which later tests use to play a fresh app start.
		main = Robolectric.buildActivity(MainViewPagerFragmentActivity.class).setup().get();
		click(main, R.id.btn_setting_trip);
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
		// position 2 is the third page.
		Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2");
		assertTrue(f instanceof MainFragmentSetting);
		return f.getView();
	}

	/** Types text into the latest input dialog (PopUi.showInputPerson) and confirms it. */
	private static void answerInput(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialogText)).setText(text);
		dialog.findViewById(R.id.dialogRightBtn).performClick();
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The activity the app started for a result from parent, brought up. */
	private static <T extends Activity> T nextForResult(Activity parent, Class<T> type) {
		// Pops the parent's own record of the request so a later call sees the next one; the
		// intent itself is taken from the application's queue of started activities.
		shadowOf(parent).getNextStartedActivityForResult();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Built with the started intent, so the new screen sees the extras the app passed.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Once child has finished, hands its result to parent as the system does. */
	private static void handBack(Activity child, Activity parent) throws Exception {
		waitUntil(child.getClass().getSimpleName() + " to finish", finished(child));
		// The child's start intent identifies the request, and receiveResult matches it to the
		// request code the parent used.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		// Runs whatever onActivityResult posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a toast drawn with its own view (ToastUtil's success/fail toast) with this text. */
	private static void waitForIosToast(final String text) throws Exception {
		waitUntil("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return showedViewToast(text);
			}
		});
	}

	private static Callable<Boolean> finished(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	/** Whether the list's rows show these texts in the view textId, in this order. */
	private static Callable<Boolean> rowsShown(final AbsListView list, final int textId, final String... expected) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// The adapter count must match before any row is read.
				if (list.getAdapter().getCount() != expected.length) {
					return false;
				}
				// When no rows are expected only the adapter count is checked; otherwise every row
				// must already be laid out as a child.
				if (expected.length > 0 && list.getChildCount() != expected.length) {
					return false;
				}
				for (int i = 0; i < expected.length; i++) {
					// Child i is taken as row i, which holds only while the list is scrolled to
					// the top.
					if (!text(list.getChildAt(i), textId).equals(expected[i])) {
						return false;
					}
				}
				return true;
			}
		};
	}

	/** Drags a row of a SwipeListView to the left, as a finger does; the row's delete shows. */
	private static View dragLeft(SwipeListView list, int position) {
		// Children count from the first visible row, so the adapter position is shifted by it.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// The press starts at 90% of the list's width, halfway down the row.
		float x = list.getWidth() * 0.9f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves 20 ms apart, each x/12 further left: on a 1000-pixel list x is 900, so the
		// finger ends at 150 after travelling 750 pixels.
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * x / 12, y, 0));
		}
		// The finger lifts where the last move ended, 220 ms after the press; the row is returned
		// without letting its open animation run.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x - 10 * x / 12, y, 0));
		return row;
	}

	/** Drags a row of a SwipeListView to the left, as a finger does, so it opens. */
	private static void swipeLeft(SwipeListView list, int position) {
		View row = dragLeft(list, position);
		// Gives the row's open animation time to finish before it is checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, row.findViewById(R.id.swipe_back).getVisibility());
		assertTrue(row.findViewById(R.id.swipe_front).getTranslationX() < 0);
	}

	/** Waits until the app's requests are answered, their answers left waiting on the main looper. */
	private static void answeredNotHandled() throws Exception {
		// The cast holds only while the client's pool is a RequestPool; the main looper is not
		// idled here, so answers that arrive wait on it unhandled.
		RequestPool pool = (RequestPool) HttpUtil.getClient().getThreadPool();
		long end = System.currentTimeMillis() + 15000;
		while (pool.running.get() > 0) {
			// Fails the test if requests are still running after 15 seconds; the count is polled
			// every 10 ms.
			assertTrue("the answers", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** The update offer UpdateManager shows, or null. */
	private static ToastMemberDialog updateOffer() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only a dialog still showing counts, so a dismissed offer reads as null.
			if (dialog instanceof ToastMemberDialog && dialog.isShowing()) {
				return (ToastMemberDialog) dialog;
			}
		}
		return null;
	}

	private static ToastMemberDialog waitForOffer() throws Exception {
		waitUntil("the update offer", new Callable<Boolean>() {
			public Boolean call() {
				return updateOffer() != null;
			}
		});
		return updateOffer();
	}

	/** The phone's calendar: a provider of content://com.android.calendar/events. */
	public static class Calendar extends Provider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A database with no file behind it, so every provider starts empty.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table events (_id integer primary key, allDay integer, dtstart integer, dtend integer,"
					+ " description text, eventLocation text, title text)");
			return true;
		}

		/**
		 * Adds a timed, not all-day, event; description and location are the same for every event.
		 */
		void event(String title, long start, long end) {
			ContentValues v = new ContentValues();
			v.put("allDay", 0);
			v.put("dtstart", start);
			v.put("dtend", end);
			v.put("description", "备注");
			v.put("eventLocation", "北京");
			v.put("title", title);
			db.insert("events", null, v);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The uri is ignored: every query reads the one events table with the caller's
			// projection, selection and order.
			return db.query("events", projection, selection, args, null, null, order);
		}
	}

	private Calendar calendar;

	private Calendar calendar() {
		// Created once per test instance and registered under the calendar authority, so the app's
		// calendar queries reach it.
		if (calendar == null) {
			calendar = Robolectric.buildContentProvider(Calendar.class).create("com.android.calendar").get();
		}
		return calendar;
	}

	/** Starts the trip sync service as the alarm the main screen set would. */
	private void startSync() {
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// Takes the next alarm on main's AlarmManager, so settingsTab must have run and that alarm
		// must be the one that starts the sync.
		PendingIntent operation = shadowOf(alarms).getNextScheduledAlarm().operation;
		Robolectric.buildService(TripSynService.class, shadowOf(operation).getSavedIntent()).create().startCommand(0, 0);
	}

	private static List<String> tripNames(TripDbAdapter trips) {
		List<String> names = new ArrayList<String>();
		for (BaseTrip trip : trips.getAllTrip()) {
			names.add(trip.getName());
		}
		return names;
	}

	/** A field of the user of ssid's profile as the server keeps it. */
	private static String profile(String ssid, String key) {
		// Pulls "key":"value" out of the raw answer. The greedy leading .* makes the last such
		// pair win. If the key is missing or its value is not a quoted string, the whole answer
		// comes back unchanged.
		return call("UserProfile/setProfile", "ssid", ssid).replaceAll(".*\"" + key + "\":\"([^\"]*)\".*", "$1");
	}

	private static Callable<Boolean> tagsShown(final MyLinearLayout tags, final String... expected) {
		return new Callable<Boolean>() {
			public Boolean call() {
				if (tags.getChildCount() != expected.length) {
					return false;
				}
				for (int i = 0; i < expected.length; i++) {
					if (!((TextView) tags.getChildAt(i)).getText().toString().equals(expected[i])) {
						return false;
					}
				}
				return true;
			}
		};
	}

	@Test
	public void editNameJobTitleAndCompany() throws Exception {
		String ssid = signIn("张三");
		View tab = settingsTab();
		TextView name = (TextView) tab.findViewById(R.id.tv_name);
		assertEquals("张三", name.getText().toString());

		// Tapping a field opens the input dialog, and each new value is waited on because the
		// change goes through the server.
		name.performClick();
		answerInput("李四");
		waitText(name, "李四");
		TextView job = (TextView) tab.findViewById(R.id.tv_job_title);
		job.performClick();
		answerInput("经理");
		waitText(job, "经理");
		TextView company = (TextView) tab.findViewById(R.id.tv_company);
		company.performClick();
		answerInput("某公司");
		waitText(company, "某公司");

		assertEquals("李四", LocalHelper.getDataByKey(main, "name"));
		assertEquals("经理", LocalHelper.getDataByKey(main, "job_title"));
		assertEquals("某公司", LocalHelper.getDataByKey(main, "company"));
		// The server is checked as well as the local copy.
		assertEquals("李四", profile(ssid, "name"));
		assertEquals("经理", profile(ssid, "job_title"));
		assertEquals("某公司", profile(ssid, "company"));
	}

	@Test
	public void personalSettingsAvatarAndTags() throws Exception {
		String ssid = signIn("王五");
		call("Tag/add", "ssid", ssid, "tag_name", "旅行");
		settingsTab().findViewById(R.id.person_setting).performClick();
		final PersonSettingActivity person = next(PersonSettingActivity.class);
		final MyLinearLayout tags = (MyLinearLayout) person.findViewById(R.id.tag_add_layout);
		waitUntil("the tag list", tagsShown(tags, "旅行"));

		// a tag of more than 20 characters is cut to 20 as it is typed
		click(person, R.id.add_tag);
		answerInput("一二三四五六七八九十一二三四五六七八九十多余");
		// 22 characters were typed and the first 20 kept.
		waitUntil("the new tag", tagsShown(tags, "旅行", "一二三四五六七八九十一二三四五六七八九十"));
		// Tapping a tag asks for confirmation, and the dialog's right button confirms the removal.
		tags.getChildAt(0).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogRightBtn).performClick();
		waitUntil("the tag removed", tagsShown(tags, "一二三四五六七八九十一二三四五六七八九十"));
		// The server lists tags under the key tag_namse.
		assertTrue(call("Tag/lists", "ssid", ssid).contains("\"tag_namse\":\"一二三四五六七八九十一二三四五六七八九十\""));
		assertEquals("一二三四五六七八九十一二三四五六七八九十", LocalHelper.getDataByKey(person, "tag"));

		// avatar: picked from the gallery, cropped by the system crop, uploaded
		Intent pick = pickFromGallery(person, R.id.imageView1);
		File picture = File.createTempFile("picked", ".png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The gallery's result, a file uri; the app answers by starting the system crop.
		shadowOf(person).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = shadowOf(person).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop is asked for a picture 64 pixels wide.
		assertEquals(64, crop.getIntExtra("outputX", 0));
		Bitmap cropped = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xff3366cc);
		// The crop hands its bitmap back in the "data" extra.
		shadowOf(person).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitUntil("the avatar saved", new Callable<Boolean>() {
			public Boolean call() {
				// The upload is done once the stored avatar has become a server path.
				return LocalHelper.getDataByKey(person, "avatar").contains("/uploads/");
			}
		});
		String avatar = LocalHelper.getDataByKey(person, "avatar");
		assertTrue(call("UserProfile/setProfile", "ssid", ssid).contains("\"avatar\":\"" + avatar + "\""));
		// the checksum sent with an upload keeps its leading zero
		File a = File.createTempFile("checksum", ".txt");
		out = new FileOutputStream(a);
		out.write('a');
		out.close();
		// A one-byte file whose expected digest starts with a zero, so matching all 32 characters
		// shows that the leading zero is kept.
		assertEquals("0cc175b9c0f1b6a831c399e269772661", TextUtil.MD5OfFile(a));
	}

	@Test
	public void boundMailboxesListAddPasswordUnbind() throws Exception {
		String ssid = signIn("赵六");
		// Bound with an empty password, so its row offers to set one.
		call("UserBindEmail/bind", "ssid", ssid, "email", "old@example.com", "password", "");
		settingsTab().findViewById(R.id.rl_bing_email).performClick();
		SynAccountListActivity list = next(SynAccountListActivity.class);
		SwipeListView rows = (SwipeListView) list.findViewById(R.id.slv_email);
		waitUntil("the bound mailbox", rowsShown(rows, R.id.tv_email_name, "old@example.com"));

		// a bad address is refused; a good one goes on to the password, given
		click(list, R.id.btn_right);
		SynAccountGuideActivity guide = nextForResult(list, SynAccountGuideActivity.class);
		((EditText) guide.findViewById(R.id.et_email)).setText("not-an-address");
		click(guide, R.id.btn_right);
		// Refused with a toast before any request, and the guide stays open.
		assertEquals(getString(R.string.plase_input_right_email), ShadowToast.getTextOfLatestToast());
		((EditText) guide.findViewById(R.id.et_email)).setText("new@example.com");
		click(guide, R.id.btn_right);
		SynAccountGuidePassActivity pass = nextForResult(guide, SynAccountGuidePassActivity.class);
		((EditText) pass.findViewById(R.id.et_email_pass)).setText("secret");
		click(pass, R.id.btn_right);
		// Each screen hands its result to the one that opened it, innermost first.
		handBack(pass, guide);
		handBack(guide, list);
		// or skipped
		click(list, R.id.btn_right);
		guide = nextForResult(list, SynAccountGuideActivity.class);
		((EditText) guide.findViewById(R.id.et_email)).setText("skip@example.com");
		click(guide, R.id.btn_right);
		pass = nextForResult(guide, SynAccountGuidePassActivity.class);
		click(pass, R.id.btn_skip);
		handBack(pass, guide);
		handBack(guide, list);
		// After the adds the newest binding comes first.
		waitUntil("the new rows", rowsShown(rows, R.id.tv_email_name, "skip@example.com", "new@example.com",
				"old@example.com"));
		// The mailbox bound by skipping, with no password, offers the edit; the one given a
		// password does not.
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.tv_email_edit).getVisibility());
		assertEquals(View.INVISIBLE, rows.getChildAt(1).findViewById(R.id.tv_email_edit).getVisibility());
		// The server answers type 1 for the mailbox that was given a password.
		assertTrue(call("UserBindEmail/lists", "ssid", ssid).contains("{\"email\":\"new@example.com\",\"type\":\"1\"}"));

		// the password given later for a mailbox bound without one
		rows.getChildAt(2).findViewById(R.id.swipe_front).performClick();
		answerInput("later");
		waitForIosToast(getString(R.string.bing_email_password_success));
		// the list is loaded again, in the server's order, and the row no longer offers a password
		waitUntil("the list again", rowsShown(rows, R.id.tv_email_name, "old@example.com", "new@example.com",
				"skip@example.com"));
		assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.tv_email_edit).getVisibility());
		assertTrue(call("UserBindEmail/lists", "ssid", ssid).contains("{\"email\":\"old@example.com\",\"type\":\"1\"}"));

		// swiped open, then unbound
		swipeLeft(rows, 1);
		rows.getChildAt(1).findViewById(R.id.btn_delete).performClick();
		waitUntil("the row removed", rowsShown(rows, R.id.tv_email_name, "old@example.com", "skip@example.com"));
		assertFalse(call("UserBindEmail/lists", "ssid", ssid).contains("new@example.com"));
	}

	@Test
	public void thirdPartyAccounts() throws Exception {
		String ssid = signIn("孙七");
		call("UserBindEmail/bind", "ssid", ssid, "email", "mail@example.com", "password", "");
		// set-up: weibo_user bound through the server's bind form
		((HttpURLConnection) new URL(server.getBaseUrl() + "/sns/bind?provider=2&account=weibo_user&ssid=" + ssid)
				.openConnection()).getResponseCode();
		settingsTab().findViewById(R.id.third_party_layout).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ThirdPartyAccountListActivity.class.getName(), started.getComponent().getClassName());
		// Kept as a controller so the screen can be paused and resumed later.
		ActivityController<ThirdPartyAccountListActivity> screen = Robolectric.buildActivity(
				ThirdPartyAccountListActivity.class, started).setup();
		ThirdPartyAccountListActivity accounts = screen.get();
		ListView mails = (ListView) accounts.findViewById(R.id.account_email_list);
		ListView apps = (ListView) accounts.findViewById(R.id.account_thirdparty_list);
		waitUntil("the bound accounts", rowsShown(mails, R.id.tv_app_name, "mail@example.com"));
		waitUntil("the bound apps", rowsShown(apps, R.id.tv_app_name, "weibo_user"));

		// a mailbox bound without a password is given one
		mails.getChildAt(0).findViewById(R.id.edit).performClick();
		SynAccountGuidePassActivity pass = next(SynAccountGuidePassActivity.class);
		assertEquals("mail@example.com", pass.getIntent().getStringExtra("email"));
		((EditText) pass.findViewById(R.id.et_email_pass)).setText("secret");
		click(pass, R.id.btn_right);
		waitUntil("the password sent", finished(pass));
		// The check below relies on the list being read again when the screen resumes.
		screen.pause().resume();
		final ListView mailRows = mails;
		waitUntil("the mailbox with its password", new Callable<Boolean>() {
			public Boolean call() {
				return mailRows.getChildCount() == 1
						&& mailRows.getChildAt(0).findViewById(R.id.edit).getVisibility() == View.INVISIBLE;
			}
		});

		click(accounts, R.id.refesh_all);
		final TextView time = (TextView) accounts.findViewById(R.id.refesh_time);
		waitUntil("the refresh time", new Callable<Boolean>() {
			public Boolean call() {
				return time.getText().toString().startsWith("更新于");
			}
		});
		// The time shown is also kept in shared preferences.
		assertEquals(time.getText().toString(), accounts.getSharedPreferences("refesh_time", 0).getString("last_update_time", ""));

		apps.getChildAt(0).findViewById(R.id.unbind).performClick();
		waitUntil("the app unbound", rowsShown(apps, R.id.tv_app_name));
		// With no app left, the whole third-party section hides.
		assertEquals(View.GONE, accounts.findViewById(R.id.thirdparty_layout).getVisibility());
		mails.getChildAt(0).findViewById(R.id.unbind).performClick();
		waitUntil("the mailbox unbound", rowsShown(mails, R.id.tv_app_name));
		// After both unbinds the server lists no mailbox and no app.
		assertEquals("{\"state\":\"0\",\"mail_list\":[],\"thirdparty_list\":[]}", call("SNSLogin/allBindList", "ssid", ssid));

		// the services, one opened in the app's web view
		click(accounts, R.id.btn_right);
		ThirdPartyListActivity services = next(ThirdPartyListActivity.class);
		GridView grid = (GridView) services.findViewById(R.id.app_list);
		// Three services; tapping index 1 opens its bind form in the app's web view, and index 0
		// goes to the mailbox guide.
		waitUntil("the services", rowsShown(grid, R.id.tv_app_name, "邮箱", "微博", "QQ"));
		grid.getChildAt(1).performClick();
		WebViewActivity web = next(WebViewActivity.class);
		String url = web.getIntent().getStringExtra("url");
		assertTrue(url.contains("/sns/bind?provider=2"));
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
		grid.getChildAt(0).performClick();
		next(SynAccountGuideActivity.class);
	}

	@Test
	public void importPhoneCalendar() throws Exception {
		signIn("周八");
		long now = System.currentTimeMillis();
		// One event a day in the past and two events one and two days ahead, each an hour long.
		calendar().event("已过去的会", now - 86400000L, now - 82800000L);
		calendar().event("项目评审", now + 86400000L, now + 90000000L);
		calendar().event("年会", now + 172800000L, now + 176400000L);
		settingsTab().findViewById(R.id.third_party_layout).performClick();
		ThirdPartyAccountListActivity accounts = next(ThirdPartyAccountListActivity.class);
		// The import runs in the sync service, so the service is started by hand.
		startSync();

		accounts.findViewById(R.id.switch_btn).performClick();
		assertTrue(accounts.getSharedPreferences("cc_to", 0).getBoolean("isSyn", false));
		final TripDbAdapter trips = new TripDbAdapter(accounts);
		waitUntil("the calendar's trips", new Callable<Boolean>() {
			public Boolean call() {
				return tripNames(trips).size() == 2;
			}
		});
		// Only the future events are imported, in order of start.
		assertEquals(Arrays.asList("项目评审", "年会"), tripNames(trips));
	}

	@Test
	public void blacklistListAndRemove() throws Exception {
		String ssid = signIn("吴九");
		String other = server.createUser("86", "13912345678", "郑十");
		call("UserBlacklist/add", "ssid", ssid, "user_id", server.userId(other));
		settingsTab().findViewById(R.id.rl_blacklist).performClick();
		BlackListActivity blacklist = next(BlackListActivity.class);
		SwipeListView rows = (SwipeListView) blacklist.findViewById(R.id.slv_email);
		waitUntil("the blacklist", rowsShown(rows, R.id.blacklist_row_name, "郑十"));
		assertEquals("13912345678",
				text(rows.getChildAt(0), R.id.blacklist_row_phone));

		swipeLeft(rows, 0);
		rows.getChildAt(0).findViewById(R.id.blacklist_row_delete).performClick();
		waitForIosToast(getString(R.string.delete_success));
		waitUntil("the row removed", rowsShown(rows, R.id.blacklist_row_name));
		assertEquals("{\"state\":\"0\",\"blackLists\":[]}", call("UserBlacklist/lists", "ssid", ssid));
	}

	/** Two people taken off the blacklist one after the other, before the first answer is handled. */
	@Test
	public void blacklistTwoRemovedBeforeTheFirstAnswer() throws Exception {
		String ssid = signIn("吴十");
		for (String name : new String[] { "甲一", "乙二", "丙三" })
			call("UserBlacklist/add", "ssid", ssid, "user_id", server.userId(server.createUser("86", newMobile(), name)));
		settingsTab().findViewById(R.id.rl_blacklist).performClick();
		BlackListActivity blacklist = next(BlackListActivity.class);
		SwipeListView rows = (SwipeListView) blacklist.findViewById(R.id.slv_email);
		waitUntil("the blacklist", rowsShown(rows, R.id.blacklist_row_name, "甲一", "乙二", "丙三"));
		// Every load is answered and handled before the first delete.
		waitForRequests();

		swipeLeft(rows, 0);
		rows.getChildAt(0).findViewById(R.id.blacklist_row_delete).performClick();
		// The first delete's answer now waits on the main looper, unhandled.
		answeredNotHandled();
		// dragLeft rather than swipeLeft, because swipeLeft idles the main looper, which would
		// handle that waiting answer.
		dragLeft(rows, 1).findViewById(R.id.blacklist_row_delete).performClick();
		waitForRequests();
		// Both deletes took effect and only the third person is left.
		assertTrue(rowsShown(rows, R.id.blacklist_row_name, "丙三").call());
	}

	/** Two mailboxes unbound one after the other, before the first answer is handled. */
	@Test
	public void twoMailboxesUnboundBeforeTheFirstAnswer() throws Exception {
		String ssid = signIn("孙十");
		call("UserBindEmail/bind", "ssid", ssid, "email", "one@example.com", "password", "");
		call("UserBindEmail/bind", "ssid", ssid, "email", "two@example.com", "password", "");
		settingsTab().findViewById(R.id.third_party_layout).performClick();
		ThirdPartyAccountListActivity accounts = next(ThirdPartyAccountListActivity.class);
		ListView mails = (ListView) accounts.findViewById(R.id.account_email_list);
		waitUntil("the bound mailboxes", rowsShown(mails, R.id.tv_app_name, "one@example.com", "two@example.com"));
		waitForRequests();

		mails.getChildAt(0).findViewById(R.id.unbind).performClick();
		// As with the blacklist, the first unbind's answer is left unhandled before the second
		// tap.
		answeredNotHandled();
		mails.getChildAt(1).findViewById(R.id.unbind).performClick();
		waitForRequests();
		assertTrue(rowsShown(mails, R.id.tv_app_name).call());
		assertEquals("[]", new JSONObject(call("UserBindEmail/lists", "ssid", ssid)).getJSONArray("emails").toString());
	}

	/** A picked picture that fails while it is copied is closed again, and the failure is told. */
	@Test
	public void pickedPictureFailingToCopyIsClosed() throws Exception {
		signIn("王七");
		settingsTab().findViewById(R.id.person_setting).performClick();
		PersonSettingActivity person = next(PersonSettingActivity.class);
		Intent pick = pickFromGallery(person, R.id.imageView1);
		// Set by close(), so the test can see that the stream was closed.
		final boolean[] closed = { false };
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(person.getContentResolver()).registerInputStream(picked, new InputStream() {
			public int read() throws IOException {
				// Every read fails, as if the storage went away during the copy.
				throw new IOException("storage removed");
			}

			public void close() {
				closed[0] = true;
			}
		});
		shadowOf(person).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		waitForIosToast(getString(R.string.save_file_fail));
		assertTrue(closed[0]);
	}

	@Test
	public void feedbackEmptyRefusedSentThanked() throws Exception {
		signIn("钱一");
		settingsTab().findViewById(R.id.rl_feedback).performClick();
		FeedBackActivity feedback = next(FeedBackActivity.class);
		((EditText) feedback.findViewById(R.id.feedback)).setText("   ");
		click(feedback, R.id.sure);
		assertEquals(getString(R.string.feed_back_yjk), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		((EditText) feedback.findViewById(R.id.feedback)).setText("很好用");
		click(feedback, R.id.sure);
		waitForToast(getString(R.string.feed_back_thank));
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void checkForUpdateFromSettingsRow() throws Exception {
		signIn("陈二");
		View tab = settingsTab();
		TextView version = (TextView) tab.findViewById(R.id.textView4);
		assertEquals(getString(R.string.this_version) + "3.2", version.getText().toString());
		tab.findViewById(R.id.rl_update).performClick();
		// Gives the check a second to offer something; with 3.2 as the latest release nothing is
		// shown.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(updateOffer());

		// The server's release is shared with later tests, so finally sets it back.
		server.setRelease("3.3", "3.3.0 修复了日历导入");
		try {
			// the next launch finds the release and offers it; "later" puts it off
			settingsTab();
			// suretv dismisses the offer without updating.
			waitForOffer().suretv.performClick();
			assertNull(updateOffer());

			// from then on the settings row tells of the new version and checks again when tapped
			tab = settingsTab();
			waitForOffer().suretv.performClick();
			version = (TextView) tab.findViewById(R.id.textView4);
			assertEquals(getString(R.string.new_version), version.getText().toString());
			tab.findViewById(R.id.rl_update).performClick();
			ToastMemberDialog offer = waitForOffer();
			// The offer shows the first word of the release text as the version, with a prefix,
			// and the rest of the text as the notes.
			assertEquals("CC 3.3.0", ((TextView) offer.findViewById(R.id.tv_versionName)).getText().toString());
			assertEquals("修复了日历导入", ((TextView) offer.findViewById(R.id.tosure)).getText().toString());
		} finally {
			server.setRelease("3.2", "3.2.0 当前版本");
		}
	}

	@Test
	public void settingsTabSwitchSendsFirstUpcomingEventAtNextStart() throws Exception {
		final String ssid = signIn("林三");
		long now = System.currentTimeMillis();
		calendar().event("已过去的会", now - 86400000L, now - 82800000L);
		calendar().event("项目评审", now + 86400000L, now + 90000000L);
		calendar().event("年会", now + 172800000L, now + 176400000L);
		View tab = settingsTab();
		tab.findViewById(R.id.switch_btn).performClick();
		assertTrue(main.getSharedPreferences("cc_to", 0).getBoolean("isSyn", false));
		// Nothing is sent on switching on: a second later the server still lacks the event.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(call("Event/lists", "ssid", ssid).contains("项目评审"));

		// The next start sends only the first upcoming event, not the later one or the past one.
		settingsTab();
		waitUntil("the first upcoming event sent", new Callable<Boolean>() {
			public Boolean call() {
				return AppTest.call("Event/lists", "ssid", ssid).contains("\"name\":\"项目评审\"");
			}
		});
		assertFalse(call("Event/lists", "ssid", ssid).contains("年会"));
		assertFalse(call("Event/lists", "ssid", ssid).contains("已过去的会"));
	}

	@Test
	public void serverRefusalsShownAsToasts() throws Exception {
		String ssid = signIn("黄四");
		call("Tag/add", "ssid", ssid, "tag_name", "旅行");
		call("UserBindEmail/bind", "ssid", ssid, "email", "gone@example.com", "password", "");
		View tab = settingsTab();

		tab.findViewById(R.id.person_setting).performClick();
		PersonSettingActivity person = next(PersonSettingActivity.class);
		MyLinearLayout tags = (MyLinearLayout) person.findViewById(R.id.tag_add_layout);
		waitUntil("the tag list", tagsShown(tags, "旅行"));
		click(person, R.id.add_tag);
		answerInput("旅行");
		waitForToast("标签已存在");
		// The refused duplicate leaves the tag list as it was.
		assertTrue(tagsShown(tags, "旅行").call());

		// unbound on another device meanwhile
		tab.findViewById(R.id.rl_bing_email).performClick();
		SynAccountListActivity list = next(SynAccountListActivity.class);
		SwipeListView rows = (SwipeListView) list.findViewById(R.id.slv_email);
		waitUntil("the bound mailbox", rowsShown(rows, R.id.tv_email_name, "gone@example.com"));
		// Unbound on the server directly, so the app's list is out of date when the delete is
		// tapped.
		call("UserBindEmail/unbind", "ssid", ssid, "email", "gone@example.com");
		swipeLeft(rows, 0);
		rows.getChildAt(0).findViewById(R.id.btn_delete).performClick();
		waitForToast("该邮箱未绑定");
		// The refused unbind leaves the row in the list.
		assertEquals(1, rows.getAdapter().getCount());
	}

	/** The screen is turned before the server answers the first upcoming event: it is sent all the same. */
	@Test
	public void calendarEventSentWhileTheScreenTurns() throws Exception {
		final String ssid = signIn("林六");
		// The switch is on before the main screen starts, so the start itself is what sends the
		// event.
		RuntimeEnvironment.getApplication().getSharedPreferences("cc_to", 0).edit().putBoolean("isSyn", true).commit();
		long now = System.currentTimeMillis();
		calendar().event("项目评审", now + 86400000L, now + 90000000L);
		// the app's requests go out only once the screen has turned
		final List<Runnable> held = new ArrayList<Runnable>();
		ExecutorService pool = HttpUtil.getClient().getThreadPool();
		// execute only records each request, so nothing goes out; the pool sizes and the queue do
		// not matter because execute is overridden.
		HttpUtil.getClient().setThreadPool(new ThreadPoolExecutor(0, 1, 0, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>()) {
			public void execute(Runnable request) {
				held.add(request);
			}
		});
		settingsTab();
		// The held requests were made before recreate and run only after it, so their answers
		// arrive at the new screen.
		main.recreate();
		HttpUtil.getClient().setThreadPool(pool);
		for (Runnable request : held)
			pool.execute(request);
		waitForRequests();
		assertTrue(call("Event/lists", "ssid", ssid).contains("\"name\":\"项目评审\""));
	}

	/** A third-party account's row offers no mailbox password. */
	@Test
	public void thirdPartyAccountRowOffersNoPassword() throws Exception {
		String ssid = signIn("孙八");
		((HttpURLConnection) new URL(server.getBaseUrl() + "/sns/bind?provider=2&account=weibo_user&ssid=" + ssid)
				.openConnection()).getResponseCode();
		settingsTab().findViewById(R.id.third_party_layout).performClick();
		ThirdPartyAccountListActivity accounts = next(ThirdPartyAccountListActivity.class);
		ListView apps = (ListView) accounts.findViewById(R.id.account_thirdparty_list);
		waitUntil("the bound apps", rowsShown(apps, R.id.tv_app_name, "weibo_user"));
		// Unlike a mailbox row, a third-party row keeps its password edit hidden.
		assertEquals(View.INVISIBLE, apps.getChildAt(0).findViewById(R.id.edit).getVisibility());
	}

	/** A crop app that hands back no picture: the avatar stays, and the user is told. */
	@Test
	public void avatarCropWithoutPictureKeepsTheAvatar() throws Exception {
		signIn("王七");
		settingsTab().findViewById(R.id.person_setting).performClick();
		PersonSettingActivity person = next(PersonSettingActivity.class);
		Intent pick = pickFromGallery(person, R.id.imageView1);
		File picture = File.createTempFile("picked", ".png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(person).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = shadowOf(person).getNextStartedActivityForResult().intent;
		// A crop result with no "data" extra.
		shadowOf(person).receiveResult(crop, Activity.RESULT_OK, new Intent());
		waitForAnyToast(getString(R.string.no_picture));
		// The stored avatar stays empty, as it was before the pick.
		assertEquals("", LocalHelper.getDataByKey(person, "avatar"));
	}

	@Test
	public void emailAddressRule() {
		assertTrue(TextUtil.checkEmail("a.b+c@mail.example.com"));
		assertTrue(TextUtil.checkEmail("USER_1@example.info"));
		// A missing dot, a one-letter or six-letter top-level domain, a space, empty text and null
		// are all refused; for null this means no exception is thrown either.
		assertFalse(TextUtil.checkEmail("a@example"));
		assertFalse(TextUtil.checkEmail("a@example.c"));
		assertFalse(TextUtil.checkEmail("a@example.travel"));
		assertFalse(TextUtil.checkEmail("a b@example.com"));
		assertFalse(TextUtil.checkEmail(""));
		assertFalse(TextUtil.checkEmail(null));
	}
}
