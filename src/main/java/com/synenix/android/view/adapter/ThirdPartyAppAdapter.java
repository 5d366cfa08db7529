/*
 * Lists available third-party apps with a name, an icon and a count of the user's accounts in
 * each. Apps with accounts show a coloured icon and the count, and apps without show a grey icon.
 * Tapping a row opens WebViewActivity with the app's URL, or opens SynAccountGuideActivity with a
 * slide transition for the email type. That branch casts the context, so it must be an Activity.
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
import com.synenix.android.R;
import com.synenix.android.SynAccountGuideActivity;
import com.synenix.android.WebViewActivity;
import com.synenix.android.data.ThirdPartyApp;

import java.util.ArrayList;

public class ThirdPartyAppAdapter extends BaseAdapter{
	private Context mContext;
	private ArrayList<ThirdPartyApp> mdata;
	
	private DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	public ThirdPartyAppAdapter(Context context, ArrayList<ThirdPartyApp> data){
		this.mContext = context;
		this.mdata = data;
		
		// The push drawable is shown while loading, for an empty URI and on failure. With no
		// displayer set, icons are drawn unshaped.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.push)
		.showImageForEmptyUri(R.drawable.push)
		.showImageOnFail(R.drawable.push)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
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
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.third_party_item_layout,null);
			
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.tv_app_icon);
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_app_name);
			viewHolder.account_num = (TextView) convertView.findViewById(R.id.tv_app_account_num);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final ThirdPartyApp app = mdata.get(position);
		viewHolder.name.setText(app.getName());
		
		// A non-zero count is filled into the you_have_account_app_num format string and shown
		// next to the coloured icon. Zero makes the count INVISIBLE, which keeps its space, and
		// loads icon_gray_url instead.
		if(app.getAccount_num() != 0){
			
			String numFormat =mContext.getResources().getString(R.string.you_have_account_app_num);
			String numText=String.format(numFormat,app.getAccount_num());
			viewHolder.account_num.setText(numText);
			viewHolder.account_num.setVisibility(View.VISIBLE);
			
			imageLoader.displayImage(app.getIcon_url(), viewHolder.icon, options);
		}else{
			viewHolder.account_num.setVisibility(View.INVISIBLE);
			imageLoader.displayImage(app.getIcon_gray_url(), viewHolder.icon, options);
		}
		
		// The listener is set on the whole row and replaced on every bind, so a tap always acts on
		// the app the row currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any type other than exactly "email" opens the web view, with the app URL in the
				// "url" extra.
				if(!app.getType().equals("email")){
					Intent i = new Intent();
					i.putExtra("url", app.getUrl());
					i.setClass(mContext, WebViewActivity.class);
					mContext.startActivity(i);
				}else{
					Intent intent = new Intent(mContext, SynAccountGuideActivity.class);
					mContext.startActivity(intent);
					((Activity) mContext).overridePendingTransition( R.anim.slide_left_in, R.anim.slide_left_out);
				}
				
			}
		});
		
		return convertView;
	}

	static class ViewHolder{
		ImageView icon;
		TextView name ;
		TextView account_num;
	}
	
}
