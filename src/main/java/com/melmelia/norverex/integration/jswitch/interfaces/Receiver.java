/*
 * Lifecycle of a packet receiver: start, take each received packet, stop.
 */
package com.melmelia.norverex.integration.jswitch.interfaces;

import com.melmelia.norverex.integration.jswitch.packet.Packet;

public interface Receiver {
	public void start();
	public void onPacketReceived(Packet p);
	public void stop();
}
