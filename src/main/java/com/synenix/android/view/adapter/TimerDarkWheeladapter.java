/*
 * Supplies centred TextView rows for a kankan wheel picker from an array of items. The item at
 * curentindex is drawn in blue and all others in grey. Views are created in code and recycled
 * through their own tag. The adapter never notifies data observers, so a new highlight appears
 * only when the wheel next asks for item views.
 */
package com.synenix.android.view.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class TimerDarkWheeladapter<T> implements WheelViewAdapter {
    public  final static int DEFAULT_LENGTH = -1;
    // items
    private T items[];
    // length
    private  int length;
    private int curentindex=0;
    Context cont;
    
    /**
     * Constructor
     * 
     * @param items
     *            the items
     * @param pos
     *            the index of the highlighted item
     */
    public TimerDarkWheeladapter(Context context, T items[], int pos) {
        this.items = items;
        // The length is fixed from the array at construction and returned by getMaximumLength.
        this.length=items.length;
        this.cont=context;
        this.curentindex=pos;
    }

    /**
     * Only stores the index; rows already drawn keep their colour until they are bound again.
     */
    public void setCurrentIndex(int pos) {
    	this.curentindex=pos;
    }
  

    @Override
    public int getItemsCount() {
        return items.length;
    }

    public  int getMaximumLength()
    {
    	return length;
    }

    public String getItem(int index) {
   	return "";
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
    	TextView textView;
    	// A new view is centred with 18sp black text, and its tag points at the view itself so the
    	// recycle branch can cast it back.
    	if (convertView==null) {
		convertView = new TextView(cont);
		
		textView = (TextView) convertView;
		
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(18);
		textView.setTextColor(Color.BLACK);
		convertView.setTag(textView);	
	    }
	else
	{
    		textView = (TextView) convertView.getTag();	
	}
    	// The colour is reset on every bind, overriding the creation-time black. The highlighted
    	// index gets 0xff3173E1 and every other index gets 0xff888888, so recycled rows never keep
    	// a stale highlight.
    	textView.setPadding( 0,5,0,0);
    	if(curentindex==index)
    		textView.setTextColor(0xff3173E1); 
    	else
    		textView.setTextColor(0xff888888); 
    		
        // A null element in items would throw here, since toString is called on it.
        textView.setText(items[index].toString());

        return convertView;
    }
    

    
    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        return null;
    }

	/**
	 * Registration is ignored, so observers are never told about changes to items or to the
	 * highlighted index.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver paramDataSetObserver) {
	}

	@Override
	public void unregisterDataSetObserver(
			DataSetObserver paramDataSetObserver) {
	}
}
