package com.norverex.core.controller;

import java.util.Vector;

/**
 * The listeners of one controller. Notification runs over a copy of the list, so listeners may be
 * added or removed while it is under way.
 */
public class ControllerListenerManager {

    /**
     * What to do with each listener.
     */
    public interface ListenerAction {
        /**
         * @return true to go on to the next listener, false to stop.
         */
        public boolean performAction(Object aListener);
    }

    private final Vector mListeners = new Vector();

    /**
     * A listener already added is not added twice.
     */
    public synchronized void addControllerListener(Object aListener) {
        if (aListener != null && !mListeners.contains(aListener)) {
            mListeners.addElement(aListener);
        }
    }

    public synchronized void removeControllerListener(Object aListener) {
        mListeners.removeElement(aListener);
    }

    public synchronized int size() {
        return mListeners.size();
    }

    /**
     * Runs the action on each listener in the order they were added, on the caller's thread.
     */
    public void performListenerAction(ListenerAction aAction) {
        Object[] listeners;
        synchronized (this) {
            listeners = new Object[mListeners.size()];
            mListeners.copyInto(listeners);
        }
        for (int i = 0; i < listeners.length; i++) {
            if (!aAction.performAction(listeners[i])) {
                break;
            }
        }
    }
}
