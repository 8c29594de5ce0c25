package com.norverex.core.integration.jswitch;

import com.norverex.core.model.bridge.Bridge;

/**
 * Gives JSwitchConnection the client's bridges by id, as GroupProvider gives it groups.
 */
public interface BridgeProvider {

    /**
     * @return the bridge, or null if the id is unknown.
     */
    public Bridge getBridge(long aBridgeId);
}
