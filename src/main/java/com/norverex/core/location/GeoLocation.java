package com.norverex.core.location;

/**
 * Coordinates are stored latitude first. The fields are protected so subclasses such as GPSInfo
 * read them directly.
 */
public class GeoLocation {

	protected double mLat;
	protected double mLon;

	public GeoLocation(double lat, double lon) {
		mLat = lat;
		mLon = lon;
	}

	public double getLatitude() {
		return mLat;
	}

	public double getLongitude() {
		return mLon;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(mLat);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mLon);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

        @Override
	public boolean equals(final Object o) {
		boolean eql = false;
		// Only the same class compares equal (a GPSInfo also compares its accuracy); then the two
		// coordinates are compared.
		if (o != null && o.getClass() == getClass()) {
			final GeoLocation oth = (GeoLocation) o;
			// Bitwise comparison, consistent with hashCode: NaN matches NaN, and 0.0 differs from -0.0.
			if (Double.doubleToLongBits(oth.mLat) == Double.doubleToLongBits(mLat)
					&& Double.doubleToLongBits(oth.mLon) == Double.doubleToLongBits(mLon)) {
				eql = true;
			}
		}
		return eql;
	}

        @Override
	public String toString() {
            return "GeoLocation:" + mLat + "," + mLon;
	}
}
