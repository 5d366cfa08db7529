/*
 * Builds a reminder panel for one reminder type. It has a header with an icon and a name, a hidden
 * row of seven selectable times from "5m" to "1d", and a summary row that shows only the chosen
 * times. Position i in timeString is the item id, the key in alarmItems and the value stored in
 * time. A toggle goes through CallBackItemClick into clickItem, which updates time and the
 * visibility map, then setVisible redraws the summary row. Tapping the header passes the type to
 * ICallLayoutClick, and the receiver can show or hide the option row with setScrollViewVisible or
 * setScrollViewGone.
 */
package com.synenix.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AlarmView extends LinearLayout{
	/**
	 * Order fixes the ids: index 0 is "5m" and index 6 is "1d".
	 */
	String[] timeString = {"5m","15m","30m","1h","2h","3h","1d"};
	/**
	 * Visibility, VISIBLE or GONE, of each summary item, keyed by that summary item.
	 */
	HashMap<AlarmItemView, Integer> alarmItemVisible = new HashMap<AlarmItemView, Integer>();
	HashMap<Integer, AlarmItemView> alarmItems = new HashMap<Integer, AlarmItemView>();	//便于查找
	/**
	 * Selectable items in index order, so get(i) is the item with id i.
	 */
	ArrayList<AlarmItemView> checkAlarmItemViews = new ArrayList<AlarmItemView>();
	/**
	 * Chosen positions. A list passed to the constructor is kept as the same object and changed in
	 * place, so getTime returns it with later edits.
	 */
	ArrayList<Integer> time = new ArrayList<Integer>();
	ImageView type_icon;
	TextView type_name;
	
	public ArrayList<Integer> getTime() {
		return time;
	}

	public final static String FIVE_MIN_STRING = "5m";
	public final static String FIFTEEN_MIN_STRING = "15m";
	public final static String THIRTY_MIN_STRING = "30m";
	public final static String ONE_HOUR_STRING = "1h";
	public final static String TWO_HOUR_STRING = "2h";
	public final static String THREE_HOUR_STRING = "3h";
	public final static String ONE_DAY_STRING = "1d";
	
	String type;
	TextView line;	//分割线
	Context context;
	LinearLayout scrollView;
	LinearLayout item_layout;
	RelativeLayout alarmLayout;
	CallBackItemClick callBackItemClick;
	
	public AlarmView(Context context,String type,ArrayList<Integer> time,AlarmItemView.ICallLayoutClick callback) {
		super(context);
		this.type = type;
		// With null, the empty list created at the field is kept.
		if(time != null)
			this.time = time;
		this.context = context;
		// loadView must run first because setIconAndName writes to type_name and type_icon, which
		// loadView looks up.
		this.loadView(context,callback);
		setIconAndName();
		setClick();
	}
	
	private void setClick() {
	}

	private void loadView(Context context,final AlarmItemView.ICallLayoutClick callback){	//选择layour 切换展现内容
		View baseView = LayoutInflater.from(context).inflate(R.layout.alarm_view, null);
		scrollView = (LinearLayout) baseView.findViewById(R.id.scroll);	//alarmview layout
		type_icon = (ImageView) baseView.findViewById(R.id.type_icon);
		type_name = (TextView) baseView.findViewById(R.id.type_name);
		item_layout = (LinearLayout) baseView.findViewById(R.id.item_layout);
		alarmLayout = (RelativeLayout) baseView.findViewById(R.id.alarm_remind);
		line = (TextView) baseView.findViewById(R.id.line);
		
		// Weight 1 on every option shares the row width evenly among the seven options.
		LinearLayout.LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1.0f);
		params.setMargins(20, 0, 0, 0);
		
		callBackItemClick = new CallBackItemClick();
		AlarmItemView alarmItemViews;
		for(int i=0;i<timeString.length;i++){
			alarmItemViews = new AlarmItemView(context,timeString[i],false,true,i,callBackItemClick);
			alarmItemViews.setItemId(i);
			scrollView.addView(alarmItemViews.getBaseView(), params);
			checkAlarmItemViews.add(alarmItemViews);
			// Adds a disabled summary copy with the same id, hidden at first.
			addItem(timeString[i], i,View.GONE);
		}
		
		// Preselects the given times, each of which must lie between 0 and 6. For example, [0,3]
		// shows "5m" and "1h" in the summary row. setChecked also fires the item's listener into
		// clickItem, and its contains check keeps the id from being added twice.
		for(int i=0;i<time.size();i++){
			alarmItemVisible.put(alarmItems.get(time.get(i)), View.VISIBLE);
			checkAlarmItemViews.get(time.get(i)).setChecked(true);
		}
		// The option row and the divider start hidden; only the summary row shows the selections.
		scrollView.setVisibility(View.GONE);
		line.setVisibility(View.GONE);
		alarmLayout.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				// Passes this panel's type so the receiver can tell which panel was tapped.
				callback.setLayoutVisible(type);
			}
		});
		setVisible();
		addView(baseView,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
	}
	
	public String getType() {
		return type;
	}

	//判断scrollView的visible
	public int getScrollViewVisible(){
		return scrollView.getVisibility();
	}
	
	//点击Item进行的操作
	private void clickItem(int id,boolean visible){
		// Example: unchecking "30m" (id 2) sets that summary item to GONE and removes the value 2
		// from time. Integer.valueOf makes remove match by value instead of removing position 2.
		if(visible){
			alarmItemVisible.put(alarmItems.get(id),View.VISIBLE);
			if(!this.time.contains(id)){
				this.time.add(id);
			}
		}else{
			alarmItemVisible.put(alarmItems.get(id), View.GONE);
			this.time.remove(Integer.valueOf(id));
		}
		setVisible();
	}
	
	private void setIconAndName() {
		// Type codes "1" to "6" each pick a string and an icon; any other code leaves the header
		// as inflated.
		if(type.equals("1")){
			type_name.setText(context.getResources().getString(R.string.type_air));
			type_icon.setBackgroundResource(R.drawable.remind_air);
		}else if(type.equals("2")){
			type_name.setText(context.getResources().getString(R.string.type_fire));
			type_icon.setBackgroundResource(R.drawable.remind_fire);
		}else if(type.equals("3")){
			type_name.setText(context.getResources().getString(R.string.type_hotel));
			type_icon.setBackgroundResource(R.drawable.remind_hotel);
		}else if(type.equals("6")){
			type_name.setText(context.getResources().getString(R.string.type_normal));
			type_icon.setBackgroundResource(R.drawable.remind_normal);
		}else if(type.equals("4")){
			type_name.setText(context.getResources().getString(R.string.type_tour));
			type_icon.setBackgroundResource(R.drawable.remind_meeting);
		}else if(type.equals("5")){
			type_name.setText(context.getResources().getString(R.string.type_play));
			type_icon.setBackgroundResource(R.drawable.remind_eat);
		}
	}

	//tag代表真实的时间index
	private void addItem(String timetext,int tag,int visible){
		// The null callback is never called from a tap, because summary items are built
		// non-clickable and their box is disabled.
		AlarmItemView alarmItem = new AlarmItemView(this.context,timetext,false,false,tag,null);
		alarmItem.setItemId(tag);
		alarmItems.put(tag, alarmItem);
		alarmItemVisible.put(alarmItem, visible);
		// The view's tag carries the real time index.
		alarmItem.getBaseView().setTag(tag);
		LinearLayout.LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0,0, 10, 0);
		item_layout.addView(alarmItem.getBaseView(),params);
	}
	
	//根据时间点，从时间轴上一个个去找，然后显示出来
	private void setVisible(){
		// Relies on alarmItems having keys 0 to 6, which loadView adds before its first call here.
		for(int i=0;i<timeString.length;i++){
			alarmItems.get(i).getBaseView().setVisibility(alarmItemVisible.get(alarmItems.get(i)));
		}
	}
	
	public void setScrollViewVisible(){
		scrollView.setVisibility(View.VISIBLE);
	}
	
	public void setScrollViewGone(){
		scrollView.setVisibility(View.GONE);
	}
	
	/**
	 * Animates v's height from 0 up to the target when showing, or from the target down to 0 when
	 * hiding, over ainmTime milliseconds. A measureHeight of 0 means the view's current measured
	 * height is used. Example: with a target of 200 at interpolatedTime 0.25, the height is 50
	 * when showing and 150 when hiding.
	 */
	public static void animHideShowView(final View v, Animation.AnimationListener al,
			final int measureHeight, final boolean show, int ainmTime) {
		final int heightMeasure = measureHeight == 0 ? v.getMeasuredHeight()
				: measureHeight;
		if (show)
			System.out.println("heightMeasure:" + heightMeasure);
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				final int height;
				if (show) {
					height = (int) (heightMeasure * interpolatedTime);
				} else {
					height = heightMeasure
							- (int) (heightMeasure * interpolatedTime);
				}
				// Writes the height straight into v's layout params each frame, so v must already
				// have layout params.
				v.getLayoutParams().height = height;
				v.requestLayout();
				// Visibility changes only on the final frame, so a collapsing view stays visible
				// while it shrinks.
				if (interpolatedTime == 1) {
					v.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		if (al != null) {
			anim.setAnimationListener(al);
		}
		anim.setDuration(ainmTime);
		v.startAnimation(anim);
	}
	
	/**
	 * Forwards item toggles to clickItem, swapping the argument order.
	 */
	class CallBackItemClick implements AlarmItemView.ICallItemClick{

		@Override
		public void ItemClick(boolean visible,int id) {
			clickItem(id,visible);
		}
		
	}
}
