package com.norverex.core.integration;

import com.norverex.core.model.bridge.Bridge;

import java.util.Hashtable;
import java.util.Vector;

public  interface BridgeIntegrationListener {

	/**
	 * This method is used to notify a client library user that we have bridge list
	 */
	public abstract void listOfSupportedBridgesReceived (Hashtable links);
	
	/**
	 * This method is used to notify a client library user that we received facebookKey
	 */
	public abstract void facebookKeyReceived (String key);
	
	
	/**
	 * This method is used to notify a client library user that we received bridge information
	 * @param bridge Bridge object containing parsed bridge information
	 */
	public abstract void bridgeReceived(Bridge bridge);

	
	/**
	 * This method is used to notify a client library user that bridge is turned on successfully
	 * @param bridgeNamespace namespace object as packet had returned it
	 */
	public abstract void bridgeOn(long bridgeNamespace);
	
	/**
	 * This method is used to notify a client library user that bridge is turned off successfully
	 * @param bridgeNamespace namespace object as packet had returned it
	 * @param name namespace name as packet had returned it
	 */
	public abstract void bridgeOff(long bridgeNamespace, String name);

	/**
	 * This metod is invoked when server has returned bridge specific fields.
	 * @param bridgeNamespace namespace objerct as packet had returned it
	 * @param params fields as packet returned
	 */
	public abstract void bridgeFieldsReceived (long bridgeNamespace, Vector params);
	
	/**
	 * This metod is invoked when server has returned contact fields.
	 * @param bridgeNamespace namespace objerct as packet had returned it
	 */	
	public abstract void bridgeContactsReceived (long bridgeNamespace);
	
	
	/**
	 * This metod is invoked when server has returned contact appropriate information.
	 * @param bridgeNamespace namespace objerct as packet had returned it
	 */	
	public abstract void bridgeExtendedInformationRecieved (long bridgeNamespace, String Name, String data, int request);

	/**
	 * This metod is invoked when server has removed bridge.
	 * @param bridgeNamespace bridge namespace
	 */
	public abstract void bridgeRemoved (long bridgeNamespace);
	
}
