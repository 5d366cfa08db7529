/*
 * Takes over ListView's fast-scroll switch. When it is on, the list paints a 24 dp letter bar over
 * the right edge of its rows after they are drawn. Touches that start in the bar are intercepted
 * and turned into setSelection calls instead of scrolling. The sections are read from the adapter
 * on every draw and touch, so swapping the adapter needs no extra call.
 */
package com.synenix.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A ListView that, with fast scroll enabled, draws its adapter's sections (A to Z) down its right
 * edge. Touching or sliding over a letter jumps to that section's first row.
 */
public class IndexableListView extends ListView {

	private boolean indexEnabled = false;
	/**
	 * True from a DOWN in the bar until its UP or CANCEL; meanwhile the bar is shaded and MOVE
	 * events keep selecting, even when the finger drifts out of the bar.
	 */
	private boolean indexTouched = false;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public IndexableListView(Context context) {
		this(context, null);
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/** Shows the letter index instead of the platform fast-scroll thumb. */
	@Override
	public void setFastScrollEnabled(boolean enabled) {
		// super is not called, so the platform fast scroller is never switched on here.
		indexEnabled = enabled;
		invalidate();
	}

	@Override
	public boolean isFastScrollEnabled() {
		return indexEnabled;
	}

	private SectionIndexer indexer() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
	}

	private Object[] sections() {
		SectionIndexer indexer = indexer();
		Object[] sections = indexer != null ? indexer.getSections() : null;
		return sections != null && sections.length > 0 ? sections : null;
	}

	private float barWidth() {
		return 24 * density;
	}

	@Override
	public void draw(Canvas canvas) {
		// The bar is painted after the rows so that it lies over them.
		super.draw(canvas);
		Object[] sections = sections();
		if (!indexEnabled || sections == null)
			return;
		float left = getWidth() - barWidth();
		if (indexTouched) {
			paint.setColor(0x33000000);
			canvas.drawRect(left, 0, getWidth(), getHeight(), paint);
		}
		float cell = (float) getHeight() / sections.length;
		paint.setColor(Color.GRAY);
		// A slice gets 80% of its height as text size, up to 12 dp.
		paint.setTextSize(Math.min(cell * 0.8f, 12 * density));
		for (int i = 0; i < sections.length; i++) {
			canvas.drawText(String.valueOf(sections[i]), left + barWidth() / 2,
					cell * i + (cell + paint.getTextSize()) / 2, paint);
		}
	}

	private boolean inBar(MotionEvent ev) {
		return indexEnabled && sections() != null && ev.getX() >= getWidth() - barWidth();
	}

	private void select(float y) {
		Object[] sections = sections();
		// For example, y 300 on a 600 px list with 20 sections gives section 10; the clamp handles
		// drags past either end.
		int section = (int) (y / getHeight() * sections.length);
		section = Math.max(0, Math.min(sections.length - 1, section));
		int position = indexer().getPositionForSection(section);
		if (position >= 0)
			setSelection(position + getHeaderViewsCount());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Taking the DOWN here stops child rows from starting a press or a click in the bar.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && inBar(ev))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Touches outside the bar fall through to normal list scrolling.
				if (!inBar(ev))
					break;
				indexTouched = true;
				select(ev.getY());
				invalidate();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!indexTouched)
					break;
				select(ev.getY());
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!indexTouched)
					break;
				indexTouched = false;
				invalidate();
				return true;
		}
		// Events the index did not claim keep their normal list behaviour.
		return super.onTouchEvent(ev);
	}
}
