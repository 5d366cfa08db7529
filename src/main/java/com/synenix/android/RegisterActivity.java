/*
 * First registration step: the user picks a country (the default code is 86) and enters a phone
 * number, then the server is asked to send a verification SMS. The country comes back from
 * SelectCountryActivity through onActivityResult as a serialized HashMap. Its display text goes
 * into the field and its bare code into countryCode. When the send succeeds with state "0",
 * EnterCodeActivity starts with the country code and mobile, and this screen finishes.
 */
package com.synenix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.net.util.NetWorkUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.util.NormalViewUtil;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity{
	
	Button btnNext;
	/**
	 * The request code used to start the country picker. It is matched in onActivityResult so that
	 * other results are ignored.
	 */
	static final int FLAG_SELECT_COUNTRY = 0x0111;
	EditText etSelectCountry,etPhone;
	/**
	 * Holds only the digits that are sent to the server, for example "86". The country field shows
	 * a name plus "    +86" for display and is never parsed back.
	 */
	String countryCode="";
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==FLAG_SELECT_COUNTRY && resultCode== Activity.RESULT_OK ){
			@SuppressWarnings("unchecked")
			HashMap<String, String> selectCountry=(HashMap<String, String>) data.getExtras().getSerializable("country");
			etSelectCountry.setText(selectCountry.get("country_cn")+"    +"+selectCountry.get("code"));
            countryCode=selectCountry.get("code");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_accout);
		btnNext=(Button) findViewById(R.id.btn_next);
		etSelectCountry=(EditText) findViewById(R.id.et_select_contry);
		etSelectCountry.setText(getResources().getString(R.string.china)+"    +"+"86");
        countryCode="86";
		etPhone=(EditText) findViewById(R.id.et_phone);
		
		etSelectCountry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NormalViewUtil.clearEditForce(RegisterActivity.this, etSelectCountry);
				Intent intent =new Intent(RegisterActivity.this, SelectCountryActivity.class);
				startActivityForResult(intent, FLAG_SELECT_COUNTRY);
			}
		});
		btnNext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				NormalViewUtil.clearEditForce(RegisterActivity.this, etSelectCountry);
				// The checks run in order, country first and then phone, and the first empty field
				// shows a toast and stops the request. The field is prefilled, so it is empty only
				// if the user clears it.
				if (etSelectCountry.getText().toString().trim().equals("")) {
			
					MessageShow.showToast(getResources().getString(R.string.choose_country), RegisterActivity.this);
				} else if(etPhone.getText().toString().trim().equals("")){
					MessageShow.showToast(getResources().getString(R.string.input_phone_num), RegisterActivity.this);

				} else{
					
					if (!NetWorkUtil.isConnectOK(RegisterActivity.this)) {
						MessageShow.showToast(getResources().getString(R.string.network_error), RegisterActivity.this);
					}

					

					HashMap<String, String> param = new HashMap<String, String>();
					param.put("mobile",etPhone.getText().toString().trim());
					param.put("country", countryCode.trim());
					// The busy dialog is dismissed in both the failure and the success callback.
					showDialogMessage(R.string.busy_submit);
					HttpUtil.get("https://api.app.example/Util/sendVerifySMS", new RequestParams(
							param), new AsyncHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
							// A failure toast appears only when a body came back, but the dialog
							// is dismissed either way.
							if(responseBody!=null)
								MessageShow.showToast(getResources().getString(R.string.register_fail),RegisterActivity.this);
							dimissDialog();
						}

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, byte[] responseBody) {
							dimissDialog();
							String result = new String(responseBody);
							try {
								JSONObject objResult = new JSONObject(result);
								// Here "state" is compared as the text "0", not parsed as a
								// number.
								if(objResult.get("state").toString().equals("0")){
									Intent intent=new Intent(RegisterActivity.this, EnterCodeActivity.class);
									// The next screen reads the extras "countryCode" and "mobile".
									// The phone is read from the field again when the reply
									// arrives.
									intent.putExtra("countryCode", countryCode.trim());
									intent.putExtra("mobile",etPhone.getText().toString().trim());
									startActivity(intent);
									// Finishing removes this screen, so pressing back from the
									// code entry screen does not return here.
									finish();
								}
								else {
									MessageShow.showToast(objResult.get("error").toString(), RegisterActivity.this);
								}
							} catch (JSONException e) {
								// A body that is not valid JSON shows a generic network-data
								// toast.
								MessageShow.showToast(getResources().getString(R.string.net_data_fail), RegisterActivity.this);
								e.printStackTrace();
							}
						
						}
					});
				}
			}
		});
	}
	
	
}
