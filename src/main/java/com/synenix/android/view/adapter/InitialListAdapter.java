/*
 * A generic list adapter for items that have a display name and an initial, both read through the
 * two abstract methods a subclass supplies. letter() turns an item's initial into the upper-cased
 * header letter, and it drives everything else. getView shows a header on the first row of each
 * run of a letter, and the SectionIndexer methods build the section list from the letters in list
 * order and search it. Nothing is cached, so each index call rescans the whole list.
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

import java.util.ArrayList;

/**
 * Adapter for the city and area pickers. Each row shows the item's name, under a letter header
 * where the initial changes. The sections are the initials in list order, so items sharing an
 * initial must be adjacent.
 */
public abstract class InitialListAdapter<T> extends BaseAdapter implements SectionIndexer {
	private Context mContext;
	private ArrayList<T> mdata;

	public InitialListAdapter(Context mContext, ArrayList<T> data) {
		super();
		this.mContext = mContext;
		this.mdata = data;
	}

	@Override
	public int getCount() {
		return mdata.size();
	}

	@Override
	public T getItem(int position) {
		return mdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	protected abstract String getName(T item);

	protected abstract String getInitial(T item);

	private String letter(int position) {
		String initial = getInitial(mdata.get(position));
		// A null or empty initial becomes "#", so such items share a "#" header and section; "bj"
		// gives "B".
		return initial == null || initial.length() == 0 ? "#" : initial.substring(0, 1)
				.toUpperCase();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.index_name_row, null);
			viewHolder = new ViewHolder();
			viewHolder.alphabet = (TextView) convertView.findViewById(R.id.index_row_alphabet);
			viewHolder.name = (TextView) convertView.findViewById(R.id.index_row_name);
			// The extra column is hidden once, when the row is inflated. Recycled rows keep it
			// hidden because nothing here shows it again.
			convertView.findViewById(R.id.index_row_extra).setVisibility(View.GONE);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.name.setText(getName(mdata.get(position)));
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
	}

	@Override
	public Object[] getSections() {
		ArrayList<String> sections = new ArrayList<String>();
		for (int i = 0; i < mdata.size(); i++) {
			// Keeps distinct letters in first-seen order: initials b, B, c give sections B and C,
			// with B at index 0.
			if (!sections.contains(letter(i)))
				sections.add(letter(i));
		}
		return sections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		Object[] sections = getSections();
		if (section < 0 || section >= sections.length)
			return -1;
		for (int i = 0; i < mdata.size(); i++) {
			if (letter(i).equals(sections[section]))
				return i;
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		Object[] sections = getSections();
		for (int i = 0; i < sections.length; i++) {
			if (sections[i].equals(letter(position)))
				return i;
		}
		// Every row's letter is among the sections, so for a valid position this fallback is never
		// reached.
		return 0;
	}
}
