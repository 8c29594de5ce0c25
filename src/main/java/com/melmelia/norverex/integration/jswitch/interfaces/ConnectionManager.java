package com.melmelia.norverex.integration.jswitch.interfaces;

import com.melmelia.norverex.integration.jswitch.packet.Packet;

/**
 * Connection lifecycle: connecting, reconnecting and pinging. Its callbacks run on the main io
 * thread, so slow work in them holds up every other packet.
 */
public interface ConnectionManager {
	/**
	 * Called after failure to reconnect. Will be called from the main io thread.
	 * @param reason
	 */
	public void onConnectionLost(String reason);

	/**
	 * Called by the main io thread when a packet is received. Implementation should be quick.
	 * @param p
	 * @param justSent - if this is a packet that has just been sent by us - rather than being received.
	 */
	public void onPacketReceived(Packet p, boolean justSent);

	/**
	 * @return true if started.
	 */
	public boolean isStarted();
	
	public void start();

	/**
	 * reason is an int code, the same type NorverexConnector.close and
	 * SwitchFacingClient.closeConnection take.
	 */
	public void stop(int reason);

	/**
	 * Send a ping packet - if we are still connected, or attempt to reconnect.
	 */
	public void sendPing();

	public void setReconnectTimeLimits(long timeLeft);
	
	/**
	 * Called prior to application going into background to ensure that no pending reconnections occur.
	 */
	public void prepareForDisconnect();

	/**
	 * @return true if the connection manager is trying to connect
	 */
	public boolean isTryingToConnect();

	/**
	 * The device has notified us that connectivity is now available - potential of having wifi now where we lacked it previously
	 */
	public void onDeviceConnectivityChanged();

	/**
	 * @return true if there is network connectivity (mobile / wifi etc)
	 */
	public boolean isDeviceConnectivityAvailable();

	/**
	 * Called when application goes into background
	 */
	public void onApplicationBackground();

	/**
	 * Called when application comes into foreground
	 */
	public void onApplicationForeground();



}
