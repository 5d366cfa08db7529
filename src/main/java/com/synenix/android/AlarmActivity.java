/*
 * Shows a reminder screen for the first trip in the "alarms" extra and plays the default
 * notification sound until the OK button is pressed. onCreate prepares the MediaPlayer, fills the
 * name, start time and countdown views, then starts playback; the OK listener stops and releases
 * the player and closes the screen. onResume acquires a wake lock that also turns the screen on,
 * and onPause releases it, so the lock is held only while this screen is in the foreground.
 */
package com.synenix.android;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.synenix.android.data.BaseTrip;
import com.synenix.android.util.TextUtil;

import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("Wakelock") 
public class AlarmActivity extends BaseActivity {
	TextView btnOk;
	TextView content;
	TextView time;
	TextView alarm_time;
	/**
	 * Created anew in each onResume and released in the following onPause, which relies on the
	 * lifecycle running onResume first.
	 */
	PowerManager.WakeLock mWakelock;
	MediaPlayer mp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm);

		btnOk = (Button) findViewById(R.id.btn_ok);
		content = (TextView) findViewById(R.id.content);
		time = (TextView) findViewById(R.id.time);
		alarm_time = (TextView) findViewById(R.id.alarm_time);
		mp = new MediaPlayer();
		// A failure in setDataSource or prepare is only printed; the screen carries on either way.
		try {
			mp.setDataSource(this, RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			mp.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bundle bundler = getIntent().getExtras();
		Typeface typeFace =Typeface.createFromAsset(getAssets(),"fonts/Roboto-Thin.ttf");
		if (bundler != null) {
			@SuppressWarnings("unchecked")
			ArrayList<BaseTrip> baseTrip = bundler
					.getParcelableArrayList("alarms");
			String you_have_n_trip_remind = getResources().getString(
					R.string.you_have_n_trip_remind);
			if (baseTrip.size() != 0) {
				content.setText(baseTrip.get(0).getName());
				time.setText(TextUtil.ConvertHM(baseTrip.get(0).getTime_start()));
				time.setTypeface(typeFace);
				// The countdown gets the current time in seconds (milliseconds divided by 1000)
				// and the trip's start time parsed as a long, so getTime_start must hold a decimal
				// number.
				alarm_time.setText("距离开始还有"
						+ TextUtil.alarmDate(System.currentTimeMillis() / 1000,
								Long.parseLong(baseTrip.get(0).getTime_start())));
			} else {
				// An empty list closes the screen without filling any text.
				this.finish();
			}

		}

		mp.start();

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mp.stop();
				mp.release();
				AlarmActivity.this.finish();
			}
		});

	}

	@Override
	protected void onPause() {
		mWakelock.release();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// ACQUIRE_CAUSES_WAKEUP makes acquiring the lock switch the screen on, not just keep it
		// on.
		mWakelock = ((PowerManager) getSystemService(POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "SimpleTimer");
		mWakelock.acquire();
		super.onResume();
	}
}
