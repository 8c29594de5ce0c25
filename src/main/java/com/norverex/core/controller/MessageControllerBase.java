package com.norverex.core.controller;

import com.norverex.core.Log;
import com.norverex.core.constants.GroupAdminConstants;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.integration.GroupIntegrationListener;
import com.norverex.core.integration.LoginListener;
import com.norverex.core.integration.MessageSink;
import com.norverex.core.integration.jswitch.JSwitchConnection;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.group.GroupContactsCollection;
import com.norverex.core.model.group.GroupData;
import com.norverex.core.model.message.MessageCollection;
import com.norverex.core.model.message.MessageCollectionFacade;
import com.norverex.core.model.message.MessageCollectionFacadeListener;
import com.norverex.core.model.message.MessageData;
import com.norverex.core.model.message.MessageStatusListener;
import com.norverex.core.util.TimeUtil;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public class MessageControllerBase extends NorverexController 
{
	// Constants.
	/** Max number of messages allowed to be requested per fetch. */
	private static final int MAX_HISTORY_MESSAGES_PER_REQUEST = 20;
	/**
	 * The maximum number of bytes allowed to be sent for an image. 
	 */
	public static final int MAX_IMAGE_SIZE_BYTES = 65535;

	/** The log tag identifier. */
	private static final String TAG = "MessageController";

	
	// Fields.
	/** The decision maker for all controller listener interactions. */
	private final ControllerListenerManager mControllerListeners = new ControllerListenerManager();
	
	/** The observer manager that is responsible for managing receiving observer requests. */
	private ObserversManager mMessageObservers = new ObserversManager();
	
	
	
	/** Partially received messages, keyed by message id, waiting for their correlated parts. */
	private final Hashtable mBufferedMessages = new Hashtable();
	
	
	/** The merged message store. */
	private MessageCollectionFacade messageStore;
	
	/** The request events listener. */
	private final PrivateEventsListener mEventsListener = new PrivateEventsListener();
	
	/**
	 * Clears all messages when a new session starts that is not a resume.
	 */
	private final PrivateLoginListener mLoginListener = new PrivateLoginListener();
	
	/** Whether to notify when group members join and leave. */
	private boolean mGenerateGroupJoinLeaves = true;

	/** The pending audio message request. */
	private MessageData audioMessage;
	
	// Core controllers.
	/** The controller for managing groups. */
	private GroupControllerBase mGroupController;
	/** The controller for managing the account holder's details. */
	private MyAccountControllerBase mAccountController;
	/** The controller for managing the contact list. */
	private ContactListControllerBase mContactListController;
	
	
	// Public methods.
	
	public void addMessageListener( MessageListener l )
	{
		mControllerListeners.addControllerListener(l);
	}
	
	public void removeMessageListener( MessageListener l )
	{
		mControllerListeners.removeControllerListener(l);
	}
	
	/** Adds a message observer so as to find out when the message status changes.
	 * @param aMessage		The message you want to observer for status changes.
	 * @param aObserver		The object(s) you wish to observe when changes occur. 
	 */
	public void addMessageObserver( MessageData aMessage, MessageStatusListener aObserver )
	{
		if (aObserver == null || aMessage == null)
		{
			return;
		}
		
		MessageKey key = new MessageKey(aMessage.getID(), aMessage.getServerTimeStamp(), aMessage.getTargetContact());
		mMessageObservers.addObserver(key, aObserver);
	}

	/** Removes a message observer so as to stop observing for status change updates.
	 * @param aMessage		The message you are currently observing.
	 * @param aObserver		The message status listener you want to remove from observering changes.
	 */
	public void removeMessageObserver( MessageData aMessage, MessageStatusListener aObserver )
	{
		if (aObserver == null || aMessage == null)
		{
			return;
		}
		
		MessageKey key = new MessageKey(aMessage.getID(), aMessage.getServerTimeStamp(), aMessage.getTargetContact());
		mMessageObservers.removeObserver(key, aObserver);
	}

	/** Removes a message observer from observing all messages.
	 * @param aObserver		The object you wish to remove as an observer.
	 */
	public void removeMessageObserver( MessageStatusListener aObserver )
	{
		mMessageObservers.removeObserver(aObserver);
	}
	
	/** Returns all the messages for the specified contact.
     * @param contact the contact whose messages are returned
     * @return the message collection of the contact.
     */
    public MessageCollection getMessages( Contactable contact )
    {
    	// Requires setMessageStore to have been called.
    	return messageStore.getMessageCollection(contact);
    }

    /** Provides the total sum of the messages that the facade is currently managing.
     * @return Number of messages.
     */
    public int getTotalNumberOfMessages()
    {
    	return messageStore.getNumberOfMessages();
    }
    
    
    /** {@inheritDoc} */
    public void setJswitch( JSwitchConnection jswitch )
	{
		super.setJswitch(jswitch);
		// One listener object serves both message and group events.
		jswitch.addMessageSink(mEventsListener);
		jswitch.addGroupIntegrationListener(mEventsListener);
		jswitch.addLoginListener(mLoginListener);
	}

	/** Clears all the recorded messages for the specified contact. 
	 * @param aContact		The contact who's messages are to be cleared.
	 */
    public void clearMessages( Contactable aContact )
    {
		if (aContact != null)
		{
			// create is false so that clearing never builds a collection just to empty it.
			MessageCollection mc = messageStore.getMessageCollection(aContact, false);
			if (mc != null)
			{
				//Decrement contact relationships
				MessageData[] allMessages = mc.toArray();
				for (int i=0; i<allMessages.length; i++)
				{
					Contactable sendingContactable = allMessages[i].getSendingContact();
					Contactable targetContactable = allMessages[i].getTargetContact();
					Contactable sourceContactable = allMessages[i].getSendingSource();
					
					if (sendingContactable != null)
					{
						sendingContactable.decrementRelationships();
					}
					if (targetContactable != null)
					{
						targetContactable.decrementRelationships();
					}
					if (sourceContactable != null && sourceContactable.isGroup())
					{
						sourceContactable.decrementRelationships();
					}
				}
			}
			
			// The store is cleared only after every stored message has released its relationships.
			messageStore.clear(aContact);
			
			// Notify listeners that messages have been read.
			fireContactMessageRead(aContact, false);
			
			// The unread counter is pushed to 0 whether or not a read notification fired above.
			updateUnreadCounter(aContact, 0);
		}
    }

    /**
     * Clears all the messages currently being managed by the message 
     * facade.
     */
    public void clearAllMessages()
    {
    	// Every contact that has messages is cleared through clearMessages, so relationship counts
    	// and unread counters are reset as well.
    	Contactable[] contactsWithMessages = messageStore.keys();
		for (int i = 0; i < contactsWithMessages.length; i++) 
		{
			Contactable contact = contactsWithMessages[i];
			clearMessages(contact);
		}
    }

    /**
     * Returns the current number of unread messages.
     * @return the number of unread messages.
     */
    public int getTotalUnreadMessages()
    {
    	// Returns 0 before setMessageStore has been called.
    	return messageStore == null ? 0 : messageStore.getTotalUnreadMessages();
    }
    
    /** Returns the number of unread group messages.
     * @return Returns the number of unread group messages.
     */
    public int getTotalGroupUnreadMessages()
    {
    	return messageStore == null ? 0 : messageStore.getTotalGroupUnreadMessages();
    }
    
    /** Returns the number of unread personal messages.
     * @return Returns the number of unread personal messages.
     */
    public int getTotalPrivateUnreadMessages()
    {
    	return messageStore == null ? 0 : messageStore.getTotalPrivateUnreadMessages();
    }
    
    /**
     * Requests the message history of the given contact or group.
     * 
     * @param count 				the max number of messages to get
     * @param from 					where to start the history from
     * @param contactable 			a contact or a group
     * 
     */
    public void getMessageHistory(int count, long from, Contactable contactable)
    {
    	// Limit the size of a single request.
    	if (count > MAX_HISTORY_MESSAGES_PER_REQUEST)
    	{
    		// Only the upper bound is enforced. A request for 50 asks for 20, while 0 or negative
    		// counts pass through unchanged.
    		count = MAX_HISTORY_MESSAGES_PER_REQUEST; 
    	}
    	// contactable must be non-null.
    	if (contactable.isGroup())
    	{
    		if (!contactable.isBridgedContact())
    		{
    			jswitch.sendGroupMessageHistoryRequest(contactable.getId(), count, from);
    		}
    		else
    		{
    			Log.w(TAG, "Bridged group history not supported.");
    		}
    	}
    	else if (!contactable.isBridgedContact())
    	{
    		jswitch.sendPersonalMessageHistoryRequest(contactable.getId(), count, from);
    	}
    	else
    	{
    		// A bridged contactable that is not a group must be a ContactData, or the cast throws
    		// ClassCastException.
    		ContactData bridgeContact = (ContactData)contactable;
    		jswitch.sendPersonalBridgeHistoryRequest(bridgeContact.getId(), bridgeContact.getBridgeId(), bridgeContact.getUsername(), count, from);
    	}
    }
    
	/**
	 * Relationships are counted, the message is flagged read, and it is stored before anything
	 * goes out. It is sent only if the store accepted it, and null is returned otherwise.
	 */
	private MessageData sendMessage(MessageData message) {
		// Outgoing messages are always flagged as read.
		message.getSendingContact().incrementRelationships();
		message.getTargetContact().incrementRelationships();
		message.setRead(true);
		message.setStatus(0);
		MessageData storedMessage = this.messageStore.putMessage(
				message, 
				message.getTargetContact());
		if (storedMessage != null) {
			
            		jswitch.sendMessage(storedMessage);
		}
		else
		{
			Log.e(TAG, "Error storing message in message store!!!");
		}
		return storedMessage;
	}

	/** Constructs and sends a text message.
	 * @param content	The content  of the text message.
	 * @param sendto	The contact to send the text message to.
	 * @return			The MessageData instance representing what has been sent.
	 */
    public MessageData sendTextData(String content, Contactable sendto)
    {
		// Stays null if encoding fails. After that it holds whatever sendMessage returns, which is
		// null when the store rejects the message.
		MessageData message = null;
        try
        {
            message = MessageData.createOutboundMsg(
            		sendto, 
            		content.getBytes("UTF-8"),
            		true,
            		"text/plain",
            		mAccountController.getContactData());
            message = this.sendMessage(message);
        }
        catch (UnsupportedEncodingException x)
        {
            Log.e(TAG, "sendTextData()", x);
        }
        return message;
    }
	/** Constructs a text message for sending.  If the optional MessageStatusListener is
	 * provided, the listener will be notified when the message has been acknowledged.
	 * @param content	The content  of the text message.
	 * @param sendto	The contact to send the text message to.
	 * @param listener	The listener which listens to the message to determine information 
	 * about the message's delivery.
	 * @return			The MessageData instance representing what has been sent.
	 * @note Not supplying a listener will prevent you from knowing whether a message 
	 * has been delivered or not and when it has been delivered.
	 */
    public MessageData sendTextData(String content, Contactable sendto, MessageStatusListener listener)
    {
		MessageData message = null;
        try
        {
            message = MessageData.createOutboundMsg(
            		sendto, 
            		content.getBytes("UTF-8"),
            		true,
            		"text/plain",
            		mAccountController.getContactData());
            // Registered before sendMessage, so notifications raised while sending can reach the
            // listener.
            if (listener != null) {
            	MessageController.getInstance().addMessageObserver(message, listener);
            }
            message = this.sendMessage(message);
        }
        catch (UnsupportedEncodingException x)
        {
            Log.e(TAG, "sendTextData()", x);
        }
        
        return message;
    }

    
    /** Fires a message read notification to the listener.
     * @param aContactable		The contactable to notify as 'all read'.
     */
	public void fireContactMessageRead( Contactable aContactable )
	{
		fireContactMessageRead(aContactable, true);
	}
    
    
    
    // Private methods.
	/** Fires a message read notification to the listener.
     * @param aContactable		The contactable to notify as 'all read'.
     * @param create			Whether to create the MessageCollection if it isn't
     * 							already in existance.
     */
	private void fireContactMessageRead( Contactable aContactable, boolean create )
	{
		MessageCollection messages = messageStore.getMessageCollection(aContactable, create);
		if (messages != null && messages.markAllRead())
		{
			int totalUnread = getTotalUnreadMessages();
			notifyMessagesRead(totalUnread, 0, aContactable);
			updateUnreadCounter(aContactable, 0);
		}
	}


	/** Updates the unread messages counter of the specified contact with the given value.
	 * @param aContactable		The contactable object which has had messages read.
	 * @param aUnreadCounter	The number of messages which still need to be read.
	 */
	private void updateUnreadCounter( Contactable aContactable, int aUnreadCounter )
	{
		// A placeholder holding only the ids and the count is sent to the owning controller, not
		// the source object. Other Contactable types are ignored.
		if (aContactable instanceof ContactData)
		{
			ContactData srcContact = (ContactData)aContactable;
			ContactData contact = createContactContainer(srcContact.getId(), srcContact.getBridgeId());
			contact.setNumunreadMessages(aUnreadCounter);
			updateContact(contact);
		}
		else if (aContactable instanceof GroupData)
		{
			GroupData srcGroup = (GroupData)aContactable;
			GroupData group = new GroupData(srcGroup.getId(), srcGroup.getGroupName(), srcGroup.getBridgeId());
			group.setNumunreadMessages(aUnreadCounter);
			updateGroup(group);
		}
	}
	
	/** Updates the list of currently maintained groups. 
	 * @param aGroup			What is to be updated.
	 */
	private void updateGroup( GroupData aGroup )
	{
		mGroupController.updateGroup(aGroup);
	}
	
	
	/** Updates the list of currently maintained contacts. 
	 * @param aContact			What is to be updated.
	 */
	private void updateContact( ContactData aContact )
	{
		Vector contactDatas = new Vector(1);
		contactDatas.addElement(aContact);
		mContactListController.updateContacts(contactDatas);
	}
	
	/** Creates a placeholder contact object to which update infomation about.
     * @param aContactId	The id of the contact.
     * @param aBridgeId		The id of the bridge which the contact resides in, can be 0.
     * @return Returns a new contact data object.
     */
	private ContactData createContactContainer( long aContactId, long aBridgeId )
	{
		ContactData contact;
		// A bridge id of 0 or below uses the unbridged constructor.
		if (aBridgeId <= 0)
		{
			contact = new ContactData(aContactId);
		}
		else
		{
			contact = new ContactData(aContactId, aBridgeId);
		}
		return contact;
	}
	
    /** Discards the given message silently. The method cleans the message data 
     * and flags it so that the gui can detect the message as not being there anymore.
     *
     * @param aMessage		The message to discard.
     */
    public void discardMessageData(final MessageData aMessage)
    {
    	if (aMessage != null)
    	{
    		// Drop the message content.
			aMessage.clean();
			
			aMessage.setStatus(5);
			// Stored under the sending source, while sent-message updates use the target contact.
			MessageData storageMessage = this.messageStore.update(aMessage, aMessage.getSendingSource());
			notifyObserversMessageStatusChanged(storageMessage);
    	}
    }
    
    /** Creates a group notification message, a local message.
     * @param source				The source who generated the action.
     * @param target				The target contact the action was performed against, can be null.
     * @param action				The action performed. 
     * @param targetGroup			The group
     * @return A group notification message.
     */
    private MessageData createGroupNotifyMessage(Contactable source, 
    											 Contactable target, 
    											 int action, 
    											 Contactable targetGroup)
    {
    	MessageData message = null;
    	// Returns null when the target is not a group or the group is not subscribed.
    	if (!targetGroup.isGroup())
    	{
    		Log.w(TAG, "createGroupNotifyMessage(...): Target passed is not a group!!!");
    	}
    	// Do not support non subscribed group action messages.
		else if (this.mGroupController.getSubscribedGroup(targetGroup.getId()) == null)
    	{
    		Log.w(TAG, "createGroupNotifyMessage(...): Got group action but not a member!!!");
    	}
    	else
    	{
    		MessageCollection mc = messageStore.getMessageCollection(targetGroup);
    		MessageData lastMessage = null;
    		if (mc != null)
    		{
    			if (mc.size() > 0)
    			{
    				lastMessage = mc.at(mc.size() - 1);
    			}
    		}
    		
    		// Stays 0 when signing in and the group has no earlier message.
    		long timestamp = 0;
    		// Outside of sign in use the current server time, while signing in
    		// place the message just after the last known message.
    		if (!jswitch.isInSignInState())
    		{
    			timestamp = TimeUtil.calculateServerTime(System.currentTimeMillis());
    		}
    		else if (lastMessage != null)
    		{
    			// Places the notice one unit after the last entry in the group's collection. A
    			// last timestamp of 5000 gives 5001.
    			timestamp = lastMessage.getServerTimeStamp() + 1;
    		}
    		message = MessageData.createGroupActionMessage(
    				action, source, target, targetGroup, timestamp);
    	}
    	return message;
    }

    
    // Integration.
    
    /** {@inheritDoc} */
    void signedOut( boolean aSessionAlive )
    {
    	// Stored messages survive a sign-out that keeps the session alive. Buffered partial
    	// messages are always dropped.
    	if (!aSessionAlive && messageStore != null)
    	{
    		messageStore.clean();
    	}
    	this.mBufferedMessages.clear();
    }
    
    
    public MessageCollectionFacade getMessageStore() {
		return messageStore;
	}


	public void setMessageStore(MessageCollectionFacade messageStore) {
		this.messageStore = messageStore;
	}

	/** Set whether to enable group join and leave messages.
	 * @param enabled If true, then the library will generate join and leave messages.
	 */
	public void setEnableJoinLeaves(final boolean enabled) 
	{
		this.mGenerateGroupJoinLeaves = enabled; 
	}

	/** Registers for changes in the state of the store.
	 * @param facadeListener	The listener to register.
	 */
	public void registerMessageCollectionFacadeListener(
			MessageCollectionFacadeListener facadeListener) 
	{
		if (messageStore != null)
		{
			messageStore.subscribe(facadeListener);
		}
	}

	/** Unregisters the listener.
	 * @param facadeListener	The listener to unregister.
	 */
	public void unregisterMessageCollectionFacadeListener(
			MessageCollectionFacadeListener facadeListener) 
	{
		if (messageStore != null)
		{
			messageStore.unsubscribe(facadeListener);
		}
	}

	@Override
	public void handleOutOfMemory() 
	{
		// Requires a store to be set, unlike the unread getters, which return 0 without one.
		messageStore.clean();
		// Ask the JVM to reclaim the memory freed by the store.
		System.gc();
	}
	
//   ---------------------------------------------------------------------
	/** Sends an image message to the contact.
	 * @param image				The image to send.
	 * @param contentType		What type of content the 'byte[] image' represents.
	 * @param toContact			The contact to send the image to.
	 * @return The MessageData representing the constructed image message.
	 * @throws IllegalArgumentException If the image exceeds MAX_IMAGE_SIZE_BYTES.
	 */
	public MessageData sendImage(byte[] image, 
			                     String contentType, 
			                     Contactable toContact) 
			                     throws IllegalArgumentException {
		MessageData message = null;
		// A null image skips the size check. The limit is inclusive: 65535 bytes pass and 65536
		// throw.
		if (image != null && image.length > MAX_IMAGE_SIZE_BYTES)
		{
			throw new IllegalArgumentException(
					"Image bytes exceed max " + MAX_IMAGE_SIZE_BYTES);
		}
    	
    	message = MessageData.createOutboundMsg(
    			toContact, 
    			image, 
    			true, 
    			contentType,
                mAccountController.getContactData()); 
    	
    	message = this.sendMessage(message);
        return message;
	}
	
//  ---------------------------------------------------------------------
	/** 
	 * Starts an audio message without content. The message is kept until
	 * endAudioMessage or abortAudioMessage is called. Only one audio message
	 * can be pending at a time.
	 * 
	 * @param to  the contact for which to send the message
	 * @return the new pending message, or null if another audio message is pending
	 */
	public  MessageData beginAudioMessage(
			final Contactable to) {
		MessageData result = null;
		// Returns null while another audio message is pending; the pending one is left untouched.
		if(this.audioMessage == null)
		{
			// Created without content. The content type given here is replaced by soundType in
			// endAudioMessage.
			MessageData message = MessageData.createOutboundMsg(
				to, 
				null, 
				false, 
				"audio/???",
	            mAccountController.getContactData());
			// cache this partial message to be filled in later on using endAudioMessage
			this.audioMessage = message;
			result = message;
		}
		return result;
	}

	/**
	 * Finishes an audio message initially opened via beginAudioMessage()
	 * and sends it.
	 * @param audio the bytes of the recorded audio
	 * @param soundType the sound type of the audio
	 * @return the sent message, or null if no audio message was pending
	 */
	public  MessageData  endAudioMessage(
			byte[] audio, final String soundType) {
		MessageData result = null;
		MessageData message = this.audioMessage;
		if(message != null)
		{
			message.setContentType(soundType);
			message.setMessageBytes(audio);
			// sendMessage returns null if the store rejects the message. The observer
			// notifications below then do nothing, and null is returned.
			message = this.sendMessage(message);
			
			// Notify observers of the new status and the final content type.
			notifyObserversMessageStatusChanged(message);
			notifyObserversContentTypeUpdated(message, soundType);			

			result = message;
			// The pending slot is cleared only after sending, so beginAudioMessage stays blocked
			// until then.
			this.audioMessage = null;
		}
		return result;
	}

	/** Call this method if you are not interested in completing the opened message
	 * for sending.  Calling this method will flag the messages UI as failed.
	 */
	public void abortAudioMessage() {
		MessageData msg = this.audioMessage;
		if(msg != null)
		{
			msg.setMessageBytes(new byte[1]);
			msg.setFailedToSend();
			notifyObserversMessageStatusChanged(msg);
		}
		// Cleared even when nothing was pending. An aborted message is never stored or sent.
		this.audioMessage = null;
	}
	
	
/////////////// Private integration class.
	private class PrivateEventsListener implements MessageSink, GroupIntegrationListener
	{
		/** Merges correlated messages to ensure that the re-construction of the message is 
		 * succesful.
		 * @param aExistingMessage	The buffered message.
		 * @param newMessage		The newly received part.
		 * @return Updated message; both messages are cleaned if memory runs out.
		 */
		private MessageData mergeCorrelatedMessages( MessageData aExistingMessage, MessageData newMessage )
		{
			// A part without bytes only carries the end flag.
			if (newMessage.getMessageBytes() != null)
			{
				try
				{
					// The declared total is read before appending, because the append may change
					// what getTotalLength reports.
					long totalLength = aExistingMessage.getTotalLength();
					aExistingMessage.appendMessageBytes(newMessage.getMessageBytes());
					aExistingMessage.setLast(newMessage.isLast());
					// Note: the message bytes may get cleaned being constrain by runtime
					// memory capabilities.
					byte[] messageData =  aExistingMessage.getMessageBytes();
					long bytesReceived = messageData != null ? messageData.length : 0;
					// If more bytes have arrived than were declared, the total is raised so
					// progress stays at or below 100. For example, 1200 bytes received against a
					// declared 1000 reports 100.
					if (bytesReceived > totalLength)
					{
						totalLength = bytesReceived;
					}
					// Progress is skipped when the bytes were cleaned for lack of memory, since
					// their length then reads as 0.
					if (bytesReceived > 0)
					{
						notifyObserversBytesTransferChanged(aExistingMessage, bytesReceived, totalLength);
					}
				}
				catch (OutOfMemoryError e)
				{
					// Both copies are emptied and the message is forced to last. This makes
					// putMessage finish it and drop it from the buffer instead of waiting for more
					// parts.
					newMessage.clean();
					aExistingMessage.clean();
					// Need to ensure bad data does not get seen by the rest of the system.
					aExistingMessage.setLast(true);
				}
			}
			else if (newMessage.isLast())
			{
				aExistingMessage.setLast(true);				
			}
			return aExistingMessage;
		}
		
		/** {@inheritDoc} */
		public void putMessage( final MessageData aReceivedMessage )
		{
			try
			{
				// A correlation id of -1 marks the first part of a message; any other value is the
				// id of the buffered message this part continues.
				boolean isFirst = (aReceivedMessage.getCorrelationId() == -1L); 
				Hashtable bufferedMessages = mBufferedMessages;
				MessageData bufferedMessage = null;
				MessageData storedMessage = null;
				if (!isFirst)
				{
					Long msgIdBoxed = new Long(aReceivedMessage.getCorrelationId());
					bufferedMessage = (MessageData)bufferedMessages.get(msgIdBoxed);
					if (bufferedMessage == null)
					{
						Log.e(TAG, "Received correlated message but there is no buffered message to add it to.");
						return;
					}
					// Later parts are merged into the buffered message, which is the object the
					// store returned for the first part, so no second store entry is made for
					// them.
					storedMessage = mergeCorrelatedMessages(bufferedMessage, aReceivedMessage);
				}
				else
				{
					// Store the message under its sending source.
					Contactable sendingSource = aReceivedMessage.getSendingSource(); 
					storedMessage = messageStore.putMessage(aReceivedMessage, sendingSource);
				}
				
				// Three outcomes follow. A failed store is only logged. A last part completes the
				// message. A first part that is not last is buffered under its own id, so later
				// parts carrying that id as correlation id can find it.
				if (storedMessage == null)
				{
					Log.e(TAG, "putMessage: Failed to store/update message.");
				}
				else if (aReceivedMessage.isLast())
				{
					// Fully sent to us, remove from further buffering.
					bufferedMessages.remove(new Long(aReceivedMessage.getID()));
					
					// Inform observers that received fully.
					storedMessage.setStatus(2);
					notifyObserversMessageStatusChanged(storedMessage);
					
					int totalUnread = getTotalUnreadMessages(); 
					Contactable sendingSource = storedMessage.getSendingSource();
					int contactsUnread = messageStore.getNumberOfUnreadMessages(sendingSource);
					
					Contactable sendingContact = storedMessage.getSendingContact();
					// Relationship counts rise only once a message is complete. Group sources get
					// an extra increment, which matches the isGroup check when clearMessages
					// decrements.
					sendingContact.incrementRelationships();
					if (sendingSource.isGroup()) {
						sendingSource.incrementRelationships();
					}
					
					// Update the unread count of the source.
					sendingSource.setNumunreadMessages(contactsUnread);
					updateUnreadCounter(sendingSource, contactsUnread);
										
					// Listeners are asked synchronously. If any of them reports the message as
					// handled, it is flagged read before the store update below, so the stored
					// copy carries the flag.
					boolean receivedAndRead = notifyMessageReceived(totalUnread, contactsUnread, storedMessage);
					if (receivedAndRead)
					{
						storedMessage.setRead(true);
					}
					messageStore.update(storedMessage, sendingSource);
					// The counts were read before the message was flagged read, so one is taken
					// off each and floored at 0. For example, contactsUnread 1 and totalUnread 3
					// are reported as 0 and 2.
					if (receivedAndRead)
					{
						// Assume one has been read, but must not go below 0.
						// Because of no context of what was read, we assume one.
						contactsUnread--;
						if (contactsUnread <= 0)
						{
							contactsUnread = 0;
						}
						totalUnread--;
						if (totalUnread <= 0) {
							totalUnread = 0;
						}
						notifyMessagesRead(totalUnread, contactsUnread, sendingSource);
						updateUnreadCounter(sendingSource, contactsUnread);
					}				

				}
				else if (bufferedMessage == null)
				{
					// Not EOM, ensure buffered for subsequent corr msgs.
					bufferedMessages.put(new Long(aReceivedMessage.getID()), storedMessage);
				}
			}
			catch (OutOfMemoryError e)
			{
				// An OutOfMemoryError anywhere while receiving empties the whole store, not just
				// this message.
				handleOutOfMemory();
			}
		}

		/** {@inheritDoc} */
		public void onGroupLeft(long aGroupId) { }
		
		/** {@inheritDoc} */
		public void groupContactLeft(GroupData aGroup, long aContactId) 
		{
			if (aGroup != null && mGenerateGroupJoinLeaves)
			{
				GroupData storedGroup = mGroupController.getGroup(aGroup.getId());
				// The account holder's own id is skipped.
				if (storedGroup != null && aContactId != mAccountController.getId())
				{// Our own leaving is not reported here.
					ContactData removedContact = mContactListController.getContact(aContactId);
					GroupContactsCollection.GroupContact groupContact = mGroupController.getGroupContact(aGroup.getId(), 
							-1, aContactId);
					// Banned contacts get no leave message.
					// If no contact is found, the contact is treated as a normal member.
					GroupAdminConstants.GroupAdminStatus adminStatus = groupContact == null ? 
							GroupAdminConstants.GROUP_ACTION_NORMAL_MEMBER :
							groupContact.getAdminStatus();  
					// The status defaults to normal member when the contact is not in the group's
					// collection.
					if (adminStatus != GroupAdminConstants.GROUP_ACTION_BAN_MEMBER)
					{
						if (removedContact == null)
						{
							// A bare placeholder is used when the contact is not in the contact
							// list.
							removedContact = new ContactData(aContactId);
						}
						MessageData msg = createGroupNotifyMessage(
								removedContact, 
								null, 
								-1, 
								storedGroup);
						if (msg != null)
						{
							putMessage(msg);
						}
					}
				}
			}
		}

		/** {@inheritDoc} */
		public void updateContactAdminStatus( long groupId,
				long sourceId, long targetContactId, GroupAdminConstants.GroupAdminStatus adminStatus )
		{
			// Either contact may be null when it is unknown; it is passed on as is.
			ContactData targetContact = mContactListController.getContact(targetContactId);
			ContactData sourceContact = mContactListController.getContact(sourceId);
			GroupData targetGroup = mGroupController.getGroup(groupId);
			if (targetGroup != null)
			{
				MessageData message = createGroupNotifyMessage(sourceContact, targetContact,
						adminStatus.getServerValue(), targetGroup);
				if (message != null)
				{
					putMessage(message);
				}
			}
			else
			{
				Log.w(TAG, "Admin command '" + adminStatus + "' cannot be performed on none existant group " + groupId + ".");
			}
		}		
		
		/** {@inheritDoc} */
		public void groupContactsReceived( GroupData aGroup, Vector aGroupContacts ) { }
		
		/** {@inheritDoc} */
		public void groupContactJoined( GroupData aGroup, GroupContactsCollection.GroupContact aContact )
		{
			if (aGroup != null && mGenerateGroupJoinLeaves)
			{
				GroupData storedGroup = mGroupController.getGroup(aGroup.getId());
				if (storedGroup != null)
				{
					// aContact must be non-null.
					long contactId = aContact.getContactID();
					ContactData joinedContact = mContactListController.getContact(contactId);
					if (joinedContact == null)
					{
						// A contact not in the contact list is named by id alone.
						joinedContact = new ContactData(contactId);
					}
					MessageData msg = createGroupNotifyMessage(
							joinedContact, 
							null, 
							-2, 
							storedGroup);
					if (msg != null)
					{
						putMessage(msg);
					}
				}
			}
		}
		
        /** {@inheritDoc} */
		public void onMessagePacketSent(MessageData aMessage, long aPacketNumber, long aTotalPackets)
		{
			Log.d(TAG, "onMessagePacketSent(): packetNumber:" + aPacketNumber + ", total packets:" + aTotalPackets);
			// Only the packet whose number equals the total updates the status and the store.
			// Earlier packets only report progress.
			if (aPacketNumber != aTotalPackets)
			{
				// Not all packets sent, report progress.
				notifyObserversBytesTransferChanged(aMessage, aPacketNumber, aTotalPackets);
			}
			else
			{
				// All packets sent.
				aMessage.setStatus(2);
				MessageData storageMessage = messageStore.update(aMessage, aMessage.getTargetContact());

				notifyObserversMessageStatusChanged(storageMessage);
			}
		}
		
		/** {@inheritDoc} */
		public void onMessageSendFailed(MessageData aMessage)
		{
			Log.d(TAG, "onMessageSendFailed()");
			aMessage.setFailedToSend();
			// Updated under the target contact, the key outgoing messages were stored under.
			MessageData storageMessage = messageStore.update(aMessage, aMessage.getTargetContact());
			notifyObserversMessageStatusChanged(storageMessage);
		}
		
		/** {@inheritDoc} */
		public void onMessageEndOfMessageStored() 
		{
			notifyEndOfMessagesStored();
		}
		
		/** {@inheritDoc} */
		public void groupUpdated( GroupData aGroup ) { }
		
		/** {@inheritDoc} */
		public void groupDetailsReceived( GroupData group ) { }
	}
	
	

	
	
	
	
////////////////////// Private class.
	private class PrivateLoginListener implements LoginListener {
		
		/** {@inheritDoc} */
		public void logonSuccess(OnlineConstants.OnlineStatus logonStatus) {}
		
		/** {@inheritDoc} */
		public void logonFailed(String errorMessage) {}
		
		/** {@inheritDoc} */
		public void logonConnectionLost() {}
		
		/** {@inheritDoc} */
		public void logonGhosted() {}

		/** {@inheritDoc} */
		public void logonSignedOut() {}

		/** {@inheritDoc} */
		public void logonNewVersion(String version, String url, String desc, boolean isMandatory) {}

		/** {@inheritDoc} */
		public void logonNewSession(boolean isResuming)
		{
			// A resumed session keeps its messages; a new one clears them all.
			if (!isResuming)
			{
				clearAllMessages();
			}
		}
	}
	

	/**
	 * The key identifying an observed message.
	 */
	private class MessageKey
	{
		/** The message id. */
		final long mMessageId;
		/** The message time stamp. */
		final double mMessageTimeStamp;
		/** The target. */
		final Contactable mTarget;
		
		/**
		 * Instantiates a new message key.
		 * 
		 * @param aMessageId the message id
		 * @param aMessageTimeStamp the message time stamp
		 * @param aTarget the target
		 */
		public MessageKey( long aMessageId, double aMessageTimeStamp, Contactable aTarget )
		{
			// The target is required because equals and hashCode call it without a null check.
			if (aTarget == null) 
			{
				throw new java.lang.IllegalArgumentException(
					"Argument cannot be null.");
			}
			mMessageId = aMessageId;
			mMessageTimeStamp = aMessageTimeStamp;
			mTarget = aTarget;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			// Keys match only when id, server timestamp and target all match. An observer
			// therefore hears only about a message whose three values equal those it was
			// registered with.
			boolean equals = (this == obj);
			if (!equals && (obj != null && obj instanceof MessageKey))
			{
				MessageKey other = (MessageKey)obj; 
				// Timestamps are compared by bit pattern to agree with hashCode. As a result NaN
				// equals NaN, and 0.0 differs from -0.0.
				equals = (mMessageId == other.mMessageId && 
						  Double.doubleToLongBits(mMessageTimeStamp) == 
						  Double.doubleToLongBits(other.mMessageTimeStamp) &&
						  mTarget.equals(other.mTarget));
			}
			return equals;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			
			// Fold the 64 bit id into an integer.
			int hash = (int)(mMessageId ^ (mMessageId >>> 32)) + 31;
			// This uses the same bit pattern as equals, so equal keys produce equal hashes.
			final long msgTsBoxedBits = Double.doubleToLongBits(mMessageTimeStamp);
			// Generate hash for the double.
			hash = hash * 31 + (int)(msgTsBoxedBits ^ (msgTsBoxedBits >>> 32));
			hash = hash * 31 + mTarget.hashCode();
			return hash;
		}
	}
	
	/**
	 * The MessageReadControllerListener is an event to 
	 * interogate listeners as to whether the message has
	 * been read or not.
	 */
	private class MessageReadControllerListener implements ControllerListenerManager.ListenerAction
	{
		private boolean mbMessageRead = false;
		private final int mTotalUnread;
		private final int mContactsUnread;
		private final MessageData mMessage;
		public MessageReadControllerListener( int aTotalUnread, int aContactsUnread, MessageData aMessage )
		{
			this.mTotalUnread = aTotalUnread;
			this.mContactsUnread = aContactsUnread;
			this.mMessage = aMessage;
		}
		
		/** @return true if at least one of the message listeners have read
		 * 			and handled the message.
		 */
		boolean isMessageRead() {
			return this.mbMessageRead;
		}
		
		/** {@inheritDoc} */
		public boolean performAction( Object aListener )
		{
			MessageListener messageListener = (MessageListener)aListener;
			// The results are OR-ed, so one listener answering true is enough and a later false
			// does not undo it.
			this.mbMessageRead |= 
				messageListener.messageReceived(mTotalUnread, mContactsUnread, mMessage);
			return true;
		}
	}
	
	/** Notifies all listener that all messages were been stored.
	 */
	private void notifyEndOfMessagesStored()
	{
		if (mControllerListeners.size() != 0)
		{
			ControllerListenerManager.ListenerAction action = 
				new ControllerListenerManager.ListenerAction()
				{
					public boolean performAction( Object aListener )
					{
						MessageListener messageListener = (MessageListener)aListener;
						messageListener.endOfMessageStored();
						return true;
					}
				};
			mControllerListeners.performListenerAction(action);
		}
	}
	
	/** Notifies all listener that messages were read.
	 * @param aTotalUnread		The number of unread messages in the whole system.
	 * @param aContactsUnread	The number of unread messages for this message source.
	 * @param aFromContact		The source where the notification is coming from.
	 */
	private void notifyMessagesRead( final int aTotalUnread, final int aContactsUnread, final Contactable aFromContact )
	{
		if (mControllerListeners.size() != 0)
		{
			ControllerListenerManager.ListenerAction action = 
				new ControllerListenerManager.ListenerAction()
				{
					public boolean performAction( Object aListener )
					{
						MessageListener messageListener = (MessageListener)aListener;
						messageListener.messagesRead(aTotalUnread, aContactsUnread, aFromContact);
						return true;
					}
				};
			mControllerListeners.performListenerAction(action);
		}
	}
	
	/** Construct and send event.
	 * @note Performs synchronously, therefore can be used to obtain event response.
	 * @param aTotalUnread		The number of unread messages in the whole system.
	 * @param aContactsUnread	The number of unread messages for this message source.
	 * @param aMessage			The newly received message.
	 */
	private boolean notifyMessageReceived( int aTotalUnread, int aContactsUnread, MessageData aMessage )
	{
		// With no listeners the message is treated as not read.
		if (mControllerListeners.size() == 0)
		{
			return false;
		}
		MessageReadControllerListener action = 
			new MessageReadControllerListener(aTotalUnread, aContactsUnread, aMessage);
		mControllerListeners.performListenerAction(action);
		
		// Now check whether anyone has signed that they have handled the message.
		return action.isMessageRead();
	}
	
	/** Notifies the attached observers on the bytes transferred. 
	 * @param aMessage			The message who's bytes have transfer changed.
	 * @param aTranferedBytes	The number of bytes that have transfered.
	 * @param aTotalBytes		The total bytes to transfer.
	 */
	private void notifyObserversBytesTransferChanged( final MessageData aMessage, long aTranferedBytes, long aTotalBytes )
	{
		if (aMessage == null || mMessageObservers.size() == 0)
		{
			return; // Nothing to notify.
		}
		
		// Observers are told the progress as a percentage.
		final int percentTransferred = (int)((100) * aTranferedBytes / aTotalBytes);
		ObserversManager.ObserverAction action = 
			new ObserversManager.ObserverAction()
			{
				public boolean performAction( Object aListener )
				{
					MessageStatusListener observer = (MessageStatusListener)aListener;
					observer.bytesTransferredChange(aMessage, percentTransferred);
					return true;
				}
			};
		MessageKey key = new MessageKey(
			aMessage.getID(), 
			aMessage.getServerTimeStamp(), 
			aMessage.getTargetContact());
		mMessageObservers.performObserverAction(key, action);			
	}
	
	/** Notifies the attached observers on the change of status.
	 * @param aMessage			The new message data about the state change.
	 * If no one has registered, the notification will be ignored.
	 */
	private void notifyObserversMessageStatusChanged( final MessageData aMessage )
	{
		if (aMessage == null || mMessageObservers.size() == 0)
		{
			return; // Nothing to notify.
		}
		
		ObserversManager.ObserverAction action = 
			new ObserversManager.ObserverAction()
			{
				public boolean performAction( Object aListener )
				{
					MessageStatusListener observer = (MessageStatusListener)aListener;
					observer.messageStatusChanged(aMessage);
					return true;
				}
			};
		MessageKey key = 
			new MessageKey(aMessage.getID(), 
						   aMessage.getServerTimeStamp(), 
						   aMessage.getTargetContact());
		mMessageObservers.performObserverAction(key, action);			
	}
	
	/** Notifies the observers of the new content type of the message.
	 * @param aMessage			The message to which the observers are interested about.
	 * @param aType				The new type of the aMessage.
	 */	
	private void notifyObserversContentTypeUpdated( final MessageData aMessage, final String aType )
	{
		if (aMessage == null || mMessageObservers.size() == 0)
		{
			return; // Nothing to notify.
		}
		
		ObserversManager.ObserverAction action = 
			new ObserversManager.ObserverAction()
			{
				public boolean performAction( Object aListener )
				{
					MessageStatusListener observer = (MessageStatusListener)aListener;
					observer.contentTypeUpdated(aMessage, aType);
					return true;
				}
			};
		MessageKey key = 
			new MessageKey(aMessage.getID(), 
						   aMessage.getServerTimeStamp(), 
						   aMessage.getTargetContact());
		mMessageObservers.performObserverAction(key, action);			
	}
	
	/** Sets the controllers this controller works with.
	 * @param groupController			The group controller.
	 * @param contactListController		The contact list controller.
	 * @param accountController			The account controller.
	 */
	public void setControllers(final GroupControllerBase groupController,
							   final ContactListControllerBase contactListController,
							   final MyAccountControllerBase accountController)
	{
		// Must be called before any send, history or group event, since these fields are used
		// without null checks.
		this.mContactListController = contactListController;
		this.mGroupController = groupController;
		this.mAccountController = accountController;		
	}

}
