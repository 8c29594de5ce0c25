package com.norverex.core.integration;

import com.norverex.core.constants.HandshakeConstants;

/**
 * A listener interface for subscribing to receive handshake events.
 */
public interface HandshakeListener extends HandshakeConstants {
	
    /**
     * Called when the handshake status changes.
     * 
     * @param oldStatus the old handshake status
     * @param newStatus the new handshake status
     */
    public void handshakeStatusChanged(int oldStatus, int newStatus);

}
