/*
 * Keeps one lazily created BridgeController, built on the first getInstance call and returned on
 * every later call.
 */
package com.norverex.core.controller;

public class BridgeController extends BridgeControllerBase {
	private static BridgeController sInstance;
	
	public static BridgeController getInstance() {
		if (sInstance == null) {
			sInstance = new BridgeController();
		}
		return sInstance;
	}
}
