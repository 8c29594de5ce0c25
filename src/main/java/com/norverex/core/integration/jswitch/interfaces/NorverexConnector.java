package com.norverex.core.integration.jswitch.interfaces;

import com.norverex.core.integration.jswitch.JSwitchConnection;
import com.norverex.core.integration.jswitch.packet.Packet;
import com.norverex.core.integration.jswitch.packet.PacketFactory;

import java.io.IOException;

public interface NorverexConnector {

    /**
     * The value is in milliseconds: 1000 × 150 = 150,000 ms, or 150 seconds.
     */
    long DEFAULT_CONNECTION_LOST_MILLIS = 1000 * 150; // 2.5 minutes

    /**
     * connect takes no arguments, so the JSwitch connection, packet factory, server addresses and
     * connection manager must come from these setters first.
     */
    void setJswitch(JSwitchConnection jswitch);

    void setPacketFactory(PacketFactory packetFactory);

    void setServerAddress(String[] serverAddress);

    void setConnectionManager(ConnectionManager connectionManager);

    void connect();

    /**
     * Set the preferred server host and port
     */
    void setPreferredServer(String host, String port);

    /**
     * Clear preferred server information
     */
    void clearPreferredServer();

    /**
     * Return the preferred host
     */
    String getPrefferedHost();

    /**
     * Unlike SocketHandler.close, this takes a reason code.
     */
    void close(int reason) throws IOException;

    boolean isConnected();

    void send(Packet packet);

    void sendFirst(Packet packet);

    /**
     * @return The current packetSequence of this instance of JSwitch
     */
    int getPacketSequence();

    /**
     * Set the packet sequence manually
     *
     * @param newSequence The new packetSequence to use.
     */
    void setPacketSequence(int newSequence);

    /**
     * Subtract one from the packetSequence.
     */
    void deduct1fromPacketSequence();

    /**
     * Resets the packet sequence counter.
     */
    void resetPacketSequence();
}
