/*
 * Replacement doing the real work: the AMap location listener.
 * LocationManagerProxy delivers each fix from Android's LocationManager to
 * onLocationChanged(AMapLocation), on the main thread.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
