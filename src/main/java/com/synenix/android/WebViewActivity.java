/*
 * Opens the page named by the "url" extra in an embedded WebView with JavaScript enabled, and
 * keeps the header title in step with each loaded page's title. The back button simply finishes
 * the activity.
 */
package com.synenix.android;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * 网页：在页面内打开extra "url"（第三方账号登录），链接也在本页面内打开
 */
public class WebViewActivity extends BaseActivity {
	WebView webView;
	TextView tvTitle;
	ImageButton ibBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_view_activity);
		tvTitle = (TextView) this.findViewById(R.id.tv_title);
		ibBack = (ImageButton) this.findViewById(R.id.ib_back);
		webView = (WebView) this.findViewById(R.id.web_view);
		ibBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				WebViewActivity.this.finish();
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		// 设置了WebViewClient后，点击的链接在本页面内打开，不交给浏览器
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// This runs after every page load, including pages reached by following links, so
				// the header always shows the current page's title.
				tvTitle.setText(view.getTitle());
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
