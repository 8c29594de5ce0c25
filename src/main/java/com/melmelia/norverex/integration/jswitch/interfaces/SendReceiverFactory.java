/*
 * Builds the Receiver and Sender that share one SocketHandler; only the receiver also gets a
 * PacketFactory and a PacketListener callback, and both get a ConnectionManager.
 */
package com.melmelia.norverex.integration.jswitch.interfaces;

import com.melmelia.norverex.integration.jswitch.packet.Packet;
import com.melmelia.norverex.integration.jswitch.packet.PacketFactory;

public interface SendReceiverFactory {

	public static interface PacketListener {
		public void onPacketReceived(Packet p);
	}

	public Receiver createReceiver(SocketHandler socket, PacketFactory packetFactory, ConnectionManager streamManager, PacketListener listener);

	public Sender createSender(SocketHandler socket, ConnectionManager jswitch);

}
