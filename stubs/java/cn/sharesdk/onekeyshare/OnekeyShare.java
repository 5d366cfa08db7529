/*
 * Plain stand-in so the code runs: a plain share sheet. show() opens a dialog titled with the
 * share title that shows the text and the url, with one button to close it; nothing is sent
 * anywhere. The settings this sheet does not show are accepted and left unused.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;

public class OnekeyShare {
	private String title;
	private String text;
	private String url;

	public void disableSSOWhenAuthorize() {
	}

	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void setImageUrl(String imageUrl) {
	}

	/**
	 * Unlike OnekeyShare, which opens a grid of platforms and shares to the one picked, this only
	 * joins the text and the url with a newline.
	 */
	public void show(Context context) {
		StringBuilder message = new StringBuilder();
		if (text != null) {
			message.append(text);
		}
		if (url != null) {
			if (message.length() > 0) {
				message.append('\n');
			}
			message.append(url);
		}
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
