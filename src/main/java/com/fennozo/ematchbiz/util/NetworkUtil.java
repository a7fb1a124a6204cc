/*
 * Reports whether the active network is connected. It returns false when the connectivity service
 * or an active network is missing.
 */
package com.fennozo.ematchbiz.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public final class NetworkUtil {

	private NetworkUtil() {
	}

	/**
	 * 当前网络是否已连接
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only the active network is checked, and a connected network returns true even when it
		// cannot reach the server.
		return info != null && info.isConnected();
	}
}
