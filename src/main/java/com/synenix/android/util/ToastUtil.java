/*
 * Shows toasts. Plain text goes to a standard long toast, while text containing the app's success
 * or fail string appears in a centered custom layout with an icon and colored text.
 */
package com.synenix.android.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synenix.android.R;

public class ToastUtil {

	public static void show(Context context, String info) {
		// The check is a substring match, so any message containing either resource string takes
		// the custom path; if it contains both, the success style wins.
		if (info.contains(context.getResources().getString(
				R.string.success))
				|| info.contains(context.getResources().getString(
						R.string.fail))) {
			showIosToast(context, info,
					info.contains(context.getResources().getString(
							R.string.success)));
			return;
		}
		Toast.makeText(context, info, Toast.LENGTH_LONG).show();
	}

	/**
	 * Here info is a string resource id, which Toast resolves itself.
	 */
	public static void show(Context context, int info) {
		Toast.makeText(context, info, Toast.LENGTH_LONG).show();
	}

	public static void showIosToast(Context context, String info,
			boolean isSuccess) {
		Toast toast = new Toast(context);
		View toastView = LayoutInflater.from(context).inflate(
				R.layout.toast_layout, null);
		ImageView imageView = (ImageView) toastView.findViewById(R.id.image);
		TextView infos = (TextView) toastView.findViewById(R.id.info);
		if (isSuccess) {
			imageView.setBackgroundResource(R.drawable.success_icon);
			infos.setTextColor(context.getResources().getColor(
					R.color.alarm_blue));
		} else {
			imageView.setBackgroundResource(R.drawable.fail_icon);
			infos.setTextColor(context.getResources().getColor(R.color.red));
		}
		infos.setText(info);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(toastView);
		toast.show();
	}
}
