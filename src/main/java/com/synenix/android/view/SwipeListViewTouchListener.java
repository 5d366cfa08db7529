/*
 * Runs one gesture at a time as a small state machine over the MotionEvents that SwipeListView
 * passes in from both its intercept and touch handlers. ACTION_DOWN picks the row under the finger
 * and its mode. ACTION_MOVE first decides between a vertical scroll and a horizontal slide, then
 * moves the front view. ACTION_UP or CANCEL settles the row through animate. Open rows live in two
 * SparseBooleanArrays keyed by adapter position: opened says a row is open, and openedRight says
 * on which side. recycle reapplies that state to reused rows, and the close methods clear it.
 */
package com.synenix.android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

import com.synenix.android.R;

/**
 * Touch half of {@link SwipeListView}: follows a horizontal drag on one row, slides its front
 * view, and settles the row open or closed. Keeps which rows are open, by adapter position.
 */
public class SwipeListViewTouchListener {

	private final SwipeListView swipeListView;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final long animationTime;

	/**
	 * Set by SwipeListView.setSwipeMode and used whenever the listener returns SWIPE_MODE_DEFAULT
	 * for a row.
	 */
	int swipeMode = SwipeListView.SWIPE_MODE_BOTH;
	float offsetLeft = 0;
	/** When set, dragging a row far past its open place asks the listener to delete it. */
	boolean deleteEnabled = false;

	/**
	 * A position is a key here only while its row is open, and a missing key reads false.
	 * openedRight means something only for keys present in opened.
	 */
	private final SparseBooleanArray opened = new SparseBooleanArray();
	private final SparseBooleanArray openedRight = new SparseBooleanArray();

	/**
	 * Stays INVALID_POSITION when the gesture began off a row.
	 */
	private int downPosition = AdapterView.INVALID_POSITION;
	private float downX;
	private float downY;
	private View frontView;
	private View backView;
	private int rowMode;
	private boolean swiping;
	private boolean vertical;
	private VelocityTracker velocityTracker;

	SwipeListViewTouchListener(SwipeListView swipeListView) {
		this.swipeListView = swipeListView;
		ViewConfiguration vc = ViewConfiguration.get(swipeListView.getContext());
		touchSlop = vc.getScaledTouchSlop();
		// Four times the system minimum, so only a quick flick overrides the halfway rule on
		// release.
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
		animationTime = swipeListView.getContext().getResources()
				.getInteger(android.R.integer.config_shortAnimTime);
	}

	private SwipeListViewListener listener() {
		return swipeListView.swipeListViewListener;
	}

	private float leftDistance() {
		// A row open to the left moves its front by the list width minus offsetLeft, so offsetLeft
		// of it stays visible. With width 720 and offsetLeft 200 that is 520. The clamp at 0 keeps
		// a large offset from pushing the front the other way.
		return Math.max(0, swipeListView.getWidth() - offsetLeft);
	}

	private float rightDistance() {
		return swipeListView.getWidth();
	}

	/**
	 * Converts an adapter position to a child index by adding headers and subtracting the first
	 * visible list position. It returns null when the row is off screen.
	 */
	private View childFor(int position) {
		return swipeListView.getChildAt(position + swipeListView.getHeaderViewsCount()
				- swipeListView.getFirstVisiblePosition());
	}

	/** Whether a drag by dx (positive to the right) may move the touched row. */
	private boolean canMove(float dx) {
		if (frontView == null || backView == null)
			return false;
		// An open row may move either way, whatever its mode, so it can always be closed.
		if (opened.get(downPosition))
			return true;
		if (dx < 0)
			return rowMode == SwipeListView.SWIPE_MODE_BOTH
					|| rowMode == SwipeListView.SWIPE_MODE_LEFT;
		return rowMode == SwipeListView.SWIPE_MODE_BOTH
				|| rowMode == SwipeListView.SWIPE_MODE_RIGHT;
	}

	/** direction > 0 means the finger moves left, as in View.canScrollHorizontally. */
	boolean canSwipe(int direction) {
		// A positive direction is tested as a drag to the left (dx = -1), and a negative one as a
		// drag to the right.
		return direction != 0 && canMove(direction > 0 ? -1 : 1);
	}

	private void reset() {
		swiping = false;
		vertical = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/** Returns true while the gesture belongs to a sliding row. */
	boolean onTouch(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				// Every gesture starts from scratch, because the previous one may have ended
				// without an UP reaching here.
				reset();
				frontView = null;
				backView = null;
				downPosition = AdapterView.INVALID_POSITION;
				int listPos = swipeListView.pointToPosition((int) ev.getX(), (int) ev.getY());
				int position = listPos - swipeListView.getHeaderViewsCount();
				// Headers, footers and empty space give no row. downPosition stays invalid and
				// velocityTracker stays null, so the moves that follow are ignored.
				if (listPos == AdapterView.INVALID_POSITION || position < 0
						|| listPos >= swipeListView.getCount() - swipeListView.getFooterViewsCount())
					return false;
				View row = swipeListView.getChildAt(listPos - swipeListView.getFirstVisiblePosition());
				if (row == null)
					return false;
				frontView = row.findViewById(R.id.swipe_front);
				backView = row.findViewById(R.id.swipe_back);
				downPosition = position;
				downX = ev.getX();
				downY = ev.getY();
				int changed = listener() != null ? listener().onChangeSwipeMode(position)
						: SwipeListView.SWIPE_MODE_DEFAULT;
				// Any non-default mode the listener returns replaces the list-wide mode for this
				// row.
				rowMode = changed != SwipeListView.SWIPE_MODE_DEFAULT ? changed : swipeMode;
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(ev);
				// DOWN is never claimed, so taps still reach the row and the list.
				return false;
			}
			case MotionEvent.ACTION_MOVE: {
				if (velocityTracker == null || vertical)
					return false;
				velocityTracker.addMovement(ev);
				float dx = ev.getX() - downX;
				float dy = ev.getY() - downY;
				boolean open = opened.get(downPosition);
				boolean right = openedRight.get(downPosition);
				if (!swiping) {
					// The gesture counts as vertical once dy passes the slop and exceeds dx; with
					// touchSlop 16, dx 10 and dy 20 it is vertical. The flag then makes the rest
					// of the gesture ignored here, so the list can scroll.
					if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
						vertical = true;
						return false;
					}
					if (Math.abs(dx) <= touchSlop || !canMove(dx))
						return false;
					swiping = true;
					// Stops a parent such as a ViewPager from taking the drag once the row slides.
					if (swipeListView.getParent() != null)
						swipeListView.getParent().requestDisallowInterceptTouchEvent(true);
					// Removing the listener before cancel stops an earlier settle animation
					// without its end callback acting during this drag.
					frontView.animate().setListener(null).cancel();
					backView.setVisibility(View.VISIBLE);
					if (listener() != null) {
						if (open)
							listener().onStartClose(downPosition, right);
						else
							listener().onStartOpen(downPosition, SwipeListView.SWIPE_ACTION_REVEAL,
									dx > 0);
					}
				}
				float width = swipeListView.getWidth();
				boolean leftOk = open || rowMode == SwipeListView.SWIPE_MODE_BOTH
						|| rowMode == SwipeListView.SWIPE_MODE_LEFT;
				boolean rightOk = open || rowMode == SwipeListView.SWIPE_MODE_BOTH
						|| rowMode == SwipeListView.SWIPE_MODE_RIGHT;
				// The front may travel as far as its open place on each allowed side, or the full
				// width when delete is on. A side that is not allowed is capped at 0.
				float min = leftOk ? -(deleteEnabled ? width : leftDistance()) : 0;
				float max = rightOk ? (deleteEnabled ? width : rightDistance()) : 0;
				// An open row starts from its open place, so dx counts from there. Open to the
				// left with leftDistance 520, a dx of +300 gives x = -220.
				float base = open ? (right ? rightDistance() : -leftDistance()) : 0;
				float x = Math.max(min, Math.min(max, base + dx));
				frontView.setTranslationX(x);
				if (listener() != null)
					listener().onMove(downPosition, x);
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				if (!swiping) {
					reset();
					return false;
				}
				velocityTracker.addMovement(ev);
				velocityTracker.computeCurrentVelocity(1000);
				float vx = velocityTracker.getXVelocity();
				float x = frontView.getTranslationX();
				boolean right = x > 0;
				float distance = right ? rightDistance() : leftDistance();
				float width = swipeListView.getWidth();
				// Delete needs an open place short of the full width and a front past the midpoint
				// between that place and the edge. With width 720 and distance 520, that means |x|
				// > 620.
				if (deleteEnabled && distance < width && Math.abs(x) > (distance + width) / 2) {
					// The row slides back closed, and only then is the listener asked to delete
					// it.
					animate(downPosition, frontView, backView, false, right);
					if (listener() != null)
						listener().delete(downPosition);
				} else {
					// Otherwise the row opens once it passes half its open distance. A fast flick
					// overrides that: a fling toward the side the front is on opens the row, and a
					// fling back closes it. x = 0 always closes.
					boolean toOpen = x != 0 && Math.abs(x) > distance / 2;
					if (x != 0 && Math.abs(vx) > minFlingVelocity)
						toOpen = (vx > 0) == right;
					animate(downPosition, frontView, backView, toOpen, right);
				}
				reset();
				return true;
			}
		}
		return false;
	}

	/** Slides the front to its open or closed place and reports the change when it lands. */
	private void animate(final int position, final View front, final View back,
			final boolean open, final boolean right) {
		// The old state is read before it is changed, so the end callback reports only real
		// transitions.
		final boolean wasOpen = opened.get(position);
		final boolean wasRight = openedRight.get(position);
		// State changes now rather than at the animation's end, so a recycle or close during the
		// slide already sees it.
		if (open) {
			opened.put(position, true);
			openedRight.put(position, right);
		} else {
			opened.delete(position);
			openedRight.delete(position);
		}
		float target = open ? (right ? rightDistance() : -leftDistance()) : 0;
		front.animate().translationX(target).setDuration(animationTime)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						front.animate().setListener(null);
						// The back is hidden only when the front ends fully closed.
						if (back != null && front.getTranslationX() == 0)
							back.setVisibility(View.INVISIBLE);
						SwipeListViewListener l = listener();
						if (l == null)
							return;
						if (open && !wasOpen)
							l.onOpened(position, right);
						else if (!open && wasOpen)
							l.onClosed(position, wasRight);
					}
				});
	}

	/** Closes an open row, sliding it back if it is on screen. */
	public void closeAnimate(int position) {
		if (!opened.get(position))
			return;
		boolean right = openedRight.get(position);
		if (listener() != null)
			listener().onStartClose(position, right);
		// An off-screen row has no view. Its state is cleared and onClosed is reported at once,
		// and recycle will show it closed.
		View row = childFor(position);
		View front = row != null ? row.findViewById(R.id.swipe_front) : null;
		if (front != null) {
			animate(position, front, row.findViewById(R.id.swipe_back), false, right);
		} else {
			opened.delete(position);
			openedRight.delete(position);
			if (listener() != null)
				listener().onClosed(position, right);
		}
	}

	void closeOpenedItems() {
		// The keys are copied first because closeAnimate deletes entries from opened.
		int[] positions = new int[opened.size()];
		for (int i = 0; i < positions.length; i++)
			positions[i] = opened.keyAt(i);
		for (int position : positions)
			closeAnimate(position);
	}

	void resetItems() {
		opened.clear();
		openedRight.clear();
	}

	/**
	 * Puts a reused row in its position's state and wires its taps: the front reports
	 * onClickFrontView (or closes the row when it is open), the back reports onClickBackView. A row
	 * without the swipe ids is treated as all front and does not slide.
	 */
	void recycle(View row, final int position) {
		View front = row.findViewById(R.id.swipe_front);
		View back = row.findViewById(R.id.swipe_back);
		if (front == null) {
			front = row;
			back = null;
		}
		// A reused row may still be animating for another position. Cancelling with the listener
		// removed keeps that callback off this row.
		front.animate().setListener(null).cancel();
		boolean open = back != null && opened.get(position);
		// The front goes to its open place, or to 0, straight away with no animation.
		front.setTranslationX(open ? (openedRight.get(position) ? rightDistance()
				: -leftDistance()) : 0);
		if (back != null) {
			back.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
			// Listeners are set again on each call so they capture this position.
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener() != null)
						listener().onClickBackView(position);
				}
			});
		}
		front.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!swipeListView.isClickable())
					return;
				// When a row is open, a tap on its front closes it instead of reporting a click.
				if (opened.get(position))
					closeAnimate(position);
				else if (listener() != null)
					listener().onClickFrontView(position);
			}
		});
	}
}
