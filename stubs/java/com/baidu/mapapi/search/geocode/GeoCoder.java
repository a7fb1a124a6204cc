// Stand-in for the Baidu map SDK's com.baidu.mapapi.search.geocode.GeoCoder (Baidu's geocoding
// server): hands a reverse geocode on to android.location.Geocoder on a worker thread and gives the
// result to the listener on the main thread.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeoCoder {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Geocoder geocoder;
	private volatile OnGetGeoCoderResultListener listener;

	private GeoCoder() {
		geocoder = new Geocoder(SDKInitializer.getContext(), Locale.CHINA);
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/** Returns at once; the listener hears the result later. */
	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final double latitude = option.location.latitude;
		final double longitude = option.location.longitude;
		new Thread() {
			public void run() {
				final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
				try {
					List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);
					if (list == null || list.isEmpty()) {
						result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
					} else {
						Address a = list.get(0);
						result.addressDetail.province = a.getAdminArea();
						result.addressDetail.city = a.getLocality();
						result.addressDetail.district = a.getSubLocality();
						result.address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
						result.error = SearchResult.ERRORNO.NO_ERROR;
					}
				} catch (IOException e) {
					result.error = SearchResult.ERRORNO.NETWORK_ERROR;
				}
				handler.post(new Runnable() {
					public void run() {
						OnGetGeoCoderResultListener l = listener;
						if (l != null) {
							l.onGetReverseGeoCodeResult(result);
						}
					}
				});
			}
		}.start();
		// Always true in this stub, even when the lookup later fails; Baidu's GeoCoder returns
		// false when it could not send the request.
		return true;
	}

	/** After this the listener hears nothing more. */
	public void destroy() {
		listener = null;
	}
}
