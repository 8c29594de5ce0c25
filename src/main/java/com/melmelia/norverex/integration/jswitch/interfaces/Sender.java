package com.melmelia.norverex.integration.jswitch.interfaces;

import com.melmelia.norverex.integration.jswitch.packet.Packet;

/**
 * Outbound queue. send appends to the queue and sendFirst jumps ahead of what is already queued.
 */
public interface Sender {

	public void start();

	/**
	 * Add packet to the end of the queue
	 */
	public void send(Packet p);

	/**
	 * Add packet to the start of the queue
	 */
	public void sendFirst(Packet p);

	public void stop();
}
