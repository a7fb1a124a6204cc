/*
 * Lazy singleton. The first call creates the shared BitmapUtils from the context it is given;
 * later calls return that instance and ignore their argument.
 */
package com.fennozo.ematchbiz.util;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

/**
 * 全局共用一个BitmapUtils
 */
public final class BitmapHelp {

	private static BitmapUtils bitmapUtils;

	private BitmapHelp() {
	}

	/**
	 * @param appContext application context
	 */
	public static synchronized BitmapUtils getBitmapUtils(Context appContext) {
		// The method is synchronized, so two threads cannot each create an instance.
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(appContext);
		}
		return bitmapUtils;
	}
}
