/*
 * Immutable cell-tower reading: country code, network code, area code, tower id and signal
 * strength. Equality and hashing cover all five fields, so two readings of the same tower with
 * different strengths are unequal.
 */
package com.norverex.core.location;

public class CellInfo {

	protected final long mMobileCountryCode, mMobileNetworkCode, mLocationAreaCode, mCellTowerId, mSignalStrength;


	public CellInfo(long mobileCountryCode, long mobileNetworkCode,  long locationAreaCode, long cellTowerId, long aSignalStrength) {
		mMobileCountryCode = mobileCountryCode;
		mMobileNetworkCode = mobileNetworkCode;
		mLocationAreaCode = locationAreaCode;
		mCellTowerId = cellTowerId;
		mSignalStrength = aSignalStrength;
	}
	
	/**
	 * -1 marks an unknown field. Signal strength is not checked, so a reading whose only -1 is its
	 * strength still counts as complete.
	 */
	public boolean hasAllCellInformation() {
		return (mMobileCountryCode != -1 && mMobileNetworkCode != -1  && mLocationAreaCode != -1 && mCellTowerId != -1);
	}

	public long getCellTowerId() {
		return mCellTowerId;
	}

	public long getLocationAreaCode() {
		return mLocationAreaCode;
	}

	public long getMobileCountryCode() {
		return mMobileCountryCode;
	}

	public long getMobileNetworkCode() {
		return mMobileNetworkCode;
	}

        public long getSignalStrength() {
		return mSignalStrength;
	}

        @Override
	public String toString() {
		// super.toString() adds the class name and identity hash, so two equal cells print
		// differently.
		return super.toString() + 
				" [CID=" + mCellTowerId + ", LAC=" + mLocationAreaCode + ", MCC=" + mMobileCountryCode + ", MNC=" + mMobileNetworkCode
                                + ", mSignalStrength=" + mSignalStrength +
				"]";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded to an int by XOR of its high and low 32 bits, then mixed in with the
		// usual multiplier 31. This covers the same five fields that equals compares.
		result = prime * result + (int) (mCellTowerId ^ (mCellTowerId >>> 32));
		result = prime * result
				+ (int) (mLocationAreaCode ^ (mLocationAreaCode >>> 32));
		result = prime * result
				+ (int) (mMobileCountryCode ^ (mMobileCountryCode >>> 32));
		result = prime * result
				+ (int) (mMobileNetworkCode ^ (mMobileNetworkCode >>> 32));
                result = prime * result
                                + (int) (mSignalStrength ^ (mSignalStrength >>> 32));
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof lets a subclass instance equal a CellInfo with the same five values.
		if (!(obj instanceof CellInfo))
			return false;
		CellInfo other = (CellInfo) obj;
		if (mCellTowerId != other.mCellTowerId)
			return false;
		if (mLocationAreaCode != other.mLocationAreaCode)
			return false;
		if (mMobileCountryCode != other.mMobileCountryCode)
			return false;
		if (mMobileNetworkCode != other.mMobileNetworkCode)
			return false;
                if (mSignalStrength != other.mSignalStrength)
			return false;
		return true;
	}
}
