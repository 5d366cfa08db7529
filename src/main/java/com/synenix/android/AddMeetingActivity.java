/*
 * Screen for creating a meeting event, or editing one when the launching intent carries a
 * parcelable "event" extra. Title, remark, start time, address, coordinates and invited people are
 * collected into fields, partly by launching picker screens whose results come back through
 * onActivityResult. The save button fills blank title and address with defaults, then sends the
 * fields to the add or update endpoint as a GET request. On success it broadcasts an app-wide
 * action, hides the keyboard and finishes; an update also returns the old and new event to the
 * caller.
 */
package com.synenix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.synenix.android.data.TourTripType;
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

public class AddMeetingActivity extends BaseActivity {
    /**
     * Request codes for the three picker screens; onActivityResult tells their results apart by
     * these values, so they must stay distinct.
     */
    public static final int REQUEST_CODE_SELECT_ADDRESS = 17;
    public static final int REQUEST_CODE_APPOINT_PERSON = 18;
    public static final int REQUEST_CODE_ADD_REMARK = 19;
    Handler mhandler = new Handler();
    private TextView tvSelectAddress;
    private TextView tvAppint, tvPersonList;
    private TextView tvSelectTime, tvSelectTimeEnd;
    private TextView remark;
    private EditText etName;

    ImageButton ibBack, ibRight;
    Button btnScan;


    /**
     * Start time as a string of epoch seconds (ten characters), as produced in onCreate or by the
     * time picker; it is sent as start_time.
     */
    String curdatelineStack;
    SharedPreferences.Editor sharedata;
    /**
     * Coordinates of the chosen place, filled from the address picker or, when editing, built as
     * latitude + separator resource + longitude.
     */
    String latlng = "";
    /**
     * JSON array text of invited mobiles, or "" when nobody is selected; sent as the members
     * parameter.
     */
    String memebers = "";
    String eventId = "";
    String addressname = "";
    /**
     * True once an "event" extra was found in onCreate; it decides whether save calls
     * UpdateMeeting or publicMeeting.
     */
    boolean isUpdate = false;
    TourTripType oldTripType;
    /**
     * Current invitee list; it is passed back to the person picker so that screen can start from
     * the previous selection.
     */
    ArrayList<Person> selected = new ArrayList<Person>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers change nothing; only RESULT_OK results are read.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_ADDRESS) {
                String address = data.getExtras().getString("address");
                addressname = data.getExtras().getString("name");
                latlng = data.getExtras().getString("latlng");
                tvSelectAddress.setText(address);
                //重置备注信息
                if (addressname != null) {
                    if (remark.getText().toString().trim().equals("")||remark.getText().toString().trim() == null) {
                        remark.setText(String.format(getResources().getString(R.string.remark_address), addressname));
                    }else{
                        if (TextUtil.isContains(remark.getText().toString().trim())){
                            String  remarkText=remark.getText().toString().trim();
                            // The slice runs from the first 【 up to and including the first 】
                            // after indexOf, and String.replace swaps every occurrence of that
                            // slice.
                            remark.setText(remarkText.replace(remarkText.substring(remarkText.indexOf("【"),remarkText.indexOf("】")+1), String.format(getResources().getString(R.string.remark_address), addressname)));
                        }
                    }
                }
            } else if (requestCode == REQUEST_CODE_APPOINT_PERSON) {
                selected = data.getExtras().getParcelableArrayList("persons");
                // An empty selection clears and hides the list and resets the members to ""; the
                // early return also skips the super call at the end.
                if (selected.size() == 0) {
                    tvPersonList.setText("");
                    tvPersonList.setVisibility(View.GONE);
                    memebers = "";
                    return;
                }
                // Builds two things at once: a display line that uses the name, or the phone when
                // the name is empty, with two spaces after each entry, and a JSON array holding
                // only phones. Example: name "Ann" with phone "111", and empty name with phone
                // "555", gives display "Ann  111  "? No: it gives "Ann  555  " and members
                // [{"mobile":"111"},{"mobile":"555"}].
                StringBuffer sb = new StringBuffer();
                JSONArray jsonarr = new JSONArray();
                for (Person p : selected) {
                    if (p.getName() == null || p.getName().equals("")) {
                        sb.append(p.getPhone());
                    } else {
                        sb.append(p.getName());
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
            }else if(requestCode == REQUEST_CODE_ADD_REMARK){
                String remarkDetil = data.getExtras().getString("remark");
                remark.setText(remarkDetil);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
        setContentView(R.layout.add_meeting);
        tvPersonList = (TextView) findViewById(R.id.tv_personlist);
        tvSelectTime = (TextView) findViewById(R.id.tv_select_time);//开始时间
        tvSelectTimeEnd = (TextView) findViewById(R.id.tv_select_time2);//结束时间
        tvSelectAddress = (TextView) findViewById(R.id.tv_select_address);//地址编辑框
        tvAppint = (TextView) findViewById(R.id.tv_appint);//指定人员框
        ibBack = (ImageButton) findViewById(R.id.btn_back);//回退按钮
        ibRight = (ImageButton) findViewById(R.id.btn_right);//保存按钮
        etName = (EditText) findViewById(R.id.et_name);//行程标题名称编辑框
        remark = (TextView) findViewById(R.id.remark);//备注

        // One hour ahead of now, cut to the first ten digits of the millisecond count. Those are
        // the whole seconds for a 13-digit value: 1234567890123 becomes "1234567890".
        curdatelineStack = String.valueOf(System.currentTimeMillis() + 60 * 60 * 1000).substring(0, 10);
        tvSelectTime.setText(TextUtil.ConvertMonthDayHMItem2(curdatelineStack));
        // The default start time is saved under key "time" in the "infosTime" preferences. commit
        // writes synchronously before the screen continues.
        sharedata = this.getSharedPreferences("infosTime", Context.MODE_PRIVATE).edit();
        sharedata.putString("time", curdatelineStack);
        sharedata.commit();
        tvPersonList.setVisibility(View.GONE);

        // Any extras at all switch to edit mode, and the form is prefilled from the "event"
        // parcelable.
        Bundle bundler = getIntent().getExtras();
        if (bundler != null) {
            try {
                isUpdate = true;
                oldTripType = bundler.getParcelable("event");
                curdatelineStack = oldTripType.getTime_start();
                tvSelectTime.setText(TextUtil.ConvertMonthDayHMItem2(curdatelineStack));

                tvSelectAddress.setText(oldTripType.getAddressName());

                // Overwrites the stored "time" with the event's own start, so the preference
                // matches the prefilled start rather than the one-hour default.
                sharedata = this.getSharedPreferences("infosTime", Context.MODE_PRIVATE).edit();
                sharedata.putString("time", curdatelineStack);
                sharedata.commit();

                etName.setText(oldTripType.getName());
                remark.setText(oldTripType.getRemark());
                latlng = oldTripType.getAddressToLat() + getResources().getString(R.string.add_activity_dh) + oldTripType.getAddressToLng();

                // Any exception while prefilling is swallowed. Fields already set stay as they
                // are, and isUpdate remains true.
                eventId = oldTripType.getEvent_id();
            } catch (Exception e) {
            }
        } else {

            isUpdate = false;
        }
        remark.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(AddMeetingActivity.this, RemarkActivity.class);
                // The current remark is handed to the remark editor, whose result replaces the
                // whole remark in onActivityResult.
                intent.putExtra("remark", remark.getText());
                startActivityForResult(intent, REQUEST_CODE_ADD_REMARK);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });
        tvSelectAddress.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddMeetingActivity.this, AddressSearchActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SELECT_ADDRESS);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });
        ibBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AddMeetingActivity.this.finish();
                overridePendingTransition(R.anim.null_anim, R.anim.push_down_out);
            }
        });
        tvSelectTime.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                TimeUiSelect.showSelectYMDHM(AddMeetingActivity.this, curdatelineStack, new IYMDHMCallback() {

                    @Override
                    public void getTimeStack(String time) {
                        // The picker's result is cut to its first ten characters for both the
                        // label and the stored start, matching the seconds format used in
                        // onCreate.
                        tvSelectTime.setText(TextUtil.ConvertMonthDayHMItem(time.substring(0, 10)));
                        curdatelineStack = time.substring(0, 10);
                    }
                });
            }
        });
        tvAppint.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddMeetingActivity.this, PersonContactActivity.class);
                // The existing selection and the "appoint" flag are sent only when someone is
                // already chosen; otherwise the picker opens with no extras.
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
            public void onClick(View v) {
                // Runs first so blank title or address are filled in before the fields are read
                // for the request.
                checkDataInput();
                if (isUpdate) {
                    // An edited event that already had members asks through PopUi whether to
                    // notify them. Without members the update is sent at once with dont_notify set
                    // to "notify".
                    if (oldTripType.getMembers().size() != 0) {
                        PopUi.showNotNotify(AddMeetingActivity.this, notifyListener);
                    } else {
                        UpdateMeeting(eventId, etName.getText().toString().trim(),
                            tvSelectAddress.getText().toString().trim(), curdatelineStack,
                            "", latlng, memebers, remark.getText().toString(), "notify");
                    }
                } else {
                    publicMeeting(etName.getText().toString().trim(),
                            tvSelectAddress.getText().toString().trim(), curdatelineStack,
                            "", latlng, memebers, remark.getText().toString());
                }
            }
        });
    }

    /**
     * Answers to the notify prompt. Yes passes null, so UpdateMeeting leaves dont_notify out. No
     * passes "notify", which is sent as dont_notify.
     */
    PopUi.INotNotifyListener notifyListener = new PopUi.INotNotifyListener() {

        @Override
        public void notifyYes() {
            UpdateMeeting(eventId, etName.getText().toString().trim(),
                    tvSelectAddress.getText().toString().trim(), curdatelineStack,
                    "", latlng, memebers, remark.getText().toString(), null);
        }

        @Override
        public void notifyNo() {
            UpdateMeeting(eventId, etName.getText().toString().trim(),
                    tvSelectAddress.getText().toString().trim(), curdatelineStack,
                    "", latlng, memebers, remark.getText().toString(), "notify");
        }
    };

    /**
     * Empty or whitespace-only title and address are replaced with fixed default text, so neither
     * is sent blank.
     */
    void checkDataInput() {
        if (etName.getText().toString().trim().equals(""))
            etName.setText("会议");
        if (tvSelectAddress.getText().toString().trim().equals(""))
            tvSelectAddress.setText("待定");
    }

    /**
     * Sends a new event of type "4" with the session id from the application. End time is always
     * passed as "" by the callers. A busy dialog covers the request, and both callbacks dismiss
     * it.
     */
    public void publicMeeting(String name, String address_to, String start_time, String end_time, String latlng, String members, String memo) {

        HashMap<String, String> param = new HashMap<String, String>();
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
        HttpUtil.get("https://api.trip-service.example/Event/add", new RequestParams(param), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset.
                String result = new String(responseBody);
                dimissDialog();
                try {
                    JSONObject objdata = new JSONObject(result);
                    // A state of 0 means success; any other state shows the server's "error" text
                    // and keeps the screen open for another try.
                    int state = Integer.parseInt(objdata.get("state").toString());
                    if (state == 0) {// 成功
                        ToastUtil.show(AddMeetingActivity.this, getResources().getString(R.string.add_activiti_xc));
                        // The event is rebuilt from the response; a missing key throws
                        // JSONException and falls into the failure toast below.
                        JSONObject oneEvent = objdata.getJSONObject("event");
                        TourTripType aTourTrip = new TourTripType();
                        aTourTrip.setName(oneEvent.get("name").toString());
                        aTourTrip.setType("4");
                        aTourTrip.setEvent_id(oneEvent.get("event_id").toString());
                        aTourTrip.setTime_start(oneEvent.get("time_start").toString());
                        aTourTrip.setTime_end(oneEvent.get("time_end").toString());
                        aTourTrip.setUpdate_time(oneEvent.get("update_time").toString());
                        aTourTrip.setIs_delete(oneEvent.get("is_delete").toString());
                        aTourTrip.setParent_id(oneEvent.get("parent_id").toString());
                        aTourTrip.setHas_accepted(oneEvent.get("has_accepted").toString());
                        aTourTrip.setRemark(oneEvent.get("memo").toString());
                        JSONObject objAddressTo = oneEvent.getJSONObject("address_to");
                        aTourTrip.setAddressCity(objAddressTo.get("city").toString());
                        aTourTrip.setAddressToLat(objAddressTo.get("latitude").toString());
                        aTourTrip.setAddressToLng(objAddressTo.get("longitude").toString());
                        aTourTrip.setAddressName(objAddressTo.get("name").toString());
                        Intent i = new Intent();
                        // The broadcast goes out before finishing, so receivers registered for
                        // this action hear of the new event.
                        i.setAction("com.synenix.synbroadcast");
                        sendBroadcast(i);
                        InputMethodManager imm = (InputMethodManager) AddMeetingActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏键盘
                        // The keyboard is hidden only when a view has focus, since the window
                        // token comes from the focused view.
                        if (AddMeetingActivity.this.getCurrentFocus() != null)
                            imm.hideSoftInputFromWindow(AddMeetingActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        AddMeetingActivity.this.finish();
                        overridePendingTransition(R.anim.null_anim, R.anim.push_down_out);
                    } else {
                        MessageShow.showToast(objdata.get("error").toString(), AddMeetingActivity.this);
                    }
                } catch (JSONException e) {
                    // Reached when the body is not JSON or lacks an expected key; the parser
                    // message and a generic failure toast are both shown.
                    MessageShow.show(e.getMessage(),AddMeetingActivity.this);
                    ToastUtil.show(AddMeetingActivity.this, getResources().getString(R.string.add_activiti_sb));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dimissDialog();
                // With no body, a failed request only dismisses the dialog and shows nothing.
                if (responseBody != null) {
                    String result = new String(responseBody);
                    MessageShow.showToast(result, AddMeetingActivity.this);

                }
            }
        });
    }

    /**
     * Same request as publicMeeting plus event_id. dont_notify is added only when notify is
     * non-null, so a null argument sends no such parameter at all.
     */
    public void UpdateMeeting(String event_id, String name, String address_to, String start_time, String end_time, String latlng, String members, String memo, String notify) {

        HashMap<String, String> param = new HashMap<String, String>();
        if (notify != null)
            param.put("dont_notify", notify);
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
        HttpUtil.get("https://api.trip-service.example/Event/update", new RequestParams(param), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                dimissDialog();
                try {
                    JSONObject objdata = new JSONObject(result);
                    int state = Integer.parseInt(objdata.get("state").toString());
                    if (state == 0) {// 成功
                        ToastUtil.show(AddMeetingActivity.this, getResources().getString(R.string.add_activiti_xg));
                        JSONObject oneEvent = objdata.getJSONObject("event");
                        TourTripType aTourTrip = new TourTripType();
                        aTourTrip.setName(oneEvent.get("name").toString());
                        aTourTrip.setType("4");
                        aTourTrip.setEvent_id(oneEvent.get("event_id").toString());
                        aTourTrip.setTime_start(oneEvent.get("time_start").toString());
                        aTourTrip.setTime_end(oneEvent.get("time_end").toString());
                        aTourTrip.setUpdate_time(oneEvent.get("update_time").toString());
                        aTourTrip.setIs_delete(oneEvent.get("is_delete").toString());
                        aTourTrip.setParent_id(oneEvent.get("parent_id").toString());
                        aTourTrip.setHas_accepted(oneEvent.get("has_accepted").toString());
                        // Unlike the add path, the update response is also expected to carry
                        // "has_read"; if it is absent the whole success path falls into the catch.
                        aTourTrip.setHas_read(oneEvent.get("has_read").toString());
                        aTourTrip.setRemark(oneEvent.get("memo").toString());
                        JSONObject objAddressTo = oneEvent.getJSONObject("address_to");
                        aTourTrip.setAddressCity(objAddressTo.get("city").toString());
                        aTourTrip.setAddressToLat(objAddressTo.get("latitude").toString());
                        aTourTrip.setAddressToLng(objAddressTo.get("longitude").toString());
                        aTourTrip.setAddressName(objAddressTo.get("name").toString());
                        Intent i = new Intent();
                        i.setAction("com.synenix.synbroadcast");
                        sendBroadcast(i);
                        // Result code 1 carries both the event as it was before editing and the
                        // rebuilt one, letting the caller swap its copy.
                        Intent intent = new Intent();
                        intent.putExtra("oldevent", oldTripType);
                        intent.putExtra("newevent", aTourTrip);
                        AddMeetingActivity.this.setResult(1, intent);
                        InputMethodManager imm = (InputMethodManager) AddMeetingActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏键盘
                        if (AddMeetingActivity.this.getCurrentFocus() != null)
                            imm.hideSoftInputFromWindow(AddMeetingActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        AddMeetingActivity.this.finish();
                        overridePendingTransition(R.anim.null_anim, R.anim.push_down_out);
                    } else {
                        MessageShow.showToast(objdata.get("error").toString(), AddMeetingActivity.this);
                    }

                } catch (JSONException e) {
                    // Parse or missing-key failures show the parser message and an update-specific
                    // failure toast; the screen stays open.
                    MessageShow.show(e.getMessage(),AddMeetingActivity.this);
                    ToastUtil.show(AddMeetingActivity.this, getResources().getString(R.string.add_activiti_xg_sb));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dimissDialog();
                // As in publicMeeting, only a non-null error body is shown to the user.
                if (responseBody != null) {
                    String result = new String(responseBody);
                    MessageShow.showToast(result, AddMeetingActivity.this);
                }
            }
        });
    }

}
