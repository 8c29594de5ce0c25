package com.norverex.core.model.group;

import com.norverex.core.Log;
import com.norverex.core.model.HashtableEntry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The basic implementation of a contact collection for groups. Contacts in a
 * group could one-to-one correspondents of the user and members of the group
 * who are not one-to-one correspondents of the user.
 * 
 */
public class DefaultGroupContactsCollection implements GroupContactsCollection {

  // Constants
  // /////////////////////////////////////////////////////////////////////////

  /** The logger tag. */
  private static final String TAG = "DefaultGroupContactsCollection";

  // Members
  // /////////////////////////////////////////////////////////////////////////

  /**
   * A hashtable that provides a relationship between each group entry and the
   * set of group contacts bound to it. In other words, the key is the group ID
   * and the value is a hashtable of the group contacts associated with the
   * group. The group contacts hashtable stores the users by the user ID key,
   * and the value corresponding to the key is a group contact.
   */
  protected Hashtable mGroupContacts = new Hashtable();

  // Methods
  // /////////////////////////////////////////////////////////////////////////

  /**
   * Removes all the contacts in all groups.
   */
  public void clearAll() {
    // This drops every group's table. Inner tables a caller already holds are left as they are,
    // unlike in removeContacts.
    synchronized (mGroupContacts) {
      mGroupContacts.clear();
    }
  }

  /**
   * Gets the group contact information from the group collection based on the
   * specified group id and bridge id. If this group does not have any hash
   * collection of <code>GroupContact</code> objects, then it is important to
   * note that a <code>null</code> value is returned.
   * 
   * @param aGroupId
   *          The unique ID of the group.
   * @param aBridgeId
   *          The unique ID of the bridge with which the group is associated to.
   * 
   * @return a hashtable of contacts associated with the group or
   *         <code>null</code> if the group has not been registered.
   */
  protected Hashtable getGroupContacts(long aGroupId, long aBridgeId) {
    // Create the key based on the group ID and the bridge ID
    HashtableEntry groupEntry = new HashtableEntry(aGroupId, aBridgeId);
    // Retrieve the assigned contacts to the group.
    synchronized (mGroupContacts) {
      // Only the outer table is locked for the lookup. Callers lock the returned inner table
      // themselves before reading or writing it.
      return (Hashtable) mGroupContacts.get(groupEntry);
    }
  }

  /**
   * Creates the necessary data to be able to include contacts for a specified
   * group.
   * 
   * @param aGroupId
   *          The unique ID of the group to create the array for.
   * @param aBridgeId
   *          The unique ID of the bridge with which the group is associated to.
   * @param aNumberOfContacts
   *          The size of the array required.
   */
  protected Hashtable createGroupContacts(long aGroupId, long aBridgeId, int aNumberOfContacts) {
    // Create a hashtable entry for the specified group so that we can link its
    // custom contacts to it.
    HashtableEntry groupEntry = new HashtableEntry(aGroupId, aBridgeId);
    // Create a hash to store the information
    Hashtable contactHash = new Hashtable(aNumberOfContacts);
    // Add this hash to the mapping collection representing group contacts.
    synchronized (mGroupContacts) {
      // Any table already stored under this key is replaced, together with its contacts. The
      // capacity must not be negative or the Hashtable constructor throws; both callers pass at
      // least 1.
      mGroupContacts.put(groupEntry, contactHash);
    }

    return contactHash;
  }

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
  public GroupContact getContact(long aGroupId, long aBridgeId,
      long aContactId) {
    GroupContact dataContact = null;
    Hashtable groupContactsHash = getGroupContacts(aGroupId, aBridgeId);

    if (groupContactsHash != null) {
      synchronized (groupContactsHash) {
        // Contacts are keyed by their contact ID wrapped in a Long, so lookups must use that key
        // type; an Integer key would not match.
        dataContact = (GroupContact) groupContactsHash.get(new Long(aContactId));
      }
    }

    return dataContact;
  }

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
  public Vector getContacts(long aGroupId, long aBridgeId) {
    Vector dataContacts = null;
    Hashtable groupContactsHash = getGroupContacts(aGroupId, aBridgeId);

    if (groupContactsHash != null) {
      synchronized (groupContactsHash) {
        int size = groupContactsHash.size();
        // An empty group yields null, not an empty Vector, the same as a group with no table at
        // all.
        if (size != 0) {
          dataContacts = new Vector(size);
          // The inner table stays locked for the whole copy, so the returned Vector is a
          // consistent snapshot that later changes do not affect.
          for (Enumeration enumGroupContacts = groupContactsHash.elements(); enumGroupContacts
              .hasMoreElements();) {
            dataContacts.addElement(enumGroupContacts.nextElement());
          }
        }
      }
    }

    return dataContacts;
  }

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
  public GroupContact putContact(long aGroupId, long aBridgeId, GroupContact aContact) {
    if (aContact == null) {
      return null;
    }

    // Attempt to locate the group contact hash
    Hashtable groupContactsHash;
    synchronized (mGroupContacts) {
      groupContactsHash = getGroupContacts(aGroupId, aBridgeId);
      // A group without a table gets one sized for a single contact.
      if (null == groupContactsHash) {
        // The group does not have any contact information yet, we need to create
        // it
        groupContactsHash = createGroupContacts(aGroupId, aBridgeId, 1);
      }
    }
    synchronized (groupContactsHash) {
      // A contact with the same ID replaces the earlier one in this group.
      groupContactsHash.put(new Long(aContact.getContactID()), aContact);

    }

    return aContact;
  }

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
  public Vector putContacts(long aGroupId, long aBridgeId,
      Vector aGroupContacts) {
    // Null and empty input are returned unchanged, without creating a table for the group.
    if (aGroupContacts == null || aGroupContacts.size() == 0) {
      // Nothing to add here
      return aGroupContacts;
    }

    // Attempt to retrieve the group contacts hash collection for the specified
    // group
    Hashtable groupContactsHash;
    synchronized (mGroupContacts) {
      groupContactsHash = getGroupContacts(aGroupId, aBridgeId);
      if (groupContactsHash == null) {
        // The group does not have any contact information yet, we need to create
        // it
        groupContactsHash = createGroupContacts(aGroupId, aBridgeId, aGroupContacts
            .size());
      }
    }
    try {
      // Now add this contact to the collection
      synchronized (groupContactsHash) {
        for (Enumeration enumGroupContacts = aGroupContacts.elements(); enumGroupContacts
            .hasMoreElements();) {
          // Attempt to add the contact to the group, using the userId as the key
          // and the group contact as the value.
          GroupContact contact = (GroupContact) enumGroupContacts.nextElement();
          // When the input holds duplicate IDs, the last one stays in the table.
          groupContactsHash.put(new Long(contact.getContactID()), contact);
        } // Add all contacts
      } // synchronized
    } catch (ClassCastException e) {
      // A non-GroupContact element ends the loop here. Elements before it stay added, the group's
      // table stays even if nothing was added, and the input Vector is still returned.
      Log.e(TAG, "putContacts: Invalid type passed in parameter aGroupContacts", e);
    }

    return aGroupContacts;
  }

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
  public void removeContact(long aGroupId, long aBridgeId, long aContactId) {
    Hashtable groupContactsHash = getGroupContacts(aGroupId, aBridgeId);

    // Unknown groups are ignored, and the group's table stays even when it becomes empty.
    if (groupContactsHash != null) {
      synchronized (groupContactsHash) {
        groupContactsHash.remove(new Long(aContactId));
      }
    }
  }

  /**
   * Removes all the contacts for a particular group.
   * 
   * @param aGroupId
   *          The unique id of the group for which to remove all the contacts.
   * @param aBridgeId
   *          The unique ID of the bridge with which the group is associated to.
   */
  public void removeContacts(long aGroupId, long aBridgeId) {

    synchronized (mGroupContacts) {
      // soon as we remove from the hash, clear it (so that if someone is
      // reading it, they know it went bust)
      Hashtable groupHash = (Hashtable) mGroupContacts.remove(new HashtableEntry(aGroupId, aBridgeId));
      // Clearing the detached table means a caller still holding it sees it empty instead of stale
      // contacts.
      if (groupHash != null) {
        groupHash.clear();
      }
    }

  }

  /**
   * Updates a contact by merging the specified contact information with the
   * current contact information of the group user.
   * 
   * @param aGroupId
   *          The unique ID of the group to which the contact belongs to.
   * @param aBridgeId
   *          The unique ID of the bridge with which the group is associated to.
   * @param theContact
   *          The contact to update.
   */
  public void updateContact(long aGroupId, long aBridgeId, GroupContact theContact) {
    // TODO: This functionality has not been implemented yet; contacts can only
    // be added or removed.
  }
}
