/*
 * Builds two bottom-aligned wheel-picker dialogs and reports the user's choice through a callback
 * as a millisecond timestamp string. showSelectYMD starts from the current moment and offers year,
 * month and day wheels. A shared listener keeps one Calendar in step with these wheels and uses
 * updateDays to resize the day wheel for the chosen month. showSelectYMDHM starts from a time
 * given in seconds and offers a one-year list of dates plus hour and quarter-hour wheels; its
 * arrow buttons rebuild the date list for the previous or next year. Both adapters draw the
 * highlighted row larger and black, so every selection change installs a fresh adapter.
 */
package com.synenix.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.android.R;
import com.synenix.android.util.TextUtil;

import java.util.ArrayList;
import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class TimeUiSelect {
	/**
	 * Returns the dialog already shown. The callback fires only from the confirm button, never
	 * from the back button or from a cancel by touching outside.
	 */
	static public Dialog showSelectYMD(final Context context,final IYMDCallback iymdCallBack){
		final Dialog dlg = new Dialog(context, R.style.Translucent_NoTitle);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.select_time_layout, null);
		final TextView btnSelect = (TextView) layout
				.findViewById(R.id.btn_sure);
		final TextView btn_back = (TextView) layout.findViewById(R.id.dialogLeftBtn);
		// A minimum width far beyond usual screen widths makes the layout stretch across the whole
		// dialog window.
		layout.setMinimumWidth(10000);

		// One Calendar, created at the current moment, is shared by the listener, updateDays and
		// the confirm button. Only year, month and day are ever changed, so the reported time
		// keeps the current time of day.
		final Calendar calendar = Calendar.getInstance();
		final WheelView year = (WheelView) layout.findViewById(R.id.year);//年
		final WheelView month = (WheelView) layout.findViewById(R.id.month);//月
		final WheelView day = (WheelView) layout.findViewById(R.id.day);//日

		// month 这里显示是 从0月开始 所以需要的话要在设置当前月份
		final String months[] = context.getResources().getStringArray(
				R.array.month);

		// Any wheel change first lets updateDays copy the year and month wheels into the calendar
		// and rebuild the day wheel. It then reinstalls the moved wheel's adapter so that the new
		// index becomes the highlighted row.
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays(calendar,context,year,month,day);
				if (wheel == year) { // 年
					// Year wheel indices are offsets from the calendar's smallest year, so index n
					// means that minimum plus n.
					year.setViewAdapter(new DateNumericAdapter(context, calendar.getActualMinimum(Calendar.YEAR), calendar.getActualMaximum(Calendar.YEAR), newValue));
					year.setCurrentItem(newValue);
				} else if (wheel == month) { // 月
					month.setViewAdapter(new DateArrayAdapter(context, months, newValue));
					month.setCurrentItem(newValue);
				} else if (wheel == day) { // 日
					calendar.set(Calendar.YEAR, calendar.getActualMinimum(Calendar.YEAR) + year.getCurrentItem()); //年
					calendar.set(Calendar.MONTH, month.getCurrentItem());// 月
					int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH); // 最大日
					day.setViewAdapter(new DateNumericAdapter(context, 1, maxDays, newValue));
					day.setCurrentItem(newValue);
					// Day wheel index 0 is day 1, hence the +1; for example, index 14 stores day
					// 15.
					calendar.set(Calendar.DAY_OF_MONTH, newValue+1);
				} 

			}
		};
				// Month wheel indices match Calendar.MONTH, which counts from 0.
				int curMonth = calendar.get(Calendar.MONTH);
				// month 这里显示是 从0月开始 所以需要的话要在设置当前月份
				month.setViewAdapter(new DateArrayAdapter(context, months, curMonth));
				month.setCurrentItem(curMonth);
				month.addChangingListener(listener);
				
				int curYear = calendar.get(Calendar.YEAR);
				int min = calendar.getActualMinimum(Calendar.YEAR);
				int max = calendar.getActualMaximum(Calendar.YEAR);
				year.setViewAdapter(new DateNumericAdapter(context, min, max,
						curYear - min));
				year.setCurrentItem(curYear - min);
				year.addChangingListener(listener);
				day.addChangingListener(listener);
				// This must run after the year and month wheels are positioned, because updateDays
				// reads their current items to size the day wheel.
				updateDays(calendar,context,year,month,day);
				// Converts the day of month to a zero-based wheel index.
				day.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);

		btn_back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				dlg.cancel();
				dlg.dismiss();
			}
			
		});
		btnSelect.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				// Sends the calendar's epoch milliseconds as a decimal string.
				iymdCallBack.getTimeStack(calendar.getTimeInMillis()+"");
			}
		});
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(layout);
		dlg.show();

		((Activity) context).getWindowManager().getDefaultDisplay();
		// Anchors the dialog window to the bottom edge with no horizontal offset.
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.gravity = (Gravity.BOTTOM);
		dlg.getWindow().setAttributes(lp);// 设置对齐方式为底部
		
		return dlg;
	}
	
	/**
	 * Receives the chosen date as a millisecond timestamp in decimal text.
	 */
	static public interface IYMDCallback{
		abstract void getTimeStack(String time);
	}

	// ------------------------------------
	// 和java原生控件一样
	private static class DateNumericAdapter extends NumericWheelAdapter {
		/**
		 * Index of the item being built, set in getItem just before the base class styles it.
		 */
		int currentItem;
		/**
		 * Wheel index to highlight. It is an index, not the shown number, so the year wheel passes
		 * year minus its minimum.
		 */
		int currentValue;

		public DateNumericAdapter(Context context, int minValue, int maxValue,
				int current) {
			super(context, minValue, maxValue);
			this.currentValue = current;
			setTextSize(16);
		}

		/**
		 * Styles the row being built: the highlighted index gets black text at size 19, and every
		 * other row gets grey text at size 16.
		 */
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (currentItem == currentValue) {
				view.setTextColor(Color.BLACK);
				view.setTextSize(19);
			} else {
				view.setTextColor(0xFFB6B6B6);
				view.setTextSize(16);
			}
			view.setGravity(Gravity.CENTER);
			view.setTypeface(Typeface.SANS_SERIF);// 设置字体 和java原生一样
		}

		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Recorded before super.getItem so that configureTextView, reached while this item's
			// view is built, compares the right index.
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	private static class DateArrayAdapter extends ArrayWheelAdapter<String> {
		// Index of current item
		int currentItem;
		// Index of item to be highlighted
		int currentValue;

		public DateArrayAdapter(Context context,
				String[] items, int current) {
			super(context, items);
			this.currentValue = current;
			setTextSize(16);
		}

		public DateArrayAdapter(Context context,
				ArrayList<String> items, int current) {
			// Copies the list into a new array, so later changes to the list, such as the year
			// buttons clearing it, do not reach an existing adapter.
			super(context, items.toArray(new String[items.size()]));
			this.currentValue = current;
			setTextSize(16);
		}

		// Highlights the current item by text size and color
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (currentItem == currentValue) {
				view.setTextColor(Color.BLACK);
				view.setTextSize(19);
			} else {
				view.setTextColor(0xFFB6B6B6);
				view.setTextSize(16);
			}
			view.setGravity(Gravity.CENTER);
			view.setTypeface(Typeface.SANS_SERIF);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Updates day wheel. Sets max days according to selected month and year
	 */
	static void updateDays(Calendar calendar,Context context,WheelView year, WheelView month,WheelView day) {
		// Keeps the old day so it can be restored after clamping to the new month's length.
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		// Moving to day 1 before changing year and month stops a lenient roll-over. Otherwise day
		// 31 applied to a 30-day month would normalise into the next month, and getActualMaximum
		// would measure the wrong month.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, calendar.getActualMinimum(Calendar.YEAR) + year.getCurrentItem()); //年
		calendar.set(Calendar.MONTH, month.getCurrentItem());// 月
		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH); // 最大日
		// Example: day 31 with the month wheel at index 1 in a leap year gives maxDays 29, so the
		// calendar holds day 29.
		calendar.set(Calendar.DAY_OF_MONTH, Math.min(maxDays, dayOfMonth));
		// The day wheel's own position is clamped separately, then turned back into a zero-based
		// index for highlighting and the animated move.
		int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
		day.setViewAdapter(new DateNumericAdapter(context, 1, maxDays, curDay - 1));
		day.setCurrentItem(curDay - 1, true);
	}

	/**
	 * Receives the chosen date and time as a millisecond timestamp in decimal text.
	 */
	static public interface IYMDHMCallback{
		abstract void getTimeStack(String time);
	}
	/**
	 * Expects time as whole seconds since the epoch in decimal. A null or non-numeric string makes
	 * Long.parseLong throw NumberFormatException before any view is inflated. Touches outside do
	 * not close this dialog.
	 */
	static public Dialog showSelectYMDHM(final Context context,String time,final IYMDHMCallback callback){
		final Dialog dlg = new Dialog(context,R.style.Pop_Ui);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.select_time_layout_more, null);
		final TextView btnSelect = (TextView) layout
				.findViewById(R.id.btn_sure);
		layout.setMinimumWidth(10000);
		
		Long timeLong  = Long.parseLong(time)*1000;
	
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeLong);
		// Mutable holder for the displayed year, shared by the arrow buttons that change it and
		// the confirm button that reads it.
		final StringBuffer  curentyear=new StringBuffer();
		curentyear.append(calendar.get(Calendar.YEAR));
		StringBuffer  currentdate=new StringBuffer();
		currentdate.append(calendar.get(Calendar.DAY_OF_MONTH));
		
       // The starting month, day, day of year, hour and minute are captured once, because the
       // calendar is cleared and reused afterwards.
       final int curentmonth=calendar.get(Calendar.MONTH);
       final int curentdate=calendar.get(Calendar.DAY_OF_MONTH);
       final int curentplace=calendar.get(Calendar.DAY_OF_YEAR);
       final int curenthour=calendar.get(Calendar.HOUR_OF_DAY);
       final int curentminute=calendar.get(Calendar.MINUTE);
       final ImageView btn_left=(ImageView) layout.findViewById(R.id.btn_left); //向左
       final TextView tv_year=(TextView) layout.findViewById(R.id.tv_year);//年
       final ImageView btn_right=(ImageView) layout.findViewById(R.id.btn_right);//向右

		final WheelView date= (WheelView) layout.findViewById(R.id.date);//日期（带周）
		final	WheelView hour= (WheelView) layout.findViewById(R.id.hour); //小时
		final WheelView minute= (WheelView) layout.findViewById(R.id.minute);	 //分钟
		context.getResources().getStringArray(
				R.array.month);
		tv_year.setText(""+curentyear);
		final ArrayList<String> yearStr = new ArrayList<String>();
		final int currentYearInt = Integer.parseInt(curentyear.toString());
		
		// An arrow button is enabled unless the year is already the calendar's smallest or
		// largest.
		if(calendar.getActualMinimum(Calendar.YEAR)!=currentYearInt){
			btn_left.setEnabled(true);
		}
		if(calendar.getActualMaximum(Calendar.YEAR)!=currentYearInt){
			btn_right.setEnabled(true);
		
		}
		
		//月
		for(int i=0;i<12;i++){
			
			// Builds one formatted entry per day, January to December, so entry i is day of year
			// i+1 (365 or 366 entries). clear() stops fields from the previous pass from carrying
			// over.
			calendar.clear();
			calendar.set(Calendar.YEAR, currentYearInt);
			calendar.set(Calendar.MONTH, i);
			int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH); // 最大日
			for(int j=1;j<=maxDays;j++){
				calendar.set(Calendar.DAY_OF_MONTH, j);
				if(curentmonth==i&&curentdate==j){
					yearStr.add(TextUtil.ConvertYMDE(calendar));
				}else{
					yearStr.add(TextUtil.ConvertYMDE(calendar));
				}
			}
		}

		context.getResources().getStringArray(
				R.array.am_or_pm);
		
		// For example, day of year 60 is highlighted and selected at index 59.
		date.setViewAdapter(new DateArrayAdapter(context, yearStr, curentplace-1));
		date.setCurrentItem(curentplace-1);
		
		hour.setViewAdapter(new DateNumericAdapter(
				context, 0, 23,curenthour));//小时
		hour.setCurrentItem(curenthour);
		
		// Minute choices come from a string resource, and their positions are treated as
		// quarter-hour slots.
		String minutestr[] = context.getResources().getStringArray(
				R.array.minute_str);
		final ArrayList<String> minuteStr = new ArrayList<String>();
		
		int length =minutestr.length;
		int i=0;
		while(i<length){
			minuteStr.add(minutestr[i]);
			i++;
		}

		// 分钟按15分钟一档取下标
		int minuteSlot=0;
		// The four ranges do not overlap, so for minutes 0 to 59 exactly one branch sets the slot;
		// for example, minute 37 gives slot 2.
		if(curentminute>=0&&curentminute<=14){
			minuteSlot=0;
		}if(curentminute>=15&&curentminute<=29){
			minuteSlot =1;
		}if(curentminute>=30&&curentminute<=44){
			minuteSlot=2;
		}if(curentminute>=45&&curentminute<=59){
			minuteSlot=3;
		}
			minute.setViewAdapter(new DateArrayAdapter(context, minuteStr,minuteSlot ));
		    minute.setCurrentItem(minuteSlot);
		    
		    
		    btn_left.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					
					// Rebuilds the date list for the year before the one shown. The calendar still
					// holds the displayed year here, because every path before a click leaves it
					// set to that year.
					yearStr.clear();
					curentyear.setLength(0);
					curentyear.append(calendar.get(Calendar.YEAR)-1);
					tv_year.setText(""+curentyear);
					calendar.clear();
					
					int currentYear = Integer.parseInt(curentyear.toString());
					calendar.set(Calendar.YEAR, currentYear);
					
					if(calendar.getActualMinimum(Calendar.YEAR)!=currentYear){
						btn_left.setEnabled(true);
					}
					if(calendar.getActualMaximum(Calendar.YEAR)!=currentYear){
						btn_right.setEnabled(true);
					
					}
					
					//月
					for(int i=0;i<12;i++){
						
						calendar.clear();
						calendar.set(Calendar.MONTH, i);
						calendar.set(Calendar.YEAR, currentYear);
						int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH); // 最大日
						for(int j=1;j<=maxDays;j++){
							calendar.clear(Calendar.DAY_OF_MONTH);
							calendar.set(Calendar.DAY_OF_MONTH, j);
							// Only the original starting day, in its original year, is labelled
							// with the text_util_jt string instead of a formatted date.
							if(currentYearInt==currentYear&&curentmonth==i&&curentdate==j){
								yearStr.add(context.getResources().getString(R.string.text_util_jt));
							}else{
							yearStr.add(TextUtil.ConvertYMDE(calendar));
						
							}
							
							
						}
						
						
					}
					
					// The wheel index still refers to the year just left (currentYear+1), so it is
					// read as a day of that year to recover month and day.
					calendar.clear();
					calendar.set(Calendar.YEAR, currentYear+1);
					calendar.set(Calendar.DAY_OF_YEAR, date.getCurrentItem() + 1);
					
					int month = calendar.get(Calendar.MONTH);
					int curDate = calendar.get(Calendar.DAY_OF_MONTH);
					
					calendar.clear();
					calendar.set(Calendar.YEAR, currentYear);
					
					calendar.set(Calendar.MONTH, month);
					int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH); // 最大日
					// Month and day carry over, with the day clamped to the new month's length.
					// For example, month index 1 day 29 moving into a non-leap year becomes day
					// 28. Its day of year then sets the new index.
					int curDay = Math.min(maxDays,curDate);
					calendar.set(Calendar.DAY_OF_MONTH, curDay);
					
					
					int rcurrent =calendar.get(Calendar.DAY_OF_YEAR);
					date.setViewAdapter(new DateArrayAdapter(context, yearStr, rcurrent - 1));
					date.setCurrentItem(rcurrent -1);
				
					
				}
		    	
		    });
		    
		    
			//向右Listening
			btn_right.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// Mirrors the left button for the following year.
					yearStr.clear();
					curentyear.setLength(0);
					curentyear.append(calendar.get(Calendar.YEAR)+1);
					tv_year.setText(""+curentyear);
					calendar.clear();
					
					int currentYear = Integer.parseInt(curentyear.toString());
					if(calendar.getActualMinimum(Calendar.YEAR)!=currentYear){
						btn_left.setEnabled(true);
					}
					if(calendar.getActualMaximum(Calendar.YEAR)!=currentYear){
						btn_right.setEnabled(true);
					
					}
					//月
					for(int i=0;i<12;i++){
						
						calendar.clear();
						calendar.set(Calendar.MONTH, i);
						calendar.set(Calendar.YEAR, currentYear);
						int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH); // 最大日
						for(int j=1;j<=maxDays;j++){
							calendar.set(Calendar.DAY_OF_MONTH, j);
							if(currentYearInt==currentYear&&curentmonth==i&&curentdate==j){
								yearStr.add(context.getResources().getString(R.string.text_util_jt));
							}else{
							yearStr.add(TextUtil.ConvertYMDE(calendar));
							}
							
						}
						
					}
					
					// currentYear-1 is the year just left, so the old wheel index is decoded
					// against it before month and day carry over.
					calendar.clear();
					calendar.set(Calendar.YEAR, currentYear-1);
					calendar.set(Calendar.DAY_OF_YEAR, date.getCurrentItem() + 1);
					
					int month = calendar.get(Calendar.MONTH);
					int curDate = calendar.get(Calendar.DAY_OF_MONTH);
					
					
					calendar.clear();
					calendar.set(Calendar.YEAR, currentYear);
					calendar.set(Calendar.MONTH, month);
					int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH); // 最大日
					int curDay = Math.min(maxDays,curDate);
					calendar.set(Calendar.DAY_OF_MONTH, curDay);
					
					int rcurrent =calendar.get(Calendar.DAY_OF_YEAR);
					
					date.setViewAdapter(new DateArrayAdapter(context, yearStr,rcurrent-1));
					date.setCurrentItem(rcurrent-1);

				}
		    	
		    });
		// Each change reinstalls the moved wheel's adapter with the new index highlighted. Date
		// entries come from yearStr as it stands at that moment, so after an arrow press they
		// follow the newly shown year.
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (wheel == date) {
					date.setViewAdapter(new DateArrayAdapter(context, yearStr, newValue));
					date.setCurrentItem(newValue);
					
				}else if (wheel == hour) {
					hour.setViewAdapter(new DateNumericAdapter(context, 0, 23,newValue));
					hour.setCurrentItem(newValue);
				} else if (wheel == minute) { 
					minute.setViewAdapter(new DateArrayAdapter(context, minuteStr, newValue));
					minute.setCurrentItem(newValue);
				} 
				

			}
		};
		date.addChangingListener(listener);
		hour.addChangingListener(listener);
		minute.addChangingListener(listener);
		btnSelect.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Rebuilds the result from scratch: the shown year, the date index as day of year,
				// the hour, and the minute slot times 15, with seconds and milliseconds left at
				// zero. For example, index 59, hour 8 and slot 2 give day 60 at 08:30.
				calendar.clear();
				int currentYearInt = Integer.parseInt(curentyear.toString());
				calendar.set(Calendar.YEAR, currentYearInt);
				calendar.set(Calendar.DAY_OF_YEAR, date.getCurrentItem() + 1);
				calendar.set(Calendar.HOUR_OF_DAY, hour.getCurrentItem());
				calendar.set(Calendar.MINUTE, minute.getCurrentItem()*15);
				dlg.dismiss();
				// Sends milliseconds, not the seconds that came in.
				callback.getTimeStack(calendar.getTimeInMillis()+"");
			}
		});
		dlg.setCanceledOnTouchOutside(false);
		dlg.setContentView(layout);
		dlg.show();

		((Activity) context).getWindowManager().getDefaultDisplay();
		// Anchors the dialog window to the bottom edge with no horizontal offset.
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.gravity = (Gravity.BOTTOM);
		dlg.getWindow().setAttributes(lp);// 设置对齐方式为底部
		
		return dlg;
	}
}
