/*
 * Shows one group as an expandable list: a leading section holding the group itself, followed by
 * contact sections built from the group's members. Each onResume with a positive group id asks
 * GroupUiController to fill the adapter from GroupController and to start GroupContactsListener.
 * onPause stops that listener, saves the list state under LIST_SETTINGS_PREFIX and clears the
 * list. The listener closes the screen when the group or all groups are removed, and refreshes the
 * group row on updates through the UI thread. ListViewItemListener and onContextItemSelected turn
 * packed list positions into a Contactable via getContactable, then hand it to GuiUtility or
 * ChatActivity.
 */
package com.norverex.android.gui.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.gui.ListImage;
import com.norverex.android.gui.activity.chat.ChatActivity;
import com.norverex.android.gui.factory.DialogFactory;
import com.norverex.android.gui.list.ExpandableListAdapter;
import com.norverex.android.gui.list.ExpandableListAdapter.AdapterEntry;
import com.norverex.android.gui.list.ListItem.BaseItemCreator;
import com.norverex.android.gui.list.ListItem.ContactItemData;
import com.norverex.android.gui.list.ListItem.ContactableItemData;
import com.norverex.android.gui.util.GuiUtility;
import com.norverex.android.notification.Notifier;
import com.norverex.core.Log;
import com.norverex.core.controller.GroupController;
import com.norverex.core.controller.GroupListener;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.group.GroupData;
import com.norverex.core.util.IDUtil;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class GroupActivity extends GroupActivityBase {

    private final static String TAG = GroupActivity.class.getName();
    /**
     * Packed expandable-list position from the last context menu item that carried menu info; a
     * later item without menu info reuses this value.
     */
    private long mSelectedMenuItemPosition;
    /**
     * Item id given to the group's own row; setContactableData looks for this id to update that
     * row, while member rows use id 1.
     */
    protected final int KChildTypeGroup = 2;
    /**
     * Section id of the section holding the group row; sortSections always moves it in front of
     * every other section.
     */
    protected final int KSectionGroup = 4;
    protected GroupUiController mUIController = null;

    /**
     * Builds and tears down the list contents and owns the group listener for one resume/pause
     * cycle of the activity.
     */
    protected class GroupUiController {
        GroupContactsListener mContactsListener = new GroupContactsListener();

        public void resume(final long aGroupId) {
            // OutOfMemoryError is rethrown rather than swallowed; every other Throwable is only
            // logged, which can leave the list partly built or the listener not started.
            try {
                createView(aGroupId);
                mContactsListener.start(aGroupId);
            } catch (final OutOfMemoryError e) {
                throw e;
            }
            catch (Throwable e) {
                Log.e(TAG, "resume", e);
            }
        }

        public void pause() {
            mContactsListener.stop();
            // State is saved before clearListView so that createView can restore it on the next
            // resume.
            saveListViewState(GroupActivity.this, LIST_SETTINGS_PREFIX);
            clearListView();
        }

        /**
         * Wraps the group in a one-item section with id KSectionGroup and the group_chat header;
         * for null input it returns null and createView then adds no section.
         */
        protected AdapterEntry createGroupSection(final GroupData aGroupData) {
            AdapterEntry rVal;

            if (aGroupData == null) {
                rVal = null;
            } else {
                ContactableItemData groupData = new ContactableItemData(aGroupData);

                // This id marks the row as the group row, which is what setContactableData matches
                // when a group update arrives.
                groupData.setId(KChildTypeGroup);
                GroupItemCreator groupCreator = new GroupItemCreator(groupData);
                ArrayList<BaseItemCreator> sectionItems = new ArrayList<BaseItemCreator>();

                sectionItems.add(groupCreator);
                int sectionId = KSectionGroup;
                int headerResId = R.string.group_chat;
                int sectionLayoutId = R.layout.list_items_layout;

                rVal = GroupActivity.this.createSection(
                        sectionId, sectionLayoutId, headerResId, sectionItems);
            }

            return rVal;
        }


        /**
         * Fills the list for the given group id; when GroupController returns no group, nothing is
         * built and no listeners are set.
         */
        protected void createView(final long aGroupId) {
            final GroupData groupData = GroupController.getInstance().getGroup(aGroupId);

            if (groupData != null) {
                final View vTitle = findViewById(android.R.id.title);

                // Exact class comparison: a TextView subclass in the title slot is not given the
                // group name.
                if (vTitle != null && vTitle.getClass() == TextView.class) {
                    TextView title = (TextView) vTitle;
                    title.setText(groupData.getGroupName());
                }

                ExpandableListView listView = GroupActivity.this.getExpandableListView();
                registerForContextMenu(listView);

                final ListViewItemListener listItemListener = new ListViewItemListener();

                // The same listener object serves context menus and child clicks; setting it after
                // registerForContextMenu replaces the activity as the context menu listener that
                // registration installs.
                listView.setOnCreateContextMenuListener(listItemListener);
                listView.setOnChildClickListener(listItemListener);

                ExpandableListAdapter listAdapter = (ExpandableListAdapter)GroupActivity.this.getExpandableListAdapter();

                // create a new list adapter.
                if (listAdapter == null) {
                    // An adapter left from an earlier resume is reused; only when none is attached
                    // is a new one created and set.
                    listAdapter = new ExpandableListAdapter();
                    GroupActivity.this.setListAdapter(listAdapter);
                }

                AbstractList<ExpandableListAdapter.AdapterEntry> groupEntries = listAdapter.getGroups();
                AdapterEntry groupSection = createGroupSection(groupData);

                if (groupSection != null) {
                    // The group section is added before the contact sections.
                    groupEntries.add(groupSection);
                }

                Vector<ContactItemData> contacts = getGroupContacts(groupData);
                AbstractList<AdapterEntry> groups = createContactSections(contacts);

                // List state is restored and the adapter notified only when at least one contact
                // section exists; a group without contact sections gets its group section added
                // but no refresh here.
                if (groups != null && groups.size() != 0) {
                    groupEntries.addAll(groups);

                    GroupActivity.this.restoreListViewState(GroupActivity.this, LIST_SETTINGS_PREFIX);
                    GroupActivity.this.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public int getNorverexActivityAccessFlags() {
        // Returns the fixed flag value 4, the same value the discovery activities return.
        return 4;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_contacts);
        // Created in onCreate so onResume and onPause can use it without a null check.
        mUIController = new GroupUiController();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An id of zero or below skips building the list and starting the listener, but section
        // captions are still updated.
        if (mGroupId > 0) {
            mUIController.resume(mGroupId);
        }

        updateSectionCaptions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUIController.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    protected void sortSections() {
        // Orders sections so the group section comes first and the rest ascend by section id; e.g.
        // ids 1, 4, 3 sort to 4, 1, 3, since 4 is KSectionGroup and 1 minus 3 is negative.
        AbstractList<AdapterEntry> sections = getAdapterGroups();

        // Nothing to sort for a missing or empty section list.
        if (sections == null || sections.size() == 0) {
            return;
        }

        Comparator<AdapterEntry> compare = new Comparator<AdapterEntry> () {
            @Override
            public int compare(AdapterEntry object1, AdapterEntry object2) {

                int rVal = 0;

                try {

                    int sectionId1 = object1.getGroup().getItemData().getId();
                    int sectionId2 = object2.getGroup().getItemData().getId();

                    if (sectionId1 != sectionId2) {
                        if (sectionId1 == KSectionGroup) {
                            rVal = -1;
                        } else if (sectionId2 == KSectionGroup) {
                            rVal = 1;
                        } else {
                            rVal = sectionId1 - sectionId2;
                        }
                    }
                } catch (NullPointerException e) {
                    Log.e(TAG, "sortSections", e);
                }

                return rVal;
            }
        };

        Collections.sort(sections, compare);
    }

    @Override
    protected boolean setContactableData(Contactable aContactable) {

        boolean rVal = false;

        if (aContactable != null) {
            if (aContactable instanceof GroupData) {
                rVal = setContactableItemData(KChildTypeGroup, aContactable);
            } else if (aContactable instanceof ContactData) {
                rVal = setContactableItemData(1, aContactable);
            }
        }

        return rVal;
    }

    /**
     * Adds group events on top of the contact events of ContactsListener; start and stop register
     * and unregister it with GroupController, so events stop arriving while the activity is
     * paused.
     */
    protected class GroupContactsListener extends ContactsListener implements GroupListener {

        protected  GroupContactsListener() {
            super();
        }

        @Override
        public void start(long aGroupId) {
            super.start(aGroupId);

            // set up listener.
            final GroupController controller = GroupController.getInstance();

            // If GroupController has no instance, group events are simply not subscribed.
            if (controller != null) {
                controller.addGroupListener(this);
            }
        }

        @Override
        public void stop() {
            super.stop();

            // remove listener.
            final GroupController controller = GroupController.getInstance();

            if (controller != null) {
                controller.removeGroupListener(this);
            }
        }

        @Override
        public void allGroupsRemoved() {
            // Closes the screen because no group it could show is left.
            finish();
        }

        @Override
        public void groupReceived(GroupData group) {}

        @Override
        public void groupRemoved(GroupData group) {
            // Only removal of the group this screen shows closes it; removals of other groups are
            // ignored.
            if (isOurGroup(group)) {
                finish();
            }
        }

        @Override
        public void groupSubscribeFailed(String groupName, int statusCode) {}

        @Override
        public void protectedGroupJoined(String groupName) {
            // Asks for the password of a protected group by showing the join dialog.
            joiningPasswordProtectedGroup(groupName);
        }

        @Override
        public void groupUpdated(GroupData aGroup) {

            // Row data and the adapter are changed only on the UI thread, and the adapter is
            // notified only when a row for this group was found and updated.
            Runnable run = new Runnable () {
                @Override
                public void run() {
                    if (setContactableData(aGroup)) {
                        notifyDataSetChanged();
                    }
                }
            };

            runOnUiThread(run);
        }
    };


    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        Log.d(TAG, "onContextItemSelected:" + item);
        boolean bResult = false;

        try {

            final ExpandableListContextMenuInfo info
                    = (ExpandableListContextMenuInfo) item.getMenuInfo();

            // Without menu info the position saved from an earlier selection is used, so the
            // action targets the previously selected row.
            if (info != null) {
                mSelectedMenuItemPosition = info.packedPosition;
            }

            int groupPos = ExpandableListView.getPackedPositionGroup(mSelectedMenuItemPosition);
            int childPos = ExpandableListView.getPackedPositionChild(mSelectedMenuItemPosition);
            Contactable contactable = getContactable(groupPos, childPos);

            if (contactable == null) {
                return bResult;
            }

            GroupData groupData = null;

            // The current group is passed along only for a member row; for the group row itself
            // groupData stays null.
            if (!contactable.isGroup()) {
                GroupController groupController = GroupController.getInstance();
                groupData = groupController.getGroup(mGroupId);
            }

            bResult = GuiUtility.handleMenuItemSelected(this, item, contactable, groupData, mUiHandler);

            switch (item.getItemId()) {

                // After a mute toggle the list is redrawn so the row's mute icon, chosen in
                // GroupItemCreator.createView, shows the new state.
                case R.id.menu_toggle_mute:
                    Runnable runnable = new Runnable() {
                        public void run() {
                            notifyDataSetChanged();
                        }
                    };

                    runOnUiThread(runnable);
                    break;

                default:
                    break;
            }

            if (bResult == false) {
                bResult = super.onContextItemSelected(item);
            }

        } catch (NullPointerException e) {
            Log.e(TAG, "onContextItemSelected", e);
        } catch (ClassCastException e) {
            Log.e(TAG, "onContextItemSelected", e);
        }

        return bResult;
    }


    /**
     * Shows the password dialog for joining a protected group.
     */
    public void joiningPasswordProtectedGroup(final String groupName) {


        // The dialog is built and shown on the UI thread because this is called from the group
        // listener.
        final Runnable createPwdGroupDialogue = new Runnable () {
            @Override
            public void run() {
                final Dialog pwdGroupDialog = DialogFactory.createJoinGroupDialog(GroupActivity.this,
                        true, true, groupName);

                mUiHandler.showCustomDialogue(pwdGroupDialog);
            }
        };

        runOnUiThread(createPwdGroupDialogue);
    }

    /**
     * Renders the group row; the constructor rejects null data and data that doesn't wrap a
     * GroupData, so createView can cast without checks.
     */
    protected class GroupItemCreator extends ContactItemCreator {

        private final String TAG = GroupItemCreator.class.getName();

        public GroupItemCreator(final ContactableItemData aGroupData) {
            super();

            if (aGroupData == null) {
                throw new IllegalArgumentException();
            }

            final Contactable contact = aGroupData.getContactable();

            if (contact == null || !(contact instanceof GroupData)) {
                throw new IllegalArgumentException();
            }

            setItemData(aGroupData);
        }


        @Override
        public View createView(ViewGroup aParent, View aConvertView) {
            View view = aConvertView;

            // With a null parent the convert view is returned unchanged, which may itself be null.
            if (aParent == null) {
                Log.e(TAG, "Parent is null!!!");
            } else {
                try {

                    // Need to check, whether the converted view actually supports looks like we needed.
                    if (view != null) {
                        // A recycled view without the status-image element belongs to another
                        // layout and is discarded.
                        View championView = view.findViewById(R.id.info_item_3lines_status_image);
                        // This view is not suitable, create our.
                        if (championView == null) {
                            Log.d(TAG, "Unsupported layout. Will create my own.");
                            view = null;
                        }
                    }

                    final Context pContext = aParent.getContext().getApplicationContext();

                    if (view != null) {
                        Object tag = view.getTag();

                        // A recycled view whose tag is not exactly ContactItemCreator.ViewHolder
                        // is also discarded, so the cast in the else branch below cannot fail.
                        if (tag == null || tag.getClass() != ContactItemCreator.ViewHolder.class) {
                            view = null;
                        }
                    }

                    ContactItemCreator.ViewHolder viewsHolder;
                    if (view == null) {
                        // Inflated with the application context and no parent; the holder keeps
                        // the child views so recycled rows skip the lookups.
                        view = View.inflate(pContext, R.layout.info_item_3lines_status_image, null);

                        viewsHolder = new ContactItemCreator.ViewHolder();
                        viewsHolder.mCaption = (TextView) view.findViewById(R.id.TextFirstLine);
                        viewsHolder.mStatus = (TextView) view.findViewById(R.id.TextSecondLine);
                        viewsHolder.mExtraInfo  = (TextView) view.findViewById(R.id.TextThirdLine);
                        viewsHolder.mListImage = (ListImage) view.findViewById(R.id.list_image);
                        viewsHolder.mRightIcon = (ImageView) view.findViewById(R.id.RightListContainer);
                        viewsHolder.mPremiumIcon = (ImageView) view.findViewById(R.id.PremiumIcon);
                        view.setTag(viewsHolder);
                    } else {
                        viewsHolder = (ContactItemCreator.ViewHolder) view.getTag();
                    }

                    GroupData groupData = (GroupData)((ContactableItemData)getItemData()).getContactable();

                    viewsHolder.mCaption.setText(groupData.getDisplayName());

                    String stringValue = groupData.getGroupDescription();

                    if (stringValue != null) {
                        stringValue = stringValue.trim();
                    }

                    // A blank description falls back to the group_chat text; e.g. "  " trims to ""
                    // and shows that string instead.
                    if (stringValue == null || stringValue.length() == 0) {
                        stringValue = getString(R.string.group_chat);
                    }

                    viewsHolder.mStatus.setText(stringValue);
                    boolean indicateOfflineStatus = true;
                    viewsHolder.mListImage.setContactable(pContext, groupData, true, indicateOfflineStatus);

                    TextView text = viewsHolder.mExtraInfo;

                    // The third line shows the unread count when it is above zero, otherwise the
                    // member count.
                    if (groupData.getNumUnreadMessages() > 0) {
                        text.setText(String.format(getString(R.string.x_new_messages), groupData.getNumUnreadMessages()));
                    } else {
                        text.setText(String.format(getString(R.string.x_members), groupData.getCount()));
                    }

                    if (Notifier.isMuted(GroupActivity.this, IDUtil.getUniqueId(groupData))) {
                        viewsHolder.mRightIcon.setImageResource(R.drawable.status_muted);
                    } else {
                        viewsHolder.mRightIcon.setImageResource(R.drawable.status_unmuted);
                    }

                    if (groupData.isPremium()) {
                        viewsHolder.mPremiumIcon.setBackgroundResource(R.drawable.prem_on);
                    } else {
                        viewsHolder.mPremiumIcon.setBackgroundDrawable(null);
                    }

                    // The view is queued for avatar updates only when avatars are supported.
                    if (NorverexApplication.getInstance(pContext).isAvatarSupported()) {
                        mAvatarUpdater.addContactViewPair(view, groupData);
                    }

                } catch (Throwable e) {
                    Log.e(TAG, "createView", e);
                }
            }

            return view;
        }
    }

    /**
     * Turns list positions into the Contactable at that position for both the context menu and
     * taps on child rows.
     */
    protected class ListViewItemListener implements OnCreateContextMenuListener, OnChildClickListener {

        private final String TAG = ListViewItemListener.class.getName();

        @Override
        public void onCreateContextMenu(ContextMenu aContextMenu, View aView,
                ContextMenuInfo aViewMenuInfo) {

            try {
                ExpandableListContextMenuInfo menuInfo = (ExpandableListContextMenuInfo) aViewMenuInfo;

                int groupIdx = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
                int chldIdx = ExpandableListView.getPackedPositionChild(menuInfo.packedPosition);

                Contactable contactable = getContactable(groupIdx, chldIdx);

                // The menu is built from the row's Contactable and the activity's mGroupData; a
                // null contactable is passed on unchanged.
                GuiUtility.buildContextMenu(GroupActivity.this, aContextMenu, contactable, GroupActivity.this.mGroupData, null);
            } catch (ClassCastException e) {
                Log.e(TAG, "onCreateContextMenu: class cast error", e);
            }
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View view,
                int groupPosition, int childPosition, long id) {

            Contactable contact = GroupActivity.this.getContactable(groupPosition, childPosition);
            boolean rVal = true;

            // Returning false for a position with no Contactable leaves the click to the list;
            // otherwise a chat opens for that member or group.
            if (contact == null) {
                rVal = false;
            } else {
                ChatActivity.startActivity(GroupActivity.this, contact);
            }

            return rVal;
        }
    }
}
