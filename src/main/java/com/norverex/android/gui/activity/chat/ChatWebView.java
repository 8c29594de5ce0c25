/*
 * Renders a chat conversation inside a WebView by turning each MessageData into a call to
 * functions defined by the page's own script, ChatWindow.js from the app assets. Java keeps
 * mMessages in the same order as the page and keeps a cache of older messages, which getHistory
 * feeds back three at a time before asking the server for more. Each append, prepend or remove
 * also re-renders the neighbouring message, so that the grouping of consecutive messages from the
 * same sender stays correct. Scripts issued before the page reports javascriptLoaded through the
 * JavaInterface bridge are queued and then replayed in order.
 */
package com.norverex.android.gui.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Picture;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.common.Constants;
import com.norverex.android.gui.activity.ImageGalleryActivity;
import com.norverex.android.gui.util.DateTimeUtil;
import com.norverex.android.gui.util.EmoticonHandler;
import com.norverex.android.gui.util.MediaPlayerRecorder;
import com.norverex.android.sound.AudioPlayer;
import com.norverex.android.storage.BinaryMessageStore;
import com.norverex.android.util.Generic;
import com.norverex.core.constants.GroupAdminConstants;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.controller.AvatarController;
import com.norverex.core.controller.BridgeController;
import com.norverex.core.controller.ContactListController;
import com.norverex.core.controller.GroupController;
import com.norverex.core.controller.GroupControllerBase;
import com.norverex.core.controller.MessageController;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.ContactableObserver;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.group.GroupContactsCollection;
import com.norverex.core.model.group.GroupData;
import com.norverex.core.model.message.MessageData;
import com.norverex.core.util.JpegUtil;
import com.norverex.core.util.TimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;

public class ChatWebView extends WebView {

	private static final String TAG = ChatWebView.class.getSimpleName();
	private final Context mContext;
	/**
	 * Null until assignChat runs; while it is null, no avatar download is started for senders that
	 * have no stored avatar.
	 */
	private ChatActivityWeb mChatActivity = null;
	/**
	 * Listeners for context-menu requests raised from the page; every add and every walk of the
	 * list happens inside a synchronized block.
	 */
	private Vector<ChatWebViewListener> mChatListeners = new Vector<ChatWebViewListener>();
	/**
	 * One-shot listeners: each one is told once when the page reports commitFinished, and the
	 * whole list is then cleared.
	 */
	private Vector<CommitListener> mCommitListeners = new Vector<CommitListener>();
	private Contactable mChatContactable = null;
	/**
	 * Number of older messages that one tap on the history button adds, first taken from the cache
	 * and then requested from the server.
	 */
	static final int HISTORY_MSGS_TO_REQUEST = 3;
	/**
	 * Set when a history request goes to the server and cleared by setEndOfMessageStored; while it
	 * is set, further history taps are ignored.
	 */
	private boolean mGettingHistory = false;
	/**
	 * Starts true so that the first content to render makes the view follow the bottom of the
	 * page.
	 */
	private boolean mPageAtBottom = true;
	/**
	 * Stays false until the page calls javascriptLoaded; until then, executeJavascript queues
	 * scripts instead of running them.
	 */
	private boolean mJavaScriptLoaded = false;
	/**
	 * Set by scrollToBottom so that later growth of the page keeps the view pinned to the bottom;
	 * cleared once the page reports that the bottom was reached.
	 */
	private boolean mScrollingFromMethod = false;
	/**
	 * How many messages the last server history request asked for, that is, three minus the number
	 * served from the cache.
	 */
	private int mHistoryCount = 0;
	/**
	 * Height of the last rendered picture, used as the page height in the bottom-of-page checks.
	 */
	private int mPictureHeight = 0;
	/**
	 * Messages in display order, oldest at index 0, because prepend inserts at the front and
	 * append adds at the end; neighbour lookups rely on this order.
	 */
	private Vector<MessageData> mMessages = new Vector<MessageData>();
	/**
	 * getHistory takes messages from the end of this list, so the last cached message is shown
	 * directly above the messages already on screen.
	 */
	private Vector<MessageData> mCachedMessages = new Vector<MessageData>();
	private Vector<String> mPostponedJavascript = new Vector<String>();
	/**
	 * Prefixes naming the script-side object that handles an action; joined with a method name
	 * they give calls such as "append.textMessage(".
	 */
	private static final String JS_UPDATE_FUNCT = "update.";
	private static final String JS_APPEND_FUNCT = "append.";
	private static final String JS_PREPEND_FUNCT = "prepend.";

	/**
	 * The page loads jQuery and ChatWindow.js from the assets and picks one of three stylesheets
	 * by device pixel ratio. The body starts empty and is filled only through the script calls
	 * built below.
	 */
	private static final String BASE_HTML = "<!DOCTYPE HTML><HTML><HEAD><TITLE>ChatActivityWeb</TITLE><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width\"><script type=\"text/javascript\" src=\"file:///android_asset/javascript/jquery.min.js\"></script><script type=\"text/javascript\" src=\"file:///android_asset/javascript/ChatWindow.js\"></script><script type=\"text/javascript\">$(document).ready(function(){jQuery.fx.interval = 25;});});</script><script type=\"text/javascript\">requestOnLoadCallback();</script><link href=\"file:///android_asset/css/theme_messages_hdpi.css\" media=\"screen and (-webkit-device-pixel-ratio: 1.5)\" rel=\"stylesheet\" type=\"text/css\"><link href=\"file:///android_asset/css/theme_messages_mdpi.css\" media=\"screen and (-webkit-device-pixel-ratio: 1.0)\" rel=\"stylesheet\" type=\"text/css\"><link href=\"file:///android_asset/css/theme_messages_ldpi.css\" media=\"screen and (-webkit-device-pixel-ratio: 0.75)\" rel=\"stylesheet\" type=\"text/css\"></HEAD><BODY></BODY></HTML>";

	/**
	 * Receives context-menu requests for the sender of a message the user long-presses in the
	 * page; they are raised from openContextMenu.
	 */
	interface ChatWebViewListener {
		public void onContextMenuRequested(Contactable item);

		public ContactableObserver getContactListener();
	}

	interface CommitListener {
		public void onCommitFinished();
	}

	/**
	 * Each constructor stores the context before initialise runs; initialise registers the bridge
	 * and loads the base page.
	 */
	public ChatWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

		initialise();
	}

	public ChatWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		initialise();
	}

	public ChatWebView(Context context) {
		super(context);
		mContext = context;

		initialise();
	}

	public void addChatWebViewListener(ChatWebViewListener chatListener) {
		synchronized (mChatListeners) {
			mChatListeners.add(chatListener);
		}
	}

	/**
	 * Only ContactData senders are observed; any other kind of Contactable is skipped without
	 * registering anything.
	 */
	private void addContactUpdateListener(Contactable contactable,
			ContactableObserver observer) {
		if (contactable instanceof ContactData) {
			ContactListController controller = ContactListController
					.getInstance();
			controller.addContactObserver((ContactData) contactable, observer);
		}
	}

	/**
	 * Runs once per message, so a sender who appears in several messages is passed to the
	 * controller once for each of those messages.
	 */
	public void addListenerForContacts(ContactableObserver observer) {
		for (int i = 0; i < mMessages.size(); i++) {
			Contactable source = mMessages.get(i).getSendingContact();
			if (source instanceof ContactData) {
				ContactListController controller = ContactListController
						.getInstance();
				controller.addContactObserver((ContactData) source, observer);
			}
		}
	}

	/**
	 * Appends a message to the chat view and registers the observer for its sender.
	 * 
	 * @param message
	 *            the MessageData to add to the view
	 */
	public void appendMessage(MessageData message, ContactableObserver observer) {
		// Delegates with scrollToBottom set to false.
		appendMessage(message, observer, false);
	}

	public void appendMessage(MessageData message,
			ContactableObserver observer, boolean scrollToBottom) {
		if (message != null) {
			// The message must be in mMessages before the script is built, because
			// getJavascriptMethodString finds its neighbours there; as the last entry, it always
			// renders with isBottom true.
			mMessages.add(message);
			addContactUpdateListener(message.getSendingContact(), observer);
			String js = getJavascriptMethodString(message, JS_APPEND_FUNCT, -1);
			String replaceJs = null;
			// The previous message is re-rendered with the update action so that its isBottom flag
			// can turn false. Example: A sends text t1 and then text t2; t2 is appended with isTop
			// false, and t1 is updated with isBottom false.
			int prevIndex = mMessages.indexOf(message) - 1;
			if (prevIndex > -1) {
				MessageData prev = mMessages.elementAt(prevIndex);
				if (prev.getMimeType().startsWith("text/")
						|| prev.getMimeType().startsWith("audio/")
						|| prev.getMimeType().equals("image/jpeg")) {
					replaceJs = generateReplaceMessageText(prev, -1);
				}
			}
			// When no script can be built, the message stays in mMessages but nothing is drawn,
			// and the neighbour update is skipped as well.
			if (js != null && js.length() > 0) {
				executeJavascript(js);
				if (replaceJs != null) {
					executeJavascript(replaceJs);
				}
			} else {
				Log.e(TAG, "Error processing message.");
			}

		}
	}

	/**
	 * Associates a contactable with this chat window.
	 * 
	 * @param contactable
	 *            the contactable to associate with
	 */
	public void assignChat(final Contactable contactable,
			ChatActivityWeb chatActivity) {
		// Must be called before any history tap, because getHistory requests server history for
		// mChatContactable.
		mChatContactable = contactable;
		mChatActivity = chatActivity;

		// Non-bridged chats always get the history button. Bridged one-to-one chats get it only
		// when the preference is on, the bridge type supports history and the account is premium.
		// Bridged groups never get it.
		if (!mChatContactable.isBridgedContact()) {
			executeJavascript("javascript:insertHistoryButton('"
					+ mContext.getString(R.string.tap_to_retrieve_history)
					+ "');");
		} else if (!mChatContactable.isGroup()) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			boolean thirdPartyHistoryPref = sp.getBoolean("thirdPartyHistoryPref", false);
			if (thirdPartyHistoryPref){
				ContactData bridgeContact = (ContactData) mChatContactable;
				int bridgeType = bridgeContact.getBridge().getBridgeTypeId();
				if (BridgeController.getInstance()
						.getSupportedBridgeType(bridgeType).supportsHistory()) {
					if (MyAccountController.getInstance().isPremiumAccount()) {
						executeJavascript("javascript:insertHistoryButton('"
								+ mContext.getString(R.string.tap_to_retrieve_history)
								+ "');");
					}
				}
			}
		}
	}

	/**
	 * The listener is queued before commitUpdate is sent to the page, so that the commitFinished
	 * callback can find it; a null listener only triggers the commit.
	 */
	public void commitUpdate(CommitListener chatListener) {
		Log.d(TAG, "Commit update method called.");
		if (chatListener != null) {
			synchronized (mCommitListeners) {
				mCommitListeners.add(chatListener);
			}
		}
		executeJavascript("javascript:commitUpdate();");
	}

	/**
	 * Gives an empty string unless the sender is a ContactData and this chat is a group. The owner
	 * is matched by id first; other members are labelled by their admin status, and a banned
	 * member reuses the silenced style. The escaped quotes become class=\"...\" in the Java
	 * string, so they survive inside the double-quoted argument of the script call.
	 */
	private String createGroupLevelString(Contactable contact, boolean htmlColor) {
		String groupLevel = "";
		GroupControllerBase groupController = GroupController.getInstance();
		if (contact instanceof ContactData) {
			if (mChatContactable instanceof GroupData) {
				GroupData group = (GroupData) mChatContactable;
				if (group.getOwnerId() == contact.getId()) {
					groupLevel = mContext.getString(R.string.owner);
					if(htmlColor) {
						groupLevel = "<span class=\\\"flagOwner\\\">" + groupLevel + "</span>";
					}
				} else {
					GroupContactsCollection.GroupContact groupContact = groupController.getGroupContact(
							group.getId(), group.getBridgeId(),
							contact.getId());
					if (groupContact != null) {
						GroupAdminConstants.GroupAdminStatus status = groupContact.getAdminStatus();
						if (status == GroupAdminConstants.GROUP_ACTION_SILENCE_MEMBER) {
							groupLevel = mContext.getString(R.string.silenced);
							if(htmlColor) {
								groupLevel = "<span class=\\\"flagSilenced\\\">" + groupLevel + "</span>";
							}
						} else if (status == GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER) {
							groupLevel = mContext.getString(R.string.mod);
							if(htmlColor) {
								groupLevel = "<span class=\\\"flagMod\\\">" + groupLevel + "</span>";
							}
						} else if (status == GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER) {
							groupLevel = mContext.getString(R.string.admin);
							if(htmlColor) {
								groupLevel = "<span class=\\\"flagAdmin\\\">" + groupLevel + "</span>";
							}
						} else if (status == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
							groupLevel = mContext.getString(R.string.ban);
							if(htmlColor) {
								groupLevel = "<span class=\\\"flagSilenced\\\">" + groupLevel + "</span>";
							}
						}
					}
				}
			}
		}
		return groupLevel;
	}


	/**
	 * The checks run in priority order, so only one label is chosen; for example, privs 0x201000
	 * gives the staff label alone. The 0x40000 label is shown only when the viewing account is
	 * staff or VIP.
	 */
	private String createPriviledgesString(Contactable contact, boolean htmlColor) {
		String privileges = "";
		if (contact instanceof ContactData) {
			int privs = ((ContactData) contact).getPriviliges();
			if ((privs & 0x1000) != 0) {
				privileges = mContext.getString(R.string.staff);
				if(htmlColor) {
					privileges = "<span class=\\\"flagStaff\\\">" + privileges + "</span>";
				}
			} else if ((privs & 0x200000) != 0) {
				privileges = mContext.getString(R.string.vip);
				if(htmlColor) {
					privileges = "<span class=\\\"flagVIP\\\">" + privileges + "</span>";
				}
			} else if ((privs & 0x40000) != 0
					&& (MyAccountController.getInstance().isStaff() || MyAccountController
							.getInstance().isVip())) {
				privileges = mContext.getString(R.string.pest);
				if(htmlColor) {
					privileges = "<span class=\\\"flagPest\\\">" + privileges + "</span>";
				}
			}
		}
		return privileges;
	}

	/**
	 * Creates the ID for a message.
	 * 
	 * @param message
	 *            the message to construct the ID for
	 * @param contact
	 *            the contact that is associated with the message
	 * @return unique ID for that message
	 */
	private String createUniqueHtmlString(MessageData message, Contactable contact) {
		// Format is chatContactId_senderId_serverTimestamp_identityHash; callers pass the sender
		// as contact. Because identityHashCode belongs to the object instance, removeMessage and
		// openContextMenu find a message only through the same MessageData object that was
		// rendered.
		return contact.getId() + "_"
				+ message.getSendingContact().getId() + "_"
				+ message.getServerTimeStamp() + "_"
				+ System.identityHashCode(message);
	}

	/**
	 * Scripts run in the page as javascript: URLs; before the page has loaded they are queued in
	 * call order, so nothing issued early is lost.
	 */
	private void executeJavascript(String javascript) {
		if (mJavaScriptLoaded) {
			loadUrl(javascript);
		} else {
			mPostponedJavascript.add(javascript);
		}
	}

	/**
	 * The update action redraws an existing message in place; messageProgress of -1 means that no
	 * percentage is shown. Returns null when the message cannot be rendered.
	 */
	private String generateReplaceMessageText(MessageData message, int messageProgress) {
		String js = null;
		if (message != null) {
			js = getJavascriptMethodString(message, JS_UPDATE_FUNCT, messageProgress);
			if (js != null && js.length() > 0) {
				return js.toString();
			} else {
				Log.e(TAG, "Error processing message.");
			}
		}
		return null;
	}

	/**
	 * Offline and invisible contacts, and any Contactable that is not a ContactData, get the
	 * offline icon. Online contacts get an icon by device type; an unlisted type falls back to the
	 * PC icon.
	 */
	private String getCorrectDevicePath(Contactable contactable) {
		StringBuffer sb = new StringBuffer("file:///android_asset/chat_icons/");
		if (contactable instanceof ContactData) {
			ContactData contact = (ContactData) contactable;
			if (contact.getOnlineStatus() != OnlineConstants.STATUS_OFFLINE
					&& contact.getOnlineStatus() != OnlineConstants.STATUS_INVISIBLE) {
				switch (contact.getDeviceType()) {
				case 3:
					sb.append("contact_mobile.png");
					break;
				case 4:
					sb.append("contact_mac.png");
					break;
				case 5:
					sb.append("contact_iphone.png");
					break;
				case 6:
					sb.append("contact_ipad.png");
					break;
				case 7:
					sb.append("contact_android.png");
					break;
				case 1:
					sb.append("contact_bot.png");
					break;
				default:
					sb.append("contact_pc.png");
				}
				return sb.toString();
			}
		}
		sb.append("contact_offline.png");
		return sb.toString();
	}

	public long getEarliestMessageTimestamp() {
		// An empty list yields the current time, so the first history request asks for messages
		// older than now.
		return mMessages.size() > 0 ? mMessages.get(0).getLocalTimeStamp() : System.currentTimeMillis();
	}

	public int getHistoryCount() {
		return mHistoryCount;
	}

	private String getJavascriptMethodString(MessageData messageData, String action, int progress) {
		StringBuffer sb = new StringBuffer();
		String message = null;
		String messageMethod = null;
		boolean coloredTags = true;
		boolean isHtml = false;

		// Text is decoded as UTF-8, then HTML-encoded and escaped for the script string. It is
		// wrapped as RTL when needed, then links and emoticon markup are added to the escaped
		// HTML.
		if (messageData.getMimeType().startsWith("text/")) {
			try {
				message = new String(messageData.getMessageBytes(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				message = new String(messageData.getMessageBytes());
			}
			message = parseTextForJavascript(message, true);
			// With the default left-to-right direction, isRightToLeft is true only when the whole
			// text is right-to-left; mixed text is not wrapped.
			Bidi bidiTest = new Bidi(message, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
			if (bidiTest.isRightToLeft()) {
				message = "<div dir=\\\"RTL\\\">" + message + "</div>";
			}
			message = Generic.addHyperlinks(Generic.addGroupLinks(message, mContext));
			StringBuffer emoticonBuilder = new StringBuffer(message);
			EmoticonHandler.getInstance(getResources()).parseEmoticonsHtml(emoticonBuilder, Generic.isHdpi(mContext));
			message = emoticonBuilder.toString();
			isHtml = true;
			messageMethod = "textMessage(\"";
		} else if (messageData.getMimeType().startsWith("audio/")) {
			try {
				BinaryMessageStore messageStore = new BinaryMessageStore(mContext,
						Constants.CHAT_MESSAGES_CACHE_PATH);
				message = messageStore.storeMessage(messageData);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Problem storing audio.", e);
			} catch (IOException e) {
				Log.e(TAG, "Problem storing audio.", e);
			}
			if (message == null){
				message = "file://";
			}
			messageMethod = "voiceMessage(\"";
		} else if (messageData.getMimeType().startsWith("image/")) {
			// The payload is a JPEG followed by HTML. The JPEG length is read from its header and
			// the rest is copied; for example, 10,000 bytes with an 8,000-byte JPEG leave 2,000
			// bytes of HTML. That HTML is escaped without HTML encoding, so its markup survives,
			// and its flags stay plain text. Any exception leaves message null, so nothing is
			// rendered.
			if (messageData.getMimeType().equals("image/jpeghtml")) {
				try {
					byte[] messageBytes = messageData.getMessageBytes();
					int jpegLength = JpegUtil.getJpegLengthFromHeader(messageBytes);
					int htmlLength = messageBytes.length - jpegLength;
					byte[] htmlMessageBytes = new byte[htmlLength];
					System.arraycopy(messageBytes, jpegLength, htmlMessageBytes, 0, htmlLength);
					try {
						message = new String(htmlMessageBytes, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						message = new String(htmlMessageBytes);
					}
					message = parseTextForJavascript(message, false);
					messageMethod = "htmlMessage(\"";
					isHtml = true;
					coloredTags = false;
				} catch (Exception e) {
				}
			} else {
				try {
					BinaryMessageStore messageStore = new BinaryMessageStore(mContext,
							Constants.CHAT_MESSAGES_CACHE_PATH);
					message = "file://" + messageStore.storeMessage(messageData);
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "Problem storing image.", e);
				} catch (IOException e) {
					Log.e(TAG, "Problem storing image.", e);
				}
				messageMethod = "imageMessage(\"";
			}
		} else if (messageData.getMimeType().startsWith("norverex/")) {
			// The payload is ASCII "targetId:type"; for example, "12345:2" gives target 12345 and
			// type 2, which are passed on to createGroupActionText.
			if (messageData.getMimeType().equals("norverex/x-group")) {
				if(messageData.getMessageBytes() != null) {
					String data = new String(messageData.getMessageBytes());
					int split = data.indexOf(':');
					long targetId = Long.valueOf(data.substring(0, split));
					int type = Integer.valueOf(data.substring(split + 1, data.length()));
					Contactable target = ContactListController.getInstance().getContact(targetId);
					message = Generic.createGroupActionText(mContext, messageData.getSendingContact(), target, type);
					message = parseTextForJavascript(message, true);
				}
			} else {
				try {
					message = new String(messageData.getMessageBytes(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					message = new String(messageData.getMessageBytes());
				}
			}
			messageMethod = "systemMessage(\"";
		} else {
			// message stays null here, so the method returns null and callers log an error.
			Log.w(TAG, "Unsupported MIMETYPE: " + messageData.getMimeType());
		}

		if (message != null && messageData != null) {
			// Produces a prefix such as "javascript:append.textMessage(\"", and the arguments
			// follow it.
			sb.append("javascript:" + action + messageMethod);

			ContactData me = MyAccountController.getInstance().getContactData();
			boolean isSender = messageData.getSendingContact().equals(me);
			Contactable contact = messageData.getSendingContact();
			String unique = createUniqueHtmlString(messageData, contact);
			String time = null;
			// Progress wins over status; for example, progress 40 shows "40%". Status 2 shows a
			// time taken from the response timestamp converted to local time, or from the local
			// timestamp when the response timestamp is -1. Any unlisted status shows the error
			// string.
			if (progress != -1) {
				time = progress + "%";
			} else if (messageData.getStatus() == 0) {
				time = mContext.getString(R.string.sending);
			} else if (messageData.getStatus() == 3) {
				time = mContext.getString(R.string.capturing);
			} else if (messageData.getStatus() == 1) {
				time = mContext.getString(R.string.receiving);
			} else if (messageData.getStatus() == 4) {
				time = mContext.getString(R.string.failed);
			} else if (messageData.getStatus() == 2) {
				if (messageData.getResponseTimestamp() != -1) {
					time = DateTimeUtil.produceLocalisedTimeStamp(
							TimeUtil.calculateLocalTime(messageData.getResponseTimestamp()), mContext);
				} else {
					time = DateTimeUtil.produceLocalisedTimeStamp(messageData.getLocalTimeStamp(), mContext);
				}
			} else {
				time = mContext.getString(R.string.error);
			}
			boolean isOffline = false;
			if (contact.getOnlineStatus() == OnlineConstants.STATUS_INVISIBLE
					|| contact.getOnlineStatus() == OnlineConstants.STATUS_OFFLINE) {
				isOffline = true;
			}
			String avatarChecksumString = AvatarController.getInstance().getCurrentChecksum(contact);
			boolean hasAvatar = false;
			// A stored avatar is used only when a checksum exists and the app supports avatars.
			// Putting the checksum in the query gives a new URL whenever the avatar changes.
			if (avatarChecksumString != null && NorverexApplication.getInstance(mContext).isAvatarSupported()) {
				hasAvatar = true;
			}

			String avatarPath = null;
			if (hasAvatar) {
				avatarPath = "file://" + AvatarController.getInstance().getStoragePath()
						+ AvatarController.getInstance().getAvatarHashcode(contact)
						+ ".ava?cachebuster=" + avatarChecksumString;
			} else {
				// Without a stored avatar, the device icon is shown and a 104-pixel avatar is
				// requested, with the activity receiving the result.
				avatarPath = getCorrectDevicePath(contact);
				if (mChatActivity != null) {
					AvatarController.getInstance().getAvatar(
							messageData.getSendingContact(), 104, mChatActivity);
				}
			}

			MessageData next = null;
			MessageData prev = null;
			// The neighbours come from the message's position in mMessages, so a message must
			// already be in the list for its grouping flags to be computed.
			int prevIndex = mMessages.indexOf(messageData) - 1;
			int nextIndex = mMessages.indexOf(messageData) + 1;
			if (prevIndex > -1) {
				prev = mMessages.elementAt(prevIndex);
			}
			if (nextIndex < mMessages.size()) {
				next = mMessages.elementAt(nextIndex);
			}
			boolean isTop = true;
			boolean isBottom = true;

			// A message starts a new visual group unless the previous message has the same sender
			// id and is text, audio or a plain JPEG; isBottom applies the same test to the next
			// message.
			if (prev != null
					&& prev.getSendingContact().getId() == messageData.getSendingContact().getId()) {
				if (prev.getMimeType().startsWith("text/")
						|| prev.getMimeType().equals("image/jpeg")
						|| prev.getMimeType().startsWith("audio/")) {
					isTop = false;
				}
			}
			if (next != null
					&& next.getSendingContact().getId() == messageData.getSendingContact().getId()) {
				if (next.getMimeType().startsWith("text/")
						|| next.getMimeType().equals("image/jpeg")
						|| next.getMimeType().startsWith("audio/")) {
					isBottom = false;
				}
			}

			String privs = createPriviledgesString(contact, coloredTags);
			String admin = createGroupLevelString(contact, coloredTags);
			String combined = "";

			// Privileges come first and the admin level second, joined by " | " only when both are
			// present; for example, staff and mod give "Staff | Mod".
			if (privs.length() > 0 && admin.length() > 0) {
				combined += " | ";
			}
			combined += admin;
			combined = privs + combined;

			if(isHtml) {
				// HTML messages can contain elements with the classes nickname, flags or
				// timestamp, written with escaped quotes. The name, flags and time are inserted
				// right after each such opening tag. $0 keeps the matched tag, and
				// quoteReplacement keeps $ or a backslash in a display name literal.
				message = message.replaceAll("class=\\\\\"nickname\\\\\".*?>",
						"$0" + Matcher.quoteReplacement(parseTextForJavascript(contact.getDisplayName(), true)));
				message = message.replaceAll("class=\\\\\"flags\\\\\".*?>", "$0" + combined);
				message = message.replaceAll("class=\\\\\"timestamp\\\\\".*?>", "$0" + time);
			}

			// Eleven arguments follow, in order: id, isSender, name, flags, time, message, avatar
			// path, isOffline, isTop, isBottom and a no-avatar flag. Strings are quoted and
			// booleans are bare.
			sb.append(unique + "\", ");
			sb.append(isSender + ", \"");
			sb.append(parseTextForJavascript(contact.getDisplayName(), true) + "\", \"");
			sb.append(combined + "\", \"");
			sb.append(time + "\", \"");
			sb.append(message + "\", \"");
			sb.append(avatarPath + "\", ");
			sb.append(isOffline + ", ");
			sb.append(isTop + ", ");
			sb.append(isBottom + ", ");
			sb.append(!hasAvatar + ");");
			return sb.toString();
		}
		return null;
	}

	private void initialise() {
		// The bridge is registered under the name that page scripts use for callbacks such as
		// javascriptLoaded, onScroll and getHistory.
		addJavascriptInterface(new JavaScriptInterface(), "JavaInterface");

		try {
			// setOverScrollMode is looked up by reflection, so this code still runs where the
			// method does not exist; in that case the NoSuchMethodException is ignored.
			Method mWebview_SetOverScroll = WebView.class.getMethod(
					"setOverScrollMode", int.class);
			if (mWebview_SetOverScroll != null) {
				try {
					mWebview_SetOverScroll.invoke(this,
							WebView.OVER_SCROLL_NEVER);
				} catch (Exception e) {
					Log.e(TAG, "Couldn't invoke setOverScroll(...)", e);
				}
			}
		} catch (NoSuchMethodException e) {
		}

		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setSupportZoom(false);
		setHorizontalScrollBarEnabled(false);

		setPictureListener(new PictureListener() {
			@Override
			public void onNewPicture(WebView view, Picture picture) {
				Log.v(TAG, "New picture: " + picture.getWidth() + ", " + picture.getHeight());
				Log.v(TAG, "New picture: At bottom = " + mPageAtBottom + ", ScrollingFromMethod = "
						+ mScrollingFromMethod);
				// The view follows the content only when it grows. For example, a height change
				// from 800 to 1000 scrolls down if the user was at the bottom or scrollToBottom
				// was called earlier.
				if (picture.getHeight() > mPictureHeight) {
					if (mPageAtBottom || mScrollingFromMethod) {
						scrollToBottom();
					}
				}
				mPictureHeight = picture.getHeight();
			}
		});

		loadDataWithBaseURL("", BASE_HTML, null, null, null);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	/**
	 * Called with scroll offsets reported by the page script. The view is at the bottom when its
	 * height plus the offset reaches the picture height; for example, 600 plus 400 against 1000
	 * counts as the bottom. Reaching the bottom also clears mScrollingFromMethod.
	 */
	protected void onScrollChangedJavaScript(int l, int t) {
		Log.v(TAG, "onScrollChanged(...): " + l + ", " + t + " Webview Height: " + getHeight()
				+ "(" + (getHeight() + t) + ") WebPageHeight: " + mPictureHeight);
		if (getHeight() + t >= mPictureHeight) {
			if (mPageAtBottom == false) {
				Log.v(TAG, "Set at bottom of page, mScrollingFromMethod=false");
				mPageAtBottom = true;
				mScrollingFromMethod = false;
			}
		} else {
			if (mPageAtBottom == true) {
				Log.v(TAG, "Set not at bottom of page.");
				mPageAtBottom = false;
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		// Any resize, such as the keyboard opening, jumps to the bottom whatever the previous
		// position was.
		scrollToBottom();
	}

	/**
	 * Static and therefore shared by every instance; parseTextForJavascript locks it for the whole
	 * conversion.
	 */
	static final StringBuffer sStringBuffer = new StringBuffer();

	/**
	 * With htmlEncode, TextUtils.htmlEncode turns quotes into entities; newlines and U+2028 become
	 * <br>, carriage returns are dropped and backslashes are doubled. Without it, backslashes and
	 * both kinds of quote are escaped and line breaks are removed. The index moves past inserted
	 * text and steps back after deletions; for example, "x\ny" becomes "x<br>y".
	 */
	private String parseTextForJavascript(String text, boolean htmlEncode) {
		synchronized (sStringBuffer) {
			sStringBuffer.setLength(0);

			String s;
			if (htmlEncode) {
				s = TextUtils.htmlEncode(text);
			} else {
				s = text;
			}

			sStringBuffer.append(s);

			for (int i = 0; i < sStringBuffer.length(); i++) {
				if (htmlEncode) {
					if (sStringBuffer.charAt(i) == '\n') {
						sStringBuffer.replace(i, i + 1, "<br>");
						i = i + 3;
					} else if (sStringBuffer.charAt(i) == '\r') {
						sStringBuffer.deleteCharAt(i);
						i = i - 1;
					} else if (sStringBuffer.charAt(i) == '\u2028') { // Line separator character.
						sStringBuffer.replace(i, i + 1, "<br>");
						i = i + 3;
					} else if (sStringBuffer.charAt(i) == '\\') {
						sStringBuffer.insert(i, '\\');
						i = i + 1;
					}
				} else {
					if (sStringBuffer.charAt(i) == '\\') {
						sStringBuffer.insert(i, '\\');
						i = i + 1;
					} else if (sStringBuffer.charAt(i) == '\"') {
						sStringBuffer.insert(i, '\\');
						i = i + 1;
					} else if (sStringBuffer.charAt(i) == '\'') {
						sStringBuffer.insert(i, '\\');
						i = i + 1;
					} else if (sStringBuffer.charAt(i) == '\n') {
						sStringBuffer.deleteCharAt(i);
						i = i - 1;
					} else if (sStringBuffer.charAt(i) == '\r') {
						sStringBuffer.deleteCharAt(i);
						i = i - 1;
					}
				}
			}
			return sStringBuffer.toString();
		}
	}

	public void prependMessage(MessageData message, ContactableObserver observer) {
		if (message != null) {
			// Inserted at index 0, so the message renders with isTop true. The message now at
			// index 1 is updated so its isTop flag can turn false, but only for the exact types
			// text/plain, audio/x-speex and image/jpeg.
			mMessages.add(0, message);
			addContactUpdateListener(message.getSendingContact(), observer);
			String js = getJavascriptMethodString(message, JS_PREPEND_FUNCT, -1);
			String replaceJs = null;
			if (mMessages.size() > 1) {
				MessageData next = mMessages.elementAt(1);
				if (next.getMimeType().equals("text/plain")
						|| next.getMimeType().equals("audio/x-speex")
						|| next.getMimeType().equals("image/jpeg")) {
					replaceJs = generateReplaceMessageText(next, -1);
				}
			}
			if (js != null && js.length() > 0) {
				executeJavascript(js);
				if (replaceJs != null) {
					executeJavascript(replaceJs);
				}
			} else {
				Log.e(TAG, "Error processing message.");
			}
		}
	}

	public void putMessageInCache(MessageData messageData) {
		mCachedMessages.add(messageData);
	}

	public void removeHistoryButton() {
		executeJavascript("javascript:removeHistoryButton();");
	}

	public void removeMessage(MessageData message) {
		// The id has to match the one used when the message was rendered, so it is computed before
		// the message leaves the list; a message that is not found leaves index at -1, and no
		// neighbour is touched.
		String removeText = createUniqueHtmlString(message, message.getSendingContact());
		removeText = "javascript:removeMessage(\"" + removeText + "\");";
		executeJavascript(removeText);
		int index = mMessages.indexOf(message);
		mMessages.remove(message);
		MessageData prev = null;

		// After removal, the previous message sits at index-1 and the following one has moved into
		// index, and each is re-rendered so its grouping flags change.
		int prevIndex = index - 1;
		if (prevIndex > -1) {
			prev = mMessages.elementAt(prevIndex);
			if (prev.getMimeType().startsWith("text/")
					|| prev.getMimeType().startsWith("audio/")
					|| prev.getMimeType().equals("image/jpeg")) {
				executeJavascript(generateReplaceMessageText(prev, -1));
			}
		}
		if (index > -1 && index < mMessages.size() - 1) {
			MessageData next = mMessages.elementAt(index);
			if (next.getMimeType().startsWith("text/")
					|| next.getMimeType().startsWith("audio/")
					|| next.getMimeType().equals("image/jpeg")) {
				executeJavascript(generateReplaceMessageText(next, -1));
			}
		}
	}

	public void scrollToBottom() {
		// Jumps to the end of the page; setting the flag keeps the view following the content that
		// is still rendering.
		pageDown(true);
		mScrollingFromMethod = true;
	}

	public void setEndOfMessageStored() {
		executeJavascript("javascript:changeHistoryButtonText(\""
				+ mContext.getString(R.string.tap_to_retrieve_history) + "\");");
		// Reopens history taps after a server history request has finished.
		mGettingHistory = false;
	}

	public void setFontSize(int fontSize) {
		executeJavascript("javascript:setFontSize(" + fontSize + ");");
	}

	public void stallForUpdate() {
		executeJavascript("javascript:stallForUpdate();");
	}

	public void updateMessage(MessageData message, int percent) {
		// The percentage is shown in place of the time, for example during a transfer.
		String updateMethod = generateReplaceMessageText(message, percent);
		if (updateMethod != null) {
			executeJavascript(updateMethod);
		}
	}

	/**
	 * Every message from that contact is redrawn so that changes such as name, status or
	 * privileges appear; senders are compared with equals.
	 */
	public void updateMessages(Contactable contactable) {
		for (int i = 0; i < mMessages.size(); i++) {
			Contactable source = mMessages.get(i).getSendingContact();
			if (source.equals(contactable)) {
				String updateMethod = generateReplaceMessageText(mMessages.get(i),
						-1);
				if (updateMethod != null) {
					executeJavascript(updateMethod);
				}
			}
		}
	}

	public void removeAllMessages() {
		mMessages.clear();
		mCachedMessages.clear();
		// mHistoryCount and the scroll flags keep their values.
		executeJavascript("javascript:clearMessages();");
	}

	/**
	 * Page scripts call these methods through the name JavaInterface; Android runs such calls on a
	 * WebView background thread rather than on the UI thread.
	 */
	private class JavaScriptInterface {

		private final String TAG = JavaScriptInterface.class.getSimpleName();

		public void commitChanges() {
			Log.w(TAG, "Committing changes");
			// The page asks for the commit, and Java passes the request back to the page through
			// the normal script path.
			executeJavascript("javascript:commitChanges();");
		}

		public void commitFinished() {
			Log.v(TAG, "Finished committing.");
			synchronized (mCommitListeners) {
				for (int i = 0; i < mCommitListeners.size(); i++) {
					mCommitListeners.elementAt(i).onCommitFinished();
				}
				mCommitListeners.clear();
			}
		}

		public void d(String debugText) {
			Log.d(TAG, debugText);
		}

		public void e(String errorText) {
			Log.e(TAG, errorText);
		}

		/**
		 * Cached messages are served first, newest first, up to three. Any shortfall is requested
		 * from the server for messages older than the earliest one shown. For example, one cached
		 * message is prepended and two more are requested. Bottom-following is switched off so
		 * that the added messages do not pull the view down.
		 */
		public void getHistory() {
			if (mGettingHistory == false) {
				mPageAtBottom = false;
				mScrollingFromMethod = false;
				int itemsAdded = 0;
				for (int i = 0; i < HISTORY_MSGS_TO_REQUEST; i++) {
					int removalItem = mCachedMessages.size() - 1;
					if (removalItem < mCachedMessages.size() && removalItem > -1) {
						prependMessage(mCachedMessages.remove(removalItem), null);
						itemsAdded++;
					} else {
						break;
					}
				}
				if (itemsAdded < HISTORY_MSGS_TO_REQUEST) {
					mHistoryCount = HISTORY_MSGS_TO_REQUEST - itemsAdded;
					executeJavascript("javascript:changeHistoryButtonText(\""
							+ mContext.getString(R.string.retrieving_history)
							+ "\");");

					long earliestTimeStamp = getEarliestMessageTimestamp();
					MessageController.getInstance().getMessageHistory(
							mHistoryCount,
							earliestTimeStamp, mChatContactable);
					mGettingHistory = true;
				}
			}
		}

		public void javascriptLoaded() {
			Log.v(TAG, "Javascript loaded.");
			// Set before the replay so that scripts issued from now on run directly instead of
			// joining the queue.
			mJavaScriptLoaded = true;
			for (int i = 0; i < mPostponedJavascript.size(); i++) {
				loadUrl(mPostponedJavascript.elementAt(i));
			}
			mPostponedJavascript.removeAllElements();
		}

		public void onScroll(int x, int y) {
			onScrollChangedJavaScript(x, y);
		}

		public void openContextMenu(String messageId) {
			// The page sends only the id string, so each message's id is rebuilt until one
			// matches; the first match notifies every listener with that message's sender.
			for (int i = 0; i < mMessages.size(); i++) {
				MessageData message = mMessages.elementAt(i);
				if (messageId.equals(createUniqueHtmlString(message,
						message.getSendingContact()))) {
					synchronized (mChatListeners) {
						for (int j = 0; j < mChatListeners.size(); j++) {
							mChatListeners.elementAt(j).onContextMenuRequested(
									message.getSendingContact());
						}
					}
					break;
				}
			}
		}

		public void openImage(String imageLocation) {
			if (imageLocation != null) {
				Intent intent = new Intent(mContext, ImageGalleryActivity.class);
				intent.putExtra("IMAGE_FILEPATH", imageLocation);
				intent.putExtra("IMAGE_FILEPATH_INCLUDES_MIME", true);
				ArrayList<String> messageDataPaths = new ArrayList<String>();
				// The gallery gets the tapped path plus the paths of all plain JPEG messages,
				// newest first. Each message is stored again to obtain its cache path, and one
				// that fails is logged and skipped.
				for (int i = mMessages.size() - 1; i >= 0; i--) {
					try {
						MessageData currMessage = mMessages.get(i);
						if (currMessage.getMimeType().equals("image/jpeg")) {
							BinaryMessageStore messageStore = new BinaryMessageStore(mContext,
									Constants.CHAT_MESSAGES_CACHE_PATH);
							String newMessageDataPath = messageStore.storeMessage(currMessage);
							if (newMessageDataPath != null) {
								messageDataPaths.add(newMessageDataPath);
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "Couldn't get other image location.", e);
					}
				}
				intent.putExtra("IMAGE_FILEPATHS", messageDataPaths);
				mContext.startActivity(intent);
			}
		}

		public void openVoice(String voiceLocation) {
			MediaPlayerRecorder player = MediaPlayerRecorder.getInstance();
			// Tapping again while audio is playing stops it; otherwise the file is read fully into
			// memory in 512-byte chunks and played, with nothing done on finish.
			if (player.isPlaying()) {
				player.stopPlaying();
			} else {
				try {
					FileInputStream fr = new FileInputStream(voiceLocation);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] readBuffer = new byte[512];
					while (true) {
						int read = fr.read(readBuffer);
						if (read != -1) {
							bos.write(readBuffer, 0, read);
						} else {
							break;
						}
					}
					byte[] data = bos.toByteArray();
					player.startPlaying(data, new AudioPlayer.AudioPlayerListener() {

						@Override
						public void onFinishedPlaying() throws Exception {
						}
					}, true);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void w(String warningText) {
			Log.w(TAG, warningText);
		}
	}
}
