package com.melmelia.norverex.integration;

/**
 * Base response listener, which notifies on its lock when the data arrives.
 * 
 */
public class CustomResponseListener {

	protected byte[] mData = null;
	protected final Object mLock;

	public CustomResponseListener(Object aLock) {
		mLock = aLock;
	}

	/**
	 * The data is stored before notifying, so a woken waiter reads it through getData. notify
	 * wakes only one waiter.
	 */
	public void dataReceived(byte[] data) {

		mData = data;

		synchronized (mLock) {
			mLock.notify();
		}
	}

	public Object getLock(){
		return mLock;
	}

	public byte[] getData() {
		return mData;
	}
}
