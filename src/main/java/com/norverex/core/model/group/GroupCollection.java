package com.norverex.core.model.group;

/**
 * The interface that describes the functions that a collection of groups must
 * support.
 *
 */
public interface GroupCollection {

    /**
     * Removes all the groups from the collection.
     */
    void clear();

    /**
     * Gets a particular group identified by its ID and its bridge ID.
     * 
     * @param aGroupId
     *            The unique ID of the group to be found.
     * @param aBridgeId
     *            The unique ID of the bridge with which the group is associated
     *            to.
     * @return the <code>GroupData</code> for the group, or <code>null</code> if
     *         not found in the collection.
     */
    GroupData getGroup(long aGroupId, long aBridgeId);

    /**
     * Gets all the groups from the collection.
     * 
     * @return An array with all the groups in the collection; an empty array is
     *         returned if no groups exist in the collection.
     */
    GroupData[] getGroups();

    /**
     * Gets a group contained in the collection based on the name of the group.
     * The group name is case sensitive. The first occurrence of the group will
     * be matched, so if two groups have the same name and bridge ID, then only
     * the first group to match will be returned.
     * 
     * @param aGroupName
     *            The name of the group to locate; this must not be
     *            <code>null</code> or an empty string.
     * @param aBridgeId
     *            The id of the bridge that specifies the group.
     * @return the <code>GroupData</code> for the specified group name or
     *         <code>null</code> if no group with the specified name exists in
     *         the collection.
     */
    GroupData getGroup(String aGroupName, long aBridgeId);

    /**
     * Adds a group to the collection, or replaces the group with the same ID
     * and bridge ID.
     * 
     * @param aGroup
     *            The group to add to the collection.
     * @return The GroupData that has been put in the collection.
     */
    GroupData putGroup(GroupData aGroup);

    /**
     * Updates a group in the collection.
     * 
     * @param aGroup
     *            The group to be updated in the collection.
     */
    void updateGroup(GroupData aGroup);

    /**
     * Removes a group from the collection given a group ID and a Bridge ID.
     * 
     * @param aGroupId
     *            The ID of the group to be removed.
     * @param aBridgeId
     *            The ID of the bridge associated with the group to be removed.
     */
    void removeGroup(long aGroupId, long aBridgeId);
}
