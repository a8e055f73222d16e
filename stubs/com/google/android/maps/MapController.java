/* Stand-in for the Google Maps add-on's MapController (not served by the registries here): moves the stand-in MapView. */
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public int setZoom(int zoomLevel) {
		map.zoom = Math.max(1, Math.min(21, zoomLevel));
		map.postInvalidate();
		return map.zoom;
	}

	public void animateTo(GeoPoint point) {
		map.center = point;
		map.postInvalidate();
	}
}
