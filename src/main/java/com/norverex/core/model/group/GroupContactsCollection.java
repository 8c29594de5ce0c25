package com.norverex.core.model.group;

import com.norverex.core.constants.GroupAdminConstants;

import java.util.Vector;

/**
 * The interface that defines the functions that a contact collection for groups
 * must support. Contacts in a group could one-to-one correspondents of the user
 * and members of the group who are not one-to-one correspondents of the user.
 */
public interface GroupContactsCollection {

  /**
   * A contact within a group together with its admin status in that group.
   */
  public static class GroupContact {

    /**
     * The contact ID of the group contact (corresponds to the user ID in most
     * cases).
     */
    protected final long mContactID;

    /** The admin status in the group. */
    protected GroupAdminConstants.GroupAdminStatus mAdminStatus = null;

    /**
     * Creates a new group contact object based on the specified contact ID.
     * 
     * @param aContactId
     *          The ID of the contact for the group contact entry.
     */
    public GroupContact(long aContactId) {
      // The ID is final, so equality and the hash code, which depend only on it, stay fixed for
      // the life of the object.
      this.mContactID = aContactId;
    }

    /**
     * Creates a copy of the specified contact.
     * 
     * @param aSource
     *          The group contact to copy.
     */
    public GroupContact(GroupContact aSource) {
      // Copying from null is rejected up front instead of failing on the field read below.
      if (null == aSource) {
        throw new IllegalArgumentException("The GroupEntry argument cannot be null.");
      }

      this.mContactID = aSource.mContactID;
      // The raw field is copied, so an unset status stays null in the copy and still reads as a
      // normal member.
      this.mAdminStatus = aSource.mAdminStatus;
    }

    /**
     * Gets the admin status of the contact in the group.
     * 
     * @return the admin status of the contact; a normal member status if none
     *         has been set.
     * 
     * @see GroupAdminConstants.GroupAdminStatus
     */
    public GroupAdminConstants.GroupAdminStatus getAdminStatus() {
      // The default admin status for members is a normal member
      return (null == mAdminStatus) ? GroupAdminConstants.GROUP_ACTION_NORMAL_MEMBER
          : mAdminStatus;
    }

    /**
     * Sets the admin status of the contact in the group.
     * 
     * @param adminStatus
     *          The administrator status for the group contact.
     * 
     * @see GroupAdminConstants.GroupAdminStatus
     */
    public void setAdminStatus(GroupAdminConstants.GroupAdminStatus adminStatus) {
      // Passing null resets the contact to the normal member status that getAdminStatus reports
      // when nothing is set.
      mAdminStatus = adminStatus;
    }

    /**
     * Gets the Contact ID associated with the <code>GroupContact</code>
     * object.
     * 
     * @return The contact ID associated with the group contact object.
     * 
     */
    public long getContactID() {
      return mContactID;
    }

    /**
     * Returns a <code>String</code> object representing this
     * <code>GroupContact</code>. The result is a <code>String</code>
     * containing this <code>GroupContact</code>'s ID and its admin status.
     * 
     * @return A <code>String</code> representing this <code>GroupContact</code>.
     */
    public String toString() {
      // This prints the raw field, so an unset status shows as null here even though
      // getAdminStatus reports a normal member.
      return "GroupContact: contact ID:" + mContactID + ", admin flags:"
          + mAdminStatus;
    }

    /**
     * Returns an <code>int</code> value that is a hashcode for this
     * <code>GroupContact</code> object, based on its contact ID.
     * 
     * @return The hashcode of this <code>GroupContact</code>.
     */
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Folds the 64-bit ID into 32 bits by XORing its halves. For ID 5 the result is 31 + 5 = 36;
      // for ID 4294967296 the halves XOR to 1, giving 32.
      result = prime * result + (int) (mContactID ^ (mContactID >>> 32));
      return result;
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     * 
     * @param obj
     *          The object with which to compare.
     * 
     * @return <code>true</code> if this object is the same as the obj
     *         argument; <code>false</code> otherwise.
     */
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      // A subclass instance with the same contact ID also counts as equal.
      if (obj == null || !(obj instanceof GroupContact))
        return false;
      GroupContact other = (GroupContact) obj;
      // Only the contact ID is compared, so two contacts with different admin status are equal,
      // consistent with hashCode.
      return (mContactID == other.mContactID);
    }

  } // class GroupContact

  /**
   * Removes all the contacts in all groups.
   */
  void clearAll();

  /**
   * Gets the contact of a particular group.
   * 
   * @param aGroupId
   *          The unique ID of the group.
   * @param aBridgeId
   *          The unique ID of the bridge with which the group is associated to.
   * @param aContactId
   *          The ID of the contact to return.
   * @return the <code>GroupContact</code> object that represents the group
   *         contact corresponding to the contact ID and the group ID, or a
   *         <code>null</code> value if the contact was not found in the group.
   */
  GroupContact getContact(long aGroupId, long aBridgeId,
      long aContactId);

  /**
   * Gets all the contacts of a particular group.
   * 
   * @param aGroupId
   *          The unique ID of the group.
   * @param aBridgeId
   *          The unique ID of the bridge with which the group is associated to.
   * 
   * @return a Vector of <code>GroupContact</code> objects or a <code>null</code>
   *         value if no contacts in the group could be found.
   */
  Vector getContacts(long aGroupId, long aBridgeId);

  /**
   * Adds a contact to a specified group.
   * 
   * @param aGroupId
   *          The unique ID of the group.
   * @param aBridgeId
   *          The unique ID of the bridge with which the group is associated to.
   * @param aContact
   *          The contact object to add to the group.
   * @return the <code>GroupContact</code> object being added or a
   *         <code>null</code> value if it could not be added.
   */
  GroupContact putContact(long aGroupId, long aBridgeId,
      GroupContact aContact);

  /**
   * Add contacts to a group.
   * 
   * @param aGroupId
   *          The unique ID of the group.
   * @param aBridgeId
   *          The unique ID of the bridge with which the group is associated to.
   * @param aGroupContacts
   *          A Vector with the <code>GroupContact</code> objects to add to the
   *          group.
   * @return The Vector of contact objects added to the group.
   */
  Vector putContacts(long aGroupId, long aBridgeId,
      Vector aGroupContacts);

  /**
   * Removes a contact from a specific group.
   * 
   * @param aGroupId
   *          The unique ID of the group.
   * @param aBridgeId
   *          The unique ID of the bridge with which the group is associated to.
   * @param aContactId
   *          The ID of the contact to be removed in the group.
   */
  void removeContact(long aGroupId, long aBridgeId, long aContactId);

  /**
   * Removes all the contacts for a particular group.
   * 
   * @param aGroupId
   *          The unique id of the group for which to remove all the contacts.
   * @param aBridgeId
   *          The unique ID of the bridge with which the group is associated to.
   */
  void removeContacts(long aGroupId, long aBridgeId);

  /**
   * Updates a contact by merging the specified contact information with the
   * current contact information of the group user.
   * 
   * @param aGroupId
   *          The unique ID of the group to which the contact belongs to.
   * @param aBridgeId
   *          The unique ID of the bridge with which the group is associated to.
   * @param theContact
   *          The contact information to update.
   */
  void updateContact(long aGroupId, long aBridgeId,
      GroupContact theContact);

}
