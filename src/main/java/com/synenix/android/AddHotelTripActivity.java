/*
 * Lets the user create a new hotel stay or edit an existing one, then sends it to the server as an
 * event of type 3. The launching intent decides the mode: a parcelable "event" extra prefills the
 * form and switches to update, otherwise default dates are filled in for a new stay. Check-in and
 * check-out are kept as 10-digit second-precision timestamp strings in liveInTime and liveOutTime,
 * and the date pickers and the submit path all read and write those fields. Hotel, remark, city
 * and area choices come back through onActivityResult or through async HTTP handlers that open
 * list screens. An optional one-shot network location fix feeds the hotel search.
 */
package com.synenix.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synenix.android.data.Area;
import com.synenix.android.data.City;
import com.synenix.android.data.Hotel;
import com.synenix.android.data.HotelTripType;
import com.synenix.android.data.util.AreaDbAdapter;
import com.synenix.android.data.util.CityDbAdapter;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.ui.PopUi;
import com.synenix.android.ui.PopUi.INotNotifyListener;
import com.synenix.android.ui.TimeUiSelect;
import com.synenix.android.ui.TimeUiSelect.IYMDHMCallback;
import com.synenix.android.util.LocalHelper;
import com.synenix.android.util.TextUtil;
import com.synenix.android.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddHotelTripActivity extends BaseActivity  implements LocationListener{
	
	/**
	 * Tapping this layout opens an external booking page in the browser.
	 */
	LinearLayout buy_hotel;
	/**
	 * Row holding the hotel address; made visible only once a hotel has been picked from search.
	 */
	LinearLayout addressLayout;
	private TextView tvLiveInTime,tvOutTime;
	private TextView remark;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult acts only on SELECT_HOTEL
	 * and ADD_REMARK.
	 */
	public static final int REQUEST_CODE_SELECT_AIR = 17;
	public static final int REQUEST_CODE_SELECT_CITY = 18;
	public static final int REQUEST_CODE_SELECT_AREA= 19;
	public static final int REQUEST_CODE_SELECT_HOTEL = 20;
	public static final int REQUEST_CODE_ADD_REMARK = 21;
	private Button btnScan; 
	private ImageButton ibBack;
	private ImageButton ibRight;
	/**
	 * Declared as a TextView because a tap opens hotel search rather than taking typed input.
	 */
	private TextView etHotelName;
	private EditText etHotelAddress;
	String eventId;
	/**
	 * Trip passed in for editing; set only in update mode, so code that reads it must run only
	 * when isUpdate is true.
	 */
	private HotelTripType hty;
	String hotelName;
	String remark_text;
	String hotelAddress;
	/**
	 * Empty until set; sent as-is as the city_id and area_id filters of the area and hotel
	 * searches.
	 */
	String cityId="";
	String area_id="";
	/**
	 * Coordinates sent with the event as "latitude  longitude" with two spaces between them, taken
	 * from the chosen hotel or from the edited trip.
	 */
	String latlng="";
	/**
	 * Timestamps in seconds, e.g. "1700086400"; checkDataInput rejects the form while either is
	 * empty.
	 */
	String liveInTime="";
	String liveOutTime="";
	/**
	 * Last known position as latitude, separator resource, longitude; used as the location filter
	 * of hotel search.
	 */
	String locationStr="";
	 private LocationManager locationManager;
     private ProgressDialog locDialog;
	 /**
	  * Lets onLocationChanged act only on the first fix after getlatlng; set back to true on each
	  * getlatlng call.
	  */
	 boolean locatEnable=true;
	 /**
	  * True when editing an existing event; chooses between updateHotel and publicHotel on submit.
	  */
	 boolean isUpdate=false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Cancelled or failed child screens return another result code, so their data is never
		// read here.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == REQUEST_CODE_SELECT_HOTEL){
				// The hotel search screen returns a Hotel parcelable under "hotel"; its name,
				// address and coordinates fill the form.
				Hotel h=data.getExtras().getParcelable("hotel");
				etHotelName.setText(h.getName());
				addressLayout.setVisibility(View.VISIBLE);
				etHotelAddress.setText(h.getAddresss());
				// Uses the same two-space "lat  lng" format as the update path in onCreate, so
				// latlng is sent in one shape either way.
				latlng=h.getLatitude()+"  "+h.getLongitude();
			}
			else if(requestCode == REQUEST_CODE_ADD_REMARK){
				// RemarkActivity returns the edited text under "remark", which replaces the shown
				// remark.
				String remarkDetil=data.getExtras().getString("remark");
				remark.setText(remarkDetil);
			}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@SuppressLint("WrongViewCast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of the layout inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_hotel);
		
		
		
		btnScan=(Button) findViewById(R.id.btn_scan);
		addressLayout=(LinearLayout) findViewById(R.id.et_address_ll);
		ibRight=(ImageButton) findViewById(R.id.btn_right);
		ibBack=(ImageButton) findViewById(R.id.btn_back);
		buy_hotel=(LinearLayout) findViewById(R.id.buy_hotel);
		tvLiveInTime=(TextView) findViewById(R.id.tv_live_time);
		tvOutTime=(TextView) findViewById(R.id.tv_out_time);
		etHotelName=(TextView) findViewById(R.id.et_hotel_name);
		etHotelAddress=(EditText) findViewById(R.id.et_hotel_address);
		remark=(TextView) findViewById(R.id.remark);
		
		// Any extras at all select update mode, so a caller creating a new stay must start this
		// activity with no extras.
		Bundle bundler=getIntent().getExtras();
		if(bundler!=null){
			// Any exception while reading the passed trip is caught and ignored, leaving whatever
			// fields had already been set.
			try{
			isUpdate=true;
			 hty=bundler.getParcelable("event");
			 liveInTime=hty.getTime_start();
			 liveOutTime=hty.getTime_end();
			 hotelName=hty.getHotel_name();
			 remark_text=hty.getRemark();
			
			
			hotelAddress=hty.getAddress_to_name();
			eventId=hty.getEvent_id();
			etHotelAddress.setText(hotelAddress);
			etHotelAddress.setVisibility(View.VISIBLE);
			latlng=hty.getAddress_to_latitude()+"  "+hty.getAddress_to_longitude();
			
			// Formats the stored second timestamps for display; the raw values stay in liveInTime
			// and liveOutTime for submission.
			String startTime=TextUtil.ConvertMonthDayHMItem2(liveInTime);;
			String endTime=TextUtil.ConvertMonthDayHMItem2(liveOutTime);;
			
			tvLiveInTime.setText(startTime);
			tvOutTime.setText(endTime);

			etHotelName.setText(hotelName);
			remark.setText(remark_text);
			}catch (Exception e) {
				
			}
		}
		else{
			isUpdate=false;
			// New trips get default check-in and check-out dates instead of empty fields.
			initHotel();
		}
			 	
			remark.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(AddHotelTripActivity.this,RemarkActivity.class);
						// Passes the current remark so the remark screen opens with the existing
						// text.
						intent.putExtra("remark", remark.getText());
						startActivityForResult(intent, REQUEST_CODE_ADD_REMARK);
						overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
					}
				});
		
	
		// 住宿开始时间选择
		tvLiveInTime.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Opens the picker at the current check-in; the chosen time is cut to its first 10
				// digits, giving seconds.
				TimeUiSelect.showSelectYMDHM(AddHotelTripActivity.this,liveInTime,new IYMDHMCallback() {
					@Override
					public void getTimeStack(String time) {
							tvLiveInTime.setText(TextUtil.ConvertMonthDayHMItem(time.substring(0, 10)));
							liveInTime=time.substring(0, 10);
							// Check-out is moved to one day after the new check-in: "1700000000"
							// plus "111" is 1700000000111 ms, adding 86400000 gives 1700086400111,
							// and the first ten digits "1700086400" are the next day in seconds.
							String inMillis=time.substring(0, 10)+"111";
							Long outMillis=Long.parseLong(inMillis)+(1000*60*60*24);
							String outTime=String.valueOf(outMillis).substring(0, 10);
							tvOutTime.setText(TextUtil.ConvertMonthDayHMItem(outTime));
							liveOutTime=outTime;
					}
				});
			}
		});
		
		// 住宿结束时间选择
		tvOutTime.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Changing check-out alone never touches check-in, so check-out can be set before
				// check-in.
				TimeUiSelect.showSelectYMDHM(AddHotelTripActivity.this,liveOutTime ,new IYMDHMCallback() {
					@Override
					public void getTimeStack(String time) {

							tvOutTime.setText(TextUtil.ConvertMonthDayHMItem(time.substring(0, 10)));
							liveOutTime=time.substring(0, 10);
					}
				});
			}
		});
		
		// 酒店名字搜索
		etHotelName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			
				// Opens hotel search with no hotel list; the chosen hotel returns through
				// onActivityResult under REQUEST_CODE_SELECT_HOTEL.
				Intent intent = new Intent(AddHotelTripActivity.this,HotelAddressSearchActivity.class); 
				startActivityForResult(intent, REQUEST_CODE_SELECT_HOTEL);
				overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
				
			}
		
		});
		
		ibBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The exit animation is set after finish so this screen slides down as it closes.
				finish();
				overridePendingTransition(R.anim.null_anim,R.anim.push_down_out);
			}
		});
		ibRight.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing is sent until checkDataInput passes; it shows its own message for the
				// first missing field.
				if(checkDataInput()){
					if(isUpdate){
						// When the trip has members the user is asked whether to notify them; with
						// none, the update goes out at once with dont_notify set.
						if(hty.getMembers().size()!=0){
							PopUi.showNotNotify(AddHotelTripActivity.this, notifyListener);
						}
						else{
							updateHotel(etHotelName.getText().toString().trim(), etHotelAddress.getText().toString().trim(), liveInTime , liveOutTime, latlng, remark.getText().toString(), "notify");
						}
					}
					else
						publicHotel(etHotelName.getText().toString().trim(), etHotelAddress.getText().toString().trim(), liveInTime , liveOutTime, latlng, remark.getText().toString());
				}
			}
		});
		//购买酒店
		buy_hotel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Builds the booking page address with type 3 and the application session id, and
				// lets the system pick a browser.
				Uri uri = Uri.parse("https://api.travel.example/index.php?m=Api&c=Distribution&a=jumpPage&type="+3+"&ssid="+((WithTripApplication)getApplication()).getSSID());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		
		// Loads any saved position so hotel search has a location even if no new fix is taken.
		getNearLoc();
	
	}
	
	/**
	 * Defaults check-in to now plus one day and check-out to one day after that, both cut to
	 * 10-digit seconds: 1700000000000 ms becomes check-in "1700086400" and check-out "1700172800".
	 */
	public void initHotel(){
		 long current=System.currentTimeMillis();
	     long inMillis=current+(1000*60*60*24);

			String text=String.valueOf(inMillis).substring(0, 10);
					
			tvLiveInTime.setText(TextUtil.ConvertMonthDayHMItem2(text));
			liveInTime=text;
			
			String text2=String.valueOf(inMillis+(1000*60*60*24)).substring(0, 10);
			tvOutTime.setText(TextUtil.ConvertMonthDayHMItem2(text2));
			liveOutTime=text2;
	}
	
	/**
	 * Answer to the notify prompt: yes sends the update with no dont_notify parameter, no sends it
	 * with dont_notify="notify".
	 */
	INotNotifyListener notifyListener=new INotNotifyListener() {
		
		@Override
		public void notifyYes() {
			updateHotel(etHotelName.getText().toString().trim(), etHotelAddress.getText().toString().trim(), liveInTime , liveOutTime, latlng, remark.getText().toString(), null);
		}
		
		@Override
		public void notifyNo() {
			updateHotel(etHotelName.getText().toString().trim(), etHotelAddress.getText().toString().trim(), liveInTime , liveOutTime, latlng, remark.getText().toString(), "notify");
		}
	};
	
	/**
	 * Reads the position saved by onLocationChanged; an empty stored value leaves locationStr
	 * unchanged.
	 */
	public void getNearLoc(){
		String loc=LocalHelper.getDataByKey(AddHotelTripActivity.this, "loc_lat_lng");
		if(!loc.trim().equals(""))
			locationStr=loc;
	}
	
	/**
	 * Starts a one-shot network location request behind a blocking progress dialog; the first fix,
	 * cached or live, triggers a hotel search.
	 */
	public void getlatlng(){
    	locatEnable=true;
       // The dialog is built once and reused; it cannot be dismissed by back, only by its cancel
       // button.
       if(locDialog==null){
    	   locDialog=new ProgressDialog(AddHotelTripActivity.this);
    	   locDialog.setMessage(getResources().getString(R.string.add_hotel_trip_dw));
    	   locDialog.setCancelable(false);
    	   // 取消定位后用已知位置搜索
    	   locDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.add_hotel_trip_qxdw), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling stops updates and clears the manager so the next call asks again,
					// then searches with the last saved position.
					locDialog.dismiss();
					if(locationManager!=null)
						locationManager.removeUpdates(AddHotelTripActivity.this);
					locationManager=null;
					searchHotel(etHotelName.getText().toString().trim(), locationStr);
				}
			});
       }
       locDialog.show();

       // A manager that is still set means a request is already running, so only the dialog is
       // shown again.
       if(locationManager==null){
	       locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
			if(locationManager.getProvider( LocationManager.NETWORK_PROVIDER)!=null){
	        // Asks for network updates every second with no minimum distance; each fix arrives in
	        // onLocationChanged.
	        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
	           Location location=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	           // A cached fix starts the search at once without waiting for onLocationChanged.
	           if(location!=null){
	        	   locationStr=location.getLatitude()+getResources().getString(R.string.add_activity_dh)+location.getLongitude();
	        	   searchHotel(etHotelName.getText().toString().trim(), locationStr);
	           }
	         }        
			else{
				// Without a network provider there can be no fix, so the dialog closes and the
				// user is asked to turn on Wi-Fi.
				locDialog.dismiss();
				Toast.makeText(AddHotelTripActivity.this, getResources().getString(R.string.add_hotel_trip_kqwifi), Toast.LENGTH_SHORT).show();
			}

    		 
    	}
    }
	
	/**
	 * Checks check-in, check-out, address and name in that order and shows a message only for the
	 * first empty one; returns true only when all four are filled.
	 */
	public boolean checkDataInput(){
		boolean isCheck=false;
		if(liveInTime.equals(""))
			MessageShow.showToast(getResources().getString(R.string.add_hotel_trip_in), AddHotelTripActivity.this);
		else if(liveOutTime.equals(""))
			MessageShow.showToast(getResources().getString(R.string.add_hotel_trip_out), AddHotelTripActivity.this);
		else if(etHotelAddress.getText().toString().trim().equals(""))
			MessageShow.showToast(getResources().getString(R.string.add_hotel_trip_dz), AddHotelTripActivity.this);
		else if(etHotelName.getText().toString().trim().equals(""))
			MessageShow.showToast(getResources().getString(R.string.add_hotel_trip_name), AddHotelTripActivity.this);
		else
			isCheck=true;
		return isCheck;
		
	}
	

	// 开始搜索城市信息
	public void startSearch(){	
		// Sends the stored city_ver so the server can report whether the city list has changed.
		HashMap<String, String> param=new HashMap<String,String>();
		param.put("location", "");
		param.put("city_ver", LocalHelper.getDataByKey(AddHotelTripActivity.this, "city_ver"));
		param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
		showDialogMessage(getResources().getString(R.string.busy_loading_data));
		HttpUtil.get("https://api.travel.example/Hotel/city", new RequestParams(param), new AsyncHttpResponseHandler(){
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				
				String result=new String(responseBody);
				
				ArrayList<City> cities=new ArrayList<City>();
				
				try{
					JSONObject objdata=new JSONObject(result);
					// The server's city_ver is compared with the stored one: on a mismatch the
					// local city table is cleared and refilled, and otherwise the cached table is
					// used without parsing the list.
					int state=Integer.parseInt(objdata.get("state").toString());
					String cityver=objdata.get("city_ver").toString();
					
					CityDbAdapter citydbAdapter=new CityDbAdapter(AddHotelTripActivity.this);
					if(!LocalHelper.getDataByKey(AddHotelTripActivity.this, "city_ver").equals(cityver)){
						// The new version is saved before the table is refilled, so a parse
						// failure part way leaves a partial table tagged as current.
						LocalHelper.SaveLocal(AddHotelTripActivity.this, "city_ver", cityver);
						citydbAdapter.clearAll();
						
						// A non-zero state still clears the table, so the city list opens empty.
						if(state==0){						
							JSONArray jsarr=objdata.getJSONArray("cities");
							for (int i = 0; i < jsarr.length(); i++) {
								JSONObject jsACity=jsarr.getJSONObject(i);
								
								City acity=new City();
								acity.setCityId(jsACity.get("city_id").toString());
								acity.setName(jsACity.get("name").toString());
								acity.setSelected(jsACity.get("selected").toString());
								acity.setInitial(jsACity.get("initial").toString());
								citydbAdapter.saveCity(acity);
							}
						}
						// Both branches open the city list from the database, so the screen always
						// shows what is stored locally.
						cities.addAll(citydbAdapter.getAllCity());
						citydbAdapter.close();
						AddHotelTripActivity.this.dimissDialog();
						
						Intent intent = new Intent(AddHotelTripActivity.this,CityListActivity.class);
						intent.putParcelableArrayListExtra("cities", cities);
						startActivityForResult(intent, REQUEST_CODE_SELECT_CITY);
						overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
					}
					else{
						cities.addAll(citydbAdapter.getAllCity());
						citydbAdapter.close();
						AddHotelTripActivity.this.dimissDialog();
						
						Intent intent = new Intent(AddHotelTripActivity.this,CityListActivity.class);
						intent.putParcelableArrayListExtra("cities", cities);
						startActivityForResult(intent, REQUEST_CODE_SELECT_CITY);
						overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
					}
					
					
					
				}catch (JSONException e) {
					// A malformed response shows the parser message and closes the loading dialog
					// without opening the list.
					MessageShow.show(e.getMessage(), AddHotelTripActivity.this);
					AddHotelTripActivity.this.dimissDialog();
				}
			
				MessageShow.show(result, AddHotelTripActivity.this);
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody,Throwable error) {
				
				// On a failed request the dialog is closed and any error body is shown as text.
				AddHotelTripActivity.this.dimissDialog();
				if(responseBody!=null){
					String result=new String(responseBody);
					
					MessageShow.show(result, AddHotelTripActivity.this);
				}
			}
		});
	
	}
	
	
	// 开始搜索地点信息
		public void startArea(){	
			// Fetches areas of the current cityId with the same version check as startSearch,
			// keyed on the stored area_ver.
			HashMap<String, String> param=new HashMap<String,String>();
			param.put("city_id", cityId);
			param.put("area_ver", LocalHelper.getDataByKey(AddHotelTripActivity.this, "area_ver"));
			param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
			showDialogMessage(getResources().getString(R.string.busy_loading_data));
			HttpUtil.get("https://api.travel.example/Hotel/area", new RequestParams(param), new AsyncHttpResponseHandler(){
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					
					String result=new String(responseBody);
					
					ArrayList<Area> areas=new ArrayList<Area>();
					
					try{
						JSONObject objdata=new JSONObject(result);
						int state=Integer.parseInt(objdata.get("state").toString());
						String areaVer=objdata.get("area_ver").toString();
						
						AreaDbAdapter areaDbAdapter=new AreaDbAdapter(AddHotelTripActivity.this);
						 // A changed area_ver clears the local area table and saves the new
						 // version before refilling it from the response.
						 if(!LocalHelper.getDataByKey(AddHotelTripActivity.this, "area_ver").equals(areaVer)){
							 areaDbAdapter.clearAll();
							 LocalHelper.SaveLocal(AddHotelTripActivity.this, "area_ver", areaVer);
							 
							 if(state==0){						
								 JSONArray jsarr=objdata.getJSONArray("areas");
								 for (int i = 0; i < jsarr.length(); i++) {
									 JSONObject jsACity=jsarr.getJSONObject(i);
									 Area aArea=new Area();
									 aArea.setArea_id(jsACity.get("area_id").toString());
									 aArea.setInitial(jsACity.get("initial").toString());
									 aArea.setName(jsACity.get("name").toString());
									 areaDbAdapter.saveArea(aArea);
								 }
							
							}
							 // The area list screen is always filled from the local table,
							 // whichever branch ran.
							 areas.addAll(areaDbAdapter.getAllAreas());
							 areaDbAdapter.close();
							 AddHotelTripActivity.this.dimissDialog();
							
							Intent intent = new Intent(AddHotelTripActivity.this,AreaListActivity.class);
							intent.putParcelableArrayListExtra("areas", areas);
							startActivityForResult(intent, REQUEST_CODE_SELECT_AREA);
							overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
						 }
						 else{
								areas.addAll(areaDbAdapter.getAllAreas());
								areaDbAdapter.close();
								AddHotelTripActivity.this.dimissDialog();
								
								Intent intent = new Intent(AddHotelTripActivity.this,AreaListActivity.class);
								intent.putParcelableArrayListExtra("areas", areas);
								startActivityForResult(intent, REQUEST_CODE_SELECT_AREA);
								overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
							}

					}catch (JSONException e) {
						MessageShow.show(e.getMessage(), AddHotelTripActivity.this);
						AddHotelTripActivity.this.dimissDialog();
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,	byte[] responseBody,Throwable error) {
					
					AddHotelTripActivity.this.dimissDialog();
					if(responseBody!=null){
						String result=new String(responseBody);
						
						MessageShow.show(result, AddHotelTripActivity.this);
					}
				}
			});
		
		}
		
		// 开始搜索酒店信息
		public void searchHotel(String name,String latlng){	
			// Searches hotels filtered by city, area, name and a "lat,lng"-style position; results
			// open the hotel search screen.
			HashMap<String, String> param=new HashMap<String,String>();
			param.put("city_id", cityId);
			param.put("area_id", area_id);
			param.put("ssid", ((WithTripApplication)getApplication()).getSSID());	
			param.put("hotel_name", name);		
			param.put("location",latlng);		
			
			showDialogMessage(getResources().getString(R.string.busy_loading_data));
			HttpUtil.get("https://api.travel.example/Hotel/searchAd", new RequestParams(param), new AsyncHttpResponseHandler(){
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					
					String result=new String(responseBody);
					
					try{
						JSONObject objdata=new JSONObject(result);
						
						// The state value is parsed but not checked, so only a missing or
						// non-numeric state stops the search here.
						Integer.parseInt(objdata.get("state").toString());
						
						// Each hotel needs name, pic, address, latitude and longitude; one missing
						// key throws and no screen opens.
						JSONArray jsarr=objdata.getJSONArray("hotels");
						ArrayList<Hotel> hotels=new ArrayList<Hotel>();
						for (int i = 0; i < jsarr.length(); i++) {
							Hotel h=new Hotel();
							JSONObject obj=jsarr.getJSONObject(i);
							h.setName(obj.get("name").toString());
							h.setPic(obj.get("pic").toString());
							h.setAddresss(obj.get("address").toString());
							h.setLatitude(obj.get("latitude").toString());
							h.setLongitude(obj.get("longitude").toString());
							hotels.add(h);
						}
						
						AddHotelTripActivity.this.dimissDialog();
					
						// Hands the results to the search screen, whose chosen hotel returns under
						// REQUEST_CODE_SELECT_HOTEL.
						Intent intent = new Intent(AddHotelTripActivity.this,HotelAddressSearchActivity.class);
						intent.putParcelableArrayListExtra("hotels", hotels);
						startActivityForResult(intent, REQUEST_CODE_SELECT_HOTEL);
						overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
						
						
					}catch (JSONException e) {
						MessageShow.show(e.getMessage(), AddHotelTripActivity.this);
						AddHotelTripActivity.this.dimissDialog();
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,	byte[] responseBody,Throwable error) {
					
					AddHotelTripActivity.this.dimissDialog();
					if(responseBody!=null){
						String result=new String(responseBody);
						
						MessageShow.show(result, AddHotelTripActivity.this);
					}
				}
			});
		
		}
	
	
	 /**
	  * Creates a new hotel event from the form; on success it broadcasts a refresh, hides the
	  * keyboard and closes the screen.
	  */
	 public void publicHotel(String hotel_name,String address_to,String start_time,String end_time,String latlng,String memo){
		 
		 HashMap<String, String> param=new HashMap<String,String>();
			param.put("hotel_name", hotel_name);
			param.put("address_to", address_to);
			param.put("start_time",start_time);
			param.put("end_time", end_time);
			param.put("memo", memo);
			param.put("latlng", latlng);
			// Type 3 marks the event as a hotel stay, and updateHotel sends the same value.
			param.put("type", 3+"");
			param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
			
			showDialogMessage(getResources().getString(R.string.busy_create_trip));
			HttpUtil.get("https://api.travel.example/Event/add", new RequestParams(param), new AsyncHttpResponseHandler(){
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					
					String result=new String(responseBody);
					// The loading dialog closes before parsing, so it is gone whichever way the
					// response turns out.
					AddHotelTripActivity.this.dimissDialog();
					try {
						JSONObject objdata=new JSONObject(result);
						int state=Integer.parseInt(objdata.get("state").toString());
						// State 0 is success; any other state shows the server's error text and
						// keeps the form open.
						if(state==0){
							ToastUtil.show(AddHotelTripActivity.this, getResources().getString(R.string.add_activiti_xc));
							JSONObject oneEvent=objdata.getJSONObject("event");
							HotelTripType aHotelTrip=new HotelTripType();
							aHotelTrip.setName(oneEvent.get("name").toString());
							aHotelTrip.setType(3+"");
							aHotelTrip.setEvent_id(oneEvent.get("event_id").toString());
							aHotelTrip.setTime_start(oneEvent.get("time_start").toString());
							aHotelTrip.setTime_end(oneEvent.get("time_end").toString());
							aHotelTrip.setUpdate_time(oneEvent.get("update_time").toString());
							aHotelTrip.setIs_delete(oneEvent.get("is_delete").toString());
							aHotelTrip.setParent_id(oneEvent.get("parent_id").toString());
							aHotelTrip.setHas_accepted(oneEvent.get("has_accepted").toString());
							aHotelTrip.setRemark(oneEvent.get("memo").toString());
							aHotelTrip.setHotel_name(oneEvent.getJSONObject("hotel").get("name").toString());
							
							JSONObject objAddressTo=oneEvent.getJSONObject("address_to");
							aHotelTrip.setAddress_to_city(objAddressTo.get("city").toString());
							aHotelTrip.setAddress_to_latitude(objAddressTo.get("latitude").toString());
							aHotelTrip.setAddress_to_longitude(objAddressTo.get("longitude").toString());
							aHotelTrip.setAddress_to_name(objAddressTo.get("name").toString());
							
							// Broadcasts the app refresh action so other screens reload their
							// trips after the change.
							Intent i=new Intent();
							i.setAction("com.synenix.synbroadcast");
							sendBroadcast(i);
							
							// The keyboard is hidden only if a view has focus, since the window
							// token comes from that view.
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							if(AddHotelTripActivity.this.getCurrentFocus()!=null)
								imm.hideSoftInputFromWindow(AddHotelTripActivity.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
							finish();
							overridePendingTransition(R.anim.null_anim,R.anim.push_down_out);
							
						}else {
							
							MessageShow.showToast(objdata.get("error").toString(), AddHotelTripActivity.this);
						}
					} catch (JSONException e) {
						MessageShow.show(e.getMessage(), AddHotelTripActivity.this);
						ToastUtil.show(AddHotelTripActivity.this, getResources().getString(R.string.add_activiti_sb));
					}
					
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,	byte[] responseBody,Throwable error) {
					AddHotelTripActivity.this.dimissDialog();
					if(responseBody!=null){
						String result=new String(responseBody);
						MessageShow.show(result, AddHotelTripActivity.this);
					}
					// A failed request always shows the save-failed message, after any error body.
					ToastUtil.show(AddHotelTripActivity.this, getResources().getString(R.string.add_activiti_sb));
				}
			});
		 
	 }
	 
	 
	 /**
	  * Updates the event with eventId using the form values; a null notify leaves out dont_notify,
	  * any other value is sent as dont_notify.
	  */
	 public void updateHotel(String hotel_name,String address_to,String start_time,String end_time,String latlng,String memo,String notify){
		 
		 HashMap<String, String> param=new HashMap<String,String>();
		 if(notify!=null)
		    param.put("dont_notify", notify);
			param.put("hotel_name", hotel_name);
			// eventId comes only from the edited trip, so this is valid only in update mode.
			param.put("event_id", eventId);
			param.put("address_to", address_to);
			param.put("start_time",start_time);
			param.put("end_time", end_time);
			param.put("memo", memo);
			param.put("latlng", latlng);
			param.put("type", 3+"");
			param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
			
			showDialogMessage(getResources().getString(R.string.busy_create_trip));
			// Handles the response like publicHotel, but uses the edit-failed message on error.
			HttpUtil.get("https://api.travel.example/Event/update", new RequestParams(param), new AsyncHttpResponseHandler(){
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					
					String result=new String(responseBody);
					AddHotelTripActivity.this.dimissDialog();
					try {
						JSONObject objdata=new JSONObject(result);
						int state=Integer.parseInt(objdata.get("state").toString());
						if(state==0){
							ToastUtil.show(AddHotelTripActivity.this, getResources().getString(R.string.add_activiti_xc));
							JSONObject oneEvent=objdata.getJSONObject("event");
							HotelTripType aHotelTrip=new HotelTripType();
							aHotelTrip.setName(oneEvent.get("name").toString());
							aHotelTrip.setType(3+"");
							aHotelTrip.setEvent_id(oneEvent.get("event_id").toString());
							aHotelTrip.setTime_start(oneEvent.get("time_start").toString());
							aHotelTrip.setTime_end(oneEvent.get("time_end").toString());
							aHotelTrip.setUpdate_time(oneEvent.get("update_time").toString());
							aHotelTrip.setIs_delete(oneEvent.get("is_delete").toString());
							aHotelTrip.setParent_id(oneEvent.get("parent_id").toString());
							aHotelTrip.setHas_accepted(oneEvent.get("has_accepted").toString());
							aHotelTrip.setRemark(oneEvent.get("memo").toString());
							aHotelTrip.setHotel_name(oneEvent.getJSONObject("hotel").get("name").toString());
							
							JSONObject objAddressTo=oneEvent.getJSONObject("address_to");
							aHotelTrip.setAddress_to_city(objAddressTo.get("city").toString());
							aHotelTrip.setAddress_to_latitude(objAddressTo.get("latitude").toString());
							aHotelTrip.setAddress_to_longitude(objAddressTo.get("longitude").toString());
							aHotelTrip.setAddress_to_name(objAddressTo.get("name").toString());
							
							Intent i=new Intent();
							i.setAction("com.synenix.synbroadcast");
							sendBroadcast(i);
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							if(AddHotelTripActivity.this.getCurrentFocus()!=null)
								imm.hideSoftInputFromWindow(AddHotelTripActivity.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
							finish();
							overridePendingTransition(R.anim.null_anim,R.anim.push_down_out);
							
						}else {

							MessageShow.showToast(objdata.get("error").toString(), AddHotelTripActivity.this);
						}
					} catch (JSONException e) {
						MessageShow.show(e.getMessage(), AddHotelTripActivity.this);
						ToastUtil.show(AddHotelTripActivity.this, getResources().getString(R.string.add_activiti_xg_sb));
					}
					
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,	byte[] responseBody,Throwable error) {
					AddHotelTripActivity.this.dimissDialog();
					if(responseBody!=null){
						String result=new String(responseBody);
						MessageShow.show(result, AddHotelTripActivity.this);
					}
					ToastUtil.show(AddHotelTripActivity.this, getResources().getString(R.string.add_activiti_xg_sb));
				}
			});
		 
	 }
	 
	 
	 
	/**
	 * Acts only on the first fix after getlatlng: it saves the position and the time, stops
	 * updates, closes the dialog and runs the hotel search.
	 */
	public void onLocationChanged(Location location) {
    	if(location!=null&&locatEnable){
    		locationStr=location.getLatitude()+getResources().getString(R.string.add_activity_dh)+location.getLongitude();
 
    		// Cleared before anything else so a second fix that is already on its way is ignored.
    		locatEnable=false;
    		LocalHelper.SaveLocal(AddHotelTripActivity.this, "loc_lat_lng", locationStr);

    		// The save time is stored next to the position under "timestamp".
    		LocalHelper.SaveLocal(AddHotelTripActivity.this, "timestamp", System.currentTimeMillis());
        
    		if(locationManager!=null){
        	   locationManager.removeUpdates(AddHotelTripActivity.this);
           }      
            locationManager=null;
            locDialog.dismiss();
            searchHotel(etHotelName.getText().toString().trim(), locationStr);
    	}
    }

   /**
    * Provider changes are ignored; a missing network provider is handled in getlatlng.
    */
   @Override
    public void onProviderDisabled(String provider) {
        // Provider被disable时触发此函数，比如GPS被关闭
    }
    @Override
    public void onProviderEnabled(String provider) {
        // Provider被enable时触发此函数，比如GPS被打开
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Provider的转态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
    }
}
