package com.norverex.core.controller;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Observers registered under a key, such as a contact, group, message or avatar. Notification
 * runs over a copy of the key's observers, so observers may be added or removed meanwhile.
 */
public class ObserversManager {

    /**
     * What to do with each observer.
     */
    public interface ObserverAction {
        /**
         * @return true to go on to the next observer, false to stop.
         */
        public boolean performAction(Object aObserver);
    }

    /** Key to a Vector of its observers; a key without observers is removed. */
    private final Hashtable mObservers = new Hashtable();

    /**
     * An observer already registered under the key is not added twice.
     */
    public synchronized void addObserver(Object aKey, Object aObserver) {
        if (aKey != null && aObserver != null) {
            Vector observers = (Vector) mObservers.get(aKey);
            if (observers == null) {
                observers = new Vector();
                mObservers.put(aKey, observers);
            }
            if (!observers.contains(aObserver)) {
                observers.addElement(aObserver);
            }
        }
    }

    public synchronized void removeObserver(Object aKey, Object aObserver) {
        if (aKey != null) {
            Vector observers = (Vector) mObservers.get(aKey);
            if (observers != null) {
                observers.removeElement(aObserver);
                if (observers.isEmpty()) {
                    mObservers.remove(aKey);
                }
            }
        }
    }

    /**
     * Removes the observer from every key.
     */
    public synchronized void removeObserver(Object aObserver) {
        Vector emptyKeys = new Vector();
        for (Enumeration e = mObservers.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            Vector observers = (Vector) mObservers.get(key);
            observers.removeElement(aObserver);
            if (observers.isEmpty()) {
                emptyKeys.addElement(key);
            }
        }
        for (int i = 0; i < emptyKeys.size(); i++) {
            mObservers.remove(emptyKeys.elementAt(i));
        }
    }

    /**
     * @return the number of keys that have observers.
     */
    public synchronized int size() {
        return mObservers.size();
    }

    /**
     * Runs the action on each observer of the key in the order they were added, on the caller's
     * thread.
     */
    public void performObserverAction(Object aKey, ObserverAction aAction) {
        Object[] observers = null;
        synchronized (this) {
            Vector registered = (aKey != null) ? (Vector) mObservers.get(aKey) : null;
            if (registered != null) {
                observers = new Object[registered.size()];
                registered.copyInto(observers);
            }
        }
        if (observers != null) {
            for (int i = 0; i < observers.length; i++) {
                if (!aAction.performAction(observers[i])) {
                    break;
                }
            }
        }
    }
}
