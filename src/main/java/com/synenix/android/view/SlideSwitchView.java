/*
 * Draws a two-state switch and keeps its state in one boolean that both drawing and click handling
 * read. A click goes through performClick, which flips the state with toggle and only then calls
 * the listener, so the listener sees the new value. setChecked and toggle only store the state and
 * redraw. onMeasure asks for a 52 by 30 dp box, and onDraw fits a 1.6:1 track inside whatever size
 * the layout grants.
 */
package com.synenix.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn as a rounded track with a round knob: green with the knob right when on,
 * grey with the knob left when off. A tap by the user flips it and tells the listener;
 * setChecked and toggle change it silently, so code can undo a change the server refused.
 */
public class SlideSwitchView extends View {

	public interface OnSwitchChangedListener {
		public void onSwitchChange(SlideSwitchView switchView, boolean isChecked);
	}

	private static final int COLOR_ON = 0xFF4CD964;
	private static final int COLOR_OFF = 0xFFCCCCCC;

	private boolean checked = false;
	private OnSwitchChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();

	public SlideSwitchView(Context context) {
		this(context, null);
	}

	public SlideSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Being clickable lets the base View turn taps into performClick calls, which is where the
		// flip happens.
		setClickable(true);
	}

	public void setOnChangeListener(OnSwitchChangedListener listener) {
		this.listener = listener;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public boolean performClick() {
		toggle();
		// This runs after toggle, so isChecked is the value now shown.
		if (listener != null)
			listener.onSwitchChange(this, checked);
		// The super call still sends the click accessibility event and runs any OnClickListener
		// set on the view.
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// resolveSize keeps the wish unless the spec is EXACTLY or a smaller AT_MOST. At density 2
		// the wish is 104 by 60 px.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		// The track keeps a 1.6:1 ratio and takes the largest size that fits. In a 200 by 60
		// content box, height = min(60, 125) = 60 and width is 96, centred with 52 px free on each
		// side.
		float height = Math.min(h, w / 1.6f);
		float width = height * 1.6f;
		float left = getPaddingLeft() + (w - width) / 2;
		float top = getPaddingTop() + (h - height) / 2;
		track.set(left, top, left + width, top + height);
		paint.setColor(checked ? COLOR_ON : COLOR_OFF);
		canvas.drawRoundRect(track, height / 2, height / 2, paint);
		// The knob radius is a fifteenth of the height less than half the height, which leaves a
		// rim. Its centre sits half a height in from the chosen end, so it fills the rounded cap.
		float radius = height / 2 - height / 15;
		float cx = checked ? track.right - height / 2 : track.left + height / 2;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, track.centerY(), radius, paint);
	}
}
