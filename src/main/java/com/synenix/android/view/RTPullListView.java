/*
 * Builds its pull header as a TextView added as the first, unselectable header row, and shows or
 * hides it by changing its top padding rather than its visibility. onTouchEvent drives a small
 * state machine: DONE goes to PULL_TO_REFRESH or RELEASE_TO_REFRESH while the user drags, then to
 * REFRESHING on release, where it stays until the owner calls onRefreshComplete. The list also
 * listens to its own scroll state to report when the last row is reached.
 */
package com.synenix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.synenix.android.R;

/**
 * A ListView that refreshes when pulled down from its top and released past the header's
 * height, and that reports when the user scrolls to its last row.
 */
public class RTPullListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface ScrollToBottomListener {
		public void toBottom();
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** The header follows the finger at half its speed. */
	private static final int RATIO = 2;

	private TextView headView;
	private int headHeight;
	/**
	 * Vertical padding in px (15 dp) kept above and below the text; setHeadTop adds its offset on
	 * top of this.
	 */
	private int pad;
	private int state = DONE;
	/**
	 * Set while a pull may run, that is while the first row is at the top; startY marks where the
	 * pull began.
	 */
	private boolean tracking;
	private float startY;
	private OnRefreshListener refreshListener;
	private ScrollToBottomListener bottomListener;

	public RTPullListView(Context context) {
		super(context);
		init(context);
	}

	public RTPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headView = new TextView(context);
		headView.setGravity(Gravity.CENTER);
		pad = (int) (15 * context.getResources().getDisplayMetrics().density);
		headView.setPadding(0, pad, 0, pad);
		headView.setText(R.string.rt_pull_to_refresh);
		// Measured once with no limits to learn the header's natural height before it is laid out.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		// The negative top padding moves the text up by a whole header height, out of sight above
		// the list.
		setHeadTop(-headHeight);
		// Not selectable, so list selection and clicks skip the header.
		addHeaderView(headView, null, false);
		// The list is its own scroll listener, so a caller's later setOnScrollListener would stop
		// the bottom reports.
		setOnScrollListener(this);
	}

	/** top is 0 for the whole header showing, -headHeight for none of it. */
	private void setHeadTop(int top) {
		headView.setPadding(0, top + pad, 0, pad);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setScrollToBottomListener(ScrollToBottomListener bottomListener) {
		this.bottomListener = bottomListener;
	}

	/** Hides the header once the refresh the list asked for has finished. */
	public void onRefreshComplete() {
		state = DONE;
		headView.setText(R.string.rt_pull_to_refresh);
		setHeadTop(-headHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				tracking = getFirstVisiblePosition() == 0;
				startY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// While refreshing, moves scroll the list normally and the header stays fully
				// shown.
				if (state == REFRESHING)
					break;
				// A drag that began lower down starts a pull only once the list reaches its top,
				// measured from that point.
				if (!tracking && getFirstVisiblePosition() == 0) {
					tracking = true;
					startY = ev.getY();
				}
				if (!tracking)
					break;
				// With RATIO 2, a 60 px header needs 120 px of finger travel before a release will
				// refresh.
				int pulled = (int) ((ev.getY() - startY) / RATIO);
				if (pulled <= 0) {
					// Pushing back above the starting point hides the header again.
					if (state != DONE)
						onRefreshComplete();
					break;
				}
				state = pulled >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
				headView.setText(state == RELEASE_TO_REFRESH ? R.string.rt_release_to_refresh
						: R.string.rt_pull_to_refresh);
				setHeadTop(pulled - headHeight);
				// Keeps the first row pinned at the top while the header grows.
				setSelection(0);
				// The move is consumed so the list does not also scroll.
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				tracking = false;
				if (state == RELEASE_TO_REFRESH) {
					state = REFRESHING;
					headView.setText(R.string.rt_refreshing);
					setHeadTop(0);
					// With no listener the header is hidden at once, so the list never stays stuck
					// in REFRESHING.
					if (refreshListener != null)
						refreshListener.onRefresh();
					else
						onRefreshComplete();
				} else if (state == PULL_TO_REFRESH) {
					onRefreshComplete();
				}
				break;
		}
		// DOWN, UP and moves that are not pulls still reach ListView, for clicks and ordinary
		// scrolling.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires only when scrolling stops on the last row while the first row is off screen, so a
		// list that fits on one screen never reports; getCount includes the header.
		if (scrollState == SCROLL_STATE_IDLE && bottomListener != null && getCount() > 0
				&& getLastVisiblePosition() == getCount() - 1 && getFirstVisiblePosition() > 0)
			bottomListener.toBottom();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}
