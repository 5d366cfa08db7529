/*
 * Shows the action bar for one trip screen. It inflates a row of buttons, sends every click to one
 * shared listener, and sets which buttons are shown and how they look from the trip's cancel flag,
 * parent id, type and acceptance. Clicks either start other activities with extras taken from the
 * trip, or send GET requests with the session id to the server and read a JSON "state" field,
 * where 0 means success. The constructor's context is cast to WithTripApplication and the activity
 * to BaseActivity, so both casts must hold. setOnResume must be called before an accept succeeds,
 * because that path calls the listener without a null check.
 */
package com.synenix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.synenix.android.AddActivityActivity;
import com.synenix.android.AddHotelTripActivity;
import com.synenix.android.AddMeetingActivity;
import com.synenix.android.AddNormalActivity;
import com.synenix.android.BaseActivity;
import com.synenix.android.MessageActivity;
import com.synenix.android.PersonContactActivity;
import com.synenix.android.R;
import com.synenix.android.WithTripApplication;
import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.HotelTripType;
import com.synenix.android.data.NormalTripType;
import com.synenix.android.data.PlayTripType;
import com.synenix.android.data.TourTripType;
import com.synenix.android.data.util.TripDbAdapter;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.ui.PopUi;
import com.synenix.android.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A LinearLayout whose only child is the inflated button row. Everything is built in the
 * constructor, so the trip must be complete before construction.
 */
public class MenuButtonView extends LinearLayout {
	
	/**
	 * Callback fired after an accept or refuse succeeds and has been saved locally, so the host
	 * can refresh its own display.
	 */
	public interface OnResumeActivity{
		public void onResume();
	}
	
	/**
	 * press layout
	 */
	Button appoint;
	Button message;
	Button share;
	Button edit;
	/**
	 * Dot toggled by setNewPointVisible, separate from the numeric unread counter.
	 */
	ImageView message_new_point;
	ImageButton back;
	LinearLayout shareLayout;
	/**
	 * Wraps the edit button; hidden for the host's own trips of type "1" or "2".
	 */
	LinearLayout editLayout;
	/**
	 * Unread count; setMessageNum hides it when the count is zero.
	 */
	TextView not_read_num_text;
	
	/**
	 * current trip
	 */
	BaseTrip baseTrip;
	
	/**
	 * Cast to WithTripApplication for the session id in every request method, so this must be that
	 * application object and not the activity.
	 */
	Context context;
	
	/**
	 * Target for starting screens, setting results and finishing; cast to BaseActivity for the
	 * progress dialog.
	 */
	Activity activity;
	
	MenuClickListener menuClickListener;
	
	/**
	 * Created on the first successful accept; later successes reopen it for writing instead of
	 * creating a new one.
	 */
	TripDbAdapter tripDbAdapter;
	
	OnResumeActivity onResumeActivity;
	
	/**
	 * True while the edit button shows the agree drawable (has_accepted "0"); every successful
	 * accept request flips it.
	 */
	boolean isAccept = false;
	
	public MenuButtonView(Context context, BaseTrip baseTrip,Activity activity) {
		super(context);
		this.baseTrip = baseTrip;
		this.context = context;
		this.activity = activity;
		initView();
	}
	
	/**
	 * Inflates with a null parent, so the root's XML layout params are dropped; addView below
	 * supplies full width and wrapped height instead.
	 */
	private void initView() {
		View baseView = LayoutInflater.from(context).inflate(
				R.layout.trip_button_layout, null);
		appoint = (Button) baseView.findViewById(R.id.btn_add);
		message = (Button) baseView.findViewById(R.id.btn_message);
		share = (Button) baseView.findViewById(R.id.btn_share);
		edit = (Button) baseView.findViewById(R.id.btn_edit);
		message_new_point = (ImageView) baseView.findViewById(R.id.message_new_point);
		back = (ImageButton) baseView.findViewById(R.id.btn_back);
		editLayout = (LinearLayout) baseView.findViewById(R.id.edit_layout);
		shareLayout = (LinearLayout) baseView.findViewById(R.id.share_layout);
		
		not_read_num_text = (TextView) baseView.findViewById(R.id.not_read_num);
		
		// Must exist before setClick, which hands this single instance to all five buttons.
		menuClickListener = new MenuClickListener();
		
		setClick();
		
		// Runs after the views are found because it reads baseTrip and changes those views.
		setButtonState();
		
		this.addView(baseView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

	}
	
	public void setOnResume(OnResumeActivity listener){
		this.onResumeActivity = listener;
	}
	
	/**
	 * Any value other than VISIBLE, including INVISIBLE, gives GONE, so the dot's space collapses.
	 */
	public void setNewPointVisible(int visible ){
		if(message_new_point!=null){
			if(visible==View.VISIBLE){
				message_new_point.setVisibility(View.VISIBLE);
			}else{
				message_new_point.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Zero uses INVISIBLE, so the badge keeps its space; for example 3 shows "3". Any non-zero
	 * value, negative included, is shown as text.
	 */
	public void setMessageNum(int num){
		if(num==0){
			not_read_num_text.setVisibility(View.INVISIBLE);
		}else{
			not_read_num_text.setVisibility(View.VISIBLE);
			not_read_num_text.setText(num+"");
		}
	}
	
	/**
	 * Any is_cancel other than "0" counts as cancelled. This method only hides editLayout and
	 * shareLayout and never makes them visible again, so calling updateTripButton cannot restore
	 * them.
	 */
	private void setButtonState(){
		boolean isCancle ;
		if(baseTrip.getIs_cancel().equals("0")){
			isCancle = false;
		}else{
			isCancle = true;
		}
		// A non-empty parent id marks a trip the user was invited to. For these, edit becomes an
		// accept/refuse toggle: has_accepted "0" shows the agree drawable, and anything else shows
		// refuse.
		if(!baseTrip.getParent_id().trim().equals("")){
			 if(baseTrip.getHas_accepted().equals("0")){
				 isAccept = true;
				 edit.setBackgroundResource(R.drawable.trip_agree_selector);
			 }else{
				 isAccept = false;
				 edit.setBackgroundResource(R.drawable.trip_refuse_selector);
			 }
		}else{
			if(baseTrip.getType().equals("1") || baseTrip.getType().equals("2")){
				editLayout.setVisibility(View.GONE);
			}
		}
		
		// INVISIBLE rather than GONE keeps the remaining buttons in the same positions on a
		// cancelled trip.
		if(isCancle){
			appoint.setVisibility(View.INVISIBLE);
			edit.setVisibility(View.INVISIBLE);
		}else{
			appoint.setVisibility(View.VISIBLE);
			edit.setVisibility(View.VISIBLE);
		}
		
		// Share is hidden for types "1", "2" and "hotel", whether the trip is the user's own or an
		// invitation.
		if(baseTrip.getType().equals("1") || baseTrip.getType().equals("2") || baseTrip.getType().equals("hotel")){
			shareLayout.setVisibility(View.GONE);
		}
	}
	
	private void setClick(){
		appoint.setOnClickListener(menuClickListener);
		edit.setOnClickListener(menuClickListener);
		message.setOnClickListener(menuClickListener);
		share.setOnClickListener(menuClickListener);
		back.setOnClickListener(menuClickListener);
	}
	
	/**
	 * Sends each click to its action by view id. Ids not listed here are ignored.
	 */
	public class MenuClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_add:
				setAppoint();
				break;
			case R.id.btn_message:
				// The message screen gets the event id, parent id and title.
				Intent intent = new Intent(activity,MessageActivity.class);
				intent.putExtra("event_id", baseTrip.getEvent_id());
				intent.putExtra("parent_id", baseTrip.getParent_id());
				intent.putExtra("event_title", baseTrip.getName());
				activity.startActivity(intent);
				break;
			case R.id.btn_share:
				getShareDetails();
				break;
			// Finishes first and then sets the slide-right animation, which is how this exit
			// transition is replaced.
			case R.id.btn_back:
				activity.finish();
				activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				break;
			// Uses the same empty-parent test as setButtonState: own trips open the edit form, and
			// invited trips toggle acceptance.
			case R.id.btn_edit:
				if(baseTrip.getParent_id().trim().equals("")){
					setState();
				}else{
					setAccept();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * update TripButton State
	 * @param baseTrip
	 */
	
	public void updateTripButton(BaseTrip baseTrip){
		// Swaps in the new trip and recomputes visibility. isAccept is recomputed only when the
		// new trip has a parent id.
		this.baseTrip = baseTrip;
		setButtonState();
	}
	
	/**
	 * accept or refuse
	 */
	public void setAccept(){
		// Sends the opposite of the current value: has_accepted "1" sends "0", and anything else
		// sends "1". For example, "0" sends accept=1.
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("accept", baseTrip.getHas_accepted().trim().equals("1")?"0":"1");
		maps.put("ssid", ((WithTripApplication)context).getSSID());
		maps.put("event_id", baseTrip.getEvent_id());
		((BaseActivity)activity).showDialogMessage(context.getResources().getString(R.string.updating));
		HttpUtil.get("https://api.trips.example/Event/accept", new RequestParams(maps), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				((BaseActivity)activity).dimissDialog();
				
				// The body is decoded with the platform default charset before JSON parsing.
				String result = new String(responseBody);
				try {
					JSONObject objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					if(state == 0 ){
						ToastUtil.show(context, context.getResources().getString(R.string.update_success));
						// The toggle follows isAccept, not the response body. If agree was
						// showing, the trip becomes accepted "1" and the refuse drawable is shown.
						if(isAccept){
							isAccept = false;
							baseTrip.setHas_accepted("1");
							edit.setBackgroundResource(R.drawable.trip_refuse_selector);
						}else{
							isAccept = true;
							baseTrip.setHas_accepted("0");
							edit.setBackgroundResource(R.drawable.trip_agree_selector);
						}
						
						// Lazy creation; an existing adapter is reopened for writing because
						// earlier use may have left it closed.
						if(tripDbAdapter == null){
							tripDbAdapter = new TripDbAdapter(context);
						}else{
							tripDbAdapter.openWrite();
						}
						
						// Saves the new has_accepted value so the local copy matches the server.
						tripDbAdapter.setTripAcceptOrRefuse(baseTrip.getEvent_id(), baseTrip.getHas_accepted());
						
						// Runs only after the local database write, so the host refresh reads the
						// updated value.
						onResumeActivity.onResume();
					}else{
						ToastUtil.show(context, context.getResources().getString(R.string.update_fail));
						// The server's error text is shown in addition to the generic failure
						// toast.
						MessageShow.showToast(objdata.get("error").toString(), context);
					}
				} catch (JSONException e) {
					ToastUtil.show(context, context.getResources().getString(R.string.update_fail));
					MessageShow.show(e.getMessage(),context);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				((BaseActivity)activity).dimissDialog();
				// On network or HTTP failure, any raw body is shown before the generic toast.
				if(responseBody != null){
					MessageShow.show(new String(responseBody),context);
				}
				ToastUtil.show(context, context.getResources().getString(R.string.update_fail));
			}
		});
	}
	
	/**
	 * appoint
	 */
	public void setAppoint(){
		// Opens the contact picker in invite mode for this event, sliding in from the left.
		Intent intent = new Intent(context, PersonContactActivity.class);
		intent.putExtra("event_id", baseTrip.getEvent_id());
		intent.putExtra("mode", "invite");
		intent.putExtra("appoint", "1");
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	/**
	 * update state
	 */
	public void setState(){
		// Only own trips can be edited. Types "1", "2" and unrecognised types do nothing. Each
		// handled type string must match the trip's concrete class, or the cast throws.
		if(baseTrip.getParent_id().trim().equals("")){
			String triptype = baseTrip.getType();
			if(triptype.equals("1") || triptype.equals("2")){}else{
				if(baseTrip.getType().equals("4")){//会议
					Intent intent = new Intent(context,AddMeetingActivity.class);
					intent.putExtra("event", (TourTripType)baseTrip);
					// The result comes back to the host activity's onActivityResult with
					// REQUEST_CODE_UPDATE_TRIP; this view does not see it.
					activity.startActivityForResult(intent, REQUEST_CODE_UPDATE_TRIP);
					activity.overridePendingTransition(R.anim.push_up_in, R.anim.null_anim);
				}else if(baseTrip.getType().equals("5")){
					Intent intent = new Intent(context,AddActivityActivity.class);
					intent.putExtra("event", (PlayTripType)baseTrip);
					activity.startActivityForResult(intent, REQUEST_CODE_UPDATE_TRIP);
					activity.overridePendingTransition(R.anim.push_up_in, R.anim.null_anim);
				}else if(baseTrip.getType().equals("6")){
					Intent intent = new Intent(context,AddNormalActivity.class);
					intent.putExtra("event", (NormalTripType)baseTrip);
					activity.startActivityForResult(intent, REQUEST_CODE_UPDATE_TRIP);
					activity.overridePendingTransition(R.anim.push_up_in, R.anim.null_anim);
				}else if(baseTrip.getType().equals("3")){
					Intent intent = new Intent(context,AddHotelTripActivity.class);
					intent.putExtra("event", (HotelTripType)baseTrip);
					activity.startActivityForResult(intent, REQUEST_CODE_UPDATE_TRIP);
					activity.overridePendingTransition(R.anim.push_up_in, R.anim.null_anim);
				}
			}
		}
	}
	
	public static final int REQUEST_CODE_UPDATE_TRIP = 0x0011;
	public static final int REQUEST_CODE_DELETE = 0x0013;
	/**
	 * Delete popup handlers ignore their arguments and act on the current baseTrip and its inviter
	 * instead.
	 */
	PopUi.ICallDeleteListener callback = new PopUi.ICallDeleteListener() {
		@Override
		public void deleteTrip(BaseTrip trip) {
			setDelete();
		}
		
		@Override
		public void deleteAll(String inviter_id) {
			setDeleteAll();
		}
		
		@Override
		public void addBlacklist(String inviter_id, String user_id) {
			addBlackList();
		}
	};
	
	
	
	/**
	 * Deletes this event on the server. On success it returns result code 1 with the trip and
	 * finishes, so the caller can remove that single trip.
	 */
	public void setDelete(){
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", ((WithTripApplication)context).getSSID());
		maps.put("event_id",baseTrip.getEvent_id());
		((BaseActivity)activity).showDialogMessage(context.getResources().getString(R.string.updating));
		HttpUtil.get("https://api.trips.example/Event/delete", new RequestParams(maps), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				((BaseActivity)activity).dimissDialog();
				String result = new String(responseBody);
				try {
					JSONObject objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					
					if(state == 0 ){
						ToastUtil.show(context, context.getResources().getString(R.string.delete_success));
						Intent intent = new Intent();
						intent.putExtra("trip", baseTrip);
						// Result code 1 marks a single-trip deletion; setDeleteAll uses 2 for
						// deleting by inviter.
						activity.setResult(1,intent);
						activity.finish();
						activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
					}else{
						MessageShow.showToast(objdata.get("error").toString(), context);
						ToastUtil.show(context, context.getResources().getString(R.string.delete_fail));
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(), context);
					ToastUtil.show(context, context.getResources().getString(R.string.delete_fail));
				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				((BaseActivity)activity).dimissDialog();
				if(responseBody != null){
					MessageShow.show(new String(responseBody),context);
				}
				ToastUtil.show(context, context.getResources().getString(R.string.delete_fail));
			}
		});
	}
	
	/**
	 * Blocks the inviter of an invited trip. Own trips (empty parent id) only show a toast and
	 * send nothing.
	 */
	public void addBlackList(){
		if(baseTrip.getParent_id().equals("") || baseTrip.getParent_id() == null){
			ToastUtil.show(context, context.getResources().getString(R.string.can_not_add_blacklist));
			return;
		}
		
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", ((WithTripApplication)context).getSSID());
		// The id sent as user_id is the inviter's, not the current user's.
		maps.put("user_id",baseTrip.getInviter_id());
		((BaseActivity)activity).showDialogMessage(context.getResources().getString(R.string.updating));
		HttpUtil.get("https://api.trips.example/UserBlacklist/add", new RequestParams(maps), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				((BaseActivity)activity).dimissDialog();
				String result = new String(responseBody);
				try {
					JSONObject objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					
					if(state == 0){
						ToastUtil.show(context, context.getResources().getString(R.string.add_blacklist_success));
						// Finishes without setting a result, unlike the two delete paths.
						activity.finish();
						activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
					}else{
						MessageShow.showToast(objdata.get("error").toString(), context);
						ToastUtil.show(context, context.getResources().getString(R.string.add_blacklist_fail));
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(),context);
					ToastUtil.show(context, context.getResources().getString(R.string.add_blacklist_fail));
				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				((BaseActivity)activity).dimissDialog();
				if(responseBody != null){
					MessageShow.show(new String(responseBody),context);
				}
				ToastUtil.show(context, context.getResources().getString(R.string.add_blacklist_fail));
			}
		});
	}
	
	/**
	 * Deletes every trip from this trip's inviter. On success it returns code 2 with inviter_id so
	 * the caller can drop all of that inviter's trips.
	 */
	public void setDeleteAll(){
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", ((WithTripApplication)context).getSSID());
		maps.put("user_id",baseTrip.getInviter_id());
		((BaseActivity)activity).showDialogMessage(context.getResources().getString(R.string.updating));
		HttpUtil.get("https://api.trips.example/Event/deleteAllByUser", new RequestParams(maps), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				((BaseActivity)activity).dimissDialog();
				String result = new String(responseBody);
				try {
					JSONObject objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					
					if(state == 0){
						ToastUtil.show(context, context.getResources().getString(R.string.delete_success));
						Intent intent = new Intent();
						intent.putExtra("inviter_id", baseTrip.getInviter_id());
						activity.setResult(2,intent);
						activity.finish();
						activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
					}else{
						MessageShow.showToast(objdata.get("error").toString(), context);
						ToastUtil.show(context, context.getResources().getString(R.string.delete_fail));
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(),context);
					ToastUtil.show(context, context.getResources().getString(R.string.delete_fail));
				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				((BaseActivity)activity).dimissDialog();
				if(responseBody != null){
					MessageShow.show(new String(responseBody),context);
				}
				ToastUtil.show(context, context.getResources().getString(R.string.delete_fail));
			}
		});
	}
	
	/**
	 * share
	 */
	public void getShareDetails() {
		// Unlike the other requests, no progress dialog is shown. Success needs title, url and
		// describe; if any is missing, getString throws and the share_fail toast is shown.
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("ssid", ((WithTripApplication) context).getSSID());
		maps.put("event_id", baseTrip.getEvent_id());
		HttpUtil.get("https://api.trips.example/share", new RequestParams(maps),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							if (state == 0) {
								String title = objdata.getString("title");
								String url = objdata.getString("url");
								String describe = objdata.getString("describe");
								showShare(title,url,describe);
							} else {
								ToastUtil.show(
										context,
										context.getResources().getString(
												R.string.share_fail));
							}
						} catch (JSONException e) {
							ToastUtil.show(context, context.getResources()
									.getString(R.string.share_fail));
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						if (responseBody != null) {
							String response = new String(responseBody);
							MessageShow.show(response, context);
						}
						ToastUtil.show(context, context.getResources()
								.getString(R.string.share_fail));
					}
				});
	}
	
	/**
	 * Initialises the share SDK on every call before building the dialog. The server's url is used
	 * as the title link, page link and site link.
	 */
	private void showShare(String title,String url,String describe) {
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		// The notification uses the app icon and the app name from resources.
		oks.setNotification(R.drawable.icon_for_share,context.getString(R.string.withtrip));
		oks.setTitle(title);
		oks.setTitleUrl(url);
		oks.setText(describe);
		oks.setUrl(url);
		oks.setComment("");
		oks.setSite(context.getString(R.string.withtrip));
		oks.setSiteUrl(url);
		// The share image is a fixed remote image, not one from the server response.
		oks.setImageUrl("http://demo-api.trips.example/Public/webapp/images/ico-share.jpg");
		// 启动分享GUI
		oks.show(context);
	}
	
}
