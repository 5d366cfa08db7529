/*
 * The path is built once, when the class first loads, from the external storage root.
 */
package com.synenix.android.net.util;

import android.os.Environment;

public class WithTripParam {
	// 头像、照片的存放目录
	public static final String PATH_IMAGE = Environment.getExternalStorageDirectory().getPath() + "/withtrip/images";
}
