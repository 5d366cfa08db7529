/*
 * Lets the user create a reminder-style event, or edit one passed in, and sends it to the event
 * service. onCreate wires the views, sets the start time to one hour from now, and switches to
 * update mode when the launching intent carries extras. Address, contacts and remark come back
 * from child activities, and onActivityResult folds them into shared fields such as latlng,
 * memebers, selected and addressname. The save button runs checkDataInput and then publicNormal or
 * updateNormal. On a zero state these broadcast a sync action, hide the keyboard and close the
 * screen.
 */
package com.synenix.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.synenix.android.data.NormalTripType;
import com.synenix.android.data.Person;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.ui.PopUi;
import com.synenix.android.ui.TimeUiSelect;
import com.synenix.android.ui.TimeUiSelect.IYMDHMCallback;
import com.synenix.android.util.TextUtil;
import com.synenix.android.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 增加提醒事项
 */
public class AddNormalActivity extends BaseActivity {
	/**
	 * The three request codes tell apart the child results handled in onActivityResult; each click
	 * handler launches its child with one of them.
	 */
	public static final int REQUEST_CODE_SELECT_ADDRESS = 0x11;
	public static final int REQUEST_CODE_APPOINT_PERSON = 0x12;
	public static final int REQUEST_CODE_ADD_REMARK = 0x13;
	private EditText etName;
	private TextView remark;
	Handler mhandler = new Handler();
	private TextView tvPersonList,tvSelectTime,tvSelectTimeEnd,tvSelectAddress,tvAppint;
	ImageButton ibBack,ibRight;
	/**
	 * Start time held as a string of epoch seconds and sent as start_time; onCreate sets it, and
	 * the time picker callback replaces it.
	 */
	String curdatelineStack;
	String latlng="";
	NormalTripType oldTripType;
	/**
	 * JSON array text of the chosen contacts' phones, sent as members; it stays an empty string
	 * until contacts are picked and returns to empty when the pick is cleared.
	 */
	String memebers="";
	String eventId="";
	Button btnScan;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Data is read only under RESULT_OK, so a cancelled child leaves every field as it was;
	    // super is still called in every case.
	    if (resultCode == RESULT_OK) {  
	    	if(requestCode==REQUEST_CODE_SELECT_ADDRESS){
	    		String address  = data.getExtras().getString("address");//得到新Activity 关闭后返回的数据
	    		addressname = data.getExtras().getString("name");//得到新Activity 关闭后返回的数据
	    		latlng = data.getExtras().getString("latlng");//得到新Activity 关闭后返回的数据
	    		tvSelectAddress.setText(address);
	    		// When no name comes back, only the address label changes and the remark is left
	    		// alone.
	    		if(null!=addressname){
	    			// An empty remark gets the formatted address text. A non-empty remark is
	    			// rewritten only when TextUtil.isContains reports true, and otherwise the
	    			// user's text is kept.
	    			if(remark.getText().toString().trim().equals("")||remark.getText().toString().trim()==null){
	    				remark.setText( String.format( getResources().getString( R.string.remark_address), addressname ));
	    			}else {
	    				if(TextUtil.isContains( remark.getText().toString().trim() )){
	    					// The replaced segment runs from the first 【 through the first 】
	    					// inclusive, e.g. "Meet 【A】 soon" swaps "【A】" for the new formatted
	    					// text; replace swaps every copy of that segment.
	    					String remarkText = remark.getText().toString().trim();
	    					// 替换备注中【】括起的旧地址
	    					remark.setText( remarkText.replace( remarkText.substring( remarkText.indexOf( "【" ), remarkText.indexOf( "】" )+1 ), String.format( getResources().getString( R.string.remark_address), addressname ) ) );
	    				}
					}
	    		}
	    	}else if (requestCode==REQUEST_CODE_APPOINT_PERSON) {
	    		selected = data.getExtras().getParcelableArrayList("persons");//得到新Activity 关闭后返回的数据
	    		// An empty pick clears and hides the label and resets memebers; the return skips
	    		// building an empty JSON array.
	    		if(selected.size()==0){
	    			tvPersonList.setText("");
	    			tvPersonList.setVisibility(View.GONE);
	    			memebers="";
	    			return;
	    		}
	    		StringBuffer sb = new StringBuffer();
	    		JSONArray jsonarr = new JSONArray();
	    		for (int i = 0; i < selected.size(); i++) {
	    			Person p = selected.get(i);
	    			// The label shows the name, or the phone when the name is null or empty, with
	    			// two spaces after each entry, including the last.
	    			if(p.getName()==null||p.getName().equals("")){
	    				sb.append(p.getPhone());
	    			}else {
	    				sb.append(p.getName());
					}
	    			sb.append("  ");
	    			// Each contact becomes {"mobile": phone}, so two contacts give an array of two
	    			// such objects; a JSONException drops only that one contact from the array.
	    			JSONObject obj = new JSONObject();
	    			try {
	    				obj.put("mobile", p.getPhone());
	    				jsonarr.put(obj);
	    			} catch (JSONException e ) {
	    				e.printStackTrace();
	    			}
	    		}
	    		memebers = jsonarr.toString();
	    		tvPersonList.setVisibility(View.VISIBLE);
	    		tvPersonList.setText(sb);
	    	}else if (requestCode==REQUEST_CODE_ADD_REMARK) {
	    		// The returned remark replaces the old text wholesale, including any 【】 address
	    		// segment.
	    		String remarkDetil =  data.getExtras().getString("remark");
	    		remark.setText(remarkDetil);
			}
	    } 
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_normal);
		tvPersonList = (TextView) this.findViewById(R.id.tv_personlist);
		tvSelectTime = (TextView) this.findViewById(R.id.tv_select_time);
		tvSelectTimeEnd = (TextView) this.findViewById(R.id.tv_select_time2);
		
		tvSelectAddress = (TextView) this.findViewById(R.id.tv_select_address);
		
		tvAppint = (TextView) this.findViewById(R.id.tv_appint);
		ibBack = (ImageButton) this.findViewById(R.id.btn_back);
		ibRight = (ImageButton) this.findViewById(R.id.btn_right);
		etName = (EditText) this.findViewById(R.id.et_name);
		remark = (TextView) this.findViewById(R.id.remark);
		// A 13-digit millisecond clock plus 3,600,000 (one hour), cut to its first ten digits,
		// drops the last three, giving whole seconds one hour ahead; this holds only while the
		// millisecond value has 13 digits.
		curdatelineStack = String.valueOf((System.currentTimeMillis()+60*60*1000)).substring(0, 10);
		tvSelectTime.setText(TextUtil.ConvertMonthDayHMItem2( curdatelineStack ));
		tvPersonList.setVisibility(View.GONE);
		
		// Any extras at all select update mode. If reading the "event" parcel throws, the
		// exception is dropped, isUpdate stays true and only the fields set before the failure are
		// filled.
		Bundle bundler = getIntent().getExtras();
		if(bundler!=null){
			try {
				isUpdate = true;
				oldTripType = bundler.getParcelable("event");
				curdatelineStack=oldTripType.getTime_start();
				tvSelectTime.setText(TextUtil.ConvertMonthDayHMItem2( curdatelineStack ));
				tvSelectAddress.setText(oldTripType.getAddressName());
				etName.setText(oldTripType.getName());
				remark.setText(oldTripType.getRemark());
				// latlng is rebuilt as latitude, the add_activity_dh string, then longitude; it is
				// sent as is unless a new address is picked.
				latlng= oldTripType.getAddressToLat() + getResources().getString(R.string.add_activity_dh)+ oldTripType.getAddressToLng();
				eventId = oldTripType.getEvent_id();
				
			} catch (Exception e) {
			}
		}else {
			isUpdate=false;
		}
		
		
		remark.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddNormalActivity.this, RemarkActivity.class);
				// The current remark text goes out under "remark"; the edited text returns under
				// REQUEST_CODE_ADD_REMARK.
				intent.putExtra("remark", remark.getText());
				AddNormalActivity.this.startActivityForResult( intent, REQUEST_CODE_ADD_REMARK );
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		
		tvSelectAddress.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddNormalActivity.this,AddressSearchActivity.class);
				AddNormalActivity.this.startActivityForResult(intent, REQUEST_CODE_SELECT_ADDRESS);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		
		ibBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AddNormalActivity.this.finish();
				overridePendingTransition(R.anim.null_anim, R.anim.push_down_out);
			}
		});
		
		tvSelectTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The picker is given the current stamp; its callback keeps only the first ten
				// characters of the returned stamp, so it needs at least ten.
				TimeUiSelect.showSelectYMDHM(AddNormalActivity.this,curdatelineStack,new IYMDHMCallback() {
					@Override
					public void getTimeStack(String sdate) {	
						// This label uses ConvertMonthDayHMItem, while onCreate formats the same
						// field with ConvertMonthDayHMItem2.
						tvSelectTime.setText( TextUtil.ConvertMonthDayHMItem( sdate.substring( 0, 10 ) ) );
						curdatelineStack = sdate.substring(0, 10);
					}
				});
			}
		});
		
		tvAppint.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddNormalActivity.this,PersonContactActivity.class);
				// The earlier pick is sent under "select" only when it is non-empty; "appoint" is
				// always "0" from this screen.
				if(selected.size()>0){
					intent.putExtra("select",selected);
				}
				intent.putExtra("appoint", "0");
				AddNormalActivity.this.startActivityForResult(intent, REQUEST_CODE_APPOINT_PERSON);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		
		ibRight.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// checkDataInput has to run before the fields are read below, so that the default
				// name and address are sent.
				checkDataInput();
				if (isUpdate) {
					// In update mode, an original event with members makes the popup ask about
					// notifying; otherwise the update goes out with "notify" as its last argument.
					if(oldTripType.getMembers().size() != 0 ){
						PopUi.showNotNotify(AddNormalActivity.this, notifyListener);
					}else{
						updateNormal(eventId,etName.getText().toString().trim(),tvSelectAddress.getText().toString().trim(),curdatelineStack,"",latlng,memebers,remark.getText().toString(),"notify");
					}
				}else {
					publicNormal(etName.getText().toString().trim(),tvSelectAddress.getText().toString().trim(),curdatelineStack,"",latlng,memebers,remark.getText().toString());
				}
			}
		});
	}
	
	
	/**
	 * 通知监听
	 *
	 */
	PopUi.INotNotifyListener notifyListener = new PopUi.INotNotifyListener(){
		// notifyYes passes null, so updateNormal leaves dont_notify out; notifyNo passes "notify",
		// the same as the no-members path.
		public void notifyYes(){
			updateNormal(eventId,etName.getText().toString().trim(),tvSelectAddress.getText().toString().trim(),curdatelineStack,"",latlng,memebers,remark.getText().toString(),null);
		}
		public void notifyNo(){
			updateNormal(eventId,etName.getText().toString().trim(),tvSelectAddress.getText().toString().trim(),curdatelineStack,"",latlng,memebers,remark.getText().toString(),"notify");
		}
	};
	
	/**
	 * Fills empty name and address views with fixed defaults; the user sees the change, and it is
	 * also what gets sent.
	 */
	void checkDataInput(){
		if(etName.getText().toString().trim().equals("")){
			etName.setText("其他");
		}
		if(tvSelectAddress.getText().toString().trim().equals("")){
			tvSelectAddress.setText("待定");
		}
	}
	
	
	/**
	 * Contacts from the latest pick result; starts empty and is replaced as a whole on each
	 * result.
	 */
	ArrayList<Person> selected=new ArrayList<Person>();
	String addressname="";
	/**
	 * Chooses update or add when saving; only onCreate sets it.
	 */
	boolean isUpdate=false;
	
	
	/**
	 * 添加一个提醒项
	 */
	public void publicNormal(String name,String address_to,String start_time,String end_time,String latlng,String members,String memo){
		// Both callers in this class pass end_time as an empty string.
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("name", name);//事件名称
		param.put("address_to", address_to);//目的地地址
		param.put("start_time", start_time);//起始时间
		param.put("end_time", end_time);//截至时间
		param.put("latlng", latlng);//经度，纬度
		param.put("members", members);//成员列表JSON
		param.put("memo", memo);//备注
		// type is always "6" here, and ssid is read from the application each call.
		param.put("type", "6");
		param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
		// The busy dialog opens before the request and is dismissed first thing in both onSuccess
		// and onFailure.
		showDialogMessage(getResources().getString(R.string.busy_create_trip));
		HttpUtil.get( "https://api.trip-service.example/Event/add", new RequestParams( param ), new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				AddNormalActivity.this.dimissDialog();
				try {
					JSONObject objdata = new JSONObject(result);
					// Only a state of 0 counts as success; any other value keeps the screen open
					// and shows the server's "error" text.
					int state = Integer.parseInt(objdata.get("state").toString());
					if(state==0){
						ToastUtil.show( AddNormalActivity.this, getResources().getString( R.string.add_activiti_xc ) );
						// Each get throws JSONException on a missing key, which sends control to
						// the catch after the success toast has already been shown.
						JSONObject oneEvent = objdata.getJSONObject("event");
						NormalTripType aNormalTrip = new NormalTripType();
						aNormalTrip.setName(oneEvent.get("name").toString());
						aNormalTrip.setType("6");
						aNormalTrip.setEvent_id(oneEvent.get("event_id").toString());
						aNormalTrip.setTime_start(oneEvent.get("time_start").toString());
						aNormalTrip.setTime_end(oneEvent.get("time_end").toString());
						aNormalTrip.setUpdate_time(oneEvent.get("update_time").toString());
						aNormalTrip.setIs_delete(oneEvent.get("is_delete").toString());
						aNormalTrip.setParent_id(oneEvent.get("parent_id").toString());
						aNormalTrip.setHas_accepted(oneEvent.get("has_accepted").toString());
						aNormalTrip.setHas_read(oneEvent.get("has_read").toString());
						aNormalTrip.setRemark(oneEvent.get("memo").toString());
						JSONObject objAddressTo = oneEvent.getJSONObject("address_to");
						aNormalTrip.setAddressCity(objAddressTo.get("city").toString());
						aNormalTrip.setAddressToLat(objAddressTo.get("latitude").toString());
						aNormalTrip.setAddressToLng(objAddressTo.get("longitude").toString());
						aNormalTrip.setAddressName(objAddressTo.get("name").toString());
						Intent syncIntent = new Intent();
						// The broadcast carries only the action, with no extras.
						syncIntent.setAction( "com.synenix.synbroadcast");
						AddNormalActivity.this.sendBroadcast(syncIntent);
						// The keyboard is hidden only when some view has focus, and this happens
						// before finish closes the window.
						InputMethodManager inputManager = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE);
						if( getCurrentFocus() != null )
							inputManager.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						AddNormalActivity.this.finish();
						overridePendingTransition(R.anim.null_anim, R.anim.push_down_out);
					}else{
						MessageShow.showToast( objdata.get( "error" ).toString(),AddNormalActivity.this );
					}
				} catch ( JSONException e ) {
					MessageShow.show( e.getMessage() , AddNormalActivity.this );
					ToastUtil.show( AddNormalActivity.this, getResources().getString( R.string.add_activiti_sb ) );
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				AddNormalActivity.this.dimissDialog();
				// The response body is shown only when present, and the failure toast follows
				// either way.
				if(responseBody!=null){
					String result = new String(responseBody);
					MessageShow.show( result, AddNormalActivity.this );
				}
				ToastUtil.show( AddNormalActivity.this, getResources().getString( R.string.add_activiti_sb ) );
			}
		});
	}
	
	/**
	 * 更新提醒项
	 */
	public void updateNormal(String eventid,String name,String address_to,String start_time,String end_time,String latlng,
			String members,String memo,String notify){
		// Same request shape as publicNormal plus event_id, sent to the update endpoint.
		HashMap<String, String> param = new HashMap<String, String>();
		// A null notify, coming from notifyYes, leaves dont_notify out of the request.
		if(notify!=null){
			param.put("dont_notify", notify);//值为notify时不通知
		}
		param.put("event_id", eventid);//提醒项id
		param.put("name", name);//事件名称
		param.put("address_to", address_to);//目的地地址
		param.put("start_time", start_time);//起始时间
		param.put("end_time", end_time);//截至时间
		param.put("latlng", latlng);//经度，纬度
		param.put("memo", memo);//备注
		param.put("members", members);//成员列表JSON
		param.put("type", "6");
		param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
		showDialogMessage(getResources().getString(R.string.busy_create_trip));
		HttpUtil.get( "https://api.trip-service.example/Event/update", new RequestParams( param ), new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				AddNormalActivity.this.dimissDialog();
				try {
					JSONObject objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					if(state==0){
						ToastUtil.show( AddNormalActivity.this, getResources().getString( R.string.add_activiti_xg ) );
						JSONObject oneEvent = objdata.getJSONObject("event");
						NormalTripType aNormalTrip = new NormalTripType();
						aNormalTrip.setName(oneEvent.get("name").toString());
						aNormalTrip.setType("6");
						aNormalTrip.setEvent_id(oneEvent.get("event_id").toString());
						aNormalTrip.setTime_start(oneEvent.get("time_start").toString());
						aNormalTrip.setTime_end(oneEvent.get("time_end").toString());
						aNormalTrip.setUpdate_time(oneEvent.get("update_time").toString());
						aNormalTrip.setIs_delete(oneEvent.get("is_delete").toString());
						aNormalTrip.setParent_id(oneEvent.get("parent_id").toString());
						aNormalTrip.setHas_accepted(oneEvent.get("has_accepted").toString());
						aNormalTrip.setHas_read(oneEvent.get("has_read").toString());
						aNormalTrip.setRemark(oneEvent.get("memo").toString());
						JSONObject objAddressTo = oneEvent.getJSONObject("address_to");
						aNormalTrip.setAddressCity(objAddressTo.get("city").toString());
						aNormalTrip.setAddressToLat(objAddressTo.get("latitude").toString());
						aNormalTrip.setAddressToLng(objAddressTo.get("longitude").toString());
						aNormalTrip.setAddressName(objAddressTo.get("name").toString());
						
						Intent syncIntent = new Intent();
						syncIntent.setAction( "com.synenix.synbroadcast");
						AddNormalActivity.this.sendBroadcast(syncIntent);
						
						// Result code 1 carries the original event as "oldevent" and the parsed
						// reply as "newevent"; setResult runs before finish so that the result is
						// delivered.
						Intent intent = new Intent();
						intent.putExtra("oldevent", oldTripType);
						intent.putExtra("newevent", aNormalTrip);
						AddNormalActivity.this.setResult(1, intent);
						
						
						InputMethodManager inputManager =(InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);
						if( getCurrentFocus() != null )
							inputManager.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						AddNormalActivity.this.finish();
						overridePendingTransition(R.anim.null_anim, R.anim.push_down_out);
						
					}else{
						MessageShow.showToast( objdata.get( "error" ).toString(),AddNormalActivity.this );
					}
				} catch ( JSONException e ) {
					// Unlike publicNormal, a parse failure here shows only the exception message,
					// without a failure toast.
					MessageShow.show( e.getMessage() , AddNormalActivity.this );
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				AddNormalActivity.this.dimissDialog();
				// On failure the screen stays open and shows only the body when one exists; no
				// toast follows.
				if(responseBody!=null){
					String result = new String(responseBody);
					MessageShow.show( result, AddNormalActivity.this );
				}
			}
		});
	}
	
	
}
