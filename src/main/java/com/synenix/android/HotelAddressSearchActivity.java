/*
 * Lets the user search hotels by name near a location, preview a picked hotel on a 2D map, and
 * hand it back to the calling screen as the result. Each edit of the name field schedules a server
 * search 500 ms later, and the search sends the session id, the name and locationStr. The JSON
 * reply refills the hotels list that the list adapter also holds. locationStr is set by the map
 * library's location callback, by getlatlng through the platform LocationManager, or from the
 * "loc_lat_lng"/"timestamp" cache that getNearLoc accepts for six hours. Tapping a row drops a
 * marker carrying the hotel. Tapping its info window, or the adapter's add callback, sets
 * RESULT_OK with a "hotel" extra and finishes.
 */
package com.synenix.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.synenix.android.data.Hotel;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.util.LocalHelper;
import com.synenix.android.util.TextUtil;
import com.synenix.android.view.adapter.HotelAddressAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelAddressSearchActivity extends BaseActivity implements
		AMapLocationListener, AMap.OnMarkerClickListener,
		AMap.OnInfoWindowClickListener, AMap.OnMarkerDragListener,
		AMap.OnMapLoadedListener, AMap.InfoWindowAdapter {

	AutoCompleteTextView hotelName;
	ListView lvHotel;
	ImageButton btnOk;
	ImageButton btnBack;
	HotelAddressAdapter adapter;
	ArrayAdapter<String> historyAdapter;
	Hotel hotel;
	String cityId = "";
	String area_id = "";
	String latlng = "";
	String liveInTime = "";
	String liveOutTime = "";
	

	private MapView mapView;
	private AMap aMap;
	
	private LocationManagerProxy mLocationManagerProxy;
	String locationStr = "";
	boolean locatEnable = true;
	private ProgressDialog locDialog;
	private LocationManager locationManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hotel_address_search);
		
		mapView = (MapView) findViewById(R.id.map);
		// init reads the map from this view, so the view's own onCreate must receive the saved
		// state first.
		mapView.onCreate(savedInstanceState);
		init();

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		hotelName = (AutoCompleteTextView) findViewById(R.id.hotel_name);
		
		// initAutoComplete and FilterRun's TextUtil.save both use the key "hotel_address", so
		// searches made here feed the dropdown history.
		TextUtil.initAutoComplete("hotel_address", hotelName, getApplicationContext(), historyAdapter);
		
		hotelName.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Opening the dropdown on touch shows past queries before anything is typed.
				// Returning false leaves the touch to the field's normal handling, such as focus
				// and cursor placement.
				if (hotelName.hasFocus()) {
					hotelName.showDropDown();
				}
				return false;
			}
		});
		
		lvHotel = (ListView) findViewById(R.id.lv_hotel);
		// The adapter is built on the same hotels list that searchHotel clears and refills, so
		// notifyDataSetChanged is enough to show new results.
		adapter = new HotelAddressAdapter(HotelAddressSearchActivity.this,
				hotels, new HotelAddressAdapter.ICallListener() {
					@Override
					public void addHotel(int position) {
						Intent intent = new Intent();
						intent.putExtra("hotel", HotelAddressSearchActivity.this.hotels.get(position));
						setResult(RESULT_OK, intent);
						finish();
						overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
					}
				});
		lvHotel.setAdapter(adapter);
		
		btnOk = (ImageButton) findViewById(R.id.btn_right);

		btnBack = (ImageButton) findViewById(R.id.btn_back);

		// The right-hand button stays hidden. A hotel is chosen only through the list callback or
		// the marker's info window.
		btnOk.setVisibility(View.INVISIBLE);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
			}
		});
		
		
		lvHotel.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
				// Hides the keyboard so the map below the list can be seen.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// The marker keeps its hotel, which onInfoWindowClick returns.
				hotel = HotelAddressSearchActivity.this.hotels.get(position);
				// Coordinates arrive as strings in the search reply and are parsed here. Each tap
				// adds another marker, and the marker field then refers to the newest one.
				addMarkersToMap(Double.parseDouble(hotel.getLatitude()),
						Double.parseDouble(hotel.getLongitude()), "点击添加   +");
				marker.setObject(hotel);
				// addMarkersToMap has already centred the camera on the hotel, so this only sets
				// the zoom.
				aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
			}
			
		});
		
		hotelName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Debounce: each change cancels the pending search and re-posts it. Typing "a",
				// "ab", "abc" within 500 ms therefore gives a single search for "abc", and
				// emptying the field cancels it without searching.
				if(!s.toString().trim().equals("")){
					mhandler.removeCallbacks(filterRun);
					mhandler.postDelayed(filterRun, 500);
				} else {
					mhandler.removeCallbacks(filterRun);
				}
			}
		});
	}
	
	private void setUpMap() {
		// All map callbacks come to this activity. Both InfoWindowAdapter methods return null, so
		// the map draws its default window showing the marker title.
		aMap.setOnMarkerClickListener(this);// 添加点击marker监听事件
		aMap.setOnInfoWindowClickListener(this);// 添加点击infowindow监听事件
		aMap.setInfoWindowAdapter(this);// 添加显示infowindow监听事件
		aMap.setOnMarkerDragListener(this);// 添加可拖拽marker监听事件
		aMap.setOnMapLoadedListener(this);// 添加地图加载完成监听事件

		aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
	}

	
	LatLng latLng;
	private Marker marker;
	/*
	 * 在地图上添加marker
	 */
	private void addMarkersToMap(double lat, double lon, String text) {
		// Shows the map view before the first marker is placed on it.
		mapView.setVisibility(View.VISIBLE);
		latLng  = new LatLng(lat, lon);
		// The marker is draggable so that onMarkerDragEnd can record a moved position. Its title
		// is the text shown in the info window that onInfoWindowClick reacts to.
		marker = aMap.addMarker(new MarkerOptions()
				.anchor(0.1f, 0.1f)
				.position(
						latLng)
				.title(text).draggable(true));
		// Opening the info window straight away gives the user the tap target that returns the
		// hotel.
		marker.showInfoWindow();
		aMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
	}

	/**
	 * 初始化地图
	 */
	private void init() {
		// The guard keeps setUpMap to a single run per map instance.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		// Fixes from this request arrive in onLocationChanged(AMapLocation), with a 15 m minimum
		// distance. GPS is then switched off for the proxy.
		mLocationManagerProxy.requestLocationUpdates(
				"lbs", -1, 15, this);
		mLocationManagerProxy.setGpsEnable(false);
		
	}
	
	class FilterRun implements Runnable {
		@Override
		public void run() {
			// The text is read when the task runs, not when it was posted, so the latest input is
			// used. It is lower-cased and trimmed before sending.
			String hotel_name = hotelName.getText().toString().toLowerCase()
					.trim();
			searchHotel(hotel_name, locationStr);
			TextUtil.save("hotel_address", hotelName, getApplicationContext(), historyAdapter);
		}
	}
	
	/**
	 * Created while the activity is built on the main thread, so filterRun runs on the UI thread
	 * and may touch views.
	 */
	Handler mhandler = new Handler();
	FilterRun filterRun = new FilterRun();
	ArrayList<Hotel> hotels = new ArrayList<Hotel>();
	ProgressBar progressBar;

	/**
	 * The location parameter is whatever locationStr holds at call time. The progress bar stays
	 * visible until onSuccess or onFailure hides it.
	 */
	public void searchHotel(String hotel_name, String location) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid",
				((WithTripApplication) getApplication()).getSSID());
		param.put("hotel_name", hotel_name);
		param.put("location", location);
		progressBar.setVisibility(View.VISIBLE);
		HttpUtil.get("https://api.travel-app.example/Hotel/searchAd", new RequestParams(param),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] arg1,
							byte[] responseBody) {
						// Decoded with the platform default charset.
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							// A state of 0 means success: the list is rebuilt from "hotels", with
							// each field kept as its string form. Any other state shows the
							// server's "error" text.
							if (state == 0) {
								hotels.clear();
								adapter.notifyDataSetChanged();
								JSONArray jsarr = objdata.getJSONArray("hotels");
								Hotel h;
								for (int i = 0; i < jsarr.length(); i++) {
									h = new Hotel();
									JSONObject obj = jsarr.getJSONObject(i);
									h.setName(obj.get("name").toString());
									h.setPic(obj.get("pic").toString());
									h.setAddresss(obj.get("address").toString());
									h.setLatitude(obj.get("latitude").toString());
									h.setLongitude(obj.get("longitude").toString());
									hotels.add(h);
									adapter.notifyDataSetChanged();
								}
							} else {
								MessageShow.showToast(objdata.get("error").toString(),
										getApplicationContext());
							}
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(), HotelAddressSearchActivity.this);
						} finally {
							// finally hides the bar even when the reply cannot be parsed as JSON.
							progressBar.setVisibility(View.GONE);
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] responseBody, Throwable arg3) {
						// The body is shown only when the server sent one. The bar is hidden
						// either way.
						if (responseBody != null) {
							MessageShow.show(new String(responseBody), HotelAddressSearchActivity.this);
						}
						progressBar.setVisibility(View.GONE);
					}
				});
	}
	

	public void getNearLoc() {
		
		// Fallback used when the map library delivers no location. An entry that has been cleared
		// to "" is skipped.
		String loc = LocalHelper.getDataByKey(HotelAddressSearchActivity.this, "loc_lat_lng");
		if (!loc.trim().equals("")) {
			String timestamp = LocalHelper.getDataByKey(HotelAddressSearchActivity.this, "timestamp");
			// The first ten digits of a thirteen-digit millisecond count are whole seconds, so
			// diff is in seconds, and 6*60*60 = 21600 seconds is six hours. An older entry is
			// cleared rather than used.
			long startTimeL = Long.parseLong(timestamp.substring(0, 10));// 开始时间
			long currentTimeL = Long.parseLong(String.valueOf(System.currentTimeMillis()).substring(0, 10));// 当前时间
			long diff = currentTimeL - startTimeL;
			// 缓存的位置六小时内有效
			if (diff < 6 * 60 * 60) {
				locationStr = loc;
			} else {
				LocalHelper.SaveLocal(HotelAddressSearchActivity.this, "loc_lat_lng", "");
			}
		}
	}

	private String getLastKnownLatlng() {
		String latlng = "上海";
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();

		/** 是否要求移动基站付费 */
		criteria.setCostAllowed(false);

		/** 设置精确度 */
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);

		// Asks for the best enabled provider that meets the coarse, no-cost criteria. When there
		// is none, a toast is shown and the fixed default string in latlng is returned.
		String providerName = lm.getBestProvider(criteria, true);
		if (providerName != null) {
			Location location = lm.getLastKnownLocation(providerName);
				latlng = location.getLatitude()
						+ getResources()
								.getString(R.string.add_activity_dh)
						+ location.getLongitude();

		} else {
			Toast.makeText(
					this,
					"1.请检查网络连接 \n2.请打开我的位置",
					Toast.LENGTH_SHORT).show();
		}
		return latlng;
	}
	
	public void getlatlng() {
		// Re-arms onLocationChanged(Location) so that it accepts one more fix.
		locatEnable = true;
		if (locDialog == null) {
			locDialog = new ProgressDialog(HotelAddressSearchActivity.this);
			locDialog.setMessage(getResources().getString(
					R.string.add_hotel_trip_dw));
			locDialog.setCancelable(false);
			// The dialog is built once and reused. Its button stops the platform updates and
			// searches with whatever locationStr already holds.
			locDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources()
					.getString(R.string.hotel_add_dw),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							locDialog.dismiss();
							if (locationManager != null) {
								locationManager.removeUpdates(HotelAddressSearchActivity.this);
							}
							locationManager = null;
							searchHotel(hotelName.getText()
									.toString().trim(), locationStr);
						}
					});
		}

		locDialog.show();
		// Registers only when no request is active. locationManager goes back to null whenever
		// updates are removed.
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 1000, 0,
						HotelAddressSearchActivity.this);
				// The last known fix gives an immediate search. A fix arriving later in
				// onLocationChanged runs the search again while locatEnable is still true.
				Location location = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				// The dialog closes here whether or not a last known fix exists.
				locDialog.dismiss();
				if (location != null) {
					locationStr = location.getLatitude()
							+ getResources()
									.getString(R.string.add_activity_dh)
							+ location.getLongitude();
					searchHotel(hotelName.getText().toString().trim(), locationStr);
				}

			} else {
				locDialog.dismiss();
				Toast.makeText(HotelAddressSearchActivity.this,
						getResources().getString(R.string.hotel_add_wifi),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the first fix after getlatlng is used. The flag is cleared, updates stop, and the
		// position is cached with the current time for getNearLoc.
		if (location != null && locatEnable == true) {
			locationStr = location.getLatitude()
					+ getResources()
							.getString(R.string.add_activity_dh)
					+ location.getLongitude();
			locatEnable = false;
			LocalHelper.SaveLocal(HotelAddressSearchActivity.this, "loc_lat_lng", locationStr);
			LocalHelper.SaveLocal(HotelAddressSearchActivity.this, "timestamp", Long.valueOf(System.currentTimeMillis()));
			if (locationManager != null) {
				locationManager.removeUpdates(HotelAddressSearchActivity.this);
			}
			locationManager = null;
			locDialog.dismiss();
			searchHotel(hotelName.getText().toString().trim(), locationStr);
		}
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
		// Every non-null fix replaces locationStr and the cache. A null fix falls back to the
		// cached value through getNearLoc.
		if (amapLocation != null) {
			Double geoLat = amapLocation.getLatitude();
			Double geoLng = amapLocation.getLongitude();
			locationStr = geoLat
					+ getResources().getString(R.string.add_activity_dh)
					+ geoLng;
			// Saved with its time, as in onLocationChanged(Location); getNearLoc judges its age by it.
			LocalHelper.SaveLocal(HotelAddressSearchActivity.this,
					"loc_lat_lng", locationStr);
			LocalHelper.SaveLocal(HotelAddressSearchActivity.this, "timestamp", Long.valueOf(System.currentTimeMillis()));
		} else {
			getNearLoc();
		}
	}
	
	@Override
	public View getInfoContents(Marker arg0) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker arg0) {
		return null;
	}

	@Override
	public void onMapLoaded() {
	}

	@Override
	public void onMarkerDrag(Marker arg0) {
	}

	@Override
	public void onMarkerDragEnd(Marker arg0) {
		// Reads the newest marker's position into latLng after a drag.
		latLng = marker.getPosition();
	}

	@Override
	public void onMarkerDragStart(Marker arg0) {
	}

	@Override
	public void onInfoWindowClick(Marker clickedMarker) {
		Intent intent = new Intent();
		// The object is the hotel attached in onItemClick, which becomes the result extra.
		intent.putExtra("hotel", (Hotel) clickedMarker.getObject());
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.slide_right_in,
				R.anim.slide_right_out);
	}

	@Override
	public boolean onMarkerClick(Marker arg0) {
		// Returning false lets the map run its default marker-tap handling.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MapView needs each lifecycle call forwarded to it. onPause, onSaveInstanceState and
		// onDestroy below do the same.
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
