/*
 * A geographic point with an accuracy value, built on GeoLocation. Equality and hashing add
 * accuracy to the two coordinates, all compared bit for bit.
 */
package com.norverex.core.location;

public class GPSInfo extends GeoLocation {
    private final double accuracy;

    /**
     * The arguments come longitude first, but GeoLocation takes latitude first, so they are passed
     * swapped: GPSInfo(10, 50, 5) has latitude 50 and longitude 10.
     */
    public GPSInfo(double longitude, double latitude, double accuracy) {
        super(latitude, longitude);
        this.accuracy = accuracy;
    }

    public double getAccuracy() {
        return accuracy;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(accuracy);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mLat);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mLon);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // A GPSInfo never equals a plain GeoLocation at the same point. This check rejects it
        // here, and GeoLocation.equals requires the exact same class, so equality holds in neither
        // direction.
        if (!(obj instanceof GPSInfo))
            return false;
        GPSInfo other = (GPSInfo) obj;
        if (Double.doubleToLongBits(accuracy) != Double
                .doubleToLongBits(other.accuracy))
            return false;
        if (Double.doubleToLongBits(mLat) != Double
                .doubleToLongBits(other.mLat))
            return false;
        if (Double.doubleToLongBits(mLon) != Double
                .doubleToLongBits(other.mLon))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "GPSInfo [Acc=" + accuracy + ", Lat=" + mLat + ", Lon=" + mLon
                + "]";
    }

}
