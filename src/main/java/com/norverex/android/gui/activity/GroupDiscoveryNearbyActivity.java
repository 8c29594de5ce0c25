/*
 * Lists groups near the user by running discovery searches through the shared DiscoveryController,
 * with this activity as the listener for results. Each resume starts a fresh search from index 0
 * for 20 results, and internalSearchMethod chooses where the position comes from. A live GPS fix
 * from the account's Locator is used first and the account's stored Location is the fallback. With
 * neither, no query is sent.
 */
package com.norverex.android.gui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.norverex.android.R;
import com.norverex.core.Log;
import com.norverex.core.controller.DiscoveryController;
import com.norverex.core.controller.DiscoveryControllerBase;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.location.GPSInfo;
import com.norverex.core.location.GeoLocation;
import com.norverex.core.location.Locator;
import com.norverex.core.model.contact.Location;

public class GroupDiscoveryNearbyActivity extends DiscoveryBaseActivity implements DiscoveryControllerBase.DiscoveryListener{
    
    /**
     * Search radius passed to searchNearbyGroups in both branches, so changing it affects both the
     * GPS query and the stored-location query.
     */
    private final float MAX_DISTANCE          = 0.1f;
    
    Intent getMapViewIntent() {
        // The map view for this screen opens the contact map in its nearby mode.
        return ContactMapActivity.getIntentForNearbyContactable(this);
    }

    @Override
    protected int getDefaultContentViewId() {
        return R.layout.discovery_nearby_contacts_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Start the first search
        search(0, 20, true);
    }

    @Override
    protected void internalSearchMethod(int startIndex, int numOfResults) {
        MyAccountController myAccountController = MyAccountController.getInstance();
        Locator locator = myAccountController.getLocator();
        GPSInfo gpsInfo = locator.getGPSInfo();

        // A GPS fix takes priority even when a stored location also exists.
        if (gpsInfo != null) {
            DiscoveryController.getInstance().searchNearbyGroups(gpsInfo, MAX_DISTANCE, startIndex, numOfResults, this);
        } else {
            // We do not have a GPSInfo, check if we have a Location
            Location loc = MyAccountController.getInstance().getMyLocation();
            // A stored Location without coordinates counts as missing, and only its latitude and
            // longitude are copied into the GeoLocation.
            if (loc != null && loc.hasGeographicCoordinates()) {
                DiscoveryController.getInstance().searchNearbyGroups(new GeoLocation(loc.getLat(), loc.getLon()), MAX_DISTANCE, startIndex, numOfResults, this);
            } else {
                // No request is sent for this page.
                Log.w(TAG, "failed to get the current gps-location");
            }
        }
    }
}
