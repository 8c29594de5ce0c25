/*
 * Shows the user's contacts, plus any contacts inviting the user, as sections of an expandable
 * list, and opens a chat or a context menu from a row. On every resume the data is rebuilt from
 * getGroupContacts and the inviting contacts and added to the adapter, and then the saved
 * expansion state is restored. onPause saves that state and clears the list. The contacts listener
 * runs only between onResume and onPause, adding new inviting contacts through
 * updateGroupContacts. Section order comes from sortSections, which sorts by each section's group
 * id.
 */
package com.norverex.android.gui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.norverex.android.R;
import com.norverex.android.gui.activity.chat.ChatActivity;
import com.norverex.android.gui.list.ExpandableListAdapter;
import com.norverex.android.gui.list.ListItem;
import com.norverex.android.gui.util.GuiUtility;
import com.norverex.core.Log;
import com.norverex.core.controller.ContactListController;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.contact.ContactData;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Contact activity.
 * <p>
 * Display a contact list in an activity at a screen.<br/>
 * The contact list is separated into sections.
 * 
 */
@SuppressWarnings("boxing")
public class ContactsActivity extends GroupActivityBase {

    /** This class name for log. */
    private static final String TAG = ContactsActivity.class.getSimpleName();

    /** Holds the listener for the contact updates. */
    ContactsListener mContactsListener = new ContactsListener() {
        /** An inviting contact gets a row, from whose context menu the invitation is answered. */
        @Override
        public void invitingContactReceived(ContactData contact, String message) {
            // Wrapped in a one-item vector because updateGroupContacts takes a collection.
            Vector<ContactData> inviting = new Vector<ContactData>(1);
            inviting.add(contact);
            updateGroupContacts(inviting, null);
        }
    };


	public int getNorverexActivityAccessFlags()
	{
		return 4;
	}
	
    @Override
    public boolean onSearchRequested() {

        // When the user search flag is on, the search key opens user discovery instead of the
        // default search.
        boolean enableUserSearch = getResources().getBoolean(R.bool.enable_user_search);

        if (enableUserSearch) {
            SearchActivity.startUserDiscoveryActivity(this);
            return true;
        }

        return super.onSearchRequested();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_layout);


        ExpandableListView listView = getExpandableListView();
        // One listener object handles both context menus and child clicks.
        registerForContextMenu(listView);

        ListViewItemListener listItemListener = new ListViewItemListener();
        listView.setOnCreateContextMenuListener(listItemListener);
        listView.setOnChildClickListener(listItemListener);

        ExpandableListAdapter listAdapter =  (ExpandableListAdapter) getExpandableListAdapter();
        // An adapter is created only when none is set, so an existing one is reused.
        if (listAdapter == null) {
            // create the expandable list adapter.
            listAdapter = new ExpandableListAdapter();
            setListAdapter(listAdapter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Invitation senders are appended to the ordinary contacts so they get their own rows
            // in the sections.
            Vector<ListItem.ContactItemData> contacts = getGroupContacts(null);
            for (Object inviting : ContactListController.getInstance().getInvitingContacts()) {
                contacts.add(new ListItem.ContactItemData((ContactData) inviting, null));
            }

            AbstractList<ExpandableListAdapter.AdapterEntry> listSections = createContactSections(contacts);

            // Nothing is added or restored when no sections were built, but captions are updated
            // in every case.
            if ((listSections != null) && (listSections.size() != 0)) {
                // add the new items to the existing adapter
                ExpandableListAdapter listAdapter = (ExpandableListAdapter) getExpandableListAdapter();
                listAdapter.getGroups().addAll(listSections);
                // State is restored only after the groups are in the adapter, so there are rows to
                // expand.
                restoreListViewState(this, LIST_SETTINGS_PREFIX);
                notifyDataSetChanged();
            }
             
            updateSectionCaptions();
            
        } catch (OutOfMemoryError memError) {
            throw memError;

        } catch (Throwable ex) {
            Log.e(TAG, "resume", ex);
        }

        // always listen for the contact updates to refresh data
        mContactsListener.start(0L);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list state is saved before the list is cleared, since clearing first would leave
        // nothing to save.
        mContactsListener.stop();
        saveListViewState(this, LIST_SETTINGS_PREFIX);
        clearListView();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = true;

        // The menu is rebuilt from scratch each time it is prepared.
        menu.clear();

        MenuInflater menuInflater = getMenuInflater();

        // With no inflater no menu is shown, because false is returned.
        if (menuInflater == null) {
            result = false;

        } else {
            menuInflater.inflate(R.menu.menu_contacts, menu);
            // the tab host (MainActivity) adds its own items after the tab's
            super.onCreateOptionsMenu(menu);


            // hide the search if user feature disabled
            boolean enableUserSearch = getResources().getBoolean(R.bool.enable_user_search);

            // The search item is hidden whenever the feature flag is off, matching
            // onSearchRequested.
            if (!enableUserSearch) {
                MenuItem searchItem = menu.findItem(R.id.menu_search_users);

                if (searchItem != null) {
                    searchItem.setVisible(false);
                }
            }
        }

        return result;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {

        boolean handled = false;

        Log.d(TAG, "onMenuItemSelected:" + menuItem);

        switch (menuItem.getItemId()) {
            case R.id.menu_contact_add: {
                AddContactActivity.startActivity(this, null);
                handled = true;
                break;
            }

            case R.id.menu_search_users: {
                SearchActivity.startUserDiscoveryActivity(this);
                handled = true;
                break;
            }
            case R.id.menu_settings_id: {
               Intent intent = new Intent(this, SettingsActivity.class);
               startActivity(intent);
                break;
            }
        }

        // Items not handled here are passed on to the superclass.
        if (!handled) {
            handled = super.onMenuItemSelected(featureId, menuItem);
        }

        return handled;
    }

    @Override
    protected void sortSections() {

        // sort the sections by their group id
        AbstractList<ExpandableListAdapter.AdapterEntry> listSections = getAdapterGroups();

        if ((listSections != null) && (listSections.size() != 0)) {

            // build a simple comparator based upon the group id.
            Comparator<ExpandableListAdapter.AdapterEntry> compSections = new Comparator<ExpandableListAdapter.AdapterEntry>() {
                // Sorts ascending by group id: ids 1 and 3 give -2, so group 1 comes first.
                public int compare(ExpandableListAdapter.AdapterEntry object1, ExpandableListAdapter.AdapterEntry object2) {
                    int result = 0;

                    try {
                        int status1 = object1.getGroup().getItemData().getId();
                        int status2 = object2.getGroup().getItemData().getId();

                        result = status1 - status2;

                    } catch (NullPointerException ex) {
                        // A section without group data compares equal to the other one, so the
                        // sort still finishes.
                        Log.e(TAG, "sortSections", ex);
                    }

                    return result;
                }

            };

            // we are using Java Comparator interface
            Collections.sort(listSections, compSections);
        }
    }

    @Override
    protected boolean setContactableData(Contactable aContactable) {

        boolean result = false;
            // Only ContactData instances are passed on; any other contactable leaves the result
            // false.
            if (aContactable instanceof ContactData) {
                result = setContactableItemData(1, aContactable);
            }

        return result;
    }

    /**
     * List view item handler.
     * <p>
     * The class handles the buddy/group item action.<br/>
     */
    protected class ListViewItemListener implements View.OnCreateContextMenuListener, ExpandableListView.OnChildClickListener {


        /**
         * {@inheritDoc}<br/>
         * - handle the context menu.
         */
        public void onCreateContextMenu(ContextMenu aContextMenu, View aView, ContextMenu.ContextMenuInfo aViewMenuInfo) {
            try {
                // Menu info of another type throws ClassCastException, which is logged below, and
                // no menu is built.
                ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo) aViewMenuInfo;
                int groupPos = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
                // For a group row the packed child position is -1, so getContactable receives -1
                // as the child index.
                int childPos = ExpandableListView.getPackedPositionChild(menuInfo.packedPosition);
                
                Contactable contactable = getContactable(groupPos, childPos);
                
                if (contactable != null) {
                    GuiUtility.buildContextMenu(ContactsActivity.this, aContextMenu, contactable, null, null);
    
                }  
            } catch (ClassCastException ex) {
                Log.e(TAG, "onCreateContextMenu: class cast error", ex);
            }
        }
        
        public boolean onChildClick(ExpandableListView v, View view, int groupPosition, int childPosition, long id) {
            Contactable contact = getContactable(groupPosition, childPosition);
            // Only non-group contacts open a chat; returning false for anything else leaves the
            // click to default handling.
            if (contact != null && !contact.isGroup()) {
                ChatActivity.startActivity(ContactsActivity.this, contact);
                return true;
            }
            return false;
        }
    }
}
