/*
 * Shows login progress while the account controller connects, keeping the screen dimly on with a
 * wake lock while the dialog is started. build creates the dialog and sets the activity it posts
 * UI updates to. onStart subscribes to status and login events and pushes the current state at
 * once. onStop unsubscribes, runs the optional callback and releases the lock. Every login outcome
 * dismisses the dialog, and dismissing stops it. The button signs out.
 */
package com.norverex.android.gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;

import com.norverex.android.R;
import com.norverex.android.util.Generic;
import com.norverex.core.Log;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.controller.MyLoginListener;
import com.norverex.core.controller.MyOnlineStatusListener;

import junit.framework.Assert;

public class ConnectionProgressDialog extends ProgressDialog implements MyOnlineStatusListener, MyLoginListener {
    
    private final String TAG = ConnectionProgressDialog.class.getSimpleName();
    
    private Activity mActivity;
    
    /**
     * Not reference counted, so the one release in onStop frees it however often onStart acquired
     * it.
     */
    private final PowerManager.WakeLock mWakeLock;
    /**
     * Optional hook run at the end of onStop, after the listeners are removed.
     */
    private Runnable mOnStopCallack;

    /**
     * Constructor
     * 
     * @param aContext must be an <code>Activity</code>.
     */
    protected ConnectionProgressDialog(final Context aContext) {
        super(aContext);
        Assert.assertTrue(aContext instanceof Activity);
        
        PowerManager powerManager = (PowerManager) aContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        mWakeLock.setReferenceCounted(false);
    }

    /**
     * A dialog built here starts with the connecting text as title and message. The back key
     * cannot cancel it, so the button is the only way out.
     */
    public static ConnectionProgressDialog build(final Activity aActivity) {
        final ConnectionProgressDialog dlg = new ConnectionProgressDialog(aActivity);
        dlg.mActivity = aActivity;
        dlg.setTitle(R.string.connection_state_connecting);
        dlg.setMessage(aActivity.getString(R.string.connection_state_connecting));
        dlg.setButton(aActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The sign-out also reaches this dialog's loggedOut listener, which dismisses too.
                // A second dismiss does nothing.
                MyAccountController.getInstance().signOut();
                dialog.dismiss();
            }
        });

        dlg.setCancelable(false);	// cancel button on screen is not necessary in this context - SIGN OUT should be done
        // The percentage is shown in the title rather than as a bar.
        dlg.setIndeterminate(false);

        return dlg;
    }

    public void setOnStopCallback(final Runnable aCallback) {
        mOnStopCallack = aCallback;
    }

    @Override
    public void onStart() {
        // Acquired before anything can dismiss the dialog. A dismiss during this method still
        // reaches onStop, which releases the lock.
        mWakeLock.acquire();
        super.onStart();

        final MyAccountController account = MyAccountController.getInstance();

        if (account != null) {
            account.addOnlineStatusListener(this);
            account.addLoginListener(this);
            // Shows the current state right away with 0 as progress instead of waiting for the
            // next change.
            myLoginProgressChanged(account.getConnectionStatus(), 0);

            // 5: handshake finished (logged in)
            if (account.getConnectionStatus() == 5) {
                Log.w(TAG, "somthing wrong - handshake already finished");
                dismiss();
            }
        }
        else {
            dismiss();
        }
    }

    @Override
    public void onStop() {
        final MyAccountController account = MyAccountController.getInstance();

        if (account != null) {
            account.removeOnlineStatusListener(this);
            account.removeLoginListener(this);
        }
        
        super.onStop();
        
        if (mOnStopCallack != null) {
            mOnStopCallack.run();
        }
        mWakeLock.release();
    }

    @Override
    public void myLoginProgressChanged(final int state, final int progress) {
        Log.v(TAG, "myLoginProgressChanged: " + String.valueOf(state) + ", progress: " + progress);
        Runnable uiUpdate = new Runnable() {
            @Override
            public void run() {
                if (!mActivity.isFinishing() && isShowing()) {
                    try {
                        setTitle(getContext().getString(R.string.connection_state_connecting) + " (" + progress + "%)");
                        final int resStr = Generic.connectionStatusToStrId(state);
                        setMessage(getContext().getString(resStr));
                        Log.v(TAG, "online:" + state + ", status:" + mActivity.getString(resStr));
                    }
                    catch (Exception e) {
                        Log.w(TAG, e.toString());
                    }
                }
            }
        };
        mActivity.runOnUiThread(uiUpdate);
    }
    
    @Override
    public void myOnlineStatusChanged(OnlineConstants.OnlineStatus aStatus) {}

    @Override
    public void loginSuccess() {
        Log.d(TAG, "loginSuccess - this:" + this);
        dismiss();
    }

    @Override
    public void loggedOut() {
        Log.d(TAG, "loggedOut");
        dismiss();
    }

    @Override
    public void loginFailed(String reason) {
        Log.d(TAG, "loginFailed:" + reason);
        dismiss();
    }

    @Override
    public void ghosted() {
        Log.d(TAG, "ghosted");
        dismiss();
    }

    @Override
    public void connectionLost() {
        Log.d(TAG, "connectionLost");
        dismiss();
    }
}
