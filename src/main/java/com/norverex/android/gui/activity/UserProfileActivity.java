/*
 * Shows a user's profile as a tabbed screen: onCreate runs the base setup and then createTabs,
 * which adds a profile tab and, unless the is_enterprise_client boolean resource is true, a
 * monetisation tab.
 */
package com.norverex.android.gui.activity;

import android.os.Bundle;

import com.norverex.android.R;
import com.norverex.core.Log;

public class UserProfileActivity extends TabActivityBase{

    private static final String TAG = UserProfileActivity.class.getSimpleName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        createTabs();
    }
    
	protected void createTabs() {
		// Any Throwable from building the tabs is only logged, so the screen still opens with
		// whatever tabs were added before the failure.
		try{
			addNewTab(ContactProfileActivity.class.getCanonicalName(), -1, getString(R.string.profile));

			if(!getResources().getBoolean(R.bool.is_enterprise_client)){
				addNewTab(AccountMonetisationActivity.class.getCanonicalName(), -1, getString(R.string.monetisation_account));
			}

		}catch (Throwable e) {
			Log.e(TAG, "createTabs", e);
		}
	}
}
