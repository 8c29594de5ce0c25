/*
 * Creates PacketData instances and takes message ids from one static counter shared by every
 * factory instance.
 */
package com.norverex.core.integration.jswitch.packet;

public class PacketDataFactory implements PacketFactory{

    private static long messageId = 1L;

    public Packet getNewPacketInstance(boolean includeDefaultHeaders) {
        if (includeDefaultHeaders) {
            // Post-increment: the first call uses id 1 and leaves the counter at 2.
            return getNewPacketInstance(includeDefaultHeaders, messageId++);
        } else {
            return getNewPacketInstance(includeDefaultHeaders, messageId);
        }
    }

    public Packet getNewPacketInstance(boolean includeDefaultHeaders, long mesgId) {
        PacketData result =  new PacketData(includeDefaultHeaders);
        if (includeDefaultHeaders) {
            result.setMessageId(mesgId);
        }
        return result;
    }

    /**
     * Returns the id the next default-header packet will get, without using it up.
     */
    public long getNextMessageId() {
        return messageId;
    }
}
