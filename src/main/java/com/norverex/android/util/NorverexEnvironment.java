/*
 * Builds and holds one process-wide environment that creates the app's runtime objects and
 * connects them to one another: the data collections, the message store, the server connection and
 * the controller singletons. `initialise` reads saved session keys from `NorverexSettings` and
 * checks whether the session is still valid. If it is, the serialized collections are read back
 * from a private file; otherwise fresh collections are created. It then builds the
 * `JSwitchConnection` and duplex connector, and hands the shared objects to the controllers. When
 * the UI exits, `prepareToExit` either signs out with a timeout and saves the collections for a
 * later resume, or signs out fully and wipes the session keys. `destroy` releases everything, and
 * the expected order is `createInstance`, then `initialise`, then `prepareToExit` or `destroy`.
 */
package com.norverex.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.norverex.android.R;
import com.norverex.android.integration.SocketServerConnector;
import com.norverex.android.location.AndroidCellIdLocator;
import com.norverex.android.notification.Notifier;
import com.norverex.android.security.SerializableSecurityManager;
import com.norverex.android.service.TinyPushService;
import com.norverex.android.storage.BitmapAvatarCacheHandler;
import com.norverex.android.storage.DBMessageCollectionFacade;
import com.norverex.android.storage.DBOpenHelper;
import com.norverex.android.storage.FileSystemAvatarCollection;
import com.norverex.android.storage.NorverexSettings;
import com.norverex.android.storage.SerializableBridgeCollection;
import com.norverex.android.storage.SerializableBridgeTypeCollection;
import com.norverex.android.storage.SerializableContactCollection;
import com.norverex.android.storage.SerializableGroupCollection;
import com.norverex.android.storage.SerializableGroupContactsCollection;
import com.norverex.core.Log;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.controller.AvatarController;
import com.norverex.core.controller.BridgeController;
import com.norverex.core.controller.ContactListController;
import com.norverex.core.controller.GroupController;
import com.norverex.core.controller.HttpProxyController;
import com.norverex.core.controller.MessageController;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.controller.MyLoginListener;
import com.norverex.core.integration.jswitch.JSwitchConnection;
import com.norverex.core.integration.jswitch.NorverexDuplexConnector;
import com.norverex.core.integration.jswitch.packet.PacketDataFactory;
import com.norverex.core.integration.jswitch.packet.PacketFactory;
import com.norverex.core.model.avatar.AvatarCollection;
import com.norverex.core.model.bridge.BridgeCollection;
import com.norverex.core.model.bridge.BridgeTypeCollection;
import com.norverex.core.model.contact.ContactCollection;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.group.GroupCollection;
import com.norverex.core.model.group.GroupContactsCollection;
import com.norverex.core.model.message.MessageCollectionFacade;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The fields of the single shared environment stay null until `initialise` fills them, and
 * `destroy` sets most of them back to null.
 */
public class NorverexEnvironment
{
    private static final String TAG = NorverexEnvironment.class.getSimpleName();
    
    /**
     * These exit codes are only stored by `setExitable` and returned by `getExitable`; nothing in
     * this class acts on them.
     */
    public static final int EXIT_DISABLE = 1;
    public static final int EXIT_ON_BACKGROUND = 2;
    public static final int EXIT_FORCE = 3;
    
    /**
     * A private app file that `saveState` writes and `restoreCollections` reads back; both must
     * handle the objects in exactly the same order.
     */
    private static final String PERSISTENCE_FILE_NAME = "collection.dat";
    
    /**
     * `createInstance` overwrites this reference unconditionally, while `destroyInstance` calls
     * `destroy` on the old instance before clearing it.
     */
    static NorverexEnvironment mInstance = null;
    
    /**
     * The connection is built late in `initialise`, after the duplex connector, and is closed and
     * nulled in `destroy`.
     */
    private JSwitchConnection mJswitch = null;
    private AvatarCollection mAvatarCollection = null;
    private BridgeCollection mBridgeCollection = null;
    private BridgeTypeCollection mBridgeTypeCollection = null;
    private GroupCollection mGroupCollection = null;
    private GroupContactsCollection mGroupContactsCollection = null;
    private ContactCollection mContactCollection = null;
    private MessageCollectionFacade mMessageStore = null;
    private DBOpenHelper mDBOpenHelper = null;
    private SerializableSecurityManager mSecurityManager = null;
    private AndroidCellIdLocator mLocatorService = null;
    private Notifier mNotifier = null;
    /**
     * Defaults to `EXIT_ON_BACKGROUND` until `setExitable` changes it.
     */
    private int mExitingTask = EXIT_ON_BACKGROUND;
    /**
     * When this is true and the account is online at exit, `prepareToExit` keeps the session
     * resumable instead of ending it.
     */
    private boolean mEnvironmentPersistent = true;
    private NorverexDuplexConnector mDuplexConnector = null;
    /**
     * This is set only when `initialise` resumes a saved session, and `prepareToExit` removes it
     * again.
     */
    private LoginListener mLoginListener = null;
    
    
    /**
     * Creates the single environment instance.
     */
    protected static NorverexEnvironment createInstance()
    {
        // The new instance has every collection and connection field null, so `initialise` must
        // run before it is used.
        mInstance = new NorverexEnvironment();
        
        return mInstance;
    }
    
    /**
     * Gets an instance to the environment for this application.
     * createInstance must have been called before.
     * 
     * @return An instance to the environment for this application
     */
    public static NorverexEnvironment getInstance()
    {
        // Returns null before `createInstance` or after `destroyInstance`.
        return mInstance;
    }
    
    /**
     * Destroys the instance of this class and any associated references.
     */
    protected static void destroyInstance()
    {
        if (mInstance != null)
        {
            mInstance.destroy();
        }
        
        // Cleared after `destroy` so that later `getInstance` calls return null rather than a
        // torn-down environment.
        mInstance = null;
    }
    
    
    /**
     * Initialises this environment.
     * 
     * @param aAppContext The Android application context.
     * @throws RuntimeException
     */
    protected void initialise(Context aAppContext)
        throws RuntimeException
    {
        // A null context cannot supply the package, resources or files needed below, so it is
        // rejected at once.
        if (aAppContext == null)
        {
            throw new IllegalArgumentException();
        }
        
        boolean bSessionRestored = false;
        String packageName = aAppContext.getPackageName();
        PackageManager pManager = aAppContext.getPackageManager();
        
        if ((packageName == null) || (pManager == null))
        {
            throw new IllegalArgumentException();
        }
        
        PackageInfo pckinfo = null;
        
        try
        {
            // The package info is needed later to build the version string sent with the
            // connection; a missing package is logged and reported as an
            // `IllegalArgumentException`.
            pckinfo = pManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "initialise", e);
            
            throw new IllegalArgumentException();
        }
        
        NorverexSettings settings = NorverexSettings.getInstance();
        // The defaults null, 0 and -1 are the same values `clearSessionData` writes, and they mean
        // that no saved session exists.
        String hostIP = settings.getString("sessision_host_name", null);
        int hostPort = settings.getInt("sessision_host_port", 0);
        long subscriberId = settings.getLong("subscriber_id", -1);
        int sequenceNumber = settings.getInt("sequence_number", -1);
        long sessionExpireTime = settings.getLong("sessision_save_time", -1);
        
        // The stored value is an absolute expiry time in milliseconds, written by `saveState` as
        // the save time plus the timeout. For example, a save at T with a one-hour timeout gives
        // T+3,600,000, and any start at or after that moment drops it to -1.
        if (sessionExpireTime != -1)
        {
            long currentTime = System.currentTimeMillis();
            if (currentTime >= sessionExpireTime)
            {
                // Invalidate the session.
                sessionExpireTime = -1;
                Log.d(TAG, "Session has expired.");
            }
        }
        
        Log.d(TAG, String.format("SubID=%d, SeqNmb=%d, ExpTime=%d", subscriberId, sequenceNumber, sessionExpireTime));
        
        // All three saved values must look valid for a resume. For example, subscriber 42,
        // sequence 0 and a future expiry give true, while a sequence of -1 or an expired time
        // gives false.
        bSessionRestored = ((subscriberId > 0) && (sequenceNumber >= 0) && (sessionExpireTime > 0));
        
        if (bSessionRestored)
        {
            // Even a valid-looking session falls back to a fresh start when the collection file
            // cannot be read back completely.
            bSessionRestored = restoreCollections(aAppContext);
        }
        
        // Each null check keeps a restored object and creates only what is missing; the bridge
        // collection is created before the contact collection because the contact collection is
        // built on top of it.
        if (mSecurityManager == null)
        {
            mSecurityManager = new SerializableSecurityManager();
        }
        
        if (mBridgeCollection == null)
        {
            mBridgeCollection = new SerializableBridgeCollection();
        }
        
        if (mBridgeTypeCollection == null)
        {
            mBridgeTypeCollection = new SerializableBridgeTypeCollection();
        }
        
        if (mContactCollection == null)
        {
            mContactCollection = new SerializableContactCollection(mBridgeCollection);
        }
        
        if (mGroupCollection == null)
        {
            mGroupCollection = new SerializableGroupCollection();
        }
        
        if (mGroupContactsCollection == null)
        {
            mGroupContactsCollection = new SerializableGroupContactsCollection();
        }
        
        // The message store is not part of the saved file; it is rebuilt on every start from the
        // writable database together with the contact and group collections, so it must come after
        // them.
        mDBOpenHelper = new DBOpenHelper(aAppContext);
        SQLiteDatabase database = mDBOpenHelper.getWritableDatabase();
        mMessageStore = new DBMessageCollectionFacade(aAppContext, database, mContactCollection, mGroupCollection);
        
        try
        {
            // If this throws, `mAvatarCollection` stays null and that null is still handed to the
            // avatar controller further down.
            mAvatarCollection = new FileSystemAvatarCollection(aAppContext);
        }
        catch (IOException e)
        {
            Log.w(TAG, "Couldn't create avatar collection.");
        }
        
        String[] serverArray = (String[]) null;
        // Server addresses come from one resource string separated by semicolons; for example
        // "a;b" gives the two entries "a" and "b", and a null string leaves the array null.
        String servers = aAppContext.getString(R.string.default_client_server);
        
        if (servers != null)
        {
            serverArray = servers.split(";");
        }
        
        // The connection passed here is whatever the field holds at this point. The connector is
        // linked to the newly built connection later through `setJswitch`.
        mDuplexConnector = new NorverexDuplexConnector(mJswitch, new SocketServerConnector());
        mDuplexConnector.setServerAddress(serverArray);
        
        // The server used by the saved session is preferred only when both a host and a positive
        // port were stored.
        if ((hostIP != null) && (hostPort > 0))
        {
            mDuplexConnector.setPreferredServer(hostIP, String.valueOf(hostPort));
        }   
        
        // Version code and version name are joined with a dot; for example code 12 and name "2.1"
        // give "12.2.1".
        String currentVersion = new StringBuilder(String.valueOf(pckinfo.versionCode))
                .append(".")
                .append(pckinfo.versionName)
                .toString();
        
        // A resumed session continues the saved packet sequence and subscriber id; otherwise the
        // session keys are wiped and a connection without a subscriber id is created.
        if (bSessionRestored)
        {
            mDuplexConnector.setPacketSequence(sequenceNumber);
            mJswitch = new JSwitchConnection(currentVersion, true, false, subscriberId);
        }
        else
        {
            clearSessionData(settings);
            mJswitch = new JSwitchConnection(currentVersion, true, false);
        }
        
        // `prepareToExit` starts the TinyPushService when the UI leaves with a saved session, so
        // on the next start a running push service is stopped before the app uses its own
        // connection.
        if (TinyPushService.isPackageEnabled(aAppContext))
        {
            mJswitch.setTinyPushEnabled(true);
            
            // Stop TinyPush if it is enabled and running
            if (TinyPushService.isEnabled(aAppContext) && TinyPushService.isStarted(aAppContext))
            {
                TinyPushService.stopTinyPushService(aAppContext);
            }
        }
        
        // One packet factory is shared by the connector and the connection so that both build
        // packets the same way.
        PacketFactory packetFactory = new PacketDataFactory();
        
        mDuplexConnector.setPacketFactory(packetFactory);
        // The connector and the connection each hold a reference to the other, which keeps the
        // two-way link in place.
        mJswitch.setConnector(mDuplexConnector);
        mDuplexConnector.setJswitch(mJswitch);
        
        mJswitch.setPacketFactory(packetFactory);
        mJswitch.setConnector(mDuplexConnector);
        mJswitch.setAppType("android");
        
        String operatorName = null;
        
        try
        {
            // Any failure while asking the telephony service, such as a null service, is caught
            // and logged, and the fallback to "unknown" below then applies.
            TelephonyManager telephonyManager = (TelephonyManager) aAppContext.getSystemService(Context.TELEPHONY_SERVICE);
            operatorName = telephonyManager.getNetworkOperatorName();
    
            // The network operator name is used first and the SIM operator name is the fallback;
            // for example an empty network name and a SIM name of "  X " end up as "X".
            if ((operatorName == null) || (operatorName.length() == 0))
            {
                operatorName = telephonyManager.getSimOperatorName();
            }
            
            if (operatorName != null)
            {
                operatorName = operatorName.trim();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Getting operator name error.", e);
        }
        
        
        if ((operatorName == null) || (operatorName.length() == 0))
        {
            operatorName = "unknown";
        }
        
        Log.d(TAG, new StringBuilder("Operator name:").append(operatorName).toString());
        mJswitch.setOperator(operatorName);
        mJswitch.setSecurityManager(mSecurityManager);
        mJswitch.setAppIdentifier(aAppContext.getString(R.string.default_app_identifier));
        
        // The controllers are process singletons, so they receive the very same collection objects
        // this environment owns, and `destroy` later empties those shared objects.
        BridgeController bridgeController = BridgeController.getInstance();
        MessageController mesgController = MessageController.getInstance();
        ContactListController contactController = ContactListController.getInstance();
        GroupController groupController = GroupController.getInstance();
        AvatarController avatarController = AvatarController.getInstance();
        
        // The notifier listens for messages until `prepareToExit` detaches it.
        mNotifier = new Notifier(aAppContext);
        mesgController.addMessageListener(mNotifier);
        bridgeController.setBridgeCollection(mBridgeCollection, mBridgeTypeCollection);
        contactController.setContactCollection(mContactCollection);
        groupController.setGroupCollections(mGroupCollection, mGroupContactsCollection);
        mesgController.setMessageStore(mMessageStore);
        avatarController.setAvatarCollection(mAvatarCollection);
        avatarController.setQuickCacheHandler(new BitmapAvatarCacheHandler());
        avatarController.setAvatarFileLocation(aAppContext.getString(R.string.default_avatar_host),
                                               aAppContext.getString(R.string.default_avatar_file));
        
        // The contact collection itself acts as the connection's contact provider, while groups
        // and bridges are served through their controllers.
        mJswitch.setContactProvider(mContactCollection);
        mJswitch.setGroupProvider(groupController);
        mJswitch.setBridgeProvider(bridgeController);
        
        mesgController.setJswitch(mJswitch);
        bridgeController.setJswitch(mJswitch);
        contactController.setJswitch(mJswitch);
        groupController.setJswitch(mJswitch);
        
        HttpProxyController httpProxy = HttpProxyController.getInstance();
        
        // This controller may be absent, so it is linked to the connection only when `getInstance`
        // returns one.
        if (httpProxy != null)
        {
            httpProxy.setJswitch(mJswitch);
        }
        
        MyAccountController accountController = MyAccountController.getInstance();
        accountController.setXpaxUserId("-1");
        accountController.setJswitch(mJswitch);

        // Location support is wired in only when the locator supports automatic lookup; otherwise
        // `mLocatorService` stays null and the account controller gets no locator.
        AndroidCellIdLocator locator = new AndroidCellIdLocator(aAppContext);
        
        if (locator.supportsAutoLocationLookup())
        {
            Log.d(TAG, "Location service supported.");
            mLocatorService = locator;
            locator.setJswitch(mJswitch);
            accountController.setLocator(locator);
            // The default mode 3 disables location; a stored 1 turns on auto mode, and any other
            // value leaves the controller's mode untouched.
            int lsettings = settings.getInt("location_mode", 3);
            
            switch(lsettings)
            {
                case 1:
                    accountController.setLocationServiceAutoMode();
                    break;
                    
                case 2:
                    // Unsupported.
                    break;
                    
                case 3:
                    accountController.setLocationServiceDisabled();
                    break;
            }
            
            // Three booleans separated by colons are expected; for example "true:false:TRUE" gives
            // true, false and true, because `parseBoolean` accepts "true" in any case and treats
            // every other text as false.
            String aclString = settings.getString("location_acl", "false:false:false");
            String[] aclValues = aclString.split(":");
            
            // A string with fewer than three parts leaves access control unchanged.
            if ((aclValues != null) && (aclValues.length >= 3))
            {
                accountController.setLocationServiceAccessControl(Boolean.parseBoolean(aclValues[0]), Boolean.parseBoolean(aclValues[1]), Boolean.parseBoolean(aclValues[2]));
            }
        }
        
        // On a resume, the user's own contact is looked up by the saved subscriber id, and a
        // listener is registered that wipes the saved session keys once the login attempt ends.
        if (bSessionRestored)
        {
            Log.d(TAG, "resuming session.");
            ContactData myContact = contactController.getContact(subscriberId);
            accountController.setContactData(myContact);
            mLoginListener = new LoginListener();
            accountController.addLoginListener(mLoginListener);
        }
    }
    
    /**
     * Restores the contact, bridge, group & security collection state.
     * 
     * @param aAppContext The application context.
     * @return true if the collections were restored; false otherwise.
     */
    private boolean restoreCollections(Context aAppContext)
    {
        // A null context means no file can be opened, so this is reported as not restored.
        if (aAppContext == null)
        {
            return false;
        }
        
        ObjectInputStream inStream = null;
        FileInputStream fileStream = null;
        boolean bResult = false;
        SerializableBridgeCollection bridgeCollection = null;
        SerializableBridgeTypeCollection bridgeTypeCollection = null;
        SerializableContactCollection contactCollection = null;
        SerializableGroupCollection groupCollection = null;
        SerializableGroupContactsCollection groupContactsCollection = null;
        SerializableSecurityManager securityManager = null;
        
        try
        {
            // The read order must mirror `saveState`: bridges, bridge types, contacts, groups,
            // group contacts, then the security manager.
            fileStream = aAppContext.openFileInput(PERSISTENCE_FILE_NAME);
            inStream = new ObjectInputStream(fileStream);
            bridgeCollection = (SerializableBridgeCollection) inStream.readObject();
            bridgeTypeCollection = (SerializableBridgeTypeCollection) inStream.readObject();
            // Contacts are not read as one object; a new collection is built on the restored
            // bridge collection and then fills itself from the stream.
            contactCollection = new SerializableContactCollection(bridgeCollection);
            contactCollection.readCollection(inStream);
            groupCollection = (SerializableGroupCollection) inStream.readObject();
            groupContactsCollection = (SerializableGroupContactsCollection) inStream.readObject();
            securityManager = (SerializableSecurityManager) inStream.readObject();
            // This flag is set only after every object has been read, so any I/O or class error
            // leaves it false.
            bResult = true;
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, "restoreState", e);
        }
        catch (IOException e)
        {
            Log.e(TAG, "restoreState", e);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, "restoreState", e);
        }
        finally
        {
            // Closing the object stream also closes the file stream beneath it; the file stream is
            // closed on its own only when the object stream was never created.
            if (inStream != null)
            {
                try
                {
                    inStream.close();
                }
                catch (IOException ex)
                {
                    Log.e(TAG, "restoreState - Stream close", ex);
                }
            }
            else if (fileStream != null)
            {
                try
                {
                    fileStream.close();
                }
                catch (IOException ex)
                {
                    Log.e(TAG, "restoreState - Stream close", ex);
                }
            }
        }
        
        // The fields are swapped only after a complete read, so a partial restore never replaces
        // the live collections.
        if (bResult)
        {
            mBridgeCollection = bridgeCollection;
            mBridgeTypeCollection = bridgeTypeCollection;
            mContactCollection = contactCollection;
            mGroupCollection = groupCollection;
            mGroupContactsCollection = groupContactsCollection;
            mSecurityManager = securityManager;
            Log.d(TAG, "restoreCollections - Collections restored.");
        }
        else
        {
            // Whatever was read before the failure is emptied, and the caller then creates fresh
            // collections.
            if (bridgeCollection != null)
            {
                bridgeCollection.clear();
            }
            
            if (bridgeTypeCollection != null)
            {
                bridgeTypeCollection.clear();
            }
            
            if (contactCollection != null)
            {
                contactCollection.removeAll();
            }
            
            if (groupContactsCollection != null)
            {
                groupContactsCollection.clearAll();
            }
            
            Log.d(TAG, "restoreCollections - Failed to restore collections.");
        }
        
        return bResult;
    }
    
    /**
     * Clears all persisted session data.
     */
    private void clearState()
    {
        // This gives the login listener, which holds no settings reference, a way to wipe the
        // session keys.
        NorverexSettings settings = NorverexSettings.getInstance();
        
        clearSessionData(settings);
    }
    
    /**
     * Clears all persisted session data.
     * 
     * @param aNorverexSettings The settings instance to use.
     */
    private void clearSessionData(NorverexSettings aNorverexSettings)
    {
        // These are the same "no session" values that `initialise` checks for, and the stored
        // online status is reset to offline.
        aNorverexSettings.setLong("subscriber_id", -1);
        aNorverexSettings.setInt("sequence_number", -1);
        aNorverexSettings.setLong("sessision_save_time", -1);
        aNorverexSettings.setString("sessision_host_name", null);
        aNorverexSettings.setString("sessision_host_port", null);
        aNorverexSettings.setInt("online_status", OnlineConstants.STATUS_OFFLINE.getServerValue());
        
        Log.d(TAG, "clearSessionData() - Data cleared.");
    }
    
    /**
     * Prepares the environment for exit from UI, but not for shutdown.
     * This method should be called when the UI is exiting.
     */
    protected void prepareToExit(Context aAppContext)
    {
        // With no account controller, nothing is detached, saved or signed out.
        MyAccountController controller = MyAccountController.getInstance();
        
        if (controller != null)
        {
            // The login listener and notifier are detached so the environment stops reacting to
            // events once the UI has gone.
            if (mLoginListener != null)
            {
                controller.removeLoginListener(mLoginListener);
                mLoginListener = null;
            }
            
            controller.setLocator(null);
            
            if (mNotifier != null)
            {
                MessageController.getInstance().removeMessageListener(mNotifier);
                mNotifier = null;
            }
            
            NorverexSettings settings = NorverexSettings.getInstance();
        
            // A persistent environment that is still online keeps a resumable server session and
            // saves local state; in every other case the account signs out fully and the session
            // keys are wiped.
            if (mEnvironmentPersistent  && controller.isOnline())
            {
                try
                {
                    SocketServerConnector connector = null;
                    
                    if (mDuplexConnector != null)
                    {
                        // The cast throws if the connector is of another type; that is caught and
                        // logged, and saving goes on without the host and port.
                        connector = (SocketServerConnector) mDuplexConnector.getConnector();
                    }
                    
                    if (connector != null)
                    {
                        settings.setString("sessision_host_name", connector.getHostName());
                        settings.setInt("sessision_host_port", connector.getPort());
                    }
                }
                catch (ClassCastException ex)
                {
                    Log.e(TAG, "prepareToExit", ex);
                }
                
                // Get credentials to setup TinyPush
                String username = settings.getString("username", null);
                String passwordEncrypted = settings.getString("password", null);
                String password = null;
                
                // The saved password is decrypted only when one is stored; the username and
                // password are handed to the push service further down.
                if (!TextUtils.isEmpty(passwordEncrypted))
                {
                    password = PasswordCrypto.decrypt(passwordEncrypted);
                }
                
                boolean tinyPushEnabled = TinyPushService.isEnabled(aAppContext);
                // These timeouts match the ones `saveState` uses to compute the local expiry, so
                // the sign-out timeout and the resume window line up; for example one hour gives
                // 3,600 here and 3,600,000 ms there.
                int sessionTimeoutSecs;
                
                if (tinyPushEnabled)
                {
                    sessionTimeoutSecs = 259200;  // 3 days
                }
                else
                {
                    sessionTimeoutSecs = 3600;  // 1 hour
                }
    
                // The current status is captured before signing out so that it can be stored and
                // passed on to the push service.
                OnlineConstants.OnlineStatus onlineStatus = controller.getOnlineStatus();
                settings.setInt("online_status", onlineStatus.getServerValue());
                controller.signOut(sessionTimeoutSecs);
                
                // If saving fails, the session keys are wiped and the push service is not started,
                // because `initialise` could not resume without the file.
                if (!saveState(aAppContext))
                {
                    clearSessionData(settings);
                    tinyPushEnabled = false;
                }
                
                // The push service receives the login details and is started only when a network
                // connection is present.
                if (tinyPushEnabled)
                {
                    TinyPushService.setLoginInfo(aAppContext, username, password);
                    boolean isOnline = Generic.isNetworkConnected(aAppContext);
                    
                    if (isOnline)
                    {
                        boolean isNetworkAvailable = Generic.isNetworkConnected(aAppContext);
                        
                        if (isNetworkAvailable)
                        {
                            TinyPushService.startTinyPushService(aAppContext, onlineStatus, sessionTimeoutSecs, true);
                        }
                    }
                }
            }
            else
            {
                controller.signOut();
                clearSessionData(settings);
            }
        }
    }
    
    /**
     * Saves the contact, bridge, group & security collection state.
     * 
     * @param aAppContext The application context.
     * @return true if the collections were saved; false otherwise.
     */
    private boolean saveState(Context aAppContext)
    {
        // A null context cannot open a file, so the save is reported as failed.
        if (aAppContext == null)
        {
            return false;
        }
        
        ObjectOutputStream outStream = null;
        FileOutputStream fileStream = null;
        boolean bResult = false;
        
        try
        {
            // Mode 0 is `Context.MODE_PRIVATE`, so any earlier file is overwritten and only this
            // app can read it.
            fileStream = aAppContext.openFileOutput(PERSISTENCE_FILE_NAME, 0);
            outStream = new ObjectOutputStream(fileStream);
            outStream.writeObject(mBridgeCollection);
            outStream.writeObject(mBridgeTypeCollection);
            ((SerializableContactCollection)mContactCollection).writeCollection(outStream);
            outStream.writeObject(mGroupCollection);
            outStream.writeObject(mGroupContactsCollection);
            outStream.writeObject(mSecurityManager);
            
            // The subscriber id and packet sequence are stored only after every object has been
            // written, so an exception during writing leaves these settings unchanged.
            long id = mJswitch.getSubscriberId();
            int sequenceNumber = mDuplexConnector.getPacketSequence();
            NorverexSettings settings = NorverexSettings.getInstance();
            settings.setLong("subscriber_id", id);
            settings.setInt("sequence_number", sequenceNumber);
            int sessionTimeoutSecs;
            
            if (TinyPushService.isEnabled(aAppContext))
            {
                sessionTimeoutSecs = 259200;  // 3 days
            }
            else
            {
                sessionTimeoutSecs = 3600;  // 1 hour
            }
            
            // The timeout is turned into milliseconds in int arithmetic; 259,200 × 1000 is
            // 259,200,000, which still fits in an int, and the result is then added to the current
            // time.
            long expTime = System.currentTimeMillis() + (sessionTimeoutSecs * 1000);
            settings.setLong("sessision_save_time", expTime);
            
            Log.d(TAG, String.format("saveState()- SubID(%d), SeqNmb(%d), ExpTime(%d)", id, sequenceNumber, expTime));
            
            bResult = true;
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, "saveState", e);
        }
        catch (IOException e)
        {
            Log.e(TAG, "saveState", e);
        }
        finally
        {
            // Closing the object stream also closes the file stream; the file stream is closed
            // directly only when the object stream was never created.
            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (IOException ex)
                {
                    Log.e(TAG, "saveState - Close stream", ex);
                }
            }
            else if (fileStream != null)
            {
                try
                {
                    fileStream.close();
                }
                catch (IOException ex)
                {
                    Log.e(TAG, "saveState - Close stream", ex);
                }
            }
            
            // Deleting the file after a failure keeps `restoreCollections` from reading
            // half-written data.
            if (!bResult)
            {
                // Delete partially written file
                aAppContext.deleteFile(PERSISTENCE_FILE_NAME);
            }
        }
        
        return bResult;
    }
    
    /**
     * Cleans up any resources used by this environment.
     */
    public void destroy()
    {
        // The shared collections are emptied before being nulled, so controllers still holding the
        // same objects see them empty.
        if (mJswitch != null)
        {
            mJswitch.closeConnection();
            mJswitch = null;
        }
        
        if (mLocatorService != null)
        {
            mLocatorService.close();
            mLocatorService = null;
        }
        
        if (mGroupContactsCollection != null)
        {
            mGroupContactsCollection.clearAll();
            mGroupContactsCollection = null;
        }
        
        if (mGroupCollection != null)
        {
            mGroupCollection.clear();
            mGroupCollection = null;
        }
        
        if (mContactCollection != null)
        {
            mContactCollection.removeAll();
            mContactCollection = null;
        }
        
        if (mBridgeTypeCollection != null)
        {
            mBridgeTypeCollection.clear();
            mBridgeTypeCollection = null;
        }
        
        if (mBridgeCollection != null)
        {
            mBridgeCollection.clear();
            mBridgeCollection = null;
        }
        
        if (mDBOpenHelper != null)
        {
            mDBOpenHelper.close();
            mDBOpenHelper = null;
        }
        
        // This is called on every `destroy`, even when `initialise` never ran.
        AvatarController.getInstance().destroy();
    }
    
    /**
     * Sets the exiting task to perform.
     * 
     * @param aExitingCode The code of one of the following:-
     * @see                EXIT_DISABLE
     * @see                EXIT_ON_BACKGROUND
     * @see                EXIT_FORCE
     */
    public void setExitable(int aExitingCode)
    {
        // The code is stored without any check, so any int is accepted.
        mExitingTask = aExitingCode;
    }
    
    /**
     * Gets the exiting task to perform.
     * @return The code of one of the following:-
     *         EXIT_DISABLE
     *         EXIT_ON_BACKGROUND
     *         EXIT_FORCE
     */
    protected int getExitable()
    {
        // Returns the last value set, or `EXIT_ON_BACKGROUND` if `setExitable` was never called.
        return mExitingTask;
    }
    
    /**
     * For a persistent environment, the session state is saved on exit
     * so that it can be resumed later.
     * 
     * @param aPersistent Controls whether the environment is to be treated
     * as a persistent one or not.
     */
    public void setPersistent(boolean aPersistent)
    {
        // This is read only by `prepareToExit`, so changing it matters only before exit.
        mEnvironmentPersistent = aPersistent;
    }

    /**
     * Clears the saved session data once a resumed login completes.
     */
    private class LoginListener implements MyLoginListener
    {
        /**
         * Connection loss, ghosting and logout do not touch the saved session keys.
         */
        @Override
        public void connectionLost()
        {
            // Noop
        }

        @Override
        public void ghosted()
        {
            // Noop
        }

        @Override
        public void loggedOut()
        {
            // Noop
        }

        @Override
        public void loginFailed(String source)
        {
            // A failed resume also wipes the keys, so the next start begins a fresh session
            // instead of retrying the same saved data.
            clearState();
        }

        /**
         * After a successful resume the old keys are no longer needed, and `prepareToExit` writes
         * fresh ones on the next exit.
         */
        @Override
        public void loginSuccess()
        {
            // Clear old or invalid session.
            clearState();
        }
        
    }
}
