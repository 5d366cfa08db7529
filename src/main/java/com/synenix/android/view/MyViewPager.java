/*
 * Behaves exactly as ViewPager; the two constructors forward to it, so both XML inflation and
 * creation in code work.
 */
package com.synenix.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main screen's pager. Pages change through the tab buttons (setCurrentItem) and through
 * swipes; a swipe over a sliding list row goes to the row instead, because SwipeListView
 * reports it can scroll horizontally there.
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context) {
		super(context);
	}

	/**
	 * The attrs constructor is the one that layout inflation calls.
	 */
	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
