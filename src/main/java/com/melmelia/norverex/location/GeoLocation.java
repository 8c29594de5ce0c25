/*
 * Holds a latitude and longitude, readable through getters and open to subclasses as protected
 * fields. Equality and hashing both compare the exact bit patterns of the two doubles.
 */
package com.melmelia.norverex.location;

public class GeoLocation {
	
	protected double mLat,mLon;
	
	public GeoLocation(double lat, double lon) {
		mLat=lat;
		mLon=lon;
	}

	public double getLatitude(){
		return mLat;
	}
	
	public double getLongitude(){
		return mLon;
	}
	
	@Override
    public int hashCode() {
            final int prime = 31;
            int result = 1;
            long temp;
            // doubleToLongBits makes 0.0 and -0.0 hash and compare as different, and makes NaN
            // match NaN, which keeps hashCode in step with equals.
            temp = Double.doubleToLongBits(mLat);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(mLon);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            return result;
    }

    /**
     * Compares the bits of the doubles, as hashCode does. Null or an argument of another class
     * (a GPSInfo, say) returns false.
     */
    @Override
    public boolean equals(Object o) {

    	if(o != null && o.getClass() == getClass()){
    		GeoLocation other=(GeoLocation)o;
    		return Double.doubleToLongBits(other.mLat) == Double.doubleToLongBits(this.mLat)
    				&& Double.doubleToLongBits(other.mLon) == Double.doubleToLongBits(this.mLon);
    	}
    	
    	return false;
    }
    
	@Override
	public String toString() {
		
		// Latitude is printed first, for example "GeoLocation:1.5,2.0".
		return "GeoLocation:"+mLat+","+mLon;
		
	}
	
}
