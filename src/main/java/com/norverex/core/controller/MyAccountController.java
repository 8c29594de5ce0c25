package com.norverex.core.controller;

/**
 * This singleton controller class extends {@link MyAccountControllerBase}
 * to provide features specific to JSwitch protocol. 
 * 
 */
public class MyAccountController extends MyAccountControllerBase {

	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static MyAccountController sInstance;

	public static MyAccountController getInstance()
	{
		if(sInstance == null)
			sInstance = new MyAccountController();
		return sInstance;
	}

}
