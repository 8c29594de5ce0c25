/*
 * Contract for creating packets, optionally with default headers or a given message id.
 */
package com.norverex.core.integration.jswitch.packet;

public interface PacketFactory {
    Packet getNewPacketInstance(boolean includeDefaultHeaders);
    Packet getNewPacketInstance(boolean includeDefaultHeaders, long mesgId);
    long getNextMessageId();
    
}
