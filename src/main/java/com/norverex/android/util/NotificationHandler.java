package com.norverex.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.norverex.android.gui.activity.SignInActivity;

/**
 * Handles the sending of notifications to draw an end-users attention to a happening of interest in the background
 *
 */
public class NotificationHandler extends Handler {

    /**
     * Each handled notification schedules another message 0 this far ahead.
     */
    private static final long CONTINOUS_MESSAGE_INTERVAL_MILLIS = (2 * 1000);
    /**
     * A single fixed id, so each notification replaces the previous one and clearNotification
     * removes whichever is shown.
     */
    private static final int NOTIFICATION_ID = 83032;

    /** 
     * Volatile so that writes are visible across threads.
     */
    private volatile boolean mBusy = false;
    /** Application context. */
    private Context mContext;
    /** Notification manager. */
    private NotificationManager mNM;

    /**
     * Simple container for full-control of android's-notification management
     *
     */
    public static class NotificationData {
        public int icon;

        public CharSequence ticker;
        public CharSequence title;
        public CharSequence body;
        
        /** defaults vibration */
        public boolean vibrate;
        /** defaults sound */
        public boolean sound;
        /** custom sound, used instead of the default sound when set */
        public Uri soundUri;
        /** if set to true, clicking notification is auto-canceled */
        public boolean autoCancel;

        /** set for the notification that starts a queue run; later ones are muted */
        private boolean firstInQueue;
        
        public NotificationData() {
        }
        
        public NotificationData(int aImage, CharSequence aTicker, CharSequence aTitle, CharSequence aText) {
        	icon = aImage;
        	ticker = aTicker;
        	title = aTitle;
        	body = aText;	
        }
    }

    /**
     * Create a new instance of a NotificationHandler
     *
     * @param context application context
     */
    public NotificationHandler(Context context) {
        // Bound to the main looper, so handleMessage runs on the UI thread whichever thread calls
        // addNotification.
        super(context.getMainLooper());
        mContext = context;
        mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Add a new notification to display.
     * 
     * The first notification queued while the handler is idle is shown with
     * sound and vibration; notifications that follow while it is busy are muted.
     * 
     * @param notiInfo notification object wish to be fired
     */
    public void addNotification(NotificationData notiInfo) {
    	// mark first in queue notification for consumer checking on this
        synchronized (this) {
        if (false == mBusy) {
        	// Only the notification that starts a busy period is flagged, so only it may sound or
        	// vibrate.
        	notiInfo.firstInQueue = true;
            mBusy = true;
        } 
        }
        
        // Notifications and the repeat timer both use what 0, so removeMessages(0) and
        // hasMessages(0) cover both.
        obtainMessage(0, notiInfo).sendToTarget();
    }

    /**
     * Clear all displayed notifications and queued up messages.
     */
    public void clearNotification() {
        // Drops queued notifications and the pending repeat timer before cancelling the shown
        // notification.
        removeMessages(0);
        mBusy = false;

        mNM.cancel(NOTIFICATION_ID);
    }

    /**
     * Post the notification. Runs on the handler's (main) looper.
     *  
     * @param notiInfo notification to show
     * @param mute indicating if need to mute notification (vibration, sound)
     */
    private void notifyMessage(NotificationData notiInfo, boolean mute) {
    	Notification notification = new Notification(notiInfo.icon, notiInfo.ticker, System.currentTimeMillis());
        if (false == mute) {
	        if (notiInfo.vibrate) {
	        	notification.defaults |= Notification.DEFAULT_VIBRATE;
	        }
	        if (notiInfo.sound) {
	        	// A custom sound Uri replaces the default sound, and only when sound is true.
	        	if (null != notiInfo.soundUri) {
	        		notification.sound = notiInfo.soundUri;
	        	} else {
	        		notification.defaults |= Notification.DEFAULT_SOUND;
	        	}
	        }        	
        } else {
        	// A muted notification carries no defaults at all.
        	notification.defaults = 0;
        }
        if (notiInfo.autoCancel) {
        	notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        
        Intent msgIntent = new Intent(mContext, SignInActivity.class);
        // Every notification opens the sign-in screen, whatever its content.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, msgIntent, 0);
        notification.setLatestEventInfo(mContext, notiInfo.title, notiInfo.body, contentIntent);
        
        mNM.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void handleMessage(Message msg) {
        // Handle the message.
        if (msg.obj instanceof NotificationData) {
            // The delayed repeat message has no obj and skips this block. It only keeps
            // hasMessages(0) true, so mBusy stays set for 2 seconds after each notification, and
            // notifications arriving in that window are muted.
            NotificationData notiInfo = (NotificationData) msg.obj;

            // firstInQueue -> for immediate notification
            notifyMessage(notiInfo, !notiInfo.firstInQueue);

            // Set a timer to provide continuous alert notifications in the foreground.
            sendEmptyMessageDelayed(0, CONTINOUS_MESSAGE_INTERVAL_MILLIS);
        }

        // Release the processing thread if no other messages pending.
        if (!hasMessages(0)) {
            // Cleared only once no what 0 message remains, so the next added notification is again
            // first in queue.
            mBusy = false;
        }
    }

}
