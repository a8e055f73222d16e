package com.dalrotor.androsensor;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Map overlay that draws its drawable, centred, at the point of each added item (the position
 * marker and the heading marker). A tap on a marker shows its item's title (the address) and
 * snippet (the accuracy) in a dialog.
 */
public class Overlayitem extends Overlay {
	private final Context context;
	private final Drawable marker;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();

	public Overlayitem(Context context, Drawable marker) {
		this.context = context;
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

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		if (event.getAction() != MotionEvent.ACTION_UP || marker == null) return false;
		for (OverlayItem item : items) {
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			if (Math.abs(event.getX() - p.x) <= marker.getIntrinsicWidth() / 2
					&& Math.abs(event.getY() - p.y) <= marker.getIntrinsicHeight() / 2) {
				new AlertDialog.Builder(context).setTitle(item.getTitle()).setMessage(item.getSnippet())
						.setNeutralButton("OK", null).show();
				return true;
			}
		}
		return false;
	}
}
