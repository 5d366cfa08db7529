/*
 * Replacement doing the real work: a wheel adapter showing each
 * item as a centred one-line TextView. getItem builds (or reuses) the TextView, sets its text
 * from getItemText and then calls configureTextView, which subclasses override to style it.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	public static final int DEFAULT_TEXT_COLOR = 0xFF101010;
	public static final int DEFAULT_TEXT_SIZE = 24;
	/** Space above and below the text of a row, in dp. */
	private static final int ITEM_PADDING = 8;

	protected Context context;
	private int textSize = DEFAULT_TEXT_SIZE;
	private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	/** Text size in sp. */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/** The text of the item at index, or null outside the items. */
	protected abstract CharSequence getItemText(int index);

	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		TextView view = convertView instanceof TextView ? (TextView) convertView
				: new TextView(context);
		view.setText(getItemText(index));
		configureTextView(view);
		return view;
	}

	public View getEmptyItem(View convertView, ViewGroup parent) {
		return null;
	}

	protected void configureTextView(TextView view) {
		int padding = (int) (ITEM_PADDING * context.getResources().getDisplayMetrics().density);
		view.setTextColor(DEFAULT_TEXT_COLOR);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(textSize);
		view.setLines(1);
		view.setPadding(0, padding, 0, padding);
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	/** Tells the wheels showing this adapter that its items changed. */
	protected void notifyDataChangedEvent() {
		for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers)) {
			observer.onChanged();
		}
	}
}
