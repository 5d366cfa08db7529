/*
 * Dialog that shows a title text and exposes its cancel and confirm TextViews so callers can
 * attach their own click handlers. The views are looked up in onCreate, which runs on the first
 * show(), so callers must call show() before touching canceltv, suretv or tv_versionName.
 */
package com.synenix.android.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.synenix.android.R;

public class ToastMemberDialog extends Dialog {

	TextView tosure;
	TextView tv_versionName;
	public TextView canceltv, suretv;
	String title;

	public ToastMemberDialog(Context context, int theme) {
		super(context, theme);
	}

	public ToastMemberDialog(Context context, String title) {
		this(context, R.style.dialog);
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_toast);
		tosure = (TextView) findViewById(R.id.tosure);
		canceltv = (TextView) findViewById(R.id.canceltv);
		suretv = (TextView) findViewById(R.id.suretv);
		tv_versionName = (TextView) findViewById(R.id.tv_versionName);
		tosure.setText(title);
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
}
