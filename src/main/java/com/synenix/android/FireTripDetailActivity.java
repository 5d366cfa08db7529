/*
 * Shows one train trip's details, starting from the FireTripType passed in the intent (or the
 * locally stored copy with the same event id) and then refreshing it from the server through
 * loadfireData on pull-to-refresh, on every onResume, and after a member is deleted. The trip
 * object ftt is shared state: click handlers read it, and loadfireData overwrites its inviter,
 * parent and status fields and writes inviter and members back through TripDbAdapter. Whether
 * parent_id is empty decides if the remark can be edited, if the inviter row is shown, and if
 * members can be deleted from the grid. The back key finishes with a slide-right animation.
 */
package com.synenix.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.synenix.android.data.FireTripType;
import com.synenix.android.data.util.TripDbAdapter;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.ui.PopUi;
import com.synenix.android.util.TextUtil;
import com.synenix.android.util.ToastUtil;
import com.synenix.android.view.MenuButtonView;
import com.synenix.android.view.MyGridView;
import com.synenix.android.view.adapter.MemberAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* @程序名称:展示火车行程详情界面
*/
public class FireTripDetailActivity extends BaseActivity {
	
	MenuButtonView menuButtonView;
	
	/**
	 * Request code for the remark editor; onActivityResult only reacts to results carrying this
	 * code.
	 */
	public static final int UPDATE_MEMO = 17;
	
	LinearLayout ll_address_from, ll_address_to;
	
	//火车行程详情页面  
	TextView tv_time_from, tv_time_to, tv_station_from, tv_station_to, tv_fire_name,
	tv_fire_load, tv_fire_place_info, tv_icon, tv_remark, person_name, 
	tv_nums,tv_more;
	
	ImageView person_image;
	
	Button remark_btn;
	
	HorizontalScrollView horizontalScrollView;
	
	TripDbAdapter tripDbAdapter;
	
	DisplayImageOptions options;
	
	FireTripType ftt;
	
	//设置成员列表
	ArrayList<HashMap<String, String>> members;
	MemberAdapter memberAdapter;
	
	//更多按钮和头像布局
	LinearLayout member_layout;
	
	RelativeLayout ll_person_info, member_line_layout, ll_remark;
	
	/**
	 * Filled by loadfireData from the inviter_* response fields using the same keys as a member
	 * map, so the inviter contact card stays empty until the first successful load.
	 */
	HashMap<String, String> memberInviter = new HashMap<>();
	//设置成员的gridview;
	MyGridView gv_data;
	
	PopUi.IDeleteUserListener deleteUserListener;

	PullToRefreshScrollView mPullRefreshScrollView;
	
	Typeface typeFace;
	
	/**
	 * last_message_date comes from the local database in onCreate and onResume; new_message_date
	 * is taken from the server response.
	 */
	String last_message_date, new_message_date;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from UPDATE_MEMO is handled, copying the "memo" extra into the remark
		// text; any other combination goes straight to super.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case UPDATE_MEMO:
				tv_remark.setText(data.getStringExtra("memo"));
				break;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fire_trip_detail);
		
		// Empty image URIs show the push drawable and failed loads show the failure drawable;
		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, and images fade in over 300
		// ms.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.push)
		.showImageOnFail(R.drawable.url_image_failed)
		.resetViewBeforeLoading(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();
		
		member_layout = (LinearLayout) findViewById(R.id.member_layout);
		member_line_layout = (RelativeLayout) findViewById(R.id.member_line_layout);
		// The launching intent must carry a FireTripType under "events"; every later step
		// dereferences ftt.
		ftt = getIntent().getExtras().getParcelable("events");
		
		// The font asset must exist, since createFromAsset throws when it cannot be read.
		typeFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
		
		ll_person_info = (RelativeLayout) findViewById(R.id.ll_person_info);
		tv_time_to = (TextView) findViewById(R.id.tv_time_to);  //arrive date
		tv_time_to.setTypeface(typeFace);
		tv_time_to.getPaint().setFakeBoldText(true); 
		tv_time_from = (TextView) findViewById(R.id.tv_time_from);    //from date
		tv_time_from.setTypeface(typeFace);
		tv_time_from.getPaint().setFakeBoldText(true);  //字体加粗
		tv_station_from = (TextView) findViewById(R.id.tv_station_from); //from info
		tv_station_to = (TextView) findViewById(R.id.tv_station_to);   //arrive station
		tv_icon = (TextView) findViewById(R.id.tv_icon);   //train icon
		tv_fire_name = (TextView) findViewById(R.id.tv_fire_name);   //train name
		tv_fire_load = (TextView) findViewById(R.id.tv_fire_load);    //train duration info
		tv_fire_place_info = (TextView) findViewById(R.id.tv_fire_place_info);  //DES line_info
		tv_remark = (TextView) findViewById(R.id.remark);   //remark info
		person_name = (TextView) findViewById(R.id.tv_person_name);  //person info name
		person_image = (ImageView) findViewById(R.id.iv_person_img);  //person image
		ll_address_from = (LinearLayout) findViewById(R.id.ll_address_from);
		ll_address_to = (LinearLayout) findViewById(R.id.ll_address_to);
		
		gv_data = (MyGridView) findViewById(R.id.gv_data);   //gridview的数据
		
		tv_nums = (TextView) findViewById(R.id.tv_nums);
		tv_more = (TextView) findViewById(R.id.tv_more);
		
		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.hsv_bar);
		horizontalScrollView.setFocusable(true);
		horizontalScrollView.setFocusableInTouchMode(true);
		horizontalScrollView.requestFocus();
		
		// The menu view gets the trip and this activity; its resume callback calls onResume
		// directly, which reloads the trip from the server.
		menuButtonView = new MenuButtonView(this.getApplicationContext(), ftt, FireTripDetailActivity.this);
		menuButtonView.setOnResume(new MenuButtonView.OnResumeActivity() {
			@Override
			public void onResume() {
				FireTripDetailActivity.this.onResume();
			}
		});
		horizontalScrollView.addView(menuButtonView);
		
		remark_btn = (Button) findViewById(R.id.remark_btn);
		ll_remark = (RelativeLayout) findViewById(R.id.ll_remark);
		
		// In onCreate the field is still null, so a new adapter is built; the else branch only
		// reopens an existing one for writing.
		if (tripDbAdapter == null) {
			tripDbAdapter = new TripDbAdapter(this.getApplicationContext());
		} else {
			tripDbAdapter.openWrite();
		}
		
		final String event_id = ftt.getEvent_id();
		
		last_message_date = tripDbAdapter.getMessageUpdateTime(event_id);
		
		// A stored copy of the trip, when one exists, replaces the intent's object, so later views
		// show local data until the server response arrives.
		if (tripDbAdapter.getTripByEventId(event_id) != null) {
			ftt = (FireTripType) tripDbAdapter.getTripByEventId(event_id);
		}
		// A non-empty parent_id shows the inviter row, whose tap opens a contact card from
		// memberInviter with no delete listener; an empty one keeps the row's space but hides it
		// and allows remark editing.
		if (!ftt.getParent_id().equals("")) {
			ll_remark.setClickable(false);
			ll_person_info.setVisibility(View.VISIBLE);
			ll_person_info.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View arg0) {
					PopUi.showContactCard(FireTripDetailActivity.this, imageLoader, memberInviter, null);
				}
			});
		} else {
			ll_remark.setClickable(true);
			ll_person_info.setVisibility(View.INVISIBLE);
		}
		
		// Opens the map with "city" set to from_name and "address" set to from_city, keys passed
		// as the map activity expects them.
		ll_address_from.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View arg0) {
				Intent mIntent = new Intent(FireTripDetailActivity.this, MapNavigationActivity.class);
				mIntent.putExtra("city", ftt.getFrom_name());
				mIntent.putExtra("address", ftt.getFrom_city());
				startActivity(mIntent);
				overridePendingTransition(R.anim.push_up_in, R.anim.null_anim);
			}
		});
		
		ll_address_to.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View arg0) {
				Intent mIntent = new Intent(FireTripDetailActivity.this, MapNavigationActivity.class);
				mIntent.putExtra("city", ftt.getTo_name());
				mIntent.putExtra("address", ftt.getTo_city());
				startActivity(mIntent);
				overridePendingTransition(R.anim.push_up_in, R.anim.null_anim);
			}
		});
		
		//点击编辑备注信息
		ll_remark.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The editor gets the trip, the "updata" flag and the current remark text; its
				// reply arrives in onActivityResult under UPDATE_MEMO.
				Intent intent = new Intent(FireTripDetailActivity.this, RemarkActivity.class);
				intent.putExtra("event", ftt);
				intent.putExtra("updata", true);
				intent.putExtra("remark", tv_remark.getText().toString());
				startActivityForResult(intent, UPDATE_MEMO);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		// Registering a click listener makes the view clickable again, so clickability is
		// reapplied here; without it the setClickable(false) above would be undone for invited
		// trips.
		ll_remark.setClickable(ftt.getParent_id().equals(""));
		
		tv_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looks up the train's stops by start date and train name; see startSearch.
				startSearch(ftt.getTime_start(), ftt.getTrain());  //查询到达站
			}
		});
		
		//设置成员列表的适配器
		members = new ArrayList<HashMap<String,String>>();
		// members is the trip's own list and the adapter holds the same instance, so loadfireData
		// refills it in place and then notifies the adapter.
		members = ftt.getMembers();
		memberAdapter = new MemberAdapter(FireTripDetailActivity.this, members);
		
		gv_data.setAdapter(memberAdapter);
		
		tv_nums.setText(this.getResources().getString(R.string.add_activiti_gyq)+ftt.getMembers().size()+this.getResources().getString(R.string.add_activiti_r));
		
		// Start and end times are formatted with ConvertMonthDayHM2, and the duration below is the
		// dateDiff of the same two values behind a prefix string.
		tv_time_from.setText(TextUtil.ConvertMonthDayHM2(ftt.getTime_start()));   //出发的时间
		
		tv_time_to.setText(TextUtil.ConvertMonthDayHM2(ftt.getTime_end()));   //到达的时间
		
		//运行时间, 计算运行时间
		tv_fire_load.setText(getResources().getString(R.string.fire_trip_detail_ls)+TextUtil.dateDiff(ftt.getTime_start(), ftt.getTime_end()));
		
		tv_remark.setText(ftt.getRemark());       //备注信息
		
		tv_station_from.setText(ftt.getStation_from());  //行程出发点
		tv_station_to.setText(ftt.getStation_to());    //行程到达点
		
		tv_fire_name.setText(ftt.getTrain());  //火车名字号

		tv_fire_place_info.setText(ftt.getDesc());   //行程描述
		
		person_name.setText(ftt.getInviter_name());  //设置用户姓名
		
		imageLoader.displayImage(ftt.getInviter_image(), person_image, options); //邀请人的头像
		
		// Pulling from the top reloads the trip; setRefreshing(true) shows the indicator at once,
		// and both response handlers of loadfireData end it.
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadfireData(ftt);
			}
		});
		mPullRefreshScrollView.setMode(Mode.PULL_FROM_START);
		mPullRefreshScrollView.setRefreshing(true);
		
		loadfireData(ftt);
		
		// The member list screen gets the whole trip under "trip".
		tv_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 一定要注意传递的内容
				Intent intent = new Intent(FireTripDetailActivity.this,TripMemberListActivity.class);
				intent.putExtra("trip", ftt);
				startActivity(intent);
			}
		});
		
		//设置成员个数
		tv_nums.setText(this.getResources().getString(R.string.add_activiti_gyq)+members.size()+this.getResources().getString(R.string.add_activiti_r));
		// Zero members hides the grid and the "more" line; one to eight shows the grid only; nine
		// or more also shows the "more" line, so 12 members gives a grid plus "more". loadfireData
		// repeats this rule and both copies must match.
		if (members.size() <= 0) {
			member_layout.setVisibility(View.GONE);
			member_line_layout.setVisibility(View.GONE);
		} else if(members.size() <= 8) {//没有省略 
			member_layout.setVisibility(View.VISIBLE);
			member_line_layout.setVisibility(View.GONE);
			tv_more.setVisibility(View.GONE);
		} else {
			member_layout.setVisibility(View.VISIBLE);
			member_line_layout.setVisibility(View.VISIBLE);
			tv_more.setVisibility(View.VISIBLE);
			tv_more.setText(getResources().getString(R.string.loading_more));
			tv_more.setClickable(true);
		}
		
		//点击弹出界面信息
		deleteUserListener = new PopUi.IDeleteUserListener(){
			@Override
			public void deleteUser(String member_id) {
				deleteUserByEvent(event_id, member_id);
			}};
		
		gv_data.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Only the trip owner, with an empty parent_id, gets a contact card that can
				// delete the tapped member.
				if (!ftt.getParent_id().equals("")) {
					PopUi.showContactCard(FireTripDetailActivity.this, imageLoader, members.get(position), null);
				} else {
					PopUi.showContactCard(FireTripDetailActivity.this, imageLoader, members.get(position), deleteUserListener);
				}
			}
		});
		
	}
	
	/**
	 * @功能:获取行程的信息
	 * @param fty
	 * @return void
	 */
	public void loadfireData(FireTripType fty){
		// The request carries the session id and event id, plus msg_time only when the trip has a
		// stored last message date.
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
		param.put("event_id", ftt.getEvent_id());
		
		if (!ftt.getLast_msg_date().equals("")) {
			param.put("msg_time", ftt.getLast_msg_date());
		}
		
		HttpUtil.get("https://api.tripservice.example/Event/detail", new RequestParams(param), new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The body is decoded with the platform default charset.
				String result = new String(responseBody);
				try {
					JSONObject objdata = new JSONObject(result);
					// State 0 means success; any other state shows the server's "error" text. A
					// missing key throws JSONException, shown through MessageShow, and the finally
					// block ends the refresh indicator in all three cases.
					int state = Integer.parseInt(objdata.get("state").toString());
					if (state == 0) {
						// The count label uses the server's members_total, which can differ from
						// the length of the members array below.
						tv_nums.setText(getResources().getString(R.string.add_activiti_gyq)+objdata.get("members_total").toString()+getResources().getString(R.string.add_activiti_r));
						tv_time_from.setText(TextUtil.ConvertMonthDayHM2(objdata.get("time_start").toString()));   //出发的时间
						tv_time_to.setText(TextUtil.ConvertMonthDayHM2(objdata.get("time_end").toString()));   //到达的时间
						//运行时间, 计算运行时间
						tv_fire_load.setText(getResources().getString(R.string.fire_trip_detail_ls)+TextUtil.dateDiff(objdata.get("time_start").toString(), objdata.get("time_end").toString()));
						tv_remark.setText(objdata.get("memo").toString());       //备注信息
						
						JSONObject trainData = objdata.getJSONObject("train");
						tv_station_from.setText(trainData.get("station_from").toString());  //行程出发点
						tv_station_to.setText(trainData.get("station_to").toString());    //行程到达点
						tv_fire_name.setText(trainData.get("train").toString());  //火车名字号
						tv_fire_place_info.setText(trainData.get("desc").toString());   //行程描述
						person_name.setText(objdata.get("inviter_name").toString());  //设置用户姓名
						imageLoader.displayImage(objdata.get("inviter_avatar").toString(), person_image, options); //邀请人的头像
						
						memberInviter.put("name", objdata.getString("inviter_name"));
						memberInviter.put("title", objdata.getString("inviter_title"));
						memberInviter.put("phone", objdata.getString("inviter_phone"));
						memberInviter.put("company", objdata.getString("inviter_company"));
						memberInviter.put("avatar", objdata.getString("inviter_avatar"));
						
						new_message_date = objdata.getString("last_msg_date");
						
						// Inviter name, title, company and phone are copied into the trip and
						// persisted; the avatar is only displayed and kept in memberInviter.
						ftt.setInviter_name(objdata.getString("inviter_name"));
						ftt.setInviter_title(objdata.getString("inviter_title"));
						ftt.setInviter_company(objdata.getString("inviter_company"));
						ftt.setInviter_phone(objdata.getString("inviter_phone"));
						
						tripDbAdapter.updateTripInviter(ftt);
						
						JSONArray jamembers = objdata.getJSONArray("members");
						
						// The shared list is cleared and refilled rather than replaced, because
						// the adapter holds this same instance; each member map gets seven keys.
						members.clear();
						for (int i = 0; i < jamembers.length(); i++) {
							JSONObject oneMember = jamembers.getJSONObject(i);
							HashMap<String, String> member = new HashMap<String, String>();
							member.put("name", oneMember.get("name").toString());
							member.put("member_id", oneMember.get("member_id").toString());
							member.put("title", oneMember.get("title").toString());
							member.put("company", oneMember.get("company").toString());
							member.put("avatar", oneMember.get("avatar").toString());
							member.put("status", oneMember.get("status").toString());
							member.put("phone", oneMember.get("phone").toString());
							members.add(member);
						}
						
						//设置成员个数
						if (members.size() <= 0) {
							member_layout.setVisibility(View.GONE);
							member_line_layout.setVisibility(View.GONE);
						} else if(members.size() <= 8) { //没有省略
							member_layout.setVisibility(View.VISIBLE);
							member_line_layout.setVisibility(View.GONE);
							tv_more.setVisibility(View.GONE);
						} else {
							member_layout.setVisibility(View.VISIBLE);
							member_line_layout.setVisibility(View.VISIBLE);
							tv_more.setVisibility(View.VISIBLE);
							tv_more.setText(getResources().getString(R.string.loading_more));
							tv_more.setClickable(true);
						}
						
						// The adapter is reopened for writing before the member list is stored for
						// this event.
						if (tripDbAdapter == null) {
							tripDbAdapter = new TripDbAdapter(FireTripDetailActivity.this.getApplicationContext());
						} else {
							tripDbAdapter.openWrite();
						}
						tripDbAdapter.updateTripMembers(members, ftt.getEvent_id());
						
						// The unread message count from the response goes to the menu view.
						menuButtonView.setMessageNum(objdata.getInt("msg_count"));

						memberAdapter.notifyDataSetChanged();
						
						// Parent, cancel and acceptance flags are copied into the trip before the
						// menu view rebuilds its trip button from it.
						ftt.setParent_id(objdata.get("parent_id").toString());
						ftt.setIs_cancel(objdata.get("has_cancel").toString());
						ftt.setHas_accepted(objdata.get("has_accepted").toString());
						
						menuButtonView.updateTripButton(ftt);
						
					}else {
						MessageShow.showToast(objdata.get("error").toString(), FireTripDetailActivity.this);
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(), FireTripDetailActivity.this);
				}finally{
					mPullRefreshScrollView.onRefreshComplete();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Network failure shows the connection toast and ends the refresh indicator.
				ToastUtil.show(FireTripDetailActivity.this, getResources().getString(R.string.add_activity_wifi));
				mPullRefreshScrollView.onRefreshComplete();
			}
		});
	}
	
	/**
	 * @功能:根据用户iD,删除行程当中的用户
	 * @param event_id
	 * @param delete_user_id
	 * @return void
	 */
	public void deleteUserByEvent(String event_id,String delete_user_id){
		// Asks the server to remove one member from the event; on state 0 it calls onResume, which
		// reloads the trip so the grid drops that member.
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
		param.put("event_id", event_id);
		param.put("delete_user_id", delete_user_id);
		HttpUtil.get("https://api.tripservice.example/Event/deleteUserByEvent", new RequestParams(param), new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					if (state == 0) {
						FireTripDetailActivity.this.onResume();
					} else {
						MessageShow.showToast(objdata.get("error").toString(), FireTripDetailActivity.this);
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(), FireTripDetailActivity.this);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Failure only shows the connection toast; the member list is left unchanged.
				ToastUtil.show(FireTripDetailActivity.this, getResources().getString(R.string.add_activity_wifi));
			}
		});
	}
	
	/**
	 * @功能:查询到达站, 根据日期，车次查询
	 * @param date
	 * @param trainNumber
	 * @return void
	 */
	public void startSearch(String date, final String trainNumber) {
		// A busy dialog is shown first; the success handler dismisses it before parsing and the
		// failure handler dismisses it at the end.
		showDialogMessage(getResources().getString(R.string.busy_loading_data));
		HashMap<String, String> param = new HashMap<String, String>();
		// Sends only the first ten characters of the start time, so the string must be at least
		// ten characters long.
		param.put("date", date.substring(0, 10));
		param.put("checi", trainNumber);
		param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
		
		HttpUtil.get("https://api.tripservice.example/Train/search", new RequestParams(param), new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				dimissDialog();
				try {
					JSONObject objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					if (state == 0) {
						// Each stop becomes a map with vias_id, to_time formatted by ConvertHM,
						// and to_station_name; the list is passed under "vias" with the
						// "from_detils" flag set.
						JSONArray jsarr = objdata.getJSONArray("vias");
						ArrayList<HashMap<String, String>> stops = new ArrayList<HashMap<String,String>>();
						Intent intent = new Intent(FireTripDetailActivity.this, AddFireTripListActivity.class);
						for (int i = 0; i < jsarr.length(); i++) {
							JSONObject jsStop = jsarr.getJSONObject(i);
							HashMap<String, String> stop = new HashMap<String, String>();
							stop.put("vias_id", jsStop.get("vias_id").toString());
							stop.put("to_time", TextUtil.ConvertHM(jsStop.get("to_time").toString()));
							stop.put("to_station_name", jsStop.get("to_station_name").toString());
							stops.add(stop);
						}
						intent.putExtra("from_detils", true);
						intent.putExtra("vias", stops);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
					}else {
					MessageShow.showToast(objdata.get("error").toString(), FireTripDetailActivity.this);
					}
				} catch (JSONException e) {
					// A malformed response shows the generic network message instead of the
					// parser's text.
					MessageShow.showToast(getResources().getString(R.string.enter_code_wifi_y), FireTripDetailActivity.this);
				}
				MessageShow.show(result,FireTripDetailActivity.this);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On failure the toast appears only when the server sent a body; the dialog is
				// dismissed either way.
				if(responseBody!= null){
					MessageShow.showToast(getResources().getString(R.string.enter_code_wifi_y), FireTripDetailActivity.this);
				}
				dimissDialog();
			}
		});
	}
	
	@Override
	protected void onResume() {
		
		// Reads the stored message time into the trip before reloading, so loadfireData can send
		// it as msg_time; the memberAdapter check skips the load if onCreate has not built the
		// adapter yet.
		if (tripDbAdapter == null) {
			tripDbAdapter = new TripDbAdapter(this.getApplicationContext());
		} else {
			tripDbAdapter.openWrite();
		}
		last_message_date = tripDbAdapter.getMessageUpdateTime(ftt.getEvent_id());
		
		ftt.setLast_msg_date(last_message_date);
		
		if (memberAdapter != null && ftt != null) {
			loadfireData(ftt);
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Every key-up is consumed by returning true; only back does anything, finishing with the
		// slide-right animation.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			break;
		}
		return true;
	}
}
