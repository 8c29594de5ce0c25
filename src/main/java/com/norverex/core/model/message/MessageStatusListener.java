package com.norverex.core.model.message;

/**
 * Observer of one message, registered through MessageController.addMessageObserver.
 */
public interface MessageStatusListener {

    /**
     * Part of the message has been sent or received.
     *
     * @param aPercent how much of the message has been transferred, 0 to 100.
     */
    public void bytesTransferredChange(MessageData aMessage, int aPercent);

    /**
     * The status of the message (MessageData.getStatus) changed.
     */
    public void messageStatusChanged(MessageData aMessage);

    public void contentTypeUpdated(MessageData aMessage, String aContentType);
}
