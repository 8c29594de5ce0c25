/*
 * Adds an accuracy value to a geographic position and uses it in equality, hashing and the printed
 * form. Two fixes at the same spot with different accuracy are therefore unequal.
 */
package com.melmelia.norverex.location;

public class GPSInfo extends GeoLocation{

	final private double accuracy;
	
	/**
	 * Takes longitude before latitude, the reverse of GeoLocation, and swaps them for the
	 * superclass: new GPSInfo(2.0, 1.5, 10) has latitude 1.5 and longitude 2.0.
	 */
	public GPSInfo(double longitude,double latitude,double accuracy) {
		super(latitude, longitude);
		this.accuracy=accuracy;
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
            // Each step folds the 64 bits into an int by XORing the high half onto the low half,
            // then mixes that in with the prime 31.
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

            // A plain GeoLocation argument returns false here, just as GeoLocation.equals rejects
            // a GPSInfo, so comparisons between the two classes agree in both directions.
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
    	
    	return "GPSInfo [Acc="+accuracy+", Lat="+mLat+", Lon="+mLon+"]";
    	
    }
	
}
