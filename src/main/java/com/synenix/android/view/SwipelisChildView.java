/*
 * Adds a pinned section header on top of a SwipeListView. The header view is measured and laid out
 * along with the list but never added as a child; dispatchDraw paints it after the rows.
 * configureHeaderView asks the wrapped adapter, if it implements HeaderAdapter, for the state at
 * the first visible position, then fills in and places the header. Layout calls it, and scrolling
 * code can call it too. The header is drawn only after isTripList(true).
 */
package com.synenix.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

/**
 * A SwipeListView that keeps the day header of the top row pinned over the list. The adapter
 * says per position whether the header is gone, shown, or pushed up by the next day's row.
 */
public class SwipelisChildView extends SwipeListView {

	public interface HeaderAdapter {
		public static final int PINNED_HEADER_GONE = 0;
		public static final int PINNED_HEADER_VISIBLE = 1;
		public static final int PINNED_HEADER_PUSHED_UP = 2;

		int getHeaderState(int position);

		void configureHeader(View header, int position);
	}

	private View headerView;
	private boolean headerVisible;
	private int headerWidth;
	private int headerHeight;
	private boolean tripList;

	public SwipelisChildView(Context context) {
		super(context);
	}

	public SwipelisChildView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipelisChildView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		headerView = view;
		if (headerView != null)
			setFadingEdgeLength(0);
		requestLayout();
	}

	/** Dragging a row far past its open place asks the listener to delete it. */
	public void setIsDelete(boolean isDelete) {
		getTouchListener().deleteEnabled = isDelete;
	}

	/** The pinned header is drawn only for the trip list. */
	public void isTripList(boolean tripList) {
		this.tripList = tripList;
		invalidate();
	}

	private HeaderAdapter headerAdapter() {
		ListAdapter adapter = getAdapter();
		// ListView wraps the adapter when it has header or footer views, so the wrapped adapter is
		// the one checked for HeaderAdapter.
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		return adapter instanceof HeaderAdapter ? (HeaderAdapter) adapter : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			// measureChild sizes the header with the list's own specs and padding.
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = headerView.getMeasuredWidth();
			headerHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView != null) {
			headerView.layout(0, 0, headerWidth, headerHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/** Places the pinned header for the given first visible list position. */
	public void configureHeaderView(int position) {
		HeaderAdapter adapter = headerAdapter();
		if (headerView == null || adapter == null)
			return;
		// Converts a list position to the adapter position that getHeaderState and configureHeader
		// index by.
		position -= getHeaderViewsCount();
		switch (adapter.getHeaderState(position)) {
			case HeaderAdapter.PINNED_HEADER_VISIBLE:
				adapter.configureHeader(headerView, position);
				if (headerView.getTop() != 0)
					headerView.layout(0, 0, headerWidth, headerHeight);
				headerVisible = true;
				break;
			case HeaderAdapter.PINNED_HEADER_PUSHED_UP:
				View first = getChildAt(0);
				if (first == null)
					break;
				int bottom = first.getBottom();
				// When the first row's bottom rises above the header height, the header moves up
				// by the difference. With height 40 and bottom 25 it goes to y = -15; otherwise it
				// stays at 0.
				int y = bottom < headerHeight ? bottom - headerHeight : 0;
				adapter.configureHeader(headerView, position);
				// The header is laid out again only when its top changes.
				if (headerView.getTop() != y)
					headerView.layout(0, y, headerWidth, headerHeight + y);
				headerVisible = true;
				break;
			default:
				headerVisible = false;
				break;
		}
		// Redraws so dispatchDraw shows or hides the header.
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (tripList && headerVisible && headerView != null)
			drawChild(canvas, headerView, getDrawingTime());
	}
}
