/*
 * Replacement doing the real work: the address found for a
 * RegeocodeQuery, made from an android.location.Address.
 */
package com.amap.api.services.geocoder;

import android.location.Address;

public class RegeocodeAddress {
	private final String formatAddress;

	RegeocodeAddress(Address address) {
		formatAddress = GeocodeSearch.formatAddress(address);
	}

	public String getFormatAddress() {
		return formatAddress;
	}
}
