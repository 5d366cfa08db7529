/*
 * Shows the signed-in user's QR code together with their avatar and name, all read from locally
 * stored key/value data. onCreate loads the avatar through the shared image loader and sets the
 * name. It then either shows the no-code notice or renders member_id through createCode into a
 * square bitmap two thirds of the screen width wide.
 */
package com.synenix.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.synenix.android.util.LocalHelper;

/**
 * 我的二维码：用本地保存的member_id（User/fetchMemberId）生成二维码，同时显示自己的头像和名字
 */
public class TwoDimensionCodeActivity extends BaseActivity {
	ImageButton ibBack;
	ImageView ivCode;
	ImageView ivAvatar;
	TextView tvName;
	TextView tvNoCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.two_dimension_code);
		ibBack = (ImageButton) this.findViewById(R.id.ib_back);
		ivCode = (ImageView) this.findViewById(R.id.iv_code);
		ivAvatar = (ImageView) this.findViewById(R.id.iv_avatar);
		tvName = (TextView) this.findViewById(R.id.tv_name);
		tvNoCode = (TextView) this.findViewById(R.id.tv_no_code);
		ibBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TwoDimensionCodeActivity.this.finish();
			}
		});

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.url_image_loading)
				.showImageForEmptyUri(R.drawable.push)
				.showImageOnFail(R.drawable.push)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20)) // 设置成圆角图片
				.build();
		// The stored "avatar" value is passed as the image URI; an empty URI or a failed load
		// shows R.drawable.push, as set in the options.
		imageLoader.displayImage(LocalHelper.getDataByKey(getApplicationContext(), "avatar"), ivAvatar, options);
		tvName.setText(LocalHelper.getDataByKey(getApplicationContext(), "name"));

		String memberId = LocalHelper.getDataByKey(getApplicationContext(), "member_id");
		if (memberId.equals("")) {
			// 还没有取到member_id，二维码区域留空
			tvNoCode.setVisibility(View.VISIBLE);
		} else {
			tvNoCode.setVisibility(View.GONE);
			// For example, a 1080-pixel-wide screen gives 1080 * 2 / 3 = 720, so the code is 720 ×
			// 720; integer division drops any remainder.
			int size = getResources().getDisplayMetrics().widthPixels * 2 / 3;
			// createCode returns null when encoding fails, which leaves the ImageView without a
			// bitmap.
			ivCode.setImageBitmap(createCode(memberId, size));
		}
	}

	/**
	 * 把文字编码成size×size的黑白二维码图片
	 */
	private Bitmap createCode(String text, int size) {
		BitMatrix matrix;
		try {
			// The writer is asked for size × size, but the bitmap below is built from the matrix's
			// own width and height.
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// There is one ARGB int per cell in row-major order, so cell (x, y) lands at index y *
		// width + x; for example, (3, 2) in a 720-wide matrix is 2 * 720 + 3 = 1443.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The stride equals width because the pixels array has no padding between rows.
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
