/*
 * Tests the launch flow. The splash waits two seconds before opening anything. The first launch
 * then shows a three-page guide whose enter button leads to registration, and a later launch goes
 * straight to registration. Leaving the splash early with back means nothing opens after it.
 */
package com.synenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Launching the app: the splash, the guide on the first launch, then registration. */
public class LaunchTest extends AppTest {

	@Test
	public void firstLaunchShowsGuideOnceThenRegistration() throws Exception {
		Robolectric.buildActivity(InitActivity.class).setup();
		// Right after setup nothing has started yet, so the next screen is opened only after the
		// splash's delay.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Moving the main looper on two seconds of test time runs the splash's delayed start.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

		GuideActivity2 guide = next(GuideActivity2.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		// Page 2 is the last of the three pages, where the enter button is used.
		pager.setCurrentItem(2);
		guide.enter.performClick();

		RegisterActivity register = next(RegisterActivity.class);
		assertTrue(text(register, R.id.et_select_contry).endsWith("+86"));

		// A second launch in the same app state goes to registration without the guide, so the
		// guide is shown once only.
		Robolectric.buildActivity(InitActivity.class).setup();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		next(RegisterActivity.class);
	}

	/** Leaving the splash with back before its two seconds are up opens nothing after it. */
	@Test
	public void backDuringSplashOpensNothing() throws Exception {
		ActivityController<InitActivity> splash = Robolectric.buildActivity(InitActivity.class).setup();
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		// Idling past the two seconds after back and destroy proves the delayed start does not
		// fire for a splash that was left.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
