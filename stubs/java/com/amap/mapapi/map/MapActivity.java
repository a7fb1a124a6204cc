// Stand-in for AMap SDK 1.x com.amap.mapapi.map.MapActivity: the Activity that hosts a MapView.
package com.amap.mapapi.map;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/** Concrete here, because ShowMapActivity does not override it. */
	protected boolean isRouteDisplayed() {
		return false;
	}
}
