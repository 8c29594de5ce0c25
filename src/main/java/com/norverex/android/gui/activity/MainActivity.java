package com.norverex.android.gui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.norverex.android.R;
import com.norverex.android.gui.BaseUiHandler;
import com.norverex.core.controller.MessageController;

/**
 * Launcher and home screen once online: the Contacts and Groups tabs. Its BaseUiHandler sends the
 * user to sign in while offline.
 */
public class MainActivity extends TabActivityBase {

	private static final int TAB_INDEX_CONTACTS = 0;
	private static final int TAB_INDEX_GROUPS = 1;

	private BaseUiHandler mUiHandler;

	/**
	 * With aShowUnread the tab holding unread messages is selected: contacts when private
	 * messages are unread, otherwise groups when group messages are. Else the saved tab is kept.
	 */
	public static Intent getStartIntent(final Context aContext, final boolean aShowUnread) {
		final Intent intent = new Intent(aContext, MainActivity.class);
		if (aShowUnread) {
			final MessageController messageController = MessageController.getInstance();
			if (messageController.getTotalPrivateUnreadMessages() > 0) {
				intent.putExtra(INTENT_EXTRA_DEFAULT_TAB_INDEX, TAB_INDEX_CONTACTS);
			} else if (messageController.getTotalGroupUnreadMessages() > 0) {
				intent.putExtra(INTENT_EXTRA_DEFAULT_TAB_INDEX, TAB_INDEX_GROUPS);
			}
		}
		return intent;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUiHandler = new BaseUiHandler(this);

		// The handler may already have moved an offline user on; the tabs are then not needed.
		if (!isFinishing()) {
			addNewTab(ContactsActivity.class.getCanonicalName(), R.drawable.tab_contacts, getString(R.string.contacts));
			addNewTab(GroupsActivity.class.getCanonicalName(), R.drawable.tab_groups, getString(R.string.groups));
		}

		// Since API 33 notifications show only once the user allows them.
		if (Build.VERSION.SDK_INT >= 33) {
			requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		mUiHandler.onParentStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		mUiHandler.onParentStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mUiHandler.onParentResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mUiHandler.onParentPause();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(Menu.NONE, R.id.menu_profile, Menu.NONE, R.string.profile);
		menu.add(Menu.NONE, R.id.menu_exit_id, Menu.NONE, R.string.sign_out);
		return true;
	}

	/**
	 * The tabs pass the items they do not handle on to this activity, so the profile and sign-out
	 * items work from their menus too.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_profile) {
			// Its profile tab shows our own contact data, as the last SUB PROFILE left it.
			startActivity(new Intent(this, UserProfileActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.menu_exit_id) {
			mUiHandler.signOut(false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
