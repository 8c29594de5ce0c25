/*
 * Callbacks for sign-in outcomes, including success with an online status, failure, a new version
 * that may be mandatory, and later sign-out, ghosting or a lost connection.
 */
package com.melmelia.norverex.integration;

import com.melmelia.norverex.constants.OnlineConstants;

public interface LoginListener {
	
	void logonNewVersion(String message, String title, String link, boolean mandatory);
	void logonSuccess(OnlineConstants.OnlineStatus stat);
	void logonFailed(String reason);
	void logonNewSession(boolean newAccount);
	
	void logonSignedOut();
	void logonGhosted();	
	void logonConnectionLost();

}
