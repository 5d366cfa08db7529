/*
 * Edits the remark text of a trip event. It is started with a remark extra to prefill the field;
 * with the updata flag it also takes a BaseTrip in the event extra. In that mode, confirming sends
 * the memo to the server, stores the trip locally and returns the memo. Without the flag it only
 * returns the text to the caller as the remark extra. Cancel, back and success all finish with a
 * transition animation.
 */
package com.synenix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.util.TripDbAdapter;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.util.NormalViewUtil;
import com.synenix.android.util.ToastUtil;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RemarkActivity extends BaseActivity {
	EditText remark;
	ImageButton sure, cancel;
	Button btn_del;
	BaseTrip baseTrip;
	/**
	 * Set from the updata extra; chooses between a server update and simply returning the text.
	 */
	boolean isUpdate=false;
	TripDbAdapter tripDbAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.remark_activity);
		this.remark = (EditText) this.findViewById(R.id.remark);
		this.sure = (ImageButton) this.findViewById(R.id.sure);
		btn_del = (Button) findViewById(R.id.btn_del);
		this.cancel = (ImageButton) this.findViewById(R.id.cancel);
		this.sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isUpdate){
					// The remark is set on baseTrip before the request, so the later local
					// database update stores it.
					baseTrip.setRemark(remark.getText().toString());
					updateRemark(baseTrip,remark.getText().toString());
				}else{
					Intent i = new Intent();
				    i.putExtra("remark", remark.getText().toString());
				    RemarkActivity.this.setResult(Activity.RESULT_OK, i);
				    RemarkActivity.this.finish();
				    overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
				}	
			}
		});
		this.cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				RemarkActivity.this.finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
			}
		});
		// Requires the intent to carry an extras bundle; the event is read only in update mode.
		String remarkDetil = getIntent().getExtras().getString("remark");
		isUpdate = getIntent().getBooleanExtra("updata",false);
		if(isUpdate){
			baseTrip = (BaseTrip) getIntent().getExtras().get("event");
		}
		this.remark.setText(remarkDetil);
		NormalViewUtil.reLoadInput(this.remark);
		
		btn_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				remark.setText("");
			}
		});
	}
	/**
	 * Sends event_id, memo and the session id. On state 0 the trip, which already holds the new
	 * remark, is written to the local database and the memo is returned as the result.
	 */
	public void updateRemark(final BaseTrip baseTrip,final String memo){
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("event_id", baseTrip.getEvent_id());
		param.put("memo", memo);
		param.put("ssid",((WithTripApplication) getApplication()).getSSID());
		showDialogMessage(R.string.busy_update_data);
		HttpUtil.get("https://api.travel-app.example/Event/update", new RequestParams(param),
		new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				String result = new String(responseBody);								
				dimissDialog();
				JSONObject objdata;					
				try {
					objdata = new JSONObject(result);
					int  state= Integer.parseInt(objdata.get("state").toString());
					if(state == 0){
						 ToastUtil.show(RemarkActivity.this,RemarkActivity.this.getResources().getString(R.string.modify_remark_success));
						// The adapter is created on first use; only a reused adapter is reopened
						// with openWrite.
						if(tripDbAdapter == null){
							tripDbAdapter = new TripDbAdapter(RemarkActivity.this);
						}else{
							tripDbAdapter.openWrite();
						}
						tripDbAdapter.updateTrip(baseTrip);
						Intent intent = new Intent();
						intent.putExtra("memo", memo);
						RemarkActivity.this.setResult(Activity.RESULT_OK, intent);
						RemarkActivity.this.finish();
						overridePendingTransition(R.anim.null_anim,R.anim.push_down_out);
					}else {
						// Failure paths show the detail and then a generic failure toast, and keep
						// the screen open for another try.
						MessageShow.showToast(objdata.get("error").toString(), RemarkActivity.this);
						
						 ToastUtil.show(RemarkActivity.this,RemarkActivity.this.getResources().getString(R.string.modify_remark_fail));
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(), RemarkActivity.this);
					
					 ToastUtil.show(RemarkActivity.this,RemarkActivity.this.getResources().getString(R.string.modify_remark_fail));
				}								
			}					
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				dimissDialog();
				if(responseBody != null){
					String result = new String(responseBody);
					MessageShow.showToast(result, RemarkActivity.this);
				}
				 ToastUtil.show(RemarkActivity.this,RemarkActivity.this.getResources().getString(R.string.modify_remark_fail));
			}
		});	
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back finishes with the same slide animation as cancel; every key-up is reported as
		// handled, including other keys.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
		}
		return true;
	}
}
