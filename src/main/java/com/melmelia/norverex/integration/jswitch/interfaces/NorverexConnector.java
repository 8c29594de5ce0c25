/*
 * Declares the connection contract: it is given server addresses, a PacketFactory, a
 * JSwitchConnection and a ConnectionManager, keeps a packet sequence number that can be read, set,
 * reset or decremented, queues outbound packets at the tail or the head, and can hold or clear a
 * preferred server.
 */
package com.melmelia.norverex.integration.jswitch.interfaces;

import com.melmelia.norverex.integration.jswitch.JSwitchConnection;
import com.melmelia.norverex.integration.jswitch.packet.Packet;
import com.melmelia.norverex.integration.jswitch.packet.PacketFactory;

import java.io.IOException;

public interface NorverexConnector {

	/**
	 * The three factors multiply to 150000 milliseconds.
	 */
	public static final long DEFAULT_CONNECTION_LOST_MILLIS = 5*30*1000; // 2 mins 30 seconds.

	public void setServerAddress(String[] serverAddress);

	public void setPacketFactory(PacketFactory packetFactory);

	public void setJswitch(JSwitchConnection jSwitch);

	public boolean isConnected();

	public int getPacketSequence();

	public void setPacketSequence(int hSequenceID);

	public void resetPacketSequence();

	public void deduct1fromPacketSequence();

	public void close(int reason) throws IOException;

	public void send(Packet msg);

	public void sendFirst(Packet msg);

	public void connect();

	public void setPreferredServer(String host, String ip);

	public String getPrefferedHost();

	public void setConnectionManager(ConnectionManager connectionManager);

	public void clearPreferredServer();

}
