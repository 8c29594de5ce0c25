/*
 * Callbacks reporting group events: member lists, contacts joining or leaving, leaving a group,
 * admin status changes, group updates and received group details.
 */
package com.norverex.core.integration;

import com.norverex.core.constants.GroupAdminConstants;
import com.norverex.core.model.group.GroupContactsCollection;
import com.norverex.core.model.group.GroupData;

import java.util.Vector;

public interface GroupIntegrationListener {
	public void groupContactsReceived (GroupData group, Vector contacts);
	public void groupContactJoined (GroupData group, GroupContactsCollection.GroupContact contact);
	public void groupContactLeft (GroupData group, long contactNamespace);
	public void onGroupLeft(long groupId);
	/**
	 * Identifies the affected contact by group ID, subgroup namespace and contact namespace rather
	 * than by object.
	 */
	public void updateContactAdminStatus(long groupId, long subgroupNamespace, long contactNamespace, GroupAdminConstants.GroupAdminStatus groupAdminStatus);
	public void groupUpdated (GroupData group);
	public void groupDetailsReceived (GroupData group);
}
