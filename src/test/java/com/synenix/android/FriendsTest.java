package com.synenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synenix.android.data.Person;
import com.synenix.android.fragment.MainViewPagerFragmentActivity;
import com.synenix.android.service.TripSynService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The friends page (main screen page 1) and the screens it opens. */
public class FriendsTest extends AppTest {

	private MainViewPagerFragmentActivity main;
	private ServiceController<TripSynService> sync;

	/** Another user on the server: {ssid, member id, mobile}. */
	private static String[] user(String name) {
		String mobile = newMobile();
		String ssid = server.createUser("86", mobile, name);
		return new String[] { ssid, server.userId(ssid), mobile };
	}

	private static String call(String path, String... keyValues) {
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2)
			p.put(keyValues[i], keyValues[i + 1]);
		String reply = server.call(path, p);
		assertTrue(reply, reply.contains("\"state\":\"0\""));
		return reply;
	}

	/** other asks me (ssid) to be friends and I accept on the server. */
	private static void befriend(String mySsid, String[] other) {
		call("FriendRequest/add", "ssid", other[0], "friend_user_id", server.userId(mySsid), "note", "hi");
		call("Friend/add", "ssid", mySsid, "friend_user_id", other[1]);
	}

	/** Opens the main screen, runs the sync pass its polling alarm starts, and goes to page 1. */
	private void openFriendsPage() throws Exception {
		main = Robolectric.buildActivity(MainViewPagerFragmentActivity.class).setup().get();
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		Intent intent = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		sync = Robolectric.buildService(TripSynService.class, intent).create().startCommand(0, 0);
		waitUntil("contacts synced", new Callable<Boolean>() {
			public Boolean call() {
				return !com.synenix.android.util.LocalHelper
						.getDataByKey(RuntimeEnvironment.getApplication(), "last_update_time_contacts").equals("");
			}
		});
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Fragment friendsPage() {
		return (Fragment) ((android.support.v4.app.FragmentPagerAdapter) ((ViewPager) main
				.findViewById(R.id.view_pager)).getAdapter()).getItem(1);
	}

	/** The list of tab 0 (starred) or tab 1 (all). */
	private ListView list(int tab) {
		ViewPager tabs = (ViewPager) friendsPage().getView().findViewById(R.id.friends_viewpage);
		Fragment f = ((android.support.v4.app.FragmentPagerAdapter) tabs.getAdapter()).getItem(tab);
		return (ListView) f.getView().findViewById(R.id.lvContact);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void friendsListedByInitialStarredAndSearched() throws Exception {
		String me = signIn("Me");
		String[] wang = user("王芳"), li = user("李雷"), alice = user("Alice");
		befriend(me, wang);
		befriend(me, li);
		befriend(me, alice);
		call("Friend/favourite", "ssid", me, "friend_user_id", li[1]);
		openFriendsPage();

		ListView all = list(1);
		assertEquals(4, all.getAdapter().getCount()); // the request header and three friends
		assertEquals("Alice", text(row(all, 1), R.id.name));
		assertEquals("A", text(row(all, 1), R.id.alphabet));
		assertEquals("李雷", text(row(all, 2), R.id.name));
		assertEquals("L", text(row(all, 2), R.id.alphabet));
		assertEquals("王芳", text(row(all, 3), R.id.name));
		android.widget.SectionIndexer index = (android.widget.SectionIndexer) ((android.widget.HeaderViewListAdapter) all
				.getAdapter()).getWrappedAdapter();
		assertEquals(2, index.getPositionForSection(23)); // W

		ListView starred = list(0);
		assertEquals(1, starred.getAdapter().getCount());
		assertEquals("李雷", text(row(starred, 0), R.id.name));

		friendsPage().getView().findViewById(R.id.search).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.search_edit)).setText("王");
		search.findViewById(R.id.search).performClick();
		ListView found = (ListView) search.findViewById(R.id.search_list);
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(row(found, 0), 0, 0);
		PersonCardActivity card = next(PersonCardActivity.class);
		assertEquals("王芳", ((TextView) card.findViewById(R.id.name)).getText().toString());
	}
}
