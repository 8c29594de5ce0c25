/*
 * Shared constants: intent extra keys and an action, byte limits for user-entered text, a cache
 * path, a push expiry of 72 * 60 * 60 = 259200 seconds (three days), and the launcher activity
 * class.
 */
package com.norverex.android.common;

import com.norverex.android.gui.activity.MainActivity;

import java.io.File;

public class Constants {

	/**
	 * Prepended to action names, so INTENT_ACTION_SESSION_GHOSTED is this prefix followed by
	 * SESSION_GHOSTED.
	 */
	private static final String ACTION_PREFIX = "com.norverex.android.service.intent.action.";

	public static final String INTENT_EXTRA_USERNAME = "USERNAME";
	public static final String INTENT_EXTRA_BRIDGE_ID = "BRIDGE_ID";
	public static final String INTENT_EXTRA_CONTACT_ID = "CONTACT_ID";
	public static final String INTENT_EXTRA_GROUP_ID = "GROUP_ID";
	public static final String INTENT_EXTRA_IMAGE_FILEPATH = "IMAGE_FILEPATH";
	public static final String INTENT_EXTRA_CUSTOM_TITLE = "CUSTOM_TITLE";
	public static final String INTENT_EXTRA_URL = "URL";
	
	// Action for when the session has been ghosted
	public static final String INTENT_ACTION_SESSION_GHOSTED = ACTION_PREFIX
			+ "SESSION_GHOSTED";
	
	public static final int MAX_BYTES_FOR_GROUP_NAME = 50;
	
	public static final int MAX_BYTES_FOR_NICKNAME = 128;

	public static final int MAX_BYTES_FOR_STATUS_MESSAGE = 128;
	
	public static final int MAX_BYTES_FOR_GROUP_PASSWORD = 20;
	
	/**
	 * Starts with File.separator, so on Android the value is "/chat_cache".
	 */
	public static final String CHAT_MESSAGES_CACHE_PATH = new StringBuilder(File.separator).append("chat_cache").toString();
	
	/**
	 * Default tiny push expiry time, in seconds.
	 */
	public static final int DEFAULT_TINYPUSH_EXPIRY_TIME_SEC = 72 * 60 * 60;
	
	public static final Class<?> LAUNCHER_ACTIVITY = MainActivity.class;
}
