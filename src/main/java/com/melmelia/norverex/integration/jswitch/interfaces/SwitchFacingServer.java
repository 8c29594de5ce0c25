/*
 * Callbacks for inbound server events: one handler per packet type, each given the received
 * Packet, plus connection notices (lost, reestablished, timed out) that carry nothing. Logon
 * success reports the resulting OnlineStatus instead of a packet, while logon failure hands over
 * the packet itself.
 */
package com.melmelia.norverex.integration.jswitch.interfaces;

import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.integration.jswitch.packet.Packet;

public interface SwitchFacingServer {

	/**
	 * Takes no reason, unlike ConnectionManager.onConnectionLost, which takes a reason string.
	 */
	public void onConnectionLost();

	public void onConnectionReestablished();
	
	public void onServerConnectionTimedOut();
	
	public void onAuth(Packet p);
	
	public void onAvatar(Packet p);
	
	public void onBridgeChatContact(Packet p);
	
	public void onBridgeContact(Packet p) ;
	
	public void onBridgeContactAdd(Packet p);
	
	public void onBridgeMesg(Packet p);
	
	public void onBridgeOff(Packet p);
	
	public void onBridgeOn(Packet p);
	
	public void onBridgeRegister(Packet p);
	
	public void onContactDetail(Packet p) ;
	
	public void onCreditBalance(Packet p);
	
	public void onGroupAdmin(Packet p);
	
	public void onGroupUpdate(Packet p);
	
	public void onIcon(Packet p);
	
	public void onMesg(Packet p);
	
	public void onResponse(Packet p);
	
	public void onSubProfile(Packet p) ;

	public void onSubProfileQuery(Packet p);
	
	public void onURL(Packet p);
	
	public void onPing(Packet p);

	public void onGhosted(Packet p);

	public void onLogonSuccessful(OnlineConstants.OnlineStatus onlineStatus);

	public void onLogonFailed(Packet p);

}
