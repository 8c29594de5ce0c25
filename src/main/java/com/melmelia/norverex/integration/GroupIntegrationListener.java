/*
 * Callbacks that report group changes: contacts received, a contact joining or leaving, a group
 * being left by id, group updates and details, and a change to a contact's admin status.
 */
package com.melmelia.norverex.integration;

import com.melmelia.norverex.constants.GroupAdminConstants;
import com.melmelia.norverex.model.group.GroupContactsCollection;
import com.melmelia.norverex.model.group.GroupData;

import java.util.Vector;

public interface GroupIntegrationListener {

	void groupContactsReceived(GroupData group, Vector addedGroupContacts);

	void groupContactJoined(GroupData group, GroupContactsCollection.GroupContact contact);

	void groupContactLeft(GroupData group, long contactId);

	void onGroupLeft(long groupId);

	void groupUpdated(GroupData group);

	/**
	 * Passes bare ids rather than objects for the contact, the caller and the group, together with
	 * the new admin status.
	 */
	void updateContactAdminStatus(final long contactId, final long callerId,
			final long groupId, final GroupAdminConstants.GroupAdminStatus status);

	void groupDetailsReceived(GroupData group);

}
