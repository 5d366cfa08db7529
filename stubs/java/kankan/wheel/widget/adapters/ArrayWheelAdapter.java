/*
 * Replacement doing the real work: wheel items are the elements
 * of an array, shown by their text.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		if (index < 0 || index >= items.length) {
			return null;
		}
		T item = items[index];
		return item instanceof CharSequence ? (CharSequence) item : item.toString();
	}
}
