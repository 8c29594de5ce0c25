/*
 * Storage for Bridge objects addressed by bridge id, with lookup, update, removal and an array
 * snapshot.
 */
package com.norverex.core.model.bridge;

public interface BridgeCollection {
    void clear();

    Bridge put(final Bridge aBridge);

    Bridge get(final long aBridgeId);

    void remove(final long aBridgeId);

    void update(final Bridge aBridge);

    Bridge[] toArray();
}
