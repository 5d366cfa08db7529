/*
 * Replacement doing the real work: one address found for a
 * GeocodeQuery, made from an android.location.Address.
 */
package com.amap.api.services.geocoder;

import android.location.Address;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeAddress {
	private final LatLonPoint latLonPoint;
	private final String formatAddress;

	GeocodeAddress(Address address) {
		latLonPoint = new LatLonPoint(address.getLatitude(), address.getLongitude());
		formatAddress = GeocodeSearch.formatAddress(address);
	}

	public LatLonPoint getLatLonPoint() {
		return latLonPoint;
	}

	public String getFormatAddress() {
		return formatAddress;
	}
}
