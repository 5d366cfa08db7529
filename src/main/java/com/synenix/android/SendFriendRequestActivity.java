/*
 * Sends a friend request with an editable note to the member whose id arrives in the "friend_id"
 * extra. onCreate fills the note from locally stored profile fields, and Send posts the session
 * id, friend id and note to the server. A response with state 0 shows a success toast and closes
 * the screen. Any other state shows the server's error text and keeps the screen open.
 */
package com.synenix.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.util.LocalHelper;
import com.synenix.android.util.NormalViewUtil;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class SendFriendRequestActivity extends BaseActivity{
	
	TextView send, cancel;
	Button btn_del;
	EditText remark;
	String member_id;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.send_friend_request_activity);
        
        remark = (EditText)findViewById(R.id.remark);
        send = (TextView)findViewById(R.id.send);
        btn_del = (Button)findViewById(R.id.btn_del);
        cancel = (TextView)findViewById(R.id.cancel);
        // getExtras() must not be null, so callers must always start this screen with the
        // "friend_id" extra.
        member_id = getIntent().getExtras().getString("friend_id");
        
        send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				addFriend();
			}
		});
        
        cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				SendFriendRequestActivity.this.finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
        
        NormalViewUtil.reLoadInput(remark);
        
        btn_del.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				remark.setText("");
			}
		});
        
        String name = LocalHelper.getDataByKey(SendFriendRequestActivity.this.getApplicationContext(), "name");
        String company = LocalHelper.getDataByKey(SendFriendRequestActivity.this.getApplicationContext(), "company");
        String job = LocalHelper.getDataByKey(SendFriendRequestActivity.this.getApplicationContext(), "job_title");
        
        // Builds a default greeting from the stored company, job title and name; any of them could
        // be null, and string concatenation would then insert "null" into the text.
        remark.setText("我是来自"+company+"的"+job+name+",加个好友吧！");
	}
	
	private void addFriend(){
		HashMap<String, String> param=new HashMap<String, String>();
        param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
        param.put("friend_user_id", member_id);
        // The note is sent exactly as it appears in the field, including any edits or an empty
        // value after the clear button is used.
        param.put("note", remark.getText().toString());
        HttpUtil.get("https://api.tripapp.example/FriendRequest/add", new RequestParams(param),
			      new AsyncHttpResponseHandler() {

			          @Override
			          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			              
			        	  String result= new String(responseBody);
			              try
			              {
			            	  JSONObject objdata= new JSONObject(result);
			            	  // "state" is parsed as an integer, so a non-numeric value throws.
			            	  // That exception, bad JSON, or a missing "error" key is swallowed by
			            	  // the empty catch and nothing is shown.
			            	  int state=Integer.parseInt(objdata.get("state").toString());
			            	  if(state==0){
			            		  
			            		  MessageShow.showToast(SendFriendRequestActivity.this.getResources().getString(R.string.add_friend_success), SendFriendRequestActivity.this);
			            		  SendFriendRequestActivity.this.finish();
			            	  }
			            	  else{
			            		  MessageShow.showToast(objdata.get("error").toString(), SendFriendRequestActivity.this);
			            	  }
			              }
			              catch(Exception e)
			              {
			              }
			           
			          }

			          // Transport failures do nothing: no message is shown and the screen stays
			          // open.
			          @Override
			          public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			          }
			});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
