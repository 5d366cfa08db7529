/*
 * Replacement doing the real work: an AMap location is an
 * android.location.Location wrapped as it comes from Android's LocationManager.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}
}
