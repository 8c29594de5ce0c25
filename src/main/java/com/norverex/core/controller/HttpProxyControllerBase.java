package com.norverex.core.controller;

import com.norverex.core.integration.CustomResponseListener;

/**
 * Base Norverex controller class.
 * 
 * Contains no message specific information, but provides support for
 * HTTP Proxy within the custom integration of JSwitch protocol.
 * 
 * For custom implementations, users of Norverex API may wish to extend this class
 * in order to override the default functionality and control the data consistency.
 */
public class HttpProxyControllerBase extends NorverexController {


	/**
	 * This controller holds no cached data, so out-of-memory and sign-out need no action.
	 */
	@Override
	void handleOutOfMemory() {}

	@Override
	void signedOut(boolean aKeepAlive) {}

	/**
	 * Sends the request with no body.
	 */
	public void proxyHttpData(String url, CustomResponseListener listener) {
		proxyHttpData(url, null, listener);
	}

	public void proxyHttpData(String url, byte[] data, CustomResponseListener listener) {
		// Without a connection the request is dropped and the listener is never called.
		if(jswitch != null)
			jswitch.sendHttpProxyRequest(url, data, listener);
	}

}
