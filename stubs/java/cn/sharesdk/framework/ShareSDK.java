/*
 * Plain stand-in so the code runs: the sharing service is not rebuilt, so there is nothing to
 * set up.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	/**
	 * Empty here, unlike ShareSDK, which sets up its sharing platforms at this call.
	 */
	public static void initSDK(Context context) {
	}
}
