/*
 * Shows a one-to-one or group conversation in a ChatWebView and sends text, JPEG images and
 * recorded audio through MessageController. Incoming messages reach messageReceived and are passed
 * through postUIMessage to UiHandler, so the web view is changed on the main thread. onResume
 * loads the latest messages, marks the chat read and registers listeners. onPause empties the
 * view, unregisters and stores the unsent draft per chat in shared preferences. Camera and gallery
 * picks return through onActivityResult and are scaled and recompressed on a background thread
 * before sending. Avatar and contact callbacks refresh the header icon and title after checking
 * them with contactMatchesCurrentChat.
 */
package com.norverex.android.gui.activity.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.gui.activity.ActivityBase;
import com.norverex.android.gui.activity.ContactProfileActivity;
import com.norverex.android.gui.activity.GroupStatsActivity;
import com.norverex.android.gui.factory.ImageFactory;
import com.norverex.android.gui.util.GuiUtility;
import com.norverex.android.gui.util.MediaPlayerRecorder;
import com.norverex.android.storage.ContactableCache;
import com.norverex.android.storage.NorverexSettings;
import com.norverex.android.util.Generic;
import com.norverex.core.controller.AvatarController;
import com.norverex.core.controller.AvatarListener;
import com.norverex.core.controller.ContactListController;
import com.norverex.core.controller.GroupController;
import com.norverex.core.controller.MessageController;
import com.norverex.core.controller.MessageListener;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.ContactableObserver;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.group.GroupData;
import com.norverex.core.model.message.MessageCollection;
import com.norverex.core.model.message.MessageData;
import com.norverex.core.model.message.MessageStatusListener;
import com.norverex.core.util.IDUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Listens for message arrival, avatar delivery, contact changes and per-message transfer status on
 * its own behalf. Callbacks that touch header views wrap the change in runOnUiThread. Message
 * arrival is funnelled through postUIMessage.
 */
public class ChatActivityWeb extends ActivityBase implements TextView.OnEditorActionListener, MessageListener,
        AvatarListener, ContactableObserver, MessageStatusListener {

    private static final String TAG = ChatActivityWeb.class.getSimpleName();

    /**
     * Bundle key under which the camera's target file survives activity recreation.
     * onRestoreInstanceState reads it back, so onActivityResult can still find the photo.
     */
    private static final String PHOTO_REFERENCE = "photo_taken";

    /**
     * Bundle key holding mMediaPanelShown; on restore a true value reopens the panel.
     */
    private static final String MEDIA_PANEL_REFERENCE = "media_panel_open";

    /**
     * Prefix of the per-chat draft key in the saved-state preferences. The contact's unique id is
     * appended after an underscore, e.g. "saved_text_input_42" for id 42.
     */
    private static final String SAVED_TEXT_INPUT = "saved_text_input";

    /**
     * The what codes handled by UiHandler. postUIMessage attaches a MessageData for append and
     * prepend, a MessageCollection for the recent load, and nothing for end of history.
     */
    private static final int MSG_APPEND_MESSAGE = 0;

    private static final int MSG_APPEND_RECENT = 1;

    private static final int MSG_PREPEND_MESSAGE = 2;

    private static final int MSG_END_OF_HISTORY = 3;

    /**
     * Request codes that tell the camera result apart from the gallery result in onActivityResult.
     */
    private static final int PHOTO_TAKING_REQUEST_CODE = 17;

    private static final int PHOTO_SELECTING_REQUEST_CODE = 37;

    protected static final int DIA_COMPRESSING = 0;

    /**
     * Upper bound on messages rendered on resume; older ones in the collection go to the web
     * view's cache instead.
     */
    private static final int RECENT_MSG_MAX = 50;

    /**
     * Chat currently in the foreground, shared by all instances. It is set in onResume and set
     * back to null in onPause.
     */
    private static Contactable sVisibleChatContactable;

    /**
     * Created in onCreate on the main thread, so each message posted through postUIMessage is
     * handled on that thread whatever the caller's thread.
     */
    private Handler mHandler = null;

    /**
     * Counts historic messages received since the last endOfMessageStored. That method compares
     * this count with the web view's history count and then resets it to 0.
     */
    private int mHistoryMessagesReceived = 0;

    /**
     * Becomes true once the first MSG_APPEND_RECENT is handled; until then onEditorAction refuses
     * to send.
     */
    private boolean mFullyLoaded = false;

    private boolean mMediaPanelShown = false;

    /**
     * The chat partner or group resolved in onCreate; the activity finishes there when it stays
     * null.
     */
    private Contactable mChatContactable = null;

    /**
     * Contact whose context menu is being shown. The web view listener sets it just before
     * openContextMenu, and both context-menu callbacks read it.
     */
    private Contactable mMenuContactable = null;

    /**
     * Target file handed to the camera; kept across recreation through onSaveInstanceState.
     */
    private File mPhotoFileStorage = null;

    private EditText mEditor = null;

    private ImageView mAvatarIcon = null;

    private View mLoadingView = null;

    private LinearLayout mMediaPanel = null;

    private ImageButton mMediaButton = null;

    private TextView mTitle = null;

    private ChatWebView mWebView = null;

    private RelativeLayout mMessageEditContainter = null;

    /**
     * Bounds passed to ImageFactory when scaling an image before JPEG compression.
     */
    static final int MAX_IMAGE_WIDTH_PX = 640;

    static final int MAX_IMAGE_HEIGHT_PX = 480;

    /**
     * Clears the drafts of every chat at once, because saveState keeps all of them in this single
     * preferences file.
     */
    public static void cleanupSavedStates(Context aContext) {
        getSavedStates(aContext).edit().clear().commit();
    }

    /**
     * Drafts live in a private preferences file named after ChatActivity's class name. saveState,
     * resumeState and cleanupSavedStates all reach the file through here.
     */
    private static SharedPreferences getSavedStates(Context aContext) {
        return aContext.getSharedPreferences(ChatActivity.class.getName(), Context.MODE_PRIVATE);
    }

    public static Contactable getVisibleChatContactable() {
        return sVisibleChatContactable;
    }

    /**
     * Encodes the chat target as extras that onCreate reads back. A group sends only GROUP_ID. Any
     * other contactable is cast to ContactData and sends BRIDGE_ID and CONTACT_ID. A null contact
     * only logs a warning, and no activity starts.
     */
    public static void startActivity(Context aContext, Contactable aContact) {
        if (aContact != null) {
            if (aContact.isGroup()) {
                Intent groupIntent = new Intent(aContext, ChatActivityWeb.class);
                groupIntent.putExtra("GROUP_ID", aContact.getId());
                aContext.startActivity(groupIntent);
            } else {
                ContactData contactData = (ContactData) aContact;

                Intent contactIntent = new Intent(aContext, ChatActivityWeb.class);
                contactIntent.putExtra("BRIDGE_ID", contactData.getBridgeId());
                contactIntent.putExtra("CONTACT_ID", contactData.getId());

                aContext.startActivity(contactIntent);
            }
        } else {
            Log.w(TAG, "contact should not be null");
        }

        SpannableString s = new SpannableString("sds");

        Html.toHtml(s);
    }

    /**
     * Releases the recorder and tells the controller to drop the pending audio message. Every
     * recording failure path calls it, and so does the dialogue's cancel button.
     */
    private void abortRecording() {
        MediaPlayerRecorder mediaRecorder = MediaPlayerRecorder.getInstance();
        MessageController messageController = MessageController.getInstance();

        mediaRecorder.closeRecorder();
        messageController.abortAudioMessage();
    }

    @Override
    public void bytesTransferredChange(final MessageData aMessage, int aByteCount) {
        // Only byte counts divisible by 5 refresh the view: 10 and 15 redraw, while 11 to 14 are
        // skipped. This limits how often the web view redraws during a transfer.
        if (aByteCount % 5 == 0) {
            mWebView.updateMessage(aMessage, aByteCount);
        }
    }

    /**
     * Decoding and recompression run on a new thread, off the main thread. The progress dialogue
     * and all view updates are posted back with runOnUiThread.
     */
    private void compressAndSendImage(final File aImageFile) {

        Thread compressThread = new Thread() {

            @Override
            public void run() {
                ChatActivityWeb.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ProgressDialog progressDialogue = new ProgressDialog(ChatActivityWeb.this);
                        progressDialogue.setMessage("Compressing ...");
                        mUiHandler.showCustomDialogue(progressDialogue);
                    }
                });

                byte[] rawData = null;

                // Scales the image to fit 640 by 480 before compressing. A null result means the
                // file could not be decoded, and it leads to the failure toast below.
                Bitmap scaledImage = ImageFactory.getBitmapImage(aImageFile, MAX_IMAGE_WIDTH_PX, MAX_IMAGE_HEIGHT_PX);

                if (scaledImage != null) {
                    int compression = 75;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    // Starts at JPEG quality 75 and steps down by 10 until the output fits in
                    // 65535 bytes. The qualities tried are 75, 65, 55 and so on down to 5. If
                    // quality 5 is still too big, compression becomes -5, the loop ends and that
                    // last oversized output is kept. Example: 80000 bytes at 75 and 60000 at 65
                    // stops with the quality 65 output.
                    do {
                        // Discards the previous attempt, so each pass measures only the new
                        // encoding.
                        out.reset();
                        scaledImage.compress(Bitmap.CompressFormat.JPEG, compression, out);
                        compression -= 10;
                    } while (out.size() > 65535 && compression >= 0);

                    rawData = out.toByteArray();

                    // The bytes are already copied out of the bitmap, so recycling frees its pixel
                    // memory right away.
                    scaledImage.recycle();
                } else {
                    Log.e(TAG, "compressImage(): Failed to scale image: " + aImageFile.getAbsolutePath());
                }

                if (rawData != null && rawData.length > 0) {
                    MessageController msgController = MessageController.getInstance();

                    final MessageData outboundMsg = msgController.sendImage(rawData, "image/jpeg", mChatContactable);
                    // Registering the activity on the outbound message lets messageStatusChanged
                    // and bytesTransferredChange redraw it while it is sent.
                    msgController.addMessageObserver(outboundMsg, ChatActivityWeb.this);

                    ChatActivityWeb.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The message is appended only after the controller has created it,
                            // and the progress dialogue is dismissed in the same UI-thread step.
                            mWebView.appendMessage(outboundMsg, ChatActivityWeb.this);
                            mUiHandler.dismissCustomDialogue();
                        }
                    });
                } else {
                    ChatActivityWeb.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            mUiHandler.dismissCustomDialogue();

                            Toast toast = Toast.makeText(getApplicationContext(), R.string.image_reformatting_failed, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });
                }

            }
        };

        compressThread.start();
    }

    @Override
    public void contactableUpdate(final Contactable aContactable) {
        // Only the current chat's title changes here. The message refresh and avatar request below
        // run for any contactable reported.
        if (aContactable.equals(mChatContactable)) {
            runOnUiThread(new Runnable() {

                public void run() {
                    mTitle.setText(aContactable.getDisplayName());
                }
            });
        }

        mWebView.updateMessages(aContactable);

        // The activity passes itself as the listener, so the avatar of size 104 arrives through
        // onAvatarCacheHit or onAvatarUpdate. Both of those filter it with
        // contactMatchesCurrentChat before touching the header.
        AvatarController.getInstance().getAvatar(aContactable, 104, this);
    }

    /**
     * Decides whether an avatar callback belongs to this chat. Groups and non-bridged contacts
     * match on id plus bridge id. Bridged contacts match on username plus bridge id, and their id
     * is not compared. A group callback never matches a contact chat, and a contact callback never
     * matches a group chat.
     */
    private boolean contactMatchesCurrentChat(long aId, String aBridgeUsername, long aBridgeId, boolean aIsGroup) {
        boolean contactMatches = true;

        if (aIsGroup == mChatContactable.isGroup()) {
            if (aIsGroup) {
                if ((aId != mChatContactable.getId()) || (aBridgeId != mChatContactable.getBridgeId())) {
                    contactMatches = false;
                }
            } else {
                ContactData contactData = (ContactData) mChatContactable;

                if (!contactData.isBridgedContact()) {
                    if ((aId != contactData.getId()) || (aBridgeId != contactData.getBridgeId())) {
                        contactMatches = false;
                    }
                } else {
                    // For a bridged contact aBridgeUsername is dereferenced, so a null username
                    // here throws NullPointerException.
                    if ((!aBridgeUsername.equals(contactData.getUsername())) || (aBridgeId != contactData.getBridgeId())) {
                        contactMatches = false;
                    }
                }
            }
        } else {
            contactMatches = false;
        }

        return contactMatches;
    }

    @Override
    public void contentTypeUpdated(MessageData aMesage, String aContentType) {
    }

    /**
     * Built once recording has started. Send stops the recorder and hands the bytes to
     * endAudioMessage; Cancel drops the recording through abortRecording.
     */
    private Dialog createRecordingDialogue() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.recording);
        builder.setMessage(R.string.recording_audio);

        builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                MediaPlayerRecorder mediaRecorder = MediaPlayerRecorder.getInstance();
                MessageController messageController = MessageController.getInstance();

                byte[] audioData = null;

                try {
                    if (mediaRecorder != null) {
                        audioData = mediaRecorder.stopRecording();
                        mediaRecorder.closeRecorder();
                    }

                    // endAudioMessage closes the message begun in initiateVoiceRecording. The
                    // result is appended and observed so that status updates reach the view.
                    if (messageController != null && audioData != null) {
                        MessageData audioMessage = messageController.endAudioMessage(audioData, "audio/x-speex");

                        mWebView.appendMessage(audioMessage, ChatActivityWeb.this, true);
                        messageController.addMessageObserver(audioMessage, ChatActivityWeb.this);
                    }
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "createRecordingDialogue.positive button onClick", e);
                } finally {
                    // Runs after success and after an OutOfMemoryError alike. The pending message
                    // is aborted only when no audio bytes were obtained, so a successful send is
                    // not undone.
                    if (audioData == null) {
                        abortRecording();
                    }
                }
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                abortRecording();
            }
        });

        builder.setIcon(android.R.drawable.ic_btn_speak_now);
        AlertDialog alert = builder.create();

        return alert;
    }

    /**
     * Tries the default temp directory first and falls back to the app's cache directory on
     * IOException. It returns null if both fail, and TakePhotoClickListener treats null as an
     * error. The name prefix is the current time in milliseconds.
     */
    private File createTempFile() {
        File tempFile = null;
        String fileName = String.valueOf(System.currentTimeMillis());

        try {
            tempFile = File.createTempFile(fileName, null, null);
        } catch (IOException e) {
            Log.e(TAG, "createTempFile()", e);

            try {
                File filesDir = getCacheDir();

                tempFile = File.createTempFile(fileName, null, filesDir);
            } catch (IOException e2) {
                Log.e(TAG, "createTempFile() - Failed to create temp file", e);
            }
        }

        return tempFile;
    }

    @Override
    public void endOfMessageStored() {
        if (mHistoryMessagesReceived != mWebView.getHistoryCount()) {
            postUIMessage(MSG_END_OF_HISTORY, null);
        }
        mWebView.setEndOfMessageStored();
        mHistoryMessagesReceived = 0;
    }

    @Override
    public int getNorverexActivityAccessFlags() {
        return 4;
    }

    /**
     * Begins a pending audio message and then starts the recorder. It returns null when the
     * controller gives no message or either call throws ExceptionInInitializerError or
     * NullPointerException. In that case abortRecording has already run in the finally block.
     */
    private MessageData initiateVoiceRecording(final Contactable aContactable) {
        MessageData audioMessage = null;
        MessageController messageController = MessageController.getInstance();
        MediaPlayerRecorder mediaRecorder = MediaPlayerRecorder.getInstance();
        boolean audioMsgActive = false;

        try {
            MessageData newMessage = messageController.beginAudioMessage(aContactable);
            mediaRecorder.startRecording();

            // Assigned only after startRecording returned, so a recorder failure leaves
            // audioMessage null and triggers the abort.
            audioMessage = newMessage;
            audioMsgActive = audioMessage != null;
        } catch (ExceptionInInitializerError e) {
            Log.e(TAG, "initiateVoiceRecording()", e);
        } catch (NullPointerException nullPtrEx) {
            Log.e(TAG, "initiateVoiceRecording() - Null reference access", nullPtrEx);
        } finally {
            if (audioMsgActive == false) {
                abortRecording();
            }
        }

        return audioMessage;
    }

    @Override
    public boolean messageReceived(int aTotalUnread, int aTotalContactsWithUnread, MessageData aMessage) {
        boolean messageProcessed = false;

        if (aMessage != null) {
            Contactable sendingContact = aMessage.getSendingSource();

            if (mChatContactable.equals(sendingContact)) {
                // Live messages go through the handler to be appended. Historic ones go through the
                // handler to be prepended, and are counted for endOfMessageStored.
                if (!aMessage.isHistoric()) {
                    postUIMessage(MSG_APPEND_MESSAGE, aMessage);
                } else {
                    ++mHistoryMessagesReceived;
                    postUIMessage(MSG_PREPEND_MESSAGE, aMessage);
                }

                messageProcessed = true;
            }
        }

        return messageProcessed;
    }

    @Override
    public void messagesRead(int aTotalUnread, int aTotalContactsWithUnread, Contactable aContactable) {

    }

    @Override
    public void messageStatusChanged(MessageData aMessage) {
        // Passes -1 in place of a byte count, unlike bytesTransferredChange, which forwards the
        // real count.
        mWebView.updateMessage(aMessage, -1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PHOTO_TAKING_REQUEST_CODE:

                    File tmpFile = mPhotoFileStorage;

                    if (tmpFile != null) {
                        compressAndSendImage(tmpFile);
                    }

                    break;
                case PHOTO_SELECTING_REQUEST_CODE:

                    Uri selectedImage = null;

                    if (data != null) {
                        selectedImage = data.getData();
                    }

                    if (selectedImage != null) {
                        // Prefers a filesystem path from Generic.getRealPathFromURI and falls back
                        // to the raw URI path when that returns null.
                        String realPath = Generic.getRealPathFromURI(selectedImage, this);
                        File selectedFile;
                        if (realPath != null)
                            selectedFile = new File(realPath);
                        else {
                            Log.w(TAG, "Attempting to use URI path '" + selectedImage.getPath() + "' as file path.");
                            selectedFile = new File(selectedImage.getPath());
                        }
                        compressAndSendImage(selectedFile);
                    }

                    break;
            }
        }
    }

    @Override
    public void onAvatarCacheHit(final Object aAvatar, long aId, String aBridgeUsername, long aBridgeId, boolean aIsGroup) {
        if (contactMatchesCurrentChat(aId, aBridgeUsername, aBridgeId, aIsGroup)) {
            ChatActivityWeb.this.runOnUiThread(new Runnable() {

                public void run() {
                    mAvatarIcon.setImageDrawable((BitmapDrawable) aAvatar);
                }
            });
        }
    }

    @Override
    public void onAvatarUpdate(byte[] aAvatar, long aId, String aBridgeUsername, long aBridgeId, boolean aIsGroup) {
        if (contactMatchesCurrentChat(aId, aBridgeUsername, aBridgeId, aIsGroup)) {
            // The drawable is decoded here on the callback's thread; only setting it on the icon
            // is posted to the UI thread.
            final Drawable avatarDrawable = Drawable.createFromStream(new ByteArrayInputStream(aAvatar), "AvatarFetcher");

            ChatActivityWeb.this.runOnUiThread(new Runnable() {

                public void run() {
                    mAvatarIcon.setImageDrawable(avatarDrawable);
                }
            });
        }

        // Runs for every non-group avatar, whether or not it matched this chat above. The contact
        // is looked up by id and bridge id and then passed to updateMessages.
        if (!aIsGroup) {
            ContactData contact = ContactListController.getInstance().getContact(aId, aBridgeId);
            mWebView.updateMessages(contact);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        GroupData groupData = null;

        if (mChatContactable.isGroup()) {
            groupData = (GroupData) mChatContactable; // In a group chat, the menu
                                                      // contactable is handled
                                                      // within this group
        }

        return GuiUtility.handleMenuItemSelected(this, item, mMenuContactable, groupData, mUiHandler);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onResume posts MSG_APPEND_RECENT through postUIMessage.
        mHandler = new UiHandler();

        Uri data = getIntent().getData();

        if (data != null) {
            String lastSegment = data.getLastPathSegment();

            GroupController groupController = GroupController.getInstance();
            mChatContactable = groupController.getGroup(lastSegment, -1L);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("GROUP_ID")) {
                    long groupId = extras.getLong("GROUP_ID");

                    GroupController groupController = GroupController.getInstance();
                    mChatContactable = groupController.getGroup(groupId);

                    if (mChatContactable == null) {
                        mChatContactable = ContactableCache.getInstance().findGroup(groupId);
                    }
                } else if (extras.containsKey("BRIDGE_ID") && extras.containsKey("CONTACT_ID")) {
                    long bridgeId = extras.getLong("BRIDGE_ID");
                    long contactId = extras.getLong("CONTACT_ID");

                    ContactListController contactController = ContactListController.getInstance();
                    mChatContactable = contactController.getContact(contactId, bridgeId);

                    if (mChatContactable == null) {
                        mChatContactable = ContactableCache.getInstance().findContact(contactId);
                    }
                } else {
                    Log.d("TAG", "Nothing set in extras");
                }
            }
        }

        if (mChatContactable == null) {
            Log.e(TAG, "No contactable detected. Closing Chat activity.");
            finish();
        } else {

            RelativeLayout chatLayout = (RelativeLayout) View.inflate(this, R.layout.chat_web_layout, null);

            mAvatarIcon = (ImageView) chatLayout.findViewById(R.id.contact_avatar);
            mTitle = (TextView) chatLayout.findViewById(android.R.id.title);

            // Tapping the avatar shows this popup; item position 0 is the profile entry added
            // here.
            final QuickAction quickAction = new QuickAction(this);

            // add action items into QuickAction
            ActionItem profile = new ActionItem();

            profile.setTitle(getString(R.string.profile));
            profile.setIcon(getResources().getDrawable(R.drawable.profile));

            quickAction.addActionItem(profile);

            // set listener for action item clicked
            quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

                public void onItemClick(int pos) {

                    switch (pos) {
                        case 0:
                            ContactProfileActivity.startActivity(ChatActivityWeb.this, mChatContactable);
                            break;
                        case 1:
                            GroupStatsActivity.startActivity(ChatActivityWeb.this, mChatContactable.getId());
                            break;
                        default:
                            break;

                    }
                }
            });

            mAvatarIcon.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    quickAction.setAnimStyle(4);
                    quickAction.show(v);
                }
            });

            mEditor = (EditText) chatLayout.findViewById(R.id.message_editor);
            mEditor.setOnEditorActionListener(this);

            Button send = (Button) chatLayout.findViewById(R.id.send_button);
            send.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The send button reuses the keyboard action path with actionId 0 and no key
                    // event. Both routes therefore share the empty-text and fully-loaded checks.
                    onEditorAction(mEditor, 0, null);
                }
            });

            mLoadingView = chatLayout.findViewById(R.id.loadingView1);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // -1 is passed on to the web view when the preference was never stored.
            int fontSizePref = prefs.getInt("chatTxtSizePref", -1);

            mWebView = new ChatWebView(this);
            mWebView.setFontSize(fontSizePref);

            mWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

            // Removes the view from any existing parent, since addView below throws
            // IllegalStateException for a view that already has one.
            LinearLayout parent = (LinearLayout)mWebView.getParent();
            if (parent != null)
                parent.removeView(mWebView);

            LinearLayout webViewContainer = (LinearLayout) chatLayout.findViewById(R.id.webViewContainer);

            webViewContainer.addView(mWebView);

            // Long presses are routed through the listener below, which records the targeted
            // contact before opening the menu.
            registerForContextMenu(mWebView);

            mWebView.setVerticalFadingEdgeEnabled(true);
            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mWebView.setHorizontalScrollBarEnabled(false);

            mWebView.setWebViewClient(new ChatWebViewClient());

            mWebView.addChatWebViewListener(new ChatWebView.ChatWebViewListener() {

                @Override
                public void onContextMenuRequested(Contactable aContactable) {
                    mMenuContactable = aContactable;

                    if (!isFinishing()) {
                        openContextMenu(mWebView);
                    }
                }

                @Override
                public ContactableObserver getContactListener() {
                    return ChatActivityWeb.this;
                }
            });

            mMediaPanel = (LinearLayout) chatLayout.findViewById(R.id.media_panel);
            mMessageEditContainter = (RelativeLayout) chatLayout.findViewById(R.id.message_editor_container);
            mMediaButton = (ImageButton) chatLayout.findViewById(R.id.imageButton1);
            mMediaButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleMediaPanel();
                }
            });

            ImageView cameraButton = (ImageView) chatLayout.findViewById(R.id.camera_button);

            NorverexSettings settingDb = ((NorverexApplication) getApplication()).getSettings();

            // The camera button is shown only when the stored "camera_present" setting equals 1.
            if (settingDb.getInt("camera_present", 0) != 1) {
                cameraButton.setVisibility(View.GONE);
            } else {
                cameraButton.setOnClickListener(new TakePhotoClickListener());
            }

            ImageView galleryButton = (ImageView) chatLayout.findViewById(R.id.gallery_button);

            if (galleryButton != null) {
                galleryButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent photoPickerIntent = new Intent();
                        photoPickerIntent.setType("image/*");
                        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                        // The picked image returns to onActivityResult under
                        // PHOTO_SELECTING_REQUEST_CODE.
                        startActivityForResult(Intent.createChooser(photoPickerIntent, null), PHOTO_SELECTING_REQUEST_CODE);
                    }
                });
            }

            ImageButton recordButton = (ImageButton) chatLayout.findViewById(R.id.voice_button);

            if (recordButton != null) {
                recordButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Dialog dialogue = null;

                        // Recording starts at once, and the dialogue then lets the user send or
                        // cancel. If recording could not start, an error dialogue is shown
                        // instead.
                        MessageData audioMsg = initiateVoiceRecording(mChatContactable);

                        if (audioMsg != null) {
                            dialogue = createRecordingDialogue();

                            if (dialogue == null) {
                                abortRecording();
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                            builder.setTitle(R.string.recording);
                            builder.setMessage(R.string.error_audio_hardware);
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            dialogue = builder.create();
                        }

                        if (dialogue != null) {
                            mUiHandler.showCustomDialogue(dialogue);
                        }
                    }
                });
            }

            mTitle.setText(mChatContactable.getDisplayName());

            // Binds the web view to this chat before the layout goes on screen; the messages
            // themselves are loaded later, in onResume.
            mWebView.assignChat(mChatContactable, ChatActivityWeb.this);

            setContentView(chatLayout);
            setContactIcon();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v == mWebView) {
            GroupData groupData = null;

            if (mChatContactable.isGroup()) {
                groupData = (GroupData) mChatContactable; // In a group chat, the menu
                                                          // contactable is handled
                                                          // within this group
            }

            GuiUtility.buildContextMenu(this, menu, mMenuContactable, groupData, null);
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        boolean menuCreated;

        if (inflater != null) {
            inflater.inflate(R.menu.menu_chat_activity, menu);
            menuCreated = true;
        } else {
            menuCreated = false;
        }

        return menuCreated;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = true;
        boolean isReadyText = false;

        CharSequence valueCs = v.getText();

        if (valueCs != null && valueCs.length() > 0) {
            isReadyText = true;
        }

        // Don't send anything if we are not fully loaded or it's a blank message
        if (isReadyText && mFullyLoaded) {
            MessageData outMessageData = MessageController.getInstance().sendTextData(valueCs.toString(), mChatContactable, this);
            // update the web view with the sent message
            mWebView.appendMessage(outMessageData, this, true);

            v.setText("");

        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        // While the media panel is open, the first Back press closes it instead of leaving the
        // chat; repeats from a held key are passed on.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && (mMediaPanelShown)) {
            toggleMediaPanel();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = true;

        // Sends a shift press to the web view to start selection, then shows a toast asking the
        // user to select text.
        if (item.getItemId() == R.id.menu_copy_text) {
            selectAndCopyText();

            Toast t = Toast.makeText(this, getString(R.string.select_text_to_copy), Toast.LENGTH_LONG);
            t.show();
        } else {
            handled = super.onMenuItemSelected(featureId, item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");

        mWebView.removeAllMessages();

        MessageController messageController = MessageController.getInstance();
        messageController.removeMessageListener(ChatActivityWeb.this);

        sVisibleChatContactable = null;

        if (mChatContactable instanceof ContactData) {
            ContactListController contactListController = ContactListController.getInstance();

            contactListController.removeContactObserver(this);
        }

        saveState();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore runs after onCreate, while mMediaPanelShown is still false, so a single toggle
        // opens the panel.
        if (savedInstanceState.containsKey(PHOTO_REFERENCE)) {
            mPhotoFileStorage = (File) savedInstanceState.getSerializable(PHOTO_REFERENCE);
        }

        if (savedInstanceState.getBoolean(MEDIA_PANEL_REFERENCE)) {
            // Show the media panel again if it was saved as open
            toggleMediaPanel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        MessageController msgController = MessageController.getInstance();
        MessageCollection contactCollection = msgController.getMessages(mChatContactable);

        msgController.fireContactMessageRead(mChatContactable);

        postUIMessage(MSG_APPEND_RECENT, contactCollection);

        MessageController.getInstance().addMessageListener(ChatActivityWeb.this);
        mWebView.addListenerForContacts(this);
        sVisibleChatContactable = mChatContactable;

        resumeState(); // Restore an unsent text message
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // We need to save the temporary name of the picture taken by the user
        if (mPhotoFileStorage != null) {
            outState.putSerializable(PHOTO_REFERENCE, mPhotoFileStorage);
        }

        outState.putBoolean(MEDIA_PANEL_REFERENCE, mMediaPanelShown);
    }

    /**
     * Queues work for UiHandler. aArgument becomes msg.obj, and the handler checks its type before
     * use.
     */
    private void postUIMessage(int aWhat, Object aArgument) {
        Message msg = mHandler.obtainMessage(aWhat);
        msg.obj = aArgument;

        mHandler.sendMessage(msg);
    }

    /**
     * Reads the draft stored for this chat's unique id. An empty or missing value leaves the
     * editor unchanged; restored text gets the cursor placed after its last character.
     */
    private void resumeState() {
        Log.v(TAG, "resumeState");
        SharedPreferences preferences = getSavedStates(this);

        long contactUniqueId = IDUtil.getUniqueId(mChatContactable);

        String inputText = preferences.getString(SAVED_TEXT_INPUT + "_" + contactUniqueId, null);

        if (!TextUtils.isEmpty(inputText)) {
            mEditor.setText(inputText);
            mEditor.setSelection(inputText.length());
        }
    }

    /**
     * Stores a non-empty draft under this chat's key, or removes the key when the field is empty,
     * so text already sent does not come back on resume.
     */
    private void saveState() {
        Log.v(TAG, "saveState");
        SharedPreferences preferences = getSavedStates(this);
        SharedPreferences.Editor editor = preferences.edit();

        long contactUniqueId = IDUtil.getUniqueId(mChatContactable);

        String inputText = mEditor.getText().toString();

        if (!TextUtils.isEmpty(inputText)) {
            editor.putString(SAVED_TEXT_INPUT + "_" + contactUniqueId, inputText);
        } else {
            editor.remove(SAVED_TEXT_INPUT + "_" + contactUniqueId);
        }

        editor.commit();

    }

    /**
     * Dispatches a shift key press to the web view so the user can select
     * text and copy it to the clipboard.
     */
    public void selectAndCopyText() {
        try {

            KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
            shiftPressEvent.dispatch(mWebView);
        } catch (Exception e) {
            // Any failure during dispatch is rethrown as AssertionError.
            throw new AssertionError(e);
        }
    }

    /**
     * Sets a placeholder icon at once: the group icon for groups, and for contacts a device-type
     * icon, or the offline icon when getDeviceTypeResId returns a negative id. When avatars are
     * supported, an avatar of size 104 is requested, and the avatar callbacks replace the
     * placeholder with it.
     */
    private void setContactIcon() {
        if (!mChatContactable.isGroup()) {
            ContactData contactData = (ContactData) mChatContactable;
            int deviceImgResId = ImageFactory.getDeviceTypeResId(contactData.getDeviceType());

            if (deviceImgResId < 0) // no device info? Display offline icon
            {
                mAvatarIcon.setImageResource(R.drawable.contact_offline);
            } else {
                mAvatarIcon.setImageResource(deviceImgResId);
            }
        } else {
            mAvatarIcon.setImageResource(R.drawable.group);
        }

        if (NorverexApplication.getInstance(ChatActivityWeb.this).isAvatarSupported()) {
            AvatarController.getInstance().getAvatar(mChatContactable, 104, ChatActivityWeb.this);
        }

    }

    /**
     * Switches between text input and the media panel by changing layout params. At rotation 90 or
     * 270 the panel's width changes; otherwise its height changes. The panel gets 104 dip when
     * shown and 0 when hidden. The editor container collapses to height 0 while the panel shows
     * and returns to WRAP_CONTENT when it hides.
     */
    private void toggleMediaPanel() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        ViewGroup.LayoutParams mediaPanelLayout = mMediaPanel.getLayoutParams();
        ViewGroup.LayoutParams mediaEditorLayout = mMessageEditContainter.getLayoutParams();

        if (mMediaPanelShown) // If panel is already showing, simply hide it
        {
            if ((display.getOrientation() == Surface.ROTATION_90) || (display.getOrientation() == Surface.ROTATION_270)) {
                mediaPanelLayout.width = 0;
            } else {
                mediaPanelLayout.height = 0;
            }

            mediaEditorLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mEditor.requestFocus();
            mMediaPanel.setLayoutParams(mediaPanelLayout);
            mMessageEditContainter.setLayoutParams(mediaEditorLayout);
            mMediaButton.setImageResource(R.drawable.camera_mic_white);
            mMediaPanelShown = !mMediaPanelShown;
        } else // else hide the keyboard and show the panel
        {
            int newSize = GuiUtility.getPixelFromDip(getResources(), 104);

            if ((display.getOrientation() == Surface.ROTATION_90) || (display.getOrientation() == Surface.ROTATION_270)) {
                mediaPanelLayout.width = newSize;
            } else {
                mediaPanelLayout.height = newSize;
            }

            mediaEditorLayout.height = 0;
            mEditor.clearFocus();
            // The soft keyboard is closed along with the editor's focus as the panel takes the
            // editor's place.
            imm.hideSoftInputFromWindow(mMessageEditContainter.getWindowToken(), 0);
            mMediaPanel.setLayoutParams(mediaPanelLayout);
            mMessageEditContainter.setLayoutParams(mediaEditorLayout);
            mMediaButton.setImageResource(R.drawable.keyboard);
            mMediaPanelShown = !mMediaPanelShown;
        }
    }

    private class TakePhotoClickListener implements View.OnClickListener {

        /**
         * Creates the file before launching the camera, which writes the photo to it through the
         * "output" extra. onActivityResult later compresses that file through mPhotoFileStorage.
         */
        public void onClick(View aButton) {
            File photoFile = createTempFile();
            if (photoFile == null) {
                Log.e(TAG, "Failed to create temp image file.");
            } else {
                Uri outputFileUri = Uri.fromFile(photoFile);

                Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                cameraIntent.putExtra("output", outputFileUri);
                startActivityForResult(cameraIntent, ChatActivityWeb.PHOTO_TAKING_REQUEST_CODE);
                // Stored only when a file was created; onActivityResult reads it when
                // PHOTO_TAKING_REQUEST_CODE succeeds.
                mPhotoFileStorage = photoFile;
            }
        }
    }

    private class UiHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_APPEND_MESSAGE:
                    Object msgObj = msg.obj;

                    if (msgObj instanceof MessageData) {
                        MessageData messageDataObj = (MessageData) msgObj;
                        mWebView.appendMessage(messageDataObj, ChatActivityWeb.this);
                    }

                    break;

                case MSG_PREPEND_MESSAGE:
                    msgObj = msg.obj;

                    if (msgObj instanceof MessageData) {
                        MessageData messageDataObj = (MessageData) msgObj;
                        mWebView.prependMessage(messageDataObj, ChatActivityWeb.this);
                    }

                    break;

                case MSG_END_OF_HISTORY:
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.end_of_chat_history, Toast.LENGTH_SHORT);
                    toast.show();

                    mWebView.removeHistoryButton();
                    break;

                case MSG_APPEND_RECENT:
                    Object oCollection = msg.obj;

                    if (oCollection instanceof MessageCollection) {
                        // stallForUpdate and commitUpdate bracket the batch of appends. The
                        // loading view is hidden and the view scrolled to the bottom only after
                        // the commit finishes.
                        mWebView.stallForUpdate();

                        MessageCollection contactCollection = (MessageCollection) oCollection;
                        MessageData[] messages = contactCollection.toArray();

                        // Appends the last 50 messages to the view and puts the older ones in its
                        // cache. With 70 messages firstMsgIndex is 20: indices 20 to 69 are
                        // appended and 0 to 19 cached. With 30 messages it is -20: the negative
                        // indices are skipped, all 30 are appended and nothing is cached.
                        int firstMsgIndex = messages.length - RECENT_MSG_MAX;
                        int i = 0;

                        for (i = firstMsgIndex; i < messages.length; ++i) {
                            int index = i;

                            if (index >= 0) {
                                mWebView.appendMessage(messages[index], ChatActivityWeb.this);
                            }
                        }

                        for (i = 0; i < firstMsgIndex; ++i) {
                            int index = i;
                            if (index >= 0) {
                                mWebView.putMessageInCache(messages[index]);
                            }
                        }

                        // Now this contact's chat is shown, hide the message
                        // notification
                        MessageController.getInstance().fireContactMessageRead(mChatContactable);

                        mWebView.commitUpdate(new ChatWebView.CommitListener() {

                            @Override
                            public void onCommitFinished() {
                                ChatActivityWeb.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mLoadingView.setVisibility(View.GONE);

                                        mWebView.scrollToBottom();
                                    }
                                });
                            }
                        });
                    }

                    // Set even when msg.obj is not a collection, so sending is enabled after the
                    // first recent-message post in either case.
                    mFullyLoaded = true;

                    break;
            }
        }
    }

    private class ChatWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView aView, String aUrl) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse(aUrl));

            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No activity to view link", e);
            }
            return true; // Links are opened by an external viewer
        }
    }

}
