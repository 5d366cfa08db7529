/*
 * Replacement doing the real work: AMap geocoding handed on to
 * Android's Geocoder, one shared by all searches of the application. From API 33 the Geocoder's
 * own asynchronous lookups are used, before that a background thread; either way the result is
 * posted to the main looper. rCode 0 means the lookup ran (the list may be empty), 27 a network
 * or service failure (the Geocoder's error or IOException), 29 any other failure.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {
	/** Coordinate system of AMap; Android's Geocoder ignores it. */
	public static final String AMAP = "autonavi";

	private static final int CODE_SUCCESS = 0;
	private static final int CODE_NETWORK = 27;
	private static final int CODE_OTHER = 29;
	private static final int MAX_RESULTS = 10;

	private static Context geocoderContext;
	private static Geocoder geocoder;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public interface OnGeocodeSearchListener {
		void onGeocodeSearched(GeocodeResult result, int rCode);

		void onRegeocodeSearched(RegeocodeResult result, int rCode);
	}

	public GeocodeSearch(Context context) {
		synchronized (GeocodeSearch.class) {
			if (geocoderContext != context.getApplicationContext()) {
				geocoderContext = context.getApplicationContext();
				geocoder = new Geocoder(geocoderContext);
			}
		}
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationNameAsyn(GeocodeQuery query) {
		String locationName = query.getLocationName();
		String city = query.getCity();
		if (locationName != null && city != null && city.length() > 0
				&& !locationName.contains(city)) {
			locationName = city + " " + locationName;
		}
		final String name = locationName;
		if (Build.VERSION.SDK_INT >= 33) {
			try {
				geocoder.getFromLocationName(name, MAX_RESULTS, new Geocoder.GeocodeListener() {
					@Override
					public void onGeocode(List<Address> addresses) {
						postGeocode(addresses, CODE_SUCCESS);
					}

					@Override
					public void onError(String errorMessage) {
						postGeocode(null, CODE_NETWORK);
					}
				});
			} catch (RuntimeException e) {
				postGeocode(null, CODE_OTHER);
			}
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					postGeocode(geocoder.getFromLocationName(name, MAX_RESULTS), CODE_SUCCESS);
				} catch (IOException e) {
					postGeocode(null, CODE_NETWORK);
				} catch (RuntimeException e) {
					postGeocode(null, CODE_OTHER);
				}
			}
		}.start();
	}

	public void getFromLocationAsyn(RegeocodeQuery query) {
		final LatLonPoint point = query.getPoint();
		if (Build.VERSION.SDK_INT >= 33) {
			try {
				geocoder.getFromLocation(point.getLatitude(), point.getLongitude(), 1,
						new Geocoder.GeocodeListener() {
							@Override
							public void onGeocode(List<Address> addresses) {
								postRegeocode(addresses, CODE_SUCCESS);
							}

							@Override
							public void onError(String errorMessage) {
								postRegeocode(null, CODE_NETWORK);
							}
						});
			} catch (RuntimeException e) {
				postRegeocode(null, CODE_OTHER);
			}
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					postRegeocode(geocoder.getFromLocation(point.getLatitude(),
							point.getLongitude(), 1), CODE_SUCCESS);
				} catch (IOException e) {
					postRegeocode(null, CODE_NETWORK);
				} catch (RuntimeException e) {
					postRegeocode(null, CODE_OTHER);
				}
			}
		}.start();
	}

	private void postGeocode(List<Address> addresses, final int rCode) {
		List<GeocodeAddress> list = new ArrayList<GeocodeAddress>();
		if (addresses != null) {
			for (Address address : addresses) {
				list.add(new GeocodeAddress(address));
			}
		}
		final GeocodeResult result = new GeocodeResult(list);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGeocodeSearched(result, rCode);
				}
			}
		});
	}

	private void postRegeocode(List<Address> addresses, final int rCode) {
		RegeocodeAddress address = null;
		if (addresses != null && addresses.size() > 0) {
			address = new RegeocodeAddress(addresses.get(0));
		}
		final RegeocodeResult result = new RegeocodeResult(address);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRegeocodeSearched(result, rCode);
				}
			}
		});
	}

	/** The address lines joined by spaces, or the feature name when there are none. */
	static String formatAddress(Address address) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (text.length() > 0) {
				text.append(' ');
			}
			text.append(address.getAddressLine(i));
		}
		return text.length() > 0 ? text.toString() : address.getFeatureName();
	}
}
