/*
 * Shows users near the device's position. Each resume starts a search for the first 20 results.
 * The search method picks the position to query with: first the GPS info from the account
 * controller's locator, then the account's stored location if it has coordinates. Results come
 * back to this activity as the discovery listener. If neither position is available, only a
 * warning is logged and no request is sent.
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

/*
 * 
 * Provides a list of users close-by to you
 */

public class UserDiscoveryNearbyActivity extends DiscoveryBaseActivity implements DiscoveryControllerBase.DiscoveryListener{

	private final float MAX_DISTANCE = 0.1f;

	@Override
	Intent getMapViewIntent() {
		final Intent intent = ContactMapActivity.getIntentForNearbyContactable(this);
		return intent;
	}

	@Override
	protected int getDefaultContentViewId() {
		return R.layout.discovery_nearby_contacts_layout;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Searching again from offset 0 on every resume re-queries with wherever the device is at
		// that moment.
		search(0, 20, true);
	}
	

	@Override
	protected void internalSearchMethod( final int start, final int numberOfResults)
	{
		// Get the current location from the GPS
		MyAccountController mainC = MyAccountController.getInstance();
		Locator locator = mainC.getLocator();
		GPSInfo gps = locator.getGPSInfo();
		
		// The stored location is consulted only when getGPSInfo returns null.
		if (gps != null){
			DiscoveryController.getInstance().searchNearbyUsers(gps, MAX_DISTANCE, start, numberOfResults, this);
		} else {
			Location loc = MyAccountController.getInstance().getMyLocation();
			if(loc != null && loc.hasGeographicCoordinates()) {
				DiscoveryController.getInstance().searchNearbyUsers(new GeoLocation(loc.getLat(), loc.getLon()), MAX_DISTANCE, start, numberOfResults, this);
			} else {
				Log.w( TAG, "failed to get the current gps-location");
			}
		}
	}


}
