/*
 * Drives the friends page of the main screen end to end against the stub server. Each test signs a
 * user in and sets up other users and relations on the server through user, befriend and trip. It
 * then calls openFriendsPage, which builds the main activity, runs the sync service that the
 * polling alarm would start, and waits for the contacts timestamp before turning to page 1.
 * Assertions read the rows the page's adapters build, the contact entries the server returns, and
 * the friend rows the app keeps in its local database, so each change is checked on screen, on the
 * server and in storage.
 */
package com.synenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.view.ViewGroup;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.synenix.android.data.Person;
import com.synenix.android.data.util.PersonDbAdapter;
import com.synenix.android.fragment.MainViewPagerFragmentActivity;
import com.synenix.android.service.TripSynService;
import com.synenix.android.util.LocalHelper;
import com.synenix.android.view.FriendsHeadView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** The friends page (main screen page 1) and the screens it opens. */
public class FriendsTest extends AppTest {

	/**
	 * Kept so a test can recreate the activity and fetch the new instance.
	 */
	private ActivityController<MainViewPagerFragmentActivity> screen;
	private MainViewPagerFragmentActivity main;
	/**
	 * Kept so a test can start the same service again for a later sync pass.
	 */
	private ServiceController<TripSynService> sync;

	/** Another user on the server: {ssid, member id, mobile}. */
	private static String[] user(String name) {
		// A fresh mobile on every call, so the same name used in different tests never collides on
		// the shared server.
		String mobile = newMobile();
		String ssid = server.createUser("86", mobile, name);
		// Index 0 is the session, 1 the member id the server assigned, and 2 the mobile that trips
		// use to name their members.
		return new String[] { ssid, server.userId(ssid), mobile };
	}

	/** other asks me (ssid) to be friends and I accept on the server. */
	private static void befriend(String mySsid, String[] other) {
		// Order matters: the other user's request is sent first, and then my Friend/add accepts
		// it.
		call("FriendRequest/add", "ssid", other[0], "friend_user_id", server.userId(mySsid), "note", "hi");
		call("Friend/add", "ssid", mySsid, "friend_user_id", other[1]);
	}

	/** Opens the main screen, runs the sync pass its polling alarm starts, and goes to page 1. */
	private void openFriendsPage() throws Exception {
		screen = Robolectric.buildActivity(MainViewPagerFragmentActivity.class).setup();
		main = screen.get();
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// The alarm's pending intent holds the intent the app scheduled. Starting the service with
		// it runs the same pass without waiting for the alarm.
		Intent intent = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		sync = Robolectric.buildService(TripSynService.class, intent).create().startCommand(0, 0);
		// The timestamp key stays empty until a sync pass stores contacts, so a nonempty value
		// marks the first pass as done.
		waitUntil("contacts synced", new Callable<Boolean>() {
			public Boolean call() {
				return !LocalHelper.getDataByKey(RuntimeEnvironment.getApplication(), "last_update_time_contacts").equals("");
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
		// The friends page holds its own two-tab pager; each tab's fragment is looked up through
		// that pager's adapter.
		Fragment f = ((android.support.v4.app.FragmentPagerAdapter) tabs.getAdapter()).getItem(tab);
		return (ListView) f.getView().findViewById(R.id.lvContact);
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter inflate a fresh row, which reflects the adapter's
		// current data.
		return list.getAdapter().getView(position, null, list);
	}

	/** Opens the card of the person shown as name in the all-friends list. */
	private PersonCardActivity openCard(String name) throws Exception {
		ListView all = list(1);
		// Starts at 1 because row 0 of the all list is the friend-request header; throws if no row
		// carries the name.
		for (int i = 1; i < all.getAdapter().getCount(); i++) {
			if (text(row(all, i), R.id.name).equals(name)) {
				all.performItemClick(row(all, i), i, i);
				return next(PersonCardActivity.class);
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	/** The server's entry for id in the contacts of the user of ssid. */
	private static JSONObject contact(String ssid, String id) throws Exception {
		// Asked straight from the server on each call, so the result reflects changes the app has
		// already sent.
		JSONArray list = new JSONObject(call("Event/contactsList", "ssid", ssid)).getJSONArray("contacts");
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getString("member_id").equals(id))
				return list.getJSONObject(i);
		throw new AssertionError(id + " is no contact");
	}

	/** The friends row the app keeps for id. */
	private static Person stored(String id) {
		// Opened and closed for each lookup, so every read sees what the app has stored by then.
		PersonDbAdapter db = new PersonDbAdapter(RuntimeEnvironment.getApplication());
		Person p = db.getFriend(id);
		db.close();
		return p;
	}

	/** Types text into the input dialog that is showing and confirms it. */
	private static void answer(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialogText)).setText(text);
		// The right button of the dialog confirms the typed text.
		d.findViewById(R.id.dialogRightBtn).performClick();
	}

	/** A trip of ssid's user on the first of that month at noon, with these members. */
	private static void trip(String ssid, String name, int year, int month, String members) {
		Map<String, String> p = new HashMap<String, String>();
		// members is a JSON array of objects keyed by mobile, or an empty string for a trip with
		// no members.
		p.put("type", "6");
		p.put("name", name);
		// The start is noon on the first of the month in the default zone, given as epoch seconds;
		// for example, 2026 and 5 give midday of 1 May 2026 local time.
		p.put("start_time", String.valueOf(LocalDateTime.of(year, month, 1, 12, 0).atZone(ZoneId.systemDefault())
				.toEpochSecond()));
		p.put("members", members);
		server.addEvent(ssid, p);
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
		// Rows are sorted by initial (A, then L, then W), and the header in row 0 pushes the
		// friends down to rows 1 to 3.
		assertEquals("Alice", text(row(all, 1), R.id.name));
		assertEquals("A", text(row(all, 1), R.id.alphabet));
		assertEquals("李雷", text(row(all, 2), R.id.name));
		assertEquals("L", text(row(all, 2), R.id.alphabet));
		assertEquals("王芳", text(row(all, 3), R.id.name));
		// The section indexer belongs to the wrapped adapter, which has no header row.
		SectionIndexer index = (SectionIndexer) ((HeaderViewListAdapter) all.getAdapter()).getWrappedAdapter();
		assertEquals("W", index.getSections()[23]);
		// Position 2 counts in the wrapped adapter, where the header is absent; in the list itself
		// the same person sits at row 3.
		assertEquals(2, index.getPositionForSection(23));

		ListView starred = list(0);
		// Only the friend starred on the server appears in tab 0, and that tab has no header row.
		assertEquals(1, starred.getAdapter().getCount());
		assertEquals("李雷", text(row(starred, 0), R.id.name));
		ViewPager tabs = (ViewPager) friendsPage().getView().findViewById(R.id.friends_viewpage);
		// text3 and text1 are the tab labels; tapping each one moves the inner pager to its tab.
		friendsPage().getView().findViewById(R.id.text3).performClick();
		assertEquals(1, tabs.getCurrentItem());
		friendsPage().getView().findViewById(R.id.text1).performClick();
		assertEquals(0, tabs.getCurrentItem());

		friendsPage().getView().findViewById(R.id.search).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.search_edit)).setText("王");
		// The dialog's search button filters by the typed character, which leaves a single match.
		search.findViewById(R.id.search).performClick();
		ListView found = (ListView) search.findViewById(R.id.search_list);
		assertEquals(1, found.getAdapter().getCount());
		// Tapping a search result opens that person's card, just as tapping a list row does.
		found.performItemClick(row(found, 0), 0, 0);
		PersonCardActivity card = next(PersonCardActivity.class);
		assertEquals("王芳", text(card, R.id.name));
	}

	@Test
	public void friendRequestsCountedListedAndAccepted() throws Exception {
		String me = signIn("Me");
		String[] anna = user("Anna"), bill = user("Bill"), carl = user("Carl");
		for (String[] u : new String[][] { anna, bill, carl })
			call("FriendRequest/add", "ssid", u[0], "friend_user_id", server.userId(me), "note", "你好");
		openFriendsPage();
		// The badge fills in only after the requests load, so the test waits for it instead of
		// reading it once.
		waitText((TextView) friendsPage().getView().findViewById(R.id.new_friend_num), "3");
		// a request alone adds nobody to my contacts
		assertNull(stored(anna[1]).getName());
		ListView all = list(1);
		// The all list's header row shows the same count.
		assertEquals("3", text(row(all, 0), R.id.friends_num));

		all.performItemClick(row(all, 0), 0, 0);
		NewFriendAcceptActivity accept = next(NewFriendAcceptActivity.class);
		final ListView requests = (ListView) accept.findViewById(R.id.friend_list);
		assertEquals(3, requests.getAdapter().getCount());
		assertEquals("Anna", text(row(requests, 0), R.id.name));
		assertEquals("你好", text(row(requests, 0), R.id.content));
		// Accepting one request keeps its row and relabels the button, so the wait watches that
		// label.
		row(requests, 0).findViewById(R.id.accept).performClick();
		waitUntil("Anna accepted", new Callable<Boolean>() {
			public Boolean call() {
				return text(row(requests, 0), R.id.accept).equals("已接受");
			}
		});
		// Checked on the server: my contact entry for the requester now counts as a friend.
		assertEquals("1", contact(me, anna[1]).getString("is_friend"));

		// The accept-all button stays visible while unanswered requests remain.
		assertEquals(View.VISIBLE, accept.findViewById(R.id.all_accept).getVisibility());
		click(accept, R.id.all_accept);
		// Accepting all empties the list, and that is the signal that the calls are done.
		waitUntil("all accepted", new Callable<Boolean>() {
			public Boolean call() {
				return requests.getAdapter().getCount() == 0;
			}
		});
		assertEquals("1", contact(me, bill[1]).getString("is_friend"));
		assertEquals("1", contact(me, carl[1]).getString("is_friend"));
	}

	/** Accepting all requests marks the people the app keeps as friends, as accepting one does. */
	@Test
	public void acceptAllMarksKeptContactsAsFriends() throws Exception {
		String me = signIn("Me");
		String[] dan = user("Dan"), eve = user("Eve");
		// The shared trip puts both users into my kept contacts before they send their requests,
		// so the app already stores them as non-friends.
		trip(me, "聚会", 2026, 5, "[{\"mobile\":\"" + dan[2] + "\"},{\"mobile\":\"" + eve[2] + "\"}]");
		for (String[] u : new String[][] { dan, eve })
			call("FriendRequest/add", "ssid", u[0], "friend_user_id", server.userId(me), "note", "你好");
		openFriendsPage();
		waitText((TextView) friendsPage().getView().findViewById(R.id.new_friend_num), "2");
		// Before any acceptance, the kept row says not a friend.
		assertEquals("0", stored(dan[1]).isFriend());

		ListView all = list(1);
		all.performItemClick(row(all, 0), 0, 0);
		NewFriendAcceptActivity accept = next(NewFriendAcceptActivity.class);
		final ListView requests = (ListView) accept.findViewById(R.id.friend_list);
		click(accept, R.id.all_accept);
		waitUntil("all accepted", new Callable<Boolean>() {
			public Boolean call() {
				return requests.getAdapter().getCount() == 0;
			}
		});
		// Accepting all must update the kept rows too, not only the server.
		assertEquals("1", stored(dan[1]).isFriend());
		assertEquals("1", stored(eve[1]).isFriend());
	}

	@Test
	public void personCardStarTagAndFriendRequest() throws Exception {
		String me = signIn("Me");
		String[] bob = user("Bob"), carl = user("Carl");
		// Bob's profile gets a job title and a company, both shown on his card.
		call("UserProfile/setProfile", "ssid", bob[0], "title", "工程师", "company", "星辰科技");
		befriend(me, bob);
		// Carl shares only a trip with me, so he is listed without being a friend.
		trip(me, "聚会", 2026, 5, "[{\"mobile\":\"" + carl[2] + "\"}]");
		openFriendsPage();

		PersonCardActivity card = openCard("Bob");
		assertEquals("工程师", text(card, R.id.job));
		assertEquals("星辰科技", text(card, R.id.company));
		assertEquals(bob[2], text(card, R.id.phone));
		TextView left = (TextView) card.findViewById(R.id.left);
		// The left button starts on the not-starred label. Each tap toggles starring, and the
		// server is checked once the label has changed.
		assertEquals("收藏", left.getText().toString());
		left.performClick();
		waitText(left, "已收藏");
		assertEquals("1", contact(me, bob[1]).getString("is_favourite"));
		left.performClick();
		waitText(left, "收藏");
		assertEquals("0", contact(me, bob[1]).getString("is_favourite"));

		// add_tag opens the input dialog that answer then fills in.
		click(card, R.id.add_tag);
		answer("同事");
		final ViewGroup tags = (ViewGroup) card.findViewById(R.id.tag_add_layout);
		waitUntil("tag shown", new Callable<Boolean>() {
			public Boolean call() {
				return tags.getChildCount() == 1;
			}
		});
		assertEquals("同事", ((TextView) tags.getChildAt(0)).getText().toString());
		assertEquals("同事", contact(me, bob[1]).getString("tags"));
		// The tag reaches the card, the server and the kept row.
		assertEquals("同事", stored(bob[1]).getTags());

		card = openCard("Carl");
		// For a non-friend, the card shows a placeholder in place of the phone number.
		assertEquals("仅好友可见", text(card, R.id.phone));
		click(card, R.id.left);
		SendFriendRequestActivity send = next(SendFriendRequestActivity.class);
		// The remark is prefilled using my stored name.
		assertEquals("我是来自的Me,加个好友吧！", text(send, R.id.remark));
		click(send, R.id.send);
		waitForToast("好友请求已发送");
		// Sending the request closes the screen.
		assertTrue(send.isFinishing());
		JSONObject request = new JSONObject(call("FriendRequest/lists", "ssid", carl[0])).getJSONArray("list")
				.getJSONObject(0);
		// The request lands in Carl's list, from me and with the prefilled note.
		assertEquals(server.userId(me), request.getString("member_id"));
		assertEquals("我是来自的Me,加个好友吧！", request.getString("note"));
	}

	@Test
	public void friendSettingsNoteBlockAndDelete() throws Exception {
		String me = signIn("Me");
		final String[] bob = user("Bob");
		befriend(me, bob);
		openFriendsPage();
		click(openCard("Bob"), R.id.more);
		final PersonMoreActivity more = next(PersonMoreActivity.class);

		click(more, R.id.remark);
		answer("老同学");
		// Waits for the note to show before checking the server and storage.
		waitText((TextView) more.findViewById(R.id.remark_text), "老同学");
		assertEquals("老同学", contact(me, bob[1]).getString("nick_name"));
		assertEquals("老同学", stored(bob[1]).getRemark());

		// The first tap on the switch blocks and the second unblocks; each state is awaited in
		// storage and then checked on the server.
		click(more, R.id.switch_btn);
		waitUntil("blocked", new Callable<Boolean>() {
			public Boolean call() {
				return stored(bob[1]).getIsBlock().equals("1");
			}
		});
		assertEquals("1", contact(me, bob[1]).getString("is_block"));
		click(more, R.id.switch_btn);
		waitUntil("unblocked", new Callable<Boolean>() {
			public Boolean call() {
				return stored(bob[1]).getIsBlock().equals("0");
			}
		});
		assertEquals("0", contact(me, bob[1]).getString("is_block"));

		// Deleting closes the settings screen; the friend is then marked as a non-friend both on
		// the server and in storage.
		click(more, R.id.delete_friend);
		waitUntil("closed", new Callable<Boolean>() {
			public Boolean call() {
				return more.isFinishing();
			}
		});
		assertEquals("0", contact(me, bob[1]).getString("is_friend"));
		assertEquals("0", stored(bob[1]).isFriend());
	}

	@Test
	public void tripsInCommonGroupedByYear() throws Exception {
		String me = signIn("Me");
		String[] bob = user("Bob");
		befriend(me, bob);
		// Bob is the only member, named by his mobile; the trip with no members must not count as
		// in common.
		String withBob = "[{\"mobile\":\"" + bob[2] + "\"}]";
		trip(me, "年会", 2025, 12, withBob);
		trip(me, "春游", 2026, 4, withBob);
		trip(me, "秋游", 2026, 10, withBob);
		trip(me, "独行", 2026, 6, "");
		openFriendsPage();

		click(openCard("Bob"), R.id.right);
		CommonTripListActivity common = next(CommonTripListActivity.class);
		final ExpandableListView trips = (ExpandableListView) common.findViewById(R.id.common_trips);
		// Two groups are expected, 2026 and 2025, because the trip with no members adds none.
		waitUntil("trips listed", new Callable<Boolean>() {
			public Boolean call() {
				return trips.getExpandableListAdapter().getGroupCount() == 2;
			}
		});
		ExpandableListAdapter years = trips.getExpandableListAdapter();
		// Years run newest first, and so do trips within a year, which puts October before April.
		assertEquals("2026", text(years.getGroupView(0, true, null, trips), R.id.common_trip_year));
		assertEquals(2, years.getChildrenCount(0));
		assertEquals("秋游", text(years.getChildView(0, 0, false, null, trips), R.id.common_trip_name));
		assertEquals("春游", text(years.getChildView(0, 1, true, null, trips), R.id.common_trip_name));
		assertEquals("2025", text(years.getGroupView(1, true, null, trips), R.id.common_trip_year));
		assertEquals("年会", text(years.getChildView(1, 0, true, null, trips), R.id.common_trip_name));
		// Both year groups start expanded.
		assertTrue(trips.isGroupExpanded(0) && trips.isGroupExpanded(1));
	}

	@Test
	public void addFriendCodeHoldsOwnMemberId() throws Exception {
		String me = signIn("Me");
		openFriendsPage();
		// The code is built from the member id the app stores after sync, so the test waits for
		// that id before opening the screen.
		waitUntil("member id stored", new Callable<Boolean>() {
			public Boolean call() {
				return !LocalHelper.getDataByKey(RuntimeEnvironment.getApplication(), "member_id").equals("");
			}
		});
		friendsPage().getView().findViewById(R.id.add_friends).performClick();
		TwoDimensionCodeActivity code = next(TwoDimensionCodeActivity.class);
		assertEquals("Me", text(code, R.id.tv_name));
		// The code's pixels are read back from the image view's bitmap.
		Bitmap b = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.iv_code)).getDrawable()).getBitmap();
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels);
		// Decoding the image must give my member id as the server knows it.
		assertEquals(server.userId(me), new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
	}

	/** The block switch shows the server's state: a refused block or unblock flips it back. */
	@Test
	public void blockSwitchFlipsBackWhenServerRefuses() throws Exception {
		String me = signIn("Me");
		final String[] bob = user("Bob");
		befriend(me, bob);
		openFriendsPage();
		click(openCard("Bob"), R.id.more);
		PersonMoreActivity more = next(PersonMoreActivity.class);

		// An unknown session makes the server refuse the block.
		WithTripApplication.SSID = "expired";
		click(more, R.id.switch_btn);
		waitForToast("登录已失效，请重新登录");
		// The refused tap leaves the kept row unblocked.
		assertEquals("0", stored(bob[1]).getIsBlock());
		WithTripApplication.SSID = me;
		click(more, R.id.switch_btn); // back on, so this tap blocks
		waitUntil("blocked", new Callable<Boolean>() {
			public Boolean call() {
				return stored(bob[1]).getIsBlock().equals("1");
			}
		});

		// The toast count is taken before the refused unblock, so any new toast marks the refusal,
		// whatever its text.
		final int toasts = ShadowToast.shownToastCount();
		WithTripApplication.SSID = "expired";
		click(more, R.id.switch_btn);
		waitUntil("unblock refused", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > toasts;
			}
		});
		// The refused unblock leaves Bob blocked in storage.
		assertEquals("1", stored(bob[1]).getIsBlock());
		WithTripApplication.SSID = me;
		click(more, R.id.switch_btn); // back off, so this tap unblocks
		waitUntil("unblocked", new Callable<Boolean>() {
			public Boolean call() {
				return stored(bob[1]).getIsBlock().equals("0");
			}
		});
		assertEquals("0", contact(me, bob[1]).getString("is_block"));
	}

	/** With a contacts timestamp stored, a later pass asks the server and takes in what changed. */
	@Test
	public void laterSyncPassTakesInContactChanges() throws Exception {
		String me = signIn("Me");
		final String[] bob = user("Bob"), carl = user("Carl");
		befriend(me, bob);
		openFriendsPage();
		// The timestamp stored by the first pass, compared with the later pass's value below.
		String first = LocalHelper.getDataByKey(RuntimeEnvironment.getApplication(), "last_update_time_contacts");
		// The header plus Bob.
		assertEquals(2, list(1).getAdapter().getCount());

		befriend(me, carl);
		// Bob removes me from his side on the server.
		call("Friend/delete", "ssid", bob[0], "friend_user_id", server.userId(me));
		// Start id 1 runs a second pass on the same service, with the timestamp from the first
		// pass already stored.
		sync.startCommand(0, 1);
		waitUntil("Carl listed", new Callable<Boolean>() {
			public Boolean call() {
				return list(1).getAdapter().getCount() == 3;
			}
		});
		// Carl is taken in as a friend, while Bob is kept but marked as a non-friend.
		assertEquals("1", stored(carl[1]).isFriend());
		assertEquals("0", stored(bob[1]).isFriend());
		// The later pass stores a newer timestamp than the first.
		assertTrue(Long.parseLong(LocalHelper.getDataByKey(RuntimeEnvironment.getApplication(),
				"last_update_time_contacts")) > Long.parseLong(first));
	}

	/** Turned sideways, the friends page keeps its lists: a later pass still reloads them. */
	@Test
	public void friendsPageTurnedSidewaysStillReloads() throws Exception {
		String me = signIn("Me");
		String[] bob = user("Bob"), carl = user("Carl");
		befriend(me, bob);
		openFriendsPage();
		// recreate builds a new activity instance, so main is fetched again before the lists are
		// read.
		screen.recreate();
		main = screen.get();
		shadowOf(Looper.getMainLooper()).idle();
		// The recreated page still lists the header plus Bob.
		assertEquals(2, list(1).getAdapter().getCount());

		befriend(me, carl);
		// The later pass must reach the lists of the recreated page.
		sync.startCommand(0, 1);
		waitUntil("Carl listed", new Callable<Boolean>() {
			public Boolean call() {
				return list(1).getAdapter().getCount() == 3;
			}
		});
	}

	/** The new-friends head shows one person without the avatars of the several shown before. */
	@Test
	public void friendsHeadOnePersonAfterSeveral() {
		ArrayList<Person> several = new ArrayList<Person>();
		for (String name : new String[] { "Anna", "Bill", "Carl" }) {
			Person p = new Person();
			p.setName(name);
			p.setAvatar_url("");
			several.add(p);
		}
		FriendsHeadView head = new FriendsHeadView(RuntimeEnvironment.getApplication());
		// Three people fill the avatar strip first, and then a single person replaces them.
		head.setData(several);
		head.setData(new ArrayList<Person>(several.subList(0, 1)));
		assertEquals("Anna", text(head, R.id.name));
		// With one person shown, the avatar strip is left empty.
		assertEquals(0, ((ViewGroup) head.findViewById(R.id.new_friend_layout)).getChildCount());
	}
}
