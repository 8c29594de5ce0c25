package com.norverex.core.model.message;

import com.norverex.core.model.Contactable;

/**
 * Told by a MessageCollectionFacade when a conversation's message collection comes or goes.
 */
public interface MessageCollectionFacadeListener {

    public void messageCollectionCreated(Contactable aContactable);

    public void messageCollectionDestroyed(Contactable aContactable);
}
