/*
 * Orders BaseTrip objects by their time_start strings, compared as text; both arguments must be
 * BaseTrip or the cast throws.
 */
package com.synenix.android.util;

import com.synenix.android.data.BaseTrip;

import java.util.Comparator;

public class ComparatorTimeStart implements Comparator{

	@Override
	public int compare(Object arg0, Object arg1) {
		
		BaseTrip	first			   =	(BaseTrip) arg0;
		BaseTrip	second			   =	(BaseTrip) arg1;
		return first.getTime_start().compareTo(second.getTime_start());
	}
	
}
