/*
 * Callback receiving a Bridge whenever that bridge's data has been updated.
 */
package com.norverex.core.model.bridge;

public interface BridgeObserver {
    void bridgeUpdate(Bridge bridge);
}
