/*
 * Shows the details of one hotel trip: its name, stay dates and times, address, inviter, remark
 * and member grid, plus a small static map of the address. The screen is first filled from the
 * trip in the launching intent, or from the local database copy if one exists. It is then
 * refreshed from the server in loadHoteldata on create, on pull-to-refresh and on every resume,
 * which updates both the views and the database. The hotel address is geocoded asynchronously, and
 * onGeocodeSearched places the marker and decides whether the map or the text placeholder is
 * shown. MapView lifecycle calls are forwarded from the matching activity callbacks.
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
import com.synenix.android.data.HotelTripType;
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

public class HotelTripDetailActivity extends BaseActivity implements
		AMapLocationListener, LocationSource, GeocodeSearch.OnGeocodeSearchListener {
	/**
	 * Request code used to start RemarkActivity; onActivityResult only reads the returned memo
	 * when the result carries this code.
	 */
	public final static int UPDATE_MEMO = 17;

	/**
	 * The trip being shown. It is replaced by the database copy in onCreate when one exists, and
	 * is updated in place by each successful detail response.
	 */
	HotelTripType hty;

	TextView tv_hotel_name;
	TextView tv_hotel_live_time;
	TextView tv_address;

	TextView tv_fire_from_time;
	TextView tv_fire_to_time;
	TextView tv_hotel_from_date;
	TextView tv_fire_to_date;

	ImageView person_image;
	TextView person_name;

	DisplayImageOptions options;

	MenuButtonView menuButtonView;

	HorizontalScrollView horizontalScrollView;

	// numbers
	TextView tv_nums;
	TextView tv_more;
	MemberAdapter memberAdapter;
	PullToRefreshScrollView mPullRefreshScrollView;

	// 备注
	TextView tv_remark;
	Button remark_btn;
	RelativeLayout ll_remark;

	// 参与人员信息
	ArrayList<HashMap<String, String>> members;

	TripDbAdapter tripDbAdapter;

	/**
	 * Inviter details ("name", "title", "company", "phone", "avatar") filled by loadHoteldata and
	 * passed to the contact card when the inviter row is tapped; it stays empty until the first
	 * successful response.
	 */
	HashMap<String, String> memberInviter = new HashMap<String, String>();

	Typeface typeFace;

	// 地图
	private AMap aMap;
	private MapView mapView;
	/**
	 * Starts at (0, 0) and only holds a real position after a geocode succeeds.
	 */
	LatLng addressLatLng;
	private GeocodeSearch geocoderSearch;
	private LocationSource.OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;
	private TextView tv_map;
	RelativeLayout ll_person_info;

	String new_message_date;
	// 外部传入
	String trip_address;

	/**
	 * City from the intent, used to narrow the first geocode query; later queries use the city
	 * from the server response.
	 */
	String city;

	MyGridView gv_data ;

	RelativeLayout member_line_layout ;

	LinearLayout member_layout ;
	
	/**
	 * Last message time read from the database for this event; onResume copies it into the trip so
	 * the detail request can send it as msg_time.
	 */
	String last_message_date = null ;
	
	PopUi.IDeleteUserListener deleteUserListener ;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the remark editor changes the text; a cancelled edit
		// leaves the remark as it was.
		if (resultCode == RESULT_OK && requestCode == UPDATE_MEMO) {
			tv_remark.setText(data.getStringExtra("memo"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hotel_trip_detail);

		// 加载图片显示设置
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.push)
				.showImageOnFail(R.drawable.url_image_failed)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		member_layout = (LinearLayout) this.findViewById(R.id.member_layout) ;

		member_line_layout = (RelativeLayout) this
				.findViewById(R.id.member_line_layout);

		// The trip comes in as a Parcelable under "events"; everything below assumes it is
		// present.
		hty = getIntent().getExtras().getParcelable(
				"events");

		typeFace = Typeface.createFromAsset(this.getAssets(),
				"fonts/Roboto-Thin.ttf");
		// Placeholder position until the geocode callback supplies the real one.
		addressLatLng = new LatLng(0, 0);

		// 联系人姓名
		person_name = (TextView) findViewById(R.id.tv_person_name);
		person_name.setText(hty.getInviter_name());

		tv_map = (TextView) findViewById(R.id.tv_map);

		trip_address = getIntent().getStringExtra("address");
		city = getIntent().getStringExtra("city");

		ll_person_info = (RelativeLayout) findViewById(R.id.ll_person_info);

		tv_hotel_name = (TextView) this.findViewById(R.id.tv_hotel_name);
		tv_hotel_live_time = (TextView) this
				.findViewById(R.id.tv_hotel_live_time);
		tv_address = (TextView) this.findViewById(R.id.tv_address);
		tv_hotel_from_date = (TextView) this
				.findViewById(R.id.tv_hotel_from_date);
		tv_fire_from_time = (TextView) this
				.findViewById(R.id.tv_fire_from_time);
		tv_fire_to_date = (TextView) this.findViewById(R.id.tv_fire_to_date);
		tv_fire_to_time = (TextView) this.findViewById(R.id.tv_fire_to_time);
		tv_fire_from_time.setTypeface(typeFace);
		tv_fire_from_time.getPaint().setFakeBoldText(true);
		tv_fire_to_time.setTypeface(typeFace);
		tv_fire_to_time.getPaint().setFakeBoldText(true);

		person_image = (ImageView) findViewById(R.id.iv_person_img);
		// 备注
		tv_remark = (TextView) findViewById(R.id.remark);
		remark_btn = (Button) findViewById(R.id.remark_btn);
		ll_remark = (RelativeLayout) findViewById(R.id.ll_remark);
		ll_remark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(HotelTripDetailActivity.this,
						RemarkActivity.class);
				intent.putExtra("event", hty);
				intent.putExtra("updata", true);
				intent.putExtra("remark", tv_remark.getText().toString());

				startActivityForResult(intent, UPDATE_MEMO);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
			}
		});

		gv_data = (MyGridView) findViewById(R.id.gv_data);

		tv_remark.setText(hty.getRemark());
		tv_hotel_live_time.setText("入住："+TextUtil.hotelDate(
				hty.getTime_start(), hty.getTime_end()));

		tv_hotel_from_date.setText(TextUtil.ConvertMD(hty.getTime_start()));
		tv_fire_from_time.setText(TextUtil.ConvertHM(hty.getTime_start()));

		tv_fire_to_date.setText(TextUtil.ConvertMD(hty.getTime_end()));
		tv_fire_to_time.setText(TextUtil.ConvertHM(hty.getTime_end()));

		tv_nums = (TextView) findViewById(R.id.tv_nums);
		tv_more = (TextView) findViewById(R.id.tv_more);
		
		// On first creation the field is always null, so this builds the adapter; the else branch
		// reopens an existing one for writing.
		if (tripDbAdapter == null) {
			tripDbAdapter = new TripDbAdapter(
					getApplicationContext());
		} else {
			tripDbAdapter.openWrite();
		}
		 
		final String event_id = hty.getEvent_id();
		// Read with the event id from the intent trip, before hty may be swapped for the database
		// copy below.
		last_message_date = tripDbAdapter.getMessageUpdateTime(event_id);

		// A stored copy of the trip takes precedence over the intent version, so the screen first
		// shows what was last saved locally.
		if(tripDbAdapter.getTripByEventId(event_id)!=null)
			hty = (HotelTripType)tripDbAdapter.getTripByEventId(event_id);
		
		// A non-empty parent id disables editing the remark and shows the inviter row, whose tap
		// opens the inviter's contact card. An empty one makes the remark editable and hides the
		// inviter row.
		if (!hty.getParent_id().equals("")) {
			ll_remark.setClickable(false);
			ll_person_info.setVisibility(View.VISIBLE);
			ll_person_info.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					PopUi.showContactCard(HotelTripDetailActivity.this,
							imageLoader, memberInviter, null);
				}
			});

		} else {
			ll_remark.setClickable(true);
			ll_person_info.setVisibility(View.INVISIBLE);
		}
		imageLoader.displayImage(hty.getInviter_image(), person_image, options);

		tv_hotel_name.setText(hty.getHotel_name());
		tv_address.setText(hty.getAddress_to_name());

		// 地图
		mapView = (MapView) findViewById(R.id.map);

		// The map is created either way but shown only when an address is; otherwise the text
		// placeholder takes its place. The geocode callback can switch between the two later.
		mapView.onCreate(savedInstanceState);
		if (tv_address.getText().toString().trim().equals("")) {
			mapView.setVisibility(View.GONE);
			tv_map.setVisibility(View.VISIBLE);
		} else {
			tv_map.setVisibility(View.GONE);
		}

		// 上方按钮栏
		horizontalScrollView = (HorizontalScrollView) this
				.findViewById(R.id.hsv_bar);
		horizontalScrollView.setFocusable(true);
		horizontalScrollView.setFocusableInTouchMode(true);
		horizontalScrollView.requestFocus();

		// The button bar can ask the activity to run onResume again, which reloads the trip
		// details from the server.
		menuButtonView = new MenuButtonView(this.getApplicationContext(), hty,
				this);
		menuButtonView.setOnResume(new MenuButtonView.OnResumeActivity() {

			@Override
			public void onResume() {
				HotelTripDetailActivity.this.onResume();
			}
		});
		horizontalScrollView.addView(menuButtonView);

		members = new ArrayList<HashMap<String, String>>();
		// The adapter keeps this same list instance, so later refreshes must change it in place
		// rather than assign a new list.
		members = hty.getMembers();

		memberAdapter = new MemberAdapter(HotelTripDetailActivity.this,
				members);
		gv_data.setAdapter(memberAdapter);

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						loadHoteldata(hty);
					}

				});
		mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// Shows the refresh indicator straight away; loadHoteldata hides it again through
		// onRefreshComplete when the request finishes or fails.
		mPullRefreshScrollView.setRefreshing(true);

		tv_address.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HotelTripDetailActivity.this,
						MapNavigationActivity.class);
				intent.putExtra("city", hty.getAddress_to_city());
				intent.putExtra("address", hty.getAddress_to_name());
				startActivity(intent);

				overridePendingTransition(R.anim.push_up_in, R.anim.null_anim);

			}
		});

		loadHoteldata(hty);

		/**
		 * 查看更多的参与人员
		 */
		tv_more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(HotelTripDetailActivity.this,
						TripMemberListActivity.class);
				intent.putExtra("trip", hty);
				startActivity(intent);
			}
		});

		tv_nums.setText(getResources().getString(R.string.appoint_num)
				+ members.size()
				+ getResources().getString(R.string.person));


		// Member section layout by count: with 0 the section is hidden; with 1 to 8 the grid is
		// shown without the "more" link; with more than 8, for example 12, the divider and a
		// clickable "more" link that opens the full member list are shown as well.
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
			tv_more.setText(getResources()
					.getString(R.string.loading_more));
			tv_more.setClickable(true);
		}

		// Must be created before init(), because setUpMap calls addMarkersToMap, which writes into
		// curentPos.
		curentPos = new MapNavigationActivity.DPObject();
		
		init();
		
		// Only handed to the contact card when the parent id is empty, so only that case offers
		// member deletion; a deletion then reloads the screen.
		deleteUserListener = new PopUi.IDeleteUserListener() {
			
			@Override
			public void deleteUser(String member_id) {
				deleteUserByEvent(event_id, member_id);
			}
		};
		
		gv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Same parent-id rule as above: with a non-empty parent id the member card has no
				// delete action.
				if (!hty.getParent_id().equals("")) {
					PopUi.showContactCard(HotelTripDetailActivity.this,
							imageLoader, members.get(position), null);
				} else {
					PopUi.showContactCard(HotelTripDetailActivity.this,
							imageLoader, members.get(position),deleteUserListener);
				}

			}
		});
		
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// Sets up the map only once, even if called again.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));
		myLocationStyle.strokeColor(0x772C91FD);
		myLocationStyle.radiusFillColor(0x552C91FD);
		myLocationStyle.strokeWidth(1);

		// Zooms in by 2 levels as a starting view; a successful geocode later sets the zoom to 16.
		aMap.moveCamera(com.amap.api.maps2d.CameraUpdateFactory.zoomBy(2.0f));
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setLocationSource(this);

		// All gestures and controls are switched off, so the map works as a fixed preview; a tap
		// opens MapNavigationActivity with the hotel's city and address.
		UiSettings uisetting = aMap.getUiSettings();
		uisetting.setCompassEnabled(false);
		uisetting.setMyLocationButtonEnabled(false);
		uisetting.setScrollGesturesEnabled(false);
		uisetting.setZoomGesturesEnabled(false);
		uisetting.setZoomControlsEnabled(false);

		aMap.setMyLocationEnabled(false);
		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng arg0) {
				Intent intent = new Intent(HotelTripDetailActivity.this,
						MapNavigationActivity.class);
				intent.putExtra("city", hty.getAddress_to_city());
				intent.putExtra("address", hty.getAddress_to_name());
				startActivity(intent);

				overridePendingTransition(R.anim.push_up_in, R.anim.null_anim);
			}
		});
		// The geocoder is created here, so both geocode callbacks and getAddress can only run
		// after setUpMap.
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		addMarkersToMap();// 往地图上添加marker
	}

	/**
	 * 在地图上添加marker
	 */
	private void addMarkersToMap() {
		// Resets the destination until the geocode result arrives in onGeocodeSearched.
		curentPos.tolatlng = new LatLng(0, 0);
		curentPos.toAddressName = trip_address;
		// Geocodes the hotel's address name within the city from the intent; the result arrives in
		// onGeocodeSearched.
		GeocodeQuery query = new GeocodeQuery(hty.getAddress_to_name(), city);
		geocoderSearch.getFromLocationNameAsyn(query);
	}

	/**
	 * Fetches the trip details from the server for the current hty. The request always uses the
	 * field, not the parameter. On state 0 it refreshes every detail view, the inviter map, the
	 * members and the stored trip, then geocodes the returned address again. Any other state shows
	 * the server's "error" text.
	 */
	public void loadHoteldata(final HotelTripType htt) {

		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
		param.put("event_id", hty.getEvent_id());

		// msg_time is only sent when a last message date is known; an empty date leaves the
		// parameter out.
		if (!hty.getLast_msg_date().equals("")) {
			param.put("msg_time", hty.getLast_msg_date());
		}

		HttpUtil.get("https://api.travelhub.example/Event/detail", new RequestParams(param),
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
							// A state other than 0 is treated as an error, and none of the views
							// or stored data change.
							if (state == 0) {
								
								// data
								tv_hotel_name.setText(objdata.get("name")
										.toString());
								tv_remark.setText(objdata.get("memo")
										.toString());
								tv_hotel_live_time.setText("入住："+TextUtil.hotelDate(
										objdata.get("time_start").toString(),
										objdata.get("time_end").toString()));
								tv_hotel_from_date.setText(TextUtil
										.ConvertMD(objdata.get("time_start")
												.toString()));
								tv_fire_from_time.setText(TextUtil
										.ConvertHM(objdata.get("time_start")
												.toString()));
								tv_fire_to_date.setText(TextUtil
										.ConvertMD(objdata.get("time_end")
												.toString()));
								tv_fire_to_time.setText(TextUtil
										.ConvertHM(objdata.get("time_end")
												.toString()));

								person_name.setText(objdata
										.get("inviter_name").toString());
								imageLoader.displayImage(
										objdata.get("inviter_avatar")
												.toString(), person_image,
										options);

								tv_nums.setText(getResources()
										.getString(R.string.add_activiti_gyq)
										+ objdata.get("members_total")
												.toString()
										+ getResources().getString(
												R.string.add_activiti_r));
								// A response without an "address_to" object throws JSONException
								// here, which skips every update below this point.
								tv_address.setText(objdata.getJSONObject(
										"address_to").get("name").toString());

								// 联系人 信息 放入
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

								new_message_date = objdata
										.getString("last_msg_date");

								hty.setInviter_name(objdata
										.getString("inviter_name"));
								hty.setInviter_title(objdata
										.getString("inviter_title"));
								hty.setInviter_company(objdata
										.getString("inviter_company"));
								hty.setInviter_phone(objdata
										.getString("inviter_phone"));
								// Writes only the inviter fields to the database here; the members
								// and the other trip fields are updated further down.
								tripDbAdapter.updateTripInviter(hty);

								JSONArray jamembers = objdata
										.getJSONArray("members");
								// 重置
								members.clear();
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
									members.add(member);
								}

								// Same count thresholds as in onCreate, applied to the fresh
								// member list.
								if (members.size() <= 0) {
									member_layout.setVisibility(View.GONE);
									member_line_layout.setVisibility(View.GONE);
								} else if (members.size() <= 8) {
									member_layout.setVisibility(View.VISIBLE);
									member_line_layout.setVisibility(View.GONE);
									tv_more.setVisibility(View.GONE);
								} else {
									member_layout.setVisibility(View.VISIBLE);
									member_line_layout
											.setVisibility(View.VISIBLE);
									tv_more.setVisibility(View.VISIBLE);
									tv_more.setText(getResources().getString(R.string.loading_more));
									tv_more.setClickable(true);
								}

								// 保存成员到数据库
								if (tripDbAdapter == null) {
									tripDbAdapter = new TripDbAdapter(
											getApplicationContext());
								} else {
									tripDbAdapter.openWrite();
								}
								tripDbAdapter.updateTripMembers(members,
										hty.getEvent_id());
								// 更新数据
								memberAdapter.notifyDataSetChanged();

								// Keeps hty in step with the server, so later remark edits,
								// navigation and the button bar see current values.
								hty.setTime_end(objdata.get("time_end")
										.toString());
								hty.setTime_start(objdata.get("time_start")
										.toString());
								hty.setRemark(objdata.get("memo").toString());
								hty.setHotel_name(objdata.get("name")
										.toString());
								hty.setParent_id(objdata.get("parent_id")
										.toString());
								hty.setHas_accepted(objdata.get("has_accepted")
										.toString());
								hty.setIs_cancel(objdata.get("has_cancel")
										.toString());
								hty.setAddress_to_name(objdata.getJSONObject("address_to")
										.get("name").toString());
								// The button bar is rebuilt from the updated trip, and its message
								// badge is set from msg_count.
								menuButtonView.updateTripButton(hty);
								menuButtonView.setMessageNum(objdata
										.getInt("msg_count"));

								// Geocodes again with the server's address and city, so the map
								// follows address changes; each success adds another marker.
								GeocodeQuery query = new GeocodeQuery(
										objdata.getJSONObject("address_to")
												.get("name").toString(),
										objdata.getJSONObject("address_to")
												.get("city").toString());
								geocoderSearch.getFromLocationNameAsyn(query);

							} else {
								MessageShow.showToast(objdata.get("error")
										.toString(),
										HotelTripDetailActivity.this);
							}
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(),
									HotelTripDetailActivity.this);
						} finally {
							// Runs on success, on a server error and on a parse error alike, so
							// the pull-to-refresh indicator is always released.
							mPullRefreshScrollView.onRefreshComplete();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtil.show(HotelTripDetailActivity.this,
								getResources().getString(
										R.string.network_error));

						mPullRefreshScrollView.onRefreshComplete();
					}
				});

	}

	/**
	 * Asks the server to remove one member from the event. On state 0 it calls onResume, which
	 * reads the message time again and reloads the details, so the grid loses the removed member.
	 */
	public void deleteUserByEvent(final String event_id,final String delete_user_id){
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
		param.put("event_id", event_id);
		param.put("delete_user_id", delete_user_id);
		HttpUtil.get("https://api.travelhub.example/Event/deleteUserByEvent", new RequestParams(param),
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
								HotelTripDetailActivity.this.onResume();
							} else {
								MessageShow.showToast(objdata.get("error")
										.toString(),
										HotelTripDetailActivity.this);
							}
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(),
									HotelTripDetailActivity.this);
						} 
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// A network failure only shows a toast; no data is changed.
						ToastUtil.show(HotelTripDetailActivity.this,
								getResources().getString(
										R.string.add_activity_wifi));
					}
				});
	}
	
	@Override
	protected void onResume() {
		
		// Reopens or creates the database adapter, since onResume can also be called by the button
		// bar and by deleteUserByEvent, not only by the system.
		if (tripDbAdapter == null) {
			tripDbAdapter = new TripDbAdapter(
					getApplicationContext());
		} else {
			tripDbAdapter.openWrite();
		}
		
		last_message_date = tripDbAdapter.getMessageUpdateTime(hty.getEvent_id());		
		// Passing the stored message time to the trip makes the following detail request send it
		// as msg_time.
		hty.setLast_msg_date(last_message_date);
		
		// On the system resume that follows onCreate, this issues a second detail request right
		// after the one made in onCreate.
		if(memberAdapter!=null && hty!=null)
			loadHoteldata(hty);
		
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 监听Back键按下事件
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back finishes with a slide-right transition. The method returns true for every key, so
		// no key-up reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
		}
		return true;
	}

	private MapNavigationActivity.DPObject curentPos;

	/**
	 * Handles forward geocoding results. With code 0 and at least one address, the first match
	 * becomes the destination: a marker is placed, the camera is centered on it and zoomed to 16,
	 * and the map replaces the placeholder. With code 0 and no match, the placeholder text is
	 * shown. Codes 27 and 32 show the error_network and error_key strings, and any other code
	 * changes nothing.
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		if (rCode == 0) {
			if (result != null && result.getGeocodeAddressList() != null
					&& result.getGeocodeAddressList().size() > 0) {
				GeocodeAddress address = result.getGeocodeAddressList().get(0);
				LatLng destionLatLng = AMapUtil.convertToLatLng(address.getLatLonPoint());

				curentPos.tolatlng = destionLatLng;
				curentPos.toAddressName = trip_address;

				addressLatLng = destionLatLng;
				// Markers are added without removing earlier ones, so repeated geocodes stack
				// markers at the position.
				aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
						.position(destionLatLng).title(trip_address)
						.draggable(true));
				aMap.moveCamera(CameraUpdateFactory.newLatLng(addressLatLng));
				aMap.moveCamera(CameraUpdateFactory.zoomTo(16.0f));
				
				mapView.setVisibility(View.VISIBLE);
				tv_map.setVisibility(View.GONE);
			} else {
				mapView.setVisibility(View.GONE);
				tv_map.setVisibility(View.VISIBLE);
			}
		} else if (rCode == 27) {
			ToastUtil.show(this, R.string.error_network);
		} else if (rCode == 32) {
			ToastUtil.show(this, R.string.error_key);
		}
	}

	/**
	 * Stores the formatted address from reverse geocoding (started by getAddress) as the user's
	 * current address name; an empty result shows the no_result string.
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				if (curentPos != null) {
					curentPos.addressName = result.getRegeocodeAddress()
							.getFormatAddress();
				}
			} else {
				ToastUtil.show(this, R.string.no_result);
			}
		} else if (rCode == 27) {
			ToastUtil.show(this, R.string.error_network);
		} else if (rCode == 32) {
			ToastUtil.show(this, R.string.error_key);
		}
	}

	/**
	 * Animates a marker dropping onto Constants.XIAN. It starts 100 screen pixels above that
	 * point, converted back to a LatLng. About every 16 ms the position is t*target + (1-t)*start,
	 * where t is the BounceInterpolator value of elapsed/1500. At elapsed 0, t is 0, so the marker
	 * is at the start; the loop stops once t reaches 1.0, with the marker on the target.
	 */
	public void jumpPoint(final Marker marker) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		Projection proj = aMap.getProjection();
		Point startPoint = proj.toScreenLocation(Constants.XIAN);
		startPoint.offset(0, -100);
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		final long duration = 1500;

		final Interpolator interpolator = new BounceInterpolator();
		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				float t = interpolator.getInterpolation((float) elapsed
						/ duration);
				double lng = t * Constants.XIAN.longitude + (1 - t)
						* startLatLng.longitude;
				double lat = t * Constants.XIAN.latitude + (1 - t)
						* startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));
				aMap.invalidate();// 刷新地图
				if (t < 1.0) {
					handler.postDelayed(this, 16);
				}
			}
		});
	}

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
	 * Only acts while the map's listener is registered: it records the device position in
	 * curentPos and asks for its address, which comes back in onRegeocodeSearched.
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (mListener != null && aLocation != null) {
			curentPos.latlng = new LatLng(aLocation.getLatitude(),
					aLocation.getLongitude());
			LatLonPoint latLonPoint = new LatLonPoint(aLocation.getLatitude(),
					aLocation.getLongitude());
			getAddress(latLonPoint);
		}
	}

	/**
	 * Reverse geocodes with a 200 search radius and AMap coordinates; geocoderSearch must already
	 * exist, so this depends on setUpMap having run.
	 */
	public void getAddress(LatLonPoint latLonPoint) {
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
				GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			mAMapLocationManager.requestLocationUpdates(
					"lbs", 2000, 10, this);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Stops updates and destroys the manager; setting it to null lets a later activate create
		// a new one.
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	@Override
	protected void onPause() {
		// Location updates stop on every pause; nothing here restarts them on resume.
		super.onPause();
		mapView.onPause();
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// MapView keeps its own state in the same bundle that onCreate later hands back to
		// mapView.onCreate.
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
