/*
 * Draws the accuracy circle of one fix as a translucent filled disc with a stronger two-pixel
 * outline. The constructor fixes the centre, latitude, radius in metres and both paints once; each
 * draw converts the centre to screen pixels and turns the metre radius into pixels for the current
 * zoom and latitude.
 */
package com.dalrotor.androsensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Map overlay that draws the accuracy circle of a fix: radius in metres around the position.
 */
public class circleOverlay extends Overlay {
	private final GeoPoint center;
	private final double latitude;
	private final float accuracy;
	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

	public circleOverlay(Context context, double latitude, double longitude, float accuracy) {
		// GeoPoint takes microdegrees, so a latitude of 48.2 becomes 48200000.
		this.center = new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
		this.latitude = latitude;
		this.accuracy = accuracy;
		fill.setColor(Color.argb(50, 0, 100, 255));
		border.setColor(Color.argb(160, 0, 100, 255));
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(2);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing, so each frame paints the circle once.
		if (shadow) return;
		Point p = mapView.getProjection().toPixels(center, null);
		// Mercator stretches distances by 1/cos(latitude) away from the equator.
		float radius = (float) (mapView.getProjection().metersToEquatorPixels(accuracy) / Math.cos(Math.toRadians(latitude)));
		canvas.drawCircle(p.x, p.y, radius, fill);
		canvas.drawCircle(p.x, p.y, radius, border);
	}
}
