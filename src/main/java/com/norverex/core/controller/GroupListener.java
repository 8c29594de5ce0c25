/*
 * Each callback reports one change to the group list. A failed subscription comes with only the
 * group's name and a status code, since no GroupData exists for it.
 */
package com.norverex.core.controller;

import com.norverex.core.model.group.GroupData;

/**
 * Receives group list changes from the group controller.
 */
public interface GroupListener {

    public void groupReceived(GroupData aGroup);

    public void groupUpdated(GroupData aGroup);

    public void groupRemoved(GroupData aGroup);

    public void groupSubscribeFailed(String aGroupName, int aStatusCode);

    public void allGroupsRemoved();

    public void protectedGroupJoined(String aGroupName);
}
