/*
 * Collects free-text feedback and submits it, together with the application's session id, to a
 * feedback endpoint, showing a busy dialog while the request runs. The confirm button sends only
 * non-blank text. The response's "state" field decides the outcome: either a thank-you toast and
 * the screen closes, or a failure toast and the typed text stays for another try. Cancel, the back
 * key and success all leave with the same slide-right transition.
 */
package com.synenix.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.util.ToastUtil;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity {

	EditText feedback;
	Button sure;
	Button btn_del;
	LinearLayout cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so these two calls
		// cannot swap order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feedback);
		feedback = (EditText) findViewById(R.id.feedback);
		sure = (Button) findViewById(R.id.sure);
		btn_del = (Button) findViewById(R.id.btn_del);
		cancel = (LinearLayout) findViewById(R.id.cancel);
		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Because of the trim, input of only spaces or newlines counts as empty and shows
				// the prompt toast instead of sending a request.
				if (!feedback.getText().toString().trim().equals("")) {
					startFeedback();
				} else {
					MessageShow.showToast(getResources().getString(
							R.string.feed_back_yjk), FeedBackActivity.this);
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
			}
		});
		btn_del.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				feedback.setText("");
			}
		});
	}

	public void startFeedback() {
		HashMap<String, String> param = new HashMap<String, String>();
		// The trimmed text is sent, matching the emptiness check in the click handler; "ssid"
		// comes from WithTripApplication as it is.
		param.put("content", this.feedback.getText().toString().trim());
		param.put("ssid",
				((WithTripApplication) getApplication()).getSSID());

		// Every path below dismisses this dialog: success, a rejected state, a parse failure and a
		// network failure.
		showDialogMessage(getResources()
				.getString(R.string.busy_submit));

		HttpUtil.get("https://api.tripservice.example/Feedback/add", new RequestParams(param),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);

						try {
							JSONObject jsonObject = new JSONObject(result);
							// Only state 0 counts as success; state 1, for example, shows the
							// failure toast and leaves the screen open with its text.
							int state = Integer.parseInt(jsonObject.get("state")
									.toString());
							if (state == 0) {
								dimissDialog();
								MessageShow.showToast(getResources().getString(
										R.string.feed_back_thank),
										FeedBackActivity.this);
								finish();
								overridePendingTransition(R.anim.slide_right_in,
										R.anim.slide_right_out);
							} else {
								dimissDialog();
								ToastUtil.show(FeedBackActivity.this,
										getResources()
												.getString(R.string.feed_back_sb));
							}
						} catch (JSONException e) {
							dimissDialog();
							ToastUtil.show(FeedBackActivity.this, getResources()
									.getString(R.string.feed_back_sb));
							MessageShow.show(e.getMessage(),
									FeedBackActivity.this);
						}
						// This runs after whichever branch above ran, so the raw response text
						// goes to MessageShow.show on every success callback.
						MessageShow.show(result, FeedBackActivity.this);

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						dimissDialog();
						// A failure may arrive without a body, so the body is shown only when
						// present; the failure toast appears either way.
						if (responseBody != null) {
							MessageShow.show(new String(responseBody),
									FeedBackActivity.this);
						}
						ToastUtil.show(FeedBackActivity.this, getResources()
								.getString(R.string.feed_back_sb));
					}
				});
	}
	

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is consumed here by returning true, so its exit animation matches the cancel
		// button; other keys fall through to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
			flag = true;
		} else {
			flag = super.onKeyUp(keyCode, event);
		}
		return flag;
	}

}
