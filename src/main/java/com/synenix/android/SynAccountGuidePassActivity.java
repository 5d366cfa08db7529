/*
 * Lets the user enter an optional password for the email address received in the "email" extra,
 * then sends the binding to the server. Both Skip and an empty field send an empty password and
 * record the binding type as "0". A non-empty password records it as "1". When the JSON reply has
 * state 0, the activity returns RESULT_OK with the email and type to its caller and closes;
 * otherwise it shows the server's error text. The isEnterPass field carries the user's choice from
 * the click handler to the asynchronous reply.
 */
package com.synenix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.util.ToastUtil;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SynAccountGuidePassActivity extends BaseActivity {
	ImageButton btn_back;
	Button btn_skip;
	EditText et_email_pass;
	ImageButton btn_right;
	/**
	 * Set by each click handler before it calls bindEmail, and read only in the success callback
	 * to choose the "type" extra. The reply therefore reports the value from the most recent
	 * click.
	 */
	boolean isEnterPass = true;

	String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.syn_account_guide_enter_pass);
		// The launching intent must carry extras that include "email"; the value is kept for every
		// request this screen sends.
		email = this.getIntent().getExtras().getString("email");

		btn_skip = (Button) findViewById(R.id.btn_skip);
		btn_right = (ImageButton) findViewById(R.id.btn_right);
		btn_back = (ImageButton) findViewById(R.id.ib_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			}
		});
		et_email_pass = (EditText) findViewById(R.id.et_email_pass);

		btn_skip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isEnterPass = false;
				bindEmail(email, "");
			}
		});
		btn_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field is handled exactly like the Skip button, so a binding without a
				// password is still submitted.
				if (et_email_pass.getText().toString().equals("")
						|| et_email_pass.getText().toString() == null) {
					isEnterPass = false;
					bindEmail(email, "");
				} else {
					isEnterPass = true;
					bindEmail(email, et_email_pass.getText().toString());
				}
			}
		});
	}

	/**
	 * Sends the session ssid from WithTripApplication with the email and password as request
	 * parameters. The email is final because the reply callback copies it into the result intent.
	 */
	public void bindEmail(final String email, String password) {
		HashMap<String, String> param = new HashMap<String, String>();

		String ssid = ((WithTripApplication) getApplication()).getSSID();
		param.put("ssid", ssid);
		param.put("email", email);
		param.put("password", password);

		HttpUtil.get("https://api.service.example/UserBindEmail/bind",
				new RequestParams(param), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							// Reading the value through toString accepts "state" whether the JSON
							// holds it as a number or as a string.
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							if (state == 0) {
								Intent intent = new Intent();
								intent.putExtra("email", email);
								// "1" means a password was sent and "0" means it was not; the
								// account list offers a password prompt for "0" entries.
								intent.putExtra("type", isEnterPass ? "1" : "0");

								// The result is set before finish so that the caller receives
								// these extras when this screen closes.
								setResult(RESULT_OK, intent);
								finish();
								overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
							} else {
								MessageShow.showToast(
										objdata.get("error").toString(),
										SynAccountGuidePassActivity.this);
							}
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(),
									SynAccountGuidePassActivity.this);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// On a network failure the screen stays open, so the user can try again
						// with the same input.
						ToastUtil.show(SynAccountGuidePassActivity.this,
								getResources().getString(R.string.network_error));
					}
				});
	}

	/**
	 * The back key closes the screen with the same slide animation as the back button. The method
	 * returns true for every key, so every key-up event is reported as handled.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			break;
		}

		return true;
	}
}
