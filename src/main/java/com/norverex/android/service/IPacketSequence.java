package com.norverex.android.service;

/**
 * Source of the sequence number of the last packet received, sent back to the server as the
 * "PS" header.
 */
public interface IPacketSequence {

    int getPacketSequence();
}
