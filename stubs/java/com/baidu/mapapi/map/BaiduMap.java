// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMap: the map state behind a MapView.
// It keeps the centre and zoom (Web Mercator, 256-pixel tiles), the markers in the order added, one
// info window, the my-location data and the listeners; the MapView draws it and feeds it touches.
package com.baidu.mapapi.map;

import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMarkerClickListener {
		/** Returns true when the click was handled. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);

		void onMarkerDragStart(Marker marker);
	}

	private final MapView mapView;
	LatLng center = new LatLng(39.915, 116.404);
	float zoom = 12;
	final List<Marker> markers = new ArrayList<Marker>();
	InfoWindow infoWindow;
	MyLocationData myLocationData;
	boolean myLocationEnabled;
	OnMarkerClickListener onMarkerClickListener;
	OnMarkerDragListener onMarkerDragListener;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		onMarkerDragListener = listener;
	}

	/** One info window at a time: showing one replaces the last. */
	public void showInfoWindow(InfoWindow infoWindow) {
		this.infoWindow = infoWindow;
		mapView.invalidate();
	}

	public void hideInfoWindow() {
		infoWindow = null;
		mapView.invalidate();
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		mapView.invalidate();
	}

	/** The my-location layer is drawn only while enabled. */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		mapView.invalidate();
	}

	/** Moves the centre and zoom at once; the stand-in does not animate. */
	public void animateMapStatus(MapStatusUpdate update) {
		center = update.target;
		zoom = update.zoom;
		mapView.invalidate();
	}

	public Marker addOverlay(OverlayOptions options) {
		// Only MarkerOptions work in this stub; any other OverlayOptions subclass fails this cast
		// with a ClassCastException. Baidu's BaiduMap also accepts options for other overlays,
		// such as polylines and circles.
		Marker marker = new Marker((MarkerOptions) options);
		markers.add(marker);
		mapView.invalidate();
		return marker;
	}

	/** Removes every marker and the info window. */
	public void clear() {
		markers.clear();
		infoWindow = null;
		mapView.invalidate();
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, zoom);
	}

	private static double worldX(double longitude, double size) {
		return (longitude + 180) / 360 * size;
	}

	private static double worldY(double latitude, double size) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}

	/** Screen pixels of a point, relative to the MapView. */
	PointF toScreen(LatLng p) {
		double size = worldSize();
		return new PointF((float) (worldX(p.longitude, size) - worldX(center.longitude, size) + mapView.getWidth() / 2.0),
				(float) (worldY(p.latitude, size) - worldY(center.latitude, size) + mapView.getHeight() / 2.0));
	}

	/** The point shown at the given screen pixels. */
	LatLng fromScreen(float x, float y) {
		double size = worldSize();
		double wx = worldX(center.longitude, size) + x - mapView.getWidth() / 2.0;
		double wy = worldY(center.latitude, size) + y - mapView.getHeight() / 2.0;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size)))), wx / size * 360 - 180);
	}

	/** Pixels per metre at the given latitude. */
	float pixelsPerMetre(double latitude) {
		return (float) (worldSize() / (2 * Math.PI * 6378137 * Math.cos(Math.toRadians(latitude))));
	}
}
