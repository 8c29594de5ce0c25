/*
 * Single callback reporting a handshake status change and type, using codes from
 * HandshakeConstants.
 */
package com.melmelia.norverex.integration;

import com.melmelia.norverex.constants.HandshakeConstants;

public interface HandshakeListener extends HandshakeConstants{

   void handshakeStatusChanged(int status, int type);
	
}
