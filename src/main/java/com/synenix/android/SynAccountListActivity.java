/*
 * Shows the email addresses bound to the current session, loaded from the server into the emails
 * list that backs EmailListAdapter. Each entry is a map with "email" and "type". Tapping an entry
 * of type "0" opens a password dialog and binds it again with that password. The adapter's unbind
 * callback asks the server to unbind and removes the row once the server confirms. The right
 * button starts another screen for a result, and a RESULT_OK reply is added at the top. Pulling
 * down reloads the whole list, and every request sends the ssid held by WithTripApplication.
 */
package com.synenix.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.ui.PopUi;
import com.synenix.android.ui.PopUi.IInputPersonListener;
import com.synenix.android.util.ToastUtil;
import com.synenix.android.view.SwipeListView;
import com.synenix.android.view.SwipeListViewListener;
import com.synenix.android.view.adapter.EmailListAdapter;
import com.synenix.android.view.adapter.EmailListAdapter.ItemListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynAccountListActivity extends BaseActivity {
	PullToRefreshScrollView pull_refresh_scrollview;
	SwipeListView slv_email;
	
	/**
	 * The same list object is shared by the adapter and all network callbacks. It is only changed
	 * in place by clear, add and remove, and each change is followed by notifyDataSetChanged so
	 * the adapter redraws from it.
	 */
	ArrayList<HashMap<String, String>> emails;
	EmailListAdapter adapter;
	
	LinearLayout btn_back;
	ImageButton btn_right;
	/**
	 * Request code passed to startActivityForResult when the right button is pressed.
	 */
	final int BIND_EMAIL = 17;
	/**
	 * A RESULT_OK reply must carry "email" and "type" extras. The new entry goes in at index 0 so
	 * it shows at the top before any reload.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			String email = data.getExtras().getString("email");
			String type = data.getExtras().getString("type");
			HashMap<String,String> aemail = new HashMap<String,String>();
			aemail.put("email", email);
			aemail.put("type", type);
			
			emails.add(0,aemail);
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.syn_account_list);
		btn_right = (ImageButton) findViewById(R.id.btn_right);
		pull_refresh_scrollview = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		slv_email = (SwipeListView) findViewById(R.id.slv_email);
		btn_back = (LinearLayout) findViewById(R.id.ib_back);
		slv_email.setMeasure(true);
		
		// Created before the adapter because the adapter is built around this exact list
		// reference.
		emails = new ArrayList<HashMap<String,String>>();

		adapter = new EmailListAdapter(this,emails,slv_email);
		adapter.setItemlistener(new ItemListener() {
			@Override
			public void unbind(int position) {
				String email = emails.get(position).get("email");
				unbindEmailFromNet(position, email);
			}
		});
		
		slv_email.setAdapter(adapter);
		
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			}
		});
		pull_refresh_scrollview.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				getAccountList();
			}
		});
		// Uses integer arithmetic with the multiply done first: on a screen 1080 px wide this
		// gives 1080*2/3 = 720.
		slv_email.setOffsetLeft(getDeviceWidth() * 2 / 3);
		slv_email.setSwipeListViewListener(new SwipeListViewListener() {
			
			@Override
			public void onStartOpen(int position, int action, boolean right) {
				
			}
			
			@Override
			public void onStartClose(int position, boolean right) {
				
			}
			
			@Override
			public void onOpened(int position, boolean toRight) {
				// Keeps at most one row swiped open by closing the previously opened row when a
				// different one opens. The size check skips the close if the list has since shrunk
				// below that index, for example after an unbind or a refresh.
				if (listOpenedIndex != -1) {
					if (listOpenedIndex != position && listOpenedIndex < emails.size()) {
						slv_email.getTouchListener().closeAnimate(listOpenedIndex);
					}
				}
				listOpenedIndex = position;
			}
			
			@Override
			public void onMove(int position, float x) {
				
			}
			
			@Override
			public void onListChanged() {
				
			}
			
			@Override
			public void onLastListItem() {
				
			}
			
			@Override
			public void onFirstListItem() {
				
			}
			
			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				
			}
			
			@Override
			public void onClosed(int position, boolean fromRight) {
				
			}
			
			@Override
			public void onClickFrontView(final int position) {
				//绑定邮箱
				if(emails.get(position).get("type").equals("0")){
					// Only entries of type "0" respond to a tap. The text submitted in the dialog
					// becomes the password, and the email is read again from emails at submit time
					// using the captured position.
					PopUi.showInputPerson(SynAccountListActivity.this, getString(R.string.input_email_password), "", new IInputPersonListener() {
						@Override
						public void submit(String msg) {
							bindEmail(emails.get(position).get("email"), msg);
						}
					}, false);
					
				}
			}
			
			@Override
			public void onClickBackView(int position) {
				
			}
			
			@Override
			public void onChoiceStarted() {
				
			}
			
			@Override
			public void onChoiceEnded() {
				
			}
			
			@Override
			public void onChoiceChanged(int position, boolean selected) {
				
			}
			
			@Override
			public int onChangeSwipeMode(int position) {
				return 0;
			}
			
			@Override
			public void delete(int position) {
				
			}
		});
		
		btn_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SynAccountListActivity.this,SynAccountGuideActivity.class);
				// The reply arrives in onActivityResult, which adds the new address at the top of
				// the list.
				startActivityForResult(intent, BIND_EMAIL);
				overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
			}
		});
		
		// The list stays empty until this first reply arrives.
		getAccountList();
	}

	/**
	 * Returns the display width in pixels, taken from the current resources' display metrics.
	 */
	private int getDeviceWidth() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		return screenWidth;
	}
	
	/**
	 * Unlike the guide screen, a successful bind reloads the whole list from the server instead of
	 * editing the entry, so the entry's new type comes from the server.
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
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							if (state == 0) {
								ToastUtil.show(getApplicationContext(), getResources().getString(R.string.bing_email_password_success));
								getAccountList();
							} else {
								// On a refused bind the user sees a generic failure toast followed
								// by the server's own error text.
								ToastUtil.show(getApplicationContext(), getResources().getString(R.string.bing_email_password_fail));
								MessageShow
										.showToast(objdata.get("error")
												.toString(), SynAccountListActivity.this);
							}
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(),
									SynAccountListActivity.this);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtil.show(SynAccountListActivity.this,
								getResources().getString(R.string.bing_email_password_fail));
					}
				});
	}
	
	/**
	 * The index is captured when the request is sent. The server call identifies the address only
	 * by email and ssid.
	 */
	public void unbindEmailFromNet(final int index, final String email) {
		HashMap<String, String> param = new HashMap<String, String>();

		String ssid = ((WithTripApplication) getApplication()).getSSID();
		param.put("ssid", ssid);
		param.put("email", email);

		HttpUtil.get("https://api.service.example/UserBindEmail/unbind",
				new RequestParams(param), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							if (state == 0) {
								// Removes whatever entry is at the captured index when the reply
								// arrives. This assumes nothing was inserted or reloaded between
								// the request and the reply.
								emails.remove(index);
								adapter.notifyDataSetChanged();
							} else {
								MessageShow
										.showToast(objdata.get("error")
												.toString(), SynAccountListActivity.this);
							}
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(),
									SynAccountListActivity.this);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtil.show(SynAccountListActivity.this,
								getResources().getString(R.string.network_error));
					}
				});
	}
	
	/**
	 * Replaces the list contents with the server's "emails" array. It is called on first load, on
	 * pull-to-refresh and after a successful bind.
	 */
	public void getAccountList(){
		HashMap<String, String> param = new HashMap<String, String>();

		String ssid = ((WithTripApplication) getApplication()).getSSID();
		param.put("ssid", ssid);

		HttpUtil.get("https://api.service.example/UserBindEmail/lists",new RequestParams(param), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
						String result = new String(responseBody);
						// The refresh indicator is stopped before parsing, so it ends even when
						// the reply cannot be parsed; onFailure stops it too.
						pull_refresh_scrollview.onRefreshComplete();
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							if (state == 0) {
								// The list is cleared only on state 0, so a refused or unparseable
								// reply leaves the old rows in place.
								emails.clear();
								
								JSONArray jaEmail = objdata.getJSONArray("emails");
								for(int i=0; i < jaEmail.length();i++){
									JSONObject emailObj = jaEmail.getJSONObject(i);
									HashMap<String,String> aEmail = new HashMap<String, String>();
									aEmail.put("email", emailObj.get("email").toString());
									// Values are stored as strings through toString, so a numeric
									// type 0 becomes "0" and matches the string comparison done on
									// tap.
									aEmail.put("type", emailObj.get("type").toString());
									emails.add(aEmail);
								}
								
								adapter.notifyDataSetChanged();
								
							} else {
								MessageShow
										.showToast(objdata.get("error")
												.toString(), SynAccountListActivity.this);
							}
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(),
									SynAccountListActivity.this);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						pull_refresh_scrollview.onRefreshComplete();
						ToastUtil.show(SynAccountListActivity.this,
								getResources().getString(R.string.network_error));
					}
				});
	}
	/**
	 * -1 means no row has been swiped open yet.
	 */
	int listOpenedIndex = -1;
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * The back key closes the screen with the same slide animation as the back button, and every
	 * key-up event is reported as handled.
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
