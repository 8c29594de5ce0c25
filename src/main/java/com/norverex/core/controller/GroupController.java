/*
 * Hands out one shared GroupController, created on the first getInstance call and then reused.
 */
package com.norverex.core.controller;

public class GroupController extends GroupControllerBase {

	private static GroupController sInstance;

	public static GroupController getInstance() {
		if ( sInstance == null) {
			sInstance = new GroupController();
		}

		return sInstance;
	}	
}
