/*
 * Replacement doing the real work: an address to look up,
 * optionally within a city. GeocodeSearch hands it on to Android's Geocoder.
 */
package com.amap.api.services.geocoder;

public class GeocodeQuery {
	private final String locationName;
	private final String city;

	public GeocodeQuery(String locationName, String city) {
		this.locationName = locationName;
		this.city = city;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getCity() {
		return city;
	}
}
