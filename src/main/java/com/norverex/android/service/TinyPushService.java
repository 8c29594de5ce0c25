/*
 * Runs a foreground push service that keeps a logged-in connection to a push server alive and
 * turns incoming packets into notifications. Static helpers send start or stop intents and persist
 * a service state (stopped, start requested, started) in a private preferences file.
 * getCommandFromIntent maps intents to command codes, and processMessage handles them through the
 * base class's handler. Start and heartbeat commands either ping a logged-in session or reconnect,
 * a successful connect queues a login, and network messages close the connection or restart it.
 * The inner controller schedules a heartbeat wakeup after each ping and feeds acks and messages
 * back into the service.
 */
package com.norverex.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.norverex.android.R;
import com.norverex.android.error.ErrorReporter;
import com.norverex.android.notification.NotificationHandler;
import com.norverex.android.notification.Notifier;
import com.norverex.android.util.Generic;
import com.norverex.android.util.PasswordCrypto;
import com.norverex.core.Log;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.integration.jswitch.packet.Packet;

import java.io.UnsupportedEncodingException;

public class TinyPushService extends AbsForegroundService {

    public static final String TAG = TinyPushService.class.getSimpleName();
    /**
     * getCommandFromIntent compares the full action strings, so a change here changes all three
     * actions together.
     */
    private static final String ACTION_PREFIX = "com.norverex.android.tinypushservice.intent.action.";

    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_HEARTBEAT = ACTION_PREFIX + "HEARTBEAT";

    private static final String INTENT_EXTRA_ONLINE_STATUS = "OnlineStatus";
    private static final String INTENT_EXTRA_RESOURCE_ID = "ResourceId";

    private static final String PREF_KEY_USERNAME = "username";
    private static final String PREF_KEY_PASSWORD = "password"; // encrypted by PasswordCrypto
    /**
     * Used both as a preferences key and as the packet header name read in onMesg; it is reset to
     * 0 when a requested start is processed.
     */
    private static final String PREF_KEY_MISSED = "missed";
    private static final String PREF_KEY_SERVICE_STATUS = "serviceStatus";

    /**
     * Seconds passed to loginSync as its wait limit.
     */
    private static final int WAIT_SECS_FOR_LOGIN = 20;

    /**
     * Persisted under PREF_KEY_SERVICE_STATUS; isStarted treats every value other than
     * SERVICE_STATE_STOPPED as started.
     */
    private static final int SERVICE_STATE_STOPPED = 0;
    private static final int SERVICE_STATE_START_REQUESTED = 1;
    private static final int SERVICE_STATE_STARTED = 2;

    public static final int CMD_START = 5000;
    public static final int CMD_HEARTBEAT = 5002;
    public static final int CMD_LOGIN = 5003;
    public static final int CMD_SESSION_EXPIRED = 5004;
    
    private NotificationHandler mNotificationHandler;
    private SharedPreferences mPrefs;

    private TinyPushConnectionController mConnection;
    private AdaptivePingManager mPingManager = new AdaptivePingManager();

    private OnlineConstants.OnlineStatus mOnlineStatus = null;

    @Override
    protected int getCommandFromIntent(Intent intent) {
        // A null or unknown action yields 0, which matches no branch in processMessage, so that
        // message does nothing unless a stop is queued.
        int cmd = 0;

        String action = intent!= null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            cmd = CMD_START;
        } else if (ACTION_STOP.equals(action)) {
            cmd = 2; // stop command
        } else if (ACTION_HEARTBEAT.equals(action)) {
            cmd = CMD_HEARTBEAT;
        }

        return cmd;
    }

    /**
     * @param context context
     * @return true if the system status point to Enabled, and if the user has the notification enabled.
     */
    public static boolean isEnabled(Context context) {
        boolean enabled = false;
        // A disabled component returns false without reading the preference; an unset preference
        // counts as enabled.
        if(Generic.isPackageEnabled(context, TinyPushService.class)) {
            enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pushNotificationsPref", true);
        }
        return enabled;
    }

    private static void actionStart(Context ctx, int os) {
        Intent intent = new Intent(ctx, TinyPushService.class);
        intent.setAction(ACTION_START);
        // The status travels as its server integer and is turned back into an OnlineStatus with
        // OnlineConstants.get in processMessage.
        intent.putExtra(INTENT_EXTRA_ONLINE_STATUS, os);
        ctx.startService(intent);
    }

    private static void actionStop(Context ctx, int resId) {
        Intent intent = new Intent(ctx, TinyPushService.class);
        intent.setAction(ACTION_STOP);
        // Only positive IDs are attached, because processMessage reads the default 0 as no
        // message.
        if (resId > 0) {
            intent.putExtra(INTENT_EXTRA_RESOURCE_ID, resId);
        }
        ctx.startService(intent);
    }

    public static boolean isStarted(Context context) {
        return getServiceState(context) != SERVICE_STATE_STOPPED;
    }

    private static void setServiceState(Context context, int state) {
        SharedPreferences prefs = context.getSharedPreferences(TAG, 0);
        // commit writes synchronously, so the state is stored before the start or stop intent is
        // sent.
        prefs.edit().putInt( PREF_KEY_SERVICE_STATUS, state ).commit();
    }

    private static int getServiceState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TAG, 0);
        return prefs.getInt(PREF_KEY_SERVICE_STATUS, SERVICE_STATE_STOPPED);
    }

    public static void startTinyPushService(Context context, OnlineConstants.OnlineStatus os) {
        Log.d(TAG, "startTinyPushService - os:"+os);
        // A service that is already started keeps its state, so the on-create branch does not
        // reset the missed counter; the intent is still sent and can update the online status.
        if (!isStarted(context)) {
            setServiceState(context, SERVICE_STATE_START_REQUESTED);
        }
        actionStart(context, os.getServerValue());
    }

    public static void stopTinyPushService(Context context) {
        Log.d(TAG, "stopTinyPushService");
        actionStop(context, 0);
    }

    public static void stopTinyPushService(Context context, int resourceId) {
        Log.d(TAG, "stopTinyPushService - notification stringId:"+resourceId);
        actionStop(context, resourceId);
    }

    public static void setLoginInfo(Context context, String email, String password) {
        SharedPreferences prefs = context.getSharedPreferences(TAG, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREF_KEY_USERNAME, email);
        // An empty password leaves the stored encrypted one in place, while the username is always
        // overwritten.
        if (!TextUtils.isEmpty(password)) {
            String encryptedPwd = PasswordCrypto.encrypt(password);
            edit.putString(PREF_KEY_PASSWORD, encryptedPwd);
        }
        edit.commit();
    }

    @Override
    protected boolean processMessage(AbsForegroundService.ServiceHandler serviceHandler, Message msg) {
        // Any message arriving while the persisted state is stopped, such as a late heartbeat
        // wakeup, just stops the service.
        if (!isStarted(this)) {
            Log.w(TAG, "stopSelf() from the service not started");
            stopSelf();
            return true;
        }

        final int cmd = msg.what;
        // Start requested means a fresh start, so the missed counter drops to 0; already started
        // at creation means the service came back without a new request, so CMD_START is queued to
        // reconnect.
        if (1 == cmd) { // on create
            final int state = getServiceState(this);
            switch (state) {
                case SERVICE_STATE_START_REQUESTED:
                    mPrefs.edit().putInt( PREF_KEY_MISSED, 0 ).commit();
                    setServiceState(this, SERVICE_STATE_STARTED);
                    break;

                case SERVICE_STATE_STARTED:
                    Log.w(TAG, "onCreate - service might be killed abnormally. starting service automatically");
                    mServiceHandler.sendEmptyMessage(CMD_START);
                    break;

                default:
                    break;
            }

            return true;
        }

        // stop service issued by user or internal.
        if (2 == cmd || serviceHandler.hasMessages(2)) {
            // A queued stop also wins over whatever command is running now; the state is persisted
            // first so the guard above discards any later messages.
            setServiceState(this, SERVICE_STATE_STOPPED);

            if (msg.obj instanceof Intent) {
                Intent intent = (Intent) msg.obj;
                // A missing ID, or one whose string cannot be found or is empty, stops the service
                // without a notification.
                int resid = intent.getIntExtra(INTENT_EXTRA_RESOURCE_ID, 0);
                if (resid > 0) {
                    String msgStr = null;
                    try {
                        msgStr = getString(resid);
                    } catch (Resources.NotFoundException ex) {
                        Log.w(TAG, "ResourceNotFound:"+ex);
                    }
                    if (!TextUtils.isEmpty(msgStr)) {
                        NotificationHandler.NotificationData noti = new NotificationHandler.NotificationData();
                        noti.icon = R.drawable.stat_unavailable;
                        noti.title = getString(R.string.app_name);
                        noti.body = msgStr;
                        noti.ticker = msgStr;
                        noti.autoCancel=true;
                        mNotificationHandler.addNotification(noti);
                    }
                }
            }

            Log.d(TAG, "stopSelf() from CMD_STOP_SERIVCE");
            stopSelf();
            return true;
        }

        // discard if any same command is in the queue
        if (serviceHandler.hasMessages(cmd)) {
            // The current message is dropped because an identical one is still queued and will run
            // later.
            Log.d(TAG, "skipped " + cmd + ", same command is in the queue");
            return true;
        }


        // Start and heartbeat are deferred while a network message is queued, since both network
        // handlers close the connection and the connected one queues CMD_START itself.
        if (CMD_START == cmd || CMD_HEARTBEAT == cmd) {
            if (serviceHandler.hasMessages(200)) { // network disconnected
                Log.d(TAG, "skipped "+cmd+", CMD_NETWORK_DISCONNECTED is in the queue");
                return true;
            }else if (serviceHandler.hasMessages(100)) { // network connected
                Log.d(TAG, "skipped "+cmd+", CMD_NETWORK_CONNECTED is in the queue");
                return true;
            }

            // Without a network, a disconnect message is queued instead, which closes the
            // connection and shows the not-connected state.
            if (!isNetworkAvailable()) {
                Log.w(TAG, "Network is unavailable - enqueue PAUSE");
                serviceHandler.sendEmptyMessage(200);
                return true;
            }

            // CMD_START indicates new start from user (manually / automatically).

            if (msg.obj instanceof Intent) {
                Intent intent = (Intent) msg.obj;
                // Only intents carrying the extra update mOnlineStatus; heartbeat wakeups and
                // internally queued starts keep the previous status.
                if (intent.hasExtra(INTENT_EXTRA_ONLINE_STATUS)) {
                    int os = intent.getIntExtra(INTENT_EXTRA_ONLINE_STATUS, OnlineConstants.STATUS_ONLINE.getServerValue());
                    mOnlineStatus = OnlineConstants.get(os);
                }
            }

            if (mConnection.isLoggedIn()) {
                // we were connected, sent a ping.
                mConnection.sendPing(mPingManager.getPingInterval());
            } else {
                // False once the reconnect limit is reached, which leads to the long retry
                // interval in the else branch.
                boolean doReconnect = mPingManager.tickReconnectCounter();
                if (doReconnect) {
                    int count = mPingManager.getReconnectCount();

                    // The first attempt is silent; later ones show the count, e.g. the third shows
                    // "(3/10)".
                    if (count > 1) {
                        String icontentText = getString(R.string.connection_state_reestablishing);
                        icontentText += " (" + count + "/" + 10 + ")";
                        updateServiceNotification(R.drawable.stat_reconnecting, icontentText, true);
                    }

                    final String host = getString(R.string.default_push_server);
                    final String port = getString(R.string.default_push_port);

                    // Any open connection is closed first so connect starts from a closed state.
                    if (mConnection.isConnected()) {
                        mConnection.close();
                    }

                    mConnection.connect(host, port);

                    // Login runs as its own queued command; a failed connect schedules a heartbeat
                    // that comes back here and ticks the counter again.
                    if (mConnection.isConnected()) {
                        serviceHandler.sendEmptyMessage(CMD_LOGIN);
                    } else {
                        scheduleHeartbeat(mPingManager.getReconnectInterval(), "reconnect");
                    }
                } else {
                    Log.w(TAG, "failed to connect to the server - exceeded max reconnection");
                    updateServiceNotification(R.drawable.stat_unavailable, getString(R.string.not_connected), false);
                    scheduleHeartbeat(mPingManager.getLongReconnectInterval(), "reconnect");
                }
            }


        } else if (200 == cmd) { // network disconnected
            // A queued connect message supersedes this one, because that handler closes the
            // connection and restarts anyway.
            if (serviceHandler.hasMessages(100)) {
                Log.d(TAG, "skipped CMD_NETWORK_DISCONNECTED, CMD_NETWORK_CONNECTED is in the queue");
                return true;
            }

            // No heartbeat stays scheduled while offline; a later network-connected message
            // restarts through CMD_START.
            cancelHeartbeat();
            mConnection.close();

            updateServiceNotification(R.drawable.stat_unavailable, getString(R.string.not_connected), true);
        } else if (100 == cmd) { // network connected
            if (serviceHandler.hasMessages(200)) {
                Log.d(TAG, "skipped CMD_NETWORK_CONNECTED, CMD_NETWORK_DISCONNECTED is in the queue");
                return true;
            }
            
            // Closing and queuing CMD_START sends reconnection through the start path with the
            // reconnect counter logic.
            cancelHeartbeat();
            mConnection.close();
            serviceHandler.sendEmptyMessage(CMD_START);
        } else if (CMD_LOGIN == cmd) {
            // Login waits when a network change is queued, for the same reason as the start path.
            if (serviceHandler.hasMessages(200)) {
                Log.d(TAG, "skipped CMD_LOGIN, CMD_NETWORK_DISCONNECTED is in the queue");
                return true;
            }
            
            if (serviceHandler.hasMessages(100)) {
                Log.d(TAG, "skipped CMD_LOGIN, CMD_NETWORK_CONNECTED is in the queue");
                return true;
            }

            // Credentials come from setLoginInfo; the password is decrypted only when a non-empty
            // value is stored.
            String email = mPrefs.getString(PREF_KEY_USERNAME, null);
            String password = null;
            String encrypted = mPrefs.getString(PREF_KEY_PASSWORD, null);
            if (!TextUtils.isEmpty(encrypted)) {
                password = PasswordCrypto.decrypt(encrypted);
            }

            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                if (mConnection.isConnected()) {
                    // Blocks for up to WAIT_SECS_FOR_LOGIN seconds; 0 is success, a negative value
                    // a timeout, and a positive value a server error whose message is shown when
                    // the service stops.
                    int errorCode = mConnection.loginSync(email, password, WAIT_SECS_FOR_LOGIN);
                    if (0 == errorCode) {
                        // The ping manager is reset after each successful login, before the first
                        // ping.
                        mPingManager.initialise();

                        updateServiceNotification(R.drawable.stat_connected, getString( Generic.onlineStateToStrId(mOnlineStatus)), true);

                        // send heartbeat
                        mConnection.sendPing(mPingManager.getPingInterval());

                    } else if (errorCode < 0) { // time out
                        scheduleHeartbeat(mPingManager.getReconnectInterval(), "reconnect");
                    } else {
                        int msgId = ErrorReporter.getErrorMessageId(this, errorCode);
                        stopTinyPushService(this, msgId);
                    }
                } else {
                    // The connection was lost between connect and login, so a later heartbeat
                    // retries through the reconnect path.
                    scheduleHeartbeat(mPingManager.getReconnectInterval(), "reconnect");
                }
            } else {
                Log.w(TAG, "check the username/passoword are not empty");
                // Missing credentials stop the service without a message notification.
                stopTinyPushService(this);
            }
        }


        return true;
    }

    @Override
    public void onCreate() {
        mNotificationHandler = new NotificationHandler(this);
        // Same file and mode as the static state helpers, so mPrefs sees the state and credentials
        // they write.
        mPrefs = getSharedPreferences(TAG, 0);

        mConnection = new TinyPushConnectionController();

        // clear any heartbeat left scheduled by a previous instance
        cancelHeartbeat();
        
        super.onCreate();
        startForegroundCompat(getString(R.string.connection_state_connecting));
    }

    @Override
    public void onDestroy() {
        // The heartbeat is cancelled and the connection closed so neither outlives this instance.
        cancelHeartbeat();
        mConnection.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers use the static intent helpers.
        return null;
    }

    private void scheduleHeartbeat(int heartbeatSecs, String caller) {
        scheduleWakeup(ACTION_HEARTBEAT, heartbeatSecs, caller);
    }

    private void cancelHeartbeat() {
        cancelWakeup(ACTION_HEARTBEAT);
    }

    private boolean isNetworkAvailable() {
        NetworkInfo netInfo = mConnMan.getActiveNetworkInfo();
        // No active network counts as unavailable.
        return (netInfo == null)?false:netInfo.isConnected();
    }
    
    /**
     * Links the controller's ping, message and ack callbacks to the service's heartbeat scheduling
     * and notifications.
     */
    private class TinyPushConnectionController extends TinyPushController {

        @Override
        protected void sendPing(int intervalSecs) {
            try {
                // Recorded before sending; if it throws TooManyUnAckedPingsException, no ping is
                // sent and a long-interval reconnect is scheduled instead.
                mPingManager.onPingSent(intervalSecs, System.currentTimeMillis());

                super.sendPing(intervalSecs);

                // The wakeup comes 20 seconds after the ping interval, e.g. a 300 second ping
                // gives a 320 second heartbeat, so a missing ack still re-enters the heartbeat
                // path.
                int intervalToHeartbeatSecs = intervalSecs + 20;
                scheduleHeartbeat(intervalToHeartbeatSecs, "sendPing - i:"+intervalSecs);
            } catch (AdaptivePingManager.TooManyUnAckedPingsException e) {
                Log.w(TAG, e.toString());

                updateServiceNotification(R.drawable.stat_unavailable, getString(R.string.not_connected), false);
                scheduleHeartbeat(mPingManager.getLongReconnectInterval(), "reconnect");
            }
        }

        @Override
        protected void onMesg(Packet packet) {
            super.onMesg(packet);

            // Only a count above the stored one notifies: with 4 stored, a packet saying 4 is
            // logged and dropped, while 5 is stored and shown; the default -1 lets a first count
            // of 0 through.
            int missed = packet.getHeaderInt(PREF_KEY_MISSED);
            if (missed > mPrefs.getInt(PREF_KEY_MISSED, -1)) {
                mPrefs.edit().putInt(PREF_KEY_MISSED, missed).commit();

                String body = null;
                try {
                    // The body is decoded as UTF-8; if decoding throws, body stays null and the
                    // notifier is still called.
                    body = new String(packet.getBody().toByteArray(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "onMesg", e);
                }
    
                Notifier.notifyTinyPushIncomingMessage(mNotificationHandler, missed, body);
                
            } else {
                Log.w(TAG, "already handled missed count: "+missed);
            }

        }

        @Override
        protected void onPingAcked(Packet packet) {
            super.onPingAcked(packet);
            // The ack is recorded before the heartbeat is queued, so the next ping sees the
            // updated count.
            mPingManager.onPingAcked();
            
            if (mServiceHandler != null) {
                mServiceHandler.sendEmptyMessage(CMD_HEARTBEAT);
            }

            // The notification is refreshed only when it does not already show the connected icon,
            // e.g. after a reconnecting or unavailable state.
            if (mNotificationIconId!=R.drawable.stat_connected) {
                updateServiceNotification(R.drawable.stat_connected, getString( Generic.onlineStateToStrId(mOnlineStatus)), true);
            }
        }

    }


}
