package com.norverex.core.util;

import com.norverex.core.Log;

/**
 * Simple class to help identify current app version and compare it with other versions.
 * 
 */
public class AppVersion {
    
    /**
     * The version number (major.minor).
     */
    private double versionNumber = 0;
    
    /** Short tag for logging. */
    private static final String TAG = "AppVersion";
    
    public AppVersion(final double version) {
        try {
            versionNumber = version;
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }
    
    public AppVersion(final String versionText) {
        if (versionText != null) {
            try {
                // Only the first two dot-separated parts are kept, so "2.3.1" becomes 2.3; fewer
                // than two parts leaves the version at 0.
                String[] splitVersion = StringUtil.splitString(versionText, '.');
                if (splitVersion.length >= 2) {
                    versionNumber = Double.parseDouble(splitVersion[0] + "." + splitVersion[1]);
                } else {
                    Log.w(TAG, "Invalid version: " + versionText);
                }
            } catch (Exception e) {
                Log.w(TAG, e.getMessage());
            }
        }
    }
    
    public boolean isHigherThan(final AppVersion v) {
        // Versions compare as decimals, so 1.10 (read as 1.1) counts as lower than 1.9; a null
        // argument throws NullPointerException.
        return versionNumber > v.versionNumber;
    }
    
    @Override
    public String toString() {
        return String.valueOf(versionNumber);
    }
}
