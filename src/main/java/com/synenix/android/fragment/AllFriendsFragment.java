/*
 * Shows the user's friends from the local database, sorted by first letter, in an indexable list
 * whose header row stands for pending friend requests. onResume reloads the list from the database
 * and then asks the server for pending requests. The reply fills new_persons, updates the header
 * count and passes that count to the listener set by the parent pager fragment. Tapping the header
 * opens the request screen with those people, and tapping any other row opens that friend's card.
 * onCreateView must run before getFriendFromDB or getNewFriendList, because both use the adapter
 * and header it creates.
 */
package com.synenix.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.synenix.android.NewFriendAcceptActivity;
import com.synenix.android.PersonCardActivity;
import com.synenix.android.R;
import com.synenix.android.WithTripApplication;
import com.synenix.android.data.Person;
import com.synenix.android.data.util.PersonDbAdapter;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.view.FriendsHeadViewNew;
import com.synenix.android.view.IndexableListView;
import com.synenix.android.view.adapter.FriendAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllFriendsFragment extends  Fragment    {
	/**
	 * Backs the adapter directly; it is cleared and refilled in place so the adapter keeps the
	 * same list object.
	 */
	ArrayList<Person>  persons = new ArrayList<Person>();
	/**
	 * Pending requests from the last successful server reply, handed to the request screen when
	 * the header is tapped.
	 */
	ArrayList<Person>  new_persons = new ArrayList<Person>();
	IndexableListView listView;
	PersonDbAdapter personDbAdapter;
	FriendAdapter adapter;
	FriendsHeadViewNew headView;
	boolean hasNewFriends = false;
	FriendsViewPagerFragment.INewFriendNumListener  iFriendNumListener;
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
		 View contactsLayout = inflater.inflate(R.layout.friend_fragment_viewpager_layout, container, false);
		 listView = (IndexableListView) contactsLayout.findViewById(R.id.lvContact);
		 
		 listView.setFastScrollEnabled(true);
		 adapter = new FriendAdapter(getActivity(), persons);
		 listView.setAdapter(adapter);
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The header added with addHeaderView takes position 0, so row positions shift by
				// one: position 3 maps to persons.get(2).
				if (position == 0) {
					Intent i = new Intent();
					i.setClass(getActivity(), NewFriendAcceptActivity.class);
					i.putParcelableArrayListExtra("friends", new_persons);
					getActivity().startActivity(i);
				} else {
						Intent i = new Intent();
						i.setClass(getActivity(), PersonCardActivity.class);
						i.putExtra("friend_id", persons.get(position-1).getPersonSsid());
						getActivity().startActivity(i);
				}
			}
		});
		 headView = new FriendsHeadViewNew(getActivity());
		listView.addHeaderView(headView);
		return contactsLayout;
	 }
	 public  void  getFriendFromDB(){
		 // The first call creates the adapter, and later calls reopen the existing one for writing
		 // before reading.
		 if (personDbAdapter == null) {
			 personDbAdapter = new PersonDbAdapter(getActivity());
		}else{
			personDbAdapter.openWrite();
		}
		 persons.clear();
		 persons.addAll(personDbAdapter.getAllFriend());

			
			// The sort key is the stored first letter compared ignoring case, so "b" and "B" group
			// together.
			Collections.sort(persons, new Comparator<Person>() {
				@Override
				public int compare(Person lhs, Person rhs) {
					return lhs.getFirstAlphabet().compareToIgnoreCase(rhs.getFirstAlphabet());
				}
		     });
			adapter.notifyDataSetChanged();
			// Every local reload also starts a network refresh of pending requests.
			getNewFriendList();
	 }
	 
	 public  void setNewFriendNumListener( FriendsViewPagerFragment.INewFriendNumListener   iFriendNumListener){
		 this.iFriendNumListener = iFriendNumListener;
	 }
	 
	 @Override
	public void onResume() {
		 super.onResume();
		 // Runs each time the fragment returns to the foreground, so the list reflects database
		 // changes made elsewhere.
		 getFriendFromDB();
		
	}
	
	
	public void getNewFriendList(){
		HashMap<String, String> param = new HashMap<String, String>();
		// The request is keyed by the session id held by the application object.
		param.put("ssid", ((WithTripApplication) getActivity().getApplication()).getSSID());
		
		 HttpUtil.get("https://api.service.example/FriendRequest/lists", new RequestParams(param), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String result = new String(responseBody);
					try {
						JSONObject objdata = new JSONObject(result);
						// A state of 0 marks success in this reply. Any other value carries a
						// message under "error", which is shown as a toast.
						int state = Integer.parseInt(objdata.get("state").toString());
						if (state == 0) {
							// The list is cleared only on success, so a failed reply keeps the
							// previously loaded requests.
							new_persons.clear();
							JSONArray  jArray =objdata.getJSONArray("list");
							for (int i = 0; i < jArray.length(); i++) {
								
								// A missing key in any item throws JSONException, which skips the
								// remaining items and the count updates and goes to the catch
								// below.
								JSONObject  jo = jArray.getJSONObject(i);
								Person person = new Person();
								person.setAvatar_url(jo.getString("avatar"));
								person.setName(jo.getString("name"));
								person.setCompany(jo.getString("company"));
								person.setJob(jo.getString("job_title"));
								person.setContent(jo.getString("note"));
								person.setPersonSsid(jo.getString("member_id"));
								new_persons.add(person);
							}
							
							// The listener is optional, but the header count is updated in every
							// successful case.
							if (iFriendNumListener != null) {
								iFriendNumListener.setNum(new_persons.size());
							}
							headView.setNum(new_persons.size());
						} else {
							MessageShow.showToast(objdata.get("error").toString(), getActivity());
						}
					} catch (JSONException e) {
						MessageShow.show(e.getMessage(), getActivity());
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// The response body is shown only when the server sent one.
					if (responseBody != null) {
						String result = new String(responseBody);
						MessageShow.show(result, getActivity());
					}
				}
			});
		
	}
}
