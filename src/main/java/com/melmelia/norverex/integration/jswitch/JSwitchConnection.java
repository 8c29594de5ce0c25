/*
 * Implements the client side of a packet protocol with a messaging server. It builds command
 * packets, sends them through a NorverexConnector, and handles the server's inbound packets in the
 * on... callbacks, turning them into model objects that a shared DataNotifier passes to listeners.
 * Sign-in runs as a state machine held in mState: sendSignInRequest sends LOGON, onAuth answers
 * the challenge, onSubProfile stores our profile and either connects or asks for stored messages,
 * and onMessageStored finishes that last step. Most outbound packets stay in a static table keyed
 * by MESG-ID until onResponse or onURL removes them, so resendPackets can replay them after a
 * resumed session. Several send methods register one-off response interpreters by message ID, and
 * a few block the caller until a reply or a timeout. The connector, packet factory, security
 * manager and providers are injected by setters and must be set before anything is sent.
 */
package com.melmelia.norverex.integration.jswitch;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.GroupAdminConstants;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.constants.NorverexError;
import com.melmelia.norverex.controller.AvatarController;
import com.melmelia.norverex.controller.BridgeController;
import com.melmelia.norverex.controller.ErrorMessageController;
import com.melmelia.norverex.controller.GroupControllerBase;
import com.melmelia.norverex.integration.BridgeIntegrationListener;
import com.melmelia.norverex.integration.ContactIntegrationListener;
import com.melmelia.norverex.integration.CustomResponseListener;
import com.melmelia.norverex.integration.DataMap;
import com.melmelia.norverex.integration.GroupIntegrationListener;
import com.melmelia.norverex.integration.GroupProvider;
import com.melmelia.norverex.integration.HandshakeListener;
import com.melmelia.norverex.integration.LoginListener;
import com.melmelia.norverex.integration.MessageSink;
import com.melmelia.norverex.integration.PersonalAccountListener;
import com.melmelia.norverex.integration.jswitch.interfaces.NorverexConnector;
import com.melmelia.norverex.integration.jswitch.interfaces.SwitchFacingClient;
import com.melmelia.norverex.integration.jswitch.interfaces.SwitchFacingServer;
import com.melmelia.norverex.integration.jswitch.packet.Packet;
import com.melmelia.norverex.integration.jswitch.packet.PacketFactory;
import com.melmelia.norverex.location.AccessPoint;
import com.melmelia.norverex.location.CellInfo;
import com.melmelia.norverex.location.GPSInfo;
import com.melmelia.norverex.location.IsoCountry;
import com.melmelia.norverex.location.WiFiInfo;
import com.melmelia.norverex.main.connectors.HttpResponse;
import com.melmelia.norverex.main.connectors.HttpViaNorverexConnector;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.bridge.BridgeField;
import com.melmelia.norverex.model.bridge.BridgeFieldType;
import com.melmelia.norverex.model.contact.ContactCollection;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.contact.ContactExtendedProfile;
import com.melmelia.norverex.model.contact.Location;
import com.melmelia.norverex.model.group.GroupContactsCollection;
import com.melmelia.norverex.model.group.GroupData;
import com.melmelia.norverex.model.message.MessageData;
import com.melmelia.norverex.security.SecurityManager;
import com.melmelia.norverex.util.AppVersion;
import com.melmelia.norverex.util.ArrayUtil;
import com.melmelia.norverex.util.ByteBufferArray;
import com.melmelia.norverex.util.StringUtil;
import com.melmelia.norverex.util.TimeUtil;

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

public class JSwitchConnection 
implements SwitchFacingClient, SwitchFacingServer, ProtocolConstants 
{	
	private static final String TAG = "JSwitchConnection";
	
	/**
	 * Server is disconnected, no sign-in attempt is currently being made.
	 */
	private static final int STATE_DISCONNECTED = 1;
	/**
	 * Attempting to sign-in / waiting for reply.
	 */
	private static final int STATE_SIGNING_IN = 2;
	/**
	 * Attempting to send stored messages / reply.
	 */
	private static final int STATE_STORED_MESG = 3;
	/**
	 * Trying to reconnect after connection loss.
	 */
	private static final int STATE_RECONNECTING = 4;
	/**
	 * Connected and fully operational.
	 */
	private static final int STATE_CONNECTED = 5;
	
	/**
	 * Static, so one table of unacknowledged packets is shared by every instance of this class.
	 * Keys are Long MESG-ID values and values are the sent Packets. Access goes through blocks
	 * synchronized on the table itself, and onConnectionLost empties it.
	 */
	private static final Hashtable mUnacknowledgedPackets = new Hashtable();

	/**
	 * Looks up Bridge objects by ID for inbound bridge packets. It is set by setBridgeProvider,
	 * and onBridgeMesg and onBridgeContactAdd dereference it without a null check.
	 */
	private BridgeProvider mBridgeProvider;
	
	/**
	 * Transport for every outbound packet and for the connect and close calls. It must be set with
	 * setConnector before any send or sign-in, because no method here checks it for null.
	 */
	private NorverexConnector mConnector;
	
	/**
	 * Local contact store. It resolves message sources and targets and receives contacts that the
	 * server mentions but the client does not yet know.
	 */
	private ContactCollection mContactProvider;
	
	/**
	 * Resolves group targets for incoming group and bridge chat messages.
	 */
	private GroupProvider mGroupProvider;
	
	/**
	 * Creates every outbound packet. The MESG-ID header of packets from getNewPacketInstance(true)
	 * is read by registerAckPacket and by the blocking requests. Custom interpreters are
	 * registered under the value returned by getNextMessageId.
	 */
	private PacketFactory mPacketFactory;
	
	/**
	 * Holds the encryption type and builds the encrypted challenge replies and reconnection
	 * replies. It also self-encrypts bridge registration data.
	 */
	private SecurityManager mSecurityManager;
	
	/**
	 * Credentials and session identity from the last sendSignInRequest. They are kept so that a
	 * redirect in onLogonFailed can sign in again with the same values. A subscriberId of -1 means
	 * no session, and onSessionEnded restores that value.
	 */
	private final LogonInformation mLogonInfo = new LogonInformation();
	
	/**
	 * Client details sent as LOGON headers, filled in by the set... methods.
	 */
	private final ApplicationData mApplicationData = new ApplicationData();
	
	/**
	 * The last location sent. sendMyLocationAccessControl uses it to send the location again after
	 * changing who may see it.
	 */
	private final CachedLocation mCachedLocation = new CachedLocation();
	
	/**
	 * Serialises sendBlockFofUrlProvIf, so only one blocking URL or provisioning query waits at a
	 * time.
	 */
	private final Object mUrlLock = new Object();
	
	/**
	 * Number of times we have been redirected. Sent to the server with the logon request.
	 */
	private int mRedirectCount = 0;
	
	/**
	 * Additional flags to send with login request.
	 */
	private int mFlags = 0;
	
	/**
	 * The current connection state of this switch.
	 */
	private int mState = STATE_DISCONNECTED;
	
	/**
	 * The contact whose private history was last requested; -1 means none. onMesg and onBridgeMesg
	 * use it to decide who a history message belongs to. onMessageStored resets it once
	 * stored-message delivery ends while connected.
	 */
	private long mHistoryContactId = -1;
	
	/**
	 * Routes RESP packets to the generic handling or to the per-message custom interpreters that
	 * the send methods register.
	 */
	private final ResponseInterpreter mResponseInterpreter = new ResponseInterpreter();
	
	/**
	 * Set by sendSignInRequest. buildLoginPacket turns it into a capability bit, as it does with
	 * the two bridge flags below.
	 */
	private boolean mIsSpamFilterEnabled = false;
	
	private boolean mIsBridgeSpamFilterEnabled = false;
	
	private boolean mIsBridgeHistoryEnabled = false;
	
	/**
	 * Set by setTinyPushEnabled. It adds a LOGON capability bit and makes onMessageStored and
	 * sendBridgeEnabled send NOTIFY requests.
	 */
	private boolean mIsTinyPushEnabled = false;
	
	/**
	 * True by default, so the redirect capability bit is requested unless
	 * setRedirectEnabled(false) is called.
	 */
	private boolean mIsRedirectEnabled = true;
	
	/**
	 * One notifier shared with mResponseInterpreter and mDataMapHandler. Each listener added
	 * through the add methods therefore hears events raised by all three.
	 */
	private final DataNotifier mDataNotifier;
	
	private final DatamapHandler mDataMapHandler;
	
	/**
	 * Points the interpreter back at this connection and gives both the interpreter and the data
	 * map handler the same notifier. The version string is sent as CLIENT-VERSION and compared
	 * with the server's version in onAuth.
	 */
	public JSwitchConnection(final String aAppVersion) {	
		mApplicationData.currentVersion = aAppVersion;
		mResponseInterpreter.setJSwitch(this);
		mDataNotifier = new DataNotifier();
		mDataMapHandler = new DatamapHandler();
		
		mResponseInterpreter.setDataNotifier(mDataNotifier);
		
		mDataMapHandler.setDataNotifier(mDataNotifier);
	}
	
	/**
	 * Presetting subscriberId makes the first sendSignInRequest enter STATE_RECONNECTING and keep
	 * the packet sequence, instead of starting a fresh session.
	 */
	public JSwitchConnection(String aVersion, long aSubscriberId) {
		this(aVersion);
		mLogonInfo.subscriberId = aSubscriberId;
	}
	
	/**
	 * This method and the add and remove methods below only forward to mDataNotifier, so listeners
	 * can be added before or after sign-in.
	 */
	public void addBridgeIntegrationListener(BridgeIntegrationListener aBridgeListener) {
		mDataNotifier.addBridgeIntegrationListener(aBridgeListener);
	}
	
	public void addContactDetailsReceivedListener(ContactIntegrationListener aListener) {
		mDataNotifier.addContactDetailsReceivedListener(aListener);
	}
	
	public void addGroupIntegrationListener(GroupIntegrationListener aGroupListener) {
		mDataNotifier.addGroupIntegrationListener(aGroupListener);
	}

	public void addHandshakeListener(HandshakeListener aListener) {
		mDataNotifier.addHandshakeListener(aListener);
	}
	
	public void addLoginListener(LoginListener aListener) {
		mDataNotifier.addLoginListener(aListener);
	}

	public void removeLoginListener(LoginListener aListener) {
		mDataNotifier.removeLoginListener(aListener);
	}
	
	public void addMessageSink(MessageSink aListener) {
		mDataNotifier.addMessageSink(aListener);
	}
	
	public void addPersonalAccountListener(PersonalAccountListener aListener) {
		mDataNotifier.addPersonalAccountListener(aListener);
	}

	/**
	 * Returns null while no username is stored. sendSignInRequest sets the username before calling
	 * this, and onConnectionReestablished checks for the null result.
	 */
	protected Packet buildLoginPacket(String aPaxUserId) {
		Packet p = null;
		
		if (mLogonInfo.username != null) {
			p = mPacketFactory.getNewPacketInstance(true);			
			p.setCommand("LOGON");
			p.setHeader("APP-TYPE", mApplicationData.appType);
			p.setHeader("OPERATOR", mApplicationData.operator != null ? mApplicationData.operator : "UNKNOWN");
			p.setHeader("PROTOCOL-VERSION", "2.0");
			// SUB-ID is sent only while a subscriber ID is held, for example when reconnecting or
			// after the two-argument constructor.
			if (mLogonInfo.subscriberId != -1) {
				p.setHeader("SUB-ID", mLogonInfo.subscriberId);
			}
			p.setHeader("CLIENT-VERSION", mApplicationData.currentVersion);
			if (mApplicationData.appIdentifier != null) {
				p.setHeader("APP-IDENTIFIER", mApplicationData.appIdentifier);
			}
			if (mApplicationData.uniqueClientId != null) {
				p.setHeader("CLIENT-ID", mApplicationData.uniqueClientId);
			}
			
			if (aPaxUserId != null) {
				p.setHeader("X-PAX-USER-ID", aPaxUserId);
			}
			
			// Falls back to generic when setVersionData was never called. Values stored by
			// setVersionData are already lower case.
			p.setHeader("VERSION-DATA", mApplicationData.versionData != null ? mApplicationData.versionData.toLowerCase() : "generic");
			p.setHeader("NAME", mLogonInfo.username);
			if (mLogonInfo.zoneId != null && mLogonInfo.zoneId.length() > 0) {
				p.setHeader("ZONE", mLogonInfo.zoneId);
			}
			
			// Capability bits always requested, plus the optional ones below.
			int capabilities = mFlags | 4 | 0x80000;
			
			if (mIsSpamFilterEnabled) {
				capabilities |= 0x1000;
			}
			
			if (mIsBridgeSpamFilterEnabled) {
				capabilities |= 8;
			}
			
			if (mIsTinyPushEnabled) {
				capabilities |= 0x4000;
			}
			
			if (mIsRedirectEnabled) {
				capabilities |= 0x40000;
			}
			
			if (mIsBridgeHistoryEnabled) {
				capabilities |= 0x80;
			}
			
			// With mFlags at zero and only the default redirect option on, this gives 4 | 0x80000
			// | 0x40000 = 0xC0004. Bits from setLogonFlag arrive through mFlags.
			p.setHeader("CAPABILITIES", capabilities);
			// Reports how many redirects led to this attempt. onLogonFailed increments the count
			// before signing in again.
			p.setHeader("REDIRECT-COUNT", mRedirectCount);
			
			Log.v(TAG, "Logon packet built: \n" + p);
		}
		
		return p;
	}

	/**
	 * Shared by accept and decline. The decline sends the packet as built here, while the accept
	 * adds ACCEPTED = 1.
	 */
	private Packet buildStandardBridgeInviteReply(final long aBridgeId, final long aInvitationId) {
		Packet p = mPacketFactory.getNewPacketInstance(true);		
		p.setCommand("BRIDGE CONTACT ADD RESP");
		p.setHeader("BRIDGE-ID", aBridgeId);
		p.setHeader("RESPONSE-ID", aInvitationId);		
		
		return p;
	}
	
	/**
	 * Returns true only when the HTTP reply is 200 with a success header of 1 and the encrypted
	 * body was queued; every other outcome returns false. Whenever a key is given, it then sends a
	 * SUB PROFILE UPDATE with an empty f_req under user_data.extbridge.pending and notifies
	 * listeners with a null key. This is the counterpart to sendFacebookAuthorisationKey, which
	 * sends a random f_req.
	 */
	public boolean checkFacebookAuthorisationKey(String aPath, String aKey) {
		boolean isFacebookAddedToBridgeSuccess = false;
		if (aKey != null) {
			// aPath is split at its first slash: host/a/b gives host as the server and /a/b as the
			// path. The client key and subscriber ID are then appended as query parameters, and
			// the request goes to port 80.
			int index = aPath.indexOf('/');
			String url = aPath.substring(0, index);
			String fullPath = aPath.substring(index, aPath.length());
			String parameters = "?client_key=" + aKey + "&sub_id=" + mLogonInfo.subscriberId;
			
			try {
				HttpViaNorverexConnector facebookAuthResponseGet = new HttpViaNorverexConnector(url, fullPath + parameters, 80);
				Log.d(TAG, "Get Facebook auth: " + url + fullPath);
				HttpResponse facebookAuthResponse = facebookAuthResponseGet.getHttpResponseData();
				
				switch (facebookAuthResponse.getStatusCode()) {
				case 200:
					String successful = facebookAuthResponse.getHeader("success");
					if (successful != null && successful.equalsIgnoreCase("1")) {
						Packet sendingPacket = mPacketFactory.getNewPacketInstance(true);
						sendingPacket.setCommand("BRIDGE REGISTER FIELDS");
						try {
							// The reply body is self-encrypted, and the IV header carries only the
							// IV length. If encryption throws, break leaves the switch, so nothing
							// is sent and the result stays false.
							byte[] encryptedData = mSecurityManager.selfEncrypt(facebookAuthResponse.getBody());
							sendingPacket.setHeader("IV", mSecurityManager.getCurrentIV().length);
							sendingPacket.setBody(encryptedData);
						} catch (Exception e) {
							Log.e(TAG, "sendBridgeFieldsRegister", e);
							break;
						}
						// Registered before sending, so the packet can be sent again after a
						// resumed session until a response removes it.
						registerAckPacket(sendingPacket);
						mConnector.send(sendingPacket);
						
						Log.d(TAG, "Facebook authorisation success.");
						isFacebookAddedToBridgeSuccess = true;
					} else {
						Log.w(TAG, "Facebook wasn't authorised correctly.");
					}
					break;

				default:
					Log.w(TAG, "Facebook wasn't authorised correctly.");
					break;
				}
			} catch (Exception e) {
				// A failed HTTP exchange is only logged; the pending-request update below is still
				// sent.
				Log.e(TAG, "IO exception.", e);
			}
			
			Packet requestSubProfile = mPacketFactory.getNewPacketInstance(true);
			requestSubProfile.setCommand("SUB PROFILE UPDATE");
			DataMap mapDataToSend = new DataMap();
			DataMap facebookRequest = new DataMap();
			facebookRequest.add("f_req", "");
			mapDataToSend.add("user_data.extbridge.pending", facebookRequest);
			requestSubProfile.setBody(mapDataToSend.toByteData());
			
			mConnector.send(requestSubProfile);
			mDataNotifier.notifyFacebookKeyReceived(null);
		} else {
			Log.w(TAG, "No Facebook key was found.");
		}
		
		return isFacebookAddedToBridgeSuccess;
	}

	/**
	 * Forgets the cached cell, GPS, country and area, so sendMyLocationAccessControl has nothing
	 * to send again. cachedWiFiInfo is not reset here; only the next sendLocationInfo replaces it.
	 */
	private void clearCachedLocationData() {
		mCachedLocation.cachedCellInfo = null;
		mCachedLocation.cachedGPSInfo = null;
		mCachedLocation.cachedCountry = null;
		mCachedLocation.cachedArea = null;
	}
	
	/**
	 * Always ends in STATE_DISCONNECTED, even when the connector throws while closing.
	 */
	public void closeConnection(int aReason) {
		Log.d(TAG, "Closing connection - reason:" + aReason);
		
		// Reason 0 is used when closing for a redirect.
		if (aReason != 0) {
			// A non-zero reason is a real sign-out: listeners hear of it and the redirect count
			// starts over. Reason 0 skips both, so a redirect keeps its count.
			mDataNotifier.notifySignOut();	
			mRedirectCount = 0;
		}
		
		try {
			mConnector.close(aReason);
		} catch (Exception e) {
			Log.w(TAG, "Exception while closing connection, we don't usually care.");
		}
		
		setState(STATE_DISCONNECTED);	
	}

	/**
	 * Moves to STATE_RECONNECTING, so onAuth answers the next AUTH with a resume attempt. The
	 * LOGON is sent with sendFirst, so it goes ahead of packets already queued on the connector.
	 * No LOGON is sent if no username was ever stored.
	 */
	public void onConnectionReestablished() {
		setState(STATE_RECONNECTING);		
		if (!mConnector.isConnected()) {
			mConnector.connect();
		}
		
		final Packet reconnectionPacket = buildLoginPacket(null);
		if (reconnectionPacket != null) {
			mConnector.sendFirst(reconnectionPacket);			
		}
	}
	
	/**
	 * A bridge ID of zero or less gives a plain contact. Any positive ID wraps a new Bridge that
	 * holds only that ID.
	 */
	private ContactData createContactContainer(final long aContactId, final long aBridgeId) {
		ContactData contact;
				
		if (aBridgeId <= 0) {
			contact = new ContactData(aContactId);
		} else {
			contact = new ContactData(aContactId, new Bridge(aBridgeId));
		}
		
		return contact;
	}
	
	/**
	 * Asks the server for messages stored while we were offline. A micros value of -1 leaves out
	 * the matching FROM header; onSubProfile passes the LAST-ONLINE time for private messages and
	 * -1 for groups. The end of delivery arrives through onMessageStored.
	 */
	protected void doMessageStored(int aMessageCount, long aPrivateMicros, long aGroupMicros, boolean aIncludeSelf) {
		// Needs a subscriber ID. onSubProfile sets one from the stored profile before calling
		// this.
		if (mLogonInfo.subscriberId != -1) {
			Packet p = mPacketFactory.getNewPacketInstance(true);			
			p.setCommand("MESG STORED");
			p.setHeader("COUNT", aMessageCount);
			
			String timestamp;
			
			if (aPrivateMicros != -1) {
				timestamp = TimeUtil.toTimestampFormat(aPrivateMicros);
				p.setHeader("FROM-PRIVATE", timestamp);
			}
			
			if (aGroupMicros != -1) {
				timestamp = TimeUtil.toTimestampFormat(aGroupMicros);
				p.setHeader("FROM-GROUP", timestamp);
			}
			
			p.setHeader("INCLUDE-SELF", aIncludeSelf ? 1 : 0);
			registerAckPacket(p);
			mConnector.send(p);

			mDataNotifier.notifyHandshakeStatusChange(4, -1);
		} else {
			Log.w(TAG, "Tried to send a 'MESG_STORED' but no subscriber ID is set!");
		}
	}
	
	private int getState() {
		return mState;
	}

	public long getSubscriberId() {
		return mLogonInfo.subscriberId;
	}
	
	/**
	 * True in both handshake states. onSubProfile uses it to decide whether to finish the
	 * handshake.
	 */
	public boolean isInSignInState() {
		return getState() == STATE_SIGNING_IN || getState() == STATE_RECONNECTING;		
	}
	
	/**
	 * Answers the server's AUTH challenge. It only acts while signing in or reconnecting; in any
	 * other state the packet is just logged.
	 */
	public void onAuth(final Packet aAuthPacket) {
		final int currentState = getState();
		
		if (currentState == STATE_SIGNING_IN || currentState == STATE_RECONNECTING) {
			mDataNotifier.notifyHandshakeStatusChange(1, 5);
			
			final int encType = aAuthPacket.getHeaderInt("ENCRYPTION-TYPE");
			final long timestamp = aAuthPacket.getHeaderTimestamp("TIMESTAMP");
			
			if (timestamp != -1) {
				// Sets TimeUtil to the server clock. The history requests later use it through
				// calculateServerTime.
				TimeUtil.setServerTime(timestamp);
			}

			boolean isReconnection = false;

			if  (currentState == STATE_RECONNECTING) {
				// A negative ENCRYPTION-TYPE while reconnecting means the server accepts a resume.
				// The packet sequence is stepped back by one, and the reply is built from the
				// reconnection key and the body, which serves as the salt.
				if (encType < 0) {
					isReconnection = true;		
					mConnector.deduct1fromPacketSequence();
					Log.d(TAG, "onAuth(): Resuming session.");
					final boolean authReplySent = sendReconnectionAuth(aAuthPacket.getBody());
					// When the reply was sent, the handshake continues in onSubProfile and nothing
					// below runs. Otherwise the session is dropped and the state falls back to
					// signing in; encType is still negative, so the check further down takes the
					// failure branch and closes the connection.
					if (authReplySent) {
						return;
					} else {
						Log.w(TAG, "Client couldnt resume session.");
						onSessionEnded();
						setState(STATE_SIGNING_IN);
					}
				} else {
					Log.d(TAG, "onAuth(): Server refuses to resume session.");
					onSessionEnded();
					setState(STATE_SIGNING_IN);
				}
			}
			
			// Listeners learn whether this is a resumed session before any version or password
			// handling.
			mDataNotifier.notifyNewSession(isReconnection);
			
			final String version = aAuthPacket.getHeader("CLIENT-VERSION");

			if (version != null) {
				// The server's CLIENT-VERSION header is parsed as a number and compared with ours.
				// Only a higher server version triggers notifyNewVersion, which carries the
				// VERSION-DATA header as the URL together with the description and the mandatory
				// flag.
				final AppVersion serverAppVersion = new AppVersion(Double.parseDouble(version));
				final AppVersion currentAppVersion = new AppVersion(mApplicationData.currentVersion);
				
				if (serverAppVersion.isHigherThan(currentAppVersion)) {
					Log.d(TAG, "Update Available");
					Log.d(TAG, "Our version: " + currentAppVersion + ", Server version: " + serverAppVersion);
					String url = aAuthPacket.getHeader("VERSION-DATA");
					String description = aAuthPacket.getHeader("UPGRADE-DESC");
					boolean mandatory = aAuthPacket.getHeaderBool("MANDATORY-UPGRADE");
					mDataNotifier.notifyNewVersion(serverAppVersion.toString(), url, description, mandatory);
				}
			}
			
			// Only ENCRYPTION-TYPE 1 is accepted for a fresh login. The password goes into the
			// encrypted reply, not into a packet as plain text.
			if (encType == 1) {
				try {
					Log.d(TAG, "onAuth - Signing in using encryption.");
					// Server authenticates using encryption
					byte[] passwordBytes = mLogonInfo.password.getBytes("UTF-8");
					sendSALSAEncryptedAuth(aAuthPacket.getBody(), passwordBytes, mLogonInfo.status);
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "onAuth", e);
				}
				mDataNotifier.notifyHandshakeStatusChange(1, 10);
			} else {
				// Any other type ends the session, closes with reason 3 and reports the logon as
				// failed with a fixed text.
				onSessionEnded();
				closeConnection(3);
				mDataNotifier.notifyHandshakeStatusChange(5, 100);
				mDataNotifier.notifyLogonFailed("Server no longer supports required encoding!");
			}
		} else {			
			Log.e(TAG, "Got AUTH when we are in a bad state. Our state = " + 
					getState() + ", allowed states are " + STATE_SIGNING_IN + " and " + STATE_RECONNECTING);
		}
	}
	
	/**
	 * The avatar body goes to the CustomResponseListener that sendAvatarRequest registered under
	 * the same MESG-ID.
	 */
	public void onAvatar(final Packet aAvatarPacket) {
		mDataNotifier.notifyCustomResponse(aAvatarPacket.getHeaderInt("MESG-ID"), aAvatarPacket.getBody()); 
	}

	/**
	 * Reports a contact joining or leaving a bridge chat group. It is ignored unless fully
	 * connected.
	 */
	public void onBridgeChatContact(final Packet aBridgeChatContactPacket) {
		if (getState() != STATE_CONNECTED) {
			return;
		}
		long bridgeId = aBridgeChatContactPacket.parseHeaderID("BRIDGE-ID");
		long groupId = aBridgeChatContactPacket.parseHeaderID("CHAT-ID");
		long contactId = aBridgeChatContactPacket.parseHeaderID("CONTACT-ID");
		int joined = 0;
		ByteBufferArray body = aBridgeChatContactPacket.getBody();
		//we are going to assume it's not going to be bigger than a long.
		for (int i = 0; i < body.size(); i++) {
			// Body bytes are folded into joined, with the first byte placed highest. Only whether
			// the result is zero matters: non-zero means a join, zero means a leave.
			joined += (long)body.at(i) << (((8 - (i + 1)) * 8));
		}
		// The GroupData is built fresh from the IDs rather than looked up, and is named
		// ChatGroup_+<group>_bridge_<bridge>.
		GroupData group = new GroupData(groupId, "ChatGroup_+" + groupId + "_bridge_" + bridgeId, bridgeId);
		if (joined != 0) {
			// On a join, the contact and the group are announced first, so listeners know both
			// before notifyGroupContactJoined.
			ContactData contact = createContactContainer(contactId, bridgeId);
			contact.setPersonalContact(false);
			mDataNotifier.notifyContactDetailsReceived(contact);
			mDataNotifier.notifyGroupDetailsReceived(group);
			
			group.setCount(1);
			mDataNotifier.notifyGroupContactJoined(group, new GroupContactsCollection.GroupContact(contactId));
		} else {
			mDataNotifier.notifyGroupContactLeft(group, contactId);
		}
	}
	
	public void onBridgeContact(final Packet aBridgeContact) {
		// No state check: the whole body is a data map that the handler parses into bridge
		// contacts.
		DataMap data = new DataMap(aBridgeContact.getBody());
		mDataMapHandler.parseBridgeContactsList(data);
	}
	
	public void onBridgeContactAdd(final Packet aBridgeContactAddPacket) {
		if (getState() != STATE_CONNECTED) {
			Log.w(TAG, "onBridgeOff(): Called while not connected.");
		} else {
			// Turns an incoming bridge contact request into an invitation notification. CONTACT-ID
			// is preferred, and REQUEST-ID is used when CONTACT-ID parses as -1.
			Bridge bridge = mBridgeProvider.getBridge(aBridgeContactAddPacket.getHeaderLong("BRIDGE-ID"));
			long contactId = aBridgeContactAddPacket.parseHeaderID("CONTACT-ID");
			if (contactId == -1) {
				contactId = aBridgeContactAddPacket.parseHeaderID("REQUEST-ID"); 
			}
			ContactData contact = new ContactData(contactId, bridge);
			contact.setUsername(aBridgeContactAddPacket.getHeader("NAME"));
			contact.setNickName(aBridgeContactAddPacket.getHeader("NICKNAME"));
			String message = null;
			// The optional request text comes from the body. An empty body leaves it null.
			if (aBridgeContactAddPacket.getContentLength() > 0) {
				message = aBridgeContactAddPacket.getBody().toString();
				if (message == null) {
					Log.e(TAG, "onBridgeContactAdd - the message is ill formed");
				}
			}
			mDataNotifier.notifyContactInvitationReceived(contact, message);
		}
	}
	
	/**
	 * Handles a message that arrives through a bridge; onMesg also routes here whenever BRIDGE-ID
	 * is set. Packets for a bridge the provider does not know are dropped.
	 */
	public void onBridgeMesg(final Packet aBridgeMessagePacket) {
		final int state = getState();
		Log.d(TAG, "onBridgeMesg - Current state "+state);
		long bridgeId = aBridgeMessagePacket.getHeaderLong("BRIDGE-ID");
		Bridge bridge = mBridgeProvider.getBridge(bridgeId);
		if (bridge == null) {
			Log.e(TAG, "onBridgeMesg(): Couldn't find bridge ID " + bridgeId);
			return;
		}
		boolean isLast;
		// LAST and HIST count only when the header is present and true. A missing header means
		// false.
		if (aBridgeMessagePacket.getHeader("LAST") != null) {
			isLast = aBridgeMessagePacket.getHeaderBool("LAST");
		} else {
			isLast = false;
		}
		boolean isHistory;
		if (aBridgeMessagePacket.getHeader("HIST") != null) {
			isHistory = aBridgeMessagePacket.getHeaderBool("HIST");
		} else {
			isHistory = false;
		}
		final long serverTime = aBridgeMessagePacket.getHeaderTimestamp("TIMESTAMP");
		final long sourceId = aBridgeMessagePacket.parseHeaderID("SOURCE-ID");
		final long bridgeTargetId = aBridgeMessagePacket.parseHeaderID("TARGET-ID");
		final String sourceUsername = aBridgeMessagePacket.getHeader("SOURCE-USERNAME");
		
		Contactable sourceContact = null;
		Contactable targetContact = null;
		// The source is found by SOURCE-ID first, then by SOURCE-USERNAME on this bridge.
		if (sourceId != -1) {
			sourceContact = mContactProvider.getContact(sourceId, bridge.getId());
		} else if (sourceUsername != null) {
			sourceContact = mContactProvider.getContact(sourceUsername, bridgeId);
			if (sourceContact == null) {
				// If no contact has that username and the name matches the bridge's own username,
				// the source becomes our own subscriber contact. In either case the target becomes
				// the contact of the last history request.
				if (bridge.getUsername().equalsIgnoreCase(sourceUsername)) {
					sourceContact = mContactProvider.getContact(mLogonInfo.subscriberId, -1L);
				}
				targetContact = mContactProvider.getContact(mHistoryContactId, bridgeId);
			}
		}
		
		// A TARGET-ID marks a group chat message and overrides any target chosen above.
		if (bridgeTargetId != -1) {
			targetContact = mGroupProvider.getGroup(bridgeTargetId, bridge.getId());
		} else  {			
			if (sourceContact == null) {
				// Unknown source: create a contact from the NAME header.
				final String name = aBridgeMessagePacket.getHeader("NAME");

				// With no stored source and no NAME there is no one to attribute the message to,
				// so it is dropped.
				if (name == null) {
					Log.e(TAG, "onBridgeMesg(...): Couldn't find stored contact, and no name specified. Ignored.");
					return;
				}

				// The new contact is stored through putContact, and the instance it returns is
				// used and announced to listeners.
				ContactData unknownContact = createContactContainer(sourceId, bridge.getId());
				unknownContact.setUsername(name);				

				unknownContact = mContactProvider.putContact(unknownContact);
				sourceContact = unknownContact;
				// Let the listeners know this contact has been added.
				mDataNotifier.notifyContactDetailsReceived(unknownContact);
			}

			// With no target found, a one-to-one bridge message uses the source contact as its
			// target.
			if (targetContact == null) {
				targetContact = sourceContact;
			}
		}	
		
		MessageData message = MessageData.createInboundMsg(aBridgeMessagePacket.getHeaderLong("MESG-ID"),
				sourceContact, targetContact, aBridgeMessagePacket.getBody().toByteArray(),
				isLast, isHistory, serverTime,
				aBridgeMessagePacket.getHeader("CONTENT-TYPE"),
				aBridgeMessagePacket.getHeaderLong("TOTAL-LENGTH"),
				aBridgeMessagePacket.getHeaderLong("CORRELATION-ID"));
		
		// Marks messages that arrive while stored-message delivery is in progress.
		message.setIsFromMesStoredRequest(getState() == STATE_STORED_MESG);
		mDataNotifier.notifyMessageReceived(message);
	}
	
	public void onBridgeOff(final Packet aBridgeOffPacket) {
		// Bridge on and off changes are accepted in any state but disconnected, while several
		// other bridge handlers require a full connection.
		if (getState() == STATE_DISCONNECTED) {
			Log.w(TAG, "onBridgeOff(): Called while disconnected.");
		} else {
			long bridgeId = aBridgeOffPacket.getHeaderLong("BRIDGE-ID");
			String reason = aBridgeOffPacket.getHeader("REASON");
			mDataNotifier.notifyBridgeOff(bridgeId, reason);
		}
	}
	
	public void onBridgeOn(final Packet aBridgeOnPacket) {
		if (getState() == STATE_DISCONNECTED) {
			Log.w(TAG, "onBridgeOn(): Called while disconnected.");
		} else {
			long bridgeId = aBridgeOnPacket.getHeaderLong("BRIDGE-ID");
			mDataNotifier.notifyBridgeOn(bridgeId);
		}
	}
	
	/**
	 * Builds the form of fields needed to register a bridge. Each body entry maps a field name to
	 * a data map of type, label, default, pos, value, required and regex. Entries whose type
	 * valueOf returns null are skipped, and an empty body sends no notification at all.
	 */
	public void onBridgeRegister(final Packet aBridgeRegisterPacket) {
		if (getState() != STATE_CONNECTED) {
			Log.w(TAG, "onBridgeRegister(): Called while disconnected.");
		} else {
			long requestId = aBridgeRegisterPacket.getHeaderLong("TRANS-ID");
			
			if (aBridgeRegisterPacket.getContentLength() > 0) {
				Vector bridgeFields = new Vector(10, 10);
				DataMap map = new DataMap(aBridgeRegisterPacket.getBody());

				int size = map.size();
				
				for(int i=0; i<size; i++) {		
					String mName = map.getKeyAt(i);
					DataMap bridgeFieldMap = map.getValueDataMapAt(i);
					BridgeFieldType fieldType = BridgeFieldType.valueOf(bridgeFieldMap.getValueString("type"));
					
					if (fieldType != null) {
						String mLabel = bridgeFieldMap.getValueString("label");
						String mDefaultValue = bridgeFieldMap.getValueString("default");
						// pos defaults to -1 when it is absent.
						int mOrderIndex = bridgeFieldMap.getValueInt("pos", -1);
						String mCurrentValue = bridgeFieldMap.getValueString("value");
						// required counts only when it equals 1, ignoring case.
						boolean mRequired = bridgeFieldMap.getValueString("required").equalsIgnoreCase("1");
						String mRegex = bridgeFieldMap.getValueString("regex");					
						bridgeFields.addElement(new BridgeField(fieldType, mLabel, mRequired, mDefaultValue, mCurrentValue, mRegex, mOrderIndex, mName));					
					}
				}
				// Listeners receive the TRANS-ID header as the request ID, along with the
				// collected fields.
				mDataNotifier.notifyBridgeFieldsReceived(requestId, bridgeFields);
			}
			// else: ignore blank fields if we don't know what to do with them
		}
	}
	
	/**
	 * Clears per-connection state: cached location, redirect count, every unacknowledged packet
	 * and the interpreter's outgoing messages. The connection state itself is not changed here.
	 */
	public void onConnectionLost() {
		clearCachedLocationData();
		mRedirectCount = 0;
		mUnacknowledgedPackets.clear();
		mResponseInterpreter.clearOutgoingMessages();
		mDataNotifier.notifyHandshakeStatusChange(6, 0);
	}
	
	/**
	 * Updates one contact's presence from a CONTACT DETAIL packet. Only the headers that are
	 * present are copied onto a fresh container.
	 */
	public void onContactDetail(final Packet aContactDetailPacket) {
		if (getState() == STATE_DISCONNECTED) {
			Log.w(TAG, "onContactDetail(): Called while disconnected.");
		} else {			
			final long contactId = aContactDetailPacket.parseHeaderID("CONTACT-ID");
			
			if (contactId == -1) {
				Log.w(TAG, "onContactDetail(): Contact ID could not be parsed");
			} else {
				// Offline is the default. It is kept when ONLINE-STATUS is missing or cannot be
				// parsed.
				OnlineConstants.OnlineStatus onlineStatus = OnlineConstants.STATUS_OFFLINE;
				
				try {
					final int onlineStatusInt = aContactDetailPacket.getHeaderInt("ONLINE-STATUS");
					onlineStatus = OnlineConstants.get(onlineStatusInt);
				} catch (final Exception e) {
					// If the exception was due to a numeric format, we probably have no online status attached.
					// Let's not sweat it. 
				}
				
				final String statusLine = aContactDetailPacket.getHeader("STATUS");
				final String nickname = aContactDetailPacket.getHeader("NICKNAME");
				final String isPersonalContact = aContactDetailPacket.getHeader("CONTACT");
				
				final ContactData container = createContactContainer(contactId, -1);
				
				if (statusLine != null) {
					container.setStatusMessage(statusLine);
				}
				
				if (nickname != null) {
					container.setNickName(nickname);
				}
				
				if (onlineStatus != null) {
					container.setOnlineStatus(onlineStatus);
				}
				
				if (isPersonalContact != null) {
					// T in either case, or 1, marks a personal contact. Any other value that is
					// present clears the mark.
					container.setPersonalContact("T".equalsIgnoreCase(isPersonalContact) || "1".equals(isPersonalContact) ? true : false);
				}
				
				mDataNotifier.notifyContactDetailsReceived(container);
			}
		}
	}
	
	/**
	 * A missing or unparsable BALANCE header is logged, and listeners are not told.
	 */
	public void onCreditBalance(Packet aPacket) {
		try {
			int balance = aPacket.getHeaderInt("BALANCE");
			Log.d(TAG, "New balance of " + balance + " received from server.");
			mDataNotifier.notifyCreditBalanceReceived(balance);
		} catch (Exception e) {
			Log.e(TAG, "onCreditBalance: Failed to get balance header.", e);
		}
	}
	
	public void onGhosted(final Packet aGhostedPacket) {
		Log.d(TAG, "onGhosted");
		// Drops the session and the cached location before closing with reason 2 and notifying
		// listeners.
		onSessionEnded();
		clearCachedLocationData();
		closeConnection(2);
		mDataNotifier.notifyGhosted();
	}
	
	public void onGroupAdmin(final Packet aGroupAdminPacket) {
		if (getState() == STATE_DISCONNECTED) {
			Log.w(TAG, "onGroupAdmin(): Called while disconnected.");
		} else {			
			final long groupId = aGroupAdminPacket.parseHeaderID("GROUP-ID");
			final long targetId = aGroupAdminPacket.parseHeaderID("TARGET-ID");
			final long sourceId = aGroupAdminPacket.parseHeaderID("SOURCE-ID");
			final int adminStatusInt = aGroupAdminPacket.getHeaderInt("ACTION");
			// ACTION is mapped through GroupAdminConstants.get. The group, source and target IDs
			// are passed on exactly as parsed.
			GroupAdminConstants.GroupAdminStatus adminStatus = GroupAdminConstants.get(adminStatusInt);
			
			mDataNotifier.notifyAdminStatusUpdated(groupId, sourceId, targetId, adminStatus);
		}
	}
	
	public void onGroupUpdate(final Packet aGroupUpdatePacket) {
		// No state check: the whole body is a data map describing the group change.
		DataMap data = new DataMap(aGroupUpdatePacket.getBody());
		mDataMapHandler.parseGroupUpdate(data);
	}
	
	/**
	 * Updates a bridge contact's avatar from an ICON packet. Any parse or update failure is logged
	 * together with the whole packet. Nothing is updated when AvatarController has no instance.
	 */
	public void onIcon(final Packet aIconPacket) {
		try {
			DataMap data = new DataMap(aIconPacket.getBody());
			DatamapHandler.ContactIcon icon = mDataMapHandler.parseIcon(data);
			AvatarController avatarControl = AvatarController.getInstance();
			
			if (avatarControl != null) {
				avatarControl.updateBridgeAvatar(
						icon.mUserName, icon.mBridgeId, icon.mChecksum,
						icon.mAvatarPayload, true);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error while parsing icon packet.", e);
			Log.e(TAG, aIconPacket.toString());
		}
	}
	
	/**
	 * Last step of every successful handshake path, called with mLogonInfo.status. A status other
	 * than online is then sent to the server through sendMyPresenceOnlineStatus.
	 */
	public void onLogonSuccessful(final OnlineConstants.OnlineStatus aOnlineStatus) {
		Log.d(TAG, "onLogonSuccessful - onlineStatus:" + aOnlineStatus);
		mDataNotifier.notifyHandshakeStatusChange(5, 100);
		mDataNotifier.notifyLogonSuccess(aOnlineStatus);
		if (!OnlineConstants.STATUS_ONLINE.equals(aOnlineStatus)) {
			sendMyPresenceOnlineStatus(aOnlineStatus);
		}
	}
	
	/**
	 * Handles a LOGON failure or redirect while signing in or reconnecting; in any other state it
	 * only logs. A REASON that is not a number is treated as -1, which is a plain failure.
	 */
	public void onLogonFailed(final Packet aLogonFailedPacket) {
		final int state = getState();
		
		if (state == STATE_SIGNING_IN || state == STATE_RECONNECTING) {
			final String reason = aLogonFailedPacket.getHeader("REASON");
			int reasonCode = -1;
			
			try {
				reasonCode = Integer.parseInt(reason);
			} catch (NumberFormatException nfe) {}
			
			// 31 and 32 are redirects to another host; 32 also ends the current session.
			if (reasonCode != 31 && reasonCode != 32) {
				onSessionEnded();
				closeConnection(3);
				mDataNotifier.notifyHandshakeStatusChange(5, 100);
				mDataNotifier.notifyLogonFailed(reason);
			} else {
				if (reasonCode == 32) {
					onSessionEnded();
				}
				
				String newHost;
				
				try {
					 // The new host is the body read as UTF-8 text, with the platform charset as
					 // fallback.
					 newHost = new String(aLogonFailedPacket.getBody().toByteArray(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					newHost = new String(aLogonFailedPacket.getBody().toByteArray());
				}
				
				Log.w(TAG, "onLogonFailed(): We have been told to connect to somewhere else: " + newHost);
				
				// Being sent to the host already preferred would loop. The preferred server is
				// therefore cleared and the logon fails instead.
				if (newHost != null && mConnector.getPrefferedHost().equalsIgnoreCase(newHost)) {
					Log.e(TAG, "We have been redirected to the same host...");					
					mConnector.clearPreferredServer();
					onSessionEnded();
					closeConnection(3);
					mDataNotifier.notifyHandshakeStatusChange(5, 100);
					mDataNotifier.notifyLogonFailed("Error: Circular redirection.");
				} else {					
					// Reason 0 closes without a sign-out notice and keeps mRedirectCount. It also
					// puts the state back to disconnected, which sendSignInRequest requires.
					closeConnection(0);
					// The incremented count goes out in the next LOGON as REDIRECT-COUNT.
					mRedirectCount++;
					mConnector.setPreferredServer(newHost, null);
					// Reuses the stored credentials. This seven-argument overload passes false for
					// bridge history. Because reason 31 keeps the subscriber ID, that sign-in
					// enters STATE_RECONNECTING.
					sendSignInRequest(mLogonInfo.username, mLogonInfo.password, mLogonInfo.status, mLogonInfo.paxUserId,
							mIsSpamFilterEnabled, mIsBridgeSpamFilterEnabled, mLogonInfo.zoneId);					
				}
			}
		} else {
			Log.w(TAG, "onLogonFailed() While not signing in or reconnecting");
		}
	}
	
	/**
	 * Handles a non-bridge message packet and builds a MessageData for listeners. Packets with a
	 * BRIDGE-ID go to onBridgeMesg instead.
	 */
	public void onMesg(final Packet aMessagePacket) {
		final int currentState = getState();
		
		Log.d(TAG, "onMesg - Current state "+currentState);
		
		if (aMessagePacket.getHeaderLong("BRIDGE-ID") != -1) {
			onBridgeMesg(aMessagePacket);
		} else {
			final long messageId = aMessagePacket.getHeaderLong("MESG-ID");
			final long correlationId = aMessagePacket.getHeaderLong("CORRELATION-ID");
			final long timestamp = aMessagePacket.getHeaderTimestamp("TIMESTAMP");
			final int sourceId = aMessagePacket.getHeaderInt("SOURCE-ID");
			final long targetId = aMessagePacket.parseHeaderID("TARGET-ID");
			// A TARGET-ID of zero or more means a group message; -1 means a private one.
			final boolean targetIsGroup = targetId >= 0;
			final String sourceNickname = aMessagePacket.getHeader("NAME");
			// Unlike onBridgeMesg, LAST and HIST count whenever they are present, whatever their
			// value.
			final boolean isLast = aMessagePacket.getHeader("LAST") != null;
			boolean isHistory = aMessagePacket.getHeader("HIST") != null;
			final ByteBufferArray body = aMessagePacket.getBody();
			MessageData message;
			byte[] bodyBytes;
		
			if(body != null) {
				bodyBytes = body.toByteArray();
			} else {
				bodyBytes = new byte[0];
			}
			
			// A negative CORRELATION-ID marks the first or only chunk, so only then are source and
			// target resolved.
			if (correlationId < 0) {
				final ContactData me = mContactProvider.getContact(mLogonInfo.subscriberId);
				Contactable sourceContact = null;
				Contactable targetContact = null;
				
				if (targetIsGroup) {
					targetContact = mGroupProvider.getGroup(targetId);
				} else {
					switch (currentState) {
					// No break: while signing in, both lines are logged and the message is handled
					// as in reconnecting, addressed to us and never treated as history.
					case STATE_SIGNING_IN:				
						Log.d(TAG, "onMesg(...): Got message while connecting.");						
					case STATE_RECONNECTING:
						Log.d(TAG, "onMesg(...): Got message while reconnecting.");						
						mDataNotifier.notifyHandshakeStatusChange(4, -1);
						targetContact = me;
						isHistory = false;
						break;
						
					case STATE_STORED_MESG:
						targetContact = me;
						isHistory = false;
						break;
						
					case STATE_CONNECTED:						
						// History messages need mHistoryContactId from an earlier
						// sendPersonalMessageHistoryRequest. If we sent the message, the source is
						// us and the target is that contact; otherwise that contact is the source
						// and we are the target.
						if (isHistory) {
							if (mHistoryContactId < 0) {
								Log.e(TAG, "onMesg(...): Private history message received with no outstanding request.");						
								return;
							}							
							targetContact = mContactProvider.getContact(mHistoryContactId);						

							if (sourceId == me.getId()) {
								sourceContact = me;
							} else {
								sourceContact = targetContact;
								targetContact = me;
							}
						} else {
							targetContact = me;
						}
						break;

					default:
						Log.e(TAG, "onMesg(...): Invalid state " + currentState);
						return;
					}
				}
				
				// Unless the history case set it, the source is looked up by SOURCE-ID. An unknown
				// non-negative ID creates and stores a contact, so the message is kept.
				if (sourceContact == null) {
					sourceContact = mContactProvider.getContact(sourceId);
					
					if (sourceContact == null) {
						if (sourceId < 0) {
							Log.e(TAG, "onMesg(...): Bad message source ID.");						
							return;
						}
						
						// The new contact gets NAME as its nickname when present, or a placeholder
						// otherwise: source 42 becomes ??? 42 ???. In both cases it is stored and
						// listeners are told of it.
						ContactData unknownContact = new ContactData(sourceId);
						
						if (sourceNickname != null) {
							unknownContact.setNickName(sourceNickname);
							unknownContact = mContactProvider.putContact(unknownContact);
							mDataNotifier.notifyContactDetailsReceived(unknownContact);
						} else {
							Log.e(TAG, "onMesg(...): Server assumes we know about this contact - we do not.");
							// Handling this case by adding a contact with a NN of "??? sourceID ???".
							
							unknownContact.setNickName("??? " + (sourceId) + " ???");
							unknownContact = mContactProvider.putContact(unknownContact);
							mDataNotifier.notifyContactDetailsReceived(unknownContact);
						}
					
						sourceContact = unknownContact;
					}
				}
				
				if (targetContact == null || sourceContact == null) {
					Log.e(TAG, "onMesg(...): One of the message contacts is unknown. Discarding the message.");
					return;
				}

				final String advertUrl = aMessagePacket.getHeader("ADVERT-URL");
				
				// An ADVERT-URL header turns the message into an advert that also carries the
				// IP-ID header value, which sendAdvertImpression sends back.
				if (advertUrl != null) {
					final String advertImpressionId = aMessagePacket.getHeader("IMP-ID");
					
					message = MessageData.createAdvertMsg(messageId, sourceContact, targetContact, advertUrl, bodyBytes,
							isLast, isHistory, timestamp, aMessagePacket.getHeader("CONTENT-TYPE"),
							aMessagePacket.getHeaderLong("TOTAL-LENGTH"), correlationId, advertImpressionId);
				} else {					
					message = MessageData.createInboundMsg(messageId, sourceContact, targetContact, bodyBytes,	isLast, isHistory, 
							timestamp, aMessagePacket.getHeader("CONTENT-TYPE"),
							aMessagePacket.getHeaderLong("TOTAL-LENGTH"), correlationId);
				}
				
				message.setIsFromMesStoredRequest(getState() == STATE_STORED_MESG);
			} else {
				// Continuation chunk of a split message: created without source and target.
				message = MessageData.createInboundMsg(messageId, null,	null, bodyBytes, isLast, isHistory, timestamp,
						aMessagePacket.getHeader("CONTENT-TYPE"),
						aMessagePacket.getHeaderLong("TOTAL-LENGTH"), correlationId);
			}
			
			// Logon flag 0x20 disables multimedia messages.
			boolean isText = (mFlags & 0x20) != 0;
			
			// Types 2 and 3 are dropped when that flag was set. Every other message reaches
			// listeners.
			if (isText && (message.getType() == 2 || message.getType() == 3)) {
				Log.w(TAG, "onMesg(...): We sent the NO multimedia flag but we recieved one, ignore.");
			} else {
				mDataNotifier.notifyMessageReceived(message);
			}
		}
	}
	
	/**
	 * Handles the end of stored-message delivery. Reasons 6 and 8 finish it: in STATE_STORED_MESG
	 * the handshake completes, and while connected mHistoryContactId is cleared and listeners are
	 * told. Reason 0 is ignored, and any other value is logged.
	 */
	protected void onMessageStored(final int aReason) {
		switch (aReason) {
		case 6:
		case 8:			
			switch (getState()) {
			case STATE_STORED_MESG:
				setState(STATE_CONNECTED);
				onLogonSuccessful(mLogonInfo.status);
				
				// With tiny push on, a CONTACT DETAIL with NOTIFY 1 is sent once the session is
				// fully up.
				if (mIsTinyPushEnabled) {
					Log.d(TAG, "Sending tiny push enable flag.");
					Packet p = mPacketFactory.getNewPacketInstance(true);			
					p.setCommand("CONTACT DETAIL");
					p.setHeader("NOTIFY", 1L);			
					registerAckPacket(p);
					mConnector.send(p);
				}
				break;
				
			case STATE_CONNECTED:
				mHistoryContactId = -1;
				mDataNotifier.notifyEndOfMessageStored();
				break;	
				
			}
			break;
			
		case 0:
			break;
			
		default:
			Log.e(TAG, "onMessageStored - Invalid statusCode - " + aReason);
			break;
		}
	}
	
	/**
	 * Only logs when a ping arrives outside the connected state. No reply is sent from here.
	 */
	public void onPing(final Packet aPingPacket) {		
		if (getState() != STATE_CONNECTED) {
			Log.w(TAG, "onP(): Called not connected.");
		}
	}
	
	/**
	 * Matches a RESP to the packet it answers by MESG-ID and removes that packet from the
	 * unacknowledged table. TYPE 0 carries a status, TYPE 1 carries an error text, and other types
	 * are only logged.
	 */
	public void onResponse(final Packet aResponsePacket) {
		if (getState() == STATE_DISCONNECTED) {
			Log.w(TAG, "onResponse(): Called while disconnected.");
		} else {
			final int what = aResponsePacket.getHeaderInt("WHAT");
			final long messageId = aResponsePacket.getHeaderLong("MESG-ID");
			final long timestamp = aResponsePacket.getHeaderLong("TIMESTAMP");
			final Packet sentPacket = unregisterAckPacket(messageId);
			int type = aResponsePacket.getHeaderInt("TYPE");
			
			if (type == 0) {
				int status = -1;
				try {	
					if (aResponsePacket.getBody()!=null ) {
						// The status is the body's first eight bytes read as a big-endian long and
						// cast to int. With no body it stays -1.
						DataInputStream din = new DataInputStream(new ByteArrayInputStream(aResponsePacket.getBody().toByteArray()));
						status= (int)din.readLong();
					}
					mResponseInterpreter.onResponse(sentPacket, what, status, messageId, timestamp);
				}catch (Exception e) {
					Log.e(TAG,"onResponse", e);
				}	
			} else if (type == 1) {
				// A failed request with WHAT 14 marks the bridge named in the sent packet offline
				// before the error text is raised.
				if (what == 14) {
					int bridgeId = sentPacket.getHeaderInt("BRIDGE-ID");
					BridgeController bridgeControl = BridgeController.getInstance();
					Bridge bridge = bridgeControl.getBridge(bridgeId);
					bridge.setStatus(OnlineConstants.STATUS_OFFLINE);
				}
				
				String message = aResponsePacket.getBody().toString();
				ErrorMessageController.fireError(message);
			} else {
				// Wrong type in response!
				Log.d(TAG, "onResponse: Wrong type in response: " + type);
			}
		}
	}
	
	/**
	 * Forgets the session. Without a subscriber ID the next sign-in starts fresh; the encryption
	 * type and the plain reconnection key are also reset.
	 */
	private void onSessionEnded() {
		mLogonInfo.subscriberId = -1;
		mSecurityManager.setEncryptionType(-1);
		mSecurityManager.setPlainReconnectionKey(null);
	}
	
	/**
	 * Receives our own profile. During a fresh sign-in it also reads the reconnection key; in
	 * either handshake state it then finishes sign-in or starts stored-message delivery.
	 */
	public void onSubProfile(final Packet aSubProfilePacket) {
		Log.d(TAG, "onSubProfile() - current state:" + getState());
		if (getState() == STATE_DISCONNECTED) {
			Log.e(TAG, "Got SUB PROFILE while we were supposed to be disconnected.");
		} else {
			int rkLength = 0;

			// The reconnection key is handled only during a fresh sign-in.
			if (getState() == STATE_SIGNING_IN) {
				if (mSecurityManager.getEncryptionType() == 1) {
					// An encrypted login. Get RK length before next call.
					String rawRKLength = aSubProfilePacket.getHeader("RK");

					// RK gives the byte length of the key at the end of the body. The security
					// manager reads the key, and the same length is trimmed from the data map
					// below.
					if (rawRKLength != null) {
						rkLength = Integer.parseInt(rawRKLength);
					}

					// Make sure future sign-ins can be resumed.
					try {
						mSecurityManager.subProfileCommandReceived(aSubProfilePacket.getBody(), rkLength);
					} catch (Exception e) {
						Log.e(TAG, "onSubProfile", e);
					}
				} else {
					// Plain text login. RK should be sent in plain text. Make
					// sure future sign-ins can be resumed.
					String rawRK = aSubProfilePacket.getHeader("RK");

					if (rawRK != null) {
						// A plain-text login receives the key as the RK header text, which is
						// stored as bytes.
						mSecurityManager.setPlainReconnectionKey(rawRK.getBytes());
					}
				}
			}

			int ivSize = 0;

			try {
				// A missing IV header counts as zero bytes.
				ivSize = aSubProfilePacket.getHeaderInt("IV");
				
				if (ivSize == -1) {
					ivSize = 0;
				}
			} catch (Exception e) {
				Log.e(TAG, "onSubProfile", e);
			}

			final ByteBufferArray body = aSubProfilePacket.getBody();
			
			if (body != null) {
				// The data map sits between a leading IV and a trailing key. A 100-byte body with
				// IV 16 and RK 32 gives trimLength 52, passed on as 16 and 68.
				final int trimLength = body.size() - (ivSize + rkLength);
				final ByteBufferArray dataMapBuffer = new ByteBufferArray(body.getOriginalBytes(), ivSize, trimLength + ivSize);

				if (dataMapBuffer != null) {
					DataMap data = new DataMap(dataMapBuffer);		
					ContactData contactData = mDataMapHandler.parseSubProfile(data, isInSignInState());
					
					if (contactData != null) {
						ContactExtendedProfile ext = contactData.getExtendedProfile();
						// storeContact may return a different instance, so the extended profile is
						// read first and copied onto the stored one. The stored ID becomes the
						// subscriber ID.
						contactData = mContactProvider.storeContact(contactData);
						contactData.setExtendedProfile(ext);
						mLogonInfo.subscriberId = contactData.getId();
						mDataNotifier.notifyPersonalContactDataReceived(contactData);	
					}
				}
			}

			if (isInSignInState()) {
				final long lastOnline = aSubProfilePacket.getHeaderTimestamp("LAST-ONLINE");
				
				// A LAST-ONLINE time asks for messages stored since then, and onMessageStored
				// completes the handshake later. Without it, the handshake completes here.
				if (lastOnline != -1) {
					setState(STATE_STORED_MESG);
					doMessageStored(0, lastOnline, -1, false);
				} else {
					final boolean wasReconnecting = getState() == STATE_RECONNECTING;
					setState(STATE_CONNECTED);
					onLogonSuccessful(mLogonInfo.status);
					// Only a resumed session sends the unacknowledged packets again.
					if (wasReconnecting) {
						resendPackets();
					}
				}
			}
		}
	}
	
	/**
	 * Answer to sendSubProfileQuery. SUB-ID in the body names the contact (-1 when absent), and
	 * the rest of the map updates a fresh container.
	 */
	public void onSubProfileQuery(final Packet aQueryPacket) {
		DataMap map = new DataMap(aQueryPacket.getBody());
		long id = map.getValueLong("SUB-ID" , -1);
		ContactData mcontact = createContactContainer(id, -1);
		mDataMapHandler.parseContactUpdate(mcontact, map);
		mDataNotifier.notifyContactDetailsReceived(mcontact);
	}

	/**
	 * Completes a blocking URL or provisioning request. A connection opened by
	 * sendHttpProxyRequest while disconnected is closed again here. The interpreter is given WHAT
	 * 20 and status 0, and the body goes to the listener registered under the same MESG-ID.
	 */
	public void onURL(final Packet aURLPacket) {
		if (getState() == STATE_DISCONNECTED) {
			tempDisconnect();
		}
		
		final long messageId = aURLPacket.getHeaderLong("MESG-ID");
		final Packet sentPacket = unregisterAckPacket(messageId);
		mResponseInterpreter.onResponse(sentPacket, 20, 0, messageId, -1);
		mDataNotifier.notifyCustomResponse(aURLPacket.getHeaderInt("MESG-ID"), aURLPacket.getBody());
	}
	
	/**
	 * Stores the packet by its message ID until the server acknowledges it,
	 * so that it can be resent after a reconnection.
	 * @param aPacket
	 */
	protected void registerAckPacket(final Packet aPacket) {
		// A second packet with the same MESG-ID replaces the first.
		final long messageId = aPacket.getHeaderLong("MESG-ID");
		
		synchronized(mUnacknowledgedPackets) {
			mUnacknowledgedPackets.put(new Long(messageId), aPacket);
			Log.v(TAG, "registerAckPacket(...): ID " + aPacket.getHeaderInt("MESG-ID") + ". Command: " + aPacket.getCommand() + ". Total: " + mUnacknowledgedPackets.size());
		}
	}
	
	/**
	 * Resends all stored packets in case a reconnection
	 * was attempted.
	 */
	protected void resendPackets() {
		// Every packet still in the table is sent again, in table order rather than send order.
		// Entries stay until a response removes them.
		Enumeration packets = null;
		synchronized (mUnacknowledgedPackets) {
			packets = mUnacknowledgedPackets.elements();
		}
		
		if (packets != null) {
			Packet p;
			
			while (packets.hasMoreElements()) {
				p = (Packet) packets.nextElement();
				mConnector.send(p);
			}
		}
	}
	
	/**
	 * Registers the inviting contact, with state 0, under the next message ID, then sends the
	 * reply with ACCEPTED. It sends in any state except disconnected.
	 */
	public void sendAcceptBridgeContactInvitation(long aRequestId , long aBridgeId) {
		if (getState() != STATE_DISCONNECTED) {
			ContactData temp = createContactContainer(aRequestId, aBridgeId);
			temp.setState(0);
			mResponseInterpreter.registerInvitingContact(temp, mPacketFactory.getNextMessageId());
			
			Packet p = buildStandardBridgeInviteReply(aBridgeId, aRequestId);
			p.setHeader("ACCEPTED", 1L);
			registerAckPacket(p);
			mConnector.send(p);
		}
	}
	
	public void sendAcceptContactInvitation(long aContactId) {
		Log.d(TAG, "sendAcceptContactInvitation:" + aContactId);
		if (getState() == STATE_DISCONNECTED) {
			Log.w(TAG, "failed to sendAcceptContactInvitation() - disconnected");
		} else {
			// Same as the bridge accept, but the contact is marked personal and the reply names it
			// by SOURCE-ID.
			ContactData temp = createContactContainer(aContactId, -1);
			temp.setState(0);
			temp.setPersonalContact(true);
			mResponseInterpreter.registerInvitingContact(temp, mPacketFactory.getNextMessageId());
			
			Packet p = mPacketFactory.getNewPacketInstance(true);			
			p.setCommand("CONTACT ADD RESP");
			p.setHeader("SOURCE-ID", aContactId);
			p.setHeader("ACCEPTED", 1L);
			registerAckPacket(p);
			mConnector.send(p);
		}
	}
	
	/**
	 * Sent only when fully connected and registered for resend; ID carries the bridge-side name.
	 */
	public void sendAddBridgeContact(long aBridgeId, String aBridgeName, String aMsg) {
		if (getState() == STATE_CONNECTED) {
			
			Packet p = mPacketFactory.getNewPacketInstance(true);			
			p.setCommand("BRIDGE CONTACT ADD");
			p.setHeader("BRIDGE-ID", aBridgeId);
			p.setHeader("ID", aBridgeName);
			
			// A null or empty message is replaced with a fixed request text, so the body is never
			// empty.
			if (aMsg == null || aMsg.length() <= 0) {
				String msg = "This user wants to add you as a contact.";
				p.setBody(msg.getBytes());
			} else {
				p.setBody(aMsg.getBytes());
			}
			
			registerAckPacket(p);
			mConnector.send(p);
		}
	}
	
	public void sendAddPersonalContact(final long aContactId, final String aMessage) {
		Log.d(TAG, "sendAddPersonalContact - " + aContactId + "," + aMessage);
		if (getState() == STATE_CONNECTED) {
			final Packet p = mPacketFactory.getNewPacketInstance(true);
			p.setCommand("CONTACT ADD");
			// The contact is named by ID here. The overload below names it by username instead and
			// is otherwise the same.
			p.setHeader("TARGET-ID", aContactId);
			
			if (aMessage == null || aMessage.length() <= 0) {
				final String defaultMessage = "This user wants to add you as a contact.";
				p.setBody(defaultMessage.getBytes());
			} else {
				p.setBody(aMessage.getBytes());
			}
			
			registerAckPacket(p);
			mConnector.send(p);
		} else {
			Log.e(TAG, "failed sendAddPersonalContact - not connected state");
		}
	}

	public void sendAddPersonalContact(final String aUsername, final String aMessage) {
		Log.d(TAG, "sendAddPersonalContact - " + aUsername + "," + aMessage);
		if (getState() == STATE_CONNECTED) {
			final Packet p =mPacketFactory.getNewPacketInstance(true);
			p.setCommand("CONTACT ADD");
			p.setHeader("NAME", aUsername);
			
			if (aMessage == null || aMessage.length() <= 0) {
				final String defaultMessage = "This user wants to add you as a contact.";
				p.setBody(defaultMessage.getBytes());
			} else {
				p.setBody(aMessage.getBytes());
			}
			
			registerAckPacket(p);
			mConnector.send(p);
		} else {
			Log.e(TAG, "failed to sendAddPersonalContact - not connected state");
		}
	}
	
	/**
	 * Not registered for resend, and it carries an empty body.
	 */
	public void sendAdvertImpression(final String aImpId) {		
		if (aImpId == null) {
			Log.w(TAG, "Advert impression null!!!");
		} else {
			Log.d(TAG, "Sending advert impression: " + aImpId);
			final Packet p = mPacketFactory.getNewPacketInstance(true);
			p.setCommand("AD_ACTION");
			p.setHeader("IMP-ID", aImpId);
			p.setBody(new byte[0]);		
			mConnector.send(p);
		}
	}
	
	/**
	 * Blocks the caller and returns the avatar bytes, or null after a refusal, a timeout or an
	 * empty avatar. The data reaches the listener through onAvatar. A RESP with a non-zero status
	 * wakes the waiting thread through the custom interpreter.
	 */
	public byte[] sendAvatarRequest(long aId, boolean aIsGroup, int aSize) {
		final Object lock = new Object();
		final Packet p = mPacketFactory.getNewPacketInstance(true);
		p.setCommand("AVATAR");
		p.setHeader("ID", aId);
		p.setHeader("SIZE", aSize);
		if (aIsGroup) {
			p.setHeader("GROUP", "T");
		}
		registerAckPacket(p);
		int messageId = p.getHeaderInt("MESG-ID");
		final CustomResponseListener listener = new CustomResponseListener(lock);
		mDataNotifier.addCustomResponseListener(messageId, listener);
		mResponseInterpreter.registerCustomInterpreter(messageId, new ResponseInterpreter.ICustomInterpreter() {
			@Override
			public boolean onResponse(final Packet aSentPacket, final int aWhat, final int aStatus) {
				if (aStatus != 0) {
					Log.w(TAG, "CustomInterpreter: Server denied this AVATAR request: " + aStatus);
					synchronized(lock) {
						lock.notify();
					}
				}
				return false;
			}
		});
		
		// Sending while holding the lock means a notify from the interpreter cannot happen before
		// wait releases the lock. The wait is capped at 30 seconds.
		synchronized(lock) {
			mConnector.send(p);
			try {
				lock.wait(30000);
			} catch (InterruptedException e) {
				Log.e(TAG, "Main: Interrupted while waiting for avatar.", e);
			}
		}
		
		byte[] result = listener.getData();
		
		// An empty array becomes null, so callers have a single value meaning no avatar.
		if (result != null && result.length == 0) {
			Log.d(TAG, "Avatar length 0 - setting to null.");
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Returns true only when the IGNORE packet was sent, which requires a full connection. The
	 * blocked contact is registered with the interpreter first.
	 */
	public boolean sendBlockContact(final long aContactId) {
		boolean result = false;
		
		if (getState() == STATE_CONNECTED) {
			final ContactData contact = createContactContainer(aContactId, -1);
			contact.setBlocked(true);
			mResponseInterpreter.registerBlockingContact(contact, mPacketFactory.getNextMessageId());
			final Packet p = mPacketFactory.getNewPacketInstance(true);
			p.setCommand("IGNORE");
			p.setHeader("TARGET-ID", aContactId);
			p.setHeader("PRIVATE", "T");
			registerAckPacket(p);
			mConnector.send(p);

			result = true;
		} 
		
		return result;
	}
	
	/**
	 * Reports the bridge off only after the server confirms: the interpreter handles WHAT 14 with
	 * status 0, and any other reply is left unhandled. It sends in any state.
	 */
	public void sendBridgeDisabled(final long aBridgeId) {
		final long messageId = mPacketFactory.getNextMessageId();
		Packet p = mPacketFactory.getNewPacketInstance(true);			
		p.setCommand("BRIDGE OFF");
		p.setHeader("BRIDGE-ID", aBridgeId);
		
		ResponseInterpreter.ICustomInterpreter interpreter = new ResponseInterpreter.ICustomInterpreter() {
			public boolean onResponse(final Packet aSentPacket, final int aWhat, final int aStatus) {
				if (aWhat == 14 && aStatus == 0) {
					mDataNotifier.notifyBridgeOff(aBridgeId, null);
					return true;
				} else {
					return false;
				}
			}
		};
		
		// Registered before sending, so a quick reply finds it.
		mResponseInterpreter.registerCustomInterpreter(messageId, interpreter);
		registerAckPacket(p);
		mConnector.send(p);
	}
	
	public void sendBridgeEnabled(final long aBridgeId) {
		final long messageId = mPacketFactory.getNextMessageId();
		Packet p = mPacketFactory.getNewPacketInstance(true);			
		p.setCommand("BRIDGE ON");
		p.setHeader("BRIDGE-ID", aBridgeId);
		p.setHeader("ONLINE-STATUS", 1L);
		p.setHeader("LAST", 1L);
		final ContactData me = mContactProvider.getContact(mLogonInfo.subscriberId);
		
		// When our own contact has privilege bit 0x100000 set, an empty checksum_list is attached
		// to the body.
		if (me != null && (me.getPriviliges() & 0x100000) != 0) {
			DataMap checkSumList = new DataMap();
			checkSumList.add("checksum_list", new ByteBufferArray(new byte[0]));
			p.setBody(checkSumList.toByteData());
		}
		
		ResponseInterpreter.ICustomInterpreter interpreter = new ResponseInterpreter.ICustomInterpreter() {
			public boolean onResponse(final Packet aSentPacket, final int aWhat, final int aStatus) {
				if (aWhat == 14 && aStatus == 0) {
					mDataNotifier.notifyBridgeOn(aBridgeId);
					return true;
				} else {
					return false;
				}
			}
		};
		
		mResponseInterpreter.registerCustomInterpreter(messageId, interpreter);
		registerAckPacket(p);
		mConnector.send(p);
		
		// With tiny push enabled, ask for notifications on this bridge as well.
		if (mIsTinyPushEnabled) {
			Packet notifyOn = mPacketFactory.getNewPacketInstance(true);
			notifyOn.setCommand("BRIDGE UPDATE");
			notifyOn.setHeader("BRIDGE-ID", aBridgeId);
			notifyOn.setHeader("NOTIFY", 1L);
			
			registerAckPacket(notifyOn);
			mConnector.send(notifyOn);
		}
	}
	
	/**
	 * Sends the user's bridge login fields, encrypted, and only while connected.
	 */
	public void sendBridgeFieldsRegister(Hashtable aFieldList, long aBridgeId) {
		if (getState() == STATE_CONNECTED) {
			Packet p = mPacketFactory.getNewPacketInstance(true);		
			p.setCommand("BRIDGE REGISTER FIELDS");	
			DataMap map = new DataMap();
			
			Enumeration e = aFieldList.keys();
			
			String key;
			String val;
			
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				val = (String) aFieldList.get(key);
				
				if (val != null && val.length() > 0) {
					// Keys are given an initial capital and a lower-case rest: userNAME becomes
					// Username. Null or empty values are dropped.
					key = key.substring(0, 1).toUpperCase() + key.substring(1).toLowerCase();
					map.add(key, val);
				}
			}
			
			try {
				// The whole map is self-encrypted. IV carries only the IV length, and an
				// encryption failure drops the request.
				byte[] encryptedData = mSecurityManager.selfEncrypt(map.toByteData());				
				p.setHeader("IV", mSecurityManager.getCurrentIV().length);
				p.setBody(encryptedData);		
			} catch (Exception ex) {
				Log.e(TAG, "sendBridgeFieldsRegister", ex);
				return;
			}
			
			registerAckPacket(p);
			mConnector.send(p);
		}
	}
	
	/**
	 * Returns the message ID taken before the request was built, or -1 when not connected.
	 */
	public long sendBridgeFieldsRequest(long aBridgeType) {
		long messageId = -1;

		if (getState() == STATE_CONNECTED) {
			messageId = mPacketFactory.getNextMessageId();
			Packet p =mPacketFactory.getNewPacketInstance(true);
			p.setCommand("BRIDGE REGISTER");
			p.setHeader("BRIDGE-TYPE", aBridgeType);
			registerAckPacket(p);
			mConnector.send(p);
		}

		return messageId;
	}
	
	
	public void sendBridgeIdentity(final long aBridgeId, final String aNickname, final String aStatusMessage) {
		if (getState() == STATE_CONNECTED) {
			final Packet p = mPacketFactory.getNewPacketInstance(true);			
			p.setCommand("BRIDGE UPDATE");
			p.setHeader("BRIDGE-ID", aBridgeId);
			
			if (aNickname != null && aNickname.length() > 0) {
				p.setHeader("NICKNAME", aNickname);
			}
			
			if (aStatusMessage != null && aStatusMessage.length() > 0) {
				p.setHeader("STATUS", aStatusMessage);
			}
			
			registerAckPacket(p);
			mConnector.send(p);
		}
	}
	
	public void sendBridgePresence(final long aBridgeId, final OnlineConstants.OnlineStatus aStatus) {
		if (getState() == STATE_CONNECTED) {
			final Packet p = mPacketFactory.getNewPacketInstance(true);
			p.setCommand("BRIDGE UPDATE");
			p.setHeader("BRIDGE-ID", aBridgeId);
			p.setHeader("ONLINE-STATUS", aStatus.getServerValue());
			registerAckPacket(p);
			mConnector.send(p);
		}
	}
	
	/**
	 * Sent in any state and registered for resend.
	 */
	public void sendBridgeRegisterAbort() {
		final Packet p = mPacketFactory.getNewPacketInstance(true);
		p.setCommand("BRIDGE REGISTER CANCEL");
		registerAckPacket(p);
		mConnector.send(p);
	}
	
	public void sendCreditBalanceQuery() {
		// Sent only for the app identifier 00000. Any other identifier sends nothing.
		if ("00000".equals(mApplicationData.appIdentifier)) {
			Log.d(TAG, "Sending credit balance query.");
			final Packet p = mPacketFactory.getNewPacketInstance(true);
			p.setCommand("BALANCE QUERY");
			registerAckPacket(p);
			mConnector.send(p);
		}
	}
	
	/**
	 * A decline registers the contact with state 4 and sends the reply without an ACCEPTED header.
	 */
	public void sendDeclineBridgeContactInvitation(long aRequestId, long aBridgeId) {
		if (getState() == STATE_CONNECTED) {
			ContactData temp = createContactContainer(aRequestId, aBridgeId);
			temp.setState(4);
			mResponseInterpreter.registerInvitingContact(temp, mPacketFactory.getNextMessageId());
			
			Packet p = buildStandardBridgeInviteReply(aBridgeId, aRequestId);
			registerAckPacket(p);
			mConnector.send(p);
		}
	}
	
	public void sendDeclineContactInvitation(final long aContactId) {
		if (getState() == STATE_CONNECTED) {
			final ContactData temp = createContactContainer(aContactId, -1);
			temp.setState(4);
			temp.setPersonalContact(false);
			mResponseInterpreter.registerInvitingContact(temp, mPacketFactory.getNextMessageId());
			
			final Packet p = mPacketFactory.getNewPacketInstance(true);
			p.setCommand("CONTACT ADD RESP");
			p.setHeader("SOURCE-ID", aContactId);
			registerAckPacket(p);
			mConnector.send(p);
		}
	}
	
	/**
	 * Deleting a bridge is a BRIDGE UPDATE carrying only BRIDGE-ID. Listeners hear of the removal
	 * only after a reply with WHAT 16 and status 0.
	 */
	public void sendDeleteBridge(final long aBridgeId) {
		if (getState() == STATE_CONNECTED) {
			final long messageId = mPacketFactory.getNextMessageId();
			final Packet p = mPacketFactory.getNewPacketInstance(true);
			p.setCommand("BRIDGE UPDATE");
			p.setHeader("BRIDGE-ID", aBridgeId);
			registerAckPacket(p);

			final ResponseInterpreter.ICustomInterpreter interpreter = new ResponseInterpreter.ICustomInterpreter() {
				public boolean onResponse(final Packet aSentPacket, final int aWhat, final int aStatus) {
					if (aWhat == 16 && aStatus == 0) {
						mDataNotifier.notifyBridgeRemoved(aBridgeId);
						return true;
					} else {
						return false;
					}
				}
			};

			mResponseInterpreter.registerCustomInterpreter(messageId, interpreter);
			mConnector.send(p);
		}
	}
	
	/**
	 * Deleting a contact is a CONTACT UPDATE with REMOVE 1. A reply with WHAT 3 and status 0 is
	 * reported as a group-contact-left event with a null group.
	 */
	public void sendDeletePersonalContact(final long aContactId) {
		if (getState() == STATE_CONNECTED) {
			final long messageId = mPacketFactory.getNextMessageId();
			final Packet p = mPacketFactory.getNewPacketInstance(true);
			p.setCommand("CONTACT UPDATE");
			p.setHeader("CONTACT-ID", aContactId);
			p.setHeader("REMOVE", "1");
			registerAckPacket(p);
			
			final ResponseInterpreter.ICustomInterpreter interpreter = new ResponseInterpreter.ICustomInterpreter() {
				public boolean onResponse(final Packet aSentPacket, final int aWhat, final int aStatus) {			
					if (aWhat == 3 && aStatus == 0) {
						mDataNotifier.notifyGroupContactLeft(null, aContactId);
						return true;
					} else {
						return false;
					}
				}
			};

			mResponseInterpreter.registerCustomInterpreter(messageId, interpreter);
				
			mConnector.send(p);
		}
	}
	
	/**
	 * Sends only the profile fields that are set. Zero means unset for sex, relationship and
	 * after, a language above zero is sent, and -2 in any date-of-birth part drops the whole date.
	 * URLs and tags are keyed by index 0, 1, 2, and the result goes under user_data.ext. The
	 * packet is not registered for resend.
	 */
	public void sendExtendedProfileUpdate(final ContactExtendedProfile aProfile) {
		DataMap mapDataToSend = new DataMap();
		DataMap profileData = new DataMap();

		final int lang = aProfile.getSpokenLanguage();

		if (lang > 0) {
			profileData.add("lang", String.valueOf(lang));
		}

		final boolean optout = aProfile.hasOptedOutOfSearch();

		if (optout) {
			profileData.add("optout", "1");
		} else {
			profileData.add("optout", "0");
		}

		String[] urls = aProfile.getUrls();

		if (urls != null) {
			DataMap dataMapUrls = new DataMap();
			for (int i = 0; i < urls.length; i++) {
				dataMapUrls.add(String.valueOf(i), urls[i]);
			}
			profileData.add("urls", dataMapUrls);
		}

		String[] tags = aProfile.getTags();
		
		if (tags != null) {
			DataMap dataMapTags = new DataMap();
			
			for (int i = 0; i < tags.length; i++) {
				dataMapTags.add(String.valueOf(i), tags[i]);
			}
			
			profileData.add("tags", dataMapTags);
		}

		Location homeLocation = aProfile.getHomeLocation();

		if (homeLocation != null) {
			DataMap dataMapLocationHome = new DataMap();
			DataMap dataMapLocationLoc = new DataMap();

			// A home name is included only alongside a country.
			if (homeLocation.getName() != null && homeLocation.getCountry() != null) {
				dataMapLocationLoc.add("name", homeLocation.getName());
			}

			if (homeLocation.getCountry() != null) {
				dataMapLocationLoc.add("country", homeLocation.getCountry());
			}

			if (homeLocation.hasGeographicCoordinates()) {
				dataMapLocationLoc.add("lon", String.valueOf(homeLocation.getLon()));
				dataMapLocationLoc.add("lat", String.valueOf(homeLocation.getLat()));
				dataMapLocationLoc.add("accuracy", String.valueOf(homeLocation.getAccuracy()));
			}

			// home is added only when name, country or coordinates went into it.
			if (!dataMapLocationLoc.isEmpty()) {
				dataMapLocationHome.add("loc", dataMapLocationLoc);
				profileData.add("home", dataMapLocationHome);
			}
		}

		if (aProfile.getFirstName() != null) {
			profileData.add("name1", aProfile.getFirstName());
		}
		
		if (aProfile.getMiddleName() != null) {
			profileData.add("name2", aProfile.getMiddleName());
		}
		
		if (aProfile.getSurname() != null) {
			profileData.add("name3", aProfile.getSurname());
		}
		
		if (aProfile.getAbout() != null) {
			profileData.add("about", aProfile.getAbout());
		}

		final int sex = aProfile.getSex();
		final int relationStatus = aProfile.getRelationshipStatus();
		final int after = aProfile.getAfter();
		final int dobDay = aProfile.getDobDay();
		final int dobMonth = aProfile.getDobMonth();
		final int dobYear = aProfile.getDobYear();
		final int dobFlag = aProfile.getDateOfBirthFlag();

		if (sex != 0) {
			profileData.add("sex", String.valueOf(sex));
		}

		if (relationStatus != 0) {
			profileData.add("relstatus", String.valueOf(relationStatus));
		}

		if (after != 0) {
			profileData.add("after", String.valueOf(after));
		}

		if (dobDay != -2 && dobMonth != -2 && dobYear != -2) {
			profileData.add("dob_d", String.valueOf(dobDay));
			profileData.add("dob_m", String.valueOf(dobMonth));
			profileData.add("dob_y", String.valueOf(dobYear));
		}

		if (dobFlag != 0) {
			profileData.add("dob_flags", String.valueOf(dobFlag));
		}

		if (!profileData.isEmpty()) {
			mapDataToSend.add("user_data.ext", profileData);

			final Packet p = mPacketFactory.getNewPacketInstance(true);
			p.setCommand("SUB PROFILE UPDATE");
			p.setBody(mapDataToSend.toByteData());
			mConnector.send(p);
			Log.d(TAG, "Sent updated extended profile data to the server.");
		} else {
			Log.w(TAG, "Updated extended profile data not sent to the server. (Was empty.)");
		}
	}
	
	/**
	 * With no header, a random key of 32 hex characters is generated and sent first in a SUB
	 * PROFILE UPDATE under user_data.extbridge.pending; listeners receive the key and the method
	 * returns false. A non-null header sends nothing and returns true.
	 */
	public boolean sendFacebookAuthorisationKey(String aHeader) {
		boolean hasAuthorisationHeaderBeenSent = false;
		if (aHeader == null) {
			Random rand = new SecureRandom();
			String header = "";
			
			for(int i = 0; i < 16; i++) {
				String hex = Integer.toHexString(rand.nextInt(256));
				// Values below 16 are zero-padded (10 gives 0a), so each of the 16 random bytes
				// adds two characters.
				if(hex.length() < 2) hex = "0" + hex;
				header += hex;
			}
			
			Packet requestSubProfile = mPacketFactory.getNewPacketInstance(true);
			requestSubProfile.setCommand("SUB PROFILE UPDATE");
			DataMap mapDataToSend = new DataMap();
			DataMap facebookRequest = new DataMap();
			facebookRequest.add("f_req", header);
			mapDataToSend.add("user_data.extbridge.pending", facebookRequest);
			requestSubProfile.setBody(mapDataToSend.toByteData());
			
			mConnector.sendFirst(requestSubProfile);
			mDataNotifier.notifyFacebookKeyReceived(header);
		} else {
			hasAuthorisationHeaderBeenSent = true;
		}
		return hasAuthorisationHeaderBeenSent;
	}
	
	public void sendGroupCreate(String aGroupName, String aGroupDesc) {
		if (getState() == STATE_CONNECTED) {
			// The group name is registered with the interpreter under the next message ID before
			// the packet is built. An empty description becomes Chat group.
			mResponseInterpreter.registerGroupName(aGroupName, mPacketFactory.getNextMessageId());
			final Packet p =mPacketFactory.getNewPacketInstance(true);			
			p.setCommand("GROUP CREATE");
			
			if (aGroupDesc != null && aGroupDesc.length() > 0) {
				p.setHeader("DESC", aGroupDesc);
			} else {
				p.setHeader("DESC", "Chat group");
			}
			
			p.setHeader("NAME", aGroupName);			
			registerAckPacket(p);
			mConnector.send(p);
		}
	}
	
	public void sendGroupJoinRequest(final String aGroupName) {
		if (getState() == STATE_CONNECTED) {
			// A join by name only. The overload below sends the group password as the body.
			mResponseInterpreter.registerGroupName(aGroupName, mPacketFactory.getNextMessageId());	
			final Packet p =mPacketFactory.getNewPacketInstance(true);		
			p.setCommand("GROUP SUBSCRIBE");
			p.setHeader("NAME", aGroupName);			
			registerAckPacket(p);
			mConnector.send(p);
		}
	}
	
	public void sendGroupJoinRequest(final String aGroupName, final String aGroupPassword) {
		if (getState() == STATE_CONNECTED) {
			mResponseInterpreter.registerGroupName(aGroupName, mPacketFactory.getNextMessageId());
			final Packet p =mPacketFactory.getNewPacketInstance(true);			
			p.setCommand("GROUP SUBSCRIBE");
			p.setHeader("NAME", aGroupName);
			p.setBody(aGroupPassword.getBytes());			
			registerAckPacket(p);
			mConnector.send(p);
		}
	}
	
	public void sendGroupLeft(final long aGroupId) {
		if (getState() == STATE_CONNECTED) {
			// Listeners hear of leaving only after a reply with WHAT 4 and status 0. Other
			// statuses for WHAT 4 are logged.
			final long messageId = mPacketFactory.getNextMessageId();
			final Packet p = mPacketFactory.getNewPacketInstance(true);			
			p.setCommand("GROUP UNSUB");
			p.setHeader("GROUP-ID", aGroupId);			
			registerAckPacket(p);

			final ResponseInterpreter.ICustomInterpreter listener = new ResponseInterpreter.ICustomInterpreter() {
				public boolean onResponse(final Packet aSentPacket, final int aWhat, final int aStatus) {
					if (aWhat == 4) {
						if (aStatus == 0) {
							mDataNotifier.notifyGroupLeft(aGroupId);
							return true;
						} else {
							Log.w(TAG, "Group leave RESP !OK, code: " + aStatus);
						}
					}
					
					return false;
				}
			};
		
			mResponseInterpreter.registerCustomInterpreter(messageId, listener);	
			mConnector.send(p);
		}
	}
	
	public void sendGroupMemberAdminAction(long aContactId, long aGroupId, GroupAdminConstants.GroupAdminStatus aAction) {
		if (getState() == STATE_CONNECTED) {
			final Packet p = mPacketFactory.getNewPacketInstance(true);			
			p.setCommand("GROUP ADMIN");
			p.setHeader("GROUP-ID", aGroupId);
			p.setHeader("TARGET-ID", aContactId);
			// The action goes out as its server value and is registered for resend.
			p.setHeader("ACTION", aAction.getServerValue());			
			registerAckPacket(p);
			mConnector.send(p);
		}
	}
	
	/**
	 * COUNT is sent negated, so 20 becomes -20, and FROM-GROUP is aMicros converted to server
	 * time. Unlike the private request, this does not set mHistoryContactId.
	 */
	public void sendGroupMessageHistoryRequest(long aGroupId, int aCount, long aMicros) {
		if (getState() == STATE_CONNECTED) {
			final Packet p = mPacketFactory.getNewPacketInstance(true);
			p.setCommand("MESG HIST");
			p.setHeader("COUNT", -1L * aCount);
			p.setHeader("SOURCE-ID", aGroupId);
			
			String timestamp = TimeUtil.toTimestampFormat(TimeUtil.calculateServerTime(aMicros));
			p.setHeader("FROM-GROUP", timestamp);
			registerAckPacket(p);
			mConnector.send(p);
		}
	}
	
	/**
	 * Opens a connection when disconnected, which onURL closes again if the reply comes while
	 * still disconnected. Blocks until the reply or the 24-second timeout in
	 * sendBlockFofUrlProvIf.
	 */
	public void sendHttpProxyRequest(String aURL, byte[] aPayload, CustomResponseListener aListener) {
		String encodedUrl = StringUtil.basicUrlEncode(aURL);

		if (getState() == STATE_DISCONNECTED) {
			tempConnect();
		}

		sendBlockFofUrlProvIf("URL", encodedUrl.getBytes(), aListener);
	}
	
	/**
	 * Throws while connected and does nothing otherwise.
	 */
	public void sendInviteContactsToGroup(long aGroupId, long[] aContacts, String aInviteText) throws NullPointerException {
		if (getState() == STATE_CONNECTED) {
			throw new RuntimeException("Inviting Contacts to Groups is not supported.");
		}
	}
	
	/**
	 * Sends cell, GPS and Wi-Fi data as one PLS SUBMIT while connected or receiving stored
	 * messages, and caches the inputs for sendMyLocationAccessControl. v=1 is always present, so
	 * the packet goes out only when a beacon or location was added.
	 */
	public void sendLocationInfo(final CellInfo[] aCellInfo, final GPSInfo aGPSInfo, final WiFiInfo aWiFiInfo) {
		if (getState() == STATE_CONNECTED || getState() == STATE_STORED_MESG) {
			mCachedLocation.cachedCellInfo = aCellInfo;
			mCachedLocation.cachedGPSInfo = aGPSInfo;
			mCachedLocation.cachedWiFiInfo = aWiFiInfo;
			
			final DataMap locationMap = new DataMap();
			locationMap.add("v", "1");
			// Location processing
			DataMap beaconMap;
			CellInfo cellData;
	
			int beaconIndex = 0;
	
			if (aCellInfo != null && aCellInfo.length > 0) {
				// Cells are numbered from Beacon0, and a null entry still uses up its index. Each
				// ID joins country, network, area and tower codes after a c prefix.
				for (; beaconIndex < aCellInfo.length; beaconIndex++) { 
					cellData = aCellInfo[beaconIndex];
					
					if (cellData != null) {
						String combinedId = "c" + cellData.getMobileCountryCode() + "-" + cellData.getMobileNetworkCode() + "-" + cellData.getLocationAreaCode() + "-" + cellData.getCellTowerId();
	
						beaconMap = new DataMap();
						beaconMap.add("id", combinedId);
						beaconMap.add("sig", String.valueOf(cellData.getSignalStrength()));
						beaconMap.add("type", "Cell");
						locationMap.add("Beacon" + beaconIndex, beaconMap);
					}
				}
			}
			
			if (aGPSInfo != null) {
				DataMap gpsParams = new DataMap();
				
				gpsParams.add("lat", String.valueOf(aGPSInfo.getLatitude()));
				gpsParams.add("lng", String.valueOf(aGPSInfo.getLongitude()));
				gpsParams.add("acc", String.valueOf(aGPSInfo.getAccuracy()));			
				gpsParams.add("type", "GPS");				
				locationMap.add("Loc0", gpsParams);	
			}
	
			if (aWiFiInfo != null) {
				final Vector apVector = aWiFiInfo.getAccessPoints();
				AccessPoint ap;
	
				// Wi-Fi beacons continue after the cells: two cells and three access points give
				// Beacon0–1 for cells and Beacon2–4 for Wi-Fi. MAC addresses are upper-cased after
				// a w prefix.
				for (int i = beaconIndex; i < apVector.size() + beaconIndex; i++) {
					ap = (AccessPoint) apVector.elementAt(i - beaconIndex);
					beaconMap = new DataMap();
					beaconMap.add("id", "w" + ap.getMacAddress().toUpperCase());
					beaconMap.add("sig", String.valueOf(ap.getSignalStrength()));
					beaconMap.add("type", "WiFi");
					locationMap.add("Beacon" + i, beaconMap);
				}
			}
			
			if (locationMap.size() > 1) {
				final Packet plsSubmit = mPacketFactory.getNewPacketInstance(true);
				plsSubmit.setCommand("PLS SUBMIT");
				plsSubmit.setBody(locationMap.toByteData());
				registerAckPacket(plsSubmit);
				mConnector.send(plsSubmit);
			}
		}
	}

	/**
	 * Splits a message into chunks of at most 512 bytes, sent as MESG, or as BRIDGE MESG for
	 * bridged contacts and chat-session groups. When not connected, listeners get a send failure
	 * and nothing is sent. A zero-length message gives zero chunks and sends nothing.
	 */
	public void sendMessage(MessageData aMessage) {
		if (getState() != STATE_CONNECTED) {
			mDataNotifier.notifyMessageSendFailed(aMessage);
		} else {
			final Contactable target = aMessage.getTargetContact();
			final byte[] messageBytes = aMessage.getMessageBytes();
			final long firstMessageId = mPacketFactory.getNextMessageId();
			// Messages are sent in chunks of at most 512 bytes.
			int numberOfPackets = messageBytes.length / 512;
			// For 1200 bytes, 1200 / 512 = 2 with 176 left over, so three packets.
			if (messageBytes.length % 512 > 0) {
				numberOfPackets++;
			}
			
			long targetId;
			long bridgeId;
			Packet p;
			
			for (int i = 1; i <= numberOfPackets; i++) {
				// Once the message is marked failed, no further chunks are sent.
				if (aMessage.hasFailedToSend()) {
					break;
				}

				final boolean isLast = i == numberOfPackets;
				final long messageId = mPacketFactory.getNextMessageId();
				p = mPacketFactory.getNewPacketInstance(true);
				targetId = aMessage.getTargetId();
				
				if (target.isBridgedContact() || target.isChatSessionGroup()) {
					p.setCommand("BRIDGE MESG");
					
					if (target.isBridgedContact()) {
						ContactData targetContact = (ContactData) target;
						bridgeId = targetContact.getBridge().getId();
						p.setHeader("TARGET-TYPE", "0");
						p.setHeader("MESG-TARGET", "0");
					} else {						
						GroupData chatGroup = (GroupData) target;
						bridgeId = chatGroup.getBridgeId();
						p.setHeader("TARGET-TYPE", "1");
					}

					p.setHeader("BRIDGE-ID", bridgeId);
					p.setHeader("TARGET-ID", targetId);
				} else {
					p.setCommand("MESG");
					p.setHeader("SESSION-START", "T");
					p.setHeader("TARGET-ID", targetId);
				}
				
				p.setHeader("CONTENT-TYPE", aMessage.getMimeType());
				
				if (isLast) {
					p.setHeader("LAST", "T");
				}

				// Each chunk is registered with the interpreter under its own ID, with its index
				// and the chunk total.
				mResponseInterpreter.registerOutgoingMessage(messageId, aMessage, i, numberOfPackets);
				
				// Later chunks point back to firstMessageId; the first chunk carries TOTAL-LENGTH
				// instead.
				if (i > 1) {
					p.setHeader("CORRELATION-ID", firstMessageId);
				} else {
					p.setHeader("TOTAL-LENGTH", messageBytes.length);
				}
				
				// Bridged contacts already set MESG-TARGET 0 above. All other targets send 1 for
				// groups and 0 otherwise.
				if (!target.isBridgedContact()) {
					p.setHeader("MESG-TARGET", (target.isGroup() ? "1" : "0"));
				}
	
				int startIndex = (i - 1) * 512;
				// Chunk 3 of 1200 bytes starts at 1024 and has size min(1200, 1536) - 1024 = 176.
				int bodySize = Math.min(messageBytes.length, startIndex + 512) - startIndex;
				p.setBody(messageBytes, startIndex, bodySize);				
				registerAckPacket(p);
				mConnector.send(p);
			}
		}
	}
	
	/**
	 * Publishes who may see our location. It first blanks the location without clearing the cache,
	 * then sends the access list, then sends the cached location again, preferring cell or GPS
	 * data over a manual country and area.
	 */
	public void sendMyLocationAccessControl(final boolean aAllowContacts, final boolean aAllowGroups, final boolean aAllowEveryone) {
		if (getState() == STATE_CONNECTED) {
			sendMyLocationServiceDisabled(false);
			
			// Contacts add 2, groups 4 and everyone 8, so contacts plus everyone gives 10.
			int bitMap = 0;
			
			if (aAllowContacts) {
				bitMap |= 2;
			}
			
			if (aAllowGroups) {
				bitMap |= 4;
			}
			
			if (aAllowEveryone) {
				bitMap |= 8;
			}

			final DataMap aclParams = new DataMap();
			
			aclParams.add("a", String.valueOf(bitMap));
			aclParams.add("b", "1");
			aclParams.add("t", "0");
			
			final DataMap aclLoc = new DataMap();
			aclLoc.add("user_acl.loc", aclParams);

			Packet subProfUpdate = mPacketFactory.getNewPacketInstance(true);
			subProfUpdate.setCommand("SUB PROFILE UPDATE");
			subProfUpdate.setBody(aclLoc.toByteData());
			mConnector.send(subProfUpdate);
			
			if (mCachedLocation.cachedCellInfo != null || mCachedLocation.cachedGPSInfo != null) {
				sendLocationInfo(mCachedLocation.cachedCellInfo, mCachedLocation.cachedGPSInfo, mCachedLocation.cachedWiFiInfo);
			} else if (mCachedLocation.cachedCountry != null || mCachedLocation.cachedArea != null) {
				sendMyLocationManual(mCachedLocation.cachedCountry, mCachedLocation.cachedArea);	
			}
		}
	}

	public void sendMyLocationManual(final IsoCountry aCountry, final String aArea) {
		// Sends the country's ISO code.
		sendMyLocationManual(aCountry.isoCode, aArea);
	}

	/**
	 * Caches the country and area before sending, so sendMyLocationAccessControl can send them
	 * again. Does nothing unless connected.
	 */
	private void sendMyLocationManual(final String aCountryCode, final String aArea) {
		if (getState() == STATE_CONNECTED) {
			mCachedLocation.cachedCountry = aCountryCode;
			mCachedLocation.cachedArea = aArea;
			final DataMap manualFields = new DataMap();
			manualFields.add("country", aCountryCode);
			manualFields.add("name", aArea);			
			manualFields.add("manual", "1");
			final Packet manualLocationPacket = mPacketFactory.getNewPacketInstance(true);
			manualLocationPacket.setCommand("PLS LOC");
			manualLocationPacket.setBody(manualFields.toByteData());
			registerAckPacket(manualLocationPacket);
			mConnector.send(manualLocationPacket);
		}
	}
	
	public void sendMyLocationServiceDisabled() {
		sendMyLocationServiceDisabled(true);
	}
	
	/**
	 * Clears the location on the server by sending an empty user_data.loc. aClearCache also
	 * forgets the local copy, so it is not sent again.
	 */
	private void sendMyLocationServiceDisabled(final boolean aClearCache) {
		if (getState() == STATE_CONNECTED) {			
			final DataMap blankLocation = new DataMap();			
			blankLocation.add("user_data.loc", "");
			
			if (aClearCache) {
				clearCachedLocationData();
			}
			
			final Packet locationDissabled = mPacketFactory.getNewPacketInstance(true);
			locationDissabled.setCommand("SUB PROFILE UPDATE");
			locationDissabled.setBody(blankLocation.toByteData());
			registerAckPacket(locationDissabled);
			mConnector.send(locationDissabled);
		}
	}
	
	/**
	 * Sends only the parts supplied. A blank nickname is skipped, but a non-blank one is sent
	 * untrimmed; a blank status sends UNSET 2 instead. A given online status is stored for later
	 * logons.
	 */
	public void sendMyPresence(String aStatusMessage, OnlineConstants.OnlineStatus aOnlineStatus, String aNickname) {
		if (getState() == STATE_CONNECTED) {
			final Packet p = mPacketFactory.getNewPacketInstance(true);			
			p.setCommand("CONTACT DETAIL");
			
			if (aNickname != null) {
				final String trimmedNickname = aNickname.trim();
				
				if (trimmedNickname.length() > 0) {
					p.setHeader("NICKNAME", aNickname);
				}
			}
			
			if (aStatusMessage != null) {
				aStatusMessage = aStatusMessage.trim();
				
				if (aStatusMessage.length() > 0) {
					p.setHeader("STATUS", aStatusMessage);
				} else {
					p.setHeader("UNSET", 2L);
				}		
			}
			
			if (aOnlineStatus != null) {
				p.setHeader("ONLINE-STATUS", aOnlineStatus.getServerValue());
				mLogonInfo.status = aOnlineStatus;
			}
			
			registerAckPacket(p);
			mConnector.send(p);
		}
	}
	
	public void sendMyPresenceNickname(final String aNickname){
		sendMyPresence(null, null, aNickname);
	}
	
	/**
	 * Going offline while connected signs out with a 3600 keep-alive, which keeps the subscriber
	 * ID. Other statuses are sent as presence in any state but disconnected.
	 */
	public void sendMyPresenceOnlineStatus(final OnlineConstants.OnlineStatus aOnlineStatus) {
		if (getState() == STATE_CONNECTED && aOnlineStatus == OnlineConstants.STATUS_OFFLINE) {
			sendSignOut(3600);
		} else if (getState() != STATE_DISCONNECTED) {
			sendMyPresence(null, aOnlineStatus, null);
		}
	}
	
	public void sendMyPresenceStatusMessage(final String aStatusMessage) {
		sendMyPresence(aStatusMessage, null, null);
	}
	
	/**
	 * COUNT is negated and the start time converted to server time. mHistoryContactId is set so
	 * onMesg can place the replies.
	 */
	public void sendPersonalMessageHistoryRequest(long aContactId, int aCount, long aMicros) {
		if (getState() == STATE_CONNECTED) {
			final Packet p =mPacketFactory.getNewPacketInstance(true);			
			p.setCommand("MESG HIST");
			p.setHeader("COUNT", -1L * aCount);
			p.setHeader("SOURCE-ID", aContactId);
			
			String timestamp = TimeUtil.toTimestampFormat(TimeUtil.calculateServerTime(aMicros));
			p.setHeader("FROM-PRIVATE", timestamp);
			registerAckPacket(p);
			mConnector.send(p);
			
			mHistoryContactId = aContactId;
		}
	}
	
	public void sendPersonalBridgeHistoryRequest(long aContactId, long aBridgeId, String aUsername, int aCount, long aMicros) {
		// Requires a bridge ID other than -1 and a username; it otherwise matches the private
		// request and also sets mHistoryContactId.
		if (getState() == STATE_CONNECTED && aBridgeId != -1 && aUsername != null) {
			final Packet p = mPacketFactory.getNewPacketInstance(true);			
			p.setCommand("MESG HIST");
			p.setHeader("COUNT",  (aCount * -1L));
			p.setHeader("SOURCE-ID", aContactId);
			String timestamp = TimeUtil.toTimestampFormat(TimeUtil.calculateServerTime(aMicros));
			p.setHeader("FROM-PRIVATE", timestamp);
			p.setHeader("BRIDGE-ID", aBridgeId);
			p.setHeader("USERNAME", aUsername);
			registerAckPacket(p);
			mConnector.send(p);
			
			mHistoryContactId = aContactId;
		}
	}
	
	/**
	 * Sends a ping only when a subscriber ID is held. The packet is not registered for resend,
	 * carries the connector's packet sequence, and goes ahead of queued packets through sendFirst.
	 * A negative collate interval leaves out that header.
	 */
	public void sendPing(final int aInterval, final int aCollateInterval) {
		if (mLogonInfo.subscriberId != -1) {
			Packet p = mPacketFactory.getNewPacketInstance(false);
			p.setCommand("P");
			p.setHeader("I", aInterval);

			if (aCollateInterval >= 0) {
				p.setHeader("Collate-Interval", aCollateInterval);
			}
			
			p.setHeader("PS", mConnector.getPacketSequence());
			mConnector.sendFirst(p);
			Log.d(TAG, "PING - i:" + aInterval + ", collate-interval:" + aCollateInterval);
		} else {
			Log.w(TAG, "Tried to send ping but no subscriber ID is set!");
		}
	}
	
	/**
	 * Sends the password bytes, in the platform charset, as the body with ENCRYPTION-TYPE 0. A
	 * missing status defaults to online.
	 */
	private void sendPlainTextAuth(final String aUsername, final String aPassword, final OnlineConstants.OnlineStatus aDesiredStatus) {
		if (aUsername != null && aPassword != null) {
			final Packet answer = mPacketFactory.getNewPacketInstance(true);			
			answer.setCommand("AUTH");
			answer.setHeader("ENCRYPTION-TYPE", 0L);
			answer.setHeader("NAME", aUsername);
			answer.setHeader("ONLINE-STATUS", (aDesiredStatus != null ? aDesiredStatus : OnlineConstants.STATUS_ONLINE).getServerValue());
			answer.setHeader("PS", mConnector.getPacketSequence());
			answer.setBody(aPassword.getBytes());		
			mConnector.send(answer);
		} else {
			Log.e(TAG, "sendPlainTextAuth(): Invalid user name or password.");
		}
	}
	
	public void sendProvisioningInterfaceRequest(String aAction, String aParameters, String[][] aHeaders, byte[] aPayload, CustomResponseListener aListener) {
		sendServerQuery("PROVIF QUERY", "action", aAction, aParameters, aHeaders, aPayload, aListener);
	}

	/**
	 * Returns false when the security manager builds no response from the salt, and onAuth then
	 * falls back.
	 */
	private boolean sendReconnectionAuth(final ByteBufferArray aSalt) {
		final byte[] rkChallengeResponse = mSecurityManager.getReconnectionKey(aSalt);
		boolean result;
		
		if (rkChallengeResponse == null) {
			result = false;
		} else {
			final Packet response = mPacketFactory.getNewPacketInstance(false);
			response.setCommand("AUTH");
			response.setHeader("PS", mConnector.getPacketSequence());		
			response.setBody(rkChallengeResponse);			
			mConnector.send(response);

			result = true;
		}

		return result;
	}

	/**
	 * Sets encryption type 1 before building the reply, since onSubProfile later checks that type.
	 * It retries until authCommandReceived returns a body; any exception is logged, and then no
	 * reply is sent.
	 */
	private void sendSALSAEncryptedAuth(final ByteBufferArray bytes, final byte[] aPassword, final OnlineConstants.OnlineStatus aDesiredStatus) {
		try {
			byte[] replyBody;
			mSecurityManager.setEncryptionType(1);
			
			/*
			 * Reply body can be null; retry until one is generated.
			 */
			do {
				replyBody = mSecurityManager.authCommandReceived(bytes, aPassword);
				Log.d(TAG, "reply body generated");
			} 
			while (replyBody == null);
			
			final Packet encryptedResponse = mPacketFactory.getNewPacketInstance(false);			
			encryptedResponse.setCommand("AUTH");
			encryptedResponse.setHeader("ENCRYPTION-TYPE", 1L);
			encryptedResponse.setHeader("ONLINE-STATUS", (aDesiredStatus != null ? aDesiredStatus : OnlineConstants.STATUS_ONLINE).getServerValue());			
			encryptedResponse.setBody(replyBody);			
			mConnector.send(encryptedResponse);
		} catch (final Exception e) {
			Log.e(TAG, "sendEncryptedAuth", e);
		}
	}
	
	public void sendSignInRequest(String aUserName, String aPassword, OnlineConstants.OnlineStatus aStatus, String aPaxUserId,
			boolean aIsSpamFilterEnabled, boolean aIsBridgeSpamFilterEnabled, String aZoneId) {
		// Passes false for bridge history.
		sendSignInRequest(aUserName, aPassword, aStatus, aPaxUserId, aIsSpamFilterEnabled, aIsBridgeSpamFilterEnabled, false, aZoneId);
	}
	
	public void sendSignInRequest(String aUserName, String aPassword, OnlineConstants.OnlineStatus aStatus,
			String aPaxUserId, boolean aIsSpamFilterEnabled,
			boolean aIsBridgeSpamFilterEnabled, boolean aIsBridgeHistoryEnabled, String aZoneId) {
		// Starts a sign-in only when disconnected and given a non-empty username and password;
		// otherwise it only logs. It connects, chooses reconnect or a fresh session from
		// subscriberId, stores credentials and options for redirects, and sends LOGON. The reply
		// arrives in onAuth.
		if (getState() != STATE_DISCONNECTED) {
			Log.w(TAG, "Attempt to sign in but our state is not '" + STATE_DISCONNECTED + "' (Disconnected). State is: " + getState());
		} else if (aUserName == null || aUserName.length() == 0|| aPassword == null || aPassword.length() == 0) {
			Log.w(TAG, "Attempt to sign in but supplied user parameters are length 0 or null.");
		} else {
			mDataNotifier.notifyHandshakeStatusChange(0, 1);
			mConnector.connect();		
			
			//If we are attempting to reconnect, do not reset packet sequence number.
			//If we are attempting a new session, reset packet sequence number.
			if (mLogonInfo.subscriberId != -1) {
				setState(STATE_RECONNECTING);
			} else {
				setState(STATE_SIGNING_IN);
				// Only a fresh session resets the connector's packet sequence; a reconnect keeps
				// it.
				mConnector.resetPacketSequence();
			}
			
			mLogonInfo.username = aUserName;
			mLogonInfo.password = aPassword;
			mLogonInfo.status = aStatus;
			mLogonInfo.paxUserId = aPaxUserId;
			mLogonInfo.zoneId = aZoneId;				
			mIsSpamFilterEnabled = aIsSpamFilterEnabled;
			mIsBridgeSpamFilterEnabled = aIsBridgeSpamFilterEnabled;
			mIsBridgeHistoryEnabled = aIsBridgeHistoryEnabled;
			
			// Built after the options are stored, because buildLoginPacket reads them.
			final Packet loginPacket = buildLoginPacket(aPaxUserId);
			mConnector.send(loginPacket);
		}
	}
	
	/**
	 * When not connected, the session is dropped and the connection closed with reason 1. When
	 * connected, a BYE with the packet sequence goes first, marked to close after sending. A
	 * positive keep-alive adds STAY-CONNECTED and keeps the subscriber ID, so the next sign-in
	 * reconnects; otherwise the session is dropped.
	 */
	public void sendSignOut(final int aKeepAliveTime) {		
		if (getState() != STATE_CONNECTED) {
			onSessionEnded();
			closeConnection(1);
		} else {
			clearCachedLocationData();
			mDataNotifier.notifyHandshakeStatusChange(7, 0);
			final Packet bye = mPacketFactory.getNewPacketInstance(false);
			bye.setCloseConnectionAfterSend(true);		
			bye.setCommand("BYE");
			bye.setHeader("PS", mConnector.getPacketSequence());
			
			if (aKeepAliveTime > 0) {
				Log.d(TAG, "STAY_CONNECTED:" + aKeepAliveTime);
				bye.setHeader("STAY-CONNECTED", aKeepAliveTime);
			} else {
				onSessionEnded();
			}
			
			mConnector.sendFirst(bye);
			closeConnection(1);
			mDataNotifier.notifyHandshakeStatusChange(5, 0);
		}
	}
	
	/**
	 * Sign up is not supported and always throws; use
	 * <code>sendSignInRequest</code> instead.
	 * 
	 * @param aEmail - The new users email address.
	 * @param aNickname - The desired nickname.
	 * @param aStatus - The desired status.
	 * @param aPassword - The desired password.
	 */
	public void sendSignUpRequest(String aEmail, String aNickname, String aStatus, String aPassword) {
		// Always throws, whatever the arguments.
		throw new RuntimeException("We have been told not to use sign up. The server guys don't like some of the implications.");			
	}
	
	public void sendStat(String aStatId, String aExtraInfo, int aCount) {
		// Registered for resend. EXTRA-INFO is included only when non-empty.
		if (getState() == STATE_CONNECTED) {
			final Packet p = mPacketFactory.getNewPacketInstance(true);			
			p.setCommand("STAT");
			p.setHeader("STAT", aStatId);	
			
			if (aExtraInfo != null && aExtraInfo.length() > 0) {
				p.setHeader("EXTRA-INFO", aExtraInfo);
			}
			
			p.setHeader("COUNT", aCount);		
			registerAckPacket(p);
			mConnector.send(p);
		}
		
		// Ignore stats if we're not connected.
	}
	
	public void sendSubProfileQuery(long aId) {
		Log.d(TAG, "sendSubProfileQuery:" + aId);
		// The ID goes in a data map body under SUB-ID. The answer arrives in onSubProfileQuery.
		if (getState() == STATE_CONNECTED) {
			DataMap dataMap = new DataMap();
			dataMap.add("SUB-ID", String.valueOf(aId));
			Packet query = mPacketFactory.getNewPacketInstance(true);
			query.setCommand("SUB PROFILE QUERY");
			query.setBody(dataMap.toByteData());
			registerAckPacket(query);
			mConnector.send(query);
		}
	}
	
	public boolean sendUnblockContact(final long aContactId) {
		boolean result = false;
		
		// Mirrors sendBlockContact, adding REMOVE T and registering the contact as unblocked.
		if (getState() == STATE_CONNECTED) {
			final ContactData contact = createContactContainer(aContactId, -1);
			contact.setBlocked(false);
			mResponseInterpreter.registerBlockingContact(contact, mPacketFactory.getNextMessageId());
			final Packet p = mPacketFactory.getNewPacketInstance(true);
			p.setCommand("IGNORE");
			p.setHeader("TARGET-ID", aContactId);
			p.setHeader("PRIVATE", "T");
			p.setHeader("REMOVE", "T");
			registerAckPacket(p);
			mConnector.send(p);

			result = true;
		}
		
		return result;
	}
	
	public void sendUrlQuery(String aUrl, String aRequestType, String[][] aHeaders, byte[] aPayload, CustomResponseListener aListener) {
		sendServerQuery("URL QUERY", "url", aUrl, aRequestType, aHeaders, aPayload, aListener);
	}

	/**
	 * Builds the shared query body: the action under aActionHeader, optional parameters, headers
	 * as a nested map, and the payload under body. It then sends it with the blocking helper.
	 * Header rows that are not key/value pairs are skipped with a log, and an empty array adds no
	 * headers.
	 */
	public void sendServerQuery(final String aCommand, final String aActionHeader, final String aAction, final String aParameters, final String[][] aHeaders, final byte[] aPayload, final CustomResponseListener aListener) {	
		final boolean parametersSet = aParameters != null;
		final boolean headersSet = aHeaders != null;
		final boolean bodySet = aPayload != null;
		
		Log.d(TAG, "Sending server query (" + aCommand + ") for '" + aAction + "' with params '" + aParameters + "'. Headers=" + headersSet + ". Body=" + bodySet);		
		final DataMap data = new DataMap();		
		data.add(aActionHeader, aAction);
			
		if (parametersSet) {													
			data.add("parameters", aParameters);
		}

		if (headersSet) {			
			if (aHeaders.length >= 1) {
				final DataMap headerData = new DataMap();
				
				for (int i = 0; i < aHeaders.length; i++) {
					if (aHeaders[i].length != 2) {
						Log.e(TAG, "sendUrlQuery: Header " + i + " doesn't have a length of two, we need key/value pairs.");
					} else {
						headerData.add(aHeaders[i][0], aHeaders[i][1]);
					}
				}
				
				if (!headerData.isEmpty()) {
					data.add("headers", headerData);
				}
			} else {			
				Log.e(TAG, "sendUrlQuery: Sepcified header array is < 1 !!! Pass null if you want no headers.");
			}
		}
		
		if (bodySet) {
			data.add("body", new ByteBufferArray(aPayload));
		}
		
		sendBlockFofUrlProvIf(aCommand, data.toByteData(), aListener);
	}

	/**
	 * Sends one query and blocks until its reply arrives or 24 seconds pass. mUrlLock lets only
	 * one run at a time. A non-zero status passes null to the listener and marks the response
	 * handled; with status 0 the data arrives through onURL.
	 */
	private void sendBlockFofUrlProvIf(final String aCommand, final byte[] aPayload, final CustomResponseListener aListener) {
		// Must be 1 at a time as we set a blocked listener for the data.
		synchronized (mUrlLock) {
			final Packet p = mPacketFactory.getNewPacketInstance(true);
			p.setCommand(aCommand);
			p.setBody(aPayload);
			final int packetId = p.getHeaderInt("MESG-ID");	
			mDataNotifier.addCustomResponseListener(packetId, aListener);
			mResponseInterpreter.registerCustomInterpreter(packetId, new ResponseInterpreter.ICustomInterpreter() {
				@Override
				public boolean onResponse(final Packet aSentPacket, final int aWhat, final int aStatus) {
					final boolean result;
					
					if (aStatus != 0) { 
						aListener.dataReceived(null);
						result = true;
					} else {
						result = false;
					}
					
					return result;
				}				
			});
			
			registerAckPacket(p);

			// A Timer notifies the listener's lock after 24 s, so the wait below ends even without
			// a reply. It is cancelled once the wait returns.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					synchronized (aListener.getLock()) {
						aListener.getLock().notify();
						Log.w(TAG, "sendBlockFofUrlProvIf(" + aCommand + ") internal timeout. Notified.");
					}
				}
			}, 24000L);
			
			try {
				// wait() requires holding the listener's lock.
				synchronized (aListener.getLock()) {
					// Sending while holding the listener lock means a notify from the reply path
					// cannot run until wait() has released the lock, so a quick reply is not
					// missed.
					mConnector.send(p);
					aListener.getLock().wait();
					timer.cancel();
				}
			} catch (Exception e) {
				Log.e(TAG, "sendBlockFofUrlProvIf()", e);
			}
		}
	}
	
	/**
	 * Closes with reason 4, ends the handshake status and raises error -100.
	 */
	public void onServerConnectionTimedOut() {
		Log.w(TAG, "onServerConnectionTimedOut");
		closeConnection(4);
		mDataNotifier.notifyHandshakeStatusChange(5, 100);
		ErrorMessageController.fireError(NorverexError.newError(-100));
	}
	
	public void setAppIdentifier(final String aAppIdentifier) {
		mApplicationData.appIdentifier = aAppIdentifier;
	}
	
	public void setAppType(final String aAppType) {
		mApplicationData.appType = aAppType;
	}
	
	public void setBridgeProvider(BridgeProvider aProvider) {
		mBridgeProvider = aProvider;
	}
	
	public void setConnector(NorverexConnector aConnector) {
		mConnector = aConnector;
	}
	
	public void setContactProvider(ContactCollection aProvider) {
		mContactProvider = aProvider;
	}
	
	public void setControllers(GroupControllerBase aGroupController) {
		mResponseInterpreter.setControllers(aGroupController);
	}
	
	public void setGroupProvider(GroupProvider aProvider) {
		mGroupProvider = aProvider;
	}
	
	/**
	 * ORs the flag in; nothing in this class clears it. The flags go out with the next LOGON.
	 */
	public void setLogonFlag(final int aFlag) {
		mFlags |= aFlag;
	}

	public void setOperator(String aOperator) {
		mApplicationData.operator = aOperator;
	}
	
	public void setPacketFactory(PacketFactory aFactory) {
		mPacketFactory = aFactory;
	}
	
	public void setRedirectEnabled(boolean aRedirect) {
		mIsRedirectEnabled = aRedirect;
	}
	
	public void setSecurityManager(SecurityManager aManager) {
		mSecurityManager = aManager;
	}
	
	private void setState(int aState) {
		// Every state change is logged.
		Log.w(TAG, "Set state: " + aState);
		mState = aState;
	}
	
	public void setTinyPushEnabled(boolean aEnable) {
		mIsTinyPushEnabled = aEnable;
	}
	
	public void setVersionData(final String aVersionData) {
		final String[] validVersionData = new String[] { "generic", "blackberry",
				"htc", "lg", "lgtouch", "motorola",
				"nokia40", "nokia60", "nokiaqwerty",
				"sagem-huawei", "samsung", "sonyericsson", "sonyericssontouch" };
		// The value is lower-cased and checked against the list; anything else becomes generic.
		// Nokia60 gives nokia60, while an unlisted name gives generic.
		final String lowerVersionData = aVersionData.toLowerCase();

		if (ArrayUtil.inArray(lowerVersionData, validVersionData)) {
			mApplicationData.versionData = lowerVersionData;
		} else {
			mApplicationData.versionData = "generic";
		}
	}
	
	private void tempConnect() {
		// Opens the connection without any sign-in or state change.
		mConnector.connect();
	}

	private void tempDisconnect() {
		try {
			// Reason 0 closes without a sign-out notice.
			mConnector.close(0);
		} catch (Exception e) {
			Log.w(TAG, "Exception during d/c, we generally don't care.");
		}
	}
	
	/**
	 * Removes the packet with the given message ID from the packet store.
	 * @param aMessageId
	 * @return the removed packet, or null if it was not stored
	 */
	protected Packet unregisterAckPacket(final long aMessageId) {
		// Returns null when the ID is not in the table, including when the table is empty.
		synchronized(mUnacknowledgedPackets) {
			//Note that if the hashtable is empty the return value is null, as is the case if no corresponding data
			// is found.
			Packet returnPacket = (Packet)mUnacknowledgedPackets.remove(new Long(aMessageId));	
			if (returnPacket != null) {			
				Log.v(TAG, "unregisterAckPacket(...): ID " + aMessageId + ". Command: " + returnPacket.getCommand() + ". Total: " + mUnacknowledgedPackets.size());
			} else {			
				Log.v(TAG, "unregisterAckPacket(...): ID " + aMessageId + " not in hashtable.");
			}			
			return returnPacket;	
		}
	}
	
	public void setUniqueClientId(String serial) {
		mApplicationData.uniqueClientId = serial;
	}



	@Override
	public void sendUpdateAvatar(byte[] imageAsJpeg, int aBridgeId) {
		String[][] headers = null;
		
		// A BRIDGE-ID header is added only for positive bridge IDs. The image is then sent as ICON
		// chunks.
		if (aBridgeId > 0) {
			headers = new String[1][2];
			headers[0][0] = "BRIDGE-ID";
			headers[0][1] = String.valueOf(aBridgeId);
		}

		splitAndSendMessage("ICON", headers, imageAsJpeg);
	}
	
	/**
	 * Sends a message split into chunks, with any optional headers supplied with the first chunk.
	 * @param aCommand
	 * @param aHeaders If using headers, the expected String[][] should be in the format aHeader[i][0] = key, aHeader[i][1] = value.
	 * @param aPayload
	 */
	private void splitAndSendMessage(final String aCommand, final String[][] aHeaders, final byte[] aPayload) {
		// Works like the chunking in sendMessage: 1200 bytes give three packets, the last holding
		// 176 bytes. Optional headers go only on the first chunk, and later chunks carry
		// CORRELATION-ID.
		int numberOfPackets = aPayload.length / 512;
		Packet sendingPacket;
		int startIndex, bodySize;
		
		if (aPayload.length % 512 > 0) {
			numberOfPackets++;
		}
		
		if (aHeaders != null) {
			// All header rows are checked before any chunk is sent, so a single bad row means
			// nothing is sent.
			for (int i = 0; i < aHeaders.length; i++) {				
				if (aHeaders[i].length != 2) {
					Log.e(TAG, "splitAndSendMessage(...): Headers supplied are not in groups of 2.");
					return;
				}
			}
		}
		
		final long messageId = mPacketFactory.getNextMessageId();
		
		for (int i = 1; i <= numberOfPackets; i++) {
			boolean isLast = i == numberOfPackets;
			sendingPacket = mPacketFactory.getNewPacketInstance(true);
			sendingPacket.setCommand(aCommand);
			
			if (i > 1) {
				sendingPacket.setHeader("CORRELATION-ID", messageId);
			} else {				
				if (aHeaders != null) {
					for (int j = 0; j < aHeaders.length; j++) {
						if (aHeaders[j].length == 2) {
							sendingPacket.setHeader(aHeaders[j][0], aHeaders[j][1]);
						}	
					}
				}
				
				// A single-chunk upload leaves out TOTAL-LENGTH, while sendMessage always sets it
				// on the first chunk.
				if (numberOfPackets != 1) {
					sendingPacket.setHeader("TOTAL-LENGTH", aPayload.length);
				}
			}
			
			if (isLast) {
				sendingPacket.setHeader("LAST", "T");
			}
			
			startIndex = (i - 1) * 512;
			bodySize = Math.min(aPayload.length, startIndex + 512) - startIndex;
			sendingPacket.setBody(aPayload, startIndex, bodySize);
			registerAckPacket(sendingPacket);
			mConnector.send(sendingPacket);
		}
	}
		
	/**
	 * Values sent as LOGON headers. buildLoginPacket leaves out null ones or replaces them with
	 * defaults.
	 */
	private class ApplicationData {
		private String appIdentifier;
		private String appType;		
		private String currentVersion;
		private String operator;
		private String uniqueClientId;
		public String versionData;
	}

	/**
	 * Location last sent, which sendMyLocationAccessControl sends again after an access change.
	 */
	private class CachedLocation {
		private CellInfo[] cachedCellInfo;
		private String cachedCountry;
		private GPSInfo cachedGPSInfo;
		private WiFiInfo cachedWiFiInfo;
		private String cachedArea;
	}

	/**
	 * Only sendSignInRequest and the two-argument constructor set these; onSessionEnded and
	 * onSubProfile change only subscriberId.
	 */
	private class LogonInformation {
		private String password;
		private String paxUserId;
		private OnlineConstants.OnlineStatus status;
		private long subscriberId = -1;
		private String username;
		private String zoneId;
	}

}
