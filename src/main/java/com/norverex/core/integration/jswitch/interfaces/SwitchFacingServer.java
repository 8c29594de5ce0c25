package com.norverex.core.integration.jswitch.interfaces;

import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.integration.jswitch.packet.Packet;

/**
 * This interface handles incoming data from the server, eg. incoming messages, ads, etc.
 * Any method names starting with "on" correspond to an action that the server has sent to the client.
 */
public interface SwitchFacingServer
{
	// Connection issues
	void onConnectionLost ();

    void onConnectionReestablished ();

    void onServerConnectionTimedOut ();

	// Sign-in and sign-out
	void onLogonSuccessful (OnlineConstants.OnlineStatus onlineStatus);

	void onLogonFailed (Packet packet);

	// Incoming messages
	void onMesg (Packet packet);

	void onAuth (Packet packet);

	// Meta-data related events
	void onAvatar (Packet packet);

	void onSubProfile (Packet packet);

	void onSubProfileQuery (Packet packet);

	void onIcon (Packet packet);

	void onURL (Packet packet);

	void onGroupUpdate (Packet packet);

	void onContactDetail(Packet packet);

    void onGroupAdmin(Packet packet);

    void onCreditBalance(Packet packet);

    void onBridgeContact (Packet packet);

    void onBridgeContactAdd (Packet packet);

    /**
     * Receives the raw packet, while ResponseInterpreter.onResponse takes fields that have already
     * been split out.
     */
    void onResponse (Packet packet);

    void onBridgeOn (Packet packet);

    void onBridgeOff (Packet packet);

    void onGhosted (Packet packet);

	void onBridgeMesg (Packet packet);
	
	void onBridgeRegister (Packet packet);

	void onBridgeChatContact (Packet packet);

	/**
	 * A final modifier on an interface parameter is not part of the signature, so implementations
	 * may leave it off.
	 */
	void onPing (final Packet packet);
}
