/*
 * Shows discovery search results (contacts and groups) in a paged list and lets the user open
 * them, act on them through a context menu, or join a password-protected group. Subclasses supply
 * the content layout, an optional map intent and the actual query through internalSearchMethod.
 * search() keeps track of the page offset, and results come back through onDiscoveryResults, which
 * runs on the UI thread to append rows to the shared ContactListAdapter and update a clickable
 * list footer that asks for the next page. The adapter draws each row with a view holder and
 * registers the row with an avatar updater, whose AvatarViewSetter paints delivered avatars into
 * that row. Between onResume and onPause the adapter also listens to the group controller, so
 * joining a protected group opens a join dialog.
 */
package com.norverex.android.gui.activity;

import android.app.Dialog;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.gui.ListImage;
import com.norverex.android.gui.factory.DialogFactory;
import com.norverex.android.gui.util.ActivityAvatarUpdater;
import com.norverex.android.gui.util.GuiUtility;
import com.norverex.android.storage.ContactableCache;
import com.norverex.android.util.Generic;
import com.norverex.core.controller.BridgeController;
import com.norverex.core.controller.DiscoveryControllerBase;
import com.norverex.core.controller.GroupController;
import com.norverex.core.controller.GroupListener;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.bridge.BridgeType;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.contact.Location;
import com.norverex.core.model.group.GroupData;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Base class for display of search results.
 */
public abstract class DiscoveryBaseActivity extends ListActivityBase implements
        DiscoveryControllerBase.DiscoveryListener {

    /**
     * Dialog id handled by onCreateDialog, which builds a join-group dialog with no preset group
     * name.
     */
    private static final int DLG_ID_JOIN_GROUP = 1;

    protected static final String TAG = DiscoveryBaseActivity.class
            .getSimpleName();

    /**
     * The list's single backing store: onDiscoveryResults fills it, a new search clears it, and it
     * is registered as a group listener while the activity is resumed.
     */
    protected ContactListAdapter mContactListAdapter;

    /**
     * Created at the end of onCreate with an AvatarViewSetter; getView hands it each row view
     * paired with its contact when avatars are supported.
     */
    protected ActivityAvatarUpdater mAvatarUpdater;

    protected final boolean SAFE_SEARCH = true;
    /**
     * Page size: every call from search to internalSearchMethod asks for this many results, and
     * the offset advances by the same amount.
     */
    protected final int RESULT_FETCH_NUM = 20;

    private View mListFooter;
    private TextView mListFooterTextView;
    /**
     * Offset of the next page to request. search sets it to the requested start (or 0 for a new
     * search), then adds RESULT_FETCH_NUM after issuing the query. After a new search it is 20,
     * and after one footer click it is 40.
     */
    protected int mCurrentResults = RESULT_FETCH_NUM;

    /**
     * Get the map view intent if any (may return null if its not supported or enabled).
     *
     * @return the intent or null
     */
    abstract Intent getMapViewIntent();

    /**
     * Perform the internal search method of this activity. Results should come through {@link #onDiscoveryResults(Vector, int)}
     * @param aOffset the offset for results
     * @param aCount the number of results
     */
    protected abstract void internalSearchMethod(int aOffset, int aCount);

    @Override
    public int getNorverexActivityAccessFlags() {
        return 4;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stays false when no inflater is available, which tells the framework not to show the
        // menu.
        boolean result = false;

        MenuInflater inflater = getMenuInflater();

        if (inflater != null) {
            result = true;

            // Inflate the menu
            inflater.inflate(R.menu.menu_search_results, menu);
            // The map mode item is shown only when the subclass returns a map intent.
            MenuItem miMap = menu.findItem(R.id.menu_mapmode);
            if (miMap != null) {
                miMap.setVisible(getMapViewIntent() != null);
            }
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // With no map intent this case has no break and falls through to default, so the
            // superclass handles the item instead.
            case R.id.menu_mapmode:
            Intent mapViewIntent = getMapViewIntent();
                if (mapViewIntent != null){
                    startActivity(mapViewIntent);
                    break;
                }
                // no map view available, let the default handling take over

            default:
                result = super.onMenuItemSelected(featureId, item);
            break;
        }

        return result;
    }

    /**
     * Uses runOnUiThread so the dialog is created and handed to mUiHandler on the UI thread,
     * whichever thread calls this; protectedGroupJoined calls it with the group name it received.
     */
    public void joiningPasswordProtectedGroup(final String groupName) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Dialog dialog = DialogFactory.createJoinGroupDialog(
                        DiscoveryBaseActivity.this, true, true, groupName);
                mUiHandler.showCustomDialogue(dialog);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(int aId) {
        Dialog dialog;
        switch (aId) {
            // Unlike joiningPasswordProtectedGroup, this path passes false and no group name to
            // the factory.
            case DLG_ID_JOIN_GROUP:
                dialog = DialogFactory.createJoinGroupDialog(this, true, false, null);
                break;
            default:
                dialog = super.onCreateDialog(aId);
                break;
        }
        return dialog;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The R.id.title view exists only when onCreate installed the custom title layout;
        // otherwise only the window title changes.
        TextView titleView = (TextView) findViewById(R.id.title);
        if (titleView != null){
            titleView.setText(title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // alloc a title bar programmatically
        final String customTitle = intent.getStringExtra("CUSTOM_TITLE");
        Log.d(TAG, "enableCustomTitle:" + customTitle);
        if (customTitle != null) {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }

        setContentView(getDefaultContentViewId());

        if (customTitle != null) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                    R.layout.window_title);
            setTitle(customTitle);
        }

        // The footer is added before setListAdapter below, because ListView needs footers in place
        // before an adapter is set in order to show them.
        ListView listView = getListView();
        mListFooter = getLayoutInflater().inflate(R.layout.footer_textview,
                listView, false);
        mListFooterTextView = (TextView) mListFooter
                .findViewById(R.id.textView1);
        listView.addFooterView(mListFooter);
        listView.setFooterDividersEnabled(true);

        setGroupListViewListener();
        // Until the first search the footer only prompts the user to type, and it stays disabled.
        mListFooterTextView.setText(R.string.type_to_search);
        setFooterEnabled(false);

        // The adapter starts empty. Automatic notification is turned off so onDiscoveryResults can
        // add a whole batch and refresh the list once.
        ContactData[] contacts = new ContactData[0];
        mContactListAdapter = this.new ContactListAdapter(this, contacts);
        mContactListAdapter.setNotifyOnChange(false);
        setListAdapter(mContactListAdapter);

        // Clicking the footer loads the next page from the current offset without clearing the
        // rows already shown.
        mListFooter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                search(mCurrentResults, RESULT_FETCH_NUM, false);
            }
        });

        mAvatarUpdater = new ActivityAvatarUpdater(this, new AvatarViewSetter());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so group events reach the adapter only while the
        // activity is in the foreground.
        GroupController groupCtl = GroupController.getInstance();
        groupCtl.addGroupListener(mContactListAdapter);
    }

    /**
     * Get the default content view for this activity.
     * @return the id of the desired content view
     */
    protected abstract int getDefaultContentViewId();

    /**
     * Sets the listener for the group list view.
     */
    protected void setGroupListViewListener() {
        // One listener object serves both taps and long-press context menus on the list.
        GroupsListViewListener groupListener = this.new GroupsListViewListener();
        ListView listView = getListView();
        listView.setOnItemClickListener(groupListener);
        listView.setOnCreateContextMenuListener(groupListener);
    }

    @Override
    protected void onPause() {
        GroupController groupCtl = GroupController.getInstance();
        groupCtl.removeGroupListener(mContactListAdapter);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Shrinks the shared cache that onDiscoveryResults filled with every result shown here.
        ContactableCache contactableCache = ContactableCache.getInstance();
        contactableCache.shrink();
        super.onDestroy();
    }

    /**
     * Returns contact data contained in the given context menu item.
     *
     * @param menuItem
     *            the item selected in the context menu
     * @return corresponding contact data, or null if it could not be found
     */
    private Contactable getContextItemSelectedData(MenuItem menuItem) {

        Contactable data = null;

        // A null menu info raises NullPointerException and a menu info that is not an adapter one
        // raises ClassCastException; both are logged and leave the result null rather than ending
        // the activity.
        try {
            // get item in this list activity
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
                    .getMenuInfo();
            Log.d(TAG, "position:" + info.position);
            data = mContactListAdapter.getItem(info.position);
        } catch (NullPointerException e) {
            Log.e(TAG, "getContextItemSelectedData", e);
        } catch (ClassCastException e) {
            Log.e(TAG, "getContextItemSelectedData", e);
        }

        if (data == null) {
            Log.w(TAG, "getContextItemSelectedData is null");
        }

        return data;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Log.d(TAG, "onContextItemSelected");

        Contactable data = getContextItemSelectedData(menuItem);

        // GuiUtility receives the contact, which may be null. If it does not handle the item, the
        // superclass gets a chance, but true is returned either way, so the selection always
        // counts as consumed.
        boolean handled = GuiUtility.handleMenuItemSelected(this, menuItem,
                data, null, mUiHandler);

        if (!handled) {
            super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onDiscoveryResults(final Vector results, final int matches) {
        // A null result vector is only logged. The footer keeps the state search left it in, which
        // is the searching text, disabled.
        if (results == null) {
            Log.w(TAG, "Failed to get any results.");
        } else {
            Log.d(TAG, "Results recieved: " + results.size());

            // runOnUiThread moves the adapter and footer updates onto the UI thread, whichever
            // thread delivered the results.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mContactListAdapter != null) {
                        // Each element is cast to Contactable, and null elements are skipped.
                        // Every contact that is added is also stored in the shared
                        // ContactableCache.
                        for (int i = 0; i < results.size(); i++) {
                            Log.d(TAG, results.elementAt(i).toString());
                            Contactable contact = (Contactable) results
                                    .elementAt(i);
                            if (contact != null) {
                                mContactListAdapter.add(contact);
                                ContactableCache contactCache = ContactableCache.getInstance();
                                contactCache.addOrUpdate(contact);
                            }
                        }

                        // matches is treated as the total hit count, and the footer shows how many
                        // remain. Example: matches 57 with 40 rows loaded shows 17 more and
                        // enables the footer; matches 40 with 40 rows shows no more results and
                        // disables it.
                        if (matches > mContactListAdapter.getCount()) {
                            int totalMembersNumber = matches
                                    - mContactListAdapter.getCount();

                            mListFooterTextView.setText(String.format(
                                    getString(R.string.more_results),
                                    totalMembersNumber));
                            setFooterEnabled(true);
                        } else {
                            mListFooterTextView
                                    .setText(R.string.no_more_results);
                            setFooterEnabled(false);
                        }

                        // Needed because setNotifyOnChange(false) in onCreate stops add from
                        // refreshing the list.
                        mContactListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Sets footer widget states.
     *
     * @param isEnabled
     *            new widget states
     */
    private void setFooterEnabled(boolean isEnabled) {
        // Both the footer container and its text view are toggled, so the whole row is enabled and
        // focusable together.
        Log.d(TAG, "setFooterEnabled:" + isEnabled);
        mListFooter.setEnabled(isEnabled);
        mListFooter.setFocusable(isEnabled);
        mListFooterTextView.setEnabled(isEnabled);
        mListFooterTextView.setFocusable(isEnabled);
    }

    /**
     * Search call into specific activities.
     *
     * @param start starting point for search
     * @param numOfResults amount of results to get
     * @param newSearch whether its a new or expanded search
     */
    public void search(int start, int numOfResults, boolean newSearch) {
        // start is stored first. A new search then overrides it to 0 and empties the list, so the
        // first page replaces the old results.
        mCurrentResults = start;

        if (newSearch) {
            mCurrentResults = 0;
            mContactListAdapter.clear();
        }

        // The footer stays disabled while a query is outstanding; onDiscoveryResults re-enables it
        // only if more matches remain.
        mListFooterTextView.setText(R.string.searching);
        setFooterEnabled(false);

        // The offset advances right after the query is issued, not when results arrive, so the
        // next footer click asks for the following page. Example: a new search requests offset 0
        // and leaves mCurrentResults at 20.
        internalSearchMethod(mCurrentResults, RESULT_FETCH_NUM);
        mCurrentResults += RESULT_FETCH_NUM;
    }

    /**
     * Removes footer from list view.
     */
    protected void removeFooter() {
        // removeFooter and addFooter let subclasses hide and show the load-more row.
        ListView lv = getListView();
        lv.removeFooterView(mListFooter);
    }

    /**
     * Adds footer to list view.
     */
    protected void addFooter() {
        ListView lv = getListView();
        lv.addFooterView(mListFooter);
        // Setting the adapter again makes the list pick up the footer that was added back.
        lv.setAdapter(getListAdapter());
    }

    /**
     * Avatar updater ViewSetter implementation used for setting new avatars in
     * the correct view, when an avatar is downloaded and ready for display.
     */
    class AvatarViewSetter implements ActivityAvatarUpdater.ViewSetter {

        public void setView(View view, Drawable avatarDrawable) {
            // The tag must be the ViewHolder stored by ContactListAdapter.getView, so only rows
            // created by that adapter can be passed here.
            ContactListAdapter.ViewHolder holder = (ContactListAdapter.ViewHolder) view
                    .getTag();
            // invalidate makes the row redraw with the new image.
            holder.mListImage.setImage(avatarDrawable, ImageView.ScaleType.FIT_CENTER);
            view.invalidate();
        }

        @Override
        public void setViewCacheHit(View view, Drawable avatarDrawable) {
            // same as new avatar, nothing special to do
            setView(view, avatarDrawable);
        }

        @Override
        public void setViewAvatarUpdate(View view, Drawable avatarDrawable) {
            // same as new avatar, nothing special to do
            setView(view, avatarDrawable);
        }
    }

    /**
     * Adapter for holding and displaying contacts from the directory
     * within this activity.
     */
    public class ContactListAdapter extends ArrayAdapter<Contactable> implements GroupListener {

        private LayoutInflater mInflater = null;

        ContactListAdapter(Context context, ContactData[] contacts) {
            // Copies the array into a LinkedList, because the fixed-size list from Arrays.asList
            // would make add and clear throw UnsupportedOperationException.
            super(context, R.layout.info_item_3lines_status_image,
                    new LinkedList<Contactable>(Arrays.asList(contacts)));
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // View holder pattern: child views are looked up once when a row is inflated and kept
            // in its tag, and recycled rows reuse them.
            if (convertView == null) {
                holder = this.new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.info_item_3lines_status_image, null);

                holder.mCaption = (TextView) convertView
                        .findViewById(R.id.TextFirstLine);
                holder.mStatus = (TextView) convertView
                        .findViewById(R.id.TextSecondLine);
                holder.mExtraInfo = (TextView) convertView
                        .findViewById(R.id.TextThirdLine);

                holder.mListImage = (ListImage) convertView
                        .findViewById(R.id.list_image);

                holder.mAdminText = (TextView) convertView
                        .findViewById(R.id.tag2);
                holder.mSeparatorText = (TextView) convertView
                        .findViewById(R.id.tagSeparator);
                holder.mPrivilegesText = (TextView) convertView
                        .findViewById(R.id.tag);
                holder.mRightIcon = (ImageView) convertView
                        .findViewById(R.id.RightListContainer);
                holder.mPremiumIcon = (ImageView) convertView
                        .findViewById(R.id.PremiumIcon);

                convertView.setTag(holder);

            } else {
                holder = (ContactListAdapter.ViewHolder) convertView.getTag();
            }

            // A null item leaves a recycled view showing whatever it displayed before.
            Contactable data = getItem(position);
            if (data != null) {

                holder.mCaption.setText(data.getDisplayName());
                // Set the third line, which is really the second line in this layout.
                TextView firstInfoLine = holder.mExtraInfo;
                // Reset the premium icon in case the view is being reused
                holder.mPremiumIcon.setBackgroundDrawable(null);

                // Groups show their description (trimmed, with a generic group chat label when it
                // is missing or blank) and a member count line. They hide the right icon and show
                // the premium icon only for premium groups.
                if (data.isGroup()) {
                    GroupData groupData = (GroupData) data;

                    String description = groupData.getGroupDescription();
                    if (description != null) {
                        description = description.trim();
                    }

                    if (description == null || description.length() == 0) {
                        description = getString(R.string.group_chat);
                    }
                    holder.mStatus.setText(description);

                    firstInfoLine.setText(String.format(
                            getString(R.string.x_members),
                            groupData.getCount()));
                    firstInfoLine.setVisibility(View.VISIBLE);

                    holder.mRightIcon.setVisibility(View.GONE);
                    if (groupData.isPremium()) {
                        holder.mPremiumIcon.setBackgroundResource(R.drawable.prem_on);
                    } else {
                        holder.mPremiumIcon.setBackgroundDrawable(null);
                    }
                } else {
                    String firstInfoStr = null;
                    ContactData contactData = (ContactData) data;

                    // The info line for a contact is chosen in this order. A bridged contact shows
                    // via plus the bridge type name if that type is supported, otherwise the line
                    // is hidden. Failing that, a known location shows name, country. Otherwise the
                    // line shows on plus the device name.
                    if (data.isBridgedContact()) {
                        BridgeController bridgeController = BridgeController.getInstance();
                        BridgeType bridgeType = bridgeController
                                .getSupportedBridgeType(contactData.getBridge().getBridgeTypeId());

                        if (bridgeType != null) {
                            String viaStr = getString(R.string.via);
                            firstInfoStr = (new StringBuilder(viaStr))
                                    .append(" ").append(bridgeType.getName())
                                    .toString();
                        }
                    } else {
                        Location location = data.getLocation();
                        if (location != null) {
                            firstInfoStr = (new StringBuilder(
                                    String.valueOf(location.getName()))).append(", ")
                                    .append(location.getCountry()).toString();
                        } else {
                            int deviceType = contactData.getDeviceType();
                            String on = getString(R.string.on);
                            String deviceName = Generic.getDeviceName(DiscoveryBaseActivity.this, deviceType);
                            firstInfoStr = (new StringBuilder(on)).append(" ")
                                    .append(deviceName).toString();
                        }
                    }

                    // Only the unsupported-bridge case leaves firstInfoStr null, which hides the
                    // line.
                    if (firstInfoStr == null){
                        firstInfoLine.setVisibility(View.GONE);
                    } else {
                        firstInfoLine.setText(firstInfoStr);
                        firstInfoLine.setVisibility(View.VISIBLE);
                    }

                    String status = data.getStatusString();
                    holder.mStatus.setText(status);
                }

                // AvatarViewSetter writes into this same ListImage when the updater delivers an
                // avatar for the row.
                ListImage listImage = holder.mListImage;
                listImage.setContactable(DiscoveryBaseActivity.this, data,
                        false, false);

                // Rows are registered with the avatar updater only when the application reports
                // avatar support; the view is passed so the updater can reach the row that shows
                // this contact.
                if (NorverexApplication.getInstance(DiscoveryBaseActivity.this).isAvatarSupported()){
                    mAvatarUpdater.addContactViewPair(convertView, data);
                }
            }
            return convertView;
        }

        // NOTE: From GroupListener. Does nothing.
        @Override
        public void allGroupsRemoved() {}

        // NOTE: From GroupListener. Does nothing.
        @Override
        public void groupReceived(GroupData group) {}

        // NOTE: From GroupListener. Does nothing.
        @Override
        public void groupRemoved(GroupData group) {}

        // NOTE: From GroupListener. Does nothing.
        @Override
        public void groupSubscribeFailed(String groupName, int status) {}

        @Override
        public void protectedGroupJoined(String groupName) {
            // Reached when a password-protected group is joined; it shows the join dialog for that
            // group name on the UI thread.
            joiningPasswordProtectedGroup(groupName);
        }

        @Override
        public void groupUpdated(GroupData aGroup) {
        }

        /**
         * Child views of one row, filled once in getView and stored as the row's tag;
         * AvatarViewSetter reads mListImage from it.
         */
        protected class ViewHolder {

            TextView mCaption;
            TextView mStatus;
            TextView mExtraInfo;
            ListImage mListImage;

            TextView mAdminText;
            TextView mSeparatorText;
            TextView mPrivilegesText;
            ImageView mRightIcon;
            ImageView mPremiumIcon;
        }
    }

    /**
     * Internal class for implementing the group list view listener.
     */
    class GroupsListViewListener implements
            View.OnCreateContextMenuListener,
            AdapterView.OnItemClickListener
    {
        /**
         * Shadows the outer TAG so log lines from this listener carry its own class name.
         */
        private final String TAG = GroupsListViewListener.class.getName();

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {

            // Any failure while building the menu is logged and the menu is left as it is, except
            // OutOfMemoryError, which is rethrown.
            try {
                ContactListAdapter adapter = mContactListAdapter;
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // info.position indexes the adapter directly.
                Contactable contact = adapter.getItem(info.position);

                // create menu for context
                GuiUtility.buildContextMenu(DiscoveryBaseActivity.this, menu,
                        contact, null, null);
            } catch (OutOfMemoryError e) {
                // rethrow MemError
                throw e;
            } catch (Throwable t) {
                // prevent crash because this is not app critical
                Log.e(TAG, "onCreateContextMenu: ", t);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> listView, View childView,
                int position, long id) {

            // get corresponding contact
            ContactListAdapter adapter = mContactListAdapter;
            // The footer row sits after the items, at a position equal to getCount, so this check
            // ignores taps on it. Example: with 20 rows the footer is position 20 and is skipped.
            if (position < adapter.getCount()) {
                Contactable contact = adapter.getItem(position);
                if (contact != null) {
                    // A tap on a non-null row opens the profile for that contact or group.
                    ContactProfileActivity.startActivity(
                            DiscoveryBaseActivity.this, contact);
                }
            }
        }
    }

}
