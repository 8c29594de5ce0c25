package com.norverex.core.controller;

import com.norverex.core.Log;
import com.norverex.core.constants.GroupAdminConstants;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.constants.NorverexError;
import com.norverex.core.integration.GroupIntegrationListener;
import com.norverex.core.integration.GroupProvider;
import com.norverex.core.integration.LoginListener;
import com.norverex.core.integration.WebApiRequest;
import com.norverex.core.integration.jswitch.JSwitchConnection;
import com.norverex.core.model.ContactableObserver;
import com.norverex.core.model.HashtableEntry;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.group.GroupCollection;
import com.norverex.core.model.group.GroupContactsCollection;
import com.norverex.core.model.group.GroupData;

import java.util.Vector;

/**
*  The group controller manages everything to do with the group store. Responsible for the external
*  interface for group management and for passing events from the Integration Layer to the appropriate
*  listener.
*/

public class GroupControllerBase extends NorverexController implements GroupProvider {

/** Debug tag. */
    private static final String TAG = "GroupController";

/**
 * Reference to the contact controller to manage events that affect the group _and_ remain cohesive.
 */
    private ContactListControllerBase mContactListController;

/** Reference to the MyAccountController. */
    private MyAccountControllerBase mMyAccountController;

/**
 *  Observers interested in updates to particular groups, keyed by group ID.
 */
    private ObserversManager mGroupObservers = new ObserversManager();

/**
 *  The collection of groups that we have in our group store.
 */  
    private GroupCollection mGroupCollection = null;
    
/**
 *  The collection of relationships between groups in the collection.
 */ 
    private GroupContactsCollection mGroupContactsCollection = null;

/** Collection of event listeners to send our event to. */
    private final ControllerListenerManager mGroupControllerListeners = new ControllerListenerManager();

/**
 * Listens out for Integration Layer group based events.
 */
    private final PrivateIntegrationListener mGroupIntegrationListener = new PrivateIntegrationListener();

/** Login/out listener. */
    private final PrivateLoginListener mLoginListener = new PrivateLoginListener();

/**
 * Private class to listen out for relevent event integrations.
 */
    private class PrivateIntegrationListener implements GroupIntegrationListener {

    /**
     * Handles a contact joining a group.
     *
     * @param aGroup - The group data.
     * @param aContact - The changes to the contact GroupContactData.
     */
        @Override
        public void groupContactJoined(GroupData aGroup,
            GroupContactsCollection.GroupContact aContact) {

            // All three are required; otherwise the event is logged and dropped.
            if (aGroup != null && mContactListController != null && aContact != null) {
                GroupData storedGroup = getStoredGroup(aGroup);
                if (storedGroup == null) {
                    Log.e(TAG, "groupContactReceived(): No group with id:" + aGroup.getId());
                } else {
                    // The relationship is stored before the group merge and before the contact
                    // list controller is told of the join.
                    mGroupContactsCollection.putContact(storedGroup.getId(),
                        storedGroup.getBridgeId(), aContact);

                    // Read this before merge, because merge updates storedGroup in place and the
                    // sum below needs the pre-merge value.
                    int numContacts = storedGroup.getCount();

                    // Update the group if there are any differences.
                    if (storedGroup.merge(aGroup)) {
                        // numContacts was read before merge, so the new count is the incoming
                        // group's count added to the stored count as it was before the merge. For
                        // example, stored 5 and incoming 1 gives 6. This only runs when merge
                        // reports a change; otherwise the stored count is left unchanged.
                        storedGroup.setCount(aGroup.getCount() + numContacts);
                        mGroupCollection.updateGroup(storedGroup);
                        notifyListenersGroupUpdated(storedGroup);
                    }

                    mContactListController.onGroupContactJoined(storedGroup, aContact);
                }
            } else {
                Log.e(TAG, "groupContactReceived(): Invalid parameters.");
            }
        }

        /**
         * Handles a contact leaving a group.
         *
         * @param aGroup - The group data.
         * @param aContactId - The ID of the person that left the group.
         */
        @Override
        public void groupContactLeft(GroupData aGroup, long aContactId) {
            // Without a group or the contact list controller, the event is dropped without
            // logging.
            if (aGroup != null && mContactListController != null) {
                try {
                    // Get the current group, BTW this should never be null in reality, but you never
                    // know.
                    GroupData storedGroup = getStoredGroup(aGroup);
                    if (storedGroup == null) {
                        Log.e(TAG, "groupContactRemoved(): No group with id: " + aGroup.getId());
                    }
                    else {
                        // When the leaving contact is the signed-in user, the whole group is torn
                        // down locally instead of one member being removed.
                        if (aContactId == mMyAccountController.getId()) {
                            localLeaveGroup(storedGroup);
                        } else {
                            long groupId = storedGroup.getId();
                            long bridgeId = storedGroup.getBridgeId();

                            // Get the old entry.
                            GroupContactsCollection.GroupContact groupContact =
                                mGroupContactsCollection.getContact(groupId,
                                    bridgeId, aContactId);

                            if (groupContact == null) {
                                Log.e(TAG, "groupContactRemoved(): No contact ID:" + aContactId
                                    + "in the group:" + storedGroup.toString());
                            } else {
                                // Update the user relationship
                                GroupAdminConstants.GroupAdminStatus adminStatus = groupContact.getAdminStatus();

                                // A banned contact that leaves keeps its relationship entry. It is
                                // not removed, the group count is not lowered and no removal is
                                // announced, so its ban status stays on record in the collection.
                                if (adminStatus != GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {

                                    // Remove the relationship.
                                    mGroupContactsCollection.removeContact(groupId, bridgeId,
                                        aContactId);

                                    // Update the group.
                                    storedGroup.setCount(storedGroup.getCount() - 1);
                                    mGroupCollection.updateGroup(storedGroup);

                                    // Get the contact and update it.
                                    ContactData removedContact = mContactListController.getContact(
                                        aContactId, bridgeId);
                                    removedContact.decrementRelationships();

                                    mContactListController.notifyListenersContactRemovedFromGroup(
                                        removedContact, storedGroup);
                                    notifyListenersGroupUpdated(storedGroup);
                                }
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // Out-of-memory goes to handleOutOfMemory, which does nothing in this class.
                    // Any other Throwable is logged so it does not leave the listener.
                    handleOutOfMemory();
                } catch (Throwable e) {
                    Log.e(TAG, "PrivateGroupIntegrationListener.groupContactRemoved", e);
                }
            }
        }

        /**
         * Group contacts.
         *
         * @param aGroup - The group data.
         * @param aGroupContacts - The contact data.
         */
        @Override
        public void groupContactsReceived(GroupData aGroup, Vector aGroupContacts) {

            if (aGroup != null && mContactListController != null && aGroupContacts != null) {
                try {
                    //get the current stored group
                    GroupData storedGroup = getStoredGroup(aGroup);

                    if (storedGroup == null) {
                        Log.e(TAG, "PrivateGroupIntegrationListener.groupContactsReceived - "
                                        +"could not find the group with id:" + aGroup.getId());
                    } else {
                        // Contacts are stored before the group merge and before the contact list
                        // controller is told.
                        mGroupContactsCollection.putContacts(storedGroup.getId(),
                            storedGroup.getBridgeId(), aGroupContacts);

                        if (storedGroup.merge(aGroup)) {
                            mGroupCollection.updateGroup(storedGroup);

                            notifyListenersGroupUpdated(storedGroup);
                        }

                        mContactListController.onGroupContactsReceived(storedGroup, aGroupContacts);
                    }
                } catch (OutOfMemoryError e) {
                    handleOutOfMemory();
                } catch (Throwable e) {
                    Log.e(TAG, "PrivateGroupIntegrationListener.groupContactsReceived", e);
                }
            } else {
                Log.e(TAG, "PrivateGroupIntegrationListener.groupContactsReceived - "
                    + "invalid parameters.");
            }
        }

        /**
         * Group details (such as the group picture).
         *
         * @param aGroup - The group data.
         */
        @Override
        public void groupDetailsReceived(GroupData aGroup) {
            if (aGroup != null) {
                try {
                    GroupData storedGroup = getStoredGroup(aGroup);

                    // A known group is merged and announced only when merge reports a change. An
                    // unknown group is stored as new and always announced.
                    if (storedGroup != null) {
                        if (storedGroup.merge(aGroup)) {
                            mGroupCollection.updateGroup(storedGroup);
                            notifyListenersGroupUpdated(storedGroup);
                        }
                    } else {
                        // Make sure the group is in a known to be correct state before storing.
                        setGroupDefaults(aGroup);

                        // Store the group.
                        GroupData response = mGroupCollection.putGroup(aGroup);
                        // Listeners get the object returned by putGroup, which is what the store
                        // holds, rather than aGroup itself.
                        notifyListenersGroupReceived(response);
                    }
                } catch (OutOfMemoryError e) {
                    // Only OutOfMemoryError is caught here. Other throwables reach the caller,
                    // unlike in the other handlers of this listener.
                    Log.e(TAG, "PrivateGroupIntegrationListener.groupDetailsReceived", e);
                    handleOutOfMemory();
                }
            }
        } // groupDetailsReceived

        /**
         * No more contact events? Lets send out notice saying that the group details were updated.
         *
         * @param aGroup - The group data.
         */
        @Override
        public void groupUpdated(GroupData aGroup) {
            updateGroup(aGroup);
        }

        /**
         * Notified when we sucessfully leave a group.
         * 
         * @param aGroupId - Group ID left.
         */
        @Override
        public void onGroupLeft(long aGroupId) {
            GroupData group = getGroup(aGroupId);
            // getGroup returns null when the group is not stored; localLeaveGroup ignores a null
            // group.
            localLeaveGroup(group);
        }

        /**
         * Make sure that the group is in a valid stata, otherwise the group data might not be
         * visible and the user has no way of getting into the group to fix it.
         *
         * @param aGroup - The group to be defaulted.
         */
        private void setGroupDefaults(GroupData aGroup) {

            // -1 marks an unknown value.
            if (aGroup.getNumberOfRelationships() == -1) {
                // Defaults are written into aGroup itself before it is stored. Only the -1 marker
                // is replaced; all other values are kept.
                aGroup.setNumberOfRelationships(0);
            }

            if (aGroup.getNumUnreadMessages() == -1) {
                aGroup.setNumunreadMessages(0);
            }
        }

        /**
         * Update an admin status of a user in a group.
         *
         * @param aGroupId the group id.
         * @param aSourceId the original actioner.
         * @param aTargetId the target user id.
         * @param adminStatus enum GroupAdminStatus representing the new status.
         */
        @Override
        public void updateContactAdminStatus(long aGroupId, long aSourceId,
            long aTargetId, GroupAdminConstants.GroupAdminStatus adminStatus) {

            GroupData targetGroup = getGroup(aGroupId);
            if (targetGroup == null) {
                Log.d(TAG, "updateContactAdminStatus: no group data for group:" + aGroupId);

            } else {
                long bridgeId = targetGroup.getBridgeId();
                GroupContactsCollection.GroupContact groupContact = mGroupContactsCollection.
                    getContact(aGroupId, bridgeId, aTargetId);
                if (groupContact == null) {
                    Log.d(TAG, "updateContactAdminStatus: no group entry for contact:" + aTargetId
                        + " in the group:" + aGroupId + " on the bridge ID:" + bridgeId);
                } else {
                    groupContact.setAdminStatus(adminStatus);
                    mGroupContactsCollection.updateContact(aGroupId, bridgeId, groupContact);

                    // isMine is true only when the signed-in user is the target of a ban or a
                    // kick. In that case the contact list is not notified about that user. Every
                    // other status change, including changes to the signed-in user, is announced.
                    boolean isMine = (adminStatus == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER ||
                        adminStatus == GroupAdminConstants.GROUP_ACTION_KICK_MEMBER ) &&
                        mMyAccountController.getId() == aTargetId;

                    if (!isMine) {
                        ContactData targetContact = mContactListController.getContact(aTargetId);

                        // Notify all the observers of the contact that the contact has been updated.
                        Vector contacts = new Vector(1);
                        contacts.addElement(targetContact);
                        mContactListController.notifyListenersContactListUpdated(contacts,
                            targetGroup);
                        mContactListController.notifyObserverContactUpdated(targetContact);
                    }
                }
            }
        }
    }

/**
     * Signed out.
     *
     * @param aSessionAlive - True if the session is still alive.
     */
    @Override
    void signedOut(boolean aSessionAlive) {
        // Stored data is cleared only when the session has ended. A live session keeps its groups.
        if (!aSessionAlive) {
            clearAll();            
        }
    }

    /**
     * Class to listen out for new sessions, we need to clean out previous data and so start with
     * a blank slate.
     */
    private class PrivateLoginListener implements LoginListener {

        /**
         * Login failed.
         *
         * @param aErrorMessage - The login error message from the server.
         */
        @Override
        public void logonFailed(String aErrorMessage) {
            // Nothing to do.
        }
        
        /**
         * Login succeeded.
         *
         * @param aLogonStatus - The contacts status.
         */
        @Override
        public void logonSuccess(OnlineConstants.OnlineStatus aLogonStatus) {
            // Nothing to do.
        }

        /**
         * New session.
         *
         * @param aResuming - True if we are resuming a session? We only need to clean if it is not
         *                    a resumed session.
         */
        @Override
        public void logonNewSession(boolean aResuming) {
            // A resumed session keeps the stored groups; only a fresh session starts empty.
            if (!aResuming) {
                clearAll();
            }
        }

        /**
        * A new version of the app is available.
        *
        * @param aVersion the new version number.
        * @param aUrl the URL of the update.
        * @param aDescription description of the new version.
        * @param aMandatory whether the upgrade is mandatory.
        */
        @Override
        public void logonNewVersion(String aVersion, String aUrl, String aDescription,
            boolean aMandatory) {
            // Not interested.
        }

        @Override
        public void logonConnectionLost() {
            //not interested
        }

        @Override
        public void logonGhosted() {
            //not interested
        }

        @Override
        public void logonSignedOut() {
            //not interested
        }
    }

    /**
     *  Perform the injection of required controllers.
     *
     * @param aContactListController - The contact list controller.
     * @param aMyAccountController - The account controller.
     */
    public void setControllers(ContactListControllerBase aContactListController,
            MyAccountControllerBase aMyAccountController) {
        mContactListController = aContactListController;
        mMyAccountController = aMyAccountController;
    }

    /**
     * Add for us to notify of group related events.
     *
     * @param aGroupListener - The group listener to notify.
     */
    public void addGroupListener(GroupListener aGroupListener) {
        mGroupControllerListeners.addControllerListener(aGroupListener);
    }

    /**
     * Add an observer to notify in case of group updates and stored in a hashmap by the id.
     *
     * @param aGroupId - The ID of the group in the store.
     * @param aObserver - The observer which is interested in the group.
     */
    public synchronized void addGroupObserver(long aGroupId, ContactableObserver aObserver) {
        // Null observers and negative group IDs are ignored without logging.
        if (aObserver != null && aGroupId >= 0) {
            HashtableEntry entry = new HashtableEntry(aGroupId);
            mGroupObservers.addObserver(entry,aObserver);
        }
    }

    /**
     * Clears all data held, sends remove message to controllerListeners.
     */
    private void clearAll() {
        // Both collections must have been set through setGroupCollections before this runs.
        // Listeners get allGroupsRemoved once, after both are cleared.
        mGroupContactsCollection.clearAll();
        mGroupCollection.clear();
        
        notifyListenersAllGroupsRemoved();
    }

    /**
     * Create a group.
     *
     * @param aGroupName - The name of the group to be created.
     */
    public void createGroup(String aGroupName) {
        if (aGroupName != null && aGroupName.length() != 0) {
            // Empty names are ignored, the name is lower-cased, and no extra details are passed.
            jswitch.sendGroupCreate(aGroupName.toLowerCase(), null);
        }
    }

    /**
     * Create a group.
     *
     * @param aGroupName - The name of the group to be created (required).
     * @param aShortDescription - Short description for the group (optional).
     * @param aLongDescription - Long description for the group (optional).
     * @param aLanguageId - The language ID (optional).
     * @param aCategory - The category (optional).
     * @param aAdult - The adult value (optional).
     * @param aHidden - Whether it is hidden.
     */
    public void createGroup(String aGroupName, String aShortDescription, String aLongDescription,
            int aLanguageId, int aCategory, int aAdult, boolean aHidden) {
        if (aGroupName != null && aGroupName.trim().length() != 0) {
            long myId = MyAccountController.getInstance().getId();
            WebApiRequest request =  new WebApiRequest();
            request.setAction("norverex.group.create");
            request.addParameter("user_id", String.valueOf(myId));
            // The name is sent as given. The jswitch create and join paths lower-case it instead.
            request.addParameter("name", aGroupName);
            if (aShortDescription != null && aShortDescription.trim().length() > 0) {
                request.addParameter("short_description", aShortDescription);
            }
            if (aLongDescription != null && aLongDescription.trim().length() > 0) {
                request.addParameter("long_description", aLongDescription);
            }
            if (aLanguageId > 0) {
                request.addParameter("language_id", String.valueOf(aLanguageId));
            }
            if (aCategory > 0) {
                request.addParameter("category_id", String.valueOf(aCategory));
            }
            // Only adult values 0, 1 and 2 are sent; any other value leaves the parameter out of
            // the request.
            if (aAdult == 0 || aAdult == 1 || aAdult == 2) {
                request.addParameter("adult", String.valueOf(aAdult));
            }
            // hidden and agree_terms are always sent on create. On modify, hidden is sent only
            // when aHidden is non-null.
            request.addParameter("hidden", aHidden ? "1" : "0");
            request.addParameter("agree_terms", "1");

            // The result is read right after submit, so submit must have finished the request by
            // the time it returns. A failed create is reported through the subscribe-failed path,
            // so listeners get groupSubscribeFailed.
            request.submit();
            if (!request.successful()) {
                //failed
                fireGroupSubscribeFailed(aGroupName, request.getErrorCode(), request.getMessage());
            }
        }
    }

    /**
     * Modify a group.
     *
     * @param aGroupName - The name of the group to be modified (required).
     * @param aShortDescription - Short description for the group (optional).
     * @param aLongDescription - Long description for the group (optional).
     * @param aLanguageId - The language ID (optional).
     * @param aCategory - The category (optional).
     * @param aAdult - The adult value (optional).
     * @param aHidden - Whether it is hidden (optional).
     * @param aPassword - the group password if the group is protected and the user is an admin
     *
     */
    public void modifyGroup(String aGroupName, String aShortDescription, String aLongDescription,
            int aLanguageId, int aCategory, int aAdult, Boolean aHidden, String aPassword) {
        if (aGroupName != null && aGroupName.trim().length() != 0) {
            long myId = MyAccountController.getInstance().getId();
            // The group is looked up by name in the local store with bridge ID -1. If it is not
            // stored, nothing is sent and no error is fired.
            GroupData group = getGroup(aGroupName, -1);
            if (group != null) {
                long groupid = group.getId();
                WebApiRequest request =  new WebApiRequest();
                request.setAction("norverex.group.update");
                request.addParameter("user_id", String.valueOf(myId));
                request.addParameter("group_id", String.valueOf(groupid));
                // Blank text fields and non-positive IDs are left out of the request.
                if (aShortDescription != null && aShortDescription.trim().length() != 0) {
                    request.addParameter("short_description", aShortDescription);
                }
                if (aLongDescription != null && aLongDescription.trim().length() != 0) {
                    request.addParameter("long_description", aLongDescription);
                }
                if (aLanguageId > 0) {
                    request.addParameter("language_id", String.valueOf(aLanguageId));
                }
                if (aCategory > 0) {
                    request.addParameter("category_id", String.valueOf(aCategory));
                }
                // Only positive adult values are sent here, so this method never sends an adult
                // value of 0, unlike createGroup.
                if (aAdult > 0) {
                    request.addParameter("adult", String.valueOf(aAdult));
                }
                if (aHidden != null) {
                    request.addParameter("hidden", aHidden ? "1" : "0");
                }
                // Blank passwords are not sent.
                if (aPassword != null && aPassword.trim().length() != 0) {
                    request.addParameter("password", aPassword);
                }
                request.submit();
                
                if (!request.successful()) {
                    //failed
                    fireGroupUpdateFailed(aGroupName, request.getErrorCode(), request.getMessage());
                }
            }
        }
    }

    /**
     * Only the mapped error code is used. The group name and server message are dropped, the error
     * source is -1 rather than 2, and group listeners are not notified, unlike the
     * subscribe-failed path.
     */
    private void fireGroupUpdateFailed(String aGroupName, int aErrorCode, String aErrorMessage) {
        int errorCode = getUiErrorValue(aErrorCode);
        ErrorMessageController.fireError(NorverexError.newServerResponse(-1, errorCode));
    }

    /**
     * Fire an error received from the server.
     *
     * @param aGroupName - The name of the group.
     * @param aErrorCode - The error provided from the server
     * @param aErrorMessage - The error message provided from the server
     */
    private void fireGroupSubscribeFailed(String aGroupName, int aErrorCode, String aErrorMessage) {
        switch (aErrorCode) {
        // Error 9000 is fired only when the message equals this exact, case-sensitive text. Any
        // other 9000 message fires nothing at all, neither to listeners nor to the error
        // controller.
        case 9000:
            // group already exists
            if (aErrorMessage.equals("a group by that name already exists")) {
                fireGroupSubscribeFailed(aGroupName, 2, 11);
            }
            break;
        default:
            // Every other server code is mapped through getUiErrorValue and fired with source 2,
            // the same source the 9000 case uses.
            fireGroupSubscribeFailed(aGroupName, 2,
                getUiErrorValue(aErrorCode));
        }
    }

    /**
     * Fire an error received from the server.
     *
     * @param aGroupName - The name of the group.
     * @param aSource - The job that was being done when the error occurred.
     * @param aErrorCode - The error provided from the server
     */
    public void fireGroupSubscribeFailed(String aGroupName, int aSource, int aErrorCode) {
        notifyListenersGroupSubscribeFailed(aGroupName, aErrorCode);
        ErrorMessageController.fireError(NorverexError.newServerResponse(aSource, aErrorCode));
    }

    /**
     * Convert between the integration errors and the UI errors.
     *
     * @param aCode - The integration layer error code.
     * @return The appropriate UI error code.
     */
    private int getUiErrorValue(int aCode) {
        // The mapping is 0 to 0, 3000 to 13, 4000 to 2, and anything else to 1. 8000 also gives 1
        // but is expected, so it is the only unmapped code that is not logged.
        switch (aCode) {
        case 0: {
            return 0;
        }
        case 3000: {
            return 13;
        }
        case 4000: {
            return 2;
        }
        default: { // Unknown.
                if (aCode != 8000) {
                    Log.e(TAG, "Unexpected error code from server: " + aCode);
                }
                return 1;
            }
        }
    }

    /**
     * Aggressive users may perform lots of operations that are not allowed and we need to let them
     * know about this by showing a message box.
     *
     * @param aGroupName - The name of the group.
     *
     */
    public void fireJoinGroupNotAllowed(String aGroupName) {
        // Only group listeners are told; no error message is fired.
        notifyListenersProtectedGroupJoined(aGroupName);
    }

    /**
     * Get all groups in the controller.
     *
     * @return GroupData[] - Array of groupData objects.
     */
    public GroupData[] getAllGroups() {
        GroupData[] result = null;

        // Returns null, not an empty array, when no collection has been set.
        if (mGroupCollection != null) {
            result = mGroupCollection.getGroups();
        }

        return result;
    }

/**
    * Get all the groups the user is subscribed to.
    *
    * @return GroupData[] - Array of groupData objects.
    */
public GroupData[] getAllSubscribedGroups() {
        
        GroupData[] results = null;
        
        if (mGroupCollection != null) {
            results = mGroupCollection.getGroups();
        }
        
        GroupData[] subscribedGroups;
        Vector tmp = new Vector();
        
        for (int i = 0; i < results.length; i++) {
            GroupData g = (GroupData) results[i];
            // Only subscribed groups are kept, in the collection's order. The result is a new
            // array and may be empty.
            if (g.isSubscribed()) {
                tmp.addElement(g);
            }
        }
        
        subscribedGroups = new GroupData[tmp.size()];
        tmp.copyInto(subscribedGroups);
        
        return subscribedGroups;
    }

    /**
     * Get the group using the id provided. The bridge id is irrelivant here.
     *
     * @param aId - The group ID.
     * @return GroupData - The group data.
     */
    @Override
    public GroupData getGroup(long aId) {
        // We dont care about bridge ids in this function.
        return getGroup(aId, -1);
    }

    /**
     * Get a group data object, alias function for the group collection.
     *
     * @param aId the group id.
     * @param aBridgeId the bridge it came off.
     */
    @Override
    public GroupData getGroup(long aId, long aBridgeId) {
        GroupData result = null;
        
        if (mGroupCollection != null) {
            result = mGroupCollection.getGroup(aId, aBridgeId);
        }
        
        return result;
    }
    
     /**
     * Get the group using the name provided.
     * @param aName the group name.
     * @param aBridgeId the bridge it came off.
     * @return GroupData 
     */
    public GroupData getGroup(String aName, long aBridgeId) {
        return mGroupCollection.getGroup(aName, aBridgeId);
    }

    /**
     * Get a group contact.
     *
     * @param aGroupId - The ID of the group.
     * @param aGroupBridgeId - The bridge that the group and the contact came from.
     * @param aContactId - The ID of the contact in the group.
     * @return GroupContact from the collection which matches the criteria.
     */
    public GroupContactsCollection.GroupContact getGroupContact(long aGroupId, long aGroupBridgeId,
            long aContactId) {
        return mGroupContactsCollection.getContact(aGroupId, aGroupBridgeId, aContactId);
    }
    
    /**
     * Get the contacts (a stored group contact vector)
     * 
     * @param aGroupId
     * @param aGroupBridgeId
     * @return Vector of groupContacts
     */
    public Vector getGroupContacts (long aGroupId, long aGroupBridgeId) {
        return mGroupContactsCollection.getContacts(aGroupId, aGroupBridgeId);
    }
    
    /**
     * Get the stored group data.
     *
     * @param aGroup - The group data.
     * @return GroupData - The local store version of the data.
     */
    private GroupData getStoredGroup(GroupData aGroup) {
        GroupData result = null;

        if (mGroupCollection != null && aGroup != null) {
            // The stored copy must match both the ID and the bridge ID of the incoming group.
            result = mGroupCollection.getGroup(aGroup.getId(), aGroup.getBridgeId());
        }

        return result;
    }

    /**
     * Get the subscribed group from the collection using the ID.
     *
     * @param aId- The ID of the group.
     * @return GroupData - The subscribed group returned, or null.
     */
    public GroupData getSubscribedGroup(long aId) {
        GroupData g = getGroup(aId);
        //if the group is found, but not subscribed, return null
        if (g != null && !g.isSubscribed()) {
            // A group that is stored but not subscribed is reported as not found.
            g = null;
        }
        return g;
    }
    
    /**
     * An out of memory error has occurred on the current thread.
     */
    @Override
    void handleOutOfMemory() {
        // Nothing to do.
    }

    /**
     * Leave a group.
     *
     * @param aGroup - The group to be left.
     */
    public void leaveGroup (GroupData aGroup) {
        // Only the leave request is sent; the local store is not changed here.
        jswitch.sendGroupLeft(aGroup.getId());
    }

    /**
     * Local logic for when the group is actually left.
     *
     * @param aGroup - The group to be left.
     */
    private void localLeaveGroup(GroupData aGroup) {
        if (aGroup != null) {
            long groupId = aGroup.getId();
            long bridgeId = aGroup.getBridgeId();
            
            // Send updates for all the contacts that were in the group and are not now.
            if (mContactListController != null) {
                // The contact list controller must be given the members before the relationship
                // entries are removed below. After that removal they could no longer be fetched.
                Vector groupContacts = mGroupContactsCollection.getContacts(groupId, bridgeId);
                if (groupContacts != null) {
                    mContactListController.onGroupContactsRemoved(aGroup.getBridgeId(),
                        groupContacts);
                    // The vector obtained from the collection is emptied once the contact list
                    // controller has been told.
                    groupContacts.removeAllElements();
                }
            }

            // Remove all contacts that are related to the group.
            mGroupContactsCollection.removeContacts(groupId, bridgeId);
            
            if (aGroup.getNumberOfRelationships() > 0) {
                // Just mark unsubscribed and 0 users in the group, we may have private messages 
                // to display.
                aGroup.setIsSubscribed(new Boolean(false));
                aGroup.setMemberCount(0);
                mGroupCollection.updateGroup(aGroup);
            } else {
                // Now safe to remove the group as we have no relationships left.
                mGroupCollection.removeGroup(aGroup.getId(), aGroup.getBridgeId());
            }

            // Listeners get groupRemoved in both branches, even when the group stays in the store
            // as unsubscribed.
            notifyListenersGroupRemoved(aGroup);
        }
    }

    /**
     * Update all the groups.
     *
     * @param aContacts - The contacts in the vector (optimised look up).
     */
    void notifyGroupsContactsUpdated (Vector aContacts) {
        if (mContactListController != null && aContacts != null && aContacts.size() != 0) {
            GroupData[] groupEntries = mGroupCollection.getGroups();

            if (groupEntries != null && groupEntries.length != 0) {
                // Update each of the groups from the collection.
                for (int entryIndex = 0; entryIndex < groupEntries.length; entryIndex++) {
                    GroupData groupData = groupEntries[entryIndex];
                    long groupBridgeId = groupData.getBridgeId();
                    long groupId = groupData.getId();
                    Vector groupContacts = new Vector(10, 10);

                    //  Loop through the contacts updated and find any contacts in the current group.
                    for (int contactIndex = 0; contactIndex < aContacts.size(); contactIndex++) {
                        ContactData contact = (ContactData) aContacts.elementAt(contactIndex);

                        long contactBridgeId = contact.getBridgeId();
                        if (contactBridgeId == groupBridgeId) {
                            // Now check that the contact is in the current group.
                            GroupContactsCollection.GroupContact gc =
                                mGroupContactsCollection.getContact(groupId, groupBridgeId,
                                    contact.getId());
                            if (gc != null) {
                                groupContacts.addElement(contact);
                            }
                        }
                    }

                    //  If we have found some contacts then lets tell the listeners.
                    if (groupContacts.size() != 0) {
                        mContactListController.notifyListenersContactListUpdated(
                            groupContacts, groupData);
                    }
                }
            }
        }
    }
    
    /**
     * Notify all the listeners that all the groups are gone.
     */
    private void notifyListenersAllGroupsRemoved() {
        // The action is not built when there are no listeners.
        if (mGroupControllerListeners.size() != 0) {
            ControllerListenerManager.ListenerAction action =  new ControllerListenerManager.ListenerAction() {

                @Override
                public boolean performAction(Object aListener) {
                    ((GroupListener)aListener).allGroupsRemoved();
                    return true;
                }
            };
            mGroupControllerListeners.performListenerAction(action);
        }
    }

    /**
     * Notify all the listeners that I have a group (new).
     *
     * @param aGroup - The new group.
     */
    private void notifyListenersGroupReceived(final GroupData aGroup) {
        if (mGroupControllerListeners.size() != 0) {
            ControllerListenerManager.ListenerAction action =  new ControllerListenerManager.ListenerAction() {

                @Override
                public boolean performAction(Object aListener) {
                    ((GroupListener)aListener).groupReceived(aGroup);
                    return true;
                }
            };

            mGroupControllerListeners.performListenerAction(action);
        }
    }

    /**
     * Notify all the listeners that the group has been removed from the collection.
     *
     * @param aGroup - The group that was removed.
     */
    private void notifyListenersGroupRemoved(final GroupData aGroup) {
        if (mGroupControllerListeners.size() != 0) {
            ControllerListenerManager.ListenerAction action =  new ControllerListenerManager.ListenerAction() {

                @Override
                public boolean performAction(Object aListener) {
                    ((GroupListener)aListener).groupRemoved(aGroup);
                    return true;
                }
            };

            mGroupControllerListeners.performListenerAction(action);
        }
    }

    /**
     * Notify all the listeners that we have failed to join a group.
     *
     * @param aGroupName - The name of the group that has aa problem.
     * @param aStatusCode - Error code from the server.
     */
    private void notifyListenersGroupSubscribeFailed(final String aGroupName,
            final int aStatusCode) {
        if (mGroupControllerListeners.size() != 0) {
            ControllerListenerManager.ListenerAction action =  new ControllerListenerManager.ListenerAction() {

                @Override
                public boolean performAction(Object aListener) {
                    ((GroupListener)aListener).groupSubscribeFailed(aGroupName, aStatusCode);
                    return true;
                }
            };
            mGroupControllerListeners.performListenerAction(action);
        }
    }

    /**
     * Notify all the listeners that we have an updated group.
     *
     * @param aGroup - The updated group.
     */
    private void notifyListenersGroupUpdated(final GroupData aGroup) {
        if (mGroupControllerListeners.size() != 0) {
            ControllerListenerManager.ListenerAction action =  new ControllerListenerManager.ListenerAction() {

                @Override
                public boolean performAction(Object aListener) {
                    ((GroupListener)aListener).groupUpdated(aGroup);
                    return true;
                }
            };
            mGroupControllerListeners.performListenerAction(action);
        }
    }

    /**
     * Notify all the listeners that a protected group was joined.
     *
     * @param aGroupName - The name of the group that is protected.
     */
    private void notifyListenersProtectedGroupJoined(final String aGroupName) {
        if (mGroupControllerListeners.size() != 0) {
            ControllerListenerManager.ListenerAction action =  new ControllerListenerManager.ListenerAction() {

                @Override
                public boolean performAction(Object aListener) {
                    ((GroupListener)aListener).protectedGroupJoined(aGroupName);
                    return true;
                }
            };
            mGroupControllerListeners.performListenerAction(action);
        }
    }

    /**
     * Notify all the observers of the updated group.
     *
     * @param aGroup- group that has been observed and updated.
     */
    protected void notifyObserverGroupUpdated(final GroupData aGroup) {
        if (aGroup != null) {
            ObserversManager.ObserverAction action = new ObserversManager.ObserverAction(){
                @Override
                public boolean performAction(Object aListener) {
                    ((ContactableObserver) aListener).contactableUpdate(aGroup);
                    return true;
                }
            };

            HashtableEntry entry = new HashtableEntry(aGroup.getId());
            mGroupObservers.performObserverAction(entry, action);
        }
    }


    /**
     * We no longer need to concern ourselves with this listener.
     *
     * @param aGroupListener - Listener to remove, no prize for guessing this.
     */
    public void removeGroupListener(GroupListener aGroupListener) {
        mGroupControllerListeners.removeControllerListener(aGroupListener);
    }

    /**
     *  We no longer need to concern ourselves with this observer.
     *
     * @param aObserver - Observer to remove.
     */
    public synchronized void removeGroupObserver(ContactableObserver aObserver) {
        mGroupObservers.removeObserver(aObserver);
    }

    /**
     * We no longer need to concern ourselves with this observer.
     *
     * @param aId - The ID of the group that was being observed.
     * @param aObserver - Observer to remove, possible via a hashtable.
     */
    public synchronized void removeGroupObserver(long aId, ContactableObserver aObserver) {
        // The same guard as addGroupObserver applies, so a negative ID or null observer removes
        // nothing.
        if (aObserver != null && aId >= 0) {
            HashtableEntry entry = new HashtableEntry(aId);
            mGroupObservers.removeObserver(entry,aObserver);
        }
    }

    /**
     * Give us a group collection to play in.
     *
     * @param aCollection - The group collection to use.
     * @param aContactsCollection - and the contact collection that goes with the group.
     */
    public void setGroupCollections(GroupCollection aCollection, GroupContactsCollection
            aContactsCollection) {
        // Both collections are replaced together or not at all. A null in either argument leaves
        // the previous pair in place.
        if (aCollection != null && aContactsCollection != null) {
            mGroupCollection = aCollection;
            mGroupContactsCollection = aContactsCollection;
        }
    }

    /**
     *  Configure the integration object we will listen the the publisher of relevent events.
     *
     *  @param  aJSwitchConnection  The connection to the integration layer.
     */
    public void setJswitch(JSwitchConnection aJSwitchConnection) {
        super.setJswitch(aJSwitchConnection);

        // The controller subscribes to group and login events on this connection. A null
        // connection is still passed to the superclass.
        if (aJSwitchConnection != null) {
            aJSwitchConnection.addGroupIntegrationListener(mGroupIntegrationListener);
            aJSwitchConnection.addLoginListener(mLoginListener);
        }
    }

    /**
     * Enable an admin or execute a kick or ban.
     *
     * @param aNewActionStatus new action type.
     * @param aTargetContact the contact the action is aimed at.
     * @param aGroup the group the action is taking place in.
     */
    public void setUserAdminStatus(GroupAdminConstants.GroupAdminStatus aNewActionStatus,
        ContactData aTargetContact, GroupData aGroup) {
        // Only the request is sent here; the stored GroupContact is not changed. If the target has
        // no entry in this group, the failure is logged and nothing is sent.
        GroupContactsCollection.GroupContact gc = mGroupContactsCollection.getContact(
            aGroup.getId(), aGroup.getBridgeId(), aTargetContact.getId());
        if (gc == null) {
            Log.e(TAG, "setUserAdminStatus: Failed to get contact " + aTargetContact.getId()
                + "in the group ID:" + aGroup.getId());
        } else {

            GroupAdminConstants.GroupAdminStatus curStatus = gc.getAdminStatus();

            // Repeating an action toggles it. A ban on an already banned member is sent as a kick,
            // and any other status equal to the current one is sent as normal member. For example,
            // KICK on a kicked member sends NORMAL.
            if (aNewActionStatus == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER &&
                curStatus == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
                // A second ban is interpreted as a kick.
                aNewActionStatus = GroupAdminConstants.GROUP_ACTION_KICK_MEMBER;
            } else if (curStatus == aNewActionStatus) {
                // Same status given, interpreted as wanting to move the contact back to normal user.
                aNewActionStatus = GroupAdminConstants.GROUP_ACTION_NORMAL_MEMBER;
            }

            jswitch.sendGroupMemberAdminAction(aTargetContact.getId(), aGroup.getId(),
                aNewActionStatus);
        }
    }

    /**
     * Subscribe to group.
     *
     * @param aGroupName - The name of the group you wish to join.
     */
    public void subscribeToGroup(String aGroupName) {
        // The name is lower-cased before sending, as in createGroup.
        jswitch.sendGroupJoinRequest(aGroupName.toLowerCase());
    }

    /**
     * Subscribe to protected group.
     *
     * @param aGroupName - The name of the group you wish to join.
     * @param aPassword - The password.
     */
    public void subscribeToProtectedGroup(String aGroupName, String aPassword) {
        jswitch.sendGroupJoinRequest(aGroupName.toLowerCase(), aPassword);
    }

    /**
     * Update group.
     *
     * @param aGroup - The new data. If they are no differences, or then we do nothing.
     */
     void updateGroup(GroupData aGroup) {
        // Get the current group data.
        GroupData storedGroup = getStoredGroup(aGroup);
        // Only changes found by merge lead to notifications. This path notifies both listeners and
        // the per-group observers, while the other update paths here notify listeners only.
        if (storedGroup == null) {
            Log.e(TAG, "PrivateGroupIntegrationListener.groupUpdated - group cannot be updated:"
                + aGroup.getDisplayName());
        } else {
            // If there are changes in the core data, tell the listener/observers.
            if (storedGroup.merge(aGroup)) {
                mGroupCollection.updateGroup(storedGroup);
                notifyListenersGroupUpdated(storedGroup);
                notifyObserverGroupUpdated(storedGroup);
            }
        }
    }
}
