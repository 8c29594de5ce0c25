package com.norverex.core.location;

import com.norverex.core.integration.jswitch.interfaces.SwitchFacingClient;

/**
 * Locator with pluggable support for Cell, Mobile Network, WiFI and GPS
 * 
 * Consumers should create a sub class of this locator.
 */
public abstract class Locator{
	
	public static final int AUTO_MODE = 1;
	public static final int MANUAL_MODE = 2;
	public static final int DISABLED = 3;
	
	private SwitchFacingClient mJswitch;
	private long mLastUpdateTimeMillis;
	
	public Locator() {
	}
	
	public void setJswitch(SwitchFacingClient jswitch){
		mJswitch = jswitch;
	}

	public long getLastSubmittedTimeMillis() {
		return mLastUpdateTimeMillis;
	}

	/**
	 * Reads all three sources, then sends only if tracking has started and at least one source
	 * returned data.
	 */
	public void submitLocation() {

		CellInfo cellInfo = getCellInfo();
		GPSInfo gpsInfo = getGPSInfo();
		WiFiInfo wiFiInfo = getWiFiInfo();
		
		if (isStarted() && (cellInfo != null || gpsInfo != null || wiFiInfo != null)) {
			
			CellInfo[] cells = null;
			// Always a one-element array, whose element is null when only GPS or WiFi data was
			// found.
			cells = new CellInfo[]{cellInfo};

			// Without a jswitch nothing is sent, and no error is raised.
			if(mJswitch != null){
				mJswitch.sendLocationInfo(cells, gpsInfo, wiFiInfo);
			}
		}

		// Set even when nothing was sent, so this records the last attempt rather than the last
		// delivery.
		mLastUpdateTimeMillis = System.currentTimeMillis();
	}

	/**
	 * True if any single lookup kind is supported.
	 */
	public boolean supportsAutoLocationLookup() {
		return supportsCellIdLookup() || supportsGpsLookup() || supportsWiFiLookup();
	}
	
	/**
	 * @return true if the class supports cell id
	 */
	public abstract boolean supportsCellIdLookup();

	/**
	 * @return true if the class supports WIFI lookup
	 */
	public abstract boolean supportsWiFiLookup();

	/**
	 * @return true if the class supports GPS 
	 */
	public abstract boolean supportsGpsLookup();

	/**
	 * @return cell info, null if cellId not supported
	 */
	public abstract CellInfo getCellInfo();

	/**
	 * @return GPS info if supported otherwise return null
	 */
	public abstract GPSInfo getGPSInfo();

	/**
	 * @return WiFi info if supported otherwise return null
	 */
	public abstract WiFiInfo getWiFiInfo();
	
	/**
	 * Initialise listeners and lookup current or last known location
	 */
	public abstract void startTracking();

	/**
	 * Stop any GPS and Location listeners
	 */
	public abstract void stopTracking();

	/**
	 * @return true if class has been started ( see startTracking )
	 */
	public abstract boolean isStarted();
	
}
