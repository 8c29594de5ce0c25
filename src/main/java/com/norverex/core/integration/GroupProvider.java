/*
 * Looks up group data by ID, optionally within a supergroup, and defines two update-type codes.
 */
package com.norverex.core.integration;

import com.norverex.core.model.group.GroupData;

public interface GroupProvider {
	public static final int GROUP_UPDATE_TYPE_ADD = 0;
	public static final int GROUP_UPDATE_TYPE_REMOVE = 1;
	
	public GroupData getGroup (long groupID);
    public GroupData getGroup (long groupID, long supergroupID);
}
