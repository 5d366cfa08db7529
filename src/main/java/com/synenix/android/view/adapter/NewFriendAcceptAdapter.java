/*
 * Shows incoming friend requests as rows with a circular avatar, name, job, company, message text
 * and an accept button. Taps on that button go back to the owner through IAcceptListener, along
 * with the row's person and position. The button's text, enabled state and colour come from the
 * person's isFriend string. So a row's button changes only when getView runs again after that
 * value has changed in the shared list.
 */
package com.synenix.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.synenix.android.R;
import com.synenix.android.data.Person;
import com.synenix.android.view.CircleBitmapDisplayer;

import java.util.ArrayList;

/**
 * 新的朋友接受 适配器
 */
public class NewFriendAcceptAdapter extends BaseAdapter {

	private ArrayList<Person> persons = new ArrayList<Person>();
	private Context mContext;
	private DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private IAcceptListener listener;
	public NewFriendAcceptAdapter(Context context, ArrayList<Person> persons,IAcceptListener listener){
		this.mContext = context;
		this.persons = persons;
		this.listener = listener;
		
		// contact_person_bg2 is shown while loading, for an empty URI and on failure. Images are
		// cached in memory and on disk and drawn as circles by CircleBitmapDisplayer.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.contact_person_bg2)
		.showImageForEmptyUri(R.drawable.contact_person_bg2)
		.showImageOnFail(R.drawable.contact_person_bg2)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new CircleBitmapDisplayer())
		.build();
	}
	@Override
	public int getCount() {
		return persons.size();
	}

	@Override
	public Object getItem(int position) {
		return persons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;
		final Person person = persons.get(position);
		if(convertView==null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.new_friends_accept_list_item, null);
			
			holder = new ViewHolder();
			
			holder.avatar = (ImageView) convertView.findViewById(R.id.avater_img);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.job = (TextView) convertView.findViewById(R.id.job);
			holder.company = (TextView) convertView.findViewById(R.id.company);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.accept = (TextView) convertView.findViewById(R.id.accept);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		imageLoader.displayImage(person.getAvatar_url(), holder.avatar, options);
		holder.name.setText(person.getName());
		holder.job.setText(person.getJob());
		holder.company.setText(person.getCompany());
		holder.content.setText(person.getContent());
		// A new click listener replaces the old one on every bind, so a recycled row always
		// reports the person and position it currently shows. It calls the listener given to the
		// constructor directly.
		holder.accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.accept(person,position);
			}
		});
		
		// Only the exact string "0" counts as not yet accepted, which gives an enabled 接受 button
		// in dark_blue_color. Any other value gives a disabled 已接受 button in friend_search.
		// isFriend() must not return null here, since equals is called on it.
		if(person.isFriend().equals("0")){
			holder.accept.setText("接受");
			holder.accept.setEnabled(true);
			holder.accept.setBackgroundColor(mContext.getResources().getColor(R.color.dark_blue_color));
		}else{
			holder.accept.setText("已接受");
			holder.accept.setEnabled(false);
			holder.accept.setBackgroundColor(mContext.getResources().getColor(R.color.friend_search));
		}
		return convertView;
	}

	static class ViewHolder{
		ImageView avatar;
		TextView name;
		TextView job;
		TextView company;
		TextView content;
		TextView accept;
		
	}
	
	//回调接口
	public interface IAcceptListener{
		/**
		 * Runs from the row's click handler on the UI thread. It receives the person bound to the
		 * tapped row and that row's list position.
		 */
		public void accept(Person person,int position);
	}
	
}
