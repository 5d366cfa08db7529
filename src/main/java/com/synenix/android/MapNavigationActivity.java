/*
 * Shows the trip destination passed in the launching intent on a map and sends the user to an
 * installed map app for directions. Location fixes arrive through the LocationSource and
 * AMapLocationListener callbacks. Each fix stores the user's coordinates in curentPos and starts a
 * reverse geocode that fills curentPos.addressName. The first callback also starts a forward
 * geocode that fills curentPos.tolatlng and drops the destination marker. The navigation button
 * and an info-window click both wait for those two values, then open a picker over rmis, the
 * installed apps from the static SRouteMapInfo table. The chosen entry's type picks which URI
 * builder turns curentPos into an ACTION_VIEW intent.
 */
package com.synenix.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.synenix.android.ui.PopUi;
import com.synenix.android.ui.PopUi.IClickItemListener;
import com.synenix.android.util.AMapUtil;
import com.synenix.android.util.Constants;
import com.synenix.android.util.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Acts as its own location source, location listener, marker and info-window handler and geocode
 * listener, so every asynchronous result lands in the fields below.
 */
public class MapNavigationActivity extends BaseActivity implements LocationSource, AMapLocationListener, AMap.OnMarkerClickListener,
		AMap.OnInfoWindowClickListener,
		AMap.InfoWindowAdapter,OnGeocodeSearchListener {
	private AMap aMap;
	private MapView mapView;
	/**
	 * The app picker is built on the first navigation request from either the button or the info
	 * window, kept here, and shown again on later requests.
	 */
	Dialog dlg;
	private GeocodeSearch geocoderSearch;
	private ProgressDialog progDialog = null;
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Set by activate and cleared by deactivate; onLocationChanged handles fixes only while this
	 * is non-null.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	ImageView back;
	private Button navigation;
	RelativeLayout relativeLayout1;
	private MarkerOptions markerOption;
	private Marker geoMarker;
	/**
	 * Guards the one-time destination geocode that starts on the first location callback.
	 */
	boolean isFirst = true;
	TextView address;
	/**
	 * Shared from/to record: latlng and addressName come from location and reverse geocoding, and
	 * tolatlng and toAddressName come from forward geocoding; every URI builder reads it.
	 */
	private DPObject curentPos;
	TextView tv_curent_pos;
	String city;
	String  trip_address;
	private ImageView buy_hotel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map_trip_detail);
		// The "address" extra is both the label shown here and the text sent to the forward
		// geocoder, limited to the "city" extra.
		trip_address=getIntent().getStringExtra("address");
		city=getIntent().getStringExtra("city");
		address=(TextView)findViewById(R.id.address);
		address.setText(trip_address);
		back=(ImageView)findViewById(R.id.btn_right);
		navigation=(Button)findViewById(R.id.navigation_btn);
		relativeLayout1=(RelativeLayout)findViewById(R.id.relativeLayout1);
		buy_hotel=(ImageView)findViewById(R.id.map_buy_hotel);
		navigation.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Navigation needs the reverse-geocoded current address first and then the
				// destination coordinate; until both are set, only a toast is shown.
				if(curentPos.addressName!=null&&!curentPos.addressName.trim().equals("")){		
					if(curentPos.tolatlng==null){
						ToastUtil.show(MapNavigationActivity.this, "正在解析目的地位置");
					}else{
						// Once the picker exists it is reused, so rmis is not checked again; rmis
						// is filled only once, in onCreate.
						if(dlg!=null)					
							dlg.show();
						else if (rmis.size() == 0) {
							ToastUtil
							.show(getApplicationContext(),
									"您的手机未安装任何主流地图导航软件，无法为您导航，请安装导航软件后再试！");

						}else{
							// position indexes the filtered rmis list, not SRouteMapInfo, so
							// rmis.get(position) is the app the user picked.
							dlg=PopUi.showAppInstall(MapNavigationActivity.this, rmis, new IClickItemListener() {
								
								@Override
								public void click(int position) {
									if(curentPos.addressName==null||curentPos.addressName.trim().equals("")){		
										ToastUtil.show(MapNavigationActivity.this, "正在定位当前位置");
									}
									RouteMapInfo rmi=rmis.get(position);
									Intent intent;
									// Dispatch on type: 0 builds a route-plan URI with both ends,
									// 2 and 3 share getGoogleMapUri, 6 uses getSogouMap, 1 uses
									// getAMapUri, and 4, 5 and 7 fall through to a geo URI from
									// getCNMapUri.
									if(rmi.type==0){
										intent = new Intent(Intent.ACTION_VIEW, getTencentMapUri(curentPos));
										intent.setPackage(rmi.pkg);
									}else if(rmi.type==2||rmi.type==3){
										intent = new Intent(Intent.ACTION_VIEW, getGoogleMapUri(curentPos));
										intent.setPackage(rmi.pkg);
									}else if(rmi.type==6){
										intent = new Intent(Intent.ACTION_VIEW, getSogouMap(curentPos));
										intent.setPackage(rmi.pkg);
									} else if(rmi.type==1){
										intent = new Intent(Intent.ACTION_VIEW, getAMapUri(curentPos));
										intent.setPackage(rmi.pkg);
									}else{
										intent = new Intent(Intent.ACTION_VIEW, getCNMapUri(curentPos));
										intent.setPackage(rmi.pkg);
									}
									// setPackage limits the ACTION_VIEW intent to the chosen app,
									// so the system chooser is not shown.
									startActivity(intent);
								}
							});
						}
					}
				}else{
					ToastUtil.show(MapNavigationActivity.this, "正在定位当前位置");		
				}
				
				
			}
		});
		relativeLayout1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MapNavigationActivity.this.finish();
				// Replaces the default exit animation so the screen slides down as it closes.
				MapNavigationActivity.this.overridePendingTransition(R.anim.null_anim, R.anim.push_down_out);
			}
		});
		 buy_hotel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The session id from the application object is appended as the ssid query value,
				// and the page opens in whichever app handles ACTION_VIEW for it.
				Uri uri = Uri.parse("https://api.travel-app.example/index.php?m=Api&c=Distribution&a=jumpPage&type=3&ssid="+((WithTripApplication)MapNavigationActivity.this.getApplication()).getSSID());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		mapView = (MapView) findViewById(R.id.map);
		// MapView needs its host's lifecycle forwarded: onCreate here, and onResume, onPause,
		// onSaveInstanceState and onDestroy below.
		mapView.onCreate(savedInstanceState);
		
		 progDialog = new ProgressDialog(this);
		tv_curent_pos=(TextView)findViewById(R.id.tv_curent_pos);
		// Created before init(), which enables my-location on the map, so location callbacks
		// always find a record to write into.
		curentPos=new DPObject();
		init();
		rmis=getSupportedRouteMaps(this);
	}
	
	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// The null check makes the map setup run once per activity instance.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	/**
	 * Drops a marker with a bounce onto Constants.XIAN over 1500 ms, reposting a frame step on the
	 * main-thread handler until the animation ends.
	 */
	public void jumpPoint(final Marker marker) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		Projection proj = aMap.getProjection();
		Point startPoint = proj.toScreenLocation(Constants.XIAN);
		// Screen y grows downward, so the start point is 100 px above the target, converted back
		// to a LatLng through the same projection.
		startPoint.offset(0, -100);
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		final long duration = 1500;

		final Interpolator interpolator = new BounceInterpolator();
		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				// Elapsed time is scaled into 0..1 before the bounce curve; for example, at 750 ms
				// the input is 0.5.
				float t = interpolator.getInterpolation((float) elapsed
						/ duration);
				// Linear blend between the two ends: t = 0 puts the marker at startLatLng and t =
				// 1 puts it on the target.
				double lng = t * Constants.XIAN.longitude + (1 - t)
						* startLatLng.longitude;
				double lat = t * Constants.XIAN.latitude + (1 - t)
						* startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));
				aMap.invalidate();// 刷新地图
				if (t < 1.0) {
					// 16 ms per step gives about 60 frames a second; reposting stops once the
					// curve reaches 1.0.
					handler.postDelayed(this, 16);
				}
			}
		});
	}

	/**
	 * Styles the my-location dot, registers this activity for location and marker events, and
	 * creates the geocoder. The geocoder's listener is attached later, in the first location
	 * callback.
	 */
	private void setUpMap() {

		MyLocationStyle myLocationStyle;
		myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(// 自定义定位的小蓝点
				BitmapDescriptorFactory
						.fromResource(R.drawable.location_marker));

		myLocationStyle.strokeColor(0x772D9FFD);// 设置定位信息显示周边的圆的边框颜色
		myLocationStyle.radiusFillColor(0x55ABD7FD);// 设置定位信息显示周边的圆形内的填充色
		myLocationStyle.strokeWidth(1f);// 设置定位圆圈边框宽度
		// zoomBy is relative, adding two levels to the current zoom; onGeocodeSearched later sets
		// an absolute level.
		aMap.moveCamera(CameraUpdateFactory.zoomBy(2f));
		aMap.setMyLocationStyle(myLocationStyle);

		aMap.setLocationSource(this);// 设置定位监听
		aMap.setInfoWindowAdapter(this);
		 aMap.setOnMarkerClickListener(this);// 设置点击marker事件监听器
		 aMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器

		UiSettings uisetting = aMap.getUiSettings();
		uisetting.setCompassEnabled(true);// 设置显示默认指南针

		uisetting.setMyLocationButtonEnabled(true);// 设置显示定位按钮
		uisetting.setZoomControlsEnabled(false);// 隐藏默认缩放按钮
		// With a LocationSource set, enabling my-location makes the map call activate(), which
		// starts location updates.
		aMap.setMyLocationEnabled(true);
		geocoderSearch = new GeocodeSearch(this);
	}

	/**
	 * 解析目的地地址，结果返回后在地图上添加marker
	 */
	private void addMarkersToMap() {
		// tolatlng stays null, so the click handlers show "正在解析目的地位置", until onGeocodeSearched
		// sets it to the first geocode match.
		curentPos.tolatlng=null;
		  // trip_address is kept here and set again when the geocode result arrives.
		  curentPos.toAddressName=trip_address;
		  GeocodeQuery query=new GeocodeQuery(trip_address,city);
		  // Asynchronous; the answer arrives in onGeocodeSearched, which needs the listener
		  // attached in onLocationChanged.
		  geocoderSearch.getFromLocationNameAsyn(query);
	}

	/**
	 * 对marker标注点点击响应事件
	 */
	@Override
	public boolean onMarkerClick(final Marker marker) {
		// Returning false leaves the marker click to the map's default handling, which opens the
		// info window built by getInfoWindow.
		return false;
	}

	/**
	 * 对marker弹出的infowindow点击事件响应
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Same two checks as the navigation button; the picker built here is stored in the same
		// dlg, so whichever path runs first builds it.
		if(curentPos.addressName==null||curentPos.addressName.trim().equals("")){		
			ToastUtil.show(this, "正在定位当前位置");
			}else{
				if(curentPos.tolatlng==null){
					ToastUtil.show(this, "正在解析目的地位置");
				}else{
					if(dlg!=null)					
						dlg.show();
					else dlg=PopUi.showAppInstall(MapNavigationActivity.this, rmis, new IClickItemListener() {
						
						@Override
						public void click(int position) {
							if(curentPos.addressName==null||curentPos.addressName.trim().equals("")){		
								ToastUtil.show(MapNavigationActivity.this, "正在定位当前位置");
							}
							// position indexes rmis; the dispatch below matches the navigation
							// button's type mapping.
							RouteMapInfo rmi=rmis.get(position);
							Intent intent;
							if(rmi.type==0){
								intent = new Intent(Intent.ACTION_VIEW, getTencentMapUri(curentPos));
								intent.setPackage(rmi.pkg);
							}else if(rmi.type==2||rmi.type==3){
								intent = new Intent(Intent.ACTION_VIEW, getGoogleMapUri(curentPos));
								intent.setPackage(rmi.pkg);
							}else if(rmi.type==6){
								intent = new Intent(Intent.ACTION_VIEW, getSogouMap(curentPos));
								intent.setPackage(rmi.pkg);
							} else if(rmi.type==1){
								intent = new Intent(Intent.ACTION_VIEW, getAMapUri(curentPos));
								intent.setPackage(rmi.pkg);
							}else{
								intent = new Intent(Intent.ACTION_VIEW, getCNMapUri(curentPos));
								intent.setPackage(rmi.pkg);
							}
							startActivity(intent);
						}
					});
				}
			}
	}
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Location updates stop while the screen is paused.
		deactivate();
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

	/**
	 * The plain android.location callbacks do nothing; fixes arrive through the AMapLocation
	 * overload below.
	 */
	@Override
	public void onLocationChanged(Location arg0) {
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {

	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Each fix updates the current coordinate, starts a reverse geocode for the address text,
		// and passes the fix to the map so it can draw the location dot.
		if (mListener != null && aLocation != null) {
			curentPos.latlng=new LatLng(aLocation.getLatitude(), aLocation.getLongitude());
			LatLonPoint latLonPoint = new LatLonPoint(aLocation.getLatitude(), aLocation.getLongitude());
			getAddress(latLonPoint);
			mListener.onLocationChanged(aLocation);// 显示系统小蓝点
			
		}
		// 首次定位后开始解析目的地
		if(isFirst){
			// This block is outside the null check, so the destination geocode starts on the first
			// callback even if aLocation was null.
			isFirst = false;
			 // The listener is attached before the query is sent, so the forward result reaches
			 // onGeocodeSearched.
			 geocoderSearch.setOnGeocodeSearchListener(this);
			 addMarkersToMap();
		}
		
	}
	
	/**
	 * Each call sends an asynchronous reverse-geocode request; onRegeocodeSearched writes the
	 * result into curentPos.addressName.
	 */
	public void getAddress(final LatLonPoint latLonPoint) {	
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
				GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		geocoderSearch.getFromLocationAsyn(query);// 异步逆地理编码请求

	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		// The map's listener is stored on every call, but the location manager is created only
		// when none exists.
		mListener = listener;
		if (mAMapLocationManager == null) {

			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			// Asks for fixes at most every 2000 ms and only after at least 10 m of movement, with
			// this activity as the listener.
			mAMapLocationManager.requestLocationUpdates(
					"lbs", 2000, 10, this);
			
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		mListener = null;
		if (mAMapLocationManager != null) {
			// Updates are removed before the manager is destroyed; resetting the field to null
			// lets a later activate() create a new one.
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	/**
	 * Copies the marker's title and snippet into the view; a null value becomes an empty string,
	 * so the layout's placeholder text never shows.
	 */
	public void render(Marker marker, View view) {

		String title = marker.getTitle();
		TextView titleUi = ((TextView) view.findViewById(R.id.title));
		if (title != null) {
			titleUi.setText(title);
		} else {
			titleUi.setText("");
		}
		String snippet = marker.getSnippet();
		TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
		if (snippet != null) {
			snippetUi.setText(snippet);
		} else {
			snippetUi.setText("");
		}
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Inflates a new view on every call; nothing is cached between markers.
		View infoContent = getLayoutInflater().inflate(
				R.layout.custom_info_contents, null);
		render(marker, infoContent);
		return infoContent;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View infoWindow = getLayoutInflater().inflate(
				R.layout.custom_info_window, null);

		render(marker, infoWindow);
		return infoWindow;
	}
    /**
     * Holds the navigation endpoints. The activity writes the fields directly, and the URI
     * builders read them through either the getters or the fields.
     */
    public static class DPObject{
    	LatLng latlng;
    	String addressName;
    	LatLng tolatlng;
    	String toAddressName;
		public LatLng getLatlng() {
			return latlng;
		}
		public void setLatlng(LatLng latlng) {
			this.latlng = latlng;
		}
		public String getAddressName() {
			return addressName;
		}
		public void setAddressName(String addressName) {
			this.addressName = addressName;
		}
		public LatLng getTolatlng() {
			return tolatlng;
		}
		public void setTolatlng(LatLng tolatlng) {
			this.tolatlng = tolatlng;
		}
		public String getToAddressName() {
			return toAddressName;
		}
		public void setToAddressName(String toAddressName) {
			this.toAddressName = toAddressName;
		}
    	
    	 
    }
    /**
     * Needs non-null latlng and tolatlng; the click handlers reach this only after tolatlng is
     * set. Names are appended unencoded, for example
     * "&from=A&fromcoord=34.2,108.9&to=B&tocoord=...".
     */
    public static Uri getTencentMapUri(DPObject dpObject){
    	 StringBuffer stringBuffer = new StringBuffer("sosomap://map/routeplan?type=bus");
    	 String uri;
    	uri="&from="+dpObject.getAddressName();
    	uri+="&fromcoord="+dpObject.getLatlng().latitude+","+dpObject.getLatlng().longitude;
    	uri+="&to="+dpObject.getToAddressName();
    	uri+="&tocoord="+dpObject.getTolatlng().latitude+","+dpObject.getTolatlng().longitude;
    	uri+="&referer=dianping_client";
    	return Uri.parse(stringBuffer.append(uri).toString());
    }
    /**
     * Builds a geo URI for the destination, for example "geo:34.2,108.9?q=Name", with the name
     * unencoded.
     */
    private static Uri getCNMapUri(DPObject dpObject){
    	StringBuffer stringBuffer = new StringBuffer("geo:");
		stringBuffer.append(dpObject.tolatlng.latitude);
		stringBuffer.append(",");
		stringBuffer.append(dpObject.tolatlng.longitude);
		stringBuffer.append("?q=");
		stringBuffer.append(dpObject.toAddressName);
		return Uri.parse(stringBuffer.toString());
    }
    /**
     * Builds a URI for the destination, for example "...&poiname=Name&lat=34.2&lon=108.9&dev=0",
     * with the name unencoded.
     */
    private static Uri getAMapUri(DPObject dpObject){
    	StringBuffer sb = new StringBuffer("androidamap://viewMap?sourceApplication=cc");
    	sb.append("&poiname=");
    	 sb.append(dpObject.toAddressName);
    	 sb.append("&");
    	 sb.append("lat="); 
    	 sb.append(dpObject.tolatlng.latitude);
    	 sb.append("&");
    	 sb.append("lon=");
    	 sb.append(dpObject.tolatlng.longitude);
    	 sb.append("&");
    	 sb.append("dev=0");
		return Uri.parse(sb.toString());
    }
    /**
     * Same format as getCNMapUri, a geo URI at tolatlng labelled with the destination name.
     */
    private static Uri getSogouMap(DPObject dpObject){
    	StringBuffer stringBuffer = new StringBuffer("geo:");
		stringBuffer.append(dpObject.tolatlng.latitude);
		stringBuffer.append(",");
		stringBuffer.append(dpObject.tolatlng.longitude);
		stringBuffer.append("?q=");
		stringBuffer.append(dpObject.toAddressName);
		return Uri.parse(stringBuffer.toString());

    }
    /**
     * The coordinates come from latlng; the label is the URL-encoded destination name in
     * parentheses, followed by the same coordinates.
     */
    private static Uri getGoogleMapUri(DPObject dpObject){
    	// Rounds to at most six decimals and drops trailing zeros: 34.1234567 becomes "34.123457"
    	// and 108.94 stays "108.94".
    	DecimalFormat df = new DecimalFormat("###.######");
		StringBuffer stringBuffer = new StringBuffer("geo:");
		stringBuffer.append(df.format(dpObject.latlng.latitude));
		stringBuffer.append(',');
		stringBuffer.append(df.format(dpObject.latlng.longitude));
		// Every Java runtime supports UTF-8, so this catch is not reached in practice; if it were,
		// the URI would end after "?q=(".
		try {
			stringBuffer.append("?q=(");
			stringBuffer.append(URLEncoder.encode(dpObject.toAddressName,"UTF-8"));
			stringBuffer.append(")");
			stringBuffer.append(df.format(dpObject.latlng.latitude));
			stringBuffer.append(',');
			stringBuffer.append(df.format(dpObject.latlng.longitude));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return Uri.parse(stringBuffer.toString());

    }
    /**
     * Variant of getGoogleMapUri that puts the raw destination name after "?q=" instead of an
     * encoded label.
     */
    private static Uri getGoogleMapUribak(DPObject dpObject){
    	DecimalFormat df = new DecimalFormat("###.######");
		StringBuffer stringBuffer = new StringBuffer("geo:");
		stringBuffer.append(df.format(dpObject.latlng.latitude));
		stringBuffer.append(',');
		stringBuffer.append(df.format(dpObject.latlng.longitude));
		stringBuffer.append("?q=");
		stringBuffer.append(dpObject.toAddressName);
		return Uri.parse(stringBuffer.toString());

    }
    /**
     * type selects the URI builder in the click handlers, and pkg is used both for the install
     * check and for setPackage on the intent.
     */
    public static class RouteMapInfo{
    	public RouteMapInfo() {
		}
    	public RouteMapInfo(String name) {
    		this.name=name;
		}
    	public int type; 
    	public String name;
		public String pkg;
    	public Drawable icon;
		public String version;
		public boolean installed;  
    	
    }
    
    
    /**
     * A non-cancelable spinner, so it stays on screen until dismissDialog is called.
     */
    public void showDialog() {
        if (progDialog != null){	
        	progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setIndeterminate(false);
            progDialog.setCancelable(false);
            progDialog.setMessage("正在获取地址");
        	progDialog.show();
        }
    }

    /**
     * 隐藏进度条对话框
     */
    public void dismissDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

	/**
	 * One entry per type 0..7, and each entry's index equals its type.
	 */
	private static RouteMapInfo[] SRouteMapInfo = new RouteMapInfo[8];

	static {
		RouteMapInfo rmi0 = new RouteMapInfo();
		rmi0.type = 0;
		rmi0.name = "腾讯地图";
		rmi0.pkg = "com.tencent.map";
		SRouteMapInfo[0] = rmi0;

		RouteMapInfo rmi1 = new RouteMapInfo();
		rmi1.type = 1;
		rmi1.name = "高德地图";
		rmi1.pkg = "com.autonavi.minimap";
		SRouteMapInfo[1] = rmi1;

		RouteMapInfo rmi2 = new RouteMapInfo();
		rmi2.type = 2;
		rmi2.name = "谷歌地图";
		rmi2.pkg = "com.google.android.apps.maps";
		SRouteMapInfo[2] = rmi2;

		RouteMapInfo rmi3 = new RouteMapInfo();
		rmi3.type = 3;
		rmi3.name = "谷歌地图 (Brut)";
		rmi3.pkg = "brut.googlemaps";
		SRouteMapInfo[3] = rmi3;

		RouteMapInfo rmi4 = new RouteMapInfo();
		rmi4.type = 4;
		rmi4.name = "百度地图";
		rmi4.pkg = "com.baidu.BaiduMap";
		SRouteMapInfo[4] = rmi4;

		RouteMapInfo rmi5 = new RouteMapInfo();
		rmi5.type = 5;
		rmi5.name = "图吧地图";
		rmi5.pkg = "com.mapbar.android.mapbarmap";
		SRouteMapInfo[5] = rmi5;

		RouteMapInfo rmi6 = new RouteMapInfo();
		rmi6.type = 6;
		rmi6.name = "搜狗地图";
		rmi6.pkg = "com.sogou.map.android.maps";
		SRouteMapInfo[6] = rmi6;

		RouteMapInfo rmi7 = new RouteMapInfo();
		rmi7.type = 7;
		rmi7.name = "百度地图三星";
		rmi7.pkg = "com.baidu.BaiduMap.samsung";
		SRouteMapInfo[7] = rmi7;
	}

	/**
	 * Probes each package in table order; getPackageInfo throws for a package that is missing, so
	 * that entry is skipped. With only types 1 and 6 installed, the list is [1, 6] and picker
	 * position 1 means type 6.
	 */
	public static ArrayList<RouteMapInfo> getSupportedRouteMaps(Context context) {
		ArrayList<RouteMapInfo> list = new ArrayList<RouteMapInfo>();
		PackageManager pm = context.getPackageManager();
		for(RouteMapInfo rmi:SRouteMapInfo){
			try {
				PackageInfo pi = pm.getPackageInfo(rmi.pkg,0);
				if( pi!=null ){
					list.add( rmi );
				}
			} catch (Exception e) {
			}
		}
		return list;
	}

	/**
	 * Filled once in onCreate; both picker paths index into it.
	 */
	ArrayList<RouteMapInfo> rmis ;

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		// rCode 0 means success, 27 a network error and 32 a key error; any other code is appended
		// to the generic error text.
		if (rCode == 0) {
			if (result != null && result.getGeocodeAddressList() != null
					&& result.getGeocodeAddressList().size() > 0) {
				// Only the first match is used, even if the geocoder returns several.
				GeocodeAddress address = result.getGeocodeAddressList().get(0);
				LatLng destionLatLng=AMapUtil.convertToLatLng(address.getLatLonPoint());
                 // Setting tolatlng unblocks both navigation paths.
                 curentPos.tolatlng=destionLatLng;
				 curentPos.toAddressName=trip_address;
				// Anchored at the marker's center and titled with the trip address; clicking its
				// info window starts navigation.
				aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
						.position(destionLatLng).title(trip_address)
						.draggable(false));
				// Centers on the destination first, then sets an absolute zoom of 16.
				aMap.moveCamera(CameraUpdateFactory
						.newLatLng(destionLatLng));
				aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
			} else {
				ToastUtil.show(MapNavigationActivity.this, R.string.no_result);
			}
		} else if (rCode == 27) {
			ToastUtil.show(MapNavigationActivity.this, R.string.error_network);
		} else if (rCode == 32) {
			ToastUtil.show(MapNavigationActivity.this, R.string.error_key);
		} else {
			ToastUtil.show(MapNavigationActivity.this, getString(R.string.error_other)
					+ rCode);
		}
		
	}
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				// On success the formatted address unblocks navigation and is shown under the map;
				// each later fix replaces it.
				if (curentPos != null) {
					curentPos.addressName= result.getRegeocodeAddress()
							.getFormatAddress();
					tv_curent_pos.setText(curentPos.addressName);

				}
				
			} else {
				ToastUtil.show(MapNavigationActivity.this, R.string.no_result);
			}
		} else if (rCode == 27) {
			ToastUtil.show(MapNavigationActivity.this, R.string.error_network);
		} else if (rCode == 32) {
			ToastUtil.show(MapNavigationActivity.this, R.string.error_key);
		} else {
			ToastUtil.show(MapNavigationActivity.this, getString(R.string.error_other)
					+ rCode);
		}
	}
}
