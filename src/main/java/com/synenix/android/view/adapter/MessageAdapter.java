/*
 * Binds a list of Message objects to rows of one layout that holds both a person block (avatar,
 * name, time, content) and a system block (time, content). getView fills both blocks from the same
 * message and then shows one of them according to the message type. Row views are recycled through
 * a ViewHolder kept in each view's tag. Avatars load asynchronously through the shared ImageLoader
 * singleton, using the options built once in the constructor.
 */
package com.synenix.android.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.synenix.android.R;
import com.synenix.android.data.Message;
import com.synenix.android.util.TextUtil;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter{
	Context mContext;
	/**
	 * The constructor replaces this empty list with the caller's list, so every position the
	 * adapter reads indexes straight into that caller-owned list.
	 */
	ArrayList<Message> data = new ArrayList<Message>();
	
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	public MessageAdapter(Context context, ArrayList<Message> data){
		this.mContext = context;
		this.data = data;
		//图片加载器
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.url_image_failed)
				.showImageOnFail(R.drawable.url_image_failed)
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(90))
				.build();
	}
	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// The row id is just the position, so ids do not follow a message when the list changes.
		return position;
	}
	@Override
	public int getItemViewType(int position) {
		Message message = data.get(position);
		return message.getMessageType();
	}
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		Message message = data.get(position);
		int type_value = message.getMessageType();
		
		// On a row's first use, inflate the layout and look up the child views once into a
		// ViewHolder; on recycled rows the holder is read back from the tag instead.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.message_item_user,null);
			
			viewHolder = new ViewHolder();
			viewHolder.avatar = (ImageView) convertView.findViewById(R.id.user_avatar);
			viewHolder.user_name = (TextView) convertView.findViewById(R.id.user_name);
			viewHolder.creat_time = (TextView) convertView.findViewById(R.id.creat_time);
			viewHolder.content = (TextView) convertView.findViewById(R.id.content);
			
			viewHolder.creat_time_system = (TextView) convertView.findViewById(R.id.creat_time_system);
			viewHolder.content_system = (TextView) convertView.findViewById(R.id.content_system);
			
			viewHolder.person_layout = (RelativeLayout) convertView.findViewById(R.id.person_layout);
			viewHolder.system_layout = (LinearLayout) convertView.findViewById(R.id.system_layout);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		imageLoader.displayImage(message.getPersonAvatar(), viewHolder.avatar, options);
		viewHolder.user_name.setText(message.getPersonName());
		// The current time is passed in seconds (milliseconds divided by 1000) along with the
		// creation time. The same formatted string goes to both the person and the system time
		// fields.
		viewHolder.creat_time.setText(TextUtil.messageDate(message.getCreatTime(), System.currentTimeMillis() / 1000));
		viewHolder.creat_time_system.setText(TextUtil.messageDate(message.getCreatTime(), System.currentTimeMillis() / 1000));
		viewHolder.content.setText(message.getContent());
		viewHolder.content_system.setText(message.getContent());
		// Type 2 shows the person block and hides the system block, and type 1 does the reverse.
		// Any other type changes neither visibility, so a recycled row keeps whichever block its
		// previous message showed.
		if(type_value == 2){
			viewHolder.person_layout.setVisibility(View.VISIBLE);
			viewHolder.system_layout.setVisibility(View.GONE);
		}else if(type_value == 1){
			viewHolder.person_layout.setVisibility(View.GONE);
			viewHolder.system_layout.setVisibility(View.VISIBLE);
		}
	
		
		
		return convertView;
	}
	
	
	/**
	 * Holds the child views of both blocks, because every row inflates the same layout whatever
	 * its type.
	 */
	class ViewHolder {
		ImageView avatar;
		TextView user_name;
		TextView creat_time;
		TextView content;
		
		TextView creat_time_system;
		TextView content_system;
		
		RelativeLayout person_layout;
		LinearLayout system_layout;
	}


}
