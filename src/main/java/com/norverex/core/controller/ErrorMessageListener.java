package com.norverex.core.controller;

import com.norverex.core.constants.NorverexError;

/**
 * Receives the errors broadcast by ErrorMessageController.
 */
public interface ErrorMessageListener {

    public void errorOccured(NorverexError aError);

    public void errorOccured(Throwable aThrowable);

    /**
     * @param aServerSideMessage a message text sent by the server.
     */
    public void errorOccured(String aServerSideMessage);
}
