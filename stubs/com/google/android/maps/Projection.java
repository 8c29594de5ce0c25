// Stand-in for Google Maps Android API v1 (maps.jar add-on): not served by any registry; plain stand-in.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between map points and screen pixels of a MapView.
 */
public interface Projection {

    /** Screen pixel of the point, written to out (a new Point when out is null) and returned. */
    Point toPixels(GeoPoint in, Point out);

    /** Map point at the screen pixel. */
    GeoPoint fromPixels(int x, int y);

    /** Length in pixels of the given meters at the equator at the current zoom. */
    float metersToEquatorPixels(float meters);
}
