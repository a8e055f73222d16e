/*
 * Stand-in for the Google Maps add-on's Projection (not served by the registries here): Web Mercator
 * pixels of the stand-in MapView, 256 px per world at zoom 0, the map's centre in the middle of the view.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private static final double EQUATOR_METRES = 40075016.686;
	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	private double worldPixels() {
		return 256.0 * Math.pow(2, map.zoom);
	}

	private double x(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldPixels();
	}

	private double y(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldPixels();
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) out = new Point();
		out.x = (int) Math.round(x(in) - x(map.center) + map.getWidth() / 2.0);
		out.y = (int) Math.round(y(in) - y(map.center) + map.getHeight() / 2.0);
		return out;
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters * worldPixels() / EQUATOR_METRES);
	}
}
