/*
 * Callbacks that BridgeControllerBase sends when bridges are received, removed, cleared or
 * toggled, and when a bridge type's fields arrive.
 */
package com.norverex.core.controller;

import com.norverex.core.model.bridge.Bridge;
import com.norverex.core.model.bridge.BridgeType;

import java.util.Vector;

/**
 * Listen to and receive events from Bridge Controller.
 */
public interface BridgeListener {


    public void allBridgesRemoved();

    public void bridgeRemoved(long aBridgeID);
    public void bridgeToggled(Bridge aBridge, boolean aState);

    public void bridgeReceived(Bridge aBridge);

    /**
     * aType may be null if the reply's command id was unknown.
     */
    public void bridgeFieldsRecieved(BridgeType aType, Vector aFields);
}
