/*
 * Callbacks reporting logon outcomes: success with an online status, sign-out, ghosting, failure
 * with a message, lost connection, new version notices and new sessions.
 */
package com.norverex.core.integration;

import com.norverex.core.constants.OnlineConstants;

public interface LoginListener {
	public void logonSuccess (OnlineConstants.OnlineStatus onLineStatus);
	public void logonSignedOut ();
	public void logonGhosted ();
	public void logonFailed (String errMsg);
	public void logonConnectionLost ();
	public void logonNewVersion (String payload, String updateURL, String message, boolean force);
	public void logonNewSession (boolean b);
}
