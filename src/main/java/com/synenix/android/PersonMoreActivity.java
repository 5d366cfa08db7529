/*
 * Shows the settings for one friend, loaded from the local database by the "friend_id" extra: edit
 * the remark, block or unblock with a switch, copy the friend into the phone's contacts, and
 * delete the friend. Each server change is sent as a GET carrying the session ssid and the
 * friend's personSsid. The reply is JSON, and a numeric "state" of 0 means success. On success the
 * handler reopens the adapter for writing, updates the contact row, and where needed updates the
 * in-memory Person and the views; any other state shows the server's "error" text. The adapter is
 * created in onCreate and closed in onDestroy.
 */
package com.synenix.android;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.android.data.Person;
import com.synenix.android.data.util.PersonDbAdapter;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.ui.PopUi;
import com.synenix.android.util.ToastUtil;
import com.synenix.android.view.SlideSwitchView;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友的更多设置
 */
public class PersonMoreActivity extends BaseActivity implements OnClickListener {
	LinearLayout backLayout;
	RelativeLayout remark, add_contacts;
	Button delete_friend;
	PersonDbAdapter personDbAdapter;
	/**
	 * Id taken from the launching Intent and used only to look up the friend's row in the local
	 * database.
	 */
	String friend_id;
	SlideSwitchView slideSwitchView;
	TextView remark_text;
	/**
	 * Loaded once in onCreate; every handler reads personSsid from it, and the remark and block
	 * handlers write their new values back into it so later reads match the database.
	 */
	Person person;
	RelativeLayout share_cc_card;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
          setContentView(R.layout.friend_more_activity);
          if(personDbAdapter == null){
          personDbAdapter = new PersonDbAdapter(getApplicationContext());
          }
          else{
          	personDbAdapter.openWrite();
          }
          // The activity must be started with a "friend_id" string extra, because getExtras() is
          // dereferenced directly.
          friend_id = getIntent().getExtras().getString("friend_id");
          // initView reads fields of this object at once, so the lookup has to find a row for
          // friend_id.
          person = personDbAdapter.getFriend(friend_id);
          initView();
	}

	private void initView() {
		backLayout = (LinearLayout)findViewById(R.id.ib_back);
		remark = (RelativeLayout)findViewById(R.id.remark);
		add_contacts = (RelativeLayout)findViewById(R.id.add_contacts);
		share_cc_card = (RelativeLayout)findViewById(R.id.share_cc_card);
		delete_friend = (Button)findViewById(R.id.delete_friend);
		remark_text = (TextView)findViewById(R.id.remark_text);
		remark_text.setText(person.getRemark());
		backLayout.setOnClickListener(this);
		remark.setOnClickListener(this);
		add_contacts.setOnClickListener(this);
		share_cc_card.setOnClickListener(this);
		delete_friend.setOnClickListener(this);
		// getIsBlock() is compared with equals, so it must not be null; "0" turns the switch on,
		// and any other value, such as "1", leaves it off.
		slideSwitchView = (SlideSwitchView)findViewById(R.id.switch_btn); 
		// 开关打开表示未拉黑
		if(person.getIsBlock().equals("0"))
		{
			slideSwitchView.setChecked(true);
		}
		else
		{
			slideSwitchView.setChecked(false);
		}
		slideSwitchView.setOnChangeListener(new SlideSwitchView.OnSwitchChangedListener() {
			
			@Override
			public void onSwitchChange(SlideSwitchView switchView, boolean isChecked) {
				// Turning the switch off asks the server to block the friend, and turning it back
				// on asks to unblock. The switch has already moved when this runs, so the request
				// handlers undo it on failure.
				if(!isChecked)
				{
					addToBlackList();
				}
				else{
					deleteBlackLists();
				}
			}
		});
	}
	/**
	 * 删除好友
	 */
	private void deleteFriend() {
		// On state 0 both the isFriend and isCollect columns are set to "0" for this personSsid,
		// and then the screen closes.
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
		param.put("friend_user_id", person.getPersonSsid());
		HttpUtil.get("https://api.app.example/Friend/delete",
				new RequestParams(param),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// The body is decoded with the platform default charset before JSON
						// parsing.
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							// "state" is read as any JSON value, turned into text, then parsed as
							// an int, so the server must send it as digits.
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							if (state == 0) {
								if (personDbAdapter == null) {
									personDbAdapter = new PersonDbAdapter(
											getApplicationContext());
								} else {
									personDbAdapter.openWrite();
								}
								personDbAdapter.updateContacts("isFriend", "0", person.getPersonSsid());
								personDbAdapter.updateContacts("isCollect", "0", person.getPersonSsid());
								// Closing the screen also leads to onDestroy, which closes the
								// adapter reopened just above.
								finish();
							} else {
								MessageShow.showToast(objdata.get("error").toString(),
										PersonMoreActivity.this);
							}
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(), PersonMoreActivity.this);

						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// With no body nothing is shown, so a failure without a body passes
						// silently.
						if(responseBody!=null){
							String result = new String(responseBody);
							MessageShow.show(result,
									PersonMoreActivity.this);
						}
					}

				});
	}
	/**
	 * 备注修改
	 */
	private void changeRemark(final String msg){
		// msg is final because the success callback uses it later to update the label, the Person
		// and the database.
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
		param.put("friend_user_id", person.getPersonSsid());
		param.put("note", msg);
		HttpUtil.get("https://api.app.example/Friend/setNote",
				new RequestParams(param),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							if (state == 0) {
								if (personDbAdapter == null) {
									personDbAdapter = new PersonDbAdapter(
											getApplicationContext());
								} else {
									personDbAdapter.openWrite();
								}
								// The label, the in-memory Person and the database row are all set
								// to the same text. This means the next remark dialog opens with
								// the new value.
								remark_text.setText(msg);
								person.setRemark(msg);
								personDbAdapter.updateContacts("remark",msg,person.getPersonSsid());
							} else {
								MessageShow.showToast(objdata.get("error").toString(),
										PersonMoreActivity.this);
							}
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(), PersonMoreActivity.this);

						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if(responseBody!=null){
							String result = new String(responseBody);
							MessageShow.show(result,
									PersonMoreActivity.this);
						}
					}

				});
	
	}
	@Override
	protected void onDestroy() {
		// The null check covers the case where the adapter was never created before the screen is
		// destroyed.
		if (personDbAdapter != null) {
		personDbAdapter.close();
	}
	super.onDestroy();
}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.ib_back:
			finish();
			break;
		case R.id.remark:
			// The remark can be edited only when isFriend is "1"; any other value just shows a
			// toast.
			if(person.isFriend().equals("1")){
			// The dialog opens with the current remark filled in, and submitting it passes the
			// typed text to changeRemark.
			PopUi.showInputPerson(this, getResources().getString(
					R.string.change_remark_name),person.getRemark(), new PopUi.IInputPersonListener() {

						@Override
						public void submit(String msg) {
							changeRemark(msg);

						}
					},true);
			}
			else{
				MessageShow.showToast(getResources().getString(
						R.string.not_your_friend), PersonMoreActivity.this);
			}
			break;
		case R.id.add_contacts:
			// ACTION_INSERT on the contacts URI opens the system contact editor with these four
			// fields filled in. This activity writes nothing to the contacts itself.
			Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			intent.putExtra(ContactsContract.Intents.Insert.NAME, person.getName());
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, person.getPhone());
			intent.putExtra(ContactsContract.Intents.Insert.COMPANY, person.getCompany());
			intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, person.getJob());
			startActivity(intent);
			break;
		case R.id.delete_friend:
			deleteFriend();
			break;
		}
	}
	public void addToBlackList() {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication) getApplicationContext())
				.getSSID());
		// The add request names the friend with "user_id", while the remove request uses
		// "black_user_id".
		param.put("user_id", person.getPersonSsid());
		HttpUtil.get("https://api.app.example/UserBlacklist/add",
				new RequestParams(param),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						dimissDialog();
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							if (state == 0) {
								if (personDbAdapter == null) {
									personDbAdapter = new PersonDbAdapter(
											getApplicationContext());
								} else {
									personDbAdapter.openWrite();
								}
								// The database column and the Person field are both set to "1", so
								// they agree with the switch, which is now off.
								personDbAdapter.updateContacts("is_block", "1", person.getPersonSsid());
								person.setIsBlock("1");
							} else {
								MessageShow.showToast(objdata.get("error").toString(),
										PersonMoreActivity.this);
								// The server refused, so toggle() flips the switch back on to show
								// the friend as still unblocked.
								slideSwitchView.toggle();
							}
						} catch (JSONException e) {
							ToastUtil.show(PersonMoreActivity.this, getResources().getString(R.string.add_blacklist_fail));
							slideSwitchView.toggle();

						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if(responseBody!=null){
							MessageShow.show(new String(responseBody),
								PersonMoreActivity.this);
						}
						// The fail toast and the switch reversal happen whether or not a body came
						// back.
						ToastUtil.show(PersonMoreActivity.this, getResources().getString(R.string.add_blacklist_fail));
						slideSwitchView.toggle();
					}

				});
	}

	/**
	 * Mirror of addToBlackList: on state 0 is_block becomes "0" in the database and in the Person.
	 * On refusal, a parse error or a network failure the switch is toggled back off.
	 */
	public void deleteBlackLists() {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
		param.put("black_user_id", person.getPersonSsid());
		HttpUtil.get("https://api.app.example/UserBlacklist/removeblack",
				new RequestParams(param),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							if (state == 0) {
								if (personDbAdapter == null) {
									personDbAdapter = new PersonDbAdapter(
											getApplicationContext());
								} else {
									personDbAdapter.openWrite();
								}
								personDbAdapter.updateContacts("is_block", "0", person.getPersonSsid());
								person.setIsBlock("0");
							} else {
								MessageShow.showToast(objdata.get("error").toString(),
										PersonMoreActivity.this);
								slideSwitchView.toggle();
							}
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(), PersonMoreActivity.this);
							slideSwitchView.toggle();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// Two toasts are shown on every failure, and the body is ignored.
						ToastUtil.show(PersonMoreActivity.this, getResources().getString(R.string.delete_fail));
						ToastUtil.show(PersonMoreActivity.this, getResources().getString(R.string.black_list_wifi));
						slideSwitchView.toggle();

					}

				});
	}
	
}
