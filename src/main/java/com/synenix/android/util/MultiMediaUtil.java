/*
 * Two image helpers: one tints an ImageView, the other writes a bitmap to a PNG file.
 */
package com.synenix.android.util;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MultiMediaUtil {

	/**
	 * 给图片着色
	 */
	public static void setImageColor(ImageView imageView, int color) {
		// SRC_ATOP paints the colour only over the image's opaque pixels, so transparent areas
		// stay clear.
		imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * 保存图片到SD卡: writes dir/fileName as PNG, making dir first.
	 */
	public static void savePhotoToSDCard(Bitmap photoBitmap, String path, String photoName) {
		File dir = new File(path);
		if (!dir.exists()) {
			// If the folder cannot be made, the FileOutputStream below throws and the save ends
			// with only a printed trace.
			dir.mkdirs();
		}
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(new File(dir, photoName));
			// PNG is lossless, so the encoder ignores the quality value of 100.
			photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			fileOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closed in finally so the file handle is released even when writing fails.
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
