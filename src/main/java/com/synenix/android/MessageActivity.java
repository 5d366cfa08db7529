/*
 * Shows the comment thread of one event and lets the user post to it. onCreate resolves the thread
 * id, binds the pull-to-refresh list to the shared messages list, and loads the first page.
 * sendMessage posts the typed text and, on success, reloads the thread from the top through
 * refreshMessage. refreshMessage either replaces the list (no post_time) or appends an older page
 * (post_time of the last loaded entry), then records the first entry's time in the local trip
 * store. The hasMore flag from each list response decides whether scrolling to the bottom requests
 * another page.
 */
package com.synenix.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.android.data.Message;
import com.synenix.android.data.util.TripDbAdapter;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.view.RTPullListView;
import com.synenix.android.view.RTPullListView.OnRefreshListener;
import com.synenix.android.view.RTPullListView.ScrollToBottomListener;
import com.synenix.android.view.adapter.MessageAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity {
	LinearLayout back;
	EditText message;
	RTPullListView message_list;
	TextView title;
	Button send_btn;
	ArrayList<Message> messages = new ArrayList<Message>();
	MessageAdapter adapter;
	String parent_id;
	TripDbAdapter tripDbAdapter;
	String event_id;
	/**
	 * Set to 1 while the server reports more pages, and updated from has_more on every list
	 * response. It starts at 1 so the first bottom scroll is allowed to page.
	 */
	int hasMore = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_message);
		
		this.event_id= this.getIntent().getStringExtra("event_id");
		this.parent_id=this.getIntent().getStringExtra("parent_id");
		// With no parent_id extra, comments attach to the event itself, so both requests then key
		// on event_id.
		if(parent_id==null||parent_id.equals("")){
			this.parent_id=this.event_id;
		}
		
		message_list = (RTPullListView)this.findViewById(R.id.pull_refresh_listview);
		message = (EditText)this.findViewById(R.id.message);
		title = (TextView)this.findViewById(R.id.title);
		title.setText(this.getIntent().getStringExtra("event_title"));
		send_btn = (Button)this.findViewById(R.id.send_btn);
		back = (LinearLayout)this.findViewById(R.id.ib_back);
		// The adapter holds this same messages instance, which is only mutated in place and never
		// reassigned, so notifyDataSetChanged is enough to redraw.
		adapter = new MessageAdapter(getApplicationContext(), messages);
		message_list.setAdapter(adapter);
		
		message_list.setBackgroundColor(getResources().getColor(R.color.transparent));
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MessageActivity.this.finish();
			}
		});
		
		send_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button stays disabled until a response arrives, so repeated taps cannot post
				// the same text twice; both callbacks re-enable it.
				send_btn.setClickable(false);
				sendMessage();
			}
		});
		
		message_list.setonRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				refreshMessage(null);
			}
		});
		
		message_list.setScrollToBottomListener(new ScrollToBottomListener() {
			
			@Override
			public void toBottom() {
				// load older messages, paging by the time of the last loaded one
				if(messages.size()>0&&hasMore==1){
					refreshMessage(messages.get(messages.size()-1).getCreatTime());
				}
			}
		});
		// The initial load passes no post_time, which clears the list and fills it from the top.
		refreshMessage(null);
	}
	
	private void sendMessage(){
		HashMap<String,String> param = new HashMap<String,String>();
		param.put("ssid",((WithTripApplication)this.getApplication()).getSSID());
		param.put("event_id",parent_id);
		param.put("content", message.getText().toString());
		
		// A state of 0 means the post was accepted; any other state carries an error field that is
		// shown as a toast.
		HttpUtil.get("https://api.service.example/Comments/add", (new RequestParams(param)), new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				JSONObject objdata;
				try {
					objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					if(state == 0){
						message.setText("");
						message.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
						imm.hideSoftInputFromWindow(message.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
						// Reloads from the top so the new post appears; this starts its own
						// request, which calls onRefreshComplete again when it finishes.
						refreshMessage(null);
					}else{
						MessageShow.showToast(objdata.get("error").toString(), MessageActivity.this);
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(), MessageActivity.this);
				}finally{
					send_btn.setClickable(true);
					adapter.notifyDataSetChanged();
					message_list.onRefreshComplete();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if(responseBody!=null){
					String result = new String(responseBody);
					MessageShow.show(result, MessageActivity.this);
				}
				send_btn.setClickable(true);
			}
		});
	}
	
	/**
	 * A null post_time means a fresh load that clears messages first. A value, such as the
	 * creation time of the last loaded entry, requests the next older page, whose entries are
	 * appended in server order.
	 */
	private void refreshMessage(final Long post_time) {
		HashMap<String,String> param = new HashMap<String,String>();
		param.put("ssid",((WithTripApplication)this.getApplication()).getSSID());
		param.put("event_id",parent_id);
		if(post_time!=null){
			param.put("post_time",post_time+"");
		}
		
		HttpUtil.get("https://api.service.example/Comments/lists", (new RequestParams(param)), new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				JSONObject objdata;
				try {
					objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					// This is read before the state check, so an error response also updates the
					// paging flag. A missing has_more throws JSONException, and the whole page is
					// skipped.
					hasMore = Integer.parseInt(objdata.get("has_more").toString());
					if(state == 0){
						if(post_time==null){
							// The list is cleared only after a successful response, so a failed
							// refresh keeps the old entries visible.
							messages.clear();
						}
						JSONArray ja=objdata.getJSONArray("messages");
						for(int i=0;i<ja.length();i++){
							Message message=new Message();
							message.setContent(ja.getJSONObject(i).getString("content"));
							message.setId(ja.getJSONObject(i).getString("msg_id"));
							message.setPersonName(ja.getJSONObject(i).getString("user_name"));
							message.setPersonId(ja.getJSONObject(i).getString("user_id"));
							message.setMessageType(Integer.parseInt(ja.getJSONObject(i).getString("type")));
							message.setPersonAvatar(ja.getJSONObject(i).getString("avatar"));
							message.setCreatTime(Long.parseLong(ja.getJSONObject(i).getString("post_time")));
							messages.add(message);
						}
					}else{
						MessageShow.showToast(objdata.get("error").toString(), MessageActivity.this);
					}
					// Stores the time of entry 0 against event_id, not parent_id. For example, a
					// first entry with post_time 12345 writes the string "12345".
					if(messages!=null&&messages.size()>0){
						// A newly constructed adapter is used directly; an existing one is
						// reopened with openWrite before each write.
						if(tripDbAdapter==null){
							tripDbAdapter=new TripDbAdapter(getApplicationContext());
						}else{
							tripDbAdapter.openWrite();
						}
						tripDbAdapter.updateTripLastMessageTime(messages.get(0).getCreatTime()+"", event_id);
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(), MessageActivity.this);
				}finally{
					adapter.notifyDataSetChanged();
					message_list.onRefreshComplete();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if(responseBody!=null){
					String result = new String(responseBody);
					MessageShow.show(result, MessageActivity.this);
				}
				// Ends the pull spinner even when the request fails, leaving the list contents
				// unchanged.
				message_list.onRefreshComplete();
			}
		});
	}

}
