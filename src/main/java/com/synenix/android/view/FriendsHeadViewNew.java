/*
 * Compact friend-list header: an inflated layout with a count label and an avatar, stretched to
 * fill this view. setNum hides the label for zero and shows the number otherwise. Each constructor
 * calls loadView, so the label exists before setNum is called.
 */
package com.synenix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.android.R;

public class FriendsHeadViewNew extends LinearLayout {
	
	Context context;
	TextView friends_num;
	ImageView avatar;
	public FriendsHeadViewNew(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		loadView();
	}

	public FriendsHeadViewNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		loadView();
	}

	public FriendsHeadViewNew(Context context) {
		super(context);
		this.context = context;
		loadView();
	}
	
	private void loadView(){
		View convertView = LayoutInflater.from(context).inflate(R.layout.friends_list_head_view_new, null);
		friends_num = (TextView) convertView.findViewById(R.id.friends_num);
		avatar = (ImageView) convertView.findViewById(R.id.avater_img);
		// Inflating with a null parent drops the root's XML layout params, so fill-parent params
		// are set here to make the content fill this view.
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		convertView.setLayoutParams(params);
		addView(convertView);
	}
	
	public void setNum(int num){
		// Zero hides the label instead of showing "0"; 4 shows "4".
		if(num == 0){
			friends_num.setVisibility(View.GONE);
		}else{
			friends_num.setText(String.valueOf(num));
			friends_num.setVisibility(View.VISIBLE);
		}
	}

}
