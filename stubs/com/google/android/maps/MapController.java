// Stand-in for Google Maps Android API v1 (maps.jar add-on): not served by any registry; plain stand-in.
package com.google.android.maps;

/**
 * Moves and zooms its MapView.
 */
public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    /** Sets the zoom level, kept within 1..21, and returns the new level. */
    public int setZoom(int zoomLevel) {
        return mMapView.setZoom(zoomLevel);
    }

    public void setCenter(GeoPoint point) {
        mMapView.setCenter(point);
    }
}
