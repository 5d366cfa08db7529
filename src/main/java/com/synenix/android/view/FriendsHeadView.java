/*
 * Header for a friend list that presents new friends. setData picks between a single person's
 * details (name, company, job, content, avatar) and a row of up to five round avatars. friends_num
 * shows the full count in the avatar case and "1" in the single case. Images load through the
 * shared ImageLoader with options built once in loadView, and every constructor calls loadView so
 * the child views exist before setData.
 */
package com.synenix.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.synenix.android.R;
import com.synenix.android.data.Person;
import com.synenix.android.util.DensityUtil;

import java.util.ArrayList;

public class FriendsHeadView extends LinearLayout {
	TextView name;
	TextView company;
	TextView job;
	TextView content;
	TextView friends_num;
	ImageView avatar;
	RelativeLayout one_friend_layout;
	LinearLayout new_friend_layout;
	/**
	 * Holds the list last given to setData; addImage reads the avatars from it.
	 */
	ArrayList<Person> persons = new ArrayList<Person>();
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	Context context;
	
	public FriendsHeadView(Context context) {
		super(context);
		this.context = context;
		loadView();
	}

	public FriendsHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		loadView();
	}

	public FriendsHeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		loadView();
	}


	private void loadView(){
		// A missing or failing avatar URL shows contact_person_bg2. resetViewBeforeLoading clears
		// the old image first, and RGB_565 stores each pixel in two bytes.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.contact_person_bg2)
		.showImageOnFail(R.drawable.contact_person_bg2)
		.resetViewBeforeLoading(true).cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new CircleBitmapDisplayer())
		.build();
		View convertView = LayoutInflater.from(context).inflate(R.layout.friends_list_head_view, null);
		friends_num = (TextView) convertView.findViewById(R.id.friends_num);
		name = (TextView) convertView.findViewById(R.id.name);
		company = (TextView) convertView.findViewById(R.id.company);
		job = (TextView) convertView.findViewById(R.id.job);
		content = (TextView) convertView.findViewById(R.id.content);
		avatar = (ImageView) convertView.findViewById(R.id.avater_img);
		new_friend_layout = (LinearLayout) convertView.findViewById(R.id.new_friend_layout);
		one_friend_layout = (RelativeLayout) convertView.findViewById(R.id.one_friend_layout);
		addView(convertView);
	}
	
	public void setData(ArrayList<Person> persons){
		this.persons = persons;
		// Example: 3 persons hide the detail layout and show three avatars with count "3". With
		// one person the details are filled in. With none the detail layout shows, but its texts
		// keep whatever they held before.
		if(persons.size()>1){
			one_friend_layout.setVisibility(View.GONE);
			addImage(persons.size());
		}else{
			one_friend_layout.setVisibility(View.VISIBLE);
			// the avatars of several persons shown before go
			new_friend_layout.removeAllViews();
			if(persons.size()!=0){
				Person p = persons.get(0);
				name.setText(p.getName());
				friends_num.setText("1");
				company.setText(p.getCompany());
				job.setText(p.getJob());
				content.setText(p.getContent());
				imageLoader.displayImage(p.getAvatar_url(), avatar,options);
			}
		}
	}
	
	private void addImage(int num){
		friends_num.setText(String.valueOf(num));
		// Caps only the avatars: 8 persons show "8" but five images. removeAllViews stops repeated
		// calls from stacking avatars.
		if(num>5){
			num = 5;
		}
		new_friend_layout.removeAllViews();
		for(int i=0;i<num;i++){
			ImageView personImage = new ImageView(context);
			imageLoader.displayImage(persons.get(i).getAvatar_url(), personImage,options);
			// Each avatar is 50 by 50 dp with a 10 dp left margin, converted through
			// DensityUtil.dip2px.
			LayoutParams layout = new LayoutParams(DensityUtil.dip2px(context, 50), DensityUtil.dip2px(context, 50));
			layout.leftMargin = DensityUtil.dip2px(context, 10);
			personImage.setLayoutParams(layout);
			new_friend_layout.addView(personImage);
		}
	}
}
