/*
 * Replacement doing the real work: a point to look up the
 * address of. Android's Geocoder takes neither a search radius nor a coordinate system, so only
 * the point is kept.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
	private final LatLonPoint point;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
	}

	public LatLonPoint getPoint() {
		return point;
	}
}
