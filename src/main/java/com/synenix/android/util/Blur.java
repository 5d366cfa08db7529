/*
 * Blurs a bitmap by running one sliding-window routine twice over an int array of its pixels:
 * first along the rows, then along the columns. The two passes swap the roles of the pix and tmp
 * buffers, so the finished result ends up back in pix.
 */
package com.synenix.android.util;

import android.content.Context;
import android.graphics.Bitmap;

public class Blur {

	/**
	 * 模糊图片: a box blur of the given radius, run across the rows and then down the columns of a
	 * copy; the source bitmap is left as it is.
	 */
	public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
		Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		// rows: pix -> tmp, columns: tmp -> pix
		boxBlur(pix, tmp, w, h, 1, w, radius);
		boxBlur(tmp, pix, h, w, w, 1, radius);
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Blurs "lines" lines of "len" pixels each; step is the distance between two pixels of a line
	 * and lineStep the distance between the starts of two lines. Edge pixels are repeated.
	 */
	private static void boxBlur(int[] in, int[] out, int len, int lines, int step, int lineStep, int radius) {
		// Window width: radius 2 averages 5 pixels. Each channel, alpha included, is divided
		// separately.
		int div = radius * 2 + 1;
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			int sa = 0, sr = 0, sg = 0, sb = 0;
			// Primes the sums with the window around pixel 0, where indices below 0 repeat the
			// edge; radius 1 on the line [a, b, c] gives a + a + b.
			for (int i = -radius; i <= radius; i++) {
				int p = in[start + clamp(i, len) * step];
				// The unsigned shift makes an opaque alpha read as 255 rather than a negative
				// number.
				sa += p >>> 24;
				sr += (p >> 16) & 0xff;
				sg += (p >> 8) & 0xff;
				sb += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				out[start + i * step] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
				// After pixel i is written, the window slides by one: pixel i - radius leaves and
				// pixel i + radius + 1 enters, so each line costs the same whatever the radius.
				int pOut = in[start + clamp(i - radius, len) * step];
				int pIn = in[start + clamp(i + radius + 1, len) * step];
				sa += (pIn >>> 24) - (pOut >>> 24);
				sr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				sg += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				sb += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}
