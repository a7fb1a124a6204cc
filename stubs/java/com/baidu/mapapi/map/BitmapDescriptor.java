// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BitmapDescriptor: an image to draw on the map.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {

	/** May be null when the resource could not be decoded; then nothing is drawn. */
	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
