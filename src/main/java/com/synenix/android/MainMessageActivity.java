/*
 * Shows the main_message layout; it holds no state and loads no data.
 */
package com.synenix.android;

import android.os.Bundle;

/**
 * 消息页面
 */
public class MainMessageActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_message);
	}
	
}
