package com.melmelia.norverex.controller;

import static com.melmelia.norverex.constants.OnlineConstants.STATUS_CONNECTING;
import static com.melmelia.norverex.constants.OnlineConstants.STATUS_OFFLINE;
import static com.melmelia.norverex.constants.OnlineConstants.STATUS_ONLINE;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.OnlineConstants.OnlineStatus;
import com.melmelia.norverex.controller.ControllerListenerManager.ListenerAction;
import com.melmelia.norverex.controller.ObserversManager.ObserverAction;
import com.melmelia.norverex.integration.BridgeIntegrationListener;
import com.melmelia.norverex.integration.LoginListener;
import com.melmelia.norverex.integration.jswitch.BridgeProvider;
import com.melmelia.norverex.integration.jswitch.JSwitchConnection;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.bridge.BridgeCollection;
import com.melmelia.norverex.model.bridge.BridgeField;
import com.melmelia.norverex.model.bridge.BridgeObserver;
import com.melmelia.norverex.model.bridge.BridgeType;
import com.melmelia.norverex.model.bridge.BridgeTypeCollection;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Receives bridge and login events from the JSwitch connection and keeps the local bridge and
 * bridge type collections in step with them. Registration state and the Facebook key live here as
 * well.
 */
public class BridgeControllerBase extends NorverexController implements BridgeProvider {

	private static final String TAG = "BridgeController";

	
	/**
	 * Maps the transaction id returned by sendBridgeFieldsRequest, as a Long, to the BridgeType it
	 * asked about. Each entry is removed when its fields reply arrives.
	 */
	private Hashtable mBridgeTypeRegister = new Hashtable();
	
	
	private ControllerListenerManager mControllerListeners = new ControllerListenerManager();
	
	/** Stores @link Bridge(s) and reacts to changes, it should be notified when data changes. */
	private BridgeCollection mBridgeCollection = null;

	/** Holds information about how Bridge are registered and unregistered and updated. */
	private BridgeTypeCollection mBridgeTypeCollection  = null;
	
	/** Manages observers that are watching bridges. */
	private ObserversManager mBridgeObservers = new ObserversManager();
	
	/** Holds the key for Facebook application needed for authentication during registration. */
	private String mFacebookKey = null; 
	
	/** Will monitor register/modify and update process of Bridge(s). */
	private PrivateIntegrationListener mBridgeIntegrationListener = new PrivateIntegrationListener();
	
	/** Will monitor what is happening with the login. */
	private PrivateLoginListener mLoginListener = new PrivateLoginListener();
	
	/** Holds the reference to the contact list controller needed for bridge removal purposes. */
	private ContactListControllerBase mContactListController;
	
	/** Is a bridge being register at the moment? */
	private boolean isRegisteringBridge;


	/** 
	 * A private implementation of {@link BridgeIntegrationListener} to handle bridge events
	 * and notify outside listeners.
	 */
	private class PrivateIntegrationListener implements BridgeIntegrationListener {

		/** Stores bridge data which were received 
		 * but they haven't been processed because of a missing bridge type. */
		private Vector bridgesToBeProcessed = new Vector();
		
		/**
		 * Bridge fields received and ready for registration.
		 */
		public void bridgeFieldsReceived( long aJswitchTransactionId, Vector aFields) {
			// Removing the entry matches each reply only once. For an id that was never
			// registered, the type passed on is null.
			BridgeType type = (BridgeType)mBridgeTypeRegister.remove( new Long(aJswitchTransactionId));
			notifyListenersBridgeFieldsReceived(type, aFields);
		}

		private void removeBridgeContacts(long aBridgeId) {
			if (mContactListController == null) {
				Log.e(TAG, "Contact list controller was never set!");
				return;
			}
			
			mContactListController.removeBridgeContacts(aBridgeId);
			
			
		}
		
		/**
		 * Bridge removed from Norverex properties. 
		 */
		public void bridgeRemoved(long aBridgeId) {
			
			// Contacts go first, then the stored bridge, so listeners are told only after the
			// local state is gone.
			removeBridgeContacts(aBridgeId);
			
			
			
			if ( mBridgeCollection != null) {
				mBridgeCollection.remove(aBridgeId);
			}
			
			notifyListenersBridgeRemoved(aBridgeId);
			
		}

		/**
		 * Bridge has been deactivated.
		 * @param aBridgeId is the unique id of Bridge.
		 * @param aMessage is the description of problems that caused deactivation of the Bridge.
		 */
		public void bridgeOff(long aBridgeId, String aMessage) {
			Bridge bridge = getBridge(aBridgeId);
			if ( bridge != null) {
				removeBridgeContacts(aBridgeId);
				
				boolean isBridgeUpdated = false;
							
				// The message is stored when aMessage is not null and differs from the stored
				// one. For example, null then "x" gives "x", and "a" then "b" gives "b".
				String oldValue = bridge.getErrorMessage();
				isBridgeUpdated = (aMessage != null) && (aMessage.equals(oldValue) == false);
				
				if (isBridgeUpdated) {
					
					bridge.setErrorMessage(aMessage);
				}
				
				OnlineStatus oldtStatus = STATUS_OFFLINE;
				if ( oldtStatus.equals(bridge.getStatus()) == false) {
					bridge.setStatus(oldtStatus);
					isBridgeUpdated = true;
				}
								
				if (isBridgeUpdated) {
					// Reached only when getBridge found the bridge, so mBridgeCollection is known
					// to be set here.
					mBridgeCollection.update (bridge);
					
					notifyObserversBridgeUpdated (bridge);					
					notifyListenersBridgeToggled( bridge, false);
				}					
			} else {
				Log.e( TAG, "bridgeOff - Failed to find bridge for id:" + aBridgeId );
			}
				
		}

		/**
		 * Bridge has been turned on under subscription.
		 * @param aBridgeId is the unique id of Bridge.
		 */
		public void bridgeOn(long aBridgeId) {
			Bridge bridge = getBridge(aBridgeId);
			if ( bridge != null ) {
				notifyListenersBridgeToggled( bridge, true );
			} else {
				Log.e(TAG, "bridgeOn - Failed to find a bridge for id:" + aBridgeId );
			}			
			isRegisteringBridge = false;
		}

		private void storeBridge( Bridge aBridge) {
			if ( aBridge == null) {
				Log.e( TAG, "storeBridge - One of the parameters is invalid.");
				return;
			}
			// isNewBridge becomes true when a stored copy already exists. The incoming data is
			// merged into that copy and is written back only if merge or the status changes it.
			boolean isNewBridge = false;
			boolean bUpdateInStorage = false;
			Bridge bridge = mBridgeCollection.get( aBridge.getId() );
			if ( bridge != null) {
				isNewBridge = true;
				bUpdateInStorage = bridge.merge( aBridge);
				aBridge = bridge;
			}
			
			// turnBridgeOn runs before the status changes so it still sees the old status. An
			// offline bridge gets an enable request and CONNECTING; any other gets a presence
			// request and ONLINE.
			if (aBridge.isEnabled() && aBridge.isOnline() == false) {
				BridgeControllerBase.this.turnBridgeOn(aBridge);
				aBridge.setStatus( aBridge.isOffline() ? 
									STATUS_CONNECTING : 
									STATUS_ONLINE);
				bUpdateInStorage = true;
			}
			
			// A bridge not stored yet is put and announced to listeners. A stored one notifies
			// only its observers.
			if ( isNewBridge == false) {
				mBridgeCollection.put(aBridge);
				
				notifyListenersBridgeReceived(aBridge);
			} else if ( bUpdateInStorage) {
				mBridgeCollection.update(aBridge);
				
				notifyObserversBridgeUpdated(aBridge);
			}
		}
		
		/**
		 * Bridge has been received.
		 * @param aBridge is the new or old Bridge.
		 */
		public void bridgeReceived(Bridge aBridge) {
			if (aBridge == null) {
				return;
			}
			
			BridgeType bridgeType = null; 
			if ( mBridgeTypeCollection != null) {
				bridgeType = mBridgeTypeCollection.get( aBridge.getBridgeTypeId() );
			}
			
			// The bridge is held until listOfSupportedBridgesReceived delivers its type, and
			// isRegisteringBridge stays unchanged meanwhile.
			if ( bridgeType == null ) {
				// Bridge arrived before type
				bridgesToBeProcessed.addElement( aBridge );
				
				return;
			}
			
			isRegisteringBridge = false;
			storeBridge(aBridge);
			
		}
		
		/**
		 * List of supported bridges that was requested has been received.
		 * @param aSupportedBridges is a Hashtable whose values are the supported bridge types.
		 */
		public void listOfSupportedBridgesReceived( Hashtable aSupportedBridges) {
			// A null or empty table leaves both the types and the queued bridges untouched.
			if ( aSupportedBridges == null || mBridgeTypeCollection == null || aSupportedBridges.isEmpty() ) {
				return;
			}
			
			synchronized ( mBridgeTypeCollection ) {
				
				Enumeration supportedBridges = aSupportedBridges.elements();
				
				try {
					while ( supportedBridges.hasMoreElements()) {
						BridgeType bridgeType = (BridgeType)supportedBridges.nextElement();
						int bridgeTypeId = bridgeType.getId();
						
						// An incoming type replaces any stored type with the same id.
						BridgeType storedType = mBridgeTypeCollection.get( bridgeTypeId );
						if ( storedType != null) {
							mBridgeTypeCollection.remove( bridgeTypeId);
						}

						mBridgeTypeCollection.put(bridgeType);
					}
				} catch (ClassCastException e) {
					Log.e(TAG, "listOfSupportedBridgesReceived", e );
				}
			}
			
			synchronized (bridgesToBeProcessed) {
				// Walks backwards so removeElementAt(i) shifts only elements already visited.
				// Bridges whose type is still unknown stay queued for the next list.
				for ( int i = bridgesToBeProcessed.size() - 1; i >= 0; i--) {
					Bridge bridge = (Bridge)bridgesToBeProcessed.elementAt(i);
					BridgeType brigeType = mBridgeTypeCollection.get( bridge.getBridgeTypeId() );
					if ( brigeType == null) {
						Log.e(TAG, "listOfSupportedBridgesReceived - Not bridge type stored for the bridge:" + bridge.toString() );
						continue;
					}
					
					bridgesToBeProcessed.removeElementAt(i);
					
					storeBridge( bridge );
				}
			}
		}

		/**
		 * Facebook key is used during Bridges' registration. 
		 * @param aKey is the Facebook key character string.
		 */
		public void facebookKeyReceived(String aKey) {
			mFacebookKey = aKey;
		}

		public void bridgeContactsReceived( long aBridgeId) {
			Bridge bridge = getBridge(aBridgeId);
			if (bridge == null) {
				Log.w( TAG, "bridgeContactsReceived(...): Bridge ID '" + aBridgeId + "' not valid." );
				return;
			}
			
			// CONNECTING moves to ONLINE once contacts arrive. An OFFLINE bridge is neither
			// written back nor reported to observers.
			if ( STATUS_CONNECTING.equals( bridge.getStatus() )) {
				bridge.setStatus( STATUS_ONLINE);
			}
			
			if ( STATUS_OFFLINE.equals(bridge.getStatus()) == false) {
				mBridgeCollection.update(bridge);
				
				notifyObserversBridgeUpdated(bridge);
			} else {
				Log.e( TAG, "Bridge " + aBridgeId + " got contact but is OFFLINE.");
			}
			
			if ( STATUS_CONNECTING.equals( bridge.getStatus() )) {
				bridge.setStatus( STATUS_ONLINE);
			}
		}
	}

	
	
	
	/**
	 * A private implementation of {@link LoginListener} to handle login events
	 * and notify outside listeners.
	 */
	private class PrivateLoginListener implements LoginListener {

		/**
		 * Login to the system was a success, can now work on data.
		 */
		public void logonSuccess( OnlineStatus aStatus ) {
			// does nothing
		}

		/**
		 * There is a new version of client, update is required.
		 * @param aID is the version name.
		 * @param aUrl is download URL.
		 * @param aMessage is the description of the information that goes with the new version.
		 */
		public void logonNewVersion( String aID, String aUrl, String aMessage, boolean bForceUpdate ) {
			// does nothing
		}

		/**
		 * Application state is unknown, ghost session is running.
		 */
		public void logonGhosted() {
			mFacebookKey = null;
		}

		/**
		 * Login to Norverex unsuccessful, aReason indicates what went wrong.
		 */
		public void logonFailed( String aReason ) {
			mFacebookKey = null;
		}

		/**
		 * A new session has started; bridges are cleared unless the last session is continued.
		 * @param aRejoinFacility defines if the last session should be continued, true = yes.
		 */
		public void logonNewSession( boolean aRejoinFacility ) {
			// When the last session is rejoined, both the bridges and the Facebook key are kept.
			if ( aRejoinFacility == false ) {		
				clearAllBridges();
				
				mFacebookKey = null;
			}
		}

		/**
		 * Login connection lost, restore connection will be attempted.
		 */
		public void logonConnectionLost() {
			// Only observers are notified here. Listeners get no bridgeToggled for bridges taken
			// offline this way.
			Bridge[] bridges = getSubscribedBridges();
			
			for ( int i = 0; i < bridges.length; i++) {
				Bridge bridge = bridges[i];
				if ( STATUS_OFFLINE.equals( bridge.getStatus() ) == false) {					
					bridge.setStatus(STATUS_OFFLINE);
					
					mBridgeCollection.update(bridge);
					
					notifyObserversBridgeUpdated(bridge);
				}				
			}
		}

		/**
		 * Signed out of the system.
		 */
		public void logonSignedOut() {
			mFacebookKey = null;
		}

	}

	
	
	
	/**
	 * Adds a new @{link BridgeListener} to listen to changes from this class.
	 * @param aBridgeListener is the listener object implementing interface for 
	 * <tt>BridgeListener</tt>.
	 */
	public void addBridgeListener( BridgeListener aBridgeListener) {
		mControllerListeners.addControllerListener(aBridgeListener);
	}
	
	/**
	 * Removes a @{link BridgeListener} so to stop listening to changes from this class.
	 * @param aBridgeListener is the listener object implementing interface for 
	 * <tt>BridgeListener</tt>.
	 */
	public void removeBridgeListener( BridgeListener aBridgeListener) {
		mControllerListeners.removeControllerListener(aBridgeListener);
	}
	
	/** Invoked when all bridges are removed form the list of available Bridges. */
	private void notifyListenersAllBridgesRemoved() {
		ListenerAction action = new ListenerAction() {
			public boolean performAction( Object aListener) {
				((BridgeListener)aListener).allBridgesRemoved();
				
				// go through all listeners
				return true;
			}			
		};
		
		mControllerListeners.performListenerAction(action);
	}

	/** Invoked when a bridge is permanently removed. */
	private void notifyListenersBridgeRemoved( final long aBridgeId) {
		ListenerAction action = new ListenerAction() {
			public boolean performAction( Object aListener) {
				((BridgeListener)aListener).bridgeRemoved(aBridgeId);
				
				// go through all listeners
				return true;
			}			
		};
		
		mControllerListeners.performListenerAction(action);
	}

	
	/** Invoked when bridge is toggle on or off. */
	private void notifyListenersBridgeToggled(  final Bridge aBridge,  final boolean aState) {
		ListenerAction action = new ListenerAction() {
			public boolean performAction( Object aListener) {
				((BridgeListener)aListener).bridgeToggled(aBridge, aState);
				
				// go through all listeners
				return true;
			}			
		};
		
		mControllerListeners.performListenerAction(action);
	}

	/** Invoked when a new bridge has been received and stored. */
	private void notifyListenersBridgeReceived( final Bridge aBridge) {
		ListenerAction action = new ListenerAction() {
			public boolean performAction( Object aListener) {
				((BridgeListener)aListener).bridgeReceived(aBridge);
				
				// go through all listeners
				return true;
			}			
		};
		
		mControllerListeners.performListenerAction(action);
	}
	
	/** Invoked when a request for supported bridge fields has returned and has been parsed. */
	private void notifyListenersBridgeFieldsReceived( final BridgeType aType,  final Vector aFields) {
		ListenerAction action = new ListenerAction() {
			public boolean performAction( Object aListener) {
				((BridgeListener)aListener).bridgeFieldsRecieved(aType, aFields);
				
				// go through all listeners
				return true;
			}			
		};
		
		mControllerListeners.performListenerAction(action);
	}
	
	
	/**
	 * Adds a new @{link BridgeObserver} to watch bridge changes.
	 * @param aBridgeID is the unique Bridge id.
	 * @param aObserver is the observer to start watching the bridge events.
	 */
	public void addBridgeObserver(long aBridgeID, BridgeObserver aObserver) {
		// Negative ids are refused. notifyObserversBridgeUpdated skips them in the same way, so
		// the two stay consistent.
		if ( aObserver == null || aBridgeID < 0) {
			return;
		}
		
		Long key = new Long (aBridgeID);
		
		mBridgeObservers.addObserver(key, aObserver);
	}
	
	/**
	 * Removes a @{link BridgeObserver} so to stop watching bridges for changes. 
	 * @param aBridgeID is the unique Bridge id.
	 * @param aObserver is the observer to remove.
	 */
	public void removeBridgeObserver(long aBridgeID, BridgeObserver aObserver) {
		if ( aObserver == null || aBridgeID < 0) {
			return;
		}
		
		Long key = new Long (aBridgeID);
		
		mBridgeObservers.removeObserver(key, aObserver);		
	}

	/**
	 * Removes Bridge observer from all links in @{link BridgeController} 
	 * so to stop watching bridges for changes. 
	 * @param aObserver is the observer to remove.
	 */
	public void removeBridgeObserver(BridgeObserver aObserver) {
		if ( aObserver == null ) {
			return;
		}
		
		mBridgeObservers.removeObserver(aObserver);		
	}
	
	/** Invoked when bridge information changes but it still active or inactive.*/
	private void notifyObserversBridgeUpdated( final Bridge aBridge) {
		// Observers are keyed by the bridge id as a Long, so only observers of this bridge are
		// called.
		if ( aBridge == null || aBridge.getId() < 0) {
			return;
		}
		
		ObserverAction action = new ObserverAction() {
			// Bridge is updated, since bridge observers only deal with bridge info
			// it isn't looking itself for changes.
			public boolean performAction(Object aObserver) {
				((BridgeObserver)aObserver).bridgeUpdate( aBridge );
				
				// go through all observers
				return true;
			}			
		};

		Long key = new Long (aBridge.getId());
		
		mBridgeObservers.performObserverAction(key, action);
	}	
	
	/**
	 * Sends a message to the server to delete a bridge.
	 * @param aBridge is the bridge to be deleted.
	 */
	public void unregisterBridge(Bridge aBridge) {
		if ( aBridge != null) {
			jswitch.sendDeleteBridge( aBridge.getId() );
		}
	}

	/**
	 * Validates and sets the JSwitch to be used by @{link BridgeControler}.
	 */
	public void setJswitch(JSwitchConnection aJSwitch) {
		// A null connection is still handed to the superclass, but no listeners are registered on
		// it.
		super.setJswitch(aJSwitch);
		
		if ( aJSwitch != null) {
			aJSwitch.addBridgeIntegrationListener( mBridgeIntegrationListener );
			aJSwitch.addLoginListener( mLoginListener );
		}
	}
	
	/**
	 * Request a list of bridge fields for a particular bridge type. User will being by selecting
	 * BridgeType manually then actual fields can be requested for that bridge type, this is not 
	 * part of general Bridge update sequence. 
	 * @param aBridgeType is the bridge type of the fields.
	 */
	public void requestBridgeFields(BridgeType aBridgeType) {
		// The flag stays set until cancelRegistration, registerBridgeFields, bridgeOn or a bridge
		// with a known type clears it.
		isRegisteringBridge = true;
		
		long id = jswitch.sendBridgeFieldsRequest( aBridgeType.getId() );
		// Stores the request's transaction id so bridgeFieldsReceived can tell which type the
		// reply belongs to.
		mBridgeTypeRegister.put( new Long(id), aBridgeType);			
	}
	
	/**
	 * Get a bridge based on the unique ID value for it.
	 * Returns a Bridge object based on the unique 64 bit Id register given to it upon registration.
	 */
	@Override
	public Bridge getBridge(long aBridgeId) {
		return (mBridgeCollection != null) ? mBridgeCollection.get(aBridgeId) : null;
	}
	
	
	/**
	 * Return an array of all bridges currently subscribed to.
	 */
	public Bridge[] getSubscribedBridges() {
		// The result is never null. When there is no collection, or toArray gives null, an empty
		// array is returned.
		Bridge[] arrResult = (Bridge[])null;
		
		if ( mBridgeCollection != null) {
			arrResult = mBridgeCollection.toArray();
		}
		
		if (arrResult == null) {
			arrResult = new Bridge[0];
		}
		
		return arrResult;
	}
	
	
	/**
	 * Enable or disable the bridge specified by aBridgeId.
	 * Enabled bridges will be online and able to send and receive. Disabled bridges will be offline.
	 */
	public void setBridgeEnabled(long aBridgeId, boolean aState) {
		Bridge bridge = getBridge(aBridgeId);
		if ( bridge == null) {
			Log.w( TAG, "setBridgeEnabled - Failed to find bridge for id:" + aBridgeId );
			return;
		}
		OnlineStatus oldtStatus;
		if (aState) {
			// The target status is read after turnBridgeOn and before setStatus. An offline bridge
			// becomes CONNECTING and any other becomes ONLINE.
			turnBridgeOn(bridge);
			oldtStatus = bridge.isOffline() ? STATUS_CONNECTING : STATUS_ONLINE;
		} else {
			turnBridgeOff(bridge);				
			oldtStatus = STATUS_OFFLINE;
		}
		
		if ( oldtStatus.equals(bridge.getStatus()) == false) {
			bridge.setStatus(oldtStatus);
			mBridgeCollection.update (bridge);
		
			notifyObserversBridgeUpdated(bridge);
		}
	}
	
	/**
	 * Turns on presence of the bridge on and offline depending on its enabled state.
	 * Takes the bridge we want turned on.
	 */	 
	private void turnBridgeOn(Bridge aBridge) { 

		if ( aBridge != null) {
			long bridgeId = aBridge.getId();
			
			// An offline bridge is enabled, and one already connected just gets its presence set
			// to ONLINE.
			if ( aBridge.isOffline()) {
				// Send bridge enable if new Bridge
				jswitch.sendBridgeEnabled(bridgeId);
			} else {
				jswitch.sendBridgePresence(bridgeId, STATUS_ONLINE);
			}
		}

	}
	 
	/**
	 * Turns off presence on the bridge by setting presence to offline
	 */
	private void turnBridgeOff(Bridge aBridge) { 
		// An offline bridge sends nothing.
		if ((aBridge != null) && (aBridge.isOffline() == false)) {
			jswitch.sendBridgeDisabled( aBridge.getId());
		}			
	}
	
	/**
	 * Set the online status (presence) for the given bridge Id to the given value
	 */
	public void setOnlineStatus(long aBridgeId,	OnlineStatus aStatus) {
		// The presence is sent even for an id with no stored bridge. A null status sends nothing.
		if (aStatus != null) {
			jswitch.sendBridgePresence(aBridgeId, aStatus);
			
			Bridge bridge = getBridge(aBridgeId);
			if ( bridge != null) {
				if ( aStatus.equals(bridge.getStatus()) == false) {
					bridge.setStatus(aStatus);
					mBridgeCollection.update (bridge);
				
					notifyObserversBridgeUpdated(bridge);
				}
			}
		}		
	}


	
	
	/**
	 * Set a new nickname and status message for this bridge.
	 */
	public void setIdentity( long aBridgeId, String aName, String aStatus) {
		// Only two empty strings are rejected. A null value, or one empty value, still goes to the
		// server.
		if ( "".equals(aName) && "".equals(aStatus)) {
			// NB: WE can only set both or neither. This has to be checked.
			Log.w( TAG, "Tried to set nickname and status with null data. This would have resulted in bridge unregister!");
			return;
		}
		
		jswitch.sendBridgeIdentity(aBridgeId, aName, aStatus);
		Bridge bridge = getBridge(aBridgeId);
		if ( bridge != null) {
			String oldValue;
			boolean isBridgeUpdated = false;
			
			// The nickname is replaced when aName is not null and differs from the stored one.
			oldValue = bridge.getNickname();
			isBridgeUpdated = (aName != null) && (aName.equals(oldValue) == false);
			
			if (isBridgeUpdated) {
				bridge.setNickname(aName);
			}
			
			oldValue = bridge.getStatusMessage();
			// Once the nickname changed, the status message is overwritten too, even with the same
			// or a null value.
			isBridgeUpdated = isBridgeUpdated || ((aStatus != null) && (aStatus.equals(oldValue) == false));
			
			if (isBridgeUpdated) {
				bridge.setStatusMessage(aStatus);
			}
			
			if (isBridgeUpdated) {
				mBridgeCollection.update(bridge);
				
				notifyObserversBridgeUpdated(bridge);
			}
		}		
	}
	
	
	/**
	 * Cancel the bridge registration set off by send register bridge.
	 */
	public void cancelRegistration() {
		jswitch.sendBridgeRegisterAbort();
		
		isRegisteringBridge = false;
	}
	
	/**
	 * Register the bridge associated with a bridge type by sending the fields' values
	 * (empty where not set) to the server.
	 */
	@SuppressWarnings("unchecked")
	public void registerBridgeFields( BridgeType aBridgeType, Vector aFields) {
		
		Hashtable registrationInfo = new Hashtable();
		
		for (int i = 0; i < aFields.size(); i++) {
			
			BridgeField field = (BridgeField) aFields.elementAt(i);
			
			// Hashtable refuses null values, so unset defaults are sent as empty strings. A
			// repeated server field name keeps the later value.
			String value = field.getFieldDefaultValue();
			value = (value != null) ? value : "";
			registrationInfo.put(field.getServerFieldName(), value);
		}
		
		
		jswitch.sendBridgeFieldsRegister(registrationInfo, aBridgeType.getId() );	
		
		isRegisteringBridge = false;
	}

	/**
	 * Clears bridges when the session is gone.
	 */
	@Override
	void signedOut(boolean aSessionAlive) {
		// While the session is alive the bridges are kept.
		if (!aSessionAlive) {
			clearAllBridges();
		}
	}

	/**
	 * Removes all locally stored bridges and notifies listeners.
	 */
	private void clearAllBridges() {		

		if ( mBridgeCollection != null) {
			mBridgeCollection.clear();
		}
		
		// Listeners are notified even when no collection is set.
		notifyListenersAllBridgesRemoved();
	}
	
	/**
	 * Releases all references to memory-heavy object in case of low memory.
	 */
	@Override
	void handleOutOfMemory() {
		
	}
	
	public BridgeType[] getAvailableBridgeTypes() {
		// Unlike getSubscribedBridges, this returns null when no type collection is set.
		return mBridgeTypeCollection != null ? mBridgeTypeCollection.toArray() : null;
	}
	
	
	public BridgeType getSupportedBridgeType(int aBridgeTypeId) {
		return mBridgeTypeCollection != null ? mBridgeTypeCollection.get( aBridgeTypeId) : null;
	}

	public boolean isRegisteringBridge() {
		return isRegisteringBridge;
	}
	
	/**
	 * Both collections start null. Until this is called, lookups return null and bridges arriving
	 * meanwhile wait in the queue.
	 */
	public void setBridgeCollection(BridgeCollection aBridgeCollection, BridgeTypeCollection aBridgeTypeCollection) {
		mBridgeCollection = aBridgeCollection;
		mBridgeTypeCollection = aBridgeTypeCollection;
	}

	public void setControllers( ContactListControllerBase aContactListController) {
		mContactListController = aContactListController;
	}
	
	public boolean checkFacebookAuthorisationKey( String aUrl) {
		// The key is null before facebookKeyReceived and after sign-out, a failed or ghosted
		// logon, or a new session that is not rejoined.
		return jswitch.checkFacebookAuthorisationKey( aUrl, mFacebookKey);
	}
	
	public boolean sendFacebookAuthorisationKey() {
		return jswitch.sendFacebookAuthorisationKey(mFacebookKey);
	}

	public String getFacebookKey() {
		return mFacebookKey;
	}

}
