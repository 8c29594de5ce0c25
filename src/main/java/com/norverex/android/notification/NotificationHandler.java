package com.norverex.android.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.norverex.android.R;
import com.norverex.android.gui.activity.MainActivity;
import com.norverex.core.Log;

// Methods defined for managing the notifications created by the Norverex application.
public class NotificationHandler {	
	private static final String TAG = NotificationHandler.class.getSimpleName();
		
	/**
	 * Window within which sound and vibration are not repeated.
	 */
	private static final long SOUND_VIBRATION_INTERVAL = 2000L; // ms
	private static final int NOTIFICATION_ID = 83032;
	private boolean mSounded;
	private boolean mVibrated;
	private long mLastNotificationWhen;
	private final NotificationManager mNM;
	private final Uri mNewMessageSoundUri; 
	private final Context mContext;

	public static class NotificationData{

		public int icon;

		public CharSequence title;
		public CharSequence ticker;
		public CharSequence body;

		public boolean displayTicker; // Display ticker as status message bar popup
		public boolean vibrate;
		public boolean sound;
		public boolean light;
		public boolean autoplayVoice;
		public boolean autoCancel;

		/**
		 * Fixed when the data is built. Session timing uses this, not the time it is posted.
		 */
		private final long when = java.lang.System.currentTimeMillis(); // time when this notification is prepared
		
		public NotificationData(){
			
		}
		
		public NotificationData(int icon, CharSequence ticker, CharSequence title, CharSequence body){
			this.icon = icon;
			this.ticker = ticker;
			this.title = title;
			this.body = body;
		}
		
		@Override
		public String toString(){
			return "NotificationData - icon:"+icon+", title:"+title+", ticker:"+ticker+", body:"+body+
			", displayTicker:"+displayTicker+", vibrate:"+vibrate+", sound:"+sound+
			", light:"+light+", autoPlayVoice:"+autoplayVoice+
			", autoCancel:"+autoCancel+", when:"+when;
		}
		
	}

	public NotificationHandler(Context lContext) 
	{
		mContext = lContext;
		mNM = (NotificationManager)lContext.getSystemService(Context.NOTIFICATION_SERVICE);

		final SharedPreferences lPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		String lKey = "ringtonePref";
		String lUriPath = lPreferences.getString(lKey, null);
		// With no stored ringtone, a default resource URI is saved under the app's package and
		// used. lUriPath is therefore never null at the parse below.
		if (lUriPath == null){
			final String lNewValue = "android.resource://" + lContext.getPackageName() + "/2131034112";
			lPreferences.edit().putString(lKey, lNewValue).commit();
			lUriPath = lNewValue;
		}
		mNewMessageSoundUri = lUriPath == null ? null : Uri.parse(lUriPath);
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * The one notification channel the app posts on (API 26+).
	 */
	private static final String CHANNEL_ID = "norverex";

	/**
	 * A builder on the app's notification channel, which is created on first use. The channel
	 * itself is silent: a channel's sound and vibration would override each notification's, so
	 * notifyMessage plays them itself, and only when not muted.
	 */
	public static Notification.Builder newBuilder(Context aContext) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return new Notification.Builder(aContext);
		final NotificationManager lNM = (NotificationManager)aContext.getSystemService(Context.NOTIFICATION_SERVICE);
		final NotificationChannel lChannel = new NotificationChannel(CHANNEL_ID, aContext.getText(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
		lChannel.setSound(null, null);
		lNM.createNotificationChannel(lChannel);
		return new Notification.Builder(aContext, CHANNEL_ID);
	}

	/**
	 * Allows the next notification to sound and vibrate again.
	 */
	private void initSession() {
		Log.d(TAG, "initCycle");
		mSounded = false;
		mVibrated = false;
		mLastNotificationWhen = 0;
	}
	
	/**
	 * Sound and vibration are each used at most once per burst. A burst ends when a notification
	 * arrives more than 2000 ms after the last audible one. E.g. audible at 1000, then 2500 stays
	 * muted and 3500 starts a new session. Before anything audible, mLastNotificationWhen is 0 and
	 * no reset happens.
	 */
	public void addNotification(NotificationData notiData) {

		// if the time difference between the new and the last message is greater than 2 seconds, initialize the session
		if (mLastNotificationWhen > 0 && (notiData.when - mLastNotificationWhen) > SOUND_VIBRATION_INTERVAL)
			initSession();
		
		boolean mute = true;
		
		if (!mSounded){
			if (notiData.sound){
				mSounded = true;
				mute = false;
			}
		} else
			notiData.sound = false;
		
		if (!mVibrated){
			if (notiData.vibrate){
				mVibrated = true;
				mute = false;
			}
		} else
			notiData.vibrate = false;
		
		// Muted notifications do not extend the window.
		if (!mute)
			mLastNotificationWhen = notiData.when;
		
		notifyMessage(notiData, mute);
	}

	public void clearNotification() {
		initSession();
		mNM.cancel(NOTIFICATION_ID);
	}

	/**
	 * Always uses one ID, so each call replaces the previous notification. When muted, defaults
	 * are cleared so it makes no sound, vibration or light.
	 */
	private void notifyMessage(NotificationData notiInfo, boolean mute) 
	{
		Log.d(TAG, "notifyMessage - mute:"+mute+", notiInfo:"+notiInfo);

		// Set the icon, scrolling text, timestamp and the info for the views that show in the notification panel.
		Notification notification = newBuilder(mContext).setSmallIcon(notiInfo.icon).setTicker(notiInfo.ticker).setWhen(java.lang.System.currentTimeMillis())
				.setContentTitle(notiInfo.title).setContentText(notiInfo.body).build();

		if(!mute){

			if (notiInfo.vibrate)
				notification.defaults	|= Notification.DEFAULT_VIBRATE;

			if (notiInfo.sound)
				notification.sound = mNewMessageSoundUri;

			if (notiInfo.light){
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				// LED blinks 500 ms on, 1000 ms off.
				notification.ledOnMS = 500; 
				notification.ledOffMS = 1000;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			}				

			// From API 26 the silent channel ignores the sound and vibration set above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final Ringtone lRingtone = notiInfo.sound ? RingtoneManager.getRingtone(mContext, mNewMessageSoundUri) : null;
				if (lRingtone != null)
					lRingtone.play();
				if (notiInfo.vibrate)
					((Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
			}
		}
		else 
			notification.defaults = 0;


		if(notiInfo.autoCancel)
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Create a pending intent that will action on a notification click
		final Intent lNotificationIntent = MainActivity.getStartIntent(mContext, true);
		lNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Its own request code, and its extras kept current: the service notifications hold an
		// intent for the same activity under code 0.
		final PendingIntent lNotificationPendingIntent = PendingIntent.getActivity(mContext, NOTIFICATION_ID,
				lNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		notification.contentIntent = lNotificationPendingIntent;

		// Send the notification.
		// Note: NOTIFICATION_ID is unique to this application
		mNM.notify(NOTIFICATION_ID, notification);
	}

}
