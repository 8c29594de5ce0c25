package com.norverex.core.controller;

import com.norverex.core.Log;
import com.norverex.core.constants.GroupAdminConstants;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.integration.ContactIntegrationListener;
import com.norverex.core.integration.GroupIntegrationListener;
import com.norverex.core.integration.LoginListener;
import com.norverex.core.integration.jswitch.JSwitchConnection;
import com.norverex.core.model.ContactableObserver;
import com.norverex.core.model.HashtableEntry;
import com.norverex.core.model.bridge.Bridge;
import com.norverex.core.model.contact.ContactCollection;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.group.GroupContactsCollection;
import com.norverex.core.model.group.GroupData;
import com.norverex.core.util.MemoryListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Class ContactListController handles all the contacts from personal,
 * group and bridge lists. The controller allows accepting, denying or sending
 * contact requests (invitation and confirmation). This Controller handles live
 * updates of our Contacts. Contacts are kept on the Contact Collection: The
 * storage is shared with the groups controller and the normal roster Contacts
 * are marked.
 * 
 */
public class ContactListControllerBase extends NorverexController implements MemoryListener
{

	private static final String TAG = "ContactListController";
	
	private ContactCollection mContactsCollection;
	
	private MyAccountControllerBase mMyAccountController;
	
	private GroupControllerBase mGroupController;
	
	private final ControllerListenerManager mControllerListeners = new ControllerListenerManager();
	
	/** List of contacts and their observers. */
	private ObserversManager mContactObservers = new ObserversManager();
    
    /**
     * The Integration Listener on whose behalf the vector will be made public
     * to the Listeners.
     */
    private final PrivateIntegrationListener mContactIntegrationListener = new PrivateIntegrationListener(); 
    
    /**
     * The Login Listener.
     */
    private PrivateLoginListener mLoginListener = new PrivateLoginListener();
    
    
    /** the invitation messages */
	private Hashtable mInviteMessages = new Hashtable();
	
	/**
	 * Adds a listener for contact list changes.
	 * 
	 * @param aListener
	 *            The Listener to listen for changes to this list.
	 */
	public synchronized void addContactListener(ContactListListener aListener)
	{
		mControllerListeners.addControllerListener(aListener);
	}
	
	/**
	 * Removes the contact listener.
	 * 
	 * @param aListener
	 *            The Listener to remove from this list.
	 */
	public synchronized void removeContactListener(ContactListListener aListener)
	{
		mControllerListeners.removeControllerListener(aListener);
	}
	
	/**
	 * Remove the contact observer.
	 * 
	 * @param aObserver
	 *            The observer to be removed (from all contacts)
	 */
	public synchronized void removeContactObserver(ContactableObserver aObserver)
	{
		mContactObservers.removeObserver(aObserver);
	}
	
	/**
	 * Remove the contact observer from a specific contact.
	 * 
	 * @param aContact
	 *            The contact to remove the observer from.
	 * @param aObserver
	 *            The observer to be removed.
	 */
	public synchronized void removeContactObserver(ContactData aContact, ContactableObserver aObserver)
	{
		if (aContact != null && aObserver != null && aContact.getId() >= 0)
		{
			// The observer key pairs contact id with bridge id, so the same id on different
			// bridges has separate observers. This key must match the one built in
			// addContactObserver and notifyObserverContactUpdated.
			HashtableEntry key = new HashtableEntry(aContact.getId(), aContact.getBridgeId());
			mContactObservers.removeObserver(key, aObserver);
		}
	}
	
	/**
	 * Request an ExtendedProfile for this Contact. If they have set one, we
	 * will receive it.
	 * 
	 * @param aId
	 *            The contact's id to request the profile for.
	 */
	public void requestExtendedProfile(long aId)
	{
		// Nothing is sent until a connection has been set.
		if (jswitch != null)
		{
			jswitch.sendSubProfileQuery(aId);
		}
	}
	
	/**
	 * Adds an observer to a specific contact (contact can be personal or bridge
	 * contact)
	 * 
	 * @param aContact
	 *            The contact.
	 * @param aObserver
	 *            The observer.
	 */
	public synchronized void addContactObserver(ContactData aContact, ContactableObserver aObserver)
	{
		// Contacts with a negative id are never observed.
		if (aObserver != null && aContact != null && aContact.getId() >= 0)
		{
			HashtableEntry key = new HashtableEntry(aContact.getId(), aContact.getBridgeId());
			mContactObservers.addObserver(key, aObserver);
		}
	}
	
	/**
	 * The Contact has just been updated, notify what we need to notify.
	 * 
	 * @param aContact
	 */
	protected void notifyObserverContactUpdated(final ContactData aContact)
	{
		if (aContact != null)
		{
			ObserversManager.ObserverAction action = new ObserversManager.ObserverAction()
			{
				public boolean performAction(Object aListener)
				{
					((ContactableObserver) aListener).contactableUpdate(aContact);
					return true;
				}
			};
			// Only observers registered under this exact id and bridge pair are notified.
			HashtableEntry key = new HashtableEntry(aContact.getId(), aContact.getBridgeId());
			mContactObservers.performObserverAction(key, action);
		}
	}
	
	/**
	 * Clears the contacts from memory.
	 */
	private void clearAll()
	{
		if (mContactsCollection != null)
		{
			mContactsCollection.removeAll();
		}
	}
	
	/**
	 * Send a request to invite aContact to communicate directly with the
	 * current user.
	 * 
	 * @param aContactId
	 *            The id of the contact to be invited.
	 */
	public void inviteContact(long aContactId)
	{
		jswitch.sendAddPersonalContact(aContactId, null);
	}
	
	/**
	 * Invite a contact from their screen name.
	 * 
	 * @param aContactName
	 *            The contact's screen name to send an invitation to.
	 */
	public void inviteContact(String aContactName)
	{
		inviteContact(aContactName, null);
	}
	
	/**
	 * Invite a contact from their screen name.
	 * 
	 * @param aContactName
	 *            The contact's screen name to send an invitation to.
	 * @param anInviteMessage
	 *            User may want to send a message along with the invitation
	 */
	public void inviteContact(String aContactName, String anInviteMessage)
	{
		// Empty names are only logged and nothing is sent.
		if (aContactName != null && aContactName.length() != 0)
		{
			// Empty messages are sent as null, so the server never receives an empty invite text.
			if (anInviteMessage != null && anInviteMessage.length() != 0)
				jswitch.sendAddPersonalContact(aContactName, anInviteMessage);
			else
				jswitch.sendAddPersonalContact(aContactName, null);
		}
		else
		{
			Log.w(TAG, "Tried to invite a null contact!");
		}
	}
	
	/**
	 * Send a request to invite a contact by their id.
	 * 
	 * @param aContactId
	 *            The id of the person to invite.
	 * @param anInviteMessage
	 *            User may want to send a message along with the invitation
	 */
	public void inviteContact(long aContactId, String anInviteMessage)
	{
		if (anInviteMessage != null && anInviteMessage.length() != 0)
			jswitch.sendAddPersonalContact(aContactId, anInviteMessage);
		else
			jswitch.sendAddPersonalContact(aContactId, null);
	}
	
	/**
	 * Send a request to invite aContact.
	 * 
	 * @param aContactName
	 *            The username of the contact to be invited.
	 * @param aBridge
	 *            The bridge in which to send the invitation.
	 */
	public void inviteBridgeContact(String aContactName, Bridge aBridge)
	{
		inviteBridgeContact(aContactName, null, aBridge);
	}
	
	/**
	 * Invite a contact from their screen name.
	 * 
	 * @param aContactName
	 *            The contact's screen name to send an invitation to.
	 * @param anInviteMessage
	 *            User may want to send a message along with the invitation
	 * @param aBridge
	 *            The bridge in which to send the invitation.
	 */
	public void inviteBridgeContact(String aContactName, String anInviteMessage, Bridge aBridge)
	{
		// Invites with an empty name or no bridge are ignored without logging.
		if (aContactName != null && aContactName.length() != 0 && aBridge != null)
		{
			if (anInviteMessage != null && anInviteMessage.length() != 0)
				jswitch.sendAddBridgeContact(aBridge.getId(), aContactName, anInviteMessage);
			else
				jswitch.sendAddBridgeContact(aBridge.getId(), aContactName, null);
		}
	}
	
	/**
	 * This method goes through the vector given and decrements the
	 * relationships of the matching stored contacts. Contacts that still have
	 * relationships are updated in the collection.
	 * 
	 * @param aBridgeId
	 *            The bridge of the contacts
	 * @param aGroupContacts
	 *            The group contacts that got removed
	 */
	protected void onGroupContactsRemoved(long aBridgeId, Vector aGroupContacts)
	{
		if (aGroupContacts != null)
		{
			
			// go through the Vector aGroupContacts and search for the stored contact
			for(Enumeration contactsEnum = aGroupContacts.elements(); contactsEnum.hasMoreElements();)
			{
				GroupContactsCollection.GroupContact groupContact = (GroupContactsCollection.GroupContact)contactsEnum.nextElement();
				
				// Contacts on the given bridge that are missing from the collection are logged and
				// skipped.
				ContactData storedContact = getContact(groupContact.getContactID(),aBridgeId);
				
				if (storedContact == null)
				{
					Log.w(TAG,"onGroupContactsRemoved: Missing contact ID:"+groupContact.getContactID()+" on bridge ID:"+aBridgeId);
					continue;
				}
				
				// A contact that reaches 0 is not removed here. It is simply not updated, and
				// purgeUnusedContacts removes such contacts later.
				int relationships = storedContact.decrementRelationships();
				if (relationships > 0)
				{
					// the contact still has relationships (can be another group contact or a personal one)
					mContactsCollection.updateContact(storedContact);
				}
				
			}

		}
	}
   
    /**
     * Returns all the personal contacts we have retrieved and are storing
     * locally.
     * 
     * @return The contents of the personal contacts.
     */
	public Vector getPrivateContacts()
	{
		class PrivateContactMatcher implements ContactCollection.ContactMatcher
		{
			public boolean isMatching(ContactData aContact)
			{
				return aContact.isPersonalContact();
			}
		}
		
		return mContactsCollection.searchContacts(new PrivateContactMatcher());
	}
	
	/**
	 * Returns all the contacts who are trying to invite us.
	 * 
	 * @return The contents of the inviting contacts.
	 */
	public Vector getInvitingContacts()
	{
		class InvitingContactMatcher implements ContactCollection.ContactMatcher
		{
			public boolean isMatching(ContactData aContact)
			{
				// if the contact is inviting us and not a personal contact (already confirmed)
				return !aContact.isPersonalContact() && aContact.getState() == 1;
			}
		}

		return mContactsCollection.searchContacts(new InvitingContactMatcher());
	}
	
	/**
	 * Returns all the contacts we have blocked.
	 * 
	 * @return The contents of the blocked contacts.
	 */
	public Vector getBlockedContacts()
	{
		class BlockedContactMatcher implements ContactCollection.ContactMatcher
		{
			public boolean isMatching(ContactData aContact)
			{
				return aContact.isBlocked();
			}
		}

		return mContactsCollection.searchContacts(new BlockedContactMatcher());
	}
		
	protected ContactData removeContact(long contactsId, long bridgeId)
	{
		ContactData contact = this.mContactsCollection.getContact(contactsId,  bridgeId);
		// The contact is removed only when this was its last relationship. Otherwise it stays with
		// the lower count.
		if (contact.decrementRelationships() <= 0)
		{
			Log.d(TAG, "removeContact - deleting contact from the collection:"+contact.toString());
			this.mContactsCollection.removeContact(contact);
		}
		else
		{
			// the contact still has an association? update it
			this.mContactsCollection.updateContact(contact);
		}
		
		return contact;
	}
	
	/** A new contact was added to the group.
	 *  We increment the contact's relationships, update it and notify listeners
	 * 
	 * @param storedGroup the Group the contact was added to
	 * @param aContact the contact added
	 * 
	 */
	protected void onGroupContactJoined(GroupData storedGroup, GroupContactsCollection.GroupContact aContact)
	{

		if (storedGroup != null && aContact != null)
		{
			ContactData storedContact = mContactsCollection.getContact(aContact.getContactID(),storedGroup.getBridgeId());
			if (storedContact != null)
			{
				storedContact.incrementRelationships();
				
				mContactsCollection.updateContact(storedContact);
				
				notifyListenersContactJoined(storedContact,storedGroup);
			}
			else 
			{
				Log.e(TAG, "onGroupContactsReceived - There is no stored contact with ID:"+aContact.getContactID()+
							" and bridge ID:"+storedGroup);
			}
		} else
		{
			Log.w(TAG,"onGroupContactJoined(): Null parameters.");
		}
		
	}
	
	/**
	 * Handles the case of a vector with multiple contacts added to a group,
	 * processed as follows:
	 * - check if the contact exists (in our collection) using contact id and bridge id
	 * - increment its relationships
	 * - inform listeners of contacts received
	 * 
	 * REMARK: Does not modify personal state for contacts.
	 * 
	 * @param aGroup the Group the contact was added to
	 * @param aGroupContacts the vector of GroupContacs added
	 */
	protected void onGroupContactsReceived(GroupData aGroup, Vector aGroupContacts)
	{
		
		if (aGroupContacts == null) return;
		
		int initialVectorSize = aGroupContacts.size();
		
		// An empty batch causes neither a collection update nor a notification.
		if (initialVectorSize == 0) return;
		
		Vector receivedContacts = new Vector(initialVectorSize);
		
		long bridgeId = aGroup.getBridgeId();
		
		// go through the Vector aGroupContacts and search for the stored contact
		for(Enumeration groupContactEnum = aGroupContacts.elements(); groupContactEnum.hasMoreElements();)
		{
			GroupContactsCollection.GroupContact groupContact = (GroupContactsCollection.GroupContact)groupContactEnum.nextElement();
			
			ContactData storedContact = mContactsCollection.getContact(groupContact.getContactID(),bridgeId);
			
			if (storedContact != null)
			{
				// Each contact found gains one relationship for this group. All of them are stored
				// in one batch and reported in a single notification.
				storedContact.incrementRelationships();
				receivedContacts.addElement(storedContact);
			}
			else 
			{
				Log.e(TAG, "onGroupContactsReceived - There is no stored contact with ID:"+groupContact.getContactID()+
							" and bridge ID:"+bridgeId);
			}
		}
		
		if (receivedContacts.size() != 0)
		{
			// update the found contacts in the collection
			mContactsCollection.updateContacts(receivedContacts);
			
			notifyListenersContactsReceived(receivedContacts,aGroup);
		}
	}
	
	
	/**
	 * Fires for all listeners the news of a contact removed from a group.
	 * 
	 * @param contact
	 * @param group
	 */
	void notifyListenersContactRemovedFromGroup(final ContactData contact, final GroupData group)
	{
		 
		if (this.mControllerListeners.size() != 0){
			
			ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {
				
				public boolean performAction(Object aListener) {
					((ContactListListener)aListener).contactRemoved(contact,group);
					return true;
				}
			};	
			
			this.mControllerListeners.performListenerAction(action);
		}
	}
	
	
	private void notifyListenersContactsRemovedFromGroup(Vector contacts, final GroupData group)
	{
		
		// Each contact gets a separate contactRemoved call, with a null group for personal or
		// bridge removals.
		if (this.mControllerListeners.size() != 0 && contacts != null && contacts.size() != 0){
			
			for (Enumeration contactsEnum = contacts.elements(); contactsEnum.hasMoreElements();)
			{
				final ContactData contact = (ContactData)contactsEnum.nextElement();
				
				ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {
					
					public boolean performAction(Object aListener) {
						((ContactListListener)aListener).contactRemoved(contact,group);
						return true;
					}
				};	
				
				this.mControllerListeners.performListenerAction(action);
			}
		}
	}
	
	/**
	 * Fires for all listeners the news of more contacts that have been received.
	 * 
	 * @param contactDatas
	 * @param group
	 */
	private void notifyListenersContactsReceived(final Vector contactDatas, final GroupData group)
	{
		
		if (this.mControllerListeners.size() != 0){
			
			ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {
				public boolean performAction(Object aListener) {
					((ContactListListener)aListener).contactsReceived(contactDatas,group);
					return true;
				}
			};	
			
			this.mControllerListeners.performListenerAction(action);
		}
	}
	
	
	/**
	 * Fires for all listeners the news of a contact joined.
	 * 
	 * @param storedContact
	 * @param storedGroup
	 */
	private void notifyListenersContactJoined(final ContactData storedContact, final GroupData storedGroup)
	{
		
		if (this.mControllerListeners.size() != 0){
			
			ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {
				public boolean performAction(Object aListener) {
					((ContactListListener)aListener).contactJoined(storedContact, storedGroup);
					return true;
				}
			};	
			
			this.mControllerListeners.performListenerAction(action);
		}
	}
	
	/**
	 * Fires for all listeners the news of a contact added/updated.
	 * 
	 * @param contactDatas
	 * @param group null for personal contacts
	 */
	protected void notifyListenersContactListUpdated(final Vector contactDatas, final GroupData group)
	{
		
		if (this.mControllerListeners.size() != 0){
			
			ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {
				
				public boolean performAction(Object aListener) {
					((ContactListListener)aListener).contactListUpdated(contactDatas,group);
					return true;
				}
			};	
			
			this.mControllerListeners.performListenerAction(action);
		}
	}
	
	
	/**
	 * Fires for all listeners the news of all contacts removed.
	 * 
	 */
	private void notifyListenersAllContactsRemoved()
	{
		
		if (this.mControllerListeners.size() != 0){
			
			ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {
				
				public boolean performAction(Object aListener) {
					((ContactListListener)aListener).allContactsRemoved();
					return true;
				}
			};	
			
			this.mControllerListeners.performListenerAction(action);
		}
	}
	
	
	/**
	 * Fires for all listeners the news of a contact invitation received.
	 * 
	 */
	private void notifyListenersInvitationReceived(final ContactData contact, final String message)
	{
		
		if (this.mControllerListeners.size() != 0){
			
			ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {
				
				public boolean performAction(Object aListener) {
					((ContactListListener)aListener).invitingContactReceived(contact, message);
					return true;
				}
			};	
			
			this.mControllerListeners.performListenerAction(action);
		}
	}
	
    /**
     * Request to delete our contact from the specified
     * personal contact's contact list.
     * 
     * @param aContact The contact to delete ourselves from.
     */
	public void deletePersonalContact(ContactData aContact)
    {
        if (jswitch != null && aContact != null)
        {
            jswitch.sendDeletePersonalContact(aContact.getId());
        }
    }
	
	
	public ContactData getContact(long contactsId, long bridgeId) 
	{
		return mContactsCollection.getContact(contactsId, bridgeId);
	}
	
	
	public ContactData getContact(long contactsId)
	{
		// A bridge id of -1 looks up the personal entry for this id.
		return getContact(contactsId,-1);
	}
	
	
	
	/**
	 * We have signed out. If the session is not kept alive, we notify
	 * the UI that the contacts are no longer available and clear them.
	 */
	void signedOut(boolean aSessionAlive)
	{
		if (!aSessionAlive)
		{
			// Listeners are told before the collection is emptied, so contacts can still be looked
			// up during the callback. When the session stays alive, contacts are kept and nobody
			// is told.
			notifyListenersAllContactsRemoved();
			clearAll();
		}
	}
	
	
	void handleOutOfMemory()
	{
	
	}
	
	
	/**
	 * Sets the contact's collection - this is internal in this class, but
	 * usually a shared component amongst the controllers.
	 */
	public void setContactCollection(ContactCollection contactsCollection)
	{
		this.mContactsCollection = contactsCollection;
	}
	
	
	/**
	 * Confirm - Accepts or declines an invite contact request. We remove the
	 * message since it's not needed to be stored. contact represents the
	 * contact asking us for confirmation.
	 * 
	 * @param contact
	 *            The contact we are confirming/declining
	 * 
	 * @param aResponse
	 *            Accept (true) or Decline (false).
	 */
	public void confirmInviteRequest(ContactData contact, boolean aResponse)
	{
		
		// won't be using this message anymore.
		mInviteMessages.remove(new Long(contact.getId()));
		
		sendInviteConfirmation(contact, aResponse);
	}
	
	
	protected void sendInviteConfirmation(ContactData contact, boolean aResponse)
	{
		
		if (contact == null)
			return;
		
		long contactsId = contact.getId();
		long bridgeId = contact.getBridgeId();
		
		if (aResponse)
		{
			// A bridge id greater than 0 selects the bridge path. Personal contacts use -1.
			if (bridgeId > 0)
			{
				jswitch.sendAcceptBridgeContactInvitation(contactsId, bridgeId);
				// Accepting also sends our own add request back, so that the contact ends up on
				// both lists.
				jswitch.sendAddBridgeContact(bridgeId, contact.getUsername(), "You just added me, I want to add you too");
			} 
			else
			{
				// The stored invite message is removed only on the personal path.
				mInviteMessages.remove(new Long(contactsId));
				jswitch.sendAcceptContactInvitation(contactsId);
				jswitch.sendAddPersonalContact(contactsId, "You added me - I'd like to add you too");
			}
		} 
		else
		{
			if (bridgeId > 0)
			{
				jswitch.sendDeclineBridgeContactInvitation(contactsId, bridgeId);
			} 
			else
			{
				mInviteMessages.remove(new Long(contactsId));
				jswitch.sendDeclineContactInvitation(contactsId);
			}
		}
	}
	
	
	public void setJswitch(JSwitchConnection aJswitch)
	{
		super.setJswitch(aJswitch);
		if (aJswitch != null)
		{
			// One private listener receives both contact and group events. Nothing is registered
			// when aJswitch is null.
			aJswitch.addContactDetailsReceivedListener(mContactIntegrationListener);
			aJswitch.addGroupIntegrationListener(mContactIntegrationListener);
			aJswitch.addLoginListener(mLoginListener);
		}
	}
	

	/**
	 * Fires a block on a contact
	 * 
	 * @param aContactId the contact ID to block
	 * 
	 */
	public void blockContact(long aContactId)
	{
		if (jswitch != null)
		{
			jswitch.sendBlockContact(aContactId);
		}
	}

	/**
	 * Fires an unblock on a contact
	 * 
	 * @param aContactId the contact ID to unblock
	 * 
	 */
	public void unblockContact(long aContactId)
	{
		if (jswitch != null)
		{
			jswitch.sendUnblockContact(aContactId);
		}
	}
	
	
	private void setContactDefaults(ContactData aContactData)
	{

  		// A value of -1 in the numeric fields, or a null status, means the field was never set.
  		// These defaults make new contacts start offline, with state 0, no relationships and no
  		// unread messages.
  		if (aContactData.getOnlineStatus() == null)
  		{
  			aContactData.setOnlineStatus(OnlineConstants.STATUS_OFFLINE);
  		}
  		
  		// -1 marks a value that has not been set
  		if (aContactData.getState() == -1)
  		{
  			aContactData.setState(0);
  		}
  		
  		if (aContactData.getNumberOfRelationships() == -1)
  		{
  			aContactData.setNumberOfRelationships(0);
  		}
  		
  		if (aContactData.getNumUnreadMessages() == -1)
  		{
  			aContactData.setNumunreadMessages(0);
  		}
		
	}
	
	
	/**
	 * Contacts with a bridge id greater than 0 come from a bridge. Personal contacts use -1 and
	 * are never matched here.
	 */
	void removeBridgeContacts(long aBridgeId)
	{
		/*
		 * removes all contacts that have a "bridgeId" equal to this ID,
		 * (personal contacts have a "-1" bridgeId
		 */
		if (aBridgeId > 0)
		{
			Vector bridgeContacts = null;
			boolean bNotify = false;
			// Listener count is read under the manager's lock, which avoids fetching contacts when
			// nobody would be told.
			synchronized(mControllerListeners)
			{
				if (this.mControllerListeners.size() != 0)
					bNotify=true;
			}
			if (bNotify)
			{
				// The contacts must be fetched before removeContacts, because they cannot be
				// looked up once removed. They are only fetched when some listener would be told.
				bridgeContacts = mContactsCollection.getBridgeContacts(aBridgeId);
			}
			mContactsCollection.removeContacts(aBridgeId);
			if (bridgeContacts != null)
			{
				for (int i = 0; i < bridgeContacts.size(); i++)
				{
					ContactData contact = (ContactData)bridgeContacts.elementAt(i);
					// Messages are cleared only when listeners exist, because otherwise
					// bridgeContacts stays null.
					MessageController.getInstance().clearMessages(contact);
				}
				notifyListenersContactsRemovedFromGroup(bridgeContacts, null);
			}
		}
	}

	
	/**
	 * Merges a batch of received contacts into the shared collection and edits aContactDatas in
	 * place. Entries the merge rejects or that end up with no relationships are removed from it.
	 * Every other entry is replaced by the stored instance. New contacts are put into the
	 * collection and existing ones are updated, each set in a single batch call. Listeners hear
	 * about personal contacts only.
	 */
	private void updateContactsStorage(Vector aContactDatas)
	{

		Vector newContactDatas = null;
		Vector updateContactDatas = null;
		Vector bPersonalContacts = null;

		// the number of personal contacts that are going to added
		int bUpdateContactsPersonal = 0;
		// the number of personal contacts that are going to be updated
		int bNewPersonalContacts = 0;
			
		for (int x = 0; x < aContactDatas.size(); x++)
		{
			ContactData receivedContact = (ContactData)aContactDatas.elementAt(x);
			ContactData storedContact = this.mContactsCollection.getContact(receivedContact.getId(), receivedContact.getBridgeId());
			
			Log.v(TAG, "updateContactsStorage - received: "+receivedContact.toString());
			
			if (storedContact!=null)
				Log.v(TAG, "updateContactsStorage - stored: "+storedContact.toString());
			else
				Log.v(TAG, "updateContactsStorage - not in collection.");
			
			
			boolean bStoredContact = storedContact!=null;
			
			boolean  bPersonal = false;
			boolean  bBlocked = false;
			
			int bState = receivedContact.getState();
			
			// State bit 1 is handled first and wins over bit 4 when both are set. Only the bits
			// are tested here, so other bits may be set alongside.
			if ((bState & 1) != 0)
			{
				if (bStoredContact)
				{
					// bPersonal is true only on a change to personal, so a repeated personal
					// update does not add a second relationship.
					bPersonal = receivedContact.isPersonalContact() && !storedContact.isPersonalContact();
					
					// A failed merge drops the entry from the caller's vector. Stepping x back
					// keeps the loop on the element that shifted into this slot. For example,
					// removing index 2 of 5 moves the old index 3 to 2, and x-- followed by x++
					// visits it.
					if (!storedContact.merge(receivedContact))
					{
						aContactDatas.removeElementAt(x);
						x--;
						continue;
					}
				}
				else 
				{
					setContactDefaults(receivedContact);
					bPersonal = receivedContact.isPersonalContact();
					storedContact = receivedContact;
				}
			} 
			else if ((bState & 4) != 0)
			{
				// State bit 4 never marks a contact as personal. New contacts are stored as
				// non-personal, and existing ones keep bPersonal false, so they always go to the
				// update list.
				if (!bStoredContact)
				{
					setContactDefaults(receivedContact);
					storedContact = receivedContact;
					storedContact.setPersonalContact(false);
				}
				else 
				{
					// the existing contact has no relationships, but we still have it in our
					// list and want to update it. we want to remove the contact and not report it
					// to avoid more processing later on
					if (storedContact.getNumberOfRelationships() <= 0)
					{	
						notifyListenersContactRemovedFromGroup(storedContact, null);
						aContactDatas.removeElementAt(x);
						x--;
						continue;
					}
					
					// the existing contact (the stored contact) has relationships 
					// so we want to report it updated and not added 
					storedContact.setState(0);
					storedContact.setPersonalContact(false);
				}
			}
			else 
			{
				if (!bStoredContact)
				{
					setContactDefaults(receivedContact);
					bPersonal = receivedContact.isPersonalContact();
					bBlocked = receivedContact.isBlocked();
					storedContact = receivedContact;
				} 
				else
				{	
					// we just got a negative update on a blocked person
					if (receivedContact.isBlockedSet() && !receivedContact.isBlocked() && storedContact.isBlocked())
					{
						int relationships = storedContact.decrementRelationships();
						
						if (relationships <= 0)
						{
							notifyListenersContactRemovedFromGroup(storedContact, null);
							aContactDatas.removeElementAt(x);
							x--;
							continue;
						}
					}
					else
					{
						// Only a change to personal or to blocked counts, so a repeated update
						// cannot raise the relationship count twice.
						bPersonal = receivedContact.isPersonalContact() && !storedContact.isPersonalContact();
						bBlocked = receivedContact.isBlocked() && !storedContact.isBlocked();
					}
					
					if (!storedContact.merge(receivedContact))
					{
						aContactDatas.removeElementAt(x);
						x--;
						continue;
					}
				}
			}
	
			// Being personal and being blocked each count as one relationship. A new contact that
			// is both, starting from 0 after the defaults, ends with 2.
			if (bPersonal)
				storedContact.incrementRelationships();
			
			if (bBlocked)
				storedContact.incrementRelationships();

			// From here on the caller's vector holds the stored instance, which updateContacts
			// passes on to the group controller.
			aContactDatas.setElementAt(storedContact,x);
			
			// if not stored -> add to brand new contacts collections
			if (!bStoredContact)
			{
				if (newContactDatas == null) 
					newContactDatas = new Vector(aContactDatas.size()-x);
				
				newContactDatas.addElement(storedContact);
				
				// This counts new personal contacts, and only those are reported as received
				// below.
				if (storedContact.isPersonalContact())
					bUpdateContactsPersonal++;

				
			} 
			else 
			// we are updating a stored contact. 
			{
				// if we're not now changing to being a personal contact (if we are we'll get added to the personal list instead of update)
				if (!bPersonal)
				{
					if (updateContactDatas == null) 
						updateContactDatas = new Vector(aContactDatas.size()-x);
					
					updateContactDatas.addElement(storedContact);
					
					// This counts updated contacts that are personal, and only those are reported
					// through contactListUpdated below.
					if (storedContact.isPersonalContact())
						bNewPersonalContacts++;
				} 
				else
				{
					if (bPersonalContacts == null) 
						bPersonalContacts = new Vector(10,10);
					bPersonalContacts.addElement(storedContact);
				}
				
				// Observers are told inside the loop, before the collection's batch update further
				// down.
				notifyObserverContactUpdated(storedContact);
			}
			
		}

		Log.d(TAG, "updateContactsStorage(): Received/Handled "+aContactDatas.size()+" contacts.");		
		
		Vector newContactsToNotify = null;
		
		// don't bother sending a notification if all the pieces are 0
		if (newContactDatas != null && newContactDatas.size() != 0)
		{
			// Only contacts that are new to the collection are put. Existing ones go through
			// updateContacts so their stored instance is kept.
			this.mContactsCollection.putContacts(newContactDatas);
			
			if (bUpdateContactsPersonal > 0)
			{
				// we should be able to notify the user of changes right then and there.
				newContactsToNotify = new Vector(bUpdateContactsPersonal);

				for (Enumeration contactEnum = newContactDatas.elements(); contactEnum.hasMoreElements();)
				{
					ContactData contact = (ContactData)contactEnum.nextElement();
					if (contact == null)
					{
						Log.e(TAG, "Failed to store new contact.");
						continue;
					}
					else if (contact.isPersonalContact())
					{
						newContactsToNotify.addElement(contact);
					}
				}
				
			}
			
			// The collection already holds these contacts and the personal ones were copied for
			// notification, so this working list is no longer needed.
			newContactDatas.removeAllElements();
		}
		
		// notify new personal contacts
		if (newContactsToNotify != null)
			notifyListenersContactsReceived(newContactsToNotify,null);
		
		Vector updateContactsToNotify = null;
		
		// don't bother sending a notification if all the pieces are 0
		if (updateContactDatas != null && updateContactDatas.size() != 0)
		{
			this.mContactsCollection.updateContacts(updateContactDatas);
			
			if (bNewPersonalContacts > 0)
			{
				// we should be able to notify the user of changes right then and there.
				updateContactsToNotify = new Vector(bNewPersonalContacts);

				for (Enumeration updateEnum = updateContactDatas.elements(); updateEnum.hasMoreElements();)
				{
					ContactData contact = (ContactData)updateEnum.nextElement();
					if (contact.isPersonalContact())
						updateContactsToNotify.addElement(contact);
				}
				
				updateContactDatas.removeAllElements();
			}
		}
		
		if (updateContactsToNotify != null)
			notifyListenersContactListUpdated(updateContactsToNotify,null);
		
		if (bPersonalContacts != null && bPersonalContacts.size() != 0)
		{
			this.mContactsCollection.updateContacts(bPersonalContacts);
			// we should be able to notify the user of changes right then and there.
			notifyListenersContactsReceived(bPersonalContacts, null);
		}

	}
		

	
	/**
	 * Updates the contacts in the contacts collection.
	 * 
	 * 	This routine takes all the new information in aContacts and places it in
	 * 		the stored contacts collection.
	 * 
	 * @param aContactDatas a vector of the contacts we need to be updating
	 */
	void updateContacts(Vector aContactDatas)
	{
		// Storage must be updated first. It drops rejected entries from the vector and swaps in
		// stored instances before the group controller sees it.
		updateContactsStorage(aContactDatas);
		// mGroupController must be set through setControllers before contact details arrive.
		this.mGroupController.notifyGroupsContactsUpdated(aContactDatas);

	}

	/**
	 * We are running low on memory, clean it up.
	 * Removes non personal contacts and declined personal ones.
     */
	public void onLowMemoryMode()
	{
		class GroupContactMatcher implements ContactCollection.ContactMatcher
		{
			public boolean isMatching(ContactData aContact)
			{
				// Everything non-personal is removed, plus personal contacts in state 4. Those
				// that are personal and in any other state stay.
				return !aContact.isPersonalContact() || (aContact.isPersonalContact() && aContact.getState() == 4);
			}
		}

		this.mContactsCollection.removeContacts(new GroupContactMatcher());
	}
	
	/**
	 * Removes unused contacts in the collection.
	 */
	public void purgeUnusedContacts()
	{
		
		this.mContactsCollection.removeContacts(new ContactCollection.ContactMatcher() 
		{
			public boolean isMatching(ContactData aContact)
			{
				// Counts below zero are matched as well, so a contact that was decremented too far
				// still gets purged.
				return aContact.getNumberOfRelationships() <= 0;
			}
		});
	}
	
	
	
	/**
	 * Sets accounts and controllers
	 * @param ac
	 * @param gc
	 */
	public void setControllers(MyAccountControllerBase ac, GroupControllerBase gc)
	{
		mMyAccountController = ac;
		mGroupController = gc;
	}
	/**
	 * Returns the invitation message associated with this contact.
	 * @param contact data
	 * @return the String message
	 */
	public String getInvitingContactMessage(ContactData contact)
	{
		return (String)mInviteMessages.get(new Long(contact.getId()));
	}
	
	
	/**
	 * Controller's private implementation of the Integration listener. 
	 * Used to ease code readability.
	 */
	private class PrivateIntegrationListener implements ContactIntegrationListener, GroupIntegrationListener
	{
		
		public void contactDetailsReceived(Vector contactDatas)
		{
			updateContacts(contactDatas);
		}
		
		/**
		 * For now we add a group contact that contains the Private contact's details.
		 * 
		 * @param contactData The contact data for the inviting contact
		 * @param aMessage the invitation message
		 */
		public void contactInvitationReceived(ContactData contactData, String aMessage)
		{
		
			if (contactData == null)
				return;

			Log.d(TAG, "contactInvitationReceived - "+contactData.toString()+", Message:"+aMessage);
			
			ContactData storedContact = mContactsCollection.getContact(contactData.getId(), contactData.getBridgeId());
			
			if (mMyAccountController != null)
			{
				// Messages are keyed by contact id alone, without the bridge id. A message is kept
				// only while mMyAccountController is set.
				if (aMessage !=null)
					mInviteMessages.put(new Long(contactData.getId()), aMessage);
				if (storedContact == null)
				{
					storedContact = contactData;
					setContactDefaults(storedContact);
					// State 1 marks an inviting contact. getInvitingContacts lists non-personal
					// contacts whose state is exactly 1.
					storedContact.setState(1);
					// Later code works on the instance returned by putContact.
					storedContact = mContactsCollection.putContact(storedContact);
					notifyListenersInvitationReceived(storedContact, aMessage);
				} 
				else 
				{
					// if this is already a stored contact, lets update it.
					storedContact.merge(contactData);
					
					ContactData me = mMyAccountController.getContactData();
					boolean isMe = false;
					if (me != null)
					{
						isMe = me.equals(storedContact);
					}
					
					// An invite from our own account or from a contact that is already personal is
					// accepted without asking the user.
					if (isMe || storedContact.isPersonalContact())
					{
						Log.d(TAG, "auto accept");
						jswitch.sendAcceptContactInvitation(storedContact.getId());
					} else
					{
						// now update my relationship(s).
						storedContact.setState(storedContact.getState() | 1);
						
						mContactsCollection.updateContact(storedContact);
						
						notifyListenersInvitationReceived(storedContact, aMessage);
					}
				}
			}
		}
		
		
		/**
		 * A contact left. Only handled for personal contacts (no group): the
		 * contact is no longer personal and its relationships are decremented.
		 * 
		 * @param aGroup the group the contact left, null for the personal list
		 * @param aContactID the id of the contact that left
		 */
		public void groupContactLeft(GroupData aGroup, long aContactID)
		{
			// Only a departure from the personal list (null group) is handled here.
			if (aGroup == null) 
			{ 
				ContactData storedContact = getContact(aContactID);
				// contact not in my contact list
				if (storedContact != null)
				{
					storedContact.setPersonalContact(false);
					storedContact.setState(0);
					
					// The collection is updated only while relationships remain. A contact at 0
					// stays stored until purgeUnusedContacts or a removal takes it out, and
					// listeners are told in both cases.
					int relationships = storedContact.decrementRelationships();
					if (relationships > 0)
						mContactsCollection.updateContact(storedContact);
					notifyListenersContactRemovedFromGroup(storedContact,null);
				} else
				{
					Log.d(TAG, "PrivateIntegrationListener.groupContactRemoved - no private contact with id:"+aContactID);
				}
				
			}
		}
		
		
		public void groupDetailsReceived(GroupData aGroup) {}
		
		public void groupUpdated(GroupData aGroup) {}
		
		public void onGroupLeft(long aGroupID) {}
		public void groupContactsReceived(GroupData aGroup,
				Vector aGroupContacts) {}
		public void groupContactJoined(GroupData aGroup,
				GroupContactsCollection.GroupContact aContact) {}

		public void updateContactAdminStatus(long groupId, long sourceId, 
				long targetId, GroupAdminConstants.GroupAdminStatus adminStatus) {}
	}
	
	
	/**
	 * The implementation of the listener for the Contact list controller
	 */
	private class PrivateLoginListener implements LoginListener
	{
		/**
		 * Called when we have logged on successfully.
		 * 
		 * @param logonStatus The online status of the logon.
		 */
		public void logonSuccess(OnlineConstants.OnlineStatus logonStatus) {}
		
		/**
		 * Called when the logon process has failed with an error code.
		 * 
		 * @param aErrorMsg The description of the error.
		 */
		public void logonFailed(String aErrorMsg) {}
		
		/**
		 * Called when the connection is lost without a user log out.
		 */
		public void logonConnectionLost()
		{
		}
		
		/**
		 * Called when the account has been remotely ghosted.
		 */
		public void logonGhosted()
		{
		}
		
		/**
		 * Called when we have signed out successfully.
		 */
		public void logonSignedOut() {}
		
		/**
		 * Called when we have received a version packet that is newer than ours.
		 * 
		 * @param version The new version.
		 * @param url The location of where to find the new client.
		 * @param desc The description of this upgrade.
		 * @param isMandatory The version must be accepted before logging in.
		 */
		public void logonNewVersion(String version, String url, String desc, boolean isMandatory)
		{
		}
		
		/**
		 * Called when a new session has been started.
		 * 
		 * We clear out our contacts unless the session is resumed.
		 */
		public void logonNewSession(boolean aIsTimeBackup)
		{
			// A resumed session keeps the stored contacts. Otherwise they are cleared without
			// notifying listeners, unlike signedOut.
			if (!aIsTimeBackup)
			{
				clearAll();
			}
		}
	}
}
