/*
 * Shows a train's stops, taken from the launching intent's "vias" list, as a zigzag timeline and
 * lets the user pick a start and an end stop by tapping each row's dot. FireAdapter forwards those
 * taps through Callback to a handler set up in onCreate. That handler updates first_station and
 * second_station and writes a "state" entry into each stop map, which getView draws through
 * dealState. Submit opens RemarkActivity; when it returns, either the two "vias_id" values and the
 * remark go back to the caller, or, if add_train_text is set, publishFire posts them to the
 * server. When from_detils is set the list is view-only.
 */
package com.synenix.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示所有列车途径站&#xff0c;后供用户选择
 */
public class AddFireTripListActivity extends BaseActivity {


	ImageButton ibBack;
	ImageButton ibSubmit;
	ListView lvAirList;
	TextView tvTrainNumber;
	TextView tvHint;
	/**
	 * Values stored under each stop map's "state" key; dealState picks the row's colours, dot and
	 * label from them.
	 */
	public static final String STATE_START="start";
	public static final String STATE_END="end";
	public static final String STATE_START_CLEAR="start_clear";
	public static final String STATE_END_CLEAR="start_clear";
	public static final String STATE_NOT_CROSS="not_cross";
	public static final String STATE_CROSS="cross";

	/**
	 * Chooses the outcome after the remark screen: true posts the trip here through publishFire,
	 * false returns the selection to the caller.
	 */
	boolean add_train_text=false;

	/**
	 * Request codes that tell onActivityResult which of the two RemarkActivity launches is
	 * returning.
	 */
	private static final int ADD_REMARK = 17;
	private static final int ADD_TRAIN_TEXT = 18;
	/**
	 * Prefills the remark screen; it stays empty unless add_train_text is set.
	 */
	String memo="";
	/**
	 * Set only when add_train_text is true; publishFire sends its first ten characters, so it must
	 * be at least that long.
	 */
	String date;
	String trainNumber;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK is handled, so backing out of the remark screen leaves this screen open
		// with its selection intact.
		if (resultCode  == RESULT_OK) {
			switch (requestCode) {
				case ADD_REMARK:
					Intent intent = new Intent();
					// Both indices are set here, because submit only opens RemarkActivity once a
					// start and an end are chosen.
					intent.putExtra("first_station", stops.get(first_station).get("vias_id"));
					intent.putExtra("second_station", stops.get(second_station).get("vias_id"));
					intent.putExtra("remark", data.getExtras().getString("remark"));
					setResult(RESULT_OK, intent);
					finish();
					break;
				case ADD_TRAIN_TEXT:
					// No finish here; publishFire closes the activity in its success callback.
					publishFire(date, trainNumber, stops.get(first_station).get("vias_id"), stops.get(second_station).get("vias_id"), data.getExtras().getString("remark"));
					break;
				default:
					break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Replaced in onCreate by the intent's list, and FireAdapter shares this same list object.
	 * Each map needs "vias_id", "to_station_name" and "to_time", and gains "state" here.
	 */
	ArrayList<HashMap<String, String>> stops=new ArrayList<HashMap<String, String>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.add_fire_list);

		this.ibBack = (ImageButton) this.findViewById(R.id.ib_back);
		this.ibSubmit = (ImageButton) this.findViewById(R.id.ib_submit);

		tvTrainNumber= (TextView)this.findViewById(R.id.textView1_et_num);
		tvHint= (TextView)this.findViewById(R.id.textView1);
		// The train number shown comes from the "infos" preferences, not from the intent; it is
		// null if it was never saved.
		SharedPreferences sp = getSharedPreferences("infos", Context.MODE_PRIVATE);
		String etNumber=sp.getString("etNumber",null);
		tvTrainNumber.setText(etNumber);

		Intent intent = getIntent();
		// The intent must carry the "vias" extra; the loop below walks it at once.
		stops=(ArrayList<HashMap<String,String>>) intent.getExtras().getSerializable("vias");


		add_train_text=intent.getBooleanExtra("add_train_text", false);
		from_detils=intent.getBooleanExtra("from_detils",false);
		if(add_train_text){
			memo=intent.getExtras().getString("memo");
			date=intent.getExtras().getString("date");
			trainNumber=intent.getExtras().getString("checi");
		}
		this.lvAirList = (ListView) this.findViewById(R.id.lv_air_list);
		// Gives every stop a state before the first draw, because dealState calls equals on it.
		for (HashMap<String,String>item :
				stops) {

			item.put("state",STATE_NOT_CROSS);
		}

		final FireAdapter adapter = new FireAdapter(this, stops);

		lvAirList.setAdapter(adapter);

		this.ibBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});

		this.ibSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Checks the start first, then the end, and shows a toast for whichever one is
				// missing.
				if (first_station==-1){
					ToastUtil.show(AddFireTripListActivity.this,getResources().getString(R.string.add_fire_trip_qd));
				}else if (second_station==-1){

					ToastUtil.show(AddFireTripListActivity.this,getResources().getString(R.string.add_fire_trip_zd));
				}else {
					Intent intent = new Intent();
					intent.putExtra("remark", memo);
					intent.setClass(AddFireTripListActivity.this,RemarkActivity.class);
					if(add_train_text) {
						startActivityForResult(intent, ADD_TRAIN_TEXT);
					}else{

						startActivityForResult(intent, ADD_REMARK);

					}
					overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

				}

			}
		});

		// No callback is set on this path, so the null check in getView makes dot taps do nothing.
		if(from_detils ) {
			ibSubmit.setVisibility(View.INVISIBLE);
			tvHint.setVisibility(View.GONE);
		}else{
			ibSubmit.setVisibility(View.VISIBLE);
			tvHint.setVisibility(View.VISIBLE);
			adapter.setCallback(new Callback() {
				@Override
				public void clickItem(int position) {
					// While either end is unset, a tap fills the free slot, start first, and a tap
					// on the stop already chosen is ignored. Once both are set, tapping either end
					// clears it, and tapping any other stop does nothing. Example:
					// first_station=2, then a tap on 5 sets second_station=5.
					if(first_station==-1||second_station==-1){
						if (first_station==-1&&position!=second_station){
							first_station=position;
							stops.get(position).put("state",STATE_START);
						}else if (second_station==-1&&position!=first_station){
							second_station=position;
							stops.get(position).put("state",STATE_END);
						}
					}else if (first_station==position){
						//取消一站
						first_station=-1;
						// The cleared end gets the clear state, which only resets its dot.
						// uncrossStops then reverts the stops between the ends, and the other end
						// keeps its label.
						stops.get(position).put("state",STATE_START_CLEAR);
						uncrossStops(stops);
						adapter.notifyDataSetChanged();
						return;
					}else if (second_station==position){

						//取消一站
						second_station=-1;
						// A cleared end also gets STATE_START_CLEAR, so both ends are drawn the
						// same way once cleared.
						stops.get(position).put("state",STATE_START_CLEAR);
						uncrossStops(stops);
						adapter.notifyDataSetChanged();
						return;
					}else{
						return;
					}
					if (first_station!=-1&&second_station!=-1) {
						//防止点击的两站前后颠倒
						if (second_station < first_station) {
							int tempp = second_station;
							second_station = first_station;
							first_station = tempp;
							stops.get(first_station).put("state", STATE_START);
							stops.get(second_station).put("state", STATE_END);
						}


						// Leaves both ends untouched, marks stops strictly between them as crossed
						// and marks everything outside as not crossed. This also overwrites any
						// leftover clear state. With 2 and 5, stops 3 and 4 become crossed.
						for (int i = 0; i < stops.size(); i++) {
							if(i>=first_station&&i<=second_station){
								if(i>first_station&&i<second_station){

									stops.get(i).put("state", STATE_CROSS);
								}
							}else{
								stops.get(i).put("state", STATE_NOT_CROSS);
							}
						}

					}
						adapter.notifyDataSetChanged();


				}
			});
		}
	}

	boolean from_detils=false;



	/**
	 * Holds the activity's own stops list, so state edits made by the click handler show once
	 * notifyDataSetChanged is called.
	 */
	public class FireAdapter extends BaseAdapter {
		Callback callback;
		private Context mContext;
		private ArrayList<HashMap<String, String>> mdata;
		public FireAdapter(Context context, ArrayList<HashMap<String, String>> data) {
			super();
			this.mContext = context;
			mdata = data;
		}

		public void setCallback(Callback callback) {
			this.callback = callback;
		}

		@Override
		public int getCount() {
			return mdata.size();
		}

		@Override
		public Object getItem(int position) {
			return mdata.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows alternate sides: even positions fill the left block and odd positions the
			// right. For example, position 3 shows its name and time on the right.
			final HashMap<String, String> stop = mdata.get(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.test_show_fire_track_item, null);
				viewHolder = new ViewHolder();
				viewHolder.ll_right_fire = (LinearLayout) convertView.findViewById(R.id.ll_right_fire);
				viewHolder.ll_left_fire = (LinearLayout) convertView.findViewById(R.id.ll_left_fire);
				viewHolder.tv_left_fire_time = (TextView) convertView.findViewById(R.id.tv_left_fire_time);
				viewHolder.tv_left_fire_station_name = (TextView) convertView.findViewById(R.id.tv_left_fire_station_name);
				viewHolder.tv_right_fire_time = (TextView) convertView.findViewById(R.id.tv_right_fire_time);
				viewHolder.tv_right_fire_station_name = (TextView) convertView.findViewById(R.id.tv_right_fire_station_name);

				viewHolder.tv_line = (TextView) convertView.findViewById(R.id.tv_line);

				viewHolder.cbState = (TextView) convertView.findViewById(R.id.cbState);
				viewHolder.tv_end = (TextView) convertView.findViewById(R.id.tv_end);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (position % 2 == 0) {
				viewHolder.ll_left_fire.setVisibility(View.VISIBLE);
				viewHolder.tv_left_fire_station_name.setText(stop.get("to_station_name"));
				viewHolder.tv_left_fire_time.setText(stop.get("to_time"));
				viewHolder.ll_right_fire.setVisibility(View.GONE);
			} else {
				viewHolder.ll_left_fire.setVisibility(View.GONE);
				viewHolder.ll_right_fire.setVisibility(View.VISIBLE);
				viewHolder.tv_right_fire_station_name.setText(stop.get("to_station_name"));
				viewHolder.tv_right_fire_time.setText(stop.get("to_time"));
			}

			// dealState sets the colours, and the code below then sets the connectors' visibility
			// by position.
			dealState(viewHolder.tv_line, viewHolder.tv_end, viewHolder.cbState, stop.get("state"));

			// The listener is attached again on every bind so that a recycled row reports its
			// current position.
			viewHolder.cbState.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(callback!=null){

						callback.clickItem(position);
					}
				}
			});
			// The first row hides its top connector and the last row hides its bottom one. In a
			// one-item list, position 0 is also the last, so this branch wins.
			if(position==mdata.size()-1){
				//底部
				viewHolder.tv_line.setVisibility(View.VISIBLE);
				viewHolder.tv_end.setVisibility(View.INVISIBLE);
			}else if(position==0){
				viewHolder.tv_line.setVisibility(View.INVISIBLE);
				viewHolder.tv_end.setVisibility(View.VISIBLE);

			}else{
				viewHolder.tv_line.setVisibility(View.VISIBLE);
				viewHolder.tv_end.setVisibility(View.VISIBLE);

			}

			return convertView;
		}
	}
	/**
	 * Holds a row's child views through setTag, so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder{
		LinearLayout ll_left_fire;
		LinearLayout ll_right_fire;

		TextView  tv_left_fire_time;
		TextView tv_left_fire_station_name;

		TextView tv_right_fire_time;
		TextView tv_right_fire_station_name;

		TextView tv_line;
		TextView cbState;
		TextView tv_end;
	}

	/**
	 * Indices into stops, where -1 means unset. After a full selection the click handler keeps
	 * first_station below second_station.
	 */
	public int first_station=-1;
	public int second_station=-1;

	/**
	 * Builds the query parameters, including the session id from the application, shows a busy
	 * dialog and sends the request asynchronously. The result arrives in one of the two callbacks
	 * below.
	 */
	public void publishFire(String date,String trainNumber,String address_from,String address_to,String memo){

		HashMap<String,String> param=new HashMap<String,String>();
		param.put("start_time",date.substring(0, 10));
		param.put("train_number",trainNumber);
		param.put("address_from",address_from);
		param.put("address_to",address_to);
		param.put("memo",memo);
		param.put("type", "2");
		param.put("ssid",((WithTripApplication) getApplication()).getSSID());
		showDialogMessage(getResources().getString(R.string.busy_create_trip));
		HttpUtil.get("https://api.travel.example/Event/add", new RequestParams(param), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A "state" of 0 in the JSON reply means success; any other value shows the
				// reply's "error" text as well as a failure toast.
				String result = new String(responseBody);

				dimissDialog();
				try {
					JSONObject objdata=new JSONObject(result);

					int state=Integer.parseInt(objdata.get("state").toString());
					if(state==0){
						ToastUtil.show(AddFireTripListActivity.this, getResources().getString(R.string.add_activiti_xc));

					}else{

						MessageShow.showToast(objdata.get("error").toString(), AddFireTripListActivity.this);
						ToastUtil.show(AddFireTripListActivity.this, getResources().getString(R.string.add_activiti_sb));
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(), AddFireTripListActivity.this);
					ToastUtil.show(AddFireTripListActivity.this, getResources().getString(R.string.add_activiti_sb));
				}finally{

					// Runs whether parsing succeeded or not: it broadcasts the action and closes
					// the screen, even after a failure message.
					Intent i = new Intent();
					i.setAction("com.synenix.synbroadcast");
					sendBroadcast(i);
					finish();
					overridePendingTransition(R.anim.null_anim,R.anim.push_down_out);
				}
			}



			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// The activity stays open and the selection is kept, so the user can press submit
				// again.
				dimissDialog();

				if(responseBody!=null) {
					String result = new String(responseBody);

					MessageShow.show(result, AddFireTripListActivity.this);
				}
				ToastUtil.show(AddFireTripListActivity.this, getResources().getString(R.string.add_activiti_sb));
			}
		});
	}

	/** With one end cleared no stop lies between two ends: the crossed ones go back to not crossed. */
	static void uncrossStops(ArrayList<HashMap<String, String>> stops) {
		for (HashMap<String,String>item : stops)
			if (STATE_CROSS.equals(item.get("state")))
				item.put("state",STATE_NOT_CROSS);
	}

	/**
	 * An unknown state changes nothing. The clear state swaps only the dot and leaves the
	 * connector colours as they were.
	 */
	public void dealState(TextView tv_line,TextView tv_end,TextView cb,String state) {

		if(state.equals(STATE_NOT_CROSS)){
			tv_line.setBackgroundColor(0xFFcccccc);
			tv_end.setBackgroundColor(0xFFcccccc);
			cb.setBackgroundResource(R.drawable.dot_unselected_cross);
			cb.setText(
					"");
		}else if(state.equals(STATE_CROSS)){
			tv_line.setBackgroundColor(0xFF2C91FD);
			tv_end.setBackgroundColor(0xFF2C91FD);
			cb.setBackgroundResource(R.drawable.dot_unselected);
			cb.setText(
					"");
		}else if(state.equals(STATE_START)){
			tv_line.setBackgroundColor(0xFFcccccc);
			tv_end.setBackgroundColor(0xFF2C91FD);
			cb.setBackgroundResource(R.drawable.dot_selected);
			cb.setText(
					getResources().getString(R.string.add_fire_trip_q));
		}else if(state.equals(STATE_START_CLEAR)){
			cb.setBackgroundResource(R.drawable.dot_unselected);
			cb.setText(
					"");
		}else if(state.equals(STATE_START_CLEAR)){
			cb.setBackgroundResource(R.drawable.dot_unselected);
			cb.setText(
					"");
		}else if(state.equals(STATE_END)){
			tv_line.setBackgroundColor(0xFF2C91FD);
			tv_end.setBackgroundColor(0xFFcccccc);
			cb.setBackgroundResource(R.drawable.dot_selected);
			cb.setText(
					getResources().getString(R.string.add_fire_trip_z));
		}
	}
	/**
	 * Lets the adapter report a dot tap, by row position, to the activity.
	 */
	interface Callback{
		public void clickItem(int position);
	}

}
