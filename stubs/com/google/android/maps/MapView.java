// Stand-in for Google Maps Android API v1 (maps.jar add-on): not served by any registry; plain stand-in.
// No map tiles are fetched or drawn: the view keeps centre and zoom, projects points with a Mercator
// mapping, pans on drag, and draws its overlays and hands them touches and taps.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view. At zoom level z the world is 256 * 2^z pixels wide; the centre point sits in the
 * middle of the view.
 */
public class MapView extends ViewGroup {

    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    private static final double EARTH_CIRCUMFERENCE_METERS = 40075016.686;
    private static final double MAX_LATITUDE = 85.05112878;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private final Projection mProjection = new MercatorProjection();
    private final int mTouchSlop;
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = MIN_ZOOM;
    private ZoomControls mZoomControls;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    /**
     * Unlike the MapView of the Maps add-on, which throws IllegalArgumentException when its
     * context is not a MapActivity, this stub's constructor accepts any context.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Shows or hides zoom in/out buttons at the bottom of the map. */
    public void setBuiltInZoomControls(boolean on) {
        if (on && mZoomControls == null) {
            mZoomControls = new ZoomControls(getContext());
            mZoomControls.setOnZoomInClickListener(new OnClickListener() {
                public void onClick(View v) {
                    setZoom(mZoom + 1);
                }
            });
            mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
                public void onClick(View v) {
                    setZoom(mZoom - 1);
                }
            });
            addView(mZoomControls);
        }
        if (mZoomControls != null) {
            mZoomControls.setVisibility(on ? VISIBLE : GONE);
        }
    }

    public MapController getController() {
        return mController;
    }

    /** The overlays, drawn in list order; touches and taps go to the last one first. */
    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    public Projection getProjection() {
        return mProjection;
    }

    int setZoom(int zoomLevel) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        invalidate();
        return mZoom;
    }

    void setCenter(GeoPoint point) {
        mCenter = point;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mZoomControls != null) {
            final int w = mZoomControls.getMeasuredWidth();
            final int h = mZoomControls.getMeasuredHeight();
            final int left = (r - l - w) / 2;
            mZoomControls.layout(left, b - t - h, left + w, b - t);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
        for (int i = 0; i < mOverlays.size(); i++) {
            mOverlays.get(i).draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = mOverlays.size() - 1; i >= 0; i--) {
            if (mOverlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = mLastX = x;
            mDownY = mLastY = y;
            mDragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                mDragging = true;
            }
            if (mDragging) {
                // The point under the finger stays under it.
                setCenter(mProjection.fromPixels(Math.round(getWidth() / 2f - (x - mLastX)),
                        Math.round(getHeight() / 2f - (y - mLastY))));
                mLastX = x;
                mLastY = y;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (!mDragging) {
                final GeoPoint p = mProjection.fromPixels(Math.round(x), Math.round(y));
                for (int i = mOverlays.size() - 1; i >= 0; i--) {
                    if (mOverlays.get(i).onTap(p, this)) {
                        break;
                    }
                }
            }
            invalidate();
            break;
        case MotionEvent.ACTION_CANCEL:
            invalidate();
            break;
        }
        return true;
    }

    /** Mercator projection around the current centre at the current zoom. */
    private class MercatorProjection implements Projection {

        private double worldSize() {
            return 256.0 * (1 << mZoom);
        }

        /** 0 at longitude -180, 1 at +180. */
        private double toWorldX(GeoPoint p) {
            return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0;
        }

        /** 0 at the top (north), 1 at the bottom (south). */
        private double toWorldY(GeoPoint p) {
            final double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1E6));
            final double sin = Math.sin(Math.toRadians(lat));
            return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        }

        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            final double size = worldSize();
            out.x = (int) Math.round((toWorldX(in) - toWorldX(mCenter)) * size + getWidth() / 2.0);
            out.y = (int) Math.round((toWorldY(in) - toWorldY(mCenter)) * size + getHeight() / 2.0);
            return out;
        }

        public GeoPoint fromPixels(int x, int y) {
            final double size = worldSize();
            final double wx = Math.max(0, Math.min(1, toWorldX(mCenter) + (x - getWidth() / 2.0) / size));
            final double wy = Math.max(0, Math.min(1, toWorldY(mCenter) + (y - getHeight() / 2.0) / size));
            final double lon = wx * 360.0 - 180.0;
            final double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
            return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
        }

        public float metersToEquatorPixels(float meters) {
            return (float) (meters * worldSize() / EARTH_CIRCUMFERENCE_METERS);
        }
    }
}
