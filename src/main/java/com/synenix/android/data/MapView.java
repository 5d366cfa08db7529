/*
 * Holds an AMap reference behind a private getter; nothing here assigns it.
 */
package com.synenix.android.data;

import com.amap.api.maps2d.AMap;

public class MapView {
	private AMap map;

	private AMap getAmapInstance() {
		return map;

	}
}
