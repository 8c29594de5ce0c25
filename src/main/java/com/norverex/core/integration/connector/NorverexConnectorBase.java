/*
 * Keeps one connection to a server alive and moves packets between that server and a
 * JSwitchConnection, leaving the reading and writing threads to subclasses. A state value guarded
 * by mLock (offline, desired, lost, online) drives a ConnectionThread that connects, starts the
 * subclass threads and, on loss, cleans up and reconnects. Failed attempts are retried through a
 * five-second delay timer and given up after four in a row, and a 25-second watchdog bounds each
 * attempt. Outgoing packets wait in a queue that the sender thread drains through next(), and
 * packetReceived dispatches incoming packets to the JSwitchConnection by command. A ping thread
 * sends keep-alives and reports the connection lost after a long silence.
 */
package com.norverex.core.integration.connector;

import com.norverex.core.Log;
import com.norverex.core.integration.jswitch.JSwitchConnection;
import com.norverex.core.integration.jswitch.interfaces.CompressionHandler;
import com.norverex.core.integration.jswitch.interfaces.NorverexConnector;
import com.norverex.core.integration.jswitch.interfaces.SocketHandler;
import com.norverex.core.integration.jswitch.packet.Packet;
import com.norverex.core.integration.jswitch.packet.PacketFactory;
import com.norverex.core.util.DirectAccessByteArrayOutputStream;
import com.norverex.core.util.PThread;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

abstract class NorverexConnectorBase implements NorverexConnector {
	private static final String TAG = "NorverexBaseConnector";
	private static final int MAX_NUMBER_OF_UNACKED_PACKETS = 50;
	/**
	 * Static, so every connector instance shares one count; packetReceived increments it and uses
	 * it to pace pings.
	 */
	private static int mPacketSequence;

    protected static final String UTF8_ERROR = "UTF8ERROR";
	
    /**
     * Passed to Timer.schedule, which reads it as milliseconds, so failed attempts are retried
     * five seconds later.
     */
    private static final long FAILED_RECONNECTION_PERIOS_US   = 5*1000L; //5 seconds
    /**
     * Passed to Object.wait, which reads it as milliseconds, so the connection thread waits ten
     * seconds after a loss before reconnecting.
     */
    private static final long LOST_CONNECTION_DELAY_US = 10 * 1000L;
    private static final int MAX_CONNECTION_ATTEMPTS = 4;
	private static final long SERVER_CONNECT_TIMEOUT_MS = 25 * 1000L;

	protected static final char CHAR_NEWLINE = '\n';
	protected static final char CHAR_COLON   = ':';
	protected static final char CHAR_CARRIAGE_RETURN = '\r';
	
	/**
	 * Static, so all connector instances share one send queue; every access is synchronized on the
	 * vector itself.
	 */
	private static final Vector outQueue = new Vector();
    
    private long mlastPacketMillis;
    private long mLastPingMillis;

	
    private CompressionHandler mCompressionHandler;
    
    private PacketFactory packetFactory;
    protected final SocketHandler mServerConnector;
    private String[] mHosts;
    private String[] mPorts;
    protected PThread mReceivingThread;
    protected PThread mSenderThread;
    
    protected JSwitchConnection mJswitch;
    Timer mRDTimer;

    /**
     * Counts consecutive failed attempts; connect() and a successful connection reset it to zero.
     */
    private int   mConnectionAttempt = 0;
    

    /** Indicates the current connection state of the connector. */
    private int mCurrentState = STATE_CONNECTION_OFFLINE;
    
    private PThread mConnectionThread;
    private PThread mPingThread;
    
    /**
     * The ConnectionThread acts on LOST and DESIRED; OFFLINE and ONLINE leave it parked in wait().
     */
    protected static final int STATE_CONNECTION_OFFLINE = 0;
	protected static final int STATE_CONNECTION_DESIRED = 1;
	protected static final int STATE_CONNECTION_LOST 	  = 2;
	protected static final int STATE_CONNECTION_ONLINE  = 3;
	
    /**
     * Stays -1 until getNextServerIndex picks a random starting server, then advances round-robin.
     */
    private int mLastConnectionIndex = -1;
    private Object mLock = new Object();
    
    /**
     * Set after a successful connect and preferred over the host list; cleared after each failed
     * attempt so the next try rotates to another server.
     */
    private String mPrefHost = null;
    private String mPrefPort = null;
    
    protected static String parseStream(DirectAccessByteArrayOutputStream aDataStream){
		// getCount limits the string to the bytes actually written, and the platform default
		// charset decodes them.
		String returnStringToSend = new String(aDataStream.toByteArray(), 0, aDataStream.getCount());
		
		return returnStringToSend;
    }
    
    /**
     * Parses the supplied stream extracting a string with the
     * given encoding. Falls back to the default encoding if the
     * given one can not be used.
     */
    
    protected static String parseStream(DirectAccessByteArrayOutputStream aDataStream, String anEncoding){
    	
    	String returnStringToSend = null;
    	
    	// Any exception, including an unknown encoding name, falls back to the platform default
    	// charset.
    	try {
			returnStringToSend = new String(aDataStream.toByteArray(), 0, aDataStream.getCount(), anEncoding);
		} catch (Exception e) {
			returnStringToSend = new String(aDataStream.toByteArray(), 0, aDataStream.getCount());
		}
		
		return returnStringToSend;
    }
    
    
    protected NorverexConnectorBase(SocketHandler aConnector){
    	if(aConnector == null)
    		throw new IllegalArgumentException("Argument aConnector can not be null");
    	
    	mServerConnector = aConnector;
    }
    
    protected void clearOutQueue(){
        synchronized (outQueue) {
        	outQueue.removeAllElements();
		}
    }
    
    /**
     * Closes the connection and frees up all the resources.
     * After calling this method, the state kept in the instance is reset to the default
     * thus calling {@see connect} instance method is necessary.
     */
    @Override
    public void close() throws IOException {

    	// The state is set offline first, so a delay timer or ConnectionThread that runs during
    	// shutdown sees offline and does not reconnect.
    	setState(STATE_CONNECTION_OFFLINE);
    	stopDelayTimer();
    	// Interrupting the connection thread also runs its clean(), which stops the sender,
    	// receiver and ping threads and closes the socket.
    	stopConnectionThread(); 
	}
    
    
    /**
     * Initiates the connection process.
     */
	@Override
	public void connect(){
		final int state = getOnlineState();
		// Only an offline connector starts; while desired, lost or online the call does nothing,
		// so repeated calls never start a second attempt.
		if(state == STATE_CONNECTION_OFFLINE){
			setState(STATE_CONNECTION_DESIRED);
            mConnectionAttempt = 0;
            // Packets queued in an earlier session are dropped before the new connection starts.
            clearOutQueue();
            startConnectionThread();
			
		}
		
	}
	
	@Override
	public void deduct1fromPacketSequence() {
		mPacketSequence --;
		
	}
	
	protected long getLastPacketMillis() { return mlastPacketMillis;}
	protected long getLastPingMillis() {return mLastPingMillis;}
	
	
	protected int getOnlineState(){
		synchronized (mLock) {
			return mCurrentState;
		}
	}
	
	/**
	 * Returns the packet factory injected into this connector, or null if none was set.
	 */
	protected PacketFactory getPacketFactory() {
		return packetFactory;
	}

	@Override
	public int getPacketSequence() {
		return mPacketSequence;
	}

	public Thread getReceivingThread() {
		return mReceivingThread;
	}
	
	/**
	 * The result of this method call does not imply the state of the connection
	 * and thus the connection state may differ from the result returned by this method.
	 * Whether the reality of the connection state is different from method result is 
	 * determined by the underlying connection implementation.
	 * @see com.norverex.core.integration.jswitch.interfaces.NorverexConnector#isConnected()
	 */

	@Override
	public boolean isConnected() {
		return mServerConnector.isConnected();
	}
	
	protected boolean isOutQueueEmpty(){
		

		synchronized(outQueue){
			return outQueue.size() == 0;
		}
        
	}
	
	private boolean isTryingToConnect(){
		final int state = getOnlineState();
		// True only for DESIRED and ONLINE; send and sendFirst drop packets in any other state.
		return ( state != STATE_CONNECTION_OFFLINE && state != STATE_CONNECTION_LOST); 
	}
	
	
	protected Packet next() {
		
		synchronized (outQueue) {
			Packet packet = null;
						
			// Removes and returns the head, so packets leave in queue order, and returns null when
			// the queue is empty.
			if(outQueue.size() > 0){
				packet = (Packet) outQueue.firstElement();
				outQueue.removeElement(packet);
			}
			
			return packet;
		}
	}


	protected void notifyThread(Thread aThread){
		
		// The monitor must be held to call notify; the connection, sender and ping threads wait on
		// their own object, so this wakes them.
		if(aThread != null && aThread.isAlive()){
		
			synchronized (aThread) {
				
				aThread.notify();
			}
		}
	}
	
	/**
	 * Called when an attempt to connect to the server fails. Gives up after
	 * a number of attempts, otherwise schedules a reconnection.
	 */
	protected void onConnectionFailed() {
		
       stopDelayTimer();
       clearPreferredServer();
       // Example: attempts one to three schedule a retry five seconds later, and the fourth
       // reaches the limit of 4 and stops.
       mConnectionAttempt++;

       // mConnectionAttempt is reset in connect() and on a successful connection. The 4th
       // consecutive failure gives up, going offline
       // and reporting the timeout.
       if(mConnectionAttempt >= MAX_CONNECTION_ATTEMPTS){
    	   Log.d(TAG, "onConnectionFailed: Failed to connect to the server.");
    	   // Offline first, so a delay timer already running will not start another attempt.
    	   setState(STATE_CONNECTION_OFFLINE);
	       try{
	       	mJswitch.onServerConnectionTimedOut();
	       }catch (OutOfMemoryError e) {
	       	throw e;
		} catch (Throwable t) {
	       	Log.e(TAG, "onConnectionFailed() error", t);
		}

       }else {
    	   final int state = getOnlineState();
    	   // A close() that happened meanwhile leaves the state offline, and then no retry is
    	   // scheduled.
    	   if(state != STATE_CONNECTION_OFFLINE){
    		   startDelayTimer();
    	   }
	} 	
	}
	
	
	/**
	 * Marks the connection as lost and wakes up the connection thread.
	 */
	protected void onConnectionLost(){
		final int state = getOnlineState();
	
		// Only a desired or online connection is marked lost, so a repeated loss report does
		// nothing.
		if(state != STATE_CONNECTION_OFFLINE && state != STATE_CONNECTION_LOST){

			setState(STATE_CONNECTION_LOST);
			clearOutQueue();
			// The connection thread parks in wait() while online; this wakes it so it reads the
			// lost state and reconnects.
			notifyThread(mConnectionThread);
			
		}
	}
	
	
	
	
    
	
	public boolean supportsDecompression(){
		return mCompressionHandler != null;
	}
    
	protected void packetReceived(Packet packet){
		// The sequence counts every received packet; every 50th one, for example the 50th and the
		// 100th, triggers a ping.
		mPacketSequence++;
		
		setLastPacketMillis(System.currentTimeMillis());
		
		if(mPacketSequence % MAX_NUMBER_OF_UNACKED_PACKETS == 0){

			mJswitch.sendPing(30);
			
		}
		
		
		// Decompression runs before dispatch, so the handlers receive the decompressed packet; it
		// needs a handler and a COMPRESSION header equal to 1.
		int compressionSetting = packet.getHeaderInt("COMPRESSION");
		
		if(supportsDecompression() && compressionSetting == 1){
			
			mCompressionHandler.decompress(packet);
		}
		
		// The command is matched by comparing its hashCode with each literal's hashCode; commands
		// matching none of them are only logged.
		int packethash = packet.getCommand().hashCode();
		
		if(packethash == "P".hashCode()){
	    	mJswitch.onP(packet);
        }else if(packethash == "RESPONSE".hashCode()){
            mJswitch.onResponse(packet);
        } else if (packethash == "AUTH"
				.hashCode()) {
			mJswitch.onAuth(packet);
		} else if (packethash == "GHOSTED"
				.hashCode()) {
			mJswitch.onGhosted(packet);
		}  else if (packethash == "LOGON FAILED".hashCode()) {
			mJswitch.onLogonFailed(packet);
		} else if(packethash == "URL".hashCode()){
			mJswitch.onURL(packet);
        } else if(packethash == "CONTACT DETAIL".hashCode()){
        	mJswitch.onContactDetail(packet);
        } else if(packethash == "SUB PROFILE".hashCode()){
        	mJswitch.onSubProfile(packet);
        } else if(packethash == "GROUP UPDATE".hashCode()){
        	mJswitch.onGroupUpdate(packet);
        } else if(packethash == "GROUP ADMIN".hashCode()){
        	mJswitch.onGroupAdmin(packet);
        } else if(packethash == "MESG".hashCode()) {
        	mJswitch.onMesg(packet);
        } else if(packethash == "BRIDGE OFF".hashCode()) {
            mJswitch.onBridgeOff(packet);
        } else if(packethash == "BRIDGE ON".hashCode()) {
        	mJswitch.onBridgeOn(packet);
        } else if(packethash == "BRIDGE CONTACT".hashCode()) {
        	mJswitch.onBridgeContact(packet);
        } else if(packethash == "BRIDGE CONTACT ADD".hashCode()) {
			mJswitch.onBridgeContactAdd(packet);
        } else if(packethash == "BRIDGE MESG".hashCode()) {
        	mJswitch.onBridgeMesg(packet);
        } else if(packethash == "BRIDGE REGISTER".hashCode()) {
        	mJswitch.onBridgeRegister(packet);
        } else if(packethash == "BRIDGE CHAT CONTACT".hashCode()) {
        	mJswitch.onBridgeChatContact(packet);
        } else if(packethash == "ICON".hashCode()) {
        	mJswitch.onIcon(packet);
        } else if(packethash == "BALANCE QUERY RESULT".hashCode()) {
			mJswitch.onCreditBalance(packet);
        }else if(packethash == "BALANCE CHANGED".hashCode()) {
        	mJswitch.onCreditBalance(packet);
        } else if(packethash == "SUB PROFILE QUERY RESULT".hashCode()) {
        	mJswitch.onSubProfileQuery(packet);
        }
		else{
            Log.e(TAG, "packetReceived - unsupported packet:"+packet.toString());
		}
	}
	
	@Override
	public void resetPacketSequence() {
		mPacketSequence = 0;
	}
    
    
	/**
	 * Appends the supplied packet to the end of the send queue.
	 */
	@Override
	public void send(Packet packet){
		
		// While offline or lost the packet is dropped instead of queued.
		if(isTryingToConnect()){
			synchronized (outQueue) {
				outQueue.addElement(packet);
			}
			
			notifyThread(mSenderThread);
		}
	}
	
	/**
	 * Inserts the packet in front of the queue.
	 */
	@Override
    public void sendFirst(Packet packet){
		
		if(isTryingToConnect()){

	    	synchronized (outQueue) {
	    		// Index 0 puts the packet ahead of everything already queued, so the sender thread
	    		// takes it next.
	    		outQueue.insertElementAt(packet, 0);
			}
	    	
	    	notifyThread(mSenderThread);

		}
    }

    public void setCompressionHandler(CompressionHandler compHandler) {
    	mCompressionHandler = compHandler;
        
        // The logon flag is set only when the jswitch is already present, so setJswitch must be
        // called before this for the flag to be set.
        if(mJswitch!=null && mCompressionHandler!=null) {
        	mJswitch.setLogonFlag(1);
        }
    }

    @Override
    public void setJswitch(JSwitchConnection jswitch) {
        mJswitch = jswitch;
    }

	protected void setLastPacketMillis(long lastPacketMillis) {mlastPacketMillis = lastPacketMillis;}
	@Override
	public void setLastPingTimeStamp(long lastPingTimeStamp) {mLastPingMillis = lastPingTimeStamp;}
	
	/**
	 * Injects the packet factory that this connector will use to parse strings into packet objects
	 * representation and vice versa. Usually 
	 * the packet factory must not be null for the connector to properly operate.
	 * @param packetFactory
	 */
	
	@Override
	public void setPacketFactory(PacketFactory packetFactory) {
		this.packetFactory = packetFactory;
	}


	
	@Override
	public void setPacketSequence(int aValue) {
		// Zero and negative values are ignored; resetPacketSequence sets zero.
		if(aValue > 0)
			mPacketSequence = aValue;
	}

	@Override
    public void setServerAddress(String[] serverAddress) {
       
		// A null or empty array leaves the previous host and port lists unchanged.
		if(serverAddress != null && serverAddress.length > 0){
			
			
			mHosts = new String[serverAddress.length];
			mPorts = new String[serverAddress.length];

	        for (int i = 0; i < serverAddress.length; i++) {
	        	
	        	final String hostAndPort = serverAddress[i];
	        	
	        	final int separatorPosition;
	        	
	        	// Each entry is split at its first colon, so "a:1" yields host "a" and port "1";
	        	// an entry without a colon leaves null at that index.
	        	if(hostAndPort != null && (separatorPosition = hostAndPort.indexOf(CHAR_COLON)) >= 0){
	        		String host = hostAndPort.substring(0, separatorPosition);
	        		String port = hostAndPort.substring((separatorPosition + 1));
	        		
					mHosts[i] = host;
					mPorts[i] = port;
					Log.d(TAG, "Added host: "+host+":" + port);
	        	}else Log.e(TAG, "Invalid server list format. The supplied value is: " + hostAndPort);
	        }
	        
		} else Log.e(TAG, "serverAddress array empty!");
	}

	@Override
	public void setPreferredServer(String aHostname, String aPort) {
		// A null argument keeps the current preferred value, so each part can be set on its own.
		if(aHostname != null)
			mPrefHost = aHostname;
		
		if(aPort != null)
			mPrefPort = aPort;
		
	}
	
	private void clearPreferredServer(){
		mPrefHost = null;
		mPrefPort = null;
	}
	
	/**
	 * @param state the state to set
	 */
	protected void setState(int state) {
		synchronized (mLock) {
			mCurrentState = state;
		}
	}

	protected abstract void startReceivingThread();
	protected abstract void startSendingThread();
	
	
	private void startConnectionThread() {
		// A live connection thread is kept, so at most one runs at a time; a dead one is replaced.
		PThread tmpThread = mConnectionThread;
		if(tmpThread != null){
			synchronized (tmpThread) {
				if(tmpThread.isAlive())
					return;
				else 
					mConnectionThread = null;
			}
		}
		
		tmpThread = new ConnectionThread();
		tmpThread.start();
		mConnectionThread = tmpThread;
		Log.d(TAG, "startConnectionManagementThread - starting connection thread");
	}
	
	
	private void startDelayTimer() {
		Timer tmpTimer = new Timer();
		// One-shot task: after five seconds it starts a new connection thread unless the connector
		// went offline, then cancels its own timer so the timer thread ends.
		tmpTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if(getOnlineState() != STATE_CONNECTION_OFFLINE){	
                   Log.d(TAG, "startDelayTimer(): Restarting the connecion.");
                   startConnectionThread();
				}
				tmpTimer.cancel();
			}
		}, FAILED_RECONNECTION_PERIOS_US);

		// Stored so that stopDelayTimer in close() or in the next failure can cancel a retry that
		// is still pending.
		mRDTimer = tmpTimer;		
	}
	
	protected void startPingThreadIfNotStarted() {

		PThread tmpThread = mPingThread;
		if(tmpThread != null){
			synchronized (tmpThread) {
				if(tmpThread.isAlive())
					return;
				else {
					mPingThread = null;
				}
			}

		}

		// The thread first waits 30 seconds and pings, then wakes every 30 seconds, may ping
		// again, and checks how long the server has been silent.
		tmpThread = new PThread("Ping"){
			
			@Override
			public void run() {
				
				long timeSinceLastPacket = 0;
				long timeSinceLastPing = 0;
				long timeFragment = 0;
				long timeAtLastPingSent = 0;

					try {
						synchronized (this) {
							this.wait(30 * 1000L);
						}
						
						if(isBeingStopped())
							return;
						
						mJswitch.sendPing(30);
						timeAtLastPingSent = System.currentTimeMillis();
						setLastPacketMillis(timeAtLastPingSent);
						setLastPingTimeStamp(timeAtLastPingSent);
						
						while(!isBeingStopped()){
					
							
							final long timeOfLastPotentialPing = System.currentTimeMillis();
							
							synchronized (this) {
								this.wait(30 * 1000L);
							}
							
							if(isBeingStopped())
								break;
							
							// Now the time is probably in the 30+/-seconds from the last ping

							
							timeSinceLastPacket = System.currentTimeMillis()
									- getLastPacketMillis();

							timeSinceLastPing = System.currentTimeMillis()
									- getLastPingMillis();
						
							timeFragment =  System.currentTimeMillis() - timeAtLastPingSent;
						
							// If the wait took at least 31 seconds (30 s plus 1 s), the thread was
							// delayed, so it pings at once and skips the loss check this round.
							if(System.currentTimeMillis() - timeOfLastPotentialPing >= 30 * 1000L + 1000L){

							    mJswitch.sendPing(30);
								timeAtLastPingSent = System.currentTimeMillis();
								// the wait overran, skip the connection lost check this round
								continue;
													
							}else if(timeFragment > (60 * 2000L + 30 * 1000L) && timeFragment <= (60 * 3000L) ){
							    mJswitch.sendPing(30);
								timeAtLastPingSent = System.currentTimeMillis();
							}
							
							// Loss requires both the last ping stamp and the last received packet
							// to be more than 330 seconds old (300000 + 30000 ms).
							if(timeSinceLastPing > ((60 * 5000L) + (30 * 1000L)) && timeSinceLastPacket > ((60 * 5000L) + (30 * 1000L)) ){
								Log.d(TAG, "Ping thread - connection lost");
								onConnectionLost();
	 							break; // thread ends when the connection is lost
							}
							
						}
						
						
					} catch (InterruptedException ie) {
						Log.d(TAG, "ping thread - ping thread interrupted");
					} catch (Throwable t) {
						Log.e(TAG, "ping thread", t);
					}
					
				Log.d(TAG, "Ping thread finished");
			
			}
			
		};
		
		tmpThread.start();
		mPingThread = tmpThread;
		Log.d(TAG, "Ping thread started");
		
	}
	
	private void stopConnectionThread() {
		Thread temp = mConnectionThread;
		// The field is cleared before interrupting, so startConnectionThread can create a fresh
		// thread afterwards.
		if(temp != null){
			synchronized (temp) {
				mConnectionThread = null;
				if(temp.isAlive()){
					temp.interrupt();
					Log.d(TAG, "close - Closing connection thread:" + temp.toString());
				}
				
			}
		}
	}
	
	private void stopDelayTimer() {
		Timer tmpTimer = mRDTimer;
		
		// Cancelling a timer whose task already ran does no harm, because the task cancels its
		// timer itself.
		if(tmpTimer != null){
			tmpTimer.cancel();
			synchronized (tmpTimer) {
				mRDTimer = null;
			}
 		}
		
	}
	
	private void stopPingThread() {
		PThread ptmp = mPingThread;
		// The field is cleared first, so startPingThreadIfNotStarted creates a new ping thread
		// after this.
		if(ptmp != null){
			synchronized (ptmp) {
				mPingThread = null;
			}
			if(ptmp.isAlive()){
				ptmp.notifyAndJoin();				
			}
		}
	}
	
	

	protected abstract void stopReceivingThread();

	protected abstract void stopSendingThread();

	/**
	 * Runs the state machine: on LOST it cleans up, notifies and waits, then falls through to
	 * DESIRED to reconnect; a failed connect ends the thread, and the delay timer starts a new
	 * one.
	 */
	private class ConnectionThread extends PThread {
		private final String TAG = "ConnectionThread";

		public ConnectionThread() {
			super("ConnectionThread");
		}
		
		/**
		 * The subclass threads and the ping thread are stopped before the socket is closed; errors
		 * while closing the socket are only logged.
		 */
		private void clean(){
			stopSendingThread();
			stopReceivingThread();
			
			stopPingThread();
			
			try {
				mServerConnector.close();
			} catch (Exception e) {
				Log.e(TAG, "clean",e);
			}
		}

		/**
		 * If a connect attempt lasts 25 seconds, this stops the connection thread, which through
		 * interrupt() closes the socket, and counts the attempt as failed; serverConnect cancels
		 * it when the attempt ends.
		 */
		private Timer createWatchdog() {
			Timer tmpTimer = new Timer(); 
			tmpTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					Log.w(TAG, "Watchdog: Server connection timed out.");
					stopConnectionThread();
					onConnectionFailed();
					tmpTimer.cancel(); // no need for the timer anymore

				}
			}, SERVER_CONNECT_TIMEOUT_MS);
			
			return tmpTimer;
		}
		
		@Override
		public void interrupt() {
			// Besides setting the interrupt flag, this tears down threads and the socket, so
			// close() and the watchdog both fully clean up.
			super.interrupt();
			
			clean();
		}
		
		@Override
		public void run() {
			
			try {

				while (!isBeingStopped()) {

					final int currentState = getOnlineState();

					switch (currentState) {
						case STATE_CONNECTION_LOST:
							Log.d(TAG, "state=CONNECTION_LOST");
							clean();	
							try{
							   	mJswitch.onConnectionLost();							   		
							}catch (OutOfMemoryError e) {
							    throw e;
							} catch (Throwable t) {
							   	Log.e(TAG, "run: connectionLost() notification error",t);
							}
							
							
						    // Waits ten seconds; a notify from onConnectionLost or close ends the
						    // wait early, and interrupt ends the thread.
						    synchronized (this) {
								this.wait(LOST_CONNECTION_DELAY_US);
						    }
						    
						    // do not continue if we changed the state during the sleep!
						    if(currentState != getOnlineState()){
						    	break;
						    }
							
						case STATE_CONNECTION_DESIRED:
							Log.d(TAG, "state=CONNECTION_DESIRED");
							final boolean bConnected = serverConnect();
							
							if(!isBeingStopped()){
							
								// currentState still holds the value read before the switch, so a
								// fall-through from LOST makes the reconnection report itself as
								// reestablished.
								if (bConnected) {
									mConnectionAttempt = 0;
									setState(STATE_CONNECTION_ONLINE);
									// open all the streams and thread related management:
									startSendingThread();
									startReceivingThread();
									//Notify the implementor that the connection has been re-established
									if(currentState == STATE_CONNECTION_LOST){
										mJswitch.onConnectionReestablished();
									}							

								} else { // failed to connect
										// throw to go to the next reconnection			
									Log.d(TAG, "state=CONNECTION_DESIRED, but failed to connect");
	
									// onConnectionFailed either schedules a retry thread or gives
									// up; throwing ends this thread in both cases.
									onConnectionFailed();
									throw new InterruptedException("Failed to connect.");
								}
							} else { 
								Log.d(TAG, "state=CONNECTION_DESIRED, but being stopped");
								throw new InterruptedException("We are being stopped");
								
							}
							break;
						default: 	
							Log.d(TAG, "state=DEFAULT");
							// Online or offline: the thread sleeps until notified, for example by
							// onConnectionLost.
							synchronized (this) {
								this.wait();
							}
					}// switch
				}

			} catch (InterruptedException e) {
				Log.e(TAG, "Connection thread interrupted.",e);

			}

		Log.d(TAG, "Connection thread finished.");
	}// run
		
		private boolean serverConnect()
				 {

			boolean bConnected = false;
			Timer watchDog = null;
			try {

				watchDog = createWatchdog();

				int serverIndex = -1;
				String host;
				String port;

				// The preferred server is tried first; otherwise the next one is taken round-robin
				// from the list set by setServerAddress.
				if (mPrefHost != null && mPrefPort !=  null) {
					host = mPrefHost;
					port = mPrefPort;
				} else {
					serverIndex = getNextServerIndex();
					// An out-of-range index is thrown here and caught below, so the attempt
					// returns false instead of ending the thread.
					if (serverIndex >= mHosts.length || serverIndex < 0) {
						throw new IndexOutOfBoundsException(
								"Invalid serverIndex!");
					}
					
					host = mHosts[serverIndex];
					port = mPorts[serverIndex];
				}
				
				Log.d(TAG, "Attempting to connect to "+host+":"+port);
				mServerConnector.connect(host, port);
				
				// The resolved IP and the port become the preferred server, so the next reconnect
				// goes to the same machine unless an attempt fails.
				mPrefHost = mServerConnector.getHostIp();
				mPrefPort = port;

				Log.d(TAG, "Successfully resolved/connected to: "+mPrefHost+":"+mPrefPort);

				bConnected = true;

			} catch (IOException e) {
				Log.e(TAG, "serverConnect()", e);
				try {
					// Closing after an I/O failure leaves the socket handler ready for the next
					// attempt; a failure to close is only logged.
					mServerConnector.close();
				} catch (IOException e1) {
					Log.e(TAG, "serverConnect() - failed to close the server connection",e1);
			}
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, "serverConnect()", e);
		}finally{
			if(watchDog != null){
				// The watchdog is cancelled whatever the outcome, so it only fires while connect()
				// is still in progress.
				watchDog.cancel();
			}
		}
			return bConnected;
		}
		
		private int getNextServerIndex() {

			// The first pick is random and later ones advance by one; with three hosts, a random
			// start of 2 is followed by 0 after wrapping, then 1.
			if (mLastConnectionIndex == -1) {
				Random rand = new Random(System.currentTimeMillis());
				mLastConnectionIndex = rand.nextInt(mHosts.length);
			} else {
				mLastConnectionIndex++;
			}

			if (mLastConnectionIndex >= mHosts.length) {
				mLastConnectionIndex = 0;
			}

			return mLastConnectionIndex;
		}
		
	} // connection thread


	/**
	 * @return the server connector
	 */
	public final SocketHandler getConnector() {
		return mServerConnector;
	}
    
}
