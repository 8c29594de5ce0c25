package com.norverex.core.model.group;

import com.norverex.core.model.HashtableEntry;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The basic implementation of a group collection. Provides all the basic
 * functions required to manipulate a collection of groups.
 * 
 * The implementation found here is based on Hashtable objects.
 * 
 */
public class DefaultGroupCollection implements GroupCollection {

    /**
     * A Hashtable with the key as a group ID and bridge ID entry and a
     * GroupData object as the value.
     */
    protected Hashtable mGroups = new Hashtable();

    /**
     * Default constructor; allows subclasses to create this object.
     */
    public DefaultGroupCollection() {
    }

    /**
     * Removes all the groups from the collection.
     */
    public void clear() {
        // Hashtable's own methods lock on the table itself, so holding mGroups here and below
        // excludes every other access to the table for the whole block.
        synchronized (mGroups) {
            mGroups.clear();
        }
    }

    /**
     * Gets a particular group identified by its ID and its bridge ID.
     * 
     * @param aGroupId
     *            The unique ID of the group to be found.
     * @param aBridgeId
     *            The unique ID of the bridge with which the group is associated
     *            to.
     * @return the <code>GroupData</code> for the group, or <code>null</code> if
     *         not found in the collection or the group ID is negative.
     */
    public GroupData getGroup(long aGroupId, long aBridgeId) {
        GroupData group = null;
        // Negative group IDs are never looked up; null is returned for them without touching the
        // table.
        if (aGroupId >= 0) {
            // Create a key based on the group ID and the bridge ID
            HashtableEntry key = new HashtableEntry(aGroupId, aBridgeId);
            // Attempt to retrieve the group data from the group collection
            synchronized (mGroups) {
                group = (GroupData) mGroups.get(key);
            }
        }
        // Return the resulting group
        return group;
    }

    /**
     * Gets all the groups from the collection.
     * 
     * @return An array with all the groups in the collection; an empty array is
     *         returned if no groups exist in the collection.
     */
    public GroupData[] getGroups() {
        GroupData[] groups = null;
        // Sizing the array and enumerating run under one lock, so no put or remove can land in
        // between and every slot is filled exactly once.
        synchronized (mGroups) {
            groups = new GroupData[mGroups.size()];
            int index = 0;
            // The order follows the Hashtable's enumeration, not insertion order.
            for (Enumeration dataEnum = mGroups.elements(); dataEnum.hasMoreElements();) {
                groups[index++] = (GroupData) dataEnum.nextElement();
            }
        }

        return groups;
    }

    /**
     * Gets a group contained in the collection based on the name of the group,
     * which is case sensitive. The first group that matches the specified
     * group name and bridge ID will be returned.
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
    public GroupData getGroup(String aGroupName, long aBridgeId) {
        GroupData group = null;

        // Null or empty names return null without scanning.
        if (aGroupName != null && aGroupName.length() > 0) {
            String grpName;
            synchronized (mGroups) {
                // This is a linear scan over all groups. When two groups match, which one is
                // returned depends on enumeration order.
                for (Enumeration dataEnum = mGroups.elements(); dataEnum.hasMoreElements();) {
                    group = (GroupData) dataEnum.nextElement();
                    grpName = group.getGroupName();
                    if (grpName != null && grpName.equals(aGroupName) && group.getBridgeId() == aBridgeId) {
                        break;
                    }
                    // Reset so that a loop ending without a match returns null rather than the
                    // last group seen.
                    group = null;
                }
            }
        }

        return group;
    }

    /**
     * Adds or updates a group in the collection, keyed by its group ID and
     * bridge ID.
     * 
     * @param aGroup
     *            The group to be added or updated in the collection.
     * @return the specified <code>GroupData</code> object.
     */
    public GroupData putGroup(GroupData aGroup) {

        // A null group is ignored and returned as null.
        if (aGroup != null) {
            // An entry with the same group ID and bridge ID is replaced by this object, not merged
            // into.
            synchronized (mGroups) {
                // Generate a key for the group based on the group ID and the
                // bridge ID
                HashtableEntry key = new HashtableEntry(aGroup.getId(), aGroup.getBridgeId());
                // Attempt to register the group
                mGroups.put(key, aGroup);
            }
        }

        return aGroup;
    }

    /**
     * Removes a group from the collection if it exists.
     * 
     * @param aGroupId
     *            The ID of the group to be removed.
     * @param aBridgeId
     *            The ID of the bridge with which the group is associated; a
     *            value of 0 or less is treated as -1.
     */
    public void removeGroup(long aGroupId, long aBridgeId) {
        if (aGroupId >= 0) {
            // A bridge ID of 0 or less is looked up as -1, the bridge ID that GroupData's
            // two-argument constructor assigns.
            HashtableEntry key = new HashtableEntry(aGroupId, (aBridgeId > 0) ? aBridgeId : -1L);
            // Start removing the group information
            synchronized (mGroups) {
                // Attempt to remove the group from the collections
                mGroups.remove(key);
            }
        }
    }

    /**
     * Updates a group in the collection.
     * 
     * @param aGroup
     *            The group to be updated.
     */
    public void updateGroup(GroupData aGroup) {
        // The stored object is replaced wholesale, and a group not yet present is added.
        putGroup(aGroup);
    }
}
