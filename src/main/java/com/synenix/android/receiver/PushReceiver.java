/*
 * Routes push-service broadcasts by their action code. Client ids go into shared preferences with
 * IS_PUSH cleared, so the sync service sends them again. A message payload is parsed twice, once
 * for its notice text and once through TripSynService.analyzeData, and is then rebroadcast as
 * NOTICE_ACTION for the trip list.
 */
package com.synenix.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.synenix.android.data.BaseTrip;
import com.synenix.android.service.TripSynService;
import com.synenix.android.util.Constants;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the push service delivers to. Its int extra "action" says what came: 10002 the client id
 * ("clientid"), kept for TripSynService to send to the server; 10001 a pushed message ("payload",
 * the JSON of an event sync reply plus a "notice" text), shown by the trip list as a notice banner
 * that opens the first trip.
 */
public class PushReceiver extends BroadcastReceiver {
	private static final int GET_MSG_DATA = 10001;
	private static final int GET_CLIENTID = 10002;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Codes other than the two handled reach default and are ignored.
		switch (bundle.getInt("action")) {
		case GET_MSG_DATA:
			showNotice(context, bundle.getByteArray("payload"));
			break;
		case GET_CLIENTID:
			String clientId = bundle.getString("clientid");
			SharedPreferences sp = context.getSharedPreferences(Constants.PUSH_CLIEND_ID, Context.MODE_PRIVATE);
			// a new client id has not reached the server yet
			if (!clientId.equals(sp.getString(Constants.CLIEND_ID, null))) {
				// commit writes synchronously, so the values are stored before onReceive returns.
				sp.edit().putString(Constants.CLIEND_ID, clientId).putBoolean(Constants.IS_PUSH, false).commit();
			}
			break;
		default:
			break;
		}
	}

	private void showNotice(Context context, byte[] payload) {
		String notice;
		try {
			// Decoded with the platform default charset. A payload that is not JSON, or that lacks
			// "notice", ends here and nothing is shown.
			notice = new JSONObject(new String(payload)).getString("notice");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// analyzeData only reads the reply and the given context, so no running service is needed
		ArrayList<BaseTrip> events = new TripSynService().analyzeData(context, payload);
		if (events.size() == 0) {
			return;
		}
		Intent intent = new Intent(Constants.NOTICE_ACTION);
		intent.putExtra("notice", notice);
		// Only the first parsed trip is sent, as a single parcelable extra.
		intent.putExtra("events", events.get(0));
		context.sendBroadcast(intent);
	}
}
