/*
 * Feeds an ExpandableListView from two parallel lists: years names the groups, and children holds
 * each group's trips at the same index. Both lists must therefore have the same length and order.
 * Group rows show the year text. Child rows show an icon picked from the trip's type code, the
 * trip name, and the start time formatted by TextUtil.
 */
package com.synenix.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.android.R;
import com.synenix.android.data.BaseTrip;
import com.synenix.android.util.TextUtil;

import java.util.ArrayList;

/**
 * Trips shared with one friend, grouped by year: group i is years.get(i) and its children are
 * children.get(i). A child row shows the trip's type icon, name and start time.
 */
public class CommonTripAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private ArrayList<String> years;
	private ArrayList<ArrayList<BaseTrip>> children;

	public CommonTripAdapter(Context mContext, ArrayList<String> years,
			ArrayList<ArrayList<BaseTrip>> children) {
		super();
		this.mContext = mContext;
		this.years = years;
		this.children = children;
	}

	@Override
	public int getGroupCount() {
		return years.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// children must have an entry for every year, or get throws IndexOutOfBoundsException.
		return children.get(groupPosition).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return years.get(groupPosition);
	}

	@Override
	public BaseTrip getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups; the first trip of every year has id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// False because ids are plain indexes that change with the data.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// A reused row keeps its inflated layout; only the text is set.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.common_trip_year_row,
					null);
		}
		((TextView) convertView.findViewById(R.id.common_trip_year)).setText(years
				.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.common_trip_child_row,
					null);
		}
		BaseTrip trip = getChild(groupPosition, childPosition);
		((ImageView) convertView.findViewById(R.id.common_trip_icon))
				.setBackgroundResource(typeIcon(trip.getType()));
		((TextView) convertView.findViewById(R.id.common_trip_name)).setText(trip.getName());
		((TextView) convertView.findViewById(R.id.common_trip_time)).setText(TextUtil
				.ConvertCommonMDEHM(trip.getTime_start()));
		return convertView;
	}

	/** The trip list's icon for each type code. */
	private int typeIcon(String type) {
		// Codes are compared as strings with the literal first, so a null type is safe and falls
		// through with any unknown code to the others icon.
		if ("1".equals(type))
			return R.drawable.flight_icon_big_color;
		if ("2".equals(type))
			return R.drawable.train_icon_pig_color;
		if ("3".equals(type))
			return R.drawable.hotel_icon_big_color;
		if ("4".equals(type))
			return R.drawable.meeting_icon_big_color;
		if ("5".equals(type))
			return R.drawable.party_icon_big_color;
		return R.drawable.others_icon_big_color;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets child clicks reach the list's OnChildClickListener.
		return true;
	}
}
