// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapView: a plain map renderer without tiles.
// It draws its BaiduMap's markers (bottom centre on the position), the my-location layer and the
// info window, and turns touches into the BaiduMap's callbacks: a tap on the info window clicks it,
// a tap on a marker clicks the marker, and pressing a draggable marker then moving drags it.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {

	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float downX;
	private float downY;
	private boolean moved;
	private InfoWindow pressedInfoWindow;
	private Marker pressedMarker;
	private float offsetX;
	private float offsetY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * Empty in this stub, as is onPause; the Baidu MapView resumes and pauses its map here.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.clear();
	}

	private RectF markerRect(Marker marker) {
		PointF pt = map.toScreen(marker.position);
		Bitmap b = marker.icon == null ? null : marker.icon.bitmap;
		if (b == null) {
			return new RectF(pt.x, pt.y, pt.x, pt.y);
		}
		return new RectF(pt.x - b.getWidth() / 2f, pt.y - b.getHeight(), pt.x + b.getWidth() / 2f, pt.y);
	}

	private RectF infoWindowRect(InfoWindow window) {
		PointF pt = map.toScreen(window.position);
		Bitmap b = window.bitmapDescriptor.bitmap;
		float bottom = pt.y + window.yOffset;
		return new RectF(pt.x - b.getWidth() / 2f, bottom - b.getHeight(), pt.x + b.getWidth() / 2f, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Marker marker : map.markers) {
			if (marker.icon != null && marker.icon.bitmap != null) {
				RectF r = markerRect(marker);
				canvas.drawBitmap(marker.icon.bitmap, r.left, r.top, null);
			}
		}
		MyLocationData data = map.myLocationData;
		if (map.myLocationEnabled && data != null) {
			PointF pt = map.toScreen(new LatLng(data.latitude, data.longitude));
			paint.setColor(Color.argb(60, 0, 120, 255));
			canvas.drawCircle(pt.x, pt.y, data.accuracy * map.pixelsPerMetre(data.latitude), paint);
			paint.setColor(Color.rgb(0, 120, 255));
			canvas.drawCircle(pt.x, pt.y, 8, paint);
		}
		InfoWindow window = map.infoWindow;
		if (window != null && window.bitmapDescriptor.bitmap != null) {
			RectF r = infoWindowRect(window);
			canvas.drawBitmap(window.bitmapDescriptor.bitmap, r.left, r.top, null);
		}
	}

	private boolean beyondSlop(float x, float y) {
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		return Math.abs(x - downX) > slop || Math.abs(y - downY) > slop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Only taps and marker drags are handled: dragging elsewhere does not pan the map and
		// pinching does not zoom it, unlike the Baidu MapView.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			moved = false;
			dragging = false;
			pressedInfoWindow = null;
			pressedMarker = null;
			InfoWindow window = map.infoWindow;
			if (window != null && window.bitmapDescriptor.bitmap != null && infoWindowRect(window).contains(x, y)) {
				pressedInfoWindow = window;
			} else {
				for (int i = map.markers.size() - 1; i >= 0; i--) {
					Marker marker = map.markers.get(i);
					if (markerRect(marker).contains(x, y)) {
						pressedMarker = marker;
						PointF pt = map.toScreen(marker.position);
						offsetX = x - pt.x;
						offsetY = y - pt.y;
						break;
					}
				}
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!moved && beyondSlop(x, y)) {
				moved = true;
				if (pressedMarker != null && pressedMarker.draggable) {
					dragging = true;
					if (map.onMarkerDragListener != null) {
						map.onMarkerDragListener.onMarkerDragStart(pressedMarker);
					}
				}
			}
			if (dragging) {
				pressedMarker.position = map.fromScreen(x - offsetX, y - offsetY);
				invalidate();
				if (map.onMarkerDragListener != null) {
					map.onMarkerDragListener.onMarkerDrag(pressedMarker);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				if (map.onMarkerDragListener != null) {
					map.onMarkerDragListener.onMarkerDragEnd(pressedMarker);
				}
			} else if (!moved && !beyondSlop(x, y)) {
				if (pressedInfoWindow != null) {
					if (pressedInfoWindow.listener != null) {
						pressedInfoWindow.listener.onInfoWindowClick();
					}
				} else if (pressedMarker != null && map.onMarkerClickListener != null) {
					map.onMarkerClickListener.onMarkerClick(pressedMarker);
				}
			}
			dragging = false;
			pressedInfoWindow = null;
			pressedMarker = null;
			return true;
		default:
			return true;
		}
	}
}
