/*
 * Forwards the two countdown broadcasts to whichever screen registered itself through the static
 * listener; when no listener is set, the broadcasts are dropped.
 */
package com.synenix.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Woken by PollingUtils for the next trip's countdown: "com.android.nexttime" refreshes the shown
 * countdown, "com.android.nexttime2" (the trip has started) looks for the next trip.
 */
public class TripUpdateReceiver extends BroadcastReceiver {

	public interface IUpdateTripUI {
		void updateCurrentTrip();

		void calculatorAllTrip();
	}

	/**
	 * Static, so it outlives the screen that registered it; setting null makes onReceive return
	 * early.
	 */
	private static IUpdateTripUI updateTripListener;

	public static void setUpdateTriplistener(IUpdateTripUI listener) {
		updateTripListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (updateTripListener == null) {
			return;
		}
		if ("com.android.nexttime".equals(intent.getAction())) {
			updateTripListener.updateCurrentTrip();
		} else if ("com.android.nexttime2".equals(intent.getAction())) {
			updateTripListener.calculatorAllTrip();
		}
	}
}
