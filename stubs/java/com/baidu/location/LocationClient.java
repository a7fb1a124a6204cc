// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient (the location device):
// each start() takes the newest last-known fix of Android's "gps" and "network" providers on a
// worker thread, adds its address through android.location.Geocoder when the option asks for one,
// and hands it to the registered listeners on the main thread unless stop() came first. With no
// fix known, the listeners hear nothing.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

	private final Context context;
	private final Geocoder geocoder;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private volatile LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	public LocationClient(Context context) {
		this.context = context;
		geocoder = new Geocoder(context, Locale.CHINA);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		new Thread() {
			public void run() {
				final BDLocation location = locate();
				if (location == null) {
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						if (!started) {
							return;
						}
						for (BDLocationListener l : listeners) {
							l.onReceiveLocation(location);
						}
					}
				});
			}
		}.start();
	}

	public void stop() {
		started = false;
	}

	private BDLocation locate() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (SecurityException e) {
				// no permission for this provider
			}
		}
		if (best == null) {
			return null;
		}
		BDLocation location = new BDLocation();
		location.latitude = best.getLatitude();
		location.longitude = best.getLongitude();
		location.radius = best.getAccuracy();
		if (option.isNeedAddress) {
			try {
				List<Address> list = geocoder.getFromLocation(location.latitude, location.longitude, 1);
				if (list != null && !list.isEmpty()) {
					Address a = list.get(0);
					location.province = a.getAdminArea();
					location.city = a.getLocality();
					location.district = a.getSubLocality();
					location.addrStr = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
				}
			} catch (IOException e) {
				// the fix goes out without an address
			}
		}
		return location;
	}
}
