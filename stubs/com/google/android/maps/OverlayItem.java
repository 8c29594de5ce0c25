// Stand-in for Google Maps Android API v1 (maps.jar add-on): not served by any registry; plain stand-in.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One marker of an ItemizedOverlay: a point with a title, a snippet and an optional own marker.
 */
public class OverlayItem {

    private final GeoPoint mPoint;
    private final String mTitle;
    private final String mSnippet;
    private Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /** The item's own marker, or null when the overlay's default marker is used. */
    public Drawable getMarker(int stateBitset) {
        return mMarker;
    }

    /** The marker's bounds place it relative to the point (see ItemizedOverlay.boundCenterBottom). */
    public void setMarker(Drawable marker) {
        mMarker = marker;
    }
}
