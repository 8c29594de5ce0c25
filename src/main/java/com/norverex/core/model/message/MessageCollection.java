package com.norverex.core.model.message;

import java.util.Vector;

/**
 * The messages of one conversation, oldest first by server time stamp.
 */
public class MessageCollection {

    private final Vector mMessages = new Vector();

    /**
     * Inserts the message after every message with the same or an earlier server time stamp, so
     * history that arrives late still lands in its place.
     */
    public synchronized void add(MessageData aMessage) {
        int index = mMessages.size();
        while (index > 0 && ((MessageData) mMessages.elementAt(index - 1)).getServerTimeStamp() > aMessage.getServerTimeStamp()) {
            index--;
        }
        mMessages.insertElementAt(aMessage, index);
    }

    public synchronized int size() {
        return mMessages.size();
    }

    public synchronized MessageData at(int aIndex) {
        return (MessageData) mMessages.elementAt(aIndex);
    }

    public synchronized MessageData[] toArray() {
        MessageData[] messages = new MessageData[mMessages.size()];
        mMessages.copyInto(messages);
        return messages;
    }

    public synchronized MessageData[] getUnreadMessages() {
        Vector unread = new Vector();
        for (int i = 0; i < mMessages.size(); i++) {
            MessageData message = (MessageData) mMessages.elementAt(i);
            if (!message.isRead()) {
                unread.addElement(message);
            }
        }
        MessageData[] messages = new MessageData[unread.size()];
        unread.copyInto(messages);
        return messages;
    }

    /**
     * @return true if any message was unread.
     */
    public synchronized boolean markAllRead() {
        boolean changed = false;
        for (int i = 0; i < mMessages.size(); i++) {
            MessageData message = (MessageData) mMessages.elementAt(i);
            if (!message.isRead()) {
                message.setRead(true);
                changed = true;
            }
        }
        return changed;
    }
}
