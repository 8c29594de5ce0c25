/*
 * Wraps a raw Vector of AccessPoint objects.
 */
package com.norverex.core.location;

import java.util.Vector;

public class WiFiInfo {

	private Vector mAccessPoints; //<AccessPoint>
	
	public WiFiInfo(Vector accessPoints){
		mAccessPoints=accessPoints;
	}
	
	@Override
	public String toString() {
		
		String wiFiInfo="WiFiInfo [ ";
		
		// Each element is cast to AccessPoint, so any other type throws ClassCastException. An
		// empty Vector prints "WiFiInfo [ ]".
		for (int i = 0; i < mAccessPoints.size(); i++) {
			AccessPoint ap = (AccessPoint)mAccessPoints.elementAt(i);
			wiFiInfo += "(AP: "+ap.getMacAddress()+", Strength: "+ap.getSignalStrength()+") ";
		}
		
		return wiFiInfo+"]";
		
	}

	/**
	 * @return the mAccessPoints
	 */
	public Vector getAccessPoints() {
		// Returns the stored Vector itself, so changes made through it also show in toString.
		return mAccessPoints;
	}
	
}
