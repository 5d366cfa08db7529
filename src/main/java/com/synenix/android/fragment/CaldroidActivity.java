/*
 * Month calendar over the trip list. month marks the first day of the month being shown. showMonth
 * rebuilds days from it, padding with nulls for the weekday offset, and DayAdapter draws each cell
 * from three application maps: getDateTrip for the day's trips, getTripRead for unread state and
 * getDateIndex for the day's list position. The prev and next buttons shift month by one and
 * redraw; tapping a day found in getDateIndex returns its index and closes the screen. The maps
 * are only read here, never changed.
 */
package com.synenix.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.synenix.android.BaseActivity;
import com.synenix.android.R;
import com.synenix.android.WithTripApplication;
import com.synenix.android.view.MyDateView;
import com.synenix.android.view.calendar.CalendarHelper;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 日历：按月显示，有行程的日子标出（未读的另标），点击有行程的日子返回结果码1和
 * "list_item_index"（该日第一个行程在列表中的位置）。数据来自MainFragmentTrip.cacheDateList
 * 填好的WithTripApplication日期表
 */
public class CaldroidActivity extends BaseActivity {
	ImageButton ibBack;
	Button btnPrev, btnNext;
	TextView tvMonth;
	GridView gvDays;
	DayAdapter adapter;
	WithTripApplication application;
	/** 当前显示月份的1日0点 */
	Calendar month;
	/** 格子对应的日子，月初前的空格为null */
	ArrayList<DateTime> days = new ArrayList<DateTime>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.caldroid_activity);
		application = (WithTripApplication) getApplication();
		ibBack = (ImageButton) this.findViewById(R.id.ib_back);
		btnPrev = (Button) this.findViewById(R.id.btn_prev_month);
		btnNext = (Button) this.findViewById(R.id.btn_next_month);
		tvMonth = (TextView) this.findViewById(R.id.tv_month);
		gvDays = (GridView) this.findViewById(R.id.gv_days);
		adapter = new DayAdapter();
		gvDays.setAdapter(adapter);

		month = Calendar.getInstance();
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.set(Calendar.HOUR_OF_DAY, 0);
		month.set(Calendar.MINUTE, 0);
		month.set(Calendar.SECOND, 0);
		// The time of day is cleared so that each date generated from month is the start of its
		// day.
		month.set(Calendar.MILLISECOND, 0);

		ibBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CaldroidActivity.this.finish();
				overridePendingTransition(R.anim.null_anim, R.anim.push_down_out);
			}
		});
		btnPrev.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Calendar.add rolls the year as needed, so the first month minus one becomes the
				// twelfth month of the previous year; day 1 stays valid in every month.
				month.add(Calendar.MONTH, -1);
				showMonth();
			}
		});
		btnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				month.add(Calendar.MONTH, 1);
				showMonth();
			}
		});
		gvDays.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DateTime day = days.get(position);
				// 只有有行程的日子才跳转
				if (day != null && application.getDateIndex().containsKey(day)) {
					Intent intent = new Intent();
					intent.putExtra("list_item_index", application.getDateIndex().get(day).intValue());
					// The result code is 1, not RESULT_OK, so the caller must compare against 1.
					CaldroidActivity.this.setResult(1, intent);
					CaldroidActivity.this.finish();
					overridePendingTransition(R.anim.null_anim, R.anim.push_down_out);
				}
			}
		});
		showMonth();
	}

	/**
	 * 填当前月的格子。一周从星期日开始，日子的键和cacheDateList一样由CalendarHelper生成
	 */
	private void showMonth() {
		tvMonth.setText(String.format(getResources().getString(R.string.caldroid_month),
				month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1));
		days.clear();
		// For example, a month whose 1st is a Wednesday has DAY_OF_WEEK 4, so the loop runs for 1
		// to 3 and adds three nulls, putting day 1 in the fourth column.
		for (int i = Calendar.SUNDAY; i < month.get(Calendar.DAY_OF_WEEK); i++) {
			days.add(null);
		}
		// A clone is used so that stepping day forward does not move month itself.
		Calendar day = (Calendar) month.clone();
		// getActualMaximum gives 28 to 31 for the month shown, including 29 for a leap-year
		// February.
		int count = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < count; i++) {
			days.add(CalendarHelper.convertDateToDateTime(day.getTime()));
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		adapter.notifyDataSetChanged();
	}

	class DayAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return days.size();
		}

		@Override
		public DateTime getItem(int position) {
			return days.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyDateView cell;
			if (convertView == null) {
				cell = (MyDateView) LayoutInflater.from(CaldroidActivity.this).inflate(
						R.layout.caldroid_day_cell, parent, false);
			} else {
				cell = (MyDateView) convertView;
			}
			DateTime day = days.get(position);
			// Padding cells are hidden but still take grid space; setRes(null) clears any trips
			// left over from a recycled view.
			if (day == null) {
				cell.setRes(null);
				cell.setText("");
				cell.setVisibility(View.INVISIBLE);
				return cell;
			}
			cell.setVisibility(View.VISIBLE);
			cell.setText(String.valueOf(day.getDay()));
			// 当天行程画成时间条；有行程的日期数字为蓝色，有未读行程的为红色
			cell.setRes(application.getDateTrip().get(day));
			Boolean notRead = application.getTripRead().get(day);
			// A day missing from getDateIndex stays black even if the other maps have entries.
			// Otherwise red for unread wins over blue, and a null read state counts as read.
			if (!application.getDateIndex().containsKey(day)) {
				cell.setTextColor(getResources().getColor(R.color.text_time_black));
			} else if (notRead != null && notRead) {
				cell.setTextColor(getResources().getColor(R.color.red));
			} else {
				cell.setTextColor(getResources().getColor(R.color.alarm_blue));
			}
			cell.invalidate();
			return cell;
		}
	}
}
