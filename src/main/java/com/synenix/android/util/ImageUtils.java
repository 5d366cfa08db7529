/*
 * Produces bitmaps for a blurred backdrop: a capture of the current window, and a quarter-size
 * copy to feed to a blur.
 */
package com.synenix.android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ImageUtils {

	/**
	 * 截屏: the activity's window content drawn into a new bitmap.
	 */
	public static Bitmap takeScreenShot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// Before the first layout the decor view is 0 by 0 and createBitmap throws, so call this
		// only once the window has been drawn.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * A copy scaled down to a quarter of each side (at least 1 px), so a blur of it is cheap.
	 */
	public static Bitmap decodeBitmap(Bitmap bitmap) {
		int width = Math.max(1, bitmap.getWidth() / 4);
		int height = Math.max(1, bitmap.getHeight() / 4);
		// filter true smooths the downscale; for example, 1080x1920 becomes 270x480.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
