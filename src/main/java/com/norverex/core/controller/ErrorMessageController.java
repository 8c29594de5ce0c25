/*
 * Listeners live in one static list shared across the process, and registering ignores nulls and
 * duplicates. Each fireError overload takes a snapshot of the list and calls the matching
 * errorOccured overload on every listener, in the order they registered.
 */
package com.norverex.core.controller;

import com.norverex.core.constants.NorverexError;

import java.util.Vector;

/**
 * Broadcasts errors to the registered ErrorMessageListeners, on the caller's thread.
 */
public final class ErrorMessageController {

    /**
     * Vector's methods lock the Vector itself, and getListeners locks the same object, so its copy
     * is never taken in the middle of an add or remove.
     */
    private static final Vector sListeners = new Vector();

    private ErrorMessageController() {
    }

    public static void registerListener(ErrorMessageListener aListener) {
        if (aListener != null && !sListeners.contains(aListener)) {
            sListeners.addElement(aListener);
        }
    }

    public static void unregisterListener(ErrorMessageListener aListener) {
        sListeners.removeElement(aListener);
    }

    public static void fireError(NorverexError aError) {
        ErrorMessageListener[] listeners = getListeners();
        for (int i = 0; i < listeners.length; i++) {
            // A listener that throws ends the loop, so the listeners after it are not told of this
            // error.
            listeners[i].errorOccured(aError);
        }
    }

    public static void fireError(String aServerSideMessage) {
        ErrorMessageListener[] listeners = getListeners();
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].errorOccured(aServerSideMessage);
        }
    }

    /**
     * A copy, so a listener may unregister while being notified.
     */
    private static ErrorMessageListener[] getListeners() {
        synchronized (sListeners) {
            ErrorMessageListener[] listeners = new ErrorMessageListener[sListeners.size()];
            sListeners.copyInto(listeners);
            return listeners;
        }
    }
}
