// Stand-in for the Baidu map SDK's com.baidu.mapapi.SDKInitializer: keeps the application context
// that the other Baidu stand-ins (BitmapDescriptorFactory, GeoCoder) work with.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context context;

	public static void initialize(Context context) {
		SDKInitializer.context = context.getApplicationContext();
	}

	/** The context given to initialize, for the other stand-ins. */
	public static Context getContext() {
		return context;
	}
}
