/*
 * Binds one Activity to the session state and redirects it to the main, sign-in or login screen
 * when that state does not suit it. The host activity must forward its start, resume, pause and
 * stop to the onParent* methods. Those methods register and remove the ghosted-session receiver,
 * the login listener and the group listener, and they track the lifecycle state in
 * mActivityStatus. Listener callbacks and dialog requests are posted as messages, so toasts,
 * dialogs and redirects run in handleMessage on this handler's looper. After a pause finds the
 * activity finishing, only the visibility check is still processed.
 */
package com.norverex.android.gui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.common.SignInData;
import com.norverex.android.gui.activity.SignInActivity;
import com.norverex.android.gui.activity.LoginActivity;
import com.norverex.android.gui.activity.MainActivity;
import com.norverex.android.gui.activity.NorverexActivityInterface;
import com.norverex.android.gui.factory.DialogFactory;
import com.norverex.android.service.NorverexService;
import com.norverex.android.storage.NorverexSettings;
import com.norverex.core.Log;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.controller.GroupController;
import com.norverex.core.controller.GroupListener;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.controller.MyLoginListener;
import com.norverex.core.model.group.GroupData;

public class BaseUiHandler extends Handler implements MyLoginListener {

	private static final String TAG = BaseUiHandler.class.getSimpleName();

	/**
	 * Message ids handled in handleMessage. Subclasses can add their own ids from
	 * MSG_WHAT_START_ID_FOR_SUBCLASS upward, above every id used here. The switch ignores any id
	 * it does not match.
	 */
	private static final int MSG_WHAT_SHOW_TOAST_MESSAGE = 105;
	private static final int MSG_WHAT_ON_SESSION_CONNECTED = 500;
	private static final int MSG_WHAT_ON_SESSION_DISCONNECTED = 501;
	private static final int MSG_WHAT_SHOW_DIALOG = 200;
	private static final int MSG_WHAT_CHECK_APP_VISIBILITY = 600;
	private static final int MSG_WHAT_ON_PROTECTED_GROUP_JOIN = 1001;
	protected static final int MSG_WHAT_START_ID_FOR_SUBCLASS = 10000;

	/**
	 * Lifecycle states. They are used only to log a warning when the onParent* calls arrive out of
	 * the expected create, start, resume, pause, stop order.
	 */
	private static final int _CREATE = 0;
	private static final int _STARTED = 1;
	private static final int _RESUMED = 2;
	private static final int _PAUSED = 3;
	private static final int _STOPPED = 4;

	private final Activity mActivity;

	private final NorverexSettings mSettings;
    
	/**
	 * Connection progress dialog opened by processSignInRequest. A new sign-in replaces it, and
	 * onParentStop dismisses it.
	 */
	private ProgressDialog mPdlg;
	/**
	 * The single custom dialog being tracked. Showing another one dismisses it first.
	 */
	private Dialog mShowingDialogue;
	/**
	 * Copied from isFinishing at each onParentPause and false until the first pause. While true,
	 * sign-in requests and every message except the visibility check are skipped.
	 */
	private boolean mIsFinishing;

	private int mActivityStatus = _CREATE;

	/**
	 * Registered only between resume and pause, and never for an ActivityGroup. Only a
	 * protected-group join reacts, by posting the group id.
	 */
	private final GroupListener mGroupListener = new GroupListener() {

		@Override
		public void groupReceived(final GroupData group) {
		}

		@Override
		public void groupRemoved(final GroupData group) {
		}

		@Override
		public void groupSubscribeFailed(final String aGroupId, final int aErrorCode) {
		}

		@Override
		public void groupUpdated(final GroupData aGroup) {
		}

		@Override
		public void allGroupsRemoved() {
		}

		@Override
		public void protectedGroupJoined(String aGroupId) {
			// The join dialog is built later in handleMessage, on the handler's looper, not inside
			// this callback.
			obtainMessage(MSG_WHAT_ON_PROTECTED_GROUP_JOIN, aGroupId).sendToTarget();
		}

	};

	/**
	 * Registered in onParentStart and unregistered in onParentStop, so a ghosted session redirects
	 * only a started activity.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// A tab and its group both hear it; the first finishes the group, so the other opens no
			// second login screen.
			if ("com.norverex.android.service.intent.action.SESSION_GHOSTED".equals(action) && !mActivity.isFinishing()) {
				// The second argument takes the same place as preventAutoSignIn in
				// switchToDefaultOfflineActivity.
				LoginActivity.start(mActivity, true);
				mActivity.finish();
			}
		}

	};

	/**
	 * Checks the status at once, so an activity opened in a state it does not allow is redirected
	 * before it starts. The application object must be a NorverexApplication, or the cast throws.
	 */
	public BaseUiHandler(final Activity aActivity) {
		mActivity = aActivity;

		mSettings = ((NorverexApplication) mActivity.getApplication()).getSettings();

		// check initial status
		checkActivityAccessibility(NorverexService.getOnlineStatus(), false);
	}

	/**
	 * Clears the reference even when the dialog was already closed, so a later call does nothing.
	 */
	public void dismissCustomDialogue() {
		if (mShowingDialogue != null) {
			if (mShowingDialogue.isShowing()) {
				mShowingDialogue.dismiss();
			}
			mShowingDialogue = null;
		}
	}

	/**
	 * An IllegalArgumentException from removeDialog is logged and not rethrown.
	 */
	public void removeActivityDialog(int aDialogId) {
		try {
			mActivity.removeDialog(aDialogId);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "removeActivityDialog", e);
		}
	}

	/**
	 * Dismisses the current dialog now and shows the new one later from handleMessage.
	 * handleMessage dismisses again in case another dialog was shown in between.
	 */
	public void showCustomDialogue(Dialog aDialogue) {
		Log.d(TAG, "showCustomDialog:" + aDialogue);

		dismissCustomDialogue();

		obtainMessage(MSG_WHAT_SHOW_DIALOG, aDialogue).sendToTarget();
	}

	/**
	 * Connecting never redirects. Offline redirects unless flag 2 is set or saved sign-in data is
	 * marked for reconnect. Any other status redirects unless flag 4 is set. For example, flags 6
	 * allow both states. Activities that do not implement NorverexActivityInterface are never
	 * redirected.
	 */
	private void checkActivityAccessibility(final OnlineConstants.OnlineStatus os, final boolean preventAutoSignIn) {
		Log.v(TAG, "checkActivityAccessibility - os:" + os + ", preventAutoSignIn:" + preventAutoSignIn);

		if (mActivity instanceof NorverexActivityInterface) {
			final int accessFlags = ((NorverexActivityInterface) mActivity).getNorverexActivityAccessFlags();

			// do nothing if it is connecting status
			if (!OnlineConstants.STATUS_CONNECTING.equals(os)) {
				if (OnlineConstants.STATUS_OFFLINE.equals(os)) {
					// flag 2: activity is accessible while offline
					if ((accessFlags & 2) <= 0) {
						final SignInData sid = mSettings.getAutoSignInData();
						if (sid == null || !sid.isReconnect) {
							switchToDefaultOfflineActivity(preventAutoSignIn);
						}
					}
				}
				else {
					// flag 4: activity is accessible while online
					if ((accessFlags & 4) <= 0) {
						switchToDefaultOnlineActivity();
					}
				}
			}
		}
	}

	/**
	 * Does nothing when this activity already is MainActivity, so a main screen never restarts
	 * itself.
	 */
	private void switchToDefaultOnlineActivity() {
		Log.d(TAG, "switchToDefaultOnlineActivity");

		if (!(mActivity instanceof MainActivity)) {
			mActivity.startActivity(new Intent(mActivity, MainActivity.class));
			mActivity.finish();
		}
	}

	/**
	 * With no saved "username" and in-client registration allowed, this goes to SignInActivity;
	 * otherwise it goes to LoginActivity. Each branch skips the switch when this activity already
	 * is the target, which avoids relaunching the same screen.
	 */
	private void switchToDefaultOfflineActivity(final boolean preventAutoSignIn) {
		Log.d(TAG, "switchToDefaultOfflineActivity - preventAutoSignIn:" + preventAutoSignIn);
		final boolean allowInClientRegistration = mActivity.getResources().getBoolean(R.bool.allow_in_client_registration);

		if (mSettings.getString("username", null) == null && allowInClientRegistration) {
			if (!(mActivity instanceof SignInActivity)) {
				final Intent intent = new Intent(mActivity, SignInActivity.class);
				mActivity.startActivity(intent);
				mActivity.finish();
			}
		} else {
			if (!(mActivity instanceof LoginActivity)) {
				LoginActivity.start(mActivity, preventAutoSignIn);
				mActivity.finish();
			}
		}
	}

	/**
	 * Passes true, so if the status has meanwhile turned offline, the login screen does not sign
	 * in again automatically.
	 */
	protected void onSessionConnected() {
		Log.d(TAG, "onSessionConnected - this:" + mActivity);

		checkActivityAccessibility(NorverexService.getOnlineStatus(), true);
	}

	/**
	 * Only logs. Redirecting after a ghosted session is done by mReceiver.
	 */
	protected void onSessionDisconnected() {
		Log.w(TAG, "onSessionDisconnected - this:" + mActivity);
	}

	public void signIn(final SignInData signInData) {
		Log.v(TAG, "doSignInRequest - signInData:" + signInData);

		processSignInRequest(signInData);
	}

	/**
	 * Passes STATUS_OFFLINE instead of reading the service status, so the offline redirect happens
	 * at once.
	 */
	public void signOut(final boolean saveSession) {
		Log.d(TAG, "signOut - saveSession: " + saveSession);
		NorverexService.signOut(mActivity);
		checkActivityAccessibility(OnlineConstants.STATUS_OFFLINE, true);	// prevent auto sign in
	}

	/**
	 * Acts only while offline and with non-null data. Any open progress dialog is closed first, so
	 * at most one exists. A new one is shown only when NorverexService.signIn returns true.
	 */
	private void processSignInRequest(final SignInData signInData) {
		final OnlineConstants.OnlineStatus onlineStatus = NorverexService.getOnlineStatus();

		Log.d(TAG, "processSignInRequest - " + signInData);

		if (OnlineConstants.STATUS_OFFLINE.equals(onlineStatus)) {
			if (signInData != null) {
				if (!mIsFinishing) {
					if (mPdlg != null && mPdlg.isShowing()) {
						mPdlg.dismiss();
					}
					if (NorverexService.signIn(mActivity, signInData)) {
						mPdlg = ConnectionProgressDialog.build(mActivity);
						mPdlg.show();
					}
				}
				else {
					Log.w(TAG, "cannot show the progress dialog on top of the stopped activity - " + mActivity);
				}
			}
		} else {
			Log.w(TAG, "unable to request signin from non-offline status - current:" + onlineStatus);
		}
	}

	/**
	 * Must be paired with onParentStop, which unregisters mReceiver. Unregistering a receiver that
	 * was never registered throws IllegalArgumentException.
	 */
	public void onParentStart() {
		Log.v(TAG, "onParentStart - " + mActivity);

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.norverex.android.service.intent.action.SESSION_GHOSTED");
		mActivity.registerReceiver(mReceiver, intentFilter);

		// add listeners
		MyAccountController.getInstance().addLoginListener(this);

		if (mActivityStatus != _CREATE && mActivityStatus != _STOPPED) {
			Log.w(TAG, "onParentStart- check the previous status, " + mActivity);
		}
		mActivityStatus = _STARTED;
	}

	public void onParentStop() {
		Log.v(TAG, "onParentStop - " + mActivity);

		// mPdlg is nulled only when it was showing. A dismissed one stays referenced until the
		// next sign-in replaces it.
		if (mPdlg != null && mPdlg.isShowing()) {
			mPdlg.dismiss();
			mPdlg = null;
		}
		dismissCustomDialogue();

		// remove listeners
		MyAccountController.getInstance().removeLoginListener(this);

		//unregister broadcast receiver
		mActivity.unregisterReceiver(mReceiver);

		if (mActivityStatus != _STARTED && mActivityStatus != _PAUSED) {
			Log.w(TAG, "onParentStop- check the previous status, " + mActivity);
		}
		mActivityStatus = _STOPPED;
	}

	/**
	 * Marks the application visible at once. The pause side resets visibility only after a delay.
	 */
	public void onParentResume() {
		Log.v(TAG, "onParentResume - " + mActivity);

		// call immediately
		checkActivityAccessibility(NorverexService.getOnlineStatus(), false);

		// mark the application as visible
		NorverexApplication.setVisibility(true);

		// add listeners; a tab host leaves the group join prompt to its tab, which is resumed too
		if (!(mActivity instanceof ActivityGroup)) {
			GroupController.getInstance().addGroupListener(mGroupListener);
		}

		if (mActivityStatus != _STARTED && mActivityStatus != _PAUSED) {
			Log.w(TAG, "onParentResume - check the previous status, " + mActivity);
		}
		mActivityStatus = _RESUMED;
	}

	/**
	 * Saves isFinishing for handleMessage. It then schedules MSG_WHAT_CHECK_APP_VISIBILITY, which
	 * 5000 ms later sets visibility from hasVisibleChild.
	 */
	public void onParentPause() {
		Log.v(TAG, "onParentPause - " + mActivity);

		mIsFinishing = mActivity.isFinishing();

		// remove listeners
		GroupController.getInstance().removeGroupListener(mGroupListener);

		// check the visibility again after a delay
		sendEmptyMessageDelayed(MSG_WHAT_CHECK_APP_VISIBILITY, 5000);


		if (mActivityStatus != _RESUMED) {
			Log.w(TAG, "onParentPause - check the previous status, " + mActivity);
		}
		mActivityStatus = _PAUSED;
	}

	public void finishActivity() {
		mActivity.finish();
	}

	@Override
	public void handleMessage(Message msg) {
		Log.v(TAG, "handleMessage - " + msg);
		// This check concerns the whole application, so it runs even when this activity is
		// finishing.
		if (msg.what == MSG_WHAT_CHECK_APP_VISIBILITY) {
			NorverexApplication.setVisibility(NorverexApplication.getInstance(mActivity).hasVisibleChild());
		}
		else if (mIsFinishing) {		// do nothing if the activity is finishing
			Log.w(TAG, "Activity is finishing or already destroyed");
		}
		else {
			switch (msg.what) {

			case MSG_WHAT_SHOW_TOAST_MESSAGE:
				Log.v(TAG, "SHOW_TOAST_MESSAGE fired");
				// Uses the application context, so the toast does not hold this activity.
				Toast.makeText(mActivity.getApplication(), (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;

			case MSG_WHAT_ON_SESSION_CONNECTED:
				onSessionConnected();
				break;

			case MSG_WHAT_ON_SESSION_DISCONNECTED:
				onSessionDisconnected();
				break;

			case MSG_WHAT_SHOW_DIALOG:
				if (msg.obj instanceof Dialog) {
					final Dialog d = (Dialog) msg.obj;
					dismissCustomDialogue();
					d.show();
					mShowingDialogue = d;
				}
				break;

			case MSG_WHAT_ON_PROTECTED_GROUP_JOIN:
				if (msg.obj instanceof String) {
					final Dialog d = DialogFactory.createJoinGroupDialog(mActivity, true, true, (String) msg.obj);
					showCustomDialogue(d);
				}
				break;

			}
		}
	}

	/**
	 * Posts the text so the toast is shown from handleMessage on the handler's looper.
	 */
	public void showToast(String text) {
		sendMessage(obtainMessage(MSG_WHAT_SHOW_TOAST_MESSAGE, text));
	}

	/**
	 * Login callbacks become messages. ghosted and loggedOut both map to
	 * MSG_WHAT_ON_SESSION_DISCONNECTED.
	 */
	@Override
	public void loginSuccess() {
		sendEmptyMessage(MSG_WHAT_ON_SESSION_CONNECTED);
	}

	@Override
	public void ghosted() {
		sendEmptyMessage(MSG_WHAT_ON_SESSION_DISCONNECTED);
	}

	@Override
	public void loggedOut() {
		sendEmptyMessage(MSG_WHAT_ON_SESSION_DISCONNECTED);
	}

	/**
	 * The service may not be created yet when a fast refusal arrives, so its error notification can
	 * miss it; the screen shows the reason as well.
	 */
	@Override
	public void loginFailed(String reason) {
		showToast(reason);
	}

	/**
	 * Ignored here. ConnectionProgressDialog closes itself on a lost connection.
	 */
	@Override
	public void connectionLost() {}

}
