package com.synenix.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.android.data.ThirdPartyApp;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.util.TextUtil;
import com.synenix.android.util.ToastUtil;
import com.synenix.android.view.SlideSwitchView;
import com.synenix.android.view.SlideSwitchView.OnSwitchChangedListener;
import com.synenix.android.view.adapter.EmailListAdapter;
import com.synenix.android.view.adapter.ThirdPartyAccountAppAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyAccountListActivity extends BaseActivity {
	ImageButton	addButton;
	ListView emailList;
	SlideSwitchView slideSwitchView;
	ListView thirdPartyList;
	ImageView refesh_all;
	LinearLayout emailLayout;
	LinearLayout thirdPartLayout;
	RelativeLayout refesh_text_layout;
	ThirdPartyAccountAppAdapter emailAdapter;
	ThirdPartyAccountAppAdapter thirdPartyAdapter;
	EmailListAdapter.ItemListener emailUnbind;
	EmailListAdapter.ItemListener thirdPartyUnbind;
	TextView refesh_time;
	Animation operatingAnim;
	ArrayList<ThirdPartyApp> emailData = new ArrayList<ThirdPartyApp>();
	ArrayList<ThirdPartyApp> thirdPartyData = new ArrayList<ThirdPartyApp>();
	
	private static String calanderEventURL = "content://com.android.calendar/events";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_list_inner);
		
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rota);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		
		refesh_time = (TextView) findViewById(R.id.refesh_time);
		SharedPreferences sp = getSharedPreferences("refesh_time", Context.MODE_WORLD_WRITEABLE);
		refesh_time.setText( sp.getString("last_update_time", "暂无更新时间"));
		refesh_all = (ImageView) findViewById(R.id.refesh_all);
		refesh_all.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				refesh_all.setClickable(false);
				refesh_all.startAnimation(operatingAnim);
				refeshAll();
			}
		});
		
		addButton = (ImageButton) findViewById(R.id.btn_right);
		addButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent i = new Intent();
				i.setClass(getApplicationContext(), ThirdPartyListActivity.class);
				startActivity(i);
				
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		LinearLayout back = (LinearLayout) findViewById(R.id.ib_back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});

		refesh_text_layout = (RelativeLayout) findViewById(R.id.refesh_text_layout);
		emailList = (ListView) findViewById(R.id.account_email_list);
		thirdPartyList = (ListView) findViewById(R.id.account_thirdparty_list);
		emailLayout = (LinearLayout) findViewById(R.id.email_layout);
		thirdPartLayout = (LinearLayout) findViewById(R.id.thirdparty_layout);

		emailAdapter = new ThirdPartyAccountAppAdapter(this, emailData);
		thirdPartyAdapter = new ThirdPartyAccountAppAdapter(this, thirdPartyData);

		emailUnbind = new EmailListAdapter.ItemListener() {

			@Override
			public void unbind(int position) {
				unbindEmail(position);
			}
		};

		thirdPartyUnbind = new EmailListAdapter.ItemListener() {

			@Override
			public void unbind(int position) {
				unbindApps(position);
			}
		};
		slideSwitchView = (SlideSwitchView) findViewById(R.id.switch_btn);
		
		boolean isSyn = getSharedPreferences("cc_to", Context.MODE_PRIVATE).getBoolean("isSyn", false);
		slideSwitchView.setChecked(!isSyn);
		slideSwitchView.setOnChangeListener(new OnSwitchChangedListener() {
			@Override
			public void onSwitchChange(SlideSwitchView switchView, boolean isChecked) {
				getSharedPreferences("cc_to", Context.MODE_PRIVATE).edit().putBoolean("isSyn", !isChecked).commit();
				if(!isChecked){
					//遍历日历事件，并同步
					calendarToCc();
				}
			}
		});

		emailAdapter.setItemlistener(emailUnbind);
		thirdPartyAdapter.setItemlistener(thirdPartyUnbind);
		emailList.setAdapter(emailAdapter);
		thirdPartyList.setAdapter(thirdPartyAdapter);
		getApps();

	}

	private int getDeviceWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	private void unbindEmail(final int position) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
		param.put("email", emailData.get(position).getName());
		HttpUtil.get("https://api.service.example/UserBindEmail/unbind", new RequestParams(param), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					if (state == 0) {
						emailData.remove(position);
					} else {
						MessageShow.showToast(objdata.get("error").toString(), ThirdPartyAccountListActivity.this);
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(), ThirdPartyAccountListActivity.this);
				} finally {
					listNotifyData();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtil.show(ThirdPartyAccountListActivity.this, getResources().getString(R.string.network_error));
				listNotifyData();
			}

		});

	}

	public void getApps() {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
		HttpUtil.get("https://api.service.example/SNSLogin/allBindList", new RequestParams(param), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					if (state == 0) {
						cleanData();
						JSONArray emailJo = objdata.getJSONArray("mail_list");
						for (int i = 0; i < emailJo.length(); i++) {
							JSONObject emailObj = emailJo.getJSONObject(i);
							ThirdPartyApp app = new ThirdPartyApp();
							app.setName(emailObj.get("email").toString());
							app.setType("email");
							app.setHas_password(emailObj.get("type").toString());
							emailData.add(app);
						}
						JSONArray thirdPartyJo = objdata.getJSONArray("thirdparty_list");
						for (int i = 0; i < thirdPartyJo.length(); i++) {
							JSONObject thirdPartyObj = thirdPartyJo.getJSONObject(i);
							ThirdPartyApp app = new ThirdPartyApp();
							app.setAccount(thirdPartyObj.getString("account"));
							app.setIcon_url(thirdPartyObj.getString("icon"));
							app.setName(thirdPartyObj.getString("name"));
							app.setId(thirdPartyObj.getString("id"));
							app.setType("party");
							thirdPartyData.add(app);
						}
					} else {
						MessageShow.showToast(objdata.get("error").toString(), getApplicationContext());
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(), getApplicationContext());
				} finally {
					listNotifyData();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (responseBody != null) {
					String result = new String(responseBody);
					MessageShow.showToast(result, getApplicationContext());
				}
				listNotifyData();
			}

		});

	}

	private void cleanData() {
		emailData.clear();
		thirdPartyData.clear();
	}

	private void listNotifyData() {
		if (emailData.size() == 0) {
			emailLayout.setVisibility(View.GONE);
		} else {
			emailLayout.setVisibility(View.VISIBLE);
		}
		if (thirdPartyData.size() == 0) {
			thirdPartLayout.setVisibility(View.GONE);
		} else {
			thirdPartLayout.setVisibility(View.VISIBLE);
		}
		if(emailData.size() == 0 && thirdPartyData.size() == 0){
			refesh_text_layout.setVisibility(View.GONE);
		}else{
			refesh_text_layout.setVisibility(View.VISIBLE);
		}
		emailAdapter.notifyDataSetChanged();
		thirdPartyAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		getApps();
		super.onResume();
	}

	public void unbindApps(final int index) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("id", thirdPartyData.get(index).getId());
		param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
		HttpUtil.get("https://api.service.example/SNSLogin/unbind", new RequestParams(param), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					if (state == 0) {
						thirdPartyData.remove(index);
					} else {
						MessageShow.showToast(objdata.get("error").toString(), getApplicationContext());
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(), getApplicationContext());
				} finally {
					listNotifyData();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (responseBody != null) {
					String result = new String(responseBody);
					MessageShow.showToast(result, getApplicationContext());
				}
				listNotifyData();
			}

		});

	}
	
	
	
	
	private void refeshAll(){
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
			HttpUtil.get("https://api.service.example/EmailExec/flushEmail", new RequestParams(param), new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String result = new String(responseBody);
					try {
						JSONObject objdata = new JSONObject(result);
						int state = Integer.parseInt(objdata.get("state").toString());
						if (state == 0) {
							refesh_time.setText("更新于： "+ TextUtil.ConvertMonthDayHMItem(System.currentTimeMillis()/1000+""));
							SharedPreferences sp = getSharedPreferences("refesh_time", Context.MODE_WORLD_WRITEABLE);
							sp.edit().putString("last_update_time", "更新于： "+ TextUtil.ConvertMonthDayHMItem(System.currentTimeMillis()/1000+"")).commit();
						} else {
							MessageShow.showToast(objdata.get("error").toString(), ThirdPartyAccountListActivity.this);
						}
					} catch (JSONException e) {
						MessageShow.show(e.getMessage(), ThirdPartyAccountListActivity.this);
					} finally {
						refesh_all.setClickable(true);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtil.show(ThirdPartyAccountListActivity.this, getResources().getString(R.string.network_error));
					refesh_all.setClickable(true);
				}

			});
		
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		return true;
	}
	
	private void calendarToCc(){
		Cursor eventCursor = ThirdPartyAccountListActivity.this.getContentResolver().query(Uri.parse(calanderEventURL), new String[] { "_id", "allDay", "dtstart", "dtend",
				"description", "eventLocation", "dtstart", "title" }, "dtstart>" + System.currentTimeMillis(), null, null);
		JSONArray ja = new JSONArray();
		if (eventCursor.getCount() > 0) {
			//获取所有事件分别保存，生成JsonArray
			while (eventCursor.moveToNext()) {
				JSONObject jo = new JSONObject();
				eventCursor.getInt(eventCursor.getColumnIndex("_id"));
				String allDay =  eventCursor.getString(eventCursor.getColumnIndex("allDay"));
				String startDate = eventCursor.getString(eventCursor.getColumnIndex("dtstart"));
				String endDate = eventCursor.getString(eventCursor.getColumnIndex("dtend"));
				String notes = eventCursor.getString(eventCursor.getColumnIndex("description"));
				String location = eventCursor.getString(eventCursor.getColumnIndex("eventLocation"));
				startDate = eventCursor.getString(eventCursor.getColumnIndex("dtstart"));
				String title = eventCursor.getString(eventCursor.getColumnIndex("title"));
				try {
					jo.put("allDay", allDay);
					jo.put("lastModifiedDate", (System.currentTimeMillis()+"").substring(0, 10));
					if(endDate == null || endDate.equals("")){
						jo.put("endDate", "");
					}else{
						jo.put("endDate", endDate.substring(0, 10));
					}
					jo.put("notes", notes);
					jo.put("location", location);
					jo.put("startDate", startDate.substring(0, 10));
					jo.put("URL", "");
					jo.put("title", title);
					ja.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String data = ja.toString();
			if(data.length() > 0){
				updataToCc(data);
			}
		}
		eventCursor.close();
	}
	
	private void updataToCc(String data){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ssid", ((WithTripApplication)getApplication()).getSSID());
		map.put("data", data);
		HttpUtil.post("https://api.service.example/Utility/syncCalendar", new RequestParams(map), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject data = new JSONObject(result);
					int state = Integer.parseInt(data.get("state").toString());
					if (state == 0) {
						Intent i = new Intent();  
				        i.setAction("com.synenix.synbroadcast");
				        sendBroadcast(i);
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (responseBody != null) {
					String result = new String(responseBody);
				}
			}

		});
	}
}
