/*
 * Lists the user's bound third-party accounts with an icon, a label and an unbind button. Email
 * accounts also show a password-state badge and, when no password is stored, an edit button that
 * opens SynAccountGuidePassActivity for that account. Unbind taps go to an optional
 * EmailListAdapter.ItemListener set through setItemlistener. The context must be an Activity,
 * because the edit tap casts it to apply a slide transition.
 */
package com.synenix.android.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.synenix.android.R;
import com.synenix.android.SynAccountGuidePassActivity;
import com.synenix.android.data.ThirdPartyApp;
import com.synenix.android.view.SwipeListView;

import java.util.ArrayList;

public class ThirdPartyAccountAppAdapter extends BaseAdapter {
	private Context mContext;
	SwipeListView swipeListView;
	private ArrayList<ThirdPartyApp> mdata;

	private DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	private EmailListAdapter.ItemListener listener;

	public ThirdPartyAccountAppAdapter(Context context,ArrayList<ThirdPartyApp> data) {
		this.mContext = context;
		mdata = data;
		// icon_yx covers loading, empty URI and failure. RoundedBitmapDisplayer with radius 0
		// draws icons with square corners.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_yx)
				.showImageForEmptyUri(R.drawable.icon_yx)
				.showImageOnFail(R.drawable.icon_yx).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(0)).build();
	}

	/**
	 * The unbind click reads this field at tap time, so a listener set after rows are bound still
	 * receives taps.
	 */
	public void setItemlistener(EmailListAdapter.ItemListener listener)
	{
		this.listener = listener;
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.account_item_layout, null);

			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView
					.findViewById(R.id.tv_app_icon);
			viewHolder.edit = (ImageView) convertView.findViewById(R.id.edit);
			viewHolder.unbind = (ImageView) convertView.findViewById(R.id.unbind);
			viewHolder.has_password = (ImageView) convertView
					.findViewById(R.id.has_password);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.tv_app_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final ThirdPartyApp app = mdata.get(position);

		// Every branch sets both the badge and edit visibility, so a recycled row never keeps the
		// previous account's state. For email, has_password "0" shows the unbind_email badge and a
		// visible edit button; any other value shows bind_email and makes edit INVISIBLE, which
		// keeps its space. Non-email rows hide the badge with GONE and label the row with the
		// account instead of the name.
		if (app.getType().equals("email")) {
			viewHolder.has_password.setVisibility(View.VISIBLE);
			if (app.getHas_password().equals("0")) {
				viewHolder.has_password
						.setBackgroundResource(R.drawable.unbind_email);
				viewHolder.edit.setVisibility(View.VISIBLE);
			} else {
				viewHolder.has_password
						.setBackgroundResource(R.drawable.bind_email);
				viewHolder.edit.setVisibility(View.INVISIBLE);
			}
			viewHolder.name.setText(app.getName());
		} else {
			viewHolder.has_password.setVisibility(View.GONE);
			viewHolder.edit.setVisibility(View.INVISIBLE);
			viewHolder.name.setText(app.getAccount());
		}

		imageLoader.displayImage(app.getIcon_url(), viewHolder.icon, options);

		// Only the position is passed to the listener, which resolves it against its own list.
		// Taps are ignored while no listener is set.
		viewHolder.unbind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener!=null)
				{
					listener.unbind(position);
				}
			}
		});
				
		
		viewHolder.edit.setClickable(true);
		// The listener captures the app bound at this call and sends its name, the same text shown
		// in the row, as the "email" extra.
		viewHolder.edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ThirdPartyAccountAppAdapter.this.mContext,
						SynAccountGuidePassActivity.class);
				intent.putExtra("email", app.getName());
				mContext.startActivity(intent);
				((Activity) mContext).overridePendingTransition(
						R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});

		return convertView;
	}

	/**
	 * Caches one row's views so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView name;
		ImageView has_password;
		ImageView edit;
		ImageView unbind;
	}

}
