package com.norverex.core.model.message;

import com.norverex.core.model.Contactable;

/**
 * The message store: one MessageCollection per conversation, keyed by the contact or group the
 * conversation is with.
 */
public interface MessageCollectionFacade {

    /**
     * Same as getMessageCollection(aContactable, true).
     */
    public MessageCollection getMessageCollection(Contactable aContactable);

    /**
     * @param aCreate whether to create the collection if there is none yet.
     * @return the collection, or null if there is none and aCreate is false.
     */
    public MessageCollection getMessageCollection(Contactable aContactable, boolean aCreate);

    /**
     * Adds the message to the conversation.
     *
     * @return the stored message, which callers use from then on, or null if it was not stored.
     */
    public MessageData putMessage(MessageData aMessage, Contactable aContactable);

    /**
     * Stores the changed state (status, read flag, content) of a message already put.
     *
     * @return the stored message, or null if it is not in the store.
     */
    public MessageData update(MessageData aMessage, Contactable aContactable);

    /**
     * Removes the conversation's messages.
     */
    public void clear(Contactable aContactable);

    /**
     * Removes all messages.
     */
    public void clean();

    /**
     * @return the conversations that have a collection.
     */
    public Contactable[] keys();

    public int getNumberOfMessages();

    public int getNumberOfUnreadMessages(Contactable aContactable);

    public int getTotalUnreadMessages();

    public int getTotalGroupUnreadMessages();

    public int getTotalPrivateUnreadMessages();

    public void subscribe(MessageCollectionFacadeListener aListener);

    public void unsubscribe(MessageCollectionFacadeListener aListener);
}
