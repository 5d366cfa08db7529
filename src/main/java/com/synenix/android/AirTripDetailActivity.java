/*
 * Shows the details of one air trip and keeps them in step with the server. onCreate takes the
 * AirTripType from the "events" extra, swaps in the stored copy from TripDbAdapter when one
 * exists, and fills the views from it with setTripData. loadflightdata then fetches the event
 * detail, overwrites the flight, inviter, remark and member views, and writes the inviter, members
 * and status flags back to the database and into aty. The fetch runs again on pull-to-refresh,
 * from onResume, from the MenuButtonView resume callback, and after a member is deleted. Whether
 * the remark is editable and which contact card appears both follow whether aty's parent_id is
 * empty.
 */
package com.synenix.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.synenix.android.data.AirTripType;
import com.synenix.android.data.util.TripDbAdapter;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.ui.PopUi;
import com.synenix.android.util.TextUtil;
import com.synenix.android.util.ToastUtil;
import com.synenix.android.view.MenuButtonView;
import com.synenix.android.view.MyGridView;
import com.synenix.android.view.adapter.MemberAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirTripDetailActivity extends BaseActivity{
	
    /**
     * Views bound by id in onCreate; setTripData fills them from local data and loadflightdata
     * overwrites them from the server.
     */
    TextView tv_air_start_place,tv_air_start_time,tv_air_end_place,tv_air_end_time,plane_num,tv_start_h_m,tv_to_h_m,
            tv_baggage_carousel,tv_boarding_gate,tv_remark,tv_name,tv_from_floor,tv_to_floor,person_name,tv_load,tv_nums,tv_more;
    LinearLayout member_layout;
    /**成员列表*/
    ArrayList<HashMap<String,String>> members;
    /**
     * The trip being shown; loadflightdata updates its inviter, parent_id, acceptance and cancel
     * fields in place.
     */
    AirTripType aty;
    MemberAdapter memberAdapter;
    MyGridView gv_data;
    ImageView person_image;
    DisplayImageOptions options;
    Button remark_btn;
    RelativeLayout member_line_layout,ll_person_info,ll_remark,rl_address_from,rl_address_to;
    MenuButtonView menuButtonView;
    HorizontalScrollView horizontalScrollView;
    TripDbAdapter tripDbAdapter;
    /**
     * Read from the database in onCreate and onResume, then copied into aty so loadflightdata can
     * send it as msg_time.
     */
    String last_message_date;
    PullToRefreshScrollView mPullRefreshScrollView;
    String new_message_date;
    Typeface typeFace;
    PopUi.IDeleteUserListener deleteUserListener;
    /**
     * Filled only by a successful loadflightdata, so the inviter contact card shows an empty map
     * until the first response arrives.
     */
    HashMap<String,String> memberInviter=new HashMap<String, String>(); 
    //备注返回
    public static final int UPDATE_MEMO = 17;
    /**
     * Only UPDATE_MEMO with RESULT_OK is handled; the edited remark comes back in the "memo" extra
     * and replaces the remark text without another server call.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode ==  RESULT_OK ){
			switch (requestCode) {
			case UPDATE_MEMO:
				tv_remark.setText(data.getStringExtra("memo"));
		}}
		super.onActivityResult(requestCode, resultCode, data);
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.air_trip_detail);
        // Image options shared by the inviter avatar loads: fixed images for an empty URI or a
        // failed load, disk caching, exact scaling, RGB_565 bitmaps and a 300 ms fade-in.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.push).showImageOnFail(R.drawable.url_image_failed)
                  .resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
                  .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();
        // Precondition: the activity must be started with a Parcelable AirTripType under "events",
        // or getExtras or the later aty calls fail.
        aty=getIntent().getExtras().getParcelable("events");
        member_layout=(LinearLayout) findViewById(R.id.member_layout);
        member_line_layout=(RelativeLayout) findViewById(R.id.member_line_layout);
        tv_air_start_place=(TextView) findViewById(R.id.tv_air_start_place);
        tv_air_start_time=(TextView) findViewById(R.id.tv_air_start_time);
        // The thin Roboto face from assets, with fake bold, is applied to the four date and time
        // views.
        typeFace=Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
        tv_air_start_time.setTypeface(typeFace);
        tv_air_start_time.getPaint().setFakeBoldText(true);
        ll_person_info=(RelativeLayout) findViewById(R.id.ll_person_info);
        tv_air_end_place=(TextView) findViewById(R.id.tv_air_end_place);
        tv_air_end_time=(TextView) findViewById(R.id.tv_air_end_time);
        tv_air_end_time.setTypeface(typeFace);
        tv_air_end_time.getPaint().setFakeBoldText(true);
        plane_num=(TextView) findViewById(R.id.plane_num);
        tv_start_h_m=(TextView) findViewById(R.id.tv_start_h_m);
        tv_start_h_m.setTypeface(typeFace);
        tv_start_h_m.getPaint().setFakeBoldText(true);
        tv_to_h_m=(TextView) findViewById(R.id.tv_to_h_m);
        tv_to_h_m.setTypeface(typeFace);
        tv_to_h_m.getPaint().setFakeBoldText(true);
        remark_btn=(Button) findViewById(R.id.remark_btn);
        ll_remark=(RelativeLayout) findViewById(R.id.ll_remark);
        rl_address_from=(RelativeLayout) findViewById(R.id.rl_address_from);
        rl_address_to=(RelativeLayout) findViewById(R.id.rl_address_to);
        // On a first onCreate the field is still null, so the constructor path runs; the openWrite
        // branch matters when the same check runs in onResume and loadflightdata.
        if (tripDbAdapter == null) {
            tripDbAdapter = new TripDbAdapter(getApplicationContext());
        } else {
            tripDbAdapter.openWrite();
        }
        final String event_id= aty.getEvent_id();
        last_message_date=tripDbAdapter.getMessageUpdateTime(event_id); 
        // A stored trip with this event id replaces the intent copy, so locally saved inviter and
        // member data are shown first.
        if (tripDbAdapter.getTripByEventId(event_id)!=null) {
			aty=(AirTripType) tripDbAdapter.getTripByEventId(event_id);
		}
        // parent_id must be non-null. A non-empty parent_id shows the inviter panel and turns
        // remark editing off; an empty one hides the panel but keeps its space, because INVISIBLE
        // is used rather than GONE.
        if (!aty.getParent_id().equals("")) {
        	ll_remark.setClickable(false);
        	ll_person_info.setVisibility(View.VISIBLE);
            ll_person_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    PopUi.showContactCard(AirTripDetailActivity.this, imageLoader, memberInviter, null);
                }
            });
        }else {
        	ll_remark.setClickable(true);
        	ll_person_info.setVisibility(View.INVISIBLE);
		}
        ll_remark.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(AirTripDetailActivity.this, RemarkActivity.class);
                intent.putExtra("event", aty);
                intent.putExtra("updata", true);
                intent.putExtra("remark", tv_remark.getText().toString());
                // RemarkActivity receives the trip and the current remark text, and its result
                // comes back through onActivityResult under UPDATE_MEMO.
                startActivityForResult(intent, UPDATE_MEMO);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                
            }
        });
        // setOnClickListener makes a view clickable again, so the parent_id rule from above has to
        // be reapplied after the listener is attached.
        ll_remark.setClickable(aty.getParent_id().equals(""));
        rl_address_from.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Both airport rows open MapNavigationActivity, passing the short airport name as
                // "city" and the full name as "address".
                Intent intent = new Intent(AirTripDetailActivity.this, MapNavigationActivity.class);
                intent.putExtra("city", aty.getAirport_from_lite());
                intent.putExtra("address", aty.getAirport_from());
                startActivity(intent);
                overridePendingTransition(R.anim.push_up_in, R.anim.null_anim);
            }
        });
        rl_address_to.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AirTripDetailActivity.this, MapNavigationActivity.class);
                intent.putExtra("city", aty.getAirport_to_lite());
                intent.putExtra("address", aty.getAirport_to());
                startActivity(intent);
                overridePendingTransition(R.anim.push_up_in, R.anim.null_anim);
            }
        });
        tv_to_floor=(TextView) findViewById(R.id.tv_to_floor);
        tv_from_floor=(TextView) findViewById(R.id.tv_from_floor);
        person_name=(TextView) findViewById(R.id.tv_person_name);
        person_image=(ImageView) findViewById(R.id.iv_person_img);
        tv_baggage_carousel=(TextView) findViewById(R.id.tv_baggage_carousel);
        tv_boarding_gate=(TextView) findViewById(R.id.boarding_gate);
        tv_remark=(TextView) findViewById(R.id.remark);
        tv_name=(TextView) findViewById(R.id.tv_name);
        tv_load=(TextView) findViewById(R.id.tv_load);
        tv_nums=(TextView) findViewById(R.id.tv_nums);
        tv_more=(TextView) findViewById(R.id.tv_more);
        gv_data=(MyGridView) findViewById(R.id.gv_data);
        horizontalScrollView=(HorizontalScrollView) findViewById(R.id.hsv_bar);
        horizontalScrollView.setFocusable(true);
        horizontalScrollView.setFocusableInTouchMode(true);
        horizontalScrollView.requestFocus();
        // MenuButtonView receives aty and this activity; its resume callback runs this activity's
        // onResume, which reloads the trip from the server.
        menuButtonView=new MenuButtonView(getApplicationContext(),aty,this);
        menuButtonView.setOnResume(new MenuButtonView.OnResumeActivity() {
            @Override
            public void onResume() {
                AirTripDetailActivity.this.onResume();
            }
        });
        horizontalScrollView.addView(menuButtonView);
		members=new ArrayList<HashMap<String,String>>();
		// This list is what MemberAdapter shows; loadflightdata clears and refills this same
		// object instead of reassigning the field, so notifyDataSetChanged picks up the new
		// entries.
		members=aty.getMembers();
        memberAdapter=new MemberAdapter(this, members);
        gv_data.setAdapter(memberAdapter);
        // Local data is drawn first so the screen is filled before the server response arrives.
        setTripData(aty);
        mPullRefreshScrollView=(PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadflightdata(aty);
            }
        });
        // The first fetch starts here, and setRefreshing(true) shows the pull-to-refresh indicator
        // until onRefreshComplete runs in the response handler.
        loadflightdata(aty);
        mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshScrollView.setRefreshing(true);
        // The full member list opens in TripMemberListActivity; the link is shown only when there
        // are more than eight members.
        tv_more.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AirTripDetailActivity.this, TripMemberListActivity.class);
                intent.putExtra("trip", aty);
                startActivity(intent);
            }
        });
      //按成员数量显示成员区域
        if (members.size() <= 0) {
        	member_layout.setVisibility(View.GONE);
        	member_line_layout.setVisibility(View.GONE);
        } else if (members.size() <= 8) {
        	member_layout.setVisibility(View.VISIBLE);
        	member_line_layout.setVisibility(View.GONE);
        	tv_more.setVisibility(View.GONE);
        } else {
        	member_layout.setVisibility(View.VISIBLE);
        	member_line_layout.setVisibility(View.VISIBLE);
        	tv_more.setVisibility(View.VISIBLE);
        	tv_more.setText(getResources().getString(R.string.loading_more));
        	tv_more.setClickable(true);
        }
        // Captures the final event_id, so a delete from the contact card always targets this trip.
        deleteUserListener = new PopUi.IDeleteUserListener() {

            @Override
            public void deleteUser(String member_id) {
            	deleteUserByEvent(event_id, member_id);
            }
        };
        gv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Only a trip with an empty parent_id gives the contact card a delete callback;
                // otherwise null is passed, so the card gets nothing to delete with.
                if (!aty.getParent_id().equals("")) {
                    PopUi.showContactCard(AirTripDetailActivity.this, imageLoader, members.get(position), null);
                } else {
                    PopUi.showContactCard(AirTripDetailActivity.this, imageLoader, members.get(position),deleteUserListener);
                }
            }
        });
    }
    /**
     * Uses only the AirTripType passed in, with no network access. Dates go through ConvertYMDEHM
     * and clock times through ConvertHM.
     */
    private void setTripData(AirTripType aty) {
    	tv_air_start_place.setText(aty.getAirport_from());
    	tv_air_start_time.setText(TextUtil.ConvertYMDEHM(aty.getTime_start()));
    	tv_air_end_place.setText(aty.getAirport_to());
    	tv_air_end_time.setText(TextUtil.ConvertYMDEHM(aty.getTime_end()));
    	plane_num.setText(aty.getFlight());
    	tv_start_h_m.setText(TextUtil.ConvertHM(aty.getTime_start()));
    	tv_to_h_m.setText(TextUtil.ConvertHM(aty.getTime_end()));
    	person_name.setText(aty.getInviter_name());
    	imageLoader.displayImage(aty.getInviter_image(), person_image,options); 
    	tv_remark.setText(aty.getRemark());
    	tv_name.setText(aty.getCompany_name());
    	// The member count sits between two string resources; with 3 members the text is the
    	// prefix, then "3", then the suffix.
    	tv_nums.setText(getResources().getString(R.string.add_activiti_gyq)+aty.getMembers().size()+getResources().getString(R.string.add_activiti_r));
    }
    /**
     * Request parameters come from the aty field: session id, event id, and msg_time only when a
     * last message date is known. Every path ends the pull-to-refresh indicator.
     */
    public void loadflightdata(AirTripType att) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
        param.put("event_id", aty.getEvent_id());
        if (!aty.getLast_msg_date().equals("")) {
            param.put("msg_time", aty.getLast_msg_date());
        }
        RequestParams requestParams = new RequestParams(param);
    	HttpUtil.get("https://api.trip-service.example/Event/detail", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset before JSON parsing.
                String result = new String(responseBody);
    			try {
    				JSONObject objdata = new JSONObject(result);
    				// Going through toString lets state be parsed the same way whether the JSON
    				// holds a number or a string; 0 means success and anything else shows the
    				// "error" text.
    				int state = Integer.parseInt(objdata.get("state").toString());
    				if (state == 0) {
                        tv_nums.setText(getResources().getString(R.string.add_activiti_gyq)+ objdata.get("members_total").toString() + getResources().getString(R.string.add_activiti_r));
    					tv_remark.setText(objdata.get("memo").toString());
    					person_name.setText(objdata.get("inviter_name").toString());
    	                imageLoader.displayImage(objdata.get("inviter_avatar").toString(), person_image,options); 
    	                // The inviter fields are copied both into memberInviter for the contact
    	                // card and into aty, and then stored with updateTripInviter, so the next
    	                // onCreate starts with them.
    	                memberInviter.put("name", objdata.getString("inviter_name"));
    	                memberInviter.put("title", objdata.getString("inviter_title"));
    	                memberInviter.put("company", objdata.getString("inviter_company"));
    	                memberInviter.put("phone", objdata.getString("inviter_phone"));
    	                memberInviter.put("avatar", objdata.getString("inviter_avatar"));
    	                new_message_date=objdata.getString("last_msg_date");
    	                //更换联系信息
    	                aty.setInviter_name(objdata.getString("inviter_name"));
    	                aty.setInviter_title(objdata.getString("inviter_title"));
    	                aty.setInviter_company(objdata.getString("inviter_company"));
    	                aty.setInviter_phone(objdata.getString("inviter_phone"));
    	                tripDbAdapter.updateTripInviter(aty);
    					JSONObject flightdata = objdata.getJSONObject("flight");
    					tv_air_start_place.setText(flightdata.get("airport_from").toString());
    					tv_air_end_place.setText(flightdata.get("airport_to").toString());
    					// When deptime is null the times, terminals, baggage carousel and gate
    					// keep whatever setTripData or an earlier response put there. When it is
    					// set, arrtime and those other fields are read as well.
    					if (!flightdata.isNull("deptime")) {
    						tv_air_start_time.setText(TextUtil.ConvertYMDEHM(flightdata.get("deptime").toString()));
    						tv_air_end_time.setText(TextUtil.ConvertYMDEHM(flightdata.get("arrtime").toString()));
    						tv_start_h_m.setText(TextUtil.ConvertHM(flightdata.get("deptime").toString()));
    						tv_to_h_m.setText(TextUtil.ConvertHM(flightdata.get("arrtime").toString()));
    						tv_from_floor.setText(flightdata.get("terminal_from").toString());
    						tv_to_floor.setText(flightdata.get("terminal_to").toString());
    						tv_baggage_carousel.setText(flightdata.get("baggage_carousel").toString());
    						tv_boarding_gate.setText(flightdata.get("boarding_gate").toString());
						}
    					// A null distance shows "--"; otherwise the number is placed between two
    					// string resources.
    					if (flightdata.isNull("distance")) {
    						tv_load.setText("--");
						}else {
							tv_load.setText(getResources().getString(R.string.air_trip_detail_qc)+flightdata.get("distance").toString()+getResources().getString(R.string.air_trip_detail_gl));
						}
    					JSONArray jamembers = objdata.getJSONArray("members");
    					// Clearing first means members that are missing from the response drop out
    					// of the grid instead of piling up.
    					members.clear();
    		            for (int i = 0; i < jamembers.length(); i++) {
    		                JSONObject oneMember = jamembers.getJSONObject(i);
    		                HashMap<String, String> member = new HashMap<String, String>();
    		                // Every member object must contain all seven keys; one missing key
    		                // throws JSONException, and the catch below then reports it, so the
    		                // rest of this update does not run.
    		                member.put("name", oneMember.get("name").toString());
    		                member.put("member_id", oneMember.get("member_id").toString());
    		                member.put("title", oneMember.get("title").toString());
    		                member.put("company", oneMember.get("company").toString());
    		                member.put("avatar", oneMember.get("avatar").toString());
    		                member.put("status", oneMember.get("status").toString());
    		                member.put("phone", oneMember.get("phone").toString());
                            members.add(member);
    		            }
    		            if (members.size() <= 0) {
                        	member_layout.setVisibility(View.GONE);
                        	member_line_layout.setVisibility(View.GONE);
                        } else if (members.size() <= 8) {
                        	member_layout.setVisibility(View.VISIBLE);
                        	member_line_layout.setVisibility(View.GONE);
                        	tv_more.setVisibility(View.GONE);
                        } else {
                        	member_layout.setVisibility(View.VISIBLE);
                        	member_line_layout.setVisibility(View.VISIBLE);
                        	tv_more.setVisibility(View.VISIBLE);
                        	tv_more.setText(getResources().getString(R.string.loading_more));
                        	tv_more.setClickable(true);
                        }
                        // Reopens the database for writing before the members are saved, in the
                        // same way as onCreate and onResume.
                        if (tripDbAdapter == null) {
                            tripDbAdapter = new TripDbAdapter(getApplicationContext());
                        } else {
                            tripDbAdapter.openWrite();
                        }
                        tripDbAdapter.updateTripMembers(members,aty.getEvent_id());
                        // The server's parent_id, acceptance and cancel flags update aty, and
                        // updateTripButton and the msg_count value are passed on to the menu
                        // buttons.
                        aty.setParent_id(objdata.get("parent_id").toString());
                        aty.setHas_accepted(objdata.get("has_accepted").toString());
                        aty.setIs_cancel(objdata.get("has_cancel").toString());
                        menuButtonView.updateTripButton(aty);
                        menuButtonView.setMessageNum(objdata.getInt("msg_count"));
                        memberAdapter.notifyDataSetChanged();
                        // After the new content is laid out, the scroll view is moved back to the
                        // top.
                        mPullRefreshScrollView.scrollTo(0, 0);
    				} else {
    					MessageShow.showToast(objdata.get("error").toString(), AirTripDetailActivity.this);
    				}
                } catch (JSONException e) {
                    MessageShow.show(e.getMessage(), AirTripDetailActivity.this);
                } finally{
                    // Runs on success, on a non-zero state and on a parse error, so the refresh
                    // indicator never stays on after a response.
                    mPullRefreshScrollView.onRefreshComplete();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A network failure shows the connection message and ends the refresh; the data
                // already on screen stays.
                ToastUtil.show(AirTripDetailActivity.this, getResources().getString(R.string.add_activity_wifi));
                mPullRefreshScrollView.onRefreshComplete();
            }
        });
    }
    /**
     * Asks the server to remove one member from the event; on success the screen reloads through
     * onResume instead of editing the member list locally.
     */
    public void deleteUserByEvent(String event_id, String delete_user_id) {
    	HashMap<String, String> param = new HashMap<String, String>();
    	param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
    	param.put("event_id", event_id);
    	param.put("delete_user_id", delete_user_id);
        RequestParams requestParams = new RequestParams(param);
    	HttpUtil.get("https://api.trip-service.example/Event/deleteUserByEvent", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
    			try {
    				JSONObject objdata = new JSONObject(result);
    				int state = Integer.parseInt(objdata.get("state").toString());
    				if (state == 0) {	
                        // Calling onResume directly rereads the last message date and runs
                        // loadflightdata, which rebuilds the member grid from the server.
                        onResume();
    				} else {
    					MessageShow.showToast(objdata.get("error").toString(),AirTripDetailActivity.this);
    				}
                } catch (JSONException e) {
                    MessageShow.show(e.getMessage(), AirTripDetailActivity.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ToastUtil.show(AirTripDetailActivity.this, getResources().getString(R.string.add_activity_wifi));
            }
        });
    }
    @Override
    protected void onResume() {
        // Reopens or creates the database adapter, because the stored last message date must be
        // read before the fetch.
        if (tripDbAdapter == null) {
            tripDbAdapter = new TripDbAdapter(getApplicationContext());
        } else {
            tripDbAdapter.openWrite();
        }
        last_message_date=tripDbAdapter.getMessageUpdateTime(aty.getEvent_id());
        // The stored date goes into aty, so loadflightdata sends it as msg_time; an empty string
        // leaves that parameter out.
        aty.setLast_msg_date(last_message_date);
        // The fetch runs only after onCreate has set up the adapter and the trip.
        if (memberAdapter!=null && aty!=null) {
        	loadflightdata(aty);
		}
        super.onResume();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key closes the screen with a slide-right animation. True is returned for every
        // key code, so no key-up reaches the superclass handler.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finish();
            overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
            break;
        default:
            break;
        }
        return true;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
