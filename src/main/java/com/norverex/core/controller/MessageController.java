package com.norverex.core.controller;

/**
 * This singleton controller class extends {@link MessageControllerBase}
 * to provide features specific to JSwitch protocol. 
 */
public class MessageController extends MessageControllerBase{

	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static MessageController sInstance;

	public static MessageController getInstance()
	{
		if(sInstance == null)
			sInstance = new MessageController();
		return sInstance;
	}
}
