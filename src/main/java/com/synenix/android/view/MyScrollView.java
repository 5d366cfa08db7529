/*
 * Adds nothing to ScrollView; it only gives layouts a class of its own to name, and both standard
 * constructors pass straight through.
 */
package com.synenix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The ScrollView holding the chosen-people strip; its callers use only the plain ScrollView
 * members.
 */
public class MyScrollView extends ScrollView {

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
