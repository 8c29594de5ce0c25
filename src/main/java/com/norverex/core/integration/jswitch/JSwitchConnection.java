/*
 * Runs the client side of a command-and-header packet protocol. Outgoing requests are built as
 * Packets from mPacketFactory and handed to mConnector, and each incoming packet type arrives at
 * one of the on* handlers. A five-value state field gates which handlers act and which sends go
 * out. Sign-in moves from LOGON through onAuth and onSubProfile, then either straight to connected
 * or through a MESG STORED round trip that ends in onMessageStored. Requests that expect a reply
 * register a callback with mResponseInterpreter under a message id, and onResponse routes replies
 * back to it; results reach the rest of the app only through mDataNotifier listeners. The
 * connector, packet factory, security manager and providers are set through setters and must be in
 * place before any send or handler runs.
 */
package com.norverex.core.integration.jswitch;

import com.norverex.core.Log;
import com.norverex.core.constants.GroupAdminConstants;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.constants.OnlineConstants.OnlineStatus;
import com.norverex.core.constants.NorverexError;
import com.norverex.core.controller.AvatarController;
import com.norverex.core.controller.ErrorMessageController;
import com.norverex.core.controller.GroupControllerBase;
import com.norverex.core.integration.BridgeIntegrationListener;
import com.norverex.core.integration.ContactIntegrationListener;
import com.norverex.core.integration.CustomResponseListener;
import com.norverex.core.integration.DataMap;
import com.norverex.core.integration.GroupIntegrationListener;
import com.norverex.core.integration.GroupProvider;
import com.norverex.core.integration.HandshakeListener;
import com.norverex.core.integration.LoginListener;
import com.norverex.core.integration.MessageSink;
import com.norverex.core.integration.PersonalAccountListener;
import com.norverex.core.integration.jswitch.interfaces.NorverexConnector;
import com.norverex.core.integration.jswitch.interfaces.SwitchFacingClient;
import com.norverex.core.integration.jswitch.interfaces.SwitchFacingServer;
import com.norverex.core.integration.jswitch.packet.Packet;
import com.norverex.core.integration.jswitch.packet.PacketFactory;
import com.norverex.core.location.AccessPoint;
import com.norverex.core.location.CellInfo;
import com.norverex.core.location.GPSInfo;
import com.norverex.core.location.IsoCountry;
import com.norverex.core.location.WiFiInfo;
import com.norverex.core.main.connectors.HttpResponse;
import com.norverex.core.main.connectors.HttpViaNorverexConnector;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.bridge.Bridge;
import com.norverex.core.model.bridge.BridgeField;
import com.norverex.core.model.bridge.BridgeFieldType;
import com.norverex.core.model.contact.ContactCollection;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.contact.ContactExtendedProfile;
import com.norverex.core.model.contact.Location;
import com.norverex.core.model.group.GroupContactsCollection;
import com.norverex.core.model.group.GroupData;
import com.norverex.core.model.message.MessageData;
import com.norverex.core.util.AppVersion;
import com.norverex.core.util.ArrayUtil;
import com.norverex.core.util.ByteBufferArray;
import com.norverex.core.util.StringUtil;
import com.norverex.core.util.TimeUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The public send* methods are what the app calls to act on the session, while the on* methods
 * each take a Packet of one command type and turn it into state changes and listener
 * notifications.
 */
public class JSwitchConnection implements SwitchFacingClient, SwitchFacingServer, ProtocolConstants 
{
    private static final String TAG = "JSwitchConnection";
    /**
     * mState always holds one of these five values. A fresh sign-in goes 2, then optionally 3,
     * then 5. Resuming an existing session uses 4 in place of 2. Most user-facing send methods do
     * nothing unless the state is 5, and several handlers ignore packets while it is 1.
     */
    private static final int STATE_DISCONNECTED = 1;
    private static final int STATE_SIGNING_IN = 2;
    private static final int STATE_STORED_MESG = 3;
    private static final int STATE_RECONNECTING = 4;
    private static final int STATE_CONNECTED = 5;

    /**
     * Keeps the username, password, status, zone and pax id from the last sign-in. That lets
     * onLogonFailed and onConnectionReestablished rebuild a LOGON packet without asking the caller
     * again. Its subscriberId of -1 means there is no session to resume.
     */
    private final LogonInformation mLogonInfo;
    private final ApplicationData mApplicationData;
    private final CachedLocation mCachedLocation;
    /**
     * Used only by sendBlockFofUrlProvIf, so that blocking URL and provisioning queries run one at
     * a time.
     */
    private final Object mUrlLock;

    /**
     * Counts server redirects in the current sign-in attempt and is sent as REDIRECT-COUNT in
     * LOGON. onLogonFailed increments it. closeConnection with a non-zero reason resets it to 0,
     * and so does onConnectionLost.
     */
    private int mRedirectCount;

    private BridgeProvider mBridgeProvider;
    private ContactCollection mContactProvider;
    private GroupProvider mGroupProvider;

    private PacketFactory mPacketFactory;
    private NorverexConnector mConnector;
    private com.norverex.core.security.SecurityManager mSecurityManager;

    /**
     * Bits from setLogonFlag accumulate here by OR and are never cleared. buildLoginPacket folds
     * them into CAPABILITIES, and onMesg tests bit 0x20 to drop image and audio messages.
     */
    private int mFlags;
    private int mState;
    /**
     * Holds the contact or group whose history was last requested by sendHistoryRequest, or -1
     * when there is none. onMesg and onBridgeMesg use it to decide who a history message belongs
     * to, and onMessageStored resets it when the history batch ends in the connected state.
     */
    private long mHistoryContactId;

    private final DatamapHandler mDataMapHandler;
    private final DataNotifier mDataNotifier;
    /**
     * Maps outgoing message ids to callbacks and unacknowledged packets. onResponse feeds it every
     * RESP, and resendPackets replays what it still holds after a resumed session.
     */
    private final ResponseInterpreter mResponseInterpreter;

    private GroupControllerBase mGroupController;

    /**
     * These toggles are stored by sendSignInRequest or by setters, and each one adds its own bit
     * to CAPABILITIES in buildLoginPacket. mIsTinyPushEnabled also triggers the extra NOTIFY
     * packets after stored messages and when a bridge is enabled.
     */
    private boolean mIsSpamFilterEnabled;
    private boolean mIsBridgeSpamFilterEnabled;
    private boolean mIsBridgeHistoryEnabled;
    private boolean mIsTinyPushEnabled;
    /**
     * Defaults to true, so CAPABILITIES carries the redirect bit unless setRedirectEnabled(false)
     * is called before signing in.
     */
    private boolean mIsRedirectEnabled;
    
    /**
     * Starts disconnected with no subscriber id and no history request. It creates no connector,
     * packet factory or security manager, so their setters must be called before use.
     */
    public JSwitchConnection(String currentVersion)
    {
        this.mLogonInfo = new LogonInformation();
        this.mApplicationData = new ApplicationData();
        this.mCachedLocation = new CachedLocation();
        this.mUrlLock = new Object();

        this.mRedirectCount = 0;
        this.mFlags = 0;
        this.mState = STATE_DISCONNECTED;
        this.mHistoryContactId = -1;
        this.mResponseInterpreter = new ResponseInterpreter();
        this.mIsSpamFilterEnabled = false;
        this.mIsBridgeSpamFilterEnabled = false;
        this.mIsBridgeHistoryEnabled = false;
        this.mIsTinyPushEnabled = false;
        this.mIsRedirectEnabled = true;
        this.mApplicationData.currentVersion = currentVersion;
        
        this.mDataNotifier = new DataNotifier();
        this.mDataMapHandler = new DatamapHandler();
        // The handler must publish parsed data to the same notifier that the add*Listener methods
        // register on. Otherwise data parsed from group, bridge and profile packets would never
        // reach listeners.
        this.mDataMapHandler.setDataNotifier(this.mDataNotifier);
    }

    /**
     * Presets the subscriber id. The stored username is still null at this point, so
     * sendSignInRequest still takes the fresh sign-in path. The preset id reaches LOGON as SUB-ID
     * only when another path, such as onConnectionReestablished, sets the reconnecting state
     * first.
     */
    public JSwitchConnection(String currentVersion, long subscriberId)
    {
        this(currentVersion);
        this.mLogonInfo.subscriberId = subscriberId;
    }

    /**
     * The add and remove listener methods only forward to mDataNotifier, which owns every listener
     * list that this class notifies.
     */
    public void addBridgeIntegrationListener(BridgeIntegrationListener listener)
    {
        this.mDataNotifier.addBridgeIntegrationListener(listener);
    }

    public void addContactDetailsReceivedListener(ContactIntegrationListener listener)
    {
        this.mDataNotifier.addContactDetailsReceivedListener(listener);
    }

    public void addGroupIntegrationListener(GroupIntegrationListener listener)
    {
        this.mDataNotifier.addGroupIntegrationListener(listener);
    }

    public void addHandshakeListener(HandshakeListener listener)
    {
        this.mDataNotifier.addHandshakeListener(listener);
    }

    public void addLoginListener(LoginListener listener)
    {
        this.mDataNotifier.addLoginListener(listener);
    }

    public void removeLoginListener(LoginListener listener)
    {
        this.mDataNotifier.removeLoginListener(listener);
    }

    public void addMessageSink(MessageSink listener)
    {
        this.mDataNotifier.addMessageSink(listener);
    }

    public void addPersonalAccountListener(PersonalAccountListener listener)
    {
        this.mDataNotifier.addPersonalAccountListener(listener);
    }

    /**
     * Returns null when no username has been stored yet, which is why onConnectionReestablished
     * checks for null before sending. sendSignInRequest stores the username before calling this,
     * so its call always gets a packet. The headers come from mApplicationData and mLogonInfo as
     * they are at call time.
     */
    protected Packet buildLoginPacket(String paxUserId)
    {
        Packet output = null;
        if (this.mLogonInfo.username == null) 
        {
            return output;
        }

        output = this.mPacketFactory.getNewPacketInstance(true);

        output.setCommand("LOGON");
        output.setHeader("APP-TYPE", this.mApplicationData.appType);
        output.setHeader("OPERATOR", this.mApplicationData.operator != null ? this.mApplicationData.operator : "UNKNOWN");
        output.setHeader("PROTOCOL-VERSION", "2.0");

        // SUB-ID is sent only when resuming. The server then sees which session to continue, and a
        // fresh sign-in never presents an old id.
        if ((this.mLogonInfo.subscriberId != -1) && (getState() == STATE_RECONNECTING)) 
        {
            output.setHeader("SUB-ID", this.mLogonInfo.subscriberId);
        }

        output.setHeader("CLIENT-VERSION", this.mApplicationData.currentVersion);
        if (this.mApplicationData.appIdentifier != null)
        {
            output.setHeader("APP-IDENTIFIER", this.mApplicationData.appIdentifier);
        }
        if (this.mApplicationData.uniqueClientId != null)
        {
            output.setHeader("CLIENT-ID", this.mApplicationData.uniqueClientId);
        }
        if (paxUserId != null)
        {
            output.setHeader("X-PAX-USER-ID", paxUserId);
        }
        // A null versionData falls back to "generic". Otherwise the value is lowercased, even
        // though setVersionData already stores it lowercased.
        output.setHeader("VERSION-DATA", this.mApplicationData.versionData != null ? this.mApplicationData.versionData.toLowerCase() : "generic");
        output.setHeader("NAME", this.mLogonInfo.username);
        if ((this.mLogonInfo.zoneId != null) && (this.mLogonInfo.zoneId.length() > 0))
        {
            output.setHeader("ZONE", this.mLogonInfo.zoneId);
        }

        // Two bits are always set, and each enabled toggle ORs in its own bit. For example, mFlags
        // of 0x20 with only redirect enabled gives 0x20 | 4 | 0x80000 | 0x40000 = 0xC0024.
        int capabilities = this.mFlags | 4 | 0x80000;
        if (this.mIsSpamFilterEnabled)
        {
            capabilities |= 0x1000;
        }
        if (this.mIsBridgeSpamFilterEnabled)
        {
            capabilities |= 8;
        }
        if (this.mIsTinyPushEnabled)
        {
            capabilities |= 0x4000;
        }
        if (this.mIsRedirectEnabled) 
        {
            capabilities |= 0x40000;
        }
        if (this.mIsBridgeHistoryEnabled) 
        {
            capabilities |= 0x80;
        }
        output.setHeader("CAPABILITIES", capabilities);
        // Tells the server how many redirects this attempt has already followed. The value is 0 on
        // a first try and goes up by one each time onLogonFailed follows a redirect.
        output.setHeader("REDIRECT-COUNT", this.mRedirectCount);

        Log.v(TAG, "Logon packet built: \n" + output);

        return output;
    }


    /**
     * The reply carries only the bridge and invite ids. sendAcceptBridgeContactInvitation adds
     * ACCEPTED 1, while sendDeclineBridgeContactInvitation sends it as is, so a missing ACCEPTED
     * header is what marks a decline.
     */
    private Packet buildStandardBridgeInviteReply(long bridgeId, long inviteId)
    {
        Packet reply = null;
        
        reply = this.mPacketFactory.getNewPacketInstance(true);
        reply.setCommand("BRIDGE CONTACT ADD RESP");
        reply.setHeader("BRIDGE-ID", bridgeId);
        reply.setHeader("RESPONSE-ID", inviteId);
        return reply;
    }
    
    /**
     * Fetches the key's authorisation result over HTTP through the connector, and on success sends
     * the returned body, self-encrypted, as BRIDGE REGISTER FIELDS. It returns true only on that
     * path. A null key logs and returns false with nothing sent. A non-null key always ends by
     * clearing the pending key in the profile.
     */
    public boolean checkFacebookAuthorisationKey(String url, String key)
    {
        boolean isSuccessful = false;
        if (key != null)
        {
            // url must contain '/', because everything before the first slash becomes the host and
            // the rest, slash included. becomes the path. For example, "h/a/b" gives host "h" and
            // path "/a/b", and the query string is then appended to the path.
            int split = url.indexOf('/');
            String host = url.substring(0, split);
            String path = url.substring(split, url.length());
            String urlVariables = "?client_key=" + key + "&sub_id=" + this.mLogonInfo.subscriberId;
            try
            {
                // The request goes to port 80 on the host with client_key and sub_id as query
                // variables. An exception from the request is caught below, so the
                // profile-clearing update still runs.
                HttpViaNorverexConnector httpConnector = new HttpViaNorverexConnector(host, path + urlVariables, 80);
                Log.d(TAG, "Get Facebook auth: " + host + path + urlVariables);
                HttpResponse response = httpConnector.getHttpResponseData();

                switch (response.getStatusCode()) 
                {
                    default :
                    {
                        Log.w(TAG, "Facebook wasn't authorised correctly.");
                    }
                    break;

                    case 200 :
                    {
                        String successful = response.getHeader("success");

                        // A 200 status alone is not enough: the response must also carry a
                        // "success" header equal to "1", ignoring case. Otherwise the method falls
                        // through to the warning and isSuccessful stays false.
                        if ((successful != null) && (successful.equalsIgnoreCase("1")))
                        {
                            // build a packet
                            Packet bridgeFieldsPacket = this.mPacketFactory.getNewPacketInstance(true);
                            bridgeFieldsPacket.setCommand("BRIDGE REGISTER FIELDS");
                            
                            try 
                            {
                                // The body is encrypted with the session's own key before sending,
                                // and the length of the current IV goes in the IV header. The
                                // receiver uses that header to detect an encrypted body.
                                byte[] dataMap = this.mSecurityManager.selfEncrypt(response.getBody());
                                // Encryption is signalled using the IV header.
                                bridgeFieldsPacket.setHeader("IV", this.mSecurityManager.getCurrentIV().length);
                                bridgeFieldsPacket.setBody(dataMap);
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, "sendBridgeFieldsRegister", e);
                                // If encryption fails, the break leaves the switch before anything
                                // is sent, so no fields packet goes out and the result stays
                                // false.
                                break;
                            }
                            this.mConnector.send(bridgeFieldsPacket);
                            Log.d(TAG, "Facebook authorisation success.");
                            isSuccessful = true;
                            break;
                        }
                        Log.w(TAG, "Facebook wasn't authorised correctly.");
                    }
                    break;
                }
            } 
            catch (Exception e)
            {
                Log.e(TAG, "IO exception.", e);
            }
            
            // This runs whatever the HTTP outcome was. It sets f_req under
            // user_data.extbridge.pending to an empty string, which undoes the key that
            // sendFacebookAuthorisationKey published.
            Packet profileUpdate = this.mPacketFactory.getNewPacketInstance(true);
            profileUpdate.setCommand("SUB PROFILE UPDATE");
            
            DataMap mapDataToSend = new DataMap();
            DataMap keyData = new DataMap();
            keyData.add("f_req", "");
            mapDataToSend.add("user_data.extbridge.pending", keyData);
            profileUpdate.setBody(mapDataToSend.toByteData());
            this.mConnector.send(profileUpdate);
            // Passes a null key to listeners, the counterpart of the generated key that
            // sendFacebookAuthorisationKey passes when it starts the flow.
            this.mDataNotifier.notifyFacebookKeyReceived(null);
        }
        else
        {
            Log.w(TAG, "No Facebook key was found.");
        }
        return isSuccessful;
    }

    /**
     * Drops the cached cell, GPS, country and area values. After this, sendMyLocationAccessControl
     * finds nothing to resend.
     */
    private void clearCachedLocationData()
    {
        this.mCachedLocation.cachedCellInfo = null;
        this.mCachedLocation.cachedGPSInfo = null;
        this.mCachedLocation.cachedCountry = null;
        this.mCachedLocation.cachedArea = null;
    }

    /**
     * Always ends in the disconnected state, even if closing the connector throws. Reason 0 is a
     * quiet close: it neither notifies sign-out nor resets the redirect count. onLogonFailed and
     * tempDisconnect rely on this when switching hosts or dropping a temporary link.
     */
    public void closeConnection(int disconnectReason)
    {
        Log.d(TAG, "Closing connection - reason:" + disconnectReason);
        try 
        {
            this.mConnector.close(disconnectReason);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Exception while closing connection, we don't usually care.");
        }

        // For any non-zero reason, listeners hear about the sign-out and the redirect count starts
        // over for the next attempt.
        if (disconnectReason != 0)
        {
            this.mDataNotifier.notifySignOut();
            this.mRedirectCount = 0;
        }

        setState(STATE_DISCONNECTED);
    }

    /**
     * Re-opens the link if needed and offers the old session again. The reconnecting state is set
     * first because buildLoginPacket adds SUB-ID only in that state, and sendFirst puts LOGON
     * ahead of anything already queued.
     */
    public void onConnectionReestablished()
    {
        setState(STATE_RECONNECTING);
        if (!this.mConnector.isConnected()) 
        {
            this.mConnector.connect();
        }
        Packet reconnectionPacket = buildLoginPacket(null);
        if (reconnectionPacket != null)
        {
            this.mConnector.sendFirst(reconnectionPacket);
        }
    }

    /**
     * A bridge id of 0 or less builds a personal contact, and a positive one builds a contact
     * bound to that bridge. Callers pass -1 for personal contacts.
     */
    private ContactData createContactContainer(long aContactId, long aBridgeId)
    {
        ContactData contact;
        if (aBridgeId <= 0) 
        {
            contact = new ContactData(aContactId);
        }
        else 
        {
            contact = new ContactData(aContactId, aBridgeId);
        }
        return contact;
    }

    /**
     * Asks the server to send messages stored since the given times. A value of -1 leaves out the
     * matching FROM header. The request needs a known subscriber id, and it is used both at the
     * end of sign-in and by nothing else here.
     */
    protected void doMessageStored(int count, long privateMicros, long groupMicros, boolean includeSelf)
    {
        if (this.mLogonInfo.subscriberId == -1) 
        {
            Log.w(TAG, "Tried to send a 'MESG_STORED' but no subscriber ID is set!");
            return;
        } 

        // The callback is registered under this id, which is drawn from the factory before the
        // packet is built. The RESP carrying this id is then routed to the callback below.
        final long packetId = this.mPacketFactory.getNextMessageId();

        Packet output = this.mPacketFactory.getNewPacketInstance(true);

        output.setCommand("MESG STORED");
        output.setHeader("COUNT", count);
        if (privateMicros != -1)
        {
            String timeStr = TimeUtil.toTimestampFormat(privateMicros);
            output.setHeader("FROM-PRIVATE", timeStr);
        }
        if (groupMicros != -1)
        {
            String timeStr = TimeUtil.toTimestampFormat(groupMicros);
            output.setHeader("FROM-GROUP", timeStr);
        }
        output.setHeader("INCLUDE-SELF", includeSelf ? 1 : 0);

        this.mResponseInterpreter.registerCustomInterpreter(packetId, output, new ResponseInterpreter.ICustomInterpreter()
        {
            public boolean onResponse(long packetId, int aWhat, int aStatus, long aTimestamp, String aErrorMessage)
            {
                // A status of 0 is left unconsumed. Only a non-zero status, which is how the end
                // of the stored batch is reported, calls onMessageStored and moves the state
                // machine on.
                boolean consumed = aStatus == 0 ? false : true;
                if (consumed)
                {
                    JSwitchConnection.this.onMessageStored(aStatus);
                }
                return consumed;
            }
        });
        this.mConnector.send(output);
        this.mDataNotifier.notifyHandshakeStatusChange(4, -1);
    }

    private int getState()
    {
        return this.mState;
    }

    public long getSubscriberId()
    {
        return this.mLogonInfo.subscriberId;
    }

    /**
     * True for both the fresh and the resuming sign-in states. onSubProfile uses it to decide
     * whether the profile packet finishes sign-in.
     */
    public boolean isInSignInState()
    {
        return (getState() == STATE_SIGNING_IN) || (getState() == STATE_RECONNECTING);
    }

    /**
     * Handles the server's challenge. The packet is accepted only while signing in or
     * reconnecting. When reconnecting, a negative ENCRYPTION-TYPE means the server offers to
     * resume, and answering with the reconnection key ends the handshake here. Any other path
     * answers with a SALSA-encrypted password when ENCRYPTION-TYPE is 1, and fails the logon
     * otherwise.
     */
    public void onAuth(Packet auth)
    {
        int currentState = getState();
        
        if ((currentState != STATE_SIGNING_IN) && (currentState != STATE_RECONNECTING))
        {
            Log.e(TAG, "Got AUTH when we are in a bad state. Our state = " + getState() + ", allowed states are 2 and 4");
            return;
        } 

        this.mDataNotifier.notifyHandshakeStatusChange(1, 5);

        int encType = auth.getHeaderInt("ENCRYPTION-TYPE");

        // A TIMESTAMP header sets the server clock offset in TimeUtil, which later history
        // requests use to convert local times.
        long timeStamp = auth.getHeaderTimestamp("TIMESTAMP");
        
        if (timeStamp != -1) 
        {
            TimeUtil.setServerTime(timeStamp);
        }
        
        boolean isResuming = false;

        if (currentState == STATE_RECONNECTING) 
        {
            if (encType < 0)
            {
                isResuming = true;
                
                // Steps the connector's packet sequence back by one before answering a resume. The
                // sequence is the one later sent in PS headers.
                this.mConnector.deduct1fromPacketSequence();
                Log.d(TAG, "onAuth(): Resuming session.");
                
                // On success the method returns at once: there is no password auth, no new-session
                // notice and no version check, because the old session carries on.
                if (sendReconnectionAuth(auth.getBody())) 
                {
                    // Finished authorising following a reconnect.
                    return;
                }
                Log.w(TAG, "Client couldnt resume session.");
                // When no reconnection key can be produced, the session is dropped and the state
                // becomes signing in. encType is still negative here, so the flow reaches the
                // final else below and reports a failed logon.
                onSessionEnded();
                setState(STATE_SIGNING_IN);
            } 
            else 
            {
                Log.d(TAG, "onAuth(): Server refuses to resume session.");
                onSessionEnded();
                setState(STATE_SIGNING_IN);
            }
        }

        // Sent only once the session is not being resumed, so isResuming is always false at this
        // point.
        this.mDataNotifier.notifyNewSession(isResuming);

        String version = auth.getHeader("CLIENT-VERSION");

        if (version != null)
        {
            // The server's CLIENT-VERSION is parsed as a double, for example "2.5", and compared
            // with the version passed to the constructor. Only a strictly higher server version
            // produces an upgrade notice, with its url, description and mandatory flag.
            AppVersion serverAppVersion = new AppVersion(Double.parseDouble(version));
            AppVersion currentAppVersion = new AppVersion(this.mApplicationData.currentVersion);
            if (serverAppVersion.isHigherThan(currentAppVersion))
            {
                Log.d(TAG, "Update Available");
                Log.d(TAG, "Our version: " + currentAppVersion + ", Server version: " + serverAppVersion);
                String url = auth.getHeader("VERSION-DATA");
                String description = auth.getHeader("UPGRADE-DESC");
                boolean mandatory = auth.getHeaderBool("MANDATORY-UPGRADE");
                this.mDataNotifier.notifyNewVersion(serverAppVersion.toString(), url, description, mandatory);
            }
        }

        if (encType == 1) 
        {
            try 
            {
                Log.d(TAG, "onAuth - Signing in using encryption.");
                // The password is encoded as UTF-8 before it goes into the SALSA exchange. If that
                // encoding threw, the auth would be skipped but the progress notice below would
                // still be sent.
                byte[] utfPassword = this.mLogonInfo.password.getBytes("UTF-8");
                sendSALSAEncryptedAuth(auth.getBody(), utfPassword, this.mLogonInfo.status);
            }
            catch (UnsupportedEncodingException e) 
            {
                Log.e(TAG, "onAuth", e);
            }
            this.mDataNotifier.notifyHandshakeStatusChange(1, 10);
        }
        else 
        {
            // Any encryption type other than 1 ends the session and closes with reason 3.
            // Listeners see the handshake end and a logon failure.
            onSessionEnded();
            closeConnection(3);
            this.mDataNotifier.notifyHandshakeStatusChange(5, 100);
            this.mDataNotifier.notifyLogonFailed("Server no longer supports required encoding!");
        }
    }

    /**
     * Hands the avatar body to the custom response listener registered under this MESG-ID. That
     * listener is how sendAvatarRequest, which registers under its packet's id, receives the data.
     */
    public void onAvatar(Packet avatar)
    {
        this.mDataNotifier.notifyCustomResponse(avatar.getHeaderInt("MESG-ID"), avatar.getBody());
    }

    /**
     * Ignored unless connected or when the bridge is unknown. A non-zero body value adds the
     * contact to a one-member chat group and notifies the contact, the group and the join. A zero
     * value reports that the contact left the group.
     */
    public void onBridgeChatContact(Packet bridgeChatContact)
    {
        if (getState() != STATE_CONNECTED) 
        {
            return;
        }
        long bridgeId = bridgeChatContact.parseHeaderID("BRIDGE-ID");
        long chatId = bridgeChatContact.parseHeaderID("CHAT-ID");
        long contactId = bridgeChatContact.parseHeaderID("CONTACT-ID");
        ByteBufferArray body = bridgeChatContact.getBody();
        int result = 0;

        // Each body byte is shifted into place from the top of a 64-bit value downward and summed
        // into result. Only whether result ends up zero is used.
        for (int i = 0; i < body.size(); i++) 
        {
            result = (int) (result + ((long) body.at(i) << (56 - i * 8)));
        }
        Bridge bridge = this.mBridgeProvider.getBridge(bridgeId);
        if (bridge == null)
        {
            Log.e(TAG, "onBridgeChatContact(...): Couldn't find bridge ID " + bridgeId);
            return;
        }
        // The group name is built from the ids. For example, chat 7 on bridge 3 gives
        // "ChatGroup_+7_bridge_3".
        GroupData group = new GroupData(chatId, "ChatGroup_+" + chatId + '_' + "bridge" + '_' + bridgeId, bridgeId);

        if (result != 0)
        {
            ContactData contact = createContactContainer(contactId, bridgeId);
            contact.setPersonalContact(false);
            this.mDataNotifier.notifyContactDetailsReceived(contact);
            this.mDataNotifier.notifyGroupDetailsReceived(group);
            // The count is set after the group details notice and before the join notice, so the
            // join is reported with a count of 1.
            group.setCount(1);
            this.mDataNotifier.notifyGroupContactJoined(group, new GroupContactsCollection.GroupContact(contactId));
        }
        else 
        {
            this.mDataNotifier.notifyGroupContactLeft(group, contactId);
        }
    }

    public void onBridgeContact(Packet aBridgeContact)
    {
        DataMap data = new DataMap(aBridgeContact.getBody());
        this.mDataMapHandler.parseBridgeContactsList(data);
    }

    /**
     * Reports an incoming bridge contact invitation. CONTACT-ID is used when present, and
     * REQUEST-ID otherwise. The packet is ignored unless connected.
     */
    public void onBridgeContactAdd(Packet bridgeContactAdd)
    {
        if (getState() != STATE_CONNECTED) 
        {
            Log.w(TAG, "onBridgeOff(): Called while not connected.");
            return;
        }
        long bridgeId = bridgeContactAdd.getHeaderLong("BRIDGE-ID");
        long contactId = bridgeContactAdd.parseHeaderID("CONTACT-ID");
        if (contactId == -1) 
        {
            contactId = bridgeContactAdd.parseHeaderID("REQUEST-ID");
        }
        ContactData contact = new ContactData(contactId, bridgeId);
        contact.setUsername(bridgeContactAdd.getHeader("NAME"));
        contact.setNickName(bridgeContactAdd.getHeader("NICKNAME"));
        String message = null;
        
        // A non-empty body is taken as the invitation text. With no body, listeners get a null
        // message.
        if (bridgeContactAdd.getContentLength() > 0) 
        {
            message = bridgeContactAdd.getBody().toString();
            if (message == null)
            {
                Log.e(TAG, "onBridgeContactAdd - the message is ill formed");
            }
        }
        this.mDataNotifier.notifyContactInvitationReceived(contact, message);
    }

    /**
     * Builds an inbound message from a bridge. The bridge must be known to mBridgeProvider. The
     * source is resolved by id, then by username, and finally created from the NAME header. The
     * target is a group when TARGET-ID is set, otherwise it is the source itself unless a history
     * lookup already chose one.
     */
    public void onBridgeMesg(Packet bridgeMesg)
    {
        int currentState = getState();

        Log.d(TAG, "onBridgeMesg - Current state " + currentState);

        long bridgeId = bridgeMesg.getHeaderLong("BRIDGE-ID");
        Bridge bridge = this.mBridgeProvider.getBridge(bridgeId);
        if (bridge == null)
        {
            Log.e(TAG, "onBridgeMesg(...): Couldn't find bridge ID " + bridgeId);
            return;
        }
       
        boolean isLast = false;
        
        // Unlike onMesg, the LAST and HIST values are read as booleans, so a header present with a
        // false value still counts as false.
        if (bridgeMesg.getHeader("LAST") != null) 
        {
            isLast = bridgeMesg.getHeaderBool("LAST");
        }

        boolean isHistory = false;
        
        if (bridgeMesg.getHeader("HIST") != null) 
        {
            isHistory = bridgeMesg.getHeaderBool("HIST");
        }

        long serverTime = bridgeMesg.getHeaderTimestamp("TIMESTAMP");
        long sourceId = bridgeMesg.parseHeaderID("SOURCE-ID");
        long targetId = bridgeMesg.parseHeaderID("TARGET-ID");
        String sourceUsername = bridgeMesg.getHeader("SOURCE-USERNAME");

        Contactable targetContact = null;
        Contactable sourceContact = null;
        
        // A SOURCE-ID lookup wins over SOURCE-USERNAME. The username path runs only when no id was
        // sent.
        if (sourceId != -1)
        {
            sourceContact = this.mContactProvider.getContact(sourceId, bridge.getId());
        }
        else if (sourceUsername != null)
        {
            sourceContact = this.mContactProvider.getContact(sourceUsername, bridgeId);

            if (sourceContact == null) 
            {
                // When the username is the bridge account's own, the message was sent by this
                // user, so the source becomes the user's own contact. Either way, the target
                // becomes the contact whose history was requested.
                if (bridge.getUsername().equalsIgnoreCase(sourceUsername))
                {
                    sourceContact = this.mContactProvider.getContact(this.mLogonInfo.subscriberId, -1);
                }
                targetContact = this.mContactProvider.getContact(this.mHistoryContactId, bridgeId);
            }
        }

        // A TARGET-ID means a group chat on this bridge. In that case, the unknown-source creation
        // below is skipped.
        if (targetId != -1)
        {
            targetContact = this.mGroupProvider.getGroup(targetId, bridge.getId());
        }
        else 
        {
            // An unknown sender can only be created from a NAME header. Without one the message is
            // dropped. The new contact is stored and announced before the message so that
            // listeners can resolve it.
            if (sourceContact == null) 
            {
                String name = bridgeMesg.getHeader("NAME");
                if (name == null)
                {
                    Log.e(TAG, "onBridgeMesg(...): Couldn't find stored contact, and no name specified. Ignored.");
                    return;
                } 

                ContactData unknownContact = createContactContainer(sourceId, bridge.getId());
                unknownContact.setUsername(name);
                unknownContact = this.mContactProvider.putContact(unknownContact);
                sourceContact = unknownContact;
                this.mDataNotifier.notifyContactDetailsReceived(unknownContact);
            }
            // A one-to-one bridge message is filed under its sender when no history target was
            // chosen.
            if (targetContact == null) 
            {
                targetContact = sourceContact;
            }
        }
        
        MessageData message;

        message = MessageData.createInboundMsg(bridgeMesg.getHeaderLong("MESG-ID"),
                                               sourceContact, 
                                               targetContact, 
                                               bridgeMesg.getBody().toByteArray(), 
                                               isLast, 
                                               isHistory, 
                                               serverTime, 
                                               bridgeMesg.getHeader("CONTENT-TYPE"), 
                                               bridgeMesg.getHeaderLong("TOTAL-LENGTH"), 
                                               bridgeMesg.getHeaderLong("CORRELATION-ID"));

        // Messages that arrive while waiting for the stored batch are marked. Listeners can then
        // tell catch-up messages from live ones.
        message.setIsFromMesStoredRequest(getState() == STATE_STORED_MESG);
        this.mDataNotifier.notifyMessageReceived(message);
    }

    /**
     * Bridge on and off notices are passed on in any state except disconnected, together with the
     * REASON text when turning off.
     */
    public void onBridgeOff(Packet bridgeOff)
    {
        if (getState() == STATE_DISCONNECTED) 
        {
            Log.w(TAG, "onBridgeOff(): Called while disconnected.");
            return;
        } 
        long bridgeId = bridgeOff.getHeaderLong("BRIDGE-ID");
        String message = bridgeOff.getHeader("REASON");
        this.mDataNotifier.notifyBridgeOff(bridgeId, message);
    }

    public void onBridgeOn(Packet bridgeOn)
    {
        if (getState() == STATE_DISCONNECTED) 
        {
            Log.w(TAG, "onBridgeOn(): Called while disconnected.");
            return;
        } 
        long bridgeId = bridgeOn.getHeaderLong("BRIDGE-ID");
        this.mDataNotifier.notifyBridgeOn(bridgeId);
    }

    /**
     * Turns the server's registration form into BridgeField objects. Each body entry's key names a
     * field, and its inner map gives type, label, default, position, value, required and regex.
     * The list is delivered under TRANS-ID. An empty body delivers nothing, and packets are
     * ignored unless connected.
     */
    public void onBridgeRegister(Packet bridgeRegister)
    {
        if (getState() != STATE_CONNECTED) 
        {
            Log.w(TAG, "onBridgeRegister(): Called while disconnected.");
            return;
        }
        long transId = bridgeRegister.getHeaderLong("TRANS-ID");
        if (bridgeRegister.getContentLength() > 0) 
        {
            Vector bridgeFields = new Vector(10, 10);
            DataMap map = new DataMap(bridgeRegister.getBody());
            int size = map.size();

            for (int i = 0; i < size; i++) 
            {
                String key = map.getKeyAt(i);

                DataMap innerMap = map.getValueDataMapAt(i);

                // Entries whose type does not map to a BridgeFieldType are skipped, so the list
                // holds only recognised fields.
                BridgeFieldType fieldType = BridgeFieldType.valueOf(innerMap.getValueString("type"));

                if (fieldType == null) 
                {
                    continue;
                }
                String label = innerMap.getValueString("label");
                String defaultValue = innerMap.getValueString("default");
                // A missing pos becomes -1, and only the exact string "1" in required marks a
                // field as required.
                int position = innerMap.getValueInt("pos", -1);
                String value = innerMap.getValueString("value");
                boolean required = innerMap.getValueString("required").equalsIgnoreCase("1");
                String regex = innerMap.getValueString("regex");

                bridgeFields.addElement(new BridgeField(fieldType, label, required, defaultValue, value, regex, position, key));
            }

            this.mDataNotifier.notifyBridgeFieldsReceived(transId, bridgeFields);
        }
    }

    /**
     * The link dropped without a sign-out. The location cache and redirect count are reset so that
     * the next connection starts clean, and listeners get a handshake status.
     */
    public void onConnectionLost()
    {
        clearCachedLocationData();
        this.mRedirectCount = 0;
        this.mDataNotifier.notifyHandshakeStatusChange(6, 0);
    }

    /**
     * Sends an update for a personal contact, carrying only the headers that were present. A
     * CONTACT-ID that cannot be parsed is logged and ignored, and so is anything received while
     * disconnected.
     */
    public void onContactDetail(Packet contactDetail)
    {
        if (getState() == STATE_DISCONNECTED) 
        {
            Log.w(TAG, "onContactDetail(): Called while disconnected.");
            return;
        }

        long contactId = contactDetail.parseHeaderID("CONTACT-ID");

        if (contactId == -1)
        {
            Log.w(TAG, "onContactDetail(): Contact ID could not be parsed");
        }
        else
        {
            // A missing or unparseable ONLINE-STATUS leaves the contact offline instead of failing
            // the whole packet.
            OnlineConstants.OnlineStatus onlineStatus = OnlineConstants.STATUS_OFFLINE;
            try
            {
                int onlineStatusInt = contactDetail.getHeaderInt("ONLINE-STATUS");
                onlineStatus = OnlineConstants.get(onlineStatusInt);
            }
            catch (Exception e)
            {
            }
            String statusLine = contactDetail.getHeader("STATUS");
            String nickname = contactDetail.getHeader("NICKNAME");
            String isPersonalContact = contactDetail.getHeader("CONTACT");
            
            ContactData contact = createContactContainer(contactId, -1);

            if (statusLine != null) 
            {
                contact.setStatusMessage(statusLine);
            }
            if (nickname != null) 
            {
                contact.setNickName(nickname);
            }
            if (onlineStatus != null) 
            {
                contact.setOnlineStatus(onlineStatus);
            }
            // The personal-contact flag is set only when the CONTACT header exists. "T" in any
            // case, or "1", means true; any other value means false.
            if (isPersonalContact != null) 
            {
                contact.setPersonalContact("T".equalsIgnoreCase(isPersonalContact) || "1".equals(isPersonalContact));
            }
            this.mDataNotifier.notifyContactDetailsReceived(contact);
        }
    }

    /**
     * Passes the BALANCE header to listeners. If reading the header throws, the error is logged
     * and nothing is notified.
     */
    public void onCreditBalance(Packet packet)
    {
        try
        {
            int balance = packet.getHeaderInt("BALANCE");
            Log.d(TAG, "New balance of " + balance + " received from server.");
            this.mDataNotifier.notifyCreditBalanceReceived(balance);
        }
        catch (Exception e)
        {
            Log.e(TAG, "onCreditBalance: Failed to get balance header.", e);
        }
    }

    /**
     * Another login took over this session. The session and location cache are dropped and the
     * connection closes with a non-zero reason, so listeners get a sign-out notice before the
     * ghosted notice.
     */
    public void onGhosted(Packet ghosted)
    {
        Log.d(TAG, "onGhosted");

        onSessionEnded();
        clearCachedLocationData();
        closeConnection(2);
        this.mDataNotifier.notifyGhosted();
    }

    /**
     * Maps the ACTION number through GroupAdminConstants and reports who acted, on whom, and in
     * which group. Ignored while disconnected.
     */
    public void onGroupAdmin(Packet groupAdmin) 
    {   
        if (getState() == STATE_DISCONNECTED)
        {
            Log.w(TAG, "onGroupAdmin(): Called while disconnected.");
            return;
        }
        long groupId = groupAdmin.parseHeaderID("GROUP-ID");
        long targetId = groupAdmin.parseHeaderID("TARGET-ID");
        long sourceId = groupAdmin.parseHeaderID("SOURCE-ID");
        int adminStatusInt = groupAdmin.getHeaderInt("ACTION");
        GroupAdminConstants.GroupAdminStatus adminStatus = GroupAdminConstants.get( adminStatusInt );
        this.mDataNotifier.notifyAdminStatusUpdated(groupId, sourceId, targetId, adminStatus);
    }

    /**
     * Group updates, bridge contact lists and icons carry a DataMap body, which DatamapHandler
     * parses into notifications. This class only wraps the body.
     */
    public void onGroupUpdate(Packet groupUpdate)
    {
        DataMap map = new DataMap(groupUpdate.getBody());
        this.mDataMapHandler.parseGroupUpdate(map);
    }

    /**
     * Icon data goes to the AvatarController singleton when it exists. Parse errors are caught and
     * logged together with the whole packet.
     */
    public void onIcon(Packet aIconPacket)
    {
        try
        {
            DataMap data = new DataMap(aIconPacket.getBody());
            DatamapHandler.ContactIcon icon = this.mDataMapHandler.parseIcon(data);
            AvatarController avatarControl = AvatarController.getInstance();
            if (avatarControl != null)
            {
                avatarControl.updateBridgeAvatar(icon.mUserName, icon.mBridgeId, icon.mChecksum, icon.mAvatarPayload, true);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error while parsing icon packet.", e);
            Log.e(TAG, aIconPacket.toString());
        }
    }

    /**
     * Completes sign-in for listeners. If the requested status is not plain online, it is sent
     * straight away. For offline while connected, that call signs out with a keep-alive.
     */
    public void onLogonSuccessful(OnlineStatus onlineStatus)
    {
        Log.d(TAG, "onLogonSuccessful - onlineStatus:" + onlineStatus);
        this.mDataNotifier.notifyHandshakeStatusChange(5, 100);
        this.mDataNotifier.notifyLogonSuccess(onlineStatus);
        if (!OnlineConstants.STATUS_ONLINE.equals(onlineStatus))
        {
            sendMyPresenceOnlineStatus(onlineStatus);
        }
    }

    /**
     * Handles rejection during sign-in or resume. REASON 31 or 32 carries a new host in the body,
     * and this method follows it unless that host is the one already preferred. Any other reason
     * ends the session and reports the REASON text as the failure.
     */
    public void onLogonFailed(Packet logonFailed)
    {
        int state = getState();
        if ((state != STATE_SIGNING_IN) && (state != STATE_RECONNECTING)) 
        {
            Log.w(TAG, "onLogonFailed() While not signing in or reconnecting");
            return;
        }
        String reason = logonFailed.getHeader("REASON");

        // A REASON that is not a number keeps errorCode at -1, which falls into the generic
        // failure branch.
        int errorCode = -1;
        try
        {
            errorCode = Integer.parseInt(reason);
        }
        catch (NumberFormatException e)
        {
        }

        // Both codes redirect, but 32 also drops the session first. The next sign-in then starts
        // fresh and does not try to resume the old subscriber id.
        if ((errorCode == 31) || (errorCode == 32) )
        {
            if (errorCode == 32) 
            {
                onSessionEnded();
            }

            String host;
            try
            {
                host = new String(logonFailed.getBody().toByteArray(), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                host = new String(logonFailed.getBody().toByteArray());
            }

            Log.w(TAG, "onLogonFailed(): We have been told to connect to somewhere else: " + host);
            // A redirect to the host already in use would loop. The preferred server is cleared
            // and the logon fails with a circular redirection message.
            if ((host != null) && (this.mConnector.getPrefferedHost().equalsIgnoreCase(host)))
            {
                Log.e(TAG, "We have been redirected to the same host...");
                this.mConnector.clearPreferredServer();

                onSessionEnded();
                closeConnection(3);
                this.mDataNotifier.notifyHandshakeStatusChange(5, 100);
                this.mDataNotifier.notifyLogonFailed("Error: Circular redirection.");
            }
            else 
            {
               
                // Reason 0 closes quietly and keeps the redirect count, and the count is then
                // raised for the next LOGON. The close also sets the disconnected state, which
                // sendSignInRequest requires before it will try the new host with the stored
                // credentials.
                closeConnection(0);
                this.mRedirectCount += 1;
                this.mConnector.setPreferredServer(host, null);

                // If the subscriber id survived (code 31) and the username is unchanged, this
                // retry enters the reconnecting state and offers SUB-ID. Bridge history is not
                // passed here, so the seven-argument overload turns it off for the retry.
                sendSignInRequest(this.mLogonInfo.username, this.mLogonInfo.password, this.mLogonInfo.status, this.mLogonInfo.paxUserId, this.mIsSpamFilterEnabled, this.mIsBridgeSpamFilterEnabled, this.mLogonInfo.zoneId);
            }
        }
        else
        {
            onSessionEnded();
            closeConnection(3);
            this.mDataNotifier.notifyHandshakeStatusChange(5, 100);
            this.mDataNotifier.notifyLogonFailed(reason);
        }
    }

    /**
     * Routes one chat message. Packets with a BRIDGE-ID go to onBridgeMesg. Continuation chunks,
     * marked by CORRELATION-ID, are passed on without contacts. Otherwise source and target are
     * resolved according to the state, unknown senders are created, and the message is delivered
     * unless the multimedia filter applies.
     */
    public void onMesg(Packet mesg)
    {
        int currentState = getState();

        Log.d(TAG, "onMesg - Current state " + currentState);

        if (mesg.getHeaderLong("BRIDGE-ID") != -1)
        {
            onBridgeMesg(mesg);
            return;
        }
        long messageId = mesg.getHeaderLong("MESG-ID");
        long correlationId = mesg.getHeaderLong("CORRELATION-ID");
        long serverTime = mesg.getHeaderTimestamp("TIMESTAMP");
        int sourceId = mesg.getHeaderInt("SOURCE-ID");
        long targetId = mesg.parseHeaderID("TARGET-ID");

        // A TARGET-ID of 0 or more means the message was sent to a group. A missing id parses as
        // -1, which means a private message to this user.
        boolean targetIsGroup = targetId >= 0;
        
        String sourceName = mesg.getHeader("NAME");

        boolean isLast;
        
        // Here LAST and HIST count whenever the header is present, whatever its value.
        if (mesg.getHeader("LAST") != null)
        {
            isLast = true;
        }
        else
        {
            isLast = false;
        }
        boolean isHistory;
        
        if (mesg.getHeader("HIST") != null)
        {
            isHistory = true;
        }
        else
        {
            isHistory = false;
        }

        ByteBufferArray body = mesg.getBody();
        
        // A packet with no body still produces a message, with an empty byte array.
        byte[] bodyBytes = body != null ? body.toByteArray() : new byte[0];
        
        MessageData message;
        
        // Continuation packets of a split message carry the first packet's id as CORRELATION-ID.
        // They are delivered without source or target, on the expectation that listeners join them
        // to the first chunk.
        if (correlationId >= 0)
        {
            message = MessageData.createInboundMsg(messageId, null, null, bodyBytes, isLast, isHistory, serverTime, mesg.getHeader("CONTENT-TYPE"), mesg.getHeaderLong("TOTAL-LENGTH"), correlationId);
        }
        else
        {
            ContactData me = this.mContactProvider.getContact(this.mLogonInfo.subscriberId);
            Contactable sourceContact = null;
            Contactable targetContactable;
            
            if (targetIsGroup)
            {
                targetContactable = this.mGroupProvider.getGroup(targetId);
            }
            else
            {
                // For private messages, the state decides the target. While signing in, resuming
                // or fetching stored messages the target is always this user and history is
                // switched off. While connected, history messages need an outstanding history
                // request.
                switch (currentState)
                {
                    // There is no break, so signing in falls through into the reconnecting case.
                    // Both log, report handshake progress and address the message to this user.
                    case STATE_SIGNING_IN :
                    {
                        Log.d(TAG, "onMesg(...): Got message while connecting.");
                    }
                    case STATE_RECONNECTING :
                    {
                        Log.d(TAG, "onMesg(...): Got message while reconnecting.");
                        this.mDataNotifier.notifyHandshakeStatusChange(4, -1);
                        targetContactable = me;
                        isHistory = false;
                    }
                    break;

                    case STATE_STORED_MESG :
                    {
                        targetContactable = me;
                        isHistory = false;
                    }
                    break;

                    case STATE_CONNECTED :
                    {
                        // A history message without a pending request is dropped. With one, the
                        // message is outgoing when its source is this user, and then the history
                        // contact is the target; otherwise the history contact is the sender.
                        if (isHistory)
                        {
                            if (this.mHistoryContactId < 0)
                            {
                                Log.e(TAG, "onMesg(...): Private history message received with no outstanding request.");
                                return;
                            } 

                            ContactData historyContact = this.mContactProvider.getContact(this.mHistoryContactId);

                            if (sourceId == me.getId())
                            {
                                sourceContact = me;
                                targetContactable = historyContact;
                            }
                            else 
                            {
                                sourceContact = historyContact;
                                targetContactable = me;
                            }
                        } 
                        else 
                        {
                            targetContactable = me;
                        }
                    }
                    break;

                    default :
                    {
                        Log.e(TAG, "onMesg(...): Invalid state " + currentState);
                        return;
                    }
                }
            }

            // Unless the history branch already chose the sender, the source is looked up by
            // SOURCE-ID.
            if (sourceContact == null)
            {
                sourceContact = this.mContactProvider.getContact(sourceId);
            }

            // An unknown sender with a negative id drops the message. A valid id creates a
            // contact, named by the NAME header or by a placeholder, which is stored and announced
            // before the message.
            if (sourceContact == null)
            {
                if (sourceId < 0) 
                {
                    Log.e(TAG, "onMesg(...): Bad message source ID.");
                    return;
                } 

                ContactData unknownContact = new ContactData(sourceId);
                if (sourceName != null) 
                {
                    unknownContact.setNickName(sourceName);
                    unknownContact = this.mContactProvider.putContact(unknownContact);
                    this.mDataNotifier.notifyContactDetailsReceived(unknownContact);
                }
                else
                {
                    Log.e(TAG, "onMesg(...): Server assumes we know about this contact - we do not.");
                    // The placeholder wraps the id, for example "??? 42 ???". The contact stays
                    // visible and can be renamed later by a CONTACT DETAIL.
                    unknownContact.setNickName("??? " + sourceId + " ???");
                    unknownContact = this.mContactProvider.putContact(unknownContact);
                    this.mDataNotifier.notifyContactDetailsReceived(unknownContact);
                }

                sourceContact = unknownContact;
            }

            if ((targetContactable == null) || (sourceContact == null))
            {
                Log.e(TAG, "onMesg(...): One of the message contacts is unknown. Discarding the message.");
                return;
            }

            // An ADVERT-URL header turns the message into an advert, which also carries the
            // IMP-ID. sendAdvertImpression later reports that id back.
            String advertUrl = mesg.getHeader("ADVERT-URL");

            if (advertUrl != null)
            {

                String advertImpressionId = mesg.getHeader("IMP-ID");

                message = MessageData.createAdvertMsg(messageId, sourceContact, targetContactable, advertUrl, bodyBytes, isLast, isHistory, serverTime, mesg.getHeader("CONTENT-TYPE"), mesg.getHeaderLong("TOTAL-LENGTH"), correlationId, advertImpressionId);
            }
            else
            {
                message = MessageData.createInboundMsg(messageId, sourceContact, targetContactable, bodyBytes, isLast, isHistory, serverTime, mesg.getHeader("CONTENT-TYPE"), mesg.getHeaderLong("TOTAL-LENGTH"), correlationId);
            }

            message.setIsFromMesStoredRequest(getState() == STATE_STORED_MESG);
        }
        
        // When logon flag bit 0x20 was set through setLogonFlag, any message whose MIME type
        // starts with image/ or audio/ is dropped here. Continuation chunks are tested the same
        // way.
        boolean picVoiceDisabled = (this.mFlags & 0x20) != 0;
        
        if ((picVoiceDisabled) && ((message.getMimeType().startsWith("image/")) || (message.getMimeType().startsWith("audio/"))))
        {
            Log.w(TAG, "onMesg(...): We sent the NO multimedia flag but we recieved one, ignore.");
        }
        else 
        {
            this.mDataNotifier.notifyMessageReceived(message);
        }
    }

    /**
     * Called when a MESG STORED or MESG HIST reply ends with a non-zero status. In the
     * stored-messages state it completes sign-in and, with tiny push on, sends CONTACT DETAIL
     * NOTIFY 1. When connected, it ends the current history batch and clears the pending history
     * contact. In other states it only checks the status.
     */
    protected void onMessageStored(int aStatusCode)
    {
        switch (getState())
        {
            case STATE_STORED_MESG :
                setState(STATE_CONNECTED);
                onLogonSuccessful(this.mLogonInfo.status);
                if (this.mIsTinyPushEnabled)
                {
                    Log.d(TAG, "Sending tiny push enable flag.");
                    Packet packet = this.mPacketFactory.getNewPacketInstance(true);
                    packet.setCommand("CONTACT DETAIL");
                    packet.setHeader("NOTIFY", 1L);
                    this.mConnector.send(packet);
                }
                break;
            case STATE_CONNECTED :
                this.mHistoryContactId = -1;
                this.mDataNotifier.notifyEndOfMessageStored();
                break;
        }

        // Statuses 8 and 6 are the expected batch-end codes. Any other non-zero status is logged,
        // but the state change above has already happened.
        if ((aStatusCode != 8) && (aStatusCode != 6))
        {
            Log.e(TAG, "onMessageStored - Invalid statusCode - " + aStatusCode);
        }
    }

    /**
     * Pings need no reply. The state is only checked for logging.
     */
    public void onPing(Packet ping)
    {
        if (getState() != STATE_CONNECTED)
        {
            Log.w(TAG, "onP(): Called not connected.");
        }
    }

    /**
     * Decodes a RESP and hands it to the interpreter by MESG-ID. A TYPE 0 body holds a status
     * number, and a TYPE 1 body holds an error text. Ignored while disconnected.
     */
    public void onResponse(Packet response)
    {
        if (getState() == STATE_DISCONNECTED) 
        {
            Log.w(TAG, "onResponse(): Called while disconnected.");
            return;
        }

        int what = response.getHeaderInt("WHAT");
        int type = response.getHeaderInt("TYPE");
        long messageId = response.parseHeaderID("MESG-ID");

        long timestamp = response.getHeaderLong("TIMESTAMP");

        int statusCode = -1;
        String errorMesssage = null;

        ByteBufferArray body = response.getBody();
        if (response.getBody() != null)
        {
            if (type == 0) 
            {
                try 
                {
                    ByteArrayInputStream bais = new ByteArrayInputStream(body.toByteArray());
                    DataInputStream din = new DataInputStream(bais);

                    // The status is read as an 8-byte big-endian long and cast to int. A shorter
                    // body throws, and the error is logged.
                    statusCode = (int) din.readLong();
                }
                catch (Exception e) 
                {
                    Log.e(TAG, "onResponse(...): Problem parsing status code.", e);
                }
            } 
            else if (type == 1) 
            {
                errorMesssage = response.getBody().toString();
            }
            else
            {
                Log.e(TAG, "onResponse(...): Wrong type in response: " + type);
            }
        }

        // When there was no body, or the type was not 0, the status passed on is -1.
        this.mResponseInterpreter.onResponse(messageId, what, statusCode, timestamp, errorMesssage);
    }

    /**
     * Forgets the session. Resetting the subscriber id to -1 makes the next sign-in fresh, with
     * the sequence reset and no SUB-ID. The encryption type and plain reconnection key are
     * cleared, and pending outgoing messages are dropped so that they are not resent.
     */
    private void onSessionEnded()
    {
        this.mLogonInfo.subscriberId = -1;
        
        this.mSecurityManager.setEncryptionType(-1);
        this.mSecurityManager.setPlainReconnectionKey(null);

        this.mResponseInterpreter.clearOutgoingMessages();
    }

    /**
     * Takes this user's profile. During a fresh sign-in it first stores the reconnection key: from
     * the encrypted body when encryption type 1 is active, or from the plain RK header otherwise.
     * It then parses the profile DataMap, which sits between the IV prefix and the RK suffix.
     * During sign-in, it then finishes the handshake.
     */
    public void onSubProfile(Packet subProfile)
    {
        Log.d(TAG, "onSubProfile() - current state:" + getState());
        if (getState() == STATE_DISCONNECTED)
        {
            Log.e(TAG, "Got SUB PROFILE while we were supposed to be disconnected.");
        }
        else
        {
            int rkLength = 0;
            // The key is taken only during a fresh sign-in. A resumed session keeps the key it
            // already has.
            if (getState() == STATE_SIGNING_IN)
            {
                if (this.mSecurityManager.getEncryptionType() == 1)
                {
                    String rawRKLength = subProfile.getHeader("RK");
                    if (rawRKLength != null) 
                    {
                        // With encryption, RK gives the key's byte length at the end of the body,
                        // and the security manager decrypts the key from that body.
                        rkLength = Integer.parseInt(rawRKLength);
                    }
                    try
                    {
                        this.mSecurityManager.subProfileCommandReceived(subProfile.getBody(), rkLength);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "onSubProfile", e);
                    }
                }
                else 
                {
                    String rawRK = subProfile.getHeader("RK");
                    if (rawRK != null) 
                    {
                        this.mSecurityManager.setPlainReconnectionKey(rawRK.getBytes());
                    }
                }
            }

            // The IV header gives the length of the IV bytes at the start of the body. A missing
            // header, read as -1, or an error means 0, so the DataMap starts at byte 0.
            int ivSize = 0;
            try
            {
                ivSize = subProfile.getHeaderInt("IV");
                if (ivSize == -1) 
                {
                    ivSize = 0;
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "onSubProfile", e);
            }

            ByteBufferArray body = subProfile.getBody();
            
            if (body != null)
            {
                // The IV and RK lengths are removed from the body size. For example, a 100-byte
                // body with IV 8 and RK 16 gives trimLength 76, so the buffer is made from the
                // original bytes with 8 and 84.
                int trimLength = body.size() - (ivSize + rkLength);
    
                ByteBufferArray dataMapBuffer = new ByteBufferArray(body.getOriginalBytes(), ivSize, trimLength + ivSize);
                if (dataMapBuffer != null)
                {
                    DataMap data = new DataMap(dataMapBuffer);
    
                    ContactData contactData = this.mDataMapHandler.parseSubProfile(data, isInSignInState());
    
                    if (contactData != null)
                    {
                        ContactExtendedProfile ext = contactData.getExtendedProfile();
                        // The extended profile is read before storeContact and set back on the
                        // contact it returns, so the profile parsed from this packet is kept. The
                        // stored id becomes the subscriber id used for pings, stored messages and
                        // resume.
                        contactData = this.mContactProvider.storeContact(contactData);
                        contactData.setExtendedProfile(ext);
                        this.mLogonInfo.subscriberId = contactData.getId();
                        this.mDataNotifier.notifyPersonalContactDataReceived(contactData);
                    }
                }
            }

            if (isInSignInState())
            {
                // A missing LAST-ONLINE reads as -1, and then there is nothing to catch up on. A
                // resumed session first replays unacknowledged packets, and the state goes
                // straight to connected. Otherwise the state becomes stored messages and the
                // backlog since that time is requested.
                long lastOnline = subProfile.getHeaderTimestamp("LAST-ONLINE");
                if (lastOnline == -1.0D)
                {
                    if (getState() == STATE_RECONNECTING) 
                    {
                        resendPackets();
                    }
                    setState(STATE_CONNECTED);
                    onLogonSuccessful(this.mLogonInfo.status);
                }
                else
                {
                    setState(STATE_STORED_MESG);
                    doMessageStored(0, lastOnline, -1L, false);
                }
            }
        }
    }

    /**
     * Reads SUB-ID from the body, defaulting to -1, and announces a contact filled in from the
     * same map. This answers sendSubProfileQuery.
     */
    public void onSubProfileQuery(Packet packet)
    {
        DataMap map = new DataMap(packet.getBody());
        long id = map.getValueLong("SUB-ID", -1);
        ContactData data = createContactContainer(id, -1);
        this.mDataMapHandler.parseContactUpdate(data, map);
        this.mDataNotifier.notifyContactDetailsReceived(data);
    }

    /**
     * Answers a URL request. If the connection was opened only for the request while signed out,
     * it is closed quietly here. The reply is reported to the interpreter as what 20 with status
     * 0, and the body goes to the waiting listener under MESG-ID.
     */
    public void onURL(Packet responsePacket)
    {
        if (getState() == STATE_DISCONNECTED) 
        {
            tempDisconnect();
        }

        long mesgId = responsePacket.getHeaderLong("MESG-ID");

        this.mResponseInterpreter.onResponse(mesgId, 20, 0, -1, null);
        this.mDataNotifier.notifyCustomResponse(responsePacket.getHeaderInt("MESG-ID"), responsePacket.getBody());
    }

    /**
     * Sends again every packet the interpreter still holds as unacknowledged, in order. The list
     * is locked during the loop so that responses cannot change it mid-iteration.
     */
    protected void resendPackets()
    {
        Vector packets = this.mResponseInterpreter.getUnackedPackets();

        if (packets == null)
        {
            return;
        }
        synchronized (packets) 
        {
            for (int i = 0; i < packets.size(); i++) 
            {
                ResponseInterpreter.UnackedPacket unackedPacket = (ResponseInterpreter.UnackedPacket)packets.elementAt(i);
                this.mConnector.send(unackedPacket.getPacket());
                Log.w(TAG, "Resent packet " + i);
            }
        }
    }

    /**
     * Accepts a bridge invite in any state except disconnected. The callback announces the
     * contact, marked with state 0, only after the server answers with status 0.
     */
    public void sendAcceptBridgeContactInvitation(long inviteContactId, long bridgeId)
    {
        if (getState() == STATE_DISCONNECTED)
        {
            return;
        }
        
        ContactData contact = createContactContainer(inviteContactId, bridgeId);
        contact.setState(0);
        Packet packet = buildStandardBridgeInviteReply(bridgeId, inviteContactId);
        packet.setHeader("ACCEPTED", 1L);

        long packetId = this.mPacketFactory.getNextMessageId(); 
        registerInterpreterContactUpdate(packetId, packet, contact);
        this.mConnector.send(packet);
    }

    /**
     * Accepts a personal invite. The server replies to CONTACT ADD RESP, and only a status of 0
     * announces the contact as a personal contact in state 0.
     */
    public void sendAcceptContactInvitation(long contactId)
    {
        Log.d(TAG, "sendAcceptContactInvitation:" + contactId);
        if (getState() == STATE_DISCONNECTED) 
        {
            Log.w(TAG, "failed to sendAcceptContactInvitation() - disconnected");
            return;
        }
        
        ContactData contact = createContactContainer(contactId, -1);
        contact.setState(0);
        contact.setPersonalContact(true);
        long packetId = this.mPacketFactory.getNextMessageId(); 
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("CONTACT ADD RESP");
        packet.setHeader("SOURCE-ID", contactId);
        packet.setHeader("ACCEPTED", 1L);

        registerInterpreterContactUpdate(packetId, packet, contact);
        this.mConnector.send(packet);
    }

    public void sendAddBridgeContact(long aBridgeId, String aBridgeUsername, String invitationMessage)
    {
        sendAddContact(-1, aBridgeId, aBridgeUsername, invitationMessage);
    }

    /**
     * Sends nothing unless connected. A bridge id together with a username always sends BRIDGE
     * CONTACT ADD. Otherwise a contact id sends CONTACT ADD by TARGET-ID, and a username alone
     * sends CONTACT ADD by NAME. With none of these, it logs and sends nothing.
     */
    private void sendAddContact(long aContactId, long aBridgeId, String aUsername, String aInvitationMessage)
    {
        if (getState() == STATE_CONNECTED)
        {
            Packet packet = this.mPacketFactory.getNewPacketInstance(true);
            // A null or empty invitation is replaced by a fixed default text, so the body is never
            // empty.
            if ((aInvitationMessage == null) || (aInvitationMessage.length() <= 0))
            {
                String msg= "This user wants to add you as a contact.";
                packet.setBody(msg.getBytes());
            }
            else
            {
                packet.setBody(aInvitationMessage.getBytes());
            }
            if ((aBridgeId != -1) && (aUsername != null))
            {
                Log.d(TAG, "sendAddContact(...): " + aUsername + "(Bridge " + aBridgeId + ") -'" + aInvitationMessage + "'");
                packet.setCommand("BRIDGE CONTACT ADD");
                packet.setHeader("BRIDGE-ID", aBridgeId);
                packet.setHeader("ID", aUsername);
            }
            else if (aContactId != -1)
            {
                Log.d(TAG, "sendAddContact(...): " + aContactId + " - '" + aInvitationMessage + "'");
                packet.setCommand("CONTACT ADD");
                packet.setHeader("TARGET-ID", aContactId);
            }
            else if (aUsername != null)
            {
                Log.d(TAG, "sendAddContact(...): " + aUsername + " - '" + aInvitationMessage + "'");
                packet.setCommand("CONTACT ADD");
                packet.setHeader("NAME", aUsername);
            }
            else 
            {
                Log.e(TAG, "sendAddContact(...): Insufficient information to add contact.");
                return;
            }
            this.mConnector.send(packet);
        }
    }

    public void sendAddPersonalContact(long contactId, String aInvitationMessage)
    {
        sendAddContact(contactId, -1, null, aInvitationMessage);
    }

    public void sendAddPersonalContact(String username, String aInvitationMessage)
    {
        sendAddContact(-1, -1, username, aInvitationMessage);
    }

    /**
     * Reports the IMP-ID that onMesg attached to an advert message. A null id is logged and
     * nothing is sent.
     */
    public void sendAdvertImpression(String advertImpressionId)
    {
       if (advertImpressionId == null)
       {
           Log.w(TAG, "Advert impression null!!!");
           return;
       }
       
       Log.d(TAG, "Sending advert impression: " + advertImpressionId);

       Packet packet = this.mPacketFactory.getNewPacketInstance(true);

       packet.setCommand("AD_ACTION");
       packet.setHeader("IMP-ID", advertImpressionId);
       packet.setBody(new byte[0]);

       this.mConnector.send(packet);
    }
    
    /**
     * Blocks the calling thread until the avatar arrives, the server refuses, or 30 seconds pass,
     * and returns the bytes or null. onAvatar delivers the body to the listener registered under
     * the packet's MESG-ID. The interpreter and the timer below wake the waiting thread on refusal
     * and on timeout.
     */
    public byte[] sendAvatarRequest(long contactableId, boolean isGroup, int size)
    {
        final Object lock = new Object();

        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("AVATAR");
        packet.setHeader("ID", contactableId);
        packet.setHeader("SIZE", size);
        if (isGroup)
        {
            packet.setHeader("GROUP", "T");
        }

        // The id is read back from the packet's own MESG-ID header. onAvatar looks up the listener
        // by that same header, so the two must match.
        int packetId = packet.getHeaderInt("MESG-ID");

        final CustomResponseListener listener = new CustomResponseListener(lock);

        this.mDataNotifier.addCustomResponseListener(packetId, listener);

        this.mResponseInterpreter.registerCustomInterpreter(packetId, packet, new ResponseInterpreter.ICustomInterpreter()
        {
            public boolean onResponse(long packetId, int aWhat, int aStatus, long aTimestamp, String aErrorMessage)
            {
                if (aStatus != 0)
                {
                    Log.w(TAG, "CustomInterpreter: Server denied this AVATAR request: " + aStatus);
                    synchronized (lock) 
                    {
                        lock.notify();
                    }
                }
                return true;
            }
        });

        // This timer is the upper bound on the wait. It is cancelled once the wait ends, but it
        // fires and notifies anyway if the wait is still running after 30000 ms.
        Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                synchronized (lock) 
                {
                    lock.notify();
                    Log.w(TAG, "sendAvatarRequest(...): Internal timeout. Notified.");
                }
            }
        }, 30000);

        // The packet is sent while holding the lock, and wait then releases it. A reply on another
        // thread cannot notify until the wait has begun, so a fast reply is not missed.
        synchronized (lock) 
        {
            this.mConnector.send(packet);
            try
            {
                lock.wait();
                timer.cancel();
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, "Main: Interrupted while waiting for avatar.", e);
            }
        }

        byte[] avatarData = listener.getData();

        // An empty avatar is reported as null, the same as a missing one, so callers only need to
        // check for null.
        if ((avatarData != null) && (avatarData.length == 0))
        {
            Log.d(TAG, "Avatar length 0 - setting to null.");
            avatarData = null;
        }

        return avatarData;
    }

    /**
     * Returns false only when not connected. A true result means the IGNORE request was sent. The
     * contact is announced as blocked only once the server answers with status 0.
     */
    public boolean sendBlockContact(long contactId)
    {
        boolean success = true;
        if (getState() != STATE_CONNECTED)
        {
            success = false;
        }
        else
        {
            ContactData contact = createContactContainer(contactId, -1);
            contact.setBlocked(true);

            long packetId = this.mPacketFactory.getNextMessageId(); 
            Packet packet = this.mPacketFactory.getNewPacketInstance(true);
            packet.setCommand("IGNORE");
            packet.setHeader("TARGET-ID", contactId);
            packet.setHeader("PRIVATE", "T");

            registerInterpreterContactUpdate(packetId, packet, contact);
            this.mConnector.send(packet);
        }
        return success;
    }

    /**
     * Listeners hear the bridge is off only from a RESP with what 14 and status 0. Other replies
     * are left unconsumed.
     */
    public void sendBridgeDisabled(final long bridgeId)
    {
        final long messageId = this.mPacketFactory.getNextMessageId();
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("BRIDGE OFF");
        packet.setHeader("BRIDGE-ID", bridgeId);
        ResponseInterpreter.ICustomInterpreter interpreter = new ResponseInterpreter.ICustomInterpreter()
        {
            public boolean onResponse(long packetId, int aWhat, int aStatus, long aTimestamp, String aErrorMessage)
            {
                boolean consumed;
            
                if ((aWhat == 14) && (aStatus == 0)) 
                {
                    JSwitchConnection.this.mDataNotifier.notifyBridgeOff(bridgeId, null);
                    consumed = true;
                }
                else 
                {
                    consumed = false;
                }
                return consumed;
            }
        };
        this.mResponseInterpreter.registerCustomInterpreter(messageId, packet, interpreter);
        this.mConnector.send(packet);
    }

    /**
     * Sends BRIDGE ON with LAST 1. The callback announces the bridge as on for what 14 with status
     * 0 and consumes every reply. With tiny push on, a BRIDGE UPDATE NOTIFY 1 follows for the same
     * bridge.
     */
    public void sendBridgeEnabled(final long bridgeId, int onlineStatus)
    {
        final long messageId = this.mPacketFactory.getNextMessageId();
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("BRIDGE ON");
        packet.setHeader("BRIDGE-ID", bridgeId);
        packet.setHeader("ONLINE-STATUS", onlineStatus);
        packet.setHeader("LAST", 1L);

        ContactData me = this.mContactProvider.getContact(this.mLogonInfo.subscriberId);

        // An empty checksum_list body is attached only when this user's own contact is known and
        // has privilege bit 0x100000.
        if ((me != null) && ((me.getPriviliges() & 0x100000) != 0)) 
        {
            DataMap checkSumList = new DataMap();
            checkSumList.add("checksum_list", new ByteBufferArray(new byte[0]));
            packet.setBody(checkSumList.toByteData());
        }

        this.mResponseInterpreter.registerCustomInterpreter(messageId, packet, new ResponseInterpreter.ICustomInterpreter()
        {
            public boolean onResponse(long packetId, int aWhat, int aStatus, long aTimestamp, String aErrorMessage)
            {
                if ((aWhat == 14) && (aStatus == 0))
                {
                    JSwitchConnection.this.mDataNotifier.notifyBridgeOn(bridgeId);
                }
                
                return true;
            }
        });

        this.mConnector.send(packet);

        if (this.mIsTinyPushEnabled) 
        {
            Packet notifyOn = this.mPacketFactory.getNewPacketInstance(true);
            notifyOn.setCommand("BRIDGE UPDATE");
            notifyOn.setHeader("BRIDGE-ID", bridgeId);
            notifyOn.setHeader("NOTIFY", 1L);
            this.mConnector.send(notifyOn);
        }
    }

    /**
     * Sends the filled-in registration form encrypted. Entries with a null or empty value are left
     * out, and each key is rewritten with only its first letter upper case. Nothing is sent when
     * not connected or when encryption fails.
     */
    public void sendBridgeFieldsRegister(Hashtable fields, long bridgeId)
    {
        if (getState() != STATE_CONNECTED) 
        {
            return;
        }
        
        Packet bridgeFieldsPacket = this.mPacketFactory.getNewPacketInstance(true);
        bridgeFieldsPacket.setCommand("BRIDGE REGISTER FIELDS");
        DataMap map = new DataMap();
        Enumeration keys = fields.keys();

        while (keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            String val = (String)fields.get(key);
            if ((val != null) && (val.length() > 0))
            {
                // Keys must be non-empty for substring. For example, "userNAME" becomes "Username"
                // and "pin" becomes "Pin".
                key = key.substring(0, 1).toUpperCase() + key.substring(1).toLowerCase();
                map.add(key, val);
            }
        }
        
        try 
        {
            byte[] dataMap = this.mSecurityManager.selfEncrypt(map.toByteData());
            // Encryption is signalled using the IV header.
            bridgeFieldsPacket.setHeader("IV", mSecurityManager.getCurrentIV().length);
            bridgeFieldsPacket.setBody(dataMap);
        }
        catch (Exception e)
        {
            Log.e(TAG, "sendBridgeFieldsRegister", e);
            return;
        }
        this.mConnector.send(bridgeFieldsPacket);
    }

    /**
     * Asks the server for the registration form for a bridge type. The reply comes back through
     * onBridgeRegister, and errors go through the generic bridge callback. Returns -1 without
     * sending when not connected.
     */
    public long sendBridgeFieldsRequest(long bridgeId)
    {
        long messageId = -1;

        if (getState() != STATE_CONNECTED)
        {
            return messageId;
        }
        
        messageId = this.mPacketFactory.getNextMessageId();
        long packetId = this.mPacketFactory.getNextMessageId();
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("BRIDGE REGISTER");
        packet.setHeader("BRIDGE-TYPE", bridgeId);
        registerGenericBridgeInterpreter(packetId, packet, bridgeId);
        this.mConnector.send(packet);
        return messageId;
    }

    /**
     * The shared callback for bridge requests consumes every reply. An error text is shown to the
     * user, and when the reply's what is 14 the bridge is also marked offline.
     */
    private void registerGenericBridgeInterpreter(long aPacketId, Packet aPacket, final long aBridgeId)
    {
        this.mResponseInterpreter.registerCustomInterpreter(aPacketId, aPacket, new ResponseInterpreter.ICustomInterpreter()
        {
            public boolean onResponse(long packetId, int aWhat, int aStatus, long aTimestamp, String aErrorMessage)
            {
                if (aErrorMessage != null) 
                {
                    if (aWhat == 14) 
                    {
                        Bridge bridge = JSwitchConnection.this.mBridgeProvider.getBridge(aBridgeId);
                        bridge.setStatus(OnlineConstants.STATUS_OFFLINE);
                    }
                    ErrorMessageController.fireError(aErrorMessage);
                }
                return true;
            }
        });
    }

    /**
     * Sends the identity both ways, as a BRIDGE UPDATE and as a profile entry under the bridge's
     * key. Both are skipped when not connected.
     */
    public void sendBridgeIdentity(long bridgeId, String nickname, String statusMessage, OnlineStatus status)
    {
        if (getState() != STATE_CONNECTED)
        {
            return;
        }
        
        sendBridgeIdentityByBridgeUpdate(bridgeId, nickname, statusMessage);
        sendBridgeIdentityBySubProfileUpdate(bridgeId, nickname, statusMessage, status);
    }

    private void sendBridgeIdentityByBridgeUpdate(long bridgeId, String nickname, String statusMessage)
    {
        long packetId = this.mPacketFactory.getNextMessageId();
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("BRIDGE UPDATE");
        packet.setHeader("BRIDGE-ID", bridgeId);

        // In BRIDGE UPDATE, a null nickname or status leaves the value unchanged. An empty string
        // sends REMOVE-NICKNAME or REMOVE-STATUS instead, which clears it.
        if (nickname != null) 
        {
            if (nickname.length() > 0) 
            {
                packet.setHeader("NICKNAME", nickname);
            } 
            else 
            {
                packet.setHeader("REMOVE-NICKNAME", true);
            }
        }

        if (statusMessage != null) 
        {
            if (statusMessage.length() > 0) 
            {
                packet.setHeader("STATUS", statusMessage);
            } 
            else
            {
                packet.setHeader("REMOVE-STATUS", true);
            }
        }

        registerGenericBridgeInterpreter(packetId, packet, bridgeId);
        this.mConnector.send(packet);
    }

    /**
     * Writes nickname, status text and state into the profile under
     * user_data.extbridge.b<bridgeId>. Empty strings are simply left out here. If all three
     * arguments are null, nothing is sent.
     */
    private void sendBridgeIdentityBySubProfileUpdate(long bridgeId, String nickname, String statusMessage, OnlineStatus status)
    {
        if ((nickname == null) && (statusMessage == null) && (status == null))
        {
            Log.w(TAG, "Bridge update has only null parameters.");
            return;
        }
        long packetId = this.mPacketFactory.getNextMessageId();
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        
        packet.setCommand("SUB PROFILE UPDATE");
        
        DataMap mapDataToSend = new DataMap();
        DataMap identityMap = new DataMap();
        if ((nickname != null) && (nickname.length() > 0))
        {
            identityMap.add("nicknameoutline", nickname);
        }
        if ((statusMessage != null) && (statusMessage.length() > 0))
        {
            identityMap.add("statusoutline", statusMessage);
        }
        if (status != null)
        {
            identityMap.add("state", String.valueOf(status.getServerValue()));
        }
        
        // For example, bridge 12 gives the key "user_data.extbridge.b12". sendMyPresence uses
        // bridge 0 for the user's own entry.
        String key = "user_data.extbridge" + '.' + 'b' + bridgeId;
        mapDataToSend.add(key, identityMap);
        packet.setBody(mapDataToSend.toByteData());
        registerGenericBridgeInterpreter(packetId, packet, bridgeId);
        this.mConnector.send(packet);
    }
    
    /**
     * Sends the online status with BRIDGE UPDATE, then the full identity in the profile. status
     * must not be null, because its server value is read here.
     */
    public void sendBridgePresence(long bridgeId, String nickname, String statusMessage, OnlineStatus status)
    {
        if (getState() != STATE_CONNECTED)
        {
            return;
        }

        long packetId = this.mPacketFactory.getNextMessageId();
        
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("BRIDGE UPDATE");
        packet.setHeader("BRIDGE-ID", bridgeId);
        packet.setHeader("ONLINE-STATUS", status.getServerValue());
        
        registerGenericBridgeInterpreter(packetId, packet, bridgeId);
        this.mConnector.send(packet);
        
        sendBridgeIdentityBySubProfileUpdate(bridgeId, nickname, statusMessage, status);
    }

    /**
     * Sent unconditionally, with no reply callback, to abandon a registration started with
     * sendBridgeFieldsRequest.
     */
    public void sendBridgeRegisterAbort()
    {
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("BRIDGE REGISTER CANCEL");
        this.mConnector.send(packet);
    }

    /**
     * Sent only when the app identifier set through setAppIdentifier is "00000". The answer
     * arrives through onCreditBalance.
     */
    public void sendCreditBalanceQuery()
    {
        if (!"00000".equals(this.mApplicationData.appIdentifier)) 
        {
            return;
        }
        Log.d(TAG, "Sending credit balance query.");

        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("BALANCE QUERY");
        this.mConnector.send(packet);
    }

    /**
     * Declines a bridge invite, but only when connected. On status 0, the contact is announced in
     * state 4.
     */
    public void sendDeclineBridgeContactInvitation(long inviteContactId, long bridgeId)
    {
        if (getState() != STATE_CONNECTED) 
        {
            return;
        }
        
        ContactData contact = createContactContainer(inviteContactId, bridgeId);
        contact.setState(4);

        Packet packet = buildStandardBridgeInviteReply(bridgeId, inviteContactId);

        long packetId = this.mPacketFactory.getNextMessageId(); 
        registerInterpreterContactUpdate(packetId, packet, contact);
        this.mConnector.send(packet);
    }

    /**
     * The prepared contact is announced only after the server answers with status 0. Every reply
     * is consumed, so a failure leaves local contact data unchanged.
     */
    private void registerInterpreterContactUpdate(long aPacketId, Packet aPacket, final ContactData aContact)
    {
        this.mResponseInterpreter.registerCustomInterpreter(aPacketId, aPacket, new ResponseInterpreter.ICustomInterpreter()
        {
            public boolean onResponse(long packetId, int aWhat, int aStatus, long aTimestamp, String aErrorMessage)
            {
                if (aStatus == 0)
                {
                    JSwitchConnection.this.mDataNotifier.notifyContactDetailsReceived(aContact);
                }
                return true;
            }
        });
    }

    /**
     * The reply is CONTACT ADD RESP with no ACCEPTED header. On status 0, the contact is announced
     * as non-personal in state 4.
     */
    public void sendDeclineContactInvitation(long contactId)
    {
        if (getState() != STATE_CONNECTED) 
        {
            return;
        }
        ContactData contact = createContactContainer(contactId, -1);
        contact.setState(4);
        contact.setPersonalContact(false);

        long packetId = this.mPacketFactory.getNextMessageId(); 
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("CONTACT ADD RESP");
        packet.setHeader("SOURCE-ID", contactId);

        registerInterpreterContactUpdate(packetId, packet, contact);
        this.mConnector.send(packet);
    }

    /**
     * Sends BRIDGE UPDATE for the bridge. A reply with what 16 and status 0 announces the removal
     * and then clears the bridge's profile entry, whose own reply uses the generic bridge
     * callback. Other replies are left unconsumed.
     */
    public void sendDeleteBridge(final long bridgeId)
    {
        if (getState() != STATE_CONNECTED) 
        {
            return;
        }
        final long messageId = this.mPacketFactory.getNextMessageId();
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("BRIDGE UPDATE");
        packet.setHeader("BRIDGE-ID", bridgeId);
        this.mResponseInterpreter.registerCustomInterpreter(messageId, packet, new ResponseInterpreter.ICustomInterpreter()
        {
            public boolean onResponse(long packetId, int aWhat, int aStatus, long aTimestamp, String aErrorMessage)
            {
                boolean consumed;
                if ((aWhat == 16) && (aStatus == 0)) 
                {
                    JSwitchConnection.this.mDataNotifier.notifyBridgeRemoved(bridgeId);

                    final long profilePacketId = JSwitchConnection.this.mPacketFactory.getNextMessageId();
                    Packet packet = JSwitchConnection.this.mPacketFactory.getNewPacketInstance(true);
                    packet.setCommand("SUB PROFILE UPDATE");
                    DataMap mapDataToSend = new DataMap();
                    String key = "user_data.extbridge" + '.' + 'b' + bridgeId;
                    mapDataToSend.add(key, "");
                    packet.setBody(mapDataToSend.toByteData());
                    JSwitchConnection.this.registerGenericBridgeInterpreter(profilePacketId, packet, bridgeId);
                    JSwitchConnection.this.mConnector.send(packet);

                    consumed = true;
                }
                else
                {
                    consumed = false;
                }
                return consumed;
            }
        });
        this.mConnector.send(packet);
    }

    /**
     * Removes the contact with CONTACT UPDATE REMOVE. Success is reported as the contact leaving a
     * null group. Only status 0 consumes the reply.
     */
    public void sendDeletePersonalContact(final long contactId)
    {
        if (getState() != STATE_CONNECTED) 
        {
            return;
        }
        
        final long messageId = this.mPacketFactory.getNextMessageId();
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("CONTACT UPDATE");
        packet.setHeader("CONTACT-ID", contactId);
        packet.setHeader("REMOVE", "1");
        this.mResponseInterpreter.registerCustomInterpreter(messageId, packet, new ResponseInterpreter.ICustomInterpreter()
        {
            public boolean onResponse(long packetId, int aWhat, int aStatus, long aTimestamp, String aErrorMessage)
            {
                boolean consumed;
                if (aStatus == 0) 
                {
                    JSwitchConnection.this.mDataNotifier.notifyGroupContactLeft(null, contactId);
                    consumed = true;
                } 
                else 
                {
                    consumed = false;
                }
                return consumed;
            }
        });
        this.mConnector.send(packet);
    }

    /**
     * Writes the extended profile under user_data.ext. Each field is sent only when it is set:
     * lang above 0, sex, relstatus and after when not 0, and the names and about text when not
     * null. optout is always written, as "1" or "0".
     */
    public void sendExtendedProfileUpdate(ContactExtendedProfile extProfile)
    {
        boolean optout;
        int i;
        DataMap mapDataToSend = new DataMap();
        DataMap profileData = new DataMap();
        
        int lang = extProfile.getSpokenLanguage();
        if (lang > 0)
        {
            profileData.add("lang", String.valueOf(lang));
        }
        
        optout = extProfile.hasOptedOutOfSearch();
        
        if (optout)
        {
            profileData.add("optout", "1");
        }
        else
        {
            profileData.add("optout", "0");
        }
        
        // URLs and tags become nested maps keyed by position, for example {"0": first, "1":
        // second}.
        String[] urls = extProfile.getUrls();
        
        if (urls != null)
        {
            DataMap dataMapUrls = new DataMap();
            
            for (i = 0; i < urls.length; i++)
            {
                dataMapUrls.add(String.valueOf(i), urls[i]);
            }
            profileData.add("urls", dataMapUrls);
        }
        
        String[] tags = extProfile.getTags();
        
        if (tags != null)
        {
            DataMap dataMapTags = new DataMap();
            
            for (i = 0; i < tags.length; i++)
            {
                dataMapTags.add(String.valueOf(i), tags[i]);
            }
            profileData.add("tags", dataMapTags);
        }
        
        Location homeLocation = extProfile.getHomeLocation();
        
        if (homeLocation != null)
        {
            DataMap dataMapLocationHome = new DataMap();
            DataMap dataMapLocationLoc = new DataMap();
            
            // The home name is sent only together with a country. Coordinates add lon, lat and
            // accuracy, and the home entry is dropped when nothing went into loc.
            if ((homeLocation.getName() != null) && (homeLocation.getCountry() != null))
            {
                dataMapLocationLoc.add("name", homeLocation.getName());
            }
            if (homeLocation.getCountry() != null)
            {
                dataMapLocationLoc.add("country", homeLocation.getCountry());
            }
            
            if (homeLocation.hasGeographicCoordinates())
            {
                dataMapLocationLoc.add("lon", String.valueOf(homeLocation.getLon()));
                dataMapLocationLoc.add("lat", String.valueOf(homeLocation.getLat()));
                dataMapLocationLoc.add("accuracy", String.valueOf(homeLocation.getAccuracy()));
            }
            
            if (!dataMapLocationLoc.isEmpty())
            {
                dataMapLocationHome.add("loc", dataMapLocationLoc);
                profileData.add("home", dataMapLocationHome);
            }
        }
        
        if (extProfile.getFirstName() != null)
        {
            profileData.add("name1", extProfile.getFirstName());
        }
        if (extProfile.getMiddleName() != null)
        {
            profileData.add("name2", extProfile.getMiddleName());
        }
        if (extProfile.getSurname() != null)
        {
            profileData.add("name3", extProfile.getSurname());
        }
        if (extProfile.getAbout() != null)
        {
            profileData.add("about", extProfile.getAbout());
        }

        int sex = extProfile.getSex();
        int relationStatus = extProfile.getRelationshipStatus();
        int after = extProfile.getAfter();

        int dobDay = extProfile.getDobDay();
        int dobMonth = extProfile.getDobMonth();
        int dobYear = extProfile.getDobYear();
        int dobFlag = extProfile.getDateOfBirthFlag();

        if (sex != 0)
        { 
            profileData.add("sex", String.valueOf(sex));
        }
        if (relationStatus != 0)
        {
            profileData.add("relstatus", String.valueOf(relationStatus));
        }
        if (after != 0)
        { 
            profileData.add("after", String.valueOf(after));
        }
        
        // The birth date is sent only as a whole: if any of day, month or year is -2, all three
        // are left out. dob_flags is independent and is sent when not 0.
        if ((dobDay != -2) && (dobMonth != -2) && (dobYear != -2))
        {
            profileData.add("dob_d", String.valueOf(dobDay));
            profileData.add("dob_m", String.valueOf(dobMonth));
            profileData.add("dob_y", String.valueOf(dobYear));
        }
        if (dobFlag != 0)
        {
            profileData.add("dob_flags", String.valueOf(dobFlag));
        }
        
        if (!profileData.isEmpty())
        {
            mapDataToSend.add("user_data" + '.' + "ext", profileData);
            Packet packet = this.mPacketFactory.getNewPacketInstance(true);
            packet.setCommand("SUB PROFILE UPDATE");
            packet.setBody(mapDataToSend.toByteData());
            this.mConnector.send(packet);
            Log.d(TAG, "Sent updated extended profile data to the server.");
        }
        else
        {
            Log.w(TAG, "Updated extended profile data not sent to the server. (Was empty.)");
        }
    }

    /**
     * With a null key, it generates a fresh random key, publishes it as f_req in the pending
     * bridge profile, passes it to listeners, and returns false. A non-null key returns true with
     * nothing sent. checkFacebookAuthorisationKey later verifies the key and clears it.
     */
    public boolean sendFacebookAuthorisationKey(String key)
    {
        boolean success = true;
        if (key == null)
        {
            Random rand = new SecureRandom();
            String hex = "";
            // Each of 16 random bytes becomes two hex digits, padded with a leading 0, for example
            // 10 gives "0a". The key is therefore always 32 lowercase hex characters.
            for (int i = 0; i < 16; i++)
            {
                String newHex = Integer.toHexString(rand.nextInt(256));
                if (newHex.length() < 2)
                {
                    newHex = "0" + newHex;
                }
                hex = hex + newHex;
            }
            
            Packet profileUpdate = this.mPacketFactory.getNewPacketInstance(true);
            profileUpdate.setCommand("SUB PROFILE UPDATE");
            
            DataMap mapDataToSend = new DataMap();
            DataMap keyData = new DataMap();
            keyData.add("f_req", hex);
            mapDataToSend.add("user_data.extbridge.pending", keyData);
            profileUpdate.setBody(mapDataToSend.toByteData());
            // sendFirst puts the key ahead of queued traffic, so it is in the profile before other
            // requests are handled.
            this.mConnector.sendFirst(profileUpdate);
            this.mDataNotifier.notifyFacebookKeyReceived(hex);
        }
        else
        {
            return success;
        }
        
        success = false;
        return success;
    }

    /**
     * Creates a group when connected. An empty or null description becomes "Chat group". A failure
     * with status 13 and what 1 reports that joining is not allowed, and any other non-zero status
     * reports a failed subscribe for the group name.
     */
    public void sendGroupCreate(final String groupName, String description)
    {
        if (getState() != STATE_CONNECTED)
        {
            return;
        }
        long packetId = this.mPacketFactory.getNextMessageId();
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("GROUP CREATE");
        if ((description != null) && (description.length() > 0)) 
        {
            packet.setHeader("DESC", description);
        }
        else 
        {
            packet.setHeader("DESC", "Chat group");
        }
        packet.setHeader("NAME", groupName);
        
        this.mResponseInterpreter.registerCustomInterpreter(packetId, packet, new ResponseInterpreter.ICustomInterpreter()
        {
            public boolean onResponse(long packetId, int aWhat, int aStatus, long aTimestamp, String aErrorMessage)
            {
                if (aStatus != 0)
                {
                    if ((aStatus == 13) && (aWhat == 1))
                    {
                        JSwitchConnection.this.mGroupController.fireJoinGroupNotAllowed(groupName);
                    }
                    else 
                    {
                        JSwitchConnection.this.mGroupController.fireGroupSubscribeFailed(groupName, aWhat, aStatus);
                    }
                }
                
                return true;
            }
        });
        
        this.mConnector.send(packet);
    }

    public void sendGroupJoinRequest(String groupName)
    {
        sendGroupJoinRequest(groupName, null);
    }

    /**
     * A password, when given, travels as the raw body. Failures are reported the same way as in
     * sendGroupCreate, and every reply is consumed.
     */
    public void sendGroupJoinRequest(final String groupName, String password)
    {
        if (getState() != STATE_CONNECTED)
        {
            return;
        }

        long packetId = this.mPacketFactory.getNextMessageId();
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("GROUP SUBSCRIBE");
        packet.setHeader("NAME", groupName);
        if (password != null)
        {
            packet.setBody(password.getBytes());
        }
        this.mResponseInterpreter.registerCustomInterpreter(packetId, packet, new ResponseInterpreter.ICustomInterpreter()
        {
            public boolean onResponse(long packetId, int aWhat, int aStatus, long aTimestamp, String aErrorMessage)
            {
                if (aStatus != 0)
                {
                    if ((aStatus == 13) && (aWhat == 1))
                    {
                        JSwitchConnection.this.mGroupController.fireJoinGroupNotAllowed(groupName);
                    }
                    else 
                    {
                        JSwitchConnection.this.mGroupController.fireGroupSubscribeFailed(groupName, aWhat, aStatus);
                    }
                }
                
                return true;
            }
        });
        
        this.mConnector.send(packet);
    }

    /**
     * Only a reply with what 4 is handled. Status 0 reports the group as left and consumes the
     * reply, while any other status is logged and left unconsumed.
     */
    public void sendGroupLeft(final long groupId)
    {
        if (getState() != STATE_CONNECTED)
        {
            return;
        }

        final long messageId = this.mPacketFactory.getNextMessageId();
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("GROUP UNSUB");
        packet.setHeader("GROUP-ID", groupId);
        this.mResponseInterpreter.registerCustomInterpreter(messageId, packet, new ResponseInterpreter.ICustomInterpreter()
        {
            public boolean onResponse(long packetId, int aWhat, int aStatus, long aTimestamp, String aErrorMessage)
            {
                if (aWhat == 4)
                {
                    if (aStatus == 0)
                    {
                        JSwitchConnection.this.mDataNotifier.notifyGroupLeft(groupId);
                        return true;
                    }
                    Log.w(TAG, "Group leave RESP !OK, code: " + aStatus);
                }
                
                return false;
            }
        });
        this.mConnector.send(packet);
    }

    /**
     * Sends the admin action with no reply callback. Its outcome arrives, if at all, as a GROUP
     * ADMIN packet through onGroupAdmin.
     */
    public void sendGroupMemberAdminAction(long contactId, long groupId, GroupAdminConstants.GroupAdminStatus action)
    {
        if (getState() != STATE_CONNECTED)
        {
            return;
        }
        
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("GROUP ADMIN");
        packet.setHeader("GROUP-ID", groupId);
        packet.setHeader("TARGET-ID", contactId);
        packet.setHeader("ACTION", action.getServerValue());
        this.mConnector.send(packet);
    }

    public void sendGroupMessageHistoryRequest(long groupId, int numberOfMessages, long timestamp)
    {
        sendHistoryRequest(groupId, -1, null, true, numberOfMessages, timestamp);
    }

    /**
     * Requests older messages for a contact or group, but only when connected. The returned
     * messages go through onMesg or onBridgeMesg as history, and the reply that ends the batch
     * calls onMessageStored, which clears mHistoryContactId.
     */
    private void sendHistoryRequest(long aContactableId, long aBridgeId, String aUsername, boolean aIsGroup, int aNumberOfMessages, long aTimestamp)
    {
        if (getState() != STATE_CONNECTED)
        {
            return;
        }

        long packetId = this.mPacketFactory.getNextMessageId();

        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("MESG HIST");
        // COUNT is sent negative to ask for messages before the time. For example, 20 messages
        // gives -20.
        packet.setHeader("COUNT", -1L * aNumberOfMessages);
        packet.setHeader("SOURCE-ID", aContactableId);

        if (aIsGroup)
        {
            // The local timestamp is converted with the server offset set in onAuth, then
            // formatted. Groups use FROM-GROUP and private chats FROM-PRIVATE.
            packet.setHeader("FROM-GROUP", TimeUtil.toTimestampFormat(TimeUtil.calculateServerTime(aTimestamp)));
        }
        else
        {
            packet.setHeader("FROM-PRIVATE", TimeUtil.toTimestampFormat(TimeUtil.calculateServerTime(aTimestamp)));
        }
        
        // BRIDGE-ID and USERNAME are added only when both are given. Personal and group history
        // pass -1 and null.
        if ((aBridgeId != -1) && (aUsername != null)) 
        {
            packet.setHeader("BRIDGE-ID", aBridgeId);
            packet.setHeader("USERNAME", aUsername);
        }

        // Set before sending so that history messages arriving for this request can be attributed.
        // A second request made before the first ends replaces it.
        this.mHistoryContactId = aContactableId;
        this.mResponseInterpreter.registerCustomInterpreter(packetId, packet, new ResponseInterpreter.ICustomInterpreter()
        {
            public boolean onResponse(long packetId, int aWhat, int aStatus, long aTimestamp, String aErrorMessage)
            {
                boolean consumed = aStatus == 0 ? false : true;
                if (consumed)
                {
                    JSwitchConnection.this.onMessageStored(aStatus);
                }
                
                return consumed;
            }
        });

        this.mConnector.send(packet);
    }

    /**
     * Sends the url-encoded address as a URL request and blocks until the reply or a timeout.
     * While signed out, the connection is opened just for this, and onURL closes it again.
     */
    public void sendHttpProxyRequest( final String url, final byte[] body, final CustomResponseListener listener )
    {
      final String encodedUrl = StringUtil.basicUrlEncode( url );

      if ( getState() == STATE_DISCONNECTED )
      {
        // Connect so the request can be sent while signed out.
        tempConnect();
      }
      sendBlockFofUrlProvIf("URL", encodedUrl.getBytes(), listener);
    }

    /**
     * When connected this always throws RuntimeException, and in any other state it returns
     * without doing anything.
     */
    public void sendInviteContactsToGroup(long groupId, long[] contactIds, String invitationalMessage) throws NullPointerException
    {
        if (getState() != STATE_CONNECTED)
        {
            return;
        }
        throw new RuntimeException("Inviting Contacts to Groups is not supported.");
    }

    /**
     * Sends cell, GPS and WiFi readings as one PLS SUBMIT map, caching them so that
     * sendMyLocationAccessControl can resend them. This is allowed only when connected or while
     * fetching stored messages.
     */
    public void sendLocationInfo(CellInfo[] aCellInfo, GPSInfo aGPSInfo, WiFiInfo aWiFiInfo)
    {
        if ((getState() != STATE_CONNECTED) && (getState() != STATE_STORED_MESG)) 
        {
            return;
        }
        
        this.mCachedLocation.cachedCellInfo = aCellInfo;
        this.mCachedLocation.cachedGPSInfo = aGPSInfo;
        this.mCachedLocation.cachedWiFiInfo = aWiFiInfo;

        DataMap locationMap = new DataMap();
        // The "v" entry is always present, so the size > 1 test at the end means at least one
        // reading was added. If all inputs are null or empty, nothing is sent.
        locationMap.add("v", "1");

        int beaconIndex = 0;
        if ((aCellInfo != null) && (aCellInfo.length > 0))
        {
            for (beaconIndex = 0; beaconIndex < aCellInfo.length; beaconIndex++)
            {
                CellInfo cellData = aCellInfo[beaconIndex];

                if (cellData == null)
                {
                    continue;
                }
                // The id joins the cell codes with dashes after a 'c', for example country 234,
                // network 15, area 100 and tower 5678 give "c234-15-100-5678". Null entries are
                // skipped but still use up an index.
                String combinedId = "" + 'c' + cellData.getMobileCountryCode() + '-' + cellData.getMobileNetworkCode() + '-' + cellData.getLocationAreaCode() + '-' + cellData.getCellTowerId();
                DataMap beaconMap = new DataMap();
                beaconMap.add("id", combinedId);
                beaconMap.add("sig", String.valueOf(cellData.getSignalStrength()));
                beaconMap.add("type", "Cell");
                locationMap.add("Beacon" + beaconIndex, beaconMap);
            }
        }
        
        if (aGPSInfo != null)
        {
            DataMap gpsParams = new DataMap();
            gpsParams.add("lat", String.valueOf(aGPSInfo.getLatitude()));
            gpsParams.add("lng", String.valueOf(aGPSInfo.getLongitude()));
            gpsParams.add("acc", String.valueOf(aGPSInfo.getAccuracy()));
            gpsParams.add("type", "GPS");
            locationMap.add("Loc0", gpsParams);
        }
        
        if (aWiFiInfo != null)
        {
            Vector accessPoints = aWiFiInfo.getAccessPoints();

            // WiFi beacons continue numbering after the cells. For example, 2 cells and 3 access
            // points give Beacon0 and Beacon1 for the cells and Beacon2 to Beacon4 for WiFi. Each
            // id is 'w' followed by the upper-cased MAC.
            for (int i = beaconIndex; i < accessPoints.size() + beaconIndex; i++)
            {
                AccessPoint ap = (AccessPoint)accessPoints.elementAt(i - beaconIndex);
                DataMap beaconMap = new DataMap();
                beaconMap.add("id", 'w' + ap.getMacAddress().toUpperCase());
                beaconMap.add("sig", String.valueOf( ap.getSignalStrength()));
                beaconMap.add("type", "WiFi");
                locationMap.add("Beacon" + i, beaconMap);
            }
        }
        
        if (locationMap.size() > 1) 
        {
            Packet plsSubmit = this.mPacketFactory.getNewPacketInstance(true);
            plsSubmit.setCommand("PLS SUBMIT");
            plsSubmit.setBody(locationMap.toByteData());
            this.mConnector.send(plsSubmit);
        }
    }

    /**
     * Splits the message into 512-byte packets and sends each one with its own callback. Fails at
     * once while disconnected. Each packet's acknowledgement reports progress, and the first
     * failure marks the message failed and stops the remaining packets from being sent.
     */
    public void sendMessage( final MessageData message )
    {
        if (getState() == STATE_DISCONNECTED)
        {
            this.mDataNotifier.notifyMessageSendFailed(message);
            return;
        }
        
        Contactable target = message.getTargetContact();

        byte[] messageBytes = message.getMessageBytes();

        long firstMessageId = this.mPacketFactory.getNextMessageId();

        // For example, 1300 bytes give 1300/512 = 2 with a remainder of 276, so 3 packets: bytes 0
        // to 511, 512 to 1023, and 1024 to 1299. An empty message gives 0 packets, and nothing is
        // sent.
        int numberOfPackets = messageBytes.length / 512;
        if (messageBytes.length % 512 > 0)
        {
            numberOfPackets++;
        }
        // The loop checks hasFailedToSend before each packet, so a failure reported by an earlier
        // packet's callback stops the rest of the message.
        for (int packetNumber = 1; (packetNumber <= numberOfPackets) && (!message.hasFailedToSend()); packetNumber++)
        {
            boolean isLast;
            if (packetNumber == numberOfPackets)
            {
                isLast = true;
            }
            else
            {
                isLast = false;
            }
            
            final long nextId = this.mPacketFactory.getNextMessageId();
            Packet packet = this.mPacketFactory.getNewPacketInstance(true);

            long targetId = message.getTargetId();

            // Bridged contacts and chat-session groups go as BRIDGE MESG with the bridge's id. A
            // contact uses TARGET-TYPE 0, and a chat group uses TARGET-TYPE 1 plus MESG-TARGET
            // from its group flag below. Everything else goes as a plain MESG.
            if ((target.isBridgedContact()) || (target.isChatSessionGroup()))
            {
                packet.setCommand("BRIDGE MESG");
                long bridgeId;
                if (target.isBridgedContact())
                {
                    bridgeId = ((ContactData)target).getBridge().getId();
                    packet.setHeader("TARGET-TYPE", "0");
                    packet.setHeader("MESG-TARGET", "0");
                }
                else
                {
                    bridgeId = ((GroupData)target).getBridgeId();
                    packet.setHeader("TARGET-TYPE", "1");
                }

                packet.setHeader("BRIDGE-ID", bridgeId);
                packet.setHeader("TARGET-ID", targetId);
            }
            else
            {
                packet.setCommand("MESG");
                packet.setHeader("TARGET-ID", targetId);
            }

            packet.setHeader("CONTENT-TYPE", message.getMimeType());
            
            if (isLast)
            {
                packet.setHeader("LAST", "T");
            }

            // The first packet carries TOTAL-LENGTH. Later packets carry the id drawn before the
            // loop as CORRELATION-ID, which matches how onMesg recognises continuation chunks.
            if (packetNumber > 1) 
            {
                packet.setHeader("CORRELATION-ID", firstMessageId);
            }
            else 
            {
                packet.setHeader("TOTAL-LENGTH", messageBytes.length);
            }
            
            if (!target.isBridgedContact())
            {
                packet.setHeader("MESG-TARGET", target.isGroup() ? "1" : "0");
            }

            int bodyStart = (packetNumber - 1) * 512;
            int bodyEnd = Math.min(messageBytes.length, bodyStart + 512);
            packet.setBody(messageBytes, bodyStart, bodyEnd - bodyStart);

            final int responsePacketNumber = packetNumber;
            final int responsePacketNumberTotal = numberOfPackets;
            
            this.mResponseInterpreter.registerCustomInterpreter(nextId, packet, new ResponseInterpreter.ICustomInterpreter()
            {
                public boolean onResponse(long packetId, int aWhat, int aStatus, long aTimestamp, String aErrorMessage)
                {
                    // Statuses 0 and 4 both count as delivered, and a reply timestamp other than
                    // -1 is stored on the message. Any other status notifies the failure and shows
                    // an error, but only when setFailedToSend returns true.
                    if ((aStatus == 0) || (aStatus == 4))
                    {
                        if (aTimestamp != -1)
                        {
                            message.setResponseTimestamp(aTimestamp);
                        }
                        JSwitchConnection.this.mDataNotifier.notifyMessagePacketSent(message, responsePacketNumber, responsePacketNumberTotal);
                    }
                    else 
                    {
                        if (message.setFailedToSend())
                        {
                            JSwitchConnection.this.mDataNotifier.notifyMessageSendFailed(message);
                            ErrorMessageController.fireError(NorverexError.newServerResponse( aWhat, aStatus));
                        }
                    }
                    return true;
                }
            });
            
            this.mConnector.send(packet);
        }
    }

    /**
     * Changes who may see this user's location, but only when connected. The profile location is
     * cleared first while the cache is kept. Then the ACL is sent, and finally the cached location
     * is resent, with sensor readings preferred over a manual country and area.
     */
    public void sendMyLocationAccessControl(boolean allowContacts, boolean allowGroups, boolean allowEveryone)
    {
        if (getState() != STATE_CONNECTED) 
        {
            return;
        }
        
        sendMyLocationServiceDisabled(false);
    
        // Each allowed audience adds a bit. For example, contacts and everyone give 2 | 8 = 10,
        // sent as "a":"10".
        int bitMap = 0;
        if (allowContacts)
        {
            bitMap |= 2;
        }
        if (allowGroups)
        {
            bitMap |= 4;
        }
        if (allowEveryone)
        {
            bitMap |= 8;
        }

        DataMap aclParams = new DataMap();
        aclParams.add("a", String.valueOf(bitMap));
        aclParams.add("b", "1");
        aclParams.add("t", "0");
        
        DataMap aclLoc = new DataMap();
        aclLoc.add("user_acl.loc", aclParams);
        
        Packet subProfUpdate = this.mPacketFactory.getNewPacketInstance(true);
        subProfUpdate.setCommand("SUB PROFILE UPDATE");
        subProfUpdate.setBody(aclLoc.toByteData());
        
        this.mConnector.send(subProfUpdate);

        if ((this.mCachedLocation.cachedCellInfo != null) || (this.mCachedLocation.cachedGPSInfo != null))
        {
            sendLocationInfo(this.mCachedLocation.cachedCellInfo, this.mCachedLocation.cachedGPSInfo, this.mCachedLocation.cachedWiFiInfo);
        }
        else if ((this.mCachedLocation.cachedCountry != null) || (this.mCachedLocation.cachedArea != null))
        {
            sendMyLocationManual(this.mCachedLocation.cachedCountry, this.mCachedLocation.cachedArea);
        }
    }

    public void sendMyLocationManual(IsoCountry country, String area)
    {
        sendMyLocationManual(country.isoCode, area);
    }

    /**
     * Caches the country and area, then sends them as a manual PLS LOC, but only when connected.
     * The public overload passes the country's ISO code.
     */
    private void sendMyLocationManual(String country, String area)
    {
        if (getState() != STATE_CONNECTED)
        {
            return;
        }
        
        this.mCachedLocation.cachedCountry = country;
        this.mCachedLocation.cachedArea = area;

        DataMap manualFields = new DataMap();
        manualFields.add("country", country);
        manualFields.add("name", area);
        manualFields.add("manual", "1");

        Packet manualLocationPacket = this.mPacketFactory.getNewPacketInstance(true);
        manualLocationPacket.setCommand("PLS LOC");
        manualLocationPacket.setBody(manualFields.toByteData());

        this.mConnector.send(manualLocationPacket);
    }

    public void sendMyLocationServiceDisabled()
    {
        sendMyLocationServiceDisabled(true);
    }

    /**
     * Blanks user_data.loc in the profile when connected. The public form also empties the cache,
     * while sendMyLocationAccessControl keeps it so that it can resend the location.
     */
    private void sendMyLocationServiceDisabled(boolean clearLocationCache)
    {
        if (getState() != STATE_CONNECTED) 
        {
            return;
        }
        
        DataMap blankLocation = new DataMap();
        blankLocation.add("user_data.loc", "");
        
        if (clearLocationCache)
        {
            clearCachedLocationData();
        }
        
        Packet locationDissabled = this.mPacketFactory.getNewPacketInstance(true);
        locationDissabled.setCommand("SUB PROFILE UPDATE");
        locationDissabled.setBody(blankLocation.toByteData());
        this.mConnector.send(locationDissabled);
    }

    /**
     * Sends presence twice, as CONTACT DETAIL and as the user's own profile entry under bridge 0.
     * Nothing is sent unless connected, and null arguments are left out of both.
     */
    public void sendMyPresence(String statusMessage, OnlineConstants.OnlineStatus status, String nickName)
    {
        if (getState() != STATE_CONNECTED)
        {
            return;
        }
        
        sendMyPresenceByContactUpdate(statusMessage, status, nickName);
        sendMyPresenceBySubProfileUpdate(statusMessage, nickName, status);
    }

    private void sendMyPresenceByContactUpdate(String statusMessage, OnlineConstants.OnlineStatus status, String nickName)
    {
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("CONTACT DETAIL");
        // Blank checks use the trimmed nickname, but the nickname is sent untrimmed. A blank
        // nickname adds no header at all.
        if (nickName != null) 
        {
            String nickTrimed = nickName.trim();
            if (nickTrimed.length() > 0)
            {
                packet.setHeader("NICKNAME", nickName);
            }
        }
        if (statusMessage != null) 
        {
            String statusTrimed = statusMessage.trim();
            if (statusTrimed.length() > 0)
            {
                packet.setHeader("STATUS", statusTrimed);
            }
            else 
            {
                // A blank status message sends UNSET 2 instead of a STATUS header, which clears
                // the text.
                packet.setHeader("UNSET", 2L);
            }
        }
        if (status != null)
        {
            packet.setHeader("ONLINE-STATUS", status.getServerValue());
            // The status sent is remembered so that a later sign-in or resume requests the same
            // status.
            this.mLogonInfo.status = status;
        }
        this.mConnector.send(packet);
    }
    
    private void sendMyPresenceBySubProfileUpdate(String statusMessage, String nickName, OnlineConstants.OnlineStatus status)
    {
       sendBridgeIdentityBySubProfileUpdate(0, nickName, statusMessage, status);
    }

    public void sendMyPresenceNickname(String nickName)
    {
        sendMyPresence(null, null, nickName);
    }

    /**
     * Going offline while connected signs out with a 3600-second keep-alive, so the session can be
     * resumed later. Any other status is sent as presence in any state except disconnected.
     */
    public void sendMyPresenceOnlineStatus(OnlineConstants.OnlineStatus status)
    {
        if ((getState() == STATE_CONNECTED) && (status == OnlineConstants.STATUS_OFFLINE))
        {
            sendSignOut(3600);
        }
        else if (getState() != STATE_DISCONNECTED) 
        {
            sendMyPresence(null, status, null);
        }
    }

    public void sendMyPresenceStatusMessage(String statusMessage)
    {
        sendMyPresence(statusMessage, null, null);
    }

    public void sendPersonalMessageHistoryRequest(long contactId, int numberOfMessages, long timestamp)
    {
        sendHistoryRequest(contactId, -1, null, false, numberOfMessages, timestamp);
    }

    public void sendPersonalBridgeHistoryRequest(long contactId, long bridgeId, String username, int numberOfMessages, long timestamp)
    {
        sendHistoryRequest(contactId, bridgeId, username, false, numberOfMessages, timestamp);
    }

    public void sendPing(int intervalSecs, int collateIntervalSecs)
    {
        if (this.mLogonInfo.subscriberId == -1) 
        {
            Log.w(TAG, "Tried to send ping but no subscriber ID is set!");
            return;
        }
        Packet packet = this.mPacketFactory.getNewPacketInstance(false);
        packet.setCommand("P");
        packet.setHeader("I", intervalSecs);
        if (collateIntervalSecs >= 0)
        {
            packet.setHeader("Collate-Interval", collateIntervalSecs);
        }
        packet.setHeader("PS", this.mConnector.getPacketSequence());
        this.mConnector.sendFirst(packet);
        Log.d(TAG, "PING - i:" + intervalSecs + ", collate-interval:" + collateIntervalSecs);
    }

    public void sendProvisioningInterfaceRequest( final String action, final String parameters, final String[][] headers, final byte[] body, final CustomResponseListener listener )
    {
      sendServerQuery("PROVIF QUERY", "action", action, parameters, headers, body, listener);
    }

    /**
     * Answers the resume challenge with a response derived from the stored reconnection key and
     * the salt in the AUTH body. Returns false, with nothing sent, when the security manager gives
     * no response.
     */
    private boolean sendReconnectionAuth(ByteBufferArray aSalt)
    {
        boolean sent = false;
        final byte[] rkChallengeResponse = this.mSecurityManager.getReconnectionKey(aSalt);
        
        if (rkChallengeResponse != null)
        {
            Packet response = this.mPacketFactory.getNewPacketInstance(false);
            response.setCommand("AUTH");
            response.setHeader("PS", this.mConnector.getPacketSequence());
            response.setBody(rkChallengeResponse);
            this.mConnector.send(response);
            sent = true;
        }
        return sent;
    }

    /**
     * Switches the security manager to encryption type 1. It then repeats authCommandReceived
     * until that returns a reply body, and sends AUTH with that body and the requested status,
     * using online when none was given. Exceptions are only logged, so no AUTH goes out when one
     * occurs.
     */
    private void sendSALSAEncryptedAuth(ByteBufferArray bytes, byte[] aPassword, OnlineConstants.OnlineStatus aDesiredStatus)
    {
        try 
        {
            this.mSecurityManager.setEncryptionType(1);
            byte[] replyBody;
            
            do 
            {
                replyBody = this.mSecurityManager.authCommandReceived(bytes, aPassword);
                Log.d(TAG, "reply body generated");
            }
            while (replyBody == null);

            Packet encryptedResponse = this.mPacketFactory.getNewPacketInstance(false);
            encryptedResponse.setCommand("AUTH");
            encryptedResponse.setHeader("ENCRYPTION-TYPE", 1L);
            encryptedResponse.setHeader("ONLINE-STATUS", (aDesiredStatus != null ? aDesiredStatus : OnlineConstants.STATUS_ONLINE).getServerValue());
            encryptedResponse.setBody(replyBody);

            this.mConnector.send(encryptedResponse);
        }
        catch (Exception e) 
        {
             Log.e(TAG, "sendEncryptedAuth", e);
        }
    }

    public void sendSignInRequest(String username, String password, OnlineConstants.OnlineStatus status, String paxUserId, boolean enableSpamFilter, boolean enableBridgeSpamFilter, String zoneId)
    {
        sendSignInRequest(username, password, status, paxUserId, enableSpamFilter, enableBridgeSpamFilter, false, zoneId);
    }

    /**
     * Starts a sign-in. It requires the disconnected state and a non-empty username and password,
     * and silently ignores the call otherwise. It connects, chooses a fresh or resuming sign-in,
     * stores everything needed for later redirects and resumes, and sends LOGON.
     */
    public void sendSignInRequest(String username, String password, OnlineConstants.OnlineStatus status, String paxUserId, boolean enableSpamFilter, boolean enableBridgeSpamFilter, boolean enableBridgeHistory, String zoneId)
    {
        if (getState() != STATE_DISCONNECTED)
        {
            Log.w(TAG, "Attempt to sign in but our state is not '1' (Disconnected). State is: " + getState());
            return;
        }
        
        if ((username == null) || (username.length() == 0) || (password == null) || (password.length() == 0))
        {
            Log.w(TAG, "Attempt to sign in but supplied user parameters are length 0 or null.");
            return;
        }

        this.mDataNotifier.notifyHandshakeStatusChange(0, 1);
        this.mConnector.connect();
        
        // A kept subscriber id with the same username means a session that can be resumed, for
        // example after a sign-out with a keep-alive. Otherwise the sign-in is fresh and the
        // packet sequence starts over.
        if ((this.mLogonInfo.subscriberId != -1) && (username.equals(this.mLogonInfo.username))) 
        {
            setState(STATE_RECONNECTING);
        } 
        else 
        {
            setState(STATE_SIGNING_IN);
            
            this.mConnector.resetPacketSequence();
        }
        
        // Stored before buildLoginPacket, which reads the username, zone and toggles from these
        // fields rather than from the arguments.
        this.mLogonInfo.username = username;
        this.mLogonInfo.password = password;
        this.mLogonInfo.status = status;
        this.mLogonInfo.paxUserId = paxUserId;
        this.mLogonInfo.zoneId = zoneId;
        this.mIsSpamFilterEnabled = enableSpamFilter;
        this.mIsBridgeSpamFilterEnabled = enableBridgeSpamFilter;
        this.mIsBridgeHistoryEnabled = enableBridgeHistory;

        Packet loginPacket = buildLoginPacket(paxUserId);
        
        this.mConnector.send(loginPacket);
    }

    /**
     * Sends BYE when connected and then closes. When not connected, it only ends the session and
     * closes. A keep-alive above 0 keeps the session for a later resume. A value of 0 or less ends
     * it, so the next sign-in is fresh.
     */
    public void sendSignOut(int aKeepAliveTime)
    {
        if (getState() != STATE_CONNECTED)
        {
            onSessionEnded();
            closeConnection(1);
            return;
        }
        
        clearCachedLocationData();

        this.mDataNotifier.notifyHandshakeStatusChange(7, 0);

        Packet bye = this.mPacketFactory.getNewPacketInstance(false);
        bye.setCloseConnectionAfterSend(true);
        bye.setCommand("BYE");
        bye.setHeader("PS", this.mConnector.getPacketSequence());

        if (aKeepAliveTime > 0)
        {
            Log.d(TAG, "STAY_CONNECTED:" + aKeepAliveTime);
            bye.setHeader("STAY-CONNECTED", aKeepAliveTime);
        }
        else
        {
            onSessionEnded();
        }
        
        // BYE goes ahead of queued packets and is marked to close the link after sending.
        // closeConnection with reason 1 then notifies sign-out and resets the redirect count.
        this.mConnector.sendFirst(bye);
        closeConnection(1);

        this.mDataNotifier.notifyHandshakeStatusChange(5, 0);
    }

    /**
     * Always throws RuntimeException. Sign-up is not available through this connection.
     */
    public void sendSignUpRequest(String email, String nickName, String status, String password)
    {
        throw new RuntimeException("We have been told not to use sign up. The server guys don't like some of the implications.");
    }

    /**
     * Sends a named counter only when connected. EXTRA-INFO is added only when a non-empty value
     * is given.
     */
    public void sendStat(String statName, String statValue, int count)
    {
        if (getState() != STATE_CONNECTED) 
        {
            return;
        }
        
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("STAT");
        packet.setHeader("STAT", statName);
        if ((statValue != null) && (statValue.length() > 0)) 
        {
            packet.setHeader("EXTRA-INFO", statValue);
        }
        packet.setHeader("COUNT", count);
        this.mConnector.send(packet);
    }

    /**
     * Asks for another user's profile when connected. The answer arrives through
     * onSubProfileQuery.
     */
    public void sendSubProfileQuery(long id)
    {
        Log.d(TAG, "sendSubProfileQuery:" + id);
        if (getState() != STATE_CONNECTED) 
        {
            return;
        }
        DataMap dataMap = new DataMap();
        dataMap.add("SUB-ID", String.valueOf(id));
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("SUB PROFILE QUERY");
        packet.setBody(dataMap.toByteData());
        this.mConnector.send(packet);
    }

    /**
     * Returns true only when connected and the removal was sent. The contact is announced as
     * unblocked once the server answers with status 0.
     */
    public boolean sendUnblockContact(long contactId)
    {
        boolean success = false;
        if (getState() != STATE_CONNECTED) 
        {
            return success;
        }
        
        ContactData contact = createContactContainer(contactId, -1);
        contact.setBlocked(false);
        
        long packetId = this.mPacketFactory.getNextMessageId();
        Packet packet = this.mPacketFactory.getNewPacketInstance(true);
        packet.setCommand("IGNORE");
        packet.setHeader("TARGET-ID", contactId);
        packet.setHeader("PRIVATE", "T");
        packet.setHeader("REMOVE", "T");
    
        registerInterpreterContactUpdate(packetId, packet, contact);
        
        this.mConnector.send(packet);
        success = true;
        return success;
    }

    public void sendUrlQuery(String urlCode, String parameters, String[][] headers, byte[] body, final CustomResponseListener listener)
    {
        sendServerQuery("URL QUERY", "url", urlCode, parameters, headers, body, listener);
    }

    /**
     * Packs the action, with optional parameters, header pairs and raw body, into one DataMap,
     * then sends it and blocks until the reply or a timeout. sendUrlQuery and
     * sendProvisioningInterfaceRequest differ only in the command and the name of the action key.
     */
    public void sendServerQuery( final String command, final String actionHeader, String action, final String parameters, final String[][] headers, final byte[] body, final CustomResponseListener listener )
    {
      boolean parametersSet = parameters != null ? true : false;
      boolean headersSet = headers != null ? true : false;
      boolean bodySet = body != null ? true : false;

      Log.d( TAG, "Sending server query (" + command + ") for '" + action + "' with params '" + parameters + "'. Headers=" + headersSet + ". Body=" + bodySet );
      
      DataMap data = new DataMap();
      data.add( actionHeader, action );

      if ( parametersSet ) {
        data.add( "parameters", parameters );
      }

      if ( headersSet ) {
        // An empty header array is logged and sends no headers. Null is the way to ask for none.
        if ( headers.length < 1 ) {
          Log.e( TAG, "sendUrlQuery: Sepcified header array is < 1 !!! Pass null if you want no headers." );
        } else {
          DataMap headerData = new DataMap();
          for ( int i = 0; i < headers.length; i++ ) {
            // A pair that does not have exactly two entries is skipped, and the rest are still
            // sent. If every pair is skipped, no headers entry is added.
            if ( headers[i].length != 2 ) {
              // We expect an array of two - each pair is key/value!
              Log.e( TAG, "sendUrlQuery: Header " + i + " doesn't have a length of two, we need key/value pairs." );
              continue;
            }

            headerData.add( headers[i][0], headers[i][1] );
          }

          if ( !headerData.isEmpty() ) {
            data.add( "headers", headerData );
          }
        }
      }

      if ( bodySet ) {
        data.add( "body", new ByteBufferArray( body ) );
      }

      sendBlockFofUrlProvIf( command, data.toByteData(), listener );
    }

    /**
     * Sends one query packet and blocks the caller until the listener's lock is notified or 24
     * seconds pass. A non-zero status hands the listener null data and consumes the reply, while
     * status 0 is left unconsumed. mUrlLock lets only one such query wait at a time.
     */
    private void sendBlockFofUrlProvIf( final String command, byte[] bytes, final CustomResponseListener listener )
    {
      synchronized ( this.mUrlLock )
      {
        Packet packet = mPacketFactory.getNewPacketInstance(true);
        packet.setCommand( command );
        packet.setBody( bytes );

        // The listener is registered under the MESG-ID header the packet already carries, the same
        // id the response is routed by.
        int packetId = packet.getHeaderInt( "MESG-ID" );
        this.mDataNotifier.addCustomResponseListener( packetId, listener );

        this.mResponseInterpreter.registerCustomInterpreter( packetId, packet, new ResponseInterpreter.ICustomInterpreter()
        {
          public boolean onResponse( long packetId, int aWhat, int aStatus, long aTimestamp, String aErrorMessage )
          {
            boolean consumed;
            if ( aStatus != 0 )
            {
              listener.dataReceived( null );
              consumed = true;
            } 
            else 
            {
              consumed = false;
            }

            return consumed;
          }
        } );

        // The timeout is 24000 ms. The timer is cancelled once the wait ends, but if the wait is
        // still running it notifies the lock anyway, so the caller returns with whatever the
        // listener holds.
        Timer timer = new Timer();
        timer.schedule( new TimerTask()
        {
          public void run()
          {
            synchronized ( listener.getLock() ) 
            {
              listener.getLock().notify();
              Log.w( TAG, "sendBlockFofUrlProvIf(" + command + ") internal timeout. Notified." );
            }
          }
        }, 24000 );

        try
        {
          // Sending while holding the listener's lock means a reply cannot notify before wait
          // starts. Without that, a fast reply would be lost and the caller would sit until the
          // timeout.
          synchronized ( listener.getLock() ) 
          {
            this.mConnector.send( packet );
            listener.getLock().wait();
           
            timer.cancel();
          }
        } catch ( Exception e ) {
          Log.e( TAG, "sendBlockFofUrlProvIf()", e );
        }
      }
    }

    /**
     * Closes with reason 4, which notifies sign-out, ends the handshake display and shows a
     * connection error.
     */
    public void onServerConnectionTimedOut()
    {
        Log.w(TAG, "onServerConnectionTimedOut");
        closeConnection(4);
        this.mDataNotifier.notifyHandshakeStatusChange(5, 100);
        ErrorMessageController.fireError(NorverexError.newError(-100));
    }

    public void setAppIdentifier(String appIdentifier)
    {
        this.mApplicationData.appIdentifier = appIdentifier;
    }

    public void setAppType(String appType)
    {
        this.mApplicationData.appType = appType;
    }

    public void setBridgeProvider(BridgeProvider bridgeProvider)
    {
        this.mBridgeProvider = bridgeProvider;
    }

    public void setConnector(NorverexConnector connector)
    {
        this.mConnector = connector;
    }

    public void setContactProvider(ContactCollection contactProvider)
    {
        this.mContactProvider = contactProvider;
    }

    public void setControllers(GroupControllerBase groupController)
    {
        this.mGroupController = groupController;
    }

    public void setGroupProvider(GroupProvider groupProvider)
    {
        this.mGroupProvider = groupProvider;
    }

    /**
     * Flags are ORed in and never removed, so a flag stays set for every later LOGON from this
     * object.
     */
    public void setLogonFlag(int flag)
    {
        this.mFlags |= flag;
    }

    public void setOperator(String operator)
    {
        this.mApplicationData.operator = operator;
    }

    public void setPacketFactory( PacketFactory packetFactory )
    {
      this.mPacketFactory = packetFactory;
    }

    public void setRedirectEnabled(boolean redirectEnabled)
    {
        this.mIsRedirectEnabled = redirectEnabled;
    }

    public void setSecurityManager(com.norverex.core.security.SecurityManager securityManager)
    {
        this.mSecurityManager = securityManager;
    }

    /**
     * Every state change goes through here and is logged. No check is made on which transitions
     * are allowed.
     */
    private void setState(int state)
    {
        Log.w(TAG, "Set state: " + state);
        this.mState = state;
    }

    public void setTinyPushEnabled(boolean enable)
    {
        this.mIsTinyPushEnabled = enable;
    }

    /**
     * Lowercases the value and keeps it only if it is in the known list. Anything else becomes
     * "generic". For example, "Nokia60" is stored as "nokia60", and "other" as "generic".
     */
    public void setVersionData(String versionData)
    {
        String[] validVersionData = { "generic", "blackberry", "htc", "lg", "lgtouch", "motorola", "nokia40", "nokia60", "nokiaqwerty", "sagem-huawei", "samsung", "sonyericsson", "sonyericssontouch" };

        String s = versionData.toLowerCase();
        if (ArrayUtil.inArray(s, validVersionData)) 
        {
            this.mApplicationData.versionData = s;
        }
        else 
        {
            this.mApplicationData.versionData = "generic";
        }
    }

    /**
     * Opens the link without signing in, so that sendHttpProxyRequest can work while signed out.
     * tempDisconnect closes it quietly with reason 0 and ignores close errors.
     */
    private void tempConnect()
    {
      this.mConnector.connect();
    }

    private void tempDisconnect()
    {
      try
      {
        this.mConnector.close(0);
      } 
      catch (Exception e)
      {
        Log.w(TAG, "Exception during d/c, we generally don't care." );
      }
    }

    public void setUniqueClientId(String serial)
    {
        this.mApplicationData.uniqueClientId = serial;
    }

    /**
     * Uploads an image as ICON packets. A positive bridge id adds BRIDGE-ID to the first packet,
     * and 0 or less uploads the user's own avatar.
     */
    public void sendUpdateAvatar(byte[] imageAsJpeg, int bridgeId)
    {
        String[][] headers = null;
        if (bridgeId > 0)
        {
            headers = new String[1][2];
            headers[0][0] = "BRIDGE-ID";
            headers[0][1] = String.valueOf(bridgeId);
        }
        
        splitAndSendMessage("ICON", headers, imageAsJpeg);
    }


    /**
     * Splits bytes into 512-byte packets of one command, like sendMessage but without reply
     * callbacks. Extra headers go only on the first packet. If any header pair does not have
     * exactly two entries, nothing is sent at all.
     */
    private void splitAndSendMessage( final String command, final String headers[][], byte[] bytes )
    {
      int numberOfPackets = bytes.length / 512;
      if ( bytes.length % 512 > 0 ) {
        numberOfPackets++;
      }

      if ( headers != null )
      {
        for ( int i = 0; i < headers.length; i++ )
        {
          if ( headers[i].length != 2 )
          {
            Log.e( TAG, "splitAndSendMessage(...): Headers supplied are not in groups of 2." );
            return;
          }
        }
      }

      // Drawn once before the loop and sent as CORRELATION-ID on every packet after the first, so
      // the receiver can join the parts.
      long firstMessageId = this.mPacketFactory.getNextMessageId();

      for ( int packetNumber = 1; packetNumber <= numberOfPackets; packetNumber++ )
      {
        boolean isLast;
        if ( packetNumber == numberOfPackets )
        {
          isLast = true;
        } else {
          isLast = false;
        }

        Packet newPacket = this.mPacketFactory.getNewPacketInstance( true );
        newPacket.setCommand( command );

        if ( packetNumber > 1 )
        {
          newPacket.setHeader( "CORRELATION-ID", firstMessageId );
        } else {
          if ( headers != null )
          {
            for ( int i = 0; i < headers.length; i++ )
            {
              if ( headers[i].length == 2 ) {
                newPacket.setHeader( headers[i][0], headers[i][1] );
              }
            }
          }
          // TOTAL-LENGTH is added only when there is more than one packet. A single-packet upload
          // carries just its headers and LAST.
          if ( numberOfPackets != 1 )
          {
            newPacket.setHeader( "TOTAL-LENGTH", bytes.length );
          }
        }

        if ( isLast )
        {
          newPacket.setHeader( "LAST", "T" );
        }

        int bodyStart = ( packetNumber - 1 ) * 512;
        int bodyEnd = Math.min( bytes.length, bodyStart + 512 );
        newPacket.setBody( bytes, bodyStart, bodyEnd - bodyStart );

        this.mConnector.send( newPacket );
      }
    }

    /**
     * Client identity values sent in LOGON. They are filled by the constructor and the setters and
     * read only by buildLoginPacket and sendCreditBalanceQuery.
     */
    private class ApplicationData
    {
        String appType;
        String operator;
        String currentVersion;
        String versionData;
        String uniqueClientId;
        String appIdentifier;
    }

    /**
     * The last location sent, kept so that sendMyLocationAccessControl can resend it after
     * changing visibility. It is filled by sendLocationInfo and sendMyLocationManual and emptied
     * by clearCachedLocationData.
     */
    private class CachedLocation
    {
        CellInfo[] cachedCellInfo;
        GPSInfo cachedGPSInfo;
        WiFiInfo cachedWiFiInfo;
        String cachedCountry;
        String cachedArea;
    }

    /**
     * Credentials and session identity from the last sign-in. subscriberId starts at -1, is set by
     * onSubProfile or the constructor, and is reset by onSessionEnded.
     */
    private class LogonInformation
    {
        String username;
        String password;
        OnlineStatus status;
        String paxUserId;
        long subscriberId;
        String zoneId;

        private  LogonInformation()
        {
            this.subscriberId = -1;
        }
    }
}
