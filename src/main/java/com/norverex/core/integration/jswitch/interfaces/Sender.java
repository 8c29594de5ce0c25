/*
 * Outgoing counterpart of Receiver: start, stop, send and sendFirst for packets.
 */
package com.norverex.core.integration.jswitch.interfaces;

import com.norverex.core.integration.jswitch.packet.Packet;

public interface Sender
{
	public void start();

	public void stop();

	public void send(Packet packet);

	public void sendFirst(Packet packet);
}
