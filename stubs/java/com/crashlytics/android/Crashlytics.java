/*
 * Plain stand-in so the code runs: the crash reporting service is not rebuilt; nothing is sent.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	public static void start(Context context) {
	}
}
