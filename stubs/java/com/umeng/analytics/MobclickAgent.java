/*
 * Plain stand-in so the code runs: the analytics service is not rebuilt, so there is no online
 * configuration to fetch.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void updateOnlineConfig(Context context) {
	}
}
