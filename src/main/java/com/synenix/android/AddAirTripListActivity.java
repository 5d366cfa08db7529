/*
 * Shows the flights found for a number and date, and returns the one the user picks, with a
 * remark, to the caller. It starts from the "flights", "detail_flight_number" and "flight_time"
 * extras. Editing the filter field schedules a fresh schedule query one second after the last
 * change, and the reply refills the same list the adapter shows. Tapping add on a row stores its
 * index in position and opens RemarkActivity. When that returns OK, the flight at position and the
 * remark go back as "aflight" and "remark", and this screen closes.
 */
package com.synenix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.util.NormalViewUtil;
import com.synenix.android.view.adapter.AirListSelectAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAirTripListActivity extends BaseActivity {
	ListView lvAirList;
	ImageButton ibBack;
	ImageButton ibClearText;
	EditText etFilter;
	String airBookTime;
	ArrayList<HashMap<String, String>> flights;
	
	AirListSelectAdapter adapter;
	

	/**
	 * Only ADD_REMARK results are handled. position indexes flights as the list stands when the
	 * result arrives.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ADD_REMARK:
				Intent intent = new Intent();
				intent.putExtra("aflight", flights.get(position));
				intent.putExtra("remark", data.getExtras().getString("remark"));
				setResult(RESULT_OK, intent);
				AddAirTripListActivity.this.finish();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressWarnings("unchecked")
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_air_list);
		lvAirList = (ListView) findViewById(R.id.lv_air_list);
		ibBack = (ImageButton) findViewById(R.id.ib_back);
		ibClearText = (ImageButton) findViewById(R.id.ib_clear_text);
		etFilter = (EditText) findViewById(R.id.et_filter);
		// The cast is unchecked because extras are untyped; the list is the one built in
		// AddAirTripActivity.startSearch.
		flights = (ArrayList<HashMap<String, String>>) getIntent().getExtras().get("flights");
		// The text is set before the watcher is attached, so the pre-filled number does not
		// trigger a query.
		etFilter.setText(getIntent().getExtras().getString("detail_flight_number"));
		airBookTime = getIntent().getExtras().getString("flight_time");
		// The clear button is shown from the start because the field begins filled.
		ibClearText.setVisibility(View.VISIBLE);
		NormalViewUtil.reLoadInput(etFilter);
		
		adapter = new AirListSelectAdapter(AddAirTripListActivity.this, imageLoader,flights, new AirListSelectAdapter.ICallListener() {

			@Override
			public void addFlight(int pos) {
				position = pos;
				Intent intent = new Intent();
				// The remark screen always opens with an empty remark.
				intent.putExtra("remark", "");
				intent.setClass(AddAirTripListActivity.this, RemarkActivity.class);
				startActivityForResult(intent, ADD_REMARK);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		lvAirList.setAdapter(adapter);
		ibBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AddAirTripListActivity.this.finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});


		etFilter.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!s.toString().trim().equals("")) {
					ibClearText.setVisibility(View.VISIBLE);
				} else {
					ibClearText.setVisibility(View.INVISIBLE);
				}
				// Each change cancels the pending run and reposts it, so a query fires only after
				// 1000 ms without edits; typing "CA12" quickly sends one query, not four.
				mHandler.removeCallbacks(filterRun);
				mHandler.postDelayed(filterRun, 1000);
			}
		});
		ibClearText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				etFilter.setText("");
			}
		});
	}

	/**
	 * Created during activity construction on the main thread, so FilterRun runs on the UI thread
	 * and may touch views.
	 */
	Handler mHandler = new Handler();

	FilterRun filterRun = new FilterRun();

	/**
	 * Index of the row whose add button was tapped; it is read when the remark result comes back.
	 */
	int position;

	/**
	 * Request codes are scoped to this activity, so sharing the value 17 with AddAirTripActivity's
	 * constants causes no clash.
	 */
	private static final int ADD_REMARK = 17;

	public void startSearch(String date, String airnum) {
		// An empty filter sends no query, and the list keeps its previous rows.
		if (airnum.trim().equals(""))
			return;
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("date", date.substring(0, 10));
		param.put("flight", airnum);
		param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
		HttpUtil.get("https://api.tripapp.example/Flights/flightSchedule", new RequestParams(param), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					if (state == 0) {
						JSONArray jsarr = objdata.getJSONArray("flights");
						// Clears and refills the list object the adapter was built with, then
						// notifies the adapter so the rows redraw. No busy dialog is shown here.
						flights.clear();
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
						adapter.notifyDataSetChanged();

					} else {
						MessageShow.showToast(objdata.get("error").toString(), AddAirTripListActivity.this);
					}
				} catch (JSONException e) {
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (responseBody != null) {
					String result = new String(responseBody);
					MessageShow.show(result, AddAirTripListActivity.this);
				}
			}
		});
	}

	class FilterRun implements Runnable {

		@Override
		public void run() {
			// The text is lowercased and trimmed before searching, e.g. "CA1234 " becomes
			// "ca1234".
			String inputText = etFilter.getText().toString().toLowerCase().trim();
			startSearch(airBookTime, inputText);
		}
	}
}
