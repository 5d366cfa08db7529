/*
 * Shows the user's blacklist in a swipeable list inside a pull-to-refresh scroll view and lets
 * entries be removed. getBlackList fetches the list with the session's ssid and refills
 * black_list, the same list the adapter wraps, so the adapter only needs notifyDataSetChanged. The
 * adapter's delete callback calls deleteBlackLists, which asks the server to remove that user and
 * drops the row locally only when the reply's state is 0. Swipe handling closes the previously
 * opened row when another one opens.
 */
package com.synenix.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.util.ToastUtil;
import com.synenix.android.view.SwipeListView;
import com.synenix.android.view.SwipeListViewListener;
import com.synenix.android.view.adapter.BlackListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackListActivity extends BaseActivity {

	LinearLayout btn_back;

	PullToRefreshScrollView pull_refresh_scrollview;
	SwipeListView slv_blacklist;

	BlackListAdapter adapter;
	/**
	 * Each row is a map with avatarURL, userPhone, userName and userID keys filled by
	 * getBlackList; the list object is the one handed to the adapter, so it is changed in place
	 * and never reassigned.
	 */
	ArrayList<HashMap<String, String>> black_list;
	final int BIND_EMAIL = 17;
	/**
	 * -1 means no row is open; it is not reset when rows are removed, which is why onOpened also
	 * checks it against the list size.
	 */
	int listOpenedIndex = -1;// 当前已打开的list item

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_blacklist);

		pull_refresh_scrollview = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		slv_blacklist = (SwipeListView) findViewById(R.id.slv_email);
		btn_back = (LinearLayout) findViewById(R.id.ib_back);

		slv_blacklist.setMeasure(true);

		black_list = new ArrayList<HashMap<String, String>>();

		adapter = new BlackListAdapter(this, black_list);

		adapter.setItemlistener(new BlackListAdapter.BlackListItemListener() {

			@Override
			public void deleteBlacklist(int storeIndex, String userId) {
				deleteBlackLists(storeIndex, userId);

			}
		});

		slv_blacklist.setAdapter(adapter);

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BlackListActivity.this.finish();
				BlackListActivity.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});

		pull_refresh_scrollview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				getBlackList();
			}
		});

		// Passes two thirds of the screen width as the left offset, e.g. 720 for a 1080-pixel-wide
		// display; multiplying before dividing keeps the integer result exact.
		slv_blacklist.setOffsetLeft(getDeviceWidth() * 2 / 3);
		// 设置删除的方法监听
		slv_blacklist.setSwipeListViewListener(new SwipeListViewListener() {
			@Override
			public void onOpened(int position, boolean toRight) {// 在开启的时候将其他的关闭
				// The size check keeps closeAnimate from being asked for a row that a reload or
				// delete has removed; opening the already open row closes nothing.
				if (listOpenedIndex != -1 && listOpenedIndex != position && listOpenedIndex < black_list.size()) {
					slv_blacklist.getTouchListener().closeAnimate(listOpenedIndex);
				}
				listOpenedIndex = position;
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
			}

			@Override
			public void onListChanged() {
			}

			@Override
			public void onMove(int position, float x) {
			}

			@Override
			public void delete(int position) {
			}

			@Override
			public int onChangeSwipeMode(int position) {

				return 0;
			}

			@Override
			public void onClickFrontView(int position) {
			}

			@Override
			public void onClickBackView(int position) {
			}



			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				
			}

			@Override
			public void onFirstListItem() {
			
				
			}

			@Override
			public void onLastListItem() {
			
				
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
				
				
			}

			@Override
			public void onStartClose(int position, boolean right) {
			
				
			}

			@Override
			public void onChoiceChanged(int position, boolean selected) {
			
				
			}

			@Override
			public void onChoiceStarted() {
				
				
			}

			@Override
			public void onChoiceEnded() {
				
				
			}
		});

		// Initial load; later loads come from pull-to-refresh.
		getBlackList();

	}

	/** 获取屏幕宽度 */
	@SuppressWarnings("deprecation")
	private int getDeviceWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public void deleteBlackLists(final int index, String user_id) {

		// index must be a valid position in black_list when this is called, otherwise get throws.
		final HashMap<String, String> row = black_list.get(index);
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
		param.put("black_user_id", user_id);

		HttpUtil.get("https://api.travelapp.example/UserBlacklist/removeblack", new RequestParams(param), new com.synenix.android.net.AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					// response返回json数据
					JSONObject objdata = new JSONObject(result);
					// state and error are read with get(), so a reply missing either key throws
					// JSONException, which is then shown as a message.
					int state = Integer.parseInt(objdata.get("state").toString());
					if (state == 0) {
						// The row itself is removed, not its position when the request was sent:
						// another delete or a reload may have changed the list before the reply.
						black_list.remove(row);
						adapter.notifyDataSetChanged();
						ToastUtil.show(BlackListActivity.this, getResources().getString(R.string.delete_success));
					} else {
						MessageShow.showToast(objdata.get("error").toString(), BlackListActivity.this);
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(), BlackListActivity.this);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Two toasts are queued: the delete failure first, then the network hint.
				ToastUtil.show(BlackListActivity.this, getResources().getString(R.string.delete_fail));
				ToastUtil.show(BlackListActivity.this, getResources().getString(R.string.black_list_wifi));
			}

		});
	}

	public void getBlackList() {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
		HttpUtil.get("https://api.travelapp.example/UserBlacklist/lists", new RequestParams(param), new com.synenix.android.net.AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				// The refresh indicator is stopped before parsing, so it stops even when the reply
				// cannot be parsed.
				pull_refresh_scrollview.onRefreshComplete();
				try {
					// response返回json数据
					JSONObject objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					if (state == 0) {
						// Cleared only once state is 0, so an error reply leaves the shown list as
						// it was.
						black_list.clear();
						JSONArray jaBlackList = objdata.getJSONArray("blackLists");
						for (int i = 0; i < jaBlackList.length(); i++) {
							JSONObject blacklistObj = jaBlackList.getJSONObject(i);
							HashMap<String, String> person = new HashMap<String, String>();
							// Each of the four keys is read with get(), so an entry missing one
							// throws JSONException.
							person.put("avatarURL", blacklistObj.get("avatarURL").toString());
							person.put("userPhone", blacklistObj.get("userPhone").toString());
							person.put("userName", blacklistObj.get("userName").toString());
							person.put("userID", blacklistObj.get("userID").toString());
							black_list.add(person);
						}
						adapter.notifyDataSetChanged();
					} else {
						MessageShow.showToast(objdata.get("error").toString(), BlackListActivity.this);
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(), BlackListActivity.this);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Stopped here too so a failed pull does not leave the indicator spinning.
				pull_refresh_scrollview.onRefreshComplete();
				ToastUtil.show(BlackListActivity.this, getResources().getString(R.string.black_list_wifi));
			}

		});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		// Returns true for every key, so all key-up events are consumed here; only Back closes the
		// screen, with the slide-right animation.
		return true;
	}

}
