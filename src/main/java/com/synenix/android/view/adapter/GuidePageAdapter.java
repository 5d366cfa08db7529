/*
 * Serves a fixed list of views as pager pages. instantiateItem adds a position's view to the
 * container and returns that view as the page key, isViewFromObject matches by identity, and
 * destroyItem removes the view again.
 */
package com.synenix.android.view.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class GuidePageAdapter extends PagerAdapter {
	
	List<View> listview;
	
	public GuidePageAdapter(List<View> listview) {
		this.listview = listview;
	}

	@Override
	public int getCount() {
		// A null list gives zero pages.
		return listview != null ? listview.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The modulo maps a position onto a list index; for example, position 4 with 3 views gives
		// index 1.
		container.removeView(listview.get(position % listview.size()));
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(listview.get(position % listview.size()));
		return listview.get(position % listview.size());
	}
	
}
