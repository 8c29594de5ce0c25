/*
 * Contract for a store of bridge types keyed by their integer id, with lookup, insertion, removal,
 * clearing and an array snapshot.
 */
package com.norverex.core.model.bridge;

public interface BridgeTypeCollection {

    public void clear();
    public BridgeType get(int aBridgeTypeId);
    public BridgeType remove(int aBridgeTypeId);
    public BridgeType put(BridgeType aBridgeType);
    public BridgeType[] toArray();
}
