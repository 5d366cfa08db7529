/*
 * Base class for Robolectric tests that run the app against an in-process stub server. Before each
 * test, startServer points the app's server property at the stub. It also swaps the HTTP client's
 * thread pool for RequestPool, whose count of unfinished requests lets waitForRequests tell when
 * the network is quiet. The wait helpers drain the main looper and poll a condition over and over,
 * so answers posted back from request threads are handled while a test waits. Other helpers feed
 * in device input (location, geocoder results, gallery picks), sign a user in by writing the
 * session keys the app reads, and query the stub directly for set-up and checks.
 */
package com.synenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.util.LocalHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

/**
 * Base of the job tests: the replacement server runs in-process, the app's server setting points
 * at it, and the helpers drive the main looper while the app's requests are answered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Shared by every test in the JVM: started on first use and never stopped, so data made by
	 * earlier tests stays on it. Tests keep apart by using fresh users from newMobile.
	 */
	protected static StubServer server;
	/**
	 * Counter behind newMobile: it starts at 1000 and is incremented before use, so the first
	 * number handed out is "13900001001".
	 */
	private static final AtomicInteger MOBILES = new AtomicInteger(1000);

	@Before
	public void startServer() {
		if (server == null) {
			server = StubServer.start(0);
		}
		// Set before every test, so the app's requests go to this stub's base URL.
		System.setProperty("withtrip.server", server.getBaseUrl());
		// Clears any session a previous test left in the static field; signIn writes only local
		// storage.
		WithTripApplication.SSID = null;
		// The client outlives a single test, so the pool is installed only once. Replacing it each
		// time would lose the count of requests still running on the old pool.
		if (!(HttpUtil.getClient().getThreadPool() instanceof RequestPool)) {
			HttpUtil.getClient().setThreadPool(new RequestPool());
		}
	}

	/** The app's request threads, counting each request from its hand-over until it has run. */
	static final class RequestPool extends ThreadPoolExecutor {
		/**
		 * Incremented when a request is handed over and decremented once it has run or was
		 * refused, so zero means nothing is waiting or running.
		 */
		final AtomicInteger running = new AtomicInteger();

		RequestPool() {
			// Core size 0 with a SynchronousQueue means a request never waits in a queue: it goes
			// straight to a thread, new or idle. Idle threads end after 60 seconds.
			super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		}

		@Override
		public void execute(final Runnable request) {
			// Counted before the hand-over, so there is never a moment when a request has been
			// accepted but the count still reads zero.
			running.incrementAndGet();
			try {
				super.execute(new Runnable() {
					public void run() {
						try {
							request.run();
						} finally {
							// In finally, so a request that throws still leaves the count.
							running.decrementAndGet();
						}
					}
				});
			} catch (RuntimeException e) {
				// A refused hand-over never runs the wrapper, so its count is taken back here
				// before the exception is rethrown.
				running.decrementAndGet();
				throw e;
			}
		}
	}

	/** What the geocoder the app's GeocodeSearch hands on to (one per application) answers, for a name and a position alike. */
	protected static void answerGeocoder(Address... found) throws Exception {
		// Constructing one makes sure the shared geocoder exists before the static field is read;
		// the instance itself is thrown away.
		new GeocodeSearch(RuntimeEnvironment.getApplication());
		Field geocoder = GeocodeSearch.class.getDeclaredField("geocoder");
		geocoder.setAccessible(true);
		// get(null) reads the field as a static; the shadow's answer list then serves every later
		// lookup.
		shadowOf((Geocoder) geocoder.get(null)).setFromLocation(Arrays.asList(found));
	}

	/** A network fix at this position, now. */
	protected static void fix(double latitude, double longitude) {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// Both clocks are stamped with the current time, so code that compares either clock
		// against now sees a fresh reading.
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);
	}

	/** A mobile number no other test has used. */
	protected static String newMobile() {
		return "1390000" + MOBILES.incrementAndGet();
	}

	/** Runs the main looper until the condition holds, while the app's requests go out. */
	protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		// Fifteen seconds of wall time. Each pass idles the looper, polls, then sleeps 10 ms so
		// the request threads can make progress.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Idling first runs any answers posted since the last pass, so the condition sees
			// their effects.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Waits until no request of the app is under way and their answers have been handled. */
	protected static void waitForRequests() throws Exception {
		final RequestPool pool = (RequestPool) HttpUtil.getClient().getThreadPool();
		// checked right after the looper ran: no request left and no answer posted since
		waitUntil("the requests under way", new Callable<Boolean>() {
			public Boolean call() {
				// Both must hold at once. A zero count alone could still leave an answer queued on
				// the looper, and an idle looper alone could still have a request in flight.
				return pool.running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
			}
		});
	}

	/**
	 * Waits until the activity the app started last is of this class (intents for results stay in
	 * the list, so it is read from its newest end), takes it and brings it up with its own copy of
	 * the extras, as on a device: an activity must not share objects with the screen that started it.
	 */
	protected static <T extends Activity> T next(final Class<T> type) throws Exception {
		waitUntil(type.getSimpleName() + " to start", new Callable<Boolean>() {
			public Boolean call() {
				// Peeked, not taken, so polling leaves the intent in place until the wanted class
				// shows up.
				Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
				return started != null && started.getComponent() != null
						&& type.getName().equals(started.getComponent().getClassName());
			}
		});
		// Takes the intent that the peek just matched.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// setup() runs the lifecycle through to a resumed, visible activity before it is returned.
		return Robolectric.buildActivity(type, parceled(started)).setup().get();
	}

	/** The intent as a started activity gets it on a device: its extras copied through a parcel. */
	protected static Intent parceled(Intent intent) {
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		// Rewinds the parcel so the read starts at the first byte written.
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		// The copy is complete, so the parcel can go back to the pool.
		p.recycle();
		// Lets the copied extras unpack the test's and the app's own classes when they are read
		// later.
		copy.setExtrasClassLoader(AppTest.class.getClassLoader());
		return copy;
	}

	/** Waits until the view shows this text. */
	protected static void waitText(final TextView view, final String text) throws Exception {
		waitUntil("\"" + text + "\"", new Callable<Boolean>() {
			public Boolean call() {
				return view.getText().toString().equals(text);
			}
		});
	}

	/** Whether a toast drawn with its own view (ToastUtil's success/fail toast) showed this text. */
	protected static boolean showedViewToast(String text) {
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// Toasts with no custom view, or whose view has no info field, are skipped here;
			// waitForAnyToast matches those through ShadowToast instead.
			View info = toast.getView() == null ? null : toast.getView().findViewById(R.id.info);
			if (info != null && text.equals(((TextView) info).getText().toString()))
				return true;
		}
		return false;
	}

	/** Waits for a toast with this text, plain or with the app's success/fail view. */
	protected static void waitForAnyToast(final String text) throws Exception {
		waitUntil("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return showedViewToast(text) || ShadowToast.showedToast(text);
			}
		});
	}

	/** Waits until a toast with this text shows. */
	protected static void waitForToast(final String text) throws Exception {
		waitUntil("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		// as on a device, a tap reaches the listener only while the view is clickable
		if (view.isClickable())
			view.performClick();
		// Drains what the click posted, so the caller sees its immediate effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the avatar, chooses the gallery in the sheet that opens, and returns the pick it starts. */
	protected static Intent pickFromGallery(Activity activity, int avatar) {
		click(activity, avatar);
		// The latest dialog is the sheet the avatar tap just opened; if it has no pick button,
		// this throws.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pick_photo).performClick();
		// The gallery is started for a result, so it is read from that list and not from the plain
		// started-activity list.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		return pick;
	}

	/** Signs a new user in on the server and keeps the session as the app does after login. */
	protected static String signIn(String name) {
		return signIn(newMobile(), name);
	}

	protected static String signIn(String mobile, String name) {
		// The stub creates the user under country code "86" and returns its session id.
		String ssid = server.createUser("86", mobile, name);
		LocalHelper.SaveLocal(RuntimeEnvironment.getApplication(), "ssid", ssid);
		// An empty name marks the user as having no profile yet.
		LocalHelper.SaveLocal(RuntimeEnvironment.getApplication(), "has_profile", name.equals("") ? "0" : "1");
		LocalHelper.SaveLocal(RuntimeEnvironment.getApplication(), "name", name);
		// commit() writes synchronously, so both flags are stored before any activity reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("is_first_login", 0).edit()
				.putBoolean("is_first", false).putBoolean("is_guide", false).commit();
		return ssid;
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static Map<String, String> params(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		// Pairs are read two at a time. An odd trailing key has no value and is dropped, and a
		// repeated key keeps its last value; for example, params("a","1","b") gives {a=1}.
		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** Asks the server directly, for set-up and checks: its JSON answer. */
	protected static String call(String path, String... kv) {
		return server.call(path, params(kv));
	}

	/** A phone app's content provider, answering what a test's subclass overrides and no more. */
	public abstract static class Provider extends ContentProvider {
		@Override
		public boolean onCreate() {
			// true reports that the provider started.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
