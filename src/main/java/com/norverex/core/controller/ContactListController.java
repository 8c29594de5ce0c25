/*
 * Gives one lazily created, shared instance: the first getInstance call creates it, and later
 * calls return that same object.
 */
package com.norverex.core.controller;

public class ContactListController extends ContactListControllerBase {
    
    private static ContactListController sInstance;
    
    public static ContactListController getInstance() {
        if(sInstance == null) {
            sInstance = new ContactListController();
        }
        return sInstance;
    }

}
