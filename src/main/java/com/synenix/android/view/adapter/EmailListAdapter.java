/*
 * Binds email-address maps into swipeable rows, showing the address, a bound or unbound marker and
 * a delete button. A tap on delete reports the position to the optional ItemListener set through
 * setItemlistener and then animates the swiped row closed. The parent must be a SwipeListView,
 * since each bind hands the row to that list's recycle method.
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
import com.synenix.android.view.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;

public class EmailListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<HashMap<String, String>> mdata;
	/**
	 * Optional; while it is null, a delete tap only closes the row.
	 */
	private ItemListener listener;
	SwipeListView swipeListView;

	public void setItemlistener(ItemListener listener) {
		this.listener = listener;
	}

	public EmailListAdapter(Context mContext,
			ArrayList<HashMap<String, String>> data,
			SwipeListView swipeListView) {
		super();
		this.mContext = mContext;
		this.mdata = data;
		this.swipeListView = swipeListView;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.email_child, null);
			viewHolder = new ViewHolder();
			viewHolder.tvBindState = (TextView) convertView
					.findViewById(R.id.tv_bind_state);
			viewHolder.tvEmailName = (TextView) convertView
					.findViewById(R.id.tv_email_name);
			viewHolder.tvEmailEdit = (TextView) convertView
					.findViewById(R.id.tv_email_edit);
			viewHolder.btnDelete = (Button) convertView
					.findViewById(R.id.btn_delete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> aEmail = mdata.get(position);
		// A "type" of "0" marks an unbound address: the unbound marker shows and the edit label
		// stays visible. Any other value shows the bound marker and hides the edit label while
		// keeping its space. Each entry needs a "type" value, or equals is called on null.
		if (aEmail.get("type").equals("0")) {
			viewHolder.tvBindState
					.setBackgroundResource(R.drawable.email_not_bind_email);
			viewHolder.tvEmailEdit.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tvBindState
					.setBackgroundResource(R.drawable.email_bind_email);
			viewHolder.tvEmailEdit.setVisibility(View.INVISIBLE);
		}

		// After the address is set, the parent is cast to SwipeListView and given the row and
		// position; any other parent type throws ClassCastException.
		viewHolder.tvEmailName.setText(aEmail.get("email"));

		((SwipeListView) parent).recycle(convertView, position);

		// Rebinding on every call keeps the captured position current for recycled rows. Closing
		// goes through the swipeListView field set at construction, not through the parent.
		viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.unbind( position);
				swipeListView.closeAnimate(position);

			}
		});

		return convertView;
	}

	static class ViewHolder {
		TextView tvBindState;
		TextView tvEmailName;
		TextView tvEmailEdit;
		Button btnDelete;
	}

	public interface ItemListener {
		public void unbind(int position);
	}
}
