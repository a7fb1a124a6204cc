// Stand-in for AMap SDK 1.x com.amap.mapapi.map.ItemizedOverlay: draws each item's marker at its
// point (the marker's bounds are offset to the point) and focuses the item whose marker is tapped.
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	public interface OnFocusChangeListener {
		@SuppressWarnings("rawtypes")
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private Item focus;
	private OnFocusChangeListener onFocusChangeListener;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again through size() and createItem(int). */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		this.onFocusChangeListener = listener;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Rect bounds = defaultMarker.copyBounds();
		for (Item item : items) {
			Point pt = mapView.toPixels(item.getPoint());
			defaultMarker.setBounds(bounds.left + pt.x, bounds.top + pt.y, bounds.right + pt.x,
					bounds.bottom + pt.y);
			defaultMarker.draw(canvas);
		}
		defaultMarker.setBounds(bounds);
	}

	/** The topmost item whose marker holds the tapped point gets the focus. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p);
		Rect bounds = defaultMarker.getBounds();
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			Point pt = mapView.toPixels(item.getPoint());
			if (bounds.contains(tap.x - pt.x, tap.y - pt.y)) {
				if (focus != item) {
					focus = item;
					if (onFocusChangeListener != null) {
						onFocusChangeListener.onFocusChanged(this, item);
					}
				}
				return true;
			}
		}
		return false;
	}
}
