/*
 * Callback interface for bridge events: the supported bridges grouped by category, a bridge's
 * arrival, its on or off state, its contacts, fields and removal (each keyed by bridge id), plus a
 * Facebook key.
 */
package com.melmelia.norverex.integration;

import com.melmelia.norverex.model.bridge.Bridge;

import java.util.Hashtable;
import java.util.Vector;

public interface BridgeIntegrationListener {

	void listOfSupportedBridgesReceived(Hashtable bridgesByCategory);

	void bridgeReceived(Bridge bridge);

	void bridgeOn(long bridgeId);

	void bridgeOff(long bridgeId, String message);

	void bridgeContactsReceived(long bridgeId);

	void bridgeFieldsReceived(long bridgeId, Vector fields);

	void bridgeRemoved(long bridgeId);

	void facebookKeyReceived(String key);

}
