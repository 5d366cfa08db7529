/*
 * Any change to the conversion belongs in TextUtil, which this method forwards to.
 */
package com.synenix.android.util;

import android.content.Context;

public class DensityUtil {

	/**
	 * dp to px at the screen's density; the same conversion as TextUtil.dip2px.
	 */
	public static int dip2px(Context context, float dipValue) {
		return TextUtil.dip2px(context, dipValue);
	}
}
