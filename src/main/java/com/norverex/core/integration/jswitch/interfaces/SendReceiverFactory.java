/*
 * Builds the Sender and Receiver for one SocketHandler and ConnectionManager; only the Receiver
 * also gets a PacketFactory and a PacketListener that is handed incoming packets.
 */
package com.norverex.core.integration.jswitch.interfaces;

import com.norverex.core.integration.jswitch.packet.Packet;
import com.norverex.core.integration.jswitch.packet.PacketFactory;

public interface SendReceiverFactory
{
	public interface PacketListener
	{
		public void onPacketReceived(Packet packet);
	}

	public Sender createSender(SocketHandler socketHandler, ConnectionManager connectionManager);

	public Receiver createReceiver(SocketHandler socketHandler, PacketFactory packetFactory, ConnectionManager connectionManager, PacketListener packetListener);
}
