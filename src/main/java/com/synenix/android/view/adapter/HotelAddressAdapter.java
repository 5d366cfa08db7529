/*
 * Binds Hotel items to hotel_address_row views by name and address, reusing each inflated row's
 * views through a ViewHolder kept in the view tag. The add button is the only part that calls out
 * of the adapter. Its tap passes the row's position to the ICallListener given at construction.
 */
package com.synenix.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.synenix.android.R;
import com.synenix.android.data.Hotel;

import java.util.ArrayList;

/**
 * Adapter for hotel search results. Each row shows the hotel's name and address and an add button
 * that reports the row through {@link ICallListener#addHotel(int)}; a tap elsewhere on the row
 * stays with the list's own item click.
 */
public class HotelAddressAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Hotel> mdata;
	private ICallListener callListener;

	public HotelAddressAdapter(Context mContext, ArrayList<Hotel> data, ICallListener callListener) {
		super();
		this.mContext = mContext;
		this.mdata = data;
		this.callListener = callListener;
	}

	@Override
	public int getCount() {
		return mdata.size();
	}

	@Override
	public Hotel getItem(int position) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.hotel_address_row, null);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.hotel_row_name);
			viewHolder.address = (TextView) convertView.findViewById(R.id.hotel_row_address);
			viewHolder.btnAdd = (Button) convertView.findViewById(R.id.hotel_row_add);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Hotel hotel = mdata.get(position);
		viewHolder.name.setText(hotel.getName());
		viewHolder.address.setText(hotel.getAddresss());
		// A fresh listener is set on every bind, so a recycled row reports the position it now
		// shows, not the one it was inflated for.
		viewHolder.btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener the tap does nothing.
				if (callListener != null)
					callListener.addHotel(position);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView address;
		Button btnAdd;
	}

	/**
	 * The position indexes the same list the adapter binds, so getItem(position) gives the hotel.
	 */
	public interface ICallListener {
		public void addHotel(int position);
	}
}
