/*
 * Lets callers share one ContactListController, built by getInstance on first need.
 */
package com.melmelia.norverex.controller;

/**
 * Singleton contact list controller.
 */
public class ContactListController extends ContactListControllerBase {

	private static ContactListController sInstance;

	public static ContactListController getInstance() {
		// Only the first call sees null and constructs; later calls return that object.
		if ( sInstance == null) {
			sInstance = new ContactListController();
		}

		return sInstance;
	}	
}
