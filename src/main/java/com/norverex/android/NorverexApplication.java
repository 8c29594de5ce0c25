/*
 * Holds process-wide state: onCreate configures the core Log from the package's debuggable flag,
 * then builds the settings and initialises the service environment, and getInstance lets any
 * Context reach this object. A static listener list tracks UI visibility, and listeners are
 * notified only when setVisibility changes the flag. The other methods answer display questions
 * from the ActivityManager, fixed mappings, resources, account state and preferences.
 */
package com.norverex.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.norverex.android.common.PreferenceKeys;
import com.norverex.android.gui.VisibilityChangeListener;
import com.norverex.android.service.NorverexService;
import com.norverex.android.storage.NorverexSettings;
import com.norverex.android.util.Logger;
import com.norverex.core.Log;
import com.norverex.core.controller.MyAccountController;

import java.util.List;
import java.util.Vector;

/**
 * 
 * System Application
 * 
 */
public class NorverexApplication extends Application {
	
	/**
	 * Set to true in onCreate when the installed package is debuggable, and otherwise stays false.
	 */
	public static boolean DEBUG_BUILD = false;
	
	private static final String TAG = "NorverexApplication";
	
	private static final Vector<VisibilityChangeListener> mVisibiltyListeners = new Vector<VisibilityChangeListener>();
	private static boolean mVisible = false;
	
	public static void registerVisibilityChangeListener(VisibilityChangeListener listener) {
		mVisibiltyListeners.add(listener);
	}
	
	public static void unregisterVisibilityChangeListener(VisibilityChangeListener listener) {
		mVisibiltyListeners.remove(listener);
	}
	
	/**
	 * Synchronized on the class so two changes cannot interleave. Calls with the current value are
	 * ignored, and listeners run before mVisible takes the new value.
	 */
	public static synchronized void setVisibility(boolean visible) {
		if (visible != mVisible) {
			Log.d(TAG,"setVisibility - "+visible);
			for(VisibilityChangeListener l : mVisibiltyListeners) {
				l.onVisibilityChanged(visible);
			}
			mVisible = visible;
		}
	}
	
	private ApplicationInfo mAppInfo;
	private NorverexSettings mSettings;

	/**
	 * Detects if the application's process is in the foreground. Albeit
	 * indirectly.
	 */
	public boolean hasVisibleChild() {
		// Finds the running process whose name matches this app's process name, ignoring case. If
		// none matches, or mAppInfo was never set and the NullPointerException is caught, the
		// result stays false.
		boolean result = false;

		try {
			String processName = mAppInfo.processName;

			ActivityManager actvityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> infoList = actvityManager
					.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo psInfo : infoList) {
				if (processName.equalsIgnoreCase(psInfo.processName)) {
					final int importance = psInfo.importance;
					Log.v(TAG, "importance: " + importance + " - " + psInfo);

					// Lower importance values mean more visible, so IMPORTANCE_FOREGROUND and
					// anything below it count as foreground.
					result = importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
					break;
				}
			}
		} catch (NullPointerException e) {
			Log.e(TAG, "isForeground", e);
		}
		return result;
	}
	
	public static NorverexApplication getInstance(Context aContext) {
		NorverexApplication me = null;
		// Returns null for a null context or when the application context is not this class, so
		// callers must check the result.
		Context context = aContext != null ? aContext.getApplicationContext() : null;
		if (context != null && context instanceof NorverexApplication) {
			me = (NorverexApplication)context;
		}
		return me;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// The logger is installed first so every later Log call here reaches it. Error logging
			// is on in every build, while the other levels depend on the debuggable flag.
			Log.setLogger(new Logger());
			Log.setLogErrors(true);
			
			mAppInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).applicationInfo;
			
			if ((mAppInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				DEBUG_BUILD = true;
				Log.setLogVerbose(true);
				Log.setLogDebug(true);
				Log.setLogWarnings(true);
			}
			
            Log.d(TAG, "onCreate - Process started: name:" + mAppInfo.processName + ", uid:" + mAppInfo.uid);
            
		} catch (PackageManager.NameNotFoundException e) {
			// Empty
		} catch (NullPointerException e) {
			// Empty
		}

		// Runs even if the package lookup above failed, so settings and the service environment
		// exist after every onCreate.
		mSettings = new NorverexSettings(this);

		NorverexService.Environment.initialise(this);
	}

	public NorverexSettings getSettings() {
		return mSettings;
	}

	/**
	 * Maps a bridge type id to the drawable of its service icon.
	 */
	public int getBridgeResId(int bridgeTypeId) {
		int resId;
		// Ids without a case, such as 7, fall back to service_default.
		switch (bridgeTypeId) {
		case 1:
			resId = R.drawable.service_msn;
			break;
		case 2:
			resId = R.drawable.service_yahoo;
			break;
		case 3:
			resId = R.drawable.service_aim;
			break;
		case 4:
			resId = R.drawable.service_gadu_gadu;
			break;
		case 5:
			resId = R.drawable.service_icq;
			break;
		case 6:
			resId = R.drawable.service_xmpp;
			break;
		case 13:
			resId = R.drawable.service_gtalk;
			break;
		case 8:
			resId = R.drawable.service_facebook;
			break;
		case 10:
			resId = R.drawable.service_email;
			break;
		case 15:
			resId = R.drawable.service_ichat;
			break;
		default:
			resId = R.drawable.service_default;
			break;
		}
		return resId;
	}

	public boolean isAvatarSupported() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Avatars need either the enterprise resource flag or a premium account, and then the
		// user's preference, which counts as on unless it was saved as false.
		final boolean premium = getResources().getBoolean(R.bool.is_enterprise_client) 
				|| MyAccountController.getInstance().isPremiumAccount(); 
				
		return premium && prefs.getBoolean(PreferenceKeys.PREF_KEY_SHOW_AVATARS, true);
	}
}
