package com.norverex.android.gui.activity.chat;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.norverex.android.gui.factory.ImageFactory;
import com.norverex.core.controller.MessageController;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.message.MessageCollection;
import com.norverex.core.model.message.MessageData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class has all the internals of the {@link ChatActivity}.
 */
final class ChatInternals {

    /**
     * Constants used when communicating between {@link WorkerThread} and {@link ChatActivity}
     * Handler.
     */
    static final int WHAT_CREATE_IMAGE_THUMBNAIL = 1;
    /**
     * Request and reply codes pair up: 1→2, 3→4, 5→6 and 12→13. Values must stay distinct because
     * handlers, hasMessages and removeTask match on them.
     */
    static final int WHAT_CREATED_IMAGE_THUMBNAIL = 2;
    static final int WHAT_GET_UNREAD_MESSAGES = 3;
    static final int WHAT_UNREAD_MESSAGES = 4;
    static final int WHAT_GET_ALL_MESSAGES = 5;
    static final int WHAT_ALL_MESSAGES = 6;
    static final int WHAT_ADD_MESSAGE = 7;
    static final int WHAT_END_OF_HISTORY = 8;
    static final int WHAT_STATE_ONLINE = 9;
    static final int WHAT_STATE_OFFLINE = 10;
    static final int WHAT_SHOW_PROGRESS_DLG = 11;
    static final int WHAT_COMPRESS_IMAGE = 12;
    static final int WHAT_COMPRESSED_IMAGE = 13;
    static final int WHAT_ADD_ADVERTISEMENT = 14;

    /**
     * Constants used for compressing the image that has been selected. We'll try to get quality of
     * 90 if we can, otherwise we'll be happy with something.
     */
    static final int JPEG_COMPRESS_QUALITY = 90;

    /**
     * View type constants given to group view (or list view item)
     */
    static final int VIEW_TYPE_HISTORY_PLACEHOLDER = 0;
    static final int VIEW_TYPE_MESSAGE_TXT = 1;
    static final int VIEW_TYPE_MESSAGE_PIC = 2;
    static final int VIEW_TYPE_MESSAGE_PIC_HTML = 3;
    static final int VIEW_TYPE_MESSAGE_AUDIO = 4;
    static final int VIEW_TYPE_SYSTEM_MESSAGE = 5;
    static final int VIEW_TYPE_THIRD_PARTY_AD = 6;
    /**
     * Must stay one more than the largest view type constant (6).
     */
    static final int VIEW_TYPE_COUNT = 7;


    /**
     * Private constructor.
     */
    private ChatInternals() { };

    /**
     * Maps the message's mime type to a view type constant, or -1 if unknown.
     */
    static int getMessageViewType(MessageData aMessage) {

        // Stays -1 for a null message or an unrecognised mime type.
        int result = -1;

        if (null != aMessage) {

            String mime = aMessage.getMimeType();
            // Prefix order decides the result. Images always map to VIEW_TYPE_MESSAGE_PIC; nothing
            // here returns VIEW_TYPE_MESSAGE_PIC_HTML.
            if (mime.startsWith("norverex/")) {

                // TODO: History ???
                // There are many norverex specific messages. Should we show different type for each of the
                // message types ???
                //
                result = VIEW_TYPE_SYSTEM_MESSAGE;
            }
            else if (mime.startsWith("text/")) {
                result = VIEW_TYPE_MESSAGE_TXT;
            }
            else if (mime.startsWith("audio/")) {
                result = VIEW_TYPE_MESSAGE_AUDIO;
            }
            else if (mime.startsWith("image/")) {

                // TODO: Resolve how we determine if the image is html.
                result = VIEW_TYPE_MESSAGE_PIC;
            }
        }

        return result;
    }

    /**
     * Class used to add extra data against {@link MessageData}
     */
    static class MessageContainer {

        private MessageData mMessage;
        /**
         * The validity flag is set separately from the value, so a null extra can be valid and a
         * non-null one invalid.
         */
        private Object mExtra = null;
        private boolean mExtraValid = false;
        /**
         * Both type and status stay -1 until set.
         */
        private int mType = -1;
        private int mStatus = -1;

        /**
         * Default constructor.
         * @param aMessage
         */
        public MessageContainer(MessageData aMessage) {
            mMessage = aMessage;
        }

        /**
         * Set the {@link MessageContainer} type.
         * @param aType
         */
        public void setType(int aType) {
            mType = aType;
        }

        /**
         * @return the {@link MessageContainer} type. AKA group list view constants.
         */
        public int getType() {
            return mType;
        }

        /**
         * @return The {@link MessageData} object.
         */
        public MessageData getMessage() {
            return mMessage;
        }

        /**
         * Set the {@link MessageData}.
         *
         * @param aMessage
         */
        public void setMessage(MessageData aMessage) {
            this.mMessage = aMessage;
        }

        /**
         * Set the extra data.
         *
         * @param aExtra Pass in the extra data.
         * @param aExtraValid Extra data may have been set, but may not be valid. We cannot assume that
         *                    the value has been set either, so caller has to set this explicitly.
         */
        public void setExtra(Object aExtra, boolean aExtraValid) {
            mExtra = aExtra;
            mExtraValid = aExtraValid;
        }

        /**
         * @return true if the extra data has been set.
         */
        public boolean isExtraValid() {
            return mExtraValid;
        }

        /**
         * @return the extra data. WARNING! This will return the extra data regardless of whether
         *         it has been set correctly. User caller should make sure that extra data is valid
         *         by calling {@link MessageContainer#isExtraValid}
         */
        public Object getExtra() {
            return mExtra;
        }

        /**
         * Sets the status of the message.
         *
         * @param status The status code.
         */
        public void setStatus(int status) {
            this.mStatus = status;
        }

        /**
         * @return The status code of the message.
         */
        public int getStatus() {
            return mStatus;
        }
    }

    /**
     * Class used as arguments for creating image thumbnail of a message.
     */
    static class ThumbNailArguments {
        /**
         * processCreateImageThumbNail dereferences the container without a null check, so it must
         * be set before posting.
         */
        public MessageContainer mMessageContainer = null;
        public int mMaxWidth = -1;
        public int mMaxHeight  = -1;
    }

    /**
     * This class uses a separate thread to allow background processing.
     */
    static class WorkerThread extends HandlerThread implements Handler.Callback {

        private final String TAG = WorkerThread.class.getName();

        private Handler mHandler = null;
        /**
         * Holds the what code being handled, and -1 while idle.
         */
        private int mProcessingMessageId = -1;
        /**
         * Keys are compared by reference, not by equals, so callers must pass the same key
         * instance to post and remove.
         */
        private final IdentityHashMap<Object, Object> mTaskArguments =
            new IdentityHashMap<Object, Object>();

        public WorkerThread(String aThreadName) {
            // Runs at background priority so decoding and compression do not compete with the UI
            // thread.
            super(aThreadName, android.os.Process.THREAD_PRIORITY_BACKGROUND);
        }

        public boolean isProcessingMessageId(int aWhat) {
            return mProcessingMessageId == aWhat;
        }

        @Override
        public void start() {

            // getLooper waits until the new thread has prepared its looper, so the handler runs on
            // this thread. Before start, mHandler stays null and every post fails.
            super.start();
            final Looper looper = getLooper();
            mHandler = new Handler(looper, this);
        }

        public boolean hasMessages(int aWhatCode) {

            // Reads mHandler once, so a concurrent exit cannot null it between the check and the
            // use.
            Handler handler = mHandler;
            boolean result = (handler!=null) ? handler.hasMessages(aWhatCode) : false;
            return result;
        }

        public void postTask(Object aUniqueKey, int aWhatCode, Object aArg, Messenger aReplyMessenger) {

            Handler handler = mHandler;
            if(handler == null || aArg == null || aReplyMessenger == null || aUniqueKey == null) {
                Log.e(TAG, "postTask - Thread handler or one of the arguments are invalid.");
            } else {

                synchronized (mTaskArguments) {

                    // A second post with a key that is still pending is dropped silently. The
                    // argument is recorded only if the handler accepted the message.
                    if (!mTaskArguments.containsKey(aUniqueKey)) {

                        Message msg = handler.obtainMessage(aWhatCode, aArg);

                        msg.replyTo = aReplyMessenger;
                        if (handler.sendMessage(msg)) {
                            mTaskArguments.put(aUniqueKey, aArg);
                        }
                    }
                }
            }
        }

        /**
         * Untracked post: it cannot be cancelled with removeTask. Returns false if the handler is
         * missing or the queue refuses the message.
         */
        public boolean postTask(int aWhatCode, Object aArg, Messenger aReplyMessenger) {

            boolean result = false;

            Handler handler = mHandler;
            if(handler == null) {
                Log.e(TAG, "postTask - Thread handler has not been initialised.");
            } else {
                Message msg = handler.obtainMessage(aWhatCode, aArg);
                msg.replyTo = aReplyMessenger;
                result = handler.sendMessage(msg);
            }

            return result;
        }

        public boolean postTask(int aWhatCode, Object aArg, int aArg1, int aArg2,
                                Messenger aReplyMessenger) {

            boolean result = false;

            Handler handler = mHandler;
            if(handler == null) {
                Log.e(TAG, "postTask - Thread handler has not been initialised.");
            } else {
                // compressImage reads arg1 and arg2 as the maximum width and height.
                Message msg = handler.obtainMessage(aWhatCode, aArg1, aArg2, aArg);
                msg.replyTo = aReplyMessenger;
                result = handler.sendMessage(msg);
            }

            return result;
        }

        /**
         * Cancels a keyed task. If the task is already running, its reply is dropped by the map
         * check in processCreateImageThumbNail.
         */
        public void removeTask(Object aUniqueKey, int aTask) {

            Object arg = null;
            synchronized(mTaskArguments) {
                arg = mTaskArguments.remove(aUniqueKey);
            }

            if(arg != null) {

                Handler handler = mHandler;
                if(handler == null) {
                    Log.e(TAG, "removeTask - Thread handler has not been initialised.");
                } else {
                    // Matches queued messages by both the what code and the identity of the
                    // argument stored for this key.
                    handler.removeMessages(aTask, arg);
                }
            }
        }

        public void exit() {

            // Quitting drops queued messages, and clearing mHandler makes later posts log and
            // fail.
            final Looper looper = getLooper();
            if(looper != null) {
                looper.quit();
                mHandler = null;
            }

            // TODO: Should we check if any of the messages that have not finished processing???
            synchronized (mTaskArguments) {
                mTaskArguments.clear();
            }
        }

        /**
         * Looks up the key under which the given argument instance was registered.
         */
        private Object findArgumentKey(Object aArgument) {

            synchronized (mTaskArguments) {

                // Linear search by reference on the stored argument. The first matching entry
                // wins, so one argument instance should belong to only one key.
                Set<Map.Entry<Object,Object>> argSet = mTaskArguments.entrySet();
                if (null != argSet) {

                    Iterator<Map.Entry<Object, Object>> iter = argSet.iterator();
                    while (iter.hasNext()) {

                        Map.Entry<Object, Object> keyVal = iter.next();
                        if (keyVal.getValue() == aArgument) {
                            return keyVal.getKey();
                        }
                    }
                }

                return null;
            }
        }

        /**
         * Class that is used to pass the result to {@link ChatActivity}
         */
        public class Reply {
           /**
            * For thumbnail replies: mArg1 is the task key, mArg2 the container, mArg3 the bitmap,
            * which may be null if decoding failed. This is an inner class, so each Reply holds a
            * reference to its WorkerThread.
            */
           public Object mArg1 = null;
           public Object mArg2 = null;
           public Object mArg3 = null;
        }

        private boolean processCreateImageThumbNail(Message aMsg) {

            boolean result = true;

            // Ensure that we have the correct arguments
            final Object msgObj = aMsg.obj;
            if(!(msgObj instanceof ThumbNailArguments)) {

                result = false;
            } else {

                // If the key is gone, the task was cancelled before it ran, and no reply is sent.
                Object argKey = findArgumentKey(msgObj);
                if(argKey == null) {
                    result = false;
                } else {
                    ThumbNailArguments args = (ThumbNailArguments)msgObj;
                    MessageContainer con = args.mMessageContainer;
                    MessageData msg = con.getMessage();
                    byte[] imageBytes = msg.getMessageBytes();
                    // Decoding runs outside the lock, so posts and cancels are not blocked while
                    // it runs.
                    final Bitmap bitmap = ImageFactory.getBitmapImage(imageBytes, args.mMaxWidth, args.mMaxHeight);

                    boolean run = false;
                    // Before we reply make sure that the task is still in the hashmap.
                    synchronized (mTaskArguments) {

                        // Check again after decoding, because removeTask may have cancelled this
                        // key on another thread meanwhile. A cancelled task's bitmap is decoded
                        // but never sent. Removing the key here lets the same key be posted again,
                        // and makes a later removeTask for it a no-op.
                        run = mTaskArguments.containsKey(argKey);
                        if (run) {
                            mTaskArguments.remove(argKey);
                        }
                    }

                    if (run) {

                        // Retrieve messenger obj from message
                        Messenger replyMessenger = aMsg.replyTo;

                        // Create message for reply handler
                        final Message replyMsg = Message.obtain();
                        final Reply reply = new Reply();
                        reply.mArg1 = argKey;
                        reply.mArg2 = con;
                        reply.mArg3 = bitmap;

                        // Set what code and object
                        replyMsg.what = WHAT_CREATED_IMAGE_THUMBNAIL;
                        replyMsg.obj = reply;

                        try {
                            replyMessenger.send(replyMsg);
                        } catch (RemoteException e) { // DeadObjectException is also caught here.
                            Log.e(TAG, "processCreateImageThumbNail", e);
                        }
                    }
                }
            }

            return result;
        }

        @Override
        public boolean handleMessage(Message aMsg) {

            boolean bResult = false;

            // Set processing flag
            if(aMsg != null) {

                // Only codes 1, 3, 5 and 12 are handled here. Any other code returns false.
                mProcessingMessageId = aMsg.what;
                switch (mProcessingMessageId) {
                    case ChatInternals.WHAT_CREATE_IMAGE_THUMBNAIL:
                        bResult = processCreateImageThumbNail(aMsg);
                        break;
                    case ChatInternals.WHAT_GET_UNREAD_MESSAGES:
                    case ChatInternals.WHAT_GET_ALL_MESSAGES:
                        bResult = getMessages(aMsg);
                        break;
                    case ChatInternals.WHAT_COMPRESS_IMAGE:
                        bResult = compressImage(aMsg);
                        break;
                    default:
                        break;
                }

                // Reset
                mProcessingMessageId = -1;
            }

            return bResult;
        }

        /**
         * Creates the {@link MessageContainer}'s list from {@link MessageData}'s array.
         *
         * @param aMessages
         * @return the containers, or null if there are no messages.
         */
        private MessageContainer[] createMessageContainers(MessageData[] aMessages) {

            MessageContainer[] result = null;

            // Returns null, not an empty array, when there are no messages.
            if (null != aMessages && aMessages.length!=0) {

                result = new MessageContainer[aMessages.length];
                for (int x = 0; x < aMessages.length; x++) {

                    MessageData msg = aMessages[x];
                    MessageContainer con = new MessageContainer(msg);
                    // The type is -1 for a message with an unknown mime type.
                    con.setType(ChatInternals.getMessageViewType(msg));
                    result[x] = con;
                }
            }

            return result;
        }

        /**
         * Scales the image file and compresses it to JPEG, lowering the quality until it fits the
         * maximum byte size. The compressed bytes (or null on failure) are sent to the reply messenger.
         *
         * @param aMsg
         * @return true if the image was compressed.
         */
        private boolean compressImage(Message aMsg) {

            boolean result = false;

            if(aMsg.obj instanceof File) {

                File imageFile = (File)aMsg.obj ;
                Messenger replyTo = aMsg.replyTo;
                int w = aMsg.arg1;
                int h = aMsg.arg2;

                byte[] compressedArray = null;
                Bitmap b = ImageFactory.getBitmapImage(imageFile, w, h);
                if (b != null) {

                    // Quality starts at 90 and drops by 10 after each try, so the tries are 90,
                    // 80, ... 0, at most ten. The loop stops at the first output of 65535 bytes or
                    // less. After the try at 0 the quality becomes -10 and the loop ends, so the
                    // quality-0 output is returned even if it is still larger.
                    int jpegQuality = JPEG_COMPRESS_QUALITY;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    do {

                        // Without this reset, each try would append to the bytes of the previous
                        // one and the size check would never pass.
                        out.reset();
                        b.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);

                        // This process we will take ten iteration if we want to decrease quality in
                        // jumps of 10.
                        jpegQuality -= 10;

                    } while (out.size() > 65535 && jpegQuality >= 0);

                    compressedArray = out.toByteArray();
                    // The bytes were copied out by toByteArray, so the bitmap is no longer needed.
                    b.recycle();
                    result = true;

                } else {
                    Log.e(TAG, "compressImage(): Failed to scale image: " + imageFile.getAbsolutePath());
                }

                // Send the compressed array back through reply messenger
                Message replyMsg = Message.obtain();
                // A reply is sent even when scaling failed; its obj is then null.
                replyMsg.what = WHAT_COMPRESSED_IMAGE;
                replyMsg.obj = compressedArray;
                try {
                    replyTo.send(replyMsg);

                } catch (RemoteException e) {
                    Log.e(TAG, "Remote handler may not exist", e);
                }
            }

            return result;
        }

        /**
         * Fetches the unread or all messages of the contactable, marks them as read and replies
         * with a list of {@link MessageContainer}s.
         */
        private boolean getMessages(Message aMsg) {

            boolean result = false;

            MessageController controller = MessageController.getInstance();
            // With no controller, a wrong argument or no message collection, nothing is sent and
            // false is returned.
            if(aMsg.obj instanceof Contactable && controller != null) {

                Contactable contactable = (Contactable)aMsg.obj;
                MessageCollection messageCollection = controller.getMessages(contactable);

                if(messageCollection != null) {

                    int replyWhat = -1;
                    MessageData[] messages = null;
                    // The reply code is chosen from the request code: unread messages reply with
                    // 4, all messages with 6.
                    switch(aMsg.what) {

                        case WHAT_GET_UNREAD_MESSAGES:
                            replyWhat = WHAT_UNREAD_MESSAGES;
                            messages = messageCollection.getUnreadMessages();
                            break;
                        case WHAT_GET_ALL_MESSAGES:
                            replyWhat = WHAT_ALL_MESSAGES;
                            messages = messageCollection.toArray();
                            break;
                        default:
                            // Do nothing! Currently only WHAT_GET_UNREAD_MESSAGES and WHAT_GET_ALL_MESSAGES
                            // is handled here.
                            return false;
                    }

                    // Fire off the event to mark all messages has read!
                    controller.fireContactMessageRead(contactable);
                    // Messages are marked read before the reply is sent, for both the unread and
                    // the all request.
                    MessageContainer[] containers = null;
                    containers = createMessageContainers(messages);

                    // Retrieve messenger obj from message
                    Messenger replyTo = aMsg.replyTo;

                    // Create message for reply handler
                    final Message replyMsg = Message.obtain();

                    // Set what code and object
                    replyMsg.what = replyWhat;
                    // With no messages, the reply is sent with a null obj rather than an empty
                    // list.
                    if(containers!=null) {

                        // Convert array into a list
                        List<MessageContainer> lstContainer = Arrays.asList(containers);
                        // The list is fixed-size and backed by the array, so add and remove throw
                        // UnsupportedOperationException.
                        replyMsg.obj = lstContainer;
                    }

                    try {

                        replyTo.send(replyMsg);
                    } catch (RemoteException e) {
                        Log.e(TAG, "getUnreadMessages", e);
                    }

                    // True even if sending the reply failed.
                    result = true;
                }
            }

            return result;
        }

    }
}
