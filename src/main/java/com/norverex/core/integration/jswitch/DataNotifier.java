/*
 * Keeps one registry per kind of event: login listeners in a Vector that keeps registration order,
 * the others in Hashtables that map each listener to itself, and custom-response callbacks keyed
 * by request id. The add methods fill these registries. Most notify methods walk one registry and
 * call the same callback on every entry, passing the arguments on unchanged. Login and handshake
 * walks hold their collection's lock for the whole loop, while the other registries are walked
 * without a lock. Handshake progress is compared with the last state and percent kept in two
 * fields, so an unchanged report is dropped, and a custom response is delivered to one callback at
 * most once.
 */
package com.norverex.core.integration.jswitch;

import com.norverex.core.Log;
import com.norverex.core.constants.GroupAdminConstants;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.integration.BridgeIntegrationListener;
import com.norverex.core.integration.ContactIntegrationListener;
import com.norverex.core.integration.CustomResponseListener;
import com.norverex.core.integration.GroupIntegrationListener;
import com.norverex.core.integration.HandshakeListener;
import com.norverex.core.integration.LoginListener;
import com.norverex.core.integration.MessageSink;
import com.norverex.core.integration.PersonalAccountListener;
import com.norverex.core.model.bridge.Bridge;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.contact.LocationAccessControl;
import com.norverex.core.model.group.GroupContactsCollection;
import com.norverex.core.model.group.GroupData;
import com.norverex.core.model.message.MessageData;
import com.norverex.core.util.ByteBufferArray;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Fans each event out to every listener registered for its kind. No callback is guarded, so an
 * exception from one listener ends the loop and later listeners miss that event. Iteration follows
 * Hashtable order, not registration order, except for login listeners: they are told in the order
 * they registered (from a copy, as one may remove itself), so at a new session the message
 * controller clears its conversations (and the contacts' unread counts) before the contact
 * controller clears the contacts, and no nameless contact is left behind.
 */
class DataNotifier {

    /**
     * Tag for the Log.d output written by notifyLogonSuccess and notifySignOut.
     */
    private final String TAG = "DataNotifier";
    
    /**
     * Guarded by its own monitor in addLoginListener, removeLoginListener and every login notify
     * method, so registration changes from other threads wait until a running notification loop
     * ends.
     */
    private final Vector mLoginListeners = new Vector();
    /**
     * Each of these Hashtables uses the listener as both key and value, so adding an equal
     * listener again overwrites its entry rather than adding a second one, and elements() yields
     * the listeners themselves.
     */
    private final Hashtable mPersonalAccountListeners = new Hashtable();
    private final Hashtable mContactIntegrationListeners = new Hashtable();
    private final Hashtable mGroupIntegrationListeners = new Hashtable();
    private final Hashtable mBridgeIntegrationListeners = new Hashtable();
    private final Hashtable mMessageSinks = new Hashtable();
    private final Hashtable mHandshakeListeners = new Hashtable();
    /**
     * Maps a Long request id to the callback waiting for that response; notifyCustomResponse
     * removes the entry when the response arrives.
     */
    private final Hashtable mCustomResponseListeners = new Hashtable();
    
    /**
     * Last percent reported to handshake listeners, reused when a caller passes -1 instead of a
     * new value.
     */
    private int mLastProgressPercent = 0;
    /**
     * Starts at -1, so the first handshake report with any other state always differs from it and
     * reaches the listeners.
     */
    private int mLastProgressState = -1;


    /**
     * A null listener is ignored, and an equal listener already present keeps a single entry, so
     * it is told once per bridge event.
     */
    void addBridgeIntegrationListener(BridgeIntegrationListener bridgeIntegrationListener) {
        if (bridgeIntegrationListener != null) {
            mBridgeIntegrationListeners.put(bridgeIntegrationListener, bridgeIntegrationListener);
        }
    }

    /**
     * Listeners added here receive contact details and contact invitations.
     */
    void addContactDetailsReceivedListener(ContactIntegrationListener contactIntegrationListener) {
        if (contactIntegrationListener != null) {
            mContactIntegrationListeners.put(contactIntegrationListener, contactIntegrationListener);
        }
    }

    void addGroupIntegrationListener(GroupIntegrationListener groupIntegrationListener) {
        if (groupIntegrationListener != null) {
            mGroupIntegrationListeners.put(groupIntegrationListener, groupIntegrationListener);
        }
    }

    /**
     * Locking here means a registration cannot interleave with the walk in
     * notifyHandshakeStatusChange; a caller on another thread waits until that walk's callbacks
     * return.
     */
    void addHandshakeListener(HandshakeListener aHandshakeListener) {
        synchronized (mHandshakeListeners) {
            if (aHandshakeListener != null) {
                mHandshakeListeners.put(aHandshakeListener, aHandshakeListener);
            }
        }
    }

    /**
     * Listeners added here are reached by notifyLocationAccessReceived,
     * notifyCreditBalanceReceived and notifyPersonalContactDataReceived.
     */
    void addPersonalAccountListener(PersonalAccountListener personalAccountListener) {
        mPersonalAccountListeners.put(personalAccountListener, personalAccountListener);
    }

    void addLoginListener(LoginListener loginListener) {
        synchronized (mLoginListeners) {
            // contains compares with equals, so a listener equal to one already registered is not
            // added again and keeps its first position in the notification order.
            if (loginListener != null && !mLoginListeners.contains(loginListener)) {
                mLoginListeners.addElement(loginListener);
            }
        }
    }

    /**
     * removeElement drops the first equal entry; a listener that was never added leaves the Vector
     * unchanged.
     */
    void removeLoginListener(LoginListener loginListener) {
        synchronized (mLoginListeners) {
            if (loginListener != null) {
                mLoginListeners.removeElement(loginListener);
            }
        }
    }

    /**
     * Sinks added here are reached by notifyMessageReceived, notifyMessagePacketSent,
     * notifyMessageSendFailed and notifyEndOfMessageStored.
     */
    void addMessageSink(MessageSink messageSink) {
        if (messageSink != null) {
            mMessageSinks.put(messageSink, messageSink);
        }
    }

    /**
     * The int id is boxed as a Long, and notifyCustomResponse boxes the packet id the same way,
     * because Long.equals never matches an Integer. A second registration under the same id
     * replaces the first callback, which is then never called.
     */
    void addCustomResponseListener(int requestId, CustomResponseListener customResponseListener) {
        if (customResponseListener != null) {
            mCustomResponseListeners.put(new Long(requestId), customResponseListener);
        }
    }

    /**
     * Every group listener receives the group, admin and target ids and the new status exactly as
     * given.
     */
    void notifyAdminStatusUpdated(long groupID, long adminID, long targetItemId, GroupAdminConstants.GroupAdminStatus groupAdminStatus) {
        
        Enumeration listeners = mGroupIntegrationListeners.elements();
        while (listeners.hasMoreElements()) {
            GroupIntegrationListener groupIntegrationListener = (GroupIntegrationListener) listeners.nextElement();
            groupIntegrationListener.updateContactAdminStatus(groupID, adminID, targetItemId, groupAdminStatus);
        }

    }

    void notifyBridgeDetailsReceived(Bridge bridge) {

        Enumeration listeners = mBridgeIntegrationListeners.elements();
        while (listeners.hasMoreElements()) {
            BridgeIntegrationListener bridgeIntegrationListener = (BridgeIntegrationListener) listeners.nextElement();
            bridgeIntegrationListener.bridgeReceived(bridge);
        }

    }

    void notifyBridgeContactsReceived(long bridgeId) {

        Enumeration listeners = mBridgeIntegrationListeners.elements();
        while (listeners.hasMoreElements()) {
            BridgeIntegrationListener bridgeIntegrationListener = (BridgeIntegrationListener) listeners.nextElement();
            bridgeIntegrationListener.bridgeContactsReceived(bridgeId);
        }

    }

    /**
     * The field Vector is passed on without copying, so every bridge listener sees the same
     * instance.
     */
    void notifyBridgeFieldsReceived(long bridgeId, Vector vectorOfBridgeFields) {

        Enumeration listeners = mBridgeIntegrationListeners.elements();
        while (listeners.hasMoreElements()) {
            BridgeIntegrationListener bridgeIntegrationListener = (BridgeIntegrationListener) listeners.nextElement();
            bridgeIntegrationListener.bridgeFieldsReceived(bridgeId, vectorOfBridgeFields);
        }

    }

    void notifyBridgeOff(long bridgeId, String message) {

        Enumeration listeners = mBridgeIntegrationListeners.elements();
        while (listeners.hasMoreElements()) {
            BridgeIntegrationListener bridgeIntegrationListener = (BridgeIntegrationListener) listeners.nextElement();
            bridgeIntegrationListener.bridgeOff(bridgeId, message);
        }

    }

    void notifyBridgeOn(long bridgeId) {

        Enumeration listeners = mBridgeIntegrationListeners.elements();
        while (listeners.hasMoreElements()) {
            BridgeIntegrationListener bridgeIntegrationListener = (BridgeIntegrationListener) listeners.nextElement();
            bridgeIntegrationListener.bridgeOn(bridgeId);
        }

    }

    /**
     * The id arrives here as an int, unlike the long ids of the other bridge events, and is
     * forwarded as is.
     */
    void notifyBridgeServerState(int bridgeId, String nickname, String status, int state) {

        Enumeration listeners = mBridgeIntegrationListeners.elements();
        while (listeners.hasMoreElements()) {
            BridgeIntegrationListener bridgeIntegrationListener = (BridgeIntegrationListener) listeners.nextElement();
            bridgeIntegrationListener.bridgeExtendedInformationRecieved(bridgeId, nickname, status, state);
        }

    }

    void notifyBridgeRemoved(long aBridgeId) {

        Enumeration listeners = mBridgeIntegrationListeners.elements();
        while (listeners.hasMoreElements()) {
            BridgeIntegrationListener bridgeIntegrationListener = (BridgeIntegrationListener) listeners.nextElement();
            bridgeIntegrationListener.bridgeRemoved(aBridgeId);
        }

    }

    /**
     * The loop walks a copy, so a listener that calls removeLoginListener during its callback
     * re-enters the lock on the same thread without shifting elements under the enumeration. The
     * lock stays held through all callbacks.
     */
    void notifyConnectionLost() {
        synchronized (mLoginListeners) {
            Enumeration listeners = new Vector(mLoginListeners).elements();
            while (listeners.hasMoreElements()) {
                LoginListener loginListener = (LoginListener) listeners.nextElement();
                loginListener.logonConnectionLost();
            }
        }
    }

    void notifyContactDetailsReceived(ContactData contact) {
        // A single contact is wrapped in a one-element Vector so listeners only handle the list
        // form. Every listener gets this same Vector, so a change made by one listener is seen by
        // the listeners after it.
        Vector contactList = new Vector(1);
        contactList.addElement(contact);

        Enumeration listeners = mContactIntegrationListeners.elements();
        while (listeners.hasMoreElements()) {
            ContactIntegrationListener contactIntegrationListener = (ContactIntegrationListener) listeners.nextElement();
            contactIntegrationListener.contactDetailsReceived(contactList);
        }

    }

    /**
     * The caller's Vector is handed on without copying, and the same instance goes to each
     * listener in turn.
     */
    void notifyContactDetailsReceived(Vector contactList) throws OutOfMemoryError {

        Enumeration listeners = mContactIntegrationListeners.elements();
        while (listeners.hasMoreElements()) {
            ContactIntegrationListener contactIntegrationListener = (ContactIntegrationListener) listeners.nextElement();
            contactIntegrationListener.contactDetailsReceived(contactList);
        }

    }

    /**
     * The invitation text is forwarded unchanged alongside the contact.
     */
    void notifyContactInvitationReceived(ContactData contact, String message) {

        Enumeration listeners = mContactIntegrationListeners.elements();
        while (listeners.hasMoreElements()) {
            ContactIntegrationListener contactIntegrationListener = (ContactIntegrationListener) listeners.nextElement();
            contactIntegrationListener.contactInvitationReceived(contact, message);
        }

    }

    void notifyEndOfMessageStored() {

        Enumeration listeners = mMessageSinks.elements();
        while (listeners.hasMoreElements()) {
            MessageSink messageSink = (MessageSink) listeners.nextElement();
            messageSink.onMessageEndOfMessageStored();
        }

    }

    /**
     * Same copy-and-lock walk as notifyConnectionLost, calling logonGhosted.
     */
    void notifyGhosted() {
        synchronized (mLoginListeners) {
            Enumeration listeners = new Vector(mLoginListeners).elements();
            while (listeners.hasMoreElements()) {
                LoginListener loginListener = (LoginListener) listeners.nextElement();
                loginListener.logonGhosted();
            }
        }
    }

    /**
     * The joining member is passed with its group so listeners need no lookup.
     */
    void notifyGroupContactJoined(GroupData groupItem, GroupContactsCollection.GroupContact aGroupContact) {

        Enumeration listeners = mGroupIntegrationListeners.elements();
        while (listeners.hasMoreElements()) {
            GroupIntegrationListener groupIntegrationListener = (GroupIntegrationListener) listeners.nextElement();
            groupIntegrationListener.groupContactJoined(groupItem, aGroupContact);
        }

    }

    void notifyGroupContactLeft(GroupData groupItem, long aContactId) {

        Enumeration listeners = mGroupIntegrationListeners.elements();
        while (listeners.hasMoreElements()) {
            GroupIntegrationListener groupIntegrationListener = (GroupIntegrationListener) listeners.nextElement();
            groupIntegrationListener.groupContactLeft(groupItem, aContactId);
        }

    }

    void notifyGroupContactsReceived(GroupData groupItem, Vector aGroupContactList) {

        Enumeration listeners = mGroupIntegrationListeners.elements();
        while (listeners.hasMoreElements()) {
            GroupIntegrationListener groupIntegrationListener = (GroupIntegrationListener) listeners.nextElement();
            groupIntegrationListener.groupContactsReceived(groupItem, aGroupContactList);
        }

    }

    void notifyGroupDetailsReceived(GroupData groupItem) {

        Enumeration listeners = mGroupIntegrationListeners.elements();
        while (listeners.hasMoreElements()) {
            ((GroupIntegrationListener) listeners.nextElement()).groupDetailsReceived(groupItem);
        }

    }

    /**
     * The size check only skips creating an enumeration when no group listener is registered;
     * otherwise every listener gets onGroupLeft with the id.
     */
    void notifyGroupLeft(long aGroupId) {

        if (mGroupIntegrationListeners.size() != 0) {
            Enumeration listeners = mGroupIntegrationListeners.elements();
            while (listeners.hasMoreElements()) {
                GroupIntegrationListener groupIntegrationListener = (GroupIntegrationListener) listeners.nextElement();
                groupIntegrationListener.onGroupLeft(aGroupId);
            }
        }

    }

    void notifyGroupUpdated(GroupData groupItem) {

        Enumeration listeners = mGroupIntegrationListeners.elements();
        while (listeners.hasMoreElements()) {
            GroupIntegrationListener groupIntegrationListener = (GroupIntegrationListener) listeners.nextElement();
            groupIntegrationListener.groupUpdated(groupItem);
        }

    }

    /**
     * A report passes only if the state or the percent differs from the last one. For example,
     * after (2, 40), a call with (2, 40) is dropped, while (3, -1) passes and is reported as (3,
     * 40).
     */
    void notifyHandshakeStatusChange(int state, int percentComplete) {
        if (mLastProgressState != state || percentComplete != mLastProgressPercent) {
            // -1 means "no new progress value": keep reporting the last one
            if (percentComplete == -1) {
                percentComplete = mLastProgressPercent;
            }
            // Both values are stored before any listener runs, so a listener that reports the same
            // values again from its callback is dropped by the check above.
            mLastProgressState = state;
            mLastProgressPercent = percentComplete;
            // Held for the whole walk, which makes addHandshakeListener on another thread wait
            // until every listener has seen this change.
            synchronized (mHandshakeListeners) {
                Enumeration listeners = mHandshakeListeners.elements();
                while (listeners.hasMoreElements()) {
                    HandshakeListener handshakeListener = (HandshakeListener) listeners.nextElement();
                    handshakeListener.handshakeStatusChanged(state, percentComplete);
                }
            }
        }
    }

    /**
     * The table of supported bridges is passed on as given, without copying.
     */
    void notifyListOfSupportedBridgesReceived(Hashtable listOfSupportedBridges) {

        Enumeration listeners = mBridgeIntegrationListeners.elements();
        while (listeners.hasMoreElements()) {
            BridgeIntegrationListener bridgeIntegrationListener = (BridgeIntegrationListener) listeners.nextElement();
            bridgeIntegrationListener.listOfSupportedBridgesReceived(listOfSupportedBridges);
        }

    }

    /**
     * Every personal account listener receives the same access-control object.
     */
    void notifyLocationAccessReceived(LocationAccessControl personalLocationAccess) {

        Enumeration listeners = mPersonalAccountListeners.elements();
        while (listeners.hasMoreElements()) {
            PersonalAccountListener personalAccountListener = (PersonalAccountListener) listeners.nextElement();
            personalAccountListener.personalAccessControlReceived(personalLocationAccess);
        }

    }

    /**
     * The failure message goes unchanged to each login listener, in registration order.
     */
    void notifyLogonFailed(String message) {
        synchronized (mLoginListeners) {
            Enumeration listeners = new Vector(mLoginListeners).elements();
            while (listeners.hasMoreElements()) {
                LoginListener loginListener = (LoginListener) listeners.nextElement();
                loginListener.logonFailed(message);
            }
        }
    }

    void notifyLogonSuccess(OnlineConstants.OnlineStatus loginType) {
        // Logged before the lock is taken, so the entry appears even while another thread holds
        // the login list.
        Log.d(TAG, "notifyLogonSuccess: " + loginType.toString());
        synchronized (mLoginListeners) {
            Enumeration listeners = new Vector(mLoginListeners).elements();
            while (listeners.hasMoreElements()) {
                LoginListener loginListener = (LoginListener) listeners.nextElement();
                loginListener.logonSuccess(loginType);
            }
        }

    }

    /**
     * Progress and total are passed through unchanged for each sink to interpret.
     */
    void notifyMessagePacketSent(MessageData newlySentMessage, int progress, int total) {

        Enumeration listeners = mMessageSinks.elements();
        while (listeners.hasMoreElements()) {
            MessageSink messageSink = (MessageSink) listeners.nextElement();
            messageSink.onMessagePacketSent(newlySentMessage, progress, total);
        }

    }

    /**
     * Every sink receives the same message object through putMessage.
     */
    void notifyMessageReceived(MessageData newMessage) {

        Enumeration listeners = mMessageSinks.elements();
        while (listeners.hasMoreElements()) {
            MessageSink messageSink = (MessageSink) listeners.nextElement();
            messageSink.putMessage(newMessage);
        }

    }

    void notifyMessageSendFailed(MessageData message) {

        Enumeration listeners = mMessageSinks.elements();
        while (listeners.hasMoreElements()) {
            MessageSink messageSink = (MessageSink) listeners.nextElement();
            messageSink.onMessageSendFailed(message);
        }

    }

    /**
     * The foreground flag is forwarded unchanged to every login listener, in registration order.
     */
    void notifyNewSession(boolean appNotInForeground) {
        synchronized (mLoginListeners) {
            Enumeration listeners = new Vector(mLoginListeners).elements();
            while (listeners.hasMoreElements()) {
                LoginListener loginListener = (LoginListener) listeners.nextElement();
                loginListener.logonNewSession(appNotInForeground);
            }
        }
    }

    /**
     * The version details and the required flag reach every login listener unchanged.
     */
    void notifyNewVersion(String produtVersion, String productMessage, String mAppLocation, boolean required) {
        synchronized (mLoginListeners) {
            Enumeration listeners = new Vector(mLoginListeners).elements();
            while (listeners.hasMoreElements()) {
                LoginListener loginListener = (LoginListener) listeners.nextElement();
                loginListener.logonNewVersion(produtVersion, productMessage, mAppLocation, required);
            }
        }
    }

    void notifySignOut() {
        synchronized (mLoginListeners) {
            // The count is read from the live Vector before it is copied, so it is the number of
            // listeners the loop below will call.
            Log.d(TAG, "nofitfySignOut(): Notifying " + mLoginListeners.size() + " observers.");
            Enumeration listeners = new Vector(mLoginListeners).elements();
            while (listeners.hasMoreElements()) {
                LoginListener loginListener = (LoginListener) listeners.nextElement();
                loginListener.logonSignedOut();
            }
        }
    }

    void notifyCustomResponse(int packetId, ByteBufferArray bytes) {
        // remove both finds and unregisters the callback, so a response reaches it at most once
        // and a packet id with no callback is ignored. For example, after
        // addCustomResponseListener(7, l), notifyCustomResponse(7, b) calls l, and a second call
        // with 7 finds nothing.
        CustomResponseListener listener = (CustomResponseListener) mCustomResponseListeners.remove(new Long(packetId));
        if (listener != null) {
            // A missing payload is passed on as null; otherwise the buffer is flattened with
            // toByteArray before delivery.
            if (bytes == null) {
                listener.dataReceived(null);
            } else {
                listener.dataReceived(bytes.toByteArray());
            }
        }
    }

    /**
     * The key string goes to every bridge listener unchanged.
     */
    void notifyFacebookKeyReceived(String aFacebookKey) {

        Enumeration listeners = mBridgeIntegrationListeners.elements();
        while (listeners.hasMoreElements()) {
            BridgeIntegrationListener bridgeIntegrationListener = (BridgeIntegrationListener) listeners.nextElement();
            bridgeIntegrationListener.facebookKeyReceived(aFacebookKey);
        }

    }

    /**
     * The balance is forwarded as the int received, with no conversion.
     */
    void notifyCreditBalanceReceived(int creditBalance) {
        Enumeration listeners = mPersonalAccountListeners.elements();
        while (listeners.hasMoreElements()) {
            PersonalAccountListener listener = (PersonalAccountListener) listeners.nextElement();
            listener.personalCreditBalanceReceived(creditBalance);
        }

    }

    /**
     * Every personal account listener receives the same contact object through
     * pesonalContactDataReceived.
     */
    void notifyPersonalContactDataReceived(ContactData contact) {

        Enumeration listeners = mPersonalAccountListeners.elements();
        while (listeners.hasMoreElements()) {
            PersonalAccountListener personalAccountListener = (PersonalAccountListener) listeners.nextElement();
            personalAccountListener.pesonalContactDataReceived(contact);
        }

    }
}
