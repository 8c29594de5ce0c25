/*
 * Runs one conversation screen: it resolves the chat partner or group from the launching intent,
 * loads stored and live messages into a list, and lets the user send text, camera photos, gallery
 * images and recorded voice clips. Slow work such as loading stored messages and resampling images
 * goes to a WorkerThread, whose replies, like most controller callbacks, arrive as numbered
 * messages at UIHandler so that list changes happen on the UI thread. MessageListAdapter holds
 * MessageContainer rows, binds one of seven row kinds per entry and also listens for messages,
 * status changes and login state. Listeners are added in onResume and removed in onPause, and
 * draft text and scroll position are saved per chat in shared preferences. History paging inserts
 * placeholder rows at the top, which incoming historic messages then fill.
 */
package com.norverex.android.gui.activity.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.common.Constants;
import com.norverex.android.gui.ListImage;
import com.norverex.android.gui.activity.ImageGalleryActivity;
import com.norverex.android.gui.activity.ListActivityBase;
import com.norverex.android.gui.activity.WebViewActivity;
import com.norverex.android.gui.activity.chat.ChatInternals.MessageContainer;
import com.norverex.android.gui.activity.chat.ChatInternals.ThumbNailArguments;
import com.norverex.android.gui.activity.chat.ChatInternals.WorkerThread;
import com.norverex.android.gui.factory.DialogFactory;
import com.norverex.android.gui.util.ActivityAvatarUpdater;
import com.norverex.android.gui.util.DateTimeUtil;
import com.norverex.android.gui.util.EmoticonHandler;
import com.norverex.android.gui.util.GuiUtility;
import com.norverex.android.gui.util.MediaPlayerRecorder;
import com.norverex.android.sound.AudioPlayer;
import com.norverex.android.storage.BinaryMessageStore;
import com.norverex.android.storage.ContactableCache;
import com.norverex.android.storage.NorverexSettings;
import com.norverex.android.util.Generic;
import com.norverex.core.constants.GroupAdminConstants;
import com.norverex.core.controller.BridgeController;
import com.norverex.core.controller.ContactListController;
import com.norverex.core.controller.GroupController;
import com.norverex.core.controller.MessageController;
import com.norverex.core.controller.MessageListener;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.controller.MyLoginListener;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.group.GroupContactsCollection;
import com.norverex.core.model.group.GroupData;
import com.norverex.core.model.message.MessageCollection;
import com.norverex.core.model.message.MessageData;
import com.norverex.core.model.message.MessageStatusListener;
import com.norverex.core.util.IDUtil;
import com.norverex.core.util.JpegUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Implements the editor-action, scroll and context-menu interfaces itself: onCreate registers it
 * on the editor and the list, onResume installs it as the list's scroll listener, and the send
 * button reuses onEditorAction.
 */
public class ChatActivity extends ListActivityBase implements
		OnEditorActionListener, OnScrollListener,
		View.OnCreateContextMenuListener {
	/**
	 * Count of live (non-historic) messages that UIHandler lets through before asking for another
	 * advert; with 25, the 26th arrival first requests an advert and resets mMessagesSinceLastAd
	 * to 0, then counts itself as 1.
	 */
	static final int ADS_PER_MESSAGE = 25;

	/**
	 * Bundle key under which onSaveInstanceState keeps mAdvertisedGroup, so the join-group
	 * dialogue can still name the group after the activity is recreated.
	 */
	private static final String ADVERTISED_GROUP = "advertised_group";

	// Dialogue types
	private static final int DIALOGUE_ID_JOIN_GROUP = 2;
	/**
	 * Dialogue ids passed to showDialog and resolved in onCreateDialog; the please-wait one is
	 * shown through UI message 11 and removed when a message list arrives in UIHandler case 4 or
	 * 6.
	 */
	private static final int DIALOGUE_ID_PLEASE_WAIT = 1;

	/**
	 * Prefix of the per-chat preference key for the first visible row, also used as a plain key in
	 * the instance-state bundle; saveState appends an underscore and the chat's unique id.
	 */
	private static final String FIRST_VISIBLE_ITEM = "first_visible";
	private static final String IMAGE_MESSAGE_ID = "image_message";

	/**
	 * Prefix of the per-chat key holding unsent editor text; saveState removes the key when the
	 * editor is empty, so resumeState only ever restores a non-empty draft.
	 */
	private static final String SAVED_TEXT_INPUT = "saved_text_input";

	// Number of history messages requested at a time
	private static final int NUMBER_OF_HISTORY_MESSAGES = 5;

	/**
	 * Bundle key for mPhotoFileStorage, kept so that a camera result delivered to a recreated
	 * activity can still find the file it was written into.
	 */
	private static final String PHOTO_REFERENCE = "photo_taken";

	// Activity request IDs
	private static final int PHOTO_SELECTING_REQUEST_CODE = 37;

	/**
	 * Request codes that onActivityResult uses to tell a camera capture apart from a gallery pick;
	 * the two values only need to differ.
	 */
	private static final int PHOTO_TAKING_REQUEST_CODE = 17;

	/**
	 * Tag prefix that onListItemClick tests on an audio row's message view to toggle playback;
	 * getView tags audio rows with the same text.
	 */
	private static final String PLAY_PAUSE_BUTTON_ID = "play_pause";

	/**
	 * Contactable object whose messages are currently being displayed
	 */
	private static Contactable sVisibleChatContactable;
	private static final String TAG = ChatActivity.class.getSimpleName();

	/**
	 * Created anew in each onResume and cleaned up in onPause; getView hands it row views whose
	 * avatars should be refreshed.
	 */
	private ActivityAvatarUpdater mAvatarUpdater;

	/**
	 * Group name parsed from a clicked advert URL of the form [name]; read both by the join-group
	 * dialogue's text and by its confirm button.
	 */
	private String mAdvertisedGroup = null;

	/**
	 * Single banner view created on the first addThirdPartyAdvert call and reused for every later
	 * advert request.
	 */
	private MobclixMMABannerXLAdView mAdvert = null;

	/**
	 * Wrapper layout around mAdvert, built lazily by getView and returned for every advert row, so
	 * all advert rows share this one view.
	 */
	private RelativeLayout mAdvertContainer = null;
	/**
	 * Input buttons; setOnLine and setOffline dim them through setImageViewState, which skips a
	 * null button such as the camera button on devices without a camera.
	 */
	private ImageView mAudioButton = null;
	private ImageView mCameraButton = null;
	// Adapter between the messages list data and displayed entries
	private MessageListAdapter mMessageListAdapter = null;

	// Number of messages shown since the last advert was added.
	private int mMessagesSinceLastAd = 0;

	// Thread doing long tasks for us for example image resampling.
	private WorkerThread mLongTaskThread;

	/** Contactable entity communicating to the current user */
	private Contactable mChatContactable = null;
	/**
	 * Message input; onEditorAction sends its text and saveState persists it per chat.
	 */
	private EditText mEditor = null;

	private ImageView mGalleryButton = null;
	/**
	 * File the camera writes into, or the temp copy of a picked content Uri; UIHandler case 13
	 * deletes whatever it references once resampled image bytes arrive.
	 */
	private File mPhotoFileStorage = null;

	// Location of first and last visible items
	private int mFirstVisible;
	private ListView mMessageList = null;
	/**
	 * Index just past the last visible row, updated by onScroll; UIHandler compares it with the
	 * row count to decide whether to keep the list pinned to its end.
	 */
	private int mLastVisible;
	/**
	 * Cached login state, set at construction, refreshed in onResume and overwritten by setOnLine
	 * and setOffline.
	 */
	private boolean isOnline = MyAccountController.getInstance().isOnline();

	/**
	 * Shows the chat's display name while online and an upper-cased offline label otherwise.
	 */
	private TextView mTitle = null;
	// The context menu selection
	private int mSelectedMenuItemPosition;
	// Fonts
	private int mTextStyle;

	/**
	 * The account's own contact; a message whose sender equals it is coloured and framed as
	 * outgoing even when it is not flagged outgoing.
	 */
	private final Contactable me = MyAccountController.getInstance()
			.getContactData();
	/**
	 * Decided once in onCreate; it controls whether the pull-to-refresh listener is installed and,
	 * in onResume, whether the pull header is disabled.
	 */
	private boolean mHistorySupported = false;
	// Handles updates that have to run on the UI thread
	private final UIHandler mUIHandler = new UIHandler();
	/**
	 * Messenger wrapping mUIHandler, handed to the worker thread with each task so that its
	 * replies are queued on the UI thread's handler.
	 */
	private final Messenger mHandlerMessenger = new Messenger(mUIHandler);
	/**
	 * Set on every row's avatar image; tapping it opens the list's context menu for that row, the
	 * same menu built in onCreateContextMenu.
	 */
	private final OnClickListener mContactableClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			v.showContextMenu();
		}
	};
	/**
	 * Row container of the clip being recorded; it is non-null only between starting a recording
	 * and sending or aborting it, which is exactly what abortRecording checks.
	 */
	private MessageContainer mNewAudioMessage = null;
	private DisplayMetrics screenMetrics = null;
	/**
	 * Adapter position of the audio row currently playing, or -1 when nothing plays; getView
	 * compares it with each row's position to choose the pause or play icon.
	 */
	private long mPlayItemPosition = -1;

	/**
	 * Starts ChatActivity for a specified Contactable entity
	 * 
	 * @param context
	 *            the context of the intent generator
	 * @param contact
	 *            the contact to chat with
	 * 
	 */
	public static void startActivity(final Context context,
			final Contactable contact) {
		// The extra keys written here are the ones onCreate reads back; any contactable that is
		// not a group is cast to ContactData to obtain its bridge id.
		if (contact != null) {
			if (contact.isGroup()) {
				Intent intent = new Intent(context, ChatActivity.class);
				intent.putExtra("GROUP_ID", contact.getId());
				context.startActivity(intent);
			} else {
				ContactData contactData = (ContactData) contact;
				Intent intent = new Intent(context, ChatActivity.class);
				intent.putExtra("BRIDGE_ID", contactData.getBridgeId());
				intent.putExtra("CONTACT_ID", contactData.getId());
				context.startActivity(intent);
			}
		} else {
			Log.w(TAG, "contact should not be null");
		}
	}

	/**
	 * Alpha 255 leaves the button fully opaque while 64 leaves it about a quarter visible, and the
	 * clickable flag follows the same state.
	 */
	private void setImageViewState(final ImageView aControl,
			final boolean aEnabled) {
		if (aControl != null) {
			aControl.setClickable(aEnabled);
			aControl.setAlpha(aEnabled ? 255 : 64);
			aControl.invalidate();
		}
	}

	/**
	 * Creates a temp file in the default temp directory, falling back to the
	 * application's cache directory, and returns a reference to it.
	 * 
	 * @return the reference to the new file, null if it was unable to be
	 *         created.
	 */
	private File createTempFile() {
		File tempFile = null;
		// The current time in milliseconds gives a 13-digit prefix, well above the three
		// characters File.createTempFile demands; the null suffix yields the default .tmp ending.
		String fileName = String.valueOf(System.currentTimeMillis());

		try {
			// A null directory means the JVM's default temporary directory; if that fails the
			// app's cache directory is tried, and null is returned when both attempts fail.
			tempFile = File.createTempFile(fileName, null, null);
		} catch (IOException e) {
			Log.e(TAG, "createTempFile()", e);

			try {
				File filesDir = getCacheDir();
				tempFile = File.createTempFile(fileName, null, filesDir);
			} catch (IOException e1) {
				Log.e(TAG, "createTempFile() - Failed to create temp file", e);
			}
		}

		return tempFile;
	}

	/**
	 * Deletes this file.
	 * 
	 */
	private void deleteFile(final File aFile) {
		// Takes a File, so it overloads rather than replaces Context.deleteFile(String); a null or
		// already missing file is ignored and the result of delete is discarded.
		if (aFile != null && aFile.exists()) {
			aFile.delete();
		}
	}

	/**
	 * Funnels a what code and argument to UIHandler; because the handler belongs to the UI thread,
	 * callbacks arriving on any thread use this to reach the list.
	 */
	private void postUIMessage(final int aWhat, final Object aArgument) {
		Message msg = mUIHandler.obtainMessage(aWhat);

		msg.obj = aArgument;

		mUIHandler.sendMessage(msg);
	}

	/**
	 * Advert rows record an impression and then either offer to join an advertised group or open
	 * the URL in WebViewActivity; other rows act on the tag getView set on their message view,
	 * toggling audio playback or opening an image.
	 */
	@Override
	protected void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		Log.d(TAG, "onListItemClick - v:" + v + ", pos:" + position + ", id:"
				+ id);

		View ivMessage = v.findViewById(R.id.message);

		// Header rows count in list positions but not in the adapter; with one header row, tapped
		// list position 3 is adapter item 2.
		int positionInAdapter = position - mMessageList.getHeaderViewsCount();
		Object aTag = ivMessage != null ? ivMessage.getTag() : null;

		// Only String tags matter; any other tag is treated as absent, so the startsWith tests
		// below are skipped.
		if (aTag instanceof String) {
			aTag = (String) aTag;
		} else {
			aTag = null;
		}

		MessageData mData = mMessageListAdapter.getMessage(positionInAdapter);

		if ((mData != null) && (mData.isAdvertMessage())) {
			MyAccountController.getInstance().sendAdvertImpression(
					mData.getAdvertImpressionId());
			String url = mData.getAdvertUrl();

			// A URL wrapped in square brackets names a group rather than a web page: for [hiking]
			// the text between the brackets, hiking, is kept and the join dialogue is shown.
			if (url.charAt(0) == '[' && url.charAt(url.length() - 1) == ']') {
				// The advert is a group, offer to join it
				String groupName = url.substring(1, url.length() - 1);

				Log.d(TAG, "Advert clicked: Group '" + groupName + "'");
				mAdvertisedGroup = groupName;
				showDialog(DIALOGUE_ID_JOIN_GROUP);
			} else {
				Log.d(TAG, "Advert clicked: URL " + url);
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("URL", url);
				startActivity(intent);
			}
		} else {
			if (aTag != null) {
				if (((String) aTag).startsWith(PLAY_PAUSE_BUTTON_ID)) {
					MediaPlayerRecorder player = MediaPlayerRecorder.getInstance();
					// MediaPlayerRecorder is one shared player, so a tap while anything is playing
					// stops it, whichever audio row was tapped.
					if (player.isPlaying()) {
						player.stopPlaying();
						mPlayItemPosition = -1;
						mMessageListAdapter.notifyDataSetChanged();
					} else {
						// The position is marked before playback starts so getView shows a pause
						// icon on this row; it goes back to -1 if the bytes are missing or the
						// player throws.
						mPlayItemPosition = positionInAdapter;
						try {
							byte[] messageBytes = mData.getMessageBytes();

							// A message without bytes is routed into the same catch block as a
							// player I/O failure, which shows the cannot-play toast.
							if (messageBytes == null) {
								throw new IOException();
							}
							player.startPlaying(messageBytes,
									new AudioPlayer.AudioPlayerListener() {

										@Override
										public void onFinishedPlaying()
												throws Exception {
											// The finish callback restores the play icon through
											// runOnUiThread, so the adapter is only touched on the
											// UI thread whichever thread reports the end.
											Runnable run = new Runnable() {

												@Override
												public void run() {
													mPlayItemPosition = -1;
													mMessageListAdapter
															.notifyDataSetChanged();
												}
											};
											runOnUiThread(run);

											MediaPlayerRecorder player = MediaPlayerRecorder
													.getInstance();
											if (player != null) {
												player.stopPlaying();
											}
										}
									}, true);
						} catch (IOException e) {
							Toast.makeText(getApplicationContext(),
									R.string.cannot_play_audio, Toast.LENGTH_SHORT)
									.show();
							mPlayItemPosition = -1;
						}

						mMessageListAdapter.notifyDataSetChanged();
					}
				} else if (((String) aTag).startsWith(IMAGE_MESSAGE_ID)) {
					String theFilePath = null;
					try {
						theFilePath = new BinaryMessageStore(
								getApplicationContext(),
								Constants.CHAT_MESSAGES_CACHE_PATH)
								.storeMessage(mData);
					} catch (IllegalArgumentException e) {
						Log.e(TAG, "Problem storing image.", e);
					} catch (IOException e) {
						Log.e(TAG, "Problem storing image.", e);
					}

					if (theFilePath != null) {
						Intent intent = new Intent(this, ImageGalleryActivity.class);
						intent.putExtra("IMAGE_FILEPATH", theFilePath);
						startActivity(intent);
					}
				}
			}

			super.onListItemClick(l, v, position, id);
		}
	}

	@Override
	public int getNorverexActivityAccessFlags() {
		return 4;
	}

	/**
	 * Resolves the chat target, decides history support, builds the layout and wires every input,
	 * then posts the stored-message load to the worker thread; if no target is found the activity
	 * finishes without building any views.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		this.screenMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);

		// A data Uri takes precedence over extras; its last path segment is looked up as a group
		// name.
		Uri chatURI = getIntent().getData();

		if (chatURI != null) {
			String chatGroup = chatURI.getLastPathSegment();
			mChatContactable = GroupController.getInstance().getGroup(
					chatGroup, -1);
		} else {

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Extras come from startActivity: either a group id, or a bridge id plus a contact
				// id; each lookup falls back to ContactableCache when the controller does not know
				// the entity.
				if (extras.containsKey("GROUP_ID")) {
					long groupID = extras.getLong("GROUP_ID");

					mChatContactable = GroupController.getInstance().getGroup(
							groupID);
					if (mChatContactable == null) {
						mChatContactable = ContactableCache.getInstance()
								.findGroup(groupID);
					}
				} else if (extras.containsKey("BRIDGE_ID")
						&& extras.containsKey("CONTACT_ID")) {
					long contactId = extras.getLong("CONTACT_ID");
					long bridgeId = extras.getLong("BRIDGE_ID");

					mChatContactable = ContactListController.getInstance()
							.getContact(contactId, bridgeId);
					if (mChatContactable == null) {
						mChatContactable = ContactableCache.getInstance()
								.findContact(contactId);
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
			// Check if history messages can be requested
			if (!mChatContactable.isBridgedContact()) {
				// Non-bridged chats support history outright; a bridged one-to-one chat needs the
				// thirdPartyHistoryPref preference, a bridge type that supports history and a
				// premium account; a bridged group is left without history.
				mHistorySupported = true;
			} else if (!mChatContactable.isGroup()) {

				// Allow history back-paging user preference
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());

				// System default - disabled
				boolean bEnableGroupChatHistory = sharedPreferences.getBoolean(
						"thirdPartyHistoryPref", false);

				if (bEnableGroupChatHistory) {
					// If there is bridged user support
					int nBridgeType = ((ContactData) mChatContactable)
							.getBridge().getBridgeTypeId();
					mHistorySupported = BridgeController.getInstance()
							.getSupportedBridgeType(nBridgeType)
							.supportsHistory();

					// History for non-premium disabled!
					if (!MyAccountController.getInstance()
							.isPremiumAccount()) {
						mHistorySupported = false;
					}
				}
			}

			// Start the worker thread
			mLongTaskThread = new WorkerThread("Chat long tasks thread");
			// The worker must be running before the postTask calls below and in onResume;
			// onDestroy asks it to exit.
			mLongTaskThread.start();

			// The adapter is also the message, login and status listener; onResume registers it
			// with the controllers and onPause removes it.
			mMessageListAdapter = new MessageListAdapter(this,
					R.id.message);

			View layout = (View) View.inflate(this, R.layout.chat_layout, null);

			mMessageList = (ListView) layout
					.findViewById(android.R.id.list);
			// No selector highlight, and transcript mode makes the list follow newly added rows
			// when its last row is already visible; the context menu is served by this activity.
			mMessageList.setSelector(android.R.color.transparent);
			mMessageList.setHeaderDividersEnabled(false);
			mMessageList.setHapticFeedbackEnabled(true);
			mMessageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
			registerForContextMenu(mMessageList);
			mMessageList
					.setOnCreateContextMenuListener(ChatActivity.this);
			mMessageList.setDrawingCacheEnabled(false);
			mMessageList.setFastScrollEnabled(true);
			// onResume replaces this idle-time System.gc listener with the activity itself, so it
			// only applies until the first resume.
			mMessageList.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						System.gc();
					}
				}

			});

			mEditor = (EditText) layout.findViewById(R.id.message_editor);
			mEditor.setOnEditorActionListener(this);

			mTitle = (TextView) layout
					.findViewById(android.R.id.title);
			mCameraButton = (ImageView) layout.findViewById(R.id.camera_btn);

			NorverexSettings settings = ((NorverexApplication) getApplication())
					.getSettings();
			// The camera button is kept only when the stored camera_present setting is exactly 1;
			// otherwise it is hidden and nulled, and setImageViewState skips the null.
			int camera_device = settings.getInt("camera_present", 0);
			if (camera_device != 1) {
				mCameraButton.setVisibility(View.GONE);
				mCameraButton = null;
			} else {
				mCameraButton.setOnClickListener(new TakePhotoClickListener());
			}

			mAudioButton = (ImageView) layout.findViewById(R.id.voice_btn);

			if (mAudioButton != null) {
				mAudioButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Before Android M the permission is granted at install time, so the
						// runtime check only runs from M on; without the permission this tap only
						// makes the request.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
								&& checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
							// The microphone needs the user's leave first; once given, a tap records.
							requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 0);
							return;
						}
						// On success the recording row is added before the dialogue appears, and
						// the recording is undone at once if no dialogue can be built; a null
						// message means recording could not start, and an error alert is shown
						// instead.
						MessageData newMessage = initiateVoiceRecording(mChatContactable);
						Dialog dialogue = null;
						if (newMessage != null) {
							// Show the message being recorded in the list
							mNewAudioMessage = mMessageListAdapter
									.addMessage(newMessage);
							dialogue = createRecordingDialogue();

							if (dialogue == null) {
								abortRecording();
							}
						} else { // There was an error!
							AlertDialog.Builder builder = new AlertDialog.Builder(
									v.getContext());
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

			mGalleryButton = (ImageView) layout.findViewById(R.id.gallery_btn);

			if (mGalleryButton != null) {
				mGalleryButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Any image provider may answer; the pick comes back in onActivityResult
						// under PHOTO_SELECTING_REQUEST_CODE.
						Intent myIntent = new Intent();
						myIntent.setType("image/*");
						myIntent.setAction(Intent.ACTION_GET_CONTENT);

						startActivityForResult(Intent.createChooser(myIntent,
								null), PHOTO_SELECTING_REQUEST_CODE);

					}
				});
			}

			// The send button reuses the editor's send action with a null key event, so both paths
			// share the empty-text check.
			View send = layout.findViewById(R.id.send_button);
			if (send != null) {
				send.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onEditorAction(mEditor, EditorInfo.IME_ACTION_SEND,
								null);
					}
				});
			}
			setContentView(layout);

			// The refresh listener is attached only when history is supported; onResume also
			// disables the header otherwise.
			if (mHistorySupported) {
				((PullToRefreshListView) getListView())
						.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

							@Override
							public void onRefresh() {
								// Notifications are paused while five placeholders are inserted at
								// the top, then one change is announced; historic messages later
								// replace these placeholders through addMessage.
								mMessageListAdapter.setNotifyOnChange(false);

								for (int i = 0; i < NUMBER_OF_HISTORY_MESSAGES; i++) {
									mMessageListAdapter
											.addHistoryPlaceHolder();
								}

								// The earliest real timestamp bounds the request; with no real
								// rows the current time is used instead.
								long earliestTimeStamp = mMessageListAdapter
										.findEarliestTimeStamp();

								if (earliestTimeStamp == -1) { // It was empty?
									earliestTimeStamp = System
											.currentTimeMillis();
								}

								mMessageListAdapter.setNotifyOnChange(true);
								mMessageListAdapter.notifyDataSetChanged();

								// Asks for NUMBER_OF_HISTORY_MESSAGES messages older than that
								// time; the adapter counts historic arrivals in messageReceived,
								// and its endOfMessageStored callback finishes the refresh.
								MessageController.getInstance()
										.getMessageHistory(
												NUMBER_OF_HISTORY_MESSAGES,
												earliestTimeStamp,
												mChatContactable);
							}

						});

			}

			// Point the adapter at the List
			mMessageList.setAdapter(mMessageListAdapter);
			// Kick off the stored message loading in the worker thread
			mLongTaskThread.postTask(5, mChatContactable,
					mHandlerMessenger);
		}
	}

	/**
	 * Returns the contactable entity whose messages are currently being
	 * displayed or null if none
	 * 
	 * @return the contactable entity
	 */
	public static Contactable getVisibleChatContactable() {
		// Static so other code can ask which chat is on show; onResume sets it last and onPause
		// clears it, so it is null while no ChatActivity is resumed.
		return sVisibleChatContactable;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");

		// Cleared before the listeners are removed, mirroring onResume, which sets it after adding
		// them.
		sVisibleChatContactable = null;

		// Remove from the callback list
		MessageController.getInstance().removeMessageListener(
				mMessageListAdapter);
		MyAccountController.getInstance().removeLoginListener(
				mMessageListAdapter);

		mMessageList.setOnScrollListener(null);

		// The avatar updater is rebuilt in onResume, and saveState writes this chat's draft and
		// scroll position.
		mAvatarUpdater.cleanUp();
		saveState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// Set the record button accordingly
		isOnline = MyAccountController.getInstance().isOnline();
		// Applies the current login state to buttons, editor and title before the adapter starts
		// hearing login changes.
		if (isOnline) {
			mMessageListAdapter.setOnLine();
		} else {
			mMessageListAdapter.setOffline();
		}

		MyAccountController.getInstance()
				.addLoginListener(mMessageListAdapter);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// chatTxtSizePref holds a style resource id; -1 means unset and falls back to normal_text,
		// and getView applies mTextStyle to row text.
		mTextStyle = preferences.getInt("chatTxtSizePref", -1);
		if (mTextStyle == -1) {
			mTextStyle = R.style.normal_text;
		}

		// A please-wait dialogue is wanted while the initial load task 5 is queued or running on
		// the worker, or while a UI message 6 is still queued.
		boolean bStartDialog = mLongTaskThread
				.hasMessages(5)
				|| mLongTaskThread
						.isProcessingMessageId(5)
				|| mUIHandler.hasMessages(6);

		// Is the stored message load finished in the background?
		if (!bStartDialog) {
			// Otherwise, if the controller holds more messages for this chat than the list shows,
			// worker task 3 loads them, and the dialogue is wanted only when that task was
			// accepted; for example, 12 cached against 10 listed posts the task.
			MessageCollection unreadCache = MessageController.getInstance()
					.getMessages(mChatContactable);

			if (unreadCache != null) {
				// Looks like we have some new messages
				// Load them from the background!
				int nCacheSize = unreadCache.size();
				int nListSize = mMessageListAdapter.getCount();

				if (nCacheSize > nListSize) {
					// Request the latest messages if nothing went wrong
					bStartDialog = mLongTaskThread.postTask(
							3, mChatContactable,
							mHandlerMessenger);

					if (!bStartDialog) {
						Log.w(TAG, "Request to load new messages could not be sent.");
					}
				}
			}
		}

		// This is a new MessageListener listening in
		MessageController.getInstance().addMessageListener(
				mMessageListAdapter);
		mMessageList.setOnScrollListener(this);

		// Restores the draft and first visible row saved for this chat.
		resumeState();

		// Queued rather than shown directly, so UIHandler case 4 or 6 can cancel it with
		// removeMessages(11) if the data arrives first.
		if (bStartDialog) {
			postUIMessage(11, null);
		}

		mAvatarUpdater = new ActivityAvatarUpdater(this,
				new ContactThumbnailViewSetter());

		((PullToRefreshListView) getListView())
				.setStrings(R.string.tap_to_retrieve_history,
						R.string.pull_to_retrieve_history,
						R.string.release_to_retrieve_history,
						R.string.retrieving_history);

		// Without history support the pull header is disabled, so no refresh can start.
		if (!mHistorySupported) {
			((PullToRefreshListView) getListView()).disableHeader(true);
		}
		sVisibleChatContactable = mChatContactable;
	}

	@Override
	protected Dialog onCreateDialog(final int aId) {
		Dialog dialog = null;

		switch (aId) {
		case DIALOGUE_ID_PLEASE_WAIT:

			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.please_wait));

			dialog = progressDialog;
			break;

		case DIALOGUE_ID_JOIN_GROUP:
			// Confirming subscribes to mAdvertisedGroup as it stands when the button is pressed;
			// the message text is formatted with the group name when the dialogue is created.
			DialogInterface.OnClickListener joinListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					GroupController
							.getInstance()
							.subscribeToGroup(mAdvertisedGroup);
				}
			};

			String dialogMsg = String.format(
					getString(R.string.join_group_confirm), mAdvertisedGroup);

			dialog = DialogFactory.createAlert(this,
					getString(R.string.join_group), dialogMsg, joinListener,
					null);

			dialog.setCancelable(true);
			break;
		}

		return dialog;
	}

	/**
	 * All saved chat states share one private preferences file named after this class, with keys
	 * told apart by chat id.
	 */
	private static SharedPreferences getSavedStates(final Context context) {
		return context.getSharedPreferences(ChatActivity.class.getName(), 0);
	}

	/**
	 * Clears the whole file, so drafts and scroll positions of every chat are removed.
	 */
	public static void cleanupSavedStates(final Context context) {
		// Remove all saved stuff
		getSavedStates(context).edit().clear().commit();
	}

	/** Saves the current user state. */
	private void saveState() {
		Log.v(TAG, "saveState");
		SharedPreferences preferences = getSavedStates(this);
		SharedPreferences.Editor editor = preferences.edit();

		// The id from IDUtil.getUniqueId keys all entries for this chat; with id 42 the keys are
		// first_visible_42 and saved_text_input_42.
		long id = IDUtil.getUniqueId(mChatContactable);

		editor.putInt(FIRST_VISIBLE_ITEM + "_" + id, mFirstVisible);

		String input = mEditor.getText().toString();
		if (!TextUtils.isEmpty(input)) {
			editor.putString(SAVED_TEXT_INPUT + "_" + id, input);
		} else {
			editor.remove(SAVED_TEXT_INPUT + "_" + id);
		}

		editor.commit();
	}

	/** Restores the current user state. */
	private void resumeState() {
		Log.v(TAG, "resumeState");
		SharedPreferences preferences = getSavedStates(this);

		long id = IDUtil.getUniqueId(mChatContactable);

		// One is added to the stored first visible row: a saved 4 becomes 5, and a chat with
		// nothing saved starts at 1.
		mFirstVisible = preferences.getInt(FIRST_VISIBLE_ITEM + "_" + id, 0) + 1;

		// Load the edit text input
		String input = preferences.getString(SAVED_TEXT_INPUT + "_" + id, null);
		// The cursor goes to the end of a restored draft; an empty or missing draft leaves the
		// editor unchanged.
		if (!TextUtils.isEmpty(input)) {
			mEditor.setText(input);
			mEditor.setSelection(input.length());
		}
	}

	/**
	 * See Activity#onSaveInstanceState(Bundle)
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Extra flag for storing the advert value:
		outState.putSerializable(ADVERTISED_GROUP, mAdvertisedGroup);

		// The photo file is stored only while one is pending.
		if (mPhotoFileStorage != null) {
			outState.putSerializable(PHOTO_REFERENCE, mPhotoFileStorage);
		}

		outState.putInt(FIRST_VISIBLE_ITEM, mFirstVisible);
	}

	/**
	 * See Activity#onRestoreInstanceState(Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onStart and before onResume, so resumeState in onResume overwrites
		// mFirstVisible again.
		mFirstVisible = savedInstanceState.getInt(FIRST_VISIBLE_ITEM);

		if (savedInstanceState.containsKey(PHOTO_REFERENCE)) {
			mPhotoFileStorage = (File) savedInstanceState
					.getSerializable(PHOTO_REFERENCE);
		}

		mAdvertisedGroup = savedInstanceState.getString(ADVERTISED_GROUP);
	}

	@Override
	protected void onStart() {

		Log.d(TAG, "onStart");

		super.onStart();
	}

	/**
	 * An unfinished recording is discarded and playback stopped whenever the screen stops being
	 * visible.
	 */
	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");

		abortRecording();
		MediaPlayerRecorder player = MediaPlayerRecorder.getInstance();
		if (player != null)
			player.stopPlaying();
		// Pass it down to the parent
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");

		// The worker is asked to exit only if it exists and is alive; nulling it afterwards makes
		// resampleImage post nothing.
		if ((mLongTaskThread != null) && (mLongTaskThread.isAlive())) {
			mLongTaskThread.exit();
		}

		// Invalidating before clearing tells the list its data is gone.
		if (mMessageListAdapter != null) {
			mMessageListAdapter.notifyDataSetInvalidated();
			mMessageListAdapter.clear();
		}
		mLongTaskThread = null;
	}

	/**
	 * Sends the editor's text on the IME send action or an Enter key event; returning false for
	 * other actions leaves them to the editor's default handling.
	 */
	@Override
	public boolean onEditorAction(final TextView v, final int actionId,
			final KeyEvent event) {
		boolean bHandled = false;

		if (actionId == EditorInfo.IME_ACTION_SEND
				|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			String editorText = v.getText().toString();

			// Whitespace-only input is ignored and stays in the editor; otherwise the text is
			// captured before the editor is cleared.
			if ((editorText != null) && (editorText.trim().length() >= 1)) {
				// Clear after fetching the text
				v.getEditableText().clear();

				MessageController msgController = MessageController
						.getInstance();

				// Send the data to the online entity.
				MessageData outboundMsg = msgController.sendTextData(
						editorText, mChatContactable);
				// Registering the adapter as observer lets messageStatusChanged move the row from
				// its sending state to its final status.
				msgController.addMessageObserver(outboundMsg,
						mMessageListAdapter);

				// Add to the list display
				postUIMessage(7, outboundMsg);
				// The list jumps to its current end at once; the new row itself is added when UI
				// message 7 is handled, which also counts it towards the next advert.
				mMessageList.setSelection(mMessageList.getCount());

				bHandled = true;
			} else {
				// Ignore if empty!

			}
		}

		return bHandled;
	}

	/**
	 * Send stops the recorder and hands the bytes to MessageController as audio/x-speex; Cancel
	 * discards the recording and its row.
	 */
	private Dialog createRecordingDialogue() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.recording);
		builder.setMessage(R.string.recording_audio);
		builder.setPositiveButton(getString(R.string.send),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int id) {
						MediaPlayerRecorder recorder = MediaPlayerRecorder
								.getInstance();
						MessageController messageController = MessageController
								.getInstance();
						// data stays null if the recorder was missing, returned nothing or ran out
						// of memory; the finally block then discards the recording and its row.
						byte[] data = null;
						try {
							if (recorder != null) {
								// Get the data
								data = recorder.stopRecording();
								recorder.closeRecorder();
							}

							// Clearing mNewAudioMessage marks the recording as delivered, so a
							// later abortRecording, for example from onStop, leaves the row in
							// place.
							if ((messageController != null) && (data != null)) {
								messageController.endAudioMessage(data,
										"audio/x-speex");
								mNewAudioMessage = null;
							}
						} catch (OutOfMemoryError e) {
							Log.e(TAG,
									"createRecordingDialogue.positive button onClick",
									e);
						} finally {
							if (data == null) {
								abortRecording();
							}
						}
					}

				});

		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int id) {
						abortRecording();
					}
				});

		builder.setIcon(android.R.drawable.ic_btn_speak_now);

		return builder.create();
	}

	/**
	 * Begins a voice message for the contactable and starts recording, returning the message only
	 * when both steps succeed; on any failure the finally block closes the recorder and aborts the
	 * pending audio message before an uncaught exception continues.
	 */
	private MessageData initiateVoiceRecording(
			final Contactable aContactable) {
		MessageController messageController = MessageController.getInstance();
		MessageData currentAudioMessage = null;
		MediaPlayerRecorder mediaRecorder = MediaPlayerRecorder.getInstance();
		boolean bError = true;
		try {
			// The adapter observes the message before recording starts, so status changes during
			// recording reach the list.
			MessageData audioMessage = messageController.beginAudioMessage(aContactable);
			// Add as a listener
			messageController
					.addMessageObserver(audioMessage, mMessageListAdapter);
			mediaRecorder.startRecording();

			// Only hand out the message once recording has started
			currentAudioMessage = audioMessage;
			// Cleanup in finally is skipped only when recording started and the message exists.
			bError = currentAudioMessage == null;
		} catch (ExceptionInInitializerError e) {
			Log.e(TAG, "initiateVoiceRecording()", e);
		} catch (NullPointerException e) {
			Log.e(TAG, "initiateVoiceRecording() - Null reference access", e);
		} finally {
			if (bError) {
				if (mediaRecorder != null) {
					mediaRecorder.closeRecorder();
				}
				if (messageController != null) {
					messageController.abortAudioMessage();
				}
			}
		}

		return currentAudioMessage;
	}

	/**
	 * Undoes a recording started from the audio button by closing the recorder, aborting the
	 * controller's audio message and removing its row; it does nothing when no recording is
	 * pending.
	 */
	private void abortRecording() {
		// Only if there was an intent to record made
		if (mNewAudioMessage != null) {
			MediaPlayerRecorder.getInstance().closeRecorder();
			MessageController.getInstance().abortAudioMessage();
			mMessageListAdapter.remove(mNewAudioMessage);
			mNewAudioMessage = null;
		}
	}

	/**
	 * See Activity#onActivityResult(int, int, Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent intentData) {
		super.onActivityResult(requestCode, resultCode, intentData);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// The camera wrote into the file chosen in TakePhotoClickListener, so that file is
			// resampled.
			case PHOTO_TAKING_REQUEST_CODE:
				File tmpFile = mPhotoFileStorage;
				if (tmpFile != null) {
					resampleImage(tmpFile);
				}
				break;
			case PHOTO_SELECTING_REQUEST_CODE:
				Uri selectedImage = null;
				if (intentData != null) {
					selectedImage = intentData.getData();
				}
				if (selectedImage != null) {
					// A picked image is resolved in three ways: a real file path when
					// Generic.getRealPathFromURI finds one, a temp copy for content Uris without a
					// path, or else the Uri's path used directly as a file path.
					String filePath = Generic.getRealPathFromURI(selectedImage,
							this);

					if (filePath != null) {
						File imFile = new File(filePath);
						resampleImage(imFile);
					} else if (ContentResolver.SCHEME_CONTENT.equals(selectedImage.getScheme())) {
						// A picker's content has no file path: a copy is sent, then deleted.
						mPhotoFileStorage = copyToTempFile(selectedImage);
						// A failed copy yields null, which resampleImage ignores.
						resampleImage(mPhotoFileStorage);
					} else {
						Log.w(TAG, "Attempting to use URI path '"
								+ selectedImage.getPath()
								+ "' as file path.");

						File imFile = new File(selectedImage.getPath());
						resampleImage(imFile);
					}
				}
				break;
			}
		}
	}

	/**
	 * Copies the content the Uri points at into a new temp file.
	 * 
	 * @return the copy, null if it could not be made.
	 */
	private File copyToTempFile(final Uri aUri) {
		// Copies in 8 KB chunks; the nested finally blocks close the output and then the input
		// even when a read or write fails, and on failure the partial file is deleted and null
		// returned.
		File tempFile = createTempFile();
		if (tempFile != null) {
			try {
				InputStream in = getContentResolver().openInputStream(aUri);
				try {
					OutputStream out = new FileOutputStream(tempFile);
					try {
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) != -1;) {
							out.write(buffer, 0, n);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "copyToTempFile()", e);
				deleteFile(tempFile);
				tempFile = null;
			}
		}
		return tempFile;
	}

	/**
	 * Posts worker task 12 with the file and the 640 by 480 limits, replying through
	 * mHandlerMessenger; nothing happens without a file or after onDestroy has nulled the worker.
	 */
	protected void resampleImage(File aImFile) {
		WorkerThread theWorkerThread = mLongTaskThread;

		if ((aImFile != null) && (theWorkerThread != null)) {
			int width = MAX_IMAGE_WIDTH_PX;

			int height = MAX_IMAGE_HEIGHT_PX;
			theWorkerThread.postTask(12, aImFile,
					width, height, mHandlerMessenger);
		}
	}

	// Maximum dimensions of images resampled before sending
	static final int MAX_IMAGE_HEIGHT_PX = 480;
	static final int MAX_IMAGE_WIDTH_PX = 640;

	@Override
	public void onScroll(final AbsListView aView,
			final int firstVisible, final int visibleItemCount,
			final int totalItemCount) {

		// Records the visible window; mLastVisible is one past the last visible index, so first
		// row 32 with 8 visible gives 40.
		mFirstVisible = firstVisible;
		mLastVisible = firstVisible + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(final AbsListView aView,
			final int scrollState) {
		// NOTHING
	}

	/**
	 * Per-sender entries are added only for rows whose sender is a non-bridged, non-group contact
	 * with a non-negative relationship count; adverts get none, and copy text is offered only for
	 * text/plain messages.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu aContextMenu,
			final View aView, final ContextMenu.ContextMenuInfo aViewMenuInfo) {
		Log.d(TAG, "onCreateContextMenu - v:" + aView);

		try {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) aViewMenuInfo;
			// Header rows come before adapter items, so a press on the header gives a negative
			// position and no menu.
			int position = info.position - mMessageList.getHeaderViewsCount();

			if (position < 0) {
				return;
			}
			MessageData message = mMessageListAdapter.getMessage(position);

			if (message == null) {
				Log.w(TAG, "message is null at the position:" + position);
				return;
			}

			Contactable contactSelected = message
					.getSendingContact();

			boolean bShowRelatedMenuItems = true;

			if (message.isAdvertMessage()) {
				bShowRelatedMenuItems = false;
			} else if ((contactSelected == null) || (contactSelected.isGroup())
					|| contactSelected
							.isBridgedContact()) {
				bShowRelatedMenuItems = false;
			} else {
				if (contactSelected.getNumberOfRelationships() < 0) {
					bShowRelatedMenuItems = false;
				}
			}

			if (bShowRelatedMenuItems) {
				GroupController groupController = GroupController.getInstance();
				GroupData mChatGroup = groupController
						.getGroup(mChatContactable.getId());
				GuiUtility
						.buildContextMenu(this, aContextMenu, contactSelected,
								mChatGroup, null);
				String artType = message.getMimeType();
				if (artType.equals("text/plain")) {
					MenuItem copyText = aContextMenu
							.findItem(R.id.menu_copy_text);
					copyText.setVisible(true);
				} else {
					MenuItem copyText = aContextMenu
							.findItem(R.id.menu_copy_text);
					copyText.setVisible(false);
				}
			}
		} catch (ClassCastException e) {
			// Menu info that is not an AdapterContextMenuInfo leaves the menu empty.
			Log.e(TAG, "onCreateContextMenu: class cast error", e);
			return;
		}
	}

	/******************************************************************************************************
	 *
	 * Context Menu Stuff
	 *
	 ******************************************************************************************************/
	@Override
	public boolean onMenuItemSelected(final int aFeatureId,
			final MenuItem aItem) {
		// Resolves the sender of the pressed row and delegates to
		// GuiUtility.handleMenuItemSelected with the chat's group; items it does not handle fall
		// through to the base activity.
		AdapterContextMenuInfo info;
		try {
			info = (AdapterContextMenuInfo) aItem.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e("bad menuInfo", e.toString());
			return false;
		}

		// When an item carries no menu info, the position remembered from the last item that did
		// is reused.
		if (info != null) {
			mSelectedMenuItemPosition = info.position;
		}

		int position = mSelectedMenuItemPosition
				- mMessageList.getHeaderViewsCount();

		if (position < 0) {
			return false;
		}

		MessageData message = mMessageListAdapter.getMessage(position);
		if (message == null) {
			return false;
		}
		Contactable contactSelected = message
				.getSendingContact();
		if (contactSelected == null) {
			return false;
		}
		GroupController groupController = GroupController.getInstance();
		// Group senders are not handled, and the selection reports false.
		if (!contactSelected.isGroup()) {
			GroupData mChatGroup = groupController
					.getGroup(mChatContactable.getId());
			boolean success = GuiUtility.handleMenuItemSelected(this, aItem,
					contactSelected, mChatGroup, mUiHandler);
			if (!success)
				return super.onMenuItemSelected(aFeatureId, aItem);
			return success;
		}
		return false;
	}

	/**
	 * getView hides each HTML row before loading it; this client shows the row once the page has
	 * finished loading, so a row stays blank until then.
	 */
	public class ChatWebViewClient extends WebViewClient {
		/**
		 * Shows the web view once the page has finished loading.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Connects ActivityAvatarUpdater to the rows: a cached avatar is set straight on the row's
	 * image, while a fetched update refreshes the whole list so rebinding picks it up.
	 */
	private class ContactThumbnailViewSetter implements ActivityAvatarUpdater.ViewSetter {
		@Override
		public void setViewCacheHit(final View aParentView,
				final Drawable aDrawable) {
			// Views passed to the updater come from getView and carry a MessageViewHolder tag.
			Object tag = aParentView.getTag();
			MessageViewHolder holder = (MessageViewHolder) tag;
			holder.listImage.setImage(aDrawable, ImageView.ScaleType.FIT_CENTER);
			aParentView.invalidate();
		}

		@Override
		public void setViewAvatarUpdate(final View aParentView,
				final Drawable aDrawable) {
			mMessageListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * View references looked up once when a row is inflated and reused whenever the row is
	 * recycled; system rows fill in only message and messageBackground.
	 */
	private static class MessageViewHolder {
		TextView dateTime;
		ListImage listImage;
		View message;
		LinearLayout messageBackground;
		TextView privileges;
		TextView sender;
		TextView tag;
		TextView tagSeparator;
		RelativeLayout wholeMessage;
	}

	/**
	 * Holds the chat rows and also receives controller callbacks; callbacks that change rows are
	 * forwarded to UIHandler or runOnUiThread so the changes happen on the UI thread, and it keeps
	 * the history placeholder counters used by pull-to-refresh.
	 */
	private class MessageListAdapter extends
			ArrayAdapter<MessageContainer> implements
			MessageListener, MyLoginListener, MessageStatusListener {

		// Number of history messages received for the current request
		private int mHistoryMessagesReceived = 0;

		// Number of history placeholders still waiting for a message
		private int mAddedHistoryHolders = 0;

		/**
		 * getView is overridden, so ArrayAdapter's default row creation from this id is not used
		 * for list rows.
		 */
		public MessageListAdapter(final Context context,
				final int textViewResourceId) {
			super(context, textViewResourceId);
		}

		/**
		 * Returns the view type of the item, see getViewTypeCount
		 */
		@Override
		public synchronized int getItemViewType(final int aPosition) {
			// Recycling relies on this type matching getViewTypeCount's seven kinds; -1 for a null
			// item equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so such a row is not recycled.
			MessageContainer item = getItem(aPosition);

			return item != null ? item.getType() : -1;
		}

		/**
		 * See getItemViewType
		 */
		@Override
		public int getViewTypeCount() {
			// Placeholder, text, picture, HTML, audio, system and advert
			return 7;
		}

		/**
		 * Returns null when no container exists at the position or its container holds no message.
		 */
		MessageData getMessage(final int aPos) {
			MessageData message = null;
			MessageContainer container = getMessageContainer(aPos);

			if (container != null) {
				message = container.getMessage();
			}
			return message;
		}

		MessageContainer getMessageContainer(final int aPos) {
			MessageContainer message = null;

			// Out-of-range positions throw inside getItem; the exception is swallowed so the
			// neighbours of the first and last rows come back null, for example position -1 when
			// binding row 0.
			try {
				message = getItem(aPos);
			} catch (Exception e) {
				// Do nothing
			}

			return message;
		}

		/**
		 * Picks or inflates the layout for the row's type, then fills it from the message,
		 * comparing senders with the neighbouring rows to shape backgrounds and hide repeated
		 * avatars; placeholder and advert rows return without data, and system rows return once
		 * their text is set.
		 */
		@Override
		public View getView(final int aPos, final View aConvertView,
				final ViewGroup aParent) {
			// Create necessary items
			MessageContainer previous = getMessageContainer(aPos - 1);
			MessageContainer current = getMessageContainer(aPos);
			MessageContainer next = getMessageContainer(aPos + 1);
			int viewType = current.getType();
			MessageData message = null;
			if (current != null) {
				message = current.getMessage();
			}
			Contactable contact = null;
			if (message != null) {
				contact = message.getSendingContact();
			}

			// Use of convert view:
			View view = aConvertView;

			// Only create and set up new views when there is nothing to
			// recycle
			if (view == null) {
				// Create holder and set up views
				MessageViewHolder viewHolder = new MessageViewHolder();
				// New views are inflated only when no recycled view is given, and the holder is
				// attached as the view's tag for later binds.
				switch (viewType) {
				case 0: // Place holder
					// Placeholder rows are inflated fresh each time and carry no holder.
					return getLayoutInflater()
							.inflate(R.layout.history_placeholder, null);
				case 1: // Text
					view = View.inflate(ChatActivity.this,
							R.layout.message_layout_text, null);
					viewHolder.message = view.findViewById(R.id.message);

					((TextView) viewHolder.message).setTextAppearance(
							getApplicationContext(), mTextStyle);
					break;
				case 2: // Picture
					view = View.inflate(ChatActivity.this,
							R.layout.message_layout_pic, null);
					viewHolder.message = view.findViewById(R.id.message);
					break;
				case 3: // HTML and Graffiti
					view = View.inflate(ChatActivity.this,
							R.layout.message_layout_html, null);
					// HTML rows get a transparent background, JavaScript for the bundled jQuery
					// scripts, and ChatWebViewClient to reveal them once loaded.
					WebView wv = (WebView) view.findViewById(R.id.message);
					wv.setBackgroundColor(0x0);
					wv.getSettings().setJavaScriptEnabled(true);
					wv.setWebViewClient(new ChatWebViewClient());
					viewHolder.message = wv;
					break;
				case 4: // Audio
					view = View.inflate(ChatActivity.this,
							R.layout.message_layout_voice, null);
					viewHolder.message = view.findViewById(R.id.message);
					break;
				case 5:
					view = View.inflate(ChatActivity.this,
							R.layout.message_layout_system, null);
					viewHolder.message = view.findViewById(R.id.message);
					break;
				case 6: // Advert

					// Every advert row returns the same container holding mAdvert, created on
					// first use.
					if (mAdvertContainer == null) {
						mAdvertContainer = new RelativeLayout(getApplication());
						mAdvertContainer.setGravity(Gravity.CENTER);
						mAdvertContainer.addView(mAdvert);
					}

					view = mAdvertContainer;
					// This view doesn't need a holder
					return view;
				default: // Default to system layout
					view = View.inflate(ChatActivity.this,
							R.layout.message_layout_system, null);
					viewHolder.message = view.findViewById(R.id.message);
				}

				// System rows have no date, sender, avatar or tag views, so those holder fields
				// stay null and the null checks below skip them.
				if (viewType != 5) {
					viewHolder.dateTime = (TextView) view
							.findViewById(R.id.message_date_time);
					viewHolder.sender = (TextView) view
							.findViewById(R.id.message_author);
					viewHolder.listImage = (ListImage) view
							.findViewById(R.id.list_image);
					viewHolder.listImage
							.setOnClickListener(mContactableClickListener);
					viewHolder.privileges = (TextView) view
							.findViewById(R.id.message_privileges);
					viewHolder.tagSeparator = (TextView) view
							.findViewById(R.id.message_tag_separator);
					viewHolder.tag = (TextView) view
							.findViewById(R.id.message_tag);
					viewHolder.wholeMessage = (RelativeLayout) view
							.findViewById(R.id.whole_message);
				}

				if (viewHolder.privileges != null) {
					viewHolder.privileges.setTextAppearance(
							getApplicationContext(), mTextStyle);
				}

				if (viewHolder.dateTime != null) {
					viewHolder.dateTime.setTextAppearance(
							getApplicationContext(), mTextStyle);
				}

				if (viewHolder.tag != null) {
					viewHolder.tag.setTextAppearance(getApplicationContext(),
							mTextStyle);
				}
				if (viewHolder.sender != null) {
					viewHolder.sender.setTextAppearance(
							getApplicationContext(), mTextStyle);
				}
				if (viewHolder.tagSeparator != null) {
					viewHolder.tagSeparator.setTextAppearance(
							getApplicationContext(), mTextStyle);
				}

				viewHolder.messageBackground = (LinearLayout) view
						.findViewById(R.id.message_border);

				view.setTag(viewHolder);
			}

			// Fill in the message data
			if (viewType != 0 && viewType != 6 && message != null) {
				View child = view;

				MessageViewHolder viewHolder = (MessageViewHolder) child
						.getTag();

				// Two messages count as one sender's run when neither is an advert, a system
				// message or image/jpeghtml and their senders share an id; runs get joined
				// backgrounds and a single avatar.
				boolean bSameAsNext = false;
				boolean bSameAsPrevious = false;

				if (next != null) {
					// nextMessageData holds this row's own message, which is compared with the
					// next row's.
					MessageData nextMessageData = current.getMessage();
					MessageData nextAsMessageData = next.getMessage();

					if (nextMessageData != null && nextAsMessageData != null) {
						// Say no if an advert or system message is between
						// them
						if (!nextMessageData.isAdvertMessage()
								&& !nextMessageData.isSystemMessage()
								&& !nextAsMessageData.isAdvertMessage()
								&& !nextAsMessageData.isSystemMessage()
								&& (!nextMessageData
										.getMimeType()
										.equals("image/jpeghtml"))
								&& (!nextAsMessageData
										.getMimeType()
										.equals("image/jpeghtml"))) {
							Contactable nextContactable = nextMessageData
									.getSendingContact();
							Contactable likelyNextContactable = nextAsMessageData
									.getSendingContact();

							bSameAsNext = (nextContactable.getId() == likelyNextContactable
									.getId());
						}
					}
				}

				if (previous != null) {
					MessageData currentMessageData = current.getMessage();
					MessageData previousAsMessageData = previous.getMessage();

					// Do null checks
					if (currentMessageData != null
							&& previousAsMessageData != null) {
						// Say no if an advert or system message is between
						// them
						if (!currentMessageData.isAdvertMessage()
								&& !currentMessageData.isSystemMessage()
								&& !previousAsMessageData.isAdvertMessage()
								&& !previousAsMessageData.isSystemMessage()
								&& (!currentMessageData
										.getMimeType()
										.equals("image/jpeghtml"))
								&& (!previousAsMessageData
										.getMimeType()
										.equals("image/jpeghtml"))) {
							Contactable likelyPreviousContactable = previousAsMessageData
									.getSendingContact();
							Contactable currentContactable = currentMessageData
									.getSendingContact();

							bSameAsPrevious = (currentContactable.getId() == likelyPreviousContactable
									.getId());
						}
					}
				}

				// Background depends on neighbouring messages from the same
				// sender
				if (viewHolder.messageBackground != null) {
					// For three incoming messages in a row from one sender, the first gets
					// incoming_top, the second incoming_middle and the third incoming_bottom; a
					// lone message gets plain incoming.
					Drawable backgroundDrawable = getMessageBackgroundDrawable(
							message, bSameAsNext, bSameAsPrevious);
					viewHolder.messageBackground
							.setBackgroundDrawable(backgroundDrawable);

				}

				if (viewHolder.wholeMessage != null) {
					if (!bSameAsPrevious) {
						float scale = getResources().getDisplayMetrics().density;
						// A row starting a new run gets a 2 dp top gap rounded to pixels: density
						// 1.5 gives 3 px and density 2 gives 4 px.
						int padding = (int) (2 * scale + 0.5f);
						viewHolder.wholeMessage.setPadding(0, padding, 0, 0);
					} else {
						viewHolder.wholeMessage.setPadding(0, 0, 0, 0);
					}

				}

				// Date/Time needs colouring
				TextView theDateTimeTextView = viewHolder.dateTime;
				if (theDateTimeTextView != null) {
					theDateTimeTextView
							.setTextColor(getMessageTextColor(message));
				}

				// Sender needs colouring and bold font
				TextView theSenderTextView = viewHolder.sender;

				if (theSenderTextView != null) {
					theSenderTextView
							.setTextColor(getMessageTextColor(message));
					theSenderTextView.setTypeface(Typeface.DEFAULT_BOLD);
				}

				switch (viewType) {
				case 1: // Text
					TextView textView = (TextView) viewHolder.message;

					String msgData;

					try {
						// Text is decoded as UTF-8, falling back to the platform charset only if
						// UTF-8 is reported unsupported.
						msgData = new String(message.getMessageBytes(), "UTF-8");
					} catch (java.io.UnsupportedEncodingException e1) {
						msgData = new String(message.getMessageBytes());
					}
					SpannableString ss = new SpannableString(msgData);

					// Adverts are underlined
					if (message.isAdvertMessage()) {
						// Advert text is underlined over its whole length and styled as an
						// advertisement; other text takes the user's chosen style.
						ss.setSpan(new UnderlineSpan(), 0, msgData.length(), 0);
						textView.setTextAppearance(getApplicationContext(),
								R.style.advertisement);
					} else {
						textView.setTextAppearance(getApplicationContext(),
								mTextStyle);
					}
					// Emoticons are substituted first, then web links and group links are made
					// clickable on the resulting text.
					textView.setText(EmoticonHandler.getInstance(getResources())
							.parseEmoticons(ss));

					Linkify.addLinks(textView, Linkify.ALL);
					Generic.addGroupLinks(textView,
							getApplicationContext());
					break;
				case 2: // Picture
					{
						ImageView imageView = (ImageView) viewHolder.message;
						// Check if cached picture can be displayed
						Object imageObject = current.getExtra();
						Bitmap theCurrentBitmap = null;

						// A valid cached extra is shown directly; otherwise any queued thumbnail
						// task for this possibly recycled ImageView is dropped and a new one
						// posted, and the view stays empty until UIHandler case 2 delivers the
						// bitmap.
						if (current.isExtraValid()) {
							if (imageObject instanceof Bitmap) {
								theCurrentBitmap = (Bitmap) imageObject;
							}
						} else {
							// Or request new bitmap
							mLongTaskThread.removeTask(imageView, 1);

							// The task carries the container itself, so the reply can cache the
							// bitmap on it through setExtra.
							ThumbNailArguments theArguments = new ThumbNailArguments();
							// Direct reference to message container,
							// the cache will eventually fill out
							theArguments.mMessageContainer = current;

							// Use measured values bound to the view
							ViewGroup.LayoutParams theLayoutParams = imageView
									.getLayoutParams();

							if (theLayoutParams != null) {
								theArguments.mMaxHeight = theLayoutParams.height;
								// The height limit is the view's layout height and the width limit
								// two thirds of the list width: a 720 px list gives 480 px.
								theArguments.mMaxWidth = (aParent.getWidth() << 1) / 3;
							}

							mLongTaskThread.postTask(imageView,
									1, theArguments,
									mHandlerMessenger);
							// Do it later when the data is ready
						}

						imageView.setImageBitmap(theCurrentBitmap);
						// onListItemClick tests this tag to open the image gallery.
						imageView.setTag(IMAGE_MESSAGE_ID);
					}
					break;
				case 3: // HTML
					WebView webview = (WebView) viewHolder.message;
					// Hidden until ChatWebViewClient reports the page finished.
					webview.setVisibility(View.GONE);
					try {
						String htmlData;
						byte[] messageBytes = message.getMessageBytes();
						// The bytes are a JPEG followed by HTML, and the JPEG length read from its
						// header marks where the HTML starts: with 10,000 bytes and an 8,000-byte
						// JPEG, the last 2,000 bytes become the HTML.
						int jpegLength = JpegUtil
								.getJpegLengthFromHeader(messageBytes);
						int htmlLength = messageBytes.length - jpegLength;

						byte[] htmlMessageBytes = new byte[htmlLength];
						System.arraycopy(messageBytes, jpegLength,
								htmlMessageBytes, 0, htmlLength);

						try {
							htmlData = new String(htmlMessageBytes, "UTF-8");
						} catch (java.io.UnsupportedEncodingException e1) {
							htmlData = new String(htmlMessageBytes);
						}
						if (htmlData != null) {
							// The HTML is wrapped in a page that loads jQuery and jQuery UI from
							// the app assets and removes default margins.
							StringBuffer template = new StringBuffer(
									"<!DOCTYPE HTML><HTML><HEAD><TITLE>Chat</TITLE>");
							template.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
							template.append("<script type=\"text/javascript\" src=\"file:///android_asset/javascript/jquery.min.js\"></script>"); // javascript
							template.append("<script type=\"text/javascript\" src=\"file:///android_asset/javascript/jquery-ui.min.js\"></script>");
							template.append("<style>form { margin:0px;padding:0px; } body { margin:0px;padding:0px; }</style>");
							template.append("</HEAD><BODY>");
							template.append(htmlData);
							template.append("</BODY></HTML>");

							long date = message.getLocalTimeStamp();
							String sender = contact.getDisplayName();
							String privileges = getPrivileges(contact);
							String tags = getTags(contact);
							// A bar is appended to the privilege label only when a tag label
							// follows, so two labels read as one joined by a bar.
							if (tags.length() > 0 && privileges.length() > 0)
								privileges = privileges + " | ";

							String timestamp = DateTimeUtil
									.produceLocalisedTimeStamp(date,
											ChatActivity.this);
							// Each replaceFirst finds the first opening tag carrying the given
							// class and inserts text right after its closing bracket, because $0
							// puts the match back; the sender name is HTML-escaped and quoted so
							// characters like < or $ appear literally. Without such an element the
							// page is unchanged.
							String templateString = template.toString();
							// The name is escaped so it is shown as text
							templateString = templateString.replaceFirst(
									"class=\"nickname\".*?>", "$0"
											+ Matcher.quoteReplacement(TextUtils
													.htmlEncode(String.valueOf(sender)))); // name
							templateString = templateString.replaceFirst(
									"class=\"flags\".*?>",
									"$0" + privileges + tags);
							templateString = templateString.replaceFirst(
									"class=\"timestamp\".*?>", "$0"
											+ timestamp);
							webview.loadDataWithBaseURL("x://x",
									templateString, "text/html", "UTF-8", null);
						}
					} catch (Exception e) {
						// Any failure while splitting or templating shows the error string
						// instead.
						webview.loadData(getString(R.string.error),
								"text/html", "UTF-8");
					}
					break;
				case 4: // Audio
					// onListItemClick recognises the play button by this tag, and the pause icon
					// marks the row whose position equals mPlayItemPosition.
					viewHolder.message.setTag("play_pause");
					if (mPlayItemPosition == aPos) {
						((ImageView) viewHolder.message)
								.setImageResource(android.R.drawable.ic_media_pause);
					} else {
						((ImageView) viewHolder.message)
								.setImageResource(android.R.drawable.ic_media_play);
					}
					break;
				case 5:
					TextView textView1 = ((TextView) viewHolder.message);
					// Group action messages hold text of the form targetId:actionType; 12345:3
					// gives target contact 12345 and action 3, which Generic.createGroupActionText
					// turns into display text.
					if (message.getMimeType().equals("norverex/x-group")) {
						// Group action message: "<target id>:<action type>"
						if (message.getMessageBytes() != null) {
							String messageString = new String(
									message.getMessageBytes());
							int splitIndex = messageString.indexOf(':');
							long targetContactId = Long
									.valueOf(messageString.substring(0,
											splitIndex));
							int actionType = Integer.valueOf(messageString
									.substring(splitIndex + 1,
											messageString.length()));
							Contactable targetContact = ContactListController
									.getInstance().getContact(
											targetContactId);

							String displayedString = Generic
									.createGroupActionText(
											getBaseContext(),
											message.getSendingContact(),
											targetContact, actionType);
							textView1.setText(displayedString);
						}
					} else {
						try {
							textView1.setText(new String(message
									.getMessageBytes(), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							textView1.setText(new String(message
									.getMessageBytes()));
						}
					}
					// System rows stop here, skipping the status, sender, avatar and tag binding
					// below.
					return view; // System messages are treated differently,
					// no sender or date needed!
				default: // Unknown type
					textView = (TextView) viewHolder.message;
					textView.setText(R.string.unknown_message_type);
					break;
				}

				// Show the message status or its time
				if (viewHolder.dateTime != null) {
					// The date field shows a fixed word for status 0, 1, 3, 4, 5 and 6, and the
					// localised time only for status 2.
					int status = message.getStatus();

					switch (status) {
					case 0:
						viewHolder.dateTime.setText(getString(R.string.sending));
						break;

					case 1:
						viewHolder.dateTime
								.setText(getString(R.string.receiving));
						break;

					case 2:
						viewHolder.dateTime
								.setText(DateTimeUtil
										.produceLocalisedTimeStamp(
												message.getLocalTimeStamp(),
												ChatActivity.this));
						break;

					case 3:
						viewHolder.dateTime.setText(getString(R.string.capturing));
						break;

					case 4:
						viewHolder.dateTime.setText(getString(R.string.failed));
						break;

					case 5:
						viewHolder.dateTime.setText("Unknown Type");
						break;

					case 6:
						viewHolder.dateTime.setText("Out of memory");
						break;

					default:
						Log.e(TAG,
								"Unknown message status given: " + status);
						viewHolder.dateTime.setText(getString(R.string.error));
					}
				}

				// Adverts show a fixed sender label and no avatar, and clear the privilege, tag
				// and separator text that a recycled row may still hold.
				if (message.isAdvertMessage()) {
					viewHolder.sender.setText(getString(R.string.advertisement));
					viewHolder.listImage.setContactable(ChatActivity.this,
							null, false, false);

					if (viewHolder.privileges != null) {
						TextView textView = viewHolder.privileges;
						textView.setText("");
					}

					if (viewHolder.tag != null) {
						TextView textView = viewHolder.tag;
						textView.setText("");
					}
					if (viewHolder.tagSeparator != null) {
						TextView textView = viewHolder.tagSeparator;
						textView.setText("");
					}

				} else {
					if (viewHolder.sender != null) {
						if (contact != null) {
							// Debug builds prefix the name with the sender's relationship count in
							// brackets.
							if (NorverexApplication.DEBUG_BUILD) {
								viewHolder.sender.setText("["
										+ contact.getNumberOfRelationships()
										+ "] "
										+ contact.getDisplayName());
							} else {
								viewHolder.sender.setText(contact
										.getDisplayName());
							}

						} else {
							viewHolder.sender
									.setText(getString(R.string.unknown_contact));
						}
					}

					if (viewHolder.listImage != null) {
						// Within a run the avatar is hidden but keeps its space, so only the last
						// message of a run shows it; visible avatars are also handed to
						// mAvatarUpdater when the app supports avatars.
						if (bSameAsNext) {
							viewHolder.listImage.setVisibility(View.INVISIBLE);
						} else {
							viewHolder.listImage.setVisibility(View.VISIBLE);
							viewHolder.listImage.setContactable(
									ChatActivity.this, contact, false, false);

							if (NorverexApplication
									.getInstance(ChatActivity.this)
									.isAvatarSupported()) {
								mAvatarUpdater.addContactViewPair(child,
										contact);
							}
						}
					}

					if ((viewHolder.privileges != null)
							&& (contact instanceof ContactData)) {
						TextView theSenderPrivileges = viewHolder.privileges;

						if (contact != null) {
							ContactData theContactData = (ContactData) contact;
							int nPrivileges = theContactData.getPriviliges();

							// Labels follow the privilege bits in priority order: 0x1000 gives
							// staff, then 0x200000 gives VIP, then 0x40000 gives pest but only
							// when the viewer is staff or VIP; the colour follows the label.
							if ((nPrivileges & 0x1000) != 0) {
								theSenderPrivileges
										.setText(getString(R.string.staff));
								theSenderPrivileges
										.setTextColor(getResources()
												.getColor(
														R.color.contact_privileges));

							} else if ((nPrivileges & 0x200000) != 0) {
								theSenderPrivileges
										.setText(getString(R.string.vip));
								theSenderPrivileges
										.setTextColor(getResources()
												.getColor(
														R.color.contact_privileges));

							} else if (((nPrivileges & 0x40000) != 0)
									&& (MyAccountController.getInstance()
											.isStaff()
									|| MyAccountController.getInstance()
											.isVip())) {
								// Pests are only shown to staff and VIPs
								theSenderPrivileges
										.setText(getString(R.string.pest));
								theSenderPrivileges
										.setTextColor(getResources()
												.getColor(
														R.color.contact_pesty_purple));
							} else {
								theSenderPrivileges.setText("");
							}
						}
					}

					// Role tags appear only in group chats whose id is neither 0 nor -1 and that
					// GroupController knows: owner first, then the member's admin status.
					if (viewHolder.tag != null) {
						TextView tagField = viewHolder.tag;
						if (!mChatContactable.isGroup()) {
							// Simple private chat with someone
							tagField.setText("");
						} else {
							// Group chat
							long groupId = mChatContactable.getId();
							if (groupId != 0 && groupId != -1) {
								GroupController groupController = GroupController
										.getInstance();
								GroupData mChatGroup = groupController
										.getGroup(groupId);
								if (mChatGroup != null) {
									if (contact == null) {
										tagField.setText("");
									} else if (mChatGroup.getOwnerId() == contact.getId()) {
										// Owner
										tagField.setTextColor(getResources()
												.getColor(
														R.color.contact_admin));
										tagField.setText(getString(R.string.owner));
									} else {
										// Silence, mod, admin or ban
										GroupContactsCollection.GroupContact mChatGroupContact = groupController
												.getGroupContact(groupId, -1,
														contact.getId());

										if (mChatGroupContact != null) {
											GroupAdminConstants.GroupAdminStatus adminStatus = mChatGroupContact
													.getAdminStatus();

											if (adminStatus == GroupAdminConstants.GROUP_ACTION_SILENCE_MEMBER) {
												tagField.setTextColor(getResources()
														.getColor(R.color.contact_silenced));
												tagField.setText(getString(R.string.silenced));
											} else if (adminStatus == GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER) {
												tagField.setTextColor(getResources()
														.getColor(R.color.contact_mod));
												tagField.setText(getString(R.string.mod));
											} else if (adminStatus == GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER) {
												tagField.setTextColor(getResources()
														.getColor(R.color.contact_admin));
												tagField.setText(getString(R.string.admin));
											} else if (adminStatus == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
												tagField.setTextColor(getResources()
														.getColor(R.color.contact_silenced));
												tagField.setText(getString(R.string.ban));
											} else {
												tagField.setText("");
												// Unrecognised statuses clear the tag, and a missing
												// status is also logged.
												if (adminStatus == null) {
													Log.w(TAG,
															"No group admin status has been specified for the contact "
																	+ contact.toString()
																	+ " in the group:"
																	+ groupId);
												}
											}
										} else {
											tagField.setText("");
										}

									}
								}
							}
						}
					}
					if (viewHolder.tagSeparator != null) {
						TextView separator = viewHolder.tagSeparator;
						// The bar separator appears only when both the tag and the privileges have
						// text.
						if (viewHolder.tag.getText().length() == 0
								|| viewHolder.privileges.getText().length() == 0)
							separator.setText("");
						else
							separator.setText("|");
					}
				}
			}

			return view;
		}

		/**
		 * Same privilege precedence as getView, returning the label text for the HTML flags slot;
		 * senders that are not ContactData get an empty string.
		 */
		private String getPrivileges(Contactable contact) {
			if (contact instanceof ContactData) {
				ContactData theContactData = (ContactData) contact;
				int nPrivileges = theContactData.getPriviliges();
				if ((nPrivileges & 0x1000) != 0) {
					return getString(R.string.staff);
				} else if ((nPrivileges & 0x200000) != 0) {
					return getString(R.string.vip);
				} else if (((nPrivileges & 0x40000) != 0)
						&& (MyAccountController.getInstance().isStaff()
						|| MyAccountController.getInstance().isVip())) {
					return getString(R.string.pest);
				} else {
					return "";
				}
			} else {
				return "";
			}
		}

		/**
		 * Returns the sender's role label in a group chat for the HTML flags slot, using the same
		 * rules as getView; one-to-one chats and unknown groups give an empty string.
		 */
		private String getTags(Contactable contact) {
			if (mChatContactable.isGroup()) {
				// Group chat
				long groupId = mChatContactable.getId();
				if (groupId != 0 && groupId != -1) {
					GroupController groupController = GroupController
							.getInstance();
					GroupData mChatGroup = groupController.getGroup(groupId);
					if (mChatGroup != null) {
						if (mChatGroup.getOwnerId() == contact.getId()) {
							// Owner
							return getString(R.string.owner);
						} else {
							// Silence, mod, admin or ban
							GroupContactsCollection.GroupContact mChatGroupContact = groupController
									.getGroupContact(groupId, -1,
											contact.getId());
							if (mChatGroupContact != null) {
								GroupAdminConstants.GroupAdminStatus adminStatus = mChatGroupContact
										.getAdminStatus();
								if (adminStatus == GroupAdminConstants.GROUP_ACTION_SILENCE_MEMBER) {
									return getString(R.string.silenced);
								} else if (adminStatus == GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER) {
									return getString(R.string.mod);
								} else if (adminStatus == GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER) {
									return getString(R.string.admin);
								} else if (adminStatus == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
									return getString(R.string.ban);
								}
							}
						}
					}else {
						return "";
					}
				} else {
					return "";
				}
			} else {
				// Simple private chat with someone
				return "";
			}

			// Reached when the member has no group entry or a status that matches no label.
			return "";
		}

		/**
		 * Used to set the text colour to that looks right on the different
		 * message types
		 * 
		 * @param message
		 * @return a colour int value
		 */
		private int getMessageTextColor(final MessageData message) {
			// Advert colour takes precedence; a message counts as outgoing when flagged so or sent
			// by this account.
			Contactable contact = message.getSendingContact();

			if (message.isAdvertMessage()) {
				return getResources().getColor(R.color.advertisement_titles);
			} else if (message.isOutgoingMessage()
					|| ((contact != null) && (contact.equals(me)))) {
				return getResources().getColor(R.color.outgoing_titles);
			} else {
				return getResources().getColor(R.color.incoming_titles);
			}
		}

		/**
		 * Returns the background for the message passed in.
		 * 
		 * @param message
		 * @param bSameAsNext
		 *            whether the next message is from the same sender
		 * @param bSameAsPrevious
		 *            whether the previous message is from the same sender
		 */
		private Drawable getMessageBackgroundDrawable(
				final MessageData message, final boolean bSameAsNext,
				final boolean bSameAsPrevious) {
			// Check sender of chat message and set background accordingly
			Drawable backgroundDrawable = null;

			// System messages get no background and adverts a fixed one; others take the outgoing
			// or incoming set, choosing middle, bottom, top or single from the run flags.
			if (message.isSystemMessage()) {
				backgroundDrawable = null;
			} else {
				if (message.isAdvertMessage()) {
					backgroundDrawable = getResources().getDrawable(
							R.drawable.advertisement);
				} else {
					Contactable contact = message.getSendingContact();

					if (message.isOutgoingMessage()
							|| ((contact != null) && (contact.equals(me)))) {
						if (bSameAsPrevious && bSameAsNext) {
							backgroundDrawable = getResources().getDrawable(
									R.drawable.outgoing_middle);
						} else if (bSameAsPrevious) {
							backgroundDrawable = getResources().getDrawable(
									R.drawable.outgoing_bottom);
						} else if (bSameAsNext) {
							backgroundDrawable = getResources().getDrawable(
									R.drawable.outgoing_top);
						} else {
							backgroundDrawable = getResources().getDrawable(
									R.drawable.outgoing);
						}
					} else {
						if (bSameAsPrevious && bSameAsNext) {
							backgroundDrawable = getResources().getDrawable(
									R.drawable.incoming_middle);
						} else if (bSameAsPrevious) {
							backgroundDrawable = getResources().getDrawable(
									R.drawable.incoming_bottom);
						} else if (bSameAsNext) {
							backgroundDrawable = getResources().getDrawable(
									R.drawable.incoming_top);
						} else {
							backgroundDrawable = getResources().getDrawable(
									R.drawable.incoming);
						}
					}
				}
			}
			return backgroundDrawable;
		}

		/**
		 * Finds earliest timestamp held in the adapter, can be used to request
		 * more messages
		 * 
		 * @return earliest timestamp in the list or -1 if not found
		 */
		public long findEarliestTimeStamp() {
			// Scans from the top and returns the timestamp of the first row that is neither a
			// placeholder nor an advert, the topmost real message, which is treated as the
			// earliest.
			int nCount = getCount();

			for (int nIndex = 0; nIndex < nCount; ++nIndex) {
				// Skip history placeholders and adverts
				int nItemTypeCurrent = getItemViewType(nIndex);

				if ((nItemTypeCurrent != 0) && (nItemTypeCurrent != 6)) {
					MessageData firstMessage = getMessage(nIndex);

					long timeStamp = firstMessage.getLocalTimeStamp();

					return timeStamp;
				}
			}

			return -1;
		}

		/**
		 * A historic message fills the lowest unfilled history placeholder, otherwise a new
		 * container is appended; either way its type comes from ChatInternals.getMessageViewType
		 * and the container is returned.
		 */
		public MessageContainer addMessage(final MessageData aMessageData) {
			// Notifications are paused so the add and the type change produce a single refresh.
			setNotifyOnChange(false);

			MessageContainer messageContainer = null;

			// With five placeholders at positions 0 to 4, the first historic message fills
			// position 4, the next 3, and so on, so unfilled placeholders stay at the top where
			// removeAllHistoryPlaceholders looks.
			if (aMessageData.isHistoric() && (mAddedHistoryHolders != 0)) {
				messageContainer = getItem(--mAddedHistoryHolders);
				messageContainer.setMessage(aMessageData);
			} else {
				messageContainer = new MessageContainer(aMessageData);

				add(messageContainer);
			}
			messageContainer.setType(ChatInternals
					.getMessageViewType(aMessageData));

			setNotifyOnChange(true);

			notifyDataSetChanged();

			return messageContainer;
		}

		public void addMessageContainers(
				final List<MessageContainer> aMessageContainers) {
			// A null or empty list changes nothing; otherwise all containers are appended with one
			// notification.
			if ((aMessageContainers != null) && (aMessageContainers.size() != 0)) {
				setNotifyOnChange(false);

				for (MessageContainer container : aMessageContainers) {
					add(container);
				}

				setNotifyOnChange(true);

				notifyDataSetChanged();
			}
		}

		/**
		 * Each placeholder goes to the top and is counted, so addMessage knows how many remain to
		 * fill.
		 */
		public void addHistoryPlaceHolder() {
			MessageContainer thePlaceHolder = new MessageContainer(null);
			thePlaceHolder.setType(0);
			insert(thePlaceHolder, 0);
			mAddedHistoryHolders++;
		}

		/**
		 * Acts only when the advert resource flag is set and the account is not premium: the first
		 * call builds the banner with automatic refresh off, later calls ask it for the next
		 * advert, and a successful load posts UI message 14, which appends an advert row.
		 */
		public void addThirdPartyAdvert() {
			if (getResources().getBoolean(R.bool.uses_third_party_adverts)) {
				MyAccountController controller = MyAccountController
						.getInstance();

				if ((controller != null) && !controller.isPremiumAccount()) {
					if (mAdvert == null) {
						mAdvert = new MobclixMMABannerXLAdView(ChatActivity.this);
						mAdvert.setPadding(0, 3, 0, 0);
						mAdvert.addMobclixAdViewListener(new MobclixAdViewListener() {

							@Override
							public String query() {
								return null;
							}

							@Override
							public void onSuccessfulLoad(final MobclixAdView view) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										postUIMessage(14, null);
									}
								});
							}

							@Override
							public boolean onOpenAllocationLoad(
									final MobclixAdView arg0, final int arg1) {
								return false;
							}

							@Override
							public void onFailedLoad(final MobclixAdView arg0,
									final int arg1) {
								// A failed load hides the banner view.
								mAdvert.setVisibility(View.GONE);
								arg0.setVisibility(View.GONE);
							}

							@Override
							public void onCustomAdTouchThrough(
									final MobclixAdView arg0, final String arg1) {
							}

							@Override
							public void onAdClick(final MobclixAdView arg0) {
								Log.d(TAG, "Advert clicked.");
							}

							@Override
							public String keywords() {
								return null;
							}

						});

						// Disable automatic refreshing
						mAdvert.setRefreshTime(-1);
					} else {
						// Request the next advert
						mAdvert.getNextAd(null);
					}
				}
			}
		}

		/**
		 * Deletes remaining history placeholders. This method should be called
		 * if additional data is not expected or requested.
		 * 
		 */
		private void removeAllHistoryPlaceholders() {
			// Removes placeholder rows from the top up to the first other row, then resets both
			// history counters; the list is notified once, and only when something was removed.
			boolean bModified = false;

			while (getCount() != 0) {
				MessageContainer value = getItem(0);

				if (value.getType() == 0) {
					if (!bModified) {
						setNotifyOnChange(false);
						bModified = true;
					}

					remove(value);
				} else {
					break;
				}
			}

			mAddedHistoryHolders = 0;
			mHistoryMessagesReceived = 0;

			// Don't forget to notify the adapter
			if (bModified) {
				setNotifyOnChange(true);

				notifyDataSetChanged();
			}
		}

		/**
		 * Ends a pull-to-refresh: any count other than five historic messages is taken as the end
		 * of history, disabling the header and showing a toast; then the refresh indicator stops
		 * and unfilled placeholders go, so 3 messages leave 2 placeholders to remove.
		 */
		public void onLastHistoryMessageReceived() {
			if (mHistoryMessagesReceived != NUMBER_OF_HISTORY_MESSAGES) {
				// Fewer messages than requested: no more history available
				((PullToRefreshListView) getListView())
						.disableHeader(true);
				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.end_of_chat_history, Toast.LENGTH_SHORT);
				toast.show();
			}

			((PullToRefreshListView) getListView())
					.onRefreshComplete();
			// Remove all history placeholders.
			removeAllHistoryPlaceholders();
		}

		/**
		 * Transfer progress and content-type changes are not shown on this screen.
		 */
		@Override
		public void bytesTransferredChange(final MessageData message,
				final int bytes) {
		}

		@Override
		public void contentTypeUpdated(final MessageData message,
				final String mimeType) {
		}

		@Override
		public void messageStatusChanged(final MessageData message) {
			// Status 4 and 2 are the final ones for this adapter, where the row shows failed or
			// the time, so the observer is removed then.
			final int newStatus = message.getStatus();

			// No more updates expected once posted or failed
			if (newStatus == 4 || newStatus == 2) {
				MessageController.getInstance().removeMessageObserver(message,
						mMessageListAdapter);
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Searches from the newest row back, updates the first stored copy equal to
					// the message, then redraws.
					int nLast = getCount() - 1;

					// Update the stored copy of the message
					for (int nIndex = nLast; nIndex > -1; nIndex--) {
						MessageContainer container = getMessageContainer(nIndex);
						MessageData stored = container != null ? container
								.getMessage() : null;

						if (message.equals(stored)) {
							stored.setStatus(newStatus);
							break;
						}
					}

					MessageListAdapter.this.notifyDataSetChanged();
				}
			});
		}

		/**
		 * Posts UI message 8, which runs onLastHistoryMessageReceived on the UI thread.
		 */
		@Override
		public void endOfMessageStored() {
			postUIMessage(8, null);
		}

		// ---------------------------------------------------------------------
		// Message listener implementation
		@Override
		public boolean messageReceived(final int aTotalUnreadCount,
				final int aUnreadPerContact, final MessageData message) {

			// Only messages whose sending source equals this chat are taken: historic ones are
			// counted for the history check, each is added through UI message 7, and true reports
			// it handled.
			boolean bHandled = false;
			if (message != null) {
				Contactable likelySource = message.getSendingSource();

				// Only handle the particular ID
				if (mChatContactable.equals(likelySource)) {
					if (message.isHistoric()) {
						++mHistoryMessagesReceived;
					}

					postUIMessage(7, message);

					bHandled = true;
				}
			}

			return bHandled;
		}

		@Override
		public void messagesRead(final int unReadCount, final int numFromGroup,
				final Contactable theClearedSourceGroupId) {
		}

		// ---------------------------------------------------------------------
		// Login listener implementation
		@Override
		public void connectionLost() {
			// Every loss-of-session callback posts 10, which runs setOffline; loginSuccess posts
			// 9, which runs setOnLine.
			postUIMessage(10, null);
		}

		@Override
		public void ghosted() {
			postUIMessage(10, null);
		}

		@Override
		public void loggedOut() {
			postUIMessage(10, null);
		}

		@Override
		public void loginFailed(final String msg) {
			postUIMessage(10, null);
		}

		@Override
		public void loginSuccess() {
			postUIMessage(9, null);
		}

		// ---------------------------------------------------------------------

		// This method is for UI thread use only
		protected void setOnLine() {
			// Re-enables the inputs and restores the chat name as title.
			isOnline = true;

			setImageViewState(mCameraButton, true);
			setImageViewState(mGalleryButton, true);
			setImageViewState(mAudioButton, true);
			mEditor.setClickable(true);
			mEditor.setEnabled(true);

			mEditor.invalidate();

			mTitle.setText(mChatContactable.getDisplayName());

			notifyDataSetChanged();
		}

		// This method is for UI thread use only
		protected void setOffline() {
			isOnline = false;

			setImageViewState(mCameraButton, false);
			setImageViewState(mGalleryButton, false);
			setImageViewState(mAudioButton, false);

			// Pending history placeholders are dropped and the history counters reset when going
			// offline.
			removeAllHistoryPlaceholders();

			mEditor.setEnabled(false);
			mEditor.setClickable(false);

			mTitle.setText(getString(R.string.offline).toUpperCase());
			notifyDataSetChanged();
		}
	}

	/******************************************************************************************************
	 *
	 * Picture data
	 *
	 ******************************************************************************************************/

	private class TakePhotoClickListener implements OnClickListener {

		@Override
		public void onClick(final View v) {
			// Creates a temp file, asks the camera app to write the photo into it through
			// EXTRA_OUTPUT, and remembers it in mPhotoFileStorage for onActivityResult; if no file
			// can be created nothing starts.
			File photoTempFile = createTempFile();

			if (photoTempFile == null) {
				Log.e(TAG, "Failed to create temp image file.");
			} else {
				Uri mPhotoURI = Uri.fromFile(photoTempFile);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoURI);

				startActivityForResult(intent, PHOTO_TAKING_REQUEST_CODE);

				mPhotoFileStorage = photoTempFile;
			}
		}
	}

	/**
	 * Applies list changes posted by postUIMessage and by the worker thread's replies on the UI
	 * thread, dispatching on msg.what; after each message it scrolls to the end if the list was
	 * showing its last row, and IllegalArgument, ClassCast and NullPointer exceptions are logged
	 * rather than rethrown.
	 */
	class UIHandler extends Handler {
		private final String TAG = UIHandler.class.getName();

		@Override
		public void handleMessage(final Message msg) {
			// Check for nulls
			if (msg == null) {
				return;
			}

			// The scroll decision is taken before the change: with 40 rows and mLastVisible 40 the
			// list follows the new row, with mLastVisible 30 the user's position is kept.
			try {
				// Keep scrolling to the bottom only if it was visible
				boolean bDontScroll = mLastVisible != mMessageList.getCount();

				Object argument = msg.obj;

				switch (msg.what) {
				case 8:
					mMessageListAdapter.onLastHistoryMessageReceived();
					break;
				case 14:
					Log.d(TAG, "Advert loaded, adding to chat.");

					MessageContainer aAdvertPlaceHolder = new MessageContainer(
							null);
					aAdvertPlaceHolder.setType(6);
					mMessageListAdapter.add(aAdvertPlaceHolder);
					mMessageListAdapter.notifyDataSetChanged();
					break;
				// A loaded list: the queued please-wait message is cancelled, the dialogue
				// removed, the containers appended and an advert requested.
				case 4:
				case 6:
					this.removeMessages(11);
					mUiHandler.removeActivityDialog(DIALOGUE_ID_PLEASE_WAIT);

					// The loaded message containers
					if (argument instanceof List<?>) {
						@SuppressWarnings("unchecked")
						List<MessageContainer> list = (List<MessageContainer>) argument;
						mMessageListAdapter.addMessageContainers(list);
					}

					mMessageListAdapter.addThirdPartyAdvert();
					break;
				// A thumbnail reply: the result is cached on its container as valid even when
				// null, so getView stops requesting it, and a non-null bitmap is set on the view.
				case 2: {
					WorkerThread.Reply theReply = (WorkerThread.Reply) argument;
					ImageView theMessageView = (ImageView) theReply.mArg1;
					MessageContainer theMessageContainer = (MessageContainer) theReply.mArg2;
					Object theResponseObject = theReply.mArg3;

					theMessageContainer.setExtra(theResponseObject, true);

					if (theResponseObject != null) {
						Bitmap theCachedBitmap = (Bitmap) theResponseObject;
						theMessageView.setImageBitmap(theCachedBitmap);
					}
				}
					break;
				case 7: // Message sent or received
					// The advert check runs before the message is added, and historic messages do
					// not advance the counter.
					if (mMessagesSinceLastAd >= ADS_PER_MESSAGE) {
						mMessageListAdapter.addThirdPartyAdvert();
						mMessagesSinceLastAd = 0;
					}
					if (argument instanceof MessageData) {
						MessageData message = (MessageData) argument;
						mMessageListAdapter.addMessage(message);

						if (!message.isHistoric()) {
							++mMessagesSinceLastAd;
						}
					}
					break;
				case 9:
					mMessageListAdapter.setOnLine();
					break;
				case 10:
					mMessageListAdapter.setOffline();
					break;
				case 11:
					showDialog(DIALOGUE_ID_PLEASE_WAIT);
					break;
				// Resampled image bytes: the file in mPhotoFileStorage is deleted first, then
				// non-empty bytes are sent as image/jpeg and added with the adapter observing
				// their status, otherwise a toast reports failure.
				case 13: {
					// The resampled image is ready to be sent
					deleteFile(mPhotoFileStorage);
					byte[] imageData = (byte[]) argument;
					if ((imageData != null) && (imageData.length > 0)) {
						MessageController msgController = MessageController
								.getInstance();

						MessageData outboundMsg = msgController.sendImage(imageData, "image/jpeg", mChatContactable);
						msgController.addMessageObserver(outboundMsg, mMessageListAdapter);

						mMessageListAdapter.addMessage(outboundMsg);
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.image_reformatting_failed,
								Toast.LENGTH_SHORT).show();
					}
				}
					break;
				}

				if (!bDontScroll) {
					mMessageList.setSelection(mMessageList.getCount());
				}

			} catch (IllegalArgumentException e) {
				Log.e(TAG, "handleMessage", e);
			} catch (ClassCastException e) {
				Log.e(TAG, "handleMessage", e);
			} catch (NullPointerException e) {
				Log.e(TAG, "handleMessage", e);
			}
		}

	}

}
