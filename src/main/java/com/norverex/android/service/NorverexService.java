/*
 * Runs the long-lived Android service that keeps the chat session connected, and builds the shared
 * object graph the session uses, once per process. Environment.create wires together the
 * collections, message storage, connector, protocol connection and controllers.
 * AndroidConnectionManager then starts this service when the connection starts and stops it when
 * the connection ends. The service's lifecycle state is kept in private shared preferences so it
 * survives the process being killed; processMessage reads it to restart the session after an
 * abnormal restart. Intents carry commands that getCommandFromIntent maps to handler codes, and
 * processMessage drops duplicate or superseded queued commands.
 */
package com.norverex.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.common.SignInData;
import com.norverex.android.error.ErrorReporter;
import com.norverex.android.gui.VisibilityChangeListener;
import com.norverex.android.gui.activity.chat.ChatActivity;
import com.norverex.android.integration.AndroidSocketHandler;
import com.norverex.android.integration.AndroidTaskScheduler;
import com.norverex.android.integration.ZlibCompressionHandler;
import com.norverex.android.location.AndroidCellIdLocator;
import com.norverex.android.notification.NotificationHandler;
import com.norverex.android.notification.Notifier;
import com.norverex.android.security.SerializableSecurityManager;
import com.norverex.android.storage.BitmapAvatarCacheHandler;
import com.norverex.android.storage.ContactableCache;
import com.norverex.android.storage.DBMessageCollectionFacade;
import com.norverex.android.storage.DBOpenHelper;
import com.norverex.android.storage.FileSystemAvatarCollection;
import com.norverex.android.storage.NorverexSettings;
import com.norverex.android.storage.SerializableBridgeCollection;
import com.norverex.android.storage.SerializableBridgeTypeCollection;
import com.norverex.android.storage.SerializableContactCollection;
import com.norverex.android.storage.SerializableGroupCollection;
import com.norverex.android.storage.SerializableGroupContactsCollection;
import com.norverex.android.util.Generic;
import com.norverex.core.Log;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.controller.AvatarController;
import com.norverex.core.controller.BridgeController;
import com.norverex.core.controller.ContactListController;
import com.norverex.core.controller.DiscoveryController;
import com.norverex.core.controller.DiscoveryControllerBase;
import com.norverex.core.controller.GroupController;
import com.norverex.core.controller.HttpProxyController;
import com.norverex.core.controller.MessageController;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.controller.MyLoginListener;
import com.norverex.core.controller.MyOnlineStatusListener;
import com.norverex.core.controller.NorverexControllers;
import com.norverex.core.integration.TaskScheduler;
import com.norverex.core.integration.connector.DefaultConnectionManager;
import com.norverex.core.integration.connector.DefaultNorverexConnector;
import com.norverex.core.integration.connector.DuplexSendReceiverFactory;
import com.norverex.core.integration.jswitch.JSwitchConnection;
import com.norverex.core.integration.jswitch.interfaces.SocketHandler;
import com.norverex.core.integration.jswitch.packet.PacketDataFactory;
import com.norverex.core.integration.jswitch.packet.PacketFactory;
import com.norverex.core.location.Locator;
import com.norverex.core.model.avatar.AvatarCollection;
import com.norverex.core.model.bridge.BridgeCollection;
import com.norverex.core.model.bridge.BridgeTypeCollection;
import com.norverex.core.model.contact.ContactCollection;
import com.norverex.core.model.group.GroupCollection;
import com.norverex.core.model.group.GroupContactsCollection;
import com.norverex.core.model.message.MessageCollectionFacade;
import com.norverex.core.security.protocols.MD5;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import junit.framework.Assert;

public class NorverexService extends AbsForegroundService {

	private static final String TAG = NorverexService.class.getSimpleName();

	/**
	 * Intent actions are built from this prefix; getCommandFromIntent compares against the full
	 * strings, so changing the prefix changes both the sending and the matching side together.
	 */
	private static final String ACTION_PREFIX = "com.norverex.android.palringoservice.intent.action.";
	private static final String ACTION_START = ACTION_PREFIX + "START";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	/**
	 * Extra key for an optional string resource id, carried by a stop intent and shown to the user
	 * as a notification when the service stops.
	 */
	private static final String INTENT_EXTRA_RESOURCE_ID = "resId";

	/**
	 * Handler code for starting the session; it must not collide with the codes 1, 2 and 100 that
	 * processMessage treats specially.
	 */
	private static final int CMD_START = 5000;

	/**
	 * Values persisted under "serviceStatus"; a missing entry reads as SERVICE_STATE_STOPPED, so a
	 * fresh install counts as stopped.
	 */
	private static final int SERVICE_STATE_STOPPED = 0;
	private static final int SERVICE_STATE_START_REQUESTED = 1;
	private static final int SERVICE_STATE_STARTED = 2;

	/**
	 * Sends an intent with the given action to this service; only ACTION_START and ACTION_STOP map
	 * to commands in getCommandFromIntent.
	 */
	public static void start(Context context, String action) {
		final Intent intent = new Intent(context, NorverexService.class);
		intent.setAction(action);
		context.startService(intent);
	}

	/**
	 * Returns the Notifier built in Environment.create, so Environment.initialise must have run
	 * before this is called.
	 */
	public static Notifier getNotifier() {
		return Environment.getInstance().mNotifier;
	}

	public static OnlineConstants.OnlineStatus getOnlineStatus() {
		return MyAccountController.getInstance().getOnlineStatus();
	}

    /**
     * Maps an intent to a handler command: ACTION_START gives CMD_START, ACTION_STOP gives 2, and
     * a null intent or any other action gives 0.
     */
    @Override
    protected int getCommandFromIntent(final Intent intent) {
        final String action = (intent != null) ? intent.getAction() : null;
        int cmd = 0;
        if (ACTION_START.equals(action)) {
            cmd = CMD_START;
        } else if (ACTION_STOP.equals(action)) {
            // stop service command
            cmd = 2;
        }
        return cmd;
    }

    /**
     * Starts the service if none is running
     *
     * @param context A non-null context
     */
    public static void startService(final Context context) {
        // Moves the persisted state from stopped to start requested; an already requested or
        // started state is left alone, so repeated calls do not reset it.
        if (!isStarted(context)) {
            setServiceState(context, SERVICE_STATE_START_REQUESTED);
        }

        // The intent has no action, so getCommandFromIntent yields 0 for it; the state change
        // above is what processMessage later acts on.
        context.startService(new Intent(context, NorverexService.class));
    }

    /**
     * Issues a stop service command
     *
     * @param context           A non-null context
     * @param description A non-null description, used for debugging
     */
    public static void stopService(final Context context, final String description) {
        // The description is only logged; the stop intent carries no resource id, so no stop
        // notification is shown.
        Log.d(TAG, "stopService - " + description);
        actionStop(context, 0);
    }

    /**
     * A positive resourceId is attached to the stop intent, and processMessage turns it into a
     * user-visible notification text.
     */
    public static void stopService(final Context context, final int resourceId) {
        Log.d(TAG, "stopService - notification stringId:" + resourceId);
        actionStop(context, resourceId);
    }

	/**
	 * Returns true when the command was fully handled here, and false only for a CMD_START that
	 * passed its checks or for a command not handled here. Command 1 updates the persisted state,
	 * while command 2, or any command arriving while a stop is queued, stops the service. A
	 * command with another copy still queued is dropped so that only the last copy runs.
	 */
	@Override
	protected boolean processMessage(final ServiceHandler handler, final Message msg) {

        final int command = msg.what;

        // the service entered the foreground
        if (command == 1) {
            // The persisted state tells a normal start apart from a restart: START_REQUESTED means
            // startService asked for it, while STARTED means the process died and the system
            // recreated the service.
            switch (getServiceState(this)) {
            case SERVICE_STATE_START_REQUESTED:
                setServiceState(this, SERVICE_STATE_STARTED);
                break;

            case SERVICE_STATE_STARTED:
                // If Android kills the service due to low memory while it was in the started state,
                // the service will be automatically restarted, but its state will be lost.

                Log.w(TAG, "onCreate - service might be killed abnormally. starting service automatically");
                // Re-queues the session start, because the in-memory session was lost together
                // with the old process.
                mServiceHandler.sendEmptyMessage(CMD_START);

                break;
            case SERVICE_STATE_STOPPED:
                break;
            }

            return true;
        }

        // stop requested, or a stop request is waiting in the queue
        if (command == 2 || handler.hasMessages(2)) {
            // Once a stop is requested or pending, every command reaching this point ends the
            // service; the persisted state becomes STOPPED so a later restart does not auto-start.
            mIsFinishing = true;
            setServiceState(this, SERVICE_STATE_STOPPED);

            // Only stop intents carry the resource id; a stop reached because 2 was queued may
            // have a different message object, in which case no notification is added.
            if(msg.obj instanceof Intent) {
                Intent intent = (Intent)msg.obj;

                final int resId = intent.getIntExtra(INTENT_EXTRA_RESOURCE_ID, 0);
                if (resId > 0) {
                    String stopMessage = null;
                    try {
                        // getString throws for an unknown id, which is caught and logged, so a bad
                        // id just means no notification rather than a crash.
                        stopMessage = getString(resId);
                    } catch (final Resources.NotFoundException e) {
                        Log.w(TAG, "ResourceNotFound:" + e);
                    }

                    // Empty or missing text skips the notification; otherwise an auto-cancelling
                    // notification is posted with the app name as title and the text as both body
                    // and ticker.
                    if (!TextUtils.isEmpty(stopMessage)) {
                        final NotificationHandler.NotificationData notiInfo = new NotificationHandler.NotificationData();
                        notiInfo.icon = R.drawable.stat_unavailable;
                        notiInfo.title = getString(R.string.app_name);
                        notiInfo.body = stopMessage;
                        notiInfo.ticker = stopMessage;
                        notiInfo.autoCancel = true;

                        Environment.getInstance().mNotificationHandler.addNotification(notiInfo);
                    }
                }
            }

            Log.d(TAG, "stopSelf() from CMD_STOP_SERIVCE");
            stopSelf();

            return true;
        }

        // Drops this command when the same code is still queued, so a burst of identical commands
        // runs only once, as its last copy.
        if (handler.hasMessages(command)) {
            Log.d(TAG, "skipped " + command + ", same command is in the queue");
            return true;
        }

		switch (command) {
        case CMD_START:
            // A queued connectivity-change message (100) takes precedence; the start is skipped
            // and left to the connection manager's reaction to the connectivity change.
            if (handler.hasMessages(100)) {
                Log.d(TAG, "skipped " + command + ", CMD_NETWORK_CONNECTIVITY_CHANGED is in the queue");
                return true;
            }

            // Without an active connected network the start is turned into a connectivity-change
            // message, so the connection manager rather than this command decides when to connect.
            if (!isNetworkAvailable()) {
                Log.w(TAG, "Network is unavailable - enqueue PAUSE");
                handler.sendEmptyMessage(100);
                return true;
            }

            // Clears earlier notifications (for example a stop notice) before the start proceeds;
            // the break leads to the final return false.
            Environment.getInstance().mNotificationHandler.clearNotification();
            break;

        // Hands the event to the connection manager, which checks device connectivity through
        // isDeviceConnectivityAvailable.
        case 100: // network connectivity changed
            Environment.getInstance().mConnectionManager.onDeviceConnectivityChanged();
            return true;
		}

		return false;
	}

    /**
     * @return true unless the service is in the stopped state
     */
    public static boolean isStarted(final Context context) {
        // Both START_REQUESTED and STARTED count as started, so a pending start is treated as
        // running by startService and TinyPushService checks alike.
        return getServiceState(context) != SERVICE_STATE_STOPPED;
    }

    private static void setServiceState(final Context context, final int state) {
        final SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
        // commit() writes synchronously, so the state is on disk before any following startService
        // call or process death.
        prefs.edit().putInt("serviceStatus", state).commit();
    }

    private static int getServiceState(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
        // Reads the same preferences file, named after the class's simple name, that
        // setServiceState writes.
        return prefs.getInt("serviceStatus", SERVICE_STATE_STOPPED);
    }

    /**
     * Builds the stop intent; resId 0 or negative adds no extra, which processMessage reads back
     * as 0 and ignores.
     */
    private static void actionStop(final Context ctx, final int resId) {
        final Intent i = new Intent(ctx, NorverexService.class);
        i.setAction(ACTION_STOP);
        if (resId > 0) {
            i.putExtra(INTENT_EXTRA_RESOURCE_ID, resId);
        }
        ctx.startService(i);
    }

    /**
     * Binder handed to local clients, which can call getService to reach this instance directly.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {

        public NorverexService getService() {
            return NorverexService.this;
        }
    }

    /**
     * Created and started in onCreate and stopped in onDestroy, so it only runs while the service
     * exists.
     */
    private ErrorReporter mErrorReporter;

    /**
     * Keeps the foreground notification in step with the account's online status; progress updates
     * are only logged.
     */
    private final MyOnlineStatusListener mMyOnlineStatusListener = new MyOnlineStatusListener() {

        @Override
        public void myOnlineStatusChanged(final OnlineConstants.OnlineStatus newStatus) {
            Log.v(TAG, "OnlineStatusListener::myOnlineStatusChanged:" + newStatus);
            updateServiceNotification();
        }

        @Override
        public void myLoginProgressChanged(final int status, final int percentDone) {
            Log.v(TAG, "OnlineStatusListener::myLoginProgressChanged:" + status + ", " + percentDone + "%");
        }
    };

    /**
     * Login success clears the error message that failure or ghosting shows; logout and connection
     * loss are left to the connection manager's stop handling.
     */
    private final MyLoginListener mMyLoginListener = new MyLoginListener() {

        @Override
        public void loginSuccess() {
            cleanErrorMessage();
        }

        @Override
        public void loginFailed(final String message) {
            showErrorMessage(message);
        }

        @Override
        public void loggedOut() {}

        @Override
        public void connectionLost() {}

        @Override
        public void ghosted() {
            showErrorMessage(getString(R.string.ghosted));
        }
    };

    /**
     * The Environment must already be initialised, because the notifier, notification handler and
     * connection manager used by this service all come from it.
     */
    @Override
    public void onCreate() {
        Assert.assertNotNull(Environment.getInstance());

        super.onCreate();

        final MyAccountController accountCntl = MyAccountController.getInstance();
        // Enters the foreground at once, with text matching the current online status.
        startForegroundCompat(getString(Generic.onlineStateToStrId(accountCntl.getOnlineStatus())));

        mErrorReporter = new ErrorReporter(this);
        mErrorReporter.start();

        // Listeners are registered after the foreground notification exists, because a status
        // change calls updateServiceNotification, which updates it.
        accountCntl.addLoginListener(mMyLoginListener);
        accountCntl.addOnlineStatusListener(mMyOnlineStatusListener);
    }

    @Override
    public void onDestroy() {
        // Teardown roughly mirrors onCreate: reporter stopped, session forced offline if needed,
        // listeners removed, foreground left, then shared state cleared.
        mErrorReporter.stop();

        final MyAccountController accountCntl = MyAccountController.getInstance();
        // A service destroyed while not offline still signs out, so no session outlives the
        // service.
        if (!OnlineConstants.STATUS_OFFLINE.equals(accountCntl.getOnlineStatus())) {
            Log.w(TAG, "Something wrong - OFFLINE expected here, " + accountCntl.getOnlineStatus());
            accountCntl.signOut();
        }
        accountCntl.removeLoginListener(mMyLoginListener);
        accountCntl.removeOnlineStatusListener(mMyOnlineStatusListener);

        stopForegroundCompat();

        super.onDestroy();
        // softCleanUp runs after super.onDestroy, clearing cached contacts, groups, bridges,
        // messages and scheduled tasks; the Environment instance and its wiring are kept for the
        // next session.
        Environment.getInstance().softCleanUp();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        Log.d(TAG, "onBind - " + intent);
        return mBinder;
    }

    /**
     * Returns true only when a sign-in was actually issued. That needs a connected network, an
     * initialised Environment, an account neither online nor connecting, and a non-null username
     * and password. With no network it shows a toast and returns false; every other refusal
     * returns false silently.
     */
    public static boolean signIn(final Context cntx, SignInData signInData) {
        boolean processed = false;

        final MyAccountController accountCntl = MyAccountController.getInstance();
        if (!Generic.isNetworkConnected(cntx)) {
            Toast.makeText(cntx, R.string.unable_to_connect, Toast.LENGTH_LONG).show();
        } else if (Environment.getInstance() != null
                && !accountCntl.isOnline()
                && !OnlineConstants.STATUS_CONNECTING.equals(accountCntl.getOnlineStatus())
                && signInData.username != null && signInData.password != null) {

            // The session takes over from a running push service.
            if (TinyPushService.isEnabled(cntx) && TinyPushService.isStarted(cntx)) {
                // The push service is stopped first, so the push service and this session are
                // never both signed in on the client.
                TinyPushService.stopTinyPushService(cntx);
            }
            accountCntl.signIn(signInData.username, signInData.password, signInData.onlineStatus, signInData.zone);
            processed = true;
        }

        return processed;
    }

    /**
     * Status and the online flag are captured before signOut, because signing out changes both and
     * they decide whether the push service takes over.
     */
    public static void signOut(final Context cntx) {
        final MyAccountController accountCntl = MyAccountController.getInstance();
        if (accountCntl != null) {
            final OnlineConstants.OnlineStatus onlineStatus = accountCntl.getOnlineStatus();
            final boolean wasOnline = accountCntl.isOnline();
            accountCntl.signOut();

            // With a saved sign-in, the push service signs in with it and keeps the last online
            // status while the session is closed.
            final SignInData saved = NorverexApplication.getInstance(cntx).getSettings().getSignInData(onlineStatus);
            // The push service starts only if the account was online, saved credentials exist for
            // the prior status, push is enabled and the network is up; otherwise nothing stays
            // signed in after sign-out.
            if (wasOnline && saved != null && TinyPushService.isEnabled(cntx) && Generic.isNetworkConnected(cntx)) {
                TinyPushService.setLoginInfo(cntx, saved.username, saved.password);
                TinyPushService.startTinyPushService(cntx, onlineStatus);
            }
        }
    }

    /**
     * Picks the foreground icon and text from the account state. While connecting, it shows the
     * reconnecting icon and text for the detailed connection status. Otherwise offline shows the
     * unavailable icon, any other status shows the connected icon, both with status text, and the
     * notifier's existing notifications are removed.
     */
    private void updateServiceNotification() {
        int notificationIcon;
        int textId;

        final MyAccountController accountCntl = MyAccountController.getInstance();
        final OnlineConstants.OnlineStatus currentStatus = accountCntl.getOnlineStatus();
        final int connectionStatus = accountCntl.getConnectionStatus();
        if (OnlineConstants.STATUS_CONNECTING.equals(currentStatus)) {
            notificationIcon = R.drawable.stat_reconnecting;
            textId = Generic.connectionStatusToStrId(connectionStatus);
        } else {
            if (OnlineConstants.STATUS_OFFLINE.equals(currentStatus)) {
                notificationIcon = R.drawable.stat_unavailable;
            } else {
                notificationIcon = R.drawable.stat_connected;
            }

            textId = Generic.onlineStateToStrId(currentStatus);
            NorverexService.getNotifier().destroyNotifications();
        }

        updateServiceNotification(notificationIcon, getString(textId), true);
    }

    /**
     * Connection manager tied to the Android app: it follows app visibility, keeps this service
     * running for the session's lifetime, and piggybacks location updates on pings.
     */
    private static class AndroidConnectionManager extends DefaultConnectionManager implements VisibilityChangeListener {

        /**
         * Passed to setReconnectTimeLimits in the constructor.
         */
        private static long RECONNECT_TIME_LIMITS = 86400000;

        public AndroidConnectionManager(final SocketHandler socketHandler, final DefaultNorverexConnector connector, final TaskScheduler taskScheduler) {
            super(socketHandler, connector, taskScheduler);

            // Registers for app visibility changes for the manager's whole lifetime; there is no
            // matching unregister here.
            NorverexApplication.registerVisibilityChangeListener(this);
            setReconnectTimeLimits(RECONNECT_TIME_LIMITS);
        }

        // === VisibilityChangeListener implementation ===

        @Override
        public void onVisibilityChanged(final boolean visible) {
            // Visibility changes are forwarded only while the manager is started, so foreground
            // and background transitions between sessions are ignored.
            if (isStarted()) {
                if (visible) {
                    onApplicationForeground();
                } else {
                    onApplicationBackground();
                }
            }
        }

        @Override
        public void start() {
            super.start();
            // Starting the connection also starts the service, so the process stays in the
            // foreground for as long as the connection runs.
            NorverexService.startService(Environment.getInstance().mAppContext);
        }

        @Override
        public void stop(final int reasonCode) {
            super.stop(reasonCode);

            // Reason codes 1 to 4 stop the service, and ghosting also broadcasts SESSION_GHOSTED
            // first. Any other reason leaves the service running, so the connection manager can
            // reconnect.
            switch (reasonCode) {
                case 1: // logout
                    NorverexService.stopService(Environment.getInstance().mAppContext, "DISCONNECT_REASON_LOGOUT");
                    break;

                case 2: // ghosted
                    Environment.getInstance().mAppContext.sendBroadcast(new Intent("com.norverex.android.service.intent.action.SESSION_GHOSTED"));
                    NorverexService.stopService(Environment.getInstance().mAppContext,  "GHOSTED");
                    break;

                case 3: // logon failed
                    NorverexService.stopService(Environment.getInstance().mAppContext, "DISCONNECT_REASON_LOGON_FAILED");
                    break;

                case 4: // connection timeout
                    NorverexService.stopService(Environment.getInstance().mAppContext, "DISCONNECT_REASON_CONNECTION_TIMEOUT");
                    break;
            }
        }

        @Override
        public boolean isDeviceConnectivityAvailable() {
            final boolean result = Generic.isNetworkConnected(Environment.getInstance().mAppContext);
            Log.d("ConnectionManager", "isDeviceConnectivityAvailable:" + result);
            return result;
        }

        /**
         * Before each ping, the location is submitted again if the locator is running and more
         * than 300000 ms (five minutes) have passed since the last submission. For example, a last
         * submission 6 minutes ago gives 360000 > 300000, so it resubmits.
         */
        @Override
        public void sendPing() {
            final Locator locator = Environment.getInstance().mLocator;
            if (locator.isStarted()
                    && (System.currentTimeMillis() - locator.getLastSubmittedTimeMillis()) > 300000) {
                locator.submitLocation();
            }

            super.sendPing();
        }
    };

    /**
     * Uses the base class's connectivity manager; no active network counts as unavailable, as does
     * a network that exists but is not connected.
     */
    private boolean isNetworkAvailable() {
        final NetworkInfo networkInfo = mConnMan.getActiveNetworkInfo();
        return (networkInfo == null) ? false : networkInfo.isConnected();
    }

    /**
     * Process-wide holder of the session's shared objects, which both the service and UI code
     * reach through getInstance. It is null until initialise runs, and the fields are public and
     * unsynchronised, so callers must initialise it before use.
     */
    public static class Environment {

        public Context mAppContext;

        public ContactCollection mContactCollection;
        public GroupCollection mGroupCollection;
        public GroupContactsCollection mGroupContactsCollection;
        public BridgeCollection mBridgeCollection;
        public BridgeTypeCollection mBridgeTypeCollection;
        public MessageCollectionFacade mMessageStore;
        public AvatarCollection mAvatarCollection;

        public SerializableSecurityManager mSecurityManager;
        public Locator mLocator;

        public DefaultConnectionManager mConnectionManager;
        public NotificationHandler mNotificationHandler;

        public Notifier mNotifier;

        private static Environment sInstance;

        /**
         * Idempotent: only the first call builds the graph, and later calls, even with another
         * context, keep the existing instance.
         */
        public static void initialise(final Context appContext) {
            if (sInstance == null) {
                sInstance = create(appContext);
            }
        }

        /**
         * Clears session data so the next sign-in starts empty, while keeping the collections,
         * connector and controllers wired. It acts on sInstance's collections, which for the
         * single instance are this object's fields.
         */
        public void softCleanUp() {
            ContactableCache.getInstance().clearAll();

            AndroidTaskScheduler.getInstance(mAppContext).cancelAll();

            ChatActivity.cleanupSavedStates(mAppContext);

            sInstance.mBridgeCollection.clear();
            sInstance.mBridgeTypeCollection.clear();
            sInstance.mContactCollection.removeAll();
            sInstance.mGroupCollection.clear();
            sInstance.mGroupContactsCollection.clearAll();
            sInstance.mMessageStore.clean();
        }

        public static Environment getInstance() {
            return sInstance;
        }

        private static Environment create(final Context context) {

            // Guards against building a second graph, since the controllers are shared through
            // NorverexControllers and would otherwise be rewired.
            if (sInstance != null) {
                return sInstance;
            }

            // sInstance is assigned before setup finishes, so code reached from the constructors
            // below can already see the partly built instance.
            sInstance = new Environment();
            sInstance.mAppContext = context;

            sInstance.mNotificationHandler = new NotificationHandler(context);

            // get latest host for client
            final NorverexSettings palSettings = NorverexApplication.getInstance(context).getSettings();
            // The last session host and port are read here; both must be valid (non-null name,
            // port > 0) before the saved server is preferred further down.
            final String hostName = palSettings.getString("sessision_host_name", null);
            final int port = palSettings.getInt("sessision_host_port", 0);

            sInstance.mSecurityManager = new SerializableSecurityManager();
            sInstance.mBridgeCollection = new SerializableBridgeCollection();
            sInstance.mBridgeTypeCollection = new SerializableBridgeTypeCollection();
            sInstance.mContactCollection = new SerializableContactCollection(sInstance.mBridgeCollection);
            sInstance.mGroupCollection = new SerializableGroupCollection();
            sInstance.mGroupContactsCollection = new SerializableGroupContactsCollection();

            // Messages are stored in SQLite and given the contact and group collections, through
            // which they are linked to senders and groups.
            SQLiteDatabase db = new DBOpenHelper(context).getWritableDatabase();
            sInstance.mMessageStore = new DBMessageCollectionFacade(context, db, sInstance.mContactCollection, sInstance.mGroupCollection);

            // On IOException the avatar collection stays null, and that null is what the avatar
            // controller receives below.
            try {
                sInstance.mAvatarCollection = new FileSystemAvatarCollection(context);
            } catch (final IOException ioe) {
                Log.w(TAG, "Couldn't create avatar collection.");
            }

            String[] addresses = null;

            // The resource holds a semicolon-separated server list, so "a;b" gives two addresses
            // in order.
            final String defaultServerAddrs = context.getString(R.string.default_client_server);
            if (defaultServerAddrs != null) {
                addresses = defaultServerAddrs.split(";");
            }

            final SocketHandler socketHandler = new AndroidSocketHandler();
            final DefaultNorverexConnector connector = new DefaultNorverexConnector(null, socketHandler, new DuplexSendReceiverFactory());

            // The connector and connection manager refer to each other, so the manager is built
            // first and then set on the connector.
            sInstance.mConnectionManager = new AndroidConnectionManager(socketHandler, connector, AndroidTaskScheduler.getInstance(context));
            connector.setConnectionManager(sInstance.mConnectionManager);

            connector.setServerAddress(addresses);

            if (hostName != null && port > 0) {
                connector.setPreferredServer(hostName, String.valueOf(port));
            }

            String currentVersion;
            PackageInfo pckinfo = null;

            // Reads this package's own info; if it cannot be found, create ends with
            // IllegalArgumentException.
            String packageName = context.getPackageName();
            PackageManager pManager = context.getPackageManager();
            int packageFlags = PackageManager.GET_META_DATA;
            try {
                pckinfo = pManager.getPackageInfo(packageName, packageFlags);
            } catch (final PackageManager.NameNotFoundException nnfe) {
                Log.e(TAG, "initialise", nnfe);
                throw new IllegalArgumentException();
            }

            // Version string is versionCode, a dot and versionName; for example code 42 and name
            // "3.1" give "42.3.1".
            currentVersion = pckinfo.versionCode + "." + pckinfo.versionName;

            // The protocol connection and the connector are linked both ways and share one packet
            // factory, along with the zlib compression handler set on the connector.
            final JSwitchConnection jswitch = new JSwitchConnection(currentVersion);
            final PacketFactory packetFactory = new PacketDataFactory();

            connector.setPacketFactory(packetFactory);
            jswitch.setConnector(connector);

            connector.setJswitch(jswitch);
            connector.setCompressionHandler(new ZlibCompressionHandler());

            jswitch.setPacketFactory(packetFactory);
            jswitch.setConnector(connector);

            // Client identity sent to the server: app type, push flag, device id, logon flags,
            // operator name and app identifier are all set before any controller uses the
            // connection.
            jswitch.setAppType("android");

            // While the package has its push service, the session asks the server for push notices.
            if (Generic.isPackageEnabled(context, TinyPushService.class)) {
                jswitch.setTinyPushEnabled(true);
            }

            // May return null, in which case no unique client id is set.
            String deviceIdentifier = getDeviceIdentifier(context);
            if (deviceIdentifier != null) {
                jswitch.setUniqueClientId(deviceIdentifier);
            }

            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            // A resource switch decides whether logon flag 1024 is set.
            final boolean useServerAdverts = context.getResources().getBoolean(R.bool.uses_server_adverts);
            if (useServerAdverts) {
                jswitch.setLogonFlag(1024);
            }

            // Operator name sent at logon: network operator, falling back to the SIM operator, else "unknown"
            String operatorName = null;
            // Any exception from the telephony service is logged and swallowed, so a device
            // without telephony still gets an operator name of "unknown".
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                operatorName = telephonyManager.getNetworkOperatorName();
                if (operatorName == null || operatorName.length() == 0) {
                    operatorName = telephonyManager.getSimOperatorName();
                }
                if (operatorName != null) {
                    operatorName = operatorName.trim();
                }
            } catch (Exception e) {
                Log.e(TAG, "Getting operator name error.", e);
            }
            if (operatorName == null || operatorName.length() == 0) {
                operatorName = "unknown";
            }

            jswitch.setOperator(operatorName);

            jswitch.setSecurityManager(sInstance.mSecurityManager);

            jswitch.setAppIdentifier(context.getString(R.string.default_app_identifier));

            // Controllers are shared singletons from NorverexControllers, so wiring them here
            // affects every caller in the process.
            final BridgeController bridgeCntl = NorverexControllers.getBridgeController();
            final MessageController mesgCntl = NorverexControllers.getMessageController();
            final ContactListController contactCntl = NorverexControllers.getContactListController();
            final GroupController groupCntl = NorverexControllers.getGroupController();
            final AvatarController avatarCntl = NorverexControllers.getAvatarController();

            final DiscoveryController discoveryCntl = NorverexControllers.getDiscoveryController();
            // Search queries are built from string resources with the search word substituted, so
            // query formats can change without code changes.
            discoveryCntl.setUserSearchQueryBuilder(new DiscoveryControllerBase.ProvisioningQueryBuilder() {

                @Override
                public void buildQuery(final StringBuffer query, final String searchWord) {
                    query.append(context.getString(R.string.user_search_criteria, searchWord));
                }
            });
            discoveryCntl.setGroupSearchQueryBuilder(new DiscoveryControllerBase.ProvisioningQueryBuilder() {

                @Override
                public void buildQuery(final StringBuffer query, final String searchWord) {
                    query.append(context.getString(R.string.group_search_criteria, searchWord));
                }
            });

            // Each controller gets the collection it manages before the connection and its peer
            // controllers are attached.
            bridgeCntl.setBridgeCollection(sInstance.mBridgeCollection, sInstance.mBridgeTypeCollection);
            contactCntl.setContactCollection(sInstance.mContactCollection);
            groupCntl.setGroupCollections(sInstance.mGroupCollection, sInstance.mGroupContactsCollection);
            mesgCntl.setMessageStore(sInstance.mMessageStore);
            avatarCntl.setAvatarCollection(sInstance.mAvatarCollection);

            // The notifier listens both to incoming messages and to changes in the message store.
            sInstance.mNotifier = new Notifier(context);
            mesgCntl.addMessageListener(sInstance.mNotifier);
            mesgCntl.registerMessageCollectionFacadeListener(sInstance.mNotifier);
            avatarCntl.setQuickCacheHandler(new BitmapAvatarCacheHandler());

            // The connection reads contacts straight from the collection, and groups and bridges
            // through their controllers.
            jswitch.setContactProvider(sInstance.mContactCollection);
            jswitch.setGroupProvider(groupCntl);
            jswitch.setBridgeProvider(bridgeCntl);
            jswitch.setControllers(groupCntl);

            mesgCntl.setJswitch(jswitch);
            bridgeCntl.setJswitch(jswitch);
            contactCntl.setJswitch(jswitch);
            groupCntl.setJswitch(jswitch);
            discoveryCntl.setJswitch(jswitch);
            avatarCntl.setJswitch(jswitch);

            // The HTTP proxy controller may be absent, so it is wired only when present.
            final HttpProxyController httpProxy = NorverexControllers.getHttpProxyController();
            if (httpProxy != null) {
                httpProxy.setJswitch(jswitch);
            }

            final MyAccountController accountCntl = NorverexControllers.getMyAccountController();

            // The account controller is wired to the connection and to its peer controllers.
            accountCntl.setXpaxUserId("-1");
            accountCntl.setJswitch(jswitch);

            // Controllers hold references to each other, so all are created before any
            // cross-wiring.
            bridgeCntl.setControllers(contactCntl);
            contactCntl.setControllers(accountCntl, groupCntl);
            groupCntl.setControllers(contactCntl, accountCntl);
            accountCntl.setControllers(contactCntl);
            mesgCntl.setControllers(groupCntl, contactCntl, accountCntl);
            avatarCntl.setControllers(accountCntl, bridgeCntl);

            // Account properties are a bit set built from preferences: the spam filter adds 2, the
            // bridge spam filter adds 4 and third-party history adds 8. For example, the spam
            // filter and history both on give 2|8 = 10.
            int property = 0;
            boolean isEnabled = mPrefs.getBoolean("spamFilterNorverexPref", false);
            if (isEnabled) {
                property |= 2;
            }

            isEnabled = mPrefs.getBoolean("spamFilterBridgePref", false);
            if (isEnabled) {
                property |= 4;
            }

            isEnabled = mPrefs.getBoolean("thirdPartyHistoryPref", false);
            if (isEnabled) {
                property |= 8;
            }

            accountCntl.setProperties(property);

            // Group join/leave messages are shown unless the preference has been turned off.
            mesgCntl.setEnableJoinLeaves(mPrefs.getBoolean("showGroupJoinsLeavesPref", true));

            // Check is there a camera.
            if (palSettings.getInt("camera_present", -1) == -1) {
                Camera camera = null;
                try {
                    camera = Camera.open();
                } catch (Exception ex) {
                    Log.w(TAG, ex.toString());
                }
                // The probe runs only while "camera_present" is unset (-1). Opening a camera
                // records 1 and releases it at once; failure or null records 0, so later runs skip
                // the probe.
                if (camera != null) {
                    palSettings.setInt("camera_present", 1);
                    camera.release();
                } else {
                    palSettings.setInt("camera_present", 0);
                }
            }

            // Set up the cell-id locator.
            final AndroidCellIdLocator locator = new AndroidCellIdLocator(context);
            // The locator is linked to the connection and account only when it supports automatic
            // lookup, yet mLocator below holds it either way, which sendPing relies on.
            if (locator.supportsAutoLocationLookup()) {
                locator.setJswitch(jswitch);
                accountCntl.setLocator(locator);

                // 1 = automatic location lookup, 3 = location service disabled
                final int defaultMode = (context.getResources().getBoolean(R.bool.auto_location_by_default))
                        ? 1
                        : 3;

                // Uses the saved mode, or the resource default; a value other than 1 or 3 leaves
                // the account's location mode unchanged.
                int locationMode = palSettings.getInt("location_mode", defaultMode);
                switch (locationMode) {
                case 1:
                    accountCntl.setLocationServiceAutoMode();
                    break;
                case 3:
                    accountCntl.setLocationServiceDisabled();
                    break;
                }

                // The access list is three colon-separated booleans, for example "true:false:true"
                // gives true, false, true. A list with fewer than three parts is ignored, and
                // parseBoolean reads any other text as false.
                String[] acls = palSettings.getString("location_acl", "false:false:false").split(":");
                if (acls != null && acls.length >= 3) {
                    accountCntl.setLocationServiceAccessControl(Boolean.parseBoolean(acls[0]), Boolean.parseBoolean(acls[1]), Boolean.parseBoolean(acls[2]));
                }
            }

            sInstance.mLocator = locator;

            return sInstance;
         }
    }

    /**
     * Builds a client id of "AD" followed by the MD5 hex of the device serial, or of the telephony
     * device id when no serial was found. Returns null when neither yields any text.
     */
    private static String getDeviceIdentifier(final Context context) {
        String serialNumber = "";

        try {
            // Build.SERIAL is read by reflection, so a missing field or a failed access leaves the
            // serial empty and the telephony fallback is tried.
            final String mySerial = (String) Build.class.getField("SERIAL").get(null);
            serialNumber += mySerial;
        } catch (final NoSuchFieldException ex) {
        } catch (final IllegalArgumentException ex) {
        } catch (final IllegalAccessException ex) {
        }

        if (serialNumber.length() == 0) {

            // The telephony manager may be missing, and getDeviceId may return null, which leads
            // to the null result below.
            final TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (teleMgr != null) {
                serialNumber = teleMgr.getDeviceId();
            }
        }

        if (null != serialNumber && serialNumber.length() > 0) {

            String md5string;
            try {
                final MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(serialNumber.getBytes());
                final byte messageDigest[] = digest.digest();
                // Each byte goes through Integer.toHexString with no padding, so a byte of 0x0a
                // adds "a" and 0xff adds "ff"; the hex text can be 16 to 32 characters long.
                final StringBuffer hexString = new StringBuffer();
                for (int i = 0; i < messageDigest.length; i++) {
                    hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
                }
                md5string = hexString.toString();
            } catch (final NoSuchAlgorithmException e) {
                // When the platform has no MD5 digest, the library's own MD5 helper supplies the
                // hex text instead.
                md5string = MD5.toHex(serialNumber.getBytes());
            }

            serialNumber = "AD" + md5string;
        } else {
            serialNumber = null;
        }

        return serialNumber;
    }
}
