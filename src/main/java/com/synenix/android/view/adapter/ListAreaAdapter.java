/*
 * Feeds InitialListAdapter an Area's name for the row text and its initial for the letter headers
 * and sections; a null or empty initial lands under "#".
 */
package com.synenix.android.view.adapter;

import android.content.Context;

import com.synenix.android.data.Area;

import java.util.ArrayList;

/** Adapter for the area picker: names under their initials. */
public class ListAreaAdapter extends InitialListAdapter<Area> {

	public ListAreaAdapter(Context mContext, ArrayList<Area> data) {
		super(mContext, data);
	}

	@Override
	protected String getName(Area item) {
		return item.getName();
	}

	@Override
	protected String getInitial(Area item) {
		return item.getInitial();
	}
}
