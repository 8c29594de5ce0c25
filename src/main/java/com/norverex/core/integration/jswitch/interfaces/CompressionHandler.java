/*
 * Contract for decompressing a received Packet; one scheme constant is defined.
 */
package com.norverex.core.integration.jswitch.interfaces;

import com.norverex.core.integration.jswitch.packet.Packet;

public interface CompressionHandler
{
	public static final int COMPRESSION_ZLIB = 1;

	public void decompress(Packet packet);
}
