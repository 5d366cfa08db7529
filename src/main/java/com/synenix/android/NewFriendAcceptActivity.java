/*
 * Lists the pending friend requests passed in by the caller and lets the user accept them one at a
 * time or all at once. onCreate takes the Person list from the intent extra "friends", opens the
 * local contact store, and binds the list to an adapter whose accept callback calls acceptFriend.
 * Both accept paths ask the server first and only then mark the contact as a friend in
 * PersonDbAdapter and refresh the view. The single path flags one row, while the batch path
 * empties the list. The store is closed in onDestroy.
 */
package com.synenix.android;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.synenix.android.data.Person;
import com.synenix.android.data.util.PersonDbAdapter;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.view.adapter.NewFriendAcceptAdapter;
import com.synenix.android.view.adapter.NewFriendAcceptAdapter.IAcceptListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFriendAcceptActivity extends BaseActivity {
	LinearLayout back;
	Button all_accept;
	ListView listView;
	NewFriendAcceptAdapter adapter;
	ArrayList<Person> new_friends=new ArrayList<Person>();
	PersonDbAdapter personDbAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_friend_accept_activity);
        initView();
        // This replaces the empty initial list. The adapter must be built after this line, because
        // it receives this list instance, and later changes to that instance are what the view
        // shows.
        new_friends=this.getIntent().getExtras().getParcelableArrayList("friends");
        if(personDbAdapter==null){
    		personDbAdapter=new PersonDbAdapter(getApplicationContext());
    	}else{
    		personDbAdapter.openWrite();
    	}
        adapter=new NewFriendAcceptAdapter(getApplicationContext(), new_friends,new IAcceptListener(){

			@Override
			public void accept(Person person,int index) {
				acceptFriend(person,index);
			}
        	
        });
        all_accept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				batchAcceptFriend();
			}
		});
        // The accept-all button is shown only for two or more requests; with a single request,
        // that row's own accept is enough.
        if(new_friends.size()>1){
        	all_accept.setVisibility(View.VISIBLE);
        }else{
        	all_accept.setVisibility(View.INVISIBLE);
        }
        back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NewFriendAcceptActivity.this.finish();
			}
        });
        
        listView.setAdapter(adapter);
	}
	
	private void initView(){
		back = (LinearLayout)this.findViewById(R.id.ib_back);
		all_accept = (Button)this.findViewById(R.id.all_accept);
		listView = (ListView)this.findViewById(R.id.friend_list);
	}
	
	/**
	 * index is the row's position at the time of the tap. The success handler writes back to
	 * new_friends at that position, so the list must keep its order while the request is in
	 * flight.
	 */
	private void acceptFriend(final Person person,final int index){
		HashMap<String,String> param = new HashMap<String,String>();
		param.put("ssid",((WithTripApplication)this.getApplication()).getSSID());
		param.put("friend_user_id",person.getPersonSsid());
		HttpUtil.get("https://api.service.example/Friend/add", (new RequestParams(param)), new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				JSONObject objdata;
				try {
					objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					if(state == 0){
						// Follows the same lazy-open rule as onCreate: build the adapter if it is
						// absent, otherwise reopen it for writing.
						if(personDbAdapter==null){
							personDbAdapter=new PersonDbAdapter(getApplicationContext());
						}else{
							personDbAdapter.openWrite();
						}
						// The local store is updated only after the server confirms with state 0,
						// so a rejected request leaves the contact unchanged.
						personDbAdapter.updateContacts("isFriend", "1", person.getPersonSsid());
						// Changes the row's model in place rather than removing the row, so it
						// stays in the list and the adapter can show it as accepted.
						new_friends.get(index).setFriend("1");
						adapter.notifyDataSetChanged();
					}
					else{
						MessageShow.showToast(objdata.get("error").toString(), NewFriendAcceptActivity.this);
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(),NewFriendAcceptActivity.this);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if(responseBody!=null){
					String result = new String(responseBody);
					MessageShow.show(result,NewFriendAcceptActivity.this);
				}
			}
		});
	}
	private void batchAcceptFriend(){
		HashMap<String,String> param = new HashMap<String,String>();
		param.put("ssid",((WithTripApplication)this.getApplication()).getSSID());
		// Every listed request is sent, including rows already accepted one at a time. The ids go
		// as one JSON array string; for example, ids a and b become ["a","b"].
		JSONArray ja=new JSONArray();
		for(int i=0;i<new_friends.size();i++){
			ja.put(new_friends.get(i).getPersonSsid());
		}
		param.put("friend_user_ids",ja.toString());
		HttpUtil.get("https://api.service.example/Friend/batchAdd", (new RequestParams(param)), new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				JSONObject objdata;
				try {
					objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					if(state == 0){
						if(personDbAdapter==null){
							personDbAdapter=new PersonDbAdapter(getApplicationContext());
						}else{
							personDbAdapter.openWrite();
						}
						for(int i=0;i<new_friends.size();i++){
							personDbAdapter.updateContacts("isFriend", "1", new_friends.get(i).getPersonSsid());
						}
						// Clearing empties the list the adapter shares, so the list view goes
						// blank after a successful batch.
						new_friends.clear();
						adapter.notifyDataSetChanged();
					}
					else{
						MessageShow.showToast(objdata.get("error").toString(), NewFriendAcceptActivity.this);
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(),NewFriendAcceptActivity.this);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if(responseBody!=null){
					String result = new String(responseBody);
					MessageShow.show(result,NewFriendAcceptActivity.this);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This is null only if onCreate never reached the adapter setup; otherwise the store
		// opened there is closed here.
		if(personDbAdapter!=null){
			personDbAdapter.close();
		}
	}

	
}
