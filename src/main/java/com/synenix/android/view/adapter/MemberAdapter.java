/*
 * Binds at most eight group-member maps into cells of avatar, name and a status frame. Status
 * picks both the frame background and the name colour. A blank name is replaced by the matching
 * device-contact name or, failing that, by the phone number when it is longer than six characters.
 * Contact lookups go through getContactNameByNumber, which queries the contacts provider during
 * each bind that needs it.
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
import com.synenix.android.R;
import com.synenix.android.ui.PopUi;

import java.util.ArrayList;
import java.util.HashMap;

public class MemberAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<HashMap<String, String>> mdata;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	public int choicedItem = 0;
	private PopUi.IClickItemListener clicklistener;

	public MemberAdapter(Context mContext,
			ArrayList<HashMap<String, String>> data) {
		super();
		this.mContext = mContext;
		this.mdata = data;
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.member_noperson)
				.showImageForEmptyUri(R.drawable.member_noperson)
				.showImageOnFail(R.drawable.member_noperson).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

	}

	@Override
	public int getCount() {
		// Caps the count at eight: with 12 members only positions 0 to 7 are bound, while fewer
		// than eight are all shown.
		return mdata.size() <= 8 ? mdata.size() : 8;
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
		HashMap<String, String> member = mdata.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.member_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.ivPersonPic = (ImageView) convertView
					.findViewById(R.id.iv_person_pic);
			viewHolder.tvPersonName = (TextView) convertView
					.findViewById(R.id.tv_person_name);
			viewHolder.tv_person_pic_frame=(TextView) convertView
					.findViewById(R.id.tv_person_pic_frame);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The text size is set again on every bind.
		viewHolder.tvPersonName.setTextSize(10);
		String status = member.get("status");
		// Status "1", "2" and "3" set the discuss, agree and refuse frame with a matching name
		// colour. Other values leave the recycled cell's previous frame and colour. Each member
		// needs a "status" value.
		if (status.equals("1")) {
			 
			viewHolder.tv_person_pic_frame.setBackgroundResource(R.drawable.member_discuss);
			viewHolder.tvPersonName.setTextColor(mContext.getResources().getColor(R.color.member_discur_color));
		} else if (status.equals("2")) {
			
			viewHolder.tv_person_pic_frame.setBackgroundResource(R.drawable.member_agree);
			viewHolder.tvPersonName.setTextColor(mContext.getResources().getColor(R.color.member_agree_color));
	
		} else if (status.equals("3")) {
					
			viewHolder.tv_person_pic_frame.setBackgroundResource(R.drawable.member_refuse);
			viewHolder.tvPersonName.setTextColor(mContext.getResources().getColor(R.color.member_refuse_color));
			
		} 
		
		// A name that trims to empty triggers the contact lookup; a missing "name" key throws
		// instead.
		if (member.get("name").trim() == null
				|| member.get("name").trim().equals("")) {
			String phone = member.get("phone");
	  		try {
				// With no contact match, a phone number longer than six characters is shown. An
				// 11-digit number appears, while a 5-digit one leaves the name blank, and a null
				// phone is passed to setText as null. If the lookup throws, only the stack trace
				// is printed and the recycled text stays.
				if(!getContactNameByNumber(phone).equals("")){
					viewHolder.tvPersonName
					.setText(getContactNameByNumber(phone));
				}else{
					if(phone!=null){
					if (phone.length() > 6){
					viewHolder.tvPersonName.setText(phone);
					}else{
						viewHolder.tvPersonName.setText("");
					}
					}else{
						viewHolder.tvPersonName.setText(phone);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			viewHolder.tvPersonName.setText(member.get("name"));
		}
		// A blank avatar loads a fixed drawable URI. Otherwise the avatar URL goes through the
		// loader, which shows member_noperson while loading, for empty URLs and on failure.
		if (member.get("avatar").trim().equals(""))
			imageLoader.displayImage("drawable://2130837838",
					viewHolder.ivPersonPic, options);
		else
			imageLoader.displayImage(member.get("avatar"),
					viewHolder.ivPersonPic, options);

		return convertView;
	}

	static class ViewHolder {
		ImageView ivPersonPic;
		TextView tvPersonName;
		TextView tv_person_pic_frame;
	}
	
	  //通过电话号码，查找联系人的名字
	     
	  public String  getContactNameByNumber(String phoneNumber)throws Exception{
	      //获得ContentResolver
	      String contactName = "";
	      // A null number returns the empty string without a query. Otherwise the contacts phone
	      // table is searched for an exact data1 match, and the first row's display_name is
	      // returned, or the empty string if nothing matches.
	      if (phoneNumber == null) {
	          return contactName;
	      }
	      ContentResolver cr = mContext.getContentResolver();
	      //利用ContentResolver的query方法查询通讯录数据库
	      //第一个参数,uri,为要查询的数据库+表的名称
	      //第二个参数,projection,为要查询的列
	      //第三个参数,selection,查询的条件
	      //第四个参数,selectionArgs
	      //第五个参数,sortOrder
	      Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{"display_name"}, "data1=?", new String[]{phoneNumber}, null);
	      //将光标移动到第一条记录
	      if (cursor.moveToFirst()) {
	          // Column 0 is display_name, the only column requested.
	          contactName=cursor.getString(0);
	      }
	      //游标关闭
	      cursor.close();
	      return contactName;
	  }
}
