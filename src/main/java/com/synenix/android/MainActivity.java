/*
 * Shows stored trips in a list. onCreate fills the shared trips list from
 * TripDbAdapter.getAllTrip, and TripAdapter holds that same list by reference and renders it.
 * TripAdapter handles each row by the trip's numeric type string, greys out rows that are
 * cancelled or already started, and shows the date label only where the day changes from the row
 * above. It also shows an inviter avatar when parent_id is set. GetTripAsy runs getAllTrip on a
 * background thread and then calls notifyDataSetChanged on the UI thread. Delete clicks are passed
 * to whatever IItemListener was set through setItemListener.
 */
package com.synenix.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.synenix.android.data.AirTripType;
import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.FireTripType;
import com.synenix.android.data.HotelTripType;
import com.synenix.android.data.util.TripDbAdapter;
import com.synenix.android.util.TextUtil;
import com.synenix.android.view.GalleryFlow;

import java.util.ArrayList;

/**
 * 程序主activity
 */
public class MainActivity extends BaseActivity{
	GalleryFlow galleryFlow;
	ListView slvTrip;
	/**
	 * The adapter gets this same ArrayList instance in onCreate, so adding to it with addAll
	 * changes what the adapter shows without building a new adapter.
	 */
	ArrayList<BaseTrip> trips=new ArrayList<BaseTrip>();
	TripAdapter adapter;
	GetTripAsy getTripAsy;
	TripDbAdapter tripDbAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		galleryFlow=(GalleryFlow)findViewById(R.id.gallery);
		slvTrip=(ListView)findViewById(R.id.list);
		adapter=new TripAdapter(MainActivity.this, trips, getLayoutInflater());
		// The DB adapter is created lazily, and GetTripAsy repeats the same null check, so
		// whichever runs first creates it.
		if (tripDbAdapter==null) {
			tripDbAdapter=new TripDbAdapter(getApplicationContext());
		}
		// The read happens on the UI thread before the list is attached, so the first layout
		// already has every row.
		trips.addAll(tripDbAdapter.getAllTrip());
		slvTrip.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Width in physical pixels of the current display, read from the resources' DisplayMetrics.
	 */
	private int getDeviceWidth(){
		DisplayMetrics metrics=getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}
	
	/**
	 * 异步获取行程
	 */
	public class GetTripAsy extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			if (tripDbAdapter==null) {
				tripDbAdapter =new TripDbAdapter(getApplicationContext());
			}
			trips=tripDbAdapter.getAllTrip();
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
		
	}

	public class TripAdapter extends BaseAdapter {
		RelativeLayout front;
		private Context mContext;
		private ArrayList<BaseTrip> mdata;
		/**
		 * Built once in the constructor and reused for every avatar load: rounded corners of
		 * radius 90, RGB_565 bitmaps, exact scaling, disk caching, and a failure image for both an
		 * empty URI and a failed load.
		 */
		DisplayImageOptions options;
		/**
		 * Stays null until setItemListener is called. Until then, delete clicks do nothing.
		 */
		private com.synenix.android.view.adapter.TripAdapter.IItemListener clicklistener;
		private boolean isAccept=false;
		private int lastItem = 0;
		private LayoutInflater inflater;

		@Override
		public int getItemViewType(int position) {
			// Parses the trip's type string as the view type. A non-numeric string throws
			// NumberFormatException. The result must lie in 0..6 to fit the count of 7 returned
			// below, so "3" gives view type 3.
			return Integer.parseInt(mdata.get(position).getType());
		}

		@Override
		public int getViewTypeCount() {
			// ListView only recycles a row into another row of the same type, so a hotel row is
			// never rebound as a flight row. Any type code 7 or higher falls outside this count.
			return 7;
		}
		/**
		 * Caches the child views found once per inflated row and stored as the row's tag, so a
		 * recycled row skips findViewById.
		 */
		class ViewHolder {
			ImageView iconImage;
			TextView tv_trip_title;
			TextView tv_trip_time;
			Button btnDelete;
			Button btnAppoint;
			TextView cancel;
			ImageView tvNotRead;
			TextView tvStartTime;
			public ImageView ivInviterAvatar;
		}

		public TripAdapter(Context context, Cursor c) {
			mContext=mContext;
			inflater=inflater;
		}

		public TripAdapter(Context context, ArrayList<BaseTrip> data,LayoutInflater inflater) {
			mContext = context;
			mdata = data;
			this.options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.url_image_failed).showImageOnFail(R.drawable.url_image_failed)
					.resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new RoundedBitmapDisplayer(90)).build();
			this.inflater=inflater;
		}
		/**
		 * 设置接口被外部调用
		 * @param internalAdapterListener
		 */
		public void setItemListener(com.synenix.android.view.adapter.TripAdapter.IItemListener internalAdapterListener){
			clicklistener=internalAdapterListener;
		}
		@Override
		public int getCount() {
			return mdata.size();
		}

		@Override
		public BaseTrip getItem(int position) {
			return mdata.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the position, so ids are not stable when the list changes.
			return position;
		}

		@SuppressLint("NewApi") 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final BaseTrip aTrip = mdata.get(position);
			ViewHolder viewHolder;
			final int type = getItemViewType(position);
			Typeface typeFace=Typeface.createFromAsset(mContext.getAssets(),"fonts/Roboto-Thin.ttf");
			// Cancelled means is_cancel is non-null and not "0". For example, null gives false,
			// "0" gives false and "1" gives true.
			ImageLoader imageLoader = ImageLoader.getInstance();
			String timeStart=aTrip.getTime_start();
			String has_cancel=aTrip.getIs_cancel();
			String has_accepted=aTrip.getHas_accepted();
			String has_read=aTrip.getHas_read();
			boolean isCancle=false,isPast=false;
			if (has_cancel!=null) {
				if (has_cancel.equals("0")) {
					isCancle= false;
				}else {
					isCancle= true;
				}
			}
			if (has_accepted!=null) {
				if (aTrip.getHas_accepted().equals("0")) {
					//为0没接受
				}else {
					
				}
			}
			if (timeStart!=null) {
				// time_start holds epoch seconds, so it is scaled to milliseconds before comparing
				// with the clock. For example, "1000" becomes 1,000,000 ms, which is far below the
				// current time, so isPast is true. A start exactly equal to now also counts as
				// past.
				if (Long.parseLong(aTrip.getTime_start())*1000-System.currentTimeMillis()>0) {
					isPast= false;
				}else {
					isPast= true;
				}
			}
			 
			// Font and fake-bold are applied only when a row is first inflated. Recycled rows keep
			// them, so they need not be set again on each bind.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.main_trip_item_type_of, null);
				viewHolder = new ViewHolder();
				viewHolder.iconImage = (ImageView) convertView.findViewById(R.id.icon_image);
				viewHolder.tv_trip_title = (TextView) convertView.findViewById(R.id.tv_from_place);
				viewHolder.tv_trip_time = (TextView) convertView.findViewById(R.id.tv_hotel_time);
				viewHolder.tv_trip_time.setTypeface(typeFace);
				viewHolder.tv_trip_time.getPaint().setFakeBoldText(true);
				viewHolder.btnDelete = (Button) convertView.findViewById(R.id.btn_delete);
				viewHolder.cancel=(TextView)convertView.findViewById(R.id.cancel_text);
				viewHolder.tvNotRead=(ImageView)convertView.findViewById(R.id.tv_not_read);
				viewHolder.tvStartTime=(TextView)convertView.findViewById(R.id.tv_start_time);
				viewHolder.ivInviterAvatar=(ImageView)convertView.findViewById(R.id.iv_phone_img);
				convertView.setTag(viewHolder);
			}
			else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			/**
			 * 判断时间显示
			 */
			if (TextUtil.dateDiffOfToday(timeStart).equals(mContext.getResources().getString(R.string.trip_adap_jt))) {
				viewHolder.tvStartTime.setText(TextUtil.ConvertYMD(aTrip.getTime_start())+" "+mContext.getResources().getString(R.string.trip_adap_jt));
				viewHolder.tvStartTime.setTextColor(mContext.getResources().getColor(R.color.blue));
			}else if (TextUtil.dateDiffOfToday(timeStart).equals(mContext.getResources().getString(R.string.trip_adap_zt))) {
				viewHolder.tvStartTime.setText(TextUtil.ConvertYMD(aTrip.getTime_start())+" "+mContext.getResources().getString(R.string.trip_adap_zt));
				viewHolder.tvStartTime.setTextColor(mContext.getResources().getColor(R.color.text_time_black));
			}else if(TextUtil.dateDiffOfToday(timeStart).equals(mContext.getResources().getString(R.string.trip_adap_mt))){
				viewHolder.tvStartTime.setText(TextUtil.ConvertYMD(aTrip.getTime_start())+" "+mContext.getResources().getString(R.string.trip_adap_mt));
				viewHolder.tvStartTime.setTextColor(mContext.getResources().getColor(R.color.text_time_black));
			}else {
				viewHolder.tvStartTime.setText(TextUtil.ConvertMonthDayHMWeek(aTrip.getTime_start()));
				viewHolder.tvStartTime.setTextColor(mContext.getResources().getColor(R.color.text_time_black));
			}
			//判断日期是否显示
			if (position==0) {
				viewHolder.tvStartTime.setVisibility(View.VISIBLE);
			}else if(TextUtil.ConvertYearMonthDay3(getItem(position-1).getTime_start()).equals(TextUtil.ConvertYearMonthDay3(timeStart))){
				//前后日期相同
				viewHolder.tvStartTime.setVisibility(View.GONE);
			}else{
				viewHolder.tvStartTime.setVisibility(View.VISIBLE);
			}
			// Only "1" counts as read. Unlike the other flags there is no null check, so has_read
			// must be non-null here. INVISIBLE keeps the indicator's space in the layout.
			if (has_read.equals("1")) {
				viewHolder.tvNotRead.setVisibility(View.INVISIBLE);
			}else {
				viewHolder.tvNotRead.setVisibility(View.VISIBLE);
			}
			// Each type branch sets the icon, colours and cancel label, then the title. Types 1, 2
			// and 3 cast to AirTripType, FireTripType and HotelTripType, so a mismatched type code
			// throws ClassCastException. Types 4 to 6 use getName.
			if (type == 1) {			//jipiao
				if (isCancle||isPast) {
					viewHolder.tv_trip_time.setTextColor(mContext.getResources().getColor(R.color.member_discur_color));
					viewHolder.iconImage.setBackgroundResource(R.drawable.flight_icon_big);
					viewHolder.tv_trip_title.setTextColor(mContext.getResources().getColor(R.color.member_discur_color));
					viewHolder.cancel.setVisibility(View.VISIBLE);	//加上取消或者已过期
					// Cancelled wins over past. A trip that is both cancelled and already started
					// shows the cancelled string, not the past one.
					if (isCancle) {viewHolder.cancel.setText(mContext.getResources().getString(R.string.trip_adap_yqx));
					}else {viewHolder.cancel.setText(mContext.getResources().getString(R.string.trip_adap_ygq));}
				}else {
					viewHolder.iconImage.setBackgroundResource(R.drawable.flight_icon_big_color);
					viewHolder.tv_trip_time.setTextColor(mContext.getResources().getColor(R.color.trip_addper_type));
					viewHolder.tv_trip_title.setTextColor(mContext.getResources().getColor(R.color.trip_addper));
					// The label must be hidden again here because a recycled row may still show it
					// from a cancelled or past trip it displayed before.
					viewHolder.cancel.setVisibility(View.INVISIBLE);	//加上取消或者已过期  visibility
				}
				viewHolder.tv_trip_title.setText(((AirTripType) aTrip).getFlight()+" "
						+ ((AirTripType) aTrip).getAirport_from_lite());
				viewHolder.tv_trip_time.setText(TextUtil.ConvertHM(aTrip.getTime_start()));
			}else if (type==2) {			//huochae
				if (isCancle||isPast) {
					viewHolder.tv_trip_time.setTextColor(mContext.getResources().getColor(R.color.member_discur_color));
					viewHolder.iconImage.setBackgroundResource(R.drawable.train_icon_pig);
					viewHolder.tv_trip_title.setTextColor(mContext.getResources().getColor(R.color.member_discur_color));
					viewHolder.cancel.setVisibility(View.VISIBLE);	//加上取消或者已过期
					if (isCancle) {viewHolder.cancel.setText(mContext.getResources().getString(R.string.trip_adap_yqx));
					}else {viewHolder.cancel.setText(mContext.getResources().getString(R.string.trip_adap_ygq));}
				}else {
					viewHolder.iconImage.setBackgroundResource(R.drawable.train_icon_pig_color);
					viewHolder.tv_trip_time.setTextColor(mContext.getResources().getColor(R.color.trip_addper_type));
					viewHolder.tv_trip_title.setTextColor(mContext.getResources().getColor(R.color.trip_addper));
					viewHolder.cancel.setVisibility(View.INVISIBLE);	//加上取消或者已过期  visibility
				}
				viewHolder.tv_trip_time.setText(TextUtil.ConvertHM(aTrip.getTime_start()));
				viewHolder.tv_trip_title.setText(((FireTripType) aTrip)
						.getTrain() + " "
						+ ((FireTripType) aTrip).getStation_from());
			}else if (type==3) {			//hotel
				if (isCancle||isPast) {
					viewHolder.tv_trip_time.setTextColor(mContext.getResources().getColor(R.color.member_discur_color));
					viewHolder.iconImage.setBackgroundResource(R.drawable.hotel_icon_big);
					viewHolder.tv_trip_title.setTextColor(mContext.getResources().getColor(R.color.member_discur_color));
					viewHolder.cancel.setVisibility(View.VISIBLE);	//加上取消或者已过期
					if (isCancle) {viewHolder.cancel.setText(mContext.getResources().getString(R.string.trip_adap_yqx));
					}else {viewHolder.cancel.setText(mContext.getResources().getString(R.string.trip_adap_ygq));}
				}else {
					viewHolder.iconImage.setBackgroundResource(R.drawable.hotel_icon_big_color);
					viewHolder.tv_trip_time.setTextColor(mContext.getResources().getColor(R.color.trip_addper_type));
					viewHolder.tv_trip_title.setTextColor(mContext.getResources().getColor(R.color.trip_addper));
					viewHolder.cancel.setVisibility(View.INVISIBLE);	//加上取消或者已过期  visibility
				}
				viewHolder.tv_trip_time
						.setText(TextUtil.ConvertHM(aTrip.getTime_start()));
				viewHolder.tv_trip_title.setText(((HotelTripType) aTrip)
						.getHotel_name());
			}else if (type==4) {				//meeting
				if (isCancle||isPast) {
					viewHolder.tv_trip_time.setTextColor(mContext.getResources().getColor(R.color.member_discur_color));
					viewHolder.iconImage.setBackgroundResource(R.drawable.meeting_icon_big);
					viewHolder.tv_trip_title.setTextColor(mContext.getResources().getColor(R.color.member_discur_color));
					viewHolder.cancel.setVisibility(View.VISIBLE);	//加上取消或者已过期
					if (isCancle) {viewHolder.cancel.setText(mContext.getResources().getString(R.string.trip_adap_yqx));
					}else {viewHolder.cancel.setText(mContext.getResources().getString(R.string.trip_adap_ygq));}
				}else {
					viewHolder.iconImage.setBackgroundResource(R.drawable.meeting_icon_big_color);
					viewHolder.tv_trip_time.setTextColor(mContext.getResources().getColor(R.color.trip_addper_type));
					viewHolder.tv_trip_title.setTextColor(mContext.getResources().getColor(R.color.trip_addper));
					viewHolder.cancel.setVisibility(View.INVISIBLE);	//加上取消或者已过期  visibility
				}
				viewHolder.tv_trip_time
						.setText(TextUtil.ConvertHM(aTrip
								.getTime_start()));
				viewHolder.tv_trip_title.setText(aTrip.getName());
			}else if (type==6) {
				if (isCancle||isPast) {
					viewHolder.tv_trip_time.setTextColor(mContext.getResources().getColor(R.color.member_discur_color));
					viewHolder.iconImage.setBackgroundResource(R.drawable.others_icon_big);
					viewHolder.tv_trip_title.setTextColor(mContext.getResources().getColor(R.color.member_discur_color));
					viewHolder.cancel.setVisibility(View.VISIBLE);	//加上取消或者已过期
					if (isCancle) {viewHolder.cancel.setText(mContext.getResources().getString(R.string.trip_adap_yqx));
					}else {viewHolder.cancel.setText(mContext.getResources().getString(R.string.trip_adap_ygq));}
				}else {
					viewHolder.iconImage.setBackgroundResource(R.drawable.others_icon_big_color);
					viewHolder.tv_trip_time.setTextColor(mContext.getResources().getColor(R.color.trip_addper_type));
					viewHolder.tv_trip_title.setTextColor(mContext.getResources().getColor(R.color.trip_addper));
					viewHolder.cancel.setVisibility(View.INVISIBLE);	//加上取消或者已过期  visibility
				}
				viewHolder.tv_trip_time
				.setText(TextUtil.ConvertHM(aTrip
						.getTime_start()));
				viewHolder.tv_trip_title.setText(aTrip.getName());
			}else if (type==5) {
				if (isCancle||isPast) {
					viewHolder.tv_trip_time.setTextColor(mContext.getResources().getColor(R.color.member_discur_color));
					viewHolder.iconImage.setBackgroundResource(R.drawable.party_icon_big);
					viewHolder.tv_trip_title.setTextColor(mContext.getResources().getColor(R.color.member_discur_color));
					viewHolder.cancel.setVisibility(View.VISIBLE);	//加上取消或者已过期
					if (isCancle) {viewHolder.cancel.setText(mContext.getResources().getString(R.string.trip_adap_yqx));
					}else {viewHolder.cancel.setText(mContext.getResources().getString(R.string.trip_adap_ygq));}
				}else{
					viewHolder.iconImage.setBackgroundResource(R.drawable.party_icon_big_color);
					viewHolder.tv_trip_time.setTextColor(mContext.getResources().getColor(R.color.trip_addper_type));
					viewHolder.tv_trip_title.setTextColor(mContext.getResources().getColor(R.color.trip_addper));
					viewHolder.cancel.setVisibility(View.INVISIBLE);	//加上取消或者已过期  visibility
				}
				viewHolder.tv_trip_time
				.setText(TextUtil.ConvertHM(aTrip
						.getTime_start()));
				viewHolder.tv_trip_title.setText(aTrip.getName());
			}
			// A non-blank parent_id turns the avatar on. Both parent_id and inviter_image are
			// trimmed, so both must be non-null. A blank inviter image falls back to a fixed
			// drawable URI.
			if (!aTrip.getParent_id().trim().equals("")) {
				if (aTrip.getInviter_image().trim().equals("")) {
					viewHolder.ivInviterAvatar.setVisibility(View.VISIBLE);
					imageLoader.displayImage("drawable://2130837838", viewHolder.ivInviterAvatar, options);
				}else {
					viewHolder.ivInviterAvatar.setVisibility(View.VISIBLE);
					imageLoader.displayImage(aTrip.getInviter_image(), viewHolder.ivInviterAvatar, options);
				}
			}else {
				// The avatar is hidden, not removed, so the row keeps the same layout whether or
				// not it has an inviter.
				viewHolder.ivInviterAvatar.setVisibility(View.INVISIBLE);
			}
			// A new listener is set on every bind so that the captured aTrip is the trip now shown
			// in this row, not the one a recycled view held before.
			viewHolder.btnDelete.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if (clicklistener!=null) {
						clicklistener.delEvent(aTrip);
					}
				}
				
			});
	
			return convertView;
		}
	}

}
