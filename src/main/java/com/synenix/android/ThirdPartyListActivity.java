/*
 * Shows the services a user can bind an account with, as a grid filled from the loginList endpoint
 * each time the screen resumes. getApps rebuilds the shared data list in place, and the adapter
 * redraws in its finally block. The back button and the Back key both close the screen with a
 * slide-right transition.
 */
package com.synenix.android;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.android.data.ThirdPartyApp;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.util.ToastUtil;
import com.synenix.android.view.adapter.ThirdPartyAppAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyListActivity extends BaseActivity {
	GridView app_list;
	TextView app_guide;
	ThirdPartyAppAdapter adapter;
	/**
	 * Backing list for the grid adapter; getApps changes it in place and then notifies that
	 * adapter.
	 */
	ArrayList<ThirdPartyApp> data = new ArrayList<ThirdPartyApp>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_account_list);

		app_list = (GridView) findViewById(R.id.app_list);
		app_guide = (TextView) findViewById(R.id.app_guide);
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(app_guide.getText().toString());
		ForegroundColorSpan blueSpan = new ForegroundColorSpan(getResources().getColor(R.color.alarm_blue));
		// Colors characters 16 to 39 of the layout's guide text blue; that text must be at least
		// 39 characters long, or setSpan throws IndexOutOfBoundsException.
		stringBuilder.setSpan(blueSpan, 16, 39, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		app_guide.setText(stringBuilder);
		
		LinearLayout back = (LinearLayout) findViewById(R.id.ib_back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});

		adapter = new ThirdPartyAppAdapter(this, data);
		app_list.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		// There is no fetch in onCreate, because onResume covers both the first display and every
		// return, so the account counts are reloaded each time.
		super.onResume();
		getApps();
	}

	public void getApps() {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
		HttpUtil.get("https://api.service.example/SNSLogin/loginList", new RequestParams(param), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					// On state 0 the list is cleared and rebuilt from url_list, each entry
					// supplying gray, normal and 3x icon URLs, name, url and already_count. The
					// entry whose name equals the fixed label in the code is typed email and all
					// others party.
					if (state == 0) {
						data.clear();
						JSONArray ja = objdata.getJSONArray("url_list");
						for (int i = 0; i < ja.length(); i++) {
							ThirdPartyApp app = new ThirdPartyApp();
							app.setIcon_gray_url(ja.getJSONObject(i).getString("icon_gray"));
							app.setIcon_url(ja.getJSONObject(i).getString("icon"));
							app.setIcon_url_3x(ja.getJSONObject(i).getString("icon_3x"));
							app.setName(ja.getJSONObject(i).getString("name"));
							app.setUrl(ja.getJSONObject(i).getString("url"));
							app.setAccount_num(ja.getJSONObject(i).getInt("already_count"));
							if (app.getName().equals("邮箱")) {
								app.setType("email");
							} else {
								app.setType("party");
							}
							data.add(app);
						}
					} else {
						MessageShow.showToast(objdata.get("error").toString(), getApplicationContext());
					}
				} catch (JSONException e) {
					// A parse error shows both the exception text and a generic data-failure
					// toast; rows parsed before the error stay in the list.
					MessageShow.show(e.getMessage(), getApplicationContext());
					ToastUtil.show(getApplicationContext(), getResources().getString(R.string.net_data_fail));
				} finally {
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

				// A network failure leaves the grid unchanged and shows the response body only
				// when one came back.
				if (responseBody != null) {
					String result = new String(responseBody);
					MessageShow.showToast(result, getApplicationContext());
				}

			}

		});

	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returns true for every key, so no key-up reaches default handling; only Back closes the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		return true;
	}
}
