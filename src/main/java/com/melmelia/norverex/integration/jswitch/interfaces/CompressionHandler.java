package com.melmelia.norverex.integration.jswitch.interfaces;

import com.melmelia.norverex.integration.jswitch.packet.Packet;

/**
 * Interface for managing packet compression/decompression.
 *
 */
public interface CompressionHandler {

	/**
	 * Compression type id for zlib, the only type defined here.
	 */
	public static final int COMPRESSION_ZLIB = 1;

	/**
	 * Posssibly decompress the packet
	 * 
	 * @param packet
	 */
	public void decompress(Packet packet);

}
