/*
 * Turns message events into one status-bar notification built from unread counts, the message type
 * and the user's preferences. A received message, a read event or a destroyed message collection
 * all go through updateNotification. That method checks whether the sender's category (group or
 * private) is switched off, then asks buildNotificationData for alert flags. It then chooses
 * between a single-message body and a summary of unread counts, and hands the result to
 * NotificationHandler. Per-contact mute flags are kept in a separate preferences file, and the
 * static helpers read and toggle them without needing an instance.
 */
package com.norverex.android.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norverex.android.R;
import com.norverex.android.gui.activity.chat.ChatActivity;
import com.norverex.android.gui.util.MediaPlayerRecorder;
import com.norverex.core.Log;
import com.norverex.core.controller.MessageController;
import com.norverex.core.controller.MessageListener;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.message.MessageCollectionFacadeListener;
import com.norverex.core.model.message.MessageData;
import com.norverex.core.util.IDUtil;

/**
 * The notifier shall be responsible for notification to the user regarding any information from the app.
 * It is capable of displaying a notification with vibration and sound independent
 * on the running activity.
 */
public class Notifier implements MessageListener, MessageCollectionFacadeListener {

	/**
	 * Also used as the name of the preferences file that holds mute flags, so renaming the class
	 * changes which file isMuted reads and drops every stored mute.
	 */
	protected final static String TAG = Notifier.class.getSimpleName();

	private final NotificationHandler mNotificationHandler;
	private final Context mContext;
	/**
	 * Default preferences hold the category switches that the getters at the end of the class
	 * read.
	 */
	private final SharedPreferences mPrefs;

	public Notifier(Context context) {
		mNotificationHandler = new NotificationHandler(context);
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	@Override
	public void endOfMessageStored() {
	}

	@Override
	public boolean messageReceived(int totalUnreadMessages, int unreadMessagesFromMessageSender, final MessageData message) {
		Contactable sender = message.getSendingSource();

		// Historic messages update nothing. The method returns false whether or not a notification
		// was posted.
		if (!message.isHistoric()) {
			updateNotification(sender, totalUnreadMessages, unreadMessagesFromMessageSender, message);
		}

		return false;
	}

	@Override
	public void messagesRead(int totalUnreadMessages, int unreadMessagesFromConversation,  final Contactable endPoint) {
		// Passing a null message takes the refresh path: no alerts, and the notification is either
		// cleared or turned into a count summary.
		updateNotification(endPoint, totalUnreadMessages, unreadMessagesFromConversation, null);
	}

	/**
	 * Set up notification for new message(s).
	 */
	private void updateNotification(final Contactable interestedEndPoint, int unreadTotalMessages,
	                                final int unreadContactableMessages, final MessageData message) {
		// Continues only if the endpoint is non-null and its own category (group or private) is
		// not disabled.
		if (interestedEndPoint != null && !(interestedEndPoint.isGroup() && isGroupNotifyDisabled())
		    && !(!interestedEndPoint.isGroup() && isPrivateNotifyDisabled())) {

			final NotificationHandler.NotificationData notiInfo = new NotificationHandler.NotificationData();
			notiInfo.icon = R.drawable.stat_message;
			notiInfo.autoCancel = true;

			// With no message, null is passed in so every alert flag is switched off. Refreshing
			// counts after a read therefore never rings or vibrates again.
			buildNotificationData(notiInfo, (message != null ? interestedEndPoint : null));

			// These totals come from the controller and may differ from the counts passed in as
			// parameters.
			final int numGroupMessages = MessageController.getInstance().getTotalGroupUnreadMessages();
			final int numPrivateMessages = MessageController.getInstance().getTotalPrivateUnreadMessages();

			if (message != null) {
				// Auto-play voice?
				if (message.getType() == 3 && notiInfo.autoplayVoice) {
					notiInfo.sound = false;

					// Start playing the voice message.
					MediaPlayerRecorder.getInstance().startPlaying(message.getMessageBytes(), null, false);
				}

				// Do not notify user with notification if we are in the same window.
				if (interestedEndPoint.equals(ChatActivity.getVisibleChatContactable())) {
					Log.d(TAG, "Skip notification - message received to the active chat.");
					return;
				}
			}else {
				// Example: three private unread, private notifications disabled and no group
				// unread clears the notification instead of posting it.
				if (unreadTotalMessages < 1
				    || ( isPrivateNotifyDisabled() && (numGroupMessages < 1) ) 
				    || ( isGroupNotifyDisabled() && (numPrivateMessages < 1) ) ) {
						mNotificationHandler.clearNotification();
						Log.d(TAG, "skip notification - unread total message is 0");
						return;
				}
			}

			notiInfo.title = mContext.getText(R.string.app_name).toString();

			String messageString = null;
			if (message != null) {
				switch (message.getType()) {
					case 2: // image
						messageString = mContext.getText(R.string.image_message).toString();
						break;

					case 3: // voice
						messageString = mContext.getText(R.string.audio_message).toString();
						break;

					case 1: // text
						messageString = new String(message.getMessageBytes());
						break;

					default:
						messageString = mContext.getText(R.string.message).toString();
						break;
				}
			}

			// Single mode means every counted unread message belongs to this endpoint. Example: a
			// private contact with 2 unread while groups are disabled and numPrivateMessages is 2
			// gives single mode. With no category disabled, 2 unread out of 5 in total gives the
			// summary instead.
			boolean singleMessageMode;

			// If the category which contains the interestedEndPoint is muted we always display the number of unread messages.
			if ( !interestedEndPoint.isGroup() && isGroupNotifyDisabled() ) {
				singleMessageMode = numPrivateMessages == unreadContactableMessages;
			}else if ( interestedEndPoint.isGroup() && isPrivateNotifyDisabled() ) {
				singleMessageMode = numGroupMessages == unreadContactableMessages;
			}else {
				singleMessageMode = unreadContactableMessages == unreadTotalMessages;
			}

			// If we should use single message type of header for the notification.
			if (messageString != null && singleMessageMode) {
				if (interestedEndPoint.isGroup()) {
					notiInfo.body = interestedEndPoint.getDisplayName() + " ("
				                	+ mContext.getString(R.string.group) + ")";
				}
				else {
					notiInfo.body = interestedEndPoint.getDisplayName();
				}
				notiInfo.body = notiInfo.body + ": " + messageString;

			}
			else if (!singleMessageMode) {
				// Builds a summary from each enabled category with unread messages. Example: 1
				// private and 3 group gives the private_message text, a comma, then
				// x_group_messages formatted with 3.
				String bodyText = "";

				if ((numPrivateMessages > 0) && !isPrivateNotifyDisabled()) {
					if ( numPrivateMessages == 1 ) {
						bodyText += mContext.getString(R.string.private_message);
					}
					else {
						bodyText += String.format(mContext.getString(R.string.x_private_messages), numPrivateMessages);
					}
				}

				if ((numGroupMessages > 0) && !isGroupNotifyDisabled()) {
					if ( (numPrivateMessages > 0) && !isPrivateNotifyDisabled() ) {
						bodyText += ", " ;
					}
					
					if ( numGroupMessages == 1 ) {
						bodyText += mContext.getString(R.string.group_message);
					}
					else {
						bodyText += String.format(mContext.getString(R.string.x_group_messages), numGroupMessages);
					}
				}

				notiInfo.body = bodyText;
			}

			if (messageString != null && notiInfo.displayTicker) {
				// A 50-character text keeps its first 39 characters plus " ...", 43 characters in
				// all.
				int trimValue = 40;
				if (messageString.length() > trimValue) {
					messageString = messageString.substring(0, trimValue - 1) + " ...";
				}

				notiInfo.ticker = interestedEndPoint.getDisplayName() + ": " + messageString;
			}
			else {
				notiInfo.ticker = null;
			}

			mNotificationHandler.addNotification(notiInfo);
		}
		else {
			Log.d(TAG, "Skip notification - message received from disabled contactable type. (Or was null.)");
		}
	}

	/**
	 * A per-contact mute overrides the category settings. Autoplay voice still follows the
	 * category preference even when that category's notifications are disabled. The same object is
	 * mutated and returned.
	 */
	private NotificationHandler.NotificationData buildNotificationData(final NotificationHandler.NotificationData notiInfo,
	                                                                   final Contactable interestedEndPoint) {
		// A null endpoint is treated like a muted one.
		if (interestedEndPoint == null || isMuted(mContext, IDUtil.getUniqueId(interestedEndPoint))) {
			notiInfo.displayTicker = false;
			notiInfo.light = false;
			notiInfo.sound = false;
			notiInfo.vibrate = false;
			notiInfo.autoplayVoice = false;
		}
		else {
			if (interestedEndPoint.isGroup()) {
				if(isGroupNotifyDisabled()) {
					notiInfo.displayTicker = false;
					notiInfo.light = false;
					notiInfo.sound = false;
					notiInfo.vibrate = false;    
				}else {
					notiInfo.displayTicker = true;
					notiInfo.light = true;
					notiInfo.sound = isGroupSoundEnabled();
					notiInfo.vibrate = isGroupVibrateEnabled();
				}
				
				notiInfo.autoplayVoice = isGroupAutoVoiceEnabled();
				
			}else {
				if(isPrivateNotifyDisabled()) {
					notiInfo.displayTicker = false;
					notiInfo.light = false;
					notiInfo.sound = false;
					notiInfo.vibrate = false; 
				}else {
					notiInfo.displayTicker = true;
					notiInfo.light = true;
					notiInfo.sound = isPrivateSoundEnabled();
					notiInfo.vibrate = isPrivateVibrateEnabled();
				}
				
				notiInfo.autoplayVoice = isPrivateAutoVoiceEnabled();
			}
		}
		return notiInfo;
	}

	/**
	 * Only the presence of the key counts; the stored boolean value is never read.
	 */
	public static boolean isMuted(Context accessor, Long uniqueId) {
		SharedPreferences p = accessor.getSharedPreferences(Notifier.TAG, Context.MODE_PRIVATE);
		return p.contains(String.valueOf(uniqueId));
	}

	/**
	 * Reads and then writes without locking, so two concurrent toggles can leave the flag
	 * unchanged. commit writes synchronously.
	 */
	public static void toggleMuted(Context accessor, Long uniqueId) {
		SharedPreferences p = accessor.getSharedPreferences(Notifier.TAG, Context.MODE_PRIVATE);

		if (isMuted(accessor, uniqueId)) { // Last time we were muted
			removeContactableFromMuteProperties(p, uniqueId);
		}
		else {
			addContactableToMuteProperties(p, uniqueId);
		}
	}

	private static void removeContactableFromMuteProperties(SharedPreferences p, Long uniqueId) {
		p.edit().remove(String.valueOf(uniqueId)).commit();
	}

	private static void addContactableToMuteProperties(SharedPreferences p, Long uniqueId) {
		p.edit().putBoolean(String.valueOf(uniqueId), true).commit();
	}

	/**
	 * Notification for a message pushed to TinyPushService while the app is closed: body is the
	 * server's notification text (null if it could not be decoded), missed its count of unread
	 * messages. Sound and vibration follow the private message preferences.
	 */
	public static void notifyTinyPushIncomingMessage(NotificationHandler handler, int missed, String body) {
		// A temporary Notifier is created only to read the preferences. Its constructor also
		// builds a separate NotificationHandler, which is not used here.
		final Context context = handler.getContext();
		final Notifier settings = new Notifier(context);
		final NotificationHandler.NotificationData notiInfo = new NotificationHandler.NotificationData();
		notiInfo.icon = R.drawable.stat_message;
		notiInfo.autoCancel = true;
		notiInfo.title = context.getText(R.string.app_name).toString();
		// missed is used only when body is null.
		notiInfo.body = (body != null) ? body : String.format(context.getString(R.string.x_new_messages), missed);
		notiInfo.ticker = notiInfo.body;
		notiInfo.displayTicker = true;
		notiInfo.light = true;
		notiInfo.sound = settings.isPrivateSoundEnabled();
		notiInfo.vibrate = settings.isPrivateVibrateEnabled();
		handler.addNotification(notiInfo);
	}

	/**
	 * Tear down notifications.
	 */
	public void destroyNotifications() {
		mNotificationHandler.clearNotification();
	}

	@Override
	public void messageCollectionCreated(Contactable contactable) {
	}

	@Override
	public void messageCollectionDestroyed(Contactable contactable) {
		int unreadTotalAlert = MessageController.getInstance().getTotalUnreadMessages();
		// Passes 0 for the endpoint's count and a null message, so the notification is cleared or
		// recomputed as a count summary without alerts.
		updateNotification(contactable, unreadTotalAlert, 0, null);
	}
	
	/**
	 * Group notifications default to disabled, with sound and vibration off. Keys are looked up
	 * exactly as spelled, so a differently spelled key silently yields the default.
	 */
	public boolean isGroupNotifyDisabled() { return mPrefs.getBoolean("groupNotiticationDisabledPref", true); }
	public boolean isGroupSoundEnabled() { return mPrefs.getBoolean("groupNotificationSoundPref", false); }
	public boolean isGroupVibrateEnabled() { return mPrefs.getBoolean("groupNotificationVibratePref", false); }
	
	/**
	 * Private notifications default to enabled with sound on and vibration off.
	 */
	public boolean isPrivateNotifyDisabled() { return mPrefs.getBoolean("privateNotiticationDisabledPref", false); }
	public boolean isPrivateSoundEnabled() { return mPrefs.getBoolean("privateNotificationSoundPref", true); }
	public boolean isPrivateVibrateEnabled() { return mPrefs.getBoolean("privateNotiticationVibratePref", false); }
	
	/**
	 * Voice autoplay defaults to on for private chats and off for groups.
	 */
	public boolean isPrivateAutoVoiceEnabled() { return mPrefs.getBoolean("privateNotiticationAutoVoicePref", true); }
	public boolean isGroupAutoVoiceEnabled() { return mPrefs.getBoolean("groupNotiticationAutoVoicePref", false); }
}
