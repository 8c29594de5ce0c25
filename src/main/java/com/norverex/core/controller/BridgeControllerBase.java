/*
 * Keeps the client's bridges and supported bridge types in step with the server connection, and
 * passes changes on to BridgeListener listeners and to per-bridge BridgeObserver observers.
 * Outgoing requests (enable, disable, presence, identity, field registration and delete) go out
 * through jswitch. Where a local Bridge changes, it is written back with mBridgeCollection.update
 * before observers are told. Server events arrive through two inner listeners that setJswitch
 * attaches to the connection. A bridge whose type is not yet known is parked until the
 * supported-type list arrives. Extended info per bridge id (nickname, status message and presence)
 * is applied when bridges arrive or are turned on.
 */
package com.norverex.core.controller;

import com.norverex.core.Log;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.constants.OnlineConstants.OnlineStatus;
import com.norverex.core.controller.ControllerListenerManager.ListenerAction;
import com.norverex.core.controller.ObserversManager.ObserverAction;
import com.norverex.core.integration.BridgeIntegrationListener;
import com.norverex.core.integration.LoginListener;
import com.norverex.core.integration.jswitch.BridgeProvider;
import com.norverex.core.integration.jswitch.JSwitchConnection;
import com.norverex.core.model.bridge.Bridge;
import com.norverex.core.model.bridge.BridgeCollection;
import com.norverex.core.model.bridge.BridgeField;
import com.norverex.core.model.bridge.BridgeObserver;
import com.norverex.core.model.bridge.BridgeType;
import com.norverex.core.model.bridge.BridgeTypeCollection;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import static com.norverex.core.constants.OnlineConstants.STATUS_CONNECTING;
import static com.norverex.core.constants.OnlineConstants.STATUS_OFFLINE;
import static com.norverex.core.constants.OnlineConstants.STATUS_ONLINE;

public class BridgeControllerBase extends NorverexController implements BridgeProvider {

    private static final String TAG = "BridgeController";

    /**
     * Set true by requestBridgeFields. Cleared by registerBridgeFields, cancelRegistration and
     * bridgeOn, and by bridgeReceived when the bridge's type is known.
     */
    private boolean isRegisteringBridge;

    /**
     * Holds per-bridge values from the server or from setBridgeEnabled, keyed by bridge id as a
     * Long. Any field may be null, and readers skip null fields and fall back to their own
     * defaults.
     */
    class ExtendedBridgeInformation {

        String mNickname = null;
        String mStatusMessage = null;
        OnlineStatus mOnlineStatus = null;

        public ExtendedBridgeInformation(String aNickname, String aStatusMessage, OnlineStatus aOnlineStatus) {
            mNickname = aNickname;
            mStatusMessage = aStatusMessage;
            mOnlineStatus = aOnlineStatus;
        }

        public String getNickname() { return mNickname; }
        public String getStatusMessage() {return mStatusMessage; }
        public OnlineStatus getOnlineStatus() { return mOnlineStatus; }

        public void setNickname(String aNick) { mNickname = aNick; }
        public void setStatusMessage(String aStatusMessage) { mStatusMessage = aStatusMessage; }
        public void setOnlineStatus(OnlineStatus aState) { mOnlineStatus = aState; }
    }

    /**
     * Set through setControllers and used to drop a bridge's contacts when the server removes it
     * or turns it off; if it is unset, an error is logged instead.
     */
    private ContactListControllerBase mContactListController;

    // Bridge type requests
    // Hashtable<Long cmdId, BridgeType type>
    private Hashtable mBridgeTypeRegister = new Hashtable();

    // Extended bridge information.
    private Hashtable mExtendedBridgeInformation = new Hashtable();

    //Listeners
    private ControllerListenerManager mControllerListeners = new ControllerListenerManager ();

    // Collections and caching
    private BridgeCollection mBridgeCollection = null;
    /**
     * Also serves as the lock while listOfSupportedBridgesReceived rewrites the types. While it is
     * null, type lookups give null and every incoming bridge stays parked.
     */
    private BridgeTypeCollection mBridgeTypeCollection = null;

    private ObserversManager mBridgeObservers = new ObserversManager();
    /**
     * Set by facebookKeyReceived, and reset to null on a failed logon, on ghosting, on sign-out,
     * and on a new session without contacts.
     */
    private String mFacebookKey = null;

    /**
     * One instance of each listener per controller, so setJswitch registers the same objects on
     * every connection it is given.
     */
    private PrivateIntegrationListener mBridgeIntegrationListener = new PrivateIntegrationListener();
    private PrivateLoginListener mLoginListener = new PrivateLoginListener();

    public void addBridgeListener (BridgeListener aListener) {
        mControllerListeners.addControllerListener(aListener);
    }

    public void removeBridgeListener (BridgeListener aListener) {
        mControllerListeners.removeControllerListener(aListener);
    }

    /**
     * Each notify helper wraps a single BridgeListener callback in a ListenerAction whose
     * performAction returns true, and hands it to mControllerListeners.performListenerAction.
     */
    private void notifyListenersAllBridgesRemoved() {
        ListenerAction action = new ListenerAction() {

            public boolean performAction(Object aListener) {
                ((BridgeListener) aListener).allBridgesRemoved();
                return true;
            }
        };
        mControllerListeners.performListenerAction(action);
    }

    private void notifyListenersBridgeRemoved(final long aBridgeId) {
        ListenerAction action = new ListenerAction() {

            public boolean performAction(Object aListener) {
                ((BridgeListener) aListener).bridgeRemoved(aBridgeId);
                return true;
            }
        };
        mControllerListeners.performListenerAction(action);
    }

    private void notifyListenersBridgeToggled(final Bridge aBridge,final boolean aState) {
        ListenerAction action = new ListenerAction() {

            public boolean performAction(Object aListener) {
                ((BridgeListener) aListener).bridgeToggled(aBridge, aState);
                return true;
            }
        };
        mControllerListeners.performListenerAction(action);
    }

    private void notifyListenersBridgeReceived(final Bridge aBridge) {
        ListenerAction action = new ListenerAction() {

            public boolean performAction(Object aListener) {
                ((BridgeListener) aListener).bridgeReceived(aBridge);
                return true;
            }
        };
        mControllerListeners.performListenerAction(action);
    }

    /**
     * aType is null when the fields reply carried a command id that has no entry in
     * mBridgeTypeRegister.
     */
    private void notifyListenersBridgeFieldsReceived(final BridgeType aType, final Vector aFields) {
        ListenerAction action = new ListenerAction() {

            public boolean performAction(Object aListener) {
                ((BridgeListener) aListener).bridgeFieldsRecieved(aType, aFields);
                return true;
            }
        };
        mControllerListeners.performListenerAction(action);
    }

    /**
     * Observers are filed under the bridge id boxed as a Long, which compares by value. A null
     * observer or a negative id is ignored.
     */
    public void addBridgeObserver(long aBridgeId, BridgeObserver aObserver) {

        if (aObserver != null && aBridgeId >= 0) {

            Long bridgeId = new Long(aBridgeId);
            mBridgeObservers.addObserver(bridgeId, aObserver);
        }
    }

    /**
     * Uses the same rule as addBridgeObserver: a null observer or a negative id does nothing.
     */
    public void removeBridgeObserver(long aBridgeId, BridgeObserver aObserver) {

        if (aObserver != null && aBridgeId >= 0) {

            Long bridgeId = new Long(aBridgeId);
            mBridgeObservers.removeObserver(bridgeId, aObserver);
        }
    }

    public void removeBridgeObserver(BridgeObserver aObserver) {
        if (aObserver != null) {
            mBridgeObservers.removeObserver(aObserver);
        }
    }

    /**
     * Bridges with a negative id are skipped, matching the rule in addBridgeObserver, since no
     * observer can be filed under such an id.
     */
    private void notifyObserversBridgeUpdated(final Bridge aBridge) {
        if (aBridge != null && aBridge.getId() >= 0) {

            ObserverAction action = new ObserverAction() {

                public boolean performAction(Object aObserver) {
                    ((BridgeObserver) aObserver).bridgeUpdate(aBridge);
                    return true;
                }

            };
            Long bridgeId = new Long(aBridge.getId());

            mBridgeObservers.performObserverAction(bridgeId, action);
        }
    }

    /**
     * Marks the bridge for deletion and drops its extended info before asking the server to delete
     * it. The bridge stays in mBridgeCollection until the server's bridgeRemoved event arrives.
     */
    public void unregisterBridge(Bridge bridge) {
        if (bridge != null) {
            bridge.setMarkDelete(true);
            Long key = new Long(bridge.getId());
            mExtendedBridgeInformation.remove(key);
            jswitch.sendDeleteBridge(bridge.getId());
        }
    }

    /**
     * The base class stores the connection first. A null connection is stored but gets no
     * listeners.
     */
    public void setJswitch(JSwitchConnection jswitch) {
        super.setJswitch(jswitch);
        if (jswitch != null) {
            jswitch.addBridgeIntegrationListener(mBridgeIntegrationListener);
            jswitch.addLoginListener(mLoginListener);
        }
    }

    /**
     * The command id returned by the send is the key under which bridgeFieldsReceived later finds
     * this type.
     */
    public void requestBridgeFields(BridgeType bridgeType) {
        isRegisteringBridge = true;
        long cmdId = jswitch.sendBridgeFieldsRequest(bridgeType.getId());
        mBridgeTypeRegister.put(new Long(cmdId), bridgeType);
    }

    /**
     * Gives null when no collection has been set.
     */
    public Bridge getBridge(long bridgeId) {
        return mBridgeCollection != null ? mBridgeCollection.get(bridgeId) : null;
    }

    /**
     * Replaces null with an empty array, so callers can loop without a check.
     */
    public Bridge[] getSubscribedBridges() {
        Bridge[] bridgesArray = null;

        if (mBridgeCollection != null) {
            bridgesArray = mBridgeCollection.toArray();
        }

        if (bridgesArray == null) {
            bridgesArray = new Bridge[0];
        }

        return bridgesArray;
    }

    /**
     * Passes no presence, so turnBridgeOn falls back to the stored extended status.
     */
    public void setBridgeEnabled(long bridgeId, boolean isEnabled) {
        setBridgeEnabled(bridgeId, isEnabled, null);
    }

    /**
     * Example: enabling a disabled bridge with presence P sets its status to CONNECTING, sends P's
     * server value, stores P as the bridge's online status, and then updates storage and
     * observers.
     */
    public void setBridgeEnabled(long bridgeId, boolean isEnabled, OnlineStatus presense) {

        Bridge bridge = getBridge(bridgeId);
        if (bridge == null) {
            Log.w(TAG, "setBridgeEnabled - Failed to find bridge for id:" + bridgeId);
            return;
        }

        // A request for the state the bridge is already in returns early with a warning: nothing
        // is sent, stored or observed.
        if (isEnabled) {
            if (bridge.isEnabled()) {
                Log.w(TAG,"Bridge already enabled!");
                return;
            }
            bridge.setStatus(STATUS_CONNECTING);
            turnBridgeOn(bridge,presense);

        } else {
            if (!bridge.isEnabled()) {
                Log.w(TAG,"Bridge already disabled!");
                return;
            }
            turnBridgeOff(bridge);
        }
        // Only an explicit presence given on enable is remembered. It overwrites the stored online
        // status but keeps the stored nickname and message, so a later turnBridgeOn(bridge, null)
        // reuses it.
        if(presense!=null && isEnabled){
            Long bridgeIdObj = new Long(bridgeId);
            ExtendedBridgeInformation bi = (ExtendedBridgeInformation) mExtendedBridgeInformation.get(bridgeIdObj);
            if(bi==null){
                bi = new ExtendedBridgeInformation(null,null,presense);
            }else{
                bi.setOnlineStatus(presense);
            }
            mExtendedBridgeInformation.put(bridgeIdObj, bi);
        }
        mBridgeCollection.update(bridge);
        notifyObserversBridgeUpdated(bridge);
    }

    /**
     * An explicit status wins. Otherwise the stored extended status is used, and if there is none
     * the value sent is 0. Gives true for any non-null bridge, but no caller reads the result.
     */
    private boolean turnBridgeOn(Bridge bridge,OnlineStatus onlineStatus) {
        boolean result = false;
        if (bridge != null) {
            result = true;
            long bridgeId = bridge.getId();
            int serverStatus = 0;
            if(onlineStatus==null){
                ExtendedBridgeInformation bi = (ExtendedBridgeInformation) mExtendedBridgeInformation.get(new Long(bridgeId));
                if(bi!=null){
                    OnlineStatus bridgeStatus = bi.getOnlineStatus();
                    if(bridgeStatus != null){
                        serverStatus = bridgeStatus.getServerValue();
                    }
                }
            }else{
                serverStatus = onlineStatus.getServerValue();
            }
            bridge.setEnabled(true);
            jswitch.sendBridgeEnabled(bridgeId,serverStatus);
        }
        return result;
    }

    /**
     * Nothing is sent for a bridge that is already offline. The status itself is left alone;
     * bridgeOff sets OFFLINE once the server reports it.
     */
    private void turnBridgeOff(Bridge bridge) {
        if (bridge != null && !bridge.isOffline()) {
            bridge.setEnabled(false);
            jswitch.sendBridgeDisabled(bridge.getId());
        }
    }

    /**
     * A null status is ignored without a log. A presence is sent only for an enabled bridge whose
     * current status differs, and the local status is set after the send. A status equal to the
     * current one does nothing.
     */
    public void setOnlineStatus(long bridgeID, OnlineStatus status) {

        if (status != null) {
            Bridge bridge = getBridge(bridgeID);
            if (bridge != null && bridge.isEnabled()) {
                if (bridge != null && !status.equals(bridge.getStatus())) {
                    jswitch.sendBridgePresence(bridgeID, bridge.getNickname(), bridge.getStatusMessage(), status);
                    bridge.setStatus(status);
                    mBridgeCollection.update(bridge);
                    notifyObserversBridgeUpdated(bridge);
                }
            } else {
                Log.w(TAG, "Bridge is not enabled, you can't send a presence update!!!");
            }
        }
    }

    /**
     * Sends the bridge's current status along with the new identity, then updates the local copy.
     * An unknown id is ignored without a log.
     */
    public void setIdentity(long bridgeId, String nickname, String statusMessage) {
        Bridge bridge = getBridge(bridgeId);
        if (bridge != null) {
            jswitch.sendBridgeIdentity(bridgeId, nickname, statusMessage, bridge.getStatus());
            bridge.setNickname(nickname);
            bridge.setStatusMessage(statusMessage);
            mBridgeCollection.update(bridge);
            notifyObserversBridgeUpdated(bridge);
        }
    }

    public void cancelRegistration() {
        jswitch.sendBridgeRegisterAbort();
        isRegisteringBridge = false;
    }

    /**
     * Maps each field's server name to its default value, with null turned into "" because
     * Hashtable rejects null values. When two fields share a server name, the later field's value
     * is kept.
     */
    public void registerBridgeFields(BridgeType aBridgeType, Vector aBridgeFields) {

        Hashtable params = new Hashtable();

        for (int i = 0; i < aBridgeFields.size(); i++) {
            BridgeField field = (BridgeField) aBridgeFields.elementAt(i);
            String fValue = field.getFieldDefaultValue();
            if (fValue == null) {
                fValue = "";
            }
            params.put(field.getServerFieldName(), fValue);
        }

        jswitch.sendBridgeFieldsRegister(params, aBridgeType.getId());
        isRegisteringBridge = false;
    }

    /**
     * Only a sign-out that ends the session clears the bridges.
     */
    void signedOut(boolean sessionAlive) {
        if (!sessionAlive) {
            clearAllBridges();
        }
    }

    /**
     * Listeners get allBridgesRemoved even when no collection has been set.
     */
    private void clearAllBridges() {
        if (mBridgeCollection != null) {
            mBridgeCollection.clear();
        }

        notifyListenersAllBridgesRemoved();
    }

    void handleOutOfMemory() { }

    /**
     * Gives null rather than an empty array when no type collection is set, unlike
     * getSubscribedBridges.
     */
    public BridgeType[] getAvailableBridgeTypes() {
        return mBridgeTypeCollection != null ? mBridgeTypeCollection.toArray() : null;
    }

    public BridgeType getSupportedBridgeType(int aBridgeTypeId) {
        return mBridgeTypeCollection != null ? mBridgeTypeCollection.get(aBridgeTypeId) : null;
    }

    public boolean isRegisteringBridge() {
        return isRegisteringBridge;
    }

    /**
     * Receives server events. Bridges that arrive before their type is known wait in
     * bridgesToBeProcessed until listOfSupportedBridgesReceived stores them.
     */
    private class PrivateIntegrationListener implements BridgeIntegrationListener {

        private Vector bridgesToBeProcessed = new Vector();

        /**
         * remove both looks up the request and drops it, so a second reply with the same id gets a
         * null type.
         */
        public void bridgeFieldsReceived(long aCmdId, Vector aFields) {
            BridgeType bridge = (BridgeType) mBridgeTypeRegister.remove(new Long(aCmdId));
            notifyListenersBridgeFieldsReceived(bridge,aFields);
        }

        private void removeBridgeContacts(long aBridgeId) {
            if (mContactListController == null) {
                Log.e(TAG, "Contact list controller was never set!");
            } else {
                mContactListController.removeBridgeContacts(aBridgeId);
            }
        }

        /**
         * Contacts are removed first, then the bridge, then listeners are told. This also works
         * when no collection is set.
         */
        public void bridgeRemoved(long aBridgeId) {
            removeBridgeContacts(aBridgeId);
            if(mBridgeCollection!=null){
                mBridgeCollection.remove(aBridgeId);
            }
            notifyListenersBridgeRemoved(aBridgeId);
        }

        public void bridgeOff(long aBridgeId, String aLastErrorMessage) {

            Bridge bridge = getBridge(aBridgeId);
            if (bridge != null) {

                removeBridgeContacts(aBridgeId);

                // A non-null new message that differs from the current one flags an update.
                String currentErrorMessage = bridge.getErrorMessage();
                boolean updateBridge = aLastErrorMessage != null ? !aLastErrorMessage.equals(currentErrorMessage) : false;
                if (updateBridge) {
                    bridge.setErrorMessage(aLastErrorMessage);
                }

                // Example: a bridge that is already OFFLINE and gets the same or a null error
                // message causes no update, so repeated off events stay silent.
                OnlineStatus currStatus = STATUS_OFFLINE;
                if (!currStatus.equals(bridge.getStatus())) {
                    bridge.setStatus(currStatus);
                    updateBridge = true;
                }

                if (updateBridge) {
                    mBridgeCollection.update(bridge);
                    notifyObserversBridgeUpdated(bridge);
                    notifyListenersBridgeToggled(bridge,false);
                }
            } else {
                Log.e(TAG, "bridgeOff - Failed to find bridge for id:" + aBridgeId);
            }
        }

        /**
         * Only listeners are told; the status is changed elsewhere. The registration flag is
         * cleared even when the id is unknown.
         */
        public void bridgeOn(long aBridgeId) {
            Bridge bridge = getBridge(aBridgeId);
            if(bridge!=null){
                notifyListenersBridgeToggled(bridge,true);
            }else{
                Log.e(TAG, "bridgeOn - Failed to find a bridge for id:" + aBridgeId);
            }
            isRegisteringBridge = false;
        }

        /**
         * A known bridge is merged; it is stored and sent to observers when merge or the status
         * changes it. A new bridge is added and announced to listeners.
         */
        private void storeBridge(Bridge aBridge) {
            if (aBridge == null) {
                Log.e(TAG, "storeBridge - One of the parameters is invalid.");
                return;
            }

            boolean updateBridge = false;
            boolean updateInStorage = false;
            Bridge localBridge = mBridgeCollection.get(aBridge.getId());
            if (localBridge != null) {
                updateBridge = true;
                updateInStorage = localBridge.merge(aBridge);
                // From here on the stored instance is used, so the collection keeps one object per
                // id and any merged changes land on it.
                aBridge = localBridge;
            }

            // An enabled bridge that is not online is re-enabled on the server with the remembered
            // presence. Example: enabled with status OFFLINE: an enable is sent and the status
            // becomes CONNECTING; with any other non-online status it becomes ONLINE.
            if (aBridge.isEnabled() && !aBridge.isOnline()) {
                turnBridgeOn(aBridge, null);

                OnlineStatus status = aBridge.isOffline() ? STATUS_CONNECTING : STATUS_ONLINE;
                aBridge.setStatus(status);
                updateInStorage = true;
            }

            // A new bridge is put and announced to listeners. A known bridge is stored and sent to
            // observers only when the merge or the status step changed it.
            if (!updateBridge) {
                mBridgeCollection.put(aBridge);
                notifyListenersBridgeReceived(aBridge);
            } else if (updateInStorage){
                mBridgeCollection.update(aBridge);
                notifyObserversBridgeUpdated(aBridge);
            }
        }

        /**
         * A non-null stored nickname or status message replaces the received value. A bridge whose
         * type is unknown is parked, and the registration flag stays set.
         */
        public void bridgeReceived(Bridge aBridge) {

            if (aBridge != null) {

                BridgeType bridgeType = null;
                if (mBridgeTypeCollection != null) {
                    bridgeType = mBridgeTypeCollection.get(aBridge.getBridgeTypeId());
                }

                ExtendedBridgeInformation bi = (ExtendedBridgeInformation) mExtendedBridgeInformation.get(new Long(aBridge.getId()));
                if (bi != null) {
                    if (bi.getNickname() != null)
                        aBridge.setNickname(bi.getNickname());
                    if (bi.getStatusMessage() != null)
                        aBridge.setStatusMessage(bi.getStatusMessage());
                }

                if (bridgeType == null) {
                    bridgesToBeProcessed.addElement(aBridge);
                } else {
                    isRegisteringBridge = false;

                    storeBridge(aBridge);
                }
            }
        }

        /**
         * Needs a non-empty table and a type collection; otherwise nothing changes and parked
         * bridges keep waiting.
         */
        public void listOfSupportedBridgesReceived(Hashtable aSupportedBridges) {

            if (aSupportedBridges != null && mBridgeTypeCollection != null && !aSupportedBridges.isEmpty()) {

                synchronized (mBridgeTypeCollection) {

                    Enumeration supportedBridgesEnum = aSupportedBridges.elements();
                    // Each received type replaces any local type with the same id. A
                    // non-BridgeType element stops the loop, and the types already put are kept.
                    try {
                        while (supportedBridgesEnum.hasMoreElements()) {
                            BridgeType bridgeType = (BridgeType) supportedBridgesEnum.nextElement();
                            int bridgeTypeId = bridgeType.getId();
                            BridgeType localType = mBridgeTypeCollection.get(bridgeTypeId);
                            if (localType != null) {
                                mBridgeTypeCollection.remove(bridgeTypeId);
                            }
                            mBridgeTypeCollection.put(bridgeType);
                        }
                    } catch (ClassCastException e) {
                        Log.e(TAG, "listOfSupportedBridgesReceived", e);
                    }
                }

                synchronized (bridgesToBeProcessed) {
                    // Walks backwards so that removeElementAt(i) does not shift elements not yet
                    // visited. Bridges whose type is still missing stay parked for the next list.
                    for (int i = (bridgesToBeProcessed.size() - 1); i >= 0; i--) {
                        Bridge bridge = (Bridge) bridgesToBeProcessed.elementAt(i);

                        BridgeType bridgeType = mBridgeTypeCollection.get(bridge.getBridgeTypeId());
                        if (bridgeType == null) {
                            Log.e(TAG, "listOfSupportedBridgesReceived - Not bridge type stored for the bridge:" + bridge.toString());
                        } else {
                            bridgesToBeProcessed.removeElementAt(i);
                            storeBridge(bridge);
                        }
                    }
                }
            }
        }

        public void facebookKeyReceived(String key) {
            mFacebookKey = key;
        }

        public void bridgeContactsReceived(long mBridgeId) {

            Bridge bridge = getBridge(mBridgeId);
            if (bridge != null) {


                // Example: a CONNECTING bridge takes the stored online status S, or ONLINE if
                // there is no info or S is null.
                if (STATUS_CONNECTING.equals(bridge.getStatus())) {
                    ExtendedBridgeInformation bi = (ExtendedBridgeInformation) mExtendedBridgeInformation.get(new Long(mBridgeId));
                    OnlineStatus os =  STATUS_ONLINE;
                    if (bi != null) {
                        os = bi.getOnlineStatus();
                        if (os == null)
                            os = STATUS_ONLINE;
                    }
                    bridge.setStatus(os);
                }

                // An OFFLINE bridge is not stored or sent to observers; the event is only logged.
                if (!STATUS_OFFLINE.equals(bridge.getStatus())) {
                    mBridgeCollection.update(bridge);
                    notifyObserversBridgeUpdated(bridge);
                } else {
                    Log.e(TAG, "Bridge " + mBridgeId + " got contact but is OFFLINE.");
                }

                // If the stored status was itself CONNECTING, it is turned into ONLINE here, after
                // observers were told and without another storage update.
                if (STATUS_CONNECTING.equals(bridge.getStatus())) {
                    bridge.setStatus(STATUS_ONLINE);
                }
            } else {
                Log.w(TAG, "bridgeContactsReceived(...): Bridge ID '" + mBridgeId + "' not valid.");
            }
        }

        /**
         * Replaces any earlier info for the id completely. aOnline is mapped through
         * OnlineConstants.get.
         */
        public void bridgeExtendedInformationRecieved(long aBridgeID, String aNickName, String aStatusMessage, int aOnline) {

            ExtendedBridgeInformation bridgeInfo = new ExtendedBridgeInformation(aNickName, aStatusMessage, OnlineConstants.get(aOnline));
            mExtendedBridgeInformation.put(new Long(aBridgeID), bridgeInfo);
        }
    }

    /**
     * Either collection may be replaced at any time; nothing held in the old ones is carried over.
     */
    public void setBridgeCollection(BridgeCollection aCollection, BridgeTypeCollection aTypeCollection) {
        mBridgeCollection = aCollection;
        mBridgeTypeCollection = aTypeCollection;
    }

    public void setControllers(ContactListControllerBase aContactListController) {

        mContactListController = aContactListController;
    }

    private class PrivateLoginListener implements LoginListener {

        /**
         * Marks every bridge that is not offline as OFFLINE locally and informs observers, sending
         * nothing to the server. If no collection is set, the array is empty.
         */
        public void logonConnectionLost() {
            Bridge[] allBridges = getSubscribedBridges();
            for (int i = 0; i < allBridges.length; i++) {
                Bridge bridge = allBridges[i];
                if (!STATUS_OFFLINE.equals(bridge.getStatus())) {
                    bridge.setStatus(STATUS_OFFLINE);
                    mBridgeCollection.update(bridge);
                    notifyObserversBridgeUpdated(bridge);
                }
            }
        }

        public void logonFailed(String message) {
            mFacebookKey = null;
        }

        public void logonGhosted() {
            mFacebookKey = null;
        }

        /**
         * A new session that has contacts keeps both the bridges and the key.
         */
        public void logonNewSession(boolean hasContacts) {
            if (!hasContacts) {
                clearAllBridges();
                mFacebookKey = null;
            }
        }

        public void logonNewVersion(String desc, String url, String message, boolean isOptional) {

        }

        public void logonSignedOut() {
            mFacebookKey = null;
        }

        public void logonSuccess(OnlineStatus onlineStatus) {

        }
    }

    /**
     * The check is delegated to the connection together with the stored key, which may be null.
     */
    public boolean checkFacebookAuthorisationKey(String key) {
        return jswitch.checkFacebookAuthorisationKey(key, mFacebookKey);
    }

    public boolean sendFacebookAuthorisationKey() {
        return jswitch.sendFacebookAuthorisationKey(mFacebookKey);
    }

    public String getFacebookKey() {
        return mFacebookKey;
    }
}
