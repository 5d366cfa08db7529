/*
 * Replacement doing the real work: hands location requests on
 * to Android's LocationManager. The AMap provider "lbs" means the network provider, and GPS too
 * once setGpsEnable(true); only the providers the device has are asked. Each fix is wrapped into
 * an AMapLocation and delivered to onLocationChanged(AMapLocation) on the main thread; a last
 * known fix, if any, is delivered right after the request.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
	private static final String LBS = "lbs";

	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, Request> requests = new HashMap<AMapLocationListener, Request>();
	private boolean gpsEnable;

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationUpdates(String provider, long minTime,
			float minDistance, AMapLocationListener listener) {
		removeUpdates(listener);
		final Request request = new Request(listener, provider,
				Math.max(0L, minTime), Math.max(0f, minDistance));
		requests.put(listener, request);
		register(request);
		Location last = null;
		for (String name : providers(provider)) {
			Location location = locationManager.getLastKnownLocation(name);
			if (location != null && (last == null || location.getTime() > last.getTime())) {
				last = location;
			}
		}
		if (last != null) {
			final Location fix = last;
			handler.post(new Runnable() {
				@Override
				public void run() {
					request.onLocationChanged(fix);
				}
			});
		}
	}

	public void setGpsEnable(boolean enable) {
		if (gpsEnable == enable) {
			return;
		}
		gpsEnable = enable;
		for (Request request : requests.values()) {
			locationManager.removeUpdates(request);
			register(request);
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		Request request = requests.remove(listener);
		if (request != null) {
			locationManager.removeUpdates(request);
		}
	}

	public void destory() {
		for (Request request : requests.values()) {
			locationManager.removeUpdates(request);
		}
		requests.clear();
	}

	private void register(Request request) {
		for (String name : providers(request.provider)) {
			locationManager.requestLocationUpdates(name, request.minTime,
					request.minDistance, request, Looper.getMainLooper());
		}
	}

	/** The device's providers standing for the given AMap provider name. */
	private List<String> providers(String provider) {
		List<String> wanted = new ArrayList<String>();
		// Unlike AMap, whose "lbs" provider locates through AMap's own network service, this asks
		// only the platform's network and GPS providers.
		if (LBS.equals(provider)) {
			wanted.add(LocationManager.NETWORK_PROVIDER);
			if (gpsEnable) {
				wanted.add(LocationManager.GPS_PROVIDER);
			}
		} else {
			wanted.add(provider);
		}
		wanted.retainAll(locationManager.getAllProviders());
		return wanted;
	}

	/** One listener's request, registered with the platform for each provider. */
	private class Request implements LocationListener {
		final AMapLocationListener listener;
		final String provider;
		final long minTime;
		final float minDistance;

		Request(AMapLocationListener listener, String provider, long minTime, float minDistance) {
			this.listener = listener;
			this.provider = provider;
			this.minTime = minTime;
			this.minDistance = minDistance;
		}

		@Override
		public void onLocationChanged(Location location) {
			// A fix posted before removeUpdates/destory is dropped.
			if (requests.get(listener) == this) {
				listener.onLocationChanged(new AMapLocation(location));
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			listener.onProviderDisabled(provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			listener.onProviderEnabled(provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			listener.onStatusChanged(provider, status, extras);
		}
	}
}
