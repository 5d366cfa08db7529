/*
 * Drives a screen that creates a new event or edits an existing one, choosing between the two by
 * whether the launching Intent carries extras. Address, participants and remark come back from
 * child screens through onActivityResult, which stores them in fields such as latlng and memebers.
 * The start time is kept in curdatelineStack as a 10-digit seconds string. The confirm button
 * fills default values, then calls publicActivity for a new event or updateActivity for an edit.
 * Each sends the collected fields as a GET request, broadcasts a refresh and closes the screen
 * when the server reports state 0.
 */
package com.synenix.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.synenix.android.data.Person;
import com.synenix.android.data.PlayTripType;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.ui.PopUi;
import com.synenix.android.ui.TimeUiSelect;
import com.synenix.android.ui.TimeUiSelect.IYMDHMCallback;
import com.synenix.android.util.TextUtil;
import com.synenix.android.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建/修改活动（名称，时间，地点，参与人员，备注）
 */
public class AddActivityActivity extends BaseActivity {

	private TextView tvSelectAddress, tvSelectTime, tvSelectTimeEnd, tvPersonList, tvAppint, remark;
	ImageButton ibBack, ibRight;
	private EditText etName;
	Handler mhandler = new Handler();
	/**
	 * Shared form state read by the submit paths: curdatelineStack is the start time in seconds,
	 * latlng is the chosen coordinates, memebers is a JSON array of participant phones, and
	 * eventId is set only when editing.
	 */
	String curdatelineStack, latlng = "", memebers = "", eventId = "", addressname = "";
	Button btnScan;
	public static final int REQUEST_CODE_SELECT_ADDRESS = 17;
	public static final int REQUEST_CODE_APPOINT_PERSON = 18;
	public static final int REQUEST_CODE_ADD_REMARK = 19;
	PlayTripType oldTripType;
	/**
	 * Shown only when editing an event that already has members: "yes" sends no dont_notify
	 * parameter, while "no" sends dont_notify=notify.
	 */
	PopUi.INotNotifyListener notifyListener = new PopUi.INotNotifyListener() {
		@Override
		public void notifyYes() {
			updateActivity(eventId, etName.getText().toString().trim(), tvSelectAddress.getText().toString().trim(),
					curdatelineStack, "", latlng, memebers, remark.getText().toString(), null);
		}

		@Override
		public void notifyNo() {
			updateActivity(eventId, etName.getText().toString().trim(), tvSelectAddress.getText().toString().trim(),
					curdatelineStack, "", latlng, memebers, remark.getText().toString(), "notify");
		}
	};
	/**
	 * True once onCreate finds extras on the launching Intent; the confirm button then calls
	 * updateActivity instead of publicActivity.
	 */
	boolean isUpdate = false;
	/**
	 * Current participant selection, replaced wholesale by each contact-picker result and passed
	 * back to the picker so it can show prior choices.
	 */
	ArrayList<Person> selected = new ArrayList<Person>();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Results other than RESULT_OK leave all form state untouched.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_SELECT_ADDRESS) {
				String address = data.getExtras().getString("address");
				addressname = data.getExtras().getString("name");
				latlng = data.getExtras().getString("latlng");
				tvSelectAddress.setText(address);
				// The remark is only adjusted when the picker returned a place name; the formatted
				// R.string.remark_address text is either the whole remark or replaces the existing
				// bracketed segment.
				if (addressname != null) {
					if (!remark.getText().toString().trim().equals("") && remark.getText().toString().trim() != null) {
						if (TextUtil.isContains(remark.getText().toString().trim())) {
							String remarkText = remark.getText().toString().trim();
							// Replaces the span from the first 【 through the first 】 inclusive.
							// For example, with "晚饭【A】" the part "【A】" is swapped for the newly
							// formatted address text and the rest of the remark is kept.
							remark.setText(remarkText.replace(
									remarkText.substring(remarkText.indexOf("【"), remarkText.indexOf("】") + 1),
									String.format(getResources().getString(R.string.remark_address), addressname)));
						}
					} else {
						remark.setText(String.format(getResources().getString(R.string.remark_address), addressname));
					}
				}
			} else if (requestCode == REQUEST_CODE_APPOINT_PERSON) {
				selected = data.getExtras().getParcelableArrayList("persons");
				// An empty selection clears the list view and the members JSON, so the request
				// sends an empty members value; the early return also skips the
				// super.onActivityResult call at the end.
				if (selected.size() == 0) {
					tvPersonList.setText("");
					tvPersonList.setVisibility(View.GONE);
					memebers = "";
					return;
				} else {
					StringBuffer sb = new StringBuffer();
					JSONArray jsonarr = new JSONArray();
					// Each person is shown by name, or by phone when the name is null or empty,
					// with two spaces between entries. Only the phone goes into the JSON, so two
					// people produce [{"mobile":"p1"},{"mobile":"p2"}].
					for (Person p : selected) {
						if (p.getName() != null && !p.getName().equals("")) {
							sb.append(p.getName());
						} else {
							sb.append(p.getPhone());
						}
						sb.append("  ");
						JSONObject obj = new JSONObject();
						try {
							obj.put("mobile", p.getPhone());
							jsonarr.put(obj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					memebers = jsonarr.toString();
					tvPersonList.setVisibility(View.VISIBLE);
					tvPersonList.setText(sb);
				}
			} else if (requestCode == REQUEST_CODE_ADD_REMARK) {
				// Replaces the whole remark with what RemarkActivity returned, including any
				// bracketed address segment.
				String remarkDetil = data.getExtras().getString("remark");
				remark.setText(remarkDetil);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_activity);
		tvPersonList = (TextView) findViewById(R.id.tv_personlist);
		tvSelectTime = (TextView) findViewById(R.id.tv_select_time);
		tvSelectTimeEnd = (TextView) findViewById(R.id.tv_select_time2);
		tvSelectAddress = (TextView) findViewById(R.id.tv_select_address);
		tvAppint = (TextView) findViewById(R.id.tv_appint);
		ibBack = (ImageButton) findViewById(R.id.ib_back);
		ibRight = (ImageButton) findViewById(R.id.ib_right);
		etName = (EditText) findViewById(R.id.et_name);
		remark = (TextView) findViewById(R.id.remark);
		// Default start is one hour from now, in seconds. A 13-digit millisecond value such as
		// 1700000000000 + 3600000 = 1700003600000 keeps its first 10 digits, giving "1700003600".
		curdatelineStack = String.valueOf(System.currentTimeMillis() + 1000 * 60 * 60).substring(0, 10);
		tvSelectTime.setText(TextUtil.ConvertMonthDayHMItem2(curdatelineStack.substring(0, 10)));
		tvPersonList.setVisibility(View.GONE);

		// 修改事件
		Bundle bundler = getIntent().getExtras();
		// Extras present means edit mode: the form and curdatelineStack, latlng and eventId are
		// preloaded from the Parcelable "event". Any exception here is swallowed, which leaves
		// whatever fields were already set.
		if (bundler != null) {
			try {
				isUpdate = true;
				oldTripType = bundler.getParcelable("event");
				curdatelineStack = oldTripType.getTime_start();
				tvSelectTime.setText(TextUtil.ConvertMonthDayHMItem2(curdatelineStack));
				tvSelectAddress.setText(oldTripType.getAddressName());
				etName.setText(oldTripType.getName());
				remark.setText(oldTripType.getRemark());
				// Rebuilds the "lat<sep>lng" string from the old event, with the separator taken
				// from R.string.add_activity_dh, so an unchanged address is still sent with
				// coordinates.
				latlng = oldTripType.getAddressToLat() + getResources().getString(R.string.add_activity_dh) + oldTripType.getAddressToLng();
				eventId = oldTripType.getEvent_id();
			} catch (Exception e) {
			}
		} else {
			isUpdate = false;
		}
		tvSelectAddress.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AddActivityActivity.this, AddressSearchActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SELECT_ADDRESS);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		remark.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AddActivityActivity.this, RemarkActivity.class);
				// Sends the current remark so RemarkActivity can start from it; its result is
				// handled under REQUEST_CODE_ADD_REMARK.
				intent.putExtra("remark", remark.getText());
				startActivityForResult(intent, REQUEST_CODE_ADD_REMARK);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});

		ibBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.null_anim, R.anim.push_down_out);
			}
		});

		tvSelectTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				TimeUiSelect.showSelectYMDHM(AddActivityActivity.this, curdatelineStack, new IYMDHMCallback() {

					@Override
					public void getTimeStack(String dateline) {
						// The picker's value is cut to its first 10 characters, keeping
						// curdatelineStack in the same seconds format that onCreate sets up.
						tvSelectTime.setText(TextUtil.ConvertMonthDayHMItem(dateline.substring(0, 10)));
						curdatelineStack = dateline.substring(0, 10);
					}
				});
			}
		});

		tvAppint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AddActivityActivity.this, PersonContactActivity.class);
				// The existing selection and the "appoint" flag are sent only when someone is
				// already selected, so the first visit opens the picker empty.
				if (selected.size() > 0) {
					intent.putExtra("select", selected);
					intent.putExtra("appoint", "0");
				}
				startActivityForResult(intent, REQUEST_CODE_APPOINT_PERSON);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});

		ibRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Must run before the fields are read below, so a blank name or address is sent as
				// its default text rather than as an empty string.
				checkDataInput();
				if (isUpdate) {// 修改
					// Whether to prompt depends on the members loaded with the original event, not
					// on the current selection. Without members, the update is sent with
					// dont_notify=notify and no prompt.
					if (oldTripType.getMembers().size() != 0) {// 有参与人员时询问是否通知变更
						PopUi.showNotNotify(AddActivityActivity.this, notifyListener);
					} else {
						updateActivity(eventId, etName.getText().toString().trim(), tvSelectAddress.getText().toString().trim(),
								curdatelineStack, "", latlng, memebers, remark.getText().toString(), "notify");
					}
				} else {
					// New events are always sent with an empty end time; only the start time is
					// chosen on this screen.
					publicActivity(etName.getText().toString().trim(), tvSelectAddress.getText().toString().trim(), curdatelineStack, "",
							latlng, memebers, remark.getText().toString());
				}
			}
		});
	}

	/**
	 * Fills in a default name and a default address when either is blank after trimming; other
	 * fields are left as they are.
	 */
	void checkDataInput() {
		if (etName.getText().toString().trim().equals("")) {
			etName.setText("聚餐");
		}
		if (tvSelectAddress.getText().toString().trim().equals("")) {
			tvSelectAddress.setText("待定");
		}
	}

	/**
	 * Creates an event by sending all form values, with type "5" and the application SSID, as a
	 * GET request to the add endpoint; a busy dialog covers the request.
	 */
	public void publicActivity(String name, String address_to, String start_time, String end_time, String latlng, String members, String memo) {

		final HashMap<String, String> param = new HashMap<String, String>();
		param.put("name", name);
		param.put("address_to", address_to);
		param.put("start_time", start_time);
		param.put("end_time", end_time);
		param.put("latlng", latlng);
		param.put("memo", memo);
		param.put("members", members);
		param.put("type", "5");
		param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
		showDialogMessage(getResources().getString(R.string.busy_create_trip));
		HttpUtil.get("https://api.events-service.example/Event/add", new RequestParams(param), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				dimissDialog();
				try {
					JSONObject objdata = new JSONObject(result);
					// state 0 is the only success value; any other value shows the server's
					// "error" text and keeps the screen open so the user can retry.
					int state = Integer.parseInt(objdata.get("state").toString());
					if (state == 0) {
						ToastUtil.show(AddActivityActivity.this, getResources().getString(R.string.add_activiti_xc));
						// Copies the returned event into a PlayTripType, and any missing key
						// raises JSONException, which goes to the catch below. The broadcast then
						// lets other screens reload, and the keyboard is hidden before finishing
						// so it does not linger over the previous screen.
						JSONObject oneEvent = objdata.getJSONObject("event");
						PlayTripType aPlayTrip = new PlayTripType();
						aPlayTrip.setName(oneEvent.get("name").toString());
						aPlayTrip.setType("5");
						aPlayTrip.setEvent_id(oneEvent.get("event_id").toString());
						aPlayTrip.setTime_start(oneEvent.get("time_start").toString());
						aPlayTrip.setTime_end(oneEvent.get("time_end").toString());
						aPlayTrip.setUpdate_time(oneEvent.get("update_time").toString());
						aPlayTrip.setIs_delete(oneEvent.get("is_delete").toString());
						aPlayTrip.setParent_id(oneEvent.get("parent_id").toString());
						aPlayTrip.setHas_accepted(oneEvent.get("has_accepted").toString());
						aPlayTrip.setHas_read(oneEvent.get("has_read").toString());
						aPlayTrip.setRemark(oneEvent.get("memo").toString());
						JSONObject objAddressTo = oneEvent.getJSONObject("address_to");
						aPlayTrip.setAddressCity(objAddressTo.get("city").toString());
						aPlayTrip.setAddressToLat(objAddressTo.get("latitude").toString());
						aPlayTrip.setAddressToLng(objAddressTo.get("longitude").toString());
						aPlayTrip.setAddressName(objAddressTo.get("name").toString());
						Intent i = new Intent();
						i.setAction("com.synenix.synbroadcast");
						sendBroadcast(i);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (getCurrentFocus() != null)
							imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						finish();
						overridePendingTransition(R.anim.null_anim, R.anim.push_down_out);
					} else {
						MessageShow.showToast(objdata.get("error").toString(), AddActivityActivity.this);
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(), AddActivityActivity.this);
					ToastUtil.show(AddActivityActivity.this, getResources().getString(R.string.add_activiti_sb));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				dimissDialog();
				if (responseBody != null) {
					String result = new String(responseBody);
					MessageShow.show(result, AddActivityActivity.this);
				}
				ToastUtil.show(AddActivityActivity.this, getResources().getString(R.string.add_activiti_sb));
			}
		});
	}

	/**
	 * Same request as publicActivity but to the update endpoint with type "4" and event_id.
	 * dont_notify is added only when notify is non-null, which is how the notifyListener choice
	 * reaches the server.
	 */
	public void updateActivity(String event_id, String name, String address_to, String start_time, String end_time, String latlng,
			String members, String memo, String notify) {

		final HashMap<String, String> param = new HashMap<String, String>();
		if (notify != null) {
			param.put("dont_notify", notify);
		}
		param.put("event_id", event_id);
		param.put("name", name);
		param.put("address_to", address_to);
		param.put("start_time", start_time);
		param.put("end_time", end_time);
		param.put("latlng", latlng);
		param.put("memo", memo);
		param.put("members", members);
		param.put("type", "4");
		param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
		showDialogMessage(getResources().getString(R.string.busy_create_trip));
		HttpUtil.get("https://api.events-service.example/Event/update", new RequestParams(param), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				dimissDialog();
				try {
					JSONObject objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					if (state == 0) {
						ToastUtil.show(AddActivityActivity.this, getResources().getString(R.string.add_activiti_xc));
						// The new event is parsed the same way as on create, with its type set to
						// "5", so the caller can compare versions.
						JSONObject oneEvent = objdata.getJSONObject("event");
						PlayTripType aPlayTrip = new PlayTripType();
						aPlayTrip.setName(oneEvent.get("name").toString());
						aPlayTrip.setType("5");
						aPlayTrip.setEvent_id(oneEvent.get("event_id").toString());
						aPlayTrip.setTime_start(oneEvent.get("time_start").toString());
						aPlayTrip.setTime_end(oneEvent.get("time_end").toString());
						aPlayTrip.setUpdate_time(oneEvent.get("update_time").toString());
						aPlayTrip.setIs_delete(oneEvent.get("is_delete").toString());
						aPlayTrip.setParent_id(oneEvent.get("parent_id").toString());
						aPlayTrip.setHas_accepted(oneEvent.get("has_accepted").toString());
						aPlayTrip.setHas_read(oneEvent.get("has_read").toString());
						aPlayTrip.setRemark(oneEvent.get("memo").toString());
						JSONObject objAddressTo = oneEvent.getJSONObject("address_to");
						aPlayTrip.setAddressCity(objAddressTo.get("city").toString());
						aPlayTrip.setAddressToLat(objAddressTo.get("latitude").toString());
						aPlayTrip.setAddressToLng(objAddressTo.get("longitude").toString());
						aPlayTrip.setAddressName(objAddressTo.get("name").toString());
						Intent i = new Intent();
						i.setAction("com.synenix.synbroadcast");
						sendBroadcast(i);
						// Returns result code 1 with the pre-edit event under "oldevent" and the
						// server's copy under "newevent"; this is set before finish() so the
						// caller receives it.
						Intent intent = new Intent();
						intent.putExtra("oldevent", oldTripType);
						intent.putExtra("newevent", aPlayTrip);
						setResult(1, intent);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (getCurrentFocus() != null)
							imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						finish();
						overridePendingTransition(R.anim.null_anim, R.anim.push_down_out);
					} else {
						MessageShow.showToast(objdata.get("error").toString(), AddActivityActivity.this);
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(), AddActivityActivity.this);
					ToastUtil.show(AddActivityActivity.this, getResources().getString(R.string.add_activiti_sb));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				dimissDialog();
				if (responseBody != null) {
					String result = new String(responseBody);
					MessageShow.show(result, AddActivityActivity.this);
				}
				ToastUtil.show(AddActivityActivity.this, getResources().getString(R.string.add_activiti_sb));
			}
		});
	}
}
