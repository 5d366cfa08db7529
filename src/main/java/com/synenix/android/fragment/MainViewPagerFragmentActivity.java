package com.synenix.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.igexin.sdk.PushManager;
import com.synenix.android.AddTripActivity;
import com.synenix.android.BaseActivity;
import com.synenix.android.R;
import com.synenix.android.WithTripApplication;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.service.TripSynService;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.ui.PopUi;
import com.synenix.android.util.LocalHelper;
import com.synenix.android.util.PollingUtils;
import com.synenix.android.util.UpdateManager;
import com.synenix.android.view.MyViewPager;
import com.synenix.android.view.adapter.MyFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainViewPagerFragmentActivity extends FragmentActivity implements AMapLocationListener{
	private LinearLayout llMainTrip;
	private LinearLayout llAddTrip;
	private LinearLayout llSetting;
	
	private Button btnMainTrip;
	private Button btnFriend;
	private Button btnSettingTrip;
	
	LinearLayout addLayout;
	Button addButton;
	ImageView guide_image;
	
	private MyViewPager viewPager;
	int guideStep = 1;
	/**
	 * Starts at -1 so the first home tab tap selects the tab rather than counting as a repeat tap.
	 */
	private int currentIndex = -1;
	private MainFragmentTrip mainTripFragment;
	private FriendsViewPagerFragment friendsViewPagerFragment;
	private MainFragmentSetting mainSettingFragment;
	
	ArrayList<Fragment> fragment_list = new ArrayList<>();
	String member_id;
	private LocationManagerProxy mLocationManagerProxy;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		BaseActivity.popBesidesActivity(this);
		BaseActivity.pushActivity(this);
		PushManager.getInstance().initialize(this.getApplicationContext());
		init();
		bindService();
		UpdateManager manager = new UpdateManager(MainViewPagerFragmentActivity.this);
		manager.update();
		setContentView(R.layout.main_viewpager_frament_activity);
		initView();
	}

	private void init() {
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		mLocationManagerProxy.requestLocationUpdates(
				"lbs", -1L, 15.0F, this);
		// Only the network-based "lbs" provider is used; GPS stays off.
		mLocationManagerProxy.setGpsEnable(false);
	}
	
	private void initView() {
		llMainTrip = (LinearLayout) findViewById(R.id.ll_main_trip);
		llSetting = (LinearLayout) findViewById(R.id.ll_setting);
		btnMainTrip = (Button) findViewById(R.id.btn_main_trip);
		btnSettingTrip = (Button) findViewById(R.id.btn_setting_trip);
		addLayout = (LinearLayout) findViewById(R.id.ll_center_add);
		addButton = (Button) findViewById(R.id.btn_add_trip);
		guide_image = (ImageView) findViewById(R.id.trip_guide_image);
		
		notReadNum = (TextView) findViewById(R.id.not_read_num);
		
		viewPager = (MyViewPager) findViewById(R.id.view_pager);
		viewPager.setOffscreenPageLimit(3);
		mainTripFragment = new MainFragmentTrip();
		friendsViewPagerFragment = new FriendsViewPagerFragment();
		mainSettingFragment = new MainFragmentSetting();
		// After the screen is turned the fragment manager brings back the pages it held, and the
		// pager shows those: take them, so the tabs and the badge listener reach the shown pages.
		FragmentManager fm = getSupportFragmentManager();
		Fragment kept = fm.findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
		if (kept != null) {
			mainTripFragment = (MainFragmentTrip) kept;
			friendsViewPagerFragment = (FriendsViewPagerFragment) fm.findFragmentByTag("android:switcher:" + R.id.view_pager + ":1");
			mainSettingFragment = (MainFragmentSetting) fm.findFragmentByTag("android:switcher:" + R.id.view_pager + ":2");
		}
		
		notReadNumListener = new NotReadNumListener() {
			
			@Override
			public void setNum(int num) {
				if(num==0){
					notReadNum.setVisibility(View.GONE);
				}else{
					num = num > 99 ? 99 : num;
					notReadNum.setVisibility(View.VISIBLE);
					notReadNum.setText(num + "");
				}
			}
		};
		
		// Registered before the fragment goes to the adapter, so the fragment already holds the
		// badge listener.
		mainTripFragment.setNotNumListener(notReadNumListener);
		
		fragment_list.add(mainTripFragment);
		fragment_list.add(friendsViewPagerFragment);
		fragment_list.add(mainSettingFragment);
		viewPager.setAdapter(new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragment_list));
		viewPager.setCurrentItem(0);
		
		SharedPreferences sp = this.getSharedPreferences("is_first_login", Context.MODE_PRIVATE);
		boolean is_guide = sp.getBoolean("is_guide", true);
		if(is_guide){
			guide_image.setVisibility(View.VISIBLE);
			guide_image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Each tap advances the guide one image: 1 shows the second, 2 shows the
					// third, and the next tap hides it.
					if(guideStep == 1){
						guide_image.setBackgroundResource(R.drawable.trip_guide_image2);
						guideStep++;
					}else if(guideStep == 2){
						guide_image.setBackgroundResource(R.drawable.trip_guide_image3);
						guideStep++;
					}else{
						// Persisting false here is what keeps the guide hidden on later launches;
						// until then the default of true shows it.
						sp.edit().putBoolean("is_guide", false).commit();
						guide_image.setVisibility(View.GONE);
					}
				}
			});
		}else{
			guide_image.setVisibility(View.GONE);
		}
		
		btnMainTrip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the already selected home tab goes to the fragment's unread handling
				// instead of reselecting.
				if (currentIndex == 0) {
					mainTripFragment.clickNotRead();
				}else{
					currentIndex = 0;
					btnMainTrip.setBackgroundResource(R.drawable.tab_home_select);
					btnSettingTrip.setBackgroundResource(R.drawable.tab_setting_normal);
					viewPager.setCurrentItem(0);
				}
			}
		});
		
		// Returning false leaves the long press unconsumed, so the click listener also runs when
		// the finger lifts.
		btnMainTrip.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				mainTripFragment.setNotReads();
				return false;
			}
		});

		btnSettingTrip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentIndex != 2) {
					currentIndex = 2;
					btnMainTrip.setBackgroundResource(R.drawable.tab_home_normal);
					btnSettingTrip.setBackgroundResource(R.drawable.tab_setting_selected);
					viewPager.setCurrentItem(2);
				}
			}
		});
		
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainViewPagerFragmentActivity.this,AddTripActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_up_in, R.anim.null_anim);
			}
		});
		
		// Consume clicks so they don't reach the views below
		addLayout.setClickable(true);
		addLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				if (index == 1) {
					currentIndex = 1;
					btnMainTrip.setBackgroundResource(R.drawable.tab_home_normal);
					btnSettingTrip.setBackgroundResource(R.drawable.tab_setting_normal);
				} else if (index == 0) {
					currentIndex = 0;
					btnMainTrip.setBackgroundResource(R.drawable.tab_home_select);
					btnSettingTrip.setBackgroundResource(R.drawable.tab_setting_normal);
				} else {
					currentIndex = 2;
					btnMainTrip.setBackgroundResource(R.drawable.tab_home_normal);
					btnSettingTrip.setBackgroundResource(R.drawable.tab_setting_selected);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		member_id = LocalHelper.getDataByKey(this,"member_id");
		// The server is asked only when no id is cached; a success stores it, so later launches
		// skip the request.
		if(member_id.equals("")){
			getMemberId();
		}
	}
	
	private void bindService() {
        // Polls TripSynService every 5 units of PollingUtils' interval.
        PollingUtils.startPollingService(this, 5, TripSynService.class, "com.synenix.android.service.TripSynService");
    }
	
	private void stopService() {
	        PollingUtils.stopPollingService(this, TripSynService.class, "com.synenix.android.service.TripSynService");
    }
	
	@Override
	protected void onDestroy() {
		// Stops the polling started by bindService in onCreate; the class and action must match
		// those used to start it.
		stopService();
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The "state" key must match the one read in onRestoreInstanceState.
		outState.putInt("state",currentIndex);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		currentIndex = savedState.getInt("state");
	}
	
	private void getMemberId(){
		HashMap<String, String> param = new HashMap<String, String>();
		String ssid =((WithTripApplication) getApplication()).getSSID();
		param.put("ssid", ssid);
		HttpUtil.get("https://api.service.example/User/fetchMemberId", new RequestParams(param), new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				JSONObject objdata;
				try {
					objdata = new JSONObject(result);
					int state=Integer.parseInt((objdata.get("state").toString()));
					// A state of 0 means success; any other value carries an "error" message that
					// is shown instead.
					if(state==0){
						member_id = objdata.getString("member_id");
						LocalHelper.SaveLocal(getApplicationContext(),"member_id",member_id);
						
					}else{
						MessageShow.showToast(objdata.get("error").toString(), MainViewPagerFragmentActivity.this);
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(),MainViewPagerFragmentActivity.this);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A failure without a body shows nothing.
				if (responseBody != null) {
					String result = new String(responseBody);
					MessageShow.show(result,MainViewPagerFragmentActivity.this);
				}
			}
		});
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			PopUi.showExit(this, new PopUi.ICallExitListener() {
				@Override
				public void exit() {
					BaseActivity.ExitApp();
				}
			});
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Back sends the task to the background instead of finishing, so onDestroy and the
			// polling stop do not run.
			moveTaskToBack(true);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		// Menu and back are reported as handled.
		return true;
	}

	TextView notReadNum;
	public interface NotReadTripListener{
		public void setNotReads();
		public void clickNotRead();
	}
	
	NotReadNumListener notReadNumListener;
	public interface NotReadNumListener{
		public void setNum(int num);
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

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Only this AMap callback keeps a location; the android.location overloads above do
		// nothing.
		if (amapLocation != null) {
			Double geoLat = amapLocation.getLatitude();
			Double geoLng = amapLocation.getLongitude();
			// Stored as latitude, the separator string resource, then longitude in one value under
			// "loc_lat_lng", and its time under "timestamp".
			LocalHelper.SaveLocal(this,"loc_lat_lng", geoLat + this.getResources().getString(R.string.add_activity_dh) + geoLng);
			LocalHelper.SaveLocal(this, "timestamp", Long.valueOf(System.currentTimeMillis()));
		}
	}
	
}
