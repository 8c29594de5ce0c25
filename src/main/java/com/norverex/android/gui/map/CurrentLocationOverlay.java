/*
 * Draws the device's own position as a custom marker with an accuracy circle, in place of the
 * stock location drawing of MyLocationOverlay. The marker hides below a configurable zoom level.
 * With tracing on, each new fix recentres the map; separately, animateToMyLocationOnFirstFix pans
 * once when the first fix arrives. Taps are never handled here, so they reach overlays drawn
 * beneath.
 */
package com.norverex.android.gui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;
import com.norverex.android.R;

public class CurrentLocationOverlay extends MyLocationOverlay {
    private MapView mMapView;
    private Bitmap mMarker;

    private Paint mPaintBorder;
    private Paint mPaintFill;
    private Point mCurrentPoint = new Point();

    private boolean mTraceEnabled;
    private int mMinZoomLevel = 1;

    /**
     * Guards against a null location, since the base class may run this before a position is
     * known.
     */
    private Runnable mAnimateToMyLocationRunnable = new Runnable() {
        @Override
        public void run() {
            if (CurrentLocationOverlay.this.getMyLocation() != null) {
                mMapView.getController().animateTo(CurrentLocationOverlay.this.getMyLocation());
            }
        }
    };

    public CurrentLocationOverlay(Context context, MapView mapView) {
        super(context, mapView);
        mMapView = mapView;
        mMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_icon_me);
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        // The base class records the fix before the optional recentring, so getMyLocation()
        // already reflects it.
        super.onLocationChanged(location);
        if (mTraceEnabled) {
            // Converts degrees to microdegrees for GeoPoint, truncating toward zero.
            mMapView.getController().animateTo(new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6)));
        }
    }

    public boolean animateToMyLocationOnFirstFix() {
        // Passes on runOnFirstFix's result, which reports whether a fix already existed when the
        // runnable was queued.
        return runOnFirstFix(mAnimateToMyLocationRunnable);
    }

    public void setMinZoomLevelForItemVisibility(int zoomLevel) {
        mMinZoomLevel = zoomLevel;
    }

    public int getMinZoomLevelForItemVisibility() {
        return mMinZoomLevel;
    }

    public boolean isTraceEnabled() {
        return mTraceEnabled;
    }

    public void setTraceEnabled(boolean enable) {
        mTraceEnabled = enable;
    }

    @Override
    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
        if (mapView.getZoomLevel() >= mMinZoomLevel) {
            Projection proj = mapView.getProjection();
            proj.toPixels(myLocation, mCurrentPoint);
            // Offsets by half the bitmap width and its full height, so the bitmap's bottom centre
            // sits on the location.
            canvas.drawBitmap(mMarker, (int)(mCurrentPoint.x - mMarker.getWidth() * 0.5), mCurrentPoint.y - mMarker.getHeight(), null);

            // accuracy circle around the current location
            mPaintBorder = new Paint();
            mPaintBorder.setStyle(Paint.Style.STROKE);
            mPaintBorder.setAntiAlias(true);
            mPaintBorder.setColor(0xEE6CA6FE);

            mPaintFill = new Paint();
            mPaintFill.setStyle(Paint.Style.FILL);
            mPaintFill.setColor(0x152CA6FE);

            // metersToEquatorPixels scales by the equator's meters-per-pixel, so away from the
            // equator the circle is only an approximation of the accuracy radius.
            int radius = (int)proj.metersToEquatorPixels(lastFix.getAccuracy());
            canvas.drawCircle(mCurrentPoint.x, mCurrentPoint.y, radius, mPaintBorder);
            // The fill is drawn after the stroke over the same circle, with a low alpha so the map
            // stays visible inside.
            canvas.drawCircle(mCurrentPoint.x, mCurrentPoint.y, radius, mPaintFill);
        }
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        // Returning false leaves every tap for the other overlays.
        return false;
    }
}
