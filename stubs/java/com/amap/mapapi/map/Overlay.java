// Stand-in for AMap SDK 1.x com.amap.mapapi.map.Overlay: something the MapView draws over the map
// and offers taps to.
package com.amap.mapapi.map;

import android.graphics.Canvas;

import com.amap.mapapi.core.GeoPoint;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap was handled, so overlays below do not see it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
