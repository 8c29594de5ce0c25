package com.norverex.core.controller;

import com.norverex.core.model.Contactable;
import com.norverex.core.model.message.MessageData;

/**
 * Receives message events from the message controller.
 */
public interface MessageListener {

    /**
     * A message has been fully received.
     *
     * @return true if this listener has shown the message to the user, so it counts as read.
     */
    public boolean messageReceived(int aTotalUnread, int aUnreadFromSource, MessageData aMessage);

    /**
     * The stored or history messages requested have all been delivered.
     */
    public void endOfMessageStored();

    /**
     * Messages of a conversation were read.
     */
    public void messagesRead(int aTotalUnread, int aUnreadInConversation, Contactable aSource);
}
