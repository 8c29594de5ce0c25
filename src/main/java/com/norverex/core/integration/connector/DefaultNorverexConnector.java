package com.norverex.core.integration.connector;

import com.norverex.core.Log;
import com.norverex.core.integration.jswitch.JSwitchConnection;
import com.norverex.core.integration.jswitch.interfaces.CompressionHandler;
import com.norverex.core.integration.jswitch.interfaces.ConnectionManager;
import com.norverex.core.integration.jswitch.interfaces.NorverexConnector;
import com.norverex.core.integration.jswitch.interfaces.Receiver;
import com.norverex.core.integration.jswitch.interfaces.SendReceiverFactory;
import com.norverex.core.integration.jswitch.interfaces.Sender;
import com.norverex.core.integration.jswitch.interfaces.SocketHandler;
import com.norverex.core.integration.jswitch.packet.Packet;
import com.norverex.core.integration.jswitch.packet.PacketFactory;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

/**
 * Provides a default implementation of the NorverexConnector interface
 */
public class DefaultNorverexConnector implements NorverexConnector, SendReceiverFactory.PacketListener
{
	protected static final String TAG = "DefaultNorverexConnector";
	
	private CompressionHandler mCompressionHandler;
	private ConnectionManager mConnectionManager;
    private String[] mHosts;
    private PacketFactory mPacketFactory;
    private int mPacketSequence;
    private String[] mPorts;
    
    protected Receiver mReceiver;
	protected Sender mSender;
	
    // Holds partially received chunked packets while they are reassembled
    private Hashtable mChunkedPackets = new Hashtable();

    // Index of the last server tried
	private int mLastConnectionIndex   = -1;

	private String mPrefHost = null;
	private String mPrefPort = null;
	
	public static class Server
	{
		public String host;
		public String port;
		public Server(String host, String port)
		{
			this.host  = host;
			this.port = port;
		}
	}
	
	protected final SocketHandler mServerConnector;
	protected JSwitchConnection   mJswitch;
	
	protected SendReceiverFactory mSendReceiverFactory;

	/**
	 * Allows the JSwitchConnection to be setup by the user and have
	 * any configuration they need prior to being used. 
	 * 
	 * @param aJSwitch - The JSwitchConnection instance
	 * @param aConnector - The socket handling implementation
	 * @param sendReceiverFactory - Creates the sender and receiver
	 */
	public DefaultNorverexConnector(JSwitchConnection aJSwitch, 
			                 		SocketHandler aConnector, 
			                 		SendReceiverFactory sendReceiverFactory)
	{
		mServerConnector   = aConnector;
		mJswitch        = aJSwitch;
		mSendReceiverFactory = sendReceiverFactory;
	}
	
	@Override
	public void setConnectionManager(ConnectionManager connectionManager)
	{
		mConnectionManager = connectionManager;
		
		// The sender is created only once, with the first connection manager. Later calls replace
		// mConnectionManager but not the one the sender already holds.
		if (mSender == null) {
		    mSender = mSendReceiverFactory.createSender(mServerConnector, mConnectionManager);
		}
	}
	
	public void startSendReceiver() 
	{
        Log.d(TAG, "startSendReceiver");
        
        // Start the receive and send threads
        
        if (mReceiver == null) {
            // The receiver is built on the first start, using the packet factory and connection
            // manager set at that moment, so both must be set before this call.
            mReceiver = mSendReceiverFactory.createReceiver(mServerConnector, 
                    mPacketFactory, mConnectionManager, this);
        }
        
        // mSender exists only after setConnectionManager has run, so that call must come first.
        mReceiver.start();
        mSender.start();
	}
	
	public void stopSendReceiver()
	{
		Log.d(TAG, "stopSendReceiver");
		
		// Like startSendReceiver, this relies on setConnectionManager having created mSender.
		mSender.stop();
		
		if (mReceiver != null) {
		    mReceiver.stop();
		}
	}

	@Override
    public void close(int reasonCode) throws IOException {
		
		mConnectionManager.stop(reasonCode);
	}

	/**
	 * Starts the connection manager, which sets up the connection to the
	 * configured server.
	 */
	@Override
	public void connect()
	{
	    mConnectionManager.start();
	}

	@Override
	public void deduct1fromPacketSequence() 
	{
        // Takes back one of the increments made in onPacketReceived.
        --mPacketSequence;
	}

	/**
	 * @return The PacketFactory used to create Packet instances.
	 */
	protected PacketFactory getPacketFactory()
	{
		return mPacketFactory;
	}

	@Override
    public int getPacketSequence() {
        return mPacketSequence;
    }

	@Override
	public boolean isConnected() {
		return mServerConnector.isConnected();
	}

	/**
	 * @return true if the support for decompression is enabled
	 */
	public boolean supportsDecompression()
	{
		return mCompressionHandler != null;
	}


	/**
	 * Handles a received packet, reassembling chunked packets before
	 * routing them.
	 */
	@Override
	public void onPacketReceived(Packet packet) 
	{
        // Commands are dispatched by the hash of their text, which is compared with the hashes of
        // the known command strings here and in routePacket.
        int packethash = packet.getCommand().hashCode();

        // Every received packet is counted before routing, chunks included, so the PS check in
        // routePacket compares against a count that already includes this packet.
        ++mPacketSequence;

        // A packet is treated as a chunk when it carries less content than its TOTAL-LENGTH
        // announces, or whenever it has a CORRELATION-ID header.
        int totalLength = (int)(packet.getHeaderInt("TOTAL-LENGTH"));
        boolean isChunkedPacket;
        if (totalLength > packet.getContentLength() || packet.hasHeader("CORRELATION-ID")) {
            isChunkedPacket = true;
        } else {
            isChunkedPacket = false;
        }


        // MESG and BRIDGE MESG packets are routed as they are, without reassembly
        
        boolean isMesgPacket = (packethash == "MESG".hashCode() || packethash == "BRIDGE MESG".hashCode());
       
        if ( isChunkedPacket && (!isMesgPacket) )	    
		{
            int mesgId = (int)(packet.getHeaderInt("MESG-ID"));
            int correlationId = (int)(packet.getHeaderInt("CORRELATION-ID"));
           
            // A CORRELATION-ID of -1 is taken as absent. Such a packet opens a new entry keyed by
            // its own MESG-ID, and later chunks whose CORRELATION-ID equals that MESG-ID have
            // their bodies appended to it.
            if (correlationId != -1)
            {
                appendChunkPacket(packet, correlationId);
            }
            else
            {
                mChunkedPackets.put(new Long(mesgId), packet);
            }
            
            // Only the LAST chunk completes a message, and its CORRELATION-ID selects the
            // accumulated packet. Earlier chunks are held without being routed.
            if (packet.hasHeader("LAST"))
            {
                Packet completePacket = (Packet)mChunkedPackets.remove(new Long(correlationId));
                
                if (completePacket != null)
                {
                	
                	int totalLengthComplete = (int)(completePacket.getHeaderInt("TOTAL-LENGTH"));
                    
                	// The assembled body must match the TOTAL-LENGTH of the first chunk. For
                	// example, 3000 announced and chunks of 1024, 1024 and 952 add up to 3000, so
                	// the packet is routed. A lost chunk leaves it unrouted.
                	if (totalLengthComplete != completePacket.getContentLength()) {

                		Log.e(TAG, "Reconstructed packet lengths do not match!");
                	}
                	else {
                		// Routing uses the command hash of the LAST chunk, not the hash of the
                		// assembled first chunk.
                		routePacket(completePacket, packethash);
                	}
                }
                else {
                	
                	Log.e(TAG, "Given LAST on packet that doesn't have any matching chunk packet.");
                }
            }
        }
        else {
        	
        	routePacket(packet, packethash);
        }
	}



    /**
     * Appends the body of p to the packet stored under correlationId and returns that packet, or
     * returns null when no first chunk was stored.
     */
    private Packet appendChunkPacket(Packet p, int correlationId)
    {
    	Packet incompletePacket = (Packet)mChunkedPackets.get(new Long(correlationId));

    	if (incompletePacket != null)
    	{
    		byte[] incomplete = incompletePacket.getBody().toByteArray();
    		byte[] append = p.getBody().toByteArray();

    		byte[] newData = new byte[incomplete.length + append.length];

    		System.arraycopy(incomplete, 0, newData, 0, incomplete.length);
    		System.arraycopy(append, 0, newData, incomplete.length, append.length);

    		incompletePacket.setBody(newData);

    		// The PS of the newest chunk replaces the stored one, so the sequence check in
    		// routePacket sees the value from the last chunk.
    		if (p.hasHeader("PS"))
    			incompletePacket.setHeader("PS", p.getHeaderLong("PS"));
    	}
    	else {
    		Log.e(TAG, "Incomplete packet with ID " + correlationId + " was not found!!!");
    		incompletePacket = null;
    	}

    	return incompletePacket;
    }

    private void routePacket(Packet packet, int packethash)
    {
    	// A mismatch is only logged, and the packet is still routed.
    	if (packet.hasHeader("PS") && packet.getHeaderLong("PS") != mPacketSequence) {
    		Log.w(TAG, "Packet sequence out of sync.");
    	}
    
        // Decompression runs only for COMPRESSION 1 and only when a handler has been set.
        // Otherwise the packet goes on as received.
        int compressionSetting = (int)(packet.getHeaderInt("COMPRESSION"));
        
        // Decompress the packet if it is compressed
        if (supportsDecompression() && compressionSetting == 1)
        {
            mCompressionHandler.decompress(packet);
        }

        boolean isPingPacket = false;
        
        // Ping packets have no handler here. They are only flagged so the connection manager can
        // tell them apart.
        if (packethash == "P".hashCode()) {
        	
            isPingPacket = true;
        }
        else if (packethash == "RESPONSE".hashCode()) {  // S: RESPONSE
        	
        	mJswitch.onResponse(packet);
        }
        else if (packethash == "AUTH".hashCode()) {  // S: AUTH
        	
        	mJswitch.onAuth(packet);
        }
        else if (packethash == "GHOSTED".hashCode()) {  // S: GHOSTED
        	
        	mJswitch.onGhosted(packet);
        }
        else if (packethash == "LOGON FAILED".hashCode()) {  // S: LOGON FAILED
        	
        	mJswitch.onLogonFailed(packet);
        }
        else if (packethash == "URL".hashCode()) {  // S: URL
        	
        	mJswitch.onURL(packet);
        }
        else if (packethash == "CONTACT DETAIL".hashCode()) {  // S: CONTACT DETAIL
        	
        	mJswitch.onContactDetail(packet);
        }
        else if (packethash == "SUB PROFILE".hashCode()) {  // S: SUB PROFILE
        	
        	mJswitch.onSubProfile(packet);
        }
        else if (packethash == "GROUP UPDATE".hashCode()) {  // S: GROUP UPDATE
        	
        	mJswitch.onGroupUpdate(packet);
        }
        else if (packethash == "GROUP ADMIN".hashCode()) {  // S: GROUP ADMIN
        	
        	mJswitch.onGroupAdmin(packet);
        }
        else if (packethash == "MESG".hashCode()) {  // S: MESG
        	
            mJswitch.onMesg(packet);
        }
        else if (packethash == "BRIDGE OFF".hashCode()) {  // S: BRIDGE OFF
        	
            mJswitch.onBridgeOff(packet);
        }
        else if (packethash == "BRIDGE ON".hashCode()) {  // S: BRIDGE ON
        	
            mJswitch.onBridgeOn(packet);
        }
        else if (packethash == "BRIDGE CONTACT".hashCode()) {  // S: BRIDGE CONTACT
        	
        	mJswitch.onBridgeContact(packet);
        }
        else if (packethash == "BRIDGE CONTACT ADD".hashCode()) {  // S: BRIDGE CONTACT ADD
        	
        	mJswitch.onBridgeContactAdd(packet);
        }
        else if (packethash == "BRIDGE MESG".hashCode()) {  // S: BRIDGE MESG
        	
            mJswitch.onBridgeMesg(packet);
        }
        else if (packethash == "BRIDGE REGISTER".hashCode()) {  // S: BRIDGE REGISTER
        	
            mJswitch.onBridgeRegister(packet);
        }
        else if (packethash == "BRIDGE CHAT CONTACT".hashCode()) {  // S: BRIDGE CHAT CONTACT
        	
        	mJswitch.onBridgeChatContact(packet);
        }
        else if (packethash == "ICON".hashCode()) {  // S: ICON
        	
        	mJswitch.onIcon(packet);
        }
        else if (packethash == "BALANCE QUERY RESULT".hashCode()) {  // S: BALANCE QUERY RESULT
            
            // Balance query results and balance change notices both go to the same handler.
            mJswitch.onCreditBalance(packet);
        }
        else if (packethash == "BALANCE CHANGED".hashCode()) {  // S: BALANCE CHANGED
            
            mJswitch.onCreditBalance(packet);
        }
        else if (packethash == "AVATAR".hashCode()) {  // S: AVATAR
            
        	mJswitch.onAvatar(packet);
        }
        else if (packethash == "SUB PROFILE QUERY RESULT".hashCode()) { // S: SUB PROFILE QUERY RESULT
        	
            mJswitch.onSubProfileQuery(packet);
        }
        else
        {
        	Log.w(TAG, "packetReceived - unsupported packet:" + packet.toString());
        }
        
			
		// Inform the connection manager about the received packets 
        mConnectionManager.onPacketReceived(packet, isPingPacket);
    }

    @Override
	public void resetPacketSequence() 
	{
		mPacketSequence = 0;
	}

	@Override
	public void send(Packet packet)
	{
		if (!mConnectionManager.isTryingToConnect()) {
			Log.w(TAG, "send failed - CM is not trying to connect:" + packet);
			return;
		}
		mSender.send(packet);
	}

	@Override
	public void sendFirst(Packet packet)
	{
		if (!mConnectionManager.isTryingToConnect()) {
			Log.w(TAG, "sendFirst failed - CM is not trying to connect:" + packet);
			return;
		}
		mSender.sendFirst(packet);
	}

	/**
	 * Sets the Handler class that will be used to decompress and compress packets
	 * 
	 * @param compHandler
	 *            The handler
	 */
	public void setCompressionHandler(CompressionHandler compHandler)
	{
		mCompressionHandler = compHandler;

		// If the Jswitch connection has already been set (and this method is
		// being called AFTER the jswitch connection has been set up) then we notify the 
		// norverex protocol class that compression is being used. 
		if (mJswitch != null && mCompressionHandler != null) {
			// The flag is set only when the JSwitchConnection already exists. Passing null does
			// not call setLogonFlag.
			mJswitch.setLogonFlag(1);
		}
	}

	/**
	 * @return the instance of the object being used to process the Norverex 
	 *         packet protocol
	 */
	public JSwitchConnection getJswitch()
	{
		return mJswitch;
	}

	@Override
	public void setJswitch(JSwitchConnection jswitch)
	{
	    mJswitch = jswitch;
	}

	@Override
	public void setPacketFactory(PacketFactory packetFactory)
	{
		mPacketFactory = packetFactory;
	}

	/**
	 * Allows the packet sequence value to be externally set
	 * such as when reconnecting
	 * 
	 * @param aValue
	 */
	@Override
	public void setPacketSequence(int aValue)
	{
		// Zero and negative values are ignored, so resetPacketSequence is the way to return to 0.
		if (aValue > 0) {
			this.mPacketSequence = aValue;
		}
	}

	/**
	 * Sets the server list to use. An array of "HOSTNAME:PORT".
	 * 
	 * @param serverAddress
	 */
	@Override
	public void setServerAddress(String[] serverAddress)
	{
		// A null or empty list is logged, and the previous host and port lists stay in place.
		if (serverAddress == null || serverAddress.length < 1) {
			Log.e("DefaultNorverexConnector", "serverAddress array empty!");
		} else {
			mHosts = new String[serverAddress.length];
			mPorts = new String[serverAddress.length];

			for (int i = 0; i < serverAddress.length; i++) {
				String addressEntry = serverAddress[i];
				int separatorIndex;
				// The entry is split at the first ':', so "host:443" gives host "host" and port
				// "443". The port is kept as a string.
				if (addressEntry != null && (separatorIndex = addressEntry.indexOf(':')) >= 0) {
					String host = addressEntry.substring(0, separatorIndex);
					String port = addressEntry.substring(separatorIndex + 1);
					mHosts[i] = host;
					mPorts[i] = port;

					Log.d("DefaultNorverexConnector", "Added host: " + host + ":" + port);
				} else {
					// For an entry without ':', that slot stays null in both arrays and can later
					// be returned as a null host and port.
					Log.e("DefaultNorverexConnector", "Invalid server list format. The supplied value is: " + addressEntry);
				}
			}
		}
	}

	/**
	 * Sets the preferred Server to use.
	 * @param aHostname the Hostname to use. If Null will use the value already in the preferred server.
	 * @param aPort the Port to use. If Null will use the value already in the preferred server.
	 */
	@Override
	public void setPreferredServer(String aHostname, String aPort) {
		
		// Each part is set independently, and a null argument keeps the earlier value.
		if (aHostname != null) {
			mPrefHost = aHostname;
		}
		
		if (aPort != null) {
			mPrefPort = aPort;
		}
	}

	@Override
	public String getPrefferedHost() {
		return mPrefHost;
	}

	@Override
	public void clearPreferredServer() {
		mPrefHost = null;
		mPrefPort = null;
	}

	/**
	 * Picks the server to connect to: the preferred server if set,
	 * otherwise the next one from the server list.
	 * 
	 * @return the target server
	 */
	public Server getTargetServer() 
	{
		String host;
		String port;

		// preferred server overrides other servers.
		if (mPrefHost != null && mPrefPort != null) {
			// The preferred server wins only when both its host and port are set. If only one part
			// is set, the server list is used.
			host = mPrefHost;
			port = mPrefPort;
		} else {
			int serverIndex = getNextServerIndex();
			// Guards against an index outside the current server list.
			if (serverIndex >= mHosts.length || serverIndex < 0) {
				throw new IndexOutOfBoundsException("Invalid serverIndex!");
			}
			host = mHosts[serverIndex];
			port = mPorts[serverIndex];
		}
		
		Server server = new Server(host, port);

		return server;
	}

	private int getNextServerIndex() {
		int serverIndex = 0;

		// The first pick starts at a random index seeded with the current time. After that, picks
		// go round-robin.
		if (mLastConnectionIndex == -1) {
			Random rand = new Random(System.currentTimeMillis());
			mLastConnectionIndex = rand.nextInt(mHosts.length);
		} else {
			mLastConnectionIndex++;
		}

		// The index wraps after the last server. With 3 servers and a random start of 1, picks run
		// 1, 2, 0, 1.
		if (mLastConnectionIndex >= mHosts.length) {
			mLastConnectionIndex = 0;
		}

		serverIndex = mLastConnectionIndex;
		return serverIndex;
	}

    public final SocketHandler getConnector() {
        return mServerConnector;
    }
}
