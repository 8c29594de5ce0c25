package com.norverex.android.gui.activity;

import android.app.Activity;
import android.app.Dialog;

import com.norverex.core.Log;

/**
 * Base activity that keeps track of a custom dialogue so it can be dismissed
 * when the activity stops.
 */
public class ChildActivityBase extends Activity
{
    /**
     * Reference to the one custom dialogue shown through showCustomDialogue; null when none is
     * tracked. Managed dialogues from showDialog are not tracked here.
     */
    private static final String TAG = ChildActivityBase.class.getName();
    
    private Dialog mShowingDialogue = null;
    
    public void dismissCustomDialogue()
    {
        if (null != mShowingDialogue)
        {
            if (mShowingDialogue.isShowing())
                mShowingDialogue.dismiss();
            // The reference is dropped even if the dialogue was already closed, so the activity
            // stops holding it either way.
            mShowingDialogue = null;
        }
    }
    
    /**
     * Removes a managed dialogue, ignoring dialogues that were never shown.
     */
    public void removeActivityDialog(int aDialogId)
    {
        try
        {
            super.removeDialog(aDialogId);
        }
        catch (IllegalArgumentException e)
        {
            // The exception is only logged, so callers need not track whether the dialogue exists.
            Log.e(TAG, "removeActivityDialog", e);
        }
    }
    
    /**
     * Custom dialogue handling to prevent activity window leaks. Remember that
     * this is basically handled seperately to the normal handled dialogues.
     * 
     * @see Dialog
     */
    public void showCustomDialogue(Dialog aDialogue)
    {
        // If a dialogue is already in use dismiss it.
        dismissCustomDialogue();
        
        if (null != aDialogue)
        {
            // A null argument only dismisses the current dialogue and leaves nothing tracked.
            aDialogue.show();
            mShowingDialogue = aDialogue;
        }
    }
    
    /**
     * Dismisses any custom dialogue that is still showing.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Dismissing on stop keeps a showing dialogue from outliving the activity's window.
        dismissCustomDialogue();
    }
}
