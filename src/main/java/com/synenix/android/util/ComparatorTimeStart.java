package com.synenix.android.util;

import com.synenix.android.data.BaseTrip;

import java.util.Comparator;

public class ComparatorTimeStart implements Comparator{

	@Override
	public int compare(Object arg0, Object arg1) {
		
		BaseTrip	shiyanA			   =	(BaseTrip) arg0;
		BaseTrip	shiyanB			   =	(BaseTrip) arg1;
		int 		 flag			   =	0;
		flag = shiyanA.getTime_start().compareTo(shiyanB.getTime_start());
		return flag;
	}
	
}
