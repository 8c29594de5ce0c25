/*
 * Holds one access point's MAC address and signal strength. Both are fixed at construction and
 * read back through getters.
 */
package com.melmelia.norverex.location;

public class AccessPoint {
	
	final private String mMacAddress;
	final private int mSignalStrength;
	
	public AccessPoint(String macAddress,int signalStrength) {
		
		mMacAddress=macAddress;
		mSignalStrength=signalStrength;
		
	}

	/**
	 * @return the mMacAddress
	 */
	public String getMacAddress() {
		return mMacAddress;
	}

	/**
	 * @return the mSignalStrength
	 */
	public int getSignalStrength() {
		return mSignalStrength;
	}

}
