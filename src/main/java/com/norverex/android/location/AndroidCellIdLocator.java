/*
 * Wraps the Android telephony, location and Wi-Fi services as a Locator that reports the current
 * GSM cell, a recent GPS fix and the strongest nearby access points. The constructor probes each
 * service once and sets the support flags that the getters and supports methods read. getCellInfo
 * and getGPSInfo return a value only when it differs from the last submitted one, and stopTracking
 * clears that memory. When no fresh fix exists, getGPSInfo registers one background listener
 * thread so later last-known-location queries can succeed; stopTracking unregisters it and quits
 * its looper. Visibility changes stop tracking while hidden and restart it on return.
 */
package com.norverex.android.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.norverex.android.NorverexApplication;
import com.norverex.android.gui.VisibilityChangeListener;
import com.norverex.core.Log;
import com.norverex.core.location.AccessPoint;
import com.norverex.core.location.CellInfo;
import com.norverex.core.location.GPSInfo;
import com.norverex.core.location.Locator;
import com.norverex.core.location.WiFiInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class AndroidCellIdLocator extends Locator implements VisibilityChangeListener {

    private static final String TAG = AndroidCellIdLocator.class.getSimpleName();

    /**
     * Set only in the constructor and never changed afterwards, so they describe what was found at
     * creation time.
     */
    private boolean mCellIdSupport = false;
    private boolean mLocationSupport = false;
    private boolean mWiFiSupport = false;

    /**
     * Last values handed out; a reading equal to them is withheld, and stopTracking resets both to
     * null so the next reading is reported again.
     */
    private GPSInfo mSubmittedLocation = null;
    private CellInfo mSubmittedCell = null;	
    
    // The maximum age in milliseconds of a last known location that we consider useful
    private final long MAX_GPS_TIME_VALIDITY_MS = 2 * 60 * 1000;
    /**
     * Minimum time (30 minutes) and distance (250 m) between updates for the listener registered
     * in getGPSInfo.
     */
    private final long MIN_GPS_TIME_UPDATES = 30 * 60 * 1000;
    private final long MIN_GPS_DISTANCE = 250;

    protected Context mContext = null;
    private GPSProviderListener mGPSListener = null;
    private LocationManager mLocationManager = null;
    private TelephonyManager mTelephonyManager = null;
    private WifiManager mWiFiManager = null;    
    
    private boolean mIsStarted = false;     
    private boolean mWasPaused = false;
    
    /**
     * Static, so a fix cached by one instance serves every instance when the provider later has no
     * last known location.
     */
    private static Location mLastCachedLocation = null;
    	
    /**
     * Runs its own looper so location callbacks arrive off the caller's thread; its callbacks only
     * log.
     */
    private class GPSProviderListener extends HandlerThread implements LocationListener{
    	
    	Handler mHandler = null;
    	
    	public GPSProviderListener(String name) {
    		super(name);
		}
    	
    	/**
    	 * The handler is built after super.start() because the thread's looper exists only once
    	 * the thread runs; exit() relies on this handler, so it must follow start().
    	 */
    	@Override
    	public void start() {
    		super.start();
    		mHandler = new Handler(getLooper());
    	}
    	
		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, "onLocationChanged:" + location.getLongitude() + "," + location.getLatitude() + ", accuracy:" + location.getAccuracy() );
			// here we dont need to do anything
			// mGPSListener is passed to requestLocationUpdates() to make sure getLastKnownLocation() won't return null.
			// this class exists just to cope with this.
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, "onProviderDisabled: Provider " + provider);			
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, "onProviderEnabled: Provider " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "onStatusChanged: Provider " + provider + ", status:" + status);
		}		
		
		public void exit() {
			mHandler.getLooper().quit();
		}
	};

    /**
     * The listener is registered before the null check, so even an instance built with a null
     * context receives visibility changes.
     */
    public AndroidCellIdLocator(Context aAppContext) {
        mContext = aAppContext;
        NorverexApplication.registerVisibilityChangeListener(this);

        // Silly to continue constructing if the app context is null
        if(aAppContext == null)
            return;

        //
        // First use the telephony manager to get the phone type and if its
        // defined as TYPE_GSM then obviously it supports cell ID lookup.
        //
        try {
            // Cell lookup counts as supported only for GSM phones, since getCellInfo casts the
            // cell location to GsmCellLocation.
            mTelephonyManager = (TelephonyManager) aAppContext.getSystemService(Context.TELEPHONY_SERVICE);
            if(mTelephonyManager != null)
                mCellIdSupport = (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM);
        }
        catch(Exception anException) {
            Log.e(TAG, "Getting phone type", anException);
        }

        //
        // Use the location manager to see if we have GPS support on the device
        //
        try {
            Criteria lCriteria = new Criteria();
            lCriteria.setAccuracy(Criteria.ACCURACY_FINE);
            mLocationManager = (LocationManager) aAppContext.getSystemService(Context.LOCATION_SERVICE);
            // Passing false counts providers that are currently disabled, so support means the
            // hardware exists, not that it is on.
            if(mLocationManager != null)
                mLocationSupport = (mLocationManager.getBestProvider(lCriteria, false) != null);
        }
        catch(Exception anException) {
            Log.e(TAG, "Getting GPS support", anException);
        }
        
        try{
        	mWiFiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        	if(mWiFiManager != null)
        		mWiFiSupport = true;
        }
        catch(Exception anException) {
            Log.e(TAG, "Getting WiFi support", anException);
        }
        
        Log.d(TAG, "AndroidCellIdLocator() - cell ID support:" + mCellIdSupport + ", GPS support:" + mLocationSupport);
    }

    @Override
    public CellInfo getCellInfo() {
    	TelephonyManager lTelephonyManager = mTelephonyManager;
        CellInfo lInfo = null;

        if (mCellIdSupport && lTelephonyManager != null) {
            try {
            	//
    	        // mcc+mnc (MCC is Mobile Country Code, MNC is Mobile Network Code)
    	        //
    	        String lOperator = lTelephonyManager.getNetworkOperator();

    	        // If no operator info could be obtained return null.
    	        if (lOperator == null || lOperator.length() < 3) {
    	            Log.d(TAG, "getCellInfo() - No cell information available.");
    	            return null;
    	        }

    	        long lCountryCode = Integer.parseInt(lOperator.substring(0,3));
    	        long lNetworkCode = Integer.parseInt(lOperator.substring(3));

    	        GsmCellLocation lGsmCellLocation = (GsmCellLocation)lTelephonyManager.getCellLocation();
    	        
		        int lCellId = lGsmCellLocation.getCid();
    	        int lAreaCode = lGsmCellLocation.getLac();
				
    	        CellInfo lIdCellInfo = new CellInfo(lCountryCode, lNetworkCode, lAreaCode, lCellId, -100L);
    	        
    	        // Incomplete cells and repeats of the last submitted cell yield null, so calling
    	        // twice on the same cell returns the cell once, then null.
    	        if (!lIdCellInfo.hasAllCellInformation() || lIdCellInfo.equals(mSubmittedCell)) 
    	        {
    	        } 
    	        else 
    	        {
    	        	mSubmittedCell = lIdCellInfo;
    	        	lInfo = lIdCellInfo;
    	        	Log.d(TAG, "getCellInfo(): " + lInfo.toString());
    	        }
            } catch (Exception anException) {
                Log.e(TAG, "getCellInfo()", anException);
            }
            Log.d(TAG, "getCellInfo() returned " + lInfo);
        } else {
            Log.w(TAG, "getGPSInfo() returned null");    	
        }
        return lInfo;
    }

    @Override
    public GPSInfo getGPSInfo() {
        LocationManager lLocationManager = mLocationManager;
        GPSInfo lInfo = null;

        if (lLocationManager == null) {
            Log.w(TAG, "getGPSInfo() returned null");
        } else {
            long lMsSinceLastGpsPing = 0;
            try {
                // Get the best accuracy location provider from the criteria
                Criteria lCriteria = new Criteria();
                lCriteria.setAccuracy(Criteria.ACCURACY_FINE);

                // Unlike the constructor, only enabled providers are considered here.
                String lProviderName = lLocationManager.getBestProvider(lCriteria, true/*enabledOnly*/);
                if(lProviderName == null) {
                    Log.w(TAG, "No location provider for fine accuracy");
                    return null;
                }
                if(lLocationManager.isProviderEnabled(lProviderName) == false) {
                    Log.w(TAG, "Location provider " + lProviderName + " is disabled.");
                    return null;
                }

                Location lLocation = lLocationManager.getLastKnownLocation(lProviderName);
                
                if(lLocation == null){
                	// use the previous cached one
                	lLocation = mLastCachedLocation;  
                	Log.w(TAG, "Use the cached location : "+ lLocation);
                } else{                	
                	mLastCachedLocation = lLocation;
                }
                
               	// A missing location is given an age equal to the limit so it takes the else
               	// branch. A fix 90,000 ms old passes (under 120,000); one 3 minutes old, or
               	// stamped in the future (negative age), does not.
               	lMsSinceLastGpsPing = lLocation != null ? (System.currentTimeMillis() - lLocation.getTime()) : MAX_GPS_TIME_VALIDITY_MS;
                if(lMsSinceLastGpsPing >= 0 && lMsSinceLastGpsPing < MAX_GPS_TIME_VALIDITY_MS) {

                    GPSInfo lGpsInfo = new GPSInfo(lLocation.getLongitude(), lLocation.getLatitude(), lLocation.getAccuracy());
                    if (!lGpsInfo.equals(mSubmittedLocation)) {
                        lInfo = lGpsInfo;
                        Log.d(TAG, "getGPSInfo(): " + lInfo.toString() + "from provider: "+ lProviderName);                            
                    }
                } else {
                	// The listener is registered at most once per tracking session; stopTracking
                	// removes it and clears the field so a later stale fix can register again.
                	if(mGPSListener == null){
                		GPSProviderListener lListener = new GPSProviderListener("GPS Listener");                		
                		lListener.start();
                		// Request for updates so a provider will be able to serve the getLastKnownLocation() calls
                		lLocationManager.requestLocationUpdates(lProviderName,  MIN_GPS_TIME_UPDATES, MIN_GPS_DISTANCE, lListener, lListener.getLooper());
                		mGPSListener = lListener;
                	}
                }
            } catch (Exception anException) {
                Log.e(TAG, "getGPSInfo()", anException);
            }
            Log.d(TAG, "getGPSInfo() returned " + lInfo);
        }        
        return lInfo;
    }
    
    /**
     * Whether or not this device supports getting GSM information
     *
     * @return True if it can determine GSM location otherwise false
     */
    @Override
    public boolean supportsCellIdLookup() {
        return mCellIdSupport;
    }

    /**
     * Whether or not this device supports getting GPS information
     *
     * @return True if it can determine GPS location otherwise false
     */
    @Override
    public boolean supportsGpsLookup() {
        return mLocationSupport;
    }

    @Override
    public boolean isStarted() {
        return mIsStarted;
    }
    
    @Override
	public void startTracking() {
		Log.d(TAG, "startTracking");
		
    	// The flag is set before submitLocation so isStarted already reports true during that
    	// call.
    	mIsStarted = true;
		
		// make sure we have a valid gps info
        submitLocation();
	}

    @Override
	public void stopTracking() {
		Log.d(TAG, "stopTracking");
		mIsStarted = false;
		mSubmittedLocation = null;
		mSubmittedCell = null;

		if (mGPSListener != null){
			LocationManager lLocationManager = mLocationManager;
			if (lLocationManager != null){
				// Updates are removed before the looper is quit so the manager no longer targets a
				// stopped thread.
				lLocationManager.removeUpdates(mGPSListener);
			}
			mGPSListener.exit();
			mGPSListener = null;
		}

	}    

	public void close() {
    	stopTracking();    	
    	// With the managers cleared, getCellInfo and getGPSInfo return null afterwards.
    	mLocationManager = null;
    	mTelephonyManager = null;
    }

	// VisibilityChangeListener
	@Override
	public void onVisibilityChanged(boolean isVisible) {
		if (!isVisible) {
			// mWasPaused is set only when tracking was running at hide time, so becoming visible
			// restarts only what hiding stopped, not tracking stopped explicitly.
			if (mIsStarted) {
				mWasPaused = true;
				stopTracking();
			}
		} else {
			if (mWasPaused) {
				mWasPaused = false;
				startTracking();
			}
		}
	}

	@Override
	public boolean supportsWiFiLookup() {	
		return mWiFiSupport;
	}

	@Override
	public WiFiInfo getWiFiInfo() {
		
		int lHowMany = 5; // maximum number of access points reported
				
		WiFiInfo lInfo = null;
		
		// The scan runs asynchronously, so the results read next are whatever the system currently
		// holds, possibly from an earlier scan.
		mWiFiManager.startScan();
		
		List<ScanResult> lScanResult = mWiFiManager.getScanResults();
		
		if(lScanResult != null){
			
			// Strongest signal first
			Collections.sort(lScanResult, new Comparator<ScanResult>() {
				
				@Override
				public int compare(ScanResult first, ScanResult second) {					
					// Levels are in dBm, so descending order puts -40 before -70: comparing -70
					// with -40 gives 30, placing -70 after.
					return second.level - first.level;					
				}
				
			});
			
			Vector<AccessPoint> lAccessPoint = new Vector<AccessPoint>();
			for (int i = 0; i < lScanResult.size(); i++){
				
				// Stops once five access points are kept; skipped ad hoc entries do not count
				// toward the five.
				if(lAccessPoint.size() == lHowMany)
					break;
				
				ScanResult sr = lScanResult.get(i);			
				
				if(sr.capabilities.contains("[IBSS]")){ // Ignore Ad Hoc networks
					Log.v(TAG, "Ignored IBSS access point. '"+sr.SSID+"'");
					continue;						
				}
				
				// Strip the colons from the BSSID
				StringBuilder sb = new StringBuilder(sr.BSSID);
				// Decrementing j re-checks the character that shifted into the deleted slot,
				// turning "aa:bb:cc:dd:ee:ff" into "aabbccddeeff".
				for (int j = 0; j < sb.length(); j++) {
					if (sb.charAt(j) == ':') {
						sb.deleteCharAt(j);
						j--;
					}
				}
				
				lAccessPoint.add(new AccessPoint(sb.toString(), sr.level));					
			}
			
			// No results, or only ad hoc ones, give null rather than an empty WiFiInfo.
			if(lAccessPoint.size() > 0){			
				lInfo = new WiFiInfo(lAccessPoint);
			}
			
		}
		
		Log.d(TAG, "getWiFiInfo() returned " + lInfo);
		
		return lInfo;
	}

}
