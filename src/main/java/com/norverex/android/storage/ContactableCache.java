package com.norverex.android.storage;

import com.norverex.core.Log;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.HashtableEntry;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.group.GroupData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * A data storage class for storing data structures ContactData and GroupData that
 * after used as interactive items can be represented as a single data type Contactable.
 *
 */
public class ContactableCache {

    /**
     * Created lazily in getInstance(), which is synchronized on the class. The instance methods
     * lock on the instance itself.
     */
    private static ContactableCache sInstance;

    private static final String TAG = ContactableCache.class.getSimpleName();

    private final LinkedHashMap<HashtableEntry, ContactData> mContacts = new LinkedHashMap<HashtableEntry, ContactData>();
    private final LinkedHashMap<HashtableEntry, GroupData> mGroups = new LinkedHashMap<HashtableEntry, GroupData>();

    public static synchronized ContactableCache getInstance() {
        if (sInstance == null) {
            sInstance = new ContactableCache();
        }

        return sInstance;
    }

    /**
     * Shrinks the cached contacts to default size
     */
    public synchronized void shrink() {
        // Only contacts are shrunk to 250. Groups are never trimmed.
        shrinkTo(250);
    }

    /**
     * Shrinks the cached contacts to the given number of items, removing the earliest inserted first.
     *
     * @param rItems the number of contacts to keep
     */
    public synchronized void shrinkTo(final int rItems) {

        // LinkedHashMap keeps insertion order, and re-putting an existing key does not move it. So
        // an update never rescues a contact from removal.
        if (sizeContacts() > rItems) {

            // For example, 300 contacts and rItems 250 gives 50 removed. An rItems of zero or less
            // removes every contact.
            int nDeleting = sizeContacts() - rItems;
            int nDeleted = 0;

            ArrayList<HashtableEntry> hashList = new ArrayList<HashtableEntry>();

            for (HashtableEntry entry : mContacts.keySet()) {
                hashList.add(entry);

                nDeleted++;
                if (nDeleted >= nDeleting) {
                    break;
                }
            }

            // Keys are collected first and removed afterwards, because removing while iterating
            // keySet() would throw ConcurrentModificationException.
            for (HashtableEntry entry : hashList) {
                mContacts.remove(entry);
            }
        }
    }

    /**
     * Resets this cache to empty state.
     */
    public synchronized void clearAll() {
        mContacts.clear();
        mGroups.clear();
    }

    /**
     * Gets the number of contacts and groups being cached.
     *
     * @return the number of cache entries
     */
    public synchronized int sizeAll() {
        return mContacts.size() + mGroups.size();
    }

    /**
     * Gets the number of contacts in the cache.
     *
     * @return the number of contacts being cached.
     */
    public synchronized int sizeContacts() {
        return mContacts.size();
    }

    /**
     * Gets the group count.
     *
     * @return the number of groups
     */
    public synchronized int sizeGroups() {
        return mGroups.size();
    }

    /**
     * Returns a collection of all the contacts in the cache
     *
     * @return a collection of all the contacts in the cache
     */
    public synchronized Collection<ContactData> getAllContacts() {
        // values() is a view backed by the map. Later changes to the cache show through it, and
        // iterating it is outside this method's lock.
        return mContacts.values();
    }

    /**
     * Returns a collection of all the groups in the cache
     *
     * @return a collection of all the groups in the cache
     */
    public synchronized Collection<GroupData> getAllGroups() {
        return mGroups.values();
    }

    /**
     * Adds a contactable to the list, this flavour doesn't care if its a group or
     * a contact.
     *
     * @param rContact a contact to be added or updated if it already exists.
     */
    public synchronized void addOrUpdate(final Contactable rContact) {

        if (rContact != null) {

            // The cast follows isGroup(), not the runtime type. A Contactable whose flag disagrees
            // with its class throws ClassCastException.
            if (rContact.isGroup() == false) {

                addOrUpdate((ContactData) rContact);

            } else {

                addOrUpdate((GroupData) rContact);
            }

        } else {

            Log.w(TAG, "addOrUpdate - null contactable");
        }
    }

    /**
     * Adds a ContactData object to the cache.
     *
     * @param rItem a ContactData object to be added or updated if it already exists.
     */
    public synchronized void addOrUpdate(final ContactData rItem) {

        // Build the key that holds this item's Id
        HashtableEntry entry = new HashtableEntry(rItem.getId());

        // Store the item, getting any structure previously stored under the key.
        ContactData existing = mContacts.put(entry, rItem);

        // put() has already stored rItem under the key. The previous object is then merged with
        // rItem and stored back under the key.
        if (existing != null) {
            // we replaced a structure change the log to a '*'
            Log.d(TAG, "* USER:" + rItem.getId() + ", " + rItem.getDisplayName());

            // ask the existing structure to update itself
            existing.merge(rItem);
            mContacts.put(entry, existing);

        } else {
            // we added  change the log to a '+'
            Log.d(TAG, "+ USER:" + rItem.getId() + ", " + rItem.getDisplayName());
        }
    }

    /**
     * Adds a GroupData object to the cache.
     *
     * @param rItem a GroupData object to be added or updated if it already exists.
     */
    public synchronized void addOrUpdate(final GroupData rItem) {

        // Build the key that holds this item's Id
        HashtableEntry entry = new HashtableEntry(rItem.getId());

        // Store the item, getting any structure previously stored under the key.
        GroupData existing = mGroups.put(entry, rItem);

        // put() has already stored rItem under the key. The previous object is then merged with
        // rItem and stored back under the key.
        if (existing != null) {
            // we replaced a structure change the log to a '*'
            Log.d(TAG, "* GROUP:" + rItem.getId() + ", " + rItem.getDisplayName());

            // ask the existing structure to update itself
            existing.merge(rItem);
            mGroups.put(entry, existing);

        } else {
            // we added  change the log to a '+'
            Log.d(TAG, "+ GROUP:" + rItem.getId() + ", " + rItem.getDisplayName());
        }
    }

    /**
     * Finds a contactable
     *
     * @param rContact The contactable to find
     * @return Contactable of the specified type or null if not found.
     */
    public synchronized Contactable findContactable(final Contactable rContact) {

        if (rContact != null) {

            // isGroup() is checked first. A non-group that is not a ContactData returns null.
            if (rContact.isGroup()) {
                return findGroup(rContact.getId());
            } else if (rContact instanceof ContactData) {
                return findContact(rContact.getId());
            }
        }
        return null;
    }

    /**
     * Finds a contact
     *
     * @param aContactId the id of the contact
     * @return The contact info of the specified contact.
     */
    public synchronized ContactData findContact(final long aContactId) {
        // HashtableEntry keys are built from the ID alone, so a fresh key with the same ID finds
        // the stored item.
        return mContacts.get(new HashtableEntry(aContactId));
    }

    /**
     * Finds a group
     *
     * @param aGroupId the id of the group
     * @return The group info of the specified group.
     */
    public synchronized GroupData findGroup(long aGroupId) {
        return mGroups.get(new HashtableEntry(aGroupId));
    }

    /**
     * Gets a contact by position in cache
     *
     * @param aIndex Position of contact
     * @return The contact info of the contact by position
     */
    public synchronized ContactData getContact(final int aIndex) {
        // Index is in insertion order and costs a linear walk. A negative or too-large index
        // returns null.
        int pos = 0;

        for (HashtableEntry entry : mContacts.keySet()) {
            if (pos++ == aIndex) {
                return mContacts.get(entry);
            }
        }

        return null;
    }

    /**
     * Gets a group by position in cache
     *
     * @param aIndex Position of group
     * @return The group info of the group by position
     */
    public synchronized GroupData getGroup(int aIndex) {
        // Index is in insertion order and costs a linear walk. A negative or too-large index
        // returns null.
        int pos = 0;

        for (HashtableEntry entry : mGroups.keySet()) {
            if (pos++ == aIndex) {
                return mGroups.get(entry);
            }
        }

        return null;
    }
}
