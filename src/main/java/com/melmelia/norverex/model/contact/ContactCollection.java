/*
 * Contract for a store of ContactData that finds entries by contact id, by username plus bridge
 * id, or by id plus bridge id. Bulk operations take and return raw Vectors. ContactMatcher is the
 * predicate that both searchContacts and the filtering removeContacts apply to each stored
 * contact.
 */
package com.melmelia.norverex.model.contact;

import java.util.Vector;

public interface ContactCollection
{
    ContactData storeContact( ContactData aContact );

    ContactData putContact( ContactData aContact );

    ContactData getContact( long aId );

    ContactData getContact( String aUsername, long aBridgeId );

    ContactData getContact( long aId, long aBridgeId );    
    
    ContactData getTempContact(long aGroupContactId, long aBridgeId);    

    Vector getBridgeContacts( long aBridgeId );

    Vector putContacts( Vector aContactCollection );
    
    
    void updateContact( ContactData aContact );

    void updateContacts( Vector aContacts );

    void removeContact( ContactData aContact );

    void removeContacts( long conatctId );

    void removeContacts( ContactMatcher aFilter );

    interface ContactMatcher
    {
        boolean isMatching( ContactData aContact );
    }

    Vector searchContacts( ContactMatcher aFilter );

    void removeAll();
}
