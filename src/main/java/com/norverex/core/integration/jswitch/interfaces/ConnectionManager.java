package com.norverex.core.integration.jswitch.interfaces;

import com.norverex.core.integration.jswitch.packet.Packet;

public interface ConnectionManager
{
    /**
     * isStarted and isTryingToConnect report separate states. isTryingToConnect is the one to
     * check so that a second connect request is not made.
     */
    boolean isStarted ();
    void start ();
    void stop (int reason);
    void onConnectionLost (String connectionName);
    void onApplicationForeground ();
    void onApplicationBackground ();
    boolean isDeviceConnectivityAvailable ();
    void onDeviceConnectivityChanged ();
    void setReconnectTimeLimits (long connectionTimeout);

    /** Called to prepare for a disconnect. */
    public void prepareForDisconnect ();

    /**
     * Trigger a JSwitch ping operation.
     */
    public void sendPing ();

    /**
     * check to see if there's an attempt to connect to the server in progress so that double connect requests aren't made.
     * @return TRUE if a connect attempt is proceeding; FALSE if not.
     */
    boolean isTryingToConnect ();

    /**
     * Unlike Receiver.onPacketReceived, this callback also takes a flag for extra processing.
     */
    void onPacketReceived(Packet packet, boolean performExtraProcessing);
}
