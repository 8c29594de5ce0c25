package com.norverex.core.integration;

/**
 * A response listener for the
 * {@link com.norverex.core.integration.jswitch.JSwitchConnection#sendUrlQuery(String, String, String, String, CustomResponseListener)} method.
 */
public class CustomResponseListener {
	
	/** The response data. */
	protected byte[] mData = null;
	
    /** The lock object. */
    protected final Object mLock;
    
    /**
     * Initializes the CustomResponseListener object with the specified lock.
     * 
     * @param lock the lock object to fire when the response is received.
     */
    public CustomResponseListener(Object lock) {
        mLock = lock;
    }

    /** 
     * Called when the data is received.
     * 
     * @param data the data received.
     */
    public void dataReceived(byte[] data) {
        mData = data;
    	
        synchronized (mLock) {
            mLock.notify();
        }
    }

    /** 
     * A utility method to return the lock
     * 
     * @return the lock object
     */
    public Object getLock() {
        return mLock;
    }
    
    /**
     * A utility method to get the response data.
     * 
     * @return the data received.
     */
    public byte[] getData() {
    	return mData;
    }

}
