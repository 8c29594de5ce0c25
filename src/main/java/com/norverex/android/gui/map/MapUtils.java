/*
 * Stateless helpers that convert between microdegree GeoPoints, degree-based location objects and
 * screen points, and measure distances in meters or pixels. Geographic distances go through
 * Android's Location.distanceBetween on degree values obtained by dividing by 1E6.
 */
package com.norverex.android.gui.map;

import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.norverex.core.location.GeoLocation;

public class MapUtils {
    public static int distanceBetween(GeoPoint point1, GeoPoint point2) {
        float[] results = new float[]{0};
        Location.distanceBetween((double) point1.getLatitudeE6() / 1E6, (double) point1.getLongitudeE6() / 1E6,
                (double) point2.getLatitudeE6() / 1E6, (double) point2.getLongitudeE6() / 1E6,
                results);
        // Truncates to whole meters, so distances under 1 m return 0.
        return (int) results[0];
    }

    public static float meterToDegree(float meter) {
        // Uses a fixed meters-per-degree figure, e.g. 1113.25 m gives 0.01 degrees. This holds for
        // latitude anywhere but for longitude only near the equator.
        return meter / 111325.0f;
    }

    public static double distanceBetween(Point point1, Point point2) {
        double x = point1.x - point2.x;
        double y = point1.y - point2.y;
        // Plain Euclidean distance in pixels, e.g. points (0,0) and (3,4) give 5.
        return Math.sqrt(x * x + y * y);
    }

    public static double distanceBetween(float x1, float y1, float x2, float y2) {
        double x = x1 - x2;
        double y = y1 - y2;
        return Math.sqrt(x * x + y * y);
    }


    public static GeoPoint getGeoPoint(com.norverex.core.model.contact.Location loc) {
        GeoPoint point = null;
        // Returns null when the location is missing or has no geographic coordinates; callers must
        // check.
        if (loc != null && loc.hasGeographicCoordinates()) {
            point = new GeoPoint((int)(loc.getLat() * 1E6), (int)(loc.getLon() * 1E6));
        }
        return point;
    }

    public static com.norverex.core.model.contact.Location getContactLocation(GeoPoint pt) {
        // Longitude is passed before latitude here. The last argument stamps the location with the
        // current time in milliseconds.
        return new com.norverex.core.model.contact.Location(null, (double)pt.getLongitudeE6() / 1E6, (double)pt.getLatitudeE6() / 1E6,
                null, -1.0, null, null, null, System.currentTimeMillis());
    }

    public static GeoLocation getGeoLocation(GeoPoint geoPoint) {
        return new GeoLocation((double)geoPoint.getLatitudeE6() / 1E6, (double)geoPoint.getLongitudeE6() / 1E6);
    }
}
