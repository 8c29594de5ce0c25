/*
 * Contract for the incoming side of a connection: start, stop and per-packet delivery.
 */
package com.norverex.core.integration.jswitch.interfaces;

import com.norverex.core.integration.jswitch.packet.Packet;

public interface Receiver
{
	public void start();

	public void stop();

	public void onPacketReceived(Packet packet);
}
