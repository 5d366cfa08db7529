/*
 * Binds each country map to an index_name_row view showing the COUNTRY_CN value and the CODE value
 * after a "+", and answers a fast-scroll index over the fixed alphabet in mSections. Everything
 * rests on letter(), the upper-cased first character of a row's FIRST_ALPHALET value. getView
 * compares it with the previous row's letter to decide the header, getPositionForSection scans the
 * rows for it, and getSectionForPosition looks it up in the alphabet. The adapter holds the
 * caller's list itself, so changes to it show on the next bind or index query.
 */
package com.synenix.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.synenix.android.R;
import com.synenix.android.data.Country;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the country picker. Rows are maps keyed by the Country constants; each shows the
 * Chinese name and the dialling code, under a letter header where the first letter changes.
 * Rows that share a first letter must be adjacent.
 */
public class CountryAdapter extends BaseAdapter implements SectionIndexer {
	private Context mContext;
	private ArrayList<HashMap<String, String>> mdata;
	/**
	 * Section index 0 is '#' and 1 to 26 are 'A' to 'Z'.
	 */
	private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public CountryAdapter(Context mContext, ArrayList<HashMap<String, String>> data) {
		super();
		this.mContext = mContext;
		this.mdata = data;
	}

	@Override
	public int getCount() {
		return mdata.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return mdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private String letter(int position) {
		// Needs a non-empty FIRST_ALPHALET value. For "ch" it gives "C", and a value starting with
		// a non-letter gives that character unchanged.
		return mdata.get(position).get(Country.FIRST_ALPHALET).substring(0, 1).toUpperCase();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.index_name_row, null);
			viewHolder = new ViewHolder();
			viewHolder.alphabet = (TextView) convertView.findViewById(R.id.index_row_alphabet);
			viewHolder.name = (TextView) convertView.findViewById(R.id.index_row_name);
			viewHolder.extra = (TextView) convertView.findViewById(R.id.index_row_extra);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> country = mdata.get(position);
		viewHolder.name.setText(country.get(Country.COUNTRY_CN));
		viewHolder.extra.setText("+" + country.get(Country.CODE));
		// A header shows on the first row and wherever the letter differs from the row above, so
		// letters A, A, B give headers on rows 0 and 2. GONE also clears a header left on a
		// recycled view.
		if (position == 0 || !letter(position - 1).equals(letter(position))) {
			viewHolder.alphabet.setVisibility(View.VISIBLE);
			viewHolder.alphabet.setText(letter(position));
		} else {
			viewHolder.alphabet.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView alphabet;
		TextView name;
		TextView extra;
	}

	@Override
	public int getPositionForSection(int section) {
		// The first row whose upper-cased first letter is the section's letter, or -1.
		for (int i = 0; i < mdata.size(); i++) {
			if (letter(i).charAt(0) == mSections.charAt(section)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// A letter outside mSections gives indexOf −1, which max turns into section 0, the '#'.
		return Math.max(0, mSections.indexOf(letter(position)));
	}

	@Override
	public Object[] getSections() {
		String[] sections = new String[mSections.length()];
		for (int i = 0; i < mSections.length(); i++)
			sections[i] = String.valueOf(mSections.charAt(i));
		return sections;
	}
}
