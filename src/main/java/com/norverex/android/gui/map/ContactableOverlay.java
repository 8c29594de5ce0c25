/*
 * Shows contacts or groups as tappable map markers with balloons, and keeps them in a list guarded
 * by one lock because items can be added, removed and read by the map from different threads. Each
 * change to the list (removeAll, addOrUpdate) ends with populate(), which makes the base overlay
 * re-read the items through size() and createItem(). A tap first gathers every item within a
 * finger's reach of the tapped one. It then opens a single balloon or a list balloon for that
 * cluster. Drawing and tapping both stop working below the set minimum zoom level, and
 * adjustMapCenter fits the camera to the current items.
 */
package com.norverex.android.gui.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.ViewConfiguration;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.norverex.core.Log;
import com.norverex.core.model.Contactable;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;
import java.util.Collection;

public class ContactableOverlay extends BalloonItemizedOverlay<ContactableOverlayItem> {
    private static final String TAG = ContactableOverlay.class.getSimpleName();
    /**
     * Not read by this class; kept only for callers through the getter and setter.
     */
    private int mMaxSearchRadiusMeter;
    private ArrayList<ContactableOverlayItem> mOverlays = new ArrayList<ContactableOverlayItem>();
    private MapView mMapView;
    private int mMinZoomLevel = 1;
    private final Object mLock = new Object();
    /**
     * Fixed at construction; only reported back through isGroup().
     */
    private final boolean mIsGroup;
    private Context mContext;
    /**
     * Soft limit used by the bulk addOrUpdate: the list may pass it and is only trimmed on the
     * next bulk call.
     */
    private int mMaxItems;

    public ContactableOverlay(Drawable defaultMarker, MapView mapView, int maxItems, boolean isGroup) {
        // boundCenterBottom anchors the marker's bottom centre on the item's point, so the pin tip
        // marks the location.
        super(boundCenterBottom(defaultMarker), mapView);
        mIsGroup = isGroup;
        mMapView = mapView;
        mContext = mMapView.getContext();
        mMaxItems = maxItems;
        // Runs after mOverlays is initialised, so the base overlay starts with an empty,
        // consistent item count.
        populate();

        final int markerHeight = defaultMarker.getIntrinsicHeight();
        Log.d(TAG, "markerHeight:" + markerHeight);
        // define vertical offset, so the balloon will be placed
        // directly over associated item icon
        if (markerHeight > 0) {
            setBalloonBottomOffset(markerHeight);
        }
    }

    public boolean isGroup() {
        return mIsGroup;
    }

    public void setMaxSearchRadius(int radiusMeter) {
        mMaxSearchRadiusMeter = radiusMeter;
    }

    public void setMinZoom(int zoomLevel) {
        mMinZoomLevel = zoomLevel;
    }

    /**
     * Same zoom threshold that draw() and onTap() apply.
     */
    public boolean isVisible() {
        return mMapView.getZoomLevel() >= mMinZoomLevel;
    }

    public int getMaxSearchRadius() {
        return mMaxSearchRadiusMeter;
    }

    public void removeAll() {
        synchronized (mLock) {
            mOverlays.clear();
            // The focus index is cleared before populate() so the base overlay keeps no index into
            // the emptied list.
            setLastFocusedIndex(-1);
            populate();
        }
        // Outside the lock, because hiding the balloon touches the view and needs none of the list
        // state.
        hideBalloon();
    }

    public void addOrUpdate(ContactableOverlayItem overlayItem) {
        synchronized (mLock) {
            // indexOf uses ContactableOverlayItem.equals, which compares the wrapped contacts. An
            // item for a contact already present is therefore dropped, and the existing entry
            // stays in place.
            int index = mOverlays.indexOf(overlayItem);
            if (index < 0) {
                mOverlays.add(overlayItem);
            }
            populate();
        }
    }

    public void addOrUpdate(Collection<Contactable> items) {
        synchronized (mLock) {
            // Trimming happens before the new items are added, so the size can still exceed
            // mMaxItems after this call. For example, with mMaxItems 100 and 101 items, 25 are
            // removed from the front (the earliest added) and the new ones are then appended. If
            // mMaxItems is below 4, nothing is removed.
            if (size() > mMaxItems) {
                int i;
                // drop the oldest quarter of the items
                for (i = 0; i < mMaxItems / 4; ++i) {
                    mOverlays.remove(0);
                }
                // Indices shifted by the removal, so any focused index would now point at a
                // different item.
                setLastFocusedIndex(-1);
                Log.w(TAG, i + " old items were removed");
            }

            for (Contactable item : items) {
                ContactableOverlayItem overlayItem = ContactableOverlayItem.create(item);
            Log.v(TAG, "addOrUpdate: " + overlayItem);
                // create() returns null for contacts without geographic coordinates; those are
                // skipped silently.
                if (overlayItem != null) {
                    int index = mOverlays.indexOf(overlayItem);
                    if (index < 0) {
                        mOverlays.add(overlayItem);
                    }
                }
            }
            populate();
        }
    }

    public void adjustMapCenter(boolean zoomToSpan) {
        MapController mc = mMapView.getController();
        ArrayList<ContactableOverlayItem> overlays;
        synchronized (mLock) {
            // Snapshot under the lock, so the loop below can read the points without holding it.
            overlays = new ArrayList<ContactableOverlayItem>(mOverlays);
        }
        int size = overlays.size();
        if (size == 1) {
            mc.animateTo(overlays.get(0).getPoint());
        }
        else if (size > 1) {
            // Bounding box in microdegrees. For valid coordinates the later (max+min) sums stay
            // within int range, since latitude is at most 90,000,000 and longitude 180,000,000 in
            // magnitude.
            int minLat = Integer.MAX_VALUE;
            int maxLat = Integer.MIN_VALUE;
            int minLon = Integer.MAX_VALUE;
            int maxLon = Integer.MIN_VALUE;

            for (ContactableOverlayItem item : overlays) {
                int lat = item.getPoint().getLatitudeE6();
                int lon = item.getPoint().getLongitudeE6();

                maxLat = Math.max(lat, maxLat);
                minLat = Math.min(lat, minLat);
                maxLon = Math.max(lon, maxLon);
                minLon = Math.min(lon, minLon);
            }
            if(zoomToSpan) {
                // Measures the box diagonal in meters. Only spreads wider than 100 km change the
                // zoom; otherwise the current zoom is kept and the map just pans.
                int distance = MapUtils.distanceBetween(new GeoPoint(maxLat, maxLon), new GeoPoint(minLat, minLon));
                Log.v(TAG, "distance:" + distance);
                if (distance > 100000) {    //if distance > 100km
                    mc.zoomToSpan(Math.abs(maxLat - minLat), Math.abs(maxLon - minLon));
                }
            }
            // Centre of the box, e.g. latitudes 10,000,000 and 20,000,000 give 15,000,000.
            mc.animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
        }
    }

    @Override
    protected ContactableOverlayItem createItem(int i) {
        synchronized(mLock) {
            return mOverlays.get(i);
        }
    }

    public int size() {
        synchronized(mLock) {
            return mOverlays.size();
        }
    }

    @Override
    public void draw(android.graphics.Canvas canvas, MapView mapv, boolean shadow){
        // The shadow pass is never drawn, and below the minimum zoom the markers are not drawn at
        // all.
        if(shadow == false && mapv.getZoomLevel() >= mMinZoomLevel) {
            super.draw(canvas, mapv, shadow);
        }
    }
    /**
     * Turns a pixel radius into meters at the tapped item's screen position. It projects a point
     * distancePixels to the right, measures the ground distance to it, and returns every item in
     * src within that many meters. The tapped item itself is included at distance 0. The caller
     * must hold mLock while src is mOverlays.
     */
    private static ArrayList<ContactableOverlayItem> getNearbyItems(MapView mapView, ArrayList<ContactableOverlayItem> src, ContactableOverlayItem item, int distancePixels) {
        GeoPoint geoPoint = item.getPoint();
        Projection projection = mapView.getProjection();
        double startLat = (double)geoPoint.getLatitudeE6() / 1E6;
        double startLon = (double)geoPoint.getLongitudeE6() / 1E6;
        float[] results = new float[]{0};
        Log.v(TAG, "start Lat,Lon:" +startLat + ", "+ startLon + ", geoPoint:"+ geoPoint);
        Point centerPixel = new Point();
        projection.toPixels(geoPoint, centerPixel);
        GeoPoint farPoint = projection.fromPixels(centerPixel.x + distancePixels, centerPixel.y);
        Location.distanceBetween(startLat, startLon, (double)farPoint.getLatitudeE6() / 1E6, (double)farPoint.getLongitudeE6() / 1E6, results);
        float fingerTouchThresholdInMeters = results[0];
        Log.d(TAG, "finterTouchThresholdInMeters:" + fingerTouchThresholdInMeters);
        ArrayList<ContactableOverlayItem> items = new ArrayList<ContactableOverlayItem>();
        // A start point with latitude or longitude exactly 0 yields an empty list. Any item with a
        // zero coordinate is likewise skipped.
        if (startLat != 0 && startLon != 0) {
            Log.d(TAG, "mOverlays size:" + src.size());
            for (ContactableOverlayItem overlayItem : src) {
                double endLat = (double)overlayItem.getPoint().getLatitudeE6() / 1E6;
                double endLon = (double)overlayItem.getPoint().getLongitudeE6() / 1E6;
                if (endLat == 0 || endLon == 0) {
                    continue;
                }
                Location.distanceBetween(startLat, startLon,endLat, endLon, results);
                if (results[0] <= fingerTouchThresholdInMeters) {
                    Log.d(TAG, "item added:" + overlayItem.getContactable().getDisplayName() + ", distance between tapped item:" + results[0]);
                    items.add(overlayItem);
                }
            }
        }
        return items;
    }

    @Override
    protected boolean onTap(final int index) {
        // Taps below the minimum zoom, or that find no items, still return true and so are
        // consumed without any action.
        boolean r = true;
        if (mMapView.getZoomLevel() <  mMinZoomLevel) {
            Log.w(TAG, "onTap ignored due to the zoomLevel");
        } else {
            ArrayList<ContactableOverlayItem> items = new ArrayList<ContactableOverlayItem>();
            synchronized (mLock) {
                // An index past the end of a shrunken list matches nothing.
                if (index < mOverlays.size()) {
                    ContactableOverlayItem item = mOverlays.get(index);
                    // The scaled touch slop is the platform's finger tolerance in pixels for this
                    // display density.
                    items = getNearbyItems(mMapView, mOverlays, item, ViewConfiguration.get(mContext).getScaledTouchSlop());
                }
            }
            // One match is the tapped item alone, so the normal single balloon opens. Several
            // matches are passed on so the balloon can list the whole cluster.
            if (items.size() == 1) {
                r = super.onTap(index);
            } else if (items.size() > 0) {
                r = super.onTap(index, items);
            }
        }
        return r;
    }
}
