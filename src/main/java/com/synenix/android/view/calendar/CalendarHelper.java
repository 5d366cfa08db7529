/*
 * Reduces a Date to a date4j DateTime that holds only its calendar day.
 */
package com.synenix.android.view.calendar;

import java.util.Calendar;
import java.util.Date;

import hirondelle.date4j.DateTime;

public class CalendarHelper {

	/**
	 * The day of date in the default time zone, at 00:00:00.000, for use as a day key.
	 */
	public static DateTime convertDateToDateTime(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.MONTH counts from 0 and DateTime from 1, so a date in March gives MONTH 2 and
		// month 3.
		return new DateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0);
	}
}
