package com.norverex.android.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.norverex.core.Log;

import java.util.Iterator;
import java.util.List;

/**
 * Owns the lifetime of the NorverexEnvironment singleton. It creates the environment when the UI
 * comes to the foreground and may destroy it when the UI goes to the background.
 */
public class NorverexApplication extends Application {
    
    private static final String TAG = NorverexApplication.class.getName();
    public static final String INTENT_ACTIVITY_FINISH = "com.norverex.android.norverex.ACTION_SHUTDOWN";
    
    /**
     * Set in onCreate, and null before that.
     */
    private static NorverexApplication mSelfInstance = null;
    private ApplicationInfo mAppInfo = null;
    
    /**
     * Create the NorverexEnvironment if it does not exist yet.
     * 
     * @param aContext
     */
    public static void onUiForeground(Context aContext) {
        // Does nothing when the context's application is not a NorverexApplication.
        NorverexApplication me = getMyself(aContext);
        if (me != null) {
            // Core is here?
            if (NorverexEnvironment.getInstance() == null) {
                Log.d(TAG, "onUiForeground - Creating application environment");
                // No - then go ahead and create it
                me.createEnvironment();
            }
        }
    }
    
    /**
     * Tear down the NorverexEnvironment when its exit code allows it:
     * exit code 3 destroys it at once, exit code 2 only when the task
     * is in the background.
     * 
     * @param aContext
     */
    public static void onUiBackground(Context aContext) {
        NorverexApplication me = getMyself(aContext);
        if (me != null) {
            // Core is here?
            NorverexEnvironment environment = NorverexEnvironment.getInstance();
            if (environment != null) {
                // Time to sleep?
                int exitCode = environment.getExitable();
                // Any other exit code leaves the environment running.
                if ((exitCode == 3) ||
                    (exitCode == 2 && me.isTaskInBackground()))
                    me.destroyEnvironment();
            }
        }
    }

    private static NorverexApplication getMyself(Context aContext) {
        // A null context, or a null application context, yields null.
        Context app = (aContext != null ? aContext.getApplicationContext() : null);
        return (app != null && app instanceof NorverexApplication ? ((NorverexApplication)app) : null);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        mSelfInstance = this;

        try {
            Log.setLogger(new com.norverex.android.util.Logger());
            Log.setLogErrors(true);
            
            // Debug logging depends on these flags, and isTaskInBackground needs processName. If
            // this lookup fails, mAppInfo stays null.
            mAppInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).applicationInfo;
            
            // Debug output enabled for debug builds
            if ((mAppInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Log.setLogDebug(true);
                Log.setLogWarnings(true);
            }
            
            Log.d(TAG, "onCreate - Process started: name:" + mAppInfo.processName + ", uid:" + mAppInfo.uid);
            
        }
        catch (PackageManager.NameNotFoundException e) { /* no-op */ }
        catch (NullPointerException e) { /* no-op */ }
        
    }
    
    private void createEnvironment() {
        try {
            Log.d(TAG, "Creating norverex environment.");
            
            NorverexEnvironment environment = NorverexEnvironment.createInstance();
            if (environment != null)
                environment.initialise(this);
            
        } catch (RuntimeException e) {
            Log.e(TAG, "onCreate", e);
            // The partly initialised instance is destroyed so the next onUiForeground starts
            // afresh, and then the error is rethrown.
            NorverexEnvironment.destroyInstance();
            throw e;
        }
    }

    private void destroyEnvironment() {
        Log.d(TAG, "Destroying norverex environment.");
        
        // Broadcast the shutdown action to running activities
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(INTENT_ACTIVITY_FINISH);
        sendBroadcast(broadcastIntent);
        
        NorverexEnvironment environment = NorverexEnvironment.getInstance();
        if (environment != null)
            environment.prepareToExit(this);
        // destroyInstance runs even when no instance was found, after prepareToExit has had its
        // chance.
        NorverexEnvironment.destroyInstance();
    }

    private boolean isTaskInBackground() {

        // Defaults to foreground. A process missing from the list, or a NullPointerException such
        // as from a null mAppInfo, means exit code 2 keeps the environment.
        boolean isInBackground = false;
        try {

            String processName = mAppInfo.processName;

            ActivityManager mActvityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // List of running processes
            List<ActivityManager.RunningAppProcessInfo> mRunningProcesses = mActvityManager.getRunningAppProcesses();

            // Go through the list
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = mRunningProcesses.iterator();
            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
                // Matched by process name, ignoring case, and the first match decides.
                if (processName.equalsIgnoreCase(appProcess.processName)) {
                    // Any importance other than foreground means background
                    int importance = appProcess.importance;
                    Log.d(TAG, "Task's importance is: " + importance);
                    // Visible, service and every lower importance all count as background.
                    isInBackground = (importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                    break;
                }
            }

        } catch (NullPointerException ex) {
            Log.e(TAG, "isTaskInBackground", ex);
        }
        return isInBackground;
    }

    public static Application getApplication() {
        // Null until onCreate has run.
        return mSelfInstance;
    }
}
