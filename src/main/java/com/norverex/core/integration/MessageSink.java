/*
 * Receives messages and send results; a sent packet reports its namespace and the message's
 * previous ID.
 */
package com.norverex.core.integration;

import com.norverex.core.model.message.MessageData;

public interface MessageSink {
	public void putMessage (MessageData message);
	
	public void onMessagePacketSent (MessageData message, long namespace, long oldMessageID);
	
	public void onMessageSendFailed (MessageData message);
	
	public void onMessageEndOfMessageStored ();
	
}
