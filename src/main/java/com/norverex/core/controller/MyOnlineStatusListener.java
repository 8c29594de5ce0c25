package com.norverex.core.controller;

import com.norverex.core.constants.OnlineConstants;

/**
 * MyOnlineStatusListener - component of MyAccountController, this class defines a mechanism by which objects may
 * be notified of changes in online status.
 */
public interface MyOnlineStatusListener 
{	
	/**
	 * Indicates what is going on during the signin process.
	 * 
	 * @param state - the current handshake state.
	 * @param progress - %age progress indication. 
	 */
	public void myLoginProgressChanged(int state, int progress);
	
	/**
	 * Change my online visibility status.
	 * @param status a representation of the new online status.
	 */
	public void myOnlineStatusChanged(OnlineConstants.OnlineStatus status);
}
