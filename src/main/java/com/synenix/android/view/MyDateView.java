/*
 * Paints a day timeline as four horizontal rows on a white background. Each trip passed to setRes
 * has its start and end converted to minutes of the day, and a thick light-grey band is stroked
 * across the rows it covers. A thin darker grid is drawn over the bands before TextView draws its
 * text. Size and cell fields are recomputed at the start of every onDraw and shared with
 * drawAllDay.
 */
package com.synenix.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.synenix.android.data.BaseTrip;
import com.synenix.android.util.TextUtil;

import java.util.ArrayList;

public class MyDateView extends TextView {
	
	/**
	 * Cached view size, refreshed at the top of onDraw; every band coordinate is scaled by these.
	 */
	float widht;
	float height;
	public static int BACKGROUND_COLOR = Color.argb(255,255,255,255);
	private static int LINE_COLOR = Color.argb(255,154, 154, 154);
	private static int LINE_COLOR2 = Color.argb(255,200,200,200);
	/**
	 * Cell size comes from integer division of the view size, so a 700-pixel width gives 116, not
	 * 116.67.
	 */
	float cellSizeW;
	float cellSizeH;
	private ArrayList<BaseTrip> dayTrips  = new ArrayList<BaseTrip>();
	public MyDateView(Context context) {
		super(context);
	}

	public MyDateView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public MyDateView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Keeps the caller's list reference. Null is accepted because onDraw checks for it, and
	 * nothing here requests a redraw.
	 */
	public void setRes(ArrayList<BaseTrip> trips) {
		dayTrips = trips;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		widht = getWidth();
		height = getHeight();
		cellSizeW = getWidth()/6;
		cellSizeH = getHeight()/4;
		Paint paint = new Paint();
		paint.setColor(BACKGROUND_COLOR);
		canvas.drawRect(0, 0, getWidth(), getHeight(),paint);
		// A quarter of the height plus one pixel, so each band fills its row with no gap.
		paint.setStrokeWidth(getHeight()/4f+1);
		paint.setAntiAlias(true);
		paint.setColor(LINE_COLOR2);

		if(dayTrips != null && !dayTrips.isEmpty()){
			Log.e("time", "日期："+TextUtil.ConvertMD(dayTrips.get(0).getTime_start()));
			for (BaseTrip trip:dayTrips) {
				Long endTime;
				Long rawEnd = Long.parseLong(trip.getTime_end());
				Long startTime = Long.parseLong(trip.getTime_start());
				// An end earlier than the start is replaced by the start plus 3600, in the
				// timestamp's own unit.
				if((rawEnd-startTime)<0) {
					endTime = startTime + 3600;
				}else{
					endTime = rawEnd;
				}
					int Hend = Integer.parseInt(TextUtil.ConvertH(""+endTime));
					int Hstart = Integer.parseInt(TextUtil.ConvertH(trip.getTime_start()));
					int Mend = Integer.parseInt(TextUtil.ConvertM(""+endTime));
					int Mstart = Integer.parseInt(TextUtil.ConvertM(trip.getTime_start()));
					// Minutes since midnight: 13:45 gives 825, which is row 825/360 = 2, starting
					// at x = 105*width/360.
					int minStart = Hstart*60 + Mstart;
					int minEnd = Hend*60 + Mend;
					Log.e("time", "开始时间："+ TextUtil.ConvertHM(trip.getTime_start())+"/n 结束时间:"+
							TextUtil.ConvertHM(""+endTime));
					if (TextUtil.isSameDate(startTime, endTime)) {
						// each of the 4 rows covers 360 minutes of the day
						Log.e("time", "minStart==="+(minStart/360)+"minEnd==="+(minEnd/360));
						Log.e("time", "从" + minStart / 360 + "行到" + minEnd / 360 + "行");
						// True when start and end fall in the same row, so the loop below draws
						// exactly one segment.
						boolean isSingle = (minEnd / 360) > (minStart / 360)?false:true;
						if (isSingle) {
							for (int i = minStart / 360; i < (minEnd / 360 + 1); i++) {
								Log.e("time", "第"+i+"行");
								Log.e("time", "第"+(minStart%360 *widht/360)+"格,到第"+(minEnd%360 *widht/360)+"格");
								canvas.drawLine((minStart % 360)*widht/360, (float)(i+0.5)*height/4,
										(minEnd % 360)*widht/360 , (float)(i+0.5)*height/4, paint);
							}
						} else {
							// For a band spanning rows, the start row runs to the right edge, rows
							// in between are drawn full width, and the end row starts from the
							// left edge.
							canvas.drawLine((minStart % 360)*widht/360, (float)(0.5 + minStart / 360) * height / 4,
									widht, (float)(0.5 + minStart / 360) * height / 4, paint);

							for (int i = (minStart / 360 + 1); i < (minEnd / 360); i++) {
								canvas.drawLine(0, (float)(i + 0.5) * height / 4,
										widht, (float)(i + 0.5) * height / 4, paint);
							}
							canvas.drawLine(0, (float)(0.5 + minEnd / 360) * height / 4,
									(minEnd % 360)*widht/360, (float)(0.5 + minEnd / 360) * height / 4, paint);
						}
					} else {
						// Trips whose end falls on another date fill all four rows.
						drawAllDay(canvas, paint);
					}
			}
		}

		paint.setColor(LINE_COLOR);
		paint.setStrokeWidth(1);
		// Vertical lines step by cellSizeW+1, so the spacing drifts slightly wider than one cell.
		for(int i =0;i<(widht/cellSizeW+1);i++)
		{
			canvas.drawLine(i*(cellSizeW+1), 0, i*(cellSizeW +1), height, paint);
		}
		
		
		for(int j = 0; j < (height/cellSizeH+1); j++)
		{
			canvas.drawLine(0, j *(float) (cellSizeH+0.3), widht,  j *(float) (cellSizeH+0.3), paint);
		}




		super.onDraw(canvas);
	}

	private void drawAllDay(Canvas canvas, Paint paint){
		for(int i=0;i<4;i++){
			canvas.drawLine(0, cellSizeH *(float)(i+0.5), widht, cellSizeH *(float)(i+0.5), paint);
		}
	}

}
