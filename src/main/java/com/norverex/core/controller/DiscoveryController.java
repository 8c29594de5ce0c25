/*
 * Hands out one shared DiscoveryController, created by the first getInstance call and reused
 * afterwards.
 */
package com.norverex.core.controller;

public class DiscoveryController extends DiscoveryControllerBase {

	private static DiscoveryController sInstance;

	public static DiscoveryController getInstance() {
		if ( sInstance == null) {
			sInstance = new DiscoveryController();
		}

		return sInstance;
	}	
}
