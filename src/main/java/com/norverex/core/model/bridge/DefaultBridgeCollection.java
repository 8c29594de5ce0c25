/*
 * Keeps bridges in a Hashtable keyed by each bridge's long id boxed as a Long, so putting a bridge
 * with an existing id replaces the old one. Every method holds the table's monitor. This lets
 * toArray size its array and enumerate in one step, without another thread changing the count in
 * between.
 */
package com.norverex.core.model.bridge;

import java.util.Enumeration;
import java.util.Hashtable;

public class DefaultBridgeCollection implements BridgeCollection {
    protected Hashtable mBridges;

    public DefaultBridgeCollection() {
        mBridges = new Hashtable();
    }

    public void clear() {
        synchronized (mBridges) {
            mBridges.clear();
        }
    }

    public Bridge get(long bridgeId) {
        synchronized (mBridges) {
            return (Bridge) mBridges.get(new Long(bridgeId));
        }
    }

    @Override
    public void update(Bridge aBridge) {
        // base class does nothing, it holds only one instance per bridge id
    }

    /**
     * Returns the argument, not the bridge it replaced; a null bridge fails on getId.
     */
    public Bridge put(Bridge bridge) {
        synchronized (mBridges) {
            mBridges.put(new Long(bridge.getId()), bridge);
        }
        return bridge;
    }

    public void remove(long bridgeId) {
        synchronized (mBridges) {
            mBridges.remove(new Long(bridgeId));
        }
    }

    public Bridge[] toArray() {
        synchronized (mBridges) {
            Enumeration e = mBridges.elements();
            Bridge[] bridgeArray = new Bridge[mBridges.size()];
            int i = 0;
            while (e.hasMoreElements()) {
                bridgeArray[i++] = ((Bridge) e.nextElement());
            }
            return bridgeArray;
        }
    }
}
