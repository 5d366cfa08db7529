/*
 * Shows the trip-type chooser, where each of six rows opens its own add screen for a new trip and
 * the back button closes the chooser with a slide-down exit. Once a row is tapped, the chooser
 * always finishes itself, so it never stays on the back stack behind the add screen.
 */
package com.synenix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;

/**
 * 添加行程：选择行程类型（机票、火车、酒店、会议、聚餐、其他），打开对应的添加页面
 */
public class AddTripActivity extends BaseActivity {
	ImageButton ibBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, because the platform refuses window
		// features once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_trip_choose);
		ibBack = (ImageButton) this.findViewById(R.id.ib_back);
		ibBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AddTripActivity.this.finish();
				overridePendingTransition(R.anim.null_anim, R.anim.push_down_out);
			}
		});
		setChoice(R.id.ll_add_air, AddAirTripActivity.class);
		setChoice(R.id.ll_add_fire, AddFireTripActivity.class);
		setChoice(R.id.ll_add_hotel, AddHotelTripActivity.class);
		setChoice(R.id.ll_add_meeting, AddMeetingActivity.class);
		setChoice(R.id.ll_add_party, AddActivityActivity.class);
		setChoice(R.id.ll_add_other, AddNormalActivity.class);
	}

	/**
	 * 打开添加页面。不带任何extras，添加页面即为新建模式；添加页面保存或返回后自己关闭（向下退出），
	 * 所以选择页同时关闭，关闭后回到行程列表
	 */
	private void setChoice(int id, final Class<?> editor) {
		this.findViewById(id).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddTripActivity.this, editor);
				startActivity(intent);
				AddTripActivity.this.finish();
				// This transition applies to the startActivity and finish pair just issued, so it
				// has to come after both calls.
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
	}
}
