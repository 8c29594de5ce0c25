package com.norverex.core.controller;

/**
 * This singleton controller class extends {@link HttpProxyControllerBase}
 * to provide features specific to custom integration support of JSwitch 
 * protocol. 
 */
public class HttpProxyController extends HttpProxyControllerBase {

	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static HttpProxyController sInstance;

	public static HttpProxyController getInstance()
	{
		if(sInstance == null)
			sInstance = new HttpProxyController();
		return sInstance;
	}


}
