/*
 * Static helpers for text fields and sizing: hiding or forcing the soft keyboard, moving the
 * cursor to the end of the text, and converting dp to pixels.
 */
package com.synenix.android.util;

import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class NormalViewUtil {

	public static void clearEditForce(Context cont, EditText... edittexts) {
		InputMethodManager imm = (InputMethodManager) cont
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// When the input method is not active, nothing happens, and the fields also keep their
		// focus.
		if (imm.isActive()) {
			for (EditText e : edittexts) {
				e.clearFocus();
				imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
			}
		} else {
			return;
		}
	}

	public static void showEditForce(Context cont, EditText edittext) {
		edittext.requestFocus();
		((InputMethodManager) cont.getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(edittext, InputMethodManager.SHOW_FORCED);
	}

	public static void reLoadInput(EditText editext) {
		Spannable spanText = editext.getText();
		Selection.setSelection(spanText, editext.getText().length());
	}

	public static int convertDpToPixel(Context cont, float dp) {
		DisplayMetrics metrics = cont.getResources().getDisplayMetrics();
		// 160 dpi is Android's baseline density, so 10 dp at 480 dpi gives 10 * 3 = 30 px; the int
		// cast then drops any fraction.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}
}
