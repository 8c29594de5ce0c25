/*
 * Declares the callbacks through which contact list changes reach listeners. Most pass the group
 * involved, while invitations carry a message instead.
 */
package com.melmelia.norverex.controller;

import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.group.GroupData;

import java.util.Vector;

/** Listens to changes in the contact list. */
public interface ContactListListener {

	void allContactsRemoved();

	void contactRemoved( ContactData aContact, GroupData aGroup);

	void contactJoined( ContactData aContact, GroupData aGroup);

	void invitingContactReceived( ContactData aContact, String aMessage);

	/**
	 * Updates and receipts hand over a Vector of several contacts, all for one group.
	 */
	void contactListUpdated( Vector theUpdatedContacts, GroupData aGroup);

	void contactsReceived( Vector theContacts, GroupData aGroup);

}
