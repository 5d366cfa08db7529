/*
 * Binds RouteMapInfo entries to install_app_row views, showing each entry's icon drawable and
 * name. getView reuses a recycled row's ImageView and TextView through the ViewHolder stored in
 * its tag, so findViewById runs only when a row is first inflated. Items are identified by their
 * position, and getCount and getItem read the given list directly on every call.
 */
package com.synenix.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.android.MapNavigationActivity;
import com.synenix.android.R;
import com.synenix.android.ui.PopUi;

import java.util.ArrayList;

/**
 * Rows of the navigation-app sheet: each app's icon and name. Taps are taken by the sheet's own
 * item click, which reports them to the same listener.
 */
public class InstallAppAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<MapNavigationActivity.RouteMapInfo> mdata;
	PopUi.IClickItemListener callback;

	public InstallAppAdapter(Context mContext, ArrayList<MapNavigationActivity.RouteMapInfo> data,
			PopUi.IClickItemListener callback) {
		super();
		this.mContext = mContext;
		this.mdata = data;
		this.callback = callback;
	}

	@Override
	public int getCount() {
		return mdata.size();
	}

	@Override
	public MapNavigationActivity.RouteMapInfo getItem(int position) {
		return mdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Only a new row is inflated and given a holder; a recycled row brings its holder in the
		// tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.install_app_row, null);
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.install_app_row_icon);
			viewHolder.name = (TextView) convertView.findViewById(R.id.install_app_row_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		MapNavigationActivity.RouteMapInfo info = mdata.get(position);
		// Both fields are set on every bind, so a recycled row never keeps the previous entry's
		// icon or name.
		viewHolder.icon.setImageDrawable(info.icon);
		viewHolder.name.setText(info.name);
		return convertView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
	}
}
