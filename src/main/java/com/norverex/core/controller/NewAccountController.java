/*
 * Lazily creates one NewAccountController on the first getInstance call and hands that same object
 * to every later caller.
 */
package com.norverex.core.controller;

public class NewAccountController extends NewAccountControllerBase
{	
	private static NewAccountController sInstance;
	
	/**
	 * Returns the global controller instance.
	 * 
	 * @return
	 */
	public static NewAccountController getInstance()
	{
		if(sInstance == null)
		{
			sInstance = new NewAccountController();
		}
		return sInstance;
	}
	
}
