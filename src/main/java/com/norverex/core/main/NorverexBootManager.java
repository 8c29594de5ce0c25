/*
 * Wires up the client at start. bootNorverex builds one JSwitchConnection with a security manager
 * and packet factory, and attaches a connector bound to the chosen server address. It then hands
 * that same connection to the message, bridge, contact, account, group, HTTP proxy and discovery
 * controllers and cross-links them. setServerAddress and setPhoneDetails need that boot to have
 * run first. setLocator called earlier passes a null jswitch. Concrete subclasses supply the
 * front-end and lifecycle hooks.
 */
package com.norverex.core.main;

import com.norverex.core.controller.BridgeController;
import com.norverex.core.controller.ContactListController;
import com.norverex.core.controller.DiscoveryController;
import com.norverex.core.controller.GroupController;
import com.norverex.core.controller.MessageController;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.controller.NorverexControllers;
import com.norverex.core.debug.Debug;
import com.norverex.core.integration.connector.DefaultConnectionManager;
import com.norverex.core.integration.connector.DefaultNorverexConnector;
import com.norverex.core.integration.connector.DuplexSendReceiverFactory;
import com.norverex.core.integration.connector.SimplexSendReceiverFactory;
import com.norverex.core.integration.jswitch.JSwitchConnection;
import com.norverex.core.integration.jswitch.interfaces.NorverexConnector;
import com.norverex.core.integration.jswitch.interfaces.SendReceiverFactory;
import com.norverex.core.integration.jswitch.interfaces.SocketHandler;
import com.norverex.core.integration.jswitch.packet.PacketDataFactory;
import com.norverex.core.integration.jswitch.packet.PacketFactory;
import com.norverex.core.location.Locator;
import com.norverex.core.model.bridge.BridgeCollection;
import com.norverex.core.model.bridge.BridgeTypeCollection;
import com.norverex.core.model.bridge.DefaultBridgeCollection;
import com.norverex.core.model.bridge.DefaultBridgeTypeCollection;
import com.norverex.core.model.contact.ContactCollection;
import com.norverex.core.model.contact.DefaultContactCollection;
import com.norverex.core.model.group.DefaultGroupCollection;
import com.norverex.core.model.group.DefaultGroupContactsCollection;
import com.norverex.core.model.message.DefaultMessageCollectionFacade;
import com.norverex.core.model.message.MessageCollectionFacade;
import com.norverex.core.security.DefaultSecurityManager;
import com.norverex.core.util.MemoryMonitor;

public abstract class NorverexBootManager{
	
	/**
	 * Null until bootNorverex runs.
	 */
	protected JSwitchConnection jswitch = null;
	/**
	 * Guards the one-time setup. Once it is true, later bootNorverex calls only report step 3 to
	 * bc.
	 */
	private boolean hasInit = false;
	private NorverexConnector connector;
	
	protected NorverexBootManager() {
	}
	
	/**
	 * Reports progress values 3 through 10 to bc in rising order and skips every report when bc is
	 * null.
	 */
	protected void bootNorverex(BootController bc, SocketHandler socketHandler, String appVersion, boolean simplex, boolean multimedia, boolean adverts) throws Exception{
		
		if(bc != null){ bc.update(3);}
		
		if (!this.hasInit) {
			
			// Set before any setup work, so if a later step throws, a retry skips the whole block.
			this.hasInit = true;
			// This same security manager goes to jswitch here and to the new-account controller
			// further down.
			final com.norverex.core.security.SecurityManager sm = new DefaultSecurityManager();
			
			this.jswitch = new JSwitchConnection(appVersion);
			this.jswitch.setSecurityManager(sm);
			// adverts and multimedia are checked independently: with adverts true and multimedia
			// false, setLogonFlag is called with 0x400 and then with 0x20.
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
			// One packet factory instance is shared by the connector and by jswitch.
			final PacketFactory packetFactory = new PacketDataFactory();
			
			if(bc != null){ 
				bc.update(7);
				bc.update(8);

				bc.update(9);
				bc.update(10);
			}
			
			// The bridge collection is built before the contact collection, which takes it as a
			// constructor argument.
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
			// Chosen once at boot from Debug.connectToDebugServer. With the flag false, the
			// address becomes "live.server.example:38535".
			final String host = (Debug.connectToDebugServer ? "debug.server.example" : "live.server.example");
			final String port ="38535";
			
			// true selects SimplexSendReceiverFactory and false selects DuplexSendReceiverFactory.
			// The choice then holds for this connector.
			if(simplex)
				sendReceiverFactory = new SimplexSendReceiverFactory();
			else
				sendReceiverFactory = new DuplexSendReceiverFactory();
			
				norverexConnection = new DefaultNorverexConnector(this.jswitch,socketHandler,sendReceiverFactory);
				// Kept in a field so setServerAddress can replace the address later.
				connector=norverexConnection;
				// The connection manager receives both the socket handler and the connector it
				// serves.
				norverexConnection.setConnectionManager(new DefaultConnectionManager(socketHandler, norverexConnection));
				norverexConnection.setPacketFactory(packetFactory);
				norverexConnection.setServerAddress(new String[] { host + ":" + port });
				
				// jswitch takes the contact collection and the group and bridge controllers as
				// providers, then its connector and packet factory.
				this.jswitch.setContactProvider(contactCollection);
				this.jswitch.setGroupProvider(groupController);
				this.jswitch.setBridgeProvider(bridgeController);
				this.jswitch.setControllers(groupController);
				
				this.jswitch.setConnector(norverexConnection);		
				this.jswitch.setPacketFactory(packetFactory);
			
			// Every controller wired here receives the same jswitch instance.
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
			
			// Registers the contact controller with the shared memory monitor singleton.
			MemoryMonitor.getInstance().addMemoryListener(contactController);
								
			// Cross-links run last, after each controller already holds jswitch and its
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
		// The XPax id goes to the account controller rather than to jswitch.
		NorverexControllers.getMyAccountController().setXpaxUserId(XPaxId);
	}
	/**
	 * Abstract lifecycle hooks that each concrete boot manager must implement.
	 */
	public abstract void bootFrontEnd();
	public abstract void onApplicationStarted();
	public abstract void bootBusinessLogic();
	public abstract void onApplicationPaused();
	
		
}
