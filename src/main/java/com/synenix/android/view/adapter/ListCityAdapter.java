/*
 * Feeds InitialListAdapter a City's name for the row text and its initial for the letter headers
 * and sections; a null or empty initial lands under "#".
 */
package com.synenix.android.view.adapter;

import android.content.Context;

import com.synenix.android.data.City;

import java.util.ArrayList;

/** Adapter for the city picker: names under their initials. */
public class ListCityAdapter extends InitialListAdapter<City> {

	public ListCityAdapter(Context mContext, ArrayList<City> data) {
		super(mContext, data);
	}

	@Override
	protected String getName(City item) {
		return item.getName();
	}

	@Override
	protected String getInitial(City item) {
		return item.getInitial();
	}
}
