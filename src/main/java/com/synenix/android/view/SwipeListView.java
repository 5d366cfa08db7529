/*
 * Extends ListView so rows can be swiped, handing each touch first to a SwipeListViewTouchListener
 * that owns the open-row state and the animations. This class wires that helper to the list's own
 * events: the data observer clears open rows when the adapter changes, a private scroll listener
 * fires the first and last item callbacks, and setItemChecked turns checked-count changes into
 * choice callbacks. The setters here write straight into the helper's package fields, so they take
 * effect from the next gesture.
 */
package com.synenix.android.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows slide sideways. Each row holds a back view (id swipe_back) under a
 * front view (id swipe_front); a horizontal swipe moves the front to reveal the back, a tap on
 * the front is reported through {@link SwipeListViewListener#onClickFrontView(int)}. Adapters
 * call {@link #recycle(View, int)} from getView so a reused row shows its own position's state.
 * Positions given to and reported by this class are adapter positions (header views excluded).
 */
public class SwipeListView extends ListView {

	/** Returned by onChangeSwipeMode to keep the list's own mode for the row. */
	public static final int SWIPE_MODE_DEFAULT = 0;
	public static final int SWIPE_MODE_BOTH = 1;
	public static final int SWIPE_MODE_RIGHT = 2;
	public static final int SWIPE_MODE_LEFT = 3;

	/** The only swipe action: the front slides to reveal the back. */
	public static final int SWIPE_ACTION_REVEAL = 0;

	/**
	 * This is package-visible so the touch listener reads the current listener on every callback
	 * instead of keeping its own copy.
	 */
	SwipeListViewListener swipeListViewListener;
	private SwipeListViewTouchListener touchListener;
	private boolean measureAll = false;
	private OnScrollListener userScrollListener;
	/**
	 * It starts true so the first onScroll at the top reports nothing; only a later return to the
	 * top calls onFirstListItem.
	 */
	private boolean atFirst = true;
	private boolean atLast = false;
	/**
	 * The adapter is kept so the observer can be unregistered from it when a different adapter is
	 * set.
	 */
	private ListAdapter observedAdapter;
	/**
	 * Set once the list has been sent its cancel for this gesture, so the cancel goes only once.
	 * It is cleared on every ACTION_DOWN.
	 */
	private boolean superCancelled;

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Positions may have moved, so no row stays open.
			touchListener.resetItems();
			if (swipeListViewListener != null)
				swipeListViewListener.onListChanged();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public SwipeListView(Context context) {
		super(context);
		init();
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		touchListener = new SwipeListViewTouchListener(this);
		// The list keeps this listener for itself. setOnScrollListener below only stores the
		// caller's listener, which is then called first from here.
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (userScrollListener != null)
					userScrollListener.onScrollStateChanged(view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (userScrollListener != null)
					userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
							totalItemCount);
				boolean first = firstVisibleItem == 0;
				// An empty list is never at its last item. Edge callbacks fire only on the step
				// into an edge: with 15 items, first visible 10 and 5 visible, onLastListItem
				// fires once, not on each later scroll event there.
				boolean last = totalItemCount > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount;
				if (swipeListViewListener != null) {
					if (first && !atFirst)
						swipeListViewListener.onFirstListItem();
					if (last && !atLast)
						swipeListViewListener.onLastListItem();
				}
				atFirst = first;
				atLast = last;
			}
		});
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		userScrollListener = l;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (observedAdapter != null)
			observedAdapter.unregisterDataSetObserver(dataObserver);
		// super.setAdapter may wrap the adapter for headers or footers, but the observer is
		// registered on the caller's adapter.
		super.setAdapter(adapter);
		observedAdapter = adapter;
		// Open positions referred to the old data.
		touchListener.resetItems();
		if (adapter != null)
			adapter.registerDataSetObserver(dataObserver);
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		swipeListViewListener = listener;
	}

	public SwipeListViewTouchListener getTouchListener() {
		return touchListener;
	}

	/** Mode for every row: SWIPE_MODE_BOTH (the default), SWIPE_MODE_RIGHT or SWIPE_MODE_LEFT. */
	public void setSwipeMode(int swipeMode) {
		touchListener.swipeMode = swipeMode;
	}

	/** Width of the front still showing when a row is open to the left. */
	public void setOffsetLeft(float offsetLeft) {
		touchListener.offsetLeft = offsetLeft;
	}

	/**
	 * When true the list takes the full height of all its rows, for use inside a scroll view.
	 */
	public void setMeasure(boolean measureAll) {
		this.measureAll = measureAll;
		requestLayout();
	}

	/** Called by adapters from getView with the row they return. */
	public void recycle(View convertView, int position) {
		touchListener.recycle(convertView, position);
	}

	public void closeAnimate(int position) {
		touchListener.closeAnimate(position);
	}

	public void closeOpenedItems() {
		touchListener.closeOpenedItems();
	}

	@Override
	public void setItemChecked(int position, boolean value) {
		// Comparing counts skips the callbacks when the call changes nothing, such as checking a
		// row that is already checked. Going from 0 to 1 gives onChoiceStarted then
		// onChoiceChanged. Going from 1 to 0 gives onChoiceChanged then onChoiceEnded.
		int before = getCheckedItemCount();
		super.setItemChecked(position, value);
		int after = getCheckedItemCount();
		if (swipeListViewListener == null || before == after)
			return;
		if (before == 0)
			swipeListViewListener.onChoiceStarted();
		// Headers are subtracted so the listener gets an adapter position.
		swipeListViewListener.onChoiceChanged(position - getHeaderViewsCount(), value);
		if (after == 0)
			swipeListViewListener.onChoiceEnded();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (measureAll) {
			// AT_MOST with a huge size lets ListView measure every row and take their total
			// height. The shift keeps the value within the size bits a MeasureSpec can hold.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
					MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			superCancelled = false;
		// Once the helper claims a horizontal drag, intercepting takes the gesture from the row's
		// children, so later moves arrive at onTouchEvent.
		if (isEnabled() && touchListener.onTouch(ev))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			superCancelled = false;
		if (isEnabled() && touchListener.onTouch(ev)) {
			if (!superCancelled) {
				// The list itself must not scroll or press a row while a row slides.
				superCancelled = true;
				// A copy of the current event, turned into ACTION_CANCEL, clears ListView's
				// pressed row and scroll tracking. The copy comes from obtain's pool and is
				// recycled after use.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Tells an enclosing ViewPager that a drag over a swipeable row belongs to the row.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		// canSwipe answers for the row under the most recent ACTION_DOWN, using that row's mode
		// and open state.
		return touchListener.canSwipe(direction) || super.canScrollHorizontally(direction);
	}
}
