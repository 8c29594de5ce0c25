/*
 * Routes each server response to the state recorded when its packet was sent, keyed by packet id.
 * That state is a one-shot custom handler, message send progress, a pending contact confirmation
 * or a group name; anything else becomes a generic error. Callers fill the tables through the
 * register methods when sending, and onResponse later removes the matching message, contact and
 * interpreter entries, though group names are only read. The four tables are static and so shared
 * by every instance, while the notifier, group controller and connection are per instance and must
 * be set before responses arrive. clearOutgoingMessages reports every still-pending message as
 * failed and empties all four tables.
 */
package com.melmelia.norverex.integration.jswitch;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.NorverexError;
import com.melmelia.norverex.controller.ErrorMessageController;
import com.melmelia.norverex.controller.GroupControllerBase;
import com.melmelia.norverex.integration.jswitch.packet.Packet;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.message.MessageData;

import java.util.Enumeration;
import java.util.Hashtable;

public class ResponseInterpreter {

	private static final String TAG = "ResponseInterpreter";
	
	/**
	 * Request kinds; onResponse compares the response's what value against these to pick a branch.
	 */
	public static final int WHAT_ADD_CONTACT           = 0;
	public static final int WHAT_SUBSCRIBE_TO_GROUP    = 1;
	public static final int WHAT_CREATE_GROUP          = 2;
	public static final int WHAT_UPDATE_CONTACT        = 3;
	public static final int WHAT_UNSUB_GROUP           = 4;
	public static final int WHAT_UPDATE_PRESENCE       = 5;
	public static final int WHAT_UPDATE_NICKNAME       = 6;
	public static final int WHAT_UPDATE_STATUS_MESG    = 7;
	public static final int WHAT_CONTACT_AUTHORISATION = 8;
	public static final int WHAT_DEST_QUERY            = 9;
	public static final int WHAT_GROUP_INVITE          = 10;
	public static final int WHAT_MESG                  = 11;
	public static final int WHAT_MESG_STORE            = 12;
	public static final int WHAT_STATS_LOGGING         = 13;
	public static final int WHAT_BRIDGING              = 14;
	public static final int WHAT_BRIDGING_MESG         = 15;
	public static final int WHAT_BRI                   = 16;
	public static final int WHAT_PLS                   = 17;
	public static final int WHAT_SUB_QUERY             = 18;
	public static final int WHAT_GROUP_ADMIN           = 19;
	public static final int WHAT_URL_REQUEST           = 20;
	public static final int WHAT_URL_ERROR             = 21;
	public static final int WHAT_IGNORE                = 22;
	public static final int WHAT_ICON                  = 23;
	public static final int WHAT_LOGON                 = 24;
	public static final int WHAT_AD_ACTION             = 25;

	/**
	 * Server status codes; for logging, OK, DELIVERED and END_OF_MESG_STORED count as success, but
	 * the handling branches treat only OK and DELIVERED as success.
	 */
	public static final int CODE_OK                               = 0;
	public static final int CODE_INTERNAL_CODE                    = 1;
	public static final int CODE_NO_SUCH_WHATEVER                 = 2;
	public static final int CODE_NOT_A_MEMBER                     = 3;
	public static final int CODE_DELIVERED                        = 4;
	public static final int CODE_NOT_DELIVERED                    = 5;
	public static final int CODE_SFE_NOT_AVAILABLE                = 6;
	public static final int CODE_STATS_IF_NOT_AVAILABLE           = 7;
	public static final int CODE_END_OF_MESG_STORED               = 8;
	public static final int CODE_UNABLE_TO_STORE_OFFLINE_MESG     = 9;
	public static final int CODE_RESEND_CURRENT_MESG              = 10;
	public static final int CODE_GROUP_ALREADY_EXISTS             = 11;
	public static final int CODE_CONTACT_ALREADY_EXISTS           = 12;
	public static final int CODE_NOT_ALLOWED                      = 13;
	public static final int CODE_BRIDGING_NOT_AVAILABLE           = 14;
	public static final int CODE_THROTTLED                        = 15;
	public static final int CODE_SUB_ALREADY_EXIST                = 16;
	public static final int CODE_GROUP_FULL                       = 17;
	public static final int CODE_BANNED                           = 18;
	public static final int CODE_PAY_GROUP                        = 19;
	public static final int CODE_TOO_MANY_GROUPS                  = 20;
	public static final int CODE_LOGIN_INCORRECT                  = 21;
	public static final int CODE_CONTACT_LIST_FULL                = 22;
	public static final int CODE_CONTACT_SUPPORT                  = 23;
	public static final int CODE_LOGON_SUSPENDED                  = 24;
	public static final int CODE_LOGON_BARRED                     = 25;
	public static final int CODE_GROUP_NOT_FOUND                  = 26;
	public static final int CODE_TOO_MUCH_DATA_QUEUED             = 27;
	public static final int CODE_TP_SESSION_EXPIRED               = 28;
	public static final int CODE_TP_SESSION_GHOSTED               = 29;
	public static final int CODE_TP_SESSION_UNKNOWN               = 30;
	public static final int CODE_RESUME_OTHER_IP                  = 31;
	public static final int CODE_RECONNECT_OTHER_IP               = 32;
	public static final int CODE_INSUFFICIENT_PRIVILEGES          = 33;
	

	public static final int TYPE_CODE = 0;
	public static final int TYPE_MESSAGE = 1;
	
	
	/**
	 * Packet id (Long) to MessageSendProgress, filled by registerOutgoingMessage and removed by
	 * the message and destination-query branches of onResponse.
	 */
	private static final Hashtable outgoingMessages = new Hashtable();
	/**
	 * Packet id to ContactPendingResponse; entries are removed by the message, authorisation and
	 * ignore branches.
	 */
	private static final Hashtable mPendingContacts = new Hashtable();
	/**
	 * Packet id to group name; onResponse only reads it, so entries stay until
	 * clearOutgoingMessages.
	 */
	private static final Hashtable mGroupNames = new Hashtable();
	/**
	 * Packet id to one-shot ICustomInterpreter; every access except clear is synchronized on the
	 * table itself.
	 */
	private static final Hashtable mCustomInterpreters = new Hashtable();
	private DataNotifier mDataNotifier;
	private GroupControllerBase mGroupController;
	private JSwitchConnection jswitch;
	

	/**
	 * The order of the checks below matters, because the first matching branch wins; for example,
	 * a null sentPacket is only tested after the group branches, so group failures are still
	 * reported without it.
	 */
	public void onResponse(Packet sentPacket, int what, int statusCode, long messageId, long timestamp) {

		if ((statusCode == CODE_OK) || (statusCode == CODE_DELIVERED) || (statusCode == CODE_END_OF_MESG_STORED)) {
			Log.d(TAG, "OK  : what=" + what + " status=" + statusCode + ", messageId=" + messageId);
		}
		else {
			Log.w(TAG, "WARN: what=" + what + " status=" + statusCode + ", messageId=" + messageId);
		}

		// This return comes before the interpreter lookup, so an interpreter registered for such a
		// packet id is left in the table.
		if ((what == WHAT_PLS) || ((what == WHAT_LOGON) && (statusCode == CODE_OK))) {
			// PLS responses and successful logons are not handled here
			return;
		}
		
		Long messageIdLong = new Long(messageId);
		ICustomInterpreter interpreter;
		// Removing under the lock means at most one caller obtains a given interpreter.
		synchronized (mCustomInterpreters) {
			interpreter = (ICustomInterpreter) mCustomInterpreters.remove(messageIdLong);
		}
		if (interpreter != null) {
			boolean bResult = false;
			try {
				bResult = interpreter.onResponse(sentPacket, what, statusCode);
			} catch (OutOfMemoryError e) {
				throw e;
			} catch (Throwable e) {
				Log.e(TAG, "onResponse", e);
			}
			if (bResult) {
				// Custom interpreter handled the response
				return;
			}

			// Custom interpreter did not handle the response
			// Continue and handle here
		}

		if (what == WHAT_BRI) {
			if (statusCode != CODE_OK) {
				ErrorMessageController.fireError(NorverexError.newServerResponse(what, statusCode));
			}

		}
		else if (what == WHAT_MESG_STORE) {
			jswitch.onMessageStored(statusCode);
		}		
		else if ((what == WHAT_SUBSCRIBE_TO_GROUP) && (statusCode == CODE_OK)) {
			// group subscription/join ok, nothing else to do here
		}
		else if (((what == WHAT_CREATE_GROUP) || (what == WHAT_SUBSCRIBE_TO_GROUP)) && 
				(statusCode != CODE_OK)) {
			
			// With no name registered for this id, the failure is dropped without any
			// notification.
			String groupName = (String) mGroupNames.get(messageIdLong);

			if ((groupName == null) || (groupName.length() <= 0)) {
				return;
			}

			// A subscribe answered with CODE_NOT_ALLOWED (13) goes to fireJoinGroupNotAllowed,
			// while a create with the same code, or a subscribe with any other failure, goes to
			// fireGroupSubscribeFailed.
			if ((statusCode == CODE_NOT_ALLOWED) && (what == WHAT_SUBSCRIBE_TO_GROUP))
				mGroupController.fireJoinGroupNotAllowed(groupName);
			else 
				mGroupController.fireGroupSubscribeFailed(groupName, what, statusCode);
		}
		else if (sentPacket == null) {
			// In this case the outgoing message and pending contact entries for this id are not
			// removed.
			Log.d(TAG, "WARN: sent packet response is null! What=" + what + ", status code=" + statusCode);
		}

		else if ((what == WHAT_MESG) || (what == WHAT_BRIDGING_MESG) || (what == WHAT_BRIDGING)) {

			// Both entries are taken out whatever the status, so a later response with the same id
			// finds nothing.
			MessageSendProgress messageProgress = (MessageSendProgress) outgoingMessages.remove(messageIdLong);
			MessageData message = (messageProgress != null) ? messageProgress.getMessage() : null;
			// there may not be a contact entry since they may not be adding or updating 
			// just a plain message was sent.
			ContactPendingResponse contactEntry = (ContactPendingResponse) mPendingContacts.remove(messageIdLong);

			if ((statusCode == CODE_OK) || (statusCode == CODE_DELIVERED)) {
				if (message != null) {
					// -1 means the server gave no timestamp, and the message keeps its existing
					// one.
					if (timestamp != -1L) {
						message.setResponseTimestamp(timestamp);
					}
					// The packet position lets listeners track multi-packet sends, for example
					// packet 2 of 3.
					mDataNotifier.notifyMessagePacketSent(message, messageProgress.getPacketNumber(), messageProgress.getTotalPackets());
				}
				if (contactEntry != null) {
					mDataNotifier.notifyContactDetailsReceived(contactEntry.getContact());
				}
			}
			else {
				// Bridging failures raise a server error and leave the message unmarked; failures
				// of WHAT_MESG and WHAT_BRIDGING_MESG only mark the message as failed.
				if ((what == WHAT_BRIDGING) && (statusCode != CODE_OK) && (statusCode != CODE_DELIVERED)) {
					ErrorMessageController.fireError(NorverexError.newServerResponse(what, statusCode));
				}
				else if (message != null) {
					message.setFailedToSend();
				}
			}
			
		}
		else if (what == WHAT_BRI) {
			ErrorMessageController.fireError(NorverexError.newServerResponse(what, statusCode));
		}
		else {
			if ((what == WHAT_CONTACT_AUTHORISATION) || (what == WHAT_IGNORE)) {
				// The entry is removed even on failure; on OK the contact is reported and the
				// return skips the generic error below.
				ContactPendingResponse contactEntry = (ContactPendingResponse) mPendingContacts.remove(messageIdLong);
				if (statusCode == CODE_OK) {
					if (contactEntry != null) {
						mDataNotifier.notifyContactDetailsReceived(contactEntry.getContact());
					}
					return;
				}
			}
			// The message may be null if none was registered, and it is still passed to
			// notifyMessageSendFailed; because 13 is not a success code, the generic error below
			// also fires.
			if (what == WHAT_DEST_QUERY && statusCode == CODE_NOT_ALLOWED) {
				MessageSendProgress messageProgress = (MessageSendProgress) outgoingMessages.remove(messageIdLong);
				MessageData message = (messageProgress != null) ? messageProgress.getMessage() : null;
				// Not allowed to send the message - tell the UI to show this
				mDataNotifier.notifyMessageSendFailed(message);
			}
			if ((statusCode != CODE_OK) && (statusCode != CODE_DELIVERED)) {
				// This uses newWhatError, unlike the newServerResponse errors raised in the
				// branches above.
				ErrorMessageController.fireError(NorverexError.newWhatError(what, statusCode));
			}
		}
	}

	/**
	 * A null message or negative id is ignored; registering the same id again replaces the earlier
	 * progress.
	 */
	public void registerOutgoingMessage(long packetId, MessageData aMessage, int aPacketNumber, int aTotalPackets) {

		if ((aMessage != null) && (packetId >= 0)) {
			MessageSendProgress messageProgress = new MessageSendProgress(aMessage, aPacketNumber, aTotalPackets);

			outgoingMessages.put(new Long(packetId), messageProgress);
		}
	}


	/**
	 * Each pending message is reported as failed before the tables are emptied; since the tables
	 * are static, this affects all instances.
	 */
	public void clearOutgoingMessages() {
		Enumeration e = outgoingMessages.elements();
		while (e.hasMoreElements()) {
			MessageData data = ((MessageSendProgress)e.nextElement()).getMessage();
			mDataNotifier.notifyMessageSendFailed(data);				
		}
		outgoingMessages.clear();
		mPendingContacts.clear();
		mGroupNames.clear();
		mCustomInterpreters.clear();
	}

	public void registerInvitingContact(ContactData aContact, long aPacketId) {
		registerContactForPacket(WHAT_CONTACT_AUTHORISATION, aContact, aPacketId);
	}
	
	public void registerBlockingContact(ContactData aContact, long aPacketId) {
		registerContactForPacket(WHAT_IGNORE, aContact, aPacketId);
	}
	
	/**
	 * If an equal entry (same what code and equal contact) is already pending under any id, the
	 * new id is not recorded, so its response finds no contact entry.
	 */
	private void registerContactForPacket(int aWhat, ContactData aContact, long aPacketId) {
		if ((aPacketId >= 0) && (aContact != null)) {
			
			boolean bFound = false;
			ContactPendingResponse newPendingContact = new ContactPendingResponse(aWhat, aContact);
			synchronized (mPendingContacts) {
				Enumeration contacts = mPendingContacts.elements();
				while (!bFound && contacts.hasMoreElements()) {
					bFound = newPendingContact.equals(contacts.nextElement());
				}
				if (!bFound) {
					mPendingContacts.put(new Long(aPacketId), newPendingContact);
				}
			}
		}
	}

	public void setJSwitch(JSwitchConnection jswitch) {
		this.jswitch = jswitch;
	}

	/**
	 * Null or empty names and negative ids are ignored, which matches the empty-name check in
	 * onResponse.
	 */
	public void registerGroupName(String groupName, long packetId) {
		
		if ((groupName == null) || (groupName.length() <= 0) || (packetId < 0)) {
			return;
		}

		mGroupNames.put(new Long(packetId), groupName);
	}

	/**
	 * Unlike the other register methods, no id range is checked; a second interpreter for the same
	 * id replaces the first.
	 */
	public void registerCustomInterpreter(long aPacketId, ICustomInterpreter aInterpreter) {
		if (aInterpreter == null) {
			return;
		}
		synchronized (mCustomInterpreters) {
			mCustomInterpreters.put(new Long(aPacketId), aInterpreter);
		}
	}
	
	public void setDataNotifier(DataNotifier dataNotifier) {
		mDataNotifier = dataNotifier;
	}

	public void setControllers(GroupControllerBase groups) {
		mGroupController = groups;
	}

	/**
	 * Pairs a message with the position of one of its packets so that send progress can be
	 * reported per packet.
	 */
	private class MessageSendProgress {
		
		final MessageData mMessage;
		final int mTotalPackets;
		final int mPacketNumber;
		
		public MessageSendProgress(MessageData aMessage, int aPacketNumber, int aTotalPackets) {
			mMessage = aMessage;
			mTotalPackets = aTotalPackets;
			mPacketNumber = aPacketNumber;
		}

		public MessageData getMessage() {
			return mMessage;
		}

		public int getTotalPackets() {
			return mTotalPackets;
		}

		public int getPacketNumber() {
			return mPacketNumber;
		}
		
	}
	
	/**
	 * Remembers which contact a contact authorisation or ignore request concerned, so a success
	 * response can report that contact.
	 */
	private class ContactPendingResponse {
		
		private final int mWhatCode;
		private final ContactData mContact;
		
		public ContactPendingResponse(int aWhat, ContactData aContact) {
			mWhatCode = aWhat;
			mContact = aContact;
		}

		public ContactData getContact() {
			return mContact;
		}

		/**
		 * Used only by the linear duplicate scan in registerContactForPacket, never as a hash key.
		 */
		@Override
		public boolean equals(Object obj) {
			if ((obj == null) || !(obj instanceof ContactPendingResponse)) {
				return false;
			}
			
			ContactPendingResponse other = (ContactPendingResponse) obj;
		
			if (other == null) {
				return false;
			}
			else {
				// mContact is never null here, because registerContactForPacket rejects null
				// contacts.
				return (other.mWhatCode == mWhatCode) && other.mContact.equals(mContact);
			}
		}
		
		
	}
	
	/**
	 * Returning true consumes the response; returning false, or throwing anything other than
	 * OutOfMemoryError, lets onResponse continue with its default handling.
	 */
	public interface ICustomInterpreter {
		boolean onResponse(Packet sentPacket, int what, int statusCode);
	}
	
}
