/*
 * Gives preference screens a BaseUiHandler made in onCreate, so it exists before onStart; start
 * and resume reach the handler after the framework, stop and pause before it, and the handler's
 * session-connected callback is passed on to onSessionConnected.
 */
package com.norverex.android.gui.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.norverex.android.gui.BaseUiHandler;

/**
 * Base class for preference activities.
 * 
 *  - setup base session connection handling 
 *
 */
public abstract class PreferenceActivityBase extends PreferenceActivity {
	
	/** Base implementation for UI handling. */
	protected BaseUiHandler mUiHandler;
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
			mUiHandler = new BaseUiHandler(this) {
				protected void onSessionConnected() {
					super.onSessionConnected();
					
					PreferenceActivityBase.this.onSessionConnected();
				};
			};
	}

	/**
	 * Does nothing here; subclasses override it to act once the handler reports the session
	 * connected.
	 */
	protected void onSessionConnected(){
		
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
