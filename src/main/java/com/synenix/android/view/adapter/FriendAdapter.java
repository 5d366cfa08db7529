/*
 * Shows Person objects as contact rows with an avatar, a name or remark, company, job, a status
 * star and a letter header. A header appears on the first row and wherever a person's first letter
 * differs from the previous row's, so each letter gets one header only if the list is already
 * ordered by first letter. The section index maps the 27 entries of "#A..Z" to the first matching
 * row. updateListView swaps the whole list and refreshes.
 */
package com.synenix.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.synenix.android.R;
import com.synenix.android.data.Person;
import com.synenix.android.view.CircleBitmapDisplayer;

import java.util.ArrayList;

public class FriendAdapter extends BaseAdapter implements SectionIndexer {
	private Context mContext;
	private ArrayList<Person> mdata;
	/**
	 * Section order: index 0 is "#", then A to Z at indexes 1 to 26.
	 */
	private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	public FriendAdapter(Context mContext, ArrayList<Person> data) {
		super();
		this.mContext = mContext;
		this.mdata = data;
		// One placeholder serves while loading, for an empty URL and on failure. Loaded avatars
		// are drawn through CircleBitmapDisplayer and cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.contact_person_bg2)
				.showImageForEmptyUri(R.drawable.contact_person_bg2)
				.showImageOnFail(R.drawable.contact_person_bg2)
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new CircleBitmapDisplayer())
				.considerExifParams(true).build();

	}

	@Override
	public int getCount() {
		return mdata.size();
	}

	@Override
	public Person getItem(int position) {
		return mdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Keeps a reference to the given list rather than copying it, so later changes to that list
	 * show up after the next refresh.
	 */
	public void updateListView(ArrayList<Person> list) {
		this.mdata = list;
		notifyDataSetChanged();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Person person = mdata.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.friends_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.avatar = (ImageView) convertView
					.findViewById(R.id.avatar_img);
			viewHolder.star = (ImageView) convertView.findViewById(R.id.star);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.company = (TextView) convertView
					.findViewById(R.id.company);
			viewHolder.job = (TextView) convertView.findViewById(R.id.job);
			viewHolder.content = (TextView) convertView
					.findViewById(R.id.content);
			viewHolder.alphabet = (TextView) convertView
					.findViewById(R.id.alphabet);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		imageLoader.displayImage(person.getAvatar_url(), viewHolder.avatar,
				options);
		// A non-empty remark takes precedence over the name.
		if (person.getRemark() == null || person.getRemark().equals("")) {
			viewHolder.name.setText(person.getName());
		} else {
			viewHolder.name.setText(person.getRemark());
		}
		viewHolder.company.setText(person.getCompany());
		viewHolder.job.setText(person.getJob());
		viewHolder.content.setText(person.getContent());
		// Only the first character of getFirstAlphabet is compared. For example, "Liu" after "Li"
		// shares "L", so its header is hidden, while "Ma" after "Li" shows "M". Each person needs
		// a non-empty first-alphabet value.
		if (position == 0) {
			viewHolder.alphabet.setVisibility(View.VISIBLE);
			viewHolder.alphabet.setText(person.getFirstAlphabet().subSequence(0,
					1));
		} else if (mdata.get(position - 1).getFirstAlphabet()
				.subSequence(0, 1)
				.equals(person.getFirstAlphabet().subSequence(0, 1))) {
			viewHolder.alphabet.setVisibility(View.GONE);
		} else {
			viewHolder.alphabet.setVisibility(View.VISIBLE);
			viewHolder.alphabet.setText(person.getFirstAlphabet().subSequence(0,
					1));
		}
		// Collected ("1") wins over friend. A collected person shows the collect icon, a friend
		// who is not collected shows no star but keeps its space, and anyone else shows the
		// no-friend icon.
		if (person.isCollect() != null && person.isCollect().equals("1")) {
			viewHolder.star.setImageResource(R.drawable.collect_icon);
			viewHolder.star.setVisibility(View.VISIBLE);
		} else if (person.isFriend() != null && person.isFriend().equals("1")) {
			viewHolder.star.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.star.setVisibility(View.VISIBLE);
			viewHolder.star.setImageResource(R.drawable.no_friend_icon);
		}
		if (person.getContent() != null && !person.getContent().equals("")) {
			viewHolder.content.setVisibility(View.VISIBLE);
		} else {
			viewHolder.content.setVisibility(View.GONE);
		}
		// Company and job are hidden together only when both are empty strings; a null job or
		// company throws here.
		if (person.getJob().equals("") && person.getCompany().equals("")) {
			viewHolder.company.setVisibility(View.GONE);
			viewHolder.job.setVisibility(View.GONE);
		} else {
			viewHolder.company.setVisibility(View.VISIBLE);
			viewHolder.job.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView avatar;
		ImageView star;
		TextView name;
		TextView company;
		TextView job;
		TextView content;
		TextView alphabet;
	}

	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < mdata.size(); i++) {
			final String l = mdata.get(i).getFirstAlphabet();
			char firstChar = l.toUpperCase().charAt(0);
			if (firstChar == mSections.charAt(section)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {

		return 0;
	}

	@Override
	public Object[] getSections() {
		String[] sections = new String[mSections.length()];
		for (int i = 0; i < mSections.length(); i++)
			sections[i] = String.valueOf(mSections.charAt(i));
		return sections;
	}

}
