/*
 * Loads the trips the user shares with one friend, whose id arrives as the "friend_id" intent
 * extra, and shows them in an expandable list grouped by year. getCommonTripList sends the request
 * with the session ssid. Its success callback parses the body with analyzeData, sorts the trips
 * newest first and hands them to cacheTripList. cacheTripList fills parentList with year labels
 * and childList with the matching trips, which are the two lists the adapter was built on. It then
 * refreshes the adapter and expands every group. A progress dialog is shown before the request and
 * dismissed on both success and failure.
 */
package com.synenix.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.synenix.android.data.AirTripType;
import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.FireTripType;
import com.synenix.android.data.HotelTripType;
import com.synenix.android.data.NormalTripType;
import com.synenix.android.data.PlayTripType;
import com.synenix.android.data.TourTripType;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.util.TextUtil;
import com.synenix.android.view.adapter.CommonTripAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonTripListActivity extends BaseActivity
{
	/**
	 * 共同行程列表
	 */
	ExpandableListView commonTrip;
	LinearLayout backLayout;
	
	/**
	 * Replaced wholesale by each successful response; the adapter never reads this list, only the
	 * grouped lists below.
	 */
	ArrayList<BaseTrip> trips = new ArrayList<BaseTrip>();
	/**
	 * Year labels in order of first appearance among the sorted trips; the group at index i here
	 * owns the trips at index i of childList.
	 */
	ArrayList<String> parentList = new ArrayList<String>();
	ArrayList<ArrayList<BaseTrip>> childList = new ArrayList<ArrayList<BaseTrip>>();

	/**
	 * Built on parentList and childList themselves, so changes to those lists reach the screen
	 * only after notifyDataSetChanged.
	 */
	CommonTripAdapter adapter;
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState)
	 {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.common_trip_activity);
	  commonTrip=(ExpandableListView)findViewById(R.id.common_trips);
	  adapter=new CommonTripAdapter(CommonTripListActivity.this, parentList, childList);
	  backLayout = (LinearLayout)findViewById(R.id.ib_back);
	  backLayout.setOnClickListener(new View.OnClickListener()
	  {
		@Override
		public void onClick(View v)
		{
			CommonTripListActivity.this.finish();
		}
	  });
	  
	  commonTrip.setAdapter(adapter);
	  commonTrip.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
	 {
	  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
	    long id)
	  {
	   // Returning false leaves child clicks to the list's default handling.
	   return false;
	  }
	 });
	 commonTrip.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
	 {
	  public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
	    long id)
	  {
	   // Returning true marks every group click as handled, so the default collapse never runs and
	   // the groups expanded in cacheTripList stay open.
	   return true;
	  }
	 });
	  // Requires the starting intent to carry extras with a "friend_id" string; the request is
	  // sent once per creation.
	  String friend_id=getIntent().getExtras().getString("friend_id");
	  getCommonTripList(friend_id);
	 }	 
	 
	 /**
	  * Appends one child group holding every trip whose start time converts to the given year,
	  * keeping the sorted order. Called once per parentList entry, in order, so that group
	  * positions line up; each call scans the whole trip list.
	  */
	 private void initChildData(String year){
 	    ArrayList<BaseTrip> list=new ArrayList<BaseTrip>();
 	   for(BaseTrip trip:trips)
 	   { 
 	       if(TextUtil.ConvertY(trip.getTime_start()).equals(year))
 	       {
 	    	  list.add(trip);
 	       }
 	   }
 	   childList.add(list);
     }
	 
	// 得到所有共同行程
	    public void getCommonTripList(String friend_id)
	    {
	    	showDialogMessage(this.getResources().getString(R.string.common_trip_dialog));
			HashMap<String, String> param=new HashMap<String,String>();
			param.put("other_user_id", friend_id);
			param.put("ssid", ((WithTripApplication)this.getApplication()).getSSID());
			// Both callbacks run later, and the trip fields are only updated from them.
			HttpUtil.get("https://api.tripapp.example/Event/common", new RequestParams(param), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					trips=analyzeData(CommonTripListActivity.this, responseBody);
					Comparator<BaseTrip> comp=new Comparator<BaseTrip>()
							{
								public int compare(BaseTrip lhs, BaseTrip rhs)
								{
									// The arguments are reversed against natural order, so larger
									// start-time strings come first; a trip starting "2015..."
									// precedes one starting "2014...".
									return rhs.getTime_start().compareTo(lhs.getTime_start());
								}
							};
				    Collections.sort(trips,comp);					 
					// Must run after sorting, because both the order of the years and the order of
					// trips within each year come from the sorted list.
					cacheTripList();
					dimissDialog();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					dimissDialog();
					// A failure leaves the list untouched; the body is shown raw only when the
					// server sent one.
					if(responseBody!=null)
					{
						String result=new String(responseBody);
						MessageShow.show(result, CommonTripListActivity.this);
					}
				}
			});
	    } 
	    
	 
	private void cacheTripList()
	{
		for(BaseTrip baseTrip:trips)
		{
			String year=TextUtil.ConvertY(baseTrip.getTime_start());
			// contains keeps each year once; since trips are sorted newest first, years are added
			// in descending order.
			if(!parentList.contains(year))
				parentList.add(year);
		}		
		for(int i=0;i<parentList.size();i++)
		{
			initChildData(parentList.get(i));
		}
		 // The adapter is notified before expanding so that the list knows about the new groups.
		 adapter.notifyDataSetChanged();
	     // count is read once, before this loop expands anything, while only the collapsed group
	     // rows are shown, so it equals the number of groups.
	     for (int i = 0, count = commonTrip.getCount(); i < count; i++)
	     {
	    	 commonTrip.expandGroup(i); 
	     }
	}
	
	/**
	 * Turns the response into trip objects. Only a state of 0 yields trips; any other state shows
	 * the raw body and the server's "error" text and returns an empty list. A JSONException, for
	 * example a required key missing from one event, stops parsing and returns the trips built
	 * before it.
	 */
	public ArrayList<BaseTrip> analyzeData(Context context, byte[] responseBody)
	{
		ArrayList<BaseTrip> data=new ArrayList<BaseTrip>();
		String result=new String(responseBody);
		JSONObject objdata;
		try 
		{
			objdata = new JSONObject(result);
			int state=Integer.parseInt(objdata.get("state").toString());
			if(state==0)
			{
				JSONArray objEvents=objdata.getJSONArray("events");
				for(int event_index=0;event_index<objEvents.length();event_index++)
				{
					JSONObject oneEvent=objEvents.getJSONObject(event_index);
					 String type=oneEvent.get("type").toString();
					 // The type code picks the subclass: 1 AirTripType, 2 FireTripType, 3
					 // HotelTripType, 4 TourTripType, 5 PlayTripType, 6 NormalTripType. All six
					 // copy the same common fields.
					 if (type.equals("1"))
					 {
						 AirTripType aAirTrip=new AirTripType();
						 aAirTrip.setName(oneEvent.get("name").toString());
						 aAirTrip.setType(oneEvent.get("type").toString());
						 aAirTrip.setEvent_id(oneEvent.get("event_id").toString());
						 aAirTrip.setTime_start(oneEvent.get("start_time").toString());
						 aAirTrip.setTime_end(oneEvent.get("end_time").toString());
						 aAirTrip.setRemark(oneEvent.get("memo").toString());
						 // Inviter details are read only when "avatar" is present, and in that
						 // case inviter_name and inviter_id must exist too.
						 if(oneEvent.has("avatar"))
						 {
							 aAirTrip.setInviter_image(oneEvent.get("avatar").toString());
							 aAirTrip.setInviter_name(oneEvent.get("inviter_name").toString());
							 aAirTrip.setInviter_id(oneEvent.get("inviter_id").toString());
						 }
						 // Types 1 and 2 keep both endpoints; the other types store only
						 // address_to.
						 aAirTrip.setTo_name(oneEvent.get("address_to").toString());
						 aAirTrip.setFrom_name(oneEvent.get("address_from").toString());
							
						 data.add(aAirTrip);
					 }
					 else if(type.equals("2"))
					 {
						 FireTripType aFireTrip=new FireTripType();
						 aFireTrip.setName(oneEvent.get("name").toString());
						 aFireTrip.setType(oneEvent.get("type").toString());
						 aFireTrip.setEvent_id(oneEvent.get("event_id").toString());
						 aFireTrip.setTime_start(oneEvent.get("start_time").toString());
						 aFireTrip.setTime_end(oneEvent.get("end_time").toString());
						 aFireTrip.setRemark(oneEvent.get("memo").toString());
						 if(oneEvent.has("avatar"))
						 {
							 aFireTrip.setInviter_image(oneEvent.get("avatar").toString());
							 aFireTrip.setInviter_name(oneEvent.get("inviter_name").toString());
							 aFireTrip.setInviter_id(oneEvent.get("inviter_id").toString());
						 }
						 aFireTrip.setTo_name(oneEvent.get("address_to").toString());
						 aFireTrip.setFrom_name(oneEvent.get("address_from").toString());
							
						 data.add(aFireTrip);
					 }
					 else if(type.equals("3"))
					 {
						 HotelTripType aHotelTrip=new HotelTripType();
						 aHotelTrip.setName(oneEvent.get("name").toString());
						 aHotelTrip.setType(oneEvent.get("type").toString());
						 aHotelTrip.setEvent_id(oneEvent.get("event_id").toString());
						 aHotelTrip.setTime_start(oneEvent.get("start_time").toString());
						 aHotelTrip.setTime_end(oneEvent.get("end_time").toString());
						 aHotelTrip.setRemark(oneEvent.get("memo").toString());
						 if(oneEvent.has("avatar"))
						 {
							 aHotelTrip.setInviter_image(oneEvent.get("avatar").toString());
							 aHotelTrip.setInviter_name(oneEvent.get("inviter_name").toString());
							 aHotelTrip.setInviter_id(oneEvent.get("inviter_id").toString());
						 }
						 aHotelTrip.setAddress_to_name(oneEvent.get("address_to").toString());
							
						 data.add(aHotelTrip);
					 }
					 else if (type.equals("4"))
					 {
						 TourTripType aTourTrip=new TourTripType();
						 aTourTrip.setName(oneEvent.get("name").toString());
						 aTourTrip.setType(oneEvent.get("type").toString());
						 aTourTrip.setEvent_id(oneEvent.get("event_id").toString());
						 aTourTrip.setTime_start(oneEvent.get("start_time").toString());
						 aTourTrip.setTime_end(oneEvent.get("end_time").toString());
						 aTourTrip.setRemark(oneEvent.get("memo").toString());
						 if(oneEvent.has("avatar"))
						 {
							 aTourTrip.setInviter_image(oneEvent.get("avatar").toString());
							 aTourTrip.setInviter_name(oneEvent.get("inviter_name").toString());
							 aTourTrip.setInviter_id(oneEvent.get("inviter_id").toString());
						 }
						 aTourTrip.setAddressName(oneEvent.get("address_to").toString());
							
						 data.add(aTourTrip);
					 }
					 else if(type.equals("5"))
					 {
						 PlayTripType aPlayTrip=new PlayTripType();
						 aPlayTrip.setName(oneEvent.get("name").toString());
						 aPlayTrip.setType(oneEvent.get("type").toString());
						 aPlayTrip.setEvent_id(oneEvent.get("event_id").toString());
						 aPlayTrip.setTime_start(oneEvent.get("start_time").toString());
						 aPlayTrip.setTime_end(oneEvent.get("end_time").toString());
						 aPlayTrip.setRemark(oneEvent.get("memo").toString());
						 if(oneEvent.has("avatar"))
						 {
							 aPlayTrip.setInviter_image(oneEvent.get("avatar").toString());
							 aPlayTrip.setInviter_name(oneEvent.get("inviter_name").toString());
							 aPlayTrip.setInviter_id(oneEvent.get("inviter_id").toString());
						 }
						 aPlayTrip.setAddressName(oneEvent.get("address_to").toString());
						 data.add(aPlayTrip);
					 }
					 else if(type.equals("6"))
					 {
						 NormalTripType aNormalTrip=new NormalTripType();
						 aNormalTrip.setName(oneEvent.get("name").toString());
						 aNormalTrip.setType(oneEvent.get("type").toString());
						 aNormalTrip.setEvent_id(oneEvent.get("event_id").toString());
						 aNormalTrip.setTime_start(oneEvent.get("start_time").toString());
						 aNormalTrip.setTime_end(oneEvent.get("end_time").toString());
						 aNormalTrip.setRemark(oneEvent.get("memo").toString());
						 if(oneEvent.has("avatar"))
						 {
							 aNormalTrip.setInviter_image(oneEvent.get("avatar").toString());
							 aNormalTrip.setInviter_name(oneEvent.get("inviter_name").toString());
							 aNormalTrip.setInviter_id(oneEvent.get("inviter_id").toString());
						 }
						 aNormalTrip.setAddressName(oneEvent.get("address_to").toString());
							
						 data.add(aNormalTrip);
					 }
					 else
					 {
						 // An event with an unrecognised type is shown raw and left out of the
						 // result.
						 MessageShow.show(oneEvent.toString(), context);
					 }
					
				}
			}
			else
			{
				MessageShow.show(result, context);
				MessageShow.showToast(objdata.get("error").toString(),context);
			}
		} catch (JSONException e)
		{			
			e.printStackTrace();
		}
		// Never null; it is empty on a non-zero state or when the first parse step fails.
		return data;
	}
	
}
