package com.norverex.android.storage;

import com.norverex.core.model.HashtableEntry;
import com.norverex.core.model.bridge.BridgeCollection;
import com.norverex.core.model.contact.ContactCollection;
import com.norverex.core.model.contact.ContactData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The contact list the service environment holds, keyed by contact id and bridge id. The
 * controllers change the stored ContactData objects in place, so an update needs no copying; a
 * contact put again for a stored key is merged into the stored object, which is returned. Every
 * access locks the table.
 */
public class SerializableContactCollection implements ContactCollection {

	private final Hashtable<HashtableEntry, ContactData> mContacts = new Hashtable<HashtableEntry, ContactData>();

	/**
	 * @param aBridgeCollection the bridges of the bridged contacts. Not kept: contacts are keyed by
	 *            bridge id, which is all this collection needs.
	 */
	public SerializableContactCollection(BridgeCollection aBridgeCollection) {
	}

	private static HashtableEntry getKey(long aId, long aBridgeId) {
		return new HashtableEntry(aId, aBridgeId);
	}

	public ContactData getContact(long aId, long aBridgeId) {
		return mContacts.get(getKey(aId, aBridgeId));
	}

	/**
	 * A bridged contact by its username on the bridge (case ignored).
	 */
	public ContactData getContact(String aUsername, long aBridgeId) {
		if (aUsername != null) {
			synchronized (mContacts) {
				for (ContactData contact : mContacts.values()) {
					if (contact.getBridgeId() == aBridgeId && aUsername.equalsIgnoreCase(contact.getUsername())) {
						return contact;
					}
				}
			}
		}
		return null;
	}

	/**
	 * A contact of the Norverex network (no bridge).
	 */
	public ContactData getContact(long aId) {
		return getContact(aId, -1);
	}

	/**
	 * The stored contact, else a new one with those ids that is not stored.
	 */
	public ContactData getTempContact(long aId, long aBridgeId) {
		final ContactData contact = getContact(aId, aBridgeId);
		if (contact != null) {
			return contact;
		}
		return (aBridgeId == -1) ? new ContactData(aId) : new ContactData(aId, aBridgeId);
	}

	/**
	 * Same as putContact.
	 */
	public ContactData storeContact(ContactData aContactData) {
		return putContact(aContactData);
	}

	/**
	 * @return the stored contact: aContactData, or the one already stored with its ids after
	 *         aContactData was merged into it.
	 */
	public ContactData putContact(ContactData aContactData) {
		if (aContactData == null) {
			return null;
		}
		final HashtableEntry key = getKey(aContactData.getId(), aContactData.getBridgeId());
		synchronized (mContacts) {
			final ContactData stored = mContacts.get(key);
			if (stored == null) {
				mContacts.put(key, aContactData);
				return aContactData;
			}
			if (stored != aContactData) {
				stored.merge(aContactData);
			}
			return stored;
		}
	}

	/**
	 * @return the stored contacts, in the order given.
	 */
	public Vector putContacts(Vector aContacts) {
		final Vector stored = new Vector(aContacts.size());
		for (Enumeration contacts = aContacts.elements(); contacts.hasMoreElements();) {
			stored.addElement(putContact((ContactData) contacts.nextElement()));
		}
		return stored;
	}

	/**
	 * Merges the contact into the stored one with its ids; a contact not stored is left out.
	 */
	public void updateContact(ContactData aContactData) {
		if (aContactData == null) {
			return;
		}
		final ContactData stored = getContact(aContactData.getId(), aContactData.getBridgeId());
		if (stored != null && stored != aContactData) {
			stored.merge(aContactData);
		}
	}

	public void updateContacts(Vector aUpdatedContacts) {
		for (Enumeration contacts = aUpdatedContacts.elements(); contacts.hasMoreElements();) {
			updateContact((ContactData) contacts.nextElement());
		}
	}

	public Vector searchContacts(ContactMatcher aMatcher) {
		final Vector found = new Vector();
		synchronized (mContacts) {
			for (ContactData contact : mContacts.values()) {
				if (aMatcher.isMatching(contact)) {
					found.addElement(contact);
				}
			}
		}
		return found;
	}

	public void removeContact(ContactData aContactData) {
		mContacts.remove(getKey(aContactData.getId(), aContactData.getBridgeId()));
	}

	/**
	 * Removes every contact of the bridge.
	 */
	public void removeContacts(final long aBridgeId) {
		removeContacts(new ContactMatcher() {
			public boolean isMatching(ContactData aContactData) {
				return aContactData.getBridgeId() == aBridgeId;
			}
		});
	}

	public void removeContacts(ContactMatcher aMatcher) {
		synchronized (mContacts) {
			for (Iterator<ContactData> contacts = mContacts.values().iterator(); contacts.hasNext();) {
				if (aMatcher.isMatching(contacts.next())) {
					contacts.remove();
				}
			}
		}
	}

	public void removeAll() {
		mContacts.clear();
	}

	public Vector getBridgeContacts(final long aBridgeId) {
		return searchContacts(new ContactMatcher() {
			public boolean isMatching(ContactData aContactData) {
				return aContactData.getBridgeId() == aBridgeId;
			}
		});
	}
}
