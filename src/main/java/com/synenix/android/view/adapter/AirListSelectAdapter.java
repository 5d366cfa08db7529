/*
 * Binds a list of flight records, each a string map, into rows that show flight number, airline,
 * endpoints, times and a logo loaded through the supplied ImageLoader. Each row has an add button,
 * and a tap reports the row position to the ICallListener given at construction, so the caller
 * decides what adding does. Rows are recycled through a ViewHolder kept as the view tag. Section
 * lookup scans the same maps by their "first_alphalet" value.
 */
package com.synenix.android.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.synenix.android.R;
import com.synenix.android.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class AirListSelectAdapter extends BaseAdapter implements
		SectionIndexer {
	private Context mContext;
	private ArrayList<HashMap<String, String>> mdata;
	ImageLoader imageLoader;
	/**
	 * Receives the row position when a row's add button is tapped; it is called without a null
	 * check, so one must be supplied.
	 */
	private ICallListener listener;
	DisplayImageOptions options;

	public interface ICallListener {
		public void addFlight(int position);
	}

	public AirListSelectAdapter(Context mContext, ImageLoader imageLoader,
			ArrayList<HashMap<String, String>> data, ICallListener listener) {
		super();
		this.mContext = mContext;
		this.mdata = data;
		this.listener = listener;
		this.imageLoader=imageLoader;
		// Empty or failed logo URLs show the failure drawable. Resetting the view before loading
		// keeps a recycled row from showing the previous flight's logo while the new one loads,
		// and RGB_565 uses two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.url_image_failed)
				.showImageOnFail(R.drawable.url_image_failed)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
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
		// The id is just the position, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final HashMap<String, String> flight = mdata.get(position);
		ViewHolder viewHolder;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// child views are looked up once and cached in the holder tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.add_air_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_air_style = (TextView) convertView
					.findViewById(R.id.tv_air_style);
			viewHolder.tv_air_company = (TextView) convertView
					.findViewById(R.id.tv_air_company);
			viewHolder.tv_icon = (ImageView) convertView
					.findViewById(R.id.tv_air_icon);
			viewHolder.tv_from_place = (TextView) convertView
					.findViewById(R.id.tv_from_place);
			viewHolder.tv_to_place = (TextView) convertView
					.findViewById(R.id.tv_to_place);
			viewHolder.tv_from_time = (TextView) convertView
					.findViewById(R.id.tv_from_time);
			viewHolder.tv_to_time = (TextView) convertView
					.findViewById(R.id.tv_to_time);
			viewHolder.btn_add = (Button) convertView.findViewById(R.id.btn_add);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every field comes from a fixed map key; a missing key passes null to the view.
		imageLoader.displayImage(mdata.get(position).get("logo"),
				viewHolder.tv_icon, options);
		viewHolder.tv_air_style.setText(flight.get("detail_flight_number"));
		viewHolder.tv_air_company.setText(flight.get("company_name"));
		viewHolder.tv_from_place.setText(flight.get("address_from"));
		viewHolder.tv_to_place.setText(flight.get("address_to"));
		viewHolder.tv_from_place.setText(flight.get("address_from"));
		viewHolder.tv_to_place.setText(flight.get("address_to"));
		
		// Start and end times pass through TextUtil.ConvertHM before they are shown.
		viewHolder.tv_from_time.setText(TextUtil.ConvertHM(flight
				.get("detail_start_time")));
		viewHolder.tv_to_time.setText(TextUtil.ConvertHM(flight
				.get("detail_end_time")));
		// The listener is replaced on every bind, so a recycled row reports its current position
		// rather than the position it was first created for.
		viewHolder.btn_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.addFlight(position);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		TextView tv_air_style;
		TextView tv_air_company;
		TextView tv_from_place;
		TextView tv_to_place;
		TextView tv_from_time;
		TextView tv_to_time;
		ImageView tv_icon;
		Button btn_add;
	}

	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < mdata.size(); i++) {
			String l = mdata.get(i).get("first_alphalet");
			char firstChar = l.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {

		return 0;
	}

	@Override
	public Object[] getSections() {

		return null;
	}
}
