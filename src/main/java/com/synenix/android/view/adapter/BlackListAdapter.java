/*
 * Binds a list of blacklisted people, held as string maps, to rows that slide sideways to show a
 * delete button. getView fills a new or reused row through a ViewHolder kept in the row's tag and
 * loads the avatar through ImageLoader with a round displayer. It then hands the row to
 * SwipeListView.recycle so the slide state matches the position. A delete is only reported to
 * BlackListItemListener with the row index and user id; the adapter does not change its own data.
 */
package com.synenix.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.synenix.android.R;
import com.synenix.android.view.CircleBitmapDisplayer;
import com.synenix.android.view.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for blacklisted people inside a SwipeListView; sliding a row reveals its delete button.
 * Rows are maps with "avatarURL", "userPhone", "userName" and "userID". getView casts its parent
 * to SwipeListView, so it works only when attached to one.
 */
public class BlackListAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * The caller's list is stored as given, so the caller changes it and then notifies the
	 * adapter.
	 */
	private ArrayList<HashMap<String, String>> mdata;
	private BlackListItemListener listener;
	private DisplayImageOptions options;

	public void setItemlistener(BlackListItemListener listener) {
		this.listener = listener;
	}

	public BlackListAdapter(Context mContext, ArrayList<HashMap<String, String>> data) {
		super();
		this.mContext = mContext;
		this.mdata = data;
		// Built once. The same placeholder shows while loading, for an empty URI and on failure,
		// and images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.contact_person_bg2)
				.showImageForEmptyUri(R.drawable.contact_person_bg2)
				.showImageOnFail(R.drawable.contact_person_bg2)
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new CircleBitmapDisplayer()).build();
	}

	@Override
	public int getCount() {
		return mdata.size();
	}

	@Override
	public Object getItem(int position) {
		return mdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when earlier rows are removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.blacklist_swipe_row, null);
			viewHolder = new ViewHolder();
			viewHolder.ivAvatar = (ImageView) convertView
					.findViewById(R.id.blacklist_row_avatar);
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.blacklist_row_name);
			viewHolder.tvPhone = (TextView) convertView
					.findViewById(R.id.blacklist_row_phone);
			viewHolder.btnDelete = (Button) convertView
					.findViewById(R.id.blacklist_row_delete);
			// The holder spares the findViewById lookups when the row is reused.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final HashMap<String, String> aPerson = mdata.get(position);
		ImageLoader.getInstance().displayImage(aPerson.get("avatarURL"),
				viewHolder.ivAvatar, options);
		viewHolder.tvName.setText(aPerson.get("userName"));
		viewHolder.tvPhone.setText(aPerson.get("userPhone"));

		final SwipeListView swipeListView = (SwipeListView) parent;
		// This runs on every bind, reused or new, so a row left open for another position is
		// reset, or shown open if this position is open.
		swipeListView.recycle(convertView, position);

		// The listener is reset on each bind so it captures the current position.
		viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.deleteBlacklist(position, aPerson.get("userID"));
				// The row is closed after reporting; closeAnimate does nothing when it is not
				// open.
				swipeListView.closeAnimate(position);
			}
		});

		return convertView;
	}

	static class ViewHolder {
		ImageView ivAvatar;
		TextView tvName;
		TextView tvPhone;
		Button btnDelete;
	}

	public interface BlackListItemListener {
		/**
		 * storeIndex is the adapter position of the row.
		 */
		public void deleteBlacklist(int storeIndex, String userId);
	}
}
