/*
 * Wraps one inflated alarm row: a check box next to a time label. The constructor sets the text
 * and the starting check state. When the row is not clickable, the box is disabled and drawn in
 * the plain style with black text. Each later check change recolors the label blue or gray and
 * reports the new state, with the item id, to the ICallItemClick callback.
 */
package com.synenix.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.synenix.android.R;

//提醒具体时间的Item
public class AlarmItemView {
	public interface ICallItemClick{
		void ItemClick(boolean check,int id);
	}
	
	public interface ICallLayoutClick{
		void setLayoutVisible(String type);
	}
	
	View baseView;
	CheckBox checkBox;
	TextView time;
	Context context;
	int index;
	/**
	 * Id reported to the callback on every check change; it stays 0 until setItemId is called.
	 */
	int Itemid;
	
	public int getItemId() {
		return Itemid;
	}

	public void setItemId(int itemid) {
		Itemid = itemid;
	}

	public int getIndex() {
		return index;
	}

	public View getBaseView() {
		return baseView;
	}

	/**
	 * Once the listener is installed, a change here fires it just as a tap does, so the label is
	 * recolored and the callback runs.
	 */
	public void setChecked(boolean check){
		checkBox.setChecked(check);
	}
	
	//ICallItemClick 相应Item点击事件，用于调用其回调接口的方法
	public AlarmItemView(Context context,String timetext,boolean blueColor,boolean clickable,int index,final ICallItemClick callback) {
		baseView = LayoutInflater.from(context).inflate(R.layout.alarm_item_view, null);
		checkBox  = (CheckBox) baseView.findViewById(R.id.alarm);
		time = (TextView) baseView.findViewById(R.id.alarm_time);
		time.setText(timetext);
		checkBox.setChecked(blueColor);
		if(!clickable){
			checkBox.setEnabled(clickable);
			time.setTextColor(context.getResources().getColor(R.color.alarm_black));
			checkBox.setBackgroundResource(R.drawable.alarm_nornal);
			
		}
		// The listener is attached only after the initial setChecked, so the starting state
		// neither calls back nor runs setColor, which needs the context field assigned below.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				setColor(checked);
				callback.ItemClick(checked,getItemId());
			}
		});
		this.index = index;
		this.context = context;
	}
	
	private void setColor(boolean blue){
		if(blue){
			time.setTextColor(context.getResources().getColor(R.color.alarm_blue));
		}else{
			time.setTextColor(context.getResources().getColor(R.color.alarm_gray));
		}
	}
	
	
}
