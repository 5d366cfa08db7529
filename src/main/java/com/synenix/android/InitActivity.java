/*
 * Splash screen that waits two seconds, finishes itself and opens the next screen chosen from
 * stored values. It opens the guide when the "is_first" preference is true or missing, and
 * registration when no "ssid" is stored. Otherwise it starts TripSynService and opens the main
 * pager when "has_profile" is "1", or profile registration if not. Crash reporting and analytics
 * configuration start before the layout is set.
 */
package com.synenix.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.crashlytics.android.Crashlytics;
import com.umeng.analytics.MobclickAgent;
import com.synenix.android.fragment.MainViewPagerFragmentActivity;
import com.synenix.android.service.TripSynService;
import com.synenix.android.util.LocalHelper;

public class InitActivity extends BaseActivity {
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//初始化 SDK
		Crashlytics.start(this);
		MobclickAgent.updateOnlineConfig(this.getApplicationContext()); 
		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.init);
		handler = new Handler();

		// 2秒后运行指定方法
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				String ssid = LocalHelper.getDataByKey(InitActivity.this, "ssid");
				String hasProfile = LocalHelper.getDataByKey(InitActivity.this, "has_profile");
				// finish only schedules the destroy, so the rest of this run still executes. The
				// splash is left off the back stack of the next screen.
				finish();
				SharedPreferences sp = getSharedPreferences("is_first_login", MODE_PRIVATE);

				// A missing preference counts as a first launch. Nothing here sets it to false.
				boolean is_first_login = sp.getBoolean("is_first", true);// 判断是否第一次登陆
				if (is_first_login) {
					Intent intent = new Intent(InitActivity.this, GuideActivity2.class);
					startActivity(intent);
					overridePendingTransition(R.anim.tran_enter,
							R.anim.tran_out);
				} else {
					if (ssid.equals("")) {
						Intent intent = new Intent(InitActivity.this, RegisterActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.tran_enter,
								R.anim.tran_out);
					} else {

						// Both branches start the sync service with the same action. Only the
						// screen that opens next differs.
						if (hasProfile.equals("1")) {
							Intent i = new Intent(
									InitActivity.this.getApplicationContext(),
									TripSynService.class);
							i.setAction("com.synenix.android.service.TripSynService");
							startService(i);

							Intent intent = new Intent(InitActivity.this,
									MainViewPagerFragmentActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.tran_enter,
									R.anim.tran_out);
						} else {
							Intent i = new Intent(
									InitActivity.this.getApplicationContext(),
									TripSynService.class);
							i.setAction("com.synenix.android.service.TripSynService");
							startService(i);
							Intent intent = new Intent(InitActivity.this,
									RegisterProfileActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.tran_enter,
									R.anim.tran_out);
						}
					}
				}
			}
		}, 2000);
	}

	@Override
	protected void onDestroy() {
		// Left before the delay is up (back), the next screen is not opened.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
