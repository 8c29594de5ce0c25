/*
 * Key strings under which settings are stored in SharedPreferences. The string values, not the
 * constant names, identify the stored entries.
 */
package com.norverex.android.common;

/**
 * Declared as an interface, so every field is implicitly public static final, and a class can
 * implement it to use the keys unqualified.
 */
public interface PreferenceKeys  {
	/**
	 * The string values must stay exactly as written, spelling included. Changing one makes the
	 * app read a different key and lose what users already saved under the old one.
	 */
	public static final String PREF_KEY_CHAT_FONT_SIZE = "chatSizePref";
	public static final String PREF_KEY_CHAT_TEXT_SIZE = "chatTxtSizePref";
	public static final String PREF_KEY_NOTIFICATION_SOUND = "ringtonePref";
	public static final String PREF_KEY_ADVERTS = "advertsPref";
	public static final String PREF_KEY_GROUP_OTHER_NOTIFICATION = "groupNotificationPref";
	public static final String PREF_KEY_GROUP_VOICE_NOTIFICATION = "groupNotificationVoicePref";
	public static final String PREF_KEY_GROUP_NOTIFY_AUTO_VOICE = "groupNotiticationAutoVoicePref";
	public static final String PREF_KEY_GROUP_NOTIFY_VIBRATE = "groupNotificationVibratePref";
	public static final String PREF_KEY_GROUP_NOTIFY_SOUND = "groupNotificationSoundPref";
	public static final String PREF_KEY_GROUP_NOTIFY_DISABLED = "groupNotiticationDisabledPref";
	public static final String PREF_KEY_PRIVATE_OTHER_NOTIFICATION = "privateNotificationPref";
	public static final String PREF_KEY_PRIVATE_VOICE_NOTIFICATION = "privateNotificationVoicePref";
	public static final String PREF_KEY_PRIVATE_NOTIFY_AUTO_VOICE = "privateNotiticationAutoVoicePref";
	public static final String PREF_KEY_PRIVATE_NOTIFY_VIBRATE = "privateNotiticationVibratePref";
	public static final String PREF_KEY_PRIVATE_NOTIFY_SOUND = "privateNotificationSoundPref";
	public static final String PREF_KEY_PRIVATE_NOTIFY_DISABLED = "privateNotiticationDisabledPref";
	/**
	 * Read with a default of true in NorverexApplication.isAvatarSupported().
	 */
	public static final String PREF_KEY_SHOW_AVATARS = "showAvatarsPref";
	/**
	 * The constant name and its key string differ in wording. Only the string reaches
	 * SharedPreferences, so it must not be edited to match the name.
	 */
	public static final String PREF_KEY_SHOW_ADD_SERVICES = "hideAddServicesPref";
	public static final String PREF_KEY_SHOW_GROUP_JOINS_LEAVES = "showGroupJoinsLeavesPref";
	public static final String PREF_KEY_THIRD_PARTY_HISTORY = "thirdPartyHistoryPref";
	public static final String PREF_KEY_SPAM_FILTER_BRIDGE = "spamFilterBridgePref";
	public static final String PREF_KEY_SPAM_FILTER_NORVEREX = "spamFilterNorverexPref";
	
	public static final String PREF_KEY_SERVICE_STATUS = "serviceStatus"; 
	public static final String PREF_KEY_RUN_ON_BOOT = "runAtStartUpPref";
	public static final String PREF_KEY_RUN_ON_BOOT_NOTE = "runAtStartUpNote";
	
	public static final String PREF_KEY_VERSION = "versionPref";

}
