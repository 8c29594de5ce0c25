package com.melmelia.norverex.main;

import com.melmelia.norverex.controller.BridgeController;
import com.melmelia.norverex.controller.ContactListController;
import com.melmelia.norverex.controller.DiscoveryController;
import com.melmelia.norverex.controller.GroupController;
import com.melmelia.norverex.controller.MessageController;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.controller.NorverexControllers;
import com.melmelia.norverex.debug.Debug;
import com.melmelia.norverex.integration.connector.DefaultConnectionManager;
import com.melmelia.norverex.integration.connector.DefaultNorverexConnector;
import com.melmelia.norverex.integration.connector.DuplexSendReceiverFactory;
import com.melmelia.norverex.integration.connector.SimplexSendReceiverFactory;
import com.melmelia.norverex.integration.jswitch.JSwitchConnection;
import com.melmelia.norverex.integration.jswitch.interfaces.NorverexConnector;
import com.melmelia.norverex.integration.jswitch.interfaces.SendReceiverFactory;
import com.melmelia.norverex.integration.jswitch.interfaces.SocketHandler;
import com.melmelia.norverex.integration.jswitch.packet.PacketDataFactory;
import com.melmelia.norverex.integration.jswitch.packet.PacketFactory;
import com.melmelia.norverex.location.Locator;
import com.melmelia.norverex.model.bridge.BridgeCollection;
import com.melmelia.norverex.model.bridge.BridgeTypeCollection;
import com.melmelia.norverex.model.bridge.DefaultBridgeCollection;
import com.melmelia.norverex.model.bridge.DefaultBridgeTypeCollection;
import com.melmelia.norverex.model.contact.ContactCollection;
import com.melmelia.norverex.model.contact.DefaultContactCollection;
import com.melmelia.norverex.model.group.DefaultGroupCollection;
import com.melmelia.norverex.model.group.DefaultGroupContactsCollection;
import com.melmelia.norverex.model.message.DefaultMessageCollectionFacade;
import com.melmelia.norverex.model.message.MessageCollectionFacade;
import com.melmelia.norverex.security.DefaultSecurityManager;
import com.melmelia.norverex.util.MemoryMonitor;

public abstract class NorverexBootManager{
	
	/**
	 * Null until bootNorverex runs.
	 */
	protected JSwitchConnection jswitch = null;
	private boolean hasInit = false;
	private NorverexConnector connector;
	
	protected NorverexBootManager() {
	}
	
	/**
	 * Wires the connection, controllers and collections only on the first call. Later calls just
	 * send the first bc update and return. hasInit is set before the work starts, so a failure
	 * partway through is never retried.
	 */
	protected void bootNorverex(BootController bc, SocketHandler socketHandler, String appVersion, boolean simplex, boolean multimedia, boolean adverts) throws Exception{
		
		// bc is optional, and every update call is skipped when it is null.
		if(bc != null){ bc.update(3);}
		
		if (!this.hasInit) {
			
			this.hasInit = true;
			final com.melmelia.norverex.security.SecurityManager sm = new DefaultSecurityManager();
			
			this.jswitch = new JSwitchConnection(appVersion);
			this.jswitch.setSecurityManager(sm);
			if (adverts)
			{
				this.jswitch.setLogonFlag(0x400);
			}
			
			if(!multimedia)
			{
				jswitch.setLogonFlag(0x20);
			}
			
			if(bc != null){ 
				bc.update(4);
				bc.update(5);
				bc.update(6);
			}
			final PacketFactory packetFactory = new PacketDataFactory();
			
			if(bc != null){ 
				bc.update(7);
				bc.update(8);

				bc.update(9);
				bc.update(10);
			}
			
			final BridgeController bridgeController = BridgeController.getInstance();
			final BridgeCollection bridgeCollection = new DefaultBridgeCollection();
			final BridgeTypeCollection bridgeTypeCollection = new DefaultBridgeTypeCollection();
			bridgeController.setBridgeCollection(bridgeCollection, bridgeTypeCollection );
			final ContactCollection contactCollection = new DefaultContactCollection(bridgeCollection);
			final MessageCollectionFacade messageCollectionFacade = new DefaultMessageCollectionFacade();
			final MessageController mesgController = NorverexControllers.getMessageController();
			final MyAccountController accountController = NorverexControllers.getMyAccountController();
			final ContactListController contactController = NorverexControllers.getContactListController();
			final GroupController groupController = NorverexControllers.getGroupController();
			final DiscoveryController discoveryController = DiscoveryController.getInstance();
			
			final DefaultNorverexConnector norverexConnection;
			final SendReceiverFactory sendReceiverFactory;
			final String host = (Debug.connectToDebugServer ? "debug.server.example" : "live.server.example");
			final String port ="38535";
			
			// simplex picks the send/receive factory the connector uses for the socket.
			if(simplex)
				sendReceiverFactory = new SimplexSendReceiverFactory();
			else
				sendReceiverFactory = new DuplexSendReceiverFactory();
			
				norverexConnection = new DefaultNorverexConnector(this.jswitch,socketHandler,sendReceiverFactory);
				connector=norverexConnection;
				// The connection manager is handed the connector it serves, so the connector has
				// to be built first.
				norverexConnection.setConnectionManager(new DefaultConnectionManager(socketHandler, norverexConnection));
				norverexConnection.setPacketFactory(packetFactory);
				// A single entry of the form host:38535. setServerAddress can replace it later on
				// non-debug builds.
				norverexConnection.setServerAddress(new String[] { host + ":" + port });
				
				this.jswitch.setContactProvider(contactCollection);
				this.jswitch.setGroupProvider(groupController);
				this.jswitch.setBridgeProvider(bridgeController);
				this.jswitch.setControllers(groupController);
				
				this.jswitch.setConnector(norverexConnection);		
				this.jswitch.setPacketFactory(packetFactory);
			
			mesgController.setJswitch(this.jswitch);
			bridgeController.setJswitch(this.jswitch);
			contactController.setJswitch(this.jswitch);
			accountController.setJswitch(this.jswitch);
			NorverexControllers.getHttpProxyController().setJswitch(this.jswitch);
			discoveryController.setJswitch(this.jswitch);
	
			mesgController.setMessageStore(messageCollectionFacade);
			
			groupController.setJswitch(this.jswitch);
			contactController.setContactCollection(contactCollection);
			groupController.setGroupCollections(new DefaultGroupCollection(), new DefaultGroupContactsCollection());	
			NorverexControllers.getNewAccountController().setSecurityManager(sm);
			
			MemoryMonitor.getInstance().addMemoryListener(contactController);
								
			// Controllers are cross-linked only after each has received its jswitch and
			// collections.
			bridgeController.setControllers(contactController);
			contactController.setControllers(accountController, groupController);
			mesgController.setControllers(groupController, contactController, accountController);
			accountController.setControllers(contactController);
			groupController.setControllers(contactController, accountController);
			
		}
	}
	/**
	 * Hands over whatever jswitch is current. Before bootNorverex that is null, and the locator's
	 * submitLocation then sends nothing. A null locator is ignored.
	 */
	public void setLocator(Locator locator){
		if(locator != null){
			locator.setJswitch(jswitch);
			NorverexControllers.getMyAccountController().setLocator(locator);
		}
	}
	/**
	 * Ignored when connecting to the debug server. connector is only set by bootNorverex, so an
	 * earlier call throws NullPointerException.
	 */
	protected void setServerAddress(String[] newAddress){
		if(!Debug.connectToDebugServer)
			connector.setServerAddress(newAddress);
		
	}
	/**
	 * Needs bootNorverex to have run first, because jswitch is null until then.
	 */
	protected void setPhoneDetails(String appType, String version, String appVersion, String operator, String XPaxId)
	{
		this.jswitch.setAppType(appType);
		this.jswitch.setVersionData(version);
		this.jswitch.setAppIdentifier(appVersion);
		this.jswitch.setOperator(operator);
		NorverexControllers.getMyAccountController().setXpaxUserId(XPaxId);
	}
	public abstract void bootFrontEnd();
	public abstract void onApplicationStarted();
	public abstract void bootBusinessLogic();
	public abstract void onApplicationPaused();
	
		
}
