package com.norverex.core.controller;

import com.norverex.core.model.contact.ContactData;

/**
 * Told by MyAccountController when the account holder's own contact data has been set.
 */
public interface MyContactDataInitializedListener {

    public void contactDataInitialized(ContactData aContactData);
}
