/*
 * Lets the user edit reminder times for six trip categories and save them to the server and to
 * local storage. onCreate reads each category's stored times, builds one AlarmView per category
 * into a container, and wires them to a shared callback that keeps at most one view's picker open.
 * Save collects every view's type and times into a JSON array and sends it with updateRemindTime.
 * Only when the server reports success are the values written locally and alarms rescheduled
 * through RemindUtil, after which the screen closes.
 */
package com.synenix.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.util.TripDbAdapter;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.util.LocalHelper;
import com.synenix.android.util.RemindUtil;
import com.synenix.android.util.TextUtil;
import com.synenix.android.util.ToastUtil;
import com.synenix.android.view.AlarmItemView;
import com.synenix.android.view.AlarmView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemindActivity extends BaseActivity {

	LinearLayout back,addView;
	Button btnSave;
	WithTripApplication application;
	ArrayList<BaseTrip> trips;
	TripDbAdapter tripDbAdapter;
	AlarmView alarmView1,alarmView2,alarmView3,alarmView4,alarmView5,alarmView6;
	/**
	 * The initializer copies the six fields' values when the object is built, and those values are
	 * all null. onCreate then writes new AlarmView objects straight into the array slots, so code
	 * should go through alarmViews and not through alarmView1..alarmView6.
	 */
	AlarmView[] alarmViews={alarmView1,alarmView2,alarmView3,alarmView4,alarmView5,alarmView6};
	/**
	 * types and REMIND_TYPES are parallel by index. Slot i gets types[i] as its view type and
	 * REMIND_TYPES[i] as its storage key; for example slot 3 pairs "5" with "party_remind". Keep
	 * both arrays the same length as alarmViews and in the same order.
	 */
	final String[] types={"1","2","3","5","4","6"};
	final String[] REMIND_TYPES={"flight_remind","train_remind","hotel_remind","party_remind","meeting_remind","other_remind"};
	AlarmItemView.ICallLayoutClick callback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_remind);

		back = (LinearLayout) findViewById(R.id.ib_back);
		btnSave = (Button)findViewById(R.id.btn_save);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			}
		});
		
		addView = (LinearLayout)findViewById(R.id.add_view);
		// init must run before the loop, because every AlarmView is given the callback field when
		// it is constructed; reordering these would hand each view a null callback.
		init();
		for(int i=0;i<alarmViews.length;i++){
			ArrayList<Integer> list=new ArrayList<Integer>();
			// Converts the stored reminder string for this category into int times, which become
			// the view's starting values.
			for(int time:TextUtil.ConvertTimeRemindInts(LocalHelper.getDataByKey(this, REMIND_TYPES[i])))
				list.add(new Integer(time));
			alarmViews[i]= new AlarmView(this.getApplicationContext(),types[i],list,callback);
			addView.addView(alarmViews[i]);			
		}
		
		btnSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				JSONArray jarr=new JSONArray();
				for(int i=0;i<alarmViews.length;i++){
					JSONObject obj=new JSONObject();
					try{
						obj.put("type",alarmViews[i].getType());
						obj.put("remind", TextUtil.ConvertTimeRemindInts(alarmViews[i].getTime()));
						jarr.put(obj);
					}catch(JSONException e){
						e.printStackTrace();
					}
					
				}
				String jsonremindtime=jarr.toString();
				updateRemindTime(jsonremindtime,jarr);
			}
		});
	}
	private void init(){
		callback=new AlarmItemView.ICallLayoutClick(){

			@Override
			public void setLayoutVisible(String type) {
				for (AlarmView alarmView : alarmViews) {
					if(alarmView.getType().equals(type)){
						if(alarmView.getScrollViewVisible() == View.GONE){
							alarmView.setScrollViewVisible();
						}else{
							alarmView.setScrollViewGone();
						}
					}
					else{
						alarmView.setScrollViewGone();
					}
				}
			}
			
		};
	}

	public void updateRemindTime(final String jsonremindtime,final JSONArray jarr){
		showDialogMessage(R.string.busy_update_data);
		HashMap<String, String> param = new HashMap<String, String>();
		// The session id comes from the application object and the whole JSON array goes in a
		// single "reminds" parameter; the busy dialog shown above is dismissed on every outcome
		// below.
		param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
		param.put("reminds", jsonremindtime);
		HttpUtil.get("https://api.tripapp.example/UserProfile/setRemindTime", new RequestParams(param),
              new AsyncHttpResponseHandler() {

                  @Override
                  public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                	  String result= new String(responseBody);
                	  try {
                		  JSONObject objResult= new JSONObject(result);
                		  // Only a "state" of "0" counts as success. Any other value shows the
                		  // server's "error" field, and a missing key or bad JSON ends in the
                		  // catch block.
                		  if(objResult.get("state").toString().equals("0")){
                			  
                			  // Writes each saved entry two ways: as array data under "remind"
                			  // plus the type code, and as a string under REMIND_TYPES[i]. The
                			  // index lines up because the click handler built jarr in alarmViews
                			  // order.
                			  for(int i=0;i<jarr.length();i++){
                				  JSONObject obj=jarr.getJSONObject(i);
                				  String type=obj.getString("type");
                				  String remind=obj.getString("remind");
                				  LocalHelper.setArrayData(RemindActivity.this, "remind"+type, TextUtil.ConvertTimeRemind(remind));
                				  LocalHelper.SaveLocal(RemindActivity.this,REMIND_TYPES[i],remind);
                			  }
                			  
                			  // Rescheduling runs on a new thread. Dismissing the dialog and
                			  // finishing happen only after RemindUtil has returned.
                			  new Thread(new Runnable(){

								@Override
								public void run() {
									RemindUtil.reSetRemingFromSetting(RemindActivity.this);
									dimissDialog();
									finish();
								  	overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
									
								}
                				  
                			  }).start();
                			  
                		  }else{
                			  dimissDialog();
                			  ToastUtil.show(RemindActivity.this, getResources().getString(R.string.setting_fail));
                	          MessageShow.showToast(objResult.get("error").toString(), RemindActivity.this);
                		  }
					} catch (Exception e) {
						dimissDialog();
						ToastUtil.show(RemindActivity.this, getResources().getString(R.string.setting_fail));
						e.printStackTrace();
					}
                  }

                  @Override
                  public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                	  dimissDialog();
                      // The response body is shown only if the server sent one; the failure toast
                      // appears in every case.
                      if (responseBody != null) {
                          String result = new String(responseBody);
                          MessageShow.show(result, RemindActivity.this);
                      } 

                      ToastUtil.show(RemindActivity.this, getResources().getString(R.string.setting_fail));
                  }
              });
	}
	
	@Override
    public boolean onKeyUp(int keyCode,KeyEvent event){
    	switch(keyCode){
		case KeyEvent.KEYCODE_BACK:  //返回
			finish();
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			break;
    	}
    	return true;
    }
}
