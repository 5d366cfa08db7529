/*
 * Replacement doing the real work: a small vertical wheel
 * picker. It shows VISIBLE_ITEMS rows around the current item, laid out from the adapter's item
 * views, over a highlight band on the centre row. A vertical drag scrolls it row by row and on
 * release it settles on the row in the centre. Every change of the current item is reported to
 * the changing listeners with the old and the new index.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends ViewGroup {
	/** Rows shown at once; the current item is the middle one. */
	private static final int VISIBLE_ITEMS = 5;
	/** Row height in dp while there are no items to measure. */
	private static final int DEFAULT_ITEM_HEIGHT = 40;

	private WheelViewAdapter viewAdapter;
	private int currentItem;
	/** Index of the first row view (one row above the topmost visible one). */
	private int firstItem;
	private int itemHeight;
	/** How far a drag has moved the rows down from their place, in pixels. */
	private int scrollingOffset;
	private float lastTouchY;
	private final Paint bandPaint = new Paint();
	private final Paint linePaint = new Paint();
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			buildItems();
		}

		@Override
		public void onInvalidated() {
			buildItems();
		}
	};

	public WheelView(Context context) {
		super(context);
		init();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		bandPaint.setColor(0x1A000000);
		linePaint.setColor(0xFFCCCCCC);
		linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		if (this.viewAdapter != null) {
			this.viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		this.viewAdapter = viewAdapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		buildItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Moves to index, kept within the items. The wheel goes straight there whether animated or
	 * not.
	 */
	public void setCurrentItem(int index, boolean animated) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		if (index != currentItem) {
			scrollingOffset = 0;
			scrollTo(0, 0);
			changeCurrentItem(index);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private void changeCurrentItem(int index) {
		int old = currentItem;
		currentItem = index;
		buildItems();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	/** Rebuilds the row views from the adapter around the current item. */
	private void buildItems() {
		removeAllViews();
		if (viewAdapter == null) {
			return;
		}
		int half = VISIBLE_ITEMS / 2 + 1;
		firstItem = currentItem - half;
		for (int i = firstItem; i <= currentItem + half; i++) {
			View view;
			if (i >= 0 && i < viewAdapter.getItemsCount()) {
				view = viewAdapter.getItem(i, null, this);
			} else {
				view = viewAdapter.getEmptyItem(null, this);
			}
			addView(view != null ? view : new View(getContext()));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		int widthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? widthMeasureSpec
				: MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - hPadding), MeasureSpec.AT_MOST);
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int maxWidth = 0;
		itemHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(widthSpec, heightSpec);
			maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
			itemHeight = Math.max(itemHeight, child.getMeasuredHeight());
		}
		if (itemHeight == 0) {
			itemHeight = (int) (DEFAULT_ITEM_HEIGHT * getResources().getDisplayMetrics().density);
		}
		int width = resolveSize(maxWidth + hPadding, widthMeasureSpec);
		int height = resolveSize(itemHeight * VISIBLE_ITEMS + vPadding, heightMeasureSpec);
		// Every row fills the width and has the height of the tallest.
		int rowWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width - hPadding), MeasureSpec.EXACTLY);
		int rowHeightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(rowWidthSpec, rowHeightSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int right = r - l - getPaddingRight();
		int top = getCenterTop() - (currentItem - firstItem) * itemHeight;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(left, top, right, top + itemHeight);
			top += itemHeight;
		}
	}

	/** Top of the centre row when the wheel is at rest. */
	private int getCenterTop() {
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - itemHeight) / 2;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The canvas is shifted by the drag; the band stays put.
		int top = getCenterTop() + getScrollY();
		canvas.drawRect(0, top, getWidth(), top + itemHeight, bandPaint);
		super.dispatchDraw(canvas);
		canvas.drawLine(0, top, getWidth(), top, linePaint);
		canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int delta = (int) (event.getY() - lastTouchY);
			lastTouchY += delta;
			doScroll(delta);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The row nearest the centre is already the current one.
			scrollingOffset = 0;
			scrollTo(0, 0);
			break;
		}
		return true;
	}

	/** Moves the rows by delta pixels, taking the next item each time half a row has passed. */
	private void doScroll(int delta) {
		int count = viewAdapter.getItemsCount();
		if (count == 0 || itemHeight == 0) {
			return;
		}
		scrollingOffset += delta;
		int item = currentItem;
		while (scrollingOffset > itemHeight / 2 && item > 0) {
			item--;
			scrollingOffset -= itemHeight;
		}
		while (scrollingOffset < -itemHeight / 2 && item < count - 1) {
			item++;
			scrollingOffset += itemHeight;
		}
		// No scrolling past the first or the last item.
		if ((item <= 0 && scrollingOffset > 0) || (item >= count - 1 && scrollingOffset < 0)) {
			scrollingOffset = 0;
		}
		if (item != currentItem) {
			changeCurrentItem(item);
		}
		scrollTo(0, -scrollingOffset);
	}
}
