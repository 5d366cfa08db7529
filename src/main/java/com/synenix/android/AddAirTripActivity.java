/*
 * Lets the user look up a flight by number and date, then add it as a trip. The number field,
 * which keeps a history of past entries, and the date label both feed startSearch. startSearch
 * queries the flight schedule and opens AddAirTripListActivity with the results under
 * REQUEST_NUMBER_SELECT_AIR. The chosen flight and remark come back through onActivityResult,
 * which calls publicFlight to post the event and then close this screen. curdatelineStack holds
 * the chosen date as a timestamp string whose first ten characters are sent as seconds. The right
 * button is disabled while a search runs and re-enabled when the search ends or the screen
 * resumes.
 */
package com.synenix.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.ui.TimeUiSelect;
import com.synenix.android.ui.TimeUiSelect.IYMDCallback;
import com.synenix.android.util.NormalViewUtil;
import com.synenix.android.util.TextUtil;
import com.synenix.android.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAirTripActivity extends BaseActivity {

    /**
     * Request code for a scan result; the returned "result" text is written into the number field.
     */
    private static final int SCANNING_REQUEST_CODE = 1;

    ImageButton ibBack;
    ImageButton ibQrcode;
    private TextView tvDate;
    /**
     * Selected date as a timestamp string. It starts as the current time in seconds and is
     * replaced by the picker's string; every request uses only its first ten characters.
     */
    String curdatelineStack;
    ImageButton right;
    Button btn_right;
    private AutoCompleteTextView etNumber;

    /**
     * Passed to both initAutoComplete and save under the same "air_history" key, so saved numbers
     * and offered suggestions share one store.
     */
    ArrayAdapter<String> historyAdapter;

    public final static int REQUEST_CODE_SELECT_AIR = 17;
    /**
     * Request code used by startSearch for the flight list; its result carries the chosen flight
     * under "aflight" and the remark under "remark".
     */
    public final static int REQUEST_NUMBER_SELECT_AIR = 18;
    public final static int REQUEST_CODE_ADD_REMARK = 19;

    LinearLayout buy_air;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SCANNING_REQUEST_CODE:
                    // 处理扫描结果（在界面上显示）
                    Bundle bundle = data.getExtras();
                    // 显示扫描到的内容
                    String sqrcode_result = bundle.getString("result");
                    etNumber.setText(sqrcode_result);
                    NormalViewUtil.reLoadInput(etNumber);
                    break;
                case REQUEST_NUMBER_SELECT_AIR:
                    // flight is one of the ten-field maps built in startSearch and handed back
                    // unchanged by the list screen.
                    String remark = data.getExtras().getString("remark");
                    @SuppressWarnings("unchecked")
                    HashMap<String, String> flight = (HashMap<String, String>) data.getExtras().getSerializable("aflight");

                    etNumber.setText(flight.get("detail_flight_number"));
                    NormalViewUtil.reLoadInput(etNumber);
                    // Posts using curdatelineStack as it stands when the result arrives, together
                    // with the returned flight number and id.
                    publicFlight(curdatelineStack, flight.get("detail_flight_number"), flight.get("flight_id"), remark);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_air);

        ibBack = (ImageButton) findViewById(R.id.ib_back);
        ibQrcode = (ImageButton) findViewById(R.id.btn_scan);
        tvDate = (TextView) findViewById(R.id.tv_date);
        right = (ImageButton) findViewById(R.id.ib_right);
        buy_air = (LinearLayout) findViewById(R.id.buy_air);

        etNumber = (AutoCompleteTextView) findViewById(R.id.et_num);
        TextUtil.initAutoComplete("air_history", etNumber, getApplicationContext(), historyAdapter);
        // Touching the focused field opens the history drop-down; returning false lets normal
        // touch handling such as cursor placement continue.
        etNumber.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (etNumber.hasFocus()) {
                    etNumber.showDropDown();
                }
                return false;
            }
        });

        // Keeps the first ten digits of the millisecond clock as seconds, e.g. 1700000000123 gives
        // "1700000000"; this holds while the millisecond value has thirteen digits.
        curdatelineStack = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        tvDate.setText(TextUtil.ConvertYearMonthDayCH3(curdatelineStack));

        right.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot start a parallel search; startSearch re-enables
                // it on blank input, on any reply and on failure, and onResume does too.
                right.setClickable(false);
                startSearch(curdatelineStack, etNumber.getText().toString().trim());
            }
        });
        ibQrcode.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });
        ibBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AddAirTripActivity.this.finish();
                overridePendingTransition(R.anim.null_anim, R.anim.push_down_out);
            }
        });

        tvDate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The label shows only the first ten characters, but the full picker string is
                // stored; every later use cuts it back to ten.
                TimeUiSelect.showSelectYMD(AddAirTripActivity.this, new IYMDCallback() {

                    @Override
                    public void getTimeStack(String timeStack) {
                        tvDate.setText(TextUtil.ConvertYearMonthDayCH3(timeStack.substring(0, 10)));
                        curdatelineStack = timeStack;
                    }
                });
            }
        });

        etNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Search or Go action or a hardware Enter starts the search and
                // consumes the event. This path does not disable the right button.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // 点击search按钮要执行的代码
                    startSearch(curdatelineStack, etNumber.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        buy_air.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the page in an external viewer, with the session id appended as the ssid
                // query parameter.
                Uri uri = Uri.parse("https://api.tripapp.example/index.php?m=Api&c=Distribution&a=jumpPage&type=1&ssid=" + ((WithTripApplication) getApplication()).getSSID());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });
    }

    /**
     * Posts the chosen flight as a new event. start_time is the ten-character seconds value, memo
     * is the remark, type is fixed at "1", and ssid is the session. A busy dialog stays up until
     * the reply. HTTP failure leaves the screen open; any HTTP success closes it, even when the
     * server reports an error or the body is not JSON.
     */
    public void publicFlight(String date, String airnum, String airid, String remarks) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("start_time", date.substring(0, 10));
        param.put("flight_number", airnum);
        param.put("memo", remarks);
        param.put("flight_id", airid);
        param.put("type", "1");
        param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
        showDialogMessage(getResources().getString(R.string.busy_create_trip));
        HttpUtil.get("https://api.tripapp.example/Event/add", new RequestParams(param), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                dimissDialog();
                try {
                    JSONObject objdata = new JSONObject(result);
                    // state is read via toString and parsed, so it works whether the server sends
                    // a number or a numeric string.
                    int state = Integer.parseInt(objdata.get("state").toString());
                    if (state == 0) {
                        ToastUtil.show(AddAirTripActivity.this, getResources().getString(R.string.add_activiti_xc));
                    } else {
                        MessageShow.showToast(objdata.get("error").toString(), AddAirTripActivity.this);
                        ToastUtil.show(AddAirTripActivity.this, getResources().getString(R.string.add_activiti_sb));
                    }
                } catch (JSONException e) {
                    ToastUtil.show(AddAirTripActivity.this, getResources().getString(R.string.add_activiti_sb));
                } finally {
                    // The finally block runs after success, server error and parse failure alike.
                    // It broadcasts "com.synenix.synbroadcast", hides the keyboard and closes the
                    // screen.
                    Intent i = new Intent();
                    i.setAction("com.synenix.synbroadcast");
                    sendBroadcast(i);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    finish();
                    overridePendingTransition(R.anim.null_anim, R.anim.push_down_out);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dimissDialog();
                if (responseBody != null) {
                    String result = new String(responseBody);
                    MessageShow.showToast(result, AddAirTripActivity.this);

                }
                ToastUtil.show(AddAirTripActivity.this, getResources().getString(R.string.add_activiti_sb));
            }
        });
    }

    @Override
    protected void onResume() {
        // Makes sure the search button is usable whenever the screen returns to the foreground.
        if (right != null) right.setClickable(true);
        super.onResume();
    }

    /**
     * Looks up flights for the first ten characters of date (seconds) and the given number. A busy
     * dialog is shown until the reply comes back. On state 0 it opens the list screen for
     * REQUEST_NUMBER_SELECT_AIR; other states show the server's error text.
     */
    public void startSearch(String date, String airnum) {
        // A blank number shows a prompt and sends no request, and the button is re-enabled because
        // the caller disabled it.
        if (airnum.trim().equals("")) {
            MessageShow.showToast(getResources().getString(R.string.add_airtrip_hb), AddAirTripActivity.this);
            right.setClickable(true);
            return;
        }
        showDialogMessage(getResources().getString(R.string.busy_loading_data));
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("date", date.substring(0, 10));
        param.put("flight", airnum);
        param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
        HttpUtil.get("https://api.tripapp.example/Flights/flightSchedule", new RequestParams(param), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                dimissDialog();
                try {
                    JSONObject objdata = new JSONObject(result);
                    int state = Integer.parseInt(objdata.get("state").toString());
                    // Each entry is copied into a map of ten string fields. The resulting
                    // ArrayList of HashMaps is serializable, so it can travel as an intent extra.
                    if (state == 0) {
                        JSONArray jsarr = objdata.getJSONArray("flights");
                        ArrayList<HashMap<String, String>> flights = new ArrayList<HashMap<String, String>>();
                        Intent intent = new Intent(AddAirTripActivity.this, AddAirTripListActivity.class);
                        // An empty flights array still opens the list screen, just with no rows.
                        for (int i = 0; i < jsarr.length(); i++) {
                            JSONObject jsAFlight = jsarr.getJSONObject(i);
                            HashMap<String, String> aflight = new HashMap<String, String>();
                            aflight.put("logo", jsAFlight.get("logo").toString());
                            aflight.put("detail_start_time", jsAFlight.get("detail_start_time").toString());
                            aflight.put("detail_end_time", jsAFlight.get("detail_end_time").toString());
                            aflight.put("address_from", jsAFlight.get("address_from").toString());
                            aflight.put("address_to", jsAFlight.get("address_to").toString());
                            aflight.put("airport_from", jsAFlight.get("airport_from").toString());
                            aflight.put("airport_to", jsAFlight.get("airport_to").toString());
                            aflight.put("company_name", jsAFlight.get("company_name").toString());
                            aflight.put("detail_flight_number", jsAFlight.get("detail_flight_number").toString());
                            aflight.put("flight_id", jsAFlight.get("flight_id").toString());
                            flights.add(aflight);
                        }
                        intent.putExtra("flights", flights);
                        // The list screen pre-fills its filter with the typed number and reuses
                        // flight_time for its own re-searches.
                        intent.putExtra("detail_flight_number", airnum);
                        intent.putExtra("flight_time", date.substring(0, 10));
                        startActivityForResult(intent, REQUEST_NUMBER_SELECT_AIR);
                        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        // The number is saved to history only after the server accepts the lookup
                        // with state 0.
                        TextUtil.save("air_history", etNumber, getApplicationContext(), historyAdapter);
                    } else {
                        MessageShow.showToast(objdata.get("error").toString(), AddAirTripActivity.this);
                    }
                } catch (JSONException e) {
                    MessageShow.show(e.getMessage(), AddAirTripActivity.this);
                }
                MessageShow.show(result, AddAirTripActivity.this);
                // Re-enabled after any successful HTTP reply, whatever the state value was.
                right.setClickable(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dimissDialog();
                if (responseBody != null) {
                    String result = new String(responseBody);
                    MessageShow.show(result, AddAirTripActivity.this);
                }
                // A transport failure shows the raw body when there is one and frees the button
                // again.
                right.setClickable(true);
            }
        });
    }
}
