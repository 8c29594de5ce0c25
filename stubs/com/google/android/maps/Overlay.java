// Stand-in for Google Maps Android API v1 (maps.jar add-on): not served by any registry; plain stand-in.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * A layer drawn over the map. MapView draws its overlays in list order and hands them touches and taps.
 */
public abstract class Overlay {

    public Overlay() {
    }

    /** Draws the layer; the base layer draws nothing. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Returns true when the event was handled. */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }

    /** Returns true when the tap was handled, so lower overlays do not get it. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
