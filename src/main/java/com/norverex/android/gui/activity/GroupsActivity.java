package com.norverex.android.gui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.gui.ListImage;
import com.norverex.android.gui.util.ActivityAvatarUpdater;
import com.norverex.android.gui.util.GuiUtility;
import com.norverex.android.notification.Notifier;
import com.norverex.core.controller.GroupController;
import com.norverex.core.controller.GroupListener;
import com.norverex.core.controller.MessageController;
import com.norverex.core.controller.MessageListener;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.group.GroupData;
import com.norverex.core.model.message.MessageData;
import com.norverex.core.util.IDUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * The user's groups, kept sorted by display name. The list is refreshed from group and message
 * events while the activity is resumed.
 */
public class GroupsActivity extends ListActivityBase {
    private static final String TAG = GroupsActivity.class.getSimpleName();

    protected ArrayAdapter<GroupData> mGroupListAdapter;

    /**
     * Uses String.compareTo, so the order is case-sensitive.
     */
    private final Comparator<GroupData> mGroupListComparator = new Comparator<GroupData>() {
        public int compare(GroupData group1, GroupData group2) {
            return group1.getDisplayName().compareTo(group2.getDisplayName());
        }
    };

    protected ActivityAvatarUpdater mAvatarUpdater;


    private MessagesListener mMessagesListener = null;


    @Override
    public boolean onSearchRequested() {
        // When the resource flag enables group search, the search key opens group discovery
        // instead of the default search.
        boolean isConsumed = false;
        boolean enableGroupSearch = getResources().getBoolean(R.bool.enable_group_search);
        if (enableGroupSearch) {
            startGroupDiscoveryActivity();
            isConsumed = true;
        } else {
            isConsumed = super.onSearchRequested();
        }
        return isConsumed;
    }


    @Override
    public int getNorverexActivityAccessFlags() {
        return 4;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_layout);
        GroupsListViewListener listViewListenerListener = new GroupsListViewListener();

        final ListView listView = getListView();
        listView.setOnItemClickListener(listViewListenerListener);
        listView.setOnCreateContextMenuListener(listViewListenerListener);
    }

    @Override
    protected void onResume() {
        onResume(true);

        // getView reads mAvatarUpdater when it draws rows.
        mAvatarUpdater =
            new ActivityAvatarUpdater(this, new GroupsActivityViewSetter());
    }

    /**
     * With standardSetup false the list starts empty and no group or message listeners are
     * registered.
     */
    protected void onResume(boolean standardSetup) {
        super.onResume();

        GroupController groupController = GroupController.getInstance();
        GroupData[] groupList = null;
        if (standardSetup) {
            // A missing controller or list falls back to an empty array.
            if (groupController != null) {
                groupList = groupController.getAllGroups();
            }
        }
        if (groupList == null) {
            groupList = new GroupData[0];
        }

        // A new adapter is built on every resume. onPause empties it and drops it.
        mGroupListAdapter = new GroupListAdapter(this, groupList);


        // Notification is off while sorting. setListAdapter then draws the sorted list once.
        mGroupListAdapter.setNotifyOnChange(false);
        mGroupListAdapter.sort(mGroupListComparator);


        setListAdapter(mGroupListAdapter);


        // Both listeners registered here are removed in onPause, so they are active only while
        // resumed.
        if (standardSetup) {
            groupController.addGroupListener((GroupListener) mGroupListAdapter);

            // Listen for group messages!
            mMessagesListener = new MessagesListener();
            mMessagesListener.start();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unlisten from group add/remove events!
        GroupController.getInstance().removeGroupListener((GroupListener) mGroupListAdapter);

        // Stop listening for group messages.
        if (mMessagesListener != null) {
            mMessagesListener.stop();
            mMessagesListener = null;
        }

        // The list is detached before the adapter is emptied and dropped.
        setListAdapter(null);
        if (mGroupListAdapter != null) {
            mGroupListAdapter.clear();
            mGroupListAdapter = null;
        }

        // Get rid of the avatar updater!
        mAvatarUpdater.cleanUp();

    }


    /**
     * Finds the group under a context-menu item. Returns null after logging when the item has no
     * adapter menu info, as with options-menu items, or when the adapter is not a
     * GroupListAdapter.
     */
    private GroupData getContextItemSelectedData(MenuItem item) {
        GroupData result = null;
        try {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            result = ((GroupListAdapter)getListAdapter()).getItem(menuInfo.position);
        } catch (NullPointerException e) {
            Log.w(TAG, "getContextItemSelectedData", e);
        } catch (ClassCastException e) {
            Log.w(TAG, "getContextItemSelectedData", e);
        }
        return result;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it opens, so the discovery item's visibility always
        // follows the resource flag.
        menu.clear();

        final MenuInflater menuInflater = getMenuInflater();
        boolean success;
        if(menuInflater == null) {
            success = false;
        } else {
            menuInflater.inflate(R.menu.menu_groups, menu);
            // the tab host (MainActivity) adds its own items after the tab's
            super.onCreateOptionsMenu(menu);
            success = true;

            // We disable this option item depending on the current `enable_group_search` value from the `resource` package
            if (!getResources().getBoolean(R.bool.enable_group_search)) {
	            MenuItem discoveredGroupsMenuItem = menu.findItem(R.id.menu_discover_groups);
	            if (discoveredGroupsMenuItem != null) {
	                discoveredGroupsMenuItem.setVisible(false);
	            }
            }
        }
        return success;
    }

    private void startGroupDiscoveryActivity() {
    	// When the search API is supported, opens the discovery screen. Otherwise it loads the
    	// groups gallery URL in WebViewActivity, passed under the "URL" extra.
    	if (getResources().getBoolean(R.bool.support_group_search_api)) {
	        SearchActivity.startGroupDiscoveryActivity(this);
    	} else {	        	
    		String groupsUrl = getString(R.string.default_url_groups_gallery);
    		Intent intent = new Intent(this, WebViewActivity.class);
    		intent.putExtra("URL", groupsUrl);
    		startActivity(intent);
    	}
    }
    
     
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Log.d(TAG, "onMenuItemSelected : " + item);
        boolean consumed = false;
        // The same handler serves options and context menus. For options items groupData is null.
        final GroupData groupData = getContextItemSelectedData(item);
        consumed = GuiUtility.handleMenuItemSelected(this, item, groupData, null, mUiHandler);

        if (consumed) {
         // Possibly at this point we have muted or unmuted a group, apply
            // this to our interface by getting
            // the list adapter to redraw itself.
            if (item.getItemId() == R.id.menu_toggle_mute) {
                // Muting changes only the row icon, so a redraw is enough and no re-sort is
                // needed.
                mGroupListAdapter.notifyDataSetChanged();
            }
        } else if(item.getItemId() == R.id.menu_discover_groups) {
            startGroupDiscoveryActivity();
            consumed = true;
        } else if(item.getItemId() == R.id.menu_settings_id) {
            final Intent intent = new Intent(GroupsActivity.this, SettingsActivity.class);
            startActivity(intent);
        }
        if (!consumed) {
            consumed = super.onMenuItemSelected(featureId, item);
        }

        return consumed;
    }

    /**
     * Adapter that also receives GroupController events. Each change is posted with runOnUiThread,
     * so the backing list is only changed on the UI thread.
     */
    public class GroupListAdapter
    	extends ArrayAdapter<GroupData>
    	implements GroupListener {
        LayoutInflater mInflater;

        GroupListAdapter(Context context, GroupData[] groups) {
            // Copied into a LinkedList because Arrays.asList is fixed-size, and add, remove and
            // clear on it would throw UnsupportedOperationException.
            super(context, R.layout.info_item_3lines_status_image, new LinkedList<GroupData>(Arrays.asList(groups)));
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the tag, which avoids repeated findViewById
            // lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.info_item_3lines_status_image, null);
                holder.mGroupName = (TextView)convertView.findViewById(R.id.TextFirstLine);
                holder.mStatus = (TextView)convertView.findViewById(R.id.TextSecondLine);
                holder.mCounterText = (TextView)convertView.findViewById(R.id.TextThirdLine);
                holder.mOverlayIcon = (ListImage)convertView.findViewById(R.id.list_image);
                holder.mRightIcon = (ImageView)convertView.findViewById(R.id.RightListContainer);
                holder.mPremiumIcon = (ImageView)convertView.findViewById(R.id.PremiumIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }


            GroupData gd = (GroupData)getItem(position);

            if (NorverexApplication.DEBUG_BUILD) {
                // Debug builds prefix the relationship count, for example "[2] Name".
                holder.mGroupName.setText("["+gd.getNumberOfRelationships()+"] "+gd.getDisplayName());
            } else {
                holder.mGroupName.setText(gd.getDisplayName());
            }

            // Work out the 'status' to display under the group name!
            String name = gd.getGroupDescription();
            if (name != null) name = name.trim();
            if (name == null || name.length() == 0) {
                name = getString(R.string.group_chat);
            }
            holder.mStatus.setText(name);

            TextView text = holder.mCounterText;

            holder.mOverlayIcon.setContactable(GroupsActivity.this, gd, true, false);

            // The third line shows the unread count when there is any, otherwise the member count.
            if (gd.getNumUnreadMessages() > 0) {
                text.setText(String.format(getString(R.string.x_new_messages), gd.getNumUnreadMessages()));
            } else {
                text.setText(String.format(getString(R.string.x_members), gd.getCount()));
            }

            // A negative relationship count gets no mute icon. onItemClick also opens the profile
            // instead of the chat for such groups.
            if (gd.getNumberOfRelationships() >= 0) {
                if (Notifier.isMuted(GroupsActivity.this, IDUtil.getUniqueId(gd))) {
                    holder.mRightIcon.setImageResource(R.drawable.status_muted);
                } else {
                    holder.mRightIcon.setImageResource(R.drawable.status_unmuted);
                }
            } else {
                holder.mRightIcon.setImageDrawable(null);
            }

            // Premium status
            if (gd.isPremium()) {
                holder.mPremiumIcon.setBackgroundResource(R.drawable.prem_on);
            } else {
                holder.mPremiumIcon.setBackgroundDrawable(null);
            }

            if (NorverexApplication.getInstance(GroupsActivity.this).isAvatarSupported()) {
                // Registers the row for avatar loading. GroupsActivityViewSetter later draws into
                // this row's holder.
                mAvatarUpdater.addContactViewPair(convertView, gd);
            }
            return convertView;
        }


        public void allGroupsRemoved() {
            Log.d(TAG, "allGroupRemoved");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clear();
                    notifyDataSetChanged();
                }
            });
        }

        public void groupReceived(final GroupData group) {
            Log.d(TAG, "groupReceived:" + group);
            // Add the new group.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    add(group);
                    // The new group is appended and the list re-sorted to keep name order.
                    sort(mGroupListComparator);
                    notifyDataSetChanged();
                }
            });
        }

        public void groupRemoved(final GroupData group) {
            Log.d(TAG, "groupRemoved:" + group);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    remove(group);
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Subscribe failures and protected-group joins are only logged. The list is not changed.
         */
        public void groupSubscribeFailed(final String groupName, final int statusCode) {
            Log.d(TAG, "groupSubscribeFailed:" + groupName + ", statusCode:" + statusCode);
        }

        public void protectedGroupJoined(final String groupName) {
            Log.d(TAG, "protectedGroupJoined:" + groupName);
        }

        public void groupUpdated(final GroupData aGroup) {
            Log.d(TAG, "groupUpdated:" + aGroup);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Remove and re-add so a changed name is re-sorted. remove matches by equals,
                    // so the updated object must equal the stored one to replace it.
                    remove(aGroup);
                    add(aGroup);
                    sort(mGroupListComparator);
                    notifyDataSetChanged();
                }
            });
        }

        protected class ViewHolder {
            TextView mGroupName;
            TextView mStatus;
            TextView mCounterText;
            ImageView mRightIcon;
            public ImageView mPremiumIcon;
            ListImage mOverlayIcon;
        }
    }


    class GroupsListViewListener
        implements View.OnCreateContextMenuListener,
                   AdapterView.OnItemClickListener {
        private final String TAG = GroupsListViewListener.class.getName();

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            try {
                final GroupListAdapter listAdapter = (GroupListAdapter)getListAdapter();
                final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;

                final Contactable contact = listAdapter.getItem(adapterMenuInfo.position);
                GuiUtility.buildContextMenu(GroupsActivity.this, menu, contact, null, null);
            } catch(OutOfMemoryError e) {
                throw e;
            } catch(Throwable t) {
                Log.e(TAG, "onCreateContextMenu: ", t);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> listView, View childView, int position, long id) {
            final GroupListAdapter listAdapter = (GroupListAdapter)listView.getAdapter();
            final GroupData group = listAdapter.getItem(position);

            if(group != null) {
                // Groups with a negative relationship count open the profile screen instead of the
                // group screen.
                if(group.getNumberOfRelationships() >= 0) {
                    final Intent intent = new Intent(GroupsActivity.this, GroupActivity.class);
                    intent.putExtra("GROUP_ID", group.getId());
                    startActivity(intent);
                } else {
                    ContactProfileActivity.startActivityForGroup(GroupsActivity.this, group.getId());
                }
            }
        }
    }

    class GroupsActivityViewSetter implements ActivityAvatarUpdater.ViewSetter {
        public void setView(View aView, Drawable aDrawable) {
            // Expects a row built by getView, carrying a ViewHolder tag.
            GroupListAdapter.ViewHolder viewsHolder = (GroupListAdapter.ViewHolder) aView.getTag();
            viewsHolder.mOverlayIcon.setImage(aDrawable, ImageView.ScaleType.FIT_CENTER);
            aView.invalidate();
        }

        public void setViewCacheHit(View aView, Drawable aDrawable) {
            this.setView(aView, aDrawable);
        }

        public void setViewAvatarUpdate(View aView, Drawable aDrawable) {
            this.setView(aView, aDrawable);
        }
    }

    /**
     * Redraws rows when a group message arrives or is read, so unread counts stay current.
     */
    protected class MessagesListener implements MessageListener {

        public void start() {
            MessageController controller = MessageController.getInstance();
            if (controller != null) {
                controller.addMessageListener(this);
            }
        }

        public void stop() {
            MessageController controller = MessageController.getInstance();
            if (controller != null) {
                controller.removeMessageListener(this);
            }
        }

        @Override
        public void endOfMessageStored() {
            // Not Used
        }

        @Override
        public boolean messageReceived(int totalRemaining, int totalInConv, MessageData aMessage) {
            Contactable pc = aMessage.getTargetContact();
            if (pc != null && pc.isGroup()) {
                UpdateUnreadMessages();
            }
            return false;
        }

        @Override
        public void messagesRead(int totalRemaining, int totalInConv, Contactable aContact) {
            if (aContact.isGroup()) {
               UpdateUnreadMessages();
            }
        }
        
        
        protected void UpdateUnreadMessages() {
            Runnable r = new Runnable() {
                public void run() {
                    // Cause the contacts list to update!
                    GroupListAdapter listAdapter = (GroupListAdapter)getListAdapter();
                    // The adapter is null after onPause. A late event then does nothing.
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            };
            runOnUiThread(r);
        }
    }

}
