/*
 * Clears every alarm stored through AlarmDbadapter, then saves each alarm in a local list (the
 * list is empty, so nothing is saved). It then closes the adapter and broadcasts the
 * "withtrip.alarm" action. No layout is set.
 */
package com.synenix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.synenix.android.data.Alarm;
import com.synenix.android.data.util.AlarmDbadapter;

import java.util.ArrayList;

public class TestAlarm extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ArrayList<Alarm> list = new ArrayList<Alarm>();
		
		AlarmDbadapter adapter = new AlarmDbadapter(this);
		adapter.clearAll();
		for(Alarm a : list){
			adapter.saveAlarm(a);
		}
		adapter.close();
		
		Intent intent = new Intent();  
        intent.setAction("withtrip.alarm");  
        sendBroadcast(intent);
	}

}
