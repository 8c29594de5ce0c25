/*
 * Callbacks for contact list changes: contacts received or updated for a group, a contact joining
 * a room, removal of one or all contacts, and an invitation with optional text.
 */
package com.norverex.core.controller;

import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.group.GroupData;

import java.util.Vector;

public interface ContactListListener {
	
	public void contactsReceived(Vector aContacts, GroupData aGroup);
	public void contactJoined(ContactData aContact, GroupData aRoom);
	public void contactListUpdated(Vector aContacts, GroupData aGroup);
	public void contactRemoved(ContactData aContact, GroupData aGroup);
	public void allContactsRemoved();
	public void invitingContactReceived(ContactData aContact, String aOptionalText);
}
