/*
 * Immutable pair of an access point's MAC address string and its signal strength, both fixed at
 * construction.
 */
package com.norverex.core.location;

public class AccessPoint {
	
	private final String mMacAddress;
	private final int mSignalStrength;

	public AccessPoint(String macAddress, int signalStrength) {
		mMacAddress = macAddress;
		mSignalStrength = signalStrength;
	}
	
	public String getMacAddress() {
		return mMacAddress;
	}
	
	public int getSignalStrength() {
		return mSignalStrength;
	}

}
