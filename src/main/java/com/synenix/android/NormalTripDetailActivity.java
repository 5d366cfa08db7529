/*
 * Shows the detail screen for one trip. It takes the trip from the intent's "events" extra and
 * swaps in the database copy when one exists. It fills the header, remark, inviter, address and
 * member grid, then refreshes them from the server on create, on resume and on pull-to-refresh. A
 * successful reply overwrites the views, the trip fields, the inviter map and the shared members
 * list that the grid adapter reads, and writes inviter and member data back through TripDbAdapter.
 * The address is geocoded asynchronously, and onGeocodeSearched either centres a marker and shows
 * the map or hides it behind tv_map. MapView needs every lifecycle call forwarded, and init must
 * follow mapView.onCreate because it creates aMap and geocoderSearch.
 */
package com.synenix.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.NormalTripType;
import com.synenix.android.data.PlayTripType;
import com.synenix.android.data.TourTripType;
import com.synenix.android.data.util.TripDbAdapter;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.ui.PopUi;
import com.synenix.android.util.AMapUtil;
import com.synenix.android.util.Constants;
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

public class NormalTripDetailActivity extends BaseActivity implements
		AMapLocationListener, LocationSource,
		GeocodeSearch.OnGeocodeSearchListener {
	/**
	 * The trip on display. It may be replaced by the stored copy in onCreate, and loadNormaldata
	 * mutates it in place with server values.
	 */
	BaseTrip trip;
	ImageView iv_person_img;
	TextView tv_name, tv_remark, tv_person_name, tv_time, tv_date, tv_last_time,
			tv_address,tv_nums,tv_more;
	RelativeLayout ll_remark, ll_person_info;
	Typeface typeFace;
	TextView tv_map;

	Button remark_btn;
	HorizontalScrollView horizontalscrollview;
	// 邀请者信息
	HashMap<String, String> memberInviter = new HashMap<String, String>();
	// 参加人员
	ArrayList<HashMap<String, String>> members;

	/**
	 * Image options for the inviter avatar. Both onCreate and loadNormaldata reuse them.
	 */
	DisplayImageOptions options;
	/**
	 * Reads the same members list object that loadNormaldata clears and refills, so
	 * notifyDataSetChanged is enough to redraw the grid.
	 */
	MemberAdapter memberAdapter;
	// 修改备注的请求码
	public static final int UPDATE_MEMO = 17;
	LinearLayout member_layout;
	RelativeLayout member_line_layout;
	/**
	 * last_message_date is read from the database and copied into trip in onResume, where it
	 * becomes the request's msg_time.
	 */
	String new_message_date, last_message_date;

	TripDbAdapter tripDbAdapter;
	/**
	 * trip_address comes from the intent and is used only as the marker title and
	 * curentPos.toAddressName. intentCity is the city for the first geocode query.
	 */
	String trip_address,intentCity;
	// 从行程中删除成员的回调
	PopUi.IDeleteUserListener deleteUserListener;
	MenuButtonView menuButtonView;
	PullToRefreshScrollView mPullRefreshScrollView;






	/**
	 * addressname and city start from the trip subtype's address and are passed to
	 * MapNavigationActivity. addressname is later replaced by the server's address_to name.
	 */
	String addressname,city,latitude,longitude;
	
	MyGridView gv_data;

	/**
	 * On RESULT_OK, RemarkActivity must return an Intent carrying a "memo" extra, because data is
	 * dereferenced without a null check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 修改备注信息
		if (resultCode == RESULT_OK && requestCode == UPDATE_MEMO) {
			// Only a successful result for UPDATE_MEMO updates the remark. Other results go
			// straight to super.
			tv_remark.setText(data.getStringExtra("memo"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.normal_trip_detail);
		// A blank URI shows the push drawable and a failed load shows url_image_failed. Images are
		// cached on disk, decoded as RGB_565 and faded in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.push)
				.showImageOnFail(R.drawable.url_image_failed)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		// Stays at (0, 0) until a geocode succeeds and overwrites it.
		addressLatLng = new LatLng(0, 0);
		ll_person_info = (RelativeLayout) findViewById(R.id.ll_person_info);

		member_layout = (LinearLayout) findViewById(R.id.member_layout);
		member_line_layout = (RelativeLayout) findViewById(R.id.member_line_layout);
		// getExtras() must be non-null and hold a parcelable trip under "events", or the trip
		// dereferences below fail.
		trip = getIntent().getExtras().getParcelable("events");
		typeFace = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Thin.ttf");
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_time.setTypeface(typeFace);
		tv_time.getPaint().setFakeBoldText(true);
		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_last_time = (TextView) findViewById(R.id.tv_last_time);
		tv_address = (TextView) findViewById(R.id.tv_address);
		iv_person_img = (ImageView) findViewById(R.id.iv_person_img);
		tv_person_name = (TextView) findViewById(R.id.tv_person_name);
		tv_map = (TextView) findViewById(R.id.tv_map);
		trip_address = getIntent().getStringExtra("address");
		intentCity = getIntent().getStringExtra("city");
		gv_data = (MyGridView) findViewById(R.id.gv_data);
		tv_nums = (TextView) findViewById(R.id.tv_nums);
		tv_more = (TextView) findViewById(R.id.tv_more);
		tv_remark = (TextView) findViewById(R.id.remark);
		remark_btn = (Button) findViewById(R.id.remark_btn);
		ll_remark = (RelativeLayout) findViewById(R.id.ll_remark);

		ll_remark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(NormalTripDetailActivity.this,
						RemarkActivity.class);
				intent.putExtra("event", trip);
				intent.putExtra("updata", true);
				intent.putExtra("remark", tv_remark.getText().toString());
				startActivityForResult(intent, UPDATE_MEMO);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
			}
		});
		
		// A new adapter is built when the field is null; otherwise the existing one is reopened
		// for writing. onResume and the load callback repeat the same pattern.
		if (tripDbAdapter == null) {
			tripDbAdapter = new TripDbAdapter(getApplicationContext());
		} else {
			tripDbAdapter.openWrite();
		}

		final String event_id = trip.getEvent_id();
		// Read with the intent's event id, before trip may be swapped for the stored copy.
		last_message_date = tripDbAdapter.getMessageUpdateTime(event_id);

		// Looks the trip up by the intent's event id. When the database has it, the stored copy
		// replaces the intent copy, so later reads use persisted fields such as members and
		// remark.
		if (tripDbAdapter.getTripByEventId(event_id) != null) {
			trip = tripDbAdapter.getTripByEventId(event_id);
		}

		// 接收到的行程
		if (!trip.getParent_id().equals("")) {
			ll_remark.setClickable(false);
			ll_person_info.setVisibility(View.VISIBLE);
			ll_person_info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					PopUi.showContactCard(NormalTripDetailActivity.this,
							imageLoader, memberInviter, null);
				}
			});
		} else {
			ll_remark.setClickable(true);
			ll_person_info.setVisibility(View.INVISIBLE);
		}
		horizontalscrollview = (HorizontalScrollView) findViewById(R.id.hsv_bar);
		horizontalscrollview.setFocusable(true);
		horizontalscrollview.setFocusableInTouchMode(true);
		horizontalscrollview.requestFocus();

		// MenuButtonView gets the current trip and this activity. Its resume callback calls this
		// activity's onResume directly, which reloads the stored message time and the details.
		menuButtonView = new MenuButtonView(getApplicationContext(), trip, this);
		menuButtonView.setOnResume(new MenuButtonView.OnResumeActivity() {

			@Override
			public void onResume() {
				NormalTripDetailActivity.this.onResume();
			}
		});
		horizontalscrollview.addView(menuButtonView);

		// setRefreshing(true) shows the indicator straight away. Every exit path of
		// loadNormaldata's callbacks calls onRefreshComplete to stop it.
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						loadNormaldata(trip);
					}
				});
		mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshScrollView.setRefreshing(true);

		// members ends up as the trip's own list, which must be non-null because size() is called
		// on it below. The adapter shares this list object.
		members = new ArrayList<HashMap<String, String>>();
		members = trip.getMembers();
		memberAdapter= new MemberAdapter(NormalTripDetailActivity.this, members);
		gv_data.setAdapter(memberAdapter);
		// Opens navigation using city and addressname as they stand at click time, so a tap after
		// a refresh uses the server's address name.
		tv_address.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NormalTripDetailActivity.this,
						MapNavigationActivity.class);
				intent.putExtra("city", city);
				intent.putExtra("address", addressname);
				
				startActivity(intent);
				overridePendingTransition(R.anim.push_up_in, R.anim.null_anim);
			}
		});

		// These initial values come from the local trip, and a successful loadNormaldata
		// overwrites each of them.
		tv_person_name.setText(trip.getInviter_name());
		imageLoader.displayImage(trip.getInviter_image(), iv_person_img, options);

		tv_name.setText(trip.getName());
		tv_time.setText(TextUtil.ConvertHM(trip.getTime_start()));
		tv_date.setText(TextUtil.ConvertYearMonthDayWeek(trip.getTime_start()));
		tv_last_time.setText(TextUtil.hotelDate(trip.getTime_start(),
				trip.getTime_end()));
		tv_remark.setText(trip.getRemark());
		// Type codes "4", "5" and "6" choose the subclass cast, and trip must really be that
		// subclass. Any other type leaves tv_address blank and addressname and city null, which
		// hides the map below.
		if (trip.getType().equals("4")) {
			TourTripType pty = (TourTripType) trip;
			tv_address.setText(pty.getAddressName());
			
			addressname = pty.getAddressName();
			city = pty.getAddressCity();
		} else if (trip.getType().equals("5")) {
			PlayTripType pty = (PlayTripType) trip;
			tv_address.setText(pty.getAddressName());
			addressname = pty.getAddressName();
			city = pty.getAddressCity();
		} else if (trip.getType().equals("6")) {
			NormalTripType pty = (NormalTripType) trip;
			tv_address.setText(pty.getAddressName());
			addressname = pty.getAddressName();
			city = pty.getAddressCity();
		}

		mapView = (MapView) findViewById(R.id.map);
		// With a blank address the map is hidden and tv_map shown instead. mapView.onCreate is
		// called either way, as the map may be shown once the server's address is found.
		mapView.onCreate(savedInstanceState);
		// trim() means an address of only spaces also counts as blank.
		if (tv_address.getText().toString().trim().equals("")) {
			mapView.setVisibility(View.GONE);
			tv_map.setVisibility(View.VISIBLE);
		}
		else {
			tv_map.setVisibility(View.GONE);
		}
		
		// First server load. onResume, which follows onCreate, requests it again.
		loadNormaldata(trip);
		
		tv_more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NormalTripDetailActivity.this, TripMemberListActivity.class);
				intent.putExtra("trip", trip);
				startActivity(intent);
			}
		});
		// Members use three layouts. Zero members hides both layouts. One to eight shows only the
		// grid. Nine or more also shows the divider and the "more" link, so 12 members shows the
		// link.
		tv_nums.setText(getResources().getString(R.string.add_activiti_gyq) + members.size()+getResources().getString(R.string.add_activiti_r));
		if (members.size() <= 0) {
			member_layout.setVisibility(View.GONE);
			member_line_layout.setVisibility(View.GONE);
		} else if (members.size() <= 8) {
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
		// Must exist before init, because setUpMap calls addMarkersToMap, which writes to
		// curentPos.
		curentPos = new MapNavigationActivity.DPObject();
		init();
		// Captures event_id from the intent. The stored trip was looked up by the same id, so
		// deletions target the displayed trip.
		deleteUserListener = new PopUi.IDeleteUserListener() {
			@Override
			public void deleteUser(String member_id) {
				deleteUserByEvent(event_id, member_id);
			}
		};
		// position indexes the shared members list, so after a refresh it matches the entries the
		// adapter is drawing.
		gv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				// parent_id为空，本人创建 可以删除，parent_id为非空，收到的行程
				// 不可以删除
				if (!trip.getParent_id().equals("")) {
					PopUi.showContactCard(NormalTripDetailActivity.this,
							imageLoader, members.get(position), null);
				} else {
					PopUi.showContactCard(NormalTripDetailActivity.this,
							imageLoader, members.get(position),
							deleteUserListener);
				}
			}
		});

	}

	/**
	 * Created in setUpMap. addMarkersToMap, the loadNormaldata success path and getAddress all
	 * send queries through it.
	 */
	private GeocodeSearch geocoderSearch;
	private MapView mapView;
	private AMap aMap;
	/**
	 * Collects the destination (tolatlng, toAddressName), the current position (latlng) and the
	 * reverse-geocoded addressName.
	 */
	private MapNavigationActivity.DPObject curentPos;
	/**
	 * Holds the last successfully geocoded destination.
	 */
	LatLng addressLatLng;

	/**
	 * 初始化默认地图参数
	 */
	private void init() {
		// The null guard means setUpMap, and with it the first geocode query, runs only once per
		// activity instance.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	/**
	 * Sets up a static preview map: compass, zoom controls, location button and scroll and zoom
	 * gestures are all off. Tapping anywhere opens MapNavigationActivity instead. Setup ends by
	 * creating the geocoder and starting the first query.
	 */
	private void setUpMap() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));// 设置小蓝点的图标
		myLocationStyle.strokeColor(0x772C91FD);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(0x552C91FD);// 设置圆形的填充颜色
		aMap.setLocationSource(this);// 设置定位监听
		myLocationStyle.strokeWidth(1); // 设置圆形的边框粗细
		// Zooms relative to the default level. A successful geocode later sets an absolute zoom of
		// 16.
		aMap.moveCamera(CameraUpdateFactory.zoomBy(2));
		aMap.setMyLocationStyle(myLocationStyle);
		UiSettings uisetting = aMap.getUiSettings();
		uisetting.setCompassEnabled(false);
		uisetting.setZoomControlsEnabled(false);
		uisetting.setMyLocationButtonEnabled(false);
		uisetting.setScrollGesturesEnabled(false);
		uisetting.setZoomGesturesEnabled(false);
		aMap.setMyLocationEnabled(false);// 设置为true表示系统定位按钮，蓝点可触发，false表示定位地点在View中心
		// 实现地图触摸事件的监听器
		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng arg0) {
				Intent intent = new Intent(NormalTripDetailActivity.this,
						MapNavigationActivity.class);
				intent.putExtra("city", city);
				intent.putExtra("address", addressname);
				startActivity(intent);
				overridePendingTransition(R.anim.push_up_in, R.anim.null_anim);
			}
		});
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		addMarkersToMap();
	}

	
	/**
	 * Resets the destination to (0, 0), then geocodes addressname within the intent's city. The
	 * answer arrives in onGeocodeSearched.
	 */
	private void addMarkersToMap() {
		curentPos.tolatlng = new LatLng(0, 0);
		curentPos.toAddressName = trip_address;
		GeocodeQuery query = new GeocodeQuery(addressname, intentCity);
		geocoderSearch.getFromLocationNameAsyn(query);
	}

	/**
	 * Fetches trip details. msg_time is sent only when a last message date is known. On state 0 it
	 * overwrites the views, trip, the database and the member list. Any other state shows the
	 * server's error text.
	 */
	public void loadNormaldata(final BaseTrip htt) {
		HashMap<String, String> param = new HashMap<String, String>();
		// The session id from the application object goes with every request, along with the
		// trip's event id.
		param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
		param.put("event_id", trip.getEvent_id());
		if (!trip.getLast_msg_date().equals("")) {
			param.put("msg_time", trip.getLast_msg_date());
		}
		HttpUtil.get("https://api.tripservice.example/Event/detail", new RequestParams(param),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// The body is decoded with the platform default charset.
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							if (state == 0) {
								// The count label uses the server's members_total, which need not
								// equal the number of entries in the members array.
								tv_nums.setText(getResources().getString(R.string.appoint_num) + objdata.get("members_total").toString()+getResources().getString(R.string.person));
								tv_name.setText(objdata.get("name").toString());
								tv_person_name.setText(objdata.get(
										"inviter_name").toString());
								tv_time.setText(TextUtil.ConvertHM(objdata.get(
										"time_start").toString()));
								tv_date.setText(TextUtil
										.ConvertYearMonthDayWeek(objdata.get(
												"time_start").toString()));
								tv_last_time.setText(TextUtil.hotelDate(
										objdata.get("time_start").toString(),
										objdata.get("time_end").toString()));
								tv_remark.setText(objdata.get("memo")
										.toString());
								
								// address_to must be present and hold name, latitude and
								// longitude. Otherwise a JSONException skips the rest of this
								// block, while the views already set above stay updated.
								JSONObject address_to = objdata.getJSONObject("address_to");
								addressname = address_to.get("name").toString();
								
                                latitude = address_to.get("latitude").toString();
								 
								longitude = address_to.get("longitude").toString();
								
								tv_address.setText(addressname);
								
								imageLoader.displayImage(objdata.get(
										"inviter_avatar").toString(),
										iv_person_img, options);
								// memberInviter feeds the contact card opened from ll_person_info.
								// The avatar is kept only here and not written into trip.
								memberInviter.put("name",
										objdata.getString("inviter_name"));
								memberInviter.put("title",
										objdata.getString("inviter_title"));
								memberInviter.put("company",
										objdata.getString("inviter_company"));
								memberInviter.put("phone",
										objdata.getString("inviter_phone"));
								memberInviter.put("avatar",
										objdata.getString("inviter_avatar"));
								// 邀请者信息
								trip.setInviter_name(objdata.getString("inviter_name"));
								trip.setInviter_title(objdata.getString("inviter_title"));
								trip.setInviter_company(objdata.getString("inviter_company"));
								trip.setInviter_phone(objdata.getString("inviter_phone"));
								// Persists only the four inviter fields just set on trip.
								tripDbAdapter.updateTripInviter(trip);
								
								// The list is cleared and refilled in place so the adapter's
								// reference stays valid. If a member lacks any of the seven keys,
								// the JSONException leaves the list partly filled.
								JSONArray jamembers = objdata.getJSONArray("members");
								members.clear();
								for (int i = 0; i < jamembers.length(); i++) {
									JSONObject oneMember = jamembers.getJSONObject(i);
									HashMap<String, String> member = new HashMap<String, String>();
									member.put("name", oneMember.get("name").toString());
									member.put("member_id", oneMember.get("member_id").toString());
									member.put("title",oneMember.get("title").toString());
									member.put("company",oneMember.get("company").toString());
									member.put("avatar",oneMember.get("avatar").toString());
									member.put("status",oneMember.get("status").toString());
									member.put("phone",oneMember.get("phone").toString());
									members.add(member);
								}
								
								// Same visibility rules as in onCreate, applied to the server's
								// list size.
								if (members.size() <= 0) {
									member_layout.setVisibility(View.GONE);
									member_line_layout.setVisibility(View.GONE);
								} else if (members.size() <= 8) {
									member_layout.setVisibility(View.VISIBLE);
									member_line_layout.setVisibility(View.GONE);
									tv_more.setVisibility(View.GONE);
								} else {
									member_layout
											.setVisibility(View.VISIBLE);
									member_line_layout.setVisibility(View.VISIBLE);
									tv_more.setVisibility(View.VISIBLE);
									tv_more.setText(getResources().getString(R.string.loading_more));
									tv_more.setClickable(true);
								}
								
								// Makes sure the adapter is open for writing before the member
								// rows are saved for this event.
								if (tripDbAdapter == null) {
									tripDbAdapter = new TripDbAdapter(getApplicationContext());
								} else {
									tripDbAdapter.openWrite();
								}
								tripDbAdapter.updateTripMembers(members,
										trip.getEvent_id());
								memberAdapter.notifyDataSetChanged();

								// These trip fields change only in memory here. The shown code
								// writes only the inviter and members back to the database.
								trip.setName(objdata.get("name").toString());
								trip.setTime_start(objdata.get("time_start").toString());
								trip.setTime_end(objdata.getString("time_end"));
								trip.setRemark(objdata.get("memo").toString());
								trip.setParent_id(objdata.get("parent_id").toString());
								trip.setHas_accepted(objdata.get("has_accepted").toString());
								trip.setIs_cancel(objdata.get("has_cancel").toString());
								
								 // Geocodes the server's address with its city from address_to. A
								 // successful result moves the marker and camera to the new
								 // location.
								 GeocodeQuery query = new GeocodeQuery(addressname, objdata.getJSONObject("address_to").get("city").toString());
								 geocoderSearch.getFromLocationNameAsyn(query);
								 
								// Stores the new address name on the matching subtype and
								// refreshes the menu buttons. Types other than "4", "5" and "6"
								// skip the button update.
								if (trip.getType().equals("4")) {
									TourTripType pty = (TourTripType) trip;
									pty.setAddressName(address_to.get("name").toString());
									menuButtonView.updateTripButton(pty);
								} else if (trip.getType().equals("5")) {
									PlayTripType pty = (PlayTripType) trip;
									pty.setAddressName(address_to.get("name").toString());
									menuButtonView.updateTripButton(pty);
								} else if (trip.getType().equals("6")) {
									NormalTripType pty = (NormalTripType) trip;
									pty.setAddressName(address_to.get("name").toString());
									menuButtonView.updateTripButton(pty);
								}
								// msg_count must be a JSON int or int-convertible value for
								// getInt.
								menuButtonView.setMessageNum(objdata.getInt("msg_count"));
							} else {
								MessageShow.showToast(objdata.get("error")
										.toString(), NormalTripDetailActivity.this);
							}
							
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(),
									NormalTripDetailActivity.this);
						} finally {
							// In finally so the refresh indicator stops whether state was 0,
							// non-zero, or the JSON failed to parse.
							mPullRefreshScrollView.onRefreshComplete();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// Transport failures only show a toast and stop the indicator. Views and
						// trip keep their earlier values.
						ToastUtil.show(
								NormalTripDetailActivity.this,
								getResources().getString(R.string.network_error));
						mPullRefreshScrollView.onRefreshComplete();
					}
				});
	}

	/**
	 * Asks the server to remove one member from the event. The local list is not edited; on state
	 * 0 the onResume call reloads the details and rebuilds members from the server.
	 */
	public void deleteUserByEvent(String event_id, String delete_user_id) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
		param.put("event_id", event_id);
		param.put("delete_user_id", delete_user_id);
		HttpUtil.get("https://api.tripservice.example/Event/deleteUserByEvent", new RequestParams(param),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							if (state == 0) {
								NormalTripDetailActivity.this.onResume();
							} else {
								MessageShow.showToast(objdata.get("error")
										.toString(), NormalTripDetailActivity.this);
							}
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(),
									NormalTripDetailActivity.this);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// Failure here only shows a toast, and the member stays in the grid.
						ToastUtil.show(NormalTripDetailActivity.this,
								getResources().getString(R.string.add_activity_wifi));
					}
				});
	}

	/**
	 * Copies the stored last-message time into trip before loading, so the request carries
	 * msg_time. The map is resumed after super.onResume.
	 */
	@Override
	protected void onResume() {
		// Runs on every resume and on the direct onResume calls from the menu and delete
		// callbacks. Each time it reopens the database, reloads the stored message time and
		// refetches details.
		if (tripDbAdapter == null) {
			tripDbAdapter = new TripDbAdapter(getApplicationContext());
		} else {
			tripDbAdapter.openWrite();
		}

		last_message_date = tripDbAdapter.getMessageUpdateTime(trip
				.getEvent_id());
		trip.setLast_msg_date(last_message_date);
		// memberAdapter is set in onCreate, so by the time the activity resumes this check passes
		// and a load is issued.
		if (memberAdapter != null && trip != null) {
			loadNormaldata(trip);
		}
		super.onResume();
		// MapView must be resumed after the activity, matching mapView.onPause in onPause.
		mapView.onResume();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
		}
		return true;
	}

	/**
     * 地理编码查询回调
     */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		 // With rCode 0, only the first geocode match is used. Codes 27 and 32 each show their own
		 // error toast. Every non-success path hides the map and shows tv_map.
		 if (rCode == 0) {
	            if (result != null && result.getGeocodeAddressList() != null
	                    && result.getGeocodeAddressList().size() > 0) {
	                GeocodeAddress address = result.getGeocodeAddressList().get(0);
	                LatLng destionLatLng = AMapUtil.convertToLatLng(address.getLatLonPoint());
	                mapView.setVisibility(View.VISIBLE);
    		        tv_map.setVisibility(View.GONE);
	                curentPos.tolatlng = destionLatLng;
	                curentPos.toAddressName = trip_address;
	                
	                addressLatLng = destionLatLng;
	                
	                // Places a centred marker titled with the intent's address, then centres the
	                // camera on it and sets zoom 16.
	                aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(destionLatLng)
	        				.title(trip_address).draggable(true));
	                aMap.moveCamera(CameraUpdateFactory.newLatLng(addressLatLng));
	    			aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
	    			
	            } else {
	            	mapView.setVisibility(View.GONE);
			        tv_map.setVisibility(View.VISIBLE);
	            }
	        } else if (rCode == 27) {
	        	mapView.setVisibility(View.GONE);
		        tv_map.setVisibility(View.VISIBLE);
	        	ToastUtil.show(NormalTripDetailActivity.this, R.string.error_network);
	        } else if (rCode == 32) {
	        	 mapView.setVisibility(View.GONE);
		         tv_map.setVisibility(View.VISIBLE);
	        	 ToastUtil.show(NormalTripDetailActivity.this, R.string.error_key);
	        } else {
	        	 mapView.setVisibility(View.GONE);
		         tv_map.setVisibility(View.VISIBLE);
	        }
	}

	/**
     * 逆地理编码回调
     */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		 // Stores the formatted address from a reverse geocode into curentPos.addressName. These
		 // queries come from getAddress when a location update arrives.
		 if (rCode == 0) {
	            if (result != null && result.getRegeocodeAddress() != null
	                    && result.getRegeocodeAddress().getFormatAddress() != null) {
	                if (curentPos != null) {
	                    curentPos.addressName = result.getRegeocodeAddress().getFormatAddress();
	                    mapView.setVisibility(View.VISIBLE);
	    		        tv_map.setVisibility(View.GONE);
	                } else {
	                	mapView.setVisibility(View.GONE);
				        tv_map.setVisibility(View.VISIBLE);
	                }
	            } else {
	                ToastUtil.show(NormalTripDetailActivity.this,R.string.no_result);
	            }
	        } else  {
	        	 mapView.setVisibility(View.GONE);
		         tv_map.setVisibility(View.VISIBLE);
	        }
	}

	/**
	 * Animates a marker from 100 screen pixels above Constants.XIAN's point down to it over 1500
	 * ms with a bounce curve. Each frame blends the two points by t, so t = 0 gives the start and
	 * t = 1 gives Constants.XIAN. Frames repost every 16 ms while t is below 1.
	 */
	public void jumpPoint(final Marker marker) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		Projection proj = aMap.getProjection();
		Point startPoint = proj.toScreenLocation(Constants.XIAN);
		// A negative y offset moves the start point up on screen, so the marker drops downward
		// onto the target.
		startPoint.offset(0, -100);
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		final long duration = 1500;
		final Interpolator interpolator = new BounceInterpolator();// 弹跳
		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				float t = interpolator.getInterpolation((float) elapsed
						/ duration);
				final double lng = t * Constants.XIAN.longitude + (1 - t)
						* startLatLng.longitude;
				final double lat = t * Constants.XIAN.latitude + (1 - t)
						* startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));
				aMap.invalidate();
				if (t < 1.0) {
					handler.postDelayed(this, 16);
				}
			}
		});
	}

	/**
	 * Plain Android location callbacks that the listener interface requires. Only the AMapLocation
	 * overload below does any work.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * mListener is set by activate and cleared by deactivate, and location updates are ignored
	 * while it is null. mAMapLocationManager exists only between those two calls.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (mListener != null && aLocation != null) {
			curentPos.latlng = new LatLng(aLocation.getLatitude(),
					aLocation.getLongitude());
			LatLonPoint latLonPoint = new LatLonPoint(aLocation.getLatitude(),
					aLocation.getLongitude());
			getAddress(latLonPoint);
			mListener.onLocationChanged(aLocation);// 显示系统小蓝点
		}
	}
	//获取地址的
	public void getAddress(final LatLonPoint latLonPoint) {
		// Searches within 200 metres of the point, using the AMAP coordinate system, with the
		// result going to onRegeocodeSearched.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
	    geocoderSearch.getFromLocationAsyn(query);
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// The listener is replaced on each call, but the manager and its update request are
		// created only when none exists.
		mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			// 网络定位，最短间隔2000毫秒，距离间隔10米
			mAMapLocationManager.requestLocationUpdates(
					"lbs", 2000, 10, this);
		}
	}

	@Override
	public void deactivate() {
		// Stops updates and destroys the manager, then nulls it so a later activate builds a fresh
		// one.
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Calling deactivate here stops location updates whenever the activity is paused.
		deactivate();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map state is saved into the same bundle that mapView.onCreate receives on
		// recreation.
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the map along with the activity.
		mapView.onDestroy();
	}
}
