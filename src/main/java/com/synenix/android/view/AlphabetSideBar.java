/*
 * A standalone letter bar placed beside a ListView. setListView supplies both the list to move and
 * the SectionIndexer whose sections give the letters. The bar draws only when the indexer returns
 * at least one section. Until both the list and the indexer are set, touches go to the plain View
 * handling.
 */
package com.synenix.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A vertical bar of the indexer's section letters. Touching or sliding over a letter scrolls the
 * list to that section's first row.
 */
public class AlphabetSideBar extends View {

	private ListView list;
	private SectionIndexer indexer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AlphabetSideBar(Context context) {
		this(context, null);
	}

	public AlphabetSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListView(ListView list, SectionIndexer indexer) {
		this.list = list;
		this.indexer = indexer;
		invalidate();
	}

	private Object[] sections() {
		Object[] sections = indexer != null ? indexer.getSections() : null;
		return sections != null && sections.length > 0 ? sections : null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Object[] sections = sections();
		if (sections == null)
			return;
		// Each section gets an equal slice of the height, and the text is capped at 12 dp so that
		// a few letters are not drawn huge.
		float cell = (float) getHeight() / sections.length;
		paint.setTextSize(Math.min(cell * 0.8f,
				12 * getResources().getDisplayMetrics().density));
		for (int i = 0; i < sections.length; i++) {
			// The baseline sits half a text size below the middle of the slice, which roughly
			// centres the letter; a slice of 40 with text size 12 gives a baseline of 26 in slice
			// 0.
			canvas.drawText(String.valueOf(sections[i]), getWidth() / 2f,
					cell * i + (cell + paint.getTextSize()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Object[] sections = sections();
		if (sections == null || list == null)
			return super.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// Maps the finger to a slice: y 100 on a 260 px bar with 26 letters gives section 10.
			// The clamp covers drags above or below the bar.
			int section = (int) (event.getY() / getHeight() * sections.length);
			section = Math.max(0, Math.min(sections.length - 1, section));
			int position = indexer.getPositionForSection(section);
			// The header count is added because the indexer counts adapter rows, not list rows; a
			// negative position means the section has no row.
			if (position >= 0)
				list.setSelection(position + list.getHeaderViewsCount());
		}
		// Always consuming the event keeps the later MOVE events coming to this view.
		return true;
	}
}
