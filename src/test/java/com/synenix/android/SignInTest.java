/*
 * Sign-up and sign-in are driven through the app's real screens, starting from InitActivity as a
 * launcher would and using the shared server. Each test clicks and types into views, hands
 * finished screens' results back to the screens that started them, then checks three things: the
 * screen reached, what the server recorded, and what LocalHelper stored. startApp always comes
 * first, because it marks the guide as seen, and the screen it returns is the one InitActivity
 * routes to.
 */
package com.synenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.synenix.android.fragment.MainViewPagerFragmentActivity;
import com.synenix.android.service.TripSynService;
import com.synenix.android.util.LocalHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Issue 5: requesting a code, logging in with it and setting up the profile, from the app's start. */
public class SignInTest extends AppTest {

	@Test
	public void requestCode() throws Exception {
		RegisterActivity register = startApp(RegisterActivity.class);
		// With the phone field still empty, Next must show the input_phone_num toast and open no
		// other screen.
		click(register, R.id.btn_next);
		waitForToast(register.getString(R.string.input_phone_num));

		click(register, R.id.et_select_contry);
		SelectCountryActivity picker = next(SelectCountryActivity.class);
		click(picker, R.id.et_search_country);
		SelectCountryFilterActivity search = next(SelectCountryFilterActivity.class);
		// The search screen's result goes back to the picker first, then the picker's result goes
		// back to register, innermost first. Reversing the two answer calls would deliver a result
		// before the child has set it.
		pick(search, "加拿", 0);
		answer(search, picker);
		answer(picker, register);
		// The field shows the Chinese country name, four spaces, then "+" and the dialling code.
		assertEquals("加拿大    +1", text(register, R.id.et_select_contry));

		String mobile = newMobile();
		type(register, R.id.et_phone, mobile);
		click(register, R.id.btn_next);
		EnterCodeActivity enter = next(EnterCodeActivity.class);
		// "1" follows from choosing Canada above, not from any default.
		assertEquals("1", enter.getIntent().getStringExtra("countryCode"));
		assertEquals(mobile, enter.getIntent().getStringExtra("mobile"));
		// A code stored under ("1", mobile) shows that the request reached the server with the
		// chosen country code.
		assertNotNull(server.lastCode("1", mobile));
		assertTrue(register.isFinishing());
	}

	@Test
	public void logInWithCode() throws Exception {
		final String mobile = newMobile();
		final EnterCodeActivity enter = codeScreen(mobile);
		// A wrong code only shows the error toast and keeps the screen open.
		type(enter, R.id.et_code, "x");
		click(enter, R.id.btn_login);
		waitForToast("验证码错误");

		final Button resend = (Button) enter.findViewById(R.id.btn_reget_code);
		// The resend button starts disabled. It is still disabled after 30 seconds and enabled
		// after 60, so its countdown is longer than 30 seconds and at most 60.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertFalse(resend.isClickable());
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertTrue(resend.isClickable());
		assertEquals(enter.getString(R.string.resend_code), resend.getText().toString());
		// Pressing it again restarts the countdown, which disables the button again.
		click(enter, R.id.btn_reget_code);
		waitUntil("the count to restart", new Callable<Boolean>() {
			public Boolean call() {
				return !resend.isClickable();
			}
		});

		// codeScreen never picks a country, so the code is stored under "86".
		type(enter, R.id.et_code, server.lastCode("86", mobile));
		click(enter, R.id.btn_login);
		next(RegisterProfileActivity.class);
		// Logging in must start the sync service.
		assertService();
		String ssid = LocalHelper.getDataByKey(app(), "ssid");
		// The ssid stored on the device must match a user on the server.
		assertNotNull(server.userId(ssid));
		// A new user has no profile, so "0" is stored and the profile screen opens.
		assertEquals("0", LocalHelper.getDataByKey(app(), "has_profile"));
	}

	@Test
	public void logInKnownUserOpensMainScreen() throws Exception {
		String mobile = newMobile();
		// A user created on the server with a name already has a profile, so login goes straight
		// to the main screen.
		server.createUser("86", mobile, "王五");
		EnterCodeActivity enter = codeScreen(mobile);
		type(enter, R.id.et_code, server.lastCode("86", mobile));
		click(enter, R.id.btn_login);
		next(MainViewPagerFragmentActivity.class);
		assertService();
		assertEquals("1", LocalHelper.getDataByKey(app(), "has_profile"));
		assertEquals("王五", LocalHelper.getDataByKey(app(), "name"));
		// The server's reminder settings are copied into local storage as given. Only the exact
		// values are checked.
		assertEquals("8", LocalHelper.getDataByKey(app(), "meeting_remind"));
		assertEquals("3600#", LocalHelper.getDataByKey(app(), "remind4"));
	}

	@Test
	public void setUpProfile() throws Exception {
		String ssid = signIn("");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final RegisterProfileActivity profile = startApp(RegisterProfileActivity.class);
		assertService();
		// Submitting with no name must show the name_null toast before anything is uploaded.
		click(profile, R.id.btn_submit);
		waitForToast(profile.getString(R.string.name_null));
		type(profile, R.id.et_name, "李四");
		type(profile, R.id.et_company, "行程公司");
		type(profile, R.id.et_post, "经理");

		Intent pick = pickFromGallery(profile, R.id.iv_head);
		File picture = new File(app().getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picture);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		// The gallery answers with the file's Uri. The screen must then start the crop action that
		// is read next.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// the system crop answers with the 64x64 picture in "data"
		IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(64, crop.intent.getIntExtra("outputX", 0));
		// The crop result carries a 64x64 bitmap in "data", matching the outputX the screen asked
		// for.
		Bitmap cropped = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// avatar starts as "" and is set only once the upload returns, so waiting for a non-empty
		// value waits for the upload.
		waitUntil("the upload", new Callable<Boolean>() {
			public Boolean call() {
				return !profile.avatar.equals("");
			}
		});
		assertTrue(profile.avatar.startsWith(server.getBaseUrl() + "/uploads/"));

		click(profile, R.id.btn_submit);
		next(MainViewPagerFragmentActivity.class);
		// The stored profile is read back from the server using only the ssid.
		JSONObject kept = new JSONObject(server.call("UserProfile/setProfile", Collections.singletonMap("ssid", ssid)))
				.getJSONObject("profile");
		assertEquals("李四", kept.getString("name"));
		assertEquals("行程公司", kept.getString("company"));
		assertEquals("经理", kept.getString("job_title"));
		assertEquals(profile.avatar, kept.getString("avatar"));
		assertEquals("1", LocalHelper.getDataByKey(app(), "has_profile"));
		assertEquals("经理", LocalHelper.getDataByKey(app(), "job_title"));
		assertEquals(profile.avatar, LocalHelper.getDataByKey(app(), "avatar"));
		assertEquals("3600#", LocalHelper.getDataByKey(app(), "remind1"));
	}

	@Test
	public void countryPickerFindsNameChineseNameOrCodeAndListPicks() throws Exception {
		RegisterActivity register = startApp(RegisterActivity.class);
		click(register, R.id.et_select_contry);
		SelectCountryActivity picker = next(SelectCountryActivity.class);
		click(picker, R.id.et_search_country);
		SelectCountryFilterActivity search = next(SelectCountryFilterActivity.class);
		// Each search text ("KINGDOM", "972", "新加") must match exactly one row: the English name,
		// the dialling code or the Chinese prefix.
		assertEquals("英国", pick(search, "KINGDOM", -1));
		assertEquals("以色列", pick(search, "972", -1));
		assertEquals("新加坡", pick(search, "新加", -1));
		// An empty filter shows no rows rather than the whole list.
		type(search, R.id.et_filter, "");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0, ((ListView) search.findViewById(R.id.lv_filter)).getAdapter().getCount());

		ListView all = (ListView) picker.findViewById(R.id.lvContact);
		// The unfiltered list has 44 entries. Row 19 is the one the later assertion expects to
		// read Japan.
		assertEquals(44, all.getAdapter().getCount());
		all.performItemClick(null, 19, 19);
		answer(picker, register);
		assertEquals("日本    +81", text(register, R.id.et_select_contry));
	}

	// ---- helpers ----

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches the app as the launcher does (guide already seen) and takes the screen it routes to. */
	private static <T extends Activity> T startApp(Class<T> first) throws Exception {
		// Writing false to "is_first" makes InitActivity skip the guide. commit() writes
		// synchronously, so the flag is stored before the activity is built.
		app().getSharedPreferences("is_first_login", 0).edit().putBoolean("is_first", false).commit();
		Robolectric.buildActivity(InitActivity.class).setup();
		// Two seconds of main-looper time let InitActivity's delayed routing run before the next
		// screen is taken.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return next(first);
	}

	/** From the app's start to the code screen for this number in China. */
	private static EnterCodeActivity codeScreen(String mobile) throws Exception {
		RegisterActivity register = startApp(RegisterActivity.class);
		type(register, R.id.et_phone, mobile);
		click(register, R.id.btn_next);
		return next(EnterCodeActivity.class);
	}

	/** Types into the search, waits out its second and picks row (or, with -1, reads the only row). */
	private static String pick(SelectCountryFilterActivity search, String text, int row) {
		type(search, R.id.et_filter, text);
		// The search only updates after a second, so the looper is advanced by one second before
		// the list is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ListView found = (ListView) search.findViewById(R.id.lv_filter);
		if (row < 0) {
			assertEquals(1, found.getAdapter().getCount());
			// For -1 the single match's "country_cn" value is returned. Rows are HashMaps keyed by
			// column name.
			return ((java.util.HashMap<?, ?>) found.getAdapter().getItem(0)).get("country_cn").toString();
		}
		// For a row index the row is clicked and null is returned, which callers ignore.
		found.performItemClick(null, row, row);
		return null;
	}

	/** Hands the result the finished child set back to the activity that started it. */
	private static void answer(Activity child, Activity parent) {
		// The child must already be finishing. Otherwise no result has been set and the parent
		// would receive nothing.
		assertTrue(child.isFinishing());
		// The child's own start intent identifies which request the parent is getting an answer
		// to.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		// Idling runs whatever onActivityResult posted before the caller checks the parent.
		ShadowLooper.idleMainLooper();
	}

	private static void assertService() {
		// getNextStartedService removes the intent it returns, so each call checks a separate
		// service start.
		Intent started = shadowOf(app()).getNextStartedService();
		assertNotNull(started);
		assertEquals(TripSynService.class.getName(), started.getComponent().getClassName());
		assertEquals(TripSynService.ACTION, started.getAction());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** A crop app that hands back no picture: no avatar is sent, and the user is told. */
	@Test
	public void profileCropWithoutPicture() throws Exception {
		signIn("");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RegisterProfileActivity profile = startApp(RegisterProfileActivity.class);
		Intent pick = pickFromGallery(profile, R.id.iv_head);
		File picture = new File(app().getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picture);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
		shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		waitForToast(profile.getString(R.string.no_picture));
		assertEquals("", profile.avatar);
	}
}
