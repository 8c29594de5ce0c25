/*
 * Base ActivityGroup that hands its start, stop, resume and pause callbacks to a BaseUiHandler and
 * gives subclasses an onSessionConnected hook. The handler hears start and resume after the
 * framework does, and stop and pause before it.
 */
package com.norverex.android.gui.activity;

import android.app.ActivityGroup;
import android.os.Bundle;

import com.norverex.android.gui.BaseUiHandler;

public class ActivityGroupBase extends ActivityGroup {
    protected BaseUiHandler mUiHandler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUiHandler = new BaseUiHandler(this) {
            @Override
            protected void onSessionConnected() {
                super.onSessionConnected();
                // The handler's own handling runs first, then the subclass override.
                ActivityGroupBase.this.onSessionConnected();
            }            
        };
    }
    
    protected void onSessionConnected() {
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        mUiHandler.onParentStart();
    }
    
    @Override
    protected void onStop() {
        mUiHandler.onParentStop();
        super.onStop();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mUiHandler.onParentResume();
    }
    
    @Override
    protected void onPause() {
        mUiHandler.onParentPause();
        super.onPause();
    }
}
