/*
 * Entry screen for signing in. It prepares the service environment, then sends an already
 * connected user straight to MainActivity and finishes. Otherwise it builds three tabs: login,
 * registration and help. When the launching intent carries AUTO_SIGNIN, the login tab is given the
 * intent's extras. The static onMenuSelected is shared with CreateAccountActivity and handles the
 * exit item.
 */
package com.norverex.android.gui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.norverex.android.R;
import com.norverex.android.service.NorverexService;
import com.norverex.core.Log;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.controller.MyAccountController;

public class SignInActivity extends TabActivityBase {
	private static final String TAG = SignInActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		NorverexService.Environment.initialise(getApplicationContext());
		
		Log.d( TAG, "onCreate" );
		
		boolean isOnline = false;
		
		final MyAccountController account = MyAccountController.getInstance();
		final OnlineConstants.OnlineStatus currentOnlineStatus = account != null ? account.getOnlineStatus() : null;
		
		// A missing controller gives a null status, which counts as offline, as do CONNECTING and
		// OFFLINE; any other status skips the tabs.
		if (currentOnlineStatus != null && !currentOnlineStatus.equals(OnlineConstants.STATUS_CONNECTING) && !currentOnlineStatus.equals(OnlineConstants.STATUS_OFFLINE)) {
			isOnline = true;
		}
						
		if (!isOnline) {
			setContentView(R.layout.signin_tabs_layout);
			createTabs();
		} else {
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(i);
			finish();
		}
	}
	
	protected void createTabs() {
		try {
			final Bundle extras = getIntent().getExtras();
			
			// Only with AUTO_SIGNIN are all the launch extras copied into the login tab's intent.
			if (extras != null && extras.containsKey("AUTO_SIGNIN")) {
				final String forceClassCanonicalName = LoginActivity.class.getCanonicalName();
				
				final ComponentName loginClassName = new ComponentName(getPackageName(),  forceClassCanonicalName);
				
				final Intent intent = new Intent().setComponent( loginClassName );
				intent.putExtras(extras);
				intent.setComponent(loginClassName);
				
				addNewTab( forceClassCanonicalName, intent, -1, getString( R.string.login ) );
			} else {
				addNewTab( LoginActivity.class.getCanonicalName(), -1, getString( R.string.login ) );
			}
			
			addNewTab( CreateAccountActivity.class.getCanonicalName(), -1, getString( R.string.register ) );
			addNewTab( HelpActivity.class.getCanonicalName(), -1, getString( R.string.help ) );
			
		} catch (Throwable e) {
			Log.e( TAG, "createTabs: ", e );
		}
	}
	
	public static boolean onMenuSelected( final Activity aSender, final MenuItem aMenuItem )
	{
		// Signs out through the service and finishes only the activity that sent the menu event.
		if ( aMenuItem.getItemId() == R.id.menu_exit_id)
		{			
			NorverexService.signOut(aSender);
			
			// Only the sender is finished, after signing out.
			aSender.finish();
			return true;
		}
		return false;
	}
}
