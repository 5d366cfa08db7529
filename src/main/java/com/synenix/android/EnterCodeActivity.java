/*
 * Handles the verification-code step of sign-in for the mobile number and country code passed in
 * the starting intent's extras. The login button sends those values together with the typed code.
 * On a state of "0" the session ssid and has_profile flag are saved through LocalHelper and
 * TripSynService is started. The user then goes to the main pager screen if a profile exists, or
 * to RegisterProfileActivity if not. The resend button asks for a new SMS and, on success,
 * restarts the TimeCount countdown that keeps the button unclickable. The countdown also starts
 * once when the screen opens and is cancelled in onDestroy.
 */
package com.synenix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.synenix.android.fragment.MainViewPagerFragmentActivity;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.service.TripSynService;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.util.LocalHelper;
import com.synenix.android.util.NormalViewUtil;
import com.synenix.android.util.TextUtil;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class EnterCodeActivity extends BaseActivity
{
	/**
	 * 输入验证码
	 */
	EditText etCode;
	Button btnLogin;
	Button btnRegetCode;
	Button btnBack;
	/**
	 * Created in onCreate before any listener can run, so onDestroy and the callbacks always find
	 * it set.
	 */
	TimeCount time;
	@Override
	protected void onDestroy()
	{
		// Stops further ticks from writing to the button after the activity is gone.
		time.cancel();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.enter_code);
		etCode=(EditText)findViewById(R.id.et_code);
		btnLogin=(Button)findViewById(R.id.btn_login);
		btnRegetCode=(Button)findViewById(R.id.btn_reget_code);
		btnBack=(Button)findViewById(R.id.btn_back);
		time = new TimeCount(60000, 1000);
		
		// Declared final so the click listeners can read it; both requests take mobile and
		// countryCode from it.
		final Bundle bundler=this.getIntent().getExtras();
		btnLogin.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View v)
			{
				showDialogMessage(getResources().getString(R.string.busy_submit));
				HashMap<String, String> param=new HashMap<String,String>();
				param.put("mobile", bundler.getString("mobile"));
				param.put("country", bundler.getString("countryCode"));
				// The typed code is trimmed, so surrounding spaces are never sent.
				param.put("verify", etCode.getText().toString().trim());
				param.put("device_info", "android");
				NormalViewUtil.clearEditForce(EnterCodeActivity.this, etCode);
				HttpUtil.get("https://api.tripapp.example/User/login", new RequestParams(param), new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						// Dismissed first so that every outcome below, including a parse error,
						// leaves no dialog open.
						dimissDialog();
						String result=new String(responseBody);
						MessageShow.show(result, EnterCodeActivity.this);
						try {
							JSONObject objResult=new JSONObject(result);
							// state is compared as text, so a numeric 0 and the string "0" both
							// pass.
							if(objResult.get("state").toString().equals("0"))
							{
								// Saved before the profile check, so both branches leave a stored
								// ssid.
								LocalHelper.SaveLocal(EnterCodeActivity.this, "ssid", objResult.get("ssid").toString());
								LocalHelper.SaveLocal(EnterCodeActivity.this, "has_profile", objResult.get("has_profile").toString());
								// has_profile must equal "1"; any other value takes the
								// registration branch.
								if(objResult.get("has_profile").toString().equals("1"))
								{
									JSONObject objProfile= objResult.getJSONObject("profile");
									HashMap<String, String> profileMap=new HashMap<String, String>();
									profileMap.put("avatar", objProfile.get("avatar").toString());
									profileMap.put("name", objProfile.get("name").toString());
									profileMap.put("job_title", objProfile.get("job_title").toString());
									profileMap.put("company", objProfile.get("company").toString());
									profileMap.put("has_auth", objProfile.get("has_auth").toString());
									profileMap.put("user_id", objProfile.get("user_id").toString());
									
									LocalHelper.SaveLocal(EnterCodeActivity.this, profileMap);
									// Each reminder setting is stored twice. It is converted by
									// TextUtil.ConvertTimeRemind under a numbered key (flight 1,
									// train 2, hotel 3, meeting 4, party 5, other 6), and also
									// kept as the raw string under its own name.
									LocalHelper.setArrayData(EnterCodeActivity.this, "remind3", TextUtil.ConvertTimeRemind(objProfile.get("hotel_remind").toString()));
									LocalHelper.setArrayData(EnterCodeActivity.this, "remind6", TextUtil.ConvertTimeRemind(objProfile.get("other_remind").toString()));
									LocalHelper.setArrayData(EnterCodeActivity.this, "remind4", TextUtil.ConvertTimeRemind(objProfile.get("meeting_remind").toString()));
									LocalHelper.setArrayData(EnterCodeActivity.this, "remind1", TextUtil.ConvertTimeRemind(objProfile.get("flight_remind").toString()));
									LocalHelper.setArrayData(EnterCodeActivity.this, "remind2", TextUtil.ConvertTimeRemind(objProfile.get("train_remind").toString()));
									LocalHelper.setArrayData(EnterCodeActivity.this, "remind5", TextUtil.ConvertTimeRemind(objProfile.get("party_remind").toString()));
									
									LocalHelper.SaveLocal(EnterCodeActivity.this, "hotel_remind", objProfile.get("hotel_remind").toString());
									LocalHelper.SaveLocal(EnterCodeActivity.this, "other_remind", objProfile.get("other_remind").toString());
									LocalHelper.SaveLocal(EnterCodeActivity.this, "meeting_remind", objProfile.get("meeting_remind").toString());
									LocalHelper.SaveLocal(EnterCodeActivity.this, "flight_remind", objProfile.get("flight_remind").toString());
									LocalHelper.SaveLocal(EnterCodeActivity.this, "train_remind", objProfile.get("train_remind").toString());
									LocalHelper.SaveLocal(EnterCodeActivity.this, "party_remind", objProfile.get("party_remind").toString());
									
									// Both branches start the sync service with the same action
									// before leaving this screen.
									Intent i = new Intent(getApplicationContext(), TripSynService.class);
								    i.setAction("com.synenix.android.service.TripSynService");
								    startService(i);
								    
									Intent intent = new Intent(EnterCodeActivity.this, MainViewPagerFragmentActivity.class);
									startActivity(intent);
									// finish removes this screen, so pressing back on the next
									// screen does not return to code entry.
									EnterCodeActivity.this.finish();
								}
								else
								{
									Intent i = new Intent(getApplicationContext(), TripSynService.class);
								    i.setAction("com.synenix.android.service.TripSynService");
								    startService(i);
								    
									Intent intent = new Intent(EnterCodeActivity.this, RegisterProfileActivity.class);
									startActivity(intent);
									EnterCodeActivity.this.finish();
								}
								
							}
							else
							{
								MessageShow.showToast(objResult.get("error").toString(),EnterCodeActivity.this);
							}
							
						} catch (JSONException e) {
							// A malformed response or missing field is reported as a toast with
							// the exception text; values saved before the failing field stay
							// saved.
							e.printStackTrace();
							MessageShow.showToast(e.toString(),EnterCodeActivity.this);
						}
						
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {						
						// The dialog is dismissed whether or not the server sent a body.
						if(responseBody!=null)
						{
							String result=new String(responseBody);
							MessageShow.showToast(result, EnterCodeActivity.this);
						}
						dimissDialog();
					}
				});
				
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View v)
			{
				NormalViewUtil.clearEditForce(EnterCodeActivity.this, etCode);
				// Opens RegisterActivity explicitly and finishes this screen instead of only
				// finishing.
				Intent intent = new Intent(EnterCodeActivity.this, RegisterActivity.class);
				startActivity(intent);
				EnterCodeActivity.this.finish();	
			}
		});
		
		btnRegetCode.setOnClickListener(new View.OnClickListener()
		{				
			@Override
			public void onClick(View v)
			{
				HashMap<String, String> param=new HashMap<String,String>();
				
				param.put("mobile", bundler.getString("mobile"));
				param.put("country", bundler.getString("countryCode"));
				
				showDialogMessage(getResources().getString(R.string.busy_submit));
				
				HttpUtil.get("https://api.tripapp.example/Util/sendVerifySMS", new RequestParams(param), new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						dimissDialog();
						String result=new String(responseBody);
						try {
							JSONObject objResult=new JSONObject(result);
							if(objResult.get("state").toString().equals("0"))
							{	
								// A new SMS restarts the countdown; CountDownTimer.start begins
								// again from the full sixty seconds.
								time.start();
							}
							else
							{
								// On a non-zero state the server's error and a second fixed
								// message are both shown, and the countdown is not restarted.
								MessageShow.showToast(objResult.get("error").toString(),EnterCodeActivity.this);
								MessageShow.showToast(getResources().getString(R.string.enter_code_wifi_y), EnterCodeActivity.this);
							}
						} catch (JSONException e)
						{
							MessageShow.show(getResources().getString(R.string.enter_code_wifi)+e.getMessage(), EnterCodeActivity.this);
							MessageShow.showToast(getResources().getString(R.string.enter_code_wifi_y), EnterCodeActivity.this);
							e.printStackTrace();
						}
						
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error)
					{
						if(responseBody!=null)
						{
							MessageShow.show(new String(responseBody), EnterCodeActivity.this);
						}
						// Shown on every transport failure, with or without a body.
						MessageShow.showToast(getResources().getString(R.string.enter_code_wifi_y), EnterCodeActivity.this);
						dimissDialog();
					}
				});
				
			}
			
		});
		// Starts the first countdown as the screen opens, so resend is blocked for the first sixty
		// seconds.
		time.start();
	}
	/**
	 * Counts down from the given length (60000 ms here) in steps of the given interval (1000 ms),
	 * keeping the resend button unclickable until onFinish.
	 */
	class TimeCount extends CountDownTimer
	{
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			btnRegetCode.setText(getResources().getString(R.string.resend_code));
			btnRegetCode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Set on every tick, so a restart also disables the button again.
			btnRegetCode.setClickable(false);
			// Seconds use integer division, so 59999 ms left shows as "(59s)"; onFinish later
			// restores the plain label.
			btnRegetCode.setText(getResources().getString(R.string.resend_code)+"("+millisUntilFinished / 1000 +"s"+")");
		}
	}
}
