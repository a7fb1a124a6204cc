// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Marker: an icon on the map whose bottom
// centre sits on its position; a draggable one moves with the finger.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker {

	LatLng position;
	final BitmapDescriptor icon;
	final boolean draggable;

	Marker(MarkerOptions options) {
		this.position = options.position;
		this.icon = options.icon;
		this.draggable = options.draggable;
	}

	public LatLng getPosition() {
		return position;
	}
}
