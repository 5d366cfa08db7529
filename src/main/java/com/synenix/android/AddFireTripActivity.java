/*
 * Lets the user pick a date and type a train number, looks that train up on the server, passes the
 * returned stops to AddFireTripListActivity, and publishes a trip once stations are chosen there.
 * Control runs from the listeners set up in onCreate into startSearch. Its success handler starts
 * the list screen for REQUEST_CODE_SELECT_FIRE, and onActivityResult then hands the chosen
 * stations and remark to publishFire. curdatelineStack is shared state: onCreate and the date
 * picker write it, and both requests read its first ten characters. The search button is disabled
 * while a search is running and re-enabled when the search answers or when the screen resumes.
 */
package com.synenix.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.ui.TimeUiSelect;
import com.synenix.android.util.TextUtil;
import com.synenix.android.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFireTripActivity extends BaseActivity{
    ImageButton ibBack;
    ImageButton ibScan;
    ImageButton right;
    LinearLayout buy_fire;
    Button btn_right;
    /**
     * Holds the selected date as a seconds timestamp string. Both requests call substring(0, 10)
     * on it, so it must have at least ten characters or substring throws.
     */
    String curdatelineStack;
    private AutoCompleteTextView etNumber;
    private TextView tvDate;
    private TextView back;
    /**
     * Request code for scan results; onActivityResult copies the "result" extra of that reply into
     * the number field.
     */
    private static final int SCANNING_REQUEST_CODE = 1;
    /**
     * 0x11 is 17; startSearch starts the stop list with this code, and its reply is what triggers
     * publishFire.
     */
    public static final int REQUEST_CODE_SELECT_FIRE = 0x11;
    /**
     * The same "fire_history" key and this adapter go to both TextUtil.initAutoComplete and
     * TextUtil.save, so the saved history and the suggestions refer to the same store.
     */
    ArrayAdapter<String> historyAdapter;
    /**
     * 处理扫描结果和车次选择结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK do nothing here and go straight to super. With RESULT_OK,
        // only the two known request codes are acted on.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case SCANNING_REQUEST_CODE:
                    Bundle bundle = data.getExtras();
                    //显示扫描到的内容
                    etNumber.setText(bundle.getString("result"));
                    break;
                case REQUEST_CODE_SELECT_FIRE:
                    String remark = data.getExtras().getString("remark");
                    String first_station = data.getStringExtra("first_station");
                    String second_station = data.getStringExtra("second_station");
                    // The train number is read from the field at this moment, and the date is
                    // curdatelineStack as it is now, so both are the values the search used only
                    // if nothing changed them meanwhile.
                    publishFire(curdatelineStack,etNumber.getText().toString().trim(),
                            first_station, second_station, remark);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题
        setContentView(R.layout.add_fire);
        ibBack = (ImageButton) findViewById(R.id.ib_back);
        ibScan = (ImageButton) findViewById(R.id.ib_scan);
        buy_fire = (LinearLayout) findViewById(R.id.buy_fire);
        right = (ImageButton) findViewById(R.id.ib_right);
        tvDate = (TextView) findViewById(R.id.tv_date);
        etNumber = (AutoCompleteTextView) findViewById(R.id.et_num);
        TextUtil.initAutoComplete("fire_history", etNumber, getApplicationContext(),
                historyAdapter);
        // Returning false lets the touch continue to the view as usual, for focus and cursor. The
        // drop-down is forced open only when the field already has focus, which in practice means
        // from the second tap on.
        etNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (etNumber.hasFocus()) {
                    etNumber.showDropDown();
                }
                return false;
            }
        });
        // 设置日期
        curdatelineStack = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        // curdatelineStack is already ten characters long here, so this substring leaves it
        // unchanged.
        tvDate.setText(TextUtil.ConvertYearMonthDayCH3(curdatelineStack.substring(0, 10)));
        //搜索按钮
        right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // onCreate always fills tvDate, so this branch runs only if the date text ends up
                // blank.
                if (tvDate.getText().toString().trim().equals("")) {
                    MessageShow.showToast(getResources().getString(R.string.add_fire_trip_cc),
                            AddFireTripActivity.this);
                }else{
                    startSearch(curdatelineStack,
                            etNumber.getText().toString().trim());
                    // The button stays unclickable until startSearch's handlers or onResume make
                    // it clickable again.
                    right.setClickable(false);//防止重复点击
                }
            }
        });
        //二维码扫描
        ibScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });
        // The picker's callback stores the time string exactly as given. The later substring(0,
        // 10) calls depend on it having at least ten characters.
        tvDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // 日历
                TimeUiSelect.showSelectYMD(AddFireTripActivity.this,
                        new TimeUiSelect.IYMDCallback() {
                            @Override
                            public void getTimeStack(String time) {
                                tvDate.setText(TextUtil.ConvertYearMonthDayCH3(time.substring(0, 10)));
                                curdatelineStack = time;
                            }
                        });
            }
        });
        // 编辑框回车时搜索
        etNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // A search or go IME action, or a raw Enter key event, counts as a search. event
                // is null for IME actions, which is why it is checked before use. Unlike the
                // button path, this path leaves the button clickable.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    Toast.makeText(AddFireTripActivity.this,"start",Toast.LENGTH_LONG).show();
                    startSearch(curdatelineStack,
                            etNumber.getText().toString().trim());
                    handled = true;
                }
                // Returning false for any other action leaves it to the default editor handling.
                return handled;
            }

        });
        ibBack.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
                // The activity slides out downward; publishFire closes the screen with the same
                // animation pair.
                overridePendingTransition(R.anim.null_anim, R.anim.push_down_out);
            }
        });
        buy_fire.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Opens the page with the session id from WithTripApplication as a query
                // parameter. ACTION_VIEW lets whichever app handles the URI show it.
                Uri uri = Uri
                        .parse("https://api.tripservice.example/index.php?m=Api&c=Distribution&a=jumpPage&type=2&ssid="+((WithTripApplication) getApplication()).getSSID());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

    }

    /**
     * 发布出行信息
     */
    public void publishFire(String date, String trainNumber,
                            String address_from, String address_to, String memo) {
        // start_time takes the first ten characters of date, type is always "2", and ssid comes
        // from the application object.
        HashMap<String,String> param = new HashMap<String,String>();
        param.put("start_time", date.substring(0, 10));
        param.put("train_number", trainNumber);
        param.put("address_from", address_from);
        param.put("address_to", address_to);
        param.put("memo", memo);
        param.put("type", "2");
        param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
        // The progress dialog is shown before the request is sent, and both response handlers
        // dismiss it.
        showDialogMessage(getResources().getString(R.string.busy_create_trip));
        HttpUtil.get("https://api.tripservice.example/Event/add", new RequestParams(param),
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String result = new String(responseBody);
                        dimissDialog();
                        try {
                            JSONObject objdata = new JSONObject(result);
                            // A state of 0 means the trip was created; any other value shows the
                            // server's "error" text. A missing "state" or "error" key makes get
                            // throw a JSONException, which is caught below.
                            int state = Integer.parseInt(objdata.get("state").toString());
                            if (state == 0) {
                                ToastUtil.show(AddFireTripActivity.this,
                                        getResources().getString(R.string.add_activiti_xc));
                            } else {
                                MessageShow.showToast(objdata.get("error")
                                        .toString(), AddFireTripActivity.this);
                                ToastUtil.show(AddFireTripActivity.this,
                                        getResources().getString(R.string.add_activiti_sb));
                            }
                        } catch (JSONException e) {
                            MessageShow.show(e.getMessage(),AddFireTripActivity.this);
                            ToastUtil.show(AddFireTripActivity.this,
                                    getResources().getString(R.string.add_activiti_sb));
                        } finally {
                            // The finally block runs after a success, an error state, or a JSON
                            // failure. So the broadcast is always sent, the keyboard hidden and
                            // the activity closed, whatever the outcome.
                            Intent i=new Intent();
                            i.setAction("com.synenix.synbroadcast");
                            sendBroadcast(i);
                            InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            finish();
                            overridePendingTransition(R.anim.null_anim,R.anim.push_down_out);
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        // Unlike onSuccess, this path leaves the activity open. The server's body
                        // is shown only when one arrived, and the failure toast always appears.
                        dimissDialog();
                        if (responseBody != null) {
                            String result = new String(responseBody);
                            MessageShow.show(result, AddFireTripActivity.this);
                        }
                        ToastUtil.show(AddFireTripActivity.this,
                                getResources().getString(R.string.add_activiti_sb));
                    }
                });
    }

    @Override
    protected void onResume() {
        // Re-enables the search button whenever the screen comes to the front, for example after
        // backing out of the stop list. The null check covers the case where the button was never
        // set up.
        if (right!=null) {
            right.setClickable(true);
        }
        super.onResume();
    }
    /**
     * The date is sent as its first ten characters and the train number as "checi", together with
     * the session id.
     */
    public void startSearch(String date, final String trainNumber) {
        showDialogMessage(getResources().getString(R.string.busy_loading_data));
        HashMap<String,String> param = new HashMap<String,String>();
        param.put("date", date.substring(0, 10));
        param.put("checi", trainNumber);
        param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
        HttpUtil.get("https://api.tripservice.example/Train/search", new RequestParams(param),
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String result = new String(responseBody);
                        dimissDialog();
                        try {
                            JSONObject objdata = new JSONObject(result);
                            int state = Integer.parseInt(objdata.get("state").toString());
                            if (state == 0) {
                                // Each entry of "vias" becomes a map with vias_id, to_time
                                // converted by TextUtil.ConvertHM, and to_station_name. The
                                // resulting list travels to the list screen as the "vias" extra. A
                                // missing key in any entry throws a JSONException and aborts the
                                // whole list.
                                JSONArray jsarr = objdata.getJSONArray("vias");
                                ArrayList<HashMap<String, String>> stops
                                        = new ArrayList<HashMap<String, String>>();
                                // The typed number is stored under "etNumber" in the "infos"
                                // preferences before the list screen opens. commit writes
                                // synchronously, so the value is already on disk when that screen
                                // starts.
                                SharedPreferences.Editor sharedata =
                                        getSharedPreferences("infos",
                                                Context.MODE_PRIVATE).edit();
                                sharedata.putString("etNumber",etNumber.getText()
                                        .toString());
                                sharedata.commit();
                                Intent intent = new Intent(AddFireTripActivity.this,
                                        AddFireTripListActivity.class);
                                // An empty "vias" array still opens the list screen, only with an
                                // empty list.
                                for (int i = 0; i < jsarr.length(); ++i) {
                                    JSONObject jsStop = jsarr.getJSONObject(i);
                                    HashMap<String, String> stop = new HashMap<String, String>();
                                    stop.put("vias_id", jsStop.get("vias_id").toString());
                                    stop.put("to_time", TextUtil.ConvertHM(
                                            jsStop.get("to_time").toString()));
                                    stop.put("to_station_name",
                                            jsStop.get("to_station_name").toString());
                                    stops.add(stop);
                                }
                                intent.putExtra("vias", stops);
                                startActivityForResult(intent,
                                        REQUEST_CODE_SELECT_FIRE);
                                overridePendingTransition(
                                        R.anim.slide_left_in, R.anim.slide_left_out);
                                // The entered number is added to the history only after a
                                // successful search.
                                TextUtil.save("fire_history", etNumber, getApplicationContext(),
                                        historyAdapter);
                            }else{
                                MessageShow.showToast(objdata.get("error").toString(),
                                        AddFireTripActivity.this);
                            }
                        } catch (JSONException e) {
                            // Any malformed or incomplete response shows the same
                            // enter_code_wifi_y message instead of the server's error.
                            MessageShow.showToast(getResources().getString
                                    (R.string.enter_code_wifi_y), AddFireTripActivity.this);
                        }
                        // The raw response is shown after every parsed or unparsed answer, and the
                        // search button is re-enabled on every success path.
                        MessageShow.show(result,AddFireTripActivity.this);
                        right.setClickable(true);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {

                        // A message appears only when the failure carried a body. The button and
                        // dialog are reset either way, so the user can search again.
                        if (responseBody != null) {
                            MessageShow.showToast(getResources().getString
                                    (R.string.enter_code_wifi_y), AddFireTripActivity.this);
                        }
                        right.setClickable(true);
                        dimissDialog();
                    }
                });
    }

}
