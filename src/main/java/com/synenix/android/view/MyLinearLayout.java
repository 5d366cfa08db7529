/*
 * A flow layout whose onMeasure and onLayout run the same wrapping walk over the children that are
 * not GONE, so measured sizes and placed positions agree. Any change to the line-break rule has to
 * be made in both methods. Children must carry this class's LayoutParams, which the generate and
 * check overrides ensure for XML inflation and for addView.
 */
package com.synenix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next one does not fit. Each
 * child's horizontalSpacing is left after it, and below the line it sits on.
 */
public class MyLinearLayout extends ViewGroup {

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * Pixels, set only in code; the XML constructor leaves it at 0.
		 */
		public int horizontalSpacing = 0;

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	public MyLinearLayout(Context context) {
		super(context);
	}

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With no width limit, every child goes on one line.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0, lineHeight = 0, height = 0, width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int spacing = ((LayoutParams) child.getLayoutParams()).horizontalSpacing;
			int w = child.getMeasuredWidth();
			// The x > 0 test keeps a child wider than the row on a line of its own instead of
			// breaking again and again.
			if (x > 0 && x + w > maxWidth) {
				height += lineHeight;
				x = 0;
				lineHeight = 0;
			}
			// The spacing after the last child of a line is not counted in the width: two 50 px
			// children with spacing 10 give a width of 110.
			width = Math.max(width, x + w);
			x += w + spacing;
			// Line height includes the spacing, so the spacing also shows below the last line.
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + spacing);
		}
		height += lineHeight;
		setMeasuredDimension(
				resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Uses the final bounds, which can differ from the measured width when the parent does not
		// grant what onMeasure asked for.
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int spacing = ((LayoutParams) child.getLayoutParams()).horizontalSpacing;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > 0 && x + w > maxWidth) {
				y += lineHeight;
				x = 0;
				lineHeight = 0;
			}
			child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w,
					getPaddingTop() + y + h);
			x += w + spacing;
			lineHeight = Math.max(lineHeight, h + spacing);
		}
	}

	/**
	 * Returning false for other params makes addView replace them through generateLayoutParams(p),
	 * which keeps the casts to LayoutParams from failing.
	 */
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}
}
