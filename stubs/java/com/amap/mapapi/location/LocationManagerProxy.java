// Stand-in for AMap SDK 1.x com.amap.mapapi.location.LocationManagerProxy: hands requests on to
// Android's LocationManager. AMap's own network provider "lbs" is Android's "network" provider.
package com.amap.mapapi.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

public class LocationManagerProxy {

	private final LocationManager locationManager;

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/** Updates arrive on the calling thread's Looper, as with LocationManager. */
	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			LocationListener listener) {
		if ("lbs".equals(provider)) {
			provider = LocationManager.NETWORK_PROVIDER;
		}
		locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
	}

	public void removeUpdates(LocationListener listener) {
		locationManager.removeUpdates(listener);
	}
}
