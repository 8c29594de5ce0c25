/*
 * Reads and writes app settings under the PREFS name passed to SettingsManager, using its typed
 * getters and setters keyed by the string constants below. getAutoSignInData decides whether a
 * sign-in should start without user input. If so, it asks getSignInData to build SignInData from
 * the saved zone, username and encrypted password. loadsOnBoot and setLoadsOnBoot wrap a single
 * boolean flag.
 */
package com.norverex.android.storage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.norverex.android.common.SignInData;
import com.norverex.android.gui.util.SettingsManager;
import com.norverex.android.util.PasswordCrypto;
import com.norverex.core.constants.OnlineConstants;

import java.security.InvalidParameterException;

public class NorverexSettings extends SettingsManager {

    private static final String TAG = NorverexSettings.class.getSimpleName();

    private static final String PREFS = "NORVEREX_PREFS";

    public static final String LOCATION_MODE = "location_mode";

    public static final String LOCATION_ACL = "location_acl";
    public static final String DEFAULT_LOCATION_ACL = "false:false:false";

    // sign in settings
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String SUBSCRIBER_ID = "subscriber_id";
    public static final String ONLINE_STATUS = "online_status";
    public static final String SAVE_PASSWORD = "save_password";
    public static final String AUTO_SIGNIN = "auto_signin";
    public static final String LOADS_ON_BOOT = "load_on_boot";
    public static final String ZONE = "zone";

    public static final String CAMERA_PRESENT = "camera_present";

    /**
     * Stored values are found by these key strings, so renaming a key leaves the values saved
     * under the old one unreachable.
     */
    public static final String SESSION_HOST_NAME = "sessision_host_name";
    public static final String SESSION_HOST_PORT = "sessision_host_port";
    public static final String SESSION_EXPIRE_TIME = "sessision_save_time";
    public static final String SEQUENCE_NUMBER = "sequence_number";

    public NorverexSettings(Context aAppContext) throws InvalidParameterException {
        super( aAppContext, PREFS);
    }

    /**
     * Are we in a state to try and automagically signinto norverex? If we are this function wil create the SignInData structure
     */
    public SignInData getAutoSignInData() {
        SignInData lSignInData = null;

        // Consider the presence of a saved subscriberID to represent a bool indicator of the user being signed in
        // If this indicator exists attempt a reconnect
        long lSubscriberId = getLong(SUBSCRIBER_ID, -1L);
        // The default of -1 makes a missing key count as false, and only a positive saved id means
        // signed in. For example, id 42 with auto sign-in off still yields reconnect data, while
        // id -1 with auto sign-in on yields a fresh sign-in as STATUS_ONLINE.
        boolean lIsSubscriberID = lSubscriberId > 0;

        // Is auto signin enabled?
        boolean lIsAutoSignIn = getBoolean(AUTO_SIGNIN, false);

        // if we are either, auto signing in or reconnecting
        if (lIsSubscriberID || lIsAutoSignIn) {
            OnlineConstants.OnlineStatus lOnlineStatus = OnlineConstants.STATUS_ONLINE;

            if (lIsSubscriberID) {
                // A reconnect restores the status saved as its server value and defaults to
                // STATUS_ONLINE. A saved OFFLINE is logged and replaced by ONLINE.
                int lTempStatusId = getInt(ONLINE_STATUS, OnlineConstants.STATUS_ONLINE.getServerValue());
                lOnlineStatus = OnlineConstants.get(lTempStatusId);
                if (OnlineConstants.STATUS_OFFLINE.equals(lOnlineStatus)) {
                    Log.w(TAG, "Something wrong! Saved online-status was OFFLINE.");
                    lOnlineStatus = OnlineConstants.STATUS_ONLINE;
                }
            }

            // Create the signin data object
            lSignInData = getSignInData(lOnlineStatus);
            // Null here means the username or password could not be obtained, so no sign-in data
            // is returned.
            if (lSignInData != null) {
                // Set reconnect data
                lSignInData.isReconnect = lIsSubscriberID;
            }
        }

        return lSignInData;
    }

    /**
     * Get SignInData
     */
    public SignInData getSignInData(OnlineConstants.OnlineStatus aDesiredOnlineStatus) {
        SignInData lResult = null;

        String lZone = getString(ZONE, null);
        String lUsername = getString(USERNAME, null);
        String lPasswordEnc = getString(PASSWORD, null);
        String lPassword = null;
        // The password is stored encrypted. An absent or empty value skips decryption and leaves
        // lPassword null.
        if (!TextUtils.isEmpty(lPasswordEnc)) {
            lPassword = PasswordCrypto.decrypt(lPasswordEnc);
        }

        // We are good to go
        if (lUsername != null && lPassword != null) {
            lResult = new SignInData(lUsername, lPassword, aDesiredOnlineStatus);
            // The zone is optional and is applied only when one was saved.
            if (lZone != null) {
                lResult.setZone(lZone);
            }
        }

        return lResult;
    }
    
    public boolean loadsOnBoot() {
    	return getBoolean(LOADS_ON_BOOT, false);
    }
    
    public void setLoadsOnBoot(boolean boot) {
    	setBoolean(LOADS_ON_BOOT, boot);
    }
    
}
