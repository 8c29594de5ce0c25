/*
 * Lists every outgoing request the client can make to the switch, from sign-in and sign-out to
 * messages, history, presence, groups, contacts, bridges, location, avatars, stats and URL or
 * proxy queries, plus closing the connection and checking sign-in state. Most methods return
 * nothing; a few return a byte array, a long or a boolean, and the URL, provisioning and proxy
 * calls take a CustomResponseListener for the reply.
 */
package com.norverex.core.integration.jswitch.interfaces;

import com.norverex.core.constants.GroupAdminConstants;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.integration.CustomResponseListener;
import com.norverex.core.location.CellInfo;
import com.norverex.core.location.GPSInfo;
import com.norverex.core.location.IsoCountry;
import com.norverex.core.location.WiFiInfo;
import com.norverex.core.model.contact.ContactExtendedProfile;
import com.norverex.core.model.message.MessageData;

import java.util.Hashtable;

/**
 * This interface handles doing things with outgoing messages, eg. sending a message/login/group message history request.
 */
public interface SwitchFacingClient
{
    /**
     * Seven-argument sign-in with a batch string plus compression and GPS flags; the next overload
     * takes a token, languages and separate GPS, Wi-Fi and cell flags instead.
     */
    void sendSignInRequest (String nickname, String password, OnlineConstants.OnlineStatus status, String batch, boolean useCompression, boolean hasGps, String versionString);
    void sendSignInRequest (String username, String token, OnlineConstants.OnlineStatus status, String languages, boolean gps, boolean wifi, boolean cell, String versionstring);
    void sendSignUpRequest (String username, String password, String email, String buildTimestamp);
    void sendPersonalMessageHistoryRequest (long contactId, int maxmessages, long sinceDateSeconds);
    void sendGroupMessageHistoryRequest (long groupId, int maxmessages, long sinceDateSeconds);
    /**
     * Unlike most requests here it returns a byte array rather than void.
     */
    byte[] sendAvatarRequest (long contactId, boolean useContactId, int orientation);
    void sendSubProfileQuery(long subId);
    void sendMessage (MessageData messageData);
    void sendGroupJoinRequest (String data);
    /**
     * Overload of the previous line that also takes a password.
     */
    void sendGroupJoinRequest (String data, String password);
    void sendMyPresence (String subscription, OnlineConstants.OnlineStatus onlineNotification, String message);
    void sendMyPresenceOnlineStatus (OnlineConstants.OnlineStatus onlineNotification);
    void sendMyPresenceStatusMessage (String message);
    void sendMyPresenceNickname (String subscription);
    /**
     * NullPointerException is unchecked, so declaring it does not force callers to catch it.
     */
    void sendInviteContactsToGroup(long groupId, long[] arrayContactsToInvite, String message) throws NullPointerException;
    void sendGroupLeft (long groupId);
    void sendExtendedProfileUpdate (ContactExtendedProfile extendedProfile);
    void sendCreditBalanceQuery ();
    void sendUpdateAvatar (byte[] avatarBytes, int itemType);
    void sendGroupCreate (String groupName, String description);
    void sendAcceptContactInvitation (long contactId);
    void sendAcceptBridgeContactInvitation (long itemId, long contactId);
    void sendStat (String page, String os, int flags);
    void sendDeclineContactInvitation (long contactId);
    void sendDeclineBridgeContactInvitation (long itemId, long contactId);
    public void sendAdvertImpression (String data);
    /**
     * Each of these three takes a CustomResponseListener, so the reply reaches that listener
     * rather than a return value.
     */
    void sendUrlQuery (String baseuri, String echotype, String[][] phvps, byte[] body, CustomResponseListener getResponse);
    void sendProvisioningInterfaceRequest (String plugin, String version, String[][] params, byte[] body, CustomResponseListener getResponse);
    void sendHttpProxyRequest (String baseuri, byte[] body, CustomResponseListener getResponse);
    void sendAddPersonalContact (long contactId, String nickname);
    /**
     * Overload that names the contact by string instead of numeric contact id.
     */
    void sendAddPersonalContact (String contactName, String nickname);
    void sendDeletePersonalContact (long contactId);
    void sendAddBridgeContact (long itemId, String name, String number);
    void sendPersonalBridgeHistoryRequest (long itemId, long contactId, String number, int messages, long timestamp);
    void sendBridgeFieldsRegister (Hashtable registrationData, long itemId);
    void sendBridgeRegisterAbort ();
    /**
     * The only request here that returns a long.
     */
    long sendBridgeFieldsRequest (long itemId);
    void sendGroupMemberAdminAction(long groupId, long whoId, GroupAdminConstants.GroupAdminStatus action);
    void sendDeleteBridge (long itemId);
    void sendBridgeEnabled (long itemId, int what);
    void sendBridgeDisabled (long itemId);
    void sendBridgeIdentity (long itemId, String accountType, String screenName, OnlineConstants.OnlineStatus status);
    void sendBridgePresence (long itemId, String accountType, String screenName, OnlineConstants.OnlineStatus status);
    /**
     * Returns a boolean, as do sendUnblockContact and the two auth-key methods below.
     */
    boolean sendBlockContact(long itemId);
    void sendMyLocationAccessControl(boolean locationAccessAllowed, boolean sendContacts, boolean trustedOnly);
    void sendMyLocationServiceDisabled();
    void sendLocationInfo(CellInfo[] cell, GPSInfo gps, WiFiInfo wifi);
    void sendMyLocationManual(IsoCountry isoCountry, String city);
    /**
     * closeConnection and sendSignOut both take an int reason code, like ConnectionManager.stop
     * and NorverexConnector.close.
     */
    void closeConnection(int reason);
    void sendSignOut (int reason);
    boolean sendUnblockContact (long contactId);
    boolean sendFacebookAuthorisationKey (String authKey);
    /**
     * Takes a screen name along with the key, unlike the single-argument send variant above.
     */
    boolean checkFacebookAuthorisationKey (String screenName, String authKey);

    /** Check to see if the client is in the sign-in state. */
    boolean isInSignInState ();
}
