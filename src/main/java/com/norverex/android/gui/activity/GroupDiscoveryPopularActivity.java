/*
 * Shows popular groups by asking the shared DiscoveryController for them. Each resume requests the
 * first 20, and every page goes through internalSearchMethod with this activity as the listener.
 */
package com.norverex.android.gui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.norverex.android.R;
import com.norverex.core.controller.DiscoveryController;
import com.norverex.core.controller.DiscoveryControllerBase;

public class GroupDiscoveryPopularActivity extends DiscoveryBaseActivity implements DiscoveryControllerBase.DiscoveryListener{

    @Override
    Intent getMapViewIntent() {
        // Null here means this screen offers no map view intent.
        return null;
    }

    @Override
    protected int getDefaultContentViewId() {
        
        return R.layout.discovery_popular_layout;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        //Start the first search
        search(0, 20, true);
    }

    @Override
    protected void internalSearchMethod(int startIndex, int numOfResults) {
        // The paging arguments pass straight through, and results come back to this activity as
        // the listener.
        DiscoveryController.getInstance().searchPopular(startIndex, numOfResults, true, this);
        
    }
}
