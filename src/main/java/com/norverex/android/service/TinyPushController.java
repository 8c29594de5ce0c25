/*
 * Keeps one socket session to a bus server and runs the logon handshake over it. connect opens an
 * AndroidSocketHandler and starts a PacketSender and a PacketReceiver thread, so it must run
 * before sendLogin, sendPing or sendBye, which only queue packets on mSender. The receiver thread
 * sends each incoming packet to onAuth, onResponse, onMesg or onPingAcked by its command. The
 * login outcome reaches the waiting caller through two shared fields: the volatile mLogonErrorCode
 * and mStatus. mStatus is changed only through setStatus, whose notifyAll wakes loginSync, which
 * waits on this object's monitor.
 */
package com.norverex.android.service;

import com.norverex.android.integration.AndroidSocketHandler;
import com.norverex.core.Log;
import com.norverex.core.integration.jswitch.ProtocolConstants;
import com.norverex.core.integration.jswitch.interfaces.SocketHandler;
import com.norverex.core.integration.jswitch.packet.Packet;
import com.norverex.core.integration.jswitch.packet.PacketDataFactory;
import com.norverex.core.integration.jswitch.packet.PacketFactory;
import com.norverex.core.security.DefaultSecurityManager;
import com.norverex.core.util.ByteBufferArray;
import com.norverex.core.util.TimeUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * The controller class for norverex bus protocol
 */
public class TinyPushController implements ProtocolConstants {

	/**
	 * Status values held in mStatus; CONNECTED is set by connect, the login values by the response
	 * handlers, and DISCONNECTED when the session ends.
	 */
	static private final int CONNECTED = 1;
	static private final int DISCONNECTED = 0;
	
	static private final int LOGIN_OK = 2;
	static private final int LOGIN_FAILURE = 3;
	
		
	static private final String TAG = TinyPushService.TAG; 
	
	private AndroidSocketHandler mConnector;
	private PacketSendingThread mSender;
	private PacketReceivingThread mReceiver;
	/**
	 * Creates every outgoing packet; the same factory is handed to the receiver thread to build
	 * incoming packets.
	 */
	private PacketFactory mPacketFactory = new PacketDataFactory();
    private DefaultSecurityManager mSecurityManager = new DefaultSecurityManager();
	
    //login status of this controller
    private int mStatus = DISCONNECTED;
    private String mUsername;
    private String mPassword;
    /**
     * Holds -1 until an answer arrives, 0 for success, 1 for a failure found on this side, or
     * otherwise the byte sent by the server. It is written on the receiver thread and read by the
     * loginSync caller, hence volatile.
     */
    private volatile int mLogonErrorCode = -1;


    
    /**
     * Returns the status of this controller
     * The client can also check if there is already an active connection before calling
     * connect
     * 
     * @see #isConnected()
     *      
     * @return the current status
     */
    protected synchronized int getStatus(){
    	return mStatus;
    }
    
    /**
     * Every status change wakes any thread blocked in loginSync, whether the change is success,
     * failure or a dropped connection.
     */
    private synchronized void setStatus(int status){
    	mStatus = status;
    	notifyAll();
    }
    
    public boolean isConnected(){
    	// LOGIN_FAILURE still counts as connected here; only DISCONNECTED or a missing or closed
    	// socket makes this false.
    	return mConnector != null && mConnector.isConnected() && mStatus != DISCONNECTED;
    }
    
    public boolean isLoggedIn(){
    	return mConnector != null && mConnector.isConnected() && mStatus == LOGIN_OK;
    }
    
	/**
	 * mReceiver must be non-null, which holds between a successful connect and close, because both
	 * threads are created and cleared together.
	 */
	private Packet getPingPacket(int i){
		Packet p = mPacketFactory.getNewPacketInstance(false);
		
		p.setCommand("P");
		p.setHeader("I", i);
		
		// Carries the receiver's current packet sequence, as the BYE and AUTH packets do.
		p.setHeader("PS", mReceiver.getPacketSequence());
		
		return p;
	}
	
	private Packet getByePacket(int stayConnectedSec){
		Packet p = mPacketFactory.getNewPacketInstance(false);
		
		// the only packet that this controller will request 
		//to close itself after sending
		p.setCloseConnectionAfterSend(true);
		p.setCommand("BYE");
		p.setHeader("PS", mReceiver.getPacketSequence());
		// Tells the server how many seconds the connection should stay open after BYE.
		p.setHeader("STAY-CONNECTED", stayConnectedSec);
		return p;
	}
	
	private Packet getLoginPacket() {
		Packet p = mPacketFactory.getNewPacketInstance(true);
		p.setCommand("LOGON");
		p.setHeader("APP-TYPE", "android");
		p.setHeader("PROTOCOL-VERSION", "2.0");
		p.setHeader("name", mUsername);
		p.setHeader("CAPABILITIES", 16384L);
		return p;
	}
	

	
	/**
	 * sync login
	 * 
	 * login to bus server 
	 * 
	 * caution!  do not call this on the main thread
	 * 
	 * @param username   login user name
	 * @param password   login password
	 * @param waitSecs   period to wait after login, this function returns at most after this period
	 * @return           the error code of the logon authentication process
	 */
	public int loginSync(String username, String password, int waitSecs) {
		Log.d(TAG, "loginSync - waitSecs:" + waitSecs);
		
		int rc;
		
		// Reset first, so that a code left by an earlier attempt cannot be returned if no answer
		// comes this time.
		mLogonErrorCode = -1;
		if(sendLogin(username, password)){
			synchronized(this){
				// Seconds become milliseconds, so waitSecs 10 waits at most 10000 ms. With 0 or
				// less, no wait happens and the method returns whatever code is already stored,
				// usually -1.
				long time = 1000L * waitSecs;
				try{
					if(time > 0){
						// Returns early when setStatus calls notifyAll, that is, on login success,
						// login failure or connection close. An interrupt is ignored and also ends
						// the wait.
						wait(time);
					}
				}catch(InterruptedException e){
					//do nothing
				}
				
			}
			Log.d(TAG, "loginSync - done");
			// Read after the wait: 0 on success, the failure code, or -1 if nothing arrived in
			// time.
			rc = this.mLogonErrorCode;
		}else{
			Log.w(TAG, "loginSync - sendLogin failed");
			rc = -1;
		}
		return rc;
	}
	
		
	/**
	 * send a login packet
	 * @param username login user name
	 * @param password login password
	 * @return true if the packet was queued for sending
	 */
	private boolean sendLogin(String username, String password) {
		Log.d(TAG, "sendLogin...");
		
		// The password is kept so that onAuth can answer the server's challenge, which comes later
		// on the receiver thread.
		mUsername = username;
		mPassword = password;
		
		boolean rc;
		if (mSender != null) {
			mSender.add(getLoginPacket());
			rc = true;
		} else {
			Log.w(TAG, "sender is null");
			rc = false;
		}

		return rc;
	}
	
	protected void sendBye(int stayConnectedSec) {
		Log.d(TAG, "sendBye - stayConnectedSec:" + stayConnectedSec);
		if (mSender != null) 
			mSender.add(getByePacket(stayConnectedSec));
		else
			Log.w(TAG, "sender is null");
	}
	
	
	
	protected void sendPing(int i){
		Log.d(TAG, "sendPing - i:" + i);
    	if (mSender != null) 
    		mSender.add(getPingPacket(i));
    	else
    		Log.w(TAG, "sender is null");
    }
	
	/**
	 * handle the auth challenge sent by the server after logon
	 * 
	 * @param p
	 */
	protected void onAuth(Packet p){
		Log.d(TAG, "onAuth");
		
		ByteBufferArray packetBody = p.getBody();
		
		// The challenge itself is the packet body; the ENCRYPTION-TYPE header decides how it is
		// answered.
		int encType = p.getHeaderInt("ENCRYPTION-TYPE");
		double timestamp = p.getHeaderDouble("TIMESTAMP");
        // The server time is given in seconds and stored in milliseconds, so a TIMESTAMP of 1.5
        // becomes 1500.0; a value of -1 skips the update.
        if(timestamp != -1){
            TimeUtil.setServerTime(1000.0 * timestamp);
        }
		if(encType == 1) {
            try {
            	Log.d(TAG, "onAuth - Signing in using encryption.");
                // The password goes to the security manager as UTF-8 bytes together with the
                // challenge body.
                byte[] utfPassword = mPassword.getBytes("UTF-8");
                sendSALSAEncryptedAuth(packetBody, utfPassword);
            }catch(UnsupportedEncodingException e){
            	Log.e(TAG, "onAuth", e);
            }
        }else {
        	// The password is never sent in plain text: any other type fails the sign-in.
        	Log.w(TAG, "onAuth - Refused encryption type " + encType);
        	mLogonErrorCode = 1;
        	// This failure sets LOGIN_FAILURE, which wakes loginSync and makes it return code 1.
        	onLoginFailed(mLogonErrorCode);
        }
		
	}
	
	private void sendPlainTextAuth(String aUsername, String aPassword) {
        if (aUsername == null  || aPassword == null) {
        	Log.e(TAG, "sendPlainTextAuth - Invalid user name or password.");
        	return;
        }

        Packet answer = mPacketFactory.getNewPacketInstance(true);
        answer.setCommand("AUTH");
        answer.setHeader("ENCRYPTION-TYPE", 0L);
        answer.setHeader("NAME", aUsername);   
        answer.setHeader("PS", mReceiver.getPacketSequence());
        answer.setBody(aPassword.getBytes());
        mSender.add(answer);
    }
	
	private void sendSALSAEncryptedAuth(ByteBufferArray aChallenge, byte [] aPassword){
        try{
            byte []replyBody;
            // Type 1 is chosen before the challenge is processed, matching the ENCRYPTION-TYPE
            // header sent back below.
            mSecurityManager.setEncryptionType(1);

            while(true){
                // Called again each time it returns null; the first non-null result becomes the
                // AUTH reply body.
                replyBody = mSecurityManager.authCommandReceived(aChallenge, aPassword);
                if(replyBody != null){
                    break;
                }
            }

            Packet encryptedResponse = mPacketFactory.getNewPacketInstance(false);
            encryptedResponse.setCommand("AUTH");
            encryptedResponse.setHeader("ENCRYPTION-TYPE", 1L);
            encryptedResponse.setBody(replyBody);
            mSender.add(encryptedResponse);

        }catch(Exception e){
        	Log.e(TAG, "sendEncryptedAuth", e);
        	// Any exception while building or queuing the reply counts as a failed login with code
        	// 1, which wakes loginSync.
        	mLogonErrorCode = 1;
        	onLoginFailed(mLogonErrorCode);
        }
    }
	

	
	/**
	 * handle login response
	 * 
	 * @param p
	 */
	protected void onResponse(Packet p){
		// Only a response with TYPE 0 and WHAT 24 is taken as the logon result; any other response
		// is just logged.
		if(p.getHeaderInt("TYPE") == 0
        		&& p.getHeaderInt("WHAT") == 24 ){
            
        	byte [] array = p.getBody().toByteArray();
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(array));
            
            try {

                // the first byte of the payload is the login error code
                int errorCode = din.readUnsignedByte();
                Log.d(TAG, "onResponse - errorCode:" + errorCode);
                //keep the error code
                mLogonErrorCode = errorCode;
                if(errorCode == 0){
                	onLoginSuccessful();
                	return;
                }
                
            } catch (IOException e) {
            	mLogonErrorCode = 1;
            	Log.e(TAG, "onResponse - ", e);
            }
            // Reached for every nonzero code, whether it was read from the body or set by the
            // exception handler.
            onLoginFailed(mLogonErrorCode);
        }else{
        	Log.w(TAG, "onResponse - Unknown response:" + p);
        }
		
	}
	
	
	protected void onLoginSuccessful(){
		Log.d(TAG, "onLoginSuccessful");
		
		setStatus(LOGIN_OK);
	}
	
	protected void onLoginFailed(int errorCode){
		Log.d(TAG, "onLoginFailed - errorCode:" + errorCode);
		setStatus(LOGIN_FAILURE);
	}
	
	protected void onMesg(Packet p){
		Log.d(TAG, "onMesg");

	}
	
	protected void onPingAcked(Packet p){
		Log.d(TAG, "onPingAcked");
		//Ping is acked by the server
	}
	
	
	protected void onConnectionClosed(Exception e) {
		// Both threads and close can report the end of one session; the check avoids repeating the
		// status change and its wake-up once the status is already DISCONNECTED.
		if(getStatus() != DISCONNECTED){
			setStatus(DISCONNECTED);
		}
	}
	


    
    
    /**
     * connect to the given host and port.
     * if there is already a connector, it is closed first.
     * client can call #isConnected() to check the connection status before calling 
     * connect.  
     * 
	 * @param ip
	 * @param portStr
	 */
	public void connect(String ip, String portStr){
		Log.d(TAG, "connect...");
		
		// An earlier session is torn down first: socket, then sender, then receiver, waiting up to
		// 5 s for each thread to end.
		if(mConnector!=null){
			Log.w(TAG, "Another Connector is not closed.");
			
			try{
				mConnector.close();
			}catch(IOException e){
				Log.w(TAG, e.getMessage());
			}
			if(mSender != null){
				mSender.abort();
				try {
					mSender.join(5000);
				} catch (InterruptedException e) {
					Log.e(TAG, "connect", e);
				}
			}
			if(mReceiver != null){
				mReceiver.abort();
				try {
					mReceiver.join(5000);
				} catch (InterruptedException e) {
					Log.e(TAG, "connect", e);
				}
			}
		}
		synchronized(this){
			
    		// The new socket and threads are created while holding the monitor, so the status set
    		// here cannot interleave with another synchronized status change.
    		mConnector = new AndroidSocketHandler();
            
    		try{
    			mConnector.connect(ip, portStr);
            }catch(IOException e){
            	Log.e(TAG, "connect", e);
            }

            // If the socket did not connect, no threads are started and the status stays as it
            // was, which getStatus reports in the log line below.
            if(mConnector.isConnected()){
	            mReceiver = new PacketReceiver(mConnector, mPacketFactory);
	            mSender = new PacketSender(mConnector);
	            mSender.start();
	            mReceiver.start();
	            setStatus(CONNECTED);
        	}else{
				Log.w(TAG, "failed to connect at the moment");
        	}
			
		}
		
		Log.d(TAG, "connect...done - status:" + getStatus());
				
	}


	/**
     * close the connection to a socket
     */
    public void close() {
    	Log.d(TAG, "close...");
    	long t1 = System.currentTimeMillis();
		if(mConnector != null && mConnector.isConnected()){
			//this will stop both Sender and Receiver thread
	        mConnector.shutdownInput();
	        mConnector.shutdownOutput();
	        
	        if(mSender != null){
	        	mSender.abort();
	        	try {
					mSender.join(5000);
				} catch (InterruptedException e) {
					Log.e(TAG, "close", e);
				}
	        	mSender = null;

	        }
	        if(mReceiver != null){
	        	mReceiver.abort();
	        	try {
					mReceiver.join(5000);
				} catch (InterruptedException e) {
					Log.e(TAG, "close", e);
				}
	        	mReceiver = null;

	        }
	        try{
	        	mConnector.close();
	        }catch(Exception e){
	        	Log.w(TAG, "exception on closing connector:" + e.toString());
	        }

            // Passing null marks a local close, with no error behind it.
            onConnectionClosed(null);
		}

		// Cleared even if the socket was already down, so the next connect finds nothing left to
		// tear down.
		mSender = null;
    	mReceiver = null;
    	mConnector = null;
        
        long time = System.currentTimeMillis() - t1;
        Log.d(TAG, "close...done - elapsed:" + time);
    }
    
	
	
    /**
     * Runs on its own thread. The superclass handling of each packet runs first, then the packet
     * is sent to the controller method named by its command.
     */
    private class PacketReceiver extends PacketReceivingThread {
		public PacketReceiver(SocketHandler serverConnector,
				PacketFactory packetFactory) {
			super(serverConnector, packetFactory);
		}

		@Override
		protected void onPacketReceived(Packet p) {
			super.onPacketReceived(p);
			String command = p.getCommand();
			if ("AUTH".equals(command)) {

				onAuth(p);

			} else if ("MESG".equals(command)) {

				onMesg(p);

			} else if ("P".equals(command)) {

				onPingAcked(p);

			} else if ("RESPONSE".equals(command)) {
				
				onResponse(p);
			}else{
				Log.w(TAG, "Unknown packet received:" + p);
			}
		}
		
		@Override
		protected void onExitThread(Exception e){
			super.onExitThread(e);
			// When the reading thread ends for any reason, the controller becomes DISCONNECTED,
			// which also wakes a waiting loginSync.
			onConnectionClosed(e);
		}
		
	}
	
	/**
	 * Sends queued packets on its own thread; only its end of life matters to the controller.
	 */
	private class PacketSender extends PacketSendingThread {

		public PacketSender(SocketHandler serverConnector) {
			super(serverConnector);
		}
		
        @Override
        protected void onExitThread(Exception e){
			super.onExitThread(e);
        	// A failure or end on the sending side also marks the session DISCONNECTED.
        	onConnectionClosed(e);
		}
	}
	

}
