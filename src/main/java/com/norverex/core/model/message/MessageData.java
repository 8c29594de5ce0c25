package com.norverex.core.model.message;

import com.norverex.core.controller.MyAccountController;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.util.ClassUtil;
import com.norverex.core.util.TimeUtil;

import java.io.UnsupportedEncodingException;

/**
 * One chat message, sent or received. A received message may come in several packets: the first
 * is created with correlation id -1 and the later parts, carrying the first part's id as their
 * correlation id, are appended to it until the last part.
 * <p>
 * Status: 0 sending, 1 receiving, 2 sent or received, 3 capturing (an outgoing message still
 * without content), 4 failed to send, 5 discarded, 6 out of memory.
 */
public class MessageData {

    private static final String MIME_TEXT = "text/plain";
    private static final String MIME_GROUP_ACTION = "norverex/x-group";

    private final long mId;
    private final Contactable mSendingContact;
    private final Contactable mSendingSource;
    private final Contactable mTargetContact;
    private final long mServerTimeStamp;
    private final long mLocalTimeStamp;
    private final boolean mIsOutgoing;
    private final boolean mIsHistoric;
    private final long mTotalLength;
    private final long mCorrelationId;
    private final String mAdvertUrl;
    private final String mAdvertImpressionId;

    private byte[] mMessageBytes;
    private String mContentType;
    private boolean mIsLast;
    private boolean mIsRead;
    private int mStatus;
    private long mResponseTimestamp = -1;
    private boolean mIsFromMesStoredRequest;

    private MessageData(long aId, Contactable aSendingContact, Contactable aSendingSource, Contactable aTargetContact,
            byte[] aBody, boolean aIsLast, boolean aIsHistoric, long aServerTime, long aLocalTime, String aContentType,
            long aTotalLength, long aCorrelationId, boolean aIsOutgoing, String aAdvertUrl, String aAdvertImpressionId) {
        mId = aId;
        mSendingContact = aSendingContact;
        mSendingSource = aSendingSource;
        mTargetContact = aTargetContact;
        mMessageBytes = aBody;
        mIsLast = aIsLast;
        mIsHistoric = aIsHistoric;
        mServerTimeStamp = aServerTime;
        mLocalTimeStamp = aLocalTime;
        mContentType = (aContentType != null) ? aContentType : MIME_TEXT;
        mTotalLength = aTotalLength;
        mCorrelationId = aCorrelationId;
        mIsOutgoing = aIsOutgoing;
        mAdvertUrl = aAdvertUrl;
        mAdvertImpressionId = aAdvertImpressionId;
    }

    /**
     * A message received from the server. Source and target are null for the later parts of a
     * message (correlation id not -1).
     *
     * @param aServerTime the server time stamp in microseconds, or -1 for now.
     * @param aTotalLength the whole message's length, or -1 if not given.
     */
    public static MessageData createInboundMsg(long aMsgId, Contactable aSource, Contactable aTarget, byte[] aBody,
            boolean aIsLast, boolean aIsHistory, long aServerTime, String aContentType, long aTotalLength,
            long aCorrelationId) {
        return createAdvertMsg(aMsgId, aSource, aTarget, null, aBody, aIsLast, aIsHistory, aServerTime, aContentType,
                aTotalLength, aCorrelationId, null);
    }

    /**
     * A received advertisement; the same as createInboundMsg plus the advert's link and
     * impression id.
     */
    public static MessageData createAdvertMsg(long aMsgId, Contactable aSource, Contactable aTarget, String aAdvertUrl,
            byte[] aBody, boolean aIsLast, boolean aIsHistory, long aServerTime, String aContentType, long aTotalLength,
            long aCorrelationId, String aImpressionId) {
        long serverTime = (aServerTime >= 0) ? aServerTime : TimeUtil.serverTime();
        MessageData message = new MessageData(aMsgId, aSource, getConversation(aSource, aTarget), aTarget, aBody,
                aIsLast, aIsHistory, serverTime, TimeUtil.calculateLocalTime(serverTime), aContentType, aTotalLength,
                aCorrelationId, false, aAdvertUrl, aImpressionId);
        message.mStatus = 1;
        return message;
    }

    /**
     * A message the account holder sends. Its id is unknown (-1) and it is read from the start.
     *
     * @param aBody the content, or null for a message still being captured (status 3).
     */
    public static MessageData createOutboundMsg(Contactable aTo, byte[] aBody, boolean aIsLast, String aContentType,
            ContactData aMe) {
        long localTime = System.currentTimeMillis();
        MessageData message = new MessageData(-1, aMe, aTo, aTo, aBody, aIsLast, false,
                TimeUtil.calculateServerTime(localTime), localTime, aContentType, -1, -1, true, null, null);
        message.mIsRead = true;
        message.mStatus = (aBody == null) ? 3 : 0;
        return message;
    }

    /**
     * A local notice in a group's conversation that aSource did aAction (a GROUP_ACTION_* value
     * of GroupAdminConstants) to aTarget. The body is "<target id>:<action>", with target id -1
     * when there is no target.
     *
     * @param aTimestamp the server time stamp in microseconds.
     */
    public static MessageData createGroupActionMessage(int aAction, Contactable aSource, Contactable aTarget,
            Contactable aTargetGroup, long aTimestamp) {
        String body = (aTarget != null ? aTarget.getId() : -1) + ":" + aAction;
        byte[] bodyBytes;
        try {
            bodyBytes = body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bodyBytes = body.getBytes();
        }
        MessageData message = new MessageData(-1, aSource, aTargetGroup, aTargetGroup, bodyBytes, true, false,
                aTimestamp, TimeUtil.calculateLocalTime(aTimestamp), MIME_GROUP_ACTION, -1, -1, false, null, null);
        message.mStatus = 1;
        return message;
    }

    /**
     * The conversation a received message belongs to: the group for a group message, otherwise the
     * contact who is not the account holder. History of a private chat has the account holder as
     * the source of the messages they sent.
     */
    private static Contactable getConversation(Contactable aSource, Contactable aTarget) {
        if (aTarget != null && (aTarget.isGroup() || (aSource != null && !aSource.isGroup()
                && !aSource.isBridgedContact() && aSource.getId() == MyAccountController.getInstance().getId()))) {
            return aTarget;
        }
        return aSource;
    }

    /**
     * @return the server's message id, or -1 for an outgoing or local message.
     */
    public long getID() {
        return mId;
    }

    /**
     * @return the server time in microseconds.
     */
    public long getServerTimeStamp() {
        return mServerTimeStamp;
    }

    /**
     * @return the device time in milliseconds.
     */
    public long getLocalTimeStamp() {
        return mLocalTimeStamp;
    }

    /**
     * @return the server time stamp of the server's acknowledgement, or -1 if none yet.
     */
    public long getResponseTimestamp() {
        return mResponseTimestamp;
    }

    public void setResponseTimestamp(long aResponseTimestamp) {
        mResponseTimestamp = aResponseTimestamp;
    }

    /**
     * @return the contact or group the message was sent to.
     */
    public Contactable getTargetContact() {
        return mTargetContact;
    }

    public long getTargetId() {
        return mTargetContact.getId();
    }

    /**
     * @return the contact who wrote the message.
     */
    public Contactable getSendingContact() {
        return mSendingContact;
    }

    /**
     * @return the conversation the message belongs to: the group of a group message, otherwise
     *         the other contact.
     */
    public Contactable getSendingSource() {
        return mSendingSource;
    }

    /**
     * @return the length of the whole message if the server gave it, otherwise the number of
     *         bytes held.
     */
    public long getTotalLength() {
        if (mTotalLength >= 0) {
            return mTotalLength;
        }
        return (mMessageBytes != null) ? mMessageBytes.length : 0;
    }

    /**
     * @return the id of the first part this part continues, or -1 for a first part.
     */
    public long getCorrelationId() {
        return mCorrelationId;
    }

    public String getMimeType() {
        return mContentType;
    }

    public void setContentType(String aContentType) {
        mContentType = aContentType;
    }

    /**
     * @return 1 text, 2 image, 3 audio, 0 anything else.
     */
    public int getType() {
        int type = 0;
        if (mContentType.startsWith("text/")) {
            type = 1;
        } else if (mContentType.startsWith("image/")) {
            type = 2;
        } else if (mContentType.startsWith("audio/")) {
            type = 3;
        }
        return type;
    }

    /**
     * @return the content, or null if there is none or it has been cleaned.
     */
    public byte[] getMessageBytes() {
        return mMessageBytes;
    }

    public void setMessageBytes(byte[] aMessageBytes) {
        mMessageBytes = aMessageBytes;
    }

    /**
     * Adds a later part's bytes after those held.
     */
    public void appendMessageBytes(byte[] aBytes) {
        if (mMessageBytes == null) {
            mMessageBytes = aBytes;
        } else if (aBytes != null) {
            byte[] joined = new byte[mMessageBytes.length + aBytes.length];
            System.arraycopy(mMessageBytes, 0, joined, 0, mMessageBytes.length);
            System.arraycopy(aBytes, 0, joined, mMessageBytes.length, aBytes.length);
            mMessageBytes = joined;
        }
    }

    /**
     * Drops the content.
     */
    public void clean() {
        mMessageBytes = null;
    }

    public boolean isLast() {
        return mIsLast;
    }

    public void setLast(boolean aIsLast) {
        mIsLast = aIsLast;
    }

    public boolean isHistoric() {
        return mIsHistoric;
    }

    public boolean isOutgoingMessage() {
        return mIsOutgoing;
    }

    public boolean isSystemMessage() {
        return mContentType.startsWith("norverex/");
    }

    public boolean isAdvertMessage() {
        return mAdvertUrl != null;
    }

    public String getAdvertUrl() {
        return mAdvertUrl;
    }

    public String getAdvertImpressionId() {
        return mAdvertImpressionId;
    }

    public boolean isRead() {
        return mIsRead;
    }

    public void setRead(boolean aIsRead) {
        mIsRead = aIsRead;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int aStatus) {
        mStatus = aStatus;
    }

    /**
     * Sets status 4.
     *
     * @return true if the message had not failed already, so the failure is reported once.
     */
    public boolean setFailedToSend() {
        boolean changed = (mStatus != 4);
        mStatus = 4;
        return changed;
    }

    public boolean hasFailedToSend() {
        return mStatus == 4;
    }

    /**
     * Marks a message that came in answer to the stored (offline) messages request.
     */
    public void setIsFromMesStoredRequest(boolean aIsFromMesStoredRequest) {
        mIsFromMesStoredRequest = aIsFromMesStoredRequest;
    }

    /**
     * Messages are equal when id, server time stamp and target are, as in the message
     * controller's observer keys.
     */
    public boolean equals(Object aObj) {
        boolean equal = (this == aObj);
        if (!equal && aObj instanceof MessageData) {
            MessageData other = (MessageData) aObj;
            equal = (mId == other.mId) && (mServerTimeStamp == other.mServerTimeStamp)
                    && ClassUtil.areObjectsEqual(mTargetContact, other.mTargetContact);
        }
        return equal;
    }

    public int hashCode() {
        int hash = 31 + (int) (mId ^ (mId >>> 32));
        hash = hash * 31 + (int) (mServerTimeStamp ^ (mServerTimeStamp >>> 32));
        hash = hash * 31 + (mTargetContact != null ? mTargetContact.hashCode() : 0);
        return hash;
    }
}
