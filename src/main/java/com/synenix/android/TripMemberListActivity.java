/*
 * Shows a trip's members as a paged pull-to-refresh list. onCreate takes the trip from the intent,
 * binds one shared list of string maps to the adapter and loads page 1. Pulling down clears the
 * list and reloads page 1, and pulling up requests the next page. getData sends the session id,
 * the trip's event_id and the page number, appends each returned member to the shared list and
 * uses has_more to allow or block pulling up. Tapping a row opens that member's contact card, and
 * the back button and back key both close the screen with a slide animation.
 */
package com.synenix.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synenix.android.data.BaseTrip;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.ui.PopUi;
import com.synenix.android.view.adapter.ListMemberAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripMemberListActivity extends BaseActivity {

	ListMemberAdapter adapter;
	PullToRefreshListView mPullRefreshListView;
	/**
	 * Rows shown by the adapter. getData fills this same list object and pull-down clears it, so
	 * every change must be followed by notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, String>> data;
	ImageButton btn_back;
	BaseTrip trip;
	/**
	 * Next page to request. It starts at 1, pull-down resets it to 1 and each pull-up adds one. A
	 * failed or refused request takes it back, so the same page is asked for again.
	 */
	int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.trip_member_list);
		// The launching intent must carry a parcelable trip under "trip", because its event_id is
		// sent with every page request.
		trip = getIntent().getExtras().getParcelable("trip");
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		data = new ArrayList<HashMap<String, String>>();
		adapter = new ListMemberAdapter(this, data);
		mPullRefreshListView.setAdapter(adapter);
		// Both pull directions start enabled. The first response narrows this to pull-down only
		// when the server reports no more pages.
		mPullRefreshListView.setMode(Mode.BOTH);

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
			}
		});

		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						page = 1;
						// The list is emptied first so that page 1 rows are not appended after the
						// old ones. The screen stays empty until the response arrives.
						data.clear();
						adapter.notifyDataSetChanged();
						getData(trip, page);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						page++;

						getData(trip, page);

					}
				});
		// Loads the first page at start. page already holds 1, so a later pull-up asks for page 2.
		getData(trip, 1);
		mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is offset by one for the list header
				PopUi.showContactCard(TripMemberListActivity.this, imageLoader,
						data.get(position - 1), null);

			}
		});

	}

	/**
	 * Requests one page of members for the trip. The page parameter is final, so each callback
	 * keeps the number it asked for even if a pull changes the field meanwhile.
	 */
	void getData(BaseTrip trip, final int page) {

		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid",
				((WithTripApplication) getApplication()).getSSID());
		param.put("event_id", trip.getEvent_id());
		param.put("p", page + "");
		HttpUtil.get("https://api.tripservice.example/Event/fetchMember",
				new RequestParams(param), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							if (state == 0) {
								// A has_more of "0" leaves only pull-down, so no further page can
								// be requested until a reload. Any other value restores both
								// directions.
								if (objdata.get("has_more").toString()
										.equals("0"))
									mPullRefreshListView
											.setMode(Mode.PULL_FROM_START);
								else
									mPullRefreshListView.setMode(Mode.BOTH);

								JSONArray jamembers = objdata
										.getJSONArray("members");
								// Members are appended after the existing rows. Each member needs
								// all seven keys; a missing key throws JSONException and stops the
								// loop, and members already added stay in the list.
								for (int i = 0; i < jamembers.length(); i++) {
									JSONObject oneMember = jamembers
											.getJSONObject(i);

									HashMap<String, String> member = new HashMap<String, String>();

									member.put("name", oneMember.get("name")
											.toString());
									member.put("member_id",
											oneMember.get("member_id")
													.toString());
									member.put("title", oneMember.get("title")
											.toString());
									member.put("company",
											oneMember.get("company").toString());
									member.put("avatar", oneMember.get("avatar")
											.toString());
									member.put("status", oneMember.get("status")
											.toString());

									member.put("phone", oneMember.get("phone")
											.toString());
									data.add(member);
								}
								adapter.notifyDataSetChanged();
							} else {
								MessageShow.showToast(objdata.get("error")
										.toString(), TripMemberListActivity.this);
								TripMemberListActivity.this.page = page - 1;
							}

						} catch (JSONException e) {
							// For a malformed response the parser's message is shown, and the page
							// field is left unchanged here.
							MessageShow.show(e.getMessage(),
									TripMemberListActivity.this);
						} finally {
							// Runs after success, a server error and a parse error alike, so the
							// pull indicator stops in each case.
							mPullRefreshListView.onRefreshComplete();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// On failure the indicator stops and the page is taken back. The list keeps
						// its current rows.
						mPullRefreshListView.onRefreshComplete();
						TripMemberListActivity.this.page = page - 1;
					}
				});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key behaves like the back button. True is returned for every key, so each
		// key-up event is consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
		}
		return true;
	}

}
