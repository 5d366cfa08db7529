/*
 * Starts StubServer on the port in stubserver.port (8099 if unset) and points the withtrip.server
 * property at it. It then launches InitActivity and builds every activity that gets started after
 * it, using each one's own intent. Each screen is drawn to a numbered PNG and its visible texts
 * are printed. The loop stops once no activity is waiting to be started. The guide is the only
 * screen clicked through, because it waits for the user.
 */
package com.synenix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The start command (README): starts the replacement server, points the app at it and launches
 * InitActivity as a phone's launcher does, following the screens it opens. Each screen is saved
 * under target/screens/ and its visible texts are printed. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Increments once per saved screen so file names sort in visiting order, for example
	 * 01-InitActivity.png then 02-....
	 */
	private int shown;

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start(Integer.getInteger("stubserver.port", 8099));
		// Set before InitActivity is built, so anything reading it at launch already sees the
		// stub's URL.
		System.setProperty("withtrip.server", server.getBaseUrl());
		System.out.println("replacement server at " + server.getBaseUrl());
		Activity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
		show(activity);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent intent;
		// Each started intent is taken once. Activities started while a screen is set up are
		// picked up by the following loop passes.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, intent).setup().get();
			show(activity);
			if (activity instanceof GuideActivity2) {
				// The guide waits for its user: the launcher's part ends with the first screen
				// after it, reached as a user does by tapping "enter" on the last page.
				((GuideActivity2) activity).enter.performClick();
			}
		}
	}

	private void show(Activity activity) throws Exception {
		// The main looper is idled first so pending layout and posted work are done before
		// drawing.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero width or height, so a view that has not been laid out
		// still gets a 1x1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		String name = String.format("%02d-%s.png", ++shown, activity.getClass().getSimpleName());
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== " + name);
		printTexts(root);
	}

	private static void printTexts(View view) {
		// isShown is false if this view or any ancestor is hidden, so the whole hidden subtree is
		// skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
