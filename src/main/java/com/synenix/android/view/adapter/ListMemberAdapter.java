/*
 * Binds group-member maps into rows with a rounded avatar, a name and a status badge. When the
 * name is blank, the member's phone number is looked up in the device contacts through
 * getContactNameByNumber, with the raw number as the fallback. A blank avatar loads a fixed
 * drawable URI through the shared ImageLoader instance.
 */
package com.synenix.android.view.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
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
import com.synenix.android.ui.PopUi;

import java.util.ArrayList;
import java.util.HashMap;

public class ListMemberAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<HashMap<String, String>> mdata;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	public int choicedItem = 0;
	private PopUi.IClickItemListener clicklistener;

	public ListMemberAdapter(Context mContext,
			ArrayList<HashMap<String, String>> data) {
		super();
		this.mContext = mContext;
		this.mdata = data;
		// RoundedBitmapDisplayer(90) rounds avatar corners with a 90-pixel radius. The push
		// drawable fills in while loading, for empty URLs and on failure.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.push)
				.showImageForEmptyUri(R.drawable.push)
				.showImageOnFail(R.drawable.push).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(90))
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
		final HashMap<String, String> member = mdata.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.member_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.iv_member_image = (ImageView) convertView
					.findViewById(R.id.iv_member_image);
			viewHolder.tv_member_mark = (TextView) convertView
					.findViewById(R.id.tv_member_mark);
			viewHolder.tv_member_state = (TextView) convertView
					.findViewById(R.id.tv_member_state);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final String status = member.get("status");
		// Status "1", "2" and "3" pick the discuss, agree and refuse badges. Any other value sets
		// nothing, so a recycled row keeps the badge of the member it showed before. Each member
		// needs a "status" value.
		if (status.equals("1")) {

			viewHolder.tv_member_state
					.setBackgroundResource(R.drawable.member_nofity_discuss);
		} else if (status.equals("2")) {

			viewHolder.tv_member_state
					.setBackgroundResource(R.drawable.member_nofity_agree);

		} else if (status.equals("3")) {

			viewHolder.tv_member_state
					.setBackgroundResource(R.drawable.member_nofity_refuse);

		}

		// A name that trims to empty leads to the contact lookup; a missing "name" key throws
		// instead.
		if (member.get("name").trim() == null
				|| member.get("name").trim().equals("")) {
			String phone = member.get("phone");
			try {
				// When the lookup finds a name, it runs twice, once to test and once to display.
				// If it throws, the stack trace is printed and the label keeps whatever text the
				// recycled row had.
				if (!getContactNameByNumber(phone).equals("")) {
					viewHolder.tv_member_mark
							.setText(getContactNameByNumber(phone));
				} else {
					viewHolder.tv_member_mark.setText(phone);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			viewHolder.tv_member_mark.setText(member.get("name"));
		}
		// A blank avatar loads a fixed drawable URI instead of a remote image; otherwise the
		// member's URL is loaded.
		if (member.get("avatar").trim().equals(""))
			imageLoader.displayImage("drawable://2130837884",
					viewHolder.iv_member_image, options);
		else
			imageLoader.displayImage(member.get("avatar"),
					viewHolder.iv_member_image, options);

		return convertView;
	}

	static class ViewHolder {
		ImageView iv_member_image;
		TextView tv_member_state;
		TextView tv_member_mark;
	}

	/**
	 * Queries the contacts phone table for rows whose data1 number column equals phoneNumber
	 * exactly, and returns the display_name of the first match. A null number or no match gives
	 * the empty string. Matching is on the stored string, so the same number saved with different
	 * formatting is not found.
	 */
	public String getContactNameByNumber(String phoneNumber) throws Exception {
		// 获得ContentResolver
		String contactName = "";
		if (phoneNumber == null) {
			return contactName;
		}
		ContentResolver cr = mContext.getContentResolver();
		// 利用ContentResolver的query方法查询通讯录数据库
		// 第一个参数,uri,为要查询的数据库+表的名称
		// 第二个参数,projection,为要查询的列
		// 第三个参数,selection,查询的条件
		// 第四个参数,selectionArgs
		// 第五个参数,sortOrder
		Cursor cursor = cr
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						new String[] { "display_name" }, "data1=?",
						new String[] { phoneNumber }, null);
		// 将光标移动到第一条记录
		if (cursor.moveToFirst()) {
			// Column 0 is display_name, the only column requested.
			contactName = cursor.getString(0);
		}
		// 游标关闭
		cursor.close();
		return contactName;
	}

}
