package com.dalrotor.androsensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Map overlay that draws its drawable, centred, at the point of each added item (the position
 * marker and the heading marker).
 */
public class Overlayitem extends Overlay {
	private final Drawable marker;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();

	public Overlayitem(Context context, Drawable marker) {
		this.marker = marker;
	}

	public void addOverlay(OverlayItem item) {
		items.add(item);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || marker == null) return;
		int w = marker.getIntrinsicWidth() / 2;
		int h = marker.getIntrinsicHeight() / 2;
		for (OverlayItem item : items) {
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			marker.setBounds(p.x - w, p.y - h, p.x + w, p.y + h);
			marker.draw(canvas);
		}
	}
}
