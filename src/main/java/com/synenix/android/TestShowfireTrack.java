/*
 * Lets the user pick a start stop and an end stop on a list of 20 generated stations. Each row is
 * a map with "stationname" and "state". FireAdapter draws each row's state through dealState and
 * passes taps on the state marker to a Callback that edits the shared data list. The first two
 * different taps set the start and the end, swapped if needed so the start comes first, and every
 * row between them is marked as crossed. Tapping either endpoint again clears it and calls
 * AddFireTripListActivity.uncrossStops on the data. first_station and second_station hold the
 * chosen indices, with -1 meaning none.
 */
package com.synenix.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class TestShowfireTrack extends BaseActivity {
	public final static String STATE_NOT_CROSS = "not_cross";
	public final static String STATE_CROSS = "cross";
	public final static String STATE_START = "start";
	public final static String STATE_END = "end";

	/**
	 * Sets the line color, the marker's background and the marker's label for one of the four
	 * states. A state string matching none of them leaves both views as they were.
	 */
	public void dealState(TextView tvLine, TextView cb, String state) {
		if (state.equals(STATE_NOT_CROSS)) {
			tvLine.setBackgroundColor(0xFFCCCCCC);
			cb.setBackgroundColor(0xFFCCCCCC);
			cb.setText("");
		} else if (state.equals(STATE_CROSS)) {
			tvLine.setBackgroundColor(0xFF2C91FD);
			cb.setBackgroundResource(R.drawable.dot_unselected);
			cb.setText("");
		} else if (state.equals(STATE_START)) {
			// Start and end share the selected dot and a text label, but they differ in line
			// color.
			tvLine.setBackgroundColor(0xFFCCCCCC);
			cb.setBackgroundResource(R.drawable.dot_selected);
			cb.setText(getResources().getString(R.string.fire_start));
		} else if (state.equals(STATE_END)) {
			tvLine.setBackgroundColor(0xFF2C91FD);
			cb.setBackgroundResource(R.drawable.dot_selected);
			cb.setText(getResources().getString(R.string.fire_end));
		}
	}

	ListView listView1;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.test_show_fire_track);
		listView1 = (ListView) findViewById(R.id.listView1);

		final ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		// Builds 20 rows named station0 to station19, all starting as not crossed.
		for (int i = 0; i < 20; i++) {
			HashMap<String, String> stop = new HashMap<String, String>();
			stop.put("stationname", "station" + i);
			stop.put("state", STATE_NOT_CROSS);
			data.add(stop);
		}

		final FireAdapter adapter = new FireAdapter(this, data);
		listView1.setAdapter(adapter);
		adapter.setCallback(new Callback() {
			@Override
			public void clickItem(int position) {
				// While either endpoint is unset, a tap fills the free slot, trying the first slot
				// before the second, and is ignored if it hits the other endpoint. Example:
				// tapping 7 then 3 gives first=7 and second=3, which are swapped to 3 and 7. Rows
				// 0–2 and 8–19 become not crossed, rows 4–6 become crossed, row 3 becomes start
				// and row 7 becomes end.
				if (first_station == -1 || second_station == -1) {
					if (first_station == -1 && position != second_station) {
						first_station = position;
						data.get(position).put("state", STATE_START);
					}else if(second_station == -1 && position != first_station){
						second_station = position;
						data.get(position).put("state", STATE_END);
					}
					
					if(first_station != -1 && second_station != -1){
						if(second_station < first_station){
							int middle = second_station;
							second_station = first_station;
							first_station = middle;
							// The states are rewritten after the swap because each tapped row was
							// labelled according to the slot it first filled.
							data.get(first_station).put("state", STATE_START);
							data.get(second_station).put("state", STATE_END);
						}
						
						// The endpoints themselves fall through both branches, so they keep their
						// start and end states.
						for(int i = 0; i < data.size(); i++){
							if(i < first_station || i > second_station){
								data.get(i).put("state", STATE_NOT_CROSS);
							}else{
								if(i > first_station && i < second_station){
									data.get(i).put("state", STATE_CROSS);
								}
							}
						}
					}
					
					adapter.notifyDataSetChanged();
				} else {
					if (first_station == position) {
						first_station = -1;
						data.get(position).put("state", STATE_NOT_CROSS);
						AddFireTripListActivity.uncrossStops(data);

						adapter.notifyDataSetChanged();
					} else if (second_station == position) {
						second_station = -1;
						data.get(position).put("state", STATE_NOT_CROSS);
						AddFireTripListActivity.uncrossStops(data);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	/**
	 * Both fields are read and written only by the click callback above.
	 */
	public int first_station = -1;
	public int second_station = -1;

	/**
	 * Keeps the caller's list reference as given in the constructor, so the callback's edits
	 * appear after notifyDataSetChanged.
	 */
	public class FireAdapter extends BaseAdapter {

		Callback callback;
		private Context mContext;

		private ArrayList<HashMap<String, String>> mdata;

		public FireAdapter(Context mContext,
				ArrayList<HashMap<String, String>> data) {
			this.mContext = mContext;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			HashMap<String, String> stop = mdata.get(position);

			ViewHolder viewHolder;
			// A new row view is inflated only when none is handed back for reuse; otherwise its
			// cached views come from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.test_show_fire_track_item, null);
				viewHolder = new ViewHolder();
				viewHolder.tv_left_fire_station_name = (TextView) convertView
						.findViewById(R.id.tv_left_fire_station_name);
				viewHolder.tv_right_fire_station_name = (TextView) convertView
						.findViewById(R.id.tv_right_fire_station_name);
				viewHolder.tv_line = (TextView) convertView
						.findViewById(R.id.tv_line);
				viewHolder.cbState = (TextView) convertView
						.findViewById(R.id.cbState);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Even positions show the name on the left and odd positions on the right. Both views
			// are set on every call because reused rows keep their previous visibility.
			if(position % 2 == 0){
				viewHolder.tv_left_fire_station_name.setVisibility(View.VISIBLE);
				viewHolder.tv_left_fire_station_name.setText(stop.get("stationname"));
				viewHolder.tv_right_fire_station_name.setVisibility(View.GONE);
			}else{
				viewHolder.tv_left_fire_station_name.setVisibility(View.GONE);
				viewHolder.tv_right_fire_station_name.setVisibility(View.VISIBLE);
				viewHolder.tv_right_fire_station_name.setText(stop.get("stationname"));
			}
			dealState(viewHolder.tv_line, viewHolder.cbState,
					stop.get("state"));

			// The listener is replaced on each bind so that a reused marker reports its current
			// position. setCallback must be called before any marker is tapped.
			viewHolder.cbState.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					callback.clickItem(position);
				}
			});
			return convertView;
		}

	}

	/**
	 * Caches a row's four views in the row's tag so that getView skips findViewById when a row is
	 * reused.
	 */
	static class ViewHolder {
		TextView tv_left_fire_station_name;
		TextView tv_right_fire_station_name;
		TextView tv_line;
		TextView cbState;
	}

	interface Callback {
		void clickItem(int position);
	}
}
