package com.norverex.android.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import com.norverex.android.R;
import com.norverex.android.common.Constants;
import com.norverex.android.notification.NotificationHandler;
import com.norverex.android.util.Generic;
import com.norverex.core.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 
 * Base class for a foreground service.
 * (Not an {@link android.app.IntentService}, but similar, as it handles incoming intents on a background handler thread)
 *
 */
public abstract class AbsForegroundService extends Service {
	//Used as startForeground/stopForeground are not backward compatible.
    private static final Class<?>[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    /**
     * Signatures of the startForeground and stopForeground methods, looked up by reflection in
     * onCreate.
     */
    private static final Class<?>[] mStopForegroundSignature = new Class[] {
        boolean.class};

    /**
     * The foreground notification and updateServiceNotification share this id, so an update
     * replaces the foreground notification.
     */
    private static final int SERVICE_NOTIFICATION_ID = 100;
    private static final int ERROR_NOTIFICATION_ID = 200;
    
    /** Id used for service created operation, should be triggered on service start*/
    protected static final int CMD_SERVICE_CREATED = 1;
    /** Id used for stop service operations*/
    protected static final int CMD_STOP_SERVICE = 2;

    /** Id used for when the connectivity status changes*/
    protected static final int CMD_NETWORK_CONNECTIVITY_CHANGED  =     100;

    /** Command should start above this value*/
    protected static final int CMD_USER_START_ID = 5000;

    
    /**
     * Argument arrays reused for every reflective call.
     */
    private final Object[] mStartForegroundArgs = new Object[2];
    private final Object[] mStopForegroundArgs = new Object[1];

	private PowerManager.WakeLock mWakeLock;

	private Method mStartForeground;

	private Method mStopForeground;

	private String TAG;

    protected ServiceHandler mServiceHandler;

	protected boolean mIsFinishing;

	protected ConnectivityManager mConnMan;

	protected int mNotificationIconId;
	
	protected CharSequence mNotificationText;

	protected NotificationManager mNotifMan;
	
	
	/** Activity opened from the notifications - defaults to the app launcher activity. */
	public static final Class<?> NOTIFICATION_ACTIVITY = Constants.LAUNCHER_ACTIVITY;
	
	
	/**
	 * derived classes should implement this method to process messages
	 * @param handler the service handler
	 * @param msg the message to process
	 * @return true if the msg was handled.
	 */
	protected abstract boolean processMessage(ServiceHandler handler, Message msg);

	/**
	 * derived classes should implement this method to convert a received intent into a command id.
	 * Own command ids should start at CMD_USER_START_ID; a value of 0 or less ignores the intent.
	 * 
	 * The relevant intent information should also be extracted by the method and stored for use later. 
	 * @param intent received, could be the start service intent or a scheduled wake-up.
	 * @return return a command to be used in serviceHandler.handle message ( see processMessage).
	 */
	protected abstract int getCommandFromIntent(Intent intent); 

    /**
     * Handler of the service commands, running on the service thread.
     */
    public class ServiceHandler extends Handler {
    	
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        	// Messages arriving after CMD_STOP_SERVICE are logged and dropped. The stop message
        	// itself is still processed because the flag is set afterwards.
        	Log.v(TAG, "handleMessage:"+msg);
        	if( !mIsFinishing) {
        		boolean processed = processMessage(this, msg);
        		if( !processed ) {
        			Log.w(TAG, "unhandled msg :" + msg);
        		}
        	}else {
        		Log.w(TAG, "finishing - skip msg:" + msg);
        	}
        	
        	if( msg.what == CMD_STOP_SERVICE ) {
        		mIsFinishing = true;
        	}
        	
        	// The lock is not reference-counted, so this releases it even when more messages are
        	// queued. handleIntent acquires it again for each new intent.
        	if( mWakeLock.isHeld()) {
        		mWakeLock.release();
        	}
        }
    }

    private final BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
    	
    	boolean mIsFirstIntent = true; // The system will send a connectivity change intent when the receiver is registered
    	@Override
	    public void onReceive(Context context, Intent intent) {
	        NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
	        boolean isConnected = info != null && info.isConnected();
	        if( mIsFirstIntent ) {
	        	mIsFirstIntent = false;
	        }else if( !mIsFinishing ) {
			    Log.d(TAG, " *** Connectivity changed - connected:" + isConnected);
				if( mServiceHandler != null) {						
			        // msg.obj carries the connected state as a Boolean.
			        mServiceHandler.obtainMessage(CMD_NETWORK_CONNECTIVITY_CHANGED, Boolean.valueOf(isConnected)).sendToTarget();
				}
	        }
	    }
	};

	protected void updateServiceNotification(int iconid, CharSequence message, boolean deferTicker) {
		Log.d(TAG, "updateServiceNotification : " + message);
		mNotificationIconId = iconid;
		mNotificationText = message;
		int contentTitleId = R.string.app_name;
        CharSequence contentTitle = getText(contentTitleId);
        // With deferTicker, the ticker is null, so the text is not scrolled in the status bar.
        Notification n = NotificationHandler.newBuilder(this).setSmallIcon(iconid).setTicker(deferTicker?null:message).setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle).setContentText(message).build();
        
        Intent notificationIntent = Generic.getIntentFromRecentTasks(this, NOTIFICATION_ACTIVITY);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		n.contentIntent = contentIntent;
		// Ongoing and not clearable, like the foreground notification it replaces.
		n.flags = Notification.FLAG_NO_CLEAR|Notification.FLAG_ONGOING_EVENT;
		mNotifMan.notify(SERVICE_NOTIFICATION_ID, n);
	}

	/**
	 * Cancels the existing error message if present.
	 */
	public void cleanErrorMessage() {
		mNotifMan.cancel(ERROR_NOTIFICATION_ID);
	}
	
	/**
	 * Shows an error message notification.
	 * This must be cancelled when the appropriate conditions have been met.
	 * @param message the message to be displayed
	 */
	public void showErrorMessage(CharSequence message) {
		Log.w(TAG, "showErrorMessage : " + message);
		int contentTitleId = R.string.app_name;
        
        CharSequence contentTitle = getText(contentTitleId);
        Notification n = NotificationHandler.newBuilder(this).setSmallIcon(R.drawable.status_error).setTicker(message).setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle).setContentText(message).build();
        
        final Intent notificationIntent = Generic.getIntentFromRecentTasks(this, NOTIFICATION_ACTIVITY);

        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        n.contentIntent = contentIntent;
        // Removed when the user taps it.
        n.flags = Notification.FLAG_AUTO_CANCEL;
        // explicitly cancel the previous error notification
        mNotifMan.cancel(ERROR_NOTIFICATION_ID);
        mNotifMan.notify(ERROR_NOTIFICATION_ID, n);
	}
	
	/**
	 * Helper properly sets up foreground state 
	 * @param message the text shown in the service notification
	 */
    protected void startForegroundCompat(CharSequence message) {
    	Log.v(TAG, "startForegroundCompat: " + message);
		int contentTitleId = R.string.app_name;
        CharSequence contentTitle = getText(contentTitleId);
        // No ticker. mNotificationText is reset to null while the icon is recorded.
        Notification n = NotificationHandler.newBuilder(this).setSmallIcon(R.drawable.stat_connected).setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle).setContentText(message).build();

		mNotificationIconId = R.drawable.stat_connected;
		mNotificationText = null;
        // Starts NOTIFICATION_ACTIVITY directly, unlike the other notifications here, which reuse
        // the recent-task intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, NOTIFICATION_ACTIVITY), PendingIntent.FLAG_IMMUTABLE);
        n.contentIntent = contentIntent;

        if (mStartForeground != null) {
        	if( n != null) { 
	            mStartForegroundArgs[0] = Integer.valueOf(SERVICE_NOTIFICATION_ID);
	            mStartForegroundArgs[1] = n;
	            try {
	                mStartForeground.invoke(this, mStartForegroundArgs);
	            } catch (IllegalAccessException e) {
	                // Should not happen.
	                Log.w(TAG, "Unable to invoke startForeground:" + e);
	            } catch (InvocationTargetException e) {
	                // Should not happen.
	                Log.w(TAG, "Unable to invoke startForeground:" + e);
	            }
        	}
        } else {
            // Fall back on a direct call.
            startForeground(SERVICE_NOTIFICATION_ID, n);
            if( n != null ) {
	            n.flags = Notification.FLAG_NO_CLEAR|Notification.FLAG_ONGOING_EVENT;
	            mNotifMan.notify(SERVICE_NOTIFICATION_ID, n);
            }
        }
    }

    protected void stopForegroundCompat() {
    	Log.v(TAG, "stopForegroundCompat");
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.w(TAG, "Unable to invoke stopForeground:" + e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.w(TAG, "Unable to invoke stopForeground:" + e);
            }
            // The notification is cancelled explicitly as well.
            mNotifMan.cancel(SERVICE_NOTIFICATION_ID);
        } else {
            // Fall back on a direct call.  Note to cancel BEFORE changing the
            // foreground state, since we could be killed at that point.
            mNotifMan.cancel(SERVICE_NOTIFICATION_ID);
            stopForeground(true);
        }

    }

	@Override
	public void onCreate() {
		// The subclass name, used for log output, the wake lock tag and the thread name.
		TAG = getClass().getSimpleName();
		Log.d(TAG,"onCreate");

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		// Not reference-counted, so acquire and release calls need not pair up. Acquiring here
		// keeps CMD_SERVICE_CREATED running under the lock.
		mWakeLock.setReferenceCounted(false);
		mWakeLock.acquire();
		mIsFinishing = false;		
		
		// Start up the thread running the service.  Note that we create a
	    // separate thread because the service normally runs in the process's
	    // main thread, which we don't want to block.
	    HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
	    thread.start();
	    mServiceHandler = new ServiceHandler(thread.getLooper());

	    mConnMan = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	    mNotifMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        
        try {
            // getMethod finds only public methods. If they are absent, the older setForeground
            // path is used.
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }

        // Posted last, so processMessage can already use mConnMan and mNotifMan for this command.
        mServiceHandler.sendEmptyMessage(CMD_SERVICE_CREATED);
	}

	
	private void handleIntent(Intent intent) {		
		int msgWhat = getCommandFromIntent(intent);		
		// Commands of 0 or less are ignored and do not take the wake lock.
		if( msgWhat > 0  ) {
			if( !mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
			mServiceHandler.obtainMessage(msgWhat, intent).sendToTarget();
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG,"onStart - intent:" + intent + ", startId:" + startId);		
		handleIntent(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG,"onStartCommand - intent:" + intent+ ", flags:" + flags + ", startId:" + startId);		
		handleIntent(intent);		
		// After a restart the system may deliver a null intent, so getCommandFromIntent must
		// accept null.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
	
		Log.d(TAG,"onDestroy" );
		unregisterReceiver(mConnectivityChanged);
		if( mWakeLock.isHeld()) {
			mWakeLock.release();
		}		
		if( mServiceHandler != null) {
			// Quitting the looper drops messages still queued.
			mServiceHandler.getLooper().quit();
		}
	}
	

	protected long scheduleWakeup(String action, int secs,String srcReason) {
    	Intent schedulerIntent = new Intent(this, getClass());
    	schedulerIntent.setAction(action);
    	long now = System.currentTimeMillis();
    	// secs*1000 is int arithmetic, so secs must stay below 2,147,484 (about 24.8 days) to give
    	// a positive offset.
    	long wakeTimeMillis = now + (secs*1000);
    	Log.d(TAG,"scheduleWakeup:"+ action + " at " + Generic.formatDebugTime(wakeTimeMillis, now) + " from:" + srcReason);
    	// Same action and request code 0 give the same PendingIntent. Cancelling first leaves at
    	// most one pending wake-up per action.
    	PendingIntent pendingIntent = PendingIntent.getService(this, 0, schedulerIntent, PendingIntent.FLAG_IMMUTABLE);
    	AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    	alarmManager.cancel(pendingIntent);
    	alarmManager.set(AlarmManager.RTC_WAKEUP, wakeTimeMillis, pendingIntent);  
    	return wakeTimeMillis;
	}
    
    protected void cancelWakeup(String action) {
    	Log.d(TAG,"cancelWakeup:"+ action);
    	Intent schedulerIntent = new Intent(this, getClass());
    	schedulerIntent.setAction(action);
    	// Matches the alarm set by scheduleWakeup through the same component, action and request
    	// code.
    	PendingIntent pendingIntent = PendingIntent.getService(this, 0, schedulerIntent, PendingIntent.FLAG_IMMUTABLE);
    	AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    	alarmManager.cancel(pendingIntent);
    }
}
