package com.melmelia.norverex.controller;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.GroupAdminConstants;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.integration.GroupIntegrationListener;
import com.melmelia.norverex.integration.LoginListener;
import com.melmelia.norverex.integration.MessageSink;
import com.melmelia.norverex.integration.jswitch.JSwitchConnection;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.group.GroupContactsCollection;
import com.melmelia.norverex.model.group.GroupData;
import com.melmelia.norverex.model.message.MessageCollection;
import com.melmelia.norverex.model.message.MessageCollectionFacade;
import com.melmelia.norverex.model.message.MessageCollectionFacadeListener;
import com.melmelia.norverex.model.message.MessageData;
import com.melmelia.norverex.model.message.MessageStatusListener;
import com.melmelia.norverex.util.TimeUtil;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Controller for storing messages.
 * 
 *         <p>
 *         Stores a collection of messages for each contact/group for which
 *         there is message activity. A MessageListener may be registered with
 *         the controller to receive messages. The controller stores them and
 *         calls the MessageListener#messageReceived() function.
 * 
 *         <p>
 *         Utility functions are provided to fetch stored messages, and remove
 *         them.
 * 
 *         <p>
 *         Provides functions that initiate sending of messages to the server.
 * 
 *         <p>
 *         Listens to the server for incoming messages and sent responses.
 */
public class MessageControllerBase extends NorverexController {

	private static final String TAG = "MessageController";

	public static final int MAX_IMAGE_SIZE_BYTES = 65535; // max size of bytes
															// allowed for image
															// messages.

	private MyAccountControllerBase mAccountController;
	private final ControllerListenerManager mControllerListeners = new ControllerListenerManager();

	private GroupControllerBase mGroupController;
	private ContactListControllerBase mContactListController;

	private MessageCollectionFacade messageStore;

	private MessageData audioMessage;

	private ObserversManager mMessageObservers = new ObserversManager(); // Maps
																			// message
																			// keys
																			// to
																			// observers
	private final Hashtable mBufferedMessages = new Hashtable(); // Partially
																	// received
																	// MessageData
																	// by message id.
	private static final int MAX_HISTORY_MESSAGES_PER_REQUEST = 20; // Max
																	// number of
																	// historical
																	// messages
																	// in
																	// one
																	// request.

	private final PrivateEventsListener mEventsListener = new PrivateEventsListener(); // Used
																						// to
																						// listen
																						// to
																						// events
																						// from
																						// the
																						// switch.
	private final PrivateLoginListener mLoginListener = new PrivateLoginListener(); // Used
																					// to
																					// listen
																					// to
																					// login
																					// events
																					// from
																					// the
																					// switch.
	private boolean mGenerateGroupJoinLeaves = true; // Whether to generate
														// locally store join
														// and leave messages
														// for when contacts
														// join and leave
														// groups.

	public MessageControllerBase() {
	}

	// --------------------------------------------------------------
	// -- PUBLIC METHODS ------------------------------------------
	// --------------------------------------------------------------

	/**
	 * Register a message listener to the controller.
	 * 
	 * @param messageListener
	 *            MessageListener to register
	 */
	public void addMessageListener(MessageListener messageListener) {
		mControllerListeners.addControllerListener(messageListener);
	}

	/**
	 * Remove a message listener from the controller.
	 * 
	 * @param aListener
	 *            MessageListener to remove
	 */
	public void removeMessageListener(MessageListener aListener) {
		mControllerListeners.removeControllerListener(aListener);
	}

	/**
	 * Adds a message observer.
	 * 
	 * Other callers may register observers to watch events on messages.
	 * 
	 * <p>
	 * Observers must be removed as observers if their lifetime expires in
	 * order for them to be removed, or garbage collected.
	 * 
	 * @param aMessage
	 *            Message to watch events / changes on
	 * @param aObserver
	 *            Observer to register
	 */
	public void addMessageObserver(MessageData aMessage, MessageStatusListener aObserver) {
		if ((aObserver != null) && (aMessage != null)) {
			final MessageKey key = new MessageKey(aMessage.getID(), aMessage.getServerTimeStamp(),
					aMessage.getTargetContact());
			mMessageObservers.addObserver(key, aObserver);
		}
	}

	/**
	 * Remove an observer from a registered message.
	 * 
	 * @param aMessage
	 *            Message to watch events / changes on
	 * @param aObserver
	 *            Observer to remove
	 */
	public void removeMessageObserver(MessageData aMessage, MessageStatusListener aObserver) {
		if ((aObserver != null) && (aMessage != null)) {
			final MessageKey key = new MessageKey(aMessage.getID(), aMessage.getServerTimeStamp(),
					aMessage.getTargetContact());
			mMessageObservers.removeObserver(key, aObserver);
		}
	}

	/**
	 * Remove an observer from all registered messages.
	 * 
	 * @param aObserver
	 *            Observer to remove
	 */
	public void removeMessageObserver(MessageStatusListener aObserver) {
		mMessageObservers.removeObserver(aObserver);
	}

	/**
	 * Returns a MessageCollection of all messages for the specified contactable
	 * 
	 * @param contactable
	 *            contact to look up messages for
	 * @return collection containing all messages for the specified contact
	 */
	public MessageCollection getMessages(Contactable contactable) {
		return messageStore.getMessageCollection(contactable);
	}

	/**
	 * @return total number of message stored between all contacts
	 */
	public int getTotalNumberOfMessages() {
		return messageStore.getNumberOfMessages();
	}

	@Override
	public void setJswitch(JSwitchConnection jswitchConnection) {
		super.setJswitch(jswitchConnection);

		// Register to monitor for message events and completion.
		jswitchConnection.addMessageSink(mEventsListener);
		jswitchConnection.addGroupIntegrationListener(mEventsListener);
		jswitchConnection.addLoginListener(mLoginListener);
	}

	/**
	 * clears the messages in the given store for the given contact
	 * 
	 * @param aContact
	 *            contact to clear the messages for
	 */
	public void clearMessages(Contactable aContact) {
		if (aContact != null) {
			final MessageCollection mc = messageStore.getMessageCollection(aContact);
			if (mc != null) {
				final MessageData[] allMessages = mc.toArray();
				for (int i = 0; i < allMessages.length; i++) {
					final Contactable sendingContactable = allMessages[i].getSendingContact();
					final Contactable targetContactable = allMessages[i].getTargetContact();
					final Contactable sourceContactable = allMessages[i].getSendingSource();
					if (sendingContactable != null) {
						sendingContactable.decrementRelationships();
					}
					if (targetContactable != null) {
						targetContactable.decrementRelationships();
					}
					if ((sourceContactable != null) && sourceContactable.isGroup()) {
						sourceContactable.decrementRelationships();
					}
				}
			}
			messageStore.clear(aContact);

			fireContactMessageRead(aContact);
			updateUnreadCounter(aContact, 0);
		}
	}

	/**
	 * Clears all messages and removes all contactables from the store.
	 */
	public void clearAllMessages() {
		final Contactable[] contactsWithMessages = messageStore.keys();
		for (int i = 0; i < contactsWithMessages.length; i++) {
			clearMessages(contactsWithMessages[i]);
		}
	}

	/**
	 * Returns the number of unread messages
	 * 
	 * @return Returns the number of unread messages for all contacts
	 */
	public int getTotalUnreadMessages() {
		return (messageStore == null) ? 0 : messageStore.getTotalUnreadMessages();
	}

	/**
	 * Returns the number of unread group messages
	 * 
	 * @return Returns the number of unread group messages for all groups
	 */
	public int getTotalGroupUnreadMessages() {
		return (messageStore == null) ? 0 : messageStore.getTotalGroupUnreadMessages();
	}

	/**
	 * Returns the number of unread private messages
	 * 
	 * @return Returns the number of unread private messages for all private
	 *         contacts
	 */
	public int getTotalPrivateUnreadMessages() {
		return (messageStore == null) ? 0 : messageStore.getTotalPrivateUnreadMessages();
	}

	/**
	 * Retrieves a range of message for a given contactable.
	 * 
	 * @param numberToFetch
	 *            number of messages to return in this request (maximum number
	 *            of messages that the calling class is willing to receive).
	 * @param messageId
	 *            point from which to start searching for older messages.
	 * @param contactable
	 *            source to retrieve the messages from
	 */
	public void getMessageHistory(int numberToFetch, long messageId, Contactable contactable) {
		if (numberToFetch > MAX_HISTORY_MESSAGES_PER_REQUEST) {
			numberToFetch = MAX_HISTORY_MESSAGES_PER_REQUEST;
		}
		if (contactable.isGroup()) {
			if (!contactable.isBridgedContact()) {
				jswitch.sendGroupMessageHistoryRequest(contactable.getId(), numberToFetch, messageId);
			} else {
				Log.w(TAG, "Bridged group history not supported.");
			}
		} else {
			if (!contactable.isBridgedContact()) {
				jswitch.sendPersonalMessageHistoryRequest(contactable.getId(), numberToFetch, messageId);
			} else {
				final ContactData bridgeContact = (ContactData) contactable;
				jswitch.sendPersonalBridgeHistoryRequest(bridgeContact.getId(), bridgeContact.getBridgeId(),
						bridgeContact.getUsername(), numberToFetch, messageId);
			}
		}
	}

	// --------------------------------------------------------------
	// -- sending messages ----------------------------------
	// --------------------------------------------------------------

	/**
	 * Sends a prepared message data.
	 * 
	 * @param aMessageData
	 *            MessageData to send. May not be null.
	 * @return The stored version of the message that was sent out to the other
	 *         party.
	 */
	private MessageData sendMessage(MessageData aMessageData) {
		aMessageData.getSendingContact().incrementRelationships();
		aMessageData.getTargetContact().incrementRelationships();

		// Save to data store.
		aMessageData.setRead(true);
		aMessageData.setStatus(0);

		// Store the sent message
		MessageData storedMessageData = messageStore.putMessage(aMessageData, aMessageData.getTargetContact());

		// Send the stored message, or log if storing failed
		if (storedMessageData != null) {
			jswitch.sendMessage(storedMessageData);
		} else {
			Log.e(TAG, "Error storing message in message store!!!");
		}
		return storedMessageData;
	}

	/**
	 * Sends a message containing a text.
	 * 
	 * @param aMessage
	 *            Text to send
	 * @param aTarget
	 *            Contact/group to send the message to
	 * @return Null if the message could not be stored locally, otherwise the
	 *         stored message.
	 */
	public MessageData sendTextData(String aMessage, Contactable aTarget) {

		MessageData message = null;
		try {
			byte[] bytes = aMessage.getBytes("UTF-8");

			message = MessageData.createOutboundMsg(aTarget, bytes, true, "text/plain",
					mAccountController.getContactData());

			message = sendMessage(message);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "sendTextData()", e);
		}
		return message;
	}

	/**
	 * Marks all messages as read for the given Contactable and sets the unread
	 * count for the given contactable to 0
	 * 
	 * @param aContactable
	 */
	public void fireContactMessageRead(Contactable aContactable) {
		MessageCollection messages = getMessages(aContactable);

		if ((messages != null) && messages.markAllRead()) {
			final int totalUnread = getTotalUnreadMessages();
			notifyMessagesRead(totalUnread, 0, aContactable);
			updateUnreadCounter(aContactable, 0);
		}
	}

	/**
	 * Updates the unread counter
	 * 
	 * @param aContactable
	 * @param aUnreadCounter
	 */
	private void updateUnreadCounter(Contactable aContactable, int aUnreadCounter) {
		if (aContactable instanceof ContactData) {
			ContactData srcContact = (ContactData) aContactable;
			ContactData contact = createContactContainer(srcContact.getId(), srcContact.getBridgeId());
			contact.setNumunreadMessages(aUnreadCounter);
			updateContact(contact);
		} else if (aContactable instanceof GroupData) {
			GroupData srcGroup = (GroupData) aContactable;
			GroupData group = new GroupData(srcGroup.getId(), srcGroup.getGroupName(), srcGroup.getBridgeId());
			group.setNumunreadMessages(aUnreadCounter);
			updateGroup(group);
		}
	}

	/**
	 * Updates the group through the group controller.
	 * 
	 * @param aGroup
	 */
	private void updateGroup(GroupData aGroup) {
		mGroupController.updateGroup(aGroup);
	}

	/**
	 * Updates a contact through the contact controller.
	 * 
	 * @param aContact
	 */
	private void updateContact(ContactData aContact) {
		Vector contactDatas = new Vector(1);
		contactDatas.addElement(aContact);
		mContactListController.updateContacts(contactDatas);
	}

	/**
	 * Creates a contact data container
	 * 
	 * @param aContactId
	 * @param aBridgeId
	 * @return
	 */
	private ContactData createContactContainer(long aContactId, long aBridgeId) {
		ContactData contact;
		if (aBridgeId <= 0) {
			contact = new ContactData(aContactId);
		} else {
			contact = new ContactData(aContactId, new Bridge(aBridgeId));
		}
		return contact;
	}

	/**
	 * Cleans the message data and updates its status in the message store.
	 * 
	 * @param aMessage
	 *            to discard.
	 */
	public void discardMessageData(MessageData aMessage) {
		if (aMessage != null) {
			aMessage.clean();
			aMessage.setStatus(5);
			MessageData storageMessage = messageStore.update(aMessage, aMessage.getSendingSource());
			notifyObserversMessageStatusChanged(storageMessage);
		}
	}

	/**
	 * Helper to create a message to notify that a group action has happened to
	 * a group.
	 * 
	 * @param aSender
	 *            Sender of the message
	 * @param aAbout
	 *            Contactable that the action affects
	 * @param aActionCode
	 *            Action code
	 * @param aGroup
	 *            Group contactable that message affects
	 * @return Message, linked to the group
	 */
	private MessageData createGroupNotifyMessage(Contactable aSender, Contactable aAbout, int aActionCode,
			Contactable aGroup) {
		final MessageCollection mc = messageStore.getMessageCollection(aGroup);
		MessageData lastMessage = null;
		if ((mc != null) && (mc.size() > 0)) {
			lastMessage = mc.at(mc.size() - 1);
		}
		// Generate a timestamp that equates the order for the message to appear
		// on the list in. We don't need to respect anything that the server
		// says here.

		long time = 0x0L;
		if (jswitch.isInSignInState() == false) {
			time = TimeUtil.calculateServerTime(System.currentTimeMillis()); // Now
		} else if (lastMessage != null) {
			time = lastMessage.getServerTimeStamp() + 1; // Just after last
															// message received.
		}

		return MessageData.createGroupActionMessage(aActionCode, aSender, aAbout, aGroup, time);
	}

	@Override
	void signedOut(boolean mbSessionAlive) {
		if (!mbSessionAlive && (messageStore != null)) {
			messageStore.clean();
		}
		mBufferedMessages.clear();
	}

	/**
	 * @return the messageStore
	 */
	public MessageCollectionFacade getMessageStore() {
		return messageStore;
	}

	/**
	 * @param messageStore
	 *            the messageStore to set
	 */
	public void setMessageStore(MessageCollectionFacade messageStore) {
		this.messageStore = messageStore;
	}

	/**
	 * Set whether to generate local make-believe join / leave messages. By
	 * default the controller generates local join and leave messages when
	 * contacts join or leave a group. Set this to false if you do not want to
	 * receive these messages on the MessageListeners#messageReceived(MessageData)
	 * callback.
	 * 
	 * @param aEnableJoinLeaves
	 *            True to generate make-believe join and leave messages for
	 *            future events, False not to. Default is true.
	 */
	public void setEnableJoinLeaves(boolean aEnableJoinLeaves) {
		mGenerateGroupJoinLeaves = aEnableJoinLeaves;
	}

	/**
	 * Registers a message Store listener. The controller will call the registed
	 * listener when messages are added/updated/removed from the message store.
	 * 
	 * @param aListener
	 *            A Message Store Listener
	 */
	public void registerMessageCollectionFacadeListener(MessageCollectionFacadeListener aListener) {
		if (messageStore != null) {
			messageStore.subscribe(aListener);
		}
	}

	/**
	 * Deregisters a message store listener.
	 * 
	 * @param aListener
	 *            A Message Store Listener
	 */
	public void unregisterMessageCollectionFacadeListener(MessageCollectionFacadeListener aListener) {
		if (messageStore != null) {
			messageStore.unsubscribe(aListener);
		}
	}

	@Override
	public void handleOutOfMemory() {
		messageStore.clean();

		// Request garbage collection to free memory
		System.gc();
	}

	/**
	 * Sends an image message.
	 * 
	 * @param aByteData
	 *            byte array of image data. May not be longer than 65535 bytes.
	 *            May be null.
	 * @param aContentType
	 *            Type of content.
	 * @param aTarget
	 *            contact or group to send this image message to.
	 * @throws IllegalArgumentException
	 *             when the aByteData array size is greater than
	 *             MAX_IMAGE_SIZE_BYTES.
	 * @return The message that was sent to the server.
	 */
	public MessageData sendImage(byte[] aByteData, String aContentType, Contactable aTarget)
			throws IllegalArgumentException {
		if ((aByteData != null) && (aByteData.length > MAX_IMAGE_SIZE_BYTES)) {
			throw new IllegalArgumentException("Image bytes exceed max " + MAX_IMAGE_SIZE_BYTES);
		}

		final MessageData image = MessageData.createOutboundMsg(aTarget, aByteData, true, aContentType,
				mAccountController.getContactData());
		return sendMessage(image);
	}

	/**
	 * Starts an audio message.
	 * 
	 * The message is sent out to the receiver when endAudioMessage() is
	 * called.
	 * 
	 * @param aTarget
	 *            Destination to send the message to.
	 * @return New message data that was created, null if one already exists.
	 */
	public MessageData beginAudioMessage(Contactable aTarget) {
		MessageData msg = null;
		if (audioMessage == null) {
			msg = MessageData.createOutboundMsg(aTarget, null, false,
					"audio/???", mAccountController.getContactData());
			audioMessage = msg;
		}
		return msg;
	}

	/**
	 * Ends an audio message and sends it.
	 * 
	 * @param aByteData
	 *            The byte data that should make up this message.
	 * @param aContentType
	 *            Type of content in this message. E.g, audio/wav.
	 */
	public void endAudioMessage(byte[] aByteData, String aContentType) {
		MessageData msg = audioMessage;
		if (msg != null) {
			msg.setContentType(aContentType);
			msg.setMessageBytes(aByteData);

			// Send the message, and update the observers and store status to be
			// sending
			msg = sendMessage(msg);
			notifyObserversMessageStatusChanged(msg);
			notifyObserversContentTypeUpdated(msg, aContentType);
		}

		// Done - reset the FSM
		audioMessage = null;
	}

	/**
	 * Aborts audio messaging in progress.
	 */
	public void abortAudioMessage() {
		MessageData msgData = audioMessage;
		if (msgData != null) {
			msgData.setMessageBytes(new byte[1]);
			msgData.setFailedToSend();
			notifyObserversMessageStatusChanged(msgData);
		}
		audioMessage = null;
	}

	// Notifies all listeners that the end of stored messages has been reached.
	private void notifyEndOfMessagesStored() {
		if (mControllerListeners.size() != 0) {
			ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {
				@Override
				public boolean performAction(Object aListener) {
					((MessageListener) aListener).endOfMessageStored();
					return true;
				}
			};
			mControllerListeners.performListenerAction(action);
		}
	}

	// Notifies all listeners that messages has been read.
	private void notifyMessagesRead(final int aTotalUnread, final int aContactsUnread, final Contactable aFromContact) {
		if (mControllerListeners.size() != 0) {
			ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {
				@Override
				public boolean performAction(Object aListener) {
					((MessageListener) aListener).messagesRead(aTotalUnread, aContactsUnread, aFromContact);
					return true;
				}
			};
			mControllerListeners.performListenerAction(action);
		}
	}

	// Notify all listeners that a message has been received.
	// Returns true if the message was read by one of the listeners.
	private boolean notifyMessageReceived(final int aTotalUnread, final int aContactsUnread, final MessageData aMessage) {
		boolean beenRead = false;
		if (mControllerListeners.size() != 0) {
			MessageReadControllerListener action = new MessageReadControllerListener(aTotalUnread, aContactsUnread,
					aMessage);
			mControllerListeners.performListenerAction(action);
			beenRead = action.isMessageRead();
		}
		return beenRead;
	}

	private void notifyObserversBytesTransferChanged(final MessageData aMessage, long aTranferedBytes, long aTotalBytes) {
		if ((aMessage != null) && (mMessageObservers.size() != 0)) {
			final int percentTransferred = (int) (100 * aTranferedBytes / aTotalBytes);
			ObserversManager.ObserverAction action = new ObserversManager.ObserverAction() {
				@Override
				public boolean performAction(Object aListener) {
					((MessageStatusListener) aListener).bytesTransferredChange(aMessage, percentTransferred);
					return true;
				}
			};
			final MessageKey key = new MessageKey(aMessage.getID(), aMessage.getServerTimeStamp(),
					aMessage.getTargetContact());
			mMessageObservers.performObserverAction(key, action);
		}
	}

	private void notifyObserversMessageStatusChanged(final MessageData aMessage) {
		if ((aMessage != null) && (mMessageObservers.size() != 0)) {
			ObserversManager.ObserverAction action = new ObserversManager.ObserverAction() {
				@Override
				public boolean performAction(Object aListener) {
					((MessageStatusListener) aListener).messageStatusChanged(aMessage);
					return true;
				}
			};
			final MessageKey key = new MessageKey(aMessage.getID(), aMessage.getServerTimeStamp(),
					aMessage.getTargetContact());
			mMessageObservers.performObserverAction(key, action);
		}
	}

	private void notifyObserversContentTypeUpdated(final MessageData aMessage, final String aType) {
		if ((aMessage != null) && (mMessageObservers.size() != 0)) {
			ObserversManager.ObserverAction action = new ObserversManager.ObserverAction() {
				@Override
				public boolean performAction(Object aListener) {
					((MessageStatusListener) aListener).contentTypeUpdated(aMessage, aType);
					return true;
				}
			};
			final MessageKey key = new MessageKey(aMessage.getID(), aMessage.getServerTimeStamp(),
					aMessage.getTargetContact());
			mMessageObservers.performObserverAction(key, action);
		}
	}

	public void setControllers(GroupControllerBase groupController, ContactListControllerBase contactListController,
			MyAccountControllerBase accountControllerIn) {
		mContactListController = contactListController;
		mGroupController = groupController;
		mAccountController = accountControllerIn;
	}

	/**
	 * Records a message id, target & a timestamp, used as the key for message
	 * observers.
	 * 
	 */
	private class MessageKey {
		final long mMessageId;
		final double mMessageTimeStamp;
		final Contactable mTarget;

		/**
		 * Create new message key
		 * 
		 * @param aMessageId
		 *            message id
		 * @param aMessageTimeStamp
		 *            timestamp of the message server time
		 * @param aTarget
		 *            destination of the message
		 */
		public MessageKey(long aMessageId, double aMessageTimeStamp, Contactable aTarget) {
			if (aTarget == null) {
				throw new IllegalArgumentException("Argument cannot be null.");
			}

			mMessageId = aMessageId;
			mMessageTimeStamp = aMessageTimeStamp;
			mTarget = aTarget;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (mMessageId ^ (mMessageId >>> 32));
			long temp;
			temp = Double.doubleToLongBits(mMessageTimeStamp);
			result = prime * result + (int) (temp ^ (temp >>> 32));
			result = prime * result + mTarget.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if ((obj == null) || !(obj instanceof MessageKey))
				return false;
			final MessageKey other = (MessageKey) obj;
			return (mMessageId == other.mMessageId)
					&& (Double.doubleToLongBits(mMessageTimeStamp) == Double.doubleToLongBits(other.mMessageTimeStamp))
					&& (mTarget.equals(other.mTarget));
		}
	}

	private class MessageReadControllerListener implements ControllerListenerManager.ListenerAction {
		private boolean mbMessageRead = false;
		private final int mTotalUnread;
		private final int mContactsUnread;
		private final MessageData mMessage;

		/**
		 * Create input data container to be used to call
		 * MessageListener#messageReceived(int, int, MessageData) on message
		 * listeners. It records whether any listener returned true.
		 */
		public MessageReadControllerListener(int aTotalUnread, int aContactsUnread, MessageData aMessage) {
			mTotalUnread = aTotalUnread;
			mContactsUnread = aContactsUnread;
			mMessage = aMessage;
		}

		@Override
		public boolean performAction(Object aListener) {
			mbMessageRead |= ((MessageListener) aListener).messageReceived(mTotalUnread, mContactsUnread, mMessage);
			return true;
		}

		boolean isMessageRead() {
			return mbMessageRead;
		}
	}

	/**
	 * Private inner class to handle events from the switch, including incoming
	 * messages.
	 * 
	 */
	private class PrivateEventsListener implements MessageSink, GroupIntegrationListener {

		@Override
		public void putMessage(MessageData aReceivedMessageData) {
			try {
				final boolean bPartialMessage = aReceivedMessageData.getCorrelationId() == -1;
				final Hashtable receivingMessageBuffer = mBufferedMessages;
				MessageData correlatedParent = null;
				MessageData storedMessageData;
				if (!bPartialMessage) {
					// A correlated message. We need to add the bytes (if any) of
					// the received message to that of the corresponding parent
					// message.
					final Long correlationKey = new Long(aReceivedMessageData.getCorrelationId());
					correlatedParent = (MessageData) receivingMessageBuffer.get(correlationKey);
					if (correlatedParent != null) {
						storedMessageData = mergeCorrelatedMessages(correlatedParent, aReceivedMessageData);
					} else {
						Log.e(TAG, "Received correlated message but there is no buffered message to add it to.");
						return;
					}
				} else {
					Contactable aSourceForStoredMessageData = aReceivedMessageData.getSendingSource();
					storedMessageData = messageStore.putMessage(aReceivedMessageData, aSourceForStoredMessageData);
				}
				if (storedMessageData == null) {
					Log.e(TAG, "putMessage: Failed to store/update message.");
				} else {
					// If this is the last correlated message recieved, remove
					// the stored partial and notify listeners of a message
					// received.
					if (aReceivedMessageData.isLast()) {
						// We are notified for a complete message so delete our
						// internal cache.
						receivingMessageBuffer.remove(new Long(aReceivedMessageData.getID()));
						// Set the message status to received.
						storedMessageData.setStatus(2);
						notifyObserversMessageStatusChanged(storedMessageData);

						int totalUnreadMessageCount = getTotalUnreadMessages();
						Contactable unreadContact = storedMessageData.getSendingSource();
						int unreadMessageCount = messageStore.getNumberOfUnreadMessages(unreadContact);

						// Make an extra relationship for the sender.
						Contactable sendingContact = storedMessageData.getSendingContact();
						sendingContact.incrementRelationships();

						if (unreadContact.isGroup()) {
							unreadContact.incrementRelationships();
						}
						unreadContact.setNumunreadMessages(unreadMessageCount);

						// Update the unread counter of the source.
						updateUnreadCounter(unreadContact, unreadMessageCount);

						// We notify to listeners that a message has been
						// received. The return value tells us whether they read
						// this message.
						boolean bMessageRead = notifyMessageReceived(totalUnreadMessageCount, unreadMessageCount,
								storedMessageData);
						if (bMessageRead) {
							// The user opted to read this message, which is
							// différent to when the message read event is
							// generated.

							storedMessageData.setRead(true);
						}
						messageStore.update(storedMessageData, unreadContact);
						if (bMessageRead) {
							unreadMessageCount--; // one message read
							if (unreadMessageCount <= 0) {
								unreadMessageCount = 0;
							}

							totalUnreadMessageCount--;
							if (totalUnreadMessageCount <= 0) {
								totalUnreadMessageCount = 0;
							}
							notifyMessagesRead(totalUnreadMessageCount, unreadMessageCount, unreadContact);
							updateUnreadCounter(unreadContact, unreadMessageCount);
						}
					} else {
						// Wait for more sub messages. Cache the received
						// message. Do not insert again.
						if (correlatedParent == null) {
							final Long correlationKey1 = new Long(aReceivedMessageData.getID());
							receivingMessageBuffer.put(correlationKey1, storedMessageData);
						}
					}
				}
			} catch (OutOfMemoryError e) {
				MessageControllerBase.this.handleOutOfMemory();
			}
		}

		/**
		 * Merge the recently received correlated message into it's parent
		 * message data. This message may be only be a part of the whole
		 * message.
		 * 
		 * @param aExistingCorrelatedMessage
		 *            cached message (correlated parent)
		 * @param aRecentlyReceivedMessage
		 *            recently received message from which to copy.
		 * @return MessageData object created by merging the two.
		 */
		private MessageData mergeCorrelatedMessages(final MessageData aExistingCorrelatedMessage,
				MessageData aRecentlyReceivedMessage) {
			if (aRecentlyReceivedMessage.getMessageBytes() != null) {
				try {
					final long originalLength = aExistingCorrelatedMessage.getTotalLength();
					aExistingCorrelatedMessage.appendMessageBytes(aRecentlyReceivedMessage.getMessageBytes());
					aExistingCorrelatedMessage.setLast(aRecentlyReceivedMessage.isLast());

					// Update the observers if we have extra content for the
					// message data

					final byte[] messageBytes = aExistingCorrelatedMessage.getMessageBytes();
					final long currentLength = (messageBytes != null) ? messageBytes.length : 0;
					final long totalLength = (currentLength > originalLength) ? currentLength : originalLength;
					if (currentLength > 0) {
						notifyObserversBytesTransferChanged(aExistingCorrelatedMessage, currentLength, totalLength);
					}
				} catch (OutOfMemoryError e) {
					aRecentlyReceivedMessage.clean();
					aExistingCorrelatedMessage.clean();
					aExistingCorrelatedMessage.setLast(true);
				}
			} else if (aRecentlyReceivedMessage.isLast()) {
				aExistingCorrelatedMessage.setLast(true);
			}
			return aExistingCorrelatedMessage;
		}

		// ---------------------------------------------------
		// MessageSink implementation
		/**
		 * Implementation of the MessageSink#onMessagePacketSent(MessageData,
		 * long, long).
		 * 
		 * Update the percentage of packets sent to notify the user if
		 * appropriate.
		 */
		@Override
		public void onMessagePacketSent(MessageData aMessage, long aPacketNumber, long aTotalNumberPackets) {
			Log.d(TAG, "onMessagePacketSent(): packetNumber:" + aPacketNumber + ", total packets:" + aTotalNumberPackets);
			if (aPacketNumber != aTotalNumberPackets) {
				notifyObserversBytesTransferChanged(aMessage, aPacketNumber, aTotalNumberPackets);
			} else {
				// Set the status of the message to sent.
				aMessage.setStatus(2);
				MessageData storageMessage = messageStore.update(aMessage, aMessage.getTargetContact());
				notifyObserversMessageStatusChanged(storageMessage);
			}
		}

		/**
		 * Implementation of the MessageSink#onMessageSendFailed(MessageData).
		 * 
		 * Handle the failure of the request to send the message. Mark the
		 * message as failed and persist it in the message store. Notify
		 * observers of the failure.
		 */
		@Override
		public void onMessageSendFailed(MessageData aMessage) {
			Log.d(TAG, "onMessageSendFailed()");
			aMessage.setFailedToSend();
			MessageData storageMessage = messageStore.update(aMessage, aMessage.getTargetContact());
			notifyObserversMessageStatusChanged(storageMessage);
		}

		/**
		 * Implementation of the MessageSink#onMessageEndOfMessageStored().
		 * 
		 * Simply notify listeners that all messages have been stored by the
		 * connector to the message store.
		 */
		@Override
		public void onMessageEndOfMessageStored() {
			notifyEndOfMessagesStored();
		}

		@Override
		public void groupContactLeft(GroupData aGroupData, long aContactId) {
			if ((aGroupData != null) && mGenerateGroupJoinLeaves) {
				GroupData group = mGroupController.getGroup(aGroupData.getId());
				if (group != null) {
					ContactData contact = mContactListController.getContact(aContactId);
					GroupContactsCollection.GroupContact grpContact = mGroupController.getGroupContact(aGroupData.getId(), -1,
							aContactId);
					GroupAdminConstants.GroupAdminStatus adminStatus;
					if (grpContact == null) {
						adminStatus = GroupAdminConstants.GROUP_ACTION_NORMAL_MEMBER;
					} else {
						adminStatus = grpContact.getAdminStatus();
					}
					if (adminStatus != GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
						if (contact == null) {
							// Contact may not exist in local cache when group
							// leave occurs.
							// Create a limited version here with just the ID.
							contact = new ContactData(aContactId);
						}
						final MessageData msg = createGroupNotifyMessage(contact, null, -1, group);
						putMessage(msg);
					}
				}
			}
		}

		@Override
		public void updateContactAdminStatus(long aGroupId, long aAdmin, long aContactId,
				GroupAdminConstants.GroupAdminStatus aAction) {
			ContactData contact = mContactListController.getContact(aContactId);
			ContactData admin = mContactListController.getContact(aAdmin);
			GroupData group = mGroupController.getGroup(aGroupId);
			if (group != null) {
				final MessageData message = createGroupNotifyMessage(admin, contact, aAction.getServerValue(), group);
				putMessage(message);
			} else {
				Log.w(TAG, "Admin command '" + aAction + "' cannot be performed on none existant group " + aGroupId + ".");
			}
		}

		@Override
		public void groupDetailsReceived(GroupData aGroupData) {
		}

		@Override
		public void groupContactsReceived(GroupData aGroupData, Vector aGroupContactsCollection) {
		}

		@Override
		public void groupContactJoined(GroupData aGroupData, GroupContactsCollection.GroupContact aGroup) {
			if ((aGroupData != null) && mGenerateGroupJoinLeaves) {
				GroupData group = mGroupController.getGroup(aGroupData.getId());
				if (group != null) {
					final long contactId = aGroup.getContactID();
					ContactData contact = mContactListController.getContact(contactId);
					if (contact == null) {
						// Contact may not exist in local cache when group
						// join occurs.
						contact = new ContactData(contactId);
					}
					final MessageData msg = createGroupNotifyMessage(
							contact, null,
							-2, group);
					putMessage(msg);
				}
			}
		}

		@Override
		public void onGroupLeft(long aGroupId) {
		}

		@Override
		public void groupUpdated(GroupData aGroup) {
			// Do nothing.
		}
	}

	private class PrivateLoginListener implements LoginListener {
		@Override
		public void logonSuccess(OnlineConstants.OnlineStatus logonStatus) {
		}

		@Override
		public void logonFailed(String theReason) {
		}

		@Override
		public void logonConnectionLost() {
		}

		@Override
		public void logonGhosted() {
		}

		@Override
		public void logonSignedOut() {
		}

		@Override
		public void logonNewVersion(String theNewVersion, String theNewVersionURL, String theNewVersionDescription,
				boolean isManadatory) {
		}

		@Override
		public void logonNewSession(boolean fromResume) {
			if (!fromResume) {
				// New session - clear all messages in the store.
				clearAllMessages();
			}
		}
	}
}
