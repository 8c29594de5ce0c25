package com.norverex.core.model.contact;

import com.norverex.core.util.ClassUtil;

/**
 * A place as the server reports it (the "user_data.loc" map, a home location or a search hit).
 * Longitude comes before latitude in the constructor. A coordinate of 1000 means unknown, as does
 * an accuracy of -1.
 */
public class Location {

    /** The source the server names for a location the user set by hand. */
    private static final String SOURCE_MANUAL = "manual";

    private final String mSource;
    private final double mLon;
    private final double mLat;
    private final String mName;
    private final double mAccuracy;
    private final String mLocalName;
    private final String mArea;
    private final String mCountry;
    private final double mTime;

    /**
     * @param aTime when the location was taken, in server seconds.
     */
    public Location(String aSource, double aLon, double aLat, String aName, double aAccuracy, String aLocalName,
            String aArea, String aCountry, double aTime) {
        mSource = aSource;
        mLon = aLon;
        mLat = aLat;
        mName = aName;
        mAccuracy = aAccuracy;
        mLocalName = aLocalName;
        mArea = aArea;
        mCountry = aCountry;
        mTime = aTime;
    }

    public double getLon() {
        return mLon;
    }

    public double getLat() {
        return mLat;
    }

    public String getName() {
        return mName;
    }

    public double getAccuracy() {
        return mAccuracy;
    }

    public String getArea() {
        return mArea;
    }

    public String getCountry() {
        return mCountry;
    }

    public double getTime() {
        return mTime;
    }

    /**
     * @return false if either coordinate is unknown (1000).
     */
    public boolean hasGeographicCoordinates() {
        return mLon != 1000 && mLat != 1000;
    }

    /**
     * @return true if the user set this location by hand (source "manual").
     */
    public boolean isManual() {
        return SOURCE_MANUAL.equals(mSource);
    }

    @Override
    public boolean equals(Object aOther) {
        if (!(aOther instanceof Location)) {
            return false;
        }
        Location other = (Location) aOther;
        return mLon == other.mLon && mLat == other.mLat && mAccuracy == other.mAccuracy && mTime == other.mTime
                && ClassUtil.areObjectsEqual(mSource, other.mSource) && ClassUtil.areObjectsEqual(mName, other.mName)
                && ClassUtil.areObjectsEqual(mLocalName, other.mLocalName)
                && ClassUtil.areObjectsEqual(mArea, other.mArea) && ClassUtil.areObjectsEqual(mCountry, other.mCountry);
    }

    @Override
    public int hashCode() {
        return mName != null ? mName.hashCode() : 0;
    }
}
