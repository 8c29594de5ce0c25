/*
 * Contract for the store of contact records. Contacts are addressed by contact id, by an install
 * id or username together with a bridge id, or by a ContactMatcher predicate for search and bulk
 * removal. Lists are passed in and returned as raw Vectors.
 */
package com.norverex.core.model.contact;

import java.util.Vector;

public interface ContactCollection {

    public ContactData getContact(long installId, long bridgeId);

    public ContactData getContact(String username, long bridgeId);

    public ContactData getContact(long contactId);

    public ContactData getTempContact(long installId, long bridgeId);

    public ContactData storeContact(ContactData aContactData);

    public ContactData putContact(ContactData aContactData);

    public Vector putContacts(Vector aContacts);

    public void updateContact(ContactData aContactData);

    public void updateContacts(Vector aUpdatedContacts);

    public Vector searchContacts(ContactMatcher anCtxMatcher);

    public void removeContact(ContactData aContactData);

    public void removeContacts(long installId);

    public void removeContacts(ContactMatcher anCtxMatcher);

    public void removeAll();

    Vector getBridgeContacts(long bridgeId);

    /**
     * Predicate passed to searchContacts and removeContacts to select contacts; returning true
     * selects the given one.
     */
    interface ContactMatcher {

        public boolean isMatching(ContactData aContactData);
    }
}
