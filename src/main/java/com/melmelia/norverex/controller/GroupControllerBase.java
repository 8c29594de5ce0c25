package com.melmelia.norverex.controller;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.GroupAdminConstants;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.constants.NorverexError;
import com.melmelia.norverex.integration.GroupIntegrationListener;
import com.melmelia.norverex.integration.GroupProvider;
import com.melmelia.norverex.integration.LoginListener;
import com.melmelia.norverex.integration.jswitch.JSwitchConnection;
import com.melmelia.norverex.model.ContactableObserver;
import com.melmelia.norverex.model.HashtableEntry;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.group.GroupCollection;
import com.melmelia.norverex.model.group.GroupContactsCollection;
import com.melmelia.norverex.model.group.GroupData;

import java.util.Vector;

/**
 * Base Norverex controller class for group information that implements {@link GroupProvider} 
 * and provides the following:
 * <ul>
 * <li>groups information (depending on the {@link NorverexController#setJswitch(JSwitchConnection)} 
 * and the {@link GroupProvider} implementation) </li>
 * <li>list of main account groups</li>
 * <li>list of group members (for each group)</li> 
 * </ul>
 *  
 * This class also contains basic methods to manage groups by the main account:
 * <ul>
 * <li>creates new groups</li>
 * <li>subscribes to the existing groups</li>
 * <li>un-subscribes from the subscribed groups</li>
 * </ul>
 * 
 * Uses a {@link GroupIntegrationListener} to receive groups as they are received from the server.  
 * 
 * Gives client application access to the group data through the {@link ContactableObserver} and {@link GroupListener} interfaces.
 */
public class GroupControllerBase extends NorverexController implements GroupProvider {
	
	private static final String TAG="GroupController";
	private ContactListControllerBase mContactListController;
	private MyAccountControllerBase mMyAccountController;
	/**
	 * Observers are keyed by group ID alone, so the bridge ID takes no part in which observers are
	 * found or notified.
	 */
	private ObserversManager mGroupObservers=new ObserversManager();
	/**
	 * These stay null until setGroupCollections runs. getGroup by name, the member lookups,
	 * clearAll and the inbound listener callbacks use them without a null check, so
	 * setGroupCollections must be called first.
	 */
	private GroupCollection mGroupCollection=null;
	private GroupContactsCollection mGroupContactsCollection=null;
	private final ControllerListenerManager mGroupControllerListeners=new ControllerListenerManager();
	/**
	 * Created once with the controller, so every call to setJswitch registers these same
	 * instances.
	 */
	private final PrivateIntegrationListener mGroupIntegrationListener=new PrivateIntegrationListener();
	private final PrivateLoginListener mLoginListener=new PrivateLoginListener();
	
	
	/**
	 * Sets controller references.
	 * 
	 * @param aContactListController
	 * @param aMyAccountController
	 */
	public void setControllers(ContactListControllerBase aContactListController, MyAccountControllerBase aMyAccountController)
	{
		mContactListController=aContactListController;
		mMyAccountController=aMyAccountController;
	}
	
	/**
	 * Registers a {@link GroupListener} with this class.
	 * 
	 * @param aGroupListener listener instance to be registered.
	 */
	public void addGroupListener(GroupListener aGroupListener)
	{
		mGroupControllerListeners.addControllerListener(aGroupListener);
	}
	
	/**
	 * Adds a {@link ContactableObserver} to a group. The {@link ContactableObserver} is 
	 * notified any time the {@link GroupData} object that represents the specified group 
	 * is updated. 
	 * 
	 * @param aGroupId					the ID of the group
	 * @param aObserver					the observer
	 */
	public synchronized  void addGroupObserver(long aGroupId,ContactableObserver aObserver)
	{
		// A null observer or a negative group ID is ignored without any message.
		if (aObserver!=null && aGroupId>=0)
		{
			final HashtableEntry key=new HashtableEntry(aGroupId);
			mGroupObservers.addObserver(key, aObserver);
		}
	}
	
	/**
	 * Removes members before groups, then sends a single allGroupsRemoved instead of one
	 * groupRemoved per group.
	 */
	private void clearAll()
	{
		mGroupContactsCollection.clearAll();
		mGroupCollection.clear();
		notifyListenersAllGroupsRemoved();
	}
	
	/**
	 * Request to create a new group. The name will be
	 * lowercased before sending in a request to create the group.
	 * 
	 * @param name The name of the group.
	 */
	public void createGroup(String name) {
		// A null or empty name sends nothing. Otherwise the name is lowercased, so "MyGroup" is
		// requested as "mygroup".
		if (name == null || name.length() == 0) return;
		jswitch.sendGroupCreate(name.toLowerCase(), null);
	}

	/**
	 * Called when a group join request has failed.
	 * 
	 * @param name The name of the group.
	 * @param what Message code passed on with the error.
	 * @param errorCode An integer status returned by the server, explaining why.
	 */
	public void fireGroupSubscribeFailed(String name, int what, int errorCode) {
		// Listeners receive the raw server code. The error controller receives it wrapped together
		// with the message code.
		notifyListenersGroupSubscribeFailed(name, errorCode);
		ErrorMessageController.fireError(NorverexError.newServerResponse(what, errorCode));
	}
	
	/**
	 * Called when a non-authed attempt to join a protected group has been made.
	 * 
	 * @param name The name of the group.
	 */
	public void fireJoinGroupNotAllowed(String name)
	{
		// The name lookup uses bridge ID -1. Listeners hear protectedGroupJoined only when the
		// account has no group with that name. A group already held becomes an error message
		// instead.
		if (!groupExistsByName(name))
		{
			notifyListenersProtectedGroupJoined(name);
		}
		else
		{
			ErrorMessageController.fireError("You are already a member of the group "+name+".");
		}
	}

	/**
	 * Returns all the current groups for the user
	 * or null if there are none.
	 * 
	 * @return An array of GroupData objects or null if there are none.
	 */
	public GroupData[] getAllGroups() {
		// Returns null, not an empty array, when no collection has been set.
		GroupData[] groups=(GroupData[])null;
		if (mGroupCollection!=null)
		{
			groups=mGroupCollection.getGroups();
		}
		return groups;
	}

	/**
	 * Retrieves a GroupData for the specified group id
	 * from the internal collection if it exists, otherwise
	 * returns null.
	 * 
	 * @param id The group id to retrieve
	 * @return {@link GroupData} object, or "null" if it is not found. 
	 */
	@Override
	public GroupData getGroup(long id)
	{
		// Delegates with bridge ID -1, the value this class passes whenever no bridge is given.
		return getGroup(id, -1);
	}
	
	/**
	 * Retrieves a GroupData for the specified group id and bridge id
	 * from the internal collection if it exists, otherwise
	 * returns null.
	 * 
	 * @param id	group ID 
	 * @param bridgeId	bridge ID
	 * 
	 * @return {@link GroupData} object, or "null" if it is not found. 
	 */
	@Override
	public GroupData getGroup(long id, long bridgeId)
	{
		GroupData group=null;
		if (mGroupCollection!=null)
		{
			group=mGroupCollection.getGroup(id, bridgeId);
		}
		return group;
	}
	
	/**
	 * Retrieves GroupData for the specified group name.
	 * 
	 * @param aGroupName	group name
	 * @param aBridgeId bridge ID
	 * @return {@link GroupData} object, or "null" if it is not found. 
	 */
	public GroupData getGroup(String aGroupName, long aBridgeId)
	{
		return mGroupCollection.getGroup(aGroupName, aBridgeId);
		
	}
	
	/**
	 * Returns a {@link GroupContactsCollection.GroupContact} object.
	 * 
	 * @param aGroupId
	 * @param aGroupBridgeId
	 * @param aContactId
	 * @return {@link GroupContactsCollection.GroupContact}
	 */
	public GroupContactsCollection.GroupContact getGroupContact(long aGroupId,long aGroupBridgeId, long aContactId)
	{
		return mGroupContactsCollection.getContact(aGroupId, aGroupBridgeId, aContactId);
	}
	
	/**
	 * Returns a list of {@link GroupContactsCollection.GroupContact} objects 
	 * that correspond to the group with the id aGroupId. 
	 * 
	 * @param aGroupId
	 * @param aGroupBridgeId
	 * @return {@link Vector}
	 */
	public Vector getGroupContacts(long aGroupId,long aGroupBridgeId)
	{
		return mGroupContactsCollection.getContacts(aGroupId,aGroupBridgeId);
	}
	
	/**
	 * Finds this controller's own copy of an incoming group by ID and bridge ID. Incoming
	 * GroupData objects are merged into that copy rather than stored. Returns null for null input
	 * or when no collection is set.
	 */
	private GroupData getStoredGroup(GroupData aGroup)
	{
		GroupData result=null;
		if (mGroupCollection!=null && aGroup!=null)
		{
			result=mGroupCollection.getGroup(aGroup.getId(),aGroup.getBridgeId());
		}
		return result;
	}
	
	/**
	 * Null or empty names and a missing collection return false before the collection is searched.
	 */
	private boolean groupExistsByName(String name)
	{
		if (mGroupCollection==null || name==null || name.length()==0)
		{
			return false;
		}
		return mGroupCollection.getGroup(name, -1)!=null;
	}
	
	/**
	 * Allows this instance of the {@link GroupControllerBase} to perform 
	 * out of memory specific actions.
	 */
	@Override
	void handleOutOfMemory() {
	}
	
	/**
	 * Requests to leave the specified group.
	 * 
	 * @param group The GroupData object to request leaving.
	 */
	public void leaveGroup(GroupData group)
	{
		// Only sends the request. Local group data is removed in onGroupLeft, not here.
		jswitch.sendGroupLeft(group.getId());
	}
	
	/**
	 * The contact list controller receives the member vector before it is emptied. Next the
	 * collection entries go, then the group, and listeners are notified last, so they see the
	 * group already removed. If no contact list controller is set, members are still removed, just
	 * without that notification.
	 */
	private void localLeaveGroup(GroupData aGroup)
	{
		if (aGroup!=null)
		{
			final long groupId=aGroup.getId();
			final long bridgeId=aGroup.getBridgeId();
			if (mContactListController!=null)
			{
				Vector contacts=mGroupContactsCollection.getContacts(groupId, bridgeId);
				if (contacts!=null)
				{
					mContactListController.onGroupContactsRemoved(aGroup.getBridgeId(), contacts);
					contacts.removeAllElements();
				}
			}
			mGroupContactsCollection.removeContacts(groupId, bridgeId);
			mGroupCollection.removeGroup(aGroup.getId(), -1);
			notifyListenersGroupRemoved(aGroup);
		}
	}
	
	/**
	 * For each group, picks the contacts from aContacts that share the group's bridge and are
	 * members of it, then sends one update per group. A contact in two groups on the same bridge
	 * is reported twice, once with each group.
	 */
	void notifyGroupsContactsUpdated(Vector aContacts)
	{
		if (mContactListController==null || aContacts==null || aContacts.size()==0) return;
		GroupData[] groups=mGroupCollection.getGroups();
		if (groups==null || groups.length==0) return;
		for (int i=0; i<groups.length; i++)
		{
			final GroupData group=groups[i];
			final long bridgeId=group.getBridgeId();
			final long groupId=group.getId();
			// Initial capacity 10, growing by 10.
			final Vector updatedContacts=new Vector(10,10);
			for (int j=0; j<aContacts.size(); j++)
			{
				final ContactData contact=(ContactData)aContacts.elementAt(j);
				final long cBridgeId=contact.getBridgeId();
				if (cBridgeId==bridgeId && mGroupContactsCollection.getContact(groupId, bridgeId, contact.getId())!=null)
				{
					updatedContacts.addElement(contact);
				}
			}
			if (updatedContacts.size()!=0)
			{
				mContactListController.notifyListenersContactListUpdated(updatedContacts,group);
			}
		}
	}
	
	private void notifyListenersAllGroupsRemoved()
	{
		// Returns early so no action object is built when nobody is listening. The other notify
		// helpers below follow the same pattern.
		if (mGroupControllerListeners.size()==0) return;
		final ControllerListenerManager.ListenerAction action=new ControllerListenerManager.ListenerAction() {
			public boolean performAction(Object aListener)
			{
				((GroupListener)aListener).allGroupsRemoved();
				return true;
			}
		};
		mGroupControllerListeners.performListenerAction(action);
	}
	
	private void notifyListenersGroupReceived(final GroupData groupData)
	{
		if (mGroupControllerListeners.size()==0) return;
		final ControllerListenerManager.ListenerAction action=new ControllerListenerManager.ListenerAction() {
			public boolean performAction(Object aListener)
			{
				((GroupListener)aListener).groupReceived(groupData);
				return true;
			}
		};
		mGroupControllerListeners.performListenerAction(action);
	}
	
	private void notifyListenersGroupRemoved(final GroupData aGroup)
	{
		if (mGroupControllerListeners.size()==0) return;
		final ControllerListenerManager.ListenerAction action=new ControllerListenerManager.ListenerAction() {
			public boolean performAction(Object aListener)
			{
				((GroupListener)aListener).groupRemoved(aGroup);
				return true;
			}
		};
		mGroupControllerListeners.performListenerAction(action);		
	}
	
	private void notifyListenersGroupSubscribeFailed(final String name,final int reason)
	{
		if (mGroupControllerListeners.size()==0) return;
		final ControllerListenerManager.ListenerAction action=new ControllerListenerManager.ListenerAction() {
			public boolean performAction(Object aListener)
			{
				((GroupListener)aListener).groupSubscribeFailed(name, reason);
				return true;
			}
		};
		mGroupControllerListeners.performListenerAction(action);
	}
	
	private void notifyListenersGroupUpdated(final GroupData aGroup)
	{
		if (mGroupControllerListeners.size()==0) return;
		final ControllerListenerManager.ListenerAction action=new ControllerListenerManager.ListenerAction() {
			public boolean performAction(Object aListener)
			{
				((GroupListener)aListener).groupUpdated(aGroup);
				return true;
			}
		};
		mGroupControllerListeners.performListenerAction(action);
	}
	
	private void notifyListenersProtectedGroupJoined(final String name)
	{
		if (mGroupControllerListeners.size()==0) return;
		final ControllerListenerManager.ListenerAction action=new ControllerListenerManager.ListenerAction() {
			public boolean performAction(Object aListener)
			{
				((GroupListener)aListener).protectedGroupJoined(name);
				return true;
			}
		};
		mGroupControllerListeners.performListenerAction(action);
	}
	
	/**
	 * Keyed by ID only, matching addGroupObserver.
	 */
	protected void notifyObserverGroupUpdated(final GroupData aGroup)
	{
		if (aGroup==null) return;
		ObserversManager.ObserverAction action=new ObserversManager.ObserverAction() {
			public boolean performAction(Object aListener) {
				((ContactableObserver)aListener).contactableUpdate(aGroup);
				return true;
			}
		};
		final HashtableEntry key=new HashtableEntry(aGroup.getId());
		mGroupObservers.performObserverAction(key,action);
	}

	
	/**
	 * Un-registers a {@link GroupListener} from this class.
	 * 
	 * @param aGroupListener	listener instance that is registered with this class
	 */
	public void removeGroupListener(GroupListener aGroupListener)
	{
		mGroupControllerListeners.removeControllerListener(aGroupListener);
	}

	
	/**
	 * Removes the specified {@link ContactableObserver} from this class. 
	 * 
	 * @param aObserver
	 */
	public synchronized void removeGroupObserver(ContactableObserver aObserver)
	{
		mGroupObservers.removeObserver(aObserver);
	}
	
	/**
	 * Removes a {@link ContactableObserver} from a specified group.
	 * 
	 * @param aGroupId
	 * @param aObserver
	 */
	public synchronized void removeGroupObserver(long aGroupId,ContactableObserver aObserver)
	{
		if (aObserver!=null && aGroupId>=0)
		{
			final HashtableEntry key=new HashtableEntry(aGroupId);
			mGroupObservers.removeObserver(key, aObserver);
		}
	}
	
	/**
	 * Sets the {@link GroupCollection} and {@link GroupContactsCollection}.
	 * 
	 * @param aCollection
	 * @param aGroupContactsCollection
	 */
	public void setGroupCollections(GroupCollection aCollection,GroupContactsCollection aGroupContactsCollection)
	{
		// Both arguments must be non-null. If either is null, the previous collections stay in
		// place unchanged.
		if (aCollection==null ||aGroupContactsCollection==null)
		{
			return;
		}
		mGroupCollection=aCollection;
		mGroupContactsCollection=aGroupContactsCollection;
	}
	
	/**
	 * Sets the {@link JSwitchConnection} to use.  Also adds our {@link #mGroupIntegrationListener}
	 * as a GroupIntegrationListener and our {@link #mLoginListener} as a LoginListener.
	 * 
	 * @param aJswitch The JSwitchConnection to use.
	 */
	public void setJswitch(JSwitchConnection aJswitch)
	{
		// With a null connection only the base reference changes and no listeners are registered.
		super.setJswitch(aJswitch);
		if (aJswitch!=null)
		{
			aJswitch.addGroupIntegrationListener(mGroupIntegrationListener);
			aJswitch.addLoginListener(mLoginListener);
		}
	}
	
	/**
	 * Sends a request to alter the administrative status of a contact in a specified group.
	 * 
	 * @param actionId GroupAdminStatus describing what action should be taken on the contact.
	 * @param target ContactData object for the contact to be acted upon.
	 * @param group GroupData object for the group to be acted within.
	 */
	public void setUserAdminStatus(GroupAdminConstants.GroupAdminStatus actionId,ContactData target,GroupData group)
	{
		// The requested action works as a toggle. Asking for the contact's current status sends
		// normal member instead, so opping an opped member un-ops them. If the contact is not a
		// known member, the result is only logged and nothing is sent.
		final GroupContactsCollection.GroupContact gc = mGroupContactsCollection.getContact(group.getId(), group.getBridgeId(), target.getId());
		if (gc == null) {
			Log.e(TAG, "setUserAdminStatus: Failed to get contact " + target.getId() + "in the group ID:" + group.getId());
		}
		else {
			final GroupAdminConstants.GroupAdminStatus currentStatus = gc.getAdminStatus();
			// The ban check runs first, so a repeated ban becomes a kick rather than an unban.
			if (actionId == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER && currentStatus == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
				// you cannot ban an already banned contact - so you can kick instead
				actionId = GroupAdminConstants.GROUP_ACTION_KICK_MEMBER;
			}
			else if (currentStatus == actionId) {
				actionId = GroupAdminConstants.GROUP_ACTION_NORMAL_MEMBER;  // You can unban/unop a banned/opped contact 
			}
			jswitch.sendGroupMemberAdminAction(target.getId(), group.getId(), actionId);
		}
	}
	
	/**
	 * Performs un-registration code on this signed out class.
	 * 
	 * @param aKeepAlive			indicates whether or not data should be saved.
	 */
	@Override
	void signedOut(boolean aKeepAlive)
	{
		// When aKeepAlive is true, groups and members are kept through sign-out.
		if (!aKeepAlive)
		{
			clearAll();
		}
	}
	
	/**
	 * Requests to subscribe to the specified group.
	 * 
	 * @param name The name of the group.
	 */
	public void subscribeToGroup(String name) {
		// The name must not be null. It is lowercased, as in createGroup.
		jswitch.sendGroupJoinRequest(name.toLowerCase());
	}
	
	/**
	 * Attempts to subscribe to the specified group, which is
	 * deemed to be a 'protected' group (i.e. one that requires
	 * authorisation to join).
	 * 
	 * @param groupName Name of the group.
	 * @param password Plain text password for a protected group (where applicable).
	 */
	public void subscribeToProtectedGroup(String groupName,String password) {
		jswitch.sendGroupJoinRequest(groupName.toLowerCase(),password);
	}
	
	// Merge in data from aGroup
	void updateGroup(GroupData aGroup)
	{
		// Only merges into a group already stored. An unknown group is logged and dropped, never
		// added; groupDetailsReceived is what adds groups. Listeners and observers are told only
		// when merge reports a change.
		final GroupData storedGroup=getStoredGroup(aGroup);
		if (storedGroup==null)
		{
			Log.e(TAG,"PrivateGroupIntegrationListener.groupUpdated - group cannot be updated:"+aGroup.getDisplayName());
		}
		else
		{
			boolean updated=storedGroup.merge(aGroup);
			if (updated)
			{
				mGroupCollection.updateGroup(storedGroup);
				notifyListenersGroupUpdated(storedGroup);
				notifyObserverGroupUpdated(storedGroup);
			}
		}
	}
	
	
	private class PrivateIntegrationListener implements GroupIntegrationListener
	{
		@Override
		public void groupContactJoined(GroupData aGroup,GroupContactsCollection.GroupContact aContact) {
			if (aGroup==null||mContactListController==null||aContact==null)
			{
				Log.e(TAG, "groupContactReceived(): Invalid parameters.");
				return;
			}
			final GroupData storedGroup=getStoredGroup(aGroup);
			if (storedGroup==null)
			{
				Log.e(TAG, "groupContactReceived(): No group with id:"+aGroup.getId());
			}
			else
			{
				// The member is stored before the group is merged, whether or not the merge
				// changes anything.
				mGroupContactsCollection.putContact(storedGroup.getId(), storedGroup.getBridgeId(), aContact);
				// The count is saved before the merge. When merge reports a change, the stored
				// count becomes the incoming count plus this saved value, e.g. 5 stored plus 1
				// incoming gives 6.
				final int numContacts=storedGroup.getCount();
				boolean updated=storedGroup.merge(aGroup);
				if (updated)
				{
					storedGroup.setCount(aGroup.getCount()+numContacts);
					mGroupCollection.updateGroup(storedGroup);
					notifyListenersGroupUpdated(storedGroup);
				}
				// The contact list is told about the join even when the merge changed nothing.
				mContactListController.onGroupContactJoined(storedGroup, aContact);
			}
		}

		@Override
		public void groupContactLeft(GroupData aGroup, long aContactId) {
			if (aGroup==null || mContactListController==null) return;
			try
			{
				final GroupData storedGroup=getStoredGroup(aGroup);
				// The do/while(false) lets each failed check break to the common exit while
				// staying inside the try.
				do
				{
					if (storedGroup==null)
					{
						Log.e(TAG, "groupContactRemoved(): No group with id: "+aGroup.getId());
						break;
					}
					final long id=storedGroup.getId();
					final long bridgeId=storedGroup.getBridgeId();
					final GroupContactsCollection.GroupContact groupContact=mGroupContactsCollection.getContact(id,bridgeId, aContactId);
					if (groupContact==null)
					{
						Log.e(TAG, "groupContactRemoved(): No contact ID:"+aContactId+"in the group:"+storedGroup.toString());
						break;
						
					}
					final GroupAdminConstants.GroupAdminStatus status=groupContact.getAdminStatus();
					// A banned member stays in the member collection and the count, so their ban
					// status remains recorded.
					if (status==GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) break;  // this contact IS banned
					
					//this contact IS NOT banned
					mGroupContactsCollection.removeContact(id, bridgeId, aContactId);
					storedGroup.setCount(storedGroup.getCount()-1);
					mGroupCollection.updateGroup(storedGroup);
					final ContactData contact=mContactListController.getContact(aContactId,bridgeId);
					// Expects the contact list to hold this contact. Any exception is caught and
					// logged below.
					contact.decrementRelationships();
					mContactListController.notifyListenersContactRemovedFromGroup(contact,storedGroup);
					notifyListenersGroupUpdated(storedGroup);
					
				}
				while (false);
			}
			catch(OutOfMemoryError e)
			{
				// This catch must come before the Throwable catch, so running out of memory
				// triggers the memory handler rather than only a log entry.
				handleOutOfMemory();
			}
			catch (Throwable t)
			{
				Log.e(TAG, "PrivateGroupIntegrationListener.groupContactRemoved", t);
			}
		}
		
		@Override
		public void groupContactsReceived(GroupData aGroup,Vector aGroupContacts) {
			if (aGroup==null || mContactListController==null || aGroupContacts==null)
			{
				Log.e(TAG,"PrivateGroupIntegrationListener.groupContactsReceived - invalid parameters.");
				return;
			}
			try
			{
				final GroupData storedGroup=getStoredGroup(aGroup);
				if (storedGroup==null)
				{
					Log.e(TAG, "PrivateGroupIntegrationListener.groupContactsReceived - could not find the group with id:"+aGroup.getId());
				}
				else
				{
					mGroupContactsCollection.putContacts(storedGroup.getId(), storedGroup.getBridgeId(), aGroupContacts);
					// Same count rule as in groupContactJoined.
					final int numContacts=storedGroup.getCount();
					boolean updated=storedGroup.merge(aGroup);
					if (updated)
					{
						storedGroup.setCount(aGroup.getCount()+numContacts);
						mGroupCollection.updateGroup(storedGroup);
						notifyListenersGroupUpdated(storedGroup);
					}
					mContactListController.onGroupContactsReceived(storedGroup,aGroupContacts);
				}
			}
			catch(OutOfMemoryError e)
			{
				handleOutOfMemory();
			}
			catch (Throwable t)
			{
				Log.e(TAG, "PrivateGroupIntegrationListener.groupContactsReceived", t);
			}
		}
		
		@Override
		public void groupDetailsReceived(GroupData aGroup) {
			if (aGroup==null)
			{
				return;
			}
			try
			{
				final GroupData storedGroup=getStoredGroup(aGroup);
				if (storedGroup!=null)
				{
					if (storedGroup.merge(aGroup)) 
					{
						mGroupCollection.updateGroup(storedGroup);
						notifyListenersGroupUpdated(storedGroup);
					}
				}
				else  //new group - creating if does not exist
				{
					// A new group has any -1 counters set to 0 before it is stored. Listeners
					// receive the object returned by putGroup.
					setGroupDefaults(aGroup);
					final GroupData newGroup=mGroupCollection.putGroup(aGroup);
					notifyListenersGroupReceived(newGroup);
				}
			}
			catch(OutOfMemoryError e)
			{
				// Only OutOfMemoryError is caught here. Other exceptions reach the caller.
				Log.e(TAG,"PrivateGroupIntegrationListener.groupDetailsReceived",e);
				handleOutOfMemory();
			}
			
		}
		
		@Override
		public void groupUpdated(GroupData aGroup) {
			updateGroup(aGroup);
		}
		
		@Override
		public void onGroupLeft(long aGroupId)
		{
			// An unknown ID yields null, which localLeaveGroup ignores.
			final GroupData group=GroupControllerBase.this.getGroup(aGroupId);
			GroupControllerBase.this.localLeaveGroup(group); 
		}
	
		private void setGroupDefaults(GroupData aGroup)
		{
			if (aGroup.getNumberOfRelationships()==-1) aGroup.setNumberOfRelationships(0);
			if (aGroup.getNumUnreadMessages()==-1) aGroup.setNumunreadMessages(0);
		}
	
		@Override
		public void updateContactAdminStatus(long groupId, long cidFrom, long cidTo, GroupAdminConstants.GroupAdminStatus action) {
			final GroupData group=GroupControllerBase.this.getGroup(groupId);
			if (group==null)
			{
				Log.d(TAG,"updateContactAdminStatus: no group data for group:"+groupId);
				return;
			}
			final long bridgeId=group.getBridgeId();
			final GroupContactsCollection.GroupContact groupContact=mGroupContactsCollection.getContact(groupId, bridgeId, cidTo);
			if (groupContact==null)
			{
				Log.d(TAG,"updateContactAdminStatus: no group entry for contact:"+cidTo+" in the group:"+groupId+" on the bridge ID:"+bridgeId);
				return;
			}
			
			// The new status is stored before checking whether the account itself was the one
			// removed.
			groupContact.setAdminStatus(action);
			mGroupContactsCollection.updateContact(groupId,bridgeId, groupContact);
			
			// the account's own user was kicked or banned from the group
			boolean kicked=(action==GroupAdminConstants.GROUP_ACTION_BAN_MEMBER||action==GroupAdminConstants.GROUP_ACTION_KICK_MEMBER) && mMyAccountController.getId()==cidTo;
			if (!kicked)
			{
				ContactData contact=mContactListController.getContact(cidTo);
				Vector contacts=new Vector(1);
				contacts.addElement(contact);
				mContactListController.notifyListenersContactListUpdated(contacts, group);
				mContactListController.notifyObserverContactUpdated(contact);
			}
			else
			{
				// Being kicked or banned is handled as a local leave, with no request sent to the
				// server.
				GroupControllerBase.this.localLeaveGroup(group);
			}
		}
	}
	
	/**
	 * Only logonNewSession acts here. A new session without keep-alive clears every group, the
	 * same as signedOut(false).
	 */
	private class PrivateLoginListener implements LoginListener
	{
		@Override
		public void logonConnectionLost() {
			// not important
		}
		
		@Override
		public void logonFailed(String reason) {
			// not important
		}
		
		@Override
		public void logonGhosted() {
			// not important
		}
		
		@Override
		public void logonNewSession(boolean aKeepAlive) {
			if (!aKeepAlive)
			{
				GroupControllerBase.this.clearAll();
			}
		}
		
		@Override
		public void logonNewVersion(String version, String title,
				String description, boolean force) {
			// not important
			
		}
		
		@Override
		public void logonSignedOut() {
			// not important
		}
		
		@Override
		public void logonSuccess(OnlineConstants.OnlineStatus onlineStatus) {
			// not important
		}
	}
}
