// Stand-in for Google Maps Android API v1 (maps.jar add-on): not served by any registry; plain stand-in.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An overlay of markers. The subclass supplies the items through size() and createItem(int) and
 * calls populate() after every change; taps on a marker go to onTap(int).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable mDefaultMarker;
    private final ArrayList<Item> mItems = new ArrayList<Item>();
    private final Point mPoint = new Point();
    private int mLastFocusedIndex = -1;

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /** Sets the marker's bounds so its bottom centre sits on the item's point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        final int w = marker.getIntrinsicWidth();
        final int h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h, w - w / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items anew from size() and createItem(int). */
    protected final void populate() {
        mItems.clear();
        final int size = size();
        for (int i = 0; i < size; i++) {
            mItems.add(createItem(i));
        }
    }

    /** The item at this position, as last populated. */
    public final Item getItem(int position) {
        return mItems.get(position);
    }

    protected void setLastFocusedIndex(int index) {
        mLastFocusedIndex = index;
    }

    /** Called when the marker of item index was tapped; returns true when handled. */
    protected boolean onTap(int index) {
        return false;
    }

    private Drawable getMarker(Item item) {
        final Drawable marker = item.getMarker(0);
        return marker != null ? marker : mDefaultMarker;
    }

    /** Draws the markers in item order, each placed by its bounds around its point. */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        final Projection projection = mapView.getProjection();
        for (Item item : mItems) {
            final Drawable marker = getMarker(item);
            if (marker != null) {
                projection.toPixels(item.getPoint(), mPoint);
                canvas.save();
                canvas.translate(mPoint.x, mPoint.y);
                marker.draw(canvas);
                canvas.restore();
            }
        }
    }

    /** Hit-tests the markers, top-most (last drawn) first, and hands a hit to onTap(int). */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        final Projection projection = mapView.getProjection();
        final Point tap = projection.toPixels(p, null);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            final Item item = mItems.get(i);
            final Drawable marker = getMarker(item);
            if (marker != null) {
                projection.toPixels(item.getPoint(), mPoint);
                if (marker.getBounds().contains(tap.x - mPoint.x, tap.y - mPoint.y)) {
                    mLastFocusedIndex = i;
                    return onTap(i);
                }
            }
        }
        return false;
    }
}
