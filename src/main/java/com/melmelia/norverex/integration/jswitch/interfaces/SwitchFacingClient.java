package com.melmelia.norverex.integration.jswitch.interfaces;

import com.melmelia.norverex.constants.GroupAdminConstants;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.integration.CustomResponseListener;
import com.melmelia.norverex.location.CellInfo;
import com.melmelia.norverex.location.GPSInfo;
import com.melmelia.norverex.location.IsoCountry;
import com.melmelia.norverex.location.WiFiInfo;
import com.melmelia.norverex.model.contact.ContactExtendedProfile;
import com.melmelia.norverex.model.message.MessageData;

import java.util.Hashtable;

/**
 * Requests the client sends to the switch.
 */
public interface SwitchFacingClient {

	/**
	 * @return true, facebook connected.
	 */
	public boolean checkFacebookAuthorisationKey(String key, String val);


	public boolean isInSignInState();

	/**
	 * @param val
	 * @return false if already sent.
	 */
	public boolean sendFacebookAuthorisationKey(String val);

	public void closeConnection(int reason);

	public void sendAcceptContactInvitation(long l);

	public void sendAddBridgeContact(long bridgeId, String nickname, String displayName);

	/**
	 * The overloads differ in whether the contact is known by id or only by a reference string
	 * such as a phone number.
	 */
	public void sendAddPersonalContact(long contactId, String reference);

	/**
	 * reference: phone number, email address etc.
	 */
	public void sendAddPersonalContact(String reference, String displayName);

	/**
	 * Manually request an advert impression.
	 */
	public void sendAdvertImpression(String _advertId);

	/**
	 * The avatar bytes come back as the return value. The caller picks the size and whether the id
	 * is a bridge contact.
	 */
	public byte[] sendAvatarRequest(long id, boolean isBridge, int size);

	/**
	 * Block a contact. Returns true if contact has been blocked.
	 */
	public boolean sendBlockContact(long id);

	public void sendBridgeDisabled(long bridgeId);

	public void sendBridgeEnabled(long id);

	public void sendBridgeFieldsRegister(Hashtable fieldsValues, long bridgeId);

	/**
	 * Unlike the other bridge calls, this returns a long.
	 */
	public long sendBridgeFieldsRequest(long id);

	public void sendBridgeIdentity(long id, String nickname, String email);

	public void sendBridgePresence(long id, OnlineConstants.OnlineStatus status);

	public void sendBridgeRegisterAbort();

	public void sendCreditBalanceQuery();

	public void sendDeclineBridgeContactInvitation(long bridgeId, long nickname);

	public void sendDeclineContactInvitation(long id);

	public void sendDeleteBridge(long id);

	public void sendDeletePersonalContact(long id);

	// sent in response to an extended profile packet.
	public void sendExtendedProfileUpdate(ContactExtendedProfile contactExtendedProfile);

	public void sendGroupCreate(String displayName, String summary);

	public void sendGroupJoinRequest(String displayName);

	public void sendGroupJoinRequest(String displayName, String reference);

	public void sendGroupLeft(long gid);

	public void sendGroupMemberAdminAction(long groupId, long contactId, GroupAdminConstants.GroupAdminStatus action);

	/**
	 * from is an int and to is a long. The personal history request documents -1 as meaning most
	 * recent.
	 */
	public void sendGroupMessageHistoryRequest(long id, int from, long to);

	/**
	 * The reply comes through the CustomResponseListener, not a return value.
	 */
	public void sendHttpProxyRequest(String url, byte[] body, CustomResponseListener response);

	/**
	 * Declares the unchecked NullPointerException, so implementations may throw it on null
	 * arguments.
	 */
	public void sendInviteContactsToGroup(long gid, long[] contacts, String message) throws NullPointerException;

	/**
	 * Send the device's location details (cell, GPS and wifi).
	 */
	public void sendLocationInfo(CellInfo[] cellId, GPSInfo gpsInfo, WiFiInfo wifiId);

	public void sendMessage(MessageData md);

	/**
	 * Each flag governs one kind of data sendLocationInfo carries: cell, GPS and wifi.
	 */
	public void sendMyLocationAccessControl(boolean whatCellInfoCanWeSend, boolean whatGpsInfoCanWeSend, boolean whatWifiInfoCanWeSend);

	public void sendMyLocationManual(IsoCountry iso2Code, String displayName);

	public void sendMyLocationServiceDisabled();

	/**
	 * Sends nickname, status and status message together. The three methods below each send one of
	 * them alone.
	 */
	public void sendMyPresence(String nickname, OnlineConstants.OnlineStatus status, String statusMessage);

	public void sendMyPresenceNickname(String nickname);

	public void sendMyPresenceOnlineStatus(OnlineConstants.OnlineStatus status);

	public void sendMyPresenceStatusMessage(String status);

	/**
	 * Request message history
	 * @param to - if id = -1, request 'most Recent'
	 */
	public void sendPersonalMessageHistoryRequest(long id, int from, long to);

	public void sendPersonalBridgeHistoryRequest(long contactId, long bridgeId, String txt, int from, long to);

	/**
	 * If an error was returned, then respond with null body
	 */
	public void sendProvisioningInterfaceRequest(String requestId, String method, String[][] getParams, byte[] body, CustomResponseListener response);

	/**
	 * signin request - signup is in a separate request.
	 */
	public void sendSignInRequest(String username, String password, OnlineConstants.OnlineStatus onlineStatus, String platformId, boolean isInit, boolean isCompress, boolean loadGroups, String appMsg) ;

	/**
	 * signin request - signup is in a separate request.
	 */
	public void sendSignInRequest(String username, String password, OnlineConstants.OnlineStatus onlineStatus, String platformId, boolean isInit, boolean isCompress, String appMsg) ;

	public void sendSignOut(int val);

	public void sendSignUpRequest(String username, String password, String email, String displayName);

	/**
	 * @param measurementName
	 * @param tagList
	 * @param aggregationTime
	 */
	public void sendStat(String measurementName, String tagList, int aggregationTime);

	/**
	 * Request a sub profile ('icon card')
	 */
	public void sendSubProfileQuery(long id);

	/**
	 * Unblock a contact. Returns true if this call caused the contact to be unblocked.
	 */
	public boolean sendUnblockContact(long id);

	/**
	 * @param data
	 * @param imageSize Not checked. May only be a value of [48/64/100]
	 */
	public void sendUpdateAvatar(byte[] data, int imageSize);

	/**
	 * If an error was returned, then respond with null body
	 */
	public void sendUrlQuery(String urlDestination, String method, String[][] getParams, byte[] body, CustomResponseListener response);

	/**
	 * Takes a group id and a contact id, whereas sendAcceptContactInvitation takes a single id.
	 */
	public void sendAcceptBridgeContactInvitation(long groupId, long contactId);


}
