// Stand-in for AMap SDK 1.x com.amap.mapapi.map.MapView: a plain map renderer without tiles. It
// keeps the centre and zoom (Web Mercator, 256-pixel tiles), draws its overlays, places child views
// at their GeoPoint and offers each tap to the overlays, topmost first.
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.amap.mapapi.core.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	/** Places a child view so that its alignment point sits on a GeoPoint. */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	GeoPoint center = new GeoPoint(39909230, 116397428);
	int zoom = 12;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private boolean builtInZoomControls;
	private boolean traffic;
	private boolean satellite;
	private float downX;
	private float downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public void setBuiltInZoomControls(boolean on) {
		// Only stored: this stub shows no zoom buttons, while the AMap MapView shows its built-in
		// zoom controls when this is on.
		builtInZoomControls = on;
	}

	public void setTraffic(boolean on) {
		// Only stored: with no tiles drawn, the flag changes nothing on screen, while the AMap
		// MapView shows or hides its traffic layer.
		traffic = on;
		invalidate();
	}

	public void setSatellite(boolean on) {
		// Only stored: with no tiles drawn, the flag changes nothing on screen, while the AMap
		// MapView switches to satellite imagery.
		satellite = on;
		invalidate();
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, zoom);
	}

	private static double worldX(int lonE6, double size) {
		return (lonE6 / 1e6 + 180) / 360 * size;
	}

	private static double worldY(int latE6, double size) {
		double sin = Math.sin(Math.toRadians(latE6 / 1e6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}

	/** Screen pixels of a point, relative to this view. */
	Point toPixels(GeoPoint p) {
		double size = worldSize();
		double x = worldX(p.getLongitudeE6(), size) - worldX(center.getLongitudeE6(), size) + getWidth() / 2.0;
		double y = worldY(p.getLatitudeE6(), size) - worldY(center.getLatitudeE6(), size) + getHeight() / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	/** The point shown at the given screen pixels. */
	GeoPoint fromPixels(float x, float y) {
		double size = worldSize();
		double wx = worldX(center.getLongitudeE6(), size) + x - getWidth() / 2.0;
		double wy = worldY(center.getLatitudeE6(), size) + y - getHeight() / 2.0;
		double lon = wx / size * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (lp.point != null) {
					Point pt = toPixels(lp.point);
					x = pt.x;
					y = pt.y;
				}
				int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				if (horizontal == Gravity.CENTER_HORIZONTAL) {
					x -= w / 2;
				} else if (horizontal == Gravity.RIGHT) {
					x -= w;
				}
				int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				if (vertical == Gravity.BOTTOM) {
					y -= h;
				} else if (vertical == Gravity.CENTER_VERTICAL) {
					y -= h / 2;
				}
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/** A tap (press and release without moving) goes to the overlays, topmost first, until one takes it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable()) {
			return super.onTouchEvent(event);
		}
		// Only taps are handled here: dragging does not pan the map and pinching does not zoom it,
		// unlike the AMap MapView.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				GeoPoint p = fromPixels(event.getX(), event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
				invalidate();
			}
			break;
		default:
			break;
		}
		return true;
	}
}
